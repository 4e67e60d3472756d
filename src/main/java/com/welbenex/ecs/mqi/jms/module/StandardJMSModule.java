package com.welbenex.ecs.mqi.jms.module;

import com.welbenex.ecs.mqi.api.MQIChannelDefinition;
import com.welbenex.ecs.mqi.api.MQIConnectOptions;
import com.welbenex.ecs.mqi.api.MQIGetMessageOptions;
import com.welbenex.ecs.mqi.api.MQIMessageDescriptor;
import com.welbenex.ecs.mqi.api.MQIObjectDescriptor;
import com.welbenex.ecs.mqi.api.MQIPutMessageOptions;
import com.welbenex.ecs.mqi.api.MQIResponse;
import com.ibm.mq.constants.MQConstants;

import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.DeliveryMode;
import jakarta.jms.Destination;
import jakarta.jms.InvalidDestinationException;
import jakarta.jms.JMSException;
import jakarta.jms.JMSSecurityException;
import jakarta.jms.Message;
import jakarta.jms.Queue;
import jakarta.jms.QueueConnectionFactory;
import jakarta.jms.QueueSession;
import jakarta.jms.ResourceAllocationException;
import jakarta.jms.Session;
import jakarta.jms.TemporaryQueue;
import jakarta.jms.Topic;
import jakarta.jms.TopicConnectionFactory;
import jakarta.jms.TopicSession;
import jakarta.jms.TransactionInProgressException;
import jakarta.jms.TransactionRolledBackException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.InsufficientResourcesException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.NamingSecurityException;
import javax.naming.ServiceUnavailableException;

/**
 * Subclass of AbstractJMSModule where JNDI does not need any additional special processing
 */
public class StandardJMSModule extends AbstractJMSModule {
	// Holds JNDI naming context
	private Context namingContext = null;

	// Holds connection factory
	private ConnectionFactory conFactory = null;

	// Holds name of last connection factory used by the connect command
	private String lastConnectionFactoryName = null;

	// Names to unbind when the naming context is closed
	private ArrayList<String> unboundNames = null;

	// Indicates a connection error occurred
	private boolean connectionError = false;

	/**
	 * This method initializes the naming context.
	 */
	public boolean initNamingContext() throws NamingException {

		if (isLoggingEnabled()) {
			log("Attempting to initialize JNDI initial context object with properties from properties file");
		}

		try {
			namingContext = new InitialContext(getConfigProperties());

			if (isLoggingEnabled()) {
				log("JNDI Context connected to "
						+ namingContext.getEnvironment().get(Context.PROVIDER_URL));
			}

			return true;
		} catch (Throwable t) {
			if (isLoggingEnabled()) {
				log("A problem occurred initializing context, t=" + t);
			}
		}

		return false;
	}

	/**
	 * This method looks up in the connection factory from the JNDI context
	 */
	public ConnectionFactory lookupConnectionFactoryFromContext(
			String connectionFactoryName) throws NamingException {

		if (isLoggingEnabled()) {
			log("Looking up connection factory using '" + connectionFactoryName
					+ "'");
		}

		Object factoryObject = lookupFromRootAndSubcontext(connectionFactoryName);

		if (isLoggingEnabled()) {
			log("Result of lookup='" + factoryObject + "'");

			if (factoryObject != null) {
				log("factoryObject=" + factoryObject.getClass().getName());
			}

			else {
				log("factoryObject is null");
			}
		}

		if (!(factoryObject instanceof ConnectionFactory)) {
			return null;
		}

		return (ConnectionFactory) factoryObject;
	}

	/**
	 * This method looks up an object from JNDI first in the root context and then in the sub-context
	 */
	private Object lookupFromRootAndSubcontext(String objectName)
			throws NamingException {
		try {
			return namingContext.lookup(objectName);
		} catch (NameNotFoundException e) {
			// Swallow not found exception here
		}

		if (isLoggingEnabled()) {
			log("Not found in root context.");
		}

		if (isLoggingEnabled()) {
			log("Looking up using 'java:comp/env/" + objectName + "'");
		}

		Context namingSubContext = (Context) namingContext
				.lookup("java:comp/env");

		return namingSubContext.lookup(objectName);
	}

	/**
	 * This method looks up the destination from the JNDI context
	 */
	public Destination lookupDestinationFromContext(String dest)
			throws NamingException {
		if (isLoggingEnabled()) {
			log("Looking up destination using '" + dest + "'");
		}

		Object obj = lookupFromRootAndSubcontext(dest);

		if (isLoggingEnabled()) {
			log("Result of lookup='" + obj + "'");
		}

		if (!(obj instanceof Destination)) {
			return null;
		}

		return (Destination) obj;
	}

	/**
	 * This method creates a connection
	 */
	private Connection createConnection(ConnectionFactory connectionfactory,
			String userid, String pass) throws JMSException {
		if (!connectionError) {
			try {
				return connectionfactory.createConnection(userid, pass);
			} catch (LinkageError linkageerror) {
				connectionError = true;
			}
		}
		if (connectionfactory instanceof QueueConnectionFactory) {
			return ((QueueConnectionFactory) connectionfactory)
					.createQueueConnection(userid, pass);
		}
		if (connectionfactory instanceof TopicConnectionFactory) {
			return ((TopicConnectionFactory) connectionfactory)
					.createTopicConnection(userid, pass);
		} else {
			return null;
		}
	}

	private Connection createConnection(ConnectionFactory connectionfactory)
			throws JMSException {
		if (!connectionError) {
			try {
				return connectionfactory.createConnection();
			} catch (LinkageError linkageerror) {
				connectionError = true;
			}
		}
		if (connectionfactory instanceof QueueConnectionFactory) {
			return ((QueueConnectionFactory) connectionfactory)
					.createQueueConnection();
		}
		if (connectionfactory instanceof TopicConnectionFactory) {
			return ((TopicConnectionFactory) connectionfactory)
					.createTopicConnection();
		} else {
			return null;
		}
	}

	/**
	 * This method uses several techniques to obtain the destination
	 */
	private Destination lookupDestination(Session session, String queueManagerName, String queueName, String dunamicQueueName) throws NamingException, JMSException {

		if (queueName != null) {
			queueName = queueName.replace((char) 0, ' ').trim();

			if (queueName.length() == 0) {
				queueName = null;
			}
		}

		if (queueManagerName != null) {
			queueManagerName = queueManagerName.replace((char) 0, ' ').trim();

			if (queueManagerName.length() == 0) {
				queueManagerName = null;
			}
		}

		if (queueManagerName == null) {
			queueManagerName = defaultQueueManagerName(conFactory);
		}

		if (isLoggingEnabled()) {
			log("Attempting to get destination object, queueManagerName='"
					+ queueManagerName + "', queueName='" + queueName + "'");
		}

		String destinationLookupName = null;

		// 1. Try to lookup destination name dynamically:
		// Check for property: com.welbenex.ecs.mqi.jms.Destination.<sqMgrName>.<queueName>
		if ((queueManagerName != null) && (queueName != null)) {
			destinationLookupName = getPropValue("com.welbenex.ecs.mqi.jms.Destination."
					+ queueManagerName + "." + queueName);
		}
		// 2. If it doesn't exist, now try to lookup destination:
		// Check for property: com.welbenex.ecs.mqi.jms.Destination.<queueName>
		if (destinationLookupName == null) {
			if (queueName != null) {
				destinationLookupName = getPropValue("com.welbenex.ecs.mqi.jms.Destination."
						+ queueName);
			}

			// 3. Try to lookup destination name with default name:
			// Check for property: com.welbenex.ecs.mqi.jms.Destination
			if (destinationLookupName == null) {
				destinationLookupName = getPropValue("com.welbenex.ecs.mqi.jms.Destination");
			}
		}

		// Look up the JMS destination object - first try the JNDI object lookup, if it exists
		NamingException namingexception = null;
		Destination destination = null;

		try {
			if (destinationLookupName != null) {
				destination = lookupDestinationFromContext(destinationLookupName
						.toString());
			}
		} catch (NamingException ex) {
			// Save the exception, we'll throw it if everything else fails

			namingexception = ex;
		}

		if (destination == null) {
			// If the object is not found, then give the third-party a chance to modify our search name or provide their own object
			Destination destination1 = null;

			if (destinationLookupName != null) {
				// We had general destination property
				destination1 = lookupDestinationVendorSpecific(session,
						queueManagerName, destinationLookupName);
			} else {
				// Otherwise, just use queue name
				destination1 = lookupDestinationVendorSpecific(session,
						queueManagerName, queueName);
			}

			if (destination1 != null) {
				return destination1;
			}

			// Nothing found, throw back the exception (needed because the actual lookup handles not found condition when an exception occurred)
			if (namingexception != null) {
				throw namingexception;
			}
		}

		return destination;
	}

	/**
	 * This method initialize the connection factory for use.
	 */
	protected ConnectionFactory fInitConnectionFactory(
			String connectionFactoryName) throws NamingException {

		// Determine if connection factory object is already initialized
		if (conFactory != null) // yes
		{
			if (lastConnectionFactoryName == null) {
				if (connectionFactoryName == null) {
					return conFactory; // yes, return existing connection factory
				}
			}
			// Compare connection factory names
			else if (lastConnectionFactoryName
					.equals(connectionFactoryName)) {
				return conFactory; // yes, return existing connection factory
			}
		}

		// No, try to initialize our context
		if (namingContext == null) {
			if (initNamingContext() == false) {
				return null; // Couldn't initialize context
			}
		}

		String connectionFactoryLookupName = null;

		// Has a specific connection factory been specified?
		if (connectionFactoryName != null) {
			// Yes, look for connection factory name using the queue manager name
			connectionFactoryLookupName = getPropValue("com.welbenex.ecs.mqi.jms.ConnectionFactory."
					+ connectionFactoryName);
		}

		// Look for connection factory name as a single name
		if (connectionFactoryLookupName == null) {
			connectionFactoryLookupName = getPropValue("com.welbenex.ecs.mqi.jms.ConnectionFactory");

			if (connectionFactoryLookupName == null) {
				if (isLoggingEnabled()) {
					log("Problem encountered:  Connection factory property (com.welbenex.ecs.mqi.jms.ConnectionFactory=<value>) is not set in properties file");
				}

				return null; // Not found, return
			} else {
				// Save queue manager name
				lastConnectionFactoryName = null;
			}
		} else {
			// Save queue manager name
			lastConnectionFactoryName = connectionFactoryName;
		}

		if (isLoggingEnabled()) {
			log("Looking up connection factory from context:  "
							+ connectionFactoryLookupName.toString());
		}

		// Look up connection factory in the naming context and return the value (null if lookup not found)
		conFactory = lookupConnectionFactoryFromContext(connectionFactoryLookupName.toString());

		if (conFactory == null) {
			if (isLoggingEnabled()) {
				log("Problem encountered:  Connection factory could not be obtained");
			}
		}

		return conFactory;
	}

	protected String resolveQueueName(Destination destination, String queueName)
			throws JMSException {
		// The default implementation looks for queue or topic name, but included so that it may be vendor overridden
		if (destination instanceof Queue) {
			return ((Queue) destination).getQueueName();
		}

		if (destination instanceof Topic) {
			return ((Topic) destination).getTopicName();
		}

		return queueName;
	}

	protected String resolveQueueManagerName(Destination destination,
			String queueManagerName) throws JMSException {
		// The default implementation does nothing, but included so that it may be vendor overridden
		return queueManagerName;
	}

	protected Destination lookupDestinationVendorSpecific(Session session, String queueManagerName, String destinationName) {

		Object o = null;

		try {
			// A provider's session class may be both; a queue session (as JMSConnection makes
			// first) names a queue.
			if (session instanceof TopicSession && !(session instanceof QueueSession)) {
				o = session.createTopic(destinationName);
			} else {
				o = session.createQueue(destinationName);
			}
		} catch (JMSException jmsexception) {
			if (isLoggingEnabled()) {
				log("Exception occurred lookingup vendor specific '"
						+ destinationName + "' queue");
				logException(jmsexception);
			}
		}

		return (Destination) o;
	}

	protected String defaultQueueManagerName(
			ConnectionFactory connectionfactory) {
		// Do nothing, but included so that it may be vendor overridden
		return null;
	}

	@Override
	public Connection obtainConnection(String queueManagerName,
			MQIConnectOptions conOptions) throws NamingException, JMSException {
		// Initialize connectionFactory to communicate with queue manager
		ConnectionFactory connectionfactory = fInitConnectionFactory(queueManagerName);

		if (connectionfactory == null) {
			throw new JMSException("Unable to initialize connection factory for "
					+ queueManagerName);
		}

		String conUserid = null;
		String conPassword = null;

		// Check to see if connection options have user id and password
		if (conOptions != null) {
			MQIChannelDefinition channelDefinition = conOptions.getChannelDefinition();

			// Does this have any channel definition info
			if (channelDefinition != null) {
				// Yes, has it provided connection user id and password?
				int channelType = channelDefinition.getChannelType();

				// Client connection channel
				if (channelType == MQConstants.MQCHT_CLNTCONN) {
					// Yes, get connection user id
					conUserid = channelDefinition.getMcaUserIdentifier();

					if (conUserid != null) {
						conUserid = conUserid.replace((char) 0, ' ').trim();
					}

					// Get password
					conPassword = channelDefinition.getPassword();

					int passwordLength = 0;

					if (conPassword != null) {
						conPassword = conPassword.replace((char) 0, ' ').trim();
						passwordLength = conPassword.length();
					}

					if (isLoggingEnabled()) {
						log("Channel data type is client connection, userId='"
								+ conUserid + "', password exists? "
								+ (passwordLength > 0 ? "Yes" : ""));
					}
				}
			}
		} else {
			conUserid = getPropValue("com.welbenex.ecs.mqi.jms.UserID."
					+ queueManagerName);

			if (conUserid == null) {
				conUserid = getPropValue("com.welbenex.ecs.mqi.jms.UserID");
			}

			// Get password by queue manager name first
			conPassword = getPropValue("com.welbenex.ecs.mqi.jms.Password."
					+ queueManagerName);

			// If not found, then try single name
			if (conPassword == null) {
				conPassword = getPropValue("com.welbenex.ecs.mqi.jms.Password");
			}
		}

		// Attempt to get a connection from factory
		Connection connection = null;

		// Was a user id set?
		if ((conUserid != null) && (conUserid.length() > 0)) { // yes
			if (isLoggingEnabled()) {
				log("Creating connection using connection factory (using userId/password method): "
						+ String.valueOf(connectionfactory.getClass())
						+ " UserId: "
						+ conUserid
						+ " Password: " + "********");
			}

			connection = createConnection(connectionfactory, conUserid,
					conPassword);
		} else {
			if (isLoggingEnabled()) {
					log("Creating connection using connection factory: "
							+ String.valueOf(connectionfactory.getClass()));
			}

			connection = createConnection(connectionfactory);
		}

		if (isLoggingEnabled()) {

			if (connection != null) {
				log("Connection="
						+ String.valueOf(connection.getClass()));
			} else {
				log("Connection returned from connection factory is null");
			}
		}

		return connection;
	}

	@Override
	public Destination obtainDestination(Session session, MQIObjectDescriptor destinationDescriptor) throws NamingException, JMSException {
		String queueName = destinationDescriptor.getObjectName();
		String queueManagerName = destinationDescriptor.getQueueManagerName();
		String dunamicQueueName = destinationDescriptor.getDynamicQueueName();

		// Attempt to get destination object
		Destination destination = lookupDestination(session, queueManagerName, queueName, dunamicQueueName);

		// Save off queue name and queue manager name for possible use later
		if (destination != null) {
			// Resolve and save the queue name
			destinationDescriptor.setResolvedQueueName(resolveQueueName(destination, queueName));

			// Resolve and save the queque manager name
			destinationDescriptor.setResolvedQueueManagerName(resolveQueueManagerName(destination, queueManagerName));

			// If this is a temporary queue, then associate the object name,
			// should we be needing it later for something
			if (destination instanceof TemporaryQueue) {
				destinationDescriptor.setObjectName(destinationDescriptor.getResolvedQueueName());
				destinationDescriptor.setQueueManagerName(destinationDescriptor.getResolvedQueueManagerName());
			}

			if (isLoggingEnabled()) {
				log("Set object descriptor's resolved queue name to '"
						+ destinationDescriptor.getResolvedQueueName() + "'");

				log("Set object descriptor's resolved queue manager name to '"
						+ destinationDescriptor
								.getResolvedQueueManagerName()
						+ "'");
			}
		}

		return destination;
	}

	/**
	 * This method is a hook for subclasses to return the correct charset for an mqget
	 */
	@Override
	public void specifyMqgetCharset(Destination jmsdestination, MQIMessageDescriptor mqiMessageDescriptor, MQIGetMessageOptions mqiGetMessageOptions) throws JMSException {
		// The default implementation does nothing
	}

	/**
	 * This method is a hook for subclasses to return the correct charset and encoding for an mqput
	 */
	@Override
	public void specifyMqputCharset(Destination jmsdestination, MQIMessageDescriptor mqiMessageDescriptor, MQIPutMessageOptions mqiPutMessageOptions) throws JMSException {
		// The default implementation does nothing
	}

	/**
	 * This returns a pre-set message descriptor after reading a message, so JMS vendors may override to set correct values
	 */
	@Override
	public void populateMessageDescriptor(MQIGetMessageOptions getOptions, Message message, MQIMessageDescriptor messageDescriptor) throws JMSException {

		//
		// Set the delivery mode
		//
		int deliveryMode = message.getJMSDeliveryMode();

		if (deliveryMode == DeliveryMode.PERSISTENT) {
			if (isLoggingEnabled()) {
				log("Setting message descriptor's persistence property to persistent");
			}

			messageDescriptor.setPersistence(MQConstants.MQPER_PERSISTENT);
		} else if (deliveryMode == DeliveryMode.NON_PERSISTENT) {
			if (isLoggingEnabled()) {
				log("Setting message descriptor's persistence property to non-persistent");
			}

			messageDescriptor.setPersistence(MQConstants.MQPER_NOT_PERSISTENT);
		} else {
			messageDescriptor.setPersistence(2);
		}

		//
		// Set the expiry time.
		//
		long expiration = message.getJMSExpiration();
		if ((expiration > 0) && (expiration <= Integer.MAX_VALUE)) {
			int expirySeconds = (int) expiration / 10;

			if (isLoggingEnabled()) {
				log("Setting message descriptor's expiry property to "
						+ expirySeconds + " centiseconds");
			}

			messageDescriptor.setExpiry(expirySeconds);
		} else {
			if (isLoggingEnabled()) {
				log("Setting message descriptor's expiry property to unlimited");
			}

			// Unlimited expiry
			messageDescriptor.setExpiry(MQConstants.MQEI_UNLIMITED);
		}

		//
		// Set the priority
		//
		int priority = message.getJMSPriority();

		if (isLoggingEnabled()) {
			log("Setting message descriptor's priority property to "
					+ priority);
		}

		messageDescriptor.setPriority(priority);

		//
		// Set the message id
		//
		String msgId = message.getJMSMessageID();

		if (msgId != null) {
			if (msgId.startsWith("")) {
				String convertedMsgId = converFromHexString(msgId.substring(3));

				if (convertedMsgId != null) {
					if (isLoggingEnabled()) {
						log("Setting message descriptor's message id property to '"
								+ convertedMsgId
								+ ""
								+ msgId
								+ "')");
					}

					messageDescriptor.setMessageId(convertedMsgId);
				} else {
					messageDescriptor.setMessageId("");
				}
			} else {
				messageDescriptor.setMessageId("");
			}
		} else {
			messageDescriptor.setMessageId("");
		}

		//
		// Set the put Date and time
		//
		long timestamp = message.getJMSTimestamp();

		Date date = new Date(timestamp);
		TimeZone timezone = TimeZone.getTimeZone("GMT");

		// Format the date
		SimpleDateFormat dateFormat = new SimpleDateFormat("");
		dateFormat.setTimeZone(timezone);

		String putDate = dateFormat.format(date);
		if (isLoggingEnabled()) {
			log("Setting message descriptor's 'put date' property to '"
					+ putDate + "' (jms timestamp=" + timestamp + ")");
		}

		messageDescriptor.setPutDate(putDate);

		// Format the time
		dateFormat = new SimpleDateFormat("");
		dateFormat.setTimeZone(timezone);

		String putTime = dateFormat.format(date);
		putTime = putTime.substring(0, 8);

		if (isLoggingEnabled()) {
			log("Setting message descriptor's 'put time' property to '"
					+ putTime + "' (jms timestamp=" + timestamp + ")");
		}

		messageDescriptor.etPutTime(putTime);

		//
		// Set the correlation id
		//
		String corrId = message.getJMSCorrelationID();

		if (corrId != null) {
			// Does it have a custom MQ correlation id?
			if (corrId.startsWith("")) {
				// strip off our custom prefix to determine if it really has an MQ correlation id
				String convertedCorrId = converFromHexString(corrId.substring(3));

				if (convertedCorrId != null) {
					if (isLoggingEnabled()) {
						log("Setting message descriptor's correlation id property to '"
								+ convertedCorrId
								+ ""
								+ corrId
								+ "')");
					}

					messageDescriptor.setCorrelationId(convertedCorrId);
				} else {
					messageDescriptor
							.setCorrelationId("");
				}
			}
			// Is it a custom JMS correlation id?
			else {
				String shortId = convertToShortId(corrId);

				if (shortId != null) {
					StringBuffer s1 = new StringBuffer();

					int j = shortId.length();

					if (j <= 24) {
						s1.append(shortId);
					} else {
						s1.append(shortId.substring(0,
								24));
					}

					// Ensure buffer is 24 characters long
					s1.setLength(24);

					if (isLoggingEnabled()) {
						log("Setting message descriptor's correlation id property to '"
								+ s1
								+ ""
								+ corrId
								+ "')");
					}

					messageDescriptor.setCorrelationId(s1.toString());
				} else {
					messageDescriptor
							.setCorrelationId("");
				}
			}
		} else {
			messageDescriptor
					.setCorrelationId("");
		}

		//
		// Set name and queue manager if it's a reply to Q or topic
		//
		Destination jmsReplyToQueue = message.getJMSReplyTo();

		if (jmsReplyToQueue instanceof Queue) {

			// Retrieve the queue name first
			String queueName = resolveQueueName(jmsReplyToQueue,
					((Queue) jmsReplyToQueue).getQueueName());

			// Retrieve the queue manager name next
			String queueManagerName = resolveQueueManagerName(jmsReplyToQueue,
					null);

			if (isLoggingEnabled()) {
				log("Setting message descriptor's replyToQueue to '" + queueName
						+ "' and replyToQueueManager to '" + queueManagerName
						+ "'");
			}

			messageDescriptor.setReplyToQueueName(queueName);
			messageDescriptor.setReplyToQueueManagerName(queueManagerName);
		} else if (jmsReplyToQueue instanceof Topic) {
			// Retrieve the queue name first
			String queueName = resolveQueueName(jmsReplyToQueue,
					((Topic) jmsReplyToQueue).getTopicName());

			// Retrieve the queue manager name next
			String queueManagerName = resolveQueueManagerName(jmsReplyToQueue,
					null);

			if (isLoggingEnabled()) {
				log("Setting message descriptor's replyToQueue to '" + queueName
						+ "' and replyToQueueManager to '" + queueManagerName
						+ "'");
			}

			messageDescriptor.setReplyToQueueName(queueName);
			messageDescriptor.setReplyToQueueManagerName(queueManagerName);
		}

		//
		// Set the user id
		//
		String userId = message.getStringProperty("");

		if (isLoggingEnabled()) {
			log("Setting message descriptor's user id property to '" + userId
					+ "'");
		}

		messageDescriptor.setUserId(userId);

		//
		// Set the put application name
		//
		String appId = message.getStringProperty("");

		if (isLoggingEnabled()) {
			log("Setting message descriptor's putApplName property to '" + appId
					+ "'");
		}

		messageDescriptor.setPutApplicationName(appId);

		//
		// Set the backout count from the delivery count, unless any of these get options is set
		//
		char browseOptions = '\u0830';

		if ((getOptions.getOptions() & browseOptions) == 0) {
			String deliveryCount = message.getStringProperty("JMSXDeliveryCount");

			if (deliveryCount != null) {
				try {
					if (isLoggingEnabled()) {
						log("Setting message descriptor's backout count to '"
								+ deliveryCount + "'");
					}

					messageDescriptor.setBackoutCount(Integer.parseInt(deliveryCount));
				} catch (NumberFormatException numberformatexception) {
				}
			} else {
				// Set backout count
				messageDescriptor.setBackoutCount(0);
			}
		} else {
			// Set backout count
			messageDescriptor.setBackoutCount(0);
		}

		// Capture flags to set (the in-group flag is added below if applicable)
		int messageFlags = 0;

		// Group properties are only handled for non-topic destinations
		if (!(message.getJMSDestination() instanceof Topic)) {
			//
			// Set the group id
			//
			String groupId = message.getStringProperty("");

			if (groupId != null) {
				// Does it have a custom MQ group id?
				if (groupId.startsWith("")) {
					// strip off our custom prefix to determine the MQ group id
					String convertedGroupId = converFromHexString(groupId.substring(3));

					if (convertedGroupId != null) {
						if (isLoggingEnabled()) {
							log("Setting message descriptor's group id property to '"
											+ convertedGroupId
											+ ""
											+ groupId
											+ "')");
						}

						messageDescriptor.setGroupId(convertedGroupId);
					} else {
						messageDescriptor
								.setGroupId("");
					}
				}
				// Is it a custom JMS group id?
				else {
					String shortGroupId = convertToShortId(groupId);

					if (shortGroupId != null) {
						StringBuffer s1 = new StringBuffer();

						int j = shortGroupId.length();

						if (j <= 24) {
							s1.append(shortGroupId);
						} else {
							s1.append(shortGroupId.substring(0,
									24));
						}

						// Ensure buffer is 24 characters long
						s1.setLength(24);

						if (isLoggingEnabled()) {
							log("Setting message descriptor's group id property to '"
									+ s1
									+ ""
									+ groupId
									+ "')");
						}

						messageDescriptor.setGroupId(s1.toString());

						// Update our message flags
						if (isLoggingEnabled()) {
							log("Updating message flags to include MQMF_MSG_IN_GROUP");
						}

						messageFlags |= MQConstants.MQMF_MSG_IN_GROUP;
					} else {
						messageDescriptor
								.setGroupId("");
					}
				}
			} else {
				messageDescriptor
						.setGroupId("");
			}

			//
			// Set the message sequence number
			//
			String groupNum = message.getStringProperty("JMSXGroupSeq");

			if (groupNum != null && Integer.parseInt(groupNum) > 0) {
				try {
					if (isLoggingEnabled()) {
						log("Setting message descriptor's message sequence number property to '"
								+ groupNum + "'");
					}

					messageDescriptor.setMessageSequenceNumber(Integer
							.parseInt(groupNum));

					// Update our message flags
					if (isLoggingEnabled()) {
						log("Updating message flags to include MQMF_MSG_IN_GROUP");
					}

					messageFlags |= MQConstants.MQMF_MSG_IN_GROUP;
				} catch (NumberFormatException numberformatexception1) {
					if (isLoggingEnabled()) {
						log("A number format exception happened while setting message descriptor's message sequence number property, e=");
						logException(numberformatexception1);
					}
				}
			} else {
				// Default sequence number
				messageDescriptor.setMessageSequenceNumber(1);
			}
		}

		messageDescriptor.setMessageFlags(messageFlags);
	}

	/**
	 * This method returns preset message options before performing an MQPUT - so JMS vendors may need to override for other formats
	 */
	@Override
	public void populateMessageOptionsBeforePut(Session session, MQIPutMessageOptions putOptions, MQIMessageDescriptor messageDescriptor, Message message) throws JMSException {
		// See if application wants us to preserve or set message id on behalf
		// of the application
		int options = putOptions.getOptions();

		if (isLoggingEnabled()) {
			log("ad1.getOptions() = '" + options + "'");
		}

		String newId = messageDescriptor.getMessageId();

		if (isLoggingEnabled()) {
			log("w1.getMessageId() = '" + newId + "'");
		}

		// If an id was passed in and no new message id was requested, set it
		if ((newId != null) && !"0".equals(newId) && !"".equals(newId)) {
			if ((options & MQConstants.MQPMO_NEW_MSG_ID) == 0) {
				if (isLoggingEnabled()) {
					log("Setting message's message id property to '"
							+ newId + "'");
				}

				// Literal selection stores the id as is, otherwise it is stored hex encoded
				if (isLiteralSelector()) {
					message.setJMSMessageID(newId);
				} else {
					message.setJMSMessageID("" + converToHexString(newId));
				}
			}
		}

		// See if application wants us to preserve or set correlation id on
		// behalf of the application
		String newCorrId = messageDescriptor.getCorrelationId();

		if (isLoggingEnabled()) {
			log("w1.getCorrelationId() = '" + newCorrId + "'");
		}

		// If an id was passed in, set it
		if ((newCorrId != null) && !"0".equals(newCorrId)
				&& !"".equals(newCorrId)) {
			if (isLoggingEnabled()) {
				log("Setting message's correlation id property to '"
						+ newCorrId + "'");
			}

			// Literal selection stores the id as is, otherwise it is stored hex encoded
			if (isLiteralSelector()) {
				message.setJMSCorrelationID(newCorrId);
			} else {
				message.setJMSCorrelationID("" + converToHexString(newCorrId));
			}
		}

		//
		// See if application wants us to set the reply to queue
		//
		try {
			// Set the reply to queue and queue manager, if applicable
			String queueName = messageDescriptor.getReplyToQueueName();
			String queueManagerName = messageDescriptor
					.getReplyToQueueManagerName();

			// If user passed in a queue name
			if ((queueName != null) && (queueName.trim().length() > 0)) {
				if (isLoggingEnabled()) {
					log("Reply to queue name='" + queueName
							+ "', queueManagerName=" + queueManagerName);
				}

				// Retrieve the queue
				Destination destination = lookupDestination(session,
						queueManagerName, queueName, null);

				if (destination != null) {
					if (isLoggingEnabled())
					{
						log("Setting message's reply to queue property to '"
								+ destination + "'");
					}

					message.setJMSReplyTo(destination);
				}
			}
		} catch (NamingException namingexception1) {
			if (isLoggingEnabled()) {
				log("Could not get message's reply to queue, e=");
				logException(namingexception1);
			}
		}

		//
		// Set the group id and sequence number
		//
		int messageFlags = messageDescriptor.getMessageFlags();

		// Set group id if we really need it (last message in group or message in group)
		boolean inGroupFlag = ((messageFlags & MQConstants.MQMF_LAST_MSG_IN_GROUP) == MQConstants.MQMF_LAST_MSG_IN_GROUP);

		boolean inGroup = (((messageFlags & MQConstants.MQMF_MSG_IN_GROUP) == MQConstants.MQMF_MSG_IN_GROUP) || inGroupFlag);

		if (inGroup) {
			String groupId = messageDescriptor.getGroupId();

			if (isLoggingEnabled()) {
				log("Setting message's group id property to '" + groupId + "'");
			}

			if (isLiteralSelector()) {
				message.setStringProperty("", groupId);
			} else {
				message.setStringProperty("", ""
						+ converToHexString(groupId));
			}

			// Set the sequenceNum
			int sequenceNumber = messageDescriptor.getMessageSequenceNumber();

			if (isLoggingEnabled()) {
				log("Setting message's sequence number property to '"
						+ sequenceNumber + "'");
			}

			message.setStringProperty("JMSXGroupSeq",
					"" + sequenceNumber);
		}
	}

	/**
	 * This method populates the put message options and message descriptor to inform the user of key information after the MQPUT is performed
	 */
	@Override
	public void populateMessageOptionsAfterPut(MQIPutMessageOptions putOptions, Message message, MQIMessageDescriptor messageDescriptor)throws JMSException {
		//
		// Set the put Date and time
		//
		long timestamp = message.getJMSTimestamp();

		Date date = new Date(timestamp);
		TimeZone timezone = TimeZone.getTimeZone("GMT");

		//
		// Format the date
		//
		SimpleDateFormat dateFormat = new SimpleDateFormat("");
		dateFormat.setTimeZone(timezone);

		String putDate = dateFormat.format(date);

		if (isLoggingEnabled()) {
			log("Setting message descriptor's 'put date' property to '"
					+ putDate + "' (jms timestamp=" + timestamp + ")");
		}

		messageDescriptor.setPutDate(putDate);

		// Format the time
		dateFormat = new SimpleDateFormat("");
		dateFormat.setTimeZone(timezone);

		String putTime = dateFormat.format(date);
		putTime = putTime.substring(0, 8);

		if (isLoggingEnabled()) {
			log("Setting message descriptor's 'put time' property to '"
					+ putTime + "' (jms timestamp=" + timestamp + ")");
		}

		messageDescriptor.etPutTime(putTime);

		//
		// Set message id
		//
		String messageId = message.getJMSMessageID();

		if (messageId != null) {
			if (messageId.startsWith("")) {
				String convertedMessageId = converFromHexString(messageId.substring(3));

				if (convertedMessageId != null) {
					if (isLoggingEnabled()) {
						log("Setting message descriptor's message id property to '"
								+ convertedMessageId
								+ ""
								+ messageId
								+ "')");
					}

					messageDescriptor.setMessageId(convertedMessageId);
				} else {
					messageDescriptor.setMessageId("");
				}
			} else {
				messageDescriptor.setMessageId("");
			}
		} else {
			messageDescriptor.setMessageId("");
		}

		//
		// Set correlation id
		//
		String corrId = message.getJMSCorrelationID();

		if (corrId != null) {
			// Does it have a custom MQ correlation id?
			if (corrId.startsWith("")) {
				// strip off our custom prefix to determine if it really has an MQ correlation id
				String convertedCorrId = converFromHexString(corrId.substring(3));

				if (convertedCorrId != null) {
					if (isLoggingEnabled()) {
						log("Setting message descriptor's correlation id property to '"
								+ convertedCorrId
								+ ""
								+ corrId
								+ "')");
					}

					messageDescriptor.setCorrelationId(convertedCorrId);
				} else {
					messageDescriptor
							.setCorrelationId("");
				}
			}
			// Is it a custom JMS correlation id?
			else {
				String shortId = convertToShortId(corrId);

				if (shortId != null) {
					StringBuffer s1 = new StringBuffer();

					int j = shortId.length();

					if (j <= 24) {
						s1.append(shortId);
					} else {
						s1.append(shortId.substring(0,
								24));
					}

					// Ensure buffer is 24 characters long
					s1.setLength(24);

					if (isLoggingEnabled()) {
						log("Setting message descriptor's correlation id property to '"
								+ s1
								+ ""
								+ corrId
								+ "')");
					}

					messageDescriptor.setCorrelationId(s1.toString());
				} else {
					messageDescriptor
							.setCorrelationId("");
				}
			}
		} else {
			messageDescriptor
					.setCorrelationId("");
		}

		//
		// Set the user id
		//
		String userId = message.getStringProperty("");

		if (isLoggingEnabled()) {
			log("Setting message descriptor's user id property to '" + userId
					+ "'");
		}

		messageDescriptor.setUserId(userId);

		//
		// Set who put
		//
		String appId = message.getStringProperty("");

		if (isLoggingEnabled()) {
			log("Setting message descriptor's putApplName property to '" + appId
					+ "'");
		}

		messageDescriptor.setPutApplicationName(appId);
	}

	/**
	 * This method converts a JNDI naming exception into an MQI response code
	 */
	@Override
	public void convertNamingExceptionToResponseCodes(MQIResponse mqiResponse, NamingException exception) {
		if (exception instanceof InsufficientResourcesException) {
			mqiResponse.assign(MQConstants.MQCC_FAILED, MQConstants.MQRC_RESOURCE_PROBLEM);
		} else if (exception instanceof NamingSecurityException) {
			mqiResponse.assign(MQConstants.MQCC_FAILED, MQConstants.MQRC_SECURITY_ERROR);
		} else if (exception instanceof ServiceUnavailableException) {
			mqiResponse.assign(MQConstants.MQCC_FAILED, MQConstants.MQRC_SERVICE_NOT_AVAILABLE);
		} else {
			mqiResponse.assign(MQConstants.MQCC_FAILED, MQConstants.MQRC_INITIALIZATION_FAILED);
		}
	}

	/**
	 * This method converts a JMS exception into an MQI response code
	 */
	@Override
	public void convertJMSExceptionToResponseCodes(MQIResponse response, JMSException exception) {
		if (exception instanceof InvalidDestinationException) {
			response.assign(MQConstants.MQCC_FAILED,
					MQConstants.MQRC_UNKNOWN_OBJECT_NAME);
		} else if (exception instanceof JMSSecurityException) {
			response.assign(MQConstants.MQCC_FAILED, MQConstants.MQRC_SECURITY_ERROR);
		} else if (exception instanceof ResourceAllocationException) {
			response.assign(MQConstants.MQCC_FAILED,
					MQConstants.MQRC_RESOURCE_PROBLEM);
		} else if (exception instanceof TransactionInProgressException) {
			response.assign(MQConstants.MQCC_FAILED,
					MQConstants.MQRC_UOW_IN_PROGRESS);
		} else if (exception instanceof TransactionRolledBackException) {
			response.assign(MQConstants.MQCC_WARNING,
					MQConstants.MQRC_BACKED_OUT);
		} else {
			response.assign(MQConstants.MQCC_FAILED,
					MQConstants.MQRC_UNEXPECTED_ERROR);
		}
	}

	/**
	 * This method closes the naming context
	 */
	@Override
	public void closeNamingContext() {
		if (namingContext != null) {
			if (unboundNames != null) {
				Iterator<String> iterator = unboundNames.iterator();

				while (iterator.hasNext()) {
					try {
						namingContext.unbind(iterator.next());
					} catch (Exception exception) {
					}
				}

				unboundNames = null;
			}

			try {
				namingContext.close();
			} catch (NamingException namingexception) {
				if (isLoggingEnabled()) {
					log("A naming exception occurred while closing context, e=");
					logException(namingexception);
				}
			}

			namingContext = null;
			conFactory = null;
		}
	}

	/**
	 * The id part of a JMS correlation or group id that carries no MQ id: a provider id loses its
	 * "ID:" prefix; the caller cuts or pads the result to the 24 characters of an MQ id.
	 */
	protected String convertToShortId(String jmsId) {
		if (jmsId == null)
			return null;
		return jmsId.startsWith("ID:") ? jmsId.substring(3) : jmsId;
	}
}
