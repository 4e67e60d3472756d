package com.welbenex.etp.transaction.tn3270.admin;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Where the server's settings are kept: ConfigData reads them from the reader and writes changed
 * settings back through the writer.
 */
public interface ConfigPersistenceProvider {

	Reader getReader() throws IOException;

	/**
	 * Implementations may refuse to write by throwing IOException, as the servlet provider does.
	 */
	Writer getWriter() throws IOException;
}
