/*
 * Implements record locking for a file by taking byte-range locks on the FileChannel of the
 * underlying RandomAccessFile or file stream. setFileObject supplies that object. open picks
 * single mode, where one lock is held and each new lock releases the previous one, or multiple
 * mode, where locks are kept in a table keyed by record number. close releases the table and the
 * exclusive lock. Each lock attempt stores 1 or 0 in a status word that the isStatus methods
 * decode bit by bit. Blocking variants retry a non-blocking tryLock every POLL_TIMEOUT
 * milliseconds until a timeout, and exclusive takes one lock over the whole file.
 */
package com.welbenex.ecs.exec.jdk14;

import com.welbenex.ecs.exec.FileConstants;
import com.welbenex.ecs.exec.LockRecord;
import com.welbenex.ecs.exec.RecordServer;
import com.welbenex.ecs.exec.smartFile;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 *
 * Q: What can you lock with FileChannel?
 * A: FileInputStream, FileOutputStream, RandomAccessFile
 */

public class LockRecordChannel extends LockRecord implements FileConstants
  {
  /**
   * Pause between attempts in the blocking variants; a 30000 ms wait thus allows roughly 900
   * attempts.
   */
  public static final long POLL_TIMEOUT = 33; // msec for polling for lock

  /**
   * Result of the last lock attempt; this class only stores 0 (rejected) or 1 (locked), and the
   * other bits tested by the isStatus methods are never set here.
   */
  private int status;
  /**
   * When set, the channel is rebuilt from this object's getObject() whenever fileChannel is null.
   */
  private smartFile smartFileObject;
  private FileChannel fileChannel;
  /**
   * True unless open was given OPEN_MULTIPLE; it chooses between singleModeLock and the locks
   * table.
   */
  private boolean singleMode;

  /**
   * Multiple-mode locks keyed by the record number as a Long; every access synchronizes on the
   * table.
   */
  private final Hashtable locks = new Hashtable(); // release all locks on exit taking care to remove from hashtable
  /**
   * The one lock held in single mode; setFileLock releases the old one before replacing it.
   */
  private FileLock singleModeLock;

  /**
   * Values for the shared argument of FileChannel.tryLock.
   */
  public static final boolean EXCLUSIVE_MODE = false;
  public static final boolean SHARED_MODE = true;

  /**
   * Whole-file lock taken by exclusive(), kept apart from the record locks.
   */
  private FileLock exclusiveLock;

  static
    {
    Class channelClass = FileChannel.class;
    }

  /**
   * The channel is resolved lazily because open and close clear it. Only a smartFile source can
   * rebuild it; otherwise it stays null until setFileObject is called again, and lock calls then
   * fail inside their try blocks and report rejection.
   */
  private FileChannel getFileChannel()
    {
    if (fileChannel == null)
      {
      refreshFileObject();
      }
    return(fileChannel);
    }

  private void refreshFileObject()
    {
    try
      {
      if (smartFileObject != null)
        {
        // Any Throwable from getObject is swallowed, leaving the channel unchanged.
        Object fileObject = smartFileObject.getObject();
        refreshFileObject(fileObject);
        }
      }
    catch (Throwable t)
      {
      }
    }

  /**
   * Any other object type, including null, leaves fileChannel as it was.
   */
  private void refreshFileObject(Object fileObject)
    {
    if (fileObject instanceof RandomAccessFile)
      {
      fileChannel = ((RandomAccessFile)fileObject).getChannel();
      }
    else if (fileObject instanceof FileOutputStream)
      {
      fileChannel = ((FileOutputStream)fileObject).getChannel();
      }
    else if (fileObject instanceof FileInputStream)
      {
      fileChannel = ((FileInputStream)fileObject).getChannel();
      }
    }

  @Override
  public void setFileObject(Object fileObject)
    {
    if (fileObject instanceof smartFile) // this will support multi-threading
      {
      smartFileObject = (smartFile)fileObject;
      refreshFileObject();
      }
    else // this only allows one thread
      {
      smartFileObject = null;
      refreshFileObject(fileObject);
      }
    }

  @Override
  public void open(String filename,int mode)
    {
    singleMode = ((mode & RecordServer.OPEN_MULTIPLE) == 0); // default is single mode
    // Cleared so that the next lock call derives the channel again.
    fileChannel = null;
    }

  @Override
  public void close()
    {
    unlockAll(); // also takes care of exclusive
    fileChannel = null;
    }

  private FileLock getFileLock(long recordNumber)
    {
    // In single mode the record number is ignored and the one held lock is returned.
    if (singleMode)
      {
      return(singleModeLock);
      }
    else
      {
      synchronized (locks)
        {
        FileLock fileLock = null;
        try
          {
          // An absent record number gives null; callers then fail on release and ignore the
          // failure.
          fileLock = (FileLock)locks.get(recordNumber);
          }
        catch (Throwable t)
          {
          // was not found
          }
        return(fileLock);
        }
      }
    }

  private void removeFileLock(long recordNumber)
    {
    if (singleMode)
      {
      singleModeLock = null;
      }
    else
      {
      synchronized (locks)
        {
        try
          {
          locks.remove(recordNumber);
          }
        catch (Throwable t)
          {
          // was not found
          }
        }
      }
    }

  private void setFileLock(long recordNumber,FileLock fileLock)
    {
    // In multiple mode, put replaces any entry for the same record number without releasing the
    // earlier lock, and Hashtable throws NullPointerException on a null lock.
    if (singleMode)
      {
      if (singleModeLock != null)
        {
        try
          {
          singleModeLock.release();
          }
        catch (Throwable t)
          {
          // already released
          }
        }
      singleModeLock = fileLock;
      }
    else
      {
      synchronized (locks)
        {
        locks.put(recordNumber,fileLock);
        }
      }
    }

  @Override
  public boolean isStatusLocked()
    {
    return(isStatusLocked(getStatus()));
    }

  @Override
  public boolean isStatusRejected()
    {
    return(isStatusRejected(getStatus()));
    }

  @Override
  public boolean isStatusRejectedNoErrors()
    {
    // Read once so that both tests see the same value.
    int status = getStatus();
    return(isStatusRejected(status) && isStatusNoErrors(status));
    }

  @Override
  public boolean isStatusFileChanged()
    {
    return(isStatusFileChanged(getStatus()));
    }

  @Override
  public boolean isStatusRecordChanged()
    {
    return(isStatusRecordChanged(getStatus()));
    }

  @Override
  public boolean isStatusErrorUnknown()
    {
    return(isStatusErrorUnknown(getStatus()));
    }

  @Override
  public boolean isStatusTooMany()
    {
    return(isStatusTooMany(getStatus()));
    }

  public static boolean isStatusNoErrors(int n)
    {
    // Mask 0x18 combines the unknown-error bit 8 and the too-many bit 0x10. Example: 1 and 3 pass,
    // while 9 and 0x11 fail.
    return((n & 0x18) == 0); // neither too many nor unknown error
    }

  public static boolean isStatusLocked(int n)
    {
    // Bit 1 set means the last attempt got its lock; isStatusRejected is the exact complement.
    return((n & 1) != 0);
    }

  public static boolean isStatusRejected(int n)
    {
    return((n & 1) == 0);
    }

  public static boolean isStatusFileChanged(int n)
    {
    return((n & 2) != 0);
    }

  public static boolean isStatusRecordChanged(int n)
    {
    return((n & 4) != 0);
    }

  public static boolean isStatusErrorUnknown(int n)
    {
    return((n & 8) != 0);
    }

  public static boolean isStatusTooMany(int n)
    {
    return((n & 0x10) != 0);
    }

  @Override
  public boolean lock(long recordNumber,long length)
    {
    // A plain lock is an exclusive one.
    return(writeLock(recordNumber,length));
    }

  @Override
  public boolean writeLock(long recordNumber,long length)
    {
    try
      {
      // A negative length becomes 1 byte; zero is passed through unchanged.
      if (length < 0)
        {
        length = 1;
        }
      // The record number is used as the byte position of the lock. tryLock does not wait: null
      // means another process holds an overlapping range.
      FileLock fileLock = getFileChannel().tryLock(recordNumber,length,EXCLUSIVE_MODE);
      if (fileLock == null) // can return null in some implementations
        {
        setStatus(0); // was rejected
        return(false);
        }
      else // got a lock
        {
        setFileLock(recordNumber,fileLock);
        setStatus(1);
        return(true);
        }
      }
    catch (Throwable t) // can throw OverlappingFileLockException or ClosedChannelException or Exception
      {
      setStatus(0); // was rejected
      return(false);
      }
    }

  @Override
  public boolean blockingReadLock(long recordNumber,long length) // shared
    {
    return(blockingReadLockTimeout(recordNumber,length,30000));
    }

  private boolean blockingReadLockTimeout(long recordNumber,long length,long timeout) // shared
    {
    try
      {
      if (length < 0)
        {
        length = 1;
        }
      // The do-while makes at least one attempt even with a zero timeout.
      long endAt = System.currentTimeMillis() + timeout;
      do
        {
        try
          {
          FileLock fileLock = getFileChannel().tryLock(recordNumber,length,SHARED_MODE);
          // setFileLock runs before the null test. A null result in single mode therefore releases
          // and clears the held lock, and in multiple mode the Hashtable rejects the null and the
          // catch below sleeps and retries.
          setFileLock(recordNumber,fileLock);
          if (fileLock != null) // can return null in some implementations
            {
            setStatus(1); // is locked
            return(true);
            }
          else
            {
            setStatus(0); // was rejected
            try
              {
              Thread.sleep(POLL_TIMEOUT);
              }
            catch (Throwable t)
              {
              // ignore
              }
            }
          }
        catch (Throwable e) // can throw OverlappingFileLockException or ClosedChannelException or Exception
          {
          // Exceptions, such as overlap with a lock this program already holds, are retried after
          // the same pause until the deadline.
          try
            {
            Thread.sleep(POLL_TIMEOUT);
            }
          catch (Throwable t)
            {
            // ignore
            }
          }
        }
      while (System.currentTimeMillis() < endAt);
      }
    catch (Throwable t)
      {
      // ignore
      }
    // Reached only after the deadline passes or after an outer exception, and reports rejection.
    setStatus(0); // was rejected
    return(false);
    }

  @Override
  public boolean blockingWriteLock(long recordNumber,long length)
    {
    return(blockingWriteLockTimeout(recordNumber,length,30000));
    }

  public boolean blockingWriteLockTimeout(long recordNumber,long length,long timeout)
    {
    try
      {
      if (length < 0)
        {
        length = 1;
        }
      long endAt = System.currentTimeMillis() + timeout;
      do
        {
        try
          {
          FileLock fileLock = getFileChannel().tryLock(recordNumber,length,EXCLUSIVE_MODE);
          // Unlike the shared variant, the lock is stored only when tryLock returned one.
          if (fileLock != null) // can return null in some implementations
            {
            setFileLock(recordNumber,fileLock);
            setStatus(1); // is locked
            return(true);
            }
          else
            {
            setStatus(0); // was rejected
            try
              {
              Thread.sleep(POLL_TIMEOUT);
              }
            catch (Throwable t)
              {
              // ignore
              }
            }
          }
        catch (Throwable e) // can throw OverlappingFileLockException or ClosedChannelException or Exception
          {
          try
            {
            Thread.sleep(POLL_TIMEOUT);
            }
          catch (Throwable t)
            {
            // ignore
            }
          }
        }
      while (System.currentTimeMillis() < endAt);
      }
    catch (Throwable t)
      {
      // ignore
      }
    setStatus(0); // was rejected
    return(false);
    }

  @Override
  public boolean readLock(long recordNumber,long length) // shared
    {
    try
      {
      if (length < 0)
        {
        length = 1;
        }
      FileLock fileLock = getFileChannel().tryLock(recordNumber,length,SHARED_MODE);
      if (fileLock == null) // can return null in some implementations
        {
        setStatus(0); // was rejected
        return(false);
        }
      else
        {
        setFileLock(recordNumber,fileLock);
        setStatus(1);
        return(true);
        }
      }
    catch (Throwable t) // can throw OverlappingFileLockException or ClosedChannelException or Exception
      {
      setStatus(0); // was rejected
      return(false);
      }
    }

  @Override
  public void writeUnlock(long recordNumber,long length)
    {
    try
      {
      // length is ignored, and the lock found by record number is released whatever its range.
      // When release throws, removeFileLock is skipped and the entry stays.
      getFileLock(recordNumber).release();
      removeFileLock(recordNumber);
      }
    catch (Throwable t) // can throw ClosedChannelException
      {
      // ignore
      }
    }

  @Override
  public void unlock(long recordNumber,long length)
    {
    // Takes the same path as writeUnlock, so shared and exclusive locks are released alike.
    writeUnlock(recordNumber,length);
    }

  @Override
  public void readUnlock(long recordNumber,long length)
    {
    try
      {
      // Identical to writeUnlock; the lock mode does not matter for release.
      getFileLock(recordNumber).release();
      removeFileLock(recordNumber);
      }
    catch (Throwable t) // can throw ClosedChannelException
      {
      // ignore
      }
    }

  @Override
  public void unlockAll()
    {
    // The exclusive lock is released first, then every table entry; singleModeLock is not released
    // by this method.
    unexclusive();
    synchronized (locks)
      {
      for (Enumeration e = locks.elements(); e.hasMoreElements(); )
        {
        try
          {
          ((FileLock)(e.nextElement())).release();
          }
        catch (Exception t) // can throw ClosedChannelException
          {
          // ignore
          }
        }
      // Cleared even when some releases failed, so failed entries are forgotten.
      locks.clear();
      }
    }

  private int getStatus()
    {
    return(status);
    }

  private void setStatus(int status)
    {
    this.status = status;
    }

  @Override
  public boolean exclusive()
    {
    try
      {
      exclusiveLock = getFileChannel().tryLock(); // tryLock() is exclusive, tryLock(0,Long.MAX_VALUE,false) is EXCLUSIVE_MODE
      // null means another process holds part of the file; each call overwrites the stored
      // reference.
      return(exclusiveLock != null);
      }
    catch (Throwable t) // can throw OverlappingFileLockException or ClosedChannelException or Exception
      {
      return(false);
      }
    }

  @Override
  public void unexclusive()
    {
    if (exclusiveLock != null)
      {
      try
        {
        exclusiveLock.release();
        }
      catch (Throwable t) // can throw ClosedChannelException
        {
        // ignore
        }
      // Cleared even if release failed, so a later exclusive() starts fresh.
      exclusiveLock = null;
      }
    }
  }
