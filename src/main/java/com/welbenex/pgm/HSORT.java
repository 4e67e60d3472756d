package com.welbenex.pgm;

import com.github.davidmoten.bigsorter.Reader;
import com.github.davidmoten.bigsorter.Serializer;
import com.github.davidmoten.bigsorter.Sorter;
import com.github.davidmoten.bigsorter.Util;
import com.github.davidmoten.bigsorter.Writer;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ecc.HCILicensing;
import com.welbenex.jcl.DCB;
import com.welbenex.jcl.DCBDB;
import com.welbenex.pgm.exception.SumOverflowException;
import com.welbenex.pgm.sort.SortMessagingService;
import com.welbenex.pgm.sort.SortSysInParser;
import com.welbenex.pgm.sort.SortUtils;
import com.welbenex.pgm.sort.comparators.FieldComparator;
import com.welbenex.pgm.sort.comparators.HSortComparator;
import com.welbenex.pgm.sort.comparators.HSortJoinComparator;
import com.welbenex.pgm.sort.conditions.IncludeCondition;
import com.welbenex.pgm.sort.enums.DSNLabelPrefix;
import com.welbenex.pgm.sort.fields.ReformatField;
import com.welbenex.pgm.sort.fields.SortField;
import com.welbenex.pgm.sort.statements.JOIN;
import com.welbenex.pgm.sort.statements.Section;
import com.welbenex.pgm.sort.utils.Options;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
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
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.CollationKey;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

/**
 * This is the main class of the HSORT utility.
 */
public class HSORT {
    
    /**
     * Program name passed to Utils.welcome and Utils.goodBye in main.
     */
    public static final String name = "HSORT";
    /**
     * Control statement lines are cut to this many characters in filterUnsupportedSortOptions
     * before any pattern is matched, so anything from column 73 onwards is dropped.
     */
    private static final int ACCEPTED_SYSIN_LINE_LENGTH = 72;
    /**
     * Sign convention handed to SortUtils.getSummedRecords for SUM fields; held in the static
     * signFlag, which starts as ASCII and is switched only through setEBCDICSignFlag and
     * setASCIISignFlag.
     */
    public enum SignFlag {
        EBCDIC_SIGN_FLAG,
        ASCII_SIGN_FLAG
    };
    /**
     * Memory ceiling in bytes, compared with size estimates to decide whether collation keys are
     * precomputed. The default is 4 * 1000 * 1000 * 1000L = 4,000,000,000: the long factor makes
     * the last product long, so the int part (4,000,000) doesn't overflow. main replaces it with
     * the heap maximum or a smaller -Xmx value.
     */
    private static long MAX_MEMORY_SIZE = 4 * 1000 * 1000 * 1000L;
    /**
     * Extra factor in memory estimates: applyInputStatements multiplies the data size by (input
     * count + 0.5), so two inputs totalling 100 MB give 250 MB. applyJoin multiplies a single
     * file's size by 0.5 alone.
     */
    static final double MEMORY_OFFSET = 0.5;
    
    /**
     * Parsed from the currentjobid property in main; names the temp directories (JOB<id>. and
     * SORTER.JOB<id>.), which use 00000 while it is null, and is passed to the INREC step.
     */
    public static Integer jobId;
    
    /**
     * Return code of the run: 0 on success, 16 (sometimes 8 from the DB setup) on failure;
     * writeRecordLengthToDCB returns it as the final result of the chain in main.
     */
    private int utilRC = 0;
    /**
     * Current fixed length of every record in the working files. It changes as the pipeline goes
     * (JOIN, INREC, OUTREC, DCB sizing, report LRECL), so each method that reads it sees the
     * length left by the step before.
     */
    private int recordLength;
    /**
     * Length taken from SYSIN before any step changes it; used to count records read and to check
     * that the input size is a whole number of records.
     */
    private int initialRecordLength;
    /**
     * Also starts as the SYSIN length and is overwritten with the final recordLength at the end of
     * performSort; VSAM writing and the DCB length update use that final value.
     */
    private int outputRecordLength;
    private Charset charset;
    /**
     * Estimated from byte counts rather than counted: total input bytes divided by
     * initialRecordLength, or the JOINKEYS file counts when a join runs.
     */
    private long recordsRead;
    private long recordsOutput;
    /**
     * Number of records the SKIPREC option dropped, capped at recordsRead; printed only when
     * greater than zero.
     */
    private long recordsSkipped;
    private long totalReadBytes;
    private long totalWrittenBytes;
    /**
     * True when commonIncludeConditions select the records to keep (INCLUDE) and false when they
     * select the records to drop (OMIT COND).
     */
    private boolean isCommonInclude;
    /**
     * Set when the common part of SYSIN has a SUM statement; performSort then replaces each output
     * with the summed records.
     */
    private boolean isCommonSum;
    private boolean loggingOn;
    /**
     * Set when SYSIN contains OUTFIL PUNCH. It forces variable-length output conversion and makes
     * writeToVSAMOnCondition and writeRecordLengthToDCB do nothing.
     */
    private boolean isOutputPUNCH;
    private boolean isInputWithVariableLength;
    private boolean isOutputWithVariableLength;
    /**
     * DD name to DSN path. parseJoin looks names up in lower case, and main removes every entry
     * whose name doesn't start with one of the sort-related prefixes.
     */
    private Map<String, String> dds; // ddNames, DSNs

    /**
     * Output path to OUTFIL INCLUDE conditions. The empty-string key holds conditions that apply
     * to any output without its own entry; it is read through getOrDefault.
     */
    private Map<String, List<IncludeCondition>> outfilIncludes = new HashMap<>();
    /**
     * Same keying as outfilIncludes for OUTFIL OMIT conditions, with the same empty-string
     * fallback.
     */
    private Map<String, List<IncludeCondition>> outfilOmits = new HashMap<>();
    /**
     * HEADER1 to TRAILER2 texts of the OUTFIL report; readOutfilReport overwrites all of them on
     * every call, so they hold the report of the last output read.
     */
    private List<String> outfilHeader1;
    private List<String> outfilHeader2;
    private List<String> outfilTrailer1;
    private List<String> outfilTrailer2;
    /**
     * One Section per SECTIONS key, in statement order. The report walks it forwards to open
     * sections and backwards with descendingIterator to close them innermost first.
     */
    private Deque<Section> outfilSections = new ArrayDeque<>();
    /**
     * Lines per report page. Every page break in applyOutfilHeaderTrailer is a lineIndex modulus
     * on it, so it must be positive.
     */
    private int outfilLines = 60;
    /**
     * When true the report writes headers, section lines and trailers but not the data records
     * themselves.
     */
    private boolean outfilNoDetail = false;
    /**
     * Set in parseSysIn when any header, trailer or section was found; performSort only calls the
     * report writer when it is true.
     */
    private boolean applyHeaderTrailer = false;
    /**
     * Output path to a temp copy of that output taken before OUTREC reshaped it. The report reads
     * field values and counts from the copy while printing the reshaped records.
     */
    private Map<String, File> copyOutputFileMap = new HashMap<>();
    /**
     * Output path to the IFTRAIL conditions; used both as a keep filter in the sort and by
     * SortUtils.applyOutfilIfTrail after each output is written.
     */
    private Map<String, Map<String, List<IncludeCondition>>> outfilIfTrail= new HashMap<>();
    /**
     * Output path to its record count after OUTFIL filtering. Passed to applyOutfilIfTrail and
     * printed for split outputs that have no LRECL.
     */
    private Map<String, Long> recordCount = new HashMap<>();
    /**
     * Output path to an int[3] record range from OUTFIL; -1 marks an unset element.
     * adjustOutputFileToRange reads element 0 as the first and element 1 as the last record.
     */
    private Map<String, int[]> outfilRecRange = new HashMap<>();
    /**
     * Paths that received a report; printStatistics skips their size check because headers and
     * trailers are lines, not LRECL records.
     */
    private List<String> reportFiles = new ArrayList<>();
    
    private List<File> inputFiles;
    private List<File> outputFiles;
    private List<File> symnoutFiles;
    /**
     * Copies (path + .copy) of outputs that existed before the run under DISP MOD or OLD, indexed
     * like outputFiles; null otherwise.
     */
    private List<File> copiedOriginalOutputFiles;
    private List<String> sysIn; // SORT control statements
    /**
     * One flag per output DCB saying whether results go to a VSAM dataset; isAnyVSAM reads it, so
     * setUpParametersForSort must fill it first.
     */
    private List<Boolean> writeToVSAM;
    private List<SortField> sortFields;
    /**
     * One comparator per sort field, built in applyInputStatements and reused when a split output
     * is re-sorted in handleDividedSysIn.
     */
    private List<FieldComparator> comparators;
    /**
     * OUTREC or BUILD fields indexed by output position; a null entry keeps the positions aligned
     * for an output that has neither.
     */
    private List<List<String>> parsedOutRecFields;
    private List<String> commonParsedInRecFields;
    private List<String> commonParsedInRecOverlay;
    private List<String> commonParsedInRecParse;
    private List<String> commonParsedInRecFindRep;
    private List<String> commonParsedSumFields;
    private List<IncludeCondition> commonIncludeConditions;
    private List<String> commonParsedOutRecFields;
    private List<String> commonParsedOutRecParseFields;
    private List<String> commonParsedOutRecFindRepFields;
    /**
     * Output path to true when its OUTFIL conditions keep records, false when they drop them;
     * handleDividedSysIn unboxes the entry, so every split output needs one.
     */
    private Map<String, Boolean> isInclude;
    /**
     * One flag per OUTFIL division, in division order, telling handleDividedSysIn whether to apply
     * that division's entry of parsedOutRecFields.
     */
    private List<Boolean> containsOutRec;
    private List<DCB> outDCBs;
    /**
     * One map per sort field from field text to CollationKey, or empty maps when the estimate says
     * keys would not fit in memory.
     */
    private List<Map<String, CollationKey>> collationKeys;
    /**
     * SYSIN split by OUTFIL statement. After parseSysIn it holds at least one list, so a size
     * above 1 is the test for split outputs everywhere else.
     */
    private List<List<String>> dividedByOutFilSysIn;
    /**
     * DUPKEYS fields; when non-empty the main sort runs with unique set and applyDupKeys pre-sorts
     * by these fields.
     */
    private List<SortField> dupKeysFields;
    /**
     * Created lazily once per JVM by getSorterTempDir and getTempDir; static so that the static
     * cleanup can find them.
     */
    private static String sorterTempDirPath = null;
    private static String tempDirPath = null;
    /**
     * Null unless SYSIN has JOINKEYS, JOIN or REFORMAT lines in a job that parseJoin accepts;
     * applyJoin does nothing while it is null.
     */
    private JOIN joinStatement;
    private Utils.Disp disposition;
    private Options options;
    
    private static SignFlag signFlag = SignFlag.ASCII_SIGN_FLAG;
    /**
     * Platform line separator in the default charset: one byte for \n, two for \r\n. Its length
     * decides how much room removeRightPadding leaves at the end of a record.
     */
    private static final byte[] LINE_SEPARATOR_AS_BYTES = System.lineSeparator().getBytes();
    /**
     * Set in main when any input DCB names a PDS; printStatistics then skips the input size check.
     */
    private static boolean isPDS = false;
    /**
     * First output written by the real sort; later outputs are copies of it, so the sort runs once
     * however many outputs there are.
     */
    private File initialOutputFile = null;
        
    /**
     * Only stores its arguments and prints the charset and commands; nothing is parsed until the
     * chained steps run.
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
     * Resolves the input, output and SYMNOUT files from the DD cards, adds SYSIPT data as an input
     * when requested, and swaps in the PUNCH file for OUTFIL PUNCH. It then loads the output DCBs,
     * and for a PS output with DISP MOD or OLD it saves a copy of each existing output. It must
     * run before parseSysIn, which indexes outputFiles by OUTFIL division. Missing input, output
     * or PUNCH file ends the run with 16.
     */
    public HSORT setUpParametersForSort(List<String> fullSystemIn, List<DCB> outDCBs) throws IOException {
            inputFiles = SortUtils.getInputFilesFromPassedDDCards(dds);
            outputFiles = SortUtils.getOutputFilesFromPassedDDCards(dds);
            symnoutFiles = SortUtils.getSymnoutFilesFromPassedDDCards(dds);
        // If SYSIPT is given as input, take the input data from SYSIPT
        // (usually given as *, $DATA or DD * or DD DATA in JCL)
        boolean isSYSIPTasINPUT = SortUtils.checkIfSYSIPTasINPUT(sysIn);
        
        // The SYSIPT lines are written as a line-sequential file named sysipt.txt in the working
        // directory. performSort recognises that name and treats the input as variable length, so
        // it gets padded to recordLength before sorting.
        if(isSYSIPTasINPUT) {
            SortMessagingService.printToSystemOut("Input data is taken from SYSIPT.");
            List<String> sysiptData = SortUtils.getSYSIPTdata(fullSystemIn);
            File sysiptTemp = new File("sysipt.txt"); // TODO: this potentially could overwrite an actual file!!
            sysiptTemp.deleteOnExit(); // Schedule the deletion of this file during cleanup
            SortUtils.writeToLineSequentialFile(sysiptData, sysiptTemp, charset, loggingOn);
            inputFiles.add(sysiptTemp);
        }
        else if(inputFiles.isEmpty()) {
            utilRC = 16;
            Utils.log(true, "HCI001E", new Object[] {"Error: No input DSN path specified."});
            HSORT.exit(utilRC);
        }
        
        // Acquire the PUNCH card path if exists
        if(SortUtils.isConditionFound(fullSystemIn, "OUTFIL PUNCH", true)) {
            SortMessagingService.printToSystemOut("Output is PUNCH. Searching for PUNCH card...");
            isOutputPUNCH = true; // true if "OUTFIL PUNCH" is found
            String punchFilePath = getPunchFilePath();
            
            if(punchFilePath != null) {
                SortMessagingService.printToSystemOut("PUNCH card is found.");
                outputFiles.clear();
                outputFiles.add(new File(punchFilePath));
            }
            else {
                utilRC = 16;
                Utils.log(true, "HCI001E", new Object[] {"Error: No PUNCH card found."});
                HSORT.exit(utilRC);
            }
        }
        
        SortMessagingService.printInputOutput(inputFiles, outputFiles);
        
        // DSNs of SORTOUT, or of SORTOF when there are none; they locate the output DCBs. The run
        // fails only when both these DSNs and the output file list are empty.
        List<String> DSNPath = SortUtils.getInputOutputDSNs(dds, DSNLabelPrefix.SORTOUT);
        if(DSNPath.isEmpty()) // check if OUTFIL is passed for VSAM dataset in case SORTOUT is not given
            DSNPath = SortUtils.getInputOutputDSNs(dds, DSNLabelPrefix.SORTOF);
        if(DSNPath.isEmpty() && outputFiles.isEmpty()) {
            utilRC = 16;
            Utils.log(true, "HCI001E", new Object[] {"Error: No output DSN path specified."});
            HSORT.exit(utilRC);
        }
        else if(outDCBs == null) {
            this.outDCBs = SortUtils.getInOutDCBs(DSNPath);
        }
        else {
            this.outDCBs = outDCBs;
        }
        writeToVSAM = SortUtils.shouldWriteToVSAM(this.outDCBs);
        
        disposition = Utils.getDisp("sortout");
        // for MOD or OLD dispositions the original output file is saved as copiedOriginalOutputFiles
        if(this.outDCBs != null && !this.outDCBs.isEmpty() &&
            this.outDCBs.get(0).isOrganization(DCB.Organization.PS) &&
            (disposition == Utils.Disp.MOD || disposition == Utils.Disp.OLD)) {
            copiedOriginalOutputFiles = new ArrayList<>();
            for (File outputFile : outputFiles) {
                File copiedOutputFile = new File(outputFile.getAbsolutePath() + ".copy");
                SortUtils.writeToVariableRecordLengthFile(outputFile, copiedOutputFile, false, null);
                copiedOriginalOutputFiles.add(copiedOutputFile);
                copiedOutputFile.deleteOnExit();
            }
        }
        
        if(this.outDCBs != null && !this.outDCBs.isEmpty()) {
        	SortMessagingService.printOutputRecordType(this.outDCBs.get(0));
        }
        
        // isAnyVSAM reads writeToVSAM, which is filled a few lines above.
        if (isAnyVSAM()) {
        	SortMessagingService.printDisposition(disposition);
        }
        return this;
    }

    /**
     * Two-step property lookup: the first property names a second property whose value is the
     * PUNCH path. Returns null when either is missing or empty, and the caller then exits with 16.
     */
    private String getPunchFilePath() {
        String punchCard = System.getProperty("vse_assgn_punch_cards");
        if(punchCard != null && !punchCard.isEmpty()) {
            String punchFilePath = System.getProperty(punchCard);
            if(punchFilePath != null && !punchFilePath.isEmpty()) {
                return punchFilePath;
            }
            else return null;
        }
        else return null;
    }
    
    /**
     * Turns the SYSIN statements into the fields the later steps read: record length, sort fields,
     * common INCLUDE/OMIT, INREC, OUTREC, SUM, DUPKEYS, the per-output OUTFIL conditions, ranges
     * and reports, and the JOIN statement. The per-division loop indexes outputFiles, so
     * setUpParametersForSort must run first. An IllegalArgumentException from the parser ends the
     * run with 16.
     */
    public HSORT parseSysIn() {
        SortMessagingService.printToSystemOut("Start parsing system input...");
        
        isInclude = new HashMap<>();
        containsOutRec = new ArrayList<>();
        parsedOutRecFields = new ArrayList<>();
        isCommonInclude = true;
        isCommonSum = false;
        try {
            // System input can be divided by OUTFIL fields
            dividedByOutFilSysIn = SortSysInParser.getOutFilDivisionSysIn(sysIn);
            
            // Without OUTFIL divisions the whole SYSIN becomes the single division, so the list is
            // never empty afterwards and a size above 1 always means split outputs.
            if (dividedByOutFilSysIn.isEmpty()) {
                dividedByOutFilSysIn.add(sysIn);
            }
            // All three lengths start at the SYSIN record length. recordLength then changes step
            // by step, initialRecordLength never changes, and outputRecordLength is reset at the
            // end of performSort.
            recordLength = SortSysInParser.getRecordLength(sysIn);
            initialRecordLength = recordLength;
            outputRecordLength = recordLength;
            sortFields = SortUtils.getSortFields(SortSysInParser.getSortExpressions((sysIn)));
            
            // parse common system input - before OUTFIL
            List<String> commonSysInRead = SortSysInParser.getCommonSysInRead(sysIn);

            // limit the input files if a maximum SORTIN number is given
            Integer maxSortInNumber = SortSysInParser.findParamValue(commonSysInRead);
            if(maxSortInNumber != null) {
                inputFiles = SortUtils.getFilteredInputFiles(dds, inputFiles, maxSortInNumber);
            }
            options = new Options(sysIn);

            // INCLUDE is checked first, so when the common part has both, only INCLUDE is used and
            // isCommonInclude stays true.
            if(SortUtils.isCommonConditionFound(commonSysInRead, "INCLUDE")) {
                // Immediately parse include/omit conditions
                commonIncludeConditions = SortSysInParser.parseIncludeCondition(commonSysInRead);
                isCommonInclude = true;
            }
            else if(SortUtils.isCommonConditionFound(commonSysInRead, "OMIT COND")) {
                commonIncludeConditions = SortSysInParser.parseOmitCondition(commonSysInRead);
                isCommonInclude = false;
            }
            
            // The OUTFIL FILES= statements stand after the common ones: each names its outputs, so
            // their conditions, ranges and reports are read from the whole SYSIN.
            if (SortUtils.isConditionFound(sysIn, "OUTFIL")) {
                // These maps are read from the whole SYSIN and keyed by output path, so their
                // lookups still work when the OUTFIL statements are split into divisions below.
                outfilIncludes = SortSysInParser.getOutfilIncludeOmitStmtForEachFile(sysIn, dds, true);
                outfilOmits = SortSysInParser.getOutfilIncludeOmitStmtForEachFile(sysIn, dds, false);
                outfilRecRange = SortSysInParser.getOutfilRecRangeForEachFile(sysIn, dds);
                readOutfilReport(sysIn);
                outfilIfTrail = SortSysInParser.getOutfilIfTrailStmtForEachFile(sysIn, dds);
                // With at most one division but OUTFIL in the common part, the OUTREC fields (or
                // BUILD when OUTREC yields none) become entry 0 of parsedOutRecFields. performSort
                // applies that entry after the OUTFIL filter sort.
                if((dividedByOutFilSysIn == null || dividedByOutFilSysIn.size() <= 1) && SortUtils.isConditionFound(commonSysInRead, "OUTFIL")) {
                    List<String> parsedOutRecField = SortSysInParser.getFieldsFor(commonSysInRead, "OUTREC");
                    if (parsedOutRecField != null && !parsedOutRecField.isEmpty()){
                        parsedOutRecFields.add(parsedOutRecField);
                    }
                    else
                    {
                        parsedOutRecField = SortSysInParser.getFieldsFor(commonSysInRead, "BUILD");
                        if(parsedOutRecField != null && !parsedOutRecField.isEmpty())
                            parsedOutRecFields.add(parsedOutRecField);
                    }
                }
                // Any non-empty header, trailer or section turns the report on for all outputs.
                // applyOutfilHeaderTrailer then reloads each output's own report and skips outputs
                // that have none.
                if ((outfilHeader1 != null && !outfilHeader1.isEmpty()) ||
                        (outfilHeader2 != null && !outfilHeader2.isEmpty()) ||
                        (outfilTrailer1 != null && !outfilTrailer1.isEmpty()) ||
                        (outfilTrailer2 != null && !outfilTrailer2.isEmpty()) ||
                        (outfilSections != null && !outfilSections.isEmpty())) {
                    applyHeaderTrailer = true;
                }
            }
            
            // Common OUTREC is applied to every output right after SUM. Its PARSE and FINDREP
            // parts are read here too and passed to manipulateOutputFileWithOUTRECFields.
            if (SortUtils.isCommonConditionFound(commonSysInRead, "OUTREC ")) {
                commonParsedOutRecFields = SortSysInParser.getFieldsFor(commonSysInRead, "OUTREC");
                commonParsedOutRecParseFields = SortSysInParser.getParseFor(commonSysInRead, "OUTREC");
                commonParsedOutRecFindRepFields = SortSysInParser.getFindRepFor(commonSysInRead, "OUTREC");
            }
            
            // Common INREC parts are applied to the input in applyInputStatements, before the sort
            // or copy, so they change the length the sort works with.
            if(SortUtils.isConditionFound(commonSysInRead, "INREC")) {
            	commonParsedInRecFields = SortSysInParser.getFieldsFor(commonSysInRead, "INREC");
                commonParsedInRecOverlay = SortSysInParser.getOverLayFor(commonSysInRead, "INREC");
                commonParsedInRecParse = SortSysInParser.getParseFor(commonSysInRead, "INREC");
                commonParsedInRecFindRep = SortSysInParser.getFindRepFor(commonSysInRead, "INREC");
        	}
            
            if (SortUtils.isConditionFound(commonSysInRead, "SUM")) {
                isCommonSum = true;
                commonParsedSumFields = SortSysInParser.getFieldsFor(commonSysInRead, "SUM");
            }
            
            // An empty DUPKEYS list leaves the main sort without unique and makes applyDupKeys
            // return its input unchanged.
            dupKeysFields = SortUtils.getSortFields(SortSysInParser.getDupKeysFor(commonSysInRead));
            
            // Store specific options for each output and ddNames, for example for include and omit or OUTREC
            if(dividedByOutFilSysIn.size() > 1) {
                // Divisions are visited from first to last. Entries in parsedOutRecFields and
                // containsOutRec are appended in that order, matching the output index they are
                // read by, while isInclude is keyed by output path.
                for(int i = 0; i < dividedByOutFilSysIn.size(); i++) {
                    // Division i is paired with outputFiles.get(i), so outputFiles must hold at
                    // least as many files as there are divisions, in the same order.
                    List<String> outFilSysIn = dividedByOutFilSysIn.get(i);
                    boolean isIncludeCurrent = true;
                    boolean containsOutRecCurrent;

                    List<IncludeCondition> includeCondition = SortSysInParser.parseIncludeCondition(outFilSysIn);
                    // The output becomes an OMIT output when its division has conditions and
                    // mentions OMIT, or when outfilOmits has an entry for its path. An entry under
                    // the empty-string key also counts, and that turns every split output into an
                    // OMIT output.
                    if ((includeCondition != null && SortUtils.isConditionFound(outFilSysIn, "OMIT")) || 
                        (outfilOmits != null && outfilOmits.get(outputFiles.get(i).getPath()) != null)||
                         outfilOmits.get("") != null){
                        isIncludeCurrent = false;
                    }
                    isInclude.put(outputFiles.get(i).getPath(), isIncludeCurrent);
                    
                    // OUTREC wins over BUILD. Either way one entry is added to parsedOutRecFields
                    // and one flag to containsOutRec for each division, keeping both lists aligned
                    // with the output index.
                    if (SortUtils.isConditionFound(outFilSysIn, "OUTREC")) {
                        containsOutRecCurrent = true;
                        List<String> parsedOutRecField = SortSysInParser.getFieldsFor(outFilSysIn, "OUTREC");
                        parsedOutRecFields.add(parsedOutRecField);
                    }
                    else if (SortUtils.isConditionFound(outFilSysIn, "BUILD")){
                        containsOutRecCurrent = true;
                        List<String> parsedOutRecField = SortSysInParser.getFieldsFor(outFilSysIn, "BUILD");
                        parsedOutRecFields.add(parsedOutRecField);
                    }
                    else {
                        containsOutRecCurrent = false;
                        parsedOutRecFields.add(null);
                    }
                    containsOutRec.add(containsOutRecCurrent);
                }
            }
            
            // Parsed last, after the common statements, because parseJoin only needs the raw SYSIN
            // and the DD map.
            joinStatement = parseJoin(sysIn, dds);
        }
        catch(IllegalArgumentException iae) {
            Utils.log(true, "HCI001E", new Object[] {iae.getMessage()});
            SortMessagingService.printToSystemOut("Error: " + iae.getMessage());
            utilRC = 16;
            HSORT.exit(utilRC);
        }
        SortMessagingService.printToSystemOut("Finished parsing system input");
        SortMessagingService.printInputLength(recordLength);
        return this;
    }

    /**
     * Does the main work: optionally converts variable input to fixed records, counts input, runs
     * applyInputStatements to fill every output with the sorted or copied records, then
     * post-processes each output in turn. For each one that means SUM, common OUTREC, record
     * range, OUTFIL filters and per-output OUTREC, DCB sizing, conversion to the output record
     * form, MOD/OLD append, IFTRAIL and the report. IO, argument and SUM overflow errors end the
     * run with 16.
     */
    public HSORT performSort(DCB inDCB) {
        try {
            SortMessagingService.printToSystemOut("Start sorting...");
            
            // One-element arrays act as out-parameters: the INREC and OUTREC helpers write the new
            // record length into element 0 and the caller copies it back into recordLength.
            int[] inRecLength = new int[1];
            int[] outRecLength = new int[1];
            inRecLength[0] = outRecLength[0] = recordLength;
            
            isInputWithVariableLength = false;

            // Only the first input's name is checked for the SYSIPT temp file; a non-fixed input
            // DCB also marks the input as variable length.
            if((inDCB != null && !inDCB.isFixed()) || inputFiles.get(0).getName().equals("sysipt.txt")) {
                isInputWithVariableLength = true;
            }
            
            // The static SortUtils.transformInput flag forces the conversion even for fixed input.
            // transformInput replaces inputFiles with padded fixed-length copies.
            if(isInputWithVariableLength || SortUtils.transformInput) {
                transformInput(inDCB);
            }
            
            // Measured after the conversion, so the sizes are those of the padded fixed records.
            totalReadBytes = getFilesSummedSize(inputFiles);
            
            long fixedLengthInputRecordsSize = getFilesSummedSize(inputFiles);
            long fixedLengthOutputRecordsSize = 0L;
            // Rounded up, so a partial last record still counts: 250 bytes with a length of 100
            // give 3. With a length of 0 the byte count itself is used.
            recordsRead = (initialRecordLength > 0) ? (long)Math.ceil((double)fixedLengthInputRecordsSize / (double)initialRecordLength) : fixedLengthInputRecordsSize;
            // cover special case of skiprec being greater than number of sort input records
            // set recordsSkipped to the number of sort input records
            if (options.getSkiprec() > recordsRead) {
                recordsSkipped = recordsRead;
            } else {
                recordsSkipped = options.getSkiprec();
            }
            
            inRecLength[0] = outRecLength[0] = recordLength;
            // After this call every output file holds the sorted (or copied) records, and
            // recordLength holds the length after JOIN and INREC.
            applyInputStatements(inRecLength, inDCB);
            
            List<File> resultOutputFiles = new ArrayList<>();
            
            // Every output starts from the post-INREC length, because the per-output steps below
            // overwrite recordLength with their own OUTREC and LRECL lengths.
            int inrecLen = recordLength;
            int outIdx = 0;
            for(File out : outputFiles) {
                recordLength = inrecLen;
                inRecLength[0] = outRecLength[0] = recordLength;
                // Resolves SYNC:, IBMV: and VDB paths to the real file; the raw out path is still
                // used as the key of the OUTFIL maps.
                File outputFile = getCreatedOutputFile(out);
                resultOutputFiles.add(outputFile);
                
                // If no input, no processing is needed, skip applying the sum, outrec, outfil.
                if(SortUtils.checkIfInputIsEmpty(inputFiles)) {
                    if (applyHeaderTrailer) {
                        int lrecl = (inDCB != null && inDCB.getLrecl() != null) ? inDCB.getLrecl() : recordLength;
                        applyOutfilHeaderTrailer(outputFile, lrecl);
                    }
                    continue;
                }

                // The summed records overwrite the output, so SUM runs on the sorted records
                // before any OUTREC reshapes them.
                if(isCommonSum) {
                    List<byte[]> summedRecords = SortUtils.getSummedRecords(outputFile, recordLength, commonParsedSumFields, sortFields, signFlag);
                    copyToOutputFile(summedRecords, outputFile);
                }

                // Common OUTREC (or FINDREP alone) keeps a copy of the pre-OUTREC records for the
                // report and takes the new length from outRecLength[0].
                if ((commonParsedOutRecFields != null && !commonParsedOutRecFields.isEmpty()) ||
                    (commonParsedOutRecFindRepFields != null && !commonParsedOutRecFindRepFields.isEmpty())) {
                    File copyOutputFile = manipulateOutputFileWithOUTRECFields(outputFile, commonParsedOutRecFields, commonParsedOutRecParseFields, commonParsedOutRecFindRepFields, recordLength, outRecLength, getOutLrecl(outIdx));
                    copyOutputFileMap.put(outputFile.getPath(), copyOutputFile);
                    recordLength = outRecLength[0];
                }
                
                // Runs for every output; it only rewrites the file when this output's range
                // selects a subset of records.
                adjustOutputFileToRange(outIdx, outputFile, recordLength, outfilRecRange.get(out.getPath()));                

                // OUTFIL splits the original file depending on some criteria
                if(dividedByOutFilSysIn.size() > 1) {
                    handleDividedSysIn(outIdx, recordLength, new int[]{getOutLrecl(outIdx)}, true);
                    
                    if (getOutLrecl(outIdx) != 0 && recordLength != getOutLrecl(outIdx)){
                        outRecLength[0] = recordLength = getOutLrecl(outIdx);
                    }

                    // Record count after filtering, computed while the file still holds fixed
                    // records of recordLength; IFTRAIL and the statistics read it.
                    recordCount.put(outputFile.getPath(), outputFile.length() / recordLength);
                }
                else {
                    // For a single division, bigsorter rewrites the file in place through two
                    // filters. A record is kept when it meets this output's INCLUDE conditions (or
                    // its IFTRAIL conditions) and is not caught by its OMIT conditions. Both
                    // lookups fall back to the empty-string key.
                    String tempDir = getSorterTempDir();                    
                    Sorter.serializer(Serializer.fixedSizeRecord(recordLength))
                    .comparator(new HSortComparator())
                    .input(outputFile)
                    .filter(record -> SortUtils.isConditionApplied(record, outfilIncludes.getOrDefault(out.getPath(),outfilIncludes.get("")), true, charset) || SortUtils.isIfTrailConditionApplied(record, outfilIfTrail.getOrDefault(out.getPath(),outfilIfTrail.get("")),charset))
                    .filter(record -> SortUtils.isConditionApplied(record, outfilOmits.getOrDefault(out.getPath(),outfilOmits.get("")), false, charset))
                    .output(outputFile)
                    .tempDirectory(new File(tempDir))
                    .sort();
                    // manipulate output file with OUTREC fields
                    // write output file after applying OUTREC
                    recordCount.put(outputFile.getPath(), outputFile.length() / recordLength);
                    // Per-output OUTREC or BUILD stored in parseSysIn is applied after the filter,
                    // and the length becomes the reshaped length.
                    if(parsedOutRecFields != null && !parsedOutRecFields.isEmpty() && parsedOutRecFields.size() > outIdx) {
                        File copyOutputFile = manipulateOutputFileWithOUTRECFields(outputFile, parsedOutRecFields.get(outIdx), null, null, recordLength, outRecLength, getOutLrecl(outIdx));
                        copyOutputFileMap.put(outputFile.getPath(), copyOutputFile);
                        recordLength = outRecLength[0];
                    }
                }
                // Pads or truncates records to the output LRECL. Afterwards recordLength follows
                // the LRECL, except for FBA, where adjustOutputFileToDCB has already set it from
                // the line lengths.
                adjustOutputFileToDCB(outIdx, outputFile, recordLength);
                if (getOutLrecl(outIdx) != 0 && recordLength != getOutLrecl(outIdx) &&
                    (outDCBs == null || outDCBs.size() <= outIdx || outDCBs.get(outIdx).getRecordFormat() != DCB.RecordFormat.FBA) ) {
                    outRecLength[0] = recordLength = getOutLrecl(outIdx);
                }

                // Measured before conversion to variable or line form, so dividing by recordLength
                // at the end still counts records.
                fixedLengthOutputRecordsSize += getFileSize(outputFile);
                
                // transform output if needed in order to be compatible with the expected JCL DD record properties
                isOutputWithVariableLength = false;
                // Output is converted when there is no DCB at this index, when its DCB isn't
                // fixed, or for PUNCH. The size test runs first, so outDCBs must not be null here.
                if(outDCBs.size() <= outIdx || 
                   (outDCBs != null && outDCBs.size() > outIdx && !outDCBs.get(outIdx).isFixed()) ||
                   isOutputPUNCH) {
                    isOutputWithVariableLength = true;
                    transformOutput(outputFile, outIdx);
                }
                
                // Measured after conversion, so the statistics report the bytes actually written.
                totalWrittenBytes += getFileSize(outputFile);

                // append the new output to the original content
                if (copiedOriginalOutputFiles != null) {
                    appendNewOutputToOriginalContent(outputFile, outIdx);
                }

                // Adds the IFTRAIL trailer using the filtered record count, then the OUTFIL
                // report, which rewrites the whole file.
                SortUtils.applyOutfilIfTrail(outputFile, recordLength, recordCount.get(outputFile.getPath()), outfilIfTrail.get(out.getPath()), charset);
                if (applyHeaderTrailer) {
                    int lrecl = (inDCB != null && inDCB.getLrecl() != null) ? inDCB.getLrecl() : recordLength;
                    applyOutfilHeaderTrailer(outputFile, lrecl);
                }
                outIdx++;
            }
            // Later steps (statistics, VSAM writing, size checks) see the resolved files without
            // protocol prefixes.
            outputFiles = resultOutputFiles;
            // Total fixed bytes over the final record length: two outputs of 8,000 bytes with
            // length 80 count as 200 records.
            recordsOutput = recordLength > 0 ? fixedLengthOutputRecordsSize / recordLength : fixedLengthOutputRecordsSize;
            
            outputRecordLength = recordLength;
        }
        catch(IOException | IllegalArgumentException | SumOverflowException e) {
            SortMessagingService.printToSystemOut(e.getMessage());
            SortMessagingService.printToSystemErr(e.getMessage());
            utilRC = 16;
            HSORT.exit(utilRC);
        }
        SortMessagingService.printToSystemOut("Finish sorting");
        return this;
    }

    /**
     * Builds the sorted or copied records in every output. Database input and JOIN come first.
     * With sort fields, SKIPREC, INCLUDE/OMIT, NRECS, STOPAFT and INREC run as file-to-file steps,
     * followed by collation keys, DUPKEYS and one bigsorter run. Without sort fields the records
     * are copied with the same selections. recordLength may change through JOIN and INREC.
     */
    private void applyInputStatements(int[] inRecLength, DCB inDCB) throws IOException {
        List<File> inputFilesWithDBData = getInputFromDB(inputFiles);
        List<File> inputFilesAfterJoinkeys = applyJoin(inputFilesWithDBData);
        // Reset after applyJoin, which can change recordLength to the joined record length.
        inRecLength[0] = recordLength;

        if(!sortFields.isEmpty()) {
            // First skips, then includes and omits, followed by nrecs, stopafter, then inrec

            //SKIPREC
            List<File> inputFilesAfterSkiprec = SortUtils.getInputFilesAfterSkiprec(inputFilesAfterJoinkeys, recordLength,
                                                            options.getSkiprec(), charset, loggingOn);
            //INCLUDE, OMIT with COND
            List<File> inputFilesAfterIncludeOmit = SortUtils.getInputFilesAfterIncludeOmit(inputFilesAfterSkiprec, recordLength,
                                                                commonIncludeConditions, isCommonInclude, charset, loggingOn);
            //NRECS
            List<File> inputFilesAfterNrecs = SortUtils.getInputFilesAfterNrecs(inputFilesAfterIncludeOmit, recordLength,
                                                        options.getNrecs(), charset, loggingOn);
            // STOPAFT
            List<File> inputFilesAfterStopaft = SortUtils.getInputFilesAfterStopaft(inputFilesAfterNrecs, recordLength,
                                                        options.getStopaft(), charset, loggingOn);
            // INREC
            List<File> inputFilesAfterInrec = SortUtils.getInputFilesAfterInrec(jobId, getTempDir(), inputFilesAfterStopaft, inRecLength, commonParsedInRecFields,
                                                        commonParsedInRecParse, commonParsedInRecOverlay,
                                                        commonParsedInRecFindRep, charset, loggingOn);
            // INREC may reshape records; from here on the sort and all outputs use the new length.
            recordLength = inRecLength[0];

            // Memory estimate for collation keys: post-INREC size times (number of inputs + 0.5).
            // SortUtils.areCollationKeysUsed decides from it and the record count.
            long memoryNeeded = (long) ((getFilesSummedSize(inputFilesAfterInrec)) * (inputFiles.size() + MEMORY_OFFSET));
            boolean collationKeysUsed = SortUtils.areCollationKeysUsed(memoryNeeded, recordsRead);
            populateCollationKeys(collationKeysUsed, inputFilesAfterInrec);
            // Comparators must be built after the collation decision, because they are told
            // whether precomputed keys exist.
            comparators = SortUtils.getSortFieldComparators(sortFields, charset, collationKeysUsed);

            //DUPKEYS
            List<File> inputFilesAfterDupKeys = applyDupKeys(inputFilesAfterInrec, collationKeysUsed);
            
            // The first pass sorts into the first output and remembers it; every further output
            // gets a byte copy, so later outputs depend on initialOutputFile being null on entry.
            for(File out : outputFiles) {
                File outputFile = getCreatedOutputFile(out);
            
                SortMessagingService.printToSystemOut("Perform actual sort");
                
                if(initialOutputFile == null) {
                    invokeBigSorter(inputFilesAfterDupKeys, outputFile);
                    initialOutputFile = outputFile;
                }
                else {
                    FileUtils.copyFile(initialOutputFile, outputFile);
                }
                SortMessagingService.logWrittingRecordsToFile(outputFile.length() / recordLength, outputFile.getName(), true);
            }
        }
        else {
            // User wants to make COPY with INCLUDE or OMIT, INREC operations in 1 file
            List<File> inputFilesAfterInrec = SortUtils.getInputFilesAfterInrec(jobId, getTempDir(), inputFilesAfterJoinkeys, inRecLength,commonParsedInRecFields,
                                                        commonParsedInRecParse,
                                                        commonParsedInRecOverlay,
                                                        commonParsedInRecFindRep,
                                                        charset, loggingOn);
            recordLength = inRecLength[0];
            for(File out : outputFiles) {
                File outputFile = getCreatedOutputFile(out);
            
                // SYNC input keeps its RDW form and is copied record by record with OUTFIL INCLUDE
                // conditions rather than padded.
                if(inDCB != null && inDCB.hasProtocol(DCB.Protocol.SYNC)) {
                    copyToOutputInRDWFormatWithOperations(inputFilesAfterInrec, outputFile);
                }
                else {
                    copyToOutputWithOperations(inputFilesAfterInrec, outputFile, recordLength, outputRecordLength, inRecLength, isCommonInclude, commonIncludeConditions, false);
                    recordLength = inRecLength[0];
                }
            }
        }
    }

    /**
     * Splits the inputs into plain files and SORTDBIN files, whose content is an SQL query. Each
     * query runs on a connection from setDbConnection, and every row becomes one record made of
     * its columns' bytes in column order. Those records go to a temp file that is added after the
     * plain inputs, so database data always comes last. A failed connection or query ends the run
     * with 16.
     */
    private List<File> getInputFromDB(List<File> inputFiles) throws IOException {
        List<File> allInputFiles = new ArrayList<>();
        List<File> inputFilesWithDBData = new ArrayList<>();
        
        for(File inputFile : inputFiles) {
            if(SortUtils.isSORTDBIN(inputFile, dds)) {
                inputFilesWithDBData.add(inputFile);
            }
            else {
                allInputFiles.add(inputFile);
            }
        }
        
        if(!inputFilesWithDBData.isEmpty()) {
            List<Connection> connList = new ArrayList<>(1);
            utilRC = setDbConnection(connList);
            if (utilRC > 0) {
                SortMessagingService.printToSystemErr("Unable to retrieve database connection");
                HSORT.exit(16);
            }
            Connection conn = connList.get(0);
            if (conn == null) {
                SortMessagingService.printToSystemErr("Connection is null");
                HSORT.exit(16);
            }

            try {
                String dbDriverName = conn.getMetaData().getDriverName();
                // The driver name decides whether the query text is first passed through
                // SortUtils.preparePostgresSqlStatement.
                boolean isPostgres = (dbDriverName == null) ? false : dbDriverName.toLowerCase().contains("postgres");
                for(File inputFileWithDBData : inputFilesWithDBData) {
                    String query = Files.readString(inputFileWithDBData.toPath());
                    if (isPostgres) {
                        query = SortUtils.preparePostgresSqlStatement(query); 
                    }
                    List<byte[]> recordList = new ArrayList<>();
                    Path tempPath = Paths.get(getSorterTempDir());
                    File tempInputFile = Files.createTempFile(tempPath, "SORT.DB.INPUT.", "").toFile();
                    PreparedStatement ps = conn.prepareStatement(query);
                    ResultSet rs = ps.executeQuery();
                    ResultSetMetaData metaData = rs.getMetaData();
                    int columnCount = metaData.getColumnCount();
                    while(rs.next()) {
                        List<Byte> record = new ArrayList<>();
                        // JDBC columns are numbered from 1. A column whose stream is null adds no
                        // bytes, so records can differ in length when columns are null.
                        for(int i = 1; i <= columnCount; ++i) {
                            InputStream is = rs.getBinaryStream(i);
                            if(is != null) {
                                byte[] columnData = is.readAllBytes();
                                record.addAll(SortUtils.toByteList(columnData));
                            }
                        }
                        recordList.add(SortUtils.toPrimitiveByteArray(record));
                    }
                    copyToOutputFile(recordList, tempInputFile);
                    allInputFiles.add(tempInputFile);
                }
            }
            catch(SQLException exc) {
                SortMessagingService.printToSystemErr("Failed to execute query.");
                HSORT.exit(16);    
            }
        }
        
        return allInputFiles;
    }
    
    /**
     * Checks that input and output sizes are whole numbers of records and prints the totals; when
     * any output is VSAM it does nothing at all. A size mismatch sets 16 and ends the run.
     */
    public HSORT printStatistics() {
        if(!isAnyVSAM()) {
        	SortMessagingService.printToSystemOut("Printing statistics..");
        	// Check the size of input file only if no PDS, no input transformation is performed and the input should be a multiple of initialRecordLength
        	// The JOINKEYS files are checked against their own lengths when they are read.
        	if(!isPDS && !isInputWithVariableLength && joinStatement == null && initialRecordLength > 0 && totalReadBytes % initialRecordLength != 0) {
                SortMessagingService.printToSystemErr("Input has a size that doesn't match the record length!");
                utilRC = 16;
        	}
            
            int totRecLength = outputRecordLength;
            // For split outputs the expected record length is the sum of their LRECLs, for example
            // 80 + 100 = 180.
            if(dividedByOutFilSysIn.size() > 1) {
                totRecLength = 0;
                for(int i = 0; i < dividedByOutFilSysIn.size(); i++) {
                    totRecLength += getOutLrecl(i);
                }
            }
            
            if(!isOutputWithVariableLength) {
                // With several outputs each file is checked against its own LRECL; reports and
                // outputs with LRECL 0 are skipped.
                if(outputFiles.size() > 1) {
                    boolean abort = false;
                    for(int i = 0; i < outputFiles.size(); i++) {
                        // A report's headers and trailers are lines, not records of the LRECL.
                        if (!reportFiles.contains(outputFiles.get(i).getPath()) && getOutLrecl(i) != 0 && getFileSize(outputFiles.get(i)) % getOutLrecl(i) != 0) {
                            SortMessagingService.printToSystemErr("Output " + outputFiles.get(i).getName() + " has a size that doesn't match the record length!");
                            abort = true;
                        }
                    }
                            
                    if(abort) {
                        utilRC = 16;
                    }
                }
                else {   
                    // A single output is checked as a whole: 1,600 written bytes with length 80
                    // pass, 1,650 fail.
                    if(totRecLength > 0 && totalWrittenBytes % totRecLength != 0) {
                        SortMessagingService.printToSystemErr("Output has a size that doesn't match the record length!");
                        utilRC = 16;
                    }
                }
            }

            if(utilRC == 16) {
                HSORT.exit(utilRC);
            }
            
            // Fallback count from bytes when no step set recordsOutput.
            if(recordsOutput == 0) {
                recordsOutput = totRecLength > 0 ? totalWrittenBytes / totRecLength : totalWrittenBytes;
            }
            
            logStatistics();
        }
        return this;
    }
    /**
     * Writes each SYMNOUT file twice over the same lines: first every SYMNAMES line as given, then
     * the first word of each line that isn't blank or a comment starting with *. The writer uses
     * the platform default charset. A failure is only logged and doesn't change the return code.
     */
    public HSORT printSymnout(List<String> symbolTable) {
        if((symnoutFiles != null && symnoutFiles.size() > 0)) {
            for (File symnoutFile : symnoutFiles) {
                try (BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(new FileOutputStream(symnoutFile)))) {
                    writer.write("------- ORIGINAL STATEMENTS FROM SYMNAMES -------\n");
                    for(var symbol : symbolTable) {
                        writer.write(symbol+"\n");
                    }
                    writer.write("\n------------------ SYMBOL TABLE -----------------\n");
                    for(var symbol : symbolTable) {
                        if(symbol.trim().isEmpty() || symbol.trim().startsWith("*") ) continue;
                        writer.write(symbol.split("\\s+")[0]+"\n");
                    }
                    writer.close();
                } catch (Exception e) {
                    Utils.log(true, "HCI001E", new Object[] {"Could not get the SYMNOUT file."});
                }
            }
        }
        return this;
    }
        
    /** HEADERn, TRAILERn, LINES, SECTIONS and NODETAIL of the OUTFIL statements among the lines. */
    private void readOutfilReport(List<String> lines) {
        outfilHeader1 = SortSysInParser.getOutfilHeaderTrailer(lines, "HEADER1");
        outfilHeader2 = SortSysInParser.getOutfilHeaderTrailer(lines, "HEADER2");
        outfilTrailer1 = SortSysInParser.getOutfilHeaderTrailer(lines, "TRAILER1");
        outfilTrailer2 = SortSysInParser.getOutfilHeaderTrailer(lines, "TRAILER2");
        outfilLines = SortSysInParser.getOutfilLines(lines);
        outfilSections = SortSysInParser.getOutfilSections(lines, outfilLines);
        outfilNoDetail = SortSysInParser.getOutfilNoDetail(lines);
    }

    /**
     * Rewrites an output as a paged report of outfilLines lines per page, with lineIndex counting
     * lines written. HEADER1 fills the first page alone; each later page starts with HEADER2 (with
     * &PAGE replaced) and the page heads, and TRAILER2 takes the last line of a page. SECTIONS
     * keys open a section with HEADER3 and close it with TRAILER3, and TRAILER1 closes the report
     * on a new page. For FBA a carriage-control byte, 1 for a new page and a blank otherwise,
     * starts lines instead of blank padding.
     */
    public void applyOutfilHeaderTrailer(File outputFile, Integer inputRecordLength) throws IOException {
        if (!applyHeaderTrailer) return;
        // Each output gets the report of the OUTFIL statement that names it.
        readOutfilReport(SortSysInParser.getOutfilStatementsFor(sysIn, dds, outputFile.getPath()));
        if (outfilHeader1 == null && outfilHeader2 == null && outfilTrailer1 == null && outfilTrailer2 == null && outfilSections.isEmpty()) {
            return;
        }
        // Recorded before writing so printStatistics skips this file's LRECL check.
        reportFiles.add(outputFile.getPath());
        
        List<byte[]> recordList;
        List<byte[]> manipulatedRecordList;

        // isReportWriter may also change recordLength to the input length for a line-sequential
        // output without LRECL.
        boolean isReportWriter = isReportWriter(outputFile, inputRecordLength);
        boolean isFBA = isReportFormatFBA(outputFile);
        

        // With a pre-OUTREC copy, headers, counts and section keys come from the original records
        // while the reshaped records are printed. The two lists are read by the same index, so
        // they must hold the same number of records.
        if (copyOutputFileMap != null && copyOutputFileMap.containsKey(outputFile.getPath())) {
            recordList = getReportRecordsList(copyOutputFileMap.get(outputFile.getPath()), false, inputRecordLength);
            manipulatedRecordList = getReportRecordsList(outputFile, isReportWriter, recordLength);
        }
        else { 
            recordList = getReportRecordsList(outputFile, isReportWriter, recordLength);
            manipulatedRecordList = recordList;
        }
        
        // Opening the stream truncates the output, which is why all records were read into memory
        // first.
        try(OutputStream outputStream = new FileOutputStream(outputFile)) {
            int lineIndex = 0, pageNumber = 1;
            // COUNT is the number of this output's data records.
            List<byte[]> header1 = SortUtils.getOutfilHeaderTrailer(recordList, outfilHeader1, recordLength, recordList.size(), charset);
            List<byte[]> header2 = SortUtils.getOutfilHeaderTrailer(recordList, outfilHeader2, recordLength, recordList.size(), charset);
            List<byte[]> trailer1 = SortUtils.getOutfilHeaderTrailer(recordList, outfilTrailer1, recordLength, recordList.size(), charset);
            List<byte[]> trailer2 = SortUtils.getOutfilHeaderTrailer(recordList, outfilTrailer2, recordLength, recordList.size(), charset);
            
            if(header1 != null && header1.size() > 0) {
                for(var header : header1) {
                    if(isFBA) outputStream.write('1');
                    outputStream.write(header);
                    outputStream.write(System.lineSeparator().getBytes(charset));
                    lineIndex++;
                }
                // pad lines until the end of the page
                while (lineIndex % outfilLines != 0) {
                    if(!isFBA) outputStream.write(System.lineSeparator().getBytes(charset));
                    lineIndex++;
                }
            }

            byte[] lastRecord = null;
            for (int recIdx = 0; recIdx < recordList.size(); recIdx++) {
                byte[] record = recordList.get(recIdx);
                byte[] manipulatedRecord = manipulatedRecordList.get(recIdx);
                // Before each record, TRAILER2 fills the last line of a page; then at a page start
                // HEADER2 is written, pageNumber advances and PAGEHEAD sections repeat their
                // HEADER3 for the previous record.
                if((lineIndex+1) % outfilLines == 0) {
                    lineIndex = addTrailer2(outputStream, trailer2, lineIndex);
                }
                if(lineIndex % outfilLines == 0) {
                    lineIndex = addHeader2(outputStream, header2, pageNumber, lineIndex);
                    pageNumber++;
                    lineIndex = addPageHead(outputFile, outputStream, lastRecord, lineIndex);
                }
                lastRecord = record;

                // Once an outer section has changed key for this record, inner sections are
                // reopened without writing their trailers a second time.
                boolean sectionAlreadySeparated = false;
                for(var outfilSection : outfilSections) {
                    List<byte[]> header3 = SortUtils.getOutfilHeaderTrailer(outfilSection.getRecords(), outfilSection.getHeader3(), recordLength, recordsOutput, charset);
                    // The section key is getOffset() bytes copied from position getStart() of the
                    // record: with start 0 and offset 5, the first five bytes.
                    byte[] recordSection = new byte[outfilSection.getOffset()];
                    System.arraycopy(record, outfilSection.getStart(), recordSection, 0, outfilSection.getOffset());
                    // The first record of the report opens every section and writes its HEADER3.
                    if(outfilSection.getSection() == null) {
                        outfilSection.section(recordSection).addRecord(record);
                        lineIndex = addHeader3(outputStream, header3, record, lineIndex);
                        if((lineIndex+1) % outfilLines == 0) {
                            lineIndex = addTrailer2(outputStream, trailer2, lineIndex);
                        }
                        if(lineIndex % outfilLines == 0) {
                            if(isFBA) outputStream.write('1');            
                            lineIndex = addHeader2(outputStream, header2, pageNumber, lineIndex);
                            pageNumber++;
                            lineIndex = addPageHead(outputFile, outputStream, record, lineIndex);
                        }
                    }
                    else if(!Arrays.equals(outfilSection.getSection(), recordSection)) {
                        if((lineIndex+1) % outfilLines == 0) {
                            lineIndex = addTrailer2(outputStream, trailer2, lineIndex);
                        }
                        if(lineIndex % outfilLines == 0) {
                            if(isFBA) outputStream.write('1');            
                            lineIndex = addHeader2(outputStream, header2, pageNumber, lineIndex);
                            pageNumber++;
                            lineIndex = addPageHead(outputFile, outputStream, record, lineIndex);
                        }
                        if(sectionAlreadySeparated) {
                            outfilSection.section(recordSection).addRecord(record);
                            lineIndex = addHeader3(outputStream, header3, record, lineIndex);
                            if((lineIndex+1) % outfilLines == 0) {
                                lineIndex = addTrailer2(outputStream, trailer2, lineIndex);
                            }
                            if(lineIndex % outfilLines == 0) {
                                if(isFBA) outputStream.write('1');            
                                lineIndex = addHeader2(outputStream, header2, pageNumber, lineIndex);
                                pageNumber++;
                                lineIndex = addPageHead(outputFile, outputStream, record, lineIndex);
                            }
                            continue;
                        }
                        // A skip value of -1 closes the sections and then pads the rest of the
                        // page, so the next section starts on a new page.
                        if (outfilSection.getSkipLines() == -1) {

                            // section ends ------------------------------
                            Iterator<Section> it = outfilSections.descendingIterator();
                            while(it.hasNext()) {
                                var endingSection = it.next();
                                List<byte[]> endingSectionTrailer3 = SortUtils.getOutfilHeaderTrailer(endingSection.getRecords(), endingSection.getTrailer3(),
                                                                                                      recordLength, endingSection.getRecords().size(), charset);
                                lineIndex = addTrailer3(outputStream, endingSectionTrailer3, lineIndex);
                                endingSection.reset();
                                if(lineIndex % outfilLines == 0) {
                                    if(isFBA) outputStream.write('1');
                                    lineIndex = addTrailer2(outputStream, trailer2, lineIndex);
                                    lineIndex = addHeader2(outputStream, header2, pageNumber, lineIndex);
                                    pageNumber++;
                                    lineIndex = addPageHead(outputFile, outputStream, record, lineIndex);
                                }
                                if(Arrays.equals(endingSection.getSection(), outfilSection.getSection())) {
                                    break;
                                }
                            }
                            // pad lines until the end of the page
                            while (lineIndex % outfilLines != 0) {
                                if(!isFBA) outputStream.write(System.lineSeparator().getBytes(charset));
                                lineIndex++;
                            }
                            if(lineIndex % outfilLines == 0) {
                                if(isFBA) outputStream.write('1');
                                lineIndex = addTrailer2(outputStream, trailer2, lineIndex);
                                lineIndex = addHeader2(outputStream, header2, pageNumber, lineIndex);
                                pageNumber++;
                                lineIndex = addPageHead(outputFile, outputStream, record, lineIndex);
                            }
                        }
                        else {
                            Iterator<Section> it = outfilSections.descendingIterator();
                            while(it.hasNext()) {
                                var endingSection = it.next();
                                List<byte[]> endingSectionTrailer3 = SortUtils.getOutfilHeaderTrailer(endingSection.getRecords(), endingSection.getTrailer3(),
                                                                                                      recordLength, endingSection.getRecords().size(), charset);
                                lineIndex = addTrailer3(outputStream, endingSectionTrailer3, lineIndex);
                                endingSection.reset();
                                if(lineIndex % outfilLines == 0) {
                                    if(isFBA) outputStream.write('1');
                                    lineIndex = addTrailer2(outputStream, trailer2, lineIndex);
                                    lineIndex = addHeader2(outputStream, header2, pageNumber, lineIndex);
                                    pageNumber++;
                                    lineIndex = addPageHead(outputFile, outputStream, record, lineIndex);
                                }
                                if(Arrays.equals(endingSection.getSection(), outfilSection.getSection())) {
                                    break;
                                }
                            }            
                            // Otherwise the same trailers are written and the given number of
                            // blank lines follows; for FBA only lineIndex advances.
                            for(int i = 0; i < outfilSection.getSkipLines(); i++) {
                                if (!isFBA) outputStream.write(System.lineSeparator().getBytes(charset));
                                lineIndex++;
                            }
                        }
                        sectionAlreadySeparated = true;
                        if((lineIndex+1) % outfilLines == 0) {
                            lineIndex = addTrailer2(outputStream, trailer2, lineIndex);
                        }
                        if(lineIndex % outfilLines == 0) {
                            if(isFBA) outputStream.write('1');            
                            lineIndex = addHeader2(outputStream, header2, pageNumber, lineIndex);
                            pageNumber++;
                            lineIndex = addPageHead(outputFile, outputStream, record, lineIndex);
                        }
                        // The changed section restarts with this record's key and writes its
                        // HEADER3.
                        outfilSection.section(recordSection).addRecord(record);
                        lineIndex = addHeader3(outputStream, header3, record, lineIndex);
                        if((lineIndex+1) % outfilLines == 0) {
                            lineIndex = addTrailer2(outputStream, trailer2, lineIndex);
                        }
                        if(lineIndex % outfilLines == 0) {
                            if(isFBA) outputStream.write('1');            
                            lineIndex = addHeader2(outputStream, header2, pageNumber, lineIndex);
                            pageNumber++;
                            lineIndex = addPageHead(outputFile, outputStream, record, lineIndex);
                        }
                    }
                    else {
                        // Same key: the record is only collected, so TRAILER3 totals can be
                        // computed when the section closes.
                        outfilSection.addRecord(record);
                    }
                }
                // FBA lines start with 1 at a page start and a blank otherwise. A line separator
                // is written only between records and only for report-writer or FBA outputs, so
                // fixed records stay back to back.
                if (!outfilNoDetail) {
                    if (isFBA) {
                        if(lineIndex % outfilLines == 0) {
                            outputStream.write('1');
                        } else {
                            outputStream.write(' ');
                        }
                    }
                    outputStream.write(manipulatedRecord);
                    lineIndex++;
                    sectionAlreadySeparated = false;
                    if (isReportWriter || isFBA){
                        if(recIdx < recordList.size()-1) {
                            outputStream.write(System.lineSeparator().getBytes(charset));
                        }
                    }
                }
            }

            // section ends ------------------------------
            Iterator<Section> it = outfilSections.descendingIterator();
            while(it.hasNext()) {
                var outfilSection = it.next();
                if(outfilSection.getSection() != null) {
                    byte[] recordSection = new byte[outfilSection.getOffset()];
                    System.arraycopy(lastRecord, outfilSection.getStart(), recordSection, 0, outfilSection.getOffset());
                    if(Arrays.equals(outfilSection.getSection(), recordSection)) {
                        List<byte[]> trailer3 = SortUtils.getOutfilHeaderTrailer(outfilSection.getRecords(), outfilSection.getTrailer3(),
                                                                                 recordLength, outfilSection.getRecords().size(), charset);
                        lineIndex = addTrailer3(outputStream, trailer3, lineIndex);
                        if(lineIndex % outfilLines == 0) {
                            lineIndex = addHeader2(outputStream, header2, pageNumber, lineIndex);
                            pageNumber++;
                            lineIndex = addPageHead(outputFile, outputStream, null, lineIndex);
                        }
                    }
                }
            }            


            // The final TRAILER2 is pushed to the last line of the page by blank lines; its lines
            // are written without separators between them.
            if(trailer2 != null && trailer2.size() > 0) {
                while ((lineIndex+1) % outfilLines != 0) {
                    outputStream.write(System.lineSeparator().getBytes(charset));
                    lineIndex++;
                }
                for(byte[] trailer2Arr : trailer2) {
                    String trailer2Str = new String(trailer2Arr, charset);
                    outputStream.write(trailer2Str.getBytes(charset));
                    lineIndex++;
                }
            }

            // TRAILER1 starts on a new page. For FBA it is preceded by a line separator and the
            // page control 1.
            if(trailer1 != null && trailer1.size() > 0) {
                while (lineIndex % outfilLines != 0) {
                    if (!isFBA) outputStream.write(System.lineSeparator().getBytes(charset));
                    lineIndex++;
                }
                for(var trailer : trailer1) {
                    if (isFBA){
                        outputStream.write(System.lineSeparator().getBytes(charset));
                        outputStream.write('1');
                    }
                    outputStream.write(trailer);
                    outputStream.write(System.lineSeparator().getBytes(charset));
                    lineIndex++;
                }
            }
        }
    }
    
    /**
     * Loads a file into memory as records of recordLength bytes. A report-writer file is read as
     * lines, each cut or padded with spaces to the length. Any other file is cut into fixed
     * chunks, and a short last chunk keeps zero bytes after the data read.
     */
    private List<byte[]> getReportRecordsList(File recordsFile, boolean isReportWriter, int recordLength) throws FileNotFoundException, IOException {
        List<byte[]> recordList = new ArrayList<>();
        if (isReportWriter) {
            try(BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(recordsFile), charset))) {
                String recordStr = reader.readLine();
                while (recordStr != null) {
                    byte[] outputRecord = new byte[recordLength];
                    Arrays.fill(outputRecord, (byte)' ');
                    int copyLength = (recordLength < recordStr.length()) ? recordLength : recordStr.length();
                    System.arraycopy(recordStr.getBytes(charset), 0, outputRecord, 0, copyLength);
                    recordList.add(outputRecord);
                    recordStr = reader.readLine();
                }
            }
        }
        else {
            try(InputStream inputStream = new FileInputStream(recordsFile)) {
                byte[] outputRecord = new byte[recordLength];
                while (inputStream.read(outputRecord) != -1) {
                    recordList.add(outputRecord);
                    // A new array per record, because the list keeps references and the next read
                    // would otherwise overwrite the previous record.
                    outputRecord = new byte[recordLength];
                }
            }            
        }
        return recordList;
    }

    /**
     * Replaces &PAGE with the page number (page 3 prints 3) and returns lineIndex advanced by one
     * per header line.
     */
    private int addHeader2(OutputStream outputStream, List<byte[]> header2, int pageNumber, int lineIndex) throws IOException {
        for(var header2Arr : header2) {
            String header2Str = new String(header2Arr, charset);
            header2Str = header2Str.replace("&PAGE", String.valueOf(pageNumber));
            outputStream.write(header2Str.getBytes(charset));
            outputStream.write(System.lineSeparator().getBytes(charset));
            lineIndex++;
        }
        return lineIndex;
    }
    /**
     * Each HEADER3 line is filled from the given record by SortUtils.getHeader3; lineIndex grows
     * by one per line.
     */
    private int addHeader3(OutputStream outputStream, List<byte[]> header3, byte[] record, int lineIndex) throws IOException {
        for(var header : header3) {
            byte[] header3Field = SortUtils.getHeader3(record, header, charset);
            outputStream.write(header3Field);
            outputStream.write(System.lineSeparator().getBytes(charset));
            lineIndex++;
        }
        return lineIndex;
    }
    /**
     * Writes the page trailer lines each followed by a separator; the callers place it when the
     * next line is the last of the page.
     */
    private int addTrailer2(OutputStream outputStream, List<byte[]> trailer2, int lineIndex) throws IOException {
        for(var trailer : trailer2) {
            String trailer2Str = new String(trailer, charset);
            outputStream.write(trailer2Str.getBytes(charset));
            outputStream.write(System.lineSeparator().getBytes(charset));
            lineIndex++;
        }
        return lineIndex;
    }    
    private int addTrailer3(OutputStream outputStream, List<byte[]> trailer3, int lineIndex) throws IOException {
        for(var trailer : trailer3) {
            String trailer3Str = new String(trailer, charset);
            outputStream.write(trailer3Str.getBytes(charset));
            outputStream.write(System.lineSeparator().getBytes(charset));
            lineIndex++;
        }
        return lineIndex;
    }

    /**
     * Repeats HEADER3 at the top of a page for sections marked PAGEHEAD whose current key equals
     * the given record's key. A null record writes nothing, which is how the end of the report
     * skips it.
     */
    private int addPageHead(File outputFile, OutputStream outputStream, byte[] record, int lineIndex) throws IOException {
        if (record != null) {
            for(var outfilSection : outfilSections) {
                if(!outfilSection.getPageHead() || outfilSection.getHeader3() == null) continue;
                List<byte[]> header3 = SortUtils.getOutfilHeaderTrailer(outfilSection.getRecords(), outfilSection.getHeader3(), recordLength, recordsOutput, charset);
                if(outfilSection.getSection() != null && header3 != null && header3.size() > 0) {
                    byte[] recordSection = new byte[outfilSection.getOffset()];
                    System.arraycopy(record, outfilSection.getStart(), recordSection, 0, outfilSection.getOffset());
                    if(Arrays.equals(outfilSection.getSection(), recordSection)) {
                        for(var header3Arr : header3) {
                            byte[] header3Field = SortUtils.getHeader3(record, header3Arr, charset);
                            outputStream.write(header3Field);
                            outputStream.write(System.lineSeparator().getBytes(charset));
                            lineIndex++;
                        }
                    }
                }
            }
        }
        return lineIndex;
    }

    /**
     * Looks for the output DCB whose dataset name equals the file name, ignoring case. A
     * line-sequential orientation counts as a report writer unless the DCB is fixed and not FBA;
     * with no DCB orientation, the file name decides, such as a name ending .SORTOUT.txt or
     * .SORTOF2.txt. Line-sequential output without LRECL also takes the input length as
     * recordLength.
     */
    private boolean isReportWriter(File outputFile, Integer inputRecordLength) {
        if (outDCBs != null) {
            for(DCB outDCB : outDCBs) {
                if (outDCB.getDatasetName() != null && outDCB.getDatasetName().equalsIgnoreCase(outputFile.getName())) {
                    if(outDCB.getOrientation() != null) {
                        // A fixed output (FBA aside) holds its records without line ends.
                        boolean isLineSequential = outDCB.getOrientation().equals(DCB.Orientation.LINESEQUENTIAL)
                                && (!outDCB.isFixed() || outDCB.getRecordFormat() == DCB.RecordFormat.FBA);
                        if (isLineSequential && inputRecordLength != null 
                                && inputRecordLength > 0 && (outDCB.getLrecl() == null || outDCB.getLrecl() == 0)) {
                            recordLength = inputRecordLength;
                        }
                        return isLineSequential;
                    }
                }
            }
        }
        return (outputFile.getName().matches(".*((.SORTOUT.txt)|(.SORTOF\\d+.txt))$"));
    }

    /**
     * True only when the output's DCB, matched by dataset name ignoring case, has record format
     * FBA.
     */
    private boolean isReportFormatFBA(File outputFile) {
        if (outDCBs != null) {
            for(DCB outDCB : outDCBs) {
                if (outDCB.getDatasetName() != null && outDCB.getDatasetName().equalsIgnoreCase(outputFile.getName())) {
                    if(outDCB.getRecordFormat() != null) {
                        return outDCB.getRecordFormat().equals(DCB.RecordFormat.FBA);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Writes the outputs to their VSAM datasets where the DCBs ask for it, except for PUNCH
     * output. recordsRead is recomputed here with integer division, so a partial last record isn't
     * counted. The batch size comes from the sql.file.useBatchInsert.batchSize property and is 1
     * when it is absent. IO or SQL errors end the run with 16.
     */
    public HSORT writeToVSAMOnCondition() {
        try {
            long recordsReadBytes = getFilesSummedSize(inputFiles);
            recordsRead = (initialRecordLength > 0) ? recordsReadBytes / initialRecordLength : recordsReadBytes;
            if (!isOutputPUNCH) {
                int batchSize = Optional.ofNullable(System.getProperty("sql.file.useBatchInsert.batchSize")).map(Integer::new).orElse(1);
                SortUtils.writeOutputToVSAMFileOnCondition(outputFiles, outputRecordLength, outDCBs, writeToVSAM, disposition, recordsRead, recordsSkipped, charset, batchSize, loggingOn);
            }
        }
        catch(IOException | SQLException e) {
            Utils.log(false, "HCI250E", new Object[] {e.getMessage()});
            utilRC = 16;
            HSORT.exit(utilRC);
        }
        return this;
    }
    

    /**
     * Stores the final output record length in every output DCB (skipped for PUNCH) and returns
     * utilRC as the result of the chain in main.
     */
    public int writeRecordLengthToDCB() {
    	if(!isOutputPUNCH) {
            outDCBs.forEach(dcb -> SortUtils.writeRecordLengthToDCB(dcb, outputRecordLength));
    	}
        return utilRC;
    }
    
    /**
     * The LRECL of output outIdx, or 0 when there is no DCB there or it has no LRECL; callers
     * treat 0 as no fixed length given.
     */
    private int getOutLrecl(int outIdx) {
        int lrecl = 0;
        if (outDCBs != null && outDCBs.size() > outIdx 
                && outDCBs.get(outIdx) != null) {
            if(outDCBs.get(outIdx).getLrecl() != null) {
                lrecl = outDCBs.get(outIdx).getLrecl();
            }
        }
        return lrecl;
    }

    /**
     * Entry point: license check, properties, job id, memory limit, DD filtering, SYSIN reading
     * with filtering and SYMNAMES substitution, input DCB and charset, then either the VSAM path
     * or the HSORT chain. Every failure before the chain exits with 16; the final return code is
     * printed, logged and used as the exit status.
     */
    public static void main(final String[] argv) throws FileNotFoundException, IOException {
        int utilRC = 0;

        // check the license for hpaas-srt-rts
        String licenseCheckResult = HCILicensing.LicenseCheck("hpaas-srt-rts", 1, false);
        // An empty result means the license check passed; any other text is the error message.
        if (licenseCheckResult.compareTo("") != 0) {
            utilRC = 16;
            Utils.log(true, "HCI001E", new Object[]{licenseCheckResult});
            HSORT.exit(utilRC);
        }

        //Load parameters and properties
        System.setProperty("hsort.lib.logging","false");
        Utils.parseArgs(argv);

        if (!Utils.loadUtilProperties("deploy", true)) {
            Utils.mergeUtilPropertiesWithSystem();
        }
        System.setProperty("hsort.lib.logging","true");
        try {
            // A missing or non-numeric currentjobid property ends the run with 16.
            jobId = Integer.parseInt(System.getProperty("currentjobid"));
        } catch (Exception e) {
            utilRC = 16;
            Utils.log(true, "HCI001E", new Object[]{"Could not get the job id property"});
            HSORT.exit(utilRC);
        }
        
        boolean loggingOn = EBPConfig.isHSORTLoggingOn();
        
        // Heap maximum from the memory bean, or -1 when undefined; a smaller -Xmx from the JVM
        // arguments takes precedence. The GB figures are rounded up in decimal units:
        // 4,294,967,296 bytes prints as 5.
        long xmxValue = getXmxFromArguments(ManagementFactory.getRuntimeMXBean().getInputArguments());
        long memorySize = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax();
        if (memorySize != -1) {
            MAX_MEMORY_SIZE = memorySize;
            SortUtils.MAX_MEMORY_SIZE = MAX_MEMORY_SIZE;
            SortMessagingService.printToSystemOut(String.format("The maximum size of the memory allocation pool is %d GB", (int) Math.ceil(memorySize / 1e9)));
        }
        if(xmxValue != -1 && xmxValue < memorySize) {
            MAX_MEMORY_SIZE = xmxValue;
            SortUtils.MAX_MEMORY_SIZE = MAX_MEMORY_SIZE;
        }
        SortMessagingService.printToSystemOut(String.format("HSORT is using a maximum of %d GB of memory", (int) Math.ceil(MAX_MEMORY_SIZE / 1e9)));
        
        Utils.SYSPRINT = Utils.setupDD("SYSTSPRT", System.out);
        
        Utils.welcome(name);
        
        // get dd names and filenames
        HashMap<String, String> dds = Utils.getDDNames();
        if(dds==null) {
            Utils.log(false, "HCI259E", new Object[] {"Error: Cannot get DD names!"});
            utilRC = 16;
            HSORT.exit(utilRC);
        }
        
        List<String> ddNames = new ArrayList<>(dds.keySet());
        
        // Iterates over a copy of the keys, so entries can be removed from dds inside the loop.
        // Prefixes are compared in upper case, so sortin01 is kept.
        for(String ddNamesKey : ddNames) {
            // dd names may be lower case, so compare in upper case
            if(!ddNamesKey.toUpperCase().startsWith("SORTIN") &&
               !ddNamesKey.toUpperCase().startsWith("SORTOUT") &&
               !ddNamesKey.toUpperCase().startsWith("SORTOF") &&
               !ddNamesKey.toUpperCase().startsWith("SYMNOUT") &&
               !ddNamesKey.toUpperCase().startsWith("SYMNAMES") &&
               !ddNamesKey.toUpperCase().startsWith("FILE1") &&
               !ddNamesKey.toUpperCase().startsWith("FILE2") &&
               !ddNamesKey.toUpperCase().startsWith("SORTJNF1") &&
               !ddNamesKey.toUpperCase().startsWith("SORTJNF2") &&
               !ddNamesKey.toUpperCase().startsWith("SORTDBIN")) {
                dds.remove(ddNamesKey);
            }
        }
        
        List<String> inputDSNPaths = SortUtils.getInputOutputDSNs(dds, DSNLabelPrefix.SORTIN);
        if(inputDSNPaths.isEmpty()) // check if SORTDBIN is passed in case SORTIN is not given
            inputDSNPaths = SortUtils.getInputOutputDSNs(dds, DSNLabelPrefix.SORTDBIN);
        // Without any input DSN the record length and format are unknown; the run stops when the
        // SORTIN .initdcb property is set.
        if(inputDSNPaths.isEmpty() && System.getProperty(DSNLabelPrefix.SORTIN.getPrefix() + ".initdcb") != null) {
            Utils.log(true, "HCI001E", new Object[] {"Error: HSORT cannot proceed without knowing the record length or record format of SORTIN. Exiting with RC 16"});
            utilRC = 16;
            HSORT.exit(utilRC);
        }
        
        List<String> symNamesDSNPaths = SortUtils.getInputOutputDSNs(dds, DSNLabelPrefix.SYMNAMES);
        SortUtils.getInputOutputDSNs(dds, DSNLabelPrefix.SYMNOUT);
        List<String> symbolTable = SortUtils.getSymbolTable(symNamesDSNPaths);
        Map<String, String> symNames = SortUtils.getSymNames(symbolTable);
        
        // A null symbol map ends the run with 16 without a message here.
        if (symNames == null) {
        	utilRC = 16;
        	HSORT.exit(utilRC);
        }


        List<String> sysinDataList = null;
        List<String> fullSystemIn = new ArrayList<>();
        try {
            fullSystemIn = SortUtils.getFullSystemIn();
            sysinDataList = SortUtils.getSysinData(fullSystemIn);
            // Unsupported options are removed before symbols are substituted; the full SYSIN and
            // the statements get the same substitution.
            sysinDataList = filterUnsupportedSortOptions(sysinDataList);
            if(!symNames.isEmpty()) {
                SortUtils.logSymNames(sysinDataList);
                fullSystemIn = applySymNames(symNames, fullSystemIn);
                sysinDataList = applySymNames(symNames, sysinDataList);
            }
            boolean noJCLErrors = SortUtils.noSyntaxErrors(sysinDataList);
            if (!noJCLErrors) {
                utilRC = 16;
                HSORT.exit(utilRC);
            }
        } catch(IOException e) {
            Utils.log(false, "HCI258E", new Object[] {"Error: Cannot read system input!"});
            utilRC = 16;
            HSORT.exit(utilRC);
        }
        
        if(sysinDataList == null) {
            Utils.log(false, "HCI258E", new Object[] {"Error: Cannot read system input!"});
            utilRC = 16;
            HSORT.exit(utilRC);
        }
        
        // Use the SORTIN DCB if input DSNs are given
        DCB inDCB = null;
        // The input DCB comes from SortUtils.getInDCB, or from the first input DSN. The loop
        // assigns isPDS inside its condition and stops at the first PDS, so isPDS ends true only
        // when some input is a PDS.
        if(!inputDSNPaths.isEmpty()) {
        	inDCB = SortUtils.getInDCB();
        	if (inDCB == null) {
        		inDCB = SortUtils.getInOutDCBs(inputDSNPaths).get(0);
        	}
			for (DCB dcb : SortUtils.getInOutDCBs(inputDSNPaths)) {
				if (isPDS = SortUtils.isPDS(dcb.getDatasetName()))
					break;
			}
        }

        if(inDCB instanceof DCBDB) {
        	SortMessagingService.printToSystemOut("The job is running in Table DCB mode.");
        }else {
        	SortMessagingService.printToSystemOut("The job is running in File DCB mode.");
        }

        // The charset from the input DCB, or the configured default, is used for every conversion
        // between bytes and text in this run.
        Charset charset = getCharsetFromDCB(inDCB);
        boolean isInputVSAM = checkIfInputIsVSAM(dds);
        // VSAM input is sorted through the VSAMSORT path and never reaches the HSORT chain.
        if (isInputVSAM) {
            utilRC = performVSAMSORT(charset, sysinDataList, loggingOn);
        }
        else {
            HSORT hsort = new HSORT(charset, dds, sysinDataList, loggingOn);
    		// Each step returns this and relies on fields filled by the earlier ones, so the order
    		// must not change.
    		utilRC = hsort.setUpParametersForSort(fullSystemIn, null).                                
                                parseSysIn().
                                performSort(inDCB).
                                printStatistics().
                                printSymnout(symbolTable).
                                writeToVSAMOnCondition().
                                writeRecordLengthToDCB();
        }

        SortMessagingService.printRC(utilRC);
        Utils.log(false, "HCI257I", new Object[] {"HSORT", utilRC});
        Utils.goodBye(name, utilRC);
        HSORT.exit(utilRC);
    }
    
    /**
     * First joins continuation lines (a trimmed line ending in a comma absorbs the next line), so
     * the result can have fewer entries than the input. Then each whole-word symbol name is
     * replaced by its value. For INREC, OUTREC, JOINKEYS and REFORMAT, and for MERGE, SORT, SUM,
     * INCLUDE or OMIT lines containing FORMAT, only the first two comma parts of the value are
     * used. Any exception prints an error and ends the run with 16.
     */
    private static List<String> applySymNames(Map<String, String> symNames, List<String> sysIn) {
    	List<String> symNamesAppliedList = new ArrayList<>();
    	try {
            // Handle multiline system input
            for (int i = 0; i < sysIn.size(); i++) {
                var fullIn = sysIn.get(i);
                var fullInTrimmed = fullIn.trim();
                // A continuation on the last line asks for a line past the end; the exception goes
                // to the catch below.
                while(fullInTrimmed.endsWith(",")) {
                    i++;
                    var nextSysIn = sysIn.get(i).trim();
                    fullIn += nextSysIn;
                    fullInTrimmed += nextSysIn;
                }
                symNamesAppliedList.add(fullIn);
            }
            for (int i = 0; i < symNamesAppliedList.size(); i++){
            var fullIn = symNamesAppliedList.get(i);
            var fullInTrimmed = fullIn.trim();
            for (String symName : symNames.keySet()) {
                // Blank names and names starting with * are skipped.
                if (symName.trim().isEmpty() || symName.startsWith("*")) continue;
                if (fullIn.contains(symName)) {                 
                    // The \b anchors replace only whole words, so a symbol KEY leaves KEYS
                    // unchanged.
                    String symNamePattern = "\\b" + symName + "\\b";
                    String symNameValue = symNames.get(symName);
                    
                    
                    if(fullInTrimmed.startsWith("INREC") ||
                        fullInTrimmed.startsWith("OUTREC") ||
                        fullInTrimmed.startsWith("JOINKEYS") ||
                        fullInTrimmed.startsWith("REFORMAT")){
                        // With symbol KEY valued 1,5,CH, OUTREC FIELDS=(KEY) becomes OUTREC
                        // FIELDS=(1,5); a one-part value is inserted whole.
                        if(symNameValue.split(",").length>=2)
                            fullIn = fullIn.replaceAll(symNamePattern, symNameValue.split(",")[0].trim() + "," + symNameValue.split(",")[1].trim());
                        else
                            fullIn = fullIn.replaceAll(symNamePattern, symNameValue);
                    }
                    else if(fullInTrimmed.startsWith("MERGE") ||
                            fullInTrimmed.startsWith("SORT") ||
                            fullInTrimmed.startsWith("SUM") ||
                            fullInTrimmed.startsWith("INCLUDE") ||
                            fullInTrimmed.startsWith("OMIT")){
                        // Without FORMAT the whole value goes in: SORT FIELDS=(KEY,A) becomes SORT
                        // FIELDS=(1,5,CH,A).
                        if(fullIn.contains("FORMAT"))
                            fullIn = fullIn.replaceAll(symNamePattern, symNameValue.split(",")[0].trim() + "," + symNameValue.split(",")[1].trim());
                        else
                            fullIn = fullIn.replaceAll(symNamePattern, symNameValue);
                    }
                    else 
                        fullIn = fullIn.replaceAll(symNamePattern, symNameValue);

                    symNamesAppliedList.set(i, fullIn);
                }
            }// end for symnames

        }//for sysin
        } catch(Exception exc) {
            SortMessagingService.printToSystemErr("SYMBOL, VALUE OR SYNTAX IS INVALID");
            HSORT.exit(16);           
        }
        return symNamesAppliedList;
    }

    /**
     * Builds the JOIN statement from SYSIN lines; when the currentjobtype property is set to
     * anything but JCS it returns null. JOINKEYS lines set the F1 or F2 file and key fields, JOIN
     * UNPAIRED,Fn,ONLY sets the join type and REFORMAT sets the output fields. Returns null when
     * no such line exists.
     */
    private JOIN parseJoin(List<String> sysInList, Map<String, String> ddMap) {
        // Join is enabled only for JCS jobs
        String currentJobType = System.getProperty("currentjobtype");
        if(currentJobType != null) {
            if(!currentJobType.equals("JCS")) return null;
        }

        JOIN statement = null;
        for(String sysIn : sysInList) {
            // Checked before JOIN because every JOINKEYS line also contains JOIN.
            if(sysIn.contains("JOINKEYS")) {
                if(statement == null) {
                    statement = new JOIN();
                }
                String f1DDName = null;
                String f2DDName = null;
                // F1 forms are tested first, so a line naming both files counts as F1 only.
                // FILE=F1 maps to the SORTJNF1 DD.
                if(sysIn.contains("F1=")) {
                    f1DDName = sysIn.split("F1=")[1].split(",")[0];
                }
                else if(sysIn.contains("FILE=F1")) {
                    f1DDName = "SORTJNF1";
                }
                else if(sysIn.contains("F2=")) {
                    f2DDName = sysIn.split("F2=")[1].split(",")[0];
                }
                else if(sysIn.contains("FILE=F2")) {
                    f2DDName = "SORTJNF2";
                }
                
                if(f1DDName != null) {
                    // The DD name is lower-cased for the lookup; an unknown name gives a null
                    // path.
                    String f1FilePath = ddMap.get(f1DDName.toLowerCase()); // ddNames are looked up in lower case
                
                    List<SortField> joinKeysF1Fields = SortUtils.getSortFields(SortSysInParser.getExpressions(Arrays.asList(sysIn)));
                
                    statement.getJoinkeys().setFile1(f1FilePath);
                    statement.getJoinkeys().setF1Fields(joinKeysF1Fields);                  
                }
                else if(f2DDName != null) {
                    String f2FilePath = ddMap.get(f2DDName.toLowerCase());
                
                    List<SortField> joinKeysF2Fields = SortUtils.getSortFields(SortSysInParser.getExpressions(Arrays.asList(sysIn)));
                    
                    statement.getJoinkeys().setFile2(f2FilePath);
                    statement.getJoinkeys().setF2Fields(joinKeysF2Fields);                  
                }
            }
            else if(sysIn.contains("JOIN")) { // JOIN UNPAIRED,F1,ONLY / JOIN UNPAIRED,F2,ONLY;
                if(statement == null) {
                    statement = new JOIN();
                }
                String joinStatementStr = sysIn.trim();
                // Only JOIN UNPAIRED,F1,ONLY and JOIN UNPAIRED,F2,ONLY change the type; other
                // UNPAIRED forms keep the default.
                if(joinStatementStr.contains("UNPAIRED")) {
                    String[] joinOperands = joinStatementStr.split(",");
                    if(joinOperands.length > 2 && joinOperands[2].trim().equalsIgnoreCase("ONLY")) {
                        if(joinOperands[1].trim().equalsIgnoreCase("F1")) {
                            statement.setJoinType(JOIN.JoinType.F1ONLY);
                        }
                        else if(joinOperands[1].trim().equalsIgnoreCase("F2")) {
                            statement.setJoinType(JOIN.JoinType.F2ONLY);
                        }
                    }
                }
                else {
                    SortMessagingService.printToSystemErr("The UNPAIRED operand must always be present in JOIN statements.");
                    HSORT.exit(16);
                }
            }
            else if(sysIn.contains("REFORMAT")) {
                if(statement == null) {
                    statement = new JOIN();
                }
                String joinStatementStr = sysIn.trim();
                // Keywords, =( and every ) are stripped: REFORMAT FIELDS=(F1:1,10,F2:5,20) becomes
                // F1:1,10,F2:5,20.
                joinStatementStr = joinStatementStr.replace("REFORMAT", "").trim();
                joinStatementStr = joinStatementStr.replace("FIELDS", "").trim();
                joinStatementStr = joinStatementStr.replace("=(", "").trim();
                joinStatementStr = joinStatementStr.replace(")", "").trim();
                try {
                    if(joinStatementStr.contains("F1:") || joinStatementStr.contains("F2:")) {
                        String[] fields = joinStatementStr.split(",");
                        ReformatField newField = new ReformatField();
                        for(var field : fields) {
                            // An F1: or F2: item starts a field with its 1-based start; the next
                            // plain number is its length and adds the field. The example yields F1
                            // at 1 for 10 bytes and F2 at 5 for 20.
                            if(field.startsWith("F1:")) {
                                newField = new ReformatField(ReformatField.FieldType.F1);
                                newField.start = Integer.valueOf(field.split("F1:")[1].trim());
                            }
                            else if(field.startsWith("F2:")) {
                                newField = new ReformatField(ReformatField.FieldType.F2);
                                newField.start = Integer.valueOf(field.split("F2:")[1].trim());
                            }
                            else {
                                newField.length = Integer.valueOf(field);
                                statement.addReformatField(newField);
                            }
                        }                 
                        statement.setJoinType(JOIN.JoinType.REFORMAT);
                    }
                    else {
                        SortMessagingService.printToSystemErr("Incorrect REFORMAT statement.");
                        HSORT.exit(16);
                    }
                } 
                catch(Exception exc) {
                    SortMessagingService.printToSystemErr("Incorrect REFORMAT statement.");
                    HSORT.exit(16);
                }
            }
        }
        return statement;
    }
    
    /**
     * Returns the first -Xmx argument in bytes, or -1 without one. Non-digits are removed, then a
     * k, m or g suffix multiplies by powers of 1024: -Xmx4g gives 4 × 1,073,741,824 =
     * 4,294,967,296, and without a suffix the number is taken as bytes.
     */
    private static long getXmxFromArguments(List<String> args) {
        long xmx = -1;
        
        for(var arg : args) {
            String currArg = arg.toLowerCase().trim();
            if(currArg.startsWith("-xmx")) {
                String numStr = currArg.replaceAll("[^0-9]", "");
                xmx = Long.parseLong(numStr);
                if(currArg.endsWith("k")) {
                    xmx *= 1024L;
                }
                else if(currArg.endsWith("m")) {
                    xmx *= 1024L * 1024L;
                }
                else if(currArg.endsWith("g")) {
                    xmx *= 1024L * 1024L * 1024L;
                }
                break;
            }
        }
        return xmx;
    }
    
    /**
     * Uses the DCB's charset. Without a DCB it uses the dcb.DEFAULT-charset property, and when the
     * chosen value is missing it falls back to ISO-8859-1.
     */
    private static Charset getCharsetFromDCB(DCB dcb) {
        Charset charset;
        if(dcb == null) {
            SortMessagingService.printToSystemOut("Charset isn't specified in the DCB. Searching in ebp.properties...");
            String propertyCharset = EBPConfig.getPropertyString("dcb.DEFAULT-charset");
            if(propertyCharset == null || propertyCharset.isEmpty()) {
                SortMessagingService.printToSystemOut("Charset isn't specified in ebp.properties. Going to use a default charset.");
                charset = StandardCharsets.ISO_8859_1; // By default
            }
            else {
                charset = getCharsetFromString(propertyCharset);
            }
        }
        else {
            String charsetStr = dcb.getCharset();
            if(charsetStr == null || charsetStr.isEmpty()) {
                SortMessagingService.printToSystemOut("Charset isn't specified. Going to use a default charset.");
                charset = StandardCharsets.ISO_8859_1; // By default
            }
            else {
                charset = getCharsetFromString(charsetStr);
            }
        }
        return charset;
    }
    
    /**
     * An unknown or illegal name falls back to ISO-8859-1 with a message instead of failing the
     * run.
     */
    private static Charset getCharsetFromString(String charsetStr) {
        Charset charset;
        try {
            charset = Charset.forName(charsetStr);
        }
        catch(IllegalCharsetNameException | UnsupportedCharsetException e) {
            SortMessagingService.printToSystemOut(String.format("Charset '%s' is not valid. Going to use a default charset.", charsetStr));
            charset = StandardCharsets.ISO_8859_1; // By default
        }
        return charset;
    }

    /**
     * True when any SORTIN DCB has VSAM organization, false when there is no SORTIN DSN.
     */
    private static boolean checkIfInputIsVSAM(HashMap<String, String> dds) {
        List<String> inputDSNPaths = SortUtils.getInputOutputDSNs(dds, DSNLabelPrefix.SORTIN);

        List<DCB> inDCBs = new ArrayList<>();

        if(inputDSNPaths.isEmpty())
            return false;

		inDCBs = SortUtils.getInOutDCBs(inputDSNPaths);
		
		for (DCB dcb : inDCBs) {
			if (dcb.isOrganization(DCB.Organization.VS))
				return true;
		}

        return false;
    }

    /**
     * Database name from the SORTIN file name, lower-cased with dots as underscores: a path ending
     * MY.FILE gives my_file.
     */
    private static String getDatabaseNameFromSortin() {
        String filepath = Utils.getDSNPathStartingWith("sortin");
        return Paths.get(filepath).getFileName().toString().toLowerCase().replace(".", "_");
    }
    
    /**
     * Either precomputes a collation key for each sort field value, or fills empty maps the
     * comparators treat as not used.
     */
    private void populateCollationKeys(boolean collationKeysUsed, List<File> inputFiles) throws IOException {
        if(collationKeysUsed) {
            collationKeys = SortUtils.getCollationKeysForEachSortField(inputFiles, recordLength, sortFields, charset, loggingOn, recordsRead);
        }
        else {
            collationKeys = SortUtils.initEmptyCollationKeys(sortFields.size());
        }
    }

    /**
     * Replaces every input with a fixed-length copy: SYNC inputs use a 2-byte RDW, IBMV inputs a
     * 4-byte RDW, and all others are line-sequential text.
     */
    private void transformInput(DCB inputDCB) {
        inputFiles = inputFiles.stream()
                .map(file -> ((inputDCB != null && inputDCB.hasProtocol(DCB.Protocol.SYNC)) ? transformRecordDescriptorWordToFixedSize(file, false) : ((inputDCB != null && inputDCB.hasProtocol(DCB.Protocol.IBMV)) ? transformRecordDescriptorWordToFixedSize(file, true) : transformLineSequentialFileToFixedSize(file)))).collect(Collectors.toList());
    } 
    
    /**
     * Mirrors transformInput for output outIdx; an output without a DCB at that index becomes
     * line-sequential.
     */
    private void transformOutput(File outputFile, int outIdx) throws IOException {
        if(outIdx < outDCBs.size() && outDCBs.get(outIdx).hasProtocol(DCB.Protocol.SYNC)) {
            transformFixedSizeFileToRecordDescriptorWordFormat(outputFile, false);
        } else if(outIdx < outDCBs.size() && outDCBs.get(outIdx).hasProtocol(DCB.Protocol.IBMV)) {
            transformFixedSizeFileToRecordDescriptorWordFormat(outputFile, true);
        }
        else {
            transformFixedSizeFileToLineSequential(outputFile);
        }
    }
    
    /**
     * Rebuilds the output as original content followed by the new records through a temp file;
     * copiedOriginalOutputFiles must be indexed like the outputs.
     */
    private void appendNewOutputToOriginalContent(File outputFile, int outIdx) throws IOException {
        File originalOutputFile = copiedOriginalOutputFiles.get(outIdx);
        File tempFile = new File(originalOutputFile.getAbsolutePath() + ".temp");
        tempFile.deleteOnExit();
        boolean isLineSequential = false;
        if(outDCBs != null && outDCBs.size() > outIdx) {
        	isLineSequential = outDCBs.get(outIdx).getOrientation() == DCB.Orientation.LINESEQUENTIAL;
        }
        SortUtils.writeToVariableRecordLengthFile(originalOutputFile, tempFile, false, isLineSequential);
        SortUtils.writeToVariableRecordLengthFile(outputFile, tempFile, true, isLineSequential);
        SortUtils.writeToVariableRecordLengthFile(tempFile, outputFile, false, isLineSequential);
    }
    //FIXME move to Utils or SortUtils
    private File transformRecordDescriptorWordToFixedSize(File inputFile, boolean isIBMV) {
        File transformedInput = new File("transformed_input_" + System.currentTimeMillis() + "_" + UUID.randomUUID() + ".txt");
        transformedInput.deleteOnExit(); 

        String filePath = SortUtils.getFilePathWithRemovedProtocols(inputFile);
        try(InputStream inputStream = new BufferedInputStream(new FileInputStream(new File(filePath)));
            OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(transformedInput))) {
            // Save 2 bytes (4 for IBMV) for the length
            byte[] encodedLength;
            if (isIBMV) {
                encodedLength = new byte[4];
            } else {
                encodedLength = new byte[2];
            }

            // Read the current record and write the fixed size record to output stream
            while(inputStream.read(encodedLength) != -1) {
                // Only the first two descriptor bytes form the length, also for the 4-byte IBMV
                // descriptor.
                int currRecLen = ((encodedLength[0] & 0xFF) << 8) | (encodedLength[1] & 0xFF);
                if(currRecLen > recordLength) {
                    SortMessagingService.printToSystemOut(String.format("A record with length - %d is found which is larger than the maximum record length - %d", currRecLen, recordLength));
                    HSORT.exit(16);
                }
                // Read only currRecLen bytes of data
                byte[] record;
                if (isIBMV) {
                    record = new byte[currRecLen - 4];
                } else {
                    record = new byte[currRecLen];
                }
                inputStream.read(record);
                // Add the record as fixed size
                byte[] paddedRecord = getPaddedRecordWithLengthEncoded(record, encodedLength, isIBMV);
                outputStream.write(paddedRecord);
            }
        }
        catch (IOException e) {
            SortMessagingService.printToSystemOut(String.format("Cannot convert file in RDW format %s. File is not found.", inputFile.getName()));
            HSORT.exit(16);  
        }
        return transformedInput;
    }
    
    private byte[] getPaddedRecordWithLengthEncoded(byte[] record, byte[] encodedLength, boolean isIBMV) {
        // The last 2 bytes are reserved for the length; an IBMV record keeps its 4-byte RDW in
        // front, so that positions 1-4 of the control statements are the RDW and 5 is the first
        // data byte.
        byte[] paddedRecord = new byte[recordLength];
        // The array starts zero-filled. For SYNC with length 80 and 30 data bytes, bytes 0-29 hold
        // the data, 30-77 stay zero and 78-79 hold the length.
        if (isIBMV) {
            System.arraycopy(encodedLength, 0, paddedRecord, 0, encodedLength.length);
            System.arraycopy(record, 0, paddedRecord, 4, record.length);
        } else {
            System.arraycopy(record, 0, paddedRecord, 0, record.length);
            System.arraycopy(encodedLength, 0, paddedRecord, recordLength - 2, encodedLength.length);                
        }
        return paddedRecord;
    }
    
    /**
     * Turns padded fixed records back into RDW form. SYNC records get their 2 length bytes moved
     * from the end to the front, followed by that many data bytes: length 30 writes 32 bytes. IBMV
     * records keep their leading descriptor and are cut to its length. The result goes to a temp
     * file and is then copied back over the output.
     */
    private void transformFixedSizeFileToRecordDescriptorWordFormat(File outputFile, boolean isIBMV) throws IOException {
        File tempOutput = new File("temp_output_" + System.currentTimeMillis());
        tempOutput.deleteOnExit(); 
        try(InputStream inputStream = new BufferedInputStream(new FileInputStream(outputFile));
            OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(tempOutput))) {
            byte[] currRecord = new byte[recordLength];
            while(inputStream.read(currRecord) != -1) {
                int recLen;
                // The RDW (the first 4 bytes for IBMV, the last 2 otherwise) starts with the record length
                if (isIBMV) {
                    recLen = ((currRecord[0] & 0xFF) << 8) | (currRecord[1] & 0xFF);
                } else {
                    recLen = ((currRecord[recordLength - 2] & 0xFF) << 8) | (currRecord[recordLength - 1] & 0xFF);
                }

                byte[] realRecord;
                if (isIBMV) {
                    // IBMV output is the RDW and the data that it counts. With recLen 104 that is
                    // 4 descriptor bytes plus 100 data bytes.
                    realRecord = Arrays.copyOf(currRecord, Math.min(recLen, recordLength));
                } else {
                    realRecord = new byte[recLen + 2];
                    System.arraycopy(currRecord, recordLength - 2, realRecord, 0, 2);
                    System.arraycopy(currRecord, 0, realRecord, 2, Math.min(recLen, recordLength));
                }
                outputStream.write(realRecord);
            }
            outputStream.flush();
        }
        catch (IOException e) {
            SortMessagingService.printToSystemOut(String.format("Cannot convert fixed size file %s. File is not found.", outputFile.getName()));
            HSORT.exit(16);
        }
        SortUtils.writeToVariableRecordLengthFile(tempOutput, outputFile, false, null);
    }
    
    /**
     * Cuts or space-pads each line to recordLength characters and writes the lines back to back
     * without separators. With length 10, ABC becomes ABC followed by 7 spaces. The lengths are
     * counted in characters, so the byte length equals recordLength only for single-byte charsets.
     */
    private File transformLineSequentialFileToFixedSize(File file) {
        File transformedInput = new File("transformed_input_" + System.currentTimeMillis() + "_" + UUID.randomUUID() + ".txt");
        transformedInput.deleteOnExit();

        try(BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(transformedInput), charset))) {
            String record;
            while((record = reader.readLine()) != null) {
                if(record.length() > recordLength) {
                    record = record.substring(0, recordLength);
                }
                else if(record.length() < recordLength) {
                    int remaining = recordLength - record.length();
                    String padding = String.format("%1$-" + remaining + "s", " ");
                    record = record.concat(padding);
                }
                writer.write(record);
            }
        }
        catch (IOException e) {
            SortMessagingService.printToSystemOut(String.format("Failed to convert line sequential file %s. Exception - %s", file.getName(), Objects.toString(e.getMessage(), "")));
            HSORT.exit(16);
        }
        return transformedInput;
    }
    
    /**
     * Splits the file into records of recordLength, so its size must be a multiple of that. Each
     * record loses its trailing spaces and gets a line separator, except the last: AB plus two
     * spaces with length 4 becomes AB\n.
     */
    private void transformFixedSizeFileToLineSequential(File outputFile) throws IOException {
        String path = SortUtils.getFilePathWithRemovedProtocols(outputFile);
        byte[] content = Files.readAllBytes(Paths.get(path));
        int lineSeparatorSize = LINE_SEPARATOR_AS_BYTES.length;
        List<byte[]> records = new ArrayList<>();
        
        for(int pos = 0; pos < content.length; pos += recordLength) {
            byte[] record = new byte[recordLength];
            System.arraycopy(content, pos, record, 0, recordLength);
            record = removeRightPadding(record);
            System.arraycopy(LINE_SEPARATOR_AS_BYTES, 0, record, record.length - lineSeparatorSize, lineSeparatorSize);
            records.add(record);
        }
        if(records.size() > 0) {
            byte[] lastRecord = records.get(records.size() - 1);
            byte[] lastRecordWithoutLineSep = Arrays.copyOfRange(lastRecord, 0, lastRecord.length - lineSeparatorSize);
            records.remove(records.size() - 1);
            records.add(lastRecordWithoutLineSep);
        }
        copyToOutputFile(records, outputFile);
    }
    
    /**
     * Only the byte 0x20 counts as padding. The returned array keeps room for the line separator
     * at its end, which the caller fills in place.
     */
    private byte[] removeRightPadding(byte[] record) {
        int pos = record.length - 1;
        while(pos >= 0 && record[pos] == ' ') pos--;
        int length = pos + 1;
        byte[] newRecord = new byte[length + LINE_SEPARATOR_AS_BYTES.length];
        System.arraycopy(record, 0, newRecord, 0, length);
        return newRecord;
    }
    
    /**
     * The main sort over all inputs into one output, with its parameters taken from properties
     * (see the getters below). With DUPKEYS fields the sorter runs with unique set, so records the
     * comparator finds equal are written once.
     */
    private void invokeBigSorter(List<File> inputFiles, File outputFile) throws IOException {
        		final int maxFilesPerMerge = getMaxFilesPerMerge();
        		final int maxItemsPerFile = getmaxItemsPerFile();
        		final boolean initialSortInParallel = getInitialSortInParallel();
        		final int bufferSize = getBufferSize();
        		final String tempDir = getSorterTempDir();
        		SortMessagingService.printToSystemOut("Sorting with the following parameters:\n\t Max Files Per Merge: " + maxFilesPerMerge + 
        				", Max Items Per File: " + maxItemsPerFile +
        				", Initial Sort In Parallel: " + (initialSortInParallel?"Yes":"No") +
        				", Buffer Size: " + bufferSize + 
        				", Temp. Directory: " + tempDir);
                Sorter.serializer(Serializer.fixedSizeRecord(recordLength))
                .comparator(new HSortComparator(sortFields, comparators, charset, collationKeys))
                .input(inputFiles)
                .output(outputFile)
                .maxFilesPerMerge(maxFilesPerMerge)
                .maxItemsPerFile(maxItemsPerFile)
                // Sort files in parallel
                .initialSortInParallel(initialSortInParallel)
                // Set buffer size
                .bufferSize(bufferSize)
                // Use a custom temp directory
                .tempDirectory(new File(tempDir))
                // Don't keep duplicates
                .unique(dupKeysFields != null && !dupKeysFields.isEmpty())
                .sort();
    }
    
    /**
     * Same sort for one file with its own length, fields, comparators and keys; used for the two
     * JOINKEYS files.
     */
    private void invokeBigSorter(File inputFile, int recordLength, List<SortField> sortFields, List<FieldComparator> comparators, List<Map<String, CollationKey>> collationKeys, File outputFile) throws IOException {
    	final int maxFilesPerMerge = getMaxFilesPerMerge();
		final int maxItemsPerFile = getmaxItemsPerFile();
		final boolean initialSortInParallel = getInitialSortInParallel();
		final int bufferSize = getBufferSize();
		final String tempDir = getSorterTempDir();
        Sorter
        .serializer(Serializer.fixedSizeRecord(recordLength))
        .comparator(new HSortComparator(sortFields, comparators, charset, collationKeys))
        .input(inputFile)
        .output(outputFile)
        .maxFilesPerMerge(maxFilesPerMerge)
        .maxItemsPerFile(maxItemsPerFile)
        // Sort files in parallel
        .initialSortInParallel(initialSortInParallel)
        // Set buffer size
        .bufferSize(bufferSize)
        // Use a custom temp directory
        .tempDirectory(new File(tempDir))
        // Don't keep duplicates
        .unique(dupKeysFields != null && !dupKeysFields.isEmpty())
        .sort();
    }
    
    /**
     * With DUPKEYS fields, sorts the input by those fields into a DUPKEYS. temp file and returns
     * it as the only input for the main sort. Otherwise it returns the list unchanged.
     */
    private List<File> applyDupKeys(List<File> inputFiles, boolean collationKeysUsed) throws IOException {
        if(dupKeysFields == null || dupKeysFields.isEmpty()) {
            return inputFiles;
        }
        
        final int maxFilesPerMerge = getMaxFilesPerMerge();
		final int maxItemsPerFile = getmaxItemsPerFile();
		final boolean initialSortInParallel = getInitialSortInParallel();
		final int bufferSize = getBufferSize();
		final String tempDir = getSorterTempDir();
		
        List<FieldComparator> comparatorsList = SortUtils.getSortFieldComparators(dupKeysFields, charset, collationKeysUsed);
        File outputFile = Files.createTempFile(Paths.get(getSorterTempDir()), "DUPKEYS.", "").toFile();
            
        Sorter
        .serializer(Serializer.fixedSizeRecord(recordLength))
        .comparator(new HSortComparator(dupKeysFields, comparatorsList, charset, collationKeys))
        .input(inputFiles)
        .output(outputFile)
        .maxFilesPerMerge(maxFilesPerMerge)
        .maxItemsPerFile(maxItemsPerFile)
        // Sort files in parallel
        .initialSortInParallel(initialSortInParallel)
        // Set buffer size
        .bufferSize(bufferSize)
        // Use a custom temp directory
        .tempDirectory(new File(tempDir))
        .sort();       
        
        return Arrays.asList(outputFile);
    }
    
    /** The LRECL of a JOINKEYS file's catalog entry (the step's record length without one). */
    private int getJoinFileLength(File file) {
        Integer lrecl = SortUtils.getInOutDCBs(Arrays.asList(file.getPath())).get(0).getLrecl();
        int length = lrecl != null && lrecl > 0 ? lrecl : recordLength;
        // A size that isn't a whole number of records ends the run: LRECL 80 with 8,050 bytes
        // exits with 16.
        if (file.length() % length != 0) {
            SortMessagingService.printToSystemErr("Input " + file.getName() + " has a size that doesn't match the record length!");
            HSORT.exit(16);
        }
        return length;
    }

    /**
     * Sorts each JOINKEYS file by its own key fields into temp files, then joins them into
     * JOINKEYS.JOINED. and returns that file as the only input. The plain type and F1ONLY/F2ONLY
     * go through bigsorter's Util.findSame and Util.findComplement; REFORMAT pairs every F1 record
     * with every F2 record whose keys compare equal. recordsRead becomes the sum of both files'
     * record counts, for example 1,000 + 500 = 1,500.
     */
    private List<File> applyJoin(List<File> inputFiles) throws IOException {
        if(joinStatement == null) return inputFiles;
        Path tempPath = Paths.get(getSorterTempDir());
        File sortedJoinKeysF1 = Files.createTempFile(tempPath, "JOINKEYS.SORTED.F1.", "").toFile();
        File sortedJoinKeysF2 = Files.createTempFile(tempPath, "JOINKEYS.SORTED.F2.", "").toFile();
        File joinedFile = Files.createTempFile(tempPath, "JOINKEYS.JOINED.", "").toFile();
        
    	// Sort joinkeys file 1
        File joinKeysF1 = joinStatement.getJoinkeys().getFile1();
        List<SortField> joinKeysF1Fields = joinStatement.getJoinkeys().getF1Fields();
        File joinKeysF2 = joinStatement.getJoinkeys().getFile2();
        List<SortField> joinKeysF2Fields = joinStatement.getJoinkeys().getF2Fields();
        // Each file is read with the LRECL of its own catalog entry.
        int lengthF1 = getJoinFileLength(joinKeysF1);
        int lengthF2 = getJoinFileLength(joinKeysF2);
        recordsRead = joinKeysF1.length() / lengthF1 + joinKeysF2.length() / lengthF2;
        // Estimate is half the file size (1 GB gives 0.5 GB); below MAX_MEMORY_SIZE the keys of
        // this file are precomputed.
        long memoryNeeded = (long) (joinKeysF1.length() * MEMORY_OFFSET); // only 1 joinkeys file is created
        List<Map<String, CollationKey>> joinKeyscollationKeysF1;
        List<FieldComparator> comparatorsF1;
        if (memoryNeeded < MAX_MEMORY_SIZE) {
        	joinKeyscollationKeysF1 = SortUtils.getCollationKeysForEachSortField(joinKeysF1, lengthF1, joinKeysF1Fields, charset, false, recordsRead);
        	comparatorsF1 = SortUtils.getSortFieldComparators(joinKeysF1Fields, charset, true);
        } else {
        	joinKeyscollationKeysF1 = SortUtils.initEmptyCollationKeys(joinKeysF1Fields.size());
        	comparatorsF1 = SortUtils.getSortFieldComparators(joinKeysF1Fields, charset, false);	
        }
        invokeBigSorter(joinKeysF1, lengthF1, joinKeysF1Fields, comparatorsF1, joinKeyscollationKeysF1, sortedJoinKeysF1);

        // Sort joinkeys file 2
        memoryNeeded = (long) (joinKeysF2.length() * MEMORY_OFFSET); // only 1 joinkeys file is created
        List<Map<String, CollationKey>> joinKeyscollationKeysF2;
        List<FieldComparator> comparatorsF2;
        if (memoryNeeded < MAX_MEMORY_SIZE) {
        	joinKeyscollationKeysF2 = SortUtils.getCollationKeysForEachSortField(joinKeysF2, lengthF2, joinKeysF2Fields, charset, false, recordsRead);
        	comparatorsF2 = SortUtils.getSortFieldComparators(joinKeysF2Fields, charset, true);
        } else {
        	joinKeyscollationKeysF2 = SortUtils.initEmptyCollationKeys(joinKeysF2Fields.size());
            comparatorsF2 = SortUtils.getSortFieldComparators(joinKeysF2Fields, charset, false);	
        }
        invokeBigSorter(joinKeysF2, lengthF2, joinKeysF2Fields, comparatorsF2, joinKeyscollationKeysF2, sortedJoinKeysF2);
        
        // The F1 key fields of an F1 record are compared with the F2 key fields of an F2 record.
        // The collation keys of one file lack the other file's values, so the join compares
        // with collators.
        List<FieldComparator> joinComparators = SortUtils.getSortFieldComparators(joinKeysF1Fields, charset, false);
        List<Map<String, CollationKey>> joinCollationKeys = SortUtils.initEmptyCollationKeys(joinKeysF1Fields.size());

        switch(joinStatement.getJoinType()) {
            case NONE,
            F1ONLY,
            F2ONLY:
                boolean f2Only = joinStatement.getJoinType() == JOIN.JoinType.F2ONLY;
                // The records of F1 (of F2 for F2ONLY) are kept, with that file's length.
                recordLength = f2Only ? lengthF2 : lengthF1;
                try(Reader<byte[]> readerF1 = Serializer.fixedSizeRecord(lengthF1).createReader(sortedJoinKeysF1);
                        Reader<byte[]> readerF2 = Serializer.fixedSizeRecord(lengthF2).createReader(sortedJoinKeysF2);
                        Writer<byte[]> writer = Serializer.fixedSizeRecord(recordLength).createWriter(joinedFile)) {
                    switch(joinStatement.getJoinType()) {
                        case F1ONLY:
                            Util.findComplement(readerF1, readerF2,
                                new HSortJoinComparator(joinKeysF1Fields, joinKeysF2Fields, joinComparators, charset, joinCollationKeys),
                                writer);
                            break;
                        case F2ONLY:
                            Util.findComplement(readerF2, readerF1,
                                new HSortJoinComparator(joinKeysF2Fields, joinKeysF1Fields, joinComparators, charset, joinCollationKeys),
                                writer);
                            break;
                        default:
                            Util.findSame(readerF1, readerF2,
                                new HSortJoinComparator(joinKeysF1Fields, joinKeysF2Fields, joinComparators, charset, joinCollationKeys),
                                writer);
                            break;
                    }
                }
                break;
            case REFORMAT:
                // The joined records are as long as the REFORMAT fields together.
                recordLength = joinStatement.getReformatFields().stream().mapToInt(field -> field.length).sum();
                try(Reader<byte[]> readerF1 = Serializer.fixedSizeRecord(lengthF1).createReader(sortedJoinKeysF1);
                        Writer<byte[]> writer = Serializer.fixedSizeRecord(recordLength).createWriter(joinedFile)) {
                        HSortJoinComparator comparator = new HSortJoinComparator(joinKeysF1Fields, joinKeysF2Fields, joinComparators, charset, joinCollationKeys);
                        byte[] recordF1;
                        while((recordF1 = readerF1.read()) != null) {
                            // F2 is reopened and read in full for each F1 record, so the work
                            // grows with the product of both record counts.
                            try(Reader<byte[]> readerF2 = Serializer.fixedSizeRecord(lengthF2).createReader(sortedJoinKeysF2)) {
                                byte[] recordF2;
                                while((recordF2 = readerF2.read()) != null) {
                                    int compare = comparator.compare(recordF1, recordF2);
                                    if(compare == 0) {
                                        for (ReformatField reformatField : joinStatement.getReformatFields()) {
                                            // Starts are 1-based: start 5 length 20 copies bytes 4
                                            // to 23 of the chosen record.
                                            byte[] formattedRecord = Arrays.copyOfRange((reformatField.fieldType == ReformatField.FieldType.F1) ? recordF1 : recordF2,
                                                                         reformatField.start - 1,
                                                                     reformatField.start - 1 + reformatField.length);
                                            writer.write(formattedRecord);
                                        }
                                    }
                                }
                            } catch (Exception exc) {
                                utilRC = 16;
                    		    Utils.log(true, "HCI001E", new Object[] {"Error: Cannot process REFORMAT statement!"});
                                SortMessagingService.printToSystemOut("Error: Cannot process REFORMAT statement!");
                    		    HSORT.exit(utilRC);            
                            }
                        }
                        writer.flush();
                    } catch (Exception exc) {
                        utilRC = 16;
                    	Utils.log(true, "HCI001E", new Object[] {"Error: Cannot process REFORMAT statement!"});
                        SortMessagingService.printToSystemOut("Error: Cannot process REFORMAT statement!");
                    	HSORT.exit(utilRC);            
                    }
                break;
            default:
                break;
        }
        return Arrays.asList(joinedFile);
    }
    
    /**
     * Post-processes split output i. With sort fields, the file is rewritten through this output's
     * INCLUDE/OMIT filters, first recomputing collation keys and sorting with the full comparator
     * when the file isn't sorted yet. Without sort fields it is copied through the same
     * conditions. Finally the division's OUTREC is applied, keeping a pre-OUTREC copy for the
     * report. outputFiles and outDCBs must have an entry at i.
     */
    private void handleDividedSysIn(int i, int length, int[] outRecLength, boolean isOutputFileSorted) throws IOException {
        int currentOutputFileIndex = i;
        File outputFile = getCreatedOutputFile(outputFiles.get(currentOutputFileIndex));
        // The OUTFIL maps are keyed by the DD path, which may still carry a SYNC:, IBMV: or VDB:
        // prefix.
        String outputPath = outputFiles.get(currentOutputFileIndex).getPath();
        if(!sortFields.isEmpty()) {
            String tempDir = getSorterTempDir();
            // The estimate uses this output's size times (input count + 0.5); the keys are rebuilt
            // from this file because its records differ from the input.
            if(!isOutputFileSorted) {
            	long memoryNeeded = (long) (outputFile.length() * (inputFiles.size() + MEMORY_OFFSET));
            	if (SortUtils.areCollationKeysUsed(memoryNeeded, recordsRead)) {
            		collationKeys = SortUtils.getCollationKeysForEachSortField(outputFile, length, sortFields, charset, loggingOn, recordsRead);
            	} else {
            		collationKeys = SortUtils.initEmptyCollationKeys(sortFields.size());
            	}
                Sorter.serializer(Serializer.fixedSizeRecord(length))
                .comparator(new HSortComparator(sortFields, comparators, charset, collationKeys))
                .input(outputFile)
                .filter(record -> SortUtils.isConditionApplied(record, 
                                  outfilIncludes.getOrDefault(outputPath,outfilIncludes.get("")),
                                  isInclude.get(outputPath), charset))
                .filter(record -> SortUtils.isConditionApplied(record, outfilOmits.getOrDefault(outputPath,outfilOmits.get("")), false, charset))
                .output(outputFile)
                .tempDirectory(new File(tempDir))
                .sort();
            }
            else {
                Sorter.serializer(Serializer.fixedSizeRecord(length))
                .comparator(new HSortComparator())
                .input(outputFile)
                .filter(record -> SortUtils.isConditionApplied(record, outfilIncludes.getOrDefault(outputPath, outfilIncludes.get("")), isInclude.get(outputPath), charset))
                .filter(record -> SortUtils.isConditionApplied(record, outfilOmits.getOrDefault(outputPath, outfilOmits.get("")), false, charset))
                .output(outputFile)
                .tempDirectory(new File(tempDir))
                .sort();
                // Divides by outputRecordLength, which at this point still holds the SYSIN length;
                // it is only reset at the end of performSort.
                SortMessagingService.logWrittingRecordsToFile(outputFile.length() / outputRecordLength, outputFile.getName(), true);
            }
        }
        else {
            // Whether the file keeps or drops matches decides which condition map is read; both
            // fall back to the empty-string key.
            boolean isOutputInclude = isInclude.get(outputPath);
            List<IncludeCondition> conditions = isOutputInclude
            	? outfilIncludes.getOrDefault(outputPath, outfilIncludes.get(""))
            	: outfilOmits.getOrDefault(outputPath, outfilOmits.get(""));
            copyToOutputWithOperations(outputFile, length, outRecLength[0], isOutputInclude, conditions);
            // The copy overload passes an empty length array, so the INREC step inside leaves
            // records unchanged and the length stays outRecLength[0].
            length = outRecLength[0];
        }
        if(containsOutRec.get(currentOutputFileIndex)) {
            File tempCopyOutputFile = manipulateOutputFileWithOUTRECFields(outputFile, parsedOutRecFields.get(currentOutputFileIndex), null, null, length, outRecLength, outDCBs.get(i).getLrecl());
            copyOutputFileMap.put(outputFile.getPath(), tempCopyOutputFile);
        }
    }

    /**
     * Handles VSAM input: the database name comes from the SORTIN file name and results go to the
     * SORTOUT path. A failed connection ends the run with 16; otherwise VSAMSORT's chained steps
     * produce the return code.
     */
    private static int performVSAMSORT(Charset charset, List<String> sysIN, boolean loggingOn) {
        String databaseName = getDatabaseNameFromSortin();
        String sortout = Utils.getDSNPath("sortout");
        File fileToWriteResults = new File(sortout);
        Connection conn = null;
        try {
            conn = SortUtils.getSQLConnection();
        }
        catch(SQLException e) {
            int utilRC = 16;
    	    Utils.log(true, "HCI001E", new Object[] {"Error: Cannot establish connection to DB!"});
            HSORT.exit(utilRC);
        }

        VSAMSORT vsamsort = new VSAMSORT(charset, sysIN, databaseName, fileToWriteResults, conn, loggingOn);

        return vsamsort.setUpDCB().parseSysIn().executePreparedStatement().processResultFromQuery(MAX_MEMORY_SIZE);
    }

    /**
     * Copies fixed records from each input into one in-memory list and writes it to outFile. Per
     * input, the first SKIPREC records are skipped and at most NRECS records are kept (0 means no
     * limit); the skip and write counts restart for each input. Records must pass the include or
     * omit conditions, and INREC is applied to them when asked. With SKIPREC 2 and NRECS 3,
     * records 3, 4 and 5 are the first candidates.
     */
    private void copyToOutputWithOperations(List<File> inputFiles, File outFile, int recLen, int outLength, 
                                            int[] inRecLength, boolean isInclude,
                                            List<IncludeCondition> includeConditions, boolean applyInrec) throws IOException {
        SortMessagingService.printToSystemOut("Perform COPY");
        List<byte[]> records = new ArrayList<>();
        for(File inputFile : inputFiles) {
            int numSkipped = 0;
            int numWritten = 0;
            try(InputStream inputStream = new BufferedInputStream(new FileInputStream(inputFile))) {
                byte[] currentRecord = new byte[recLen];
                // Called once per input before its records, so each input starts its own sequence
                // numbering.
                SortUtils.initSeqNum();                
                while(inputStream.read(currentRecord) != -1 && (options.getNrecs() == 0 || numWritten < options.getNrecs())) {
                    if(numSkipped >= options.getSkiprec()) {
                        if(SortUtils.isConditionApplied(currentRecord, includeConditions, isInclude, charset)) {
                            numWritten++;
                            if(applyInrec) {
                                // A positive output length cuts the record to that many bytes
                                // before INREC sees it.
                                String oldRecord = (outLength > 0) ? new String(Arrays.copyOf(currentRecord, outLength), charset) : new String(currentRecord, charset);
                                byte[] newRecord = getRecordAfterInrec(oldRecord, inRecLength);
                                records.add(newRecord);
                            }
                            else {
                                records.add(currentRecord);                                
                            }
                        }
                    }
                    // A new array per record, because the list keeps references to the arrays it
                    // holds.
                    currentRecord = new byte[recLen];
                    numSkipped++;
                }
            }
        }
        copyToOutputFile(records, outFile);
    }

    /**
     * A one-element length array applies the common INREC fields and returns the new length in it;
     * any other array size returns the record's bytes unchanged.
     */
    private byte[] getRecordAfterInrec(String oldRecord, int[] inRecLength) {
        byte[] newRecord;
        if (inRecLength.length == 1) {
            newRecord = SortUtils.manipulateRecord(oldRecord.getBytes(charset), commonParsedInRecFields, commonParsedInRecParse, inRecLength, charset);
        }
        else {
            newRecord = oldRecord.getBytes(charset);
        }
        return newRecord;
    }

    /**
     * Input and output are the same file; every record is read into memory before copyToOutputFile
     * reopens the file for writing.
     */
    private void copyToOutputWithOperations(File file, int length, int outLength, boolean isInclude, List<IncludeCondition> includeConditions) throws IOException {
         copyToOutputWithOperations(Arrays.asList(file), file, length, outLength, new int[0], isInclude, includeConditions, true);
    }

    /**
     * Copies the output to an OUTREC.COPY. temp file (the returned copy, used later by the
     * report), then splits it into chunks of oldRecordLength × maxItemsPerFile bytes. With 80-byte
     * records and the default 100,000 items, each chunk is 8,000,000 bytes. The output is
     * truncated and each chunk is reshaped and appended in order, so only one chunk of records is
     * in memory at a time.
     */
    private File manipulateOutputFileWithOUTRECFields(File outputFile, List<String> parsedOutRecFields, List<String> parsedOutRecParseFields, List<String> parsedOutRecFindRepFields, int oldRecordLength, int[] newRecordLength, Integer lrecl) throws IOException {
        SortMessagingService.printToSystemOut("Perform OUTREC " + outputFile.getName());
        File copyOutputFile = Files.createTempFile(Paths.get(getTempDir()), "OUTREC.COPY.", "").toFile();
        FileUtils.copyFile(outputFile, copyOutputFile);
        long totalBytes = outputFile.length();
        Long remainingBytes = totalBytes;
        int bytesPerFile =  oldRecordLength * getmaxItemsPerFile();
        List<File> tempOutrecFileList = new ArrayList<>();
        int fileIndex = 1;
        try (InputStream inputStream = new FileInputStream(outputFile)) {
            while(remainingBytes > 0) {
                File tempOutrecFile = Files.createTempFile(Paths.get(getTempDir()), "OUTREC.TEMP." + (fileIndex++) + ".", "").toFile();
                try (OutputStream outputStream = new FileOutputStream(tempOutrecFile)) {
                    int bytesToRead = bytesPerFile < remainingBytes? bytesPerFile: remainingBytes.intValue();
                    byte[] recordsPerFile = new byte[bytesToRead];
                    inputStream.read(recordsPerFile);
                    outputStream.write(recordsPerFile);
                    remainingBytes -= bytesToRead;
                    tempOutrecFileList.add(tempOutrecFile);
                }
            }
        }
        // Truncates the output; its content now lives only in the chunk files and the copy.
        new FileOutputStream(outputFile.getAbsolutePath()).close();

        // Shared by all chunks, so field types worked out while reading one chunk carry over to
        // the next.
        Map<Integer, SortUtils.OutRecType> outRecTypes = new HashMap<>();
        for(var tempOutrecFile : tempOutrecFileList) {
            applyOutrecToFile(tempOutrecFile, outputFile, parsedOutRecFields, outRecTypes, parsedOutRecParseFields, parsedOutRecFindRepFields, oldRecordLength, newRecordLength, lrecl);
        }
        return copyOutputFile;
    }

    /**
     * Reshapes each record of one chunk and appends the results to the output. With PARSE fields
     * the parse-aware manipulateRecord runs and the length is taken from the result; otherwise the
     * typed variant runs with the LRECL. FINDREP is applied after either.
     */
    private void applyOutrecToFile(File tempOutputFile, File outputFile, List<String> parsedOutRecFields,
                                   Map<Integer, SortUtils.OutRecType> outRecTypes, List<String> parsedOutRecParseFields,
                                   List<String> parsedOutRecFindRepFields, int oldRecordLength, int[] newRecordLength, Integer lrecl) throws FileNotFoundException, IOException {
        List<byte[]> recordList = new ArrayList<>();
        try (InputStream inputStream = new FileInputStream(tempOutputFile)) {
            byte[] currentRecord = new byte[oldRecordLength];
            while(inputStream.read(currentRecord) != -1) {

                byte[] newRecord;
                if(parsedOutRecParseFields != null && !parsedOutRecParseFields.isEmpty()) {
                    newRecord = SortUtils.manipulateRecord(currentRecord, parsedOutRecFields, parsedOutRecParseFields, newRecordLength, charset);
                    newRecord = SortUtils.findRepRecord(newRecord, parsedOutRecFindRepFields, newRecordLength, charset);
                    newRecordLength[0] = newRecord.length;
                }
                else {
                    newRecord = SortUtils.manipulateRecord(currentRecord, parsedOutRecFields, outRecTypes, parsedOutRecParseFields, newRecordLength, charset, lrecl);
                    newRecord = SortUtils.findRepRecord(newRecord, parsedOutRecFindRepFields, newRecordLength, charset);
                }
                recordList.add(newRecord);
            }
        }
        appendToOutputFile(recordList, outputFile);
    }

    /**
     * Does nothing when the length already equals the LRECL or the LRECL is 0. Otherwise each
     * non-FBA record is cut or zero-padded to the LRECL (100 to 80 cuts 20 bytes, 60 to 80 adds 20
     * zero bytes). An FBA record is split at line separators, each line sized to the LRECL plus a
     * separator, and recordLength becomes the summed line lengths of the last record read.
     */
    private void adjustOutputFileToDCB(int outIdx, File outputFile, int oldRecordLength) throws IOException {
        int outLrecl = getOutLrecl(outIdx);
        
        if (!(oldRecordLength == outLrecl || outLrecl == 0) ) {
            SortMessagingService.printToSystemOut("Perform Output DCB sizing and Rec Range Adjustment");

            boolean isFormatFBA = (outDCBs != null && outDCBs.size() > outIdx && outDCBs.get(outIdx).getRecordFormat() == DCB.RecordFormat.FBA);
            List<byte[]> outRecResult = new ArrayList<>();
            try (InputStream inputStream = new FileInputStream(outputFile)) {
                byte[] currentRecord = new byte[oldRecordLength];
                int newRecordLength = 0;
                while(inputStream.read(currentRecord) != -1) {
                    if (isFormatFBA) {
                        newRecordLength = 0;
                        String currentRecordStr = new String(currentRecord, charset);
                        String[] currentRecordLines = currentRecordStr.split(System.lineSeparator());
                        for (int i=0; i < currentRecordLines.length; i++) {
                            String line = currentRecordLines[i];
                            if(line.length() != outLrecl) {
                                line = new String(Arrays.copyOf(line.getBytes(charset), outLrecl), charset);                           
                            }
                            line = line.concat(System.lineSeparator());
                            outRecResult.add(line.getBytes(charset));
                            newRecordLength += line.length();
                        }
                    } else {
                        outRecResult.add(Arrays.copyOf(currentRecord, outLrecl));
                    }
                }
                if (isFormatFBA) {
                    // change recordlength of the list of output files
                    recordLength = newRecordLength;                        
                }
            }
            copyToOutputFile(outRecResult, outputFile);

            SortMessagingService.printOutrecLength(outLrecl);
        }        
    }

    /**
     * Keeps records from a 1-based first record to an inclusive last one; -1 means no limit on
     * that side. Ranges of 3 and 5 over 10 records keep records 3, 4 and 5. It writes nothing when
     * the range is null, all -1, or starts at 1 with the other two unset.
     */
    private void adjustOutputFileToRange(int outIdx, File outputFile, int recordLength, int[] recRange) throws IOException {
        SortMessagingService.printToSystemOut("Perform Output Rec Range Adjustment");

        List<byte[]> outRecResult = new ArrayList<>();
        boolean isRanged = true;
        if(recRange == null || (recRange[0] == -1 && recRange[1] == -1 && recRange[2] == -1) ||
                (recRange[0] == 1 && recRange[1] == -1 && recRange[2] == -1)) {
            isRanged = false;
        }
        if(isRanged) {
            try (InputStream inputStream = new FileInputStream(outputFile)) {
                byte[] currentRecord = new byte[recordLength];
                int start = 1, end = -1;
                if (recRange != null) {
                    if (recRange[0] != -1) {
                        start = recRange[0];
                    }
                    if (recRange[1] != -1) {
                        end = recRange[1];
                    }
                }
                int recCntr = 0;
                while (inputStream.read(currentRecord) != -1) {
                    if (++recCntr >= start && (end == -1 || recCntr <= end)) {
                        outRecResult.add(Arrays.copyOf(currentRecord, recordLength));
                    }
                }
            }
            copyToOutputFile(outRecResult, outputFile);
            SortMessagingService.printOutrecLength(recordLength);
        }
    }

    /**
     * Overwrites output with the records in order. It also sets recordsOutput to the count
     * written, so each call changes the count that printStatistics may fall back on.
     */
    private void copyToOutputFile(List<byte[]> result, File output) throws IOException {
        try(OutputStream outputStream = new FileOutputStream(output)) {
            long recordsWritten = 0;
            for(var record : result) {
                outputStream.write(record);
                recordsWritten++;
                if(loggingOn) {
                    SortMessagingService.logWrittingRecordsToFile(recordsWritten, output.getName(), false);
                }
            }
            outputStream.flush();
            recordsOutput = recordsWritten;            
            if(loggingOn) {
                SortMessagingService.logWrittingRecordsToFile(recordsWritten, output.getName(), true);
            }
        }
    }

    /**
     * Same as copyToOutputFile but appends, which lets OUTREC chunks build up the output;
     * recordsOutput ends as the count of the last chunk.
     */
    private void appendToOutputFile(List<byte[]> result, File output) throws IOException {
        try(OutputStream outputStream = new FileOutputStream(output, true)) {
            long recordsWritten = 0;
            for(var record : result) {
                outputStream.write(record);
                recordsWritten++;
                if(loggingOn) {
                    SortMessagingService.logWrittingRecordsToFile(recordsWritten, output.getName(), false);
                }
            }
            outputStream.flush();
            recordsOutput = recordsWritten;            
            if(loggingOn) {
                SortMessagingService.logWrittingRecordsToFile(recordsWritten, output.getName(), true);
            }
        }
    }

    /**
     * Copies SYNC input that keeps its 2-byte RDW form. Each record's length is read (0x01 0x2C is
     * 300) and its data follows; SKIPREC and NRECS count per input. A kept record must pass this
     * output's OUTFIL INCLUDE conditions and is written with a freshly encoded length of the same
     * value.
     */
    private void copyToOutputInRDWFormatWithOperations(List<File> inputs, File output) throws IOException {
        String outFileName = SortUtils.removeFileProtocolPartIfExists(output, "SYNC:");
        
        List<IncludeCondition> includeConditions = outfilIncludes.getOrDefault(output.getPath(), outfilIncludes.get(""));        
        try (OutputStream writer = new BufferedOutputStream(new FileOutputStream(new File(outFileName)))) {
            for(File input : inputs) {
                String inFileName = SortUtils.removeFileProtocolPartIfExists(input, "SYNC:");            
                int numSkipped = 0;
                int numWritten = 0;
                try(InputStream reader = new BufferedInputStream(new FileInputStream(new File(inFileName)))) {
                    byte[] inOffset = new byte[2];
                    while(reader.read(inOffset) != -1 && (options.getNrecs() == 0 || numWritten < options.getNrecs())) { // Read the RDW
                        int recLen = ((inOffset[0] & 0xFF) << 8) | (inOffset[1] & 0xFF);
                        byte[] record = new byte[recLen];
                        reader.read(record); // Read the record data
                        if(numSkipped >= options.getSkiprec()) {
                            if(SortUtils.isConditionApplied(record, includeConditions, true, charset)) {
                                byte[] outOffset = new byte[2];
                                outOffset[1] = (byte)(recLen & 0xFF);
                                outOffset[0] = (byte)((recLen >> 8) & 0xFF);
                                writer.write(outOffset);
                                writer.write(record);
                                numWritten++;
                            }
                        }
                        numSkipped++;
                    }
                }
            }
            writer.flush();
        }
    }

    /**
     * Sizes are taken from the path without protocol prefixes, so SYNC: or IBMV: outputs are
     * measured on the real file.
     */
    private long getFileSize(File file) {
        File f = new File(SortUtils.getFilePathWithRemovedProtocols(file));
        return f.length();        
    }

    private long getFilesSummedSize(List<File> files) {
        return files.stream().map(file -> getFileSize(file)).reduce(0L, Long::sum);
    }

    /**
     * Prints records and bytes read, skipped records, and for fixed output either a line per split
     * output or the totals. A split output with LRECL 0 uses its stored record count instead of
     * dividing its size.
     */
    public void logStatistics() {
        Utils.log(true, "HCI001I", new Object[] {"\n\t\tHSORT statistics: \n"});
        Utils.log(true, "HCI001I", new Object[] {"Records read:\t\t" + SortUtils.formatNumber(recordsRead) + "\t\tData read (bytes):\t" + SortUtils.formatNumber(totalReadBytes)});

        if (recordsSkipped > 0L) {
            Utils.log(true, "HCI001I", new Object[]{"Records skipped:\t" + SortUtils.formatNumber(recordsSkipped)});
        }
        if (!isInputWithVariableLength) {
            Utils.log(true, "HCI001I", new Object[] {"Input record length:\t" + initialRecordLength});
        }
        if (!isOutputWithVariableLength) {
            if(dividedByOutFilSysIn.size() > 1) {
                Utils.log(true, "HCI001I", new Object[] {"Split Output Info:"});
                for(int i = 0; i < outputFiles.size(); i++) {
                    Utils.log(true, "HCI001I", new Object[] {outputFiles.get(i).getName() + "\tRecord length:\t" + getOutLrecl(i) + "\tRecords Written:\t" + (getOutLrecl(i) != 0 ? getFileSize(outputFiles.get(i)) / getOutLrecl(i) : recordCount.get(outputFiles.get(i).getPath()))});
                }
            }
            else {
                Utils.log(true, "HCI001I", new Object[] {"Records output:\t\t" + SortUtils.formatNumber(recordsOutput) + "\t\tData output (bytes):\t" + SortUtils.formatNumber(totalWrittenBytes)});
                Utils.log(true, "HCI001I", new Object[] {"Output record length:\t" + outputRecordLength + "\n"});
            }
        }  
    }

    /**
     * VDB paths get a temp file removed at JVM exit; SYNC: and IBMV: prefixes are stripped; any
     * other path is returned as is.
     */
    private File getCreatedOutputFile(File file) throws IOException {
        String filePath = file.getPath();
        if(filePath.startsWith("VDB")) {
            File output = SortUtils.getOrCreateTempVDBFile(file);
            output.deleteOnExit();
            return output;
        }
        else if(filePath.startsWith("SYNC")) {
            String newFilePath = SortUtils.removeFileProtocolPartIfExists(file, "SYNC:");
            return new File(newFilePath);
        }
        else if(filePath.startsWith("IBMV")){
        	String newFilePath = SortUtils.removeFileProtocolPartIfExists(file, "IBMV:");
        	return new File(newFilePath);
        }
        return file;
    }
    /**
     * Lines starting with // are kept unchanged; lines emptied by the filter come back null and
     * are dropped.
     */
    private static List<String> filterUnsupportedSortOptions(List<String> lines) {
        List<String> result = new ArrayList<>(lines.size());
        for (String line : lines) {
            if (!line.startsWith("//")) { // only filter lines that are not comment lines
                line = filterUnsupportedSortOptions(line);
            }
            if (line != null) {
                result.add(line);
            }
        }
        return result;
    }
    /**
     * A pattern with a remove group cuts only that group, so OUTFIL FILES=1,BLKSIZE=800,INCLUDE=X
     * becomes OUTFIL FILES=1,INCLUDE=X; a pattern without one cuts its whole match, such as
     * ,WORK=3 or an entire INPFIL line.
     */
    private static final Pattern[] inputPatternsToIgnore = {
        // handle parameters that may occur at any position
        Pattern.compile(",?\\s*WORK=\\d+"),
        // remove INPFIL unless it defines SYSIPT
        Pattern.compile("^\\s*INPFIL .*?$"),
        // handle ORDER parameter for MERGE and SORT
        Pattern.compile("^\\s*(MERGE|SORT).*(?<remove>(ORDER=\\w+,)|(,ORDER=\\w+)|(\\sORDER=\\w+)).*$"),
        // handle OUTFIL parameters
        Pattern.compile("^\\s*OUTFIL .*?(?<remove>(BLKSIZE|BUFLIM|BUFOFF|CARDS|CLOSE|LRECL|OPEN|PAGES)=\\w+,?)"),
        Pattern.compile("^\\s*OUTFIL .*?(?<remove>(DISK|ESDS|EXIT|FREEOUT|KSDS|NOTPMK|OUTPUT|PRINT|PUNCH|REUSE|RRDS|SPAN|SYSLST|TAPE|TOL),?)")
    };

    /**
     * Truncates to 72 columns, then applies each pattern repeatedly, re-matching from the start
     * after every cut, until it no longer matches. INPFIL lines naming SYSIPT are returned
     * unchanged, and a line left blank returns null.
     */
    protected static String filterUnsupportedSortOptions(String line) {
        // cut off characters after 72th position
        if (line.length() > ACCEPTED_SYSIN_LINE_LENGTH) {
            line = line.substring(0, ACCEPTED_SYSIN_LINE_LENGTH);
        }
        for (Pattern p : inputPatternsToIgnore) {
            for (Matcher m = p.matcher(line); m.find(); m = p.matcher(line)) {
                // keep INPFIL lines that define SYSIPT
                if (p.pattern().contains("INPFIL") && line.contains("SYSIPT")) {
                    return line;
                }
                String removeGroup = null;
                try {
                    // Matcher.group with a name the pattern doesn't define throws
                    // IllegalArgumentException, which marks a pattern without a remove group.
                    removeGroup = m.group("remove");
                }
                catch (IllegalArgumentException e) {
                }
                // remove a sort parameter
                if (removeGroup != null && !"".equals(removeGroup)) {
                    line = line.substring(0, m.start("remove"))
                            + line.substring(m.end("remove"), line.length());
                }
                // remove all
                else {
                    line = line.substring(0, m.start()) + line.substring(m.end(),
                            line.length());
                }
                if (line.trim().isEmpty()) {
                    return null;
                }
            }
        }
        return line;
    }

    public static boolean isSignFlagASCII() {
        return signFlag == SignFlag.ASCII_SIGN_FLAG;
    }

    public static void setEBCDICSignFlag() {
        signFlag = SignFlag.EBCDIC_SIGN_FLAG;
    }

    public static void setASCIISignFlag() {
        signFlag = SignFlag.ASCII_SIGN_FLAG;
    }

    public static void defineSignFlag() {
        // TODO: Get this info from the CPU, then initialize signFlag accordingly
    }

    /**
     * Needs writeToVSAM from setUpParametersForSort.
     */
    private boolean isAnyVSAM() {
    	return writeToVSAM.contains(true);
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
    
    public long getTotalReadBytes() {
        return totalReadBytes;
    }

    public long getTotalWrittenBytes() {
        return totalWrittenBytes;
    }
    
    /**
     * Files merged at once by bigsorter, from hsort.maxFilesPerMerge, default 100; a non-numeric
     * value throws NumberFormatException.
     */
    private int getMaxFilesPerMerge() {
		String maxFilesPerMergeStr = EBPConfig.getPropertyString("hsort.maxFilesPerMerge");
		return (maxFilesPerMergeStr != null && !maxFilesPerMergeStr.trim().isEmpty()) ? Integer.parseInt(maxFilesPerMergeStr) : 100;
	}
    
    /**
     * Records per sorted chunk, from hsort.maxItemsPerFile, default 100,000; it also sets the
     * OUTREC chunk size.
     */
    private int getmaxItemsPerFile() {
    	final String maxItemsPerFileStr = EBPConfig.getPropertyString("hsort.maxItemsPerFile");
		return (maxItemsPerFileStr != null && !maxItemsPerFileStr.trim().isEmpty()) ? Integer.parseInt(maxItemsPerFileStr) : 100000;
	}
    
    /**
     * True only for yes or true, ignoring case and spaces; any other value or none gives false.
     */
    private boolean getInitialSortInParallel() {
    	final String initialSortInParallelStr = EBPConfig.getPropertyString("hsort.initialSortInParallel");
		if(initialSortInParallelStr != null && (initialSortInParallelStr.trim().toLowerCase().equals("yes") || initialSortInParallelStr.trim().toLowerCase().equals("true"))) {
			return true;
		}
		return false;
	}
    
    /**
     * Sorter buffer size in bytes, from hsort.bufferSize, default 8192.
     */
    private int getBufferSize() {
    	final String bufferSizeStr = EBPConfig.getPropertyString("hsort.bufferSize");
		return (bufferSizeStr != null && !bufferSizeStr.trim().isEmpty()) ? Integer.parseInt(EBPConfig.getPropertyString("hsort.bufferSize")) : 8192;
	}
    
	/**
	 * Created once per JVM and cached: a JOB<id>.<random> directory under hsort.tempdir, or
	 * java.io.tmpdir when that property is empty. synchronized keeps concurrent first calls from
	 * creating two. File.deleteOnExit removes a directory only when it is empty, so cleanup
	 * empties it first.
	 */
	private static synchronized String getTempDir() throws IOException {
		if(tempDirPath != null) return tempDirPath;

		String tempDirStr = EBPConfig.getPropertyString("hsort.tempdir");
		if (tempDirStr == null || tempDirStr.trim().isEmpty()) {
			tempDirStr = System.getProperty("java.io.tmpdir");
		}
		File mainTempDir = new File(tempDirStr.trim());
		// create HSORT temp directory if it doesn't exist
		mainTempDir.mkdirs();
		// create the temp directory for the current job
		String jobIdStr = (jobId != null) ? jobId.toString() : "00000";
		Path tempDir = Files.createTempDirectory(mainTempDir.toPath(), "JOB" + jobIdStr
				+ ".");
		tempDir.toFile().deleteOnExit();
		tempDirPath = tempDir.toFile().getAbsolutePath();
		return tempDirPath;
	}

    /**
     * Created once and cached as a SORTER.JOB<id>.<random> directory inside getTempDir's
     * directory; bigsorter's temp files and the JOINKEYS, DUPKEYS and DB input files live here.
     */
    private static synchronized String getSorterTempDir() throws IOException {
    	if(sorterTempDirPath != null) return sorterTempDirPath;
        
        Path tempDirPath = new File(getTempDir()).toPath();
            
        // Always delete this directory before exit, in order to make sure that all the files are deleted
        // Files.createTempDirectory is safe since each time we generate a new directory path
        String jobIdStr = jobId != null ? jobId.toString() : "00000";
        Path jobTempDir = Files.createTempDirectory(tempDirPath, "SORTER.JOB" + jobIdStr + ".");
        jobTempDir.toFile().deleteOnExit();
        sorterTempDirPath = jobTempDir.toFile().getAbsolutePath();
        return sorterTempDirPath;
    }
    
	/**
	 * Opens a JDBC connection and adds it to connList. Returns 16 when
	 * loadUtilProperties("ikjeft") reports true, and 8 when the url property is missing or the
	 * connection fails. A driver class that can't be loaded first sets 8 and then 16 in the else
	 * branch, so it returns 16. The connection name is the first property prefix, read as
	 * <prefix>.url plus the prefix's properties.
	 */
	private static int setDbConnection(List<Connection> connList) {
        int RC=0;
		if(Utils.loadUtilProperties("ikjeft")) {
			Utils.log(false, "HCI263E", new Object[] {});
			RC = 16;
		}
		else {
            String [] propPrefixes = Utils.getUtilPropertyPrefixes();
            String connDSN = propPrefixes[0];
      		String url = Utils.getUtilPropertyString(connDSN + ".url");
			if(url == null) {
				Utils.log(false, "HCI264E", new Object[] {connDSN + ".url"});
				RC = 8;
			}
			else {
				try {
					Properties props = Utils.getUtilProperties("" + connDSN);
					String driverClassName = props.getProperty("driver");
					boolean driverClassLoadedOrNotRequired;
					// JDBC 4 (JDK 6) and newer doesn't require loading of the driver as long as driver JAR file is on the classpath of the build, but we still call Class.forName() for backward compatibility
					if( driverClassName != null ) {
						Utils.log(false,"HCI284I", new Object[] {driverClassName + " driver found in properties"});
						try {
							Class.forName( driverClassName ).getDeclaredConstructor().newInstance();
							driverClassLoadedOrNotRequired = true;
							Utils.log(false,"HCI284I", new Object[] {driverClassName + " loaded successfully"});
						} catch( Exception e ) {
							Utils.log(false, "HCI275E", new Object[] {connDSN, driverClassName});
							RC = 8;
							driverClassLoadedOrNotRequired = false;
						}
					}
					else {
						driverClassLoadedOrNotRequired = true;
						Utils.log(false,"HCI284I", new Object[] {"JDBC driver class name not provided but not required as of JDBC4"});
					}
					if(driverClassLoadedOrNotRequired) {
						Utils.log(false,"HCI284I", new Object[] {"Attempting new DB connection"});
						// The properties go to DriverManager as connection properties; the
						// resulting connection is added even when null, and getInputFromDB checks
						// for null.
						Connection tryconn = DriverManager.getConnection(url, props);
						if (tryconn != null) {
							Utils.log(false,"HCI284I", new Object[] {"Successfully attained DB connection, adding to connection list"});
						}
						connList.add(tryconn);
					}
					else {
						RC = 16;
						Utils.log(false,"HCI284I", new Object[] {"JDBC driver class not loaded"});
					}
				} catch(SQLException e) {
					Utils.log(false, "HCI265E", new Object[] {connDSN, url});
					Utils.log(false, "HCI265E", new Object[] {connDSN, e.getMessage()});
					RC = 8;
				}
			}
		}
        return RC;
    }
    /**
     * Cleanup errors are ignored so the process always ends with returnCode.
     */
    private static void exit(int returnCode) {
        try {
            cleanup(returnCode);
        } 
        catch(Exception e) {
            // can be ignore during cleanup
        }
    
        System.exit(returnCode);
    }
    /**
     * Removes sort.temppath when its name contains tempdummy, then clears the sorter and job temp
     * directories. On return code 0, sorter files named big-sorter, joinkeys. or dupkeys. are
     * deleted and then every direct entry of the job directory. On any other code the files stay,
     * and File.delete of a non-empty directory fails, so the directories stay too. Calling the
     * getters here creates the directories when they don't exist yet.
     */
    private static void cleanup(int returnCode) throws IOException {
    	String tempDummyPath = System.getProperty("sort.temppath");
    	if (tempDummyPath != null && !tempDummyPath.trim().isEmpty()) {
			File tempDir = new File(tempDummyPath);
			if(tempDir != null && tempDir.getName().toLowerCase().contains("tempdummy")) {
				tempDir.delete();
			}
    	}
        String sorterTempDirPath = getSorterTempDir();
		if(sorterTempDirPath != null && !sorterTempDirPath.trim().isEmpty()) {
			File sorterTempDir = new File(sorterTempDirPath);
			
			if(sorterTempDir != null && sorterTempDir.isDirectory()) {
				if(returnCode == 0) {
					for(var tempFile : sorterTempDir.listFiles()) {
						if(tempFile.getName().toLowerCase().contains("big-sorter") ||
						   tempFile.getName().toLowerCase().contains("joinkeys.") ||
						   tempFile.getName().toLowerCase().contains("dupkeys.")) {
							tempFile.delete();
						}
					}
				}
				sorterTempDir.delete();
			}
		}
		String tempDirPath = getTempDir();
		File tempDir = new File(tempDirPath);
		
		if(tempDir != null && tempDir.isDirectory()) {
			if(returnCode == 0) {
				for(var tempFile : tempDir.listFiles()) {
					tempFile.delete();
				}
			}
		}
        tempDir.delete();
    }
}
