package com.welbenex.etp.transaction.journal;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.util.Date;

/**
 * Journal device that prints each entry immediately to standard error: a header line, then the
 * format ID line.
 */
public class Syserr extends JournalProtocol {

   // Constructors
   public Syserr() {
   }

   // Methods
   
   private void waitJournal() {
      // Standard error is never closed here; flushing is the only step needed to push out pending
      // output.
      System.err.flush();
   }
   
   public void waitJournal(TransactionEnvironment environment, int req) {
      // The inherited wait runs first, then the stream is flushed.
      super.waitJournal(environment, req);
      waitJournal();
   }
   
   /**
    * Both byte arrays are decoded with the platform default charset.
    */
   public int writeJournal(TransactionEnvironment environment, String linkage, byte[] formatIDArray, byte[] publicMessage,
         boolean force, boolean waitForSync) {

      // Ids for task data.
      int    tasknumber = 0;
      String tranid     = "????";
      String termid     = "????";

      // Guarding issues in any of the data retrieval processing.
      try {
         // Any failure, including a null environment, leaves the "????" and 0 defaults in place.
         BridgeFacility bridge = environment.getPrincipalFacility();
         try {
            tasknumber = bridge.getCurrentTaskInformation().getTaskNumber();
         } catch (Exception e) {
         }
         try {
            tranid     = bridge.getCurrentTaskInformation().getTransactionId();
         } catch (Exception e) {
         }
         try {
            termid     = bridge.getCurrentTaskInformation().getTerminalId();
         } catch (Exception e) {
         }
      } catch (Throwable e) {
         // Do nothing.
      }
      
      // Linkage data or set default value (multiple nulls possible, but don't blow up).
      if (linkage == null) {
         linkage = "**";    
      }
      
      // Compose the message.
      StringBuffer buf = new StringBuffer()
         .append('[').append(linkage).append("] ")
         .append(new String(publicMessage)).append(": ")
         .append(String.valueOf(new Date())).append(" ")
         .append("(EIBTASKN ").append(tasknumber).append(") ")
         .append("(EIBTRMID ").append(termid).append(") ")
         .append("(EIBTRNSID ").append(tranid).append("): ")
         ;
      // Produces e.g. "[**] text: <date> (EIBTASKN 0) (EIBTRMID ????) (EIBTRNSID ????): " when
      // nothing was available. The request number is counted only after both lines print.
      System.err.println(buf.toString());
      System.err.println(new String(formatIDArray));
      
      // Count this.
      int req = ++reqid;

      // Forced.
      if (force) {
         // Since each writeJournal is written immediately, we don't need to do
         // much to force the information to a direct access storage device.
         waitJournal(environment, req);
      }
      
      return req;
   }
   
   // No reference is needed for this Journal device.
   public void setReference(String reference) {
   }

   // Do any initialization (read parameters) for this resource.
   public void initialize(TransactionEnvironment environment) {
   }

   // Allocate service for the associated resource.
   public void service(TransactionEnvironment environment, TransactionTags taskSpecificTemporaryStorage, Object[] linkageContext) {
   }

   // Do any prepare logic required for the associated resources.
   public void prepare() throws  TransactionException {
   }
   
   // Do any abort logic required for the associated resources.
   public void abort() throws  TransactionException {
   }

   // Do any commit logic required for the associated resources.
   public void commit() throws TransactionException {
      // Since each writeJournal is written immediately, we don't need to do
      // much to force the information to a direct access storage device.
      waitJournal();
   }

   // Do any rollback logic required for the associated resources.
   public void rollback() throws TransactionException {
   }

   // Do any cleanup logic required for the associated resources.
   public void end() {
      // Flushes without closing, because standard error is shared by the whole process.
      commit();
   }

   // Do any error cleanup logic required for the associated resources.
   public void abend() {
      rollback();
   }
   
   // Dump the contents of a managed instance.
   public void dump(TransactionEnvironment environment, TransactionTags taskSpecificTemporaryStorage, Object[] linkageContext) {
      String id = getClass().getName();
      environment.dump(id, "Service Active");
      // Shows the stream object itself; standard error has no file name.
      environment.dump(id, "File    : " + System.err);
      // filename is not relevant for Syserr.
      environment.dump(id, "ReqId   : " + reqid);
   }
   
}
