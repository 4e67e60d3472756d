package com.welbenex.pgm;

import java.util.LinkedList;

public class UtilsPreProcessor {
    public LinkedList<String> parseIDCAMS(LinkedList<String> jobLines) {
        jobLines = removeSpaces(jobLines);
        return jobLines;
    }

    public LinkedList<String> parseIKJEFT(LinkedList<String> jobLines) {
        // Columns 73 onward are cut only when column 72 is blank, keeping the first 72 characters;
        // shorter lines and lines with a non-blank column 72 pass through whole.
        jobLines = removeAfter72Column(jobLines);

        // A single BPXBATCH anywhere in the step leaves every line in its original case.
        boolean hasBpxBatch = jobLines.stream()
                    .anyMatch(s -> s.contains("BPXBATCH"));

        // BPXBATCH steps may carry case-sensitive commands, so only upper-case the rest
        if (!hasBpxBatch) {
            // This upper-cases the copy built by removeAfter72Column, so the caller's list is not
            // changed.
            jobLines.replaceAll(String::toUpperCase);
        }



        return jobLines;
    }

    private LinkedList<String> removeAfter72Column(LinkedList<String> jobLines) {
        LinkedList<String> lines = new LinkedList<>();;
        for (String currentLine : jobLines) {
            if (currentLine.length() >= 72 && currentLine.charAt(71) == ' ') {
                currentLine = currentLine.substring(0,72);
            }
            lines.add(currentLine);
        }
        
        return lines;
    }
    
    /**
     * Removes the space in LAST CC and MAX CC so that condition code tests
     * reach the IDCAMS parser in a single spelling. The parser does not need
     * to care whether someone put MAX CC or MAXCC in their IDCAMS code.
     *
     * @param content Grab all of the job step lines
     * @return an updated copy with all of the MAX CC and LAST CC's turned to MAXCC
     *         and LASTCC respectively
     */
    private LinkedList<String> removeSpaces(LinkedList<String> content) {
        LinkedList<String> lines = new LinkedList<>();
        for (String line : content) {
            if (line.contains("LAST CC")) {
                try {
                    // String.replace rewrites every occurrence on the line, not just the first.
                    line = line.replace("LAST CC", "LASTCC");
                } catch (Exception e) {}
            }
            if (line.contains("MAX CC")) {
                try {
                    line = line.replace("MAX CC", "MAXCC");
                } catch (Exception e) {}
            }
            lines.add(line);
        }

        return lines;
    }
}
