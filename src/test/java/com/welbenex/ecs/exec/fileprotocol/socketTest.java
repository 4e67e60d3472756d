/*
 * Drives the socket file protocol against a peer thread on a local server socket. Each test opens
 * a socket by a "socket:" name and reads what the peer sends. A six-byte read must gather two
 * three-byte pieces, and a name with only a port must connect. Line-sequential reads must return
 * each line, including a last one with no line feed.
 */
package com.welbenex.ecs.exec.fileprotocol;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

/** Reads over a socket whose peer sends a record in two pieces, or ends without a line feed. */
class socketTest {

    /** Starts a peer that sends each part with a pause between them, then hangs up. */
    static ServerSocket peer(byte[]... parts) throws Exception {
        // Port 0 lets the system pick a free port, which the tests read back with getLocalPort.
        ServerSocket server = new ServerSocket(0);
        Thread t = new Thread(() -> {
            try (Socket s = server.accept(); OutputStream os = s.getOutputStream()) {
                for (byte[] part : parts) {
                    os.write(part);
                    os.flush();
                    Thread.sleep(200);
                }
            } catch (Exception e) { /* the test fails on the read */ }
        });
        // A daemon peer cannot keep the JVM alive if a test fails before the peer finishes.
        t.setDaemon(true);
        t.start();
        return server;
    }

    private static socket open(ServerSocket server, boolean lineSequential) {
        socket s = new socket();
        s.init("socket:localhost:" + server.getLocalPort(), lineSequential);
        assertEquals(0, s.open(3));
        return s;
    }

    @Test
    void recordSentInTwoPiecesIsReadWhole() throws Exception {
        try (ServerSocket server = peer("ABC".getBytes(), "DEF".getBytes())) {
            socket s = open(server, false);
            byte[] buf = new byte[6];
            // The first piece holds only three bytes, so 6 comes back only if read waits for the
            // second piece.
            assertEquals(6, s.read(buf, 0, 6));
            assertEquals("ABCDEF", new String(buf));
            s.close(0);
        }
    }

    @Test
    void aNameOfOnlyAPortConnectsToThisHost() throws Exception {
        try (ServerSocket server = peer("ABC".getBytes())) {
            socket s = new socket();
            s.init("socket:" + server.getLocalPort(), false);
            assertEquals(0, s.open(3));
            s.close(0);
        }
    }

    @Test
    void lastLineWithoutLineFeedIsReturned() throws Exception {
        try (ServerSocket server = peer("ONE\nTWO".getBytes())) {
            socket s = open(server, true);
            byte[] buf = new byte[5];
            // The first line "ONE" gives 3, with its line feed not counted. The second read gets
            // "TWO", and the buffer's last two bytes become spaces.
            assertEquals(3, s.read(buf, 0, 5));
            assertEquals(3, s.read(buf, 0, 5));
            assertEquals("TWO  ", new String(buf));
            // With both lines read and the peer gone, the next read returns -10.
            assertEquals(-10, s.read(buf, 0, 5));
            s.close(0);
        }
    }
}
