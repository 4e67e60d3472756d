/*
 * Drives a text terminal through a CursesInterface backend so the rest of the program can use it
 * as a ScreenHandler for output, attributes and field input. The backend, the tracked cursor
 * position and the keyboard reader are static, so every instance shares one terminal; the first
 * constructor call loads and sets it up, and end() closes it. Output goes through print and
 * println, which call move before each character so cursorx and cursory stay in step with curses.
 * Keys flow from keyboard.getChar, which turns raw getch codes into KeyValue objects, into the two
 * getString editors. Afterwards getTerminator or getExitKey reports which key ended entry.
 */
package com.welbenex.term;

import com.welbenex.ecc.CursesInterface;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

/**
 * Methods with no curses counterpart, such as fonts, cell sizes, AWT colors, action listeners and
 * input timeouts, have empty bodies or return fixed values such as -1, null or false.
 */
public class CursesHandler implements ScreenHandler { 
  /**
   * When true, print, putChar, keyboard.getChar and both getString editors write trace lines
   * through debug to standard output.
   */
  public static boolean debugMode = false; 
  private static void debug(String s) {
    System.out.println("CursesHandler: " + s);
  }

  /**
   * Mask character for secure input; getSecureChar uses it only after setSecureChar has set
   * secureCharSet, and otherwise falls back to a parameter or '*'.
   */
  private char secureChar = ' ';
  private boolean secureCharSet = false;
  /**
   * Reset to false at the start of each getString call and set true by every typed character,
   * backspace or delete, so isDataModified reports changes from the latest edit session only.
   */
  private boolean dataModified = false;

  /**
   * Shared by all instances and null until a backend loads; the methods that test it do nothing or
   * return a fallback value while it is null.
   */
  private static CursesInterface Term;
  /**
   * Tracked cursor column and line: move sets them, print advances them per character, and putChar
   * reads them for its bounds check without changing them.
   */
  private static int cursorx, cursory;
  /**
   * Created once together with the backend; getString, waitForTerminatorKey and getChar all read
   * keys through it.
   */
  private static keyboard Keyboard;

  public static final int DEFAULT_LINES = 25;
  public static final int DEFAULT_COLUMNS = 80;

  /**
   * Delegates to the full constructor with the class defaults of 25 lines and 80 columns.
   */
  public CursesHandler() throws Throwable {
    this("Console", Color.green, Color.black, DEFAULT_LINES, DEFAULT_COLUMNS);
  }
        
  /**
   * Loads a backend only when none is loaded yet; later instances reuse the existing terminal as
   * it is. Both backends are loaded by reflection, native first and then the pure-Java one, so
   * neither class has to be present at compile time.
   */
  public CursesHandler(String winName, Color fg, Color bg, int lines, int columns) throws Throwable {
    if (Term == null) { 
      try { 
        Term = (CursesInterface) Class.forName("com.welbenex.ecc.NativeCurses").newInstance();
        // Without its native library loaded, the first native call fails here.
        Term.getLines();
      } catch (Throwable t) { Term = null; }
      
      // Reached with Term still null when the native class is absent or its probe call threw,
      // including a linkage error, which the Throwable catch absorbs.
      if (Term == null) {
        try {
          Class<?> termClass = Class.forName("com.welbenex.term.jcurses.jcurses");
          Term = (CursesInterface) termClass.newInstance();
        } catch (Throwable t) { }
      }
        
      // Neither backend could be created, so the object cannot work at all.
      if (Term == null) {
        throw new RuntimeException("Could not load any curses implementation");
      } else {
        try {
          // A false result from initializescreen means curses did not start; both that case and
          // any exception surface as a RuntimeException.
          if (!Term.initializescreen()) {
            throw new RuntimeException("Could not initialize term");
          }
        } catch (Throwable t) {
          throw new RuntimeException("Could not open term");
        }
        
        // raw passes each key through without line buffering, nonl keeps Enter arriving as 0xD,
        // which keyboard.getChar maps to VK_ENTER, keypad makes special keys arrive as single
        // codes above 255 that its extended switch decodes, and noecho leaves all drawing to print
        // and putChar.
        Term.raw(); 
        Term.nonl(); 
        Term.keypad(true); 
        Term.noecho();
	
        Keyboard = new keyboard(128);
      }
    }
  }

  @Override
  public boolean isDataModified() {
    return dataModified;
  } 

  @Override
  public void end() { 
    if (Term != null) {
      Term.endwin();
    }
  }

  @Override
  public boolean move(int line, int column) {
    if (Term == null) {
      return false;
    }
		
    try { 
      cursorx = column;
      cursory = line; 
      Term.move((short) cursory, (short) cursorx);
      return true; 
    } catch (Exception e) {
      return false; 
    }
  }

  @Override
  public boolean refresh() {
    if (Term == null) {
      return false;
    }
		
    try { 
      if (Term.refresh() != -1) {
        return true; 
      } else {
        return false; 
      }
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public void forceRefresh() {}

  /**
   * When true, print stops at the right edge and returns instead of wrapping to the next line.
   */
  boolean clip = false;
  /**
   * When true, print scrolls once the cursor passes the last line; when false it stops printing
   * there. setScrollable keeps this in step with curses scrollok.
   */
  boolean scroll = false;
	
  /**
   * Callers clamp cursory to the last line before calling this; it does not update cursorx or
   * cursory.
   */
  private void scroll() { 
    Term.scroll(); 
  }

  /**
   * Everything from space upward counts as printable except DEL (127) and 0xFFFF, so accented and
   * other non-ASCII characters pass; 0xFFFF is also what a getch result of -1 becomes after the
   * cast to char.
   */
  public static final boolean isPrintable(char ch) {
    return ((ch >= ' ' && ch != (char) 127) && ch != (char) 0xFFFF);
  }

  @Override
  public boolean print(String str) {
    if (debugMode) { debug("Called print(" + str + ")"); }

    if (str == null) {
      return false;
    }

    int slen = str.length();
    int cidx = 0;
    char charX;

    while (cidx < slen) { 
      charX = str.charAt(cidx++);
			
      if (!isPrintable(charX)) {
        // Bell sounds without moving the cursor or drawing anything.
        if (charX == (char) 0x7) { 
          // do beep
          beep();
          continue;
        } else if (charX == (char) 0x9) {
          // A tab writes up to eight spaces from the current column rather than advancing to a
          // fixed tab stop: starting at column 3 it fills columns 3 to 10.
          for (int tabIdx = 0; tabIdx < 8; tabIdx++) {
            if (cursorx >= Term.getColumns()) {
              if (clip) {
                cursorx = Term.getColumns() - 1;
                return true;
              } else {
                // Wrapping ends the tab early: the cursor goes to column 0 of the next line and
                // the remaining spaces are not written.
                cursorx = 0; 
                cursory++; 
                break;
              }
            }
						
            // The same bottom-of-screen rule as for ordinary characters applies to each tab space.
            if (cursory >= Term.getLines()) { 
              if (!scroll) {
                cursory = Term.getLines() - 1; 
                return true; 
              } else {
                cursory = Term.getLines() - 1;
                scroll();
              }
            }
						
            move(cursory, cursorx); 
            Term.addch(' '); 
            cursorx++;
          }
          continue;
        } else if ((int) charX == 0xA) {
          // Line feed moves down one line but keeps the column; a carriage return is needed to
          // start the new line at column 0.
          cursory++;
					
          if (cursory >= Term.getLines()) { 
            if (!scroll) {
              cursory = Term.getLines() - 1; 
              return true; 
            } else {
              cursory = Term.getLines() - 1;
              scroll();
            }
          } 
          continue;
        } else if (charX == (char) 0xC) { 
          // Form feed steps down one full screen height a line at a time, so with scrolling on the
          // contents scroll up to Term.getLines() times before the column resets to 0; with
          // scrolling off it returns at the last line and the column is left unchanged.
          for (int tempY = 0; tempY < Term.getLines(); tempY++) {
            cursory++; 
            if (cursory >= Term.getLines()) { 
              if (!scroll) {
                cursory = Term.getLines() - 1;
                return true; 
              } else {
                cursory = Term.getLines() - 1;
                scroll();
              } 
            } 
          }
                    
          cursorx = 0;
          continue;
        } else if (charX == (char) 0xD) { 
          // Carriage return only resets the column; the line stays the same.
          cursorx = 0; 
          continue;
        }
      }
			
      // The wrap check comes before drawing, so a character in the last column leaves cursorx
      // equal to the column count and the next one wraps. With 80 columns and the cursor at column
      // 79, printing "ab" puts a at column 79 and b at column 0 of the next line.
      if (cursorx >= Term.getColumns()) {
        if (clip) { 
          cursorx = Term.getColumns() - 1;
          return true; 
        } else { 
          cursorx = 0; 
          cursory++; 
        }
      } 
			
      // Runs after any wrap, so wrapping off the last line either stops printing (scroll off) or
      // scrolls once and writes on the last line again (scroll on).
      if (cursory >= Term.getLines()) {
        if (!scroll) {
          cursory = Term.getLines() - 1; 
          return true; 
        } else {
          cursory = Term.getLines() - 1;
          scroll();
        }
      }
			
      // Positions curses explicitly before every character so its own cursor matches cursorx and
      // cursory.
      move(cursory, cursorx);
			
      // Control characters not handled above reach this point and are drawn as a space, keeping
      // one screen cell per input character.
      if (isPrintable(charX)) {
        Term.addch(charX); 
      } else {
        Term.addch(' '); 
      } 
			
      cursorx++; 
    }
		
    return true; 
  }

  @Override
  public boolean println(String str) {
    // A null str prints nothing, but the line advance below still happens.
    print(str);

    // Unlike print, this scrolls at the last line whatever the scroll flag says, then puts the
    // cursor at column 0; both branches return true.
    if ((cursory + 1) >= Term.getLines()) {
      scroll(); 
      move(Term.getLines() - 1, 0);
      return true;
    } else {
      move(cursory + 1, 0); 
      return true;
    }
  }

  @Override
  public void clrtoeol() {
    if (Term == null) {
      return;
    }
		
    Term.clrtoeol(); 
  }

  @Override
  public void clrtobot() {
    if (Term == null) {
      return;
    }
		
    Term.clrtobot();
  }

  @Override
  public void beep() {
    if (Term == null) {
      return;
    }
		
    Term.beep();
  }
  
  @Override
  public void setScrollable(boolean scroll) { 
    if (Term == null) {
      return;
    }
		
    this.scroll = scroll;
    Term.scrollok(scroll);
  }
    
  /**
   * Each of these five helpers switches one curses attribute mask on or off for text drawn
   * afterwards; setAttributes and clearAttributes are their only callers.
   */
  private void blinkMode(boolean on) {
    // A_BLINK
    if (on) {
      Term.attron(0x80000); 
    } else {
      Term.attroff(0x80000);
    }
  }
		
  private void underlineMode(boolean on) {
    // A_UNDERLINE
    if (on) {
      Term.attron(0x20000); 
    } else {
      Term.attroff(0x20000);
    }
  }
	
  private void reverseMode(boolean on) {
    // A_REVERSE
    if (on) {
      Term.attron(0x40000);
    } else {
      Term.attroff(0x40000);
    }
  }

  private void highlightMode(boolean on) {
    // A_BOLD
    if (on) {
      Term.attron(0x200000);
    } else {
      Term.attroff(0x200000);
    }
  }

  private void lowlightMode(boolean on) {
    // A_DIM
    if (on) {
      Term.attron(0x100000); 
    } else {
      Term.attroff(0x100000);
    }
  }

  @Override
  public int getLines() {
    if (Term == null) {
      return -1;
    }
		
    return Term.getLines(); 
  }

  @Override
  public int getColumns() {
    if (Term == null) {
      return -1;
    }

    return Term.getColumns();
  }
  
  private int realAttr = 0;

  @Override
  public void setAttributes(int attr, int fg, int bg) {
    if (Term == null) {
      return;
    }
		
    realAttr = attr;
		
    if ((attr & ScreenProperty.UNDERLINE) != 0) {
      underlineMode(true); 
    } else {
      underlineMode(false);
    }

    if ((attr & ScreenProperty.REVERSE_VIDEO) != 0) {
      reverseMode(true); 
    } else {
      reverseMode(false);
    }
				
    if ((attr & ScreenProperty.HIGHLIGHT) != 0) {
      highlightMode(true); 
    } else {
      highlightMode(false);
    }
				
    if ((attr & ScreenProperty.LOWLIGHT) != 0) {
      lowlightMode(true); 
    } else {
      lowlightMode(false);
    } 
				
    if ((attr & ScreenProperty.BLINK) != 0) {
      blinkMode(true); 
    } else {
      blinkMode(false);
    } 
				
    // Colors change only when both are given; -1 for either keeps the current pair.
    if (fg != -1 && bg != -1) {
      Term.setColorPair(mapCursesColor(fg),mapCursesColor(bg));
    }
  }
		
  // Blue and red, and cyan and yellow, are swapped between COBOL and curses color numbers
  private int mapCursesColor(int col) {
    // Values other than 1, 3, 4 and 6 pass through unchanged: 1 becomes 4, 4 becomes 1, 3 becomes
    // 6, and 2 stays 2.
    int nc = col;
		
    switch (col) {
      case 1 : nc = 4; break;
      case 4 : nc = 1; break;
      case 3 : nc = 6; break;
      case 6 : nc = 3; break;
      default: break;
    }
		
    return nc;
  }

  @Override
  public void clearAttributes() {
    if (Term == null) {
      return;
    }

    realAttr = 0; 
		
    underlineMode(false); 
    reverseMode(false); 
    highlightMode(false); 
    lowlightMode(false);
    blinkMode(false);
  }
	
  @Override
  public int getAttributes() { 
    if (Term == null) {
      return 0;
    }
		
    return realAttr; 
  }
	
  @Override
  public int getFG() {
    return -1;
  }

  @Override
  public int getBG() {
    return -1;
  }

  @Override
  public boolean setDefaultColors(int fg, int bg) {
    if (Term == null) {
      return true;
    }
		
    return Term.setColorPair(mapCursesColor(fg), mapCursesColor(bg));
  }

  @Override
  public boolean setDefaultColors(Color fg, Color bg) {
    return true; 
  }

  @Override
  public boolean setScreenResolution(int lines, int columns) {
    return false;
  }

  @Override
  public boolean setFontSize(int fontSize) {
    return false;
  }

  @Override
  public void showCursor() {
    // Nothing to do in curses
  }

  @Override
  public void hideCursor() {
    // Nothing to do in curses
  }

  @Override
  public int getCursorX() {
    return cursorx;
  }

  @Override
  public int getCursorY() {
    return cursory;
  }

  /**
   * Draws one character at the curses cursor without calling move or advancing cursorx, so callers
   * position it first. The bounds check compares the tracked cursor, not curses's own, with the
   * screen size and returns false without drawing when it is off screen; non-printable characters
   * are drawn as spaces.
   */
  private boolean putChar(char c) {
    if (debugMode) { debug("Called putChar(" + c + ")"); }

    if (cursorx >= Term.getColumns() || cursory >= Term.getLines()) {
      return false;
    }
		
    if (!isPrintable(c)) {
      c = ' ';
    }
		
    Term.addch(c);
    return true;
  }

  /**
   * Reads keys from the shared Term and turns them into KeyValue objects; it keeps no buffer of
   * its own, so clearBuffer has nothing to discard.
   */
  class keyboard {
    public keyboard(int bsize) {
      // Nothing to do 
    }
        
    public void clearBuffer() {
      // Nothing to do
    }
        
    /**
     * Blocks until a recognized key arrives and never returns null; unrecognized codes restart the
     * loop. Codes up to 255 are treated as characters, larger ones as curses special keys.
     */
    public KeyValue getChar() {
      KeyValue key = null;
      char ch;
			
      while (true) {
        // A fresh KeyValue for every attempt, so a skipped code leaves no fields behind in the
        // returned key.
        key = new KeyValue(); 
        // The int result is narrowed to char, so -1 becomes 0xFFFF, lands in the extended switch
        // and is skipped by its default case.
        ch = (char) Term.getch();
				
        if (debugMode) {
          debug("key typed: " + ch + "  value=" + (int) ch);
        }
				
        if (ch <= 255) {
				
          switch (ch) {
            // These control codes get only a key code, no key character.
            case 0x8 :
              key.setKeyCode(KeyEvent.VK_BACK_SPACE);
              break;

            case 0x9 :
              key.setKeyCode(KeyEvent.VK_TAB);
              break;

            // Enter keeps its character 0xD as well as VK_ENTER; the field editor filters 0xD out
            // of typed input, and the free-form editor maps it to VK_ENTER.
            case (char) 0xD : 
              key.setKeyChar(ch);
              key.setKeyCode(KeyEvent.VK_ENTER); 
              break;

            case (char) 0x1B : 
              key.setKeyCode(KeyEvent.VK_ESCAPE); 
              break;

            case (char) 0x7F :
              key.setKeyCode(KeyEvent.VK_DELETE);
              break;

            // Printable characters carry only a key character and no key code; any other control
            // code is dropped and the loop reads again.
            default :
              if (isPrintable(ch)) { 
                key.setKeyChar(ch);
              } else {
                continue;
              }
              break;
          }
        } else {
          // getString tests the modifier with ==, so only a single mask here matches its Shift or
          // Ctrl branches; combined masks such as Ctrl | Shift fall through to its terminator
          // check.
          int ctrlmask = KeyEvent.CTRL_MASK;
          int altmask = KeyEvent.ALT_MASK;
          int shiftmask = KeyEvent.SHIFT_MASK;
					
          // curses key codes
          switch (ch) {
            // Each code maps to one Java key code with at most one modifier value; plain, Shift,
            // Ctrl and Alt blocks for F1 to F12 follow in turn.
            case 0x0102 :
              key.setKeyCode(KeyEvent.VK_DOWN);
              break;
            case 0x0103 :
              key.setKeyCode(KeyEvent.VK_UP);
              break;
            case 0x0104 :
              key.setKeyCode(KeyEvent.VK_LEFT);
              break;
            case 0x0105 :
              key.setKeyCode(KeyEvent.VK_RIGHT);
              break;
            case 0x0106 :
              key.setKeyCode(KeyEvent.VK_HOME);
              break;
            case 0x0107 :
              key.setKeyCode(KeyEvent.VK_BACK_SPACE);
              break;

            case 0x0109 :
              key.setKeyCode(KeyEvent.VK_F1);
              break;
            case 0x010A :
              key.setKeyCode(KeyEvent.VK_F2);
              break;
            case 0x010B :
              key.setKeyCode(KeyEvent.VK_F3);
              break;
            case 0x010C :
              key.setKeyCode(KeyEvent.VK_F4);
              break;
            case 0x010D :
              key.setKeyCode(KeyEvent.VK_F5);
              break;
            case 0x010E :
              key.setKeyCode(KeyEvent.VK_F6);
              break;
            case 0x010F :
              key.setKeyCode(KeyEvent.VK_F7);
              break;
            case 0x0110 :
              key.setKeyCode(KeyEvent.VK_F8);
              break;
            case 0x0111 :
              key.setKeyCode(KeyEvent.VK_F9);
              break;
            case 0x0112 :
              key.setKeyCode(KeyEvent.VK_F10);
              break;
            case 0x0113 :
              key.setKeyCode(KeyEvent.VK_F11);
              break;
            case 0x0114 :
              key.setKeyCode(KeyEvent.VK_F12);
              break;

            // Shift block for F1 to F12, in the same order as the plain block.
            case 0x0115 :
              key.setKeyCode(KeyEvent.VK_F1);
              key.setKeyModifier(shiftmask);
              break;
            case 0x0116 :
              key.setKeyCode(KeyEvent.VK_F2);
              key.setKeyModifier(shiftmask);
              break;
            case 0x0117 :
              key.setKeyCode(KeyEvent.VK_F3);
              key.setKeyModifier(shiftmask);
              break;
            case 0x0118 :
              key.setKeyCode(KeyEvent.VK_F4);
              key.setKeyModifier(shiftmask);
              break;
            case 0x0119 :
              key.setKeyCode(KeyEvent.VK_F5);
              key.setKeyModifier(shiftmask);
              break;
            case 0x011A :
              key.setKeyCode(KeyEvent.VK_F6);
              key.setKeyModifier(shiftmask);
              break;
            case 0x011B :
              key.setKeyCode(KeyEvent.VK_F7);
              key.setKeyModifier(shiftmask);
              break;
            case 0x011C :
              key.setKeyCode(KeyEvent.VK_F8);
              key.setKeyModifier(shiftmask);
              break;
            case 0x011D :
              key.setKeyCode(KeyEvent.VK_F9);
              key.setKeyModifier(shiftmask);
              break;
            case 0x011E :
              key.setKeyCode(KeyEvent.VK_F10);
              key.setKeyModifier(shiftmask);
              break;
            case 0x011F :
              key.setKeyCode(KeyEvent.VK_F11);
              key.setKeyModifier(shiftmask);
              break;
            case 0x0120 :
              key.setKeyCode(KeyEvent.VK_F12);
              key.setKeyModifier(shiftmask);
              break;

            // Ctrl block for F1 to F12.
            case 0x0121 :
              key.setKeyCode(KeyEvent.VK_F1);
              key.setKeyModifier(ctrlmask);
              break;
            case 0x0122 :
              key.setKeyCode(KeyEvent.VK_F2);
              key.setKeyModifier(ctrlmask);
              break;
            case 0x0123 :
              key.setKeyCode(KeyEvent.VK_F3);
              key.setKeyModifier(ctrlmask);
              break;
            case 0x0124 :
              key.setKeyCode(KeyEvent.VK_F4);
              key.setKeyModifier(ctrlmask);
              break;
            case 0x0125 :
              key.setKeyCode(KeyEvent.VK_F5);
              key.setKeyModifier(ctrlmask);
              break;
            case 0x0126 :
              key.setKeyCode(KeyEvent.VK_F6);
              key.setKeyModifier(ctrlmask);
              break;
            case 0x0127 :
              key.setKeyCode(KeyEvent.VK_F7);
              key.setKeyModifier(ctrlmask);
              break;
            case 0x0128 :
              key.setKeyCode(KeyEvent.VK_F8);
              key.setKeyModifier(ctrlmask);
              break;
            case 0x0129 :
              key.setKeyCode(KeyEvent.VK_F9);
              key.setKeyModifier(ctrlmask);
              break;
            case 0x012A :
              key.setKeyCode(KeyEvent.VK_F10);
              key.setKeyModifier(ctrlmask);
              break;
            case 0x012B :
              key.setKeyCode(KeyEvent.VK_F11);
              key.setKeyModifier(ctrlmask);
              break;
            case 0x012C :
              key.setKeyCode(KeyEvent.VK_F12);
              key.setKeyModifier(ctrlmask);
              break;

            // Alt block for F1 to F12.
            case 0x012D :
              key.setKeyCode(KeyEvent.VK_F1);
              key.setKeyModifier(altmask);
              break;
            case 0x012E :
              key.setKeyCode(KeyEvent.VK_F2);
              key.setKeyModifier(altmask);
              break;
            case 0x012F :
              key.setKeyCode(KeyEvent.VK_F3);
              key.setKeyModifier(altmask);
              break;
            case 0x0130 :
              key.setKeyCode(KeyEvent.VK_F4);
              key.setKeyModifier(altmask);
              break;
            case 0x0131 :
              key.setKeyCode(KeyEvent.VK_F5);
              key.setKeyModifier(altmask);
              break;
            case 0x0132 :
              key.setKeyCode(KeyEvent.VK_F6);
              key.setKeyModifier(altmask);
              break;
            case 0x0133 :
              key.setKeyCode(KeyEvent.VK_F7);
              key.setKeyModifier(altmask);
              break;
            case 0x0134 :
              key.setKeyCode(KeyEvent.VK_F8);
              key.setKeyModifier(altmask);
              break;
            case 0x0135 :
              key.setKeyCode(KeyEvent.VK_F9);
              key.setKeyModifier(altmask);
              break;
            case 0x0136 :
              key.setKeyCode(KeyEvent.VK_F10);
              key.setKeyModifier(altmask);
              break;
            case 0x0137 :
              key.setKeyCode(KeyEvent.VK_F11);
              key.setKeyModifier(altmask);
              break;
            case 0x0138 :
              key.setKeyCode(KeyEvent.VK_F12);
              key.setKeyModifier(altmask);
              break;

            // Editing and navigation keys; several codes share one key code, so callers receive
            // the same KeyValue for them.
            case 0x014A :
              key.setKeyCode(KeyEvent.VK_DELETE);
              break;
            case 0x014B :
              key.setKeyCode(KeyEvent.VK_INSERT);
              break;
            case 0x014C :
              key.setKeyCode(KeyEvent.VK_INSERT);
              break;
            case 0x014D :
              key.setKeyCode(KeyEvent.VK_CLEAR);
              break;
            case 0x0152 :
              key.setKeyCode(KeyEvent.VK_PAGE_DOWN);
              break;
            case 0x0153 :
              key.setKeyCode(KeyEvent.VK_PAGE_UP);
              break;
            case 0x0157 :
              key.setKeyCode(KeyEvent.VK_ENTER);
              // Given character 13 like the plain 0xD Enter, so both forms carry the same key code
              // and character.
              key.setKeyChar((char) 13);
              break;
            case 0x015A :
              key.setKeyCode(KeyEvent.VK_PRINTSCREEN);
              break;
            case 0x0161 :
              key.setKeyCode(KeyEvent.VK_TAB);
              key.setKeyModifier(shiftmask);
              break;
            case 0x0163 :
              key.setKeyCode(KeyEvent.VK_CANCEL);
              break;
            case 0x0166 :
              key.setKeyCode(KeyEvent.VK_C);
              key.setKeyModifier(ctrlmask);
              break;
            case 0x0168 :
              key.setKeyCode(KeyEvent.VK_END);
              break;
            case 0x016A :
              key.setKeyCode(KeyEvent.VK_F);
              key.setKeyModifier(ctrlmask);
              break;
            case 0x016B :
              key.setKeyCode(KeyEvent.VK_HELP);
              break;
            case 0x016F :
              key.setKeyCode(KeyEvent.VK_TAB);
              break;
            case 0x0170 :
              key.setKeyCode(KeyEvent.VK_O);
              key.setKeyModifier(ctrlmask);
              break;
            case 0x0172 :
              key.setKeyCode(KeyEvent.VK_TAB);
              key.setKeyModifier(shiftmask);
              break;
            case 0x0173 :
              key.setKeyCode(KeyEvent.VK_Y);
              key.setKeyModifier(ctrlmask);
              break;
            case 0x0179 :
              key.setKeyCode(KeyEvent.VK_S);
              key.setKeyModifier(ctrlmask);
              break;
            case 0x017B :
              key.setKeyCode(KeyEvent.VK_CANCEL);
              key.setKeyModifier(shiftmask);
              break;
            case 0x017D :
              key.setKeyCode(KeyEvent.VK_C);
              key.setKeyModifier(ctrlmask | shiftmask);
              break;
            case 0x017F :
              key.setKeyCode(KeyEvent.VK_DELETE);
              break;
            case 0x0182 :
              key.setKeyCode(KeyEvent.VK_END);
              key.setKeyModifier(shiftmask);
              break;
            case 0x0185 :
              key.setKeyCode(KeyEvent.VK_F);
              key.setKeyModifier(ctrlmask | shiftmask);
              break;
            case 0x0186 :
              key.setKeyCode(KeyEvent.VK_HELP);
              key.setKeyModifier(shiftmask);
              break;
            case 0x0187 :
              key.setKeyCode(KeyEvent.VK_HOME);
              key.setKeyModifier(shiftmask);
              break;
            case 0x0189 :
              key.setKeyCode(KeyEvent.VK_LEFT);
              key.setKeyModifier(shiftmask);
              break;
            case 0x018C :
              key.setKeyCode(KeyEvent.VK_END);
              key.setKeyModifier(shiftmask);
              break;
            case 0x018E :
              key.setKeyCode(KeyEvent.VK_HOME);
              key.setKeyModifier(shiftmask);
              break;
            case 0x018F :
              key.setKeyCode(KeyEvent.VK_PRINTSCREEN);
              key.setKeyModifier(shiftmask);
              break;
            case 0x0190 :
              key.setKeyCode(KeyEvent.VK_Y);
              key.setKeyModifier(ctrlmask | shiftmask);
              break;
            case 0x0192 :
              key.setKeyCode(KeyEvent.VK_RIGHT);
              key.setKeyModifier(shiftmask);
              break;
            case 0x0194 :
              key.setKeyCode(KeyEvent.VK_S);
              key.setKeyModifier(ctrlmask | shiftmask);
              break;
            case 0x0196 :
              key.setKeyCode(KeyEvent.VK_Z);
              key.setKeyModifier(ctrlmask | shiftmask);
              break;
            case 0x0198 :
              key.setKeyCode(KeyEvent.VK_Z);
              key.setKeyModifier(ctrlmask);
              break;

            case 0x01A1 :
              // Alt plus a letter: codes run consecutively from A to Z.
              key.setKeyCode(KeyEvent.VK_A);
              key.setKeyModifier(altmask);
              break;
            case 0x01A2 :
              key.setKeyCode(KeyEvent.VK_B);
              key.setKeyModifier(altmask);
              break;
            case 0x01A3 :
              key.setKeyCode(KeyEvent.VK_C);
              key.setKeyModifier(altmask);
              break;
            case 0x01A4 :
              key.setKeyCode(KeyEvent.VK_D);
              key.setKeyModifier(altmask);
              break;
            case 0x01A5 :
              key.setKeyCode(KeyEvent.VK_E);
              key.setKeyModifier(altmask);
              break;
            case 0x01A6 :
              key.setKeyCode(KeyEvent.VK_F);
              key.setKeyModifier(altmask);
              break;
            case 0x01A7 :
              key.setKeyCode(KeyEvent.VK_G);
              key.setKeyModifier(altmask);
              break;
            case 0x01A8 :
              key.setKeyCode(KeyEvent.VK_H);
              key.setKeyModifier(altmask);
              break;
            case 0x01A9 :
              key.setKeyCode(KeyEvent.VK_I);
              key.setKeyModifier(altmask);
              break;
            case 0x01AA :
              key.setKeyCode(KeyEvent.VK_J);
              key.setKeyModifier(altmask);
              break;
            case 0x01AB :
              key.setKeyCode(KeyEvent.VK_K);
              key.setKeyModifier(altmask);
              break;
            case 0x01AC :
              key.setKeyCode(KeyEvent.VK_L);
              key.setKeyModifier(altmask);
              break;
            case 0x01AD :
              key.setKeyCode(KeyEvent.VK_M);
              key.setKeyModifier(altmask);
              break;
            case 0x01AE :
              key.setKeyCode(KeyEvent.VK_N);
              key.setKeyModifier(altmask);
              break;
            case 0x01AF :
              key.setKeyCode(KeyEvent.VK_O);
              key.setKeyModifier(altmask);
              break;
            case 0x01B0 :
              key.setKeyCode(KeyEvent.VK_P);
              key.setKeyModifier(altmask);
              break;
            case 0x01B1 :
              key.setKeyCode(KeyEvent.VK_Q);
              key.setKeyModifier(altmask);
              break;
            case 0x01B2 :
              key.setKeyCode(KeyEvent.VK_R);
              key.setKeyModifier(altmask);
              break;
            case 0x01B3 :
              key.setKeyCode(KeyEvent.VK_S);
              key.setKeyModifier(altmask);
              break;
            case 0x01B4 :
              key.setKeyCode(KeyEvent.VK_T);
              key.setKeyModifier(altmask);
              break;
            case 0x01B5 :
              key.setKeyCode(KeyEvent.VK_U);
              key.setKeyModifier(altmask);
              break;
            case 0x01B6 :
              key.setKeyCode(KeyEvent.VK_V);
              key.setKeyModifier(altmask);
              break;
            case 0x01B7 :
              key.setKeyCode(KeyEvent.VK_W);
              key.setKeyModifier(altmask);
              break;
            case 0x01B8 :
              key.setKeyCode(KeyEvent.VK_X);
              key.setKeyModifier(altmask);
              break;
            case 0x01B9 :
              key.setKeyCode(KeyEvent.VK_Y);
              key.setKeyModifier(altmask);
              break;
            case 0x01BA :
              key.setKeyCode(KeyEvent.VK_Z);
              key.setKeyModifier(altmask);
              break;

            case 0x01BB :
              // Ctrl and Alt combinations of arrows, paging, Home, End, Insert, Delete, Tab,
              // Enter, Escape and some punctuation.
              key.setKeyCode(KeyEvent.VK_LEFT);
              key.setKeyModifier(ctrlmask);
              break;
            case 0x01BC :
              key.setKeyCode(KeyEvent.VK_RIGHT);
              key.setKeyModifier(ctrlmask);
              break;
            case 0x01BD :
              key.setKeyCode(KeyEvent.VK_PAGE_UP);
              key.setKeyModifier(ctrlmask);
              break;
            case 0x01BE :
              key.setKeyCode(KeyEvent.VK_PAGE_DOWN);
              key.setKeyModifier(ctrlmask);
              break;
            case 0x01BF :
              key.setKeyCode(KeyEvent.VK_HOME);
              key.setKeyModifier(ctrlmask);
              break;
            case 0x01C0 :
              key.setKeyCode(KeyEvent.VK_END);
              key.setKeyModifier(ctrlmask);
              break;
            case 0x01DD :
              key.setKeyCode(KeyEvent.VK_INSERT);
              key.setKeyModifier(ctrlmask);
              break;
            case 0x01DE :
              key.setKeyCode(KeyEvent.VK_DELETE);
              key.setKeyModifier(altmask);
              break;
            case 0x01DF :
              key.setKeyCode(KeyEvent.VK_INSERT);
              key.setKeyModifier(altmask);
              break;
            case 0x01E0 :
              key.setKeyCode(KeyEvent.VK_UP);
              key.setKeyModifier(ctrlmask);
              break;
            case 0x01E1 :
              key.setKeyCode(KeyEvent.VK_DOWN);
              key.setKeyModifier(ctrlmask);
              break;
            case 0x01E2 :
              key.setKeyCode(KeyEvent.VK_TAB);
              key.setKeyModifier(ctrlmask);
              break;
            case 0x01E3 :
              key.setKeyCode(KeyEvent.VK_TAB);
              key.setKeyModifier(altmask);
              break;
            case 0x01E4 :
              key.setKeyCode(KeyEvent.VK_MINUS);
              key.setKeyModifier(altmask);
              break;
            case 0x01E5 :
              key.setKeyCode(KeyEvent.VK_EQUALS);
              key.setKeyModifier(altmask);
              break;
            case 0x01E6 :
              key.setKeyCode(KeyEvent.VK_HOME);
              key.setKeyModifier(altmask);
              break;
            case 0x01E7 :
              key.setKeyCode(KeyEvent.VK_PAGE_UP);
              key.setKeyModifier(altmask);
              break;
            case 0x01E8 :
              key.setKeyCode(KeyEvent.VK_PAGE_DOWN);
              key.setKeyModifier(altmask);
              break;
            case 0x01E9 :
              key.setKeyCode(KeyEvent.VK_END);
              key.setKeyModifier(altmask);
              break;
            case 0x01EA :
              key.setKeyCode(KeyEvent.VK_UP);
              key.setKeyModifier(altmask);
              break;
            case 0x01EB :
              key.setKeyCode(KeyEvent.VK_DOWN);
              key.setKeyModifier(altmask);
              break;
            case 0x01EC :
              key.setKeyCode(KeyEvent.VK_RIGHT);
              key.setKeyModifier(altmask);
              break;
            case 0x01ED :
              key.setKeyCode(KeyEvent.VK_LEFT);
              key.setKeyModifier(altmask);
              break;
            case 0x01EE :
              key.setKeyCode(KeyEvent.VK_ENTER);
              key.setKeyModifier(altmask);
              break;
            case 0x01EF :
              key.setKeyCode(KeyEvent.VK_ESCAPE);
              key.setKeyModifier(altmask);
              break;
            case 0x01F1 :
              key.setKeyCode(KeyEvent.VK_OPEN_BRACKET);
              key.setKeyModifier(altmask);
              break;
            case 0x01F2 :
              key.setKeyCode(KeyEvent.VK_CLOSE_BRACKET);
              key.setKeyModifier(altmask);
              break;
            case 0x01F3 :
              key.setKeyCode(KeyEvent.VK_SEMICOLON);
              key.setKeyModifier(altmask);
              break;
            case 0x01F5 :
              key.setKeyCode(KeyEvent.VK_COMMA);
              key.setKeyModifier(altmask);
              break;

            case 0x01FA :
              // Ctrl plus numeric keypad keys.
              key.setKeyCode(KeyEvent.VK_NUMPAD0);
              key.setKeyModifier(ctrlmask);
              break;
            case 0x01FB :
              key.setKeyCode(KeyEvent.VK_NUMPAD0);
              key.setKeyModifier(ctrlmask);
              break;
            case 0x01FC :
              key.setKeyCode(KeyEvent.VK_NUMPAD1);
              key.setKeyModifier(ctrlmask);
              break;
            case 0x01FD :
              key.setKeyCode(KeyEvent.VK_NUMPAD2);
              key.setKeyModifier(ctrlmask);
              break;
            case 0x01FE :
              key.setKeyCode(KeyEvent.VK_NUMPAD3);
              key.setKeyModifier(ctrlmask);
              break;
            case 0x01FF :
              key.setKeyCode(KeyEvent.VK_NUMPAD4);
              key.setKeyModifier(ctrlmask);
              break;
            case 0x0200 :
              key.setKeyCode(KeyEvent.VK_NUMPAD5);
              key.setKeyModifier(ctrlmask);
              break;
            case 0x0201 :
              key.setKeyCode(KeyEvent.VK_NUMPAD6);
              key.setKeyModifier(ctrlmask);
              break;
            case 0x0202 :
              key.setKeyCode(KeyEvent.VK_NUMPAD7);
              key.setKeyModifier(ctrlmask);
              break;
            case 0x0203 :
              key.setKeyCode(KeyEvent.VK_NUMPAD8);
              key.setKeyModifier(ctrlmask);
              break;
            case 0x0204 :
              key.setKeyCode(KeyEvent.VK_NUMPAD9);
              key.setKeyModifier(ctrlmask);
              break;

            case 0x0205 :
              // Alt plus numeric keypad keys 0 to 9.
              key.setKeyCode(KeyEvent.VK_NUMPAD0);
              key.setKeyModifier(altmask);
              break;
            case 0x0206 :
              key.setKeyCode(KeyEvent.VK_NUMPAD1);
              key.setKeyModifier(altmask);
              break;
            case 0x0207 :
              key.setKeyCode(KeyEvent.VK_NUMPAD2);
              key.setKeyModifier(altmask);
              break;
            case 0x0208 :
              key.setKeyCode(KeyEvent.VK_NUMPAD3);
              key.setKeyModifier(altmask);
              break;
            case 0x0209 :
              key.setKeyCode(KeyEvent.VK_NUMPAD4);
              key.setKeyModifier(altmask);
              break;
            case 0x020A :
              key.setKeyCode(KeyEvent.VK_NUMPAD5);
              key.setKeyModifier(altmask);
              break;
            case 0x020B :
              key.setKeyCode(KeyEvent.VK_NUMPAD6);
              key.setKeyModifier(altmask);
              break;
            case 0x020C :
              key.setKeyCode(KeyEvent.VK_NUMPAD7);
              key.setKeyModifier(altmask);
              break;
            case 0x020D :
              key.setKeyCode(KeyEvent.VK_NUMPAD8);
              key.setKeyModifier(altmask);
              break;
            case 0x020E :
              key.setKeyCode(KeyEvent.VK_NUMPAD9);
              key.setKeyModifier(altmask);
              break;

            case 0x0211 :
              key.setKeyCode(KeyEvent.VK_ENTER);
              key.setKeyModifier(ctrlmask);
              break;
            case 0x0223 :
              key.setKeyCode(KeyEvent.VK_UP);
              key.setKeyModifier(shiftmask);
              break;
            case 0x0224 :
              key.setKeyCode(KeyEvent.VK_DOWN);
              key.setKeyModifier(shiftmask);
              break;

            case 0x0225 :
              // Alt plus the digit keys 0 to 9.
              key.setKeyCode(KeyEvent.VK_0);
              key.setKeyModifier(altmask);
              break;
            case 0x0226 :
              key.setKeyCode(KeyEvent.VK_1);
              key.setKeyModifier(altmask);
              break;
            case 0x0227 :
              key.setKeyCode(KeyEvent.VK_2);
              key.setKeyModifier(altmask);
              break;
            case 0x0228 :
              key.setKeyCode(KeyEvent.VK_3);
              key.setKeyModifier(altmask);
              break;
            case 0x0229 :
              key.setKeyCode(KeyEvent.VK_4);
              key.setKeyModifier(altmask);
              break;
            case 0x022A :
              key.setKeyCode(KeyEvent.VK_5);
              key.setKeyModifier(altmask);
              break;
            case 0x022B :
              key.setKeyCode(KeyEvent.VK_6);
              key.setKeyModifier(altmask);
              break;
            case 0x022C :
              key.setKeyCode(KeyEvent.VK_7);
              key.setKeyModifier(altmask);
              break;
            case 0x022D :
              key.setKeyCode(KeyEvent.VK_8);
              key.setKeyModifier(altmask);
              break;
            case 0x022E :
              key.setKeyCode(KeyEvent.VK_9);
              key.setKeyModifier(altmask);
              break;

            default: 
              // Unmapped special codes are skipped and the loop reads another key.
              continue;
          }
        }
				
        return key; 
      }
    }
  }

  /**
   * Edits a fixed-width field in place on the current line. The field starts index columns left of
   * the cursor and is as wide as initialText, cut at the right screen edge; the buffer keeps that
   * width throughout, with blanks as empty cells. It returns the buffer, trailing blanks included,
   * when a navigation or terminator key ends entry or when autoExit fires at the last column;
   * exitKey or terminator records the key, and advance adds a println first.
   */
  @Override
  public String getString(String initialText, 
      boolean autoExit,
      boolean secureInput,
      KeyValue terminatorKeys[],
      int index,
      boolean advance,
      char fillChar,
      String allowedChars,
      boolean forceUpperCase,
      String displayMask) {
				
    if (Term == null) {
      return null;
    }
		
    // The field width comes from initialText, so a null or empty one leaves nothing to edit.
    if (initialText == null || initialText.length() == 0) {
      return null;		
    }
		
    dataModified = false; 
		
    showCursor(); 
    terminator = null; 
    exitKey = null; 
    Keyboard.clearBuffer();

    // Control characters become spaces so each screen cell matches one buffer character.
    initialText = makePrintable(initialText);
    int cy = getCursorY(); 
    int cx = getCursorX();
		
    if (debugMode) {
      debug("cx=" + cx + ", cy=" + cy);
    }

    move(cy, cx); 
    refresh();
		
    // fx is the field's first column and lx its last: with the cursor at column 10, index 2 and a
    // 5-character initialText, fx = 8 and lx = 12.
    int fx = cx - index; 
    int lx = fx + (initialText.length() - 1);

    // With 80 columns and fx = 78, a 5-character text gives lx = 82, clamped to 79, and the text
    // is cut to its first 2 characters.
    if (lx >= Term.getColumns()) {
      lx = Term.getColumns() - 1;
      initialText = initialText.substring(0, (lx - fx + 1));
    }
		
    StringBuffer buffer = new StringBuffer(initialText); 
    KeyValue k = null; 
    int mod = 0;
    // Index of the last non-blank buffer character, or -1 when all are blank; only computed in
    // secure mode.
    int realEnd = -1;
		
    char secChar = getSecureChar();

    while (true) {
      if (secureInput) {
        // Recomputed before every key so the shifts in backspace, delete and insert know which
        // cells hold real characters to show as secChar and which are blank.
        for (realEnd = buffer.length() - 1; realEnd >= 0 && buffer.charAt(realEnd) == ' '; realEnd--) { }
      }
		   
      k = Keyboard.getChar(); 

      if (debugMode) {
        debug("key: " + k);
      }

      mod = k.getKeyModifier();

      // With a modifier, only Shift+Tab, Ctrl+Home and Ctrl+End end entry here; any other modified
      // key skips the editing keys below and goes on to the terminator check and character entry.
      if (mod != 0) {
        if (mod == KeyEvent.SHIFT_MASK) {
          if (k.getKeyCode() == KeyEvent.VK_TAB) {
            exitKey = k; 
            hideCursor();
					   
            if (advance) {
              println("");
            }
					   
            return buffer.toString();				
          }
        } else if (mod == KeyEvent.CTRL_MASK) {
          if (k.getKeyCode() == KeyEvent.VK_HOME) {
            exitKey = k; 
            hideCursor();
					   
            if (advance) {
              println("");
            }
					   
            return buffer.toString(); 
          } else if (k.getKeyCode() == KeyEvent.VK_END) {
            exitKey = k;
            hideCursor();
					   
            if (advance) {
              println("");
            }
					   
            return buffer.toString();					   			
          }
        } 
      } else {
        if (k.getKeyCode() == KeyEvent.VK_INSERT) {
          // Changes how later typed characters are placed; setCursorType has an empty body, so the
          // cursor shape stays the same.
          insertMode = !insertMode; 
				
          if (insertMode) {
            setCursorType(1);
          } else {
            setCursorType(0);
          }

          continue;
        } else if (k.getKeyCode() == KeyEvent.VK_TAB) {
          exitKey = k;
          hideCursor(); 
			
          if (advance) {
            println("");
          } 
						
          return buffer.toString();
        } else if (k.getKeyCode() == KeyEvent.VK_UP) {
          exitKey = k;
          hideCursor(); 
						
          if (advance) {
            println("");
          }
						
          return buffer.toString();
        } else if (k.getKeyCode() == KeyEvent.VK_DOWN) {
          exitKey = k;
          hideCursor(); 
						
          if (advance) {
            println("");
          }
						
          return buffer.toString();
        } else if (k.getKeyCode() == KeyEvent.VK_HOME) {
          // Home moves to the first field column without changing the buffer.
          cx = fx; 
          move(cy, cx); 
          refresh();
					
          continue;
        } else if (k.getKeyCode() == KeyEvent.VK_END) {
          int x;
          // Scans back from the last index for a non-blank: with buffer "AB   " and fx = 8 it
          // stops at 1, so cx = 10, just after B; a full field such as "ABCDE" gives 13, clamped
          // to lx = 12.
          for (x = buffer.length() - 1; x > 0 && buffer.charAt(x) == ' '; x--) { }
        
          if (x != 0) { 
            cx = fx + x + 1; 
				
            if (cx > lx) {
              cx = lx;
            }
          } else {
            cx = fx;
          }
					
          move(cy, cx);
          refresh();
				   
          continue;
        } else if (k.getKeyCode() == KeyEvent.VK_RIGHT) {
          // At the last column Right ends entry only with autoExit, and then sets neither exitKey
          // nor terminator.
          if (cx < lx) {
            cx++; 
            move(cy, cx);
            refresh();
					   
            continue;
          } else if (autoExit) {
            hideCursor(); 
					
            if (advance) {
              println("");
            } 
					  
            return buffer.toString();
          } else {
            continue;
          }
        } else if (k.getKeyCode() == KeyEvent.VK_LEFT) {
          // Left never moves before the first field column.
          if (cx > fx) {
            cx--;
            move(cy, cx);
            refresh();
          }
				 			
          continue;
        } else if (k.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
          // Removes the character left of the cursor and shifts the rest left. With buffer "ABCD",
          // fx = 8 (so lx = 11) and the cursor at 10, a = 1 and b = 3: the buffer becomes "ACD "
          // and the screen shows A, C, D and then fillChar.
          if (cx > fx) {
            cx--; 
            int a = cx - fx; 	
            int b = lx - fx;
				  
            move(cy, cx); 

            for (int x = a; x < b; x++) {
              move(cy, (x + fx)); 
					
              char and = ' ';
					
              // In secure mode a shifted cell shows secChar only if it held a real character, up
              // to realEnd; blank cells are drawn as fillChar in both modes.
              if (!secureInput) {
                and = buffer.charAt(x + 1);
              } else {
                if ((x + 1) <= realEnd) {
                  and = secChar;
                } else {
                  and = ' ';
                }
              }
					
              if (and == ' ') {
                and = fillChar; 					
              }
  					   
              putChar(and);
					
              buffer.setCharAt(x, buffer.charAt(x + 1));
            }
				  
            // The vacated last cell is drawn as fillChar and blanked in the buffer, then the
            // cursor returns to its new position.
            move(cy, (b + fx)); 
            putChar(fillChar); 
            move(cy, cx);

            if (b >= 0) {
              buffer.setCharAt(b, ' '); 
            }
				  
            dataModified = true;
            refresh(); 
          }
				  
          continue;
        } else if (k.getKeyCode() == KeyEvent.VK_DELETE) {
          if (debugMode) {
            debug("hit del");
          }
					
          // Same shift as backspace but starting at the cursor, which stays put; at the last
          // column only that cell is cleared.
          int a = cx - fx; 
          int b = lx - fx;

          for (int x = a; x < b; x++) {
            move(cy, (x + fx)); 
					
            char and = ' ';
					
            if (!secureInput) {
              and = buffer.charAt(x + 1);
            } else {
              if ((x + 1) <= realEnd) {
                and = secChar;
              } else {
                and = ' ';
              }						
            }
					
            if (and == ' ') {
              and = fillChar;
            } 
					
            putChar(and); 
            buffer.setCharAt(x, buffer.charAt(x + 1));
          }
				  
          move(cy, (b + fx)); 
          putChar(fillChar); 
          move(cy, cx);
				  
          if (b >= 0) {
            buffer.setCharAt(b, ' ');
          }

          dataModified = true;
				  
          refresh();
				  
          continue;
        } 
      } 

      if (debugMode) {
        debug("char hit..");
      }
			
      // Caller-supplied keys are matched with KeyValue.equals and reported through terminator
      // rather than exitKey; they are checked before the key's character is used, so a printable
      // terminator is never typed into the field.
      if (terminatorKeys != null) {
        if (debugMode) {
          debug("term length: " + terminatorKeys.length);
        }
				  
        for (int inx = 0; inx < terminatorKeys.length; inx++) { 
          if (debugMode && terminatorKeys[inx] == null) {
            debug("PROBLEM!");
          }
					
          if (k.equals(terminatorKeys[inx])) {
            terminator = k;
            hideCursor(); 
					
            if (advance) {
              println("");
            }
					 
            return buffer.toString();
          }
        }
      }

      if (debugMode) {
        debug("getting keychar..");
      }
			
      char c = k.getKeyChar();
			
      if (debugMode) {
        debug("keychar=" + c);
      }
			
      // Keys without a printable character, including Enter's 0xD, are ignored here.
      if (c == 0x0a || c == 0x0d || c == 0xFFFF || !isPrintable(c)) {
        continue;
      }
			
      // Uppercasing happens before the allowedChars check, so with forceUpperCase set,
      // allowedChars must list the uppercase forms.
      if (forceUpperCase) {
        c = Character.toUpperCase(c);
      }
			
      if (allowedChars != null) {
        if (allowedChars.indexOf(c) < 0) {
          beep();
          continue;
        }
      }
				
      if (debugMode) {
        debug("Calling putChar(c)");
      }
			
      // Insert works only when the last cell is blank; a full field ignores the key. Cells shift
      // right from the end backwards so none is overwritten before it is copied: with buffer "ABD
      // " and the cursor on D (a = 2, b = 3), typing C gives "ABDD" and then "ABCD".
      if (insertMode) {
        int a = cx - fx; 
        int b = lx - fx; 
				
        if (b >= 0 && buffer.charAt(b) != ' ') { 
          continue;
        }

        for (int x = b; x > a; x--) {
          move(cy, (x + fx)); 
					
          if (!secureInput) {
            putChar(buffer.charAt(x - 1));
          } else {
            if ((x - 1) <= realEnd) {
              putChar(secChar);
            } else {
              putChar(' ');
            }
          }
					
          buffer.setCharAt(x, buffer.charAt(x - 1)); 
        }
			   
        move(cy, cx); 
      }
			
      // The screen shows secChar in secure mode, but the buffer always stores the real character.
      if (secureInput) {
        putChar(secChar); 
      } else { 
        putChar(c); 
      } 
			
      int a = cx - fx;
      buffer.setCharAt(a, c); 
		   
      dataModified = true;
 
      refresh(); 

      // At the last column the cursor stays on lx, so the next key overwrites that cell unless
      // autoExit ends entry now.
      if (cx < lx) { 
        cx++;  
        move(cy, cx);
      } else if (autoExit) {
        hideCursor();
				
        if (advance) {
          println("");
        }
					
        return buffer.toString();
      }
    }		
  }

  /**
   * Discards every key until one equals an entry of terminatorKeys, then records it as terminator;
   * exitKey is cleared and stays null.
   */
  @Override
  public void waitForTerminatorKey(KeyValue terminatorKeys[]) {
    if (Term == null) {
      return;
    }
		
    terminator = null;
    exitKey = null;
		
    Keyboard.clearBuffer();				
		
    KeyValue k = null;
		
    while (true) { 
      k = Keyboard.getChar(); 

      if (terminatorKeys != null) {
        int inx;
			     
        for (inx = 0; inx < terminatorKeys.length; inx++) {    
          if (k.equals(terminatorKeys[inx])) {
            break;
          }
        }
			   
        if (inx < terminatorKeys.length) {
          terminator = k; 
          return;
        }
      }
    }
  }
	
  /**
   * State of the no-argument getString editor: cx and cy are its own screen cursor, separate from
   * the static cursorx and cursory; text holds the input, curpos is the insertion index and endpos
   * the index of the last character, -1 when empty.
   */
  private int cx = 0, cy = 0; 
  private StringBuffer text = null;
  /**
   * Index of the first text character still on screen; it grows when the line where input began
   * scrolls off the top.
   */
  private int startpos = 0; 
  /**
   * Screen column, line and linear offset (startx + starty * columns) of the first visible text
   * character; cursormove converts text positions with startsc.
   */
  private int startx = 0, starty = 0, startsc = 0; 
  private int curpos = 0, endpos = -1;
	
  /**
   * Steps one cell left, wrapping from column 0 to the last column of the line above.
   */
  private void cursorback() { 
    cx--; 
		
    if (cx < 0) { 
      cx = (Term.getColumns() - 1); 
      cy--; 
    }
		
    move(cy, cx); 
  }
	
  private void cursorforward() { 
    cx++; 
		
    if (cx >= Term.getColumns()) { 
      cx = 0; 
      cy++; 
			
      if (cy >= Term.getLines()) { 
        cy = (Term.getLines() - 1); 
        scroll(); 
				
        if ((--starty) < 0) { 
          startpos += (Term.getColumns() - startx);
          startsc = 0; 
          startx = 0; 
          starty = 0; 
        } else { 
          startsc -= Term.getColumns(); 
        } 
      } 
    }
		
    move(cy, cx); 
  }
	
  /**
   * Screen position saved by cursorsave so backspace and delete can return after redrawing the
   * shifted tail.
   */
  private int sx = 0, sy = 0;

  private void cursorsave() { 
    sx = cx; 
    sy = cy; 
  }
	
  private void cursorrestore() { 
    cx = sx; 
    cy = sy; 
		
    move(cy, cx); 
  }
	
  /**
   * Called after each edit, but its body is empty.
   */
  private void cursorupdate() {
  }
	
  /**
   * Draws a at the current screen cursor and stores it at pos; pos equal to text.length() appends
   * and grows endpos, and pos must not exceed that length or setCharAt throws.
   */
  private void updateChar(int pos, char a) { 
    putChar(a); 
		
    if (pos == text.length()) { 
      text.append(a);
      endpos++;
    } else {
      text.setCharAt(pos, a);
    }
  }
	
  private void cursormove(int pos) {
    // Converts a text index to screen line and column. With 80 columns, startsc = 1845 and
    // startpos = 0, index 100 gives 1945 / 80 = 24 for cy and 100 + 1845 - 1920 = 25 for cx; past
    // the bottom it scrolls once and clamps to the last line.
    cy = (int) ((float) (pos - startpos + startsc) / (float) Term.getColumns());
    cx = (pos - startpos) + startsc - (cy * Term.getColumns());
		
    if (cy >= Term.getLines()) { 
      cy = (Term.getLines() - 1); 
      scroll(); 
		
      if ((--starty) < 0) { 
        startpos += (Term.getColumns() - startx); 
        startsc = 0; 
        startx = 0; 
        starty = 0; 
      } else { 
        startsc -= Term.getColumns(); 
      } 
    }
		
    move(cy, cx);
  }
	
  /**
   * Reads free-form text that starts at the current cursor and may run over several lines with no
   * width limit. Only Enter ends it, setting terminator, printing a newline and returning the
   * text; there is no terminator list, autoExit or masking here.
   */
  @Override
  public String getString() {
    dataModified = false;
		
    showCursor();
    terminator = null;
    exitKey = null;
		
    Keyboard.clearBuffer();		
      
    cy = getCursorY(); 
    cx = getCursorX();
	
    if (debugMode) {
      debug("cx=" + cx + ", cy=" + cy);
    }
		
    move(cy, cx);
		
    startpos = 0; 
    startx = cx; 
    starty = cy; 
    startsc = startx + (starty * Term.getColumns());
    curpos = 0;
    endpos = -1; 

    text = new StringBuffer(); 
		
    KeyValue k = null;
		
    char c;
    int cd = 0;
		
    while (true) { 
      k = Keyboard.getChar(); 
			
      if (debugMode) {
        debug("key: " + k);
      }
			
      c = k.getKeyChar(); 
			
      // Control characters are mapped to key codes here so the switch below treats raw and keypad
      // forms of each key alike.
      if (c == 0xD) { 
        k.setKeyCode(KeyEvent.VK_ENTER); 
      } else if (c == 0x8) {
        k.setKeyCode(KeyEvent.VK_BACK_SPACE); 
      } else if (c == 0x9) {
        k.setKeyCode(KeyEvent.VK_TAB); 
      } else if (c == (char) 127) {
        k.setKeyCode(KeyEvent.VK_DELETE); 
      } else if (c == 0x1B) {
        k.setKeyCode(KeyEvent.VK_ESCAPE); 
      }

      cd = k.getKeyCode(); 
			
      switch (cd) { 
        case KeyEvent.VK_BACK_SPACE: 
          // With text "abc" and curpos 2, the cursor moves back to 1, c is copied to index 1, the
          // old last cell is blanked, and text becomes "ac" with endpos 1.
          if (curpos > startpos) { 
            --curpos; 
            cursorback(); 
            cursorsave(); 
					
            for (int x1 = curpos; x1 < endpos; x1++) { 
              updateChar(x1, text.charAt(x1 + 1)); 
              cursorforward(); 
            } 
					
            updateChar(endpos, ' '); 
            --endpos;
            text.setLength(endpos + 1);
            cursorrestore();
            dataModified = true; 
            cursorupdate();
          }

          continue;

        // Paging, Home and End have no effect in this editor.
        case KeyEvent.VK_PAGE_UP:
        case KeyEvent.VK_PAGE_DOWN:
        case KeyEvent.VK_END:
        case KeyEvent.VK_HOME:
          continue;

        case KeyEvent.VK_ENTER:
          terminator = k; 
          hideCursor();
          println("");
				
          return text.toString();
					
        case KeyEvent.VK_INSERT:
          insertMode = !insertMode; 
				
          if (insertMode) {
            setCursorType(1);
          } else {
            setCursorType(0);
          }
				
          continue;
					
        case KeyEvent.VK_LEFT:
          if (curpos > startpos) {
            --curpos; 
            cursorback();
            cursorupdate();
          }
				 			
          continue;
					
        case KeyEvent.VK_RIGHT:
          // Right may move one past the last character, to the append position endpos + 1.
          if (curpos <= endpos) {
            ++curpos;
            cursorforward();
            cursorupdate();
          }
				
          continue;
					
        case KeyEvent.VK_DELETE:
          if (debugMode) {
            debug("hit del");
          }
					
          // Delete shifts the tail left over the character at curpos, blanks the old last cell and
          // restores the cursor; at the append position it does nothing.
          if (curpos <= endpos) { 
            cursorsave();
				
            for (int x1 = curpos; x1 < endpos; x1++) { 
              updateChar(x1, text.charAt(x1 + 1)); 
              cursorforward(); 
            } 
					
            updateChar(endpos, ' ');
            --endpos;
            text.setLength(endpos + 1);
            cursorrestore();
            dataModified = true; 
            cursorupdate();
          }
				
          continue;
					
        default:
          break;
      }

      if (debugMode) {
        debug("char hit..");
      }

      // Keys without a printable character are ignored after the switch.
      if (c == 0xA || c == 0x0d || c == (char) 0xFFFF || !isPrintable(c)) { 
        continue;
      }

      if (debugMode) {
        debug("Calling putChar(c)");
      }

      // Insert grows the text by one blank, then shifts from the end back to curpos: with "abd"
      // and curpos 2, typing c gives "abd " then "abdd", and the write below makes "abcd".
      if (insertMode) { 
        updateChar((endpos + 1), ' ');
        cursormove(endpos); 
			
        for (int x1 = endpos; x1 > curpos; x1--) { 
          updateChar(x1, text.charAt(x1 - 1)); 
          cursorback(); 
        } 
      } 
	
      // In overwrite mode this replaces the character at curpos, or appends when curpos is at the
      // end of the text.
      updateChar(curpos, c);
						
      ++curpos; 
					
      if (debugMode) {
        debug("curpos=" + curpos + "  endpos=" + endpos);
      }
  				
      cursorforward();
      dataModified = true; 
      cursorupdate();
    }		
  }
	
  /**
   * Set when a caller-supplied terminator or Enter ends input; exitKey is set instead when a
   * navigation key ends the field editor.
   */
  private KeyValue terminator;
  private KeyValue exitKey;	
	
  @Override
  public KeyValue getTerminator() {
    return terminator;
  }
	
  @Override
  public KeyValue getExitKey() {
    return exitKey;
  }

  /**
   * Shared by both editors and kept between calls, so the Insert state carries over to the next
   * input.
   */
  private boolean insertMode; 	

  private void setCursorType(int cur) { 
	 
  }
	
  /**
   * Replaces each non-printable character with a space while keeping the length, so the field
   * width does not change.
   */
  private static final String makePrintable(String in) {
    int len = in.length();
    StringBuffer buffer = new StringBuffer(in);
		
    for (int inx = 0; inx < len; inx++) {
      if (!isPrintable(buffer.charAt(inx))) {
        buffer.setCharAt(inx, ' ');
      }
    }
		
    return buffer.toString();
  }

  @Override
  public KeyValue getChar() {
    KeyValue result = null;
		
    Keyboard.clearBuffer();
    result = Keyboard.getChar();
		
    return result;
  }

  @Override
  public  void setSecureChar(char secureChar) {
    this.secureChar = secureChar;
    secureCharSet = true;
  }
	
  @Override
  public char getSecureChar() {
    if (secureCharSet) {
      return secureChar;
    } else {
      String temp = Utilities.getParameter("SECURE-CHAR");
		 
      if (temp != null && temp.length() == 1) {
        return temp.charAt(0);
      }
    }
		
    return '*';
  }
  
  @Override
  public Container getPanelForWindow() { 
    return null;
  }

  @Override
  public void addActionListener(ActionListener l) {
    // Nothing to do in curses
  }

  @Override
  public void removeActionListener(ActionListener l) { 
    // Nothing to do in curses
  }

  @Override
  public int getCellWidth() {
    return -1;
  }

  @Override
  public void setCellWidth(int val) {
    // Nothing to do in curses
  }

  @Override
  public int getCellHeight() {
    return -1;
  }

  @Override
  public void setCellHeight(int val) {
    // Nothing to do in curses
  }

  @Override
  public Font getFont() {
    return null;
  }

  @Override
  public void setFont(Font font) {
    // Nothing to do in curses
  }

  @Override
  public void clearScreen() {
    for (int ty = 0; ty < getLines(); ty++) {
      move(ty, 0);
      clrtoeol(); 
    }
    
    move(0, 0);
    forceRefresh();
  }

  @Override
  public void setFG(Color color) {
    // Nothing to do in curses
  }

  @Override
  public void setBG(Color color) {
    // Nothing to do in curses
  }

  @Override
  public void setFG(int cursesColor) {
    // Nothing to do in curses
  }

  @Override
  public void setBG(int cursesColor) {
    // Nothing to do in curses
  }

  @Override
  public int getDefaultFG() {
    return -1;
  }

  @Override
  public int getDefaultBG() {
    return -1;
  }

  @Override
  public void setGetStringTimeout(long millis) { 
    // Nothing to do in curses
  }

  @Override
  public void forceGetStringTimeout() {
    // Nothing to do in curses
  }
  
  /**
   * This handler has no input timeout, so this always reports false.
   */
  @Override
  public boolean isGetStringTimeout() {
    return false;
  }
}
