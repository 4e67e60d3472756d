/*
 * A ScreenHandler bound to a Socket passed to setObject. Text goes out through a PrintWriter over
 * the socket's output stream. Input is read character by character, echoed back to the client and
 * lightly edited before being returned as a line. Until setObject succeeds, output falls back to
 * System.out, and getString returns an empty string because the read fails inside its try. Cursor,
 * color and attribute calls are accepted and ignored.
 */
package com.welbenex.term;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

public class SocketHandler implements ScreenHandler {
       /**
        * bout and is stay null until setObject opens both streams. print, println and the flush
        * methods test bout for null, but getString relies on its catch block instead.
        */
       private Socket socket=null;
       private PrintWriter bout;
       private InputStreamReader is;
       public  SocketHandler(){};
       /**
        * socket is assigned before the streams are opened, so a failure partway leaves socket set
        * while bout or is may keep values from an earlier call (null on the first). Any Throwable
        * is swallowed, including a ClassCastException or the NullPointerException from a null
        * argument. The reader decodes with the platform default charset.
        */
       public  void setObject(Object object){
                    try {
                           socket=(Socket)object;
                           bout = new PrintWriter(new DataOutputStream(socket.getOutputStream( )));
                           is    = new InputStreamReader (socket.getInputStream());
                    }
                    catch (Throwable e){}
       }
       public  Object getObject(){
                    return socket;
       }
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
        * Output waits in the PrintWriter and reaches the client only on refresh, forceRefresh or
        * the flush inside getString. Because PrintWriter records write errors instead of throwing,
        * true is returned even on a closed socket.
        */
       public  boolean print(String text){ 
                    try {
                         if ( bout!= null ) bout.print(text);
                         else System.out.print(text);
                         return true; 
                    }
                    catch (Exception e){ return false; }
       }
       public  boolean println(String text){ 
                    try {
                         if ( bout!= null ) bout.println(text);
                         else System.out.println(text);
                         return true; 
                    }
                    catch (Exception e){ return false; }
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
                    return getString();
       }
       public  String  getString(){
                    // Flushing first sends any pending prompt to the client before the read
                    // blocks.
                    forceRefresh();
                    int c=0;
                    StringBuffer result = new StringBuffer();
                    try {
                         do {
                              // read returns -1 at end of stream, and the text gathered so far is
                              // returned instead of null.
                              c = is.read();
                              if (c<0) {
                                       return result.toString();
                              }
                              // A backspace on an empty buffer is neither echoed nor stored.
                              // Inside a do-while, continue jumps to the while(true) test, so
                              // reading simply resumes.
                              if (c==0x08) {
                                  if(result.length()<=0) {
                                     continue;
                                  }
                                  result.setLength(result.length()-1);
                              }
                              // echo backspace as backspace, space, backspace to erase the character
                              if (c==0x08){
                                  bout.write(0x08);
                                  bout.write(' ');
                              }
                              // Every received code is echoed, including control characters and
                              // the closing '\n'. For a backspace, this write supplies the final
                              // 0x08 of the erase sequence.
                              bout.write(c);
                              bout.flush();
                              // The newline ends the line without being stored. Example: input
                              // "ab", backspace, "c", "\r\n" stores a and b, removes b, stores c,
                              // skips '\r' and returns "ac".
                              if (c=='\n')  {
                                       break;
                              }
                              // Only codes at or above space are stored, so '\r', tab and other
                              // controls are echoed but dropped. Only 0x08 edits the buffer; a
                              // code such as 0x7F is stored like any other character.
                              if (c>=' ') result.append((char)c);
                         } while (true);
                    }
                    catch (Exception e){
                         // Any failure, including a null is or bout before setObject, ends the
                         // read with whatever was collected.
                         return result.toString();
                    };
                    return result.toString();
      }
       /**
        * Reads and echoes a full line from the socket, then returns its first character; the rest
        * is discarded, and an empty line yields null.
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
        * Ignores the terminators and waits for one full line from the client, echoing it back.
        */
       public  void    waitForTerminatorKey(KeyValue[] terminators){
                       getString();
       }
       private KeyValue enter = new KeyValue( '\r',KeyEvent.VK_ENTER,0);
       public  KeyValue getTerminator(){ return enter; }
       public  KeyValue getExitKey(){ return null; }
       public  void clrtoeol() {}
       public  void clrtobot() {}
       public  void beep(){ Utilities.beep(); } 
       public  void setAttributes(int attributes,int fg,int bg){}
       public  void clearAttributes() {}
       public  int  getAttributes() { return 0; }
       public  int  getFG(){ return -1; }
       public  int  getBG(){ return -1; }
       public  void setScrollable(boolean flag){}
       public  void showCursor(){}
       public  void hideCursor(){}
       public  boolean  refresh() { 
                    if ( bout!= null ) bout.flush();
                    else System.out.flush();
                    return true; 
       }
       public  void forceRefresh() {
                    if ( bout!= null ) bout.flush();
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
         // getLines returns -1, so the loop never runs, and the call only flushes the socket
         // writer.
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
       public  boolean isDataModified(){return true;}       /* return true if data modified                 */
}
