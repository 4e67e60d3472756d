/*
 * Implements a relative file on top of smartFile. Records live in fixed-size numbered slots, each
 * starting at headerSize + totalRecordSize × (slot − STARTING_RECORD). One of three byte layouts
 * is used per file: native, or the one named by the acucobol or microfocus flag, chosen from the
 * name prefix and global defaults. The public read, write, rewrite, delete and start verbs wrap
 * inner_* methods, which seek through the position helpers and move status, length and data bytes;
 * iostatus turns their negative codes into a two-digit status kept in priorErrorCode and the
 * declared status variable. The lock-mode overloads add record locks through LockRecord, with
 * timed or counted retries, around the plain verbs. declare must run before open, which sets the
 * access flags, the sizes taken from the header and the readRecord cursor that the sequential
 * verbs advance.
 */
package com.welbenex.ecs.exec;

import java.io.File;
import java.util.Calendar;

/**
 * Per-file state: the declared sizes, key and status variables, the chosen layout flags and the
 * slot cursor readRecord. Each public verb sends its outcome through iostatus, so callers read the
 * result from priorError() or the status variable rather than from the boolean alone.
 */
public class relFile extends basicFile {
  /**
   * Process-wide layout defaults read from global parameters. initFilesystems clears and
   * recomputes both on every setFilename call, so the latest call decides them for all instances;
   * toString reports its protocol from these rather than from the per-file flags.
   */
  private static boolean defaultMicroFocus;
  private static boolean defaultACU;
  /**
   * Values of the single status byte at the start of each native-layout slot. STATUS_IMPOSSIBLE is
   * never written to a file; it is preset into read buffers so that a read which delivers nothing
   * cannot pass for an empty or valid slot.
   */
  public static final int STATUS_UNINITIALIZED = 0;
  public static final int STATUS_DELETED = 1;
  public static final int STATUS_VALID = 2;
  public static final int STATUS_IMPOSSIBLE = 3;

  /**
   * Set only through setFileProperty with the RANDOM key; it decides whether slot numbering starts
   * at 0 or 1.
   */
  private boolean randomFile;

  /**
   * Slot number stored at the first byte after the file header; every position helper subtracts it
   * and answers -24 for any lower slot.
   */
  public int STARTING_RECORD = 1;
  /**
   * 1 is sequential, 2 random and 4 dynamic, as tested by isSequential, isRandom and isDynamic; it
   * stays -1 until declare sets it.
   */
  protected int accessMode = -1;
  /**
   * Record size range in bytes. readHeader may replace minimum and maximum with the values stored
   * in an existing file, so open restores both from the permanent copies before every open.
   */
  protected int minimum = -1;
  protected int maximum = -1;
  protected int permanentMinimum = -1;
  protected int permanentMaximum = -1;
  /**
   * When present, supplies the record length for writes and receives the length after each read.
   */
  protected Variable dependingOn;
  protected Variable fileStatus;
  protected boolean optional;
  protected int alignment = 1;
  protected String filename;
  protected boolean isOpen;
  /**
   * Length used by the last write or rewrite, taken from dependingOn, the source's length or
   * maximum.
   */
  protected int size;
  /**
   * Length of the current record. -1 means there is none, which makes a sequential rewrite fail
   * with -43; writes, rewrites, deletes, starts and failed reads all reset it.
   */
  protected int readSize;
  protected boolean readable;
  protected boolean writable;
  protected boolean extend;
  /**
   * Positive status number as stored by iostatus, 0 for success; when an external file is linked
   * the shared value lives there.
   */
  protected int priorErrorCode;
  protected Variable relativeKey;
  /**
   * Slot cursor. Zero right after open means before the first record. readNext leaves it one past
   * the record just read, readPrevious one before it, and in sequential access the position
   * helpers use it as the target slot.
   */
  protected long readRecord;
  /**
   * Another declaration of the same external file. When set, the smartFile, the status and the
   * mode flags are shared with it.
   */
  protected relFile externalFile;
  /**
   * Byte offset of the latest seek by a position helper; read and write lock ranges start here.
   */
  protected long positionValue;
  /**
   * Layout flags set by setFilename: microfocus, with microfocus_unix or microfocus_win choosing a
   * one- or two-byte status, or acucobol. With none set the native layout is used.
   */
  protected boolean microfocus;
  protected boolean microfocus_unix;
  protected boolean microfocus_win;
  protected boolean acucobol;
  /**
   * Kept so that currentFilename can re-read the name at each open.
   */
  protected Variable filenameVariable;
  /**
   * Set by isDeleted when the inspected slot holds a live record; inner_write refuses such a slot
   * with -22.
   */
  protected boolean keyalreadypresent;
  /**
   * Per-open overrides copied from newModes bits 1, 2 and 4. They force fixed(), variable(), or
   * variable() for microfocus only.
   */
  protected boolean override_variable;
  protected boolean override_fixed;
  protected boolean override_varying;

  /**
   * Highest slot number the relative key can hold; readNext and the acucobol read return -14
   * beyond it. The default is eighteen nines.
   */
  protected long maxDigitsInKey = 999999999999999999L;
  /**
   * Bit set copied into the override flags at open; setFixed and setVariable replace it wholesale.
   */
  protected int newModes;

  /**
   * Record locks go through lockRecord, which is created over the initial smartFile.
   */
  protected smartFile file = new smartFile();
  protected LockRecord lockRecord = LockRecord.create(this.file);

  /**
   * True after opening NUL or /dev/null. The verbs that check it set status 0 and return true
   * without touching any file.
   */
  private boolean noOps = false;

  /**
   * Last verb run. inner_readNext and inner_readPrevious consult it to restart from the relative
   * key when the reading direction changes.
   */
  private LastOp lastOp;

  /**
   * Verbs remembered in lastOp.
   */
  protected static enum LastOp {
    START,
    OPEN,
    CLOSE,
    READNEXT,
    READPREV,
    REWRITE,
    DELETE,
    WRITE;
  }

  /**
   * Eighty ASCII spaces used to pad short records up to maximum, written in chunks of at most 80
   * bytes.
   */
  protected static final byte[] spaces = new byte[80];

  static {
    // Fills the pad buffer once, when the class loads.
    byte b = (byte) 32;
    for (int i = 0; i < 80; i++) {
      spaces[i] = b;
    }
  }

  /**
   * Any call throws a RuntimeException; the option is not available on this file type.
   */
  @SuppressWarnings("EmptyMethod")
  public relFile setDuplicatePrimary() {
    throw new RuntimeException("AS/400 Support: Duplicate Primary");
  }

  /**
   * Accepts and ignores the variable, returning this so declaration chains can continue.
   */
  @SuppressWarnings("EmptyMethod")
  public relFile setFileStatus2(Variable x) {
    return this;
  }

  /**
   * Only the RANDOM key is recognised, case-insensitively. A non-Boolean value leaves randomFile
   * unchanged, but STARTING_RECORD is still recomputed from it: true makes slot 0 the first slot,
   * false makes it slot 1. Changing this while records exist shifts every computed offset by one
   * slot.
   */
  @Override
  public void setFileProperty(String key, Object value) {
    if (key.equalsIgnoreCase("RANDOM")) {
      if ((value instanceof Boolean)) this.randomFile = ((Boolean) value).booleanValue();
      this.STARTING_RECORD = (this.randomFile ? 0 : 1);
    }
  }

  /**
   * Reads the layout default from the FILESYSTEMREL global parameter, falling back to FILESYSTEM.
   * Each of the two styles has three accepted spellings; any other value, or none, leaves both
   * flags false and so selects the native layout.
   */
  private static void initFilesystems() {
    defaultMicroFocus = false;
    defaultACU = false;
    String x = RuntimeEnvironment.getGlobalParameter("FILESYSTEMREL");
    if (x == null) {
      x = RuntimeEnvironment.getGlobalParameter("FILESYSTEM");
    }
    if (x != null) {
      x = x.toUpperCase();
      if (x.equalsIgnoreCase("MF")) {
        defaultMicroFocus = true;
      }
      if (x.equalsIgnoreCase("MICROFOCUS")) {
        defaultMicroFocus = true;
      }
      if (x.equalsIgnoreCase("MERANT")) {
        defaultMicroFocus = true;
      }
      if (x.equalsIgnoreCase("ACU")) {
        defaultACU = true;
      }
      if (x.equalsIgnoreCase("ACUCOBOL")) {
        defaultACU = true;
      }
      if (x.equalsIgnoreCase("ACUCORP")) {
        defaultACU = true;
      }
    }
  }

  /**
   * Links this declaration to the instance the context registers under the external name. Nothing
   * changes when the lookup yields null, another file type or this object itself. Otherwise the
   * smartFile is shared, and the status and mode accessors below delegate to that instance.
   */
  public final relFile settingExternalFile(Context context, String external) {
    Object obj = context.getExternalFile(this, external);
    if (obj == null) return this;
    if (!(obj instanceof relFile)) return this;
    if (obj == this) return this;
    this.externalFile = ((relFile) obj);
    this.file = this.externalFile.file;
    return this;
  }

  /**
   * With an external file linked, each flag is read from it, so all declarations of the shared
   * file agree on the open mode.
   */
  public boolean isReadable() {
    return this.externalFile != null ? this.externalFile.isReadable() : this.readable;
  }

  public boolean isWritable() {
    return this.externalFile != null ? this.externalFile.isWritable() : this.writable;
  }

  public boolean isExtend() {
    return this.externalFile != null ? this.externalFile.isExtend() : this.extend;
  }

  /**
   * Each setter writes to both the external instance and the local field.
   */
  public void setReadable(boolean x) {
    if (this.externalFile != null) this.externalFile.setReadable(x);
    this.readable = x;
  }

  public void setWritable(boolean x) {
    if (this.externalFile != null) this.externalFile.setWritable(x);
    this.writable = x;
  }

  public void setExtend(boolean x) {
    if (this.externalFile != null) this.externalFile.setExtend(x);
    this.extend = x;
  }

  /**
   * Modes follow the bits that open stored: read only is input, and read plus write is I/O.
   */
  public boolean isInput() {
    return (isReadable()) && (!isWritable());
  }

  /**
   * An extend open sets writable and extend, so it never counts as output; the use-procedure
   * selectors test isExtend first.
   */
  public boolean isOutput() {
    return (isWritable()) && (!isReadable()) && (!isExtend());
  }

  public boolean isIO() {
    return (isReadable()) && (isWritable());
  }

  /**
   * Takes a raw negative code, not a stored status. -20 through -29 qualify, so -23 is an invalid
   * key while -10 is not.
   */
  public boolean isinvalidkey(int x) {
    return (x >= -29) && (x <= -20);
  }

  /**
   * Both -10 and -23 count as at end. In sequential access the stored status is rewritten to 10,
   * so a missing slot met during sequential reading is reported as end of file.
   */
  public boolean isatend(int x) {
    if ((x != -23) && (x != -10)) {
      return false;
    }
    if (isSequential()) {
      iostatus(-10);
    }
    return true;
  }

  /**
   * Uses the stored positive status. After the sign flip s is zero or negative, so the result is
   * true for every status except 22, 23 and 24, including 0.
   */
  public boolean useExceptionNotInvalid() {
    int s = priorError();
    if (s > 0) s = -s;
    return (s <= 10) && (s != -22) && (s != -23) && (s != -24);
  }

  /**
   * A status of 10 or higher selects a use procedure; isOK is the complement, below 10.
   */
  public boolean useException() {
    return priorError() >= 10;
  }

  /**
   * Accepts both signs of 10 and 14. iostatus only stores the positive form, but setPriorError can
   * be called directly with either sign.
   */
  public boolean useAtEnd() {
    return (priorError() == -10) || (priorError() == 10) || (priorError() == 14) || (priorError() == -14);
  }

  public boolean isOK() {
    return priorError() < 10;
  }

  /**
   * Reports the smartFile's state rather than the isOpen field, so a shared external file opened
   * through another declaration counts as open here.
   */
  public synchronized boolean isOpen() {
    if (this.file == null) return false;
    return this.file.isOpen();
  }

  /**
   * Chooses which use-procedure index to run. A non-negative invalidKey wins; otherwise the index
   * for the open mode is used, tested in the order extend, input, output, I/O. -1 means there is
   * no exception status or no matching index. Example: status 30 on an input open with invalidKey
   * -1 returns input.
   */
  public int useException(int invalidKey, int input, int output, int io, int extend) {
    if (useException()) {
      if (invalidKey >= 0) return invalidKey;
      if (isExtend()) return extend;
      if (isInput()) return input;
      if (isOutput()) return output;
      if (isIO()) return io;
    }
    return -1;
  }

  /**
   * Single-index form: returns invalidKey whenever the status is 10 or higher, else -1.
   */
  public final synchronized int useException(int invalidKey) {
    if (useException()) {
      return invalidKey;
    }
    return -1;
  }

  /**
   * Same selection as the five-argument useException, but gated by useExceptionNotInvalid, so
   * statuses 22, 23 and 24 never select here.
   */
  public int useExceptionNotInvalid(int invalidKey, int input, int output, int io, int extend) {
    if (useExceptionNotInvalid()) {
      if (invalidKey >= 0) return invalidKey;
      if (isExtend()) return extend;
      if (isInput()) return input;
      if (isOutput()) return output;
      if (isIO()) return io;
    }
    return -1;
  }

  public final synchronized int useExceptionNotInvalid(int invalidKey) {
    if (useExceptionNotInvalid()) {
      return invalidKey;
    }
    return -1;
  }

  /**
   * Only status 10 selects here; 14, which useAtEnd() also accepts, does not.
   */
  public int useAtEnd(int atEnd, int input, int output, int io, int extend) {
    if ((priorError() == 10) || (priorError() == -10)) {
      if (atEnd >= 0) return atEnd;
      if (isExtend()) return extend;
      if (isInput()) return input;
      if (isOutput()) return output;
      if (isIO()) return io;
    }
    return -1;
  }

  /**
   * Returns -1 when the status is not 10 or when atEnd is negative.
   */
  public int useAtEnd(int atEnd) {
    if ((priorError() == 10) || (priorError() == -10)) {
      if (atEnd >= 0) return atEnd;
    }
    return -1;
  }

  /**
   * Parses a two-digit status text and stores it: "23" becomes -23 and then status 23. Text that
   * does not parse, or null, stores 0.
   */
  public void iostatus(String s) {
    try {
      iostatus(-Integer.parseInt(s.trim()));
    } catch (Exception e) {
      iostatus(0);
    }
  }

  /**
   * Central status setter. Negative codes become the positive status, while zero and positive
   * inputs, such as a byte count from a write, mean success; status 9 is also folded into 0. The
   * declared variable receives "00", a zero-padded digit such as "04" for -4, or the number itself
   * for 10 and above. Any exception here is swallowed, so setting the status cannot abort a verb.
   */
  public void iostatus(int x) {
    try {
      x = (x < 0) ? -x : 0;
      if (x == 9) x = 0;
      setPriorError(x);
      if (this.fileStatus != null) {
        if (x == 0) {
          this.fileStatus.move("00");
        } else if (x < 10) {
          this.fileStatus.move("0" + x);
        } else {
          this.fileStatus.move(x);
        }
      }
    } catch (Throwable t) {
    }
  }

  /**
   * Also stores on the external file, so every declaration of it sees the same status.
   */
  public void setPriorError(int x) {
    if (this.externalFile != null) this.externalFile.setPriorError(x);
    this.priorErrorCode = x;
  }

  /**
   * Reads from the external file when one is linked, which is where setPriorError also wrote.
   */
  @Override
  public int priorError() {
    return (this.externalFile != null) ? this.externalFile.priorError() : this.priorErrorCode;
  }

  /**
   * Records the override bits for the next open, then declares as usual.
   */
  public relFile declare(boolean opt, Variable fname, int recsize, Variable fstat, int accessMode,
                         Variable key, int blocking, int misc1, boolean asRecords, int minSize,
                         int maxSize, Variable dependingOn, int newModes) {
    this.newModes = newModes;
    return declare(opt, fname, recsize, fstat, accessMode, key, blocking, misc1, asRecords, minSize, maxSize, dependingOn);
  }

  public relFile declare(boolean opt, String fname, int recsize, Variable fstat, int accessMode,
                         Variable key, int blocking, int misc1, boolean asRecords, int minSize,
                         int maxSize, Variable dependingOn, int newModes) {
    this.newModes = newModes;
    return declare(opt, fname, recsize, fstat, accessMode, key, blocking, misc1, asRecords, minSize,
            maxSize, dependingOn);
  }

  /**
   * Keeps the name variable so that each open re-reads it through currentFilename; a null variable
   * leaves the file name unset.
   */
  public relFile declare(boolean opt, Variable fname, int recsize, Variable fstat, int accessMode,
                         Variable key, int blocking, int misc1, boolean asRecords, int minSize,
                         int maxSize, Variable dependingOn) {
    String f = null;
    this.filenameVariable = fname;
    if (fname != null) f = fname.toString();
    return declare(opt, f, recsize, fstat, accessMode, key, blocking, misc1, asRecords, minSize,
            maxSize, dependingOn);
  }

  /**
   * Stores the declaration and normalises the sizes. It never fails outward: any exception is
   * swallowed and this is returned.
   */
  public relFile declare(boolean opt, String fname, int recsize, Variable fstat, int accessMode,
                         Variable key, int blocking, int misc1, boolean asRecords, int minSize,
                         int maxSize, Variable dependingOn) {
    try {
      this.optional = opt;
      // setFilename strips a layout prefix and sets the flags, while filename keeps the name as
      // written, prefix included.
      if (fname != null) {
        setFilename(fname);
        this.filename = fname;
      }
      this.fileStatus = fstat;
      this.relativeKey = key;
      this.accessMode = accessMode;
      this.dependingOn = dependingOn;
      this.minimum = minSize;
      this.maximum = maxSize;
      // Normalises the sizes so that minimum ≤ maximum and a single given size serves as both.
      // Negative values become -1. Examples: (-5, 80) gives 80 to 80, (100, 50) gives 100 to 100,
      // and (-1, -1) stays unsized.
      if (this.maximum < 0) this.maximum = -1;
      if (this.minimum < 0) this.minimum = -1;
      if ((this.minimum < 0) && (this.maximum >= 0)) this.minimum = this.maximum;
      if ((this.maximum < 0) && (this.minimum >= 0)) this.maximum = this.minimum;
      if (this.minimum > this.maximum) this.maximum = this.minimum;
      // Saved so that open can undo sizes that readHeader took from a previous file.
      this.permanentMaximum = this.maximum;
      this.permanentMinimum = this.minimum;
      // The limit is a run of nines, relativeKeyLength() minus getPlace() digits long: four digits
      // give "9999" and a limit of 9999. More than nine nines overflow Integer.parseInt, and the
      // catch falls back to the eighteen-nine default.
      if (key != null) {
        String x = Variable.HIGH_VALUES.special(key);
        int p = key.relativeKeyLength();
        x = Variable.all('9', p - key.getPlace());
        try {
          this.maxDigitsInKey = Integer.parseInt(x);
        } catch (Exception e) {
          this.maxDigitsInKey = 999999999999999999L;
        }
      } else {
        this.maxDigitsInKey = 999999999999999999L;
      }
    } catch (Throwable t) {
    }
    return this;
  }

  public relFile endDeclare() {
    return this;
  }

  /**
   * Returns the maximum record length, or -1 if the file was never sized.
   */
  public int getSize() {
    return this.maximum;
  }

  /**
   * The length the next write would use: dependingOn when set, else maximum.
   */
  public int currentSize() {
    return this.dependingOn != null ? this.dependingOn.toInt() : this.maximum;
  }

  /**
   * override_fixed wins over everything; otherwise fixed is simply the opposite of variable.
   */
  public boolean fixed() {
    if (this.override_fixed) return true;
    return !variable();
  }

  /**
   * microfocus files are variable only when forced or when dependingOn is present, so a size range
   * alone does not make them variable. The other layouts are variable when minimum and maximum
   * differ or dependingOn is set. Example: 20 to 80 characters is variable in the native layout
   * but fixed under microfocus. The answer changes header size and alignment, so it moves every
   * offset in an existing file.
   */
  public boolean variable() {
    if (this.override_variable) return true;
    if (this.microfocus) {
      if (this.override_varying) return true;
      return this.dependingOn != null;
    }
    return (this.minimum != this.maximum) || (this.dependingOn != null);
  }

  /**
   * Resolves the layout from the name prefix and the global defaults, then hands the stripped name
   * to smartFile. Example: "mfw:data.rel" opens data.rel with microfocus set, a two-byte status
   * and alignment 4.
   */
  public void setFilename(String fname) {
    // Recomputed on each call, so a changed global parameter takes effect at the next declaration.
    initFilesystems();
    fname = aliasFilename(fname);
    this.microfocus = false;
    this.microfocus_unix = false;
    this.microfocus_win = false;
    this.acucobol = false;
    // Prefix tests use the lower-cased original name, so at most one prefix is stripped. After
    // "mf:" is removed, the later "acu:" test cannot match.
    String lower = fname.toLowerCase();
    if (lower.startsWith("ec:")) {
      fname = fname.substring(3);
    } else if (lower.startsWith("ecobol:")) {
      fname = fname.substring(7);
    } else if (lower.startsWith("mf:")) {
      fname = fname.substring(3);
      this.microfocus = true;
    }
    // Global defaults apply whatever the prefix; with the microfocus default on, an "ec:" name
    // still gets the microfocus layout.
    if (defaultMicroFocus) {
      this.microfocus = true;
    } else if (defaultACU) {
      this.acucobol = true;
    }
    if (lower.startsWith("acu:")) {
      fname = fname.substring(4);
      this.acucobol = true;
    }
    // microfocus slots are aligned to 4 bytes. The os.name global parameter selects the two-byte
    // status (microfocus_win) for the three listed prefixes and the one-byte status otherwise.
    if (this.microfocus) {
      this.alignment = 4;
      String osName = RuntimeEnvironment.getGlobalParameter("os.name");
      osName = osName != null ? osName.toUpperCase() : "";
      if ((osName.startsWith("WIN")) || (osName.startsWith("OS2")) || (osName.startsWith("OS/2")))
        this.microfocus_win = true;
      else this.microfocus_unix = true;
    }
    // "mfu:" and "mfw:" force microfocus with a fixed status width, regardless of os.name.
    if (lower.startsWith("mfu:")) {
      fname = fname.substring(4);
      this.microfocus = true;
      this.microfocus_unix = true;
      this.microfocus_win = false;
      this.alignment = 4;
    }
    if (lower.startsWith("mfw:")) {
      fname = fname.substring(4);
      this.microfocus = true;
      this.microfocus_unix = false;
      this.microfocus_win = true;
      this.alignment = 4;
    }
    // The stripped name goes to smartFile, and getFilename later returns this form, not the
    // prefixed one.
    this.file.setFilename(fname);
  }

  /**
   * Replaces any other override bits; the change takes effect at the next open.
   */
  public void setFixed() {
    this.newModes = 1;
  }

  public void setVariable() {
    this.newModes = 2;
  }

  /**
   * When declared with a name variable, its current trimmed and aliased value replaces the
   * smartFile name, so the variable can change between opens. Layout prefixes are not processed
   * here.
   */
  private String currentFilename() {
    if (this.filenameVariable != null) {
      String fname = this.filenameVariable.toString();
      if (fname != null) {
        fname = fname.trim();
        fname = aliasFilename(fname);
        this.file.setFilename(fname);
      }
    }
    return getFilename();
  }

  /**
   * Opens the file in the requested mode and prepares the cursor, returning true on success; the
   * status tells why otherwise. An existing file has its header read and a new one gets a header
   * written. In extend mode readRecord ends on the last occupied slot, so the next write lands
   * after it.
   */
  @Override
  public boolean open(int openMode) {
    setLastOp(LastOp.OPEN);
    int returnCode = 0;
    try {
      // The mode may be rewritten by transformOpenMode and then setOpenMode; every flag below
      // comes from the final value.
      openMode = LockFile.transformOpenMode(openMode);

      openMode = setOpenMode(openMode);

      // Sizes and overrides are reset on every open, since readHeader may have changed them for an
      // earlier file and newModes may have changed since.
      this.readRecord = 0L;
      this.maximum = this.permanentMaximum;
      this.minimum = this.permanentMinimum;
      this.override_variable = false;
      this.override_fixed = false;
      this.override_varying = false;
      // Bit 1 forces fixed, bit 2 variable, and bit 4 variable for microfocus. If several are set,
      // fixed() still wins through override_fixed.
      if ((this.newModes & 0x1) != 0) this.override_fixed = true;
      if ((this.newModes & 0x2) != 0) this.override_variable = true;
      if ((this.newModes & 0x4) != 0) {
        this.override_varying = true;
      }
      // A file named NUL or /dev/null turns this and the later
      // noOps-aware operations into no-ops.
      this.noOps = false;
      String fname = currentFilename();
      if (fname.equalsIgnoreCase("NUL") || fname.equalsIgnoreCase("/dev/null")) {
        this.noOps = true;
        iostatus(0);
        return true;
      }

      boolean fileAlreadyExists = false;
      // There is no current record after open, so a sequential rewrite before any read fails with
      // -43.
      this.readSize = -1;
      // Bit 1 means readable and bit 2 writable. Bit 4 (extend) also makes the file writable and
      // adds bit 1 to the mode passed to smartFile, though readable stays as requested.
      if ((openMode & 0x1) != 0) setReadable(true); else setReadable(false);
      if ((openMode & 0x2) != 0) setWritable(true); else setWritable(false);
      if ((openMode & 0x4) != 0) {
        setWritable(true);
        openMode |= 1;
        setExtend(true);
      } else {
        setExtend(false);
      }
      // Bit 8 is added for optional files, and for microfocus extend opens, before smartFile.open
      // sees the mode.
      if ((this.optional) || (((openMode & 0x4) != 0) && (this.microfocus))) {
        openMode |= 8;
      }
      // The open result becomes the status. The lock bookkeeping receives only the bits allowed by
      // RecordServer.OPEN_RECORD_MODES, and the charset is set after opening.
      returnCode = this.file.open(openMode);
      iostatus(returnCode);
      this.file.setCharset(this.dataCharset);
      this.lockRecord.open(fname, openMode & RecordServer.OPEN_RECORD_MODES);

      this.isOpen = (returnCode == 0);
      if (this.isOpen) {
        // A file smartFile has just created has no header yet, so only an existing file's header
        // is read.
        fileAlreadyExists = !this.file.isNewFile();
        returnCode = this.file.seek(0);
        // A failed seek to the start releases the record locks and reports the seek's status.
        if (returnCode != 0) {
          iostatus(returnCode);
          this.lockRecord.close();
          return false;
        }
        if (fileAlreadyExists) {
          returnCode = readHeader();
          // -99 from readHeader closes both the lock bookkeeping and the file and reports 93. -10
          // returns true at once, skipping the extend positioning below. Any other negative code,
          // such as -39 for a size clash, fails the open.
          if (returnCode == -99) {
            try {
              this.lockRecord.close();
              this.file.close();
            } catch (Throwable t) {
            }
            iostatus(-93);
            return false;
          }
          if (returnCode == -10) return true;
          if (returnCode < 0) return false;
        } else {
          // New files get their header before any record, so getHeaderSize holds from the first
          // write.
          writeHeader();
        }
      }
      this.readRecord = 0L;
      // In extend mode the cursor starts from the slot count implied by the file length. Native
      // fixed with maximum 100 has 101-byte slots and a 12-byte header, so a 315-byte file gives
      // (315 - 12) / 101 + 1 = 4.
      if (isExtend()) {
        if (!this.isOpen) writeHeader();
        long lengthOfFile;
        this.readRecord =
                (((lengthOfFile = this.file.length()) - getHeaderSize()) / getTotalRecordSize() + 1L);
        if (this.readRecord < 0L) this.readRecord = 0L;
        // The loop then walks backwards past empty slots. Each pass reads slot search, steps
        // search down, and stops when the slot just read held a record; readRecord becomes search
        // + 1, the last occupied slot. With slot 3 occupied and slot 4 empty or unreadable,
        // readRecord ends at 3, and inner_write's increment sends the next record to slot 4. If
        // every slot down to 0 is empty, search ends at -1 and readRecord at 0.
        if (!this.acucobol) {
          byte[] smallRead = new byte[2];
          long search = this.readRecord;
          if (search > 0L) {
            boolean isEmpty = false;
            for (; ; ) {
              returnCode = 0;
              if (this.acucobol) {
                isEmpty = isDeleted(search, true);
              } else if (search >= 0L) {
                positionStatus(search);
                // Presetting 3 makes a read that delivers nothing look occupied to the native
                // test, so the read's return code alone decides whether to keep scanning.
                smallRead[0] = STATUS_IMPOSSIBLE;
                int mylock = this.file.readLock(this.positionValue, 1);
                this.file.clearReadError();
                returnCode = this.file.read(smallRead, 0, 2);
                this.file.readUnlock(mylock);
                // microfocus keeps its status after the data, at the offset positionStatus gives.
                // A live slot ends in LF, or CR LF in the two-byte form, so anything else there
                // counts as empty.
                if (this.microfocus) {
                  if (smallRead[0] == 13) {
                    isEmpty = smallRead[1] != 10;
                  } else {
                    isEmpty = smallRead[0] != 10;
                  }
                } else {
                  // In the native layout, status 0 (never written) and status 1 (deleted) both
                  // count as empty.
                  isEmpty = (smallRead[0] == STATUS_UNINITIALIZED) || (smallRead[0] == STATUS_DELETED);
                }
              }
              search -= 1L;
              if (search < 0L) break;
              if ((returnCode != -10) && (returnCode != -1) && (!isEmpty)) {
                break;
              }
            }
            this.readRecord = (search + 1L);
          }
        }
        // A negative length or cursor resets the cursor to 0.
        if ((lengthOfFile < 0L) || (this.readRecord < 0L)) {
          this.readRecord = 0L;
        }
        // Seeks to the chosen slot and copies its number into the relative key.
        position(this.readRecord);
        updateRelativeKey();
      }
    } catch (Throwable e) {
      iostatus(-98);
      this.isOpen = false;
      return false;
    }
    return this.isOpen;
  }

  /**
   * Retries open every 500 ms until it succeeds or the deadline passes; 1.2 seconds gives a 1200
   * ms window, roughly three attempts. The status from the last attempt is kept.
   */
  public synchronized boolean openTimeoutSeconds(int openMode, Numeric seconds) {
    try {
      openMode = LockFile.transformOpenMode(openMode);

      // Bits 0x2100000 are cleared from the mode before any attempt.
      int timeout_mask = 0x2100000;
      openMode &= (timeout_mask ^ 0xFFFFFFFF);
      double dbl_seconds = seconds.toDouble();
      boolean success = false;
      long currentTime = System.currentTimeMillis();
      long finalTime = currentTime + (long) (dbl_seconds * 1000.0D);
      do {
        iostatus(0);
        success = open(openMode);
        // continue in a do-while jumps to the loop test, so success or a passed deadline ends the
        // loop without sleeping.
        if ((success) || (System.currentTimeMillis() >= finalTime)) continue;
        try {
          Thread.sleep(500L);
        } catch (Exception e) {
        }
      } while ((!success) && (System.currentTimeMillis() < finalTime));
      return success;
    } catch (Throwable e) {
      iostatus(-98);
      this.isOpen = false;
    }
    return false;
  }

  /**
   * Tries once plus the number of retries, sleeping 500 ms between attempts. Retries 3 means up to
   * 4 opens, and a negative count means a single open.
   */
  public synchronized boolean openTimeoutRetries(int openMode, Numeric retries) {
    try {
      openMode = LockFile.transformOpenMode(openMode);

      int timeout_mask = 0x2100000;
      openMode &= (timeout_mask ^ 0xFFFFFFFF);
      int i = retries.toInt();
      if (i < 0) i = 0;
      i++;
      boolean success = false;
      do {
        iostatus(0);
        success = open(openMode);
        i--;
        if ((success) || (i <= 0)) continue;
        try {
          Thread.sleep(500L);
        } catch (Exception e) {
        }
      } while ((!success) && (i > 0));
      return success;
    } catch (Throwable e) {
      iostatus(-98);
      this.isOpen = false;
    }
    return false;
  }

  /**
   * With no limit, it keeps calling open every 500 ms until one succeeds.
   */
  public synchronized boolean openTimeoutRetries(int openMode) {
    try {
      openMode = LockFile.transformOpenMode(openMode);

      int timeout_mask = 0x2100000;
      openMode &= (timeout_mask ^ 0xFFFFFFFF);
      boolean success = false;
      do {
        iostatus(0);
        success = open(openMode);
        if (success) continue;
        try {
          Thread.sleep(500L);
        } catch (Exception e) {
        }
      } while (!success);
      return success;
    } catch (Throwable e) {
      iostatus(-98);
      this.isOpen = false;
    }
    return false;
  }

  /**
   * Records CLOSE before closing, so a later read does not resume from the relative key as it
   * would after READ NEXT or READ PREVIOUS.
   */
  @Override
  public boolean close() {
    setLastOp(LastOp.CLOSE);
    return close(0);
  }

  /**
   * parms passes through to smartFile.close. Record locks are released first, a zero close result
   * clears isOpen, and the result is true when the file ended up closed.
   */
  public boolean close(int parms) {
    if (this.noOps) {
      iostatus(0);
      return true;
    }
    try {
      this.readSize = -1;
      this.lockRecord.close();
      int x = this.file.close(parms);
      this.isOpen = (x == 0);
      iostatus(x);
      return !this.isOpen;
    } catch (Throwable t) {
      iostatus(-98);
      this.isOpen = false;
    }
    return false;
  }

  @SuppressWarnings("unused")
  public boolean readPrevious(String filename, Variable key1, Variable key2, Variable target, int lockMode,
                              Numeric portNumber) {
    return readPrevious(target, lockMode, portNumber);
  }

  /**
   * Locking form of READ PREVIOUS; a file opened on the null device succeeds at once.
   */
  public boolean readPrevious(Variable target, int lockMode, Numeric portNumber) {
    if (this.noOps) {
      iostatus(0);
      return true;
    }
    try {
      // Locking applies under automatic locking unless bit 0x400000 is set, or under manual
      // locking only when bit 0x1000000 asks for it; otherwise the plain readPrevious runs.
      boolean locking =
              (((lockingAutomatic()) && ((lockMode & 0x400000) == 0))
                      || ((lockingManual()) && ((lockMode & 0x1000000) != 0)));

      if (!locking) {
        return readPrevious(target);
      }

      int retries = 0;
      long currentTime = 0L;
      long finalTime = 0L;

      // With bit 0x100000, portNumber is a number of seconds. The deadline is set from it once,
      // before the first lock attempt.
      if (((lockMode & 0x100000) != 0) && (portNumber != null)) {
        double dbl_sec = portNumber.toDouble();
        currentTime = System.currentTimeMillis();
        finalTime = currentTime + (long) (dbl_sec * 1000.0D);
      }
      long lockNumber = 0L;
      if (locking) {
        // The lock number is computed before the read moves the cursor, so it names the slot the
        // read is expected to reach.
        lockNumber = getLockPosition();

        boolean again = false;
        do {
          // After a locked read, an input open always unlocks. On a good read the lock is kept
          // under single locking, released for bit 0x200000, released under manual locking without
          // bit 0x1000000, and otherwise kept. On a failed read it is kept under single locking or
          // with bit 0x200000, and released otherwise.
          if (this.lockRecord.lock(lockNumber, getTotalRecordSize())) {
            boolean status = readPrevious(target);
            if (isInput()) {
              this.lockRecord.unlock(lockNumber);
              return status;
            }
            if (isOK()) {
              if (lockingSingle()) {
                return status;
              }
              if ((lockMode & 0x200000) != 0) {
                this.lockRecord.unlock(lockNumber);
                return status;
              }
              if ((lockingManual()) && ((lockMode & 0x1000000) == 0)) {
                this.lockRecord.unlock(lockNumber);
                return status;
              }
              return status;
            }
            if (lockingSingle()) {
              return status;
            }
            if ((lockMode & 0x200000) != 0) {
              return status;
            }
            this.lockRecord.unlock(lockNumber);
            return status;
          }

          // Retry policy while the lock is busy. Bit 0x2000000 treats portNumber as an attempt
          // count, with null meaning no limit, and sleeps 500 ms between tries; bit 0x100000
          // retries until the deadline; with neither bit, one failed attempt is final. Example:
          // bit 0x2000000 with portNumber 3 makes three lock attempts.
          again = false;
          if ((lockMode & 0x2000000) != 0) {
            retries++;
            if ((portNumber == null) || (retries < portNumber.toInt())) {
              try {
                Thread.sleep(500L);
              } catch (Exception e) {
              }
              again = true;
            }
          } else if (((lockMode & 0x100000) != 0) && (System.currentTimeMillis() < finalTime)) {
            try {
              Thread.sleep(500L);
            } catch (Exception e) {
            }
            if (System.currentTimeMillis() < finalTime) again = true;
          }
        } while (again);

        // Giving up on the lock leaves status 99 and returns false.
        iostatus(-99);
      }
    } catch (Throwable t) {
      iostatus(-98);
      return false;
    }
    return false;
  }

  @SuppressWarnings("unused")
  public boolean readNext(String filename, Variable key1, Variable key2, Variable target, int lockMode,
                          Numeric portNumber) {
    return readNext(target, lockMode, portNumber);
  }

  /**
   * Same locking, retry and release scheme as the locking readPrevious, wrapped around
   * readNext(target).
   */
  public boolean readNext(Variable target, int lockMode, Numeric portNumber) {
    if (this.noOps) {
      iostatus(0);
      return true;
    }
    try {
      boolean locking =
              (((lockingAutomatic()) && ((lockMode & 0x400000) == 0))
                      || ((lockingManual()) && ((lockMode & 0x1000000) != 0)));

      if (!locking) {
        return readNext(target);
      }

      int retries = 0;
      long currentTime = 0L;
      long finalTime = 0L;

      if (((lockMode & 0x100000) != 0) && (portNumber != null)) {
        double dbl_sec = portNumber.toDouble();
        currentTime = System.currentTimeMillis();
        finalTime = currentTime + (long) (dbl_sec * 1000.0D);
      }
      long lockNumber = 0L;
      if (locking) {
        // In sequential access the lock number is header + slot size × (readRecord + 1). With a
        // 12-byte header, 101-byte slots and readRecord 2, that is 12 + 101 × 3 = 315.
        lockNumber = getLockPosition();

        boolean again = false;
        do {
          if (this.lockRecord.lock(lockNumber, getTotalRecordSize())) {
            boolean status = readNext(target);
            if (isInput()) {
              this.lockRecord.unlock(lockNumber);
              return status;
            }
            if (isOK()) {
              if (lockingSingle()) {
                return status;
              }
              if ((lockMode & 0x200000) != 0) {
                this.lockRecord.unlock(lockNumber);
                return status;
              }
              if ((lockingManual()) && ((lockMode & 0x1000000) == 0)) {
                this.lockRecord.unlock(lockNumber);
                return status;
              }
              return status;
            }
            if (lockingSingle()) {
              return status;
            }
            if ((lockMode & 0x200000) != 0) {
              return status;
            }
            this.lockRecord.unlock(lockNumber);
            return status;
          }

          again = false;
          if ((lockMode & 0x2000000) != 0) {
            retries++;
            if ((portNumber == null) || (retries < portNumber.toInt())) {
              try {
                Thread.sleep(500L);
              } catch (Exception e) {
              }
              again = true;
            }
          } else if (((lockMode & 0x100000) != 0) && (System.currentTimeMillis() < finalTime)) {
            try {
              Thread.sleep(500L);
            } catch (Exception e) {
            }
            if (System.currentTimeMillis() < finalTime) again = true;
          }
        } while (again);

        iostatus(-99);
      }
    } catch (Throwable t) {
      iostatus(-98);
      return false;
    }
    return false;
  }

  @SuppressWarnings("unused")
  public boolean readPrevious(String filename, Variable key1, Variable key2, Variable target) {
    return readPrevious(target);
  }

  /**
   * Plain READ PREVIOUS; random access reads by key instead. The boolean is true for a return code
   * of -10 or lower, so true signals an exceptional condition rather than success.
   */
  public boolean readPrevious(Variable target) {
    if (this.noOps) {
      iostatus(0);
      return true;
    }
    try {
      if (isRandom()) {
        iostatus(0);
        return read(target);
      }
      int returnCode = inner_readPrevious(target);
      iostatus(returnCode);
      // A failed read leaves no current record for a later sequential rewrite.
      if (returnCode <= -10) this.readSize = -1;
      return returnCode <= -10;
    } catch (Throwable t) {
      iostatus(-98);
      return false;
    }
  }

  @SuppressWarnings("unused")
  public boolean readNext(String filename, Variable key1, Variable key2, Variable target) {
    return readNext(target);
  }

  /**
   * Forward counterpart with the same result convention; random access again reads by key.
   */
  public boolean readNext(Variable target) {
    if (this.noOps) {
      iostatus(0);
      return true;
    }
    try {
      if (isRandom()) {
        iostatus(0);
        return read(target);
      }
      int returnCode = inner_readNext(target);
      iostatus(returnCode);
      if (returnCode <= -10) this.readSize = -1;
      return returnCode <= -10;
    } catch (Throwable t) {
      iostatus(-98);
      return false;
    }
  }

  @SuppressWarnings("unused")
  public boolean read(
          String filename, Variable relativeKey, Variable extraKey, Variable target, int lockMode, Numeric portNumber) {
    return read(target, lockMode, portNumber);
  }

  @SuppressWarnings("unused")
  public boolean read(
          String filename, Variable relativeKey, Variable extraKey, Variable target, Variable other, int lockMode, Numeric portNumber) {
    return read(target, lockMode, portNumber);
  }

  /**
   * Locking keyed read with the same lock and retry rules. Outside sequential access the lock
   * number is taken from the relative key.
   */
  public boolean read(Variable target, int lockMode, Numeric portNumber) {
    if (this.noOps) {
      if (!"NUL".equals(getFilename()) && !"/dev/null".equals(getFilename())) {
        iostatus(0);
        return true;
      }
      iostatus(-10);
      return true;
    }
    try {
      boolean locking =
              (((lockingAutomatic()) && ((lockMode & 0x400000) == 0))
                      || ((lockingManual()) && ((lockMode & 0x1000000) != 0)));

      if (!locking) {
        return read(target);
      }

      int retries = 0;
      long currentTime = 0L;
      long finalTime = 0L;

      if (((lockMode & 0x100000) != 0) && (portNumber != null)) {
        double dbl_sec = portNumber.toDouble();
        currentTime = System.currentTimeMillis();
        finalTime = currentTime + (long) (dbl_sec * 1000.0D);
      }
      long lockNumber = 0L;
      if (locking) {
        lockNumber = getLockPosition();

        boolean again = false;
        do {
          if (this.lockRecord.lock(lockNumber, getTotalRecordSize())) {
            boolean status = read(target);
            if (isInput()) {
              this.lockRecord.unlock(lockNumber);
              return status;
            }
            if (isOK()) {
              if (lockingSingle()) {
                return status;
              }
              if ((lockMode & 0x200000) != 0) {
                this.lockRecord.unlock(lockNumber);
                return status;
              }
              if ((lockingManual()) && ((lockMode & 0x1000000) == 0)) {
                this.lockRecord.unlock(lockNumber);
                return status;
              }
              return status;
            }
            if (lockingSingle()) {
              return status;
            }
            if ((lockMode & 0x200000) != 0) {
              return status;
            }
            this.lockRecord.unlock(lockNumber);
            return status;
          }

          again = false;
          if ((lockMode & 0x2000000) != 0) {
            retries++;
            if ((portNumber == null) || (retries < portNumber.toInt())) {
              try {
                Thread.sleep(500L);
              } catch (Exception e) {
              }
              again = true;
            }
          } else if (((lockMode & 0x100000) != 0) && (System.currentTimeMillis() < finalTime)) {
            try {
              Thread.sleep(500L);
            } catch (Exception e) {
            }
            if (System.currentTimeMillis() < finalTime) again = true;
          }
        } while (again);

        iostatus(-99);
      }
    } catch (Throwable t) {
      iostatus(-98);
      return false;
    }
    return false;
  }

  @SuppressWarnings("unused")
  public boolean read(String filename, Variable relativeKey, Variable extraKey, Variable target) {
    return read(target);
  }

  /**
   * Keyed read; sequential access becomes readNext. Otherwise the result is true only for the
   * invalid-key codes -20 to -29, so an at-end code such as -10 returns false.
   */
  @Override
  public boolean read(Variable target) {
    if (this.noOps) {
      if (!"NUL".equals(getFilename()) && !"/dev/null".equals(getFilename())) {
        iostatus(0);
        return true;
      }
      iostatus(-10);
      return true;
    }

    try {
      // The status is cleared first, so a stale value cannot survive a path that does not set one.
      iostatus(0);
      if (isSequential()) {
        return readNext(target);
      }
      int returnCode = inner_read(target);
      iostatus(returnCode);
      if (returnCode <= -10) this.readSize = -1;
      return isinvalidkey(returnCode);
    } catch (Throwable t) {
      iostatus(-98);
    }
    return false;
  }

  @SuppressWarnings("unused")
  public boolean rewrite(
          String filename, Variable relativeKey, Variable extraKey, Variable source, int lockMode, Numeric portNumber) {
    return rewrite(source, lockMode, portNumber);
  }

  /**
   * Locking rewrite; the lock number and retries work as in the reads.
   */
  public boolean rewrite(Variable source, int lockMode, Numeric portNumber) {
    if (this.noOps) {
      iostatus(0);
      return true;
    }
    try {
      boolean locking =
              (((lockingAutomatic()) && ((lockMode & 0x400000) == 0))
                      || ((lockingManual()) && ((lockMode & 0x1000000) != 0)));
      if (!locking) {
        return rewrite(source);
      }
      int retries = 0;
      long currentTime = 0L;
      long finalTime = 0L;
      if (((lockMode & 0x100000) != 0) && (portNumber != null)) {
        double dbl_sec = portNumber.toDouble();
        currentTime = System.currentTimeMillis();
        finalTime = currentTime + (long) (dbl_sec * 1000.0D);
      }
      long lockNumber = 0L;
      if (locking) {
        lockNumber = getLockPosition();
        boolean again = false;
        do {
          if (this.lockRecord.lock(lockNumber, getTotalRecordSize())) {
            boolean status = rewrite(source);
            // Only a good rewrite can release the lock. It is kept under multiple locking without
            // bit 0x200000, with bit 0x1000000, or under single locking, and released in every
            // other case. A failed rewrite returns with the lock still held.
            if (isOK()) {
              if (((lockingMultiple()) && ((lockMode & 0x200000) == 0)) || ((lockMode & 0x1000000) != 0));
              else if (lockingSingle());
              else {
                this.lockRecord.unlock(lockNumber);
              }
            }

            return status;
          }

          again = false;
          if ((lockMode & 0x2000000) != 0) {
            retries++;
            // continue inside this do-while jumps to the loop test with again still false, so
            // reaching the attempt limit or the deadline ends the loop.
            if ((portNumber != null) && (retries >= portNumber.toInt())) continue;
            try {
              Thread.sleep(500L);
            } catch (Exception e) {
            }
            again = true;
            continue;
          }
          if ((lockMode & 0x100000) != 0) {
            if (System.currentTimeMillis() >= finalTime) continue;
            try {
              Thread.sleep(500L);
            } catch (Exception e) {
            }
            if (System.currentTimeMillis() < finalTime) again = true;
          }
        } while (again);
        iostatus(-99);
      }
    } catch (Throwable t) {
      iostatus(-98);
      return false;
    }
    return false;
  }

  @SuppressWarnings("unused")
  public boolean write(
          String filename, Variable relativeKey, Variable extraKey, Variable source, int lockMode, Numeric portNumber) {
    return write(source, lockMode, portNumber);
  }

  /**
   * Locking write with the same lock and retry rules.
   */
  public boolean write(Variable source, int lockMode, Numeric portNumber) {
    if (this.noOps) {
      iostatus(0);
      return true;
    }
    try {
      boolean locking =
              (((lockingAutomatic()) && ((lockMode & 0x400000) == 0))
              || ((lockingManual()) && ((lockMode & 0x1000000) != 0)));
      if (!locking) {
        return write(source);
      }
      int retries = 0;
      long currentTime = 0L;
      long finalTime = 0L;
      if (((lockMode & 0x100000) != 0) && (portNumber != null)) {
        double dbl_sec = portNumber.toDouble();
        currentTime = System.currentTimeMillis();
        finalTime = currentTime + (long) (dbl_sec * 1000.0D);
      }
      long lockNumber = 0L;
      if (locking) {
        lockNumber = getLockPosition();

        boolean again = false;
        do {
          if (this.lockRecord.lock(lockNumber, getTotalRecordSize())) {
            boolean status = write(source);

            // The lock is kept under single locking or with bit 0x1000000, and released otherwise,
            // whatever the write's outcome.
            if (lockingSingle());
            else if ((lockMode & 0x1000000) != 0);
            else {
              this.lockRecord.unlock(lockNumber);
            }
            return status;
          }

          again = false;
          if ((lockMode & 0x2000000) != 0) {
            retries++;
            if ((portNumber == null) || (retries < portNumber.toInt())) {
              try {
                Thread.sleep(500L);
              } catch (Exception e) {
              }
              again = true;
            }
          } else if (((lockMode & 0x100000) != 0) && (System.currentTimeMillis() < finalTime)) {
            try {
              Thread.sleep(500L);
            } catch (Exception e) {
            }
            if (System.currentTimeMillis() < finalTime) again = true;
          }
        } while (again);
        iostatus(-99);
      }
    } catch (Throwable t) {
      iostatus(-98);
      return false;
    }
    return false;
  }

  @SuppressWarnings("unused")
  public boolean delete(String filename, Variable key1, int lockMode, Numeric portNumber) {
    return delete(lockMode, portNumber);
  }

  /**
   * Locking delete; the lock is released straight after the delete in every case.
   */
  public boolean delete(int lockMode, Numeric portNumber) {
    if (this.noOps) {
      iostatus(0);
      return true;
    }
    try {
      boolean locking =
              (((lockingAutomatic()) && ((lockMode & 0x400000) == 0))
                      || ((lockingManual()) && ((lockMode & 0x1000000) != 0)));
      if (!locking) {
        return delete();
      }
      int retries = 0;
      long currentTime = 0L;
      long finalTime = 0L;
      if (((lockMode & 0x100000) != 0) && (portNumber != null)) {
        double dbl_sec = portNumber.toDouble();
        currentTime = System.currentTimeMillis();
        finalTime = currentTime + (long) (dbl_sec * 1000.0D);
      }
      long lockNumber = 0L;
      if (locking) {
        lockNumber = getLockPosition();

        boolean again = false;
        do {
          if (this.lockRecord.lock(lockNumber, getTotalRecordSize())) {
            boolean status = delete();
            this.lockRecord.unlock(lockNumber);
            return status;
          }

          again = false;
          if ((lockMode & 0x2000000) != 0) {
            retries++;
            if ((portNumber == null) || (retries < portNumber.toInt())) {
              try {
                Thread.sleep(500L);
              } catch (Exception e) {
              }
              again = true;
            }
          } else if (((lockMode & 0x100000) != 0) && (System.currentTimeMillis() < finalTime)) {
            try {
              Thread.sleep(500L);
            } catch (Exception e) {
            }
            if (System.currentTimeMillis() < finalTime) again = true;
          }
        } while (again);
        iostatus(-99);
      }
    } catch (Throwable t) {
      iostatus(-98);
      return false;
    }
    return false;
  }

  @SuppressWarnings("unused")
  public boolean write(String filename, Variable relativeKey, Variable extraKey, Variable source) {
    // filename is ignored
    return write(source);
  }

  /**
   * Plain write. The result is true only for the invalid-key codes -20 to -29, such as -22 for an
   * occupied slot.
   */
  @Override
  public boolean write(Variable source) {
    if (this.noOps) {
      iostatus(0);
      return true;
    }
    try {
      // Pending changes in the variable are pushed to memory first, because the record bytes are
      // copied from memory.
      source.flushToMemory();
      iostatus(0);
      int returnCode = inner_write(source);
      iostatus(returnCode);
      // A write ends any current record, so a sequential rewrite afterwards needs a fresh read.
      this.readSize = -1;
      return isinvalidkey(returnCode);
    } catch (Throwable t) {
      iostatus(-98);
    }
    return false;
  }

  @SuppressWarnings("unused")
  public boolean rewrite(String filename, Variable relativeKey, Variable extraKey, Variable source) {
    // filename is ignored
    return rewrite(source);
  }

  /**
   * Plain rewrite with the same flush step and result convention as write.
   */
  public boolean rewrite(Variable source) {
    if (this.noOps) {
      iostatus(0);
      return true;
    }
    try {
      source.flushToMemory();
      iostatus(0);
      int returnCode = inner_rewrite(source);
      iostatus(returnCode);
      this.readSize = -1;
      return isinvalidkey(returnCode);
    } catch (Throwable t) {
      iostatus(-98);
    }
    return false;
  }

  @SuppressWarnings("unused")
  public boolean delete(String filename, Variable recordKey) {
    return delete();
  }

  /**
   * The result is true when inner_delete returned neither 0 nor -10.
   */
  public boolean delete() {
    if (this.noOps) {
      iostatus(0);
      return true;
    }
    try {
      iostatus(0);
      this.readSize = -1;
      int returnCode = inner_delete();
      iostatus(returnCode);
      return (returnCode != 0) && (returnCode != -10);
    } catch (Throwable t) {
      iostatus(-98);
    }
    return false;
  }

  /**
   * Runs inner_undelete on the slot at the current position, with the same status handling and
   * result convention as delete.
   */
  public boolean undelete() {
    try {
      iostatus(0);
      this.readSize = -1;
      int returnCode = inner_undelete();
      iostatus(returnCode);
      return (returnCode != 0) && (returnCode != -10);
    } catch (Throwable t) {
      iostatus(-98);
    }
    return false;
  }

  /**
   * Reads into a temporary buffer and copies it into the variable's memory at its address, but
   * only when the read returned a positive count. The raw result, a count or a negative code, is
   * returned.
   */
  private int privateRead(smartFile file, Variable var, int max) {
    byte[] buf = new byte[max <= 0 ? var.getSize() : max];
    int x = file.read(buf, 0, max);
    if (x > 0) {
      var.getMemory().copy(buf, 0, var.getAddress(), max > x ? max : x);
    }
    return x;
  }

  /**
   * Copies size bytes from the variable's memory and writes them at the current file position.
   */
  private int privateWrite(smartFile file, Variable var, int size) {
    byte[] buf = new byte[size];
    var.getMemory().copy(var.getAddress(), buf, 0, size);
    return file.write(buf, 0, size);
  }

  /**
   * Reads the next live slot. Deleted and never-written slots, which isDeleted reports as status
   * 23, are skipped; any other failure ends the scan with its code. Returns 0, -4 for a short
   * read, -14 past the key's capacity, or a negative status.
   */
  public int inner_readNext(Variable target) {
    // The read length comes from dependingOn, then maximum, then the target's own length.
    this.readSize = (this.dependingOn != null ? this.dependingOn.toInt() : this.maximum);
    if (this.readSize <= 0) this.readSize = target.length();
    // after READ PREVIOUS, continue from the record following the current key
    if (getLastOp() == LastOp.READPREV) this.readRecord = (this.relativeKey.toLong() + 1L);
    boolean firstCheck = true;
    for (; ; ) {
      // The first pass only moves a cursor of 0 to 1, so right after open the scan starts at slot
      // 1. After a read, which leaves readRecord one past the record, it starts at the following
      // slot. Later passes step forward one slot each.
      if (!firstCheck) this.readRecord += 1L; else {
        firstCheck = false;
        if (this.readRecord == 0L) this.readRecord += 1L;
      }
      // Beyond the key's capacity the read reports 14, which useAtEnd treats as at end.
      if (this.readRecord > this.maxDigitsInKey) return -14;
      int returnCode = positionStatus(this.readRecord);
      if (returnCode != 0) {
        updateRelativeKey();
        iostatus(returnCode);
        return returnCode;
      }
      // isDeletedErrorTrue sets status 23 for empty slots, and only that status continues the
      // scan. A failed status read, such as one returning -10, stops it with that status.
      if (!isDeletedErrorTrue()) break;
      if (priorError() != 23) break;
    }
    // The slot number goes into the relative key even when the scan ended on an error status.
    updateRelativeKey();
    int returnCode = priorError();
    if (returnCode != 0) return -returnCode;
    // Variable records read their own length from the slot. A failure returns its negative code
    // and clears readSize.
    if (variable()) {
      this.readSize = getLength();
      if (this.readSize < 0) {
        returnCode = this.readSize;
        iostatus(returnCode);
        this.readSize = -1;
        return returnCode;
      }
    }
    positionData(this.readRecord);
    target.prepareMemoryForWrite();
    // Reads under a shared lock covering the data range that starts at positionValue.
    int mylock = this.file.readLock(this.positionValue, this.readSize);
    returnCode = privateRead(this.file, target, this.readSize);
    this.file.readUnlock(mylock);
    // Leaves the cursor one past the record read. READNEXT is recorded only once a read was
    // attempted.
    this.readRecord += 1L;
    setLastOp(LastOp.READNEXT);
    if (this.dependingOn != null) {
      this.dependingOn.move(this.readSize);
    }
    // A partial record becomes -4 (status 04), except on line-sequential files; any byte count
    // becomes 0.
    if ((returnCode > 0) && (returnCode != this.readSize) && (!this.file.isLineSequential()))
      returnCode = -4;
    if (returnCode >= 0) returnCode = 0;
    return returnCode;
  }

  /**
   * Mirror of inner_readNext that scans downward and reports -10 once the cursor drops below
   * STARTING_RECORD. With the first slot at 1, a READ PREVIOUS straight after open finds the
   * cursor at 0 and gives -10 without reading.
   */
  public int inner_readPrevious(Variable target) {
    this.readSize = (this.dependingOn != null ? this.dependingOn.toInt() : this.maximum);
    if (this.readSize <= 0) this.readSize = target.length();
    // After READ NEXT the cursor is one past the current record, so restarting at the key minus
    // one moves to the record before it. Example: after a READ NEXT that left key 5, slot 4 is
    // read.
    if (getLastOp() == LastOp.READNEXT) this.readRecord = (this.relativeKey.toLong() - 1L);
    boolean firstCheck = true;
    for (; ; ) {
      if (!firstCheck) this.readRecord -= 1L; else {
        firstCheck = false;
      }
      if (this.readRecord < this.STARTING_RECORD) return -10;
      int returnCode = positionStatus(this.readRecord);
      if (returnCode != 0) {
        updateRelativeKey();
        iostatus(returnCode);
        return returnCode;
      }
      if (!isDeletedErrorTrue()) break;
      if (priorError() != 23) break;
    }
    updateRelativeKey();
    int returnCode = priorError();
    if (returnCode != 0) return -returnCode;
    if (variable()) {
      this.readSize = getLength();
      if (this.readSize < 0) {
        returnCode = this.readSize;
        iostatus(returnCode);
        this.readSize = -1;
        return returnCode;
      }
    }
    positionData(this.readRecord);
    target.prepareMemoryForWrite();
    int mylock = this.file.readLock(this.positionValue, this.readSize);
    returnCode = privateRead(this.file, target, this.readSize);
    this.file.readUnlock(mylock);
    // Leaves the cursor one below the record read, which is where the next readPrevious expects
    // it.
    this.readRecord -= 1L;
    setLastOp(LastOp.READPREV);
    if (this.dependingOn != null) {
      this.dependingOn.move(this.readSize);
    }
    if ((returnCode > 0) && (returnCode != this.readSize) && (!this.file.isLineSequential()))
      returnCode = -4;
    if (returnCode >= 0) returnCode = 0;
    return returnCode;
  }

  /**
   * Returns the current slot's record length and also stores it in readSize; the result is
   * negative when the read fails.
   */
  public int getLength() {
    positionLength();
    if (this.microfocus) {
      // Fixed microfocus and acucobol slots carry no length field, so maximum is the answer.
      if (fixed()) return this.maximum;

      int size = MF_prefixSize();
      byte[] varsize = new byte[size];

      int mylock = this.file.readLock(this.positionValue, varsize.length);
      int returnCode = this.file.read(varsize, 0, varsize.length);
      this.file.readUnlock(mylock);

      if (returnCode < 0) {
        iostatus(returnCode);
        this.readSize = -1;
        return returnCode;
      }
      // The prefix keeps the length in its low 12 or 28 bits, dropping the flag nibble the writers
      // set. Bytes 0x41 0x2C give (1 << 8 | 44) = 300.
      if (size == 2) {
        this.readSize =
                (((varsize[0] & 0xF) << 8 | varsize[1] & 0xFF) & 0xFFF);
      } else if (size == 4) {
        this.readSize =
                (((varsize[0] & 0xF) << 24 | (varsize[1] & 0xFF) << 16 | (varsize[2] & 0xFF) << 8 | varsize[3] & 0xFF) & 0xFFFFFFF);
      }
      return this.readSize;
    }
    // acucobol stores a 2-byte big-endian length, also masked to 12 bits.
    if (this.acucobol) {
      if (fixed()) return this.maximum;

      byte[] varsize = new byte[2];
      int mylock = this.file.readLock(this.positionValue, varsize.length);
      int returnCode = this.file.read(varsize, 0, varsize.length);
      this.file.readUnlock(mylock);

      if (returnCode < 0) {
        iostatus(returnCode);
        this.readSize = -1;
        return returnCode;
      }
      this.readSize =
              (((varsize[0] & 0xF) << 8 | varsize[1] & 0xFF) & 0xFFF);
      return this.readSize;
    }

    // Native slots carry a 4-byte little-endian length right after the status byte.
    byte[] varsize = new byte[4];
    int mylock = this.file.readLock(this.positionValue, varsize.length + this.readSize);
    int returnCode = this.file.read(varsize, 0, varsize.length);
    this.file.readUnlock(mylock);
    if (returnCode < 0) {
      iostatus(returnCode);
      this.readSize = -1;
      return returnCode;
    }
    this.readSize = bytesToInt(varsize);
    return this.readSize;
  }

  /**
   * Reads the record at getPosition(), which is the relative key in random and dynamic access.
   * Returns 0, -4 for a short read, -23 for a missing or deleted slot, or another negative status.
   */
  public int inner_read(Variable target) {
    int mylock = 0;
    // acucobol has no status byte, so existence is judged from the data itself: a failed length or
    // data read, or a record of all zero bytes, counts as missing with -23.
    if (this.acucobol) {
      Memory memory = target.getMemory();
      int address = target.getAddress();
      boolean deleted = false;
      if (this.readRecord > this.maxDigitsInKey) {
        int returnCode = -14;
        iostatus(-14);
        return returnCode;
      }
      this.file.clearReadError();
      if (variable()) {
        this.readSize = getLength();
        if (this.readSize < 0) {
          int returnCode;
          iostatus(returnCode = this.readSize);
          this.readSize = -1;
          returnCode = -23;
          return -23;
        }
      } else {
        this.readSize = (this.dependingOn != null ? this.dependingOn.toInt() : this.maximum);
        if (this.readSize <= 0) this.readSize = target.length();
      }

      int returnCode = positionData();
      if (returnCode < 0) {
        updateRelativeKey();
        returnCode = -23;
        iostatus(-23);
        return returnCode;
      }
      target.prepareMemoryForWrite();
      returnCode = privateRead(this.file, target, this.readSize);
      if (returnCode <= 0) {
        updateRelativeKey();
        returnCode = -23;
        iostatus(returnCode);
        return returnCode;
      }
      // A slot full of zeros is what inner_delete leaves under acucobol, so it reads as deleted.
      deleted = true;
      for (int i = 0; i < returnCode; i++) {
        if (memory.getByte(address + i) != 0) {
          deleted = false;
          break;
        }
      }
      if (deleted) {
        returnCode = -23;
        iostatus(returnCode);
        return returnCode;
      }
      updateRelativeKey();
      returnCode = priorError();
      if (returnCode != 0) return -returnCode;
      if (this.dependingOn != null) {
        this.dependingOn.move(this.readSize);
      }
      if ((returnCode > 0) && (returnCode != this.readSize)) returnCode = -4;
      if (returnCode >= 0) returnCode = 0;
      return returnCode;
    }
    boolean redo = false;
    this.file.clearReadError();
    // In the other layouts the status byte is checked first, so a failed seek returns before any
    // data is read.
    int returnCode = positionStatus();
    if (returnCode != 0) {
      return returnCode;
    }
    this.readSize = (this.dependingOn != null ? this.dependingOn.toInt() : this.maximum);
    if (this.readSize <= 0) this.readSize = target.length();
    this.file.clearReadError();
    // A deleted or never-written slot gives -23. The one exception is status 46 from the status
    // check, which is cleared so the read goes ahead.
    if (isDeletedErrorTrue()) {
      if (priorError() != 46) {
        returnCode = priorError();
        return -23;
      }
      this.file.clearReadError();
      iostatus(0);
      this.file.clearReadError();
    }
    target.prepareMemoryForWrite();
    // The data read repeats as long as it returns -46, clearing the read error each time; for
    // variable records the length is re-read on each pass.
    do {
      this.file.clearReadError();
      if (variable()) {
        this.readSize = getLength();
        if (this.readSize < 0) {
          iostatus(returnCode = this.readSize);
          this.readSize = -1;
          return returnCode;
        }
      }

      positionData();
      mylock = this.file.readLock(this.positionValue, this.readSize);
      returnCode = privateRead(this.file, target, this.readSize);
      this.file.readUnlock(mylock);

      if (this.dependingOn != null) {
        this.dependingOn.move(this.readSize);
      }
      redo = false;
      if (returnCode == -46) {
        this.file.clearReadError();
        redo = true;
        iostatus(0);
      }
    } while (redo);

    // Same short-read rule as readNext; the final code is also stored as the status.
    if ((returnCode > 0) && (returnCode != this.readSize) && (!this.file.isLineSequential()))
      returnCode = -4;
    if (returnCode >= 0) returnCode = 0;
    iostatus(returnCode);
    return returnCode;
  }

  /**
   * Writes a record into the slot after the cursor (sequential access) or at the relative key
   * (random and dynamic access), laying out length, data, padding and status in the file's layout.
   * Returns -48 when not writable, -22 when the slot holds a live record, or the result of the
   * last write.
   */
  public int inner_write(Variable source) {
    setLastOp(LastOp.WRITE);

    if (!isWritable()) return -48;
    this.file.clearReadError();
    // The increment matters only in sequential access, where getPosition returns readRecord; with
    // a key, positionStatus resets readRecord to the key value.
    this.readRecord += 1L;
    int returnCode = positionStatus();
    // -10 from the seek is tolerated here and at the later seeks.
    if ((returnCode != 0) && (returnCode != -10)) {
      iostatus(returnCode);
      return returnCode;
    }
    // isDeletedErrorFalse inspects the target slot and sets keyalreadypresent for a live record;
    // its boolean is not needed.
    isDeletedErrorFalse();
    if (this.keyalreadypresent) return -22;
    // In sequential access this is how the caller learns which slot was written.
    updateRelativeKey();

    // Length precedence: dependingOn, then the source's length, then maximum when that length is
    // not positive.
    this.size = source.length();
    if (this.dependingOn != null) this.size = this.dependingOn.toInt(); else if (this.size <= 0) this.size = this.maximum;
    int mylock;
    int statusSize;
    int result;
    if (this.microfocus) {
      // A fixed microfocus slot gets the data, space padding up to maximum, then the status bytes
      // at positionStatus.
      if (fixed()) {
        returnCode = positionData();
        if ((returnCode != 0) && (returnCode != -10)) {
          iostatus(returnCode);
          return returnCode;
        }

        statusSize = MF_statusSize();
        mylock = this.file.writeLock(this.positionValue, statusSize + this.size);

        result = privateWrite(this.file, source, this.size);

        // Short records are padded with spaces in chunks of at most 80; size 30 with maximum 200
        // writes 80, 80 and then 10 spaces.
        if (this.size < this.maximum) {
          int pad = this.maximum - this.size;
          while (pad > 0) {
            if (pad > 80) {
              result = this.file.write(spaces, 0, 80);
              pad -= 80;
              continue;
            }
            result = this.file.write(spaces, 0, pad);
            pad = 0;
          }
        }

        // A live record ends in LF, or CR LF when the status is two bytes; inner_delete writes 0
        // into the last byte instead.
        byte[] status = new byte[statusSize];
        if (statusSize == 1) {
          status[0] = 10;
        } else {
          status[0] = 13;
          status[1] = 10;
        }
        positionStatus();
        int result2 = this.file.write(status, 0, status.length);

        this.file.writeUnlock(mylock);
        // The result of the data or padding write takes precedence over that of the status write.
        if (result < 0) return result;
        if (result2 < 0) return result2;
        return result;
      }
      // A variable microfocus slot gets the length prefix at the slot start, the data after it,
      // and the status after maximum data bytes; unused data bytes are not padded.
      returnCode = positionLength();
      if ((returnCode != 0) && (returnCode != -10)) {
        iostatus(returnCode);
        return returnCode;
      }

      int prefixSize = MF_prefixSize();
      statusSize = MF_statusSize();
      this.file.writeLock(this.positionValue, statusSize + prefixSize + this.size);

      byte[] prefix = new byte[prefixSize];
      // The first prefix byte carries 64 plus the top bits of the length: 300 becomes 0x41 0x2C,
      // and with a 4-byte prefix 5000 becomes 0x40 0x00 0x13 0x88.
      if (prefixSize == 2) {
        prefix[0] =
                (byte)
                        (64 | this.size >> 8 & 0xF);
        prefix[1] = (byte) (this.size & 0xFF);
      } else {
        prefix[0] =
                (byte)
                        (64 | this.size >> 24 & 0xF);
        prefix[1] = (byte) (this.size >> 16 & 0xFF);
        prefix[2] = (byte) (this.size >> 8 & 0xFF);
        prefix[3] = (byte) (this.size & 0xFF);
      }
      int result1 = this.file.write(prefix, 0, prefix.length);

      byte[] status = new byte[statusSize];
      if (statusSize == 1) {
        status[0] = 10;
      } else {
        status[0] = 13;
        status[1] = 10;
      }

      positionData();
      int result2 = privateWrite(this.file, source, this.size);

      positionStatus();
      result = this.file.write(status, 0, status.length);
      // Errors are reported in slot order, prefix first and then data; otherwise the status
      // write's result is returned.
      if (result1 < 0) {
        iostatus(result1);
        return result1;
      }
      if (result2 < 0) {
        iostatus(result2);
        return result2;
      }
      return result;
    }

    // An acucobol slot gets an optional 2-byte big-endian length, then the data padded with
    // spaces. There is no status byte, so any non-zero content marks the slot as present.
    if (this.acucobol) {
      int size0 = 0;
      returnCode = position();
      if ((returnCode != 0) && (returnCode != -10)) {
        iostatus(returnCode);
        return returnCode;
      }
      size0 = 0;
      if (variable()) {
        size0 += 2;
      }
      mylock = this.file.writeLock(this.positionValue, size0 + this.size);
      if ((returnCode != 0) && (returnCode != -10)) {
        this.file.writeUnlock(mylock);
        iostatus(returnCode);
        return returnCode;
      }
      if (variable()) {
        byte[] prefix = shortToBytes(this.size);
        returnCode = this.file.write(prefix, 0, 2);
        // A -9 result from the prefix write is treated as success.
        if (returnCode == -9) returnCode = 0;
      }
      result = privateWrite(this.file, source, this.size);
      // Padding runs only after a successful data write, and the last padding write's result is
      // what gets returned.
      if ((result >= 0) && (this.size < this.maximum)) {
        int pad = this.maximum - this.size;
        while (pad > 0) {
          if (pad > 80) {
            result = this.file.write(spaces, 0, 80);
            pad -= 80;
          } else {
            result = this.file.write(spaces, 0, pad);
            pad = 0;
          }
        }
      }
      this.file.writeUnlock(mylock);
      return result;
    }

    // A native slot gets its status byte, an optional 4-byte little-endian length, then the data
    // with no padding. No seek is made between these writes, so they land back to back as the file
    // position advances.
    returnCode = position();
    if ((returnCode != 0) && (returnCode != -10)) {
      iostatus(returnCode);
      return returnCode;
    }
    mylock = this.file.writeLock(this.positionValue, 4 + this.size);
    // inner_undelete writes STATUS_VALID into the status byte, which in the native layout is the
    // slot's first byte, and then restores the cursor.
    returnCode = inner_undelete();
    if ((returnCode != 0) && (returnCode != -10)) {
      this.file.writeUnlock(mylock);
      iostatus(returnCode);
      return returnCode;
    }
    if (variable()) {
      byte[] prefix = intToBytes(this.size);
      returnCode = this.file.write(prefix, 0, 4);
      if (returnCode == -9) returnCode = 0;
    }
    result = privateWrite(this.file, source, this.size);
    this.file.writeUnlock(mylock);
    return result;
  }

  /**
   * Replaces a record. With random or dynamic access and a key, the slot is found from the key. In
   * sequential access a prior read is required (-43) and the writes follow the cursor state that
   * read left. Both forms need an I/O open (-49). Returns a write result or a negative status.
   */
  public int inner_rewrite(Variable source) {
    int lockHandle;
    setLastOp(LastOp.REWRITE);
    if ((!isSequential()) && (this.relativeKey != null)) {
      if (!isIO()) return -49;
      // Each keyed branch restores this cursor before returning its write results, so a later
      // sequential read continues from where it was.
      long restoreReadRecordPosition = this.readRecord;
      this.readRecord += 1L;
      int returnCode = position();
      if ((returnCode != 0) && (returnCode != -10)) {
        iostatus(returnCode);
        return returnCode;
      }
      updateRelativeKey();

      if (this.microfocus) {
        // Keyed microfocus rewrite. A fixed slot gets data then status, without padding; a
        // variable slot gets prefix, status and data, each written after its own seek.
        this.size = source.length();
        if (this.dependingOn != null) this.size = this.dependingOn.toInt(); else if (this.size <= 0) this.size = this.maximum;
        int mylock;
        int result2;
        if (fixed()) {
          int statusSize = MF_statusSize();
          positionData();
          mylock = this.file.writeLock(this.positionValue, statusSize + this.size);
          int result = privateWrite(this.file, source, this.size);
          byte[] status = new byte[statusSize];
          if (statusSize == 1) {
            status[0] = 10;
          } else {
            status[0] = 13;
            status[1] = 10;
          }
          positionStatus();
          int result1 = this.file.write(status, 0, status.length);
          this.file.writeUnlock(mylock);

          this.readRecord = restoreReadRecordPosition;

          if (result < 0) return result;
          if (result1 < 0) return result1;
          return result;
        }

        int prefixSize = MF_prefixSize();
        int statusSize = MF_statusSize();
        mylock = this.file.writeLock(this.positionValue, statusSize + prefixSize + this.size);

        byte[] prefix = new byte[prefixSize];
        if (prefixSize == 2) {
          prefix[0] =
                  (byte)
                          (64 | this.size >> 8 & 0xF);
          prefix[1] = (byte) (this.size & 0xFF);
        } else {
          prefix[0] =
                  (byte)
                          (64 | this.size >> 24 & 0xF);
          prefix[1] = (byte) (this.size >> 16 & 0xFF);
          prefix[2] = (byte) (this.size >> 8 & 0xFF);
          prefix[3] = (byte) (this.size & 0xFF);
        }
        positionLength();
        int result1 = this.file.write(prefix, 0, prefix.length);

        byte[] status = new byte[statusSize];
        if (statusSize == 1) {
          status[0] = 10;
        } else {
          status[0] = 13;
          status[1] = 10;
        }
        positionStatus();
        result2 = this.file.write(status, 0, status.length);

        positionData();
        int result = privateWrite(this.file, source, this.size);
        this.readRecord = restoreReadRecordPosition;
        if (result1 < 0) {
          iostatus(result1);
          return result1;
        }
        if (result2 < 0) {
          iostatus(result2);
          return result2;
        }
        return result;
      }

      // Keyed acucobol rewrite: an optional short length at the slot start, then data and space
      // padding. Errors from the prefix and the data are reported ahead of the padding result.
      if (this.acucobol) {
        this.size = source.length();
        if (this.dependingOn != null) this.size = this.dependingOn.toInt(); else if (this.size <= 0) this.size = this.maximum;
        positionLength();
        int size0 = 0;
        if (variable()) {
          size0 += 2;
        }
        lockHandle = this.file.writeLock(this.positionValue, size0 + this.size);
        int result1 = 0;
        if (variable()) {
          byte[] prefix = shortToBytes(this.size);
          result1 = this.file.write(prefix, 0, prefix.length);
        }
        positionData();
        int result2 = privateWrite(this.file, source, this.size);
        this.readRecord = restoreReadRecordPosition;
        int result = result2;
        if ((result >= 0) && (this.size < this.maximum)) {
          int pad = this.maximum - this.size;
          while (pad > 0) {
            if (pad > 80) {
              result = this.file.write(spaces, 0, 80);
              pad -= 80;
            } else {
              result = this.file.write(spaces, 0, pad);
              pad = 0;
            }
          }
        }

        if (result1 < 0) {
          iostatus(result1);
          return result1;
        }
        if (result2 < 0) {
          iostatus(result2);
          return result2;
        }
        iostatus(result);
        this.file.writeUnlock(lockHandle);
        return result2;
      }

      // Keyed native rewrite. The status byte is set to valid first, so rewriting a deleted slot
      // makes it live again; the length and data follow.
      returnCode = inner_undelete();
      if ((returnCode != 0) && (returnCode != -10)) {
        iostatus(returnCode);
        return returnCode;
      }
      this.size = source.length();
      if (this.dependingOn != null) this.size = this.dependingOn.toInt(); else if (this.size <= 0) this.size = this.maximum;
      // The length write follows the status byte just written, with no seek in between; the lock
      // range starts at positionValue, the slot start.
      if (variable()) {
        byte[] result = intToBytes(this.size);

        lockHandle = this.file.writeLock(this.positionValue, 4);
        returnCode = this.file.write(result, 0, 4);
        this.file.writeUnlock(lockHandle);
        if (returnCode == -9) returnCode = 0;
      }

      lockHandle = this.file.writeLock(this.positionValue, this.size + 4);
      int result = privateWrite(this.file, source, this.size);
      this.file.writeUnlock(lockHandle);
      this.readRecord = restoreReadRecordPosition;
      return result;
    }
    // A sequential rewrite requires a preceding successful read, which leaves readSize at
    // something other than -1.
    if (this.readSize == -1) return -43;
    if (!isIO()) return -49;
    this.size = source.length();
    if (this.dependingOn != null) this.size = this.dependingOn.toInt(); else if (this.size <= 0) this.size = this.maximum;
    // Sequential microfocus fixed rewrite: data padded with spaces, then the status bytes. A
    // failed seek before the data clears readSize and returns the error.
    if (this.microfocus) {
      if (fixed()) {
        int statusSize = MF_statusSize();

        lockHandle = this.file.writeLock(this.positionValue, statusSize + this.size);

        int returnCode = positionData();
        if (returnCode < 0) {
          this.file.writeUnlock(lockHandle);
          this.readSize = -1;
          iostatus(returnCode);
          return returnCode;
        }
        returnCode = privateWrite(this.file, source, this.size);
        if (this.size < this.maximum) {
          int pad = this.maximum - this.size;
          while (pad > 0) {
            if (pad > 80) {
              returnCode = this.file.write(spaces, 0, 80);
              pad -= 80;
            } else {
              returnCode = this.file.write(spaces, 0, pad);
              pad = 0;
            }
          }
        }

        byte[] status = new byte[statusSize];
        if (statusSize == 1) {
          status[0] = 10;
        } else {
          status[0] = 13;
          status[1] = 10;
        }

        returnCode = positionStatus();
        if (returnCode < 0) {
          this.file.writeUnlock(lockHandle);
          iostatus(returnCode);
          return returnCode;
        }
        int result1 = this.file.write(status, 0, status.length);
        this.file.writeUnlock(lockHandle);
        if (result1 < 0) {
          iostatus(result1);
          return result1;
        }
        // returnCode here is positionStatus's result, 0 on success, not a byte count.
        return returnCode;
      }
      // Sequential microfocus variable rewrite: prefix, data and status, positioned as in the
      // keyed form.
      positionLength();
      int prefixSize = MF_prefixSize();
      int statusSize = MF_statusSize();
      lockHandle = this.file.writeLock(this.positionValue, statusSize + prefixSize + this.size);

      byte[] prefix = new byte[prefixSize];
      if (prefixSize == 2) {
        prefix[0] =
                (byte)
                        (64 | this.size >> 8 & 0xF);
        prefix[1] = (byte) (this.size & 0xFF);
      } else {
        prefix[0] =
                (byte)
                        (64 | this.size >> 24 & 0xF);
        prefix[1] = (byte) (this.size >> 16 & 0xFF);
        prefix[2] = (byte) (this.size >> 8 & 0xFF);
        prefix[3] = (byte) (this.size & 0xFF);
      }
      int result1 = this.file.write(prefix, 0, prefix.length);

      byte[] status = new byte[statusSize];
      if (statusSize == 1) {
        status[0] = 10;
      } else {
        status[0] = 13;
        status[1] = 10;
      }
      positionData();
      int result2 = privateWrite(this.file, source, this.size);
      positionStatus();
      int result = this.file.write(status, 0, status.length);
      if (result1 < 0) {
        iostatus(result1);
        return result1;
      }
      if (result2 < 0) {
        iostatus(result2);
        return result2;
      }
      this.file.writeUnlock(lockHandle);
      return result;
    }
    // Sequential acucobol rewrite: the same byte sequence as the keyed acucobol rewrite.
    if (this.acucobol) {
      positionLength();
      int size0 = 0;
      if (variable()) {
        size0 += 2;
      }
      int mylock = this.file.writeLock(this.positionValue, size0 + this.size);
      int result1 = 0;
      if (variable()) {
        byte[] prefix = shortToBytes(this.size);
        result1 = this.file.write(prefix, 0, prefix.length);
      }
      positionData();
      int result2 = privateWrite(this.file, source, this.size);
      int result = result2;
      if ((result2 >= 0) && (this.size < this.maximum)) {
        int pad = this.maximum - this.size;
        while (pad > 0) {
          if (pad > 80) {
            result = this.file.write(spaces, 0, 80);
            pad -= 80;
          } else {
            result = this.file.write(spaces, 0, pad);
            pad = 0;
          }
        }
      }
      if (result1 < 0) {
        iostatus(result1);
        return result1;
      }
      if (result2 < 0) {
        iostatus(result2);
        return result2;
      }
      iostatus(result);
      this.file.writeUnlock(mylock);
      return result2;
    }

    // Sequential native rewrite. smartFile.backup() is called, and since no seek is made here, the
    // writes go wherever it leaves the file position. -90 or -48 from it become -49.
    int returnCode = this.file.backup();
    if (returnCode == -90) return -49;
    if (returnCode == -48) return -49;
    if (variable()) {
      byte[] result = intToBytes(this.size);

      int mylock = this.file.writeLock(this.positionValue, 4);
      returnCode = this.file.write(result, 0, 4);
      this.file.writeUnlock(mylock);
      if (returnCode == -9) returnCode = 0;
    }

    int mylock = this.file.writeLock(this.positionValue, this.size + 4);
    returnCode = privateWrite(this.file, source, this.size);
    this.file.writeUnlock(mylock);
    // A -48 from the data write becomes -44.
    if (returnCode == -48) returnCode = -44;
    return returnCode;
  }

  /**
   * Line advancing has no meaning for this file; each advance variant returns false.
   */
  @Override
  public boolean advance(int count) {
    return false;
  }

  @Override
  public boolean advance() {
    return false;
  }

  @Override
  public boolean advancePage() {
    return false;
  }

  /**
   * Deletion marks the slot rather than removing it. Acucobol overwrites the whole slot with zero
   * bytes, microfocus writes status 0 (CR 0 in the 2-byte form), and native writes status 1. Under
   * sequential access the target is the record last read, taken from the relative key or, without
   * one, from the slot before readRecord, because readNext has already moved readRecord past it.
   */
  public int inner_delete() {
    // DELETE is recorded first, so a following READ NEXT or READ PREVIOUS continues from the
    // cursor rather than from the key.
    setLastOp(LastOp.DELETE);
    int lockHandle;
    int returnCode;
    long restoreReadRecordPosition;
    int result;
    if (this.acucobol) {
      position();
      // The acucobol branch positions with position(), at the slot start for getPosition(), and
      // returns the write's byte count or error without restoring the cursor.
      byte[] x = new byte[getTotalRecordSize()];

      returnCode = this.file.write(x, 0, x.length);

      return returnCode;
    }
    // Saved so the delete leaves the sequential cursor where readNext put it.
    restoreReadRecordPosition = this.readRecord;
    if (isSequential())
      this.readRecord = (this.relativeKey != null) ? this.relativeKey.toLong() : this.readRecord - 1L;
    returnCode = positionStatus();

    // -10 from the seek is accepted, so the marker is still written.
    if ((returnCode != 0) && (returnCode != -10)) {
      this.readRecord = restoreReadRecordPosition;
      return returnCode;
    }
    if (this.microfocus) {
      int statusSize = MF_statusSize();
      lockHandle = this.file.writeLock(this.positionValue, statusSize);

      byte[] status = new byte[statusSize];
      if (statusSize == 1) {
        status[0] = 0;
      } else {
        status[0] = 13;
        status[1] = 0;
      }
      result = this.file.write(status);
      this.file.writeUnlock(lockHandle);
      this.readRecord = restoreReadRecordPosition;
      return result;
    }

    byte[] x = new byte[1];
    lockHandle = this.file.writeLock(this.positionValue, 1);
    x[0] = STATUS_DELETED;
    result = this.file.write(x);
    this.file.writeUnlock(lockHandle);
    this.readRecord = restoreReadRecordPosition;
    return result;
  }

  /**
   * Writes the live marker into the slot at getPosition() and restores the cursor. acucobol has no
   * marker, so it returns 0 at once.
   */
  public int inner_undelete() {
    long restoreReadRecordPosition;
    int mylock;
    byte[] status;
    int result;
    if (this.acucobol) {
      return 0;
    }
    // Clears the current record, so a sequential rewrite afterwards needs a fresh read.
    this.readSize = -1;

    restoreReadRecordPosition = this.readRecord;
    int returnCode = positionStatus();
    if ((returnCode != 0) && (returnCode != -10)) {
      this.readRecord = restoreReadRecordPosition;
      return returnCode;
    }
    if (this.microfocus) {
      int statusSize = MF_statusSize();
      mylock = this.file.writeLock(this.positionValue, statusSize);

      status = new byte[statusSize];
      if (statusSize == 1) {
        status[0] = 0;
      } else {
        status[0] = 13;
        status[1] = 0;
      }
      result = this.file.write(status);
      this.file.writeUnlock(mylock);
      this.readRecord = restoreReadRecordPosition;
      return result;
    }
    byte[] x = new byte[1];
    mylock = this.file.writeLock(this.positionValue, 1);

    // The native live marker, the value that isDeleted and start accept as present.
    x[0] = STATUS_VALID;
    result = this.file.write(x);
    this.file.writeUnlock(mylock);
    this.readRecord = restoreReadRecordPosition;
    return result;
  }

  /**
   * Target slot for keyed operations: the relative key, unless access is sequential or there is no
   * key, in which case the cursor.
   */
  public long getPosition() {
    return (this.relativeKey != null) && (!isSequential()) ? this.relativeKey.toLong()
            : this.readRecord;
  }

  /**
   * Lock identity for the record about to be used: header plus slot size times the key, or times
   * readRecord + 1 in sequential access. With a 12-byte header, 101-byte slots and key 5 this is
   * 12 + 505 = 517.
   */
  public long getLockPosition() {
    return getHeaderSize()
            + getTotalRecordSize()
            * (this.relativeKey != null && !isSequential() ? this.relativeKey.toLong()
            : this.readRecord + 1);
  }

  /**
   * The four no-argument helpers seek to getPosition(), each to its matching part of the slot.
   */
  public int position() {
    return position(getPosition());
  }

  public int positionStatus() {
    return positionStatus(getPosition());
  }

  public int positionData() {
    return positionData(getPosition());
  }

  public int positionLength() {
    return positionLength(getPosition());
  }

  /**
   * Slot size is maximum plus the per-record header, rounded up to the alignment only for variable
   * records. microfocus with a one-byte status, variable, maximum 100: 100 + 3 = 103, rounded up
   * to 104; the two-byte status gives 104 unchanged. Native fixed 100 is 101 and native variable
   * 100 is 105.
   */
  protected int getTotalRecordSize() {
    int length = this.maximum + getRecordHeaderSize();
    if ((this.alignment != 1) && (variable())) {
      int adjustment = (this.alignment - length % this.alignment);
      if (adjustment == this.alignment) adjustment = 0;
      length += adjustment;
    }
    return length;
  }

  /**
   * Seeks to a slot's first byte and sets the cursor to that slot, even when the answer is -24.
   * Native fixed 100, slot 3, first slot 1: 12 + 101 × 2 = 214. Positive seek results become 0.
   */
  public int position(long position) {
    this.readRecord = position;
    if (this.readRecord < this.STARTING_RECORD) return -24;
    long offset = getHeaderSize() + getTotalRecordSize() * (position - this.STARTING_RECORD);
    int returnCode = this.file.seek(offset);
    this.positionValue = offset;
    if (returnCode > 0) returnCode = 0;
    return returnCode;
  }

  /**
   * Seeks to the status, which is the slot start for native and acucobol but lies after the data
   * and any prefix for microfocus. microfocus fixed 100, slot 3: 202 + 100 = 302.
   */
  public int positionStatus(long position) {
    this.readRecord = position;
    if (this.readRecord < this.STARTING_RECORD) return -24;
    long offset = getHeaderSize() + getTotalRecordSize() * (position - this.STARTING_RECORD);
    if (this.microfocus) {
      if (fixed()) offset += this.maximum; else offset += (MF_prefixSize() + this.maximum);
    }
    int returnCode = this.file.seek(offset);
    this.positionValue = offset;
    if (returnCode > 0) returnCode = 0;
    return returnCode;
  }

  /**
   * Seeks to the data. It follows the prefix for variable microfocus or acucobol, and the status
   * byte plus any 4-byte length for native. Native variable 100, slot 3: 12 + 105 × 2 + 5 = 227.
   */
  public int positionData(long position) {
    this.readRecord = position;
    if (this.readRecord < this.STARTING_RECORD) return -24;
    long offset = getHeaderSize() + getTotalRecordSize() * (position - this.STARTING_RECORD);
    if (this.microfocus) {
      if (variable()) offset += MF_prefixSize();

    } else if (this.acucobol) {
      if (variable()) offset += 2L;
    } else {
      offset += 1L;
      if (variable()) offset += 4L;
    }
    int returnCode = this.file.seek(offset);
    this.positionValue = offset;
    if (returnCode > 0) returnCode = 0;
    return returnCode;
  }

  /**
   * Seeks to the length field: the slot start for microfocus and acucobol, one byte past the
   * status byte for native.
   */
  public int positionLength(long position) {
    this.readRecord = position;
    if (this.readRecord < this.STARTING_RECORD) return -24;
    long offset = getHeaderSize() + getTotalRecordSize() * (position - this.STARTING_RECORD);
    if ((!this.microfocus) && (!this.acucobol)) offset += 1L;
    int returnCode = this.file.seek(offset);
    this.positionValue = offset;
    if (returnCode > 0) returnCode = 0;
    return returnCode;
  }

  /**
   * True when the whole slot fits inside the current file length.
   */
  @SuppressWarnings("unused")
  public boolean isPositionWithinFile(long position) {
    if (position < this.STARTING_RECORD) return false;
    long offset = getHeaderSize() + getTotalRecordSize() * (position - this.STARTING_RECORD);
    if (offset + getTotalRecordSize() > this.file.length()) return false;
    return true;
  }

  /**
   * Counts whole slots after the header; in a variable file a trailing partial slot counts too.
   * Native variable 100 with 262 bytes: (262 - 12) / 105 = 2 remainder 40, giving 3.
   */
  public int lastPosition() {
    long lenlesshead = this.file.length() - getHeaderSize();
    long totreclen = getTotalRecordSize();
    long n = lenlesshead / totreclen;
    long r = lenlesshead % totreclen;
    if (n < 0L) n = 0L;
    else if ((variable()) && (r != 0L)) n += 1L;
    return (int) n;
  }

  /**
   * Bytes of per-record overhead. microfocus counts its status (1 or 2 bytes) here even though it
   * sits after the data, plus the prefix when variable. acucobol has 2 or 0, native 5 or 1.
   */
  public int getRecordHeaderSize() {
    int x;
    if (this.microfocus) {
      x = this.microfocus_unix ? 1 : 2;
      return fixed() ? x : x + MF_prefixSize();
    }

    if (this.acucobol) return variable() ? 2 : 0;
    return variable() ? 5 : 1;
  }

  /**
   * Copies the cursor into the relative key after positioning, so callers see which slot was
   * reached.
   */
  public void updateRelativeKey() {
    if (this.relativeKey != null) this.relativeKey.move(this.readRecord);
  }

  /**
   * Seeks to the slot's status first; a failed seek counts as deleted.
   */
  public boolean isDeleted(long position, boolean defaultError) {
    this.keyalreadypresent = false;
    int returnCode = positionStatus(position);
    if (returnCode < 0) return true;
    return isDeleted(defaultError);
  }

  /**
   * Reads the existence marker at positionValue and sets keyalreadypresent for a live record.
   * defaultError is returned when the read fails, when a native slot was never written (with
   * status 23 set), or when its status byte is unknown. A native deleted slot returns true and
   * sets status 23.
   */
  public boolean isDeleted(boolean defaultError) {
    this.keyalreadypresent = false;

    // acucobol compares a whole slot of bytes; the other layouts compare one status byte.
    int delCheck = this.acucobol ? getTotalRecordSize() : 1;
    byte[] delArray = null;

    delArray = new byte[delCheck];
    int mylock = this.file.readLock(this.positionValue, delCheck);
    int returnCode = this.file.read(delArray, 0, delCheck, true);
    this.file.readUnlock(mylock);
    // A short read shortens the comparison to the bytes actually read.
    if (returnCode > 0) {
      if (returnCode < delCheck) delCheck = returnCode;
      returnCode = 0;
    }
    if (returnCode < 0) {
      iostatus(returnCode);
      return defaultError;
    }
    if (this.microfocus) {
      int status = delArray[0];
      // A leading CR means the two-byte form, so the deciding byte is the next one; 0 there marks
      // a deleted record.
      if (status == 13) {
        mylock = this.file.readLock(this.positionValue + 1L, 1);
        returnCode = this.file.read(delArray, 0, 1, true);
        this.file.readUnlock(mylock);
        status = delArray[0];
      }
      if (status == 0) {
        iostatus(-23);
        return true;
      }

      this.keyalreadypresent = true;
      iostatus(0);
      return false;
    }
    // For acucobol any non-zero byte means a record is present. An all-zero slot is deleted, and
    // the status is left unchanged.
    if (this.acucobol) {
      int limit = delArray.length;
      if (delCheck < limit) limit = delCheck;
      int i = 0;
      while (i < limit) {
        if (delArray[i] != 0) {
          this.keyalreadypresent = true;
          return false;
        }
        i++;
      }
      return true;
    }
    int status = delArray[0];
    if (status == STATUS_UNINITIALIZED) {
      iostatus(-23);
      return defaultError;
    }
    if (status == STATUS_DELETED) {
      iostatus(-23);
      return true;
    }
    if (status == STATUS_VALID) {
      this.keyalreadypresent = true;
      iostatus(0);
      return false;
    }
    return defaultError;
  }

  public boolean isDeletedErrorTrue() {
    return isDeleted(true);
  }

  public boolean isDeletedErrorFalse() {
    return isDeleted(false);
  }

  /**
   * The START overloads all reach start(verb, value); the forms without a verb pass 0.
   */
  public boolean start(String filename, Variable relativeKey, int verb, Variable value) {
    return start(verb, value);
  }

  public boolean start(int verb, Variable value) {
    return start(verb, value.toInt());
  }

  public boolean start(String filename, Variable relativeKey, int value) {
    return start(value);
  }

  public boolean start(int value) {
    return start(0, value);
  }

  public boolean start(String filename, Variable relativeKey, Variable value) {
    return start(value);
  }

  public boolean start(Variable value) {
    return start(0, value.toInt());
  }

  public boolean start(String filename, Variable relativeKey, int verb, int value) {
    return start(verb, value);
  }

  /**
   * Positions on a slot before a sequential read. Verb 0, and any verb other than ±1 or ±2, needs
   * the exact slot to hold a record; ±1 and ±2 scan to the nearest occupied slot. Returns true for
   * invalid-key codes, with status 23 when no slot qualifies.
   */
  public boolean start(int verb, int value) {
    if (this.noOps) {
      iostatus(0);
      return true;
    }
    boolean retValue = false;
    try {
      iostatus(0);
      this.file.clearReadError();
      this.readSize = -1;
      int returnCode = 0;
      if (this.acucobol) {
        // acucobol reads up to 256 leading bytes of the slot; all zeros or a -10 result means no
        // record.
        int limit = this.maximum;
        if (limit > 256) limit = 256;
        byte[] checkExist = new byte[limit];
        int mylock = this.file.readLock(this.positionValue, 1);
        int returnCodeRead = 0;
        returnCode = position(value);
        returnCodeRead = this.file.read(checkExist);
        this.file.readUnlock(mylock);
        boolean deleted = true;
        if (returnCodeRead > 0) {
          if (returnCodeRead < limit) limit = returnCodeRead;
          for (int i = 0; i < limit; i++) {
            if (checkExist[i] != 0) deleted = false;
          }
          returnCodeRead = 0;
        }

        if ((returnCodeRead != -10) && (!deleted)) {
          position(value);
        } else {
          returnCode = -23;
          this.file.clearReadError();
        }
      } else if (this.microfocus) {
        byte[] checkExist = new byte[1];
        int mylock = this.file.readLock(this.positionValue, 1);
        int returnCodeRead = 0;
        // relational start: scan forward or backward past empty slots
        if ((verb == 2) || (verb == 1) || (verb == -2) || (verb == -1)) {
          // Same starting-slot arithmetic as the native branch below.
          if (verb != 2 && (verb != 1 || value != 0)) {
            if (verb == -2) {
              value--;
            }
          } else {
            value++;
          }
          if (verb != 2 && verb != 1) {
            int lp = lastPosition();
            if (value > lp) value = lp;
            value++;
          } else {
            value--;
          }
          // Probes one slot per pass at its first byte and continues while that byte is 0 or 1;
          // the preset 3 ends the scan when a read delivers nothing.
          do {
            if (verb != 2 && verb != 1) {
              value--;
            } else {
              value++;
            }
            checkExist[0] = 3;
            returnCode = position(value);
            if (returnCode != 0) {
              returnCodeRead = returnCode;
              break;
            }
            mylock = this.file.readLock(this.positionValue, 1);
            this.file.clearReadError();
            returnCodeRead = this.file.read(checkExist);
            this.file.readUnlock(mylock);
          } while ((checkExist[0] == 0) || (checkExist[0] == 1) || (checkExist[0] == 0));
          // Only an end-of-file read becomes status 23 here.
          if (returnCodeRead == -10) {
            returnCode = -23;
            this.file.clearReadError();
          }
        } else {
          // Exact start: reads the byte at the slot start; -10 or a 0 byte means no record.
          returnCode = position(value);
          returnCodeRead = this.file.read(checkExist);
          mylock = this.file.readLock(this.positionValue, 1);
          this.file.readUnlock(mylock);
          if (returnCodeRead > 0) returnCodeRead = 0;
          if ((returnCodeRead == -10) || (checkExist[0] == 0)) {
            returnCode = -23;
            this.file.clearReadError();
          }
        }
      } else {
        byte[] checkExist = new byte[1];
        int returnCodeRead = 0;
        // relational start: scan forward or backward past deleted slots
        if ((verb == 2) || (verb == 1) || (verb == -2) || (verb == -1)) {
          // Verb 2 starts one after value, verb 1 at value (slot 1 when value is 0), verb -2 one
          // before value, and verb -1 at value; both backward forms are capped at lastPosition().
          // The pre-step here is undone by the first step inside the loop. Examples: verb 2 with
          // value 5 probes 6 first; verb -1 with value 20 and 10 slots probes 10.
          if (verb != 2 && (verb != 1 || value != 0)) {
            if (verb == -2) {
              value--;
            }
          } else {
            value++;
          }
          if (verb != 2 && verb != 1) {
            int lp = lastPosition();
            if (value > lp) value = lp;
            value++;
          } else {
            value--;
          }
          do {
            if (verb != 2 && verb != 1) {
              value--;
            } else {
              value++;
            }
            // Preset so that a read returning nothing ends the loop and then fails the
            // STATUS_VALID test below.
            checkExist[0] = STATUS_IMPOSSIBLE;
            returnCode = position(value);
            // Stepping below STARTING_RECORD, or any failed seek, ends the scan with checkExist
            // still 3, so the start reports 23.
            if (returnCode != 0) {
              returnCodeRead = returnCode;
              break;
            }
            int mylock = this.file.readLock(this.positionValue, 1);
            this.file.clearReadError();
            returnCodeRead = this.file.read(checkExist);
            this.file.readUnlock(mylock);
          } while ((checkExist[0] == STATUS_UNINITIALIZED) || (checkExist[0] == STATUS_DELETED));
          // Anything other than a valid status byte means no qualifying record, for example after
          // running past the end of the file.
          if ((returnCodeRead == -10) || (checkExist[0] != STATUS_VALID)) {
            returnCode = -23;
            this.file.clearReadError();
          }
        } else {
          // Exact native start: a slot's first byte is its status, so a never-written or deleted
          // slot, or end of file, gives 23.
          returnCode = position(value);
          returnCodeRead = this.file.read(checkExist);
          int mylock = this.file.readLock(this.positionValue, 1);
          this.file.readUnlock(mylock);
          if (returnCodeRead > 0) returnCodeRead = 0;
          if ((returnCodeRead == -10) || (checkExist[0] == STATUS_UNINITIALIZED) || (checkExist[0] == STATUS_DELETED)) {
            returnCode = -23;
            this.file.clearReadError();
          }
        }
      }
      // START is recorded so the next READ NEXT reads the slot this START found, because the
      // cursor now names it.
      setLastOp(LastOp.START);
      iostatus(returnCode);
      // true flags an invalid key.
      return isinvalidkey(returnCode);
    } catch (Throwable t) {
      iostatus(-98);
    }
    return retValue;
  }

  /**
   * Clears the current record and closes an open file, ignoring runtime failures; finalize calls
   * it too.
   */
  @Override
  public void init() {
    try {
      this.readSize = -1;
      if (this.isOpen) close();
    } catch (RuntimeException x) {
    }
  }

  /**
   * Relative files have no linage, so a fresh counter of 1 is returned.
   */
  @Override
  public Numeric getLinageCounter() {
    return new Numeric(1);
  }

  /**
   * Builds a declaration-style description covering organisation, access mode, assignment, open
   * state, status, recording mode and size range. Any runtime failure yields a fixed fallback
   * text.
   */
  @Override
  public String toString() {
    try {
      String linesep = System.getProperty("line.separator");
      if (linesep == null) linesep = "\n";
      StringBuilder result = new StringBuilder();
      result.append("ORGANIZATION IS RELATIVE").append(linesep);
      if (isRandom()) {
        result.append("ACCESS MODE IS RANDOM").append(linesep);
      } else if (isDynamic()) {
        result.append("ACCESS MODE IS DYNAMIC").append(linesep);
      } else {
        result.append("ACCESS MODE IS SEQUENTIAL").append(linesep);
      }
      if (this.optional) result.append("OPTIONAL").append(linesep);
      if (this.filenameVariable != null) {
        result
                .append("ASSIGN TO ")
                .append(this.filenameVariable.getName())
                .append("=\"")
                .append(this.filenameVariable.toString().trim())
                .append("\"")
                .append(linesep);
      } else if (this.file != null) {
        result.append("ASSIGN TO \"").append(this.file.getFilename()).append("\"").append(linesep);
      }
      if (this.file.isOpen()) {
        result.append("CURRENTLY OPEN").append(linesep);
      } else {
        result.append("CURRENTLY CLOSED").append(linesep);
      }
      if (this.externalFile != null) {
        result.append("EXTERNAL").append(linesep);
      }
      if (this.fileStatus != null) {
        result
                .append("FILE STATUS IS ")
                .append(this.fileStatus.getName())
                .append("=")
                .append(this.fileStatus.toDisplayString())
                .append(linesep);
      } else if (this.priorErrorCode < 0)
        result.append("IMPLICIT FILE STATUS IS ").append(-this.priorErrorCode).append(linesep); else {
        result.append("IMPLICIT FILE STATUS IS ").append(this.priorErrorCode).append(linesep);
      }
      if (fixed()) {
        result.append("RECORDING MODE IS FIXED").append(linesep);
      } else {
        result.append("RECORDING MODE IS VARIABLE").append(linesep);
      }
      if (this.dependingOn != null) {
        result
                .append("DEPENDING ON ")
                .append(this.dependingOn.getName())
                .append('=')
                .append(this.dependingOn.toInt())
                .append(linesep);
      }
      // Reports the global default protocol, not this file's own layout flags.
      String prot = "ECOBOL PROTOCOL";
      if (defaultMicroFocus) prot = "MICRO FOCUS PROTOCOL";
      if (defaultACU) prot = "ACUCOBOL PROTOCOL";
      result.append(prot).append(linesep);
      // Sizes are shown only when at least one was declared; equal bounds print as a single size.
      if ((this.minimum != -1) || (this.maximum != -1)) {
        if (this.minimum == this.maximum) {
          result
                  .append("RECORD CONTAINS ")
                  .append(this.minimum)
                  .append(" CHARACTERS")
                  .append(linesep);
        } else {
          result
                  .append("RECORD CONTAINS ")
                  .append(this.minimum)
                  .append(" TO ")
                  .append(this.maximum)
                  .append(" CHARACTERS")
                  .append(linesep);
        }
      }
      return result.toString();
    } catch (RuntimeException t) {
    }
    return "RELATIVE FILE (LOOKUP EXCEPTION OCCURRED)";
  }

  /**
   * Returns the smartFile's underlying object, or null when there is no smartFile.
   */
  @Override
  public Object getObject() {
    return this.file != null ? this.file.getObject() : null;
  }

  @Override
  public void finalize() {
    init();
  }

  /**
   * Deletes the file named at this moment, re-reading the name variable first. The status is 0 on
   * success and 05 when the file is missing or cannot be removed.
   */
  public boolean deleteFile() {
    boolean deleted = false;
    String filename;
    if (((filename = currentFilename()) != null) && (new File(filename).exists())) {
      deleted = new File(filename).delete();
    }
    if (deleted) {
      iostatus(0);
    } else {
      iostatus(-5);
    }
    return deleted;
  }

  @Override
  public String getFilename() {
    return this.file != null ? this.file.getFilename() : null;
  }

  /**
   * accessMode codes as set by declare.
   */
  protected boolean isRandom() {
    return this.accessMode == 2;
  }

  protected boolean isDynamic() {
    return this.accessMode == 4;
  }

  protected boolean isSequential() {
    return this.accessMode == 1;
  }

  /**
   * Reads the length bytes in the file's byte order: big-endian for microfocus and acucobol,
   * little-endian for native. Native bytes 0x64 0 0 0 and microfocus bytes 0 0 0 0x64 both give
   * 100. Any other array size gives 0.
   */
  private int bytesToInt(byte[] array) {
    int number = 0;
    if ((this.microfocus) || (this.acucobol)) {
      if (array.length == 4) {
        number =
                ((array[0] & 0xFF) << 24 | (array[1] & 0xFF) << 16 | (array[2] & 0xFF) << 8 | array[3] & 0xFF);

      } else if (array.length == 2) {
        number = ((array[0] & 0xFF) << 8 | array[1] & 0xFF);
      }
    } else if (array.length == 4) {
      number =
              ((array[3] & 0xFF) << 24 | (array[2] & 0xFF) << 16 | (array[1] & 0xFF) << 8 | array[0] & 0xFF);

    } else if (array.length == 2) {
      number = ((array[1] & 0xFF) << 8 | array[0] & 0xFF);
    }
    return number;
  }

  /**
   * Inverse of bytesToInt for four bytes; in the native layout 100 becomes 0x64 0 0 0.
   */
  private byte[] intToBytes(int number) {
    byte[] result = new byte[4];
    if ((this.microfocus) || (this.acucobol)) {
      result[3] = (byte) (number & 0xFF);
      result[2] = (byte) (number >> 8 & 0xFF);
      result[1] = (byte) (number >> 16 & 0xFF);
      result[0] = (byte) (number >> 24 & 0xFF);
    } else {
      result[0] = (byte) (number & 0xFF);
      result[1] = (byte) (number >> 8 & 0xFF);
      result[2] = (byte) (number >> 16 & 0xFF);
      result[3] = (byte) (number >> 24 & 0xFF);
    }
    return result;
  }

  /**
   * Two-byte form; only the low 16 bits of number are kept.
   */
  private byte[] shortToBytes(int number) {
    byte[] result = new byte[2];
    if ((this.microfocus) || (this.acucobol)) {
      result[1] = (byte) (number & 0xFF);
      result[0] = (byte) (number >> 8 & 0xFF);
    } else {
      result[0] = (byte) (number & 0xFF);
      result[1] = (byte) (number >> 8 & 0xFF);
    }
    return result;
  }

  /**
   * Writes the header for a new file. acucobol and fixed microfocus get none, variable microfocus
   * gets the 128-byte header, and native gets minimum and maximum as two little-endian ints in
   * bytes 0 to 7 of the 12 reserved.
   */
  private boolean writeHeader() {
    byte[] data;
    int mylock;
    byte[] varsize;
    if (this.acucobol) return true;
    if (this.microfocus) {
      if (fixed()) return true;
      this.file.seek(0L);
      data = MF_header();
      mylock = this.file.writeLock(0L, data.length);
      this.file.write(data, 0, data.length);
      this.file.writeUnlock(mylock);
      return true;
    }

    mylock = this.file.writeLock(0L, 8);
    varsize = intToBytes(this.minimum);
    this.file.write(varsize);
    varsize = intToBytes(this.maximum);
    this.file.write(varsize);
    this.file.writeUnlock(mylock);

    return true;
  }

  /**
   * Checks the header of an existing file and may replace minimum and maximum with the stored
   * values. Returns 0, -39 for a mismatch, or the read's negative code.
   */
  private int readHeader() {
    byte[] header;
    int mylock;
    if (this.acucobol) return 0;
    if (this.microfocus) {
      if (fixed()) return 0;
      this.file.seek(0L);

      mylock = this.file.readLock(0L, 128);
      header = new byte[128];
      this.file.read(header, 0, 128);
      boolean result = MF_header(header);
      this.file.readUnlock(mylock);
      return result ? 0 : -39;
    }

    // In the native layout the stored sizes replace the declared ones, unless the stored maximum
    // is smaller than the declared one. Declared 100 and stored 120 give 120; stored 80 restores
    // 100, closes the file and fails with 39.
    int oldmin = this.minimum;
    int oldmax = this.maximum;
    byte[] varsize = new byte[4];
    mylock = this.file.readLock(0L, 4);
    int returnCode = this.file.read(varsize, 0, 4);
    this.file.readUnlock(mylock);
    if (returnCode < 0) {
      iostatus(returnCode);
      this.readSize = -1;
      return returnCode;
    }
    this.minimum = bytesToInt(varsize);
    mylock = this.file.readLock(4L, 4);
    returnCode = this.file.read(varsize, 0, 4);
    this.file.readUnlock(mylock);
    if (returnCode < 0) {
      iostatus(returnCode);
      this.readSize = -1;
      return returnCode;
    }
    this.maximum = bytesToInt(varsize);
    if (oldmax > this.maximum) {
      this.maximum = oldmax;
      this.minimum = oldmin;
      this.file.close();
      this.isOpen = false;
      iostatus(-39);
      return -39;
    }

    return 0;
  }

  /**
   * Bytes before the first slot: 128 for variable microfocus, 12 for native, and none otherwise.
   */
  private int getHeaderSize() {
    if (this.microfocus) {
      return fixed() ? 0 : 128;
    }
    if (this.acucobol) return 0;
    return 12;
  }

  /**
   * Width of the length prefix: 2 bytes below a maximum of 4096, else 4.
   */
  private int MF_prefixSize() {
    return this.maximum >= 4096 ? 4 : 2;
  }

  /**
   * Status bytes after microfocus data: 2 for the microfocus_win form, otherwise 1.
   */
  private int MF_statusSize() {
    return (this.microfocus) && (this.microfocus_win) ? 2 : 1;
  }

  /**
   * Builds the 128-byte header for a new variable microfocus file. Besides its fixed bytes, it
   * writes the current date and time as ASCII digits twice, a variable flag, and maximum and
   * minimum as two big-endian bytes each.
   */
  private byte[] MF_header() {
    byte[] result = new byte[128];

    if (getSize() < 4096) {
      result[0] = 48;
      result[1] = 126;
      result[2] = 0;
      result[3] = 0;
    } else {
      result[0] = 48;
      result[1] = 0;
      result[2] = 0;
      result[3] = 124;
    }

    result[5] = result[4] = result[7] = result[6] = 0;

    // Calendar fields used: 1 YEAR, 2 MONTH (zero-based, hence + 1), 5 DAY_OF_MONTH, 10 HOUR on
    // the 12-hour clock, 12 MINUTE and 13 SECOND.
    Calendar cal = Calendar.getInstance();
    int cen = cal.get(1);
    int year = cen - 2000;
    int month = cal.get(2) + 1;
    int date = cal.get(5);
    int hour = cal.get(10);
    int min = cal.get(12);
    int sec = cal.get(13);

    // Each value becomes two ASCII digits (48 is '0'), stored at bytes 8 to 21 and copied to 22 to
    // 35; month 7, for example, gives '0' '7'.
    result[22] = result[8] = (byte) (year / 10 + 48);
    result[23] = result[9] = (byte) (year % 10 + 48);
    result[24] = result[10] = (byte) (month / 10 + 48);
    result[25] = result[11] = (byte) (month % 10 + 48);
    result[26] = result[12] = (byte) (date / 10 + 48);
    result[27] = result[13] = (byte) (date % 10 + 48);
    result[28] = result[14] = (byte) (hour / 10 + 48);
    result[29] = result[15] = (byte) (hour % 10 + 48);
    result[30] = result[16] = (byte) (min / 10 + 48);
    result[31] = result[17] = (byte) (min % 10 + 48);
    result[32] = result[18] = (byte) (sec / 10 + 48);
    result[33] = result[19] = (byte) (sec % 10 + 48);
    result[34] = result[20] = (byte) (cen / 10 + 48);
    result[35] = result[21] = (byte) (cen % 10 + 48);

    result[36] = 0;
    result[37] = 62;
    byte b = result[38] = 0;
    result[39] = 3;
    result[40] = b;

    result[42] = b;
    result[41] = 0;
    result[43] = 3;
    for (int i = 44; i < 48; i++) {
      result[i] = b;
    }

    // 1 when records are variable, else 0.
    result[48] = (byte) (variable() ? 1 : 0);
    for (int i = 49; i < 56; i++) {
      result[i] = b;
    }

    // Two bytes each, high then low: a maximum of 300 stores 1 and 44.
    result[56] = (byte) (this.maximum / 256);
    result[57] = (byte) (this.maximum & 0xFF);
    result[58] = result[59] = 0;

    result[60] = (byte) (this.minimum / 256);
    result[61] = (byte) (this.minimum & 0xFF);
    for (int i = 62; i < 108; i++) {
      result[i] = b;
    }

    result[108] = 67;
    result[109] = 0;
    result[110] = 31;
    result[111] = -9;
    for (int i = 112; i < 128; i++) {
      result[i] = b;
    }
    return result;
  }

  /**
   * Accepts an existing header only when three marker bytes hold the checked values, then takes
   * maximum and minimum from it. A minimum above the maximum rejects it.
   */
  private boolean MF_header(byte[] x) {
    if (x[39] != 3) return false;

    if (x[41] != 0) return false;
    if (x[42] != 3) return false;

    this.maximum = (x[56] & 0xFF) * 256 | x[57] & 0xFF;
    this.minimum = (x[60] & 0xFF) * 256 | x[61] & 0xFF;
    return this.minimum <= this.maximum;
  }

  /**
   * Releases every record lock held through lockRecord.
   */
  @Override
  public void unlock() {
    try {
      this.lockRecord.unlockAll();
      iostatus(0);
    } catch (Throwable t) {
      iostatus(-98);
    }
  }

  /**
   * Blocks until exclusive access is granted, retrying every 500 ms with status 93 while it waits.
   */
  public void exclusive() {
    try {
      while (!this.lockRecord.exclusive()) {
        iostatus(-93);
        try {
          Thread.sleep(500L);
        } catch (Exception e) {
        }
      }
      iostatus(0);
    } catch (Throwable t) {
      iostatus(-98);
    }
  }

  /**
   * Makes one attempt: status 0 when granted, 93 otherwise.
   */
  public void exclusiveConditionally() {
    try {
      if (this.lockRecord.exclusive()) {
        iostatus(0);
      } else {
        iostatus(-93);
      }
    } catch (Throwable t) {
      iostatus(-98);
    }
  }

  /**
   * Gives up exclusive access.
   */
  public void unexclusive() {
    try {
      this.lockRecord.unexclusive();
      iostatus(0);
    } catch (Throwable t) {
      iostatus(-98);
    }
  }

  /**
   * Nothing is cached here, so there is nothing to flush.
   */
  public void flushCache() {
  }

  /**
   * Passwords are accepted and ignored.
   */
  @SuppressWarnings("EmptyMethod")
  public relFile setPassword(Variable x) {
    return this;
  }

  /**
   * Always throws; this file type cannot be duplicated.
   */
  @Override
  @SuppressWarnings("MethodDoesntCallSuperMethod")
  public relFile clone() {
    throw new RuntimeException("Multi browser sessions not supported by this file type.");
  }

  // used to control READ NEXT / READ PREVIOUS when one follows the other
  protected LastOp getLastOp() {
    return this.lastOp;
  }

  /**
   * Set by open, close, start, write, rewrite and delete, and by inner_readNext and
   * inner_readPrevious once they reach the record read.
   */
  protected void setLastOp(LastOp operation) {
    this.lastOp = operation;
  }
}
