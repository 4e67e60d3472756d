package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.util.Hashtable;

/**
 * The Document service provides methods to manage user-defined 'documents' and
 * symbols.
 * 
 */
public class Document extends DefaultTransactionService implements com.welbenex.etp.transaction.api.Document {

	private int generated = 0;
	private Hashtable<String,UserDocument> documents = new Hashtable<String, UserDocument>();

	/**
	 * Constructs an instance of this service.
	 */
	public Document() {
	}

	/**
	 * Returns the {@link UserDocument UserDocument} associated with
	 * <code>docToken</code>.
	 */
	public UserDocument getUserDocument(String docToken) {
		return documents.get(docToken);
	}

	/**
	 * Associates <code>userDocument</code> with <code>docToken</code>.
	 */
	public void setUserDocument(String docToken, UserDocument userDocument) {
		if (userDocument == null)
			return;
		documents.put(docToken, userDocument);
	}

	/**
	 * Removes the {@link UserDocument UserDocument} associated with
	 * <code>docToken</code>.
	 */
	public void removeUserDocument(String docToken) {
		if (docToken == null)
			return;
		documents.remove(docToken);
	}

	/**
	 * Destroys a 'document' previously created with <i>create</i>.
	 * 
	 * <p>
	 * <b>Function Parameters:</b><br><code>
{DOCTOKEN char *}</code>
	 */
	public void destroy(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] params) {
		int index = 0;
		index = tags.indexOf("DOCTOKEN");
		if (index < 0)
			throw new TransactionException("Document token not specified", TransactionException.NOTFND, 0);
		String docToken = ParameterParser.toString(params[index]);

        //
        // Remove the document identified by the DOCTOKEN
        //
        removeUserDocument(docToken);
    }

    /**
	 * Creates a 'document' in storage identified by {@code DOCTOKEN} with the
	 * contents of the data identified by {@code FROM} and of length
	 * {@code LENGTH}.
	 * 
	 * <p>
	 * <b>Function Parameters:</b><br>
	 * <code>
{DOCTOKEN char *}<br>
{TEXT char *}<br>
{SYMBOLLIST char *}<br>
{BINARY char *}<br>
{FROM char *}<br>
{TEMPLATE char *}<br>
{DOCSIZE 4i}<br>
{FROMDOC char *}<br>
{LENGTH 4i}<br>
{HOSTCODEPAGE char *}<br>
{LISTLENGTH 4i}
</code>
	 */
	public void create(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] params) {
		int index = 0;
		int length = 0;
		String docToken;

		// generate a new document token and store it in DOCTOKEN
		index = tags.indexOf("DOCTOKEN");
		if (index < 0)
			throw new TransactionException("Document token not specified", TransactionException.NOTFND, 0);
		// Tokens come from a per-service counter written in hex, so the first document is
		// DOCUMENT1, the tenth DOCUMENTa and the sixteenth DOCUMENT10.
		docToken = "DOCUMENT" + Integer.toHexString(++generated);
		((IDatatype) params[index]).fromText(docToken);

		// read the token back as stored in the parameter
		docToken = ParameterParser.toString(params[index]);

		//
		// Create a document based on the DOCTOKEN
		// 
		UserDocument userDocument = new UserDocument(docToken);

		//
		// Initialize the document based on the available tags
		//
		String hostCodePage = null;

		index = tags.indexOf("HOSTCODEPAGE"); 
		if (index >= 0)
			hostCodePage = NationalLanguage.iso(ParameterParser.toString(params[index]));

		// Need symbolList to load document before initializing
		index = tags.indexOf("SYMBOLLIST");
		if (index >= 0) {
			String symbolList = ParameterParser.toString(params[index]);
			if (symbolList != null) {
				index = tags.indexOf("LISTLENGTH");
				if (index >= 0)
					length = ParameterParser.toInt(params[index]);
				// A LISTLENGTH shorter than the list truncates it; a longer one leaves the list whole.
				if (index >= 0 && length >= 0 && length < symbolList.length())
					symbolList = symbolList.substring(0, length);
				//
				// Parse the listOfSymbols by turning localized copies of
				// the original string every time a '&' is found.
				//
				index = -1;
				// Splits on '&': "A=1&B=2" sets A and B; a trailing '&' yields an empty entry, set
				// with a blank name and a null value.
				int previousIndex = index + 1;
				do {
					index = symbolList.indexOf('&', index + 1);
					if (index < 0)
						this.set(userDocument, symbolList.substring(previousIndex));
					else
						this.set(userDocument, symbolList.substring(previousIndex, index));
					previousIndex = index + 1; // Skip over the &
				} while (index >= 0);
			}
		}
		// Save document size
		int docSizeTag = tags.indexOf("DOCSIZE");
		// Don't know length yet

		length = -1;
		index = tags.indexOf("LENGTH");
		if (index >= 0)
			length = ParameterParser.toInt(params[index]);

		// FROM, TEXT, BINARY, FROMDOC and TEMPLATE are applied in this order, so when several are
		// given each later one acts on the result of the earlier ones.
		index = tags.indexOf("FROM");
		if (index >= 0)
			userDocument.from(ParameterParser.toByteArray(params[index]), length);

		index = tags.indexOf("TEXT");
		if (index >= 0)
			userDocument.fromText(ParameterParser.toString(params[index]), length, hostCodePage);

		index = tags.indexOf("BINARY");
		if (index >= 0)
			userDocument.fromBinary(ParameterParser.toByteArray(params[index]), length);

		index = tags.indexOf("FROMDOC");
		if (index >= 0)
			userDocument.fromDocument(getUserDocument(ParameterParser.toString(params[index])));

		index = tags.indexOf("TEMPLATE");
		if (index >= 0) {
			// TEMPLATE is trimmed before use, and a null value would throw here.
			userDocument.fromTemplate(env, ParameterParser.toString(params[index]).trim(), 
					hostCodePage);
		}

		// after initialization, set the document for future use.
		setUserDocument(docToken, userDocument);

		if (docSizeTag >= 0)
			((IDatatype) params[docSizeTag]).fromInt(userDocument.getDocSizeInBytes());

	}

	/**
	 * Inserts document into a 'document' in storage identified by
	 * {@code DOCTOKEN}.
	 * 
	 * <p>
	 * <b>Function Parameters:</b><br>
	 * <code>
{DOCTOKEN char *}<br>
{TEXT char *}<br>
{DELETE}<br>
{BOOKMARK char *}<br>
{AT char *}<br>
{BINARY char *}<br>
{SYMBOL char *}<br>
{TEMPLATE char *}<br>
{TO char *}<br>
{DOCSIZE 4i}<br>
{FROMDOC char *}<br>
{LENGTH 4i}<br>
{FROM char *}<br>
{HOSTCODEPAGE char *}
</code>
	 */
	public void insert(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] params) {
		int index = 0;
		int length = 0;
		String docToken;
		UserDocument userDocument;

		index = tags.indexOf("DOCTOKEN");
		if (index < 0)
			throw new TransactionException("Document token not specified", TransactionException.NOTFND, 1);
		docToken = ParameterParser.toString(params[index]);

		// The document must exist
		userDocument = getUserDocument(docToken);
		if (userDocument == null)
			throw new TransactionException("Document not found", TransactionException.NOTFND, 1);

		String hostCodePage = null;
		index = tags.indexOf("HOSTCODEPAGE"); 
		if (index >= 0)
			hostCodePage = NationalLanguage.iso(ParameterParser.toString(params[index]));

		// save document size

		int docSizeTag = tags.indexOf("DOCSIZE");

		// Don't know length yet

		String at = null;
		String to = null;
		index = tags.indexOf("AT");
		if (index >= 0)
			at = ParameterParser.toString(params[index]);

		index = tags.indexOf("TO");
		if (index >= 0)
			to = ParameterParser.toString(params[index]);

		length = -1;
		index = tags.indexOf("LENGTH");
		if (index >= 0)
			length = ParameterParser.toInt(params[index]);

		// Process BOOKMARK, SYMBOL and DELETE first

		index = tags.indexOf("BOOKMARK");
		if (index >= 0)
			userDocument.insertBookmark(at, to, ParameterParser.toString(params[index]));

		index = tags.indexOf("SYMBOL");
		if (index >= 0)
			userDocument.insertSymbol(at, to, ParameterParser.toString(params[index]), hostCodePage);

		index = tags.indexOf("DELETE");
		if (index >= 0)
			userDocument.delete(at, to);

		index = tags.indexOf("TEMPLATE");
		if (index >= 0) {
			userDocument.insertTemplate(env, at, to, 
					ParameterParser.toString(params[index]), hostCodePage);
		}

		index = tags.indexOf("FROMDOC");
		if (index >= 0)
			userDocument.insertDocument(at, to, getUserDocument(ParameterParser.toString(params[index])));

		index = tags.indexOf("BINARY");
		if (index >= 0) {
			userDocument.insertBinary(at, to, ParameterParser.toByteArray(params[index]), length);
		}
		
		index = tags.indexOf("TEXT");
		if (index >= 0)
			userDocument.insertText(at, to, ParameterParser
					.toString(params[index]), length, hostCodePage);

		index = tags.indexOf("FROM");
		if (index >= 0)
			userDocument.insert(at, to, ParameterParser.toByteArray(params[index]), length);

		if (docSizeTag >= 0)
			((IDatatype) params[docSizeTag]).fromInt(userDocument
					.getDocSizeInBytes());
	}

	/**
	 * Returns the contents of the 'document' referenced by {@code DOCTOKEN} if
	 * used properly, or it will return only data, if {@code DATAONLY} is
	 * specified.
	 * 
	 * <p>
	 * <b>Function Parameters:</b><br>
	 * <code>
{DOCTOKEN char *}<br>
{CLNTCODEPAGE char *}<br>
{MAXLENGTH 4i}<br>
{INTO char *}<br>
{LENGTH 4i}<br>
{DATAONLY}
</code>
	 */
	public void retrieve(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] params) {
		int index = 0;
		int maxLength = -1;
		String docToken;
		UserDocument userDocument;

		index = tags.indexOf("DOCTOKEN");
		if (index < 0)
			throw new TransactionException("Document token not specified", TransactionException.NOTFND, 1);
		docToken = ParameterParser.toString(params[index]);

		userDocument = getUserDocument(docToken);

		// The document must exist
		if (userDocument == null)
			throw new TransactionException("Document not found", TransactionException.NOTFND, 1);

		String clientCodePage = null;

		index = tags.indexOf("CLNTCODEPAGE");
		if (index >= 0)
			clientCodePage = NationalLanguage.iso(ParameterParser.toString(params[index]));

		boolean dataOnly = tags.contains("DATAONLY");

		IDatatype into = null;
		index = tags.indexOf("INTO");
		if (index >= 0) {
			into = (IDatatype) params[index];
			// The INTO field length is the default limit; MAXLENGTH, when present, replaces it and
			// must be positive.
			maxLength = into.getLength();
		}

		// If MAXLENGTH tag specified, override that generated 
		// by the buffer length

		index = tags.indexOf("MAXLENGTH");
		if (index >= 0) {
			maxLength = ParameterParser.toInt(params[index]);
			if (maxLength <= 0) {
				throw new TransactionException("MAXLENGTH is less than or "
						+ "equal to 0", TransactionException.LENGERR, 1);
			}
		}

		byte [] data = userDocument.retrieve(dataOnly, maxLength, clientCodePage);
		if (data == null) {
			data = new byte[0];
		}
		
		
		int length = data.length;
		
		index = tags.indexOf("LENGTH");
		if (index >= 0)
			((IDatatype) params[index]).fromInt(length);
		
		if (into == null)
			return;
		// maxLength stays -1 only when neither INTO nor MAXLENGTH was given, and into is then
		// null.
		if (maxLength >= 0) {
			// Space available
			if (maxLength < length) {
				into.fromByteArray(data, 0, maxLength);
				throw new TransactionException(
						"Document length exceeds allocated space",
						TransactionException.LENGERR, 2);
			} else {
				into.fromByteArray(data);
			}
		} else {
			into.fromByteArray(data);
		}
	}

	/**
	 * Sets the contents of the 'document' referenced by {@code DOCTOKEN} if
	 * used properly.
	 * 
	 * <p>
	 * <b>Function Parameters:</b><br>
	 * <code>
{DOCTOKEN char *}<br>
{VALUE char *}<br>
{SYMBOL char *}
{LENGTH 4i}
</code>
	 */
	public void set(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] params) {
		int index = 0;
		int length = -1;
		String docToken;
		UserDocument userDocument;

		index = tags.indexOf("DOCTOKEN");
		if (index < 0)
			throw new TransactionException("Document token not specified", TransactionException.NOTFND, 1);
		docToken = ParameterParser.toString(params[index]);

		userDocument = getUserDocument(docToken);

		if (userDocument == null)
			throw new TransactionException("Document not found", TransactionException.NOTFND, 1);

		String symbolName = null;
		String symbolValue = null;

		index = tags.indexOf("SYMBOL");
		if (index >= 0) {
			symbolName = ParameterParser.toString(params[index]);
			// NAMELENGTH only shortens the name; a larger value is ignored.
			index = tags.indexOf("NAMELENGTH");
			if (index >= 0) {
				int nameLength = ParameterParser.toInt(params[index]);
				if (nameLength != symbolName.length()) {
					if (nameLength < symbolName.length()) {
						symbolName = symbolName.substring(0, nameLength);
					}
				}
			}
			index = tags.indexOf("VALUE");
			if (index >= 0) {
				symbolValue = ParameterParser.toString(params[index]);
				if (symbolValue != null) {
					index = tags.indexOf("LENGTH");
					if (index >= 0) {
						length = ParameterParser.toInt(params[index]);
					}
					// Same rule as LISTLENGTH: a LENGTH shorter than the value truncates it.
					if (length >= 0 && length < symbolValue.length()) {
						symbolValue = symbolValue.substring(0, length);
					}
					// A SYMBOL without VALUE, or with a null VALUE, changes nothing.
					this.set(userDocument, symbolName, symbolValue);
				}
			}
		} else {
			index = tags.indexOf("SYMBOLLIST");
			if (index >= 0) {
				String symbolList = ParameterParser.toString(params[index]);
				if (symbolList != null) {

					index = tags.indexOf("LENGTH");
					if (index >= 0) {
						length = ParameterParser.toInt(params[index]);
					}
					if (length >= 0 && length < symbolList.length()) {
						symbolList = symbolList.substring(0,
								length);
					}
					//
					// Parse the listOfSymbols by turning localized
					// copies of the original string every
					// time a '&' is found.
					//
					index = -1;
					int previousIndex = index + 1;
					do {
						index = symbolList.indexOf('&',
								index + 1);
						if (index < 0)
							this.set(userDocument,
									symbolList
											.substring(previousIndex));
						else
							this.set(userDocument,
									symbolList.substring(
											previousIndex, index));
						// Skip over the &
						previousIndex = index + 1;
					} while (index >= 0);
				}
			} else {
				// SYMBOL takes precedence: SYMBOLLIST is read only when SYMBOL is absent.
				throw new TransactionException(
						"Neither SYMBOL nor SYMBOLLIST was specified", TransactionException.SYMBOLERR, 0);
			}
		}
	}

	/**
	 * Handles the parsing for individual symbolSetting to match it either to
	 * deleting a symbol or setting a symbol's value.
	 */
	protected void set(UserDocument userDocument, String symbolSetting) {
		String symbolName, symbolValue;
		// A setting without '=' stores the name with a null value, which this method's contract
		// treats as deleting the symbol.
		int index = symbolSetting.indexOf('=');

		//
		// Strip name from setting and look for value
		//
		if (index >= 0) {
			symbolName = symbolSetting.substring(0, index);
			symbolValue = symbolSetting.substring(index + 1);
			// Decode the string
			StringBuffer result = new StringBuffer(symbolValue.length());
			int length = symbolValue.length();
			for (int i = 0; i < length; i++) {
				char ch = symbolValue.charAt(i);
				switch (ch) {
				//
				// See if it needs to be decoded properly
				//
				case '+':
					result.append(' ');
					break;
				case '%':
					// A '%' within the last two characters throws StringIndexOutOfBoundsException;
					// non-hex digits count as 0.
					int v = hexValue(symbolValue.charAt(++i)) * 16
							+ hexValue(symbolValue.charAt(++i));
					result.append((char) v);
					break;

				default:
					result.append(ch);
				}
			}
			symbolValue = result.toString();
		} else {
			symbolName = symbolSetting;
			symbolValue = null;
		}
		//
		// Add tag/value to document
		//
		set(userDocument, symbolName, symbolValue);
	}

	protected void set(UserDocument userDocument, String symbolName, String symbolValue) {
		// Names are trimmed, so " X" and "X" address the same symbol; values are stored untrimmed.
		userDocument.put(symbolName.trim(), symbolValue);
	}

	private int hexValue(char c) {
		if (c >= '0' && c <= '9')
			return c - '0';
		if (c >= 'a' && c <= 'f')
			return c - 'a' + 10;
		if (c >= 'A' && c <= 'F')
			return c - 'A' + 10;
		// Any non-hex character maps to 0, so "%zz" decodes to char 0 rather than failing.
		return 0;
	}

	/**
	 * Decodes a URL-encoded string, in which %xx stands for a hex-encoded
	 * character and + for a blank, into a byte array.
	 */
	public static byte[] toURLEncodedString(String url) {
		StringBuffer s = new StringBuffer();

		if (url != null) {
			int urlLength = url.length();

			for (int i = 0; i < urlLength; i++) {
				if (url.charAt(i) == '+') {
					s.append(' ');
				} else if (url.charAt(i) != '%') {
					s.append(url.charAt(i));
				} else {
					// A '%' within the last two characters throws StringIndexOutOfBoundsException.
					char hiChar = url.charAt(i + 1);
					char loChar = url.charAt(i + 2);
					int hi = 0, lo = 0;

					i += 2;
					if (hiChar >= '0' && hiChar <= '9')
						hi = hiChar - '0';
					else if (hiChar >= 'a' && hiChar <= 'f')
						hi = hiChar - 'a' + 10;
					else if (hiChar >= 'A' && hiChar <= 'F')
						hi = hiChar - 'A' + 10;

					if (loChar >= '0' && loChar <= '9')
						lo = loChar - '0';
					else if (loChar >= 'a' && loChar <= 'f')
						lo = loChar - 'a' + 10;
					else if (loChar >= 'A' && loChar <= 'F')
						lo = loChar - 'A' + 10;
					// Each %xx gives a char 0-255, so the byte cast below keeps it exactly; other
					// chars above 255 lose their high bits.
					s.append((char) ((hi << 4) | lo));
				}
			}
		}

		// convert back to bytes
		int length = s.length();
		byte[] result = new byte[length];

		for (int i = 0; i < length; i++)
			result[i] = (byte) s.charAt(i);

		return result;
	}

	/**
	 * Converts the byte array to a string in which anything not alphanumeric or
	 * blank is hex-encoded in the form %xx.
	 * <p>
	 * In addition, the returned string contains no blanks, they being replaced
	 * by +.
	 */
	public static String toURLEncodedString(byte[] data) {
		StringBuffer result = new StringBuffer();

		if (data != null) {
			int length = data.length;
			char ch = 0;

			for (int i = 0; i < length; i++) {
				// Without the mask, bytes 0x80-0xFF would sign-extend to chars such as 0xFF80 and
				// encode wrongly.
				ch = (char) (data[i] & 0xFF); // treat the byte as unsigned
				if ((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'z')
						|| (ch >= 'A' && ch <= 'Z')) {
					result.append(ch);
				} else if (ch == ' ') {
					result.append('+');
				} else {
					// Lowercase hex: byte 0x2F gives "%2f" and '&' gives "%26".
					int lo = ch & 0x0F;
					int hi = (ch >> 4) & 0x0F;
					result.append('%');
					if (hi <= 9) {
						result.append((char) ('0' + hi));
					} else {
						result.append((char) ('a' + hi - 10));
					}
					if (lo <= 9) {
						result.append((char) ('0' + lo));
					} else {
						result.append((char) ('a' + lo - 10));
					}
				}
			}
		}
		return result.toString();
	}
}
