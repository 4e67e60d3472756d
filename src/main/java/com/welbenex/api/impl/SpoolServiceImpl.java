/*
 * Records an externally produced spool file as a finished job and hands it to a destination
 * dispatcher, and also finds the newest stored spool file that matches. createSpoolFile builds a
 * placeholder job from generated job-control text and writes the incoming stream into the output
 * spool directory. It then saves a job output with one step and an LST queue card, registers both
 * with the queues, and returns the dispatcher's code. findSpoolFilePath uses the same card filter
 * twice: first to choose the newest matching job output, then to choose its last matching step
 * file.
 */
package com.welbenex.api.impl;

import com.welbenex.api.services.SpoolService;
import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobOutput;
import com.welbenex.jcl.QueueCard;
import com.welbenex.pgm.ExtensionProgramDispatcher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * Handling spool file.
 *
 */
public  class SpoolServiceImpl implements SpoolService {

	/**
	 * Size of the chunk used per read when copying the incoming stream.
	 */
	public static final int DEFAULT_BUFFER_SIZE = 8192;

	/**
	 * Create spool file, the incoming is a CICS spool file.
	 */
	@Override
	public int createSpoolFile(InputStream is, String user, String destination, String lstclass, String lstfno,
			String lstdisp, String lstjobName) throws IllegalArgumentException {

		JobInput ji = new JobInput(getDummyJobString(lstjobName), "JCS", EBPConfig.getDefaultJobCharset());
		// The placeholder never runs, so it is marked TERMINATED straight away.
		ji.setStatus(JobInput.Status.TERMINATED);
		ji.setOwnerUser(user);
		ji.setIsSpoolFile(true);

		// For example, job id 42 and job name PAY give "OUT42.PAY.CICS.txt".
		String spoolFileName = "OUT" + ji.getJobId() + "." + ji.getJobName() + ".CICS.txt";
		// On each failure path the job id is released before throwing, so a rejected request does
		// not keep it.
		if (!isPlainFileName(spoolFileName)) {
			EBP.releaseUniqueId(ji.getJobId());
			throw new IllegalArgumentException("Invalid job name for the spool file");
		}
		// The name check above keeps dsnpath pointing to a file directly inside the spool
		// directory.
		String dsnpath = JobOutput.getOutputSpoolDir() + File.separator + spoolFileName;
		File outputFile = new File(dsnpath);

		try {
			copyInputStreamToFile(is, outputFile);
		} catch (Exception e) {
			// Deletes any partly written file before the error is turned into an
			// IllegalArgumentException.
			outputFile.delete();
			EBP.releaseUniqueId(ji.getJobId());
			throw new IllegalArgumentException("Issue with parsing the input stream from the job");
		} finally {
			// The copy already closes the stream on success, so this second close handles the
			// failure path and any error from it is ignored.
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}

		JobOutput jo = new JobOutput(ji.getJobId(), ji.getJobName(), "A");
		jo.setIsSpoolFile(true);
		JobOutput.StepAssign sa = jo.createStepAssign("STEP0001", ji.getJobName(), "CICS", outputFile.getAbsolutePath());
		QueueCard lst = new QueueCard(QueueCard.QueueType.LST);
		if (destination != null) {
			// Commas and parentheses are stripped, so "(PRT1,X)" becomes "PRT1X".
			destination = destination.replace(",", "").replace("(", "").replace(")", "");
			lst.setDestination(destination);
		}
		lst.setJnm(lstjobName);
		lst.setDisposition(lstdisp);
		lst.setMsgClass(lstclass);
		sa.addQueueCard(lst);
		jo.addStepAssign(sa);
		// The output record is saved before the job is queued and dispatched.
		jo.save();

		ji.setFinished();
		EBP.addJobToQueues(ji, jo);
		// The dispatcher's code is returned unchanged, and the controller maps it to HTTP
		// statuses.
		return handleDestByDispatcher(ji, lst, outputFile);
	}

	private int handleDestByDispatcher(JobInput ji, QueueCard lst, File outputFile) {
		ExtensionProgramDispatcher dispatcher = new ExtensionProgramDispatcher();

		// Passes the card's destination library file, the single written spool file, the card
		// parameters, the home directory and the job id as text.
		return dispatcher.handleDest(lst.getDestLibraryFile(), Arrays.asList(new File[] { outputFile }),
				lst.createParameterMap(), EBP.getHome(), String.valueOf(ji.getJobId()), false);
	}

	private static boolean isPlainFileName(String name) {
		// The last test rejects any name that File would shorten to a different final component.
		return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf(File.separatorChar) < 0
				&& name.indexOf('\0') < 0 && new File(name).getName().equals(name);
	}

	private static void copyInputStreamToFile(InputStream inputStream, File file) throws IOException {
		// Opening with append set to false truncates any existing file of the same name.
		try (FileOutputStream outputStream = new FileOutputStream(file, false)) {
			int read;
			byte[] bytes = new byte[DEFAULT_BUFFER_SIZE];
			while ((read = inputStream.read(bytes)) != -1) {
				outputStream.write(bytes, 0, read);
			}
			inputStream.close();
		}
	}

	private InputStream getDummyJobString(String jobName) {
		StringBuffer sb = new StringBuffer();
		// "JNM=" is added only when a job name is given, so "PAY" yields "* $$ JOB JNM=PAY".
		sb.append("* $$ JOB ").append(Optional.ofNullable(jobName).map(s -> "JNM=" + s).orElse(""));
		sb.append(System.lineSeparator());
		sb.append("// JOB ");
		sb.append("// EXEC IEFBR14");
		sb.append(System.lineSeparator());
		sb.append("/&");
		sb.append(System.lineSeparator());
		sb.append("* $$ EOJ");
		// Encoded with the same default job charset that the JobInput is given.
		return new ByteArrayInputStream(sb.toString().getBytes(EBPConfig.getDefaultJobCharset()));
	}

	/**
	 * Find a spool file by job name, message class and type queue.
	 */
	@Override
	public String findSpoolFilePath(String jobname, QueueCard.QueueType type, String msgClass)
			throws IllegalArgumentException, SQLException {
		// A missing or empty job name or message class, or a null type, yields "" with no lookup.
		if (jobname == null || jobname.isEmpty() || msgClass == null || msgClass.isEmpty() || type == null) {
			return "";
		}

		// Newest first, by the creation time of the output queue entry.
		Comparator<JobOutput> jobOutputCreated = Comparator.comparing(JobOutput::getOutQCreateTimestamp).reversed();

		// A card matches only when the queue type, message class and job name match (the last two
		// ignoring case) and it is neither inherited nor a default card.
		Predicate<QueueCard> queCardFilter = qc -> qc.getQueueType() == type
				&& (qc.getMsgClass() != null && qc.getMsgClass().equalsIgnoreCase(msgClass))
				&& qc.getJnm() != null && qc.getJnm().equalsIgnoreCase(jobname) && !qc.isInheritedCard()
				&& !qc.isDefaultCard();
		Predicate<JobOutput> jobOutputFilter = jo -> jo.hasQueueSpoolFiles(
				queCardFilter, false);

		// After sorting, the first element is the newest job output that holds a matching card.
		JobOutput filteredJob = EBP.getJobOutputList(jobOutputFilter).stream().sorted(jobOutputCreated).findFirst()
				.orElse(null);

		if (filteredJob == null) {
			return "";
		}

		List<JobOutput.StepAssign> saList = filteredJob.getStepAssignsOutPutSpoolFiles(queCardFilter, false);

		if (saList.isEmpty()) {
			return "";
		}

		// When several steps match, the path of the last one in the list is returned.
		return saList.get(saList.size() - 1).getAbsolutePath();
	}

}
