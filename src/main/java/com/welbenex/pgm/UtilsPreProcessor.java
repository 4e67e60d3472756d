/*
 * Normalizes job-step control statement lines before further parsing. Every parse method cuts
 * lines to 72 columns. The IDCAMS path first joins "LAST CC" and "MAX CC" into single tokens.
 * Because the join runs before the cut, removing the space shifts later text left, so one more
 * character survives the cut. Each helper builds and returns a new list rather than editing its
 * input.
 */
package com.welbenex.pgm;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class UtilsPreProcessor {



    public LinkedList<String> parseIDCAMS(LinkedList<String> jobLines){

        //Replace "LAST CC" with "LASTCC" and "MAX CC" with "MAXCC"
        jobLines = removeSpaces(jobLines);

        //Remove all chars after the 72 column.
        jobLines = removeAfter72Column(jobLines);

        return jobLines;
    }

    public LinkedList<String> parseIKJEFT(LinkedList<String> jobLines){

        //Remove all chars after the 72 column.
        jobLines = removeAfter72Column(jobLines);

        return jobLines;
    }

    /**
     * Passing a List selects the ArrayList-returning overload. The other parse methods pass a
     * LinkedList, so Java picks the more specific LinkedList overload for them.
     */
    public List<String> parseDSNUTILB(List<String> jobLines){

        //Remove all chars after the 72 column.
        jobLines = removeAfter72Column(jobLines);

        return jobLines;

    }

    /**
     * Truncates every line to at most 72 columns.
     */
    private List<String> removeAfter72Column(List<String> jobLines){

        List<String> lines = new ArrayList<>();
        for(String currentLine : jobLines){

            // Lines must be non-null. A line of 72 characters or fewer is kept as-is, and an
            // 80-character line keeps columns 1–72.
            if(currentLine.length() > 72){
                lines.add(currentLine.substring(0, 72));
            }else {
                lines.add(currentLine);
            }

        }

        return lines;

    }


    private LinkedList<String> removeAfter72Column(LinkedList<String> jobLines){

        LinkedList<String> lines = new LinkedList<>();
        for(String currentLine : jobLines){
            // Same rule as the List overload, but it keeps LinkedList as the result type for
            // callers that need it.
            if(currentLine.length() > 72)
                lines.add(currentLine.substring(0, 72));
            else
                lines.add(currentLine);
        }


        return lines;
    }

    /*
     *MAX CC -> MAXCC
     *LAST CC -> LASTCC
     */
    private LinkedList<String> removeSpaces(LinkedList<String> content){

        LinkedList<String> lines = new LinkedList<>();

        for(String line : content){

            // replace changes every occurrence in the line; the contains test only skips the call
            // when there is nothing to change.
            if(line.contains("LAST CC")) {
                try {
                    line = line.replace("LAST CC", "LASTCC");
                }catch(Exception ex){

                }

            }
            if(line.contains("MAX CC")){
                try{
                    line = line.replace("MAX CC", "MAXCC");
                }catch(Exception ex){

                }
            }

            lines.add(line);
        }

        return lines;
    }
}
