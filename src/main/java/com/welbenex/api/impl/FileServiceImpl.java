/*
 * Gives the API access to files under the first configured data library: listing, copying,
 * reading, editing and age-based cleanup. Every caller-supplied path is resolved against that
 * library through resolveInDataLib. Files that have a DCB are read record by record through
 * COBOLFile and shown as rows of display text, each with two rows of hex digits beneath, and
 * reconstructRecordFromHex turns edited hex rows back into bytes. Record edits are streamed into a
 * sibling '_tmp' file whose DCB getTmpDCB derives from the original. The original data file is
 * then deleted, the temporary DCB is deleted and the temporary file is renamed into place, while
 * other files are handled as whole text.
 */
package com.welbenex.api.impl;

import com.welbenex.api.dto.files.DownloadFileRequestDTO;
import com.welbenex.api.dto.files.DownloadFileResponseDTO;
import com.welbenex.api.dto.files.FileDTO;
import com.welbenex.api.dto.files.FileRecordDTO;
import com.welbenex.api.dto.files.GetFilesResponseDTO;
import com.welbenex.api.dto.files.SaveFileDTO;
import com.welbenex.api.dto.files.SaveFileRecordsDTO;
import com.welbenex.api.dto.files.SearchFileDTO;
import com.welbenex.api.services.FileService;
import com.welbenex.api.utils.SafePath;
import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.jcl.DCB;
import com.welbenex.jcl.DCBFactory;
import com.welbenex.pgm.COBOLFile;
import com.welbenex.pgm.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;

public class FileServiceImpl implements FileService {

    /**
     * Lists the immediate entries of the data library root, or of relativePath resolved inside it
     * when one is given. Subdirectories are not descended into. An entry whose attributes cannot
     * be read is still listed, only without size and dates.
     */
    @Override
    public GetFilesResponseDTO getFiles(String relativePath) throws IOException {
        GetFilesResponseDTO getFilesDTO = new GetFilesResponseDTO();
        List<FileDTO> files = new ArrayList<>();

        String dataLib = getDataLib();
        if (dataLib != null) {

            Path dataLibPath = Paths.get(dataLib);
            Path path = (relativePath != null ? resolveInDataLib(dataLib, relativePath) : dataLibPath);

            // The stream holds an open directory handle, which try-with-resources closes.
            try (Stream<Path> stream = Files.list(path)) {

                stream.forEach(file -> {
                    FileDTO fileDTO = new FileDTO();
                    fileDTO.setName(file.getFileName().toString());
                    fileDTO.setIsDirectory(Files.isDirectory(file));
                    fileDTO.setId(file.hashCode());

                    try {
                        BasicFileAttributes attr = Files.readAttributes(file, BasicFileAttributes.class);

                        fileDTO.setFileSize(humanReadableByteCountSI(attr.size()));
                        fileDTO.setCreatedDate(Date.from(attr.creationTime().toInstant()));
                        fileDTO.setModifiedDate(Date.from(attr.lastModifiedTime().toInstant()));
                    } catch (IOException ignored) {
                    }

                    // The stored path is relative to the data library root: with root /data, entry
                    // /data/A/B.txt gives 'A/B.txt', which can be passed back as relativePath.
                    Path filePath = Path.of(file.toUri());
                    fileDTO.setPath(dataLibPath.relativize(filePath).toString());

                    files.add(fileDTO);

                });

                // Boolean order puts false before true, so reversing it lists directories first.
                // Within each group, names sort in case-sensitive String order.
                Collections.sort(files,
                        Comparator.comparing(FileDTO::getIsDirectory).reversed()
                                .thenComparing(Comparator.comparing(FileDTO::getName)));

                getFilesDTO.setFiles(files);
                // The response echoes relativePath only when the caller gave one; at the root it
                // stays unset.
                if (relativePath != null) {
                    getFilesDTO.setRelativePath(relativePath.toString());
                }
            }

        }
        return getFilesDTO;
    }

    /**
     * Copies the bytes and then recreates the dataset's DCB under newPath. Files.copy is called
     * without options, so it throws if the target already exists. A missing source raises
     * IllegalArgumentException before anything is written.
     */
    @Override
    public void copyFile(String oldPath, String newPath) throws IOException {
        String dataLib = getDataLib();
        Path from = resolveInDataLib(dataLib, oldPath);
        if (from.toFile().exists()) {
            Path to = resolveInDataLib(dataLib, newPath);
            Files.copy(from, to);

            // also need to manually duplicate the dcb
            COBOLFile oldFile = getCOBOLFile(from.toString());
            // oldFile is never opened; it serves only to load the source DCB through getCOBOLFile.
            DCB oldDCB = oldFile.getDCB();
            DCB newDCB = DCBFactory.getInstance(newPath, to.toString(), true);
            // A protocol that the new DCB rejects is dropped silently, and the remaining
            // attributes are still copied.
            try {
                newDCB.addProtocol(oldDCB.getProtocol());
            } catch (DCB.InvalidDCBException ignored) {
            }
            newDCB.setLrecl(oldDCB.getLrecl());
            newDCB.setOrientation(oldDCB.getOrientation());
            newDCB.setRecordFormat(oldDCB.getRecordFormat());
            newDCB.setCharset(oldDCB.getCharset());
            newDCB.setKeyOffset(oldDCB.getKeyOffset());
            newDCB.setKeyLength(oldDCB.getKeyLength());
            newDCB.setAltKeyOffsets(oldDCB.getAltKeyOffsets());
            newDCB.setAltKeyLengths(oldDCB.getAltKeyLengths());
            newDCB.setAltKeyDuplicates(oldDCB.getAltKeyDuplicates());
            newDCB.setAltKeyGroups(oldDCB.getAltKeyGroups());

            newDCB.setRecordMinimum(oldDCB.getRecordMinimum());
            newDCB.setRecordMaximum(oldDCB.getRecordMaximum());

            // saveDCB runs after every attribute has been set and before unlockDCB, so any new
            // setter must go above this line.
            newDCB.saveDCB();
            newDCB.unlockDCB();
        } else {
            throw new IllegalArgumentException("The file to copy was not found.");
        }
    }

    /**
     * Reads a whole file. For a dataset with a DCB it returns every record, numbered from 1, as a
     * display row with high and low hex rows. For any existing file it also returns the full bytes
     * as text in the default job charset. A missing file raises IllegalArgumentException.
     */
    @Override
    public DownloadFileResponseDTO downloadFile(String filePath) throws IOException {
        String dataLib = getDataLib();
        Path path = resolveInDataLib(dataLib, filePath);
        if (path != null && path.toFile().exists()) {
            DownloadFileResponseDTO response = new DownloadFileResponseDTO();
            response.setName(path.toFile().getName());
            if(DCB.exists(filePath, dataLib)) {
                // read file
                DCB dcb = DCBFactory.getInstance();
                dcb.setDatasetNamePath(path.toString());
                dcb.loadDCB(false);
                List<FileRecordDTO> records = new ArrayList<>();
                COBOLFile cobolFile = getCOBOLFile(path.toString());
                cobolFile.open(COBOLFile.Mode.READ);
                Integer rowNumber = 0;
                byte[] record = cobolFile.read();
                while (record != null) {
                    rowNumber++;
                    FileRecordDTO fileRecord = new FileRecordDTO();
                    fileRecord.setRowNumber(rowNumber);
                    String recordString = "";
                    String recordHighBytes = "";
                    String recordLowBytes = "";
                    String[] hexArray = new String[record.length];
                    // Get human-readable characters (if available)
                    for (int i = 0; i < record.length; i++) {

                        // For a non-negative byte, toHexString gives one or two digits, padded
                        // here to two. A negative byte would give eight digits through sign
                        // extension, so its two nibbles are masked and joined instead: -61 gives
                        // (-61>>4)&0xF = c and -61&0xF = 3, so 'c3'.
                        if (record[i] >= 0) {
                            hexArray[i] = Integer.toHexString(record[i]);

                            if (hexArray[i].length() == 1) {
                                hexArray[i] = "0" + hexArray[i];
                            }
                        } else {
                            hexArray[i] = Integer.toHexString((record[i] >> 4) & 0XF) +
                                    Integer.toHexString(record[i] & 0XF);
                        }
                        // Both strings are two lowercase hex digits, so string order equals
                        // numeric order. Bytes 0x20 to 0x7F inclusive are shown as their
                        // character, e.g. '41' becomes 'A', and every other byte is shown as a
                        // dot.
                        if (hexArray[i].compareTo("20") >= 0 && hexArray[i].compareTo("7f") <= 0) {
                            recordString = recordString + (char)Integer.parseInt(hexArray[i], 16);
                        } else {
                            recordString += ".";
                        }
                        // Get low and high bytes
                        recordHighBytes += hexArray[i].charAt(0);
                        recordLowBytes += hexArray[i].charAt(1);
                    }
                    fileRecord.setRecord(recordString);

                    // Set the subrows
                    List<FileRecordDTO> subRows = new ArrayList<>();
                    // The high row goes first and the low row second, the index order in which
                    // reconstructRecordFromHex reads them back.
                    FileRecordDTO subRowHigh = new FileRecordDTO();
                    FileRecordDTO subRowLow = new FileRecordDTO();
                    subRowHigh.setRecord(recordHighBytes.toUpperCase());
                    subRowLow.setRecord(recordLowBytes.toUpperCase());
                    subRows.add(subRowHigh);
                    subRows.add(subRowLow);
                    fileRecord.setSubRows(subRows);

                    records.add(fileRecord);
                    record = cobolFile.read();
                }
                response.setRecords(records);
                response.setMaxRecordLength(dcb.getRecordMaximum());

                cobolFile.close();
            }
            // This runs for record datasets too, so the response carries both the records and the
            // raw text.
            String content = new String(Files.readAllBytes(path), EBPConfig.getDefaultJobCharset());
            response.setContent(content);
            return response;
        } else {
            throw new IllegalArgumentException("File not found.");
        }
    }

    /**
     * Replaces the content of an existing file with the given text, which Files.writeString
     * encodes as UTF-8. When the file does not exist, nothing is written and no error is raised.
     */
    @Override
    public void saveFile(SaveFileDTO saveFile) throws IOException {
        String dataLib = getDataLib();
        Path path = resolveInDataLib(dataLib, saveFile.getFilePath());
        File file = path.toFile();
        if (file.exists()) {
            Files.writeString(path, saveFile.getFileContent(), StandardOpenOption.TRUNCATE_EXISTING);
        }
    }

    /**
     * Rewrites a record dataset from the full list of display rows. Each row not marked deleted is
     * written, in list order, as the bytes of its record string into a temporary file that then
     * takes the original's place. Plain files and missing paths are left untouched.
     */
    @Override
    public void saveFileRecords(SaveFileRecordsDTO saveFileRecords) throws IOException {
        String dataLib = getDataLib();
        Path path = resolveInDataLib(dataLib, saveFileRecords.getFilePath());
        // The temporary file sits next to the original with '_tmp' appended, the same name
        // getTmpDCB gives the temporary DCB, so the rename below moves the data just written.
        Path tmpPath = Paths.get(path + "_tmp");
        if (path != null && path.toFile().exists()) {
            // Only files with a DCB are rewritten, in a fixed order of steps. The temporary file
            // is written and closed, the original data file is deleted, the temporary DCB is
            // deleted, and the temporary file is renamed to the original name. The original's DCB
            // is not deleted, so it goes on describing the renamed data.
            if(DCB.exists(saveFileRecords.getFilePath(), dataLib)) {
                // get the file object
                COBOLFile cobolFile = getCOBOLFile(path.toString());
                // create a new file
                COBOLFile cobolFileTmp = new COBOLFile(getTmpDCB(cobolFile, path));
                // open it for output
                cobolFileTmp.open(COBOLFile.Mode.REMOVEWRITE);
                // iterate through the records
                for (FileRecordDTO recordDTO : saveFileRecords.getRecords()) {
                    // write all records (except deleted) to tmp file
                    if (!recordDTO.getDeleted()) {
                        // getBytes with no charset argument encodes with the platform default
                        // charset.
                        cobolFileTmp.write(recordDTO.getRecord().getBytes());
                    }
                }
                // close the tmp file
                cobolFileTmp.close();
                // delete the original file
                path.toFile().delete();
                // delete the tmp DCB
                cobolFileTmp.getDCB().deleteDCB();
                // rename the tmp file
                tmpPath.toFile().renameTo(path.toFile());
            }
        }
    }

    /**
     * Serves the paged reads of the editor. hiddenRows defaults to an empty set so later contains
     * checks need no null test. DCB datasets go through processCobolFile, and other files come
     * back whole as text.
     */
    @Override
    public DownloadFileResponseDTO downloadFile(DownloadFileRequestDTO request) throws IOException {
        String dataLib = getDataLib();
        Path path = resolveInDataLib(dataLib, request.getFilePath());
        if (!path.toFile().exists()) {
            throw new IllegalArgumentException("File not found.");
        }

        DownloadFileResponseDTO response = new DownloadFileResponseDTO();
        response.setName(path.toFile().getName());
        Set<Integer> hiddenRows = request.getHiddenRows() != null ? request.getHiddenRows() : Collections.emptySet();

        if (DCB.exists(request.getFilePath(), dataLib)) {
            processCobolFile(path, request.getStart(), request.getSize(), request.getSearchFile(), hiddenRows, response);
        } else {
            String content = new String(Files.readAllBytes(path), EBPConfig.getDefaultJobCharset());
            response.setContent(content);
        }
        return response;
    }

    /**
     * Fills the response with one page of rows from a DCB dataset. rowNumber is the 1-based
     * position in the file, while count counts only rows that are not hidden and, when a search is
     * given, that match it. A row is emitted once count reaches startRow, so startRow is a 0-based
     * offset into the filtered rows: with startRow 10, pageSize 5 and no filters, rows 11 to 15
     * are returned. Reading stops at pageSize rows only when both startRow and pageSize are set;
     * otherwise the whole file is scanned.
     */
    private void processCobolFile(Path path, Integer startRow, Integer pageSize, SearchFileDTO searchCriteria,
                                  Set<Integer> hiddenRows, DownloadFileResponseDTO response) throws IOException {
        List<FileRecordDTO> records = new ArrayList<>();
        // This separate DCB is loaded only to report the maximum record length.
        DCB dcb = DCBFactory.getInstance();
        dcb.setDatasetNamePath(path.toString());
        dcb.loadDCB(false);

        COBOLFile cobolFile = getCOBOLFile(path.toString());
        cobolFile.open(COBOLFile.Mode.READ);

        try {
            Integer rowNumber = 1;
            Integer count = 0;
            byte[] record = cobolFile.read();

            while (record != null && (pageSize == null || startRow == null || records.size() < pageSize)) {
                String[] recordData = processRecord(record);
                String recordString = recordData[0];
                String recordHighBytes = recordData[1];
                String recordLowBytes = recordData[2];

                boolean matched = false;
                if (searchCriteria != null) {
                    String search = searchCriteria.getSearch();
                    String replace = searchCriteria.getReplace();
                    Integer searchStartIndex = searchCriteria.getStartIndex();
                    Integer searchEndIndex = searchCriteria.getEndIndex();
                    Boolean replaceAll = searchCriteria.getReplaceAll();

                    String substringToMatch = "";

                    // The slice to match includes the end index: start 6 and end 10 on 'HELLO
                    // WORLD' give 'WORLD'. With only a valid start, the slice runs to the end of
                    // the record, and with both indices null it is the whole record. Any other
                    // combination, such as a start beyond the record, leaves an empty slice.
                    if (searchStartIndex != null && searchStartIndex < recordString.length() &&
                        searchEndIndex != null && searchEndIndex < recordString.length() &&
                        searchEndIndex > searchStartIndex) {
                        int start = Math.min(searchStartIndex, recordString.length());
                        int end = Math.min(searchEndIndex + 1, recordString.length());
                        substringToMatch = recordString.substring(start, end);
                    } else if (searchStartIndex != null && searchStartIndex < recordString.length()) {
                        int start = Math.min(searchStartIndex, recordString.length());
                        substringToMatch = recordString.substring(start);
                    } else if (searchStartIndex == null && searchEndIndex == null) {
                        substringToMatch = recordString;
                    }

                    // Both sides are upper-cased, so matching ignores case. wildcardMatch must
                    // cover the whole slice, so '*WOR*' matches 'HELLO WORLD' while 'WOR' does
                    // not.
                    matched = FilenameUtils.wildcardMatch(substringToMatch.toUpperCase(), search.toUpperCase());

                    // This replacement changes only what is shown, never the file. It requires a
                    // match, a replacement text, a search of at least three characters and
                    // replaceAll set to true.
                    if (matched && replace != null && search.length() >= 3 &&
                        Boolean.TRUE.equals(replaceAll)) {
                        String originalString = recordString;
                        recordString = replaceInRange(recordString, search, replace, searchStartIndex, searchEndIndex);

                        // Update hex representation if replacement occurred
                        if (!originalString.equals(recordString)) {
                            // The hex rows are rebuilt from the raw bytes read as ISO-8859-1, one
                            // char per byte, rather than from the display string, whose dots would
                            // hide the real byte values. These hex rows are what
                            // saveFileRecordsWithPagination later writes back for page rows.
                            String[] updatedRecordData = generateHexFromString(replaceInRange(
                                new String(record, StandardCharsets.ISO_8859_1), search, replace, searchStartIndex, searchEndIndex));
                            recordHighBytes = updatedRecordData[0];
                            recordLowBytes = updatedRecordData[1];
                        }
                    }
                }

                // Hidden rows are matched by their file row number. Like non-matching rows, they
                // do not advance count, so pages are counted over visible rows only.
                if (!hiddenRows.contains(rowNumber) && (searchCriteria == null || matched)) {
                    if (startRow == null || count >= startRow) {
                        FileRecordDTO fileRecord = new FileRecordDTO();
                        fileRecord.setRowNumber(rowNumber);
                        fileRecord.setRecord(recordString);

                        List<FileRecordDTO> subRows = new ArrayList<>();
                        FileRecordDTO subRowHigh = new FileRecordDTO();
                        subRowHigh.setRecord(recordHighBytes);
                        subRows.add(subRowHigh);
                        FileRecordDTO subRowLow = new FileRecordDTO();
                        subRowLow.setRecord(recordLowBytes);
                        subRows.add(subRowLow);

                        fileRecord.setSubRows(subRows);
                        records.add(fileRecord);
                    }
                    count++;
                }

                rowNumber++;
                record = cobolFile.read();
            }

            response.setRecords(records);
            response.setMaxRecordLength(dcb.getRecordMaximum());
        } finally {
            // Closing in finally releases the file even when reading or matching throws.
            cobolFile.close();
        }
    }

    /**
     * Reverses the two hex rows built for display. Sub row 0 holds the high digits and sub row 1
     * the low digits, and the i-th characters of both form byte i, so high '4' and low '1' give
     * 0x41. The length follows the high row. A pair that is not valid hex, such as 'G1', is
     * written as a space.
     */
    private byte[] reconstructRecordFromHex(FileRecordDTO recordDTO) {
        String highOrder = recordDTO.getSubRows().get(0).getRecord().toUpperCase();  // First subrow (high order hex digits)
        String lowOrder = recordDTO.getSubRows().get(1).getRecord().toUpperCase();   // Second subrow (low order hex digits)

        int length = highOrder.length();
        byte[] result = new byte[length];

        for (int i = 0; i < length; i++) {
            try {
                // Combine the high and low order hex digits
                String hexByte = String.valueOf(highOrder.charAt(i)) + lowOrder.charAt(i);
                result[i] = (byte) Integer.parseInt(hexByte, 16);
            } catch (NumberFormatException e) {
                // Invalid hex chars become a space
                result[i] = ' ';
            }
        }

        return result;
    }

    /**
     * Splits each character's two-digit upper-case hex code across a high row and a low row, e.g.
     * 'A' gives '4' and '1'. The caller passes text decoded as ISO-8859-1, so every code lies from
     * 0 to 255 and fits in two digits.
     */
    private String[] generateHexFromString(String text) {
        StringBuilder highBytes = new StringBuilder(text.length());
        StringBuilder lowBytes = new StringBuilder(text.length());

        // Generate hex values for each character
        for (int i = 0; i < text.length(); i++) {
            int charCode = (int) text.charAt(i);
            String hex = String.format("%02X", charCode);
            highBytes.append(hex.charAt(0));
            lowBytes.append(hex.charAt(1));
        }

        return new String[] {highBytes.toString(), lowBytes.toString()};
    }

    /**
     * Replaces every case-insensitive literal occurrence. Quoting the target keeps regex
     * characters such as '.' literal, and quoting the replacement keeps '$' and '\' literal.
     * Without the UNICODE_CASE flag, (?i) folds case only for US-ASCII letters. Any null argument
     * returns source unchanged, and ('a.b A.B', 'a.b', 'x') gives 'x x'.
     */
    private String replaceIgnoreCase(String source, String target, String replacement) {
        if (source == null || target == null || replacement == null) {
            return source;
        }
        return source.replaceAll("(?i)" + Pattern.quote(target),
                              Matcher.quoteReplacement(replacement));
    }

    /**
     * Returns three strings of equal length with one character per byte: the display text, the
     * upper-case high hex digits and the upper-case low hex digits. A printable byte maps to the
     * character with the same code, so 0xE9 shows as 'é' with high 'E' and low '9'.
     */
    private String[] processRecord(byte[] record) {
        StringBuilder recordString = new StringBuilder();
        StringBuilder recordHighBytes = new StringBuilder();
        StringBuilder recordLowBytes = new StringBuilder();

        for (int i = 0; i < record.length; i++) {
            int value = (int) record[i] & 0xFF; // Convert byte to int correctly, handling sign
            String hex = Integer.toHexString(value);
            String hexValue = hex.length() == 1 ? "0" + hex : hex; // Ensure two-character hex

            // Non-printable characters (below 0x20, 0x7F, 0xA0, 0xAD) are shown as a dot
            if (isNonPrintableChar(hexValue)) {
                recordString.append('.');
            } else {
                recordString.append((char) Integer.parseInt(hexValue, 16));
            }

            recordHighBytes.append(hexValue.charAt(0));
            recordLowBytes.append(hexValue.charAt(1));
        }

        return new String[] {
            recordString.toString(),
            recordHighBytes.toString().toUpperCase(),
            recordLowBytes.toString().toUpperCase()
        };
    }

    /**
     * Works on two lowercase hex digits, where string order equals numeric order, so '1f' compares
     * below '20' and counts as non-printable while '41' is printable.
     */
    private boolean isNonPrintableChar(String hexValue) {
        return hexValue.compareTo("20") < 0 || hexValue.compareTo("7f") == 0 ||
               hexValue.compareTo("a0") == 0 || hexValue.compareTo("ad") == 0 ||
               hexValue.compareTo("ff") > 0;
    }

    /**
     * Counts the rows a paged read can show: all records when no search is given, otherwise only
     * those that match through matchesSearchCriteria. Hidden rows are counted too, and a file
     * without a DCB yields 0.
     */
    @Override
    public Integer getNumberOfRecords(DownloadFileRequestDTO request) throws IOException {
        String dataLib = getDataLib();
        Path path = resolveInDataLib(dataLib, request.getFilePath());
        if (!path.toFile().exists()) {
            throw new IllegalArgumentException("File not found.");
        }

        if (DCB.exists(request.getFilePath(), dataLib)) {
            COBOLFile cobolFile = getCOBOLFile(path.toString());
            cobolFile.open(COBOLFile.Mode.READ);

            try {
                int rowNumber = 0;
                byte[] record;

                String searchPattern = null;
                Integer searchStartIndex = null;
                Integer searchEndIndex = null;

                boolean hasSearch = false;
                if (request.getSearchFile() != null) {
                    hasSearch = true;
                    // The pattern is upper-cased once here, because matchesSearchCriteria expects
                    // it that way and upper-cases only the record slice.
                    searchPattern = (request.getSearchFile().getSearch()).toUpperCase();
                    searchStartIndex = request.getSearchFile().getStartIndex();
                    searchEndIndex = request.getSearchFile().getEndIndex();
                }

                while ((record = cobolFile.read()) != null) {
                    if (!hasSearch) {
                        rowNumber++;
                        continue;
                    }

                    // Get the record as a string but don't perform replacement
                    String recordString = processRecord(record)[0];

                    // Check if the current record matches the search criteria
                    if (matchesSearchCriteria(recordString, searchPattern, searchStartIndex, searchEndIndex)) {
                        rowNumber++;
                    }
                }

                // Returning inside try still runs the finally block, so the file is closed on
                // every path.
                return rowNumber;
            } finally {
                cobolFile.close();
            }
        }
        return 0;
    }

    /**
     * Slices with an inclusive end: 'ABCDEFG' with start 2 and end 4 gives 'CDE'. An end that is
     * missing, too large or not above start makes the slice run from start to the end of the
     * record. A start beyond the record, or an end given without a start, gives an empty slice,
     * which matches only patterns that accept empty text, such as '*'.
     */
    private boolean matchesSearchCriteria(String recordString, String searchPattern, Integer searchStartIndex, Integer searchEndIndex) {
        String searchSubstring;

        if (searchStartIndex != null && searchStartIndex < recordString.length()) {
            if (searchEndIndex != null && searchEndIndex < recordString.length() && searchEndIndex > searchStartIndex) {
                searchSubstring = recordString.substring(searchStartIndex, searchEndIndex + 1);
            } else {
                searchSubstring = recordString.substring(searchStartIndex);
            }
        } else if (searchStartIndex == null && searchEndIndex == null) {
            searchSubstring = recordString;
        } else {
            searchSubstring = "";
        }

        return FilenameUtils.wildcardMatch(searchSubstring.toUpperCase(), searchPattern);
    }

    /**
     * Merges one edited page back into the full dataset by streaming the original into a temporary
     * file. rowNumber counts the records already taken from the original, so the next record is
     * row rowNumber + 1. Rows before, between and after the edited rows are copied, with the
     * replace-all text applied when requested. Each page row is written from its hex rows or
     * skipped when deleted, and a row without a number is inserted at the current position. Page
     * rows must come in ascending row order, because a row whose position has already been passed
     * writes nothing.
     */
    @Override
    public void saveFileRecordsWithPagination(SaveFileRecordsDTO saveFileRecords) throws IOException {
        String dataLib = getDataLib();
        Path path = resolveInDataLib(dataLib, saveFileRecords.getFilePath());
        Path tmpPath = Paths.get(path + "_tmp");
        if (!path.toFile().exists() || !DCB.exists(saveFileRecords.getFilePath(), dataLib)) {
            return;
        }
        Set<Integer> hiddenRows = saveFileRecords.getHiddenRows() != null ? saveFileRecords.getHiddenRows() : Collections.emptySet();

        COBOLFile cobolFile = getCOBOLFile(path.toString());
        DCB dcb = cobolFile.getDCB();
        COBOLFile cobolFileTmp = new COBOLFile(getTmpDCB(cobolFile, path));
        cobolFile.open(COBOLFile.Mode.READ);
        cobolFileTmp.open(COBOLFile.Mode.REMOVEWRITE);
        try {
            String search = null;
            String replace = null;
            Integer searchStartIndex = null;
            Integer searchEndIndex = null;

            if (saveFileRecords.getSearchFile() != null && Boolean.TRUE.equals(saveFileRecords.getSearchFile().getReplaceAll())) {
                search = saveFileRecords.getSearchFile().getSearch();
                replace = saveFileRecords.getSearchFile().getReplace();
                searchStartIndex = saveFileRecords.getSearchFile().getStartIndex();
                searchEndIndex = saveFileRecords.getSearchFile().getEndIndex();
            }

            Integer rowNumber = 0; // Keep track of the current row number
            byte[] record = cobolFile.read(); // Read the first record

            Integer startingIndex = 0;
            // The first page row fixes where plain copying stops: a page starting at row 11 gives
            // startingIndex 10, so rows 1 to 10 are copied by the loop below.
            if (!saveFileRecords.getRecords().isEmpty() && saveFileRecords.getRecords().get(0).getRowNumber() != null) {
                startingIndex = saveFileRecords.getRecords().get(0).getRowNumber() - 1;
            }
            // Handle any initial unchanged rows before processing the main records
            while (record != null && startingIndex > rowNumber) {
                // Replace-all applies only to rows copied from the original. Page rows are written
                // from their hex rows, which processCobolFile fills with the replaced bytes when
                // replaceAll is set.
                if (search != null && replace != null) {
                    String recordStr = new String(record, dcb.getCharset());
                    recordStr = replaceInRange(recordStr, search, replace, searchStartIndex, searchEndIndex);
                    record = recordStr.getBytes(dcb.getCharset());
                }
                cobolFileTmp.write(record);
                rowNumber++;
                record = cobolFile.read();
            }

            for (FileRecordDTO recordDTO : saveFileRecords.getRecords()) {
                if (recordDTO.getRowNumber() == null) {
                    // Add a new row directly into the file
                    cobolFileTmp.write(reconstructRecordFromHex(recordDTO));
                    continue;
                }

                // First, handle any unchanged rows up to the current record's row number
                while (record != null && recordDTO.getRowNumber() - 1 > rowNumber) {
                    if (search != null && replace != null) {
                        String recordStr = new String(record, dcb.getCharset());
                        recordStr = replaceInRange(recordStr, search, replace, searchStartIndex, searchEndIndex);
                        record = recordStr.getBytes(dcb.getCharset());
                    }
                    cobolFileTmp.write(record);
                    rowNumber++;
                    record = cobolFile.read();
                }

                // Copy hidden rows through unchanged until we hit a non-hidden row
                while (record != null && hiddenRows.contains(rowNumber + 1)) {
                    // Hidden rows use the same 1-based numbers as processCobolFile, hence
                    // rowNumber + 1. They are copied byte for byte, without the replace-all text.
                    cobolFileTmp.write(record);
                    rowNumber++;
                    record = cobolFile.read();
                }

                // The original record is replaced or dropped only when the stream stands exactly
                // on this row, and in both cases it is consumed.
                if (record != null && recordDTO.getRowNumber() - 1 == rowNumber) {
                    if (!recordDTO.getDeleted()) {
                        // This record is visible, so we must update it
                        cobolFileTmp.write(reconstructRecordFromHex(recordDTO));
                    }
                    // A deleted record is not written
                    rowNumber++;
                    record = cobolFile.read();
                }
            }

            // Write any remaining unchanged records after processing all updates or deletions
            while (record != null) {
                if (search != null && replace != null) {
                    String recordStr = new String(record, dcb.getCharset());
                    recordStr = replaceInRange(recordStr, search, replace, searchStartIndex, searchEndIndex);
                    record = recordStr.getBytes(dcb.getCharset());
                }
                cobolFileTmp.write(record);
                rowNumber++;
                record = cobolFile.read();
            }
        } finally {
            // Both files are closed even on failure. An exception then leaves the method before
            // the steps below, so the original is deleted and replaced only after a complete copy.
            cobolFile.close();
            cobolFileTmp.close();
        }
        // delete the original file
        path.toFile().delete();
        // delete the tmp DCB
        cobolFileTmp.getDCB().deleteDCB();
        // rename the tmp file
        tmpPath.toFile().renameTo(path.toFile());
    }

    /**
     * Replace occurrences of search in the range defined by startIndex and endIndex (case-insensitive)
     */
    private String replaceInRange(String recordStr, String search, String replace, Integer startIndex, Integer endIndex) {
        // Only a pattern wrapped in '*' on both sides is unwrapped, by one character on each side;
        // any other '*' or '?' is then replaced as literal text.
        if (recordStr == null || search == null || replace == null) {
            return recordStr;
        }

        // The search pattern might be a wildcard pattern, but for replacements we want to
        // use the literal pattern (without wildcards) for string replacement
        String actualSearchPattern = search;

        // If the search is wrapped in wildcards (starts and ends with *), we need to adapt it
        // for literal string matching since we're not using FilenameUtils.wildcardMatch here
        if (search.startsWith("*") && search.endsWith("*")) {
            // For *text*, we search for text to replace
            actualSearchPattern = search.substring(1, search.length() - 1);
        }

        // Indices are inclusive, and only a pair with start below end and both inside the record
        // limits the range: 'abcABCabc' with search '*abc*', start 3 and end 5 replaces only
        // 'ABC'. A valid start alone limits the replacement to the tail from start. Anything else,
        // including a start beyond the record, replaces across the whole record.
        if (startIndex != null && endIndex != null &&
            startIndex < recordStr.length() && endIndex < recordStr.length() &&
            endIndex > startIndex) {

            int start = Math.min(startIndex, recordStr.length());
            int end = Math.min(endIndex + 1, recordStr.length());

            String beforeRange = recordStr.substring(0, start);
            String rangeContent = recordStr.substring(start, end);
            String afterRange = recordStr.substring(end);

            // Use actualSearchPattern for replacement instead of the wildcard pattern
            String replacedRangeContent = replaceIgnoreCase(rangeContent, actualSearchPattern, replace);

            return beforeRange + replacedRangeContent + afterRange;
        } else if (startIndex != null && startIndex < recordStr.length()) {
            int start = Math.min(startIndex, recordStr.length());

            String beforeStart = recordStr.substring(0, start);
            String afterStart = recordStr.substring(start);

            // Use actualSearchPattern for replacement
            String replacedAfterStart = replaceIgnoreCase(afterStart, actualSearchPattern, replace);

            return beforeStart + replacedAfterStart;
        }

        // If no range is specified, replace throughout the entire record
        // Use actualSearchPattern for replacement
        return replaceIgnoreCase(recordStr, actualSearchPattern, replace);
    }

    /**
     * Cleanup handler to remove clipboard files that are older than a given age.
     * This prevents accumulation of clipboard files over time.
     * 
     * @param maxAgeMillis Maximum age of clipboard files in milliseconds
     * @throws IOException If there's an error accessing the file system
     */
    @Override
    public void cleanupOldClipboards(long maxAgeMillis) throws IOException {
        // Looks only at the top level of the data library, and tests names with endsWith on the
        // full path string.
        String dataLib = getDataLib();
        // A file is old when its last-modified time is before now minus maxAgeMillis; with
        // 86_400_000, that means older than one day.
        long cutoffTime = System.currentTimeMillis() - maxAgeMillis;
        
        try (Stream<Path> stream = Files.list(Paths.get(dataLib))) {
            stream.filter(path -> path.toString().endsWith(".clip"))
                 .filter(path -> {
                     try {
                         // A file whose modification time cannot be read is kept rather than
                         // deleted.
                         return Files.getLastModifiedTime(path).toMillis() < cutoffTime;
                     } catch (IOException e) {
                         return false;
                     }
                 })
                 .forEach(path -> {
                     try {
                         Files.delete(path);
                     } catch (IOException e) {
                         // Log error but continue with other files
                         EBP.log(true, "HCI001E", new Object[]{"Could not delete clipboard file " + path + ". " + e.getMessage()});
                     }
                 });
        }
    }

    /**
     * Cleanup handler to remove backup files that are older than a given age.
     * This prevents accumulation of backup files over time.
     * 
     * @param maxAgeMillis Maximum age of backup files in milliseconds
     * @throws IOException If there's an error accessing the file system
     */
    @Override
    public void cleanupOldBackupFiles(long maxAgeMillis) throws IOException {
        String dataLib = getDataLib();
        long cutoffTime = System.currentTimeMillis() - maxAgeMillis;
        
        try (Stream<Path> stream = Files.list(Paths.get(dataLib))) {
            // The test is a substring match on the whole path string, so a name such as
            // 'DATA.bak.1' qualifies wherever '.bak.' appears.
            stream.filter(path -> path.toString().contains(".bak."))
                 .filter(path -> {
                     try {
                         return Files.getLastModifiedTime(path).toMillis() < cutoffTime;
                     } catch (IOException e) {
                         return false;
                     }
                 })
                 .forEach(path -> {
                     try {
                         Files.delete(path);
                     } catch (IOException e) {
                         // Log error but continue with other files
                         EBP.log(true, "HCI001E", new Object[]{"Could not delete backup file " + path + ". " + e.getMessage()});
                     }
                 });
        }
    }

    /**
     * Builds the DCB for the temporary file with the original's record layout, charset and record
     * length limits; key fields and protocol are not copied. Name and path are both the original
     * path plus '_tmp', which is the tmpPath the callers rename afterwards.
     */
    private DCB getTmpDCB(COBOLFile cobolFile, Path path) {
        DCB oldDCB = cobolFile.getDCB();
        DCB newDCB = DCBFactory.getInstance(path + "_tmp", path + "_tmp", true);
        newDCB.setLrecl(oldDCB.getLrecl());
        newDCB.setOrientation(oldDCB.getOrientation());
        newDCB.setRecordFormat(oldDCB.getRecordFormat());
        newDCB.setCharset(oldDCB.getCharset());

        newDCB.setRecordMinimum(oldDCB.getRecordMinimum());
        newDCB.setRecordMaximum(oldDCB.getRecordMaximum());
        return newDCB;

    }

    /**
     * Uses the first configured data library. An empty list or a null first entry throws, so
     * callers never receive null.
     */
    private String getDataLib() {
        String dataLib = null;
        String[] dataLibs = Utils.DataLib(true);
        if (dataLibs.length > 0) {
            dataLib = dataLibs[0];
        }
        if (dataLib == null) {
            throw new IllegalArgumentException("Data library is not set in properties.");
        }
        return dataLib;
    }

    /**
     * Every caller-supplied path goes through SafePath.confined, with the data library as base,
     * before any file access.
     */
    private Path resolveInDataLib(String dataLib, String relativePath) {
        return SafePath.confined(dataLib, relativePath);
    }

    /**
     * Loads a fresh DCB for the path and wraps it in a COBOLFile that is not yet open; callers
     * open and close it.
     */
    private COBOLFile getCOBOLFile(String path) {
        DCB dcb = DCBFactory.getInstance();
        dcb.setDatasetNamePath(path.toString());
        dcb.loadDCB(false);
        return new COBOLFile(dcb);
    }
    /**
     * Formats with SI units of 1000. Division continues while the magnitude is at least 999_950,
     * because such values would otherwise round to '1000.0 kB'; 999_999 therefore becomes '1.0
     * MB'. For example, 1_234_567 divides once to 1234 with the iterator on 'M' and prints '1.2
     * MB'. The decimal separator follows the default locale.
     */
    private String humanReadableByteCountSI(long bytes) {
        if (-1000 < bytes && bytes < 1000) {
            return bytes + " B";
        }
        CharacterIterator ci = new StringCharacterIterator("kMGTPE");
        while (bytes <= -999_950 || bytes >= 999_950) {
            bytes /= 1000;
            ci.next();
        }
        return String.format("%.1f %cB", bytes / 1000.0, ci.current());
    }

}
