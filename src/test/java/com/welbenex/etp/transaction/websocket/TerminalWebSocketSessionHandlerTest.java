/*
 * Checks the handler's shared singleton when one terminal name is registered twice: removing the
 * earlier session must leave the later one mapped to that name.
 */
package com.welbenex.etp.transaction.websocket;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Proxy;

import javax.websocket.Session;

import org.junit.jupiter.api.Test;

class TerminalWebSocketSessionHandlerTest {

	private static Session session() {
		// The proxy answers equals by identity and hashCode by identity hash, so two proxies are
		// distinct map keys; every other Session call returns null.
		return (Session) Proxy.newProxyInstance(Session.class.getClassLoader(), new Class<?>[] {Session.class},
				(proxy, method, args) -> "equals".equals(method.getName()) ? proxy == args[0]
						: "hashCode".equals(method.getName()) ? System.identityHashCode(proxy) : null);
	}

	@Test
	void closingTheOldSessionOfAReconnectedTerminalKeepsTheNewOne() {
		TerminalWebSocketSessionHandler handler = TerminalWebSocketSessionHandler.getInstance();
		Session old = session();
		Session renewed = session();
		handler.addTerminalRequest("Z998", old);
		handler.addTerminalRequest("Z998", renewed);
		try {
			handler.removeSession(old);
			assertSame(renewed, handler.findSession("Z998"));
		} finally {
			// The singleton outlives the test, so the renewed session is removed in finally and no
			// Z998 entry is left for other tests.
			handler.removeSession(renewed);
		}
	}
}
