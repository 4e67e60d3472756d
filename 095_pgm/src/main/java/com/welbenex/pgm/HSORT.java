/*
 * Sorts, filters and reformats fixed-length record files as a SORT utility step, driven by SYSIN
 * control statements and DD names. main checks the license, loads properties and reads and filters
 * SYSIN. It then either hands a VSAM input to VSAMSORT or runs an HSORT instance through a fixed
 * chain: setUpParametersForSort, parseSysIn, invokeBigSorter, printStatistics,
 * writeToVSAMOnCondition, writeToDCB. The chain must run in that order because each step reads
 * fields set by earlier ones, such as the file lists, the parsed conditions and the record
 * lengths. Statements before the first OUTFIL FILES= line apply to every output, and each OUTFIL
 * part adds its own include/omit and OUTREC in a second pass.
 */
package com.welbenex.pgm;

import com.github.davidmoten.bigsorter.Serializer;
import com.github.davidmoten.bigsorter.Sorter;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ecc.HCILicensing;
import com.welbenex.jcl.DCB;
import com.welbenex.pgm.sort.IncludeCondition;
import com.welbenex.pgm.sort.SORTSysInParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.CollationKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HSORT {
	private static final String name = "HSORT";
	/**
	 * SYSIN lines longer than this are cut to 72 characters before the unsupported-option patterns
	 * run, so text past that column is never parsed.
	 */
	private static final int ACCEPTED_SYSIN_LINE_LENGTH = 72;
	/**
	 * Stays 0 unless a failure sets it to 8, which is passed to System.exit at the same time;
	 * writeToDCB returns it to main as the step's return code.
	 */
	private int utilRC = 0;
	private int recordLength;
	/**
	 * Starts equal to recordLength and changes only when common OUTREC fields exist; statistics,
	 * the VSAM write and the DCB LRECL all use it.
	 */
	private int outputRecordLength;
	private Charset charset;
	private long recordsRead;
	private long recordsOutput;
	/**
	 * isCommonInclude false means the common condition is an OMIT (matching records are dropped);
	 * isCommonSum turns on the SUM rewrite of each output.
	 */
	private boolean isCommonInclude, isCommonSum;
	private HashMap<String, String> dds;
	private List<File> inputFiles;
	private List<File> outputFiles;
	private List<String> sysIn;
	private List<Boolean> writeToVSAM;
	private List<UtilsParser.SortFieldSpec> sortFieldSpecs;
	private List<FieldComparator> comparators;
	/**
	 * Indexed by OUTFIL division in SYSIN order and kept parallel with isInclude,
	 * parsedOutRecFields and containsOutRec; an entry is whatever parseIncludeCondition returned,
	 * which may be null.
	 */
	private List<List<IncludeCondition>> includeConditions;
	private List<List<String>> parsedOutRecFields;
	private List<String> commonParsedInRecFields, commonParsedSumFields;
	private List<IncludeCondition> commonIncludeConditions;
	private List<String> commonParsedOutRecFields;
	private List<Boolean> isInclude, containsOutRec;
	private List<DCB> outDCBs;
	/**
	 * Rebuilt before every sort from the files about to be sorted, so keys always match the record
	 * length of that sort.
	 */
	private List<HashMap<String, CollationKey>> collationKeys;
	
	/**
	 * Only stores its arguments; nothing is read or parsed until the chain methods run.
	 */
	public HSORT(Charset charset, HashMap<String, String> dds, List<String> sysIn){
		this.charset = charset;
		this.dds = dds;
		this.sysIn = sysIn;
	}
	
	/**
	 * Fills the input and output file lists from the DD map and builds one DCB per DD whose name
	 * starts with "sortout" in any case; having no such DD ends the JVM with return code 8.
	 */
	public HSORT setUpParametersForSort(){
		this.inputFiles = new ArrayList<File>();
		this.outputFiles = new ArrayList<File>();

		SortUtils.getInputOutputFiles(dds, this.inputFiles, this.outputFiles);

		List<String> DSNPath = getInputOutputDSNs(dds, "sortout");
		if(DSNPath.isEmpty()){
			this.utilRC = 8;
			Utils.log(true, "HCI001E", "Error: No DSN path specified.");
			System.exit(this.utilRC);
		} else {
			this.outDCBs = SortUtils.getInOutDCBs(DSNPath);
		}

		this.writeToVSAM = SortUtils.shouldWriteToVSAM(this.outDCBs);
		return this;
	}
	
	public HSORT parseSysIn(){
		this.isInclude = new ArrayList<Boolean>();
		//By default if ouput fils[i] doesn't contain OUTREC, we don't manipulate
		//the output file.
		this.containsOutRec = new ArrayList<Boolean>();
		this.includeConditions = new ArrayList<List<IncludeCondition>>();
		this.parsedOutRecFields = new ArrayList<List<String>>();
		this.isCommonInclude = true;
		this.isCommonSum = false;
		
		try{
			//Get OUTFIL FILES=(x) divisions of SYSIN file
			List<List<String>> dividedByOutFilSysIn = getOutFilDivisionSysIn(sysIn);
			// Without any OUTFIL FILES= line, the whole SYSIN becomes a single division; since the
			// per-output loop below needs two or more, the per-output lists then stay empty.
			if (dividedByOutFilSysIn.isEmpty()){
				dividedByOutFilSysIn.add(sysIn);
			}
			// Record length, sort keys and comparators come from the full SYSIN, so they are
			// shared by every OUTFIL division.
			recordLength = SORTSysInParser.getRecordLength(sysIn);
			outputRecordLength = recordLength;
			this.sortFieldSpecs = SortUtils.getSortFieldSpecs(SORTSysInParser.getSortExpressions(sysIn));
			this.comparators = SortUtils.getSortFieldComparators(sortFieldSpecs, charset);

			List<String> commonSysInRead = getCommonSysInRead(sysIn);

			this.commonIncludeConditions = SORTSysInParser.parseIncludeCondition(commonSysInRead);
			// OMIT only flips the flag when a condition was parsed; a null condition leaves
			// isCommonInclude true.
			if (commonIncludeConditions != null && SortUtils.isConditionFound(commonSysInRead, "OMIT")) {
				this.isCommonInclude = false;
			}

			//Get the common INREC/OUTREC fields
			if(SortUtils.isConditionFound(commonSysInRead, "OUTREC")){
				this.commonParsedOutRecFields = SORTSysInParser.getFieldsFor(commonSysInRead, "OUTREC");
			}

			if (SortUtils.isConditionFound(commonSysInRead, "INREC")){
				this.commonParsedInRecFields = SORTSysInParser.getFieldsFor(commonSysInRead, "INREC");
			}

			if (SortUtils.isConditionFound(commonSysInRead, "SUM")) {
				this.isCommonSum = true;
				this.commonParsedSumFields = SORTSysInParser.getFieldsFor(commonSysInRead, "SUM");
			}
			// Get OUTFIL FILES divisions (include condition, OUTREC)
			if(dividedByOutFilSysIn.size() > 1){
				// Divisions are walked from first to last, so includeConditions, isInclude,
				// parsedOutRecFields and containsOutRec hold the OUTFIL parts in SYSIN order,
				// matching how invokeBigSorter reads them by output file index.
				for(int i = 0 ; i < dividedByOutFilSysIn.size(); i++){
					List<String> outFilSysIn = dividedByOutFilSysIn.get(i);
					boolean isIncludeCurrent = true;
					boolean containsOutRecCurrent = false;

					List<IncludeCondition> includeCondition = SORTSysInParser.parseIncludeCondition(outFilSysIn);
					if (includeCondition != null  && SortUtils.isConditionFound(outFilSysIn, "OMIT")){
						isIncludeCurrent = false;
					}
					includeConditions.add(includeCondition);
					isInclude.add(isIncludeCurrent);

					if(SortUtils.isConditionFound(outFilSysIn, "OUTREC")){
						containsOutRecCurrent = true;
						List<String> parsedOutRecField = SORTSysInParser.getFieldsFor(outFilSysIn, "OUTREC");
						parsedOutRecFields.add(parsedOutRecField);
					}else{
						// A null placeholder keeps parsedOutRecFields aligned by index with
						// containsOutRec.
						parsedOutRecFields.add(null);
					}
					containsOutRec.add(containsOutRecCurrent);
				}
			}
		} catch (IllegalArgumentException iae){
			// Parse failures are logged and end the JVM with return code 8.
			Utils.log(true, "HCI001E", iae.getMessage());
			this.utilRC = 8;
			System.exit(this.utilRC);
		}
		return this;
	}
	
	/**
	 * Invokes BigSorter for every output file, if there's a sort-key.
	 * Does not invoke BigSorter for Outputs with no SORTF/SORT/MERGE fields
	 * @return this HSORT Object.
	 */
	public HSORT invokeBigSorter() {
		try {
			// Single-element arrays act as out-parameters, so SortUtils and manipulateRecord can
			// report the record length after INREC or OUTREC; the array length also tells
			// copyToOutputWithOperations whether to apply INREC.
			int[] inRecLength = new int[1];
			int[] outRecLength = new int[1];
			inRecLength[0] = outRecLength[0] = recordLength;
			// Each output file receives its own full run of the common include/omit, INREC and
			// sort over all inputs, so every output starts with the same common result.
			for (int i = 0; i < this.outputFiles.size(); i++) {
				if (!this.sortFieldSpecs.isEmpty()) {
					// Reset because the previous iteration's INREC may have changed the length the
					// array holds.
					inRecLength[0] = recordLength;
					List<File> inputFilesAfterIncludeOmit = SortUtils.getInputFilesAfterIncludeOmit(this.inputFiles, recordLength, this.commonIncludeConditions, this.isCommonInclude, charset);
					List<File> inputFilesAfterInrec = SortUtils.getInputFilesAfterInrec(inputFilesAfterIncludeOmit, inRecLength, commonParsedInRecFields, charset);
					

					// Keys are taken from the INREC'd files at the length INREC produced, which is
					// also the fixed record size handed to the sorter.
					this.collationKeys = SortUtils.getCollationKeysForEachSortField(inputFilesAfterInrec, inRecLength[0], sortFieldSpecs, charset);
					int sortRecordLength = inRecLength[0];
					//BigSorter has to sort the totality of the files
					Sorter
						.serializer(Serializer.fixedSizeRecord(sortRecordLength))
						.comparator(new HSortComparator(sortFieldSpecs, comparators, charset, collationKeys))
						.input(inputFilesAfterInrec)
						.output(new File(SortUtils.removeVDBPart(this.outputFiles.get(i)))).sort();
				} else { //No SORT operation to be performed
					// With no sort fields, records are copied in input order, passing through
					// common INREC and include/omit.
					copyToOutputWithOperations(this.inputFiles, this.outputFiles.get(i), this.recordLength, inRecLength, this.isCommonInclude, this.commonIncludeConditions);
				}
				if(this.isCommonSum) {
					// SUM reads the output just written and overwrites it with the summed records.
					List<byte[]> summedRecords = SortUtils.getSummedRecords(this.outputFiles.get(i), inRecLength, commonParsedSumFields, this.sortFieldSpecs);
					copyToOutputFile(summedRecords, this.outputFiles.get(i));
				}
				if(this.commonParsedOutRecFields != null &&  !this.commonParsedOutRecFields.isEmpty()){
					// Common OUTREC rewrites the output in place and stores the new record length
					// in outRecLength.
					manipulateOutputFileWithOUTRECFields(this.outputFiles.get(i), this.commonParsedOutRecFields, inRecLength[0], outRecLength);
				}
			}
			
			// The second pass reads records at the post-INREC length, or at the OUTREC length when
			// common OUTREC fields were applied.
			int length = inRecLength[0];
			if(this.commonParsedOutRecFields != null && !this.commonParsedOutRecFields.isEmpty()){
				length = outRecLength[0];
				this.outputRecordLength = length;
			}
			if(outputFiles.size() > 1){
				// Runs only with several outputs and stops at the number of OUTFIL divisions, so
				// outputs beyond that keep their first-pass content.
				for (int i = 0 ; i < outputFiles.size() && i < includeConditions.size(); i++){
					int currentOutputFileIndex = i;
					collationKeys = SortUtils.getCollationKeysForEachSortField(this.outputFiles.get(currentOutputFileIndex), length, sortFieldSpecs, charset);
					if (!sortFieldSpecs.isEmpty()) {
						Sorter.serializer(Serializer.fixedSizeRecord(length))
						.comparator(new HSortComparator(sortFieldSpecs, comparators, charset, collationKeys))
						.input(this.outputFiles.get(currentOutputFileIndex))
						.filter(record -> SortUtils.isConditionApplied(record,
								includeConditions.get(currentOutputFileIndex),
								isInclude.get(currentOutputFileIndex),
								charset))
								.output(this.outputFiles.get(currentOutputFileIndex)).sort();
					} else { // No need to invoke BigSorter if there's no SORTF/MERGE/SORT field
						// The single-file overload passes an empty length array, so INREC is not
						// applied a second time.
						copyToOutputWithOperations(this.outputFiles.get(currentOutputFileIndex), length, isInclude.get(currentOutputFileIndex), includeConditions.get(currentOutputFileIndex));
					}

					if(this.containsOutRec.get(currentOutputFileIndex)){
						// Division OUTREC runs after filtering and reads records at the
						// second-pass length.
						manipulateOutputFileWithOUTRECFields(this.outputFiles.get(currentOutputFileIndex), this.parsedOutRecFields.get(currentOutputFileIndex), length, outRecLength);
					}
				}
			}
		} catch (IOException | IllegalArgumentException e) {
			Utils.log(false, "HCI250E", e.getMessage());
			this.utilRC = 8;
			System.exit(this.utilRC);
		}
		return this;
	}
	
	public HSORT printStatistics(){
		// Counts are derived from file sizes: 800 input bytes with recordLength 80 gives 10
		// records read; with a zero length the byte total is reported as the count.
		long recordsReadBytes = getFilesSummedSize(this.inputFiles);
		long recordsOutputBytes = getFilesSummedSize(this.outputFiles);
		this.recordsRead = recordLength > 0 ? (recordsReadBytes / recordLength) : recordsReadBytes;
		this.recordsOutput = outputRecordLength > 0 ? (recordsOutputBytes / outputRecordLength) : recordsOutputBytes;
		SortUtils.logStatistics(name, recordsReadBytes, recordsRead, recordsOutputBytes, recordsOutput, recordLength, outputRecordLength);
		return this;
	}
	
	public HSORT writeToVSAMOnCondition(){
		try {
			// Uses outputRecordLength, so it must run after invokeBigSorter has settled the final
			// length.
			SortUtils.writeOutputToVSAMFileOnCondition(this.outputFiles, this.outputRecordLength, this.outDCBs, writeToVSAM);
		} catch (IOException | SQLException e){
			Utils.log(false, "HCI250E", e.getMessage());
			this.utilRC = 8;
			System.exit(this.utilRC);
		}
		return this;
	}
	
	public int writeToDCB(){
		for (DCB dcb: this.outDCBs){
			// Every output DCB is saved with the final output record length as its LRECL.
			dcb.setLrecl(outputRecordLength);
			dcb.saveDCB();
		}
		return this.utilRC;
	}
	
	public static void main(String[] argv) throws FileNotFoundException, IOException {
		int utilRC = 0;
		String lic = HCILicensing.LicenseCheck("hpaas-srt-rts",1, false);
		// A non-empty string from the license check is the failure message; the job ends with
		// return code 16.
		if (lic.compareTo("") != 0) {
			utilRC = 16;
			Utils.log(true, "HCI001E", lic);
			System.exit(utilRC);
		}
		Utils.parseArgs(argv);
		// When loadUtilProperties returns false, mergeUtilPropertiesWithSystem is called instead.
		if(!Utils.loadUtilProperties("deploy", true)) {
			Utils.mergeUtilPropertiesWithSystem();
		}
		Charset charset = EBPConfig.getDefaultJobCharset();
		if (charset == null) {
			charset = StandardCharsets.UTF_8;
		}
		Utils.SYSPRINT = Utils.setupDD("SYSTSPRT", System.out);
		Utils.welcome("HSORT");
		HashMap<String, String> dds = Utils.getDDNames();
		if (dds == null) {
			Utils.log(false, "HCI259E", "Error: Cannot get DD names!");
			utilRC = 8;
			System.exit(utilRC);
		}
		List<String> sysinDataList = null;
		try {
			sysinDataList = SortUtils.readSysinData();
			// Unsupported options are stripped before checkForErrors, so they are never reported
			// as errors.
			sysinDataList = filterUnsupportedSortOptions(sysinDataList);
			// Checking JCL errors in input data, True if there are no errors.
			boolean noJCLErrors = SortUtils.checkForErrors(sysinDataList);
			if (!noJCLErrors) {
				utilRC = 8;
				System.exit(utilRC);
			}
		} catch (IOException e) {
			Utils.log(false, "HCI258E", "Error: Cannot read system input!");
			utilRC = 16;
			System.exit(utilRC);
		}
		// Guards the case where reading returned null without throwing.
		if (sysinDataList == null) {
			Utils.log(false, "HCI258E", "Error: Cannot read system input!");
			utilRC = 16;
			System.exit(utilRC);
		}
		// A single sortin DCB with VS organization is enough to send the whole job through the
		// SQL-backed VSAMSORT path instead of the file chain.
		boolean isInputVSAM = checkIfInputIsVSAM(dds);
		if(isInputVSAM) {
			utilRC = performVSAMSORT(charset, sysinDataList);
		} else {
			HSORT hsort = new HSORT(charset, dds, sysinDataList);
			utilRC = hsort.setUpParametersForSort()
					.parseSysIn()
					.invokeBigSorter()
					.printStatistics()
					.writeToVSAMOnCondition()
					.writeToDCB();
		}
		Utils.log(false, "HCI257I", name, utilRC);
		Utils.goodBye(name, utilRC);
		System.exit(utilRC);
	}
	
	private static boolean checkIfInputIsVSAM(HashMap<String, String> dds) {
		// Having no sortin DD ends the JVM with return code 8 before any DCB is read.
		List<String> inputDSNPaths = getInputOutputDSNs(dds, "sortin");
		List<DCB> inDCBs = new ArrayList<DCB>();
		if(inputDSNPaths.isEmpty()){
			int utilRC = 8;
			Utils.log(true, "HCI001E", "Error: No DSN path specified.");
			System.exit(utilRC);
		}
		inDCBs = SortUtils.getInOutDCBs(inputDSNPaths);
		
		for (DCB dcb: inDCBs){
			if (dcb.isOrganization(DCB.Organization.VS)){
				return true;
			}
		}
		return false;
	}
	
	
	private static String getDatabaseNameFromSortin() {
		String filepath = Utils.getDSNPathStartingWith("sortin");
		// The database name is the sortin file name lowercased with dots replaced, for example
		// "/data/MY.FILE" becomes "my_file".
		return Paths.get(filepath).getFileName().toString().toLowerCase().replace(".", "_");
	}

	private static int performVSAMSORT(Charset charset, List<String> sysIN){
		String databaseName = getDatabaseNameFromSortin();
		String sortout = Utils.getDSNPath("sortout");
		File fileToWriteResults = new File(sortout);
		Connection conn = null;
		try {
			// A failed connection ends the JVM with return code 8; otherwise the connection is
			// handed to VSAMSORT, which produces the return code.
			conn = SortUtils.getSQLConnection();
		} catch (SQLException e) {
			int utilRC = 8;
			Utils.log(true, "HCI001E", "Error: Cannot establish connection to DB!");
			System.exit(utilRC);
		}
		VSAMSORT vsamsort = new VSAMSORT(charset, sysIN, databaseName, fileToWriteResults, conn);
		int utilRC = vsamsort
				.setUpDCB()
				.parseSysIn()
				.executePreparedStatement()
				.processResultFromQuery();
		return utilRC;
	}
	
	/**
	 * Matches DD names by case-insensitive prefix, for example "SORTOUT2" matches "sortout"; the
	 * result follows HashMap iteration order.
	 */
	private static List<String> getInputOutputDSNs(HashMap<String, String> dds, String type){
		Iterator<Map.Entry<String, String>> iter = dds.entrySet().iterator();
		String DSNPath = "";
		List<String> DSNs = new ArrayList<String>();
		while (iter.hasNext()) {
			Map.Entry<String, String> pairs = iter.next();
			String ddName = pairs.getKey();
			String path = pairs.getValue();
			if(getBlacklistedDDS().contains(ddName)){
				continue;
			}
			if(ddName.toLowerCase().startsWith(type)){
				DSNPath = getDSNPath(ddName, path);
				DSNs.add(DSNPath);
			}
		}
		return DSNs;
	}
	
	private static List<String> getBlacklistedDDS(){
		// Only these two exact spellings are skipped.
		return Arrays.asList("SORTLIB", "sortlib");
	}
	
	/**
	 * Retrieves the parameters for SORT from the beginning of a SYSIN file
	 * up until the first {@code OUTFIL FILES=} keyword
	 * @param sysInRead List of lines containing the SYSIN file content
	 * @return the common parameters for SORT (MERGE/SORT/SUM/etc.)
	 */
	private List<String> getCommonSysInRead(List<String> sysInRead){
		List<String> lines = new ArrayList<String>();
		for(String line: sysInRead){
			// The match is a substring test, so the common part ends at any line containing the
			// keyword, wherever it appears.
			if(line.contains("OUTFIL FILES=")) break;
			lines.add(line);
		}
		return lines;
	}
	
	/**
	 * Splits the SYSIN file into parts, one for each {@code OUTFIL FILES=x} keyword.
	 * Each part holds the text after the first comma of the {@code OUTFIL FILES=x} line
	 * and the following INCLUDE/OMIT/INREC/OUTREC/SUM lines, up to the next {@code OUTFIL} keyword
	 * @param sysInRead List of lines containing the SYSIN file content
	 * @return the corresponding list of parts, each of them being a list of lines
	 */
	private List<List<String>> getOutFilDivisionSysIn(List<String> sysInRead){
		List<List<String>> outFilDivision = new ArrayList<List<String>>();
		for(int i = 0 ; i < sysInRead.size(); i++){
			if(sysInRead.get(i).contains("OUTFIL FILES=")){
				List<String> outFilLines = new ArrayList<String>();
				// With no comma, indexOf gives -1 and substring(0) is the whole line, which is why
				// the check below also requires a comma; "OUTFIL FILES=1,INCLUDE=X" yields "
				// INCLUDE=X".
				String outFilLine = sysInRead.get(i).substring(sysInRead.get(i).indexOf(',') + 1);
				if(sysInRead.get(i).indexOf(',') != -1 && !outFilLine.isEmpty()){
					outFilLines.add(" " + outFilLine);
				}
				// Steps past the OUTFIL line so the loop below examines only the lines that follow
				// it.
				i++;

				while(i < sysInRead.size()){
					if(sysInRead.get(i).contains("OUTFIL")){
						break;
					}
					// The first line without one of these keywords ends the division, even if
					// later lines would match.
					if(!sysInRead.get(i).contains("INCLUDE") && !sysInRead.get(i).contains("OMIT") && !sysInRead.get(i).contains("INREC")  && !sysInRead.get(i).contains("OUTREC")&& !sysInRead.get(i).contains("SUM")){
						break;
					}
					outFilLines.add(sysInRead.get(i));
					i++;
				}
				outFilDivision.add(outFilLines);
				i--; // We do this so on next iteration we evaluate the line with 'OUTFIL'
			}	
		}
		return outFilDivision;
	}
	
	/**
	 * Every input record is buffered in memory before the output is opened, which lets outFile be
	 * one of the inputs, as the single-file overload does.
	 */
	private void copyToOutputWithOperations(List<File> inputFiles, File outFile, int recLen, int[] inRecLength, boolean isInclude, List<IncludeCondition> includeConditions) throws IOException{
		List<byte[]> records = new ArrayList<byte[]>();
		for (File inputFile : inputFiles) {
			try (InputStream inputStream = new FileInputStream(inputFile);) {
				byte[] currentRecord = new byte[recLen];
				while (inputStream.read(currentRecord) != -1) {
					String record = new String(currentRecord, charset);
					byte[] newRecord;
					// A one-element length array marks the first pass, where common INREC applies;
					// a zero-length array passes records through unchanged.
					if(inRecLength.length == 1) {
						newRecord = SortUtils.manipulateRecord(record.getBytes(charset), this.commonParsedInRecFields, inRecLength, charset);
					}else {
						newRecord = record.getBytes(charset);
					}
					if (SortUtils.isConditionApplied(newRecord, includeConditions, isInclude, charset)) {
						records.add(newRecord);
					}
				}
			}
		}
		copyToOutputFile(records, outFile);
	}
	
	private void copyToOutputWithOperations(File file, int length, boolean isInclude, List<IncludeCondition> includeConditions) throws IOException {
		List<File> inputFiles = new ArrayList<File>();
		inputFiles.add(file);
		copyToOutputWithOperations(inputFiles, file, length, new int[0], isInclude, includeConditions);
	}
	
	/**
	 * Reads the whole file into memory before overwriting it, so input and output can be the same
	 * file.
	 */
	private void manipulateOutputFileWithOUTRECFields(File outputFile, List<String> parsedOutRecFields, int oldRecordLength, int[] newRecordLength) throws IOException{
		List<byte[]> outRecResult = new ArrayList<byte[]>();
		try (InputStream inputStream = new FileInputStream(outputFile);){
			byte[] currentRecord = new byte[oldRecordLength];
			while (inputStream.read(currentRecord) != -1) {
				String record = new String(currentRecord, charset);
				byte[] newRecord = SortUtils.manipulateRecord(record.getBytes(charset), parsedOutRecFields, newRecordLength, charset);
				outRecResult.add(newRecord);
			}
		}
		copyToOutputFile(outRecResult, outputFile);
	}

	private void copyToOutputFile(List<byte[]> result, File output) throws IOException{
		// Opening the stream truncates the file, so the old content must already be read.
		try (OutputStream os = new FileOutputStream(output);){
			for( byte[] record: result){
				os.write(record);
			}
			os.flush();
		}
	}
	
	private long getFilesSummedSize(List<File> files){
		long size = 0;
		for(File file: files){
			// File.length returns 0 for a file that does not exist, so missing files add nothing.
			size += file.length();
		}
		return size;
	}
	
	/**
	 * Removes a known protocol prefix from the path.
	 * @param ddName the DD name
	 * @param path the path, possibly starting with a protocol
	 * @return the path without the protocol
	 */
	private static String getDSNPath(String ddName, String path){
		// Gets the path by removing the Protocol in path.
		// Assumption: The Protocol ends with ":"
		// Example: Protocol:/path/to/file/fileName -> /path/to/file/fileName
		int idx = path.indexOf(':');
		if(idx != -1){
			String prot = "";
			prot = path.substring(0, idx + 1);
			ArrayList<String> protValues = new ArrayList<String>(Arrays.asList("EC:", "MF:", "MF3:", "MF8:", "ENV:", "REMOTE:", "CISAM:", "DISAM:", "EISAM:", "AS400:", "ACU:", "IBM:", "IBMV:", "IBMVB:", "IBMVBD:", "SYNC:", "VSQL:", "VDB:"));
			// Only the listed prefixes are stripped: "MF:/a/b" becomes "/a/b", while "C:/x" is
			// returned unchanged.
			if(protValues.contains(prot)){
				path = path.substring(idx + 1);
			}
		}
		return path;
	}
	
	private static List<String> filterUnsupportedSortOptions(List<String> lines) {
		List<String> result = new ArrayList<String>(lines.size());
		for(String line: lines){
			// JCL lines are kept unchanged
			if (!line.startsWith("//")) {
				line = filterUnsupportedSortOptions(line);
			}
			// Lines reduced to nothing come back as null and are dropped from the list.
			if (line != null){
				result.add(line);
			}
		}
		return result;
	}
	
	//Removes unsupported OPTION PRINT, WORK=, INPFIL statements and keywords from MERGE/SORT, OUTFIL statements
 	private static final Pattern[] inputPatternsToIgnore = { 
		Pattern.compile("^\\s*OPTION PRINT.*?$"),
		Pattern.compile(",?\\s*WORK=.*?$"),
		Pattern.compile("^\\s*INPFIL .*?$"),
		Pattern.compile("^\\s*(MERGE|SORT).*(?<remove>(ORDER=\\w+,)|(,ORDER=\\w+)|(\\sORDER=\\w+)).*$"),
		Pattern.compile("^\\s*OUTFIL .*?(?<remove>(BLKSIZE|BUFLIM|BUFOFF|CARDS|CLOSE|LRECL|OPEN|PAGES)=\\w+,?)"),
		Pattern.compile("^\\s*OUTFIL .*?(?<remove>(DISK|ESDS|EXIT|FREEOUT|KSDS|NOTPMK|OUTPUT|PRINT|PUNCH|REUSE|RRDS|SPAN|SYSLST|TAPE|TOL),?)"),
		Pattern.compile("^\\s*OUTFIL .*?(?<remove>,)\\s*$"),
		Pattern.compile("^\\s*OUTFIL\\s*$"),
	};
	
	/**
	 * Each pattern is applied repeatedly until it no longer matches; for "SORT
	 * FIELDS=(1,5,CH,A),ORDER=2", only the remove group ",ORDER=2" is cut, giving "SORT
	 * FIELDS=(1,5,CH,A)", while an "OPTION PRINT" line has no such group and is removed whole.
	 */
	protected static String filterUnsupportedSortOptions(String line) {
		if (line.length() > ACCEPTED_SYSIN_LINE_LENGTH) {
			line = line.substring(0, ACCEPTED_SYSIN_LINE_LENGTH);			
		}
		for (Pattern p : inputPatternsToIgnore) {
			Matcher m = p.matcher(line);
			while (m.find()) {
				String removeGroup = null;
				try {
					// Patterns without a "remove" group throw here; the empty catch leaves
					// removeGroup null so the whole match is cut.
					removeGroup = m.group("remove") ;
				} catch (IllegalArgumentException e) {}
				if (removeGroup != null && !"".equals(removeGroup)) {
					line = line.substring(0, m.start("remove")) + line.substring(m.end("remove"), line.length());
				} else {
					line = line.substring(0, m.start()) + line.substring(m.end(), line.length());
				}
				if (line.trim().isEmpty()) {
					// A line left blank is reported as null so the caller can drop it.
					return null;
				}
				// A new matcher is needed because the line changed; searching restarts from the
				// start of the shortened line.
				m = p.matcher(line);
			}
		}
		return line;
	}
	
	/**
	 * These counts stay 0 until printStatistics has run.
	 */
	public long getRecordsRead(){
		return this.recordsRead;
	}
	
	public long getRecordsOutput(){
		return this.recordsOutput;
	}
	
	public int getUtilRC(){
		return this.utilRC;
	}
}
