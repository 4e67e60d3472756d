/*
 * Exposes a native ISAM library to Java as static methods and loads that library lazily, the first
 * time any wrapper runs. Most public wrappers follow one path. They call init, then the matching
 * private native method, then pass the integer result to check. check throws on two reserved
 * codes, decodes native error codes into the shared iserrno field and refreshes the four status
 * characters through isstatmsgs. Any throwable inside a wrapper, including those that check
 * throws, is turned into -1 by exception. Process-wide state lives in public static fields, and a
 * byte-order flag controls the helpers that pack shorts and ints into byte arrays.
 */
package com.welbenex.isam;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidParameterException;

/**
 * Holds no instance state: every member is static, so the error fields, the status characters and
 * the byte-order flag are shared by all callers in the process.
 */
public class ISAM implements ISAMConstants {

/*
 *      --------  LOGGING SUPPORT  --------
 ************************************************************
 * Cannot call init() from here or log settings won't take  *
 * effect.                                                  *
 ************************************************************
 */

	private static boolean log = false;

	/**
	 * Prints to standard output only when loadLibrary has turned logging on. Callers also test log
	 * first, so the message string is not even built when logging is off.
	 */
	private static void log(String msg) {
		if (!log) return ;
		System.out.println("ISAM Java Log: "+msg);
	}

	/**
	 * Prints the throwable and its stack trace, again only when logging is on. exception relies on
	 * this so that a failed native call leaves a trace when logging is enabled.
	 */
	private static void log(Throwable t) {
		if (!log) return ;
		System.out.println("ISAM Java Log: "+t);
		t.printStackTrace(System.out);
	}

/*
 ************************************************************
 * It is safe to call init from here. No logging called     *
 * in that method until the logging parameters are read.    *
 ************************************************************
 */

	private static boolean initialized = false;
	/**
	 * Becomes true only when System.loadLibrary succeeds. isNativeLibraryAvailable reports it only
	 * after forcing init.
	 */
	private static boolean nativeLibraryAvailable = false;
	public static final String iscopyright = "Copyright (C) 2010-2025 Acme Data Systems.";
	/**
	 * Runs once, from init. Logging turns on when the system property log.isamj starts with t, T,
	 * 1, y or Y, so "true", "Yes" or "1" enable it, while "false" or an empty value leave it off.
	 * The property read has its own try, so a failure there cannot stop the library load. The
	 * method returns true only when the library loads, and init uses that result to decide whether
	 * to set byte order and initialize the native side.
	 */
	private static boolean loadLibrary() {
		try {
			String s = System.getProperty("log.isamj");
			if (s!=null&&s.length()>0) switch (s.charAt(0)) {
				case 't':
				case 'T':
				case '1':
				case 'y':
				case 'Y':
					log=true;
				break;
			}
			if (log) log("Logging enabled");
		} catch (Throwable t) {}
		try {
			// System.loadLibrary maps the name isamj to the platform's file name, such as
			// libisamj.so or isamj.dll, and searches java.library.path for it.
			System.loadLibrary("isamj");
			nativeLibraryAvailable = true;
			return true;
		} catch (Throwable t) {
			if (log) log("Could not load native library");
			if (log) log(t);
		}
		return false;
	}

	/**
	 * Calling init first means the answer reflects a real load attempt rather than the default
	 * false.
	 */
	public static boolean isNativeLibraryAvailable() {
		init();
		return nativeLibraryAvailable;
	}



	/*
	 *	when no name is given, it is taken from the system properties
	 */

	private static void initializeNativeLibrary(String libraryName) {
		// The library name comes from the argument, else from the property isamj.library, else
		// from the property isamj. If none is set, the native initializer receives null. Any
		// throwable here is only logged.
		try {
			if (libraryName==null) try {
				libraryName = System.getProperty("isamj.library");
				if (libraryName==null) {
					libraryName = System.getProperty("isamj");
				}
			} catch (Throwable trash) {}
			_initializeNativeLibrary(libraryName);
		} catch (Throwable t) {
			exception(t);
		}
	}

	private static native int _initializeNativeLibrary(String libraryName);

	/**
	 * Registers iscleanup as a JVM shutdown hook, so native cleanup runs on normal exit. If the
	 * library never loaded, the hook's native call throws, and iscleanup returns -1 through
	 * exception.
	 */
	private static void addShutdownHook() {
		addShutdownHook(
			new Thread() {
				public void run() {
					iscleanup();
				}
			}
		);
	}

	/**
	 * Looks up Runtime.addShutdownHook by reflection and invokes it on the current runtime.
	 * Runtime reports a thread registered twice, or one added during shutdown, through
	 * InvocationTargetException here, and the catches below drop that silently. The method is
	 * synchronized on the class object.
	 */
	public static synchronized void addShutdownHook(Thread thread) {
		try {
			Runtime runtime = Runtime.getRuntime();
			Class[] sig = { Thread.class };
			Method m = Runtime.class.getDeclaredMethod("addShutdownHook",sig);
			if (m != null) {
				try {
					m.invoke(runtime,thread);
				} catch (IllegalArgumentException ignore) {
				} catch (IllegalAccessException ignore) {
				} catch (InvocationTargetException ignore) { }
			}
		} catch (java.lang.SecurityException ignore) {
		} catch (java.lang.NoSuchMethodException ignore) {
		}
	}

	/**
	 * Sets initialized before doing any work, so later calls return at once and a failed library
	 * load is never retried in this process. Byte order is set before the native initializer runs.
	 * Both steps are skipped when the load fails, which leaves LITTLE_ENDIAN at its earlier value.
	 */
	private static void init() {
		if (initialized) return ;
		initialized = true;
		addShutdownHook();
		if (loadLibrary()) {
			setNativeEndian();
			initializeNativeLibrary(null);
		}
	}

/*
 *      --------  ERROR MESSAGES  --------
 */

	public static final String[] is_errlist = {
	  "Duplicate record",
	  "File not open",
	  "Illegal argument",
	  "Illegal key description",
	  "Too many files open",
	  "Bad ISAM file format",
	  "Non-exclusive access",
	  "Record locked",
	  "Key already exists",
	  "Is primary key",
	  "End/Begin of file",
	  "No record found",
	  "No current found",
	  "File locked",
	  "File name too long",
	  "Can't create lock file",
	  "Can't allocate memory",
	  "Bad custom collating",
	  "Cannot read log record",
	  "Bad log record",
	  "Cannot open log file",
	  "Cannot write log record",
	  "No transaction",
	  "No shared memory",
	  "No begin work yet",
	  "Can't use NFS",
	  null,
	  "No primary key",
	  "No logging",
	  null,
	  null,
	  "No free disk space",
	  "Row size too big",
	  "Audit trail exists",
	  "No more locks",
	  "Evaluation expired",
	  "No connection with remote server",
	  "Number of clients exceeded",
	  null,
	  null,
	  "Global section disallowing access (VMS)",
	  null,
	  null,
	  null,
	  null,
	  null,
	  null,
	  null,
	  null,
	  null,
	  "Demo limits have been exceeded",
	  null,
	  null,
	  "Must be in manual lock mode",
	  "Lock timeout expired",
	  "Primary and mirror chunk bad",
	  "Can't attach to shared memory",
	  "Interrupted ISAM call",
	  "Operation disallowed on SMI pseudo table",
	  "Invalid collation specifier",
	  null,
	  null,
	  null,
	  null,
	  null,
	  null,
	  null,
	  null,
	  null,
	  null,
	  null,
	  "Locking or nodesize change",
	  null,
	  null,
	  null,
	  "Can't open config file",
	  "Illegal config file value",
	  "Bad config number",
	  "Illegal number of users",
	  "Illegal number of locks",
	  "Illegal number of files",
	  "Illegal number of buffs",
	  "'shmget' error",
	  "'shmctl' error",
	  "'semget' error",
	  "'semctl' error"
	};

	/**
	 * Uses the error number minus 100 as an index into is_errlist: 100 gives "Duplicate record"
	 * and 111 gives "No record found". Numbers below 100 or past the end of the table make the
	 * array access throw, which is caught and turned into null. Gaps in the table also yield null.
	 */
	public static String getErrorMessage(int errnum) {
		try {
			return is_errlist[errnum-100];
		} catch (Exception e1) {}
	   	return null;
	}

/*
 *      --------  GLOBAL VARIABLES  --------
 */

	public static int is_nerr;
	/**
	 * check writes only iserrno and the four status characters. Within this class, is_nerr,
	 * isrecnum, isreclen and iserrio change only through their setters.
	 */
	public static long isrecnum;
	public static int isreclen;
	/**
	 * check sets this to 0 on success and to the decoded code on a native error; for any other
	 * return code it keeps its previous value.
	 */
	public static int iserrno;
	public static int iserrio;
	/**
	 * fillStatusBytes refills these from the single int that isstatmsgs returns, one byte per
	 * character.
	 */
	public static char isstat1,isstat2,isstat3,isstat4;

	public static int getNerr() { return is_nerr; }
	public static long getRecnum() { return isrecnum; }
	public static int getReclen() { return isreclen; }
	public static int getErrno() { return iserrno; }
	public static int getErrio() { return iserrio; }
	/**
	 * Each stat getter makes a fresh native status query that rewrites all four characters, so
	 * reading isstat1 to isstat4 through the getters costs four queries.
	 */
	public static char getStat1() { fillStatusBytes(); return isstat1; }
	public static char getStat2() { fillStatusBytes(); return isstat2; }
	public static char getStat3() { fillStatusBytes(); return isstat3; }
	public static char getStat4() { fillStatusBytes(); return isstat4; }

	/**
	 * These setters change only the Java copies; none of these values is passed to any native call
	 * in this class.
	 */
	public static void setNerr(int v) { is_nerr = v; }
	public static void setRecnum(long v) { isrecnum = v; }
	public static void setReclen(int v) { isreclen = v; }
	public static void setErrno(int v) { iserrno = v; }
	public static void setErrio(int v) { iserrio = v; }
	public static void setStat1(char v) { isstat1 = v; }
	public static void setStat2(char v) { isstat2 = v; }
	public static void setStat3(char v) { isstat3 = v; }
	public static void setStat4(char v) { isstat4 = v; }

/*
 *	--------  ISAM SUPPORT  --------
 */

	private static int exception(Throwable t) {
		// Always yields -1, so a wrapper can return exception(t) directly as its failure code.
		if (log) log(t);
		return -1;
	}

	/**
	 * -2 and -3 are reserved for a missing native function and for invalid arguments, and they
	 * become NoSuchMethodError and InvalidParameterException. Inside a wrapper's try, those are
	 * caught again and become -1. The isaudit_ helpers call check outside any try, however, so
	 * there these exceptions reach the caller.
	 */
	private static int check(int rc) {
		switch (rc) {
		case -2:
			if (log) log("No Such Function");
			throw new NoSuchMethodError("ISAM implementation does not define this method");
		case -3:
			if (log) log("Invalid Args");
			throw new InvalidParameterException("ISAM parameter invalid");
		case 0:
			iserrno = 0;
			if (log) log("iserrno="+iserrno);
			// Both the success path and the error path refresh the status characters, so those
			// characters describe the most recent checked call.
			fillStatusBytes();
			break;
		default:
			// native errors come back as -(100 + iserrno)
			if (rc <= -100) {
				// Example: rc -111 gives iserrno -(-111+100) = 11 and a return value of -1. Codes
				// -1 and -4 to -99, and all positive values, are returned unchanged and leave
				// iserrno as it was.
				iserrno = -(rc+100);
				rc = -1;
			}
			if (log) log("iserrno="+iserrno);
			fillStatusBytes();
			break;
		}
		return rc;
	}

	/*
		isbuild
	*/
	public static int isbuild(String name,int len,ISAMKey kdsc,int mode) {
		// Nearly every wrapper below has this shape. init loads the library on first use, the
		// native result goes through check, and any throwable becomes -1; that includes
		// UnsatisfiedLinkError when the library never loaded.
		try {
			init();
			return check(_isbuild(name,len,kdsc,mode));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _isbuild(String name,int len,ISAMKey kdsc,int mode);

	/*
		isvbuild
	*/
	public static int isvbuild(String name,int len,int max,ISAMKey kdsc,int mode) {
		try {
			init();
			return check(_isvbuild(name,len,max,kdsc,mode));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _isvbuild(String name,int len,int max,ISAMKey kdsc,int mode);

	/*
		isaddindex
	*/
	public static int isaddindex(int fd,ISAMKey kdsc) {
		try {
			init();
			return check(_isaddindex(fd,kdsc));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _isaddindex(int fd,ISAMKey kdsc);

	/*
		isdelindex
	*/
	public static int isdelindex(int fd,ISAMKey kdsc) {
		try {
			init();
			return check(_isdelindex(fd,kdsc));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _isdelindex(int fd,ISAMKey kdsc);

	/*
		iscluster
	*/
	public static int iscluster(int fd,ISAMKey kdsc) {
		try {
			init();
			return check(_iscluster(fd,kdsc));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _iscluster(int fd,ISAMKey kdsc);

	/*
		isclone
	*/
	public static int isclone(int fd,String name) {
		try {
			init();
			return check(_isclone(fd,name));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _isclone(int fd,String name);

	/*
		iscopy
	*/
	public static int iscopy(int dfd,int sfd,ISAMKey kdsc) {
		try {
			init();
			return check(_iscopy(dfd,sfd,kdsc));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _iscopy(int dfd,int sfd,ISAMKey kdsc);

	/*
		iserase
	*/
	public static int iserase(String name) {
		try {
			init();
			return check(_iserase(name));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _iserase(String name);

	/*
		isrename
	*/
	public static int isrename(String old_name,String new_name) {
		try {
			init();
			return check(_isrename(old_name,new_name));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _isrename(String old_name,String new_name);

	/*
		isflush
	*/
	public static int isflush(int fd) {
		try {
			init();
			return check(_isflush(fd));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _isflush(int fd);

	/*
		issetunique
	*/
	public static int issetunique(int fd,long unique) {
		try {
			init();
			return check(_issetunique(fd,unique));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _issetunique(int fd,long unique);

	/*
		isuniqueid
	*/
	public static int isuniqueid(int fd,long unique) {
		try {
			init();
			return check(_isuniqueid(fd,unique));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _isuniqueid(int fd,long unique);

	/*
		isprecious
	*/
	public static int isprecious(int fd,int setting) {
		try {
			init();
			return check(_isprecious(fd,setting));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _isprecious(int fd,int setting);

	/*
		islockcheck
	*/
	public static int islockcheck(int fd,int setting) {
		try {
			init();
			return check(_islockcheck(fd,setting));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _islockcheck(int fd,int setting);

	/*
		isthreaded
	*/
	public static int isthreaded() {
		try {
			init();
			return check(_isthreaded());
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _isthreaded();

	/*
		isindexinfo
	*/
	public static int isindexinfo(int fd,ISAMKey struct,int idx) {
		try {
			init();
			return check(_isindexinfo(fd,struct,idx));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _isindexinfo(int fd,ISAMKey struct,int idx);

	/**
	 * The argument type selects this overload: an ISAMDictInfo target goes to a separate native
	 * entry, _isindexinfod, instead of _isindexinfo.
	 */
	public static int isindexinfo(int fd,ISAMDictInfo struct,int idx) {
		try {
			init();
			return check(_isindexinfod(fd,struct,idx));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _isindexinfod(int fd,ISAMDictInfo struct,int idx);

	/*
		isisaminfo
	*/
	public static int isisaminfo(int fd,ISAMDictInfo d) {
		try {
			init();
			return check(_isisaminfo(fd,d));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _isisaminfo(int fd,ISAMDictInfo d);

	/*
		isuserinfo
	*/
	public static int isuserinfo(int fd,int mode,String rec) {
		try {
			init();
			return check(_isuserinfo(fd,mode,rec));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _isuserinfo(int fd,int mode,String rec);

	/*
		isdi_name
	*/
	public static String isdi_name(int fd) {
		// Returns the native string without check, so iserrno and the status characters are not
		// updated. A throwable gives null rather than -1.
		try {
			init();
			return _isdi_name(fd);
		} catch (Throwable t) { exception(t); }
		return null;
	}
	private static native String _isdi_name(int fd);

	/*
		isdi_datlen
	*/
	public static int isdi_datlen(int fd) {
		try {
			init();
			return check(_isdi_datlen(fd));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _isdi_datlen(int fd);

	/*
		isdi_curidx
	*/
	public static int isdi_curidx(int fd) {
		try {
			init();
			return check(_isdi_curidx(fd));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _isdi_curidx(int fd);

	/*
		isdi_idxfd
	*/
	public static int isdi_idxfd(int fd) {
		try {
			init();
			return check(_isdi_idxfd(fd));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _isdi_idxfd(int fd);

	/*
		isdi_datfd
	*/
	public static int isdi_datfd(int fd) {
		try {
			init();
			return check(_isdi_datfd(fd));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _isdi_datfd(int fd);

	/*
		isdi_kdsc
	*/
	public static ISAMKey isdi_kdsc(int fd) {
		// Like isdi_name, this is unchecked and returns null on failure.
		try {
			init();
			return _isdi_kdsc(fd);
		} catch (Throwable t) { exception(t); }
		return null;
	}
	private static native ISAMKey _isdi_kdsc(int fd);

	/*
		islastrec
	*/
	public static int islastrec(int fd,long[] unison) {
		try {
			init();
			return check(_islastrec(fd,unison));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _islastrec(int fd,long[] unison);

	/*
		isgetlastrec
	*/
	public static int isgetlastrec(int fd,long[] unison) {
		try {
			init();
			return check(_isgetlastrec(fd,unison));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _isgetlastrec(int fd,long[] unison);

	/*
		issetlastrec
	*/
	public static int issetlastrec(int fd,long unison) {
		try {
			init();
			return check(_issetlastrec(fd,unison));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _issetlastrec(int fd,long unison);

	/*
		islock
	*/
	public static int islock(int fd) {
		try {
			init();
			return check(_islock(fd));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _islock(int fd);

	/*
		isunlock
	*/
	public static int isunlock(int fd) {
		try {
			init();
			return check(_isunlock(fd));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _isunlock(int fd);

	/*
		isrelease
	*/
	public static int isrelease(int fd) {
		try {
			init();
			return check(_isrelease(fd));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _isrelease(int fd);

	/*
		isrelrec
	*/
	public static int isrelrec(int fd,long unique) {
		try {
			init();
			return check(_isrelrec(fd,unique));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _isrelrec(int fd,long unique);

	/*
		isrelcurr
	*/
	public static int isrelcurr(int fd) {
		try {
			init();
			return check(_isrelcurr(fd));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _isrelcurr(int fd);

	/*
		isopen
	*/
	public static int isopen(String name,int mode) {
		try {
			init();
			// Logged before the native call, so the name and mode appear even when the open then
			// fails or throws.
			if (log) log("isopen('"+name+"', mode="+mode+");");
			return check(_isopen(name,mode));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _isopen(String name,int mode);

	/*
		isgetmode
	*/
	public static int isgetmode(int fd,int[] mode) {
		try {
			init();
			return check(_isgetmode(fd,mode));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _isgetmode(int fd,int[] mode);

	/*
		issetmode
	*/
	public static int issetmode(int fd,int mode) {
		try {
			init();
			return check(_issetmode(fd,mode));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _issetmode(int fd,int mode);

	/*
		isclose
	*/
	public static int isclose(int fd) {
		try {
			init();
			if (log) log("isclose("+fd+");");
			return check(_isclose(fd));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _isclose(int fd);

	/*
		iscleanup
	*/
	public static int iscleanup() {
		// Does not call init, so calling cleanup before any other ISAM call returns 0 without
		// loading the library. The shutdown hook also runs this method.
		if (!initialized) return 0;
		try {
			return check(_iscleanup());
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _iscleanup();

	/*
		isstart
	*/
	public static int isstart(int fd,ISAMKey kdsc,int len,ISAMRecord buf,int mode) {
		try {
			init();
			return check(_isstart(fd,kdsc,len,buf,mode));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _isstart(int fd,ISAMKey kdsc,int len,ISAMRecord buf,int mode);

	/*
		isread
	*/
	public static int isread(int fd,ISAMRecord buf,int mode) {
		try {
			init();
			return check(_isread(fd,buf,mode));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _isread(int fd,ISAMRecord buf,int mode);

	/*
		isindex
	*/
	public static int isindex(int fd,int idx,int mode) {
		try {
			init();
			return check(_isindex(fd,idx,mode));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _isindex(int fd,int idx,int mode);

	/*
		isgoto
	*/
	public static int isgoto(int fd,long unique) {
		try {
			init();
			return check(_isgoto(fd,unique));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _isgoto(int fd,long unique);

	/*
		ispush
	*/
	public static int ispush(int fd,int[] smi,long[] numbers) {
		try {
			init();
			return check(_ispush(fd,smi,numbers));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _ispush(int fd,int[] smi,long[] numbers);

	/*
		ispop
	*/
	public static int ispop(int fd,int smi,long unique) {
		try {
			init();
			// Returns -1 directly without going through exception, so a failure here is never
			// logged.
			return check(_ispop(fd,smi,unique));
		} catch (Throwable t) { return -1; }
	}
	private static native int _ispop(int fd,int smi,long unique);

	/*
		isdata
	*/
	public static int isdata(int fd,ISAMRecord buf,long unique) {
		try {
			init();
			return check(_isdata(fd,buf,unique));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _isdata(int fd,ISAMRecord buf,long unique);

	/*
		is_recnum
	*/
	public static long[] is_recnum(int fd) {
		// The array-returning wrappers skip check and return null on any throwable, so callers
		// must test the result for null.
		try {
			init();
			return _is_recnum(fd);
		} catch (Throwable t) { exception(t); }
		return null;
	}
	private static native long[] _is_recnum(int fd);

	/*
		is_reclen
	*/
	public static int[] is_reclen(int fd) {
		try {
			init();
			return _is_reclen(fd);
		} catch (Throwable t) { exception(t); }
		return null;
	}
	private static native int[] _is_reclen(int fd);

	/*
		is_errno
	*/
	public static int[] is_errno(int fd) {
		try {
			init();
			return _is_errno(fd);
		} catch (Throwable t) { exception(t); }
		return null;
	}
	private static native int[] _is_errno(int fd);

	/*
		is_errio
	*/
	public static int[] is_errio(int fd) {
		try {
			init();
			return _is_errio(fd);
		} catch (Throwable t) { exception(t); }
		return null;
	}
	private static native int[] _is_errio(int fd);

	/*
		islogopen
	*/
	public static int islogopen(String name) {
		try {
			init();
			return check(_islogopen(name));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _islogopen(String name);

	/*
		islogclose
	*/
	public static int islogclose() {
		try {
			init();
			return check(_islogclose());
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _islogclose();

	/*
		isbegin
	*/
	public static int isbegin() {
		try {
			init();
			return check(_isbegin());
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _isbegin();

	/*
		iscommit
	*/
	public static int iscommit() {
		try {
			init();
			return check(_iscommit());
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _iscommit();

	/*
		isrollback
	*/
	public static int isrollback() {
		try {
			init();
			return check(_isrollback());
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _isrollback();

	/*
		isrecover
	*/
	public static int isrecover() {
		try {
			init();
			return check(_isrecover());
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _isrecover();

	/*
		issusplog
	*/
	public static int issusplog() {
		try {
			init();
			return check(_issusplog());
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _issusplog();

	/*
		isresumlog
	*/
	public static int isresumlog() {
		try {
			init();
			return check(_isresumlog());
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _isresumlog();

	/*
		istxnid
	*/
	public static int istxnid(int txnid) {
		try {
			init();
			return check(_istxnid(txnid));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _istxnid(int txnid);

	/*
		isaudit_set
	*/
	public static int isaudit_set(int fd,String filename,int mode) {
		try {
			init();
			// Returns the raw native result without check, which leaves iserrno and the status
			// characters untouched. The helpers below apply check themselves.
			return _isaudit_set(fd,filename,mode);
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _isaudit_set(int fd,String filename,int mode);

	/*
		isaudit_get
	*/
	public static int isaudit_get(int fd,byte[] filename,int mode) {
		// Like isaudit_set, this returns the raw native result without check.
		try {
			init();
			return _isaudit_get(fd,filename,mode);
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _isaudit_get(int fd,byte[] filename,int mode);

	/*
		isaudit_stop
	*/
	public static int isaudit_stop(int fd,String filename,int mode) {
		// Calls isaudit_set with the fixed mode 3. check runs here outside any try, so a -2 or -3
		// result throws to the caller.
		return check(isaudit_set(fd,filename,3));
	}

	/*
		isaudit_setname
	*/
	public static int isaudit_setname(int fd,String filename,int mode) {
		// Same pattern as isaudit_stop, with the fixed mode 0.
		return check(isaudit_set(fd,filename,0));
	}

	/*
		isaudit_info
	*/
	public static int isaudit_info(int fd,String filename,int mode) {
		// Uses the fixed mode 4 and returns 0 or 1 as they are, without check, so a result of 1 is
		// not treated as an error and the status is not refreshed. Any other value goes through
		// check.
		int rc = isaudit_set(fd,filename,4);
		switch (rc) {
		case 0: return 0;
		case 1: return 1;
		default: return check(rc);
		}
	}

	/*
		isaudit_getname
	*/
	public static int isaudit_getname(int fd,byte[] filename,int mode) {
		// Reads through isaudit_get with the fixed mode 1, then checks the result outside any try.
		return check(isaudit_get(fd,filename,1));
	}

	/*
		iswrite
	*/
	public static int iswrite(int fd,ISAMRecord buf) {
		try {
			init();
			return check(_iswrite(fd,buf));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _iswrite(int fd,ISAMRecord buf);

	/*
		iswrlock
	*/
	public static int iswrlock(int fd,ISAMRecord buf) {
		try {
			init();
			return check(_iswrlock(fd,buf));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _iswrlock(int fd,ISAMRecord buf);

	/*
		iswrcurr
	*/
	public static int iswrcurr(int fd,ISAMRecord buf) {
		try {
			init();
			return check(_iswrcurr(fd,buf));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _iswrcurr(int fd,ISAMRecord buf);

	/*
		isdelete
	*/
	public static int isdelete(int fd,ISAMRecord buf) {
		try {
			init();
			return check(_isdelete(fd,buf));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _isdelete(int fd,ISAMRecord buf);

	/*
		isdelrec
	*/
	public static int isdelrec(int fd,long unique) {
		try {
			init();
			return check(_isdelrec(fd,unique));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _isdelrec(int fd,long unique);

	/*
		isdelcurr
	*/
	public static int isdelcurr(int fd) {
		try {
			init();
			return check(_isdelcurr(fd));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _isdelcurr(int fd);

	/*
		isrewrite
	*/
	public static int isrewrite(int fd,ISAMRecord buf) {
		try {
			init();
			return check(_isrewrite(fd,buf));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _isrewrite(int fd,ISAMRecord buf);

	/*
		isrewrec
	*/
	public static int isrewrec(int fd,long unique,ISAMRecord buf) {
		try {
			init();
			return check(_isrewrec(fd,unique,buf));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _isrewrec(int fd,long unique,ISAMRecord buf);

	/*
		isrewcurr
	*/
	public static int isrewcurr(int fd,ISAMRecord buf) {
		try {
			init();
			return check(_isrewcurr(fd,buf));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _isrewcurr(int fd,ISAMRecord buf);

	/*
		isrewnxt
	*/
	public static int isrewnxt(int fd,ISAMRecord buf) {
		try {
			init();
			return check(_isrewnxt(fd,buf));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _isrewnxt(int fd,ISAMRecord buf);

	/*
		isgetmask
	*/
	public static int isgetmask(int fd) {
		try {
			init();
			return check(_isgetmask(fd));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _isgetmask(int fd);

	/*
		issetmask
	*/
	public static int issetmask(int fd,long mask) {
		try {
			init();
			return check(_issetmask(fd,mask));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _issetmask(int fd,long mask);

	/*
		ischeckdata
	*/
	public static int ischeckdata(int fd) {
		try {
			init();
			return check(_ischeckdata(fd));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _ischeckdata(int fd);

	/*
		ischeckindex
	*/
	public static int ischeckindex(int fd,int idx) {
		try {
			init();
			return check(_ischeckindex(fd,idx));
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _ischeckindex(int fd,int idx);

	/*
		isstatmsgs
	*/
	public static int isstatmsgs() {
		try {
			init();
			// Not passed through check, because check calls fillStatusBytes, which calls this
			// method; checking here would recurse without end.
			return _isstatmsgs();
		} catch (Throwable t) { return exception(t); }
	}
	private static native int _isstatmsgs();
	/**
	 * Splits the packed status int into four characters, low byte first. Example: 0x34333231 gives
	 * isstat1 '1', isstat2 '2', isstat3 '3' and isstat4 '4'. If isstatmsgs fails it returns -1, so
	 * all four become the character 0xff.
	 */
	private static void fillStatusBytes() {
		int rc = isstatmsgs();
		isstat1 = (char)(rc & 0xff);
		isstat2 = (char)((rc>>8) & 0xff);
		isstat3 = (char)((rc>>16) & 0xff);
		// Masking after the shift keeps only one byte; for the top byte it also drops the sign
		// bits that the arithmetic shift copies in.
		isstat4 = (char)((rc>>24) & 0xff);
		if (log) {
			log( "fillStatusBytes: isstat1="+isstat1+", isstat2="+isstat2+", isstat3="+isstat3+", isstat4="+isstat4 );
		}
	}

/*
 *      --------  ENDIAN SUPPORT --------
 */

	public static boolean LITTLE_ENDIAN = false;
	/**
	 * Defaults to big-endian. init may change it once through setNativeEndian, and the public
	 * setters can override it at any time, which affects every later pack and unpack.
	 */
	public static boolean isLittleEndian() { return LITTLE_ENDIAN; }
	public static boolean isBigEndian() { return !LITTLE_ENDIAN; }
	public static void setLittleEndian() { LITTLE_ENDIAN = true; }
	public static void setBigEndian() { LITTLE_ENDIAN = false; }
	/**
	 * Checks properties in a fixed order and stops at the first one that decides: isam.cpu.endian,
	 * ecobol.cpu.endian, sun.cpu.endian, os.arch and then sun.io.unicode.encoding. The loop body
	 * runs at most once, because every path in it ends in return or break.
	 */
	private static void setNativeEndian() {
		try {
			String s = null;
			while (true) {
				s = System.getProperty("isam.cpu.endian");
				if (s!=null) {
					// Any value containing LITTLE in any letter case, such as "little", sets
					// little-endian; any other value sets big-endian.
					LITTLE_ENDIAN = s.toUpperCase().indexOf("LITTLE")>=0;
					return;
				}
				s = System.getProperty("ecobol.cpu.endian");
				if (s!=null) {
					LITTLE_ENDIAN = s.toUpperCase().indexOf("LITTLE")>=0;
					return;
				}
				s = System.getProperty("sun.cpu.endian");
				if (s!=null) {
					LITTLE_ENDIAN = s.toUpperCase().indexOf("LITTLE")>=0;
					return;
				}
				s = System.getProperty("os.arch");
				if (s!=null) {
					s = s.toUpperCase();
					// os.arch can only select little-endian. "x86_64" or "i386" contain 86 and set
					// it, while an arch such as "sparc" falls through to the next property instead
					// of choosing big-endian.
					if (s.indexOf("86")>=0
					||s.indexOf("PENTIUM")>=0
					||s.indexOf("IA32")>=0
					||s.indexOf("IA-32")>=0) {
						LITTLE_ENDIAN = true;
						return;
					}
				}
				s = System.getProperty("sun.io.unicode.encoding");
				// When no property decided, LITTLE_ENDIAN keeps its earlier value.
				if (s==null) break;
				LITTLE_ENDIAN = s.toUpperCase().indexOf("LITTLE")>=0;
				return;
			}
			return;
		} catch (Throwable trash) {
		}
	}
	/**
	 * Writes the low 16 bits of value at offset and offset+1 in the current byte order and drops
	 * the higher bits. Example: 0x1234 is stored as 0x34, 0x12 when little-endian and as 0x12,
	 * 0x34 when big-endian. The buffer must have room at offset+1, or an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	public static void setNativeShort(byte[] buffer,int offset,int value) {
		if (LITTLE_ENDIAN) {
			buffer[offset]=(byte)(value&0xff);
			buffer[offset+1]=(byte)((value>>8)&0xff);
		} else {
			buffer[offset]=(byte)((value>>8)&0xff);
			buffer[offset+1]=(byte)(value&0xff);
		}
	}
	/**
	 * Reverses setNativeShort. Masking each byte with 0xff keeps the result unsigned, so the bytes
	 * 0xff, 0xff read back as 65535, not -1.
	 */
	public static int getNativeShort(byte[] buffer,int offset) {
		if (LITTLE_ENDIAN) {
			return ((buffer[1+offset]&0xff)<<8)|(buffer[0+offset]&0xff);
		} else {
			return ((buffer[0+offset]&0xff)<<8)|(buffer[1+offset]&0xff);
		}
	}
	/**
	 * Four-byte counterpart of setNativeShort: 0x12345678 is stored as 0x78 0x56 0x34 0x12 when
	 * little-endian and as 0x12 0x34 0x56 0x78 when big-endian. offset+3 must lie inside the
	 * buffer.
	 */
	public static void setNativeInt(byte[] buffer,int offset,int value) {
		if (LITTLE_ENDIAN) {
			buffer[offset]=(byte)(value&0xff);
			buffer[offset+1]=(byte)((value>>8)&0xff);
			buffer[offset+2]=(byte)((value>>16)&0xff);
			buffer[offset+3]=(byte)((value>>24)&0xff);
		} else {
			buffer[offset]=(byte)((value>>24)&0xff);
			buffer[offset+1]=(byte)((value>>16)&0xff);
			buffer[offset+2]=(byte)((value>>8)&0xff);
			buffer[offset+3]=(byte)(value&0xff);
		}
	}
	/**
	 * Reassembles the four bytes written by setNativeInt. Unlike getNativeShort, the result is
	 * signed, because the top byte shifted left by 24 fills the sign bit, so the bytes ff ff ff ff
	 * read back as -1.
	 */
	public static int getNativeInt(byte[] buffer,int offset) {
		if (LITTLE_ENDIAN) {
			return (buffer[3+offset]&0xff)<<24
						|(buffer[2+offset]&0xff)<<16
							|(buffer[1+offset]&0xff)<<8
								|(buffer[0+offset]&0xff);
		} else {
			return (buffer[0+offset]&0xff)<<24
						|(buffer[1+offset]&0xff)<<16
							|(buffer[2+offset]&0xff)<<8
								|(buffer[3+offset]&0xff);
		}
	}
}
