/*
 * Wraps a servlet request so its body can be read more than once. The first call to getInputStream
 * or getReader reads the whole wrapped body into a byte array, and every later call gets a fresh
 * stream over that array. getReader decodes it with the request's character encoding, or with the
 * default job charset when none is set.
 */
package com.welbenex.ebp;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/** A request whose body is read once and kept, so it can be read any number of times. */
public class MultiReadHttpServletRequest extends HttpServletRequestWrapper {

	private byte[] body;

	public MultiReadHttpServletRequest(HttpServletRequest request) {
		super(request);
	}

	/**
	 * Synchronized so two first readers cannot both drain the wrapped stream; reading stops once
	 * read returns no bytes.
	 */
	private synchronized byte[] body() throws IOException {
		if (body == null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (InputStream in = super.getInputStream()) {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0)
					bos.write(buf, 0, n);
			}
			body = bos.toByteArray();
		}
		return body;
	}

	@Override
	public ServletInputStream getInputStream() throws IOException {
		final ByteArrayInputStream in = new ByteArrayInputStream(body());
		return new ServletInputStream() {
			@Override
			public int read() {
				return in.read();
			}

			@Override
			public int read(byte[] b, int off, int len) {
				return in.read(b, off, len);
			}

			@Override
			public boolean isFinished() {
				// Finished once every cached byte has been read.
				return in.available() == 0;
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setReadListener(ReadListener listener) {
				// Only blocking reads are supported.
				throw new UnsupportedOperationException();
			}
		};
	}

	@Override
	public BufferedReader getReader() throws IOException {
		String enc = getCharacterEncoding();
		Charset cs = enc == null ? EBPConfig.getDefaultJobCharset() : Charset.forName(enc);
		return new BufferedReader(new InputStreamReader(getInputStream(), cs));
	}
}
