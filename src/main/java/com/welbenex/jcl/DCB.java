/*
 * Holds the catalog attributes of one dataset and moves them between memory and the ".dcb"
 * properties file of its directory, where each attribute is one line "dataset-key=value". Loading
 * reads the file under a shared lock, fills only the attributes still unset (System properties
 * first, then the file) through apply, and then supplies defaults. Saving turns the set attributes
 * back into lines with entries and rewrites this dataset's lines under an exclusive lock through
 * update. Every plain file of a directory shares that directory's .dcb, so each write replaces
 * only the lines with the dataset's own prefix, and removal deletes the file once no lines are
 * left. The changed and onDisk flags track whether memory differs from the stored entry; DCBDB
 * overrides load, save and delete to keep the entry in a table.
 */
package com.welbenex.jcl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;

/**
 * The catalog entry (data control block) of a dataset: organization, orientation, access
 * protocols, record format, record lengths (min/avg/max), block size, the generation limit of a
 * GDG, the keys of an indexed dataset, label, expiry date and charset.
 *
 * The entry is kept in the ".dcb" properties file of the dataset's directory (a directory dataset,
 * such as a GDG base, keeps its own inside it), one "dataset name-key" property per attribute; the
 * runtime reads the same file. DCBDB keeps it in a database table instead (DCBFactory chooses).
 */
public class DCB {
    public enum RecordFormat { F, FS, V, U, FB, VB, FBS, VBS, FBA, VBA }
    public enum Organization { PS, PO, GDG, VS, TAPE }
    public enum Orientation { INDEXED, NONINDEXED, LINEAR, NUMBERED, LINESEQUENTIAL }
    /**
     * These names are accepted both as path prefixes and in the proto entry; toString(Protocol)
     * writes EISAM as "EC", so an EISAM protocol is read back as EC.
     */
    public enum Protocol { EC, MF, MF3, MF8, ENV, REMOTE, CISAM, DISAM, EISAM, AS400, ACU, IBM, IBMV, IBMVB, SYNC, VSQL, VDB, CB, ROX }

    /** An attribute value that is not one of its kind. */
    public class InvalidDCBException extends Exception {
        private static final long serialVersionUID = 1L;

        public InvalidDCBException() {
            super("Invalid DCB attribute");
        }

        public InvalidDCBException(String value) {
            super("Invalid DCB attribute " + value);
        }
    }

    /**
     * Suffixes of the property keys: the LRECL of dataset PAY.MASTER is the line
     * "PAY.MASTER-lrecl", in the .dcb or as a System property, and DCBDB maps its columns to the
     * same suffixes.
     */
    protected static final String KEY_ORGANIZATION = "dsorg", KEY_ORIENTATION = "orient", KEY_RECORDFORMAT = "recfm",
            KEY_PROTOCOL = "proto", KEY_RECORDMINIMUM = "recmin", KEY_RECORDAVERAGE = "recavg", KEY_LRECL = "lrecl",
            KEY_BLKSIZE = "blksize", KEY_LIMIT = "limit", KEY_KEYLENGTH = "keylen", KEY_KEYOFFSET = "keyoff",
            KEY_ALTKEYOFFSETS = "altkeyoffs", KEY_ALTKEYLENGTHS = "altkeylens", KEY_ALTKEYDUPLICATES = "altkeydups",
            KEY_ALTKEYGROUPS = "altkeygroups", KEY_LABEL = "label", KEY_EXPDT = "expdt", KEY_REUSE = "reuse",
            KEY_RELATE = "relate", KEY_ASSOCIATES = "associates", KEY_CHARSET = "charset", KEY_PATH = "path";

    protected Organization organization;
    protected Orientation orientation;
    protected RecordFormat recordFormat;
    protected EnumSet<Protocol> protocols;
    /**
     * null means unset, which apply, merge and entries all rely on; bufno and bufsize are never
     * written by entries, so they live only in memory.
     */
    protected Integer recordMinimum, recordAverage, lrecl, blksize, bufno, bufsize, limit, label;
    /**
     * Stored comma-separated ("0,10"); an element that is not a number makes ints throw, and apply
     * then leaves the whole attribute unset.
     */
    protected Integer[] keyOffset, keyLength, altKeyOffsets, altKeyLengths, altKeyGroups;
    protected Boolean[] altKeyDuplicates;
    /**
     * datasetNamePath never holds a protocol prefix, because setDatasetNamePath moves it into
     * protocols; dcbPath is set only by loadDCB, saveDCB and the copy constructor.
     */
    protected String datasetName, datasetNamePath, dcbPath, expdt, relate, path, charset;
    protected Boolean reuse;
    protected String[] associates;
    /**
     * onDisk: the last load found recognised lines of this dataset, or a save was read back;
     * changed: set by most setters and by merge, cleared only by a successful save.
     */
    protected boolean onDisk = false, changed = false;
    /**
     * Neither flag is part of entries, so neither is ever stored.
     */
    private boolean tapeDCB = false, initDCB = false;

    public DCB() {
    }

    public DCB(DCB cpy) {
        // merge sets changed unconditionally, so the flags are copied after it to undo that;
        // bufsize is copied here because merge leaves it out.
        merge(cpy);
        dcbPath = cpy.dcbPath;
        onDisk = cpy.onDisk;
        changed = cpy.changed;
        tapeDCB = cpy.tapeDCB;
        initDCB = cpy.initDCB;
        bufsize = cpy.bufsize;
    }

    public DCB(String dsn, String dsnPath) {
        datasetName = dsn;
        setDatasetNamePath(dsnPath);
        // setDatasetNamePath marks the DCB changed, so this reset makes a freshly named DCB count
        // as unchanged. Example: (null, "MF:/data/PAY.MASTER") gives protocols {MF}, the path
        // /data/PAY.MASTER and the name PAY.MASTER.
        changed = false;
        if (datasetName == null && datasetNamePath != null)
            datasetName = new File(datasetNamePath).getName();
    }

    /** With the entry loaded (forUpdate: written back at once when the defaults changed it). */
    public DCB(String dsn, String dsnPath, boolean forUpdate) {
        this(dsn, dsnPath);
        // loadDCB is overridable, so for a DCBDB this runs the table-based load.
        loadDCB(forUpdate);
    }

    // ------------------------------------------------------------ the .dcb file

    /** The ".dcb" of a dataset path: inside a directory, else beside the file. */
    protected static File dcbFile(String dsnPath) {
        // Example: /data/X uses /data/.dcb, while a directory such as /data/MY.GDG holds its own
        // /data/MY.GDG/.dcb; callers pass the path with any protocol prefix already removed.
        File f = new File(dsnPath);
        if (f.isDirectory())
            return new File(f, ".dcb");
        File parent = f.getAbsoluteFile().getParentFile();
        return new File(parent, ".dcb");
    }

    /**
     * static synchronized serialises readers and writers of this JVM on DCB.class; the shared lock
     * over the whole file keeps another process's exclusive update from running while the file is
     * read. A missing file gives an empty set.
     */
    private static synchronized Properties read(File dcb) {
        Properties p = new Properties();
        if (!dcb.isFile())
            return p;
        try (RandomAccessFile raf = new RandomAccessFile(dcb, "r"); FileChannel ch = raf.getChannel();
             FileLock lock = ch.lock(0L, Long.MAX_VALUE, true)) {
            InputStream in = Channels.newInputStream(ch);
            p.load(in);
        } catch (IOException e) {
            // an unreadable entry counts as none
        }
        return p;
    }

    /** Changes the entries of one dataset in the .dcb under an exclusive lock (null: removes them). */
    private static synchronized boolean update(File dcb, String dsn, Properties entries) {
        try {
            // Creates missing directories so that opening in "rw" mode can create the .dcb.
            dcb.getParentFile().mkdirs();
            try (RandomAccessFile raf = new RandomAccessFile(dcb, "rw"); FileChannel ch = raf.getChannel();
                 FileLock lock = ch.lock(0L, Long.MAX_VALUE, false)) {
                Properties p = new Properties();
                p.load(Channels.newInputStream(ch));
                // All old lines of the dataset go before the new ones are added, so an attribute
                // that is now unset disappears from the file.
                p.keySet().removeIf(k -> k.toString().startsWith(dsn + "-"));
                if (entries != null)
                    p.putAll(entries);
                // Truncating and rewinding are needed because the new text may be shorter than the
                // old; without them a tail of the old text would remain after the stored
                // properties.
                raf.setLength(0);
                ch.position(0);
                OutputStream out = Channels.newOutputStream(ch);
                p.store(out, "Data Control Block");
                out.flush();
                // True only when the file now holds no lines of any dataset, which removeDCB takes
                // as the cue to delete it.
                return p.isEmpty();
            }
        } catch (IOException e) {
            // A failed read or write also returns false, the same as a file that still has lines.
            return false;
        }
    }

    public static synchronized boolean exists(String dsn, String dsnPath) {
        // A dataset counts as existing as soon as a System property gives its dsorg or proto,
        // before any catalog is consulted.
        if (System.getProperty(dsn + "-" + KEY_ORGANIZATION) != null || System.getProperty(dsn + "-" + KEY_PROTOCOL) != null)
            return true;
        if (DCBFactory.isModeDcbDB())
            return DCBDB.exists(dsn, dsnPath, false);
        if (dsnPath == null)
            return false;
        // The protocol prefix is stripped before locating the .dcb, and the name defaults to the
        // file name; any line with the "name-" prefix counts.
        String path = extractPath(dsnPath);
        String name = dsn != null ? dsn : new File(path).getName();
        for (Object k : read(dcbFile(path)).keySet())
            if (k.toString().startsWith(name + "-"))
                return true;
        return false;
    }

    public void loadDCB() {
        loadDCB(false);
    }

    /** Reads the entry (system properties dsn-key first); the attributes already set win. */
    public synchronized void loadDCB(boolean forUpdate) {
        // Device paths and NUL: have no catalog; returning here also skips setDefaultAttributes,
        // so their attributes stay null.
        if (datasetNamePath == null || datasetNamePath.startsWith("/dev") || datasetNamePath.equalsIgnoreCase("NUL:"))
            return;
        File dcb = dcbFile(datasetNamePath);
        dcbPath = dcb.getPath();
        if (datasetName == null)
            datasetName = new File(datasetNamePath).getName();
        Properties p = new Properties();
        p.putAll(read(dcb));
        // apply never overwrites, so applying System properties before the file makes them outrank
        // the file's lines; only the file's count decides onDisk.
        apply(System.getProperties());
        onDisk = apply(p) > 0;
        boolean loaded = onDisk;
        // setDefaultAttributes assigns fields directly and leaves changed alone, so the write-back
        // below happens only when setters ran (apply's calls for dsorg, orient, recfm or proto, or
        // calls made before loading) and the file held nothing.
        setDefaultAttributes();
        if (forUpdate && changed && !loaded)
            saveDCB();
    }

    /** Fills the unset attributes from the dsn-key entries; returns how many were found. */
    protected int apply(Properties p) {
        String sw = datasetName + "-";
        // Counts every line with a known suffix, even when its attribute was already set or its
        // value is invalid. Example: lines "X-lrecl=80", "X-foo=1" and "X-dsorg=ZZ" give 2: lrecl
        // counts, foo is uncounted by the default branch, and dsorg counts although ZZ throws.
        int found = 0;
        for (String key : p.stringPropertyNames()) {
            if (!key.startsWith(sw))
                continue;
            String v = p.getProperty(key);
            String k = key.substring(sw.length());
            found++;
            try {
                switch (k) {
                    // The string setters go through word and the enums, so "fb" is accepted as FB;
                    // they also set changed.
                    case KEY_ORGANIZATION: if (organization == null) setOrganization(v); break;
                    case KEY_ORIENTATION: if (orientation == null) setOrientation(v); break;
                    case KEY_RECORDFORMAT: if (recordFormat == null) setRecordFormat(v); break;
                    case KEY_PROTOCOL: if (protocols == null) setProtocol(v); break;
                    case KEY_RECORDMINIMUM: if (recordMinimum == null) recordMinimum = Integer.valueOf(v); break;
                    case KEY_RECORDAVERAGE: if (recordAverage == null) recordAverage = Integer.valueOf(v); break;
                    case KEY_LRECL: if (lrecl == null) lrecl = Integer.valueOf(v); break;
                    case KEY_BLKSIZE: if (blksize == null) blksize = Integer.valueOf(v); break;
                    case KEY_LIMIT: if (limit == null) limit = Integer.valueOf(v); break;
                    case KEY_KEYLENGTH: if (keyLength == null) keyLength = ints(v); break;
                    case KEY_KEYOFFSET: if (keyOffset == null) keyOffset = ints(v); break;
                    case KEY_ALTKEYOFFSETS: if (altKeyOffsets == null) altKeyOffsets = ints(v); break;
                    case KEY_ALTKEYLENGTHS: if (altKeyLengths == null) altKeyLengths = ints(v); break;
                    case KEY_ALTKEYGROUPS: if (altKeyGroups == null) altKeyGroups = ints(v); break;
                    case KEY_ALTKEYDUPLICATES:
                        if (altKeyDuplicates == null) {
                            String[] s = v.split(",");
                            altKeyDuplicates = new Boolean[s.length];
                            for (int i = 0; i < s.length; i++)
                                altKeyDuplicates[i] = Boolean.valueOf(s[i].trim());
                        }
                        break;
                    case KEY_LABEL: if (label == null) label = Integer.valueOf(v); break;
                    case KEY_EXPDT: if (expdt == null) expdt = v; break;
                    case KEY_REUSE: if (reuse == null) reuse = Boolean.valueOf(v); break;
                    case KEY_RELATE: if (relate == null) relate = v; break;
                    case KEY_PATH: if (path == null) path = v; break;
                    case KEY_ASSOCIATES: if (associates == null) associates = v.split(","); break;
                    case KEY_CHARSET: if (charset == null) charset = v; break;
                    default: found--;
                }
            } catch (InvalidDCBException | NumberFormatException e) {
                // an invalid entry is left out
            }
        }
        return found;
    }

    /**
     * Example: "0, 12" gives {0, 12}; an empty value or an element such as "a" throws
     * NumberFormatException.
     */
    private static Integer[] ints(String v) {
        String[] s = v.split(",");
        Integer[] out = new Integer[s.length];
        for (int i = 0; i < s.length; i++)
            out[i] = Integer.valueOf(s[i].trim());
        return out;
    }

    /** The entries of this dataset as the .dcb holds them. */
    protected Properties entries() {
        // The inverse of apply: unset attributes get no line, enums are written by name, protocols
        // as getProtocol gives them ("MF:EC:"), an empty protocol set as nothing, and arrays
        // comma-joined.
        Properties p = new Properties();
        String sw = datasetName + "-";
        Object[][] values = { { KEY_ORGANIZATION, organization }, { KEY_ORIENTATION, orientation },
            { KEY_RECORDFORMAT, recordFormat }, { KEY_PROTOCOL, protocols == null || protocols.isEmpty() ? null : getProtocol() },
            { KEY_RECORDMINIMUM, recordMinimum }, { KEY_RECORDAVERAGE, recordAverage }, { KEY_LRECL, lrecl },
            { KEY_BLKSIZE, blksize }, { KEY_LIMIT, limit }, { KEY_KEYLENGTH, join(keyLength) }, { KEY_KEYOFFSET, join(keyOffset) },
            { KEY_ALTKEYOFFSETS, join(altKeyOffsets) }, { KEY_ALTKEYLENGTHS, join(altKeyLengths) },
            { KEY_ALTKEYDUPLICATES, join(altKeyDuplicates) }, { KEY_ALTKEYGROUPS, join(altKeyGroups) }, { KEY_LABEL, label },
            { KEY_EXPDT, expdt }, { KEY_REUSE, reuse }, { KEY_RELATE, relate }, { KEY_PATH, path },
            { KEY_ASSOCIATES, join(associates) }, { KEY_CHARSET, charset } };
        for (Object[] kv : values)
            if (kv[1] != null)
                p.setProperty(sw + kv[0], kv[1].toString());
        return p;
    }

    protected static String join(Object[] values) {
        // null or empty gives null, so entries writes no line for the attribute. Example: {0, 12}
        // gives "0,12".
        if (values == null || values.length == 0)
            return null;
        StringBuilder sb = new StringBuilder();
        for (Object v : values)
            sb.append(sb.length() == 0 ? "" : ",").append(v);
        return sb.toString();
    }

    /** Writes the entry; a plain sequential dataset with nothing else set leaves none. */
    public synchronized void saveDCB() {
        if (datasetName == null || datasetNamePath == null)
            return;
        Properties p = entries();
        // Checked on a copy without dsorg: a PS dataset whose only line would be dsorg=PS writes
        // nothing, and any entry already in the .dcb is left as it is.
        p.remove(datasetName + "-" + KEY_ORGANIZATION);
        if (organization == Organization.PS && p.isEmpty())
            return;
        File dcb = dcbFile(datasetNamePath);
        dcbPath = dcb.getPath();
        // The full entries, dsorg included, are written.
        update(dcb, datasetName, entries());
        // The file is read back and must contain every line just written; if not, onDisk and
        // changed keep their values.
        if (!read(dcb).entrySet().containsAll(entries().entrySet()))
            return;
        onDisk = true;
        changed = false;
    }

    public synchronized void deleteDCB() {
        if (datasetName == null || datasetNamePath == null)
            return;
        // removeDCB is overridable, so the subclass's removal runs here.
        removeDCB(datasetName);
        onDisk = false;
    }

    /** Removes the entry of a dataset of the same .dcb (the same directory). */
    public void removeDCB(String dsn) {
        if (datasetNamePath == null)
            return;
        File dcb = dcbFile(datasetNamePath);
        // Only an existing .dcb is touched; update with null drops the dataset's lines, and the
        // file is deleted once no dataset has lines left.
        if (dcb.isFile() && update(dcb, dsn, null))
            dcb.delete();
    }

    /** The datasets of this .dcb whose expiry date (yyyy-MM-dd, yyyyDDD or yyDDD) has passed: {name, .dcb path}. */
    public String[][] expiredDSNs() {
        List<String[]> out = new ArrayList<>();
        if (datasetNamePath == null)
            return new String[0][];
        File dcb = dcbFile(datasetNamePath);
        Properties p = read(dcb);
        Date now = new Date();
        // Every dataset of this .dcb is checked, so the result covers the whole directory, not
        // only this dataset.
        for (String key : p.stringPropertyNames()) {
            if (!key.endsWith("-" + KEY_EXPDT))
                continue;
            String v = p.getProperty(key).trim();
            // 99365 and 99366 never expire, as JCLJobInterpreter.expiry reads them
            if (v.equals("99365") || v.equals("99366"))
                continue;
            // The forms are tried in order and the first that parses decides, whether the date has
            // passed or not. Example: "2024-03-01" parses as yyyy-MM-dd, "2024061" as yyyyDDD,
            // "24061" as yyDDD; a value matching no form is skipped.
            for (String fmt : new String[] { "yyyy-MM-dd", "yyyyDDD", "yyDDD" }) {
                // A five-character value skips yyyyDDD so it is always read with a two-digit year.
                if (fmt.equals("yyyyDDD") && v.length() == 5)
                    continue;
                try {
                    SimpleDateFormat f = new SimpleDateFormat(fmt);
                    // Non-lenient parsing rejects an out-of-range month or day instead of rolling
                    // it into the next month or year.
                    f.setLenient(false);
                    if (f.parse(v).before(now))
                        out.add(new String[] { key.substring(0, key.length() - KEY_EXPDT.length() - 1), dcb.getPath() });
                    break;
                } catch (ParseException e) {
                    // next form
                }
            }
        }
        return out.toArray(new String[0][]);
    }

    public synchronized void unlockDCB() {
        // the .dcb is locked only while it is read or written
    }

    /** True when loadDCB found the .dcb (the catalog of the dataset's directory). */
    public boolean isOpen() {
        // Also true after saveDCB sets dcbPath, and whenever the file exists, even if it holds
        // only other datasets' lines.
        return dcbPath != null && new File(dcbPath).isFile();
    }

    /** PS, LINESEQUENTIAL, V and ISO-8859-1 for what the entry does not give. */
    protected void setDefaultAttributes() {
        // Fields are assigned directly, not through setters, so defaults do not mark the DCB
        // changed, yet a later save writes them like any set attribute.
        if (organization == null)
            organization = Organization.PS;
        if (orientation == null)
            orientation = Orientation.LINESEQUENTIAL;
        if (recordFormat == null)
            recordFormat = RecordFormat.V;
        if (charset == null)
            charset = "ISO-8859-1";
    }

    // ------------------------------------------------------------ merging

    /** Takes every attribute cpy has set (with its name and path). */
    public void merge(DCB cpy) {
        // Only non-null attributes overwrite; arrays and the protocol set are copied, so later
        // changes to cpy's arrays do not reach this DCB. bufsize, dcbPath and the flags stay
        // untouched, and changed is set even when cpy has nothing set.
        if (cpy.datasetName != null) datasetName = cpy.datasetName;
        if (cpy.datasetNamePath != null) datasetNamePath = cpy.datasetNamePath;
        if (cpy.organization != null) organization = cpy.organization;
        if (cpy.orientation != null) orientation = cpy.orientation;
        if (cpy.recordFormat != null) recordFormat = cpy.recordFormat;
        if (cpy.protocols != null) protocols = EnumSet.copyOf(cpy.protocols);
        if (cpy.recordMinimum != null) recordMinimum = cpy.recordMinimum;
        if (cpy.recordAverage != null) recordAverage = cpy.recordAverage;
        if (cpy.lrecl != null) lrecl = cpy.lrecl;
        if (cpy.blksize != null) blksize = cpy.blksize;
        if (cpy.bufno != null) bufno = cpy.bufno;
        if (cpy.limit != null) limit = cpy.limit;
        if (cpy.keyOffset != null) keyOffset = cpy.keyOffset.clone();
        if (cpy.keyLength != null) keyLength = cpy.keyLength.clone();
        if (cpy.altKeyOffsets != null) altKeyOffsets = cpy.altKeyOffsets.clone();
        if (cpy.altKeyLengths != null) altKeyLengths = cpy.altKeyLengths.clone();
        if (cpy.altKeyDuplicates != null) altKeyDuplicates = cpy.altKeyDuplicates.clone();
        if (cpy.altKeyGroups != null) altKeyGroups = cpy.altKeyGroups.clone();
        if (cpy.label != null) label = cpy.label;
        if (cpy.expdt != null) expdt = cpy.expdt;
        if (cpy.reuse != null) reuse = cpy.reuse;
        if (cpy.relate != null) relate = cpy.relate;
        if (cpy.path != null) path = cpy.path;
        if (cpy.associates != null) associates = cpy.associates.clone();
        if (cpy.charset != null) charset = cpy.charset;
        changed = true;
    }

    /**
     * Takes the attributes of another entry (a GDG base, or the first dataset of a concatenation)
     * without its name, path or GDG organization; a generation keeps its base's generation limit.
     */
    public void mergeGDG(DCB source) {
        if (source == null)
            return;
        // Saved before merge overwrites them.
        String ownName = datasetName, ownPath = datasetNamePath;
        Organization ownOrganization = organization;
        Integer ownLimit = limit;
        merge(source);
        datasetName = ownName;
        datasetNamePath = ownPath;
        // A GDG organization is never carried over. Example: a generation with no organization
        // merged from a GDG base becomes PS; one that already had VS keeps VS.
        if (organization == Organization.GDG)
            organization = (ownOrganization == null || ownOrganization == Organization.GDG) ? Organization.PS : ownOrganization;
        // A GDG source's limit is taken (when set); from any other source, including one with no
        // organization, the own limit is restored.
        if (source.organization != Organization.GDG)
            limit = ownLimit;
    }

    // ------------------------------------------------------------ attributes

    public Organization getOrganization() { return organization; }
    public Orientation getOrientation() { return orientation; }
    public RecordFormat getRecordFormat() { return recordFormat; }
    public EnumSet<Protocol> getProtocols() { return protocols; }
    /** The protocols, each followed by ":" ("MF:"), "" when none: the prefix of a DD's path. */
    public String getProtocol() { return toString(protocols); }
    public Integer getRecordMinimum() { return recordMinimum; }
    public Integer getRecordAverage() { return recordAverage; }
    public Integer getLrecl() { return lrecl; }
    /**
     * The maximum record length is lrecl itself; setRecordMaximum writes the same field.
     */
    public Integer getRecordMaximum() { return lrecl; }
    public Integer getBlksize() { return blksize; }
    public Integer getBufno() { return bufno; }
    public Integer getBufSize() { return bufsize; }
    public Integer getLimit() { return limit; }
    public Integer getLabel() { return label; }
    public String getExpdt() { return expdt; }
    public Integer[] getKeyOffset() { return keyOffset; }
    public Integer[] getKeyLength() { return keyLength; }
    public Integer[] getAltKeyOffsets() { return altKeyOffsets; }
    public Integer[] getAltKeyLengths() { return altKeyLengths; }
    public Boolean[] getAltKeyDuplicates() { return altKeyDuplicates; }
    public Integer[] getAltKeyGroups() { return altKeyGroups; }
    public Boolean getReuse() { return reuse; }
    public String getRelate() { return relate; }
    public String getPath() { return path; }
    public String[] getAssociates() { return associates; }
    public String getDatasetName() { return datasetName; }
    public String getDatasetNamePath() { return datasetNamePath; }
    public String getDcbPath() { return dcbPath; }
    public String getCharset() { return charset; }

    public void setDatasetName(String x) { datasetName = x; }

    /** A path may begin with protocols ("MF:/data/X"): they become the DCB's. */
    public void setDatasetNamePath(String x) {
        // Protocols are replaced only when the path has a prefix, so a bare path keeps those
        // already set. Example: "MF:EC:/data/X" gives {MF, EC} and the path "/data/X"; null gives
        // a null path.
        String protos = extractProtocols(x);
        if (!protos.isEmpty()) {
            try {
                setProtocol(protos);
            } catch (InvalidDCBException e) {
                // not a protocol after all
            }
        }
        datasetNamePath = extractPath(x);
        changed = true;
    }

    public void setOrganization(Organization x) { organization = x; changed = true; }
    public void setOrientation(Orientation x) { orientation = x; changed = true; }
    public void setRecordFormat(RecordFormat x) { recordFormat = x; changed = true; }
    public void setLabel(Integer x) { label = x; changed = true; }
    public void setExpdt(String x) { expdt = x; changed = true; }
    public void setReuse(Boolean x) { reuse = x; changed = true; }
    public void setRelate(String x) { relate = x; changed = true; }
    public void setPath(String x) { path = x; changed = true; }
    public void setAssociates(String[] x) { associates = x; changed = true; }
    public void setCharset(String x) { charset = x; changed = true; }
    public void setRecordMinimum(Integer x) { recordMinimum = x; changed = true; }
    public void setRecordAverage(Integer x) { recordAverage = x; changed = true; }
    public void setRecordMaximum(Integer x) { lrecl = x; changed = true; }
    public void setLrecl(Integer x) { lrecl = x; changed = true; }
    public void setBlksize(Integer x) { blksize = x; changed = true; }
    /**
     * Does not mark changed, since bufno is never stored.
     */
    public void setBufno(Integer x) { bufno = x; }
    public void setLimit(Integer x) { limit = x; changed = true; }
    public void setKeyOffset(Integer[] x) { keyOffset = x; changed = true; }
    public void setKeyLength(Integer[] x) { keyLength = x; changed = true; }
    public void setAltKeyOffsets(Integer[] x) { altKeyOffsets = x; changed = true; }
    public void setAltKeyLengths(Integer[] x) { altKeyLengths = x; changed = true; }
    public void setAltKeyDuplicates(Boolean[] x) { altKeyDuplicates = x; changed = true; }
    public void setAltKeyGroups(Integer[] x) { altKeyGroups = x; changed = true; }

    private static String word(String x) {
        // Example: " line_sequential " gives "LINESEQUENTIAL" and "f b" gives "FB", so enum names
        // match regardless of case, spaces and underscores.
        return x == null ? "" : x.trim().toUpperCase().replace(" ", "").replace("_", "");
    }

    public void setOrganization(String x) throws InvalidDCBException {
        try {
            // A null or blank value clears the attribute (and still marks changed); an unknown
            // name throws with the raw text.
            setOrganization(x == null || x.isBlank() ? null : Organization.valueOf(word(x)));
        } catch (IllegalArgumentException e) {
            throw new InvalidDCBException(x);
        }
    }

    public void setOrientation(String x) throws InvalidDCBException {
        try {
            setOrientation(x == null || x.isBlank() ? null : Orientation.valueOf(word(x)));
        } catch (IllegalArgumentException e) {
            throw new InvalidDCBException(x);
        }
    }

    public void setRecordFormat(String x) throws InvalidDCBException {
        try {
            setRecordFormat(x == null || x.isBlank() ? null : RecordFormat.valueOf(word(x)));
        } catch (IllegalArgumentException e) {
            throw new InvalidDCBException(x);
        }
    }

    public boolean hasProtocol(Protocol x) { return protocols != null && protocols.contains(x); }

    public void addProtocol(Protocol x) {
        // The set is created on first use, so protocols stays null until a protocol is added.
        if (protocols == null)
            protocols = EnumSet.noneOf(Protocol.class);
        protocols.add(x);
        changed = true;
    }

    public void addProtocol(String x) throws InvalidDCBException {
        // Example: "MF:EC:" adds MF then EC; the empty piece after a trailing ":" is skipped. On
        // an unknown piece the exception is thrown with the earlier pieces already added.
        for (String p : x.split(":")) {
            if (p.isBlank())
                continue;
            try {
                addProtocol(Protocol.valueOf(word(p)));
            } catch (IllegalArgumentException e) {
                throw new InvalidDCBException(p);
            }
        }
    }

    public void setProtocol(String x) throws InvalidDCBException {
        // Clearing first makes this a replacement; null or "" leaves protocols null.
        protocols = null;
        if (x != null)
            addProtocol(x);
    }

    public void setTapeDCB() { tapeDCB = true; }
    /**
     * A TAPE organization counts even without setTapeDCB.
     */
    public boolean isTapeDCB() { return tapeDCB || organization == Organization.TAPE; }
    /** The DD card itself gave DCB attributes (DCB=, LRECL=, RECFM= ...). */
    public void setInitDCB() { initDCB = true; }
    public boolean isInitDCB() { return initDCB; }

    public boolean isOrganization(Organization x) { return organization == x; }
    public boolean isOrientation(Orientation x) { return orientation == x; }

    public boolean isFixed() {
        // Only the five F formats count; V, U and the other V formats are not fixed.
        return recordFormat == RecordFormat.F || recordFormat == RecordFormat.FS || recordFormat == RecordFormat.FB
                || recordFormat == RecordFormat.FBS || recordFormat == RecordFormat.FBA;
    }

    /** The protocol prefixes a path begins with ("MF:EC:"). */
    protected static String extractProtocols(String p) {
        StringBuilder out = new StringBuilder();
        if (p == null)
            return "";
        int at = 0;
        // Example: "MF:EC:/data/X" reads MF, then EC, then finds no further ":" and returns
        // "MF:EC:". c > 0 rejects a leading ":", and the scan stops at the first word that is not
        // a protocol, so "C:/data" gives "".
        for (int c = p.indexOf(':'); c > 0; c = p.indexOf(':', at)) {
            String word = p.substring(at, c);
            try {
                Protocol.valueOf(word.toUpperCase());
            } catch (IllegalArgumentException e) {
                break;
            }
            // Words are upper-cased, so "mf:/x" gives the prefix "MF:".
            out.append(word.toUpperCase()).append(':');
            at = c + 1;
        }
        return out.toString();
    }

    protected static String extractPath(String p) {
        // Strips exactly the prefix's length, which matches the original text because protocol
        // names are ASCII and upper-casing them keeps their length.
        return p == null ? null : p.substring(extractProtocols(p).length());
    }

    // ------------------------------------------------------------ text forms

    public String toString(Integer x) { return x == null ? "" : x.toString(); }
    /**
     * EISAM is written as "EC"; every other protocol by its own name.
     */
    public String toString(Protocol x) { return x == Protocol.EISAM ? "EC" : x.name(); }

    public String toString(EnumSet<Protocol> x) {
        StringBuilder sb = new StringBuilder();
        // EnumSet iterates in declaration order, each name followed by ":": {MF, EC} gives
        // "EC:MF:".
        if (x != null)
            for (Protocol p : x)
                sb.append(toString(p)).append(':');
        return sb.toString();
    }

    public String toString(Organization x) { return x == null ? "" : x.name(); }
    public String toString(Orientation x) { return x == null ? "" : x.name(); }
    public String toString(RecordFormat x) { return x == null ? "" : x.name(); }

    @Override
    public String toString() {
        // Shows only the attributes that entries would store, so bufno, bufsize and the flags are
        // not shown.
        return "DCB " + datasetName + " " + entries();
    }
}
