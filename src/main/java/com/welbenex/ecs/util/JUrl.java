/*
 * Builds and sends one HTTP request from curl style arguments. opt fills the field lists, the data
 * body and the URL, so it must run before exec, which reads them; a second opt call adds to the
 * lists and replaces data and URL. exec sets the headers, then writes a multipart body when there
 * are form fields (any -d data is then not sent) or else a form body from data, and returns the
 * response decoded as UTF-8.
 */
package com.welbenex.ecs.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * A small curl-like HTTP client: opt takes curl style arguments (-F name=value or name=@file
 * form fields, sent as multipart/form-data; -d data, sent as a form body; -H header; the URL
 * last) and exec sends the request and gives the response body.
 */
public class JUrl {
    /**
     * Each entry is {name, value}, split at the first '=', so "a=b=c" gives name "a" and value
     * "b=c".
     */
    private final List<String[]> formFields = new ArrayList<>();
    private final List<String> headers = new ArrayList<>();
    private String data;
    private String url;

    public JUrl opt(String[] args) {
        for (int i = 0; i < args.length; i++) {
            // Any argument not starting with '-' becomes the URL, so the last one wins.
            String a = args[i];
            // A flag's value is the next argument, taken by ++i; a trailing flag with nothing
            // after it starts with '-' and is skipped.
            if (a.equals("-F") && i + 1 < args.length) {
                String f = unquote(args[++i]);
                int eq = f.indexOf('=');
                formFields.add(new String[] { f.substring(0, eq), f.substring(eq + 1) });
            } else if (a.equals("-d") && i + 1 < args.length)
                data = unquote(args[++i]);
            else if (a.equals("-H") && i + 1 < args.length)
                headers.add(unquote(args[++i]));
            else if (!a.startsWith("-"))
                url = a;
        }
        return this;
    }

    /**
     * Strips one pair of enclosing double quotes; a lone quote is kept, as the length must be at
     * least two.
     */
    private static String unquote(String s) {
        return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    /** Sends the request (POST when there are form fields or data, else GET); the out argument is unused. */
    public String exec(Object out) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        for (String h : headers) {
            int colon = h.indexOf(':');
            // Headers with no colon, or one at the very start, are skipped; name and value are
            // trimmed.
            if (colon > 0)
                c.setRequestProperty(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
        }
        if (!formFields.isEmpty()) {
            // The nanosecond clock gives each request its own boundary.
            String boundary = "----JUrl" + System.nanoTime();
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (OutputStream os = c.getOutputStream()) {
                for (String[] f : formFields) {
                    String value = f[1];
                    String type = null;
                    // "@a.xml;type=text/xml" gives value "@a.xml" and type "text/xml"; 6 is the
                    // length of ";type=".
                    int semi = value.indexOf(";type=");
                    if (semi >= 0) {
                        type = value.substring(semi + 6);
                        value = value.substring(0, semi);
                    }
                    os.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
                    if (value.startsWith("@")) {
                        String file = value.substring(1);
                        // Only the last path element is sent as the filename, while the whole path
                        // is read for the content.
                        os.write(("Content-Disposition: form-data; name=\"" + f[0] + "\"; filename=\""
                                + Paths.get(file).getFileName() + "\"\r\n").getBytes(StandardCharsets.UTF_8));
                        os.write(("Content-Type: " + (type != null ? type : "application/octet-stream") + "\r\n\r\n")
                                .getBytes(StandardCharsets.UTF_8));
                        os.write(Files.readAllBytes(Paths.get(file)));
                    } else {
                        os.write(("Content-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n")
                                .getBytes(StandardCharsets.UTF_8));
                        os.write(value.getBytes(StandardCharsets.UTF_8));
                    }
                    os.write("\r\n".getBytes(StandardCharsets.UTF_8));
                }
                // The closing boundary ends with "--", marking the end of the parts.
                os.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
        } else if (data != null) {
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream os = c.getOutputStream()) {
                os.write(data.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Statuses of 400 and up are read from the error stream, which may be null, leaving an
        // empty body.
        InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null)
            try (InputStream is = in) {
                is.transferTo(body);
            }
        return body.toString(StandardCharsets.UTF_8);
    }
}
