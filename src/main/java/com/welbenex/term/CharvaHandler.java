/*
 * Keeps a character grid and a matching attribute grid for a text console, draws the changed lines
 * through a GUITerm, and reads keyboard input for line editing. Output calls such as print,
 * putChar and the clear methods write into buffer and attrBuffer and flag rows in lineChanged;
 * refresh then pushes the flagged rows, or every row after forceRefresh, to gfx. AWT key events
 * pass through keyListener into a circular keyboard queue, where getChar and both getString forms
 * block in waitFor until notifyOf wakes them or forcedTimeout is set. Registered ActionListeners
 * receive plain text commands such as "SCROLL +16", "CLRTOEOL 5,3" and "MOUSE_RELEASED 12, 3". The
 * five-argument constructor must finish first, because it builds the buffers, gfx and the key
 * queue that every other method uses.
 */
package com.welbenex.term;

import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Menu;
import java.awt.PopupMenu;
import java.awt.PrintJob;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Implements ScreenHandler on top of a GUITerm; it listens for focus loss to end pending input and
 * for mouse releases to report clicked cells.
 */
public class CharvaHandler implements ScreenHandler, FocusListener, MouseListener {
	public static boolean debugMode = false;
	public static final int DEFAULT_LINES = 25;
	public static final int DEFAULT_COLUMNS = 80;
	public static void debug(String text) {
		System.out.println("CharvaHandler: " + text);
	}

	private char buffer[][] = null;
	/**
	 * Each cell holds curAttributes ANDed with mask at the moment the character was written.
	 */
	private int attrBuffer[][] = null;
	/**
	 * Set by every write to a row and cleared by innerRefresh once that row has been sent to gfx.
	 */
	private boolean lineChanged[] = null;
	/**
	 * All zeros, one per column; copied over an attribute row to reset it.
	 */
	private int clearBuffer[] = null;
	/**
	 * One space per column; copied into rows to blank them, and inner_clrtoeol takes a substring
	 * of it as its run of blanks.
	 */
	public char blankColumn[] = null;
	/**
	 * When false, output that would move below the last line stops at the last line instead of
	 * calling scroll().
	 */
	private boolean scroll = true;
	/**
	 * When true, output that reaches the right edge stops instead of wrapping to the next line.
	 */
	private boolean clip = false;
	private int lines = DEFAULT_LINES;
	private int columns = DEFAULT_COLUMNS;
	private int cursorx = 0;
	private int cursory = 0;
	/**
	 * Attribute value stamped into cells; it includes the color fields built by setAttributes.
	 */
	private int curAttributes = 0;
	/**
	 * Raw attr passed to setAttributes, without color bits; getAttributes returns it so setFG and
	 * setBG keep the other attributes.
	 */
	private int realAttr = 0;
	/**
	 * -1 means no color has been set yet, and setAttributes then adds no color field.
	 */
	private int realFG = -1;
	private int realBG = -1;

	public GUITerm gfx = null;

	/**
	 * A color index 0..15 shifted by fgShift lands inside fgColorMask, e.g. 5 << 14 = 0x14000;
	 * shifted by bgShift it lands in bgColorMask, e.g. 5 << 18 = 0x140000. colorMask is the OR of
	 * both fields and both set bits: 0x3C000 | 0x3C0000 | 0x400000 | 0x800000 = 0xFFC000.
	 */
	public static final int fgShift = 14;
	public static final int bgShift = 18;
	public static final int fgColorMask = 0x3C000;
	public static final int bgColorMask = 0x3C0000;
	public static final int bgColorSetMask = 0x400000;
	public static final int fgColorSetMask = 0x800000;
	public static final int colorMask = 0xFFC000;
	/**
	 * Applied to curAttributes before it is stored in attrBuffer or sent to gfx by innerRefresh.
	 */
	private static final int mask = 0x51fffcbc;

	/**
	* Constructor, creates a console of default size (25 lines, 80 columns).
	**/
	public CharvaHandler() throws Throwable {
		// Green text on black.
		this("Console", Color.green, Color.black, DEFAULT_LINES, DEFAULT_COLUMNS);
	}

	/**
	* Constructor, creates a console of default size (25 lines, 80 columns).
	**/
	public CharvaHandler(String title) throws Throwable {
		this(title, Color.green, Color.black, DEFAULT_LINES, DEFAULT_COLUMNS);
	}


	public CharvaHandler(String title, Color fg, Color bg) throws Throwable {
		this(title, fg, bg, DEFAULT_LINES, DEFAULT_COLUMNS);
	}


	/**
	 * Buffers are built before anything else because clearScreen and the GUITerm size depend on
	 * lines and columns.
	 */
	public CharvaHandler(String title, Color fg, Color bg, int lines, int columns) throws Throwable {
		if (debugMode) { debug("Called CharvaHandler(), lines="+lines); }

		// first create buffer and blank buffer

		this.lines = lines;
		this.columns = columns;
		// New arrays start zeroed, so attrBuffer begins with no attributes and lineChanged with no
		// rows flagged.
		buffer = new char[lines][columns];
		attrBuffer = new int[lines][columns];
		lineChanged = new boolean[lines];
		clearBuffer = new int[columns];

		blankColumn = new char[columns];
		for (int i=0; i<columns; i++) {
			blankColumn[i] = ' ';
		}

		if (debugMode) { debug("lines="+lines); }

		// Only the characters need blanking here; the attribute rows are already zero.
		clearScreen(buffer);

		// get font size

		String region = null;
		String language = null;
		try {
			// Lookup failures for region or language are swallowed and replaced with "US" and
			// "en".
			region = Utilities.getParameter("user.region");
		} catch (Exception e) {}
		if (region == null) region = "US";
		try {
			language = Utilities.getParameter("user.language");
		} catch (Exception e) {}
		if (language == null) language = "en";
		// Font size is looked up from the most specific key to the least: for language "en" and
		// region "US" it tries console_font_size_en_US, then console_font_size_en, then
		// console_font_size, and uses 12 if none is set.
		String curFontSizeString = Utilities.getParameter("console_font_size_"+language+"_"+region);
		if (curFontSizeString == null) curFontSizeString = Utilities.getParameter("console_font_size_"+language);
		if (curFontSizeString == null) curFontSizeString = Utilities.getParameter("console_font_size");
		if (curFontSizeString == null) {
			curFontSize = 12;
		} else {
			try {
				// A value that fails to parse also falls back to 12.
				curFontSize = Utilities.parseInt(curFontSizeString);
			} catch (Exception e) {
				// ignore and use defaults
				curFontSize = 12;
			}
		}

		// try and create the screen with proper size font

		gfx = new GUITerm(curFontSize, lines, columns, fg, bg);

		if (debugMode) { debug("gfx="+gfx); }

		// The queue has 128 slots, but putKey always leaves one empty, so at most 127 keys can
		// wait.
		Keyboard = new keyboard(128);
		keyListener myKeyListener = new keyListener(Keyboard);
		// Keys are read from the GUITerm's panel, so input only arrives while that panel has
		// focus.
		getPanelForWindow().addKeyListener(myKeyListener);

		// Registered so that a permanent focus loss ends any getString in progress through
		// focusLost.
		getPanelForWindow().addFocusListener(this);
	}

	/**
	 * Reset at the start of each getString call and set by any edit made during it.
	 */
	public boolean isDataModified() { return dataModified; }

	public int getCellWidth() { return gfx.getCellWidth(); }
	public void setCellWidth(int val) { gfx.setCellWidth(val); }

	public int getCellHeight() { return gfx.getCellHeight(); }
	public void setCellHeight(int val) { gfx.setCellHeight(val); }


	public Container getPanelForWindow() {
		return gfx.getPanelForWindow();
	}

	/**
	 * Created on the first addActionListener and set back to null by removeAllActionListeners.
	 */
	private Vector<ActionListener> actionListeners = null;
	/**
	 * Set by forceRefresh and cleared at the end of the next innerRefresh.
	 */
	private boolean force;

	/**
	 * Listeners run on the calling thread, in the order they were added, while the list's lock is
	 * held.
	 */
	private void fireActionEvent(ActionEvent e) {
		if (debugMode) { debug("Called fireActionEvent("+e+")"); }
		if (actionListeners != null) {
			if (debugMode) { debug("synchronized on actionListeners"); }
			synchronized(actionListeners) {
				for (int i=0; i<actionListeners.size(); i++) {
					ActionListener l = actionListeners.elementAt(i);
					if (debugMode) { debug("l="+l); }
					l.actionPerformed(e);
				}
			}
		}
	}

	/**
	 * Null listeners and listeners already in the list are ignored, so each listener is called at
	 * most once per event.
	 */
	public void addActionListener(ActionListener l) {
		if (l == null) return;
		if (actionListeners == null) {
			actionListeners = new Vector<ActionListener>();
		}
		synchronized(actionListeners) {
			if (!actionListeners.contains(l)) {
				actionListeners.addElement(l);
			}
		}
	}

	public void removeActionListener(ActionListener l) {
		if ((l == null)||(actionListeners == null)) return;
		synchronized(actionListeners) {
			if (!actionListeners.contains(l)) {
				return;
			}
			actionListeners.removeElement(l);
		}
	}

	/**
	 * Drops the list itself so that later fireActionEvent calls do nothing until a listener is
	 * added again.
	 */
	private void removeAllActionListeners() {
		if (actionListeners == null) return;
		synchronized(actionListeners) {
			actionListeners.removeAllElements();
			actionListeners = null;
		}
	}


	/**
	 * Blanks only the characters of the given grid; attributes and lineChanged are left as they
	 * are.
	 */
	private void clearScreen(char s[][]) {
		for (int l=0; l<lines; l++) {
			System.arraycopy(blankColumn, 0, s[l], 0, columns);
		}
	}


	/**
	* This function allows the program importing this class to permanently close this screen.
	**/
	public void end()
	{
		// Clears userClosed, which starts as true, before shutting down gfx and dropping all
		// action listeners.
		userClosed=false;
		gfx.end();
		removeAllActionListeners();
	}


	/**
	* Forces a complete screen refresh of all cells.
	**/
	public void forceRefresh() {
		// Nothing is drawn here; the next refresh, setFont, setFontSize or setScreenResolution
		// redraws every line.
		force = true;
	}


	/**
	* Refreshes all lines that have changed.
	**/
	public boolean refresh()
	{
		// Copies changed rows into gfx first, then lets gfx refresh its display.
		boolean r = innerRefresh();
		gfx.refresh();
		return r;
	}

	private boolean innerRefresh()
	{
		// refresh text, line by line
		for (int l=0; l<lines; l++) {
			// In forced mode every row is sent, and each flag is still cleared so the row is not
			// sent twice.
			if (force) {
				lineChanged[l] = false;
				gfx.printGUI(0, l, buffer[l], attrBuffer[l]);
			} else if (lineChanged[l]) {
				lineChanged[l] = false;
				gfx.printGUI(0, l, buffer[l], attrBuffer[l]);
			}
		}

		// The cursor is placed only after all rows are drawn.
		gfx.setCursor(cursorx, cursory);

		force = false;

		gfx.setAttributes(curAttributes & mask);
		return true;
	}


	/**
	* Moves the current cursor position to a new location.
	**/
	public boolean move(int line, int column)
	{
		if (debugMode) { debug("Called move("+line+", "+column+")"); debug("lines="+lines+", columns="+columns); }
		// Rejects any position outside the grid and leaves the cursor where it was; with 25 lines,
		// move(25, 0) returns false.
		if ((line >= lines)||(column >= columns)||(line < 0)||(column < 0)) {
			return false;
		}
		cursorx = column;
		cursory = line;
		return true;
	}

	/**
	* scroll the screen.
	**/
	public void scroll() {
		// reuse the first line's buffers,
		// shift all other lines up by one,
		// and put the reused buffers blanked at the bottom.

		while (paused) {
			// Spins while the Pause key has set paused; the next ordinary key press clears it in
			// keyListener.
			Thread.yield();
		}

		// Scrolling rotates row arrays instead of copying cells: with rows A, B, C the result is
		// B, C, A, with A blanked for reuse at the bottom. Every row is flagged because each line
		// index now holds different content.
		char[] firstBufferLine = buffer[0];
		int[] firstAttrBufferLine = attrBuffer[0];
		int last;
		int l = 1;
		for (; l<lines; l++) {
			last = l-1;
			buffer[last] = buffer[l];
			attrBuffer[last] = attrBuffer[l];
			lineChanged[last] = true;
		}

		last = l-1;
		buffer[last] = firstBufferLine;
		attrBuffer[last] = firstAttrBufferLine;
		lineChanged[last] = true;

		// Blanks both the characters and the attributes of the recycled bottom row.
		System.arraycopy(blankColumn, 0, buffer[last], 0, columns);
		System.arraycopy(clearBuffer, 0, attrBuffer[last], 0, columns);

		if (gfx != null) {
			// The event reports the scrolled distance in cell height, e.g. "SCROLL +16" for
			// 16-pixel cells.
			int amount = getCellHeight();

			fireActionEvent(new ActionEvent(this, 0, "SCROLL +"+amount));
		}
	}

	public static final boolean isPrintable(char ch) {
		return ((ch >= 32) && !(ch == 127) && !(ch == 65535));
	}


	/**
	 * Writes one character at the cursor without moving it; callers such as cursorforward do the
	 * advancing. Returns false if the cursor lies outside the grid.
	 */
	private boolean putChar(char ch)
	{
		if (cursory >= lines) return false;
		if (cursorx >= columns) return false;
		if (debugMode) { debug("Called putChar("+ch+"), cursorx="+cursorx+", current char at position="+buffer[cursory][cursorx]); }

		if (!isPrintable(ch)) {
			ch = ' ';
		}

		buffer[cursory][cursorx] = ch;
		attrBuffer[cursory][cursorx] = (curAttributes & mask);

		// mark or clear the continuation cell of a double width character

		int cursorPlusOne = cursorx + 1;
		if (cursorPlusOne < columns) {
			int numCells = gfx.getCharCellsOccupied(ch);
			if (debugMode) { debug("numCells="+numCells); }
			if (numCells > 1) {
				buffer[cursory][cursorPlusOne] = '\uffff';
				attrBuffer[cursory][cursorPlusOne] = (curAttributes & mask);
			} else if (buffer[cursory][cursorPlusOne] == '\uffff') {
				buffer[cursory][cursorPlusOne] = ' ';
				attrBuffer[cursory][cursorPlusOne] = (curAttributes & mask);
			}
		}

		lineChanged[cursory] = true;
		return true;
	}


	/**
	* Prints string str at the current cursor position
	**/
	public boolean print(String text)
	{
		// Characters are written straight into the row arrays with cached row references, which is
		// faster than calling putChar for each one.
		if (debugMode) { debug("Called print("+text+"), curAttributes="+curAttributes); }
		if (text == null) return false;
		int len = text.length();
		char[] curBuffer = null;
		int curAttrBuffer[] = null;
		boolean lineHasChanged = false;
		char myChar;
		int curAttrAndMask = curAttributes & mask;

loop:
		for (int i=0; i<len; i++) {
			myChar = text.charAt(i);
			// Bell, tab, newline, form feed and carriage return are acted on; any other control
			// character is printed as a space.
			if ((myChar < 32)||(myChar == 127)||(myChar == 65535)) {
				// bell, tab, newline, ffwd
				if (myChar == 7) {
					// it really is a bell.
					beep();
					continue loop;
				} else if (myChar == 9) {
					// horizontal tab, up to 8 blanks; stops at the end of the line
					for (int tabStop = 0; tabStop < 8; tabStop++) {
						if (cursorx >= columns) {
							if (clip) {
								cursorx = columns-1;
								return true;
							}
							cursorx = 0;
							cursory++;
							// Clearing lineHasChanged makes the next character reload the row
							// references for the new line.
							lineHasChanged = false;
							continue loop;
						}
						if (cursory >= lines) {
							if (!scroll) {
								cursory = lines-1;
								return true;
							}
							cursory = lines-1;
							scroll();
						}
						lineHasChanged = true;
						lineChanged[cursory] = true;
						curBuffer = buffer[cursory];
						curAttrBuffer = attrBuffer[cursory];
						curBuffer[cursorx] = ' ';
						curAttrBuffer[cursorx++] = curAttrAndMask;
					}
					continue loop;
				} else if (myChar == '\n') {
					// Newline moves down only and keeps the column, so text after "ab\ncd" starts
					// at column 2 of the next line.
					cursory++;
					lineHasChanged = false;
					if (cursory >= lines) {
						if (!scroll) {
							cursory = lines-1;
							return true;
						}
						cursory = lines-1;
						scroll();
					}
					continue loop;
				} else if (myChar == 12) {
					// form feed
					lineHasChanged = false;
					for (int lineIndex=0; lineIndex < lines; lineIndex++) {
						cursory++;
						if (cursory >= lines) {
							if (!scroll) {
								cursory = lines-1;
								return true;
							}
							cursory = lines-1;
							scroll();
						}
					}
					cursorx = 0;
					continue loop;
				} else if (myChar == '\r') {
					cursorx = 0;
					continue loop;
				}
				myChar = ' ';
			}

			// Wrapping is deferred: after exactly 80 characters on an 80-column line the cursor
			// rests at column 80, and it only moves to the next line when another character
			// arrives.
			if (cursorx >= columns) {
				if (clip) {
					cursorx = columns-1;
					return true; // move outta town
				}
				cursorx = 0;
				cursory++;
				lineHasChanged = false;
			}
			if (cursory >= lines) {
				if (!scroll) {
					cursory = lines-1;
					return true; // move outta town
				}
				cursory = lines-1;

				// scroll() swaps the row arrays, so the cached row references must be reloaded.
				lineHasChanged = false;
				scroll();
			}
			// Row references are fetched once per line and reused until a wrap, newline or scroll
			// invalidates them.
			if (!lineHasChanged) {
				lineHasChanged = true;
				lineChanged[cursory] = true;
				curBuffer = buffer[cursory];
				curAttrBuffer = attrBuffer[cursory];
			}

			curBuffer[cursorx] = myChar;
			curAttrBuffer[cursorx] = curAttrAndMask;
			cursorx++;
			// In this path a wide character also advances the cursor past its continuation cell,
			// unlike putChar.
			int numCells = gfx.getCharCellsOccupied(myChar);
			if (numCells > 1) {
				if (cursorx < columns) {
					curBuffer[cursorx] = '\uffff';
					curAttrBuffer[cursorx] = curAttrAndMask;
					cursorx++;
				}
			}
		}
		if (debugMode) { debug("buffer["+cursory+"]="+new String(buffer[cursory])); }
		return true;
	}


	/**
	* prints string str, then advances to the next line at column 0.
	**/
	public boolean println(String text)
	{
		print(text);
		// If print left the cursor on the last line, the screen scrolls and the cursor goes to
		// column 0 of that line; otherwise it goes to column 0 of the next line.
		if (cursory+1 >= lines) {
			scroll();
			move(lines-1, 0);
			return true;
		} else {
			move(cursory+1, 0);
			return true;
		}
	}


	/**
	* Clears the current line starting at curent cursor position to the end of the line.
	**/
	public void clrtoeol()
	{
		// send event for the terminal cursor

		fireActionEvent(new ActionEvent(this, 0, "CLRTOEOL "+cursorx+","+cursory));

		// now do our internal frame cursor, using code from print()

		inner_clrtoeol();
	}

	/**
	 * Blanks from the cursor to the end of the line through print, with clip forced on and scroll
	 * forced off so it can neither wrap nor scroll. Clip, scroll, attributes and the cursor are
	 * then restored. With 80 columns and the cursor at column 30, it writes 50 blanks.
	 */
	private void inner_clrtoeol()
	{
		String blanks = new String(blankColumn, cursorx, columns-cursorx);

		int cx = cursorx;
		int cy = cursory;
		boolean cl = clip;
		boolean sc = scroll;
		clip = true;
		scroll = false;
		int att = curAttributes;
		// The AND keeps none of the colorMask bits, so the blanks carry no explicit foreground or
		// background color.
		curAttributes &= 0xae000343;
		print(blanks);
		curAttributes = att;
		clip = cl;
		scroll = sc;
		move(cy,cx);

	}


	/**
	* Clears from cursor to end of screen.  Resulting cursor position will remain the same.
	**/
	public void clrtobot()
	{
		// Listeners get the start line, e.g. "CLRTOBOT 7"; the local grid is then cleared from the
		// cursor to the end of that line and every full line below it.
		fireActionEvent(new ActionEvent(this, 0, "CLRTOBOT "+cursory));

		int cy = cursory;
		int cx = cursorx;
		// Only the first line starts at the saved column; every later line is cleared from column
		// 0.
		for (int l=cursory; l<lines; l++) {
			move(l, (l == cy) ? cx : 0);
			inner_clrtoeol();
		}
		move(cy, cx);
		forceRefresh();
	}

	public void clearScreen() {
		fireActionEvent(new ActionEvent(this, 0, "CLEAR_SCREEN"));

		// clear all lines

		for (int ty = 0; ty < getLines(); ty++) {
			// Each line is blanked through inner_clrtoeol, so both characters and attributes are
			// reset.
			move(ty, 0);
			inner_clrtoeol();
		}

		// move cursor to 0

		move(0, 0);
		forceRefresh();
	}


	/**
	* Sends an audible beep to the users terminal.
	**/
	public void beep()
	{
		Utilities.beep();
	}


	/**
	* Enables or disables scroll mode.
	**/
	public void setScrollable(boolean flag)
	{
		scroll = flag;
	}


	/**
	* Returns number of lines supported.
	**/
	public int getLines()
	{
		return lines;
	}


	/**
	* Returns number of columns supported
	**/
	public int getColumns()
	{
		return columns;
	}


	/**
	* Clears all attributes
	**/
	public void clearAttributes()
	{
		if (debugMode) { debug("Called clearAttributes()"); }
		// Colors return to the defaults, which stay -1 until setDefaultColors is called; a later
		// setAttributes with out-of-range colors then reapplies these defaults.
		realAttr = 0;
		realFG = defaultFG;
		realBG = defaultBG;
		curAttributes = 0;
	}


	/**
	* Sets the foreground color.
	**/
	public void setFG(Color fgc)
	{
		int fg = -1;
		// A null color becomes -1, which setAttributes treats as keeping the current foreground.
		if (fgc != null) fg = ScreenProperty.getClosestColorIndex(fgc);
		setFG(fg);
	}


	/**
	* Sets the foreground color.
	**/
	public void setFG(int fg)
	{
		// Passes realAttr so other attributes are kept, and -1 so the background is left as it is.
		setAttributes(getAttributes(), fg, -1);
	}


	/**
	* Sets the background color.
	**/
	public void setBG(Color bgc)
	{
		int bg = -1;
		if (bgc != null) bg = ScreenProperty.getClosestColorIndex(bgc);
		setBG(bg);
	}


	/**
	* Sets the background color.
	**/
	public void setBG(int bg)
	{
		setAttributes(getAttributes(), -1, bg);
	}


	/**
	* Sets the attribute of the output. Colors outside 0..15 keep the current color.
	**/
	public void setAttributes(int attr, int fg, int bg)
	{
		if (debugMode) { debug("Called setAttributes("+attr+", "+fg+", "+bg+")"); }

		// Example: attr 0, fg 2, bg -1 with realBG 0 gives (2 << 14) | 0x800000 | (0 << 18) |
		// 0x400000 = 0xC08000.
		realAttr = attr;

		// The upper part of the mask is cleared so that the color fields come only from the
		// current or last explicit color. An out-of-range color reuses realFG or realBG, with its
		// color-set bit, only when that color has been set.
		curAttributes = (attr&mask);
		curAttributes = curAttributes & ~(colorMask);


		if ((fg >= 0)&&(fg < 16)) {
			realFG = fg;
			fg = fg<<fgShift;
			curAttributes = curAttributes | fg | fgColorSetMask;
		} else if (realFG >= 0) {
			// If no color was ever set, realFG is -1, and no foreground color is applied.
			curAttributes = curAttributes | (realFG<<fgShift) | fgColorSetMask;
		}

		if ((bg >= 0)&&(bg < 16)) {
			realBG = bg;
			bg = bg<<bgShift;
			curAttributes = curAttributes | bg | bgColorSetMask;
		} else if (realBG >= 0) {
			curAttributes = curAttributes | (realBG<<bgShift) | bgColorSetMask;
		}

		// gfx receives curAttributes here without the mask, while innerRefresh sends it ANDed with
		// mask.
		gfx.setAttributes(curAttributes);
	}


	/**
	* Retrieves current attributes
	**/
	public int getAttributes()
	{
		// Returns the raw attributes from the last setAttributes call; color indices are read
		// through getFG and getBG.
		return realAttr;
	}

	public int getFG() {
		return realFG;
	}

	public int getBG() {
		return realBG;
	}


	/**
	* Sets the default background/foreground colors.
	**/
	public boolean setDefaultColors(Color fgc, Color bgc)
	{
		int bg = -1;
		int fg = -1;
		if (fgc != null) fg = ScreenProperty.getClosestColorIndex(fgc);
		if (bgc != null) bg = ScreenProperty.getClosestColorIndex(bgc);
		return setDefaultColors(fg, bg);
	}


	public int getDefaultFG() { return defaultFG; }
	public int getDefaultBG() { return defaultBG; }


	/**
	* Sets the default background/foreground colors.
	**/
	public boolean setDefaultColors(int fg, int bg)
	{
		if (debugMode) { debug("Called setDefaultColors("+fg+", "+bg+")"); }

		// A negative value leaves that default, and its curFG or curBG copy, unchanged; gfx still
		// receives both values as given.
		if (fg >= 0) {
			curFG = fg;
			defaultFG = fg;
		}
		if (bg >= 0) {
			curBG = bg;
			defaultBG = bg;
		}

		gfx.setDefaultColors(fg, bg);

		// Every line is redrawn on the next refresh so cells drawn with the old defaults update.
		forceRefresh();
		return true;
	}


	/**
	* Returns the current X position of the cursor.
	**/
	public int getCursorX()
	{
		return cursorx;
	}


	/**
	* Returns the current Y position of the cursor.
	**/
	public int getCursorY()
	{
		return cursory;
	}


	/**
	* Returns the current font used by charva.
	**/
	public Font getFont() {
		if (gfx == null) {
			return getPanelForWindow().getFont();
		}
		return gfx.getFont();
	}


	/**
	* Sets the font to the following font.
	**/
	public void setFont(Font f)
	{
		// A null font is ignored. The size is kept in curFontSize so the menu and later calls see
		// it.
		if (f == null) return;
		if (debugMode) { debug("Called setFont("+f+")"); }

		int size = f.getSize();
		curFontSize = size;

		// Both cell dimensions are set to -1 before the font is changed.
		gfx.setCellWidth(-1);
		gfx.setCellHeight(-1);
		gfx.setFont(f);

		// Walks up to the enclosing Frame, shows it and packs it so the window resizes to the new
		// cell size; with no Frame ancestor this step is skipped.
		Component parent = getPanelForWindow();
		while ((parent != null)&&(!(parent instanceof Frame))) {
			parent = parent.getParent();
		}
		if (parent != null) {
			Frame frame = (Frame)parent;
			frame.setVisible(true);
			frame.pack();
		}

		// All rows are sent to gfx at once; gfx.refresh is not called here.
		forceRefresh();
		innerRefresh();
	}


	/**
	* Sets the font size
	**/
	public boolean setFontSize(int size)
	{
		if (debugMode) { debug("Called setFontSize("+size+")"); }
		curFontSize = size;

		gfx.setCellWidth(-1);
		gfx.setCellHeight(-1);
		gfx.setFontSize(size);

		Component parent = getPanelForWindow();
		while ((parent != null)&&(!(parent instanceof Frame))) {
			parent = parent.getParent();
		}
		if (parent != null) {
			Frame f = (Frame)parent;
			f.setVisible(true);
			f.pack();
		}

		forceRefresh();
		innerRefresh();

		return true;
	}



	/**
	* Sets the screen resolution to the following resolution.
	**/
	public boolean setScreenResolution(int lines, int columns)
	{
		if (debugMode) { debug("Called setScreenResolution("+lines+", "+columns+")"); }

		// Builds new grids and copies the overlap of old and new content. Going from 25x80 to
		// 30x100 keeps rows 0-24 and columns 0-79 and blanks the rest; shrinking to 20x40 keeps
		// only the top-left 20x40 block.
		char buffer2[][] = new char[lines][columns];
		int attrBuffer2[][] = new int[lines][columns];
		lineChanged = new boolean[lines];
		blankColumn = new char[columns];
		for (int i=0; i<columns; i++) {
			blankColumn[i] = ' ';
		}
		clearBuffer = new int[columns];
		char[] curBuffer2 = null;
		int[] curAttrBuffer2 = null;
		for (int i=0; i<lines; i++) {
			lineChanged[i] = true;
			curBuffer2 = buffer2[i];
			curAttrBuffer2 = attrBuffer2[i];
			System.arraycopy(blankColumn, 0, curBuffer2, 0, columns);
			System.arraycopy(clearBuffer, 0, curAttrBuffer2, 0, columns);

			// copy old info over to new buffer

			if (i < Math.min(lines, this.lines)) {
				int minColumns = Math.min(columns, this.columns);
				char[] curBuffer = buffer[i];
				int[] curAttrBuffer = attrBuffer[i];
				for (int j=0; j<minColumns; j++) {
					curBuffer2[j] = curBuffer[j];
					curAttrBuffer2[j] = curAttrBuffer[j];
				}
			}
		}
		buffer = buffer2;
		attrBuffer = attrBuffer2;
		this.lines = lines;
		this.columns = columns;

		gfx.setDimension(lines, columns);

		Component parent = getPanelForWindow();
		while ((parent != null)&&(!(parent instanceof Frame))) {
			parent = parent.getParent();
		}
		if (parent != null) {
			Frame f = (Frame)parent;
			f.setVisible(true);
			f.pack();
		}

		forceRefresh();
		innerRefresh();
		return true;
	}


	/**
	* Returns the CURSOR-MODE parameter, 3 if it is missing or invalid.
	**/
	public int getCursorMode() {
		// CURSOR-MODE 2 keeps the cursor hidden by making showCursor do nothing, and 1 keeps it
		// shown by making hideCursor do nothing; a missing or non-numeric value yields 3.
		try {
			String mode = Utilities.getParameter("CURSOR-MODE");
			if (mode == null) return 3;
			return Integer.valueOf(mode).intValue();
		} catch (Throwable t) {
			return 3;
		}
	}


	/**
	* Show the cursor on the screen.
	**/
	public void showCursor()
	{
		if (getCursorMode() == 2) return;
		gfx.showCursor();
	}


	/**
	* Hide the cursor on the screen.
	**/
	public void hideCursor()
	{
		if (getCursorMode() == 1) return;
		gfx.hideCursor();
	}


	/**
	* Sets whether clipping mode is on or off.
	**/
	public void setClip(boolean flag)
	{
		clip = flag;
	}



	private KeyValue terminator = null;
	private KeyValue exitKey = null;
	private boolean insertMode = false;

	/**
	 * Builds a copy with each unprintable character replaced by a space, so the result has the
	 * same length.
	 */
	private static final String makePrintable(String s) {
		// generate new string in case s contains unprintable chars.
		String result = "";
		for (int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			if (!isPrintable(c)) {
				result = result+' ';
			} else {
				result = result+c;
			}
		}
		return result;
	}

	/**
	* Returns a single character, without a line terminator and without echoing to the screen.
	**/
	public KeyValue getChar() {
		// Pending keys are discarded, so only a key pressed after this call is returned; null is
		// returned if the wait is ended by a timeout.
		Keyboard.clearBuffer();
		return Keyboard.getChar();
	}


	/**
	* Waits until one of the terminator keys is pressed or the wait times out.
	**/
	public void waitForTerminatorKey(KeyValue[] terminators) {
		// Keys that are not terminators are read and discarded. If the wait ends through a timeout
		// or focus loss, terminator stays null.
		requestFocus();
		terminator = null;
		exitKey = null;
		Keyboard.clearBuffer();
		KeyValue k = null;

		forcedTimeout = false;
		while (true) {
			k = Keyboard.getChar();

			if ((forcedTimeout)||(k == null)) {
				break;
			}

			if (terminators != null) {
				for (int i=0; i<terminators.length; i++) {
					if (k.equals(terminators[i])) {
						terminator = k;
						return;
					}
				}
			}
		}
	}


	/**
	 * Editing cursor for the getString methods, separate from cursorx and cursory; cursorback,
	 * cursorforward and cursorrestore keep both in step through move.
	 */
	private int cx = 0;
	private int cy = 0;
	/**
	 * Used by the no-argument getString; the many-argument form uses a local buffer of the same
	 * name.
	 */
	private StringBuffer text = null;
	/**
	 * startx and starty mark where free-form input began on screen, and startpos is the first text
	 * index that is still on screen.
	 */
	private int startpos = 0;
	private int startx = 0;
	private int starty = 0;
	private int curpos = 0;
	private int endpos = -1;

	/**
	 * Steps one cell left, wrapping from column 0 to the last column of the line above; at the
	 * top-left corner it stays at (0, 0). With 80 columns, (0, 3) becomes (79, 2).
	 */
	private void cursorback() {
		cx--;
		if (cx < 0) {
			cx = columns-1;
			cy--;
			if (cy < 0) {
				cx = 0;
				cy = 0;
			}
		}

		// Landing on a continuation cell moves one more cell left, to the start of the wide
		// character.
		if (buffer[cy][cx] == '\uffff') cx--;

		move(cy, cx);
	}

	private void cursorforward() {
		if (debugMode) { debug("Called cursorforward(), cx="+cx+", cy="+cy); }

		// Steps right, wrapping to the next line and scrolling when it passes the bottom row.
		cx++;
		if (cx >= columns) {
			cx = 0;
			cy++;
			if (cy >= lines) {
				cy = lines-1;
				scroll();
				// A scroll moves the start of the input up one line; once it leaves the screen,
				// startpos advances by the characters lost with it. With 80 columns and startx 10,
				// startpos grows by 70 and startx becomes 0.
				starty--;
				if (starty < 0) {
					startpos = startpos + (columns-startx);
					startx = 0;
					starty = 0;
				}
			}
		}

		// Landing on a continuation cell skips right to the next cell.
		if (buffer[cy][cx] == '\uffff') cx++;

		move(cy, cx);

	}


	private int sx = 0;
	private int sy = 0;
	/**
	 * Holds a single saved position; a second save overwrites the first.
	 */
	private void cursorsave() {
		sx = cx;
		sy = cy;
	}

	private void cursorrestore() {
		cx = sx;
		cy = sy;
		move(cy, cx);

	}

	private void cursorupdate() {
		gfx.setCursor(cx, cy);
		refresh();
	}

	/**
	 * Draws c at the cursor without advancing and stores it at text index i; when i equals the
	 * text length the character is appended and endpos grows by one.
	 */
	private void updateChar(int i, char c) {
		putChar(c);
		if (i == text.length()) {
			text.append(c);
			endpos++;
		} else {
			text.setCharAt(i, c);
		}
	}


	/**
	 * Prints the enclosing Frame centered on the page: a 400-pixel-wide frame on a 600-pixel page
	 * is shifted 100 pixels right.
	 */
	public void printScreen() {

		// get frame used to print.

		Component parent = getPanelForWindow();
		while ((parent != null)&&(!(parent instanceof Frame))) {
			parent = parent.getParent();
		}
		if (parent == null) return;
		Frame ScreenFrame = (Frame)parent;


		// dont print for jdks < 1.2

		if (!isPrintAvailable) return;

		// print frame


		try {
			if (printProps == null) {
				printProps = new Properties();
			}
			// getPrintJob can show a print dialog; when it returns null, nothing is drawn.
			PrintJob pj = ScreenFrame.getToolkit().getPrintJob(ScreenFrame, "Print Screen", printProps);
			if (pj != null) {
				Graphics g  = pj.getGraphics();
				if (g != null) {
					Dimension size = ScreenFrame.getSize();
					Dimension pagesize = pj.getPageDimension();
					g.translate((pagesize.width - size.width)/2, (pagesize.height - size.height)/2);
					g.setClip(0, 0, size.width, size.height);

					// print frame
					ScreenFrame.printAll(g);


					g.dispose();
				}
			}
			pj.end();
		} catch (Exception e) {
		}
	}

	private void setTimeoutTimer(long val) {
		// waitFor counts this budget down across waits and sets forcedTimeout when it runs out.
		forcedTimeout = false;
		timeoutTimer = val;
	}


	/**
	 * Starts false and is decided by the static block from the java.version parameter.
	 */
	private static boolean isPrintAvailable = false;

	static {
		// The first digit must be '1'; the next digit decides, and print is turned off only if it
		// is at most '1' and follows a '.'. "1.1.8" and "1.0" give false, "1.4.2" and "17.0.1"
		// give true, "10.0" gives true because its second digit follows a '1', and "9" gives true
		// because the scan stops at the first digit.
		try {
			isPrintAvailable = true;
			String s = Utilities.getParameter("java.version");
			int check = 0;
			if (s != null) {
loop:
				for (int i=0; i<s.length(); i++) {
					char c = s.charAt(i);
					if ((c >= '0')&&(c <= '9')) {
						check++;
						if (check == 1) {
							if (c == '1') {
								check++;
							} else {
								break loop;
							}
						} else {
							if ((c <= '1')&&(s.charAt(i-1) == '.')) {
								isPrintAvailable = false;
							}
							break loop;
						}
					}
				}
			}
		} catch (Throwable t) {
			isPrintAvailable = false;
		}
	}

	/**
	 * Menu items for each settings group; each matching cur*State is the index of the checked
	 * item, or -1, and itemListener updates both.
	 */
	public CheckboxMenuItem[] bgMenuItem;
	public CheckboxMenuItem[] fgMenuItem;
	public CheckboxMenuItem[] fontMenuItem;
	public CheckboxMenuItem[] screenMenuItem;
	public CheckboxMenuItem[] cursorMenuItem;
	public int curBGState = -1;
	public int curFGState = -1;
	public int curFontState = -1;
	public int curScreenState = -1;
	public int curCursorState = -1;
	/**
	 * Set by setDefaultColors and passed back by itemListener so that changing one default color
	 * keeps the other.
	 */
	public int curBG = -1;
	public int curFG = -1;
	public int curFontSize = 12;

	public Properties printProps;
	public PopupMenu menu = null;
	/**
	 * Maps a color menu label to the color index given to setDefaultColors.
	 */
	public Hashtable<String, Integer> colorHash = null;

	public keyboard Keyboard = null;
	public boolean userClosed = true;

	private int defaultFG = -1;
	private int defaultBG = -1;

	/**
	 * Values above 0 arm a time limit, in milliseconds, at the start of each getString; -1 means
	 * wait without limit.
	 */
	private long timeout = -1;
	private boolean forcedTimeout = false;
	private long timeoutTimer = 0;

	/**
	 * secureCharSet is only set by setSecureChar, after which secureChar wins over the SECURE-CHAR
	 * parameter.
	 */
	private char secureChar = ' ';
	private boolean secureCharSet = false;

	private boolean dataModified = false;

	public void setSecureChar(char ch) {
		secureChar = ch;
		secureCharSet = true;
	}

	/**
	 * Uses the explicitly set character first, then a one-character SECURE-CHAR parameter, then
	 * '*'.
	 */
	public char getSecureChar() {
		char result = ' ';
		if (secureCharSet) {
			result = secureChar;
		} else {
			String temp = Utilities.getParameter("SECURE-CHAR");
			if ((temp != null)&&(temp.length() == 1)) {
				result = temp.charAt(0);
			} else {
				result = '*';
			}
		}
		return result;
	}

	private void requestFocus() {
		gfx.requestFocus();
	}

	/**
	 * Strips trailing spaces only: "ab  " gives "ab", "   " gives "", and "ab" is returned as the
	 * same instance.
	 */
	private String rightTrimString(String text) {
		int lastChar = text.length()-1;
		int realLastChar = lastChar;
		while ((lastChar >= 0)&&(text.charAt(lastChar) == ' ')) {
			lastChar--;
		}

		if (lastChar < 0) {
			return "";
		} else if (lastChar == realLastChar) {
			return text;
		} else {
			return text.substring(0, lastChar+1);
		}
	}

	/**
	 * The mouse listener is attached only while input runs, so clicks are reported as
	 * MOUSE_RELEASED events only during editing.
	 */
	public String getString(String curString, boolean auto, boolean secure, KeyValue[] terminators, int index, boolean advance, char promptChar, String allowChars, boolean forceUpperCase, String editMask) {
		Container panel = getPanelForWindow();
		panel.addMouseListener(this);

		String result = inner_getString(curString, auto, secure, terminators, index, advance, promptChar, allowChars, forceUpperCase, editMask);

		panel.removeMouseListener(this);
		return result;
	}

	/**
	 * Edits a fixed-width field that is already shown on screen, with the cursor on the character
	 * at index. The field's left edge is worked out backwards from the cursor: with cx 20, index 3
	 * and ten narrow characters, beginx is 17 and endx is 26.
	 */
	private String inner_getString(String curString, boolean auto, boolean secure, KeyValue[] terminators, int index, boolean advance, char promptChar, String allowChars, boolean forceUpperCase, String editMask) {
		// first handle null and 0 length strings.

		if ((curString == null)||(curString.length() == 0)) {
			// Nothing is read and null is returned for a null or empty field.
			return null;
		}

		dataModified = false;

		requestFocus();
		showCursor();
		terminator = null;
		exitKey = null;
		Keyboard.clearBuffer();
		curString = makePrintable(curString);
		cy = getCursorY();
		cx = getCursorX();
		if (debugMode) { debug("Called getString(), cx="+cx+", cy="+cy); }
		gfx.setCursor(cx, cy);
		move(cy, cx);

		int numCellsOfSubstring = gfx.getCharCellsOccupied(curString.substring(0, index));
		int numCellsOfString = gfx.getCharCellsOccupied(curString);
		int beginx = cx - numCellsOfSubstring;
		int endx = beginx + (numCellsOfString-1);
		int curPos = index;
		if (curPos < 0) curPos = 0;
		// A field that would cross the right edge is cut short: with cx 75, index 0 and ten narrow
		// characters, endx is clamped from 84 to 79 and the text is cut to 5 characters.
		if (endx >= columns) {
			endx = columns-1;
			curString = curString.substring(0, (endx-beginx)+1);
		}
		if (debugMode) { debug("endx="+endx+", cx="+cx+", cy="+cy); }
		StringBuffer text = new StringBuffer(curString);
		KeyValue k = null;
		char c, ch, realChar;
		int i, modifier;
		// Index of the last character in the field; in secure mode it is moved left past trailing
		// blanks on each pass.
		int lastChar = text.length()-1;


			forcedTimeout = false;
			if (timeout > 0) setTimeoutTimer(timeout);

			char secureChar = getSecureChar();
loop:
			while (true) {
				if (secure) {

					// right trim

					while ((lastChar >= 0)&&(text.charAt(lastChar) == ' ')) {
						lastChar--;
					}
				}

				k = Keyboard.getChar();

				// Keyboard.getChar only returns null when forcedTimeout is set, so this check must
				// come before k is used.
				if (forcedTimeout) {
					break loop;
				}

				if (debugMode) { debug("key: "+k); }
				c = k.getKeyChar();
				modifier = k.getKeyModifier();

				// Only Shift+Tab, Ctrl+Home and Ctrl+End end input here; other keys with modifiers
				// fall through to the terminator check and character entry.
				if (modifier != 0) {
					int keyCode = k.getKeyCode();
					if (modifier == KeyValue.SHIFT) { // shift
						switch (keyCode) {
						case KeyEvent.VK_TAB: // tab
							exitKey = k;
							break loop;
						}
					} else if (modifier == KeyValue.CONTROL) { // control
						switch (keyCode) {
						case KeyEvent.VK_HOME: // home
							exitKey = k;
							break loop;
						case KeyEvent.VK_END: // end
							exitKey = k;
							break loop;
						}
					}
				} else {
					// Raw control characters are given the matching key codes so the switch below
					// handles typed and pressed forms alike.
					switch ((int)c) {
					case 13: // return key
						k.setKeyCode(KeyEvent.VK_ENTER);
						break;
					case 8: // backspace
						k.setKeyCode(KeyEvent.VK_BACK_SPACE);
						break;
					case 9: // tab
						k.setKeyCode(KeyEvent.VK_TAB);
						break;
					case 27: // escape
						k.setKeyCode(KeyEvent.VK_ESCAPE);
						break;
					case 127: // del
						k.setKeyCode(KeyEvent.VK_DELETE);
						break;
					}

					int keyCode = k.getKeyCode();

					// Tab, Up and Down end input through exitKey; Enter is not handled here and
					// only ends input if it is among the terminators.
					switch (keyCode) {
					case KeyEvent.VK_TAB: // tab key
						exitKey = k;
						break loop;
					case KeyEvent.VK_UP: // up arrow
						exitKey = k;
						break loop;
					case KeyEvent.VK_DOWN: // down arrow
						exitKey = k;
						break loop;

					case KeyEvent.VK_INSERT: // toggle insert mode
						// insertMode is a field, so the mode carries over into later getString
						// calls.
						insertMode = !insertMode;
						gfx.setCursorType((insertMode)?1:0);
						continue loop;

					case KeyEvent.VK_LEFT: // left arrow
						// The cursor cannot move left of the field start.
						if (cx > beginx) {
							curPos--;
							cursorback();
							gfx.setCursor(cx, cy);
						}
						continue loop;

					case KeyEvent.VK_RIGHT: // right arrow
						// At the field end, Right ends input only when auto is set.
						if (cx < endx) {
							curPos++;
							cursorforward();
							gfx.setCursor(cx, cy);
						} else if (auto) {
							break loop;
						}
						continue loop;

					case KeyEvent.VK_HOME: // home key
						cx = beginx;
						curPos = 0;
						gfx.setCursor(cx, cy);
						move(cy, cx);
						continue loop;

					case KeyEvent.VK_END: // end key
						// Places the cursor after the last nonblank character: for "abc   " the
						// scan stops at index 2, so curPos becomes 3 and cx becomes beginx + 3. A
						// scan that stops at index 0 puts the cursor at the field start.
						int ind = text.length()-1;
						while ((ind > 0)&&(text.charAt(ind) == ' ')) ind--;
						if (ind != 0) {
							cx = beginx + ind + 1;
							curPos = ind + 1;
							if (cx > endx) {
								curPos--;
								cx = endx;
							}
						} else {
							curPos = 0;
							cx = beginx;
						}

						// If the target is the second cell of a wide character, the cursor moves
						// back onto its first cell.
						if (buffer[cy][cx] == '\uffff') cx--;

						gfx.setCursor(cx, cy);
						move(cy, cx);
						continue loop;

					case KeyEvent.VK_DELETE: // delete
						if (debugMode) { debug("hit del, curPos="+curPos+", text='"+text+"'"); }

						// Shifts the text after the cursor one place left, redraws it, and fills
						// the freed last cell with promptChar. lchar takes the extra cells of wide
						// characters off lastChar: trimmed text of 2 characters filling 3 cells
						// gives lchar = lastChar - 1.
						cursorsave();
						String s = rightTrimString(text.toString());
						int swidth = gfx.getCharCellsOccupied(s);
						int norm = s.length();
						int lchar = lastChar - (swidth-norm);

						for (i=curPos; i<lchar; i++) {
							ch = ' ';
							if (!secure) {
								ch = text.charAt(i+1);
							} else {
								// In secure mode each shifted character is drawn as secureChar,
								// never as itself.
								ch = (i+1 <= lchar)?secureChar:' ';
							}
							// Blank positions are shown as the prompt character.
							if (ch == ' ') ch = promptChar;

							if (debugMode) { debug("ch="+(int)ch); }

							putChar(ch);
							text.setCharAt(i, text.charAt(i+1));
							cursorforward();
						}
						putChar(promptChar);

						cursorrestore();
						gfx.setCursor(cx, cy);
						// The last character is blanked in the text to match the promptChar drawn
						// there.
						if (lchar >= 0) text.setCharAt(lchar, ' ');
						dataModified = true;
						refresh();
						continue loop;

					case KeyEvent.VK_BACK_SPACE: // back space
						if (debugMode) { debug("hit backspace, curPos="+curPos+", cx="+cx+", beginx="+beginx+", lastChar="+lastChar); }
						// Does nothing at the field start; otherwise it steps back one cell and
						// deletes there the same way as Delete.
						if (cx > beginx) {
							curPos--;
							cursorback();
							cursorsave();
							if (debugMode) { debug("curPos="+curPos+", cx="+cx); }
							s = rightTrimString(text.toString());
							swidth = gfx.getCharCellsOccupied(s);
							norm = s.length();
							lchar = lastChar - (swidth-norm);

							for (i=curPos; i<lchar; i++) {
								ch = text.charAt(i+1);
								realChar = ch;
								if (secure) {
									ch = (i+1 <= lchar)?secureChar:promptChar;
								} else if (ch == ' ') ch = promptChar;

								putChar(ch);
								text.setCharAt(i, realChar);
								cursorforward();
							}
							putChar(promptChar);
							if (lchar >= 0) text.setCharAt(lchar, ' ');
							cursorrestore();
							gfx.setCursor(cx, cy);
							dataModified = true;
							refresh();
						}
						continue loop;
					}
				}

				if (debugMode) { debug("char hit.."); }
				// Reached only by keys not handled above; a key equal to any entry in terminators
				// ends input and is kept for getTerminator.
				if (terminators != null) {
					if (debugMode) { debug("term length: "+terminators.length); }
					for (i=0; i<terminators.length; i++) {
						if (debugMode) { debug("terminators["+i+"]="+terminators[i]); }
						if (debugMode && (terminators[i] == null)) {
							debug("PROBLEM!");
						}

						if (k.equals(terminators[i])) {
							terminator = k;
							break loop;
						}
					}
				}

				// user hit a printable character, append to text.
				// don't let em append any other chars.

				if ((c != '\uffff')&&(c != '\uffff')&&(isPrintable(c))) {
					// Upper-casing happens before the allowChars check, so the allowed list must
					// hold the upper-case forms.
					if (forceUpperCase) c = Character.toUpperCase(c);
					// A character missing from allowChars is refused with a beep and the field is
					// left unchanged.
					if ((allowChars != null)&&(allowChars.indexOf(c) < 0)) {
						beep();
					} else {

						// if insert mode shift all letters

						if (debugMode) { debug("Calling putChar(c), isSecure="+secure); }

						int numCells = gfx.getCharCellsOccupied(c);

						if (insertMode) {
							if (debugMode) { debug("insert mode is on"); }

							// Insertion needs room: it goes ahead only if the last field position
							// is blank; otherwise the key is ignored. The characters from curPos
							// up to lchar move right by one and are redrawn.
							String s = rightTrimString(text.toString());
							int swidth = gfx.getCharCellsOccupied(s);
							int norm = s.length();
							int lchar = lastChar - (swidth-norm);

							if ((lchar < 0)||(text.charAt(lchar) == ' ')) {
								// right shift chars
								for (i=lchar; i>curPos; i--) {
									text.setCharAt(i, text.charAt(i-1));
								}
								text.setCharAt(curPos, c);

								cursorsave();
								for (i=curPos; i<=lchar; i++) {
									ch = text.charAt(i);
									if (!secure) {
										putChar(ch);
									} else {
										if (i-1 <= lchar) {
											putChar(secureChar);
										} else {
											putChar(' ');
										}
									}
									cursorforward();
								}
								cursorrestore();
							} else {
								// no room to shift the text, ignore the character
								continue loop;
							}
						} else if (numCells > 1) {
							// if not insert mode and len > 1, virtually
							// make sure we dont go over like insertmode
							if (cx == endx) {
								// In overwrite mode a wide character does not fit in the last
								// cell, so it is ignored there.
								continue loop;
							}
						}

						// The screen shows secureChar while the text keeps the real character.
						if (secure) {
							putChar(secureChar);
						} else {
							putChar(c);
						}

						if (debugMode) { debug("curPos="+curPos+", c="+c+", cx="+cx+", cy="+cy); }
						text.setCharAt(curPos,c);
						dataModified = true;
						refresh();

						if (debugMode) { debug("text after putChar='"+text+"', cx="+cx+", cy="+cy); }

						if (
							((numCells <= 1)&&(cx < endx))||
							((numCells > 1)&&(cx < (endx-1)))
							) {
							// A narrow character advances while cx is left of endx, but a wide one
							// needs two cells, so it only advances while cx < endx - 1. With endx
							// 26, a narrow character typed at 25 moves the cursor to 26; at 26 the
							// cursor stays, or input ends if auto is set.
							curPos++;
							cursorforward();
							gfx.setCursor(cx, cy);
						} else if (auto) {
							if (debugMode) { debug("auto ending"); }
							break loop;
						}
					}
				}
	 		}

		// hide cursor and print \n

		hideCursor();
		// The line feed is printed only when advance is set.
		if (advance) println("");

		// return proper string
		return text.toString();
	}

	/**
	* Accepts a string from input, returning when enter is pressed or the input times out.
	**/
	public String getString() {
		// Free-form input with no fixed field; it ends on Enter or on a timeout.
		Container panel = getPanelForWindow();
		panel.addMouseListener(this);

		String result = inner_getString();

		panel.removeMouseListener(this);
		return result;
	}

	/**
	 * text grows as characters are typed: endpos is its last index (-1 when empty), curpos the
	 * cursor index, and startpos the first index still on screen.
	 */
	private String inner_getString() {
		dataModified = false;

		requestFocus();
		showCursor();
		terminator = null;
		exitKey = null;
		Keyboard.clearBuffer();
		cy = getCursorY();
		cx = getCursorX();

		if (debugMode) { debug("cx="+cx+", cy="+cy); }

		gfx.setCursor(cx, cy);
		move(cy, cx);

		startpos = 0;
		startx = cx;
		starty = cy;
		curpos = 0;
		endpos = -1;
		text = new StringBuffer();
		KeyValue k = null;
		char c;
		int code = 0;

		forcedTimeout = false;
		if (timeout > 0) setTimeoutTimer(timeout);

loop:
		while (true) {
			k = Keyboard.getChar();

			if (debugMode) { debug("key: "+k); }

			if (forcedTimeout) {
				break loop;
			}

			c = k.getKeyChar();

			// Raw control characters are given key codes so they share the switch below with
			// pressed keys.
			if (c == '\r') {
				k.setKeyCode(KeyEvent.VK_ENTER);
			} else if (c == '\b') {
				k.setKeyCode(KeyEvent.VK_BACK_SPACE);
			} else if (c == '\t') {
				k.setKeyCode(KeyEvent.VK_TAB);
			} else if (c == '\u007f') {
				k.setKeyCode(KeyEvent.VK_DELETE);
			} else if (c == '\u001b') { // escape
				k.setKeyCode(KeyEvent.VK_ESCAPE);
			}

			code = k.getKeyCode();
			switch (code) {
			case KeyEvent.VK_BACK_SPACE: // back space
				// Deletes the character before the cursor by moving every later character one
				// place left and blanking the old last cell on screen.
				if (curpos > startpos) {
					curpos--;
					cursorback();
					cursorsave();
					for (int i=curpos; i < endpos; i++) {
						updateChar(i, text.charAt(i+1));
						cursorforward();
					}
					updateChar(endpos, ' ');
					endpos--;
					text.setLength(endpos+1);
					cursorrestore();
					dataModified = true;
					cursorupdate();
				}
				continue;
			// Page Up, Page Down, End and Home are read and ignored.
			case KeyEvent.VK_PAGE_UP: // page up
				continue;
			case KeyEvent.VK_PAGE_DOWN: // page down
				continue;
			case KeyEvent.VK_END: // end key
				continue;
			case KeyEvent.VK_HOME: // home key
				continue;
			case KeyEvent.VK_LEFT: // left arrow
				if (curpos > startpos) {
					curpos--;
					cursorback();
					cursorupdate();
				}
				continue;
			case KeyEvent.VK_RIGHT: // right arrow
				// The cursor may move up to one place past the last character, where typing
				// appends.
				if (curpos <= endpos) {
					curpos++;
					cursorforward();
					cursorupdate();
				}
				continue;
			case KeyEvent.VK_DELETE: // delete
				if (debugMode) { debug("hit del"); }
				if (curpos <= endpos) {
					cursorsave();
					for (int i=curpos; i < endpos; i++) {
						updateChar(i, text.charAt(i+1));
						cursorforward();
					}
					updateChar(endpos, ' ');
					endpos--;
					text.setLength(endpos+1);
					cursorrestore();
					dataModified = true;
					cursorupdate();
				}
				continue;
			case KeyEvent.VK_INSERT: // insert
				insertMode = !insertMode;
				if (insertMode) {
					gfx.setCursorType(1);
				} else {
					gfx.setCursorType(0);
				}
				continue;

			default:

				if (debugMode) { debug("char hit.."); }
				// Key code 10 is KeyEvent.VK_ENTER; it ends input and is kept as the terminator.
				if (code == 10) {
					// return
					terminator = k;
					break loop;
				}

				if ((c != '\uffff')&&(c != '\uffff')&&(isPrintable(c))) {
					// Insertion first appends a blank through updateChar, which grows text and
					// endpos, then shifts the characters after the cursor right and redraws them.
					if (insertMode) {
						updateChar(endpos+1, ' ');
						for (int i=endpos; i > curpos; i--) {
							text.setCharAt(i, text.charAt(i-1));
						}
						text.setCharAt(curpos, c);
						cursorsave();
						for (int i=curpos; i <= endpos; i++) {
							char ch = text.charAt(i);
							putChar(ch);
							cursorforward();
						}
						cursorrestore();
					}
					// Overwrites at curpos, or appends when curpos is one past the end.
					updateChar(curpos, c);
					curpos++;
					cursorforward();
					dataModified = true;
					cursorupdate();
				}

				continue;
			}
		}
		hideCursor();
		// Unlike the field version, a line feed is always printed.
		println("");
		return text.toString();
	}


	/**
	* returns the terminator key that caused the loop to return.
	**/
	public KeyValue getTerminator() {
		return terminator;
	}

	public KeyValue getExitKey() {
		return exitKey;
	}

	/**
	 * count is shared by waitFor and notifyOf under the lock on o.
	 */
	private Object o = new Object();
	private int count = 0;
	/**
	 * Starting from count 0, the first call only raises count to 1 and returns without waiting;
	 * getChar then finds no key and calls again, and this time it waits. Each notifyOf lowers
	 * count by one and wakes a waiter.
	 */
	private void waitFor() {
		synchronized(o) {
			count++;
			if (count == 1) return;
			if (timeoutTimer > 0) {
				long currentTime = System.currentTimeMillis();
				try {
					o.wait(timeoutTimer);
				} catch (Exception e) {
					// this shouldn't happen
					count--;
				}
				// Time spent waiting is taken off the budget: 5000 ms with a 2000 ms wait leaves
				// 3000 ms. At zero or below, forcedTimeout is set and getChar returns null.
				timeoutTimer = timeoutTimer - (System.currentTimeMillis() - currentTime);
				if (timeoutTimer <= 0) {
					timeoutTimer = 0;
					forcedTimeout = true;
				}
			} else {
				try {
					o.wait();
				} catch (Exception e) {
					// this also shouldn't happen
					count--;
				}
			}
		}
	}

	private void notifyOf() {
		synchronized (o) {
			if (count > 0) count--;
			try {
				o.notify();
			} catch (Exception e) {
				// shouldn't happen
			}
		}
	}

	/**
	 * Takes effect at the start of the next getString call.
	 */
	public void setGetStringTimeout(long millis) {
		timeout = millis;
	}

	public void forceGetStringTimeout() {
		// Sets the flag once and wakes a blocked reader, which then sees forcedTimeout and returns
		// null.
		if (!forcedTimeout) {
			forcedTimeout = true;
			notifyOf();
		}
	}

	public boolean isGetStringTimeout() {
		return forcedTimeout;
	}




	/**
	 * Circular key queue: start is the next key to read and end the next free slot, so start ==
	 * end means empty.
	 */
	class keyboard
	{
		private KeyValue buffer[] = null;
		private final Object startEndLock = new Object();
		private int start = 0;
		private int end = 0;

		public keyboard(int buffersize) {
			buffer = new KeyValue[buffersize];
		}

		/**
		 * Drops every queued key by resetting both indices.
		 */
		public void clearBuffer() {
			synchronized (startEndLock) {
				start = 0;
				end = 0;
			}
		}

		/**
		 * Full when end is just behind start, counting the wrap, so with 128 slots the 128th
		 * pending key is refused and false is returned. The stored key is a copy, and the waiting
		 * reader is woken after the lock is released.
		 */
		public synchronized boolean putKey(KeyValue key) {
			if (debugMode) { debug("Called putKey("+key+")"); }

			synchronized(startEndLock) {
				if ((end == start-1)||((end == buffer.length-1)&&(start == 0))) return false;

				KeyValue myKey = new KeyValue(key);
				buffer[end] = myKey;

				end++;

				if (end == buffer.length) {
					end = 0;
				}
			}

			notifyOf();

			return true;
		}

		/**
		 * Returns null at once when the queue is empty rather than waiting.
		 */
		public synchronized KeyValue getKey() {
			synchronized(startEndLock) {
				if (start == end) {
					if (debugMode) { debug("getKey() returning null"); }
					return null;
				}

				KeyValue k = buffer[start];

				start++;
				if (start == buffer.length) {
					start = 0;
				}
				return k;
			}
		}

		/**
		 * Loops until a key is read; an empty queue makes it wait, and a timeout during the wait
		 * returns null.
		 */
		public KeyValue getChar() {
			KeyValue k = null;
			while (k == null) {
				boolean waitFor = false;
				synchronized (startEndLock) {
					if (start == end) {
						waitFor = true;
					}
				}
				if (waitFor) {
					waitFor();
					if (forcedTimeout) {
						return null;
					}
				}

				k = getKey();
			}
			return k;
		}
	}

	/**
	 * A single mutable KeyValue tracks the current key and the held modifiers across events; only
	 * copies of it go into the queue.
	 */
	class keyListener extends KeyAdapter {

		private keyboard myKeyboard = null;
		private KeyValue key = new KeyValue();
		/**
		 * Holds the decimal value of digits typed with Alt held; CHAR_UNDEFINED marks a sequence
		 * that overflowed and was discarded.
		 */
		private char bufferedKeyCode = 0;

		public keyListener(keyboard myKeyboard) { this.myKeyboard = myKeyboard; }

		public void keyPressed(KeyEvent e)
		{
			if (!getPanelForWindow().isVisible()) return;

			int code = e.getKeyCode();

			// A discarded sequence is reset on the next key press.
			if (bufferedKeyCode == KeyEvent.CHAR_UNDEFINED) {
				bufferedKeyCode = 0;
			}

			if (code == KeyEvent.VK_CAPS_LOCK) {
					return;
			} else if (code == KeyEvent.VK_PAUSE) {
				// Pause sets paused, which holds scroll() until another ordinary key is pressed.
				if (!isPaused()) setPaused(true);
				key.setKeyChar(KeyEvent.CHAR_UNDEFINED);
				key.setKeyCode(0);
				return;
			} else if (code == KeyEvent.VK_PRINTSCREEN) {
				// Print Screen is handled when the key is released.
				key.setKeyChar(KeyEvent.CHAR_UNDEFINED);
				key.setKeyCode(0);
				return;
			} else if (code == KeyEvent.VK_SHIFT) {
				// Modifier bits are ORed in on press and removed in keyReleased.
				key.setKeyModifier(key.getKeyModifier() | KeyValue.SHIFT);
			} else if (code == KeyEvent.VK_ALT) {
				key.setKeyModifier(key.getKeyModifier() | KeyValue.ALT);
			} else if (code == KeyEvent.VK_CONTROL) {
				key.setKeyModifier(key.getKeyModifier() | KeyValue.CONTROL);
			} else {
				if (e.isAltDown()) {
					// user entered this as alt+####
					char c = e.getKeyChar();
					if ((c >= '0')&&(c <= '9')) {
						int digit = c-'0';
						// Digits typed with Alt held are collected, e.g. 6 then 5 gives 65, which
						// keyReleased delivers as character 65 when Alt is let go. A digit
						// arriving once the value is 9999 or more beeps and drops the whole
						// sequence.
						if (bufferedKeyCode < 9999) {
							bufferedKeyCode = (char)(bufferedKeyCode*10+digit);
						} else {
							// beep and discard the chars
							beep();
							bufferedKeyCode = KeyEvent.CHAR_UNDEFINED;
							key.setKeyChar(KeyEvent.CHAR_UNDEFINED);
							key.setKeyCode(0);
							return;
						}
						return;
					} else {
						// default behavior
						bufferedKeyCode = 0;
					}
				} else {
					// default behavior
					bufferedKeyCode = 0;
				}
				// Any key that reaches here clears a pause.
				setPaused(false);
				char c = e.getKeyChar();
				// Enter is queued as '\r' so both getString forms can map it to VK_ENTER.
				if (code == KeyEvent.VK_ENTER) {
					c = '\r';
				}
				key.setKeyCode(code);
				key.setKeyChar(c);

				// Only action keys are queued from key presses; ordinary characters are queued in
				// keyTyped, and Up, Down and Tab in keyReleased.
				if (isActionKey(e)) {
					myKeyboard.putKey(new KeyValue(key));
				}
			}

			// The character and code are cleared after each press while the modifier bits stay.
			key.setKeyChar(KeyEvent.CHAR_UNDEFINED);
			key.setKeyCode(0);
		}

		public void keyReleased(KeyEvent e)
		{
			if (!getPanelForWindow().isVisible()) return;

			int code = e.getKeyCode();
			int keymod = key.getKeyModifier();

			// Up and Down are queued on release, and only with no modifier held.
			if ((e.getKeyCode() == KeyEvent.VK_UP) || (e.getKeyCode() == KeyEvent.VK_DOWN)) {
				// up and down are special exceptions
				if ((!e.isControlDown() && !e.isAltDown()) && !e.isShiftDown()) {
					myKeyboard.putKey(new KeyValue(e));
				}
			} else if (e.getKeyChar() == '\t' && !e.isControlDown() && !e.isAltDown()) {
				// tab key
				myKeyboard.putKey(new KeyValue(e));
			}

			// Releasing Alt delivers a collected Alt code as one key, then resets the buffer.
			if (code == KeyEvent.VK_ALT) {
				if ((bufferedKeyCode == 0)||(bufferedKeyCode == KeyEvent.CHAR_UNDEFINED)) {
					// do nothing
				} else {
					// deliver the character typed as alt+####
					setPaused(false);
					key.setKeyCode(bufferedKeyCode);
					key.setKeyChar(bufferedKeyCode);
					myKeyboard.putKey(new KeyValue(key));
					bufferedKeyCode = 0;
				}
			} else if (code == KeyEvent.VK_PRINTSCREEN) {
				// The screen is printed on the release of Print Screen.
				printScreen();
				key.setKeyChar(KeyEvent.CHAR_UNDEFINED);
				key.setKeyCode(0);
				return;
			}



			// Releasing a modifier clears only its own bit.
			if ((code == KeyEvent.VK_SHIFT)&&((keymod & KeyValue.SHIFT) != 0)) {
				key.setKeyModifier(keymod & ~(KeyValue.SHIFT));
			} else if ((code == KeyEvent.VK_ALT)&&((keymod & KeyValue.ALT) != 0)) {
				key.setKeyModifier(keymod & ~(KeyValue.ALT));
			} else if ((code == KeyEvent.VK_CONTROL)&&((keymod & KeyValue.CONTROL) != 0)) {
				key.setKeyModifier(keymod & ~(KeyValue.CONTROL));
			}
		}

		public void keyTyped(KeyEvent e)
		{
			if (!getPanelForWindow().isVisible()) return;

			// Action keys were already queued in keyPressed, so only ordinary characters are
			// handled here.
			if (!isActionKey(e)) {
				char c = e.getKeyChar();
				if ((c == KeyEvent.CHAR_UNDEFINED)||(c == '\uffff')) {
					return; // not a character we are interested in.
				}

				// While Alt digits are being collected, the typed digits are not queued as
				// characters.
				if (bufferedKeyCode != 0) {
					// do nothing, we were processed by the alt code block above.
				} else {
					int code = e.getKeyCode();

					if (code == KeyEvent.VK_ENTER) {
						c = '\r';
					}

					key.setKeyChar(c);
					key.setKeyCode(code);

					// Tab is not queued here because keyReleased already queues it; its modifier
					// state is reset instead.
					if (e.getKeyChar() != '\t') {
						myKeyboard.putKey(new KeyValue(key));
					} else {
						key.setKeyModifier(0);
					}

					key.setKeyChar(KeyEvent.CHAR_UNDEFINED);
					key.setKeyCode(0);
				}
			}
		}

		/**
		 * Up and Down never count as action keys, while Delete, Enter and Print Screen always do,
		 * along with anything AWT reports as an action key.
		 */
		private boolean isActionKey(KeyEvent e) {
			if ((e.getKeyCode() == KeyEvent.VK_UP)||(e.getKeyCode() == KeyEvent.VK_DOWN)) {
				// up and down are special exceptions
				return false;
			} else if (e.isActionKey()) {
				return true;
			} else {
				int keyCode = e.getKeyCode();
				return ((keyCode == KeyEvent.VK_DELETE)||(keyCode == KeyEvent.VK_ENTER)||(keyCode == KeyEvent.VK_PRINTSCREEN));
			}
		}

	}

	public void mousePressed(MouseEvent evt) {}

	public void mouseClicked(MouseEvent evt) {}

	public void mouseEntered(MouseEvent evt) {}

	public void mouseExited(MouseEvent evt) {}

	/**
	 * Turns pixel coordinates into cell coordinates: with 8x16 cells, a release at (100, 50) is
	 * sent as "MOUSE_RELEASED 12, 3". Unknown or zero cell sizes send nothing.
	 */
	public void mouseReleased(MouseEvent evt) {
		if (debugMode) { debug("Called mouseReleased("+evt+")"); }
		if (evt == null) return;
		int cellWidth = getCellWidth();
		if (cellWidth <= 0) return;
		int cellHeight = getCellHeight();
		if (cellHeight <= 0) return;

		// get mouse click

		int mouseClickX = evt.getX()/cellWidth;
		int mouseClickY = evt.getY()/cellHeight;

		// send event

		if (debugMode) { debug("Calling fireActionEvent..."); }
		fireActionEvent(new ActionEvent(this, 0, "MOUSE_RELEASED "+mouseClickX+", "+mouseClickY));
	}

	public void focusGained(FocusEvent evt) {
	}
	/**
	 * Only a permanent focus loss ends pending input; temporary losses, such as to a popup menu,
	 * are ignored.
	 */
	public void focusLost(FocusEvent evt) {
		if (evt == null) return;
		if ((!evt.isTemporary())&&(!forcedTimeout)) {
			forceGetStringTimeout();
		}
	}

	/**
	 * Handles the settings menus by label: a label with "x" is columns x lines, so "80x25" gives
	 * 80 columns and 25 lines; a label with "pt" is a font size, such as "12pt"; any other label
	 * is looked up by its parent menu's title.
	 */
	class itemListener implements ItemListener
	{
    	public void itemStateChanged(ItemEvent e)
    	{
    		String c = (String)e.getItem();
			CheckboxMenuItem item = (CheckboxMenuItem)e.getSource();

			int index = -1;
			if ((index = c.indexOf("x")) >= 0) {
				int line = 0;
				int col  = 0;

				try {
					col  = Integer.valueOf(c.substring(0, index).trim()).intValue();
				} catch (Exception ex) {
					return;
				}
				try {
					line = Integer.valueOf(c.substring(index+1).trim()).intValue();
				} catch (Exception ex) {
					return;
				}

				// The previously checked item in the group is unchecked before the new one is
				// recorded and checked.
				if (curScreenState >= 0) {
					screenMenuItem[curScreenState].setState(false);
				}

				for (int i=0; i<screenMenuItem.length; i++) {
					if (c.equals(screenMenuItem[i].getLabel())) {
						curScreenState = i;
						break;
					}
				}

				item.setState(true);
				setScreenResolution(line, col);
			} else if ((index = c.indexOf("pt")) >= 0) {
				int size = 0;

				try {
					size = Integer.valueOf(c.substring(0, index).trim()).intValue();
				} catch (Exception ex) {
					return;
				}

				if (curFontState >= 0) {
					fontMenuItem[curFontState].setState(false);
				}

				for (int i=0; i<fontMenuItem.length; i++) {
					if (c.equals(fontMenuItem[i].getLabel())) {
						curFontState = i;
						break;
					}
				}

				item.setState(true);
				setFontSize(size);
			} else {
				Menu m = (Menu)(item.getParent());

				if (m.getLabel().equals("Foreground Color")) {
					Integer i = colorHash.get(c);
					if (i == null) return;

					if (curFGState >= 0) {
						fgMenuItem[curFGState].setState(false);
					}

					for (int j=0; j<fgMenuItem.length; j++) {
						if (c.equals(fgMenuItem[j].getLabel())) {
							curFGState = j;
							break;
						}
					}

					item.setState(true);
					// The background default stays at curBG, so only the foreground changes.
					setDefaultColors(i.intValue(), curBG);

				} else if (m.getLabel().equals("Background Color")) {
					Integer i = colorHash.get(c);
					if (i == null) return;

					if (curBGState >= 0) {
						bgMenuItem[curBGState].setState(false);
					}

					for (int j=0; j<bgMenuItem.length; j++) {
						if (c.equals(bgMenuItem[j].getLabel())) {
							curBGState = j;
							break;
						}
					}

					item.setState(true);
					setDefaultColors(curFG, i.intValue());

				} else if (m.getLabel().equals("Cursor type")) {
					// switch cursor type

					if (curCursorState >= 0) {
						cursorMenuItem[curCursorState].setState(false);
					}

					for (int j=0; j<cursorMenuItem.length; j++) {
						if (c.equals(cursorMenuItem[j].getLabel())) {
							curCursorState = j;
							break;
						}
					}

					item.setState(true);

					// Block maps to cursor type 0 and Underline to type 1, the same type used for
					// insert mode.
					if (c.equals("Block"))
					{
						gfx.setCursorType(0);
					}
					if (c.equals("Underline"))
					{
						gfx.setCursorType(1);
					}


				}
			}
		}
	}
	/**
	 * Shows the popup menu on both press and release, since AWT platforms differ on which event
	 * reports isPopupTrigger.
	 */
	class mouseListener extends MouseAdapter
	{
		public void mouseReleased(MouseEvent e) {
			if (menu != null) {
				if (e.isPopupTrigger()) {
					menu.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		}

		public void mousePressed(MouseEvent e) {
			if (menu != null) {
				if (e.isPopupTrigger()) {
					menu.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		}
	}

	/**
	 * Reacts only to the "Print Screen" command.
	 */
	class actionListener implements ActionListener {
		public void actionPerformed(ActionEvent e)
		{
			String c = e.getActionCommand();
			if (c.equals("Print Screen")) {
				printScreen();
			}
		}
	}

	/**
	 * Written by the AWT key thread and read by the spin loop in scroll(), so it is volatile for
	 * visibility between the threads.
	 */
	private volatile boolean paused = false;

	public void setPaused(boolean flag) { paused = flag; }

	public boolean isPaused() { return paused; }


}
