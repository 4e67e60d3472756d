package com.welbenex.term;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

/**
 * Output-only handler that writes to System.err. Input still comes from stdin. Screen, cursor and
 * color calls do nothing and return -1 or true.
 */
public class SyserrHandler implements ScreenHandler {
       public  SyserrHandler(){}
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
        * System.err is normally auto-flushing, so refresh and forceRefresh have nothing to do
        * here.
        */
       public  boolean print(String text){ 
                    System.err.print(text);
                    return true; 
       }
       public  boolean println(String text){ 
                    System.err.println(text);
                    return true; 
       }
       /**
        * Every editing option is ignored. The call reads one whole line, the same as getString().
        */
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
                    return getString();
       }
       /**
        * Any line of input ends the wait. The terminators are not checked.
        */
       public  void    waitForTerminatorKey(KeyValue[] terminators){
                       Utilities.acceptStdin();
       }
       /**
        * Null and empty input are returned unchanged. Only one trailing '\n' is removed, so a '\r'
        * from CRLF input stays.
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
        * Returns the first character of the next line. The rest of the line is discarded, and an
        * empty line gives null.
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
        * Always reports Enter as the terminator, since input is read one line at a time.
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
       public  boolean refresh() { return true; }
       public  void forceRefresh() { }        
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
       /**
        * getLines() returns -1, so the loop never runs and only move(0,0) and the empty flush take
        * place.
        */
       public  void clearScreen(){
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
        * Always true, so every read is treated as changed data.
        */
       public  boolean isDataModified(){return true;}       /* return true if data modified                 */
}
