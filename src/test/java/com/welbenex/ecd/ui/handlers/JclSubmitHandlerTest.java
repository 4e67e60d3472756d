/*
 * Starts a local HTTP server that records each request and answers 200 with a small XML body only
 * for user ebpuser with password secret, and 401 otherwise. The test builds server settings from a
 * PreferenceStore, submits a JCL deck through JclSubmitHandler, and checks the recorded request,
 * the returned lines and the failure on a wrong password.
 */
package com.welbenex.ecd.ui.handlers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;
import com.welbenex.ecd.internal.ui.preferences.JESServerPrefsPage;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.eclipse.jface.preference.PreferenceStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The JCL submit handler posts the deck to the /submit of the JES server that the preferences name. */
class JclSubmitHandlerTest {

	static final String DECK = "//PAYJOB JOB (ACCT),'PAY',CLASS=A\n//STEP1 EXEC PGM=IEFBR14\n";

	HttpServer server;
	/**
	 * One entry per request holds the method, URI, decoded user:password and content type, then a
	 * newline and the body, so a single equality check covers the whole request.
	 */
	final List<String> requests = new ArrayList<>();

	@BeforeEach
	void startServer() throws IOException {
		// Port 0 lets the system pick a free port, which the test reads back through getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ new String(Base64.getDecoder().decode(auth.substring("Basic ".length())), StandardCharsets.UTF_8) + " "
					+ exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			boolean known = auth.equals("Basic " + Base64.getEncoder().encodeToString("ebpuser:secret".getBytes()));
			byte[] body = "<response>\n<jobs>7</jobs>\n</response>\n".getBytes();
			// A length of -1 sends no body, so a refused request carries headers only.
			exchange.sendResponseHeaders(known ? 200 : 401, known ? body.length : -1);
			if (known)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@AfterEach
	void stopServer() {
		server.stop(0);
	}

	@Test
	void theDeckIsPostedWithThePreferencesServerAndUser() throws Exception {
		PreferenceStore store = new PreferenceStore();
		store.setValue(JESServerPrefsPage.JESSERVER_PREFERENCE, "http://127.0.0.1:" + server.getAddress().getPort());
		store.setValue(JESServerPrefsPage.JESSERVERNAME_PREFERENCE, "LOCAL");
		store.setValue(JESServerPrefsPage.JESREFRESH_PREFERENCE, 5000);
		store.setValue(JESServerPrefsPage.JESSERVER_USER, "ebpuser");
		JclSubmitHandler handler = new JclSubmitHandler();
		// getServerSettings returns the URL, the server name, the refresh interval as text, the
		// user and, last at index 4, the password passed in separately.
		handler.ebpServerSettings = JclSubmitHandler.getServerSettings(store, "secret");
		assertArrayEquals(new String[] { "http://127.0.0.1:" + server.getAddress().getPort(), "LOCAL", "5000", "ebpuser", "secret" },
				handler.ebpServerSettings);

		List<String> answer = handler.submit("deck=" + DECK, "UTF-8");
		assertEquals(Arrays.asList("<response>", "<jobs>7</jobs>", "</response>"), answer);
		// The deck goes to /submit with an empty query, as UTF-8 plain text, with the stored user
		// and password as Basic credentials.
		assertEquals(Arrays.asList("POST /submit? ebpuser:secret text/plain; charset=UTF-8\ndeck=" + DECK), requests);

		// The handler reads the password from this array when it submits, so changing index 4
		// makes the next request get 401, which submit reports as an IOException.
		handler.ebpServerSettings[4] = "wrong";
		IOException refused = assertThrows(IOException.class, () -> handler.submit("deck=" + DECK, "UTF-8"));
		assertEquals(true, refused.getMessage().contains("401"), refused.getMessage());

		// An empty store yields the preference page's default server URL.
		assertEquals(JESServerPrefsPage.serverDefault, JclSubmitHandler.getServerSettings(new PreferenceStore(), "")[0]);
	}
}
