/*
 * Appends journal records to a text file whose name is set by setReference and may contain
 * placeholders, which getFilename expands from the calendar and system properties. The stream
 * opens lazily on the first write or on a RESTART service request. It stays open until end, abend
 * or the next restart, and each of these sets it to null so the following write opens it again and
 * re-expands the name at that moment. Each record is a header line plus a record-type line,
 * written as bytes. Waiting flushes and then syncs the file descriptor. I/O failures are rethrown
 * as TransactionException, code 70 for opening and 17 for writing or syncing.
 */
package com.welbenex.etp.transaction.journal;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.SyncFailedException;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * This class implements the {@link JournalProtocol interface} for text files.
 *
 */

public class TextFile extends JournalProtocol {

  private FileOutputStream out = null;
  private String filename = null;

  /**
   * Platform line separator that ends both lines of each record; dump prints its character codes.
   */
  public static final String LF = System.getProperty("line.separator");



  // Expands {...} placeholders in the file name: {{} and {}} give literal
  // braces, {/} and {\} the file separator, {CAL:field} a calendar field,
  // anything else the value of the system property of that name.
  public static final String getFilename(String filename) {

    // A null name yields null, not an empty string.
    if (filename==null) {
      return null;
    }

    // These constants equal the java.util.Calendar field numbers, ERA 0 through DST_OFFSET 16,
    // with DATE and DAY_OF_MONTH both 5, so they can be passed straight to GregorianCalendar.get.
    final int domain         = 0;
    final int year           = 1;
    final int month          = 2;
    final int weekOfYear     = 3;
    final int weekOfMonth    = 4;
    final int dateOfMonth    = 5;
    final int dayOfMonth     = 5;
    final int dayOfYear      = 6;
    final int dayOfWeek      = 7;
    final int dayOfWeekMonth = 8;
    final int ampm           = 9;
    final int hour1          = 10;
    final int hour24         = 11;
    final int minute         = 12;
    final int seconds        = 13;
    final int milliseconds   = 14;
    final int zoneoffset     = 15;
    final int daylight       = 16;


    StringBuffer sb = new StringBuffer();

    // Each pass copies the text before the next '{', consumes one {...} token and shortens
    // filename to what follows, until no '{' remains. For example "log{/}j{CAL:YEAR}.txt" gives
    // "log", the separator, "j", the current year, then ".txt".
    while (true) {
      int ixx = filename.indexOf('{');
      if (ixx<0) {
        sb.append(filename);
        break;
      }
      if (ixx>0) {
        sb.append(filename.substring(0,ixx));
      }
      // The search starts two past the '{' so a token has at least one character. This lets "{}}"
      // read the word "}" instead of an empty one. Every '{' needs a '}' at least one character
      // later; otherwise ixy is -1 and substring throws StringIndexOutOfBoundsException.
      int ixy = filename.indexOf('}',ixx+2);
      String word = filename.substring(ixx+1,ixy);
      filename = filename.substring(ixy+1);
      if ("{".equals(word)) {
        sb.append('{');
      }
      else
      if ("}".equals(word)) {
        sb.append('}');
      }
      else
      if ("/".equals(word)) {
        sb.append(File.separator);
      }
      else
      if ("\\".equals(word)) {
        sb.append(File.separator);
      }
      else
      if (word.startsWith("CAL:")) {
        // An unrecognised CAL name leaves jul at -1, and the token then appends nothing.
        int jul = -1;
        word = word.substring(4);
        if ("ERA".equals(word)) {
          jul = domain;
        }
        else
        if ("YEAR".equals(word)) {
          jul = year;
        }
        else
        if ("MONTH".equals(word)) {
          // Calendar counts MONTH from 0, so January appends "0".
          jul = month;
        }
        else
        if ("WEEK_OF_YEAR".equals(word)) {
          jul = weekOfYear;
        }
        else
        if ("WEEK_OF_MONTH".equals(word)) {
          jul = weekOfMonth;
        }
        else
        if ("DATE".equals(word)) {
          jul = dateOfMonth;
        }
        else
        if ("DAY_OF_MONTH".equals(word)) {
          jul = dayOfMonth;
        }
        else
        if ("DAY_OF_YEAR".equals(word)) {
          jul = dayOfYear;
        }
        else
        if ("DAY_OF_WEEK".equals(word)) {
          jul = dayOfWeek;
        }
        else
        if ("DAY_OF_WEEK_IN_MONTH".equals(word)) {
          jul = dayOfWeekMonth;
        }
        else
        if ("AM_PM".equals(word)) {
          jul = ampm;
        }
        else
        if ("HOUR".equals(word)) {
          jul = hour1;
        }
        else
        if ("HOUR_OF_DAY".equals(word)) {
          jul = hour24;
        }
        else
        if ("MINUTE".equals(word)) {
          jul = minute;
        }
        else
        if ("SECOND".equals(word)) {
          jul = seconds;
        }
        else
        if ("MILLISECOND".equals(word)) {
          jul = milliseconds;
        }
        else
        if ("ZONE_OFFSET".equals(word)) {
          jul = zoneoffset;
        }
        else
        if ("DST_OFFSET".equals(word)) {
          jul = daylight;
        }
        if (jul>=0) {
          // A fresh calendar for the current time in the default zone is created per token, and
          // the value is appended without padding, so minute 5 gives "5" rather than "05".
          GregorianCalendar gc = new GregorianCalendar();
          int iii = gc.get(jul);
          sb.append(iii);
        }
      }
      else {
        // Any other token names a system property, such as {user.home}, and an unset property
        // appends nothing.
        String value = System.getProperty(word);
        if (value!=null) {
          sb.append(value);
        }
      }
    }

    return sb.toString();
  }

  private void open() {
    // The name is expanded only when opening, so date placeholders reflect the time of opening,
    // not of each write. Append mode keeps earlier records in an existing file.
    if (out==null) {
      String file = getFilename(filename);
      try {
        out = new FileOutputStream(file,true);
      } catch (FileNotFoundException e) {
        throw new TransactionException(e, 70);
      }
    }
  }

  private void waitJournal() {
    // Before the first write or after a close there is no stream, so there is nothing to flush.
    if (out==null) {
      return;
    }
    try {
      out.flush();
    } catch (IOException e) {
      throw new TransactionException(e, 17);
    }

    try {
      // flush only hands the bytes to the operating system; sync forces them to the storage device
      // before the call returns.
      out.getFD().sync();
    } catch (SyncFailedException e) {
      throw new TransactionException(e, 17);
    } catch (IOException e) {
      throw new TransactionException(e, 17);
    }

  }

  public void waitJournal(TransactionEnvironment environment, int transactionLogId) {
    super.waitJournal(environment, transactionLogId);
    waitJournal();
  }

  public int writeJournal(TransactionEnvironment environment, String devname, String rectype, String recdata, boolean nowait, boolean normal) {

    // Opening first means an unopenable file fails the write before any task details are read.
    open();

    int taskn = 0;
    String trnsn = "????";
    String term = "????";

    try {
      BridgeFacility bridge = environment.getPrincipalFacility();
      try {
        taskn = bridge.getCurrentTaskInformation().getTaskNumber();
      } catch (Exception e) {}
      try {
        trnsn = bridge.getCurrentTaskInformation().getTransactionId();
      } catch (Exception e) {}
      try {
        term = bridge.getCurrentTaskInformation().getTerminalId();
        term = new StringBuffer(16).append((int)term.charAt(0)).append('.').append((int)term.charAt(1)).append('.').append((int)term.charAt(2)).append('.').append((int)term.charAt(3)).toString();
      } catch (Exception e) {}
    } catch (Throwable t) {
    }

    if (devname==null) {
      devname = "**";
    }
    StringBuffer sb = new StringBuffer();
    // The header line and the record type line each end with LF; getBytes with no argument encodes
    // with the platform default charset.
    sb.append('[').append(devname).append("] ").append(recdata).append(": ").append(String.valueOf(new Date())).append(" (EIBTASKN ").append(taskn).append(") (EIBTRMID ").append(term).append(") (EIBTRNSID ").append(trnsn).append("): ").append(LF).append(rectype).append(LF);
    byte[] data = sb.toString().getBytes();
    try {
      out.write(data);
    } catch (IOException e) {
      throw new TransactionException(e, 17);
    }
    // A failed write throws above, so the counter advances only for records actually written.
    int res = ++reqid;
    if (nowait) {
      waitJournal(environment, res);
    }
    return res;
  }

  public void setReference(String name) {
    // The new name takes effect at the next open; an already open stream keeps writing to the old
    // file until restart, end or abend.
    filename = name;
  }

  public void initialize(TransactionEnvironment environment) {
  }

  public void service(TransactionEnvironment environment, TransactionTags flags, Object[] args) {
    // RESTART closes and reopens the file, which picks up a new name from setReference or from
    // changed date placeholders.
    if (flags.contains("RESTART")) {
      restart();
    }
  }

  public void prepare() throws TransactionException {
  }

  public void abort() throws TransactionException {
  }

  public void commit() throws TransactionException {
  }

  public void rollback() throws TransactionException {
  }

  /**
   * Calling end or abend before any write finds no open file and closes nothing.
   */
  public void end() {
    // commit does nothing here; a close error is ignored and out is cleared anyway, so a later
    // write opens the file again.
    commit();
    try {
      if (out!=null) out.close();
    } catch (IOException e) {}
    out = null;
  }

  private void restart() {
    try {
      // Same close-and-clear as end, followed by an immediate reopen instead of waiting for the
      // next write.
      if (out!=null) out.close();
    } catch (IOException e) {
    }
    out = null;
    open();
  }

  public void abend() {
    rollback();
    try {
      if (out!=null) out.close();
    } catch (IOException e) {
    }
    out = null;
  }

  public void dump(TransactionEnvironment environment, TransactionTags flags, Object[] args) {
    String componentName = getClass().getName();
    environment.dump(componentName, "Service Active");
    environment.dump(componentName, "File    : "+out);
    if (filename!=null) {
      environment.dump(componentName, "Filename: '"+filename+"'");
    }
    else {
      environment.dump(componentName, "Filename: null");
    }
    environment.dump(componentName, "ReqId   : "+reqid);
    if (LF!=null) {
      StringBuffer sb = new StringBuffer("Linefeed: ");
      int ix;
      int ux = LF.length();
      for(ix=0;ix<ux;ix++) {
        // Appends each character code after a space, so "\r\n" prints "Linefeed:  13 10".
        sb.append(' ').append((int)LF.charAt(ix));
      }
      environment.dump(componentName, sb.toString());
    }
  }

}
