/*
 * Draws a Form on a ScreenHandler and reads its editable fields one at a time. showForm clears the
 * screen and paints static text, fields, function-key labels and the status line, turning each
 * Text's display flags into an attribute bit mask and a color index for term.setAttributes.
 * readField puts the cursor on one field, reads it with term.getString and stores the result, then
 * turns the key that ended the read into the next field index; indexes are negative, -1 naming the
 * first field and -numFields the last. While a field is read, a mouse-release action command on a
 * field forces the read to end so readField returns the clicked field's index.
 */
package com.welbenex.term;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

public class TextForm extends Form implements ActionListener
{
    /**
     * Color indexes handed to the ScreenHandler; only the ones this form picks are listed.
     */
    private static final int BLACK           = 0;
    private static final int GREEN           = 2;
    private static final int CYAN            = 3;
    private static final int RED             = 4;
    private static final int YELLOW          = 6;
    private static final int WHITE           = 7;
    private static final int BRIGHT_BLUE     = 9;
    private static final int BRIGHT_MAGENTA  = 13;

    private static final int DEFAULT_FG = GREEN;
    private static final int DEFAULT_BG = BLACK;

    private ScreenHandler term;
    private int defaultFG = DEFAULT_FG;
    private int defaultBG = DEFAULT_BG;
    /**
     * Blank run used to erase the status area; built on the first erase and reused afterwards.
     */
    private String filler;
    /**
     * Status element currently on screen, remembered so clearErrorMessage knows which area to
     * blank.
     */
    private Text status;
    /**
     * Display flags that replace the normal ones on fields in error; set by each showForm call,
     * and null selects a fixed reverse, high-intensity, underlined look.
     */
    private Text errorEnhancement;
    /**
     * Mouse state written by actionPerformed and consumed by readField: whether a click ended the
     * read, the click's column offset inside its field, and that field's index, which readField
     * checks for a negative value and then resets to 0.
     */
    private boolean mouseClickTimeout;
    private int mouseCursorOffset;
    private int mouseFieldIndex;

    public TextForm (ScreenHandler term)
    {
        this (term, DEFAULT_FG, DEFAULT_BG);
    }

    public TextForm (ScreenHandler term, int defaultFG, int defaultBG)
    {
        this.term = term;
        this.defaultFG = defaultFG;
        this.defaultBG = defaultBG;
        // Width comes from the terminal's columns and height from its lines; with SysoutHandler
        // both are -1.
        setDisplaySize (new Dimension (term.getColumns (), term.getLines ()));
    }

    /**
     * Derives every display flag and the foreground for one element; the background always stays
     * the form default. Color tests run in a fixed order and the first true one wins, so an
     * element flagged both blue and red is drawn blue.
     */
    private void setCurrentAttributes (Text textElement)
    {
        boolean secure = false;
        boolean reverse = false;
        boolean highIntensity = false;
        boolean lowIntensity = false;
        boolean underline = false;
        boolean blink = false;
        boolean columnSeparator = false;
        int bg = defaultBG;
        int fg = defaultFG;

        // Non-display elements get only the secure flag; their highlight and color flags are
        // ignored, and their final foreground is settled after the column-separator test.
        if (textElement.isNonDisplay ())
        {
            secure = true;
            fg = BRIGHT_BLUE;
        }
        else
        {
            if (textElement.isReversedImage ())
                reverse = true;
            if (textElement.isHighIntensity ())
                highIntensity = true;
            if (textElement.isLowIntensity ())
                lowIntensity = true;
            if (textElement.isUnderlined ())
                underline = true;
            if (textElement.isBlink ())
                blink = true;

            if (textElement.isBlueColor ())
                fg = BRIGHT_BLUE;
            else if (textElement.isPinkColor ())
                fg = BRIGHT_MAGENTA;
            else if (textElement.isYellowColor ())
                fg = YELLOW;
            else if (textElement.isTurquoiseColor ())
                fg = CYAN;
            else if (textElement.isRedColor ())
                fg = RED;
            else if (textElement.isWhiteColor ())
                fg = WHITE;
            else if (textElement.isGreenColor ())
                fg = GREEN;

            // For a field in error, the enhancement's five highlight flags overwrite the field's
            // own rather than adding to them. The field keeps its own color unless the enhancement
            // names one.
            if (textElement instanceof Field &&
                ((Field)textElement).isError ())
            {
                if (errorEnhancement != null)
                {
                    reverse = errorEnhancement.isReversedImage ();
                    lowIntensity = errorEnhancement.isLowIntensity ();
                    highIntensity = errorEnhancement.isHighIntensity ();
                    underline = errorEnhancement.isUnderlined ();
                    blink = errorEnhancement.isBlink ();
                    if (errorEnhancement.isBlueColor ())
                        fg = BRIGHT_BLUE;
                    else if (errorEnhancement.isPinkColor ())
                        fg = BRIGHT_MAGENTA;
                    else if (errorEnhancement.isYellowColor ())
                        fg = YELLOW;
                    else if (errorEnhancement.isTurquoiseColor ())
                        fg = CYAN;
                    else if (errorEnhancement.isRedColor ())
                        fg = RED;
                    else if (errorEnhancement.isWhiteColor ())
                        fg = WHITE;
                    else if (errorEnhancement.isGreenColor ())
                        fg = GREEN;
                }
                else
                {
                    reverse = true;
                    lowIntensity = false;
                    highIntensity = true;
                    underline = true;
                    blink = false;
                }
            }
        }

        // The column separator is dropped on blue or pink text unless the element is non-display.
        // A non-display element without a separator ends up white, while one with a separator
        // stays bright blue. Example: a red separator field keeps RED with the separator on; a
        // blue one loses it.
        if (textElement.isColumnSeparator ())
        {
            if (textElement.isNonDisplay () || 
                fg != BRIGHT_BLUE && fg != BRIGHT_MAGENTA)
                columnSeparator = true;
        }
        else if (textElement.isNonDisplay ())
            fg = WHITE;

        setCurrentAttributes (true, secure, reverse, highIntensity, 
                              lowIntensity, underline, blink, columnSeparator,
                              fg, bg);
    }

    /**
     * Each true flag ORs in its own bit. When secure is set the five highlight bits are left out
     * entirely, while the column-separator and input-capable bits are added either way.
     */
    private void setCurrentAttributes (boolean inputCapable, boolean secure, 
                                       boolean reverse, 
                                       boolean highIntensity, 
                                       boolean lowIntensity, 
                                       boolean underline, 
                                       boolean blink, 
                                       boolean columnSeparator, 
                                       int fg, int bg)
    {
        // build the terminal attribute bit mask
        int attr = 0;
    
        if (secure) 
            attr |= 8;
        else
        {
            if (reverse)
                attr |= 0x1000;
            if (highIntensity)
                attr |= 0x400;
            if (lowIntensity)
                attr |= 0x800;
            if (underline)
                attr |= 0x2000;
            if (blink)
                attr |= 0x80;
        }
        
        if (columnSeparator)
            attr |= 0x10000000;
        if (inputCapable)
            attr |= 0x20000000;
        
        term.setAttributes (attr, fg, bg);
    }

    /**
     * Each element is padded with blanks and cut to exactly its display length, so a shorter value
     * overwrites the tail of an older one; a length of 0 prints the value unchanged. Example:
     * length 5 and value "ab" give "ab" plus 30 blanks, then "ab   " after the cut. Array entries
     * must be non-null.
     */
    private void drawText (Text[] textElements)
    {
        if (textElements == null)
            return;
        int size = textElements.length;
        for (int i = 0; i < size; i++)        
        {
            Text textElement = textElements [i];
            int len = textElement.getDisplayLength ();
            String text = textElement.getDisplayValue ();
            // Non-display elements print as blanks of their full length, so their value is never
            // shown.
            if (textElement.isNonDisplay () || text == null)
                text = "";
            for (; text.length () < len; 
                 text += "                              ");
            if (len > 0 && text.length () > len)
                text = text.substring (0, len);
    
            setCurrentAttributes (textElement);

            Point location = textElement.getLocation ();
            // Failures while moving or printing, including a null location, are swallowed per
            // element so the remaining elements still draw.
            try
            {
                term.move (location.y, location.x);
                term.print (text);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Erases the previous status area before drawing the new one, then returns the cursor to the
     * form's cursor location so input resumes where it was.
     */
    private void putErrorMessage (Text status)
    {
        clearErrorMessage ();
        this.status = status;
        drawText (new Text [] { status });
        Point p = getCursorLocation ();
        term.move (p.y, p.x);
        term.refresh ();
    }

    private void clearErrorMessage ()
    {
        if (status == null)
            return;

        Point statusLoc = status.getLocation ();
        term.setAttributes (0,
                            defaultFG, defaultBG);
        // The filler is sized from whichever status element is erased first and is then reused.
        // Doubling the 79 blanks covers any width: for 100 columns, 79 grows to 158 and is cut to
        // 100.
        if (filler == null)
        {
            int cols = status.getDisplayLength ();
            filler = "                                                                               ";
            while (filler.length () < cols)
                filler += filler;
            if (filler.length () > cols)
                filler = filler.substring (0, cols);
        }
        try
        {
            term.move (statusLoc.y, statusLoc.x);
            term.print (filler);
        }
        catch (Exception e)
        {
        }
        Point p = getCursorLocation ();
        term.move (p.y, p.x);
        term.refresh ();
    }
        
    /**
     * errorEnh is stored before any drawing so fields in error pick it up. The default colors are
     * set before clearing so the blanked cells use them. The status is drawn last so it lies over
     * anything at the same position.
     */
    public void showForm (boolean lockKeyboard, boolean beep, 
                          Text[] topFKLabels, Text[] bottomFKLabels,
                          Text errorEnh)
    {
        this.errorEnhancement = errorEnh;

        term.setDefaultColors (defaultFG, defaultBG);
        term.setFG (defaultFG);
        term.setBG (defaultBG);
        term.clearScreen ();
        drawText (getText ());
        drawText (getFields ());
        drawText (topFKLabels);
        drawText (bottomFKLabels);
        Text status = getStatus ();
        if (status == null)
            clearErrorMessage ();
        else
            putErrorMessage (status);

        term.refresh ();

        if (beep)
            term.beep ();
    }

    /**
     * Loops until the handler reports a terminator. terminators must have runtime type KeyValue[],
     * or the cast throws ClassCastException.
     */
    protected Object waitForTerminator (Object[] terminators)
    {
        KeyValue myTerminator;
	do
        {
            term.waitForTerminatorKey ((KeyValue[]) terminators);
	    myTerminator = term.getTerminator ();
        } while (myTerminator == null);

        return myTerminator;
    }

    /**
     * Returns the index of the next field to read, or throws FieldException carrying the
     * terminator when the handler reports one. When no field is found for the index, it only waits
     * for a terminator key.
     */
    protected int readField (int fieldIndex, Object[] terminators)
        throws FieldException
    {
        int numFields = getNumberOfFields ();
        Field curField = null;
        if (numFields > 0)
            curField = getField (fieldIndex);
        if (curField == null)
            term.waitForTerminatorKey ((KeyValue[]) terminators);
        else
        {
	    int displayLen = curField.getDisplayLength ();
	    if (!curField.isEditable () || 
                displayLen == 0)
            {
		// Skipped fields advance like a plain next-field move: with 3 fields, -1 becomes -2 and -3
		// wraps to -1.
		if (fieldIndex == -numFields)
                    fieldIndex = -1; // wrap to first field
                else
                    fieldIndex--;
                return fieldIndex;
            }

	    Point curLoc = curField.getLocation ();
	    int offset = 0;
	    // A negative mouseFieldIndex means the previous read ended on a click. Its column offset
	    // is used once here, and both values are reset so later reads start at the field's first
	    // column.
	    if (mouseFieldIndex < 0)
            {
		if (mouseCursorOffset > 0)
		    offset = mouseCursorOffset;
		mouseCursorOffset = 0;
		mouseFieldIndex = 0;
	    }
	    setCursorLocation (new Point (curLoc.x + offset, curLoc.y));

	    // Saved here and restored right after the read, so the field's attributes do not carry
	    // over to later output.
	    int currentAttributes = term.getAttributes ();
	    setCurrentAttributes (curField);

            boolean isSecure = curField.isSecure ();
            boolean isAuto = curField.isAuto ();
            boolean isForceUpper = curField.isForceUpperCase ();
            String allowChars = curField.getAllowChars ();
            String editMask = curField.getEditMask ();
            String curString = curField.getDisplayValue ();
            if (curString == null)
                curString = "";
            // The value given to getString is padded and cut to exactly displayLen; "42" in a
            // 4-wide field becomes "42  ".
            if (displayLen > 0)
            {
                for (; curString.length () < displayLen;
                    curString += "                    ");
                    // pad to at least displayLen;
                curString = curString.substring (0, displayLen);
            }
            String TOString = null;
            // The listener is registered only for the duration of this read and is removed on both
            // return paths below.
            addMouseListener ();
            try
            {
                term.move (curLoc.y, curLoc.x + offset);

                TOString =
                    term.getString (curString,
                                    isAuto, isSecure, 
                                    (KeyValue[])terminators, offset, false, 
                                    ' ', allowChars, isForceUpper,
                                    editMask);
            }
            catch (Exception e)
            {
            }

	    term.setAttributes (currentAttributes, -1, -1);
	    // The form's cursor follows wherever the handler left it; putErrorMessage and
	    // clearErrorMessage later move back to this point.
	    setCursorLocation (new Point (term.getCursorX (),
					  term.getCursorY ()));

	    // A null result, as after a failed read, leaves the field's value and dirty flag
	    // untouched.
	    if (TOString != null)
            {
	        curField.setValue (TOString);
                curField.setDirty (true);
            }
            // A timeout forced by actionPerformed returns the clicked field's index directly,
            // bypassing terminator and exit-key handling.
            if (term.isGetStringTimeout ())
            {
		if (isMouseClickCausedTimeout ()) 
                {
		    setMouseClickCausedTimeout (false);
		    if (mouseFieldIndex < 0) 
                    {
			removeMouseListener ();
			return mouseFieldIndex;
		    }
		}
	    }
            removeMouseListener ();
        }
        // A reported terminator ends the read, and the anonymous FieldException hands it to the
        // caller. SysoutHandler always reports Enter here, so with that handler every read ends by
        // throwing.
        KeyValue myTerminator = term.getTerminator ();
        if (myTerminator != null)
        {
            throw new FieldException ()
            {
                public boolean getTerminatorPressed ()
                {
                    return true;
                }

                public Object getTerminator ()
                {
                    return myTerminator;
                }
            };
        }
	// With 3 fields: Tab, Down, Right, no exit key or any unlisted key turn -1 into -2 and wrap -3
	// to -1. Up, Shift+Tab and Left turn -2 into -1 and wrap -1 (via 0) to -3. Ctrl+Home gives -1
	// and Ctrl+End gives -3.
	KeyValue exitKey = term.getExitKey ();
	if (exitKey == null) 
        {
            if (fieldIndex == -numFields)
                fieldIndex = -1; // wrap to first field;
            else
		fieldIndex--;
        } 
        else if (isEditMoveToNextField (exitKey)) 
        {
	    if (fieldIndex == -numFields)
                fieldIndex = -1;
	    else
		fieldIndex--;
        } 
        else if (isEditDown (exitKey)) 
        {
	    if (fieldIndex == -numFields)
                fieldIndex = -1;   // go to first field
	    else
		fieldIndex--;
        } 
        else if (isEditRight (exitKey)) 
        {   
	    if (fieldIndex == -numFields)
                fieldIndex = -1; // for forced wrap to first field
	    else
		fieldIndex--;
        } 
        else if (isEditUp  (exitKey)) 
        {
	    //begin up scroll to previous field
	    if (++fieldIndex == 0)
                fieldIndex = -numFields; // forced wrap to last field
        } 
        else if (isEditMoveToPreviousField (exitKey)||
                 isEditLeft (exitKey))
        {
	    if (++fieldIndex == 0)
                fieldIndex = -numFields;
        } 
        else if (isEditMoveToFirstField (exitKey)) 
        {
	    fieldIndex = -1; // forced wrap to first
        } 
        else if (isEditMoveToLastField (exitKey)) 
        {
	    fieldIndex = -numFields; // for forced wrap to last field
        } 
        else // jump to next field in any other case
        {
	    if (fieldIndex == -numFields)
                fieldIndex = -1; // wrap to first field;
	    else
	        fieldIndex--;
	}
        return fieldIndex;
    }

    private boolean isMouseClickCausedTimeout ()
    {
        return mouseClickTimeout;
    }
    
    private void setMouseClickCausedTimeout (boolean flag)
    {
        mouseClickTimeout = false;
    }

    /**
     * Expects a command of "MOUSE_RELEASED", one separator character, then "x,y"; "MOUSE_RELEASED
     * 12,3" yields x 12 and y 3. Malformed commands, and handlers reporting no positive cell size,
     * are ignored. The coordinates go to getFieldIndex unchanged and the offset is taken against
     * the field's location x, so they are in the units of field locations.
     */
    public void actionPerformed (ActionEvent evt)
    {
        if (evt == null)
            return;

        if (term == null)
            return;
        
        int cellWidth = term.getCellWidth ();
        if (cellWidth <= 0)
            return;

        int cellHeight = term.getCellHeight ();
        if (cellHeight <= 0)
            return;

        String text = evt.getActionCommand ();
        if (text != null && text.startsWith ("MOUSE_RELEASED")) 
        {
            if (text.length () <= 15)
                return;            
            text = text.substring (15);
            int index = text.indexOf (',');
            if (index < 0)
                return;            
            if (index + 1 >= text.length ())
                return;

            String xText = text.substring (0, index).trim ();
            String yText = text.substring (index + 1).trim ();
            int mouseClickX, mouseClickY;            
            try
            {
                mouseClickX = Integer.valueOf (xText).intValue ();
            }
            catch (Exception e)
            {
                return;
            }
            try
            {
                mouseClickY = Integer.valueOf (yText).intValue ();
            }
            catch (Exception e)
            {
                return;
            }
            mouseClickTimeout = false;
            int i = getFieldIndex (new Point (mouseClickX, mouseClickY));
	    // Index 0 means no field lies under the click; the flag stays false and the running read
	    // continues.
	    if (i == 0)
                return; //no field found
	    mouseClickTimeout = true;
            mouseFieldIndex = i;
            Field curField = getField (i);
	    mouseCursorOffset = mouseClickX - (curField.getLocation ()).x;
            // Makes the running getString return, so readField sees isGetStringTimeout and the
            // pending click.
            term.forceGetStringTimeout ();
        }
    }
    
    private void addMouseListener ()
    {
        mouseClickTimeout = false;
        if (term != null)
            term.addActionListener (this);
    }

    private void removeMouseListener ()
    {
        mouseClickTimeout = false;
        if (term != null)
            term.removeActionListener (this);
    }

    /**
     * Modifiers must match exactly, so Ctrl+Shift+Home is not a move to the first field; the same
     * holds for every key predicate below.
     */
    private static boolean isEditMoveToFirstField (KeyValue val)
    {
        return (val.getKeyCode () == KeyEvent.VK_HOME && 
                val.getModifiers () == KeyEvent.CTRL_MASK);
    }

    private static boolean isEditMoveToLastField (KeyValue val)
    {
	return (val.getKeyCode () == KeyEvent.VK_END &&
                val.getModifiers () == KeyEvent.CTRL_MASK);
    }

    private static boolean isEditMoveToNextField (KeyValue val)
    {
	return (val.getKeyCode () == KeyEvent.VK_TAB &&
                val.getModifiers () == 0);
    }

    private static boolean isEditMoveToPreviousField (KeyValue val)
    {
	return (val.getKeyCode () == KeyEvent.VK_TAB &&
                val.getModifiers () == KeyEvent.SHIFT_MASK);
    }

    private static boolean isEditUp (KeyValue val)
    {
	return (val.getKeyCode () == KeyEvent.VK_UP &&
                val.getModifiers () == 0);
    }

    private static boolean isEditDown (KeyValue val)
    {
	return val.getKeyCode () == KeyEvent.VK_DOWN &&
               val.getModifiers () == 0;
    }

    private static boolean isEditLeft (KeyValue val)
    {
	return val.getKeyCode () == KeyEvent.VK_LEFT &&
               val.getModifiers () == 0;
    }

    private static boolean isEditRight (KeyValue val)
    {
	return val.getKeyCode () == KeyEvent.VK_RIGHT  &&
               val.getModifiers () == 0;
    }
}
