package com.welbenex.etp.transaction.tn3270.admin;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * The settings of the server inside a web application: its deploy.properties on the class path,
 * which the application only reads.
 */
public class ServletPersistenceProvider implements ConfigPersistenceProvider {

	@Override
	public Reader getReader() throws IOException {
		// Resolved through this class's loader, so the file must sit at the root of the
		// application's classes or of a jar they load.
		InputStream in = ServletPersistenceProvider.class.getClassLoader().getResourceAsStream("deploy.properties");
		if (in == null) {
			throw new FileNotFoundException("deploy.properties is not on the class path");
		}
		// The caller closes the reader, which also closes the stream.
		return new InputStreamReader(in, StandardCharsets.ISO_8859_1);
	}

	@Override
	public Writer getWriter() throws IOException {
		// Always throws, so settings changed at run time cannot be saved here.
		throw new IOException("the deploy.properties of a web application are read only");
	}
}
