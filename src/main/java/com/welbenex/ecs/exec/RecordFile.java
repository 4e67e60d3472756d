package com.welbenex.ecs.exec;

import java.util.ArrayList;
import java.util.Hashtable;

public class RecordFile {

	private static final Hashtable<String,Class<?>> forNameTable = new Hashtable<String,Class<?>>();

	/**
	 * Only classes that loaded are cached; a ClassNotFoundException propagates with nothing
	 * stored, so a missing class is searched for again on every call. The get and put are separate
	 * steps, so two threads may both load a name; the later put stores the same Class.
	 */
	private static Class<?> forName( final String name ) throws ClassNotFoundException {
		Class<?> c = null;
            c = forNameTable.get( name );
            if ( c == null ) {
                c = Class.forName( name );
		forNameTable.put( name, c );
            }
        return c;
	}

	// add initialization from file library
	public static void init( final com.welbenex.ecs.exec.Context ctx ) {
		// The lifecycle calls walk getFilesReadOnly, while the factory methods append new files to
		// getFiles.
		init(ctx.getFilesReadOnly());
	}

	/**
	 * A Throwable from one file is swallowed so the remaining files are still initialised.
	 */
	public static void init( final ArrayList<basicFile> fileList ) {
		if ( fileList==null ) return;
		final int fileCount=fileList.size();
		for ( int i=0; i<fileCount; i++ ) {
			try {
				final basicFile file = fileList.get(i);
				file.init();
			} catch ( final Throwable t ) {
				// ignore exception
			}
		}
	}
	
	// add support for starting transaction to files
	public static void startTransaction( final com.welbenex.ecs.exec.Context ctx ) {
		startTransaction(ctx.getFilesReadOnly());
	}

	/**
	 * Unlike init, an exception from begin stops the loop and propagates, so later files get no
	 * begin. The size is read once; files added during the loop are not visited.
	 */
	private static void startTransaction( final ArrayList<basicFile> fileList ) {
		if ( fileList==null ) return;
		final int fileCount=fileList.size();
		for ( int i=0; i<fileCount; i++ ) {
			final basicFile file = fileList.get(i);
			file.begin();
		}
	}
	
	// add support for committing files
	public static void commitTransaction( final com.welbenex.ecs.exec.Context ctx ) {
		commitTransaction(ctx.getFilesReadOnly());
	}

	/**
	 * An exception from commit stops the loop, leaving later files uncommitted.
	 */
	private static void commitTransaction( final ArrayList<basicFile> fileList ) {
		if ( fileList==null ) return;
		final int fileCount=fileList.size();
		for ( int i=0; i<fileCount; i++ ) {
			final basicFile file = fileList.get(i);
			file.commit();
		}
	}
	
	// add support for rolling-back files
	public static void rollbackTransaction( final com.welbenex.ecs.exec.Context ctx ) {
		rollbackTransaction(ctx.getFilesReadOnly());
	}
	
	/**
	 * An exception from rollback stops the loop, leaving later files not rolled back.
	 */
	private static void rollbackTransaction( final ArrayList<basicFile> fileList ) {
		if ( fileList==null ) return;
		final int fileCount=fileList.size();
		for ( int i=0; i<fileCount; i++ ) {
			final basicFile file = fileList.get(i);
			file.rollback();
		}
	}

	// add support for recovering from files
	public static void recoverTransaction( final com.welbenex.ecs.exec.Context ctx ) {
		recoverTransaction(ctx.getFilesReadOnly());
	}

	/**
	 * An exception from recover stops the loop; later files are not recovered.
	 */
	private static void recoverTransaction( final ArrayList<basicFile> fileList ) {
		if ( fileList==null ) return;
		final int fileCount=fileList.size();
		for ( int i=0; i<fileCount; i++ ) {
			final basicFile file = fileList.get(i);
			file.recover();
		}
	}
	
	// 2. support sequential files and their access
	public static seqFile getSeqFile( final com.welbenex.ecs.exec.Context ctx ) {
		// A null context still yields a file, just one that is not registered in any list.
		if ( ctx != null ) {
			return getSeqFile(ctx.getFiles());
		} else {
			return getSeqFile((ArrayList<basicFile>)null);
		}
	}

	public static seqFile getSeqFile( final com.welbenex.ecs.exec.Context ctx, final String host, String dd ) {
		String dsn = null;
		if ( dd!=null ) {
			// when coming here, dd may be made up of two sets of data
			final String dd2 = basicFile.resolveExpandedAlias(dd);
			if ( dd2 != null ) {
				final String[] dd3=dd2.split("=");
				dd=dd3[0];
				dsn=dd3.length > 1 ? dd3[1] : null;
			} else {
				dsn=dd;
				dd=null;
			}
		}
		
		// A file returned here is not added to the context's file list, so init, transaction and
		// unlock calls never reach it, and it carries no DD name or file name.
		if ( dsn==null && dd!=null ) {
			if ( LogSetup.IS_LOGGING ) {
			    LogSetup.LOGGER.warning("No DSN associated with DD name '"+dd+"'. Use property \"-D"+dd+"=protocol:datasetname\" or environment variable \""+dd+"=protocol:datasetname\" or EBP \"//"+dd.toUpperCase()+" DD DSN=datasetname,DCB=PROTOCOL=protocol,DISP=SHR\". Using default file handler and potentially opening '"+dd+"' as file name.");
			}
			return new seqFile();
		}
		
		final seqFile file = getSeqFile(ctx==null ? null : ctx.getFiles(), dsn);
		if ( file != null ) {
			if ( dd != null ) {
				file.ddName = dd;
			}
			if ( dsn != null ) {
				file.setFilename( dsn );
			}
		}
		return file;
	}
	
	private static seqFile getSeqFile( final ArrayList<basicFile> fileList ) {
		final seqFile file = new seqFile();
		if ( fileList != null ) {
			fileList.add(file);
		}
		return file;
	}

	public static seqFile getSeqFile( final com.welbenex.ecs.exec.Context ctx, String dd ) {
		String dsn = null;
		if ( dd!=null ) {
			// when coming here, dd may be made up of two sets of data
			final String dd2 = basicFile.resolveExpandedAlias(dd);
			if ( dd2 != null ) {
				final String[] dd3=dd2.split("=");
				dd=dd3[0];
				dsn=dd3.length > 1 ? dd3[1] : null;
			} else {
				dsn=dd;
				dd=null;
			}
		}
		final seqFile file = getSeqFile(ctx==null ? null : ctx.getFiles(), dsn);
		if ( file != null ) {
			if ( dd != null ) {
				file.ddName = dd;
			}
			if ( dsn != null ) {
				file.setFilename( dsn );
			}
		}
		return file;
	}

	/**
	 * Picks the handler from the protocol before the first colon of dsn: the mapped class prefix
	 * plus "SequentialFile", so "VSQL:orders" loads
	 * com.welbenex.ecs.isamsql.VSQLSequentialFile. Any lookup, instantiation or cast
	 * failure falls back to a plain seqFile, so each call adds exactly one file to a non-null
	 * list.
	 */
	private static seqFile getSeqFile( final ArrayList<basicFile> fileList, final String dsn ) {
		// logic to determine class based on protocol, then return the appropriate class
		String           ddkey = "unknown",
		                 classname;
		seqFile           file = null;
		Class<?>            cls;
		try {
			ddkey = getHighlevelProtocolMap(dsn);
			if ( ddkey != null ) {
				classname = ddkey+"SequentialFile";
				cls  = forName( classname );
				file = (seqFile)cls.newInstance();
				if ( fileList != null ) {
					fileList.add(file);
				}
                if ( LogSetup.IS_LOGGING ) {
				    LogSetup.LOGGER.finer("Sequential file '"+dsn+"' being handled by '"+classname+"'");
                }
			} else {
                if ( LogSetup.IS_LOGGING ) {
				    LogSetup.LOGGER.finer("Sequential file '"+dsn+"' being handled by default handler");
                }
			}
		} catch ( final Exception ex ) {
			// ClassNotFoundException, InstantiationException, IllegalAccessException
            if ( LogSetup.IS_LOGGING ) {
			    LogSetup.LOGGER.severe("Sequential file handler not found for protocol '"+dsn+"' "+ex.getMessage());
            }
		}
		if ( file == null ) {
			file = new seqFile();
			if ( fileList != null ) {
				fileList.add(file);
			}
		}
		return file;
	}

	// 2a. support internal reader files and their access
	public static intrdrFile getIntrdrFile( final com.welbenex.ecs.exec.Context ctx ) {
		if ( ctx != null ) {
			return getIntrdrFile(ctx.getFiles());
		} else {
			return getIntrdrFile((ArrayList<basicFile>)null);
		}
	}

	public static intrdrFile getIntrdrFile( final com.welbenex.ecs.exec.Context ctx, final String host, String dd ) {
		String dsn = null;
		if ( dd!=null ) {
			// when coming here, dd may be made up of two sets of data
			final String dd2 = basicFile.resolveExpandedAlias(dd);
			if ( dd2 != null ) {
				final String[] dd3=dd2.split("=");
				dd=dd3[0];
				dsn=dd3.length > 1 ? dd3[1] : null;
			} else {
				dsn=dd;
				dd=null;
			}
		}
		
		if ( dsn==null && dd!=null ) {
			if ( LogSetup.IS_LOGGING ) {
			    LogSetup.LOGGER.warning("No DSN associated with DD name '"+dd+"'. Use property \"-D"+dd+"=protocol:datasetname\" or environment variable \""+dd+"=protocol:datasetname\" or EBP \"//"+dd.toUpperCase()+" DD DSN=datasetname,DCB=PROTOCOL=protocol,DISP=SHR\". Using default file handler and potentially opening '"+dd+"' as file name.");
			}
			return new intrdrFile();
		}
		
		final intrdrFile file = getIntrdrFile(ctx==null ? null : ctx.getFiles(), dsn);
		if ( file != null ) {
			if ( dd != null ) {
				file.ddName = dd;
			}
			if ( dsn != null ) {
				file.setFilename( dsn );
			}
		}
		return file;
	}
	
	private static intrdrFile getIntrdrFile( final ArrayList<basicFile> fileList ) {
		final intrdrFile file = new intrdrFile();
		if ( fileList != null ) {
			fileList.add(file);
		}
		return file;
	}

	public static intrdrFile getIntrdrFile( final com.welbenex.ecs.exec.Context ctx, String dd ) {
		String dsn = null;
		if ( dd!=null ) {
			// when coming here, dd may be made up of two sets of data
			final String dd2 = basicFile.resolveExpandedAlias(dd);
			if ( dd2 != null ) {
				final String[] dd3=dd2.split("=");
				dd=dd3[0];
				dsn=dd3.length > 1 ? dd3[1] : null;
			} else {
				dsn=dd;
				dd=null;
			}
		}
		final intrdrFile file = getIntrdrFile(ctx==null ? null : ctx.getFiles(), dsn);
		if ( file != null ) {
			if ( dd != null ) {
				file.ddName = dd;
			}
			if ( dsn != null ) {
				file.setFilename( dsn );
			}
		}
		return file;
	}

	/**
	 * Uses the "SequentialFile" suffix as well; the loaded class must be an intrdrFile, otherwise
	 * the cast fails and a plain intrdrFile is used.
	 */
	private static intrdrFile getIntrdrFile( final ArrayList<basicFile> fileList, final String dsn ) {
		// logic to determine class based on protocol, then return the appropriate class
		String           ddkey = "unknown",
		                 classname;
		intrdrFile           file = null;
		Class<?>            cls;
		try {
			ddkey = getHighlevelProtocolMap(dsn);
			if ( ddkey != null ) {
				classname = ddkey+"SequentialFile";
				cls  = forName( classname );
				file = (intrdrFile)cls.newInstance();
				if ( fileList != null ) {
					fileList.add(file);
				}
                if ( LogSetup.IS_LOGGING ) {
				    LogSetup.LOGGER.finer("Sequential file '"+dsn+"' being handled by '"+classname+"'");
                }
			} else {
                if ( LogSetup.IS_LOGGING ) {
				    LogSetup.LOGGER.finer("Sequential file '"+dsn+"' being handled by default handler");
                }
			}
		} catch ( final Exception ex ) {
            if ( LogSetup.IS_LOGGING ) {
			    LogSetup.LOGGER.severe("Sequential file handler not found for protocol '"+dsn+"' "+ex.getMessage());
            }
		}
		if ( file == null ) {
			file = new intrdrFile();
			if ( fileList != null ) {
				fileList.add(file);
			}
		}
		return file;
	}

	// 4. support relative files and their access
	public static relFile getRelFile( final com.welbenex.ecs.exec.Context ctx ) {
		return getRelFile(ctx==null ? null : ctx.getFiles());
	}

	public static relFile getRelFile( final com.welbenex.ecs.exec.Context ctx, final String host, String dd ) {
		String dsn = null;
		if ( dd!=null ) {
			// when coming here, dd may be made up of two sets of data
			final String dd2 = basicFile.resolveExpandedAlias(dd);
			if ( dd2 != null ) {
				final String[] dd3=dd2.split("=");
				dd=dd3[0];
				dsn=dd3.length > 1 ? dd3[1] : null;
			} else {
				dsn=dd;
				dd=null;
			}
		}
		final relFile file = getRelFile(ctx==null ? null : ctx.getFiles(), dsn);
		if ( file != null ) {
			if ( dd != null ) {
				file.ddName = dd;
			}
			if ( dsn != null ) {
				file.setFilename( dsn );
			}
		}
		return file;
	}

	private static relFile getRelFile( final ArrayList<basicFile> fileList ) {
		final relFile file = new relFile();
		if ( fileList != null ) {
			fileList.add(file);
		}
		return file;
	}

	public static relFile getRelFile( final com.welbenex.ecs.exec.Context ctx, String dd ) {
		String dsn = null;
		if ( dd!=null ) {
			// when coming here, dd may be made up of two sets of data
			final String dd2 = basicFile.resolveExpandedAlias(dd);
			if ( dd2 != null ) {
				final String[] dd3=dd2.split("=");
				dd=dd3[0];
				dsn=dd3.length > 1 ? dd3[1] : null;
			} else {
				dsn=dd;
				dd=null;
			}
		}
		
		if ( dsn==null && dd!=null ) {
			if ( LogSetup.IS_LOGGING ) {
			    LogSetup.LOGGER.warning("No DSN associated with DD name '"+dd+"'. Use property \"-D"+dd+"=protocol:datasetname\" or environment variable \""+dd+"=protocol:datasetname\" or EBP \"//"+dd.toUpperCase()+" DD DSN=datasetname,DCB=PROTOCOL=protocol,DISP=SHR\". Using default file handler and potentially opening '"+dd+"' as file name.");
			}
			return new relFile();
		}
		
		final relFile file = getRelFile(ctx==null ? null : ctx.getFiles(), dsn);
		if ( file != null ) {
			if ( dd != null ) {
				file.ddName = dd;
			}
			if ( dsn != null ) {
				file.setFilename( dsn );
			}
		}
		return file;
	}

	/**
	 * Handler class is the prefix plus "RelativeFile", so "ZOS:x" loads
	 * com.welbenex.ecs.zos.zOSRelativeFile; failures fall back to a plain relFile.
	 */
	public static relFile getRelFile( final ArrayList<basicFile> fileList, final String dsn ) {
		// logic to determine class based on protocol, then return the appropriate class
		String   ddkey = "unknown",
		         classname;
		relFile file = null;
		Class<?>    cls;
		try {
			ddkey = getHighlevelProtocolMap(dsn);
			if ( ddkey != null ) {
				classname = ddkey+"RelativeFile";
				cls  = forName( classname );
				file = (relFile)cls.newInstance();
				if ( fileList != null ) {
					fileList.add(file);
				}
                if ( LogSetup.IS_LOGGING ) {
				    LogSetup.LOGGER.finer("Relative file '"+dsn+"' being handled by '"+classname+"'");
                }
			} else {
                if ( LogSetup.IS_LOGGING ) {
				    LogSetup.LOGGER.finer("Relative file '"+dsn+"' being handled by default handler");
                }
			}
		} catch ( final Exception ex ) {
            if ( LogSetup.IS_LOGGING ) {
			    LogSetup.LOGGER.severe("Relative file handler not found for protocol '"+dsn+"' "+ex.getMessage());
            }
		}
		if ( file == null ) {
			file = new relFile();
			if ( fileList != null ) {
				fileList.add(file);
			}
		}
		return file;
	}
	
	// 5. support indexed files and their access
	public static idxFile getIdxFile( final com.welbenex.ecs.exec.Context ctx ) {
		return getIdxFile(ctx==null ? null : ctx.getFiles());
	}

	public static idxFile getIdxFile( final com.welbenex.ecs.exec.Context ctx, String dsn, String dd ) {
		// an "env:" data set name is resolved like a DD name
		if ( dsn!=null && dsn.startsWith("env:") ) {
			dd = dsn;
			dsn = null;
		}
		if ( dd!=null ) {
			// when coming here, dd may be made up of two sets of data
			final String dd2 = basicFile.resolveExpandedAlias(dd);
			if ( dd2 != null ) {
				final String[] dd3=dd2.split("=");
				dd=dd3[0];
				dsn=dd3.length > 1 ? dd3[1] : null;
			} else {
				dsn=dd;
				dd=null;
			}
		}
		
		if ( dsn==null && dd!=null ) {
			if ( LogSetup.IS_LOGGING ) {
			    LogSetup.LOGGER.warning("No DSN associated with DD name '"+dd+"'. Use property \"-D"+dd+"=protocol:datasetname\" or environment variable \""+dd+"=protocol:datasetname\" or EBP \"//"+dd.toUpperCase()+" DD DSN=datasetname,DCB=PROTOCOL=protocol,DISP=SHR\". Using default file handler and potentially opening '"+dd+"' as file name.");
			}
			return new idxFile();
		}
		
		final idxFile file = getIdxFile(ctx==null ? null : ctx.getFiles(), dsn);
		if ( file != null ) {
			if ( dd != null ) {
				file.ddName = dd;
			}
			if ( dsn != null ) {
				file.setFilename( dsn );
			}
		}
		return file;
	}

	private static idxFile getIdxFile( final ArrayList<basicFile> fileList ) {
		final idxFile file = new idxFile();
		if ( fileList != null ) {
			fileList.add(file);
		}
		return file;
	}

	public static idxFile getIdxFile( final com.welbenex.ecs.exec.Context ctx, String dd ) {
		String dsn = null;
		if ( dd!=null ) {
			// when coming here, dd may be made up of two sets of data
			final String dd2 = basicFile.resolveExpandedAlias(dd);
			if ( dd2 != null ) {
				final String[] dd3=dd2.split("=");
				dd=dd3[0];
				dsn=dd3.length > 1 ? dd3[1] : null;
			} else {
				dsn=dd;
				dd=null;
			}
		}
		
		final idxFile file = getIdxFile(ctx==null ? null : ctx.getFiles(), dsn);
		if ( file != null ) {
			if ( dd != null ) {
				file.ddName = dd;
			}
			if ( dsn != null ) {
				file.setFilename( dsn );
			}
		}
		return file;
	}

	/**
	 * Handler class is the prefix plus "IndexedFile", so "VDB:x" loads
	 * com.welbenex.ecs.isamsql.VDBIndexedFile; failures fall back to a plain idxFile.
	 */
	public static idxFile getIdxFile( final ArrayList<basicFile> fileList, final String dsn ) {
		// logic to determine class based on protocol, then return the appropriate class
		String   ddkey = "unknown",
		         classname;
		idxFile file = null;
		Class<?>    cls;
		try {
			ddkey = getHighlevelProtocolMap(dsn);
			if ( ddkey != null ) {
				classname = ddkey+"IndexedFile";
				cls  = forName( classname );
				file = (idxFile)cls.newInstance();
				if ( fileList != null ) {
					fileList.add(file);
				}
                if ( LogSetup.IS_LOGGING ) {
				    LogSetup.LOGGER.finer("Index file '"+dsn+"' being handled by '"+classname+"'");
                }
			} else {
                if ( LogSetup.IS_LOGGING ) {
				    LogSetup.LOGGER.finer("Index file '"+dsn+"' being handled by default handler");
                }
			}
		} catch ( final Exception ex ) {
            if ( LogSetup.IS_LOGGING ) {
			    LogSetup.LOGGER.severe("Index file handler not found for '"+dsn+"' "+ex.getMessage());
            }
		}
		if ( file == null ) {
			file = new idxFile();
			if ( fileList != null ) {
				fileList.add(file);
			}
		}
		return file;
	}
	
	// 6. support transaction files and their access
	public static Object getTransactionFile( final com.welbenex.ecs.exec.Context ctx ) {
		return getTransactionFile(ctx==null ? null : ctx.getFiles());
	}

	/**
	 * Any failure to load, create or cast the default is rethrown as a RuntimeException carrying
	 * only a fixed message.
	 */
	private static Object getTransactionFile( final ArrayList<basicFile> fileList ) {
		TransactionFile file = null;
		try {
			final Class<?> cls  = forName( "com.welbenex.ecs.exec.AS400TransactionFile" );
			file = (TransactionFile)cls.newInstance();
			if ( fileList != null ) {
				fileList.add(file);
			}
			return file;
		} catch ( final Throwable t ) {
			throw new RuntimeException("AS400TransactionFile class not found.");
		}
	}
	
	public static Object getTransactionFile( final com.welbenex.ecs.exec.Context ctx, final String target ) {
		return getTransactionFile(ctx==null ? null : ctx.getFiles(), target);
	}
	
	private static Object getTransactionFile( final ArrayList<basicFile> fileList, final String target ) {
		// A null target selects the default AS400 transaction file.
		if ( target == null ) { // default to AS400
			return getTransactionFile(fileList);
		}
		// logic to determine class based on target, then return the appropriate class
		TransactionFile file;
		Class<?>           cls;
		
		// WORKSTATION-* or WORKSTATION_* targets
		if ( target.length()>12 ) {
			final char ch=target.charAt(11);
			if ( (ch=='-' || ch=='_') && target.toUpperCase().startsWith("WORKSTATION") ) {
				try {
					cls  = forName( "com.welbenex.ecs.exec.AS400TransactionFile" );
					file = (TransactionFile)cls.newInstance();
					if ( fileList != null ) {
						fileList.add(file);
					}
					return file;
				} catch ( final Throwable t ) {
					throw new RuntimeException("AS400TransactionFile class not found.");
				}
			}
		}
		
		// A protocol handler that cannot be found, created or cast is ignored silently and the
		// default AS400 file is returned; only a failure of that default throws.
		try {
			final String ddkey = getHighlevelProtocolMap(target);
			if ( ddkey != null ) {
				final String classname = ddkey+"TransactionFile";
				cls  = forName( classname );
				file = (TransactionFile)cls.newInstance();
				if ( fileList != null ) {
					fileList.add(file);
				}
				return file;
			}
		} catch ( final Exception ex ) {
		}
		return getTransactionFile(fileList); // return default instance
	}

	// support XML files and their access
	public static XmlFile getXmlFile( final com.welbenex.ecs.exec.Context ctx ) {
		return getXmlFile(ctx==null ? null : ctx.getFiles());
	}

	private static XmlFile getXmlFile( final ArrayList<basicFile> fileList ) {
		XmlFile file = null;
		try {
			final Class<?> cls  = forName( "com.welbenex.ecs.exec.XmlFile" );
			file = (XmlFile)cls.newInstance();
			if ( fileList != null ) {
				fileList.add(file);
			}
		} catch ( final Throwable t ) {
			throw new RuntimeException("XmlFile class not found.");
		}
		return file;
	}
	
	public static XmlFile getXmlFile( final com.welbenex.ecs.exec.Context ctx, final String target ) {
		return getXmlFile(ctx==null ? null : ctx.getFiles(), target);
	}
	
	/**
	 * Follows the same rules as the transaction lookup: protocol failures fall back to a plain
	 * XmlFile, which throws only if XmlFile itself cannot be created.
	 */
	private static XmlFile getXmlFile( final ArrayList<basicFile> fileList, final String target ) {
		if ( target == null ) {
			return getXmlFile(fileList);
		}
		// logic to determine class based on target, then return the appropriate class
		XmlFile file;
		Class<?>           cls;
		
		// WORKSTATION-* or WORKSTATION_* targets
		if ( target.length()>12 ) {
			final char ch=target.charAt(11);
			if ( (ch=='-' || ch=='_') && target.toUpperCase().startsWith("WORKSTATION") ) {
				try {
					cls  = forName( "com.welbenex.ecs.exec.XmlFile" );
					file = (XmlFile)cls.newInstance();
					if ( fileList != null ) {
						fileList.add(file);
					}
					return file;
				} catch ( final Throwable t ) {
					throw new RuntimeException("XmlFile class not found.");
				}
			}
		}
		
		try {
			final String ddkey = getHighlevelProtocolMap(target);
			if ( ddkey != null ) {
				final String classname = ddkey+"XmlFile";
				cls  = forName( classname );
				file = (XmlFile)cls.newInstance();
				if ( fileList != null ) {
					fileList.add(file);
				}
				return file;
			}
		} catch ( final Exception ex ) {
		}
		return getXmlFile(fileList); // return default instance
	}

    /**
     * Keys end with a colon and are compared without regard to case. Several keys may share a
     * prefix; ZOS:, VSAM: and ZFILE: all select the zOS handlers, MF:, MF3: and MF8: the B-tree
     * indexed file (the sequential and relative files read those prefixes themselves). The handler
     * class is the prefix plus a suffix naming the file kind.
     */
    private static final String[][] highlevelProtocols = {
        {"VSQL:", "com.welbenex.ecs.isamsql.VSQL"},
        {"VDB:", "com.welbenex.ecs.isamsql.VDB"},
        {"CB:", "com.welbenex.ecs.mfc.CB"},
        {"ROX:", "com.welbenex.ecs.xio.ROX"},

        {"MF:", "com.welbenex.ecs.exec.MF"},
        {"MF3:", "com.welbenex.ecs.exec.MF"},
        {"MF8:", "com.welbenex.ecs.exec.MF"},

        {"ZOS:", "com.welbenex.ecs.zos.zOS"},
        {"VSAM:", "com.welbenex.ecs.zos.zOS"},
        {"ZFILE:", "com.welbenex.ecs.zos.zOS"},

        {"VSESYSIN:", "com.welbenex.ecs.vse.VSEAssign"},
        {"VSEPRINTER:", "com.welbenex.ecs.vse.VSEAssign"},
        {"VSEGDG:", "com.welbenex.ecs.vse.VSEGDG"}
    };

    /**
     * Returns the table itself, not a copy, so changing an entry changes every later lookup.
     */
    public static String[][] getHighlevelProtocols() {
        return highlevelProtocols;
    }

    public static int getHighlevelProtocolCount() {
        return highlevelProtocols.length;
    }

    /**
     * idx must lie in 0 to getHighlevelProtocolCount()-1, otherwise ArrayIndexOutOfBoundsException
     * is thrown.
     */
    public static String getHighlevelProtocol(final int idx) {
        return highlevelProtocols[idx][0];
    }

    public static String getHighlevelProtocolMap(final int idx) {
        return highlevelProtocols[idx][1];
    }

    /**
     * Returns the class name prefix mapped to the protocol of the given name,
     * the matching additional protocol without its colon, or null if none matches
     */
    public static String getHighlevelProtocolMap(String protocol) {
        // Only the text up to and including the first colon is compared, ignoring case, so
        // "vsql:db/t" matches "VSQL:". A name without a colon, or a null name, yields null. The
        // built-in table is searched first, so an added protocol that repeats a built-in key never
        // returns itself.
        if (protocol != null) {
            final int idx = protocol.indexOf(':');
            if (idx >= 0) {
                protocol = protocol.substring(0, idx+1);
                int count = getHighlevelProtocolCount();
                for (int i=0; i<count; i++) {
                    if (getHighlevelProtocol(i).equalsIgnoreCase(protocol)) {
                        return getHighlevelProtocolMap(i);
                    }
                }
                // Additional protocols are their own class prefix, returned without the colon, and
                // only match when they were added with their trailing colon.
                if (additionalProtocols != null) {
                    count = additionalProtocols.size();
                    for (int i = 0; i<count; i++) {
                        String temp = additionalProtocols.get(i);
                        if (temp.equalsIgnoreCase(protocol)) {
                            return temp.substring(0, idx);
                        }
                    }
                }
            }
        }
        return null;
    }

    public static ArrayList<String> additionalProtocols = null;

    /**
     * The list is created on first use and duplicates are kept.
     */
    public static void addHighlevelProtocol(String protocol) {
        if (additionalProtocols == null) {
            additionalProtocols = new ArrayList<>();
        }
        additionalProtocols.add(protocol);
    }

    public static void unlockAllRecords(Context context) {
        // context must not be null.
        unlockAllRecords(context.getFilesReadOnly());
    }

    /**
     * As in init, a failure from one file is swallowed so the rest are still unlocked.
     */
    private static void unlockAllRecords( final ArrayList<basicFile> fileList ) {
        if ( fileList==null ) return;
        final int fileCount=fileList.size();
        for ( int i=0; i<fileCount; i++ ) {
            try {
                final basicFile file = fileList.get(i);
                file.unlock();
            } catch ( final Throwable t ) {
                // ignore exception
            }
        }
    }

}
