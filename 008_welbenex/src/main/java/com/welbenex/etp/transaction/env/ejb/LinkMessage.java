/*
 * Receives JMS messages that ask for a transaction to run, reads task settings from the message
 * properties and body, and then either links to a program or hands the request to a terminal
 * websocket. onMessage reads the properties and converts a BytesMessage or TextMessage body into
 * TaskRetrieveData entries. It checks the environment's per-transaction restart setting and calls
 * link, which builds a DefaultBridgeFacility, picks a start code, and either runs the program
 * under TimeoutMonitor or queues the data for the terminal. When the message names a JMSReplyTo
 * destination, the resulting CommArea text is sent back. The JMS connection and session used for
 * replies are created on first use and kept until ejbRemove closes them.
 */
package com.welbenex.etp.transaction.env.ejb;

import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.bridge.DefaultBridgeFacility;
import com.welbenex.etp.transaction.bridge.DefaultTaskInfo;
import com.welbenex.etp.transaction.bridge.TaskRetrieveData;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.Environment;
import com.welbenex.etp.transaction.link.Program;
import com.welbenex.etp.transaction.link.ProgramManager;
import com.welbenex.etp.transaction.presentation.TimeoutMonitor;
import com.welbenex.etp.transaction.utils.TimeoutUtils;
import com.welbenex.etp.transaction.websocket.RetrieveDataHolder;
import com.welbenex.etp.transaction.websocket.TerminalWebSocketServer;

import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.EJBException;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.UserTransaction;

/**
 * MessageBean implementation for legacy TP world messages.
 */
public class LinkMessage implements MessageDrivenBean, MessageListener
{
    private static final long serialVersionUID = 1L;
    private static final Logger LOG = Logger.getLogger(LinkMessage.class.getName());
    /**
     * Set through setMessageDrivenContext; onMessage passes it to EJBEnvironment and link reads
     * its UserTransaction for each request.
     */
    private MessageDrivenContext ejbContext;
    /**
     * JNDI context opened in ejbCreate3 and left null if that fails; it serves the reply factory
     * lookup, the task counter and the program lookups.
     */
    private InitialContext context;
    private ProgramManager programManager;
    private UserTransaction userTransaction;
    /**
     * Reply-side JMS objects, created together on the first message that has a reply destination
     * and reused for later replies by this instance.
     */
    private ConnectionFactory qcf = null;
    private Connection conn = null;
    private Session session = null;

    public void setMessageDrivenContext(MessageDrivenContext ejbContext) throws EJBException
    {
        this.ejbContext = ejbContext;
    }

    /**
     * Creates the JNDI context and the ProgramManager shared by every message this instance
     * handles; a NamingException is swallowed, leaving context null.
     */
    @PostConstruct
    public void ejbCreate3()
    {
        try
        {
            context = new InitialContext();
        }
        catch (NamingException e)
        {
        }
        programManager = new ProgramManager();
    }

    /**
     * Releases the JNDI context first, then the JMS resources; each failure is swallowed so the
     * later steps and the final null assignments still run.
     */
    @PreDestroy
    public void ejbRemove()
    {
        ejbContext = null;
        try
        {
            if (context != null)
            {
                context.close();
            }
        }
        catch (NamingException e)
        {
        }

        try
        {
            if (LogSetup.IS_LOGGING)
            {
                LogSetup.LOGGER.finer("Closing JMS resources...");
            }
            // The session is closed before the connection that created it.
            if (session != null)
            {
                session.close();
            }
            if (conn != null)
            {
                conn.close();
            }
        }
        catch (JMSException e)
        {
        }

        context = null;
        programManager = null;
        userTransaction = null;
    }

    public void onMessage(Message message)
    {
        if (LogSetup.IS_LOGGING)
        {
            LogSetup.LOGGER.finer("message=" + message.toString());
        }
        boolean needTransaction = false;

        String transactionId = null;
        String termid = null;
        String userid = null;
        String sysid = null;
        String startCode = null;
        boolean nocheck = false;
        TaskRetrieveData[] retrieveData = null;

        // Get transaction information from the JMS properties
        try
        {
            // Each property read has its own try, so one missing or unreadable property leaves the
            // others intact; absent string properties stay null and nocheck keeps false.
            try
            {
                transactionId = message.getStringProperty("transid");
            }
            catch (JMSException e)
            {
                // Do nothing, it isn't there presumably
            }
            try
            {
                termid = message.getStringProperty("termid");
            }
            catch (JMSException e)
            {
                // Do nothing, it isn't there presumably
            }
            try
            {
                userid = message.getStringProperty("userid");
            }
            catch (JMSException e)
            {
                // Do nothing, it isn't there presumably
            }
            try
            {
                sysid = message.getStringProperty("sysid");
            }
            catch (JMSException e)
            {
                // Do nothing, it isn't there presumably
            }
            try
            {
                nocheck = message.getBooleanProperty("nocheck");
            }
            catch (JMSException e)
            {
                // Do nothing, it isn't there presumably
            }
            try
            {
                startCode = message.getStringProperty("startcode");
            }
            catch (JMSException e)
            {
                // Do nothing, it isn't there presumably
            }
        }
        catch (Exception f)
        {
        }

        try
        {
            if (message instanceof BytesMessage)
            {
                int into_count;
                BytesMessage bytesMessage = (BytesMessage)message;
                // The body length bounds both the entry count and each entry length, so a corrupt
                // header cannot cause an oversized array allocation.
                long bodyLength = bytesMessage.getBodyLength();
                // Body layout: a four-byte count, then for each entry a four-byte length followed
                // by that many bytes.
                into_count = bytesMessage.readInt();
                // Each entry needs at least its four-byte length field, so the count cannot exceed
                // bodyLength / 4; for a 40-byte body a count of 10 passes and 11 throws.
                if ((into_count < 0) || (into_count > bodyLength / 4))
                {
                    throw new MessageFormatException("Invalid retrieve data count: " + into_count);
                }
                retrieveData = new TaskRetrieveData[into_count];
                for (int i = 0; i < into_count; i++)
                {
                    int len = bytesMessage.readInt();
                    // A single entry can never be longer than the whole body.
                    if ((len < 0) || (len > bodyLength))
                    {
                        throw new MessageFormatException("Invalid retrieve data length: " + len);
                    }
                    // A zero-length entry still yields an empty TaskRetrieveData, so array
                    // positions stay aligned with the entries in the message.
                    byte[] buffer = new byte[len];
                    if (len > 0)
                    {
                        bytesMessage.readBytes(buffer);
                    }
                    retrieveData[i] = new TaskRetrieveData();
                    if (len > 0)
                    {
                        retrieveData[i].fromByteArray(buffer, 0, buffer.length);
                    }
                }
            }
            else if (message instanceof TextMessage)
            {
                // A text body becomes a single entry built from the text's bytes in the platform
                // default charset; a null text is replaced by a single '?' byte. Other message
                // types leave retrieveData null.
                TextMessage textMessage = (TextMessage)message;
                String text = textMessage.getText();
                byte[] textArray = null;
                if (text != null)
                {
                    textArray = text.getBytes();
                }
                else
                {
                    textArray = new byte[] { '?' };
                }
                retrieveData = new TaskRetrieveData[1];
                retrieveData[0] = new TaskRetrieveData(textArray);
            }
        }
        catch (JMSException e2)
        {
            // Body read failures end the message as a TransactionException before any program
            // runs.
            throw new TransactionException(e2);
        }
        catch (IOException e1)
        {
            throw new TransactionException(e1);
        }

        Environment environment = null;

        // Determine whether to use UserTransaction
        try
        {
            // The restart flag is read per transaction from the key transaction.<transid>.restart;
            // with no transid property the key becomes transaction.null.restart.
            environment = new EJBEnvironment(ejbContext, context);
            String restart = (String)environment.get("transaction." + transactionId + ".restart");
            if (restart != null)
            {
                restart = restart.trim();
                // After trimming, a first character of 1, T, t, Y or y turns the flag on; for
                // example " yes " becomes "yes" and matches, while "no" or an empty value does
                // not.
                if ((restart.length() >= 1) && ("1TtYy".indexOf(restart.charAt(0)) != -1))
                {
                    needTransaction = true;
                }
            }
        }
        catch (Exception e1)
        {
        }

        CommArea commArea = null;
        // With the restart flag set, exceptions from link are not caught here and leave onMessage.
        // Otherwise exceptions and errors alike are logged as warnings and the reply step still
        // runs.
        if (needTransaction)
        {
            // Run the link inside the transaction
            commArea = link(message, environment, transactionId, termid, userid, sysid, nocheck, retrieveData, startCode);
        }
        else
        {
            try
            {
                commArea = link(message, environment, transactionId, termid, userid, sysid, nocheck, retrieveData, startCode);
            }
            catch (Exception e1)
            {
                LOG.log(Level.WARNING, "LinkMessage.onMessage: ERROR IN MESSAGE BEAN:", e1);
            }
            catch (Throwable e1)
            {
                LOG.log(Level.WARNING, "LinkMessage.onMessage: SEVERE ERROR IN MESSAGE BEAN:", e1);
            }
        }

        try
        {
            if (message.getJMSReplyTo() != null)
            {
                if (LogSetup.IS_LOGGING)
                {
                    LogSetup.LOGGER.finer("Sending CommArea to JMSReplyTo destination.");
                }
                // The factory named by jms.default.factory is looked up and the connection and
                // session are made once; later replies from this instance reuse the same session.
                if ((qcf == null) || (conn == null) || (session == null))
                {
                    String cfname = (String)environment.get("jms.default.factory");
                    qcf = (ConnectionFactory)context.lookup(cfname);
                    conn = qcf.createConnection();
                    session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
                }
                // A producer is made for each reply and closed in finally, even when the send
                // fails.
                MessageProducer producer = session.createProducer(message.getJMSReplyTo());
                try
                {
                    TextMessage replyMessage = session.createTextMessage();
                    // The request's correlation ID is copied so the sender can match the reply;
                    // the body is the CommArea text with surrounding whitespace trimmed.
                    replyMessage.setJMSCorrelationID(message.getJMSCorrelationID());
                    replyMessage.setText(commArea.toText().trim());
                    producer.send(replyMessage);
                }
                finally
                {
                    producer.close();
                }
            }
        }
        catch (Exception e1)
        {
            // A reply failure is logged and not rethrown, so onMessage still returns normally.
            LogSetup.LOGGER.log(Level.SEVERE, "Unable to send reply for message:", e1);
        }
    }

    /**
     * Prepares and runs one task. It reads the optional program, td and fepi properties, fills in
     * defaults, and builds the bridge facility with a JNDI-based task number and the current start
     * time. It then either links the program here (no terminal id) or passes the request to the
     * terminal's websocket. The result is the bridge's next CommArea when there is one, otherwise
     * an empty CommArea.
     */
    private CommArea link(Message message, Environment environment, String transactionId, String termid, String userid, String sysid,
            boolean nocheck, TaskRetrieveData[] retrieveData, String startCode)
    {
        if (LogSetup.IS_LOGGING)
        {
            LogSetup.LOGGER.finer("transactionId=" + transactionId + ". termid=" + termid + ". userid=" + userid + ". sysid=" + sysid + ". nocheck=" + nocheck
                    + ". startCode=" + startCode);
        }
        String program = null;
        try
        {
            program = message.getStringProperty("program");
        }
        catch (JMSException e)
        {
            // Do nothing, it isn't there presumably
        }
        // Without a transid property the task runs as CVMI, and that id is used for the bridge,
        // the program lookup and the timeout.
        if (transactionId == null)
        {
            transactionId = "CVMI";
        }

        // Link to the program named in the "program=" JMS property,
        // otherwise look up the program using the transaction id
        String applid = (String)environment.get("applid");
        String sysidDefault = (String)environment.get("sysid");
        String userId = userid;
        String dataHandler = null;

        boolean isTD = false;
        boolean isFEPI = false;
        boolean isRetrievedData = false;
        try
        {
            // A non-null td property marks the task as a TD start and also supplies the data
            // handler name.
            dataHandler = message.getStringProperty("td");
            if (dataHandler != null)
            {
                isTD = true;
            }
        }
        catch (JMSException e)
        {
            // Do nothing, it isn't there presumably
        }

        try
        {
            if (message.getBooleanProperty("fepi"))
            {
                isFEPI = true;
            }
        }
        catch (JMSException e)
        {
            // Do nothing, it isn't there presumably
        }

        // Scans every entry: the first non-null queue name becomes the data handler when td gave
        // none, and any entry with a non-empty into array marks the task as having retrieved data.
        if (retrieveData != null)
        {
            for (int i = 0; i < retrieveData.length; i++)
            {
                if (retrieveData[i] != null)
                {
                    if (dataHandler == null)
                    {
                        dataHandler = retrieveData[i].getQueue();
                    }

                    byte[] into = retrieveData[i].getInto();
                    if ((into != null) && (into.length > 0))
                    {
                        isRetrievedData = true;
                    }
                }
            }
        }

        // An explicit startcode property wins. Otherwise the checks run in the order td, fepi,
        // retrieved data, giving QD, SZ, SD or "S " (S and a space); a message with both td and
        // fepi gets QD.
        if (startCode == null)
        {
            if (isTD)
            {
                startCode = "QD";
            }
            else if (isFEPI)
            {
                startCode = "SZ";
            }
            else if (isRetrievedData)
            {
                startCode = "SD";
            }
            else
            {
                startCode = "S ";
            }
        }

        BridgeFacility bridge =
                new DefaultBridgeFacility(applid, sysidDefault, userId, transactionId, dataHandler, retrieveData, startCode);

        ((DefaultTaskInfo)bridge.getCurrentTaskInformation()).initializeTaskNumberUsingJNDI(context, "etp_TaskCounter");

        ((DefaultTaskInfo)bridge.getCurrentTaskInformation()).setTaskStartTime(new GregorianCalendar());

        // Transaction-scoped UserTransaction
        userTransaction = ejbContext.getUserTransaction();

        // Default result, and also the CommArea handed to the program's link.
        CommArea commArea = new CommArea(new byte[0]);

        // With no terminal id the program runs here and this call waits for it; with a terminal id
        // the request is only queued for that terminal.
        if (termid == null)
        {
            Program program_transaction = null;
            // With no program property the program is resolved from the transaction id; otherwise
            // the named program is loaded under that transaction id.
            if (program == null)
            {
                program_transaction = programManager.getTransaction(transactionId, environment, bridge, context, userTransaction);
            }
            else
            {
                program_transaction = programManager.getProgram(transactionId, program, environment, bridge, context, userTransaction);
            }

            if (program_transaction == null)
            {
                // A request that finds no program fails with response code 27.
                throw new TransactionException(27);
            }

            // Get appropriate timeout value for this transaction
            long timeoutSeconds = TimeoutUtils.getTimeoutForTransaction(transactionId, program_transaction.getProgramName(), environment);

            // Final copies let the lambda capture the program and CommArea.
            final Program finalProgram = program_transaction;
            final CommArea finalCommArea = commArea;
            try
            {
                // Execute with timeout
                TimeoutMonitor.getInstance().executeWithTimeout(() -> {
                    finalProgram.link(finalCommArea);
                    return null;
                }, timeoutSeconds, program_transaction.getProgramName());
            }
            catch (TransactionException e)
            {
                // Response code 137 marks a timeout and gets an extra warning with the limit in
                // seconds; every TransactionException, timeout or not, is rethrown.
                if (e.getResponseCode() == 137) // timeout response code
                {
                    // Transaction timed out - log warning
                    LogSetup.LOGGER.log(Level.WARNING,
                            "JMS LinkMessage: Transaction ''{0}'' (program: {1}) timed out after {2} seconds",
                            new Object[] {transactionId, program_transaction.getProgramName(), timeoutSeconds});
                }
                // Re-throw the exception
                throw e;
            }
        }
        else
        {
            // websocket

            // Pass any DATA in to websocket
            Map<String, Object> retrieveParms = new HashMap<String, Object>();
            // The transid and retrieve data are stored under the terminal id before the
            // notification, so the websocket side can read them when it starts the transaction.
            retrieveParms.put("transactionId", transactionId);
            retrieveParms.put("retrieveData", retrieveData);

            RetrieveDataHolder.putTransidForTerminal(termid, retrieveParms);

            // Notify websocket it's ready, it's responsibility of websocket to execute transaction
            TerminalWebSocketServer instance = TerminalWebSocketServer.getInstance();
            // Without a websocket server instance the parameters stay stored, but no terminal is
            // notified.
            if (instance != null)
            {
                instance.sendToTerminal(termid, transactionId);
            }
        }

        if (bridge != null)
        {
            // A CommArea held by the bridge replaces the empty default, and onMessage sends it as
            // the reply.
            CommArea tempCA = bridge.getNextCommArea();
            if (tempCA != null)
            {
                commArea = tempCA;
            }
        }

        return commArea;
    }
}
