package com.welbenex.jcl;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.pgm.Utils;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Objects;
import java.util.UUID;

public class ProcessArgumentHandler
{
	/**
	 * Builds the classpath from STEPLIB, then JOBLIB, then the EBPPATH class libraries, then any
	 * original -cp value, in that order. Each library is also merged into the -cp argument of
	 * pgmArgs.
	 */
	public String addClassPath (final DDCard jobLib, final DDCard stepLib, final LinkedList<String> pgmArgs)
	{		
		
		// save existing -cp value if it exists
		String stashCp = "";
		int i;
		// The -cp value is blanked so the libraries come first. The value is appended again at the
		// end.
		for (i = 0; i < pgmArgs.size(); i++)
			if (pgmArgs.get(i).equalsIgnoreCase("-cp"))
			{
				// Throws if "-cp" is the last argument, since no value follows it.
				stashCp = pgmArgs.get(++i);
				pgmArgs.set(i, "");
				break;
			}
		String totalClassPath = "";

		// Include step and job lib defined with JOBLIB & STEPLIB directive
		for (DDCard dd = stepLib; dd != null; dd = dd.concatenatedNext)
		{			
			modClassPath(dd.getAbsolutePath(), pgmArgs);
			totalClassPath += dd.getAbsolutePath() + File.pathSeparator;
		}
		for (DDCard dd = jobLib; dd != null; dd = dd.concatenatedNext)
		{
			modClassPath(dd.getAbsolutePath(), pgmArgs);
			totalClassPath += dd.getAbsolutePath() + File.pathSeparator;
		}

		// Include all classlib set in env variable EBPPATH  
		for (String oneClassLib : ClassLib)
		{
			modClassPath(oneClassLib, pgmArgs);
			totalClassPath += oneClassLib + File.pathSeparator;
		}
		
		// When no -cp was found, i equals pgmArgs.size(), and stashCp stays empty, so this branch
		// does not run.
		if (!(stashCp.isBlank()))
		{
			// with no library in front, the -cp value is the stashed one again
			pgmArgs.set(i, pgmArgs.get(i).isEmpty() ? stashCp : pgmArgs.get (i) + File.pathSeparator + stashCp);
			totalClassPath = totalClassPath + stashCp + File.pathSeparator;
		}

		// drop the trailing path separator
		if (!(totalClassPath.isEmpty()))
			totalClassPath = totalClassPath.substring(0,totalClassPath.length()-1);
		
		return totalClassPath;
	}
	public String[] ClassLib = null;

	public ProcessArgumentHandler()
	{
		this.ClassLib = Utils.ClassLib(null);
	}

	/**
	 * Add a path component to the classpath if it does not already exist.
	 * @param path a directory or jar
	 * @param pgmArgs the cluster of arguments needed to run the java program
	 */
	public void modClassPath(final  String path, final LinkedList<String> pgmArgs)
	{
		// Paths that do not exist are never added.
		if (!new File(path).exists())
			return;
		Iterator<String> iter = pgmArgs.iterator();
		// The first argument, taken to be the java executable, is skipped. Throws on an empty
		// list.
		String execp = iter.next();
		int item = 1;
		while (!(execp.equals("-cp")) && iter.hasNext())
		{
			// A -jar argument that already names this path means it is already on the command.
			if (execp.equals("-jar"))
			{
				if ((execp = iter.next()).equals(path))
					return;
			}
			else
				execp = iter.next();
			// item tracks the index of the element just read, so after the loop it points at the
			// -cp value.
			++item;
		}
		// Nothing is added when the arguments contain no -cp.
		if (iter.hasNext())
		{
			execp = iter.next();
			String[] classpathParts = execp.split(File.pathSeparator);
			for (String aComponent : classpathParts)
			{
				if (path.equals(aComponent))
					return;
			}
			// A blank value, like the one addClassPath leaves, gets no leading separator.
			if (execp.isBlank())
				execp += path;
			else
				execp += (File.pathSeparator + path);
			pgmArgs.remove(item);
			pgmArgs.add(item, execp);
		}
	}
	public LinkedList<String> addStepParmArguments (final LinkedList<String> pgmArguments, final String workingDirectory, final String stepParm, int parmcount)
	{
		boolean inQuote = false;
		boolean inDoubleQuote = false;
		// Splits on single whitespace characters into at most parmcount pieces. Runs of spaces
		// therefore produce empty pieces.
		String[] splits = stepParm.split("\\s" /*whitespace*/, parmcount);
		String bufferUp=null;
		for (String parm : splits) {
			// Quoted groups are rejoined with single spaces, so extra spaces inside quotes are
			// lost. Single quotes inside double quotes are kept as they are, and the reverse also
			// holds.
			if (!inDoubleQuote && !inQuote && (parm.length() > 1) && (parm.charAt(0) == '\'') && (parm.charAt(parm.length() - 1) == '\'')) {
				pgmArguments.add(parm.substring(1, parm.length() - 1));
			} else if (!inDoubleQuote && !inQuote && (parm.length() > 0) && (parm.charAt(0) == '\'')) {
				inQuote = true;
				bufferUp = parm.substring(1);
			} else if (!inDoubleQuote && (inQuote) && (parm.length() > 0) && (parm.charAt(parm.length() - 1) == '\'')) {
				inQuote = false;
				bufferUp = bufferUp + " " + parm.substring(0, parm.length() - 1);
				pgmArguments.add(bufferUp);
			} else if (!inQuote && !inDoubleQuote && (parm.length() > 1) && (parm.charAt(0) == '"') && (parm.charAt(parm.length() - 1) == '"')) {
				pgmArguments.add(parm.substring(1, parm.length() - 1));
			} else if (!inQuote && !inDoubleQuote && (parm.length() > 0) && (parm.charAt(0) == '"')) {
				inDoubleQuote = true;
				bufferUp = parm.substring(1);
			} else if (!inQuote && (inDoubleQuote) && (parm.length() > 0) && (parm.charAt(parm.length() - 1) == '"')) {
				inDoubleQuote = false;
				bufferUp = bufferUp + " " + parm.substring(0, parm.length() - 1);
				pgmArguments.add(bufferUp);
			} else if (!inQuote && !inDoubleQuote) {
				// Only unquoted pieces go through file and wildcard expansion.
				if(parm.length() > 0) {
					//input parameter can be a file name (with or without a path), or a wildcard
					for (String oneExpandedParm : EBP.shellFileExpand(parm, workingDirectory)) {
						pgmArguments.add(oneExpandedParm);
					}
				}
			} else {
				bufferUp += (" " + parm);
			}
		}
		// A quote that is never closed still passes its gathered text on as one argument.
		if (inQuote || (inDoubleQuote))
			pgmArguments.add (bufferUp);
		return pgmArguments;
	}
					
	/**
	 * Every option is inserted at index 1, right after the executable, so options added later end
	 * up earlier on the command line.
	 */
	public String addJavaArguments(final JobCard theJob, final String jobName, final StepCard step, final LinkedList<String> pgmArguments) 
	{
		// Various settings needed for running the job
		pgmArguments.add(1, "-DEBP-ENVIRONMENT=true");
		pgmArguments.add(1, "-DEBP-JOBID=" + theJob.jobID);
		pgmArguments.add(1, "-DEBP-JOBNAME=" + jobName);
		pgmArguments.add(1, "-DEBP-STEPNAME=" + step.stepName);
		//If step has no proc defined, pass an empty name
		pgmArguments.add(1, "-DEBP-PROCNAME=" + (step.stepProc == null? "":step.stepProc));
		String tmpDir = System.getProperty("java.io.tmpdir");
		if (!tmpDir.endsWith(File.separator))
			tmpDir = tmpDir+File.separator;
		// A random UUID gives each step its own abend indicator file in the temp directory. The
		// path is returned so the caller can check that file.
		String abendIndFile = tmpDir + "abendFileInd"+UUID.randomUUID()+".rfs";
		pgmArguments.add(1, "-DABEND-INDICATOR=" + abendIndFile);
		
		
		//pass the first writable data library
		for (String dl: Utils.DataLib(true)) {
        	File d = new File (dl);
        	if (d.isDirectory() && d.canWrite()) {    	
        		pgmArguments.add(1, "-Debp.datalib="+dl);
        		break;
        	}
        }
		
		if (theJob.getJobPassword() != null)
			pgmArguments.add(1, "-Debp.password="+theJob.getJobPassword()); // add if not null
		
		if (theJob.getJobUser() != null)
			pgmArguments.add(1, "-Debp.user="+theJob.getJobUser());// add if not null
		
		pgmArguments.add(1,"-Debp.failOnUndeclaredFiles=true");
		
		// Pass in job charset
		pgmArguments.add(2, "-Debp.charset=" + EBPConfig.getDefaultJobCharset());

		// Pass in UPSI and S10, S1-S7 values in System properties
		String upsiValue = Objects.toString (step.getUPSI(),theJob.getUPSI());
		if(upsiValue != null) {
			pgmArguments.add(1, "-DUPSI=" + upsiValue);
		
			char[] upsiChars=upsiValue.toCharArray();
			// Only the first eight UPSI characters become switches. Character 0 maps to s10 and
			// characters 1 to 7 map to s1 to s7.
			for(int i = 0; (i < upsiChars.length && i < 8); i++) {
        		if (i==0)
        			pgmArguments.add(1, "-Ds10="+upsiChars[i]);
        		else
        			pgmArguments.add(1, "-Ds"+i+"="+upsiChars[i]);
        	}
		}
		
		// Have COBOL programs show SQL exceptions
		if (EBPConfig.isShowSQLExceptionCobolEnabled())
		{
			pgmArguments.add(1, "-DRUN_SHOW-SQL-EXCEPTION=true");
		}

		// check for Step/JobCard JVM memory settings
		if (!theJob.getStepMemory().isEmpty())
		{
			// Memory options from the job card take precedence over those on the step. Tokens keep
			// their order, starting at index 1.
			String[] toks = theJob.getStepMemory().split("\\s+");
			int idx=1;
			for(String s: toks) {
				if (!s.isBlank()) {
					pgmArguments.add(idx, s);
					idx++;
				}
			}
		}
		else if(!step.getStepMemory().isEmpty())
		{
			String[] toks = step.getStepMemory().split("\\s+");
			int idx=1;
			for(String s: toks) {
				if (!s.isBlank()) {
					pgmArguments.add(idx, s);
					idx++;
				}
			}
		}
		// HSORT steps use the configured default maximum heap
		else if("HSORT".equalsIgnoreCase(Objects.toString(step.stepPgm, "")))
		{
			String xmxStr = EBPConfig.getPropertyString("hsort.defaultMaxMemory");
			if(xmxStr != null && !xmxStr.trim().isEmpty()) {
				pgmArguments.add(1, ("-Xmx"+xmxStr.trim()));
			}
		}
		return abendIndFile; 
	}	

}
