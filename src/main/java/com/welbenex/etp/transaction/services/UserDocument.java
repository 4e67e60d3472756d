package com.welbenex.etp.transaction.services;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.template.Template;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Define an CICS user document.  A user document is a dynamic container for
 * building output or input documents.  The ability to define bookmarks that is
 * managed inside the document is not present in plain Java classes.
 */
public class UserDocument 
{
  public static final String TOP = "TOP";

  private String docToken;
  private Vector<Object> document = new Vector<Object>();
  private Hashtable<String,String> symbols = new Hashtable<String,String>();
  private int estimatedDocSize = 0;

  public UserDocument(String docToken) {
    this.docToken = docToken;
    // Every document starts with a TOP bookmark at index 0, so a later AT of "TOP" inserts before
    // all content.
    document.addElement(new Bookmark(TOP));
  }

  public String getDocToken() {
    return docToken;
  }

  public void put(String name, String value) {
    symbols.put(name,value);
  }

  public String get(String name) {
    return symbols.get(name);
  }

  public int getDocSizeInBytes() {
    return estimatedDocSize;
  }

  /**
   * Simple insert just to make an initial text document.
   * The text is appended at the end of the document.
   *
   * @param doc
   * @param length
   */
  public void fromText(String doc, int length, String hostCodePage) {
    insertText(null,null,doc,length,hostCodePage);
  }

  public void fromBinary(byte[] doc, int length) {
    insertBinary(null,null,doc,length);
  }

  public void fromDocument(UserDocument doc) {
    insertDocument(null,null,doc);
  }

  public void fromTemplate(TransactionEnvironment env, String template, String hostCodePage) {
    insertTemplate(env,null,null,template,hostCodePage);
  }

  public void from(byte[] doc, int length) {
    insert(null,null,doc,length);
  }

  private int bookmark(Bookmark bookmark) {
    return document.indexOf(bookmark);
  }

  private int bookmark(Bookmark bookmark, int index) {
    return document.indexOf(bookmark,index);
  }

  /**
   * Compute the correct position for insertion, removing anything
   * that lies between the AT and TO bookmarks.
   *
   * @param at bookmark name, null means at the end of the document
   * @param to bookmark name, null then no range
   * @return int insertion position
   */
  public int delete(String at, String to) {
    if (at==null) {
      if (to==null) {
        return document.size();
      } else {
        int insertionPoint = document.indexOf(new Bookmark(to));
        if (insertionPoint==-1) {
          throw new TransactionException("Document TO not found",TransactionException.NOTFND,6);
        } else {
          return insertionPoint;
        }
      }
    } else {
      // Advance past found bookmark
      int deleteFrom = document.indexOf(new Bookmark(at)) + 1;
      // indexOf returned -1, and adding 1 turned it into 0, so 0 here means the AT bookmark is
      // absent.
      if (deleteFrom==0) {
        // Bookmark was not found
        throw new TransactionException("Document AT not found",TransactionException.NOTFND,5);
      }

      if (deleteFrom < 1 || to==null) {
        return deleteFrom;
      } else {
        int deleteTo = document.indexOf(new Bookmark(to),deleteFrom);
        // The search starts at deleteFrom, which is at least 1, so indexOf can never return 0
        // here.
        if (deleteTo==0) {
          throw new TransactionException("Document TO not found",TransactionException.NOTFND,6);
        }
        // A TO bookmark that does not follow AT leaves nothing to remove, and the insert goes
        // right after AT.
        if (deleteTo < 0) {
          return deleteFrom; // Nothing to actual delete
        }
        if (deleteFrom > deleteTo) {
          throw new TransactionException("TO bookmark incorrectly before AT bookmark",TransactionException.INVREQ,0);
        }
        // Each removal shifts later elements down one place, so position deleteFrom is removed
        // deleteTo - deleteFrom times. This clears everything strictly between the two bookmarks
        // and keeps both of them.
        for (int i=deleteFrom;i<deleteTo;i++) {
          // allow multiple objects to get deleted
          delete(deleteFrom); // NOTE: deleteFrom not i!!
        }
        return deleteFrom;
      }
    }
  }

  private void delete(int position) {
    Object element = document.elementAt(position);
    document.removeElementAt(position);
    if (element==null) {
      return;
    }
    if (element instanceof Bookmark) {
      // Bookmarks count 35 toward the size estimate, the length of their tag.
      estimatedDocSize -= ((Bookmark)element).size();
    } else
    if (element instanceof byte[]) {
      estimatedDocSize -= ((byte[])element).length;
    } else
    if (element instanceof String) {
      // Strings are counted in chars, not encoded bytes, so the size is only an estimate once a
      // code page changes the byte count.
      estimatedDocSize -= ((String)element).length();
    }
  }

  public void insertSymbol(String at, String to, String symbolName, String hostCodePage) {
    String symbolValue = symbols.get(symbolName);
    if (symbolValue != null) {
      insertText(at,to,symbolValue,-1,hostCodePage);
    } else {
      throw new TransactionException("Symbol not found",TransactionException.NOTFND,4);
    }
  }
  
  /**
   * Insert a text string into the doc vector.
   *
   * @param at
   * @param to
   * @param doc
   * @param length
   */
  public void insertText(String at, String to, String doc, int length, String hostCodePage) {
    int position = delete(at,to);
    // A negative length means no truncation, and a length beyond the string is ignored.
    if (length >= 0 && length < doc.length()) {
      // Truncate to the length specified
      doc = doc.substring(0,length);
    }
    document.insertElementAt(doc,position);
    estimatedDocSize += doc.length();
  }

  /**
   * Insert a binary data into the doc vector.  Truncate array to the length
   *
   * @param at
   * @param to
   * @param doc
   * @param length
   */
  public void insertBinary(String at, String to, byte[] doc, int length) {
    int position = delete(at,to);
    if (length >= 0 && length < doc.length) {
      // Truncate to the length specified
      byte[] copy = new byte[length];
      System.arraycopy(doc,0,copy,0,length);
      doc = copy;
    }
    document.insertElementAt(doc,position);
    estimatedDocSize += doc.length;
  }

  public void insertDocument(String at, String to, UserDocument doc) {
    int position = delete(at,to);
    // The other document's elements, including its TOP bookmark, are shared rather than copied,
    // and estimatedDocSize is not increased.
    Vector<Object> other = doc.document;
    int size = other.size();
    for (int i=0;i<size;i++) {
      // Copy contents of the vector in order
      document.insertElementAt(other.elementAt(i),position+i);
    }
  }

  public void insertTemplate(TransactionEnvironment env, String at, String to, String name, String hostCodePage) {
    byte[] templateData = null;
    try {
      templateData = Template.obtainTemplate(env, name, hostCodePage).toByteArray();
    } catch ( FileNotFoundException e ) {
      throw new TransactionException(e,"Could not find template",TransactionException.NOTFND,3);
    }
    insert(at,to,templateData,-1);
  }

  /**
   * Insert the entire bytestream into the doc vector, substituting
   * symbols and splitting out SSI commands and bookmarks.
   *
   * @param at            bookmark name, null means at the end of the document
   * @param to            bookmark name, null then no range
   * @param doc
   * @param length
   */
  public void insert(String at, String to, byte[] doc, int length) {
    int position = delete(at,to);
    // A negative length or one past the array uses the whole buffer.
    if (length < 0 || length > doc.length) {
      length = doc.length;
    }
    // A bookmark tag is 35 bytes, "<!--DFHBOOKMARK=" (16) plus a 16-byte name plus "-->" (3), so a
    // tag can only start at i <= length - 35.
    int limit = length - 35; // Length of a bookmark tag
    // The SSI prefix "<!--#" reads doc[i] through doc[i+4], and i < length - 6 keeps those reads
    // inside the buffer.
    int ssilimit = length - 6;
    int previous = 0;
    // Make a place to hold template symbols as we find them
    Hashtable<String,String> templateSymbols = new Hashtable<String,String>();
    for (int i=0;i<length;i++) {
      // First look for symbols to substitute
      if (doc[i] == '&') {
        for (int j=i+1;j<length;j++) {
          // Search for terminating semi-colon only
          if (doc[j] == ';') {
            // The text between '&' and the next ';' is looked up as a symbol name. If no symbol
            // matches, scanning goes on to later ';' characters, so "&a;b;" can match the name
            // "a;b".
            String symbolName = new String(doc,i+1,j-(i+1));
            String symbolValue = symbols.get(symbolName);
            // Symbols set from outside take precedence over values from template "set" commands.
            if (symbolValue == null)
              symbolValue = templateSymbols.get(symbolName);
            if (symbolValue != null) {
              byte[] piece = new byte[i-previous];
              System.arraycopy(doc,previous,piece,0,piece.length);
              // First slice section since last symbol position
              document.insertElementAt(piece,position++);
              estimatedDocSize += piece.length;
              // Insert symbol value into the stream
              document.insertElementAt(symbolValue,position++);
              estimatedDocSize += symbolValue.length();
              previous = j + 1;
              // The loop's i++ then resumes just past the ';'.
              i = j; // Advance i as far as j
              break; // Done with the 'for' loop
            }
          }
        }
      } else
      // Then search for embedded template symbols
      if (i < ssilimit && doc[i]=='<' && doc[i+1]=='!' && doc[i+2]=='-' && doc[i+3]=='-' && doc[i+4]=='#') {
        String ssiCommand = null;
        for (int j=i+5;j<length;j++) {
          if (doc[j] == '>') {
            // The "- 2" drops the "--" before '>'. For "<!--#echo var=x-->", this yields "echo
            // var=x".
            ssiCommand = new String(doc,i+5,j-(i+5)-2);
            byte[] piece = new byte[i-previous];
            System.arraycopy(doc,previous,piece,0,piece.length);
            // First slice section since last symbol position
            document.insertElementAt(piece,position++);
            estimatedDocSize += piece.length;
            previous = j + 1;
            i = j; // Advance i as far as j
            break; // Done with the 'for' loop
          }
        }
        // An SSI opener with no closing '>' leaves ssiCommand null and the bytes stay in the
        // pending slice.
        if (ssiCommand != null) {
          ssiCommand = ssiCommand.trim();
          if (ssiCommand.startsWith("set ")) {
            String variable = null;
            String symValue = null;
            int var = ssiCommand.indexOf("var=");
            if (var >= 0) {
              variable = ssiCommand.substring(var+4).trim();
              var = variable.indexOf(' ');
              if (var >= 0) {
                variable = variable.substring(0,var);
              }
            }
            // A name already in symbols is left unchanged, so outside values override template
            // "set" defaults.
            if (symbols.get(variable) == null) {
              // Don't overwrite variables set on the outside of the transaction
              int val = ssiCommand.indexOf("value=");
              if (val >= 0) {
                symValue = ssiCommand.substring(val+6).trim();
                // One layer of matching double or single quotes is stripped. The length > 2 check
                // leaves a bare "" or '' as it is.
                if (symValue.startsWith("\"") && symValue.endsWith("\"") && symValue.length()>2) {
                  symValue = symValue.substring(1,symValue.length()-1);
                } else
                if (symValue.startsWith("'") && symValue.endsWith("'") && symValue.length()>2) {
                  symValue = symValue.substring(1,symValue.length()-1);
                }
                templateSymbols.put(variable,symValue);
              }
            }
          } else
          // Other commands in DFHDOCUMENT are ignored
          if (ssiCommand.startsWith("echo ")) {
            int var = ssiCommand.indexOf("var=");
            if (var >= 0) {
              String variable = ssiCommand.substring(var+4).trim();
              var = variable.indexOf(' ');
              if (var >= 0) {
                variable = variable.substring(0,var);
              }
              String substitute = symbols.get(variable);
              if (substitute == null)
                substitute = templateSymbols.get(variable);
              if (substitute != null) {
                // The echo value is inserted right after the slice cut at the comment, so the
                // comment itself is dropped from the output.
                document.insertElementAt(substitute,position++);
                estimatedDocSize += substitute.length();
              }
            }
          }
        }
      } else {
        if (i <= limit && doc[i]=='<' && doc[i+1]=='!' && doc[i+2]=='-' && doc[i+3]=='-' && doc[i+4]=='D') {
          if (doc[i+5]=='F' && doc[i+6]=='H' && doc[i+7]=='B' && doc[i+8]=='O' && doc[i+9]=='O' && doc[i+10]=='K' && doc[i+11]=='M' && doc[i+12]=='A' && doc[i+13]=='R' && doc[i+14]=='K' && doc[i+15]=='=') {
            if (doc[i+32]=='-' && doc[i+33]=='-' && doc[i+34]=='>') {
              byte[] piece = new byte[i-previous];
              System.arraycopy(doc,previous,piece,0,piece.length);
              // First slice section since last symbol position
              document.insertElementAt(piece,position++);
              estimatedDocSize += piece.length;
              // The 16-byte padded name is trimmed by Bookmark, so inserted names compare equal to
              // names built by callers.
              String name = new String(doc,i+16,16);
              Bookmark bookmark = new Bookmark(name);
              document.insertElementAt(bookmark,position++);
              estimatedDocSize += bookmark.size();
              // The next slice starts just after the closing '>' at offset i+34.
              previous = i + 34 + 1;
              i += 34; // Advance i as far as the '>'
            }
          }
        }
      }
    }
    // Whatever is leftover is now byte that needs to be converted
    byte[] piece = new byte[length-previous];
    System.arraycopy(doc,previous,piece,0,piece.length);
    document.insertElementAt(piece,position++);
    estimatedDocSize += piece.length;
  }

  /**
   * Insert a bookmark into a document.  If there is a bookmark by the
   * name given, throw an exception.
   *
   * @param at
   * @param to
   */
  public void insertBookmark(String at, String to, String bookmarkText) {
    int position = delete(at,to);
    Bookmark bookmark = new Bookmark(bookmarkText);
    // Bookmark names must be unique in the document, because AT and TO lookups use the first
    // match.
    int index = document.indexOf(bookmark);
    if (index>=0) {
      throw new TransactionException("Duplicate bookmark '"+bookmarkText+"' defined",TransactionException.DUPREC);
    }
    document.insertElementAt(bookmark,position);
  }

  /**
   * Obtain a byte buffer containing the document image.
   * Build it piece by piece if neccesary, strip bookmarks if applicable.
   *
   * @param dataOnly
   * @param maxLength
   */
  public byte[] retrieve(boolean dataOnly, int maxLength, String clientCodePage) {
    ByteArrayOutputStream bout = null;
    // maxLength only sizes the initial buffer. The full document is still written and is not cut
    // to maxLength.
    if (maxLength > 0) {
      bout = new ByteArrayOutputStream(maxLength);
    } else {
      bout = new ByteArrayOutputStream();
    }
    retrieve(dataOnly,clientCodePage,bout);
    return bout.toByteArray();
  }

  private final int write(OutputStream outputStream, String message, String encoding) throws IOException {
    byte[] msg = null;
    try {
      if ( encoding != null ) {
        msg = message.getBytes(encoding);
      }
    } catch ( UnsupportedEncodingException e ) {
      // Fall back to the platform default below
    }
    // If the encoding is null or not supported, the platform default charset is used.
    if ( msg == null ) {
      msg = message.getBytes();
    }
    if ( msg != null ) {
      outputStream.write(msg);
      return msg.length;
    }
    return 0;
  }

  private final int write(Writer outputStream, String message, String encoding) throws IOException {
    byte[] msg = null;
    try {
      if ( encoding != null ) {
        msg = message.getBytes(encoding);
      }
    } catch ( UnsupportedEncodingException e ) {
      // Fall back to the platform default below
    }
    if ( msg == null ) {
      msg = message.getBytes();
    }
    if ( msg != null ) {
      // The writer receives the text as it is, and the count returned is the encoded byte length.
      outputStream.write(message);
      return msg.length;
    }
    return 0;
  }
  
  public int retrieve(boolean dataOnly, String clientCodePage, OutputStream outputStream) {
    Object element = null;
    int i = 0;
    int size = 0;
    int length = document.size();
    for (i = 0; i < length ;i++) {
      element = document.elementAt(i);
      if (element==null) {
        continue;
      }
      try {
        if (element instanceof String) {
          size += write(outputStream,(String)element,clientCodePage);
        } else
        if (element instanceof byte[]) {
          byte[] data = (byte[])element;
          outputStream.write(data);
          size += data.length;
        } else
        if (element instanceof Bookmark && !dataOnly) {
          // Bookmarks are written only when dataOnly is FALSE
          size += write(outputStream,((Bookmark)element).toString(),clientCodePage); 
        }
      } catch ( UnsupportedEncodingException e ) {
        throw new TransactionException(e);
      } catch (IOException e) {
        throw new TransactionException(e);
      }
    }
    return size;
  }

  
  public int retrieve(boolean dataOnly, String clientCodePage, Writer outputStream) {
    Object element = null;
    int i = 0;
    int size = 0;
    int length = document.size();
    for (i = 0; i < length ;i++) {
      element = document.elementAt(i);
      if (element==null) {
        continue;
      }
      try {
        if (element instanceof String) {
          size += write(outputStream,(String)element,clientCodePage);
        } else
        if (element instanceof byte[]) {
          byte[] data = (byte[])element;
          String text = null;
          // Platform default charset is used if clientCodePage is null
          if ( clientCodePage != null ) {
            // Raw byte pieces are decoded with the client code page before being written as text.
            // The count still adds the raw byte length.
            text = new String(data,clientCodePage);
          } else {
            text = new String(data);
          }
          outputStream.write(text);
          size += data.length;
        } else
        if (element instanceof Bookmark && !dataOnly) {
          // Bookmarks are written only when dataOnly is FALSE
          size += write(outputStream,((Bookmark)element).toString(),clientCodePage); 
        }
      } catch ( UnsupportedEncodingException e ) {
        throw new TransactionException(e);
      } catch (IOException e) {
        throw new TransactionException(e);
      }
    }
    return size;
  }
  
  public static class Bookmark {
    private String name;
    private String paddedName;
    private String dfhbookmark;
    private int hashCode;
    private static String spaces = "                ";

    public Bookmark(String name) {
      this.name = name.trim();
      // The name is padded or cut to exactly 16 characters so the tag is always 35 characters
      // long.
      this.paddedName = (this.name + spaces).substring(0,16);
      this.dfhbookmark = "<!--DFHBOOKMARK="+paddedName+"-->";
      // Hashing and equality use the trimmed name, so "A" and "A   " are the same bookmark.
      this.hashCode = this.name.hashCode();
    }

    @Override
    public String toString() {
      return dfhbookmark;
    }

    public String getName() {
      return name;
    }

    @Override
    public int hashCode() {
      return hashCode;
    }

    public int size() {
      return 35;
    }
    
    @Override
    public boolean equals(Object object) {
      if (object instanceof Bookmark) {
        return ((Bookmark)object).name.equals(name);
      } else {
        return false;
      }
    }
  }
}
