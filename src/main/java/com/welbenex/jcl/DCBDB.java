/*
 * Keeps the same attributes as rows of a database table, one row per dataset name, reusing DCB's
 * text forms: COLUMNS pairs each column with a .dcb key suffix, so a row read is turned into
 * dataset-key properties for apply, and entries supplies the values written back. Each operation
 * opens its own JDBC connection and closes it; saving replaces the row by a delete and an insert
 * in one transaction. SQL errors are printed to standard error rather than thrown, and exists
 * reports false on them.
 */
package com.welbenex.jcl;

import com.welbenex.pgm.Utils;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Properties;

/**
 * The catalog entry kept in the table DCBDB (plus the dcb.db.table suffix) that DCBFactory
 * creates, instead of the ".dcb" file. The connection comes from the dcb.db.url, dcb.db.user
 * and dcb.db.pass settings. Each row holds one dataset, keyed by its name.
 */
public class DCBDB extends DCB {

    /** Column of the table and the ".dcb" key it stands for. */
    private static final String[][] COLUMNS = {
        {"LRECL", "lrecl"}, {"DSORG", "dsorg"}, {"ORIENTATION", "orient"}, {"PROTOTYPE", "proto"},
        {"RECFM", "recfm"}, {"RECMIN", "recmin"}, {"RECAVG", "recavg"}, {"CHARSET", "charset"},
        {"BLKSIZE", "blksize"}, {"GDG_LIMIT", "limit"}, {"KEYLEN", "keylen"}, {"KEYOFF", "keyoff"},
        {"ALTKEYOFFS", "altkeyoffs"}, {"ALTKEYLENS", "altkeylens"}, {"ALTKEYDUPS", "altkeydups"},
        {"ALTKEYGROUPS", "altkeygroups"}, {"LABEL", "label"}, {"EXPDT", "expdt"}, {"REUSE", "reuse"},
        {"RELATE", "relate"}, {"ASSOCIATES", "associates"}, {"PATH", "path"}};

    public DCBDB() {
        super();
    }

    public DCBDB(DCB cpy) {
        super(cpy);
    }

    public DCBDB(String dsn, String dsnPath) {
        super(dsn, dsnPath);
    }

    public DCBDB(String dsn, String dsnPath, boolean forUpdate) {
        super(dsn, dsnPath, forUpdate);
    }

    private static String table() {
        // The quotes make the name a quoted identifier, so its case is kept exactly as built from
        // the suffix.
        return "\"DCBDB" + DCBFactory.getDcbTableNameExt() + "\"";
    }

    /**
     * The row's name: a generation (G0001V00) is qualified with its GDG base's folder name, as the
     * runtime's catalog names it ("MY.GDG.G0001V00").
     */
    private static String key(String dsn, String dsnPath) {
        // Example: "G0001V00" at /data/MY.GDG/G0001V00, whose parent is a directory, gives
        // "MY.GDG.G0001V00"; any other name, or a parent that is not a directory, is used
        // unchanged.
        if (dsn != null && dsn.matches("G[0-9]{4}V00") && dsnPath != null) {
            File parent = new File(extractPath(dsnPath)).getParentFile();
            if (parent != null && parent.isDirectory())
                return parent.getName() + "." + dsn;
        }
        return dsn;
    }

    private static Connection connect() throws SQLException {
        // Each call opens a new connection; callers close it through try-with-resources.
        return DriverManager.getConnection(Utils.getProperty("dcb.db.url"), Utils.getProperty("dcb.db.user"),
                Utils.getProperty("dcb.db.pass"));
    }

    /** Reads the row of this dataset; the attributes already set win over the row. */
    @Override
    public synchronized void loadDCB(boolean forupdate) {
        // Unlike the file form, there is no check for device paths, and System properties are not
        // applied.
        if (datasetName == null && datasetNamePath != null)
            datasetName = new File(extractPath(datasetNamePath)).getName();
        if (datasetName != null) {
            Properties row = new Properties();
            try (Connection c = connect();
                 PreparedStatement ps = c.prepareStatement("SELECT * FROM " + table() + " WHERE DSNAME = ?")) {
                // The row is looked up by its qualified name but turned into lines with
                // datasetName's prefix, which is the prefix apply looks for.
                ps.setString(1, key(datasetName, datasetNamePath));
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        for (String[] col : COLUMNS) {
                            String v = rs.getString(col[0]);
                            if (v != null)
                                row.setProperty(datasetName + "-" + col[1], v);
                        }
                        // Set as soon as the row exists, even when all its columns are NULL.
                        onDisk = true;
                    }
                }
            } catch (SQLException e) {
                System.err.println("DCBDB->loadDCB() " + e.getMessage());
                // A failed read disables the write-back, so a row that may exist is not replaced
                // with defaults.
                forupdate = false;
            }
            // apply fills only unset attributes; an empty row changes nothing.
            apply(row);
        }
        boolean loaded = onDisk;
        setDefaultAttributes();
        // The write-back rule is the same as in DCB: nothing loaded, and setters ran.
        if (forupdate && changed && !loaded)
            saveDCB();
    }

    /** Writes the row of this dataset (delete and insert). */
    @Override
    public synchronized void saveDCB() {
        if (datasetName == null)
            return;
        // Unlike the file form, a plain PS dataset still gets a row.
        Properties entries = entries();
        StringBuilder cols = new StringBuilder("DSNAME");
        StringBuilder marks = new StringBuilder("?");
        // With the 22 columns, DSNAME is parameter 1, the columns 2 to 23, the user 24 and the
        // timestamp 25.
        for (String[] col : COLUMNS) {
            cols.append(", ").append(col[0]);
            marks.append(", ?");
        }
        try (Connection c = connect()) {
            // The delete and the insert are committed together.
            c.setAutoCommit(false);
            try {
                try (PreparedStatement del = c.prepareStatement("DELETE FROM " + table() + " WHERE DSNAME = ?")) {
                    del.setString(1, key(datasetName, datasetNamePath));
                    del.executeUpdate();
                }
                try (PreparedStatement ins = c.prepareStatement("INSERT INTO " + table() + " (" + cols
                        + ", UPDATE_USER, UPDATE_TS) VALUES (" + marks + ", ?, ?)")) {
                    ins.setString(1, key(datasetName, datasetNamePath));
                    for (int i = 0; i < COLUMNS.length; i++)
                        ins.setString(i + 2, entries.getProperty(datasetName + "-" + COLUMNS[i][1]));
                    ins.setString(COLUMNS.length + 2, System.getProperty("user.name"));
                    ins.setTimestamp(COLUMNS.length + 3, new Timestamp(System.currentTimeMillis()));
                    ins.executeUpdate();
                }
                c.commit();
            } catch (SQLException e) {
                // Rolling back keeps the old row; the rethrow reaches the outer catch, so onDisk
                // and changed keep their values.
                c.rollback();
                throw e;
            }
            // Reached only after the commit.
            onDisk = true;
            changed = false;
        } catch (SQLException e) {
            System.err.println("DCBDB->saveDCB() " + e.getMessage());
        }
    }

    @Override
    public synchronized void unlockDCB() {
    }

    @Override
    public synchronized void deleteDCB() {
        // Uses the qualified row name, while removeDCB passes its argument as given, so a
        // generation must be named "BASE.G0001V00" there.
        removeDcbEntry(key(datasetName, datasetNamePath));
        onDisk = false;
    }

    @Override
    public void removeDCB(String dsn) {
        removeDcbEntry(dsn);
    }

    public static void removeDcbEntry(String dsn) {
        delete("DSNAME = ?", dsn);
    }

    /** Removes the entries of the temporary datasets of a job (SYSnnnnn.T...). */
    public static void removeDcbEntry(int jobId) {
        // Example: job 42 gives "SYS00042.T%", where %% in the format becomes the LIKE wildcard %;
        // %05d pads to at least five digits.
        delete("DSNAME LIKE ?", String.format("SYS%05d.T%%", jobId));
    }

    private static void delete(String where, String value) {
        try (Connection c = connect();
             PreparedStatement ps = c.prepareStatement("DELETE FROM " + table() + " WHERE " + where)) {
            ps.setString(1, value);
            ps.executeUpdate();
        } catch (SQLException e) {
            System.err.println("DCBDB->removeDcbEntry() " + e.getMessage());
        }
    }

    public static boolean exists(String dsn, String dsnPath, boolean isTapeLibraryFile) {
        // Without a name there is no row to find; an SQL failure also returns false, so a database
        // error reads as no entry.
        if (dsn == null)
            return false;
        try (Connection c = connect();
             PreparedStatement ps = c.prepareStatement("SELECT 1 FROM " + table() + " WHERE DSNAME = ?")) {
            ps.setString(1, key(dsn, dsnPath));
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            return false;
        }
    }
}
