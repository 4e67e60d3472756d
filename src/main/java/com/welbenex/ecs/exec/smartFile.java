/*
 * Wraps a pluggable FileProtocol handler behind a record-oriented file API and adds page
 * bookkeeping for printed output. setFilename parses a name string, handling a "**" marker, quick
 * prefixes, env: lookups, protocol prefixes and AWT file dialogs. It then loads a handler class by
 * protocol name, caches the class in a static registry and calls its init. Open, read, write,
 * seek, close and the lock calls all forward to that handler, so setFilename must succeed first.
 * When statistics are tracked, writes count lines and columns, insert top and bottom margin
 * separators and report page overflow as -9. Static state shared by every instance holds the line
 * separator, default charset, chosen dialog files and the status-code dialect, which is read once.
 */
package com.welbenex.ecs.exec;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Generic routines for dealing with devices or files
 *
 */
public final class smartFile implements FileConstants {
	private static final String PGM = "smartFile";

	// End-of-line character value
	public static String lineSeparator = "\r\n";
	/**
	 * Byte form of lineSeparator, rebuilt by setLineSeparators. advance and the margin padding in
	 * the write methods copy it, stepping by lineSeparatorLength.
	 */
	public static byte[] lineSeparatorBytes = { '\r', '\n' };
	/**
	 * Kept equal to lineSeparator.length(); used as the stride when runs of separators are built
	 * into byte buffers.
	 */
	public static int lineSeparatorLength = 2;

	// File status codes
	private static int fileStatusCodes = -1;

	/**
	 * Zero-length buffer handed to writeNoControl when a write ends on the bottom-margin line. The
	 * margin logic there grows it into a run of bottom separators, so only those bytes reach the
	 * handler.
	 */
	private static final byte[] emptyBytes = new byte[0];
	/**
	 * Single carriage return written by advance(0) to return to column zero without starting a new
	 * line.
	 */
	private static byte[] carriageReturn = new byte[] { '\r' };

	// Registered protocol handlers
	private static final Hashtable<String, Class<?>> protocolRegistry = new Hashtable<String, Class<?>>();

	/**
	 * Maps the name given in a savedialog:/loaddialog:/opendialog: string to the path chosen in
	 * the dialog. Every instance shares it, so a later open with the same name reuses the choice
	 * without showing a dialog.
	 */
	private static final Hashtable<String, String> dialogFiles = new Hashtable<String, String>();

	// Default charset used when reading/writing files, initialized using the file.encoding system property.
	private static Charset defaultDataCharset = null;
	
	// Charset of the file data; null when not set.
	private Charset dataCharset = null;


	// Data Section:
	// -------------
	private String filename;
	/**
	 * Passed to handler.init. It is set from the setFilename argument, a "line:" prefix, the
	 * printer protocols or setLinage. When true, margin lines are written as real separators
	 * rather than only counted.
	 */
	private boolean lineSequential;
	/**
	 * Set by close when mode bit 0x10 is given; from then on inner_open returns -38 for this
	 * object. Nothing in this class clears it.
	 */
	private boolean lock;
	/**
	 * True after a successful read, false after a failed read or any write; inner_open also resets
	 * it.
	 */
	public boolean justRead;
	/**
	 * Sticky failure flag: once set, every read returns -46 until clearReadError or inner_open
	 * resets it.
	 */
	public boolean readError;
	/**
	 * Set by inner_open when the handler reports that opening created the file.
	 */
	public boolean newFile;
	/**
	 * Enables line, column and page counting in the write methods; setLinage turns it on as well.
	 */
	private boolean trackStats;

	/**
	 * Record length in bytes, -1 until set. read() allocates a buffer of this size and seekRecord
	 * multiplies by it, so it must be set before those calls. Several protocol prefixes in
	 * setFilename set it to 80, 132 or 256.
	 */
	private int recordSize = -1;

	/**
	 * Created by setFilename. Several methods dereference it without a null check, so they throw
	 * until a handler exists; others return -5 instead.
	 */
	private FileProtocol handler;

	// Print bookkeeping variables
	private int lines = 1;
	/**
	 * Page counter incremented by advanceLines at each page wrap and zeroed by inner_open.
	 */
	private int pages;
	/**
	 * Column position on the current line, recomputed from zero by each write's scan.
	 */
	private int cols;
	/**
	 * Number of body lines. Zero or less makes getPageBody return 1.
	 */
	private int linage = 0;
	/**
	 * -1 means no width was set; getColumns then reports 132.
	 */
	private int lineLength = -1;
	/**
	 * Overwritten with the computed length on every getPageLength call.
	 */
	private int pageLength = 66;
	private int top = 0;
	private int bottom = 0;
	private int footer = -1;

	// Store linage etc. as reference to Variables
	private Variable topVar;
	/**
	 * When bound, these Variables override the matching int settings. updateLinageVariables
	 * rereads them at open and at each page wrap.
	 */
	private Variable bottomVar;
	private Variable footerVar;
	private Variable linageVar;
	/**
	 * Set from open mode bit 0x800. When false, the lock and unlock calls report success without
	 * calling the handler.
	 */
	private boolean multi;

	/**
	 * Translates a two-part status into the numbering selected by the first letter of the
	 * FILE_STATUS_CODES global parameter, uppercased. An empty or missing parameter caches 0, and
	 * 0 or any unknown letter returns fileStatus1 unchanged. For example, with '7' the pair (37,
	 * 7) becomes 90; with 'V' the pair (10, any) becomes 13. The letter is read only once per
	 * process, so later changes to the parameter are not seen.
	 */
	public final static int fileStatus(int fileStatus1, int fileStatus2) {
		switch (fileStatusCodes) {
		// The first call reads the parameter and caches it, then translates with the cached
		// dialect like any later call.
		case -1:
			// Only runs while the cache still holds -1, the initial value.
			String fsc = RuntimeEnvironment.getGlobalParameter("FILE_STATUS_CODES");
			if (fsc != null && fsc.length() > 0) {
				fileStatusCodes = Character.toUpperCase(fsc.charAt(0));
			} else {
				fileStatusCodes = 0;
			}
			// The cache now holds a letter or 0, so this recursive call goes straight to a
			// translation branch and never recurses again.
			return fileStatus(fileStatus1, fileStatus2);
		case '7':
			// Statuses 5, 7, 14 and 24/1 map to 0 here. Codes not listed fall out of the switch
			// and are returned unchanged.
			switch (fileStatus1) {
				case 5:
					return 0;
				case 7:
					return 0;
				case 14:
					return 0;
				case 24:
					if (fileStatus2 == 1) {
						return 0;
					}
					// 24 with any second part other than 1 breaks out and returns 24.
					break;
				case 35:
					return 94;
				case 37:
					switch (fileStatus2) {
					case 1:
						return 95;
					case 7:
						return 90;
					case 8:
						return 95;
					case 99:
						return 37;
					default:
						return 95;
					}
				case 38:
					return 93;
				case 39:
					return 94;
				case 41:
					return 92;
				case 42:
					return 91;
				case 43:
					return 90;
				case 44:
					return 97;
				case 46:
					return 96;
				case 47:
					switch (fileStatus2) {
					case 1:
						return 90;
					case 2:
						return 91;
					default:
						return 47;
					}
				case 48:
					switch (fileStatus2) {
					case 1:
						return 90;
					case 2:
						return 91;
					default:
						return 48;
					}
				case 49:
					switch (fileStatus2) {
					case 1:
						return 90;
					case 2:
						return 91;
					default:
						return 49;
					}
				default:
					break;
			}
			return fileStatus1;
		case 'D':
		case 'I':
			// 'D' and 'I' share this table. It also maps 2 to 0 and folds most of the 4x codes
			// into 92.
			switch (fileStatus1) {
				case 2:
					return 0;
				case 5:
					return 0;
				case 7:
					return 0;
				case 14:
					return 0;
				case 24:
					if (fileStatus2 == 1) {
						return 0;
					}
					break;
				case 35:
					return 91;
				case 37:
					switch (fileStatus2) {
					case 1:
						return 91;
					case 7:
						return 91;
					case 8:
						return 91;
					case 99:
						return 37;
					default:
						return 91;
					}
				case 38:
					return 92;
				case 41:
					return 91;
				case 42:
					return 92;
				case 43:
					return 92;
				case 44:
					return 92;
				case 46:
					return 92;
				case 47:
					switch (fileStatus2) {
					case 1:
						return 92;
					case 2:
						return 92;
					default:
						return 92;
					}
				case 48:
					switch (fileStatus2) {
					case 1:
						return 92;
					case 2:
						return 92;
					default:
						return 92;
					}
				case 49:
					switch (fileStatus2) {
					case 1:
						return 92;
					case 2:
						return 92;
					default:
						return 92;
					}
				case 93:
					return 94;
				case 94:
					switch (fileStatus2) {
					case 10:
						return 97;
					case 62:
						return 92;
					case 63:
						return 92;
					default:
						return 92;
					}
				case 99:
					return 94;
				default:
					break;
			}
			return fileStatus1;
		case 'V':
			// Values not listed are returned unchanged. For example, 98 becomes 30 and 99 becomes
			// 92.
			switch (fileStatus1) {
				case 10:
					return 13;
				case 37:
					switch (fileStatus2) {
					case 1:
						return 37;
					case 7:
						return 39;
					case 8:
						return 37;
					case 99:
						return 37;
					default:
						return 37;
					}
				case 93:
					return 91;
				case 94:
					switch (fileStatus2) {
					case 10:
						return 39;
					case 62:
						return 39;
					case 63:
						return 39;
					default:
						return 39;
					}
				case 98:
					return 30;
				case 99:
					return 92;
				default:
					return fileStatus1;
			}
		default:
			return fileStatus1;
		}
	}

	/**
	 * Builds the line separator in three steps. First it takes the line.separator global
	 * parameter; any Throwable, including a null value failing on length(), falls back to CR LF.
	 * Next, if COBOL.LINE.SEPARATOR is set, it is split on whitespace, comma, semicolon or colon,
	 * and each token that ConvertData.parseInt accepts with a value from 0 up to 0xFFFE becomes
	 * one character. If no token survives, the previous value stays. Last, the byte array is
	 * rebuilt.
	 */
	private static void setLineSeparators() {
		try {
			lineSeparator = RuntimeEnvironment.getGlobalParameter("line.separator");
			lineSeparatorLength = lineSeparator.length();
		} catch (Throwable e) {
			lineSeparator = "\r\n";
			lineSeparatorLength = 2;
		}
		try {
			String checkCobolLineSeparator = RuntimeEnvironment.getGlobalParameter("COBOL.LINE.SEPARATOR");
			StringBuilder result = new StringBuilder();
			if (checkCobolLineSeparator != null) {
				StringTokenizer st = new StringTokenizer(checkCobolLineSeparator, "\t\n\r ,;:");
				while (st.hasMoreTokens()) {
					String check = st.nextToken();
					if (check != null) {
						try {
							int i = ConvertData.parseInt(check);
							if (i >= 0x00 && i < 0xFFFF) {
								result.append((char) i);
							}
						} catch (Exception e) {
						}
					}
				}
			}
			if (result.length() > 0) {
				lineSeparator = result.toString();
				lineSeparatorLength = lineSeparator.length();
			}
		} catch (Throwable e) {
			// Not found
		}
		try {
			lineSeparatorBytes = new byte[lineSeparatorLength];
			for (int i = 0; i < lineSeparatorLength; i++)
				lineSeparatorBytes[i] = (byte) lineSeparator.charAt(i);
		} catch (Throwable e) {
		}
	}
	
	static {
		// Runs once when the class loads, so every instance starts with the same charset and
		// separator.
		setCharsets();
		setLineSeparators();
	}
	
	/**
	 * Called internally on startup to set the default character data set for the platform.
	 * The function queries the "file.encoding" parm to see what the platform uses.
	 * If that charset is illegal or unsupported, the platform default charset is used.
	 */
	public static void setCharsets () {
		try {
			// If the file.encoding property is absent, forName receives null and throws
			// IllegalArgumentException. That is handled by the second catch, which falls back to
			// the platform default.
			defaultDataCharset = Charset.forName(System.getProperty("file.encoding"));
			if (defaultDataCharset == Charset.forName("UTF-8")) {
				// UTF-8 is replaced by the single byte ISO-8859-1
				defaultDataCharset = Charset.forName("ISO-8859-1");
			}
		}
		catch (IllegalCharsetNameException e) {
			defaultDataCharset = Charset.defaultCharset();
		}
		catch (IllegalArgumentException e) {
			defaultDataCharset = Charset.defaultCharset();
		}
	}

	public final static void setFileCharacter(String characters) {
		// Delegates to the shared Context; nothing in this instance changes.
		Context.setGlobalFileCharacter(characters);
	}

	public final static void setFileCharacter(char character) {
		Context.setGlobalFileCharacter(character);
	}

	public final static void setFileCharacter() {
		// Passes the character 0xFFFF to Context.
		Context.setGlobalFileCharacter((char) 0xFFFF);
	}

	public static String convertFilename(String f) {
		return Context.globalConvertFilename(f);
	}

	public final void setTrackStats() {
		// Once set, nothing in this class clears it.
		trackStats = true;
	}

	public final boolean isTrackStats() {
		return trackStats;
	}

	public final void setTop(int lines) {
		top = lines;
	}

	public final void setTop(Variable lines) {
		// The Variable takes precedence over the int form from the next updateLinageVariables call
		// onward.
		topVar = lines;
	}

	public final void setBottom(int lines) {
		bottom = lines;
	}

	public final void setBottom(Variable lines) {
		bottomVar = lines;
	}
	
	public final void setFooter(int lineNumber) {
		// A value of zero or below makes getFooter fall back to the page body length.
		footer = lineNumber;
	}

	public final void setFooter(Variable lines) {
		footerVar = lines;
	}

	public final void setLinage(int lines) {
		// Also turns on tracking and line-sequential mode, so a linage makes the write methods
		// emit real margin separators.
		linage = lines;
		trackStats = true;
		lineSequential = true;
	}

	public final void setLinage(Variable lines) {
		linageVar = lines;
		trackStats = true;
		lineSequential = true;
	}
	
	/**
	 * Called by inner_open and at each page wrap in advanceLines. Changes to bound Variables
	 * therefore take effect only at open or at a page boundary.
	 */
	private final void updateLinageVariables() {
		if (topVar != null)
			top = topVar.toInt();
		if (bottomVar != null)
			bottom = bottomVar.toInt();
		if (footerVar != null)
			footer = footerVar.toInt();
		if (linageVar != null)
			linage = linageVar.toInt();
	}

	public final int getTop() {
		// Negative values are clamped to zero.
		return (top >= 0) ? top : 0;
	}

	public final int getBottom() {
		return (bottom >= 0) ? bottom : 0;
	}
	
	public final int getFooter() {
		// For example, with linage 60 and no footer, the footer is the body length, 61.
		return (footer <= 0)? getPageBody() : footer;
	}

	public final int getFooterAbsolute() {
		// Footer measured from the physical top of the page: top 3 and footer 50 give 53.
		// advanceLines compares the line counter with this.
		return getFooter() + getTop();
	}

	public final int getPageBody() {
		// For example, linage 60 gives a body of 61 lines; linage 0 or less gives 1.
		return (linage < 1) ? 1 : linage + 1;
	}

	public final int getPageLength() {
		// Recomputed on every call, so changed margins take effect at once. Linage 60, top 3 and
		// bottom 2 give 61 + 3 + 2 = 66.
		pageLength = getPageBody() + getTop() + getBottom();
		return pageLength;
	}

	public final int getLines() {
		return lines;
	}

	public final int getPages() {
		return pages;
	}

	public final int getCols() {
		return cols;
	}

	public final int getLinage() {
		int top = getTop();

		if (lines < 0)
			lines = 1;
		int vline = (lines - top);
		if (vline < 1)
			vline = 1;
		return vline;
	}

	public final void setLines(int lines) {
		this.lines = lines;
	}

	public final boolean advanceLines() {
		return advanceLines(1);
	}

	public final boolean advanceLines(int n) {

		boolean overflow = false;

		for (int i = 0; i < n; i++) {
			lines++;
			if (lines == getFooterAbsolute()) {
				overflow = true;
			}
			if (lines == getPageLength()) {
				overflow = true;
				setLines(1);
				updateLinageVariables();
				pages++;
			}
		}
		return overflow;
	}

	public final void resetLines() {
		lines = 1;
	}

	public final void resetPages() {
		pages = 0;
	}

	public final void resetCols() {
		cols = 0;
	}

	public final int linesRemainingOnPage() {
		int vline = lines;
		if (vline < top)
			vline = top;
		return getPageBody() - (vline - top);
	}

	public final void setColumns(int columns) {
		lineLength = columns;
	}

	public final int getColumns() {
		// 132 columns is assumed when no width was set.
		if (lineLength == -1)
			return 132;
		else
			return lineLength;
	}

	/**
	 * Any exception, including a missing handler, gives false. isSeekable, isOpen and backup below
	 * have no such guard.
	 */
	public final boolean isStream() {
		try {
			return handler.isStream();
		} catch (Exception e) {
			return false;
		}
	}

	public final boolean isSeekable() {
		return handler.isSeekable();
	}

	public final boolean isOpen() {
		return handler.isOpen();
	}

	public final int backup() {
		return handler.backup();
	}

	public final void setRecordSize(int recordSize) {
		this.recordSize = recordSize;
	}

	public final void setRecordSize(int minRecordSize, int recordSize) {
		this.recordSize = recordSize;
	}

	public final boolean isLineSequential() {
		return lineSequential;
	}

	// Set when the filename had no protocol prefix and "file" was assumed
	private boolean usingDefaultProtocol = false;

	/**
	 * Same as the two-argument form with line-sequential mode off.
	 */
	public final boolean setFilename(String filename) {
		return setFilename(filename, false);
	}

	/**
	 * Resolves a name string to a handler. It strips the first "**", then loops consuming
	 * prefixes: env:, line:, ro: and wo: continue the loop so they can be stacked, while a
	 * recognized protocol ends it. It then derives a protocol from a leading "xx:" if needed,
	 * loads the handler class and calls init. Any Throwable returns false, and fields such as
	 * lineSequential or recordSize may already have changed by then.
	 */
	public final boolean setFilename(String filename, boolean passLineSequential) {
		final String func = "smartFile.setFilename(String filename,boolean passLineSequential): ";

		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer(func + "0. filename=" + filename + ". passLineSequential=" + passLineSequential + ". ");
		}
		
		if ("PRINTER?".equalsIgnoreCase(filename)) {
			// "PRINTER?" in any case is treated as the printer protocol with no further name.
			filename = "printer:";
		}
		
		try {

			// Assume protocol, if no protocol, defaults to
			// "file:"
			String protocol = null;
			lineSequential = passLineSequential;

			// A null name shows an open-file dialog.
			if (filename == null)
				filename = "loaddialog:";

			// Strip out the first "**" from the filename

			final String SEPARATOR_STRING = "**";
			final int SEPARATOR_STRING_LENGTH = SEPARATOR_STRING.length();
			// Only the first "**" is removed: "a**b" becomes "ab", "**x" becomes "x", "x**"
			// becomes "x" and "**" alone becomes empty.
			int separator = filename.indexOf(SEPARATOR_STRING);

			if (separator >= 0) {
				// If the whole string is "**", then blank
				if (filename.length() <= SEPARATOR_STRING_LENGTH) {
					filename = "";
				} else {
					if (separator == 0) {
						filename = filename.substring(SEPARATOR_STRING_LENGTH);
					} else if (separator == filename.length() - SEPARATOR_STRING_LENGTH) {
						filename = filename.substring(0, separator);
					} else {
						filename = filename.substring(0, separator) + filename.substring(separator + SEPARATOR_STRING_LENGTH);
					}
				}
			}

			// Loop continually until we parse the protocol and get a non
			// protocol filename

			while (true) {

				// Check for quick file name indicators
				if (filename.length() > 0) {
					// Runs at the start of every pass, so a value produced by env: is also
					// checked. '<', '>' and '|' become an "ipcio:" name, as does "-p ". No prefix
					// below matches ipcio:, so it falls through to the colon split and becomes
					// protocol "ipcio". "-f " and "-d " are simply dropped.
					switch (filename.charAt(0)) {
					case '<':
					case '>':
					case '|': {
						filename = "ipcio:" + filename.substring(1);
						break;
					}
					case '-': {
						if (filename.startsWith("-p ") || filename.startsWith("-P ")) {
							filename = "ipcio:" + filename.substring(2).trim();
						} else if (filename.startsWith("-f ") || filename.startsWith("-F ") || filename.startsWith("-d ") || filename.startsWith("-D ")) {
							filename = filename.substring(2).trim();
						}
						break;
					}
					}
				}

				String l = filename.toLowerCase();

				// Process based on protocol

				if (l.startsWith("env:")) {
					String envname = filename.substring(4);
					// The lookup result overwrites filename before the test. If the parameter is
					// unset, the variable name itself is used as the file name. The loop then
					// re-parses the result.
					filename = ((filename = RuntimeEnvironment.getGlobalParameter(envname)) != null) ? filename : envname;
					continue;
				}

				if (l.startsWith("line:")) {
					lineSequential = true;
					filename = filename.substring(5);
					continue;
				}

				// ro: and wo: are only stripped; they do not change the open mode.
				if (l.startsWith("ro:")) {
					filename = filename.substring(3);
					continue;
				}

				if (l.startsWith("wo:")) {
					filename = filename.substring(3);
					continue;
				}

				// Layout is NAME, optionally followed by /TITLE. If further slashes follow, the
				// segment after the title is dropped and the rest becomes the directory. For
				// example, "savedialog:rep/Save report/x/C:/out" gives name "rep", title "Save
				// report" and directory "C:/out". The 11 in substring is the length of the prefix.
				// Parse errors leave whatever fields were already set.
				if (l.startsWith("savedialog:")) {
					protocol = "file";
					int i = filename.indexOf('/');
					String dialogFilename = null;
					String dialogTitle = null;
					String dialogDirectory = null;

					// With a /, there's a file name and maybe a title
					// and directory; the file name remembers the choice
					try {
						if (i >= 0) {
							dialogFilename = filename.substring(11, i);
							filename = filename.substring(i + 1);
							i = filename.indexOf('/');
							if (i >= 0) {
								dialogTitle = filename.substring(0, i);
								filename = filename.substring(i + 1);
								i = filename.indexOf('/');
								if (i >= 0) {
									filename = filename.substring(i + 1);
									dialogDirectory = filename;
								}
							} else {
								dialogTitle = filename;
							}
						} else {
							dialogFilename = filename.substring(11);
						}
					} catch (Exception e) {
					}

					// A name already chosen in an earlier dialog is reused without showing the
					// dialog again.
					if (dialogFiles.containsKey(dialogFilename)) {
						filename = dialogFiles.get(dialogFilename);
					} else {
						Frame fileDialogFrame = new Frame("Save File Dialog");
						if (dialogTitle == null) {
							dialogTitle = "Save File...";
						}
						FileDialog fileDialog = new FileDialog(fileDialogFrame, dialogTitle, FileDialog.SAVE);
						fileDialog.setTitle(dialogTitle);
						if (dialogDirectory != null)
							fileDialog.setDirectory(dialogDirectory);
						if (dialogFilename != null)
							fileDialog.setFile(dialogFilename);
						fileDialog.setVisible(true);
						filename = fileDialog.getFile();
						if (filename != null && fileDialog.getDirectory() != null)
							filename = new File(fileDialog.getDirectory(), filename).getPath();
						// A cancelled dialog gives a null file. A placeholder name is stored and
						// false is returned.
						if (filename == null) {
							this.filename = "~default.tmp";
							return false;
						} else {
							fileDialogFrame.dispose();
							fileDialogFrame = null;
							// Names equal to "dynamic" in any case are never remembered, so such
							// dialogs appear every time.
							if (dialogFilename != null && !dialogFilename.equalsIgnoreCase("dynamic")) {
								dialogFiles.put(dialogFilename, filename);
							}
						}
					}

					// ...and exit loop
					break;
				}

				// Both prefixes are 11 characters long and use the same layout as savedialog:, but
				// show a load dialog.
				if (l.startsWith("loaddialog:") || l.startsWith("opendialog:")) {
					protocol = "file";
					int i = filename.indexOf('/');
					String dialogFilename = null;
					String dialogTitle = null;
					String dialogDirectory = null;

					// With a /, there's a file name and maybe a description
					// These can be used to remember a filename
					try {
						if (i >= 0) {
							dialogFilename = filename.substring(11, i);
							filename = filename.substring(i + 1);
							i = filename.indexOf('/');
							if (i >= 0) {
								dialogTitle = filename.substring(0, i);
								filename = filename.substring(i + 1);
								i = filename.indexOf('/');
								if (i >= 0) {
									filename = filename.substring(i + 1);
									dialogDirectory = filename;
								}
							} else {
								dialogTitle = filename;
							}
						} else {
							dialogFilename = filename.substring(11);
						}
					} catch (Exception e) {
					}

					if (dialogFiles.containsKey(dialogFilename)) {
						filename = dialogFiles.get(dialogFilename);
					} else {
						Frame fileDialogFrame = new Frame("Open File Dialog");
						if (dialogTitle == null) {
							dialogTitle = "Open File...";
						}
						FileDialog fileDialog = new FileDialog(fileDialogFrame, dialogTitle, FileDialog.LOAD);
						if (dialogDirectory != null)
							fileDialog.setDirectory(dialogDirectory);
						if (dialogFilename != null)
							fileDialog.setFile(dialogFilename);
						fileDialog.setVisible(true);
						filename = fileDialog.getFile();
						if (filename != null && fileDialog.getDirectory() != null)
							filename = new File(fileDialog.getDirectory(), filename).getPath();
						if (filename == null) {
							this.filename = "~default.tmp";
							return false;
						} else {
							fileDialogFrame.dispose();
							fileDialogFrame = null;
							if (dialogFilename != null && !dialogFilename.equalsIgnoreCase("dynamic")) {
								dialogFiles.put(dialogFilename, filename);
							}
						}
					}

					// ...and exit loop
					break;
				}

				// An explicit file: prefix ends parsing; everything after it is the path, colons
				// included.
				if (l.startsWith("file:")) {
					filename = filename.substring(5);
					protocol = "file";

					// ...and exit loop
					break;
				}

				// The prefix stays in the name. Round-tripping through URL normalizes it, and a
				// parse failure keeps the original text.
				if (l.startsWith("http:")) {

					try {
						URL url = new URL(filename);
						filename = url.toString();
					} catch (Exception e) {
					}

					protocol = "http";

					// ...and exit loop
					break;
				}

				if (l.startsWith("documentbase:")) {
					// Rewritten to a relative http: name and resolved against the document base.
					// The codebase: branch below does the same against the code base.
					filename = "http:" + filename.substring(13);
					try {
						URL url = new URL(Utilities.getDocumentBase(), filename);
						filename = url.toString();
					} catch (Exception e) {
					}
					protocol = "http";

					// ...and exit loop
					break;
				}

				if (l.startsWith("codebase:")) {
					filename = "http:" + filename.substring(9);
					try {
						URL url = new URL(Utilities.getCodeBase(), filename);
						filename = url.toString();
					} catch (Exception e) {
					}

					protocol = "http";

					// ...and exit loop
					break;
				}

				if (l.startsWith("console:")) {
					// Console names get 80-byte records.
					filename = filename.substring(8);
					recordSize = 80;
					protocol = "console";
					break;
				}

				// system:, sys:, sysout:, sysin:, stdout: and stdin: all select the same "system"
				// handler; syserr: has its own.
				if (l.startsWith("system:")) {
					filename = filename.substring(7);
					protocol = "system";
					break;
				}

				if (l.startsWith("sys:")) {
					filename = filename.substring(4);
					protocol = "system";
					break;
				}

				if (l.startsWith("sysout:")) {
					filename = filename.substring(7);
					protocol = "system";
					break;
				}

				if (l.startsWith("sysin:")) {
					filename = filename.substring(6);
					protocol = "system";
					break;
				}

				if (l.startsWith("stdout:")) {
					filename = filename.substring(7);
					protocol = "system";
					break;
				}

				if (l.startsWith("stdin:")) {
					filename = filename.substring(6);
					protocol = "system";
					break;
				}

				if (l.startsWith("syserr:")) {
					filename = filename.substring(7);
					protocol = "syserr";
					break;
				}

				if (l.startsWith("printer:")) {
					// Both printer prefixes use 132-byte line-sequential records and the "printer"
					// handler.
					filename = filename.substring(8);
					recordSize = 132;
					lineSequential = true;
					protocol = "printer";
					break;
				}

				if (l.startsWith("oldprinter:")) {
					filename = filename.substring(11);
					recordSize = 132;
					lineSequential = true;
					protocol = "printer";
					break;
				}

				// copy: and paste: both select the clipboard handler with 256-byte records;
				// socket: and server: below also use 256.
				if (l.startsWith("copy:")) {
					filename = filename.substring(5);
					recordSize = 256;
					protocol = "clipboard";
					break;
				}

				if (l.startsWith("paste:")) {
					filename = filename.substring(6);
					recordSize = 256;
					protocol = "clipboard";
					break;
				}

				if (l.startsWith("socket:")) {
					filename = filename.substring(7);
					recordSize = 256;
					protocol = "socket";
					break;
				}

				if (l.startsWith("server:")) {
					filename = filename.substring(7);
					recordSize = 256;
					protocol = "server";
					break;
				}

				// We have no parseable protocol and exit the loop
				break;
			}
			// Saved before the colon split, so a fallback handler receives the full text back.
			String originalFilename = filename;

			// Calculate default protocol based on leading :

			if (protocol == null) {
				int i = filename.indexOf(':');
				if (i >= 2) {
					protocol = filename.substring(0, i);
					filename = filename.substring(i + 1);
				} else {
					usingDefaultProtocol = true;
					protocol = "file";
				}
			}

			Class<?> functionClass;

			functionClass = findProtocol(protocol);

			// Had a problem, so change to URL handler, which is any
			// protocol with more than the 1 character (1 for prepended
			// drive letter)

			if (functionClass == null) {
				// An unknown multi-letter protocol falls back to the url handler with the full
				// original text; otherwise the file handler is used.
				if (protocol != null && protocol.length() > 1) {
					functionClass = findProtocol("url");
				} else {
					functionClass = findProtocol("file");
				}
				filename = originalFilename;
			}

			if (functionClass == null) {
				return false;
			}

			try {
				// A fresh handler object is created on every successful parse and replaces the
				// previous one.
				handler = (FileProtocol) functionClass.newInstance();
			} catch (Exception e) {
				return false;
			}

			String tempFilename = filename;

			// Special processing for printer
			if (protocol != null && (protocol.equalsIgnoreCase("printer") || protocol.equalsIgnoreCase("oldprinter"))) {
				if (tempFilename != null) {
					String ucase = tempFilename.toUpperCase();
					// Append COLS= and ROWS= when not given
					if (ucase.indexOf("COLS=") == -1 && getColumns() > 1) {
						tempFilename = tempFilename + "/COLS=" + getColumns();
					}
					if (ucase.indexOf("ROWS=") == -1 && getPageLength() > 1) {
						tempFilename = tempFilename + "/ROWS=" + getPageLength();
					}
				} else {
					tempFilename = "";
				}
			}

			// The stored name includes any printer suffixes, exactly as passed to init.
			this.filename = tempFilename;
			if (!handler.init(tempFilename, lineSequential))
				return false;
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	public final void setLineSequential(boolean state) {
		// Also pushed to an existing handler so the change applies to an already parsed file.
		lineSequential = state;
		if (handler != null) {
			handler.setLineSequential(state);
		}
		return;
	}

	public final String getFilename() {
		return filename;
	}

	public final boolean isNewFile() {
		return newFile;
	}

	/**
	 * Requests every access the handler supports: bit 1 for read and bit 2 for write, so a
	 * read-write handler is opened with mode 3.
	 */
	public final int open() {
		int mode = 0x00;

		if (handler.isReadable()) {
			mode = 1;
		}
		if (handler.isWritable()) {
			mode |= 2;
		}

		// Open with the modes the handler supports

		return open(mode);
	}

	/**
	 * -91 is returned when the name cannot be resolved to a handler.
	 */
	public final int open(String filename) {
		if (setFilename(filename)) {
			return open();
		} else {
			return -91;
		}
	}

	public final int open(String filename, int mode) {
		if (setFilename(filename)) {
			return open(mode);
		} else {
			return -91;
		}
	}

	public final int open(int mode) {

		// Bit 0x800 enables the lock calls and lets inner_open proceed even if the handler is
		// already open.
		multi = ((mode & 0x800) != 0);

		// If we are an applet and we opened a default protocol
		// Then we refer back to the server to see if we can
		// alter/redo the filename

		if (usingDefaultProtocol && Utilities.isApplet()) {
			// Cleared before the re-parse and again afterwards, because the re-parse can set it
			// again. For example, "data" becomes "host:data:6584". Its prefix is not a handler
			// name, so the url handler gets the whole text.
			usingDefaultProtocol = false;

			try {
				URL docBase = Utilities.getDocumentBase();
				String docBaseString = null;
				if (docBase != null)
					docBaseString = docBase.getHost();
				if (docBaseString == null)
					docBaseString = "127.0.0.1";
				filename = docBaseString + ":" + filename + ":6584";
				setFilename(filename);
			} catch (Exception e) {
				filename = "127.0.0.1:default";
				setFilename(filename);
			}
			usingDefaultProtocol = false;
		}

		int returnCode;

		// Mode bit 4 also requests write access

		if ((mode & 4) != 0) {
			// Bit 4 implies write access; for example, mode 4 becomes 6.
			mode |= 2;
			returnCode = inner_open(mode);
		} else {
			returnCode = inner_open(mode);
		}

		return returnCode;
	}

	/**
	 * Resets the page count and read/write flags, then checks in order. A missing handler gives
	 * -5, an already open handler without bit 0x800 gives -41, a locked object gives -38, and an
	 * unsupported read or write bit gives -37. A handler result of -8 or 0 becomes success, which
	 * is -7 when bit 0x20 is set. A positive handler result marks a new file and is negated, so 35
	 * becomes -35.
	 */
	public final int inner_open(int mode) {
		int error_ok = 0;
		pages = 0;
		readError = false;
		justRead = false;
		newFile = false;

		if (handler == null) {
			return -5;
		}

		updateLinageVariables();

		if ((mode & 0x800) == 0 && handler.isOpen()) {
			return -41;
		}

		if (lock)
			return -38;

		// Check the handler's capabilities against the requested mode

		if ((mode & 1) != 0 && !handler.isReadable()) {
			return -37;
		}

		if ((mode & 2) != 0 && !handler.isWritable()) {
			return -37;
		}

		// With mode bit 0x20 a successful open reports -7

		if ((mode & 0x20) != 0) {
			error_ok = -7;
		}

		// The line counter restarts at the top of a page before the handler opens.
		resetLines();
		int returnCode = handler.open(mode);
		if (returnCode > 0) {
			newFile = true;
			returnCode = -returnCode; // A positive code means the file was created
		}
		if (returnCode == -8) {
			newFile = true;
			returnCode = error_ok;
		}
		if (returnCode == 0) {
			returnCode = error_ok;
		}

		return returnCode;
	}

	public final int close() {
		return close(0);
	}

	/**
	 * -5 without a handler, -42 if not open. Bit 0x20 returns -7 without closing. Bit 0x10 locks
	 * this object against later opens, then closes.
	 */
	public final int close(int mode) {

		if (handler == null) {
			return -5;
		}

		if (!handler.isOpen()) {
			return -42;
		}

		if ((mode & 0x20) != 0) {
			return -7;
		}

		if ((mode & 0x10) != 0) {
			lock = true;
		}

		return handler.close(mode);
	}

	public final int seekRecord(int position) {
		// Byte offset is record number times record size; record 3 of 80-byte records seeks to
		// 240.
		return seek(position * recordSize);
	}

	public final int seek(int position) {
		if (handler == null) {
			return -5;
		}
		return handler.seek(position);
	}

	public final int seek(long position) {
		if (handler == null) {
			return -5;
		}
		return handler.seek(position);
	}

	public final long length() {
		if (handler == null) {
			// -5 is returned as a status in place of a length when no handler exists.
			return -5L;
		}
		return handler.length();
	}

	public final long getFilePointer() {
		if (handler == null) {
			return -5L;
		}
		return handler.getFilePointer();
	}

	public final void clearReadError() {
		readError = false;
	}

	public final byte[] read() {
		// Passes length 0, which read expands to the whole buffer. null is returned when the
		// handler reports a negative code.
		byte[] data = new byte[recordSize];
		int result = read(data, 0, 0);
		if (result < 0) {
			data = null;
		}
		return data;
	}

	public final int read(byte[] data) {
		return read(data, 0, data.length);
	}

	public final int read(byte[] data, int offset) {
		return read(data, offset, data.length - offset);
	}

	public final int read(byte[] data, int offset, int length) {
		return read(data, offset, length, false);
	}

	public final int read(byte[] data, int offset, int length, boolean lowlevel) {

		int returnCode;

		// Zero or negative length means the rest of the buffer from the offset.
		if (length <= 0) {
			length = data.length - offset;
		}

		if (readError) {
			justRead = false;
			return -46;
		}

		// lowlevel skips the readable check; a failed check sets the sticky error flag.
		if (!lowlevel && !handler.isReadable()) {
			readError = true;
			justRead = false;
			return -47;
		}

		returnCode = handler.read(data, offset, length);

		if (returnCode >= 0) {
			// Decode from Character Data Set
			if (dataCharset != null && (Variable.memoryCharset != null) && (Variable.memoryCharset != dataCharset)) {
				byte[] tmp = new String(data, dataCharset).getBytes(Variable.memoryCharset);
				if (tmp.length != data.length && LogSetup.IS_LOGGING) {
					LogSetup.LOGGER.warning("Error: Encoding/Decoding error when reading file data, -Dfile.encoding=" + dataCharset.toString() + " and -DBE="
							+ Variable.memoryCharset.toString() + " must both be single byte charsets");
				}
				System.arraycopy(tmp, 0, data, 0, tmp.length);
			}

			readError = false;
			justRead = true;
		} else {
			readError = true;
			justRead = false;
		}

		return (returnCode);
	}
	
	/**
	 * Zero writes a bare carriage return; n writes n separators, so 3 lines with CR LF is 6 bytes.
	 * Both go through writeNoControl, so line counting and margins apply.
	 */
	public final int advance(int lines) {
		if (lines == 0) {
			return writeNoControl(carriageReturn, 0, 1);
		}
		else {
			int bufferLength = lineSeparatorLength * lines;
			byte[] buffer = new byte[bufferLength];
			for (int group = 0; group < bufferLength; group += lineSeparatorLength) {
				for(int part = 0; part < lineSeparatorLength; part++) {
					buffer[group + part] = lineSeparatorBytes[part];
				}
			}
			return writeNoControl(buffer, 0, bufferLength);			
		}
	}
	
	

	public final int write(byte[] data) {
		return write(data, 0, data.length);
	}

	public final int write(byte[] data, int offset) {
		return write(data, offset, data.length - offset);
	}

	/**
	 * Null data writes nothing and returns 0. A negative length means the rest of the buffer, and
	 * a negative offset becomes 0 after the length is computed. When tracking, overflow found by
	 * any line advance makes -9 the success code returned after a successful handler write.
	 */
	public final int write(byte[] data, int offset, int length) {
		if (data == null)
			return 0;
		
		int returnCode = 0;

		if (length < 0) {
			length = data.length - offset;
		}

		if (offset < 0) {
			offset = 0;
		}

		justRead = false;

		int WRITE_ERROR_OK = 0;

		if (trackStats) {

			// Write top lines if using lineSequential
			if (getLines() == 1) {
				// On the first line of a page, line-sequential files get top-margin separators
				// prepended to a copy of the data. Other files only advance the counter. With top
				// 3 and CR LF, 6 bytes are prepended; the scan below then counts their 3 line
				// feeds.
				int deficit = getTop();
				if (lineSequential) {
					// Make a copy of the array to write the lines
					int topLinesSize = deficit * lineSeparatorLength;
					byte[] topArray = new byte[topLinesSize + length];

					// Place line separators
					for (int i = 0; i < deficit; i++)
						for (int j = 0; j < lineSeparatorLength; j++) {
							topArray[i * lineSeparatorLength + j] = lineSeparatorBytes[j];
						}

					// Place data
					System.arraycopy(data, offset, topArray, topLinesSize, length);

					// Reference to new array
					data = topArray;
					offset = 0;
					length += topLinesSize;
				} else if (advanceLines(deficit)) {
					WRITE_ERROR_OK = -9;
				}
			}

			// Write bottom lines if using lineSequential
			if (getLines() == getPageLength() - getBottom()) {
				int deficit = getBottom();
				if (lineSequential) {
					// Make a copy of the array to write the lines
					int bottomLinesSize = deficit * lineSeparatorLength;
					byte[] botArray = new byte[bottomLinesSize + length];

					// Place line separators after the data
					for (int i = 0; i < deficit; i++)
						for (int j = 0; j < lineSeparatorLength; j++)
							botArray[length + i * lineSeparatorLength + j] = lineSeparatorBytes[j];

					// Place data
					System.arraycopy(data, offset, botArray, 0, length);

					// Reference to new array
					data = botArray;
					offset = 0;
					length += bottomLinesSize;
				} else if (advanceLines(deficit)) {
					WRITE_ERROR_OK = -9;
				}
			}

			int checkCols = getColumns();

			cols = 0;
			// CR resets the column, LF advances a line, and other bytes count columns, wrapping
			// after getColumns bytes. For example, a 140-byte record without newlines at 132
			// columns wraps once, at byte 133.
			for (int i = 0; i < length; i++) {
				switch (data[offset + i]) {
				case '\r': {
					cols = 0;
					break;
				}
				case '\n': {
					cols = 0;
					if (advanceLines()) {
						WRITE_ERROR_OK = -9;
					}
					break;
				}
				default: {
					cols++;
					if (cols > checkCols) {
						cols = 0;
						if (advanceLines()) {
							WRITE_ERROR_OK = -9;
						}
					}
					break;
				}
				}
			}
		}

		if (length == 0)
			return WRITE_ERROR_OK;

		// Encode to Character Data Set
		if (dataCharset != null && (Variable.memoryCharset != null) && (Variable.memoryCharset != dataCharset)) {
			// Encodes the whole array; offset and length are kept as computed above.
			byte[] tmp = new String(data, Variable.memoryCharset).getBytes(dataCharset);
			if (tmp.length != data.length && LogSetup.IS_LOGGING) {
				LogSetup.LOGGER.warning("Error: Encoding/Decoding error when writing file data, -Dfile.encoding=" + dataCharset.toString() + " and -DBE=" + Variable.memoryCharset.toString()
						+ " must both be single byte charsets");
			}
			data = tmp;
		}

		returnCode = handler.write(data, offset, length);

		// A plain success from the handler is replaced by the pending code, so page overflow
		// surfaces as -9.
		if (returnCode == 0) {
			returnCode = WRITE_ERROR_OK;
		}

		if (trackStats && returnCode == WRITE_ERROR_OK) {
			// Write bottom lines if using lineSequential
			if (getLines() == getPageLength() - getBottom()) {
				int deficit = getBottom();
				if (lineSequential) {
					writeNoControl(emptyBytes, 0, 0);
				} else if (advanceLines(deficit)) {
					WRITE_ERROR_OK = -9;
				}
			}
		}

		return returnCode;
	}
	
	public final int writeNoControl(byte[] data) {
		return writeNoControl(data, 0, data.length);
	}

	public final int writeNoControl(byte[] data, int offset) {
		return writeNoControl(data, offset, data.length - offset);
	}

	/**
	 * Applies the same margin insertion, line and column counting and overflow code as write. It
	 * also serves advance and the bottom-margin flush from write with an empty buffer. Charset
	 * differences are transcoded here without the length warning.
	 */
	public final int writeNoControl(byte[] data, int offset, int length) {
		if (data == null)
			return 0;
		
		int returnCode = 0;

		if (length < 0) {
			length = data.length - offset;
		}

		if (offset < 0) {
			offset = 0;
		}

		justRead = false;
		int WRITE_ERROR_OK = 0;

		if (trackStats) {

			// Write top lines if using lineSequential
			if (getLines() == 1) {
				int deficit = getTop();
				if (lineSequential) {
					// Make a copy of the array to write the lines
					int topLinesSize = deficit * lineSeparatorLength;
					byte[] topArray = new byte[topLinesSize + length];

					// Place line separators
					for (int i = 0; i < deficit; i++)
						for (int j = 0; j < lineSeparatorLength; j++) {
							topArray[i * lineSeparatorLength + j] = lineSeparatorBytes[j];
						}

					// Place data
					System.arraycopy(data, offset, topArray, topLinesSize, length);

					// Reference to new array
					data = topArray;
					offset = 0;
					length += topLinesSize;
				} else if (advanceLines(deficit)) {
					WRITE_ERROR_OK = -9;
				}
			}

			// Write bottom lines if using lineSequential
			if (getLines() == getPageLength() - getBottom()) {
				int deficit = getBottom();
				if (lineSequential) {
					// Make a copy of the array to write the lines
					int bottomLinesSize = deficit * lineSeparatorLength;
					byte[] botArray = new byte[bottomLinesSize + length];

					// Place line separators after the data
					for (int i = 0; i < deficit; i++)
						for (int j = 0; j < lineSeparatorLength; j++)
							botArray[length + i * lineSeparatorLength + j] = lineSeparatorBytes[j];

					// Place data
					System.arraycopy(data, offset, botArray, 0, length);

					// Reference to new array
					data = botArray;
					offset = 0;
					length += bottomLinesSize;
				} else if (advanceLines(deficit)) {
					WRITE_ERROR_OK = -9;
				}
			}

			int checkCols = getColumns();

			cols = 0;
			for (int i = 0; i < length; i++) {
				switch (data[offset + i]) {
				case '\r': {
					cols = 0;
					break;
				}
				case '\n': {
					cols = 0;
					if (advanceLines()) {
						WRITE_ERROR_OK = -9;
					}
					break;
				}
				default: {
					cols++;
					if (cols > checkCols) {
						cols = 0;
						if (advanceLines()) {
							WRITE_ERROR_OK = -9;
						}
					}
					break;
				}
				}
			}
		}

		if (length == 0)
			return WRITE_ERROR_OK;

		// Encode to Character Data Set
		if (dataCharset != null && (Variable.memoryCharset != null) && (Variable.memoryCharset != dataCharset)) {
			data = new String(data, Variable.memoryCharset).getBytes(dataCharset);
		}

		returnCode = handler.write(data, offset, length);

		if (returnCode == 0) {
			returnCode = WRITE_ERROR_OK;
		}

		if (trackStats && returnCode == WRITE_ERROR_OK) {

			// Write bottom lines if using lineSequential
			int deficit = getBottom();
			if (getLines() == getPageLength() - deficit) {
				if (lineSequential) {
					writeNoControl(emptyBytes, 0, 0);
				} else if (advanceLines(deficit)) {
					WRITE_ERROR_OK = -9;
				}
			}
		}

		return returnCode;
	}

	/**
	 * Lowercases the name, then checks the static registry. Otherwise it loads the class
	 * com.welbenex.ecs.exec.fileprotocol.<name>, so "Printer" loads fileprotocol.printer. Loaded
	 * classes are cached for all instances. A failed load returns null and is retried on the next
	 * call, since nothing is cached for it.
	 */
	private final Class<?> findProtocol(String protocol) {

		protocol = protocol.toLowerCase();

		try {
			Class<?> registered = protocolRegistry.get(protocol);
			if (registered != null) {
				return registered;
			}
		} catch (Exception e) {
		}

		try {
			Class<?> cls = Class.forName("com.welbenex.ecs.exec.fileprotocol." + protocol);

			if (cls == null)
				return null;
			protocolRegistry.put(protocol, cls);

			return cls;

		} catch (Exception e) {
		}

		return null;

	}

	/**
	 * Without bit 0x800 at open, every lock and unlock call below reports success (0 or true)
	 * without contacting the handler.
	 */
	public final int readLock(long offset, int length) {
		if (multi) {
			return handler.readLock(offset, length);
		} else {
			return 0;
		}
	}

	public final boolean readUnlock(long offset, int length) {
		if (multi) {
			return handler.readUnlock(offset, length);
		} else {
			return true;
		}
	}

	public final boolean readUnlock(int handle) {
		if (multi) {
			return handler.readUnlock(handle);
		} else {
			return true;
		}
	}

	public final int writeLock(long offset, int length) {
		if (multi) {
			return handler.writeLock(offset, length);
		} else {
			return 0;
		}
	}

	public final boolean writeUnlock(long offset, int length) {
		if (multi) {
			return handler.writeUnlock(offset, length);
		} else {
			return true;
		}
	}

	public final boolean writeUnlock(int handle) {
		if (multi) {
			return handler.writeUnlock(handle);
		} else {
			return true;
		}
	}

	/**
	 * Returns null when no handler exists; otherwise whatever object the handler exposes.
	 */
	public final Object getObject() {
		if (handler != null)
			return handler.getObject();
		else
			return null;
	}

	public final static void unlockAll() {
	}

	public final void flush() {
		if (handler != null)
			handler.flush();
	}

	public final void setBlockSize(int n) {
		if (handler != null)
			handler.setBlockSize(n);

	}
	
	/**
	 * null or an invalid or unsupported name clears the data charset, which turns transcoding off.
	 * A valid charset other than the default also sets the memory charset to the default if none
	 * is set yet, so reads and writes then transcode between the two.
	 */
	public final void setCharset (String charsetName) {
		if (charsetName == null) {
			dataCharset = null;
		}
		else {
			try {
				dataCharset = Charset.forName(charsetName);
				if (dataCharset != defaultDataCharset && Variable.memoryCharset == null) {
					Variable.memoryCharset = defaultDataCharset;
				}
			}
			catch (IllegalCharsetNameException e){
				dataCharset = null;
			}
			catch (IllegalArgumentException e){
				dataCharset = null;
			}
		}
	}
	
	/**
	 * null means no data charset is set and no transcoding happens.
	 */
	public final Charset getCharset () {
		return dataCharset;
	}
}
