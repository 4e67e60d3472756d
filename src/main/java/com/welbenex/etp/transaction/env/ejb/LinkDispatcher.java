package com.welbenex.etp.transaction.env.ejb;

import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.bridge.DefaultBridgeFacility;
import com.welbenex.etp.transaction.bridge.DefaultTaskInfo;
import com.welbenex.etp.transaction.bridge.TaskRetrieveData;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.CommChannel;
import com.welbenex.etp.transaction.link.Environment;
import com.welbenex.etp.transaction.link.Program;
import com.welbenex.etp.transaction.link.ProgramManager;

import java.util.GregorianCalendar;

import javax.ejb.EJBException;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.UserTransaction;

public class LinkDispatcher
    implements LinkDispatcherLocal, LinkDispatcherRemote
{
    private SessionContext sessionContext;
    private static final String PGM = "LinkDispatcher";        
    
    /**
     * Stays null if the InitialContext cannot be created, because that failure is swallowed in
     * ejbCreate3.
     */
    private InitialContext context; //ctor.access
    private ProgramManager programManager; //ctor.access
    private UserTransaction userTransaction; //link(5 parms) access
    /**
     * Holds the environment of the last non-sync link so prepare, commit, rollback, abort, end and
     * abend can act on it later.
     */
    private TransactionEnvironment transactionEnvironment; //abort,commit,rollback,prepare access
    
    public LinkDispatcher() {
        if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer("In Constructor.");
        // Runs at construction so the context and program manager exist before any link call.
        this.ejbCreate3();
    }
    
    public void setSessionContext(SessionContext ctx) throws EJBException {
        if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer("EJB sessionContext is set by auto EJB initialization");
        sessionContext = ctx;
    }
    
    private void ejbCreate3() {
        if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer("In ejbCreate().");
        try {
            context = new InitialContext();
        } catch (NamingException e) {
        }
        programManager = new ProgramManager();
    }
    
  /**
   * This is the method used by clients to invoke this EJB remotely.
   *
   * @param transId this is the transaction for the top-level transaction.
   *        if it is null, defaults to CVMI when syncing on return, otherwise CPMI.
   * @param programId this is the program name under the transaction. If null, the transaction itself is run.
   * @param commArea The commArea used in Program.link.
   * @param channel is the CommChannel.
   * @param syncOnReturn is syncOnReturn
   **/
    public CommArea link(final String transId, final String programId, final CommArea commArea, final CommChannel channel, final boolean syncOnReturn) {
        if ((LogSetup.IS_LOGGING || LogSetup.IS_LOGGING_INFO) && (!LogSetup.isLogSetup())) {
            LogSetup.setup("logdir", "finer");
            LogSetup.LOGGER.finer("Start log.");
        }
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer("This is the method used by clients to invoke this EJB remotely. parms: s,s,ca,b. transactionId="+transId+". programId="+programId+". syncOnReturn="+syncOnReturn);
        }
        
        String transactionId = transId;
        // A default transaction id is chosen only when the caller gives none: CVMI for
        // syncOnReturn calls, CPMI otherwise.
        if (transId == null) transactionId = (syncOnReturn ? "CVMI" : "CPMI");
        
        TransactionEnvironment transEnv = transactionEnvironment;
        Program p = null;
        BridgeFacility facility = null;
        // Saved so the stored environment's transaction id can be put back after this call
        // overrides it.
        String previousTermId = (transEnv!=null) ? transEnv.getTransactionId() : null;        
        // A fresh facility and environment are built for every syncOnReturn call, and otherwise
        // only for the first call, when no environment is kept yet.
        if (syncOnReturn || transEnv == null) {
            Environment env = new EJBEnvironment(sessionContext, context);
            String applid = (String)env.get("applid");
            String sysid = (String)env.get("sysid");

            // get user-id principal from session context, if available
            String principal = null;
            // Assumes the container always supplies a caller principal once the session context is
            // set.
            if (sessionContext != null) principal = sessionContext.getCallerPrincipal().getName();

            String terminalId = null;
            if (LogSetup.IS_LOGGING) {
                if (applid != null) { LogSetup.LOGGER.finer("EJB applId="+applid); }
                if (sysid != null) { LogSetup.LOGGER.finer("EJB sysId="+sysid); }
                if (principal != null) { LogSetup.LOGGER.finer("EJB userId="+principal); }
            }

            facility = new DefaultBridgeFacility(applid, sysid, 
                                    principal, transactionId, terminalId, (TaskRetrieveData[]) null, 
                                    (syncOnReturn ? "DS":"D ") );
            
            ((DefaultTaskInfo)(facility.getCurrentTaskInformation())).initializeTaskNumberUsingJNDI(context, "etp_TaskCounter");
            ((DefaultTaskInfo)(facility.getCurrentTaskInformation())).setTaskStartTime(new GregorianCalendar());
        
            // Get the user transaction from the session context, if available.
            if (sessionContext != null) userTransaction = sessionContext.getUserTransaction();
            
            // With syncOnReturn the program runs in its own environment; otherwise a
            // transaction environment is created and kept for the conversation.
            if (syncOnReturn) {
                if (programId==null) p = programManager.getTransaction(transactionId, env, facility, context, userTransaction);
                else p = programManager.getProgram(transactionId, programId, env, facility, context, userTransaction);
                transEnv = null;
                previousTermId = null;
            } else {
                // Fully qualified because the TransactionEnvironment imported here is the api
                // interface of the same simple name.
                transEnv = new com.welbenex.etp.transaction.services.TransactionEnvironment(facility, env, context, userTransaction);
                transEnv.setTransactionId(transactionId);

              if (programId != null) {
                String initparamKey="program."+programId+".initparam";
                // The initial parameters are read from the key "program.<programId>.initparam",
                // for example "program.PAY1.initparam".
                String initparam=(String)env.get(initparamKey);
                if (initparam != null) transEnv.setInitialParameters(initparam);
              }
            }
        }
        // In the non-sync path the program always runs on the shared transaction environment, new
        // or carried over from an earlier call.
        if (!syncOnReturn) {
          if (programId==null) p = programManager.getTransaction(transactionId, transEnv);
          else p = programManager.getProgram(transactionId, programId, transEnv);
        }
        if (transEnv != null) transEnv.setTransactionId(transactionId);
        // Only the syncOnReturn path reaches here with a null environment; the program built above
        // then supplies its own.
        if (transEnv == null) transEnv = p.getTransactionEnvironment();
        
        
        // Set on every call, so a carried-over environment always points at the current bean and
        // session context.
        transEnv.setEJBObject(this);
        transEnv.setSessionContext(sessionContext);
        
        try {
            //-------------------------
            // Allocate the smart heap! This will be in thread local storage for this thread.
            //
            com.welbenex.ecs.exec.smartheap.SmartHeapManager.get();
            p.link(commArea, channel, syncOnReturn);
        } catch (Exception e) {
            throw new EJBException(e.getMessage(), e);
        } finally {
            //-------------------------
            // IMPORTANT - all resources opened up must be closed.
            //
            p.close();

            //-------------------------
            // Release smart heap from TLS! 
            //
            com.welbenex.ecs.exec.smartheap.SmartHeapManager.release();
        }
        if (!syncOnReturn) {
            // When the syncOnReturn isn't specified, the transaction
            // result has been staged in the transaction environment
            // and waits on a commit from the client.
            transactionEnvironment = p.getTransactionEnvironment();
        }

        // ----------------------------------------------------------
        // Return the next commarea if the facility has one.
        CommArea answer = commArea;
        // facility is null when an existing environment was reused, so such calls return the
        // caller's own commArea.
        if (facility != null) {
            CommArea nextCommArea = facility.getNextCommArea();
            if (nextCommArea != null) {
                answer = nextCommArea;
            }
        }
        // Restores the transaction id held before this call so a later call on the kept
        // environment sees it unchanged.
        if ((previousTermId != null) && (transEnv!=null)) {
          transEnv.setTransactionId(previousTermId);
        }
        return answer;
    }
    
   /**
   * Remote LINK with the COMMAREA and the channel carried together: runs as the link with a
   * channel and returns the resulting COMMAREA with the channel.
   **/
    public com.welbenex.etp.transaction.link.CommStructure link(final String transId, final String programId, final com.welbenex.etp.transaction.link.CommStructure commStructure, final boolean syncOnReturn) {
        CommArea commArea = commStructure != null ? commStructure.getCommArea() : null;
        CommChannel channel = commStructure != null ? commStructure.getCommChannel() : null;
        com.welbenex.etp.transaction.link.CommStructure result = new com.welbenex.etp.transaction.link.CommStructure();
        result.setCommArea(link(transId, programId, commArea, channel, syncOnReturn));
        result.setCommChannel(channel);
        return result;
    }

   /**
   * This is the method used by clients to invoke this EJB remotely.
   *
   * @param transId this is the transaction for the top-level transaction.
   *        if it is null, defaults to CVMI when syncing on return, otherwise CPMI.
   * @param programId this is the program name under the transaction. If null, the transaction itself is run.
   * @param commArea The commArea used in Program.link.
   * @param syncOnReturn is syncOnReturn
   **/
    public CommArea link(final String transId, final String programId, final CommArea commArea, final boolean syncOnReturn) {
        if ((LogSetup.IS_LOGGING || LogSetup.IS_LOGGING_INFO) && (!LogSetup.isLogSetup())) {
            LogSetup.setup("logdir", "finer");
            LogSetup.LOGGER.finer("Start log.");
        }
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer("This is the method used by clients to invoke this EJB remotely. parms: s,s,ca,b. transactionId="+transId+". programId="+programId+". syncOnReturn="+syncOnReturn);
        }
        
        String transactionId = transId;
        if (transId == null) transactionId = (syncOnReturn ? "CVMI" : "CPMI");
        
        TransactionEnvironment transEnv = transactionEnvironment;
        Program p = null;
        BridgeFacility facility = null;
        String previousTermId = (transEnv!=null) ? transEnv.getTransactionId() : null;        
        if (syncOnReturn || transEnv == null) {
            Environment env = new EJBEnvironment(sessionContext, context);
            String applid = (String)env.get("applid");
            String sysid = (String)env.get("sysid");

            // get user-id principal from session context, if available
            String principal = null;
            if (sessionContext != null) principal = sessionContext.getCallerPrincipal().getName();

            String terminalId = null;
            if (LogSetup.IS_LOGGING) {
                if (applid != null) { LogSetup.LOGGER.finer("EJB applId="+applid); }
                if (sysid != null) { LogSetup.LOGGER.finer("EJB sysId="+sysid); }
                if (principal != null) { LogSetup.LOGGER.finer("EJB userId="+principal); }
            }

            facility = new DefaultBridgeFacility(applid, sysid, 
                                    principal, transactionId, terminalId, (TaskRetrieveData[]) null, 
                                    (syncOnReturn ? "DS":"D ") );
            
            ((DefaultTaskInfo)(facility.getCurrentTaskInformation())).initializeTaskNumberUsingJNDI(context, "etp_TaskCounter");
            ((DefaultTaskInfo)(facility.getCurrentTaskInformation())).setTaskStartTime(new GregorianCalendar());
        
            // Get the user transaction from the session context, if available.
            if (sessionContext != null) userTransaction = sessionContext.getUserTransaction();
            
            // With syncOnReturn the program runs in its own environment; otherwise a
            // transaction environment is created and kept for the conversation.
            if (syncOnReturn) {
                if (programId==null) p = programManager.getTransaction(transactionId, env, facility, context, userTransaction);
                else p = programManager.getProgram(transactionId, programId, env, facility, context, userTransaction);
                transEnv = null;
                previousTermId = null;
            } else {
                transEnv = new com.welbenex.etp.transaction.services.TransactionEnvironment(facility, env, context, userTransaction);
                transEnv.setTransactionId(transactionId);

              if (programId != null) {
                String initparamKey="program."+programId+".initparam";
                String initparam=(String)env.get(initparamKey);
                if (initparam != null) transEnv.setInitialParameters(initparam);
              }
            }
        }
        if (!syncOnReturn) {
          if (programId==null) p = programManager.getTransaction(transactionId, transEnv);
          else p = programManager.getProgram(transactionId, programId, transEnv);
        }
        if (transEnv != null) transEnv.setTransactionId(transactionId);
        if (transEnv == null) transEnv = p.getTransactionEnvironment();
        
        
        transEnv.setEJBObject(this);
        transEnv.setSessionContext(sessionContext);
        
        try {
            //-------------------------
            // Allocate the smart heap! This will be in thread local storage for this thread.
            //
            com.welbenex.ecs.exec.smartheap.SmartHeapManager.get();
            // The cast picks the Program.link overload that takes a CommChannel.
            p.link(commArea, (CommChannel)null, syncOnReturn);
        } catch (Exception e) {
            throw new EJBException(e.getMessage(), e);
        } finally {
            //-------------------------
            // IMPORTANT - all resources opened up must be closed.
            //
            p.close();

            //-------------------------
            // Release smart heap from TLS! 
            //
            com.welbenex.ecs.exec.smartheap.SmartHeapManager.release();
        }
        if (!syncOnReturn) {
            // When the syncOnReturn isn't specified, the transaction
            // result has been staged in the transaction environment
            // and waits on a commit from the client.
            transactionEnvironment = p.getTransactionEnvironment();
        }

        // ----------------------------------------------------------
        // Return the next commarea if the facility has one.
        CommArea answer = commArea;
        if (facility != null) {
            CommArea nextCommArea = facility.getNextCommArea();
            if (nextCommArea != null) {
                answer = nextCommArea;
            }
        }
        if ((previousTermId != null) && (transEnv!=null)) {
          transEnv.setTransactionId(previousTermId);
        }
        return answer;
    }

    /**
     * Invokes a program locally, from within the same JVM process.
     *
     * @param transId this is the transaction for the top-level transaction.
     *        if it is null, will set default of CPMI
     * @param programId this is the program name under the transaction. If null, the transaction itself is run.
     * @param commArea The commArea used in Program.link.
     * @param channel is the CommChannel.
     * @param transEnv is the TransactionEnvironment.
     */
    public CommArea link(String transId, String programId, CommArea commArea, CommChannel channel, TransactionEnvironment transEnv) {
        if ((LogSetup.IS_LOGGING || LogSetup.IS_LOGGING_INFO) && (!LogSetup.isLogSetup())) {
            System.out.println("LinkDispatcher.link(transid,progid,commArea,transEnv): Start log.");
            LogSetup.setup("logdir", "finer");
            LogSetup.LOGGER.finer("Start log.");
        }
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer("This is the method used by clients to invoke this EJB locally. It is the only business method available."+
                                  "parms: s,s,ca,te. transactionId="+transId+". programId="+programId+".");
        }
        
        // Local callers get CPMI regardless of sync mode, since these overloads always link with
        // syncOnReturn false.
        if (transId==null) transId="CPMI"; // set default, if a value is not set by the client.        
        
        Program program=null;
        // The caller's environment is used as given; nothing here is stored on the bean, so
        // prepare and commit do not see it.
        if (programId==null) program=programManager.getTransaction(transId, transEnv);
        else program = programManager.getProgram(transId, programId, transEnv);
        try {                
            // No smart heap is allocated here, unlike the remote overloads.
            program.link(commArea, channel, false);
        } catch (Exception e) {
            throw new EJBException(e.getMessage(), e);
        } finally {
            program.close();
        }
        // Always returns the caller's commArea, which the program may have changed in place.
        return commArea;
    }

   /**
     * Invokes a program locally, from within the same JVM process.
     *
     * @param transId this is the transaction for the top-level transaction.
     *        if it is null, will set default of CPMI
     * @param programId this is the program name under the transaction. If null, the transaction itself is run.
     * @param commArea The commArea used in Program.link.
     * @param transEnv is the TransactionEnvironment.
     */
    public CommArea link(String transId, String programId, CommArea commArea, TransactionEnvironment transEnv) {
        if ((LogSetup.IS_LOGGING || LogSetup.IS_LOGGING_INFO) && (!LogSetup.isLogSetup())) {
            System.out.println("LinkDispatcher.link(transid,progid,commArea,transEnv): Start log.");
            LogSetup.setup("logdir", "finer");
            LogSetup.LOGGER.finer("Start log.");
        }
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer("This is the method used by clients to invoke this EJB locally. It is the only business method available."+
                                  "parms: s,s,ca,te. transactionId="+transId+". programId="+programId+".");
        }
        
        if (transId==null) transId="CPMI"; // set default, if a value is not set by the client.        
        
        Program program=null;
        if (programId==null) program=programManager.getTransaction(transId, transEnv);
        else program = programManager.getProgram(transId, programId, transEnv);
        try {                
            program.link(commArea, (CommChannel)null, false);
        } catch (Exception e) {
            throw new EJBException(e.getMessage(), e);
        } finally {
            program.close();
        }
        return commArea;
    }
    
    public void prepare() throws EJBException {
        if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer("Hello");
        // Each of these transaction calls does nothing when no non-sync link has stored an
        // environment yet.
        if (transactionEnvironment != null) transactionEnvironment.prepare();
    }

    public void abort() throws EJBException {
        if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer("Hello");
        if (transactionEnvironment != null) transactionEnvironment.abort();
    }

    public void commit() throws EJBException {
        if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer("Hello");
        if (transactionEnvironment != null) transactionEnvironment.commit();
    }

    public void rollback() throws EJBException {
        if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer("Hello");
        if (transactionEnvironment != null) transactionEnvironment.rollback();
    }
    
    public void end() throws EJBException {
        if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer("Hello");
        if (transactionEnvironment != null) transactionEnvironment.end();
    }
    
    public void abend() throws EJBException {
        if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer("Hello");
        if (transactionEnvironment != null) transactionEnvironment.abend();
    }
    
}
