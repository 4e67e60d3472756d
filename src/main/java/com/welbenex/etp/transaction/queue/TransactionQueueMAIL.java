/*
 * Treats a mailbox folder as a queue. The constructor parses slash-separated options from the name
 * string, and the read methods connect a Store from a JNDI mail session, open the folder and walk
 * its messages by a 0-based read index, skipping and flagging them as those options say. Items the
 * base class collects are sent as mail by commit, which then closes the folder with expunge and
 * closes the store. Folder and store are shared by every method; a null folder makes deq and
 * browse reconnect, and each reconnect resets the read index to 0.
 */
package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.exception.TransactionException;

import jakarta.activation.DataHandler;
import jakarta.mail.Flags.Flag;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.NoSuchProviderException;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.Transport;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;

/*
TransactionQueueMAIL

	options:
		/folder=folderName 			Name of folder being read
		/subject=string 			Subject
		/host=string				server on which mail server is running (overrides session value)
		/port=int					port number session uses (overrides session value)
		/user=string				mail account user name (overrides session value)
		/password=string			user's password (overrides session value)
		/jndi=session				name of JNDI mail session (default is "mail")
*/

public class TransactionQueueMAIL extends TransactionQueueBase {

	public static final String DEFAULT_SESSION = "mail";
	
	private TransactionEnvironment env;

	/**
	 * Consulted by session name in getSession before going to JNDI.
	 */
	private Hashtable<String, Session> sessions = new Hashtable<>();
	private String sessionName;
	private String host;
	/**
	 * -1 means no port was given, and connect then uses the form without a port.
	 */
	private int port = -1;
	private String user;
	private String password;

	private String folderName;
	private String subject;

	private Store store;
	private Folder folder;

	/**
	 * Next 0-based position for deq and the one-argument browse; each establishInputQueue sets it
	 * back to 0.
	 */
	private int messageReadIndex = 0;
	private boolean readDeleted = false;
	private boolean readSeen = false;
	/**
	 * By default a read message is marked seen but not deleted; either mark is applied only when
	 * mode is not READ_ONLY.
	 */
	private boolean markDeleted = false;
	private boolean markSeen = true;
	private int mode = Folder.READ_WRITE;

	public TransactionQueueMAIL(String folder, TransactionEnvironment env) {
		super();
		this.env = env;

		if (folder != null) {
			// A leading slash is added so that a first option written without one still matches
			// the "/name" searches below.
			if (!folder.startsWith("/")) {
				folder = "/" + folder;
			}

			int i = -1;

			// Options are found with indexOf anywhere in the string, so their order does not
			// matter; if both "/ro" and "/rw" appear, read-only wins, and likewise "/nodelete"
			// beats "/delete" and "/noseen" beats "/seen".
			if (folder.indexOf("/ro") >= 0) {
				this.mode = Folder.READ_ONLY;
			}
			else if (folder.indexOf("/rw") >= 0) {
				this.mode = Folder.READ_WRITE;
			}

			if (folder.indexOf("/readdeleted") >= 0) {
				this.readDeleted = true;
			}

			if (folder.indexOf("/readseen") >= 0) {
				this.readSeen = true;
			}

			if (folder.indexOf("/nodelete") >= 0) {
				this.markDeleted = false;
			}
			else if (folder.indexOf("/delete") >= 0) {
				this.markDeleted = true;
			}

			if (folder.indexOf("/noseen") >= 0) {
				this.markSeen = false;
			}
			else if (folder.indexOf("/seen") >= 0) {
				this.markSeen = true;
			}

			// Each value runs from after "=" to the next slash or the end, so a value cannot
			// contain '/'; "/session=" is taken before "/jndi=", and "mail" is the fallback.
			i = folder.indexOf("/session=");
			if (i >= 0) {
				sessionName = folder.substring(i + 9);
				i = sessionName.indexOf('/');
				if (i >= 0) {
					sessionName = sessionName.substring(0, i);
				}
			}

			if (sessionName == null) {
				i = folder.indexOf("/jndi=");
				if (i >= 0) {
					sessionName = folder.substring(i + 6);
					i = sessionName.indexOf('/');
					if (i >= 0) {
						sessionName = sessionName.substring(0, i);
					}
				}
			}

			if (sessionName == null) {
				sessionName = DEFAULT_SESSION;
			}

			i = folder.indexOf("/host=");
			if (i >= 0) {
				host = folder.substring(i + 6);
				i = host.indexOf('/');
				if (i >= 0) {
					host = host.substring(0, i);
				}
				// A port after a colon in the host wins over "/port=": "/host=h:993/port=25" gives
				// host "h" and port 993. A value that is not a number makes Integer.parseInt throw
				// NumberFormatException out of the constructor.
				i = host.indexOf(':');
				if (i >= 0) {
					String s = host.substring(i + 1).trim();
					host = host.substring(0, i).trim();
					port = Integer.parseInt(s);
				}
			}

			if (port < 0) {
				i = folder.indexOf("/port=");
				if (i >= 0) {
					String s = folder.substring(i + 6);
					i = s.indexOf('/');
					if (i >= 0) {
						s = s.substring(0, i).trim();
					}
					port = Integer.parseInt(s);
				}
			}

			i = folder.indexOf("/user=");
			if (i >= 0) {
				user = folder.substring(i + 6);
				i = user.indexOf('/');
				if (i >= 0) {
					user = user.substring(0, i);
				}
			}

			// "/username=" is read only when "/user=" is absent.
			if (user == null) {
				i = folder.indexOf("/username=");
				if (i >= 0) {
					user = folder.substring(i + 10);
					i = user.indexOf('/');
					if (i >= 0) {
						user = user.substring(0, i);
					}
				}
			}

			i = folder.indexOf("/password=");
			if (i >= 0) {
				password = folder.substring(i + 10);
				i = password.indexOf('/');
				if (i >= 0) {
					password = password.substring(0, i);
				}
			}

			i = folder.indexOf("/folder=");
			if (i >= 0) {
				this.folderName = folder.substring(i + 8);
				i = this.folderName.indexOf('/');
				if (i >= 0) {
					this.folderName = this.folderName.substring(0, i);
				}
			}

			i = folder.indexOf("/subject=");
			if (i >= 0) {
				this.subject = folder.substring(i + 9);
				i = this.subject.indexOf('/');
				if (i >= 0) {
					this.subject = this.subject.substring(0, i);
				}
			}
		}
	}

	private void establishInputQueue() {

		// A fresh connection starts reading from the first message again.
		messageReadIndex = 0;

		Session session = getSession(sessionName);

		try {
			this.store = session.getStore();
		}
		catch (NoSuchProviderException npex) {
			throw new TransactionException(npex, TransactionException.INVREQ, 1);
		}

		try {
			// With no host, user or password the session's own settings are used; otherwise the
			// explicit values are passed, with the port only when one was parsed.
			if (host == null && user == null && password == null) {
				store.connect();
			}
			else if (port >= 0) {
				store.connect(host, port, user, password);
			}
			else {
				store.connect(host, user, password);
			}
		}
		catch (MessagingException mex) {
			throw new TransactionException(mex, TransactionException.INVREQ, 1);
		}

		// Without "/folder=" the store's default folder is taken and is not opened.
		if (folderName == null) {
			try {
				folder = store.getDefaultFolder();
			}
			catch (MessagingException mex) {
				throw new TransactionException(mex, TransactionException.INVREQ, 1);
			}
		}
		else {
			try {
				folder = store.getFolder(folderName);
				folder.open(mode);
			}
			catch (MessagingException mex) {
				throw new TransactionException(mex, TransactionException.INVREQ, 1);
			}
		}
	}

	public int size() {
		// Connects anew on every call, which also resets the read index to 0; a failure to count
		// returns 0.
		establishInputQueue();
		if (folder != null) {
			try {
				return folder.getMessageCount();
			}
			catch (MessagingException mex) {
			}
		}
		return 0;
	}

	public void delete( boolean drop) {

		establishInputQueue();

		if (folder != null) {
			MessagingException savedEx = null;

			// Each step runs even if an earlier one failed; the first exception is kept and thrown
			// only after folder and store are closed and cleared.
			try {
				Message[] messages = folder.getMessages();
				if (messages != null) {
					for (Message m : messages) {
						m.setFlag(Flag.DELETED, true);
					}
				}
			}
			catch (MessagingException mex) {
				if (savedEx == null) {
					savedEx = mex;
				}
			}

			try {
				folder.expunge();
			}
			catch (MessagingException mex) {
				if (savedEx == null) {
					savedEx = mex;
				}
			}

			try {
				// Passing true to close expunges again as the folder closes.
				folder.close(true);
			}
			catch (MessagingException mex) {
				if (savedEx == null) {
					savedEx = mex;
				}
			}

			folder = null;

			try {
				if (store != null) store.close();
			}
			catch (MessagingException mex) {
				if (savedEx == null) {
					savedEx = mex;
				}
			}

			store = null;

			if (savedEx != null) {
				throw new TransactionException(savedEx);
			}
		}
	}

	public Object deq( boolean seized ) {

		if (this.folder == null) {
			establishInputQueue();
		}

		Message message = null;
		boolean done = false;
		int i = 0;

		// With the defaults, message 1 seen and message 2 unseen, starting at index 0: message 1
		// is skipped, message 2 is returned, and the index ends at 2. The index moves past every
		// message looked at, so a skipped one is not revisited until a reconnect.
		do {
			done = true;

			message = messageAt(messageReadIndex);
			if (message == null) {
				return null;
			}

			messageReadIndex++;

			// An error while reading the flags leaves done true, so that message is returned.
			try {
				if (message.isExpunged()) {
					done = false;
				}
				else if (!readDeleted && message.isSet(Flag.DELETED)) {
					done = false;
				}
				else if (!readSeen && message.isSet(Flag.SEEN)) {
					done = false;
				}
			}
			catch (MessagingException mex) {
			}
		}
		while (!done);

		// Failures to set a mark are ignored. Messages flagged DELETED are removed when commit or
		// delete closes the folder with expunge.
		if (mode != Folder.READ_ONLY) {

			if (this.markDeleted) {
				try {
					message.setFlag(Flag.DELETED, true);
				}
				catch (MessagingException mex) {
				}				
			}

			if (this.markSeen) {
				try {
					message.setFlag(Flag.SEEN, true);
				}
				catch (MessagingException mex) {
				}
			}
		}

		return message;
	}

	public Object browse(boolean seized) {

		if (this.folder == null) {
			establishInputQueue();
		}

		Message message = null;
		boolean done = false;
		int i = 0;

		do {
			done = true;

			message = messageAt(messageReadIndex);
			if (message == null) {
				return null;
			}

			messageReadIndex++;

			try {
				if (message.isExpunged()) {
					done = false;
				}
				else if (message.isSet(Flag.DELETED)) {
					done = false;
				}
				else if (!readSeen && message.isSet(Flag.SEEN)) {
					done = false;
				}
			}
			catch (MessagingException mex) {
			}
		}
		while (!done);

		if (mode != Folder.READ_ONLY && markSeen) {
				try {
					message.setFlag(Flag.SEEN, true);
				}
				catch (MessagingException mex) {
				}
		}

		return message;
	}

	public Object browse(boolean seized, int index) {
		
		if (this.folder == null) {
			establishInputQueue();
		}

		Message message = null;
		boolean done = false;
		int i = 0;

		do {
			done = true;

			// Starts at the caller's index and advances only the local copy, so messageReadIndex
			// is untouched; skipping and marking match deq.
			message = messageAt(index);
			if (message == null) {
				return null;
			}

			index++;

			try {
				if (message.isExpunged()) {
					done = false;
				}
				else if (!readDeleted && message.isSet(Flag.DELETED)) {
					done = false;
				}
				else if (!readSeen && message.isSet(Flag.SEEN)) {
					done = false;
				}
			}
			catch (MessagingException mex) {
			}
		}
		while (!done);

		if (mode != Folder.READ_ONLY) {

			if (markDeleted) {
				try {
					message.setFlag(Flag.DELETED, true);
				}
				catch (MessagingException mex) {
				}				
			}

			if (markSeen) {
				try {
					message.setFlag(Flag.SEEN, true);
				}
				catch (MessagingException mex) {
				}
			}
		}

		return message;
	}

	/**
	 * The message at a read index counted from 0 (the folder numbers them from 1); null past the
	 * last message or when it cannot be fetched, which ends a scan with no message.
	 */
	private Message messageAt(int index) {
		try {
			return folder.getMessage(index + 1);
		}
		catch (MessagingException | IndexOutOfBoundsException mex) {
			return null;
		}
	}

	/**
	 * A message of the mailbox is read as the bytes of its content (the text of a plain message),
	 * decoded from its transfer encoding; a message that cannot be read goes to the base conversion.
	 */
	@Override
	public byte[] convertToBytes(Object data) {
		if (data instanceof Message) {
			try (InputStream in = ((Message) data).getInputStream()) {
				return in.readAllBytes();
			}
			catch (IOException | MessagingException ex) {
			}
		}
		return super.convertToBytes(data);
	}

	private Session getSession(String sessionName) {

		// On a miss the session comes from JNDI; a bound object that is not a mail Session makes
		// the cast throw ClassCastException, while a naming failure becomes INVREQ.
		Session session = sessions.get(sessionName);

		if (session == null) {

			Context context = null;

			context = env.getNamingContext(null);

			try {
				session = (Session) context.lookup(sessionName);
			}
			catch (NamingException ne) {
				throw new TransactionException(ne, TransactionException.INVREQ);
			}
		}

		return session;
	}

	public void commit() {

		Throwable savedEx = null;

		// Under the lock on elements, every element is sent even when an earlier one fails, and
		// only the first failure is kept.
		synchronized (elements) {
			try {
				int n = elements.size();
				for (int i = 0; i < n; i++) {
					try {
						Object element = elements.elementAt(i);
						commit(element);
					}
					catch (Throwable ex) {
						if (savedEx == null) {
							savedEx = ex;
						}
					}
				}
			}
			catch (Throwable t) {
				if (savedEx == null) {
					savedEx = t;
				}
			}
			// Sent items leave the queue, so a later commit does not send them again.
			elements.clear();
		}
		// super.commit runs after the list is cleared and before the folder closes; closing with
		// true expunges messages that reads flagged DELETED, and clearing folder and store makes
		// the next read reconnect from index 0.
		super.commit();

		try {
			if (folder != null) folder.close(true);
		}
		catch (MessagingException mex) {
			if (savedEx == null) {
				savedEx = mex;
			}
		}

		folder = null;

		try {
			if (store != null) store.close();
		}
		catch (MessagingException mex) {
			if (savedEx == null) {
				savedEx = mex;
			}
		}

		store = null;

		if (savedEx != null) {
			throw new TransactionException(savedEx);
		}
	}

	public void commit(Object object) {

		MimeMessage mm = null;
		Session session = null;

		// A MimeMessage is sent unchanged; a QueueMessage is built into one using the session
		// named by its SESSION property, or "mail" when it has none; any other object sends
		// nothing.
		if (object instanceof MimeMessage) {
			mm = (MimeMessage) object;
		}
		else if (object instanceof QueueMessage) {
			QueueMessage qm = (QueueMessage) object;
			String sessionName = (String) qm.getProperty("SESSION");

			if (sessionName == null) {
				sessionName = DEFAULT_SESSION;
			}

			session = getSession(sessionName);

			if (session != null) {
				mm = new MimeMessage(session);
				// The mail takes the addresses, subject and body of the queue message.
				try {
					if (qm.getProperty(QueueMessage.FROM) != null) {
						mm.setFrom((String) qm.getProperty(QueueMessage.FROM));
					}
					// A null address string passed to setRecipients removes that header, so absent
					// CC or BCC properties give no such field.
					mm.setRecipients(Message.RecipientType.TO, (String) qm.getProperty(QueueMessage.TO));
					mm.setRecipients(Message.RecipientType.CC, (String) qm.getProperty(QueueMessage.CC));
					mm.setRecipients(Message.RecipientType.BCC, (String) qm.getProperty(QueueMessage.BCC));
					mm.setSubject((String) qm.getProperty(QueueMessage.SUBJECT));
					// The body goes through convertToBytes, so a Message given as the body is sent
					// as its decoded content bytes.
					mm.setDataHandler(new DataHandler(new ByteArrayDataSource(convertToBytes(qm.getBody()), "text/plain")));
				}
				catch (MessagingException mex) {
					throw new TransactionException(mex, TransactionException.INVREQ);
				}
			}
		}

		if (mm != null) {
			try {
				// A send failure surfaces as INVREQ; commit's loop records it and goes on with the
				// remaining elements.
				Transport.send(mm);
			}
			catch (MessagingException mex) {
				throw new TransactionException(mex, TransactionException.INVREQ);
			}
		}
	}

}
