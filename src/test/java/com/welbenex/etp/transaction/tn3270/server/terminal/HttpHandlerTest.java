/*
 * Sends a terminal's transaction data through HttpHandler.messageFromTerminal as a GET to a local
 * HTTP server, and checks that it arrives whole. The server parses the query the way a servlet
 * would: it splits the raw query on "&" and decodes each value with the charset HttpHandler
 * reports. An unencoded ampersand or blank in the commarea would therefore show up as a broken or
 * altered pair.
 */
package com.welbenex.etp.transaction.tn3270.server.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HttpHandlerTest {

	@Test
	void transactionDataWithBlanksAndAmpersandReachesThePlatformWhole() throws Exception {
		Map<String, String> received = new HashMap<String, String>();
		// Port 0 lets the system pick a free port, which is read back through getAddress when the
		// request URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/servlet", exchange -> {
			// the parameters as a servlet reads them
			for (String parameter : exchange.getRequestURI().getRawQuery().split("&")) {
				String[] nameValue = parameter.split("=", 2);
				received.put(nameValue[0], URLDecoder.decode(nameValue[1], HttpHandler.get3270CharsetEnvVariable()));
			}
			// A length of -1 sends no body, so the status alone is the answer, read by the test as
			// the first list element "200".
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		HttpHandler http = new HttpHandler();
		try {
			// "ORD1 A&B" entered on the start screen
			Map<Object, Object> data = new HashMap<Object, Object>();
			data.put("transid", "ORD1");
			data.put("commarea", " A&B");
			List<String> answer = http.messageFromTerminal(data,
					"http://127.0.0.1:" + server.getAddress().getPort() + "/servlet", "GET");

			assertEquals("200", answer.get(0));
			assertEquals("ORD1", received.get("transid"));
			assertEquals(" A&B", received.get("commarea"));
		} finally {
			// Runs in finally, so the handler's executor and the server are stopped even when an
			// assertion fails.
			http.getExecutor().shutdown();
			server.stop(0);
		}
	}
}
