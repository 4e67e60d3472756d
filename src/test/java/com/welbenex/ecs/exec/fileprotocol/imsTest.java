/*
 * Reads length-prefixed segments from a socket peer through an ims file, and checks that a segment
 * split across two network pieces comes back whole.
 */
package com.welbenex.ecs.exec.fileprotocol;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class imsTest {

    /** A segment of 6 data bytes (length 8) that arrives in two pieces, then a second segment. */
    @Test
    void segmentSentInTwoPiecesIsReadWhole() throws Exception {
        // Each segment starts with a two-byte length that counts itself: 0,8 gives six data bytes
        // (ABCDEF, spread over both pieces), and 0,3 gives one (G).
        try (ServerSocket server = socketTest.peer(new byte[] { 0, 8, 'A', 'B', 'C' },
                new byte[] { 'D', 'E', 'F', 0, 3, 'G' })) {
            ims i = new ims();
            i.init("ims:localhost:" + server.getLocalPort(), false);
            assertEquals(0, i.open(3));
            byte[] buf = new byte[8];
            assertEquals(8, i.read(buf, 0, 8));
            assertEquals("ABCDEF", new String(buf, 2, 6));
            assertEquals(3, i.read(buf, 0, 8));
            assertEquals('G', buf[2]);
            i.close(0);
        }
    }
}
