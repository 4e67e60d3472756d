/*
 * Adapts a generic MQI-style messaging interface to IBM MQ's JMS provider by overriding hooks of
 * StandardJMSModule. Each override calls the superclass version first and then adds MQ-specific
 * behaviour. Connection setup copies channel-definition fields (channel name, client transport,
 * queue manager, exits, batch size) onto the MQ connection factory before the superclass opens the
 * connection. On the get path, report options, message type, feedback, format, encoding, CCSID and
 * put context are read from JMS_IBM_* message properties into an MQIMessageDescriptor; on the put
 * path the same fields are written back out as those properties, and after the put the put context
 * is copied back into the descriptor. Helper overrides resolve queue, topic and queue manager
 * names from MQ destinations, create temporary destinations from model queues, and map linked
 * MQException codes into an MQIResponse.
 */
package com.welbenex.ecs.mqi.jms.module;

import com.welbenex.ecs.mqi.api.MQIChannelDefinition;
import com.welbenex.ecs.mqi.api.MQIConnectOptions;
import com.welbenex.ecs.mqi.api.MQIGetMessageOptions;
import com.welbenex.ecs.mqi.api.MQIMessageDescriptor;
import com.welbenex.ecs.mqi.api.MQIObjectDescriptor;
import com.welbenex.ecs.mqi.api.MQIPutMessageOptions;
import com.welbenex.ecs.mqi.api.MQIResponse;
import com.ibm.mq.MQException;
import com.ibm.mq.constants.MQConstants;
import com.ibm.mq.jakarta.jms.MQConnectionFactory;
import com.ibm.mq.jakarta.jms.MQDestination;
import com.ibm.mq.jakarta.jms.MQQueue;
import com.ibm.mq.jakarta.jms.MQQueueConnectionFactory;
import com.ibm.mq.jakarta.jms.MQTopic;
import com.ibm.msg.client.jakarta.wmq.WMQConstants;

import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.QueueSession;
import jakarta.jms.Session;
import jakarta.jms.TemporaryQueue;
import jakarta.jms.TemporaryTopic;
import jakarta.jms.TopicSession;

import java.util.Enumeration;

import javax.naming.NamingException;

/**
 * This is an module to implement the MQI for
 * WebSphere MQ JMS messaging.
 */
public class WebSphereMQJMSModule extends StandardJMSModule
{
    /* ------------------------------------------------------------------
        Methods inherrited from StandardJMSModule.
       ------------------------------------------------------------------ */

    /**
     * Performs a JNDI lookup of the specified connection factory,
     * creates and returns a connection from it.
     * 
     * This implementation also sets the connection factory's channel value
     * if the value is specified in the connect options parameter.
     * 
     * @param connectionFactoryName
     * @param connectOptions
     * @return a valid Connection instance or null if a problem occurs during the process.
     * @throws NamingException
     * @throws JMSException
     */
    @Override
    public Connection obtainConnection(String connectionFactoryName, final MQIConnectOptions connectOptions)
                throws NamingException, JMSException
    {
        // Returns null without reaching the superclass when no factory can be initialised under
        // this name, so callers must handle a null connection as well as the declared exceptions.
        ConnectionFactory connectionfactory = fInitConnectionFactory(connectionFactoryName);    
        if (connectionfactory == null)
        {
            return null;
        }
        
        MQConnectionFactory mqConnectionFactory;                
        // Only IBM MQ factories can take the channel settings below; any other factory type gets
        // null back instead of being passed on to the superclass unconfigured.
        if (!(connectionfactory instanceof MQConnectionFactory))
        {
            if (isLoggingEnabled())
            {   log("Problem encountered:  Connection factory is not an instance of MQConnectionFactory");
            }
            return null;
        }
        else
        {   mqConnectionFactory = (MQConnectionFactory) connectionfactory;
        }
        
        // A null connectOptions or a null channel definition skips all factory configuration, and
        // the connection is then made with whatever settings the factory already holds.
        if (connectOptions != null)
        {
            MQIChannelDefinition ch = connectOptions.getChannelDefinition();
            if (ch != null)
            {
                if (isLoggingEnabled())
                {   log("Channel data exists");
                }
                
                // Each optional string field below follows the same rule: null is ignored, the
                // value is trimmed, and a value that is empty after trimming is ignored too. For
                // example, '   ' leaves the factory setting untouched, while ' CH1 ' is applied as
                // 'CH1'.
                String channelName = ch.getChannelName();
                if (channelName != null)
                {
                    channelName = channelName.trim();
                    if (channelName.length() > 0)
                    {
                        try
                        {
                            if (isLoggingEnabled())
                            {   log("Channel name is '"+channelName+"', calling MQConnectionFactory.setChannel with this name...");
                            }
                            // setChannel can raise IllegalStateException on some factories; it is
                            // caught and logged so the remaining channel settings are still
                            // applied.
                            mqConnectionFactory.setChannel(channelName);
                        }
                        catch (jakarta.jms.IllegalStateException e)
                        {
                            if (isLoggingEnabled())
                            {   log("Exception occurred (This can happen with websphere event broker): e="+e);
                            }
                        }
                    }
                }
                
                // Only client connection channels switch the factory to client transport and
                // override its queue manager; any other channel type leaves transport and queue
                // manager as the factory already had them.
                int channelType = ch.getChannelType();
                // 6 = client connection channel
                if (channelType == MQConstants.MQCHT_CLNTCONN)
                {
                    if (isLoggingEnabled())
                    {   log("Channel is a client connection, setting transport type on "+
                                    "MQConnectionFactory to MQJMS_TP_CLIENT_MQ_TCPIP");
                    }
                    // 1 = MQJMS_TP_CLIENT_MQ_TCPIP
                    mqConnectionFactory.setTransportType(WMQConstants.WMQ_CM_CLIENT);
                    
                    // Client connections take the queue manager name from
                    // the channel definition.
                    String clientQueueManagerName = ch.getQueueManagerName();
                    // A missing or blank queue manager name keeps the factory's existing queue
                    // manager, even though the transport has already been switched to client
                    // above.
                    if (clientQueueManagerName != null)
                    {
                        clientQueueManagerName = clientQueueManagerName.trim();
                        if (clientQueueManagerName.length() > 0)
                        {
                            if (isLoggingEnabled())
                            {   log("Channel is a client connection, setting channel queue manager name"+
                                        " on MQConnectionFactory to '"+clientQueueManagerName+"'");
                            }
                            mqConnectionFactory.setQueueManager(clientQueueManagerName);
                        }
                    }
                }
                
                String channelDescription = ch.getChannelDescription();
                if (channelDescription != null)
                {
                    channelDescription = channelDescription.trim();
                    if (channelDescription.length() > 0)
                    {
                        try
                        {
                            if (isLoggingEnabled())
                            {   log("Setting MQConnectionFactory description to channel description: '"+channelDescription+"'");
                            }
                            // Failures here are swallowed without logging, so a rejected
                            // description never stops the connection from being made.
                            mqConnectionFactory.setDescription(channelDescription);
                        }
                        catch (Exception e)
                        {
                            // No need to throw exception here, just ignore it...
                        }
                    }
                }
                
                
                
                if (isLoggingEnabled())
                {   log("Setting MQConnectionFactory's msg batch size to channel batch size of "+ch.getBatchSize());
                }
                // Unlike the string fields, the batch size is always copied, whatever value the
                // channel definition holds, so a present channel definition always overrides the
                // factory's batch size.
                mqConnectionFactory.setMsgBatchSize(ch.getBatchSize());
                
                String sendExitName = ch.getSendExit();
                if (sendExitName != null)
                {
                    sendExitName = sendExitName.trim();
                    if (sendExitName.length() > 0)
                    {
                        if (isLoggingEnabled())
                        {   log("Setting sendExitName to '"+sendExitName+"'");
                        }
                        mqConnectionFactory.setSendExit(sendExitName);
                    }
                }
                
                String receiveExitName = ch.getReceiveExit();
                if (receiveExitName != null)
                {
                    receiveExitName = receiveExitName.trim();
                    if (receiveExitName.length() > 0)
                    {
                        if (isLoggingEnabled())
                        {   log("Setting receiveExitName to '"+receiveExitName+"'");
                        }
                        mqConnectionFactory.setReceiveExit(receiveExitName);
                    }
                }
                
                // Send, receive and security exits are set independently of each other; supplying
                // one does not require the others.
                String securityExitName = ch.getSecurityExit();
                if (securityExitName != null)
                {
                    securityExitName = securityExitName.trim();
                    if (securityExitName.length() > 0)
                    {
                        if (isLoggingEnabled())
                        {   log("Setting securityExitName to '"+securityExitName+"'");
                        }
                        mqConnectionFactory.setSecurityExit(securityExitName);
                    }
                }
            }
        }
        
        // Delegates with the original arguments only after the factory has been configured; the
        // connection returned is whatever the superclass produces.
        return super.obtainConnection(connectionFactoryName, connectOptions);
    }

    /**
     * Get the specified destination provided an open message session.
     * 
     * This implementation ensures the return value is an instance of MQDestination.
     * 
     * @param session
     * @param obj
     * @return a valid MQDestination instance or null if a problem occurs.
     * @throws NamingException
     * @throws JMSException
     */
    @Override
    public Destination obtainDestination(Session session, final MQIObjectDescriptor obj)
                throws NamingException, JMSException
    {
        // The superclass result is kept only when it is an IBM MQ destination; a null result also
        // fails the instanceof test and yields null, so a missing destination or another
        // provider's destination is logged and discarded.
        Destination d = super.obtainDestination(session, obj);
        if (!(d instanceof MQDestination))
        {
            if (isLoggingEnabled())
            {   log("Problem encountered:  The destination is not an instance of MQDestination, "+
                        "destination="+(d == null ? "null":d.getClass().getName()));
            }
            return null;
        }
        return d;
    }
    
    /**
     * Specifies the character set(s) to use for converting the
     * received message.  In the case of JMS, the method specifies
     * the CCSID(s) and encoding(s) used to convert (if necessary)
     * from the underlying MQ encoding and CCSID(s) for the
     * specific vendor to the JMS CCSID(s) and encoding(s).
     * 
     * For standard JMS, this method allows the name of the
     * character set to be specified.  For IBM WebSphere MQ
     * JMS, this method allows the MQ CCSID and/or MQ encoding
     * to be specified when the MQGMO_CONVERT option is set.
     * 
     * @param destination
     * @param messageDescriptor
     * @param getOptions
     */
    @Override
    public void specifyMqgetCharset(Destination destination, 
                                    final MQIMessageDescriptor messageDescriptor,
                                    final MQIGetMessageOptions getOptions)
                throws JMSException
    {
        // The superclass applies its generic charset handling first; the MQ-specific CCSID and
        // encoding are then set directly on the destination.
        super.specifyMqgetCharset(destination, messageDescriptor, getOptions);
        
        if (destination instanceof MQDestination)
        {
            MQDestination mqDestination = (MQDestination) destination;
            
            // getOptions must be non-null whenever the destination is an MQDestination, because
            // its options are read here without a null check.
            int mqgmoptions = getOptions.getOptions();
            
            // The test requires every bit of MQGMO_CONVERT to be present, so other get options
            // combined with it, such as a wait flag, still enable conversion.
            if ((mqgmoptions & MQConstants.MQGMO_CONVERT) == MQConstants.MQGMO_CONVERT)
            {
                // Set the destination's CCSID so the Destination or Connection
                // object converts the message to the CCSID specified in the
                // message descriptor.
                if (isLoggingEnabled())
                {   log("MQGMO_CONVERT option specified, attempting to set MQDestination's " +
                                 "CCSID and Encoding to match message descriptor");
                }
                
                // When conversion is requested, both CCSID and encoding are copied
                // unconditionally, including a zero or negative character set; the put path below
                // guards the CCSID with a greater-than-zero check instead.
                mqDestination.setCCSID(messageDescriptor.getCharacterSet());
                if (isLoggingEnabled())
                {   log("Set MQDestination's CCSID to message descriptor CCSID: "+messageDescriptor.getCharacterSet());
                }
                
                mqDestination.setEncoding(messageDescriptor.getEncoding());
                if (isLoggingEnabled())
                {   log("Set MQDestination's encoding to message descriptor encoding: "+messageDescriptor.getEncoding());
                }
            }
            else
            {   // Do nothing since conversion was not requested.
                // Without conversion the destination keeps its existing CCSID and encoding, which
                // are only logged here.
                if (isLoggingEnabled())
                {   log("MQGMO_CONVERT option not specified" +
                             ", Destination's CCSID="+mqDestination.getCCSID()+
                             ", encoding="+mqDestination.getEncoding());
                }
            }
        }
    }
    
    /**
     * Specifies the character set(s) to use for converting the
     * message to be put back to the queue.  In the case of JMS,
     * the method specifies the CCSID(s) and encoding(s) used to
     * convert (if necessary) from the JMS CCSID(s) and encoding(s)
     * to the underlying MQ encoding and CCSID(s) for the specific
     * vendor.
     * 
     * In the case of IBM WebSphere MQ JMS, this method allows
     * the MQ CCSID and/or MQ encoding to be specified.
     * 
     * @param destination
     * @param messageDescriptor
     * @param putOptions
     */
    @Override
    public void specifyMqputCharset(Destination destination, final MQIMessageDescriptor messageDescriptor,
                                    final MQIPutMessageOptions putOptions)
                throws JMSException
    {
        // Unlike the get path, the put options are not consulted; the descriptor's values are
        // always applied to an MQ destination.
        super.specifyMqputCharset(destination, messageDescriptor, putOptions);
        
        if (destination instanceof MQDestination)
        {
            MQDestination mqDestination = (MQDestination) destination;
            
            if (isLoggingEnabled())
            {   log("Attempting to set MQDestination's CCSID and Encoding to match message descriptor");
            }
            
            int characterSet = messageDescriptor.getCharacterSet();
            // A character set of zero or less keeps the destination's current CCSID, while the
            // encoding is copied whatever its value.
            if (characterSet > 0)
            {
                mqDestination.setCCSID(characterSet);
                if (isLoggingEnabled())
                {   log("Set MQDestination's CCSID to message descriptor CCSID: "+messageDescriptor.getCharacterSet());
                }
            }
            
            mqDestination.setEncoding(messageDescriptor.getEncoding());
            if (isLoggingEnabled())
            {   log("Set MQDestination's encoding to message descriptor encoding: "+messageDescriptor.getEncoding());
            }
        }
    }
    
    // Gets the specified property, but if the property doesn't
    // exist, then this method simply returns 0 instead of
    // throwing an exception (because the IBM API throws an
    // exception if the property doesn't exist)
    private int getIntPropertyOrZero(Message msg, String propertyName)
                    throws JMSException
    {
        try
        {
            // A property holding a non-numeric string also lands in the catch and becomes 0; other
            // JMSExceptions, such as a value type that cannot convert to int, still propagate to
            // the caller.
            return msg.getIntProperty(propertyName);
        }
        catch (NumberFormatException e)
        {   return 0;
        }
    }

    /**
     * Transfers IBM WebSphere MQ JMS-specific message properties
     * from the given Message instance back to the given message
     * descriptor.
     * 
     * This method transfers all the IBM message properties except
     * those which are irrelevant to a message descriptor or else
     * handled automatically after built-in JMS properties have been
     * populated.
     * 
     * @param getOptions
     * @param msg
     * @param messageDescriptor
     */
    @Override
    public void populateMessageDescriptor(MQIGetMessageOptions getOptions,
                                         final Message msg, 
                                         MQIMessageDescriptor messageDescriptor)
                    throws JMSException
    {
        // Generic JMS header fields are filled by the superclass first; the IBM-specific
        // properties below then set or extend the descriptor's MQ fields.
        super.populateMessageDescriptor(getOptions, msg, messageDescriptor);
        
        if (isLoggingEnabled())
        {   log("--- Setting message descriptor using message properties "+
                        "specific to WebSphere MQ JMS:");
            // The property-name listing is diagnostic only, runs just when logging is enabled, and
            // does not change the descriptor.
            Enumeration<?> propNames = msg.getPropertyNames();
            if (propNames != null)
            {   log("");
                log("List of available property names:");
                while (propNames.hasMoreElements())
                {   log((String) propNames.nextElement());
                }
                log("");
            }
        }
        
        // The nine report properties are ORed into one report value, and a missing property
        // contributes 0. Bits repeated across properties collapse into one. For example, if
        // JMS_IBM_Report_COA holds MQRO_COA | MQRO_NEW_MSG_ID and JMS_IBM_Report_PAN holds
        // MQRO_PAN, the report becomes MQRO_COA | MQRO_NEW_MSG_ID | MQRO_PAN.
        int mqgmo_option = 0;
        mqgmo_option |= getIntPropertyOrZero(msg, "JMS_IBM_Report_Exception");
        mqgmo_option |= getIntPropertyOrZero(msg, "JMS_IBM_Report_Expiration");
        mqgmo_option |= getIntPropertyOrZero(msg, "JMS_IBM_Report_COA");
        mqgmo_option |= getIntPropertyOrZero(msg, "JMS_IBM_Report_COD");
        mqgmo_option |= getIntPropertyOrZero(msg, "JMS_IBM_Report_PAN");
        mqgmo_option |= getIntPropertyOrZero(msg, "JMS_IBM_Report_NAN");
        
        mqgmo_option |= getIntPropertyOrZero(msg, "JMS_IBM_Report_Pass_Msg_ID");
        mqgmo_option |= getIntPropertyOrZero(msg, "JMS_IBM_Report_Pass_Correl_ID");
        mqgmo_option |= getIntPropertyOrZero(msg, "JMS_IBM_Report_Discard_Msg");
        
        if (isLoggingEnabled())
        {   log("Setting message descriptor's report options property to (displayed in hex): "+
                            Integer.toHexString(mqgmo_option));
        }
        messageDescriptor.setReport(mqgmo_option);
        
        // An explicit JMS_IBM_MsgType wins, and the type is inferred only when that property is
        // absent. A value that does not parse as an integer is logged and leaves the descriptor's
        // message type as it was.
        String messageTypeText = msg.getStringProperty("JMS_IBM_MsgType");
        if (messageTypeText != null)
        {
            try
            {
                if (isLoggingEnabled())
                {   log("Setting message descriptor's message type property to '"+
                                messageTypeText+"'");
                }
                messageDescriptor.setMessageType(Integer.parseInt(messageTypeText));
            }
            catch (NumberFormatException numberformatexception)
            {
                if (isLoggingEnabled())
                {   log("Number format exception setting message descriptor's " +
                                 "message type property, e=");
                    logException(numberformatexception);
                }
            }
        }
        else
        {
            // A reply-to destination that is an MQQueue marks the message as a request; no
            // reply-to, or a reply-to of another type such as a topic, makes it a datagram.
            if (msg.getJMSReplyTo() instanceof MQQueue)
            {
                if (isLoggingEnabled())
                {   log("Setting message descriptor's message type property to MQMT_REQUEST");
                }
                messageDescriptor.setMessageType(MQConstants.MQMT_REQUEST);
            }
            else
            {
                if (isLoggingEnabled())
                {   log("Setting message descriptor's message type property to MQMT_DATAGRAM");
                }
                messageDescriptor.setMessageType(MQConstants.MQMT_DATAGRAM);
            }
        }
        
        // Feedback defaults to 0 when the property is absent, but an unparseable value is logged
        // and leaves the existing feedback unchanged, so absent and malformed values end
        // differently.
        String feedbackText = msg.getStringProperty("JMS_IBM_Feedback");
        if (feedbackText != null)
        {
            try
            {
                if (isLoggingEnabled())
                {   log("Setting message descriptor's feedback property to '"+
                                feedbackText+"'");
                }
                messageDescriptor.setFeedback(Integer.parseInt(feedbackText));
            }
            catch (NumberFormatException numberformatexception)
            {
                if (isLoggingEnabled())
                {   log("Number format exception setting message descriptor's " +
                                 "feedback property, e=");
                    logException(numberformatexception);
                }
            }
        }
        else
        {
            messageDescriptor.setFeedback(0);
        }
        
        String formatText = msg.getStringProperty("JMS_IBM_Format");
        if (formatText != null)
        {
            if (isLoggingEnabled())
            {   log("Setting message descriptor's format property to '"+formatText+"'");
            }
            messageDescriptor.setFormat(formatText);
        }
        else
        {
            // Eight spaces stand for no format. populateMessageOptionsBeforePut skips writing
            // JMS_IBM_Format for exactly this value, so a message without a format round-trips
            // without gaining the property.
            messageDescriptor.setFormat("        ");
        }
        
        // Encoding and CCSID have no default: when the property is absent, the descriptor keeps
        // whatever value it already held, such as one set by the superclass.
        String encodingText = msg.getStringProperty("JMS_IBM_Encoding");
        if (encodingText != null)
        {
            try
            {
                if (isLoggingEnabled())
                {   log("Setting message descriptor's encoding to '"+encodingText+"'");
                }
                messageDescriptor.setEncoding(Integer.parseInt(encodingText));
            }
            catch (NumberFormatException numberformatexception)
            {
                if (isLoggingEnabled())
                {   log("Number format exception setting message descriptor's " +
                                 "encoding property, e=");
                    logException(numberformatexception);
                }
            }
        }
        
        String ccsidText = msg.getStringProperty("JMS_IBM_Character_Set");
        if (ccsidText != null)
        {
            try
            {
                if (isLoggingEnabled())
                {   log("Setting message descriptor's CCSID to '"+ccsidText+"'");
                }
                // The property carries a character set name, which getCcsidForCharset turns into a
                // numeric CCSID; only a NumberFormatException from that conversion is caught and
                // logged.
                messageDescriptor.setCharacterSet(getCcsidForCharset(ccsidText));
            }
            catch (NumberFormatException numberformatexception)
            {
                if (isLoggingEnabled())
                {   log("Number format exception setting message descriptor's " +
                                 "CCSID property, e=");
                    logException(numberformatexception);
                }
            }
        }
        
        // Put application type defaults to 0 when absent, matching populateMessageOptionsAfterPut,
        // while put date and time below are copied only when present.
        String putApplTypeText = msg.getStringProperty("JMS_IBM_PutApplType");
        if (putApplTypeText != null)
        {
            try
            {
                if (isLoggingEnabled())
                {   log("Setting message descriptor's 'put application type' to '"+
                                putApplTypeText+"'");
                }
                messageDescriptor.setPutApplicationType(Integer.parseInt(putApplTypeText));
            }
            catch (NumberFormatException numberformatexception)
            {
                if (isLoggingEnabled())
                {   log("Number format exception setting message descriptor's " +
                                 "'put application type' property, e=");
                    logException(numberformatexception);
                }
            }
        }
        else
        {
            messageDescriptor.setPutApplicationType(0);
        }
        
        // Put date and time are copied as raw strings, with no parsing or validation of their
        // contents.
        String putDateText = msg.getStringProperty("JMS_IBM_PutDate");
        if (putDateText != null)
        {
            if (isLoggingEnabled())
            {   log("Setting message descriptor's 'put date' to: '"+putDateText+"'");
            }
            messageDescriptor.setPutDate(putDateText);
        }
        
        String putTimeText = msg.getStringProperty("JMS_IBM_PutTime");
        if (putTimeText != null)
        {
            if (isLoggingEnabled())
            {   log("Setting message descriptor's 'put time' to: '"+putTimeText+"'");
            }
            messageDescriptor.etPutTime(putTimeText);
        }
        
        String lastInGroupText = msg.getStringProperty("JMS_IBM_Last_Msg_In_Group");
        if (lastInGroupText != null)
        {
            // Boolean.valueOf treats only 'true', ignoring case, as true, so any other text leaves
            // the flags unchanged.
            boolean lastInGroup = Boolean.valueOf(lastInGroupText).booleanValue();
            if (lastInGroup)
            {
                if (isLoggingEnabled())
                {   log("Updating message flags to include MQMF_LAST_MSG_IN_GROUP");
                }
                // The flag is ORed into the existing flags so the other flags are kept, and it is
                // never cleared here; a descriptor that already had it set keeps it even if the
                // property says false.
                int messageFlags = messageDescriptor.getMessageFlags();
                messageFlags |= MQConstants.MQMF_LAST_MSG_IN_GROUP;
                messageDescriptor.setMessageFlags(messageFlags);
            }
        }
    }
    
    /**
     * Transfers IBM WebSphere MQ JMS-specific message properties
     * from the given message descriptor to the given Message
     * instance.
     * 
     * This method transfers all the IBM message properties except
     * those which are optional, or else handled automatically after
     * the message has been put.
     * 
     * @param session
     * @param mqopts
     * @param messageDescriptor
     * @param msg
     */
    @Override
    public void populateMessageOptionsBeforePut(Session session,
                                                final MQIPutMessageOptions mqopts,
                                                final MQIMessageDescriptor messageDescriptor, 
                                                Message msg)
                    throws JMSException
    {
        // The superclass populates the generic JMS fields first; this method then adds JMS_IBM_*
        // properties, mirroring populateMessageDescriptor in the opposite direction.
        super.populateMessageOptionsBeforePut(session, mqopts, messageDescriptor, msg);
        
        if (isLoggingEnabled())
        {   log("--- Setting message properties "+
                        "specific to WebSphere MQ JMS using message descriptor:");
            Enumeration<?> propNames = msg.getPropertyNames();
            if (propNames != null)
            {   log("");
                log("List of available property names:");
                while (propNames.hasMoreElements())
                {   log((String) propNames.nextElement());
                }
                log("");
            }
        }
        
        int mqgmo_option = messageDescriptor.getReport();
        // A report value of 0 writes no report properties at all, so any report properties the
        // message already carries stay as they are.
        if (mqgmo_option != 0)
        {
            if (isLoggingEnabled())
            {
                log("Setting message's report options property to (displayed in hex): "+
                                Integer.toHexString(mqgmo_option));
            }
            
            // Each report property receives only the bits relevant to it, but the new-message-ID
            // and copy-message-ID-to-correlation-ID bits sit in the exception, expiration, COA and
            // COD masks alike. For example, a report of MQRO_COD | MQRO_NEW_MSG_ID gives
            // Report_COD = MQRO_COD | MQRO_NEW_MSG_ID, and Report_Exception, Report_Expiration and
            // Report_COA = MQRO_NEW_MSG_ID each, with the rest 0. populateMessageDescriptor ORs
            // them back into the original report.
            int reportExceptionMask = MQConstants.MQRO_NEW_MSG_ID|MQConstants.MQRO_COPY_MSG_ID_TO_CORREL_ID 
                                    | MQConstants.MQRO_EXCEPTION_WITH_DATA|MQConstants.MQRO_EXCEPTION_WITH_FULL_DATA;
            
            msg.setIntProperty("JMS_IBM_Report_Exception", mqgmo_option & reportExceptionMask);
            
            int expirationMask = MQConstants.MQRO_NEW_MSG_ID|MQConstants.MQRO_COPY_MSG_ID_TO_CORREL_ID 
                                | MQConstants.MQRO_EXPIRATION_WITH_DATA | MQConstants.MQRO_EXPIRATION_WITH_FULL_DATA;
            msg.setIntProperty("JMS_IBM_Report_Expiration", mqgmo_option & expirationMask);
            
            final int coaMask = MQConstants.MQRO_NEW_MSG_ID|MQConstants.MQRO_COPY_MSG_ID_TO_CORREL_ID|
                                MQConstants.MQRO_COA | MQConstants.MQRO_COA_WITH_DATA | MQConstants.MQRO_COA_WITH_FULL_DATA;
            msg.setIntProperty("JMS_IBM_Report_COA", mqgmo_option & coaMask);
            
            final int codMask = MQConstants.MQRO_NEW_MSG_ID|MQConstants.MQRO_COPY_MSG_ID_TO_CORREL_ID |
                          MQConstants.MQRO_COD | MQConstants.MQRO_COD_WITH_DATA | MQConstants.MQRO_COD_WITH_FULL_DATA;
            msg.setIntProperty("JMS_IBM_Report_COD", mqgmo_option & codMask);
            
            msg.setIntProperty("JMS_IBM_Report_PAN", mqgmo_option & MQConstants.MQRO_PAN);
            msg.setIntProperty("JMS_IBM_Report_NAN", mqgmo_option & MQConstants.MQRO_NAN);
            
            msg.setIntProperty("JMS_IBM_Report_Pass_Msg_ID", mqgmo_option & MQConstants.MQRO_PASS_MSG_ID);
            msg.setIntProperty("JMS_IBM_Report_Pass_Correl_ID", mqgmo_option & MQConstants.MQRO_PASS_CORREL_ID);
            msg.setIntProperty("JMS_IBM_Report_Discard_Msg", mqgmo_option & MQConstants.MQRO_DISCARD_MSG);
        }
        
        // Message type and encoding are always written, even when zero, whereas feedback, format
        // and character set are written only when they carry a meaningful value.
        int messageType = messageDescriptor.getMessageType();
        if (isLoggingEnabled())
        {   log("Setting message's message type property to: "+messageType);
        }
        msg.setIntProperty("JMS_IBM_MsgType", messageType);
        
        int feedback = messageDescriptor.getFeedback();
        if (feedback != 0)
        {
            if (isLoggingEnabled())
            {   log("Setting message's feedback property to: "+feedback);
            }
            msg.setIntProperty("JMS_IBM_Feedback", feedback);
        }
        
        String format = messageDescriptor.getFormat();
        if (format != null && !"        ".equals(format))
        {
            if (isLoggingEnabled())
            {   log("Setting message's format property to: '"+format+"'");
            }
            msg.setStringProperty("JMS_IBM_Format", format);
        }
        
        int encoding = messageDescriptor.getEncoding();
        if (isLoggingEnabled())
        {   log("Setting message's encoding property to: "+encoding);
        }
        msg.setIntProperty("JMS_IBM_Encoding", encoding);
        
        int characterSet = messageDescriptor.getCharacterSet();
        // A character set of zero or less writes no JMS_IBM_Character_Set; otherwise the CCSID is
        // turned into a charset name with getCharsetForCcsid, the reverse of the conversion on the
        // get path.
        if (characterSet > 0)
        {
            if (isLoggingEnabled())
            {   log("Setting message's ccsid property to: "+characterSet);
            }
            msg.setStringProperty("JMS_IBM_Character_Set", getCharsetForCcsid(characterSet));
        }
        
        // Put application type, date and time are copied only when every bit of
        // MQPMO_SET_ALL_CONTEXT is in the put options; without it, none of the three is written.
        boolean includePutInfo = (mqopts.getOptions() & MQConstants.MQPMO_SET_ALL_CONTEXT) == MQConstants.MQPMO_SET_ALL_CONTEXT;
        if (includePutInfo)
        {
            int putApplicationType = messageDescriptor.getPutApplicationType();
            if (putApplicationType != 0)
            {
                if (isLoggingEnabled())
                {   log("Setting message's 'put application type' property to: "+putApplicationType);
                }
                msg.setIntProperty("JMS_IBM_PutApplType", putApplicationType);
            }
            
            // Put date and time are written even when null or empty, unlike put application type,
            // which is skipped when it is 0.
            String putDate = messageDescriptor.getPutDate();
            if (isLoggingEnabled())
            {   log("Setting message's 'put date' property to: '"+putDate+"'");
            }
            msg.setStringProperty("JMS_IBM_PutDate", putDate);
            
            String putTime = messageDescriptor.getPutTime();
            if (isLoggingEnabled())
            {   log("Setting message's 'put time' property to: '"+putTime+"'");
            }
            msg.setStringProperty("JMS_IBM_PutTime", putTime);
        }
        
        int messageFlags = messageDescriptor.getMessageFlags();
        // Only a set flag is transferred; a cleared flag writes nothing rather than false, so a
        // message that already carries true keeps it.
        boolean lastInGroup = (messageFlags & MQConstants.MQMF_LAST_MSG_IN_GROUP) == MQConstants.MQMF_LAST_MSG_IN_GROUP;
        if (lastInGroup)
        {
            if (isLoggingEnabled())
            {   log("Setting message's last in group flag to true");
            }
            msg.setBooleanProperty("JMS_IBM_Last_Msg_In_Group", true);
        }
    } // end of the populateMessageOptionsBeforePut method
    
    /**
     * Sets or updates any fields in the given MQIMessageDescriptor instance
     * which were not set/known prior to the message being put on the queue.
     * This implementation copies the putApplType, putDate and putTime
     * message properties back to the message descriptor.
     * 
     * @param mqopts
     * @param msg
     * @param msgDesc
     * @throws JMSException
     */
    @Override
    public void populateMessageOptionsAfterPut(final MQIPutMessageOptions mqopts,
                                               final Message msg, 
                                               MQIMessageDescriptor msgDesc)
                        throws JMSException
    {
        // After the put, the put context is read from the message properties back into the
        // descriptor, so the caller's descriptor reflects the properties the message holds after
        // sending.
        super.populateMessageOptionsAfterPut(mqopts, msg, msgDesc);
        
        // Same rules as the get path: an absent put application type becomes 0, a malformed one is
        // logged and left unchanged, and an absent date or time leaves the descriptor as it was.
        String putApplTypeText = msg.getStringProperty("JMS_IBM_PutApplType");
        if (putApplTypeText != null)
        {
            try
            {
                if (isLoggingEnabled())
                {   log("Setting message descriptor's 'put application type' property to '"+putApplTypeText+"'");
                }
                msgDesc.setPutApplicationType(Integer.parseInt(putApplTypeText));
            }
            catch (NumberFormatException numberformatexception)
            {
                if (isLoggingEnabled())
                {   log("Number format exception setting message descriptor's 'put application type' property, e=");
                    logException(numberformatexception);
                }
            }
        }
        else
        {
            msgDesc.setPutApplicationType(0);
        }
        
        String putDateText = msg.getStringProperty("JMS_IBM_PutDate");
        if (putDateText != null)
        {
            if (isLoggingEnabled())
            {   log("Setting message descriptor's 'put date' property to: '"+putDateText+"'");
            }
            msgDesc.setPutDate(putDateText);
        }
        
        String putTimeText = msg.getStringProperty("JMS_IBM_PutTime");
        if (putTimeText != null)
        {
            if (isLoggingEnabled())
            {   log("Setting message descriptor's 'put time' property to: '"+putTimeText+"'");
            }
            msgDesc.etPutTime(putTimeText);
        }
    }
    
    @Override
    public void convertJMSExceptionToResponseCodes(MQIResponse response, final JMSException jmse)
    {
        // The superclass assigns its response codes first. When the linked exception is an
        // MQException, its completion and reason codes replace them; otherwise the superclass
        // codes stand. jmse must be non-null, since its linked exception is read without a check.
        super.convertJMSExceptionToResponseCodes(response, jmse);
        
        Exception linkedException = jmse.getLinkedException();
        if (linkedException instanceof MQException)
        {
            MQException mqe = (MQException) linkedException;
            response.assign(mqe.completionCode, mqe.reasonCode);
        }
    }
    
    /**
     * queueManagerName is the name passed to fInitConnectionFactory, and queueName becomes the
     * temporary model on that factory before a temporary destination is created from the session.
     */
    @Override
    protected Destination lookupDestinationVendorSpecific(Session session, String queueManagerName, String queueName)
    {
        // Special logic for model queue...
        try
        {
            ConnectionFactory connectionFactory = fInitConnectionFactory(queueManagerName);
            
            if (connectionFactory instanceof MQQueueConnectionFactory)
            {
                MQQueueConnectionFactory mqQueueConnectionFactory = 
                        (MQQueueConnectionFactory) connectionFactory;
                mqQueueConnectionFactory.setTemporaryModel(queueName);
                // The session's type decides the result: a QueueSession yields a temporary queue
                // and a TopicSession a temporary topic. A session of neither type, a non-queue
                // factory, or a null from the create call falls through to the final null.
                if (session instanceof QueueSession)
                {
                    QueueSession queueSession = (QueueSession) session;
                    TemporaryQueue tempQueue = queueSession.createTemporaryQueue();
                    if (tempQueue != null)
                    {
                        if (isLoggingEnabled())
                        {   log("Created temporary queue for model queue '"+queueName+"', queueManagerName='"+queueManagerName+"'");
                        }
                        return tempQueue;
                    }
                }
                else if (session instanceof TopicSession)
                {   TopicSession topicSession = (TopicSession) session;
                    TemporaryTopic tempTopic = topicSession.createTemporaryTopic();
                    if (tempTopic != null)
                    {
                        if (isLoggingEnabled())
                        {   log("Created temporary topic for model queue '"+queueName+"', queueManagerName='"+queueManagerName+"'");
                        }
                        return tempTopic;
                    }
                }
            }
        }
        catch (JMSException jmse)
        {
            // JMS and naming failures are logged and swallowed, so they end in the same null
            // return as a queue that is not a model queue.
            if (isLoggingEnabled())
            {   
                log("Exception occurred attempting to check if queue '"+queueName+"' is a model queue");
                log("(this is usually okay if the queue is not a model queue), e=");
                logException(jmse);
            }
        }
        catch (NamingException e)
        {
            if (isLoggingEnabled())
            {   
                log("Exception occurred attempting to check if queue '"+queueName+"' is a model queue");
                log("(this is usually okay if the queue is not a model queue), e=");
                logException(e);
            }
        }
        
        if (isLoggingEnabled())
        {   log("Could not create temporary destination (queue '"+queueName+"' is not a model queue?)");
        }
        
        // Returns null rather than throwing, so callers must treat null as meaning no
        // vendor-specific destination was created.
        return null;
    }
    
    @Override
    protected String resolveQueueName(Destination destination, String defaultQueueName)
                    throws JMSException
    {
        // For MQ destinations the base name is returned: the queue name for an MQQueue and the
        // topic name for an MQTopic. Any other destination, including null, falls back to
        // defaultQueueName.
        if (destination instanceof MQQueue)
        {   return ((MQQueue) destination).getBaseQueueName();
        }
        else if (destination instanceof MQTopic)
        {   return ((MQTopic) destination).getBaseTopicName();
        }
        return defaultQueueName;
    }
    
    @Override
    protected String resolveQueueManagerName(Destination destination, String defaultQueueManagerName) throws JMSException
    {
        // Only an MQQueue supplies a base queue manager name here; topics and other destinations,
        // including null, return defaultQueueManagerName.
        if (destination instanceof MQQueue)
        {   return ((MQQueue) destination).getBaseQueueManagerName();
        }
        return defaultQueueManagerName;
    }
    
    @Override
    protected String defaultQueueManagerName(ConnectionFactory connectionFactory)
    {
        // A non-MQ factory, or a null one, gives null. Otherwise the factory's configured queue
        // manager is returned, which obtainConnection may have set from a client channel
        // definition.
        if (!(connectionFactory instanceof MQConnectionFactory))
        {   return null;
        }
        else
        {   return ((MQConnectionFactory) connectionFactory).getQueueManager();
        }
    }
}
