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

/**
 * Represents a single JCL job to be executed. Contains utility methods that simplify the common
 * executive tasks
 */
public class SingleJCLJob {
    /**
     * The statement that starts a JCL job
     */
    protected static final String JOB_START = "// JOB";
    /**
     * The POWER job card is located by this prefix; its DISP and CLASS operands set the hold flag
     * and job class.
     */
    private static final String POWER_JOB_PROPS = "* $$ JOB";
    /**
     * A commented-out job card still counts as the job start when placing global ASSGN statements.
     */
    protected static final String JOB_START_COMMENTED = "* *** // JOB";

    /**
     * The last line in a given JCL job
     */
    protected static final String JOB_END = "/&";
    /**
     * Label targeted by a GOTO $EOJ statement
     */
    protected static final String EOJ_LABEL = "/. $EOJ";

    /**
     * Regex pattern for identifying GOTO $EOJ statements
     */
    private static final Pattern GO_TO_EOJ_PATTERN = Pattern.compile("//\\sGOTO\\s\\$EOJ");

    /**
     * A private copy of the caller's list, so later insertions never change the list passed in;
     * getJobLines returns this copy itself, so edits through it are seen here.
     */
    private final LinkedList<String> lines;
    public EBP.ParmsDict values;
    private final String encoding;
    private boolean isJobOnHold;
    public String jobId;
    private String jobClass;
    /**
     * Only the first CLASS= match is taken; for "CLASS=A,DISP=H" the class is "A".
     */
    private static final Pattern jobClassPattern = Pattern.compile("CLASS=([A-Za-z0-9][A-Za-z0-9]*[A-Za-z0-9]*)");

    /**
     * Constructor which sets the parameter sync for this job to parms and takes as its input the
     * logic for this job
     *
     * @param lines the full listing of logic for this job
     * @param values a map containing all parameter sync keys and values for this job
     * @param encoding the encoding of logic for this job
     */
    public SingleJCLJob(List<String> lines, EBP.ParmsDict values, String encoding) {
        // The copy is made before parsePowerJobProps runs, since that method reads the lines.
        this.lines = new LinkedList<>();
        this.lines.addAll(lines);
        this.values = values;
        this.encoding = encoding;

        // Only the first POWER job card is read; without one, the job is not on hold and the class
        // stays null.
        parsePowerJobProps();
    }

    /**
     * Constructor which sets the relevant logic for this job
     *
     * @param lines the full listing of logic for this job
     * @param encoding the encoding of logic for this job
     */
    public SingleJCLJob(List<String> lines, String encoding) {
        this.lines = new LinkedList<>();
        this.lines.addAll(lines);
        this.encoding = encoding;

        parsePowerJobProps();
    }

    /**
     * Returns a map containing all parameter sync keys and values for this job
     *
     * @return a map of all parameter keys and values
     */
    public EBP.ParmsDict getValues() {
        return values;
    }

    /**
     * Sets the parameter sync keys and values for this job to the map provided
     *
     * @param values a map containing all parameter keys and values
     */
    public void setValues(EBP.ParmsDict values) {
        this.values = values;
    }

    /**
     * When no CLASS= operand is found, any class set earlier is kept.
     */
    public void parseJobClass(String powerJobPropsStatement) {
        Matcher jobClassMatcher = jobClassPattern.matcher(powerJobPropsStatement);

        if (jobClassMatcher.find()) {
            jobClass = jobClassMatcher.group(1);
        }
    }

    private void parsePowerJobProps() {
        String powerJobProps = lines.stream()
                .filter(s -> s.startsWith(POWER_JOB_PROPS))
                .findFirst()
                .orElse(null);

        if (powerJobProps != null) {
            // A plain substring test, so "DISP=H" anywhere on the card, including inside another
            // operand, marks the job as held.
            isJobOnHold = powerJobProps.contains("DISP=H");
            parseJobClass(powerJobProps);
        }
    }

    public String getJobClass() {
        return jobClass;
    }

    /**
     * Adds global assignment statements immediately following the "// JOB" statement
     *
     * @param assgnStatements ASSGN statements to be added immediately after starting // JOB line.
     */
    public void addGlobalAssignStatements(List<String> assgnStatements) {
        // Throws NoSuchElementException when the job has neither a started nor a commented job
        // card.
        String jobStartLine = lines.stream()
                .filter(line -> line.startsWith(JOB_START) || line.startsWith(JOB_START_COMMENTED))
                .findFirst()
                .get();
        // indexOf finds the first line equal to the matched text, which is that same first job
        // card.
        int indexOfJobStartLine = lines.indexOf(jobStartLine);

        // Statements go in order straight after the job card, ahead of every other line.
        lines.addAll(indexOfJobStartLine+1, assgnStatements);
    }

    /**
     * Inserts the $EOJ label before the job end line when a GOTO $EOJ statement is present
     * and the label does not already exist.
     */
    public void addGoToEOJLabel() {
        // The label is added at most once; a label already present in any case is left alone.
        if (isGoToEOJPresent() && !isEOJLabelPresent()) {
            // Throws NoSuchElementException when no line starts with "/&" but a GOTO $EOJ exists.
            String jobEndLine = lines.stream()
                    .filter(line -> line.startsWith(JOB_END))
                    .findFirst()
                    .get();
            int indexOfJobEndLine = lines.indexOf(jobEndLine);

            // Inserting at the end line's index puts the label directly before "/&", so the GOTO
            // target precedes job end.
            lines.add(indexOfJobEndLine, EOJ_LABEL);
        }
    }

    /**
     * Returns true when the $EOJ label is present.
     *
     * @return True if the $EOJ label is present in the JCL, false otherwise
     */
    private boolean isEOJLabelPresent() {
        return lines.stream()
                .anyMatch(s -> s.equalsIgnoreCase(EOJ_LABEL));
    }

    /**
     * Scans through entire JOB for a JCL GOTO $EOJ statement.
     *
     * @return true if GOTO is present, false otherwise.
     */
    public boolean isGoToEOJPresent() {
        Matcher matcher;

        for (String line : lines) {
            // find() matches anywhere in a line, and \s allows exactly one whitespace character on
            // each side of GOTO.
            matcher = GO_TO_EOJ_PATTERN.matcher(line);

            if (matcher.find()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns all logic currently contained in this job
     *
     * @return a list of all logic for this job
     */
    public List<String> getJobLines() {
        return lines;
    }

    /**
     * Returns an InputStream over the lines of this job encoded with the given charset
     *
     * @param charset the name of the charset used to encode the lines
     * @return an InputStream object for this job
     */
    public InputStream getInputStream(String charset) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();

        for (String line : lines) {
            builder.append(line);
            // The platform line separator is used, so the byte content differs between operating
            // systems.
            builder.append(System.lineSeparator());
        }

        return new ByteArrayInputStream(builder.toString().getBytes(charset));
    }

    /**
     * Returns an InputStream over the lines of this job encoded with the given charset
     *
     * @param charset the charset used to encode the lines
     * @return an InputStream object for this job, or null if the charset is unsupported
     */
    public InputStream getInputStream(Charset charset) {
        try {
            return this.getInputStream(charset.name());
        } catch (UnsupportedEncodingException e) {
            // The failure is only printed, and callers get null in place of a stream.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Joins the logic currently contained in lines, one line per line separator, and returns it
     * as a byte array in this job's encoding
     *
     * @return a byte array containing the logic to be run for this job
     */
    public byte[] getByteArray() throws UnsupportedEncodingException {
        StringBuffer buffer = new StringBuffer();

        for (String line : lines) {
            buffer.append(line);
            buffer.append(System.lineSeparator());
        }

        // A null encoding here makes getBytes throw, unlike getEncoding, which falls back to
        // UTF-8.
        return buffer.toString().getBytes(encoding);
    }

    /**
     * Returns the length of the logic in this job
     *
     * @return the length of the joblets logic
     */
    public int getDataLength() {
        // Counts characters only, leaving out line separators and the effect of encoding, so it is
        // not the length of getByteArray.
        int size = 0;

        for (String line : lines) {
            size += line.length();
        }

        return size;
    }

    /**
     * Returns the encoding scheme of the function logic in this job
     *
     * @return the encoding scheme
     */
    public String getEncoding() {
        if (encoding == null) {
            return StandardCharsets.UTF_8.name();
        }

        return encoding;
    }

    public boolean isJobOnHold() {
        return isJobOnHold;
    }
}
