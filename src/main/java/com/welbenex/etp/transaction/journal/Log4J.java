package com.welbenex.etp.transaction.journal;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;

/**
 * Journal device that writes entries through a Log4j logger, choosing the log level from the
 * two-character linkage code.
 */
public class Log4J extends JournalProtocol {

   /**
    * Levels set from the linkage code; 0 in writeJournal means none was recognized, and the entry
    * goes out at info.
    */
   public static final int DEBUG   = 1;
   public static final int INFO    = 2;
   public static final int WARN    = 3;
   public static final int ERROR   = 4;
   public static final int FATAL   = 5;
   
   
   /**
    * Created lazily by open() and cleared by end() and abend(), so the next write fetches the
    * logger again.
    */
   private Logger out;
   private String loggerName;
   
   // Constructor
   public Log4J() {
   }
   
   // Methods
   
   // Open the Logger if it isn't already established.
   private void open() {
      if (out == null) {
         if (loggerName != null) {
            // A name set by setReference applies only when the logger is fetched here; later
            // changes wait until end() or abend() clears it.
            out = LogManager.getLogger(loggerName);
         } else {
            // With no name, Log4j names the logger after the calling class.
            out = LogManager.getLogger();
         }
      }
   }
   
   // Write a Journal entry.
   public int writeJournal(TransactionEnvironment environment, String linkage, String formatID, String formatInfo, boolean force, boolean waitForSync) {
      // Stays 0 for null, wrong-length or unknown linkage; such entries are logged at info with
      // the linkage shown in brackets.
      int level = 0;             // No level identified.
      boolean eflag = false;     // Operator reply requested (always EXPIRED).
      
      // Open the log if it isn't already open.
      open();

      // Validate Linkage data or set default value.
      if (linkage == null) {
         linkage = "**";         // Make sure linkage is valid (default "**").
      }
      
      // If it's two characters long ("*" followed by D, E, F, I, T or W, or
      // "!" followed by C, E, I or R), pick the level, but don't blow up
      // if for some reason it's bad.
      if (linkage.length() == 2) {
         // Only exactly two characters are examined; for example, "*Ex" keeps level 0.
         char kind = linkage.charAt(0);
         if ((kind == '*') || (kind == '!')) {
            char sev = linkage.charAt(1);
            
            switch (kind) {
               case '*':
                  switch (sev) {
                     case 'D':
                     case 'd':
                        level = DEBUG;
                        break;
                        
                     case 'E':
                     case 'e':
                        level = ERROR;
                        break;
                        
                     case 'F':
                     case 'f':
                        level = FATAL;
                        break;
                        
                     case 'I':
                     case 'i':
                        level = INFO;
                        break;
                        
                     case 'T':
                     case 't':
                        level = DEBUG;
                        break;
                        
                     case 'W':
                     case 'w':
                        level = WARN;
                        break;
                  }
                  break;
                  
               case '!':
                  switch (sev) {
                     case 'C':
                     case 'c':
                        level = ERROR;
                        break;
                        
                     case 'E':
                     case 'e':
                        level = WARN;
                        break;
                        
                     case 'I':
                     case 'i':
                        level = ERROR;
                        break;
                        
                     case 'R':
                     case 'r':
                        level = ERROR;
                        // Only "!R" asks for an operator reply; an extra error line is written
                        // after the entry.
                        eflag = true;
                        break;
                  }
                  break;
            }
         }
      }
      
      // Prior to actually issuing the message, we will use the "isXxxEnabled" 
      // methods to determine whether to issue the message or to ignore it.  The
      // "xxxx" would appear as shown below:
      // debugEnabled, infoEnabled, warnEnabled, errorEnabled, or fatalEnabled.
      
      int req = ++reqid;
      // reqid is already advanced, so an entry suppressed by the level check still uses up a
      // request number.
      switch (level) {
         case DEBUG:
            if (!out.isDebugEnabled()) 
               return req;
            break;
         case INFO:
            if (!out.isInfoEnabled()) 
               return req;
            break;
         case WARN:
            if (!out.isWarnEnabled()) 
               return req;
            break;
         case ERROR:
            if (!out.isErrorEnabled()) 
               return req;
            break;
         case FATAL:
            if (!out.isFatalEnabled()) 
               return req;
            break;
         // Unrecognized linkage is gated by the info setting, matching the info call used to write
         // it.
         default:
            if (!out.isInfoEnabled()) 
               return req;
            break;
      }

      // ID's for task data.
      int    tasknumber = 0;
      String tranid     = "????";
      String termid     = "????";

      // Guarding issues in any of the data retrieval processing.
      try {
         // A failure here, including a null environment, is absorbed by the outer catch, leaving
         // the defaults. Each field is fetched in its own try, so one failure does not lose the
         // others.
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

      // formatInfo follows the closing parenthesis with no space, e.g. task 12, terminal T001,
      // transaction ABCD, info X, ID Y give "(EIBTASKN 12) (EIBTRMID T001) (EIBTRNSID ABCD)X:Y".
      String message = new StringBuffer()
         .append("(EIBTASKN ").append(tasknumber).append(") ")
         .append("(EIBTRMID ").append(termid).append(") ")
         .append("(EIBTRNSID ").append(tranid).append(')')
         .append(formatInfo)
         .append(':')
         .append(formatID)
         .toString();
         

      switch (level) {
         case DEBUG:
            out.debug(message);
            break;

         case INFO:
            out.info(message);
            break;

         case WARN:
            out.warn(message);
            break;

         case ERROR:
            out.error(message);
            break;

         case FATAL:
            out.fatal(message);
            break;

         default:
            // Only unrecognized linkage gets the bracketed prefix; recognized codes are conveyed
            // by the level alone.
            out.info("["+linkage+"] "+message);
            break;
      }
      
      // Operator reply requested.
      if (eflag) {
         // Written after the entry itself, and only when the error level passed the check above.
         out.error("Operator reply requested, but not possible with this device; EXPIRED will be returned.");
      }

      // Forced (Log4J uses the default method).
      if (force) {
         // Log4J does not override waitJournal, so forcing does only what the inherited method
         // does.
         waitJournal(environment, req);
      }
      
      return req;
   }
   
   // Defines the logger name associated with this Journal device.
   public void setReference(String reference) {
      loggerName = reference;
   }

   // Do any initialization (read parameters) for this resource.
   public void initialize(TransactionEnvironment environment) {
      // log4j2.xml wins when both parameters are set; either value is taken as a file path.
      String parms = environment.getParameter("log4j2.xml");
      if (parms == null) {
         parms = environment.getParameter("log4j.properties");
      }
      // Reconfigures the current logger context, which affects every logger in it, not only this
      // device.
      if (parms != null) {
         ((LoggerContext)LogManager.getContext(false)).setConfigLocation((new File(parms)).toURI());
      }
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
   }

   // Do any rollback logic required for the associated resources.
   public void rollback() throws TransactionException {
   }

   // Do any cleanup logic required for the associated resources.
   public void end() {
      // commit() does nothing here; clearing the logger makes the next write fetch it again,
      // picking up any new reference.
      commit();
      out = null;
   }

   // Do any error cleanup logic required for the associated resources.
   public void abend() {
      rollback();
      out = null;
   }
   
   // Dump the contents of a managed instance.
   public void dump(TransactionEnvironment environment, TransactionTags taskSpecificTemporaryStorage, Object[] linkageContext) {
      String id = getClass().getName();
      environment.dump(id, "Service Active");
      // Shows null when nothing has been written since the last end() or abend().
      environment.dump(id, "Logger  : " + out);
      if (loggerName != null) {
         environment.dump(id, "Logger Name: '" + loggerName + "'");
      } else {
         environment.dump(id, "Logger Name: null");
      }
      environment.dump(id, "ReqId   : " + reqid);
   }
   
}
