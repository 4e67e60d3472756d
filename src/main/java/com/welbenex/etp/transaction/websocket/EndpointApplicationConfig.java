/*
 * Tells the websocket container which endpoints to deploy. Annotated endpoint classes are passed
 * through unchanged. One programmatic endpoint is built for TerminalWebSocketServer at
 * /terminalwebsocket, and its configurator supplies the shared server instance. Both methods print
 * the scanned classes to standard output.
 */
package com.welbenex.etp.transaction.websocket;

import java.util.HashSet;
import java.util.Set;

import javax.websocket.Endpoint;
import javax.websocket.server.ServerApplicationConfig;
import javax.websocket.server.ServerEndpointConfig;

public class EndpointApplicationConfig implements ServerApplicationConfig {

    @Override
    public Set<Class<?>> getAnnotatedEndpointClasses(Set<Class<?>> scanned) {
        System.out.println(scanned);
        return scanned;
    }

    @Override
    public Set<ServerEndpointConfig> getEndpointConfigs(Set<Class<? extends Endpoint>> scanned) {
        System.out.println(scanned);
        // Only the built config is returned, so scanned Endpoint subclasses are not deployed by
        // themselves.
        Set<ServerEndpointConfig> result = new HashSet<>();
        result.add(ServerEndpointConfig.Builder
                .create(TerminalWebSocketServer.class, "/terminalwebsocket")
                .configurator(new TerminalWebSocketServerConfigurator()).build());
        return result;
    }

}
