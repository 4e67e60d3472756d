/*
 * Holds shared helpers: environment lookup, loading name=value pairs from a properties file,
 * integer parsing, character replacement and running external commands. getenv checks system
 * properties, then the cache that setup_env and earlier native hits fill, then the native getenv,
 * and finally built-in defaults for a few terminal names. A failing native call sets a static flag
 * that turns native lookups off for the rest of the run, and setup_env uses that flag to decide
 * whether a missing properties file is fatal.
 */
package com.welbenex.term.jcurses;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * A place to stash common, non-screen imaging utilities.
 * */

public class util {
	public static final boolean debugMode = false;
	private static final String propertyFile = "jcurses.properties";
	/**
	 * Set once any native getenv call fails; nothing in this class clears it.
	 */
	private static boolean nativeGetenvDisabled = false;

	public static String getSystemProperty(String name) {
		return System.getProperty(name);
	}

  /**
   * Cache of properties-file pairs and native lookup results; only non-null values are stored.
   */
  private static Hashtable<String, String> env = new Hashtable<String, String>();

  public static String getenv(String myVar) {
    return getenv(myVar, true);
  }

  public static String getenv(String myVar, boolean searchNative) {
    String returnCode;
		if ((returnCode=getSystemProperty(myVar)) != null)
		  return returnCode;

		// Values from the properties file come second, after system properties.
		returnCode = env.get(myVar);
    if (returnCode != null)
      return returnCode;

    if (searchNative && !nativeGetenvDisabled) {
      try {
        returnCode = jniportio.getenv(myVar);
        if (returnCode != null) {
          env.put(myVar, returnCode);
        }
        // Once the native call succeeds, its result is returned even if null, so the defaults
        // below are reached only when searchNative is false or native lookup is disabled.
        return returnCode;
      } catch (Throwable noNativeGetenv) {
        // Any Throwable, including a missing native library, disables native lookups for later
        // calls.
        nativeGetenvDisabled = true;
      }
    }

		// TERMINFO resolves to the first of three standard directories that exists; if none does,
		// the method returns null.
		if ( "TERMINFO".equals(myVar) ) {
        String filename = File.separator + "usr" + File.separator + "lib" + File.separator + "terminfo";
				if (new File(filename).exists())
					return filename;

        filename = File.separator + "usr" + File.separator + "share" + File.separator + "terminfo";
				if (new File(filename).exists())
					return filename;

        filename = File.separator + "usr" + File.separator + "share" + File.separator + "lib" + File.separator + "terminfo";
				if (new File(filename).exists())
					return filename;
		}
    else if ( "TERM".equals(myVar) ) {
			return "vt100";
		}
    else if ( "COLUMNS".equals(myVar) ) {
			return "80";
		}
    else if ( "LINES".equals(myVar) ) {
			return "24";
		}
		else if ( "TTY".equals(myVar) ) {
			return "/dev/tty";
		}

    return null;
  }

  public static int atoi(String myString) {
    int returnVal = 0;
    try {
      // Returns 0 for null or unparsable text; "12" gives 12, but " 12" gives 0 because spaces are
      // not accepted.
      returnVal = Integer.valueOf(myString).intValue();
    } catch (Exception e) {
      returnVal = 0;
    }
    return returnVal;
  }

  //get environment stuff from properties file
	static void setup_env() {

 	 	String location1 = getSystemProperty("user.dir");
  	String location2 = getSystemProperty("user.home");
  	String location3 = getSystemProperty("java.home") + File.separator + "lib";
   	String filename1 = location1 +File.separator+ propertyFile;
		String filename2 = location2 +File.separator+ propertyFile;
		String filename3 = location3 +File.separator+ propertyFile;
		String filename = filename1;
    String line = null;
		boolean finished = false;
		int index = 0;
    BufferedReader d = null;

    // Tries the working directory, then the user's home, then the Java runtime's lib directory,
    // and reads the first file that opens.
    try {
      d = new BufferedReader(new InputStreamReader(new FileInputStream(filename1)));
    } catch (Exception e) {
			try {
      	d = new BufferedReader(new InputStreamReader(new FileInputStream(filename2)));
				filename = filename2;
			} catch (Exception e2) {
				try {
      		d = new BufferedReader(new InputStreamReader(new FileInputStream(filename3)));
					filename = filename3;
				} catch (Exception e3) {
      		// Probes the native lookup, which sets nativeGetenvDisabled if it fails, before
      		// deciding whether the missing file is fatal.
      		getenv("TERM");
					if (nativeGetenvDisabled) {
						throw new RuntimeException("Unable to access: '" + filename3 + "'  ("+e3+")");
					}
					// continue and pick up a TERM from the OS environment
      		finished = true;
      	}
      }
    }

		if (!finished){
			try {
      	line = d.readLine();
    	} catch (Exception e) {
				if (!(e instanceof EOFException)) {
					throw new RuntimeException("Error reading: '" + filename + "'");
      	}
				finished = true;
        try{d.close();}catch(Exception e2){}
			}
		}

		if (line == null) finished = true;

 	 	while (!finished) {
			if (line.length() > 0) {
				index = 0;
				// Only leading spaces are stripped; lines that are then empty or start with '#'
				// are skipped.
				while (index < line.length() && line.charAt(index)==' ') { index++; }
				line = line.substring(index);
				if (line.length() > 0 && line.charAt(0)!='#') {
					// Splits at the first '=', so "A=b=c" stores key "A" with value "b=c"; a later
					// line with the same key replaces the earlier one.
					index = line.indexOf("=");
					if (index >= 0) {
						try {
					 		env.put(line.substring(0,index), line.substring(index+1));
						} catch (Exception e) { }
					}
				}
			}

			try {
        line = d.readLine();
    	} catch (Exception e) {
				if (!(e instanceof EOFException)) {
					throw new RuntimeException("Error reading: '" + filename + "'");
      	}
				finished = true;
        try{d.close();}catch(Exception e2){}
			}
			if (line == null) finished = true;
		}
  }


	//replace a char with a char in a String
	public static final String replaceChar(String text, char Char, int index){
		// For "abc": index 1 gives "aXc", index 2 gives "abX", index 3 appends to give "abcX", and
		// index 5 returns "abc" unchanged.
		if (index<(text.length()-1))
			return text.substring(0,index) + Char + text.substring(index+1);
		else if (index<=text.length()) return text.substring(0,index) + Char;
		return text;
	}


  // execute a system call
  public static int execute(String myCommand) {
		return execute(myCommand, true);
	}

	// execute a system call
  public static int execute(String myCommand, boolean quiet) {
    int result = 0;

    try {
      Process runme = Runtime.getRuntime().exec(myCommand);
      // A daemon thread consumes the process's output so the process can finish, and it does not
      // keep the JVM alive.
      outputCapture myThread = new outputCapture(quiet);
      myThread.setDaemon(true);
      myThread.setProcess(runme);
      myThread.start(); //need control, process cannot hang waiting for pipe to clear before it exits (will never clear)
      // The process's end is bracketed by fixed one- and two-second pauses, so every call takes at
      // least three seconds.
      try { Thread.sleep(1000); } catch (Exception e) { }
      try { runme.waitFor(); } catch (Exception e) { }
      try { Thread.sleep(2000); } catch (Exception e) { }
      try { myThread.stopThread(); } catch (Exception e) { }
      result = runme.exitValue();
    } catch (Exception t) {
      // Failures to start or wait for the process, including an exit value that is not yet
      // available, are rethrown as a RuntimeException.
      throw new RuntimeException("Exception occured: e="+t);
    }
    return result;
  }
}
