/*
 * Carries out file operations requested over HTTP on record files kept under one data library
 * directory: listing, copying, deleting, downloading, paging and searching records, and editing
 * them. Most public methods check access through SecurityService, join the client path to the data
 * library from getDataLib and pass the result through isSecurePath before touching disk. Files
 * with a stored DCB are read through COBOLFile. Edits stream the original record by record into a
 * ".cpy" file beside it, which applyChangesToFile then renames over the original. A ".bak." copy
 * taken before each edit lets restoreBackupFile undo it, and cut records wait in ".clip" files
 * until pasted or cleaned up.
 */
package com.welbenex.api.impl;

import com.welbenex.api.dto.files.ApplyFileActionDTO;
import com.welbenex.api.dto.files.ApplyFileActionResponseDTO;
import com.welbenex.api.dto.files.DeleteBackupFilesDTO;
import com.welbenex.api.dto.files.DownloadFileRequestDTO;
import com.welbenex.api.dto.files.DownloadFileResponseDTO;
import com.welbenex.api.dto.files.FileDTO;
import com.welbenex.api.dto.files.FileRecordDTO;
import com.welbenex.api.dto.files.GetFilesResponseDTO;
import com.welbenex.api.dto.files.RestoreBackupFileDTO;
import com.welbenex.api.dto.files.SaveFileDTO;
import com.welbenex.api.dto.files.SaveFileRecordsDTO;
import com.welbenex.api.dto.files.SearchFileDTO;
import com.welbenex.api.services.FileService;
import com.welbenex.api.services.SecurityService;
import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.jcl.DCB;
import com.welbenex.jcl.DCBDB;
import com.welbenex.jcl.DCBFactory;
import com.welbenex.pgm.COBOLFile;
import com.welbenex.pgm.Utils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.HttpHeaders;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Holds no request state of its own: the only field is the security helper, and methods that need
 * the data library look it up through getDataLib on each call.
 */
public class FileServiceImpl implements FileService {
    /**
     * Built once per service instance; every access check and user-name lookup in this class goes
     * through it.
     */
    private final SecurityService securityService = new SecurityServiceImpl();

    /**
     * Lists the direct entries of the data library, or of relativePath beneath it, leaving out any
     * name containing ".bak." so undo backups stay hidden. Each entry's path is made relative to
     * the data library, the same form the other public methods take.
     */
    @Override
    public GetFilesResponseDTO getFiles(String relativePath) throws IOException {
        GetFilesResponseDTO getFilesDTO = new GetFilesResponseDTO();
        List<FileDTO> files = new ArrayList<>();
        String dataLib = getDataLib();
        if(dataLib != null) {
            Path dataLibPath = Paths.get(dataLib);
            // A null relativePath lists the data library itself; only a given relative path needs
            // the isSecurePath check.
            Path path = (relativePath != null) ? Paths.get(dataLib, relativePath) : dataLibPath;
            if(relativePath != null && !isSecurePath(path)) {
                throw new IllegalArgumentException("Illegal file path " + relativePath);
            }
            try (Stream<Path> stream = Files.list(path)) {
                stream
                    .filter(file -> !file.getFileName().toString().contains(".bak."))
                    .forEach(file -> {
                        FileDTO fileDTO = new FileDTO();
                        fileDTO.setName(file.getFileName().toString());
                        fileDTO.setIsDirectory(Files.isDirectory(file));
                        fileDTO.setId(file.hashCode());
                        // A failure to read attributes is ignored, so that entry is still listed
                        // with its size and dates unset.
                        try {
                            BasicFileAttributes attr = Files.readAttributes(file, BasicFileAttributes.class);
                            // byteCountToDisplaySize rounds down to whole units, for example 1536
                            // bytes shows as "1 KB".
                            fileDTO.setFileSize(FileUtils.byteCountToDisplaySize(attr.size()));
                            fileDTO.setCreatedDate(Date.from(attr.creationTime().toInstant()));
                            fileDTO.setModifiedDate(Date.from(attr.lastModifiedTime().toInstant()));
                        } catch (IOException ignored) {
                        }
                        // Convert absolute path to relative path
                        Path filePath = Path.of(file.toUri());
                        // For a data library "/data" and entry "/data/PAY/A.DAT" the stored path
                        // is "PAY/A.DAT".
                        fileDTO.setPath(dataLibPath.relativize(filePath).toString());
                        files.add(fileDTO);
                    });
                // Boolean order puts false before true, so reversing the first key lists
                // directories first; the name key is added after the reversal and stays ascending
                // and case-sensitive, e.g. b.txt, LOGS (a directory) and a.txt come out as LOGS,
                // a.txt, b.txt.
                Collections.sort(files,
                        Comparator
                          .comparing(FileDTO::getIsDirectory).reversed()
                            .thenComparing(Comparator.comparing(FileDTO::getName)));
                getFilesDTO.setFiles(files);
                // Set only when given; for the root listing the relative path stays unset.
                if(relativePath != null) {
                    getFilesDTO.setRelativePath(relativePath.toString());
                }
            }
        }
        return getFilesDTO;
    }

    /**
     * Copies a file and gives the copy a DCB carrying the source's record layout, keys and
     * charset. Read access is checked on oldPath and alter access on newPath, both in the client's
     * form before any GDG conversion. The destination DCB is saved before both DCBs are unlocked.
     */
    @Override
    public void copy(String oldPath, String newPath, Boolean overwrite, HttpHeaders httpHeaders, HttpServletRequest request) throws IOException {
        securityService.checkReadAccess(oldPath, httpHeaders, request);
        securityService.checkAlterAccess(newPath, httpHeaders, request);
        String dataLib = getDataLib();
        
        // A GDG version name such as "PAY.G0012V00" becomes "PAY" + separator + "G0012V00", a file
        // inside the base folder; other names pass through unchanged.
        String actualOldPath = convertGDGPathToFilePath(oldPath, dataLib);
        Path from = Paths.get(dataLib, actualOldPath);
        if(!isSecurePath(from)) {
            throw new IllegalArgumentException("Illegal file path " + from);
        }
        
        // A missing source raises IllegalArgumentException before the destination path is even
        // resolved.
        if(from.toFile().exists()) {
            String actualNewPath = convertGDGPathToFilePath(newPath, dataLib);
            Path to = Paths.get(dataLib, actualNewPath);
            if(!isSecurePath(to)) {
                throw new IllegalArgumentException("Illegal file path " + to);
            }
            
            // The GDG test uses the client name, while validateGDGBase gets the converted absolute
            // path, where the base is found at the last separator before "G".
            if (isGDGVersion(newPath)) {
                validateGDGBase(to.toString(), dataLib);
            }
            
            String toPathStr = to.toString();
            String tapeLibRoot = getTapeLibraryRoot(toPathStr);
            boolean isTapeLibraryFile = (tapeLibRoot != null);
            
            // An existing destination is replaced without asking when it has no DCB entry or
            // overwrite is true; otherwise the call fails with an IOException whose message starts
            // with "FILE_EXISTS:".
            if(Files.exists(to)) {
                String dsn = getDsnFromPath(to, dataLib, tapeLibRoot);
                boolean dcbExists = DCBDB.exists(dsn, toPathStr, isTapeLibraryFile);
                if(!dcbExists || (overwrite != null && overwrite)) {
                    Files.delete(to);
                } else {
                    throw new IOException("FILE_EXISTS: Destination file already exists: " + newPath);
                }
            }
            
            // Creates any missing folders so a copy can go to a new nested path.
            Path parent = to.getParent();
            if(!Files.exists(parent) || !Files.isDirectory(parent)) {
                Files.createDirectories(parent);
            }
            // createFile fails if something recreated the destination after the delete above; the
            // copy then overwrites this empty file.
            Files.createFile(to);
            Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
            // The copy's modified time is set to now so listings show when the copy was made.
            FileTime now = FileTime.fromMillis(System.currentTimeMillis());
            Files.setLastModifiedTime(to, now);
            
            // Only the source's stored DCB is needed; this COBOLFile is never opened.
            COBOLFile oldFile = getCOBOLFile(from.toString());
            DCB oldDCB = oldFile.getDCB();
            
            String dsn = getDsnFromPath(to, dataLib, tapeLibRoot);
            DCB newDCB = DCBFactory.getInstance(dsn, toPathStr, true, isTapeLibraryFile);
            newDCB.setDatasetNamePath(toPathStr);
            // A protocol the new DCB rejects is skipped, keeping whatever protocol getInstance
            // gave it, while the remaining fields are still copied.
            try {
                newDCB.setProtocol(oldDCB.getProtocol());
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
            // The path field keeps the client's newPath as given, GDG form included, while
            // datasetNamePath holds the absolute file path.
            newDCB.setPath(newPath.toString()); 
            newDCB.saveDCB();
            newDCB.unlockDCB();
            oldDCB.unlockDCB();
        } else {
            throw new IllegalArgumentException("The file to copy was not found.");
        }
    }

    /**
     * Deletes a file, then removes its DCB entry and logs the deletion, naming the user when the
     * request carries one. A missing file raises IllegalArgumentException; Files.delete also fails
     * on a non-empty directory, and then the DCB is left in place.
     */
    @Override
    public void delete(String filePath, HttpHeaders httpHeaders, HttpServletRequest request) throws IOException {
        securityService.checkAlterAccess(filePath, httpHeaders, request);
        String dataLib = getDataLib();
        Path path = Paths.get(dataLib, filePath);
        if(!isSecurePath(path)) {
            throw new IllegalArgumentException("Illegal file path " + filePath);
        }
        if(path.toFile().exists()) {
            Files.delete(path);
            
            String pathStr = path.toString();
            String tapeLibRoot = getTapeLibraryRoot(pathStr);
            boolean isTapeLibraryFile = (tapeLibRoot != null);
            // The dataset name is derived as in copy, from the tape library root or from the
            // parent folder and file name.
            String dsn = getDsnFromPath(path, dataLib, tapeLibRoot);
            DCB dcb = DCBFactory.getInstance(dsn, filePath, true, isTapeLibraryFile);
            dcb.deleteDCB();
            String userName = securityService.getUserNameFromRequest(httpHeaders, request);
            if(userName != null) {
                EBP.log(true, "HCI001I", new Object[] {"File " + filePath + " deleted by " + userName + "."});
            } else {
                EBP.log(true, "HCI001I", new Object[] {"File " + filePath + " deleted."});
            }
        } else {
            throw new IllegalArgumentException("The file to delete was not found.");
        }
    }
    
    /**
     * Returns either a page of formatted records or the whole file as text. Records are used only
     * when DCB mode is the database and the file has a DCB entry; any other file is decoded in
     * full with the default job charset, and start, size, search and hidden rows are then ignored.
     */
    @Override
    public DownloadFileResponseDTO download(DownloadFileRequestDTO request, HttpHeaders httpHeaders, HttpServletRequest httpRequest) throws IOException {
        String filePath = request.getFilePath();
        securityService.checkReadAccess(filePath, httpHeaders, httpRequest);
        
        Integer startRow = request.getStart();
        Integer pageSize = request.getSize();
        SearchFileDTO searchCriteria = request.getSearchFile();
        // A null set becomes empty so later contains checks need no null test.
        Set<Integer> hiddenRows = (request.getHiddenRows() != null) ? request.getHiddenRows() : Collections.emptySet();
        
        String dataLib = getDataLib();
        Path path = Paths.get(dataLib, filePath);
        if(!isSecurePath(path)) {
            throw new IllegalArgumentException("Illegal file path " + path);
        }

        if(path != null && path.toFile().exists()) {
            DownloadFileResponseDTO response = new DownloadFileResponseDTO();
            response.setName(path.toFile().getName());
            
            String pathStr = path.toString();
            String tapeLibRoot = getTapeLibraryRoot(pathStr);
            boolean isTapeLibraryFile = (tapeLibRoot != null);
            String dsn = getDsnFromPath(path, dataLib, tapeLibRoot);
            
            boolean dcbExists = false;
            if(DCBFactory.isModeDcbDB()) {
                dcbExists = DCBDB.exists(dsn, pathStr, isTapeLibraryFile);
            } 
            if(dcbExists) {
                processCobolFile(path, startRow, pageSize, searchCriteria, hiddenRows, response);
            } else {
                // Read all bytes from the file using the default job charset
                String content = new String(Files.readAllBytes(path), EBPConfig.getDefaultJobCharset());
                response.setContent(content);
            }
            
            return response;
        } else {
            throw new IllegalArgumentException("File not found.");
        }
    }
    
    /**
     * Reads the file from the start and fills the response with one FileRecordDTO per visible row:
     * its printable text plus two sub-rows holding the high and low hex digits of each byte. Row
     * numbers count every record from 1, while count counts only rows that are not hidden and
     * match the search, so startRow is a zero-based offset into the filtered rows. With startRow
     * 10, pageSize 5 and no filters, rows 11 to 15 are returned.
     */
    private void processCobolFile(Path path, Integer startRow, Integer pageSize, SearchFileDTO searchCriteria, Set<Integer> hiddenRows, DownloadFileResponseDTO response) throws IOException {
        List<FileRecordDTO> records = new ArrayList<>();
        // This separate DCB is loaded only to report the maximum record length at the end; the
        // records are read through the COBOLFile from getCOBOLFile.
        DCB dcb = DCBFactory.getInstance();
        dcb.setDatasetNamePath(path.toString());
        if(isPathInTapeLibrary(path.toString())) {
            dcb.setTapeDCB();
        }
        dcb.loadDCB(false);

        COBOLFile cobolFile = getCOBOLFile(path.toString());
        cobolFile.open(COBOLFile.Mode.READ);
        try {
            Integer rowNumber = 1;
            Integer count = 0;

            byte[] record = cobolFile.read();
            // Paging ends the loop only when both startRow and pageSize are given; if either is
            // null every record is read and returned.
            while (record != null && (pageSize == null || startRow == null || records.size() < pageSize)) {
                // Process the record into different representations
                String[] recordData = processRecord(record);
                String recordString = recordData[0];           // Basic string representation
                String recordHighBytes = recordData[1];        // Hex high bytes
                String recordLowBytes = recordData[2];         // Hex low bytes
                
                // Apply search filter if provided
                boolean matched = false;
                if (searchCriteria != null) {
                    String search = searchCriteria.getSearch();
                    String replace = searchCriteria.getReplace();
                    Integer searchStartIndex = searchCriteria.getStartIndex();
                    Integer searchEndIndex = searchCriteria.getEndIndex();
                    Boolean replaceAll = searchCriteria.getReplaceAll();
                    
                    // Record "ABCDEF" with start 1 and end 3 gives "BCD", as the end index is
                    // inclusive; start 1 with end 10 or null falls to the second case and gives
                    // "BCDEF"; both null uses the whole record. Any other mix, such as a start
                    // past the record or only an end, leaves the empty string, which only a
                    // pattern like "*" matches.
                    String substringToMatch = "";
                    // Extract the substring for matching based on search position
                    if (searchStartIndex != null && searchStartIndex < recordString.length() &&
                        searchEndIndex != null && searchEndIndex < recordString.length() &&
                        searchEndIndex > searchStartIndex) {
                        // When within bounds and end > start, get substring between indices
                        int start = Math.min(searchStartIndex, recordString.length());
                        int end = Math.min(searchEndIndex + 1, recordString.length());
                        substringToMatch = recordString.substring(start, end);
                    } else if (searchStartIndex != null && searchStartIndex < recordString.length()) {
                        // When only start is specified, get substring from start onwards
                        int start = Math.min(searchStartIndex, recordString.length());
                        substringToMatch = recordString.substring(start);
                    } else if (searchStartIndex == null && searchEndIndex == null) {
                        // When neither start nor end is specified, use the whole record
                        substringToMatch = recordString;
                    }
                    
                    // Check if pattern matches
                    matched = FilenameUtils.wildcardMatch(substringToMatch.toUpperCase(), search.toUpperCase());
                    
                    // Replacement here changes only the returned view, never the file, and needs a
                    // match, replace text, replaceAll set and a search of at least three
                    // characters; the hex lines are rebuilt only when the text actually changed.
                    if (matched && replace != null && search.length() >= 3 && Boolean.TRUE.equals(replaceAll)) {
                        String originalString = recordString;
                        recordString = replaceInRange(recordString, search, replace, searchStartIndex, searchEndIndex);
                        if(!originalString.equals(recordString)) {
                            String[] updatedRecordData = generateHexFromString(recordString);
                            recordHighBytes = updatedRecordData[0];
                            recordLowBytes = updatedRecordData[1];
                        }
                    }
                }
                
                // hiddenRows holds 1-based row numbers of the whole file, so hiding a row does not
                // renumber the rows after it.
                if (!hiddenRows.contains(rowNumber) && (searchCriteria == null || matched)) {
                    if (startRow == null || count >= startRow) {
                        FileRecordDTO fileRecord = new FileRecordDTO();
                        fileRecord.setRowNumber(rowNumber);
                        fileRecord.setRecord(recordString);
                        
                        // Create subrows for high and low bytes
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
                    // count grows for every visible matching row, including those before startRow
                    // that are skipped.
                    count++;
                }
                rowNumber++;
                record = cobolFile.read();
            }

            response.setRecords(records);
            response.setMaxRecordLength(dcb.getRecordMaximum());
        } finally {
            // The file is closed even when a read or a search fails midway.
            cobolFile.close();
        }
    }

    /**
     * Turns a row's two hex sub-rows back into bytes, taking position i of the high line and of
     * the low line as the two digits of byte i; high "4F" with low "1A" gives 0x41 and 0xFA. A
     * pair that is not valid hex becomes a space byte 0x20. The byte count follows the high line's
     * length, and sub-row 0 must be the high line, the order processCobolFile builds.
     */
    private byte[] reconstructRecordFromHex(FileRecordDTO recordDTO) {
        // Get the high and low bytes from the subrows
        String highOrder = recordDTO.getSubRows().get(0).getRecord().toUpperCase();
        String lowOrder = recordDTO.getSubRows().get(1).getRecord().toUpperCase();
        
        // Initialize byte array with same length as high/low order strings
        int length = highOrder.length();
        byte[] result = new byte[length];
        
        for (int i = 0; i < length; i++) {
            try {
                // Combine the first bytes from high and low order to form a hex byte
                String hexByte = String.valueOf(highOrder.charAt(i)) + lowOrder.charAt(i);
                // Convert hex to decimal and then to byte
                result[i] = (byte) Integer.parseInt(hexByte, 16);
            } catch (NumberFormatException e) {
                // In case of any hex parsing error, fill with space character
                result[i] = (byte) 0x20; // Space character
            }
        }
        
        return result;
    }
    
    /**
     * Builds the high and low hex lines for text, one digit per character in each; "Az" gives "47"
     * and "1A", as 'A' is 0x41 and 'z' is 0x7A.
     */
    private String[] generateHexFromString(String text) {
        StringBuilder highBytes = new StringBuilder(text.length());
        StringBuilder lowBytes = new StringBuilder(text.length());
        
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String hex = String.format("%02X", (int)c);
            // First char is high byte, second char is low byte
            highBytes.append(hex.charAt(0));
            lowBytes.append(hex.charAt(1));
        }
        
        return new String[] { highBytes.toString(), lowBytes.toString() };
    }
    
    /**
     * Replaces every occurrence of target ignoring case, e.g. "abcABC" with "b" to "x" gives
     * "axcAxC". Pattern.quote makes regex characters such as '.' or '*' in target literal, and
     * quoteReplacement does the same for '$' and '\' in the replacement. Any null argument returns
     * source unchanged.
     */
    private String replaceIgnoreCase(String source, String target, String replacement) {
        if (source == null || target == null || replacement == null) {
            return source;
        }
        // Escape regex special characters in the target string
        // and handle replacement string for regex
        return source.replaceAll("(?i)" + Pattern.quote(target), 
                                 Matcher.quoteReplacement(replacement));
    }
    
    /**
     * Processes a record and returns three string representations:
     * [0] = Regular string with non-printable chars replaced by '.'
     * [1] = String with high nibble hex values
     * [2] = String with low nibble hex values
     */
    private String[] processRecord(byte[] record) {
        // Initialize the three StringBuilders for processing
        StringBuilder recordString = new StringBuilder();
        StringBuilder recordHighBytes = new StringBuilder();
        StringBuilder recordLowBytes = new StringBuilder();
        
        // Process each byte of the record
        for (int i = 0; i < record.length; i++) {
            // Convert byte to hex representation
            int value = record[i] & 0xFF;  // Convert negative values to positive
            // value is 0 to 255 after masking; toHexString gives lower-case digits without
            // padding, so 0x0A yields "a", padded below to "0a".
            String hex = Integer.toHexString(value);
            
            // Ensure hex string is 2 chars long (pad with leading zero if needed)
            String hexValue = (hex.length() == 1) ? "0" + hex : hex;
            
            // Process for the readable string representation
            if (isNonPrintableChar(hexValue)) {
                recordString.append('.');  // Replace non-printable with '.'
            } else {
                // The character's code point is the byte value itself, so 0x41 shows as 'A' and
                // 0xE9 as 'é'; the DCB charset plays no part in this view.
                recordString.append((char) Integer.parseInt(hexValue, 16));
            }
            
            // Append high and low nibbles separately
            recordHighBytes.append(hexValue.charAt(0));
            // Digits stay lower case while building, as isNonPrintableChar expects, and are
            // upper-cased only on return.
            recordLowBytes.append(hexValue.charAt(1));
        }
        
        // Return all three representations
        return new String[]{
            recordString.toString(),
            recordHighBytes.toString().toUpperCase(),
            recordLowBytes.toString().toUpperCase()
        };
    }
    
    /**
     * Checks if a hex character is non-printable
     */
    private boolean isNonPrintableChar(String hexValue) {
        // With two lower-case hex digits on both sides, string order equals numeric order, since
        // digits sort before letters: "1f" is below "20". Values below 0x20, and 0x7F, 0xA0 and
        // 0xAD, are shown as '.'.
        return hexValue.compareTo("20") < 0 || 
               hexValue.compareTo("7f") == 0 || 
               hexValue.compareTo("a0") == 0 || 
               hexValue.compareTo("ad") == 0 || 
               hexValue.compareTo("ff") > 0;
    }

    /**
     * Returns the file itself for the caller to stream, after a read access check. Unlike
     * download, a missing file gives null instead of an exception, and the download is logged only
     * when a user name is known.
     */
    @Override
    public File downloadFile(String filePath, HttpHeaders httpHeaders, HttpServletRequest request) throws IOException {
        securityService.checkReadAccess(filePath, httpHeaders, request);
        String dataLib = getDataLib();
        Path path = Paths.get(dataLib, filePath);
        if(!isSecurePath(path)) {
            throw new IllegalArgumentException("Illegal file path " + filePath);
        }
        if(path != null && path.toFile().exists()) {
            String userName = securityService.getUserNameFromRequest(httpHeaders, request);
            if(userName != null) {
                EBP.log(true, "HCI924I", new Object[] {userName, filePath});
            }
            return path.toFile();
        } else {
            return null;
        }
    }

    /**
     * Normalizes the path and accepts it only when it lies under the normalized data library, both
     * by path elements and by string prefix, is at most 255 characters long and contains no "..",
     * "./" or ".\" after normalizing. The element test rejects "/data2/x" for a library "/data",
     * which the string prefix alone would allow; "/data/../etc" normalizes to "/etc" and fails
     * both. Names with two dots inside, such as "A..B", are rejected as well.
     */
    private boolean isSecurePath(Path filePath) throws IOException {
        Path normalizedPath = filePath.normalize();
        String dataLib = getDataLib();
        Path dataLibPath = Path.of(dataLib).normalize();
        String normalizedStr = normalizedPath.toString();
        String dataLibStr = dataLibPath.toString();
        return
            normalizedPath.startsWith(dataLibPath) && 
            normalizedStr.startsWith(dataLibStr) &&
            normalizedStr.length() <= 255 &&
            !normalizedStr.contains("..") && 
            !normalizedStr.contains("./") && 
            !normalizedStr.contains(".\\");
    }

    @SuppressWarnings("unused")
    private boolean containsSymlinks(Path path) throws IOException {
        File file = path.toFile();
        return !file.getCanonicalPath().equals(file.getAbsolutePath());
    }

    /**
     * Counts the records of a DCB-backed file, or with a search only those whose text matches it;
     * a file without a DCB entry counts as 0, and a missing file raises IllegalArgumentException.
     * Hidden rows are not excluded here.
     */
    @Override
    public Long getNumberOfRecords(DownloadFileRequestDTO request, HttpHeaders httpHeaders, HttpServletRequest httpRequest) throws IOException {
        securityService.checkReadAccess(request.getFilePath(), httpHeaders, httpRequest);
        String dataLib = getDataLib();
        Path path = Paths.get(dataLib, request.getFilePath());
        if(!isSecurePath(path)) {
            throw new IllegalArgumentException("Illegal file path " + path);
        }
        if(path != null && path.toFile().exists()) {
            String pathStr = path.toString();
            String tapeLibRoot = getTapeLibraryRoot(pathStr);
            boolean isTapeLibraryFile = (tapeLibRoot != null);
            String dsn = getDsnFromPath(path, dataLib, tapeLibRoot);
            boolean dcbExists = DCBDB.exists(dsn, pathStr, isTapeLibraryFile);

            if(dcbExists) {
                // Initialize DCB
                DCB dcb = DCBFactory.getInstance();
                dcb.setDatasetNamePath(pathStr);
                if(isTapeLibraryFile) {
                    dcb.setTapeDCB();
                }
                dcb.loadDCB(false);

                // Open the COBOL file
                COBOLFile cobolFile = getCOBOLFile(pathStr);
                cobolFile.open(COBOLFile.Mode.READ);
                try {
                    long rowNumber = 0L;
                    // Prepare for search filtering if searchFile is provided
                    String searchPattern = null;
                    Integer searchStartIndex = null;
                    Integer searchEndIndex = null;
                    boolean hasSearch = false;
                    if (request.getSearchFile() != null) {
                        hasSearch = true;
                        // The pattern is upper-cased once, since matchesSearchCriteria compares it
                        // against an upper-cased record.
                        searchPattern = request.getSearchFile().getSearch().toUpperCase();
                        searchStartIndex = request.getSearchFile().getStartIndex();
                        searchEndIndex = request.getSearchFile().getEndIndex();
                    }
                    byte[] record;
                    while ((record = cobolFile.read()) != null) {
                        if (!hasSearch) {
                            rowNumber++;
                        } else {
                            // Convert record to string for matching
                            String recordString = getRecordString(record);
                            // Determine substring to match based on start and end indices
                            if (matchesSearchCriteria(recordString, searchPattern, searchStartIndex, searchEndIndex)) {
                                rowNumber++;
                            }
                        }
                    }
                    return rowNumber;
                } finally {
                    cobolFile.close();
                }
            }
            return 0L;
        } else {
            throw new IllegalArgumentException("File not found.");
        }
    }

    /**
     * Picks the part of the record to test: from start up to but not including end when both are
     * valid and end is greater; from start to the end when only start is valid; the whole record
     * when start is null or past the end. "ABCDEF" with start 1 and end 3 tests "BC".
     * searchPattern must already be upper case.
     */
    private boolean matchesSearchCriteria(String recordString, String searchPattern, Integer searchStartIndex, Integer searchEndIndex) {
        String searchSubstring;
        if (searchStartIndex != null && searchStartIndex < recordString.length()) {
            if (searchEndIndex != null && searchEndIndex < recordString.length() && searchEndIndex > searchStartIndex) {
                searchSubstring = recordString.substring(searchStartIndex, searchEndIndex);
            } else {
                searchSubstring = recordString.substring(searchStartIndex);
            }
        } else {
            searchSubstring = recordString;
        }
        return FilenameUtils.wildcardMatch(searchSubstring.toUpperCase(), searchPattern);
    }

    /**
     * Replaces the whole content of an existing file with the given text, written as UTF-8 by
     * Files.writeString; a missing file stays absent and no error is raised. The DCB is not
     * touched.
     */
    @Override
    public void save(SaveFileDTO saveFile, HttpHeaders httpHeaders, HttpServletRequest request) throws IOException {
        securityService.checkUpdateAccess(saveFile.getFilePath(), httpHeaders, request);
        String dataLib = getDataLib();
        Path path = Paths.get(dataLib, saveFile.getFilePath());
        if(!isSecurePath(path)) {
            throw new IllegalArgumentException("Illegal file path " + path);
        }
        File file = path.toFile();
        if (file.exists()) {
            Files.writeString(path, saveFile.getFileContent(), StandardOpenOption.TRUNCATE_EXISTING);
        }
    }

    /**
     * Writes edited rows back into a DCB-backed file. The original is read in order and copied
     * into path + ".cpy": records before each edited row are copied, an edited row is written from
     * its hex sub-rows, a deleted one is skipped, and a row with no number is inserted at the
     * current position. Edited rows must come in ascending row order. With replaceAll in the
     * search, every copied non-hidden record also goes through replaceInRange. A backup is taken
     * first and its name returned for undo.
     */
    @Override
    public ApplyFileActionResponseDTO saveFileRecords(SaveFileRecordsDTO saveFileRecords, HttpHeaders httpHeaders, HttpServletRequest request) throws IOException {
        securityService.checkUpdateAccess(saveFileRecords.getFilePath(), httpHeaders, request);
        String dataLib = getDataLib();
        Path path = Paths.get(dataLib, saveFileRecords.getFilePath());
        if(!isSecurePath(path)) {
            throw new IllegalArgumentException("Illegal file path " + path);
        }

        // Any ".cpy" left from an earlier run is removed so the temporary file starts empty.
        Path tmpPath  = Paths.get(path + ".cpy");
        if(Files.exists(tmpPath)) {
            Files.delete(tmpPath);
        }
        Files.createFile(tmpPath);
        // The backup is taken before anything is written; it is null only when the original does
        // not exist.
        Path backupPath = createBackupForUndo(path);

        // A file without a DCB entry is left unchanged, yet the response still names the backup.
        if(path != null && path.toFile().exists() && tmpPath.toFile().exists()) {
            String pathStr = path.toString();
            String tapeLibRoot = getTapeLibraryRoot(pathStr);
            boolean isTapeLibraryFile = (tapeLibRoot != null);
            String dsn = getDsnFromPath(path, dataLib, tapeLibRoot);
            boolean dcbExists = DCBDB.exists(dsn, pathStr, isTapeLibraryFile);
            if(dcbExists) {
                DCB dcb = DCBFactory.getInstance();
                dcb.setDatasetNamePath(pathStr);
                if(isTapeLibraryFile) {
                    dcb.setTapeDCB();
                }
                dcb.loadDCB(true);

                COBOLFile cobolFile = null;
                COBOLFile cobolFileTmp = null;
                try {
                    cobolFile = getCOBOLFile(pathStr);
                    cobolFile.open(COBOLFile.Mode.READ);
        
                    // The temporary file gets its own DCB with the original's record layout, as
                    // built by getTmpDCB.
                    cobolFileTmp = new COBOLFile(getTmpDCB(cobolFile, tmpPath));
                    cobolFileTmp.open(COBOLFile.Mode.REMOVEWRITE);
        
                    Boolean writeError = false;
        
                    // Extract search and replace parameters if available
                    String search = null;
                    String replace = null;
                    Integer searchStartIndex = null;
                    Integer searchEndIndex = null;
                    if(saveFileRecords.getSearchFile() != null && saveFileRecords.getSearchFile().getReplaceAll()) {
                        search = saveFileRecords.getSearchFile().getSearch();
                        replace = saveFileRecords.getSearchFile().getReplace();
                        searchStartIndex = saveFileRecords.getSearchFile().getStartIndex();
                        searchEndIndex = saveFileRecords.getSearchFile().getEndIndex();
                    }
        
                    // rowNumber counts original records already consumed, from 0, while DTO row
                    // numbers start at 1, so row N is the next record when rowNumber equals N - 1.
                    // With rows 3 and 5 edited in a six-record file: the first loop copies rows 1
                    // and 2, row 3 is written from hex, the catch-up loop copies row 4, row 5 is
                    // written, and the final loop copies row 6.
                    Integer rowNumber = 0;
                    byte[] record = cobolFile.read();
        
                    // Determine starting index
                    Integer startingIndex = 0;
                    // The first DTO sets how many leading records are copied; when it is a new
                    // record with no row number, nothing is copied ahead of it.
                    if (saveFileRecords.getRecords().get(0).getRowNumber() != null) {
                        startingIndex = saveFileRecords.getRecords().get(0).getRowNumber() - 1;
                    }
        
                    // Process records before the starting index
                    while (record != null && startingIndex > rowNumber) {
        
                        // Perform replace-all if applicable
                        if (search != null && replace != null) {
                            String recordStr = new String(record, dcb.getCharset());
                            recordStr = replaceInRange(recordStr, search, replace, searchStartIndex, searchEndIndex);
                            record = recordStr.getBytes(dcb.getCharset());
                        }
        
                        if (!cobolFileTmp.write(record)) {
                            writeError = true;
                            break;
                        }
        
                        rowNumber++;
                        record = cobolFile.read();
                    }
        
                    // Process updated records
                    for (FileRecordDTO recordDTO : saveFileRecords.getRecords()) {
                        // No original record is consumed, so rowNumber stays put and the next
                        // original follows the inserted row.
                        if (recordDTO.getRowNumber() == null) {
                            // Write new record from hex representation
                            byte[] newRecord = reconstructRecordFromHex(recordDTO);
                            if (!cobolFileTmp.write(newRecord)) {
                                writeError = true;
                                break;
                            }
                        } else {
                            // Write records that haven't changed until the updated record row
                            while (record != null && (recordDTO.getRowNumber() - 1) > rowNumber) {
                                // Perform replace-all if applicable
                                if (search != null && replace != null) {
                                    String recordStr = new String(record, dcb.getCharset());
                                    recordStr = replaceInRange(recordStr, search, replace, searchStartIndex, searchEndIndex);
                                    record = recordStr.getBytes(dcb.getCharset());
                                }
                                if (!cobolFileTmp.write(record)) {
                                    writeError = true;
                                }
                                rowNumber++;
                                record = cobolFile.read();
                            }
        
                            // Handle hidden rows
                            if (saveFileRecords.getHiddenRows().contains(rowNumber + 1)) {
                                while (record != null && saveFileRecords.getHiddenRows().contains(rowNumber + 1)) {
                                    if (!cobolFileTmp.write(record)) {
                                        writeError = true;
                                    }
                                    rowNumber++;
                                    record = cobolFile.read();
                                }
        
                                // The DTO is applied only if its row directly follows the hidden
                                // run.
                                if ((recordDTO.getRowNumber() - 1) == rowNumber) {
                                    // A deleted row still consumes its original record, which is
                                    // simply not written.
                                    if (!recordDTO.getDeleted()) {
                                        byte[] recordToWrite = reconstructRecordFromHex(recordDTO);
                                        if (!cobolFileTmp.write(recordToWrite)) {
                                            writeError = true;
                                            break;
                                        }
                                        rowNumber++;
                                        record = cobolFile.read();
                                    } else {
                                        // Skip the deleted record
                                        rowNumber++;
                                        record = cobolFile.read();
                                    }
                                }
                            } else {
                                // Handle non-hidden rows
                                if ((recordDTO.getRowNumber() - 1) == rowNumber) {
                                    if (!recordDTO.getDeleted()) {
                                        byte[] recordToWrite = reconstructRecordFromHex(recordDTO);
                                        if (!cobolFileTmp.write(recordToWrite)) {
                                            writeError = true;
                                            break;
                                        }
                                        rowNumber++;
                                        record = cobolFile.read();
                                    } else {
                                        // Skip the deleted record
                                        rowNumber++;
                                        record = cobolFile.read();
                                    }
                                }
                            }
                        }
                    }
        
                    // Write remaining records
                    while (record != null) {
                        // Perform replace-all if applicable
                        if (search != null && replace != null) {
                            String recordStr = new String(record, dcb.getCharset());
                            recordStr = replaceInRange(recordStr, search, replace, searchStartIndex, searchEndIndex);
                            record = recordStr.getBytes(dcb.getCharset());
                        }
        
                        if (!cobolFileTmp.write(record)) {
                            writeError = true;
                            break;
                        }
        
                        rowNumber++;
                        record = cobolFile.read();
                    }
        
                    // Replaces the original with the temporary file, or throws if any write
                    // failed.
                    applyChangesToFile(cobolFile, cobolFileTmp, path, tmpPath, writeError);
                    
                } catch(IOException ex) {
                    // When the original is gone, deleted before a failed rename, the backup is
                    // kept, as it is then the only copy of the data.
                    if (backupPath != null && Files.exists(path)) {
                        unlockAndDeleteFile(backupPath);
                    }
                    throw ex;
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Operation interrupted", ex);
                } finally {
                    safeClose(cobolFile);
                    safeClose(cobolFileTmp);
                }
            }
        }
        ApplyFileActionResponseDTO response = new ApplyFileActionResponseDTO();
        if (backupPath != null) {
            response.setBackupFileName(backupPath.toString());
        }
        return response;
    }
   
    /**
     * Replaces all case-insensitive occurrences of a string within a specified range
     * 
     * @param recordStr The original string to modify
     * @param search The text to search for (can include * wildcards)
     * @param replace The text to replace with
     * @param startIndex The start position (inclusive)
     * @param endIndex The end position (inclusive)
     * @return The modified string
     */
    private String replaceInRange(String recordStr, String search, String replace, Integer startIndex, Integer endIndex) {
        if (recordStr == null || search == null || replace == null) {
            return recordStr;
        }
        
        // Handle wildcard searches - remove * characters for the actual match
        String actualSearchPattern = search;
        // Only a pattern wrapped in '*' on both sides is unwrapped: "*ABC*" replaces the literal
        // "ABC", while "*ABC" or "A?C" are replaced as literal text, wildcard characters included.
        if (search.startsWith("*") && search.endsWith("*")) {
            actualSearchPattern = search.substring(1, search.length() - 1);
        }
        
        // If no valid start/end range is given, replace from the start index or in the entire string
        if (startIndex == null || endIndex == null || 
            startIndex >= recordStr.length() || endIndex >= recordStr.length() || 
            endIndex <= startIndex) {
            // Without a usable range, a valid start limits the replace to the text from start on:
            // "abcABC" with search "c", replace "x", start 3 and no end gives "abcABx".
            if (startIndex != null && startIndex < recordStr.length()) {
                // Replace from startIndex to end of string
                int start = Math.min(startIndex, recordStr.length());
                String beforeStart = recordStr.substring(0, start);
                String afterStart = recordStr.substring(start);
                String replacedAfterStart = replaceIgnoreCase(afterStart, actualSearchPattern, replace);
                return beforeStart + replacedAfterStart;
            } else {
                // Replace in the whole string
                return replaceIgnoreCase(recordStr, actualSearchPattern, replace);
            }
        }
        
        // Bounds checking - ensure indices are within the record length
        int start = Math.min(startIndex, recordStr.length());
        // The end index is inclusive: "abcabc" with search "bc", replace "XY", start 0 and end 2
        // replaces only in "abc" and gives "aXYabc". Replacement text of another length changes
        // the record's length.
        int end = Math.min(endIndex + 1, recordStr.length()); // +1 because endIndex is inclusive
        
        // Split the string into three parts: before range, range, and after range
        String beforeRange = recordStr.substring(0, start);
        String rangeContent = recordStr.substring(start, end);
        String afterRange = recordStr.substring(end);
        
        // Replace all case-insensitive occurrences within the range
        String replacedRangeContent = replaceIgnoreCase(rangeContent, actualSearchPattern, replace);
        
        // Rebuild the string
        return beforeRange + replacedRangeContent + afterRange;
    }
    
    /**
     * Saves the given records to "<id>.clip" in the data library with Java serialization and
     * returns the id, or null after printing the error when the file cannot be written.
     */
    private String storeRecords(List<byte[]> records) {
        String dataLib = getDataLib();

        // Generate a random clipboard ID and remove invalid filename characters
        String clipboardId = UUID.randomUUID().toString();
        // A random UUID holds only hex digits and hyphens, so this replace leaves it as is; the id
        // then passes the pattern that getRecords requires.
        clipboardId = clipboardId.replaceAll("[^a-zA-Z0-9\\-]", "_");

        Path clipboardPath = Paths.get(dataLib, clipboardId + ".clip");
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(clipboardPath.toFile()))) {
            // Ensure the list is serializable
            ArrayList<byte[]> serializableRecords = new ArrayList<>(records);
            oos.writeObject(serializableRecords);
        } catch (IOException e) {
            System.err.println("Failed to write clipboard file: " + e.getMessage());
            return null;
        }

        return clipboardId;
    }
    
    /**
     * Reads back a clip written by storeRecords. The id may hold only letters, digits, '_' and
     * '-', so it names a file directly in the data library; any other id, a missing file or a read
     * failure gives an empty list.
     */
    private List<byte[]> getRecords(String clipboardId) {
        String dataLib = getDataLib();
        if (clipboardId == null || !clipboardId.matches("[a-zA-Z0-9_\\-]+")) {
            return Collections.emptyList();
        }
        Path clipboardPath = Paths.get(dataLib, clipboardId + ".clip");
        if (!Files.exists(clipboardPath)) {
            return Collections.emptyList();
        }
        try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(clipboardPath.toFile()))) {
            // Read the object and cast it back to List<byte[]>
            @SuppressWarnings("unchecked")
            List<byte[]> records = (List<byte[]>) ois.readObject();
            return records;
        } catch (IOException | ClassNotFoundException e) {
            System.err.println("Failed to read clipboard file: " + e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Tests only whether the clip file exists; getRecords still checks the id before reading.
     */
    private boolean hasClipboard(String clipboardId) {
        String dataLib = getDataLib();
        if(clipboardId == null) {
            return false;
        }
        Path clipboardPath = Paths.get(dataLib, clipboardId + ".clip");
        return Files.exists(clipboardPath);
    }

    /**
     * A failed delete is logged, not thrown, so a paste that already wrote its records still
     * succeeds.
     */
    private void deleteClipboard(String clipboardId) {
        String dataLib = getDataLib();
        Path clipboardPath = Paths.get(dataLib, clipboardId + ".clip");
        
        if (Files.exists(clipboardPath)) {
            try {
                Files.delete(clipboardPath);
            } catch (IOException e) {
                EBP.log(true, "HCI001E", new Object[] {"Could not delete clipboard file " + clipboardPath + ". " + e.getMessage()});
            }
        }
    }

    /**
     * Deletes ".clip" files directly in the data library whose modified time is older than
     * maxAgeMillis before now; with 3600000 that is anything over an hour old. Files whose time
     * cannot be read are kept, and a failed delete is logged while the rest go on.
     */
    @Override
    public void cleanupOldClipboards(long maxAgeMillis) throws IOException {
        String dataLib = getDataLib();
        long cutoffTime = System.currentTimeMillis() - maxAgeMillis;
        try (Stream<Path> stream = Files.list(Paths.get(dataLib))) {
            stream
                .filter(path -> path.toString().endsWith(".clip"))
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
                        EBP.log(true, "HCI001E", new Object[] {"Could not delete clipboard file " + path + ". " + e.getMessage()});
                    }
                });
        }
    }

    /**
     * Same age rule for backups, matching any entry whose path contains ".bak.". Only direct
     * entries of the data library are examined, not subfolders.
     */
    @Override
    public void cleanupOldBackupFiles(long maxAgeMillis) throws IOException {
        String dataLib = getDataLib();
        long cutoffTime = System.currentTimeMillis() - maxAgeMillis;
        try (Stream<Path> stream = Files.list(Paths.get(dataLib))) {
            stream
                .filter(path -> path.toString().contains(".bak."))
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
                        EBP.log(true, "HCI001E", new Object[] {"Could not delete backup file " + path + ". " + e.getMessage()});
                    }
                });
        }
    }

    /**
     * Copies the file to "<path>.bak.<current millis>" beside it and returns that path, or null
     * when the original does not exist. REPLACE_EXISTING lets a second backup in the same
     * millisecond overwrite the first.
     */
    private Path createBackupForUndo(Path originalPath) throws IOException {
        if (!Files.exists(originalPath)) {
            return null;
        }
        
        // Create backup file name with timestamp
        String timestamp = String.valueOf(System.currentTimeMillis());
        Path backupPath = Paths.get(originalPath + ".bak." + timestamp);
        
        // Copy the original file to the backup location
        Files.copy(originalPath, backupPath, StandardCopyOption.REPLACE_EXISTING);
        
        return backupPath;
    }

    /**
     * Undoes an edit by moving a backup over the file. The target is checked with isSecurePath and
     * the backup with isBackupPath, and the backup must exist. The move consumes the backup, so
     * each backup can be restored once. The DCB is not changed.
     */
    @Override
    public void restoreBackupFile(RestoreBackupFileDTO restoreBackup, HttpHeaders httpHeaders, HttpServletRequest request) throws IOException {
        securityService.checkUpdateAccess(restoreBackup.getFilePath(), httpHeaders, request);
        
        String dataLib = getDataLib();
        Path currentPath = Paths.get(dataLib, restoreBackup.getFilePath());
        if (!isSecurePath(currentPath)) {
            throw new IllegalArgumentException("Illegal file path " + currentPath);
        }
        Path backupPath = Paths.get(restoreBackup.getBackupFileName());
        if (!isBackupPath(backupPath)) {
            throw new IllegalArgumentException("Illegal file path " + backupPath);
        }
        
        if (!Files.exists(backupPath)) {
            throw new IOException("Backup file for undo operation not found");
        }
        
        // Restore the original file from backup
        try {
            // First, unlock/delete the current file
            unlockAndDeleteFile(currentPath);
            
            // Then move the backup file to the original location
            Files.move(backupPath, currentPath, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IOException("Failed to perform undo operation: " + e.getMessage(), e);
        }
    }
    
    /**
     * Deletes each named backup in list order; an invalid name stops the loop with
     * IllegalArgumentException after earlier files are already gone. A null or empty request does
     * nothing, and the result of each delete is not checked.
     */
    @Override
     public void deleteBackupFiles(DeleteBackupFilesDTO deleteBackupFiles) throws IOException {
         if (deleteBackupFiles == null || deleteBackupFiles.getBackupFiles() == null || deleteBackupFiles.getBackupFiles().isEmpty()) {
             return;
         }
         List<String> backupFiles = deleteBackupFiles.getBackupFiles();
         for (String backupFile : backupFiles) {
             Path backupPath = Paths.get(backupFile);
             if (!isBackupPath(backupPath)) {
                 throw new IllegalArgumentException("Illegal file path " + backupPath);
             }
             backupPath.toFile().delete();
         }
     }

    /**
     * Accepts only a backup file under the data library: after normalizing there must be no ".."
     * element (a relative "../x" keeps one), the path must start with the data library, and the
     * file name must contain ".bak.". "/data/A.DAT.bak.123" passes; "/data/A.DAT" does not.
     */
    private boolean isBackupPath(Path backupPath) {
        Path dataLibPath = Path.of(getDataLib()).normalize();
        Path normalized = backupPath.normalize();
        for (Path part : normalized) {
            if ("..".equals(part.toString())) {
                return false;
            }
        }
        Path fileName = normalized.getFileName();
        return normalized.startsWith(dataLibPath)
            && fileName != null
            && fileName.toString().contains(".bak.");
    }

    /**
     * Applies one row action, such as MOVE, COPY, CUT, PASTE, REPEAT, DELETE, a shift or a block
     * form, by streaming the original through processFileWithAction into the ".cpy" file and
     * swapping it in. A backup is taken first; the response carries its name and the clipboard id,
     * which CUT and CUTBLOCK replace with the new clip while other actions pass it back as
     * received.
     */
    @Override
    public ApplyFileActionResponseDTO applyAction(ApplyFileActionDTO applyAction, HttpHeaders httpHeaders, HttpServletRequest request) throws IOException {
        securityService.checkUpdateAccess(applyAction.getFilePath(), httpHeaders, request);
        
        String dataLib = getDataLib();
        Path path = Paths.get(dataLib, applyAction.getFilePath());
        if (!isSecurePath(path)) {
            throw new IllegalArgumentException("Illegal file path: " + path);
        }
        
        // The backup and temporary file are made before the original's existence and DCB entry are
        // checked.
        Path backupPath = createBackupForUndo(path);
        Path tmpPath = Paths.get(path + ".cpy");
        if(Files.exists(tmpPath)) {
            Files.delete(tmpPath);
        }
        Files.createFile(tmpPath);
        if(path != null && path.toFile().exists()) {
            if(!tmpPath.toFile().exists()) {
                throw new IOException("Failed to create temporary file");
            }
            
            String pathStr = path.toString();
            String tapeLibRoot = getTapeLibraryRoot(pathStr);
            boolean isTapeLibraryFile = (tapeLibRoot != null);
            String dsn = getDsnFromPath(path, dataLib, tapeLibRoot);
            boolean dcbExists = DCBDB.exists(dsn, pathStr, isTapeLibraryFile);
            if(!dcbExists) {
                throw new IOException("Dataset does not exist: " + dsn);
            }
            DCB dcb = DCBFactory.getInstance();
            dcb.setDatasetNamePath(pathStr);
            if(isTapeLibraryFile) {
                dcb.setTapeDCB();
            }
            dcb.loadDCB(true);
            
            COBOLFile cobolFile = null;
            COBOLFile cobolFileTmp = null;
            try {
                cobolFile = getCOBOLFile(pathStr);
                cobolFile.open(COBOLFile.Mode.READ);
                cobolFileTmp = new COBOLFile(getTmpDCB(cobolFile, tmpPath));
                cobolFileTmp.open(COBOLFile.Mode.REMOVEWRITE);
                
                boolean writeError = processFileWithAction(applyAction, cobolFile, cobolFileTmp);

                applyChangesToFile(cobolFile, cobolFileTmp, path, tmpPath, writeError);

            } catch (IOException ex) {
                // Any IOException removes the backup before it is rethrown.
                if (backupPath != null) {
                    unlockAndDeleteFile(backupPath);
                }
                throw ex;
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt(); // Restore interrupt status
                throw new IOException("Operation interrupted", ex);
            } finally {
                safeClose(cobolFile);
                safeClose(cobolFileTmp);
            }
            ApplyFileActionResponseDTO response = new ApplyFileActionResponseDTO();
            response.setClipboardId(applyAction.getClipboardId());
            if (backupPath != null) {
                response.setBackupFileName(backupPath.toString());
            }
            return response;
        } else {
            throw new IOException("Original file does not exist");
        }
    }

    /**
     * Finishes an edit. Both files are closed first. After a write error the temporary file and
     * its DCB entry are removed and an IOException is thrown, leaving the original as it was.
     * Otherwise the original is deleted, the temporary DCB entry removed and the temporary file
     * renamed to the original's name, with up to three tries 200 ms apart; the original's DCB
     * entry stays and now describes the renamed file.
     */
    private void applyChangesToFile(COBOLFile cobolFile, COBOLFile cobolFileTmp, Path path, Path tmpPath, Boolean writeError) throws IOException, InterruptedException {
        // Close file handles first
        safeClose(cobolFile);
        safeClose(cobolFileTmp);

        if (writeError) {
            unlockAndDeleteFile(tmpPath);
            cobolFileTmp.getDCB().deleteDCB();
            throw new IOException("Could not write to the file.");
        } else {
            System.gc(); // Hint to garbage collection

            // File.renameTo does not replace an existing file on every platform, so the original
            // is removed before the rename.
            unlockAndDeleteFile(path);

            if (cobolFileTmp != null && cobolFileTmp.getDCB() != null) {
                cobolFileTmp.getDCB().deleteDCB();
            }

            // Try rename with retry
            boolean renamed = false;
            File targetFile = path.toFile();
            File tempFile = tmpPath.toFile();
            for (int i = 0; i < 3; i++) {
                renamed = tempFile.renameTo(targetFile);
                if (renamed)
                    break;
                TimeUnit.MILLISECONDS.sleep(200);
            }

            if (!renamed) {
                throw new IOException("Failed to rename temporary file to target path");
            }
        }
    }

    /**
     * Closes a file, logging instead of throwing, so a failure on the first file does not stop the
     * second from being closed. Passing null does nothing.
     */
    private void safeClose(COBOLFile file) {
        if (file != null) {
            try {
                file.close();
            } catch (Exception e) {
                // Log error but don't rethrow
                EBP.log(true, "HCI001W", new Object[] {"Error closing file: " + e.getMessage()});
            }
        }
    }

    /**
     * Deletes a file with up to three tries 100 ms apart and returns true once it is gone, or when
     * it never existed; false after three failures. If the thread is interrupted the flag is
     * restored and the tries go on, but later sleeps then end at once.
     */
    private boolean unlockAndDeleteFile(Path path) {
        if (path != null && Files.exists(path)) {
            File file = path.toFile();
            // First try to close any handles
            System.gc(); // Hint to garbage collector to close unreferenced file handles

            // Try to delete with retry
            for (int i = 0; i < 3; i++) {
                if (file.delete()) {
                    return true;
                }
                // Wait a bit before retrying
                try {
                    TimeUnit.MILLISECONDS.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt(); // Restore interrupt status
                }
            }
            return false;
        }
        return true; // File doesn't exist, so it's "deleted"
    }

    /**
     * Copies the original into the temporary file with rowNumber counting from 0, handing the
     * source row to processSourceRowAction and the target row to processTargetRowAction, which
     * writes the records collected from the source; other rows are copied unchanged. Returns true
     * on a failed write. Example, COPY of row 5 to target 2: rows 0 and 1 are copied, row 2 is
     * followed by a copy of row 5, then rows 3 to 5 follow, row 5 staying in place.
     */
    private boolean processFileWithAction(ApplyFileActionDTO applyAction, COBOLFile cobolFile, COBOLFile cobolFileTmp) throws IOException {
        int rowNumber = 0;
        List<byte[]> originalRecordList = new ArrayList<>();
        boolean writeError = false;
        
        // Preload records if needed for certain actions
        if (shouldPreloadRecords(applyAction)) {
            // When the target comes before the source, the records to move or copy are read in a
            // first pass and the file is reopened so they are at hand when the target is reached.
            preloadRecords(applyAction, cobolFile, originalRecordList);
            // Reset the file and start from beginning again
            cobolFile.close();
            cobolFile.open(COBOLFile.Mode.READ);
            rowNumber = 0;
        }
        
        byte[] record = cobolFile.read();
        // An empty file can still receive a paste; only the clip's records are written.
        if (record == null && "PASTE".equals(applyAction.getAction())) {
            processPaste(applyAction, null, cobolFileTmp);
        }
        
        while (record != null && !writeError) {
            // Handle source row actions
            if (rowNumber == applyAction.getRowNumber()) {
                writeError = processSourceRowAction(applyAction, record, originalRecordList, cobolFileTmp, cobolFile, rowNumber);
                if (writeError || isBlockAction(applyAction)) {
                    if(writeError) {
                        return true;
                    }
                    rowNumber = applyAction.getEndRowNumber() + 1;
                    record = cobolFile.read();
                    continue;
                }
            }
            
            // Handle target row actions
            if (rowNumber == applyAction.getTargetRowNumber()) {
                writeError = processTargetRowAction(applyAction, record, originalRecordList, cobolFileTmp);
                if (writeError) {
                    return true;
                }
            }
            
            // Regular processing for non-action rows
            if (rowNumber != applyAction.getRowNumber() && rowNumber != applyAction.getTargetRowNumber()) {
                if (!cobolFileTmp.write(record)) {
                    return true;
                }
            }
            
            rowNumber++;
            record = cobolFile.read();
        }
        
        // Handle copy/move operations if target row is at end of file
        if (rowNumber == applyAction.getTargetRowNumber() && !originalRecordList.isEmpty()) {
            writeError = processTargetRowAction(applyAction, null, originalRecordList, cobolFileTmp);
        }
        
        return writeError;
    }

    /**
     * Only move and copy actions whose target row lies before the source row need the records
     * before the file reaches them.
     */
    private boolean shouldPreloadRecords(ApplyFileActionDTO applyAction) {
        String action = applyAction.getAction();
        return ("MOVE".equals(action) || "COPY".equals(action) || 
                "MOVEBLOCK".equals(action) || "COPYBLOCK".equals(action)) && 
               (applyAction.getTargetRowNumber() != null && 
                applyAction.getTargetRowNumber() < applyAction.getRowNumber());
    }

    /**
     * Reads up to the source row and collects it, plus the following rows through endRowNumber
     * when one is given, stopping early at end of file. The caller reopens the file afterwards.
     */
    private void preloadRecords(ApplyFileActionDTO applyAction, COBOLFile cobolFile, List<byte[]> originalRecordList) throws IOException {
        int rowNumber = 0;
        byte[] record = cobolFile.read();
        
        while (record != null) {
            if (rowNumber == applyAction.getRowNumber()) {
                originalRecordList.add(record);
                
                if (applyAction.getEndRowNumber() != null) {
                    for (int i = applyAction.getRowNumber() + 1; i <= applyAction.getEndRowNumber(); i++) {
                        record = cobolFile.read();
                        if (record == null) break;
                        originalRecordList.add(record);
                        rowNumber++;
                    }
                }
                break;
            }
            
            rowNumber++;
            record = cobolFile.read();
        }
    }

    /**
     * Handles the row at the action's source position and returns true if a write failed. MOVE
     * holds the record for the target and leaves it out here unless the target is this same row;
     * COPY holds it and also writes it; CUT stores it in a new clip and still writes it here;
     * REPEAT writes it once plus repeatCount more times, two copies in all when the count is null;
     * DELETE writes nothing, and DELETEBLOCK also reads and discards rows through endRowNumber. An
     * unknown action copies the row unchanged.
     */
    private boolean processSourceRowAction(ApplyFileActionDTO applyAction, byte[] record, 
            List<byte[]> originalRecordList, COBOLFile cobolFileTmp, COBOLFile cobolFile, 
            int rowNumber) throws IOException {
        String action = applyAction.getAction();
        String clipboardId = null;
        
        switch (action) {
            case "MOVE":
                if (applyAction.getTargetRowNumber() != rowNumber) {
                    originalRecordList.add(record);
                    return false; // No error
                }
                return !cobolFileTmp.write(record);
                
            case "MOVEBLOCK":
                return processMoveBlock(applyAction, record, originalRecordList, cobolFileTmp, cobolFile, rowNumber);
                
            case "COPY":
                originalRecordList.add(record);
                return !cobolFileTmp.write(record);
                
            case "COPYBLOCK":
                return processCopyBlock(applyAction, record, originalRecordList, cobolFileTmp, cobolFile, rowNumber);
                
            case "CUT":
                originalRecordList.add(record);
                clipboardId = storeRecords(originalRecordList);
                applyAction.setClipboardId(clipboardId);
                return !cobolFileTmp.write(record);
                
            case "CUTBLOCK":
                return processCutBlock(applyAction, record, originalRecordList, cobolFileTmp, cobolFile, rowNumber);
                
            case "PASTE":
                return processPaste(applyAction, record, cobolFileTmp);
                
            case "REPEAT":
                if (!cobolFileTmp.write(record)) {
                    return true;
                }
                int repeatCount = (applyAction.getRepeatCount() != null) ? 
                    applyAction.getRepeatCount() : 1;
                for (int i = 0; i < repeatCount; i++) {
                    if (!cobolFileTmp.write(record)) {
                        return true;
                    }
                }
                return false;
                
            case "DELETE":
                return false; // Skip writing this record
                
            case "DELETEBLOCK":
                for (int i = applyAction.getRowNumber() + 1; i <= applyAction.getEndRowNumber(); i++) {
                    byte[] nextRecord = cobolFile.read();
                    if (nextRecord == null) break;
                }
                return false; // Skip writing these records
                
            case "SHIFTLEFT":
                return processShiftLeft(applyAction, record, cobolFileTmp, cobolFile);
                
            case "SHIFTRIGHT":
                return processShiftRight(applyAction, record, cobolFileTmp, cobolFile);
                
            default:
                return !cobolFileTmp.write(record);
        }
    }

    /**
     * Collects the source row and the rows through endRowNumber, writing each to the output, then
     * stores them as one clip and sets its id on the action; a failed store leaves the id null.
     */
    private Boolean processCutBlock(ApplyFileActionDTO applyAction, byte[] record, 
            List<byte[]> originalRecordList, COBOLFile cobolFileTmp, COBOLFile cobolFile, 
            int rowNumber) throws IOException {
        originalRecordList.add(record);
        if (!cobolFileTmp.write(record)) {
            return true;
        }
        
        byte[] blockRecord = record;
        for (int i = applyAction.getRowNumber() + 1; i <= applyAction.getEndRowNumber(); i++) {
            blockRecord = cobolFile.read();
            if (blockRecord == null) break;
            originalRecordList.add(blockRecord);
            if (!cobolFileTmp.write(blockRecord)) {
                return true;
            }
        }
        
        String clipboardId = storeRecords(originalRecordList);
        applyAction.setClipboardId(clipboardId);
        return false;
    }

    /**
     * Writes the clip's records after the current record, or before it when isBefore is true, then
     * deletes the clip so it pastes once. A null record, at an empty file, writes only the clip.
     * An empty clip writes the record unchanged and keeps the clip file; a missing or null id
     * raises IllegalArgumentException.
     */
    private boolean processPaste(ApplyFileActionDTO applyAction, byte[] record, COBOLFile cobolFileTmp) {
        String clipboardId = applyAction.getClipboardId();
        if (clipboardId != null && hasClipboard(clipboardId)) {
            List<byte[]> clipboardRecords = getRecords(clipboardId);
            if (clipboardRecords != null && !clipboardRecords.isEmpty()) {
                boolean isBefore = applyAction.getIsBefore() != null ? 
                    applyAction.getIsBefore() : false;
                
                if (!isBefore) {
                    if(record != null && !cobolFileTmp.write(record)) {
                        return true;
                    }
                }
                
                for (byte[] clipboardRecord : clipboardRecords) {
                    if (clipboardRecord != null && !cobolFileTmp.write(clipboardRecord)) {
                        return true;
                    }
                }
                
                if (isBefore) {
                    if(record != null && !cobolFileTmp.write(record)) {
                        return true;
                    }
                }
                deleteClipboard(clipboardId);
                return false;
            }
            if(record != null && !cobolFileTmp.write(record)) {
                return true;
            } else {
                return false;
            }
        } 
        throw new IllegalArgumentException("There is nothing to paste in the clipboard.");
    }

    /**
     * Drops the first shiftAmount characters, 1 by default, after decoding with the DCB charset;
     * "ABCDE" shifted by 2 becomes "CDE". The record gets shorter and is not padded, and a shift
     * of at least its length gives an empty record.
     */
    private boolean processShiftLeft(ApplyFileActionDTO applyAction, byte[] record, 
            COBOLFile cobolFileTmp, COBOLFile cobolFile) throws IOException {
        if (record == null) {
            return false;
        }
        
        DCB dcb = cobolFile.getDCB();
        int shiftAmount = applyAction.getShiftAmount() != null ? 
            applyAction.getShiftAmount() : 1;
        
        String recordStr = new String(record, dcb.getCharset());
        
        // Simply remove characters from the beginning of the record
        if (shiftAmount >= recordStr.length()) {
            recordStr = "";
        } else {
            recordStr = recordStr.substring(shiftAmount);
        }
        
        return !cobolFileTmp.write(recordStr.getBytes(dcb.getCharset()));
    }
    
    /**
     * Prepends shiftAmount spaces, 1 by default, and cuts or pads with spaces to exactly LRECL
     * characters. With LRECL 6, "ABCDEF" shifted by 2 becomes "  ABCD", and "AB" shifted by 1
     * becomes " AB   ". A shift of LRECL or more gives all spaces.
     */
    private boolean processShiftRight(ApplyFileActionDTO applyAction, byte[] record, 
            COBOLFile cobolFileTmp, COBOLFile cobolFile) throws IOException {
        if (record == null) {
            return false;
        }
        
        DCB dcb = cobolFile.getDCB();
        int shiftAmount = applyAction.getShiftAmount() != null ? 
            applyAction.getShiftAmount() : 1;
        
        String recordStr = new String(record, dcb.getCharset());
        int recordLength = dcb.getLrecl(); // Get the defined record length
        
        // Create a new string with enough capacity
        StringBuilder shiftedRecord = new StringBuilder();
        
        // Add the specified number of spaces at the start
        for (int i = 0; i < shiftAmount; i++) {
            shiftedRecord.append(' ');
        }
        
        // Copy existing characters up to the available space
        int maxContentLength = recordLength - shiftAmount;
        if (maxContentLength > 0) {
            shiftedRecord.append(recordStr, 0, Math.min(recordStr.length(), maxContentLength));
        }
        
        // Get the final string and ensure it's exactly recordLength
        String finalRecord = shiftedRecord.toString();
        if (finalRecord.length() > recordLength) {
            finalRecord = finalRecord.substring(0, recordLength);
        } else if (finalRecord.length() < recordLength) {
            StringBuilder padded = new StringBuilder(finalRecord);
            while (padded.length() < recordLength) {
                padded.append(' ');
            }
            finalRecord = padded.toString();
        }
        
        return !cobolFileTmp.write(finalRecord.getBytes(dcb.getCharset()));
    }

    /**
     * Reads the source row and the rows through endRowNumber into the list without writing them,
     * so they leave their place; processTargetRowAction writes them later at the target. If the
     * target falls inside the block, the records collected up to that row are written there.
     */
    private boolean processMoveBlock(ApplyFileActionDTO applyAction, byte[] record, 
            List<byte[]> originalRecordList, COBOLFile cobolFileTmp, COBOLFile cobolFile, 
            int rowNumber) throws IOException {
        originalRecordList.add(record);
        
        int currentRow = rowNumber;
        byte[] blockRecord = record;
        
        for (int i = applyAction.getRowNumber() + 1; i <= applyAction.getEndRowNumber(); i++) {
            if (currentRow == applyAction.getTargetRowNumber()) {
                boolean writeError = processTargetRowAction(applyAction, blockRecord, 
                    originalRecordList, cobolFileTmp);
                if (writeError) {
                    return true;
                }
            }
            
            currentRow++;
            blockRecord = cobolFile.read();
            if (blockRecord == null) break;
            originalRecordList.add(blockRecord);
        }
        
        return false;
    }

    /**
     * Like processMoveBlock, but each block row is also written in place, so the block stays where
     * it was and the collected rows are written again at the target.
     */
    private boolean processCopyBlock(ApplyFileActionDTO applyAction, byte[] record, 
            List<byte[]> originalRecordList, COBOLFile cobolFileTmp, COBOLFile cobolFile, 
            int rowNumber) throws IOException {
        originalRecordList.add(record);
        if (!cobolFileTmp.write(record)) {
            return true;
        }
        
        int currentRow = rowNumber;
        byte[] blockRecord = record;
        
        for (int i = applyAction.getRowNumber() + 1; i <= applyAction.getEndRowNumber(); i++) {
            if (currentRow == applyAction.getTargetRowNumber()) {
                boolean writeError = processTargetRowAction(applyAction, blockRecord, originalRecordList, cobolFileTmp);
                if (writeError) {
                    return true;
                }
            }
            
            currentRow++;
            blockRecord = cobolFile.read();
            if (blockRecord == null) break;
            originalRecordList.add(blockRecord);
            
            if (!cobolFileTmp.write(blockRecord)) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Writes the held records at the target row: after the current record by default, before it
     * when isBefore is true. A null record, at end of file, writes just the held records. An empty
     * list writes nothing and reports no error.
     */
    private boolean processTargetRowAction(ApplyFileActionDTO applyAction, byte[] record, 
            List<byte[]> originalRecordList, COBOLFile cobolFileTmp) {
        if (originalRecordList.isEmpty()) {
            return false;
        }
        
        boolean writeError = false;
        boolean isBefore = applyAction.getIsBefore() != null ? 
            applyAction.getIsBefore() : false;
        
        if (!isBefore) {
            if(record != null && !cobolFileTmp.write(record)) {
                return true;
            }
        }
        
        for (byte[] originalRecord : originalRecordList) {
            if (originalRecord != null && !cobolFileTmp.write(originalRecord)) {
                return true;
            }
        }
        
        if (isBefore) {
            if(record != null && !cobolFileTmp.write(record)) {
                return true;
            }
        }
        return writeError;
    }

    /**
     * These actions read past their first row themselves, so processFileWithAction skips ahead to
     * endRowNumber + 1 after them.
     */
    private boolean isBlockAction(ApplyFileActionDTO applyAction) {
        String action = applyAction.getAction();
        return "MOVEBLOCK".equals(action) || "COPYBLOCK".equals(action) || 
               "DELETEBLOCK".equals(action) || "CUTBLOCK".equals(action);
    }
    
    /**
     * Maps each byte to the character with its unsigned value. For a negative byte the two shifts
     * give its unsigned digits: 0xC1 is -63, (-63 >> 4) & 0xF is 0xC and -63 & 0xF is 1, so the
     * char is 'Á' (193).
     */
    private String getRecordString(byte[] record) {
        String recordString = "";
        String[] hexArray = new String[record.length];
        for (int i = 0; i < record.length; i++) {
            if (record[i] >= 0) {
                hexArray[i] = Integer.toHexString(record[i]);
                if (hexArray[i].length() == 1) {
                    hexArray[i] = "0" + hexArray[i];
                }
            } else {
                hexArray[i] = Integer.toHexString((record[i] >> 4) & 0xF) + 
                    Integer.toHexString(record[i] & 0xF);
            }
            recordString += (char) Integer.parseInt(hexArray[i], 16);
        }
        return recordString;
    }
    
    /**
     * Builds the DCB for the ".cpy" file, named by its file name and carrying the original's
     * LRECL, orientation, record format, charset and record limits. FBA is turned into FB for the
     * temporary copy.
     */
    private DCB getTmpDCB(COBOLFile cobolFile, Path path) {
        DCB oldDCB = cobolFile.getDCB();
        
        boolean isTapeLibraryFile = isPathInTapeLibrary(path.toString());
        
        DCB newDCB = DCBFactory.getInstance(path.getFileName().toString(), path.toString(), true, isTapeLibraryFile);
        newDCB.setLrecl(oldDCB.getLrecl());
        newDCB.setOrientation(oldDCB.getOrientation());
        newDCB.setRecordFormat(oldDCB.getRecordFormat());
        if(newDCB.getRecordFormat() == DCB.RecordFormat.FBA) {
            newDCB.setRecordFormat(DCB.RecordFormat.FB);
        }
        newDCB.setDatasetNamePath(path.toString());
        newDCB.setCharset(oldDCB.getCharset());
        newDCB.setRecordMinimum(oldDCB.getRecordMinimum());
        newDCB.setRecordMaximum(oldDCB.getRecordMaximum());
        
        return newDCB;
    }
    
   /**
    * Uses the first entry that Utils.DataLib(true) returns and throws IllegalArgumentException
    * when there is none or it is null.
    */
   private String getDataLib() {
        String dataLib = null;
        final String[] dataLibs = Utils.DataLib(true);
        if(dataLibs.length > 0) {
            dataLib = dataLibs[0];
        }
        if(dataLib == null) {
            throw new IllegalArgumentException("Data library is not set in properties.");
        }
        return dataLib;
    }
    
    /**
     * Returns the configured tape library the path lies in, normalized to the platform separator
     * and ending with one, or null. The added separator makes the test respect folder boundaries:
     * root "/tape" matches "/tape/PAY" but not "/tape2/PAY". The first matching entry wins, and
     * getDsnFromPath cuts the returned root's length off the path.
     */
    private String getTapeLibraryRoot(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        
        List<String> tapeLibs = EBPConfig.getEBPTapeLibs();
        if (tapeLibs == null || tapeLibs.isEmpty()) {
            return null;
        }
        
        String normalizedPath = path.replace('\\', File.separatorChar)
                                   .replace('/', File.separatorChar);
        
        for (String tapeLib : tapeLibs) {
            if (tapeLib != null && !tapeLib.isEmpty()) {
                String normalizedTapeLib = tapeLib.replace('\\', File.separatorChar)
                                                 .replace('/', File.separatorChar);
                
                if (!normalizedTapeLib.endsWith(File.separator)) {
                    normalizedTapeLib += File.separator;
                }
                
                if (normalizedPath.startsWith(normalizedTapeLib)) {
                    return normalizedTapeLib;
                }
            }
        }
        
        return null;
    }
    
    private boolean isPathInTapeLibrary(String path) {
        return getTapeLibraryRoot(path) != null;
    }
    
    /**
     * True for names ending in ".G", four digits, "V" and two digits, or the same after a slash or
     * backslash: "PAY.G0012V00" and "PAY/G0012V00" match, "PAY.G12V0" does not.
     */
    private boolean isGDGVersion(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        
        return path.matches(".*\\.G\\d{4}V\\d{2}$") || 
               path.matches(".*[/\\\\]G\\d{4}V\\d{2}$");
    }
    
    /**
     * Cuts at whichever comes later, ".G" or the platform separator followed by "G":
     * "PAY.G0012V00" gives "PAY" and "/data/PAY/G0012V00" gives "/data/PAY". Null when neither
     * marker is found.
     */
    private String getGDGBasePath(String gdgVersionPath) {
        if (gdgVersionPath == null) {
            return null;
        }
        
        int lastDot = gdgVersionPath.lastIndexOf(".G");
        int lastSlash = gdgVersionPath.lastIndexOf(File.separator + "G");
        
        if (lastDot > lastSlash) {
            return gdgVersionPath.substring(0, lastDot);
        } else if (lastSlash > 0) {
            return gdgVersionPath.substring(0, lastSlash);
        }
        
        return null;
    }
    
    /**
     * Returns the text after the same marker, such as "G0012V00"; a ".G" at index 0 does not
     * count.
     */
    private String getGDGVersionName(String gdgVersionPath) {
        if (gdgVersionPath == null) {
            return null;
        }
        
        int lastDot = gdgVersionPath.lastIndexOf(".G");
        int lastSlash = gdgVersionPath.lastIndexOf(File.separator + "G");
        
        if (lastDot > lastSlash && lastDot > 0) {
            return gdgVersionPath.substring(lastDot + 1);
        } else if (lastSlash > 0) {
            return gdgVersionPath.substring(lastSlash + 1);
        }
        
        return null;
    }
    
    /**
     * Turns a dotted version name into a file inside its base folder: "PAY.G0012V00" becomes "PAY"
     * + separator + "G0012V00". Names that are not GDG versions, and names already in folder form,
     * come back the same.
     */
    private String convertGDGPathToFilePath(String gdgPath, String dataLib) {
        if (!isGDGVersion(gdgPath)) {
            return gdgPath;
        }
        
        String basePath = getGDGBasePath(gdgPath);
        String versionName = getGDGVersionName(gdgPath);
        
        if (basePath != null && versionName != null) {
            return basePath + File.separator + versionName;
        }
        
        return gdgPath;
    }
    
    /**
     * Requires the base folder to exist as a directory and to have a DCB entry under its folder
     * name; each failure throws an IOException starting with "GDG_BASE_NOT_FOUND:".
     */
    private void validateGDGBase(String gdgVersionPath, String dataLib) throws IOException {
        String basePath = getGDGBasePath(gdgVersionPath);
        if (basePath == null) {
            throw new IOException("Invalid GDG path format: " + gdgVersionPath);
        }
        
        File baseDir = new File(basePath);
        if (!baseDir.exists() || !baseDir.isDirectory()) {
            String baseName = baseDir.getName();
            throw new IOException("GDG_BASE_NOT_FOUND: GDG base for '" + baseName + " does not exist. Please create the base first.");
        }
        
        String baseName = baseDir.getName();
        boolean isTapeLibraryFile = isPathInTapeLibrary(basePath);
        boolean baseExists = DCBDB.exists(baseName, basePath, isTapeLibraryFile);
        
        if (!baseExists) {
            throw new IOException("GDG_BASE_NOT_FOUND: GDG base '" + baseName + "' is not properly initialized. Please create the base first.");
        }
    }
    
    /**
     * Loads the stored DCB for the path, in tape mode when it lies in a tape library, and wraps it
     * in a COBOLFile that is not yet opened; callers open and close it.
     */
    private COBOLFile getCOBOLFile(String path) {
        DCB dcb = DCBFactory.getInstance();
        dcb.setDatasetNamePath(path.toString());
        if(isPathInTapeLibrary(path)) {
            dcb.setTapeDCB();
        }
        dcb.loadDCB(false);
        return new COBOLFile(dcb);
    }
    
    /**
     * Derives the dataset name used for DCB lookups. Inside a tape library it is the path below
     * the root with separators turned into dots: "/tape/PAY/G0001V00" gives "PAY.G0001V00".
     * Otherwise it is the file name, prefixed with its parent folder's name when DCB mode is the
     * database and the parent is not the data library itself: "/data/PAY/G0001V00" gives
     * "PAY.G0001V00", "/data/A.DAT" gives "A.DAT", and "/data/X/Y/Z" gives "Y.Z".
     */
    private String getDsnFromPath(Path path, String dataLib, String tapeLibRoot) {
        String fullPath = path.toString();
        
        if (tapeLibRoot != null) {
            String normalizedPath = fullPath.replace('\\', File.separatorChar)
                                           .replace('/', File.separatorChar);
            String relativePath = normalizedPath.substring(tapeLibRoot.length());
            return relativePath.replace(File.separatorChar, '.');
        } else {
            Path parentPath = path.getParent();
            String dsn = path.getFileName().toString();
            if(parentPath != null && !dataLib.equalsIgnoreCase(parentPath.toString()) && DCBFactory.isModeDcbDB()) {
                String baseName = parentPath.getFileName().toString();
                if(baseName != null) {
                    dsn = baseName + "." + dsn;
                }
            }
            return dsn;
        }
    }
}
