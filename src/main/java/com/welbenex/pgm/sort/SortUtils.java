package com.welbenex.pgm.sort;

import com.welbenex.jcl.DCB;
import com.welbenex.jcl.DCBFactory;
import com.welbenex.pgm.COBOLFile;
import com.welbenex.pgm.HSORT;
import com.welbenex.pgm.Utils;
import com.welbenex.pgm.exception.SumOverflowException;
import com.welbenex.pgm.sort.collating.EBCDICCollator;
import com.welbenex.pgm.sort.comparators.FieldComparator;
import com.welbenex.pgm.sort.conditions.IncludeCondition;
import com.welbenex.pgm.sort.enums.ComparissonOperator;
import com.welbenex.pgm.sort.enums.ConditionOperators;
import com.welbenex.pgm.sort.enums.DSNLabelPrefix;
import com.welbenex.pgm.sort.enums.ExpressionFormat;
import com.welbenex.pgm.sort.expressions.ComplexExpression;
import com.welbenex.pgm.sort.expressions.SortExpression;
import com.welbenex.pgm.sort.fields.SortField;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.CollationKey;
import java.text.Collator;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

/**
 * Static helpers of the HSORT utility: DD and file handling, record selection (SKIPREC, INCLUDE/OMIT,
 * NRECS, STOPAFT), record reformatting (INREC/OUTREC BUILD, OVERLAY, PARSE, FINDREP), SUM, OUTFIL
 * report lines, collation keys and comparators, SYMNAMES and the VSAM (table) output.
 */
public class SortUtils {

    /** Kinds of the items of an INREC/OUTREC field list, remembered per item position. */
    public enum OutRecType {
        FIELD, COLUMN, BLANKS, ZEROS, CHARACTER, HEXADECIMAL, SEQNUM, PARSED
    }

    /** Set when the input must always be converted to fixed-size records before sorting. */
    public static boolean transformInput = false;

    /** Memory limit; main sets it from the JVM heap maximum. */
    public static long MAX_MEMORY_SIZE = 4 * 1000 * 1000 * 1000L;

    static final int MAX_NUM_COLLATION_KEY_RECORDS = 45_000_000;

    private static final Charset CP_1047 = Charset.forName("Cp1047");
    private static final String NUMBER_WITH_COMMAS = "###,###,###,###";
    private static final Pattern NUMBER = Pattern.compile("^[+-]?\\d+$");
    private static final Pattern PROTOCOL = Pattern.compile("^([A-Z][A-Z0-9]*):(.*)$");
    /** Statements that HSORT accepts; the first word of every control statement must be one of them. */
    private static final List<String> STATEMENTS = Arrays.asList("SORT", "MERGE", "INCLUDE", "OMIT", "INREC", "OUTREC",
            "SUM", "OUTFIL", "OPTION", "RECORD", "JOINKEYS", "JOIN", "REFORMAT", "ALTSEQ", "END", "INPFIL", "DUPKEYS",
            "MODS", "DEBUG");
    private static final String FIELD_MARK = "\u0000";
    private static final String FORMAT_ITEM = "^(CH|AQ|ZD|PD|BI|FI|FS|SFF|UFF|Y2C|M\\d+|(EDIT|TO|LENGTH|SIGNS)=.*)$";

    private static long seqNum = 0;
    private static final Map<String, File> tempVDBFiles = new HashMap<>();

    // ------------------------------------------------------------------ DDs and files

    /** Paths of the DDs whose name starts with the prefix, in DD-name order, without access protocol. */
    public static List<String> getInputOutputDSNs(Map<String, String> dds, DSNLabelPrefix prefix) {
        List<String> dsns = new ArrayList<>();
        if (dds == null) {
            return dsns;
        }
        for (Map.Entry<String, String> dd : new TreeMap<>(dds).entrySet()) {
            String ddName = dd.getKey().toLowerCase();
            if (ddName.equals("sortlib") || !ddName.startsWith(prefix.getPrefix()) || dd.getValue() == null) {
                continue;
            }
            dsns.add(new File(removeProtocol(dd.getValue())).getAbsolutePath());
        }
        return dsns;
    }

    private static List<File> getFilesOfDDs(Map<String, String> dds, String... prefixes) {
        List<File> files = new ArrayList<>();
        for (Map.Entry<String, String> dd : new TreeMap<>(dds).entrySet()) {
            for (String prefix : prefixes) {
                if (dd.getKey().toLowerCase().startsWith(prefix)) {
                    files.add(new File(dd.getValue()));
                    break;
                }
            }
        }
        return files;
    }

    /**
     * SORTIN (SORTIN, SORTIN01 ...) and SORTDBIN files in DD-name order; a join step without SORTIN
     * reads its JOINKEYS files.
     */
    public static List<File> getInputFilesFromPassedDDCards(Map<String, String> dds) {
        List<File> files = getFilesOfDDs(dds, DSNLabelPrefix.SORTIN.getPrefix(), DSNLabelPrefix.SORTDBIN.getPrefix());
        if (files.isEmpty()) {
            files = getFilesOfDDs(dds, DSNLabelPrefix.SORTJNF.getPrefix(), "file1", "file2");
        }
        return files;
    }

    /** SORTOUT and the SORTOFnn outputs in DD-name order. */
    public static List<File> getOutputFilesFromPassedDDCards(Map<String, String> dds) {
        return getFilesOfDDs(dds, DSNLabelPrefix.SORTOUT.getPrefix(), DSNLabelPrefix.SORTOF.getPrefix());
    }

    public static List<File> getSymnoutFilesFromPassedDDCards(Map<String, String> dds) {
        return getFilesOfDDs(dds, DSNLabelPrefix.SYMNOUT.getPrefix());
    }

    /** Keeps the first maxSortInNumber inputs (SORT ...,FILES=n). */
    public static List<File> getFilteredInputFiles(Map<String, String> dds, List<File> inputFiles, Integer maxSortInNumber) {
        if (maxSortInNumber == null || maxSortInNumber >= inputFiles.size()) {
            return inputFiles;
        }
        return new ArrayList<>(inputFiles.subList(0, Math.max(0, maxSortInNumber)));
    }

    public static boolean isSORTDBIN(File file, Map<String, String> dds) {
        for (Map.Entry<String, String> dd : dds.entrySet()) {
            if (dd.getKey().toLowerCase().startsWith(DSNLabelPrefix.SORTDBIN.getPrefix())
                    && new File(dd.getValue()).getPath().equals(file.getPath())) {
                return true;
            }
        }
        return false;
    }

    private static String removeProtocol(String path) {
        Matcher m = PROTOCOL.matcher(path);
        return m.matches() && m.group(1).length() > 1 ? m.group(2) : path;
    }

    /** The path of the file without an access protocol such as "SYNC:", "IBMV:" or "VDB:". */
    public static String getFilePathWithRemovedProtocols(File file) {
        return removeProtocol(file.getPath());
    }

    public static String removeFileProtocolPartIfExists(File file, String protocol) {
        String path = file.getPath();
        int idx = path.indexOf(protocol);
        return idx == -1 ? path : path.substring(idx + protocol.length());
    }

    /** The temporary fixed-record file that stands for a VDB (table) output; the same one on every call. */
    public static synchronized File getOrCreateTempVDBFile(File file) throws IOException {
        File temp = tempVDBFiles.get(file.getPath());
        if (temp == null) {
            String name = new File(removeFileProtocolPartIfExists(file, "VDB:")).getName();
            temp = Files.createTempFile(name + ".", ".vdb").toFile();
            tempVDBFiles.put(file.getPath(), temp);
        }
        return temp;
    }

    public static boolean checkIfInputIsEmpty(List<File> inputFiles) {
        for (File file : inputFiles) {
            if (new File(getFilePathWithRemovedProtocols(file)).length() > 0) {
                return false;
            }
        }
        return true;
    }

    public static boolean isPDS(Object datasetName) {
        return datasetName != null && datasetName.toString().matches(".*\\(.+\\)\\s*$");
    }

    /** Copies source to target; appended line-sequential content starts on a new line. */
    public static void writeToVariableRecordLengthFile(File source, File target, boolean append, Boolean isLineSequential) throws IOException {
        byte[] content = Files.readAllBytes(new File(getFilePathWithRemovedProtocols(source)).toPath());
        File out = new File(getFilePathWithRemovedProtocols(target));
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(out, append))) {
            if (append && Boolean.TRUE.equals(isLineSequential) && out.length() > 0 && content.length > 0) {
                os.write(System.lineSeparator().getBytes());
            }
            os.write(content);
        }
    }

    public static void writeToLineSequentialFile(List<String> lines, File file, Charset charset, boolean loggingOn) throws IOException {
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(file))) {
            long written = 0;
            for (String line : lines) {
                os.write(line.getBytes(charset));
                os.write(System.lineSeparator().getBytes(charset));
                written++;
            }
            if (loggingOn) {
                SortMessagingService.logWrittingRecordsToFile(written, file.getName(), true);
            }
        }
    }

    // ------------------------------------------------------------------ DCBs and database

    private static DCB getDCB(String dsnPath) {
        DCB dcb = DCBFactory.getInstance();
        dcb.setDatasetName(new File(removeProtocol(dsnPath)).getName());
        dcb.setDatasetNamePath(dsnPath);
        dcb.loadDCB(false);
        return dcb;
    }

    public static List<DCB> getInOutDCBs(List<String> dsnPaths) {
        List<DCB> dcbs = new ArrayList<>();
        for (String path : dsnPaths) {
            dcbs.add(getDCB(path));
        }
        return dcbs;
    }

    /**
     * The DCB of the first SORTIN dataset (of the first JOINKEYS file in a join step without
     * SORTIN); null when the step has neither.
     */
    public static DCB getInDCB() {
        Map<String, String> dds = Utils.getDDNames();
        List<String> inputDSNPaths = getInputOutputDSNs(dds, DSNLabelPrefix.SORTIN);
        if (inputDSNPaths.isEmpty()) {
            inputDSNPaths = getInputOutputDSNs(dds, DSNLabelPrefix.SORTJNF);
        }
        if (inputDSNPaths.isEmpty()) {
            return null;
        }
        return getInOutDCBs(inputDSNPaths).get(0);
    }

    public static List<Boolean> shouldWriteToVSAM(List<DCB> outDCBs) {
        List<Boolean> writeToVSAM = new ArrayList<>();
        if (outDCBs != null) {
            for (DCB dcb : outDCBs) {
                writeToVSAM.add(dcb.isOrganization(DCB.Organization.VS));
            }
        }
        return writeToVSAM;
    }

    public static void writeRecordLengthToDCB(DCB dcb, int recordLength) {
        if (dcb == null || recordLength <= 0) {
            return;
        }
        dcb.setLrecl(recordLength);
        dcb.saveDCB();
    }

    /** Connection to the database that holds the VSAM files (sql.file.url/user/password). */
    public static Connection getSQLConnection() throws SQLException {
        return com.welbenex.pgm.SortUtils.getSQLConnection();
    }

    /** SORTDBIN query text made fit for PostgreSQL: DB2 clauses and the closing ';' are dropped. */
    public static String preparePostgresSqlStatement(String query) {
        String sql = query.trim();
        while (sql.endsWith(";")) {
            sql = sql.substring(0, sql.length() - 1).trim();
        }
        sql = sql.replaceAll("(?i)\\s+WITH\\s+UR\\s*$", "");
        sql = sql.replaceAll("(?i)\\s+FOR\\s+(FETCH|READ)\\s+ONLY\\s*$", "");
        return sql;
    }

    /** Writes each output that goes to a VSAM file (table) record by record through COBOLFile. */
    public static void writeOutputToVSAMFileOnCondition(List<File> outputFiles, int recLen, List<DCB> dcbs, List<Boolean> writeToVSAM,
                                                        Utils.Disp disposition, long recordsRead, long recordsSkipped, Charset charset,
                                                        int batchSize, boolean loggingOn) throws IOException, SQLException {
        if (writeToVSAM == null) {
            return;
        }
        for (int index = 0; index < outputFiles.size() && index < writeToVSAM.size(); index++) {
            if (!writeToVSAM.get(index)) {
                continue;
            }
            File outputFile = new File(getFilePathWithRemovedProtocols(outputFiles.get(index)));
            SortMessagingService.printToSystemOut("Start writing to VSAM...");
            DCB dcb = dcbs.get(index);
            COBOLFile outCF = new COBOLFile(dcb);
            COBOLFile.Mode mode = disposition == Utils.Disp.NEW ? COBOLFile.Mode.REMOVEWRITE : COBOLFile.Mode.READWRITE;
            if (!outCF.open(mode, Boolean.TRUE)) {
                Utils.log(false, "HCI234E", new Object[]{dcb.getDatasetNamePath()});
                throw new IOException("Cannot open VSAM file " + dcb.getDatasetName());
            }
            long written = 0;
            try (InputStream in = new BufferedInputStream(new FileInputStream(outputFile))) {
                byte[] record = new byte[recLen];
                while (in.read(record) != -1) {
                    outCF.write(record);
                    written++;
                }
            } finally {
                outCF.close();
            }
            if (loggingOn) {
                SortMessagingService.printToSystemOut(String.format("%d records in total are written to table %s.", written, dcb.getDatasetName()));
            }
            Utils.log(true, "HCI001I", new Object[]{"Records read:\t" + formatNumber(recordsRead) + "\tskipped:\t" + formatNumber(recordsSkipped)
                    + "\twritten to VSAM:\t" + formatNumber(written)});
            SortMessagingService.printToSystemOut("Finish writing to VSAM");
        }
    }

    // ------------------------------------------------------------------ SYSIN and SYMNAMES

    /** Every line of SYSIN (the step's standard input). */
    public static List<String> getFullSystemIn() throws IOException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(System.in))) {
            String line;
            while ((line = br.readLine()) != null) {
                lines.add(line);
            }
        }
        return lines;
    }

    /** The control statements: comment ('*' in column 1) and blank lines dropped, up to END. */
    public static List<String> getSysinData(List<String> fullSystemIn) {
        List<String> result = new ArrayList<>();
        for (String line : fullSystemIn) {
            if (line.startsWith("*") || line.trim().isEmpty()) {
                continue;
            }
            if (line.trim().equalsIgnoreCase("END")) {
                break;
            }
            result.add(line);
        }
        return result;
    }

    public static boolean checkIfSYSIPTasINPUT(List<String> lines) {
        return com.welbenex.pgm.SortUtils.checkIfSYSIPTasINPUT(lines);
    }

    /** The data lines that follow the END statement of SYSIN. */
    public static List<String> getSYSIPTdata(List<String> rawLines) {
        List<String> result = new ArrayList<>();
        int index = 0;
        while (index < rawLines.size() && !"END".equalsIgnoreCase(rawLines.get(index).trim())) {
            index++;
        }
        for (index++; index < rawLines.size(); index++) {
            result.add(rawLines.get(index));
        }
        return result;
    }

    public static boolean isConditionFound(List<String> lines, String condition) {
        return isConditionFound(lines, condition, false);
    }

    /** With ignoreBlanks, runs of blanks in the statements count as one blank. */
    public static boolean isConditionFound(List<String> lines, String condition, boolean ignoreBlanks) {
        if (lines == null) {
            return false;
        }
        for (String line : lines) {
            String text = ignoreBlanks ? line.trim().replaceAll("\\s+", " ") : line;
            if (text.contains(condition)) {
                return true;
            }
        }
        return false;
    }

    /** True when a statement other than OUTFIL (which has its own INCLUDE/OMIT/OUTREC) holds the text. */
    public static boolean isCommonConditionFound(List<String> lines, String condition) {
        if (lines == null) {
            return false;
        }
        boolean inOutfil = false;
        boolean continued = false;
        for (String line : lines) {
            String trimmed = line.trim();
            if (!continued) {
                inOutfil = trimmed.startsWith("OUTFIL");
            }
            if (!inOutfil && line.contains(condition)) {
                return true;
            }
            continued = isContinued(line);
        }
        return false;
    }

    /** A statement goes on to the next line after a trailing , : ; * or a mark in column 72. */
    private static boolean isContinued(String line) {
        String text = (line.length() > 71 ? line.substring(0, 71) : line).trim();
        return (line.length() >= 72 && line.charAt(71) != ' ') || text.endsWith(",") || text.endsWith(":")
                || text.endsWith(";") || text.endsWith("*");
    }

    /**
     * Checks the control statements: known statement names, balanced brackets and apostrophes,
     * not both INCLUDE and OMIT. Each fault is reported (HCI001E) with the statement.
     */
    public static boolean noSyntaxErrors(List<String> lines) {
        boolean ok = true;
        boolean continued = false;
        StringBuilder statement = new StringBuilder();
        List<String> statements = new ArrayList<>();
        for (String line : lines) {
            String text = line.length() > 71 ? line.substring(0, 71) : line;
            if (!continued) {
                if (statement.length() > 0) {
                    statements.add(statement.toString());
                }
                statement = new StringBuilder();
            }
            statement.append(text.trim());
            continued = isContinued(line);
        }
        if (statement.length() > 0) {
            statements.add(statement.toString());
        }
        for (String stmt : statements) {
            String first = stmt.split("[\\s=]", 2)[0];
            if (!STATEMENTS.contains(first)) {
                Utils.log(true, "HCI001E", new Object[]{"Error: Unknown control statement on line: " + stmt});
                ok = false;
                continue;
            }
            int depth = 0;
            boolean quoted = false;
            for (char c : stmt.toCharArray()) {
                if (c == '\'') {
                    quoted = !quoted;
                } else if (!quoted && c == '(') {
                    depth++;
                } else if (!quoted && c == ')') {
                    depth--;
                }
                if (depth < 0) {
                    break;
                }
            }
            if (depth != 0 || quoted) {
                Utils.log(true, "HCI001E", new Object[]{"Error: Unbalanced brackets or apostrophes on line: " + stmt});
                ok = false;
            }
        }
        if (isCommonConditionFound(lines, "INCLUDE COND=") && isCommonConditionFound(lines, "OMIT COND=")) {
            Utils.log(true, "HCI001E", new Object[]{"Error: Both INCLUDE and OMIT conditions are present."});
            ok = false;
        }
        return ok;
    }

    /** Lines of the SYMNAMES datasets, in order. */
    public static List<String> getSymbolTable(List<String> symNamesDSNPaths) {
        List<String> table = new ArrayList<>();
        for (String path : symNamesDSNPaths) {
            try {
                table.addAll(Files.readAllLines(new File(path).toPath(), StandardCharsets.ISO_8859_1));
            } catch (IOException e) {
                Utils.log(true, "HCI001E", new Object[]{"Error: Cannot read SYMNAMES " + path});
            }
        }
        return table;
    }

    /**
     * Symbol name to value ("NAME,value" lines; '*' lines are comments). Null when a line has no
     * value.
     */
    public static Map<String, String> getSymNames(List<String> symbolTable) {
        Map<String, String> symNames = new HashMap<>();
        for (String line : symbolTable) {
            String text = line.length() > 80 ? line.substring(0, 80) : line;
            text = text.trim();
            if (text.isEmpty() || text.startsWith("*")) {
                continue;
            }
            int comma = text.indexOf(',');
            if (comma <= 0 || comma == text.length() - 1) {
                SortMessagingService.printToSystemErr("SYMBOL, VALUE OR SYNTAX IS INVALID: " + line);
                return null;
            }
            String value = text.substring(comma + 1).trim();
            // a blank outside a literal ends the value (remarks may follow)
            if (!value.contains("'")) {
                value = value.split("\\s+")[0];
            }
            symNames.put(text.substring(0, comma).trim(), value);
        }
        return symNames;
    }

    public static void logSymNames(List<String> sysIn) {
        SortMessagingService.printToSystemOut("Statements before SYMNAMES substitution:");
        for (String line : sysIn) {
            SortMessagingService.printToSystemOut(line);
        }
    }

    // ------------------------------------------------------------------ fields and comparators

    public static List<SortField> getSortFields(List<SortExpression> expressions) {
        List<SortField> fields = new ArrayList<>();
        if (expressions != null) {
            for (SortExpression expression : expressions) {
                fields.add(new SortField(expression));
            }
        }
        return fields;
    }

    private static boolean isCollatingCharset(Charset charset) {
        return StandardCharsets.ISO_8859_1.equals(charset) || CP_1047.equals(charset);
    }

    private static boolean isCharacterFormat(ExpressionFormat format) {
        return format == null || format == ExpressionFormat.CH || format == ExpressionFormat.AQ;
    }

    /**
     * Character keys sort in EBCDIC collation when the data charset is ISO-8859-1 or Cp1047, else
     * in the charset's (ASCII) order; numeric formats by value.
     */
    public static List<FieldComparator> getSortFieldComparators(List<SortField> sortFields, Charset charset, boolean collationKeysUsed) {
        List<FieldComparator> comparators = new ArrayList<>();
        for (SortField field : sortFields) {
            ExpressionFormat format = field.format == null ? ExpressionFormat.CH : field.format;
            switch (format) {
                case CH:
                case AQ:
                    comparators.add(isCollatingCharset(charset)
                            ? (collationKeysUsed ? FieldComparator.COLLATING_WITH_KEYS : FieldComparator.COLLATING)
                            : FieldComparator.CH);
                    break;
                case BI:
                    comparators.add(FieldComparator.BI);
                    break;
                case ZD:
                    comparators.add(FieldComparator.ZD);
                    break;
                case PD:
                    comparators.add(FieldComparator.PD);
                    break;
                case Y2C:
                    comparators.add(FieldComparator.Y2C);
                    break;
                case FI:
                    comparators.add(FieldComparator.FI);
                    break;
                case SFF:
                    comparators.add(FieldComparator.SFF);
                    break;
                case UFF:
                    comparators.add(FieldComparator.UFF);
                    break;
                case DD:
                    comparators.add(FieldComparator.DD);
                    break;
                default:
                    throw new IllegalArgumentException("Error: Field format is invalid! " + format);
            }
        }
        return comparators;
    }

    public static List<Map<String, CollationKey>> initEmptyCollationKeys(int numFields) {
        List<Map<String, CollationKey>> keys = new ArrayList<>();
        for (int i = 0; i < numFields; i++) {
            keys.add(new HashMap<>());
        }
        return keys;
    }

    public static boolean areCollationKeysUsed(long memoryNeeded, long numInputRecords) {
        if (memoryNeeded < MAX_MEMORY_SIZE) {
            if (numInputRecords > MAX_NUM_COLLATION_KEY_RECORDS) {
                SortMessagingService.printToSystemOut(String.format("Collation keys can be created for a maximum of %d records. Switching to collators for records comparison.",
                        MAX_NUM_COLLATION_KEY_RECORDS));
                return false;
            }
            SortMessagingService.printToSystemOut("Collation keys will be used.");
            return true;
        }
        SortMessagingService.printToSystemOut("Not enough memory to use collation keys. Switch to using collators for records comparison.");
        return false;
    }

    public static List<Map<String, CollationKey>> getCollationKeysForEachSortField(File file, int recLen, List<SortField> sortFields,
                                                                                  Charset charset, boolean loggingOn, long capacity) throws IOException {
        return getCollationKeysForEachSortField(Arrays.asList(file), recLen, sortFields, charset, loggingOn, capacity);
    }

    /** A collation key for every distinct value of every character sort field of the inputs. */
    public static List<Map<String, CollationKey>> getCollationKeysForEachSortField(List<File> inputFiles, int recLen, List<SortField> sortFields,
                                                                                  Charset charset, boolean loggingOn, long capacity) throws IOException {
        List<Map<String, CollationKey>> keys = initEmptyCollationKeys(sortFields.size());
        for (File inputFile : inputFiles) {
            long processed = 0;
            try (InputStream in = new BufferedInputStream(new FileInputStream(getFilePathWithRemovedProtocols(inputFile)))) {
                byte[] record = new byte[recLen];
                while (in.read(record) != -1) {
                    for (int i = 0; i < sortFields.size(); i++) {
                        SortField field = sortFields.get(i);
                        if (isCharacterFormat(field.format)) {
                            String slice = new String(Arrays.copyOfRange(record, field.start - 1, field.start + field.length - 1), charset);
                            Collator collator = EBCDICCollator.getInstance(field.format == null ? ExpressionFormat.CH : field.format);
                            keys.get(i).computeIfAbsent(slice, collator::getCollationKey);
                        }
                    }
                    processed++;
                }
            }
            if (loggingOn) {
                SortMessagingService.printToSystemOut(String.format("Collation key is created for %d records in total ", processed));
            }
        }
        return keys;
    }

    // ------------------------------------------------------------------ numbers

    public static boolean isValidZonedDecimal(byte[] slice) {
        return com.welbenex.pgm.SortUtils.isValidZonedDecimal(slice);
    }

    public static boolean isValidPackedDecimal(byte[] slice) {
        if (slice.length == 0) {
            return false;
        }
        for (int i = 0; i < slice.length - 1; i++) {
            if (((slice[i] >> 4) & 0x0F) > 9 || (slice[i] & 0x0F) > 9) {
                return false;
            }
        }
        int last = slice[slice.length - 1];
        int low = last & 0x0F;
        return ((last >> 4) & 0x0F) <= 9 && (low == 0xC || low == 0xD || low == 0xF);
    }

    private static BigDecimal decodeZoned(byte[] value) {
        if (!isValidZonedDecimal(value)) {
            throw new IllegalArgumentException("Error: Data is not in the correct format!");
        }
        StringBuilder digits = new StringBuilder();
        for (byte b : value) {
            digits.append((char) ('0' + Math.min(9, b & 0x0F)));
        }
        int zone = (value[value.length - 1] >> 4) & 0x0F;
        BigDecimal result = new BigDecimal(digits.length() == 0 ? "0" : digits.toString());
        // D (EBCDIC) and 7 (ASCII) zones in the last byte mark a negative number
        return (zone == 0xD || zone == 0x7) ? result.negate() : result;
    }

    private static BigDecimal decodePacked(byte[] value) {
        if (!isValidPackedDecimal(value)) {
            throw new IllegalArgumentException("Error: Data is not in the correct format!");
        }
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < value.length; i++) {
            digits.append((char) ('0' + ((value[i] >> 4) & 0x0F)));
            if (i < value.length - 1) {
                digits.append((char) ('0' + (value[i] & 0x0F)));
            }
        }
        BigDecimal result = new BigDecimal(digits.toString());
        return (value[value.length - 1] & 0x0F) == 0xD ? result.negate() : result;
    }

    private static BigDecimal toNumber(byte[] value, ExpressionFormat format, Charset charset) {
        switch (format) {
            case ZD:
            case Y2C:
                return decodeZoned(value);
            case PD:
                return decodePacked(value);
            case BI:
                return new BigDecimal(new BigInteger(1, value));
            case FI:
                return new BigDecimal(value.length == 0 ? BigInteger.ZERO : new BigInteger(value));
            case SFF:
            case UFF: {
                String text = new String(value, charset).replaceAll("[^0-9-]", "");
                boolean negative = format == ExpressionFormat.SFF && text.contains("-");
                text = text.replace("-", "");
                BigDecimal number = new BigDecimal(text.isEmpty() ? "0" : text);
                return negative ? number.negate() : number;
            }
            default:
                throw new IllegalArgumentException("Error: Numeric format expected but found " + format);
        }
    }

    private static byte[] fromNumber(BigDecimal number, ExpressionFormat format, int length, Charset charset, HSORT.SignFlag signFlag) throws SumOverflowException {
        BigInteger value = number.toBigInteger();
        String digits = value.abs().toString();
        byte[] result;
        switch (format) {
            case ZD: {
                if (digits.length() > length) {
                    throw new SumOverflowException("The length of the sum cannot fit into the required space!");
                }
                String padded = "0".repeat(length - digits.length()) + digits;
                result = padded.getBytes(charset);
                if (value.signum() < 0) {
                    int digit = padded.charAt(length - 1) - '0';
                    result[length - 1] = (byte) ((signFlag == HSORT.SignFlag.EBCDIC_SIGN_FLAG || CP_1047.equals(charset) ? 0xD0 : 0x70) | digit);
                }
                return result;
            }
            case PD:
                if (digits.length() > length * 2 - 1) {
                    throw new SumOverflowException("The length of the sum cannot fit into the required space!");
                }
                return toPackedDecimalByteArray((value.signum() < 0 ? "-" : "") + digits, length);
            case BI:
            case FI: {
                byte[] raw = value.toByteArray();
                result = new byte[length];
                int start = raw.length > length && raw[0] == 0 ? 1 : 0;
                if (raw.length - start > length) {
                    throw new SumOverflowException("The length of the sum cannot fit into the required space!");
                }
                if (value.signum() < 0) {
                    Arrays.fill(result, (byte) 0xFF);
                }
                System.arraycopy(raw, start, result, length - (raw.length - start), raw.length - start);
                return result;
            }
            default:
                throw new IllegalArgumentException("Sum field format is invalid! Possible formats: BI, FI, ZD, PD, but received: " + format);
        }
    }

    /** Packed decimal of exactly byteCount bytes; a leading '-' gives the D sign nibble, else C. */
    public static byte[] toPackedDecimalByteArray(String data, int byteCount) {
        return com.welbenex.pgm.SortUtils.toPackedDecimalByteArray(data, byteCount);
    }

    public static String formatNumber(long value) {
        return new DecimalFormat(NUMBER_WITH_COMMAS).format(value);
    }

    /** SQL expression that reads a field of the table column "data" as the given format. */
    public static String castToType(ExpressionFormat format, int fieldStart, int fieldOffset) {
        if (format == null || format == ExpressionFormat.CH || format == ExpressionFormat.AQ) {
            return String.format("CAST(SUBSTRING(data, %d, %d) AS CHAR(%d))", fieldStart, fieldOffset, fieldOffset);
        } else if (format == ExpressionFormat.PD) {
            return String.format("CAST(dbo.unpack_numeric_bytes(SUBSTRING(data, %d, %d)) AS BIGINT)", fieldStart, fieldOffset);
        } else if (format == ExpressionFormat.ZD) {
            return String.format("CAST(dbo.zoned_numeric_bytes(SUBSTRING(data, %d, %d)) AS BIGINT)", fieldStart, fieldOffset);
        }
        return String.format("SUBSTRING(data, %d, %d)", fieldStart, fieldOffset);
    }

    public static List<Byte> toByteList(byte[] bytes) {
        List<Byte> list = new ArrayList<>(bytes.length);
        for (byte b : bytes) {
            list.add(b);
        }
        return list;
    }

    public static byte[] toPrimitiveByteArray(List<Byte> bytes) {
        byte[] result = new byte[bytes.size()];
        int i = 0;
        for (Byte b : bytes) {
            result[i++] = b;
        }
        return result;
    }

    // ------------------------------------------------------------------ INCLUDE / OMIT

    /**
     * True when the record is to be kept: with isInclude when the conditions hold, otherwise (OMIT)
     * when they do not. No conditions keep every record. AND binds tighter than OR; brackets group.
     */
    public static boolean isConditionApplied(byte[] record, List<IncludeCondition> conditions, boolean isInclude, Charset charset) {
        if (conditions == null || conditions.isEmpty()) {
            return true;
        }
        List<Object> tokens = new ArrayList<>();
        for (IncludeCondition condition : conditions) {
            ComplexExpression expr = condition.expression;
            for (int i = 0; i < expr.numOpeningBrackets; i++) {
                tokens.add("(");
            }
            tokens.add(condition);
            for (int i = 0; i < expr.numClosingBrackets; i++) {
                tokens.add(")");
            }
            if (expr.conditionOP != null) {
                tokens.add(expr.conditionOP);
            }
        }
        int[] pos = {0};
        boolean result = evaluateOr(tokens, pos, record, charset);
        return isInclude == result;
    }

    public static boolean isConditionApplied(byte[] record, List<IncludeCondition> conditions, Boolean isInclude, Charset charset) {
        return isConditionApplied(record, conditions, isInclude == null || isInclude.booleanValue(), charset);
    }

    private static boolean evaluateOr(List<Object> tokens, int[] pos, byte[] record, Charset charset) {
        boolean result = evaluateAnd(tokens, pos, record, charset);
        while (pos[0] < tokens.size() && tokens.get(pos[0]) == ConditionOperators.OR) {
            pos[0]++;
            boolean next = evaluateAnd(tokens, pos, record, charset);
            result = result || next;
        }
        return result;
    }

    private static boolean evaluateAnd(List<Object> tokens, int[] pos, byte[] record, Charset charset) {
        boolean result = evaluatePrimary(tokens, pos, record, charset);
        while (pos[0] < tokens.size() && tokens.get(pos[0]) == ConditionOperators.AND) {
            pos[0]++;
            boolean next = evaluatePrimary(tokens, pos, record, charset);
            result = result && next;
        }
        return result;
    }

    private static boolean evaluatePrimary(List<Object> tokens, int[] pos, byte[] record, Charset charset) {
        if (pos[0] >= tokens.size()) {
            throw new IllegalArgumentException("Error: Incomplete INCLUDE/OMIT condition!");
        }
        Object token = tokens.get(pos[0]++);
        if ("(".equals(token)) {
            boolean result = evaluateOr(tokens, pos, record, charset);
            if (pos[0] < tokens.size() && ")".equals(tokens.get(pos[0]))) {
                pos[0]++;
            }
            return result;
        }
        if (!(token instanceof IncludeCondition)) {
            throw new IllegalArgumentException("Error: Unexpected '" + token + "' in INCLUDE/OMIT condition!");
        }
        return evaluateCondition((IncludeCondition) token, record, charset);
    }

    private static boolean evaluateCondition(IncludeCondition condition, byte[] record, Charset charset) {
        ComplexExpression expr = condition.expression;
        byte[] field = Arrays.copyOfRange(record, expr.start - 1, expr.start - 1 + expr.fieldOffset);
        int result = compareWithValue(field, expr, record, charset);
        ComparissonOperator op = expr.comparrisonOP == null ? ComparissonOperator.EQ : expr.comparrisonOP;
        switch (op) {
            case EQ:
                return result == 0;
            case NE:
                return result != 0;
            case GT:
                return result > 0;
            case GE:
                return result >= 0;
            case LT:
                return result < 0;
            default:
                return result <= 0;
        }
    }

    private static int compareWithValue(byte[] field, ComplexExpression expr, byte[] record, Charset charset) {
        ExpressionFormat format = expr.format == null ? ExpressionFormat.CH : expr.format;
        String value = expr.comparisonValue == null ? "" : expr.comparisonValue;
        if (expr.comparisonOffset > 0) {
            // field compared with another field of the record (p1,m1,f1,op,p2,m2,f2)
            byte[] other = Arrays.copyOfRange(record, expr.comparisonStart - 1, expr.comparisonStart - 1 + expr.comparisonOffset);
            if (isCharacterFormat(format) || format == ExpressionFormat.BI) {
                return compareCharacters(field, Arrays.copyOf(other, field.length), format, charset);
            }
            return toNumber(field, format, charset).compareTo(toNumber(other, format, charset));
        }
        if (isCharacterFormat(format) || (format == ExpressionFormat.BI && !NUMBER.matcher(value).matches())) {
            byte[] constant = format == ExpressionFormat.BI ? value.getBytes(StandardCharsets.ISO_8859_1) : value.getBytes(charset);
            // a shorter constant is padded with blanks, a longer one is cut to the field length
            byte[] padded = Arrays.copyOf(constant, field.length);
            for (int i = constant.length; i < field.length; i++) {
                padded[i] = " ".getBytes(charset)[0];
            }
            return compareCharacters(field, padded, format, charset);
        }
        if (!NUMBER.matcher(value.trim()).matches()) {
            throw new IllegalArgumentException("Condition format is invalid! " + value);
        }
        return toNumber(field, format, charset).compareTo(new BigDecimal(value.trim()));
    }

    private static int compareCharacters(byte[] field, byte[] other, ExpressionFormat format, Charset charset) {
        if (format == ExpressionFormat.BI || !isCollatingCharset(charset)) {
            if (format == ExpressionFormat.BI) {
                return Arrays.compareUnsigned(field, other);
            }
            return new String(field, charset).compareTo(new String(other, charset));
        }
        return EBCDICCollator.getInstance(format).compare(new String(field, charset), new String(other, charset));
    }

    /** Kept by an OUTFIL include: the record is a trailer that IFTRAIL TRLID names. */
    public static boolean isIfTrailConditionApplied(byte[] record, Map<String, List<IncludeCondition>> ifTrail, Charset charset) {
        if (ifTrail == null || ifTrail.get("TRLID") == null) {
            return false;
        }
        return isConditionApplied(record, ifTrail.get("TRLID"), true, charset);
    }

    /**
     * IFTRAIL: in the trailer record (TRLID) the TRLUPD fields receive the count of the data records
     * (all records but the trailer and, with HD=YES, the header).
     */
    public static void applyOutfilIfTrail(File outputFile, int recordLength, Long recordCount, Map<String, List<IncludeCondition>> ifTrail,
                                          Charset charset) throws IOException {
        if (ifTrail == null || ifTrail.get("TRLID") == null || ifTrail.get("TRLUPD") == null || recordLength <= 0) {
            return;
        }
        File file = new File(getFilePathWithRemovedProtocols(outputFile));
        long records = file.length() / recordLength;
        long dataRecords = records - 1 - (ifTrail.containsKey("HD") ? 1 : 0);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            byte[] record = new byte[recordLength];
            for (long i = records - 1; i >= 0; i--) {
                raf.seek(i * recordLength);
                raf.readFully(record);
                if (isConditionApplied(record, ifTrail.get("TRLID"), true, charset)) {
                    for (IncludeCondition upd : ifTrail.get("TRLUPD")) {
                        String count = String.valueOf(Math.max(0, dataRecords));
                        int length = upd.expression.fieldOffset > 0 ? upd.expression.fieldOffset : 8;
                        String text = count.length() >= length ? count.substring(count.length() - length) : "0".repeat(length - count.length()) + count;
                        System.arraycopy(text.getBytes(charset), 0, record, upd.expression.start - 1, Math.min(length, recordLength - upd.expression.start + 1));
                    }
                    raf.seek(i * recordLength);
                    raf.write(record);
                    break;
                }
            }
        }
    }

    // ------------------------------------------------------------------ input record selection

    private interface RecordFilter {
        boolean keep(byte[] record, long index);
    }

    private static List<File> filterInputFiles(List<File> inputFiles, int recordLength, String name, boolean perFile, boolean loggingOn,
                                               RecordFilter filter) throws IOException {
        List<File> result = new ArrayList<>();
        long index = 0;
        for (File input : inputFiles) {
            if (perFile) {
                index = 0;
            }
            File output = Files.createTempFile(name + ".", "").toFile();
            output.deleteOnExit();
            long written = 0;
            try (InputStream in = new BufferedInputStream(new FileInputStream(getFilePathWithRemovedProtocols(input)));
                 OutputStream out = new BufferedOutputStream(new FileOutputStream(output))) {
                byte[] record = new byte[recordLength];
                while (in.read(record) != -1) {
                    if (filter.keep(record, index++)) {
                        out.write(record);
                        written++;
                    }
                }
            }
            if (loggingOn) {
                SortMessagingService.logWrittingRecordsToFile(written, output.getName(), true);
            }
            result.add(output);
        }
        return result;
    }

    /** OPTION SKIPREC=n: the first n input records (over all inputs) are left out. */
    public static List<File> getInputFilesAfterSkiprec(List<File> inputFiles, int recordLength, int skiprec, Charset charset, boolean loggingOn) throws IOException {
        if (skiprec <= 0) {
            return inputFiles;
        }
        SortMessagingService.printToSystemOut("Perform SKIPREC " + skiprec);
        return filterInputFiles(inputFiles, recordLength, "SKIPREC", false, loggingOn, (record, index) -> index >= skiprec);
    }

    public static List<File> getInputFilesAfterIncludeOmit(List<File> inputFiles, int recordLength, List<IncludeCondition> conditions, boolean isInclude,
                                                           Charset charset, boolean loggingOn) throws IOException {
        if (conditions == null || conditions.isEmpty()) {
            return inputFiles;
        }
        SortMessagingService.printToSystemOut("Perform INCLUDE/OMIT");
        return filterInputFiles(inputFiles, recordLength, "INCLUDEOMIT", false, loggingOn,
                (record, index) -> isConditionApplied(record, conditions, isInclude, charset));
    }

    /** OPTION NRECS=n: only the first n records are sorted. */
    public static List<File> getInputFilesAfterNrecs(List<File> inputFiles, int recordLength, int nrecs, Charset charset, boolean loggingOn) throws IOException {
        if (nrecs <= 0) {
            return inputFiles;
        }
        SortMessagingService.printToSystemOut("Perform NRECS " + nrecs);
        return filterInputFiles(inputFiles, recordLength, "NRECS", false, loggingOn, (record, index) -> index < nrecs);
    }

    /** OPTION STOPAFT=n: input ends after n accepted records. */
    public static List<File> getInputFilesAfterStopaft(List<File> inputFiles, int recordLength, int stopaft, Charset charset, boolean loggingOn) throws IOException {
        if (stopaft <= 0) {
            return inputFiles;
        }
        SortMessagingService.printToSystemOut("Perform STOPAFT " + stopaft);
        return filterInputFiles(inputFiles, recordLength, "STOPAFT", false, loggingOn, (record, index) -> index < stopaft);
    }

    /**
     * INREC: BUILD/FIELDS (with PARSE), then OVERLAY, then FINDREP, record by record into files in
     * tempDir. inRecLength holds the input length and receives the new one.
     */
    public static List<File> getInputFilesAfterInrec(Integer jobId, String tempDir, List<File> inputFiles, int[] inRecLength, List<String> fields,
                                                     List<String> parse, List<String> overlay, List<String> findRep, Charset charset,
                                                     boolean loggingOn) throws IOException {
        boolean hasFields = fields != null && !fields.isEmpty();
        boolean hasOverlay = overlay != null && !overlay.isEmpty();
        boolean hasFindRep = findRep != null && !findRep.isEmpty();
        if (!hasFields && !hasOverlay && !hasFindRep) {
            return inputFiles;
        }
        SortMessagingService.printToSystemOut("Perform INREC");
        int oldLength = inRecLength[0];
        List<File> result = new ArrayList<>();
        Map<Integer, OutRecType> types = new HashMap<>();
        initSeqNum();
        for (File input : inputFiles) {
            File output = Files.createTempFile(new File(tempDir).toPath(), "INREC.JOB" + (jobId == null ? "00000" : jobId) + ".", "").toFile();
            output.deleteOnExit();
            long written = 0;
            try (InputStream in = new BufferedInputStream(new FileInputStream(getFilePathWithRemovedProtocols(input)));
                 OutputStream out = new BufferedOutputStream(new FileOutputStream(output))) {
                byte[] record = new byte[oldLength];
                while (in.read(record) != -1) {
                    byte[] newRecord = record;
                    int[] length = {oldLength};
                    if (hasFields) {
                        newRecord = manipulateRecord(newRecord, fields, types, parse, length, charset, null);
                    }
                    if (hasOverlay) {
                        newRecord = overlayRecord(newRecord, overlay, parse, charset);
                    }
                    if (hasFindRep) {
                        newRecord = findRepRecord(newRecord, findRep, length, charset);
                    }
                    inRecLength[0] = newRecord.length;
                    out.write(newRecord);
                    written++;
                }
            }
            if (loggingOn) {
                SortMessagingService.logWrittingRecordsToFile(written, output.getName(), true);
            }
            result.add(output);
        }
        SortMessagingService.printInrecLength(inRecLength[0]);
        return result;
    }

    // ------------------------------------------------------------------ record reformatting

    public static void initSeqNum() {
        seqNum = 0;
    }

    public static byte[] manipulateRecord(byte[] oldRecord, List<String> fields, List<String> parse, int[] newLength, Charset charset) {
        return manipulateRecord(oldRecord, fields, new HashMap<>(), parse, newLength, charset, null);
    }

    /**
     * Builds a new record from the BUILD/FIELDS items: p,m (field), p (to the end), c: (column),
     * nX (blanks), nZ (binary zeros), nC'..', X'..' (constants), SEQNUM,m,ZD and %nn (PARSE
     * fields). The item kinds are remembered in types by position. A positive lrecl pads or cuts
     * the result to that length.
     */
    public static byte[] manipulateRecord(byte[] oldRecord, List<String> fields, Map<Integer, OutRecType> types, List<String> parse,
                                          int[] newLength, Charset charset, Integer lrecl) {
        if (fields == null || fields.isEmpty()) {
            return oldRecord;
        }
        Map<String, byte[]> parsed = parseFields(oldRecord, parse, charset);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte blank = " ".getBytes(charset)[0];
        for (int i = 0; i < fields.size(); i++) {
            String item = fields.get(i).trim();
            OutRecType type = types.computeIfAbsent(i, k -> getOutRecType(item));
            if (type == OutRecType.FIELD && (isColumn(item))) {
                type = OutRecType.COLUMN;
            }
            switch (type) {
                case COLUMN: {
                    int column = Integer.parseInt(item.substring(0, item.indexOf(':')));
                    while (out.size() < column - 1) {
                        out.write(blank);
                    }
                    String rest = item.substring(item.indexOf(':') + 1).trim();
                    if (!rest.isEmpty()) {
                        List<String> remaining = new ArrayList<>(fields);
                        remaining.set(i, rest);
                        Map<Integer, OutRecType> restTypes = new HashMap<>();
                        int count = isNumber(rest) && i + 1 < fields.size() && isNumber(fields.get(i + 1)) ? 2 : 1;
                        if (rest.equalsIgnoreCase("SEQNUM") && i + 1 < fields.size()) {
                            count = i + 2 < fields.size() && fields.get(i + 2).trim().matches("ZD|PD|BI") ? 3 : 2;
                        }
                        byte[] part = manipulateRecord(oldRecord, remaining.subList(i, i + count),
                                restTypes, parse, new int[1], charset, null);
                        out.write(part, 0, part.length);
                        if (count > 1) {
                            i++;
                        }
                        while (i + 1 < fields.size() && fields.get(i + 1).trim().matches(FORMAT_ITEM)) {
                            i++;
                        }
                    }
                    break;
                }
                case FIELD: {
                    int start = Integer.parseInt(item);
                    int length;
                    if (i + 1 < fields.size() && isNumber(fields.get(i + 1).trim())) {
                        length = Integer.parseInt(fields.get(++i).trim());
                    } else {
                        length = Math.max(0, oldRecord.length - start + 1);
                    }
                    byte[] field = Arrays.copyOfRange(oldRecord, start - 1, start - 1 + length);
                    out.write(field, 0, field.length);
                    // the field is copied as it is: a format or edit item after p,m is passed over
                    while (i + 1 < fields.size() && fields.get(i + 1).trim().matches(FORMAT_ITEM)) {
                        i++;
                    }
                    break;
                }
                case SEQNUM: {
                    int length = Integer.parseInt(fields.get(++i).trim());
                    String format = i + 1 < fields.size() ? fields.get(i + 1).trim() : "ZD";
                    if (format.equals("ZD") || format.equals("PD") || format.equals("BI")) {
                        i++;
                    } else {
                        format = "ZD";
                    }
                    seqNum++;
                    byte[] number;
                    if (format.equals("PD")) {
                        number = toPackedDecimalByteArray(String.valueOf(seqNum), length);
                    } else if (format.equals("BI")) {
                        byte[] raw = BigInteger.valueOf(seqNum).toByteArray();
                        number = new byte[length];
                        System.arraycopy(raw, Math.max(0, raw.length - length), number, Math.max(0, length - raw.length), Math.min(length, raw.length));
                    } else {
                        String digits = String.valueOf(seqNum);
                        digits = digits.length() >= length ? digits.substring(digits.length() - length) : "0".repeat(length - digits.length()) + digits;
                        number = digits.getBytes(charset);
                    }
                    out.write(number, 0, number.length);
                    break;
                }
                case PARSED: {
                    byte[] value = parsed.get(item.toUpperCase());
                    if (value != null) {
                        out.write(value, 0, value.length);
                    }
                    break;
                }
                default: {
                    byte[] constant = getConstant(item, charset);
                    out.write(constant, 0, constant.length);
                    break;
                }
            }
        }
        byte[] result = out.toByteArray();
        if (lrecl != null && lrecl > 0 && result.length != lrecl) {
            int oldLen = result.length;
            result = Arrays.copyOf(result, lrecl);
            for (int i = oldLen; i < lrecl; i++) {
                result[i] = blank;
            }
        }
        newLength[0] = result.length;
        return result;
    }

    private static boolean isNumber(String item) {
        return item.trim().matches("\\d+");
    }

    private static boolean isColumn(String item) {
        return item.matches("\\d+:.*");
    }

    private static OutRecType getOutRecType(String item) {
        if (isColumn(item)) {
            return OutRecType.COLUMN;
        } else if (isNumber(item)) {
            return OutRecType.FIELD;
        } else if (item.equalsIgnoreCase("SEQNUM")) {
            return OutRecType.SEQNUM;
        } else if (item.startsWith("%")) {
            return OutRecType.PARSED;
        } else if (item.matches("\\d*X")) {
            return OutRecType.BLANKS;
        } else if (item.matches("\\d*Z")) {
            return OutRecType.ZEROS;
        } else if (item.matches("\\d*X'.*'")) {
            return OutRecType.HEXADECIMAL;
        } else if (item.matches("\\d*C?'.*'")) {
            return OutRecType.CHARACTER;
        }
        throw new IllegalArgumentException("Error: Invalid INREC/OUTREC item: " + item);
    }

    /** The bytes of a constant item: nX, nZ, nC'text', 'text', nX'hex'. */
    private static byte[] getConstant(String item, Charset charset) {
        Matcher m = Pattern.compile("^(\\d*)([XZC]?)('(.*)')?$", Pattern.DOTALL).matcher(item.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("Error: Invalid constant: " + item);
        }
        int times = m.group(1).isEmpty() ? 1 : Integer.parseInt(m.group(1));
        byte[] unit;
        if (m.group(3) == null) {
            if (m.group(2).equals("X")) {
                unit = " ".getBytes(charset);
            } else if (m.group(2).equals("Z")) {
                unit = new byte[]{0};
            } else {
                throw new IllegalArgumentException("Error: Invalid constant: " + item);
            }
        } else if (m.group(2).equals("X")) {
            unit = DatatypeConverter.parseHexBinary(m.group(4));
        } else {
            unit = m.group(4).replace("''", "'").getBytes(charset);
        }
        byte[] result = new byte[unit.length * times];
        for (int i = 0; i < times; i++) {
            System.arraycopy(unit, 0, result, i * unit.length, unit.length);
        }
        return result;
    }

    /**
     * PARSE definitions %nn=(STARTAFT=C'x',ENDBEFR=C'y',FIXLEN=n) (also ABSPOS=p, STARTAT,
     * ENDAT): each takes the next piece of the record from where the previous one ended, padded
     * with blanks to FIXLEN.
     */
    private static Map<String, byte[]> parseFields(byte[] record, List<String> parse, Charset charset) {
        Map<String, byte[]> parsed = new HashMap<>();
        if (parse == null || parse.isEmpty()) {
            return parsed;
        }
        String text = new String(record, charset);
        int pos = 0;
        Pattern def = Pattern.compile("^(%\\d*)=\\((.*)\\)$");
        for (String definition : parse) {
            Matcher m = def.matcher(definition.trim());
            if (!m.matches()) {
                throw new IllegalArgumentException("Error: Invalid PARSE field: " + definition);
            }
            String name = m.group(1).toUpperCase();
            int fixLen = -1;
            String startAft = null, startAt = null, endBefr = null, endAt = null;
            for (String option : splitTopLevel(m.group(2))) {
                String key = option.substring(0, Math.max(0, option.indexOf('='))).trim().toUpperCase();
                String value = option.substring(option.indexOf('=') + 1).trim();
                switch (key) {
                    case "FIXLEN":
                        fixLen = Integer.parseInt(value);
                        break;
                    case "ABSPOS":
                        pos = Math.min(text.length(), Integer.parseInt(value) - 1);
                        break;
                    case "STARTAFT":
                        startAft = new String(getConstant(value, charset), charset);
                        break;
                    case "STARTAT":
                        startAt = new String(getConstant(value, charset), charset);
                        break;
                    case "ENDBEFR":
                        endBefr = new String(getConstant(value, charset), charset);
                        break;
                    case "ENDAT":
                        endAt = new String(getConstant(value, charset), charset);
                        break;
                    default:
                        break;
                }
            }
            if (startAft != null) {
                int idx = text.indexOf(startAft, pos);
                pos = idx == -1 ? text.length() : idx + startAft.length();
            } else if (startAt != null) {
                int idx = text.indexOf(startAt, pos);
                pos = idx == -1 ? text.length() : idx;
            }
            int end;
            int next;
            if (endBefr != null) {
                int idx = text.indexOf(endBefr, pos);
                end = idx == -1 ? text.length() : idx;
                next = idx == -1 ? text.length() : idx + endBefr.length();
            } else if (endAt != null) {
                int idx = text.indexOf(endAt, pos);
                end = idx == -1 ? text.length() : idx + endAt.length();
                next = end;
            } else {
                end = fixLen > 0 ? Math.min(text.length(), pos + fixLen) : text.length();
                next = end;
            }
            String value = text.substring(pos, end);
            if (fixLen > 0) {
                value = value.length() > fixLen ? value.substring(0, fixLen) : value + " ".repeat(fixLen - value.length());
            }
            parsed.put(name, value.getBytes(charset));
            pos = next;
        }
        return parsed;
    }

    /** OVERLAY items c:item put their bytes at column c; the record grows when needed. */
    private static byte[] overlayRecord(byte[] record, List<String> overlay, List<String> parse, Charset charset) {
        byte[] result = record;
        int column = 1;
        for (int i = 0; i < overlay.size(); i++) {
            String item = overlay.get(i).trim();
            List<String> single = new ArrayList<>();
            if (isColumn(item)) {
                column = Integer.parseInt(item.substring(0, item.indexOf(':')));
                item = item.substring(item.indexOf(':') + 1).trim();
            }
            single.add(item);
            if ((isNumber(item) || item.equalsIgnoreCase("SEQNUM")) && i + 1 < overlay.size() && isNumber(overlay.get(i + 1))) {
                single.add(overlay.get(++i).trim());
            }
            while (i + 1 < overlay.size() && overlay.get(i + 1).trim().matches(FORMAT_ITEM)) {
                single.add(overlay.get(++i).trim());
            }
            byte[] part = manipulateRecord(record, single, new HashMap<>(), parse, new int[1], charset, null);
            if (column - 1 + part.length > result.length) {
                int oldLength = result.length;
                result = Arrays.copyOf(result, column - 1 + part.length);
                Arrays.fill(result, oldLength, result.length, " ".getBytes(charset)[0]);
            }
            System.arraycopy(part, 0, result, column - 1, part.length);
            column += part.length;
        }
        return result;
    }

    /**
     * FINDREP: IN=constant(s),OUT=constant or INOUT=(in,out,in,out...), with DO=n and STARTPOS=p.
     * Every occurrence is replaced; the record keeps its length (cut, or padded with blanks).
     */
    public static byte[] findRepRecord(byte[] record, List<String> findRep, int[] newLength, Charset charset) {
        if (findRep == null || findRep.isEmpty()) {
            return record;
        }
        List<String[]> pairs = new ArrayList<>();
        List<String> ins = new ArrayList<>();
        String out = null;
        int doCount = -1;
        int startPos = 1;
        for (String option : findRep) {
            String key = option.substring(0, Math.max(0, option.indexOf('='))).trim().toUpperCase();
            String value = option.substring(option.indexOf('=') + 1).trim();
            switch (key) {
                case "IN":
                    for (String in : value.startsWith("(") ? splitTopLevel(value.substring(1, value.length() - 1)) : Arrays.asList(value)) {
                        ins.add(new String(getConstant(in, charset), charset));
                    }
                    break;
                case "OUT":
                    out = new String(getConstant(value, charset), charset);
                    break;
                case "INOUT": {
                    List<String> items = splitTopLevel(value.substring(1, value.length() - 1));
                    for (int i = 0; i + 1 < items.size(); i += 2) {
                        pairs.add(new String[]{new String(getConstant(items.get(i), charset), charset), new String(getConstant(items.get(i + 1), charset), charset)});
                    }
                    break;
                }
                case "DO":
                    doCount = Integer.parseInt(value);
                    break;
                case "STARTPOS":
                    startPos = Integer.parseInt(value);
                    break;
                default:
                    throw new IllegalArgumentException("Error: Invalid FINDREP operand: " + option);
            }
        }
        for (String in : ins) {
            pairs.add(new String[]{in, out == null ? "" : out});
        }
        String text = new String(record, charset);
        String head = text.substring(0, Math.min(text.length(), startPos - 1));
        StringBuilder tail = new StringBuilder(text.substring(head.length()));
        int done = 0;
        int pos = 0;
        while (pos < tail.length() && (doCount < 0 || done < doCount)) {
            boolean replaced = false;
            for (String[] pair : pairs) {
                if (!pair[0].isEmpty() && tail.toString().startsWith(pair[0], pos)) {
                    tail.replace(pos, pos + pair[0].length(), pair[1]);
                    pos += pair[1].length();
                    done++;
                    replaced = true;
                    break;
                }
            }
            if (!replaced) {
                pos++;
            }
        }
        byte[] result = (head + tail).getBytes(charset);
        if (result.length != record.length) {
            int oldLength = result.length;
            result = Arrays.copyOf(result, record.length);
            for (int i = oldLength; i < record.length; i++) {
                result[i] = " ".getBytes(charset)[0];
            }
        }
        newLength[0] = result.length;
        return result;
    }

    /** Splits at commas outside apostrophes and brackets. */
    public static List<String> splitTopLevel(String text) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        StringBuilder current = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                items.add(current.toString().trim());
                current = new StringBuilder();
                continue;
            }
            current.append(c);
        }
        if (current.length() > 0) {
            items.add(current.toString().trim());
        }
        return items;
    }

    // ------------------------------------------------------------------ SUM

    /**
     * The sorted output with one record per key: the SUM fields (p,m,f) of records with equal sort
     * keys are added into the first of them; with no SUM fields (NONE) duplicates are dropped.
     */
    public static List<byte[]> getSummedRecords(File outputFile, int recordLength, List<String> parsedSumFields, List<SortField> sortFields,
                                                HSORT.SignFlag signFlag) throws IOException, SumOverflowException {
        List<byte[]> result = new ArrayList<>();
        List<SortField> sumFields = new ArrayList<>();
        if (parsedSumFields != null && parsedSumFields.size() > 1) {
            if (parsedSumFields.size() % 3 != 0) {
                throw new IllegalArgumentException("Parsed sum fields doesn't have the right size - must be divisible by 3");
            }
            for (int i = 0; i < parsedSumFields.size(); i += 3) {
                SortField field = new SortField();
                field.start = Integer.parseInt(parsedSumFields.get(i).trim());
                field.length = Integer.parseInt(parsedSumFields.get(i + 1).trim());
                field.format = ExpressionFormat.valueOf(parsedSumFields.get(i + 2).trim().toUpperCase());
                sumFields.add(field);
            }
        }
        Charset charset = signFlag == HSORT.SignFlag.EBCDIC_SIGN_FLAG ? CP_1047 : StandardCharsets.ISO_8859_1;
        try (InputStream in = new BufferedInputStream(new FileInputStream(getFilePathWithRemovedProtocols(outputFile)))) {
            byte[] record = new byte[recordLength];
            byte[] first = null;
            BigDecimal[] sums = new BigDecimal[sumFields.size()];
            while (in.read(record) != -1) {
                if (first != null && equalOnSortFields(first, record, sortFields)) {
                    for (int i = 0; i < sumFields.size(); i++) {
                        sums[i] = sums[i].add(toNumber(slice(record, sumFields.get(i)), sumFields.get(i).format, charset));
                    }
                    continue;
                }
                if (first != null) {
                    result.add(putSums(first, sums, sumFields, charset, signFlag));
                }
                first = Arrays.copyOf(record, recordLength);
                for (int i = 0; i < sumFields.size(); i++) {
                    sums[i] = toNumber(slice(first, sumFields.get(i)), sumFields.get(i).format, charset);
                }
            }
            if (first != null) {
                result.add(putSums(first, sums, sumFields, charset, signFlag));
            }
        }
        return result;
    }

    private static byte[] slice(byte[] record, SortField field) {
        return Arrays.copyOfRange(record, field.start - 1, field.start - 1 + field.length);
    }

    private static byte[] putSums(byte[] record, BigDecimal[] sums, List<SortField> sumFields, Charset charset, HSORT.SignFlag signFlag) throws SumOverflowException {
        for (int i = 0; i < sumFields.size(); i++) {
            SortField field = sumFields.get(i);
            byte[] value = fromNumber(sums[i], field.format, field.length, charset, signFlag);
            System.arraycopy(value, 0, record, field.start - 1, field.length);
        }
        return record;
    }

    private static boolean equalOnSortFields(byte[] first, byte[] second, List<SortField> sortFields) {
        for (SortField field : sortFields) {
            for (int i = field.start - 1; i < field.start - 1 + field.length; i++) {
                if (first[i] != second[i]) {
                    return false;
                }
            }
        }
        return true;
    }

    // ------------------------------------------------------------------ OUTFIL reports

    /**
     * One line per '/' of an OUTFIL HEADERn/TRAILERn/SECTIONS list: 'text', C'text', nX, c:,
     * COUNT (records), TOT/TOTAL/MIN/MAX/AVG=(p,m,f) over the records, DATE, TIME, PAGE/&PAGE (left
     * as &PAGE for the page writer) and p,m fields of the current record (resolved by getHeader3).
     */
    public static List<byte[]> getOutfilHeaderTrailer(List<byte[]> records, List<String> items, int recordLength, long recordCount, Charset charset) {
        List<byte[]> lines = new ArrayList<>();
        if (items == null || items.isEmpty()) {
            return lines;
        }
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            String item = items.get(i).trim();
            String upper = item.toUpperCase();
            Matcher slashes = Pattern.compile("^(\\d*)/$").matcher(item);
            if (slashes.matches()) {
                int n = slashes.group(1).isEmpty() ? 1 : Integer.parseInt(slashes.group(1));
                lines.add(line.toString().getBytes(charset));
                for (int k = 1; k < n; k++) {
                    lines.add(new byte[0]);
                }
                line = new StringBuilder();
            } else if (isColumn(item)) {
                int column = Integer.parseInt(item.substring(0, item.indexOf(':')));
                while (line.length() < column - 1) {
                    line.append(' ');
                }
                String rest = item.substring(item.indexOf(':') + 1).trim();
                if (!rest.isEmpty()) {
                    List<String> remaining = new ArrayList<>(items.subList(i, items.size()));
                    remaining.set(0, rest);
                    List<byte[]> restLines = getOutfilHeaderTrailer(records, remaining, recordLength, recordCount, charset);
                    if (!restLines.isEmpty()) {
                        line.append(new String(restLines.get(0), charset));
                        for (int k = 1; k < restLines.size(); k++) {
                            lines.add(line.toString().getBytes(charset));
                            line = new StringBuilder(new String(restLines.get(k), charset));
                        }
                    }
                    return addLast(lines, line, charset);
                }
            } else if (upper.startsWith("COUNT")) {
                line.append(editNumber(BigDecimal.valueOf(recordCount), item));
            } else if (upper.matches("^(TOT|TOTAL|MIN|MAX|AVG)=\\(.*\\)$")) {
                List<String> args = splitTopLevel(item.substring(item.indexOf('(') + 1, item.lastIndexOf(')')));
                SortField field = new SortField();
                field.start = Integer.parseInt(args.get(0));
                field.length = Integer.parseInt(args.get(1));
                field.format = ExpressionFormat.valueOf(args.get(2).toUpperCase());
                BigDecimal result = null;
                for (byte[] record : records) {
                    BigDecimal value = toNumber(slice(record, field), field.format, charset);
                    if (result == null) {
                        result = value;
                    } else if (upper.startsWith("MIN")) {
                        result = result.min(value);
                    } else if (upper.startsWith("MAX")) {
                        result = result.max(value);
                    } else {
                        result = result.add(value);
                    }
                }
                if (result == null) {
                    result = BigDecimal.ZERO;
                } else if (upper.startsWith("AVG")) {
                    result = result.divide(BigDecimal.valueOf(records.size()), 0, java.math.RoundingMode.DOWN);
                }
                line.append(editNumber(result, item));
            } else if (upper.equals("DATE") || upper.equals("&DATE") || upper.startsWith("DATE=")) {
                line.append(LocalDate.now().format(DateTimeFormatter.ofPattern("MM/dd/yy")));
            } else if (upper.equals("TIME") || upper.equals("&TIME") || upper.startsWith("TIME=")) {
                line.append(LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
            } else if (upper.equals("PAGE") || upper.equals("&PAGE") || upper.startsWith("PAGE=")) {
                line.append("&PAGE");
            } else if (isNumber(item) && i + 1 < items.size() && isNumber(items.get(i + 1))) {
                line.append(FIELD_MARK).append(item).append(',').append(items.get(++i).trim()).append(FIELD_MARK);
                while (i + 1 < items.size() && items.get(i + 1).trim().matches(FORMAT_ITEM)) {
                    i++;
                }
            } else {
                line.append(new String(getConstant(item, charset), charset));
            }
        }
        return addLast(lines, line, charset);
    }

    private static List<byte[]> addLast(List<byte[]> lines, StringBuilder line, Charset charset) {
        lines.add(line.toString().getBytes(charset));
        return lines;
    }

    /** A number, right-aligned to LENGTH=n when the item gives one (COUNT=(M11,LENGTH=8)). */
    private static String editNumber(BigDecimal number, String item) {
        String text = number.toPlainString();
        Matcher length = Pattern.compile("LENGTH=(\\d+)").matcher(item.toUpperCase());
        if (length.find()) {
            int n = Integer.parseInt(length.group(1));
            text = text.length() >= n ? text.substring(text.length() - n) : " ".repeat(n - text.length()) + text;
        }
        return text;
    }

    /** A HEADER3 line with its p,m fields taken from the record. */
    public static byte[] getHeader3(byte[] record, byte[] header, Charset charset) {
        String text = new String(header, charset);
        Matcher m = Pattern.compile(FIELD_MARK + "(\\d+),(\\d+)" + FIELD_MARK).matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            int start = Integer.parseInt(m.group(1));
            int length = Integer.parseInt(m.group(2));
            String value = new String(Arrays.copyOfRange(record, start - 1, start - 1 + length), charset);
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString().getBytes(charset);
    }

    /** JOINKEYS and SORT key parts of a statement as expressions (used for DUPKEYS too). */
    static List<SortExpression> toExpressions(List<String> values) {
        List<SortExpression> expressions = new ArrayList<>();
        int i = 0;
        while (i + 1 < values.size()) {
            SortExpression expression = new SortExpression();
            expression.start = Integer.parseInt(values.get(i).trim());
            expression.fieldOffset = Integer.parseInt(values.get(i + 1).trim());
            i += 2;
            expression.setFormat("CH");
            if (i < values.size() && !values.get(i).trim().matches("[AD]") && !isNumber(values.get(i))) {
                expression.setFormat(values.get(i).trim());
                i++;
            }
            expression.isAscending = true;
            if (i < values.size() && values.get(i).trim().matches("[AD]")) {
                expression.isAscending = values.get(i).trim().equals("A");
                i++;
            }
            expressions.add(expression);
        }
        return expressions;
    }
}
