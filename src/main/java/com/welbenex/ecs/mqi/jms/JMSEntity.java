package com.welbenex.ecs.mqi.jms;

import com.welbenex.ecs.mqi.MQIConnectionManagerAbstract;
import com.welbenex.ecs.mqi.api.MQIConnection;
import com.welbenex.ecs.mqi.api.MQIGetMessageOptions;
import com.welbenex.ecs.mqi.api.MQIMessageDescriptor;
import com.welbenex.ecs.mqi.api.MQIObjectDescriptor;
import com.welbenex.ecs.mqi.api.MQIPutMessageOptions;
import com.welbenex.ecs.mqi.api.MQIReadableEntity;
import com.welbenex.ecs.mqi.api.MQIResponse;
import com.welbenex.ecs.mqi.jms.module.AbstractJMSModule;
import com.ibm.mq.constants.MQConstants;

import jakarta.jms.BytesMessage;
import jakarta.jms.DeliveryMode;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.MapMessage;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageProducer;
import jakarta.jms.ObjectMessage;
import jakarta.jms.Queue;
import jakarta.jms.QueueBrowser;
import jakarta.jms.QueueSender;
import jakarta.jms.QueueSession;
import jakarta.jms.Session;
import jakarta.jms.StreamMessage;
import jakarta.jms.TextMessage;
import jakarta.jms.Topic;
import jakarta.jms.TopicPublisher;
import jakarta.jms.TopicSession;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;

import javax.naming.NamingException;

/**
 * A JMS queue and topic entity
 */
public class JMSEntity implements MQIReadableEntity {

  /**
   * Format name that selects a TextMessage on put. It is compared to the trimmed message
   * descriptor format, ignoring case.
   */
  public final static String TEXT_MESSAGE = "MQSTR";
  /**
   * These counters are static, so every entity in the JVM shares one sequence of generated group
   * IDs. The update is not synchronized.
   */
  private static long groupIdCounter = 0;
  /**
   * This counter is shared by all entities in the same way as the group ID counter.
   */
  private static long correlationIdCounter = 0;
  /**
   * Holds the completion and reason of the most recent call. Each public call resets it first, and
   * getResponse hands out a clone of it.
   */
  private final MQIResponse response = new MQIResponse(MQConstants.MQCC_OK, MQConstants.MQRC_NONE);
  private MQIObjectDescriptor objectDescriptor = null;
  private int openOptions = 0;
  private AbstractJMSModule jmsModule = null;
  private Session currentSession = null;
  private Destination destinationQ = null;
  private MessageConsumer currentConsumer = null;
  private MessageProducer currentProducer = null;
  private QueueBrowser currentBrowser = null;
  /**
   * Enumeration from the current browser. It is null until the first browse, and set back to null
   * whenever a new browser is created.
   */
  private Enumeration<?> browseEnumeration = null;
  /**
   * Zero-based position of browseMessage within the enumeration. It is used to skip forward again
   * after a fresh enumeration is fetched.
   */
  private long browseIndex = 0;
  private Message browseMessage = null;
  private int connectionId = 0;
  private int queueHandle = 0;
  /**
   * Flags, group ID and sequence number of the last browsed message. validateGetOptions and
   * createMessageSelector read them to continue a logical-order browse.
   */
  private int browseMessageFlags = 0;
  private String browseGroupId = null;
  private int browseSequenceNumber = 0;
  /**
   * The same state as the browse fields, recorded after each destructive get.
   */
  private int mqGetMessageFlags = 0;
  private String mqGetGroupId = null;
  private int mqGetMessageSequenceNumber = 0;
  /**
   * The same state recorded after each successful put. sendMessage uses it to continue a group,
   * and mqClose uses it to warn about an unfinished group.
   */
  private int mqPutMessageFlags = 0;
  private String mqPutGroupId = null;
  /**
   * Set again by every copyMessageToBuffer call, so it only describes the most recent get that
   * reached the copy step.
   */
  private boolean lastMqGetMessageTextType = false;
  private int mqPutMessageSequenceNumber = 0;
  /**
   * Becomes true once a JMS 2 method fails to link. After that, only the JMS 1.1 code paths are
   * used for the rest of this entity's life.
   */
  private boolean legacyJmsApi = false;

  /**
   * Constructor
   */
  JMSEntity(MQIObjectDescriptor objectDescriptor, int openOptions,
      AbstractJMSModule jmsModule, Session s, Destination destinationQ, int connectionHandleId, int queueHandleId) {
    super();
    this.objectDescriptor = objectDescriptor;
    this.openOptions = openOptions;
    this.jmsModule = jmsModule;
    this.currentSession = s;
    this.destinationQ = destinationQ;
    this.connectionId = connectionHandleId;
    this.queueHandle = queueHandleId;
    // All three group IDs start as the all-NUL 24-character ID, which this class treats as "no
    // group". The sequence numbers start at 1.
    this.browseGroupId = "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0";
    this.browseSequenceNumber = 1;
    this.mqGetGroupId = "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0";
    this.mqGetMessageSequenceNumber = 1;
    this.mqPutGroupId = "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0";
    this.mqPutMessageSequenceNumber = 1;
  }

  /**
   * Assign a warning code to the response if the response is still a success.
   *
   * @param warning
   */
  private void assignWarningReason(int warning) {
    // A warning never overwrites an error that is already recorded. It is only applied while the
    // response still reports success.
    if (response.setSuccess()) {
      response.assign(MQConstants.MQCC_WARNING, warning);
    }
  }

  /**
   * Assign the MQ error condition
   *
   * @param error
   */
  private void assignErrorReason(int error) {
    // Errors always overwrite the current response, including any earlier warning.
    response.assign(MQConstants.MQCC_FAILED, error);
  }

  /**
   * Create a JMS message consumer
   *
   * @param session  The JMS session
   * @param dest  The destination
   * @param messageSelectorString  The message selector string
   * @param isDest  The noLocal flag used for topic subscribers
   * @return The message consumer
   */
  private MessageConsumer createMessageConsumer(Session session, Destination dest, String messageSelectorString, boolean isDest) throws JMSException {
    // The domain-specific factory methods are tried first so that the selector and noLocal are
    // honoured. The generic createConsumer branch passes them as well.
    if (session instanceof QueueSession) {
      return ((QueueSession) session).createReceiver((Queue) dest, messageSelectorString);
    } else if (session instanceof TopicSession) {
      return ((TopicSession) session).createSubscriber((Topic) dest, messageSelectorString, isDest);
    } else if (session instanceof Session) {
      // Use the base method only if necessary.
      return session.createConsumer(dest, messageSelectorString, isDest);
    } else {
      // This branch is only reached when session is null.
      return null;
    }
  }

  /**
   * Create a queue browser
   *
   * @param session  The JMS session
   * @param queue  The queue
   * @param selector  The selector
   * @return The queue browser
   */
  private QueueBrowser createQueueBrowser(Session session, Queue queue, String selector) throws JMSException {
    // Session.createBrowser is called first. A LinkageError means the JMS API at run time lacks
    // it, so the flag is set and the QueueSession variant is used from then on.
    if (legacyJmsApi == false) {
      try {
        return session.createBrowser(queue, selector);
      } catch (java.lang.LinkageError e) {
        legacyJmsApi = true;
      }
    }
    if (session instanceof QueueSession) {
      return ((QueueSession) session).createBrowser(queue, selector);
    } else {
      // Returns null when the legacy path is taken with a non-queue session. The caller then
      // treats the browser as unavailable.
      return null;
    }
  }

  /**
   * Create a message producer
   *
   * @param session  The session
   * @param dest  The destination
   * @return The message producer
   */
  private MessageProducer createMessageProducer(Session session, Destination dest) throws JMSException {
    // The same domain-first order as createMessageConsumer. Queue and topic sessions get their
    // typed sender or publisher.
    if (session instanceof QueueSession) {
      return ((QueueSession) session).createSender((Queue) dest);
    } else if (session instanceof TopicSession) {
      return ((TopicSession) session).createPublisher((Topic) dest);
    } else if (session instanceof Session) {
      // Use the base method only if necessary.
      return session.createProducer(dest);
    } else {
      return null;
    }
  }

  /**
   * Convert a JMS bytes message into a byte array
   *
   * @param msg  The JMS bytes message
   * @return The byte array, or null if the body could not be read completely
   */
  private byte[] bytesMessageToByteArray(BytesMessage msg) throws JMSException {
    // Returns null only when the single-call read returns fewer bytes than getBodyLength reported.
    // The caller maps that to reason 2195.
    byte[] bytesBuffer = null;

    // Reset the message body so it is read from the start
    msg.reset();

    if (legacyJmsApi == false) {
      try {
        // Try to read the whole body at once using its length
        int length = (int) msg.getBodyLength();
        bytesBuffer = new byte[length];
        int bytesRead = msg.readBytes(bytesBuffer, length);
        if (bytesRead != length) {
          return null;
        }
      } catch (java.lang.LinkageError e) {
        // If getBodyLength fails to link, the whole body is read again on the legacy path below.
        // No bytes have been consumed from it yet.
        legacyJmsApi = true;
      }
    }

    if (legacyJmsApi) {
      // Read the body one chunk at a time
      ByteArrayOutputStream bytesStream = new ByteArrayOutputStream();
      int chunkSize = 4096;
      byte[] chunk = new byte[chunkSize];
      int bytesRead = 0;

      // The first pass writes zero bytes. After that, each full 4096-byte chunk is written on the
      // next pass. For example, a 5000-byte body reads 4096, then 904, and the loop stops on the
      // short read.
      do {
        bytesStream.write(chunk, 0, bytesRead);
        bytesRead = msg.readBytes(chunk);
      } while (bytesRead == chunkSize);

      // readBytes returns -1 at the end of the body. That happens when the body length is an exact
      // multiple of 4096 or is 0, and in that case nothing more is appended.
      if (bytesRead >= 0) {
        bytesStream.write(chunk, 0, bytesRead);
      }
      bytesBuffer = bytesStream.toByteArray();
    }

    return bytesBuffer;
  }

  /**
   * Perform a message send operation
   *
   * @param producer  The message producer
   * @param msg  The JMS message
   * @param delivery  The delivery option mode
   * @param priority  The message priority
   * @param timeToLive  The time-to-live
   */
  private void performSend(MessageProducer producer, Message msg, int delivery, int priority, long timeToLive)
      throws JMSException {
    // QueueSender, TopicPublisher and the named Bitronix wrapper class are sent to first. Any other
    // producer type is sent to through the generic MessageProducer method.
    if (producer instanceof QueueSender) {
      ((QueueSender) producer).send(msg, delivery, priority, timeToLive);
    } else if (producer instanceof TopicPublisher) {
      ((TopicPublisher) producer).send(msg, delivery, priority, timeToLive);
    } else if ("bitronix.tm.resource.jms.MessageProducerWrapper".equals(producer.getClass().getName())) {
      producer.send(msg, delivery, priority, timeToLive);
    } else {
      producer.send(msg, delivery, priority, timeToLive);
    }
  }

  /**
   * Escape single quotes so the value can be used as a selector string literal
   *
   * @param value  The value to escape
   * @return The escaped value
   */
  private static String quoteSelectorLiteral(String value) {
    // Inside a JMS selector string literal, a single quote is written as two quotes. For example,
    // O'Neil becomes O''Neil.
    return value == null ? null : value.replace("'", "''");
  }

  /**
   * Create the message selector string to be used at the JMS provider
   *
   * @param md  The message descriptor (to be used as selection criteria)
   * @param gmo  The get message options
   * @return The message selector string to be used at the JMS provider
   */
  private String createMessageSelector(MQIMessageDescriptor md, MQIGetMessageOptions gmo) {
    // Builds a selector with JMS 1.1 syntax from the MQ match fields. Returns null instead of an
    // empty string when nothing is to be matched, so the consumer is created without a selector.
    int messageOptions = gmo.getOptions();
    int matchOptions = gmo.getMatchOptions();
    // Message correlation ID
    String correlationId = null;
    {
      String hexCorrId = md.getCorrelationId();
      // An ID equal to the all-NUL 24-character ID means "match any", so it adds no selector term.
      if (!"\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".equalsIgnoreCase(hexCorrId)) {
        // In literal mode the raw ID is quoted into the selector. Otherwise it is converted by the
        // module and given the "ID:" prefix that JMS-generated IDs carry.
        if (jmsModule.isLiteralSelector()) {
          correlationId = quoteSelectorLiteral(hexCorrId);
        } else {
          correlationId = "ID:" + jmsModule.converToHexString(hexCorrId);
        }
      }
    }
    // Message group ID
    String groupId = null;
    {
      String hexGroupId = md.getGroupId();
      if (!"\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".equalsIgnoreCase(hexGroupId)) {
        if (jmsModule.isLiteralSelector()) {
          groupId = quoteSelectorLiteral(hexGroupId);
        } else {
          groupId = "ID:" + jmsModule.converToHexString(hexGroupId);
        }
      }
    }
    // Message message ID
    String messageId = null;
    {
      String hexMsgId = md.getMessageId();
      if (!"\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".equalsIgnoreCase(hexMsgId)) {
        if (jmsModule.isLiteralSelector()) {
          messageId = quoteSelectorLiteral(hexMsgId);
        } else {
          messageId = "ID:" + jmsModule.converToHexString(hexMsgId);
        }
      }
    }
    // Message sequence number
    int messageSequenceNumber = md.getMessageSequenceNumber();

    String messageSelectorString = "";

    // Logical order support
    boolean logicalOrder = ((messageOptions & MQConstants.MQGMO_LOGICAL_ORDER) == MQConstants.MQGMO_LOGICAL_ORDER);
    if (logicalOrder) {
      // Get previous message flags depending on whether a browse option is used
      int previousMessageFlags = mqGetMessageFlags;
      // Any of the browse bits (0x830) means this is a browse, so the browse cursor's last flags
      // decide the next group step instead of the last destructive get.
      if ((messageOptions & 0x830) != 0) {
        previousMessageFlags = browseMessageFlags;
      }
      if (jmsModule.isLoggingEnabled()) {
        jmsModule.log("mqGet:  Creating a message selector string using Match Options=" + matchOptions + ", logical order=" + logicalOrder + ", previous message flags=" + previousMessageFlags);
      }

      // Flag bit 8 means the previous message belonged to a group. Inside a group, the next
      // message is chosen by group ID and by the sequence number supplied in md.
      if ((previousMessageFlags & MQConstants.MQMF_MSG_IN_GROUP) == MQConstants.MQMF_MSG_IN_GROUP) {
        // Was in group
        if ((previousMessageFlags & MQConstants.MQMF_SEGMENT) == MQConstants.MQMF_SEGMENT) {
          if (groupId != null) {
            // Match on group ID
            if (messageSelectorString.length() > 0) {
              messageSelectorString += " AND ";
            }
            messageSelectorString += "JMSXGroupID = '" + groupId + "'";
          }
          // Match on message sequence number
          if (messageSelectorString.length() > 0) {
            messageSelectorString += " AND ";
          }
          messageSelectorString += "JMSXGroupSeq = " + messageSequenceNumber;
        } else {
          if (groupId != null) {
            // Match on group ID
            if (messageSelectorString.length() > 0) {
              messageSelectorString += " AND ";
            }
            messageSelectorString += "JMSXGroupID = '" + groupId + "'";
          }
          // Match on message sequence number
          if (messageSelectorString.length() > 0) {
            messageSelectorString += " AND ";
          }
          messageSelectorString += "JMSXGroupSeq = " + messageSequenceNumber;
        }
        // The in-group case returns at once, so the match-option terms below are never added to
        // it.
        return messageSelectorString;
      } else {
        // Not in group
        if ((previousMessageFlags & MQConstants.MQMF_SEGMENT) == MQConstants.MQMF_SEGMENT) {
          if (groupId != null) {
            // Match on group ID
            if (messageSelectorString.length() > 0) {
              messageSelectorString += " AND ";
            }
            messageSelectorString += "JMSXGroupID = '" + groupId + "'";
          }
          // Match on the first message sequence number
          if (messageSelectorString.length() > 0) {
            messageSelectorString += " AND ";
          }
          // Outside a group, logical order always asks for the first message of a group, sequence
          // 1.
          messageSelectorString += "JMSXGroupSeq = 1";
          return messageSelectorString;
        } else {
          // Match on the first message sequence number
          if (messageSelectorString.length() > 0) {
            messageSelectorString += " AND ";
          }
          messageSelectorString += "JMSXGroupSeq = 1";
        }
      }
    } else {// not logical order
      if (jmsModule.isLoggingEnabled()) {
        jmsModule.log("mqGet:  Creating a message selector string using Match Options=" + matchOptions + ", logical order=" + logicalOrder);
      }
      // Match on message sequence number; messages without a JMSXGroupSeq header will not match
      if ((matchOptions & MQConstants.MQMO_MATCH_MSG_SEQ_NUMBER) == MQConstants.MQMO_MATCH_MSG_SEQ_NUMBER) {
        if (messageSelectorString.length() > 0) {
          messageSelectorString += " AND ";
        }
        messageSelectorString += "JMSXGroupSeq = " + messageSequenceNumber;
      }
    }

    // Match options for message ID
    if ((matchOptions & MQConstants.MQMO_MATCH_MSG_ID) == MQConstants.MQMO_MATCH_MSG_ID && messageId != null) {
      if (messageSelectorString.length() > 0) {
        messageSelectorString += " AND ";
      }
      messageSelectorString += "JMSMessageID = '" + messageId + "'";
    }
    // Match options for correlation ID
    if ((matchOptions & MQConstants.MQMO_MATCH_CORREL_ID) == MQConstants.MQMO_MATCH_CORREL_ID
        && correlationId != null) {
      if (messageSelectorString.length() > 0) {
        messageSelectorString += " AND ";
      }
      messageSelectorString += "JMSCorrelationID = '" + correlationId + "'";
    }
    // Match options for message group ID
    if ((matchOptions & MQConstants.MQMO_MATCH_GROUP_ID) == MQConstants.MQMO_MATCH_GROUP_ID
        && groupId != null) {
      if (messageSelectorString.length() > 0) {
        messageSelectorString += " AND ";
      }
      messageSelectorString += "JMSXGroupID = '" + groupId + "'";
    }

    // Return the message selector string
    if (messageSelectorString.length() == 0) {
      return null;
    } else {
      return messageSelectorString;
    }
  }

  /**
   * Get the current message producer
   *
   * @return The current message producer
   */
  private MessageProducer getCurrentProducer() throws JMSException {
    // The producer is created lazily on the entity's own session and then reused for every
    // syncpoint put until mqClose.
    if (currentProducer != null) {
      if (jmsModule.isLoggingEnabled()) {
        jmsModule.log("mqPut:  A current message producer does exist, returning the existing message producer");
      }
      return currentProducer;
    } else {
      if (jmsModule.isLoggingEnabled()) {
        jmsModule.log("mqPut:  Creating new message producer");
      }
      currentProducer = createMessageProducer(currentSession, destinationQ);
      return currentProducer;
    }
  }

  /**
   * Get the current message consumer
   *
   * @param md  The message descriptor to use for creating the
   *    message selector
   * @param gmo  The get message options to use for creating the
   *    message selector
   * @return The current message consumer
   */
  private MessageConsumer getCurrentConsumer(MQIMessageDescriptor md, MQIGetMessageOptions gmo) throws JMSException {
    // Determine the corresponding message selector string
    String messageSelectorString = createMessageSelector(md, gmo);

    if (currentConsumer != null) {
      // Here we determine whether the selector of the current consumer matches the
      // selector which has just been calculated
      String currentSelector = currentConsumer.getMessageSelector();
      // A null selector and a blank selector are treated as equal, so a consumer with no selector
      // is reused when no selector is needed.
      if (currentSelector == null || currentSelector.trim().length() == 0) {
        // The selector of the current consumer is undefined
        if (messageSelectorString == null || messageSelectorString.trim().length() == 0) {
          if (jmsModule.isLoggingEnabled()) {
            jmsModule.log("mqGet:  There is a current message consumer and it's message selector is already set to the correct value: <null>");
          }
          return currentConsumer;
        }
        if (jmsModule.isLoggingEnabled()) {
          jmsModule.log("mqGet:  Closing current message consumer");
        }
        currentConsumer.close();
      } else {
        // The selector of the current consumer is defined
        if (currentSelector.equals(messageSelectorString)) {
          if (jmsModule.isLoggingEnabled()) {
            jmsModule.log("mqGet:  There is a current message consumer and it's message selector is already set to the correct value: '" + messageSelectorString + "'");
          }
          return currentConsumer;
        }
        if (jmsModule.isLoggingEnabled()) {
          jmsModule.log("mqGet:  Closing current message consumer");
        }
        currentConsumer.close();
      }
    }

    // Create a new consumer and set its selector
    if (jmsModule.isLoggingEnabled()) {
      jmsModule.log("mqGet:  Creating new message consumer, message selector string = '" + messageSelectorString + "'");
    }
    // noLocal is always false, so topic subscribers also receive messages published on this
    // connection.
    currentConsumer = createMessageConsumer(currentSession, destinationQ, messageSelectorString, false);
    return currentConsumer;
  }

  /**
   * Get the JMS message browser enumeration object
   *
   * @param msgQueueBrowser The JMS message browser
   * @param gmo_Wait True if a wait interval exists
   * @param waitInterval The gmo wait interval
   * @return A JMS message browser enumeration object. Returns null if no messages are available.
   */
  private Enumeration<?> fetchBrowseEnumeration(QueueBrowser msgQueueBrowser, boolean gmo_Wait, long waitInterval)
      throws JMSException {
    if (jmsModule.isLoggingEnabled()) {
      jmsModule.log("mqGet:  Attempting to get JMS queue browser enumeration object");
    }
    // Polls getEnumeration until it yields at least one message. With a wait and a zero interval
    // it spins without pausing and has no time limit.
    long startMillis = System.currentTimeMillis();
    browseEnumeration = msgQueueBrowser.getEnumeration();
    while (browseEnumeration.hasMoreElements() == false) {
      // There are no messages available
      if (gmo_Wait == false) {
        if (jmsModule.isLoggingEnabled()) {
          jmsModule.log("mqGet:  No messages available in queue browser enumeration, returning...");
        }
        // Reason 2033 is set when no message is available. It is set directly rather than as a
        // warning.
        assignErrorReason(MQConstants.MQRC_NO_MSG_AVAILABLE);
        return null;
      } else {
        // Give up once the wait interval has expired
        if (waitInterval != 0) {
          if ((System.currentTimeMillis() - startMillis) > waitInterval) {
            if (jmsModule.isLoggingEnabled()) {
              jmsModule.log("mqGet:  No messages available in queue browser enumeration.  Wait interval has expired, returning...");
            }
            assignErrorReason(MQConstants.MQRC_NO_MSG_AVAILABLE);
            return null;
          }
        }
        // Try again with a new enumeration
        browseEnumeration = msgQueueBrowser.getEnumeration();
      }
    }

    if (jmsModule.isLoggingEnabled()) {
      jmsModule.log("mqGet:  Retrieved a JMS queue browser enumeration object that has messages");
    }

    return browseEnumeration;
  }

  /**
   * Get the current queue browser
   *
   * @param md  The message descriptor to use for creating the message
   *   selector
   * @param gmo The get message options to use for creating the
   *    message selector
   * @return The current queue browser
   */
  private QueueBrowser getCurrentBrowser(MQIMessageDescriptor md, MQIGetMessageOptions gmo) throws JMSException {
    // Determine the corresponding message selector string
    String messageSelectorString = createMessageSelector(md, gmo);

    if (currentBrowser != null) {
      // Here we determine whether the selector of the current browser matches the
      // selector which has just been calculated
      String currentSelector = currentBrowser.getMessageSelector();
      if (currentSelector == null || currentSelector.trim().length() == 0) {
        // The selector of the current browser is undefined
        if (messageSelectorString == null || messageSelectorString.trim().length() == 0) {
          if (jmsModule.isLoggingEnabled()) {
            jmsModule.log("mqGet:  There is a current queue browser and it's message selector is already set to the correct value: <null>");
          }
          return currentBrowser;
        }
        if (jmsModule.isLoggingEnabled()) {
          jmsModule.log("mqGet:  There is a current queue browser, but it's message selector is incorrect");
        }
        // A new selector is only allowed with the BROWSE_FIRST option
        if ((gmo.getOptions() & MQConstants.MQGMO_BROWSE_FIRST) != MQConstants.MQGMO_BROWSE_FIRST) {
          if (jmsModule.isLoggingEnabled()) {
            jmsModule.log("mqGet:  Cannot create a new queue browser with a new message selector for a MQGMO_BROWSE_FIRST option");
          }
          assignErrorReason(MQConstants.MQRC_INCONSISTENT_BROWSE);
          return null;
        }
        if (jmsModule.isLoggingEnabled()) {
          jmsModule.log("mqGet:  Closing current queue browser");
        }
        currentBrowser.close();
      } else {
        // The selector of the current browser is defined
        if (currentSelector.equals(messageSelectorString)) {
          if (jmsModule.isLoggingEnabled()) {
            jmsModule.log("mqGet:  There is a current queue browser and it's message selector is already set to the correct value: '" + messageSelectorString + "'");
          }
          return currentBrowser;
        }
        if (jmsModule.isLoggingEnabled()) {
          jmsModule.log("mqGet:  There is a current queue browser, but it's message selector is incorrect");
        }
        // A new selector is only allowed with the BROWSE_FIRST option
        if ((gmo.getOptions() & MQConstants.MQGMO_BROWSE_FIRST) != MQConstants.MQGMO_BROWSE_FIRST) {
          if (jmsModule.isLoggingEnabled()) {
            jmsModule.log("mqGet:  Cannot create a new queue browser with a new message selector for a MQGMO_BROWSE_FIRST option");
          }
          assignErrorReason(MQConstants.MQRC_INCONSISTENT_BROWSE);
          return null;
        }
        if (jmsModule.isLoggingEnabled()) {
          jmsModule.log("mqGet:  Closing current queue browser");
        }
        currentBrowser.close();
      }
    }

    // Create a new browser
    if (jmsModule.isLoggingEnabled()) {
      jmsModule.log("mqGet:  Creating new queue browser, message selector string = '" + messageSelectorString + "'");
    }
    // The cast assumes destinationQ is a Queue. validateGetOptions rejects a browse on any other
    // destination type before this point.
    currentBrowser = createQueueBrowser(currentSession, (Queue) destinationQ, messageSelectorString);
    // A new browser invalidates the old cursor. With browseEnumeration null, the next BROWSE_NEXT
    // behaves like BROWSE_FIRST.
    browseEnumeration = null;
    browseMessage = null;
    return currentBrowser;
  }

  /**
   * Perform browse operation
   *
   * @param msgQueueBrowser The JMS queue browser to use
   * @param gmo  The get message options
   * @return The JMS browsed message
   */
  private Message browseMessage(QueueBrowser msgQueueBrowser, MQIGetMessageOptions gmo) throws JMSException {
    Message message = null;
    long waitInterval = 0;

    // Bit 1 of the get options requests a wait. A wait interval of -1 becomes 0 here, which means
    // wait without limit while browsing. Any other negative value is rejected with 2090.
    boolean gmo_Wait = ((gmo.getOptions() & MQConstants.MQGMO_WAIT) == MQConstants.MQGMO_WAIT);

    if (gmo_Wait == true) {
      waitInterval = gmo.getWaitInterval();
      if (waitInterval == MQConstants.MQWI_UNLIMITED) {
        waitInterval = 0;
      }
      if (waitInterval < 0) {
        if (jmsModule.isLoggingEnabled()) {
          jmsModule.log("mqGet:  Wait interval invalid (MQRC_WAIT_INTERVAL_ERROR)");
        }
        assignErrorReason(MQConstants.MQRC_WAIT_INTERVAL_ERROR);
        return null;
      }
      if (jmsModule.isLoggingEnabled()) {
        jmsModule.log("mqGet:  Attempting to browse message, wait interval = " + waitInterval + " (0=unlimited)");
      }
    }

    int messageOptions = gmo.getOptions();
    if ((messageOptions & MQConstants.MQGMO_BROWSE_FIRST) == MQConstants.MQGMO_BROWSE_FIRST) {
      if (jmsModule.isLoggingEnabled()) {
        jmsModule.log("mqGet:  Using BROWSE_FIRST option");
      }
      // Attempt to get JMS queue browser enumeration object (not nullable if returns)
      if (fetchBrowseEnumeration(msgQueueBrowser, gmo_Wait, waitInterval) == null) {
        return null;
      }
      // Browse first message
      message = (Message) browseEnumeration.nextElement();
      browseIndex = 0;
      browseMessage = message;
    } else if ((messageOptions & MQConstants.MQGMO_BROWSE_NEXT) == MQConstants.MQGMO_BROWSE_NEXT) {
      if (jmsModule.isLoggingEnabled()) {
        jmsModule.log("mqGet:  Using BROWSE_NEXT option");
      }
      if (browseEnumeration == null) {
        if (jmsModule.isLoggingEnabled()) {
          jmsModule.log("mqGet:  In this case, BROWSE_NEXT is same as BROWSE_FIRST");
        }
        // Attempt to get JMS queue browser enumeration object (not nullable if returns)
        if (fetchBrowseEnumeration(msgQueueBrowser, gmo_Wait, waitInterval) == null) {
          return null;
        }
        // Browse first message
        message = (Message) browseEnumeration.nextElement();
        browseIndex = 0;
        browseMessage = message;
      } else if (browseEnumeration.hasMoreElements() == false) {
        // End of the enumeration: get a new enumeration and skip to the last browsed message
        long startMillis = System.currentTimeMillis();
        while (true) {
          // Attempt to get JMS queue browser enumeration object
          if (fetchBrowseEnumeration(msgQueueBrowser, gmo_Wait, waitInterval) == null) {
            return null;
          }
          // Skip to last message (or until end of enumeration is reached)
          for (int j = 0; j <= browseIndex; j++) {
            if (browseEnumeration.hasMoreElements() == false) {
              if (jmsModule.isLoggingEnabled()) {
                jmsModule.log("mqGet:  No messages available");
              }
              assignErrorReason(MQConstants.MQRC_NO_MSG_AVAILABLE);
              return null;
            }
            Message ee = (Message) browseEnumeration.nextElement();
            if (ee.getJMSMessageID().equals(browseMessage.getJMSMessageID())) {
              // Realigns the index with the message's position in the new snapshot, since earlier
              // messages may have been consumed.
              browseIndex = j;
              break;
            }
          }
          // Nothing follows the cursor yet. With a wait, refetch until the interval expires. With
          // a zero interval this loops without limit.
          if (browseEnumeration.hasMoreElements() == false) {
            if (gmo_Wait == true) {
              // Give up once the wait interval has expired
              if (waitInterval != 0) {
                if ((System.currentTimeMillis() - startMillis) > waitInterval) {
                  if (jmsModule.isLoggingEnabled()) {
                    jmsModule.log("mqGet:  No messages available (wait interval expired)");
                  }
                  assignErrorReason(MQConstants.MQRC_NO_MSG_AVAILABLE);
                  return null;
                }
              }
              // Try again
              continue;
            } else {
              if (jmsModule.isLoggingEnabled()) {
                jmsModule.log("mqGet:  No messages available");
              }
              assignErrorReason(MQConstants.MQRC_NO_MSG_AVAILABLE);
              return null;
            }
          }
          // At least one message follows the cursor, so the retry loop is left and that message is
          // browsed.
          break;
        }

        // Browse next message
        message = (Message) browseEnumeration.nextElement();
        browseIndex++;
        browseMessage = message;
      } else {
        // Browse next message
        message = (Message) browseEnumeration.nextElement();
        browseIndex++;
        browseMessage = message;
      }
    } else if ((messageOptions & MQConstants.MQGMO_BROWSE_MSG_UNDER_CURSOR) == MQConstants.MQGMO_BROWSE_MSG_UNDER_CURSOR) {
      if (jmsModule.isLoggingEnabled()) {
        jmsModule.log("mqGet:  Using BROWSE_MSG_UNDER_CURSOR option");
      }
      // BROWSE_MSG_UNDER_CURSOR (0x800) returns the cached browseMessage again without touching
      // the queue.
      if (browseMessage == null) {
        // There is no message under the browse cursor
        if (jmsModule.isLoggingEnabled()) {
          jmsModule.log("mqGet:  No message under cursor");
        }
        assignErrorReason(MQConstants.MQRC_NO_MSG_UNDER_CURSOR);
        return null;
      } else {
        // Peek last previously-browsed message
        message = browseMessage;
      }
    }

    if (jmsModule.isLoggingEnabled()) {
      jmsModule.log("mqGet:  Message found");
    }

    return message;
  }

  /**
   * Perform a queue receive operation
   *
   * @param consumer  The JMS message consumer
   * @param gmo  The get message options
   * @return The JMS message
   */
  private Message receiveFromConsumer(MessageConsumer consumer, MQIGetMessageOptions gmo) throws JMSException {
    // Log the message selector
    if (jmsModule.isLoggingEnabled()) {
      jmsModule.log("mqGet:  MessageConsumer.getMessageSelector() " + consumer.getMessageSelector());
    }

    boolean gmo_Wait = ((gmo.getOptions() & MQConstants.MQGMO_WAIT) == MQConstants.MQGMO_WAIT);

    Message msg = null;

    // Unlike a browse, a wait interval of 0 here means do not wait at all. Only -1 becomes an
    // unlimited receive, because receive(0) blocks until a message arrives.
    if (gmo_Wait == false) {
      if (jmsModule.isLoggingEnabled()) {
        jmsModule.log("mqGet:  Attempting to receive message, no wait interval");
      }
      msg = consumer.receiveNoWait();
    } else {
      long waitInterval = gmo.getWaitInterval();
      if (waitInterval == 0) {
        if (jmsModule.isLoggingEnabled()) {
          jmsModule.log("mqGet:  Attempting to receive message, no wait interval");
        }
        msg = consumer.receiveNoWait();
      } else {
        if (waitInterval == MQConstants.MQWI_UNLIMITED) {
          waitInterval = 0;
        }
        if (waitInterval < 0) {
          if (jmsModule.isLoggingEnabled()) {
            jmsModule.log("mqGet:  Wait interval invalid (MQRC_WAIT_INTERVAL_ERROR)");
          }
          assignErrorReason(MQConstants.MQRC_WAIT_INTERVAL_ERROR);
          return null;
        }
        if (jmsModule.isLoggingEnabled()) {
          jmsModule.log("mqGet:  Attempting to receive message, wait interval = " + waitInterval + " (0=unlimited)");
        }
        msg = consumer.receive(waitInterval);
      }
    }

    if (msg == null) {
      if (jmsModule.isLoggingEnabled()) {
        jmsModule.log("mqGet:  No message available");
      }
      assignErrorReason(MQConstants.MQRC_NO_MSG_AVAILABLE);
      return null;
    }

    if (jmsModule.isLoggingEnabled()) {
      jmsModule.log("mqGet:  Message received");
    }

    return msg;
  }

  /**
   * Generate the next group ID
   *
   * @return The next group ID
   */
  private String nextGroupId() {
    // Wraps back to 0 before the increment can overflow, so IDs run from 1 up to Long.MAX_VALUE.
    if (groupIdCounter > (Long.MAX_VALUE - 1)) {
      groupIdCounter = 0;
    }
    groupIdCounter++;
    String hexId = Long.toHexString(groupIdCounter);
    int hexLength = hexId.length();
    // The hex counter is padded on the left from the template to 24 characters. For example,
    // counter 26 gives hex "1a", so the first 22 template characters are followed by "1a".
    hexId = "HCIzzzz:0000000000000000".substring(0, 24 - hexLength) + hexId;
    return hexId;
  }

  /**
   * Generate the next correlation ID
   *
   * @return The next correlation ID
   */
  private String nextCorrelationId() {
    if (correlationIdCounter > (Long.MAX_VALUE - 1)) {
      correlationIdCounter = 0;
    }
    correlationIdCounter++;
    String hexId = Long.toHexString(correlationIdCounter);
    int hexLength = hexId.length();
    // The same 24-character layout as nextGroupId, drawn from the separate correlation counter.
    hexId = "HCIzzzz:0000000000000000".substring(0, 24 - hexLength) + hexId;
    return hexId;
  }

  /**
   * Perform a send operation
   *
   * @param producer  The JMS message producer
   * @param md  The message descriptor
   * @param pmo  The put message options
   * @param msg  The JMS message
   * @return A boolean indicating success
   * @throws JMSException For a JMS related problem
   */
  private boolean sendMessage(MessageProducer producer, MQIMessageDescriptor md, MQIPutMessageOptions pmo, Message msg)
      throws JMSException {
    int putMessageOptions = pmo.getOptions();

    // MQPMO_NEW_CORREL_ID
    if ((putMessageOptions & MQConstants.MQPMO_NEW_CORREL_ID) == MQConstants.MQPMO_NEW_CORREL_ID) {
      md.setCorrelationId(nextCorrelationId());
    }

    String groupId = null;
    int sequenceNumber = 0;

    // MQPMO_LOGICAL_ORDER
    boolean logicalOrder = (putMessageOptions & MQConstants.MQPMO_LOGICAL_ORDER) == MQConstants.MQPMO_LOGICAL_ORDER;
    // Under logical order the group ID and sequence number are assigned here. Any group ID or
    // sequence number the caller set in md is ignored.
    if (logicalOrder) {
      if (jmsModule.isLoggingEnabled()) {
        jmsModule.log("mqPut:  Using LOGICAL ORDER");
      }
      int msgFlags = md.getMessageFlags();
      // Flag 0x10 (last in group) implies membership, so either 0x10 or 8 makes the message part
      // of a group.
      boolean lastInGroup = (msgFlags & MQConstants.MQMF_LAST_MSG_IN_GROUP) == MQConstants.MQMF_LAST_MSG_IN_GROUP;
      boolean inGroup = lastInGroup || ((msgFlags & MQConstants.MQMF_MSG_IN_GROUP) == MQConstants.MQMF_MSG_IN_GROUP);

      // Determine the group ID and sequence number.
      if (inGroup) {
        // Start a new group unless a group is already in progress
        if (mqPutGroupId == null
            || "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".equals(mqPutGroupId)
            || (mqPutMessageFlags & MQConstants.MQMF_LAST_MSG_IN_GROUP) == MQConstants.MQMF_LAST_MSG_IN_GROUP) {
          groupId = nextGroupId();
          sequenceNumber = 1;
        } else {
          // Inside a group
          groupId = mqPutGroupId;
          sequenceNumber = mqPutMessageSequenceNumber + 1;
        }
        md.setGroupId(groupId);
        md.setMessageSequenceNumber(sequenceNumber);
      } else {
        // Not in a group
        md.setGroupId("\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0");
        md.setMessageSequenceNumber(1);
      }
    } else {// not logical order
      int msgFlags = md.getMessageFlags();
      boolean lastInGroup = (msgFlags & MQConstants.MQMF_LAST_MSG_IN_GROUP) == MQConstants.MQMF_LAST_MSG_IN_GROUP;
      boolean inGroup = lastInGroup || ((msgFlags & MQConstants.MQMF_MSG_IN_GROUP) == MQConstants.MQMF_MSG_IN_GROUP);

      // Without logical order, the caller's own group ID and sequence number are kept. Only a
      // missing or all-NUL group ID is replaced with a generated one.
      groupId = md.getGroupId();
      sequenceNumber = md.getMessageSequenceNumber();

      if (inGroup) {
        if (groupId == null || "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".equals(groupId)) {
          groupId = nextGroupId();
        }
        md.setGroupId(groupId);
        md.setMessageSequenceNumber(sequenceNumber);
      } else {
        md.setGroupId("\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0");
        md.setMessageSequenceNumber(1);
      }
    }

    // MQMD.Persistence
    int messagePersistence = md.getPersistence();
    // Persistence 1 maps to PERSISTENT, 0 to NON_PERSISTENT, and 2 to the producer's default. Any
    // other value is passed straight through as the delivery mode.
    int deliveryMode = messagePersistence;
    if (messagePersistence == MQConstants.MQPER_PERSISTENT) {
      if (jmsModule.isLoggingEnabled()) {
        jmsModule.log("mqPut:  Setting message producer's delivery mode property to persistent");
      }
      deliveryMode = DeliveryMode.PERSISTENT;
    } else if (messagePersistence == MQConstants.MQPER_NOT_PERSISTENT) {
      if (jmsModule.isLoggingEnabled()) {
        jmsModule.log("mqPut:  Setting message producer's delivery mode property to non-persistent");
      }
      deliveryMode = DeliveryMode.NON_PERSISTENT;
    } else if (messagePersistence == 2) {
      // Use the producer's own delivery mode
      if (jmsModule.isLoggingEnabled()) {
        jmsModule.log("mqPut:  Setting message producer's delivery mode property to destination's persistence setting");
      }
      deliveryMode = producer.getDeliveryMode();
    }

    // MQMD.Expiry
    long timeToLive = 0;
    long expiry = md.getExpiry();
    // Expiry 0 is rejected with 2013 before anything is sent. -1 means unlimited, which JMS writes
    // as time-to-live 0.
    if (expiry == 0) {
      // A zero expiry is invalid
      assignErrorReason(MQConstants.MQRC_EXPIRY_ERROR);
      return false;
    }
    if (expiry == -1) {
      if (jmsModule.isLoggingEnabled()) {
        jmsModule.log("mqPut:  Setting message producer's expiry property to unlimited");
      }
      timeToLive = 0;
    } else {
      // Expiry is in tenths of a second
      timeToLive = (expiry * 100);
      if (jmsModule.isLoggingEnabled()) {
        jmsModule.log("mqPut:  Setting message producer's expiry property to " + timeToLive + " milliseconds");
      }
    }

    // MQMD.Priority
    int priority = 0;
    priority = md.getPriority();

    // A priority of -1 takes the producer's default. Any other value is passed to send unchanged.
    if (priority != -1) {
      if (jmsModule.isLoggingEnabled()) {
        jmsModule.log("mqPut:  Setting message producer's priority property to " + priority);
      }
    } else {
      // Use the producer's own priority
      if (jmsModule.isLoggingEnabled()) {
        jmsModule.log("mqPut:  Setting message producer's priority property to destination's priority setting");
      }
      priority = producer.getPriority();
    }

    // Send message
    if (jmsModule.isLoggingEnabled()) {
      jmsModule.log("mqPut:  Sending message...");
    }
    performSend(producer, msg, deliveryMode, priority, timeToLive);

    if (jmsModule.isLoggingEnabled()) {
      jmsModule.log("mqPut:  Message was sent");
    }

    return true;
  }

  /**
   * Populate the get message options
   */
  private void populateGetMessageOptions(MQIMessageDescriptor md, MQIGetMessageOptions gmo, int bufferLength) {
    // Return the queue name as originally resolved
    gmo.setResolvedQueueName(objectDescriptor.getResolvedQueueName());

    // Group status
    gmo.setGroupStatus(" ");
    {
      int msgFlags = md.getMessageFlags();
      if ((msgFlags & MQConstants.MQMF_LAST_MSG_IN_GROUP) == MQConstants.MQMF_LAST_MSG_IN_GROUP) {
        gmo.setGroupStatus("L");
      } else if ((msgFlags & MQConstants.MQMF_MSG_IN_GROUP) == MQConstants.MQMF_MSG_IN_GROUP) {
        gmo.setGroupStatus("G");
      }
    }

    // Segment status
    gmo.setSegmentStatus(" ");

    // Segmentation
    gmo.setSegmentation(" ");

    // Reserved
    gmo.setReserved1("\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0");

    // Message length
    gmo.setMessageLength(bufferLength);
  }

  /**
   * Populate the put message options
   */
  private void populatePutMessageOptions(MQIMessageDescriptor md, MQIPutMessageOptions pmo) {
    // The method name sgetResolvedQueueName is used as it stands in the API.
    pmo.sgetResolvedQueueName(objectDescriptor.getResolvedQueueName());
    pmo.setResolvedQueueManagerName(objectDescriptor.getResolvedQueueManagerName());
  }

  /**
   * Copy the message data to the local message buffer.
   * (This method performs the necessary message conversions, including CCSID).
   *
   * @param md  The MQ message descriptor
   * @param gmo  The MQ get message options
   * @param msg  The JMS message
   * @param bufferData  The data buffer
   * @param bufferOffset  The offset at which to begin loading data into
   *    the data buffer
   * @param bufferLength  The number of bytes in the data buffer
   * @return The full message length, or -1 on error
   */
  private int copyMessageToBuffer(MQIMessageDescriptor md, MQIGetMessageOptions gmo, Message msg,
      byte[] bufferData, int bufferOffset, int bufferLength)
      throws JMSException {
    int msgLength = 0;
    // Cleared first, so a failed or non-text get never leaves an earlier true value behind.
    setLastMqGetMessageTextType(false);

    int messageOptions = gmo.getOptions();

    if (msg instanceof TextMessage) {
      setLastMqGetMessageTextType(true);
      // Text message
      String messageText = ((TextMessage) msg).getText();

      if (jmsModule.isLoggingEnabled()) {
        jmsModule.log("mqGet:  Message is a TextMessage with value='" + messageText + "'");
      }

      if (messageText == null) {
        // A text message with a null body returns length 0 and copies nothing into the buffer.
        return 0;
      }

      // Encode the text using the CCSID of the message descriptor
      int currentCCSID = md.getCharacterSet();

      if (jmsModule.isLoggingEnabled()) {
        jmsModule.log("mqGet:  CCSID=" + currentCCSID);
      }

      byte[] byteMessage = null;

      // CCSID 0 or -2 uses the JVM default charset. Any other CCSID is mapped to a Java encoding
      // name by the module. An unsupported encoding falls back to the default and adds warning
      // 2111.
      if (currentCCSID == 0 || currentCCSID == MQConstants.MQCCSI_INHERIT) {
        if (jmsModule.isLoggingEnabled()) {
          jmsModule.log("mqGet:  Getting message bytes using default java encoding");
        }
        byteMessage = messageText.getBytes();
      } else {
        try {
          // Get the java encoding for the CCSID
          String encoding = jmsModule.getCharsetForCcsid(currentCCSID);

          if (jmsModule.isLoggingEnabled()) {
            jmsModule.log("mqGet:  Getting message bytes using java encoding: '" + encoding + "'");
          }

          byteMessage = messageText.getBytes(encoding);
        } catch (UnsupportedEncodingException uee) {
          // Fall back to the default encoding
          if (jmsModule.isLoggingEnabled()) {
            jmsModule.log("mqGet:  <Warning> Java encoding is not supported (MQRC_SOURCE_CCSID_ERROR)");
          }
          assignWarningReason(MQConstants.MQRC_SOURCE_CCSID_ERROR);

          byteMessage = messageText.getBytes();
        }
      }

      // Set the message length
      msgLength = byteMessage.length;
      int convertedDataLength = msgLength;

      // Check buffer size
      if (convertedDataLength > bufferLength) {
        if (jmsModule.isLoggingEnabled()) {
          jmsModule.log("mqGet:  Message length is greater than buffer length");
        }
        // Both branches copy only bufferLength bytes. With ACCEPT_TRUNCATED_MSG (0x40) the reason
        // is 2079. Without it the reason is 2080, but the message has still been received and is
        // not returned to the queue.
        if ((messageOptions & MQConstants.MQGMO_ACCEPT_TRUNCATED_MSG) == MQConstants.MQGMO_ACCEPT_TRUNCATED_MSG) {
          if (jmsModule.isLoggingEnabled()) {
            jmsModule.log("mqGet:  GMO option MQGMO_ACCEPT_TRUNCATED_MSG is set");
          }
          convertedDataLength = bufferLength;
          assignWarningReason(MQConstants.MQRC_TRUNCATED_MSG_ACCEPTED);
        } else {
          if (jmsModule.isLoggingEnabled()) {
            jmsModule.log("mqGet:  <Warning> GMO option MQGMO_ACCEPT_TRUNCATED_MSG is NOT set (MQRC_TRUNCATED_MSG_FAILED)");
          }
          convertedDataLength = bufferLength;
          assignWarningReason(MQConstants.MQRC_TRUNCATED_MSG_FAILED);

          if (jmsModule.isLoggingEnabled()) {
            jmsModule.log("mqGet:  UNSUPPORTED FEATURE NOTE: The message has been dequeued and will"
                + " not be available again on the queue unless the unit of work is rolled back");
          }
        }
      } else {
        convertedDataLength = msgLength;
      }

      // Copy converted data to buffer
      int workingBufferSize = 0;
      if (bufferData != null) {
        workingBufferSize = bufferData.length;
      }
      // Checks the real array bounds rather than bufferLength, so an offset plus length beyond the
      // array yields 2004 instead of an ArrayIndexOutOfBoundsException. A null buffer only passes
      // when nothing needs to be copied.
      if (bufferOffset < 0 || (bufferOffset + convertedDataLength) > workingBufferSize) {
        assignErrorReason(MQConstants.MQRC_BUFFER_ERROR);
        return -1;
      } else {
        if (convertedDataLength > 0) {
          System.arraycopy(byteMessage, 0, bufferData, bufferOffset, convertedDataLength);
        }
      }
    } else if (msg instanceof StreamMessage) {
      // Stream message
      if (jmsModule.isLoggingEnabled()) {
        jmsModule.log("mqGet:  UNSUPPORTED FEATURE NOTE:  Message is an StreamMessage, returning MQRC_UNEXPECTED_ERROR");
      }
      // Stream, map and object messages are not converted. They end the get with 2195, and under
      // syncpoint the message has already been consumed at this point.
      assignErrorReason(MQConstants.MQRC_UNEXPECTED_ERROR);
      return -1;
    } else if (msg instanceof MapMessage) {
      // Map message
      if (jmsModule.isLoggingEnabled()) {
        jmsModule.log("mqGet:  UNSUPPORTED FEATURE NOTE:  Message is an MapMessage, returning MQRC_UNEXPECTED_ERROR");
      }
      assignErrorReason(MQConstants.MQRC_UNEXPECTED_ERROR);
      return -1;
    } else if (msg instanceof BytesMessage) {
      // Bytes message
      if (jmsModule.isLoggingEnabled()) {
        jmsModule.log("mqGet:  Message is a BytesMessage");
      }
      BytesMessage bytesMsg = (BytesMessage) msg;

      byte[] copyBuffer = bytesMessageToByteArray(bytesMsg);

      // Check body length is equal to message length, consistent with JMS method
      // BytesMessage.getBodyLength()
      if (copyBuffer == null) {
        if (jmsModule.isLoggingEnabled()) {
          jmsModule.log("mqGet:  <Unexpected Error> Message length does not equal BytesMessage body length");
        }
        assignErrorReason(MQConstants.MQRC_UNEXPECTED_ERROR);
        return -1;
      }

      int convertedDataLength = copyBuffer.length;
      msgLength = convertedDataLength;

      // MQGMO_CONVERT has no effect on a bytes message
      if ((messageOptions & MQConstants.MQGMO_CONVERT) == MQConstants.MQGMO_CONVERT) {
        if (jmsModule.isLoggingEnabled()) {
          jmsModule.log("mqGet:  GMO option MQGMO_CONVERT is set");
        }
      }

      // Check buffer length
      if (convertedDataLength > bufferLength) {
        if (jmsModule.isLoggingEnabled()) {
          jmsModule.log("mqGet:  Message length is greater than buffer length");
        }
        if ((messageOptions & MQConstants.MQGMO_ACCEPT_TRUNCATED_MSG) == MQConstants.MQGMO_ACCEPT_TRUNCATED_MSG) {
          if (jmsModule.isLoggingEnabled()) {
            jmsModule.log("mqGet:  GMO option MQGMO_ACCEPT_TRUNCATED_MSG is set");
          }
          convertedDataLength = bufferLength;
          assignWarningReason(MQConstants.MQRC_TRUNCATED_MSG_ACCEPTED);
        } else {
          if (jmsModule.isLoggingEnabled()) {
            jmsModule.log("mqGet:  <Warning> GMO option MQGMO_ACCEPT_TRUNCATED_MSG is NOT set (MQRC_TRUNCATED_MSG_FAILED)");
          }
          convertedDataLength = bufferLength;
          assignWarningReason(MQConstants.MQRC_TRUNCATED_MSG_FAILED);

          if (jmsModule.isLoggingEnabled()) {
            jmsModule.log("mqGet:  UNSUPPORTED FEATURE NOTE:  The message has been dequeued and "
                + "will not be available again on the queue unless the unit of work is rolled back");
          }
        }
      }

      // Copy converted data to buffer
      int workingBufferLength = 0;
      if (bufferData != null) {
        workingBufferLength = bufferData.length;
      }
      if (bufferOffset < 0 || (bufferOffset + convertedDataLength) > workingBufferLength) {
        assignErrorReason(MQConstants.MQRC_BUFFER_ERROR);
        return -1;
      } else {
        if (convertedDataLength > 0) {
          System.arraycopy(copyBuffer, 0, bufferData, bufferOffset, convertedDataLength);
        }
      }
    } else if (msg instanceof ObjectMessage) {
      // Object message
      if (jmsModule.isLoggingEnabled()) {
        jmsModule.log("mqGet:  UNSUPPORTED FEATURE NOTE:  Message is an ObjectMessage, returning MQRC_UNEXPECTED_ERROR");
      }
      assignErrorReason(MQConstants.MQRC_UNEXPECTED_ERROR);
      return -1;
    }

    return msgLength;
  }

  /**
   * Prepare the message to be sent
   *
   * @param session  The JMS session
   * @param md  The MQ MQIMessageDescriptor
   * @param pmo  The MQ put message options
   * @param data  The data buffer
   * @param dataOffset  The offset at which to begin unloading data
   *    from the data buffer
   * @param dataLength  The number of bytes to be unloaded from the
   *    data buffer
   * @return The JMS message to be sent
   */
  private Message prepareMessageForMqput(Session session, MQIMessageDescriptor md, MQIPutMessageOptions pmo,
      byte[] data, int dataOffset, int dataLength) throws JMSException {
    Message msg = null;
    String mqMessageFormat = md.getFormat();
    // A null format is treated as blank, so it produces a BytesMessage.
    if (mqMessageFormat == null) {
      mqMessageFormat = "";
    } else {
      mqMessageFormat = mqMessageFormat.trim();
    }

    if (jmsModule.isLoggingEnabled()) {
      jmsModule.log("mqPut:  Putting message buffer into message object, format=" + mqMessageFormat);
    }

    // Convert according to user message type settings
    if (TEXT_MESSAGE.equalsIgnoreCase(mqMessageFormat)) {// want a Text message
      // Text message
      if (jmsModule.isLoggingEnabled()) {
        jmsModule.log("mqPut:  Message is a TextMessage");
      }

      TextMessage textMsg = session.createTextMessage();

      // Check buffer length
      int workingBufferSize = 0;
      if (data != null) {
        workingBufferSize = data.length;
      }
      // The range is checked before any conversion. For example, offset 10 with length 20 needs an
      // array of at least 30 bytes.
      if (dataOffset < 0 || (dataOffset + dataLength) > workingBufferSize) {
        assignErrorReason(MQConstants.MQRC_BUFFER_ERROR);
        return null;
      } else {
        // A zero length leaves the text unset, so the TextMessage body stays null. On get, that
        // produces a length of 0.
        if (dataLength > 0) {
          // Convert the set of bytes into a string -- use the CCSID for encoding if possible

          int currentCCSID = md.getCharacterSet();

          if (jmsModule.isLoggingEnabled()) {
            jmsModule.log("mqPut:  CCSID=" + currentCCSID);
          }

          String textString = null;

          // The same CCSID mapping as on get, with the same fallback to the default charset and
          // warning 2111.
          if (currentCCSID == 0 || currentCCSID == MQConstants.MQCCSI_INHERIT) {
            if (jmsModule.isLoggingEnabled()) {
              jmsModule.log("mqPut:  Setting message text using default java encoding");
            }
            textString = new String(data, dataOffset, dataLength);

            if (jmsModule.isLoggingEnabled()) {
              jmsModule.log("mqPut:  text='" + textString + "'");
            }

            // Set message text
            textMsg.setText(textString);
          } else {
            try {
              // Get the java encoding for the CCSID
              String encoding = jmsModule.getCharsetForCcsid(currentCCSID);

              if (jmsModule.isLoggingEnabled()) {
                jmsModule.log("mqPut:  Setting message text using java encoding: '" + encoding + "'");
              }

              textString = new String(data, dataOffset, dataLength, encoding);

              if (jmsModule.isLoggingEnabled()) {
                jmsModule.log("mqPut:  encoded text='" + textString + "'");
              }

              // Set message text
              textMsg.setText(textString);
            } catch (UnsupportedEncodingException uee) {
              // Fall back to the default encoding
              if (jmsModule.isLoggingEnabled()) {
                jmsModule.log("mqPut:  <Warning> Java encoding is not supported (MQRC_SOURCE_CCSID_ERROR)");
              }
              assignWarningReason(MQConstants.MQRC_SOURCE_CCSID_ERROR);

              textString = new String(data, dataOffset, dataLength);

              if (jmsModule.isLoggingEnabled()) {
                jmsModule.log("mqPut:  text='" + textString + "'");
              }

              // Set message text
              textMsg.setText(textString);
            }
          }// if ccsid
        }
        msg = textMsg;
      }
    } else {
      // User does not want a TEXT message
      if (jmsModule.isLoggingEnabled()) {
        jmsModule.log("mqPut:  Message is a BytesMessage");
      }
      // Bytes message
      BytesMessage bytesMsg = session.createBytesMessage();

      // Check buffer length
      int workingBufferLength = 0;
      if (data != null) {
        workingBufferLength = data.length;
      }
      if (dataOffset < 0 || (dataOffset + dataLength) > workingBufferLength) {
        assignErrorReason(MQConstants.MQRC_BUFFER_ERROR);
        return null;
      } else {
        if (dataLength > 0) {
          bytesMsg.writeBytes(data, dataOffset, dataLength);
        }
      }
      msg = bytesMsg;
    }

    return msg;
  }

  /**
   * Create a JMS session
   *
   * @return The JMS session
   */
  private Session createSession() throws NamingException, JMSException {
    // Always create a transacted JMS session
    MQIConnection jmsConnection = MQIConnectionManagerAbstract.getInstance().getExistingConnection(connectionId);
    return jmsConnection.createSession(true);
  }

  /**
   * Perform a get message operation
   *
   * @param browse  True for browse (non-destructive get), false for receive (destructive get)
   * @param md  The message descriptor
   * @param gmo  The get message options
   * @param bufferData  A buffer in which to store the message, or null to indicate the request
   *    to simply get the properties
   * @param bufferOffset  The offset at which to begin loading data into the data buffer
   * @param bufferLength  The number of bytes in the data buffer, or zero if the buffer is null
   * @return The message length, or -1 to indicate failure
   */
  private int getMessage(boolean browse, MQIMessageDescriptor md, MQIGetMessageOptions gmo, byte[] bufferData,
      int bufferOffset, int bufferLength) {
    Session jmsSession = null;
    MessageConsumer tempMessageConsumer = null;

    try {
      // Let the module adjust the character set used for the get
      jmsModule.specifyMqgetCharset(destinationQ, md, gmo);

      // Use a shared JMS session (likely throughout a transacted unit of work)
      boolean useExistingSession = true;

      // Local variables
      Message msg = null;

      // Handle a browse operation
      if (browse == true) {
        // Browse queue to find message
        QueueBrowser msgQueueBrowser = getCurrentBrowser(md, gmo);
        if (msgQueueBrowser == null) {
          return -1;
        }
        msg = browseMessage(msgQueueBrowser, gmo);
      } else {
        // Non-browse (receive) operation
        MessageConsumer msgConsumer = null;

        // Determine if a transacted or non-transacted message is needed
        int messageOptions = gmo.getOptions();
        // Get option 2 is MQGMO_SYNCPOINT. Without it, a separate transacted session is opened and
        // committed on its own, so the receive does not join the entity's unit of work.
        boolean useTemporarySession = ((messageOptions & MQConstants.MQGMO_SYNCPOINT) != MQConstants.MQGMO_SYNCPOINT);
        if (useTemporarySession == false) {
          // Receive using current session
          if (jmsModule.isLoggingEnabled()) {
            jmsModule.log("mqGet:  Using syncpoint control");
          }
          msgConsumer = getCurrentConsumer(md, gmo);
        } else {
          // Create temporary session
          if (jmsModule.isLoggingEnabled()) {
            jmsModule.log("mqGet:  Not using SYNCPOINT control, creating new temporary unit of work (session)");
          }
          useExistingSession = false;
          jmsSession = createSession();
          // Create temporary message consumer
          // Determine the corresponding message selector string
          String messageSelectorString = createMessageSelector(md, gmo);
          // Create a new consumer and set its selector
          if (jmsModule.isLoggingEnabled()) {
            jmsModule.log("mqGet:  Creating temporary message consumer, messageSelectorString='" + messageSelectorString + "'");
          }
          tempMessageConsumer = createMessageConsumer(jmsSession, destinationQ, messageSelectorString, false);
          useExistingSession = false;
          if ((messageOptions & MQConstants.MQGMO_MSG_UNDER_CURSOR) != MQConstants.MQGMO_MSG_UNDER_CURSOR) {
            msg = receiveFromConsumer(tempMessageConsumer, gmo);
          }
        }

        // Get the message under the browse cursor
        if ((messageOptions & MQConstants.MQGMO_MSG_UNDER_CURSOR) == MQConstants.MQGMO_MSG_UNDER_CURSOR) {
          if (jmsModule.isLoggingEnabled()) {
            jmsModule.log("mqGet:  Option GMO_MSG_UNDER_CURSOR is set");
          }
          // All three must be set. A browser without a cursor position gives 2246.
          if (currentBrowser != null && browseEnumeration != null && browseMessage != null) {
            MessageConsumer amsMessageConsumer2 = null;
            try {
              // Create a temporary consumer matching the browsed message ID
              String msgField = "JMSMessageID";
              String messageSelectorString = msgField + " = '" + browseMessage.getJMSMessageID() + "'";

              Session actualSession = currentSession;
              if (jmsSession != null) {
                actualSession = jmsSession;
              }
              amsMessageConsumer2 = createMessageConsumer(actualSession, destinationQ, messageSelectorString, false);
              msg = receiveFromConsumer(amsMessageConsumer2, gmo);
              if (msg == null) {
                if (jmsModule.isLoggingEnabled()) {
                  jmsModule.log("mqGet:  There is no message, returning MQRC_NO_MSG_UNDER_CURSOR");
                }
                assignErrorReason(MQConstants.MQRC_NO_MSG_UNDER_CURSOR);
                return -1;
              }
            } catch (JMSException jmsex) {
              if (jmsModule.isLoggingEnabled()) {
                jmsModule.log("mqGet:  An exception occurred, e=");
                jmsModule.logException(jmsex);
              }
              jmsModule.convertJMSExceptionToResponseCodes(response, jmsex);
              return -1;
            } catch (Throwable t) {
              if (jmsModule.isLoggingEnabled()) {
                jmsModule.log("mqGet:  An unexpected error occurred:");
                jmsModule.logException(t);
              }
              response.assign(MQConstants.MQCC_FAILED, MQConstants.MQRC_UNEXPECTED_ERROR);
              return -1;
            } finally {
              if (amsMessageConsumer2 != null) {
                amsMessageConsumer2.close();
              }
            }
          } else {
            if (jmsModule.isLoggingEnabled()) {
              jmsModule.log("mqGet:  There is no current browser, returning MQRC_INVALID_MSG_UNDER_CURSOR");
            }
            assignErrorReason(MQConstants.MQRC_INVALID_MSG_UNDER_CURSOR);
            return -1;
          }
        } else if (msgConsumer != null) {
          // Receive using the current consumer
          msg = receiveFromConsumer(msgConsumer, gmo);
        }
      }

      // Every path that yields no message has already set a reason code.
      if (msg == null) {
        return -1;
      }

      // Remember the requested encoding and CCSID to detect a mismatch later
      int originalGetEncoding = md.getEncoding();
      int originalGetCharset = md.getCharacterSet();

      jmsModule.populateMessageDescriptor(gmo, msg, md);

      // Load message data into buffer
      int dataLength = copyMessageToBuffer(md, gmo, msg, bufferData, bufferOffset, bufferLength);

      int bytesToReturn = dataLength;

      // A message that did not fit in the buffer reports -1 as its length
      if (bytesToReturn > bufferLength) {
        bytesToReturn = -1;
      }

      populateGetMessageOptions(md, gmo, bytesToReturn);

      // Check format and encoding/CCSID
      if ((gmo.getOptions() & MQConstants.MQGMO_CONVERT) == MQConstants.MQGMO_CONVERT) {
        String getFormat = md.getFormat();
        if (getFormat != null) {
          getFormat = getFormat.trim();
          String blankFormat = "        ".trim();
          if (blankFormat.equalsIgnoreCase(getFormat)
              && (md.getEncoding() != originalGetEncoding || md.getCharacterSet() != originalGetCharset)) {
            if (jmsModule.isLoggingEnabled()) {
              jmsModule.log("mqGet:  <Warning> The requested encoding or CCSID does not match the message (MQRC_FORMAT_ERROR)");
            }
            assignWarningReason(MQConstants.MQRC_FORMAT_ERROR);
          }
        }
      }

      // The copy failed
      if (dataLength < 0) {
        return -1;
      }

      // The group state is updated only after a successful copy, so the next logical-order
      // validation compares against the last message actually delivered.
      if (browse) {
        browseMessageFlags = md.getMessageFlags();
        browseGroupId = md.getGroupId();
        browseSequenceNumber = md.getMessageSequenceNumber();
      } else {
        mqGetMessageFlags = md.getMessageFlags();
        mqGetGroupId = md.getGroupId();
        mqGetMessageSequenceNumber = md.getMessageSequenceNumber();

        // Commit the temporary session if it was used
        if (useExistingSession == false) {
          // A Bitronix dual session wrapper is not committed here
          boolean isXASession = false;
          if (jmsSession != null) {
            isXASession = ("bitronix.tm.resource.jms.DualSessionWrapper".equals(jmsSession.getClass().getName()));
          }
          // A Bitronix dual-session wrapper is left uncommitted. Its transaction manager is
          // expected to complete it.
          if (!isXASession) {
            jmsSession.commit();
          }
        }
      }

      if (jmsModule.isLoggingEnabled()) {
        jmsModule.log("mqGet:  Returning from MQGET with data length of " + dataLength);
      }

      return dataLength;
    } catch (NamingException ne) {
      if (jmsModule.isLoggingEnabled()) {
        jmsModule.log("mqGet:  An exception occurred, e=" + ne);
      }
      jmsModule.convertNamingExceptionToResponseCodes(response, ne);
      return -1;
    } catch (JMSException jmsex) {
      // Check for MQRC_GET_INHIBITED in a linked IBM MQ exception
      int reasonCode = 0;
      Exception e = jmsex.getLinkedException();
      if (e != null) {
        Class<?> mqExceptionClass = null;
        try {
          // The MQ reason is read through reflection, so IBM MQ classes are not needed at compile
          // time. Any failure leaves reasonCode at 0.
          mqExceptionClass = Class.forName("com.ibm.mq.MQException");
          Method reasonMethod = mqExceptionClass.getDeclaredMethod("getReason");
          Object obj = reasonMethod.invoke(e);
          reasonCode = ((Integer) obj).intValue();
        } catch (ClassNotFoundException cnfex) {
          // Expected to get here - the provider is not an IBM MQ provider
        } catch (NoSuchMethodException nsmex) {
        } catch (SecurityException se) {
        } catch (IllegalAccessException iae) {
        } catch (IllegalArgumentException iarg) {
        } catch (InvocationTargetException ite) {
        }
      }
      // Reason 2016 (get inhibited) is passed on as it is. All other JMS errors go through the
      // module's mapping.
      if (reasonCode == MQConstants.MQRC_GET_INHIBITED) {
        assignErrorReason(MQConstants.MQRC_GET_INHIBITED);
      } else {
        if (jmsModule.isLoggingEnabled()) {
          jmsModule.log("mqGet:  An exception occurred, e=");
          jmsModule.logException(jmsex);
        }
        jmsModule.convertJMSExceptionToResponseCodes(response, jmsex);
      }
      return -1;
    } catch (Throwable t) {
      if (jmsModule.isLoggingEnabled()) {
        jmsModule.log("mqGet:  An unexpected error occurred:");
        jmsModule.logException(t);
      }
      response.assign(MQConstants.MQCC_FAILED, MQConstants.MQRC_UNEXPECTED_ERROR);
      return -1;
    } finally {
      // Close the temporary consumer and session
      try {
        if (null != tempMessageConsumer) {
          tempMessageConsumer.close();
        }
      } catch (JMSException jmsex) {
      }
      try {
        if (null != jmsSession) {
          jmsSession.close();
        }
      } catch (JMSException jmsex) {
      }
    }
  }

  /**
   * Main function to handle message writes
   *
   * @param messageDescriptor  The MQ message descriptor
   * @param putMessageOptions  The MQ put message options
   * @param messageData  A buffer to write to a message
   * @param dataOffset  The offset at which to begin unloading data
   *    from the data buffer
   * @param dataLength  The number of bytes in the data buffer, or zero
   *    if the data buffer is null
   * @return A boolean indicating success
   */
  private boolean putMessage(MQIMessageDescriptor messageDescriptor, MQIPutMessageOptions putMessageOptions,
      byte[] messageData, int dataOffset, int dataLength) {
    Session jmsSession = null;
    MessageProducer tempMessageProducer = null;

    try {
      // Determine if a transacted or non-transacted message is needed
      int messageOptions = putMessageOptions.getOptions();
      // Put option 2 is MQPMO_SYNCPOINT. Without it, the message is sent and committed in its own
      // temporary session.
      boolean useTemporarySession = ((messageOptions & MQConstants.MQPMO_SYNCPOINT) != MQConstants.MQPMO_SYNCPOINT);

      // Use the current session
      boolean useExistingSession = true;
      Session actualSession = null;

      // Determine whether to use the current producer or a new producer
      MessageProducer msgProducer = null;
      if (useTemporarySession == false) {
        // Send using current session
        if (jmsModule.isLoggingEnabled()) {
          jmsModule.log("mqPut:  Using syncpoint control");
        }
        actualSession = currentSession;
        msgProducer = getCurrentProducer();
      } else {
        // Create temporary session
        if (jmsModule.isLoggingEnabled()) {
          jmsModule.log("mqPut:  Not using SYNCPOINT control, creating new temporary unit of work (session)");
        }
        jmsSession = createSession();

        // Create temporary message producer
        if (jmsModule.isLoggingEnabled()) {
          jmsModule.log("mqPut:  Creating temporary message producer");
        }
        tempMessageProducer = createMessageProducer(jmsSession, destinationQ);
        actualSession = jmsSession;
        msgProducer = tempMessageProducer;
        useExistingSession = false;
      }

      // A null result means the buffer range check failed and 2004 is already set.
      Message msg = prepareMessageForMqput(actualSession, messageDescriptor, putMessageOptions, messageData, dataOffset, dataLength);
      if (msg == null) {
        return false;
      }

      // Populate JMS properties from the message descriptor and put message options
      jmsModule.populateMessageOptionsBeforePut(actualSession, putMessageOptions, messageDescriptor,
          msg);
      jmsModule.specifyMqputCharset(destinationQ, messageDescriptor, putMessageOptions);

      if (sendMessage(msgProducer, messageDescriptor, putMessageOptions, msg) == false) {
        return false;
      }

      // Populate MQPutMessageOptions parameter
      jmsModule.populateMessageOptionsAfterPut(putMessageOptions, msg, messageDescriptor);
      populatePutMessageOptions(messageDescriptor, putMessageOptions);

      // Recorded only after a successful send, so a failed put does not advance the group
      // sequence.
      mqPutMessageFlags = messageDescriptor.getMessageFlags();
      mqPutGroupId = messageDescriptor.getGroupId();
      mqPutMessageSequenceNumber = messageDescriptor.getMessageSequenceNumber();

      // Commit the temporary session if it was used; a Bitronix dual session wrapper is not
      // committed here
      if (useExistingSession == false) {
        boolean isXASession = false;
        if (jmsSession != null) {
          isXASession = ("bitronix.tm.resource.jms.DualSessionWrapper".equals(jmsSession.getClass().getName()));
        }
        if (!isXASession) {
          jmsSession.commit();
        }
      }

      if (jmsModule.isLoggingEnabled()) {
        jmsModule.log("mqPut:  Returning from a successful MQPUT");
      }
      return true;
    } catch (NamingException ne) {
      if (jmsModule.isLoggingEnabled()) {
        jmsModule.log("mqPut:  An exception occurred, e=" + ne);
      }
      jmsModule.convertNamingExceptionToResponseCodes(response, ne);
      return false;
    } catch (JMSException jmsex) {
      if (jmsModule.isLoggingEnabled()) {
        jmsModule.log("mqPut:  An exception occurred, e=");
        jmsModule.logException(jmsex);
      }
      jmsModule.convertJMSExceptionToResponseCodes(response, jmsex);
      return false;
    } catch (Throwable t) {
      if (jmsModule.isLoggingEnabled()) {
        jmsModule.log("mqPut:  An unexpected error occurred:");
        jmsModule.logException(t);
      }
      response.assign(MQConstants.MQCC_FAILED, MQConstants.MQRC_UNEXPECTED_ERROR);
      return false;
    } finally {
      // Closing without a commit rolls back a temporary session whose put failed.
      try {
        if (null != tempMessageProducer) {
          tempMessageProducer.close();
        }
      } catch (JMSException jmsex) {
      }
      try {
        if (null != jmsSession) {
          jmsSession.close();
        }
      } catch (JMSException jmsex) {
      }
    }
  }

  /**
   * Validate the parameters specified for a get message operation
   */
  private boolean validateGetOptions(boolean browse, MQIMessageDescriptor md, MQIGetMessageOptions gmo) {
    int messageOptions = gmo.getOptions();
    if (jmsModule.isLoggingEnabled()) {
      jmsModule.log("mqGet:  GMO options=" + messageOptions);
    }

    int matchOptions = gmo.getMatchOptions();

    boolean logicalOrder = (messageOptions & MQConstants.MQGMO_LOGICAL_ORDER) == MQConstants.MQGMO_LOGICAL_ORDER;

    if (browse) {
      // Open options
      if ((openOptions & MQConstants.MQOO_BROWSE) != MQConstants.MQOO_BROWSE) {
        if (jmsModule.isLoggingEnabled()) {
          jmsModule.log("mqGet:  This object is not open for browse, returning MQRC_NOT_OPEN_FOR_BROWSE");
        }
        assignErrorReason(MQConstants.MQRC_NOT_OPEN_FOR_BROWSE);
        return false;
      }

      // Browsing is only possible on a queue
      if (destinationQ instanceof Queue == false) {
        if (jmsModule.isLoggingEnabled()) {
          jmsModule.log("mqGet:  Browsing supported only for Queues (not Topics), returning MQRC_OPTIONS_ERROR");
        }
        assignErrorReason(MQConstants.MQRC_OPTIONS_ERROR);
        return false;
      }
      // Sync options
      int forbiddenBits = 0x1082;
      if ((messageOptions & forbiddenBits) != 0) {
        if (jmsModule.isLoggingEnabled()) {
          jmsModule.log("mqGet:  SYNCPOINT not supported for BROWSE, returning MQRC_OPTIONS_ERROR");
        }
        assignErrorReason(MQConstants.MQRC_OPTIONS_ERROR);
        return false;
      }
      // Lock option
      if ((messageOptions & MQConstants.MQGMO_LOCK) == MQConstants.MQGMO_LOCK) {
        if (jmsModule.isLoggingEnabled()) {
          jmsModule.log("mqGet:  MQGMO_LOCK not supported, returning MQRC_OPTIONS_ERROR");
        }
        assignErrorReason(MQConstants.MQRC_OPTIONS_ERROR);
        return false;
      }
      // Unlock option
      if ((messageOptions & MQConstants.MQGMO_UNLOCK) == MQConstants.MQGMO_UNLOCK) {
        if (jmsModule.isLoggingEnabled()) {
          jmsModule.log("mqGet:  MQGMO_UNLOCK not supported, returning MQRC_OPTIONS_ERROR");
        }
        assignErrorReason(MQConstants.MQRC_OPTIONS_ERROR);
        return false;
      }

      // Logical order
      if (logicalOrder) {
        if (jmsModule.isLoggingEnabled()) {
          jmsModule.log("mqGet:  Browsing in LOGICAL ORDER");
        }
        // Unless browsing from the first message, the browse must continue consistently
        if ((messageOptions & MQConstants.MQGMO_BROWSE_FIRST) != MQConstants.MQGMO_BROWSE_FIRST) {
          if ((browseMessageFlags & MQConstants.MQMF_MSG_IN_GROUP) != MQConstants.MQMF_MSG_IN_GROUP) {
            // Previous message was not in a group
            if ((matchOptions & 7) == 0) {
              if (jmsModule.isLoggingEnabled()) {
                jmsModule.log("mqGet:  Get Message Options' match options are not consistent for group browse, returning MQRC_INCONSISTENT_BROWSE");
              }
              assignErrorReason(MQConstants.MQRC_INCONSISTENT_BROWSE);
              return false;
            }
            if (md.getMessageSequenceNumber() != 1 || md.getOffset() != 0) {
              if (jmsModule.isLoggingEnabled()) {
                jmsModule.log("mqGet:  Message descriptor's msg sequence number and/or offset is not "
                    + "consistent for group browse, returning MQRC_INCONSISTENT_BROWSE");
              }
              assignErrorReason(MQConstants.MQRC_INCONSISTENT_BROWSE);
              return false;
            }
          } else {
            // In a group - make sure the group ID is consistent
            if (browseGroupId == null || "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".equals(browseGroupId) || !browseGroupId.equals(md.getGroupId())) {
              if (jmsModule.isLoggingEnabled()) {
                jmsModule.log("mqGet:  Message descriptor's group ID is not consistent for group browse, returning MQRC_INCONSISTENT_BROWSE");
              }
              assignErrorReason(MQConstants.MQRC_INCONSISTENT_BROWSE);
              return false;
            }
            if ((browseSequenceNumber + 1) != md.getMessageSequenceNumber() || md.getOffset() != 0) {
              if (jmsModule.isLoggingEnabled()) {
                jmsModule.log("mqGet:  Message descriptor's msg sequence number is not consistent for "
                    + "group browse, returning MQRC_INCONSISTENT_BROWSE");
              }
              assignErrorReason(MQConstants.MQRC_INCONSISTENT_BROWSE);
              return false;
            }
          }
        }
      }
    } else {// input
      // Open options
      if ((openOptions & 7) == 0) {
        if (jmsModule.isLoggingEnabled()) {
          jmsModule.log("mqGet:  This object is not open for input, returning MQRC_NOT_OPEN_FOR_INPUT");
        }
        assignErrorReason(MQConstants.MQRC_NOT_OPEN_FOR_INPUT);
        return false;
      }

      // Message under cursor option needs browse access
      if ((messageOptions & MQConstants.MQGMO_MSG_UNDER_CURSOR) == MQConstants.MQGMO_MSG_UNDER_CURSOR
          && (openOptions & MQConstants.MQOO_BROWSE) != MQConstants.MQOO_BROWSE) {
        if (jmsModule.isLoggingEnabled()) {
          jmsModule.log("mqGet:  Not open for BROWSE, returning MQRC_NOT_OPEN_FOR_BROWSE");
        }
        assignErrorReason(MQConstants.MQRC_NOT_OPEN_FOR_BROWSE);
        return false;
      }

      // Lock/Unlock options
      int getOptionsLockBits = 0x600;
      if ((messageOptions & getOptionsLockBits) != 0) {
        if (jmsModule.isLoggingEnabled()) {
          jmsModule.log("mqGet:  LOCK/UNLOCK not supported for INPUT, returning MQRC_OPTIONS_ERROR");
        }
        assignErrorReason(MQConstants.MQRC_OPTIONS_ERROR);
        return false;
      }

      // Logical order
      if (logicalOrder) {
        if (jmsModule.isLoggingEnabled()) {
          jmsModule.log("mqGet:  INPUT using LOGICAL ORDER");
        }
        // The same continuity rules as for a logical-order browse, but checked against the last
        // destructive get and with reason 2247 or 2241 instead of 2259.
        if ((mqGetMessageFlags & MQConstants.MQMF_MSG_IN_GROUP) != MQConstants.MQMF_MSG_IN_GROUP) {
          // Previous message was not in a group
          if ((matchOptions & 7) == 0) {
            if (jmsModule.isLoggingEnabled()) {
              jmsModule.log("mqGet:  Match options are incorrect for message in group, returning MQRC_MATCH_OPTIONS_ERROR");
            }
            assignErrorReason(MQConstants.MQRC_MATCH_OPTIONS_ERROR);
            return false;
          }
          if (md.getMessageSequenceNumber() != 1 || md.getOffset() != 0) {
            if (jmsModule.isLoggingEnabled()) {
              jmsModule.log("mqGet:  Message descriptor's msg sequence number and/or offset is not consistent for group, returning MQRC_INCOMPLETE_GROUP");
            }
            assignErrorReason(MQConstants.MQRC_INCOMPLETE_GROUP);
            return false;
          }
        } else {
          // In a group - make sure the group ID is consistent
          if (mqGetGroupId == null || "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".equals(mqGetGroupId) || !mqGetGroupId.equals(md.getGroupId())) {
            if (jmsModule.isLoggingEnabled()) {
              jmsModule.log("mqGet:  Message descriptor's group ID is not consistent for group, returning MQRC_INCOMPLETE_GROUP");
            }
            assignErrorReason(MQConstants.MQRC_INCOMPLETE_GROUP);
            return false;
          }
          if ((mqGetMessageSequenceNumber + 1) != md.getMessageSequenceNumber() || md.getOffset() != 0) {
            if (jmsModule.isLoggingEnabled()) {
              jmsModule.log("mqGet:  Message descriptor's msg sequence number is not consistent for "
                  + "group, returning MQRC_INCOMPLETE_GROUP");
            }
            assignErrorReason(MQConstants.MQRC_INCOMPLETE_GROUP);
            return false;
          }
        }
      } else if ((mqGetMessageFlags & MQConstants.MQMF_MSG_IN_GROUP) == MQConstants.MQMF_MSG_IN_GROUP) {
        if (jmsModule.isLoggingEnabled()) {
          jmsModule.log("mqGet:  <Warning> Message in group but logical order flag has been turned off (MQRC_INCOMPLETE_GROUP)");
        }
        assignWarningReason(MQConstants.MQRC_INCOMPLETE_GROUP);
      }
    }// if browse

    // Signals not supported
    if ((messageOptions & MQConstants.MQGMO_SET_SIGNAL) == MQConstants.MQGMO_SET_SIGNAL) {
      if (jmsModule.isLoggingEnabled()) {
        jmsModule.log("mqGet:  Signals not supported, returning MQRC_OPTIONS_ERROR");
      }
      assignErrorReason(MQConstants.MQRC_OPTIONS_ERROR);
      return false;
    }

    // Syncpoint if persistent not supported
    if ((messageOptions & MQConstants.MQGMO_SYNCPOINT_IF_PERSISTENT) == MQConstants.MQGMO_SYNCPOINT_IF_PERSISTENT) {
      if (jmsModule.isLoggingEnabled()) {
        jmsModule.log("mqGet:  MQGMO_SYNCPOINT_IF_PERSISTENT not supported, returning MQRC_OPTIONS_ERROR");
      }
      assignErrorReason(MQConstants.MQRC_OPTIONS_ERROR);
      return false;
    }

    // Backout skip not supported
    if ((messageOptions & MQConstants.MQGMO_MARK_SKIP_BACKOUT) == MQConstants.MQGMO_MARK_SKIP_BACKOUT) {
      if (jmsModule.isLoggingEnabled()) {
        jmsModule.log("mqGet:  MQGMO_MARK_SKIP_BACKOUT not supported, returning MQRC_OPTIONS_ERROR");
      }
      assignErrorReason(MQConstants.MQRC_OPTIONS_ERROR);
      return false;
    }

    // MQGMO_ALL_MSGS_AVAILABLE not supported
    if ((messageOptions & MQConstants.MQGMO_ALL_MSGS_AVAILABLE) == MQConstants.MQGMO_ALL_MSGS_AVAILABLE) {
      if (jmsModule.isLoggingEnabled()) {
        jmsModule.log("mqGet:  MQGMO_ALL_MSGS_AVAILABLE not supported, returning MQRC_OPTIONS_ERROR");
      }
      assignErrorReason(MQConstants.MQRC_OPTIONS_ERROR);
      return false;
    }
    // MQGMO_ALL_SEGMENTS_AVAILABLE not supported
    if ((messageOptions & MQConstants.MQGMO_ALL_SEGMENTS_AVAILABLE) == MQConstants.MQGMO_ALL_SEGMENTS_AVAILABLE) {
      if (jmsModule.isLoggingEnabled()) {
        jmsModule.log("mqGet:  MQGMO_ALL_SEGMENTS_AVAILABLE not supported, returning MQRC_OPTIONS_ERROR");
      }
      assignErrorReason(MQConstants.MQRC_OPTIONS_ERROR);
      return false;
    }

    // Offset and message token matching is not supported outside logical order
    if ((logicalOrder == false) && (matchOptions & MQConstants.MQMO_MATCH_OFFSET) == MQConstants.MQMO_MATCH_OFFSET) {
      if (jmsModule.isLoggingEnabled()) {
        jmsModule.log("mqGet:  MQMO_MATCH_OFFSET not supported, returning MQRC_MATCH_OPTIONS_ERROR");
      }
      assignErrorReason(MQConstants.MQRC_MATCH_OPTIONS_ERROR);
      return false;
    }
    if ((logicalOrder == false) && (matchOptions & MQConstants.MQMO_MATCH_MSG_TOKEN) == MQConstants.MQMO_MATCH_MSG_TOKEN) {
      if (jmsModule.isLoggingEnabled()) {
        jmsModule.log("mqGet:  MQMO_MATCH_MSG_TOKEN not supported, returning MQRC_MATCH_OPTIONS_ERROR");
      }
      assignErrorReason(MQConstants.MQRC_MATCH_OPTIONS_ERROR);
      return false;
    }

    return true;
  }

  /**
   * Validate the parameters specified for a put message operation
   */
  private boolean validatePutOptions(MQIMessageDescriptor md, MQIPutMessageOptions pmo) {
    int messageOptions = pmo.getOptions();
    if (jmsModule.isLoggingEnabled()) {
      jmsModule.log("mqPut:  PMO options=" + messageOptions);
    }

    // Open options
    if ((openOptions & MQConstants.MQOO_OUTPUT) == 0) {
      if (jmsModule.isLoggingEnabled()) {
        jmsModule.log("mqPut:  This object is not open for output, returning MQRC_NOT_OPEN_FOR_OUTPUT");
      }
      assignErrorReason(MQConstants.MQRC_NOT_OPEN_FOR_OUTPUT);
      return false;
    }

    // Distribution lists not supported
    int numberOfMessagesPresent = pmo.getNumberOfMessagesPresent();
    // Any nonzero count of distribution-list messages is rejected with 2154.
    if (numberOfMessagesPresent != 0) {
      if (jmsModule.isLoggingEnabled()) {
        jmsModule.log("mqPut:  Distribution lists are not supported. It is recommended");
        jmsModule.log("        that JMS providers support configuring destinations that");
        jmsModule.log("        represent a group.  This allows a client to reach all");
        jmsModule.log("        consumers with a single send, while insuring that groups");
        jmsModule.log("        are properly administrable.  (See JMS 1.1 reference");
        jmsModule.log("        specification - 10.1.7 Should JMS Provide a Send-to-List");
        jmsModule.log("        Mechanism?)");
      }
      assignErrorReason(MQConstants.MQRC_RECS_PRESENT_ERROR);
      return false;
    }

    boolean logicalOrder = ((messageOptions & MQConstants.MQPMO_LOGICAL_ORDER) == MQConstants.MQPMO_LOGICAL_ORDER);
    int msgFlags = md.getMessageFlags();
    if (logicalOrder == true) {
      // Message flags 2 and 4 mark a segment. Segmentation has no JMS counterpart, so 2249 is
      // returned.
      boolean markedSeg = (msgFlags & MQConstants.MQMF_LAST_SEGMENT) == MQConstants.MQMF_LAST_SEGMENT;
      boolean isSeg = markedSeg || ((msgFlags & MQConstants.MQMF_SEGMENT) == MQConstants.MQMF_SEGMENT);
      // Message segments
      if (isSeg == true) {
        if (jmsModule.isLoggingEnabled()) {
          jmsModule.log("mqPut:  Message segments are not supported (JMS limitation)");
        }
        assignErrorReason(MQConstants.MQRC_MSG_FLAGS_ERROR);
        return false;
      }
      boolean lastInGroup = (msgFlags & MQConstants.MQMF_LAST_MSG_IN_GROUP) == MQConstants.MQMF_LAST_MSG_IN_GROUP;
      boolean inGroup = lastInGroup || ((msgFlags & MQConstants.MQMF_MSG_IN_GROUP) == MQConstants.MQMF_MSG_IN_GROUP);
      // A message outside a group may not follow an unfinished group
      if (inGroup == false && (mqPutMessageFlags & MQConstants.MQMF_MSG_IN_GROUP) == MQConstants.MQMF_MSG_IN_GROUP) {
        if (jmsModule.isLoggingEnabled()) {
          jmsModule.log("mqPut:  Message descriptor's group ID is not consistent for group, returning MQRC_INCOMPLETE_GROUP");
        }
        assignErrorReason(MQConstants.MQRC_INCOMPLETE_GROUP);
        return false;
      }
    } else if ((mqPutMessageFlags & MQConstants.MQMF_MSG_IN_GROUP) == MQConstants.MQMF_MSG_IN_GROUP) {
      if (jmsModule.isLoggingEnabled()) {
        jmsModule.log("mqPut:  <Warning> Message in group but logical order flag has been turned off (MQRC_INCOMPLETE_GROUP)");
      }
      assignWarningReason(MQConstants.MQRC_INCOMPLETE_GROUP);
    }

    return true;
  }

  /**
   * Return the queue handle
   *
   * @return The queue handle
   */
  @Override
  public int getQueueHandle() {
    return this.queueHandle;
  }

  /**
   * Get a message
   *
   * @param md  The message descriptor
   * @param gmo  The get message options
   * @param data  A buffer in which to store the message, or null to indicate the request to simply
   *    get the properties
   * @return The message length, or -1 to indicate failure
   */
  @Override
  public int mqGet(MQIMessageDescriptor md, MQIGetMessageOptions gmo, byte[] data) {
    // Offset 0 with the full array length. A null buffer gets length 0, so only a zero-length
    // message can be copied without error.
    return mqGet(md, gmo, data, 0, (data == null ? 0 : data.length));
  }

  /**
   * Get a message
   *
   * @param md  The message descriptor to set
   * @param gmo  The get message options
   * @param data  A buffer in which to store the message
   * @param bufferLength  The number of bytes in the data buffer
   * @return The message length, or -1 to indicate failure
   */
  @Override
  public int mqGet(MQIMessageDescriptor md, MQIGetMessageOptions gmo, byte[] data, int bufferLength) {
    return mqGet(md, gmo, data, 0, bufferLength);
  }

  /**
   * Get a message
   *
   * @param md  The message descriptor to set
   * @param gmo  The get message options
   * @param data  A buffer in which to store the message, or null to indicate the request to simply
   *    get the properties
   * @param bufferOffset  The offset at which to begin loading data into the data buffer
   * @param bufferLength  The length to use for defining the size of the buffer being populated
   * @return The message length, or -1 to indicate failure
   */
  @Override
  public int mqGet(MQIMessageDescriptor md, MQIGetMessageOptions gmo, byte[] data, int bufferOffset, int bufferLength) {
    if (jmsModule.isLoggingEnabled()) {
      jmsModule.log("Called mqGet(messageDescriptor=" + md.toString() + ", messageOptions=" + gmo.toString() + ", buffer=, bufferLength=" + bufferLength + ")");
    }

    // Clears the previous call's outcome, so getResponse always describes this call only.
    response.assign(MQConstants.MQCC_OK, MQConstants.MQRC_NONE);

    // Check destination is defined
    if (destinationQ == null) {
      assignErrorReason(MQConstants.MQRC_HOBJ_ERROR);
      return -1;
    }

    // Check buffer length
    if (bufferLength < 0) {
      assignErrorReason(MQConstants.MQRC_BUFFER_LENGTH_ERROR);
      return -1;
    }

    // Get the get message options
    int messageOptions = gmo.getOptions();

    // Determine whether or not the message is received or browsed
    boolean browse = false;
    // Any of BROWSE_FIRST (0x10), BROWSE_NEXT (0x20) or BROWSE_MSG_UNDER_CURSOR (0x800) makes this
    // get a non-destructive browse.
    if ((messageOptions & 0x830) != 0) {
      browse = true;
    }

    if (jmsModule.isLoggingEnabled()) {
      jmsModule.log("mqGet:  Called with " + (browse ? "BROWSE" : "INPUT") + " option");
    }

    // Validate get options
    if (validateGetOptions(browse, md, gmo) == false) {
      return -1;
    }

    // Read message from the specified destination
    return getMessage(browse, md, gmo, data, bufferOffset, bufferLength);
  }

  /**
   * Put a message
   *
   * @param md  The message descriptor
   * @param pm  The put message options
   * @param data  A buffer to write to a message
   * @return A boolean indicating success
   */
  @Override
  public boolean mqPut(MQIMessageDescriptor md, MQIPutMessageOptions pm, byte[] data) {
    // A null buffer becomes length 0, so it produces an empty message body.
    return mqPut(md, pm, data, 0, (data == null ? 0 : data.length));
  }

  /**
   * Put a message
   *
   * @param md  The message descriptor
   * @param pm  The put message options
   * @param data  A buffer from which message data is to be copied
   * @param bufferLength  The number of bytes in the data buffer
   * @return a boolean indicating success
   */
  @Override
  public boolean mqPut(MQIMessageDescriptor md, MQIPutMessageOptions pm, byte[] data, int bufferLength) {
    return mqPut(md, pm, data, 0, bufferLength);
  }

  /**
   * Put a message
   *
   * @param md  The message descriptor
   * @param pm  The put message options
   * @param data  A buffer from which message data is to be copied
   * @param bufferOffset  The offset at which to begin unloading data from the data buffer
   * @param bufferLength  The length to use for defining the size of the buffer being populated
   * @return A boolean indicating success
   */
  @Override
  public boolean mqPut(MQIMessageDescriptor md, MQIPutMessageOptions pm, byte[] data, int bufferOffset, int bufferLength) {
    if (jmsModule.isLoggingEnabled()) {
      jmsModule.log("Called mqPut(messageDescriptor=" + md + ", messageOptions=" + pm + ", buffer)");
    }

    response.assign(MQConstants.MQCC_OK, MQConstants.MQRC_NONE);

    // Check destination is defined
    if (destinationQ == null) {
      assignErrorReason(MQConstants.MQRC_HOBJ_ERROR);
      return false;
    }

    // Check buffer length
    if (bufferLength < 0) {
      assignErrorReason(MQConstants.MQRC_BUFFER_LENGTH_ERROR);
      return false;
    }

    // Validate put options and corresponding current queue state
    if (validatePutOptions(md, pm) == false) {
      return false;
    }

    // Write message to the specified destination
    return putMessage(md, pm, data, bufferOffset, bufferLength);
  }

  /**
   * Inquire an attribute of a queue
   *
   * @param intAttrs  Array of integer attribute selectors
   * @param intAttrValues  Array of integer attribute values
   * @return A boolean indicating success
   */
  @Override
  public boolean mqInquire(int[] intAttrs, int[] intAttrValues, byte[] charAttrValues) {
    // Reset the response
    response.assign(MQConstants.MQCC_OK, MQConstants.MQRC_NONE);

    // Check destination is defined
    if (destinationQ == null) {
      assignErrorReason(MQConstants.MQRC_HOBJ_ERROR);
      return false;
    }

    // Queue inquire operations are not supported
    assignErrorReason(MQConstants.MQRC_NOT_OPEN_FOR_INQUIRE);
    return false;
  }

  /**
   * Set an attribute of a queue
   *
   * @param intAttrs  Array of integer attribute selectors
   * @param intAttrValues  Array of integer attribute values
   * @return A boolean indicating success
   */
  @Override
  public boolean mqSet(int[] intAttrs, int[] intAttrValues, byte[] charAttrValues) {
    // Reset the response
    response.assign(MQConstants.MQCC_OK, MQConstants.MQRC_NONE);

    // Check destination is defined
    if (destinationQ == null) {
      assignErrorReason(MQConstants.MQRC_HOBJ_ERROR);
      return false;
    }

    // Queue set operations are not supported
    assignErrorReason(MQConstants.MQRC_NOT_OPEN_FOR_SET);
    return false;
  }

  /**
   * Close the queue
   *
   * @param closeOptions  The close options (no effect)
   * @return A boolean indicating success
   */
  @Override
  public boolean mqClose(int closeOptions) {
    // Reset the response
    response.assign(MQConstants.MQCC_OK, MQConstants.MQRC_NONE);

    if (jmsModule.isLoggingEnabled()) {
      jmsModule.log("Called mqClose(closeOptions=" + closeOptions + ")");
    }

    // Check destination is defined
    if (destinationQ == null) {
      assignErrorReason(MQConstants.MQRC_HOBJ_ERROR);
      return false;
    }

    // Check for incomplete group condition
    if ((openOptions & MQConstants.MQOO_OUTPUT) != 0) {
      if ((mqPutMessageFlags & MQConstants.MQMF_MSG_IN_GROUP) == MQConstants.MQMF_MSG_IN_GROUP) {
        assignWarningReason(MQConstants.MQRC_INCOMPLETE_GROUP);
      }
    } else if (((openOptions & 7) != 0)
        && (mqGetMessageFlags & MQConstants.MQMF_MSG_IN_GROUP) == MQConstants.MQMF_MSG_IN_GROUP) {
      assignWarningReason(MQConstants.MQRC_INCOMPLETE_GROUP);
    }

    // The first close that throws skips the remaining closes. The error is recorded in response,
    // and that stops the handle from being released below.
    try {
      // Close the JMS producer, consumer and browser
      if (currentProducer != null) {
        currentProducer.close();
      }
      if (currentConsumer != null) {
        currentConsumer.close();
      }
      if (currentBrowser != null) {
        currentBrowser.close();
      }
    } catch (JMSException jmsex) {
      if (jmsModule.isLoggingEnabled()) {
        jmsModule.log("mqClose:  An exception occurred, e=");
      }
      jmsModule.convertJMSExceptionToResponseCodes(response, jmsex);
    } catch (Throwable t) {
      if (jmsModule.isLoggingEnabled()) {
        jmsModule.log("mqClose:  An unexpected error occurred:");
        jmsModule.logException(t);
      }
      response.assign(MQConstants.MQCC_FAILED, MQConstants.MQRC_UNEXPECTED_ERROR);
    }

    // On an error the fields are kept and the handle stays registered, so the close can be tried
    // again.
    if (response.setError()) {
      return false;
    }

    // On success, release the queue handle
    JMSConnection jmsCon = (JMSConnection) MQIConnectionManagerAbstract.getInstance().getExistingConnection(connectionId);
    jmsCon.removeFromOpened(queueHandle);

    // Clear fields
    currentProducer = null;
    currentConsumer = null;
    currentBrowser = null;
    // With destinationQ null, every later call on this entity fails with 2019.
    destinationQ = null;

    if (jmsModule.isLoggingEnabled()) {
      jmsModule.log("mqClose:  Close was successful");
    }

    return true;
  }

  /**
   * Access the response code most recently returned from a access method on this class
   *
   * @return the associated response object
   */
  @Override
  public MQIResponse getResponse() {
    // A clone is returned, so callers cannot change the entity's own response.
    return (MQIResponse) response.clone();
  }

  /**
   * Returns true if the last mqGet read a TextMessage
   *
   * @return whether the last mqGet operation read a text message
   */
  @Override
  public boolean isLastMqGetMessageTextType() {
    return lastMqGetMessageTextType;
  }

  /**
   * Records whether a text message was read in during the last mqGet operation
   *
   * @param firstTextMessage The value to set
   */
  private void setLastMqGetMessageTextType(boolean firstTextMessage) {
    this.lastMqGetMessageTextType = firstTextMessage;
  }
}
