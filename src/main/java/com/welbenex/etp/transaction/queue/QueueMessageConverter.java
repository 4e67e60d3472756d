/*
 * Converts incoming objects into queue-ready forms. It reads a subject from either a QueueMessage
 * or a javax.mail MimeMessage, and wraps a raw byte buffer, cut or padded to a given length, in a
 * new one-element TransactionQueueBase. It also copies a MimeMessage's content and standard header
 * fields into a new QueueMessage. The methods are static and share no state, and a
 * MessagingException read from a MimeMessage yields null or drops the affected property instead of
 * propagating.
 */
package com.welbenex.etp.transaction.queue;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

public class QueueMessageConverter
{

	/**
	 * Returns null for null input, for types other than QueueMessage and MimeMessage, and when the
	 * MimeMessage throws while reading its subject.
	 */
	public static String getSubject(Object message)
	{
		if(message == null)
		{
			return null;
		}
		else if(message instanceof QueueMessage)
		{
			return String.valueOf(((QueueMessage)message).getProperty(QueueMessage.SUBJECT));
		}
		else if(message instanceof MimeMessage)
		{
			try 
			{
				return ((MimeMessage)message).getSubject();
			}
			catch (MessagingException e) 
			{
				return null;
			}
		}
		else
		{
			return null;
		}
	}
	/**
	 * Returns null when data is null; otherwise a new queue holding one byte array of exactly
	 * length bytes, or an empty array when length is zero or negative. Example: with 10 bytes of
	 * data, length 4 enqueues the first 4 bytes, length 12 enqueues the 10 bytes plus 2 zero
	 * bytes, and length 10 enqueues the caller's own array.
	 */
	public static TransactionQueue rawInputMessageQueue(byte[] data, int length)
	{
		TransactionQueue inputMessages = null;
		if (data != null)
		{
			inputMessages = new TransactionQueueBase();
			byte[] raw = data;
			if (length <= 0)
			{
				raw = new byte[0];
			}
			else if (data != null)
			{
				if (length < data.length)
				{
					raw = new byte[length];
					System.arraycopy(data, 0, raw, 0, length);
				}
				else if (length > data.length)
				{
					raw = new byte[length];
					System.arraycopy(data, 0, raw, 0, data.length);
				}
			}
			inputMessages.enq(raw);
		}
		return inputMessages;
	}

	/**
	 * A QueueMessage is returned as the same instance; any type other than MimeMessage yields
	 * null.
	 */
	public static QueueMessage toQueueMessage(Object input)
	{
		if (input instanceof QueueMessage)
		{
			return (QueueMessage) input;
		}
		else if (input instanceof MimeMessage)
		{
			MimeMessage message = (MimeMessage) input;
			QueueMessage qmessage = null;
			try
			{
				qmessage = new QueueMessage(message.getContent());
			}
			catch (IOException e)
			{
				qmessage = null;
			}
			catch (MessagingException e)
			{
				qmessage = null;
			}
			// If the content cannot be read, the body becomes an empty byte array so the message
			// still carries its headers.
			if (qmessage == null)
			{
				qmessage = new QueueMessage(new byte[0]);
			}
			// Each header has its own try block, so one MessagingException drops only that
			// property; null values are skipped because Properties, a Hashtable, rejects null
			// values.
			try
			{
				if (message.getSentDate() != null)
					qmessage.setProperty(QueueMessage.DATE, message.getSentDate());
			}
			catch (MessagingException e)
			{
			}
			try
			{
				if (message.getReceivedDate() != null)
					qmessage.setProperty(QueueMessage.DATE_RECEIVED, message.getReceivedDate());
			}
			catch (MessagingException e)
			{
			}	
			try
			{
				if (message.getSubject() != null)
					qmessage.setProperty(QueueMessage.SUBJECT, message.getSubject());
			}
			catch (MessagingException e)
			{
			}

			try
			{
				if (message.getContentID() != null)
					qmessage.setProperty(QueueMessage.CONTENTID, message.getContentID());
			}
			catch (MessagingException e)
			{
			}

			try
			{
				if (message.getContentMD5() != null)
					qmessage.setProperty(QueueMessage.CONTENTMD5, message.getContentMD5());
			}
			catch (MessagingException e)
			{
			}

			try
			{
				if (message.getContentType() != null)
					qmessage.setProperty(QueueMessage.CONTENTTYPE, message.getContentType());
			}
			catch (MessagingException e)
			{
			}	
			try
			{
				if (message.getDescription() != null)
					qmessage.setProperty(QueueMessage.DESCRIPTION, message.getDescription());
			}
			catch (MessagingException e)
			{
			}	
			try
			{
				if (message.getDisposition() != null)
					qmessage.setProperty(QueueMessage.DISPOSITION, message.getDisposition());
			}
			catch (MessagingException e)
			{
			}	
			
			try
			{
				if (message.getFileName() != null)
					qmessage.setProperty(QueueMessage.FILENAME, message.getFileName());
			}
			catch (MessagingException e)
			{
			}	
		
			try
			{
				if (message.getEncoding() != null)
					qmessage.setProperty(QueueMessage.ENCODING, message.getEncoding());
			}
			catch (MessagingException e)
			{
			}
			return qmessage;
		}
		else
		{
			return null;
		}

	}

}
