package com.welbenex.etp.presentation.controller.vplus.file.reader;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;


/**
 * Reads from a RandomAccessFile when the file opens directly. Otherwise it reads from an in-memory
 * copy and counts the position itself.
 */
public class RAFInputStream {
  private static final boolean debugMode = false;
  private static final int INITIAL_BUFFER_SIZE = 131072;

  private RandomAccessFile raf;
  private BufferedInputStream bis;

  private long filePointer = 0;

  byte bufferedBytes[];


  /**
   * Output debugging information
   */
  private static final void debug(String text) {
    System.out.println("RAFInputStream: " + text);
  }


  public RAFInputStream(String filename) {
    try {
      // Local or non-bundled
      raf = new RandomAccessFile(filename, "r");
    } catch (Exception e) {
      // If the name cannot be found on disk or as a resource, both raf and bis stay null, and any
      // later read, seek or close fails.
      bis = getBufferedInputStream(filename);
    }
  }


  /**
   * Opens the named file, trying the upper and lower case names on disk
   * first and then as class loader resources.
   */
  private InputStream getInputStream(String filename) {
    InputStream is = null;

    if (filename == null) {
      return is;
    }

    filename = filename.trim();
    // The upper case name is tried before the lower case one; the trimmed name as given is never
    // tried.
    try {
      is = new FileInputStream(filename.toUpperCase());
    } catch (Exception e1) {
      try {
        is = new FileInputStream(filename.toLowerCase());
      } catch (Exception e2) {
        try {
          is = getClass().getClassLoader().getResourceAsStream(
                  filename.toUpperCase());
          if (is == null) {
            is = getClass().getClassLoader().getResourceAsStream(
                    filename.toLowerCase());
          }
        } catch (Exception e3) {
          try {
            is = getClass().getClassLoader().getResourceAsStream(
                    filename.toLowerCase());
          } catch (Exception e4) {
            return null;
          }
        }
      }
    }

    return is;
  }

  /**
   * Reads the whole stream into memory so that seek can also move
   * backwards, and returns a stream over that copy.
   */
  private BufferedInputStream getBufferedInputStream(String filename) {
    InputStream is = getInputStream(filename);
    if (is == null) return null;

    BufferedInputStream bis = new BufferedInputStream(is);

    byte buffer[] = new byte[INITIAL_BUFFER_SIZE];

    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream(
                                  INITIAL_BUFFER_SIZE);

      int len;
      while (true) {
        len = bis.read(buffer, 0, INITIAL_BUFFER_SIZE);
        if (len > 0) {
          bos.write(buffer, 0, len);
        }
        // A read that does not fill the buffer ends the data
        if (len != INITIAL_BUFFER_SIZE) {
          break;
        }
      }

      // If reading fails, bufferedBytes may stay null, and the stream built on it below would then
      // fail.
      bufferedBytes = bos.toByteArray();
    } catch (Exception e) { }

    // Serve all reads from the in-memory copy.
    return new BufferedInputStream(new ByteArrayInputStream(bufferedBytes));
  }


  public void close() throws IOException {
    if (raf != null) {
      raf.close();
    } else {
      bis.close();
    }
  }


  /**
   * Moves to the given position; going backwards in the in-memory copy
   * restarts from its beginning.
   */
  public void seek(long pos) throws IOException {
    // Only the in-memory path returns early here; the RandomAccessFile always seeks.
    if (raf == null && filePointer == pos) return;

    if (raf != null) {
      raf.seek(pos);
    } else {
      if (filePointer < pos) {
        long l = pos - filePointer;

        // skip may return 0 at the end of the data; this loop and the ones below then stop.
        while (l > 0) {
          long bytesSkipped;
          bytesSkipped = bis.skip(l);
          if (bytesSkipped <= 0) break;

          filePointer += bytesSkipped;
          l -= bytesSkipped;
        }
      } else {
        // Seeking backwards or to the current position on the in-memory copy rebuilds the stream
        // and skips forward from 0.
        try {
          bis.close();
        } catch (Exception e) { }

        bis = new BufferedInputStream(new ByteArrayInputStream(
              bufferedBytes));
        filePointer = 0;

        long l = pos;

        while (l > 0) {
          long bytesSkipped;
          bytesSkipped = bis.skip(l);
          if (bytesSkipped <= 0) break;

          filePointer += bytesSkipped;
          l -= bytesSkipped;
        }
      }
    }
  }


  /**
   * Reads into the whole array; a null array reads nothing.
   */
  public int read(byte[] b) throws IOException {
    if (b == null) return 0;
    return read(b, 0, b.length);
  }


  public int read(byte b[], int off, int len) throws IOException {
    if (raf != null) {
      return raf.read(b, off, len);
    } else {
      int result = bis.read(b, off, len);
      if (result >= 0) {
        filePointer += result;
      } else {
        // At end of data the position still moves by len, so it can pass the real end.
        filePointer += len;
      }

      return result;
    }
  }


  public byte readByte() throws IOException {
    if (raf != null) {
      return raf.readByte();
    } else {
      int result = bis.read();
      // The position advances even at end of data, when read returns -1 and this method returns
      // (byte) -1.
      filePointer++;
      return (byte)result;
    }
  }


  public int skipBytes(int n) throws IOException {
    return (int)skipBytes((long)n);
  }


  public long skipBytes(long n) throws IOException {
    if (raf != null) {
      // A long count is cut to int here, so values above Integer.MAX_VALUE change.
      return raf.skipBytes((int)n);
    } else {
      long l = n;

      while (l > 0) {
        long bytesSkipped;
        bytesSkipped = bis.skip(l);
        if (bytesSkipped <= 0) break;

        filePointer += bytesSkipped;
        l -= bytesSkipped;
      }

      // On the in-memory path this always reports n, even if the data ended first.
      return n;
    }
  }


  public long getFilePointer() throws IOException {
    if (raf != null) {
      return raf.getFilePointer();
    } else {
      return filePointer;
    }
  }
}
