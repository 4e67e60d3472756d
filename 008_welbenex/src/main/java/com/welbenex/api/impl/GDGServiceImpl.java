/*
 * Serves GDG listing, creation and deletion. It combines rows from JobPersistenceDB and DCBDB with
 * directories found under the data libraries that Utils.DataLib(true) returns. A GDG is a
 * directory named after its dataset name inside one data library, and each generation is a file in
 * that directory named by the text after the last dot of the generation's dataset name.
 * getPathToGDGDirectory only returns a directory strictly under a data library, and deleteRevision
 * also checks the generation file against that directory before deleting it. deleteGDG reuses
 * getGenerationGDGdcbData and deleteRevision for each generation, then removes the root DCB entry
 * and whatever is left on disk.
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
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class GDGServiceImpl implements GDGService {

    @Override
    public List<GDGDataDTO> getGenerationGDGdcbData(String gdgName) throws Exception {
        JobPersistenceDB instance = JobPersistenceDB.getInstance();
        List<GDGDataDTO> gdgList = instance.getGenerationGDGdcbData(gdgName);

        gdgList.forEach(gdg -> {
            String dsname = gdg.getDsname();
            int separationIdx = dsname.lastIndexOf('.');
            String revisionName = dsname.substring(separationIdx + 1);

            // The lookup depends only on gdgName, so every row resolves to the same directory or
            // to null.
            Path gdgPath = getPathToGDGDirectory(gdgName);
            String gdgDirectory = gdgPath == null ? null : gdgPath.toString();
            if (gdgDirectory != null) {
                File revision = new File(gdgDirectory + File.separator + revisionName);

                if (revision != null) {
                    try {
                        // creationTime may return another timestamp on file systems that don't
                        // record a creation time.
                        BasicFileAttributes attr = Files.readAttributes(revision.toPath(), BasicFileAttributes.class);
                        gdg.setUpdate_ts(new Date((attr.creationTime().toMillis())));
                    } catch (IOException ioException) {
                        // Can't set a date. well, bummer..
                    }
                }
            }
        });
        return gdgList;
    }

    @Override
    public List<GDGDataDTO> getRootGDGdcbData(String gdgName, int pageSize, int pageIndex, String sortBy, String sortDirection) throws Exception {
        JobPersistenceDB instance = JobPersistenceDB.getInstance();
        return instance.selectRootGDGdcbData( gdgName, pageSize, pageIndex, sortBy, sortDirection);
    }

    @Override
    public int countRootGDGdcbData(String gdgName) throws Exception {
        JobPersistenceDB instance = JobPersistenceDB.getInstance();
        return instance.countRootGDGdcbData(gdgName);
    }

    /**
     * This method creates GDG file using IDCAMS DEFINE function.
     *
     * @param name          (IN) Name of the GDG file.
     * @param recLength     (IN) Record Length
     * @param limit         (IN) Number of Active generations
     * @param poolName      (IN) Pool Name if using storage management
     *
     */
    @Override
    public boolean createGDGFile(String name, int limit, int recLength, String poolName) {
        // Limit and record length must both be at least 1, and zero is rejected along with
        // negatives; each check throws before any IDCAMS work starts.
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("Name cannot be null or empty");
        }
        if (limit < 0 || limit == 0) {
            throw new IllegalArgumentException("Name cannot be negative or a zero");
        }
        if (recLength < 0 || recLength == 0) {
            throw new IllegalArgumentException("Record length cannot be negative or a zero");
        }
        String gdgFileName = name;
        // A non-blank pool name becomes a prefix joined by exactly one dot: pool P with name X.Y
        // gives P.X.Y, and pool P. gives the same result rather than P..X.Y.
        if (poolName != null && !poolName.trim().isEmpty()) {
            if (!poolName.endsWith(".")) {
                poolName += ".";
            }
            gdgFileName = poolName + name;
        }
        int returnCode;
        // Describes a GDG define for the prefixed name with a limit of active generations, the
        // record maximum and the scratch option; only return code 0 maps to true.
        UtilsParser.AMSOperation gdgOP = new UtilsParser.AMSOperation();
        gdgOP.isGDG = true;
        gdgOP.isDefine = true;
        gdgOP.hasLimit = true;
        gdgOP.limit = limit;
        gdgOP.recordMaximum = recLength;
        gdgOP.outDSN = gdgFileName;
        gdgOP.hasScratch = true;
        returnCode = IDCAMS.doAMSOperation(gdgOP);
        return returnCode == 0;
    }

    @Override
    public void deleteRevision(String dsname) {
        // The DCB entry is removed first, whether or not a generation file is found afterwards.
        DCBDB.removeDcbEntry(dsname);

        // The name splits at its last dot, so A.B.C gives GDG A.B and file C. A name with no dot
        // makes substring(0, -1) throw after the DCB entry is already gone.
        int separationIdx = dsname.lastIndexOf('.');
        String gdgName = dsname.substring(0, separationIdx);
        String revisionName = dsname.substring(separationIdx + 1);

        Path gdgPath = getPathToGDGDirectory(gdgName);
        String gdgDirectory = gdgPath == null ? null : gdgPath.toString();
        if (gdgDirectory != null) {
            File revision = new File(gdgDirectory + File.separator + revisionName);
            // A dataset name ending in a dot gives an empty generation part, which resolves to the
            // directory itself; isStrictlyUnder rejects that path, so the directory is not deleted
            // here.
            if (isStrictlyUnder(gdgPath, revision.toPath())) {
                revision.delete();
            }
        }
    }

    /**
     * Each generation goes through deleteRevision, which removes its own DCB entry and file,
     * before the root DCB entry is removed.
     */
    @Override
    public void deleteGDG(String dsname) throws Exception {
        // Delete all revisions
        List<GDGDataDTO> gdgRevisions = getGenerationGDGdcbData(dsname);
        gdgRevisions.forEach(revision -> {
            deleteRevision(revision.getDsname());
        });

        // Delete the root DCB
        DCBDB.removeDcbEntry(dsname);

        Path gdgDirectory = getPathToGDGDirectory(dsname);
        if (gdgDirectory != null) {
            // Reverse path order puts children before their parents, so files go before the
            // directories that hold them and the GDG directory itself is deleted last.
            Files.walk(gdgDirectory)
                    .sorted(Comparator.reverseOrder())
                    .map(Path::toFile)
                    .forEach(File::delete);

        }
    }

    /**
     * Searches the data libraries in the order returned and gives back the first existing
     * directory named gdgName, or null if none has one. A name such as ../X normalizes outside the
     * library, and an empty name resolves to the library itself; the isStrictlyUnder check skips
     * both.
     */
    private Path getPathToGDGDirectory(String gdgName) {
        String[] dataLibs = Utils.DataLib(true);
        for (String dataLib:dataLibs ) {
            Path pathToDir = Paths.get(dataLib + File.separator + gdgName);
            if (!isStrictlyUnder(Paths.get(dataLib), pathToDir)) {
                continue;
            }
            if (Files.isDirectory(pathToDir)) {
                return pathToDir;
            }
        }
        return null;
    }

    /**
     * Compares absolute, normalized paths by whole name elements. With base /d, the path /d/x
     * passes, /d fails as equal, /d/../e normalizes to /e and fails, and /dx fails because
     * startsWith does not match partial names.
     */
    private static boolean isStrictlyUnder(Path base, Path candidate) {
        Path normalizedBase = base.toAbsolutePath().normalize();
        Path normalizedCandidate = candidate.toAbsolutePath().normalize();
        return !normalizedCandidate.equals(normalizedBase) && normalizedCandidate.startsWith(normalizedBase);
    }

    @Override
    public void updateLimit(String dsname, String limit) {
        DCB dcb = DCBFactory.getInstance();
        dcb.setDatasetName(dsname);
        dcb.setDatasetNamePath(dsname);
        dcb.loadDCB(true);
        dcb.setLimit(Integer.parseInt(limit));
        dcb.saveDCB();

    }
}
