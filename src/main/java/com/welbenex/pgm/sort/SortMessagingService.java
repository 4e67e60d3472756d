/*
 * Formats progress and diagnostic messages for a sort utility and prints each one with the current
 * local time in front. Every public method ends in print, through printToSystemOut or
 * printToSystemErr, so all output shares one timestamped format. No state is kept between calls,
 * and logWrittingRecordsToFile limits how often it prints by using RECORDS_STEP.
 */
package com.welbenex.pgm.sort;

import com.welbenex.jcl.DCB;
import com.welbenex.pgm.Utils;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.time.LocalTime;
import java.util.List;

public class SortMessagingService {

    /**
     * Record counts are reported only at multiples of this value, for example at 1,000,000 and
     * 2,000,000 but not at 1,500,000.
     */
    public static final int RECORDS_STEP = 1_000_000;

    public static void printCharset(Charset charset) {
        printToSystemOut("The charset that is used is: " + charset.displayName());
    }

    public static void printCommands(List<String> sysIn) {
        printToSystemOut("Commands that are executed are taken from here:");
        sysIn.stream().forEach(in -> printToSystemOut(in));
    }

    public static void printOutputRecordType(DCB dcb) {
        // The checks run in order, so VSAM organization wins over fixed length, and fixed length
        // wins over the SYNC protocol. Anything else is reported as line sequential.
        if (dcb.isOrganization(DCB.Organization.VS))
            printToSystemOut("The output type is VSAM");
        else if (dcb.isFixed())
            printToSystemOut("The output type is fixed length");
        else if (dcb.hasProtocol(DCB.Protocol.SYNC))
            printToSystemOut("The output type is record descriptor word (RDW)");
        else
            printToSystemOut("The output type is line sequential");
    }

    public static void printInputOutput(List<File> inputFiles, List<File> outputFiles) {
        for (File inputFile : inputFiles) {
            final String name = inputFile.getName();
            // Input files named sysipt.txt are skipped in the report, while every output file is
            // listed.
            if (!name.equals("sysipt.txt"))
                printToSystemOut("Input is read from: " + inputFile.getName());
        }
        for (File outputFile : outputFiles)
            printToSystemOut("Output is written to: " + outputFile.getName());
    }

    public static void printInputLength(int length) {
        printToSystemOut("Length of input records is: " + length);
    }

    public static void printInrecLength(int length) {
        printToSystemOut("Record length after INREC is performed is: " + length);
    }

    public static void printOutrecLength(int length) {
        printToSystemOut("Record length after OUTREC is performed is: " + length);
    }

    public static void printDisposition(Utils.Disp disposition) {
        printToSystemOut("Disposition is: " + disposition.name());
    }

    public static void printRC(int utilRC) {
        printToSystemOut("HSORT terminated with CC: " + utilRC);
    }

    public static void printDatabaseAndTableNames(String databaseName, String tableName) {
        printToSystemOut(String.format("Reading from table - %s DB URL - %s ", tableName, databaseName));
    }

    public static void logWrittingRecordsToFile(long numRecords, String outFile, boolean lastLog) {
        // lastLog forces a final line, so a total that is not a multiple of RECORDS_STEP, such as
        // 2,345,678, is still reported. A count of 0 also prints, because 0 % RECORDS_STEP is 0.
        if (numRecords % RECORDS_STEP == 0 || lastLog)
            printToSystemOut(String.format("%d records in total are written to %s file on disk.", numRecords, outFile));
    }

    public static void printToSystemOut(String message) {
        print(System.out, message);
    }

    public static void printToSystemErr(String message) {
        // The "Error: " marker comes after the timestamp that print adds.
        print(System.err, "Error: " + message);
    }

    public static void print(PrintStream ps, String message) {
        // The timestamp comes first, giving a line such as "14:03:07.512 Disposition is: ...".
        ps.println(LocalTime.now() + " " + message);
    }
}
