package com.welbenex.pgm;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Driver that reads control cards and SQL from SYSIN, rewrites a SELECT ... INTO statement so that each selected
 * column carries the type given in the INTO list, writes the result to a temporary SYSIN file and then runs DSNTIAUL
 * or DSNTIAUL2 through IKJEFT01 against the DB subsystem given as EP=UTLGLCTL/ssid.
 */
public class PTLDRIVM {

    public static void main(String[] args) {
        String pgmToExec = "DSNTIAUL2";
        String ssid = null;

        for (String arg : args) {
            if (arg.startsWith("EP=UTLGLCTL/")) {
                // The prefix "EP=UTLGLCTL/" is 12 characters, so the rest of the argument is the
                // subsystem ID; if it is given more than once, the last one wins.
                ssid = arg.substring(12);
            }
        }
        if (ssid == null) {
            System.err.println("DB subsystem ID must be specified");
            System.exit(16);
        }

        List<String> sysinList = null;
        try {
            sysinList = inputStreamToList(System.in);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        if (sysinList == null) {
            System.err.println("Unable to retrieve SYSIN data");
            System.exit(16);
        }
        HashMap<String, String> sysinPairs = new HashMap<String, String>();
        List<String> sqlList = new ArrayList<String>();

        boolean isSqlPart = false;
        for (String s : sysinList) {

            // Padding to six characters lets short lines such as "FROM" be cut without an index
            // error; "INTO" becomes "INTOXX" and matches no case.
            String cmd = (s.trim().toUpperCase() + "XXXXXX").substring(0, 6);

            switch (cmd) {
            case "SELECT":
            case "UPDATE":
            case "INSERT":
            case "DELETE":
                // Once the first SQL verb is seen, every later line is taken as SQL, even if it
                // looks like a control card.
                isSqlPart = true;
                break;
            default:
                break;
            }

            if (isSqlPart) {
                sqlList.add(s);
            } else {

                // A control card is split on single spaces, so only the first two tokens are kept;
                // a line with no space is stored with itself as both key and value.
                String[] toks = s.split(" ");
                if (toks.length > 1) {
                    sysinPairs.put(toks[0], toks[1]);
                } else {
                    sysinPairs.put(s, s);
                }
            }
        }

        // Currently The program name must be the same as the plan name
        if (("D".equalsIgnoreCase(sysinPairs.get("OUTPUT-FORMAT")))
                || ("DSNTIAUL".equalsIgnoreCase(sysinPairs.get("OUTPUT-FORMAT")))) {
            pgmToExec = "DSNTIAUL";

        }

        List<String> updatedSqlList = new ArrayList<String>();

//============================================================================================================
// If this is not a select, pass the SQL through as is.
//
//============================================================================================================
        List<String> selectList = new ArrayList<String>();
        List<String> intoList = new ArrayList<String>();
        List<String> fromList = new ArrayList<String>();
        List<String> whereList = new ArrayList<String>();
        boolean disableProxyFunctions = Boolean.valueOf(System.getProperty("disable.proxy.functions"));

        String listType = "";
        // This fails if SYSIN held no SQL line, because sqlList is then empty.
        if (sqlList.get(0).trim().toUpperCase().startsWith("SELECT")) {
            listType = "select";
            for (String s : sqlList) {
                if (s.trim().toUpperCase().startsWith("SELECT")) {
                    listType = "select";
                } else if (s.trim().toUpperCase().startsWith("INTO")) {
                    listType = "into";
                } else if (s.trim().toUpperCase().startsWith("FROM")) {
                    listType = "from";
                } else if (s.trim().toUpperCase().startsWith("WHERE")) {
                    listType = "where";
                }

                // listType carries over from the last keyword line, so continuation lines join the
                // list of the clause above them.
                switch (listType) {
                case "select":
                    if (disableProxyFunctions) {
                        selectList.add(s);
                    } else {
                        // DB2_CHAR(SYSIBM.B_EN_AS_NO,'SYSIBM.B_EN_AS_NO')::CHAR(30) AS b_en_as_no,
                        selectList
                                .add(s.replaceAll("(.*)(\\(| |,)" + "CHAR\\(([A-Za-z0-9._-]+)(.*)",
                                        "$1$2DB2_CHAR($3," + System.lineSeparator() + "'$3'$4"));
                    }
                    break;
                case "into":
                    // The INTO type list is matched to the select columns by position, so this
                    // list must keep one entry per column.
                    intoList.add(s.replaceAll("NOTNULL", ""));
                    break;
                case "from":
                    fromList.add(
                            s.replaceAll("FOR FETCH ONLY", "").replaceAll("FOR READ ONLY", "").replaceAll("WITH UR", ""));
                    break;
                case "where":
                    whereList.add(
                            s.replaceAll("FOR FETCH ONLY", "").replaceAll("FOR READ ONLY", "").replaceAll("WITH UR", ""));
                    break;
                default:
                    break;
                } // end of switch

            }

            if (intoList.isEmpty()) {
                // copy the statement
                for (String s : sqlList) {
                    updatedSqlList.add(s);
                }
            } else {
                // The following is done to merge the select to
                // the into list, and specify a type for each.
                boolean removedSelect = false;
                // A bare SELECT line is dropped here and written back alone further down, so it is
                // never typed as a column.
                if (selectList.get(0).trim().equalsIgnoreCase("select")) {
                    selectList.remove(0);
                    removedSelect = true;
                }
                if (intoList.get(0).trim().equalsIgnoreCase("into")) {
                    intoList.remove(0);
                }

                StringBuilder selectBuilder = new StringBuilder();
                int i = 0;
                for (String s : selectList) {
                    if (i == 0) {
                        selectBuilder.append(s);
                    } else if (s.trim().startsWith(",")) {
                        // Separator marking the start of the next selected column
                        selectBuilder.append('\u001c');
                        selectBuilder.append(s);
                    } else if (selectBuilder.toString().trim().endsWith(",")) {
                        // The previous column ended with a comma; move it to the start of this column
                        selectBuilder.deleteCharAt(selectBuilder.lastIndexOf(","));
                        selectBuilder.append('\u001c').append(',');
                        selectBuilder.append(s);
                    } else {
                        selectBuilder.append(System.lineSeparator()).append(s);
                    }
                    i = i + 1;
                }
                if (removedSelect) {
                    updatedSqlList.add("SELECT");
                }

                String delimiter = Character.toString('\u001c');
                String selectString = selectBuilder.toString();

                // The file-separator character never appears in normal SQL text, so splitting on
                // it yields exactly one entry per selected column.
                String[] selectArray = selectString.split(delimiter);

                selectList = Arrays.asList(selectArray);

                i = 0;
                for (String s : selectList) {
                    // This keeps only the CHAR(n) part, e.g. ":WS-NAME CHAR(30)" gives "CHAR(30)",
                    // which becomes "CHAR VARYING(30)"; a line with no CHAR(n) gives no cast. If
                    // there are more columns than INTO lines, the lookup fails.
                    String type = intoList.get(i).replaceAll("(.*)(CHAR[ ]*\\([0-9]+\\))", "$2").replaceAll(",\\s*$", "");
                    String line = s.trim();
                    updatedSqlList.add(intoList.get(i).matches(".*CHAR[ ]*\\([0-9]+\\).*") ? line + "::" + type.replaceAll("CHAR", "CHAR VARYING") : line);
                    i = i + 1;
                }
                updatedSqlList.addAll(fromList);
                updatedSqlList.addAll(whereList);
            }
        } else {
            // Preserve the statement
            for (String s : sqlList) {
                updatedSqlList.add(s);
            }
        }

        // This is the sysin file that Java will use to do the preprocessing
        String prefix = "PTLDRIVM_SYSIN";
        String suffix = ".tmp";
        String sysinTempFileName = null;
        try {
            File sysinTempFile = File.createTempFile(prefix, suffix);
            // Both temporary files are deleted when the JVM exits, so IKJEFT01 must read them
            // within this same process.
            sysinTempFile.deleteOnExit();
            BufferedWriter bw = new BufferedWriter(new FileWriter(sysinTempFile));
            for (String s : updatedSqlList) {
                bw.write(s);
                bw.newLine();
            }
            bw.close();
            sysinTempFileName = sysinTempFile.getAbsolutePath();

        } catch (IOException e) {
            e.printStackTrace();
            System.exit(16);
        }

        // The rewritten SQL reaches the called program through the "sysin" property and not
        // through standard input, which is already used up.
        System.setProperty("sysin", sysinTempFileName);

        // Create a SYSTSIN that looks like
        // DSN SYSTEM(ssid)
        // RUN PROGRAM(pgmToExec) PLAN(pgmToExec)

        prefix = "SYSTSIN";
        String tempFileName = null;
        try {
            File tempFile = File.createTempFile(prefix, suffix);
            tempFile.deleteOnExit();
            FileWriter fw = new FileWriter(tempFile);
            fw.write("DSN SYSTEM(" + ssid + ")");
            fw.write(System.lineSeparator());
            // The plan name is the same as the program name, so the DSNTIAUL or DSNTIAUL2 plan
            // must exist under that name.
            fw.write("RUN  PROGRAM(" + pgmToExec + ") PLAN(" + pgmToExec + ")");
            fw.write(System.lineSeparator());
            fw.close();
            tempFileName = tempFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(16);
        }
        if (tempFileName == null) {
            System.err.println("Unable to create SYSTSIN file");
            System.exit(16);
        }
        System.setProperty("systsin", tempFileName);

        // If SYSREC00 was not given, map it to SYSREC01; fail if neither was given
        String sysrec00 = System.getProperty("sysrec00");
        if (sysrec00 == null) {
            String sysrec01 = System.getProperty("sysrec01");
            if (sysrec01 != null) {
                // The called program reads SYSREC00, so SYSREC01 is accepted in its place.
                System.setProperty("sysrec00", sysrec01);
            } else {
                System.err.println("SYSRECnn DD required");
                System.exit(16);
            }
        }

        IKJEFT01.name = "IKJEFT01";
        String argv[] = new String[0];
        // Control passes to IKJEFT01 in the same JVM, and it reads the system properties set
        // above.
        IKJEFT01.main(argv);
    }

    /*
     * A method to move the SYSIN in JCL to a list in a program
     */
    private static List<String> inputStreamToList(InputStream iStream) throws IOException {

        InputStreamReader iStreamReader = new InputStreamReader(iStream);
        BufferedReader bReader = new BufferedReader(iStreamReader);

        String line = null;
        List<String> sysinList = new ArrayList<String>();
        while ((line = bReader.readLine()) != null) {
            // Lines starting with "*" or "--" are comments and are dropped; the rest are cut to 71
            // columns, which drops text from column 72 on.
            if (!line.startsWith("*") && !line.startsWith("--")) {
                sysinList.add(line.substring(0, line.length() > 71 ? 71 : line.length()));
            }
        }

        bReader.close();
        iStreamReader.close();
        iStream.close();

        return sysinList;
    }

}
