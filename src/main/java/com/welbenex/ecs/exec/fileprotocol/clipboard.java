package com.welbenex.ecs.exec.fileprotocol;

import com.welbenex.ecs.exec.FileConstants;
import com.welbenex.ecs.exec.FileProtocol;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

/**
 * Provides access to the System Clipboard.
 */
public class clipboard implements ClipboardOwner, FileProtocol, FileConstants {

  private boolean readable = true;
  private boolean writable = true;
  private boolean lineSequential;
  private boolean open;
  private String clipboardString = "";

  /**
   * Get the protocol name, clipboard.
   */
  public static String getProtocol() {
    return "clipboard";
  }

  /**
   * Intialize the file protocol provider.
   *
   * @param filename the filename, ignored for this protocol
   * @param lineSequential whether to explitly handle new line characters within
   * the record stream
   * @return always true
   */
  @Override
  public final boolean init(String filename, boolean lineSequential) {

    if (filename != null) {
      filename = filename.trim();
    }

    this.lineSequential = lineSequential;

    return true;

  }

  /**
   * Set line sequential value.
   *
   * @param state the line sequential status
   */
  @Override
  public final void setLineSequential(boolean state) {

    lineSequential = state;

  }

  /**
   * Write a block of data to the file buffer.
   *
   * @param b the buffer holding the data to write
   * @param offs the offset within the buffer to write from
   * @param len the length of data from the buffer to write
   * @return 0 if ok, or -48 if the file is not open for write
   */
  @Override
  public final int write(byte[] b, int offs, int len) {

    if (!isOpen()) {
      return -48;
    }

    if (!isWritable()) {
      return -48;
    }

    // Each byte becomes one char in the Latin-1 range U+0000..U+00FF; the read path narrows
    // them back with a cast to byte.
    StringBuilder part = new StringBuilder(len);

    for (int i = 0; i < len; i++) {
      part.append((char) (b[offs + i] & 0xFF));
    }

    // Writes accumulate in memory; nothing reaches the system clipboard until close.
    clipboardString = clipboardString + part.toString();

    return 0;
  }

  /**
   * Read a block of data from the file buffer.
   *
   * @param b the buffer to read into
   * @param offs the offset within the buffer to read into
   * @param len the length of data to read
   * @return the number of characters read, -47 if not open, or -10 if there is
   * no more data
   */
  @Override
  public final int read(byte[] b, int offs, int len) {

    if (!isOpen()) {
      return -47;
    }

    String data = null;

    // In line-sequential mode the loop below splits at the first line break, or at index len,
    // and stops there.
    if (lineSequential) {

      if (clipboardString.isEmpty()) {
        return -10;
      }

      for (int i = 0; i < clipboardString.length(); i++) {

        int pos = i;

        // Characters before index len that are not CR or LF are skipped; only a line break, or
        // reaching index len, leads to a split.
        if ((i < len) && (clipboardString.charAt(pos) != '\r') && (clipboardString.charAt(pos) != '\n')) {
          continue;
        }

        // A CR immediately followed by LF is consumed as one two-character terminator and excluded
        // from the returned record.
        if ((pos < clipboardString.length() - 1) && (clipboardString.charAt(pos) == '\r') && (clipboardString.charAt(pos + 1) == '\n')) {

          data = clipboardString.substring(0, pos);
          clipboardString = clipboardString.substring(pos + 2);

        } else if (clipboardString.charAt(pos) == '\n') {

          data = clipboardString.substring(0, pos);
          clipboardString = clipboardString.substring(pos + 1);

        } else {

          // Return up to len bytes.
          pos = Math.min(len, clipboardString.length());
          data = clipboardString.substring(0, pos);
          clipboardString = clipboardString.substring(pos);

        }

        break;

      }

      // Text with no line break within len characters is returned whole.
      if (data == null) {
        data = clipboardString;
        clipboardString = "";
      }

      for (int j = data.length() - 1; j >= 0; j--) {
        b[offs + j] = (byte) data.charAt(j);
      }

      for (int j = len - 1; j >= data.length(); j--) {
        b[offs + j] = ' ';
      }

      return data.length();

    }

    // Record mode: take at most len characters, for example len 5 on "ABCDEFG" returns "ABCDE" and
    // keeps "FG" for the next read.
    if (clipboardString.length() < len) {

      data = clipboardString;
      clipboardString = "";

    } else {

      data = clipboardString.substring(0, len);
      clipboardString = clipboardString.substring(len);

    }

    // An empty remainder is reported as end of data with -10.
    if ((data == null) || data.equals("")) {
      return -10;
    }

    for (int j = data.length() - 1; j >= 0; j--) {
      // Each char is narrowed to its low byte, so characters above U+00FF lose their upper bits.
      b[offs + j] = (byte) data.charAt(j);
    }

    // The rest of the record is space-padded up to len, so a 3-character read into len 5 leaves
    // two trailing spaces.
    for (int j = len - 1; j >= data.length(); j--) {
      b[offs + j] = ' ';
    }

    return data.length();

  }

  /**
   * Sets the block size on the stream, ignored for this protocol
   *
   * @param len the length of the read buffer
   */
  @Override
  public void setBlockSize(int len) {
  }

  /**
   * Flush the buffer, ignored for this protocol
   */
  @Override
  public void flush() {
  }

  /**
   * Close the file. Write buffer to clipboard.
   *
   * @param closeMode the close mode, ignored for this protocol
   * @return always return 0 if ok, or -30 if could not access clipboard
   */
  @Override
  public final int close(int closeMode) {

    // The flags set by open decide whether the buffer is written; both are reset to true once
    // the file is closed.
    if (writable) {
      try {

        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

        if (clipboard == null) {
          return -30;
        }

        // Passing this as owner lets lostOwnership clear the buffer when another program takes the
        // clipboard.
        clipboard.setContents(new StringSelection(clipboardString), this);

        open = false;

      } catch (Exception e) {
        return -30;
      }
    }

    if (readable) {
      open = false;
    }

    readable = true;
    writable = true;

    return 0;

  }

  /**
   * Opens a file for the given {@code openMode}.
   *
   * @param openMode the open mode, 1 for read access on source file, 2 for
   * write access on target file,
   * @return always return 0, or return -30 if could not access clipboard, or
   * return -41 if already open for other mode
   */
  @Override
  public final int open(int openMode) {

    // Each open recomputes readable and writable from openMode bit 1 and bit 2.
    readable = false;

    if ((openMode & 1) != 0) {

      readable = true;

      // Reopening while still open fails with -41 before the clipboard is touched.
      if (open) {
        return -41;
      }

      try {

        clipboardString = "";

        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // The argument is only a requestor object; the text itself comes from getTransferData
        // below.
        Transferable contents = clipboard.getContents(clipboardString);

        if (contents == null) {
          return -30;
        }

        // Fails, caught as -30, when the clipboard holds no plain-text flavor.
        clipboardString = (String) contents.getTransferData(DataFlavor.stringFlavor);

        open = true;

      } catch (Exception e) {
        return -30;
      }

    }

    writable = false;

    if ((openMode & 2) != 0) {

      writable = true;

      // With openMode 3 the read branch has already set open, so only an earlier open fails here.
      if (open && !readable) {
        return -41;
      }

      open = true;

    }

    return 0;

  }

  @Override
  public final long getFilePointer() {
    // -90 signals that positioning is unsupported; the same code comes from seek and length.
    return -90;
  }

  @Override
  public final int seek(long position) {
    return -90;
  }

  @Override
  public final long length() {
    return -90;
  }

  /**
   * Backup is ignored for this protocol.
   *
   * @return always return 0
   */
  @Override
  public final int backup() {
    return 0;
  }

  /**
   * Get whether the protocol treats files as streams.
   *
   * @return always return false
   */
  @Override
  public final boolean isStream() {
    return false;
  }

  /**
   * Get whether the protocol file is open for read.
   *
   * @return return true if the file is open for read
   */
  @Override
  public final boolean isReadable() {
    return readable;
  }

  /**
   * Get whether the protocol file is open for write.
   *
   * @return return true if the file is open for write
   */
  @Override
  public final boolean isWritable() {
    return writable;
  }

  /**
   * Get whether the protocl treats files as seekable.
   *
   * @return always return false
   */
  @Override
  public final boolean isSeekable() {
    return false;
  }

  /**
   * Get whether the protocol file is open.
   *
   * @return return true if the file is open, false if closed
   */
  @Override
  public final boolean isOpen() {
    return open;
  }

  /**
   * Get a lock on the file for reading, ignored for this protocol.
   *
   * @param offset the offset to lock
   * @param len the length to lock
   * @return always return 0
   */
  @Override
  public final int readLock(long offset, int len) {
    return 0;
  }

  /**
   * Release a lock on the file for reading, ignored for this protocol.
   *
   * @param offset the offset to release the lock
   * @param len the length of the region to release
   * @return always returns true
   */
  @Override
  public final boolean readUnlock(long offset, int len) {
    return true;
  }

  /**
   * Release a lock on the file for reading, ignored for this protocol.
   *
   * @param handle the handle of the region to release
   * @return always returns true
   */
  @Override
  public final boolean readUnlock(int handle) {
    return true;
  }

  /**
   * Get a lock on the file for writing, ignored for this protocol.
   *
   * @param offset the offset to lock
   * @param len the length to lock
   * @return always return 0
   */
  @Override
  public final int writeLock(long offset, int len) {
    return 0;
  }

  /**
   * Release a lock on the file for writing, ignored for this protocol.
   *
   * @param offset the offset to release the lock
   * @param len the length of the region to release
   * @return always returns true
   */
  @Override
  public final boolean writeUnlock(long offset, int len) {
    return true;
  }

  /**
   * Release a lock on the file for writing, ignored for this protocol.
   *
   * @param handle the handle of the region to release
   * @return always returns true
   */
  @Override
  public final boolean writeUnlock(int handle) {
    return true;
  }

  /**
   * Return the object underlying this protocol provide implementation.
   *
   * @return the clipboard
   */
  @Override
  public final Object getObject() {

    try {
      // Headless environments throw here; null is returned instead.
      return Toolkit.getDefaultToolkit().getSystemClipboard();
    } catch (Exception e) {
      return null;
    }

  }

  /**
   * Implements the clipboard owner interface, clears the buffered text when
   * ownership of the clipboard is lost.
   *
   * @param clip the clipboard
   * @param contents the contents that were owned
   */
  @Override
  public final void lostOwnership(Clipboard clip, Transferable contents) {
    // Called by AWT when another owner replaces the contents; any unread or unwritten text is
    // dropped.
    clipboardString = "";
  }

}
