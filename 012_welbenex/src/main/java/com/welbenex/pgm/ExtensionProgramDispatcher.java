/*
 * Starts a separate JVM for a configured implementation class and passes job data to it as -D
 * system properties. handleDest sends a step's spool files, a PDF library path and the JNM card
 * value. handlePowerVSEUser sends the job name, its highest return code and a user property value.
 * Each entry point returns without dispatching when its implementation is not configured. dispatch
 * builds the java command with the class path from JCLJobInterpreter.ClassLib, discards the
 * child's output and does not wait for it. Failures are logged and not thrown.
 */
package com.welbenex.pgm;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.JobOutput;
import com.welbenex.jcl.JCLJobInterpreter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class ExtensionProgramDispatcher {
	
	// distinct process handles the SYSOUT file so the flow of any jobs is not impacted or affected by the process run time.
	public void handleDest(File pdfLibraryFile, List<File> stepSpoolFile, Map<String,String> lstCardProperties, String workingDirectory) {
		// Without a configured implementation, the problem is only logged and no process is
		// started.
		if (EBPConfig.getDispatcherImpl() == null) {
			EBP.log(true, "HCI001E", "No LST dispatch implementation found");
			return;
		}
		List<String> lstProcessArguments = new ArrayList<>();
		lstProcessArguments.add("-DpdfLibrary=" + pdfLibraryFile.getAbsolutePath());
		// The spool files of the step, joined by the path separator like a class path.
		lstProcessArguments.add("-DspoolFiles=" + stepSpoolFile.stream().map(File::getAbsolutePath).collect(Collectors.joining(File.pathSeparator)));
		// A card without JNM yields "-Djnm=null", because a null string concatenates as "null".
		lstProcessArguments.add("-Djnm=" + lstCardProperties.get("JNM"));
		dispatch(lstProcessArguments, workingDirectory, EBPConfig.getDispatcherImpl());
	}
	public void handleDest(JobOutput.StepAssign sa) {
		try {
			// Any exception thrown while building the arguments is logged here and not passed to
			// the caller.
			handleDest(sa.getQueueCard().getPdfLibraryFile(Arrays.asList(JCLJobInterpreter.JCLLib)), sa.getAbsolutePathsAsFiles(), sa.getQueueCard().createParameterMap(), EBP.getHome());
		} catch (Exception e) {
			EBP.log(true, "HCI001E", "Issue " + e.getMessage() + " when handling StepAssign " + sa.getQueueCard().toString());
		}
	}
	public void handlePowerVSEUser(String jobName, int highestJobRC , String userPropertyValue, String workingDirectory) {
		// Without a configured class, this logs and returns before anything is started.
		if (EBPConfig.getPowerVSEUserPropertyImpl() == null) {
			EBP.log(true, "HCI001E", "No POWER/VSE User property dispatch implementation found");
			return;
		}
		List<String> processArguments = new ArrayList<>();
		processArguments.add("-Djobname=" + jobName);
		processArguments.add("-Djobrc=" + highestJobRC);
		processArguments.add("-Duservalue=" + userPropertyValue);
		EBP.log(true, "HCI001I", "PowerVSE User implementation called with jobname= " + jobName +" job return code= " + String.valueOf(highestJobRC) +" and user property= " + userPropertyValue);
		dispatch(processArguments, workingDirectory, EBPConfig.getPowerVSEUserPropertyImpl());
	}
	private void dispatch(List<String> arguments, String workingDirectory, String implementation) {
		List<String> remoteProcessArguments = new ArrayList<>();
		remoteProcessArguments.add("java");
		remoteProcessArguments.addAll(arguments);
		// The -D arguments come before -cp and the class name, so java treats them as system
		// properties of the child JVM, not as program arguments.
		remoteProcessArguments.add("-cp");
		String classPath = Arrays.asList(JCLJobInterpreter.ClassLib).stream().collect(Collectors.joining(File.pathSeparator));
		remoteProcessArguments.add(classPath);
		remoteProcessArguments.add(implementation);
		ProcessBuilder pb = new ProcessBuilder(remoteProcessArguments);
		pb.directory(new File(workingDirectory));
		// Discarding stdout and stderr means no pipe has to be read for the child to run to
		// completion.
		pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		pb.redirectError(ProcessBuilder.Redirect.DISCARD);
		try {
			// The child is started and its stdin is closed at once, so it sees end of input. Its
			// exit code is never checked.
			pb.start().getOutputStream().close();
		} catch (Exception e) {
			EBP.log(true, "HCI001E", "Issue when staring " + Objects.toString(implementation, "") + " dispatch process " + e.getMessage());
		}
	}
}
