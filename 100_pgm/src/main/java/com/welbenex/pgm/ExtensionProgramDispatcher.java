/*
 * Starts separate Java processes that deliver a job step's output or report a finished job's
 * result. handleDest picks a path from the step's queue card: LST goes to handleDestLST with all
 * spool files, PUN goes to handleDestFTP with only the non-empty ones, and any other type does
 * nothing. Each handler checks that an implementation class name is configured, builds -D system
 * property arguments and passes them to dispatch. dispatch runs that class with java and a class
 * path built from JCLJobInterpreter.ClassLib. Problems are logged with code HCI001E instead of
 * being thrown.
 */
package com.welbenex.pgm;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.JobOutput;
import com.welbenex.jcl.JCLJobInterpreter;
import com.welbenex.jcl.QueueCard;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class ExtensionProgramDispatcher {

    public void handleDestLST(File pdfLibraryFile, List<File> stepSpoolFile, Map<String, String> lstCardProperties, String workingDirectory) {
        // Only a null implementation name stops the dispatch here; the FTP path also rejects blank
        // names.
        if (EBPConfig.getDispatcherImpl() == null) {
            EBP.log(true, "HCI001E", new Object[]{"No LST dispatch implementation found"});
            return;
        }
        List<String> lstProcessArguments = new ArrayList<>();
        lstProcessArguments.add("-DpdfLibrary=" + pdfLibraryFile.getAbsolutePath());
        // The spool files of the step, joined by the path separator like a class path.
        lstProcessArguments.add("-DspoolFiles=" + stepSpoolFile.stream().map(File::getAbsolutePath).collect(Collectors.joining(File.pathSeparator)));
        // If the card has no JNM entry, Map.get yields null and the argument becomes -Djnm=null.
        lstProcessArguments.add("-Djnm=" + lstCardProperties.get("JNM"));
        dispatch(lstProcessArguments, workingDirectory, EBPConfig.getDispatcherImpl());
    }

    public void handleDestFTP(File pdfLibraryFile, List<File> stepSpoolFiles, Map<String, String> lstCardProperties, String workingDirectory) {
        // Rejects a null name and also a whitespace-only one such as "  ".
        if (EBPConfig.getFTPDispatcherImpl() == null || EBPConfig.getFTPDispatcherImpl().trim().isEmpty()) {
            EBP.log(true, "HCI001E", new Object[]{"No FTP dispatch implementation found"});
            return;
        }

        // Checked before get(0), so an empty list is logged instead of raising
        // IndexOutOfBoundsException.
        if (stepSpoolFiles.isEmpty()) {
            EBP.log(true, "HCI001E", new Object[]{"No file to send"});
            return;
        }
        List<String> lstProcessArguments = new ArrayList<>();
        lstProcessArguments.add("-DftpLibrary=" + pdfLibraryFile.getAbsolutePath());
        lstProcessArguments.add("-DspoolFile=" + stepSpoolFiles.get(0).getAbsolutePath());// Only one file to send
        lstProcessArguments.add("-Djnm=" + lstCardProperties.get("JNM"));
        dispatch(lstProcessArguments, workingDirectory, EBPConfig.getFTPDispatcherImpl());

    }


    public void handleDest(JobOutput.StepAssign sa) {
        try {
            if (sa.getQueueCard().getQueueType() == QueueCard.QueueType.LST) {
                // EBP.getHome() is the child process's working directory on both paths.
                handleDestLST(sa.getQueueCard().getDestLibraryFile(Arrays.asList(JCLJobInterpreter.JCLLib)), sa.getAbsolutePathsAsFiles(), sa.getQueueCard().createParameterMap(), EBP.getHome());
            } else if (sa.getQueueCard().getQueueType() == QueueCard.QueueType.PUN) {
                handleDestFTP(sa.getQueueCard().getDestLibraryFile(Arrays.asList(JCLJobInterpreter.JCLLib)), sa.getNotEmptySpoolFiles(), sa.getQueueCard().createParameterMap(), EBP.getHome());
            }
        } catch (Exception e) {
            // Exceptions from resolving the library file or building the parameter map end here,
            // so one bad step assignment does not stop the caller.
            EBP.log(true, "HCI001E", new Object[]{"Issue " + e.getMessage() + " when handling StepAssign " + sa.getQueueCard().toString()});
        }
    }

    public void handlePowerVSEUser(String jobName, int highestJobRC, String userPropertyValue, String workingDirectory) {
        if (EBPConfig.getPowerVSEUserPropertyImpl() == null) {
            EBP.log(true, "HCI001E", new Object[]{"No POWER/VSE User property dispatch implementation found"});
            return;
        }

        List<String> processArguments = new ArrayList<>();
        processArguments.add("-Djobname=" + jobName);
        // The int is concatenated as text; for example, 8 gives -Djobrc=8.
        processArguments.add("-Djobrc=" + highestJobRC);
        processArguments.add("-Duservalue=" + userPropertyValue);
        // Logged before dispatch, so this line appears even when the process fails to start.
        EBP.log(true, "HCI001I", new Object[]{"PowerVSE User implementation called with jobname= " + jobName + " job return code= " + String.valueOf(highestJobRC) + " and user property= " + userPropertyValue});
        dispatch(processArguments, workingDirectory, EBPConfig.getPowerVSEUserPropertyImpl());
    }

    /**
     * Argument order matters: the -D options must come before the main class, because java passes
     * anything after it to the program. A typical command is java -Djnm=X -cp a.jar:b.jar Impl.
     */
    private void dispatch(List<String> arguments, String workingDirectory, String implementation) {
        List<String> remoteProcessArguments = new ArrayList<>();
        remoteProcessArguments.add("java");
        remoteProcessArguments.addAll(arguments);
        remoteProcessArguments.add("-cp");
        String classPath = Arrays.asList(JCLJobInterpreter.ClassLib).stream().collect(Collectors.joining(File.pathSeparator));
        remoteProcessArguments.add(classPath);
        remoteProcessArguments.add(implementation);

        ProcessBuilder pb = new ProcessBuilder(remoteProcessArguments);
        // Relative class path entries resolve against this directory, not the current process's
        // directory.
        pb.directory(new File(workingDirectory));
        pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        pb.redirectError(ProcessBuilder.Redirect.INHERIT);
        try {
            // The child process is started and not awaited: its exit code is never read and its
            // output goes to this JVM's own streams.
            Process process = pb.start();
            // Closing the child's standard input lets it see end of input at once if it reads from
            // it.
            process.getOutputStream().close();
        } catch (Exception e) {
            // Objects.toString turns a null implementation name into an empty string in the
            // message.
            EBP.log(true, "HCI001E", new Object[]{"Issue when staring " + Objects.toString(implementation, "") + " dispatch process " + e.getMessage()});
        }
    }



}
