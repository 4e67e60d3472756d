/*
 * Exercises EzasoketContext's descriptor table and its socket calls, using a loopback listener
 * only for connect. Descriptors come from getSocket() and map back to java.net sockets through
 * getSocket(int). Results come back either as return codes or in Binary parameters that the call
 * fills in.
 */
package com.welbenex.ecs.ezasoket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

import com.welbenex.ecs.exec.Binary;
import com.welbenex.ecs.exec.Variable;

class EzasoketContextTest {
    @Test
    void aNewSocketKeepsTheOpenOnes() throws Exception {
        EzasoketContext ctx = new EzasoketContext();
        // A new descriptor asked for after a close must differ from the second one, which is still
        // open.
        int first = ctx.getSocket(), second = ctx.getSocket();
        ctx.closeSocket(first);
        int third = ctx.getSocket();
        assertNotEquals(second, third);
        assertFalse(ctx.getSocket(second).isClosed());
        ctx.closeSocket(second);
        ctx.closeSocket(third);
    }

    @Test
    void selectOnADescriptorWithNoSocketSetsNotASocket() {
        EzasoketContext ctx = new EzasoketContext();
        Binary errNo = new Binary(0, true, 4, -1), retCode = new Binary(0, true, 4, -1);
        // The parameters are positional, as select reads them; errNo at index 9 and retCode at
        // index 10 receive the outcome.
        Object[] params = { null, new Binary(3, true, 4, -1), new Binary(0, true, 8, -1),
                new Binary(1, true, 4, -1), new Binary(0, true, 4, -1), null, null, null, null, errNo, retCode };
        ctx.select(params);
        assertEquals(10169, errNo.toInt());
        assertEquals(-1, retCode.toInt());
    }

    @Test
    void recvOnAnUnconnectedSocketClosesIt() throws Exception {
        EzasoketContext ctx = new EzasoketContext();
        int d = ctx.getSocket();
        Socket s = ctx.getSocket(d);
        // The socket was never connected, so recv returns 10217 and the socket is left closed.
        assertEquals(10217, ctx.recvFromSocket(d, 4, new Binary(0, true, 4, -1), new Binary(0, true, 4, -1)));
        assertTrue(s.isClosed());
    }

    @Test
    void connectReachesAPortAbove32767() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            int port = server.getLocalPort();
            assertTrue(port > 32767);
            EzasoketContext ctx = new EzasoketContext();
            int d = ctx.getSocket();
            // The port is written high byte first. For port 40000 (0x9C40), the high byte 0x9C is
            // negative as a Java byte, which is the case this test covers. The address bytes are
            // the loopback address the server listens on.
            byte[] name = { 0, 2, (byte) (port >> 8), (byte) port, 127, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0 };
            assertEquals(0, ctx.connectSocket(d, new Variable(name)));
            ctx.closeSocket(d);
        }
    }
}
