/*
 * Scans control-statement lines once, in the constructor, and records the SKIPREC, NRECS and
 * STOPAFT numbers found on lines that begin with "OPTION " after trimming. A later line overwrites
 * an earlier value, and an option never seen stays 0.
 */
package com.welbenex.pgm.sort.utils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Options {
    private int skiprec;
    private int nrecs;
    private int stopaft;

    private static final String NRECS_OPTION = "NRECS=";
    private static final String STOPAFT_OPTION = "STOPAFT=";
    private static final String SKIPREC_OPTION = "SKIPREC=";
    private static final String OPTION_PREFIX = "OPTION ";
    private static final Pattern NUMBER_PATTERN = Pattern.compile("^\\d+");

    public Options(List<String> sysIn) {
        populateOptions(sysIn);
    }

    private void populateOptions(List<String> sysIn) {
        sysIn.forEach(line -> {
            line = line.trim();
            // The prefix includes the trailing space and is case-sensitive. One line may set
            // several options, since each is checked independently.
            if (line.startsWith(OPTION_PREFIX)) {
                if (line.contains(SKIPREC_OPTION)) {
                    skiprec = extractNumber(line, SKIPREC_OPTION);
                }

                if (line.contains(NRECS_OPTION)) {
                    nrecs = extractNumber(line, NRECS_OPTION);
                }

                if (line.contains(STOPAFT_OPTION)) {
                    stopaft = extractNumber(line, STOPAFT_OPTION);
                }
            }
        });
    }

    private int extractNumber(String line, String option) {
        // Only the option's first occurrence on the line is read. For example, "OPTION
        // SKIPREC=10,NRECS=5" leaves "10,NRECS=5", which matches "10".
        int startIdx = line.indexOf(option) + option.length();
        Matcher m = NUMBER_PATTERN.matcher(line.substring(startIdx));

        // The pattern is anchored, so the digits must follow '=' directly: "SKIPREC= 5" yields 0.
        // Digits beyond int range make parseInt throw NumberFormatException.
        return m.find() ? Integer.parseInt(m.group()) : 0;
    }

    public int getSkiprec() {
        return skiprec;
    }

    public int getNrecs() {
        return nrecs;
    }

    public int getStopaft() {
        return stopaft;
    }
}
