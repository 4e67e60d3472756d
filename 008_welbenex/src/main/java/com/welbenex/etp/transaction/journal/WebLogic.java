/*
 * Sends journal records to a WebLogic NonCatalogLogger and chooses the severity from a
 * two-character prefix. The logger is created lazily on the first write, named after the reference
 * given to setReference, and dropped by end or abend so the next write creates it again. Each
 * record carries the task number, terminal and transaction id from the principal facility plus a
 * combined label and message text. The inherited reqid counter is advanced and returned. flush
 * only triggers the inherited waitJournal, and the transaction hooks are empty.
 */
package com.welbenex.etp.transaction.journal;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.exception.TransactionException;

import weblogic.logging.NonCatalogLogger;

/**
 * This class implements the {@link JournalProtocol interface} for WebLogic Server.
 *
 */

public class WebLogic extends JournalProtocol {

  private NonCatalogLogger out = null;
  private String filename = null;

  private void open() {
    if (out==null) {
      // The logger name is the reference with dots turned into underscores, so "etp.journal" gives
      // "etp_journal"; with no reference the name is "default".
      out = new NonCatalogLogger( (filename!=null) ? filename.replace('.','_') : "default");
    }
  }

  /**
   * Writes a journal record from a transaction.<br>
   * @param environment the thread's own transaction environment instance.
   * @param prefix a 2 letter string describing the log type.
   * @param message the message of the log
   * @param label the label describing the log
   * @param flush true if the journal should be waited for after the write.
   * @param normal true if the program is not aborting.
   */
  public int writeJournal(TransactionEnvironment environment, String prefix, String message, String label, boolean flush, boolean normal) {
    open();

    // ores stays -1 when the prefix maps to a severity; 0 marks the fallback that logs at info
    // with the prefix shown.
    int ores = -1;

    int taskn = 0;
    // These default to null, so values that cannot be read appear as "null" in the text.
    String trnsn = null;
    String term  = null;

    // The facility is fetched outside the catch blocks, so a failure in getting it propagates to
    // the caller.
    BridgeFacility bridge = environment.getPrincipalFacility();
    try {
      try {
        taskn = bridge.getCurrentTaskInformation().getTaskNumber();
      } catch (Exception e) {}
      try {
        trnsn = bridge.getCurrentTaskInformation().getTransactionId();
      } catch (Exception e) {}
      try {
        term  = bridge.getCurrentTaskInformation().getTerminalId();
        // The terminal id becomes the dotted character codes of its first four characters; a
        // shorter id throws after the raw id was stored, so the raw id is logged.
        term = new StringBuffer(16).append((int)term.charAt(0)).append('.').append((int)term.charAt(1)).append('.').append((int)term.charAt(2)).append('.').append((int)term.charAt(3)).toString();
      } catch (Exception e) {}
    } catch (Throwable t) {
    }

    if (prefix==null) {
      prefix = "**";
    }

    String info;
    // Both null gives "", only a label gives "label:", only a message gives the message, and both
    // give "label: message".
    if (message==null) {
      if (label==null) {
        info = "";
      }
      else {
        info = label + ":";
      }
    }
    else
    if (label==null) {
      info = message;
    }
    else {
      info = label + ": "+message;
    }

    String text = "(EIBTASKN "+taskn+") (EIBTRMID "+term+") (EIBTRNSID "+trnsn+") "+info;

    if ( (prefix.length()==2) && (prefix.charAt(0)=='*') ) {
      switch (prefix.charAt(1)) {
        case 'D': case 'd':
          out.debug(text);
          break;
        case 'E': case 'e':
          out.error(text);
          break;
        case 'F': case 'f':
          out.error(text);
          break;
        case 'I': case 'i':
          out.info(text);
          break;
        case 'T': case 't':
          out.debug(text);
          break;
        case 'W': case 'w':
          out.warning(text);
          break;
        default:
          ores = 0;
          break;
      }
    }
    else
    if ( (prefix.length()==2) && (prefix.charAt(0)=='!') ) {
      switch (prefix.charAt(1)) {
        case 'C': case 'c':
          out.error(text);
          break;
        case 'E': case 'e':
          out.warning(text);
          break;
        case 'I': case 'i':
          out.error(text);
          break;
        case 'R': case 'r':
          out.error(text);
          out.error("Operator reply requested, but not possible with this device; EXPIRED will be returned.");
          break;
        default:
          ores = 0;
          break;
      }
    }
    else {
      ores = 0;
    }
    if (ores==0) {
      // Fallback example: prefix "AB" logs at info as "[AB] (EIBTASKN ...".
      out.info("["+prefix+"] "+text);
    }


    // The counter advances for every record, fallbacks included.
    int res = ++reqid;
    if (flush) {
      waitJournal(environment, res);
    }
    return res;
  }

  public void setReference(String name) {
    // A blank or whitespace-only reference counts as none and yields the "default" logger. The
    // change only applies once end or abend has dropped the current logger.
    if (name!=null) {
      name = name.trim();
      if (name.length()==0) {
        name = null;
      }
    }
    filename = name;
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
  }

  public void rollback() throws TransactionException {
  }

  public void end() {
    commit();
    // Only forgets the logger; nothing is closed, and the next write creates a new one.
    out = null;
  }

  public void abend() {
    rollback();
    out = null;
  }

  public void dump(TransactionEnvironment environment, TransactionTags flags, Object[] args) {
    String componentName = getClass().getName();
    environment.dump(componentName, "Service Active");
    environment.dump(componentName, "Catalog : "+out);
    if (filename!=null) {
      environment.dump(componentName, "Filename: '"+filename+"'");
    }
    else {
      environment.dump(componentName, "Filename: null");
    }
    environment.dump(componentName, "ReqId   : "+reqid);
  }

}
