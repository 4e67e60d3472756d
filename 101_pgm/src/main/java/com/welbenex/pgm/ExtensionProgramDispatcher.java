package com.welbenex.pgm;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.JobOutput;
import com.welbenex.jcl.JCLJobInterpreter;
import com.welbenex.jcl.QueueCard;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

/**
 * Launches configured extension programs as separate JVMs, passing job context as -D system
 * properties; each handler returns early when its implementation class name is not configured.
 */
public class ExtensionProgramDispatcher {
    /**
     * Before invoking the actual {@link ExtensionProgramDispatcher#dispatch(List, String, String)} method a couple
     * of system (-D) properties are constructed to be picked up by the actual dispatcher implentation.
     *
     * @param pdfLibraryFile the pdf dispatcher configuration file
     * @param stepSpoolFiles list of stepspoolfiles that need dispatching
     * @param lstCardProperties parameters as specified by the user
     * @param workingDirectory The current working directory (ebp home)
     */
    public void handleDestLST(File pdfLibraryFile, List<File> stepSpoolFiles, Map<String, String> lstCardProperties, String workingDirectory) {
        if(EBPConfig.getDispatcherImpl() == null) {
            EBP.log(true, "HCI001E", "No LST dispatch implementation found");
            return;
        }
        List<String> lstProcessArguments = new ArrayList<>();
        lstProcessArguments.add("-DpdfLibrary=" + pdfLibraryFile.getAbsolutePath());
        // The spool files of the step, joined by the path separator like a class path.
        lstProcessArguments.add("-DspoolFiles=" + stepSpoolFiles.stream().map(File::getAbsolutePath).collect(Collectors.joining(File.pathSeparator)));
        // Pass the JNM parameter from the lst card
        lstProcessArguments.add("-Djnm=" + lstCardProperties.get("JNM"));

        dispatch(lstProcessArguments, workingDirectory, EBPConfig.getDispatcherImpl());
    }

    public void handleDestFTP(File pdfLibraryFile, List<File> stepSpoolFiles, Map<String, String> lstCardProperties, String workingDirectory, String jobID) {
        // Unlike the LST and POWER/VSE checks, a blank class name also counts as not configured
        // here.
        if(EBPConfig.getFTPDispatcherImpl() == null || EBPConfig.getFTPDispatcherImpl().trim().isEmpty()) {
            EBP.log(true, "HCI001E", "No FTP dispatch implementation found");
            return;
        }

        // Only the first spool file is sent; later files in the list are not passed on.
        if (stepSpoolFiles.isEmpty()) {
            EBP.log(true, "HCI001E", "No file to send");
            return;
        }

        List<String> lstProcessArguments = new ArrayList<>();
        lstProcessArguments.add("-DftpLibrary=" + pdfLibraryFile.getAbsolutePath());
        lstProcessArguments.add("-DspoolFile=" + stepSpoolFiles.get(0).getAbsolutePath());
        lstProcessArguments.add("-Djobid=" + jobID);
        // Pass the JNM parameter from the card
        lstProcessArguments.add("-Djnm=" + lstCardProperties.get("JNM"));

        dispatch(lstProcessArguments, workingDirectory, EBPConfig.getFTPDispatcherImpl());
    }

    public void handleDest(JobOutput.StepAssign sa, String jobId) {
        try {
            for (QueueCard qc : sa.getQueueCards()) {
                if (qc.getQueueType() == QueueCard.QueueType.LST) {
                    // LST cards receive all step spool files, while PUN cards only receive the
                    // non-empty ones.
                    this.handleDestLST(qc.getDestLibraryFile(Arrays.asList(JCLJobInterpreter.JCLLib)), sa.getAbsolutePathsAsFiles(),
                            qc.createParameterMap(), EBP.getHome());
                } else if (qc.getQueueType() == QueueCard.QueueType.PUN) {
                    this.handleDestFTP(qc.getDestLibraryFile(Arrays.asList(JCLJobInterpreter.JCLLib)), sa.getNotEmptySpoolFiles(),
                            qc.createParameterMap(), EBP.getHome(), jobId);
                }
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", "Issue " + e.getMessage() + " when handling StepAssign " +
                    sa.getQueueCards().toString());
        }
    }
    public void handlePowerVSEUser(String jobName, int highestJobRC, String userPropertyValue, String workingDirectory) {
        if (EBPConfig.getPowerVSEUserPropertyImpl() == null) {
            EBP.log(true, "HCI001E", "No POWER/VSE User property dispatch implementation found");
            return;
        }

        List<String> processArguments = new ArrayList<String>();
        processArguments.add("-Djobname=" + jobName);
        // Only the highest return code of the job is passed, as a decimal number.
        processArguments.add("-Djobrc=" + highestJobRC);
        processArguments.add("-Duservalue=" + userPropertyValue);

        EBP.log(true, "HCI001I", "PowerVSE User implementation called with jobname= " + jobName +
                " job return code= " + String.valueOf(highestJobRC) + " and user property= " + userPropertyValue);
        dispatch(processArguments, workingDirectory, EBPConfig.getPowerVSEUserPropertyImpl());
    }
    /**
     * This method will spawn a new java process running the class (implementation) with the configured class library on the classpath.
     * @param arguments arguments to be passed to the JVM when starting the process
     * @param workingDirectory working directory of the started process
     * @param implementation extension program dispatcher implementation
     */
    private void dispatch(List<String> arguments, String workingDirectory, String implementation) {
        // Resulting command is: java, the -D properties, -cp, the class library, then the
        // implementation class. The -D options must come before the class name, or the JVM hands
        // them to the program's main as arguments instead of setting properties.
        List<String> remoteProcessArguments = new ArrayList<>();
        remoteProcessArguments.add("java");

        remoteProcessArguments.addAll(arguments);
        remoteProcessArguments.add("-cp");
        // Entries are joined with the platform separator, for example "a.jar" and "b.jar" become
        // "a.jar:b.jar" on Unix and "a.jar;b.jar" on Windows.
        String classPath = Arrays.asList(JCLJobInterpreter.ClassLib).stream().collect(Collectors.joining(File.pathSeparator));
        remoteProcessArguments.add(classPath);
        remoteProcessArguments.add(implementation);

        ProcessBuilder pb = new ProcessBuilder(remoteProcessArguments);
        pb.directory(new File(workingDirectory));

        try {
            // The method does not wait for the process to exit and never reads its exit code, so a
            // failing extension program is not reported here.
            Process p = pb.start();
            // Both streams are drained on separate threads so that neither pipe buffer fills up
            // and blocks the child process.
            CompletableFuture<String> soutFut = readOutStream(p.getInputStream());
            CompletableFuture<String> serrFut = readOutStream(p.getErrorStream());
            // The whole output is printed once, after the stream closes, not line by line while
            // the process runs.
            soutFut.thenApplyAsync(result -> {
                System.out.println(result);
                return "";
            });
            serrFut.thenApplyAsync(result -> {
                System.err.println(result);
                return "";
            });

        } catch (Exception e) {
            EBP.log(true, "HCI001E", "Issue when staring " + Objects.toString(implementation, "") + " dispatch process " + e.getMessage());
        }
    }

    /**
     * Reads the stream to its end on the common pool and returns its lines, each ending in the
     * platform line separator; an empty stream gives an empty string.
     */
    static CompletableFuture<String> readOutStream(InputStream is) {
        return CompletableFuture.supplyAsync(() -> {
            try (InputStreamReader isr = new InputStreamReader(is);
                 BufferedReader br = new BufferedReader(isr);) {

                StringBuilder res = new StringBuilder();
                String inputLine;
                while ((inputLine = br.readLine()) != null) {
                    res.append(inputLine).append(System.lineSeparator());
                }
                return res.toString();
            } catch (Throwable e) {
                // The failure surfaces only through the returned future.
                throw new RuntimeException("problem with executing program", e);
            }
        });
    }
}
