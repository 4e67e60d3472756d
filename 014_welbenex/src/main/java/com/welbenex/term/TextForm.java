/*
 * Paints a form's text, fields, labels and status message onto a ScreenHandler terminal and runs
 * the per-field input step that the Form base class drives. showForm clears the screen and draws
 * everything through drawText, which applies each item's attributes before moving and printing.
 * readField edits one field with getString and either throws a FieldException carrying a
 * terminator key or returns the next field position, from -1 for the first field to -fieldCount
 * for the last. During editing, a mouse release on a field forces getString to time out so the
 * caller can jump there.
 */
package com.welbenex.term;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

public class TextForm extends Form implements ActionListener {

	// CGA Colors ----
	private static final int BLACK = 0;

	private static final int GREEN = 2;

	private static final int CYAN = 3;

	private static final int RED = 4;

	private static final int BRIGHT_BLUE = 9;

	private static final int BRIGHT_MAGENTA = 13;

	private static final int YELLOW = 6;

	private static final int WHITE = 7;

	/**
	 * Private copies of ScreenProperty palette indices; text defaults to green on black.
	 */
	private static final int DEFAULT_FG = GREEN;

	private static final int DEFAULT_BG = BLACK;

	private ScreenHandler term;

	private int defaultFG = DEFAULT_FG;

	private int defaultBG = DEFAULT_BG;

	/**
	 * The blank run printed over the status message. It is built on the first clear and then
	 * reused, so its length comes from the first status cleared.
	 */
	private String filler;

	private Text status;

	/**
	 * Look applied to fields in error, replaced on each showForm; null means reverse video,
	 * highlight and underline.
	 */
	private Text errorEnhancement;

	private boolean mouseClickTimeout; // indicates that a mouse click caused the timeout

	private int mouseCursorOffset; // indicates the cursor offset after a mouse click

	/**
	 * Set by a click to the clicked field's index. readField returns a negative value and resets
	 * it to 0 on the next read.
	 */
	private int mouseFieldIndex; // indicates the field including the click
	
	public TextForm(ScreenHandler term) {
		this(term, DEFAULT_FG, DEFAULT_BG);
	}
	
	public TextForm(ScreenHandler term, int defaultFG, int defaultBG) {
		this.term = term;
		this.defaultFG = defaultFG;
		this.defaultBG = defaultBG;
		setDisplaySize(new Dimension(term.getColumns(), term.getLines()));
	}

	/**
	 * Non-display text gets BRIGHT_BLUE, later reset to WHITE unless it is a column separator, and
	 * ignores every enhancement. Other text takes its own flags and its first matching color. A
	 * Field in error then has its flags replaced by errorEnhancement, whose color replaces fg only
	 * when it names one.
	 */
	private void setCurrentAttributes(Text text) {
		boolean nonDisplay = false;
		boolean reverseVideo = false;
		boolean highLight = false;
		boolean lowLight = false;
		boolean underline = false;
		boolean blink = false;
		boolean addColumnSeparator = false;
		int fg = defaultFG;
		int bg = defaultBG;

		if (text.isNonDisplay()) {
			nonDisplay = true;
			fg = BRIGHT_BLUE;
		} else {
			if (text.isReversedImage())
				reverseVideo = true;
			if (text.isHighIntensity())
				highLight = true;
			if (text.isLowIntensity())
				lowLight = true;
			if (text.isUnderlined())
				underline = true;
			if (text.isBlink())
				blink = true;

			if (text.isBlueColor()) {
				fg = BRIGHT_BLUE;
			} else if (text.isPinkColor()) {
				fg = BRIGHT_MAGENTA;
			} else if (text.isYellowColor()) {
				fg = YELLOW;
			} else if (text.isTurquoiseColor()) {
				fg = CYAN;
			} else if (text.isRedColor()) {
				fg = RED;
			} else if (text.isWhiteColor()) {
				fg = WHITE;
			} else if (text.isGreenColor()) {
				fg = GREEN;
			}
			if (text instanceof Field) {
				Field field = (Field) text;
				if (field.isError()) {
					// error fields use the error enhancement, or reverse video by default
					if (errorEnhancement != null) {
						reverseVideo = errorEnhancement.isReversedImage();
						lowLight = errorEnhancement.isLowIntensity();
						highLight = errorEnhancement.isHighIntensity();
						underline = errorEnhancement.isUnderlined();
						blink = errorEnhancement.isBlink();
						if ((errorEnhancement.isBlueColor())) {
							fg = BRIGHT_BLUE;
						} else if (errorEnhancement.isPinkColor()) {
							fg = BRIGHT_MAGENTA;
						} else if (errorEnhancement.isYellowColor()) {
							fg = YELLOW;
						} else if (errorEnhancement.isTurquoiseColor()) {
							fg = CYAN;
						} else if (errorEnhancement.isRedColor()) {
							fg = RED;
						} else if (errorEnhancement.isWhiteColor()) {
							fg = WHITE;
						} else if (errorEnhancement.isGreenColor()) {
							fg = GREEN;
						}
					} else {
						reverseVideo = true;
						lowLight = false;
						highLight = true;
						underline = true;
						blink = false;
					}
				}
			}
		}
		if (text.isColumnSeparator()) {
			// Displayed separators in bright blue or magenta skip the grid line; every other
			// separator, including a non-display one, gets it.
			if (!text.isNonDisplay() && (fg == BRIGHT_BLUE || fg == BRIGHT_MAGENTA)) {
			} else {
				addColumnSeparator = true;
			}
		} else {
			if (text.isNonDisplay())
				fg = WHITE; // reset to white
		}

		setCurrentAttributes(true, nonDisplay, reverseVideo, highLight, lowLight,
				underline, blink, addColumnSeparator, fg, bg);

	}

	/**
	 * SECURE excludes the visual flags, while GRIDLINE and INPUT_CAPABLE are added independently.
	 * The only caller passes setEnabled true, so each drawn item is marked input capable.
	 */
	private void setCurrentAttributes(boolean setEnabled,
			boolean nonDisplay, boolean reverseVideo, boolean highLight,
			boolean lowLight, boolean underline, boolean blink,
			boolean addColumnSeparator, int fg, int bg) {
		int attrs = 0;
		if (nonDisplay)
			attrs |= ScreenProperty.SECURE;
		else {
			if (reverseVideo)
				attrs |= ScreenProperty.REVERSE_VIDEO;
			if (highLight)
				attrs |= ScreenProperty.HIGHLIGHT;
			if (lowLight)
				attrs |= ScreenProperty.LOWLIGHT;
			if (underline)
				attrs |= ScreenProperty.UNDERLINE;
			if (blink)
				attrs |= ScreenProperty.BLINK;
		}
		if (addColumnSeparator)
			attrs |= ScreenProperty.GRIDLINE;

		if (setEnabled)
			attrs |= ScreenProperty.INPUT_CAPABLE;
		term.setAttributes(attrs, fg, bg);
	}

	/**
	 * Each value is padded with blank chunks to at least its display length and then cut to
	 * exactly that length when the length is positive; a zero length prints the value unchanged.
	 * Non-display items print as blanks. Exceptions from move or print are swallowed so the
	 * remaining items still draw.
	 */
	private void drawText(Text[] text) {
		if (text == null)
			return;
		for (int i = 0; i < text.length; i++) {
			int len = text[i].getDisplayLength();
			String val = text[i].getDisplayValue();
			if (text[i].isNonDisplay()) {
				val = "";
			}
			while (val.length() < len) {
				val += "                          "
						+ "                              ";
			}
			if (len > 0 && val.length() > len) {
				val = val.substring(0, len);
			}
			setCurrentAttributes(text[i]);

			Point loc = text[i].getLocation();
			try {
				term.move(loc.y, loc.x);
				term.print(val);
			} catch (Exception exi) {
			}
		}
	}

	/**
	 * Erases any previous message first, then returns the cursor to the form's cursor location so
	 * that drawing the message does not move the input point.
	 */
	private void putErrorMessage(Text status) {
		clearErrorMessage();
		this.status = status;
		Text[] text = new Text[1];
		text[0] = status;
		drawText(text);
		Point loc = getCursorLocation();

		term.move(loc.y, loc.x);
		term.refresh();
	}

	private void clearErrorMessage() {
		if (status == null)
			return;
		Point pos = this.status.getLocation();
		term.setAttributes(0, defaultFG, defaultBG);
		if (filler == null) {
			int len = this.status.getDisplayLength();
			filler = "                                        "
					+ "                                       "
					+ "                                       "
					+ "                                       "
					+ "                                       "
					+ "                                       "
					+ "                                       "
					+ "                                       ";

			while (filler.length() < len)
				filler += filler;
			if (filler.length() > len)
				filler = filler.substring(0, len);
		}
		try {
			term.move(pos.y, pos.x);
			term.print(filler);
		} catch (Exception exi) {
		}
		Point loc = getCursorLocation();
		term.move(loc.y, loc.x);
		term.refresh();
	}

	/*
	 * Display the given static text, fields, and labels on the screen.
	 */
	@Override
	public void showForm(boolean clearScreen, boolean beep,
			Text[] static_text, Text[] labels, Text error_enhancement) {

		// Stored so setCurrentAttributes applies it both when fields are drawn here and when they
		// are later read.
		this.errorEnhancement = error_enhancement;

		term.setDefaultColors(defaultFG, defaultBG);
		term.setFG(defaultFG);
		term.setBG(defaultBG);
		term.clearScreen();

		drawText(getText());
		drawText(getFields());

		drawText(static_text);
		drawText(labels);

		// Status is drawn last so it overlays anything at the same place; with no status, a
		// previously shown message is blanked.
		Text status;
		if ((status = getStatus()) == null) {
			clearErrorMessage();
		} else {
			putErrorMessage(status);
		}
		term.refresh();

		if (beep)
			term.beep();

	}

	/*
	 * Does not return until one of the terminator keys is pressed.
	 */
	@Override
	protected Object waitForTerminator(Object[] terminatorKeys) {
		// Repeats the wait while getTerminator gives null. The cast needs the array's runtime type
		// to be KeyValue[], or it throws ClassCastException.
		Object terminator = null;
		do {
			term.waitForTerminatorKey((KeyValue[]) terminatorKeys);
			terminator = term.getTerminator();
		} while (terminator == null);
		return terminator;
	}

	/*
	 * Read a single field from the screen and return the position of the
	 * next field to read.
	 */
	@Override
	protected int readField(int cp, Object[] exitKeys) throws FieldException {
		// With no field at cp, the method only waits for a key and then falls through to the
		// terminator and navigation logic.
		int fieldCount = getNumberOfFields();
		Field field = null;
		if (fieldCount > 0)
			field = getField(cp);
		if (field == null) {
			term.waitForTerminatorKey((KeyValue[]) exitKeys);
		} else {
			int len = field.getDisplayLength();
			if (!field.isEditable() || len == 0) {
				// Read-only and zero-length fields are skipped forward with wraparound. With 3
				// fields, cp -2 becomes -3 and -3 becomes -1.
				if (cp == -fieldCount)
					cp = -1;
				else
					cp--;
				return cp;
			}
			Point loc = field.getLocation();

			// handle mouse click
			int cursorOffset = 0;
			// A negative index means the last read ended on a click. A positive column offset from
			// it starts the cursor inside this field, and both values are reset so the offset is
			// used once.
			if (this.mouseFieldIndex < 0) { // indicates current field is different from mouse clicked
				if (mouseCursorOffset > 0)
					cursorOffset = mouseCursorOffset;

				mouseCursorOffset = 0;
				mouseFieldIndex = 0;
			}
			// set current cursor pos in form
			
			Point cursor = new Point(loc.x + cursorOffset, loc.y);
			setCursorLocation(cursor);

			int activeAttrs = term.getAttributes();
			setCurrentAttributes(field);
			boolean secure = field.isSecure();
			boolean auto = field.isAuto();
			boolean forceUpperCase = field.isForceUpperCase();
			String allow = field.getAllowChars();
			String mask = field.getEditMask();
			String val = field.getDisplayValue();
			if (val == null)
				val = "";
			if (len > 0) {
				while (val.length() < len)
					val += "                    ";
				val = val.substring(0, len);
			}

			String newVal = null;
			
			// add listener for mouse
			addMouseListener();
			
			// An exception leaves newVal null, so the field keeps its value and is not marked
			// dirty.
			try {
				term.move(loc.y, loc.x + cursorOffset);
				newVal = term.getString(
						val, auto, secure,
						(KeyValue[]) exitKeys, cursorOffset, false, ' ',
						allow, forceUpperCase, mask);
			} catch (Exception exi) {
			}
			
			term.setAttributes(activeAttrs, -1, -1);

			// Where editing stopped is saved in the form so clearErrorMessage and putErrorMessage
			// put the cursor back there.
			cursor = new Point(term.getCursorX(), term.getCursorY());
			setCursorLocation(cursor);

			if (newVal != null) {
				field.setValue(newVal);
				field.setDirty(true);
			}
			
			// if mouse click occurred...
			if (term.isGetStringTimeout()) {
				// A timeout forced by actionPerformed returns the clicked field's negative index,
				// skipping the terminator and exit-key handling.
				if (isMouseClickCausedTimeout()) {
					setMouseClickCausedTimeout(false);
					// if current field is different from added click field, do something
					if (this.mouseFieldIndex < 0) {
						// remove listener for mouse
						removeMouseListener();
						return this.mouseFieldIndex; // return negative index to indicate position to enter field added by click
					}
				}
			}
			
			// remove listener for mouse
			removeMouseListener();
		}

		// pass the terminator key back to the dispatch loop
		KeyValue myTerminator = term.getTerminator();
		// A terminator key ends the read: the anonymous FieldException carries it back to the
		// caller, and the navigation below is skipped.
		if (myTerminator != null) {
			final KeyValue myTerminator_ = myTerminator;
			final FieldException fe = new FieldException() {
				@Override
				public boolean getTerminatorPressed() {
					return true;
				}

				@Override
				public Object getTerminator() {
					return myTerminator_;
				}
			};
			throw fe;
		}

		// Everything below here is just about determining the nextField
		// to display.
		KeyValue exitKey = term.getExitKey();
		if (exitKey == null) {
			if (cp == -fieldCount)
				cp = -1;
			else
				cp--;
			return cp;
		}
		// Tab, Down, Right and unknown keys advance. Up, Shift+Tab and Left go back, wrapping from
		// -1 to -fieldCount because cp++ reaches 0. Ctrl+Home jumps to -1 and Ctrl+End to
		// -fieldCount.
		if (isEditMoveToNextField(exitKey)) {
			// MoveToNextField
			if (cp == -fieldCount)
				cp = -1;
			else
				cp--;
		} else if (isEditDown(exitKey)) {
			// Down
			if (cp == -fieldCount)
				cp = -1;
			else
				cp--;
		} else if (isEditRight(exitKey)) {
			// Right
			if (cp == -fieldCount)
				cp = -1;
			else
				cp--;
		} else if (isEditUp(exitKey)) {
			// Up
			cp++;
			if (cp == 0)
				cp = -fieldCount;
		} else if (isEditMoveToPreviousField(exitKey)
				|| isEditLeft(exitKey)) {
			// MoveToPreviousField / Left
			cp++;
			if (cp == 0)
				cp = -fieldCount;
		} else if (isEditMoveToFirstField(exitKey)) {
			// Special Positions
			cp = -1;
		} else if (isEditMoveToLastField(exitKey)) {
			// Special Positions
			cp = -fieldCount;
		}
		// Unknown
		else {
			if (cp == -fieldCount)
				cp = -1;
			else
				cp--;
		}
		return cp;
	}

	private boolean isMouseClickCausedTimeout() {
		return this.mouseClickTimeout;
	}

	private void setMouseClickCausedTimeout(boolean f) {
		mouseClickTimeout = false;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e == null)
			return;
		if (term == null)
			return;
		if (term.getCellWidth() <= 0)
			return;
		if (term.getCellHeight() <= 0)
			return;
		String cmd = e.getActionCommand();
		if (cmd == null)
			return;
		// "MOUSE_RELEASED" has 14 characters, so substring(15) also drops one separator:
		// "MOUSE_RELEASED 12,3" yields x 12 and y 3. The x value must be in the same units as
		// field locations, since the cursor offset is x minus the field's left edge.
		if (cmd.startsWith("MOUSE_RELEASED")) {
			// skip the command name and its separator
			if (cmd.length() <= 15)
				return;
			String coords = cmd.substring(15);
			int j = coords.indexOf(',');
			if (j < 0)
				return;
			if (j+1 >= coords.length())
				return;
			String x = coords.substring(0, j).trim();
			String y = coords.substring(j+1).trim();
			int xi = 0;
			try {
				xi = Integer.valueOf(x);
			} catch (Exception exi) {
				return;
			}
			int yi = 0;
			try {
				yi = Integer.valueOf(y);
			} catch (Exception exi) {
				return;
			}
			this.mouseClickTimeout = false;
			// determine field added to or which one is subject
			int fldIndex = getFieldIndex(new Point(xi, yi));
			// Index 0 means no field was under the click, so the flag stays false and getString is
			// not interrupted.
			if (fldIndex == 0)
				return;
			this.mouseClickTimeout = true;
			this.mouseFieldIndex = fldIndex;
			this.mouseCursorOffset = xi - getField(fldIndex).getLocation().x;
			term.forceGetStringTimeout();
		}
			
	}

	/**
	 * Both methods clear the click flag, so a click left over from a previous field cannot cause a
	 * jump.
	 */
	private void addMouseListener() {
		this.mouseClickTimeout = false;
		if (term != null)
			term.addActionListener(this);
	}

	private void removeMouseListener() {
		this.mouseClickTimeout = false;
		if (term != null)
			term.removeActionListener(this);
	}

	/**
	 * Modifiers must match exactly, so Ctrl+Shift+Home is not treated as a move to the first
	 * field.
	 */
	private static boolean isEditMoveToFirstField(KeyValue keyValue) {
		return keyValue.getKeyCode() == KeyEvent.VK_HOME
				&& keyValue.getModifiers() == InputEvent.CTRL_MASK;
	}

	private static boolean isEditMoveToLastField(KeyValue keyValue) {
		return keyValue.getKeyCode() == KeyEvent.VK_END
				&& keyValue.getModifiers() == InputEvent.CTRL_MASK;
	}

	private static boolean isEditMoveToNextField(KeyValue keyValue) {
		return keyValue.getKeyCode() == KeyEvent.VK_TAB
				&& keyValue.getModifiers() == 0;
	}

	private static boolean isEditMoveToPreviousField(KeyValue keyValue) {
		return keyValue.getKeyCode() == KeyEvent.VK_TAB
				&& keyValue.getModifiers() == InputEvent.SHIFT_MASK;
	}

	private static boolean isEditUp(KeyValue keyValue) {
		return keyValue.getKeyCode() == KeyEvent.VK_UP
				&& keyValue.getModifiers() == 0;
	}

	private static boolean isEditDown(KeyValue keyValue) {
		return keyValue.getKeyCode() == KeyEvent.VK_DOWN
				&& keyValue.getModifiers() == 0;
	}

	private static boolean isEditLeft(KeyValue keyValue) {
		return keyValue.getKeyCode() == KeyEvent.VK_LEFT
				&& keyValue.getModifiers() == 0;
	}

	private static boolean isEditRight(KeyValue keyValue) {
		return keyValue.getKeyCode() == KeyEvent.VK_RIGHT
				&& keyValue.getModifiers() == 0;
	}
}
