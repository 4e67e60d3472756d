/*
 * Starts separate Java processes that pass job output to configured external programs. The DEST
 * path starts from a StepAssign: each queue card picks its SYSLST or SYSPCH spool files. The
 * file-list handleDest then turns the card's parameters into -D system properties and calls
 * dispatch once per spool file, folding the exit codes into one result. The POWER/VSE user path
 * sends the job name, the highest return code, the user value and, when found, the
 * deploy.properties location to a second configured program. Each child runs the implementation
 * class on the JCLJobInterpreter.ClassLib classpath, and its output is echoed to this process's
 * console.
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
    public ExtensionProgramDispatcher() {
        //nothing
    }
    
    /**
     * Interface into the external program dispatching method.
     * 
     * @param accessMethod
     * @param spoolFile
     * @param destParams
     * @param currentWorkingDirectory
     * @param jobId
     * @param override pass -Ddestoverride=true to the dispatch process
     * @return process return code. 
     */
    public int handleDest(File accessMethod,
                          List<File> spoolFile,
                          Map<String, String> destParams,
                          String currentWorkingDirectory,
                          String jobId,
                          boolean override
                         ) {
                                         
        // Nothing is launched when no DEST dispatcher class is configured; a null or
        // whitespace-only setting returns 8.
        if (EBPConfig.getDestDispatcherImpl() == null ||
            EBPConfig.getDestDispatcherImpl().trim().isEmpty()) {

            EBP.log(true, "HCI001E", new Object[]{"No DEST dispatch implementation found"});
            return 8;
        }
        
        // An empty list also returns 8, which the StepAssign overload reaches when no non-empty
        // spool file matches a card.
        if (spoolFile.isEmpty()) {
            EBP.log(true, "HCI001E", new Object[]{"No file to send"});
            return 8;
        }
        
        // These properties are shared by every spool file's process. MSGCLASS and TYPE are added
        // only when the card supplies them, but JNM is always added, so a missing JNM is passed as
        // the text "null".
        List<String> queueCardProcessArguments = new ArrayList<>();

        
        if (destParams.get("MSGCLASS") != null) {
            queueCardProcessArguments.add("-Dclass=" + destParams.get("MSGCLASS"));
        }
        
        if (override) {
            queueCardProcessArguments.add("-Ddestoverride=true");
        }
        
        if (destParams.get("TYPE") != null) {
            queueCardProcessArguments.add("-Dtype=" + destParams.get("TYPE"));
        }
        queueCardProcessArguments.add("-Ddestlibrary=" + accessMethod.getAbsolutePath());
        
        queueCardProcessArguments.add("-Djobid=" + jobId);
        queueCardProcessArguments.add("-Djnm=" + destParams.get("JNM"));
        
        

        // rc keeps the highest exit code, but any negative code takes over and can only be
        // replaced by a later negative one. Codes 4, 8 and 0 give 8; codes 4, -2 and 12 give -2.
        int rc = 0;
        for (File aSpoolFile : spoolFile) {
            List<String> fileArguments = new ArrayList<>();
            // Each spool file gets its own process, with its spoolFile property placed before the
            // shared ones. The files run one after another, because dispatch waits for each
            // process to end.
            fileArguments.add("-DspoolFile=" + aSpoolFile.getAbsolutePath());
            fileArguments.addAll(queueCardProcessArguments);
            int fileRC = dispatch(fileArguments, currentWorkingDirectory, EBPConfig.getDestDispatcherImpl());
            if (fileRC < 0 || (rc >= 0 && fileRC > rc)) {
                rc = fileRC;
            }
        }
        return rc;
        
    }
    
    /**
     * For a given StepAssign dispatch DEST all queue cards 
     * 
     * @param sa
     * @param jobId
     * @param override
     */
    public void handleDest(JobOutput.StepAssign sa, String jobId, boolean override) {
        // All of the step's queue cards are dispatched, whatever their type.
        handleDest(sa, jobId, override, sa.getQueueCards());
    }
    
    /**
     * For a given StepAssign dispatch DEST all queue cards of appropriate type
     * 
     * @param sa
     * @param jobId
     * @param override
     * @param queueType
     */
    public void handleDest(JobOutput.StepAssign sa, String jobId, boolean override, QueueCard.QueueType queueType) {
        List<QueueCard> queueCards = new ArrayList<>();
        // A null queueType means no filtering, which is the same as the overload above.
        if (queueType == null) {
            queueCards = sa.getQueueCards();
        } else {
            queueCards = sa.getQueueCards()
                           .stream()
                           .filter(qc -> qc.getQueueType() == queueType)
                           .collect(Collectors.toList());
        }
        handleDest(sa, jobId, override, queueCards);
    }
    
    /**
     * For a given StepAssign dispatch DEST all queue cards of appropriate list
     * 
     * @param sa
     * @param jobId
     * @param override
     * @param queueCards
     */
    public void handleDest(JobOutput.StepAssign sa, String jobId, boolean override, List<QueueCard> queueCards) {
        // An exception from any card ends the loop, so later cards are not dispatched. It is
        // logged together with the step's card list instead of being thrown.
        try {
            for (QueueCard qc : queueCards){
            
                // LST cards take files whose name contains SYSLST; every other card takes files
                // whose name contains SYSPCH.
                Predicate<File> qcFilePredicate = qc.isLSTQueue() ?
                                                  (File s1) -> s1.getName().contains("SYSLST") :
                                                  (File s1) -> s1.getName().contains("SYSPCH");
                                                  
                // Zero-length spool files are dropped, so a step with only empty output for a card
                // ends in the "No file to send" path.
                List<File> spoolFiles = sa.getAbsolutePathsAsFiles()
                                          .stream()
                                          .filter(sp -> sp.length() != 0 && qcFilePredicate.test(sp))
                                          .collect(Collectors.toList());
            
                // The card's DEST library is resolved against the JCLJobInterpreter.JCLLib
                // libraries, and the child process runs in the EBP home directory.
                handleDest(qc.getDestLibraryFile(Arrays.asList(JCLJobInterpreter.JCLLib)), 
                           spoolFiles, 
                           qc.createParameterMap(), 
                           EBP.getHome(),
                           jobId,
                           override);
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Issue " + e.getMessage() + " when handling StepAssign " + sa.getQueueCards().toString()});
        }
    }
    
    public void handlePowerVSEUser(String jobName,
                                  int highestJobRC,
                                  String userPropertyValue,
                                  String currentWorkingDirectory) {

        // When no user-property implementation is configured, the call is logged and returns
        // without starting a process.
        if (EBPConfig.getPowerVSEUserPropertyImpl() == null) {

            EBP.log(true, "HCI001E", new Object[]{"No POWER/VSE User property dispatch implementation found"});
            return;
        }

        List<String> processArguments = new ArrayList<>();

        processArguments.add("-Djobname=" + jobName);
        processArguments.add("-Djobrc=" + highestJobRC);
        processArguments.add("-Duservalue=" + userPropertyValue);

        // The deployprops property is added only when a readable deploy.properties was found by
        // the search below.
        File deploySQLProps = getSQLPropertiesFileLocation();

        if (deploySQLProps != null) {
            processArguments.add("-Ddeployprops=" + deploySQLProps.getAbsolutePath());
        }

        EBP.log(true, "HCI001I", new Object[]{"PowerVSE User implementation called with jobname= " + jobName +
                                                              " job return code= " + String.valueOf(highestJobRC) +
                                                              " and user property= " + userPropertyValue});
        
        // The caller blocks until the child process ends, because dispatch waits for it.
        dispatch(processArguments, currentWorkingDirectory, EBPConfig.getPowerVSEUserPropertyImpl());
    }

    /**
     * Builds the command "java <-D arguments> -cp <libs joined by the path separator>
     * <implementation>". The -D arguments come before the class name, so the child JVM treats them
     * as system properties rather than program arguments. Returns the child's exit code, or -2
     * when the process cannot be started or waited for.
     */
    private int dispatch(List<String> arguments, String workingDirectory, String implementation) {
        List<String> remoteProcessArguments = new ArrayList<>();
        
        remoteProcessArguments.add("java");
        remoteProcessArguments.addAll(arguments);
        remoteProcessArguments.add("-cp");
        String classPath = Arrays.asList(JCLJobInterpreter.ClassLib).stream()
                                                  .collect(Collectors.joining(File.pathSeparator));
                              
        remoteProcessArguments.add(classPath);
        remoteProcessArguments.add(implementation);
        
        ProcessBuilder pb = new ProcessBuilder(remoteProcessArguments);
        
        // The working directory decides how relative paths inside the child resolve.
        pb.directory(new File(workingDirectory));
        
        try {
            final Process p = pb.start();
            
            //Start reading stdout and stderr stream
            CompletableFuture<String> soutFut = readOutStream(p.getInputStream());
            CompletableFuture<String> serrFut = readOutStream(p.getErrorStream());
            
            // Each stream's collected text is printed as one block only after that stream reaches
            // its end, so child output appears per stream and is not interleaved line by line.
            soutFut.thenApplyAsync((String result) -> {
                System.out.println(result);
                return "";
            });
            
            serrFut.thenApplyAsync((String result) -> {
                System.err.println(result);
                return "";
            });
            
            // waitFor blocks until the child exits; an interruption is caught below and turns into
            // -2.
            final int processRC = p.waitFor(); // When process ends.
            
            return processRC;
        } catch (Exception e) {
           EBP.log(true, "HCI001E", new Object[]{"Issue when staring " + 
                                                 Objects.toString(implementation, "") + 
                                                 " dispatch process " + 
                                                 e.getMessage()});
        }
        
        // Reached only through the catch; handleDest gives this negative value priority over
        // positive exit codes.
        return -2;
    }
    
    /**
     * Runs on the common ForkJoinPool and reads the stream to its end, joining lines with the
     * platform line separator. Closing the reader also closes the process pipe. A read failure
     * completes the future exceptionally, wrapped in a RuntimeException.
     */
    static CompletableFuture<String> readOutStream(InputStream is) {
        return CompletableFuture.supplyAsync(() -> {
        try (InputStreamReader isr = new InputStreamReader(is);
             BufferedReader br = new BufferedReader(isr)) {
        StringBuilder res = new StringBuilder();
        String inputLine;
        while ((inputLine = br.readLine()) != null) {
            res.append(inputLine).append(System.lineSeparator());
        }
        return res.toString();
        } catch (Throwable t) {
            throw new RuntimeException("problem with executing program", t);
        }
        });
    }
    
    /**
     * Find deploy.properties in the EBP home, the current directory
     * or the data libraries
     * @return the readable file, or null if none was found
     */
    private File getSQLPropertiesFileLocation(){
    
        // The search checks the EBP home first, then the current directory, then each data
        // library. In each location it tries deploy.properties, DEPLOY.properties and
        // DEPLOY.PROPERTIES, and the first readable file wins.
        String name = "deploy";
        File f = null;
        String work = EBP.getHome();
        
        try {
            f = new File(work + File.separator + name.toLowerCase() + ".properties");
            if (!f.canRead()) {
                f = new File(work + File.separator + name.toUpperCase() + ".properties");
                if (!f.canRead()) {
                    f = new File(work + File.separator + name.toUpperCase() + ".PROPERTIES");
                }
            }
        
            // These relative names resolve against this JVM's current working directory, not the
            // EBP home.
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
                // Data libraries are tried in the order Utils.DataLib(true) returns them. If none
                // has a readable file, f is left as the last unreadable candidate, and the check
                // below turns that into null.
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
            
            if (f != null && f.canRead()) {
                return f;
            }
        } catch (Exception e) {
            // A failure during the search is logged, and the deployprops argument is then left
            // out.
            EBP.log(true, "HCI001E", new Object[]{"Issue " + e.getMessage() + " when searching for deploy.properties"});
            return null;
        }
        
        return null;
    }
}
