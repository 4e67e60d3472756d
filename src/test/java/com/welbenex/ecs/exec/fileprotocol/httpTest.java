/*
 * Runs an HTTP file opened for input and output against an in-process server. The server's /echo
 * handler replies with the request body wrapped in text, and the reply is then read back line by
 * line into fixed-size records.
 */
package com.welbenex.ecs.exec.fileprotocol;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** An HTTP exchange opened for input and output: the body written after open is sent. */
class httpTest {
    private HttpServer server;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port, which the test reads back to build the URL.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/echo", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            byte[] reply = ("GOT " + body + "\nEND").getBytes();
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void bodyWrittenAfterOpenIsSentAndLastLineIsRead() {
        http h = new http();
        h.init("http://localhost:" + server.getAddress().getPort() + "/echo", true);
        assertEquals(0, h.open(3));
        assertEquals(0, h.write("HELLO".getBytes(), 0, 5));
        byte[] buf = new byte[9];
        assertEquals(9, h.read(buf, 0, 9));
        assertEquals("GOT HELLO", new String(buf));
        // The reply is 'GOT HELLO\nEND', so the second line holds three bytes and the rest of the
        // nine-byte record is padded with spaces.
        assertEquals(3, h.read(buf, 0, 9));
        assertEquals("END      ", new String(buf));
        // Once the last line has been read, the next read returns -10 instead of a length.
        assertEquals(-10, h.read(buf, 0, 9));
        h.close(0);
    }
}
