/*
 * Runs configured Java programs as separate processes, either to pass a job step's spool files to
 * a DEST dispatch implementation or to act on a POWER/VSE user property, and also runs plain shell
 * commands. The StepAssign overloads of handleDest can narrow a step's queue cards by type. For
 * each card they pick the non-empty spool files whose names contain the card's spool prefix,
 * resolve its destination library, and hand the card's parameter map to the file-level handleDest.
 * That method builds -D arguments and starts one process per spool file through dispatch. dispatch
 * launches java with those arguments and the ClassLib class path in the given directory, drains
 * the child's output in the background and waits for its exit code.
 */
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
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class ExtensionProgramDispatcher {

    /***
     * passes each spool file of a step to the configured DEST dispatch implementation
     *
     * @return the highest dispatch process return code (a negative one wins), 2 if there are no spool files, 16 if no implementation is configured
     */
    public int handleDest(File libraryFile, List<File> stepSpoolFiles,
                           Map<String, String> queueCardProperties,
                           String workingDirectory, String jobID, boolean override) {
        // The implementation check comes first, so a missing implementation returns 16 even when
        // there are also no spool files.
        if (EBPConfig.getDestDispatcherImpl() == null || EBPConfig.getDestDispatcherImpl().trim().isEmpty()) {
            EBP.log(true, "HCI001E", new Object[] { "No DEST dispatch implementation found" });
            return 16;
        }
        if (stepSpoolFiles.isEmpty()) {
            EBP.log(true, "HCI001E", new Object[] { "The files to send are empty" });
            return 2;
        }

        // These arguments are shared by every spool file. MSGCLASS and TYPE are added only when
        // present, but JNM is always added, so a missing JNM becomes "-Djnm=null" through string
        // concatenation.
        List<String> queueCardProcessArguments = new ArrayList<>();
        if (queueCardProperties.get("MSGCLASS") != null) {
            queueCardProcessArguments.add("-Dclass=" + queueCardProperties.get("MSGCLASS"));
        }
        if (override == true) {
            queueCardProcessArguments.add("-Ddestoverride=true");
        }

        if (queueCardProperties.get("TYPE") != null) {
            queueCardProcessArguments.add("-Dtype=" + queueCardProperties.get("TYPE"));
        }
        queueCardProcessArguments.add("-Ddestlibrary=" + libraryFile.getAbsolutePath());
        queueCardProcessArguments.add("-Djobid=" + jobID);
        queueCardProcessArguments.add("-Djnm=" + queueCardProperties.get("JNM"));

        // Each spool file is passed to its own dispatch process.
        int rc = 0;
        for (File spoolFile : stepSpoolFiles) {
            List<String> fileArguments = new ArrayList<>();
            // The spool file argument comes first. dispatch places all these -D options before the
            // main class, so the child JVM receives them as system properties.
            fileArguments.add("-DspoolFile=" + spoolFile.getAbsolutePath());
            fileArguments.addAll(queueCardProcessArguments);
            int fileRC = dispatch(fileArguments, workingDirectory, EBPConfig.getDestDispatcherImpl());
            // The return code is kept as the highest non-negative code until a negative code
            // appears. Codes 4, 8, 0 give 8. Codes 4, -2, 8 give -2, because once rc is negative a
            // positive code no longer replaces it. Codes -2, -1 give -1, because a later negative
            // code still does.
            if (fileRC < 0 || (rc >= 0 && fileRC > rc)) {
                rc = fileRC;
            }
        }
        return rc;
    }

    /**
     * Dispatches every queue card of the step with no type filter.
     */
    public void handleDest(JobOutput.StepAssign sa, String jobId, boolean override) {
        handleDest(sa, jobId, override, sa.getQueueCards());
    }

    public void handleDest(JobOutput.StepAssign sa, String jobId, boolean override, QueueCard.QueueType queueType) {
        List<QueueCard> queueCards = new ArrayList<>();
        // A null type means no filtering, so all of the step's cards are used.
        if (queueType == null) {
            queueCards = sa.getQueueCards();
        } else {
            queueCards = sa.getQueueCards().stream().filter(qc -> qc.getQueueType() == queueType).collect(Collectors.toList());
        }
        handleDest(sa, jobId, override, queueCards);
    }

    public void handleDest(JobOutput.StepAssign sa, String jobId, boolean override, List<QueueCard> queueCards) {
        // Any exception, such as the IllegalArgumentException from getDestLibraryFile or
        // getSpoolFilePrefix, ends the loop and skips the remaining cards; it is logged, not
        // rethrown. The return codes from the file-level handleDest are not used here.
        try {
            for (QueueCard qc : queueCards) {
                // Matches on a substring, so with prefix SYSPCH any file whose name contains
                // SYSPCH anywhere is selected for that card.
                Predicate<File> qcFilePredicate = (file) -> file.getName().contains(qc.getSpoolFilePrefix());
                // Zero-length spool files are dropped, so if no file matches, the call below logs
                // and returns 2.
                List<File> spoolFiles = sa.getAbsolutePathsAsFiles().stream().filter(spoolFile -> spoolFile.length() != 0 && qcFilePredicate.test(spoolFile)).collect(Collectors.toList());

                handleDest(qc.getDestLibraryFile(Arrays.asList(JCLJobInterpreter.JCLLib)), spoolFiles, qc.createParameterMap(), EBP.getHome(), jobId, override);
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[] { "Issue " + e.getMessage() + " when handling StepAssign " + sa.getQueueCards().toString() });
        }
    }

    /***
     * handle the POWER/VSE User property from the JCL USER statement
     * by calling the configured implementation as a separate process
     */
    public void handlePowerVSEUser(String jobName, int highestJobRC, String userId, String userPropertyValue, String workingDirectory) {
        if (EBPConfig.getPowerVSEUserPropertyImpl() == null) {
            EBP.log(true, "HCI001E", new Object[] { "No POWER/VSE User property dispatch implementation found" });
        }
        List<String> processArguments = new ArrayList<>();
        processArguments.add("-Djobname=" + jobName);
        processArguments.add("-Djobrc=" + highestJobRC);
        processArguments.add("-Duservalue=" + userPropertyValue);
        processArguments.add("-Duserid=" + userId);
        // The deployprops argument is added only when a readable deploy properties file is found.
        File deploySQLProps = getSQLPropertiesFileLocation();
        if (deploySQLProps != null) {
            processArguments.add("-Ddeployprops=" + deploySQLProps.getAbsolutePath());
        }
        EBP.log(true, "HCI001I", new Object[] { "PowerVSE User implementation called with jobname= " + jobName + " user id= " + userId + " job return code= " + String.valueOf(highestJobRC) + " and user property= " + userPropertyValue});
        // Blocks until the child process exits.
        dispatch(processArguments, workingDirectory, EBPConfig.getPowerVSEUserPropertyImpl());
    }

    /**
     * Builds the command java, then the arguments, then -cp with the class path, then the
     * implementation class. It returns the child's exit code, or -2 if starting or waiting fails.
     */
    private int dispatch(List<String> arguments, String workingDirectory, String implementation) {
        List<String> remoteProcessArguments = new ArrayList<>();
        remoteProcessArguments.add("java");
        remoteProcessArguments.addAll(arguments);
        remoteProcessArguments.add("-cp");
        // The ClassLib entries are joined with the platform path separator, for example ':' on
        // Unix, so every folder or jar is on the child's class path.
        String classPath = Arrays.asList(JCLJobInterpreter.ClassLib).stream().collect(Collectors.joining(File.pathSeparator));
        remoteProcessArguments.add(classPath);
        remoteProcessArguments.add(implementation);
        ProcessBuilder pb = new ProcessBuilder(remoteProcessArguments);
        pb.directory(new File(workingDirectory));
        try {
            Process p = pb.start();
            // Both streams are read at once so the child cannot stall on a full output pipe while
            // this thread waits for it.
            CompletableFuture<String> soutFut = readOutStream(p.getInputStream());
            CompletableFuture<String> serrFut = readOutStream(p.getErrorStream());
            // Each stream is printed in the background only after it ends, so the printing may
            // finish after dispatch returns, in no fixed order between stdout and stderr.
            soutFut.thenApplyAsync((result) -> {
                System.out.println(result);
                return "";
            });
            serrFut.thenApplyAsync((result) -> {
                System.err.println(result);
                return "";
            });
            // An InterruptedException here is caught below and turns into -2.
            return p.waitFor();
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[] { "Issue when staring " + Objects.toString(implementation, "") + " dispatch process " + e.getMessage() });
        }
        return -2;
    }

    /**
     * Runs a command line with the shell (sh -c; cmd /c on Windows), the parts joined by blanks,
     * and prints its output and errors when it ends.
     *
     * @return the command's exit code, -2 if it could not start or the wait was interrupted
     */
    public int executeSystemProcessCMD(List<String> command) {
        // The parts are joined with single blanks into one shell string, so any quoting must
        // already be inside the parts.
        List<String> shellCommand = new ArrayList<>();
        if (System.getProperty("os.name", "").toLowerCase().startsWith("windows")) {
            shellCommand.addAll(Arrays.asList("cmd", "/c"));
        } else {
            shellCommand.addAll(Arrays.asList("sh", "-c"));
        }
        shellCommand.add(String.join(" ", command));
        try {
            Process p = new ProcessBuilder(shellCommand).start();
            // Closing stdin gives the child end-of-input, so a command that reads input does not
            // wait forever.
            p.getOutputStream().close();
            CompletableFuture<String> soutFut = readOutStream(p.getInputStream());
            CompletableFuture<String> serrFut = readOutStream(p.getErrorStream());
            // After the exit code is known, the get calls block until both readers finish. Full
            // stdout is then printed before full stderr. A reader failure surfaces from get as an
            // exception and returns -2.
            int processRC = p.waitFor();
            System.out.print(soutFut.get());
            System.err.print(serrFut.get());
            return processRC;
        } catch (Exception e) {
            Utils.log(true, "HCI001E", new Object[] { "Issue when running " + String.join(" ", command) + ": " + e.getMessage() });
        }
        return -2;
    }

    /**
     * Reads the stream to its end on the common fork-join pool and returns the text with each line
     * ending replaced by the platform separator, including after the last line. The stream is
     * closed when done, and any failure completes the future exceptionally with a
     * RuntimeException.
     */
    static CompletableFuture<String> readOutStream(InputStream is) {
        return CompletableFuture.supplyAsync(() -> {
            try (InputStreamReader isr = new InputStreamReader(is);
                 BufferedReader br = new BufferedReader(isr)) {
                String inputLine;
                StringBuilder res = new StringBuilder();
                while ((inputLine = br.readLine()) != null) {
                    res.append(inputLine + System.lineSeparator());
                }
                return res.toString();
            } catch (Throwable e) {
                throw new RuntimeException("problem with executing program", e);
            }});
    }
    /**
     * Looks for deploy.properties, DEPLOY.properties or DEPLOY.PROPERTIES, in that order, first in
     * the EBP home folder, then in the current working directory, then in each DataLib folder. It
     * returns the first readable file, or null if none is found or an exception is logged.
     */
    private File getSQLPropertiesFileLocation() {
        String name = "deploy";
        String work = EBP.getHome();
        try {
            // check if there is a copy in the home folder
            File f = new File(work + File.separator + name.toLowerCase() + ".properties");
            if (!f.canRead()) {
                f = new File(work + File.separator + name.toUpperCase() + ".properties");
                if (!f.canRead()) {
                    f = new File(work + File.separator + name.toUpperCase() + ".PROPERTIES");
                }
            }
            // check if there is a copy in the current working folder
            if (!f.canRead()) {
                f = new File(name.toLowerCase() + ".properties");
                if (!f.canRead()) {
                    f = new File(name.toUpperCase() + ".properties");
                    if (!f.canRead()) {
                        f = new File(name.toUpperCase() + ".PROPERTIES");
                    }
                }
            }

            if (!f.canRead()) {
                // Stops at the first readable spelling in the first folder that has one; if none
                // can be read, f ends on an unreadable candidate and the check below returns null.
                for (String aDatalib : Utils.DataLib(true)) {
                    // check if there is a copy in the DATALIB folder
                    f = new File(aDatalib + File.separator + name.toLowerCase() + ".properties");
                    if (f.canRead()) {
                        break;
                    }
                    // check if there is a copy in the DATALIB folder
                    f = new File(aDatalib + File.separator + name.toUpperCase() + ".properties");
                    if (f.canRead()) {
                        break;
                    } else {
                        f = new File(aDatalib + File.separator + name.toUpperCase() + ".PROPERTIES");
                        if (f.canRead()) {
                            break;
                        }
                    }
                }
            }
            if (f == null || !f.canRead()) {
                return null;
            } else {
                return f;
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[] { "Issue " + e.getMessage() + " when searching for deploy.properties" });
        }
        return null;
    }
}
