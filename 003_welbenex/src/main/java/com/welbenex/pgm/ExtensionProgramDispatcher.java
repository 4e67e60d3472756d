/*
 * Launches configured implementation classes in a separate JVM, either to route job step output to
 * a destination or to act on a POWER/VSE user property. Both public paths build a list of "-D"
 * system property arguments and end in dispatch, which starts the child process and returns
 * without waiting for it. Before dispatching, the DEST path merges several step spool files into
 * one temporary file, and the user property path looks up an optional deploy.properties file. No
 * state is kept between calls.
 */
package com.welbenex.pgm;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.JobOutput;
import com.welbenex.jcl.JCLJobInterpreter;
import com.welbenex.jcl.QueueCard;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

public class ExtensionProgramDispatcher {

	private static final String SYSIN_INLINE_TEMPORARY_FILE_NAME = "SYSIN_INLINE";

	/**
	 * Only one spool file path can be passed to the child, so several step spool files are first
	 * merged into one. A missing MSGCLASS or TYPE leaves that argument out. A missing JNM still
	 * produces "-Djnm=null" through string concatenation.
	 */
	public void handleDest(File libraryFile, List<File> stepSpoolFiles, Map<String, String> queueCardProperties,
			String workingDirectory, String jobID, boolean override) {
		if (EBPConfig.getDestDispatcherImpl() == null || EBPConfig.getDestDispatcherImpl().trim().isEmpty()) {
			EBP.log(true, "HCI001E", "No DEST dispatch implementation found");
			return;
		}

		if (stepSpoolFiles.isEmpty()) {
			EBP.log(true, "HCI001E", "No file to send");
			return;
		}

		List<String> queueCardProcessArguments = new ArrayList<>();

		if (stepSpoolFiles.size() > 1) {
			try {
				File tempFile = createTempFileFromSpoolFiles(stepSpoolFiles);
				queueCardProcessArguments.add("-DspoolFile=" + tempFile.getAbsolutePath());
			} catch (Exception e) {
				EBP.log(true, "HCI001E",
						"Error occured when trying to combine the step spool files " + e.getMessage());
				return;
			}
		} else {
			queueCardProcessArguments.add("-DspoolFile=" + stepSpoolFiles.get(0).getAbsolutePath());
		}

		if (queueCardProperties.get("MSGCLASS") != null) {
			queueCardProcessArguments.add("-Dclass=" + queueCardProperties.get("MSGCLASS"));
		}
		if (override) {
			queueCardProcessArguments.add("-Ddestoverride=true");
		}
		if (queueCardProperties.get("TYPE") != null) {
			queueCardProcessArguments.add("-Dtype=" + queueCardProperties.get("TYPE"));
		}
		queueCardProcessArguments.add("-Ddestlibrary=" + libraryFile.getAbsolutePath());
		queueCardProcessArguments.add("-Djobid=" + jobID);
		queueCardProcessArguments.add("-Djnm=" + queueCardProperties.get("JNM"));

		dispatch(queueCardProcessArguments, workingDirectory, EBPConfig.getDestDispatcherImpl());
	}

	/**
	 * Creates the temporary file in the parent directory of the first spool file and appends each
	 * chosen file's bytes in list order. An IOException reaches handleDest, which logs it and
	 * dispatches nothing.
	 */
	private File createTempFileFromSpoolFiles(List<File> stepSpoolFiles) throws IOException {
		File tempDirectory = new File(stepSpoolFiles.get(0).getParent());
		File tempFile = File.createTempFile("temp", ".txt", tempDirectory);
		List<String> filesPaths = new ArrayList<>();
		for (File file : stepSpoolFiles) {
			// When keeptempfiles is true, files whose names contain SYSIN_INLINE are left out of
			// the merge; otherwise every file is copied.
			if ((Boolean) EBPConfig.getPropertyAsBool("keeptempfiles").orElse(false)) {
				if (file.getName().contains(SYSIN_INLINE_TEMPORARY_FILE_NAME)) {
					continue;
				}
			}
			filesPaths.add(file.getAbsolutePath());
		}
		try (OutputStream out = new FileOutputStream(tempFile)) {
			byte buf[] = new byte[1024];
			for (String file : filesPaths) {
				try (InputStream in = new FileInputStream(file)) {
					int b;
					// read returns -1 at end of stream, and at most 1024 bytes per pass are
					// copied.
					while ((b = in.read(buf)) >= 0) {
						out.write(buf, 0, b);
					}
				}
			}
		}
		// The file is removed when this JVM exits normally, not when the child process finishes
		// with it.
		tempFile.deleteOnExit();
		return tempFile;
	}

	/**
	 * Every queue card receives the same spool files. The try block wraps the whole loop, so an
	 * exception on one card skips all the cards after it.
	 */
	public void handleDest(JobOutput.StepAssign sa, String jobId, boolean override) {
		try {
			for (QueueCard qc : sa.getQueueCards()) {
				handleDest(qc.getDestLibraryFile(Arrays.asList(JCLJobInterpreter.JCLLib)), sa.getAbsolutePathsAsFiles(),
						qc.createParameterMap(), EBP.getHome(), jobId, override);
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E",
					"Issue " + e.getMessage() + " when handling StepAssign " + sa.getQueueCards().toString());
		}
	}

	public void handleDest(JobOutput.StepAssign sa, String jobId) {
		handleDest(sa, jobId, false);
	}

	public void handlePowerVSEUser(String jobName, int highestJobRC, String userPropertyValue, String workingDirectory) {
		// Unlike the DEST path, a blank implementation name is not rejected here.
		if (EBPConfig.getPowerVSEUserPropertyImpl() == null) {
			EBP.log(true, "HCI001E", "No POWER/VSE User property dispatch implementation found");
			return;
		}

		List<String> processArguments = new ArrayList<>();

		processArguments.add("-Djobname=" + jobName);
		processArguments.add("-Djobrc=" + highestJobRC);
		processArguments.add("-Duservalue=" + userPropertyValue);

		File deploySQLProps = getSQLPropertiesFileLocation();
		if (deploySQLProps != null) {
			processArguments.add("-Ddeployprops=" + deploySQLProps.getAbsolutePath());
		}

		EBP.log(true, "HCI001I",
				"PowerVSE User implementation called with jobname= " + jobName + " job return code= " + String.valueOf(highestJobRC) + " and user property= " + userPropertyValue
		);
		
		dispatch(processArguments, workingDirectory, EBPConfig.getPowerVSEUserPropertyImpl());
	}

	/**
	 * Starts the implementation class in a separate JVM, passing the arguments as
	 * system properties, and echoes its output once read.
	 */
	private void dispatch(List<String> arguments, String workingDirectory, String implementation) {
		List<String> remoteProcessArguments = new ArrayList<>();
		// The "-D" arguments must come before the class name, or java would pass them to main
		// instead of setting them as system properties. Example: java -Djobname=J1 -Djobrc=8
		// -Duservalue=X -cp a.jar:b.jar Impl.
		remoteProcessArguments.add("java");
		remoteProcessArguments.addAll(arguments);
		remoteProcessArguments.add("-cp");
		String classPath = Arrays.asList(JCLJobInterpreter.ClassLib).stream()
				.collect(Collectors.joining(File.pathSeparator));
		remoteProcessArguments.add(classPath);
		remoteProcessArguments.add(implementation);

		ProcessBuilder pb = new ProcessBuilder(remoteProcessArguments);
		pb.directory(new File(workingDirectory));

		try {
			// The exit code is never read, and this method returns as soon as the process starts.
			Process p = pb.start();

			// Both streams are drained at the same time, so the child cannot block on a full
			// output pipe.
			CompletableFuture<String> soutFut = readOutStream(p.getInputStream());
			CompletableFuture<String> serrFut = readOutStream(p.getErrorStream());

			// Run something when finish reading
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
					"Issue when staring " + Objects.toString(implementation, "") + " dispatch process "
							+ e.getMessage());
		}
	}

	/**
	 * Collects every line and ends each one with the platform line separator. Any read failure
	 * completes the future exceptionally with a RuntimeException.
	 */
	static CompletableFuture<String> readOutStream(InputStream is) {
		return CompletableFuture.supplyAsync(() -> {
			try (InputStreamReader isr = new InputStreamReader(is)) {
				try (BufferedReader br = new BufferedReader(isr)) {
					StringBuilder res = new StringBuilder();
					String inputLine;
					while ((inputLine = br.readLine()) != null) {
						res.append(inputLine).append(System.lineSeparator());
					}

					return res.toString();
				}
			} catch (Throwable e) {
				throw new RuntimeException("problem with executing program", e);
			}
		});
	}

	/**
	 * Searches the home directory, the current directory and the data libraries
	 * for a readable deploy.properties file.
	 * 
	 * @return the file found, or null if none is readable
	 */
	private File getSQLPropertiesFileLocation() {
		// Search order is the home directory, then the current directory, then each entry of
		// Utils.DataLib(true). Each location is tried as deploy.properties, DEPLOY.properties and
		// DEPLOY.PROPERTIES.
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
			// After an unsuccessful search, f still holds the last candidate tried. If the data
			// library list is empty, that is the unreadable current-directory candidate. This
			// check turns such a leftover into null.
			if (f == null || !f.canRead()) {
				f = null;
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", "Issue " + e.getMessage() + " when searching for deploy.properties");
			f = null;
		}
		return f;
	}
}
