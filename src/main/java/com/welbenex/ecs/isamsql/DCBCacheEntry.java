package com.welbenex.ecs.isamsql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Properties;

/**
 * One row of the DCBDB catalog table held by DCBCache: the columns of the row, read in the order
 * of DCBCache's SELECT (DSNAME, LRECL, DSORG, ORIENTATION, PROTOTYPE, RECFM, RECMIN, RECAVG,
 * CHARSET, BLKSIZE, GDG_LIMIT, KEYLEN, KEYOFF, ALTKEYOFFS, ALTKEYLENS, ALTKEYDUPS, ALTKEYGROUPS,
 * LABEL, EXPDT, REUSE, RELATE, ASSOCIATES, PATH, UPDATE_USER, UPDATE_TS).
 */
public class DCBCacheEntry {
	public String dsname, lrecl, dsorg, orientation, prototype, recfm, recmin, recavg, charset, blksize, limit,
			keylen, keyoff, altkeyoffs, altkeylens, altkeydups, altkeygroups, label, expdt, reuse, relate,
			associates, path, updateUser;
	public Timestamp updateTs;

	/**
	 * Reads the row rs is currently on, by column position. So rs.next() must already have
	 * returned true, and the query must list its columns in the order above. Null columns stay
	 * null.
	 */
	public DCBCacheEntry(ResultSet rs) throws SQLException {
		dsname = rs.getString(1);
		lrecl = rs.getString(2);
		dsorg = rs.getString(3);
		orientation = rs.getString(4);
		prototype = rs.getString(5);
		recfm = rs.getString(6);
		recmin = rs.getString(7);
		recavg = rs.getString(8);
		charset = rs.getString(9);
		blksize = rs.getString(10);
		limit = rs.getString(11);
		keylen = rs.getString(12);
		keyoff = rs.getString(13);
		altkeyoffs = rs.getString(14);
		altkeylens = rs.getString(15);
		altkeydups = rs.getString(16);
		altkeygroups = rs.getString(17);
		label = rs.getString(18);
		expdt = rs.getString(19);
		reuse = rs.getString(20);
		relate = rs.getString(21);
		associates = rs.getString(22);
		path = rs.getString(23);
		updateUser = rs.getString(24);
		updateTs = rs.getTimestamp(25);
	}

	/**
	 * The row as the DCB properties of the dataset ("<name>-lrecl", ...), as DCBDB reads them from
	 * the table; null or empty columns give no key.
	 */
	public Properties toProperties(String datasetName) {
		Properties p = new Properties();
		// UPDATE_USER and UPDATE_TS are not listed, so they never reach the properties. The key
		// suffixes match the ones loadDCB puts from a table read, so a cache hit and a table read
		// give the same keys.
		String[][] keys = { { "lrecl", lrecl }, { "dsorg", dsorg }, { "orient", orientation }, { "proto", prototype },
				{ "recfm", recfm }, { "recmin", recmin }, { "recavg", recavg }, { "charset", charset },
				{ "blksize", blksize }, { "limit", limit }, { "keylen", keylen }, { "keyoff", keyoff },
				{ "altkeyoffs", altkeyoffs }, { "altkeylens", altkeylens }, { "altkeydups", altkeydups },
				{ "altkeygroups", altkeygroups }, { "label", label }, { "expdt", expdt }, { "reuse", reuse },
				{ "relate", relate }, { "associates", associates }, { "path", path } };
		for (String[] kv : keys) {
			if (kv[1] != null && kv[1].length() > 0) p.put(datasetName + "-" + kv[0], kv[1]);
		}
		return p;
	}
}
