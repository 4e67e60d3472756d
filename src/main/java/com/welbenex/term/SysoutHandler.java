/*
 * Adapts the ScreenHandler interface to plain standard output and standard input. print and
 * println write straight to System.out. Every read goes through Utilities.acceptStdin one whole
 * line at a time, so the interface's editing, timeout and terminator options have no effect.
 * Layout, color, cursor and attribute calls are accepted and ignored: boolean setters report true,
 * size and position getters return -1, and object getters return null. After any read the
 * terminator is reported as Enter, which matches line-based input.
 */
package com.welbenex.term;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

public class SysoutHandler implements ScreenHandler
{
    /**
     * Returned by getTerminator after every read, since a line from stdin ends with Enter; built
     * from a carriage return, VK_ENTER and 0.
     */
    private KeyValue enter = new KeyValue ('\r',
                                           KeyEvent.VK_ENTER, 0);

    public SysoutHandler () 
    {
    }

    public boolean setDefaultColors (int fg, int bg) 
    {
        return true;
    }

    public boolean setDefaultColors (Color fg, Color bg) 
    {
        return true;
    }

    public boolean setScreenResolution (int lines, int columns) 
    {
        return true;
    }

    public boolean setFontSize (int fontSize) 
    {
        return true;
    }

    public int getLines () 
    {
        return -1;
    }

    public int getColumns () 
    {
        return -1;
    }

    public boolean move (int line, int column) 
    {
        return true;
    }

    public int getCursorX ()
    {
        return -1;
    }

    public int getCursorY () 
    {
        return -1;
    }
    
    public boolean print (String text) 
    {
        System.out.print (text);
        return true;
    }

    public boolean println (String text) 
    {
        System.out.println (text);
        return true;
    }
    
    /**
     * Every editing argument is ignored, including curString. The result is exactly what
     * getString() reads, so a blank line comes back as an empty string rather than the old value.
     */
    public String getString (String curString, boolean auto, 
                             boolean secure, KeyValue[] terminators, 
                             int index, boolean advance, char promptChar, 
                             String allowChars, boolean forceUpperCase,
                             String editMask)
    {
        return getString ();
    }

    /**
     * Returns null when stdin is at end of stream or the read failed, and an empty string for a
     * blank line; otherwise one trailing '\n', if present, is removed.
     */
    public String getString () 
    {
        String myString = Utilities.acceptStdin ();
        if (myString == null || myString.length () == 0)
            return myString;
        if (myString.charAt (myString.length () - 1) == '\n')
            myString = myString.substring (0, myString.length () - 1);

        return myString;
    }
    
    /**
     * Consumes a whole line but keeps only its first character. Returns null on end of input or a
     * blank line; only the key char of the returned KeyValue is set.
     */
    public KeyValue getChar ()
    {
        String myString = getString ();
        if (myString == null || myString.length () == 0)
            return null;
        
        char c = myString.charAt (0);
        KeyValue kv = new KeyValue ();
        kv.setKeyChar (c);

        return kv;
    }

    /**
     * Reads and discards one line whatever it contains; the terminators array is never consulted.
     */
    public void waitForTerminatorKey (KeyValue[] terminators) 
    {
        Utilities.acceptStdin ();
    }
    
    public KeyValue getTerminator () 
    {
        return enter;
    }

    public KeyValue getExitKey ()
    {
        return null;
    }

    public void clrtoeol () 
    {
    }

    public void clrtobot () 
    {
    }

    public void beep () 
    {
        Utilities.beep ();
    }

    public void setAttributes (int attributes, int fg, int bg) 
    {
    }

    public void clearAttributes ()
    {
    }

    public int getAttributes () 
    {
        return 0;
    }

    public int getFG () 
    {
        return -1;
    }

    public int getBG () 
    {
        return -1;
    }

    public void setScrollable (boolean flag) 
    {
    }

    public void showCursor () 
    {
    }

    public void hideCursor () 
    {
    }

    public boolean refresh () 
    {
        return true;
    }

    public void forceRefresh () 
    {
    }

    public void end () 
    {
    }

    public Container getPanelForWindow ()
    {
        return null;
    }

    public void addActionListener (ActionListener l)
    {
    }

    public void removeActionListener (ActionListener l)
    {
    }

    public int getCellWidth ()
    {
        return -1;
    }

    public void setCellWidth (int val)
    {
    }

    public int getCellHeight ()
    {
        return -1;
    }

    public void setCellHeight (int val)
    {
    }

    public Font getFont ()
    {
        return null;
    }

    public void setFont (Font f)
    {
    }

    /**
     * getLines here returns -1, so the loop body never runs and the call reduces to the no-op move
     * and forceRefresh.
     */
    public void clearScreen ()
    {
        for (int ty = 0; ty < getLines (); ty++) {
            move (ty, 0);
            clrtoeol ();
        }
        move (0, 0);
        forceRefresh ();
    }

    public void setFG (Color fg)
    {
    }

    public void setBG (Color bg)
    {
    }

    public void setFG (int fg)
    {
    }

    public void setBG (int bg)
    {
    }

    public int getDefaultFG ()
    {
        return -1;
    }

    public int getDefaultBG ()
    {
        return -1;
    }

    public void setGetStringTimeout (long millis) 
    {
    }

    public void forceGetStringTimeout ()
    {
    }

    /**
     * Never true here, because setGetStringTimeout and forceGetStringTimeout do nothing.
     */
    public boolean isGetStringTimeout () 
    {
        return false;
    }

    public void setSecureChar (char ch)
    {
    }

    public char getSecureChar ()
    {
        return ' ';
    }

    /**
     * Reports true unconditionally, as this handler tracks no edits.
     */
    public boolean isDataModified ()
    {
        return true;
    }
}
