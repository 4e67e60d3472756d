/*
 * Serves catalog requests: it lists catalog entries from persisted DCB records, allocates datasets
 * (GDG bases through IDCAMS, others as files or directories with a new DCB), adds PDS members,
 * renames and deletes datasets. A dataset maps to a path under a library root, which is the first
 * configured data library or a tape library. Existing datasets are located through
 * findFileInLibrary, which tries the alternative DSN paths in order. Allocate, addMember and
 * rename check the paths they build with isSecurePath before touching disk. DCBs obtained from
 * DCBFactory are unlocked after use.
 */
package com.welbenex.api.impl;

import com.welbenex.api.dto.catalogs.AddPDSMemberRequestDTO;
import com.welbenex.api.dto.catalogs.AllocateRequestDTO;
import com.welbenex.api.dto.catalogs.AlternateKeyDTO;
import com.welbenex.api.dto.catalogs.CatalogDTO;
import com.welbenex.api.dto.catalogs.CatalogListFilter;
import com.welbenex.api.dto.catalogs.CatalogListFilterDTO;
import com.welbenex.api.dto.catalogs.DeleteCatalogRequestDTO;
import com.welbenex.api.dto.catalogs.GetCatalogsResponseDTO;
import com.welbenex.api.dto.catalogs.RenameCatalogRequestDTO;
import com.welbenex.api.services.CatalogService;
import com.welbenex.api.services.SecurityService;
import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.jcl.DCB;
import com.welbenex.jcl.DCBFactory;
import com.welbenex.persistence.JobPersistenceDB;
import com.welbenex.persistence.dto.DCBDBPersistenceDTO;
import com.welbenex.pgm.IDCAMS;
import com.welbenex.pgm.Utils;
import com.welbenex.pgm.UtilsParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;

public class CatalogServiceImpl implements CatalogService {
    /**
     * Used only by delete, which checks alter access for each dataset before looking it up on
     * disk.
     */
    private final SecurityService securityService = new SecurityServiceImpl();

    /**
     * Fills the response only when the DB object store is enabled. Otherwise it returns an empty
     * response with no catalogs or paging fields. The data library is resolved first, so a missing
     * data library throws in both cases.
     */
    @Override
    public GetCatalogsResponseDTO getCatalogs(CatalogListFilterDTO filterDto) throws IOException {
        CatalogListFilter filter = new CatalogListFilter(filterDto);

        GetCatalogsResponseDTO response = new GetCatalogsResponseDTO();

        String dataLib = getDataLib();
        if (EBPConfig.isDBObjectStoreEnabled()) {
            JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
            List<DCBDBPersistenceDTO> allDCB = dbPersistence.loadAllDCB(filter);
            // Counted with the same filter, so this is the total number of matching rows, not the
            // size of the current page.
            int unpaginatedRowsCount = dbPersistence.getAllDCBUnpaginatedCount(filter);
            List<CatalogDTO> dtoList = new ArrayList<>();
            for (DCBDBPersistenceDTO dcbdbPersistenceDTO : allDCB) {
                CatalogDTO dto = new CatalogDTO();
                dto.setDsName(dcbdbPersistenceDTO.getDsName());
                dto.setRecordLength(dcbdbPersistenceDTO.getRecordLength());
                dto.setDsOrg(dcbdbPersistenceDTO.getDsOrg());
                dto.setOrientation(dcbdbPersistenceDTO.getOrientation());
                // Colons are removed for display, e.g. "X:Y" becomes "XY". A null prototype stays
                // null.
                String displayableProto = dcbdbPersistenceDTO.getPrototype() == null ? null
                        : dcbdbPersistenceDTO.getPrototype().replace(":", "");
                dto.setPrototype(displayableProto);
                dto.setRecordFormat(dcbdbPersistenceDTO.getRecordFormat());
                dto.setKeylen(dcbdbPersistenceDTO.getKeylen());
                dto.setKeyoff(dcbdbPersistenceDTO.getKeyoff());
                dto.setAltkeylens(dcbdbPersistenceDTO.getAltkeylens());
                dto.setAltkeyoffs(dcbdbPersistenceDTO.getAltkeyoffs());
                dto.setAltkeygroups(dcbdbPersistenceDTO.getAltkeygroups());
                dto.setAltkeydups(dcbdbPersistenceDTO.getAltkeydups());
                dto.setCharset(dcbdbPersistenceDTO.getCharset());
                dto.setGdgLimit(dcbdbPersistenceDTO.getGdgLimit());
                dto.setUpdateUser(dcbdbPersistenceDTO.getUpdateUser());
                dto.setUpdateTime(dcbdbPersistenceDTO.getUpdateTime());

                // Mark the entry as a directory if it exists as one on disk or is catalogued as PO or GDG
                String filePath = getFilePathToCatalog(dcbdbPersistenceDTO.getDsName());
                if (filePath != "") {
                    Path newFile = Paths.get(dataLib, filePath); // Create new file path

                    // && binds tighter than ||, so the test reads (exists and is a directory) or
                    // PO or GDG.
                    if (Files.exists(newFile) && Files.isDirectory(newFile) ||
                            "PO".equals(dcbdbPersistenceDTO.getDsOrg()) ||
                            "GDG".equals(dcbdbPersistenceDTO.getDsOrg())) {
                        dto.setIsDirectory(true);
                    }
                }
                dtoList.add(dto);
            }
            response.setCatalogs(dtoList);
            response.setUnpaginatedRowsCount(unpaginatedRowsCount);
            response.setPageSize(filter.getPageSize());
            response.setPageIndex(filter.getPageIndex());
        }

        return response;
    }

    /**
     * GDG requests are handed entirely to IDCAMS and create no file or DCB here. Every other
     * organization gets a file, or a directory for PO, plus a saved DCB.
     */
    @Override
    public void allocate(AllocateRequestDTO request) throws IOException {
        if (request.getDsname() == null || request.getDsname().isEmpty()) {
            throw new IllegalArgumentException("Dsname is mandatory");
        }

        if ("GDG".equals(request.getOrganization())) {
            if (request.getGdgLimit() == null) {
                throw new IllegalArgumentException("GDG limit is mandatory");
            }
            UtilsParser.AMSOperation gdgOP = new UtilsParser.AMSOperation();
            gdgOP.isGDG = true;
            gdgOP.isDefine = true;
            gdgOP.hasLimit = true;
            gdgOP.limit = request.getGdgLimit();
            gdgOP.outDSN = request.getDsname();
            gdgOP.hasScratch = request.getScratch();
            // The request's empty flag is stored inverted, as the NOEMPTY option.
            gdgOP.hasNoEmpty = !request.getEmpty();
            // A GDG must be NONINDEXED or LINESEQUENTIAL. Any other value, including null, throws
            // before IDCAMS is called.
            DCB.Orientation orientation = null;
            if ("NONINDEXED".equals(request.getOrientation())) {
                orientation = DCB.Orientation.NONINDEXED;
            } else if ("LINESEQUENTIAL".equals(request.getOrientation())) {
                orientation = DCB.Orientation.LINESEQUENTIAL;
            } else {
                throw new IllegalArgumentException("Invalid DCB for catalog");
            }
            // Any nonzero return code from IDCAMS is reported as an IllegalArgumentException.
            int returnCode = IDCAMS.createGDG(gdgOP,request.getIsTape(),orientation);
            if (returnCode != 0) {
                throw new IllegalArgumentException("GDG file could not be generated.");
            }
        } else {
            String dataLib = getDataLib();

            // The dsname is used verbatim as a relative path. It is checked before any directory
            // is created, so a name such as "../x" is rejected before disk is touched.
            Path newFile = Paths.get(dataLib, request.getDsname()); // Create new file path
            if (!isSecurePath(newFile)) {
                throw new IllegalArgumentException("Illegal file path " + newFile);
            }

            // Ensure intermediate directories exist
            Files.createDirectories(newFile.getParent());

            // Create the file
            if (!Files.exists(newFile)) {
                //Allocate Dataset as PO
                if (request.getOrganization() != null && "PO".equals(request.getOrganization())) {
                    Files.createDirectories(newFile);
                } else {
                    Files.createFile(newFile);
                }
            }

            // Set even when the file already existed.
            FileTime now = FileTime.fromMillis(System.currentTimeMillis());
            Files.setLastModifiedTime(newFile, now);

            // Create DCB
            String dsn = getDsnFromPath(newFile, dataLib);
            DCB newDCB = DCBFactory.getInstance(dsn, newFile.toString(), true, request.getIsTape());

            try {
                // Set file data in the DCB
                if (newFile.getFileName() != null) {
                    // Please note that datasetNamePath field will store only the file name, not a dot separated format dataset name.
                    newDCB.setDatasetNamePath(newFile.getFileName().toString());
                }
                // Each optional attribute is applied only when present. An empty string or a zero
                // number counts as absent, so a record length of 0 leaves the DCB value unchanged.
                if (request.getProtocol() != null && !request.getProtocol().isEmpty()) {
                    newDCB.addProtocol(request.getProtocol());
                }
                if (request.getRecordLength() != null && request.getRecordLength() != 0) {
                    newDCB.setLrecl(request.getRecordLength());
                }
                if (request.getOrientation() != null && !request.getOrientation().isEmpty()) {
                    newDCB.setOrientation(request.getOrientation());
                }
                if (request.getOrganization() != null && !request.getOrganization().isEmpty()) {
                    newDCB.setOrganization(request.getOrganization());
                }
                if (request.getRecordFormat() != null && !request.getRecordFormat().isEmpty()) {
                    newDCB.setRecordFormat(request.getRecordFormat());
                }
                if (request.getCharset() != null && !request.getCharset().isEmpty()) {
                    // Charset.isSupported throws IllegalCharsetNameException for a malformed name.
                    // The catch also traps the exception thrown just inside it, so unknown and
                    // malformed names both end with the same message.
                    try {
                        if (!Charset.isSupported(request.getCharset())) {
                            throw new IllegalArgumentException("Illegal charset: " + request.getCharset());
                        }
                    } catch (Exception e) {
                        throw new IllegalArgumentException("Illegal charset: " + request.getCharset());
                    }
                    newDCB.setCharset(request.getCharset());
                }
                if (request.getRecordMinimum() != null && request.getRecordMinimum() != 0) {
                    newDCB.setRecordMinimum(request.getRecordMinimum());
                }
                if (request.getRecordMaximum() != null && request.getRecordMaximum() != 0) {
                    newDCB.setRecordMaximum(request.getRecordMaximum());
                }
                if (request.getRecordAverage() != null && request.getRecordAverage() != 0) {
                    newDCB.setRecordAverage(request.getRecordAverage());
                }
                if (request.getKeylen() != null) {
                    // A single primary key is stored as one-element length and offset arrays.
                    newDCB.setKeyLength(new Integer[]{request.getKeylen()});
                }
                if (request.getKeyoff() != null) {
                    newDCB.setKeyOffset(new Integer[]{request.getKeyoff()});
                }
                // Alternate keys go into three parallel arrays, so element i of the lengths,
                // offsets and duplicates arrays describes the same key, in list order.
                if (request.getAltkeyList() != null && request.getAltkeyList().size() > 0) {
                    List<AlternateKeyDTO> altkeyList = request.getAltkeyList();
                    Integer size = altkeyList.size();
                    Integer[] altkeylens = new Integer[size];
                    Integer[] altkeyoffs = new Integer[size];
                    Boolean[] altkeydups = new Boolean[size];
                    for (int i = 0; i < size; i++) {
                        AlternateKeyDTO altkey = altkeyList.get(i);
                        altkeylens[i] = altkey.getLength();
                        altkeyoffs[i] = altkey.getOffset();
                        altkeydups[i] = altkey.getDuplicates();
                    }
                    newDCB.setAltKeyLengths(altkeylens);
                    newDCB.setAltKeyOffsets(altkeyoffs);
                    newDCB.setAltKeyDuplicates(altkeydups);
                }
                // The path is set after all attributes, just before saveDCB persists the whole
                // DCB.
                newDCB.setPath(newFile.toString());

                // Persist DCB
                newDCB.saveDCB();


            } catch (DCB.InvalidDCBException e) {
                throw new IllegalArgumentException("Invalid DCB for catalog " + e.getLocalizedMessage());
            } finally {
                newDCB.unlockDCB();
            }
        }
    }

    /**
     * For tape requests the library root is the first configured tape library that already
     * contains the PDS path. Otherwise it is the data library. Both the path check and the member
     * file use that root.
     */
    @Override
    public void addMember(AddPDSMemberRequestDTO request) throws IOException {
        if (request.getPdsPath() == null ||
            request.getPdsPath().isEmpty() ||
            request.getMemberName() == null ||
            request.getMemberName().isEmpty()) {
            throw new IllegalArgumentException("PDS path and member name fields are mandatory");
        }

        String libraryRoot = null;
        boolean isTape = false;

        // A null isTape counts as false.
        if (Boolean.TRUE.equals(request.getIsTape())) {
            List<String> tapeLibs = EBPConfig.getEBPTapeLibs();
            isTape = true;

            if (tapeLibs != null) {
                for (String tapeLib : tapeLibs) {
                    Path tapePdsPath = Paths.get(tapeLib, request.getPdsPath());
                    if (Files.exists(tapePdsPath)) {
                        libraryRoot = tapeLib;
                        break;
                    }
                }
            }

            // Also reached when no tape libraries are configured at all.
            if (libraryRoot == null) {
                throw new IllegalArgumentException("PDS not found in tape libraries: " + request.getPdsPath());
            }
        } else {
            libraryRoot = getDataLib();
            isTape = false;
        }

        // Get the parent PDS directory path
        Path pdsPath = Paths.get(libraryRoot, request.getPdsPath());
        // E.g. PDS path "MY/PDS" and member "MEM1" give root/MY/PDS/MEM1.
        Path newFile = Paths.get(pdsPath.toString(), request.getMemberName()); // Create new file path

        // Validated against the chosen root, so tape members are confined to their tape library
        // rather than the data library.
        if (!isSecurePath(newFile, libraryRoot)) {
            throw new IllegalArgumentException("Illegal file path " + newFile);
        }

        // Ensure intermediate directories exist
        Files.createDirectories(newFile.getParent());

        // Create the file in the PDS directory path
        if (!Files.exists(newFile)) {
            Files.createFile(newFile);
        }

        FileTime now = FileTime.fromMillis(System.currentTimeMillis());
        Files.setLastModifiedTime(newFile, now);

        // Create DCB
        DCB newDCB = DCBFactory.getInstance(request.getMemberName(), newFile.toString(), false, isTape);
        // The 16384 default is applied only when the DCB has no record maximum, so an existing
        // value is kept.
        if (newDCB.getRecordMaximum() == null) {
            newDCB.setRecordMaximum(16384);
        }
        newDCB.saveDCB();
        newDCB.unlockDCB();
    }

    /**
     * The old name is resolved through the alternative DSN paths, but the new name is used
     * verbatim as the relative target path in the same root. For tape this is always the first
     * configured tape library. All checks run before the move, and the DB record is renamed only
     * after the move succeeds.
     */
    @Override
    public void rename(RenameCatalogRequestDTO request) throws IOException {
        if (request.getOldDSName() == null || request.getOldDSName().isEmpty() || request.getNewDSName() == null || request.getNewDSName().isEmpty()) {
            throw new IllegalArgumentException("Old and new dataset name fields are mandatory");
        }

        // Find the old file path based on whether it's in a tape library or regular data library
        String libraryRoot = getLibraryRoot(request.getIsTape());
        String relativePath = findFileInLibrary(request.getOldDSName(), libraryRoot);
        if (relativePath == null) {
            throw new IllegalArgumentException("File could not be found for dataset: " + request.getOldDSName());
        }

        Path oldFile = Paths.get(libraryRoot, relativePath);
        Path newFile = Paths.get(libraryRoot, request.getNewDSName()); // Use new dsname for new file location

        if (!isSecurePath(oldFile, libraryRoot)) {
            throw new IllegalArgumentException("Illegal file path " + oldFile);
        }
        if (!Files.exists(oldFile)) {
            throw new IllegalArgumentException("File could not be found " + oldFile);
        }
        if (Files.exists(newFile)) {
            throw new IllegalArgumentException("There is already a file named " + newFile);
        }
        if (!isSecurePath(newFile, libraryRoot)) {
            throw new IllegalArgumentException("Illegal new file path " + newFile);
        }

        // Rename the file in the same library and folder
        moveFileWithRetry(oldFile, newFile);

        // Update last modified time
        FileTime now = FileTime.fromMillis(System.currentTimeMillis());
        Files.setLastModifiedTime(newFile, now);

        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        // Skipped when the move or the timestamp update throws, so the DB keeps the old name in
        // that case.
        dbPersistence.renameDCB(request.getOldDSName(), request.getNewDSName(), request.getIsTape());
    }

    /**
     * A null request does nothing. Datasets are processed in list order, and the first failure
     * stops the loop, leaving earlier datasets already deleted.
     */
    @Override
    public void delete(DeleteCatalogRequestDTO request, HttpHeaders httpHeaders, HttpServletRequest httpRequest) throws IOException {
        if (request == null) {
            return;
        }
        for(String dsname : request.getDsnameList()) {
            securityService.checkAlterAccess(dsname, httpHeaders, httpRequest);
            String dataLib = getDataLib();
            // The dsname joined with the data library is checked here, before the tape or data
            // root is chosen below.
            Path newFile = Paths.get(dataLib, dsname); // Create new file path
            if (!isSecurePath(newFile)) {
                throw new IllegalArgumentException("Illegal file path " + newFile);
            }

            // Find the file path based on whether it's in a tape library or regular data library
            String libraryRoot = getLibraryRoot(request.getIsTape());
            String relativePath = findFileInLibrary(dsname, libraryRoot);
            if (relativePath == null) {
                throw new IllegalArgumentException("File could not be found for dataset: " + dsname);
            }

            Path oldFile = Paths.get(libraryRoot, relativePath);

            if (!Files.exists(oldFile)) {
                throw new IllegalArgumentException ("File could not be found " + oldFile);
            }

            // If the dataset is a GDG base directory, delete its DCB entries and the whole directory with its GDS datasets
            // Otherwise remove the DCB entry and delete the file as well
            DCB newDCB = DCBFactory.getInstance(dsname, oldFile.toString(), false , request.getIsTape());

            // VS datasets are only unlocked, and neither their DCB nor their file is removed. A
            // GDG that is a directory goes to deleteGDGBase. Anything else has its DCB deleted,
            // the lock released, and then its file deleted.
            if (newDCB.getOrganization() != DCB.Organization.VS) {
                if (newDCB.getOrganization() == DCB.Organization.GDG && Files.isDirectory(oldFile)) {
                    // Released before deleteGDGBase, which obtains a fresh DCB for the same name.
                    newDCB.unlockDCB();
                    deleteGDGBase(dsname, oldFile, request.getIsTape());
                } else {
                    newDCB.deleteDCB();
                    newDCB.unlockDCB();
                    deleteFileWithRetry(oldFile);
                }
            } else {
                newDCB.unlockDCB();
            }
        }
    }

    /**
     * Removes the DB records first (the base DCB and the GDG properties), then the whole directory
     * tree. It then fetches a DCB for the base and deletes that too, which clears any record the
     * factory holds for the name.
     */
    private void deleteGDGBase(String gdgBaseName, Path gdgBaseDirectory, Boolean isTape) throws IOException {
        // Remove DCBs associated with GDG base directories and GDS directories
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        dbPersistence.deleteDCB(gdgBaseName, false);
        dbPersistence.deleteGDGProps(gdgBaseName);

        if (Files.exists(gdgBaseDirectory) && Files.isDirectory(gdgBaseDirectory)) {
            deleteDirectoryRecursively(gdgBaseDirectory);
        }

        DCB gdgBaseDCB = DCBFactory.getInstance(gdgBaseName, gdgBaseDirectory.toString(), false, isTape);
        gdgBaseDCB.deleteDCB();
        gdgBaseDCB.unlockDCB();
    }

    /**
     * Depth-first: each file is deleted, each subdirectory is emptied and removed, and then the
     * directory itself. A plain file passed in is deleted directly. If listFiles returns null, the
     * final delete fails on a non-empty directory.
     */
    private void deleteDirectoryRecursively(Path directory) throws IOException {
        if (!Files.exists(directory)) {
            return;
        }

        if (Files.isDirectory(directory)) {
            File[] files = directory.toFile().listFiles();
            if (files != null) {
                for (File file : files) {
                    Path filePath = file.toPath();
                    if (Files.isDirectory(filePath)) {
                        deleteDirectoryRecursively(filePath);
                    } else {
                        Files.delete(filePath);
                    }
                }
            }
        }
        Files.delete(directory);
    }

    /**
     * Searches the data library first, then each tape library in configured order, and returns the
     * first match. The returned path is relative to the library that matched and does not say
     * which one.
     */
    @Override
    public String getFilePathToCatalog(String dsname) throws IOException {
        // First try in the data library
        String dataLib = getDataLib();
        String relativePath = findFileInLibrary(dsname, dataLib);
        if (relativePath != null) {
            return relativePath;
        }

        // Then try in tape libraries
        List<String> tapeLibs = EBPConfig.getEBPTapeLibs();
        if (tapeLibs != null) {
            for (String tapeLib : tapeLibs) {
                relativePath = findFileInLibrary(dsname, tapeLib);
                if (relativePath != null) {
                    return relativePath;
                }
            }
        }

        return "";
    }

    /**
     * For tape only the first configured tape library is used, so rename and delete never look in
     * the others.
     */
    private String getLibraryRoot(Boolean isTape) {
        if (Boolean.TRUE.equals(isTape)) {
            List<String> tapeLibs = EBPConfig.getEBPTapeLibs();
            if (tapeLibs == null || tapeLibs.isEmpty()) {
                throw new IllegalArgumentException("No tape library configured");
            }
            return tapeLibs.get(0); // Use first tape library
        }
        return getDataLib();
    }

    /**
     * Returns the first alternative path, relative to the root, that exists and is readable. Null
     * means no candidate matched. A null or empty dsname throws instead of returning null.
     */
    private String findFileInLibrary(String dsname, String libraryRoot) throws IOException {
        if (dsname != null && !dsname.isEmpty()) {
            for (String alts : EBP.alternativeDSNPaths(dsname, false)) {
                String path = libraryRoot + File.separator + alts;
                File file = new File(path);
                if (file.exists() && file.canRead()) {
                    return alts;
                }
            }
            return null;
        } else {
            throw new IllegalArgumentException("Catalog name is null or empty");
        }
    }

    /**
     * Only the first entry of the configured data libraries is used. An empty array or a null
     * first entry throws.
     */
    private String getDataLib() {
        String dataLib = null;
        String[] dataLibs = Utils.DataLib(true);
        if(dataLibs.length > 0) {
            dataLib = dataLibs[0];
        }
        if (dataLib == null) {
            throw new IllegalArgumentException("Data library is not set in properties.");
        }
        return dataLib;
    }


    private boolean isSecurePath(Path filePath) throws IOException {
        return isSecurePath(filePath, getDataLib());
    }

    /**
     * Applies two prefix tests. The lexical one compares normalized path components. The canonical
     * one compares strings after symlinks and ".." are resolved. E.g. "/data/../etc/x" normalizes
     * to "/etc/x" and fails the first test. The canonical path must also be at most 255 characters
     * and contain no "..", "./" or ".\\".
     */
    private boolean isSecurePath(Path filePath, String dataLib) throws IOException {
        Path normalizedPath = filePath.normalize();

        Path dataLibPath = Path.of(dataLib);
        String canonicalRequestedPath =  filePath.toFile().getCanonicalPath();
        String canonicalBasePath =  dataLibPath.toFile().getCanonicalPath();

        return normalizedPath.startsWith(dataLibPath) &&
                canonicalRequestedPath.startsWith(canonicalBasePath) &&
                canonicalRequestedPath.length() <= 255 &&
                !canonicalRequestedPath.contains("..") &&
                !canonicalRequestedPath.contains("./") &&
                !canonicalRequestedPath.contains(".\\");

    }

    /**
     * The dataset name is the last path element. In DB mode, a file not directly under dataLib
     * gets its parent directory's name prefixed with a dot. The dataLib comparison ignores case
     * and compares strings, so it matches only the exact text of the parent path.
     */
    private String getDsnFromPath(Path path, String dataLib) {

        Path parentPath = path.getParent();
        String dsn = path.getFileName().toString();
        if (parentPath != null && !dataLib.equalsIgnoreCase(parentPath.toString())) {
            //Not a PDS or GDG under dataLib directly
            if (DCBFactory.isModeDcbDB()) {
                //There should be GDG base PDS name in the path also
                String baseName = parentPath.getFileName().toString();
                if (baseName != null) dsn =  baseName + "." + dsn;
            }
        }
        return dsn;
    }

    /**
     * Makes up to three attempts, sleeping 200 ms after each failure (up to 600 ms in total) and
     * requesting a collection before each try. A collection can let unreachable open streams be
     * cleaned up and release their file handles. An interrupt restores the flag and aborts with an
     * IOException. Otherwise the last failure is rethrown.
     */
    private void deleteFileWithRetry(Path filePath) throws IOException {
        System.gc();
        IOException lastException = null;
        for (int i = 0; i < 3; i++) {
            try {
                Files.delete(filePath);
                return;
            } catch (IOException e) {
                lastException = e;
                try {
                    TimeUnit.MILLISECONDS.sleep(200);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Delete interrupted", ie);
                }
                System.gc();
            }
        }
        throw lastException;
    }

    /**
     * Same retry scheme as deleteFileWithRetry (three attempts, 200 ms pauses, collection
     * requests), applied to Files.move.
     */
    private void moveFileWithRetry(Path source, Path target) throws IOException {
        System.gc();
        IOException lastException = null;
        for (int i = 0; i < 3; i++) {
            try {
                Files.move(source, target);
                return;
            } catch (IOException e) {
                lastException = e;
                try {
                    TimeUnit.MILLISECONDS.sleep(200);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Move interrupted", ie);
                }
                System.gc();
            }
        }
        throw lastException;
    }

}
