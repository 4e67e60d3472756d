/*
 * Starts external implementation classes in separate JVM processes to handle DEST routing of step
 * spool output and POWER/VSE user properties. Each entry point builds -D system-property arguments
 * and passes them, with a class name read from EBPConfig, to dispatch. Dispatch builds a java
 * command line using the interpreter's class library and runs it in the given working directory.
 * When a step has several spool files, they are first merged into one temporary file. Child output
 * is read asynchronously, so dispatch returns without waiting for the child process.
 */
package com.welbenex.pgm;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.JobOutput;
import com.welbenex.jcl.JCLJobInterpreter;
import com.welbenex.jcl.QueueCard;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

public class ExtensionProgramDispatcher {

    /**
     * Spool files whose names contain this text are left out of the merged file, but only when
     * keeptempfiles is enabled.
     */
    private final static String SYSIN_INLINE_TEMPORARY_FILE_NAME = "SYSIN_INLINE";

    /**
     * Problems are logged and the method returns without throwing. It needs a non-blank
     * implementation class and at least one spool file.
     */
    public void handleDest(File libraryFile, List<File> stepSpoolFiles, Map<String , String> queueCardProperties, String workingDirectory, String jobID) {
        String implementation = EBPConfig.getDestDispatcherImpl();
        if (implementation == null || implementation.trim().isEmpty()) {
            EBP.log(true, "HCI001E", "No DEST dispatch implementation found");
            return;
        }
        if (stepSpoolFiles.isEmpty()) {
            EBP.log(true, "HCI001E", "No file to send");
            return;
        }
        List<String> lstProcessArguments = new ArrayList<>();
        // Two or more spool files are merged into one temporary file. A single file is passed to
        // the child as it is.
        if (stepSpoolFiles.size() > 1) {
            try {
                File tempFile = createTempFileFromSpoolFiles(stepSpoolFiles);
                lstProcessArguments.add("-DspoolFile=" + tempFile.getAbsolutePath());
            } catch (Exception e) {
                EBP.log(true, "HCI001E",
                        "Error occured when trying to combine the step spool files " + e.getMessage());
                return;
            }
        } else {
            lstProcessArguments.add("-DspoolFile=" + stepSpoolFiles.get(0).getAbsolutePath());
        }
        lstProcessArguments.add("-Ddestlibrary=" + libraryFile.getAbsolutePath());
        lstProcessArguments.add("-Djobid=" + jobID);
        // If the map has no JNM key, string concatenation puts the text null into the argument.
        lstProcessArguments.add("-Djnm="+ queueCardProperties.get("JNM"));
        dispatch(lstProcessArguments, workingDirectory, implementation);
    }

    /**
     * The temporary file goes in the first spool file's directory. Lines are read in list order
     * using the job charset and written back with the platform line separator, so the original
     * line endings are not kept.
     */
    private File createTempFileFromSpoolFiles(List<File> stepSpoolFiles) throws IOException {
        File tempDirectory = new File(stepSpoolFiles.get(0).getParent());
        File tempFile = File.createTempFile("temp", ".txt", tempDirectory);
        List<String> lines = new ArrayList<>();
        for (File file : stepSpoolFiles) {
            // Example: for files A, X_SYSIN_INLINE and C with keeptempfiles true, only the lines
            // of A and then C are copied.
            boolean keepTempFiles = EBPConfig.getPropertyAsBool("keeptempfiles").orElse(false);
            if(keepTempFiles && file.getName().contains(SYSIN_INLINE_TEMPORARY_FILE_NAME)) {
                continue;
            }
            lines.addAll(Files.readAllLines(Paths.get(file.getPath()), EBPConfig.getDefaultJobCharset()));
        }
        for (String line : lines) {
            // Each line is appended with its own write call. APPEND works here because
            // createTempFile has already created the file.
            Files.write(tempFile.toPath(), (line + System.lineSeparator()).getBytes(EBPConfig.getDefaultJobCharset()), StandardOpenOption.APPEND);
        }
        // The file is removed only when this JVM exits, because the child process reads it after
        // dispatch has returned.
        tempFile.deleteOnExit();
        return tempFile;
    }

    /**
     * Makes one dispatch per queue card, all using the same spool files and EBP home as the
     * working directory. An exception on one card is logged and skips the remaining cards.
     */
    public void handleDest(JobOutput.StepAssign sa, String jobId) {
        try {
            for(QueueCard qc : sa.getQueueCards()) {
                handleDest(qc.getDestLibraryFile(Arrays.asList(JCLJobInterpreter.JCLLib)),
                        sa.getAbsolutePathsAsFiles(),qc.createParameterMap(),
                        EBP.getHome(), jobId);
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", "Issue " + e.getMessage() + " when handling StepAssign " + sa.getQueueCards().toString());
        }
    }

    public void handlePowerVSEUser(String jobName, int highestJobRC, String userPropertyValue, String workingDirectory) {
        String implementation = EBPConfig.getPowerVSEUserPropertyImpl();
        // Only null is rejected here, whereas the DEST path also rejects a blank class name.
        if (implementation == null) {
            EBP.log(true, "HCI001E", "No POWER/VSE User property dispatch implementation found");
            return;
        }
        List<String> processArguments = new ArrayList<>();
        processArguments.add("-Djobname=" + jobName);
        processArguments.add("-Djobrc=" + highestJobRC);
        processArguments.add("-Duservalue=" + userPropertyValue);

        EBP.log(true, "HCI001I", "PowerVSE User implementation called with jobname= " + jobName + " job return code= " + String.valueOf(highestJobRC) + " and user property= " + userPropertyValue);
        dispatch(processArguments, workingDirectory, implementation);
    }

    /*
     * Runs the implementation class in a separate JVM and echoes its output
     * and error streams asynchronously.
     */
    private void dispatch(List<String> arguments, String workingDirectory, String implementation) {


        List<String> remoteProcessArguments = new ArrayList<>();
        remoteProcessArguments.add("java");
        remoteProcessArguments.addAll(arguments);
        remoteProcessArguments.add("-cp");
        String classPath = Arrays.asList(JCLJobInterpreter.ClassLib).stream().collect(Collectors.joining(File.pathSeparator));
        remoteProcessArguments.add(classPath);
        // The -D arguments come before the class name, so the child JVM reads them as system
        // properties rather than program arguments.
        remoteProcessArguments.add(implementation);
        ProcessBuilder pb = new ProcessBuilder(remoteProcessArguments);
        pb.directory(new File(workingDirectory));
        try {
            Process p = pb.start();
            CompletableFuture<String> soutFut = readOutStream(p.getInputStream());
            CompletableFuture<String> serrFut = readOutStream(p.getErrorStream());
            // Each callback prints the captured text in one piece once its stream ends. The exit
            // code is never checked.
            soutFut.thenApplyAsync(result -> {
                System.out.println(result);
                return "";
            });
            serrFut.thenApplyAsync(result -> {
                System.err.println(result);
                return "";
            });
        } catch (Exception e) {
            EBP.log(true, "HCI001E",
                    "Issue when staring " + Objects.toString(implementation, "") + " dispatch process " + e.getMessage());
        }
    }

    /**
     * Reads the stream to end of file on the common pool using the default charset. If the read
     * fails, the future completes exceptionally and the printing stage that depends on it is
     * skipped.
     */
    static CompletableFuture<String> readOutStream(InputStream is) {
            return CompletableFuture.supplyAsync(() -> {
                try (InputStreamReader isr = new InputStreamReader(is);
                        BufferedReader br = new BufferedReader(isr);) {

                    String inputLine;
                    StringBuilder res = new StringBuilder();
                    while ((inputLine = br.readLine()) != null) {
                        res.append(inputLine).append(System.lineSeparator());
                    }
                    return res.toString();
                } catch (Throwable ex) {
                    throw new RuntimeException("problem with executing program", ex);
                }
            });
        }

}
