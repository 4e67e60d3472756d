/*
 * Reads and maintains generation data group records in a DCB database table over JDBC, and creates
 * or changes groups through IDCAMS and DCB objects. Both lookups build a SELECT over the same 25
 * columns and pass it to one shared reader, which opens a connection from system properties and
 * maps at most 200 rows. Root lookups keep rows whose DSORG is 'GDG'; generation lookups keep the
 * other rows that have a GDG_LIMIT. Creation runs the IDCAMS define first and writes a database
 * row only after it succeeds. Deletion removes generations by name prefix before it removes the
 * root entry.
 */
package com.welbenex.api.impl;

import com.welbenex.api.dto.GDGDataDTO;
import com.welbenex.api.services.GDGService;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.jcl.DCB;
import com.welbenex.jcl.DCBDB;
import com.welbenex.jcl.DCBFactory;
import com.welbenex.pgm.IDCAMS;
import com.welbenex.pgm.Utils;
import com.welbenex.pgm.UtilsParser;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class GDGServiceImpl implements GDGService {
    @Override
    public List<GDGDataDTO> getGenerationGDGdcbData(String gdgName) throws Exception {
        StringBuffer sb = new StringBuffer();
        // With the property unset the table is "DCBDB"; a suffix such as "_T" makes it "DCBDB_T".
        // The name is joined into the SQL as a quoted identifier, not bound as a parameter.
        String tableExt = Objects.toString(System.getProperty("dcb.db.table"), "");
        sb.append("SELECT DSNAME, LRECL, DSORG, ORIENTATION, PROTOTYPE, RECFM, "
                + "RECMIN, RECAVG, CHARSET, BLKSIZE, GDG_LIMIT, KEYLEN, KEYOFF, "
                + "ALTKEYOFFS, ALTKEYLENS, ALTKEYDUPS, ALTKEYGROUPS, LABEL, "
                + "EXPDT, REUSE, RELATE, ASSOCIATES, PATH, UPDATE_USER, UPDATE_TS "
                + "from \"DCBDB" + tableExt + "\" where DSORG!='GDG' and GDG_LIMIT is not null ");
        // A null or blank name adds no filter, so every generation row is a candidate, still
        // capped at 200.
        if (gdgName != null && !gdgName.trim().isEmpty()) {
            sb.append(" and DSNAME like ? ");
            // The pattern becomes a prefix match: "abc.g" turns into "ABC.G%". The reader binds it
            // only when it is non-blank, the same test as here, so the single placeholder and its
            // value always appear together.
            gdgName = gdgName.toUpperCase() + "%";
        }
        // The order is ascending by update time, so when more than 200 rows match, the 200
        // oldest-updated rows are returned.
        sb.append(" order by update_ts");
        return getGDGFiles(sb.toString(), gdgName);
    }
    
    /**
     * Expects SQL with no placeholder, or exactly one when gdgName is non-blank. It reads
     * dcb.db.url, dcb.db.user and dcb.db.pass for the connection.
     */
    private List<GDGDataDTO> getGDGFiles(String preparedStatementString, String gdgName) throws Exception {
        Connection conn = null;
        String dbURL = System.getProperty("dcb.db.url"); //$NON-NLS-1$
        String user = System.getProperty("dcb.db.user"); //$NON-NLS-1$
        String pass = System.getProperty("dcb.db.pass"); //$NON-NLS-1$
        // This check sits outside the try, so this exception reaches the caller unwrapped.
        if (dbURL == null || user == null || pass == null) {
            throw new IllegalArgumentException("DB credentials not found. Please verify if deploy.properties is present");
        }
        try {
            conn = DriverManager.getConnection(dbURL, user, pass);
            if (conn != null) {
                PreparedStatement preparedStatement = conn.prepareStatement(preparedStatementString.toString());
                if (gdgName != null && !gdgName.trim().isEmpty()) {
                    preparedStatement.setString(1, gdgName.toUpperCase());
                }
                List<GDGDataDTO> dtoList = new ArrayList<GDGDataDTO>();
                try (ResultSet rs = preparedStatement.executeQuery();) {
                    // The size is tested before rs.next(), so no extra row is fetched once 200
                    // have been collected.
                    while (dtoList.size() < 200 && rs.next()) {
                        GDGDataDTO gdg = new GDGDataDTO();
                        // SQL NULL columns become the literal text "null". Only columns 1 to 11,
                        // 18, 19, 24 and 25 are copied; the rest of the selected columns are
                        // ignored.
                        gdg.setDsname(Objects.toString(rs.getString(1), "null")); //$NON-NLS-1$
                        gdg.setLrecl(Objects.toString(rs.getString(2), "null")); //$NON-NLS-1$
                        gdg.setDsorg(Objects.toString(rs.getString(3), "null")); //$NON-NLS-1$
                        gdg.setOrientation(Objects.toString(rs.getString(4), "null")); //$NON-NLS-1$
                        gdg.setPrototype(Objects.toString(rs.getString(5), "null")); //$NON-NLS-1$
                        gdg.setRecfm(Objects.toString(rs.getString(6), "null")); //$NON-NLS-1$
                        gdg.setRecmin(Objects.toString(rs.getString(7), "null")); //$NON-NLS-1$
                        gdg.setRecavg(Objects.toString(rs.getString(8), "null")); //$NON-NLS-1$
                        gdg.setCharset(Objects.toString(rs.getString(9), "null")); //$NON-NLS-1$
                        gdg.setBlksize(Objects.toString(rs.getString(10), "null")); //$NON-NLS-1$
                        gdg.setLimit(Objects.toString(rs.getString(11), "null")); //$NON-NLS-1$
                        gdg.setLabel(Objects.toString(rs.getString(18), "null")); //$NON-NLS-1$
                        gdg.setExpdt(Objects.toString(rs.getString(19), "null")); //$NON-NLS-1$
                        gdg.setUpdate_user(Objects.toString(rs.getString(24), "null")); //$NON-NLS-1$
                        // A NULL UPDATE_TS makes ts null and throws here, and the catch below
                        // rewraps it.
                        Timestamp ts = rs.getTimestamp(25);
                        gdg.setUpdate_ts(new Date(ts.getTime()));
                        dtoList.add(gdg);
                    }
                }
                return dtoList;
            } else {
                throw new SQLException("Could not establish connection to the database");
            }
        } catch (Exception ex) {
            // Any failure inside the try, including SQL errors, reaches the caller as a plain
            // Exception that carries only the original message.
            throw new Exception(ex.getMessage());
        } finally {
            // Closing errors are printed, not thrown, so they never replace the returned list or
            // the exception being thrown.
            try {
                if (conn != null && !conn.isClosed()) {
                    conn.close();
                }
            } catch (SQLException ex) {
                System.err.print(ex.getMessage());
                ex.printStackTrace();
            }
        }
    }
    
    @Override
    public List<GDGDataDTO> getRootGDGdcbData(String gdgName) throws Exception {
        StringBuffer sb = new StringBuffer();
        String tableExt = Objects.toString(System.getProperty("dcb.db.table"), "");
        sb.append("SELECT DSNAME, LRECL, DSORG, ORIENTATION, PROTOTYPE, RECFM, "
                + "RECMIN, RECAVG, CHARSET, BLKSIZE, GDG_LIMIT, KEYLEN, KEYOFF, "
                + "ALTKEYOFFS, ALTKEYLENS, ALTKEYDUPS, ALTKEYGROUPS, LABEL, "
                + "EXPDT, REUSE, RELATE, ASSOCIATES, PATH, UPDATE_USER, UPDATE_TS "
                + "from \"DCBDB" + tableExt + "\" where DSORG='GDG' ");
        if (gdgName != null && !gdgName.trim().isEmpty()) {
            sb.append(" and DSNAME like ? ");
            gdgName = gdgName.toUpperCase() + "%";
        }
        sb.append(" order by update_ts");
        return getGDGFiles(sb.toString(), gdgName);
    }
    
    @Override
    public boolean createGDGFile(String name, int limit, int recLength, String poolName) {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("Name cannot be null or empty");
        }
        // Taken together, these conditions accept only limit > 0; the record length check below
        // works the same way.
        if (!(limit >= 0 && limit != 0)) {
            throw new IllegalArgumentException("Limit cannot be negative or a zero");
        }
        if (!(recLength >= 0 && recLength != 0)) {
            throw new IllegalArgumentException("Record length cannot be negative or a zero");
        }
        String gdgFileName = name;
        // A pool prefix is joined with a dot: pool "POOL" and name "MY.GDG" give "POOL.MY.GDG";
        // "POOL." is used as it stands.
        if (poolName != null && !poolName.trim().isEmpty()) {
            if (!poolName.endsWith(".")) {
                poolName = poolName + ".";
            }
            gdgFileName = poolName + name;
        }
        // The operation asks IDCAMS to define a GDG with the given limit and record maximum, with
        // scratch set, under the full name.
        UtilsParser.AMSOperation gdgOP = new UtilsParser.AMSOperation();
        gdgOP.isGDG = true;
        gdgOP.isDefine = true;
        gdgOP.hasLimit = true;
        gdgOP.limit = limit;
        gdgOP.recordMaximum = recLength;
        gdgOP.outDSN = gdgFileName;
        gdgOP.hasScratch = true;
        
        int returnCode = IDCAMS.doAMSOperation(gdgOP);
        
        // On failure no database row is written.
        if (!(returnCode == 0)) {
        	return false;
        }
        
        try {
			// create entry within dcb database
			createGDGEntry(gdgFileName, limit, recLength);
        } catch(Exception e) {
        	// a failed DCB entry does not fail the GDG creation
        }
        
        // Always true here, since the nonzero case has already returned.
        return (returnCode == 0);
    }
    
    /**
     * Writes use the sql.file.* properties, not the dcb.db.* properties the reader uses, so
     * inserts and reads can go to different databases if those are configured differently.
     */
    private void createGDGEntry(String name, int limit, int recLength) {
        // When loading the "deploy" utility properties returns false, the code falls back to
        // Utils.mergeUtilPropertiesWithSystem().
        if (!Utils.loadUtilProperties("deploy", true)) {
        	Utils.mergeUtilPropertiesWithSystem();
        }
        String dbURL = System.getProperty("sql.file.url");
        String user = System.getProperty("sql.file.user");
        String pass = System.getProperty("sql.file.password");
        String tableExt = Objects.toString(System.getProperty("dcb.db.table"), "");
        // The 25 placeholders follow the same column order as the SELECT in the lookup methods.
        String sql = "INSERT INTO \"DCBDB" + tableExt + "\" (DSNAME, LRECL, DSORG, ORIENTATION, PROTOTYPE, "
                + "RECFM, RECMIN, RECAVG, CHARSET, BLKSIZE, GDG_LIMIT, KEYLEN, KEYOFF, "
                + "ALTKEYOFFS, ALTKEYLENS, ALTKEYDUPS, ALTKEYGROUPS, LABEL, "
                + "EXPDT, REUSE, RELATE, ASSOCIATES, PATH, UPDATE_USER, UPDATE_TS) " 
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try {
        	try (Connection conn = DriverManager.getConnection(dbURL, user, pass)) {
	            try (PreparedStatement ps = conn.prepareStatement(sql)) {
	                ps.setString(1, name);  // DSNAME
	                // The record length is written into LRECL, RECMIN and RECAVG.
	                ps.setString(2, String.valueOf(recLength));  // LRECL
	                // DSORG 'GDG' makes the new row visible to getRootGDGdcbData and hidden from
	                // the generation lookup.
	                ps.setString(3, "GDG");  // DSORG
	                ps.setString(4, "NONINDEXED");  // ORIENTATION
	                ps.setString(5, null);  // PROTOTYPE
	                ps.setString(6, "FB");  // RECFM
	                ps.setString(7, String.valueOf(recLength));  // RECMIN
	                ps.setString(8, String.valueOf(recLength));  // RECAVG
	                ps.setString(9, EBPConfig.getDefaultJobCharset().name());  // CHARSET
	                ps.setString(10, null);  // BLKSIZE
	                ps.setString(11, String.valueOf(limit));  // GDG_LIMIT
	                ps.setString(12, null);  // KEYLEN
	                ps.setString(13, null);  // KEYOFF
	                ps.setString(14, null);  // ALTKEYOFFS
	                ps.setString(15, null);  // ALTKEYLENS
	                ps.setString(16, null);  // ALTKEYDUPS
	                ps.setString(17, null);  // ALTKEYGROUPS
	                ps.setString(18, null);  // LABEL
	                ps.setString(19, null);  // EXPDT
	                ps.setString(20, null);  // REUSE
	                ps.setString(21, null);  // RELATE
	                ps.setString(22, null);  // ASSOCIATES
	                ps.setString(23, null);  // PATH
	                ps.setString(24, "GDGService");  // UPDATE_USER
	                // The current local time is stored, so this row sorts after older rows in the
	                // lookups.
	                ps.setTimestamp(25, Timestamp.valueOf(LocalDateTime.now()));  // UPDATE_TS
	                ps.executeUpdate();
	            }
        	}
        } catch (Exception e) {
        	// Insert errors are only printed, so createGDGFile cannot tell that the row is
        	// missing.
        	e.printStackTrace();
        }
    }

    @Override
    public void deleteRevision(String dsname) {
        // Removes the single entry that exactly matches the name. Related generations are left in
        // place.
        DCBDB.removeDcbEntry(dsname);
    }

    @Override
    public void deleteGDG(String dsname) throws Exception {
        // Every generation whose DSNAME starts with dsname followed by a dot is removed. Lookups
        // return at most 200 matches, so they are repeated while full batches come back and the
        // batch before was removed.
        List<GDGDataDTO> gdgRevisions;
        // Holds the first DSNAME of the batch that was just removed, to detect that a repeated
        // query returned the same rows.
        String first = null;
        do {
            // The trailing dot keeps "A.B" from matching "A.BC...". The query turns this into the
            // pattern "A.B.%".
            gdgRevisions = getGenerationGDGdcbData(dsname + ".");
            // If the removals did not take effect, the next batch starts with the same name again.
            // Stopping here keeps the loop from repeating forever.
            if (!gdgRevisions.isEmpty() && gdgRevisions.get(0).getDsname().equals(first)) {
                break;
            }
            gdgRevisions.forEach(revision -> {
                DCBDB.removeDcbEntry(revision.getDsname());
            });
            first = gdgRevisions.isEmpty() ? null : gdgRevisions.get(0).getDsname();
        } while (gdgRevisions.size() == 200);
        // The root entry is removed only after its generations.
        DCBDB.removeDcbEntry(dsname);
    }

    @Override
    public void updateLimit(String dsname, String limit) {
        // The name and path are set before loadDCB(true) so that the load reads this dataset's
        // record. The limit is then set and saved.
        DCB dcb = DCBFactory.getInstance();
        dcb.setDatasetName(dsname);
        dcb.setDatasetNamePath(dsname);
        dcb.loadDCB(true);
        // A limit that is not numeric throws NumberFormatException here, before saveDCB, so
        // nothing is saved.
        dcb.setLimit(Integer.parseInt(limit));
        dcb.saveDCB();
    }
}
