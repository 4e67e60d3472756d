/*
 * Makes the WebSocket container use the single TerminalWebSocketServer instance, created when this
 * class loads, for every endpoint request whatever endpoint class is asked for, so all connections
 * share one session handler.
 */
package com.welbenex.etp.transaction.websocket;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.server.ServerEndpointConfig;

public class TerminalWebSocketServerConfigurator extends ServerEndpointConfig.Configurator {

	private static final Logger LOGGER = Logger.getLogger(TerminalWebSocketServerConfigurator.class.getName());
	private static final TerminalWebSocketServer server = TerminalWebSocketServer.getInstance();

	public TerminalWebSocketServerConfigurator() {
		LOGGER.setLevel(Level.INFO);
	}

	@Override
	public <T> T getEndpointInstance(Class<T> endpointClass) throws InstantiationException {
		return (T) server;
	}
}
