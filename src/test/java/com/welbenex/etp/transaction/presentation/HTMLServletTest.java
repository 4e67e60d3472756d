/*
 * Starts an embedded Jetty server that serves HTMLServlet and a recording /submit endpoint, sets
 * up the servlet environment from in-memory settings, and drives transactions over HTTP. The
 * settings route each test transaction to QUEUEDEMO and define its queues. The internal reader
 * queue posts to this server's own /submit, so its deck is captured in SUBMITTED.
 */
package com.welbenex.etp.transaction.presentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Transactions through HTMLServlet as the web application serves it (/servlet), with the program
 * QUEUEDEMO and the map set DEMOSET.bms of the test class path: the HTML page of a map, TS and TD
 * queues, a TEE queue, the internal reader posting a job deck to /submit.
 */
class HTMLServletTest {

	/**
	 * Copy-on-write because the server thread adds to the list while the test thread reads it.
	 */
	private static final List<String> SUBMITTED = new CopyOnWriteArrayList<>();
	private static Server server;
	private static String base;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 picks a free port, and the real one is read back after start to build base.
		server = new Server(0);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ServletHolder htmlServlet = new ServletHolder(new HTMLServlet());
		context.addServlet(htmlServlet, "/servlet");
		// Both mappings share one servlet instance, so the transaction id can come as a query
		// parameter or as the path after /servlet.
		context.addServlet(htmlServlet, "/servlet/*");
		context.addServlet(new ServletHolder(new HttpServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				// Records the raw posted body for the internal reader test and replies with a
				// fixed line.
				SUBMITTED.add(new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
				resp.getWriter().write("HCI001I job queued");
			}
		}), "/submit");
		server.setHandler(context);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		// The settings must be built after start, because the intrdr queue needs base with its
		// real port.
		String settings = "transaction.mapd=queuedemo\ntransaction.tsqd=queuedemo\ntransaction.rdrq=queuedemo\n"
				+ "transaction.tdwr=queuedemo\ntransaction.tdrd=queuedemo\ntransaction.chnd=queuedemo\n"
				+ "queue.TEEQ=tee:TEEA,TEEB\nqueue.TEEA=app:TEEA\nqueue.TEEB=app:TEEB\n"
				+ "program.queuedemo=" + QUEUEDEMO.class.getName() + "\n"
				+ "queue.DEMO=session:DEMO\nqueue.INRD=intrdr:" + base + "/submit\n";
		HTMLServletEnvironment.init(new ByteArrayInputStream(settings.getBytes(StandardCharsets.ISO_8859_1)));
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
		// The cast picks the ServletContext overload, since a bare null would match both init
		// methods and not compile.
		HTMLServletEnvironment.init((ServletContext) null);
	}

	private static String get(String transid, String commarea) throws Exception {
		// The commarea is URL-encoded because items carry the | separator and, for the reader
		// deck, spaces, commas and quotes.
		return get("/servlet?transid=" + transid
				+ (commarea == null ? "" : "&commarea=" + URLEncoder.encode(commarea, StandardCharsets.UTF_8)));
	}

	private static String get(String path) throws Exception {
		HttpResponse<String> response = HttpClient.newHttpClient().send(
				HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode());
		return response.body();
	}

	@Test
	void mapIsSentAsAnHtmlPageWithItsFieldsByQueryOrPathAndAnUnknownTransactionRunsNothing() throws Exception {
		String page = get("MAPD", null);
		assertTrue(page.contains("<form name=\"DEMOMAP\""), page);
		assertTrue(page.contains("CUSTOMER DEMO"), page);
		assertTrue(page.contains("name=\"CUSTNM\"") && page.contains("name=\"CITY\""), page);
		assertTrue(get("/servlet/MAPD").contains("<form name=\"DEMOMAP\""));

		// A transaction id that has no transaction setting gives an empty body, still with status
		// 200.
		assertEquals("", get("NOPE", null));
	}

	@Test
	void temporaryStorageAndTransientDataGiveTheItemsBackInOrder() throws Exception {
		// QUEUEDEMO writes each item to a TS queue and a TD queue and reads both back, so the
		// order must hold in each.
		assertEquals("TS=alpha,beta,gamma TD=alpha,beta,gamma", get("TSQD", "alpha|beta|gamma"));
	}

	@Test
	void teeHandsTheItemsOnToEachOfItsQueuesWhenTheTaskEnds() throws Exception {
		get("TDWR", "TEEQ|first|second");
		// TEEQ is a tee over TEEA and TEEB, and after the TDWR task ends each of them reads back
		// both items in order.
		assertEquals("first,second", get("TDRD", "TEEA|2"));
		assertEquals("first,second", get("TDRD", "TEEB|2"));
	}

	@Test
	void internalReaderSubmitsTheDeckWhenTheTaskEnds() throws Exception {
		SUBMITTED.clear();
		get("RDRQ", "//RDRJOB JOB (ACCT),'INTRDR',CLASS=A|//STEP1 EXEC PGM=IEFBR14|//");
		// The cards are posted once, each followed by CRLF, under a deck= prefix.
		assertEquals(List.of("deck=//RDRJOB JOB (ACCT),'INTRDR',CLASS=A\r\n//STEP1 EXEC PGM=IEFBR14\r\n//\r\n"), SUBMITTED);
	}

	@Test
	void theChannelOfTheFirstRequestReachesTheTransaction() throws Exception {
		// The channel and container named on the request reach QUEUEDEMO, which sends back the
		// contents of container CUST.
		assertEquals("ADA", get("/servlet?transid=CHND&commarea=CUST&channelname=DEMOCH&containername=CUST&containerdata=ADA"));
	}
}
