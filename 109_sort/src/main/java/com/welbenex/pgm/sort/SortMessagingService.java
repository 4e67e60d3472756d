package com.welbenex.pgm.sort;

import com.welbenex.jcl.DCB;
import com.welbenex.pgm.Utils;

import java.io.File;
import java.nio.charset.Charset;
import java.time.LocalTime;
import java.util.List;

/**
 * Stateless static helpers; every message goes through printToSystemOut, so each line carries a
 * local time-of-day prefix.
 */
public class SortMessagingService {

	public static final int RECORDS_STEP = 1_000_000;

	/*
	 * Prints message for charset
	 */
	public static void printCharset(Charset charset) {
		printToSystemOut("The charset that is used is: " + charset.displayName());
	}

	/*
	 * Prints message for commands that are executed
	 */
	public static void printCommands(List<String> sysIn) {
		printToSystemOut("Commands that are executed are taken from here:");
		sysIn.stream().forEach(in -> printToSystemOut(in));
	}

	/*
	 * Prints message for output type
	 * 
	 */
	public static void printOutputRecordType(DCB dcb) {
		// VSAM organization is checked before fixed length, so a fixed-length VSAM dataset is
		// reported as VSAM.
		if (dcb.isOrganization(DCB.Organization.VS)) {
			printToSystemOut("The output type is VSAM");
		} else if (dcb.isFixed()) {
			printToSystemOut("The output type is fixed length");
		} else {
			printToSystemOut("The output type is line sequential");
		}
	}

	/*
	 * Prints message for input and output files
	 */
	public static void printInputOutput(List<File> inputFiles, List<File> outputFiles) {
		for (File inputFile : inputFiles) {
			String name = inputFile.getName();
			// Inputs named exactly "sysipt.txt" are not listed, and the comparison is
			// case-sensitive; output files are always listed.
			if (!name.equals("sysipt.txt")) {
				printToSystemOut("Input is read from: " + inputFile.getName());
			}
		}
		for (File outputFile : outputFiles) {
            printToSystemOut("Output is written to: " + outputFile.getName());
        }
	}

	/*
	 * Prints message for length of input records
	 */
	public static void printInputLength(int length) {
		printToSystemOut("Length of input records is: " + length);
	}

	/*
	 * Prints message for record length after INREC is performed
	 */
	public static void printInrecLength(int length) {
		printToSystemOut("Record length after INREC is performed is: " + length);
	}

	/*
	 * Prints message for record length after OUTREC is performed
	 */
	public static void printOutrecLength(int length) {
		printToSystemOut("Record length after OUTREC is performed is: " + length);
	}

	/*
	 * Prints message for disposition
	 */
	public static void printDisposition(Utils.Disp disposition) {
		printToSystemOut("Disposition is: " + disposition.name());
	}

	/*
	 * Prints message for return code
	 */
	public static void printRC(int utilRC) {
		printToSystemOut("HSORT terminated with CC: " + utilRC);
	}

	public static void printDatabaseAndTableNames(String databaseName, String tableName) {
		// Arguments are passed table first, matching the format's order, so the table name fills
		// the first placeholder.
		printToSystemOut(String.format("Reading from table - %s DB URL - %s ", tableName, databaseName));
	}

	/**
	 * Logs only at every RECORDS_STEP-th record or on the final call, e.g. 2,000,000 logs but
	 * 2,000,001 does not unless lastLog is true. A count of 0 also logs, since 0 % RECORDS_STEP is
	 * 0.
	 */
	public static void logWrittingRecordsToFile(long numRecords, String outFile, boolean lastLog) {
		if ((numRecords % RECORDS_STEP) == 0 || lastLog) {
			printToSystemOut(String.format("%d records in total are written to %s file on disk.", numRecords, outFile));
		}
	}

	public static void printToSystemOut(String message) {
		System.out.println(LocalTime.now() + " " + message);
	}

}
