/*
 * Starts separate Java processes that run configured implementation classes, passing job and
 * queue-card data to them as -D system properties. The StepAssign overloads narrow a step's queue
 * cards, optionally by queue type, and pick its non-empty spool files whose names contain SYSLST
 * or SYSPCH to suit each card. Each card is then passed to the file-based handleDest, which builds
 * the arguments and calls dispatch. handlePowerVSEUser does the same for a user-property
 * implementation and adds a deploy properties file path when one is found. dispatch runs the child
 * in the given directory, drains both of its output streams asynchronously and waits for its exit
 * code.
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

    /**
     * Returns 16 when no implementation is configured, 2 when there are no spool files, and
     * otherwise the result of dispatch: the child's exit code, or -2 if it could not be run.
     */
    public int handleDest(File libraryFile, List<File> stepSpoolFiles, Map<String, String> queueCardProperties, String workingDirectory, String jobID, boolean override) {
        // A null name and a blank name both count as not configured; the name is read again from
        // EBPConfig when dispatching.
        if (EBPConfig.getDestDispatcherImpl() == null || EBPConfig.getDestDispatcherImpl().trim().isEmpty()) {
            EBP.log(true, "HCI001E", "No DEST dispatch implementation found");
            return 16;
        }

        if (stepSpoolFiles.isEmpty()) {
            EBP.log(true, "HCI001E", "The files to send are empty");
            return 2;
        }

        List<String> queueCardProcessArguments = new ArrayList<>();
        // Only the first spool file is passed to the child, even when several matched.
        queueCardProcessArguments.add("-DspoolFile=" + stepSpoolFiles.get(0).getAbsolutePath());
        if (queueCardProperties.get("MSGCLASS") != null)
            queueCardProcessArguments.add("-Dclass=" + queueCardProperties.get("MSGCLASS"));
        if (override)
            queueCardProcessArguments.add("-Ddestoverride=true");
        if (queueCardProperties.get("TYPE") != null)
            queueCardProcessArguments.add("-Dtype=" + queueCardProperties.get("TYPE"));
        queueCardProcessArguments.add("-Ddestlibrary=" + libraryFile.getAbsolutePath());
        queueCardProcessArguments.add("-Djobid=" + jobID);
        // Unlike MSGCLASS and TYPE, JNM is always added, so a missing value yields the literal
        // text "-Djnm=null".
        queueCardProcessArguments.add("-Djnm=" + queueCardProperties.get("JNM"));

        return dispatch(queueCardProcessArguments, workingDirectory, EBPConfig.getDestDispatcherImpl());
    }

    public void handleDest(JobOutput.StepAssign sa, String jobId, boolean override) {
        // Passes every queue card of the step, with no filtering by type.
        handleDest(sa, jobId, override, sa.getQueueCards());
    }

    public void handleDest(JobOutput.StepAssign sa, String jobId, boolean override, QueueCard.QueueType queueType) {
        List<QueueCard> queueCards = new ArrayList<>();
        // A null queueType means no filtering; otherwise only cards of exactly that type are sent.
        if (queueType == null) {
            queueCards = sa.getQueueCards();
        } else {
            queueCards = sa.getQueueCards().stream().filter(qc -> qc.getQueueType() == queueType).collect(Collectors.toList());
        }
        handleDest(sa, jobId, override, queueCards);
    }

    public void handleDest(JobOutput.StepAssign sa, String jobId, boolean override, List<QueueCard> queueCards) {
        // The try wraps the whole loop, so an exception on one card skips all the cards after it;
        // the return codes of the per-card calls are discarded.
        try {
            for (QueueCard qc : queueCards) {
                Predicate<File> qcFilePredicate;
                //Filter Files
                if (qc.isLSTQueue()) {
                    // LST queue cards take files whose names contain SYSLST, so a file named
                    // JOB1.SYSLST.001 matches; all other cards take SYSPCH files.
                    qcFilePredicate = s -> s.getName().contains("SYSLST");
                } else {
                    qcFilePredicate = s -> s.getName().contains("SYSPCH");
                }
                // Zero-length files are dropped, so a card whose matching files are all empty hits
                // the "files to send are empty" error in the file-based handleDest.
                List<File> spoolFiles = sa.getAbsolutePathsAsFiles().stream().filter(sp -> sp.length() != 0 && qcFilePredicate.test(sp)).collect(Collectors.toList());

                handleDest(qc.getDestLibraryFile(Arrays.asList(JCLJobInterpreter.JCLLib)),
                        spoolFiles,
                        qc.createParameterMap(),
                        EBP.getHome(),
                        jobId,
                        override);
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", "Issue " + e.getMessage() + " when handling StepAssign " + sa.getQueueCards().toString());
        }
    }

    public void handlePowerVSEUser(String jobName, int highestJobRC, String userId, String userPropertyValue, String workingDirectory) {
        // Only null is rejected here; a blank name still reaches dispatch.
        if (EBPConfig.getPowerVSEUserPropertyImpl() == null) {
            EBP.log(true, "HCI001E", "No POWER/VSE User property dispatch implementation found");
            return;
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

        EBP.log(true, "HCI001I", "PowerVSE User implementation called with jobname= " + jobName + " user id= " + userId + " job return code= " + highestJobRC + " and user property= " + userPropertyValue);
        // The child's exit code is ignored.
        dispatch(processArguments, workingDirectory, EBPConfig.getPowerVSEUserPropertyImpl());
    }

    private int dispatch(List<String> arguments, String workingDirectory, String implementation) {
        // Builds a command of the form: java -Djobname=X ... -cp lib1:lib2 ImplClass, so the -D
        // values become system properties of the child and the implementation is its main class.
        List<String> remoteProcessArguments = new ArrayList<>();
        remoteProcessArguments.add("java");
        remoteProcessArguments.addAll(arguments);
        remoteProcessArguments.add("-cp");
        // Joined with the platform path separator, ':' on Unix and ';' on Windows.
        String classPath = Arrays.asList(JCLJobInterpreter.ClassLib).stream().collect(Collectors.joining(File.pathSeparator));
        remoteProcessArguments.add(classPath);
        remoteProcessArguments.add(implementation);

        ProcessBuilder pb = new ProcessBuilder(remoteProcessArguments);
        pb.directory(new File(workingDirectory));

        try {
            Process p = pb.start();
            // Both pipes are read concurrently so the child cannot stall on a full output buffer
            // before waitFor returns.
            CompletableFuture<String> soutFut = readOutStream(p.getInputStream());
            CompletableFuture<String> serrFut = readOutStream(p.getErrorStream());

            // Printing runs asynchronously after each stream ends; waitFor does not wait for it,
            // so output may appear after this method returns.
            soutFut.thenApplyAsync(result -> {
                System.out.println(result);
                return "";
            });

            serrFut.thenApplyAsync(result -> {
                System.err.println(result);
                return "";
            });

            int processRC = p.waitFor();
            return processRC;

        } catch (Exception e) {
            EBP.log(true, "HCI001E", "Issue when staring " + Objects.toString(implementation, "") + " dispatch process " + e.getMessage());
            // Any exception while starting the process or waiting for it, including an interrupt,
            // is reported as -2.
            return -2;
        }
    }

    /**
     * Reads until end of stream and joins the lines with the platform line separator; a read
     * failure completes the future exceptionally, and the chained print step is then skipped.
     */
    static CompletableFuture<String> readOutStream(InputStream is) {
        return CompletableFuture.supplyAsync(() -> {
            try (InputStreamReader isr = new InputStreamReader(is); BufferedReader br = new BufferedReader(isr);) {
                StringBuilder res = new StringBuilder();
                String inputLine;
                while ((inputLine = br.readLine()) != null) {
                    res.append(inputLine).append(System.lineSeparator());
                }
                return res.toString();
            } catch (Throwable ex) {
                throw new RuntimeException("problem with executing program", ex);
            }
        });
    }


    /**
     * Searches EBP home, then the process's current directory, then each path from
     * Utils.DataLib(true) in order. In each place it tries deploy.properties, DEPLOY.properties
     * and DEPLOY.PROPERTIES, and the first readable file wins.
     */
    private File getSQLPropertiesFileLocation() {
        String name = "deploy";
        String work = EBP.getHome();

        try {
            File f = new File(work + File.separator + name.toLowerCase() + ".properties");

            if (!f.canRead()) {
                f = new File(work + File.separator + name.toUpperCase() + ".properties");
                if (!f.canRead()) {
                    f = new File(work + File.separator + name.toUpperCase() + ".PROPERTIES");
                }
            }
            // Relative paths, so these are resolved against the current directory of this JVM, not
            // the child's working directory.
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
                // Breaks on the first readable candidate; if none is readable, f holds the last
                // one tried, which the check below rejects.
                for (String aDatalib : Utils.DataLib(true)) {
                    f = new File(aDatalib + File.separator + name.toLowerCase() + ".properties");
                    if (f.canRead()) {
                        break;
                    }

                    f = new File(aDatalib + File.separator + name.toUpperCase() + ".properties");
                    if (f.canRead()) {
                        break;
                    }

                    f = new File(aDatalib + File.separator + name.toUpperCase() + ".PROPERTIES");
                    if (f.canRead()) {
                        break;
                    }
                }
            }

            // Returns null when nothing readable was found, and the caller then omits deployprops.
            if (f == null || !f.canRead()) {
                return null;
            }
            return f;
        } catch (Exception e) {
            EBP.log(true, "HCI001E", "Issue " + e.getMessage() + " when searching for deploy.properties");
            return null;
        }
    }
}
