package com.welbenex.term;

/**
 * <p>Holds data describing a key pressed on the keyboard of the terminal emulator.</p>

 <p>To check for equality with another key, use the equals(KeyValue) method.</p>
 */

public class KeyValue {

    /**
     * Value used in getKeyModifier determining if the SHIFT key was held down during the key event.
     */
    public static final int    SHIFT = java.awt.event.InputEvent.SHIFT_MASK;

    /**
     * Value used in getKeyModifier determining if the ALT key was held down during the key event.
     */
    public static final int    ALT = java.awt.event.InputEvent.ALT_MASK;

    /**
     * Value used in getKeyModifier determining if the CONTROL key was held down during the key event.
     */
    public static final int    CONTROL = java.awt.event.InputEvent.CTRL_MASK;

    /**
     * Alias for <code>CONTROL</code>.
     */
    public static final int    CTRL = java.awt.event.InputEvent.CTRL_MASK;

    /**
     * The character data resulting from a char typed into the terminal.
     *
     * <p>If no character is associated with the key, keyChar keeps its default value (0xFFFF).</p>
     *
     * <p>Compare with keyCode, which identifies the key itself.</p>
     *
     * @see #setKeyChar(char)
     * @see #getKeyChar
     */
    private char         keyChar       = 0xFFFF;

    /**
     * The key code resulting from a key press event.  This allows the programmer
     * to determine if the keypress had an associated character or if the press represents
     * a function key such as F1, ALT, CONTROL, etc.
     *
     * @see #setKeyCode(int)
     * @see #getKeyCode
     * @see #keyChar
     */
    private int            keyCode       = 0;

    /**
     * The bitwise OR of the modifier masks held down during the key event.
     *
     * @see #setKeyModifier(int)
     * @see #getKeyModifier
     */
    private int            keyModifier   = 0;

    /**
     * Creates an empty KeyValue object.
     */
    public KeyValue()
    {
    }

    /**
     * Creates a KeyValue object from another KeyValue object.
     * @param key a KeyValue object to copy
     */
    public KeyValue( KeyValue key )
    {
        // A null key throws here.
        this( key.keyChar, key.keyCode, key.keyModifier );
    }

    /**
     * Creates a KeyValue object from a KeyEvent object.
     *
     * @param evt a KeyEvent object from which keyChar, keyCode, and keyModifier are built
     */
    public KeyValue( java.awt.event.KeyEvent evt )
    {
        this.keyChar = evt.getKeyChar();
        this.keyCode = evt.getKeyCode();
        this.keyModifier = 0;
        if (evt.isShiftDown()) keyModifier |= java.awt.event.InputEvent.SHIFT_MASK;
        if (evt.isAltDown()) keyModifier |= java.awt.event.InputEvent.ALT_MASK;
        if (evt.isControlDown()) keyModifier |= java.awt.event.InputEvent.CTRL_MASK;
    }

    /**
     * Creates a KeyValue object with specified values.
     *
     * @param keyChar the character which corresponds to the keyboard key
     * @param keyCode the code which corresponds to the keyboard key
     * @param keyModifier bitwise OR of any combination of the SHIFT, ALT, or CTRL modifiers
     */
    public KeyValue( char keyChar, int keyCode, int keyModifier )
    {
        this.keyChar = keyChar;
        this.keyCode = keyCode;
        this.keyModifier = keyModifier;
    }

    /**
     * Creates a KeyValue object with specified values.
     *
     * @param keyCode the code which corresponds to the keyboard key
     * @param keyModifier bitwise OR of any combination of the SHIFT, ALT, or CTRL modifiers
     */
    public KeyValue( int keyCode, int keyModifier )
    {
        // keyChar keeps its 0xFFFF default in this constructor.
        this.keyCode = keyCode;
        this.keyModifier = keyModifier;
    }

    /**
     * Sets the character value typed on the keyboard.
     *
     * @param keyChar the character which corresponds to the keyboard key
     */
    public void setKeyChar(char keyChar)
    {
        this.keyChar = keyChar;
    }

    /**
     * Sets the key code pressed on the keyboard.
     *
     * @param keyCode the code which corresponds to the keyboard key
     */
    public void setKeyCode(int keyCode)
    {
        this.keyCode = keyCode;
    }

    /**
     * Sets the ORed modifiers of the keyboard key.
     *
     * @param keyModifier bitwise OR of any combination of the SHIFT, ALT, or CTRL modifiers
     */
    public void setKeyModifier(int keyModifier)
    {
        this.keyModifier = keyModifier;
    }

    /**
     * Returns the character value typed on the keyboard.
     *
     * @return char the character value typed on the keyboard
     */
    public char getKeyChar()
    {
        return keyChar;
    }

    /**
     * Returns the key code pressed on the keyboard.
     *
     * @return int the key code
     */
    public int getKeyCode()
    {
        return keyCode;
    }

    /**
     * Returns the modifier mask.
     *
     * @return int the bitwise ORed values of the listed bit masks
     * @see #SHIFT
     * @see #ALT
     * @see #CONTROL
     */
    public int getKeyModifier()
    {
        return keyModifier;
    }

    /**
     * Returns the modifier mask.
     *
     * @return int the bitwise ORed values of the listed bit masks
     * @see #SHIFT
     * @see #ALT
     * @see #CONTROL
     */
    public int getModifiers()
    {
        return keyModifier;
    }

    /**
     * Compares the three values with the values in this object instance.
     * <ol>
     *    <li>If keyCode is in the range F13..F24 with no modifier, it is compared as SHIFT plus the
     *        digit key code starting at '1'.</li>
     *    <li>Otherwise keyCode and keyModifier must match.  If both are 0, keyChar must match as well.</li>
     * </ol>
     *
     * @param keyChar the character which corresponds to the keyboard key
     * @param keyCode the code which corresponds to the keyboard key
     * @param keyModifier bitwise OR of any combination of the SHIFT, ALT, or CTRL modifiers
     * @return boolean true if the arguments equal this object's key values
     */
    public boolean equals( char keyChar, int keyCode, int keyModifier )
    {
        if (keyCode >= java.awt.event.KeyEvent.VK_F13 && keyCode <= java.awt.event.KeyEvent.VK_F24 && keyModifier==0) {
            // F13 to F24 without modifiers match SHIFT with '1' onward; F13 matches SHIFT plus the
            // '1' key code.
            return equals(keyChar,(keyCode-java.awt.event.KeyEvent.VK_F13+'1'),SHIFT);
        } else if (this.keyCode != keyCode || this.keyModifier != keyModifier) {
            return false;
        } else if (keyCode==0 && keyModifier==0) {
            return this.keyChar == keyChar;
        }
        return true;
    }

    /**
     * Compares the values of another KeyValue with this object's values as
     * described in equals(char,int,int).
     *
     * @param key a KeyValue object to compare with
     * @return boolean true if the arguments equal this object's key values; false if key is null
     */
    public boolean equals( KeyValue key )
    {
        if (key == null) return false;
        return equals(key.keyChar,key.keyCode,key.keyModifier);
    }

    /**
     * Compares the values of a KeyEvent with this object's values as
     * described in equals(char,int,int).
     *
     * @param evt a KeyEvent object to compare with
     * @return boolean true if the arguments equal this object's key values
     */
    public boolean equals( java.awt.event.KeyEvent evt )
    {
        char keyChar = evt.getKeyChar();
        int keyCode = evt.getKeyCode();
        // Modifiers are rebuilt from the SHIFT, ALT and CTRL flags only, matching the KeyEvent
        // constructor.
        int keyModifier = 0;
        if (evt.isShiftDown()) keyModifier |= java.awt.event.InputEvent.SHIFT_MASK;
        if (evt.isAltDown()) keyModifier |= java.awt.event.InputEvent.ALT_MASK;
        if (evt.isControlDown()) keyModifier |= java.awt.event.InputEvent.CTRL_MASK;
        return equals(keyChar,keyCode,keyModifier);
    }

    /**
     * Returns a formatted String representation of a KeyValue object.
     *
     * @return String a representation of this object's values
     */
    public String toString()
    {
        return "char='"+keyChar+"' code="+keyCode+"  modifier="+keyModifier;
    }
}
