/*
 * Message-driven bean that turns each incoming JMS message into one transaction run and can reply
 * with the resulting CommArea. onMessage reads the routing properties and decodes the body into
 * TaskRetrieveData. It then checks the environment for a restart flag and calls link, which builds
 * a bridge facility. link either runs the resolved Program directly or, when a terminal id is
 * present, hands the work to the terminal holder and the web socket server. ejbCreate3 creates the
 * JNDI context and ProgramManager before messages arrive; the reply connection and session are
 * opened on the first reply and kept until ejbRemove.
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
import com.welbenex.etp.transaction.websocket.RetrieveDataHolder;
import com.welbenex.etp.transaction.websocket.TerminalWebSocketServer;

import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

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
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.UserTransaction;

/**
 * The bean that handles LINK requests from the EJB invocation queue.
 */
public class LinkMessage implements MessageDrivenBean, MessageListener {
    /**
     * Generated serialVersionUID.
     */
    private static final long serialVersionUID = 1;

    /**
     * Context for the Enterprise Java Bean.
     */
    private MessageDrivenContext ejbContext;

    /**
     * The InitialContext used to perform JNDI lookups during startup and when
     * handling transactions.
     */
    private InitialContext context;

    /**
     * The ProgramManager used to return the Program that can service a given
     * transaction ID.
     */
    private ProgramManager programManager;

    /**
     * Set from the EJB context on every link call and handed to the Program being linked, so it
     * always holds the value from the latest message.
     */
    private UserTransaction userTransaction;

    /**
     * Reply-side JMS objects, opened together on the first message that carries a JMSReplyTo and
     * reused for later replies; onMessage reopens all three if any one of them is null.
     */
    private ConnectionFactory qcf = null;
    private Connection conn = null;
    private Session session = null;
    
    // Default constructor
    public LinkMessage() {
    }

    @Override
    public void setMessageDrivenContext(MessageDrivenContext ejbContext) throws EJBException {
        // Kept for onMessage, which wraps it in an EJBEnvironment, and for link, which takes the
        // UserTransaction from it.
        this.ejbContext = ejbContext;
    }

    @PostConstruct
    public void ejbCreate3() {
        // Runs once after construction; onMessage and link both use the context and manager set
        // here.
        try {
            context = new InitialContext();
        } catch (NamingException ne) {
        }
        programManager = new ProgramManager();
    }

    @PreDestroy
    public void ejbRemove() {
        ejbContext = null;
        // Teardown closes the JNDI context first, then the reply session before its connection;
        // failures in either block are ignored, so the field reset below still happens.
        try {
            if (context != null)
                context.close();
        } catch (NamingException ne) {
        }
        
        // If we opened a connection, close it since this is a PreDestroy
        try {
            if (LogSetup.IS_LOGGING)
                LogSetup.LOGGER.finer("Closing JMS resources...");
            if (session != null) session.close();
            if (conn != null) conn.close();
        } catch (JMSException jmse) {
        }

        context = null;
        programManager = null;
        userTransaction = null;
    }

    @Override
    public void onMessage(Message message) {
        if (LogSetup.IS_LOGGING)
            LogSetup.LOGGER.finer("message=" + message.toString());

        // Set true only by the restart flag in the environment; it decides whether exceptions from
        // link escape onMessage or are printed and dropped.
        boolean restart = false;

        String transactionId = null;
        String termid = null;
        String userid = null;
        String sysid = null;
        String startcode = null;
        boolean nocheck = false;
        TaskRetrieveData[] taskRetrieveData = null;
        // Each property is read in its own try, so one unreadable property leaves only that
        // variable at its default (null, or false for nocheck) and the rest are still read.
        try {
            try {
                transactionId = message.getStringProperty("transid");
            } catch (JMSException e) {
            }
            try {
                termid = message.getStringProperty("termid");
            } catch (JMSException e) {
            }
            try {
                userid = message.getStringProperty("userid");
            } catch (JMSException e) {
            }
            try {
                sysid = message.getStringProperty("sysid");
            } catch (JMSException e) {
            }
            try {
                nocheck = message.getBooleanProperty("nocheck");
            } catch (JMSException e) {
            }
            try {
                startcode = message.getStringProperty("startcode");
            } catch (JMSException e) {
            }
        } catch (Exception e) {
        }
        try {
            // Binary layout: a 4-byte count, then count entries, each a 4-byte length followed by
            // that many bytes, which fromByteArray turns into one TaskRetrieveData.
            if (message instanceof BytesMessage) { // New message type that
                                                   // handles binary data.
                BytesMessage bytesMessage = (BytesMessage) message;
                long remaining = bytesMessage.getBodyLength();
                int count = bytesMessage.readInt();
                remaining -= 4;
                // Each entry needs at least its 4-byte length field, so count cannot exceed the
                // remaining bytes divided by 4; for a 12-byte body, 8 bytes remain after the
                // count, allowing at most 2 entries.
                if (count < 0 || count > remaining / 4) {
                    throw new JMSException("Invalid retrieve data count: " + count);
                }
                taskRetrieveData = new TaskRetrieveData[count];
                for (int i = 0; i < count; i++) {
                    int length = bytesMessage.readInt();
                    remaining -= 4;
                    // A length larger than the unread bytes is rejected before allocating; for a
                    // 20-byte body with count 1, 12 bytes remain after the length field, so
                    // lengths 0 to 12 pass.
                    if (length < 0 || length > remaining) {
                        throw new JMSException("Invalid retrieve data length: " + length);
                    }
                    remaining -= length;
                    byte[] data = new byte[length];
                    // A zero-length entry still yields a TaskRetrieveData, built with the no-arg
                    // constructor and left unfilled.
                    if (length > 0) {
                        bytesMessage.readBytes(data);
                    }
                    taskRetrieveData[i] = new TaskRetrieveData();
                    if (length > 0) {
                        taskRetrieveData[i].fromByteArray(data, 0, data.length);
                    }
                }
            } else if (message instanceof TextMessage) {
                // A text body becomes a single retrieve entry encoded with the platform default
                // charset; a null text becomes the one byte '?', so the entry is never empty. Any
                // other message type leaves taskRetrieveData null.
                String text = ((TextMessage) message).getText();
                byte[] data = null;
                if (text != null) {
                    data = text.getBytes();
                } else {
                    data = new byte[1];
                    data[0] = (byte) '?';
                }
                taskRetrieveData = new TaskRetrieveData[1];
                taskRetrieveData[0] = new TaskRetrieveData(data);
            }
        } catch (JMSException jmse) {
            // A malformed body aborts the message here as a TransactionException, before any
            // environment lookup or link.
            throw new TransactionException(jmse);
        } catch (IOException ioe) {
            throw new TransactionException(ioe);
        }
        Environment environment = null;
        try {
            // Any failure while building the environment or reading the flag is swallowed, leaving
            // restart false; environment is then null when passed on.
            environment = new EJBEnvironment(this.ejbContext, context);
            // Check if we wanted the transaction to RESTART
            String restartCheck = (String) environment.get("transaction." + transactionId + ".restart");
            // Only the first character of the trimmed value counts, so " yes" and "1" both restart
            // while "no" or an empty value do not; with a null transid the key read is
            // transaction.null.restart.
            if (restartCheck != null) {
                restartCheck = restartCheck.trim();
                if (restartCheck.length() >= 1) {
                    switch (restartCheck.charAt(0)) {
                    case 'Y':
                    case 'y':
                    case 'T':
                    case 't':
                    case '1':
                        restart = true;
                        break;
                    default:
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }

        CommArea commArea = null;
        // In the restart case any exception from link escapes onMessage; otherwise it is printed
        // to standard output and commArea stays null.
        if (restart) { // A RESTART transaction.
            commArea = link(message, environment, transactionId, termid, userid, sysid, nocheck, taskRetrieveData, startcode);
        } else { // Not a RESTART transaction.
            try {
                commArea = link(message, environment, transactionId, termid, userid, sysid, nocheck, taskRetrieveData, startcode);
            } catch (Exception exc) {
                System.out.println("LinkMessage.onMessage: ERROR IN MESSAGE BEAN:");
                exc.printStackTrace(System.out);
            } catch (Throwable thrw) {
                System.out.println("LinkMessage.onMessage: SEVERE ERROR IN MESSAGE BEAN:");
                thrw.printStackTrace(System.out);
            }
        }
        
        // If the message we received has a JMSReplyTo destination set, then
        // send
        // the CommArea back as the reply.
        try {
            // Only messages with a JMSReplyTo get a reply; any failure here, lookup or send, is
            // logged as severe and not rethrown.
            if (message.getJMSReplyTo() != null) {
                if (LogSetup.IS_LOGGING)
                    LogSetup.LOGGER.finer("Sending CommArea to JMSReplyTo destination.");

                //  Reuse the Connection/Session for each reply TextMessage
                if (qcf == null || conn == null || session == null) {
                    // The factory's JNDI name comes from the environment key jms.default.factory;
                    // a non-transacted, auto-acknowledge session is created once and cached in the
                    // fields.
                    String qcfName = (String) environment.get("jms.default.factory");
                    qcf = (ConnectionFactory) context.lookup(qcfName);
                    conn = qcf.createConnection();
                    session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
                }

                // A producer is created for each reply and closed in finally, while the shared
                // session stays open.
                MessageProducer producer = session.createProducer(message.getJMSReplyTo());
                try {
                    TextMessage response = session.createTextMessage();
                    // Copying the request's correlation ID lets the requester match the reply; the
                    // body is the CommArea text with surrounding whitespace trimmed.
                    response.setJMSCorrelationID(message.getJMSCorrelationID());
                    response.setText(commArea.toText().trim());
                    producer.send(response);
                } finally {
                    producer.close();
                }
            }
        } catch (Exception e) {
            LogSetup.LOGGER.log(Level.SEVERE, "Unable to send reply for message:", e);
        }
    }

    /**
     * Runs one transaction for onMessage and returns the CommArea to reply with: an empty one
     * unless the facility offers a next CommArea after the run.
     */
    private CommArea link(javax.jms.Message message, com.welbenex.etp.transaction.link.Environment environment, String transactionId, String termid, String userid, String sysid,
                    boolean nocheck, TaskRetrieveData[] taskRetrieveData, String startCode) {

        if (LogSetup.IS_LOGGING)
            LogSetup.LOGGER.finer("transactionId=" + transactionId + ". termid=" + termid + ". userid=" + userid + ". sysid=" + sysid + ". nocheck=" + nocheck + ". startCode=" + startCode);

        String programId = null;
        try {
            // The optional program property picks a specific program instead of the transaction's
            // default.
            programId = message.getStringProperty("program");
        } catch (JMSException e) {
        }

        // A missing transid falls back to the fixed id CVMI.
        if (transactionId == null) {
            transactionId = "CVMI";
        }

        // APPLID and SYSID come from the environment, not the message; the sysid argument is only
        // logged.
        String applId = (String) environment.get("applid");
        String sysId = (String) environment.get("sysid");
        String userId = userid;
        String qName = null;
        boolean td = false;
        boolean fepi = false;
        try {
            // A td property both supplies the queue name and marks the request as td; fepi is set
            // only by a true boolean property.
            qName = message.getStringProperty("td");
            if (qName != null) {
                td = true;
            }
        } catch (JMSException e) {
        }
        try {
            if (message.getBooleanProperty("fepi")) {
                fepi = true;
            }
        } catch (JMSException e) {
        }

        TaskRetrieveData[] retrieveData = taskRetrieveData;
        boolean hasData = false;
        // The scan covers every entry: the first non-null getQueue fills qName when no td queue
        // was given, and hasData turns true if any entry's getInto holds at least one byte.
        if (retrieveData != null) {
            for (int i = 0; i < retrieveData.length; i++) {
                if (retrieveData[i] != null) {
                    if (qName == null) {
                        qName = retrieveData[i].getQueue();
                    }
                    byte[] data = retrieveData[i].getInto();
                    if (data != null && data.length > 0) {
                        hasData = true;
                    }
                }
            }
        }
        // An explicit startcode wins; otherwise td gives QD, then fepi gives SZ, then SD with data
        // or S followed by a space without. For example, no td, no fepi and one entry with 3 bytes
        // gives SD.
        if (startCode == null) {
            if (td) {
                startCode = "QD";
            } else {
                if (fepi) {
                    startCode = "SZ";
                } else {
                    startCode = hasData ? "SD" : "S ";
                }
            }
        }
        // Initialize the BridgeFacility to the proper values for this
        // transaction.
        //
        BridgeFacility facility = new DefaultBridgeFacility(applId, sysId, userId, transactionId, qName, retrieveData, startCode);

        // Set the task number for this EXEC CICS LINK to the appropriate
        // value.
        //
        ((DefaultTaskInfo) facility.getCurrentTaskInformation()).initializeTaskNumberUsingJNDI(context, "etp_TaskCounter");
        ((DefaultTaskInfo) facility.getCurrentTaskInformation()).setTaskStartTime(new GregorianCalendar());

        // Retrieve the "UserTransaction" for this EJB for use in the Program
        // instance being LINKed.
        //
        userTransaction = ejbContext.getUserTransaction();

        // Initialize commArea to a zero-length array for a new invocation.
        CommArea commArea = new CommArea(new byte[0]);
        // Without a terminal id the program runs here, synchronously; PGMIDERR is thrown when the
        // manager returns no program.
        if (termid == null) {
            Program program = null;
            if (programId == null) {
                program = programManager.getTransaction(transactionId, environment, facility, context, userTransaction);
            } else {
                program = programManager.getProgram(transactionId, programId, environment, facility, context, userTransaction);
            }

            if (program == null) {
                throw new com.welbenex.etp.transaction.exception.TransactionException(TransactionException.PGMIDERR);
            }
            program.link(commArea);
        } else {
            // With a terminal id no program runs in this bean. The transid and retrieve data are
            // stored under the termid, and the web socket server, when an instance exists, is sent
            // the transid for that terminal.
            Map<String, Object> taskElement = new HashMap<String, Object>();
            taskElement.put("transactionId", transactionId);
            taskElement.put("retrieveData", retrieveData);
            RetrieveDataHolder.putTransidForTerminal(termid, taskElement);
            TerminalWebSocketServer t = TerminalWebSocketServer.getInstance();
            if (t != null) {
                t.sendToTerminal(termid, transactionId);
            }
        }
        if (facility != null) {
            // A CommArea left on the facility replaces the empty default.
            CommArea returnedCommArea = facility.getNextCommArea();
            if (returnedCommArea != null) {
                commArea = returnedCommArea;
            }
        }
        return commArea;
    }

}
