package com.welbenex.term;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * GFXHandler is a ScreenHandler that lays out the screen's text as labels
 * and input fields at fixed cell positions in an AWT or Swing panel.
 *
 * @see     ScreenHandler
 */
public class GFXHandler implements ScreenHandler, FocusListener, KeyListener {

	/**
	 * <code>debugMode</code> turns on local debugging.
	 */

	public static boolean debugMode = false;

	/**
	 * <code>debug</code> actually does the printing for debugging
	 * output.
	 * @param	text	The text to be output when debugging is turned on.
	 */

	public static void debug(String text) {

		System.out.println("GFXHandler: " + text);
	}

	// Define a few constants for the default sizes of the fixed console.

	public static final int DEFAULT_LINES = 25;
	public static final int DEFAULT_COLUMNS = 80;

	// Define default font used if none is configured.

	private static final String preferredFontName = "Monospaced";

	// Define bit-wise masks/values for attribute properties.

	private static final int fgShift               = 14;
	private static final int bgShift               = 18;
	private static final int fgColorMask           = (15 << fgShift);
	private static final int bgColorMask           = (15 << bgShift);
	private static final int bgColorSetMask        = (1 << 22);
	private static final int fgColorSetMask        = (1 << 23);
	private static final int colorMask             = (bgColorMask |
													  fgColorMask |
													  bgColorSetMask |
													  fgColorSetMask);
	private static final int mask                  = 0x51fffcbc;

	// Define the following types of variables...
	// lines - how many lines needed on the screen?
	// columns - how many columns needed on the screen?
	// forcedTimeout - used to force the "getString" method to timeout
	// isJFC - using jfc?  Or AWT?
	// panelForWindow - the main panel for the screen to be added to a window
	// cellWidth - width pixel count for each cell in grid
	// cellHeight - height pixel count for each cell in grid
	// cursorx - current x cursor position
	// cursory - current y cursor position
	// curAttr - current attribute set
	// defaultFG - color index for default foreground color
	// defaultBG - color index for default background color
	// curIndexFG - index for current foreground color
	// curIndexBG - index for current background color
	// curFG - Color class object for foreground
	// curBG - Color class object for background
	// curFontSize - current font size in point
	// reverseMode - indicates that reverse video is about to occur
	// underlineMode - indicates that contents being drawn are underlined
	// highlightMode - indicates that contents being drawn are higlighted
	// reverseIt - flag indicating that reverse BIT has been set (and may be
	//             turned on or left off or turned off)
	// leftlineMode - indicates that leftline mode is on
	// overlineMode - indicates that overline mode is on
	// gridlineMode - indicates that gridline mode is on
	// actionListeners - where all the action listeners are stored
	// secureChar - default character for secure TextFiled (JPasswordField)
	// secureCharSet - flag indicating that secureChar is set properly or not
	// dataModified - flag indicating that the last getString changed the
	//		field's value
	// fieldsByLine - GFXHandlerField object references vis-a-vis line number
	// isDirty - mark screen being dirty
	// terminator - terminator key that ended the last getString
	// exitKey - KeyValue for the key that exited getString() method (if none
	//           of the ones specified terminators)
	// numInputFields - number of input fields on screen
	// allowChars - list of allowed chars on current getString input
	// forceUppercase - force uppercase?
	// terminatorsToListenFor - terminating keys to listen for during
	//		getString or waitForTerminatorKey.
	// addNotifyCalled - flag indicating whether addNotify was called on this
	//		object or not.
	// curFont - current font
	// boldFont - font used for bold characters
	// plainFont - font used as default (non-bold, non-reverse)

	private int lines = DEFAULT_LINES;
	private int columns = DEFAULT_COLUMNS;
	private boolean forcedTimeout = false;
	private boolean isJFC = false;
	private Container panelForWindow;
	private int cellWidth = -1;
	private int cellHeight = -1;
	private int cursorx = 0;
	private int cursory = 0;
	private int defaultFG = -1;
	private int defaultBG = -1;
	private int curIndexFG = -1;
	private int curIndexBG = -1;
	private int curAttr = 0;
	public Color curFG;
	public Color curBG;
	private int curFontSize = 12;
	private boolean reverseMode = false;
	private boolean underlineMode = false;
	private boolean highlightMode = false;
	private boolean reverseIt = false;
	private boolean leftlineMode = false;
	private boolean overlineMode = false;
	private boolean gridlineMode = false;
	private Vector actionListeners = null;
	private char secureChar = ' ';
	private boolean secureCharSet = false;
	private boolean dataModified = false;
	private Vector[] fieldsByLine = null;
	private boolean isDirty = false;
	private KeyValue terminator = null;
	private KeyValue exitKey = null;
	private int numInputFields = 0;
	private String allowChars = null;
	private boolean forceUppercase = false;
	private KeyValue[] terminatorsToListenFor = null;
	private boolean addNotifyCalled = false;
	public font curFont;
	public font boldFont;
	public font plainFont;
	private boolean listenForFocus = false;
	private Component focusComponent = null;
	private boolean focusLostTrigger = false;

	// Declare a global JFC handler.

	private GFXHandlerJFC termJFC;

	// Define a field object that is capable of holding data about
	// text fields and text labels ("fields" in the screen).

	public class GFXHandlerField {

		private String name = null;
		private boolean isField = false;
		private String text = null;
		private int textColumns = 0;
		private Rectangle bounds = null;
		private Component c = null;
		private boolean isJFC = true;
		private Color curFG = null;
		private Color curBG = null;

		GFXHandlerField(String name, boolean isField, String text,
		int textColumns, int posx, int posy, int width, int height,
		boolean isJFC, Color curFG, Color curBG) {

			this.name = name;
			this.isField = isField;
			this.text = text;
			this.textColumns = textColumns;
			this.bounds = new Rectangle(posx, posy, width, height);
			this.isJFC = isJFC;
			this.curFG = curFG;
			this.curBG = curBG;
		}

		String getName() { return(this.name); }
		void setName(String val) { this.name = val; }

		boolean isField() { return(this.isField); }
		void setField(boolean flag) { this.isField = flag; }

		String getText() { return(this.text); }
		void setText(String val) { this.text = val; }

		int getTextColumns() { return(this.textColumns); }
		void setTextColumns(int val) { this.textColumns = val; }

		Rectangle getBounds() { return(this.bounds); }
		void setBounds(Rectangle r) { this.bounds = r; }

		Color getFG() { return(this.curFG); }
		void setFG(Color fg) { this.curFG = fg; }

		Color getBG() { return(this.curBG); }
		void setBG(Color bg) { this.curBG = bg; }

		void setJFC(boolean flag) { this.isJFC = flag; }
		boolean isJFC() { return(this.isJFC); }

		Component getComponent() {

			if (this.c == null) { createComponent(); }
			return(this.c);
		}

		private void createComponent() {

			if (this.isJFC) {

				if (this.isField) {

					try {
						JTextField jf = new JPasswordField(this.text,
						this.textColumns) {

							public boolean isManagingFocus() { return(true); }

							protected void processComponentKeyEvent(
							KeyEvent evt) {

								try {
									switch (evt.getKeyCode()) {
										case KeyEvent.VK_TAB:
											evt.consume(); return;
									}
								} catch (Throwable t) { }
								super.processComponentKeyEvent(evt);
							}
						};

						// Echo typed text as is.

						((JPasswordField)jf).setEchoChar('\u0000');

						// Compute the preferred span.

						jf.getUI().getRootView(jf).getPreferredSpan(1);
						this.c = jf;

					} catch (Exception e) { }

				} else {

					try {
						JLabel l = new JLabel(this.text);
						l.setOpaque(true);
						this.c = l;
						this.c.setForeground(this.curFG);
						this.c.setBackground(this.curBG);
					}
					catch (Exception e) { }
				}

			} else { // Not JFC/Swing

				if (this.isField) {

					try {
						this.c = new TextField(this.text, this.textColumns);

					} catch (Exception e) { }

				} else {

					try {
						this.c = new Label(this.text);
						this.c.setForeground(this.curFG);
						this.c.setBackground(this.curBG);

					} catch (Exception e) { }
				}
			}

			if (this.c != null) {

				curFont.setFont(this.c);
				this.c.setName(this.name);
				this.c.setBounds(this.bounds);
			}
		}
	}

	public GFXHandler() throws Throwable {

		this("Console", Color.black, Color.lightGray, DEFAULT_LINES,
		DEFAULT_COLUMNS);
	}

	public GFXHandler(String title) throws Throwable {

		this(title, Color.black, Color.lightGray, DEFAULT_LINES,
		DEFAULT_COLUMNS);
	}

	public GFXHandler(String title, Color fg, Color bg) throws Throwable {

		this(title, fg, bg, DEFAULT_LINES, DEFAULT_COLUMNS);
	}

	public GFXHandler(String title, Color fg, Color bg, int lines,
	int columns) throws Throwable {

		if (debugMode) { debug("Called GFXHandler(), lines=" + lines); }

		this.lines = lines;
		this.columns = columns;

		// Instantiate the screen (array of objects that will
		// hold the fields (<text> and <input> fields) and labels.

		this.fieldsByLine = new Vector[lines];

		// Get current region and language

		String region = null;
		String language = null;

		try { region = Utilities.getParameter("user.region"); }
		catch (Exception e) { }

		if (region == null) { region = "US"; }

		try { language = Utilities.getParameter("user.language"); }
		catch (Exception e) { }

		if (language == null) { language = "en"; }

		String curFontSizeString = Utilities.getParameter(
		"console_font_size_" + language + "_" + region);

		if (curFontSizeString == null) {

			curFontSizeString = Utilities.getParameter("console_font_size_"
			+ language);
		}

		if (curFontSizeString == null) { curFontSizeString =
		Utilities.getParameter("console_font_size"); }

		if (curFontSizeString == null) { this.curFontSize = 12; }

		else {

			try { this.curFontSize =
			Utilities.parseInt(curFontSizeString); }
			catch (Exception e) { this.curFontSize = 12; }
		}

		// Is JFC available?

		try { JLabel l = new JLabel(); this.isJFC = true; }
		catch (Throwable t) { this.isJFC = false; }

		// Do some AWT/Swing specific JFC stuff, here.

		this.panelForWindow = createPanel();

		// Set this font size.

		setFontSize(this.curFontSize);

		// Set default colors

		int defaultForegroundIndex =
		ScreenProperty.getClosestColorIndex(fg);
		int defaultBackgroundIndex =
		ScreenProperty.getClosestColorIndex(bg);
		this.curFG= ScreenProperty.getColorObject(defaultForegroundIndex);
		this.curBG= ScreenProperty.getColorObject(defaultBackgroundIndex);
		setDefaultColors(defaultForegroundIndex, defaultBackgroundIndex);
	}

	private Container createPanel() {

		if (this.isJFC) {

			// Get the global JFC console handler.

			if (this.termJFC == null) { this.termJFC =
			new GFXHandlerJFC(); }

			return(this.termJFC.createPanel(this));

		} else {

			// AWT panel

			return(new AWTPanel(this));
		}
	}

	public void addNotify() {

		this.addNotifyCalled = true;

		Container panel = getPanelForWindow();
		Color fg = panel.getForeground();
		Color bg = panel.getBackground();
		int defaultForegroundIndex =
		ScreenProperty.getClosestColorIndex(fg);
		int defaultBackgroundIndex =
		ScreenProperty.getClosestColorIndex(bg);
		this.curFG = ScreenProperty.getColorObject(defaultForegroundIndex);
		this.curBG = ScreenProperty.getColorObject(defaultBackgroundIndex);
		setDefaultColors(defaultForegroundIndex, defaultBackgroundIndex);

		// Refresh the screen

		forceRefresh(); refresh();
	}

	private int getNumberOfInputFields() { return(this.numInputFields); }

	private Window getWindowForComponent(Component parent) {

		while (true) {

			if (parent == null) { return(null); }
			else if (parent instanceof Window) { return((Window)parent); }
			parent = parent.getParent();
		}
	}

	private GFXHandlerField getFieldAt(int line, int column) {

		int posx = column * getCellWidth();
		Vector columnsVector = this.fieldsByLine[line];

		if (columnsVector == null) { return(null); }

		for (int j = 0; j < columnsVector.size(); j++) {

			GFXHandlerField f = (GFXHandlerField)
			columnsVector.elementAt(j);

			Rectangle b = f.getBounds();
			if (posx < b.x) { continue; }
			else if (posx <= (b.x+b.width)) { return(f); }
			else { break; }
		}
		return(null);
	}

	private String getFieldValue(Component field) {

		try {

			if (this.isJFC) {

				if (field instanceof JLabel) { return(null); }
				else { return(((JTextField)field).getText()); }
			}

			// Assume AWT

			else if (field instanceof Label) { return(null); }
			else { return(((TextField)field).getText()); }
		}
		catch (Exception e) {

			if (debugMode) { e.printStackTrace(System.out); }
			return(null);
		}
	}

	private String getFieldValueAt(int line, int column) {

		if (debugMode) { debug("Called getFieldValueAt(" + line +
		", " + column + ")"); }

		GFXHandlerField field = getFieldAt(line, column);

		if (field == null) {

			if (debugMode) { debug("field is null!"); }
			return(null);
		}

		Component c = field.getComponent();

		if (c == null) { return(field.getText()); }

		return(getFieldValue(c));
	}

	/**
	 * <code>innerRefresh</code> refresh the screen.
	 *
	 * @return	true if screen updated; false, otherwise.
	 */

	private boolean innerRefresh() {

		if (debugMode) { debug("Called innerRefresh()"); }

		// If addNotify wasn't called, we can't "refresh"...

		if (this.addNotifyCalled == false) { return(false); }

		Container panel = getPanelForWindow();

		if (panel != null) { panel.repaint(); }

		// All fields are now drawn...

		this.isDirty = false;
		if (debugMode) { debug("Done with innerRefresh()"); }
		return(true);
	}

	private void scroll() {  /* NOT SUPPORTED */ }

	public void focusGained(FocusEvent evt) {

		synchronized(this.focusLock) {

			if (this.focusLostTrigger) {

				// Focus has passed to this component (i.e., a gain).

				this.focusComponent = evt.getComponent();
				this.focusLostTrigger = false;
				this.terminator = null;
				this.exitKey = null;
				notifyOfFocusChange();
			}
		}
	}

	public void focusLost(FocusEvent evt) {

		synchronized(this.focusLock) {

			if (this.listenForFocus == false) { return; }

			// Only a permanent loss of focus counts; the matching
			// "gain" on the other component follows.

			if ((evt != null) && (evt.isTemporary() == false)) {

				// Reset last focused component.

				this.focusComponent = null;

				// Set trigger that a focus change has occurred
				// (used when the focusGained is called on another object).

				this.focusLostTrigger = true;
			}
		}
	}

	private final Object focusLock = new Object();

	private void waitForFocusChange() {

		synchronized (this.focusLock) {

			// Turn on focus listener and wait...

			this.listenForFocus = true;
			try { this.focusLock.wait(); }
			catch (Exception e) { };
			this.listenForFocus = false;
		}
	}

	private void notifyOfFocusChange() {

		synchronized (this.focusLock) {

			// Notify waiting thread of focus change.

			try { this.focusLock.notify(); }
			catch (Exception e) { };
		}
	}

	public void keyPressed(KeyEvent e) {

		synchronized (this.focusLock) {

			// Convert KeyEvent to KeyValue that is universally
			// recognized across terminal and GUI interfaces.

			KeyValue k = new KeyValue(e);
			int modifier = k.getKeyModifier();
			char keyChar = k.getKeyChar();

			if (modifier == 0) {

				if (isPrintable(keyChar)) {

					if (this.allowChars != null) {

						// Does the character fall within the default list
						// of characters allowed?

						if (this.allowChars.indexOf(keyChar) < 0) {

							// Not in list -- do not echo to screen.

							e.consume();
							return;
						}
					}

					if (this.forceUppercase) {

						char upperChar = Character.toUpperCase(keyChar);

						if (keyChar != upperChar) {

							// Re-dispatch the key as its uppercase
							// character.

							Component c = e.getComponent();

							if (c != null) {

								c.dispatchEvent(new KeyEvent(c, e.getID(),
								e.getWhen(), e.getModifiers() | KeyEvent.SHIFT_MASK,
								e.getKeyCode(), upperChar));
							}
							e.consume();
						}
					}
				}
			}
		}
	}

	public void keyReleased(KeyEvent e) {

		synchronized (this.focusLock) {

			// Convert KeyEvent to KeyValue that is universally
			// recognized across terminal and GUI interfaces.

			KeyValue k = new KeyValue(e);
			int modifier = k.getKeyModifier();
			int keyCode = k.getKeyCode();
			char keyChar = k.getKeyChar();

			if (modifier == 0) {

				if (isPrintable(keyChar)) {

					if (this.allowChars != null) {

						// Does the character fall within the default list
						// of characters allowed?

						if (this.allowChars.indexOf(keyChar) < 0) {

							// Not in list -- do not echo to screen.

							e.consume();
							return;
						}
					}

					if (this.forceUppercase) {

						char upperChar = Character.toUpperCase(keyChar);

						if (keyChar != upperChar) {

							// Re-dispatch the key as its uppercase
							// character.

							Component c = e.getComponent();

							if (c != null) {

								c.dispatchEvent(new KeyEvent(c, e.getID(),
								e.getWhen(), e.getModifiers() | KeyEvent.SHIFT_MASK,
								e.getKeyCode(), upperChar));
							}
							e.consume();
							return;
						}
					}
				}
			}

			if (this.terminatorsToListenFor != null) {

				if (debugMode) { debug("terminatorsToListenFor.length=" +
				this.terminatorsToListenFor.length); }

				for (int i = 0; i < this.terminatorsToListenFor.length; i++) {

					if (debugMode) { debug("terminatorsToListenFor[" +
					i + "]=" + this.terminatorsToListenFor[i]); }

					if (debugMode && (this.terminatorsToListenFor[i] == null)) {

						debug("PROBLEM!");
					}

					if (k.equals(this.terminatorsToListenFor[i])) {

						// Setting terminator to <key> will cause the waiting
						// thread to act upon this <key> instead of the
						// enter key (which is the current default).

						this.terminator = k;
						this.exitKey = null;
						notifyOfFocusChange();
						return;
					}
				}
			}

			// By default, reset terminator.

			this.terminator = null;

			// Check for the keys that leave the field without being
			// terminators.

			if (modifier == KeyValue.SHIFT) {

				switch (keyCode) {

					case KeyEvent.VK_TAB:
						this.exitKey = k; notifyOfFocusChange(); return;
				}

			} else if (modifier == KeyValue.CONTROL) {

				switch (keyCode) {

					case KeyEvent.VK_HOME:
						this.exitKey = k; notifyOfFocusChange(); return;

					case KeyEvent.VK_END:
						this.exitKey = k; notifyOfFocusChange(); return;
				}

			} else if ((modifier == 0) &&
			(keyCode == KeyEvent.VK_TAB)) {

				this.exitKey = k; notifyOfFocusChange(); return;
			}
		}
	}

	public void keyTyped(KeyEvent e) {

		synchronized (this.focusLock) {

			// Convert KeyEvent to KeyValue that is universally
			// recognized across terminal and GUI interfaces.

			KeyValue k = new KeyValue(e);
			int modifier = k.getKeyModifier();
			char keyChar = k.getKeyChar();

			if (modifier == 0) {

				if (isPrintable(keyChar)) {

					if (this.allowChars != null) {

						// Does the character fall within the default list
						// of characters allowed?

						if (this.allowChars.indexOf(keyChar) < 0) {

							// Not in list -- do not echo to screen.

							e.consume();
							return;
						}
					}

					if (this.forceUppercase) {

						char upperChar = Character.toUpperCase(keyChar);

						if (keyChar != upperChar) {

							// Re-dispatch the key as its uppercase
							// character.

							Component c = e.getComponent();

							if (c != null) {

								c.dispatchEvent(new KeyEvent(c, e.getID(),
								e.getWhen(), e.getModifiers() | KeyEvent.SHIFT_MASK,
								e.getKeyCode(), upperChar));
							}
							e.consume();
						}
					}
				}
			}
		}
	}

	public static final boolean isPrintable(char ch) {

		return(ch >= '\u0020' && ch != '\u007f' && ch != '\uFFFF');
	}

	public boolean print(String text) {

		if (debugMode) { debug("Called print(" + text + ")"); }

		if (text == null) { return(false); }

		boolean isField = (
		(this.curAttr & ScreenProperty.INPUT_CAPABLE) == ScreenProperty.INPUT_CAPABLE);
		int textColumns = text.length();

		text = text.trim();

		int cellWidth = getCellWidth();
		int cellHeight = getCellHeight();
		int posx = cellWidth * this.cursorx;
		int posy = cellHeight * this.cursory;
		int width = (cellWidth * textColumns) + 5;
		int height = cellHeight;

		// Empty labels are ignored.

		if (isField || (text.length() > 0)) {

			// We *must* create a new field/label to place in this array...

			try {

				GFXHandlerField c = null;
				String name = (isField ? "Field " : "Label ") +
				"(" + this.cursorx + ", " + this.cursory + ")";
				Vector columnsVector = this.fieldsByLine[this.cursory];

				if (columnsVector != null) {

					Component curComponent = null;

					// Must first check if object has been declared
					// at the position before inserting (i.e., replace
					// the existing object of it exists with the new object).

					int i = 0;
					int len = columnsVector.size();

					for (; i < len; i++) {

						GFXHandlerField cur = (GFXHandlerField)
						columnsVector.elementAt(i);

						Rectangle b = cur.getBounds();
						if (posx == b.x) {

							// If there is already an object at this location,
							// get its component.

							curComponent = cur.getComponent();

							// We need to replace this one!

							columnsVector.removeElementAt(i);
							c = new GFXHandlerField(name, isField,
							text, textColumns, posx, posy, width, height,
							this.isJFC, this.curFG, this.curBG);

							Container panel = getPanelForWindow();

							if (panel != null) { synchronized(panel.getTreeLock()) {

								if (curComponent.getParent() == panel) {

									if (cur.isField()) {

										curComponent.removeFocusListener(this);
									}

									panel.remove(curComponent);
									curComponent = c.getComponent();

									if (isField) {

										curComponent.addFocusListener(this);
									}
									panel.add(curComponent);
								}
							}}

							columnsVector.insertElementAt(c, i);
							break;

						} else if (posx <= b.x) {

							continue;

						} else {

							c = new GFXHandlerField(name, isField,
							text, textColumns, posx, posy, width, height,
							this.isJFC, this.curFG, this.curBG);
							Container panel = getPanelForWindow();

							if (panel != null) {

								curComponent = c.getComponent();

								if (curComponent != null) {

									if (isField) {

										curComponent.addFocusListener(this);
									}
									panel.add(curComponent);
								}
							}
							columnsVector.insertElementAt(c, i);
							break;
						}
					}

					if (i == len) { // At the end

						c = new GFXHandlerField(name, isField,
						text, textColumns, posx, posy, width, height,
						this.isJFC, this.curFG, this.curBG);
						Container panel = getPanelForWindow();

						if (panel != null) {

							curComponent = c.getComponent();

							if (curComponent != null) {

								if (isField) {

									curComponent.addFocusListener(this);
								}
								panel.add(curComponent);
							}
						}
						columnsVector.addElement(c);
					}

				} else { // Nothing on that row yet.

					c = new GFXHandlerField(name, isField,
					text, textColumns, posx, posy, width, height,
					this.isJFC, this.curFG, this.curBG);
					Container panel = getPanelForWindow();

					if (panel != null) {

						Component curComponent = c.getComponent();

						if (curComponent != null) {

							if (isField) {

								curComponent.addFocusListener(this);
							}
							panel.add(curComponent);
						}
					}
					columnsVector = new Vector();
					columnsVector.addElement(c);
					this.fieldsByLine[this.cursory] = columnsVector;
				}

			} catch (Exception e) { return(false); }

			this.isDirty = true;

			if (isField) { this.numInputFields++; }
		}

		this.cursorx += textColumns;

		// Move cursor...

		if (this.cursorx >= this.columns) {

			this.cursorx = this.columns-1;
		}
		return(true);
	}

	public boolean println(String text) {

		print(text);

		if (this.cursory+1 >= this.lines) {

			scroll();
			move(this.lines-1, 0);
			return(true);

		} else {

			move(this.cursory+1, 0);
			return(true);
		}
	}

	public String getString(String curString, boolean auto, boolean secure,
	KeyValue[] terminators, int index, boolean advance, char promptChar,
	String allowChars,	boolean forceUppercase, String editMask) {

		if (debugMode) { debug("Called getString(...), curString=" +
		curString + ", addNotifyCalled=" + this.addNotifyCalled +
		", cursorx=" + this.cursorx + ", cursory=" + this.cursory); }

		if (this.isDirty) {

			// Push to screen something that is on the queue...

			refresh();
		}

		GFXHandlerField f = getFieldAt(this.cursory, this.cursorx);

		if (f == null) { return(null); }

		Component c = f.getComponent();

		if (c == null) { return(null); }

		if (debugMode) { debug("getting window for component"); }
		Window w = getWindowForComponent(c);
		if (w == null) { return(null); }
		Component focusOwner = null;

		// Reset forcedTimeout flag...

		this.forcedTimeout = false;

		// Get original length of string

		int maxLen = 0;

		if (curString != null) { maxLen = curString.length(); }

		String value = null;
		String origValue = null;

		this.allowChars = allowChars;
		this.forceUppercase = forceUppercase;
		this.terminatorsToListenFor = terminators;
		this.dataModified = false;
		this.terminator = null;
		this.exitKey = null;

		// Move the window's focus to the field.

		while(true) {

			focusOwner = w.getFocusOwner();

			if (focusOwner == null) { break; }
			else if (focusOwner == c) { break; }

			// Direct the focus to the component.

			c.requestFocus();

			// Next, transfer focus from focused component to this component.

			focusOwner.transferFocus();

			// Now, wait a bit before rechecking the "requestFocus" call.

			try { Thread.sleep(150L); } catch (Exception e) { }
		}

		if (this.isJFC) {

			// Set character for hidden or non-hidden behavior...

			try {

				if (secure) { ((JPasswordField)c).setEchoChar(
				getSecureChar()); }
				else { ((JPasswordField)c).setEchoChar('\u0000'); }

			} catch (Exception e) { }

			try {

				if (index >= 0) {

					((JTextComponent)c).setCaretPosition(index);
					c.repaint();
				}

			} catch (Exception e) { }

		} else {

			// Set character for hidden or non-hidden behavior...

			try { if (secure) { ((TextField)c).setEchoChar(
			getSecureChar()); } } catch (Exception e) { }
		}

		origValue = getFieldValue(c);
		c.addKeyListener(this);
		if (debugMode) { debug("waiting for focus change"); }
		waitForFocusChange();
		if (debugMode) { debug("Done..."); }
		c.removeKeyListener(this);
		value = getFieldValue(c);

		if (debugMode) { debug("value=" + value + ", terminator=" +
		this.terminator + ", exitKey=" + this.exitKey); }

		if ((value != null) && (value.length() > maxLen))
		{ value = value.substring(0, maxLen); }

		// By now, a change should have occurred: focus selected another
		// component OR this focus component lost focus somehow
		// (since the focusLock.wait() returned).

		try {

			if ((this.terminator == null) && (this.exitKey == null)) {

				if ((this.focusComponent == null) || (this.focusComponent == c)) {

					if (debugMode) { debug("Focus component is null or same as c, focusComponent=" +
					this.focusComponent); }

					this.focusComponent = null;

				} else {

					Point pt = this.focusComponent.getLocation();
					this.focusComponent = null;

					int cellWidth = getCellWidth();
					int cellHeight = getCellHeight();

					if ((cellWidth > 0) && (cellHeight > 0)) {

						// Determine the cell number for where the mouse
						// was released...

						int mouseClickX = pt.x / cellWidth;
						int mouseClickY = pt.y / cellHeight;

						if (debugMode) { debug("Calling fireActionEvent..."); }

						// Reset last KEY pressed exit-button...

						this.exitKey = null;

						// Fire the event with the clicked cell information in
						// the String variable.

						fireActionEvent(new ActionEvent(this, 0,
						"MOUSE_RELEASED " + mouseClickX + ", " + mouseClickY));

						if ((value != null) && (value.equals(origValue) == false)) {

							this.dataModified = true;
						}

						return(value);
					}
				}
			}
		}
		catch (Exception e) { if (debugMode) { e.printStackTrace(System.out); } }

		// By default, return the value of the current field
		// (which was ended by either an "Enter" or fell-through
		//  as a terminator or exitKey, which returns the "value"
		//  of the current field, anyway).

		if (debugMode) { debug("returning value='" + value +
		"', terminator=" + this.terminator + ", exitKey=" +
		this.exitKey); }

		if ((value != null) && (value.equals(origValue) == false)) {

			this.dataModified = true;
		}

		return(value);
	}

	public String getString() {

		this.forcedTimeout = false;

		return(null);
	}

	public void waitForTerminatorKey(KeyValue[] terminators) {

		this.forcedTimeout = false;

		Window w = getWindowForComponent(getPanelForWindow());

		if (w == null) { return; }

		if (debugMode) { debug("Calling addKeyListener..."); }

		this.terminatorsToListenFor = terminators;
		w.addKeyListener(this);
		if (debugMode) { debug("waiting for focus change"); }
		waitForFocusChange();
		if (debugMode) { debug("Done..."); }
		w.removeKeyListener(this);
	}

	public KeyValue getTerminator() { return(this.terminator); }

	public KeyValue getExitKey() { return(this.exitKey); }

	public void clearScreen() {

		// Remove focus listeners and clear the screen

		for (int i = 0; i < this.lines; i++) {

			Vector columnsVector = this.fieldsByLine[i];

			if (columnsVector != null) {

				int size = columnsVector.size();

				for (int j = 0; j < size; j++) {

					GFXHandlerField cur = (GFXHandlerField)
					columnsVector.elementAt(j);

					if (cur.isField()) {

						Component curComponent = cur.getComponent();

						if (curComponent != null) {

							curComponent.removeFocusListener(this);
						}
					}
				}

				columnsVector.removeAllElements();
				this.isDirty = true;
			}
		}

		// Remove all the already existing components from the window...

		Container panel = getPanelForWindow();

		if (panel != null) { panel.removeAll(); }

		this.numInputFields = 0;

		// Move cursor manually to 0,0.

		move(0, 0);
	}

	public void clrtoeol() { /* NOT SUPPORTED */ }

	public void clrtobot() { /* NOT SUPPORTED */ }

	public void showCursor() { /* NOT SUPPORTED */ }

	public void hideCursor() { /* NOT SUPPORTED */ }

	public boolean refresh() {

		if (this.isDirty) { return(innerRefresh()); }
		else {

			// Nothing to refresh.

			return(true);
		}
	}

	public boolean setDefaultColors(int fg, int bg) {

		if (fg >= 0) { this.defaultFG = fg; }
		if (bg >= 0) { this.defaultBG = bg; }

		forceRefresh();

		return(true);
	}

	public boolean setDefaultColors(Color fgc, Color bgc) {

		int fg = -1;

		if (fgc != null) { fg = ScreenProperty.getClosestColorIndex(fgc); }

		int bg = -1;

		if (bgc != null) { bg = ScreenProperty.getClosestColorIndex(bgc); }

		return(setDefaultColors(fg, bg));
	}

	public boolean setScreenResolution(int lines, int columns) {

		if (debugMode) { debug("Called setScreenResolution(" + lines +
		", " + columns + ")"); }

		// First, hide cursor...

		hideCursor();

		// Now, set size...

		this.lines = lines;
		this.columns = columns;

		if (this.fieldsByLine.length < lines) {
			this.fieldsByLine = java.util.Arrays.copyOf(this.fieldsByLine, lines);
		}

		int realHeight = getCellHeight() * lines;
		int realWidth = getCellWidth() * columns;

		synchronized (this.pSize) {
			this.pSize.width = realWidth;
			this.pSize.height = realHeight;
		}
		Container panelForWindow = getPanelForWindow();
		panelForWindow.setSize(realWidth, realHeight);

		int cx = this.cursorx;
		int cy = this.cursory;

		// Now, clear screen...

		clearScreen();
		move(cy, cx);
		return(true);
	}

	public int getCellWidth() {

		if (this.cellWidth < 0) { this.cellWidth = this.plainFont.getWidth(); }
		return(this.cellWidth);
	}

	public void setCellWidth(int val) { this.cellWidth = val; }

	public int getCellHeight() {

		if (this.cellHeight < 0) { this.cellHeight =
		this.plainFont.getHeight()+1; }
		return(this.cellHeight);
	}

	public void setCellHeight(int val) { this.cellHeight = val; }

	public Font getFont() {

		return(this.curFont.getFont());
	}

	public void setFont(Font f) {

		if (f == null) { return; }
		if (!f.getName().equals(defaultFontName)) { boldFont = null; }
		defaultFontName = f.getName();
		setFontSize(f.getSize());
	}

	public boolean setFontSize(int fontSize) {

		if (debugMode) { debug("Called setFontSize(" + fontSize + ")"); }

		if ((boldFont != null) && (boldFont.getSize() == fontSize)) {

			return(true);
		}

		this.curFontSize = fontSize;
		setCellWidth(-1);
		setCellHeight(-1);
		Container panel = getPanelForWindow();
		this.plainFont = new font(fontSize, false, panel);
		this.boldFont = new font(fontSize, true, panel);
		this.curFont = this.plainFont;
		setScreenResolution(this.lines, this.columns);
		Component parent = panel;

		while ((parent != null) && (parent instanceof Frame) == false) {

			parent = parent.getParent();
		}

		if (parent != null) {

			Frame f = (Frame)parent;
			f.setVisible(true);
			f.pack();
		}

		return(true);
	}

	public boolean move(int line, int column) {

		if ((line >= this.lines) ||
		    (column >= this.columns) ||
		    (line < 0) || (column < 0)) { /* Out of bounds */
			return(false);
		}

		this.cursorx = column;
		this.cursory = line;
		return(true);
	}

	public int getLines() { return(this.lines); }

	public int getColumns() { return(this.columns); }

	public int getCursorX() { return(this.cursorx); }

	public int getCursorY() { return(this.cursory); }

	public void beep() { Utilities.beep(); }

	public void setScrollable(boolean flag) { /* NOT SUPPORTED */ }

	public Container getPanelForWindow() { return(this.panelForWindow); }

	public KeyValue getChar() { return(null); }

	public void forceRefresh() { this.isDirty = true; }

	public void setGetStringTimeout(long millis) { /* NOT SUPPORTED */ }

	public void forceGetStringTimeout() {

		if (this.forcedTimeout == false) {

			this.forcedTimeout = true;
		}
	}

	public boolean isGetStringTimeout() { return(this.forcedTimeout); }

	public boolean isDataModified() {

		return(this.dataModified);
	}

   private void fireActionEvent(ActionEvent e) {

		if (debugMode) { debug("Called fireActionEvent(" + e + ")"); }

		if (this.actionListeners != null) {

			if (debugMode) { debug("synchronized on actionListeners"); }

			synchronized (this.actionListeners) {

				for (int i = 0; i < this.actionListeners.size(); i++) {

					ActionListener l = (ActionListener)
					this.actionListeners.elementAt(i);
					if (debugMode) { debug("l=" + l); }
					l.actionPerformed(e);
				}
			}
		}
	}

	public void addActionListener(ActionListener l) {

		if (l == null) { return; }

		if (this.actionListeners == null) {

			this.actionListeners =
			new Vector();

		}

		synchronized (this.actionListeners) {

			if (this.actionListeners.contains(l) == false) {

				// Push listener

				this.actionListeners.addElement(l);
			}
		}
	}

	public void removeActionListener(ActionListener l) {

	  	if ((l == null) || (this.actionListeners == null)) { return; }

		synchronized (this.actionListeners) {

			if (this.actionListeners.contains(l) == false) { return; }

			// Pop listener

			this.actionListeners.removeElement(l);
		}
	}

	private void removeAllActionListeners() {

		// Remove action listeners

		if (this.actionListeners == null) { return; }

		synchronized (this.actionListeners) {

			this.actionListeners.removeAllElements();
			this.actionListeners = null;
		}
	}

	public void end() {

		// Clear fields from screen

		clearScreen();

		// Remove action listeners...

		removeAllActionListeners();
	}

	public void setSecureChar(char ch) {

		this.secureChar = ch;
		this.secureCharSet = true;
	}

	public char getSecureChar() {

		if (this.secureCharSet) { return(this.secureChar); }

		String temp = Utilities.getParameter("SECURE-CHAR");

		if ((temp != null) && (temp.length() == 1)) {

			return(temp.charAt(0));
		}
		return('*');
	}

	public void setAttributes(int attr, int fg, int bg) {

		if (fg == 2) { fg = this.defaultFG; }
		if (bg == 0) { bg = this.defaultBG; }

		this.curAttr = attr;
		attr &= mask; attr &= ~colorMask;

		if ((fg >= 0) && (fg < 16)) { attr |= ((fg << fgShift) |
		fgColorSetMask); }
		if ((bg >= 0) && (bg < 16)) { attr |= ((bg << bgShift) |
		bgColorSetMask); }

		if (((attr & ScreenProperty.REVERSE_VIDEO) != 0) != reverseMode) {

			reverseMode = !reverseMode;

			if (debugMode) { debug("reverseMode=" + reverseMode); }
		}

		if (reverseIt) {

			this.reverseIt = false;
			Color tempc = this.curBG;
			this.curBG = this.curFG;
			this.curFG = tempc;
			int tempi = this.curIndexBG;
			this.curIndexBG = this.curIndexFG;
			this.curIndexFG = tempi;
			if (debugMode) { debug("xxxx" + "   " +
			"REVERSE MODE OFF, curFG=" + this.curFG +
			", curBG=" + this.curBG); }
		}

		if (((attr & fgColorSetMask) > 0 && (this.curIndexFG != fg))){

			this.curIndexFG = fg;
			Color color = ScreenProperty.getColorObject(fg);

			if (color != null) {

				this.curFG = color;
			}
		}

		if (((attr & bgColorSetMask) > 0 && (this.curIndexBG != bg))){

			this.curIndexBG = bg;
			Color color = ScreenProperty.getColorObject(bg);

			if (color != null) {

				this.curBG = color;
			}
		}

		if (reverseMode) {

			this.reverseIt = true;
			Color tempc = this.curBG;
			this.curBG = this.curFG;
			this.curFG = tempc;
			int tempi = this.curIndexBG;
			this.curIndexBG = this.curIndexFG;
			this.curIndexFG = tempi;
			if (debugMode) { debug("xxxx" + "   " +
			"REVERSE MODE ON, curFG=" + this.curFG +
			", curBG=" + this.curBG); }
		}

		if (underlineMode != ((attr & ScreenProperty.UNDERLINE) != 0)) {

			underlineMode = !underlineMode;
		}

		if (leftlineMode != ((attr & ScreenProperty.LEFTLINE) != 0)) {

			leftlineMode = !leftlineMode;
		}

		if (overlineMode != ((attr & ScreenProperty.OVERLINE) != 0)) {

			overlineMode = !overlineMode;
		}

		if (gridlineMode != ((attr & ScreenProperty.GRIDLINE) != 0)) {

			gridlineMode = !gridlineMode;
		}

		if (highlightMode != ((attr & ScreenProperty.HIGHLIGHT) != 0)) {

			highlightMode = !highlightMode;
		}

		if (highlightMode) {

			if (this.curFont != this.boldFont) {

				// Set the font

				this.curFont = this.boldFont;
			}

		} else if (this.curFont != this.plainFont) {

			// Set the font

			this.curFont = this.plainFont;
		}
	}

	public void clearAttributes() {

		if (debugMode) { debug("Called clearAttributes()"); }

		this.curAttr =
		0;

		this.curIndexFG = this.defaultFG;
		this.curIndexBG = this.defaultBG;
		this.curFG = ScreenProperty.getColorObject(this.defaultFG);
		this.curBG = ScreenProperty.getColorObject(this.defaultBG);

		// The colours are unswapped again, so the next call has no reverse swap to undo.

		this.reverseIt = false;
	}

	public int getAttributes() { return(this.curAttr); }

	public int getFG() { return(this.curIndexFG); }

	public int getBG() { return(this.curIndexBG); }

	public void setFG(Color fgc) {

		int fg = -1;

		if (fgc != null) { fg = ScreenProperty.getClosestColorIndex(fgc); }

		setFG(fg);
	}

	public void setBG(Color bgc) {

		int bg = -1;

		if (bgc != null) { bg = ScreenProperty.getClosestColorIndex(bgc); }

		setBG(bg);
	}

	public void setFG(int fg) {

		setAttributes(getAttributes(), fg, -1);
	}

	public void setBG(int bg) {

		setAttributes(getAttributes(), -1, bg);
	}

	public int getDefaultFG() { return(this.defaultFG); }

	public int getDefaultBG() { return(this.defaultBG); }

	private Dimension pSize = new Dimension(0,0);
	public static String defaultFontName = null;
	public static int defaultFontWidth = -1;
	public static int defaultFontWidthMin = -1;
	public static int defaultFontWidthMax = -1;
	public static double defaultFontWidthMult = 1;

	static { try {

		// Scan the JVM version string...

		String s = Utilities.getParameter("java.version");

		int check = 0;

		if (s != null) { for (int i = 0; i < s.length(); i++) {

			char c = s.charAt(i);

			if ((c >= '0') && (c <= '9')) {

				if (++check == 1) {

					if (c == '1') { check++; } else {

						break;
					}
				} else {

					break;
				}
			}
		}}

	} catch (Throwable t) { } }

	public Dimension getPreferredSize() {

		synchronized(this.pSize) { return(this.pSize); }
	}

	public Dimension getSize() { return(getPreferredSize()); }

	class font {

		@Override
		public String toString() {

			return(this.myFont + "");
		}
		private int getMaxAdvance(FontMetrics metrics) {

			if (defaultFontWidth > 2) {

				// Must set width size overriding the actual font width

				if ((defaultFontWidthMin != -1) &&
					(defaultFontWidth < defaultFontWidthMin)) {

					return(defaultFontWidthMin);
				}

				else if ((defaultFontWidthMax != -1) &&
					(defaultFontWidth > defaultFontWidthMax)) {

					return(defaultFontWidthMax);
				}
				return(defaultFontWidth);

			} else {

				return(metrics.charWidth('0'));
			}
		}
		private void setupFont(boolean bold, int size) {

			this.bold = bold;

			if (defaultFontName == null) {

				String region = null;
				String language = null;

				try { region = Utilities.getParameter("user.region"); }
				catch (Exception e) { }

				if (region == null) { region = "US"; }

				try { language = Utilities.getParameter("user.language"); }
				catch (Exception e) { }

				if (language == null) { language = "en"; }

				try { defaultFontName =
				Utilities.getParameter("console_font_" + language +
				"_" + region);

				if (defaultFontName == null) {

					defaultFontName = Utilities.getParameter(
					"console_font_" + language);
				}

				if (defaultFontName == null) { defaultFontName =
				Utilities.getParameter("console_font"); }}

				catch (Throwable t) { }

				String defaultFontWidthString = Utilities.getParameter(
				"console_width");

				String defaultFontWidthMaxString = Utilities.getParameter(
				"console_width_max");

				String defaultFontWidthMinString = Utilities.getParameter(
				"console_width_min");

				String defaultFontWidthMultString = Utilities.getParameter(
				"console_width_mult");

				// The combined "console" parameter is comma-separated:
				// width, min width, max width, width multiplier, font name.

				try {

					String combined = Utilities.getParameter(
					"console_" + language + "_" + region);

					if (combined == null) {

						combined = Utilities.getParameter(
						"console_" + language);
					}

					if (combined == null) {

						combined = Utilities.getParameter(
						"console");
					}

					if (combined != null) {

						int counter = 0;
						do {

							String part = null;

							int index = combined.indexOf(',');
							if (index >= 0) {

								try {

									part = combined.substring(0, index);
									combined = combined.substring(index+1);

								} catch (Exception e) {

									part = null;
									combined = null;
								}

							} else {

								part = combined;
								combined = null;
							}

							counter++;

							if (part != null) {

								part = part.trim();

								if (part.length() > 0) switch(counter) {

									case 1: defaultFontWidthString = part;
											break;
									case 2: defaultFontWidthMinString = part;
											break;
									case 3: defaultFontWidthMaxString = part;
											break;
									case 4: defaultFontWidthMultString = part;
											break;
									case 5: defaultFontName = part;
											break;
								}
							}

						} while (combined != null);
					}

				} catch (Throwable t) { }

				if (defaultFontWidthMultString != null) {

					defaultFontWidthMult = new Double(
					defaultFontWidthMultString.trim()).doubleValue();
				}

				if (defaultFontWidthString != null) {

					defaultFontWidth = Utilities.parseInt(
					defaultFontWidthString.trim());

					if (defaultFontWidth < 3) {

						// Must be at least 3 dots (3 pixels) wide.

						defaultFontWidth = -1;
					}
				}

				if (defaultFontWidthMaxString != null) {

					defaultFontWidthMax = Utilities.parseInt(
					defaultFontWidthMaxString.trim());

					if (defaultFontWidthMax < 1) {

						// Must be at least 1 dots (pixel) wide.

						defaultFontWidthMax = -1;
					}
				}

				if (defaultFontWidthMinString != null) {

					defaultFontWidthMin = Utilities.parseInt(
					defaultFontWidthMinString.trim());

					if (defaultFontWidthMin < 1) {

						// Must be at least 1 dots (pixel) wide.

						defaultFontWidthMin = -1;
					}
				}

				// Did not find default anything along the
				// lines we were looking for?  Just use defaults...

				if (defaultFontName == null) {

					// Pick the default font from the vendor of the VM.

					try { String javaVendor =
					Utilities.getParameter("java.vendor");

					if (javaVendor != null) {

						javaVendor = javaVendor.toUpperCase();

						if (javaVendor.startsWith("MICROSOFT")) {

							defaultFontName = "Courier";
						}
					}} catch (Exception e) { }

					if (defaultFontName == null) {

						defaultFontName = preferredFontName;
					}
				}
			}
			if (bold) {

				myFont = new Font(defaultFontName, Font.BOLD, size);

			} else {

				myFont = new Font(defaultFontName, Font.PLAIN, size);
			}
		}

		private void setupMetrics(FontMetrics metrics) {

			if (myFont == null) { return; }

			this.size = myFont.getSize();
			this.height = metrics.getHeight();
			this.descent = metrics.getDescent();
			this.leading = metrics.getLeading();
			this.gap = this.descent;
			this.width = getMaxAdvance(metrics);
		}

		private Font myFont;
		private FontMetrics metrics;
		private int height;
		private int width;
		private int descent;
		private int leading;  // Between lines gap
		private int gap;
		private boolean bold;
		private int size;

		public font(int size, boolean bold, Graphics g) {

			try {

				setupFont(bold, size);
				this.metrics = g.getFontMetrics(this.myFont);
				setupMetrics(this.metrics);

			} catch (Exception e) { }
		}

		public font(int size, boolean bold, Component g) {

			try {

				setupFont(bold, size);

				if (g.getGraphics() != null) {

					this.metrics = g.getGraphics().getFontMetrics(
					this.myFont);
					setupMetrics(this.metrics);

				} else {

					// No graphics yet; measure the font with an
					// off-screen image instead.

					BufferedImage dummyImage = new BufferedImage(
					1, 1, BufferedImage.TYPE_INT_RGB);
					Graphics2D dummyGraphics = dummyImage.createGraphics();
					this.metrics = dummyGraphics.getFontMetrics(this.myFont);
					dummyGraphics.dispose();
					dummyImage = null;
					setupMetrics(this.metrics);
				}

			} catch (Exception e) { }
		}

		public void setFont(Graphics g) {

			g.setFont(this.myFont);
		}

		public void setFont(Component g) {

			if (debugMode) { debug("Called setFont(Component=" +
			g + ")"); }

			g.setFont(this.myFont);

			if (debugMode) { debug("Done with setFont(..)"); }
		}

		public Font getFont() {

			return(this.myFont);
		}

		public final int getCharCellsOccupied(char c, int cellWidth) {

			try {

				// Don't take into account int any leftover
				// width that is not used because
				// it is larger than a char, but smaller
				// than the next char.

				if (getCharWidth(c) <= cellWidth) {

					return(1);

				} else {

					return(2);
				}

			} catch (Exception e) {

				return(-1);
			}
		}

		public final int getCharWidth(char c) {

			if (this.metrics == null) { return(-1); }
			return(this.metrics.charWidth(c));
		}

		public final int getCharCellsOccupied(String text, int cellWidth) {

			try {

				return((int)Math.ceil((double)getStringWidth(
				text) / cellWidth));

			} catch (Exception e) { return(-1); }
		}

		public final int getStringWidth(String text) {

			if (this.metrics == null) { return(-1); }
			return(this.metrics.stringWidth(text));
		}

		public int getSize() { return(this.size); }

		public int getHeight() { return(this.height); }

		public int getWidth() { return(this.width); }

		public int getDescent() { return(this.descent); }

		public int getLeading() { return(this.leading); }

		public int getGap() { return(this.gap); }

		public boolean isBold() { return(this.bold); }

		public boolean isPlain() { return(!this.bold); }
	}
}
