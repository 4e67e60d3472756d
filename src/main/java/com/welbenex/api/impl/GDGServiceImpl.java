/*
 * Reads generation data group entries from the DCBDB catalog table and defines new groups. The
 * three public query methods build the same column list with different filters, optionally add a
 * name-prefix LIKE placeholder, and pass the SQL and the prefix to getGDGFiles, which connects
 * with the sql.file settings and maps at most 200 rows into DTOs. createGDGFile validates its
 * arguments and runs an IDCAMS define. Only when that define returns 0 does it insert a matching
 * catalog row through createGDGEntry.
 */
package com.welbenex.api.impl;

import com.welbenex.api.dto.GDGDataDTO;
import com.welbenex.api.services.GDGService;
import com.welbenex.ebp.EBPConfig;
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
		// Generation rows are those whose DSORG is not GDG but which carry a GDG_LIMIT.
		// getGDGFiles reads columns by position (1–11, 18, 19, 24, 25), so any change to this
		// column list must keep those positions.
		sb.append("SELECT DSNAME, LRECL, DSORG, ORIENTATION, PROTOTYPE, RECFM, RECMIN, RECAVG, CHARSET, BLKSIZE, GDG_LIMIT, KEYLEN, KEYOFF, ALTKEYOFFS,"
				+ " ALTKEYLENS, ALTKEYDUPS, ALTKEYGROUPS, LABEL, EXPDT, REUSE, RELATE, ASSOCIATES, PATH, UPDATE_USER, UPDATE_TS from \"DCBDB\" where DSORG!='GDG' and GDG_LIMIT is not null ");
		if(gdgName != null && !gdgName.trim().isEmpty()) {
			sb.append(" and DSNAME like ? ");
			// The placeholder and this prefix go together: "abc.x" becomes "ABC.X%", matching
			// every DSNAME starting with ABC.X. getGDGFiles binds a parameter on the same
			// non-blank test, so both stay in step.
			gdgName = gdgName.toUpperCase()+"%";
		}
		// Ascending order puts the oldest entries first, so when more than 200 rows match, the
		// newest ones are the ones cut off.
		sb.append(" order by update_ts");
		
		return getGDGFiles(sb.toString(), gdgName);
	}

	
	private List<GDGDataDTO> getGDGFiles(String preparedStatementString, String gdgName) throws Exception {
		// The sql.file.* values are read from system properties just below, so this loading step
		// must come first.
		if (!Utils.loadUtilProperties("deploy", true)) {
			Utils.mergeUtilPropertiesWithSystem();
		}
		Connection conn = null;
		String dbURL = System.getProperty("sql.file.url");
		String user = System.getProperty("sql.file.user");
		String pass = System.getProperty("sql.file.password");
		// With the catalog kept in the database, its first reader creates the DCBDB table.
		DCBFactory.isModeDcbDB();

		// The checks run before the try block, so missing settings escape as
		// IllegalArgumentException rather than being rewrapped at the catch below.
		if (dbURL == null || user == null || pass == null) {
			throw new IllegalArgumentException(
					"DB credentials not found. Please verify if deploy.properties is present");
		}
		try {

			conn = DriverManager.getConnection(dbURL, user, pass);
			if (conn == null)
				throw new SQLException("Could not establish connection to the database");

			PreparedStatement preparedStatement = conn.prepareStatement(preparedStatementString.toString());
			
			// By now the value already ends in % and is upper-cased, so upper-casing it again
			// leaves it unchanged.
			if(gdgName != null && !gdgName.trim().isEmpty()) {
				preparedStatement.setString(1, gdgName.toUpperCase());
			}
			List<GDGDataDTO> dtoList = new ArrayList<GDGDataDTO>();
			try (ResultSet rs = preparedStatement.executeQuery();) {
				// The size test comes before rs.next(), so no row past the 200th is fetched.
				while (dtoList.size() < 200 && rs.next()) {
					GDGDataDTO gdg = new GDGDataDTO();
					// A SQL NULL becomes the literal text "null" rather than a Java null.
					gdg.setDsname(Objects.toString(rs.getString(1), "null"));
					gdg.setLrecl(Objects.toString(rs.getString(2), "null"));
					gdg.setDsorg(Objects.toString(rs.getString(3), "null"));
					gdg.setOrientation(Objects.toString(rs.getString(4), "null"));
					gdg.setPrototype(Objects.toString(rs.getString(5), "null"));
					gdg.setRecfm(Objects.toString(rs.getString(6), "null"));
					gdg.setRecmin(Objects.toString(rs.getString(7), "null"));
					gdg.setRecavg(Objects.toString(rs.getString(8), "null"));
					gdg.setCharset(Objects.toString(rs.getString(9), "null"));
					gdg.setBlksize(Objects.toString(rs.getString(10), "null"));
					gdg.setLimit(Objects.toString(rs.getString(11), "null"));
					// Columns 12–17 and 20–23 are selected but not copied into the DTO.
					gdg.setLabel(Objects.toString(rs.getString(18), "null"));
					gdg.setExpdt(Objects.toString(rs.getString(19), "null"));
					gdg.setUpdate_user(Objects.toString(rs.getString(24), "null"));
					java.sql.Timestamp ts = rs.getTimestamp(25);
					gdg.setUpdate_ts(new Date(ts.getTime()));
					dtoList.add(gdg);
				}
			}
			return dtoList;
		} catch (Exception ex) {
			// Any failure inside the try is rethrown as a plain Exception carrying only the
			// message, so callers cannot tell a SQLException apart by type.
			throw new Exception(ex.getMessage());
		} finally {
			try {
				if (conn != null && !conn.isClosed())
					conn.close();
			} catch (SQLException ex) {
				System.err.print(ex.getMessage());
				ex.printStackTrace();
			}
		}
	}
	
	
	
	@Override
	public List<GDGDataDTO> getRootGDGdcbData(String gdgName) throws Exception {
		
		StringBuffer sb = new StringBuffer();
		// Root entries are the group bases themselves, marked by DSORG='GDG'.
		sb.append("SELECT DSNAME, LRECL, DSORG, ORIENTATION, PROTOTYPE, RECFM, RECMIN, RECAVG, CHARSET, BLKSIZE, GDG_LIMIT, KEYLEN, KEYOFF, ALTKEYOFFS,"
				+ " ALTKEYLENS, ALTKEYDUPS, ALTKEYGROUPS, LABEL, EXPDT, REUSE, RELATE, ASSOCIATES, PATH, UPDATE_USER, UPDATE_TS from \"DCBDB\" where DSORG='GDG' ");
		if(gdgName != null && !gdgName.trim().isEmpty()) {
			sb.append(" and DSNAME like ? ");
			gdgName = gdgName.toUpperCase()+"%";
		}
		sb.append(" order by update_ts");
		
		return getGDGFiles(sb.toString(), gdgName);
	}


	/**
	 * Lists GDG bases and their generations (rows with DSORG='GDG' or a GDG_LIMIT) whose name
	 * starts with the upper-cased prefix; a null or blank name lists all of them.
	 */
	@Override
	public List<GDGDataDTO> getGDGdcbData(String gdgName) throws Exception {
		
		StringBuffer sb = new StringBuffer();
		// The brackets keep the OR together, so the optional name filter applies to both kinds of
		// row.
		sb.append("SELECT DSNAME, LRECL, DSORG, ORIENTATION, PROTOTYPE, RECFM, RECMIN, RECAVG, CHARSET, BLKSIZE, GDG_LIMIT, KEYLEN, KEYOFF, ALTKEYOFFS,"
				+ " ALTKEYLENS, ALTKEYDUPS, ALTKEYGROUPS, LABEL, EXPDT, REUSE, RELATE, ASSOCIATES, PATH, UPDATE_USER, UPDATE_TS from \"DCBDB\" where (DSORG='GDG' or GDG_LIMIT is not null) ");
		if(gdgName != null && !gdgName.trim().isEmpty()) {
			sb.append(" and DSNAME like ? ");
			gdgName = gdgName.toUpperCase()+"%";
		}
		sb.append(" order by update_ts");
		
		return getGDGFiles(sb.toString(), gdgName);
	}


	/**
	 * This method creates a new GDG with the name, limit or total generation
	 * present in it and record length passed in it.
	 * 
	 * @param name - The name for the new GDG
	 * @param limit - Maximum number of generation GDG file can have
	 * @param recLength - Length of the record
	 * @param poolName - Optional prefix prepended to the name
	 * @return boolean - Creation Status   
	 */
	@Override
	public boolean createGDGFile(String name, int limit, int recLength, String poolName) {
		if (name == null || name.trim().isEmpty())
			throw new IllegalArgumentException("Name cannot be null or empty");

		// Limit and record length must each be at least 1.
		if (limit < 0 || limit == 0)
			throw new IllegalArgumentException("Limit cannot be negative or a zero");

		if (recLength < 0 || recLength == 0)
			throw new IllegalArgumentException("Record length cannot be negative or a zero");
		
		String gdgFileName = name;
		if(poolName != null && !poolName.trim().isEmpty()) {
			// For example, pool "POOL" and name "A.B" give "POOL.A.B". A pool already ending in
			// "." is used as is.
			poolName = poolName.endsWith(".") ? poolName : poolName + ".";
			gdgFileName = poolName + name;
		}
		
		// The operation describes a GDG define with a generation limit and scratch. recordMaximum
		// carries the record length.
		UtilsParser.AMSOperation gdgOP = new UtilsParser.AMSOperation();
		
		gdgOP.isGDG = true;
		gdgOP.isDefine = true;
		gdgOP.hasLimit = true;
		gdgOP.limit = limit;
		gdgOP.recordMaximum = recLength;
		gdgOP.outDSN = gdgFileName;
		gdgOP.hasScratch = true;
		
		int returnCode = IDCAMS.doAMSOperation(gdgOP);
		if (returnCode == 0) {
			// Errors from the catalog insert are ignored, so the return value reflects only the
			// IDCAMS result.
			try {
				createGDGEntry(gdgFileName, limit, recLength);
			} catch(Exception e) {
			}
		}
		return returnCode == 0;
	}

	/**
	 * Inserts a catalog row with DSORG GDG, which getRootGDGdcbData and getGDGdcbData will list
	 * but getGenerationGDGdcbData will not.
	 */
	private void createGDGEntry(String name, int limit, int recLength) {
		if (!Utils.loadUtilProperties("deploy", true)) {
			Utils.mergeUtilPropertiesWithSystem();
		}

		String dbURL = System.getProperty("sql.file.url");
		String user = System.getProperty("sql.file.user");
		String pass = System.getProperty("sql.file.password");

		String sql = "INSERT INTO \"DCBDB\"(DSNAME, LRECL, DSORG, ORIENTATION, PROTOTYPE, RECFM, RECMIN, RECAVG, CHARSET, BLKSIZE,"
				+ " GDG_LIMIT, KEYLEN, KEYOFF, ALTKEYOFFS, ALTKEYLENS, ALTKEYDUPS, ALTKEYGROUPS, LABEL, "
				+ "EXPDT, REUSE, RELATE, ASSOCIATES, PATH, UPDATE_USER, UPDATE_TS) VALUES"
				+ " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		// Both resources close automatically. Any exception is printed and not passed to the
		// caller.
		try (Connection conn = DriverManager.getConnection(dbURL, user, pass);
				PreparedStatement ps = conn.prepareStatement(sql);) {

			ps.setString(1, name);
			// LRECL receives recLength, while GDG_LIMIT (11) receives the limit value.
			ps.setString(2, String.valueOf(recLength));
			ps.setString(3, "GDG");
			ps.setString(4, "NONINDEXED");
			ps.setString(5, null);
			ps.setString(6, "FB");
			// RECMIN and RECAVG both take the record length, matching the fixed-block RECFM.
			ps.setString(7, String.valueOf(recLength));
			ps.setString(8, String.valueOf(recLength));
			// CHARSET stores the name of the default job charset.
			ps.setString(9, EBPConfig.getDefaultJobCharset().name());
			ps.setString(10, null);
			ps.setString(11, String.valueOf(limit));
			ps.setString(12, null);
			ps.setString(13, null);
			ps.setString(14, null);
			ps.setString(15, null);
			ps.setString(16, null);
			ps.setString(17, null);
			ps.setString(18, null);
			ps.setString(19, null);
			ps.setString(20, null);
			ps.setString(21, null);
			ps.setString(22, null);
			ps.setString(23, null);
			// The update user is fixed and the timestamp is local time now. The queries sort by
			// this timestamp.
			ps.setString(24, "GDGService");
			ps.setTimestamp(25, Timestamp.valueOf(LocalDateTime.now()));
			ps.executeUpdate();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
