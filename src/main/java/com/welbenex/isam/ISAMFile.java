/*
 * Presents an ISAM data file as a java.io.File whose path is handed to the ISAM native calls, and
 * tracks the open descriptor in isfd. open or build set the descriptor and require the file to be
 * closed; every record and index operation requires it to be open, and close resets it. Each
 * native call signals failure with a negative return, which checkError turns into an IOException
 * built from the static ISAM.iserrno. Companion index (.idx) and lock (.lck) paths are derived
 * from the data path and cached.
 */
package com.welbenex.isam;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

public class ISAMFile
    extends File
    implements Serializable, ISAMConstants
{
    private static final long serialVersionUID = 1L;

    /**
     * -1 means not open; open and build store the native return here, so a failed call leaves it
     * negative and the object still counts as closed.
     */
    private int isfd = -1;             // ISAM Descriptor

    private File keyFile = null;
    private File lockFile = null;
    /**
     * Used only by build(ISAMKey, int); the other build overload passes its own length and leaves
     * this field unchanged.
     */
    private int recordLength = 80;

    public ISAMFile(File dir, String name)
    {
        super(dir, name);
    }

    public ISAMFile(String path)
    {
        super(path);
    }

    public ISAMFile(String path, String name)
    {
        super(path, name);
    }

    public ISAMFile(File dir, String name, int recordLength)
    {
        super(dir, name);
        this.recordLength = recordLength;
    }

    public ISAMFile(String path, int recordLength)
    {
        super(path);
        this.recordLength = recordLength;
    }

    public ISAMFile(String path, String name, int recordLength)
    {
        super(path, name);
        this.recordLength = recordLength;
    }

    /**
     * Any one of the three files is enough, so a leftover index or lock file alone makes this
     * return true.
     */
    public boolean exists()
    {
        if (super.exists())
            return true;
        if (getKeyFile().exists())
            return true;
        if (getLockFile().exists())
            return true;
        return false;
    }

    /**
     * Any Throwable, including the ClassCastException for a plain File destination, is reported as
     * false.
     */
    public boolean renameTo(File dest)
    {
        try {
            return renameTo((ISAMFile)dest);
        }
        catch (Throwable t) {
            return false;
        }
    }

    /**
     * Security checks run before the try, so called directly their SecurityException propagates;
     * only the native rename's errors become false.
     */
    public boolean renameTo(ISAMFile dest)
    {
        SecurityManager security = System.getSecurityManager();
        if (security != null) {
            security.checkWrite(getPath());
            security.checkWrite(dest.getPath());
        }
    
        try {
            // Success means a return of exactly 0.
            return ISAM.isrename(getPath(), dest.getPath()) == 0;
        }
        catch (Throwable t) {
            return false;
        }
    }

    public boolean delete()
    {
        SecurityManager security = System.getSecurityManager();
        if (security != null) {
            security.checkDelete(getPath());
        }

        try {
            // Erasure goes through the native call on the data path; only a 0 return counts as
            // success.
            return ISAM.iserase(getPath()) == 0;
        }
        catch (Throwable t) {
            return false;
        }
    }

    /**
     * Equality compares paths only, so a plain File with the same path is never equal.
     */
    public boolean equals(Object obj)
    {
        if ((obj != null) && (obj instanceof ISAMFile))
            return getPath().equals(((ISAMFile)obj).getPath());
        return false;
    }

    /**
     * Always returns false and creates nothing on disk.
     */
    public boolean createNewFile()
       throws IOException
    {
        return false;
    }

    /**
     * Suffixes match case-insensitively, but the stem keeps its case and ".idx" is appended in
     * lower case: "CUST.DAT" gives "CUST.idx", "cust" gives "cust.idx", and an ".IDX" path is its
     * own key file.
     */
    public File getKeyFile()
    {
        if (keyFile != null)
            return keyFile;

        String path = getPath();
        String upath = path.toUpperCase();
        if (upath.endsWith(".IDX")) {
            keyFile = new File(path);
        }
        else if (upath.endsWith(".DAT")) {
            keyFile = new File(path.substring(0, path.length() - 4) + ".idx");
        }
        else if (upath.endsWith(".LCK")) {
            keyFile = new File(path.substring(0, path.length() - 4) + ".idx");
        }
        else
            keyFile = new File(path + ".idx");
        return keyFile;
    }

    /**
     * Same rules as getKeyFile with ".lck": "orders.dat" gives "orders.lck" and "orders" gives
     * "orders.lck".
     */
    public File getLockFile()
    {
        if (lockFile != null)
            return lockFile;

        String path = getPath();
        String upath = path.toUpperCase();
        if (upath.endsWith(".LCK")) {
            lockFile = new File(path);
        }
        else if (upath.endsWith(".DAT")) {
            lockFile = new File(path.substring(0, path.length() - 4) + ".lck");
        }
        else if (upath.endsWith(".IDX")) {
            lockFile = new File(path.substring(0, path.length() - 4) + ".lck");
        }
        else
            lockFile = new File(path + ".lck");
        return lockFile;
    }

    /**
     * The data file is this object's own path, whatever its suffix.
     */
    public File getDataFile()
    {
        return this;
    }

    private void checkOpen()
        throws IOException
    {
        if (isfd < 0)
            throw new IOException("File not open");
    }

    private void checkClosed()
        throws IOException
    {
        if (isfd >= 0)
            throw new IOException("File already open");
    }

    /**
     * Never returns normally; the message is the looked-up text, or a generic fallback, followed
     * by " (#<errno>)".
     */
    private void checkError()
        throws IOException
    {
        int errno = ISAM.iserrno;
        String msg = ISAM.getErrorMessage(errno);
        if (msg == null)
            msg = "ISAM Error ";
        msg += " (#" + errno + ")";
        throw new IOException(msg);
    }

    /**
     * iserrno is static, so this reports the last error from any ISAM call, not necessarily one on
     * this file.
     */
    public int getErrorNumber()
    {
        return ISAM.iserrno;
    }

    // ISAM.isaddindex
    public void addIndex(ISAMKey key)
        throws IOException
    {
        // Every operation below follows this pattern: refuse when closed, call the native routine
        // with isfd, and throw on a negative return.
        checkOpen();
        if (ISAM.isaddindex(isfd, key) < 0)
            checkError();
    }

    // ISAM.isbuild
    public void build(ISAMKey key, int mode)
        throws IOException
    {
        // On failure the negative return is stored in isfd before checkError throws, keeping the
        // file closed.
        checkClosed();
        if ((isfd = ISAM.isbuild(getPath(), recordLength, key, mode)) < 0)
            checkError();
    }

    // ISAM.isbuild
    public void build(int recordLength, ISAMKey key, int mode)
        throws IOException
    {
        checkClosed();
        if ((isfd = ISAM.isbuild(getPath(), recordLength, key, mode)) < 0)
            checkError();
    }

    // ISAM.isclose
    public void close()
        throws IOException
    {
        // isfd is reset only after isclose succeeds; if it fails the throw skips the reset and the
        // object still counts as open.
        checkOpen();
        if (ISAM.isclose(isfd) < 0)
            checkError();
        isfd = -1;
    }

    // ISAM.isdelcurr
    public void delcurr()
        throws IOException
    {
        checkOpen();
        if (ISAM.isdelcurr(isfd) < 0)
            checkError();
    }

    // ISAM.isdelete
    public void delete(ISAMRecord record)
        throws IOException
    {
        checkOpen();
        if (ISAM.isdelete(isfd, record) < 0)
            checkError();
    }

    // ISAM.isdelindex
    public void delindex(ISAMKey key)
        throws IOException
    {
        checkOpen();
        if (ISAM.isdelindex(isfd, key) < 0)
            checkError();
    }

    // ISAM.isdelrec
    public void delrec(long recnum)
        throws IOException
    {
        checkOpen();
        if (ISAM.isdelrec(isfd, recnum) < 0)
            checkError();
    }

    // ISAM.isindexinfo
    public void indexinfo(ISAMDictInfo dest, int idx)
        throws IOException
    {
        checkOpen();
        if (ISAM.isindexinfo(isfd, dest, idx) < 0)
            checkError();
    }

    // ISAM.islock
    public void lock()
        throws IOException
    {
        checkOpen();
        if (ISAM.islock(isfd) < 0)
            checkError();
    }

    // ISAM.isopen
    public void open(int mode)
        throws IOException
    {
        // Same pattern as build: the returned descriptor is stored, and a negative value leaves
        // the file closed.
        checkClosed();
        if ((isfd = ISAM.isopen(getPath(), mode)) < 0)
            checkError();
    }

    // ISAM.isread
    public void read(ISAMRecord record, int mode)
        throws IOException
    {
        checkOpen();
        if (ISAM.isread(isfd, record, mode) < 0)
            checkError();
    }

    // ISAM.isrelease
    public void release()
        throws IOException
    {
        checkOpen();
        if (ISAM.isrelease(isfd) < 0)
            checkError();
    }

    // ISAM.isrewcurr
    public void rewriteCurrent(ISAMRecord record)
        throws IOException
    {
        checkOpen();
        if (ISAM.isrewcurr(isfd, record) < 0)
            checkError();
    }

    // ISAM.isstart
    public void start(ISAMKey key, int len, ISAMRecord record, int mode)
        throws IOException
    {
        // The key, its length argument and the record are passed straight through; no validation
        // happens on this side.
        checkOpen();
        if (ISAM.isstart(isfd, key, len, record, mode) < 0)
            checkError();
    }

    // ISAM.isunlock
    public void unlock()
        throws IOException
    {
        checkOpen();
        if (ISAM.isunlock(isfd) < 0)
            checkError();
    }

    // ISAM.iswrcurr
    public void writeCurrent(ISAMRecord record)
        throws IOException
    {
        checkOpen();
        if (ISAM.iswrcurr(isfd, record) < 0)
            checkError();
    }

    // ISAM.iswrite
    public void write(ISAMRecord record)
        throws IOException
    {
        checkOpen();
        if (ISAM.iswrite(isfd, record) < 0)
            checkError();
    }
}
