/*
 * Runs a record sort utility from the command line. main checks a license, loads properties and
 * memory limits, keeps only the SORTIN, SORTOUT and SORTOF DD entries, reads and filters the
 * control statements, and picks a charset from the first input DCB or from the properties. When
 * any SORTIN DCB has VS organization the work goes to VSAMSORT over a database connection.
 * Otherwise an HSORT instance runs a fixed chain: setUpParametersForSort, parseSysIn, performSort,
 * printStatistics, writeToVSAMOnCondition, writeToDCB, each step reading fields the earlier ones
 * set. Record lengths travel between steps in instance fields and in one-element int arrays that
 * SortUtils helpers overwrite, and errors log a message and end the JVM with return code 16.
 */
package com.welbenex.pgm;

import com.github.davidmoten.bigsorter.Serializer;
import com.github.davidmoten.bigsorter.Sorter;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ecc.HCILicensing;
import com.welbenex.jcl.DCB;
import com.welbenex.jcl.DCBDB;
import com.welbenex.jcl.DCBFactory;
import com.welbenex.pgm.sort.SortMessagingService;
import com.welbenex.pgm.sort.SortSysInParser;
import com.welbenex.pgm.sort.SortUtils;
import com.welbenex.pgm.sort.comparators.FieldComparator;
import com.welbenex.pgm.sort.comparators.HSortComparator;
import com.welbenex.pgm.sort.conditions.IncludeCondition;
import com.welbenex.pgm.sort.fields.SortField;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.management.ManagementFactory;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Files;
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
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Heirloom Sort utility.
 */
public class HSORT {
    public static final String name = "HSORT";
    /**
     * Each control statement line is cut to this many characters before unsupported options are
     * stripped, so text past the 72nd character never reaches the parser.
     */
    private static final int ACCEPTED_SYSIN_LINE_LENGTH = 72;

    /**
     * The selected value is passed to SortUtils.getSummedRecords when SUM runs. It lives in the
     * static signFlag field, so the setters below change it for every HSORT in the JVM.
     */
    public enum SignFlag {
        EBCDIC_SIGN_FLAG, ASCII_SIGN_FLAG
    }

    // Max memory we can use, in bytes. Default is 4 GB,
    // replaced by the JVM's max heap size when that is known
    private static long MAX_MEMORY_SIZE = 4_000_000_000L;
    /**
     * Added to the input file count when estimating sort memory: estimate = summed bytes × (files
     * + 0.5). With 2 input files totalling 100,000,000 bytes the estimate is 250,000,000, which
     * SortUtils.areCollationKeysUsed weighs when deciding whether to prebuild collation keys.
     */
    static final double MEMORY_OFFSET = 0.5;

    /**
     * Every place that sets this to 16 also calls System.exit, so a chain that reaches writeToDCB
     * returns 0.
     */
    private int utilRC = 0;
    /**
     * Working record length. parseSysIn sets it from the statements. performSort resets it for
     * each output file, replaces it with the INREC length before sorting and with the OUTREC
     * length afterwards, and transformFixedSizeFileToLineSequential splits records on its current
     * value.
     */
    private int recordLength;
    /**
     * Record length before any INREC or OUTREC, used to turn input byte counts into record counts.
     * With 8,000 input bytes and length 80, 100 records are reported; a zero length reports the
     * byte count unchanged.
     */
    private int initialRecordLength;
    /**
     * Written to each output DCB as LRECL and used to count output records. performSort sets it to
     * the INREC length, or to the OUTREC length when common OUTREC fields exist.
     */
    private int outputRecordLength;
    private Charset charset;
    /**
     * Stays zero until printStatistics or writeToVSAMOnCondition derives it from the input file
     * sizes.
     */
    private long recordsRead;
    /**
     * Holds the count from the most recent copyToOutputFile call; printStatistics derives it from
     * output size only while it is still zero.
     */
    private long recordsOutput;

    /**
     * True unless the common statements parse into include conditions and also contain OMIT, in
     * which case those conditions pick records to drop.
     */
    private boolean isCommonInclude;
    /**
     * Set when a SUM statement appears before the first OUTFIL FILES= line; performSort then sums
     * records on each output file.
     */
    private boolean isCommonSum;
    private boolean loggingOn;
    /**
     * Set when the unfiltered system input contains OUTFIL PUNCH. The single output then comes
     * from the punch property, and the VSAM write and the DCB update are skipped.
     */
    private boolean isOutputPUNCH;

    /**
     * DD name to path entries, already reduced by main to names beginning with SORTIN, SORTOUT or
     * SORTOF.
     */
    private Map<String, String> dds;
    /**
     * Conditions keyed by output path, from OUTFIL INCLUDE statements in the common part. Null
     * when there are none, in which case the RDW copy passes null conditions.
     */
    private Map<String, List<IncludeCondition>> outfilIncludes;
    private List<File> inputFiles;
    private List<File> outputFiles;
    /**
     * Control statements after option filtering; lines beginning with // pass through unchanged.
     */
    private List<String> sysIn;
    /**
     * One flag per output DCB from SortUtils.shouldWriteToVSAM. isAnyVSAM reads it, so
     * setUpParametersForSort must run before printStatistics.
     */
    private List<Boolean> writeToVSAM;

    private List<SortField> sortFields;
    private List<FieldComparator> comparators;
    /**
     * Per-OUTFIL include conditions, null entries allowed. With more than one OUTFIL group these
     * four lists are filled from the last group to the first. handleDividedSysIn reads them by
     * output file index, so with n groups output file i uses group n-1-i.
     */
    private List<List<IncludeCondition>> includeConditions;
    private List<List<String>> parsedOutRecFields;
    private List<String> commonParsedInRecFields;
    private List<String> commonParsedSumFields;
    private List<IncludeCondition> commonIncludeConditions;
    private List<String> commonParsedOutRecFields;
    /**
     * Parallel to includeConditions: false where that group's conditions come with OMIT.
     */
    private List<Boolean> isInclude;
    /**
     * Parallel flags telling handleDividedSysIn whether parsedOutRecFields holds OUTREC fields at
     * the same index.
     */
    private List<Boolean> containsOutRec;
    /**
     * DCBs for the SORTOUT DSNs; writeToDCB rewrites LRECL on each of them.
     */
    private List<DCB> outDCBs;
    /**
     * One map per sort field from text to CollationKey. The maps are prebuilt from the data when
     * the memory estimate allows, otherwise they are the empty maps from initEmptyCollationKeys.
     * Both the main sort comparator and the OUTFIL re-sort read them.
     */
    private List<Map<String, CollationKey>> collationKeys;
    /**
     * Statement groups, one per OUTFIL FILES= line. When no such line exists the whole sysIn is
     * the only group, so a size above one means several OUTFIL groups.
     */
    private List<List<String>> dividedByOutFilSysIn;
    private Utils.Disp disposition;
    /**
     * Defaults to ASCII; see SignFlag.
     */
    private static SignFlag signFlag = SignFlag.ASCII_SIGN_FLAG;

    /**
     * Only stores settings and prints the charset and statements; no files are touched until
     * setUpParametersForSort.
     */
    public HSORT(Charset charset, Map<String, String> dds, List<String> sysIn, boolean loggingOn) {
        this.charset = charset;
        this.dds = dds;
        this.sysIn = sysIn;
        this.loggingOn = loggingOn;

        SortMessagingService.printCharset(charset);
        SortMessagingService.printCommands(sysIn);
    }

    /**
     * Resolves input and output files from the DD entries. It builds an input file from SYSIPT
     * data when the statements ask for it, and takes the single output from the punch property
     * when OUTFIL PUNCH is present. It then builds output DCBs from the SORTOUT DSNs and sets the
     * VSAM flags. Missing input, a missing punch card or missing output ends the run with 16.
     */
    public HSORT setUpParametersForSort(List<String> fullSystemIn) throws IOException {
        inputFiles = SortUtils.getInputFilesFromPassedDDCards(dds);
        outputFiles = SortUtils.getOutputFilesFromPassedDDCards(dds);

        // With SYSIPT as input, the data lines come from the full system input rather than from a
        // DD file.
        boolean isSYSIPTasINPUT = SortUtils.checkIfSYSIPTasINPUT(sysIn);
        if (isSYSIPTasINPUT) {
            SortMessagingService.printToSystemOut("Input data is taken from SYSIPT.");
            List<String> sysiptData = SortUtils.getSYSIPTdata(fullSystemIn);
            // A relative path, so the file lands in the working directory. performSort recognises
            // this exact name and treats the input as line sequential.
            File sysiptTemp = new File("sysipt.txt");
            sysiptTemp.deleteOnExit();
            // This local shadows the field, which parseSysIn sets later. A nonzero length stores
            // the data as fixed records; zero writes it as text lines in the charset.
            int recordLength = SortSysInParser.getRecordLength(sysIn);
            if (recordLength != 0) {
                SortUtils.storeToFixedFile(sysiptData, recordLength, sysiptTemp, loggingOn);
            } else {
                SortUtils.writeToFile(sysiptData, sysiptTemp, charset, loggingOn);
            }
            // The SYSIPT file is appended after any files taken from the DD entries.
            inputFiles.add(sysiptTemp);
        } else if (inputFiles.isEmpty()) {
            utilRC = 16;
            Utils.log(true, "HCI001E", new Object[]{"Error: No input DSN path specified."});
            System.exit(utilRC);
        }
        // If OUTFIL PUNCH, get the output path from the PUNCH card
        if (SortUtils.isConditionFound(fullSystemIn, "OUTFIL PUNCH", true)) {
            SortMessagingService.printToSystemOut("Output is PUNCH. Searching for PUNCH card...");
            // PUNCH is detected on the unfiltered fullSystemIn because
            // filterUnsupportedSortOptions strips PUNCH from the statements kept in sysIn.
            isOutputPUNCH = true;
            String punchFilePath = getPunchFilePath();
            if (punchFilePath != null) {
                SortMessagingService.printToSystemOut("PUNCH card is found.");
                // Every DD-derived output is replaced by the one punch file.
                outputFiles.clear();
                outputFiles.add(new File(punchFilePath));
            } else {
                utilRC = 16;
                Utils.log(true, "HCI001E", new Object[]{"Error: No PUNCH card found."});
                System.exit(utilRC);
            }
        }
        SortMessagingService.printInputOutput(inputFiles, outputFiles);
        // Output DCBs come from the SORTOUT DSNs, separately from outputFiles; the run fails here
        // only when both are empty.
        List<String> DSNPath = getInputOutputDSNs(dds, "sortout");
        if (DSNPath.isEmpty() && outputFiles.isEmpty()) {
            utilRC = 16;
            Utils.log(true, "HCI001E", new Object[]{"Error: No output DSN path specified."});
            System.exit(utilRC);
        } else {
            outDCBs = SortUtils.getInOutDCBs(DSNPath);
        }
        // Needs outDCBs; isAnyVSAM and writeToVSAMOnCondition later read these flags.
        writeToVSAM = SortUtils.shouldWriteToVSAM(outDCBs);
        disposition = Utils.getDisp("sortout");
        if (outDCBs != null && !outDCBs.isEmpty()) {
            SortMessagingService.printOutputRecordType(outDCBs.get(0));
        }
        if (isAnyVSAM()) {
            SortMessagingService.printDisposition(disposition);
        }
        return this;
    }

    /**
     * Two-step lookup: property vse_assgn_punch_cards names a second property whose value is the
     * path. If either is missing or empty, null comes back.
     */
    private String getPunchFilePath() {
        String punchCard = System.getProperty("vse_assgn_punch_cards");
        if (punchCard != null && !punchCard.isEmpty()) {
            String punchFilePath = System.getProperty(punchCard);
            if (punchFilePath != null && !punchFilePath.isEmpty()) {
                return punchFilePath;
            }
            return null;
        }
        return null;
    }

    /**
     * Turns sysIn into parsed settings. Statements before the first OUTFIL FILES= line are common
     * and supply the record length, sort fields, SORTIN filtering, include/omit, OUTFIL INCLUDE,
     * OUTREC, INREC and SUM. Per-group settings are parsed only when there are two or more OUTFIL
     * groups. A parse IllegalArgumentException ends the run with 16.
     */
    public HSORT parseSysIn() {
        SortMessagingService.printToSystemOut("Start parsing system input...");
        isInclude = new ArrayList<>();
        containsOutRec = new ArrayList<>();
        includeConditions = new ArrayList<>();
        parsedOutRecFields = new ArrayList<>();
        // Reset so a repeated call starts in include mode with no SUM.
        isCommonInclude = true;
        isCommonSum = false;
        try {
            dividedByOutFilSysIn = getOutFilDivisionSysIn(sysIn);
            if (dividedByOutFilSysIn.isEmpty()) {
                dividedByOutFilSysIn.add(sysIn);
            }
            // All three lengths start equal; performSort later changes recordLength and
            // outputRecordLength.
            recordLength = SortSysInParser.getRecordLength(sysIn);
            initialRecordLength = recordLength;
            outputRecordLength = recordLength;

            // Get sort fields info
            sortFields = SortUtils.getSortFields(SortSysInParser.getSortExpressions(sysIn));

            // Statements before the first OUTFIL FILES= apply to all outputs
            List<String> commonSysInRead = getCommonSysInRead(sysIn);

            // Get SORTIN resource number
            Integer maxSortInNumber = SortSysInParser.findParamValue(commonSysInRead);

            // A SORTIN resource number, when given, narrows inputFiles through
            // SortUtils.getFilteredInputFiles.
            if (maxSortInNumber != null) {
                inputFiles = SortUtils.getFilteredInputFiles(dds, inputFiles, maxSortInNumber);
            }

            commonIncludeConditions = SortSysInParser.parseIncludeCondition(commonSysInRead);
            // OMIT is checked only when parseIncludeCondition returned conditions; a null result
            // keeps include mode.
            if (commonIncludeConditions != null) {
                if (SortUtils.isConditionFound(commonSysInRead, "OMIT")) {
                    isCommonInclude = false;
                }
            }

            if (SortUtils.isConditionFound(commonSysInRead, "OUTFIL INCLUDE")) {
                outfilIncludes = SortSysInParser.getOutfilIncludeStmtForEachFile(commonSysInRead, dds);
            }

            if (SortUtils.isConditionFound(commonSysInRead, "OUTREC")) {
                commonParsedOutRecFields = SortSysInParser.getFieldsFor(commonSysInRead, "OUTREC");
            }

            if (SortUtils.isConditionFound(commonSysInRead, "INREC")) {
                commonParsedInRecFields = SortSysInParser.getFieldsFor(commonSysInRead, "INREC");
            }

            if (SortUtils.isConditionFound(commonSysInRead, "SUM")) {
                isCommonSum = true;
                commonParsedSumFields = SortSysInParser.getFieldsFor(commonSysInRead, "SUM");
            }

            // A single OUTFIL group gets no per-group parsing, so statements after its FILES= line
            // are not applied.
            if (dividedByOutFilSysIn.size() > 1) {
                // Walks the groups from last to first, so index 0 of each per-group list holds the
                // last group.
                for (int i = dividedByOutFilSysIn.size() - 1; i >= 0; i--) {
                    List<String> outFilSysIn = dividedByOutFilSysIn.get(i);
                    boolean isIncludeCurrent = true;
                    boolean containsOutRecCurrent = false;

                    List<IncludeCondition> includeCondition = SortSysInParser.parseIncludeCondition(outFilSysIn);
                    if (includeCondition != null) {
                        if (SortUtils.isConditionFound(outFilSysIn, "OMIT")) {
                            isIncludeCurrent = false;
                        }
                    }
                    // A null condition is still added so all four lists keep one index per group.
                    includeConditions.add(includeCondition);
                    isInclude.add(isIncludeCurrent);

                    if (SortUtils.isConditionFound(outFilSysIn, "OUTREC")) {
                        containsOutRecCurrent = true;
                        List<String> parsedOutRecField = SortSysInParser.getFieldsFor(outFilSysIn, "OUTREC");
                        parsedOutRecFields.add(parsedOutRecField);
                    } else {
                        // The null placeholder keeps this list aligned with containsOutRec.
                        parsedOutRecFields.add(null);
                    }

                    containsOutRec.add(containsOutRecCurrent);
                }
            }
        } catch (IllegalArgumentException iae) {
            Utils.log(true, "HCI001E", new Object[]{iae.getMessage()});
            SortMessagingService.printToSystemOut("Error: " + iae.getMessage());
            utilRC = 16;
            System.exit(utilRC);
        }
        SortMessagingService.printToSystemOut("Finished parsing system input");
        SortMessagingService.printInputLength(recordLength);
        return this;
    }

    /**
     * Runs the sort or copy for every output file, each time from the same prepared input. Common
     * include/omit and INREC are applied before sorting, and SUM and OUTREC after it. Line
     * sequential input is padded to fixed records first and the output is turned back into lines.
     * OUTFIL groups are then applied per output by handleDividedSysIn, and IO or argument errors
     * end the run with 16.
     */
    public HSORT performSort(DCB inDCB) {
        try {
            SortMessagingService.printToSystemOut("Start sorting...");
            // One-element arrays let SortUtils helpers hand back a new record length after INREC
            // or OUTREC by writing element 0.
            int[] inRecLength = new int[1];
            int[] outRecLength = new int[1];
            inRecLength[0] = outRecLength[0] = recordLength;
            int inputRecordLength = recordLength;

            boolean isInputLineSequential = false;
            // Input counts as line sequential when the DCB says so or when the first input is the
            // SYSIPT file made in setUpParametersForSort. inputFiles must hold at least one file
            // here.
            if ((inDCB != null && inDCB.isOrientation(DCB.Orientation.LINESEQUENTIAL)) || inputFiles.get(0).getName().equals("sysipt.txt")) {
                isInputLineSequential = true;
            }

            List<File> input = inputFiles;
            if (isInputLineSequential) {
                // Each file becomes a temporary fixed-length copy. inputFiles keeps the originals,
                // which printStatistics later measures.
                input = inputFiles.stream()
                        .map(file -> transformLineSequentialFileToFixedSize(file, recordLength))
                        .collect(Collectors.toList());
            }

            // With empty input, no output file is written in this loop and the lengths stay at the
            // statement length.
            boolean isInputEmpty = SortUtils.checkIfInputIsEmpty(input);
            for (int i = 0; i < outputFiles.size(); i++) {
                // Undoes the INREC and OUTREC lengths left by the previous output file.
                recordLength = inputRecordLength;
                inRecLength[0] = outRecLength[0] = recordLength;
                // In case of punch, there will be only one output file
                File outputFile = new File(SortUtils.removeFileProtocolPart(outputFiles.get(i), "VDB:"));

                String filePath = outputFiles.get(i).getPath();
                // Outputs given with a VDB prefix are written to the path returned by
                // removeFileProtocolPart, and that file is removed when the JVM exits.
                if (filePath.startsWith("VDB")) {
                    outputFile.deleteOnExit();
                }

                if (!isInputEmpty) {
                    // If there is no SORT, then just run the selects/reformat etc (most of same logic)
                    if (!sortFields.isEmpty()) {
                        // Filtering runs at the original input length, before INREC.
                        List<File> inputFilesAfterIncludeOmit = SortUtils.getInputFilesAfterIncludeOmit(input, recordLength, commonIncludeConditions, isCommonInclude, charset, loggingOn);
                        List<File> inputFilesAfterInrec = SortUtils.getInputFilesAfterInrec(inputFilesAfterIncludeOmit, inRecLength, commonParsedInRecFields, charset, loggingOn);
                        // From here on, the sort serializer and the output record count use the
                        // INREC length.
                        recordLength = inRecLength[0];

                        // Example: filtered files of 10,000,000 bytes with 3 entries in inputFiles
                        // give (long)(10,000,000 × 3.5) = 35,000,000. The factor counts
                        // inputFiles, not the filtered list.
                        long memoryNeeded = (long) (getFilesSummedSize(inputFilesAfterInrec) * (inputFiles.size() + MEMORY_OFFSET));
                        boolean collationKeysUsed = SortUtils.areCollationKeysUsed(memoryNeeded, recordsRead);

                        // Initialize the CollationKeys for each sort field, which can be reused later
                        if (collationKeysUsed) {
                            collationKeys = SortUtils.getCollationKeysForEachSortField(inputFilesAfterInrec, recordLength,
                                    sortFields, charset, loggingOn, recordsRead);
                        } else {
                            collationKeys = SortUtils.initEmptyCollationKeys(sortFields.size());
                        }

                        // Create the Comparators for each sort field, which can be reused later
                        comparators = SortUtils.getSortFieldComparators(sortFields, charset, collationKeysUsed);

                        // Invoke BigSorter to do the actual sort
                        SortMessagingService.printToSystemOut("Perform actual sort");
                        // Reads the INREC files as fixed records of recordLength and writes the
                        // sorted result straight into outputFile.
                        invokeBigSorter(inputFilesAfterInrec, outputFile);
                        // Record count is output bytes divided by the INREC length; for example,
                        // 4,000 bytes at length 40 gives 100.
                        SortMessagingService.logWrittingRecordsToFile((outputFile.length() / recordLength), outputFile.getName(), true);
                    } else if (inDCB != null && inDCB.hasProtocol(DCB.Protocol.SYNC)) {
                        // If there is no sort and the input uses the SYNC protocol, copy the records in RDW format
                        copyToOutputInRDWFormatWithOperations(input, outputFile);
                    } else {
                        // If there is no sort then just apply some includes/omits, reformat/etc and copy to final destination(s)
                        copyToOutputWithOperations(input, outputFile, recordLength, inRecLength, isCommonInclude, commonIncludeConditions);
                    }

                    if (isCommonSum) {
                        SortMessagingService.printToSystemOut("Perform SUM");
                        // SUM reads the sorted file using the INREC length in inRecLength.
                        // copyToOutputFile then overwrites the same file and resets recordsOutput
                        // to the summed count.
                        List<byte[]> summedRecords = SortUtils.getSummedRecords(outputFile, inRecLength, commonParsedSumFields, sortFields, signFlag);
                        copyToOutputFile(summedRecords, outputFile);
                    }

                    if (commonParsedOutRecFields != null && !commonParsedOutRecFields.isEmpty()) {
                        // OUTREC reads records of the INREC length and writes the new length into
                        // outRecLength[0].
                        manipulateOutputFileWithOUTRECFields(outputFile, commonParsedOutRecFields, inRecLength[0], outRecLength);
                        recordLength = outRecLength[0];
                    }

                    // Splitting back into lines uses recordLength, which is the OUTREC length when
                    // OUTREC ran.
                    if (isInputLineSequential) {
                        transformFixedSizeFileToLineSequential(outputFile);
                    }
                }
            }
            // Lengths after the loop come from the last output file processed.
            int length = inRecLength[0];
            outputRecordLength = length;
            if (commonParsedOutRecFields != null && !commonParsedOutRecFields.isEmpty()) {
                length = outRecLength[0];
                outputRecordLength = length;
            }

            // If there are different FILES for output
            if (dividedByOutFilSysIn.size() > 1) {
                // inRecLength is passed as the array that per-group OUTREC writes its length into;
                // outputRecordLength is already set by then.
                handleDividedSysIn(length, inRecLength);
            }
        } catch (IOException | IllegalArgumentException e) {
            Utils.log(false, "HCI250E", new Object[]{e.getMessage()});
            SortMessagingService.printToSystemOut("Error: " + e.getMessage());
            utilRC = 16;
            System.exit(utilRC);
        }
        SortMessagingService.printToSystemOut("Finish sorting");
        return this;
    }

    /**
     * Reports read and output counts derived from file sizes; the whole report is skipped when any
     * output DCB goes to VSAM.
     */
    public HSORT printStatistics() {
        if (!isAnyVSAM()) {
            SortMessagingService.printToSystemOut("Printing statistics..");
            // Sizes come from the original input files after removeFileProtocolPart with SYNC:; a
            // missing file counts as 0 bytes, as File.length gives.
            long recordsReadBytes = getFilesSummedSize(inputFiles);
            long recordsOutputBytes = getFilesSummedSize(outputFiles);

            recordsRead = (initialRecordLength > 0) ? recordsReadBytes / initialRecordLength : recordsReadBytes;
            // A count already set by copyToOutputFile wins over the size-based one.
            if (recordsOutput == 0) {
                recordsOutput = (outputRecordLength > 0) ? recordsOutputBytes / outputRecordLength : recordsReadBytes;
            }
            SortUtils.logStatistics(name, recordsReadBytes, recordsRead, recordsOutputBytes, recordsOutput, initialRecordLength, outputRecordLength);
        }
        return this;
    }

    /**
     * Recomputes recordsRead because printStatistics skips that for VSAM outputs. SortUtils then
     * loads the outputs into VSAM where writeToVSAM says so. Not run for PUNCH output.
     */
    public HSORT writeToVSAMOnCondition() {
        try {
            long recordsReadBytes = getFilesSummedSize(inputFiles);
            recordsRead = (initialRecordLength > 0) ? recordsReadBytes / initialRecordLength : recordsReadBytes;
            if (!isOutputPUNCH) {
                // Batch size comes from the property and is 1 when unset. A non-numeric value
                // throws NumberFormatException, which the catch below does not handle.
                int batchSize = Optional.ofNullable(System.getProperty("sql.file.useBatchInsert.batchSize")).map(Integer::new).orElse(1);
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
     * Stores outputRecordLength as LRECL in every output DCB and saves it, except for PUNCH
     * output, then ends the chain by returning utilRC.
     */
    public int writeToDCB() {
        if (!isOutputPUNCH) {
            SortMessagingService.printToSystemOut(String.format("Writing record length %d to .dcb...", outputRecordLength));
            for (DCB dcb : outDCBs) {
                dcb.setLrecl(outputRecordLength);
                dcb.saveDCB();
            }
        }
        return utilRC;
    }

    public static void main(String[] argv) throws FileNotFoundException, IOException {
        // Check if there is a valid license
        int utilRC = 0;
        // An empty result means the license check passed; any other text is logged as the error.
        String licenseCheckResult = HCILicensing.LicenseCheck("hpaas-srt-rts", 1, false);
        if (licenseCheckResult.compareTo("") != 0) {
            utilRC = 16;
            Utils.log(true, "HCI001E", new Object[]{licenseCheckResult});
            System.exit(utilRC);
        }

        Utils.parseArgs(argv);

        // When the deploy properties fail to load, the util properties are merged with the system
        // properties instead.
        if (!Utils.loadUtilProperties("deploy", true)) {
            Utils.mergeUtilPropertiesWithSystem();
        }
        boolean loggingOn = EBPConfig.isHSORTLoggingOn();

        // Try getting max memory requested for the JVM from the JVM input arguments
        long xmxValue = getXmxFromArguments(ManagementFactory.getRuntimeMXBean().getInputArguments());
        // Max heap memory allocated to the JVM
        long memorySize = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax();
        if (xmxValue != -1) {
            SortMessagingService.printToSystemOut(String.format("The maximum size of the memory allocation pool is %d GB", xmxValue / 1000));
        }
        // MemoryMXBean reports -1 when the heap maximum is undefined, and then the 4,000,000,000
        // default stays. The value is copied to SortUtils so both classes use the same limit.
        if (memorySize != -1) {
            MAX_MEMORY_SIZE = memorySize;
            SortUtils.MAX_MEMORY_SIZE = MAX_MEMORY_SIZE;
        }
        // Integer division: a 4,294,967,296-byte heap prints as 4 GB.
        SortMessagingService.printToSystemOut(String.format("HSORT is using a maximum of %d GB of memory", MAX_MEMORY_SIZE / 1_000_000_000));

        Utils.SYSPRINT = Utils.setupDD("SYSTSPRT", System.out);
        Utils.welcome(HSORT.name);

        // Keep only the SORTIN, SORTOUT and SORTOF DDs
        HashMap<String, String> dds = Utils.getDDNames();
        if (dds == null) {
            Utils.log(false, "HCI259E", new Object[]{"Error: Cannot get DD names!"});
            utilRC = 16;
            System.exit(utilRC);
        }
        // Keys are copied first so entries can be removed from dds without altering the map being
        // iterated, which would throw ConcurrentModificationException.
        List<String> ddNames = new ArrayList<>(dds.keySet());
        for (String ddNamesKey : ddNames) {
            // Case-insensitive prefix test, so names such as SORTIN01 or sortout2 are kept.
            if (!ddNamesKey.toUpperCase().startsWith("SORTIN") &&
                    !ddNamesKey.toUpperCase().startsWith("SORTOUT") &&
                    !ddNamesKey.toUpperCase().startsWith("SORTOF")) {
                dds.remove(ddNamesKey);
            }
        }

        // Get the DSN paths from the SORTIN DDs (if any)
        List<String> inputDSNPaths = getInputOutputDSNs(dds, "sortin");

        // System input options
        List<String> sysinDataList = null;
        // The initial value keeps the variable definitely assigned after the try, since the
        // compiler does not treat System.exit as ending the path.
        List<String> fullSystemIn = new ArrayList<>();
        try {
            fullSystemIn = SortUtils.getFullSystemIn();
            sysinDataList = SortUtils.getSysinData(fullSystemIn);
            // Strips unsupported options; lines that become blank are dropped.
            sysinDataList = filterUnsupportedSortOptions(sysinDataList);

            // A syntax failure exits with 16 without logging anything here.
            boolean noJCLErrors = SortUtils.noSyntaxErrors(sysinDataList);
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

        // Get the DCB with File or DB DCB configuration (in) -- get only one if more than one DSN is provided
        DCB inDCB = null;
        // Only the first SORTIN DCB is used. With no SORTIN DSN, inDCB stays null and the charset
        // comes from the properties.
        if (!inputDSNPaths.isEmpty()) inDCB = SortUtils.getInOutDCBs(inputDSNPaths).get(0);
        if (inDCB instanceof DCBDB) {
            SortMessagingService.printToSystemOut("The job is running in Table DCB mode.");
        } else {
            SortMessagingService.printToSystemOut("The job is running in File DCB mode.");
        }

        // Get Charset (from the DCB, else from ebp.properties)
        Charset charset = getCharsetFromDCB(inDCB);
        // Check if INPUT is VSAM
        boolean isInputVSAM = checkIfInputIsVSAM(dds);
        if (isInputVSAM) {
            // VSAM input bypasses the HSORT chain entirely.
            utilRC = performVSAMSORT(charset, sysinDataList, loggingOn);
        } else {
            HSORT hsort = new HSORT(charset, dds, sysinDataList, loggingOn);
            // The order matters: each step reads fields that the earlier steps set.
            utilRC = hsort.setUpParametersForSort(fullSystemIn)
                    .parseSysIn()
                    .performSort(inDCB)
                    .printStatistics()
                    .writeToVSAMOnCondition()
                    .writeToDCB();
        }

        SortMessagingService.printRC(utilRC);
        Utils.log(false, "HCI257I", new Object[]{HSORT.name, utilRC});
        Utils.goodBye(HSORT.name, utilRC);
        // The JVM exits with the final return code.
        System.exit(utilRC);
    }

    /**
     * Returns -1 when no argument matches. A match keeps only its digit characters and parses them
     * as a long, so any unit letter is dropped.
     */
    private static long getXmxFromArguments(List<String> args) {
        long xmx = -1;
        for (String arg : args) {
            String currArg = arg.toLowerCase();
            if (currArg.equalsIgnoreCase("xmx")) {
                String numStr = currArg.replaceAll("[^0-9]", "");
                xmx = Long.parseLong(numStr);
                break;
            }
        }
        return xmx;
    }

    /**
     * Precedence: the DCB charset when a DCB exists, otherwise property dcb.DEFAULT-charset. Empty
     * or missing values fall back to ISO-8859-1, and invalid names do the same through
     * getCharsetFromString.
     */
    private static Charset getCharsetFromDCB(DCB dcb) {
        if (dcb == null) {
            SortMessagingService.printToSystemOut("Charset isn't specified in the DCB. Searching in ebp.properties...");
            String propertyCharset = EBPConfig.getPropertyString("dcb.DEFAULT-charset");
            if (propertyCharset == null || propertyCharset.isEmpty()) {
                SortMessagingService.printToSystemOut("Charset isn't specified in ebp.properties. Going to use a default charset.");
                return StandardCharsets.ISO_8859_1;
            }
            return getCharsetFromString(propertyCharset);
        } else {
            String charset = dcb.getCharset();
            if (charset == null || charset.isEmpty()) {
                SortMessagingService.printToSystemOut("Charset isn't specified. Going to use a default charset.");
                return StandardCharsets.ISO_8859_1;
            }
            return getCharsetFromString(charset);
        }
    }

    /**
     * Charset.forName throws IllegalCharsetNameException or UnsupportedCharsetException for bad
     * names; both lead to ISO-8859-1 with a message.
     */
    private static Charset getCharsetFromString(String charsetStr) {
        try {
            Charset charset = Charset.forName(charsetStr);
            return charset;
        } catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
            SortMessagingService.printToSystemOut(String.format("Charset '%s' is not valid. Going to use a default charset.", charsetStr));
            return StandardCharsets.ISO_8859_1;
        }
    }

    /**
     * True when any SORTIN DCB has VS organization; no SORTIN DSN gives false.
     */
    private static boolean checkIfInputIsVSAM(HashMap<String, String> dds) {
        List<String> inputDSNPaths = getInputOutputDSNs(dds, "sortin");
        List<DCB> inDCBs = new ArrayList<>();
        if (inputDSNPaths.isEmpty()) {
            return false;
        } else {
             inDCBs = SortUtils.getInOutDCBs(inputDSNPaths);
        }

        for (DCB dcb : inDCBs) {
            if (dcb.isOrganization(DCB.Organization.VS)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The database name is the SORTIN file name, lower-cased, with dots turned into underscores;
     * for example, /data/CUST.MASTER gives cust_master.
     */
    private static String getDatabaseNameFromSortin() {
        String filepath = Utils.getDSNPathStartingWith("sortin");
        return Paths.get(filepath).getFileName().toString().toLowerCase().replace(".", "_");
    }

    /**
     * Pads with spaces or cuts each line to recLen and writes with no separators. On an IO error
     * a message is printed and the run ends with return code 16.
     */
    private File transformLineSequentialFileToFixedSize(File file, int recLen) {
        // Timestamp plus random UUID keeps names distinct when several inputs are converted in the
        // same millisecond; each file is deleted at JVM exit.
        File transformedInput = new File("transformed_input_" + System.currentTimeMillis() + "_" + UUID.randomUUID() + ".txt");
        transformedInput.deleteOnExit();

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), charset));
             BufferedWriter writer = new BufferedWriter(
                     new OutputStreamWriter(new FileOutputStream(transformedInput), charset))) {
            String record;
            // readLine drops the line terminator, so records are written back to back.
            while ((record = reader.readLine()) != null) {
                if (record.length() > recLen) {
                    record = record.substring(0, recLen);
                } else if (record.length() < recLen) {
                    int remaining = recLen - record.length();
                    // Left-justifies one space in a field of remaining characters. With recLen 10
                    // and line ABC, remaining is 7 and the result is ABC followed by 7 spaces.
                    String padding = String.format("%1$-" + remaining + "s", " ");
                    record = record.concat(padding);
                }
                writer.write(record);
            }
        } catch (IOException e) {
            // Any IOException leads here, not only a missing file.
            SortMessagingService.printToSystemOut(String.format("Cannot convert line sequential file %s. File is not found.", file.getName()));
            utilRC = 16;
            System.exit(utilRC);
        }

        return transformedInput;
    }

    /**
     * Cuts the file into recordLength-byte records, trims trailing spaces from each, ends each
     * with the platform line separator and rewrites the file; the last record gets no separator.
     * The file length must be a multiple of recordLength, or arraycopy throws
     * IndexOutOfBoundsException. Example with recordLength 10 on Unix: AB plus 8 spaces becomes AB
     * followed by a newline.
     */
    private void transformFixedSizeFileToLineSequential(File outputFile) throws IOException {
        byte[] content = Files.readAllBytes(outputFile.toPath());
        // Separator bytes are encoded with the platform default charset.
        byte[] lineSeparatorAsBytes = System.lineSeparator().getBytes();
        int lineSeparatorSize = lineSeparatorAsBytes.length;

        List<byte[]> records = new ArrayList<>();
        for (int pos = 0; pos < content.length; pos += recordLength) {
            byte[] record = new byte[recordLength];
            System.arraycopy(content, pos, record, 0, recordLength);
            record = removeRightPadding(record, lineSeparatorSize);
            // removeRightPadding leaves lineSeparatorSize spare bytes at the end for this copy.
            System.arraycopy(lineSeparatorAsBytes, 0, record, record.length - lineSeparatorSize, lineSeparatorSize);
            records.add(record);
        }
        // The last record is copied one separator shorter so the file does not end with a
        // separator.
        if (records.size() > 0) {
            byte[] lastRecord = records.get(records.size() - 1);
            byte[] lastRecordWithoutLineSep = Arrays.copyOfRange(lastRecord, 0, lastRecord.length - lineSeparatorSize);
            records.remove(records.size() - 1);
            records.add(lastRecordWithoutLineSep);
        }
        copyToOutputFile(records, outputFile);
    }

    /**
     * Scans from the end past spaces and returns a new array holding the kept bytes plus
     * lineSeparatorSize zero bytes. The post-decrement leaves pos one below the last non-space
     * byte, hence the +2. For AB plus 8 spaces the loop stops on B with pos at 0, so length is 2.
     * A record with no trailing space keeps all its bytes.
     */
    private byte[] removeRightPadding(byte[] record, int lineSeparatorSize) {
        int pos = record.length - 1;
        while (pos > 0 && record[pos--] == ' ') {
            // skip the trailing spaces
            ;
        }
        int length = pos + 2;
        byte[] newRecord = new byte[length + lineSeparatorSize];
        System.arraycopy(record, 0, newRecord, 0, length);
        return newRecord;
    }

    /**
     * BigSorter reads every input as fixed records of the current recordLength, orders them with
     * HSortComparator over the sort fields, comparators, charset and collation keys, and writes
     * outputFile. comparators and collationKeys must already be built.
     */
    private void invokeBigSorter(List<File> inputFiles, File outputFile) {
        Sorter
                .serializer(Serializer.fixedSizeRecord(recordLength))
                .comparator(new HSortComparator(sortFields, comparators, charset, collationKeys))
                .input(inputFiles)
                .output(outputFile)
                .sort();
    }

    /**
     * Applies each OUTFIL group to the already written output file at the same index. With sort
     * fields, it re-sorts the file onto itself, and the filter keeps records that pass that
     * group's include or omit conditions. Without sort fields, it filters through the copy path.
     * The group's OUTREC fields then reformat the file, and records are read at length, the common
     * INREC or OUTREC length from performSort.
     */
    private void handleDividedSysIn(int length, int[] outRecLength) throws IOException {
        for (int i = 0; i < outputFiles.size(); i++) {
            // Effectively final copy of i so the filter lambda can capture it.
            int currentOutputFileIndex = i;

            File outputFile = new File(SortUtils.removeFileProtocolPart(outputFiles.get(currentOutputFileIndex), "VDB:"));
            String filePath = outputFiles.get(i).getPath();
            if (filePath.startsWith("VDB")) {
                outputFile.deleteOnExit();
            }

            // Same estimate as in performSort, here taken from the current output file size.
            long memoryNeeded = (long) (outputFile.length() * (inputFiles.size() + MEMORY_OFFSET));
            if (SortUtils.areCollationKeysUsed(memoryNeeded, recordsRead)) {
                collationKeys = SortUtils.getCollationKeysForEachSortField(outputFile, length,
                        sortFields, charset, loggingOn, recordsRead);
            } else {
                collationKeys = SortUtils.initEmptyCollationKeys(sortFields.size());
            }
            if (!sortFields.isEmpty()) {
                Sorter
                        .serializer(Serializer.fixedSizeRecord(length))
                        .comparator(new HSortComparator(sortFields, comparators, charset, collationKeys))
                        .input(new File[]{outputFile})
                        .filter(record -> SortUtils.isConditionApplied(record,
                                includeConditions.get(currentOutputFileIndex),
                                isInclude.get(currentOutputFileIndex),
                                charset))
                        .output(outputFile)
                        .sort();
                // Counted with outputRecordLength rather than length.
                SortMessagingService.logWrittingRecordsToFile((outputFile.length() / outputRecordLength), outputFile.getName(), true);
            } else {
                // This overload passes an empty length array, so addRecordAfterManipulation skips
                // INREC and only filters.
                copyToOutputWithOperations(outputFile, length, isInclude.get(currentOutputFileIndex),
                        includeConditions.get(currentOutputFileIndex));
            }
            if (containsOutRec.get(currentOutputFileIndex)) {
                // The array passed in is performSort's inRecLength, which receives the new length.
                manipulateOutputFileWithOUTRECFields(outputFile, parsedOutRecFields.get(currentOutputFileIndex),
                        length, outRecLength);
            }
        }
    }

    /**
     * Takes the database name from the SORTIN file and the result file from the SORTOUT path, then
     * runs VSAMSORT's own chain with the memory limit. A connection failure exits with 16.
     */
    private static int performVSAMSORT(Charset charset, List<String> sysIN, boolean loggingOn) {
        String databaseName = getDatabaseNameFromSortin();
        String sortout = Utils.getDSNPath("sortout");
        File fileToWriteResults = new File(sortout);

        // Starting at null keeps conn definitely assigned after the catch.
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
     * Collects DSN paths for DD names whose lower-cased form starts with type, skipping SORTLIB
     * and sortlib, and removes known protocol prefixes. File DCB mode returns absolute paths and
     * table DCB mode returns just the file name. For example, SYNC:/data/in.dat gives /data/in.dat
     * or in.dat.
     */
    public static List<String> getInputOutputDSNs(Map<String, String> dds, String type) {
        Iterator<Map.Entry<String, String>> iter = dds.entrySet().iterator();
        String DSNPath = "";
        List<String> DSNs = new ArrayList<>();

        boolean isFileDCB = true;
        // The DCB type from DCBFactory sets the mode for every entry.
        DCB dcb = DCBFactory.getInstance();
        if (dcb instanceof DCBDB) isFileDCB = false;

        while (iter.hasNext()) {
            // Get DD entry (JSON key)
            Map.Entry<String, String> pairs = iter.next();
            String ddName = pairs.getKey();
            String path = pairs.getValue();

            if ((getBlacklistedDDS().contains(ddName)) || (!ddName.toLowerCase().startsWith(type))) {
                continue;
            } else {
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

    /**
     * Common statements are the lines before the first one containing OUTFIL FILES=; with no such
     * line, all lines are common.
     */
    private List<String> getCommonSysInRead(List<String> sysInRead) {
        List<String> lines = new ArrayList<>();

        for(String line : sysInRead) {
            if (line.contains("OUTFIL FILES=")) {
                break;
            } else {
                lines.add(line);
            }
        }
        return lines;
    }

    /**
     * Builds one statement list per OUTFIL FILES= line. Text after that line's first comma becomes
     * the first statement, prefixed with a space. Following lines are added while they hold
     * INCLUDE, OMIT, INREC, OUTREC or SUM and not OUTFIL. Example: OUTFIL FILES=1,INCLUDE COND=X,
     * then OUTREC FIELDS=Y, then OUTFIL FILES=2 gives [ INCLUDE COND=X, OUTREC FIELDS=Y] and an
     * empty list.
     */
    private List<List<String>> getOutFilDivisionSysIn(List<String> sysInRead) {
        List<List<String>> outFilDivision = new ArrayList<>();

        for (int i = 0; i < sysInRead.size(); i++) {
            if (sysInRead.get(i).contains("OUTFIL FILES=")) {
                List<String> outFilLines = new ArrayList<>();
                // Computed before the comma test. With no comma, indexOf gives -1 and this yields
                // the whole line, which the test below discards.
                String outFilLine = sysInRead.get(i).substring(sysInRead.get(i).indexOf(',') + 1);

                if (sysInRead.get(i).indexOf(',') != -1) {
                    if (!outFilLine.isEmpty()) {
                        outFilLines.add(" " + outFilLine);
                    }
                }

                // Stops at the next OUTFIL line or at the first line without one of the keywords.
                for (i++; i < sysInRead.size() && !sysInRead.get(i).contains("OUTFIL"); i++) {
                    if (sysInRead.get(i).contains("INCLUDE") ||
                            sysInRead.get(i).contains("OMIT") ||
                            sysInRead.get(i).contains("INREC") ||
                            sysInRead.get(i).contains("OUTREC") ||
                            sysInRead.get(i).contains("SUM")) {
                        outFilLines.add(sysInRead.get(i));
                    } else {
                        break;
                    }
                }
                outFilDivision.add(outFilLines);
                // Steps back so the outer i++ lands on the line that stopped the inner loop,
                // letting a following OUTFIL FILES= start its own group.
                --i;
            }
        }
        return outFilDivision;
    }

    /**
     * Reads every input in recLen-byte chunks, applies common INREC when inRecLength has one
     * element, and filters by the conditions. Kept records are written to outFile only after all
     * inputs are read and closed, so outFile may also be one of the inputs.
     */
    private void copyToOutputWithOperations(List<File> inputFiles, File outFile, int recLen, int[] inRecLength,
                                            boolean isInclude, List<IncludeCondition> includeConditions) throws IOException {
        SortMessagingService.printToSystemOut("Perform COPY");
        List<byte[]> records = new ArrayList<>();
        for (File inputFile : inputFiles) {
            try (InputStream inputStream = new FileInputStream(inputFile)) {
                byte[] currentRecord = new byte[recLen];
                while (inputStream.read(currentRecord) != -1) {
                    // Decoding and re-encoding with ISO-8859-1, the fallback charset, keeps every
                    // byte value.
                    String record = new String(currentRecord, charset);

                    addRecordAfterManipulation(records, record, inRecLength, isInclude, includeConditions);
                }
            }
        }
        copyToOutputFile(records, outFile);
    }

    /**
     * A one-element inRecLength means common INREC applies and receives the new length. Any other
     * array, such as the empty one from the single-file overload, keeps the record as it is. The
     * record is kept when isConditionApplied approves it in include or omit mode.
     */
    private void addRecordAfterManipulation(List<byte[]> records, String oldRecord, int[] inRecLength,
                             boolean isInclude, List<IncludeCondition> includeConditions) {
        byte[] newRecord;

        if (inRecLength.length == 1) {
            newRecord = SortUtils.manipulateRecord(oldRecord.getBytes(charset), commonParsedInRecFields, inRecLength, charset);
        } else {
            newRecord = oldRecord.getBytes(charset);
        }

        if (SortUtils.isConditionApplied(newRecord, includeConditions, isInclude, charset)) {
            records.add(newRecord);
        }
    }

    /**
     * Filters one file in place: the file is both input and output, and no INREC is applied.
     */
    private void copyToOutputWithOperations(File file, int length, boolean isInclude, List<IncludeCondition> includeConditions) throws IOException {
        List<File> inputFiles = new ArrayList<>();
        inputFiles.add(file);
        copyToOutputWithOperations(inputFiles, file, length, new int[0], isInclude, includeConditions);
    }

    /**
     * Reads records of oldRecordLength bytes, reformats each with the OUTREC fields, rewrites the
     * file and leaves the new length in newRecordLength[0].
     */
    private void manipulateOutputFileWithOUTRECFields(File outputFile, List<String> parsedOutRecFields, int oldRecordLength, int[] newRecordLength) throws IOException {
        SortMessagingService.printToSystemOut("Perform OUTREC");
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
        SortMessagingService.printOutrecLength(newRecordLength[0]);
    }

    /**
     * FileOutputStream truncates the output before writing. recordsOutput ends as the number
     * written by this call, so each later call replaces the earlier count. With logging on,
     * progress is logged per record and then a final total.
     */
    private void copyToOutputFile(List<byte[]> result, File output) throws IOException {
        try (OutputStream outputStream = new FileOutputStream(output)) {
            long recordsWritten = 0;
            for (byte[] record : result) {
                outputStream.write(record);
                recordsWritten++;

                if (loggingOn) {
                    SortMessagingService.logWrittingRecordsToFile(recordsWritten, output.getName(), false);
                }
            }
            outputStream.flush();
            this.recordsOutput = recordsWritten;
            if (loggingOn) {
                SortMessagingService.logWrittingRecordsToFile(recordsWritten, output.getName(), true);
            }
        }
    }

    /**
     * Copies variable-length records, each preceded by a 2-byte big-endian length, and keeps those
     * that pass this output's OUTFIL INCLUDE conditions in include mode. Paths go through
     * removeFileProtocolPart with SYNC: before opening, while the condition lookup uses
     * output.getPath() as given.
     */
    private void copyToOutputInRDWFormatWithOperations(List<File> inputs, File output) throws IOException {
        String outFileName = SortUtils.removeFileProtocolPart(output, "SYNC:");
        // outfilIncludes is only filled when OUTFIL INCLUDE appears in the common statements;
        // without that no conditions apply.
        List<IncludeCondition> includeConditions = outfilIncludes == null ? null : outfilIncludes.get(output.getPath());

        try (OutputStream writer = new FileOutputStream(new File(outFileName))) {
            for (File input : inputs) {
                String inFileName = SortUtils.removeFileProtocolPart(input, "SYNC:");
                try (InputStream reader = new FileInputStream(new File(inFileName))) {
                    byte[] inOffset = new byte[2];
                    while (reader.read(inOffset) != -1) {
                        // Big-endian length: bytes 0x01 and 0x2C give 256 + 44 = 300.
                        int recLen = ((inOffset[0] & 0xFF) << 8) | (inOffset[1] & 0xFF);
                        byte[] record = new byte[recLen];
                        reader.read(record);

                        // Null conditions reach isConditionApplied when no OUTFIL INCLUDE exists.
                        boolean isConditionApplied = SortUtils.isConditionApplied(record, includeConditions, true, charset);
                        if (isConditionApplied) {
                            byte[] outOffset = new byte[2];
                            // The same length is written back in the same byte order, so 300
                            // becomes 0x01 then 0x2C.
                            outOffset[1] = (byte) (recLen & 0xff);
                            outOffset[0] = (byte) ((recLen >> 8) & 0xff);
                            writer.write(outOffset);
                            writer.write(record);
                        }
                    }
                }
            }
            writer.flush();
        }
    }

    /**
     * Sums file sizes after removeFileProtocolPart with SYNC:; a missing file adds 0.
     */
    private long getFilesSummedSize(List<File> files) {
        long size = 0;
        for (File file : files) {
            File f = new File(SortUtils.removeFileProtocolPart(file, "SYNC:"));
            size += f.length();
        }
        return size;
    }

    /**
     * Strips a leading protocol up to the first colon when it is in the list; other text is kept.
     * C:\data\in.dat stays whole because C: is not listed, while VDB:/out.dat becomes /out.dat.
     */
    private static String getDSNPath(String ddName, String path) {
        int idx = path.indexOf(':');
        if (idx != -1) {
            String prot = path.substring(0, idx + 1);
            ArrayList<String> protValues = new ArrayList<String>(
                    Arrays.asList("EC:", "MF:", "MF3:", "MF8:", "ENV:", "REMOTE:", "CISAM:", "DISAM:", "EISAM:", "AS400:", "ACU:", "IBM:", "IBMV:", "IBMVB:", "IBMVBD:", "SYNC:", "VSQL:", "VDB:"));
            if (protValues.contains(prot)) {
                path = path.substring(idx + 1);
            }
        }
        return path;
    }

    /**
     * Lines beginning with // skip filtering; other lines are cleaned, and those that come back
     * null are dropped.
     */
    private static List<String> filterUnsupportedSortOptions(List<String> lines) {
        List<String> result = new ArrayList<>(lines.size());
        String line;
        for (Iterator<String> iterator = lines.iterator(); iterator.hasNext(); ) {
            line = iterator.next();
            if (!line.startsWith("//"))
                line = filterUnsupportedSortOptions(line);
            if (line != null)
                result.add(line);
        }
        return result;
    }

    // Unsupported options that are removed from the sort statements
    private static final Pattern[] inputPatternsToIgnore = {
        Pattern.compile("^\\s*OPTION PRINT.*?$"),
        Pattern.compile(",?\\s*WORK=\\d+"),
        Pattern.compile("^\\s*INPFIL .*?$"),
        Pattern.compile("^\\s*(MERGE|SORT).*(?<remove>(ORDER=\\w+,)|(,ORDER=\\w+)|(\\sORDER=\\w+)).*$"),
        Pattern.compile("^\\s*OUTFIL .*?(?<remove>(BLKSIZE|BUFLIM|BUFOFF|CARDS|CLOSE|LRECL|OPEN|PAGES)=\\w+,?)"),
        Pattern.compile("^\\s*OUTFIL .*?(?<remove>(DISK|ESDS|EXIT|FREEOUT|KSDS|NOTPMK|OUTPUT|PRINT|PUNCH|REUSE|RRDS|SPAN|SYSLST|TAPE|TOL),?)"),
        Pattern.compile("^\\s*OUTFIL .*?(?<remove>,)\\s*$"),
        Pattern.compile("^\\s*OUTFIL\\s*$")
    };

    /**
     * Cuts the line to 72 characters, then applies each pattern in order, repeating it on the
     * changed line until it no longer matches. Patterns with a remove group delete only that
     * group; the others delete the whole match. Example: OUTFIL FILES=1,LRECL=80,PUNCH loses
     * LRECL=80, then PUNCH, then the trailing comma, leaving OUTFIL FILES=1. Returns null when the
     * line becomes blank, as OPTION PRINT does.
     */
    protected static String filterUnsupportedSortOptions(String line) {
        if (line.length() > ACCEPTED_SYSIN_LINE_LENGTH) {
            line = line.substring(0, ACCEPTED_SYSIN_LINE_LENGTH);
        }
        for (Pattern p : inputPatternsToIgnore) {
            // A fresh matcher on every pass because the line has just been rebuilt.
            for (Matcher m = p.matcher(line); m.find(); m = p.matcher(line)) {
                // An INPFIL line naming SYSIPT is returned as soon as the INPFIL pattern matches,
                // so no later pattern touches it.
                if (p.pattern().contains("INPFIL") && line.contains("SYSIPT")) {
                    return line;
                }
                String removeGroup = null;
                try {
                    // Matcher.group(String) throws IllegalArgumentException when the pattern has
                    // no group named remove, as with the WORK= pattern.
                    removeGroup = m.group("remove");
                } catch (IllegalArgumentException e) {
                    // No named group in this pattern
                }
                // An unmatched or empty remove group falls back to removing the whole match.
                if (removeGroup == null || "".equals(removeGroup)) {
                    line = line.substring(0, m.start()) + line.substring(m.end(), line.length());
                } else {
                    line = line.substring(0, m.start("remove")) + line.substring(m.end("remove"), line.length());
                }
                if (line.trim().isEmpty())
                    return null;
            }
        }
        return line;
    }

    public static boolean isSignFlagASCII() {
        return signFlag == SignFlag.ASCII_SIGN_FLAG;
    }

    /**
     * Selects EBCDIC_SIGN_FLAG for every later SUM in this JVM.
     */
    public static void setEBCDICSignFlag() {
        signFlag = SignFlag.EBCDIC_SIGN_FLAG;
    }

    public static void setASCIISignFlag() {
        signFlag = SignFlag.ASCII_SIGN_FLAG;
    }

    public static void defineSignFlag() {
    }

    /**
     * Needs writeToVSAM from setUpParametersForSort; true when at least one output DCB is flagged.
     */
    private boolean isAnyVSAM() {
        return writeToVSAM.contains(true);
    }

    public long getRecordsRead() {
        return recordsRead;
    }

    /**
     * Returns the last copyToOutputFile count, or the size-based count from printStatistics.
     */
    public long getRecordsOutput() {
        return recordsOutput;
    }

    public int getUtilRC() {
        return utilRC;
    }

}
