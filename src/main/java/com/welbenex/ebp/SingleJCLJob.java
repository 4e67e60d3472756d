/*
 * Holds the lines of one JCL job in memory, lets callers insert extra statements into them, and
 * turns them back into bytes or a stream. Each constructor copies the given lines and then scans
 * them once for the first "* $$ JOB" statement, taking the hold flag and job class from it; later
 * edits do not repeat that scan. The insertion methods find their anchor line by prefix and add
 * new lines next to it, and the output methods end every line with the platform line separator.
 */
package com.welbenex.ebp;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SingleJCLJob {
	protected static final String JOB_START = "// JOB";
	private static final String POWER_JOB_PROPS = "* $$ JOB";
	protected static final String JOB_START_COMMENTED = "* *** // JOB";
	protected static final String JOB_END = "/&";
	protected static final String EOJ_LABEL = "/. $EOJ";
	private static final Pattern GO_TO_EOJ_PATTERN = Pattern.compile("//\\sGOTO\\s\\$EOJ");
	private final LinkedList<String> lines = new LinkedList<>();
	public EBP.ParmsDict values;
	private final String encoding;
	private boolean isJobOnHold;
	public String jobId;
	private String jobClass;
	public boolean isUnderJobControl = false;
	
	private static final Pattern jobClassPattern = Pattern.compile("CLASS=([A-Za-z0-9][A-Za-z0-9]*[A-Za-z0-9]*)");


	/**
	 * Lines are copied into this job's own list, so later changes to the caller's list do not
	 * reach it.
	 */
	public SingleJCLJob(List<String> lines, EBP.ParmsDict values, String encoding) {
		this.lines.addAll(lines);
		this.values = values;
		this.encoding = encoding;
		parsePowerJobProps();
	}

	/**
	 * Leaves values null until setValues is called.
	 */
	public SingleJCLJob(List<String> lines, String encoding) {
		this.lines.addAll(lines);
		this.encoding = encoding;
		parsePowerJobProps();
	}
	
	public EBP.ParmsDict getValues() {
		return values;
	}

	public void setValues(EBP.ParmsDict values) {
		this.values = values;
	}

	public void parseJobClass(String powerJobPropsStatement) {
		Matcher jobClassMatcher = jobClassPattern.matcher(powerJobPropsStatement);
		if (jobClassMatcher.find()) {
			jobClass = jobClassMatcher.group(1);
		}
	}

	private void parsePowerJobProps() {
		// Only the first line starting with "* $$ JOB" is read; with none, the hold flag stays
		// false and the job class stays null.
		String powerJobProps = lines.stream().filter(s -> s.startsWith(POWER_JOB_PROPS)).findFirst().orElse(null);
		if (powerJobProps != null) {
			isJobOnHold = powerJobProps.contains("DISP=H");
			parseJobClass(powerJobProps);
		}
	}

	public String getJobClass() {
		return jobClass;
	}

	public void addGlobalAssignStatements(List<String> assgnStatements) {
		// The anchor is the first line starting with "// JOB" or its commented form; with neither
		// present, get() throws NoSuchElementException.
		String jobStartLine = lines.stream().filter(line -> line.startsWith(JOB_START)
				|| line.startsWith(JOB_START_COMMENTED)).findFirst().get();
		int indexOfJobStartLine = lines.indexOf(jobStartLine);

		// Statements go directly after the job card, in the order given.
		lines.addAll(indexOfJobStartLine + 1, assgnStatements);
	}

	public void addGoToEOJLabel() {
		// Nothing is added when no "// GOTO $EOJ" line exists, or when a line equal to "/. $EOJ"
		// (ignoring case) is already there, so repeated calls add the label at most once.
		if (isGoToEOJPresent() && !isEOJLabelPresent()) {
			String jobEndLine = lines.stream().filter(line -> line.startsWith(JOB_END)).findFirst().get();
			int indexOfJobEndLine = lines.indexOf(jobEndLine);

			// Adding at the index of the first "/&" line pushes that line down, so the label lands
			// just before the end of the job; without a "/&" line, get() throws.
			lines.add(indexOfJobEndLine, EOJ_LABEL);
		}
	}

	private boolean isEOJLabelPresent() {
		return lines.stream().anyMatch(s -> s.equalsIgnoreCase(EOJ_LABEL));
	}

	public boolean isGoToEOJPresent() {
		for (String line : lines) {
			Matcher matcher = GO_TO_EOJ_PATTERN.matcher(line);
			if (matcher.find()) {
				return true;
			}
		}
		return false;
	}

	public List<String> getJobLines() {
		return lines;
	}

	public InputStream getInputStream(String charset) throws UnsupportedEncodingException {
		StringBuilder builder = new StringBuilder();
		for (String line : lines) {
			builder.append(line);
			builder.append(System.lineSeparator());
		}
		return new ByteArrayInputStream(builder.toString().getBytes(charset));
	}

	public InputStream getInputStream(Charset charset)  {
		try {
			return getInputStream(charset.name());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	public byte[] getByteArray() throws UnsupportedEncodingException {
		StringBuffer buffer = new StringBuffer();
		for (String line : lines) {
			buffer.append(line);
			buffer.append(System.lineSeparator());
		}
		return buffer.toString().getBytes(getEncoding());
	}

	/**
	 * Counts only the characters of the lines, without separators: lines "AB" and "CDE" give 5.
	 */
	public int getDataLength() {
		int size = 0;

		for(String line: lines) {
			size += line.length();
		}
		
		return size;
	}

	public String getEncoding() {
		if (encoding == null)
			return StandardCharsets.UTF_8.name();
		return encoding;
	}

	public boolean isJobOnHold() {
		return isJobOnHold;
	}
}
