package com.welbenex.ebp;

import com.welbenex.jcl.JCLJobInterpreter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class JCSPreProcessor {

    /**
     * True while a "// JOB" line has been seen without its closing "/&"; reset after each closed
     * job and at the end of the split.
     */
    private boolean startFound;

    private static final String POWER_JOB_PROPS = "* $$ JOB";
    private static final String POWER_JOB_END = "* $$ EOJ";
    private static final String COMMENT_START = "* *** ";
    private static final String INCLUDE_STM = "+INC";
    private static final String EXEC_PROC = "// EXEC PROC";
    private static final String SYSIN_INCLUDE_STM = "++INC";
    private static final Pattern INCLUDE_FILE_PATTERN = Pattern.compile("\\+INC\\s*([\\w.]+)");
    private static final Pattern EXEC_PROC_PATTERN = Pattern.compile("\\/\\/\\sEXEC\\sPROC=(\\w+)");

    private static final Pattern ACCEPTABLE_END_OF_SYSINDATA_LINES = Pattern.compile("\\/\\*\\s{30}"); // /* followed by at least 30 spaces on a line.
    private static final Pattern ACCEPTABLE_END_OF_SYSINDATA_EOF = Pattern.compile("\\/\\*\\s*EOF"); // /* followed by EOF on a line.
    private static final Pattern HAS_SYSIN_INCLIDE = Pattern.compile("\\/\\/\\s+EXEC\\s((?!\\/\\/).)+?\\+INC\\s((?!\\/\\/).)+?\\/\\*\\r?\\n", Pattern.DOTALL);

    private final static String EXEC_CARD = "// EXEC";
    private final static String END_OF_STREAM_DATA = "/*";
    private final static String SLASHSLASH = "//";
    private final static String LABEL_CARD = "/.";
    private final static String PUN_QUEUE = "* $$ PUN";
    private final static String LST_QUEUE = "* $$ LST";
    /**
     * Matched against the whole trimmed line; e.g. "* STEP 2" and "* ***  STEP2" match, while "*
     * ****STEP" does not, because at most three asterisks may follow the first "* ".
     */
    private final static String STEP_NAME = "^\\* [\\*]{0,3}[ ]{0,5}STEP.*";

    /**
     * Line prefixes that end inline SYSIN data; since every EXEC card starts with "//", an EXEC
     * line also counts as an end.
     */
    private static final List<String> endOfSYSIN_Tokens = Arrays.asList(SLASHSLASH, "/&", LABEL_CARD, PUN_QUEUE, LST_QUEUE);
    private static final List<String> endOfSYSIN_Regexes = Arrays.asList(STEP_NAME);

    /**
     * POWER statement prefixes written with Å in place of $; a line starting with any of them has
     * every Å replaced by $.
     */
    public static final List<String> isoPOWERVSEStrings;
    static {
        isoPOWERVSEStrings = new ArrayList<>();
        isoPOWERVSEStrings.add("* \u00c5\u00c5 JOB");
        isoPOWERVSEStrings.add("* \u00c5\u00c5JOB");
        isoPOWERVSEStrings.add("* \u00c5\u00c5 LST");
        isoPOWERVSEStrings.add("* \u00c5\u00c5LST");
        isoPOWERVSEStrings.add("* \u00c5\u00c5 PUN");
        isoPOWERVSEStrings.add("* \u00c5\u00c5PUN");
        isoPOWERVSEStrings.add("* \u00c5\u00c5 EOJ");
        isoPOWERVSEStrings.add("* \u00c5\u00c5EOJ");
    }

    public List<SingleJCLJob> parse(List<String> jobLines, String encoding, EBP.ParmsDict values) throws IOException {
        List<SingleJCLJob> jobs = new ArrayList<>();

        // Order matters: SYSIN includes are marked before include expansion, Å becomes $ before
        // spaces are inserted ("* ÅÅJOB" becomes "* $$JOB", then "* $$ JOB"), and both run before
        // the splitters look for "* $$ JOB" and "* $$ EOJ".
        jobLines = addIncludeJobs(jobLines);
        jobLines = addProcs(jobLines);
        jobLines = replaceCurrencySymbolWithDollar(jobLines);
        jobLines = addSpaceToPowerVSECommands(jobLines);
        jobLines = changeEndOfSYSINSymbolsWithComments(jobLines);
        jobLines = addMissingSysinEndOfDataSymbols(jobLines);

        jobs = parseTextToJobs(jobLines, encoding);

        // The same parameter set is handed to every job produced by the split.
        jobs.forEach(j -> j.setValues(values));
        return jobs;
    }

    /**
     * A stream counts as one job when it has at most two "// JOB" or "/&" lines, i.e. one start
     * and one end; such input is returned unchanged.
     */
    private List<String> changeEndOfSYSINSymbolsWithComments(List<String> jobLines) {
        boolean jobHasJeclLimiters = jobLines.stream().anyMatch(jobLine -> jobLine.startsWith(POWER_JOB_PROPS));
        boolean isSingleJob = true;
        if(jobHasJeclLimiters) {
            isSingleJob = jobLines.stream().filter(l -> l.startsWith(POWER_JOB_PROPS)).collect(Collectors.toList()).size() == 1;
            isSingleJob =jobLines.stream().filter(l -> l.startsWith("// JOB") || l.startsWith("/&")).collect(Collectors.toList()).size() <= 2;
        }else {
            isSingleJob =jobLines.stream().filter(l -> l.startsWith("// JOB") || l.startsWith("/&")).collect(Collectors.toList()).size() <= 2;
        }
        if(isSingleJob) return jobLines;

        List<String> parsedLines = new ArrayList<>();
        for(String line : jobLines) {
            if(line.startsWith("/*") && line.trim().length() > 2) {//If /* has trailing chars, then embed comment symbols.
                                                                   //If valid line, then append without comment symbols
                if(testLineWithPattern(line, ACCEPTABLE_END_OF_SYSINDATA_LINES)) {
                    parsedLines.add(line);continue;
                }else if(testLineWithPattern(line, ACCEPTABLE_END_OF_SYSINDATA_EOF)){
                    parsedLines.add(line); continue;
                }else {
                    line = line.substring(1); //remove the "/"
                }
            }
            parsedLines.add(line);
        }

        return parsedLines;
    }

    /**
     * Uses find(), so the pattern may match anywhere in the line, not just at its start.
     */
    private boolean testLineWithPattern(String line, Pattern pattern) {
        Matcher m = pattern.matcher(line);
        return m.find();
    }

    /**
     * Picks the splitter by whether any line starts with "* $$ JOB", then adds assign statements
     * to each job before its EOJ label.
     */
    private List<SingleJCLJob> parseTextToJobs(List<String> jobLines, String encoding) {
        List<SingleJCLJob> jobs = new ArrayList<>();
        //Change behavior based on whether JECL delimiters are there * $$ JOB etc
        boolean jobHasJeclLimiters = jobLines.stream().anyMatch(jobLine -> jobLine.startsWith(POWER_JOB_PROPS));
        if(jobHasJeclLimiters) {
            jobs = parseJobsWithJECLDelimiter(jobLines, encoding);
        }else {
            jobs = parseJobsWithoutJECLDelimiter(jobLines, encoding);
        }

        jobs.forEach(this::addAssignStatments);
        jobs.forEach(jclJob -> jclJob.addGoToEOJLabel());
        return jobs;
    }

    private List<SingleJCLJob> parseJobsWithJECLDelimiter(List<String> jobLines, String encoding)
    {
        // Exactly one "* $$ JOB" line means the whole input is a single job, after surplus JOB
        // statements are commented out.
        boolean isSingleJob = jobLines.stream().filter(l -> l.startsWith(POWER_JOB_PROPS)).collect(Collectors.toList()).size() == 1;
        if(isSingleJob) {
            return Arrays.asList(new SingleJCLJob(handleJobLinesWithMultipleJobStatements(jobLines), encoding));
        }
        List<SingleJCLJob> jobs = new ArrayList<>();
        List<String> linesOfSingleJob = new ArrayList<>();
        boolean delimiterFound = false;
        for(String line : jobLines)
        {
            // A second "* $$ JOB" without an "* $$ EOJ" in between closes the pending lines as a
            // job; lines before the first "* $$ JOB" become part of the first job.
            if(line.startsWith(POWER_JOB_PROPS)) {
                if(delimiterFound) {
                    SingleJCLJob job =  new SingleJCLJob(handleJobLinesWithMultipleJobStatements(linesOfSingleJob), encoding);
                    jobs.add(job);
                    linesOfSingleJob.clear();
                }
                delimiterFound = true;
            }
            // The EOJ line stays in the job it closes before the job is built.
            if(line.startsWith(POWER_JOB_END)) {
                linesOfSingleJob.add(line);
                SingleJCLJob job =  new SingleJCLJob(handleJobLinesWithMultipleJobStatements(linesOfSingleJob), encoding);
                jobs.add(job);
                linesOfSingleJob.clear();
                delimiterFound = false;
            }else {
                linesOfSingleJob.add(line);
            }

        }
        // Lines left after the last EOJ, or an unclosed job, form one final job.
        if(!linesOfSingleJob.isEmpty()) {
            jobs.add(new SingleJCLJob(handleJobLinesWithMultipleJobStatements(linesOfSingleJob), encoding));
        }
        return jobs;
    }

    /**
     *
     * Ensure multiple Job lines are commented out before processing.
     *
     */
    private List<String> handleJobLinesWithMultipleJobStatements(List<String> jobLines)
    {
        // Two or fewer "// JOB"/"/&" lines is one JOB/end pair, so nothing needs commenting.
        boolean isSingleJob = jobLines.stream().filter(l -> l.startsWith("// JOB") || l.startsWith("/&")).collect(Collectors.toList()).size() <= 2;
        if(isSingleJob) return jobLines;

        LinkedList<String> sanitisedLines = new LinkedList<>();
        for(String line : jobLines)
        {
            if(line.startsWith("// JOB") || line.startsWith("/&"))
            {
                // Turns every JOB statement and end-of-job marker into a comment, e.g. "// JOB A"
                // becomes "* *** // JOB A"; the trailing end marker is restored below.
                sanitisedLines.add(COMMENT_START + line.trim());
            }else
            {
                sanitisedLines.add(line);
            }
        }

        //Handle end of file conditions.
        if(sanitisedLines.getLast().startsWith(COMMENT_START + "/&"))
        {
            // Restores a commented "/&" on the last line so the combined job still ends with a
            // real end-of-job marker.
            sanitisedLines.set(sanitisedLines.size()-1, "/&"); //Replace the last statement with "/&"
        }

        // When the job ends with "* $$ EOJ", the line before it is turned back into "/&", or a
        // "/&" is inserted just before EOJ, so "/&" always precedes EOJ.
        if(sanitisedLines.size() >= 2 && sanitisedLines.getLast().startsWith(POWER_JOB_END))
        {
            if(sanitisedLines.get(sanitisedLines.size() - 2).startsWith(COMMENT_START + "/&"))
            {
                sanitisedLines.set(sanitisedLines.size() - 2, "/&");
            }else
            {
                sanitisedLines.add(sanitisedLines.size() - 1, "/&"); //Add the missing /& AFTER the last statement but BEFORE EOJ.
            }
        }

        return sanitisedLines;
    }

    private List<SingleJCLJob> parseJobsWithoutJECLDelimiter(List<String> jobLines, String encoding) {
        List<SingleJCLJob> jobs = new ArrayList<>();
        // Same single-job test as above: at most one "// JOB" and one "/&".
        boolean isSingleJob =jobLines.stream().filter(l -> l.startsWith("// JOB") || l.startsWith("/&")).collect(Collectors.toList()).size() <= 2;
        if(isSingleJob) {
            return Arrays.asList(new SingleJCLJob(jobLines, encoding));
        }
        List<String> linesOfSingleJob = new ArrayList<>();

        for(String line : jobLines)
        {
            // Each line is added before the checks, so "/&" ends up in the job it closes; lines
            // before the first "// JOB" are carried into that job.
            linesOfSingleJob.add(line);
            // A "/&" with no open "// JOB" throws IllegalStateException.
            if(line.startsWith("/&")) { //Job end
                if(!startFound) {
                    throw new IllegalStateException("Job Start not found, but encountered end of job statement");
                }
                SingleJCLJob job= new SingleJCLJob(linesOfSingleJob, encoding);
                jobs.add(job);
                linesOfSingleJob.clear();
                startFound = false;
            }

            // Checked after the "/&" test; two "// JOB" lines without an "/&" between them throw.
            if(line.startsWith("// JOB")) {//New Job
                if(startFound) {
                    throw new IllegalStateException("Job Start already found but encoutered another job statement - " + line);
                }
                startFound = true;
            }
        }
        // A job missing its final "/&" is still kept, while lines after the last "/&" with no "//
        // JOB" are dropped.
        if(startFound) {
            jobs.add(new SingleJCLJob(linesOfSingleJob, encoding));
            startFound = false;
        }
        return jobs;
    }

    private List<String> addMissingSysinEndOfDataSymbols(List<String> jobLines) {
        LinkedList<String> lines = new LinkedList<>();
        boolean execFound = false;

        Iterator<String> lineIterator = jobLines.iterator();

        while (lineIterator.hasNext()) {
            String jobLine = lineIterator.next();

            // Only the first EXEC opens a step here; an EXEC while one is open falls to the
            // end-token branches, because it also starts with "//".
            if (jobLine.startsWith(EXEC_CARD) && !execFound) {
                execFound = true;
            }
            else if (jobLine.startsWith(END_OF_STREAM_DATA)) {
                execFound = false;
            }
            else if ((isEndOfDataStream(jobLine, endOfSYSIN_Tokens.stream().toArray(String[]::new))
                    || isEndOfStep(jobLine, endOfSYSIN_Regexes.stream().toArray(String[]::new)))&& !lines.isEmpty() && lines.getLast().startsWith(EXEC_CARD)) {
                execFound = jobLine.startsWith(EXEC_CARD);
            }
            else if ((isEndOfDataStream(jobLine, endOfSYSIN_Tokens.stream().toArray(String[]::new))
                    || isEndOfStep(jobLine, endOfSYSIN_Regexes.stream().toArray(String[]::new))) && execFound && !lines.getLast().startsWith(EXEC_CARD)) {

                // SYSIN data after an EXEC ended without "/*", so close it
                if (!hasOnlyCommentsAfterExec(lines)) {
                    // Skipped when only "* " comment lines follow the EXEC, since there is no data
                    // to close.
                    lines.add(END_OF_STREAM_DATA);
                }
                execFound = jobLine.startsWith(EXEC_CARD);
            }
            lines.add(jobLine);
        }
        return new ArrayList<>(lines);
    }

    /**
     *
     * Problem: Sometimes "Å" currency sign is not interpreted properly.
     * changing all lines with ID "ÅRC" or "GOTO ÅEOJ" to "$".
     * 
     * */
    private List<String> replaceCurrencySymbolWithDollar(List<String> lines) {
        List<String> sanitized = new ArrayList<>();
        for(String line : lines) {
            // A line containing "ÅRC" or "GOTO ÅEOJ" anywhere has every Å replaced by $, not only
            // those occurrences.
            if(line.contains("\u00c5RC") || line.contains("GOTO \u00c5EOJ")) {
                line = line.replace("\u00c5", "$");
            }
            
            //Handling ISO-Latin Characters only for VSE Statements.
            for(String isoPower : isoPOWERVSEStrings) {
                if(line.startsWith(isoPower)) {
                    line = line.replace("\u00c5", "$");
                    // One replacement already converts every Å in the line, so further prefixes
                    // need no check.
                    break;
                }
            }
            sanitized.add(line);
        }
        return sanitized;
    }

    /**
     * Walks back from the newest line: true on reaching an EXEC line having passed only lines
     * starting "* "; false at any other line, or when no EXEC is found.
     */
    private boolean hasOnlyCommentsAfterExec(List<String> lines) {
        List<String> linesUntilNow = new ArrayList<>(lines);
        Collections.reverse(linesUntilNow);
        for (String line : linesUntilNow) {
            if (line.startsWith(EXEC_CARD)) {
                return true;
            }
            if (!line.startsWith("* ")) {
                return false;
            }
        }
        return false;
    }

    private boolean isEndOfDataStream(String line, String... endOfDataStreamTokens) {
        for(String startString : endOfDataStreamTokens) {
            // Plain prefix match against each token.
            if (line.startsWith(startString)) {
                return true;
            }
        }
        return false;
    }

    private boolean isEndOfStep(String line, String... endOfDataStreamRegexes) {
        for(String regexString : endOfDataStreamRegexes) {
            // String.matches requires the whole trimmed line to fit the regex.
            if (line.trim().matches(regexString)) {
                return true;
            }
        }
        return false;
    }

    private List<String> addIncludeJobs(List<String> jobLinesWithInclude) throws IOException {
        // SYSIN includes are marked "++INC" first, because "++INC" does not start with "+INC" and
        // so is not expanded as a job include.
        List<String> sanitised = sanitiseSysinIncludeFiles(jobLinesWithInclude);
        List<String> lines = new ArrayList<>();
        for(String jobLine: sanitised) {
            // The "+INC" line is replaced by the included file's lines; if no name matches the
            // pattern, the line is dropped. Included lines are not scanned again for further
            // includes.
            if(jobLine.startsWith(INCLUDE_STM)) {
                Matcher incMatcher = INCLUDE_FILE_PATTERN.matcher(jobLine);
                if(incMatcher.find()) {
                    String includeJCLFileName = incMatcher.group(1);
                    List<String> expandedLines = getFile(includeJCLFileName, ".jcl");
                    lines.addAll(expandedLines);
                }
            }else {
                if(jobLine.startsWith(SYSIN_INCLUDE_STM)) {
                    // Strips the marker back to "+INC" and keeps the line as data.
                    jobLine = jobLine.substring(1, jobLine.length());
                }
                lines.add(jobLine);
            }
        }
        return  lines;
    }
    private List<String> addProcs(List<String> jobLinesWithProcs) throws IOException {
        List<String> lines = new ArrayList<>();
        for(String jobLine: jobLinesWithProcs) {
            // Needs "// EXEC PROC=NAME" with single spaces for the pattern; a matching prefix
            // without a name drops the line, and the procedure comes from NAME or NAME.PROC.
            if(jobLine.startsWith(EXEC_PROC)) {
                Matcher procMatcher = EXEC_PROC_PATTERN.matcher(jobLine);
                if(procMatcher.find()) {
                    String includeJCLFileName = procMatcher.group(1);
                    List<String> expandedLines = getFile(includeJCLFileName, ".PROC");
                    lines.addAll(expandedLines);
                }
            }else {
                lines.add(jobLine);
            }
        }
        return  lines;
    }
    
    /**
     * * $$EOJ --> * $$ EOJ
     * * $$JOB --> * $$ JOB
     * * $$LST --> * $$ LST
     * 
     * */
    private List<String> addSpaceToPowerVSECommands(List<String> jobLines) {
        List<String> sanitized = new ArrayList<>();
        for (String line : jobLines) {
            if (line.startsWith("* $$EOJ") || line.startsWith("* $$JOB") || line.startsWith("* $$LST")) {
                StringBuffer buffer = new StringBuffer(line);
                // Index 4 is just after "* $$", so "* $$EOJ" becomes "* $$ EOJ"; only EOJ, JOB and
                // LST are handled.
                buffer.insert(4, " ");
                line = buffer.toString();
            }
            sanitized.add(line);
        }
        return sanitized;
    }

    private List<String> sanitiseSysinIncludeFiles(List<String> jobLines) {
        // The lines are joined so the multi-line pattern can see a whole step, then split on the
        // same separator; split drops trailing empty lines.
        String joinedString = String.join(System.lineSeparator(), jobLines);
        Matcher m = HAS_SYSIN_INCLIDE.matcher(joinedString);
        while(m.find()) {
            String foundString  = m.group(0);
            String replacedString = foundString.replace(INCLUDE_STM, SYSIN_INCLUDE_STM);
            // replace rewrites every occurrence of the matched text in the whole string, and every
            // "+INC" inside it.
            joinedString = joinedString.replace(foundString, replacedString);
        }
        return Arrays.asList(joinedString.split(System.lineSeparator()));
    }
    
    private List<String> getFile(String includeFileName, String extension) throws IOException {
        // Directories are searched in library order; the first directory holding a file named
        // NAME+extension or NAME, ignoring case, wins.
        for(String jclJobDir : JCLJobInterpreter.getJCLLib()) {
            File dir = new File(jclJobDir);
            if(dir.exists() && dir.isDirectory()) {
                // With several matches in one directory, which one is files[0] depends on
                // listFiles order, which is not specified.
                File files[] = dir.listFiles((d, name) -> name.equalsIgnoreCase((includeFileName + extension)) || name.equalsIgnoreCase(includeFileName));
                if(files != null && files.length != 0) {
                    try {
                        // Read the contents of the file
                        return Files.readAllLines(files[0].toPath(), EBPConfig.getDefaultJobCharset()).stream()
                                                             .map(this::limitLineTo80Chars)
                                                             .collect(Collectors.toList());
                    } catch (IOException e) {
                        // The read error is rethrown as a new IOException naming the file, without
                        // the original cause.
                        throw new IOException("Issue with reading the " + includeFileName + " file");
                    }
                }
            }
        }
        // Reaching here means no library directory held the file.
        throw new IllegalArgumentException("Include  " + Objects.toString(includeFileName, "") + " file not found in JCL libs");
    }

    private String limitLineTo80Chars(String line) {
        if(line.length() > 80) {
            // E.g. a 100-character line keeps characters 0 to 79.
            line = line.substring(0, 80);
        }
        return line;
    }

    private void addAssignStatments(SingleJCLJob jclJob) {
        String jobClass = jclJob.getJobClass();
        // A job without a class uses the assign statements configured for class "0".
        if(jobClass == null) jobClass = "0";
        List<String> assgnStatements = EBPConfig.getAssignStatementForClass(jobClass);
        //Check if the AssgnStatements already present in the JCl, If so, remove them from the assgn statements list
        List<String> presentAssgnStatements = getPresentDefAssgns(jclJob.getJobLines());
        // Statements the job already declares are removed by exact equality with the untrimmed
        // line.
        assgnStatements.removeAll(presentAssgnStatements);
        jclJob.addGlobalAssignStatements(assgnStatements);
    }

    private List<String> getPresentDefAssgns(List<String> lines) {
        // A line counts when, trimmed, it starts with "ASSGN " and ends with ",DEFASSGN"; the
        // original untrimmed line is returned.
        return lines.stream()
                    .filter(line -> line.trim().startsWith("ASSGN ") && line.trim().endsWith(",DEFASSGN"))
                    .collect(Collectors.toList()); 
    }

}
