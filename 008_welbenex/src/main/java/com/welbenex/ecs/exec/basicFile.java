package com.welbenex.ecs.exec;

import java.util.Arrays;
import java.util.List;

/**
 * Base class of all file managers. Subclasses provide the record
 * level operations; this class keeps the open mode, the locking
 * queries and the resolution of file name aliases.
 */
public abstract class basicFile implements FileConstants {

  private final static String PGM = "basicFile";

  protected int openMode = 0;

  /**
   * Set when the file's disposition is MOD; an output open then extends.
   */
  protected boolean forceExtend = false;


  protected String ddName = null;
  protected String dataCharset = null;

  /**
   * Context the file manager works in.
   */
  protected Context context;

  /**
   * Obtain the last error condition (if any) on the file.
   */
  public abstract int priorError();

  /**
   * Read a record.
   *
   * @param record Record to be read into.
   *
   * @return True if read successful, false otherwise.
   */
  public abstract boolean read( Variable record );

  /**
   * Write a record.
   *
   * @param record Record to be written.
   *
   * @return True if written, false otherwise.
   */
  public abstract boolean write( Variable record );

  /**
   * Open the collection of records for subsequent activity.
   *
   * @return True if open, false otherwise.
   */
  public abstract boolean open( int mode );

  /**
   * Close the collection of records.
   *
   * @return True if success, false otherwise.
   */
  public abstract boolean close();

  public abstract Numeric getLinageCounter();

  protected void warning( String method, String msg )  {
    if ( LogSetup.IS_LOGGING ) LogSetup.LOGGER.warning( PGM+"."+method+": "+msg );
  }

  /**
   * Turns the requested mode into the stored open mode. Only a mode of exactly 2 with forceExtend
   * set gains the 0xc bits, so 2 becomes 0xe; every other mode is stored as given.
   */
  protected int setOpenMode( int mode ) {
    // Output with a MOD disposition is turned into an extend
    if ( mode == 2 && forceExtend )
      mode |= 0xc;
    this.openMode = mode;
    return( mode );
  }

  public int getOpenMode() {
    return( this.openMode );
  }

  public void setContext( Context ctx ) {
    this.context = ctx;
  }

  public void unlock() {
  }

  /**
   * True only when a bit of 0x16000 and a bit of 0xa0000 are both set. For example, 0x22000
   * qualifies but 0x2000 alone does not, so every locking query needs a 0xa0000 bit.
   */
  public static boolean locking( int mode ) {
    return((mode & 0x16000) != 0 && (mode & 0xa0000) != 0);
  }

  protected boolean locking() {
    return(locking( this.openMode ));
  }

  public static boolean lockingAutomatic( int mode ) {
    return( (mode & 0x4000) != 0 && (mode & 0xa0000) != 0 );
  }

  protected boolean lockingAutomatic() {
    return( lockingAutomatic( this.openMode ));
  }

  public static boolean lockingManual( int mode ) {
    return( (mode & 0x2000) != 0 && (mode & 0xa0000) != 0 );
  }

  protected boolean lockingManual() {
    return( lockingManual( this.openMode ));
  }

  public static boolean lockingMultiple( int mode ) {
    return( (mode & 0x10000) != 0 && (mode & 0xa0000) != 0 );
  }

  protected boolean lockingMultiple() {
    return( lockingMultiple( this.openMode ));
  }

  public static boolean lockingSingle( int mode ) {
    // Single is the complement of multiple within locking modes: bit 0x10000 clear, but some
    // 0xa0000 bit still set.
    return( (mode & 0x10000) == 0 && (mode & 0xa0000) != 0 );
  }

  protected boolean lockingSingle() {
    return( lockingSingle( this.openMode ));
  }

  /**
   * Optional initialization by the manager.
   */
  public void init() {
  }

  public String getFilename() {
    return( null );
  }

  public String getFileStatus() {
    return( String.valueOf( this.priorError() ));
  }

  public boolean begin() {
    return(false);
  }

  public boolean recover() {
    return(false);
  }

  public boolean rollback() {
    return(false);
  }

  public boolean commit() {
    return(false);
  }

  public boolean supportsTransaction() {
    return(false);
  }

  public Object getObject() {
    return( null );
  }

  /**
   * Propagate knowledge of a file property that the runtime might
   * need to know.
   *
   * @param name Name of the property.
   * @param value Value of the property.
   */
  public void setFileProperty( String name, Object value ) {
  }


  public void setFileProperty( String name, boolean value ) {
    setFileProperty( name, Boolean.valueOf( value ) );
  }


  public void setFileProperty( String name, int value ) {
    setFileProperty( name, Integer.valueOf( value ) );
  }

  /**
   * Functionality to support VT, FF, BEL, etc...
   *
   * @param option Special string to encode as specific
   *               action to take place.
   */
  public boolean advance( String option ) {
    return( false );
  }

  public boolean advanceTab() {
    return( false );
  }

  public boolean advanceFormFeed() {
    return( false );
  }

  public boolean advance() {
    return( false );
  }

  public boolean advancePage() {
    return( false );
  }

  public boolean advance( int row ) {
    return( false );
  }

  /**
   * Special processing of a filename, to detect "env:" and "dd_"
   * style names, which allows the implementation of alternate
   * sources and sinks.
   *
   * @param filename Provided filename.
   * @return Possible file name that is different from the
   * provided file name, or null if no file name was provided.
   */
  protected String aliasFilename( String filename ) {
    return( aliasFilename( filename, false ));
  }

  /**
   * When resolve is true, aliases are followed until a lookup yields nothing new or the same name
   * (case ignored); otherwise one level is taken. The first name handled is kept in ddName and
   * never replaced.
   */
  protected String aliasFilename( String filename, boolean resolve ) {
    String PROCNAME = "aliasFilename(String filename,boolean multiLevelAliasing)";
    String func = PGM+"."+PROCNAME+": ";

    if ( filename == null ) return( null );

    String newName = null;
    String particle = null;
    try {
      do {
        newName = resolveExpandedAlias( filename );

        if ( newName != null ) {
          // The resolver returns "name=value". Only the part after the first '=' is kept, so a
          // value that itself contains '=' is cut short there.
          String[] parts = newName.split( "=" );
          newName = parts[1];
        }

        // Strip quotes
        if ( newName != null && newName.contains( "\"" ))
          newName = newName.replace( "\"", "" );

        if ( newName == null ) {
          // Special: "LINE:" prefix names a global parameter
          String ufn = filename.toUpperCase();
          // A "LINE:" prefix is matched case-insensitively and stripped, and the rest is looked up
          // directly as a global parameter.
          if ( ufn.startsWith( "LINE:" ))
            newName = RuntimeEnvironment.getGlobalParameter( filename.substring( 5 ));

          if ( newName == null ) {
            // Try again
            newName = resolveExpandedAlias( filename );

            if ( newName != null ) {
              String[] parts = newName.split( "=" );
              newName = parts[1];
            }
          }
        }

        // Special: disposition, MOD forces extend
        String pm = filename;
        if ( pm.startsWith( "env:" ))
          pm = pm.substring( 4 );
        String[] parts = pm.split( "[_-]" );
        pm = parts[parts.length-1]+".disp";
        String disposition = RuntimeEnvironment.getGlobalParameter( pm );

        // Once set, forceExtend stays set for later opens of this file manager.
        if ( disposition != null && disposition.equalsIgnoreCase( "mod" ))
          forceExtend = true;

        // Special: data encoding
        pm = parts[parts.length-1]+".encoding";
        disposition = RuntimeEnvironment.getGlobalParameter( pm );

        if ( disposition != null )
          dataCharset = disposition;

        particle = newName;

        // Stops the loop when resolution gives nothing or returns the same name, which also
        // prevents a self-referencing alias from looping forever.
        if ( particle != null && !particle.equalsIgnoreCase( filename ))
          filename = particle;
        else
          particle = null;
      } while ( particle != null && resolve );
    }
    catch ( Exception ignore ) {}

    if ( ddName == null )
      ddName = filename;

    if ( LogSetup.IS_LOGGING ) LogSetup.LOGGER.finer( func+"last. filename="+filename+". multiLevelAliasing="+resolve+". " );

    return ( filename );
  }

  // Resolve a filename or JCL style expansion into "name=value", or null


  public static String resolveExpandedAlias( String filename ) {
    // Variable full names
    String filen = filename;
    if ( filen.startsWith("env:") || filen.startsWith("ENV:"))
      filen = filen.substring(4);

    // 1st try: expanded with full name first
    String ff = filen;
    String never = RuntimeEnvironment.getGlobalParameter(filen);

    // 2nd try: expanded with suffix
    // useful for things like sysout
    if (never == null) {
      // Keeps only the last '_' or '-' part. A name with no separator is looked up a second time
      // unchanged.
      String[] gdgsplt = filen.split("[_-]");
      if (gdgsplt.length > 1) {
        filen = gdgsplt[gdgsplt.length - 1];
      }
      never = RuntimeEnvironment.getGlobalParameter(filen);
    }
    // 3rd try: VSE gdg support
    // if vse_gdg_card is set and the name matches one of its dynamic dd cards,
    // make the assignment automatically
    if (never == null && RuntimeEnvironment.getGlobalParameter("vse_gdg_card") != null) {
      if (hasAssignedVSESpecificDD(filen, "vse_gdg_card", VSEType.CADYNAM_GDG)) {
        // VSE hits return at once and use the original name, without an "env:" prefix, as the left
        // side.
        String finalRes = ff + "=" + "vsegdg" + ":" + "VSEGDG";
        return finalRes;
      }
    }
    // 4th try:  expand DD_ + <ddname>
    if (never == null) {
      // From here on filen carries the "dd_" prefix, so a hit is reported as "dd_<name>=value".
      filen = "dd_" + filen;
      never = RuntimeEnvironment.getGlobalParameter(filen);
    }

    // 5th try: VSE-specific keywords
    if (never == null) {
      // The prefix is lowercased but ff is not, so a name with upper-case letters does not match
      // here.
      String vseSysInParamPrefix = RuntimeEnvironment.getGlobalParameter("vse_sysyin_param_prefix");
      // 5.1 Check for SYSIN
      if ((vseSysInParamPrefix != null) && (ff != null) && ff.startsWith(vseSysInParamPrefix.toLowerCase())) {
        String finalRes = ff + "=" + "vsesysin" + ":" + "SYSIN";
        return finalRes;
      }
      // 5.2 Check for printer assignments
      if (hasAssignedVSESpecificDD(ff, "vse_assgn_cards", VSEType.PRINTERS)) {
        String finalRes = ff + "=" + "vseprinter" + ":" + "VSEPRINTER";
        return finalRes;
      }
      // 5.3 Re-check for CADYNAM_gdg_card
      if (hasAssignedVSESpecificDD(ff, "vse_gdg_card", VSEType.CADYNAM_GDG)) {
        String finalRes = ff + "=" + "vsegdg" + ":" + "VSEGDG";
        return finalRes;
      }
    }

    // 6th try: prefix the name that matched, if we found anything
    if (never != null) {
      never = filen + "=" + never;
    }

    return never;
  }

  private enum VSEType {
    PRINTERS, CADYNAM_GDG
  }

  /**
   * Cards are a comma-separated list matched as case-insensitive prefixes of ff. Printers also
   * need a global parameter named after the card; gdg cards need a current or next gdg parameter.
   */
  private static boolean hasAssignedVSESpecificDD(String ff, String vseCardsParam, VSEType vseType) {
    String vseDDCards = RuntimeEnvironment.getGlobalParameter(vseCardsParam);
    if (vseDDCards != null && ff != null) {
      List<String> ddCardsNames = Arrays.asList(vseDDCards.split(","));
      for ( String ddName : ddCardsNames ) {
        if (ff.toLowerCase().startsWith(ddName.toLowerCase())) {
          if (VSEType.PRINTERS == vseType) {
            String ddNameLocation = RuntimeEnvironment.getGlobalParameter(ddName);
            if (ddNameLocation != null) {
              return true;
            }
          } else if (VSEType.CADYNAM_GDG == vseType) {
            String ddNameLocationNext = RuntimeEnvironment.getGlobalParameter("vse_gdg_card_current_gdg" + ddName);
            String ddNameLocationCurrent = RuntimeEnvironment.getGlobalParameter("vse_gdg_card_next_gdg" + ddName);
            if (ddNameLocationNext != null || ddNameLocationCurrent != null ) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }
}
