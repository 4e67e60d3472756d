package com.welbenex.pgm;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * A job step for the JCL tests (EXEC PGM=JCLSTEP): copies the dataset of DD INPUT (or SYSIN, on
 * standard input) to the dataset of DD OUTPUT and adds a line with its step name; PARM is the
 * return code it ends with.
 */
public class JCLSTEP {
    private static String path(String dd) {
        String p = System.getProperty(dd);
        // Strips leading prefixes of capitals and digits, each ending in a colon:
        // "SYNC:IBMV:/d/in" becomes "/d/in".
        return p == null ? null : p.replaceFirst("^([A-Z0-9]+:)+", "");
    }

    public static void main(String[] args) throws IOException {
        List<String> lines = new ArrayList<>();
        String in = path("input");
        // Without DD INPUT the records come from standard input, where the step's SYSIN is.
        try (Reader r = in == null ? new InputStreamReader(System.in) : new FileReader(in);
             BufferedReader br = new BufferedReader(r)) {
            for (String l = br.readLine(); l != null; l = br.readLine())
                lines.add(l);
        }
        lines.add("STEP " + System.getProperty("EBP-STEPNAME"));
        // Without DD OUTPUT nothing is written, but the line count is still printed.
        String out = path("output");
        if (out != null)
            try (PrintWriter w = new PrintWriter(out)) {
                lines.forEach(w::println);
            }
        System.out.println("JCLSTEP " + System.getProperty("EBP-STEPNAME") + " " + lines.size() + " LINES");
        // A PARM that is not a number ends in NumberFormatException instead of a return code.
        System.exit(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    }
}
