/*
 * Adapts one JMS connection to an MQI-style call set: opening queue objects, a one-shot put,
 * commit, backout and disconnect. Each call reports completion and reason codes through the
 * inherited response object instead of throwing. The first mqOpen that gets past its argument
 * checks creates one session, which every entity this connection opens then shares. It also
 * records whether that session is XA, locally transacted or untransacted, and mqCommit, mqBack and
 * mqDisconnect act on that same session and classification. Opened entities are kept by object
 * handle in the inherited table, so getOpenedQueue can find them and mqDisconnect can close them
 * all before it closes the session and the connection.
 */
package com.welbenex.ecs.mqi.jms;

import com.welbenex.ecs.mqi.MQIConnectionAbstract;
import com.welbenex.ecs.mqi.MQIConnectionManagerAbstract;
import com.welbenex.ecs.mqi.api.MQIBaseEntity;
import com.welbenex.ecs.mqi.api.MQIMessageDescriptor;
import com.welbenex.ecs.mqi.api.MQIObjectDescriptor;
import com.welbenex.ecs.mqi.api.MQIPutMessageOptions;
import com.welbenex.ecs.mqi.api.MQIReadableEntity;
import com.welbenex.ecs.mqi.api.MQIResponse;
import com.welbenex.ecs.mqi.api.MQIWriteableEntity;
import com.welbenex.ecs.mqi.jms.module.AbstractJMSModule;

import jakarta.jms.Connection;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.QueueConnection;
import jakarta.jms.Session;
import jakarta.jms.TopicConnection;
import jakarta.jms.XAConnection;
import jakarta.jms.XASession;

import java.util.Arrays;
import java.util.Enumeration;

import javax.naming.NamingException;

public class JMSConnection extends MQIConnectionAbstract {

    /**
     * Set after the first mqOpen that resolves a destination has called start() on the connection,
     * so later opens skip the start call.
     */
    private boolean connectionStarted;
    private String qmName;

    // The JMS module to which provider-specific work is delegated.
    private AbstractJMSModule jmsModule;
    private Connection connectionInstance;
    private int connectionHandle;     // The unique handle assigned to us by the ConnectionManager
    /**
     * Shared unit of work. It is null until mqOpen first creates it and is set back to null only
     * after a successful close in mqDisconnect.
     */
    private Session jmsSession;
    /**
     * Set once, when the session is created. mqCommit and mqBack refuse with reason 2012 when it
     * is XATRANSACTION, and mqDisconnect commits only for the local or XA kinds.
     */
    private SessionTransactionSupport transactionType;

    private enum SessionTransactionSupport {
        XATRANSACTION,
        LOCALTRANSACTION,
        NOTRANSACTION;
    }

    /**
     * Package-private; JMSConnectionManager.mqConnect builds it with a connection it has either
     * been given or has just obtained.
     */
    JMSConnection(String queueManagerName, AbstractJMSModule jmsModule, Connection connection, int connectionHandle) {
        this.qmName = queueManagerName;
        this.connectionInstance = connection;
        this.connectionHandle = connectionHandle;
        this.jmsModule = jmsModule;
    }

    /**
     * Picks the factory method by connection type: queue and topic connections use their typed
     * session methods, and any other connection uses the generic one. An XAConnection always gets
     * transacted=false whatever the flag says, so a connection that is both XA and a
     * QueueConnection yields an untransacted queue session. Only the generic path with
     * transacted=true replaces the given acknowledge mode with CLIENT_ACKNOWLEDGE.
     */
    private Session createSession(Connection connection, boolean dtcTransacted, int defaultAckMode) throws JMSException {
        Session newSession;

        boolean transacted = dtcTransacted;
        if (connection instanceof XAConnection) {
            transacted = false;
        }

        if (connection instanceof QueueConnection) {
            newSession = ((QueueConnection) connection).createQueueSession(transacted, defaultAckMode);
        } else {
            if (connection instanceof TopicConnection) {
                newSession = ((TopicConnection) connection).createTopicSession(transacted, defaultAckMode);
            } else {
                if (transacted) {
                    newSession = connection.createSession(transacted, Session.CLIENT_ACKNOWLEDGE);
                } else {
                    newSession = connection.createSession(transacted, defaultAckMode);
                }
            }
        }

        return newSession;
    }

    @Override
    public Session createSession(boolean dtcTransacted) throws JMSException {
        return createSession(this.connectionInstance, dtcTransacted, Session.AUTO_ACKNOWLEDGE);
    }

    /**
     * Lets other classes in this package drop a handle from the inherited opened-entity table.
     */
    void removeFromOpened(int handle) {
        super.remoteFromOpened(handle);
    }
   
    @Override
    public int getConnectionHandle() {
        return this.connectionHandle;
    }

    public Connection getConnectionInstance() {
        return this.connectionInstance;
    }

    public String getQmName() {
        return this.qmName;
    }

    /** This javadoc is inherited. */
    @Override
    public MQIBaseEntity mqOpen(MQIObjectDescriptor objectDescriptor, int options) {
        // Reset the completion and reason codes so that a failure from an earlier call is not
        // reported for this one.
        response.assign(0, 0);

        if (jmsModule.isLoggingEnabled()) {
            jmsModule.log("Called mqOpen(objectDescriptor=" + objectDescriptor + ", options=" + options + ")");
        }

        // A null descriptor fails with reason 2044 before any session is created.
        if (objectDescriptor == null) {
            if (jmsModule.isLoggingEnabled()) {
                jmsModule.log("mqOpen:  Invalid (null) object descriptor passed, returning MQHO_UNUSABLE_HOBJ");
            }

            assignResponseReason(2044);
            return null;
        }

        JMSEntity newQueue = null;

        // Only object type 1 is accepted; any other type fails with reason 2043.
        int objType = objectDescriptor.getObjectType();
        if (objType != 1) {
            if (jmsModule.isLoggingEnabled()) {
                jmsModule.log("mqOpen:  The object type requested is not supported (type=" + objType + "), returning MQHO_UNUSABLE_HOBJ");
            }

            assignResponseReason(2043);
            return null;
        }

        // Bits 0x20 and 0x40 are each rejected with reason 2046, as the log messages say. For
        // example, options 0x30 give 0x30 & 0x20 = 0x20, so the call is refused.
        if ((options & 0x20) == 32) {
            if (jmsModule.isLoggingEnabled()) {
                jmsModule.log("mqOpen:  MPOO_INQUIRE not supported (JMS limitation)");
            }

            assignResponseReason(2046);
            return null;
        }

        if ((options & 0x40) == 64) {
            if (jmsModule.isLoggingEnabled()) {
                jmsModule.log("mqOpen:  MQOO_SET not supported (JMS limitation)");
            }

            assignResponseReason(2046);
            return null;
        }

        try {
            // The session is created only once per connection and reused by all later opens.
            if (this.jmsSession == null) {
                if (jmsModule.isLoggingEnabled()) {
                    jmsModule.log("mqOpen:  There is no current unit of work, creating unit of work (session)...");
                }
                
                this.jmsSession = createSession(true);

                // set transactionType indicator; XA transaction has highest priority, local is lowest
                boolean xaSession = this.jmsSession instanceof XASession;
                // A session counts as XA if it implements XASession or if getName(), the fully
                // qualified runtime class name, equals the wrapper class name tested here.
                if (!xaSession && this.jmsSession != null) {
                    String simpleClassName = jmsSession.getClass().getName();
                    xaSession = "com.ibm.mq.jakarta.connector.outbound.SessionWrapper".equals(simpleClassName);
                }
                if (xaSession) {
                    transactionType = SessionTransactionSupport.XATRANSACTION;
                } else {
                    // A non-XA session is classed by getTransacted(). On an XAConnection
                    // createSession asked for false, so such a session would land here as
                    // NOTRANSACTION unless the XA checks above matched.
                    if (jmsSession.getTransacted()) {
                        transactionType = SessionTransactionSupport.LOCALTRANSACTION;
                    } else {
                        transactionType = SessionTransactionSupport.NOTRANSACTION;
                    }
                }
            }

            // Resolving the destination is left to the module. A NamingException or JMSException
            // it throws is mapped to response codes below.
            Destination destination = jmsModule.obtainDestination(this.jmsSession, objectDescriptor);

            // A null destination fails with reason 2085; the session just created stays in place
            // for later opens.
            if (destination == null) {
                if (jmsModule.isLoggingEnabled()) {
                    jmsModule.log("mqOpen:  Problem encountered initializing jms Destination object, returning MQHO_UNUSABLE_HOBJ");
                }

                assignResponseReason(2085);
                return null;
            }

            // A handle is allocated only after the destination has resolved, so failed lookups use
            // none.
            int objectHandle = nextObjectHandle();

            newQueue = new JMSEntity(objectDescriptor, options, this.jmsModule, this.jmsSession, destination, this.connectionHandle, objectHandle);

            // JMS delivers no messages to consumers until the connection is started, so the first
            // successful open starts it.
            if (!this.connectionStarted) {
                if (jmsModule.isLoggingEnabled()) {
                    jmsModule.log("mqOpen:  Calling start on the jms connection object to make sure the connection has been started...");
                }
                this.connectionInstance.start();
                this.connectionStarted = true;
            }

            // Registration is the last step, so an exception from start() leaves no handle in the
            // table.
            addToOpened(objectHandle, newQueue);

            if (jmsModule.isLoggingEnabled()) {
                jmsModule.log("mqOpen:  Open was successful, returning object handle: " + objectHandle);
            }

            return newQueue;
        } catch (NamingException ne) {
            if (jmsModule.isLoggingEnabled()) {
                jmsModule.log("mqOpen:  An exception occurred, e=" + ne);
            }

            jmsModule.convertNamingExceptionToResponseCodes(response, ne);
        }  catch (JMSException e) {
            if (jmsModule.isLoggingEnabled()) {
                jmsModule.log("mqOpen:  An exception occurred, e=" + e);
            }

            jmsModule.convertJMSExceptionToResponseCodes(response, e);
        }  catch (Throwable e) {
            if (jmsModule.isLoggingEnabled()) {
                jmsModule.log("mqOpen:  An unexpected error occurred:");
                jmsModule.logException(e);
            }

            response.assign(2, 2195);
        }

        // newQueue is non-null here only if the entity was built and a later step threw, such as
        // start() or addToOpened. Closing it releases the half-opened entity.
        if (newQueue != null) {  // If we obtained a reference...
            newQueue.mqClose(0); // Close it...
        }

        return null;
    }

    /** This javadoc is inherited. */
    @Override
    public MQIBaseEntity getOpenedQueue(int objectHandle) {
        // Looks up the entity registered under this handle by mqOpen and casts it to the base
        // entity type.
        return (MQIBaseEntity) getOpenedEntity(objectHandle);
    }

    /** This javadoc is inherited. */
    @Override
    public boolean mqOpen(MQIObjectDescriptor objectDescriptor, MQIMessageDescriptor messageDescriptor, 
            MQIPutMessageOptions putMessageOptions, byte[] messageData) {

        // A null array is passed on with offset 0 and length 0.
        return mqOpen(objectDescriptor, messageDescriptor, putMessageOptions, messageData, 0, (messageData == null) ? 0 : messageData.length);
    }

    /**
     * This javadoc is inherited.
     */
    @Override
    public boolean mqOpen(MQIObjectDescriptor objectDescriptor, MQIMessageDescriptor messageDescriptor, 
            MQIPutMessageOptions putMessageOptions, byte[] messageData, int length) {

        return mqOpen(objectDescriptor, messageDescriptor, putMessageOptions, messageData, 0, length);
    }

    /** This javadoc is inherited. */
    @Override
    public boolean mqOpen(MQIObjectDescriptor objectDescriptor, MQIMessageDescriptor messageDescriptor, 
            MQIPutMessageOptions putMessageOptions, byte[] messageData, int offset, int length) {

        // putMessageOptions must not be null; a null here throws NullPointerException.
        int options = putMessageOptions.getOptions();

        // Open option 16 is always set. At most one of the bits 0x800, 0x100, 0x200 and 0x400 is
        // then copied from the put options, the first match in that order. For example, put
        // options 0x300 give 16 | 0x100 = 0x110.
        int openOptions = 16;

        if ((options & 0x800) == 2048) {
            openOptions |= 0x800;
        } else {
            if ((options & 0x100) == 256) {
                openOptions |= 0x100;
            } else {
                if ((options & 0x200) == 512) {
                    openOptions |= 0x200;
                } else {
                    if ((options & 0x400) == 1024) {
                        openOptions |= 0x400;
                    }
                }
            }
        }

        // Bits 0x1000 and 0x2000 are copied independently of the chain above. For example, put
        // options 0x1800 give 0x810 | 0x1000 = 0x1810.
        if ((options & 0x1000) == 4096) {
            openOptions |= 0x1000;
        }

        if ((options & 0x2000) == 8192) {
            openOptions |= 0x2000;
        }

        // When this open fails, it has already put the reason codes into response, so returning
        // false is enough.
        MQIBaseEntity queue = mqOpen(objectDescriptor, openOptions);

        if (queue == null) {
            return false;
        }

        byte[] data = messageData;
        // The array is copied only when a sub-range is asked for. For example, a 10-byte array
        // with offset 2 and length 5 yields bytes 2 to 6. An offset past the end or a negative
        // length throws from copyOfRange.
        if (messageData != null && (offset != 0 || length != messageData.length)) {
            data = Arrays.copyOfRange(messageData, offset, offset + length);
        }

        // The entity returned by mqOpen is cast to a writeable entity for the put.
        boolean success = ((MQIWriteableEntity) queue).mqPut(messageDescriptor, putMessageOptions, data);

        // Close is attempted even when the put failed, and a failed close alone is enough to make
        // the result false.
        if (!queue.mqClose(0)) {
            success = false;
        }

        return success;
    }

    /** This javadoc is inherited. */
    @Override
    public boolean mqBegin(int options) {
        response.assign(0, 0);

        if (jmsModule.isLoggingEnabled()) {
            jmsModule.log("Called mqBegin(beginOptions=" + options + ")");
        }

        // Once mqDisconnect has cleared the connection, every transactional call fails with reason
        // 2018.
        if (this.connectionInstance == null) {
            assignResponseReason(2018);
            return false;
        }

        if (jmsModule.isLoggingEnabled()) {
            jmsModule.log("mqBegin:  This call is not supported, use local unit of work (syncpoint).");
        }

        // Beginning a unit of work is never supported here; the call always ends with reason 2012.
        assignResponseReason(2012);
        return false;
    }

    /** This javadoc is inherited. */
    @Override
    public boolean mqCommit() {
        response.assign(0, 0);

        if (jmsModule.isLoggingEnabled()) {
            jmsModule.log("Called mqCommit()");
        }

        if (this.connectionInstance == null) {
            assignResponseReason(2018);
            return false;
        }

        try {
            // Before any mqOpen has created a session there is nothing to commit, so the call
            // succeeds.
            if (this.jmsSession != null) {

                // Sessions classed as XA are not committed by this method; the call fails with
                // reason 2012.
                if (transactionType == SessionTransactionSupport.XATRANSACTION) {
                    assignResponseReason(2012);
                    return false;
                }

                if (jmsModule.isLoggingEnabled()) {
                    jmsModule.log("mqCommit:  There is a current unit of work, committing current session");
                }

                // On an untransacted session, JMS commit throws an IllegalStateException, which is
                // a JMSException and is mapped below.
                this.jmsSession.commit();
                return true;

            } else {
                if (jmsModule.isLoggingEnabled()) {
                    jmsModule.log("mqCommit:  There is not a current unit of work, so no commit is needed");
                }
                return true;
            }
        } catch (JMSException e) {
            if (jmsModule.isLoggingEnabled()) {
                jmsModule.log("mqCommit:  An exception occurred, e=" + e);
            }

            jmsModule.convertJMSExceptionToResponseCodes(response, e);
            
        } catch (Throwable e) {
            if (jmsModule.isLoggingEnabled()) {
                jmsModule.log("mqCommit:  An unexpected error occurred:");
                jmsModule.logException(e);
            }

            response.assign(2, 2195);
        }

        return false;
    }

    /** This javadoc is inherited. */
    @Override
    public boolean mqBack() {
        response.assign(0, 0);

        if (jmsModule.isLoggingEnabled()) {
            jmsModule.log("Called mqBack()");
        }

        if (this.connectionInstance == null) {
            assignResponseReason(2018);
            return false;
        }

        try {
            if (this.jmsSession != null) {

                if (transactionType == SessionTransactionSupport.XATRANSACTION) {
                    assignResponseReason(2012);
                    return false;
                }

                if (jmsModule.isLoggingEnabled()) {
                    jmsModule.log("mqBack:  There is a current unit of work, calling rollback on current session");
                }

                // As with commit, rollback on an untransacted session throws, and the exception is
                // mapped to response codes.
                this.jmsSession.rollback();
            } else {
                if (jmsModule.isLoggingEnabled()) {
                    jmsModule.log("mqBack:  There is not a current unit of work, so no rollback is needed");
                }
            }
        } catch (JMSException e) {
            if (jmsModule.isLoggingEnabled()) {
                jmsModule.log("mqBack:  An exception occurred, e=" + e);
            }

            jmsModule.convertJMSExceptionToResponseCodes(response, e);

        } catch (Throwable e) {
            if (jmsModule.isLoggingEnabled()) {
                jmsModule.log("mqBack:  An unexpected error occurred:");
                jmsModule.logException(e);
            }

            response.assign(2, 2195);
        }

        // The result comes from the response state, so an exception mapped by the module decides
        // success here.
        return !response.setError();
    }

    @Override
    public boolean mqDisconnect() {
        response.assign(0, 0);

        if (jmsModule.isLoggingEnabled()) {
            jmsModule.log("Called mqDisconnect()");
        }

        if (this.connectionInstance == null) {
            assignResponseReason(2018);
            return false;
        }

        if (jmsModule.isLoggingEnabled()) {
            jmsModule.log("mqDisconnect:  Attempting to close all object handles for this connection");
        }

        // Each entity opened through this connection is closed before the session, and results
        // from the individual closes are ignored.
        Enumeration<Object>e = getListOfOpenedEntities();

        while (e.hasMoreElements()) {
            MQIReadableEntity q = (MQIReadableEntity) e.nextElement();
            q.mqClose(0);
        }

        if (jmsModule.isLoggingEnabled()) {
            jmsModule.log("mqDisconnect:  Done closing object handles for this connection");
        }

        if (this.jmsSession != null) {
            if (jmsModule.isLoggingEnabled()) {
                jmsModule.log("mqDisconnect:  There is a current unit of work, committing and closing current session.  transactionType is " + transactionType);
            }

            try {
                // Commit happens only for local or XA sessions, and never for a session whose
                // class name matches the wrapper; an untransacted session is closed without a
                // commit.
                if (transactionType == SessionTransactionSupport.LOCALTRANSACTION || transactionType == SessionTransactionSupport.XATRANSACTION) {

                    // The commit is skipped for the IBM MQ outbound session wrapper.
                    boolean xaSession = false;
                    if (this.jmsSession != null) {
                        String simpleClassName = this.jmsSession.getClass().getName();
                        xaSession = "com.ibm.mq.jakarta.connector.outbound.SessionWrapper".equals(simpleClassName);
                    }

                    if (!xaSession) {
                        this.jmsSession.commit();
                    }
                }
            } catch (JMSException e1) {
                if (jmsModule.isLoggingEnabled()) {
                    jmsModule.log("mqDisconnect:  An exception occurred, e=" + e1);
                }

                jmsModule.convertJMSExceptionToResponseCodes(response, e1);
            }

            // Close is attempted even if the commit failed, and the field is cleared only when
            // close succeeds.
            try {
                this.jmsSession.close();
                this.jmsSession = null;
            } catch (JMSException e2) {
                if (jmsModule.isLoggingEnabled()) {
                    jmsModule.log("mqDisconnect:  An exception occurred, e=" + e2);
                }

                jmsModule.convertJMSExceptionToResponseCodes(response, e2);
            }
        } else {
            if (jmsModule.isLoggingEnabled()) {
                jmsModule.log("mqDisconnect:  There is not a current unit of work, so no session commit or session close is needed");
            }
        }

        try {
            if (jmsModule.isLoggingEnabled()) {
                jmsModule.log("mqDisconnect:  Closing connection...");
            }

            // The handle is removed from the manager's cache and the field is cleared only after
            // close succeeds. If close throws, later calls still see a non-null connection.
            this.connectionInstance.close();

            if (jmsModule.isLoggingEnabled()) {
                jmsModule.log("mqDisconnect:  Connection closed, destroying connection handle...");
            }

            ((JMSConnectionManager) MQIConnectionManagerAbstract.getInstance()).mqDisconnect(this.connectionHandle);
            this.connectionInstance = null;
            
            if (jmsModule.isLoggingEnabled()) {
                jmsModule.log("mqDisconnect:  Disconnected.");
            }
            
            // The module's naming context is closed only on the path where the connection closed
            // without an exception.
            jmsModule.closeNamingContext();
            
        } catch (JMSException e3) {
            if (jmsModule.isLoggingEnabled()) {
                jmsModule.log("mqDisconnect:  An exception occurred, e=" + e3);
            }

            jmsModule.convertJMSExceptionToResponseCodes(response, e3);
            
        } catch (Throwable e3) {
            if (jmsModule.isLoggingEnabled()) {
                jmsModule.log("mqDisconnect:  An unexpected error occurred:");
                jmsModule.logException(e3);
            }

            response.assign(2, 2195);
           
        }

        // Errors mapped in any earlier step (commit, session close or connection close) make the
        // result false, even if later steps succeeded.
        return !response.setError();
    }
    
    @Override
    public MQIResponse getResponse() {
        // Callers get the object that clone() returns, not the response field that each call above
        // resets and fills.
        return (MQIResponse) this.response.clone();
    }    
}
