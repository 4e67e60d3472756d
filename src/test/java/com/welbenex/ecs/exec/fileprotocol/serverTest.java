package com.welbenex.ecs.exec.fileprotocol;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class serverTest {

    /** Each server file binds its own port, also after another server file in the same JVM. */
    @Test
    void secondServerInstanceListens() throws Exception {
        int port1, port2;
        // Both sockets are open together so the two ports differ; they are closed before the
        // server files bind them.
        try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
            port1 = a.getLocalPort();
            port2 = b.getLocalPort();
        }
        server first = new server();
        server second = new server();
        assertTrue(first.init("server:" + port1, false));
        assertTrue(second.init("server:" + port2, false));
        ((ServerSocket) first.getObject()).close();
        ((ServerSocket) second.getObject()).close();
    }
}
