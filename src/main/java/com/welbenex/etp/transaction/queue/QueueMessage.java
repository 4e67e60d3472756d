package com.welbenex.etp.transaction.queue;

import java.util.Enumeration;
import java.util.Properties;

/**
 * A generic object that may contain message properties and a body of an
 * arbitrary type. The QueueMessage serves as a wrapper for all queue elements.
 */
public class QueueMessage
{

	/**
	 * 	Name of the application session associated with the queue message.
	 */
	public static final String SESSION = "SESSION";
	/**
	 * 	Recipient of the queue message.
	 */
	public static final String TO = "TO";
	/**
	 * 	Sender of the queue message.
	 */
	public static final String FROM = "FROM";
	/**
	 * 	Blind carbon copy recipient of the queue message.
	 */
	public static final String BCC = "BCC";
	/**
	 * 	Carbon copy recipient of the queue message.
	 */
	public static final String CC = "CC";
	/**
	 * 	Date the message was sent.
	 */
	public static final String DATE = "DATE";
	/**
	 * 	Subject of the queue message.
	 */
	public static final String SUBJECT = "SUBJECT";
	/**
	 * 	Identifier of the message content.
	 */
	public static final String CONTENTID = "CONTENTID";
	/**
	 * 	MD5 hash used to validate the content of the message.
	 */
	public static final String CONTENTMD5 = "CONTENTMD5";
	/**
	 * 	Text to describe the message.
	 */
	public static final String DESCRIPTION = "DESCRIPTION";
	/**
	 * 	Content disposition of the message.
	 */
	public static final String DISPOSITION = "DISPOSITION";
	/**
	 * 	Name of a file that contains the content of the message.
	 */
	public static final String FILENAME = "FILENAME";
	/**
	 * 	Natural language of the message content/body.
	 */
	public static final String CONTENTLANGUAGE = "CONTENTLANGUAGE";
	/**
	 * 	Header line of the message.
	 */
	public static final String HEADERLINE = "HEADERLINE";
	/**
	 * 	Name of a specific header field.
	 */
	public static final String HEADERNAME = "HEADERNAME";
	/**
	 * 	Value of a specific header field.
	 */
	public static final String HEADERVALUE = "HEADERVALUE";
	
	public static final String CONTENTTYPE = "CONTENTTYPE";
	
	public static final String ENCODING = "ENCODING";
	
	public static final String DATE_RECEIVED = "DATERECEIVED";
	
	public static final String MCC = "MCC";
	
	public static final String ASA = "ASA";
	
	public static final String PARTITION = "PARTITION";
	
	/**
	 * A value of -1 means no line length has been set; nothing in this class reads it.
	 */
	private int lineLength = -1;

	public int getLineLength()
	{
		return lineLength;
	}

	public void setLineLength(int lineLength)
	{
		this.lineLength = lineLength;
	}

	/**
	 * Properties of the message that can be set by the sender or transformation exits.
	 */
	private Properties headers;

	/**
	 * Content of the message.
	 */
	private Object body;

	/**
	 * QueueMessage default constructor.
	 */
	public QueueMessage()
	{
	}

	/**
	 * QueueMessage constructor that accepts a message body.
	 * 
	 * @param body
	 *            Content of the message.
	 */
	public QueueMessage(Object body)
	{
		this.body = body;
	}

	/**
	 * Determines if headers were noted for the message.
	 * 
	 * @return Boolean result indicating if headers are present.
	 */
	public boolean hasHeaders()
	{
		return headers != null;
	}

	/**
	 * Returns all available headers as properties.
	 * 
	 * @return Properties of the message including headers.
	 */
	public Properties getProperties()
	{
		return headers;
	}
	
	/**
	 * The header table is created lazily on the first property set, so hasHeaders stays false
	 * until then. Properties is a Hashtable, so a null property or value throws
	 * NullPointerException.
	 */
	public void setProperty(Object property, Object value)
	{
		if (headers == null)
		{
			headers = new Properties();
		}
		headers.put(property, value);
	}
	/**
	 * With no headers set this returns null rather than throwing.
	 */
	public Object getProperty(Object key)
	{
		if (headers == null)
		{
			return null;		
		}		
		return headers.get(key);
	}
	
	public void setBody(Object body)
	{
		this.body = body;
	}
	/**
	 * Returns the message body object.
	 * 
	 * @return The body of the message.
	 */
	public Object getBody()
	{
		return body;
	}

	/**
	 * Returns a string representation of the message.
	 */
	public String toString()
	{
		// A null body yields a null string, not "null", so callers that concatenate the result
		// must check for null first.
		if (body == null)
		{
			return null;
		}
		else if (body instanceof byte[])
		{
			// Byte bodies are decoded with the platform default charset, so the text can differ
			// between hosts.
			return new String((byte[]) body);
		}
		else
		{
			return String.valueOf(body);
		}
	}

	/**
	 * Returns a multi-line string representation of the message including all headers and body.
	 * 
	 * @return String version of the body content.
	 */
	public String toDescriptiveString()
	{
		// Headers are listed in Hashtable enumeration order, which is not the order they were set
		// in.
		StringBuffer sb = new StringBuffer();
		String lineSeparator = "\n";
		if (headers != null)
		{
			sb.append("Headers:").append(lineSeparator);
			Enumeration propNames = headers.keys();
			while (propNames.hasMoreElements())
			{
				Object name = propNames.nextElement();
				Object value = headers.get(name);
				sb.append(name).append('=').append(value).append(lineSeparator);
			}
			sb.append(lineSeparator);
		}
		sb.append("Body:").append(lineSeparator);
		if (body instanceof byte[])
		{
			sb.append(new String((byte[]) body));
		}
		else
		{
			// A null body is appended as the text "null" here, unlike toString, which returns
			// null.
			sb.append(body);
		}
		return sb.toString();
	}

}
