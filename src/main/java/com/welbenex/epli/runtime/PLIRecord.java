package com.welbenex.epli.runtime;

import com.welbenex.ecs.isamsql.COBOLFile;
import com.welbenex.ecs.isamsql.DCB;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.EnumSet;
import java.util.Scanner;

/****************************************************************
 * This class maintains a single <code>PLIRecord</code> entry.
 * <p>
 * Each <code>PLIRecord</code> instance is associated with:
 * <ul>
 * <li>A <code>COBOLFile</code> instance to process file I/O
 * <li>A <code>DCB</code> built from the declaration, open,
 * <code>TITLE</code> and <code>ENVIRONMENT</code> options
 * </ul>
 * <p>Any errors during file processing are converted to a
 * {@link Condition}.  Any reference to unsupported <code>STREAM</code>
 * I/O is similarly converted.
 ****************************************************************/
public class PLIRecord implements IPLIFile {
	/**
	 * Either set may be null. is and isIsnt treat a null set as empty.
	 */
	private EnumSet<Attr>				declareFileAttributes,
										openFileAttributes;
	private COBOLFile					cobolFile;
	private DCB							dcb;
	private boolean						opened = false;
	/**
	 * dsName caches getDSName. ddName changes when a DDNAME option or a bare TITLE is parsed.
	 */
	private String						ddName,				// may be overridden
										attrTitle,
										attrEnvironment,
										dsName;

	/****************************************************************
	 * Default constructor.
	 ****************************************************************/
	public PLIRecord() {
		attrTitle = null;
		attrEnvironment = null;
		this.declareFileAttributes = null;
		this.openFileAttributes = null;
		// This placeholder name appears in conditions when no ddName was given.
		this.ddName = "<unknown>";
		dsName = null;
		cobolFile = null;
		dcb = null;
	}

	/****************************************************************
	 * Non-default constructor.
	 * 
	 * @param ddName			The <code>DDNAME</code>, as specified in the <code>DCL FILE(expr)</code>
	 * @param declarationAttributes	{@link EnumSet} of declaration options
	 * @param title						character string assoc with a <code>TITLE</code> option
	 * @param environment				character string assoc with an <code>ENVIRONMENT</code> option
	 * @param lineSize					numeric line size
	 * @param pageSize					numeric page size
	 ****************************************************************/
	public PLIRecord(String ddName,
			EnumSet<IPLIFile.Attr> declarationAttributes,
			String title, String environment, 
			int lineSize, int pageSize) {
		// The default constructor runs first so that every field it sets starts from a known
		// state. lineSize and pageSize are not stored.
		this();
		this.declareFileAttributes = declarationAttributes;
		this.ddName = ddName;
		attrTitle = title;
		attrEnvironment = environment;
	}

	/****************************************************************
	 * Is the specified attribute set in either the declaration
	 * attributes, or the open attributes?
	 * 
	 * @param attr	{@linkplain IPLIFile#Attr Attr} to test
	 * @return		<code>true</code> or <code>false</code> depending on whether the attr is set.
	 ****************************************************************/
	public boolean is(Attr attr) {
		if (openFileAttributes != null && openFileAttributes.contains(attr)) return true;
		if (declareFileAttributes != null && declareFileAttributes.contains(attr)) return true;
		return false;
	}

	/****************************************************************
	 * Decide between two mutually exclusive attributes.
	 * Open attributes are checked before declared attributes.
	 * 
	 * @param attr	{@linkplain IPLIFile#Attr Attr} to test
	 * @param otherAttr	the opposing attribute
	 * @return		<code>false</code> if {@code otherAttr} is found before
	 * 				{@code attr}; otherwise <code>true</code>, including
	 * 				when neither attribute is present.
	 ****************************************************************/
	public boolean isIsnt(Attr attr, Attr otherAttr) {
		return isIsnt(attr, otherAttr, false);
	}
	
	/****************************************************************
	 * Decide between two mutually exclusive attributes.
	 * Open attributes are checked before declared attributes.
	 * 
	 * @param attr	{@linkplain IPLIFile#Attr Attr} to test
	 * @param otherAttr	the opposing attribute
	 * @param setFirstAsDefault	if neither attribute is present, add
	 * 				{@code attr} to the open attributes
	 * @return		<code>false</code> if {@code otherAttr} is found before
	 * 				{@code attr}; otherwise <code>true</code>, including
	 * 				when neither attribute is present.
	 ****************************************************************/
	private boolean isIsnt(Attr attr, Attr otherAttr, boolean setFirstAsDefault) {
		// Open attributes are checked before declared ones. Within each set, attr is checked
		// before otherAttr, so attr wins when a set holds both.
		if (openFileAttributes != null && openFileAttributes.contains(attr)) return true;
		if (openFileAttributes != null && openFileAttributes.contains(otherAttr)) return false;
		if (declareFileAttributes != null && declareFileAttributes.contains(attr)) return true;
		if (declareFileAttributes != null && declareFileAttributes.contains(otherAttr)) return false;
		if (setFirstAsDefault) {
			// openFileAttributes may be the very set the caller passed to open, so the default is
			// added to that caller's set.
			if (openFileAttributes == null)
				openFileAttributes = EnumSet.of(attr);
			else openFileAttributes.add(attr);
		}
		return true;
	}
	
	/****************************************************************
	 * Is this file a <code>STREAM</code> file?
	 * 
	 * @return always <code>false</code>; this is a <code>RECORD</code> file.
	 ****************************************************************/
	public boolean isStream() {
		return false;
	}

	/****************************************************************
	 * Return a printable string describing this <code>PLIRecord</code>.
	 * 
	 * @return A string containing the <code>DDNAME</code> followed by
	 * the associated attributes.
	 ****************************************************************/
	public String toString() {
		String	info = "PLIRecord " + ddName;
		// A null attribute set is left out, and an empty TITLE or ENVIRONMENT is omitted.
		if (declareFileAttributes != null) info += declareFileAttributes + " ";
		if (openFileAttributes != null) info += openFileAttributes + " ";
		if (attrTitle != null && !attrTitle.isEmpty()) info += " TITLE[" + attrTitle + "]";
		if (attrEnvironment != null && !attrEnvironment.isEmpty()) info += " ENVIRONMENT[" + attrEnvironment + "]";
		return info;
	}

	/****************************************************************
	 * The associated file is not a <code>STREAM</code> file.
	 * 
	 * @return This is a <code>RECORD</code> file, so this method
	 * 					will never return.  It will throw an
	 * 					<code>UNDEFINEDFILE</code> condition
	 * 					instead.
	 *  
	 ****************************************************************/
	public PrintStream printStream()		{	throw new Condition(
			Condition.CONDITION.UNDEFINEDFILE,
			Condition.MessagesAndCodes.NOTSTREAM,
			ddName,
			ddName);												};

	/****************************************************************
	 * The associated file is not a <code>STREAM</code> file.
	 * 
	 * @return This is a <code>RECORD</code> file, so this method
	 * 					will never return.  It will throw an
	 * 					<code>UNDEFINEDFILE</code> condition
	 * 					instead.
	 *  
	 ****************************************************************/
	public InputStream inputStream()		{	throw new Condition(
			Condition.CONDITION.UNDEFINEDFILE,
			Condition.MessagesAndCodes.NOTSTREAM,
			ddName,
			ddName);												};

	/****************************************************************
	 * The associated file is not a <code>STREAM</code> file.
	 * 
	 * @return This is a <code>RECORD</code> file, so this method
	 * 					will never return.  It will throw an
	 * 					<code>UNDEFINEDFILE</code> condition
	 * 					instead.
	 *  
	 ****************************************************************/
	public OutputStream outputStream()		{	throw new Condition(
			Condition.CONDITION.UNDEFINEDFILE,
			Condition.MessagesAndCodes.NOTSTREAM,
			ddName,
			ddName);												};

	/****************************************************************
	 * The associated file is not a <code>STREAM</code> file.
	 * 
	 * @return This is a <code>RECORD</code> file, so this method
	 * 					will never return.  It will throw an
	 * 					<code>UNDEFINEDFILE</code> condition
	 * 					instead.
	 *  
	 ****************************************************************/
	public Scanner scanner() 				{	throw new Condition(
			Condition.CONDITION.UNDEFINEDFILE,
			Condition.MessagesAndCodes.NOTSTREAM,
			ddName,
			ddName);												};

	/****************************************************************
	 * The associated file is not a <code>STREAM</code> file.
	 * 
	 * @return This is a <code>RECORD</code> file, so this method
	 * 					will never return.  It will throw an
	 * 					<code>UNDEFINEDFILE</code> condition
	 * 					instead.
	 * @param name					data item name
	 * @param var					data item
	 ****************************************************************/
	public Object getData(String name, Object var) 			{	throw new Condition(
			Condition.CONDITION.UNDEFINEDFILE,
			Condition.MessagesAndCodes.NOTSTREAM,
			ddName,
			ddName);												};

	/****************************************************************
	 * The associated file is not a <code>STREAM</code> file.
	 * 
	 * This is a <code>RECORD</code> file, so this method
	 * will always throw an <code>UNDEFINEDFILE</code> condition.
	 ****************************************************************/
	public void endData()				{	throw new Condition(
			Condition.CONDITION.UNDEFINEDFILE,
			Condition.MessagesAndCodes.NOTSTREAM,
			ddName,
			ddName);												};

	/****************************************************************
	 * Return the DDNAME for this file.
	 * 
	 * @return The <code>TITLE(expr)</code> option if it is not a
	 * <code>DSN(</code>, <code>PATH(</code>, <code>DDNAME(</code> or <code>/</code> form,
	 * otherwise the declared name.
	 ****************************************************************/
	public String 			getDDName()						{	if (attrTitle != null &&
			(!attrTitle.toUpperCase().startsWith("DSN(")) &&
			!attrTitle.toUpperCase().startsWith("PATH(") &&
			!attrTitle.toUpperCase().startsWith("DDNAME(") &&
			!attrTitle.startsWith("/")) 
		{
			// This is a side effect of a getter. A bare TITLE becomes the ddName and the title is
			// cleared, so getTitle returns null afterwards and later calls return this ddName
			// unchanged.
			ddName = attrTitle;
		attrTitle = null;
		}
	return ddName;												};

	/****************************************************************
	 * Return the environment name for this file.
	 * 
	 * @return This is the <code>ENVIRONMENT(expr)</code> option for for the file.
	 ****************************************************************/
	public String 			getEnvironment()				{	return attrEnvironment;	};

	/****************************************************************
	 * Return the title for this file.
	 * 
	 * @return This is the <code>TITLE(expr)</code> option for the file.
	 ****************************************************************/
	public String getTitle() 								{	return attrTitle; };
	
	/****************************************************************
	 * Return the DSName associated w/ this file for this program,
	 * or null if unknown
	 * 
	 * @return <code>DSName</code>
	 ****************************************************************/
	public String 			getDSName() {
		// Return cached value if already looked up
		if (dsName != null) 
			return dsName;

		// The result is cached in dsName, so a TITLE or DD_ value that changes later is not seen
		// once a name has been found.
		int		pos = 0;

		// TITLE takes precedence over the DD_ environment variable
		if (attrTitle != null) { 
			// These prefix tests are case-sensitive, but getDDName's tests are not, so a
			// lower-case dsn( title is treated differently by the two methods.
			if (attrTitle.startsWith("DSN(")) { 
				// A ')' at index 5 or lower is ignored, and the lookup falls through to the DD_
				// environment variable.
				if ((pos = attrTitle.indexOf(')')) > 5) {
					// The text up to ')' is taken and quotes are removed. For example,
					// DSN('ABC') gives pos 9, substring(4, 9) is 'ABC', and removing the
					// quotes leaves ABC.
					return dsName = attrTitle.substring(4, pos).replace("'","");
				}
			} else if (attrTitle.startsWith("PATH(")) { 
				if ((pos = attrTitle.indexOf(')')) > 5) {
					// This is the same slicing as DSN, with the name starting after the five
					// characters of "PATH(". For example, PATH('x') gives pos 8 and substring(5,
					// 8) is 'x', which becomes x.
					return dsName = attrTitle.substring(5, pos).replace("'","");
				}
			} else if (attrTitle.startsWith("/")) { 
				// The leading '/' is skipped. When a ',' appears past index 2, the text ends
				// before it. Otherwise everything after the '/' is used.
				if ((pos = attrTitle.indexOf(',')) > 2) {
					return dsName = attrTitle.substring(1, pos);
				} else return dsName = attrTitle.substring(1);
			} 
		}
		
		// The variable looked up is DD_ followed by the current ddName. A DDNAME option or a bare
		// TITLE that has already replaced ddName changes which variable is read.
		String env = System.getenv("DD_" + ddName);
		if (env != null) {
			if(env.startsWith("DSN(")) {
				if ((pos = env.indexOf(')')) > 5) {
					return dsName = env.substring(4, pos).replace("'", "");
				}
			} else if (env.startsWith("PATH(")) {
				if ((pos = env.indexOf(')')) > 5) {
					return dsName = env.substring(5, pos).replace("'", "");
				}
			} else {
				// Any other DD_ value is a plain path, cut before a ',' that appears past index 2.
				if ((pos = env.indexOf(',')) > 2) {
					return dsName = env.substring(0, pos);
				} else return dsName = env;
			}
		}

		// The last fallback reads a system property named by the bare ddName, then an environment
		// variable of that name. A null result is not cached, so the next call repeats the whole
		// lookup.
		dsName = System.getProperty(ddName);
		if (dsName == null)
			dsName = System.getenv(ddName);
		return dsName;
	}
	
	/****************************************************************
	 * Parse the DCB for the given bitmask options.
	 * No attribute currently maps to a DCB setting.
	 * 
	 * @param attributeSet <code>EnumSet&lt;IPLIFile.Attr&gt;</code>
	 ****************************************************************/
	private void parseDCB(EnumSet<IPLIFile.Attr> attributeSet) {
		if (attributeSet != null) {
			// No attribute has a case yet, so every element is skipped and the DCB is unchanged.
			for (IPLIFile.Attr attr : attributeSet.toArray(new IPLIFile.Attr[0])) {
				switch(attr) {
				default: break;
				}
			}
		}
	}

	/****************************************************************
	 * Parse the DCB and load the associated attributes for
	 * the given {@link String} options.
	 * 
	 * @param dcbParms A comma separated list of
	 *   <code><u>name(value)</u></code> pairs, e.g.
	 *   <code>DSN('c:/test/sampledata'),BLKSIZE(1024)</code>.
	 *	Recognized names include
	 *  <ul><li>{@code DDNAME} -- overrides the DDNAME
	 *  <li>{@code DSN} -- dataset name
	 *  <li>{@code DSNPATH}, {@code PATH} -- local file path; also sets the dataset name if unset
	 *  <li>{@code RECSIZE}, {@code LRECL} -- record length
	 *  <li>{@code BLKSIZE}, {@code RECFM}, {@code DSORG}, {@code ORIENTATION}, {@code CHARSET}
	 *  <li>{@code KEYOFFSET}, {@code KEYLENGTH} -- primary key
	 *  <li>{@code ALTKEYOFFSET}, {@code ALTKEYLENGTH}, {@code ALTKEYGROUP},
	 *      {@code ALTKEYDUPLICATES} -- add to list of alternate indices
	 *  <li>{@code RELATE}, {@code PROTOCOL}
	 * </ul>
	 ****************************************************************/

	private void parseDCB(String dcbParms) {
		if (dcbParms != null) {
			// A null string adds nothing to the DCB. Names that are not listed below are silently
			// ignored.
			for (String envOpt : dcbParms.split(",")) {
				Integer	dcbValueInt;
				String	dcbValueStr;

				// For example, DSN('x') splits into "DSN" and "'x'", so the quotes stay in the
				// value. A bare name with no parentheses leaves both values null.
				String[] dcbNameValue =
						envOpt.split("[()]");
				dcbValueInt = null;
				dcbValueStr = null;
				if (dcbNameValue.length >= 2) {
					try {
						// dcbValueStr is set even when the parse fails, so every option sees the
						// raw text and numeric options also get the integer.
						dcbValueInt = Integer.parseInt(dcbValueStr = dcbNameValue[1]);
					} 
					catch (NumberFormatException  e) { 
						dcbValueInt = null; 
						dcbValueStr = dcbNameValue[1]; }
				}
				try {
					switch(dcbNameValue[0].toUpperCase()) {

					// The DDNAME value is upper-cased, so later DD_ lookups use the upper-case
					// form.
					case "DDNAME": 		ddName = dcbValueStr.toUpperCase(); break;
					case "DSN": 		dcb.setDatasetName(dcbValueStr); break;
					case "DSNPATH": 	
					case "PATH": 		dcb.setDatasetNamePath(dcbValueStr);
										// When no DSN is set yet, the last path component becomes
										// the dataset name. A DSN that comes later still overrides
										// it.
										if (dcb.getDatasetName() == null) dcb.setDatasetName((new File(dcbValueStr)).getName());
										break;
					case "RECSIZE": 	
					// A single RECSIZE or LRECL fixes the average, minimum and maximum record
					// length together.
					case "LRECL": 		dcb.setRecordAverage(dcbValueInt);
										dcb.setRecordMinimum(dcbValueInt); 
										dcb.setRecordMaximum(dcbValueInt); break;
					case "BLKSIZE": 	dcb.setBlksize(dcbValueInt); break;
					case "RECFM": 		dcb.setRecordFormat(dcbValueStr); break; 
					case "DSORG": 		dcb.setOrganization(dcbValueStr); break;
					case "ORIENTATION": dcb.setOrientation(dcbValueStr); break;
					case "CHARSET": 	dcb.setCharset(dcbValueStr); break;
					case "KEYOFF":
					// intValue() needs dcbValueInt, so the key options must carry an integer
					// value. Each occurrence appends rather than replaces, so repeated options
					// build lists in the order they appear.
					case "KEYOFFSET": 	dcb.setKeyOffset(arrayAppend(dcb.getKeyOffset(), dcbValueInt.intValue())); break;
					case "KEYLEN":
					case "KEYLENGTH": 	dcb.setKeyLength(arrayAppend(dcb.getKeyLength(), dcbValueInt.intValue())); break;
					case "ALTKEYOFF":
					case "ALTKEYOFFSET": 	dcb.setAltKeyOffsets(arrayAppend(dcb.getAltKeyOffsets(), dcbValueInt.intValue())); break;
					case "ALTKEYLEN":
					case "ALTKEYLENGTH": 	dcb.setAltKeyLengths(arrayAppend(dcb.getAltKeyLengths(), dcbValueInt.intValue())); break;
					case "ALTKEYGROUP": 	dcb.setAltKeyGroups(arrayAppend(dcb.getAltKeyGroups(), dcbValueInt.intValue())); break;
					// Only TRUE, YES and ON (in any case) or exactly 1 count as true. Any other
					// value, or no value, appends false.
					case "ALTKEYDUPLICATES":dcb.setAltKeyDuplicates(arrayAppend(dcb.getAltKeyDuplicates(), 
																		"TRUE".equalsIgnoreCase(dcbValueStr) ||
																		"YES".equalsIgnoreCase(dcbValueStr) ||
																		"ON".equalsIgnoreCase(dcbValueStr) ||
																		"1".equals(dcbValueStr))); break;
					case "RELATE": 			dcb.setRelate(dcbValueStr); break;
					case "PROTO":
					case "PROTOCOL":		dcb.setProtocol(dcbValueStr); break;
					default: break;
					}
				} catch (DCB.InvalidDCBException e) {
					// A DCB rejection becomes UNDEFINEDFILE carrying the DCB message. Any other
					// exception thrown here is not converted.
					throw new Condition(
							Condition.CONDITION.UNDEFINEDFILE,
							Condition.MessagesAndCodes.INVDCB,
							ddName,
							ddName,
							e.getMessage());	}							
			}
		}
	}

	/**
	 * Add {value} to {keyInfo}
	 * 
	 * @param keyInfo Current array of boolean information
	 * @param value Single value to append
	 * @return New array containing new value
	 */
	private Boolean[] arrayAppend(Boolean[] keyInfo, boolean value) {
		// A null array is treated as empty, and the input array is never modified. For example,
		// [true] with false gives a new array [true, false].
		Boolean[] newArray = new Boolean[keyInfo == null ? 1 : keyInfo.length + 1];
		if (keyInfo != null) {
			System.arraycopy(keyInfo, 0, newArray, 0, keyInfo.length);
			newArray[keyInfo.length] = value ? Boolean.TRUE : Boolean.FALSE;
		} else newArray[0] = value ? Boolean.TRUE : Boolean.FALSE;
		return newArray;
	}
	
	/**
	 * Add {value} to {keyInfo}
	 * 
	 * @param keyInfo Current array of Integer information
	 * @param value Single value to append
	 * @return New array containing new value
	 */
	private Integer[] arrayAppend(Integer[] keyInfo, int value) {
		// A null array is treated as empty. For example, [8] with 4 gives a new array [8, 4].
		Integer[] newArray = new Integer[keyInfo == null ? 1 : keyInfo.length + 1];
		if (keyInfo != null) {
			System.arraycopy(keyInfo, 0, newArray, 0, keyInfo.length);
			newArray[keyInfo.length] = new Integer(value);
		} else newArray[0] = new Integer(value);
		return newArray;
	}
	
	/********************************************************
	 * Init the associated fields based on the file attributes.
	 ********************************************************/
	private void init() {
		// This entry better contain some key file opening information for this program/task...
		if (declareFileAttributes == null && openFileAttributes == null)
			throw new Condition(
					Condition.CONDITION.UNDEFINEDFILE,
					Condition.MessagesAndCodes.NOFILEOPTS,
					ddName,
					ddName);

		dcb = new DCB();
		// When neither STREAM nor RECORD is given, STREAM is added as the default. These defaults
		// are written into the open attributes before any DCB parsing.
		isIsnt(IPLIFile.Attr.STREAM, IPLIFile.Attr.RECORD, true);
		isIsnt(IPLIFile.Attr.BUFFERED, IPLIFile.Attr.UNBUFFERED, true);
		isIsnt(IPLIFile.Attr.SEQUENTIAL, IPLIFile.Attr.DIRECT, true);
		// INPUT is made the default only when UPDATE is absent. After this step one of INPUT,
		// OUTPUT or UPDATE is always set.
		if (!is(Attr.UPDATE))
			isIsnt(IPLIFile.Attr.INPUT, IPLIFile.Attr.OUTPUT, true);

		// Handle declarations then opens, overriding as we progress...

		parseDCB(declareFileAttributes);
		// Every source writes into the same fresh DCB, so later sources override earlier ones in
		// this order: declaration, open, TITLE, ENVIRONMENT.
		parseDCB(openFileAttributes);

		// An empty TITLE is skipped. A TITLE that already contains '(' is parsed as name(value)
		// options as it stands.
		if (attrTitle != null && !attrTitle.isEmpty()) {

			// TITLE(/dir/file) is a path; a bare TITLE(name) is a DDNAME
			if (attrTitle.startsWith("/"))
				attrTitle = "PATH(" + attrTitle + ")";		// makes PATH(/dir/file)
			else if (!attrTitle.contains("("))
				attrTitle = "DDNAME(" + attrTitle + ")";
				
			// Because the options are split on commas, a path or name containing a comma is broken
			// into separate options.
			parseDCB(attrTitle);
		}
		// Environment is parsed last, so its settings override the title's
		parseDCB(attrEnvironment);
		
		// The connection is dropped here, so each open builds a new COBOLFile from the DCB just
		// parsed.
		opened = false;
		cobolFile = null;
	}

	/****************************************************************
	 * Open this file as specified by {@code declaredFileAttributes}.<br>
	 * Declared attributes are defaults which the open attributes
	 * can override.
	 * <p>
	 * This <code>PLIRecord</code> entry better contain some key file 
	 * opening information for this program/task, else this routine 
	 * will raise an <code>UNDEFINEDFILE</code> condition.
	 * 
	 * @param fileAttributes {@link EnumSet} of open file options
	 * @param title string assoc with a TITLE option
	 * @param environment string assoc with an ENVIRONMENT option
	 * @param lineSize numeric line size
	 * @param pageSize numeric page size
	 * @return boolean indicating success or failure of a file open request
	 ****************************************************************/
	public boolean open(EnumSet<IPLIFile.Attr> fileAttributes, String title, String environment, int lineSize, int pageSize) {
		// The caller's set is kept as given, not copied, and init may add default attributes to
		// it.
		openFileAttributes = fileAttributes;
		// A null title or environment keeps the value from the declaration or from an earlier
		// open.
		if (title != null) attrTitle = title;
		if (environment != null) attrEnvironment = environment;
		init();

		// A dataset name is required from DSN or PATH. The DD_ and property lookups in getDSName
		// are not consulted here.
		if (dcb.getDatasetName() == null)
			throw new Condition(
					Condition.CONDITION.UNDEFINEDFILE,
					Condition.MessagesAndCodes.MISSINGFILEOPTS,
					ddName, ddName);
		cobolFile = new COBOLFile(dcb);
		// KEYED files must be VS organization, and vice versa
		if (is(Attr.KEYED) != dcb.isOrganization(DCB.Organization.VS))
			throw new Condition(
					Condition.CONDITION.UNDEFINEDFILE,
					Condition.MessagesAndCodes.MISMATCHEDFILEOPTS,
					ddName, ddName);

		// The open attributes decide the mode when they name one; otherwise the declared ones do.
		// INPUT takes precedence over OUTPUT, and OUTPUT over UPDATE. Since init guarantees one of
		// the three, the final branch is only an assertion.
		EnumSet<Attr> modes = (openFileAttributes != null && (openFileAttributes.contains(Attr.INPUT)
				|| openFileAttributes.contains(Attr.OUTPUT) || openFileAttributes.contains(Attr.UPDATE)))
				? openFileAttributes : declareFileAttributes;
		if (modes.contains(Attr.INPUT)) opened = cobolFile.open(COBOLFile.Mode.READ);
		else if (modes.contains(Attr.OUTPUT)) opened = cobolFile.open(COBOLFile.Mode.WRITE);
		else if (modes.contains(Attr.UPDATE)) opened = cobolFile.open(COBOLFile.Mode.READWRITE);
		else { EPLI.Assert(false); opened = false;} 
		return opened;
	}

	/****************************************************************
	 * Locate a file record.
 	 * @param key - key corresponding to an ISAM-indexed record
	 * @return boolean indicating success or failure of a file I/O request
	 ****************************************************************/
	public boolean locate(byte[] key) {
		if (cobolFile == null)
			throw new Condition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.NOTOPENINPUT, ddName);
		// Key-position 0 is passed to start together with the key.
		boolean rc = this.cobolFile.start(0, key);
		if (rc == false) {
			// A failure whose status parses as zero carries no error code, so it is reported as a
			// file that is not open. A non-numeric status trips the assertion and then falls
			// through to the generic condition.
			try { if (Integer.parseInt(cobolFile.getStatus()) == 0)
				throw new Condition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.NOTOPENINPUT, ddName); }
			catch (NumberFormatException e) { EPLI.Assert(false); }
			// The raw status string goes into the condition as its code.
			throw new Condition(Condition.CONDITION.UNDEFINEDFILE, cobolFile.getStatus(), ddName);
		}
		return rc;
	}

	/****************************************************************
	 * Read a file record.
 	 * @param key - key corresponding to an ISAM-indexed record
	 * @return byte[] corresponding to the requested file record
	 ****************************************************************/
	public byte[] read(byte[] key) {
		if (cobolFile == null)
			throw new Condition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.NOTOPENINPUT, ddName);
		byte[] rc = this.cobolFile.read(key);
		if (rc == null) {
			try { if (Integer.parseInt(cobolFile.getStatus()) == 0)
				throw new Condition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.NOTOPENINPUT, ddName); }
			catch (NumberFormatException e) { EPLI.Assert(false); }
			// End of file maps to ENDFILE and a missing record maps to KEY. Any other status
			// becomes UNDEFINEDFILE with the raw status. read(), readPrev and the delete methods
			// follow the same mapping.
			if (cobolFile.getStatus().equals(""+ Condition.MessagesAndCodes.ENDFILE))
				throw new Condition(Condition.CONDITION.ENDFILE, Condition.MessagesAndCodes.ENDFILE, ddName);
			else if (cobolFile.getStatus().equals(""+ Condition.MessagesAndCodes.RECORDMISSING.code()))
				throw new Condition(Condition.CONDITION.KEY, Condition.MessagesAndCodes.RECORDMISSING, ddName);
			else throw new Condition(Condition.CONDITION.UNDEFINEDFILE, cobolFile.getStatus(), ddName);
		}
		return rc;
	}

	/****************************************************************
	 * Read the next file record.
	 * @return byte[] corresponding to the requested file record
	 ****************************************************************/
	public byte[] read() {
		if (cobolFile == null)
			throw new Condition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.NOTOPENINPUT, ddName);
		byte[] rc = this.cobolFile.read();
		if (rc == null) {
			try { if (Integer.parseInt(cobolFile.getStatus()) == 0)
				throw new Condition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.NOTOPENINPUT, ddName); }
			catch (NumberFormatException e) { EPLI.Assert(false); }
			if (cobolFile.getStatus().equals(""+ Condition.MessagesAndCodes.ENDFILE))
				throw new Condition(Condition.CONDITION.ENDFILE, Condition.MessagesAndCodes.ENDFILE, ddName);
			else if (cobolFile.getStatus().equals(""+ Condition.MessagesAndCodes.RECORDMISSING.code()))
				throw new Condition(Condition.CONDITION.KEY, Condition.MessagesAndCodes.RECORDMISSING, ddName);
			else throw new Condition(Condition.CONDITION.UNDEFINEDFILE, cobolFile.getStatus(), ddName);
		}
		return rc;
	}

	/****************************************************************
	 * Read a file record.
 	 * @return byte[] corresponding to the previous file record
	 ****************************************************************/
	public byte[] readPrev() {
		if (cobolFile == null)
			throw new Condition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.NOTOPENINPUT, ddName);
		byte[] rc = this.cobolFile.readPrev();
		if (rc == null) {
			try { if (Integer.parseInt(cobolFile.getStatus()) == 0)
				throw new Condition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.NOTOPENINPUT, ddName); }
			catch (NumberFormatException e) { EPLI.Assert(false); }
			if (cobolFile.getStatus().equals(""+ Condition.MessagesAndCodes.ENDFILE))
				throw new Condition(Condition.CONDITION.ENDFILE, Condition.MessagesAndCodes.ENDFILE, ddName);
			else if (cobolFile.getStatus().equals(""+ Condition.MessagesAndCodes.RECORDMISSING.code()))
				throw new Condition(Condition.CONDITION.KEY, Condition.MessagesAndCodes.RECORDMISSING, ddName);
			else throw new Condition(Condition.CONDITION.UNDEFINEDFILE, cobolFile.getStatus(), ddName);
		}
		return rc;
	}

	/****************************************************************
	 * Not implemented; always raises an <code>ERROR</code> condition.
	 * @return never returns
	 ****************************************************************/
	public byte[] keyto() {
		throw new Condition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.NOTIMPL, ddName);
	}

	/****************************************************************
	 * Write a file record.
 	 * @param record - byte[] corresponding to the new record to be written
 	 * @param rrn - record relative number of the record
	 * @return boolean indicating success or failure of a file I/O request
	 ****************************************************************/
	public boolean write(byte[] record, long rrn) {
		if (cobolFile == null)
			throw new Condition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.NOTOPENOUTPUT, ddName);
		boolean rc = this.cobolFile.write(record, rrn);
		if (rc == false) {
			try { if (Integer.parseInt(cobolFile.getStatus()) == 0)
				throw new Condition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.NOTOPENOUTPUT, ddName); }
			catch (NumberFormatException e) { EPLI.Assert(false); }
			throw new Condition(Condition.CONDITION.UNDEFINEDFILE, cobolFile.getStatus(), ddName);
		}
		return rc;
	}

	/****************************************************************
	 * Write a file record.
 	 * @param record - byte[] corresponding to the new record to be written
	 * @return boolean indicating success or failure of a file I/O request
	 ****************************************************************/
	public boolean write(byte[] record) {
		if (cobolFile == null)
			throw new Condition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.NOTOPENOUTPUT, ddName);
		boolean rc = this.cobolFile.write(record, null);
		if (rc == false) {
			try { if (Integer.parseInt(cobolFile.getStatus()) == 0)
				throw new Condition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.NOTOPENOUTPUT, ddName); }
			catch (NumberFormatException e) { EPLI.Assert(false); }
			throw new Condition(Condition.CONDITION.UNDEFINEDFILE, cobolFile.getStatus(), ddName);
		}
		return rc;
	}

	/****************************************************************
	 * Write a file record.
 	 * @param record - byte[] corresponding to the new record to be written
 	 * @param externalKey - byte[] corresponding to the new key to be written
	 * @return boolean indicating success or failure of a file I/O request
	 ****************************************************************/
	public boolean write(byte[] record, byte[] externalKey) {
		if (cobolFile == null)
			throw new Condition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.NOTOPENOUTPUT, ddName);
		boolean rc = this.cobolFile.write(record, externalKey);
		if (rc == false) {
			try { if (Integer.parseInt(cobolFile.getStatus()) == 0)
				throw new Condition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.NOTOPENOUTPUT, ddName); }
			catch (NumberFormatException e) { EPLI.Assert(false); }
			throw new Condition(Condition.CONDITION.UNDEFINEDFILE, cobolFile.getStatus(), ddName);
		}
		return rc;
	}

	/****************************************************************
	 * Rewrite a file record.
	 * @param record - byte[] corresponding to the modified record to be rewritten
	 * @return boolean indicating success or failure of a file I/O request
	 ****************************************************************/
	public boolean rewrite(byte[] record) {
		if (cobolFile == null)
			throw new Condition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.NOTOPENUPDATE, ddName);
		boolean rc = cobolFile.rewrite(record);
		if (rc == false) {
			try { if (Integer.parseInt(cobolFile.getStatus()) == 0)
				throw new Condition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.NOTOPENUPDATE, ddName); }
			catch (NumberFormatException e) { EPLI.Assert(false); }
			throw new Condition(Condition.CONDITION.UNDEFINEDFILE, cobolFile.getStatus(), ddName);
		}
		return rc;
	}

	/****************************************************************
	 * Rewrite a file record.
 	 * @param record - byte[] corresponding to the modified record to be rewritten
 	 * @param key - byte[] key of the record to be rewritten
	 * @return boolean indicating success or failure of a file I/O request
	 ****************************************************************/
	public boolean rewrite(byte[] record, byte[] key) {
		if (cobolFile == null)
			throw new Condition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.NOTOPENOUTPUT, ddName);

		// Position on the keyed record before rewriting it
		byte[] tmprec = cobolFile.read(key);
		// The keyed read positions on the record that rewrite replaces. Its failure is mapped
		// without the zero-status check.
		if (tmprec == null) {
			if (cobolFile.getStatus().equals(""+ Condition.MessagesAndCodes.ENDFILE))
				throw new Condition(Condition.CONDITION.ENDFILE, Condition.MessagesAndCodes.ENDFILE, ddName);
			else if (cobolFile.getStatus().equals(""+ Condition.MessagesAndCodes.RECORDMISSING.code()))
				throw new Condition(Condition.CONDITION.KEY, Condition.MessagesAndCodes.RECORDMISSING, ddName);
			else throw new Condition(Condition.CONDITION.UNDEFINEDFILE, cobolFile.getStatus(), ddName);
		}

		boolean rc = cobolFile.rewrite(record);
		if (rc == false) {
			try { if (Integer.parseInt(cobolFile.getStatus()) == 0)
				throw new Condition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.NOTOPENUPDATE, ddName); }
			catch (NumberFormatException e) { EPLI.Assert(false); }
			throw new Condition(Condition.CONDITION.UNDEFINEDFILE, cobolFile.getStatus(), ddName);
		}
		return rc;
	}

	/****************************************************************
	 * Delete a file record by primary key.
 	 * @param key - byte[] primary key of the record to be deleted
	 * @return boolean indicating success or failure of a file I/O request
	 ****************************************************************/
	public boolean deleteByPrimary(byte[] key) {
		if (cobolFile == null)
			throw new Condition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.NOTOPENOUTPUT, ddName);

		boolean rc = cobolFile.deleteByPrimary(key);
		if (rc == false) {
			try { if (Integer.parseInt(cobolFile.getStatus()) == 0)
				throw new Condition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.NOTOPENUPDATE, ddName); }
			catch (NumberFormatException e) { EPLI.Assert(false); }
			if (cobolFile.getStatus().equals(""+ Condition.MessagesAndCodes.ENDFILE))
				throw new Condition(Condition.CONDITION.ENDFILE, Condition.MessagesAndCodes.ENDFILE, ddName);
			else if (cobolFile.getStatus().equals(""+ Condition.MessagesAndCodes.RECORDMISSING.code()))
				throw new Condition(Condition.CONDITION.KEY, Condition.MessagesAndCodes.RECORDMISSING, ddName);
			else throw new Condition(Condition.CONDITION.UNDEFINEDFILE, cobolFile.getStatus(), ddName);
		}
		return rc;
	}

	/****************************************************************
	 * Delete a file record by key.
 	 * @param key - byte[] key of the record to be deleted
	 * @return boolean indicating success or failure of a file I/O request
	 ****************************************************************/
	public boolean delete(byte[] key) {
		if (cobolFile == null)
			throw new Condition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.NOTOPENOUTPUT, ddName);

		// This makes the same call as deleteByPrimary, so both methods behave identically.
		boolean rc = cobolFile.deleteByPrimary(key);
		if (rc == false) {
			try { if (Integer.parseInt(cobolFile.getStatus()) == 0)
				throw new Condition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.NOTOPENUPDATE, ddName); }
			catch (NumberFormatException e) { EPLI.Assert(false); }
			if (cobolFile.getStatus().equals(""+ Condition.MessagesAndCodes.ENDFILE))
				throw new Condition(Condition.CONDITION.ENDFILE, Condition.MessagesAndCodes.ENDFILE, ddName);
			else if (cobolFile.getStatus().equals(""+ Condition.MessagesAndCodes.RECORDMISSING.code()))
				throw new Condition(Condition.CONDITION.KEY, Condition.MessagesAndCodes.RECORDMISSING, ddName);
			else throw new Condition(Condition.CONDITION.UNDEFINEDFILE, cobolFile.getStatus(), ddName);
		}
		return rc;
	}

	/****************************************************************
	 * Delete the current file record.
 	 * @return boolean indicating success or failure of a file I/O request
	 ****************************************************************/
	public boolean delete() {
		if (cobolFile == null)
			throw new Condition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.NOTOPENOUTPUT, ddName);

		boolean rc = cobolFile.delete();
		if (rc == false) {
			try { if (Integer.parseInt(cobolFile.getStatus()) == 0)
				throw new Condition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.NOTOPENUPDATE, ddName); }
			catch (NumberFormatException e) { EPLI.Assert(false); }
			if (cobolFile.getStatus().equals(""+ Condition.MessagesAndCodes.ENDFILE))
				throw new Condition(Condition.CONDITION.ENDFILE, Condition.MessagesAndCodes.ENDFILE, ddName);
			else if (cobolFile.getStatus().equals(""+ Condition.MessagesAndCodes.RECORDMISSING.code()))
				throw new Condition(Condition.CONDITION.KEY, Condition.MessagesAndCodes.RECORDMISSING, ddName);
			else throw new Condition(Condition.CONDITION.UNDEFINEDFILE, cobolFile.getStatus(), ddName);
		}
		return rc;
	}

	/****************************************************************
	 * Close this {@code PLIRecord}.
	 ****************************************************************/
	public void close() {
		if (cobolFile == null)
				throw new Condition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.ALREADYCLOSED, ddName);
		// Setting cobolFile to null makes every I/O method raise not-open afterwards, and a second
		// close raises ALREADYCLOSED.
		cobolFile.close();
		cobolFile = null;
	}

	/****************************************************************
	 * Delete the file associated with this record.
	 * @return boolean indicating success or failure of a file I/O request
	 ****************************************************************/
	public boolean deleteFile() {
		// The open attributes, title and environment are cleared, so only the declaration
		// attributes build the DCB. init then requires those to be non-null.
		openFileAttributes = null;
		attrTitle = null;
		attrEnvironment = null;
		init();
		// A dataset path is needed here. A declaration that gives only a DSN raises
		// MISSINGFILEOPTS.
		if (dcb.getDatasetNamePath() == null)
			throw new Condition(
					Condition.CONDITION.UNDEFINEDFILE,
					Condition.MessagesAndCodes.MISSINGFILEOPTS,
					ddName, ddName);
		cobolFile = new COBOLFile(dcb);
		boolean rc = cobolFile.open(COBOLFile.Mode.FOR_REMOVAL);
		// Only the result of deleteFile decides the outcome. The result of the removal open is
		// overwritten.
		rc = cobolFile.deleteFile();
		if (rc == false) 
			throw new Condition(
					Condition.CONDITION.UNDEFINEDFILE,
					Condition.MessagesAndCodes.FILEMISSING,
					ddName);
		return rc;
	}

}
