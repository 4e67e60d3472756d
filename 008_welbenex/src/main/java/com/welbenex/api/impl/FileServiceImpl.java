/*
 * Serves a file browser and record editor over the configured data and tape library directories,
 * pairing each dataset file with its DCB catalog entry. Paths are resolved with findDataLibForPath
 * or getDataLib and confined with isSecurePath or SafePath before the disk is touched. Copy,
 * delete, download, save and the record edits also check access through SecurityService. Record
 * edits (saveFileRecords, applyAction) copy the file to a timestamped .bak. backup, stream the
 * original through a COBOLFile into a sibling .cpy file, then applyChangesToFile deletes the
 * original and renames the .cpy into its place. Cut and paste pass records between calls through
 * serialized .clip files in the first data library, and the returned backup name lets
 * restoreBackupFile undo an edit.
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
import com.welbenex.api.utils.SafePath;
import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.jcl.DCB;
import com.welbenex.jcl.DCBDB;
import com.welbenex.jcl.DCBFactory;
import com.welbenex.persistence.JobPersistenceDB;
import com.welbenex.pgm.COBOLFile;
import com.welbenex.pgm.Utils;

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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * The only field is the shared securityService, so no per-request state is kept here; clipboard
 * ids, backup names and row positions travel in the DTOs, and each call works from the file system
 * and DCB catalog as it finds them.
 */
public class FileServiceImpl implements FileService {

    /**
     * One SecurityServiceImpl serves every call. Its check methods get the headers and servlet
     * request each time, and getUserNameFromRequest supplies the name used in the delete, download
     * and path-blocked log messages.
     */
    private final SecurityService securityService = new SecurityServiceImpl();

    /**
     * Lists one directory level: the named subdirectory of the first data library where it exists,
     * or the merged roots of all data libraries. Entries whose names contain .bak., the undo
     * backups made by createBackupForUndo, are hidden. An attribute read failure leaves size and
     * dates unset, and the result is sorted with directories first, then by name.
     */
    @Override
    public GetFilesResponseDTO getFiles(String relativePath) throws IOException {
        GetFilesResponseDTO getFilesDTO = new GetFilesResponseDTO();
        List<FileDTO> files = new ArrayList<>();

        String[] dataLibs = Utils.DataLib(true);
        // With no configured data library the response comes back with neither files nor relative
        // path set.
        if (dataLibs.length == 0) return getFilesDTO;

        // Build DSN -> [DSORG, LRECL] lookup (DCBDB mode only)
        Map<String, String[]> dcbMetaMap = new HashMap<>();
        // The catalog metadata map is only consulted in DCBDB mode; otherwise, or when loading
        // fails, entries simply carry no DSORG or LRECL.
        if (DCBFactory.isModeDcbDB()) {
            try {
                dcbMetaMap = JobPersistenceDB.getInstance().getDcbMetaMap();
            } catch (Exception ignored) {
                // Non-fatal: files are listed without DSORG/LRECL metadata
            }
        }
        // Copied into an effectively final variable because the forEach lambdas below cannot
        // capture dcbMetaMap, which is reassigned above.
        final Map<String, String[]> dcbMetaLookup = dcbMetaMap;

        // When relativePath is provided, list contents within that subdirectory
        if (relativePath != null) {
            // Libraries are tried in configured order, and the break below means only the first
            // one where the confined path exists is listed; if none has it, the file list is empty
            // and relativePath stays unset.
            for (String dataLib : dataLibs) {
                final Path dataLibPath = Paths.get(dataLib);
                Path path;
                try {
                    // If SafePath rejects relativePath for any library the loop reaches, a warning
                    // is logged and an IOException ends the call; no further library is tried.
                    path = SafePath.confined(dataLib, relativePath);
                } catch (IllegalArgumentException e) {
                    EBP.log(true, "HCI001W", new Object[]{"$HASP001W SECURITY: PATH TRAVERSAL BLOCKED path=" + relativePath});
                    throw new IOException(e.getMessage(), e);
                }
                if (Files.exists(path)) {
                    try (Stream<Path> stream = Files.list(path)) {
                        stream.filter(file -> !file.getFileName().toString().contains(".bak."))
                            .forEach(file -> {
                                FileDTO fileDTO = new FileDTO();
                                fileDTO.setName(file.getFileName().toString());
                                fileDTO.setIsDirectory(Files.isDirectory(file));
                                // The id is the Path's hashCode, so it depends on the full path,
                                // and the same name in two libraries gives two different ids.
                                fileDTO.setId(file.hashCode());
                                try {
                                  BasicFileAttributes attr = Files.readAttributes(file, BasicFileAttributes.class);
                                  fileDTO.setFileSize(FileUtils.byteCountToDisplaySize(attr.size()));
                                  fileDTO.setCreatedDate(Date.from(attr.creationTime().toInstant()));
                                  fileDTO.setModifiedDate(Date.from(attr.lastModifiedTime().toInstant()));
                                } catch (IOException e) {
                                  // Ignore
                                }
                                // The stored path is relative to the library root, e.g. library
                                // /data and entry /data/GDG/G0001V00 give GDG/G0001V00.
                                fileDTO.setPath(dataLibPath.relativize(Path.of(file.toUri())).toString());
                                // Match DCB metadata by full DSN path (parent.filename)
                                String subDsn = relativePath.replace(File.separator, ".") + "." + file.getFileName().toString();
                                // The catalog key turns separators in relativePath into dots and
                                // appends the entry name: relativePath GDG and entry G0001V00 give
                                // GDG.G0001V00, the same parent.filename form getDsnFromPath makes
                                // for a one-level subdirectory; a deeper relativePath A/B with
                                // entry F gives A.B.F.
                                String[] meta = dcbMetaLookup.get(subDsn);
                                // Inside a subdirectory both DSORG and LRECL are copied; the root
                                // listing below copies DSORG alone.
                                if (meta != null) {
                                    fileDTO.setDsOrg(meta[0]);
                                    fileDTO.setLrecl(meta[1]);
                                }
                                files.add(fileDTO);
                            });
                    }
                    getFilesDTO.setRelativePath(relativePath);
                    break;
                }
            }
        } else {
            // Root level: deduplicate by filename across all data libs
            Set<String> seenNames = new HashSet<>();
            // Every existing library is listed, and seenNames keeps only the first entry per name,
            // so a name in an earlier library hides the same name in later ones.
            for (String dataLib : dataLibs) {
                final Path dataLibPath = Paths.get(dataLib);
                if (Files.exists(dataLibPath)) {
                    try (Stream<Path> stream = Files.list(dataLibPath)) {
                        stream.filter(file -> !file.getFileName().toString().contains(".bak."))
                            .forEach(file -> {
                                String name = file.getFileName().toString();
                                // Set.add returns false for a name already taken, which drops the
                                // duplicate before any DTO is built.
                                if (!seenNames.add(name)) return;
                                FileDTO fileDTO = new FileDTO();
                                fileDTO.setName(name);
                                fileDTO.setIsDirectory(Files.isDirectory(file));
                                fileDTO.setId(file.hashCode());
                                try {
                                  BasicFileAttributes attr = Files.readAttributes(file, BasicFileAttributes.class);
                                  fileDTO.setFileSize(FileUtils.byteCountToDisplaySize(attr.size()));
                                  fileDTO.setCreatedDate(Date.from(attr.creationTime().toInstant()));
                                  fileDTO.setModifiedDate(Date.from(attr.lastModifiedTime().toInstant()));
                                } catch (IOException e) {
                                  // Ignore
                                }
                                fileDTO.setPath(dataLibPath.relativize(Path.of(file.toUri())).toString());
                                // At the root the catalog key is the bare file name, matching
                                // getDsnFromPath for files directly under a library.
                                String[] meta = dcbMetaLookup.get(file.getFileName().toString());
                                if (meta != null) {
                                    fileDTO.setDsOrg(meta[0]);
                                }
                                files.add(fileDTO);
                            });
                    }
                }
            }
        }

        // Boolean sorts false before true, so reversing the first comparator puts directories
        // ahead of files; names then compare case-sensitively, so Zeta sorts before alpha.
        Collections.sort(files,Comparator.comparing(FileDTO::getIsDirectory).reversed()
          .thenComparing(Comparator.comparing(FileDTO::getName)));

        getFilesDTO.setFiles(files);
        return getFilesDTO;
    }

    /**
     * Copies a dataset file and clones its DCB for the destination. Either path may name a GDG
     * generation such as base.G0001V00, which is mapped to the file base/G0001V00 first. Read
     * access is needed on the source and alter access on the destination.
     */
    @Override
    public void copy(String oldPath, String newPath, Boolean overwrite, HttpHeaders httpHeaders, HttpServletRequest request) throws IOException {
        securityService.checkReadAccess(oldPath, httpHeaders, request);
        securityService.checkAlterAccess(newPath, httpHeaders, request);

        // getDataLib ignores where the source actually lives: both paths are resolved under the
        // first configured data library.
        String dataLib = getDataLib();

        // Convert GDG version paths before constructing actual file paths
        String actualOldPath = convertGDGPathToFilePath(oldPath, dataLib);
        // Example: oldPath mydata.txt.G0001V00 becomes mydata.txt/G0001V00 under the library,
        // while a plain name passes through unchanged.
        Path from = Paths.get(dataLib,actualOldPath);
        // The confinement test comes before the existence test, so an escaping path reports
        // Illegal file path rather than not found.
        if (!isSecurePath(from)) {
          throw new IllegalArgumentException("Illegal file path " + from);
        }
        if (!from.toFile().exists()) {
            throw new IllegalArgumentException("The file to copy was not found.");
        }

        String actualNewPath = convertGDGPathToFilePath(newPath, dataLib);
        Path to = Paths.get(dataLib,actualNewPath);
        if (!isSecurePath(to)) {
          throw new IllegalArgumentException("Illegal file path " + to);
        }

        // GDG Base Validation - if copying to a GDG version path
        if (isGDGVersion(newPath)) {
            // to.toString() is already the converted base/G0001V00 path, so getGDGBasePath splits
            // at the separator; for /data/mydata.txt/G0001V00 the base directory checked is
            // /data/mydata.txt.
            validateGDGBase(to.toString(), dataLib);
        }

        // Check if destination file already exists and handle accordingly
        // Check in both file system and DCB catalog
        String toPathStr = to.toString();
        // A non-null tapeLibRoot both marks the destination as a tape-library file for the catalog
        // calls and gives getDsnFromPath the prefix to strip.
        String tapeLibRoot = getTapeLibraryRoot(toPathStr);
        boolean isTapeLibraryFile = tapeLibRoot != null;

        if (Files.exists(to)) {
            // Check if DCB exists in catalog
            String dsn = getDsnFromPath(to, dataLib, tapeLibRoot);
            // The refusal below depends on the catalog, not only the disk: an existing file with
            // no DCB entry is deleted and replaced whatever overwrite says.
            boolean dcbExists = DCBDB.exists(dsn, toPathStr, isTapeLibraryFile);

            // A null overwrite counts as false, so only an explicit true lets a catalogued
            // destination be replaced.
            if (dcbExists && (overwrite == null || !overwrite)) {
                // File exists in catalog and overwrite not permitted - throw specific exception
                throw new IOException("FILE_EXISTS: Destination file already exists: " + newPath);
            }
            Files.delete(to);
        }

        // Parent directories are created for new generation directories and nested targets; if the
        // parent exists but is not a directory, createDirectories throws and nothing is created.
        Path parent = to.getParent();
        if (!Files.exists(parent) || !Files.isDirectory(parent)) {
            Files.createDirectories(parent);
        }

        // createFile throws FileAlreadyExistsException if the destination exists at this point;
        // REPLACE_EXISTING is then needed because the copy targets the empty file just created.
        Files.createFile(to);
        Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
        // The copy gets the current time as its modified time rather than keeping the source's.
        FileTime now = FileTime.fromMillis(System.currentTimeMillis());
        Files.setLastModifiedTime(to, now);

        // The source DCB comes from getCOBOLFile, the destination DCB from DCBFactory with the
        // derived DSN and the absolute path string, and the layout and key fields below are copied
        // across one by one.
        COBOLFile oldFile = getCOBOLFile(from.toString());
        DCB oldDCB = oldFile.getDCB();
        String dsn = getDsnFromPath(to, dataLib, tapeLibRoot);
        DCB newDCB = DCBFactory.getInstance(dsn, toPathStr, true, isTapeLibraryFile);
        newDCB.setDatasetNamePath(toPathStr);

        // An InvalidDCBException from setProtocol is swallowed so the remaining attributes are
        // still copied and saved.
        try {
            newDCB.setProtocol(oldDCB.getProtocol());
        } catch (DCB.InvalidDCBException e) {
            // Ignore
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
        // setPath receives the caller's newPath as given, before GDG conversion, while
        // setDatasetNamePath above holds the resolved file path.
        newDCB.setPath(newPath.toString());
        // The save comes before the unlocks, and the unlocks are not in a finally block, so they
        // run only when every earlier step succeeded.
        newDCB.saveDCB();
        newDCB.unlockDCB();
        oldDCB.unlockDCB();
    }

    /**
     * Deletes a file from whichever library holds it and then removes its DCB; a missing file
     * raises IllegalArgumentException and touches neither disk nor catalog.
     */
    @Override
    public void delete(String filePath, HttpHeaders httpHeaders, HttpServletRequest request) throws IOException {
        securityService.checkAlterAccess(filePath, httpHeaders, request);

        // findDataLibForPath falls back to the first data library when no library has the file,
        // which then leads to the not-found error below.
        String dataLib = findDataLibForPath(filePath);
        Path path = Paths.get(dataLib,filePath);
        if (!isSecurePath(path)) {
          throw new IllegalArgumentException("Illegal file path " + filePath);
        }
        if (path.toFile().exists()) {
            // The file is removed before the DCB is built and deleted; for a non-empty directory
            // Files.delete throws and both stay in place.
            Files.delete(path);
            // Derive DSN for deletion
            String pathStr = path.toString();
            String tapeLibRoot = getTapeLibraryRoot(pathStr);
            boolean isTapeLibraryFile = tapeLibRoot != null;
            String dsn = getDsnFromPath(path, dataLib, tapeLibRoot);
            // The DSN comes from getDsnFromPath, e.g. GDG.G0001V00 for a file in the GDG
            // subdirectory in DCBDB mode, and the tape flag from the root lookup.
            DCB dcb = DCBFactory.getInstance(dsn, filePath, true, isTapeLibraryFile);
            dcb.deleteDCB();
            // Log file deletion with user identity
            String userName = securityService.getUserNameFromRequest(httpHeaders, request);
            // The user name is optional; without it the same message is logged without the by
            // clause.
            if (userName != null) {
                EBP.log(true, "HCI001I", new Object[]{"File " + filePath + " deleted by " + userName + "."});
            } else {
                EBP.log(true, "HCI001I", new Object[]{"File " + filePath + " deleted."});
            }
        } else {
            throw new IllegalArgumentException("The file to delete was not found.");
        }
    }

    /**
     * Returns either a page of records with hex rows, for files that have a catalog DCB, or the
     * whole file as text. startRow, size, search and hidden rows only matter on the record path.
     */
    @Override
    public DownloadFileResponseDTO download(DownloadFileRequestDTO request, HttpHeaders httpHeaders, HttpServletRequest httpRequest) throws IOException {
        String filePath = request.getFilePath();
        securityService.checkReadAccess(filePath, httpHeaders, httpRequest);

        Integer startRow = request.getStart();
        Integer pageSize = request.getSize();
        SearchFileDTO searchCriteria = request.getSearchFile();
        // A null hidden-row set becomes an empty one so processCobolFile can call contains on
        // every row.
        Set<Integer> hiddenRows = request.getHiddenRows() != null ? request.getHiddenRows() : Collections.emptySet();

        String dataLib = findDataLibForPath(filePath);
        Path path = Paths.get(dataLib, filePath);
        if (!isSecurePath(path)) {
            throw new IllegalArgumentException("Illegal file path " + path);
        }

        if (path == null || !path.toFile().exists()) {
            throw new IllegalArgumentException("File not found.");
        }

        DownloadFileResponseDTO response = new DownloadFileResponseDTO();
        response.setName(path.toFile().getName());

        String pathStr = path.toString();
        String tapeLibRoot = getTapeLibraryRoot(pathStr);
        boolean isTapeLibraryFile = tapeLibRoot != null;
        String dsn = getDsnFromPath(path, dataLib, tapeLibRoot);
        boolean dcbExists = false;
        // The catalog is only asked in DCBDB mode; outside it every file is returned as text,
        // whatever its DCB.
        if (DCBFactory.isModeDcbDB()) {
            dcbExists = DCBDB.exists(dsn, pathStr, isTapeLibraryFile);
        }

        if (dcbExists) {
            processCobolFile(path, startRow, pageSize, searchCriteria, hiddenRows, response);
        } else {
            // Text mode reads the whole file into memory and decodes it with the default job
            // charset.
            String content = new String(Files.readAllBytes(path), EBPConfig.getDefaultJobCharset());
            response.setContent(content);
        }

        return response;
    }

    /**
     * Streams records from the start of the file and builds the requested page. rowNumber is the
     * 1-based physical row; hidden and non-matching rows are skipped without counting, and count
     * numbers only the rows that pass, so startRow is an offset into the filtered rows. Example:
     * startRow 10 and pageSize 5 skip the first ten passing rows, return the next five, and then
     * stop reading.
     */
    private void processCobolFile(Path path, Integer startRow, Integer pageSize, SearchFileDTO searchCriteria,
                                  Set<Integer> hiddenRows, DownloadFileResponseDTO response) throws IOException {
        List<FileRecordDTO> records = new ArrayList<>();
        // This DCB supplies only the maximum record length set on the response; getCOBOLFile loads
        // its own DCB for the reads.
        DCB dcb = DCBFactory.getInstance();
        dcb.setDatasetNamePath(path.toString());
        if (isPathInTapeLibrary(path.toString())) {
            dcb.setTapeDCB();
        }
        dcb.loadDCB(false);

        COBOLFile cobolFile = getCOBOLFile(path.toString());
        cobolFile.open(COBOLFile.Mode.READ);

        try {
            Integer rowNumber = 1;
            Integer count = 0;
            byte[] record = cobolFile.read();

            // Paging stops the reads early only when both pageSize and startRow are given; if
            // either is null every record is read and returned.
            while (record != null && (pageSize == null || startRow == null || records.size() < pageSize)) {
                // recordString shows each byte as a char with non-printables as dots, and the two
                // hex strings hold the upper and lower hex digit of each byte at the same index.
                String[] recordData = processRecord(record);
                String recordString = recordData[0];
                String recordHighBytes = recordData[1];
                String recordLowBytes = recordData[2];

                boolean matched = false;
                if (searchCriteria != null) {
                    // search must be non-null whenever searchCriteria is given, because it is
                    // upper-cased unconditionally below.
                    String search = searchCriteria.getSearch();
                    String replace = searchCriteria.getReplace();
                    Integer searchStartIndex = searchCriteria.getStartIndex();
                    Integer searchEndIndex = searchCriteria.getEndIndex();
                    Boolean replaceAll = searchCriteria.getReplaceAll();

                    String substringToMatch = "";

                    // Range bounds are inclusive here: for ABCDEFG, start 2 and end 4 select CDE.
                    // With only a usable start the tail from start is matched, with neither bound
                    // the whole record, and otherwise, e.g. start past the end, the empty string,
                    // which only a pattern such as * matches.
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

                    // The wildcard match covers the whole selected text and ignores case, so a
                    // plain word only matches text equal to it; a surrounding * such as *ABC* is
                    // needed to find it anywhere.
                    matched = FilenameUtils.wildcardMatch(substringToMatch.toUpperCase(), search.toUpperCase());

                    // The replacement preview runs only for matched rows with a non-null replace,
                    // a search of at least three characters and replaceAll true; it changes this
                    // response only, not the file.
                    if (matched && replace != null && search.length() >= 3 &&
                        Boolean.TRUE.equals(replaceAll)) {
                        String originalString = recordString;
                        recordString = replaceInRange(recordString, search, replace, searchStartIndex, searchEndIndex);

                        // Update hex representation if replacement occurred
                        if (!originalString.equals(recordString)) {
                            // The hex rows are rebuilt from getRecordString, the unmasked text, so
                            // bytes shown as dots keep their real values; the same replacement is
                            // applied there to keep both views in step.
                            String[] updatedRecordData = generateHexFromString(
                                replaceInRange(getRecordString(record), search, replace, searchStartIndex, searchEndIndex));
                            recordHighBytes = updatedRecordData[0];
                            recordLowBytes = updatedRecordData[1];
                        }
                    }
                }

                // Hidden rows are neither returned nor counted, so they do not use up startRow
                // positions.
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
                    // count grows for every passing row, including those before startRow that were
                    // not returned.
                    count++;
                }

                rowNumber++;
                record = cobolFile.read();
            }

            response.setRecords(records);
            // The maximum record length comes from the separately loaded DCB above.
            response.setMaxRecordLength(dcb.getRecordMaximum());
        } finally {
            cobolFile.close();
        }
    }

     /**
      * Rebuilds bytes from the two hex rows sent back by the client: subrow 0 holds the high digit
      * and subrow 1 the low digit of each byte. Example: high C and low 1 form C1, parsed as 193
      * and cast to byte -63. The length follows the high row, and a pair that does not parse as
      * hex becomes a space.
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
     * Splits each char code into two upper-case hex digits, the layout processRecord returns: A
     * (65) gives 41, so 4 goes to the high row and 1 to the low row.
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
     * Pattern.quote makes target literal, so regex characters such as . or ( match themselves,
     * quoteReplacement keeps $ and backslash in replacement from being read as group references,
     * and (?i) makes the match ignore case. Any null argument returns source unchanged.
     */
    private String replaceIgnoreCase(String source, String target, String replacement) {
        if (source == null || target == null || replacement == null) {
            return source;
        }
        return source.replaceAll("(?i)" + Pattern.quote(target),
                              Matcher.quoteReplacement(replacement));
    }

    /**
     * Turns a record into the three strings of the record view: a display row and the high and low
     * hex digit rows. Example: byte 0x41 yields A, 4 and 1; byte 0x0A yields a dot, 0 and A, since
     * the hex rows are upper-cased at the end.
     */
    private String[] processRecord(byte[] record) {
        StringBuilder recordString = new StringBuilder();
        StringBuilder recordHighBytes = new StringBuilder();
        StringBuilder recordLowBytes = new StringBuilder();

        for (int i = 0; i < record.length; i++) {
            int value = (int) record[i] & 0xFF; // Convert byte to int correctly, handling sign
            String hex = Integer.toHexString(value);
            // This lower-case two-digit form is what isNonPrintableChar compares against.
            String hexValue = hex.length() == 1 ? "0" + hex : hex; // Ensure two-character hex

            // Non-printable characters (below 0x20, 0x7F, 0xA0, 0xAD) are shown as a dot
            if (isNonPrintableChar(hexValue)) {
                recordString.append('.');
            } else {
                // A printable byte becomes the char with the same code, so 0xE9 shows as é; the
                // DCB charset is not used for the display row.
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
     * Compares two-digit lower-case hex strings as text, which orders them like the numbers
     * because digits sort before a to f and the width is fixed; e.g. 1f is below 20 and so masked,
     * while 41 is not.
     */
    private boolean isNonPrintableChar(String hexValue) {
        return hexValue.compareTo("20") < 0 || hexValue.compareTo("7f") == 0 ||
               hexValue.compareTo("a0") == 0 || hexValue.compareTo("ad") == 0 ||
               hexValue.compareTo("ff") > 0;
    }

    /**
     * Returns the File for streaming after the read check, or null when the path does not exist,
     * where download throws instead.
     */
    @Override
    public File downloadFile(String filePath, HttpHeaders httpHeaders, HttpServletRequest request) throws IOException {
        securityService.checkReadAccess(filePath, httpHeaders, request);

        String dataLib = findDataLibForPath(filePath);
        Path path = Paths.get(dataLib, filePath);
        if (!isSecurePath(path)) {
            throw new IllegalArgumentException("Illegal file path " + filePath);
        }
        if (path != null && path.toFile().exists()) {
            // Log file download with user identity
            String userName = securityService.getUserNameFromRequest(httpHeaders, request);
            // The download is logged only when a user name can be read from the request.
            if (userName != null) {
                EBP.log(true, "HCI924I", new Object[]{userName, filePath});
            }
            return path.toFile();
        } else {
            return null;
        }
    }

    // Validates that filePath lives under a configured data lib or tape lib (SafePath-backed).
    // Returns true if confined to one of the libs; false otherwise.
    private boolean isSecurePath(Path filePath) throws IOException {
        // Check against each regular data lib
        String[] dataLibs = Utils.DataLib(true);
        // Returns at the first library that confines the path; SafePath signals a miss only by
        // IllegalArgumentException, which is caught so the next library is tried.
        for (String lib : dataLibs) {
            try {
                SafePath.confined(Paths.get(lib), filePath);
                return true;
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Also accept paths within tape libraries
        List<String> tapeLibs = EBPConfig.getEBPTapeLibs();
        // Tape libraries are optional in the configuration; a null list leaves only the data
        // libraries.
        if (tapeLibs != null) {
            for (String lib : tapeLibs) {
                try {
                    SafePath.confined(Paths.get(lib), filePath);
                    return true;
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        // False lets each caller choose its reaction: every caller here throws
        // IllegalArgumentException, except deleteBackupFiles, which logs and skips the entry.
        return false;
    }

    /**
     * Compares the canonical and absolute forms of the path; besides symbolic links, . and ..
     * segments also make them differ, since only getCanonicalPath resolves them.
     */
    private boolean containsSymlinks(Path path) throws IOException {
        final File file = path.toFile();
        return !file.getCanonicalPath().equals(file.getAbsolutePath());
    }

    /**
     * Counts every record of a catalogued file, or with a search only the matching ones; hidden
     * rows are not subtracted, and a file with no catalog DCB counts as 0.
     */
    @Override
    public Long getNumberOfRecords(DownloadFileRequestDTO request, HttpHeaders httpHeaders, HttpServletRequest httpRequest) throws IOException {
        securityService.checkReadAccess(request.getFilePath(), httpHeaders, httpRequest);

        String dataLib = findDataLibForPath(request.getFilePath());
        Path path;
        try {
            // The path is confined with SafePath directly against the chosen library, and the
            // blocked-path warning names the user.
            path = SafePath.confined(dataLib, request.getFilePath());
        } catch (IllegalArgumentException e) {
            String userName = securityService.getUserNameFromRequest(httpHeaders, httpRequest);
            EBP.log(true, "HCI001W", new Object[]{"$HASP001W SECURITY: PATH TRAVERSAL BLOCKED user=" + userName + " path=" + request.getFilePath()});
            throw new IOException(e.getMessage(), e);
        }

        if (path == null || !path.toFile().exists()) {
            throw new IllegalArgumentException("File not found.");
        }

        String pathStr = path.toString();
        String tapeLibRoot = getTapeLibraryRoot(pathStr);
        boolean isTapeLibraryFile = tapeLibRoot != null;
        String dsn = getDsnFromPath(path, dataLib, tapeLibRoot);
        // The catalog is asked here without checking DCBDB mode first, as download does.
        boolean dcbExists = DCBDB.exists(dsn, pathStr, isTapeLibraryFile);

        if (dcbExists) {
            DCB dcb = DCBFactory.getInstance();
            dcb.setDatasetNamePath(pathStr);
            if (isTapeLibraryFile) {
                dcb.setTapeDCB();
            }
            dcb.loadDCB(false);

            COBOLFile cobolFile = getCOBOLFile(pathStr);
            cobolFile.open(COBOLFile.Mode.READ);

            try {
                long rowNumber = 0;
                byte[] record;

                String searchPattern = null;
                Integer searchStartIndex = null;
                Integer searchEndIndex = null;

                boolean hasSearch = false;
                if (request.getSearchFile() != null) {
                    hasSearch = true;
                    // The pattern is upper-cased once here and the record text per row in
                    // matchesSearchCriteria, so the count ignores case; getSearch must be non-null
                    // when a search is given.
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
                    String recordString = getRecordString(record);

                    // Check if the current record matches the search criteria
                    if (matchesSearchCriteria(recordString, searchPattern, searchStartIndex, searchEndIndex)) {
                        rowNumber++;
                    }
                }

                // rowNumber ends as the number of counted rows, not as a row index.
                return rowNumber;
            } finally {
                cobolFile.close();
            }
        }
        return 0L;
    }

    /**
     * Picks the text to match and wildcard-matches it against the already upper-cased pattern.
     * endIndex is exclusive here: for ABCDEFG, start 2 and end 4 select CD. A start that is null
     * or past the end falls back to the whole record, and an unusable end falls back to the tail
     * from start.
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
     * Replaces the whole text of an existing file; when it does not exist nothing is written and
     * no error is raised. Files.writeString encodes the content as UTF-8, and TRUNCATE_EXISTING
     * drops the old content first.
     */
    @Override
    public void save(SaveFileDTO saveFile, HttpHeaders httpHeaders, HttpServletRequest request) throws IOException {
        securityService.checkUpdateAccess(saveFile.getFilePath(), httpHeaders, request);

        String dataLib = findDataLibForPath(saveFile.getFilePath());
        Path path = Paths.get(dataLib, saveFile.getFilePath());
        if (!isSecurePath(path)) {
          throw new IllegalArgumentException("Illegal file path " + path);
        }

        File file = path.toFile();
        if (file.exists()) {
            Files.writeString(path, saveFile.getFileContent(), StandardOpenOption.TRUNCATE_EXISTING);
        }
    }

    /**
     * Writes the edited rows of one page back by streaming the original into path.cpy and placing
     * each edited row at its 1-based row number. Rows must arrive sorted by rowNumber, with a null
     * rowNumber for new rows; rows not mentioned are copied through. A backup is made first and
     * its name returned for undo.
     */
    @Override
    public ApplyFileActionResponseDTO saveFileRecords(SaveFileRecordsDTO saveFileRecords, HttpHeaders httpHeaders, HttpServletRequest request) throws IOException {
        securityService.checkUpdateAccess(saveFileRecords.getFilePath(), httpHeaders, request);

        String dataLib = findDataLibForPath(saveFileRecords.getFilePath());
        Path path = Paths.get(dataLib, saveFileRecords.getFilePath());
        if (!isSecurePath(path)) {
          throw new IllegalArgumentException("Illegal file path " + path);
        }

        // Any leftover .cpy is removed so the REMOVEWRITE open starts on a fresh empty file.
        Path tmpPath = Paths.get(path + ".cpy");
        if (Files.exists(tmpPath)) {
            Files.delete(tmpPath);
        }
        Files.createFile(tmpPath);

        // Create backup for undo functionality
        Path backupPath = createBackupForUndo(path);

        // Without a catalog DCB no rewrite happens; the response still carries the backup name.
        if (path != null && path.toFile().exists() && tmpPath.toFile().exists()) {
            String pathStr = path.toString();
            String tapeLibRoot = getTapeLibraryRoot(pathStr);
            boolean isTapeLibraryFile = tapeLibRoot != null;
            String dsn = getDsnFromPath(path, dataLib, tapeLibRoot);
            boolean dcbExists = DCBDB.exists(dsn, pathStr, isTapeLibraryFile);

            if (dcbExists) {
                DCB dcb = DCBFactory.getInstance();
                dcb.setDatasetNamePath(pathStr);
                if (isTapeLibraryFile) {
                    dcb.setTapeDCB();
                }
                // loadDCB gets true here and in applyAction, while the read-only paths pass false.
                dcb.loadDCB(true);

                COBOLFile cobolFile = null;
                COBOLFile cobolFileTmp = null;

                try {
                    cobolFile = getCOBOLFile(pathStr);
                    cobolFile.open(COBOLFile.Mode.READ);

                    cobolFileTmp = new COBOLFile(getTmpDCB(cobolFile, tmpPath));
                    cobolFileTmp.open(COBOLFile.Mode.REMOVEWRITE);

                    Boolean writeError = false;

                    String search = null;
                    String replace = null;
                    Integer searchStartIndex = null;
                    Integer searchEndIndex = null;

                    // getReplaceAll is unboxed, so it must be non-null whenever a searchFile is
                    // sent; with replaceAll false no replacement touches any row.
                    if (saveFileRecords.getSearchFile() != null && saveFileRecords.getSearchFile().getReplaceAll()) {
                        search = saveFileRecords.getSearchFile().getSearch();
                        replace = saveFileRecords.getSearchFile().getReplace();
                        searchStartIndex = saveFileRecords.getSearchFile().getStartIndex();
                        searchEndIndex = saveFileRecords.getSearchFile().getEndIndex();
                    }

                    // rowNumber counts rows already consumed from the original, so the next row
                    // read is number rowNumber + 1 in the request's 1-based numbering.
                    Integer rowNumber = 0; // Keep track of the current row number
                    byte[] record = cobolFile.read(); // Read the first record

                    Integer startingIndex = 0;
                    // getRecords must hold at least one entry. Example: a first edited row of 3
                    // gives startingIndex 2, so rows 1 and 2 are copied below before any edit
                    // applies.
                    if (saveFileRecords.getRecords().get(0).getRowNumber() != null) {
                        startingIndex = saveFileRecords.getRecords().get(0).getRowNumber() - 1;
                    }
                    // Handle any initial unchanged rows before processing the main records
                    while (record != null && startingIndex > rowNumber) {
                        // Replace-all applies only to rows before the first edited row and after
                        // the last one; rows copied between edited rows are written unchanged.
                        // Records are decoded and re-encoded with the DCB charset for the
                        // replacement.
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

                    for (FileRecordDTO recordDTO : saveFileRecords.getRecords()) {
                        // A new row is written at the current position, after every original row
                        // consumed so far, and does not advance rowNumber.
                        if (recordDTO.getRowNumber() == null) {
                            // Add a new row directly into the file
                            byte[] newRecord = reconstructRecordFromHex(recordDTO);
                            if (!cobolFileTmp.write(newRecord)) {
                                writeError = true;
                                break;
                            }
                            continue;
                        }

                        // First, handle any unchanged rows up to the current record's row number
                        while (record != null && recordDTO.getRowNumber() - 1 > rowNumber) {
                            // This loop copies untouched rows up to the one before the edited row.
                            // Example: rowNumber 2 and edited row 5 copy rows 3 and 4, leaving
                            // rowNumber 4 so the checks below see 5 - 1 == 4. A failed write here
                            // only sets writeError and the loop goes on.
                            if (!cobolFileTmp.write(record)) {
                                writeError = true;
                            }
                            rowNumber++;
                            record = cobolFile.read();
                        }

                        // Now check if the row is hidden, delete it, or replace it
                        if (saveFileRecords.getHiddenRows().contains(rowNumber + 1)) {
                            // Copy hidden rows through unchanged until we hit a non-hidden row
                            while (record != null && saveFileRecords.getHiddenRows().contains(rowNumber + 1)) {
                                // Hidden rows are 1-based, and getHiddenRows must be non-null;
                                // rows hidden at the current position are passed through unchanged
                                // before the edited row is considered.
                                if (!cobolFileTmp.write(record)) {
                                    writeError = true;
                                }
                                rowNumber++;
                                record = cobolFile.read();
                            }

                            // The edit is applied only if the hidden run ended exactly at the
                            // edited row; otherwise nothing is written for this entry.
                            if (recordDTO.getRowNumber() - 1 == rowNumber && !recordDTO.getDeleted()) {
                                // This record is visible, so we must update it
                                byte[] recordToWrite = reconstructRecordFromHex(recordDTO);
                                if (cobolFileTmp.write(recordToWrite)) {
                                    // Update record to move to the next one in sequence
                                    rowNumber++;
                                    record = cobolFile.read();
                                } else {
                                    writeError = true;
                                    break;
                                }
                            } else if (recordDTO.getRowNumber() - 1 == rowNumber && recordDTO.getDeleted()) {
                                // Delete the current record
                                rowNumber++;
                                // A deleted row is read past without being written, which drops it
                                // from the output.
                                record = cobolFile.read();
                            }

                        } else {
                            // Visible row handling - Update or delete
                            if (recordDTO.getRowNumber() - 1 == rowNumber && !recordDTO.getDeleted()) {
                                // This record is visible, so we must update it
                                byte[] recordToWrite = reconstructRecordFromHex(recordDTO);
                                if (cobolFileTmp.write(recordToWrite)) {
                                    // Update record to move to the next one in sequence
                                    rowNumber++;
                                    record = cobolFile.read();
                                } else {
                                    writeError = true;
                                    break;
                                }
                            } else if (recordDTO.getRowNumber() - 1 == rowNumber && recordDTO.getDeleted()) {
                                // Delete the current record
                                rowNumber++;
                                record = cobolFile.read();
                            }
                        }
                    }

                    // Write any remaining unchanged records after processing all updates or deletions
                    while (record != null) {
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

                    // applyChangesToFile closes both files and either discards the .cpy on
                    // writeError or puts it in place of the original.
                    applyChangesToFile(cobolFile, cobolFileTmp, path, tmpPath, writeError);
                } catch (IOException e) {
                    // If there's an error, clean up the backup file if it was created and the original file remains
                    if (backupPath != null && Files.exists(path)) {
                        // The backup is deleted only while the original still exists; if the
                        // failure came after the original was deleted, the backup is kept so
                        // restoreBackupFile can bring it back.
                        unlockAndDeleteFile(backupPath);
                    }
                    throw e;
                } catch (InterruptedException e) {
                    // Restore the interrupted status
                    Thread.currentThread().interrupt();
                    throw new IOException("Operation interrupted", e);
                } finally {
                    // safeClose skips null files and only logs close failures, so the finally
                    // block never replaces the exception already in flight.
                    safeClose(cobolFile);
                    safeClose(cobolFileTmp);
                }
            }
        }

        // Return information needed for undo if backup was created
        ApplyFileActionResponseDTO response = new ApplyFileActionResponseDTO();
        if (backupPath != null) {
            // The full backup path is returned; restoreBackupFile and deleteBackupFiles take it
            // back as the backup file name.
            response.setBackupFileName(backupPath.toString());
        }
        return response;
    }

    /**
     * Replace occurrences of search in the range defined by startIndex and endIndex (case-insensitive)
     */
    private String replaceInRange(String recordStr, String search, String replace, Integer startIndex, Integer endIndex) {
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

        // endIndex is inclusive here, as in processCobolFile: for xxabcxx, start 2, end 4, search
        // abc and replace XYZ give xxXYZxx, and text outside the range is kept as is.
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

            // Only one leading and one trailing * are removed above, so ? and any inner * are
            // replaced as literal characters.
            return beforeRange + replacedRangeContent + afterRange;
        } else if (startIndex != null && startIndex < recordStr.length()) {
            // With only a usable start, everything from start to the end is searched; a start past
            // the end skips both branches and the whole record is searched below.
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
     * Stores records in a clipboard file and returns its id.
     */
    private String storeRecords(List<byte[]> records) {
        // Writes the records as one serialized ArrayList of byte arrays to <id>.clip in the first
        // data library and returns the id, or null when writing fails. A random UUID consists of
        // hex digits and hyphens, so the replaceAll leaves it unchanged.
        String dataLib = getDataLib();
        // Generate a unique clipboardId
        String clipboardId = UUID.randomUUID().toString();
        // Ensure the clipboardId is safe for a filename
        clipboardId = clipboardId.replaceAll("[^a-zA-Z0-9\\-]", "_");
        Path clipboardPath = Paths.get(dataLib, clipboardId + ".clip");
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(clipboardPath.toFile()))) {
            ArrayList<byte[]> serializableRecords = new ArrayList<>(records);
            oos.writeObject(serializableRecords);
            return clipboardId;
        } catch (IOException e) {
            System.err.println("Failed to write clipboard file: " + e.getMessage());
            return null;
        }
    }

    /**
     * Retrieves records from a clipboard.
     */
    private List<byte[]> getRecords(String clipboardId) {
        String dataLib = getDataLib();
        // Ids with characters other than letters, digits, underscore and hyphen are refused before
        // a path is built, and every failure returns an empty list rather than null.
        if (clipboardId == null || !clipboardId.matches("[a-zA-Z0-9_\\-]+")) {
            return Collections.emptyList();
        }
        Path clipboardPath = Paths.get(dataLib, clipboardId + ".clip");
        if (!Files.exists(clipboardPath)) {
            return Collections.emptyList();
        }
        try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(clipboardPath.toFile()))) {
            Object obj = ois.readObject();
            @SuppressWarnings("unchecked")
            List<byte[]> records = (List<byte[]>) obj;
            return records;
        } catch (IOException | ClassNotFoundException e) {
            System.err.println("Failed to read clipboard file: " + e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Checks if a clipboard exists.
     */
    private boolean hasClipboard(String clipboardId) {
        String dataLib = getDataLib();
        // Only a null id is refused here; getRecords applies the character check when the records
        // are read.
        if (clipboardId == null) {
            return false;
        }
        Path clipboardPath = Paths.get(dataLib, clipboardId + ".clip");
        return Files.exists(clipboardPath);
    }

    /**
     * Deletes a clipboard file after it has been used.
     */
    private void deleteClipboard(String clipboardId) {
        String dataLib = getDataLib();
        Path clipboardPath = Paths.get(dataLib, clipboardId + ".clip");
        // Deletion failures are logged, not thrown, so a paste that already wrote its records
        // still succeeds.
        if (Files.exists(clipboardPath)) {
            try {
                Files.delete(clipboardPath);
            } catch (IOException e) {
                EBP.log(true, "HCI001E", new Object[]{"Could not delete clipboard file " + clipboardPath + ". " + e.getMessage()});
            }
        }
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
        // Only the first data library is scanned, one level deep, which is where storeRecords
        // writes. Example: maxAgeMillis 3600000 removes .clip files last modified more than an
        // hour ago; a file whose time cannot be read is kept.
        String dataLib = getDataLib();
        long cutoffTime = System.currentTimeMillis() - maxAgeMillis;
        
        try (Stream<Path> stream = Files.list(Paths.get(dataLib))) {
            stream.filter(path -> path.toString().endsWith(".clip"))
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
        // Only the first data library is scanned, one level deep, so backups beside files in
        // subdirectories or other libraries are not removed here; the .bak. test runs on the whole
        // path string.
        String dataLib = getDataLib();
        long cutoffTime = System.currentTimeMillis() - maxAgeMillis;
        
        try (Stream<Path> stream = Files.list(Paths.get(dataLib))) {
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

    // ------------------ Undo Methods ------------------

    /**
     * Creates a temporary backup of the file for undo operations
     */
    private Path createBackupForUndo(Path originalPath) throws IOException {
        // Copies the file to <name>.bak.<epoch millis> beside it and returns that path, or null
        // when the file does not exist. Two backups in the same millisecond share a name and the
        // later copy replaces the earlier; getFiles hides these names.
        if (!Files.exists(originalPath)) {
            return null; // No file to backup
        }

        // Create a unique backup filename using timestamp
        String timestamp = String.valueOf(System.currentTimeMillis());
        Path backupPath = Paths.get(originalPath.toString() + ".bak." + timestamp);

        // Copy the file to create a backup
        Files.copy(originalPath, backupPath, StandardCopyOption.REPLACE_EXISTING);

        return backupPath;
    }

    /**
     * Restores a backup file for undo operations
     */
    @Override
    public void restoreBackupFile(RestoreBackupFileDTO restoreBackup, HttpHeaders httpHeaders, HttpServletRequest request) throws IOException {
        // Undoes an edit by putting the backup in place of the file. The backup name is confined
        // to the library found for the file, then the current file is deleted and the backup moved
        // over it, so one backup can be restored only once.
        securityService.checkUpdateAccess(restoreBackup.getFilePath(), httpHeaders, request);

        String dataLib = findDataLibForPath(restoreBackup.getFilePath());
        Path currentPath = Paths.get(dataLib, restoreBackup.getFilePath());
        if (!isSecurePath(currentPath)) {
            throw new IllegalArgumentException("Illegal file path " + currentPath);
        }
        Path backupPath;
        try {
            // A backup name outside the library is logged with the user and reported as
            // IOException, not IllegalArgumentException.
            backupPath = SafePath.confined(Paths.get(dataLib), Paths.get(restoreBackup.getBackupFileName()));
        } catch (IllegalArgumentException e) {
            String userName = securityService.getUserNameFromRequest(httpHeaders, request);
            EBP.log(true, "HCI001W", new Object[]{"$HASP001W SECURITY: PATH TRAVERSAL BLOCKED user=" + userName + " path=" + restoreBackup.getBackupFileName()});
            throw new IOException(e.getMessage(), e);
        }

        if (!Files.exists(backupPath)) {
            throw new IOException("Backup file for undo operation not found");
        }

        // The result of unlockAndDeleteFile is not checked; if the file is still there, Files.move
        // with REPLACE_EXISTING overwrites it.
        try {
            // First unlock and delete the current file
            unlockAndDeleteFile(currentPath);

            // Move backup to original path
            Files.move(backupPath, currentPath, StandardCopyOption.REPLACE_EXISTING);

        } catch (IOException e) {
            throw new IOException("Failed to perform undo operation: " + e.getMessage(), e);
        }
    }

    /**
     * Removes the backup files named by the caller and returns quietly on empty input. Each name
     * must contain .bak. in its last element and pass isSecurePath, else a warning is logged and
     * the name skipped; File.delete's result is ignored.
     */
    @Override
    public void deleteBackupFiles(DeleteBackupFilesDTO deleteBackupFiles) throws IOException {
        if (deleteBackupFiles == null || deleteBackupFiles.getBackupFiles() == null || deleteBackupFiles.getBackupFiles().isEmpty()) {
            // No backup files to delete
            return;
        }
        List<String> backupFiles = deleteBackupFiles.getBackupFiles();
        for (String backupFile : backupFiles) {
            if (backupFile == null) {
                continue;
            }
            Path backupPath = Paths.get(backupFile);
            Path fileName = backupPath.getFileName();
            if (fileName == null || !fileName.toString().contains(".bak.") || !isSecurePath(backupPath)) {
                EBP.log(true, "HCI001W", new Object[]{"$HASP001W SECURITY: PATH TRAVERSAL BLOCKED path=" + backupFile});
                continue;
            }
            backupPath.toFile().delete();
        }
    }

    /**
     * Runs one editing action (move, copy, cut, paste, repeat, delete, shift, or a block form) on
     * a catalogued record file by rewriting it into path.cpy. The backup is taken before the .cpy
     * is made. The response returns the clipboard id, which a cut sets during processing, and the
     * backup name for undo.
     */
    @Override
    public ApplyFileActionResponseDTO applyAction(ApplyFileActionDTO applyAction, HttpHeaders httpHeaders, HttpServletRequest request) throws IOException {
        securityService.checkUpdateAccess(applyAction.getFilePath(), httpHeaders, request);

        String dataLib = findDataLibForPath(applyAction.getFilePath());
        Path path = Paths.get(dataLib, applyAction.getFilePath());
        if (!isSecurePath(path)) {
            throw new IllegalArgumentException("Illegal file path: " + path);
        }

        // Create backup for undo functionality
        Path backupPath = createBackupForUndo(path);

        Path tmpPath = Paths.get(path + ".cpy");
        if (Files.exists(tmpPath)) {
            Files.delete(tmpPath);
        }
        Files.createFile(tmpPath);

        if (path == null || !path.toFile().exists()) {
            throw new IOException("Original file does not exist");
        }
        if (!tmpPath.toFile().exists()) {
            throw new IOException("Failed to create temporary file");
        }

        String pathStr = path.toString();
        String tapeLibRoot = getTapeLibraryRoot(pathStr);
        boolean isTapeLibraryFile = tapeLibRoot != null;
        String dsn = getDsnFromPath(path, dataLib, tapeLibRoot);
        boolean dcbExists = DCBDB.exists(dsn, pathStr, isTapeLibraryFile);

        // A file with no catalog DCB raises IOException here; unlike saveFileRecords there is no
        // path that leaves it alone.
        if (!dcbExists) {
            throw new IOException("Dataset does not exist: " + dsn);
        }

        DCB dcb = DCBFactory.getInstance();
        dcb.setDatasetNamePath(pathStr);
        if (isTapeLibraryFile) {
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

            // A true result from a failed write makes applyChangesToFile discard the .cpy and
            // throw. An IllegalArgumentException from an absent clipboard is not caught here, so
            // only the finally block runs and the backup stays.
            boolean writeError = processFileWithAction(applyAction, cobolFile, cobolFileTmp);

            applyChangesToFile(cobolFile, cobolFileTmp, path, tmpPath, writeError);
        } catch (IOException e) {
            // If there's an error, clean up the backup file if it was created and the original file remains
            if (backupPath != null && Files.exists(path)) {
                unlockAndDeleteFile(backupPath);
            }
            throw e;
        } catch (InterruptedException e) {
            // Restore the interrupted status
            Thread.currentThread().interrupt();
            throw new IOException("Operation interrupted", e);
        } finally {
            safeClose(cobolFile);
            safeClose(cobolFileTmp);
        }

        ApplyFileActionResponseDTO response = new ApplyFileActionResponseDTO();
        // The clipboard id is the one a cut set during processing, or the one the caller sent.
        response.setClipboardId(applyAction.getClipboardId());

        // Include backup file path for undo functionality
        if (backupPath != null) {
            response.setBackupFileName(backupPath.toString());
        }

        return response;
    }

    /**
     * Finishes a rewrite: closes both files, then on writeError removes the .cpy and its DCB and
     * throws; otherwise deletes the original file and renames the .cpy onto its name. Only the
     * temp DCB is deleted, so the original's catalog entry stays for the renamed file.
     */
    private void applyChangesToFile(COBOLFile cobolFile, COBOLFile cobolFileTmp, Path path,
               Path tmpPath, Boolean writeError) throws IOException, InterruptedException {
        safeClose(cobolFile);
        safeClose(cobolFileTmp);

        if (writeError) {
            unlockAndDeleteFile(tmpPath);
            cobolFileTmp.getDCB().deleteDCB();
            throw new IOException("Could not write to the file.");
        }

        // System.gc() runs just before the delete, and unlockAndDeleteFile calls it again before
        // its own retries.
        System.gc();
        unlockAndDeleteFile(path);
        if (cobolFileTmp != null && cobolFileTmp.getDCB() != null) {
            cobolFileTmp.getDCB().deleteDCB();
        }

        // Perform file rename operation with retry mechanism (3 attempts)
        boolean renamed = false;
        File targetFile = path.toFile();
        File tempFile = tmpPath.toFile();

        // Up to three renames with a 200 ms pause after each failure, so the wait adds at most 600
        // ms; File.renameTo reports failure only by returning false.
        for (int i = 0; i < 3; i++) {
            renamed = tempFile.renameTo(targetFile);
            if (renamed) {
                break;
            }
            // Brief delay before retry
            TimeUnit.MILLISECONDS.sleep(200);
        }

        // The original is already deleted at this point, so a failed rename leaves only the .cpy
        // and the backup made by the caller.
        if (!renamed) {
            throw new IOException("Failed to rename temporary file to target path");
        }
    }

    /**
     * Null-tolerant close that logs instead of throwing, so it can run twice on the same file, in
     * applyChangesToFile and again in the callers' finally blocks.
     */
    private void safeClose(COBOLFile file) {
        if (file != null) {
            try {
                file.close();
            } catch (Exception e) {
                EBP.log(true, "HCI001W", new Object[]{"Error closing file: " + e.getMessage()});
            }
        }
    }

    /**
     * Returns true when the path is null or already gone. Otherwise File.delete is tried up to
     * three times, 100 ms apart; an interrupt during the wait sets the thread's flag again and the
     * attempts go on. False means the file is still there.
     */
    private boolean unlockAndDeleteFile(Path path) {
        if (path == null || !Files.exists(path)) {
            return true;
        }

        File file = path.toFile();
        System.gc();

        // Try multiple times to delete the file (up to 3 attempts)
        for (int i = 0; i < 3; i++) {
            if (file.delete()) {
                return true;
            }

            // If deletion fails, sleep briefly and try again
            try {
                TimeUnit.MILLISECONDS.sleep(100);
            } catch (InterruptedException e) {
                // Restore interrupted status
                Thread.currentThread().interrupt();
            }
        }

        return false;
    }

    /**
     * Copies the source into the tmp file one record at a time with 0-based row numbers, handing
     * the source row to processSourceRowAction and the target row to processTargetRowAction.
     * Records picked up at the source are held in originalRecordList and written at the target.
     * Example: MOVE of row 2 to target 5 with isBefore false writes rows 0, 1, 3, 4, 5, then 2,
     * then the rest.
     */
    private boolean processFileWithAction(ApplyFileActionDTO applyAction, COBOLFile cobolFile, COBOLFile cobolFileTmp) throws IOException {
        int rowNumber = 0;
        List<byte[]> originalRecordList = new ArrayList<>();
        byte[] record;

        boolean writeError = false;

        // When the target comes before the source, the loop would reach the target with nothing
        // gathered, so the source rows are read first and the file reopened to start over.
        // Example: MOVE of row 5 to target 2 writes 0, 1, 2, 5, 3, 4, 6.
        if (shouldPreloadRecords(applyAction)) {
            preloadRecords(applyAction, cobolFile, originalRecordList);
            // Reset the file pointer after preloading
            cobolFile.close();
            cobolFile.open(COBOLFile.Mode.READ);
            rowNumber = 0;
        }
        record = cobolFile.read();
        // PASTE into an empty file writes the clipboard records with no anchor row.
        if (record == null && "PASTE".equals(applyAction.getAction())) {
            processPaste(applyAction, null, cobolFileTmp);
        }
        while (record != null && !writeError) {
            // getRowNumber is unboxed here, so it must be non-null for every action.
            if (rowNumber == applyAction.getRowNumber()) {
                writeError = processSourceRowAction(applyAction, record, originalRecordList, cobolFileTmp, cobolFile, rowNumber);
                if (writeError || isBlockAction(applyAction)) {
                    if (writeError) {
                        return true;
                    }
                    // The block handlers have already read through endRowNumber, so the counter
                    // jumps past the block and the next read is the first row after it.
                    rowNumber = applyAction.getEndRowNumber() + 1;
                    record = cobolFile.read();
                    continue;
                }
            }

            // equals on the boxed target means a null target never matches.
            if (Integer.valueOf(rowNumber).equals(applyAction.getTargetRowNumber())) {
                writeError = processTargetRowAction(applyAction, record, originalRecordList, cobolFileTmp);
                if (writeError) {
                    return true;
                }
            }

            // Write the current record if needed
            if (rowNumber != applyAction.getRowNumber() &&
                !Integer.valueOf(rowNumber).equals(applyAction.getTargetRowNumber())) {
                // Rows that are neither source nor target are copied through; those two were
                // already written, or deliberately left out, by the handlers above.
                if (!cobolFileTmp.write(record)) {
                    return true;
                }
            }

            rowNumber++;
            record = cobolFile.read();
        }

        // A target equal to the row count appends the gathered records after the last row.
        if (Integer.valueOf(rowNumber).equals(applyAction.getTargetRowNumber()) && !originalRecordList.isEmpty()) {
            writeError = processTargetRowAction(applyAction, null, originalRecordList, cobolFileTmp);
        }

        return writeError;
    }

    /**
     * Looking ahead is needed only for the four move and copy actions whose target row lies before
     * the source row.
     */
    private boolean shouldPreloadRecords(ApplyFileActionDTO applyAction) {
        String action = applyAction.getAction();
        return ("MOVE".equals(action) || "COPY".equals(action) ||
                "MOVEBLOCK".equals(action) || "COPYBLOCK".equals(action)) &&
                applyAction.getTargetRowNumber() != null &&
                applyAction.getTargetRowNumber() < applyAction.getRowNumber();
    }

    /**
     * Reads from the start up to the source row and adds it and the rows through endRowNumber to
     * the list, stopping early at end of file; the caller reopens the file because these reads
     * used up its position.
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
     * Handles the record at the source row and returns true only on a failed write. Rows held for
     * a move are not written, copied rows are written and also held, and block cases read on
     * through endRowNumber themselves. action must be non-null, since it is switched on.
     */
    private boolean processSourceRowAction(ApplyFileActionDTO applyAction, byte[] record, List<byte[]> originalRecordList,
                                      COBOLFile cobolFileTmp, COBOLFile cobolFile, int rowNumber) throws IOException {
        String action = applyAction.getAction();
        String clipboardId = null;

        switch (action) {
            case "MOVE":
                // Target and row are compared as ints, so the target must be non-null for MOVE. A
                // target equal to the source keeps the record in place; otherwise it is held and
                // written at the target.
                if (applyAction.getTargetRowNumber() != rowNumber) {
                    originalRecordList.add(record);
                    return false;
                } else {
                    return !cobolFileTmp.write(record);
                }

            case "MOVEBLOCK":
                return processMoveBlock(applyAction, record, originalRecordList, cobolFileTmp, cobolFile, rowNumber);

            case "COPY":
                // The copied row is written in place now and again at the target from the list.
                originalRecordList.add(record);
                return !cobolFileTmp.write(record);

            case "COPYBLOCK":
                return processCopyBlock(applyAction, record, originalRecordList, cobolFileTmp, cobolFile, rowNumber);

            // The cut row is written to the output as well as stored in a new clipboard file,
            // whose id reaches the caller through applyAction.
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
                // The record is written once plus repeatCount more times: a null count gives 2
                // copies, 3 gives 4, and 0 or a negative count leaves only the original.
                int repeatCount = applyAction.getRepeatCount() != null ? applyAction.getRepeatCount() : 1;
                for (int i = 0; i < repeatCount; i++) {
                    if (!cobolFileTmp.write(record)) {
                        return true;
                    }
                }
                return false;

            // Writing nothing drops the row.
            case "DELETE":
                return false;

            case "DELETEBLOCK":
                // Reads and discards the rows after the source through endRowNumber, stopping at
                // end of file; with the source row unwritten too, the whole block is dropped.
                for (int i = applyAction.getRowNumber() + 1; i <= applyAction.getEndRowNumber(); i++) {
                    byte[] nextRecord = cobolFile.read();
                    if (nextRecord == null) {
                        break;
                    }
                }

                return false;
            case "SHIFTLEFT":
                return processShiftLeft(applyAction, record, cobolFileTmp, cobolFile);

            case "SHIFTRIGHT":
                return processShiftRight(applyAction, record, cobolFileTmp, cobolFile);

            // Unknown actions copy the row unchanged.
            default:
                return !cobolFileTmp.write(record);
        }
    }

    /**
     * Writes the rows from the source through endRowNumber to the output unchanged and stores the
     * same rows, in order, as one clipboard; a failed write returns before any clipboard is
     * stored.
     */
    private Boolean processCutBlock(ApplyFileActionDTO applyAction, byte[] record, List<byte[]> originalRecordList,
                               COBOLFile cobolFileTmp, COBOLFile cobolFile, int rowNumber) throws IOException {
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
     * Writes the clipboard records after the anchor row, or before it when isBefore is true, then
     * deletes the clipboard so it is pasted only once. An absent clipboard raises
     * IllegalArgumentException; an empty or unreadable one just writes the anchor row.
     */
    private boolean processPaste(ApplyFileActionDTO applyAction, byte[] record, COBOLFile cobolFileTmp) {
        String clipboardId = applyAction.getClipboardId();
        if (clipboardId != null && hasClipboard(clipboardId)) {
            List<byte[]> clipboardRecords = getRecords(clipboardId);
            if (clipboardRecords != null && !clipboardRecords.isEmpty()) {
                boolean isBefore = applyAction.getIsBefore() != null ? applyAction.getIsBefore() : false;
                if (!isBefore && record != null) {
                    if (!cobolFileTmp.write(record)) {
                        return true;
                    }
                }
                for (byte[] clipboardRecord : clipboardRecords) {
                    if (clipboardRecord != null) {
                        if (!cobolFileTmp.write(clipboardRecord)) {
                            return true;
                        }
                    }
                }
                if (isBefore && record != null) {
                    if (!cobolFileTmp.write(record)) {
                        return true;
                    }
                }
                deleteClipboard(clipboardId);
                return false;
            } else {
                // With a null anchor, as for an empty file, and no records, nothing is written and
                // false is returned.
                return record != null && !cobolFileTmp.write(record);
            }
        } else {
            throw new IllegalArgumentException("There is nothing to paste in the clipboard.");
        }
    }

    /**
     * Drops the first shiftAmount characters (default 1) of the record decoded with the DCB
     * charset, without padding: ABCDEF shifted by 2 becomes CDEF, and a shift of at least the
     * length leaves an empty record.
     */
    private boolean processShiftLeft(ApplyFileActionDTO applyAction, byte[] record,
                             COBOLFile cobolFileTmp, COBOLFile cobolFile) throws IOException {
        if (record == null) {
            return false;
        }

        DCB dcb = cobolFile.getDCB();
        int shiftAmount = applyAction.getShiftAmount() != null ? applyAction.getShiftAmount() : 1;

        // Characters, not bytes, are removed, so with a multi-byte charset the byte length can
        // shrink by more than shiftAmount.
        String recordStr = new String(record, dcb.getCharset());

        if (shiftAmount >= recordStr.length()) {
            recordStr = "";
        } else {
            recordStr = recordStr.substring(shiftAmount);
        }
        boolean writeError = !cobolFileTmp.write(recordStr.getBytes(dcb.getCharset()));

        return writeError;
    }

    /**
     * Prefixes shiftAmount spaces (default 1) and fits the result to exactly LRECL characters.
     * Example: LRECL 8 and ABCDEFGH shifted by 3 give three spaces then ABCDE; a shorter record is
     * padded with spaces to 8, and a shift of 8 or more gives 8 spaces.
     */
    private boolean processShiftRight(ApplyFileActionDTO applyAction, byte[] record,
                             COBOLFile cobolFileTmp, COBOLFile cobolFile) throws IOException {
        if (record == null) {
            return false;
        }

        DCB dcb = cobolFile.getDCB();
        int shiftAmount = applyAction.getShiftAmount() != null ? applyAction.getShiftAmount() : 1;

        String recordStr = new String(record, dcb.getCharset());
        int recordLength = dcb.getLrecl();

        StringBuilder shiftedRecord = new StringBuilder();

        for (int i = 0; i < shiftAmount; i++) {
            shiftedRecord.append(' ');
        }

        int maxContentLength = recordLength - shiftAmount;
        if (maxContentLength > 0) {
            shiftedRecord.append(recordStr, 0, Math.min(recordStr.length(), maxContentLength));
        }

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

        boolean writeError = !cobolFileTmp.write(finalRecord.getBytes(dcb.getCharset()));

        return writeError;
    }

    /**
     * Gathers the source row and the rows through endRowNumber without writing any of them, so the
     * block leaves its place and processFileWithAction writes the list at a later target. If the
     * target lies inside the block before its last row, processTargetRowAction runs there with the
     * rows gathered so far.
     */
    private boolean processMoveBlock(ApplyFileActionDTO applyAction, byte[] record, List<byte[]> originalRecordList,
                                COBOLFile cobolFileTmp, COBOLFile cobolFile, int rowNumber) throws IOException {
        originalRecordList.add(record);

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
        }
        return false;
    }

    /**
     * Works like processMoveBlock, but each block row is also written in place, so the block stays
     * and its copy goes to the target.
     */
    private boolean processCopyBlock(ApplyFileActionDTO applyAction, byte[] record, List<byte[]> originalRecordList,
                                COBOLFile cobolFileTmp, COBOLFile cobolFile, int rowNumber) throws IOException {
        originalRecordList.add(record);
        if (!cobolFileTmp.write(record)) {
            return true;
        } else {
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
        }
        return false;
    }

    /**
     * Writes the target row and the gathered records: target then list by default, or list then
     * target when isBefore is true. A null record, used for an append after the last row, writes
     * just the list; with an empty list nothing is written and false is returned.
     */
    private boolean processTargetRowAction(ApplyFileActionDTO applyAction, byte[] record, List<byte[]> originalRecordList, COBOLFile cobolFileTmp) {
        if (originalRecordList.isEmpty()) return false;

        boolean writeError = false;
        boolean isBefore = applyAction.getIsBefore() != null ? applyAction.getIsBefore() : false;

        if (!isBefore && record != null) {
            if (!cobolFileTmp.write(record)) {
                return true;
            }
        }

        for (byte[] originalRecord : originalRecordList) {
            if (originalRecord != null) {
                if (!cobolFileTmp.write(originalRecord)) {
                    return true;
                }
            }
        }

        if (isBefore && record != null) {
            if (!cobolFileTmp.write(record)) {
                return true;
            }
        }

        return writeError;
    }

    /**
     * These four read their own rows through endRowNumber, which is why processFileWithAction
     * moves the counter past the block for them.
     */
    private boolean isBlockAction(ApplyFileActionDTO applyAction) {
        String action = applyAction.getAction();
        return "MOVEBLOCK".equals(action) || "COPYBLOCK".equals(action) ||
            "DELETEBLOCK".equals(action) || "CUTBLOCK".equals(action);
    }

    /**
     * Maps each byte to the char with the same unsigned value, like processRecord without the
     * masking. A negative byte is split into nibbles: -63 is 0xC1, giving c and 1, so the char
     * code is 193.
     */
    private String getRecordString(byte[] record) {
        String recordString = "";
        String[] hexArray = new String[record.length];

        for (int i = 0; i < record.length; i++ ) {
            if (record[i] >= 0) {
                hexArray[i] = Integer.toHexString(record[i]);
                if (hexArray[i].length() == 1) { // hexArray[i] will only ever be 1 or 2
                    hexArray[i] = "0" + hexArray[i];
                }
            } else { // byte is > 127
                hexArray[i] = Integer.toHexString(record[i] >> 4 & 0xf) + Integer.toHexString(record[i] & 0xf);
            }
            recordString = recordString + (char)Integer.parseInt(hexArray[i], 16);
        }
        return recordString;
    }

    /**
     * Builds the DCB for the .cpy file, keyed by the tmp file name, with the source's length,
     * orientation, format, charset and record bounds; FBA is written as FB. Key and alternate-key
     * settings are not carried over, unlike in copy.
     */
    private DCB getTmpDCB(COBOLFile cobolFile, Path path) {
        DCB oldDCB = cobolFile.getDCB();

        boolean isTapeLibraryFile = isPathInTapeLibrary(path.toString());
        // Derive DSN from filename for tmp DCB
        DCB newDCB = DCBFactory.getInstance(path.getFileName().toString(), path.toString(), true, isTapeLibraryFile);

        newDCB.setLrecl(oldDCB.getLrecl());
        newDCB.setOrientation(oldDCB.getOrientation());
        newDCB.setRecordFormat(oldDCB.getRecordFormat());
        if (newDCB.getRecordFormat() == DCB.RecordFormat.FBA) {
            newDCB.setRecordFormat(DCB.RecordFormat.FB);
        }
        newDCB.setDatasetNamePath(path.toString());
        newDCB.setCharset(oldDCB.getCharset());
        newDCB.setRecordMinimum(oldDCB.getRecordMinimum());
        newDCB.setRecordMaximum(oldDCB.getRecordMaximum());
        return newDCB;
    }

    /**
     * Returns the first configured data library, the root for clipboards, cleanup, copy and the
     * fallback of findDataLibForPath; an empty list raises IllegalArgumentException.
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
     * Finds the data library that contains the given relative path.
     * Checks regular data libraries first, then tape libraries.
     * @param relativePath The relative path to search for
     * @return The data library path that contains the file, or the first data library as fallback
     */
    private String findDataLibForPath(String relativePath) {
        // Data libraries are tried before tape libraries, so a name present in both resolves to
        // the data library.
        String[] dataLibs = Utils.DataLib(true);
        for (String lib : dataLibs) {
            if (Paths.get(lib, relativePath).toFile().exists()) {
                return lib;
            }
        }
        // Also check tape libraries
        List<String> tapeLibs = EBPConfig.getEBPTapeLibs();
        if (tapeLibs != null) {
            for (String lib : tapeLibs) {
                if (Paths.get(lib, relativePath).toFile().exists()) {
                    return lib;
                }
            }
        }
        // Fallback to first data library (for new files or files not found)
        return getDataLib();
    }

    /**
     * Determines if a file path is within one of the tape libraries.
     * Returns the tape library root path if found, null if not.
     */
    private String getTapeLibraryRoot(String path) {
        // Returns the matching tape library with a trailing separator, or null for an empty path,
        // no configured tape libraries or no match.
        if (path == null || path.isEmpty()) {
            return null;
        }
        List<String> tapeLibs = EBPConfig.getEBPTapeLibs();
        if (tapeLibs == null || tapeLibs.isEmpty()) {
            return null;
        }
        // Normalize path for comparison (use the platform separator)
        String normalizedPath = path.replace('\\', File.separatorChar).replace('/', File.separatorChar);

        // Check if path looks like Windows (starts with drive letter or double slash)
        // Use case-insensitive comparison for Windows paths
        boolean isWindowsPath = path.length() >= 2 &&
            (Character.isLetter(path.charAt(0)) && path.charAt(1) == ':') ||
            path.startsWith("\\\\") || path.startsWith("//");

        // Each tape library gets a trailing separator before the prefix test, so /tapes does not
        // match /tapes2/x. The returned root is in this normalised form, and getDsnFromPath cuts
        // exactly its length from the equally normalised file path.
        for (String tapeLib : tapeLibs) {
            if (tapeLib != null && !tapeLib.isEmpty()) {
                String normalizedTapeLib = tapeLib.replace('\\', File.separatorChar).replace('/', File.separatorChar);
                // Ensure tape lib path ends with separator for clean substring operation
                if (!normalizedTapeLib.endsWith(File.separator)) {
                    normalizedTapeLib = normalizedTapeLib + File.separator;
                }

                boolean match;
                // Windows-style paths, those with a drive letter or a double-slash prefix, are
                // compared ignoring case; others are compared exactly.
                if (isWindowsPath) {
                    // Case-insensitive comparison for Windows paths
                    match = normalizedPath.toLowerCase().startsWith(normalizedTapeLib.toLowerCase());
                } else {
                    // Case-sensitive comparison for Unix paths
                    match = normalizedPath.startsWith(normalizedTapeLib);
                }

                if (match) {
                    return normalizedTapeLib;
                }
            }
        }
        return null;
    }

    /**
     * Checks if the given file path is within a tape library.
     * This checks against all configured EBPTapeLib locations.
     */
    private boolean isPathInTapeLibrary(String path) {
        return getTapeLibraryRoot(path) != null;
    }

    /**
     * Checks if the given path represents a GDG version file.
     * GDG version files follow the pattern: basename.GxxxxVyy
     *
     * @param path The path to check
     * @return true if the path is a GDG version file, false otherwise
     */
    private boolean isGDGVersion(String path) {
        // Requires exactly four digits after G and two after V at the very end: mydata.G0002V03
        // and base/G0001V00 match, mydata.G12V3 does not.
        if (path == null || path.isEmpty()) {
            return false;
        }

        // Pattern: ends with .GxxxxVyy where xxxx is 4 digits and yy is 2 digits
        // This matches patterns like: mydata.txt.G0001V00, mydata.G0002V03
        return path.matches(".*\\.G\\d{4}V\\d{2}$") ||
               // Also match if G pattern appears as directory name in path
               path.matches(".*[/\\\\]G\\d{4}V\\d{2}$");
    }

    /**
     * Extracts the base path from a GDG version path.
     * For example: "mydata.txt.G0001V00" -> "mydata.txt"
     *
     * @param gdgVersionPath The GDG version path
     * @return The base path without the G0000V00 suffix, or null if not a GDG version
     */
    private String getGDGBasePath(String gdgVersionPath) {
        // Whichever marker sits later wins: for mydata.txt.G0001V00 the last .G gives mydata.txt,
        // and for /data/base/G0001V00, which has no .G, the separator before G gives /data/base.
        // No marker, or a separator only at index 0, gives null.
        if (gdgVersionPath == null) {
            return null;
        }

        // Find the last occurrence of ".G" and of a separator followed by "G"
        int lastDot = gdgVersionPath.lastIndexOf(".G");
        int lastSlash = gdgVersionPath.lastIndexOf(File.separator + "G");

        if (lastDot > lastSlash) {
            // Version is in filename: mydata.txt.G0001V00
            return gdgVersionPath.substring(0, lastDot);
        } else if (lastSlash > 0) {
            // Version is in directory: /path/G0001V00
            return gdgVersionPath.substring(0, lastSlash);
        }

        return null;
    }

    /**
     * Gets the GDG version suffix from a GDG version path.
     * For example: "mydata.txt.G0001V00" -> "G0001V00"
     *
     * @param gdgVersionPath The GDG version path
     * @return The version suffix, or null if not a GDG version
     */
    private String getGDGVersionName(String gdgVersionPath) {
        // Uses the same marker choice as getGDGBasePath and returns the text after it:
        // mydata.txt.G0001V00 gives G0001V00. A .G at index 0 is not taken as a filename marker.
        if (gdgVersionPath == null) {
            return null;
        }

        // Find the last ".G" and the last separator followed by "G"
        int lastDot = gdgVersionPath.lastIndexOf(".G");
        int lastSlash = gdgVersionPath.lastIndexOf(File.separator + "G");

        if (lastDot > lastSlash && lastDot > 0) {
            // Version is in filename
            return gdgVersionPath.substring(lastDot + 1); // Skip the dot
        } else if (lastSlash > 0) {
            // Version is in directory
            return gdgVersionPath.substring(lastSlash + 1); // Skip the slash
        }

        return null;
    }

    /**
     * Converts a GDG version path to an actual file path within the GDG directory.
     * The path is handled as-is without altering separators or case.
     *
     * @param gdgPath The GDG-formatted path (e.g., "mydata.txt.G0001V00")
     * @param dataLib The data library root
     * @return The actual file system path within the GDG directory
     */
    private String convertGDGPathToFilePath(String gdgPath, String dataLib) {
        // Turns the dotted generation form into the directory form: mydata.txt.G0001V00 becomes
        // mydata.txt, the platform separator, then G0001V00. Non-GDG paths and paths that cannot
        // be split are returned unchanged.
        if (!isGDGVersion(gdgPath)) {
            return gdgPath;
        }

        String basePath = getGDGBasePath(gdgPath);
        String versionName = getGDGVersionName(gdgPath);

        if (basePath == null || versionName == null) {
            // Fallback to original path if we can't parse it properly
            return gdgPath;
        }

        // Return base/version to form the GDG directory
        return basePath + File.separator + versionName;
    }

    /**
     * Validates that the GDG base directory exists and is registered in the DCB catalog
     * before any GDG version operations.
     *
     * @param gdgVersionPath The GDG version path to validate
     * @param dataLib The data library root
     * @throws IOException If the GDG base does not exist
     */
    private void validateGDGBase(String gdgVersionPath, String dataLib) throws IOException {
        // Both the base directory on disk and a catalog entry keyed by its directory name must
        // exist, else IOException with a GDG_BASE_NOT_FOUND message; File resolves a relative
        // basePath against the working directory.
        String basePath = getGDGBasePath(gdgVersionPath);
        if (basePath == null) {
            throw new IOException("Invalid GDG path format: " + gdgVersionPath);
        }

        File baseDir = new File(basePath);
        if (!baseDir.exists() || !baseDir.isDirectory()) {
            String baseName = baseDir.getName();
            throw new IOException("GDG_BASE_NOT_FOUND: GDG base for '" + baseName + " does not exist. Please create the base first.");
        }

        // Check if DCB exists in DCBDB
        String baseName = baseDir.getName();
        boolean isTapeLibraryFile = isPathInTapeLibrary(basePath);

        boolean baseExists = DCBDB.exists(baseName, basePath, isTapeLibraryFile);
        if (!baseExists) {
            throw new IOException("GDG_BASE_NOT_FOUND: GDG base '" + baseName + "' is not properly initialized. Please create the base first.");
        }
    }

    /**
     * Creates a COBOLFile object from a given path by loading the corresponding DCB.
     * This method encapsulates the repetitive pattern of creating DCB, loading it, and creating COBOLFile.
     *
     * @param path The path to the file
     * @return A new COBOLFile object associated with the loaded DCB
     */
    private COBOLFile getCOBOLFile(String path) {
        // Loads the DCB for the path, as a tape DCB inside a tape library, and wraps it without
        // opening; callers open and close the COBOLFile and may read its DCB afterwards.
        DCB dcb = DCBFactory.getInstance();
        dcb.setDatasetNamePath(path.toString());

        if (isPathInTapeLibrary(path)) {
            dcb.setTapeDCB();
        }

        dcb.loadDCB(false);
        return new COBOLFile(dcb);
    }

    /**
     * Derives the DSN (dataset name) from a file path relative to the data/tape library.
     * For flat files, the DSN is just the filename.
     * For files in a subdirectory (DCBDB mode), the DSN is parentDirectory.filename (e.g., "GDG.G0001V00").
     * For tape libraries, the DSN is the full relative path with dots (e.g., "DIR.TESTDATA.EBCDSGL.txt").
     */
    private String getDsnFromPath(Path path, String dataLib, String tapeLibRoot) {
        // Tape files take the whole path below the tape root with separators as dots; data-library
        // files take the file name, prefixed by the immediate parent directory when the file is
        // not at the library root and DCBDB mode is on. Example: /data/GDG/G0001V00 gives
        // GDG.G0001V00, while /data/A/B/F gives B.F.
        String fullPath = path.toString();

        // For tape library files, derive DSN from the full relative path (including subdirectories)
        if (tapeLibRoot != null) {
            String normalizedPath = fullPath.replace('\\', File.separatorChar).replace('/', File.separatorChar);
            String relativePath = normalizedPath.substring(tapeLibRoot.length());
            return relativePath.replace(File.separatorChar, '.');
        }

        // For regular data libs, use the filename, prefixed by the parent directory name when not at the lib root
        Path parentPath = path.getParent();
        String dsn = path.getFileName().toString();

        // The root test compares dataLib and the parent path as strings ignoring case, so both
        // must be spelled alike, e.g. without a trailing separator on dataLib.
        if (parentPath != null && !dataLib.equalsIgnoreCase(parentPath.toString()) && DCBFactory.isModeDcbDB()) {
            String baseName = parentPath.getFileName().toString();
            if (baseName != null) {
                dsn = baseName + "." + dsn;
            }
        }

        return dsn;
    }

}
