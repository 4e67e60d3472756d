/*
 * Writes journal records to standard output, two println lines per record: a bracketed header,
 * then the record type on its own line. The header holds the device name, the record data, the
 * current time and task details read from the environment's principal facility. Each write
 * increments the inherited reqid counter and returns the new value, which can be passed back to
 * waitJournal. Waiting, commit and end all come down to flushing System.out, and the remaining
 * lifecycle hooks do nothing.
 */
package com.welbenex.etp.transaction.journal;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.util.Date;

/**
 * This class implements the {@link JournalProtocol interface} for system output.
 *
 */

public class Sysout extends JournalProtocol {

  /**
   * System.out is a single static stream, so this flush also pushes out any other pending console
   * output.
   */
  private void waitJournal() {
    System.out.flush();
  }

  public void waitJournal(TransactionEnvironment environment, int transactionLogId) {
    super.waitJournal(environment, transactionLogId);
    waitJournal();
  }

  public int writeJournal(TransactionEnvironment environment, String devname, String rectype, String recdata, boolean nowait, boolean normal) {

    int taskn = 0;
    String trnsn = "????";
    String term = "????";

    // Each value has its own catch, so one failing lookup keeps only that value at its default of
    // 0 or "????" and the others are still read.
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
    sb.append('[').append(devname).append("] ").append(recdata).append(": ").append(String.valueOf(new Date())).append(" (EIBTASKN ").append(taskn).append(") (EIBTRMID ").append(term).append(") (EIBTRNSID ").append(trnsn).append("): ");
    System.out.println(sb.toString());
    System.out.println(rectype);
    // The counter advances only after both lines are printed, and the new value is the id returned
    // to the caller.
    int res = ++reqid;
    // A true nowait makes this write wait, which here means flushing, before it returns.
    if (nowait) {
      waitJournal(environment, res);
    }
    return res;
  }

  public void setReference(String name) {
  }

  public void initialize(TransactionEnvironment environment) {
  }

  public void service(TransactionEnvironment environment, TransactionTags flags, Object[] args) {
  }

  public void prepare() throws TransactionException {
  }

  public void abort() throws TransactionException {
  }

  public void commit() throws TransactionException {
    waitJournal();
  }

  public void rollback() throws TransactionException {
  }

  public void end() {
    // end flushes through commit, but abend's rollback does nothing, so abend leaves output
    // unflushed.
    commit();
  }

  public void abend() {
    rollback();
  }

  public void dump(TransactionEnvironment environment, TransactionTags flags, Object[] args) {
    String componentName = getClass().getName();
    environment.dump(componentName, "Service Active");
    // Prints the toString of the System.out stream object, since this journal has no file name.
    environment.dump(componentName, "File    : "+System.out);
    environment.dump(componentName, "ReqId   : "+reqid);
  }

}
