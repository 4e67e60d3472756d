package com.welbenex.term.jcurses;

/**
 * A node of the key tree: one character of a key's string; its child holds the next character
 * and its sibling another character at this place; value is the key code where a string ends.
 */
public class struct_tries {
    public struct_tries child;
    public struct_tries sibling;
    /**
     * A ch of '\0' matches input 0x80 through CMP_TRY.
     */
    public char ch;
    public short value;
}
