/*
 * Manages generation data groups. Queries go to the JobPersistenceDB singleton, and creation
 * builds an IDCAMS define operation. Deletion removes catalog DCB entries and then the generation
 * files found in the first data library that holds the group's directory. Changing the limit loads
 * a DCB, sets the limit and saves it. isBelow checks every path before it is used on the file
 * system, so that deletions stay strictly inside the expected base directory.
 */
package com.welbenex.api.impl;

import com.welbenex.api.dto.GDGDataDTO;
import com.welbenex.api.services.GDGService;
import com.welbenex.jcl.DCB;
import com.welbenex.jcl.DCBDB;
import com.welbenex.jcl.DCBFactory;
import com.welbenex.persistence.JobPersistenceDB;
import com.welbenex.pgm.IDCAMS;
import com.welbenex.pgm.Utils;
import com.welbenex.pgm.UtilsParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;

public class GDGServiceImpl implements GDGService {

    @Override
    public List<GDGDataDTO> getGenerationGDGdcbData(String gdgName) throws Exception {

        // Each call fetches the singleton, and this class keeps no state of its own.
        JobPersistenceDB instance = JobPersistenceDB.getInstance();
        return instance.getGenerationGDGdcbData(gdgName);
    }

    @Override
    public List<GDGDataDTO> getRootGDGdcbData(String gdgName, int pageSize, int pageIndex, String sortBy, String sortDirection) throws Exception {
        JobPersistenceDB instance = JobPersistenceDB.getInstance();
        // Paging and sort arguments are passed through unchanged.
        return instance.selectRootGDGdcbData(gdgName, pageSize, pageIndex, sortBy, sortDirection);
    }

    @Override
    public int countRootGDGdcbData(String gdgName) throws Exception {
        JobPersistenceDB instance = JobPersistenceDB.getInstance();
        return instance.countRootGDGdcbData(gdgName);
    }

    @Override
    public boolean createGDGFile(String name, int limit, int recLength, String poolName) {
        if (name == null || name.trim().isEmpty()){
            throw new IllegalArgumentException("Name cannot be null or empty");
        }
        // limit and recLength must each be at least 1, and zero or negative values are rejected
        // before IDCAMS is called.
        if (limit < 0 || limit ==0){
            throw new IllegalArgumentException("Name cannot be negative or a zero");
        }
        if ((recLength < 0) ||(recLength == 0 )){
            throw new IllegalArgumentException("Record length cannot be negative or a zero");

        }
        String gdgFileName = name;
        // The pool is joined to the name with a dot: pool "PROD" and name "MY.GDG" give
        // "PROD.MY.GDG", and "PROD." is used as it stands.
        if (poolName != null && !poolName.trim().isEmpty()){
            if(!poolName.endsWith(".")){
                poolName = poolName + '.';
            }
            gdgFileName = poolName + name;
        }
        UtilsParser.AMSOperation gdgOP = new UtilsParser.AMSOperation();
        gdgOP.isGDG = true;
        gdgOP.isDefine = true;
        gdgOP.hasLimit = true;
        gdgOP.limit = limit;
        gdgOP.recordMaximum = recLength;
        gdgOP.outDSN = gdgFileName;
        gdgOP.hasScratch = true;
        // Only return code 0 counts as success, and any other code gives false.
        int returnCode = IDCAMS.doAMSOperation(gdgOP);

        return (returnCode == 0);
    }

    @Override
    public void deleteRevision(String dsname) {

        // The catalog entry is removed first, whether or not a file exists for it.
        DCBDB.removeDcbEntry(dsname);
        // The name is split at its last dot: "A.B.G0001V00" gives group "A.B" and revision
        // "G0001V00". A name with no dot makes substring(0, -1) throw, after the catalog entry is
        // already gone.
        int separationIdx = dsname.lastIndexOf('.');
        String gdgName = dsname.substring(0, separationIdx);
        String revisionName = dsname.substring(separationIdx + 1);
        Path gdgDirectory = getPathToGDGDirectory(gdgName);
        if (gdgDirectory != null) {
            File revision = new File(gdgDirectory.toString() + File.separator + revisionName);
            // The file is deleted only if it resolves strictly below the group directory; a name
            // whose ".." segments escape it is skipped without notice, and the result of delete is
            // ignored.
            if (isBelow(gdgDirectory, revision.toPath())) {
                revision.delete();
            }
        }
    }

    @Override
    public void deleteGDG(String dsname) throws Exception {

        // Each generation is removed first, both its entry and its file, then the group entry,
        // then the whole directory tree.
        List<GDGDataDTO> gdgRevisions = getGenerationGDGdcbData(dsname);
        gdgRevisions.forEach(revision -> deleteRevision(revision.getDsname()));
        DCBDB.removeDcbEntry(dsname);
        Path gdgDirectory = getPathToGDGDirectory(dsname);
        if (gdgDirectory != null) {
            // Reverse order puts children before their parents, so each directory is already empty
            // by the time delete reaches it.
            Files.walk(gdgDirectory).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    private Path getPathToGDGDirectory(String gdgName) {

        // Libraries are searched in the returned order, and the first one that holds the directory
        // wins.
        String[] dataLibs = Utils.DataLib(true);

        // returns the first data library that holds the GDG directory
        for (String dataLib : dataLibs) {

            Path pathToDir = Paths.get(dataLib + File.separator + gdgName);

            // Skips a library when the joined name leaves it or resolves to its root, as with an
            // empty name or escaping ".." segments.
            if (!isBelow(Paths.get(dataLib + File.separator), pathToDir)) {
                continue;
            }

            if (Files.isDirectory(pathToDir)) {

                return pathToDir;
            }
        }
        return null;
    }

    /**
     * Both paths are made absolute and normalized before the check. Path.startsWith compares whole
     * name elements, so "/data/lib2" is not below "/data/lib", and a path equal to the base does
     * not count.
     */
    private static boolean isBelow(Path base, Path candidate) {
        Path normalizedBase = base.toAbsolutePath().normalize();
        Path normalizedCandidate = candidate.toAbsolutePath().normalize();
        return normalizedCandidate.startsWith(normalizedBase) && !normalizedCandidate.equals(normalizedBase);
    }

    @Override
    public void updateLimit(String dsname, String limit) {
        DCB dcb = DCBFactory.getInstance();
        dcb.setDatasetName(dsname);
        dcb.setDatasetNamePath(dsname);
        // The DCB is loaded before the limit is changed and then saved.
        dcb.loadDCB(true);
        // A null or non-numeric limit throws NumberFormatException here, before anything is saved.
        dcb.setLimit(Integer.parseInt(limit));
        dcb.saveDCB();
    }

}
