/*
 * Sends a mail through a mailto file to a small SMTP peer running on a background thread. The peer
 * answers commands, collects the DATA lines joined by '|', and marks any line that ends in a bare
 * LF, so the final assertion shows both the text that was sent and that every line ended in CR LF.
 */
package com.welbenex.ecs.exec.fileprotocol;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** A mail sent to an SMTP server that accepts only lines ended by CR LF. */
class mailtoTest {

    /**
     * Reads bytes up to an LF and keeps any CR. At end of stream it returns null and drops an
     * unfinished line.
     */
    private static String readLine(InputStream in) throws Exception {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n')
            line.append((char) c);
        return c < 0 ? null : line.toString();
    }

    @Test
    void mailIsSentWithCrLfLines() throws Exception {
        StringBuilder data = new StringBuilder();
        try (ServerSocket server = new ServerSocket(0)) {
            Thread peer = new Thread(() -> {
                try (Socket s = server.accept(); InputStream in = s.getInputStream();
                        OutputStream out = s.getOutputStream()) {
                    out.write("220 ready\r\n".getBytes(StandardCharsets.US_ASCII));
                    boolean inData = false;
                    String line;
                    while ((line = readLine(in)) != null) {
                        if (!line.endsWith("\r")) {
                            data.append("bare LF: ").append(line);
                            // Outside DATA a bare-LF line is refused with 500; inside DATA it is
                            // only recorded.
                            if (!inData) out.write("500 bare LF\r\n".getBytes(StandardCharsets.US_ASCII));
                            continue;
                        }
                        line = line.substring(0, line.length() - 1);
                        if (inData) {
                            if (line.equals(".")) break;
                            data.append(line).append('|');
                        } else {
                            // Only DATA switches the peer to collecting lines and is answered 354;
                            // every other command gets 250.
                            inData = line.equals("DATA");
                            out.write((inData ? "354 go\r\n" : "250 ok\r\n").getBytes(StandardCharsets.US_ASCII));
                        }
                    }
                } catch (Exception e) { /* the test fails on the result */ }
            });
            peer.setDaemon(true);
            peer.start();
            mailto m = new mailto();
            m.init("mailto:bob/HOST=localhost:" + server.getLocalPort(), true);
            assertEquals(0, m.open(2));
            assertEquals(0, m.write("HELLO\r\n".getBytes(StandardCharsets.US_ASCII), 0, 7));
            assertEquals(0, m.close(0));
            peer.join(10000);
        }
        // The peer saw three data lines: the To header, the body line HELLO, and an empty one.
        assertEquals("To: bob|HELLO||", data.toString());
    }
}
