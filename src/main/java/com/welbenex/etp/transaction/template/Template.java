package com.welbenex.etp.transaction.template;

import com.welbenex.etp.transaction.api.TransactionEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A document template (DOCTEMPLATE). The setting "template.&lt;name&gt;" names its file or class
 * path resource; without it the name itself is looked up, first as a file, then on the class
 * path. The template's bytes are used as stored.
 */
public class Template {

	private final byte[] data;

	private Template(byte[] data) {
		this.data = data;
	}

	/**
	 * Reads the template.
	 *
	 * @param hostCodePage the code page of the document the template goes into (the bytes are
	 *            taken as stored, so it does not change them)
	 * @throws FileNotFoundException when no file or resource holds the template
	 */
	public static Template obtainTemplate(TransactionEnvironment env, String name, String hostCodePage) throws FileNotFoundException {
		if (name == null || name.trim().isEmpty()) {
			throw new FileNotFoundException("No template name");
		}
		String location = null;
		if (env != null) {
			// The setting key uses the trimmed name, so a name of " inv " looks up "template.inv".
			location = env.getParameter("template." + name.trim());
		}
		if (location == null || location.trim().isEmpty()) {
			location = name.trim();
		} else {
			location = location.trim();
		}
		// The stream is closed on every path. A missing file or resource is rethrown as is; any
		// other read error becomes a FileNotFoundException that keeps the original as its cause,
		// so callers handle only one exception type.
		try (InputStream in = open(location)) {
			return new Template(in.readAllBytes());
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			FileNotFoundException fnf = new FileNotFoundException("Template '" + name + "' could not be read: " + e.getMessage());
			fnf.initCause(e);
			throw fnf;
		}
	}

	private static InputStream open(String location) throws FileNotFoundException {
		File f = new File(location);
		// A file on disk wins over a class path resource of the same name. A directory is not a
		// file and falls through to the class path.
		if (f.isFile()) {
			return new FileInputStream(f);
		}
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = Template.class.getClassLoader();
		}
		// Class path resource names take no leading slash, so "/templates/a" is looked up as
		// "templates/a".
		String resource = location.startsWith("/") ? location.substring(1) : location;
		InputStream in = loader.getResourceAsStream(resource);
		if (in == null) {
			throw new FileNotFoundException("Template not found: " + location);
		}
		return in;
	}

	public byte[] toByteArray() {
		return data;
	}
}
