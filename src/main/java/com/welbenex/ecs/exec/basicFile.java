package com.welbenex.ecs.exec;

import com.welbenex.ecs.vse.VSEAssignSequentialFile;
import com.welbenex.ecs.vse.VSEGDGSequentialFile;

import java.util.Arrays;
import java.util.List;

/** Base class of the file implementations.<br>
 * Specific file classes inherit from basicFile and implement the abstract methods.
 */
public abstract class basicFile implements FileConstants {

	private static final String PGM = "basicFile";
	
	protected int openMode = 0; // file opening mode that is requested
	protected boolean forceExtend = false;
	protected String ddName = null;
	
	/** Charset name taken from the "&lt;name&gt;.encoding" parameter during aliasFilename; null by default. */	
	protected String dataCharset = null;
	
	protected Context context;
	public abstract int priorError(); // get the prior error
	public abstract boolean read(Variable v); // Reads data into Variable
	public abstract boolean write(Variable v); // write data from Variable
	public abstract boolean open(int openMode);
	public abstract boolean close();
	public abstract Numeric getLinageCounter();
	
	
	protected void warning(String method, String text ) {
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.warning(PGM +"." + method +": " + text);
		} // if (LogSetup.IS_LOGGING) {
	} // protected void warning(String method, String text )
	
	/** Stores the open mode.<br>
	 * If the alias resolution found "disp=mod" for this file (forceExtend),
	 * an output open gets the extend bits added.
	 * 
	 * @param openMode requested open mode
	 * @return the open mode that was stored
	 */
	protected int setOpenMode(int openMode) {
		// Only the plain output mode 2 is widened with 0xc; other modes are stored as given even
		// when forceExtend is set.
		if (openMode == 2 && forceExtend) {
			openMode |= 0xc;
		}
		this.openMode = openMode;
		return openMode;
	} //protected int setOpenMode(int openMode) {
	
	public int getOpenMode(){
		return openMode ;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
    
	public void unlock()
	{
	}
	
	// A lock bit is set and the open mode allows locking
    public static boolean locking(int openMode)
	{
		// Locking needs both a lock-kind bit from 0x16000 and a mode bit from 0xa0000; either
		// alone gives false.
		return ((openMode & RecordServer.OPEN_RECORD_MODES) != 0) && ((openMode & 0xa0000) != 0);
	}
    
	protected boolean locking()
	{
		return locking(openMode);
	}
	
	public static boolean lockingAutomatic(int openMode)
	{
		return ((openMode & 0x4000) != 0) && ((openMode & 0xa0000) != 0);
	}
	
	protected boolean lockingAutomatic()
	{
		return lockingAutomatic(openMode);
	}
	
	public static boolean lockingManual(int openMode)
	{
		return ((openMode & 0x2000) != 0) && ((openMode & 0xa0000) != 0);
	}

	protected boolean lockingManual()
	{
		return lockingManual(openMode);
	}
	
	public static boolean lockingMultiple(int openMode)
	{
		return ((openMode & RecordServer.OPEN_MULTIPLE) != 0) && ((openMode & 0xa0000) != 0);
	}
	
	protected boolean lockingMultiple()
	{
		return lockingMultiple(openMode);
	}
	
	public static boolean lockingSingle(int openMode)
	{
		// Single means a mode bit from 0xa0000 is set without 0x10000, so it is also true when no
		// lock-kind bit is set.
		return ((openMode & RecordServer.OPEN_MULTIPLE) == 0) && ((openMode & 0xa0000) != 0);
	}
	
	protected boolean lockingSingle()
	{
		return lockingSingle(openMode);
	}
	
	// Some files may make use of initialization after alias resolution
	public void init() { ; }
	
	public String getFilename(){ return null; }
	
	public String getFileStatus(){ return String.valueOf(priorError()); }
	
	public boolean begin() { return false; } 
	public boolean recover() { return false; } 
	public boolean rollback() { return false; } 
	public boolean commit() { return false; } 
	public boolean supportsTransaction() { return false; } 
	
	// instead of hard casting to used methods and casting supertypes up and down, impl getObject
	public Object getObject(){ return null; }

	// Some File implementation might require special treatment during the opening of IO files.
	public void setFileProperty(String name, Object value) { ; }
	public void setFileProperty(String name, boolean value) {
		// Both overloads box the value and pass it to the Object overload, so a subclass only has
		// to override that one.
		setFileProperty(name,new Boolean(value));
	}
	public void setFileProperty(String name, int value) {
		setFileProperty(name,new Integer(value));
	}

	public boolean advance(String mnemonic)    { return false; };
	public boolean advanceTab()        { return false; }; 
	public boolean advanceFormFeed()   { return false; };
	public boolean advance()		  { return false; };
	public boolean advancePage()      { return false; };
	public boolean advance(int lines) { return false; };

	
	/** Resolve file alias.  The resolved alias is the part after "=" of resolveExpandedAlias().<br>
	 * Also picks up the "disp=mod" and "encoding" attributes of the file.
	 * 
	 * @param filename name to resolve
	 * @return resolved name
	 */
	protected String aliasFilename(String filename) {
		return aliasFilename(filename, false);
	}
	
	/**
	 * @param filename name to resolve
	 * @param multiLevelAliasing whether or not to keep resolving the resolved name
	 * @return resolved name
	 */
	protected String aliasFilename(String filename, boolean multiLevelAliasing) {	
		String func = "basicFile.aliasFilename(String filename,boolean multiLevelAliasing): ";
		String checkAlias = null;
		if (filename == null) return null;
		try {
			do {
				
				// Multiple levels of DD aliasing (possible).
				checkAlias =  resolveExpandedAlias(filename);
				if(checkAlias != null) {
					// Keeps the text after the first "=" only, so with value "a=b" the result is
					// "a", and "a=" throws ArrayIndexOutOfBoundsException, which ends the loop in
					// the catch.
					checkAlias = checkAlias.split("=")[1];
				}
				if(checkAlias != null && checkAlias.contains("\"")) {
					checkAlias = checkAlias.replace("\"", "");
				}
				// The second resolveExpandedAlias call only runs after a null first result, with
				// the same argument.
				if(checkAlias == null) {
	
					// "LINE:" is matched in any case, and the remaining name is looked up as
					// written.
					String ucase = filename.toUpperCase();
					if(ucase.startsWith("LINE:")) {
						checkAlias = RuntimeEnvironment.getGlobalParameter(filename.substring(5));		
					}
					if(checkAlias == null) {
						checkAlias = resolveExpandedAlias(filename);
						if(checkAlias != null ) {
							// typical cases that might cause exception: (1) "a=", (2) "a", (3) "="
							checkAlias = checkAlias.split("=")[1];
						}
					}
				}
				
				/*
				 *  Evaluate the disp and encoding attributes for the incoming filename.
				 */
				String attrCheck = filename;
				if (attrCheck.startsWith("env:")) {
					attrCheck = attrCheck.substring(4);
				} // if env:
				// Attributes are keyed by the last "_" or "-" part, so "env:my_in" reads "in.disp"
				// and "in.encoding".
				String[] splits = attrCheck.split("[_-]");
				attrCheck = splits[splits.length-1]+".disp";
				String attrValue = RuntimeEnvironment.getGlobalParameter(attrCheck);
				if (attrValue != null) {
					if (attrValue.equalsIgnoreCase("mod")) {
						forceExtend = true;
					} // if (attrValue.equalsIgnoreCase("mod")) {
				} // if (attrValue != null) {
				
				attrCheck = splits[splits.length-1]+".encoding";
				attrValue = RuntimeEnvironment.getGlobalParameter(attrCheck);
				if (attrValue != null) {
					dataCharset = attrValue;
				} // if (attrValue != null) {

				// A resolved name equal to the current one in any case stops the loop, which keeps
				// a self-alias from looping forever.
				if (checkAlias!=null && !checkAlias.equalsIgnoreCase(filename)) {
					filename = checkAlias;
				} else { // no further alias
					checkAlias = null;
				}

			} while (checkAlias != null && multiLevelAliasing);
		} catch (Exception e) {
			// keep the name resolved so far
		}

		// ddName keeps the first name resolved through this object; later calls do not change it.
		if (ddName == null) ddName = filename;
		Utilities.setLastUsedFileName(filename);
		
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer(func + "last. filename="+filename+". multiLevelAliasing="+multiLevelAliasing+". ");
		}

		return filename;
	} // protected String aliasFilename(String filename, boolean multiLevelAliasing) {

	/** Resolve alias (static).<br>
	 * Looks up the full name, then the last part after "_" or "-", then the "dd_" prefixed name,
	 * then the VSE SYSIN, ASSGN and GDG settings.
	 * 
	 * @param f name to resolve
	 * @return "name=value" or null
	 */
	public static String resolveExpandedAlias(String f) {
		// The original name without "env:" is what the VSE protocols are returned for.
		if(f.startsWith("env:")) {
			f = f.substring(4);
		}
				
		String originalF = f;
		
		// Order: full name, last "_" or "-" part, GDG prefix, "dd_" plus that part, then SYSIN,
		// ASSGN printer and GDG against the original name.
		String parm = RuntimeEnvironment.getGlobalParameter(f);
		if(parm == null) {
			String[] splits = f.split("[_-]");
			if (splits.length > 1) {
				f = splits[splits.length-1];
			}
			
			parm = RuntimeEnvironment.getGlobalParameter(f);
		}
		if(parm == null && RuntimeEnvironment.getGlobalParameter("vse_gdg_card") != null) {
			String vseGDGParamPrefix = RuntimeEnvironment.getGlobalParameter("vse_gdg_card");
			// Here the part after the split is tested, while the later GDG check tests the whole
			// original name.
			if(vseGDGParamPrefix != null && f != null  && f.startsWith(vseGDGParamPrefix.toLowerCase())) {
				return originalF + "=" + VSEGDGSequentialFile.ASSGN_GDG_PROTOCOL;
			}
		}
		if(parm == null) {
            // fall back to the "dd_" prefixed name
            f = "dd_"+f;
            parm = RuntimeEnvironment.getGlobalParameter(f);
        }
		if(parm == null) {
    		String vseSysInParamPrefix = RuntimeEnvironment.getGlobalParameter("vse_sysyin_param_prefix");
			if(vseSysInParamPrefix != null && originalF != null  && originalF.startsWith(vseSysInParamPrefix.toLowerCase())) {
				return originalF + "=" + VSEAssignSequentialFile.SYSIN_PROTOCOL;
			}

			String vseSysnnnPrinterDDCards = RuntimeEnvironment.getGlobalParameter("vse_assgn_cards");
    		if(vseSysnnnPrinterDDCards != null && hasAssignedPrinterCard(originalF)) {
				return originalF + "=" + VSEAssignSequentialFile.ASSGN_PRINTER_PROTOCOL;
    		}
    		
    		String vseGDGParamPrefix = RuntimeEnvironment.getGlobalParameter("vse_gdg_card");
    		if(vseGDGParamPrefix != null && originalF != null  && originalF.startsWith(vseGDGParamPrefix.toLowerCase())) {
    			return originalF + "=" + VSEGDGSequentialFile.ASSGN_GDG_PROTOCOL;
    		}
		}
        
		if (parm != null) {
            // The returned key is the name that matched, so "x_in" found as "dd_in" gives
            // "dd_in=value".
            parm = f + "=" + parm;
        }
        
		return parm;
	} // end static public String resolveExpandedAlias(String f) {
	
	private static boolean hasAssignedPrinterCard(String originalF) {
		String vseSysnnnPrinterDDCards = RuntimeEnvironment.getGlobalParameter("vse_assgn_cards");
		// Only called after "vse_assgn_cards" was found non-null; a null value would throw here.
		List<String> ddCardsNames = Arrays.asList(vseSysnnnPrinterDDCards.split(","));
		for(String ddName : ddCardsNames) {
			// A prefix match alone is not enough; the card name must also have a location
			// parameter.
			if(originalF.startsWith(ddName)) {
	    		String ddNameLocation = RuntimeEnvironment.getGlobalParameter(ddName);
	    		if(ddNameLocation != null) {
	    			return true;
	    		}
			}
		}
		return false;
	}

} // public abstract class basicFile {
