/*
 * Builds outgoing MIME messages from tagged parameters and browses mailbox folders within a
 * transaction. For each call, a tag's position in TransactionTags gives the slot in parms that
 * holds its value or receives a result. sendMail only queues messages in messagesToSend; commit
 * sends them through Transport, and rollback drops them. startBrowse connects a Store from a
 * JNDI-bound Session and keeps the open folder in the folders map under its name. receiveMail and
 * endBrowse find it there by the same FOLDER name, so startBrowse must run first, and end and
 * abend close whatever is still open.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.io.StringWriter;
import java.util.Enumeration;

import javax.mail.Address;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.naming.Context;
import javax.naming.NamingException;

/**
 * Transaction-scoped mail service whose queued messages and open folders live until commit,
 * rollback, endBrowse, end or abend clears them.
 */
public class Mail extends DefaultTransactionService implements com.welbenex.etp.transaction.api.Mail {
	public static final String DEFAULT_FOLDER = "INBOX";

	/**
	 * Maps a folder name to its MailFolder. startBrowse fills it, receiveMail reads it, and
	 * endBrowse and closeFolders empty it. A call with no FOLDER tag uses the key DEFAULT_FOLDER.
	 */
	private java.util.Hashtable folders = new java.util.Hashtable();
	/**
	 * Holds messages that are built but not yet sent. It is null until the first sendMail and is
	 * reset to null after commit or rollback.
	 */
	private java.util.Vector messagesToSend;

	// MAIL, SESSION, or JNDI

	// FROM
	// TO
	// BCC
	// CC
	// DATE
	// SUBJECT
	// TEXT
	// CONTENTID
	// CONTENTMD5
	// DESCRIPTION
	// FILENAME
	// DISPOSITION
	// CONTENTLANGUAGE
	// HEADERLINE
	// HEADERNAME and HEADERVALUE
	// DOCTOKEN
	public void sendMail(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] parms) {
		// The JNDI name starts as "mail", so SESSION and JNDI are consulted only when the MAIL tag
		// is present with a null value. For example, with MAIL absent and SESSION set to
		// "mySession", the lookup still uses "mail". A name that is still null after all three
		// checks falls back to "mail".
		String jndiName = "mail";
		int parmIndex = tags.indexOf("MAIL");
		if (parmIndex >= 0) {
			if (parms[parmIndex] != null)
				jndiName = ParameterParser.toString(parms[parmIndex]).trim();
			else
				jndiName = null;
		}
		if (jndiName == null) {
			parmIndex = tags.indexOf("SESSION");
			if (parmIndex >= 0) {
				if (parms[parmIndex] != null)
					jndiName = ParameterParser.toString(parms[parmIndex]).trim();
				else
					jndiName = null;
			}
		}
		if (jndiName == null) {
			parmIndex = tags.indexOf("JNDI");
			if (parmIndex >= 0) {
				if (parms[parmIndex] != null)
					jndiName = ParameterParser.toString(parms[parmIndex]).trim();
				else
					jndiName = null;
			}
		}
		if (jndiName == null)
			jndiName = "mail";
		Session session = null;
		Context ctx = env.getNamingContext(null);
		try {
			// The bound object must be a javax.mail Session. A naming failure aborts the call with
			// a TransactionException before any message exists.
			session = (Session) ctx.lookup(jndiName);
		} catch (NamingException e) {
			throw new TransactionException(e, 16, 1);
		}

		MimeMessage message = new MimeMessage(session);
		parmIndex = tags.indexOf("FROM");
		try {
			// With no FROM tag, setFrom() takes the sender from the session properties. Address
			// and messaging errors here and in the recipient blocks are swallowed, which leaves
			// that header unset while the message is still queued.
			if (parmIndex >= 0)
				message.addFrom(InternetAddress.parse(ParameterParser.toString(parms[parmIndex]).trim(), false));
			else
				message.setFrom();
		} catch (AddressException e) {
			//	ignore
		} catch (MessagingException e) {
			//	ignore
		}
		parmIndex = tags.indexOf("TO");
		if (parmIndex >= 0) {
			try {
				String toList = ParameterParser.toString(parms[parmIndex]).trim();
				// Parses a comma-separated list non-strictly, so "a@x, b@y" adds two TO
				// recipients. BCC and CC follow the same pattern.
				message.addRecipients(javax.mail.Message.RecipientType.TO, InternetAddress.parse(toList, false));
			} catch (AddressException e) {
				//	ignore
			} catch (MessagingException e) {
				//	ignore
			}
		}
		parmIndex = tags.indexOf("BCC");
		if (parmIndex >= 0) {
			try {
				String bccList = ParameterParser.toString(parms[parmIndex]).trim();
				message.addRecipients(javax.mail.Message.RecipientType.BCC, InternetAddress.parse(bccList, false));
			} catch (AddressException e) {
				//	ignore
			} catch (MessagingException e) {
				//	ignore
			}
		}
		parmIndex = tags.indexOf("CC");
		if (parmIndex >= 0) {
			try {
				String ccList = ParameterParser.toString(parms[parmIndex]).trim();
				message.addRecipients(javax.mail.Message.RecipientType.CC, InternetAddress.parse(ccList, false));
			} catch (AddressException e) {
				//	ignore
			} catch (MessagingException e) {
				//	ignore
			}
		}
		// With no DATE tag, the sent date is the moment sendMail runs, not the moment commit sends
		// the message.
		parmIndex = tags.indexOf("DATE");
		if (parmIndex >= 0) {
			try {
				message.setSentDate(ParameterParser.toDate(parms[parmIndex]));
			} catch (MessagingException e) {
				//	ignore
			}
		} else {
			try {
				message.setSentDate(new java.util.Date());
			} catch (MessagingException e) {
				//	ignore
			}
		}
		parmIndex = tags.indexOf("SUBJECT");
		if (parmIndex >= 0) {
			try {
				message.setSubject(ParameterParser.toString(parms[parmIndex]).trim());
			} catch (MessagingException e) {
				//	ignore
			}
		}
		parmIndex = tags.indexOf("CONTENTID");
		if (parmIndex >= 0) {
			try {
				message.setContentID(ParameterParser.toString(parms[parmIndex]).trim());
			} catch (MessagingException e) {
				//	ignore
			}
		}
		parmIndex = tags.indexOf("CONTENTMD5");
		if (parmIndex >= 0) {
			try {
				message.setContentMD5(ParameterParser.toString(parms[parmIndex]).trim());
			} catch (MessagingException e) {
				//	ignore
			}
		}
		parmIndex = tags.indexOf("DESCRIPTION");
		if (parmIndex >= 0) {
			try {
				message.setDescription(ParameterParser.toString(parms[parmIndex]).trim());
			} catch (MessagingException e) {
				//	ignore
			}
		}
		parmIndex = tags.indexOf("DISPOSITION");
		if (parmIndex >= 0) {
			try {
				message.setDisposition(ParameterParser.toString(parms[parmIndex]).trim());
			} catch (MessagingException e) {
				//	ignore
			}
		}
		parmIndex = tags.indexOf("FILENAME");
		if (parmIndex >= 0) {
			try {
				message.setFileName(ParameterParser.toString(parms[parmIndex]).trim());
			} catch (MessagingException e) {
				//	ignore
			}
		}
		parmIndex = tags.indexOf("CONTENTLANGUAGE");
		if (parmIndex >= 0) {
			try {
				// Language tags are split on commas, so "en, fr" becomes ["en","fr"].
				String[] list = parseCommaDelimited(ParameterParser.toString(parms[parmIndex]));
				message.setContentLanguage(list);
			} catch (MessagingException e) {
				//	ignore
			}
		}
		parmIndex = tags.indexOf("HEADERLINE");
		if (parmIndex >= 0) {
			// Each comma-separated entry must be a whole header line such as "X-A: 1". Entries are
			// split at every comma, so one line cannot carry a comma of its own. "X-A: 1, ,X-B: 2"
			// adds two headers, and the blank middle entry is skipped.
			String list[] = parseCommaDelimited(ParameterParser.toString(parms[parmIndex]));
			if (list != null) {
				int len = list.length;
				String next;
				for (int i = 0; i < len; i++) {
					next = list[i];
					if (next != null) {
						next = next.trim();
						if (next.length() > 0) {
							try {
								message.addHeaderLine(next);
							} catch (MessagingException e) {
								//	ignore
							}
						}
					}
				}
			}
		}
		parmIndex = tags.indexOf("HEADERNAME");
		if (parmIndex >= 0) {
			String nameList[] = parseCommaDelimited(ParameterParser.toString(parms[parmIndex]));
			// Names and values pair by position, and both tags are needed. With names "A,B,C" and
			// values "1,2", the third value lookup throws, the catch breaks the loop, and only A
			// and B are added. A pair with a blank side is skipped without stopping the loop.
			int parmIndex2 = tags.indexOf("HEADERVALUE");
			if (parmIndex2 >= 0) {
				if (nameList != null) {
					String valueList[] = parseCommaDelimited(ParameterParser.toString(parms[parmIndex2]));
					if (valueList != null) {
						int len = nameList.length;
						String nextName;
						String nextValue;
						for (int i = 0; i < len; i++) {
							try {
								nextName = nameList[i];
								nextValue = valueList[i];
								if (nextName != null && nextValue != null) {
									nextName = nextName.trim();
									nextValue = nextValue.trim();
									if (nextName.length() > 0 && nextValue.length() > 0)
										message.addHeader(nextName, nextValue);
								}
							} catch (Throwable t) {
								// if anything happens, just quit
								break;
							}
						}
					}
				}
			}
		}
		// TEXT wins over BODY. DOCTOKEN is read only when neither tag is present, and with none of
		// the three the message gets no text.
		parmIndex = tags.indexOf("TEXT");
		if (parmIndex < 0) {
			parmIndex = tags.indexOf("BODY");
		}
		if (parmIndex >= 0) {
			try {
				String text = ParameterParser.toString(parms[parmIndex]);
				message.setText(text);
			} catch (MessagingException e) {
				//	ignore
			}
		} else {
			parmIndex = tags.indexOf("DOCTOKEN");
			if (parmIndex >= 0) {
				String token = ParameterParser.toString(parms[parmIndex]);
				// The referenced user document is rendered into a StringWriter, and that whole
				// output becomes the plain-text body.
				UserDocument doc = getUserDocument(env, token);
				StringWriter sw = new StringWriter();
				doc.retrieve(true, null, sw);
				try {
					message.setText(sw.toString());
				} catch (MessagingException e) {
					//	ignore
				}
			}
		}
		// Queueing is the last step, so nothing reaches the mail server until commit.
		if (messagesToSend == null)
			messagesToSend = new java.util.Vector();
		messagesToSend.addElement(message);
	}

	/**
	 * Splits at every comma and trims each piece, so "a, b,c" gives ["a","b","c"] and "a," gives
	 * ["a",""]. A string with no comma comes back as a one-element array without trimming. A null
	 * input gives null.
	 */
	private String[] parseCommaDelimited(String s) {
		int startIndex;
		int endIndex;
		String next;

		if (s == null)
			return null;

		startIndex = 0;
		endIndex = s.indexOf(',');
		if (endIndex < 0)
			return new String[] { s };

		java.util.Vector v = new java.util.Vector();
		// Each pass cuts off the text before the next comma and keeps the rest in s. The loop ends
		// when the remainder has no comma, and that remainder becomes the last element.
		while (endIndex >= 0) {
			next = s.substring(startIndex, endIndex).trim();
			v.addElement(next);
			try {
				s = s.substring(endIndex + 1);
			} catch (Throwable t) {
				break;
			}
			endIndex = s.indexOf(',');
		}
		// text after the last comma
		v.addElement(s.trim());
		String[] list = new String[v.size()];
		v.copyInto(list);
		return list;
	}

	/**
	 * Resolves a token through the environment's service document. The cast requires that document
	 * to be a Document.
	 */
	protected UserDocument getUserDocument(com.welbenex.etp.transaction.api.TransactionEnvironment env, String token) {
		Document doc = (Document) env.obtainServiceDocument(null);
		return doc.getUserDocument(token);
	}

	/**
	 * Resolves the session name with the same MAIL, SESSION, JNDI rules as sendMail. It then
	 * connects the session's default store and opens one folder read-only.
	 */
	public void startBrowse(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] parms) {
		String jndiName = "mail";
		int parmIndex = tags.indexOf("MAIL");
		if (parmIndex >= 0) {
			if (parms[parmIndex] != null)
				jndiName = ParameterParser.toString(parms[parmIndex]).trim();
			else
				jndiName = null;
		}
		if (jndiName == null) {
			parmIndex = tags.indexOf("SESSION");
			if (parmIndex >= 0) {
				if (parms[parmIndex] != null)
					jndiName = ParameterParser.toString(parms[parmIndex]).trim();
				else
					jndiName = null;
			}
		}
		if (jndiName == null) {
			parmIndex = tags.indexOf("JNDI");
			if (parmIndex >= 0) {
				if (parms[parmIndex] != null)
					jndiName = ParameterParser.toString(parms[parmIndex]).trim();
				else
					jndiName = null;
			}
		}
		if (jndiName == null)
			jndiName = "mail";
		Session session = null;
		Context ctx = env.getNamingContext(null);

		try {
			session = (Session) ctx.lookup(jndiName);
		} catch (NamingException e) {
			throw new TransactionException(e, 16, 1);
		}

		Store store;
		try {
			store = session.getStore();
		} catch (NoSuchProviderException e) {
			throw new TransactionException(e, 16, 1);
		}
		String host = null;
		int port = -1;
		String username = null;
		String password = null;
		parmIndex = tags.indexOf("HOST");
		if (parmIndex >= 0)
			host = ParameterParser.toString(parms[parmIndex]).trim();
		parmIndex = tags.indexOf("PORT");
		if (parmIndex >= 0)
			port = ParameterParser.toInt(parms[parmIndex]);
		parmIndex = tags.indexOf("USER");
		if (parmIndex < 0)
			parmIndex = tags.indexOf("USERNAME");
		if (parmIndex >= 0)
			username = ParameterParser.toString(parms[parmIndex]).trim();
		parmIndex = tags.indexOf("PASSWORD");
		if (parmIndex >= 0)
			password = ParameterParser.toString(parms[parmIndex]).trim();
		try {
			// Without HOST, USER/USERNAME or PASSWORD, the store connects with session properties
			// alone. PORT is not part of this test, so a PORT-only call still uses connect(). Once
			// any of the three is given, a port below 0, including the unset -1, selects the
			// three-argument connect.
			if (host == null && username == null && password == null) {
				store.connect();
			} else {
				if (port >= 0)
					store.connect(host, port, username, password);
				else {
					store.connect(host, username, password);
				}
			}
		} catch (MessagingException e) {
			throw new TransactionException(e, 16, 1);
		}

		Folder folder = null;
		String folderName = null;
		parmIndex = tags.indexOf("FOLDER");
		if (parmIndex >= 0) {
			if (parms[parmIndex] != null)
				folderName = ParameterParser.toString(parms[parmIndex]).trim();
		}
		// The named FOLDER, or DEFAULT_FOLDER when no name is given, is opened read-only and
		// stored under that name.
		if (folder == null) {
			try {
				// open the named folder, or the default one, read-only
				folder = store.getFolder(folderName != null ? folderName : DEFAULT_FOLDER);
				folder.open(Folder.READ_ONLY);
			} catch (MessagingException e) {
				throw new TransactionException(e, 16, 1);
			}
		}
		// The entry replaces any earlier one under the same name. Its key must match the FOLDER
		// text later given to receiveMail and endBrowse.
		folders.put(folderName != null ? folderName : DEFAULT_FOLDER, new MailFolder(store, folder));

		// The remaining tags are output slots that must hold IDatatype values. A
		// MessagingException leaves that slot as it was, and the later slots are still filled.
		parmIndex = tags.indexOf("EXISTS");
		if (parmIndex >= 0) {
			try {
				((IDatatype) parms[parmIndex]).fromBoolean(folder.exists());
			} catch (MessagingException e) {
				//	ignore
			}
		}
		parmIndex = tags.indexOf("ISSUBSCRIBED");
		if (parmIndex >= 0) {
			((IDatatype) parms[parmIndex]).fromBoolean(folder.isSubscribed());
		}
		parmIndex = tags.indexOf("HASNEWMESSAGES");
		if (parmIndex >= 0) {
			try {
				((IDatatype) parms[parmIndex]).fromBoolean(folder.hasNewMessages());
			} catch (MessagingException e) {
				//	ignore
			}
		}
		parmIndex = tags.indexOf("NAME");
		if (parmIndex >= 0) {
			((IDatatype) parms[parmIndex]).fromText(folder.getName());
		}
		parmIndex = tags.indexOf("FULLNAME");
		if (parmIndex >= 0) {
			((IDatatype) parms[parmIndex]).fromText(folder.getFullName());
		}
		parmIndex = tags.indexOf("MESSAGECOUNT");
		if (parmIndex >= 0) {
			try {
				((IDatatype) parms[parmIndex]).fromInt(folder.getMessageCount());
			} catch (MessagingException e) {
				//	ignore
			}
		}
		parmIndex = tags.indexOf("NEWMESSAGECOUNT");
		if (parmIndex >= 0) {
			try {
				((IDatatype) parms[parmIndex]).fromInt(folder.getNewMessageCount());
			} catch (MessagingException e) {
				//	ignore
			}
		}
		parmIndex = tags.indexOf("UNREADMESSAGECOUNT");
		if (parmIndex >= 0) {
			try {
				((IDatatype) parms[parmIndex]).fromInt(folder.getUnreadMessageCount());
			} catch (MessagingException e) {
				//	ignore
			}
		}
	}

	/**
	 * Closes and forgets one browsed folder. An unknown name is simply removed from the map with
	 * no error.
	 */
	public void endBrowse(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] parms) {
		String folderName = DEFAULT_FOLDER;
		int parmIndex = tags.indexOf("FOLDER");
		if (parmIndex >= 0) {
			if (parms[parmIndex] != null)
				folderName = ParameterParser.toString(parms[parmIndex]).trim();
		}
		MailFolder mailFolder = (MailFolder) folders.get(folderName);
		if (mailFolder != null) {
			Store store = mailFolder.store;
			Folder folder = mailFolder.folder;
			// Expunge defaults to true unless an EXPUNGE tag gives another value.
			boolean expunge = true;
			parmIndex = tags.indexOf("EXPUNGE");
			if (parmIndex >= 0)
				expunge = ParameterParser.toBoolean(parms[parmIndex]);
			try {
				if (folder != null)
					folder.close(expunge);
			} catch (MessagingException e) {
				//	ignore
			}
			try {
				if (store != null)
					store.close();
			} catch (MessagingException e) {
				//	ignore
			}
		}
		folders.remove(folderName);
	}

	/**
	 * Picks one message and copies the requested fields into IDatatype output slots. ALL, or a
	 * START/NUMBER plus END range, loads a list and resets the cursor. NUMBER or START alone
	 * fetches one message by its number without touching the cursor; otherwise the cursor moves.
	 * If the folder was never browsed, the call returns with nothing written.
	 */
	public void receiveMail(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] parms) {
		String folderName = DEFAULT_FOLDER;
		int parmIndex = tags.indexOf("FOLDER");
		if (parmIndex >= 0) {
			if (parms[parmIndex] != null)
				folderName = ParameterParser.toString(parms[parmIndex]).toString();
		}
		MailFolder mailFolder = (MailFolder) folders.get(folderName);
		if (mailFolder != null) {
			Folder folder = mailFolder.folder;
			javax.mail.Message currentMessage = null;
			int parmIndex1 = tags.indexOf("NUMBER");
			if (parmIndex1 < 0)
				parmIndex1 = tags.indexOf("START");
			int parmIndex2 = tags.indexOf("END");
			// ALL alone falls through to the cursor branch with index 0, which gives the first
			// message. ALL with NEXT gives the second message, since the move runs after the
			// reset.
			if (tags.contains("ALL")) {
				try {
					mailFolder.messages = folder.getMessages();
					if (mailFolder.messages != null && mailFolder.messages.length > 0)
						currentMessage = mailFolder.messages[0];
					mailFolder.messageIndex = 0;
				} catch (MessagingException e) {
					// ignore
				}
			}
			if (parmIndex1 >= 0 && parmIndex2 >= 0) {
				int start = ParameterParser.toInt(parms[parmIndex1]);
				int end = ParameterParser.toInt(parms[parmIndex2]);
				try {
					// Folder.getMessages(start, end) takes message numbers, which start at 1, and
					// the range includes both ends.
					mailFolder.messages = folder.getMessages(start, end);
					if (mailFolder.messages != null && mailFolder.messages.length > 0)
						currentMessage = mailFolder.messages[0];
					mailFolder.messageIndex = 0;
				} catch (MessagingException e) {
					// ignore
				}
			} else if (parmIndex1 >= 0) {
				// A single fetch leaves messages and messageIndex unchanged, so a later NEXT
				// continues from the earlier list.
				int i = ParameterParser.toInt(parms[parmIndex1]);
				try {
					currentMessage = folder.getMessage(i);
				} catch (MessagingException e) {
					// ignore
				}
			} else {
				// Only the first matching move applies. SAME keeps the index, and ELEMENT sets it
				// to a 0-based list position.
				if (tags.contains("NEXT"))
					mailFolder.messageIndex++;
				else if (tags.contains("PREVIOUS"))
					mailFolder.messageIndex--;
				else if (tags.contains("FIRST"))
					mailFolder.messageIndex = 0;
				else if (tags.contains("LAST"))
					mailFolder.messageIndex = mailFolder.messages != null ? mailFolder.messages.length - 1 : -1;
				else if (!tags.contains("SAME")) {
					parmIndex2 = tags.indexOf("ELEMENT");
					if (parmIndex2 >= 0) {
						mailFolder.messageIndex = ParameterParser.toInt(parms[parmIndex2]);
					}
				}
				// If nothing is loaded yet, the whole folder is loaded; LAST then moves to the end,
				// and a cursor still below 0 is set to 0.
				if (mailFolder.messages == null) {
					try {
						mailFolder.messages = folder.getMessages();
						if (tags.contains("LAST"))
							mailFolder.messageIndex = mailFolder.messages.length - 1;
						else if (mailFolder.messageIndex < 0)
							mailFolder.messageIndex = 0;
					} catch (MessagingException e) {
						// ignore
					}
				}
				// A cursor outside the list throws. With 3 messages at index 2, NEXT makes it 3
				// and throws; the index stays at 3, so a following PREVIOUS returns to 2.
				if (mailFolder.messages == null) {
					throw new TransactionException(16);
				}
				if (mailFolder.messageIndex < 0) {
					throw new TransactionException(16);
				}
				if (mailFolder.messageIndex >= mailFolder.messages.length) {
					throw new TransactionException(16);
				}
				currentMessage = mailFolder.messages[mailFolder.messageIndex];
			}

			MimeMessage message = null;
			try {
				// Only a MimeMessage has its content read; any other message still fills the
				// header fields.
				message = (MimeMessage) currentMessage;
			} catch (ClassCastException e) {
				//	ignore -- leave it null
			}
			if (currentMessage != null) {
				Object content = null;
				Address[] sent = null;
				Address[] received = null;
				Address[] cc = null;
				Address[] bcc = null;
				Address[] reply = null;
				int messageNumber = 0;
				java.util.Date receivedDate = null;
				java.util.Date sentDate = null;
				String subject = null;
				try {
					// All the field reads share one try, so a MessagingException on one field
					// skips every field after it.
					parmIndex = tags.indexOf("TO");
					if (parmIndex >= 0) {
						received = currentMessage.getRecipients(javax.mail.Message.RecipientType.TO);
						((IDatatype) parms[parmIndex]).fromText(toCommaString((Object[]) received));
					}
					parmIndex = tags.indexOf("CC");
					if (parmIndex >= 0) {
						cc = currentMessage.getRecipients(javax.mail.Message.RecipientType.CC);
						((IDatatype) parms[parmIndex]).fromText(toCommaString((Object[]) cc));
					}
					parmIndex = tags.indexOf("BCC");
					if (parmIndex >= 0) {
						bcc = currentMessage.getRecipients(javax.mail.Message.RecipientType.BCC);
						((IDatatype) parms[parmIndex]).fromText(toCommaString((Object[]) bcc));
					}
					parmIndex = tags.indexOf("FROM");
					if (parmIndex >= 0) {
						sent = currentMessage.getFrom();
						((IDatatype) parms[parmIndex]).fromText(toCommaString((Object[]) sent));
					}
					parmIndex = tags.indexOf("REPLYTO");
					if (parmIndex >= 0) {
						reply = currentMessage.getReplyTo();
						((IDatatype) parms[parmIndex]).fromText(toCommaString((Object[]) reply));
					}
					parmIndex = tags.indexOf("MESSAGENUMBER");
					if (parmIndex >= 0) {
						messageNumber = currentMessage.getMessageNumber();
						((IDatatype) parms[parmIndex]).fromInt(messageNumber);
					}
					// A missing date is written as the text "null", because String.valueOf
					// receives a null Date.
					parmIndex = tags.indexOf("RECEIVEDDATE");
					if (parmIndex >= 0) {
						receivedDate = currentMessage.getReceivedDate();
						((IDatatype) parms[parmIndex]).fromText(String.valueOf(receivedDate));
					}
					parmIndex = tags.indexOf("SENTDATE");
					if (parmIndex >= 0) {
						sentDate = currentMessage.getSentDate();
						((IDatatype) parms[parmIndex]).fromText(String.valueOf(sentDate));
					}
					parmIndex = tags.indexOf("SUBJECT");
					if (parmIndex >= 0) {
						subject = currentMessage.getSubject();
						((IDatatype) parms[parmIndex]).fromText(subject);
					}
					if (message != null)
						content = message.getContent();

					// first check TEXT then BODY
					parmIndex = tags.indexOf("TEXT");
					if (parmIndex < 0)
						parmIndex = tags.indexOf("BODY");
					// A missing content is written as a single space. Content that is not text is
					// written through its String.valueOf form.
					if (parmIndex >= 0) {
						if (content == null)
							content = " ";
						((IDatatype) parms[parmIndex]).fromText(String.valueOf(content));
					}
				} catch (MessagingException e) {
					//	ignore
				} catch (java.io.IOException e) {
					//	ignore
				}
			}
		}
	}

	/**
	 * Joins the elements' String.valueOf forms with bare commas, so two addresses give "a@x,b@y".
	 * A null array gives null rather than an empty string.
	 */
	private String toCommaString(Object[] a) {
		if (a == null)
			return null;
		StringBuffer sb = new StringBuffer();
		int len = a.length;
		for (int i = 0; i < len; i++) {
			if (i != 0)
				sb.append(',');
			sb.append(String.valueOf(a[i]));
		}
		return sb.toString();
	}

	/**
	 * Sends queued messages in order. If one fails, those before it are already sent, the whole
	 * queue is dropped, and the failure is rethrown as a TransactionException.
	 */
	public void commit() throws TransactionException {
		if (messagesToSend != null) {
			int size = messagesToSend.size();
			Message message;
			for (int i = 0; i < size; i++) {
				message = (Message) messagesToSend.elementAt(i);
				try {
					Transport.send(message);
				} catch (MessagingException e) {
					messagesToSend = null;
					throw new TransactionException(e, 16, 2);
				}
			}
		}
		messagesToSend = null;
	}

	/**
	 * Discards unsent messages only. Browsed folders stay open until endBrowse, end or abend.
	 */
	public void rollback() throws TransactionException {
		messagesToSend = null;
	}

	/**
	 * Runs the superclass step first, then closes every folder still in the map without expunge.
	 */
	public void end() throws TransactionException {
		super.end();
		closeFolders();
	}

	/**
	 * Runs the same two steps as end, in the same order.
	 */
	public void abend() throws TransactionException {
		super.abend();
		closeFolders();
	}

	/**
	 * Open folders are closed without expunge, and their stores closed; every failure is ignored
	 * so end and abend always complete and the map is cleared.
	 */
	private void closeFolders() {
		try {
			Enumeration e = folders.elements();
			MailFolder mailFolder;
			Folder folder;
			while (e.hasMoreElements()) {
				try {
					mailFolder = (MailFolder) e.nextElement();
					if (mailFolder != null) {
						folder = mailFolder.folder;
						if (folder != null && folder.isOpen())
							folder.close(false);
						if (mailFolder.store != null)
							mailFolder.store.close();
					}
				} catch (Throwable t) {
				}
			}
		} catch (Throwable t) {
		}
		folders.clear();
	}

	/**
	 * Pairs an open folder with its store and the receiveMail cursor. It is an inner class of the
	 * service instance that created it.
	 */
	class MailFolder {
		public Store store;
		public Folder folder;
		/**
		 * -1 until a message list is loaded; the ALL and range loaders set it to 0.
		 */
		public int messageIndex = -1;
		/**
		 * Holds the list loaded by receiveMail; messageIndex is a 0-based position in it.
		 */
		public Message[] messages;

		public MailFolder(Store store, Folder folder) {
			this.store = store;
			this.folder = folder;
		}
	}
}
