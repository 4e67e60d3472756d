/*
 * Runs the spool queue against a local JDK HTTP server at /spool and a proxy environment that
 * supplies a facility and the spool.SPOOL.apiendpoint parameter. One test checks that a commit
 * retried after a failed post sends only the job that had not yet been sent. The others check that
 * a short record dequeues without padding and that an https queue name still posts to the
 * configured http endpoint.
 */
package com.welbenex.etp.transaction.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Spool files posted to the spool endpoint at commit.
 */
class TransactionQueueSPOOLTest {

	@Test
	void retriedCommitDoesNotPostASentJobAgain() throws Exception {
		List<String> posted = new ArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/spool", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			posted.add(body);
			// the second job fails on its first post only
			int status = body.startsWith("SECOND") && posted.indexOf(body) == posted.size() - 1 ? 500 : 200;
			// The status comes from indexOf, which finds the first equal body. On the first SECOND
			// post that body is the last entry, giving 500. On the retry indexOf still finds the
			// earlier copy, which is no longer last, so the status is 200.
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		try {
			String endpoint = "http://127.0.0.1:" + server.getAddress().getPort() + "/spool";
			BridgeFacility facility = (BridgeFacility) Proxy.newProxyInstance(BridgeFacility.class.getClassLoader(),
					new Class<?>[] {BridgeFacility.class}, (proxy, method, args) -> null);
			TransactionEnvironment env = (TransactionEnvironment) Proxy.newProxyInstance(
					TransactionEnvironment.class.getClassLoader(), new Class<?>[] {TransactionEnvironment.class},
					(proxy, method, args) -> {
						if ("getPrincipalFacility".equals(method.getName())) {
							return facility;
						}
						if ("getParameter".equals(method.getName()) && "spool.SPOOL.apiendpoint".equals(args[0])) {
							return endpoint;
						}
						return null;
					});
			TransactionQueueSPOOL queue = new TransactionQueueSPOOL(endpoint, env);
			queue.open();
			queue.enq(new QueueMessage("FIRST".getBytes(StandardCharsets.ISO_8859_1)));
			// Closing ends the first job, so the next enq starts a second one and commit has two
			// jobs to post.
			queue.close();
			queue.enq(new QueueMessage("SECOND".getBytes(StandardCharsets.ISO_8859_1)));

			// The first commit fails on the 500 for SECOND. The retry must post SECOND again but
			// not FIRST, which already got a 200.
			assertThrows(TransactionException.class, queue::commit);
			queue.commit();

			assertEquals(1, posted.stream().filter(b -> b.startsWith("FIRST")).count());
			assertEquals(2, posted.stream().filter(b -> b.startsWith("SECOND")).count());
		} finally {
			server.stop(0);
		}
	}

	@Test
	void aShortRecordIsDequeuedAsEnqueued() {
		TransactionQueueSPOOL queue = new TransactionQueueSPOOL("http://localhost/spool", env(null));
		queue.open();
		QueueMessage record = new QueueMessage("Caf\u00e9 au lait".getBytes(StandardCharsets.ISO_8859_1));
		// With an 80-byte line length, the 12-character record is not padded to 80 on dequeue and
		// comes back followed only by CRLF.
		record.setLineLength(80);
		queue.enq(record);

		QueueMessage job = (QueueMessage) queue.deq(true);

		assertEquals("Caf\u00e9 au lait\r\n", new String((byte[]) job.getBody(), StandardCharsets.ISO_8859_1));
	}

	@Test
	void anHttpsQueueOnAnHttpEndpointPostsInTheSpoolEncoding() throws Exception {
		List<String> posted = new ArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/spool", exchange -> {
			posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			// The queue is named with an https address, but the endpoint parameter is plain http
			// on the local server, and the post goes there.
			TransactionQueueSPOOL queue = new TransactionQueueSPOOL("https://spool",
					env("http://127.0.0.1:" + server.getAddress().getPort() + "/spool"));
			queue.open();
			queue.enq(new QueueMessage("Caf\u00e9".getBytes(StandardCharsets.ISO_8859_1)));

			queue.commit();

			// The é arrives as one ISO-8859-1 byte, followed by CRLF.
			assertEquals(List.of("Caf\u00e9\r\n"), posted);
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Every other environment call returns null, and a null endpoint leaves
	 * spool.SPOOL.apiendpoint unset.
	 */
	private static TransactionEnvironment env(String endpoint) {
		BridgeFacility facility = (BridgeFacility) Proxy.newProxyInstance(BridgeFacility.class.getClassLoader(),
				new Class<?>[] {BridgeFacility.class}, (proxy, method, args) -> null);
		return (TransactionEnvironment) Proxy.newProxyInstance(TransactionEnvironment.class.getClassLoader(),
				new Class<?>[] {TransactionEnvironment.class}, (proxy, method, args) -> {
					if ("getPrincipalFacility".equals(method.getName())) {
						return facility;
					}
					if ("getParameter".equals(method.getName()) && "spool.SPOOL.apiendpoint".equals(args[0])) {
						return endpoint;
					}
					return null;
				});
	}
}
