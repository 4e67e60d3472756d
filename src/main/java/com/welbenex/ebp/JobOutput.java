package com.welbenex.ebp;

import com.welbenex.jcl.QueueCard;
import com.welbenex.persistence.dto.JobOutputDTO;
import com.welbenex.persistence.dto.QueueCardDTO;
import com.welbenex.persistence.dto.StepAssignDTO;
import com.welbenex.pgm.ExtensionProgramDispatcher;
import com.welbenex.pgm.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * This class maintains the job's output and serves as  a temporal management
 * point for the datasets that may be used as input, output, or catalogued by the job
 * 
 */

public class JobOutput extends EBPPersistent implements Comparable<JobOutput>
{
//
//==================== enums and states for spooly output management ====================
//

	/**
	 * The status values for spooly output
	 * 
	 */
	public enum Status
	{
		NOTREADY, 		// default if not specified
		READY,    		// SPOOLY has assigned all DDs and has allocated all output temp files but is not yet complete. Spooling is allowed
		PROBLEMS, 		// SPOOLY has detected problems with the job. SPOOL is still allowed.
		CLEAN			// The job has completed, cleanup was ok and SPOOL is no longer allowed
	}

//
//==================== static configuration variables for spooly configuration ====================
//
	private static String OutputSpoolDir = null;
	private static Map<String,String> OutputSpools = null;
	private static String DefaultOutputSpool = null;
	private static String ConsoleOutputSpool = null;

//
//==================== outglobal fields ====================
//
	private Boolean     outQRemoved;
	private Integer        outQId;			// job id
	private String      outQName;			// job name
	private char	  outQMessageClass;		// message class as being as the function of the JECL processing
	private LinkedList<StepAssign> outStepAssigns;
                                            // step assignments
	private String  outQLastMessage;		// last job message (probably only used for JECL error)
	private String  outQlastCompletedStep;	// last step completed successfully
	private Date    outQCreateTimestamp;	// job created
	private Status outQStatus;              // status of the job's output -- initially NOTREADY
	private Integer outQReturnCode;			// the return code for the job
	private boolean outQIsSpoolFile = false;	// output of a spool-only job (no run here)
	private transient long generatedID = 0;	// row of the database object store, 0 before the first store
	private transient boolean stepAssignsStored = false;

	/** How a step fared with its condition checks (COND, IF/THEN/ELSE). */
	public enum StepConditionCheck
	{
		NOTCHECKED,		// no condition applied to the step
		EXECUTED,		// the conditions let the step run
		BYPASSED		// the conditions skipped the step
	}

//
//==================== substructure class used in LinkedList ====================
//
public class StepAssign implements Serializable
{
	private static final long serialVersionUID = -17973521L;
	private boolean failure;
	private boolean stepInput;
	private boolean stepAppend;
	private boolean stepClean;			// boolean if allocated spooly file is a dataset to be kept or deleted. True -- delete
	private String 		stepName;
	private String 		stepDDname;
	private LinkedList<String>	stepDatasetNames;
	private LinkedList<String>	stepAbsolutePaths;
	char   		stepMsgClass;
	private transient PrintStream stepPrintStream;
	private List<QueueCard> stepQueueCards = new ArrayList<QueueCard>();	// * $$ LST/PUN cards of the output
	private String stepWriter;			// SYSOUT writer name
	private String stepForm;			// SYSOUT form
	private String stepCommentName;		// the step's display name (comment before it)
	private int stepRC;
	private StepConditionCheck stepConditionCheck = StepConditionCheck.NOTCHECKED;

	/**
	 *  StepAssign constructor
	 */
	public StepAssign(String name, String ddn, String dsn, char msgclass, String dsnpath)
	    {
		Init(name,msgclass,ddn, dsn, dsnpath, false);
	    }

	/**
	 *  spool dataset constructor
	 */
	public StepAssign(String name, String ddn, char msgclass, boolean append)
	    {
		// Spool files are named OUT<jobid>.<step>.<dd>.txt in the spool directory, for example
		// OUT42.STEP1.SYSOUT.txt for job 42.
		String dsn = "OUT"+JobOutput.this.outQId+"."+name+"."+ddn;
		String dsnpath = JobOutput.getOutputSpoolDir() + File.separator + dsn + ".txt";
		Init(name, msgclass, ddn, dsn, dsnpath, true);
		Open(false, append);
	    }

	/**
	 *  real dataset constructor
	 */
	public StepAssign(String name, String ddn, String dsn, String dsnpath, boolean openForInput, boolean openForAppend)
	    {
		Init(name,' ', ddn,dsn,dsnpath, false);
		Open(openForInput, openForAppend);
	    }
	
	@SuppressWarnings("unchecked")
	public StepAssign(StepAssign copy)
	    {
		// The print stream is transient and is not copied; the copy reopens its file on demand
		// through getPrintStream.
		failure = copy.failure;
		stepName = copy.stepName;
		stepMsgClass = copy.stepMsgClass;
		stepDDname = copy.stepDDname;
		// shallow cloning will work. Strings are immutable
		stepDatasetNames = (LinkedList<String>) copy.stepDatasetNames.clone();
		stepAbsolutePaths = (LinkedList<String>) copy.stepAbsolutePaths.clone();
		stepPrintStream = null;
		stepInput = copy.stepInput;
		stepAppend = copy.stepAppend;
		stepClean = copy.stepClean;
		for (QueueCard qc : copy.stepQueueCards)
			stepQueueCards.add(new QueueCard(qc));
		stepWriter = copy.stepWriter;
		stepForm = copy.stepForm;
		stepCommentName = copy.stepCommentName;
		stepRC = copy.stepRC;
		stepConditionCheck = copy.stepConditionCheck;
	    }
	
	private void Init(String name, char msgclass, String ddn, String dsn, String dsnpath, boolean isTemp)
	    {
		failure = false;
		stepName = name;
		stepMsgClass = msgclass;
		stepDDname = ddn;
		stepInput = false;
		stepAppend = false;
		stepClean = isTemp;
		stepPrintStream = null;
		stepAbsolutePaths = new LinkedList<String>();
		stepDatasetNames = new LinkedList<String>();
		stepDatasetNames.add(dsn);
		stepAbsolutePaths.add(dsnpath);
	    }
	
	private void Open(boolean forRead, boolean forAppend)
	    {
		stepAppend = forAppend;
		File aFile = new File(this.stepAbsolutePaths.getFirst());
		if (forRead)
		    {
			// "NUL" is accepted as an input path even though no such file exists.
			if (!(aFile.exists() || stepAbsolutePaths.getFirst().equals("NUL")))
			    {
				JobOutput.this.outQLastMessage = "Could not open '" + stepDatasetNames.getFirst() + "'";
				EBP.log(true, "HCI001E", "JobOutput - "+JobOutput.this.outQLastMessage);
				failure = true;
				return;
			    }
		    }
		else if(aFile.exists() && !stepAppend) try
		    {
			aFile.delete();
		    }
		catch(SecurityException e)
		    {
			JobOutput.this.outQLastMessage = "Could not delete '"+stepDatasetNames.getFirst()+"'";
			EBP.log(true, "HCI001E", "JobOutput - "+JobOutput.this.outQLastMessage);
			failure = true;
			return;
		    }
		if (!aFile.exists()) try
		    {
			aFile.createNewFile();
		    }
		catch (IOException e)
		    {
			JobOutput.this.outQLastMessage = "Could not create '"+stepDatasetNames.getFirst()+"'";
			EBP.log(true, "HCI001E", "JobOutput - "+JobOutput.this.outQLastMessage);
			failure = true;
			return;
		    }
		if (!forRead && aFile.exists())
		    {
			try
			{
				// Only output datasets get a print stream; input datasets are just checked for
				// existence.
				this.stepPrintStream = new PrintStream(new FileOutputStream(aFile, forAppend));
			}
			catch (FileNotFoundException e)
			{
				JobOutput.this.outQLastMessage = "Could not open '"+stepDatasetNames.getFirst()+"'";
				EBP.log(true, "HCI001E", "JobOutput - "+JobOutput.this.outQLastMessage);
				failure = true;
				return;
			}
		    }
	    }
	
	/**
	 * Add additional path to StepAssign for concatenation.
	 */
	public void concatenateDsnAndPath(String dsn, String path)
	    {
		File aFile = new File(path);
		if (!(aFile.exists() || path.equals("NUL")))
		    {
			JobOutput.this.outQLastMessage = "Could not create '"+dsn+"'";
			EBP.log(true, "HCI001E", "JobOutput - "+JobOutput.this.outQLastMessage);
			failure = true;
			return;
		    }
		stepDatasetNames.add(dsn);
		stepAbsolutePaths.add(path);
	    }
	
	/**
	 * call if the StepAssign must be removed
	 */
	public void Delete()
	    {
		for (String anAbsolutePath : stepAbsolutePaths)
		    {
			File f = new File(anAbsolutePath);
			try
			{
				f.delete();
			}
			catch(Exception e)
			    {
				//nothing
			    }
		    }
		stepAbsolutePaths = new LinkedList<String>();
	    }

	public String getStepName()
    	{
		return stepName;
	    }

	public char getStepAssignMsgClass()
    	{
		return stepMsgClass;
	    }

	public String getStepAssignDDName()
    	{
		return stepDDname;
	    }

	public String getStepAssignDatasetName()
	    {
		return stepDatasetNames.getFirst();
	    }

	public LinkedList<String> getStepAssignDatasetNames()
	    {
		return stepDatasetNames;
	    }

	public LinkedList<String> getAbsolutePaths()
	    {
		return stepAbsolutePaths;
	    }

	public String getAbsolutePath()
	    {
		return stepAbsolutePaths.getFirst();
	    }

	public boolean getOpenForInput()
	    {
		return stepInput;
	    }
	
	public boolean isTemp()
	    {
		return stepClean;
	    }
	
	public String getTemporary()
	    {
		return stepClean?"true":"false";
	    }
	
	public void setTemporary(boolean tmp)
	    {
		stepClean = tmp;
	    }
	
	public void setTemporary(String tmp)
	    {
		stepClean = "true".equals(tmp);
	    }
	
	public boolean getOpenForAppend()
	    {
		return stepAppend;
	    }
	
	public boolean hasFailed()
	    {
		return failure;
	    }
	
	public List<QueueCard> getQueueCards()
	    {
		return stepQueueCards;
	    }

	/** The first queue card, null if there is none. */
	public QueueCard getQueueCard()
	    {
		return stepQueueCards.isEmpty() ? null : stepQueueCards.get(0);
	    }

	public void addQueueCard(QueueCard qc)
	    {
		if (qc != null)
			stepQueueCards.add(qc);
	    }

	public void addQueueCards(List<QueueCard> qcs)
	    {
		if (qcs != null)
			for (QueueCard qc : qcs)
				addQueueCard(qc);
	    }

	public List<File> getAbsolutePathsAsFiles()
	    {
		List<File> files = new ArrayList<File>();
		for (String aPath : stepAbsolutePaths)
			if (aPath != null)
				files.add(new File(aPath));
		return files;
	    }

	/** The files of this assignment that exist and are not empty. */
	public List<File> getNotEmptySpoolFiles()
	    {
		return getAbsolutePathsAsFiles().stream().filter(f -> f.isFile() && f.length() > 0).collect(Collectors.toList());
	    }

	/** The step's display name, else its name. */
	public String getStepCommentName()
	    {
		return stepCommentName == null || stepCommentName.isEmpty() ? stepName : stepCommentName;
	    }

	public void setStepCommentName(String name)
	    {
		stepCommentName = name;
	    }

	public String getStepWriter()
	    {
		return stepWriter;
	    }

	public String getStepForm()
	    {
		return stepForm;
	    }

	public int getStepRC()
	    {
		return stepRC;
	    }

	public void setStepRC(int rc)
	    {
		stepRC = rc;
	    }

	public StepConditionCheck getStepConditionCheck()
	    {
		return stepConditionCheck;
	    }

	public void setStepConditionCheck(StepConditionCheck scc)
	    {
		stepConditionCheck = scc;
	    }

	/** Sends the spool files of this assignment to the destinations of its queue cards. */
	public void handleDest()
	    {
		new ExtensionProgramDispatcher().handleDest(this, String.valueOf(JobOutput.this.outQId), true);
	    }

	/** Is this a spool output of a step (not the job messages, not an input)? */
	public boolean isSpoolOutput()
	    {
		return !isJobMsgDataset() && !stepInput && (stepClean || !stepQueueCards.isEmpty());
	    }

	public StepAssignDTO toDTO()
	    {
		StepAssignDTO dto = new StepAssignDTO(failure, stepInput, stepAppend, stepClean, stepName, stepDDname,
				"" + stepMsgClass, stepWriter, stepRC, String.join("+", stepDatasetNames), stepForm, stepCommentName);
		for (QueueCard qc : stepQueueCards)
			dto.addQueueCard(qc.toDTO(stepName));
		return dto;
	    }

	public boolean isJobMsgDataset()
	{
		return getStepName() == null
			|| (getStepName().isEmpty() || getStepName().startsWith("JOB")) && "MSG".equals(this.getStepAssignDDName());
	}
}

	// ------------- line reader which can read multiple files sequentially --------------
	
	public class StepAssignReader
	    {
		Iterator<String> iter;
		BufferedReader current;
		String nextLine;
		
		public StepAssignReader(JobOutput.StepAssign base)
		{
			this.iter = base.getAbsolutePaths().iterator();
			this.current = null;
			this.nextLine = null;
		}
		
		public void done()
		{
			if (this.current != null)
			    {
				try
				    {
					this.current.close();
				    }
				catch(IOException e)
				    {
					// ignored
				    }
				this.current = null;
			    }
		}
		
		/**
		 * Skips files that are empty or unreadable; a missing file ends the whole read. The reader
		 * keeps one line ahead, so end of file is found before the last line is returned.
		 */
		public String getLine()
		{
			String ret;
			while (this.current == null)
			    {
				if (!this.iter.hasNext())
					return null;
				try
				    {
					this.current = new BufferedReader(new FileReader(this.iter.next()));
				    }
				catch(FileNotFoundException e)
				    {
					return null;
				    }
				try
				    {
					this.nextLine = this.current.readLine();
					if (this.nextLine == null)
					    {
						try
						    {
							this.current.close();
						    }
						catch(IOException e)
						    {
							//ignored
						    }
						this.current = null;
					    }
				    }
				catch(IOException e)
				    {
					this.current = null;
				    }
			    }
			ret = nextLine;
			try
			    {
				// current can be null here after a read error in the loop above, which would
				// throw.
				this.nextLine = this.current.readLine();
				if (this.nextLine == null)
					done();
			    }
			catch(IOException e)
			    {
				this.current = null;
			    }
			return ret;
		    }
	    }
	

//
//==================== JobOutput Constructor ====================
//

	public JobOutput(Integer jobid, String jobname, char msgclass)
	    {
		outQRemoved = false;
		outQId = new Integer(jobid);
		outQName = new String(jobname);
		outQReturnCode = new Integer(0);
		this.outQMessageClass = msgclass;
		this.outQlastCompletedStep = "";   // Nothing processed
		outStepAssigns = new LinkedList<StepAssign>();
		outQLastMessage = "";
		outQStatus = Status.NOTREADY;     // no Spool output request processed yet
		outQCreateTimestamp = new Date();
	    }
	
	public JobOutput(Integer jobid, String jobname, String msgclass)
	    {
		this(jobid, jobname, (msgclass == null || msgclass.isEmpty()) ? QueueCard.DEFAULT_MSG_CLASS.charAt(0) : msgclass.charAt(0));
	    }

	public JobOutput(JobOutputDTO dto)
	    {
		this(dto.outQId, dto.outQName, dto.outQMessageClass);
		generatedID = dto.generatedID;
		stepAssignsStored = true;
		outQReturnCode = dto.outQReturnCode;
		outQLastMessage = dto.outQLastMessage == null ? "" : dto.outQLastMessage;
		if (dto.status != null)
			setStatus(dto.status);
		outQIsSpoolFile = dto.isSpoolFile;
		outQlastCompletedStep = dto.outQlastCompletedStep == null ? "" : dto.outQlastCompletedStep;
		if (dto.outQCreateTimestamp != null)
			outQCreateTimestamp = dto.outQCreateTimestamp;
	    }

	public JobOutput(JobOutput copy)
	    {
		outQRemoved = copy.outQRemoved;
		outQId = new Integer(copy.outQId);
		outQName = new String(copy.outQName);
		outQReturnCode = new Integer(copy.outQReturnCode);
		this.outQMessageClass = copy.outQMessageClass;
		this.outQCreateTimestamp = new Date(copy.outQCreateTimestamp.getTime());
		this.outQStatus = copy.outQStatus;
		this.outQlastCompletedStep = new String(copy.outQlastCompletedStep);
		outQLastMessage = new String(copy.outQLastMessage);
		outStepAssigns = new LinkedList<StepAssign>();
		for(StepAssign so : copy.outStepAssigns)
		    {
			 outStepAssigns.add(new StepAssign(so));
		    }		
	    }

//
//==================== dataset property management ====================
//
	public static String getOutputSpoolDir()
	    {
		if (OutputSpoolDir == null)
		    {
			OutputSpoolDir = EBP.getPropertyString("outputspool");
			if (OutputSpoolDir == null)
				OutputSpoolDir = ".";
			// relative unless it starts with '/' or a drive letter
			if (!OutputSpoolDir.startsWith("/") && (OutputSpoolDir.length() < 2 || OutputSpoolDir.charAt(1) != ':'))
				OutputSpoolDir = EBP.getHome() + File.separator + OutputSpoolDir;
		    }
		return OutputSpoolDir;
	    }

	public static String getOutputSpool(char className)
	    {
		if (OutputSpools == null)
			OutputSpools = new HashMap<String,String>();
		final String classNameString = "" + className;
		// A null result is cached too but cannot be told apart from a miss, so an unset class is
		// looked up again on every call.
		String dist = OutputSpools.get(classNameString);
		if(dist == null)
		    {
			dist = EBP.getPropertyString("output." + classNameString);
			if (dist != null && dist.trim().isEmpty())
				dist = null;
			OutputSpools.put("" + className, dist);
		    }
		return dist;
	    }

	public static String getDefaultOutputSpool()
	    {
		return DefaultOutputSpool;
	    }

	public static String getConsoleOutputSpool()
	    {
		return ConsoleOutputSpool;
	    }

	/**
	 * Clears the cached settings so they are read again; until this runs, the DEFAULT and CONSOLE
	 * spools stay null.
	 */
	public static void reconfig()
	    {
		OutputSpoolDir = null;  // force re-read
		if(OutputSpools != null)
		    OutputSpools.clear();
		DefaultOutputSpool = EBP.getPropertyString("output.DEFAULT");
		if (DefaultOutputSpool != null && DefaultOutputSpool.trim().isEmpty())
			DefaultOutputSpool = null;
		ConsoleOutputSpool = EBP.getPropertyString("output.CONSOLE");
		if (ConsoleOutputSpool != null && ConsoleOutputSpool.trim().isEmpty())
			ConsoleOutputSpool = null;
	    }

	@Override
	public int compareTo(JobOutput jo)
	    {
		// Orders job outputs by creation time, oldest first.
		return this.outQCreateTimestamp.compareTo(jo.outQCreateTimestamp);
	    }

//
//==================== public methods on the JobOutput fields ====================
//
	public int getReturnCode()
	    {
		return outQReturnCode;
	    }

	public void setReturnCode(int rc)
	    {
		outQReturnCode = rc;
	    }

	public void setLastMessage(String msg)
	    {
		this.outQLastMessage = msg;
	    }

	public String getLastMessage()
	    {
		return this.outQLastMessage;
	    }

	public Integer getJobId()
	    {
		return this.outQId;
	    }

	public String getJobName()
	    {
		return this.outQName;
	    }

	public char getMessageClass()
	    {
		return this.outQMessageClass;
	    }
	
	public String getStatus()
	    {
		switch(outQStatus)
	    	{
			case NOTREADY:
				return "NOT READY";
			case READY:
				return "READY";
			case CLEAN:
				return "CLEAN";
			case PROBLEMS:
				return "PROBLEM";
			default:
				break;
	    	}
		return "";
	    }
	
	public void setStatus(String statusString)
	    {
		if( statusString.equalsIgnoreCase("NOT READY"))
			outQStatus = Status.NOTREADY;
		else if( statusString.equalsIgnoreCase("READY"))
			outQStatus = Status.READY;
		else if( statusString.equalsIgnoreCase("CLEAN"))
			outQStatus = Status.CLEAN;
		else if( statusString.equalsIgnoreCase("PROBLEMS") || statusString.equalsIgnoreCase("PROBLEM"))
			outQStatus = Status.PROBLEMS;
	    }

	/**
	 * Get the print stream associated with the given step+ddname.
	 * 
	 * @param stepname Name of the step to search.
	 * @param ddname Name of the DD within the step.
	 * @return Print stream associated with the spool for that step+ddname.
	 */
	public PrintStream getPrintStream(String stepname, String ddname)
	    {
		for (StepAssign so : outStepAssigns)
		    {
			// Lookups match step and dd names ignoring case, and the first match wins; a null step
			// name in the list would throw here.
			if (so.stepName.equalsIgnoreCase(stepname) && so.stepDDname.equalsIgnoreCase(ddname))
			    {
				if(so.stepPrintStream != null)
					return so.stepPrintStream;
				try
				    {
					File f = new File(so.getAbsolutePath());
					// The job message dataset is always opened for append so that earlier messages
					// are kept.
					FileOutputStream fos = new FileOutputStream(f, so.getOpenForAppend() || so.isJobMsgDataset());
					so.stepPrintStream = new PrintStream(fos);
					return so.stepPrintStream;
				    }
				catch (FileNotFoundException e)
				    {
					// ensure returning NULL
				    }
			    }
		    }
		return null;
	    }

	/**
	 * Get the dataset associated with the given step+ddname.
	 * 
	 * @param stepname Name of the step to search.
	 * @param ddname Name of the DD within the step.
	 * @return Name of the dataset for that step+ddname.
	 */
	public String getDataset(String stepname, String ddname)
	    {
		for (StepAssign so : outStepAssigns)
		    {
			if (so.stepName.equalsIgnoreCase(stepname) && so.stepDDname.equalsIgnoreCase(ddname))
				return so.stepDatasetNames.getFirst();
		    }
		return null;
	    }
	
	public char getOutputClass(String stepname, String ddname)
	    {
		for (StepAssign so : outStepAssigns)
		    {
			if (so.stepName.equalsIgnoreCase(stepname) && so.stepDDname.equalsIgnoreCase(ddname))
				return so.getStepAssignMsgClass();
		    }
		return '*';
	    }

	public String[] getDatasets()
	    {
		int count = 0;
		String[] sa;
		for (StepAssign so : outStepAssigns)
		    {
			count += so.stepDatasetNames.size();
		    }
		sa = new String[count];
		count = 0;
		for (StepAssign so : outStepAssigns)
		    {
			for(String aDsn : so.stepDatasetNames)
			    {
				sa[count++] = aDsn;
			    }
		    }
		return sa;
	    }
	
	public String[] getMsgDatasetPaths()
	    {
		int count = 0;
		String[] sa;
		for (StepAssign so : outStepAssigns)
		    {
			if (so.stepMsgClass != ' ')
				count ++;
		    }
		sa = new String[count];
		count = 0;
		for (StepAssign so : outStepAssigns)
		    {
			if (so.stepMsgClass != ' ')
				sa[count ++] = so.getAbsolutePath();
		    }
		return sa;
	    }

	/**
	 * Save the Job+StepName of the last step that was completed successfully. 
	 */
	public void completedStep(String step)
	    {
		outQlastCompletedStep = step;
		// save it out now
		save();
	    }
	
	/**
	 * Get the dataset path associated with the given step+ddname.
	 * 
	 * @param stepname Name of the step to search.
	 * @param ddname Name of the DD within the step.
	 * @return Path of the dataset for that step+ddname.
	 */
	public String getDatasetPath(String stepname, String ddname)
	    {
		for (StepAssign so : outStepAssigns)
		    {
			if (so.stepName.equalsIgnoreCase(stepname) && so.stepDDname.equalsIgnoreCase(ddname))
				return so.getAbsolutePath();
		    }
		return null;
	    }

	/**
	 * Is the job's output ready for spooling?
	 * 
	 */
	public boolean isReady()
	    {
		return this.outQStatus == Status.READY;
	    }

	public boolean hasProblems()
	    {
		return this.outQStatus == Status.PROBLEMS;
	    }

//
//==================== dataset allocation ====================
//
	/**
	 * Allocate a dataset associated with the given step+ddname. Associate
	 * this with a unique dataset name in the spool path. These files are
	 * temporary.
	 * 
	 * @param stepname Name of the step to search.
	 * @param ddname Name of the DD within the step.
	 * @param msgclass Characters indicating the message class to be used.
	 * @param append Indicate if the DISP for specific step.ddname is MOD
	 * @return true if problem
	 */
	/**
	 * Allocate a SYSOUT dataset of a step: the class "*" or none is the job's message class; the
	 * writer and form are kept with it.
	 * @return true if problem
	 */
	public boolean allocateDataset(String stepname, String ddname, String sysout, boolean append, String writer, String form)
	    {
		char msgclass = (sysout == null || sysout.trim().isEmpty() || sysout.trim().startsWith("*")) ? outQMessageClass : Character.toUpperCase(sysout.trim().charAt(0));
		if (allocateDataset(stepname, ddname, msgclass, append))
			return true;
		for (StepAssign so : outStepAssigns)
		    {
			if (so.stepName.equalsIgnoreCase(stepname) && so.stepDDname.equalsIgnoreCase(ddname))
			    {
				so.stepWriter = writer;
				so.stepForm = form;
			    }
		    }
		return false;
	    }

	/**
	 * Associate a dataset with step+ddname, or add it to the concatenation already associated.
	 * @return true if problem
	 */
	public boolean associateDatasetConcatanete(String stepname, String ddname, String dsn, String path)
	    {
		for (StepAssign so : outStepAssigns)
		    {
			if (so.stepName.equalsIgnoreCase(stepname) && so.stepDDname.equalsIgnoreCase(ddname))
			    {
				so.concatenateDsnAndPath(dsn, path);
				return so.hasFailed();
			    }
		    }
		return associateDataset(stepname, ddname, dsn, path, true, false);
	    }

	public boolean allocateDataset(String stepname, String ddname, char msgclass, boolean append)
	    {
		for (StepAssign so : outStepAssigns)
		    {
			if (so.stepName.equalsIgnoreCase(stepname) && so.stepDDname.equalsIgnoreCase(ddname))
			    {
				// A second allocation of the same step and dd only updates the append flag; it
				// neither adds an entry nor opens the file again.
				if (so.stepAppend != append)
				    so.stepAppend = append;
				return false;
			    }
		    }
		StepAssign added = new StepAssign(stepname,ddname,msgclass,append);
		if (added.hasFailed())
			return true;
		outStepAssigns.add(added);
		return false;
	    }
	
	/**
	 * Associate a dataset friendly name + dataset path with the given step+ddname.
	 * 
	 * @param stepname Name of the step to search.
	 * @param ddname Name of the DD within the step.
	 * @param dsn Dataset name
	 * @param path Dataset path -- can be '+' concatenated
	 * @param issysin True if the dataset is opened for input.
	 * @param hasdispmod True if the dataset is opened for append.
	 * @return true if problem
	 */
	public boolean associateDataset(String stepname, String ddname, String dsn, String path, boolean issysin, boolean hasdispmod)
	    {
		for (StepAssign so : outStepAssigns)
		    {
			if (so.stepName.equalsIgnoreCase(stepname) && so.stepDDname.equalsIgnoreCase(ddname))
			    {
				return false;
			    }
		    }
		// A '+' in the path concatenates datasets; all parts share one dsn. A missing later part
		// sets the failure flag but is still added to the list.
		String[] paths = path.split("\\+");
		StepAssign added = new StepAssign(stepname,ddname,dsn, paths[0], issysin, hasdispmod);
		if (added.hasFailed())
			return true;
		for (int i = 1; i < paths.length; i++)
			added.concatenateDsnAndPath(dsn, paths[i]);
		outStepAssigns.add(added);
		return false;
	    }

	public void concatenateDataset(String dsn, String path)
	    {
        	outStepAssigns.getLast().concatenateDsnAndPath(dsn, path);
	    }

	/**
	 * Clean the temporary datasets associated with this JobOutput.
	 */
	/**
	 * Clean the temporary datasets associated with this JobOutput.
	 * @param keepMessages leave the job message dataset
	 */
	public void cleanDatasets(boolean keepMessages)
	    {
		if (!keepMessages)
		    {
			cleanDatasets();
			return;
		    }
		outQStatus = Status.CLEAN;
		for (StepAssign so : outStepAssigns)
			if (so.isTemp() && !so.isJobMsgDataset())
				for (File f : so.getAbsolutePathsAsFiles())
					f.delete();
	    }

	public void cleanDatasets()
	    {
		File outFile;
		// Status becomes CLEAN before any deletion; delete failures are ignored and leave files
		// behind.
		outQStatus = Status.CLEAN;
		for (StepAssign so : outStepAssigns)
		    {
			if(so.isTemp())
			    {
				for(String pathName : so.getAbsolutePaths())
				    {
					if(pathName == null)
					    {
						continue;
					    }
					outFile = new File( pathName);
					if (outFile.exists())
					    {
						try
						    {
							outFile.delete();
						    }
						catch(SecurityException e)
						    {
							// ignore problem, leave debris
						    }
					    }
				    }
			    }
		    }
	    }

	/**
	 * Deallocate the first open dataset of the given step.
	 * @param stepname Name of the step to search.
	 * @param ddName Name if the DD allocated in the STEP
	 */
	public void deallocateDataset(String stepname, String ddName)
	    {
		for (StepAssign so : outStepAssigns)
		    {
			// Only the first open stream of the step is closed, whatever its dd name.
			if(stepname.equals(so.stepName) && so.stepPrintStream != null)
			    {
				so.stepPrintStream.flush();
				so.stepPrintStream.close();
				so.stepPrintStream = null; // A subsequent Open will therefore work
				break;
			    }
		    }
	    }

	/**
	 * Deallocate all datasets associated with the given step.
	 * @param stepname Name of the step to search. Null for all steps.
	 */
	public void deallocateDatasets(String stepname)
	    {
		for (StepAssign so : outStepAssigns)
		    {
			if((stepname == null || stepname.equals(so.stepName)) && so.stepPrintStream != null)
			    {
				so.stepPrintStream.flush();
				so.stepPrintStream.close();
				so.stepPrintStream = null; // A subsequent Open will therefore work
			    }
		    }
		// Closing the datasets marks the output READY for spooling and persists that state.
		outQStatus = Status.READY;
		save();
	    }

//
//==================== public methods that create an input stream====================
//
	private static class InputStreams implements Enumeration<InputStream> {
		private LinkedList<String> listOfFiles;
		private int nextFile = 0;
		private String dispName; // for trace

		public InputStreams (LinkedList<String> files, String dispname)
		    {
			listOfFiles = files;   // deferred open
			dispName = dispname;
			nextFile = 0;
		    }

		@Override
	    	public boolean hasMoreElements()
		    {
			return nextFile < listOfFiles.size();
		    }

		@Override
	    	public InputStream nextElement()
		    {
		        FileInputStream fis =null;
		        String fn = listOfFiles.get(nextFile++);
		        File f = new File(fn);
		        if( f.exists() && f.canRead())
		            {
		                try
					{
		                    	fis = new FileInputStream(f);
					Utils.log(false, "HCI222D",fn, dispName); 
					}
	                    catch (FileNotFoundException e)
				{
					fis = null;
				}
		            }
		        return fis;
		    }
	}
	
	/**
	 * Get a read input stream associated with the given step+ddname.
	 * 
	 * @param stepname Name of the step to search. If empty string
	 * 			search all previous steps, else match, any specific step
	 * @param ddname Name of the DD within the step.
	 * @return a input stream associated with the step+ddname, otherwise
	 *  null if the step + ddname is not found.
	 */
	public InputStream getInputStream(String stepname, String ddname)
	    {
		for (StepAssign so : outStepAssigns)
		    {
			if((stepname.isEmpty() || so.stepName.equalsIgnoreCase(stepname)) && so.stepDDname.equalsIgnoreCase(ddname))
			    {
				for(String aConcatFile : so.getAbsolutePaths())
				    {
					File f = new File(aConcatFile);
					// Every concatenated file must be readable before any stream is returned; a
					// failure sets PROBLEMS and saves it.
					if (!f.canRead())
					    {
						this.outQLastMessage = "Could not open '"+so.getStepAssignDatasetName()+"'";
						EBP.log(true, "HCI001E", "JobOutput - "+this.outQLastMessage);
						this.outQStatus = Status.PROBLEMS;
						this.save();
						return null;
					    }
				    }
				LinkedList<String> concatPaths = so.getAbsolutePaths();
				if (concatPaths.size() == 1)
				    {
        				File f = new File(concatPaths.getFirst());
			            try
        					{					
        					// open now to detect any errors
						return new FileInputStream (f);
        					}
        				catch (FileNotFoundException e)
        					{
        					this.outQLastMessage = "Could not open '"+so.getStepAssignDatasetName()+"'";
						EBP.log(true, "HCI001E", "JobOutput - "+this.outQLastMessage);
						this.outQStatus = Status.PROBLEMS;
						this.save();
        					return null;
        		        	}
        			    }
				// Files of a concatenation are opened lazily one after another; an unreadable file
				// yields null, which SequenceInputStream does not accept.
				InputStreams iss = new JobOutput.InputStreams(so.getAbsolutePaths(),"");
				return new SequenceInputStream(iss);
			    }
		    }
		return null;
	    }
	
//
//==================== XML representation methods ====================
//

	public String repr(String stepName)
	    {
		String output = "";
		output = output + "<job>" + outQId + "</job>";
		output = output + "<jobname>" + outQName + "</jobname>";
		output = output + "<returncode>" + ( (outQReturnCode < 0)?"ABEND":outQReturnCode) + "</returncode>";
		output = output + "<msgclass>" + outQMessageClass + "</msgclass>";
		output = output + "<message>" + EBP.shorten(outQLastMessage) + "</message>";
		output = output + "<status>" + getStatus() + "</status>";
		output = output + "<lastcompletedstep>" + outQlastCompletedStep + "</lastcompletedstep>";
		output = output + "<created>" +  EBP.getTimestamp(outQCreateTimestamp) + "</created>";
		if(this.isRemoved())
		    output = output + "<removed>true</removed>";
		// The first usable assignment is the job message dataset, already written in the msg*
		// tags, so it is left out of the spool list.
		boolean skipFirst = true;  // skip JobOutputSpool
		String mdsn = "";
		if (!this.outStepAssigns.isEmpty())
		    {
			StepAssign jobo = this.outStepAssigns.getFirst();
			if (jobo.stepMsgClass != 'Z' && !jobo.hasFailed())
			    {
				mdsn = jobo.getStepAssignDatasetName();
				if(mdsn == null)
					mdsn = "";
				output = output + "<msgddname>" + jobo.stepDDname + "</msgddname>";
				output = output + "<msgdatasetname>" + mdsn + "</msgdatasetname>";
				output = output + "<msgdatasetpath>" + jobo.getAbsolutePath() + "</msgdatasetpath>";
			    }
		    }
		String sn = "";
		String es = "";
		output = output + "<spool>";
		for(StepAssign so : this.outStepAssigns)
		    {
			if(so.stepMsgClass != 'Z' && !so.hasFailed())
			    {
				if(skipFirst)
				    {
					skipFirst = false;
					continue;  // skip JobOutputSpool
				    }
				// Assignments with class ' ' are already printed or discarded and are not listed;
				// a stepName of "" lists all steps.
				if (so.stepMsgClass != ' ' && so.stepMsgClass != 'Z' && !so.hasFailed()
					&& (stepName.length()==0 || stepName.equalsIgnoreCase(so.stepName)))
				    {
					// A new step element is opened only when the step name changes, so dds of one
					// step are grouped only when they are next to each other in the list.
					if(!sn.equals(so.stepName))
					    {
						output = output + es + "<step><name>" + so.stepName + "</name>";
						es = "</step>";
						sn = so.stepName;
					    }
					output = output + "<dd><ddname>" + so.stepDDname + "</ddname>";
					output = output + "<msgclass>" + so.stepMsgClass + "</msgclass>";
					String dsn = so.getStepAssignDatasetName();
					if(dsn == null)
						dsn = "";
                                        output = output + "<temporary>" + so.getTemporary() + "</temporary>";
					output = output + "<datasetname>" + dsn + "</datasetname>";
					output = output + "<datasetpath>" + so.getAbsolutePath() + "</datasetpath></dd>";
				    }
			    }
			skipFirst = false;
		    }
		output = output + es + "</spool>";
		return output;
	    }
	
	public JobOutput(XMLDoc xmlDoc)
	    {
		if (xmlDoc == null) return;
		String aTag;
		String msgDataSetName = null;
		String msgDDName = null;
		String msgDataSetPath = null;
                outQRemoved = false;
		outStepAssigns = new LinkedList<StepAssign>();
		File datasetPathFile = null;
		while(xmlDoc.moreTags())
		    {
			aTag = xmlDoc.nextTag();
			if (aTag == null) return;
			if(aTag.equals("job"))
				outQId = xmlDoc.nextInteger();
			else if(aTag.equals("jobname"))
				outQName = xmlDoc.nextString();
			else if(aTag.equals("returncode"))
			    {
				String rc = xmlDoc.nextString();
				outQReturnCode = rc.equals("ABEND") ? -1 : Integer.parseInt(rc);
			    }
			else if(aTag.equals("msgclass"))
				outQMessageClass = xmlDoc.nextString().charAt(0);
			else if(aTag.equals("message"))
				outQLastMessage = xmlDoc.nextString();
			else if(aTag.equals("status"))
				setStatus(xmlDoc.nextString());
			else if(aTag.equals("lastcompletedstep"))
				outQlastCompletedStep = xmlDoc.nextString();
			else if(aTag.equals("created"))
				outQCreateTimestamp = xmlDoc.nextTimestamp();
			else if (aTag.equals("msgdatasetname"))
				msgDataSetName = xmlDoc.nextString();
			else if (aTag.equals("msgdatasetpath"))
			    {
				msgDataSetPath = xmlDoc.nextString();
				datasetPathFile = new File(msgDataSetPath);
			    }
			else if (aTag.equals("msgddname"))
				msgDDName = xmlDoc.nextString();
			else if(aTag.equals("spool") && datasetPathFile != null && datasetPathFile.exists() && datasetPathFile.canRead())
			    {
				// The first spool entry is rebuilt from the msg* tags with an empty step name,
				// which isJobMsgDataset treats as the job message dataset; it only happens when
				// the msgdatasetpath file exists and can be read.
				StepAssign sa = new StepAssign("",msgDDName, msgDataSetName, ' ', msgDataSetPath);
				sa.setTemporary(true);
				outStepAssigns.add(sa);
				XMLDoc spoolXmlDoc = xmlDoc.nextXMLDoc();
				datasetPathFile = null;
				String stepName;
				while(spoolXmlDoc != null && spoolXmlDoc.moreTags())
				    {
					stepName = null;
					String spoolTag = spoolXmlDoc.nextTag();
					if (spoolTag.equals("step"))
					    {
						XMLDoc stepXmlDoc = spoolXmlDoc.nextXMLDoc();
						while(stepXmlDoc.moreTags())
						    {
    						    	String tf = "false";
							String stepTag = stepXmlDoc.nextTag();
							if(stepTag.equals("name"))
								stepName = stepXmlDoc.nextString();
							else if(stepTag.equals("dd"))
							    {
								XMLDoc ddXmlDoc = stepXmlDoc.nextXMLDoc();
								String ddName = null;
								char ddMsgClass = ' ';
								String ddDataSetName = null;
								String ddDataSetPath = null;
								while(ddXmlDoc.moreTags())
								    {
									String ddTag = ddXmlDoc.nextTag();
									if(ddTag.equals("ddname"))
										ddName = ddXmlDoc.nextString();
									else if(ddTag.equals("msgclass"))
										ddMsgClass= ddXmlDoc.nextChar();
									else if(ddTag.equals("datasetname"))
										ddDataSetName = ddXmlDoc.nextString();
									else if(ddTag.equals("datasetpath"))
									    {
										ddDataSetPath = ddXmlDoc.nextString();
										datasetPathFile = new File(ddDataSetPath);
									    }
									else if(ddTag.equals("temporary"))
									    {
										tf = ddXmlDoc.nextString();
									    }
								    }
								// A dd entry whose dataset file is gone or cannot be read is
								// dropped on reload; datasetPathFile is reset so the next dd must
								// supply its own path.
								if(datasetPathFile != null && datasetPathFile.exists() && datasetPathFile.canRead())
								    {
								    	sa = new StepAssign(stepName,ddName, ddDataSetName, ddMsgClass, ddDataSetPath);
									sa.setTemporary(tf);
									outStepAssigns.add(sa);
									datasetPathFile = null;
								    }
							    }
						    }
					    }
				    }
			    } 
			else if (aTag.equals("removed"))
				outQRemoved = xmlDoc.nextBoolean();
		    }
		return;
	    }

	public List<StepAssign> getStepAssigns()
	    {
		return outStepAssigns;
	    }

	public void addStepAssign(StepAssign sa)
	    {
		outStepAssigns.add(sa);
	    }

	/** A step assignment over an existing file (not opened). */
	public StepAssign createStepAssign(String stepname, String dsn, String ddname, String path)
	    {
		return new StepAssign(stepname, ddname, dsn, outQMessageClass, path);
	    }

	/**
	 * A step assignment as the database object store kept it: spool datasets are found again in
	 * the output spool, other datasets by their name.
	 */
	public StepAssign fromDTO(StepAssignDTO dto)
	    {
		String dsn = dto.stepDatasetName == null ? "" : dto.stepDatasetName;
		String[] dsns = dsn.split("\\+");
		char msgclass = (dto.stepMsgClass == null || dto.stepMsgClass.isEmpty()) ? ' ' : dto.stepMsgClass.charAt(0);
		String path = dto.stepClean ? getOutputSpoolDir() + File.separator + dsns[0] + ".txt" : dsns[0];
		StepAssign sa = new StepAssign(dto.stepName, dto.stepDDName, dsns[0], msgclass, path);
		sa.failure = dto.failure;
		sa.stepInput = dto.stepInput;
		sa.stepAppend = dto.stepAppend;
		sa.stepClean = dto.stepClean;
		sa.stepWriter = dto.stepWriter;
		sa.stepForm = dto.stepForm;
		sa.stepCommentName = dto.stepCommentName;
		sa.stepRC = dto.stepRC;
		return sa;
	    }

	public List<QueueCard> getAllQueueCards()
	    {
		return outStepAssigns.stream().flatMap(sa -> sa.getQueueCards().stream()).collect(Collectors.toList());
	    }

	/** The job message dataset, null if there is none. */
	public File getMSGFile()
	    {
		for (StepAssign sa : outStepAssigns)
			if (sa.isJobMsgDataset() && !sa.stepAbsolutePaths.isEmpty())
				return new File(sa.getAbsolutePath());
		return null;
	    }

	/** The step names in the order of their first assignment (not the job message dataset's). */
	public List<String> getStepNames()
	    {
		List<String> names = new ArrayList<String>();
		for (StepAssign sa : outStepAssigns)
			if (!sa.isJobMsgDataset() && sa.stepName != null && !sa.stepName.isEmpty() && !names.contains(sa.stepName))
				names.add(sa.stepName);
		return names;
	    }

	public List<StepAssign> getStepAssignsByStepName(String stepname)
	    {
		return outStepAssigns.stream().filter(sa -> sa.stepName != null && sa.stepName.equalsIgnoreCase(stepname)).collect(Collectors.toList());
	    }

	/** The spool outputs of the steps (see StepAssign.isSpoolOutput). */
	public List<StepAssign> getStepAssignsOutPutSpoolFiles()
	    {
		return outStepAssigns.stream().filter(StepAssign::isSpoolOutput).collect(Collectors.toList());
	    }

	/**
	 * The spool outputs with a queue card that passes the filter.
	 * @param includeEmpty also outputs whose files are all empty
	 */
	public List<StepAssign> getStepAssignsOutPutSpoolFiles(Predicate<QueueCard> filter, boolean includeEmpty)
	    {
		return getStepAssignsOutPutSpoolFiles().stream()
			.filter(sa -> sa.getQueueCards().stream().anyMatch(filter))
			.filter(sa -> includeEmpty || !sa.getNotEmptySpoolFiles().isEmpty())
			.collect(Collectors.toList());
	    }

	public boolean hasQueueSpoolFiles(QueueCard.QueueType type)
	    {
		return hasQueueSpoolFiles(qc -> qc.getQueueType() == type, true);
	    }

	public boolean hasQueueSpoolFiles(Predicate<QueueCard> filter, boolean includeEmpty)
	    {
		return !getStepAssignsOutPutSpoolFiles(filter, includeEmpty).isEmpty();
	    }

	public boolean getIsSpoolFile()
	    {
		return outQIsSpoolFile;
	    }

	public void setIsSpoolFile(boolean spoolFile)
	    {
		outQIsSpoolFile = spoolFile;
	    }

	public Date getOutQCreateTimestamp()
	    {
		return outQCreateTimestamp;
	    }

	/** Sends the spool outputs to a new destination. */
	public void updateDest(String destination)
	    {
		for (StepAssign sa : getStepAssignsOutPutSpoolFiles())
		    {
			if (sa.getQueueCards().isEmpty())
				continue;
			for (QueueCard qc : sa.getQueueCards())
				qc.setDestination(destination);
			sa.handleDest();
		    }
		save();
	    }

	public JobOutputDTO toDTO()
	    {
		JobOutputDTO dto = new JobOutputDTO(outQId == null ? 0 : outQId, outQName, outQReturnCode == null ? 0 : outQReturnCode,
				"" + outQMessageClass, outQLastMessage, getStatus(), outQIsSpoolFile, outQlastCompletedStep, outQCreateTimestamp);
		dto.generatedID = generatedID;
		JobInput ji = outQId == null ? null : EBP.inputQueue.get(outQId);
		if (ji != null)
			dto.jobInputGeneratedID = ji.getPersistID();
		return dto;
	    }

	/**
	 * Stores the output: in the database object store (its step assignments once the job's
	 * datasets are closed), else in the XML store.
	 * @return true if nothing was stored
	 */
	@Override
	public synchronized boolean save()
	    {
		if (!EBPConfig.isDBObjectStoreEnabled())
			return super.save();
		try
		    {
			if (isRemoved())
			    {
				if (generatedID != 0)
					persistenceService.removeJobOutput(generatedID);
				return false;
			    }
			generatedID = persistenceService.storeJobOutput(toDTO());
			if (!stepAssignsStored && outQStatus != Status.NOTREADY)
			    {
				List<StepAssignDTO> dtos = new ArrayList<StepAssignDTO>();
				for (StepAssign sa : outStepAssigns)
				    {
					StepAssignDTO dto = sa.toDTO();
					dto.jobOutputGeneratedID = generatedID;
					for (QueueCardDTO qc : dto.queueCardDTOs)
					    {
						qc.jobOutputGeneratedID = generatedID;
						qc.jobId = outQId;
					    }
					dtos.add(dto);
				    }
				persistenceService.storeJobStepAssigns(dtos);
				stepAssignsStored = true;
			    }
			return false;
		    }
		catch (SQLException e)
		    {
			EBP.log(true, "HCI001E", "Could not store job output " + outQId + ": " + e.getMessage());
			return true;
		    }
	    }

        public boolean isRemoved() {
                return outQRemoved != null && outQRemoved;
        }

        public void nowRemoved() {
                // Persists only on the first change, so repeated calls do not save again.
                if (!outQRemoved) {
                        outQRemoved = true;
                        save();
                }
        }

	//
	// The job message dataset collects every other assignment of its message class (or of
	// class '*'); those assignments are appended to it, deleted and removed from the list.
	//
	// Remaining assignments are routed by the "output.<CLASS>" property, falling back to
	// "output.DEFAULT" and then "output.CONSOLE":
	//   "hold"                      output is kept
	//   "none", "null"              output is discarded
	//   "log [name]"                output is written to a logger
	//   anything else               run as a command with the dataset on its standard input;
	//                               ">", ">>", "2>" and "2>>" redirect its output
	//

	public void print(Map<String, Map<String, String>> info)
	    {
		StepAssign msgSA = null;
		for (StepAssign anAssignment : this.outStepAssigns)
		    {
			if (anAssignment.isJobMsgDataset())
			    {
				msgSA = anAssignment;
				break;
			    }
		    }
		if (msgSA != null)
		    {
			Iterator<StepAssign>iter = this.outStepAssigns.iterator();
			while (iter.hasNext())
			    {
				StepAssign anAssignment = iter.next();
				// Both a matching message class and class '*' are merged into the job message
				// dataset; the merged assignment then leaves the list through the iterator, which
				// is the only removal here that is allowed during the iteration.
				if (!anAssignment.isJobMsgDataset() && (msgSA.stepMsgClass == anAssignment.stepMsgClass || anAssignment.stepMsgClass == '*'))
				    {
					// Reopens the message dataset for append on every merge, because the stream is
					// closed at the end of each pass.
					msgSA.Open(false,true);
					anAssignment.Open(true,false);
					String line;
					StepAssignReader sar = new StepAssignReader(anAssignment);
					EBP.log(msgSA.stepPrintStream, "HCI001I", "=====================================================");
					EBP.log(msgSA.stepPrintStream, "HCI174I", anAssignment.getStepName(), anAssignment.getStepAssignDDName());
					while (null != (line = sar.getLine()))
					    {
						msgSA.stepPrintStream.append(line);
						msgSA.stepPrintStream.append("\n");
					    }
					msgSA.stepPrintStream.flush();
					msgSA.stepPrintStream.close();
					sar.done();
					anAssignment.Delete();  // Delete the members of an internal assignment
					iter.remove();          // remove the assignment
					// These changes apply to an object that is already out of the list and do not
					// affect the second loop.
					anAssignment.stepMsgClass = ' ';
					anAssignment.setTemporary(true);
				    }
			    }
		    }
		for (StepAssign anAssignment : this.outStepAssigns)
		    {
			if(anAssignment.stepMsgClass != ' ')
			    {
			    	String spool = getOutputSpool(anAssignment.stepMsgClass);
			    	// Only a blank value or the word "default" falls through to output.DEFAULT,
			    	// and only a blank or "console" falls through to output.CONSOLE.
			    	if (spool == null || spool.isEmpty() || spool.equalsIgnoreCase("default"))
			    		spool = DefaultOutputSpool;
			    	if (spool == null || spool.isEmpty() || spool.equalsIgnoreCase("console") )
			    		spool = ConsoleOutputSpool;
			    	// A null spool means none of the class, DEFAULT and CONSOLE properties held a
			    	// value, and the output is then held like "hold".
			    	if(spool == null || spool.equalsIgnoreCase("hold"))
			    		continue;  // held for the submitter to position
			        if(spool.equalsIgnoreCase("none") || spool.equalsIgnoreCase("null") || spool.equalsIgnoreCase("cat >/dev/null"))
			        {
			                anAssignment.stepMsgClass = ' ';
			                anAssignment.setTemporary(true);
			                continue;
			        }
			    	if (spool.startsWith("log"))
			    		{
			    		String logName[] = spool.split(" +");
			    		Logger log;
			    		if (logName.length == 1)
			    			log = Logger.getLogger("EBP");
			    		else
			    			log = Logger.getLogger(logName[1]);
			    		String line;
			    		StepAssignReader sar = new StepAssignReader(anAssignment);
			    		while (null != (line = sar.getLine()))
			    			log.info(line);
			    		anAssignment.stepMsgClass = ' ';
			    		anAssignment.setTemporary(true);
			    		continue;
			    		}
			    	String[] cmd = spool.split(" +");
					try
					{
						ArrayList<String> cmd2 = new ArrayList<String>();
						OutputStream stdOut = null, stdErr = null;
						// Tokens are split on spaces, so a redirection must be written without a
						// space before the file name, as ">out.txt"; ">" on its own opens a file
						// with an empty name.
						for (String oneStr : cmd)
						    {
							if (oneStr.startsWith("<"))
							    {
							    // input redirection is ignored
							    }
							else if (oneStr.startsWith("2>>"))
								stdErr = new FileOutputStream (oneStr.substring(3),true);
							else if (oneStr.startsWith(">>"))
								stdOut = new FileOutputStream (oneStr.substring(2),true);
							else if (oneStr.startsWith("2>"))
								stdErr = new FileOutputStream (oneStr.substring(2),true);
							else if (oneStr.startsWith(">"))
								stdOut = new FileOutputStream (oneStr.substring(1),true);
							else
								cmd2.add(oneStr); // pass it on as a command argument
						    }
						String dummy[] = new String[0];
						ProcessBuilder pb = new ProcessBuilder(cmd2.toArray(dummy)); // command specifications
						Process p = pb.start();
						Thread th1 = null, th2 = null;
						if (stdOut != null)
							th1 = Utils.pipe(p.getInputStream(), stdOut);
						if (stdErr != null)
							th2 = Utils.pipe(p.getErrorStream(), stdErr);
						OutputStream os = p.getOutputStream();
						OutputStreamWriter ow = new OutputStreamWriter(os);
						BufferedWriter writer = new BufferedWriter(ow);
						String line;
						StepAssignReader sar = new StepAssignReader(anAssignment);
						while (null != (line = sar.getLine()))
						    {
							writer.write(line);
							writer.newLine();
						    }
						// Closing the writer closes the command's standard input, so a command
						// that reads until end of input can finish before the exit-code polling
						// starts.
						writer.flush();
						writer.close();
						int count = 10;
						int rc = -1;
						try
						    {
							try
							    {
								Thread.sleep(50);
								rc = p.exitValue();
							    }
							catch(IllegalThreadStateException e)
							    {
								rc = -1;
							    }
							catch(InterruptedException e)
							    {
								//ignore
							    }
							// Poll up to 10 more times, a second apart, after the first 50 ms
							// check; a process that is still running afterwards is destroyed, so a
							// spool command gets roughly ten seconds to finish.
							while(rc < 0  && (count-- > 0))
							    {
								Thread.sleep(1000);
								try
								    {
									rc = p.exitValue();
								    }
								catch(IllegalThreadStateException e)
								    {
									rc = -1;
								    }
							    }
							// count ends at -1 when the loop runs out and stays positive when the
							// process exited in time; only the first case destroys the process.
							if (count <= 0)
								p.destroy();
							else
								p.waitFor(); // wait forever
							// The pipe threads are joined only after the process ends, so
							// redirected output is fully copied before the next assignment is
							// handled.
							if (th1 != null)
								th1.join();
							if (th2 != null)
								th2.join();
						    }
						catch(InterruptedException e)
						    {
								//ignore
						    }
					}
					catch(IOException e)
					    {
						EBP.log(true, "HCI001E", "JobOutput - " + e.getMessage());
						continue;
					    }
					
                     			// The assignment is marked as printed and temporary once the
                     			// command has run, so a later cleanDatasets deletes
                     			// its file.
                     			anAssignment.stepMsgClass = ' ';
                     			anAssignment.setTemporary(true);
			   }
     		    }
	    }
}
