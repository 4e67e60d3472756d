/*
 * Gives a stream-based file object that keeps a declared and an open attribute set, works out a
 * data set name and opens the matching Java stream. The constructors store the ddName, attributes,
 * title and environment. open merges the open attributes, lets init fill in defaults, then picks
 * the PRINT, INPUT, OUTPUT or UPDATE branch. The accessor methods wrap or hand back whichever
 * stream that branch set. getData reads name=value input through one shared Scanner, carrying the
 * current token and the moreGetData flag from one call to the next until a token starting with ';'
 * appears, and endData skips what is left. Every record-oriented operation raises UNDEFINEDFILE.
 */
package com.welbenex.epli.runtime;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.BitSet;
import java.util.EnumSet;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PLIStream implements IPLIFile {
	/**
	 * The width goes straight into the format string, so Spaces(3) builds "%3s", which pads the
	 * empty string out to three blanks.
	 */
	public static String Spaces(int number) {
		/*
		 * Return a string of blanks.
		 * This is used when blanks must be inserted into a formatted record
		 */
		return String.format("%" + number + "s", "");
	}
	
	/**
	 * The result holds %n specifiers, not real line separators, so it only works when it is passed
	 * through a formatter; Lines(2) gives "%n%n" and Lines(0) gives an empty string.
	 */
	public static String Lines(int number) {
		/*
		 * Return a string of %n line separator specifiers for a format string.
		 * This is used when void lines are inserted into a formatted record
		 */
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < number; i++)
			sb.append("%n");
		return sb.toString();
	}

	/**
	 * Which of these six stream fields are set depends on the branch open takes; the accessor
	 * methods below read them in a fixed order of preference.
	 */
	private PrintStream printStream;
	private InputStream inputStream;
	private Scanner scanner;
	private OutputStream outputStream;
	private BufferedInputStream bufferedInputStream;
	private BufferedOutputStream bufferedOutputStream;

	/**
	 * A null set means no attributes of that kind; isIsnt looks at the open set before the
	 * declared set, so open attributes win when the two sets disagree.
	 */
	private EnumSet<Attr> declareFileAttributes;
	private EnumSet<Attr> openFileAttributes;

	private boolean opened = false;
	private String attrTitle = null ;
	private String attrEnvironment = null ;
	private int attrLinesize ;
	private int attrPagesize = 0;
	/**
	 * getDDName can replace this with the title, and getDSName uses it as the key for its
	 * environment and property lookups.
	 */
	private String ddName;
	/**
	 * Caches the resolved name; a null result is not cached, so the lookup runs again on the next
	 * call.
	 */
	private String dsName;
	/**
	 * True while the current token does not start with ';', which marks the end of the data list.
	 */
	private boolean moreGetData;
	/**
	 * Token kept between getData calls; null means the next call reads a fresh token from the
	 * scanner.
	 */
	private String currentGetDataToken;
	
	/**
	 * Leaves every stream null, so the accessor methods raise UNDEFINEDFILE until open has run.
	 */
	public PLIStream() {
		/*
		 * Construct a PLIStream with no attributes and no streams.
		 */
		this.attrLinesize = 0;
		this.declareFileAttributes = null;
		this.openFileAttributes = null;
		this.ddName = "<unknown>";
		this.dsName = null ;
		
		this.printStream = null ;
		this.inputStream = null ;
		this.scanner = null ;
		this.outputStream = null ;
		this.bufferedInputStream = null ;
		this.bufferedOutputStream = null ;
		
		this.moreGetData = false ;
		this.currentGetDataToken = null ;
	}
	
	public PLIStream(String ddName, EnumSet<Attr> declareFileAttributes) {
		/*
		 * Build a PLIStream file with the given ddName and declared attributes
		 */
		this() ;
		this.declareFileAttributes = declareFileAttributes ;
		this.ddName = ddName ;
	}

	public PLIStream(String ddName, EnumSet<Attr> declareFileAttributes, String title, String environment, int lineSize, int pageSize) {
		// Construct a PLIStream file with declared attributes, title, environment, line size and page size
		this();
		
		this.declareFileAttributes = declareFileAttributes;
		this.ddName = ddName ;
		this.attrTitle = title;
		this.attrEnvironment = environment;
		this.attrLinesize = lineSize;
		this.attrPagesize = pageSize;
	}
	
	/**
	 * Only checks whether attr is present in either set and ignores any opposing attribute; isIsnt
	 * is the method that weighs a pair.
	 */
	public boolean is(Attr attr) {
		// Return TRUE if attr is in the open or the declare attributes
		
		if (openFileAttributes != null && openFileAttributes.contains(attr)) 
			return true;
		
		if (declareFileAttributes != null && declareFileAttributes.contains(attr)) 
			return true;
		
		return false;
	}
	
	/**
	 * This public form never changes the attribute sets.
	 */
	public boolean isIsnt(Attr attr, Attr altAttr) {
		return isIsnt(attr, altAttr, false) ;
	}
	
	/**
	 * Example: declared {INPUT} and open {OUTPUT}, isIsnt(INPUT, OUTPUT) finds OUTPUT in the open
	 * set first and returns false. When the default is added to an existing open set, add changes
	 * the same set object that was handed to open, because open stores that reference directly.
	 */
	private boolean isIsnt(Attr attr, Attr altAttr, boolean setAttrAsDefault) {
		/*
		 * The open attributes are checked first, then the declare attributes.
		 * Return TRUE if attr is found, FALSE if altAttr is found.
		 * If neither is found, return TRUE and, if requested, add attr
		 * to the open attributes as the default.
		 */
		if (openFileAttributes != null && openFileAttributes.contains(attr)) 
			return true;
	
		if (openFileAttributes != null && openFileAttributes.contains(altAttr)) 
			return false;

		if (declareFileAttributes != null && declareFileAttributes.contains(attr)) 
			return true;
		
		if (declareFileAttributes != null && declareFileAttributes.contains(altAttr)) 
			return false;
		
		if (setAttrAsDefault) {
			if (openFileAttributes == null)
				openFileAttributes = EnumSet.of(attr) ;
			else
				openFileAttributes.add(attr);
		}

		return true;
	}
	
	@Override
	public boolean isStream() {
		// Return true if this file is based on InputStream or OutStream
		return true;
	}
	
	/**
	 * The sets print in EnumSet form, so a declared INPUT and BUFFERED set shows as [INPUT,
	 * BUFFERED] after the ddName.
	 */
	public String toString()  {
		// Return the attributes of the file.
		String info = "PLIStream " + this.ddName ;
		if (declareFileAttributes != null)
			info += this.declareFileAttributes + " ";
		if (openFileAttributes != null)
			info += this.openFileAttributes + " ";
		if (attrTitle != null && !attrTitle.isEmpty())
			info += " TITLE[" + this.attrTitle + "]" ;
		if (attrEnvironment != null && !attrEnvironment.isEmpty())
			info += " ENVIRONMENT[" + this.attrEnvironment + "]" ;
		return info;
	}
	
	// PRINT and other methods to other classes can use PrintStream, InputStream, OutputStream interfaces
	// These methods provide this functionality
	public PrintStream printStream() {
		// The wrapper is built once and cached, so later calls return the same PrintStream.
		// Because close checks printStream first, once this wrapper exists close closes it rather
		// than the stream it wraps.
		if (this.printStream != null)
			return this.printStream;
		
		if (this.outputStream != null)
			return this.printStream = new PrintStream(this.outputStream);
		
		if (this.bufferedOutputStream != null)
			return this.printStream = new PrintStream(this.bufferedOutputStream);
		
		throw new Condition(Condition.CONDITION.UNDEFINEDFILE,
				Condition.MessagesAndCodes.NOTPRINTSTREAM, 
				this.ddName, this.ddName);
	}

	/**
	 * Returns only the raw input stream; the buffered wrapper made by open is never handed out
	 * here.
	 */
	public InputStream inputStream() {
		if (this.inputStream != null)
			return this.inputStream;
		
		throw new Condition(Condition.CONDITION.UNDEFINEDFILE,
				Condition.MessagesAndCodes.NOTINPUTSTREAM, 
				this.ddName, this.ddName);
	}
	
	/**
	 * Built over the raw inputStream and cached, so tokens that getData has not consumed stay
	 * available to later calls.
	 */
	public Scanner scanner() {
		if (this.scanner != null)
			return this.scanner;
		
		if (this.inputStream != null) {
			this.scanner = new Scanner(this.inputStream) ;
			return this.scanner;
		}
		
		throw new Condition(Condition.CONDITION.UNDEFINEDFILE,
				Condition.MessagesAndCodes.NOTINPUTSTREAM, 
				this.ddName, this.ddName);
	}

	/**
	 * Prefers the unbuffered stream, then the buffered one, then the print stream; open nulls
	 * outputStream when it buffers, so a buffered file reaches the second test.
	 */
	public OutputStream outputStream() {
		if (this.outputStream != null)
			return this.outputStream;
		
		if (this.bufferedOutputStream != null)
			return this.bufferedOutputStream;
		
		if (this.printStream != null)
			return this.printStream;
		
		throw new Condition(Condition.CONDITION.UNDEFINEDFILE,
				Condition.MessagesAndCodes.NOTOUTPUTSTREAM, 
				this.ddName, this.ddName);
	}
	
	/**
	 * The unquoted form returns the next whitespace-delimited token and throws
	 * NoSuchElementException when input is exhausted; getData turns that into ENDFILE.
	 */
	public String getNextString(boolean quoted) {
		String value ;
		if (quoted) {
			// A quoted value is read from the first line that is not blank. Doubled quotes inside
			// it stand for one quote, so 'It''s' yields It's. If no quoted value is on that line,
			// CONVERSION is raised.
			scanner.skip("\\s*");
			// The pattern accepts runs of non-quote characters joined by doubled quotes, so the
			// whole of 'It''s' matches as one value instead of stopping at the inner quote.
			value = scanner.findInLine("'[^']*(''[^']*)*'");
			if (value == null)
				throw new Condition(Condition.CONDITION.CONVERSION,
						Condition.MessagesAndCodes.INPUTMISMATCH,
						null, this.currentGetDataToken);
			// Strips the outer quotes before collapsing doubled quotes, so the input '' yields an
			// empty string.
			value = value.substring(1, value.length() - 1 ).replace("''", "'") ;
		} else {
			value = scanner.next();
		}
		return value ;
	}
	
	/**
	 * In name, parentheses are escaped and every x becomes a run of digits, and the token must end
	 * in '='. For example, TAB(x,x) becomes TAB\([0-9]+,[0-9]+\).*= and matches TAB(2,5)=. A
	 * scalar target returns its converted value at once. Arrays, groups and BitSets are filled in
	 * place, and the loop goes on to later matching tokens. The method then returns null.
	 */
	public Object getData(String name, Object intoVar) {
		Object ret = null ;
		boolean multipleElements = false;
		Group elementGroup = null;
		String currentGetDataName = null ;
		Object elementFieldId = null ;

		// scanner() makes sure the Scanner exists, and reset restores its default delimiter and
		// locale before tokens are read.
		scanner();
		this.scanner.reset();
		
		try {
			// First call ?
			if (this.currentGetDataToken == null) {
				// Later calls reuse the token left over when an earlier call stopped on a name it
				// did not match.
				this.currentGetDataToken = this.scanner.next();
			}
			
			Pattern arrayElementPattern = Pattern.compile(name.replace("(", "\\(").replace(")","\\)").replace("x", "[0-9]+") + ".*=");
			this.moreGetData = this.currentGetDataToken.charAt(0) != ';';
					
			while (this.moreGetData) {
				Object target = null ;
				ret = null ;
				// A token that does not match is kept in currentGetDataToken and moreGetData stays
				// true, so a later call with another name can pick it up.
				Matcher m = arrayElementPattern.matcher(this.currentGetDataToken);
				
				// Stop when the token does not name the requested variable
				if (!m.matches()) 
					break;

				// Array element: parse its subscripts
				if (intoVar instanceof Array) { 
					Array<?> arr = (Array<?>)intoVar;
					// Subscripts lie between the first '(' and the first ')'; idxstart must be
					// above zero, so at least one name character has to come before '('.
					int idxstart = this.currentGetDataToken.indexOf('(');
					int idxend = this.currentGetDataToken.indexOf(')');
					if (idxstart <= 0 || idxend <= 0 || idxend <= idxstart) {
						throw new Condition(Condition.CONDITION.NAME, 
								Condition.MessagesAndCodes.GETDATAARRAYNAME, 
								null, this.currentGetDataToken);
					}
					// For TAB(2,5)= the text 2,5 splits into idx {2, 5}; a part that is not a
					// plain integer raises NAME, not CONVERSION.
					String[] indexes = this.currentGetDataToken.substring(idxstart+1, idxend).split(",");
					int[] idx = new int[indexes.length];
					try {
						for (int i = 0; i < indexes.length; i++) 
							idx[i] = Integer.parseInt(indexes[i]);
					} catch (NumberFormatException e) {
						throw new Condition(Condition.CONDITION.NAME, 
								Condition.MessagesAndCodes.GETDATAARRAYNAME, 
								null, this.currentGetDataToken);
					}
						
					try {
							// The element conversion is chosen by the runtime class of the value
							// getInitial returns; only string elements are read in quoted form.
							if (arr.getInitial() instanceof String) {
								@SuppressWarnings("unchecked")
								Array<String> arrStr = (Array<String>) arr ;
								arrStr.set(this.getNextString(true), idx);
							}
							else if (arr.getInitial() instanceof Integer) {
								@SuppressWarnings("unchecked")
								Array<Integer> arrInt = (Array<Integer>) arr ;
								// Numeric text comes from the next unquoted token; a parse failure
								// is caught below and raised as CONVERSION with the current token.
								arrInt.set(new Integer(Integer.parseInt(this.getNextString(false))), idx);
							}
							else if (arr.getInitial() instanceof Short) {
								@SuppressWarnings("unchecked")
								Array<Short> arrSht = (Array<Short>) arr ;
								arrSht.set(new Short(Short.parseShort(this.getNextString(false))), idx);
							}
							else if (arr.getInitial() instanceof Long){
								@SuppressWarnings("unchecked")
								Array<Long> arrLng = (Array<Long>) arr ;
								arrLng.set(new Long(Long.parseLong(this.getNextString(false))), idx) ;
							}
							else if (arr.getInitial() instanceof Byte) {
								@SuppressWarnings("unchecked")
								Array<Byte> arrByt = (Array<Byte>) arr ;
								arrByt.set(new Byte(Byte.parseByte(this.getNextString(false))), idx);
							}
							else if (arr.getInitial() instanceof Double) {
								@SuppressWarnings("unchecked")
								Array<Double> arrDbl = (Array<Double>) arr ;
								arrDbl.set(new Double(Double.parseDouble(this.getNextString(false))), idx);
							}
							else if (arr.getInitial() instanceof Float) {
								@SuppressWarnings("unchecked")
								Array<Float> arrFlt = (Array<Float>) arr ;
								arrFlt.set(new Float(Float.parseFloat(this.getNextString(false))), idx);
							}
							else if (arr.getInitial() instanceof FixedBin) {
								// The new element takes its digits and scale from the initial
								// value, so every element keeps the precision of the array's
								// initial value.
								FixedBin init = (FixedBin)arr.getInitial();
					    		@SuppressWarnings("unchecked")
								Array<FixedBin> arrFxb = (Array<FixedBin>) arr ;
								arrFxb.set(new FixedBin(
										this.getNextString(false), 
										init.digits(), 
										init.scale()), idx);
							}
							else if (arr.getInitial() instanceof Boolean) {
								@SuppressWarnings("unchecked")
								Array<Boolean> arrBln = (Array<Boolean>) arr ;
								// Only the text '1'B, in any letter case, gives true; any other
								// token, including '0'B, gives false.
								arrBln.set(new Boolean(this.getNextString(false).equalsIgnoreCase("'1'B")), idx);
							}
							else if (arr.getInitial() instanceof BitSet) {
					    		// BitSet.length() counts up to the highest set bit, so the width
					    		// handed to toBitN depends on which bits the initial value has
					    		// set.
					    		BitSet init = (BitSet)arr.getInitial();
					    		@SuppressWarnings("unchecked")
								Array<BitSet> arrBts = (Array<BitSet>) arr ;
								arrBts.set(
									EPLI.toBitN(this.getNextString(false), init.length()),
									idx);
							}
							else if (arr.getInitial() instanceof BigDecimal) {
								@SuppressWarnings("unchecked")
								Array<BigDecimal> arrBgd = (Array<BigDecimal>) arr ;
								arrBgd.set(new BigDecimal(this.getNextString(false)), idx) ;
							}
							else if (arr.getInitial() instanceof BigInteger) {
								@SuppressWarnings("unchecked")
								Array<BigInteger> arrBgi = (Array<BigInteger>) arr ;
								arrBgi.set(new BigInteger(this.getNextString(false)), idx) ;
							} else {
								// An element class not covered by the branches above raises NAME
								// with the offending token.
								throw new Condition(Condition.CONDITION.NAME, 
										Condition.MessagesAndCodes.GETDATAARRAYNAME, 
										null, this.currentGetDataToken);
							}
							
					} catch (java.lang.NumberFormatException e) {
							throw new Condition(Condition.CONDITION.CONVERSION,
									Condition.MessagesAndCodes.INPUTMISMATCH,
									null, this.currentGetDataToken);
					}
				} else if (intoVar instanceof Group) {
					elementGroup = (Group) intoVar ;
					multipleElements = true ;
					
					// With a class name such as Prog$_REC, posn+2 skips the '$' and the character
					// after it and leaves REC; a name with no '$' is used whole.
					String className = elementGroup.getClass().getName();
					int posn = className.lastIndexOf('$');
					if (posn > 0)
						className = className.substring(posn+2) ;
					
					if (!this.currentGetDataToken.startsWith(className)) {
						throw new Condition(Condition.CONDITION.NAME,
								Condition.MessagesAndCodes.GETDATAGROUPNAME, 
								null, elementGroup.getClass().getName(), this.currentGetDataToken);
					}
					// Drops the group name plus one separator character, so REC.FIELD= becomes
					// FIELD=, and the next step removes the trailing '='.
					this.currentGetDataToken = this.currentGetDataToken.substring(className.length() + 1);
					if (this.currentGetDataToken.charAt(this.currentGetDataToken.length()-1) == '=') 
						this.currentGetDataToken = this.currentGetDataToken.substring(0, this.currentGetDataToken.length()-1) ;
					currentGetDataName = this.currentGetDataToken ;
					// Find if the token is a name of one of the elements
					Object[] valueAndFieldAndGroup = elementGroup.findElement(currentGetDataName) ;
					target = valueAndFieldAndGroup[0] ;
					elementFieldId = valueAndFieldAndGroup[1] ;
					elementGroup = (Group)valueAndFieldAndGroup[2] ;
					
				} else 
					target = intoVar;
				
				// When target is null no value is read and ret stays null, so the loop goes
				// straight to the next token.
				if (target == null)
					ret = null;
				else if (target instanceof BitSet) {
					((BitSet)target).clear();
					((BitSet)target).or(EPLI.toBitN(this.getNextString(false), ((BitSet)target).length()));
				} else if (target instanceof String)
					ret = this.getNextString(true);
				else if (target instanceof Integer)
					ret = new Integer(Integer.parseInt(this.getNextString(false)));
				else if (target instanceof Short)
					ret = new Short(Short.parseShort(this.getNextString(false)));
				else if (target instanceof Long)
					ret = new Long(Long.parseLong(this.getNextString(false)));
				else if (target instanceof Byte)
					ret = new Byte(Byte.parseByte(this.getNextString(false)));
				else if (target instanceof Double)
					ret = new Double(Double.parseDouble(this.getNextString(false)));
				else if (target instanceof FixedBin) {
		    		FixedBin init = (FixedBin)target;
					ret = FixedBin.valueOf(this.getNextString(false), init.digits(), init.scale()); 
		    	} else if (target instanceof Float) {
					ret = new Float(Float.parseFloat(this.getNextString(false))); 
				} else if (target instanceof Boolean) {
		    		if ( this.getNextString(false).equalsIgnoreCase("\'1\'B"))
		    			ret = Boolean.TRUE;
		    		else 
		    			ret = Boolean.FALSE;
				} else if (target instanceof BigDecimal) {
					ret = new BigDecimal(this.getNextString(false)); 
				} else if (target instanceof BigInteger) {
					ret = new BigInteger(this.getNextString(false)); 
				}else 
					throw new Condition(Condition.CONDITION.NAME, 
							Condition.MessagesAndCodes.GETDATATYPE) ;
				// Group elements are stored through setElement and the loop keeps going, so one
				// call can fill several fields of the same group.
				if (elementGroup != null && elementFieldId != null && ret != null) {
					elementGroup.setElement(elementFieldId, target, ret);
					elementFieldId = null ;
					elementGroup = null ;
				} else if (ret != null) {
					// Clearing the token makes the next call read a new token instead of matching
					// this one again.
					this.currentGetDataToken = null ;
					return ret ;
				}
				// Reads the next name token after the consumed value; a token starting with ';'
				// ends the loop.
				this.currentGetDataToken = this.scanner.next();
				this.moreGetData = this.currentGetDataToken.charAt(0) != ';';
			}
		} catch (NoSuchElementException e) {
			// There is no next element
			this.moreGetData = false;
			throw new Condition(Condition.CONDITION.ENDFILE, 
					Condition.MessagesAndCodes.ENDFILE);
		} catch (NumberFormatException f) {
			// Cannot convert strings to numbers
			throw new Condition(Condition.CONDITION.CONVERSION,
				Condition.MessagesAndCodes.INVINT, 
				null, f.getMessage());
		}
		
		// Forget the current token when there is no more data
		if (!this.moreGetData)
			this.currentGetDataToken = null ;

		return null;
	}
	
	/**
	 * Consumes tokens up to and including one that is exactly ";", or to the end of input, but
	 * only while data is pending; in every case the saved token is dropped.
	 */
	public void endData() {
		if (this.moreGetData) {
			try {
				String token = scanner.next() ;
				while (token != null && !token.equals(";")) {
					token = scanner.next();
				}			
			} catch (NoSuchElementException e) { }
			this.moreGetData = false;
		}
		this.currentGetDataToken = null ;
	}
	
	/**
	 * A title that is not DSN(...), PATH(...) or a path starting with '/' is taken as the ddName,
	 * and the title is cleared. For example, a title of INFILE becomes the ddName, and getDSName
	 * then resolves it through the environment.
	 */
	public String getDDName() {
		if (this.attrTitle != null) {
			String titleUC = this.attrTitle.toUpperCase();
			if ( !titleUC.startsWith("DSN(") && !titleUC.startsWith("PATH(") && !this.attrTitle.startsWith("/")) {
				this.ddName = this.attrTitle ;
				this.attrTitle = null ;
			}
		}
		return this.ddName;
	}
	
	public String getEnvironment() {
		return this.attrEnvironment;
	}
	
	public String getTitle() {
		return this.attrTitle;
	}
	
	/**
	 * Lookup order: the cached name, then the title, then the environment variable DD_ followed by
	 * the ddName, then a system property and an environment variable named by the ddName. Example:
	 * a title of DSN('A.B') has ')' at index 9, so substring(4, 9) gives 'A.B' and dropping the
	 * quotes leaves A.B.
	 */
	public String getDSName() {
		if (this.dsName != null)
			return this.dsName ;
		
		if (this.attrTitle != null) {
			int end;
			String titleUC = this.attrTitle.toUpperCase();
			if (titleUC.startsWith("DSN(")) {
				end = this.attrTitle.indexOf(')');
				if (end > 5)
					return this.dsName = this.attrTitle.substring(4, end) .replace("\'", "") ;
			} else if (titleUC.startsWith("PATH(")) {
				end = this.attrTitle.indexOf(')');
				if (end > 5)
					return this.dsName = this.attrTitle.substring(5, end) .replace("\'", "") ;
			} else if (this.attrTitle.startsWith("/")) {
				end = this.attrTitle.indexOf(',');
				if (end > 2)
					return this.dsName = this.attrTitle.substring(1, end) ;
				return this.dsName = this.attrTitle.substring(1) ;
			}
		}
		// A DSN(...) or PATH(...) value in which the position test fails falls through to the
		// property lookup, while any other value is taken up to its first comma; unlike the title
		// form, no leading character is removed.
		String env = System.getenv("DD_" + this.ddName) ;
		if (env != null) {
			int end;
			String envUC = env.toUpperCase();
			if (envUC.startsWith("DSN(")) {
				end = env.indexOf(')');
				if (end > 5)
					return this.dsName = env.substring(4, end) .replace("\'", "") ;
			} else if (envUC.startsWith("PATH(")) {
				end = env.indexOf(')');
				if (end > 5)
					return this.dsName = env.substring(5, end) .replace("'", "") ;
			} else {
				end = env.indexOf(',');
				if (end > 2)
					return this.dsName = env.substring(0, end) ;
				return this.dsName = env ;
			}
		}
		// The result stays null when neither source is set; open then raises NOPATHSPEC.
		this.dsName = System.getProperty(this.ddName) ;
		if (this.dsName == null) {
			this.dsName = System.getenv(this.ddName) ;
		}
					
		return this.dsName ;
	}
	
	/**
	 * Defaults go into the open set: BUFFERED, SEQUENTIAL and, unless UPDATE is present, INPUT.
	 * They are added only when neither attribute of the pair appears in either set.
	 */
	private void init() {
		if (this.declareFileAttributes == null && this.openFileAttributes == null)
			throw new Condition(Condition.CONDITION.UNDEFINEDFILE,
					Condition.MessagesAndCodes.NOFILEOPTS, 
					this.ddName, this.ddName);
		
		isIsnt(Attr.BUFFERED, Attr.UNBUFFERED, true) ;
		isIsnt(Attr.SEQUENTIAL, Attr.DIRECT, true) ;
		
		// UPDATE sets both input and output
		if (!is(Attr.UPDATE))
			isIsnt(Attr.INPUT, Attr.OUTPUT, true);
			
		this.opened = false;
	}
	
	@Override
	public boolean open(EnumSet<Attr> mode, String title, String environment,
			int lineSize, int pageSize) {
		this.openFileAttributes = mode ;
		
		if (title != null)
			this.attrTitle = title ;
		
		if (environment != null)
			this.attrEnvironment = environment;
		
		this.attrLinesize = lineSize ;
		this.attrPagesize = pageSize ;
		init();
		// The open attributes decide the mode when they name one; otherwise the declared ones do.
		EnumSet<Attr> modes = (this.openFileAttributes != null && (this.openFileAttributes.contains(Attr.INPUT)
				|| this.openFileAttributes.contains(Attr.OUTPUT) || this.openFileAttributes.contains(Attr.UPDATE)))
				? this.openFileAttributes : this.declareFileAttributes;
		
		try {
			// PRINT file
			if (is(Attr.PRINT)) {
				if (is(Attr.SYSOUT))
					this.printStream = System.out;
				else if (is(Attr.SYSERR))
					this.printStream = System.err;
				else {
					if (getDSName() == null)
						throw new Condition(Condition.CONDITION.UNDEFINEDFILE, 
								Condition.MessagesAndCodes.NOPATHSPEC, this.ddName, this.ddName);
					// PrintStream(String) creates the file or truncates an existing one to zero
					// length.
					this.printStream = new PrintStream(getDSName());
				}
			
			}else if (modes.contains(Attr.INPUT)) {
				if (is(Attr.SYSIN))
					this.inputStream = System.in ;
				else {
					if (getDSName() == null)
						throw new Condition(Condition.CONDITION.UNDEFINEDFILE, 
								Condition.MessagesAndCodes.NOPATHSPEC, this.ddName, this.ddName);
					// A missing file throws FileNotFoundException, which the catch below raises as
					// UNDEFINEDFILE.
					this.inputStream = new FileInputStream(getDSName());
				}
				// The buffered wrapper is stored, but inputStream stays set, and the scanner reads
				// from inputStream.
				if (is(Attr.BUFFERED))
					this.bufferedInputStream = new BufferedInputStream(this.inputStream);
			}  else if (modes.contains(Attr.OUTPUT)) {
				if (is(Attr.SYSOUT))
					this.outputStream = System.out ;
				else if (is(Attr.SYSERR))
					this.outputStream = System.err;
				else {
					if (getDSName() == null)
						throw new Condition(Condition.CONDITION.UNDEFINEDFILE, 
								Condition.MessagesAndCodes.NOPATHSPEC, this.ddName, this.ddName);
					File file = new File(getDSName());
					if (!file.exists())
						file.createNewFile();
					this.outputStream = new FileOutputStream(getDSName());
				}
				if (is(Attr.BUFFERED)) {
					// outputStream is nulled so that outputStream() and printStream() use the
					// buffered wrapper and close reaches the buffered branch.
					this.bufferedOutputStream = new BufferedOutputStream(this.outputStream);
					this.outputStream = null ;
				}
			}  else if (modes.contains(Attr.UPDATE)) {
				// The console streams are rejected for UPDATE, and the file is opened through
				// FileOutputStream just as in the OUTPUT branch.
				if (is(Attr.SYSOUT) || is(Attr.SYSERR))
					throw new Condition(Condition.CONDITION.UNDEFINEDFILE,
							Condition.MessagesAndCodes.INVUPDATE, this.ddName, this.ddName);
				if (getDSName() == null)
					throw new Condition(Condition.CONDITION.UNDEFINEDFILE, 
							Condition.MessagesAndCodes.NOPATHSPEC, this.ddName, this.ddName);
				this.outputStream = new FileOutputStream(getDSName());
				if (is(Attr.BUFFERED)) {
					this.bufferedOutputStream = new BufferedOutputStream(this.outputStream);
					this.outputStream = null ;
				}
			}
			
		} catch (java.io.IOException e) {
			throw new Condition(Condition.CONDITION.UNDEFINEDFILE,
					Condition.MessagesAndCodes.IOEXCEPTION, e.getMessage(),
					this.ddName, this.ddName);
		}
		return true;
	}

	@Override
	public void close() {
		if (this.printStream != null) {
			this.printStream.close();
			this.printStream = null ;
		} else if (this.inputStream != null) {
			try {
				this.inputStream.close() ;
			} catch (java.io.IOException e) {
			}
			this.inputStream = null ;
		} else if (this.outputStream != null) {
			try {
				this.outputStream.close() ;
			} catch (java.io.IOException e) {
			}
			this.outputStream = null ;
		} else if (this.bufferedInputStream != null) {
			try {
				this.bufferedInputStream.close() ;
			} catch (java.io.IOException e) {
			}
			this.bufferedInputStream = null ;
		} else if (this.bufferedOutputStream != null) {
			try {
				this.bufferedOutputStream.close() ;
			} catch (java.io.IOException e) {
			}
			this.bufferedOutputStream = null ;
		}
	}

	@Override
	public boolean deleteFile() {
		try {
			File f = new File(getDSName());
			return f.delete();
		} catch (SecurityException e) {
			// security issue
			return false ;
		}
	}
	
	@Override
	public boolean locate(byte[] key) {
		throw new Condition(Condition.CONDITION.UNDEFINEDFILE,
				Condition.MessagesAndCodes.NOTRECORD, this.ddName, this.ddName);
	}

	@Override
	public byte[] keyto() {
		throw new Condition(Condition.CONDITION.UNDEFINEDFILE,
				Condition.MessagesAndCodes.NOTRECORD, this.ddName, this.ddName);
	}

	@Override
	public byte[] read(byte[] key) {
		throw new Condition(Condition.CONDITION.UNDEFINEDFILE,
				Condition.MessagesAndCodes.NOTRECORD, this.ddName, this.ddName);
	}

	@Override
	public byte[] read() {
		throw new Condition(Condition.CONDITION.UNDEFINEDFILE,
				Condition.MessagesAndCodes.NOTRECORD, this.ddName, this.ddName);
	}

	@Override
	public byte[] readPrev() {
		throw new Condition(Condition.CONDITION.UNDEFINEDFILE,
				Condition.MessagesAndCodes.NOTRECORD, this.ddName, this.ddName);
	}

	@Override
	public boolean write(byte[] record, long rrn) {
		throw new Condition(Condition.CONDITION.UNDEFINEDFILE,
				Condition.MessagesAndCodes.NOTRECORD, this.ddName, this.ddName);
	}

	@Override
	public boolean write(byte[] record) {
		throw new Condition(Condition.CONDITION.UNDEFINEDFILE,
				Condition.MessagesAndCodes.NOTRECORD, this.ddName, this.ddName);
	}

	@Override
	public boolean write(byte[] record, byte[] externalKey) {
		throw new Condition(Condition.CONDITION.UNDEFINEDFILE,
				Condition.MessagesAndCodes.NOTRECORD, this.ddName, this.ddName);
	}

	@Override
	public boolean rewrite(byte[] record) {
		throw new Condition(Condition.CONDITION.UNDEFINEDFILE,
				Condition.MessagesAndCodes.NOTRECORD, this.ddName, this.ddName);
	}

	@Override
	public boolean rewrite(byte[] record, byte[] key) {
		throw new Condition(Condition.CONDITION.UNDEFINEDFILE,
				Condition.MessagesAndCodes.NOTRECORD, this.ddName, this.ddName);
	}

	@Override
	public boolean deleteByPrimary(byte[] key) {
		throw new Condition(Condition.CONDITION.UNDEFINEDFILE,
				Condition.MessagesAndCodes.NOTRECORD, this.ddName, this.ddName);
	}

	@Override
	public boolean delete(byte[] key) {
		throw new Condition(Condition.CONDITION.UNDEFINEDFILE,
				Condition.MessagesAndCodes.NOTRECORD, this.ddName, this.ddName);
	}

	@Override
	public boolean delete() {
		throw new Condition(Condition.CONDITION.UNDEFINEDFILE,
				Condition.MessagesAndCodes.NOTRECORD, this.ddName, this.ddName);
	}
}
