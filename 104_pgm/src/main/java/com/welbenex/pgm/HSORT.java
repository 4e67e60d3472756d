/*
 * Sorts or copies fixed-length records from SORTIN data sets, or from SYSIPT card data, into
 * SORTOUT files, following SYSIN control statements. main checks the license and loads the
 * properties. It sizes memory from the heap limit and keeps only SORTIN/SORTOUT DDs. It reads and
 * filters SYSIN and takes the charset from the first input DCB. If any input DCB has VS
 * organization, the job goes to VSAMSORT; otherwise main runs the fluent chain
 * setUpParametersForSort, parseSysIn, invokeBigSorter, printStatistics, writeToVSAMOnCondition and
 * writeToDCB, in that order, because each step reads fields the earlier ones set. Fatal errors are
 * logged and end the JVM with return code 16.
 */
package com.welbenex.pgm;

import com.github.davidmoten.bigsorter.Serializer;
import com.github.davidmoten.bigsorter.Sorter;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ecc.HCILicensing;
import com.welbenex.jcl.DCB;
import com.welbenex.jcl.DCBDB;
import com.welbenex.jcl.DCBFactory;
import com.welbenex.pgm.sort.IncludeCondition;
import com.welbenex.pgm.sort.SORTMessagingService;
import com.welbenex.pgm.sort.SORTSysInParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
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
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HSORT utility.
 * Supports multiple input files; only fixed-size records are supported.
 */
public class HSORT {
    /**
     * Utility name used in the welcome, statistics, return-code and goodbye messages.
     */
    public static final String name = "HSORT";

    public static final String EBCDIC_SIGN_FLAG = "EBCDIC";
    public static final String ASCII_SIGN_FLAG = "ASCII";
    /**
     * SYSIN lines are cut to this many columns before the unsupported-option patterns run on them.
     */
    private static final int ACCEPTED_SYSIN_LINE_LENGTH = 72;
    /**
     * Default limit of 4,000,000,000 bytes; main replaces it with the JVM's maximum heap when that
     * is known and copies it into SortUtils and VSAMSORT.
     */
    private static long MAX_MEMORY_SIZE = 4000000000L;
    /**
     * Added to the input file count when estimating sort memory: summed size × (files + 0.5), so
     * two input files totalling 200 MB give 200 × 2.5 = 500 MB.
     */
    static final double MEMORY_OFFSET = 0.5;

    /**
     * Return code handed back by writeToDCB; every error path sets it to 16 and exits at once.
     */
    private int utilRC = 0;

    /**
     * Current record length; starts as the SYSIN length and becomes the post-INREC length during
     * the first sort pass.
     */
    private int recordLength;
    /**
     * Record length as declared in SYSIN, used to split input files and to count records read.
     */
    private int initialRecordLength;
    /**
     * Length after INREC or common OUTREC; written as LRECL into the output DCBs and used for
     * output statistics.
     */
    private int outputRecordLength;
    private Charset charset;
    /**
     * Set by printStatistics and writeToVSAMOnCondition from input byte totals; invokeBigSorter
     * passes its current value to the collation-key decision.
     */
    private long recordsRead;
    private long recordsOutput;

    /**
     * True when the common condition keeps matching records (INCLUDE) and false when it drops them
     * (OMIT).
     */
    private boolean isCommonInclude;
    private boolean isCommonSum;
    private boolean loggingOn;
    private boolean isOutputPUNCH;

    /**
     * DD name to path map; main leaves only SORTIN* and SORTOUT* entries in it.
     */
    private HashMap<String, String> dds;
    private List<File> inputFiles;
    private List<File> outputFiles;
    private List<String> sysIn;
    /**
     * One flag per output DCB; isAnyVSAM scans it, so it must be filled before printStatistics
     * runs.
     */
    private List<Boolean> writeToVSAM;

    private List<UtilsParser.SortFieldSpec> sortFieldSpecs;
    private List<FieldComparator> comparators;
    /**
     * One condition list per OUTFIL group, parallel to isInclude, containsOutRec and
     * parsedOutRecFields; an entry may be null when the group has no INCLUDE/OMIT.
     */
    private List<List<IncludeCondition>> includeConditions;
    private List<List<String>> parsedOutRecFields;
    private List<String> commonParsedInRecFields;
    private List<String> commonParsedSumFields;
    private List<IncludeCondition> commonIncludeConditions;
    private List<String> commonParsedOutRecFields;
    private List<Boolean> isInclude;
    private List<Boolean> containsOutRec;
    private List<DCB> outDCBs;
    /**
     * One collation-key map per sort field, rebuilt before each sort.
     */
    private List<HashMap<String, CollationKey>> collationKeys;
    private Utils.Disp disposition;

    /**
     * Stores the run settings and echoes the charset and commands; no parsing or file access
     * happens here.
     */
    public HSORT(Charset charset, HashMap<String, String> dds, List<String> sysIn, boolean loggingOn) {
        this.charset = charset;
        this.dds = dds;
        this.sysIn = sysIn;
        this.loggingOn = loggingOn;
        SORTMessagingService.printCharset(charset);
        SORTMessagingService.printCommands(sysIn);
    }

    /**
     * Collects input and output files from the DDs, adds a temporary SYSIPT input file when SYSIN
     * asks for it, and swaps all outputs for the punch file when an OUTFIL PUNCH statement is
     * found. It then builds the output DCBs from the SORTOUT DSN paths. A missing input, punch
     * card or output path ends the run with 16.
     */
    public HSORT setUpParametersForSort(List<String> fullSystemIn) throws IOException {
        inputFiles = new ArrayList<>();
        outputFiles = new ArrayList<>();
        SortUtils.getInputOutputFiles(dds, inputFiles, outputFiles);

        boolean isSYSIPTasINPUT = SortUtils.checkIfSYSIPTasINPUT(sysIn);
        if (isSYSIPTasINPUT) {
            SORTMessagingService.printToSystemOut("Input data is taken from SYSIPT.");
            List<String> sysiptData = SortUtils.getSYSIPTdata(fullSystemIn);
            // Relative to the working directory and removed when the JVM exits, so the card data
            // lives only for this run.
            File sysiptTemp = new File("sysipt.txt");
            sysiptTemp.deleteOnExit();

            // Non-zero length means card lines are stored as fixed-size records; zero writes them
            // through the charset as plain lines.
            int recordLength = SORTSysInParser.getRecordLength(sysIn);
            if (recordLength != 0) {
                SortUtils.storeToFixedFile(sysiptData,recordLength, sysiptTemp, loggingOn);
            } else {
                SortUtils.writeToFile(sysiptData, sysiptTemp, charset, loggingOn);
            }
            inputFiles.add(sysiptTemp);
        }
        else {
            // Without SYSIPT, at least one SORTIN file is required.
            if (inputFiles.isEmpty()) {
                utilRC = 16;
                Utils.log(true, "HCI001E", new Object[]{"Error: No input DSN path specified."});
                System.exit(utilRC);
            }
        }

        // checks whether output is PUNCH
        if (SortUtils.isConditionFound(fullSystemIn, "OUTFIL PUNCH", true)) {
            SORTMessagingService.printToSystemOut("Output is PUNCH. Searching for PUNCH card...");
            isOutputPUNCH = true;
            // Needed because the punch file replaces the SORTOUT files.
            String punchFilePath = getPunchFilePath();
            if (punchFilePath != null) {
                // the PUNCH file replaces all other output files
                SORTMessagingService.printToSystemOut("PUNCH card is found.");
                outputFiles.clear();
                outputFiles.add(new File(punchFilePath));
            }
            else {
                utilRC = 16;
                Utils.log(true, "HCI001E", new Object[]{"Error: No PUNCH card found."});
                System.exit(utilRC);
            }

        }

        SORTMessagingService.printInputOutput(inputFiles, outputFiles);

        // For a PUNCH run this list can be empty while outputFiles is not, so the error needs both
        // to be empty.
        List<String> DSNPath = getInputOutputDSNs(dds, "sortout");

        if (DSNPath.isEmpty() && outputFiles.isEmpty()) {
            utilRC = 16;
            Utils.log(true, "HCI001E", new Object[]{"Error: No output DSN path specified."});
            System.exit(utilRC);
        } else {
            outDCBs = SortUtils.getInOutDCBs(DSNPath);
        }

        // Computed from the DCBs, one flag per output DSN; later VSAM output and the statistics
        // skip depend on it.
        writeToVSAM = SortUtils.shouldWriteToVSAM(outDCBs);
        disposition = Utils.getDisp("sortout");
        if (outDCBs != null && !outDCBs.isEmpty()) SORTMessagingService.printOutputRecordType(outDCBs.get(0));
        if (isAnyVSAM())  SORTMessagingService.printDisposition(disposition);
        return this;
    }

    /**
     * Two-step property lookup: the first property holds the name of a second property whose value
     * is the punch file path. Returns null if either one is missing or empty.
     */
    private String getPunchFilePath() {
        // vse_assgn_punch_cards names the system property that holds the punch file path
        String punchCard = System.getProperty("vse_assgn_punch_cards");
        if (punchCard == null || punchCard.isEmpty()) {
            return null;
        }
        else {
            String punchFilePath = System.getProperty(punchCard);
            if (punchFilePath == null || punchFilePath.isEmpty()) {
                return null;
            }
            else {
                return punchFilePath;
            }
        }
    }

    /**
     * Splits SYSIN into a common part, before the first OUTFIL FILES= line, and OUTFIL groups. It
     * reads the record length, sort fields, common INCLUDE/OMIT, INREC, OUTREC and SUM from the
     * common part. The per-group lists are filled only when there are at least two groups. A parse
     * error exits with 16.
     */
    public HSORT parseSysIn() {
        SORTMessagingService.printToSystemOut("Start parsing system input...");
        isInclude = new ArrayList<>();
        containsOutRec = new ArrayList<>();
        includeConditions = new ArrayList<>();
        parsedOutRecFields = new ArrayList<>();
        isCommonInclude = true;
        isCommonSum = false;
        try {
            List<List<String>> dividedByOutFilSysIn = getOutFilDivisionSysIn(sysIn);

            // With no OUTFIL group the whole SYSIN counts as one group; a single group never
            // reaches the per-group loop.
            if (dividedByOutFilSysIn.isEmpty()) {
                dividedByOutFilSysIn.add(sysIn);
            }

            recordLength = SORTSysInParser.getRecordLength(sysIn);
            initialRecordLength = recordLength;
            outputRecordLength = recordLength;
            // An empty list means no SORT fields, and invokeBigSorter then copies instead of
            // sorting.
            sortFieldSpecs = SortUtils.getSortFieldSpecs(SORTSysInParser.getSortExpressions(sysIn));

            List<String> commonSysInRead = getCommonSysInRead(sysIn);
            commonIncludeConditions = SORTSysInParser.parseIncludeCondition(commonSysInRead);
            // OMIT switches the common mode to exclusion only when a condition was actually
            // parsed.
            if (commonIncludeConditions != null && SortUtils.isConditionFound(commonSysInRead, "OMIT")) {
                isCommonInclude = false;
            }
            if (SortUtils.isConditionFound(commonSysInRead, "OUTREC")) {
                commonParsedOutRecFields = SORTSysInParser.getFieldsFor(commonSysInRead, "OUTREC");
            }
            if (SortUtils.isConditionFound(commonSysInRead, "INREC")) {
                commonParsedInRecFields = SORTSysInParser.getFieldsFor(commonSysInRead, "INREC");
            }
            if (SortUtils.isConditionFound(commonSysInRead, "SUM")) {
                isCommonSum = true;
                commonParsedSumFields = SORTSysInParser.getFieldsFor(commonSysInRead,"SUM");
            }

            if (dividedByOutFilSysIn.size() > 1) {
                // Walks the groups from last to first, so entry 0 of each per-group list holds the
                // last OUTFIL group's settings.
                for (int i = dividedByOutFilSysIn.size() - 1; i >= 0; i--) {
                    List<String> outFilSysIn = dividedByOutFilSysIn.get(i);
                    boolean isIncludeCurrent = true;
                    boolean containsOutRecCurrent = false;
                    List<IncludeCondition> includeCondition = SORTSysInParser.parseIncludeCondition(outFilSysIn);

                    if (includeCondition != null && SortUtils.isConditionFound(outFilSysIn, "OMIT")) {
                        isIncludeCurrent = false;
                    }
                    includeConditions.add(includeCondition);
                    isInclude.add(isIncludeCurrent);

                    // A null placeholder keeps parsedOutRecFields the same length as the other
                    // per-group lists.
                    if (SortUtils.isConditionFound(outFilSysIn, "OUTREC")) {
                        containsOutRecCurrent = true;
                        List<String> parsedOutRecField = SORTSysInParser.getFieldsFor(outFilSysIn, "OUTREC");
                        parsedOutRecFields.add(parsedOutRecField);
                    }
                    else {
                        parsedOutRecFields.add(null);
                    }
                    containsOutRec.add(containsOutRecCurrent);
                }
            }
        } catch (IllegalArgumentException iae) {
            Utils.log(true, "HCI001E", new Object[]{iae.getMessage()});
            SORTMessagingService.printToSystemOut("Error: " + iae.getMessage());
            utilRC = 16;
            System.exit(utilRC);
        }
        SORTMessagingService.printToSystemOut("Finished parsing system input");
        SORTMessagingService.printInputLength(recordLength);
        return this;
    }

    /**
     * The first pass runs once per output file. It sorts every input into that output with the
     * external sorter, after common INCLUDE/OMIT and INREC, or copies when there are no sort
     * fields. Then it applies SUM and common OUTREC in place. When there are several outputs, a
     * second pass rewrites each one in place with its own OUTFIL filter and OUTREC.
     */
    public HSORT invokeBigSorter() {
        try {
            SORTMessagingService.printToSystemOut("Start sorting...");
            // One-element arrays let SortUtils and the helpers return the lengths changed by INREC
            // and OUTREC.
            int[] inRecLength = new int[1];
            int[] outRecLength = new int[1];
            inRecLength[0] = outRecLength[0] = recordLength;

            //Sort the complete file and reformat (OUTREC) the entire output file
            for (int i = 0; i < outputFiles.size(); i++) {
                int currentOutputFileIndex = i;
                // The VDB part is removed from the path, and outputs whose path starts with VDB
                // are deleted at JVM exit.
                File outputFile = new File(SortUtils.removeVDBPart(outputFiles.get(currentOutputFileIndex)));
                String filePath = outputFiles.get(currentOutputFileIndex).getPath();
                if (filePath.startsWith("VDB")) {
                    outputFile.deleteOnExit();
                }

                if (!sortFieldSpecs.isEmpty()) {
                    // Reset for each output so INREC always starts from the original input length.
                    inRecLength[0] = initialRecordLength;
                    List<File> inputFilesAfterIncludeOmit = SortUtils.getInputFilesAfterIncludeOmit(inputFiles, initialRecordLength, commonIncludeConditions, isCommonInclude, charset, loggingOn);
                    // Writes filtered and reformatted copies of the inputs; these, not the
                    // originals, feed the sort.
                    List<File> inputFilesAfterInrec = SortUtils.getInputFilesAfterInrec(inputFilesAfterIncludeOmit, inRecLength, commonParsedInRecFields, charset, loggingOn);

                    // The serializer must use the post-INREC length, or records would be split at
                    // the wrong offsets.
                    recordLength = inRecLength[0];

                    long memoryNeeded = (long) (getFilesSummedSize(inputFilesAfterInrec) * (inputFiles.size() + MEMORY_OFFSET));
                    // Decides from the memory estimate and recordsRead whether comparisons use
                    // precomputed collation keys; otherwise empty maps are used.
                    boolean collationKeysUsed = SortUtils.areCollationKeysUsed(memoryNeeded, recordsRead);


                    if (collationKeysUsed) {
                        collationKeys = SortUtils.getCollationKeysForEachSortField(inputFilesAfterInrec, recordLength, sortFieldSpecs, charset, loggingOn, recordsRead);
                    } else {
                        collationKeys = SortUtils.initEmptyCollationKeys(sortFieldSpecs.size());
                    }
                    comparators = SortUtils.getSortFieldComparators(sortFieldSpecs, charset, collationKeysUsed);

                    SORTMessagingService.printToSystemOut("Perform actual sort");
                    // A fixed-size record serializer means every file read must hold a whole
                    // number of recordLength-byte records.
                    Sorter
                            .serializer(Serializer.fixedSizeRecord(recordLength))
                            .comparator(new HSortComparator(sortFieldSpecs, comparators, charset, collationKeys))
                            .input(inputFilesAfterInrec)
                            .output(outputFile)
                            .sort();
                    // Record count is derived from bytes: a 4,000-byte output with 80-byte records
                    // logs 50.
                    SORTMessagingService.logWrittingRecordsToFile(outputFile.length() / recordLength, outputFile.getName(), true);
                }

                else {
                    // copy the records of all input files into one output file
                   copyToOutputWithOperations(inputFiles, outputFile, recordLength, inRecLength, isCommonInclude, commonIncludeConditions);
                }

                if (isCommonSum) {
                    SORTMessagingService.printToSystemOut("Perform SUM");
                    // Reads the sorted output with the post-INREC length and merges records by the
                    // SUM fields, using the sign flag for numeric fields.
                    List<byte[]> summedRecords = SortUtils.getSummedRecords(outputFile, inRecLength, commonParsedSumFields, sortFieldSpecs, getSignFlag(charset));
                    copyToOutputFile(summedRecords, outputFile);
                }

                if (commonParsedOutRecFields != null && !commonParsedOutRecFields.isEmpty()) {
                    // Rewrites the output in place; outRecLength[0] receives the new length.
                    manipulateOutputFileWithOUTRECFields(outputFile, commonParsedOutRecFields, inRecLength[0], outRecLength);
                }
            }
            // Record length for the second pass: post-INREC, or post-OUTREC when a common OUTREC
            // reshaped the records.
            int length = inRecLength[0];
            outputRecordLength = length;
            if (commonParsedOutRecFields != null && !commonParsedOutRecFields.isEmpty()) {
                length = outRecLength[0];
                outputRecordLength = length;
            }

            //Generate the subset of records in the file and reformat (OUTREC) these records
            if (outputFiles.size() > 1) {
                for (int i = 0; i < outputFiles.size(); i++) {
                    int currentOutputFileIndex = i;
                    // Outputs without their own OUTFIL entry keep the result of the first pass.
                    if (currentOutputFileIndex >= includeConditions.size()) continue;
                    File outputFile = new File(SortUtils.removeVDBPart(outputFiles.get(currentOutputFileIndex)));
                    String filePath = outputFiles.get(currentOutputFileIndex).getPath();
                    if (filePath.startsWith("VDB")) outputFile.deleteOnExit();

                    // Here the estimate uses the already written output file, not the inputs.
                    long memoryNeeded = (long) (outputFile.length() * (inputFiles.size() + MEMORY_OFFSET));
                    if (SortUtils.areCollationKeysUsed(memoryNeeded, recordsRead))
                        collationKeys = SortUtils.getCollationKeysForEachSortField(outputFile, length, sortFieldSpecs, charset, loggingOn, recordsRead);
                    else collationKeys = SortUtils.initEmptyCollationKeys(sortFieldSpecs.size());

                    if (!sortFieldSpecs.isEmpty()) {
                        Sorter
                                .serializer(Serializer.fixedSizeRecord(length))
                                .comparator(new HSortComparator(sortFieldSpecs, comparators, charset, collationKeys))
                                .input(outputFile)
                                .filter(buffer -> SortUtils.isConditionApplied(buffer, includeConditions.get(currentOutputFileIndex), isInclude.get(currentOutputFileIndex), charset))
                                .output(outputFile)
                                .sort();
                        // Counts with outputRecordLength, which equals length at this point.
                        SORTMessagingService.logWrittingRecordsToFile(outputFile.length() / outputRecordLength, outputFile.getName(), true);
                    }

                    else {
                        // copy the records of the file into itself, with included or omitted records according to condition omit
                        copyToOutputWithOperations(outputFile, length, isInclude.get(currentOutputFileIndex), includeConditions.get(currentOutputFileIndex));
                    }

                    if (containsOutRec.get(currentOutputFileIndex)) {
                        // Only groups flagged in containsOutRec have a non-null field list.
                        manipulateOutputFileWithOUTRECFields(outputFile, parsedOutRecFields.get(currentOutputFileIndex), length, outRecLength);
                    }
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            Utils.log(false, "HCI250E", new Object[]{e.getMessage()});
            SORTMessagingService.printToSystemOut("Error: " + e.getMessage());
            utilRC = 16;
            System.exit(utilRC);
        }
        SORTMessagingService.printToSystemOut("Finish sorting");
        return this;
    }

    /**
     * Counts records from byte totals: 800 input bytes with an 80-byte initial length gives 10
     * read, and output bytes are divided by outputRecordLength. The step is skipped entirely when
     * any output goes to VSAM.
     */
    public HSORT printStatistics() {
        if (!isAnyVSAM()) {
            SORTMessagingService.printToSystemOut("Printing statistics..");
            long recordsReadBytes = getFilesSummedSize(inputFiles);
            long recordsOutputBytes = getFilesSummedSize(outputFiles);
            recordsRead = recordLength > 0 ? recordsReadBytes / initialRecordLength : recordsReadBytes;
            recordsOutput = outputRecordLength > 0 ? recordsOutputBytes / outputRecordLength : recordsReadBytes;
            SortUtils.logStatistics(name, recordsReadBytes, recordsRead, recordsOutputBytes, recordsOutput, initialRecordLength, outputRecordLength);
        }
        return this;
    }

    public HSORT writeToVSAMOnCondition() {
        try {
            long recordsReadBytes = getFilesSummedSize(inputFiles);
            // Recomputed here because printStatistics is skipped for VSAM output, and the VSAM
            // writer needs the count.
            recordsRead = initialRecordLength > 0 ? recordsReadBytes / initialRecordLength : recordsReadBytes;

            if (!isOutputPUNCH) {
                // Batch size for inserts comes from a system property, defaulting to 1 when unset.
                int batchSize = Optional.ofNullable(System.getProperty("sql.file.useBatchInsert.batchSize"))
                        .map(Integer::new)
                        .orElse(1);
                // Writes only the outputs flagged in writeToVSAM, honoring the SORTOUT
                // disposition; a PUNCH run never writes to VSAM.
                SortUtils.writeOutputToVSAMFileOnCondition(outputFiles, outputRecordLength, outDCBs, writeToVSAM, disposition, recordsRead, charset, batchSize, loggingOn);
            }
        } catch (IOException | SQLException e) {
            Utils.log(false, "HCI250E", new Object[]{e.getMessage()});
            utilRC = 16;
            System.exit(utilRC);
        }
        return this;
    }

    /**
     * Last step of the chain: stamps each output DCB with the final record length and saves it,
     * then returns the run's return code. A PUNCH run leaves the DCBs untouched.
     */
    public int writeToDCB() {
        if (!isOutputPUNCH) {
            SORTMessagingService.printToSystemOut("Writing to .dcb...");
            for (DCB dcb : outDCBs) {
                dcb.setLrecl(outputRecordLength);
                dcb.saveDCB();
            }
        }
        return utilRC;
    }

    public static void main(String[] argv) throws FileNotFoundException, IOException {
        int utilRC = 0;
        // get license for HSORT
        String licenseCheckResult = HCILicensing.LicenseCheck("hpaas-srt-rts", 1, false);
        // An empty result means the license is granted; any other text is the error message that
        // gets logged.
        if (licenseCheckResult.compareTo("") != 0) {
            utilRC = 16;
            Utils.log(true, "HCI001E", new Object[]{licenseCheckResult});
            System.exit(utilRC);
        }

        Utils.parseArgs(argv);
        // Loads the deploy properties; when that fails, the utility properties are merged with the
        // system properties instead.
        if (!Utils.loadUtilProperties("deploy", true)) Utils.mergeUtilPropertiesWithSystem();
        boolean loggingOn = EBPConfig.isHSORTLoggingOn();

        // Only prints the -Xmx digits scaled down by 1000, so -Xmx4096m shows as 4 GB and -Xmx4g
        // shows as 0.
        long xmxValue = getXmxFromArguments(ManagementFactory.getRuntimeMXBean().getInputArguments());
        // The heap maximum is -1 when undefined, and the 4 GB default then stays.
        long memorySize = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax();
        if (xmxValue != -1) {
            SORTMessagingService.printToSystemOut(String.format("The maximum size of the memory allocation pool is %d GB", xmxValue / 1000));
        }
        if (memorySize != -1) {
            MAX_MEMORY_SIZE = memorySize;
            SortUtils.MAX_MEMORY_SIZE = MAX_MEMORY_SIZE;
        }
        // Integer division, so a 7,500,000,000-byte heap reports 7 GB.
        SORTMessagingService.printToSystemOut(String.format("HSORT is using a maximum of %d GB of memory", MAX_MEMORY_SIZE / 1000000000L));

        Utils.SYSPRINT = Utils.setupDD("SYSTSPRT", System.out);
        Utils.welcome(name);

        HashMap<String, String> dds = Utils.getDDNames();
        if (dds == null) {
            Utils.log(false, "HCI259E", new Object[]{"Error: Cannot get DD names!"});
            utilRC = 16;
            System.exit(utilRC);
        }

        // extract only SORT related DDs
        List<String> ddNames = new ArrayList<>(dds.keySet());
        for (String ddNamesKey : ddNames) {
            if (!ddNamesKey.toUpperCase().startsWith("SORTIN") && !ddNamesKey.toUpperCase().startsWith("SORTOUT")) {
                dds.remove(ddNamesKey);
            }
        }

        List<String> inputDSNPaths = getInputOutputDSNs(dds, "sortin");

        // get associated SYSIN data
        List<String> sysinDataList = null;
        // keeps the full system input, needed for SYSIPT
        List<String> fullSystemIn = new ArrayList<>();
        try {
            // Also fills fullSystemIn with the complete input, which the SYSIPT handling needs
            // later.
            sysinDataList = SortUtils.readSysinData(fullSystemIn);
            sysinDataList = filterUnsupportedSortOptions(sysinDataList);

            // A false result means SYSIN errors were found, and the job ends with 16.
            boolean noJCLErrors = SortUtils.checkForErrors(sysinDataList);
            if (!noJCLErrors) {
                utilRC = 16;
                System.exit(utilRC);
            }
        } catch (IOException e) {
            Utils.log(false, "HCI258E", new Object[]{"Error: Cannot read system input!"});
            utilRC = 16;
            System.exit(utilRC);
        }
        if (sysinDataList == null) {
            Utils.log(false, "HCI258E", new Object[]{"Error: Cannot read system input!"});
            utilRC = 16;
            System.exit(utilRC);
        }
        DCB inDCB = null;
        if (!inputDSNPaths.isEmpty()) {
            // Only the first input DCB decides the DCB mode message and the charset.
            inDCB = SortUtils.getInOutDCBs(inputDSNPaths).get(0);
        }

        if (inDCB instanceof DCBDB) {
            SORTMessagingService.printToSystemOut("The job is running in Table DCB mode.");
        }
        else {
            SORTMessagingService.printToSystemOut("The job is running in File DCB mode.");
        }

        Charset charset = getCharsetFromDCB(inDCB);
        // Any single VS-organized input sends the whole job to the database-backed sort.
        boolean isInputVSAM = checkIfInputIsVSAM(dds);

        if (isInputVSAM) {
            utilRC = performVSAMSORT(charset, sysinDataList, loggingOn);
        }
        else {
            HSORT hsort = new HSORT(charset, dds, sysinDataList, loggingOn);
            utilRC = hsort.setUpParametersForSort(fullSystemIn)
                    .parseSysIn()
                    .invokeBigSorter()
                    .printStatistics()
                    .writeToVSAMOnCondition()
                    .writeToDCB();
        }
        SORTMessagingService.printRC(utilRC);
        Utils.log(false, "HCI257I", new Object[]{name, utilRC});
        Utils.goodBye(name, utilRC);
        System.exit(utilRC);
    }

    /**
     * Finds the first JVM argument containing "xmx" in any case and joins all its digits into a
     * number; returns -1 when there is no such argument.
     */
    private static long getXmxFromArguments(List<String> args) {
        long xmx = -1;
        for (String arg : args) {
            String currArg = arg.toLowerCase();
            if (currArg.contains("xmx")) {
                String numStr = currArg.replaceAll("[^0-9]", "");
                xmx = Long.parseLong(numStr);
                break;
            }
        }

        return xmx;
    }

    /**
     * With no DCB the ebp property dcb.DEFAULT-charset is tried and then ISO-8859-1. With a DCB,
     * only its own charset is used, falling back to ISO-8859-1 without consulting the property.
     */
    private static Charset getCharsetFromDCB(DCB dcb) {
        if (dcb == null) {
            SORTMessagingService.printToSystemOut("Charset isn't specified in the DCB. Searching in ebp.properties...");
            String propertyCharset = EBPConfig.getPropertyString("dcb.DEFAULT-charset");
            if (propertyCharset != null && !propertyCharset.isEmpty()) return getCharsetFromString(propertyCharset);
            SORTMessagingService.printToSystemOut("Charset isn't specified in ebp.properties. Going to use a default charset.");
            return StandardCharsets.ISO_8859_1;
        }
        else {
            String charset = dcb.getCharset();
            if (charset != null && !charset.isEmpty()) {
                return getCharsetFromString(charset);
            }
            else {
                SORTMessagingService.printToSystemOut("Charset isn't specified. Going to use a default charset.");
                return StandardCharsets.ISO_8859_1;
            }
        }
    }

    /**
     * Unknown or malformed charset names fall back to ISO-8859-1 instead of failing the job.
     */
    private static Charset getCharsetFromString(String charsetStr) {
        try {
            Charset charset = Charset.forName(charsetStr);
            return charset;
        } catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
            SORTMessagingService.printToSystemOut(String.format("Charset '%s' is not valid. Going to use a default charset.", charsetStr));
            return StandardCharsets.ISO_8859_1;
        }
    }

    private static boolean checkIfInputIsVSAM(HashMap<String, String> dds) {
        List<String> inputDSNPaths = getInputOutputDSNs(dds, "sortin");
        List<DCB> inDCBs = new ArrayList<>();
        
        if (inputDSNPaths.isEmpty()) {
            return false;
        }

        inDCBs = SortUtils.getInOutDCBs(inputDSNPaths);

        for (DCB dcb : inDCBs) {
            if (dcb.isOrganization(DCB.Organization.VS)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds the table name from the SORTIN file name: /data/MY.FILE.DAT becomes my_file_dat.
     */
    private static String getDatabaseNameFromSortin() {
        String filepath = Utils.getDSNPathStartingWith("sortin");
        return Paths.get(filepath).getFileName().toString().toLowerCase().replace(".", "_");
    }

    /**
     * Opens a database connection, exiting with 16 on failure, and runs VSAMSORT's own chain with
     * the memory limit; its result becomes the job's return code.
     */
    private static int performVSAMSORT(Charset charset, List<String> sysIN, boolean loggingOn) {
        String databaseName = getDatabaseNameFromSortin();
        String sortout = Utils.getDSNPath("sortout");
        File fileToWriteResults = new File(sortout);
        Connection conn = null;
        try {
            conn = SortUtils.getSQLConnection();
        } catch (SQLException e) {
            int utilRC = 16;
            Utils.log(true, "HCI001E", new Object[]{"Error: Cannot establish connection to DB!"});
            System.exit(utilRC);
        }
        VSAMSORT vsamsort = new VSAMSORT(charset, sysIN, databaseName, fileToWriteResults, conn, loggingOn);
        int utilRC = vsamsort.setUpDCB()
                .parseSysIn()
                .executePreparedStatement()
                .processResultFromQuery(MAX_MEMORY_SIZE);
        return utilRC;
    }

    /**
     * Collects paths for DDs whose lowercase name starts with type, skipping SORTLIB and stripping
     * any known access prefix. File DCB mode returns absolute paths, and table DCB mode keeps just
     * the last name element. For example, SORTOUT with MF:/data/out.dat gives /data/out.dat.
     */
    public static List<String> getInputOutputDSNs(HashMap<String, String> dds, String type) {
        Iterator<Map.Entry<String, String>> iter = dds.entrySet().iterator();
        String DSNPath = "";
        List<String> DSNs = new ArrayList<>();
        boolean isFileDCB = true;
        // The shared DCB instance decides the mode for every DSN in the list.
        DCB dcb = DCBFactory.getInstance();
        if (dcb instanceof DCBDB) {
            isFileDCB = false;
        }

        while (iter.hasNext()) {
            Map.Entry<String, String> pairs = iter.next();
            String ddName = pairs.getKey();
            String path = pairs.getValue();
            if (getBlacklistedDDS().contains(ddName)) {
                continue;
            }
            if (ddName.toLowerCase().startsWith(type)) {
                DSNPath = getDSNPath(ddName, path);
                String fileName;
                if (isFileDCB) {
                    fileName = new File(DSNPath).getAbsolutePath();
                } else {
                    fileName = new File(DSNPath).getName();
                }
                DSNs.add(fileName);
            }
        }
        return DSNs;
    }

    private static List<String> getBlacklistedDDS() {
          return Arrays.asList("SORTLIB", "sortlib");
    }

    // return lines in sysIn from the beginning up to the first OUTFIL FILES= line
    private List<String> getCommonSysInRead(List<String> sysInRead) {
        List<String> lines = new ArrayList<>();
        for (String line : sysInRead) {
            // Matches anywhere in the line; with no such line the whole SYSIN is returned.
            if (line.contains("OUTFIL FILES=")) {
                break;
            }
            lines.add(line);
        }
        return lines;
    }

    // for each OUTFIL FILES= line, return the text after its first comma and the following INCLUDE/OMIT/INREC/OUTREC/SUM lines
    private List<List<String>> getOutFilDivisionSysIn(List<String> sysInRead) {
        List<List<String>> outFilDivision = new ArrayList<>();
        for (int i = 0; i < sysInRead.size(); i++) {
            if (sysInRead.get(i).contains("OUTFIL FILES=")) {
                List<String> outFilLines = new ArrayList<>();

                // Without a comma, indexOf gives -1 and the substring is the whole line, hence the
                // comma check below. OUTFIL FILES=1,INCLUDE=(...) yields " INCLUDE=(...)".
                String outFilLine = sysInRead.get(i).substring(sysInRead.get(i).indexOf(',') + 1);
                if (sysInRead.get(i).indexOf(',') != -1 && !outFilLine.isEmpty()) {
                    outFilLines.add(" " + outFilLine);
                }

                i++;
                // A group ends at the next OUTFIL line or at the first line with none of the
                // listed keywords.
                while (i < sysInRead.size() && !sysInRead.get(i).contains("OUTFIL") &&
                        (sysInRead.get(i).contains("INCLUDE") || sysInRead.get(i).contains("OMIT") ||
                                sysInRead.get(i).contains("INREC") || sysInRead.get(i).contains("OUTREC") ||
                                sysInRead.get(i).contains("SUM"))) {
                    outFilLines.add(sysInRead.get(i));
                    i++;
                }
                outFilDivision.add(outFilLines);
                // Steps back so the outer loop's increment lands on the line that ended the group,
                // which may start the next OUTFIL group.
                i--;
            }
        }
        return outFilDivision;
    }

    /**
     * Reads each input in recLen-byte chunks through the charset, applies common INREC when
     * inRecLength has one element, and keeps records that pass the condition. Every record is held
     * in memory before the output is opened, so the output may be one of the inputs.
     */
    private void copyToOutputWithOperations(List<File> inputFiles, File outFile, int recLen, int[] inRecLength, boolean isInclude, List<IncludeCondition> includeConditions) throws IOException {
        List<byte[]> records = new ArrayList<>();
        SORTMessagingService.printToSystemOut("Perform COPY");
        for (File inputFile : inputFiles) {
            try (InputStream inputStream = new FileInputStream(inputFile)) {
                byte[] currentRecord = new byte[recLen];
                while (inputStream.read(currentRecord) != -1) {
                    // getBytes makes a new array, so kept records never share the reused read
                    // buffer.
                    String record = new String(currentRecord, charset);
                    byte[] newRecord;
                    if (inRecLength.length == 1) {
                        newRecord = SortUtils.manipulateRecord(record.getBytes(charset), commonParsedInRecFields, inRecLength, charset);
                    } else {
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

    /**
     * In-place filter of one file: an empty length array turns off INREC, leaving only the
     * INCLUDE/OMIT check.
     */
    private void copyToOutputWithOperations(File file, int length, boolean isInclude, List<IncludeCondition> includeConditions) throws IOException {
        List<File> inputFiles = new ArrayList<>();
        inputFiles.add(file);
        copyToOutputWithOperations(inputFiles, file, length, new int[0], isInclude, includeConditions);
    }

    /**
     * Reads the whole file into memory, reshapes each record with the OUTREC fields, and
     * overwrites the same file. newRecordLength[0] ends up holding the reshaped length.
     */
    private void manipulateOutputFileWithOUTRECFields(File outputFile, List<String> parsedOutRecFields, int oldRecordLength, int[] newRecordLength) throws IOException {
        SORTMessagingService.printToSystemOut("Perform OUTREC");
        List<byte[]> outRecResult = new ArrayList<>();

        try (InputStream inputStream = new FileInputStream(outputFile)) {
            byte[] currentRecord = new byte[oldRecordLength];
            while (inputStream.read(currentRecord) != -1) {
                String record = new String(currentRecord, charset);
                byte[] newRecord = SortUtils.manipulateRecord(record.getBytes(charset), parsedOutRecFields, newRecordLength, charset);
                outRecResult.add(newRecord);
            }
        }

        copyToOutputFile(outRecResult, outputFile);

        SORTMessagingService.printOutrecLength(newRecordLength[0]);
    }

    /**
     * Opening the stream truncates the file, so callers must have read it completely beforehand.
     */
    private void copyToOutputFile(List<byte[]> result, File output) throws IOException {
        try (OutputStream outputStream = new FileOutputStream(output)) {
            long recordsWritten = 0L;
            for (byte[] record : result) {
                outputStream.write(record);
                recordsWritten++;
                if (loggingOn) {
                    SORTMessagingService.logWrittingRecordsToFile(recordsWritten, output.getName(), false);
                }
            }
            outputStream.flush();
            if (loggingOn) {
                SORTMessagingService.logWrittingRecordsToFile(recordsWritten, output.getName(), true);
            }
        }
    }

    private long getFilesSummedSize(List<File> files) {
        long size = 0L;
        for (File file : files) {
            // A missing file adds 0, since File.length returns 0 for it.
            size += file.length();
        }
        return size;
    }

    /**
     * Strips a known access prefix up to its colon, so VDB:/x becomes /x, while an unknown prefix
     * such as C: leaves the path unchanged.
     */
    private static String getDSNPath(String ddName, String path) {
        int idx = path.indexOf(':');
        if (idx != -1) {
            String prot = path.substring(0, idx + 1);
            ArrayList<String> protValues = new ArrayList<>(Arrays.asList("EC:", "MF:", "MF3:", "MF8:", "ENV:", "REMOTE:", "CISAM:", "DISAM:",
                    "EISAM:", "AS400:", "ACU:", "IBM:", "IBMV:", "IBMVB:", "IBMVBD:", "SYNC:", "VSQL:", "VDB:"));
            if (protValues.contains(prot)) {
                path = path.substring(idx + 1);
            }
        }
        return path;
    }

    private static List<String> filterUnsupportedSortOptions(List<String> lines) {
        List<String> result = new ArrayList<>(lines.size());
        for (String line : lines) {
            // Lines starting with // pass through unfiltered; lines the filter empties come back
            // null and are dropped.
            if (!line.startsWith("//")) {
                line = filterUnsupportedSortOptions(line);
            }
            if (line != null) result.add(line);
        }
        return result;
    }

    /**
     * Patterns with a named group remove only that group's text, and the rest remove their whole
     * match.
     */
    private static final Pattern[] inputPatternsToIgnore = new Pattern[] {
            //Ignore all PRINT options
            Pattern.compile("^\\s*OPTION PRINT.*?$"),
            //Ignore WORK areas
            Pattern.compile(",?\\s*WORK=\\d+"),
            //Ignore INPFIL lines, unless they refer to SYSIPT
            Pattern.compile("^\\s*INPFIL .*?$"),
            //Ignore ORDER=xxxxx for MERGE or SORT
            Pattern.compile("^\\s*(MERGE|SORT).*(?<remove>(ORDER=\\w+,)|(,ORDER=\\w+)|(\\sORDER=\\w+)).*$"),
            //Ignore unsupported OUTFIL attributes
            Pattern.compile("^\\s*OUTFIL .*?(?<remove>(BLKSIZE|BUFLIM|BUFOFF|CARDS|CLOSE|LRECL|OPEN|PAGES)=\\w+,?)"),
            //Ignore OUTFIL destination and file type options
            Pattern.compile("^\\s*OUTFIL .*?(?<remove>(DISK|ESDS|EXIT|FREEOUT|KSDS|NOTPMK|OUTPUT|PRINT|PUNCH|REUSE|RRDS|SPAN|SYSLST|TAPE|TOL),?)"),
            //Remove a trailing comma from an OUTFIL line
            Pattern.compile("^\\s*OUTFIL .*?(?<remove>,)\\s*$"),
            // remove redundant OUTFIL statement which is left if omitted some attributes
            Pattern.compile("^\\s*OUTFIL\\s*$")
    };

    /**
     * Filter out a line with unsupported SORT commands
     */
    protected static String filterUnsupportedSortOptions(String line) {
        if (line.length() > ACCEPTED_SYSIN_LINE_LENGTH) {
            line = line.substring(0, ACCEPTED_SYSIN_LINE_LENGTH);
        }
        for (final Pattern p : inputPatternsToIgnore) {
            // The matcher is rebuilt on the changed line after each removal, so repeated options
            // are all stripped.
            for (Matcher m = p.matcher(line); m.find(); m = p.matcher(line)) {

                // Keep INPFIL lines that refer to SYSIPT.
                if (p.pattern().contains("INPFIL") && line.contains("SYSIPT")) {
                    return line;
                }

                String removeGroup = null;
                try {
                    // Asking for a group name the pattern lacks throws IllegalArgumentException,
                    // which here just means the whole match is removed.
                    removeGroup = m.group("remove");
                } catch (IllegalArgumentException iae) {
                    // named group not found
                }
                if (removeGroup != null && !"".equals(removeGroup)) {
                    line = line.substring(0, m.start("remove")) + line.substring(m.end("remove"), line.length());
                } else {
                    line = line.substring(0, m.start()) + line.substring(m.end(), line.length());
                }

                // A line left blank is dropped entirely, not kept as an empty statement.
                if (line.trim().isEmpty()) return null;
            }
        }
        return line;
    }

    public static String getSignFlag(Charset charset) {
        // Returns the ASCII flag for every charset.
        return ASCII_SIGN_FLAG;
    }

    /**
     * True if at least one output DCB is marked for VSAM writing.
     */
    private boolean isAnyVSAM() {
        for (Boolean isVSAM : writeToVSAM) {
            if (isVSAM) {
                return true;
            }
        }
        return false;
    }

    public long getRecordsRead() {
        return recordsRead;
    }

    public long getRecordsOutput() {
        return recordsOutput;
    }

    public int getUtilRC() {
        return utilRC;
    }
}
