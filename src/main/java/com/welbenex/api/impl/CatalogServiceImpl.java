/*
 * Implements catalog operations on datasets kept as files under configured data and tape library
 * directories, each paired with a DCB record. Listing reads DCB rows from the database, and only
 * when the DB object store is enabled; it then checks the filesystem to mark entries backed by a
 * directory. Allocation either defines a GDG through IDCAMS, or creates a file or directory and
 * saves a new DCB for it. Adding members, renaming and deleting change the file and then the DCB
 * or its database row. Paths are found through findFileInLibrary, and paths that get written are
 * checked by isSecurePath against the first data library.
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
     * Used only by delete, which checks alter access for each dataset before touching it.
     */
    private final SecurityService securityService = new SecurityServiceImpl();

    @Override
    public GetCatalogsResponseDTO getCatalogs(CatalogListFilterDTO filterDto) throws IOException {
        
        // The same filter goes to both the page query and the unpaginated count query.
        CatalogListFilter filter = new CatalogListFilter(filterDto);

        GetCatalogsResponseDTO response = new GetCatalogsResponseDTO();

        // list all catalogs from DB
        String [] allDataLibs = Utils.DataLib(true);
        // When the DB object store is disabled, the response comes back with no catalogs and no
        // paging fields set.
        if(EBPConfig.isDBObjectStoreEnabled()) {
            JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
            List<DCBDBPersistenceDTO> allDCB = dbPersistence.loadAllDCB(filter);
            // Counts every row that matches the filter, ignoring paging, so the caller can work
            // out how many pages there are.
            int unpaginatedRowsCount = dbPersistence.getAllDCBUnpaginatedCount(filter);
            List<CatalogDTO> dtoList = new ArrayList<>();
            for (DCBDBPersistenceDTO dcbdbPersistenceDTO : allDCB) {
                CatalogDTO dto = new CatalogDTO();
                dto.setDsName(dcbdbPersistenceDTO.getDsName());
                dto.setRecordLength(dcbdbPersistenceDTO.getRecordLength());
                dto.setDsOrg(dcbdbPersistenceDTO.getDsOrg());
                dto.setOrientation(dcbdbPersistenceDTO.getOrientation());
                // Colons are stripped for display: a prototype of "A:B" becomes "AB", and null
                // stays null.
                String displayableProto = (dcbdbPersistenceDTO.getPrototype() == null) ? null : dcbdbPersistenceDTO.getPrototype().replace(":", "");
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

                // GDG and PO entries are always marked as directories. Any other entry is marked
                // only if its resolved relative path exists as a directory under one of the data
                // libraries. An empty path from getFilePathToCatalog means nothing was found, so
                // isDirectory is left unset.
                if ("GDG".equals(dcbdbPersistenceDTO.getDsOrg()) || "PO".equals(dcbdbPersistenceDTO.getDsOrg())) {
                    dto.setIsDirectory(true);
                } else {
                    String filePath = this.getFilePathToCatalog(dcbdbPersistenceDTO.getDsName());
                    if (!filePath.isEmpty()) {
                        for (String lib : allDataLibs) {
                            Path newFile = Paths.get(lib, filePath);
                            if (Files.exists(newFile) && Files.isDirectory(newFile)) {
                                dto.setIsDirectory(true);
                                break;
                            }
                        }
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

    @Override
    public void allocate(AllocateRequestDTO request) throws IOException {

        // Both branches need the dsname, so it is checked before the organization is examined.
        if (request.getDsname() == null || request.getDsname().isEmpty()) {
            throw new IllegalArgumentException("Dsname is mandatory");
        }

        // A GDG base is defined through IDCAMS rather than by creating files here, and it needs a
        // limit.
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
        	// NOEMPTY is the inverse of the request's empty flag.
        	gdgOP.hasNoEmpty = !request.getEmpty();
        	DCB.Orientation orientation = null;
        	// Only these two orientations are accepted for a GDG. Any other value, including null,
        	// is rejected before IDCAMS runs.
        	if ("NONINDEXED".equals(request.getOrientation())) {
        		orientation = DCB.Orientation.NONINDEXED;
        	} else if ("LINESEQUENTIAL".equals(request.getOrientation())) {
        		orientation = DCB.Orientation.LINESEQUENTIAL;
        	} else {
                throw new IllegalArgumentException("Invalid DCB for catalog");        		
        	}
        	int returnCode = IDCAMS.createGDG(gdgOP, request.getIsTape(), orientation);
        	// Any non-zero IDCAMS return code counts as failure.
        	if (returnCode != 0) {
                throw new IllegalArgumentException("GDG file could not be generated.");
        	}
        } else {
            // Non-GDG datasets are always placed under the first data library, whatever the tape
            // flag says; that flag only reaches the DCB factory.
            String dataLib = this.getDataLib();
            Path newFile = Paths.get(dataLib, request.getDsname());

            // Rejects a dsname that would land outside the data library, for example one
            // containing "../".
            if (!isSecurePath(newFile)) {
                throw new IllegalArgumentException("Illegal file path " + newFile);
            }

            // allocate file
            Files.createDirectories(newFile.getParent());
            if (!Files.exists(newFile)) {
                if (request.getOrganization() != null && "PO".equals(request.getOrganization())) {
                    Files.createDirectories(newFile);
                } else {
                    Files.createFile(newFile);
                }
            }
            // set modification time
            FileTime now = FileTime.fromMillis(System.currentTimeMillis());
            Files.setLastModifiedTime(newFile, now);

            // derive the dsn from the file path so that the DB gets the proper name
            String dsn = this.getDsnFromPath(newFile, dataLib);
            DCB newDCB = DCBFactory.getInstance(dsn, newFile.toString(), true, request.getIsTape());

            try {
                // getFileName is null only for a root path, which has no name to record.
                if (newFile.getFileName() != null) {
                    newDCB.setDatasetNamePath(newFile.getFileName().toString());
                }
                // Each attribute below is set only when the request supplies it. Nulls, empty
                // strings and zero lengths leave the DCB's own values in place.
                if ((request.getProtocol() != null) && (!request.getProtocol().isEmpty())) {
                    newDCB.addProtocol(request.getProtocol());
                }
                if (request.getRecordLength() != null && request.getRecordLength() != 0) {
                    newDCB.setLrecl(request.getRecordLength());
                }
                if ((request.getOrientation() != null) && (!request.getOrientation().isEmpty())) {
                    newDCB.setOrientation(request.getOrientation());
                }
                if ((request.getOrganization() != null) && (!request.getOrganization().isEmpty())) {
                    newDCB.setOrganization(request.getOrganization());
                }
                if ((request.getRecordFormat() != null) && (!request.getRecordFormat().isEmpty())) {
                    newDCB.setRecordFormat(request.getRecordFormat());
                }
                if ((request.getCharset() != null) && (!request.getCharset().isEmpty())) {
                    // Charset.isSupported throws on a malformed name instead of returning false.
                    // The catch turns that, and the explicit rejection, into the same
                    // IllegalArgumentException.
                    try {
                        if (! Charset.isSupported(request.getCharset())) {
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
                // The single primary key length and offset are wrapped in one-element arrays.
                if (request.getKeylen() != null) {
                    newDCB.setKeyLength(new Integer[] {request.getKeylen()});
                }
                if (request.getKeyoff() != null) {
                    newDCB.setKeyOffset(new Integer[] {request.getKeyoff()});
                }
                // Alternate keys are split into three parallel arrays indexed by key position.
                // Example: keys (length 8, offset 0) and (length 4, offset 10) give lengths [8,4]
                // and offsets [0,10].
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
                // The path is set, the DCB is saved, and only then is its lock released. An
                // InvalidDCBException from any setter becomes an IllegalArgumentException that
                // carries its message.
                newDCB.setPath(newFile.toString());
                newDCB.saveDCB();
                newDCB.unlockDCB();
            } catch (DCB.InvalidDCBException ex) {
                throw new IllegalArgumentException("Invalid DCB for catalog " + ex.getLocalizedMessage());
            }
        }
    }

    @Override
    public void addMember(AddPDSMemberRequestDTO request) throws IOException {
        // Both the PDS path and the member name must be non-empty.
        if (request.getPdsPath() == null || request.getPdsPath().isEmpty() || 
            request.getMemberName() == null || request.getMemberName().isEmpty()) {
            throw new IllegalArgumentException("PDS path and member name fields are mandatory");
        }

        String libraryRoot = null;
        boolean isTape = false;

        // Handle tape datasets
        if (Boolean.TRUE.equals(request.getIsTape())) {
            isTape = true;
            List<String> tapeLibs = EBPConfig.getEBPTapeLibs();
            if (tapeLibs != null) {
                for (String tapeLib : tapeLibs) {
                    Path tapePdsPath = Paths.get(tapeLib, request.getPdsPath());
                    if (Files.exists(tapePdsPath)) {
                        libraryRoot = tapeLib;
                        break;
                    }
                }
            }
            if (libraryRoot == null) {
                throw new IllegalArgumentException("PDS not found in tape libraries: " + request.getPdsPath());
            }
        } else {
            libraryRoot = this.getDataLib();
        }

        Path pdsPath = Paths.get(libraryRoot, request.getPdsPath());
        Path newFile = Paths.get(pdsPath.toString(), request.getMemberName());

        // The resolved member path must pass isSecurePath, which measures it against the first
        // data library.
        if (!isSecurePath(newFile)) {
            throw new IllegalArgumentException("Illegal file path " + newFile);
        }

        Files.createDirectories(newFile.getParent());
        if (!Files.exists(newFile)) {
            Files.createFile(newFile);
        }

        FileTime now = FileTime.fromMillis(System.currentTimeMillis());
        Files.setLastModifiedTime(newFile, now);

        // The DCB is keyed by the member name alone. When it has no record maximum, 16384 is used.
        DCB newDCB = DCBFactory.getInstance(request.getMemberName(), newFile.toString(), false, isTape);
        if(newDCB.getRecordMaximum() == null) {
            newDCB.setRecordMaximum(16384);
        }
        newDCB.saveDCB();
        newDCB.unlockDCB();
    }

    @Override
    public void rename(RenameCatalogRequestDTO request) throws IOException {
        // Both the old and the new name must be non-empty.
        if (request.getOldDSName() == null || request.getOldDSName().isEmpty() || 
            request.getNewDSName() == null || request.getNewDSName().isEmpty()) {
            throw new IllegalArgumentException("Old and new dataset name fields are mandatory");
        }

        // The library root is the first tape library or the first data library. The old name may
        // resolve to an alternative path form of the dsname.
        String libraryRoot = this.getLibraryRoot(request.getIsTape());
        String relativePath = this.findFileInLibrary(request.getOldDSName(), libraryRoot);
        if (relativePath == null) {
            throw new IllegalArgumentException("File could not be found for dataset: " + request.getOldDSName());
        }
        
        Path oldFile = Paths.get(libraryRoot, relativePath);
        // The new name is used as given for the relative path, with no alternative-form lookup.
        Path newFile = Paths.get(libraryRoot, request.getNewDSName());

        // The checks run in order (old path secure, old file present, no file at the target, new
        // path secure), and the first one that fails raises the error.
        if (!isSecurePath(oldFile)) {
            throw new IllegalArgumentException("Illegal file path " + oldFile);
        } else if (!Files.exists(oldFile)) {
            throw new IllegalArgumentException("File could not be found " + oldFile);
        } else if (Files.exists(newFile)) {
            throw new IllegalArgumentException("There is already a file named " + newFile);
        } else if (!isSecurePath(newFile)) {
            throw new IllegalArgumentException("Illegal new file path " + newFile);
        }

        // The file is moved before the timestamp and the DB rename, so the DB row changes only
        // after the move succeeds.
        moveFileWithRetry(oldFile, newFile);
        
        FileTime now = FileTime.fromMillis(System.currentTimeMillis());
        Files.setLastModifiedTime(newFile, now);

        // rename DB DCB
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        dbPersistence.renameDCB(request.getOldDSName(), request.getNewDSName(), request.getIsTape());
        
        return;
    }

    @Override
    public void delete(DeleteCatalogRequestDTO request, HttpHeaders httpHeaders, HttpServletRequest httpRequest) throws IOException {
    	
    	// A null request does nothing. Datasets are handled in list order, and an exception stops
    	// the loop, so datasets earlier in the list stay deleted.
    	if (request != null) {
    		for (String dsname : request.getDsnameList()) {
    		    // check alter access to the dataset
    		    this.securityService.checkAlterAccess(dsname, httpHeaders, httpRequest);
    		    
    	        // This containment check builds the path under the data library even when the
    	        // request is for tape.
    	        String dataLib = this.getDataLib();
    	        Path newFile = Paths.get(dataLib, dsname);
    	        if (!isSecurePath(newFile)) {
    	            throw new IllegalArgumentException("Illegal file path " + newFile);
    	        }
    	        
    	        String libraryRoot = this.getLibraryRoot(request.getIsTape());
    	        String relativePath = this.findFileInLibrary(dsname, libraryRoot);
    	        if (relativePath == null) {
    	            throw new IllegalArgumentException("File could not be found for dataset: " + dsname);
    	        }
    	        Path oldFile = Paths.get(libraryRoot, relativePath);
    	        
    	        if (!Files.exists(oldFile)) {
    	            throw new IllegalArgumentException("File could not be found " + oldFile);
    	        }
    	        
    	        // The DCB is loaded to decide what to do by organization. VS datasets are skipped,
    	        // and neither their file nor their DCB is removed.
    	        DCB newDCB = DCBFactory.getInstance(dsname, oldFile.toString(), false, request.getIsTape());
    	        if (newDCB.getOrganization() == DCB.Organization.VS) {
    	            continue;
    	        }

    	        // If deleting a GDG base file, delete it with all of its generations
    	        if (newDCB.getOrganization() == DCB.Organization.GDG && Files.isDirectory(oldFile)) {
                    deleteGDGBase(dsname, oldFile, request.getIsTape());
                    continue;
    	        }
    	        
    	        // delete DB DCB for regular or generational file
    	        newDCB.deleteDCB();
                newDCB.unlockDCB();
    	        
    	        // delete physical file
    	        deleteFileWithRetry(oldFile);
    		}
    	}
    }

    /**
     * Removes the base's DB row and GDG properties, then the directory tree, and finally deletes
     * and unlocks a DCB obtained from the factory for the base.
     */
    private void deleteGDGBase(String gdgBaseName, Path gdgBaseDirectory, Boolean isTape) throws IOException {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        dbPersistence.deleteDCB(gdgBaseName, false);
        dbPersistence.deleteGDGProps(gdgBaseName);

        // To recursively delete gdg and all dsn like gdg.*
        if (Files.exists(gdgBaseDirectory) && Files.isDirectory(gdgBaseDirectory)) {
            deleteDirectoryRecursively(gdgBaseDirectory);
        }
        DCB gdgBaseDCB = DCBFactory.getInstance(gdgBaseName, gdgBaseDirectory.toString(), false, isTape);
        gdgBaseDCB.deleteDCB();
        gdgBaseDCB.unlockDCB();
    }

    /**
     * Depth-first delete of a tree: children first, then the path itself. A missing path returns
     * at once, and a plain file is simply deleted. If listFiles returns null, the children are
     * skipped and the final delete fails on a non-empty directory.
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
     * Searches the data libraries in order, then the tape libraries. Returns the relative path
     * from the first library that holds a readable match, or "" when none does.
     */
    @Override
    public String getFilePathToCatalog(String dsname) throws IOException {
        // Check standard data libraries first
        String[] dataLibs = Utils.DataLib(true);
        for (String dataLib : dataLibs) {
            String relativePath = findFileInLibrary(dsname, dataLib);
            if (relativePath != null) {
                return relativePath;
            }
        }

        // Check tape libraries
        List<String> tapeLibs = EBPConfig.getEBPTapeLibs();
        if (tapeLibs != null) {
            for (String tapeLib : tapeLibs) {
                String relativePath = findFileInLibrary(dsname, tapeLib);
                if (relativePath != null) {
                    return relativePath;
                }
            }
        }

        return "";
    }

    /**
     * Only the first tape library is used; with none configured the call fails. Without the tape
     * flag, the first data library is used.
     */
    private String getLibraryRoot(Boolean isTape) {
        if (Boolean.TRUE.equals(isTape)) {
            List<String> tapeLibs = EBPConfig.getEBPTapeLibs();
            if (tapeLibs != null && !tapeLibs.isEmpty()) {
                return tapeLibs.get(0);
            }
            throw new IllegalArgumentException("No tape library configured");
        }
        return this.getDataLib();
    }

    /**
     * Tries each alternative path form of the dsname in order and returns the first one that
     * exists and can be read. The result is relative to libraryRoot, not absolute.
     */
    private String findFileInLibrary(String dsname, String libraryRoot) throws IOException {
        if (dsname == null || dsname.isEmpty()) {
            throw new IllegalArgumentException("Catalog name is null or empty");
        }
        
        for (String alts : EBP.alternativeDSNPaths(dsname, false)) {
            String path = libraryRoot + java.io.File.separator + alts;
            java.io.File file = new java.io.File(path);
            if (file.exists() && file.canRead()) {
                return alts;
            }
        }
        return null;
    }

    /**
     * Returns the first configured data library, or fails when the list is empty.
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
     * Checks containment both on the path as written and on the canonical path. Path.startsWith
     * compares whole components, so /data2/x is not under /data, while the canonical string check
     * alone would pass it. The canonical form resolves symlinks, so a link that points outside
     * fails. Canonical paths over 255 characters, or any containing "..", "./" or ".\", are
     * rejected; that also rejects names such as "A..B".
     */
    private boolean isSecurePath(Path filePath) throws IOException {
        Path normalizedPath = filePath.normalize();
        // Ensure that the file path is within the allowed directory
        String dataLib = this.getDataLib();
        Path dataLibPath = java.nio.file.Path.of(dataLib);
        String canonicalRequestedPath = filePath.toFile().getCanonicalPath();
        String canonicalBasePath = dataLibPath.toFile().getCanonicalPath();
        // Perform the security checks
        return normalizedPath.startsWith(dataLibPath) &&
            canonicalRequestedPath.startsWith(canonicalBasePath) &&
            canonicalRequestedPath.length() <= 255 &&
            !canonicalRequestedPath.contains("..") &&
            !canonicalRequestedPath.contains("./") &&
            !canonicalRequestedPath.contains(".\\");
    }

    /**
     * Only in DB DCB mode, and only the immediate parent directory's name is put in front.
     * Example: /data/A/B/C gives "B.C", and a file directly under /data keeps its plain name. The
     * parent is compared to the data library case-insensitively as a string.
     */
    private String getDsnFromPath(Path path, String dataLib) {
        Path parentPath = path.getParent();
        String dsn = path.getFileName().toString();

        // this prepends the parent directory to the dsn when DCBs are kept in the DB
        // so that we can have our proper dsn in DB
        if (parentPath != null && 
            !dataLib.equalsIgnoreCase(parentPath.toString()) && DCBFactory.isModeDcbDB()) {
            String baseName = parentPath.getFileName().toString();
            if (baseName != null) {
                dsn = baseName + "." + dsn;
            }
        }
        return dsn;
    }

    /**
     * Requests garbage collection, then makes up to three delete attempts. After each failure it
     * waits 200 ms and requests collection again. Three failures therefore wait 600 ms in total,
     * then rethrow the last exception. An interrupt during a wait restores the interrupt flag and
     * aborts with an IOException.
     */
    private void deleteFileWithRetry(Path filePath) throws IOException {
        System.gc();
        IOException lastException = null;
        final int attempts = 3;
        final long retryDelayMillis = 200L;
        for (int i = 0; i < attempts; i++) {
            try {
                Files.delete(filePath);
                return;
            } catch (IOException ex) {
                lastException = ex;
                try {
                    TimeUnit.MILLISECONDS.sleep(retryDelayMillis);
                } catch (InterruptedException iex) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Delete interrupted", iex);
                }
                System.gc();
            }
        }
        throw lastException;
    }

    /**
     * Works like deleteFileWithRetry. Files.move without options fails if the target exists, which
     * rename checks for before calling this.
     */
    private void moveFileWithRetry(Path source, Path target) throws IOException {
        System.gc();
        IOException lastException = null;
        final int attempts = 3;
        final long retryDelayMillis = 200L;
        for (int i = 0; i < attempts; i++) {
            try {
                Files.move(source, target);
                return;
            } catch (IOException ex) {
                lastException = ex;
                try {
                    TimeUnit.MILLISECONDS.sleep(retryDelayMillis);
                } catch (InterruptedException iex) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Move interrupted", iex);
                }
                System.gc();
            }
        }
        throw lastException;
    }
}
