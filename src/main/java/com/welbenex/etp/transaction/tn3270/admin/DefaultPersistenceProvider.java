package com.welbenex.etp.transaction.tn3270.admin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The settings of the standalone server: the file TMServer.properties, found as the first such
 * file on the class path (a folder put ahead of the classes brings its own), read and written in
 * place.
 */
public class DefaultPersistenceProvider implements ConfigPersistenceProvider {

	public static final String CONFIG_FILE = "TMServer.properties";

	private File getFile() throws IOException {
		URL url = DefaultPersistenceProvider.class.getClassLoader().getResource(CONFIG_FILE);
		// A file packed inside a jar has a "jar" URL and cannot be rewritten in place, so only
		// "file" URLs are accepted.
		if (url == null || !"file".equals(url.getProtocol())) {
			throw new FileNotFoundException(CONFIG_FILE + " is not a file on the class path");
		}
		try {
			// toURI decodes escapes such as %20, which a plain URL path would keep.
			return new File(url.toURI());
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
	}

	@Override
	public Reader getReader() throws IOException {
		// ISO-8859-1 is the encoding java.util.Properties uses for byte streams.
		return Files.newBufferedReader(getFile().toPath(), StandardCharsets.ISO_8859_1);
	}

	@Override
	public Writer getWriter() throws IOException {
		// Opening truncates the existing file, so the caller must write the complete settings.
		return Files.newBufferedWriter(getFile().toPath(), StandardCharsets.ISO_8859_1);
	}
}
