/*
 * Writes sort-run settings and progress messages to standard output, each stamped with the current
 * time of day; every method builds one message and hands it to printToSystemOut, so they share no
 * state and may be called in any order.
 */
package com.welbenex.pgm.sort;

import com.welbenex.jcl.DCB;
import com.welbenex.pgm.Utils;

import java.io.File;
import java.nio.charset.Charset;
import java.time.LocalTime;
import java.util.List;

public class SORTMessagingService {

    /**
     * Interval, in records, between progress lines written by logWrittingRecordsToFile.
     */
    public static final int RECORDS_STEP = 1000000;

    public static void printCharset(final Charset charset) {
        printToSystemOut("The charset that is used is: " + charset.displayName());
    }

    public static void printCommands(final List<String> sysIn) {
        printToSystemOut("Commands that are executed are taken from here:");
        sysIn.stream().forEach(in -> printToSystemOut(in));
    }

    public static void printOuptutRecordType(final DCB dcb) {
        // The VSAM check runs first, so a VSAM dataset is reported as VSAM even when isFixed would
        // also be true.
        if (dcb.isOrganization(DCB.Organization.VS)) {
            printToSystemOut("The output type is VSAM");
        } else if (dcb.isFixed()) {
            printToSystemOut("The output type is fixed length");
        } else {
            printToSystemOut("The output type is line sequential");
        }
    }

    /**
     * All input names are printed before any output names, and only the file name is shown,
     * without its directory.
     */
    public static void printInputOutput(final List<File> inputFiles, final List<File> outputFiles) {
        for (final File inputFile : inputFiles) {
            printToSystemOut("Input is read from: " + inputFile.getName());
        }
        for (final File outputFile : outputFiles) {
            printToSystemOut("Output is written to: " + outputFile.getName());
        }
    }

    public static void printInputLength(final int length) {
        printToSystemOut("Length of input records is: " + length);
    }

    public static void printInrecLength(final int length) {
        printToSystemOut("Record length after INREC is performed is: " + length);
    }

    public static void printOutrecLength(final int length) {
        printToSystemOut("Record length after OUTREC is performed is: " + length);
    }

    public static void printDisposition(final Utils.Disp disposition) {
        printToSystemOut("Disposition is: " + disposition.name());
    }

    public static void printRC(final int utilRC) {
        printToSystemOut("HSORT terminated with CC: " + utilRC);
    }

    public static void printDatabaseAndTableNames(final String databaseName, final String tableName) {
        // The table name fills the first placeholder and the database name the second.
        printToSystemOut(String.format("Reading from table - %s DB URL - %s ", tableName, databaseName));
    }

    public static void logWrittingRecordsToFile(final long numRecords, final String outFile, final boolean lastLog) {
        // With a step of 1000000, a count of 2000000 logs, but 2500000 logs only when lastLog is
        // true; a count of 0 also logs, since 0 % step is 0.
        if (numRecords % RECORDS_STEP == 0 || lastLog) {
            printToSystemOut(String.format("%d records in total are written to %s file on disk.",
                    numRecords, outFile));
        }
    }

    public static void printToSystemOut(final String message) {
        System.out.println(LocalTime.now() + " " + message);
    }
}
