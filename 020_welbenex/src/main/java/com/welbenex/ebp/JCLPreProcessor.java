/*
 * Cleans the lines of one JCL job in four passes and wraps the result in a single SingleJCLJob.
 * Each pass builds a new list and changes only lines starting with "//", so the caller's list is
 * left as it was.
 */
package com.welbenex.ebp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JCLPreProcessor {
	
	/**
	 * Always returns exactly one job. The null-statement check runs before truncation, so a line
	 * of "//", 70 blanks and then columns 73-80 still matches and becomes "//".
	 */
	public List<SingleJCLJob> parse(List<String> jobLines, String encoding, EBP.ParmsDict values) throws IOException {
		List<SingleJCLJob> jobs = new ArrayList<>();
		jobLines = removeApostrophesInComments(jobLines);
		jobLines = sanitiseLOGLV(jobLines);
		jobLines = checkForNullStatement(jobLines);
		jobLines = removeLineNumbers(jobLines);
		
		SingleJCLJob jclJob = new SingleJCLJob(jobLines, values, encoding);
		jobs.add(jclJob);
		return jobs;
		
	}
	
	private List<String> removeLineNumbers(List<String> content) {
		List<String> lines = new ArrayList<>();
		for (String line : content) {
			// Keeps columns 1-72 of a statement line. An 80-column line loses its last 8
			// characters.
			if (line.length() > 72 && line.startsWith("//"))
				try {
					line = line.substring(0, 72);
				} catch(Exception e) {
					// Ignore
				}
		
			lines.add(line);
		}
		return lines;	
	}
	
	private List<String> sanitiseLOGLV(List<String> jobLines) {
		List<String> sanitised = new ArrayList<>();
		for(String line : jobLines) {
			if (line.startsWith("//") && line.contains("LOGLVL='+T'"))
				line = line.replace("LOGLVL='+T'", "LOGLVL='T'");
			sanitised.add(line);				
		}
		
		return sanitised;
	}
	
	/**
	 * Matches "//" followed by 70 whitespace characters, which is a blank 72-column statement.
	 * find() searches anywhere in the line.
	 */
	private static final Pattern NULL_STATEMENT = Pattern.compile("\\/\\/\\s{70}");

	private List<String> checkForNullStatement(List<String> jobLines) {
		List<String> sanitised = new ArrayList<>();
		for(String line : jobLines) {
			if (line.startsWith("//")) {
				Matcher m = JCLPreProcessor.NULL_STATEMENT.matcher(line);
				if (line.trim().equals("//") || m.find()) {
					line = "//";						
				}
			}
			sanitised.add(line);				
		}
		
		return sanitised;
	}
	
	private List<String> removeApostrophesInComments(List<String> jobLines) {
		List<String> sanitised = new ArrayList<>();
		for(String line : jobLines) {
			if (line.startsWith("//*") && line.contains("'"))
				line = line.replace("'", "");
			sanitised.add(line);				
		}
		
		return sanitised;
	}


}
