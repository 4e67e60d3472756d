/*
 * Builds a document as an ordered list of parts: text strings, raw byte arrays and named
 * bookmarks. Content is inserted at, or swapped between, pairs of bookmarks. Every insert method
 * first calls the AT/TO delete, which removes the parts between the two bookmarks and returns the
 * index where the new parts go. Byte input given to insert is scanned so that &name; references
 * and <!--#set/echo--> directives are expanded from the symbol tables, and <!--DFHBOOKMARK=...-->
 * markers become bookmarks. The retrieve methods then write the parts in order to a stream or
 * writer, keeping a running size estimate alongside.
 */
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

public class UserDocument
	{
	/**
	 * Name of the bookmark the constructor places at index 0, so passing it as AT puts content at
	 * the start of the document.
	 */
	public final static String TOP="TOP";
	private String docToken;
	/**
	 * Ordered parts of the document; each element is a String, a byte[] or a Bookmark, and
	 * retrieve writes them in this order.
	 */
	private Vector<Object> document;
	/**
	 * Symbol values used by insertSymbol and by the &name; and echo expansion in insert; they take
	 * precedence over values defined by set directives.
	 */
	private Hashtable<String,String> symbols;
	/**
	 * Running total that counts string characters rather than encoded bytes, and 35 for each
	 * bookmark that is counted; delete(int) subtracts by the same rules.
	 */
	private int estimatedDocSize;
	
	public UserDocument(String docToken)
		{
		document=new Vector<Object>();
		symbols=new Hashtable<String,String>();
		estimatedDocSize=0;
		this.docToken=docToken;
		document.addElement(new Bookmark(TOP));
		}
		
	public String getDocToken()
		{
		return docToken;
		}
		
	public void put(String symbolName,String value)
		{
		symbols.put(symbolName,value);
		}

	public String get(String symbolName)
		{
		return symbols.get(symbolName);
		}

	public int getDocSizeInBytes()
		{
		return estimatedDocSize;
		}
		
	public void fromText(String text,int textLen,String locale)
		{
		// With both bookmarks null, delete returns the document size, so the text is appended
		// after the existing parts and nothing is removed.
		insertText(null,null,text,textLen,locale);
		}
		
	public void fromBinary(byte[] binary,int binaryLen)
		{
		insertBinary(null,null,binary,binaryLen);
		}
		
	public void fromDocument(UserDocument doc)
		{
		insertDocument(null,null,doc);
		}
		
	public void fromTemplate(TransactionEnvironment env,String langToken,String templateName)
		{
		insertTemplate(env,null,null,langToken,templateName);
		}
		
	public void from(byte[] bytes,int bytesLen)
		{
		// Unlike fromBinary, these bytes are scanned for symbol references, directives and
		// bookmark markers.
		insert(null,null,bytes,bytesLen);
		}
		
	/**
	 * Lookups rely on Bookmark.equals, which matches on the trimmed name, so a fresh Bookmark with
	 * the same name finds the stored one.
	 */
	private int bookmark(Bookmark b)
		{
		return document.indexOf(b);
		}
		
	private int bookmark(Bookmark b,int startIndex)
		{
		return document.indexOf(b,startIndex);
		}
		
	// removes the entries between the AT and TO bookmarks and returns the position at which new content is inserted
	public int delete(String at,String to)
		{
		int atEntry=0;
		int toEntry=0;

		if (at == null)
			{
			if (to == null)
				{
				return document.size();
				}
			// With only TO given, nothing is removed and the new content goes just before TO.
			toEntry=document.indexOf(new Bookmark(to));
			if (toEntry == -1)
				{
				// Document TO not found
				throw new TransactionException("Document TO not found",13,6);
				}
			return toEntry;
			}
		else
			{
			// Adding one turns the AT index into the slot after it, so the not-found result -1
			// becomes 0.
			atEntry=document.indexOf(new Bookmark(at))+1;
			if (atEntry == 0)
				{
				// Document AT not found
				throw new TransactionException("Document AT not found",13,5);
				}
			if (atEntry >= 1 && to != null)
				{
				// The search starts after AT, so an earlier bookmark with the TO name is not used;
				// if none follows AT, toEntry is -1 and nothing is removed.
				toEntry=document.indexOf(new Bookmark(to),atEntry);
				if (toEntry == 0)
					{
					// Document TO not found
					throw new TransactionException("Document TO not found",13,6);
					}
				else if (toEntry >= 0)
					{
					if (atEntry > toEntry)
						{
						// TO bookmark incorrectly before AT bookmark
						throw new TransactionException("TO bookmark incorrectly before AT bookmark",16,0);
						}
					// Each pass removes the element at atEntry, so toEntry-atEntry parts go.
					// Example: [TOP,"a",B,"b"] with AT=TOP and TO=B removes "a" and returns 1,
					// just before B.
					for (int x=atEntry; x < toEntry; ++x)
						{
						delete(atEntry);
						}
					}
				}
			}
		// With TO null, nothing is removed and content is inserted right after AT.
		return atEntry;
		}
		
	private void delete(int a)
		{
		// Removes one part and subtracts its counted size; null parts leave the estimate
		// unchanged.
		Object o=document.elementAt(a);
		document.removeElementAt(a);
		if (o == null)
			{
			return;
			}
		else if (o instanceof Bookmark)
			{
			estimatedDocSize-=((Bookmark)o).size();
			}
		else if (o instanceof byte[])
			{
			estimatedDocSize-=((byte[])o).length;
			}
		else if (o instanceof String)
			{
			estimatedDocSize-=((String)o).length();
			}
		}
		
	public void insertSymbol(String at,String to,String name,String languageToken)
		{
		// Only the permanent symbol table is consulted, not set-directive values, and length -1
		// keeps the whole value.
		String text=symbols.get(name);
		if (text != null)
			{
			insertText(at,to,text,-1,languageToken);
			return;
			}
		throw new TransactionException("Symbol not found",13,4);
		}
		
	public void insertText(String at,String to,String text,int length,String languageToken)
		{
		int loc=delete(at,to);
		// A negative length, or one at least the text length, keeps the whole string; length 3 on
		// "hello" stores "hel".
		if (length >= 0 && length < text.length())
			{
			text=text.substring(0,length);
			}
		document.insertElementAt(text,loc);
		estimatedDocSize+=(text.length()); // rough guess, because of character set
		}
		
	public void insertBinary(String at,String to,byte[] bytes,int length)
		{
		int loc=delete(at,to);
		byte[] o=null;
		// When no truncation is needed the caller's array itself is stored, so later changes to it
		// show in the document; otherwise the first length bytes are copied.
		if (length < 0 || length >= bytes.length)
			{
			o=bytes;
			}
		else
			{
			o=new byte[length];
			System.arraycopy(bytes,0,o,0,length);
			}
		document.insertElementAt(o,loc);
		estimatedDocSize+=(o.length);
		}
		
	public void insertDocument(String at,String to,UserDocument doc)
		{
		int loc=delete(at,to);
		// Every part, bookmarks included, is inserted by reference in its original order starting
		// at loc.
		Vector<Object> v=doc.document;
		int vs=v.size();
		for (int x=0; x < vs; ++x)
			{
			document.insertElementAt(v.elementAt(x),loc+x);
			}
		}
		
	public void insertTemplate(TransactionEnvironment env,String at,String to,String languageToken,String templateName)
		{
		byte[] b=null;
		try
			{
			// A missing template surfaces as TransactionException 13,3.
			b=Template.obtainTemplate(env,languageToken,templateName).toByteArray();
			}
		catch (FileNotFoundException e)
			{
			throw new TransactionException(e,"Could not find template",13,3);
			}
		// Template bytes go through insert, so they get the same symbol, directive and bookmark
		// expansion.
		insert(at,to,b,-1);
		}
		
	public void insert(String at,String to,byte[] bytes,int length)
		{
		int loc=delete(at,to);
		if (length < 0 || length > bytes.length)
			{
			length=bytes.length;
			}
		int x=0;
		int ls1=length-6; // last start position for a <!--# directive
		// A bookmark marker is 35 bytes: 16 for "<!--DFHBOOKMARK=", 16 for the padded name and 3
		// for "-->", so the check reads up to x+34 and needs x < length-34.
		int ls2=length-34; // last start position for a <!--DFHBOOKMARK=...--> marker
		int start=0; // start of the bytes not yet added to the document
		// Values from set directives live only for this call and are consulted after the permanent
		// symbols.
		Hashtable<String,String> tempSymbols=new Hashtable<String,String>();
		// Bytes from start up to each recognised construct are flushed as a byte[] part, then the
		// replacement is inserted; loc advances so parts keep input order.
		while (x < length)
			{
			if (bytes[x] == '&')
				{
				int start2=x+1; // first byte of the symbol name
				// Each ';' is tried in turn, so an unknown key grows to include later bytes; if no
				// key matches, the '&' stays in the raw bytes. Example: "a&x;b" with x=Y yields
				// parts "a", "Y", "b".
				for (int y=start2; y < length; ++y)
					{
					if (bytes[y] == ';')
						{
						String key=new String(bytes,start2,y-start2);
						String def=symbols.get(key);
						if (def == null)
							{
							def=tempSymbols.get(key);
							}
						if (def != null)
							{
							int pos=x-start;
							byte[] b=new byte[pos]; // up to the '&', exclusive
							System.arraycopy(bytes,start,b,0,pos);
							document.insertElementAt(b,loc++);
							estimatedDocSize+=pos;
							document.insertElementAt(def,loc++);
							estimatedDocSize+=def.length();
							x=y;
							start=y+1;
							break;
							}
						}
					}
				}
			else if (x < ls1 && bytes[x] == '<' && bytes[x+1] == '!' && bytes[x+2] == '-' && bytes[x+3] == '-' && bytes[x+4] == '#')
				{
				String comment=null;
				boolean found=false;
				int start2=x+5;
				for (int y=start2; y < length; ++y)
					{
					if (bytes[y] == '>')
						{
						found=true;
						// The directive runs to the first '>' and drops the two bytes before it;
						// the whole directive is left out of the output even if it is neither set
						// nor echo.
						comment=new String(bytes,start2,y-start2-2); // without the closing "--"
						int pos=x-start;
						byte[] b=new byte[pos]; // up to the <, exclusive
						System.arraycopy(bytes,start,b,0,pos);
						document.insertElementAt(b,loc++);
						estimatedDocSize+=pos;
						x=y;
						start=y+1;
						break;
						}
					}
				// If no '>' follows, found stays false and the directive remains in the raw bytes.
				if (found && comment != null)
					{
					comment=comment.trim();
					// Example: "<!--#set var=title value='Hi' -->" stores title=Hi in tempSymbols;
					// a name already in the permanent table is left alone.
					if (comment.startsWith("set "))
						{
						String setName=null;
						String setValue=null;
						int pos=comment.indexOf("var=");
						if (pos >= 0)
							{
							setName=comment.substring(pos+4).trim();
							pos=setName.indexOf(' ');
							if (pos >= 0)
								{
								setName=setName.substring(0,pos);
								}
							}
						if (setName != null && symbols.get(setName) == null)
							{
							pos=comment.indexOf("value=");
							if (pos >= 0)
								{
								// value= takes everything after it in the directive.
								setValue=comment.substring(pos+6).trim();
								// Matching quotes are stripped only when something lies between
								// them, so an empty quoted value keeps its two quote characters.
								if (setValue.startsWith("\"") && setValue.endsWith("\"") && setValue.length() > 2)
									{
									setValue=setValue.substring(1,setValue.length()-1);
									}
								else if (setValue.startsWith("'") && setValue.endsWith("'") && setValue.length() > 2)
									{
									setValue=setValue.substring(1,setValue.length()-1);
									}
								tempSymbols.put(setName,setValue);
								}
							}
						}
					else if (comment.startsWith("echo "))
						{
						int pos=comment.indexOf("var=");
						if (pos >= 0)
							{
							comment=comment.substring(pos+4).trim();
							pos=comment.indexOf(' ');
							String key=null;
							if (pos < 0)
								{
								key=comment;
								}
							else
								{
								key=comment.substring(0,pos);
								}
							String def=symbols.get(key);
							if (def == null)
								{
								def=tempSymbols.get(key);
								}
							// An unknown name inserts nothing, so the echo directive simply
							// disappears.
							if (def != null)
								{
								document.insertElementAt(def,loc++);
								estimatedDocSize+=def.length();
								}
							}
						}
					}
				}
			else if (x < ls2 && bytes[x] == '<' && bytes[x+1] == '!' && bytes[x+2] == '-' && bytes[x+3] == '-' && bytes[x+4] == 'D' && bytes[x+5] == 'F' && bytes[x+6] == 'H' && bytes[x+7] == 'B' &&
				bytes[x+8] == 'O' && bytes[x+9] == 'O' && bytes[x+10] == 'K' && bytes[x+11] == 'M' && bytes[x+12] == 'A' && bytes[x+13] == 'R' && bytes[x+14] == 'K' && bytes[x+15] == '=' &&
				bytes[x+32] == '-' && bytes[x+33] == '-' && bytes[x+34] == '>')
				{
				int pos=x-start;
				byte[] b=new byte[pos]; // up to the <, exclusive
				System.arraycopy(bytes,start,b,0,pos);
				document.insertElementAt(b,loc++);
				estimatedDocSize+=(b.length);
				// The 16 name bytes are decoded with the platform charset; Bookmark trims the
				// padding, so a marker written by retrieve reads back as the same bookmark.
				String bookmarkName=new String(bytes,x+16,16);
				Bookmark bookmark=new Bookmark(bookmarkName);
				document.insertElementAt(bookmark,loc++);
				estimatedDocSize+=(bookmark.size());
				x+=34; // so the next pass through will increment again
				start=x+1;
				}
			++x;
			}
		// A trailing byte[] part is always added, empty when the input ended with a construct.
		int pos=length-start;
		byte[] b=new byte[pos]; // remainder after the last replacement
		System.arraycopy(bytes,start,b,0,pos);
		document.insertElementAt(b,loc++);
		estimatedDocSize+=(b.length);
		}
	
	public void insertBookmark(String at,String to,String bookmark)
		{
		int loc=delete(at,to);
		Bookmark b=new Bookmark(bookmark);
		// Duplicates are matched by trimmed name, and delete has already run when this check
		// throws.
		if (document.indexOf(b) >= 0)
			{
			throw new TransactionException("Duplicate bookmark '" + bookmark + "' defined",14);
			}
		document.insertElementAt(b,loc);
		}
		
	public byte[] retrieve(boolean suppressBookmarks,int estimatedSize,String language)
		{
		byte[] bytes=null;
		ByteArrayOutputStream baos=null;
		// A positive estimate, such as getDocSizeInBytes, pre-sizes the buffer; zero or negative
		// uses the default capacity.
		if (estimatedSize > 0)
			{
			baos=new ByteArrayOutputStream(estimatedSize);
			}
		else
			{
			baos=new ByteArrayOutputStream();
			}
		retrieve(suppressBookmarks,language,baos);
		bytes=baos.toByteArray();
		return bytes;
		}
		
	private final int write(OutputStream os,String s,String language) throws IOException
		{
		byte[] b=null;
		try
			{
			// language is used as a charset name; null or an unsupported name falls back to the
			// platform default encoding.
			if (language != null)
				{
				b=s.getBytes(language);
				}
			}
		catch (UnsupportedEncodingException e)
			{
			// ignored, and used default
			}
		if (b == null)
			{
			b=s.getBytes();
			}
		if (b != null)
			{
			os.write(b);
			return b.length;
			}
		return 0;
		}
		
	private final int write(Writer w,String s,String language) throws IOException
		{
		byte[] b=null;
		try
			{
			if (language != null)
				{
				b=s.getBytes(language);
				}
			}
		catch (UnsupportedEncodingException e)
			{
			// ignored, and used default
			}
		if (b == null)
			{
			b=s.getBytes();
			}
		if (b != null)
			{
			// Writes the text as it is; the count returned is the encoded byte length.
			w.write(s);
			return b.length;
			}
		return 0;
		}
		
	public int retrieve(boolean suppressBookmarks,String language,OutputStream os)
		{
		Object o=null;
		int required=0;
		int x=0;
		int docSize=document.size();
		// Null parts are skipped; strings and bookmark markers are encoded, byte arrays are
		// written as stored, and the return is the total bytes written.
		while (x < docSize)
			{
			o=document.elementAt(x);
			if (o != null)
				{
				try
					{
					if (o instanceof String)
						{
						required+=write(os,(String)o,language);
						}
					else if (o instanceof byte[])
						{
						byte[] b=(byte[])o;
						os.write(b);
						required+=b.length;
						}
					else if (o instanceof Bookmark)
						{
						// Keeping bookmarks writes their 35-character marker, which insert can
						// parse back into a bookmark.
						if (suppressBookmarks == false)
							{
							required+=write(os,((Bookmark)o).toString(),language);
							}
						}
					}
				catch (UnsupportedEncodingException e)
					{
					// IO failures, including an unsupported charset, surface as
					// TransactionException.
					throw new TransactionException(e);
					}
				catch(IOException e)
					{
					throw new TransactionException(e);
					}
				}
			++x;
			}
		return required;
		}
	
	public int retrieve(boolean suppressBookmarks,String language,Writer w)
		{
		Object o=null;
		int required=0;
		int x=0;
		int docSize=document.size();
		while (x < docSize)
			{
			o=document.elementAt(x);
			if (o != null)
				{
				try
					{
					if (o instanceof String)
						{
						required+=write(w,(String)o,language);
						}
					else if (o instanceof byte[])
						{
						byte[] b=(byte[])o;
						String s=null;
						// Byte parts are decoded with the charset, and here an unsupported name
						// throws instead of falling back; the count adds the raw byte length.
						if (language != null)
							{
							s=new String(b,language);
							}
						else
							{
							s=new String(b);
							}
						w.write(s);
						required+=b.length;
						}
					else if (o instanceof Bookmark)
						{
						if (suppressBookmarks == false)
							{
							required+=write(w,((Bookmark)o).toString(),language);
							}
						}
					}
				catch (UnsupportedEncodingException e)
					{
					throw new TransactionException(e);
					}
				catch(IOException e)
					{
					throw new TransactionException(e);
					}
				}
			++x;
			}
		return required;
		}
	
	public static class Bookmark
		{
		private String name;
		private String paddedName;
		private String dfhbookmark;
		private int hashCode;
		/**
		 * Sixteen spaces, the padding for the fixed-width marker name.
		 */
		private static String spaces="                ";
		
		public Bookmark(String inName)
			{
			name=inName.trim();
			// Names are padded or cut to 16 characters; "ITEM" becomes ITEM plus 12 spaces, while
			// a 20-character name keeps only its first 16 in the marker.
			paddedName=(name+spaces).substring(0,16);
			dfhbookmark="<!--DFHBOOKMARK="+paddedName+"-->";
			// Hash and equality both use the full trimmed name, which keeps them consistent for
			// lookups.
			hashCode=name.hashCode();
			}
			
		public String toString()
			{
			return dfhbookmark;
			}

		public String getName()
			{
			return name;
			}
			
		public int hashCode()
			{
			return hashCode;
			}
			
		public int size()
			{
			// entire <!--DFHBOOKMARK=xxxxxxxxxxxxxxxx--> is 35 bytes
			return 35;
			}
			
		// works because bookmarks are only treated as identical if the names are exactly the same
		public boolean equals(Object o)
			{
			if (o instanceof Bookmark)
				{
				return ((Bookmark)o).name.equals(name);
				}
			return false;
			}
		}
	}
