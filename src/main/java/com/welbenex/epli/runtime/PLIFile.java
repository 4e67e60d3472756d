package com.welbenex.epli.runtime;

import java.util.EnumSet;

/**
 * PLIFile - the file object for RECORD and STREAM files
 * 
 *
 */
public class PLIFile {
  public static final String NOCOBOLMSG = "Elastic PL/I RECORD FILE operations require Elastic COBOL 'ecobol.jar' on the CLASSPATH";
  
  /*
   * The Environment string for RECORD and STREAM files.
   * If none is given, it is looked up in the environment variable DD_<DDNAME>,
   * then in the system property DD_<DDNAME>, then in the system property <DDNAME>.
   */
  private static String Env(final String ddName, final String environment) // DD Environment 
  {
    // A non-null environment is returned unchanged, so calling Env again on its own result adds
    // nothing. Otherwise ddName must be non-null, because toUpperCase is called on it.
    String env = environment;
    if( env == null ) {
      env = System.getenv("DD_"+ddName.toUpperCase());
      if( env == null ) {
        env = System.getProperty("DD_"+ddName.toUpperCase());
      }
      // Example for ddName "in": DD_IN is tried as an environment variable, then DD_IN and IN as
      // system properties. " APPEND(YES)" is added only when the value came from IN and the
      // property IN.MOD is also set.
      if( env == null ) {
        env = System.getProperty(ddName.toUpperCase());                   // z/OS environment is 'DD_DDNAME' but for conversion we offer ddname for properties
        // Support Z/OS DISP=MOD - Re-use the DDNAME for a second file if it is defined as MOD
        if( env != null && System.getProperty(ddName.toUpperCase()+".MOD") != null ) env += " APPEND(YES)"; 
      }
    }
    
    return env;
  }


  /**
   * The PLIFile Constructor always fails by throwing a Condition;
   * use New() or Open() instead.
   */
  public PLIFile() {
    // Throwing here keeps callers from getting an object that does not implement IPLIFile; every
    // file is built through New or Open.
    throw new Condition(Condition.CONDITION.UNDEFINEDFILE, "PLIFile:  Use New() or Open() to construct an object conforming to IPLIFile");
  }
 

  
  /**
   * Create a New PLI File to be opened
   * @param declareFileAttributes ENUM for attributes
   * @param title
   * @return the PLIFile object - never null
   */
  public static IPLIFile New(final String ddName, final EnumSet<IPLIFile.Attr>  declareFileAttributes, final String title, final String environment, final int linesize, final int pagesize)
  {
    if( declareFileAttributes != null ) {
      if( declareFileAttributes.contains(IPLIFile.Attr.RECORD)) {
        // A PLIRecord cannot be loaded without classes from ecobol.jar; the resulting
        // NoClassDefFoundError is reported as an UNDEFINEDFILE condition carrying NOCOBOLMSG.
        try { 
          return new PLIRecord(ddName, declareFileAttributes, title, Env(ddName,environment), linesize, pagesize);
        }
        catch( NoClassDefFoundError e ) {
          throw new Condition(Condition.CONDITION.UNDEFINEDFILE, NOCOBOLMSG);          
        }
      }
      if( declareFileAttributes.contains(IPLIFile.Attr.STREAM)) return new PLIStream(ddName, declareFileAttributes, title, Env(ddName,environment), linesize, pagesize);
    }
    return new PLIStream(ddName, declareFileAttributes, title, Env(ddName,environment), linesize, pagesize);
  }

  /**
   * Create a New PLI File to be opened
   * @param declareFileAttributes ENUM for attributes
   * @param title
   * @return the PLIFile object - never null
   */
  public static IPLIFile New(final String ddName, final EnumSet<IPLIFile.Attr> declareFileAttributes, final String title, final String environment) {
    // Env is applied again in the six-argument New; a value already resolved here passes through
    // unchanged. Linesize and pagesize of 0 are passed when none are given.
    return New(ddName, declareFileAttributes, title, Env(ddName,environment), 0, 0);
  }

  /**
   * Create a New PLI File to be opened
   * @param declareFileAttributes ENUM for attributes
   * @return the PLIFile object - never null
   */

  public static IPLIFile New(final String ddName, final EnumSet<IPLIFile.Attr> declareFileAttributes) {
    return New(ddName, declareFileAttributes, null, Env(ddName, null), 0, 0);
  }


  /**
   * Open a previously declared and created PLI File
   * @param dclFile the previously declared file
   * @param openFileAttributes the attributes to open with - these can match or change the prior declare attrs
   * @param title - for print I/O an title
   * @param environment - the DDNAME DSNAME etc.
   * @param linesize - CMS only
   * @param pagesize - CMS only
   * @return the PLIFile
   */
  public static IPLIFile Open(final IPLIFile dclFile, final EnumSet<IPLIFile.Attr> openFileAttributes, final String title, final String environment, final int linesize, final int pagesize)
  {
    IPLIFile plFile = dclFile;
    // Without a declared file, "<unknown>" becomes the DD name, so Env looks up DD_<UNKNOWN> and
    // the like.
    String ddName = "<unknown>";
    boolean isStream = true;
    
    if( plFile != null ) { // Get the original and check it with providing a new one if appropriate
      ddName = plFile.getDDName();
      isStream = plFile.isStream();
    }
    // The declared object is kept unless the requested RECORD or STREAM attribute contradicts its
    // kind; only then is a new object of the other class built.
    if( openFileAttributes != null )
    { // Was a file attribute set specified?
      // Check that we are supposed to be forcing to RECORD with a STREAM file
      if( openFileAttributes.contains(IPLIFile.Attr.RECORD) && isStream ) {
        plFile = new PLIRecord(ddName, openFileAttributes, title, Env(ddName, environment), linesize, pagesize);
      }
      // Check that we are supposed to be forcing to STREAM with a RECORD file
      else if( openFileAttributes.contains(IPLIFile.Attr.STREAM) && !isStream) {
        plFile = new PLIStream(ddName, openFileAttributes, title, Env(ddName, environment), linesize, pagesize);
      }
    }
    else if( plFile == null ) { // Nothing to open - assume it could be a STREAM file
      plFile = new PLIStream(ddName, openFileAttributes, title, Env(ddName, environment), linesize, pagesize);
    }
    // open receives the same attributes, title and sizes that were used to build any replacement
    // object.
    plFile.open(openFileAttributes, title, Env(ddName, environment), linesize, pagesize);
    return plFile;
  }

  /**
   * Open a previously declared and created PLI File
   * @param dclFile the previously declared file
   * @param openFileAttributes the attributes to open with - these can match or change the prior declare attrs
   * @param title - for print I/O an title
   * @param environment - the DDNAME DSNAME etc.
   * @return the PLIFile
   */
  public static IPLIFile Open(final IPLIFile dclFile, final EnumSet<IPLIFile.Attr> openFileAttributes, final String title, final String environment) {
    // A null title or environment falls back to the declared file's own TITLE and environment.
    return Open(dclFile, openFileAttributes, 
                         title       != null ? title : dclFile==null? null : dclFile.getTitle(),
                         Env(dclFile==null? "<unknown>" : dclFile.getDDName(), environment != null ? environment : dclFile!=null? dclFile.getEnvironment() : null),
                         0, 0);
  }

  /**
   * Open a previously declared and created PLI File
   * @param dclFile the previously declared file
   * @param openFileAttributes the attributes to open with - these can match or change the prior declare attrs
   * @return the PLIFile
   */
  public static IPLIFile Open(final IPLIFile dclFile, final EnumSet<IPLIFile.Attr> openFileAttributes) { 
    return Open(dclFile, openFileAttributes, null, Env(dclFile==null? "<unknown>" : dclFile.getDDName(), dclFile==null? null : dclFile.getEnvironment()), 0, 0);
  }

}
