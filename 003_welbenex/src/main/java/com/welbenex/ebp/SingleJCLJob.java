/*
 * Holds one JCL job as an editable list of text lines, together with its parameter dictionary and
 * encoding. Construction scans the first "* $$ JOB" line for a hold disposition and a CLASS value.
 * Later calls insert assign statements after the job start line and an EOJ label before the job
 * end line. The job is rendered as bytes or a stream, with a platform line separator after every
 * line. getJobLines returns the live list, so a caller's edits show up in every later rendering.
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
	protected static final String JOB_START_COMMENTED = "* // JOB";
	protected static final String JOB_END = "/&";
	protected static final String EOJ_LABEL = "/. $EOJ";
	private static final Pattern GO_TO_EOJ_PATTERN = Pattern.compile("//\\sGOTO\\s\\$EOJ");

	private final LinkedList<String> lines = new LinkedList<String>();
	public EBP.ParmsDict values;

	private final String encoding;
	private boolean isJobOnHold;
	public String jobId;

	private String jobClass;
	/**
	 * Group 1 takes one or more letters or digits and stops at the first other character, so
	 * "CLASS=A0,DISP=H" yields "A0".
	 */
	private static final Pattern jobClassPattern = Pattern.compile("CLASS=([A-Za-z0-9][A-Za-z0-9]*[A-Za-z0-9]*)");

	public SingleJCLJob(List<String> lines, EBP.ParmsDict values, String encoding) {
		this.lines.addAll(lines);
		this.values = values;
		this.encoding = encoding;
		this.parsePowerJobProps();
	}

	public SingleJCLJob(List<String> lines, String encoding) {
		this.lines.addAll(lines);
		this.encoding = encoding;
		this.parsePowerJobProps();
	}

	public EBP.ParmsDict getValues() {
		return values;
	}

	public void setValues(EBP.ParmsDict values) {
		this.values = values;
	}

	/**
	 * find scans anywhere in the statement, so the first CLASS= wins; without a match the previous
	 * jobClass, null after construction, is kept.
	 */
	public void parseJobClass(String powerJobPropsStatement) {
		Matcher jobClassMatcher = jobClassPattern.matcher(powerJobPropsStatement);
		if (jobClassMatcher.find()) {
			jobClass = jobClassMatcher.group(1);
		}
	}
	
	private void parsePowerJobProps() {
		// Only the first line with the properties marker counts; if there is none, the hold flag
		// stays false and the class stays null.
		String powerJobProps = this.lines.stream().filter(s -> s.startsWith(POWER_JOB_PROPS)).findFirst().orElse(null);
		if (powerJobProps != null) {
			isJobOnHold = powerJobProps.contains("DISP=H");
			parseJobClass(powerJobProps);
		}
	}
	
	public String getJobClass() {
		return jobClass;
	}

	public void addGlobalAssignStatements(List<String> assgnStatements) {
		String jobStartLine = lines.stream().filter(
				line -> line.startsWith(JOB_START) || line.startsWith(JOB_START_COMMENTED)).findFirst().get();
		int indexOfJobStartLine = lines.indexOf(jobStartLine);
		// The statements land directly after the job start line, in list order, ahead of
		// everything else in the job.
		lines.addAll(indexOfJobStartLine + 1, assgnStatements);
	}

	public void addGoToEOJLabel() {
		// The label is added only when a GOTO $EOJ statement exists, immediately before the first
		// "/&" line; if no "/&" line exists, get throws.
		if (isGoToEOJPresent()) {
			String jobEndLine = lines.stream().filter(line -> line.startsWith(JOB_END)).findFirst().get();
			int indexOfJobEndLine = lines.indexOf(jobEndLine);
			lines.add(indexOfJobEndLine, EOJ_LABEL);
		}
	}

	/**
	 * The pattern allows exactly one whitespace character on each side of GOTO, so "// GOTO $EOJ"
	 * matches but "//  GOTO $EOJ" does not.
	 */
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

	/**
	 * Returns null only when the charset's own name is rejected by getBytes.
	 */
	public InputStream getInputStream(Charset charset) {
		try {
			return getInputStream(charset.name());
		} catch (UnsupportedEncodingException e) {
			// Should never hit this exception. Just for extra safety.
			e.printStackTrace();
		}
		return null;
	}

	public byte[] getByteArray() throws UnsupportedEncodingException {
		StringBuffer buffer = new StringBuffer();
		for (String line : this.lines) {
			buffer.append(line);
			buffer.append(System.lineSeparator());
		}
		return buffer.toString().getBytes(this.encoding);
	}

	/**
	 * Counts characters, not encoded bytes, and leaves out line separators: lines "AB" and "CDE"
	 * give 5.
	 */
	public int getDataLength() {
		int size = 0;
		for (String line : this.lines) {
			size += line.length();
		}
		return size;
	}

	public String getEncoding() {
		// A job built without an encoding reports UTF-8 here, but getByteArray uses the stored
		// value as it is.
		if (this.encoding == null) {
			return StandardCharsets.UTF_8.name();
		} else {
			return this.encoding;
		}
	}

	public boolean isJobOnHold() {
		return isJobOnHold;
	}
}
