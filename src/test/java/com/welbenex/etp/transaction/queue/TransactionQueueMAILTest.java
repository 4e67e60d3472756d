/*
 * Sends a queue message through a MAIL queue and captures the result with a transport registered
 * under the protocol name keep. That transport is reached through a proxy naming context that
 * returns the mail session for the name mail. The test checks that commit hands one message to the
 * transport, with its recipient, sender, subject and body taken from the queue message.
 */
package com.welbenex.etp.transaction.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welbenex.etp.transaction.api.TransactionEnvironment;

import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.Provider;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.URLName;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;

import org.junit.jupiter.api.Test;

/**
 * Queue messages written to a MAIL queue are sent at commit.
 */
class TransactionQueueMAILTest {

	/**
	 * Static because Jakarta Mail builds the transport itself, so the test can only see what was
	 * sent through shared state.
	 */
	static final List<Message> SENT = new ArrayList<>();

	/** A transport that keeps the messages it is given. */
	public static class KeepingTransport extends Transport {
		public KeepingTransport(Session session, URLName urlname) {
			super(session, urlname);
		}

		@Override
		protected boolean protocolConnect(String host, int port, String user, String password) {
			return true;
		}

		@Override
		public void sendMessage(Message message, Address[] addresses) {
			SENT.add(message);
		}
	}

	@Test
	void commitSendsAQueueMessage() throws Exception {
		Properties props = new Properties();
		// Maps the rfc822 address type to the keep protocol, so mail to an Internet address goes
		// through KeepingTransport.
		props.setProperty("mail.transport.protocol.rfc822", "keep");
		Session session = Session.getInstance(props);
		session.addProvider(new Provider(Provider.Type.TRANSPORT, "keep", KeepingTransport.class.getName(), "test", "1"));
		Context context = (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] {Context.class},
				(proxy, method, args) -> "lookup".equals(method.getName()) && "mail".equals(args[0]) ? session : null);
		TransactionEnvironment env = (TransactionEnvironment) Proxy.newProxyInstance(
				TransactionEnvironment.class.getClassLoader(), new Class<?>[] {TransactionEnvironment.class},
				(proxy, method, args) -> "getNamingContext".equals(method.getName()) ? context : null);

		QueueMessage item = new QueueMessage("Order 42 shipped".getBytes());
		item.setProperty(QueueMessage.TO, "clerk@example.com");
		item.setProperty(QueueMessage.FROM, "orders@example.com");
		item.setProperty(QueueMessage.SUBJECT, "Order 42");
		TransactionQueueMAIL queue = new TransactionQueueMAIL("out", env);
		queue.enq(item);
		// Cleared after enq so that only what commit sends is counted.
		SENT.clear();
		queue.commit();
		queue.end();

		assertEquals(1, SENT.size());
		Message mail = SENT.get(0);
		assertEquals("clerk@example.com", mail.getRecipients(Message.RecipientType.TO)[0].toString());
		assertEquals("orders@example.com", mail.getFrom()[0].toString());
		assertEquals("Order 42", mail.getSubject());
		assertEquals("Order 42 shipped", new String(mail.getInputStream().readAllBytes()));
	}
}
