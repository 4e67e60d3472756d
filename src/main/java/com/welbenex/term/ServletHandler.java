/*
 * A ScreenHandler that sends text to a PrintWriter supplied through setObject, or to System.out
 * while none is set. It reads input a line at a time from standard input through
 * Utilities.acceptStdin. Cursor, color, attribute, font and window calls are accepted and ignored,
 * and the getters report fixed sentinels such as -1, 0 or null. setObject has to come before any
 * output that must reach the writer.
 */
package com.welbenex.term;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.PrintWriter;

public class ServletHandler implements ScreenHandler {
       /**
        * Null means "use System.out"; print, println, refresh and forceRefresh test it on every
        * call.
        */
       private PrintWriter out=null;
       /**
        * An argument that is not a PrintWriter fails the cast before the assignment, and the
        * exception is swallowed, so out keeps its previous value. Passing null does assign and
        * switches output back to System.out.
        */
       public  void setObject(Object o){
                    try {
                          out=(PrintWriter)o; 
                    }
                    catch (Exception e){}
       }
       public  Object getObject(){
                    return out;
       }
       public  ServletHandler(){}
       public  boolean setDefaultColors(int  fg,int  bg){ return true; }
       public  boolean setDefaultColors(Color fg,Color bg){ return true; }
        public  boolean setScreenResolution(int lines,int columns){ return true; }
        public  boolean setFontSize(int fontSize){ return true; }
        public  int  getLines(){ return -1; };
        public  int  getColumns(){ return -1; }
        public  boolean move(int line,int column){ return true; }
        public  int  getCursorX(){ return -1; }
        public  int  getCursorY(){ return -1; }
       /**
        * Returns true in every case, because PrintWriter records write errors instead of throwing,
        * so a failed write is not reported here.
        */
       public  boolean println(String text){ 
                    if ( out!= null ) out.println(text);
                    else System.out.println(text);
                    return true; 
       }
       public  boolean print(String text){ 
                    if ( out!= null ) out.print(text);
                    else System.out.print(text);
                    return true; 
       }
       public  String  getString(String    curString, // current string, null or "" if none
                                          boolean auto, // skip to next field on fill
                                          boolean secure, // secure text field (NYI)
                                          KeyValue[] terminators, // array of special terminators
                                          int      index, // char index in string to goto
                                          boolean  advance, // advance to terminator check on position
                                          char     promptChar, // character for prompt
                                          String   allowChars, // chars that can be input NYI
                                          boolean  forceUpperCase,  // force upper case input NYI
                                          String   editMask){ // edit mask NYI
                    // All editing parameters are ignored; the call reads one raw line, as the
                    // no-argument getString does.
                    return getString();
       }
       /**
        * Removes only one trailing '\n', so a '\r' before it stays in the result. The empty check
        * comes first because charAt(length-1) would throw on "". A null from acceptStdin is passed
        * through unchanged.
        */
       public  String  getString(){
                    String myString = Utilities.acceptStdin();
                    if (myString==null) return myString;
                    if (myString.length()==0) return myString;
                    if (myString.charAt(myString.length()-1) == '\n') 
                        return myString.substring(0,myString.length()-1);
                    return myString;
       }
       /**
        * Reads a whole line and keeps only its first character, discarding the rest; an empty or
        * null line yields null instead of a KeyValue.
        */
       public  KeyValue  getChar(){
                    String myString = getString();
                    if (myString==null) return null;
                    if (myString.length()==0) return null;
                    char   c= myString.charAt(0);
                    KeyValue kv = new KeyValue();
                    kv.setKeyChar(c);
                    return kv;
       }
       /**
        * Ignores the terminators and blocks for one line of standard input, which it discards.
        */
       public  void    waitForTerminatorKey(KeyValue[] terminators){
                       Utilities.acceptStdin();
       }
       /**
        * One shared instance is returned by every getTerminator call, since input here is always
        * taken a whole line at a time.
        */
       private KeyValue enter = new KeyValue( '\r',KeyEvent.VK_ENTER,0);
       public  KeyValue getTerminator(){ return enter; }
       public  KeyValue getExitKey(){ return null; }
       public  void clrtoeol() {}
       public  void clrtobot() {}
       public  void beep(){Utilities.beep();}
       public  void setAttributes(int attributes,int fg,int bg){}
       public  void clearAttributes() {}
       public  int  getAttributes() { return 0; }
       public  int  getFG(){ return -1; }
       public  int  getBG(){ return -1; }
       public  void setScrollable(boolean flag){}
       public  void showCursor(){}
       public  void hideCursor(){}
       public  boolean  refresh() { 
                    if ( out!= null ) out.flush();
                    else System.out.flush();
                    return true; 
       }
       public  void forceRefresh() {
                    if ( out!= null ) out.flush();
                    else System.out.flush();
       }       
       public  void end(){}
       public  Container getPanelForWindow(){ return null; }
       public  void addActionListener(ActionListener l){}
       public  void removeActionListener(ActionListener l){}
       public  int  getCellWidth(){ return -1; }
       public  void setCellWidth(int val){}
       public  int  getCellHeight(){ return -1; }
       public  void setCellHeight(int val){} 
       public  Font getFont(){ return null; }
       public  void setFont(Font f){}
       public  void clearScreen(){
         // getLines returns -1, so the loop body never runs, and clearing reduces to a flush of
         // the current output.
         for(int ty=0;ty<getLines();ty++) {
           move(ty,0);   
           clrtoeol();
         }
         move(0,0);   
         forceRefresh();
       }
       public  void   setFG(Color fg){}  // set current foreground Color
       public  void   setBG(Color bg){}  // set current background color.
       public  void   setFG(int fg){}  // set current foreground Color by index
       public  void   setBG(int bg){}  // set current background color by index.
       public  int    getDefaultFG(){  return -1; }
       public  int    getDefaultBG(){  return -1; }
       public  void   setGetStringTimeout(long millis) {} /* maximum time value for timeout */
       public  void   forceGetStringTimeout(){}           /* force timeout on getString function now      */
       public  boolean isGetStringTimeout(){return false;}  /* return timeout flag status                   */
       public  void    setSecureChar(char ch){}             /* char to use for secure fields/lines          */
       public  char    getSecureChar(){return ' ';}         /* char to use for secure fields/lines          */
       /**
        * Always true, because this handler holds no copy of earlier data to compare against.
        */
       public  boolean isDataModified(){return true;}       /* return true if data modified                 */
}
