/*
 * Keeps dataset control-block attributes in a database table, one row per dataset name, instead of
 * in files. The table is "DCBDB" plus the extension from DCBFactory. Loading resolves the dataset
 * name from its path, tries DCBCache, then reads the row into "<name>-<attr>" properties that are
 * handed to merge. Saving turns the fields into the same keys, groups them by name and updates or
 * inserts the row. All database calls go through one static connection that getConnection opens
 * lazily and reopens when it no longer validates; static helpers delete, test and bulk-insert
 * rows.
 */
package com.welbenex.ecs.isamsql;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Attributes live in the fields inherited from DCB; this subclass changes only where they are read
 * from and written to. Instance methods synchronize on the object, while the static exists methods
 * synchronize on the class.
 */
public class DCBDB extends DCB {
	/**
	 * Shared by every instance and static method. It is null until getConnection first succeeds,
	 * and getConnection replaces it when the old one fails its validity check.
	 */
	private static Connection conn;
	/**
	 * Turns on stdout tracing of each call. Any constructor sets it when the system property
	 * logdcb exists, and none resets it. It also makes exists skip its database query on a cache
	 * miss.
	 */
	public static boolean LOGDCB;
	
	/**
	 * Clears every inherited attribute so the no-argument constructor starts empty. With
	 * datasetNamePath null, a later loadDCB returns at once and does nothing.
	 */
	private void init() {
		datasetName = null;
		datasetNamePath = null;
		organization = null;
		orientation = null;
		recordFormat = null;
		protocols = null;
		recordMinimum = null;
		recordAverage = null;
		lrecl = null;
		blksize = null;
		bufno = null;
		bufsize = null;
		limit = null;
		
		keyOffset = null;
		keyLength = null;
		altKeyOffsets = null;
		altKeyLengths = null;
		altKeyDuplicates = null;
		altKeyGroups = null;
		
		dcbPath = null;
		
		properties = null;
		
		label = null;
		expdt = null;
		reuse = null;
		relate = null;
		associates = null;
		
		path = null;
		
		fileLock = null;
		
		onDisk = false;
		isDamaged = false;
		changed = false;
		
		charset = null;
		
		notSticky = 0;
		
	}
	
	/**
	 * Only this constructor calls init; the others rely on the constructors of DCB to set up the
	 * fields.
	 */
	public DCBDB() {
		init();	
		if (System.getProperty("logdcb") != null) {
			LOGDCB = true;
		}
	}
	
	/**
	 * Copies attributes through the copy constructor of DCB. The logging flag is static, so
	 * setting it here turns on tracing for every instance.
	 */
	public DCBDB(DCB cpy) {
		super(cpy);
		if (System.getProperty("logdcb") != null) {
			LOGDCB = true;
		}
	}	
	
	public DCBDB(String dsn, String dsnPath) {
		super(dsn, dsnPath);
		if (System.getProperty("logdcb") != null) {
			LOGDCB = true;
		}
	}
	
	public DCBDB(String dsn, String dsnPath, boolean forUpdate) {
		super(dsn, dsnPath, forUpdate);
		if (System.getProperty("logdcb") != null) {
			LOGDCB = true;
		}
	}
	
	/**
	 * Deletes by the name passed in, not by this object's datasetName, and does no path-based name
	 * resolution; deleteDCB passes datasetName.
	 */
	@Override
	public void removeDCB(String dsn) {
		if (LOGDCB) {
			System.out.println("DCBDB->removeDCB(" + dsn + ");");
		}
		removeDcbEntry(dsn);
	}
	
	/**
	 * Static method to remove a DCB entry from the database and cache directly by DSN
	 * This method is used by the removeDCB instance method and can be called directly
	 */
	public static void removeDcbEntry(String dsn) {
		if (LOGDCB) {
			System.out.println("DCBDB->removeDcbEntry(" + dsn + ");");
		}
		
		// Check for no-update mode
		if (DCBCache.isNoUpdateMode()) {
			if (LOGDCB) {
				System.out.println("DCBDB->removeDcbEntry: Skipping delete - dcbdb.noupdate=true");
			}
			// Still remove from cache in no-update mode
			DCBCache.removeCacheEntry(dsn);
			return;
		}
		
		// Without a connection the method returns before the cache is touched, so a cached entry
		// survives.
		PreparedStatement ps = null;
		try {
			Connection connection = getConnection();
			if (connection == null) {
				System.err.println("Failed to make connection!");
				return;
			}
			
			// The quoted identifier keeps the table name's case exactly, "DCBDB" followed by
			// getDcbTableNameExt(); every statement in this class builds the name the same way.
			String sql = "DELETE FROM \"DCBDB" + DCBFactory.getDcbTableNameExt() + "\" WHERE DSNAME = ?";
			ps = connection.prepareStatement(sql);
			ps.setString(1, dsn);
			
			int rowsDeleted = ps.executeUpdate();
			// The cache entry is dropped only when a row was actually deleted; when no row matched
			// dsn, any cache entry is left as it is.
			if (rowsDeleted > 0) {
				// Remove from cache
				DCBCache.removeCacheEntry(dsn);
				if (LOGDCB) {
					System.out.println("DCBDB->removeDcbEntry: Deleted " + dsn + " from database and cache");
				}
			}
		} catch (SQLException e) {
			// SQL errors are only printed, so the caller gets no signal and the cache entry stays.
			e.printStackTrace();
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException se) {
					se.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Removes the DCB rows for a whole tree, children before their directory, using only each
	 * file's last name component as the dataset name. No file on disk is deleted. Example:
	 * directory A.B holding file C removes "C", then "A.B".
	 */
	public static void rm_rf(File ford) {
		if (LOGDCB) {
			System.out.println("DCBDB->rm_rf(" + ford.getName() + ");");
		}
	    if (ford.isDirectory()) {
	        for (File child : ford.listFiles()) rm_rf(child);
	    }
		String dsn = ford.getName();
		removeDcbEntry(dsn);
	}

	/**
	 * Delegates to loadDCB(false); raf is never assigned, so the result is null.
	 */
	@Override
	public synchronized RandomAccessFile loadDCB() {
		if (LOGDCB) {
			System.out.println("DCBDB->loadDCB();");
		}
		RandomAccessFile raf = null;
		boolean forUpdate = false;
		loadDCB(forUpdate);
		return raf;
	}

	/**
	 * Fills the fields for datasetNamePath from the cache or the table. The forupdate flag is only
	 * logged. A damaged object or a null path is left untouched, and device paths under /dev or
	 * NUL: end with empty properties and no lookup.
	 */
	@Override
	public synchronized void loadDCB(boolean forupdate) {
		if (LOGDCB) {
			System.out.println("DCBDB->loadDCB(" + forupdate + ");");
		}
		if (isDamaged) {
			return;
		}
		if (datasetNamePath == null) {
			return;
		}
		// Properties are reset before the device check, so a device path ends with an empty set
		// and no keys survive from an earlier load.
		properties = new Properties();

		if (datasetNamePath.startsWith("/dev") || datasetNamePath.equalsIgnoreCase("NUL:")) {
			return;
		}
		File f = new File(datasetNamePath);
		// Without a set name, the last path component becomes the name; /data/PAY.MASTER gives
		// PAY.MASTER.
		if (datasetName == null) {
			datasetName = f.getName();
		}
		// Handle GDG generations
		if (!f.isDirectory()) {
			// matches needs the whole name to fit, so a generation name such as G0001V00 is
			// qualified with its directory: /data/PAY.GDG/G0001V00 becomes PAY.GDG.G0001V00.
			// Directories keep their own name.
			if (datasetName.matches("^G[0-9]{4}V00")) {
				File p = f.getParentFile();
				if (p != null && p.isDirectory()) {
					String pathName = p.getName();
					if (pathName != null) {
						datasetName = pathName + "." + datasetName;
					}
				}
			} else {
				// A name without a dot is qualified only when the parent directory's name has one.
				// /data/PAY.LIB/MEMBER gives PAY.LIB.MEMBER, while /data/tmp/MEMBER stays MEMBER.
				if (!datasetName.contains(".")) {
					File p = f.getParentFile();
					if (p != null && p.isDirectory()) {
						String pathName = p.getName();
						if (pathName.contains(".")) {
							datasetName = pathName + "." + datasetName;
						}
					}
				}
			}
		}
	
		Connection connection = getConnection();
		if (connection != null) {
			
			// Check cache first
			DCBCacheEntry cached = DCBCache.getCachedEntry(datasetName, connection);
			// A cache hit skips the SELECT and any write-back, yet still applies defaults and sets
			// onDisk.
			if (cached != null) {
				// Load from cache
				properties = cached.toProperties(datasetName);
				if (datasetName != null) {
					merge(properties);
				}
				setDefaultAttributes();
				onDisk = true;
				LastError = "";
				return;
			}
			
			PreparedStatement ps = null;
			try {
				// Columns 2 to 23 map one to one onto attribute keys below. UPDATE_USER and
				// UPDATE_TS, columns 24 and 25, are selected but not copied.
				String sql = "SELECT DSNAME, LRECL, DSORG, ORIENTATION, PROTOTYPE, RECFM, RECMIN, RECAVG, CHARSET, BLKSIZE, GDG_LIMIT, KEYLEN, KEYOFF, "
						   + "ALTKEYOFFS, ALTKEYLENS, ALTKEYDUPS, ALTKEYGROUPS, LABEL, EXPDT, REUSE, RELATE, ASSOCIATES, PATH, UPDATE_USER, UPDATE_TS "
						   + " FROM \"DCBDB" + DCBFactory.getDcbTableNameExt() + "\" WHERE DSNAME = ?";
				ps = connection.prepareStatement(sql);
				ps.setString(1, datasetName);

				boolean hasResultSet = ps.execute();
				if (hasResultSet) {
					ResultSet rs = ps.getResultSet();
					if (rs.next()) {
						// A null or empty column adds no key, so it counts the same as an
						// attribute that was never stored.
						if (rs.getString(2) != null && rs.getString(2).length() > 0) {
							properties.put(datasetName + "-lrecl", rs.getString(2));
						}
						if (rs.getString(3) != null && rs.getString(3).length() > 0) {
							properties.put(datasetName + "-dsorg", rs.getString(3));
						}
						if (rs.getString(4) != null && rs.getString(4).length() > 0) {
							properties.put(datasetName + "-orient", rs.getString(4));
						}
						if (rs.getString(5) != null && rs.getString(5).length() > 0) {
							properties.put(datasetName + "-proto", rs.getString(5));
						}
						if (rs.getString(6) != null && rs.getString(6).length() > 0) {
							properties.put(datasetName + "-recfm", rs.getString(6));
						}
						if (rs.getString(7) != null && rs.getString(7).length() > 0) {
							properties.put(datasetName + "-recmin", rs.getString(7));
						}
						if (rs.getString(8) != null && rs.getString(8).length() > 0) {
							properties.put(datasetName + "-recavg", rs.getString(8));
						}
						if (rs.getString(9) != null && rs.getString(9).length() > 0) {
							properties.put(datasetName + "-charset", rs.getString(9));
						}
						if (rs.getString(10) != null && rs.getString(10).length() > 0) {
							properties.put(datasetName + "-blksize", rs.getString(10));
						}
						if (rs.getString(11) != null && rs.getString(11).length() > 0) {
							properties.put(datasetName + "-limit", rs.getString(11));
						}
						if (rs.getString(12) != null && rs.getString(12).length() > 0) {
							properties.put(datasetName + "-keylen", rs.getString(12));
						}
						if (rs.getString(13) != null && rs.getString(13).length() > 0) {
							properties.put(datasetName + "-keyoff", rs.getString(13));
						}
						if (rs.getString(14) != null && rs.getString(14).length() > 0) {
							properties.put(datasetName + "-altkeyoffs", rs.getString(14));
						}
						if (rs.getString(15) != null && rs.getString(15).length() > 0) {
							properties.put(datasetName + "-altkeylens", rs.getString(15));
						}
						if (rs.getString(16) != null && rs.getString(16).length() > 0) {
							properties.put(datasetName + "-altkeydups", rs.getString(16));
						}
						if (rs.getString(17) != null && rs.getString(17).length() > 0) {
							properties.put(datasetName + "-altkeygroups", rs.getString(17));
						}
						if (rs.getString(18) != null && rs.getString(18).length() > 0) {
							properties.put(datasetName + "-label", rs.getString(18));
						}
						if (rs.getString(19) != null && rs.getString(19).length() > 0) {
							properties.put(datasetName + "-expdt", rs.getString(19));
						}
						if (rs.getString(20) != null && rs.getString(20).length() > 0) {
							properties.put(datasetName + "-reuse", rs.getString(20));
						}
						if (rs.getString(21) != null && rs.getString(21).length() > 0) {
							properties.put(datasetName + "-relate", rs.getString(21));
						}
						if (rs.getString(22) != null && rs.getString(22).length() > 0) {
							properties.put(datasetName + "-associates", rs.getString(22));
						}
						if (rs.getString(23) != null && rs.getString(23).length() > 0) {
							properties.put(datasetName + "-path", rs.getString(23));
						}
						// datasetName was set from the path above if it was null, so merge runs
						// every time this branch is taken.
						if (datasetName != null) {
							merge(properties);
						}
						setDefaultAttributes();
						// If changed is set at this point, after merge and defaults, the row is
						// rewritten from the current fields through the same connection.
						if (changed) {
							saveDCB(connection);
						}
						LastError = "";
					} else {
						// No row yet: defaults are applied and a row is inserted at once, so
						// loading an unknown dataset creates its entry unless no-update mode or
						// dcb.db.etp stops the write.
						setDefaultAttributes();
						saveDCB(connection);
					}
					// onDisk is set both when the row was found and when it was just written.
					onDisk = true;
				} else {
					// Taken only when execute reports an update count instead of a result set;
					// defaults still apply.
					setDefaultAttributes();
					onDisk = false;
				}
			} catch (SQLException e) {
				// merge runs only after every column has been read, so a database error leaves the
				// fields as they were and onDisk false. properties may already hold some keys.
				e.printStackTrace();
				onDisk = false;
			} finally {
				if (ps != null) {
					try {
						ps.close();
					} catch (SQLException se) {
						se.printStackTrace();
					}
				}
			}
		} else {
			// Without a connection the method returns with properties empty and onDisk unchanged.
			System.err.println("Failed to make connection!");
		}
	}

	/**
	 * Writes the fields as the row for the resolved dataset name. It returns without writing when
	 * the object is damaged, in no-update mode, or when the dataset is plain PS with none of the
	 * tested attributes set.
	 */
	@Override
	public synchronized void saveDCB() {
		if (LOGDCB) {
			System.out.println("DCBDB->saveDCB();");
		}
		if (isDamaged) {
			return;
		}
		
		// Check for no-update mode
		if (DCBCache.isNoUpdateMode()) {
			if (LOGDCB) {
				System.out.println("DCBDB->saveDCB: Skipping save - dcbdb.noupdate=true");
			}
			return;
		}
		// reuse, relate, associates, path and charset are not among the fields tested. A PS
		// dataset that sets only path, for example, is not saved.
		if (organization == Organization.PS && orientation == null && recordFormat == null && protocols == null
				 && recordMinimum == null && recordAverage == null && lrecl == null && blksize == null && limit == null
				 && keyOffset == null && keyLength == null && altKeyOffsets == null && altKeyLengths == null && altKeyDuplicates == null
				 && altKeyGroups == null && expdt == null && label == null) {
			// Nothing of importance to save
			return;
		}	
		// Starts from empty properties, so only this dataset's keys reach the grouping in
		// saveDCB(Connection).
		properties = new Properties();		
		
		// Uses the same name resolution as loadDCB, so both reach the same row. datasetNamePath
		// must be non-null here, because new File needs a path.
		File f = new File(datasetNamePath);
		if (datasetName == null) {
			datasetName = f.getName();
		}
		// Handle GDG generations
		if (!f.isDirectory()) {
			// The pattern must cover the whole name: G0001V00 matches but X.G0001V00 does not,
			// with or without the leading ^ used in loadDCB.
			if (datasetName.matches("G[0-9]{4}V00")) {
				File p = f.getParentFile();
				if (p != null && p.isDirectory()) {
					String pathName = p.getName();
					if (pathName != null) {
						datasetName = pathName + "." + datasetName;
					}
				}
			} else {
				if (!datasetName.contains(".")) {
					File p = f.getParentFile();
					if (p != null && p.isDirectory()) {
						String pathName = p.getName();
						if (pathName.contains(".")) {
							datasetName = pathName + "." + datasetName;
						}
					}
				}
			}
		}
		
		PreparedStatement ps = null;
		try {			
			Connection connection = getConnection();
			// Returning inside the try also skips the final write below.
			if (connection == null) {
				System.err.println("Failed to make connection!");
				return;
			}
			
			// Read the stored attributes before writing them back
			String sql = "SELECT DSNAME, LRECL, DSORG, ORIENTATION, PROTOTYPE, RECFM, RECMIN, RECAVG, CHARSET, BLKSIZE, GDG_LIMIT, KEYLEN, KEYOFF, "
					   + "ALTKEYOFFS, ALTKEYLENS, ALTKEYDUPS, ALTKEYGROUPS, LABEL, EXPDT, REUSE, RELATE, ASSOCIATES, PATH, UPDATE_USER, UPDATE_TS "
					   + " FROM \"DCBDB" + DCBFactory.getDcbTableNameExt() + "\" WHERE DSNAME = ?";
			ps = connection.prepareStatement(sql);
			ps.setString(1, datasetName);

			// saveDCB(Connection) then sets or removes each of these keys from the fields, because
			// datasetName is set by now. The values read here are only a starting point.
			boolean hasResultSet = ps.execute();
			if (hasResultSet) {
				ResultSet rs = ps.getResultSet();
				if (rs.next()) {
						if (rs.getString(2) != null && rs.getString(2).length() > 0) {
							properties.put(datasetName + "-lrecl", rs.getString(2));
						}
						if (rs.getString(3) != null && rs.getString(3).length() > 0) {
							properties.put(datasetName + "-dsorg", rs.getString(3));
						}
						if (rs.getString(4) != null && rs.getString(4).length() > 0) {
							properties.put(datasetName + "-orient", rs.getString(4));
						}
						if (rs.getString(5) != null && rs.getString(5).length() > 0) {
							properties.put(datasetName + "-proto", rs.getString(5));
						}
						if (rs.getString(6) != null && rs.getString(6).length() > 0) {
							properties.put(datasetName + "-recfm", rs.getString(6));
						}
						if (rs.getString(7) != null && rs.getString(7).length() > 0) {
							properties.put(datasetName + "-recmin", rs.getString(7));
						}
						if (rs.getString(8) != null && rs.getString(8).length() > 0) {
							properties.put(datasetName + "-recavg", rs.getString(8));
						}
						if (rs.getString(9) != null && rs.getString(9).length() > 0) {
							properties.put(datasetName + "-charset", rs.getString(9));
						}
						if (rs.getString(10) != null && rs.getString(10).length() > 0) {
							properties.put(datasetName + "-blksize", rs.getString(10));
						}
						if (rs.getString(11) != null && rs.getString(11).length() > 0) {
							properties.put(datasetName + "-limit", rs.getString(11));
						}
						if (rs.getString(12) != null && rs.getString(12).length() > 0) {
							properties.put(datasetName + "-keylen", rs.getString(12));
						}
						if (rs.getString(13) != null && rs.getString(13).length() > 0) {
							properties.put(datasetName + "-keyoff", rs.getString(13));
						}
						if (rs.getString(14) != null && rs.getString(14).length() > 0) {
							properties.put(datasetName + "-altkeyoffs", rs.getString(14));
						}
						if (rs.getString(15) != null && rs.getString(15).length() > 0) {
							properties.put(datasetName + "-altkeylens", rs.getString(15));
						}
						if (rs.getString(16) != null && rs.getString(16).length() > 0) {
							properties.put(datasetName + "-altkeydups", rs.getString(16));
						}
						if (rs.getString(17) != null && rs.getString(17).length() > 0) {
							properties.put(datasetName + "-altkeygroups", rs.getString(17));
						}
						if (rs.getString(18) != null && rs.getString(18).length() > 0) {
							properties.put(datasetName + "-label", rs.getString(18));
						}
						if (rs.getString(19) != null && rs.getString(19).length() > 0) {
							properties.put(datasetName + "-expdt", rs.getString(19));
						}
						if (rs.getString(20) != null && rs.getString(20).length() > 0) {
							properties.put(datasetName + "-reuse", rs.getString(20));
						}
						if (rs.getString(21) != null && rs.getString(21).length() > 0) {
							properties.put(datasetName + "-relate", rs.getString(21));
						}
						if (rs.getString(22) != null && rs.getString(22).length() > 0) {
							properties.put(datasetName + "-associates", rs.getString(22));
						}
						if (rs.getString(23) != null && rs.getString(23).length() > 0) {
							properties.put(datasetName + "-path", rs.getString(23));
						}
					}
				}
			} catch (SQLException e) {
					// A read error is printed and the write below still runs.
					e.printStackTrace();
				} finally {
					if (ps != null) {
						try {
							ps.close();
						} catch (SQLException se) {
							se.printStackTrace();
						}
					}
				}
		// Asks getConnection again, which normally returns the same shared connection. A null
		// result makes saveDCB(Connection) print an error and return -1 after building its groups.
		saveDCB(getConnection());
	}
	
	/**
	 * Converts the fields into "<name>-<attr>" properties, groups them per dataset name and writes
	 * each group with one UPDATE or INSERT. It returns the rows affected: 0 when writes are off,
	 * -1 without a connection, or the count so far after an SQL error.
	 */
	public synchronized int saveDCB(Connection connection) {
		if (LOGDCB) {
			System.out.println("DCBDB->saveDCB(connection);");
		}
		
		// Check for no-update mode
		if (DCBCache.isNoUpdateMode()) {
			if (LOGDCB) {
				System.out.println("DCBDB->saveDCB(connection): Skipping save - dcbdb.noupdate=true");
			}
			return 0;
		}
		
		// Covers a caller that never loaded; the keys are then built from the fields alone.
		if (properties == null) {
			properties = new Properties();
		}
		// With a null name no attribute keys are added, and only keys already in properties are
		// written.
		if (datasetName != null) {
			String sw = datasetName + "-";
			if (organization != null) {
				// A GDG organization on a name that holds a generation, such as PAY.GDG.G0003V00,
				// is switched to PS in the field itself. The object therefore stays PS after the
				// save.
				if (organization.equals(Organization.GDG) && datasetName.matches("^.*G[0-9]{4}V00.*")) {
					// This is a GDG element, so let's mark as sequential
					organization = Organization.PS;
				}
				// Each of the 22 attribute keys is set when its field is non-null and removed
				// otherwise. A field cleared to null therefore becomes a null column instead of
				// keeping the old value.
				properties.setProperty(sw + "dsorg", toString(organization));
			} else {
				properties.remove(sw + "dsorg");
			}
			if (orientation != null) {
				properties.setProperty(sw + "orient", toString(orientation));
			} else {
				properties.remove(sw + "orient");
			}
			if (recordFormat != null) {
				properties.setProperty(sw + "recfm", toString(recordFormat));
			} else {
				properties.remove(sw + "recfm");
			}
			if (protocols != null) {
				properties.setProperty(sw + "proto", toString(protocols));
			} else {
				properties.remove(sw + "proto");
			}
			if (recordMinimum != null) {
				properties.setProperty(sw + "recmin", toString(recordMinimum));
			} else {
				properties.remove(sw + "recmin");
			}
			if (recordAverage != null) {
				properties.setProperty(sw + "recavg", toString(recordAverage));
			} else {
				properties.remove(sw + "recavg");
			}
			if (lrecl != null) {
				properties.setProperty(sw + "lrecl", toString(lrecl));
			} else {
				properties.remove(sw + "lrecl");
			}
			if (blksize != null) {
				properties.setProperty(sw + "blksize", toString(blksize));
			} else {
				properties.remove(sw + "blksize");
			}
			if (limit != null) {
				properties.setProperty(sw + "limit", toString(limit));
			} else {
				properties.remove(sw + "limit");
			}
			if (keyLength != null) {
				properties.setProperty(sw + "keylen", toString(keyLength));
			} else {
				properties.remove(sw + "keylen");
			}
			if (keyOffset != null) {
				properties.setProperty(sw + "keyoff", toString(keyOffset));
			} else {
				properties.remove(sw + "keyoff");
			}
			// Arrays count as unset when empty, so an empty array clears the column just as null
			// does.
			if (altKeyLengths != null && altKeyLengths.length > 0) {
				properties.setProperty(sw + "altkeylens", toString(altKeyLengths));
			} else {
				properties.remove(sw + "altkeylens");
			}
			if (altKeyOffsets != null && altKeyOffsets.length > 0) {
				properties.setProperty(sw + "altkeyoffs", toString(altKeyOffsets));
			} else {
				properties.remove(sw + "altkeyoffs");
			}
			if (altKeyDuplicates != null && altKeyDuplicates.length > 0) {
				properties.setProperty(sw + "altkeydups", toString(altKeyDuplicates));
			} else {
				properties.remove(sw + "altkeydups");
			}
			if (altKeyGroups != null && altKeyGroups.length > 0) {
				properties.setProperty(sw + "altkeygroups", toString(altKeyGroups));
			} else {
				properties.remove(sw + "altkeygroups");
			}
			if (label != null) {
				properties.setProperty(sw + "label", toString(label));
			} else {
				properties.remove(sw + "label");
			}
			// expdt, relate, path and charset are already strings and are stored without toString.
			if (expdt != null) {
				properties.setProperty(sw + "expdt", expdt);
			} else {
				properties.remove(sw + "expdt");
			}
			if (reuse != null) {
				properties.setProperty(sw + "reuse", toString(reuse));
			} else {
				properties.remove(sw + "reuse");
			}
			if (relate != null) {
				properties.setProperty(sw + "relate", relate);
			} else {
				properties.remove(sw + "relate");
			}
			if (path != null) {
				properties.setProperty(sw + "path", path);
			} else {
				properties.remove(sw + "path");
			}
			if (associates != null && associates.length != 0) {
				properties.setProperty(sw + "associates", toString(associates));
			} else {
				properties.remove(sw + "associates");
			}
			if (charset != null) {
				properties.setProperty(sw + "charset", charset);
			} else {
				properties.remove(sw + "charset");
			}
		}	
		// When dcb.db.etp is set to anything but false (in any case) the whole write is skipped
		// and 0 is returned; getConnection also opens the connection read-only in that mode.
		String etp = System.getProperty("dcb.db.etp");
		if (etp == null || etp.equalsIgnoreCase("false")) {
			int rowsImported = 0;
			int idx = -1;
			List<String> importList = new ArrayList<>();
			StringBuilder sb = new StringBuilder();
							
			PreparedStatement ps = null;
			try {
			    // The TreeMap sorts the keys, which brings all keys of one dataset next to each
			    // other, so one pass can cut them into groups.
			    Map<String, String> sortedMap = new TreeMap<String, String>((Map) properties);
	
				String keyStack = null;
				for (String key : sortedMap.keySet()) {
					// Every key needs a '-'. The text before the last '-' is the dataset name and
					// the text after it is the attribute, so a name may itself contain dashes.
					idx = key.lastIndexOf('-');
					String keyNext = key.substring(0, idx);
					if (keyStack == null) {
						keyStack = keyNext;
						sb.append("dsname=");
						sb.append(keyStack);
						sb.append('\u001c');
						
						sb.append(key.substring(idx + 1));
						sb.append("=");
						sb.append(sortedMap.get(key));
						sb.append('\u001c');
					} else if (keyStack.equals(keyNext)) {
						sb.append(key.substring(idx + 1));
						sb.append("=");
						sb.append(sortedMap.get(key));
						sb.append('\u001c');
					} else {
						// A new name closes the previous group, which is also echoed to stdout;
						// the last group is not echoed.
						importList.add(sb.toString());
						System.out.println(sb.toString());
						sb = new StringBuilder();
						keyStack = keyNext;
						sb.append("dsname=");
						sb.append(keyStack);
						sb.append('\u001c');
						
						sb.append(key.substring(idx + 1));
						sb.append("=");
						sb.append(sortedMap.get(key));
						sb.append('\u001c');
					}
				}
				// Adds the final group. Empty properties leave the list empty, so no statement
				// runs and 0 is returned.
				if (sb.length() > 0) {
					importList.add(sb.toString());
				}
				
				if (connection == null) {
					System.err.println("Failed to make connection!");
					return -1;
				}
				
				// Update the entry if it already exists, otherwise insert it
				boolean isUpdate = exists(connection, datasetName, null);
				
				// The existence test gets no path, so datasetName is looked up exactly as
				// resolved, and a cache hit counts as an existing row.
				if (isUpdate) {
					// Update existing record
					String sql = "UPDATE \"DCBDB" + DCBFactory.getDcbTableNameExt() + "\" "
							   + "SET DSNAME=?, LRECL=?, DSORG=?, ORIENTATION=?, PROTOTYPE=?, RECFM=?, "
							   + "RECMIN=?, RECAVG=?, CHARSET=?, BLKSIZE=?, GDG_LIMIT=?, KEYLEN=?, KEYOFF=?, "
							   + "ALTKEYOFFS=?, ALTKEYLENS=?, ALTKEYDUPS=?, ALTKEYGROUPS=?, "
							   + "LABEL=?, EXPDT=?, REUSE=?, RELATE=?, ASSOCIATES=?, PATH=?, "
							   + "UPDATE_USER=?, UPDATE_TS=? "
							   + " WHERE DSNAME = ?";
					ps = connection.prepareStatement(sql);
					for (String valStr : importList) {
						// Splits without a limit. lrecl=80 gives two parts, while label= gives
						// one, is dropped, and its column is bound as null.
						String[] parts = valStr.split("\u001c");
						Map<String, String> colvalMap = new HashMap<String, String>();
						for (String s : parts) {
							String[] sparts = s.split("=");
							if (sparts.length > 1) {
								colvalMap.put(sparts[0], sparts[1]);
							}
						}
						// DSNAME is written as given. The WHERE value is datasetName, so the row
						// is matched by the same name that load and exists look up.
						ps.setString(1, colvalMap.get("dsname"));
						ps.setString(2, colvalMap.get("lrecl"));
						ps.setString(3, colvalMap.get("dsorg"));
						ps.setString(4, colvalMap.get("orient"));
						ps.setString(5, colvalMap.get("proto"));
						ps.setString(6, colvalMap.get("recfm"));
						ps.setString(7, colvalMap.get("recmin"));
						ps.setString(8, colvalMap.get("recavg"));
						ps.setString(9, colvalMap.get("charset"));
						ps.setString(10, colvalMap.get("blksize"));
						ps.setString(11, colvalMap.get("limit"));
						ps.setString(12, colvalMap.get("keylen"));
						ps.setString(13, colvalMap.get("keyoff"));
						ps.setString(14, colvalMap.get("altkeyoffs"));
						ps.setString(15, colvalMap.get("altkeylens"));
						ps.setString(16, colvalMap.get("altkeydups"));
						ps.setString(17, colvalMap.get("altkeygroups"));
						ps.setString(18, colvalMap.get("label"));
						ps.setString(19, colvalMap.get("expdt"));
						ps.setString(20, colvalMap.get("reuse"));
						ps.setString(21, colvalMap.get("relate"));
						ps.setString(22, colvalMap.get("associates"));
						ps.setString(23, colvalMap.get("path"));
						// UPDATE_USER is always the fixed text DcbUtils, and UPDATE_TS is the
						// local time at which each group is bound.
						ps.setString(24, "DcbUtils");
						ps.setTimestamp(25, Timestamp.valueOf(LocalDateTime.now()));
						ps.setString(26, datasetName);
						// Adds the count the database reports; an UPDATE that matches no row adds
						// 0.
						rowsImported += ps.executeUpdate();
					}
				} else {
					// Insert new record
					String sql = "INSERT INTO \"DCBDB" + DCBFactory.getDcbTableNameExt() + "\" (DSNAME, LRECL, DSORG, "
							   + "ORIENTATION, PROTOTYPE, RECFM, RECMIN, RECAVG, CHARSET, BLKSIZE, GDG_LIMIT, "
							   + "KEYLEN, KEYOFF, ALTKEYOFFS, ALTKEYLENS, ALTKEYDUPS, ALTKEYGROUPS, "
							   + "LABEL, EXPDT, REUSE, RELATE, ASSOCIATES, PATH, UPDATE_USER, UPDATE_TS) "
							   + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
					ps = connection.prepareStatement(sql);
					for (String valStr : importList) {
						String[] parts = valStr.split("\u001c");
						Map<String, String> colvalMap = new HashMap<String, String>();
						for (String s : parts) {
							String[] sparts = s.split("=");
							if (sparts.length > 1) {
								colvalMap.put(sparts[0], sparts[1]);
							}
						}
						// Binds the same 25 columns in the same order as the UPDATE, without the
						// WHERE value.
						ps.setString(1, colvalMap.get("dsname"));
						ps.setString(2, colvalMap.get("lrecl"));
						ps.setString(3, colvalMap.get("dsorg"));
						ps.setString(4, colvalMap.get("orient"));
						ps.setString(5, colvalMap.get("proto"));
						ps.setString(6, colvalMap.get("recfm"));
						ps.setString(7, colvalMap.get("recmin"));
						ps.setString(8, colvalMap.get("recavg"));
						ps.setString(9, colvalMap.get("charset"));
						ps.setString(10, colvalMap.get("blksize"));
						ps.setString(11, colvalMap.get("limit"));
						ps.setString(12, colvalMap.get("keylen"));
						ps.setString(13, colvalMap.get("keyoff"));
						ps.setString(14, colvalMap.get("altkeyoffs"));
						ps.setString(15, colvalMap.get("altkeylens"));
						ps.setString(16, colvalMap.get("altkeydups"));
						ps.setString(17, colvalMap.get("altkeygroups"));
						ps.setString(18, colvalMap.get("label"));
						ps.setString(19, colvalMap.get("expdt"));
						ps.setString(20, colvalMap.get("reuse"));
						ps.setString(21, colvalMap.get("relate"));
						ps.setString(22, colvalMap.get("associates"));
						ps.setString(23, colvalMap.get("path"));
						ps.setString(24, "DcbUtils");
						ps.setTimestamp(25, Timestamp.valueOf(LocalDateTime.now()));
						rowsImported += ps.executeUpdate();
					}
				}
				// Rows from every group are summed; with a single dataset's properties this is
				// normally 1.
				return rowsImported;
			} catch (SQLException e) {
				e.printStackTrace();
				// An SQL error stops at the failing group and returns the rows written before it.
				return rowsImported;
			} finally {
				if (ps != null) {
					try {
						ps.close();
					} catch (SQLException se) {
						se.printStackTrace();
					}
				}
			}
		}
		// Reached only when dcb.db.etp turns writing off.
		return 0;
	}

	/**
	 * Only clears the fileLock field; no database call is made.
	 */
	@Override
	public synchronized void unlockDCB() {
		fileLock = null;
	}

	/**
	 * Deletes under datasetName as it stands now, which is the name loadDCB or saveDCB resolved if
	 * either has run.
	 */
	@Override
	public synchronized void deleteDCB() {
		if (LOGDCB) {
			System.out.println("DCBDB->deleteDCB();");
		}
		removeDCB(datasetName);
	}

	/**
	 * Uses the shared connection and returns false when no connection can be made.
	 */
	public static synchronized boolean exists(String dsn, String dsnPath) {
		if (LOGDCB) {
			System.out.println("DCBDB->exists(" + dsn + "," + dsnPath + ");");
		}
		boolean exists = false;
		Connection connection = getConnection();
		if (connection != null) {
			return exists(connection, dsn, dsnPath);
		} else {
			System.err.println("Failed to make connection!");
		}
		return exists;
	}
	
	/**
	 * Resolves dsn much as loadDCB does, except that dsnPath may also be the directory itself. It
	 * then asks DCBCache and, on a miss, the table. A null dsn, a null connection or an SQL error
	 * yields false.
	 */
	public static synchronized boolean exists(Connection connection, String dsn, String dsnPath) {
		if (LOGDCB) {
			System.out.println("DCBDB->exists(connection," + dsn + "," + dsnPath + ");");
		}
		boolean exists = false;
		try {
			if (connection == null) {
				System.err.println("Failed to make connection!");
				return exists;
			}
			if (dsn == null) {
				return exists;
			}
			// Example: G0002V00 with the directory /data/PAY.GDG, or with the file
			// /data/PAY.GDG/G0002V00, gives PAY.GDG.G0002V00 in both cases. A null path leaves the
			// name unchanged.
			if (dsn.matches("^G[0-9]{4}V00") && (dsnPath != null)) {
				File f = new File(dsnPath);
				if (f.isDirectory()) {
					File p = f;
					String pathName = p.getName();
					if (pathName != null) {
						dsn = pathName + "." + dsn;
					}
				}
				else {
					File p = f.getParentFile();
					if (p != null && p.isDirectory()) {
						String pathName = p.getName();
						if (pathName != null) {
							dsn = pathName + "." + dsn;
						}
					}
				}	
				
			} else {
				// A name without a dot takes the directory's name only when that name contains a
				// dot: MEMBER with /data/PAY.LIB gives PAY.LIB.MEMBER.
				if (!dsn.contains(".") && dsnPath != null) {
					File f = new File(dsnPath);
					if (f.isDirectory()) {
						File p = f;
						String pathName = p.getName();
						if (pathName.contains(".")) {
							dsn = pathName + "." + dsn;
						}
					}
					else {
						File p = f.getParentFile();
						if (p != null && p.isDirectory()) {
							String pathName = p.getName();
							if (pathName.contains(".")) {
								dsn = pathName + "." + dsn;
							}
						}
					}	
				}
			}
			
			// Check cache first
			exists = DCBCache.exists(dsn, connection);
			
			// If not in cache and not logging, check database
			if (!exists && !LOGDCB) {
				PreparedStatement ps = null;
				// Only existence matters here, so only DSNAME is selected.
				String sql = "SELECT DSNAME FROM \"DCBDB" + DCBFactory.getDcbTableNameExt() + "\" WHERE DSNAME = ?";
				ps = connection.prepareStatement(sql);
				ps.setString(1, dsn);
				boolean found = ps.execute();
				if (found) {
					ResultSet rs = ps.getResultSet();
					if (rs.next()) {
						exists = true;
					}
				}
				ps.close();
			} else {
				if (LOGDCB) {
					System.out.println("DCBDB->exists: Cache result for " + dsn + ": " + exists);
				}
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return exists;
	}
	
	/**
	 * Returns the shared connection, opening it on first use and reopening it when the validity
	 * check fails. With dcb.db.jndi set, the DataSource is looked up under java:/comp/env/;
	 * otherwise dcb.db.url, user, pass and driver feed DriverManager.
	 */
	private static Connection getConnection() {
		if (LOGDCB) {
			System.out.println("DCBDB->getConnection();");
		}
		Connection connection = null;
		if (conn == null) {
			String datasource = System.getProperty("dcb.db.jndi");
			if (datasource != null) {
				String etp = System.getProperty("dcb.db.etp");
			
				try {
					Context ctx = new InitialContext();
					DataSource ds;
					// A name that already starts with java:/comp/env/ is used as given; jdbc/dcb
					// becomes java:/comp/env/jdbc/dcb.
					if (datasource.startsWith("java:/comp/env/")) {
						ds = (DataSource)ctx.lookup(datasource);
					} else {
						String dsToLookup = "java:/comp/env/" + datasource;
						ds = (DataSource)ctx.lookup(dsToLookup);
					}
					try {
						connection = ds.getConnection();
						if (connection != null) {
							// The connection is read-only whenever dcb.db.etp is set to anything
							// but false, the same mode in which saveDCB(Connection) writes
							// nothing.
							if (etp != null && !etp.equalsIgnoreCase("false")) {
								connection.setReadOnly(true);
							}
							setConnection(connection);
						}
					} catch (SQLException e) {
						System.err.println("Connection Failed! Check output console");
						System.err.println("Conn Info : Datasource[ " + datasource + " ]");
						e.printStackTrace();
					}
				} catch (NamingException e) {
					System.err.println("DataSource lookup failed! Check output console");
					System.err.println("Conn Info : Datasource[ " + datasource + " ]");
					e.printStackTrace();
				}
			} else {
				String url = System.getProperty("dcb.db.url");
				String user = System.getProperty("dcb.db.user");
				String pass = System.getProperty("dcb.db.pass");
				String driver = System.getProperty("dcb.db.driver");
				String etp = System.getProperty("dcb.db.etp");
				try {
					try {
						// With no driver property, DriverManager has to find a driver for the URL
						// on its own.
						if (driver != null) {
							Class.forName(driver);
						}
						connection = DriverManager.getConnection(url, user, pass);
					} catch(ClassNotFoundException e) {
						// When the driver class is not on the class path, it is loaded from the
						// jar named by dcb.db.driverjar and called directly through connect.
						// DriverManager does not hand out drivers from an unrelated class loader.
						// Without that property the connection stays null.
						String driverjar = System.getProperty("dcb.db.driverjar");
						if (driverjar != null) {
							File f = new File(driverjar);
							URI u = f.toURI();
							try {
								URLClassLoader ucl = new URLClassLoader(new URL[]{u.toURL()});							
								Driver dr = (Driver)Class.forName(driver, true, ucl).newInstance();
								// connect takes the credentials as the standard user and password
								// properties.
								Properties prop = new Properties();
								prop.put("user",user);
								prop.put("password", pass);
								connection = dr.connect(url,prop);
							} catch(Exception e1) {						
								System.err.println("Connection Failed! Check output console");
								System.err.println("Conn Info : Url[" + url + "] User[" + user + "] pass[***] driver[" + driver + "]");
								e1.printStackTrace();
							}
						}
					}
					
					if (connection != null) {
						if (etp != null && !etp.equalsIgnoreCase("false")) {
							connection.setReadOnly(true);
						}
						setConnection(connection);
					}
				} catch (SQLException e) {
					System.err.println("Connection Failed! Check output console");
					System.err.println("Conn Info : Url[" + url + "] User[" + user + "] pass[***] driver[" + driver + "]");
					e.printStackTrace();
				}
			}
		} else {
			// Check if existing connection is still valid
			boolean needNewConnection = false;
			try {
				// Waits up to 10 seconds. A false result or an exception leads to a new
				// connection.
				needNewConnection = !conn.isValid(10);
			} catch (SQLException e) {
				// Connection is closed
				if (LOGDCB) {
					System.out.println("DCBDB->getConnection(): Connection closed by pool, getting new connection");
				}
				needNewConnection = true;
				conn = null;  // Clear the stale connection reference
			}
			
			if (needNewConnection) {
				// Connection is not valid, get a new one from the datasource
				String datasource = System.getProperty("dcb.db.jndi");
				if (datasource != null) {
					String etp = System.getProperty("dcb.db.etp");
				
					try {
						Context ctx = new InitialContext();
						DataSource ds;
						if (datasource.startsWith("java:/comp/env/")) {
							ds = (DataSource)ctx.lookup(datasource);
						} else {
							String dsToLookup = "java:/comp/env/" + datasource;
							ds = (DataSource)ctx.lookup(dsToLookup);
						}
						try {
							connection = ds.getConnection();
							if (connection != null) {
								if (etp != null && !etp.equalsIgnoreCase("false")) {
									connection.setReadOnly(true);
								}
								setConnection(connection);
							}
						} catch (SQLException e) {
							System.err.println("Connection Failed! Check output console");
							System.err.println("Conn Info : Datasource[ " + datasource + " ]");
							e.printStackTrace();
						}
					} catch (NamingException e) {
						System.err.println("DataSource lookup failed! Check output console");
						System.err.println("Conn Info : Datasource[ " + datasource + " ]");
						e.printStackTrace();
					}
				} else {
					// Non-JNDI connection retry
					String url = System.getProperty("dcb.db.url");
					String user = System.getProperty("dcb.db.user");
					String pass = System.getProperty("dcb.db.pass");
					String driver = System.getProperty("dcb.db.driver");
					String etp = System.getProperty("dcb.db.etp");
					// The retry loads the driver from the class path only and reports both failure
					// kinds together.
					try {
						if (driver != null) {
							Class.forName(driver);
						}
						connection = DriverManager.getConnection(url, user, pass);
						if (connection != null) {
							if (etp != null && !etp.equalsIgnoreCase("false")) {
								connection.setReadOnly(true);
							}
							setConnection(connection);
						}
					} catch (SQLException | ClassNotFoundException e) {
						System.err.println("Connection retry failed! Check output console");
						System.err.println("Conn Info : Url[" + url + "] User[" + user + "] pass[***] driver[" + driver + "]");
						e.printStackTrace();
					}
				}
			}
		}
		
		
		// Returns the field rather than the local variable: null if no attempt ever succeeded,
		// otherwise the connection most recently set.
		return conn;
	}
	
	/**
	 * Apart from the clearing in getConnection, this is the only place that writes conn.
	 */
	private static void setConnection(Connection connection) {
		if (LOGDCB) {
			System.out.println("DCBDB->setConnection(connection);");
		}
		conn = connection;
	}		
	
	/**
	 * Opens its own connection from the arguments, apart from the shared one and the dcb.db
	 * properties, and returns -1 when that fails.
	 */
	public static int importDCBFile(String dcbfile, String url, String user, String pass) {
		Connection connection = null;
		try {
			connection = DriverManager.getConnection(url, user, pass);
		} catch (SQLException e) {
			System.err.println("Connection Failed! Check output console");
			e.printStackTrace();
			return -1;
		}
		if (connection != null) {
			return importDCBFile(dcbfile, connection);
		} else {
			System.err.println("Failed to make connection!");
		}
		return -1;
	}
	
	/**
	 * Loads a properties file of "<dsname>-<attr>=value" lines and inserts one row per dataset
	 * name. Rows are always inserted, never updated, so an existing DSNAME gives an SQLException
	 * from the database, and the remaining records are skipped. The table is "DCBDB" plus the
	 * name extension, as load reads it. Names are stored as written in the file, without upper-casing.
	 * The result is the number of rows inserted, -1 without a connection, or the count so far
	 * after an IOException.
	 */
	public static int importDCBFile(String dcbfile, Connection connection) {
		int rowsImported = 0;
		int idx = -1;
		List<String> importList = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		Properties props = new Properties();
		try {
			// Properties parses the file. The keys are then grouped exactly as in
			// saveDCB(Connection), so every key must contain a '-'.
			props.load(new FileInputStream(dcbfile));

		    Map<String, String> sortedMap = new TreeMap<String, String>((Map) props);

			String keyStack = null;
			for (String key : sortedMap.keySet()) {
				idx = key.lastIndexOf('-');
				String keyNext = key.substring(0, idx);
				if (keyStack == null) {
					keyStack = keyNext;
					sb.append("dsname=");
					sb.append(keyStack);
					sb.append('\u001c');
					
					sb.append(key.substring(idx + 1));
					sb.append("=");
					sb.append(sortedMap.get(key));
					sb.append('\u001c');
				} else if (keyStack.equals(keyNext)) {
					sb.append(key.substring(idx + 1));
					sb.append("=");
					sb.append(sortedMap.get(key));
					sb.append('\u001c');
				} else {
					importList.add(sb.toString());
					sb = new StringBuilder();
					keyStack = keyNext;
					sb.append("dsname=");
					sb.append(keyStack);
					sb.append('\u001c');
					
					sb.append(key.substring(idx + 1));
					sb.append("=");
					sb.append(sortedMap.get(key));
					sb.append('\u001c');
				}
			}
			if (sb.length() > 0) {
				importList.add(sb.toString());
			}

			if (connection != null) {
				PreparedStatement ps = null;
				try {
					String sql = "INSERT INTO \"DCBDB" + DCBFactory.getDcbTableNameExt() + "\" (DSNAME, LRECL, DSORG, ORIENTATION, PROTOTYPE, RECFM, RECMIN, RECAVG, CHARSET, BLKSIZE, GDG_LIMIT, KEYLEN, KEYOFF, "
							   + "ALTKEYOFFS, ALTKEYLENS, ALTKEYDUPS, ALTKEYGROUPS, LABEL, EXPDT, REUSE, RELATE, ASSOCIATES, PATH, UPDATE_USER, UPDATE_TS) "
							   + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
					ps = connection.prepareStatement(sql);
					for (String valStr : importList) {
						String[] parts = valStr.split("\u001c");
						Map<String, String> colvalMap = new HashMap<String, String>();
						for (String s : parts) {
							// The limit of 2 keeps any '=' inside a value, and label= is stored as
							// an empty string rather than dropped. Each part was built as
							// name=value, so index 1 always exists.
							String[] sparts = s.split("=", 2);
							colvalMap.put(sparts[0], sparts[1]);
						}
						ps.setString(1, colvalMap.get("dsname"));
						ps.setString(2, colvalMap.get("lrecl"));
						ps.setString(3, colvalMap.get("dsorg"));
						ps.setString(4, colvalMap.get("orient"));
						ps.setString(5, colvalMap.get("proto"));
						ps.setString(6, colvalMap.get("recfm"));
						ps.setString(7, colvalMap.get("recmin"));
						ps.setString(8, colvalMap.get("recavg"));
						ps.setString(9, colvalMap.get("charset"));
						ps.setString(10, colvalMap.get("blksize"));
						ps.setString(11, colvalMap.get("limit"));
						ps.setString(12, colvalMap.get("keylen"));
						ps.setString(13, colvalMap.get("keyoff"));
						ps.setString(14, colvalMap.get("altkeyoffs"));
						ps.setString(15, colvalMap.get("altkeylens"));
						ps.setString(16, colvalMap.get("altkeydups"));
						ps.setString(17, colvalMap.get("altkeygroups"));
						ps.setString(18, colvalMap.get("label"));
						ps.setString(19, colvalMap.get("expdt"));
						ps.setString(20, colvalMap.get("reuse"));
						ps.setString(21, colvalMap.get("relate"));
						ps.setString(22, colvalMap.get("associates"));
						ps.setString(23, colvalMap.get("path"));
						// The audit columns get the fixed user DcbUtils and the current local
						// time, as in saveDCB(Connection).
						ps.setString(24, "DcbUtils");
						ps.setTimestamp(25, Timestamp.valueOf(LocalDateTime.now()));
						rowsImported += ps.executeUpdate();
					}
					ps.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}

			} else {
				// Returns -1 without a connection, even after the file was read.
				System.err.println("Failed to make connection!");
				return -1;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rowsImported;
	}

	/**
	 * Opens its own DriverManager connection from the arguments; -1 when that fails.
	 */
	public static int importGDGDCBFile(String dcbfile, String url, String user, String pass) {
		Connection connection = null;
		try {
			connection = DriverManager.getConnection(url, user, pass);
		} catch (SQLException e) {
			System.err.println("Connection Failed! Check output console");
			e.printStackTrace();
			return -1;
		}
		if (connection != null) {
			return importGDGDCBFile(dcbfile, connection);
		} else {
			System.err.println("Failed to make connection!");
		}
		return -1;
	}
	
	/**
	 * Works like importDCBFile, but qualifies each dataset name with a GDG base so that generation
	 * rows land under their group. Rows are only inserted, and the result counts them in the same
	 * way.
	 */
	public static int importGDGDCBFile(String dcbfile, Connection connection) {
		int rowsImported = 0;
		int idx = -1;
		File gdgDCB = new File(dcbfile);
		// The base defaults to the name of the file's directory, so dcbfile must have a parent in
		// its path: /data/PAY.GDG/gdg.properties gives PAY.GDG.
		String gdgBase = gdgDCB.getParentFile().getName();
		List<String> importList = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		Properties props = new Properties();
		try {
			props.load(new FileInputStream(dcbfile));
		    Map<String, String> sortedMap = new TreeMap<String, String>((Map) props);
		    // If "<base>_dsorg" is not GDG, the first key in sorted order that ends in _dsorg with
		    // the value GDG (any case) supplies the base: PAY.HIST_dsorg=GDG gives PAY.HIST. If no
		    // key matches, the directory name stays.
		    if (!"GDG".equalsIgnoreCase(sortedMap.get(gdgBase + "_dsorg"))) {
		    	for (String det : sortedMap.keySet()) {
		    		if (det.endsWith("_dsorg") && "GDG".equalsIgnoreCase(sortedMap.get(det))) {
		    			gdgBase = det.replaceAll("_dsorg", "");
		    			break;
		    		}
		    	}
		    }
			String keyStack = null;
			for (String key : sortedMap.keySet()) {
				idx = key.lastIndexOf('-');
				String keyNext = key.substring(0, idx);
				if (keyStack == null) {
					keyStack = keyNext;
					sb.append("dsname=");
					// The base's own entry keeps its name, and every other name is prefixed:
					// G0001V00 under PAY.GDG becomes PAY.GDG.G0001V00.
					if (keyStack.equals(gdgBase)) {
						sb.append(keyStack);
					} else {
						sb.append(gdgBase + "." + keyStack);
					}
					sb.append('\u001c');
					
					sb.append(key.substring(idx + 1));
					sb.append("=");
					sb.append(sortedMap.get(key));
					sb.append('\u001c');
				} else if (keyStack.equals(keyNext)) {
					sb.append(key.substring(idx + 1));
					sb.append("=");
					sb.append(sortedMap.get(key));
					sb.append('\u001c');
				} else {
					importList.add(sb.toString());
					sb = new StringBuilder();
					keyStack = keyNext;
					sb.append("dsname=");
					if (keyStack.equals(gdgBase)) {
						sb.append(keyStack);
					} else {
						sb.append(gdgBase + "." + keyStack);
					}
					sb.append('\u001c');
					
					sb.append(key.substring(idx + 1));
					sb.append("=");
					sb.append(sortedMap.get(key));
					sb.append('\u001c');
				}
			}
			if (sb.length() > 0) {
				importList.add(sb.toString());
			}
			
			if (connection != null) {
				PreparedStatement ps = null;
				try {
					String sql = "INSERT INTO \"DCBDB" + DCBFactory.getDcbTableNameExt() + "\" (DSNAME, LRECL, DSORG, ORIENTATION, PROTOTYPE, RECFM, RECMIN, RECAVG, CHARSET, BLKSIZE, GDG_LIMIT, KEYLEN, KEYOFF, "
							   + "ALTKEYOFFS, ALTKEYLENS, ALTKEYDUPS, ALTKEYGROUPS, LABEL, EXPDT, REUSE, RELATE, ASSOCIATES, PATH, UPDATE_USER, UPDATE_TS) "
							   + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
					ps = connection.prepareStatement(sql);
					for (String valStr : importList) {
						String[] parts = valStr.split("\u001c");
						Map<String, String> colvalMap = new HashMap<String, String>();
						for (String s : parts) {
							String[] sparts = s.split("=", 2);
							colvalMap.put(sparts[0], sparts[1]);
						}
						ps.setString(1, colvalMap.get("dsname"));
						ps.setString(2, colvalMap.get("lrecl"));
						ps.setString(3, colvalMap.get("dsorg"));
						ps.setString(4, colvalMap.get("orient"));
						ps.setString(5, colvalMap.get("proto"));
						ps.setString(6, colvalMap.get("recfm"));
						ps.setString(7, colvalMap.get("recmin"));
						ps.setString(8, colvalMap.get("recavg"));
						ps.setString(9, colvalMap.get("charset"));
						ps.setString(10, colvalMap.get("blksize"));
						ps.setString(11, colvalMap.get("limit"));
						ps.setString(12, colvalMap.get("keylen"));
						ps.setString(13, colvalMap.get("keyoff"));
						ps.setString(14, colvalMap.get("altkeyoffs"));
						ps.setString(15, colvalMap.get("altkeylens"));
						ps.setString(16, colvalMap.get("altkeydups"));
						ps.setString(17, colvalMap.get("altkeygroups"));
						ps.setString(18, colvalMap.get("label"));
						ps.setString(19, colvalMap.get("expdt"));
						ps.setString(20, colvalMap.get("reuse"));
						ps.setString(21, colvalMap.get("relate"));
						ps.setString(22, colvalMap.get("associates"));
						ps.setString(23, colvalMap.get("path"));
						ps.setString(24, "DcbUtils");
						ps.setTimestamp(25, Timestamp.valueOf(LocalDateTime.now()));
						// An SQL error stops the loop at the failing group; the rows inserted
						// before it stay counted.
						rowsImported += ps.executeUpdate();
					}
					ps.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}

			} else {
				System.err.println("Failed to make connection!");
				return -1;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Rows inserted; after an IOException from reading the file, nothing was inserted and this
		// is 0.
		return rowsImported;
		
	}
}
