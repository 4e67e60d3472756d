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

public class ExtensionProgramDispatcher {


	public void handleDest(File libraryFile, List<File> stepSpoolFiles, Map<String, String> queueCardProperties, String workingDirectory, String jobID) {
		if (null==EBPConfig.getDestDispatcherImpl() || EBPConfig.getDestDispatcherImpl().trim().isEmpty()) {
			EBP.log(true,"HCI001E", new Object[] {"No DEST dispatch implementation found"});
			return;
		}
		if (stepSpoolFiles.isEmpty()) {
			EBP.log(true,"HCI001E", new Object[] {"No file to send"});
			return;
		}
		List<String> lstProcessArguments = new ArrayList<String>();
		lstProcessArguments.add("-Ddestlibrary=" + libraryFile.getAbsolutePath());
		// Only the first spool file is passed to the dispatcher, and any further files in the list
		// are ignored.
		lstProcessArguments.add("-DspoolFile=" + stepSpoolFiles.get(0).getAbsolutePath());
		lstProcessArguments.add("-Djobid=" + jobID);
		// If the map has no JNM entry, the property is set to the text "null".
		lstProcessArguments.add("-Djnm=" + queueCardProperties.get("JNM"));
		dispatch(lstProcessArguments, workingDirectory, EBPConfig.getDestDispatcherImpl());		
	}


	/**
	 * Starts one dispatch per queue card of the step. An exception stops the remaining cards and
	 * is only logged.
	 */
	public void handleDest(JobOutput.StepAssign sa, String jobId) {
		try {
			for (QueueCard qc : sa.getQueueCards()) {
				handleDest(qc.getDestLibraryFile(Arrays.asList(JCLJobInterpreter.JCLLib)), sa.getAbsolutePathsAsFiles(), qc.createParameterMap(), EBP.getHome(), jobId);
			}
		} catch (Exception e) {
			EBP.log(true,"HCI001E", new Object[] {"Issue " + e.getMessage()  +" when handling StepAssign " + sa.getQueueCards().toString()});
		}		
	}
	

	/**
	 * Unlike the DEST check, an implementation name that is blank but not null is not rejected
	 * here.
	 */
	public void handlePowerVSEUser(String jobName, int highestJobRC, String userPropertyValue, String workingDirectory) {
		// Launch PowerVSE user property dispatch if needed
		// Doesn't wait for process completion
		if (null==EBPConfig.getPowerVSEUserPropertyImpl()) {
			EBP.log(true,"HCI001E", new Object[] {"No POWER/VSE User property dispatch implementation found"});
			return;
		}
		List<String> processArguments = new ArrayList<String>();
		processArguments.add("-Djobname=" + jobName);
		processArguments.add("-Djobrc=" + highestJobRC);
		processArguments.add("-Duservalue=" + userPropertyValue);
		EBP.log(true,"HCI001I", new Object[] {"PowerVSE User implementation called with jobname= " + jobName + " job return code= "+ String.valueOf(highestJobRC) + " and user property= "  + userPropertyValue});
		dispatch(processArguments, workingDirectory, EBPConfig.getPowerVSEUserPropertyImpl());	
	}


	/**
	 * dispatch call to a Java program with system properties specified in arguments list
	 * The properties are placed immediately after java
	 *    java -DProp1 -DProp2 -cp <paths to libraries> myBatchClass
	 * 
	 * The process is started without waiting for its completion.
	 * 
	 * @param arguments  List of arguments to set as system properties (-DsomeVariable=someValue)
	 * @param workingDirectory working directory of the started process
	 * @param implementation Java main class being called
	 */
	private void dispatch(List<String> arguments, String workingDirectory, String implementation) {
		List<String> remoteProcessArguments = new ArrayList<String>();
		remoteProcessArguments.add("java");
		// The -D properties must come before -cp and the main class, or java would pass them to
		// the program as arguments instead of setting them.
		remoteProcessArguments.addAll(arguments);
		remoteProcessArguments.add("-cp");
		// The classpath is every entry of JCLJobInterpreter.ClassLib joined with the platform
		// separator, e.g. "a.jar:b.jar" on Unix and "a.jar;b.jar" on Windows.
		String classPath = Arrays.asList(JCLJobInterpreter.ClassLib).stream().collect(Collectors.joining(File.pathSeparator));
		remoteProcessArguments.add(classPath);
		remoteProcessArguments.add(implementation);

		ProcessBuilder pb = new ProcessBuilder(remoteProcessArguments);
		pb.directory(new File(workingDirectory));
		try {
			Process p = pb.start();
			// Both streams are drained on separate async tasks so that a full stdout or stderr
			// pipe cannot block the child. Nothing joins these futures, so this method returns as
			// soon as the process has started.
			CompletableFuture<String> soutFut = readOutStream(p.getInputStream());
			CompletableFuture<String> serrFut = readOutStream(p.getErrorStream());
			// Output goes to System.out only after the child closes its stdout, so it is printed
			// as one block rather than line by line. The returned futures are discarded, so
			// failures in the printing stage are not reported.
			soutFut.thenApplyAsync(result -> {
					System.out.println(result);
					return "";
			});
			serrFut.thenApplyAsync(result -> {
					System.err.println(result);
					return "";
			});
    	} catch (Exception e) {
    		EBP.log(true,"HCI001E", new Object[] {"Issue when staring " + Objects.toString(implementation, "") +  " dispatch process " + e.getMessage()});
    	}		
	}
	
	
	/**
	 * drains error and buffer streams of call process
	 * @param stream Error or buffer stream of process being called
	 * @return String result of read process
	 */
	static CompletableFuture<String> readOutStream(final InputStream stream) {
        // Reads the stream to its end and returns the whole text with a platform line separator
        // after each line. A read failure completes the future exceptionally.
        return CompletableFuture.supplyAsync(() -> {
        	try (
        	InputStreamReader streamReader = new InputStreamReader(stream);
    		BufferedReader bufferedReader = new BufferedReader(streamReader);	
        	) {
        		String inputLine;
            	StringBuilder builder = new StringBuilder();
            	while ((inputLine = bufferedReader.readLine()) != null) {
            			builder.append(inputLine)
 	                	.append(System.lineSeparator());
            	}
            	return builder.toString();
        	}
        	catch (Throwable t) {
        		throw new RuntimeException("problem with executing program",t);
        	}
        });
	}
	
}
