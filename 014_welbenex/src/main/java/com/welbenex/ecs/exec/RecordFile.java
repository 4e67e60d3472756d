/*
 * Creates record-file handlers of several kinds (sequential, intrdr, relative, indexed,
 * transaction, XML), registers them in a context's file list, and drives bulk operations over that
 * list: init, begin/commit/rollback/recover, and unlock. A name is first resolved through
 * basicFile.resolveExpandedAlias into a DD name and a dataset name. The text before the first
 * colon of the dataset name is then looked up as a protocol prefix to get a class name prefix, and
 * the factory appends a type suffix and loads that class by reflection. When no prefix matches or
 * loading fails, the base class is used instead, except for transaction and XML files, which fall
 * back to one fixed class. Loaded classes are cached in a static table shared by every factory.
 */
package com.welbenex.ecs.exec;

import java.util.Hashtable;
import java.util.Vector;

public class RecordFile {

	/**
	 * Caches classes by name so each handler class goes through Class.forName at most once per
	 * name in the normal case. Entries are never removed; Hashtable synchronizes each get and put,
	 * but two threads may both load a name before either stores it.
	 */
	private final static Hashtable<String,Class<?>> forNameTable = new Hashtable<String,Class<?>>();

	/**
	 * Returns the cached class or loads and stores it. A failed load throws before the put, so
	 * only classes that loaded are kept and a missing class is looked up again on each request.
	 */
	private static Class<?> forName(String className) throws ClassNotFoundException {
		Class<?> c = null;
		
		c = forNameTable.get(className);
		if (c == null) {
			c = Class.forName(className);
			forNameTable.put(className, c);
		}
		return c;
	}

	public static void init(Context context) {
		init(context.getFilesReadOnly());
	}

	/**
	 * Each file's init runs in its own try, and any Throwable is discarded, so one failing file
	 * does not stop the rest of the list from being initialised.
	 */
	public static void init(Vector<basicFile> files) {
		if (files ==null)
			return;
		int size = files.size();
		for (int i=0; i<size; i++) {
			try {
				basicFile file = files.elementAt(i);
				file.init();
			} catch (Throwable e) {
			}
		}
	}

	public static void startTransaction(Context context) {
		startTransaction(context.getFilesReadOnly());
	}

	/**
	 * Unlike init and unlock, this has no per-file catch: if one file's begin throws, the files
	 * after it in the list are not started and the exception reaches the caller. The same holds
	 * for commit, rollback and recover below.
	 */
	private static void startTransaction(Vector<basicFile> files) {
		if (files ==null)
			return;
		int size = files.size();
		for (int i=0; i<size; i++) {
			basicFile f = (basicFile)files.elementAt(i);
			f.begin();
		}
	}

	public static void commitTransaction(Context context) {
		commitTransaction(context.getFilesReadOnly());
	}

	/**
	 * Commits every registered file in list order. Only handlers the factories added through
	 * getFiles are reached here.
	 */
	private static void commitTransaction(Vector<basicFile> files) {
		if (files ==null)
			return;
		int size = files.size();
		for (int i=0; i<size; i++) {
			basicFile f = (basicFile)files.elementAt(i);
			f.commit();
		}
	}


	public static void rollbackTransaction(Context context) {
		rollbackTransaction(context.getFilesReadOnly());
	}

	/**
	 * Rolls back every file in list order and stops at the first exception.
	 */
	private static void rollbackTransaction(Vector<basicFile> files) {
		if (files ==null)
			return;
		int size = files.size();
		for (int i=0; i<size; i++) {
			basicFile f = (basicFile)files.elementAt(i);
			f.rollback();
		}
	}


	public static void recoverTransaction(Context context) {
		recoverTransaction(context.getFilesReadOnly());
	}

	/**
	 * Calls recover on each file in list order and stops at the first exception.
	 */
	private static void recoverTransaction(Vector<basicFile> files) {
		if (files ==null)
			return;
		int size = files.size();
		for (int i=0; i<size; i++) {
			basicFile f = (basicFile)files.elementAt(i);
			f.recover();
		}
	}


	//
	// Methods for Factories of specific record file instances --------------------------------------
	//
	/*
	 * Sequential File -------------------------------
	 */
	public static seqFile getSeqFile(Context context) {
		// With a context, the new handler is appended to that context's file list, so the
		// transaction and unlock passes include it. Without a context it is returned unregistered.
		if (context !=null)
			return getSeqFile(context.getFiles());
		return getSeqFile((Vector<basicFile>)null);
	}

	/**
	 * Resolves the DD name to a dataset name and returns a sequential file handler
	 * for the dataset's protocol.
	 */
	public static seqFile getSeqFile(Context context, String fileType, String ddName) {
		String dsName = null;
		if (ddName != null) {
			// A resolved alias has the form "dd=dsn". Only the first two parts of the split are
			// used, and a value with no dataset part leaves the dataset name null. Without an
			// alias the argument itself is taken as the dataset name.
			String nameValue = basicFile.resolveExpandedAlias(ddName);
			if (nameValue != null) {
				String[] nameAndValue = nameValue.split("=");
				ddName = nameAndValue[0];
				dsName = nameAndValue.length > 1 ? nameAndValue[1] : null;
			} else {
				dsName = ddName;
				ddName = null;
			}
		}

		// This case occurs when the resolved alias has no dataset part. For example, "INFILE="
		// splits into just ["INFILE"] because split drops trailing empty strings, so the dataset
		// name stays null.
		if (dsName == null && ddName != null) {
			if (LogSetup.IS_LOGGING) {
				LogSetup.LOGGER.warning("No DSN associated with DD name '"+ddName+"'. Use property \"-D"+ddName+"=protocol:datasetname\" or environment variable \""+ddName+"=protocol:datasetname\" or EBP \"//"+ddName.toUpperCase()+" DD DSN=datasetname,DCB=PROTOCOL=protocol,DISP=SHR\". Using default file handler and potentially opening '"+ddName+"' as file name.");
			}
			// The handler returned here is not added to the context's file list and gets neither a
			// DD name nor a file name.
			return new seqFile();
		}

		// The DD name and file name are set only after the factory picks the class, because the
		// dataset name's prefix decides which handler class is created.
		seqFile seq = getSeqFile((context == null) ? (Vector<basicFile>)null : context.getFiles(), dsName);
		if (seq != null) {
			if (ddName != null)
				seq.ddName = ddName;
			if (dsName != null)
				seq.setFilename(dsName);
		}
		return seq;
	}

	/**
	 * Creates a plain base handler with no protocol lookup.
	 */
	private static seqFile getSeqFile(Vector<basicFile> files) {
		seqFile file = new seqFile();
		if (files != null)
			files.addElement(file);
		return file;
	}

	/**
	 * Same resolution as the three-argument form, but it always reads the second split element and
	 * has no separate no-DSN branch. When no alias exists, the argument becomes the dataset name
	 * and no DD name is set.
	 */
	public static seqFile getSeqFile(Context context, String fileId) {
		String dsName = null;
		if (fileId != null) {
			String nameValue = basicFile.resolveExpandedAlias(fileId);
			if (nameValue != null) {
				String[] nameAndValue = nameValue.split("=");
				fileId = nameAndValue[0];
				dsName = nameAndValue[1];
			} else {
				dsName = fileId;
				fileId = null;
			}
		}

		seqFile seq = getSeqFile((context == null) ? (Vector<basicFile>)null : context.getFiles(), dsName);
		if (seq != null) {
			if (fileId != null)
				seq.ddName = fileId;
			if (dsName != null)
				seq.setFilename(dsName);
		}
		return seq;
	}

	/**
	 * Loads the class "<mapped class>SequentialFile", e.g.
	 * "com.welbenex.ecs.zos.zOSSequentialFile" for "VSAM:x". If the prefix is unknown,
	 * the class cannot be loaded, or the cast fails, a plain registered seqFile is returned
	 * instead.
	 */
	private static seqFile getSeqFile(Vector<basicFile> files, String fileId) {
		// The "unknown" value is overwritten before use. It only matters if the lookup itself
		// throws.
		String protocol;
		protocol = "unknown";
		try {
			protocol = getHighlevelProtocolMap(fileId);
			if (protocol != null) {
				String classname = protocol + "SequentialFile";
				Class<?> c = forName(classname);
				seqFile file = (seqFile)c.newInstance();
				if (files != null)
					files.addElement(file);
				if (LogSetup.IS_LOGGING) {
					LogSetup.LOGGER.finer("Sequential file '"+fileId+"' being handled by '"+classname+"'");
				}
				return file;
			}
			if (LogSetup.IS_LOGGING) {
				LogSetup.LOGGER.finer("Sequential file '"+fileId+"' being handled by default handler");
			}
		} catch (Exception e) {
			if (LogSetup.IS_LOGGING) {
				LogSetup.LOGGER.severe("Sequential file handler not found for protocol '"+fileId+"' "+e.getMessage());
			}
		}
		// Reached when the prefix lookup returns null or the class cannot be loaded, instantiated
		// or cast. The base handler is still registered, so callers always receive a non-null
		// handler.
		seqFile file = new seqFile();
		if (files != null)
			files.addElement(file);
		return file;
	}

	/*
	 * Intrdr File -------------------------------
	 */
	public static intrdrFile getIntrdrFile(Context context) {
		// Context-or-null dispatch for intrdr handlers, with the same registration rule as
		// sequential files.
		if (context !=null)
			return getIntrdrFile(context.getFiles());
		return getIntrdrFile((Vector<basicFile>)null);
	}

	/**
	 * Resolves the name exactly like the sequential variant, but always takes the second split
	 * element as the dataset name.
	 */
	public static intrdrFile getIntrdrFile(Context context, String fileType, String ddName) {
		String dsName = null;
		if (ddName != null) {
			String nameValue = basicFile.resolveExpandedAlias(ddName);
			if (nameValue != null) {
				String[] nameAndValue = nameValue.split("=");
				ddName = nameAndValue[0];
				dsName = nameAndValue[1];
			} else {
				dsName = ddName;
				ddName = null;
			}
		}

		if (dsName == null && ddName != null) {
			if (LogSetup.IS_LOGGING) {
				LogSetup.LOGGER.warning("No DSN associated with DD name '"+ddName+"'. Use property \"-D"+ddName+"=protocol:datasetname\" or environment variable \""+ddName+"=protocol:datasetname\" or EBP \"//"+ddName.toUpperCase()+" DD DSN=datasetname,DCB=PROTOCOL=protocol,DISP=SHR\". Using default file handler and potentially opening '"+ddName+"' as file name.");
			}
			return new intrdrFile();
		}

		// The dataset name drives the class choice, and the DD name and file name are applied
		// afterwards.
		intrdrFile intrdr = getIntrdrFile((context == null) ? (Vector<basicFile>)null : context.getFiles(), dsName);
		if (intrdr != null) {
			if (ddName != null)
				intrdr.ddName = ddName;
			if (dsName != null)
				intrdr.setFilename(dsName);
		}
		return intrdr;
	}

	/**
	 * Creates and optionally registers a plain intrdr handler.
	 */
	private static intrdrFile getIntrdrFile(Vector<basicFile> files) {
		intrdrFile file = new intrdrFile();
		if (files != null)
			files.addElement(file);
		return file;
	}

	/**
	 * Two-argument form without a no-DSN warning branch. An unresolved argument is used as the
	 * dataset name.
	 */
	public static intrdrFile getIntrdrFile(Context context, String fileId) {
		String dsName = null;
		if (fileId != null) {
			String nameValue = basicFile.resolveExpandedAlias(fileId);
			if (nameValue != null) {
				String[] nameAndValue = nameValue.split("=");
				fileId = nameAndValue[0];
				dsName = nameAndValue[1];
			} else {
				dsName = fileId;
				fileId = null;
			}
		}

		intrdrFile intrdr = getIntrdrFile((context == null) ? (Vector<basicFile>)null : context.getFiles(), dsName);
		if (intrdr != null) {
			if (fileId != null)
				intrdr.ddName = fileId;
			if (dsName != null)
				intrdr.setFilename(dsName);
		}
		return intrdr;
	}

	/**
	 * Builds the class name with the same suffix as the sequential factory and casts the instance
	 * to intrdrFile. A failed cast is caught by the Exception handler and ends in the registered
	 * default handler.
	 */
	private static intrdrFile getIntrdrFile(Vector<basicFile> files, String fileId) {
		String protocol;
		protocol = "unknown";
		try {
			protocol = getHighlevelProtocolMap(fileId);
			if (protocol != null) {
				String classname = protocol + "SequentialFile";
				Class<?> c = forName(classname);
				intrdrFile file = (intrdrFile)c.newInstance();
				if (files != null)
					files.addElement(file);
				if (LogSetup.IS_LOGGING) {
					LogSetup.LOGGER.finer("Sequential file '"+fileId+"' being handled by '"+classname+"'");
				}
				return file;
			}
			if (LogSetup.IS_LOGGING) {
				LogSetup.LOGGER.finer("Sequential file '"+fileId+"' being handled by default handler");
			}
		} catch (Exception e) {
			if (LogSetup.IS_LOGGING) {
				LogSetup.LOGGER.severe("Sequential file handler not found for protocol '"+fileId+"' "+e.getMessage());
			}
		}
		intrdrFile file = new intrdrFile();
		if (files != null)
			files.addElement(file);
		return file;
	}

	/*
	 * Relative File ---------------------------------------
	 */
	public static relFile getRelFile(Context context) {
		// Registers the handler in the context's list when a context is given.
		return getRelFile((context == null) ? (Vector<basicFile>)null : context.getFiles());
	}

	/**
	 * Unlike the other three-argument factories, this one has no no-DSN warning branch, so a null
	 * dataset name goes straight to the protocol lookup, which returns null and yields a
	 * registered default handler.
	 */
	public static relFile getRelFile(Context context, String fileType, String ddName) {
		String dsName = null;
		if (ddName != null) {
			String nameValue = basicFile.resolveExpandedAlias(ddName);
			if (nameValue != null) {
				String[] nameAndValue = nameValue.split("=");
				ddName = nameAndValue[0];
				dsName = nameAndValue[1];
			} else {
				dsName = ddName;
				ddName = null;
			}
		}

		relFile rel = getRelFile((context == null) ? (Vector<basicFile>)null : context.getFiles(), dsName);
		if (rel != null) {
			if (ddName != null)
				rel.ddName = ddName;
			if (dsName != null)
				rel.setFilename(dsName);
		}
		return rel;
	}

	private static relFile getRelFile(Vector<basicFile> files) {
		relFile file = new relFile();
		if (files != null)
			files.addElement(file);
		return file;
	}

	/**
	 * This two-argument form carries the no-DSN branch that the three-argument form lacks.
	 */
	public static relFile getRelFile(Context context, String fileId) {
		String dsName = null;
		if (fileId != null) {
			String nameValue = basicFile.resolveExpandedAlias(fileId);
			if (nameValue != null) {
				String[] nameAndValue = nameValue.split("=");
				fileId = nameAndValue[0];
				dsName = nameAndValue[1];
			} else {
				dsName = fileId;
				fileId = null;
			}
		}

		if (dsName == null && fileId != null) {
			if (LogSetup.IS_LOGGING) {
				LogSetup.LOGGER.warning("No DSN associated with DD name '"+fileId+"'. Use property \"-D"+fileId+"=protocol:datasetname\" or environment variable \""+fileId+"=protocol:datasetname\" or EBP \"//"+fileId.toUpperCase()+" DD DSN=datasetname,DCB=PROTOCOL=protocol,DISP=SHR\". Using default file handler and potentially opening '"+fileId+"' as file name.");
			}
			return new relFile();
		}

		relFile rel = getRelFile((context == null) ? (Vector<basicFile>)null : context.getFiles(), dsName);
		if (rel != null) {
			if (fileId != null)
				rel.ddName = fileId;
			if (dsName != null)
				rel.setFilename(dsName);
		}
		return rel;
	}

	/**
	 * Public, so callers can pass their own list. For example, "ROX:acct" maps to
	 * "com.welbenex.ecs.xio.ROX" and loads "com.welbenex.ecs.xio.ROXRelativeFile".
	 */
	public static relFile getRelFile(Vector<basicFile> files, String fileId) {
		String protocol;
		protocol = "unknown";
		try {
			protocol = getHighlevelProtocolMap(fileId);
			if (protocol != null) {
				String classname = protocol + "RelativeFile";
				Class<?> c = forName(classname);
				relFile file = (relFile)c.newInstance();
				if (files != null)
					files.addElement(file);
				if (LogSetup.IS_LOGGING) {
					LogSetup.LOGGER.finer("Relative file '"+fileId+"' being handled by '"+classname+"'");
				}
				return file;
			}
			if (LogSetup.IS_LOGGING) {
				LogSetup.LOGGER.finer("Relative file '"+fileId+"' being handled by default handler");
			}
		} catch (Exception e) {
			if (LogSetup.IS_LOGGING) {
				LogSetup.LOGGER.severe("Relative file handler not found for protocol '"+fileId+"' "+e.getMessage());
			}
		}
		relFile file = new relFile();
		if (files != null)
			files.addElement(file);
		return file;
	}

	/*
	 * Indexed File ---------------------------------------
	 */
	public static idxFile getIdxFile(Context context) {
		return getIdxFile((context == null) ? (Vector<basicFile>)null : context.getFiles());
	}

	/**
	 * If a DD name is given, the resolution result replaces the dataset name argument. Otherwise
	 * the dataset name passes through unchanged, for example "CB:cust.dat", which loads
	 * "com.welbenex.ecs.mfc.CBIndexedFile".
	 */
	public static idxFile getIdxFile(Context context, String dsName, String ddName) {
		// an "env:" dataset name is resolved like a DD name
		if (dsName !=null && dsName.startsWith("env:")) {
			ddName = dsName;
			dsName = null;
		}
		if (ddName != null) {
			String nameValue = basicFile.resolveExpandedAlias(ddName);
			if (nameValue != null) {
				String[] nameAndValue = nameValue.split("=");
				ddName = nameAndValue[0];
				dsName = nameAndValue[1];
			} else {
				dsName = ddName;
				ddName = null;
			}
		}

		if (dsName == null && ddName != null) {
			if (LogSetup.IS_LOGGING) {
				LogSetup.LOGGER.warning("No DSN associated with DD name '"+ddName+"'. Use property \"-D"+ddName+"=protocol:datasetname\" or environment variable \""+ddName+"=protocol:datasetname\" or EBP \"//"+ddName.toUpperCase()+" DD DSN=datasetname,DCB=PROTOCOL=protocol,DISP=SHR\". Using default file handler and potentially opening '"+ddName+"' as file name.");
			}
			return new idxFile();
		}

		// With both names null the lookup gets null, so a registered default idxFile is returned.
		idxFile idx = getIdxFile((context == null) ? (Vector<basicFile>)null : context.getFiles(), dsName);
		if (idx != null) {
			if (ddName != null)
				idx.ddName = ddName;
			if (dsName != null)
				idx.setFilename(dsName);
		}
		return idx;
	}

	private static idxFile getIdxFile(Vector<basicFile> files) {
		idxFile file = new idxFile();
		if (files != null)
			files.addElement(file);
		return file;
	}

	public static idxFile getIdxFile(Context context, String fileId) {
		String dsName = null;
		if (fileId != null) {
			String nameValue = basicFile.resolveExpandedAlias(fileId);
			if (nameValue != null) {
				String[] nameAndValue = nameValue.split("=");
				fileId = nameAndValue[0];
				dsName = nameAndValue[1];
			} else {
				dsName = fileId;
				fileId = null;
			}
		}

		idxFile idx = getIdxFile((context == null) ? (Vector<basicFile>)null : context.getFiles(), dsName);
		if (idx != null) {
			if (fileId != null)
				idx.ddName = fileId;
			if (dsName != null)
				idx.setFilename(dsName);
		}
		return idx;
	}

	/**
	 * Same lookup-then-fallback pattern, with the "IndexedFile" suffix. Any loading or cast
	 * failure is logged at severe level and ends in the default handler.
	 */
	public static idxFile getIdxFile(Vector<basicFile> files, String fileId) {
		String protocol;
		protocol = "unknown";
		try {
			protocol = getHighlevelProtocolMap(fileId);
			if (protocol != null) {
				String classname = protocol + "IndexedFile";
				Class<?> c = forName(classname);
				idxFile file = (idxFile)c.newInstance();
				if (files != null)
					files.addElement(file);
				if (LogSetup.IS_LOGGING) {
					LogSetup.LOGGER.finer("Index file '"+fileId+"' being handled by '"+classname+"'");
				}
				return file;
			}
			if (LogSetup.IS_LOGGING) {
				LogSetup.LOGGER.finer("Index file '"+fileId+"' being handled by default handler");
			}
		} catch (Exception e) {
			if (LogSetup.IS_LOGGING) {
				LogSetup.LOGGER.severe("Index file handler not found for '"+fileId+"' "+e.getMessage());
			}
		}
		idxFile file = new idxFile();
		if (files != null)
			files.addElement(file);
		return file;
	}

	/*
	 * Transaction File -------------------------------
	 */
	public static Object getTransactionFile(Context context) {
		return getTransactionFile((context == null) ? (Vector<basicFile>)null : context.getFiles());
	}

	/**
	 * No base-class fallback exists here. Any Throwable, including a failed cast or a missing
	 * constructor, becomes a RuntimeException, so callers of every transaction-file factory must
	 * expect that exception.
	 */
	private static Object getTransactionFile(Vector<basicFile> files) {
		try {
			Class<?> c = forName("com.welbenex.ecs.exec.AS400TransactionFile");
			TransactionFile file = (TransactionFile)c.newInstance();
			if (files != null) {
				files.addElement(file);
			}
			return file;
		} catch (Throwable t) {
			throw new RuntimeException("AS400TransactionFile class not found.");
		}
	}


	public static Object getTransactionFile(Context context, String fileId) {
		return getTransactionFile((context == null) ? (Vector<basicFile>)null : context.getFiles(), fileId);
	}

	/**
	 * A null name, an unmatched prefix or a failed protocol load all end in the fixed transaction
	 * class.
	 */
	private static Object getTransactionFile(Vector<basicFile> files, String fileId) {
		if (fileId == null)
			return getTransactionFile(files);
		// "WORKSTATION-..." / "WORKSTATION_..." names use the AS/400 transaction file
		if (fileId.length() > 12) {
			// Index 11 is the character just after the 11 letters of "WORKSTATION".
			// "workstation_7A" has length 14 and '_' at index 11, so it matches. "WORKSTATION-"
			// has length 12, fails the length test and goes on to the protocol lookup.
			char ch = fileId.charAt(11);
			if ((ch == '-' || ch == '_') && fileId.toUpperCase().startsWith("WORKSTATION")) {
				try {
					Class<?> c = forName("com.welbenex.ecs.exec.AS400TransactionFile");
					TransactionFile file = (TransactionFile)c.newInstance();
					if (files != null) {
						files.addElement(file);
					}
					return file;
				} catch (Throwable t) {
					throw new RuntimeException("AS400TransactionFile class not found.");
				}
			}
		}
		// Any failure in the protocol branch is discarded silently, without logging, and the code
		// falls through to the fixed class.
		try {
			String protocol = getHighlevelProtocolMap(fileId);
			if (protocol != null) {
				String classname = protocol + "TransactionFile";
				Class<?> c = forName(classname);
				TransactionFile file = (TransactionFile)c.newInstance();
				if (files != null) {
					files.addElement(file);
				}
				return file;
			}
		} catch (Exception e) {}
		return getTransactionFile(files);
	}

	/*
	 * XML File -------------------------------
	 */
	public static XmlFile getXmlFile(Context context) {
		return getXmlFile((context == null) ? (Vector<basicFile>)null : context.getFiles());
	}

	/**
	 * Loads the XmlFile class through the cache rather than calling its constructor. Any failure
	 * becomes a RuntimeException.
	 */
	private static XmlFile getXmlFile(Vector<basicFile> files) {
		try {
			Class<?> c = forName("com.welbenex.ecs.exec.XmlFile");
			XmlFile file = (XmlFile)c.newInstance();
			if (files != null) {
				files.addElement(file);
			}
			return file;
		} catch (Throwable t) {
			throw new RuntimeException("XmlFile class not found.");
		}
	}

	public static XmlFile getXmlFile(Context context, String fileId) {
		return getXmlFile((context == null) ? (Vector<basicFile>)null : context.getFiles(), fileId);
	}

	/**
	 * Mirrors the transaction-file selection. WORKSTATION names and unmatched or failing prefixes
	 * both end with the base XmlFile class.
	 */
	private static XmlFile getXmlFile(Vector<basicFile> files, String fileId) {
		if (fileId == null)
			return getXmlFile(files);
		if (fileId.length() > 12) {
			char ch = fileId.charAt(11);
			if ((ch == '-' || ch == '_') && fileId.toUpperCase().startsWith("WORKSTATION")) {
				try {
					Class<?> c = forName("com.welbenex.ecs.exec.XmlFile");
					XmlFile file = (XmlFile)c.newInstance();
					if (files != null) {
						files.addElement(file);
					}
					return file;
				} catch (Throwable t) {
					throw new RuntimeException("XmlFile class not found.");
				}
			}
		}
		try {
			String protocol = getHighlevelProtocolMap(fileId);
			if (protocol != null) {
				// For example, "VSQL:orders" maps to "com.welbenex.ecs.isamsql.VSQL" and loads
				// "com.welbenex.ecs.isamsql.VSQLXmlFile".
				String classname = protocol + "XmlFile";
				Class<?> c = forName(classname);
				XmlFile file = (XmlFile)c.newInstance();
				if (files != null) {
					files.addElement(file);
				}
				return file;
			}
		} catch (Exception e) {}
		// Reached when no prefix matched or the protocol class failed to load.
		return getXmlFile(files);
	}

	/*
	 * Replacement class mappings
	 */
	private final static String[][] highlevelProtocols = { {"VSQL:","com.welbenex.ecs.isamsql.VSQL"},
	                                                       {"VDB:", "com.welbenex.ecs.isamsql.VDB"},
	                                                       {"CB:","com.welbenex.ecs.mfc.CB"},
	                                                       {"ROX:","com.welbenex.ecs.xio.ROX"},
	                                                       {"ZOS:","com.welbenex.ecs.zos.zOS"},
	                                                       {"VSAM:","com.welbenex.ecs.zos.zOS"},
	                                                       {"ZFILE:","com.welbenex.ecs.zos.zOS"},
	                                                       {"VSESYSIN:","com.welbenex.ecs.vse.VSEAssign"},
	                                                       {"VSEPRINTER:","com.welbenex.ecs.vse.VSEAssign"},
	                                                       {"VSEGDG:","com.welbenex.ecs.vse.VSEGDG"},
	};
	/**
	 * Extra protocol prefixes, checked only after the built-in table. A match returns the prefix
	 * without its colon as the class name prefix, so factories append the suffix to it, e.g. "ABC"
	 * plus "IndexedFile". The field is not synchronized.
	 */
	public static Vector<String> additionalProtocols = null;


	/**
	 * Returns the table array itself, not a copy, so writes through the result change lookups for
	 * every caller.
	 */
	public static String[][] getHighlevelProtocols() {
		return highlevelProtocols;
	}

	public static int getHighlevelProtocolCount() {
		return highlevelProtocols.length;
	}

	/**
	 * Valid indexes run from 0 to getHighlevelProtocolCount() - 1. Other values throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String getHighlevelProtocol(int i) {
		return highlevelProtocols[i][0];
	}

	public static String getHighlevelProtocolMap(int i) {
		return highlevelProtocols[i][1];
	}

	/**
	 * @return the replacement class for the file prototype passed if available
	 */
	public static String getHighlevelProtocolMap(String fileprototype) {
		//
		// the protocol is the prefix up to and including the first ':',
		// e.g. "CB:" or "VSEPRINTER:"
		//
		if (fileprototype != null) {
			// Only the first colon counts: "CB:a:b" yields "CB:". A null value or a name with no
			// colon returns null, which every factory treats as "use the default handler".
			int index = fileprototype.indexOf(':');
			if (index >= 0) {
				//
				// mask off the rest of the string.
				//
				fileprototype = fileprototype.substring(0,index+1);
				//
				// do a table lookup of the hardcoded table above
				//
				int length = getHighlevelProtocolCount();
				// Matching ignores case, so "vsam:x" finds "VSAM:". The first matching row wins,
				// and several prefixes may map to the same class prefix.
				for (int i=0; i<length; i++) {
					if (getHighlevelProtocol(i).equalsIgnoreCase(fileprototype)) {
						return getHighlevelProtocolMap(i);
					}
				}
				//
				// if nothing, check the protocols registered with addHighlevelProtocol
				//
				if (additionalProtocols != null) {
					// Registered entries are compared including the colon, so an entry must end
					// with ':' to ever match. Because the built-in table is searched first, a
					// registered prefix equal to a built-in one is never used.
					length = additionalProtocols.size();
					for (int i=0; i<length; i++) {
						String temp = additionalProtocols.elementAt(i);
						if (temp.equalsIgnoreCase(fileprototype)) {
							// Safe because a case-insensitive match means the entry has the same
							// length as the prefix. For "ABC:" and "abc:file", index is 3 and the
							// result is "ABC".
							return temp.substring(0, index);
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Creates the list on first use and appends without checking for duplicates. A duplicate has
	 * no effect because the first match wins.
	 */
	public static void addHighlevelProtocol(String protocol) {
		if (additionalProtocols == null) {
			additionalProtocols = new Vector<String>();
		}
		additionalProtocols.addElement(protocol);
	}


	/**
	 * unlock all files that are locked for this context's files
	 */
	public static void unlockAllRecords(Context context) {
		// Iterates the read-only list, unlike the factories, which add through getFiles.
		unlockAllRecords(context.getFilesReadOnly());
	}

	private static void unlockAllRecords(Vector<basicFile> files) {
		if (files ==null)
			return;
		int size = files.size();
		for (int i=0; i<size; i++) {
			// Failures are swallowed per file, so every file in the list gets an unlock attempt.
			try {
				basicFile file = files.elementAt(i);
				file.unlock();
			} catch (Throwable e) {
			}
		}
	}

}
