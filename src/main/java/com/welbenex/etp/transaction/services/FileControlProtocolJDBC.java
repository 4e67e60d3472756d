package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * FileControlProtocolJDBC is a FileControlProtocol implementation based on
 * JDBC SQL databases.
 */
public class FileControlProtocolJDBC implements FileControlProtocol {

	/**
	 * This is the list of objects for each external filename
	 */
	private Hashtable<String, FileControlJDBC> datasets;
	/*
	 * The external filename is the key. Everything up to the first colon is
	 * stripped off to get the local name. An optional SQL connection name may
	 * follow the last semicolon; otherwise "file" is used.
	 */

	public FileControlProtocolJDBC() {
		datasets = new Hashtable<String, FileControlJDBC>();
	}

	private FileControlJDBC getDataset(String filename) {
		String externalFilename = filename;
		FileControlJDBC dataset = datasets.get(externalFilename);
		if (dataset != null)
			return dataset;

		// Default connection name (jndi)
		String sqlConnectionName = "file";

		// Extract local name, and jndi hint if it exists
		//
		int index = filename.indexOf(':');
		// Only the text before the first ':' is removed, unlike the FILE protocol, which removes
		// up to the last ':'.
		if (index >= 0)
			filename = filename.substring(index + 1); // strip the first colon stuff off
		// The connection name is the text after the last ';', e.g. "x:data/cust.xml;db1" loads
		// "data/cust.xml" using connection "db1".
		index = filename.lastIndexOf(';');
		if (index >= 0) {
			sqlConnectionName = filename.substring(index + 1);
			filename = filename.substring(0, index); // strip jndi hint off
		}

		// Make the filename local, and load the underlying file
		InputStream is = null;

		// Try loading file as resources
		try {
			is = this.getClass().getClassLoader().getResourceAsStream(filename);
		} catch (RuntimeException e) {
		}// swallow, try next one

		// Search order: this class's loader, then the system class loader, then the file system
		// path.
		if (is == null) {
			// Try loading as system resources
			try {
				is = ClassLoader.getSystemResourceAsStream(filename);
			} catch (RuntimeException e) {
			}// swallow, try next one
			if (is == null) {
				// Try loading as a java 'File' name.
				try {
					is = new FileInputStream(filename);
				} catch (FileNotFoundException e) {
				}// swallow, fall through to error handling
			}
		}

		// At this point, if is==null, all ways of loading the file have failed
		String exceptionMessage = "";
		if (is == null) {
			exceptionMessage = "Could not load file '" + filename
					+ "' in com.welbenex.etp.transaction.services.FileControlProtocolJDBC.getDataset().";
			if (LogSetup.IS_LOGGING_INFO)
				LogSetup.LOGGER.info(exceptionMessage);
			// Failures are not cached, so every call with a missing file retries all three
			// lookups.
			throw new TransactionException(exceptionMessage, TransactionException.FILENOTFOUND, 1);
		}

		try {
			dataset = new FileControlJDBC(is, sqlConnectionName);
			is.close();
			// The cache key is the full name as passed in, including the prefix and the connection
			// suffix, so the same file under different connection names is opened separately.
			datasets.put(externalFilename, dataset);
			return dataset;
		} catch (FactoryConfigurationError e) {
			// The stream is closed on every failure path before the error is rethrown with code
			// 17.
			try {
				is.close();
			} catch (IOException e1) {
				;
			} // swallow
			throw new TransactionException(e, TransactionException.IOERR);
		} catch (ParserConfigurationException e) {
			try {
				is.close();
			} catch (IOException e1) {
				;
			} // swallow
			throw new TransactionException(e, TransactionException.IOERR);
		} catch (SAXException e) {
			try {
				is.close();
			} catch (IOException e1) {
				;
			} // swallow
			throw new TransactionException(e, TransactionException.IOERR);
		} catch (IOException e) {
			try {
				is.close();
			} catch (IOException e1) {
				;
			} // swallow
			throw new TransactionException(e, TransactionException.IOERR);
		}
	}

	@Override
	public void unlock(TransactionEnvironment env, String filename, IDatatype token, String sysId) {
		getDataset(filename);
	}

	/**
	 * Ends the current browse and starts a new one with the given key.
	 */
	@Override
	public void resetBr(TransactionEnvironment env, String filename, IDatatype keyField,
			int keyLength, boolean generic, String reqId, String sysId, int compareMode, int keyMode) {

		if (LogSetup.IS_LOGGING)
			LogSetup.LOGGER
					.finer("filename=" + filename + ". keyField= " + keyField + ". keyLength=" + keyLength + ". generic=" + generic + ". reqId="
							+ reqId + ". sysId=" + sysId + ". compareMode=" + compareMode + ". keyMode=" + keyMode + ". ");

		FileControlJDBC dataset = getDataset(filename);
		dataset.endBr(env, reqId, sysId);

		// the browse now ends
		// and we start from scratch

		dataset.startBr(env, keyField, keyLength, generic, reqId, sysId, compareMode, keyMode);
	}

	@Override
	public void startBr(TransactionEnvironment env, String filename, IDatatype keyField, int keyLength, boolean generic, String reqId,
			String sysId, int compareMode, int keyMode) {
		if (LogSetup.IS_LOGGING)
			LogSetup.LOGGER
					.finer("filename=" + filename + ". keyField= " + keyField + ". keyLength=" + keyLength + ". generic=" + generic + ". reqId="
							+ reqId + ". sysId=" + sysId + ". compareMode=" + compareMode + ". keyMode=" + keyMode + ". ");

		FileControlJDBC dataset = getDataset(filename);
		dataset.startBr(env, keyField, keyLength, generic, reqId, sysId, compareMode, keyMode);
	}

	@Override
	public void endBr(TransactionEnvironment env, String filename, String reqId, String sysId) {
		FileControlJDBC dataset = getDataset(filename);
		dataset.endBr(env, reqId, sysId);
	}

	@Override
	public void write(TransactionEnvironment env, String filename, boolean massInsert, byte[] from, int length,
			IDatatype keyField, int keyLength, String sysId, int keyMode, boolean noSuspend) {
		FileControlJDBC dataset = getDataset(filename);
		dataset.write(env, massInsert, from, length, keyField, keyLength, sysId, keyMode, noSuspend);
	}

	@Override
	public void rewrite(TransactionEnvironment env, String filename, IDatatype token, byte[] from, int length, String sysId, boolean noSuspend) {
		FileControlJDBC dataset = getDataset(filename);
		dataset.rewrite(env, token, from, length, sysId, noSuspend);
	}

	@Override
	public byte[] read(TransactionEnvironment env, String filename, int readMode, IDatatype token, int length, 
			IDatatype keyField, int keyLength, boolean generic, String sysId, int keyMode, int compareMode, boolean noSuspend, boolean[] dupcheck) {
		FileControlJDBC dataset = getDataset(filename);
		return dataset.read(env, readMode, token, length, keyField, keyLength, generic, sysId, keyMode, compareMode, noSuspend, dupcheck);
	}

	@Override
	public byte[] readNext(TransactionEnvironment env, String filename, int readMode, IDatatype token, int length,
			IDatatype keyField, int keyLength, String reqId, String sysId, int keyMode, boolean noSuspend, boolean[] dupcheck) {
		FileControlJDBC dataset = getDataset(filename);
		return dataset.readNext(env, readMode, token, length, keyField, keyLength, reqId, sysId, keyMode, noSuspend, dupcheck);
	}

	@Override
	public byte[] readPrev(TransactionEnvironment env, String filename, int readMode, IDatatype token, int length,
			IDatatype keyField, int keyLength, String reqId, String sysId, int keyMode, boolean noSuspend, boolean[] dupcheck) {
		FileControlJDBC dataset = getDataset(filename);
		return dataset.readPrev(env, readMode, token, length, keyField, keyLength, reqId, sysId, keyMode, noSuspend, dupcheck);
	}

	@Override
	public int delete(TransactionEnvironment env, String filename, IDatatype token, IDatatype keyField, int keyLength,
			boolean generic, String sysId, boolean noSuspend, int keyMode) {
		FileControlJDBC dataset = getDataset(filename);
		return dataset.delete(env, token, keyField, keyLength, generic, sysId, noSuspend, keyMode);
	}
}
