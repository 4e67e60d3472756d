/*
 * Maps fixed-layout record buffers onto SQL tables over JDBC, using a column layout that SAX
 * parses from an XML description when the object is built. Each column or group element becomes an
 * element holding a name, a table, a byte offset, a length and type codes. Columns are kept per
 * table in offset order, and that order drives every SELECT, INSERT, UPDATE and DELETE the class
 * builds. The public read, browse, write, rewrite and delete operations each take a connection
 * from the environment and build a WHERE clause from the key. They run the statement once per
 * described table, moving values between the ResultSet and the byte buffer through the column
 * elements. Browses keep their open result sets in BrowseRequest objects keyed by request id, and
 * a read in mode 4 remembers its WHERE clause and key values, optionally under a token, for a
 * later rewrite or delete.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.DatatypeGenerator;
import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.Binary;
import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.isamsql.VDB;
import com.welbenex.etp.transaction.api.TransactionConstants;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Acts as its own SAX handler: the constructor hands this object to the parser, and startElement,
 * error and fatalError are the callbacks that fill the column lists, the key fields and the
 * pending parse error.
 */
class FileControlJDBC extends DefaultHandler implements Serializable, TransactionConstants {
	private static final long serialVersionUID = 1L;
	public static final boolean INCLUDE_QUOTE_IN_PREPARED_STATEMENT = false;
	/**
	 * Connection name asked of the environment when the constructor is given none, including when
	 * it is given null explicitly.
	 */
	public static final String DEFAULT_SQL_CONNECTION_NAME = "file";
	
	/**
	 * Direction values passed from readPrev and readNext into the public readBrowse; the private
	 * readBrowse only logs the direction, and the rows come in the order of the ORDER BY that
	 * startBr chose.
	 */
	private static final int PREVIOUS = -1;
	private static final int NEXT = 1;
	
	/**
	 * One described field of the record: where it sits in the byte buffer (offset, length), how
	 * its bytes are typed (usage, place, scale, pictureLength) and how it maps to SQL (name,
	 * sqltype, table). As an inner class, its constructor also writes the enclosing object's key
	 * settings when the element carries a key attribute.
	 */
	class XfdElement implements Serializable {
		private static final long serialVersionUID = 1L;
		String name;
		int offset;
		int length;
		/**
		 * Stays 0 when the element has no piclen attribute; it is passed to
		 * DatatypeGenerator.create together with usage, place and scale.
		 */
		int pictureLength = 0;
		int usage;
		String sqltype;
		String table;
		/**
		 * place and scale also stay 0 when their attributes are absent.
		 */
		int place = 0;
		int scale = 0;
		/**
		 * True when the element carries a ridfld, rba or rrn attribute that setKeyValue accepts,
		 * or when its offset lies inside the key range recorded earlier; readBrowse and read
		 * collect key values only from elements with this flag set.
		 */
		private boolean keyfield;
		
		/**
		 * Reads each attribute by local name, falling back to the qualified name when the parser
		 * reports no local name. Numeric attributes are trimmed and parsed with Integer.parseInt,
		 * so a non-numeric value throws NumberFormatException out of the SAX parse and out of the
		 * constructor of the enclosing object.
		 */
		public XfdElement(Attributes attributes) {
			if (attributes != null) {
				int i;
				String attributeName;
				String value;
				int length = attributes.getLength();
				// Set when a key attribute arrives before the attributes it depends on, since
				// attribute order is the document's; the second pass below then copies the values
				// once every attribute has been read.
				boolean reparse = false;
				for (i = 0; i < length; i++) {
					attributeName = attributes.getLocalName(i);
					if (attributeName == null || attributeName.length() == 0) {
						attributeName = attributes.getQName(i);
					}
					if (attributeName != null) { 
						value = attributes.getValue(i);
						// A null value leaves the field at its default, but the key attribute
						// tests below still run with it.
						if (value != null){
							if ("name".equals(attributeName)) {
								name = value;
							}
							else if ("offset".equals(attributeName)) {
								offset = Integer.parseInt(value.trim());
							}
							else if ("length".equals(attributeName)) {
								this.length = Integer.parseInt(value.trim());
							}
							else if ("usage".equals(attributeName)) {
								usage = Integer.parseInt(value.trim());
							}
							else if ("sqltype".equals(attributeName)) {
								sqltype = value;
							}
							else if ("table".equals(attributeName)) {
								table = value;
							}
							else if ("place".equals(attributeName)) {
								place = Integer.parseInt(value.trim());
							}		
							else if ("scale".equals(attributeName)) {
								scale = Integer.parseInt(value.trim());
							}			
							else if ("piclen".equals(attributeName)) {
								pictureLength = Integer.parseInt(value.trim());
							}
						}
						// The key attribute tests sit outside the null check, so setKeyValue can
						// receive null, and it treats null as accepted.
						if ("ridfld".equals(attributeName)){
							if (setKeyValue(value)){
								keyfield = true;
								// With Java precedence this reads name == null || (sqltype == null
								// && length > 0): a missing name always defers, a missing sqltype
								// defers only when a length was already read. Example: attributes
								// in the order ridfld, name, sqltype reach here with name still
								// null, so reparse is set.
								if (name == null || sqltype == null && this.length > 0) {
									reparse = true;
								}
								else {
									// Publishes this element as the record key; later WHERE, ORDER
									// BY, key range and key value conversions all read these four
									// enclosing fields.
									FileControlJDBC.this.ridfld = name;
									FileControlJDBC.this.ridfldType = sqltype;
									FileControlJDBC.this.ridfldOffset = offset;
									FileControlJDBC.this.ridfldLength = this.length;
								}
							}
						}			
						else if ("rba".equals(attributeName)){
							if (setKeyValue(value)){
								keyfield = true;
								if (name == null) {
									reparse = true;
								}
								else {
									FileControlJDBC.this.rba = name;
								}
							}
						}								
						else if ("rrn".equals(attributeName)){
							if (setKeyValue(value)){
								keyfield = true;
								if (name == null) {
									reparse = true;
								}
								else {
									FileControlJDBC.this.rrn = name;
								}
							}
						}							
					}
				}
				// An element without its own key attribute still counts as key when its offset
				// lies in [ridfldOffset, ridfldOffset + ridfldLength). Example: a key at offset 10
				// with length 6 marks the elements at offsets 10 through 15. This relies on the
				// key element appearing earlier in the document; before that the length is 0 and
				// the range is empty.
				if (!keyfield) {
					if (offset >= FileControlJDBC.this.ridfldOffset && offset < (FileControlJDBC.this.ridfldOffset+FileControlJDBC.this.ridfldLength)){
						keyfield = true;
					}
				}
				// Second pass, with every attribute known: only values that were actually set
				// overwrite the enclosing key fields, so a missing sqltype or length keeps
				// whatever the enclosing object already held.
				if (reparse) {
					for (i = 0; i < length; i++) {
						attributeName = attributes.getLocalName(i);
						if (attributeName == null || attributeName.length() == 0) {
							attributeName = attributes.getQName(i);
						}
						if (attributeName != null) {
							value = attributes.getValue(i);
							if ("ridfld".equals(attributeName)){
								if (setKeyValue(value)){
									if (name != null) {
										FileControlJDBC.this.ridfld = name;
									}
									if (sqltype != null) {
										FileControlJDBC.this.ridfldType = sqltype;
									}
									// offset defaults to 0, so this test passes unless the
									// document gave a negative offset.
									if (offset >= 0) {
										FileControlJDBC.this.ridfldOffset = offset;
									}
									if (this.length > 0) {
										FileControlJDBC.this.ridfldLength = this.length;
									}
								}
							}
							else if ("rba".equals(attributeName)){
								if (setKeyValue(value)) {
									if (name != null){
										FileControlJDBC.this.rba = name;
									}
								}
							}								
							else if ("rrn".equals(attributeName)){
								if (setKeyValue(value)){
									if (name != null) {
										FileControlJDBC.this.rrn = name;
									}
								}
							}
						}
					}
				}
			}
		}
				
		public boolean isKeyField() {
			return keyfield;
		}
	
		public String getName() {
			return name;
		}
	
		public int getOffset() {
			return offset;
		}
	
		public int getLength() {
			return (this.length);
		}
	
		public int getPictureLength() {
			return pictureLength;
		}
	
		public int getUsage() {
			return usage;
		}
	
		public String getSqlType() {
			return sqltype;
		}
		
		public String getTable() {
			return table;
		}
		
		public int getPlace() {
			return place;
		}		
	
		public int getScale() {
			return scale;
		}
		
		public String toString() {
			return "[ name=" + name
					+ ", table=" + table
					+ ", key?=" + keyfield
					+ ", offset=" + offset
					+ ", length=" + this.length
					+ ", pictureLength=" + pictureLength
					+ ", place=" + place
					+ ", scale=" + scale 
					+ ", sqltype=" + sqltype
					+ ", usage=" + usage			
 + " ] ";
		}
		
		/**
		 * Copies the column named by name from the current row of rs into the buffer slice
		 * starting at offset + offsetIntoData and returns the Java value it read. The branch is
		 * chosen by the first letter of sqltype. A null rs writes a default (a blank, zero, false
		 * or one zero byte) instead; a SQL NULL writes the same defaults, though the returned
		 * value may then be null.
		 */
		public Object moveResultSetToBytes(ResultSet rs, byte[] data, int offsetIntoData) throws SQLException {
			int storeOffset = offset + offsetIntoData;
			if (LogSetup.IS_LOGGING) {
				LogSetup.LOGGER.finer("0: name=" + name
  + ". rs=" + rs
  + ". offsetIntoData=" + offsetIntoData
  + ". offset=" + offset
  + ". storeOffset=" + storeOffset
  + ". usage=" + usage
  + ". length=" + this.length
  + ". pictureLength=" + pictureLength
  + ". place=" + place
  + ". scale=" + scale
  + ". sqltype=" + sqltype
  + ". "
				);
			}
			// The datatype is built over data at storeOffset from this element's usage, length,
			// place, scale and pictureLength; its from* calls below are how every branch except
			// Date hands over the value, and the Date branch writes bytes into data directly.
			IDatatype datatypeColumn = DatatypeGenerator.create(usage,data,storeOffset,this.length,place,scale,pictureLength);
			if (LogSetup.IS_LOGGING){
				LogSetup.LOGGER.finer("1: name=" + name
+ ". datatypeColumn=" + datatypeColumn 
+ ". datatypeColumn.getClass().getName()=" + datatypeColumn.getClass().getName()
+ ". new String(data)=" + new String(data)
+ ". "		
				);
			}
	        // An empty or missing sqltype is replaced by "A", which joins the text branch; the
	        // field itself is changed, so later calls on this element skip this step.
	        if (sqltype == null || sqltype.length() == 0) {
	        	sqltype = "A";
	        }	
			String format;
			char c;
			boolean nibbleFilled;
			int nibbleValue;
			int j, k, partialValue, count, dateStorage;
			String partial;
			Date date;
			Object result;
			int partialLength;
			GregorianCalendar cal;
			BigDecimal result1;
			String resultString;
            // Only the first letter picks the branch; a second letter refines numeric types and
            // any further text forms a date layout.
            switch (sqltype.charAt(0)) {                                    		
	            case 'B':			//	Binary
	        		// Without a result set one zero byte is handed to the datatype and also
	        		// returned.
	        		if (rs == null){
	        			result = new byte[1];
	        			datatypeColumn.fromByteArray((byte[])result);
	        			return result;
	        		}
	                result = rs.getBytes(name);
	                if (result != null) {
	                	datatypeColumn.fromByteArray((byte[])result);
	                }
	                else {
	                	// A SQL NULL also stores one zero byte, but the returned value is null.
	                	datatypeColumn.fromByteArray(new byte[1]);
	                }
	                return result;   
	            case 'L':			//	Boolean
	        		if (rs == null) {
	        			datatypeColumn.fromBoolean(false);
	        			return new Boolean(false);
	        		}
	        		// getBoolean yields false for a SQL NULL, so no separate null test is needed
	        		// here.
	        		result = new Boolean(rs.getBoolean(name));
					datatypeColumn.fromBoolean(((Boolean)result).booleanValue());
					return result;               	 
	            case 'D':              //	Date
        		if (rs == null) {
        			datatypeColumn.fromText(" ");
        			return " ";
        		}                	
	                // A SQL NULL date is written as a single blank through the datatype and
	                // returned as that blank rather than as a Date.
	                date = rs.getDate(name);
	                if (date == null) {
	                	datatypeColumn.fromText(" ");
	                	return " ";
	                }
	                format = null;
	                // The default layout follows the field length: 4, 6, 8 and 14 bytes get MMDD,
	                // YYMMDD, YYYYMMDD and YYYYMMDDHHNNSS. Any text after the 'D' in sqltype
	                // overrides it, and with neither the format is "?", which matches no letter
	                // below and writes nothing.
	                switch (this.length) {
	                    case 4:
	                        format = "MMDD";
	                        break;
	                    case 6:
	                        format = "YYMMDD";
	                        break;
	                    case 8:
	                        format = "YYYYMMDD";
	                        break;
	                    case 14:
	                        format = "YYYYMMDDHHNNSS";
	                        break;
	                }
	                if (sqltype.length() > 1) {
	                    format = sqltype.substring(1);
	                }
	                if (format == null) {
	                    format = "?";
	                }
	                int formatLength = format.length();
	                nibbleFilled = false;
	                nibbleValue = 0;
	                dateStorage = -1;
	                cal = new GregorianCalendar();
	                // The calendar works in the default time zone, so the fields below are the
	                // local date and time of the value read.
	                cal.setTime((java.util.Date)date);
	                // Walks the format as runs of one letter: count is the run length, so "YYYY"
	                // is handled as one step with count 4.
	                for (int i = 0; i < formatLength; i++) {
	                    count = 1;
	                    c = format.charAt(i);
	                    // An '@' followed by a digit from 0 to 8 switches the next run from ASCII
	                    // digits to a binary form: 0 packs nibbles, and 1, 2, 4 and 8 write that
	                    // many little-endian bytes. Digits 3, 5, 6 and 7 match no storage case, so
	                    // nothing is written for that run. A format ending right after '@' or
	                    // '@digit' throws StringIndexOutOfBoundsException.
	                    if (c == '@') {
	                        i++;
	                        c = format.charAt(i);
	                        if (c >= '0' && c <= '8') {
	                            dateStorage = c - '0';
	                            i++;
	                            c = format.charAt(i);
	                        }
	                    }
	                    // Counts how many more times the same letter follows; the run stops at the
	                    // first different character.
	                    for (j = i + 1; j < formatLength; j++) {
	                        if (c != format.charAt(j)) {
	                            break;
	                        }
	                        count++;
	                    }
	                    partialValue = 0;
	                    partial = null;
	                    switch (c) {
	                        case 'Y':
	                        	partialValue = cal.get(Calendar.YEAR);
	                            partial = String.valueOf(partialValue);
	                            break;
	                        case 'C': 
	                        	// Century offset from the 1900s: year 2024 gives 20 - 19 = 1, and
	                        	// 1999 gives 0.
	                        	partialValue = cal.get(Calendar.YEAR) / 100 - 19;
	                            partial = String.valueOf(partialValue);
	                            break;
	                        case 'M':
	                        	// Calendar months start at 0, so one is added to store March as 3.
	                        	partialValue = cal.get(Calendar.MONTH) +1;
	                            partial = String.valueOf(partialValue);
	                            break;
	                        case 'D':
	                        	partialValue = cal.get(Calendar.DATE);
	                        	partial = String.valueOf(partialValue);
	                        	break;
	                        case 'J':
	                        case 'E':
	                        	// J and E both store the day of the year, 1 to 366.
	                        	partialValue = cal.get(Calendar.DAY_OF_YEAR);
	                        	partial = String.valueOf(partialValue);
	                        	break;
	                        case 'H':
	                        	partialValue = cal.get(Calendar.HOUR_OF_DAY);
	                        	partial = String.valueOf(partialValue);
	                        	break;
	                        case 'N':
	                        	partialValue = cal.get(Calendar.MINUTE);
	                        	partial = String.valueOf(partialValue);
	                        	break;
	                        case 'S':
	                        	partialValue = cal.get(Calendar.SECOND);
	                        	partial = String.valueOf(partialValue);
	                        	break;
	                        case 'T':
	                        	// Hundredths of a second from the millisecond part: 456 ms gives
	                        	// 45.
	                        	partialValue = (int) ((date.getTime() % 1000L) / 10);
	                        	partial = String.valueOf(partialValue);
	                        	break;
	                        // A digit in the format is written as that literal digit, repeated for
	                        // a run, in place of a date field.
	                        case '0':
	                        	partialValue = 0;
	                        	partial = "0";
	                        	break;
	                        case '1':
	                        	partialValue = 1;
	                        	partial = "1";
	                        	break;
	                        case '2':
	                        	partialValue = 2;
	                        	partial = "2";
	                        	break;
	                        case '3':
	                        	partialValue = 3;
	                        	partial = "3";
	                        	break;
	                        case '4':
	                        	partialValue = 4;
	                        	partial = "4";
	                        	break;
	                        case '5':
	                        	partialValue = 5;
	                        	partial = "5";
	                        	break;
	                        case '6':
	                        	partialValue = 6;
	                        	partial = "6";
	                        	break;
	                        case '7':
	                        	partialValue = 7;
	                        	partial = "7";
	                        	break;
	                        case '8':
	                        	partialValue = 8;
	                        	partial = "8";
	                        	break;
	                        case '9':
	                        	partialValue = 9;
	                        	partial = "9";    
	                        	break;                                
	                    }                             	                                
	                    // Text form: the number is cut to its last count digits or padded with
	                    // leading zeros. Example: year 2024 under "YY" becomes "24"; month 3 under
	                    // "MM" becomes "03".
	                    if (dateStorage < 0 && partial != null) {
	                        if (partial.length() > count) {
	                            partial = partial.substring(partial.length() - count);
	                        } 
	                        else if (partial.length() < count) {
	                            // The pad source holds 32 zeros, which bounds the padding one run
	                            // can receive.
	                            partial = "00000000000000000000000000000000".substring(0, count - partial.length()) + partial;
	                        }
	                        partialLength = partial.length();
	                        for (k = 0; k < partialLength; k++) {
	                            // storeOffset advances by one byte per character, so successive
	                            // runs land side by side in the buffer.
	                            data[storeOffset++] = (byte)(partial.charAt(k) & 0xFF);
	                        }
	                    } 
	                    else 
	                    {
	                        // Binary forms. dateStorage is reset after every run, so each binary
	                        // run needs its own '@' prefix.
	                        switch (dateStorage) {
	                            case 0:
	                                // Nibble packing pairs two runs: the first value is held, the
	                                // second is shifted in below it, and both go out as one byte.
	                                // Example: "@0M@0D" for March 7 writes 0x37. A held nibble
	                                // with no partner is never written.
	                                if (nibbleFilled) {
	                                    nibbleValue <<= 4;
	                                    nibbleValue |= partialValue;
	                                    data[storeOffset++] = (byte) nibbleValue;
	                                    nibbleValue = 0;
	                                    nibbleFilled = false;
	                                } else {
	                                    nibbleValue = partialValue;
	                                    nibbleFilled = true;
	                                }
	                                break;
	                            case 1:
	                                // One byte holds the low 8 bits only, so values above 255 lose
	                                // their high bits.
	                                data[storeOffset++] = (byte)(partialValue & 0xFF);
	                                break;
	                            // Low byte first: 2024 (0x07E8) is written as E8 then 07.
	                            case 2:
	                                data[storeOffset++] = (byte)(partialValue & 0xFF);
	                                partialValue >>= 8;
	                                data[storeOffset++] = (byte)(partialValue & 0xFF);
	                                partialValue >>= 8;
	                                break;
	                            case 4:
	                                data[storeOffset++] = (byte)(partialValue & 0xFF);
	                                partialValue >>= 8;
	                                data[storeOffset++] = (byte)(partialValue & 0xFF);
	                                partialValue >>= 8;
	                                data[storeOffset++] = (byte)(partialValue & 0xFF);
	                                partialValue >>= 8;
	                                data[storeOffset++] = (byte)(partialValue & 0xFF);
	                                partialValue >>= 8;
	                                break;
	                            // An int has four bytes, so after four shifts a non-negative value
	                            // is 0 and the last four of the eight bytes are zeros.
	                            case 8:
	                                data[storeOffset++] = (byte)(partialValue & 0xFF);
	                                partialValue >>= 8;
	                                data[storeOffset++] = (byte)(partialValue & 0xFF);
	                                partialValue >>= 8;
	                                data[storeOffset++] = (byte)(partialValue & 0xFF);
	                                partialValue >>= 8;
	                                data[storeOffset++] = (byte)(partialValue & 0xFF);
	                                partialValue >>= 8;
	                                data[storeOffset++] = (byte)(partialValue & 0xFF);
	                                partialValue >>= 8;
	                                data[storeOffset++] = (byte)(partialValue & 0xFF);
	                                partialValue >>= 8;
	                                data[storeOffset++] = (byte)(partialValue & 0xFF);
	                                partialValue >>= 8;
	                                data[storeOffset++] = (byte)(partialValue & 0xFF);
	                                partialValue >>= 8;
	                                break;
	                        }
	                    }
	                    // Binary mode lasts for one run; i then skips the remainder of the run,
	                    // with the loop adding the final step.
	                    dateStorage = -1;
	                    i += count - 1;
	                }
	                // The java.sql.Date read is returned, not the bytes written.
	                return date;   
	            case 'N':    
	                // A second letter selects Z and P, 1, 2, B or any other numeric kind, and
	                // every one of those branches returns; a bare "N" falls through to the code
	                // after this switch.
	                if (sqltype.length() > 1) {
	                    switch (sqltype.charAt(1)) {
	                        case 'Z':
	                        case 'P':	
		                		if (rs == null) {
		                			datatypeColumn.fromInt(0);
		                			return new Integer(0);
		                		}                     	
		                    	
	                        	// BigDecimal keeps the column's scale; its text goes to the
	                        	// datatype and is also the value returned.
	                        	result1 = rs.getBigDecimal(name);
	                        	if (result1 != null) {
	                        		resultString = result1.toString();
	                        		datatypeColumn.fromText(resultString);
	                        		result = resultString;
	                        		if (LogSetup.IS_LOGGING) {
	                        			LogSetup.LOGGER.finer("case NZ or NP: name=" + name
	                        					+ ". datatypeColumn.getClass().getName()=" + datatypeColumn.getClass().getName()
	                        					+ ". decimalString=" + resultString                        					                        					
	                        				+ ". "
	                        			);
	                        		}
	                        	}
	                        	else {
	                        		// A SQL NULL decimal writes zero and returns an Integer 0
	                        		// instead of text.
	                        		datatypeColumn.fromInt(0);
	                        		result = new Integer(0);
	                        	}
	                        	return result;
	                        case '1':	
		                		if (rs == null) {
		                			datatypeColumn.fromFloat((float)0);
		                			return new Float(0);
		                		}                     	
	                        	                    	
	                        	result = new Float(rs.getFloat(name));
	                        	datatypeColumn.fromFloat(((Float)result).floatValue());                  		
	                        	return result;                        		
	                        case '2':	
		                		if (rs == null) {
		                			datatypeColumn.fromDouble((double)0);
		                			return new Double(0);
		                		}                     	
		                    	
	                        	result = new Double(rs.getDouble(name));
	                        	datatypeColumn.fromDouble(((Double)result).doubleValue());               			
	                        	return result;                    		
	                        case 'B':	
	                        	// For binary numbers the field length picks the JDBC getter: 1, 2,
	                        	// 4 and 8 bytes read a byte, short, int and long, and other
	                        	// lengths go through BigDecimal. Every path hands the value to the
	                        	// datatype as text. Listing default first does not change which
	                        	// case is matched.
	                        	switch (this.length){
		                        	default:
		                        		if (rs == null) {
		                        			datatypeColumn.fromInt(0);
		                        			return new Integer(0);
		                        		}
		                        		result1 = rs.getBigDecimal(name);
		                        		if (result1 != null) {
		                        			resultString = result1.toString();
		                        			datatypeColumn.fromText(resultString);		                        			
		                        			result = resultString;
		                        		}
		                        		else {
		                        			//	null result.  Assume default value
		                        			datatypeColumn.fromInt(0);
		                        			result = new Integer(0);
		                        		}
		                        		return result;
		                        	case 1:
		                        		if(rs == null) {
		                        			result = new Byte((byte)0);
		                        		}
		                        		else {
		                        			result = new Byte(rs.getByte(name));
		                        		}
		                        		datatypeColumn.fromText(String.valueOf(((Byte)result).toString()));
		                        		return result;
		                        	case 2:
		                        		if(rs == null) {
		                        			result = new Short((short)0);
		                        		}
		                        		else {
		                        			result = new Short(rs.getShort(name));
		                        		}
		                        		datatypeColumn.fromText(String.valueOf(((Short)result).toString()));	
		                        		return result;		                        		
		                        	case 4:
		                        		if(rs == null) {
		                        			result = new Integer(0);
		                        		}
		                        		else {
		                        			result = new Integer(rs.getInt(name));
		                        		}
		                        		datatypeColumn.fromText(String.valueOf(((Integer)result).toString()));
		                        		if (LogSetup.IS_LOGGING) {
		                        			LogSetup.LOGGER.finer("case NB length 4: name=" + name
		                        					+ ". datatypeColumn.getClass().getName()=" + datatypeColumn.getClass().getName()
		                        					+ ". result=" + result
		                        					+ ". resultStr=" + result
		                        					+ ". " + ((Binary)datatypeColumn).toString()
		                        				+ ". "
		                        			);
		                        		}		                        		
		                        		return result;		                        		
		                        	case 8:	
		                        		if(rs == null) {
		                        			result = new Long(0L);
		                        		}
		                        		else {
		                        			result = new Long(rs.getLong(name));
		                        		}
		                        		datatypeColumn.fromText(String.valueOf(((Long)result).toString()));
		                        		return result;
	                        	}
	                        // Unlisted second letters are read as BigDecimal, exactly like a bare
	                        // "N".
	                        default:
		                		if (rs == null) {
		                			datatypeColumn.fromInt(0);
		                			return new Integer(0);
		                		}
		                		result1 = rs.getBigDecimal(name);
		                		if (result1 != null) {
		                			resultString = result1.toString();
		                			datatypeColumn.fromText(resultString);		                			
		                			result = resultString;
		                		}
		                		else {
			                		//	null result.  Assume default value
			                		datatypeColumn.fromInt(0);
			                		result = new Integer(0);
		                		}
		                		return result;
	                    }                    	
	                }      		                
	        		// A bare "N" is read as BigDecimal text, with zero for no result set or a SQL
	        		// NULL.
	        		if (rs == null) {
	        			datatypeColumn.fromInt(0);
	        			return new Integer(0);
	        		}
	        		result1 = rs.getBigDecimal(name);
	        		if (result1 != null) {
	        			resultString = result1.toString();
	        			datatypeColumn.fromText(resultString);		        			
	        			result = resultString;
	        		}   
	        		else{
		        		//	null result.  Assume default value
		        		datatypeColumn.fromInt(0);
		        		result = new Integer(0);
	        		}
	                return result;
	            case 'A':
	            case 'C':
	            case 'S':
	        		// Text branch: a blank is written when there is no result set.
	        		if (rs == null) {
		        		datatypeColumn.fromText(" ");
		        		return " ";
	        		}
	                result = rs.getString(name);
	                // A SQL NULL string writes a blank but returns null.
	                if (result != null) {
	                	datatypeColumn.fromText((String)result);
	                }
	                else {
	                	datatypeColumn.fromText(" ");
	                }
	                if (LogSetup.IS_LOGGING) {
	                	LogSetup.LOGGER.finer("case S: result=" + result
	                		+ ". "
	                	);
	                }
	                return result;
	            // Any letter not listed above is treated as text, the same way as A, C and S.
	            default:             
	                // text
	        		if (rs == null) {
		        		datatypeColumn.fromText(" ");
		        		return " ";
	        		}
	                result = rs.getString(name);
	                if (result == null) {
	                	datatypeColumn.fromText(" ");
	                }
	                else{
	                	resultString = (String)result;
	                	datatypeColumn.fromText(resultString);
	                	result = resultString;
	                }
	                return result;	                
	        }
		}
		
		/**
		 * Reverse of moveResultSetToBytes: reads this element's slice of data through a datatype
		 * and returns the Java value to bind as a statement parameter, with the kind of value
		 * chosen by sqltype the same way. Only the Date branch decodes bytes itself; every other
		 * branch uses the datatype's to* calls. The private write and rewrite call this once per
		 * column.
		 */
		public Object fetchBytes(byte[] data, int offsetIntoData) throws SQLException {
			int storeOffset = offset + offsetIntoData;

        	IDatatype datatypeColumn = DatatypeGenerator.create(usage,data,storeOffset,this.length,place,scale,pictureLength);
        	Object result;
			if (LogSetup.IS_LOGGING) {
				LogSetup.LOGGER.finer("0: offsetIntoData=" + offsetIntoData
+ ". offset=" + offset
+ ". name=" + name
+ ". usage=" + usage 
+ ". length=" + this.length
+ ". pictureLength=" + pictureLength
+ ". place=" + place
+ ". scale=" + scale
+ ". sqltype=" + sqltype
+ ". datatypeColumn.getClass().getName()=" + datatypeColumn.getClass().getName()
+ ". datatypeColumn.toText()=" + datatypeColumn.toText()		
+ ". "		
				);
			}			
	        // Same "A" default as moveResultSetToBytes, also stored in the field.
	        if (sqltype == null || sqltype.length() == 0) {
	        	sqltype = "A";
	        }
            switch (sqltype.charAt(0)) {                                    		
            case 'A':
            case 'C':
            case 'S':
            	if (LogSetup.IS_LOGGING) {
            		LogSetup.LOGGER.finer("case S: datatypeColumn.toText()=" + datatypeColumn.toText()
            			+ ". offsetIntoData=" + offsetIntoData
            			+ ". offset=" + offset
            			+ ". usage=" + usage
            			+ ". length=" + length
            			+ ". place=" + place
            			+ ". scale=" + scale
            			+ ". sqltype=" + sqltype  
            			+ ". "
            		);
            	}
            	result = datatypeColumn.toText();
            	break;
            case 'B':			//	Binary
        		// Binary and Boolean return directly, skipping the shared return at the end.
        		result = datatypeColumn.toByteArray();
        		return result;      
            case 'L':			//	Boolean
				result = new Boolean(datatypeColumn.toBoolean());
				return result;               	 
            case 'D':              //	Date
				int century = 0;
				int year = 0;
				int month = 0;
				int date = 0;
				int hour = 0;
				int minute = 0;
				int second = 0;
				int nano = 0;
				int yearCount = 0;
                String format = null;
                boolean dateSet;
                boolean timeSet;
                boolean timestampSet;
                long value;
                int count;
                int i,c,j;
                // Same length-based layouts and sqltype override as moveResultSetToBytes, so a
                // field read with one method is decoded by the other.
                switch (this.length) {
                    case 4:
                        format = "MMDD";
                        break;
                    case 6:
                        format = "YYMMDD";
                        break;
                    case 8:
                        format = "YYYYMMDD";
                        break;
                    case 14:
                        format = "YYYYMMDDHHNNSS";
                        break;
                }
                if (sqltype.length() > 1) {
                    format = sqltype.substring(1);
                }
                if (format == null) {
                    format = "?";
                }
                int formatLength = format.length();
                int dateStorage = -1;
                // dateBytes is the slice as the datatype returns it; load walks it run by run in
                // step with the format, the mirror of the writing loop in moveResultSetToBytes.
                byte[] dateBytes = datatypeColumn.toByteArray();
                int load = 0;
                for (i = 0; i < formatLength; i++) {
                    count = 1;
                    c = format.charAt(i);
                    if (c == '@') {
                        i++;
                        c = format.charAt(i);
                        if (c >= '0' && c <= '8') {
                            dateStorage = c - '0';
                            i++;
                            c = format.charAt(i);
                        }
                    }
                    for (j = i + 1; j < formatLength; j++) {
                        if (c != format.charAt(j)) {
                            break;
                        }
                        count++;
                    }
                    value = 0;
                    // Text runs read count ASCII digits: "2024" gives ((2*10+0)*10+2)*10+4 = 2024.
                    // The default label shares the code of case 0, so a plain run with dateStorage
                    // -1 and unlisted storage codes both use this text form.
                    switch (dateStorage) {
                    	default:
                        case 0:
                            for (int ascii = 0; ascii < count; ascii++) {
                                value *= 10;
                                value += dateBytes[load++] - 0x30;
                            }
                            break;
                        case 1:
                            value = dateBytes[load++];
                            break;
                        case 2:
                            // Java evaluates operands left to right, so the first load++ reads the
                            // low byte: E8 07 rebuilds 0x07E8 = 2024.
                            value = (dateBytes[load++] & 0xFF) | (dateBytes[load++] & 0xFF) << 8;
                            break;
                        case 4:
                            value = (dateBytes[load++] & 0xFFL) | (dateBytes[load++] & 0xFFL) << 8
                                    | (dateBytes[load++] & 0xFFL) << 16 | (dateBytes[load++] & 0xFFL) << 24;
                            break;
                        case 8:
                            value = (dateBytes[load++] & 0xFFL) | (dateBytes[load++] & 0xFFL) << 8
                                    | (dateBytes[load++] & 0xFFL) << 16 | (dateBytes[load++] & 0xFFL) << 24
                                    | (dateBytes[load++] & 0xFFL) << 32 | (dateBytes[load++] & 0xFFL) << 40
                                    | (dateBytes[load++] & 0xFFL) << 48 | (dateBytes[load++] & 0xFFL) << 56;
                            break;
                    }
                    switch (c) {
                        case 'Y':
                        	yearCount = count;
                        	year = (int)value;
                            break;
                        case 'C': 
                        	// A one-digit century counts from 19, so 1 gives 20; two digits are
                        	// taken as the century itself.
                        	if (count == 1) {
                        		century = ((int)value) + 19;
                        	}
                        	else if (count == 2) {
                        		century = (int) value;
                        	}
                            break;
                        case 'M':
                        	// Converted back to the zero-based Calendar month.
                        	month = ((int)value) - 1;
                            break;
                        case 'D':
                        	date = (int)value;
                        	break;
                        case 'H':
                        	hour = (int)value;
                        	break;
                        case 'N':
                        	minute = (int)value;
                        	break;
                        case 'S':
                        	second = (int)value;
                        	break;
                        case 'T':
                        	// A nonzero value here is enough to make the result a Timestamp even
                        	// when no date or time fields were read.
                        	nano = ((int)value) *10;
                        	break;
                    }                                
                	dateStorage = -1;
                    i += count - 1;
                }
				// The year is turned into years since 1900 and 1900 is added back at g.set. With
				// century 20 and a two-digit year 24: 24 + 2000 - 1900 = 124, then 2024. Without a
				// century a two-digit year stays as read, so "24" becomes 1924; four-digit years
				// end up as read.
				if (century != 0) {
					if (yearCount == 2) {
						year = year + (century * 100) - 1900;  
					}
					else if (yearCount == 4) {
						year = year - 1900;
					}
				}
				else if (yearCount == 2) {
					//	Leave year as is
				}
				else if (yearCount == 4) {
					year = year - 1900;
				}
				
				// The Java type follows what the format supplied: date plus time, or nonzero
				// hundredths, gives a Timestamp; time alone gives a Time; anything else, including
				// all zeros, gives a Date.
				timeSet = hour != 0 || minute != 0 || second != 0;
				dateSet = year != 0 || month != 0 || date != 0;
				timestampSet = ((timeSet && dateSet) || nano != 0);
				
				// Every field is set, so nothing of the current time leaks in; the calendar is
				// lenient by default, so a day of 0 rolls back to the last day of the previous
				// month.
				GregorianCalendar g = new GregorianCalendar();
				g.set(Calendar.YEAR,year + 1900);
				g.set(Calendar.MONTH, month);
				g.set(Calendar.DAY_OF_MONTH, date);
				g.set(Calendar.HOUR_OF_DAY, hour);
				g.set(Calendar.MINUTE, minute);
				g.set(Calendar.SECOND, second);
				g.set(Calendar.MILLISECOND, nano/1000);
					
				// The same millisecond value feeds whichever of the three java.sql types is
				// chosen.
				long millis = g.getTimeInMillis();
				if (timestampSet) {					
					result = new Timestamp(millis);
				}
				else if (timeSet){
					result = new Time(millis);
				} 
				else {
					result = new Date(millis);	                                        		
				}			
                return result;
            case 'N':
				Double d;
                Float f;
                Variable num3;
                // Same numeric split as moveResultSetToBytes; Z, P and unlisted letters give a
                // BigDecimal taken from the datatype.
                if (sqltype.length() > 1) {
                    switch (sqltype.charAt(1)) {
                        case 'Z':
                        case 'P':
                        	num3 = (Variable)datatypeColumn;
                    		if (LogSetup.IS_LOGGING) {
                    			LogSetup.LOGGER.finer("case NZ or NP: " 
                    			+ " num3.toDebugString2()="	+ num3.toDebugString2()
                    			+ ". sqltype=" + sqltype
                    			+ ". "                    			
                    			);	            		
                    		}                       		                   
                        	result = datatypeColumn.toBigDecimal();
                        	break;
                        case '2':
                        	d = new Double(datatypeColumn.toDouble());
                        	result = d;
                        	break;
                        case '1':
                        	f = new Float(datatypeColumn.toFloat());        	
                        	result = f;
                        	break;
                        case 'B':                    
                        	// The field length picks the boxed width for binary numbers: 1, 2, 4
                        	// and 8 bytes give Byte, Short, Integer and Long, and other lengths a
                        	// BigDecimal.
                        	switch (this.length){
                        		default:                        		
                        			result = datatypeColumn.toBigDecimal();
                        			break;
                        		case 1:
                        			result = new Byte(datatypeColumn.toByte());                            					                        			
                        			break;
                        		case 2:	
                        			result = new Short(datatypeColumn.toShort());                            					                        			
                        			break;	                        		
                        		case 4:
                        			result = new Integer(datatypeColumn.toInt());                            					                        			
                        			break;
                        		case 8:
                        			result = new Long(datatypeColumn.toLong());                            					                        			
                        			break;  
                        	}
                        	break; 
                        default:
                        	result = datatypeColumn.toBigDecimal();
                        	break;                        
                    }
                }           
                else {
                	// A bare "N" also yields a BigDecimal.
                	result = datatypeColumn.toBigDecimal();
                }
                break;	            	
	            default: 
	                // text
	                result = datatypeColumn.toText();  
                break;
            }
			return result;				
		}
	}
	
	/**
	 * Column and Group add nothing to XfdElement; the subclass only decides which per-table map,
	 * xfdsColumns or xfdsGroups, the element is stored in.
	 */
	class Column extends XfdElement {
		private static final long serialVersionUID = 1L;

		public Column(Attributes attributes) {
			super(attributes);
		}
	}

	class Group extends XfdElement {
		private static final long serialVersionUID = 1L;

		public Group(Attributes attributes) {
			super(attributes);
		}
	}	

	/**
	 * Columns per table name, each list kept in ascending offset order by declareColumn; that
	 * order is both the SELECT column order and the parameter order of INSERT and UPDATE. The
	 * key-building methods look only at the first list the enumeration returns, so with several
	 * tables, which one supplies key columns follows the Hashtable's iteration order.
	 */
	private Hashtable<String,Vector<Column>> xfdsColumns = new Hashtable<String,Vector<Column>>();
	/**
	 * Groups per table name, filled by declareGroup in the same offset order as the columns.
	 */
	private HashMap<String, Vector<Group>> xfdsGroups = new HashMap<String, Vector<Group>>();
	/**
	 * Open browses by request id; a null id is stored and looked up as "0" through normalizeReqid.
	 */
	private Hashtable<String,BrowseRequest> browseRequests = new Hashtable<String,BrowseRequest>();


    /**
     * State of one browse. resultSets, tableNames and statements are parallel arrays with one
     * entry per table opened by startbr; the start key and options let the public readBrowse fill
     * in the arguments a caller leaves out.
     */
    class BrowseRequest {
    	ResultSet[] resultSets;
    	String[] tableNames;
    	/**
    	 * Key values of the last row read, one slot per key column in offset order and ended by
    	 * the first null; startBr stores only the start key in slot 0.
    	 */
    	Object[] keyValue = new Object[256];
    	Statement[] statements; 
    	
    	IDatatype keyField;
    	int keyLength;
    	boolean generic;
    	String sysId;
    	int compareMode;
    	int keyMode;
    	/**
    	 * Starts at -1 and counts down by one for each row read; at -1 or on reaching 0 a new
    	 * COUNT query reloads it. The public readBrowse reports a duplicate unless it is 1.
    	 * Example with three rows sharing a key: the first read stores 3, the next two count down
    	 * to 2 and 1, so dupcheck reads true, true, false.
    	 */
    	int duplicateCount;
    	int maxDuplicateCount;
    }

    /**
     * First error the parser reported; error and fatalError only store it, and the constructor
     * throws it after parse returns, so a document with recoverable errors still fails
     * construction.
     */
    private transient SAXParseException saxParseException;
    /**
     * Next token number to hand out; each token read in mode 4 stores its WHERE clause in tokens
     * and its first key value in tokensKeyValue under this number, and then the counter is
     * incremented.
     */
    private int tokenValue;
    /**
     * WHERE clause of the latest read or browse read in mode 4; rewrite falls back to it when no
     * token is given or the token is unknown, and startBr clears it.
     */
    private String readUpdateWhere;
    /**
     * Parameter values for readUpdateWhere in binding order, ended by the first null slot; rewrite
     * copies them up to that null.
     */
    private Object[] readUpdateWhereKeyValue = new Object[256];
    private IDatatype readUpdateKeyField;
    private int readUpdateKeyLength;
    private Hashtable<Integer,String> tokens = new Hashtable<Integer,String>();
    private Hashtable<Integer,Object> tokensKeyValue = new Hashtable<Integer,Object>();
    private Object successWithoutKey = new Object();

    /**
     * Replaced by the constructor argument only after a successful parse.
     */
    private String sqlConnectionName = DEFAULT_SQL_CONNECTION_NAME;
	/**
	 * Default names of the key columns, overridden by key attributes on column elements or by
	 * ridfld, rba and rrn elements in the description.
	 */
	private String ridfld = "ridfld";
	private String rba = "rba";
    private String rrn = "rrn";
    /**
     * Turned on for the whole object when a key attribute value starts with D or d; it enables the
     * COUNT queries that set dupcheck in read and readBrowse.
     */
    private boolean checkForDuplicates;
	/**
	 * Type code, byte offset and length of the key, copied from the key element; offset and length
	 * bound the range used to find key columns and to mark elements as key fields.
	 */
	private String ridfldType=null;
    private int ridfldOffset=0;
    private int ridfldLength=0;
    /**
     * Direction of the last browse read on this object, shared by every open browse; readNext and
     * readPrev restart the browse when it changes.
     */
    private boolean readForward=true;

	/**
	 * Name of the first key column, set as a side effect of makeSqlKeyColumnNames and read by the
	 * high-value lookup in startbr.
	 */
	private String firstSubKey = null;
	
	/**
	 * Converts a key datatype into the Java object bound as the key parameter, chosen by
	 * ridfldType the way fetchBytes chooses by sqltype, with ridfldLength picking the width for
	 * "NB". Example: ridfldType "NB" with length 4 gives an Integer from toInt. A missing type is
	 * replaced by "A" and the replacement is kept.
	 */
	private Object ridfldValue(IDatatype datatypeColumn) {
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("0 datatypeColumn=" + datatypeColumn
			+ ". ridfldType=" + ridfldType
			+ ". "
			);
		}
		if (ridfldType == null || ridfldType.length() == 0) {
			ridfldType = "A";
		}
		// Text is the default: A, C, S and any unlisted letter give the key's text form.
		switch (ridfldType.charAt(0)) {
			case 'A':
			case 'C':
			case 'S': 
			default:
				return datatypeColumn.toText();
			case 'B':
				return datatypeColumn.toByteArray();
			case 'L':
				return new Boolean(datatypeColumn.toBoolean());
			case 'N':
				// A bare "N" and the P, Z and unlisted second letters all give a BigDecimal.
				if (ridfldType.length() > 1) {
					switch (ridfldType.charAt(1)) {
						case 'B':
							switch (ridfldLength) {
								case 1:
									return new Byte(datatypeColumn.toByte());
								case 2:
									return new Short(datatypeColumn.toShort());
								case 4:
									return new Integer(datatypeColumn.toInt());
								case 8:
									return new Long(datatypeColumn.toLong());
								default:
									return datatypeColumn.toBigDecimal();
							}
						case '1':
							return new Float(datatypeColumn.toFloat());
						case '2':
							return new Double(datatypeColumn.toDouble());
						case 'P':
						case 'Z':
						default:
							return datatypeColumn.toBigDecimal();                		
					}
				}
				return datatypeColumn.toBigDecimal();
		}
	}

	/**
	 * Same as the two-argument form with the default connection name; the log line runs only after
	 * the parse has succeeded.
	 */
	public FileControlJDBC(InputStream is) throws FactoryConfigurationError, ParserConfigurationException, SAXException, IOException {
		this(is,DEFAULT_SQL_CONNECTION_NAME);
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("constructor: "
			+ "FileControlJDBC(InputStream is). "
			);
		}
	}	
	
	/**
	 * Parses the description from is, filling the column lists and key fields through the SAX
	 * callbacks on this object, and then records the connection name.
	 */
	public FileControlJDBC(InputStream is, String sqlConnectionName) throws FactoryConfigurationError, ParserConfigurationException, SAXException, IOException {
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("constructor: "
			+ "FileControlJDBC(InputStream is,String sqlConnectionName). "
			);
		}				
		// Only the local parameter changes here; the field receives it after parsing.
		if (sqlConnectionName == null) {
			sqlConnectionName = DEFAULT_SQL_CONNECTION_NAME;
		}
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setValidating(false);
		// External entities are switched off where the parser supports it; a parser that rejects
		// these features keeps its own defaults and parsing goes on.
		try {
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (ParserConfigurationException | SAXException featureException) {
			//	Parser does not support these features; keep its defaults
		}
		// A non-validating parser from the factory; the SAX callbacks below are what record each
		// column, group and key element.
		SAXParser sp = spf.newSAXParser();		
		this.saxParseException = null;
		sp.parse(is, this); 
		// The stored error is cleared before it is thrown, so the object is not left holding it.
		if (this.saxParseException != null) {
			SAXParseException backup = this.saxParseException;
			this.saxParseException = null;
			throw backup;
		}
		// Set only when parsing succeeded; a failed parse throws before reaching here.
		this.sqlConnectionName = sqlConnectionName;
	}

	/**
	 * Looks up the named connection in the environment; both a null connection and a SQLException
	 * become an IOERR TransactionException, so callers never receive null.
	 */
	private Connection getSqlConnection(TransactionEnvironment env) {
		try {
			if (LogSetup.IS_LOGGING){
				LogSetup.LOGGER.finer("Hello");
			}
			Connection con = env.getSqlConnection(this.sqlConnectionName);
			if (con == null) {
				throw new TransactionException("Could not obtain SQL connection '" + this.sqlConnectionName +"'",TransactionException.IOERR);
			}		
			return con;
		}
		catch (SQLException e) {
			throw new TransactionException(e,"Could not obtain SQL connection '"+this.sqlConnectionName +"'",TransactionException.IOERR);
		}
	}

	/**
	 * Builds the WHERE text for a key in one of two shapes, which the executors tell apart by the
	 * first character: text starting with a space holds '?' placeholders to bind, while any other
	 * text is complete SQL with the value inlined. keyMode 1 and 2 compare the rba or rrn column
	 * with the key's long value inline; a generic key gives an inline LIKE prefix; a group key
	 * gets placeholders from makeSqlWhere; anything else gives " ridfld <op> ?".
	 */
	private String where(Connection con,IDatatype keyField, int keyLength, boolean generic, int keyMode, int compareMode) {
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("0. keyField=" + keyField
				+ ". keyField.getType()=" + keyField.getType()
				+ ". keyField.getClass().getName()=" + keyField.getClass().getName()
				+ ". ridfldType=" + ridfldType
				+ ". keyLength=" + keyLength
				+ ". generic=" + generic
				+ ". keyMode=" + keyMode
				+ ". compareMode=" + compareMode
				+ ". ridfld=" + ridfld		
				+ ". "
			);
		}
		String whereClause = null;
		// generic wins over compareMode: a generic key is always matched with LIKE.
		String compareText = " = ";
		if (generic) {
			compareText = "LIKE";
		}
		else {                                                  
			// compareMode -2, -1, 0, 1 and 2 map to <, <=, =, >= and >; any other value compares
			// for equality.
			switch (compareMode) {
				default:
				case 0:
					compareText = " = ";
					break;
				case -2:
					compareText = " < ";
					break;                            
				case -1:
					compareText = " <= ";
					break;
				case 1:
					compareText = " >= ";
					break;
				case 2:
					compareText = " > ";
					break;                            
			}                                               
		}
		// The trimmed operator is what makeSqlWhere uses to decide between its equality form and
		// its range form.
		String comparator = compareText.trim();
		String keyText;        
		// keyMode 1 and 2 inline the key as a number, e.g. "rba >= 4096", so no parameter is bound
		// for them later.
		switch (keyMode) {
			case 1: 
				return rba + compareText + String.valueOf(keyField.toLong());
			case 2: 
				return rrn + compareText + String.valueOf(keyField.toLong());
			default: 
				keyText = keyField.toText();
				// A non-negative keyLength shorter than the key text cuts it to that prefix: key
				// "ABCDEF" with keyLength 3 searches for "ABC". keyLength 0 leaves an empty
				// prefix, which a generic LIKE matches against every row.
				if (keyLength >= 0 && keyLength < keyText.length()) {
					keyText = keyText.substring(0, keyLength);
				}
				if (generic) {                    
					// The escape string comes from the driver's metadata; with no connection or a
					// SQLException it stays null and no escaping is added.
					DatabaseMetaData metaData = null;
					String searchStringEscape = null;
					try {
						if (con != null) {
							metaData = con.getMetaData();
							if (metaData != null) {
								searchStringEscape = metaData.getSearchStringEscape();
							}
						}
					} 
					catch (SQLException e) {
						if (LogSetup.IS_LOGGING) {
							LogSetup.LOGGER.finer("catch (SQLException e). "
							);
						}
					}
					
					int lengthOfKeyText = keyText.length();
					StringBuffer result = new StringBuffer(lengthOfKeyText);
					// Only a one-character escape string gives an escape character to compare
					// with; otherwise escapeChar is 0 and never matches.
					char escapeChar = (searchStringEscape != null && searchStringEscape.length() == 1) ? searchStringEscape.charAt(0) : 0;
					char c;
					for (int i = 0; i < lengthOfKeyText; i ++) { 
						c = keyText.charAt(i);
						// Underscore and percent are LIKE wildcards, so they get the escape string
						// in front of them; without an escape string they stay wildcards. Example
						// with escape "\": key "A_B" becomes "A\_B".
						switch (c) {
							case '_':      
							case '%':
								if (searchStringEscape != null) {
									result.append(searchStringEscape);
								}
								result.append(c);
								break;
							case '\'':
								//	Double the quote so the key stays inside the SQL literal
								result.append("''");
								break;
							default:     
								if (escapeChar != 0 && c == escapeChar) {
									//	The escape character itself must be escaped to match literally
									result.append(searchStringEscape);
								}
								result.append(c);
								break;
						}
					}
					keyText = result.toString();            
					// The trailing % makes this a prefix match on the ridfld column, and the value
					// is inlined rather than bound.
					return ridfld + " LIKE '" + keyText + "%'";
				}
				// Only a ridfldType of exactly "B" with a Variable key counts as a group key; its
				// WHERE text names every key column.
				if ("B".equals(ridfldType) && keyField instanceof Variable) {
					whereClause = makeSqlWhere(comparator);
					return whereClause;					
				}
				else {
					// The leading space marks the placeholder form that read, delete and startbr
					// bind with ridfldValue.
					return " " + ridfld + compareText + "?";
				}
		}
	}   
	
	/**
	 * Joins with ", " the names of the columns whose offset lies in [ridfldOffset, ridfldOffset +
	 * ridfldLength), in offset order, and records the first in firstSubKey. Example: a key at 0
	 * with length 10 over columns A at 0, B at 4 and C at 10 gives "A, B".
	 */
	private String makeSqlKeyColumnNames() {
    	if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("Hello. "                 
			);
		}
    	int lowOffset;
    	int highOffset;
    	lowOffset = 0;
		highOffset = lowOffset+ridfldOffset+ridfldLength;

		StringBuffer sbuf = new StringBuffer(); 
    	Column col;		
		int numOfColumns = 0;
		Enumeration<Vector<Column>> e = xfdsColumns.elements();
		// Only the first column list from the enumeration is examined; with no columns at all
		// nextElement throws NoSuchElementException.
		Vector<Column> columns = e.nextElement();		
		for (int i = 0; i < columns.size(); i++) {
			col = columns.get(i);
			if (col.getOffset() >= ridfldOffset &&  col.getOffset() < highOffset) {
				numOfColumns++;
				if (numOfColumns > 1) {
					sbuf.append(", ");
				}				
				if (numOfColumns == 1) {
					firstSubKey = col.getName();
				}
				sbuf.append(col.getName());	
			}
		} 
		return sbuf.toString();
	}	
	
	/**
	 * Lists the same key columns as ORDER BY items; a negative compareMode appends DESC to each,
	 * e.g. "A DESC, B DESC", so < and <= browses walk the keys from high to low.
	 */
	private String makeSqlOrderBy(int compareMode) {
    	if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("compareMode=" + compareMode
			+ ". "                 
			);
		}
    	int lowOffset;
    	int highOffset;
    	lowOffset = 0;
		highOffset = lowOffset+ridfldOffset+ridfldLength;

		StringBuffer sbuf = new StringBuffer(); 
    	Column col;		
		int numOfColumns = 0;
		Enumeration<Vector<Column>> e = xfdsColumns.elements();
		Vector<Column> columns = e.nextElement();		
		for (int i = 0; i < columns.size(); i++) {
			col = columns.get(i);
			if (col.getOffset() >= ridfldOffset &&  col.getOffset() < highOffset) {
				numOfColumns++;
				if (numOfColumns > 1) {
					sbuf.append(", ");
				}				
				sbuf.append(col.getName());	
				if (compareMode < 0) {
					sbuf.append(" DESC");
				}
			}
		} 
		return sbuf.toString();
	}
	
	/**
	 * Equality on every key column joined by AND, starting with a space so executors treat it as
	 * the placeholder form, e.g. " A = ?  AND B = ? ". Parameters must be bound in column offset
	 * order.
	 */
	private String makeSqlWhereEQ() {
    	int lowOffset;
    	int highOffset;
    	lowOffset = 0;
		highOffset = lowOffset+ridfldOffset+ridfldLength;

		StringBuffer sbuf = new StringBuffer(" "); 
    	Column col;		
		int numOfColumns = 0;
		Enumeration<Vector<Column>> e = xfdsColumns.elements();
		Vector<Column> columns = e.nextElement();		
		for (int i = 0; i < columns.size(); i++) {
			col = columns.get(i);
			if (col.getOffset() >= ridfldOffset &&  col.getOffset() < highOffset) {
				numOfColumns++;
				if (numOfColumns > 1) {
					sbuf.append(" AND ");
				}
				sbuf.append(col.getName()).append(" = ? ");			
			}
		} 
		String str = sbuf.toString();

		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("1. str=" + str
				+ ". ridfldType=" + ridfldType			
				+ ". ridfld=" + ridfld			
				+ ". ridfldOffset=" + ridfldOffset
				+ ". highOffset=" + highOffset			
	        + ". "			
			);
		}     
		return str;		
	}

	/**
	 * Builds a comparison in key order over the key columns of a group key. For columns A, B, C
	 * and >= it gives (A = ? AND B = ? AND C >= ?) OR (A = ? AND B > ?) OR (A > ?). Term i takes
	 * the first n - i columns, so n columns need n + (n-1) + ... + 1 parameters, bound in that
	 * order by startbr.
	 */
	private String makeSqlWhere(String comparator) {
    	
		if ("=".equals(comparator)){
			return makeSqlWhereEQ();
		}
    	
    	int lowOffset;
    	int highOffset;
    	lowOffset = 0;
		highOffset = lowOffset+ridfldOffset+ridfldLength;
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("1. "
				+ ". ridfldType=" + ridfldType
				+ ". comparator=" + comparator
				+ ". ridfld=" + ridfld			
				+ ". ridfldOffset=" + ridfldOffset
				+ ". highOffset=" + highOffset
				+ ". "
			);
		}
		StringBuffer sbuf = new StringBuffer(" "); 
    	Column col;		
    	ArrayList<Column> cols = new ArrayList<Column>();
		Enumeration<Vector<Column>> e = xfdsColumns.elements();
		Vector<Column> columns = e.nextElement();		
		for (int i = 0; i < columns.size(); i++) {
			col = columns.get(i);
			if (col.getOffset() >= ridfldOffset &&  col.getOffset() < highOffset) {
				cols.add(col);
			}
		}
		// Only the first term uses the full comparator; later terms use its first character, so >=
		// and <= become > and < there.
		char comparator1 = comparator.charAt(0);
		for (int i = 0; i < cols.size(); i++) {
			if (i != 0) sbuf.append(" OR ");
			for (int j = 0; j < cols.size() - i; j++) {				
				if (j == 0) {
					sbuf.append('(');
				}
				else {
					sbuf.append(" AND ");
				}
				col = cols.get(j);
				if (j == (cols.size() - i) - 1) {
					if (i == 0) {
						sbuf.append(col.getName()).append(" ").append(comparator).append(" ? ").append(')');						
					}
					else {
						sbuf.append(col.getName()).append(" ").append(comparator1).append(" ? ").append(')');
					}
				}
				else {
					sbuf.append(col.getName()).append(" = ? ");
				}
			}
		} 
		return sbuf.toString();
	}

	/**
	 * Opens a browse under reqId: builds the WHERE clause and ORDER BY from the key, closes any
	 * browse already open under the same id, runs the queries through startbr and stores the
	 * request with its start key and options. An empty result raises NOTFND from startbr, and then
	 * no new request is stored.
	 */
	public void startBr(TransactionEnvironment env, IDatatype keyField, int keyLength, boolean generic, String reqId, String sysId, int compareMode, int keyMode) {                        
		if (LogSetup.IS_LOGGING) {  
			LogSetup.LOGGER.finer("parm TransactionEnvironment 0. keyField=" + keyField
				+ ". keyField.toText()= " + keyField.toText()
				+ ". keyLength=" + keyLength
				+ ". generic=" + generic
				+ ". reqId=" + reqId
				+ ". compareMode=" + compareMode
				+ ". keyMode=" + keyMode
				+ ". ridfld=" + ridfld
				+ ". ridfldType=" + ridfldType
				+ ". "
			);
		} 				
		String orderBy = null;
		Connection connection = getSqlConnection(env);

		// The WHERE clause is built before the remembered read-for-update state is cleared, so a
		// rewrite without a token after startBr finds nothing to fall back on.
		String where = where(connection,keyField, keyLength, generic, keyMode, compareMode); 
		readUpdateWhere = null;
		readUpdateWhereKeyValue[0] = null;
		
		// rba and rrn browses order by that single column; key browses order by ridfld, or by
		// every key column, descending for a negative compareMode, when the key is a Variable.
		switch (keyMode) {
			case 1:            
				orderBy = rba;  
				break;
			case 2:             
				orderBy = rrn;  
				break;
			default:                                                    
				orderBy = ridfld;
				if (keyField instanceof Variable) {
					orderBy = makeSqlOrderBy(compareMode);	
				}
				if (LogSetup.IS_LOGGING) {
					LogSetup.LOGGER.finer("parm TransactionEnvironment -after chg orderBy: orderBy= " + orderBy
					+ ". compareMode=" + compareMode
					+ ". keyMode=" + keyMode
					+ ". "					
					);
				}
				break;
		}
		// Reusing a request id replaces the earlier browse; its result sets and statements are
		// closed first so they are not left open.
		BrowseRequest previousRequest = this.browseRequests.get(normalizeReqid(reqId));
		if (previousRequest != null) {
			try {
				endbr(previousRequest);
			}
			catch (SQLException e) {
				throw new TransactionException(e);
			}
		}
		// startbr executes the queries and positions each result set before its first row.
		BrowseRequest browseRequest = startbr(connection,where, keyField, orderBy, compareMode);
		
		Object keyValue = null;
        // Slot 0 holds the start key in the same Java form that was bound: a Long for rba and rrn,
        // and otherwise whatever ridfldValue gives.
        switch (keyMode){    
            case 1:
            	keyValue = new Long(keyField.toLong());
            	browseRequest.keyValue[0] = keyValue;
            	break;
            case 2:
            	keyValue = new Long(keyField.toLong());
            	browseRequest.keyValue[0] = keyValue;
            	break;
            default:
            	keyValue = ridfldValue(keyField);
            	browseRequest.keyValue[0] = keyValue;
            	break;
        }
		browseRequest.keyField = keyField;
		browseRequest.keyLength = keyLength;
		browseRequest.generic = generic;
		browseRequest.sysId = sysId;
		browseRequest.compareMode = compareMode;
		browseRequest.keyMode = keyMode;
		reqId = normalizeReqid(reqId);
		this.browseRequests.put(reqId, browseRequest);		
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("parm TransactionEnvironment 1. keyField.toText()=" + keyField.toText()
				+ ". keyValue=" + keyValue
				+ ". keyLength=" + keyLength
				+ ". generic=" + generic
				+ ". reqId=" + reqId
				+ ". keyMode=" + keyMode
				+ ". compareMode=" + compareMode 
				+ ". where=" + where			
				+ ". "
			);
		}		
	}	
	
	/**
	 * Removes and closes a browse; an unknown id, including "0" for null when no such browse
	 * exists, raises INVREQ.
	 */
	public void endBr(TransactionEnvironment env, String reqId, String sysId) {          
		reqId = normalizeReqid(reqId);
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("parm TransactionEnvironment. "
			);
		}
		
    	BrowseRequest browseRequest = this.browseRequests.get(reqId);
		if (browseRequest == null) {
			throw new TransactionException("No browse reqid '" + reqId + "'",TransactionException.INVREQ);
		}
		this.browseRequests.remove(reqId);
		try {
			endbr(browseRequest);
		}
		catch (SQLException e) {
			throw new TransactionException(e);
		}
	}    
	
	/**
	 * Reads the next row of an open browse into a new buffer of length bytes. Arguments left unset
	 * fall back to the values stored by startBr. When the rows run out, ENDFILE is raised. With
	 * duplicate checking on, dupcheck[0] reflects the browse's duplicate countdown.
	 */
	public byte[] readBrowse(TransactionEnvironment env, int readMode, IDatatype token, int length, IDatatype keyField, int keyLength, String reqId, String sysId, int keyMode, boolean noSuspend, int direction, boolean[] dupcheck) {
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("parm TransactionEnvironment. readMode=" + readMode
				+ ". token=" + token
				+ ". length=" + length
				+ ". keyField=" + keyField
				+ ". keyLength=" + keyLength
				+ ". reqId=" + reqId
				+ ". keyMode=" + keyMode
				+ ". noSuspend=" + noSuspend
				+ ". direction=" + direction
				+ ". dupcheck[0]=" + dupcheck[0]
				+ ". tokenValue=" + tokenValue
				+ ". "
			);
		}		
		Connection connection = getSqlConnection(env);
    	 
		byte[] data;
		reqId = normalizeReqid(reqId);
		BrowseRequest browseRequest = this.browseRequests.get(reqId);
		if (browseRequest == null) {
			if (LogSetup.IS_LOGGING_INFO) {
				LogSetup.LOGGER.info("reqId should have BrowseRequest object. "
					+ "reqId=" + reqId
				);
			}
			throw new TransactionException("No browse reqid '" + reqId + "' found",TransactionException.INVREQ);
		}
		String where;
		// keyMode 0, a null keyField or sysId, and a keyLength of 0 or less all mean "use the
		// browse's own value".
		if (keyMode == 0) {
			keyMode = browseRequest.keyMode;
		}
		if (keyField == null) {
			keyField = browseRequest.keyField;
		}
		if (keyLength <= 0) {
			keyLength = browseRequest.keyLength;
		}
		if (sysId == null) {
			sysId = browseRequest.sysId;
		}
		// The token number is captured before any increment, so every entry below is stored under
		// the number given to the caller.
		int currentTokenValue = tokenValue;
		// In read mode 4 an exact-match WHERE clause, never generic, is built from the key passed
		// in or stored, remembered for rewrite and, with a token, stored under the token number.
		if (readMode == 4) { 
			where = where(connection, keyField, keyLength, false, keyMode, 0);
			if (LogSetup.IS_LOGGING) {
				LogSetup.LOGGER.finer("parm env. where=" + where 
				+ ". "
				);
			}
			readUpdateWhere = where;
			if (token != null) {
				token.fromInt(currentTokenValue);
				tokens.put(new Integer(currentTokenValue), where);
				tokenValue++;
			}
		}
		// Every column is copied into this buffer at its described offset.
		data = new byte[length];
		Object[] keyValue2 = readBrowse(connection, data, 0, browseRequest, direction, keyMode);
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("parm TransactionEnvironment: After readBrowse(con): keyValue=" + keyValue2[0]
				+ ", " + keyValue2[1]
				+ ", " + keyValue2[2]
				+ ". successWithoutKey=" + successWithoutKey
				+ ". "
			);
		}

		// The key values of the row just read replace the browse's stored key.
		if (keyValue2[0] != successWithoutKey) {
			browseRequest.keyValue=keyValue2;
		}
		// The row's key values become the parameters for the remembered WHERE clause, and with a
		// token the first one is also stored under the token number.
		if (readMode == 4) { 
			if (keyValue2 != successWithoutKey){
				readUpdateWhereKeyValue=keyValue2;
				if (token != null && keyValue2[0] != null) {
					tokensKeyValue.put(new Integer(currentTokenValue), keyValue2[0]);
				}
			}
			else {
					readUpdateWhereKeyValue[0] = null;
					if (token != null) {
						tokensKeyValue.remove(new Integer(currentTokenValue));
					}
			}
		}		
		// A null first key marks the end of rows and turns into ENDFILE below; a row whose columns
		// include no key field also leaves it null and is reported the same way.
		if (keyValue2[0] != null) {
	    	// dupcheck[0] is false only while the countdown stands at 1; see duplicateCount.
	    	if (this.checkForDuplicates && dupcheck != null) {
				dupcheck[0] = browseRequest.duplicateCount == 1 ? false : true;  
	    	} 
			if (LogSetup.IS_LOGGING) {
				LogSetup.LOGGER.finer("parm TransactionEnvironment: Before return: new String(data)=" + new String(data)
					+ ". "
				);
			}				
			return data;
		}
		if (LogSetup.IS_LOGGING_INFO) {
			LogSetup.LOGGER.info("parm TransactionEnvironment: Browsing READ is out of rows. "
			);
		}
		
		throw new TransactionException("Browsing READ is out of rows. ",TransactionException.ENDFILE);
	}
	
	/**
	 * Reads forward in a browse. After a readPrev, the browse is restarted at the given key with
	 * compareMode 1 (>=), keeping its generic flag; the direction flag is shared by all browses of
	 * this object rather than kept per request.
	 */
	public byte[] readNext(TransactionEnvironment env, int readMode, IDatatype token, int length, IDatatype keyField, int keyLength, String reqId, String sysId, int keyMode, boolean noSuspend, boolean[] dupcheck) {  
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("0 readMode=" + readMode
			+ ". token=" + token
			+ ". length=" + length
			+ ". keyField.toText()=" + keyField.toText()
			+ ". keyLength=" + keyLength
			+ ". reqId=" + reqId
			+ ". keyMode=" + keyMode
			+ ". noSuspend=" + noSuspend
			+ ". dupcheck[0]=" + dupcheck[0]
			+ ". readForward=" + readForward
			+ ". "
			);
		}					
		// The restart replaces the browse under the same id, so rows already read backwards are
		// not remembered.
		if (!this.readForward) {
			reqId = normalizeReqid(reqId);

			BrowseRequest browseRequest = this.browseRequests.get(reqId);

			if (browseRequest == null) {
				if (LogSetup.IS_LOGGING_INFO) {
					LogSetup.LOGGER.info("reqId should have BrowseRequest object. "
					+ "reqId=" + reqId
					);
				}
				throw new TransactionException("No browse reqid '" + reqId + "' found",TransactionException.INVREQ);
			}
			boolean generic  = browseRequest.generic;
			this.startBr(env,keyField,keyLength,generic,reqId,sysId,1,keyMode);
		}
		// Set before the read, so a failing read still leaves the direction marked as forward.
		this.readForward = true;	
		byte[] data = this.readBrowse(env, readMode, token, length, keyField, keyLength, reqId, sysId, keyMode, noSuspend, NEXT, dupcheck);
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("parm env: Before return: new String(data)=" + new String(data)
				+ ". "
			);
		}		
		return data;		

	}
	
	/**
	 * Mirror of readNext: when the last read went forward, the browse is restarted with
	 * compareMode -1 (<=), whose ORDER BY is descending for a Variable key. Since readForward
	 * starts out true, the first readPrev on this object always restarts the browse.
	 */
	public byte[] readPrev(TransactionEnvironment env, int readMode, IDatatype token, int length, IDatatype keyField, int keyLength, String reqId, String sysId, int keyMode, boolean noSuspend, boolean[] dupcheck) {  
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("0 readMode=" + readMode
			+ ". token=" + token
			+ ". length=" + length
			+ ". keyField.toText()=" + keyField.toText()
			+ ". keyLength=" + keyLength
			+ ". reqId=" + reqId
			+ ". keyMode=" + keyMode
			+ ". noSuspend=" + noSuspend
			+ ". dupcheck[0]=" + dupcheck[0]
			+ ". readForward=" + readForward			
			+ ". "
			);
		}						
		// A restart needs an existing browse under the id, for its generic flag; without one
		// INVREQ is raised.
		if (this.readForward) {
			reqId = normalizeReqid(reqId);

			BrowseRequest browseRequest = this.browseRequests.get(reqId);

			if (browseRequest == null) {
				if (LogSetup.IS_LOGGING_INFO) {
					LogSetup.LOGGER.info("reqId should have BrowseRequest object. "
					+ "reqId=" + reqId
					);
				}
				throw new TransactionException("No browse reqid '" + reqId + "' found",TransactionException.INVREQ);
			}
			boolean generic  = browseRequest.generic;
			this.startBr(env,keyField,keyLength,generic,reqId,sysId,-1,keyMode);
		}
		this.readForward = false;	
		byte[] data = this.readBrowse(env, readMode, token, length, keyField, keyLength, reqId, sysId, keyMode, noSuspend, PREVIOUS, dupcheck);
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("parm env: Before return: new String(data)=" + new String(data)
				+ ". "
			);
		}		
		return data;	
	}	
	
	/**
	 * Inserts the record in from into every described table; zero rows in total raises IOERR. The
	 * values inserted all come from the buffer columns, and the key name and value computed here
	 * are passed on to the private write, which only logs them.
	 */
	public void write(TransactionEnvironment env, boolean massInsert, byte[] from, int length, IDatatype keyField, int keyLength, String sysId, int keyMode, boolean noSuspend) {                           
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("parm TransactionEnvironment. "
			);
		}
		Connection connection = getSqlConnection(env);    	
		String keyName;
		Object keyValue;                
		// keyMode 2 and 1 use the rrn and rba columns with a long value; any other mode uses
		// ridfld with the key text.
		switch (keyMode) {
			case 2: 
                keyName = rrn;
                if (keyField == null) {
                    keyValue = null;
                }
                else {
                    keyValue = new Long(keyField.toLong());
                }
                break;                
			case 1: 
                keyName = rba;
                if (keyField == null) {
                    keyValue = null;
                }
                else {
                    keyValue = new Long(keyField.toLong());
                }
                break;
            default:             
                keyName = ridfld;
                if (keyField == null) {
                    keyValue = null;
                }
                else {
                    keyValue = keyField.toText();
                }
                break;             
		}  
		// The private write sums the rows inserted across all tables.
		int rowsAffected = this.write(connection, from, 0, keyName, keyValue);  
		if (rowsAffected <= 0) {
			throw new TransactionException(TransactionException.IOERR);
		}		
	}
	
	/**
	 * Updates the row chosen by an earlier read in mode 4. A known token supplies the WHERE clause
	 * and its first key value; otherwise the last remembered readUpdateWhere and all its key
	 * values are used, and with neither INVREQ is raised. Any failure, including the IOERR for
	 * zero rows, is rethrown wrapped in a new TransactionException.
	 */
	public void rewrite(TransactionEnvironment env, IDatatype token, byte[] from, int length, String sysId, boolean noSuspend) {  
		Connection connection = null;
		try{
			if (LogSetup.IS_LOGGING) {
				LogSetup.LOGGER.finer("parm env 0. token=" + token
					+ ". length=" + length
					+ ". sysId=" + sysId
					+ ". noSuspend=" + noSuspend
					+ ". ridfldType=" + ridfldType
					+ ". ridfld=" + ridfld
					+ ". readUpdateWhereKeyValue.length=" + readUpdateWhereKeyValue.length
					+ ". readUpdateWhereKeyValue[0]=" + readUpdateWhereKeyValue[0]
					+ ". readUpdateWhereKeyValue[1]=" + readUpdateWhereKeyValue[1]
					+ ". "
				);
				if (token != null) {
					LogSetup.LOGGER.finer("parm env 1. token=" + token
							+ ". token.getType()=" + token.getType()
	    					+ ". token.toText()=" + token.toText()
					+ ". "
					);
				}
			}
			connection = getSqlConnection(env);
			int rowsAffected;
			Object[] keyValue = new Object[256];
			String where = null;
			int i;
			// With a token only slot 0 of the key values is filled, so a token WHERE clause gets a
			// single bound key value.
			if (token != null) {                
				int useToken = token.toInt();
				Integer hash = new Integer(useToken);
				where = tokens.get(hash);
				keyValue[0] = tokensKeyValue.get(hash);
				
			}
			// An unknown token number leaves where null and falls back to the last remembered
			// clause.
			if (where == null) {
				where=readUpdateWhere;
				for (i = 0; readUpdateWhereKeyValue[i] != null; i++){
					keyValue[i] = readUpdateWhereKeyValue[i];
				}
			}
			// No token clause and no remembered clause means no prior read in mode 4.
			if (where == null) {
				throw new TransactionException(TransactionException.INVREQ);
			}
			rowsAffected = this.rewrite(connection, from, 0, where, keyValue);  
			if (rowsAffected <= 0) {
				throw new TransactionException("No rows affected", TransactionException.IOERR);
			}	
		}
		catch (Throwable t) {
			throw new TransactionException(t);
		}
	}	
	
	/**
	 * Reads one row matching the key into a new buffer of length bytes, raising NOTFND when none
	 * matches. In read mode 4 it also remembers the WHERE clause and key values for rewrite and
	 * delete, and with a token stores them under the token number before incrementing it.
	 */
	public byte[] read(TransactionEnvironment env, int readMode, IDatatype token, int length, IDatatype keyField, int keyLength, boolean generic, String sysId, int keyMode, int compareMode, boolean noSuspend, boolean[] dupcheck) {  
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("parm TransactionEnvironment 0: Hello. "
			);
		}
		Connection connection = getSqlConnection(env);
		String where = where(connection,keyField, keyLength, generic, keyMode, compareMode);
     	if (LogSetup.IS_LOGGING) {
    		LogSetup.LOGGER.finer("parm env. where=" + where 
    		+ ". "
    		);
    	}		
		byte[] data;
		int currentTokenValue = tokenValue;
		// The clause is remembered before the read runs, so it stays set even when the read ends
		// in NOTFND.
		if (readMode == 4) { 
			readUpdateWhere = where;
			if (keyField == null){
				readUpdateWhereKeyValue[0] = null;
			}
			else if ("B".equals(ridfldType) && keyField instanceof Variable) {    	
				Variable keyVariable = (Variable)keyField;
		    	StringBuffer sb = new StringBuffer();		    	
		    	int numOfKeyCol = 0;
		    	String[] keyValues = new String[256];  
		    	java.util.List<Variable> subkeys = keyVariable.getElementaryItems(); 
		    	if (LogSetup.IS_LOGGING) {
		    		LogSetup.LOGGER.finer("parm env 2: group key 1: subkeys=" + subkeys
		    		+ ". "
		    		);
		    	}		    	
		    	for (Variable k : subkeys) { 
		    		readUpdateWhereKeyValue[numOfKeyCol++] = k;
		    	} 
		    	for (int i = 0; i < numOfKeyCol; i++) {
		    		sb.append(keyValues[i]).append(",");
		    	}
		    	if (LogSetup.IS_LOGGING) {
		    		LogSetup.LOGGER.finer("parm env: group key 2"
		    		+ ". sb=" + sb		    		
		    		+ ". keyField=" + keyField
		    		+ ". "
		    		);
		    	}		    	
	        } 
	        else {        
				// An elementary key occupies slot 0 in the same Java form that read and startbr
				// bind.
				readUpdateWhereKeyValue[0] = ridfldValue(keyField);
			}        
			// Kept for a later delete called without a key.
			readUpdateKeyField = keyField;
			readUpdateKeyLength = keyLength;
			// The entry for the first key value is removed when there is none, so an old value
			// cannot linger under a reused number.
			if (token != null) {
				token.fromInt(tokenValue);
				Integer hash = new Integer(currentTokenValue);
				tokens.put(hash, where);
				if (readUpdateWhereKeyValue[0] != null){
					tokensKeyValue.put(hash, readUpdateWhereKeyValue[0]);
				}
				else {
					tokensKeyValue.remove(hash);
				} 
				tokenValue++;
			}
		}             	
		data = new byte[length];
		// The private read returns true when no table is described at all, so an empty description
		// yields a zeroed buffer rather than NOTFND.
		if (this.read(connection, where, data, 0, keyField, keyMode, dupcheck)) {
			return data;
		}
		throw new TransactionException(TransactionException.NOTFND,80);
	}

	/**
	 * Deletes the rows matching the key in every described table and returns the total count,
	 * which may be zero without an exception. A known token supplies a stored WHERE clause; a null
	 * keyField falls back to the key of the last read in mode 4, and a negative keyLength to its
	 * length.
	 */
	public int delete(TransactionEnvironment env, IDatatype token, IDatatype keyField, int keyLength, boolean generic, String sysId, boolean noSuspend, int keyMode) {    
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("parm env 0: token=" + token
				+ ". keyField=" + keyField
				+ ". keyLength=" + keyLength
				+ ". generic=" + generic
				+ ". noSuspend=" + noSuspend
				+ ". keyMode=" + keyMode
				+ ". "
			);
		}
		Connection connection = getSqlConnection(env);
		
		String where = null;
		if (token != null) {                
			int useToken = token.toInt();
			where = tokens.get(new Integer(useToken)); 
		}
		// The fallback applies even when a token clause was found, because the private delete
		// binds placeholders from this key.
		if (keyField == null) {
			keyField = readUpdateKeyField;
			if (keyLength < 0) {
				keyLength = readUpdateKeyLength;
			}
		}
		// Without a token clause an exact-match clause is built, compareMode 0 and the generic
		// flag as passed.
		if (where == null) {
			where = where(connection, keyField, keyLength, generic, keyMode, 0);
		}        		
		if (LogSetup.IS_LOGGING) {
    		LogSetup.LOGGER.finer("parm env. where=" + where 
    		+ ". "
    		);
		}			
		return this.delete(connection, where, keyField);
	}	
    
	public String getRIDFLD(){
		return (ridfld);
	}
	
	public String getRBA(){
		return (rba);
	}	
	public String getRRN(){
		return (rrn);
	}
	
	/**
	 * Maps a null request id to "0" so that null ids share one browse slot.
	 */
	private String normalizeReqid(String reqid) {
		if (reqid == null) {
			return "0";
		}
		return reqid;
	}
	
	/**
	 * Runs one SELECT per described table, with at most one row each, and moves the row into data,
	 * so with several tables each fills its own part of the buffer. Placeholder clauses are
	 * prepared and bound; inline clauses run as plain statements. Returns false at the first table
	 * with no matching row, after commit, and true otherwise.
	 */
	private boolean read(Connection con, String whereClause, byte[] data, int offset, IDatatype keyField, int keyMode, boolean[] dupcheck) {
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("parm: Connection 0. "
					+ "whereClause=" + whereClause
					+ ". offset=" + offset
					+ ". keyField=" + keyField
					+ ". keyMode=" + keyMode
					+ ". "
			);
		}
		Vector<Column> table;
		Enumeration<Vector<Column>> e;
		String select;
		String command;
		boolean valid = false;
		ResultSet rs = null;
		Statement statement = null; 
		PreparedStatement preparedStatement;		
		String tableName;
		Column col;
		StringBuffer columns;
		Object retrievedValue;
		Object currentKeyValue;
		e = xfdsColumns.elements();
		while (e.hasMoreElements()) {
			table = e.nextElement();
			if (table == null){
				continue;
			}
			int tableSize = table.size();
			if (tableSize <= 0) {    
				continue;
			}
			tableName = table.elementAt(0).getTable();		
			if (tableName == null) {
				continue;
			}
			// The SELECT lists every column of the table in offset order, the same order
			// moveResultSetToBytes is called in below.
			columns = new StringBuffer();
			for(int i = 0; i < tableSize; i++) {
				col = table.elementAt(i);
        		if (i > 0) {
        			columns.append(',');
        		}
       			columns.append(col.getName());
			}

				select = "";
	            try {			
					// A leading space marks the placeholder form from where or makeSqlWhere.
					if (whereClause.charAt(0) == ' ') {
						select = "SELECT " + columns.toString() + " FROM " + tableName + " WHERE" + whereClause;
						if (LogSetup.IS_LOGGING) {
							LogSetup.LOGGER.finer("parm: Connection 2. "
							+ "whereClause starts w/ ' ': "
							+ "select=" + select
							+ ". "
							);
						}						
						preparedStatement = con.prepareStatement(select);												
						statement= preparedStatement;
						// Only the first matching row is used, so the driver is asked for one row.
						statement.setMaxRows(1);
						statement.setFetchSize(1);
						// A group key binds each elementary item's text as one string parameter,
						// in order, to match the key column placeholders.
						if ("B".equals(ridfldType) && keyField instanceof Variable) {    	
							Variable keyVariable = (Variable)keyField;
					    	StringBuffer sb = new StringBuffer();		    	
					    	int numOfKeyCol = 0;
					    	String[] keyValues = new String[tableSize];   
					    	java.util.List<Variable> subkeys = keyVariable.getElementaryItems(); 
					    	if (LogSetup.IS_LOGGING) {
					    		LogSetup.LOGGER.finer("parm Connection: group key 1: subkeys=" + subkeys
					    		+ ". "
					    		);
					    	}		    		
					    	for (Variable k : subkeys) { 
					    		keyValues[numOfKeyCol++] = k.toString();
					    	} 
					    	int numOfParms = 0;
					    	for (int i = 0; i < numOfKeyCol; i++) {
					    		numOfParms++;
					    		preparedStatement.setString(numOfParms, keyValues[i]);
					    		sb.append(keyValues[i]).append(",");
					    	}
					    	if (LogSetup.IS_LOGGING) {
					    		LogSetup.LOGGER.finer("parm Connection: group key 2: select=" + select
					    		+ ". sb=" + sb
					    		+ ". whereClause=" + whereClause
					    		+ ". keyField=" + keyField				    		
					    		+ ". "
					    		);
					    	}
							rs = preparedStatement.executeQuery();
						}
						else {
							if (LogSetup.IS_LOGGING) {
								LogSetup.LOGGER.finer("parm Connection: elementary key: "
								);
							}
							// An elementary key binds one object from ridfldValue; a null value is
							// reported as IOERR before the query runs.
							Object keyValue = ridfldValue(keyField);
							if (keyValue == null) {
								throw new TransactionException("RIDFLD has null value",TransactionException.IOERR);
							}
							preparedStatement.setObject(1, keyValue);	
							rs = preparedStatement.executeQuery();
						}
					}                                                    
					else {
						// The inline form already contains its values and is run as is.
						select = "SELECT " + columns.toString() + " FROM " + tableName + " WHERE " + whereClause;
						statement = con.createStatement();
						statement.setMaxRows(1);
						statement.setFetchSize(1);
						rs = statement.executeQuery(select);
					}
				
					// Only the first key column's value is kept for the duplicate check; if no
					// column is a key field it stays null and the check is skipped.
					valid = rs.next();
					if (valid) {
						currentKeyValue = null;
						for(int i = 0; i < tableSize; i++) {
							col = table.elementAt(i);
							retrievedValue = col.moveResultSetToBytes(rs, data, offset);
							if (currentKeyValue == null) {
								if (col.isKeyField()) {
									currentKeyValue = retrievedValue;
								}
							}
						}
						// The result set and statement are closed and the connection committed
						// before the duplicate query, so nothing stays open from the read itself.
						rs.close();
						statement.close();
						con.commit();
						// With duplicate checking on, a COUNT over the same key sets dupcheck[0]
						// to true when it exceeds 1; otherwise the caller's value is left
						// unchanged.
						if (this.checkForDuplicates && currentKeyValue != null && tableName != null) {
							command = null;
							try{
								String keyColumnName = null;
								// Modes 0, 3 and 4 count by ridfld, mode 1 by rba and mode 2 by
								// rrn.
								switch (keyMode) {
									case 0:
									case 3:
									case 4:
										keyColumnName = ridfld;
										break;
									case 1:
										keyColumnName = rba;
										break;
									case 2:
										keyColumnName = rrn;
										break;
								}
								PreparedStatement dupStatement = null;
								// A group key counts with the full WHERE clause of the read,
								// rebinding each elementary item as a string.
								if ("B".equals(this.ridfldType) && keyField instanceof Variable) {    
									command = "SELECT COUNT(*) FROM " + tableName + " WHERE " + whereClause;
									if (LogSetup.IS_LOGGING) {
										LogSetup.LOGGER.finer("parm: Connection; group key dup check: command=" + command 
												+ ". "
										);
									}									
									dupStatement = con.prepareStatement(command); 
									Variable keyVariable = (Variable)keyField;		
					    			StringBuffer sb = new StringBuffer();		    	
					    			int numOfKeyCol = 0;
					    			String[] keyValues = new String[tableSize];   
					    			java.util.List<Variable> subkeys = keyVariable.getElementaryItems(); 
					    			if (LogSetup.IS_LOGGING) {
					    				LogSetup.LOGGER.finer("parm Connection: group key 1: subkeys=" + subkeys
					    				+ ". "
					    				);
					    			}		    		
						    		for (Variable k : subkeys) { 
						    			keyValues[numOfKeyCol++] = k.toString();
						    		}
					    			int numOfParms = 0;
						    		for (int i = 0; i < numOfKeyCol; i++) {
						    			numOfParms++;
						    			dupStatement.setString(numOfParms, keyValues[i]);
						    			sb.append(keyValues[i]).append(",");
						    		}
						    		if (LogSetup.IS_LOGGING) {
						    			LogSetup.LOGGER.finer("parm Connection; group key dup check: command=" + command 
						    			+ ". sb=" + sb
					    				+ ". whereClause=" + whereClause
						    			+ ". keyField=" + keyField			    		
						    			+ ". "
						    			);
						    		}
								}
								else {
									if (LogSetup.IS_LOGGING) {
										LogSetup.LOGGER.finer("parm Connection; dup check: elementary key: "
										);
									}	
									// An elementary key counts rows whose key column equals the
									// value just read from the row.
									command = "SELECT COUNT(" + keyColumnName + ") FROM " + tableName + " WHERE " + keyColumnName + " = ?";
									dupStatement = con.prepareStatement(command); 
									dupStatement.setObject(1, currentKeyValue);
								}
								ResultSet dupResultSet2 = dupStatement.executeQuery();	
								if (dupResultSet2 != null) {
									if(dupResultSet2.next()) {     
										int count = dupResultSet2.getInt(1);
										// Example: two rows sharing the key give a count of 2, so
										// dupcheck[0] becomes true.
										if (count > 1 && dupcheck != null) {
											dupcheck[0] = true;
										}
									}
								}
								dupResultSet2.close();       
								dupStatement.close();															
							}
							catch (SQLException dupKeyCheckException) { 
								throw new TransactionException(dupKeyCheckException,"Exception checking for duplicate keys: " + command,TransactionException.IOERR); 
							} 
						}
					}
					else {
						// No matching row in this table ends the read at once with false; tables
						// later in the enumeration are not queried.
						rs.close();
						statement.close();
						con.commit();
						return false;
					}
				} 
				catch (SQLException sqlException) {
					// Any SQLException is logged, together with a hint about column names, and
					// raised as IOERR.
					if (LogSetup.IS_LOGGING_INFO) {
						LogSetup.LOGGER.info("parm: Connection: catch (SQLException sqlException: "
						+ "sqlException.getMessage()=" + sqlException.getMessage()
						+ ". $XFD generated file, which is an XML file, may have 'name' attribute of a 'column' element with a different value "
				+ "than the name of corresponding SQL column name. If WHERE clause begins with 'ridfld = ', then modify the XML file by adding 'ridfld' attribute to the key 'column' element. "
	                    + "select=" + select
	                    + ". whereClause=" + whereClause 
	                    + ". offset=" + offset
	                    + ". keyField=" + keyField                    
	                    + ". keyMode=" + keyMode                    
	                    + ". "
						);
					}              
					System.err.println("FileControlJDBC.read(Connection,...): catch (SQLException sqlException: "
							    + "sqlException.getMessage()=" + sqlException.getMessage()
							    + ". $XFD generated file, which is an XML file, may have 'name' attribute of a 'column' element with a different value "
							    + "than the name of corresponding SQL column name. If WHERE clause begins with 'ridfld = ', then modify the XML file by adding 'ridfld' attribute to the key 'column' element. "
							    + "select=" + select
							    + ". whereClause=" + whereClause 
							    + ". offset=" + offset
							    + ". keyField=" + keyField                    
							    + ". keyMode=" + keyMode
							    + ". "
							);                    
					throw new TransactionException(sqlException,"FileControlJDBC.read(Connection,...): catch (SQLException sqlException: "
								    + "sqlException.getMessage()=" + sqlException.getMessage()
								    + "'$XFD generated file, which is an XML file, may have 'name' attribute of a 'column' element with a different value "
								    + "than the name of corresponding SQL column name. If WHERE clause begins with 'ridfld = ', then modify the XML file by adding 'ridfld' attribute to the key 'column' element. "
								    + "select=" + select
								    + ". whereClause=" + whereClause 
								    + ". offset=" + offset
								    + ". keyField=" + keyField                    
								    + ". keyMode=" + keyMode
								    + ". "
								,TransactionException.IOERR);
				}
		}
		return true;
	}	
	
	/**
	 * Advances every result set of the browse by one row and copies each row into data, collecting
	 * key column values into a new array. As soon as one result set has no more rows it returns
	 * with a null first slot, which callers treat as end of data. With duplicate checking on it
	 * also maintains the countdown described at duplicateCount.
	 */
	private Object[] readBrowse(Connection con, byte[] data, int offset, BrowseRequest browseRequest, int direction, int keyMode) {
		if (browseRequest == null) {
			throw new TransactionException("No existing BrowseRequest",TransactionException.IOERR);
		}
		// A closed browse has its resultSets set to null by endbr, so reading from it raises IOERR
		// here.
		ResultSet[] resultSets = browseRequest.resultSets;
		if (resultSets == null){
			throw new TransactionException("No ResultSet to browse",TransactionException.IOERR);

		}
		int resultSetsLength = resultSets.length;
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("parm Connection 1: "
					+ "offset=" + offset
					+ ". direction=" + direction
					+ ". keyMode=" + keyMode
					+ ". checkForDuplicates=" + this.checkForDuplicates
					+ ". resultSetsLength=" + resultSetsLength
					+ ". "
			);
		}		
		Vector<Column> table;
		int tableSize;
		String tableName;
		Column col;
		int numOfKeyValues;
		String command;
		boolean valid = false;
		ResultSet resultSet;
		Object retrievedValue;
		Object[] currentKeyValue = new Object[256];
		int i;
		// Tables are visited in the order startbr stored them, with result set, table name and
		// statement at the same index.
		for (int index = 0; index < resultSetsLength; index++) {
			tableName = browseRequest.tableNames[index];
			if (LogSetup.IS_LOGGING) {
				LogSetup.LOGGER.finer("parm Connection 3: "
						+ "offset=" + offset
						+ ". direction=" + direction
						+ ". keyMode=" + keyMode
						+ ". checkForDuplicates=" + this.checkForDuplicates
						+ ". resultSetsLength=" + resultSetsLength
						+ ". index=" + index
						+ ". tableName=" + tableName
						+ ". resultSets[index]=" + resultSets[index]
						+ ". "
				);
			}						
			if (tableName == null) {					
				throw new TransactionException("tablename is missing",TransactionException.IOERR);
			}
			// Column layout is looked up by the table name stored with the result set.
			table = xfdsColumns.get(tableName);
			if (table == null) {
				throw new TransactionException("table info (Vector<Column> is missing for " + tableName,TransactionException.IOERR);
			}    			
			tableSize = table.size();
			if (tableSize <= 0) {
				throw new TransactionException("table info (Vector<Column>) has no columns for " + tableName,TransactionException.IOERR);
			}

			resultSet = resultSets[index];
			if (LogSetup.IS_LOGGING) {
				LogSetup.LOGGER.finer("parm Connection 5: "
						+ "offset=" + offset
						+ ". direction=" + direction
						+ ". keyMode=" + keyMode
						+ ". checkForDuplicates=" + this.checkForDuplicates
						+ ". resultSetsLength=" + resultSetsLength
						+ ". resultSet=" + resultSet
						+ ". "
				);
			}
			if (resultSet != null){
				boolean recheckDuplicates = false;
				try {                    			    					
					// The countdown is decremented before the row is read; -1 or reaching 0
					// triggers a new COUNT once the row's key is known.
					if (checkForDuplicates) {
						if (browseRequest.duplicateCount < 0){
							recheckDuplicates = true;
						}
						else {
							browseRequest.duplicateCount--;
							if (browseRequest.duplicateCount == 0) {
								recheckDuplicates = true;
							}
						}
					}
						valid = resultSet.next();
					if (valid) {
						if (LogSetup.IS_LOGGING) {
							LogSetup.LOGGER.finer("parm Connection: After resultSet.next(). "
							);
						}						
						// numOfKeyValues restarts at 0 for each table, so a later table's key
						// values overwrite the earlier ones from slot 0 onwards.
						for(i = numOfKeyValues = 0; i < tableSize; i++) {
							try {
								col = table.elementAt(i);
								if (col != null){																		
									retrievedValue = col.moveResultSetToBytes(resultSet, data, offset);
									if (col.isKeyField()) {
										currentKeyValue[numOfKeyValues++] =  retrievedValue;
	        							if (LogSetup.IS_LOGGING) {
	        								String ckvStr = (String)currentKeyValue[0];
	        								for (int j = 1; j < currentKeyValue.length && currentKeyValue[j]!= null; j++){
	        									ckvStr += ", " + currentKeyValue[j];
	        								}
	        								LogSetup.LOGGER.finer("parm Connection: "
	        										+ "retrievedValue=" + retrievedValue
	        										+ ". col.isKeyField()=" + col.isKeyField()
	        										+ ". currentKeyValue=[" + ckvStr + "]. "
	        								);
	        							}											
									}
								}
							}
							catch (SQLException columnException) {
								if (LogSetup.IS_LOGGING_INFO) {
									LogSetup.LOGGER.info("parm Connection. "
									+ "catch (SQLException columnException)"                                         
									);
								}
								throw new TransactionException(columnException);
							}
						}
						// The new COUNT is only run when the row produced a first key value.
						if (recheckDuplicates) { 
							if (currentKeyValue[0] != null && tableName != null) { 
								command = null;
								try {									
									String keyColumnName = null;
									switch (keyMode) {
										case 0:
										case 3:
										case 4:
											keyColumnName = ridfld;
											break;
										case 1:
											keyColumnName = rba;
											break;
										case 2:
											keyColumnName = rrn;
											break;
									}
									PreparedStatement dupStatement = null;									
	    							// A group key counts with the all-equal clause from
	    							// makeSqlWhereEQ, binding each collected key value as a string
	    							// in column order.
	    							if ("B".equals(this.ridfldType) && browseRequest.keyField instanceof Variable) {                                					
	    								String whereClause = makeSqlWhereEQ(); 										
	    								command = "SELECT COUNT(*) FROM " + tableName + " WHERE " + whereClause;
	    								if (LogSetup.IS_LOGGING) {
	    									LogSetup.LOGGER.finer("parm: Connection; group key dup check: command=" + command 
	    									+ ". "
	    									);
	    	    						}			    						
	    								dupStatement = con.prepareStatement(command); 	    								
	                					int numOfParms = 0;
	                					for (int j = 0; j < currentKeyValue.length && currentKeyValue[j]!= null; j++){
			    							numOfParms++;
			    							dupStatement.setString(numOfParms, (String)currentKeyValue[j]);
			    						}                								                					
	    								if (LogSetup.IS_LOGGING) {
	    									LogSetup.LOGGER.finer("parm Connection; dup check; group key: command=" + command
	    									+ ". keyField=" + browseRequest.keyField
	                    					+ ". "			    		
	                    					);
	    	    						}
									}  
									else {                                                             					
										// An elementary key counts by its key column, chosen from
										// keyMode as in read.
										command = "SELECT COUNT(" + keyColumnName + ") FROM " + tableName + " WHERE " + keyColumnName + " = ?";
										if (LogSetup.IS_LOGGING) {
											LogSetup.LOGGER.finer("pparm Connection; dup check; elementary data item: command=" + command
											+ ". keyField=" + browseRequest.keyField
											+ ". "
											);
										}										
										dupStatement = con.prepareStatement(command); 
	    								dupStatement.setObject(1, currentKeyValue[0]);
									}  
	    							if (LogSetup.IS_LOGGING) {
	    								String ckvStr = (String)currentKeyValue[0];
	    								for (int j = 1; j < currentKeyValue.length && currentKeyValue[j]!= null; j++){
	    									ckvStr += ", " + currentKeyValue[j];
	    								}
	    								LogSetup.LOGGER.finer("parm Connection; dup check: command=" + command
	    								+ ". keyField=" + browseRequest.keyField
	    								+ ". currentKeyValue=[" + ckvStr + "]. "
	    								);
	    	    						}	
									ResultSet dupResultSet2 = dupStatement.executeQuery();	
									if (dupResultSet2 != null) {
										if(dupResultSet2.next()) {     
											int count = dupResultSet2.getInt(1);
											// The count restarts the countdown: the next read
											// decrements it from here.
											browseRequest.duplicateCount = count;
											browseRequest.maxDuplicateCount = count;
										}
									}
									dupResultSet2.close();       
									dupStatement.close();            
								}
								catch (SQLException dupKeyCheckException) { 
									// A failing COUNT raises IOERR; any other Throwable in the
									// check is only printed and the browse goes on.
									if (LogSetup.IS_LOGGING_INFO) {
										LogSetup.LOGGER.info("parm: Connection: catch (SQLException dupKeyCheckException: "
											+ " IOERR. Exception checking for duplicate keys. "
											+ "dupKeyCheckException.getMessage()=" + dupKeyCheckException.getMessage()
											+ ". command=" + command
											+ ". "									
										);
									}										
									System.err.println("FileControlJDBC.readBrowse(Connection,...): catch (SQLException dupKeyCheckException: "
										+ "Exception checking for duplicate keys: "
										+ "dupKeyCheckException.getMessage()=" + dupKeyCheckException.getMessage()
										+ ". command=" + command 
										+ ". "									
									);									
									throw new TransactionException(dupKeyCheckException,"FileControlJDBC.readBrowse(Connection,...): catch (SQLException dupKeyCheckException: " 
											+ "Exception checking for duplicate keys: "
											+ "dupKeyCheckException.getMessage()=" + dupKeyCheckException.getMessage()
											+ ". command=" + command
											+ ". "									
											,TransactionException.IOERR); 
								}
								catch (Throwable t) {
									t.printStackTrace();
								}
							}
						}
					}
					else {
						currentKeyValue[0] = null;             //  No more rows: a null first key value marks the end
						return currentKeyValue;
					}
				}
				catch (SQLException e) {
					// SQLExceptions from advancing the result set are logged and raised as IOERR.
					if (LogSetup.IS_LOGGING_INFO) {
						LogSetup.LOGGER.info("parm: Connection: catch (SQLException e: "
						+ " IOERR. Exception checking for duplicate keys. "
						+ "e.getMessage()=" + e.getMessage()
						+ ". "
						);
					}  	
						System.err.println("FileControlJDBC.write(Connection,...): catch (SQLException e: "
							+ "Exception checking for duplicate keys: "
							+ "e.getMessage()=" + e.getMessage()
							+ ". "
						);                    	                   	
						throw new TransactionException(e,"FileControlJDBC.write(Connection,...): catch (SQLException e: "
							+ "Exception checking for duplicate keys: "
							+ "e.getMessage()=" + e.getMessage()
							+ ". "
						,TransactionException.IOERR);                                        
				}
				catch (Throwable t) {
					// TransactionExceptions, including those raised for column failures above,
					// pass through unchanged; anything else is wrapped.
					t.printStackTrace();
					if (t instanceof TransactionException) {
						throw (TransactionException)t;
					}
					throw new TransactionException(t);
				}
			}
		}
		return currentKeyValue;
	}    
    
	/**
	 * Builds one INSERT per described table with every column and a '?' for each, then binds the
	 * values fetchBytes reads from data in column order. Returns the sum of rows inserted; no
	 * commit is issued here.
	 */
	private int write(Connection con, byte[] data, int offset, String keyName, Object keyValue) {
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("parm Connection. "
					+ "offset=" + offset
					+ ". keyName=" + keyName
					+ ". keyValue=" + keyValue
					+ ". "
			);
		}
		Vector<Column> table;
		Enumeration<Vector<Column>> e;
		int rowsAffected;
		int totalRowsAffected = 0;
		int tableSize;
		String tableName;
		Column col;
		StringBuffer columns;
		StringBuffer values;
		PreparedStatement statement = null;
		String command;            
		String colName;
		StringBuffer actualValues;
		Object value;
		e = xfdsColumns.elements();
		while (e.hasMoreElements()) {
			table = e.nextElement();		
			if (table == null){
				continue;
			}
			tableSize = table.size();
			if (tableSize <= 0) {    
				continue;
			}
			tableName = table.elementAt(0).getTable();
			if (tableName == null) {
				continue;
			}
			columns = new StringBuffer();
			values = new StringBuffer();
			for(int i = 0; i < tableSize; i++) {
				col = table.elementAt(i);            		
	        	if (i > 0) {
	        		columns.append(',');
	        		values.append(',');
	        	}
	        	colName = col.getName();
	        	columns.append(colName);
				values.append('?');
			}
			command = "INSERT INTO " + tableName + " (" + columns.toString() + ") VALUES (" + values.toString() + ")";
			if (LogSetup.IS_LOGGING) {
				LogSetup.LOGGER.finer("parm Connection: "
						+ "command=" + command
						+ ". offset=" + offset
						+ ". keyName=" + keyName
						+ ". keyValue=" + keyValue
						+ ". "
				);
			}                                        
			// Starts with two characters so the final delete of the last ", " always has two
			// characters to remove; the text is only for log and error messages.
			actualValues = new StringBuffer("  ");
			try {
				statement = con.prepareStatement(command);
				for(int i = 0; i < tableSize; i++) {
					col = table.elementAt(i);
					value = col.fetchBytes(data,offset);
					if (LogSetup.IS_LOGGING) {
						LogSetup.LOGGER.finer("parm Connection: After calling fetchBytes(): "
							+ "value=" + (value == null ? "NULL" : value.toString())
							+ ". "
						);
					}					
					// Null is bound through setString, byte arrays through setBytes and every
					// other value through setObject, letting the driver choose the SQL type.
					if (value == null){
						statement.setString(i+1, null);
						actualValues.append("NULL, ");
					}
					else if (value instanceof byte[]) {
						statement.setBytes(i+1, (byte[])value);
						actualValues.append(new String((byte[])value)).append(", ");			
					}
					else {
						statement.setObject(i+1, value);
						actualValues.append(value.toString()).append(", ");
					}
				}
				// Drops the trailing ", " after the last value.
				actualValues.delete(actualValues.length()-2, actualValues.length());
				if (LogSetup.IS_LOGGING) {
					LogSetup.LOGGER.finer("parm Connection: "
							+ "actualValues=" + actualValues
							+ ". "
					);
				}                                        
				rowsAffected = statement.executeUpdate();				
				statement.close();
				totalRowsAffected += rowsAffected;
			}
			catch (SQLException sqlException) {
				if (LogSetup.IS_LOGGING_INFO) {
					LogSetup.LOGGER.info("parm: Connection: catch (SQLException sqlException: "
					+ "sqlException.getMessage()=" + sqlException.getMessage()
					+ ". command=" + command
					+ ". actualValues=" + actualValues
					+ ". "
					);
				}
				System.err.println("FileControlJDBC.write(Connection,...): catch (SQLException sqlException: "
					+ "sqlException.getMessage()=" + sqlException.getMessage()
					+ ". command=" + command
					+ ". actualValues=" + actualValues
					+ ". "
				);                                        
				throw new TransactionException(sqlException,"FileControlJDBC.write(Connection,....): catch (SQLException sqlException: "
						+ "sqlException.getMessage()=" + sqlException.getMessage()
						+ ". command=" + command
						+ ". actualValues=" + actualValues
						+ ". ",TransactionException.IOERR);                                        
			}
			catch (Throwable t) {
				// The statement is closed before the exception leaves; an exception from the close
				// itself is ignored so the first failure is the one reported.
				t.printStackTrace();
				if (statement != null) {
					try {
						statement.close();
					}
					catch (SQLException closeException) {
						//	Keep the original failure
					}
				}
				if (t instanceof TransactionException) {
					throw (TransactionException)t;
				}
				throw new TransactionException(t);
			}
		}
		return totalRowsAffected;
	}
	
	/**
	 * Builds one UPDATE per table setting every column from data. Placeholder clauses get the key
	 * values bound as strings after the column parameters, until the first null slot. An inline
	 * clause is appended as is, and a null clause updates every row of the table. Returns the
	 * total rows updated.
	 */
	private int rewrite(Connection con, byte[] data, int offset, String whereClause, Object[] keyValue) {  
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("parm con. "
					+ "offset=" + offset
					+ ". whereClause=" + whereClause
					+ ". keyValue[0]=" + keyValue[0]
					+ ". keyValue[1]=" + keyValue[1]
					+ ". keyValue[2]=" + keyValue[2]
					+ ". "
			);
		}
		Vector<Column> table;
		Enumeration<Vector<Column>> e;
		int totalRowsAffected = 0;
		try {
			int tableSize;
			String tableName;
			Column col;
			StringBuffer columns;
			StringBuilder values;
			PreparedStatement  statement;
			String command;            
			String colName;
			Object value;
			e = xfdsColumns.elements();
			while (e.hasMoreElements()) {
				table = e.nextElement();
				if (table == null){
					continue;
				}
				tableSize = table.size();
				if (tableSize <= 0) {    
					continue;
				}
				tableName = table.elementAt(0).getTable();
				if (tableName == null) {
					continue;
				}
				columns = new StringBuffer();
				for(int i = 0; i < tableSize; i++) {
					col = table.elementAt(i);            		
					if (i > 0) {
						columns.append(',');
					}
					colName = col.getName();
					columns.append(colName);
					columns.append("=?");
				}
				command = null;
				boolean prepareWhere = false;
				if (whereClause != null) {                                        
					// Only a non-empty clause with a leading space is treated as having
					// placeholders to bind.
					if (whereClause.length() > 0 && whereClause.charAt(0) == ' ') {                                        
						command = "UPDATE " + tableName + " SET " + columns.toString() + " WHERE" + whereClause;
						prepareWhere = true;
					}
					else {
						command = "UPDATE " + tableName + " SET " + columns.toString() + " WHERE " + whereClause;
					}
				}
				else {
					command = "UPDATE " + tableName + " SET " + columns.toString();
				}
				if (LogSetup.IS_LOGGING) {
					LogSetup.LOGGER.finer("parm con. "
							+ "offset=" + offset
							+ ". whereClause=" + whereClause
							+ ". keyValue[0]=" + keyValue[0]
							+ ". keyValue[1]=" + keyValue[1]
							+ ". keyValue[2]=" + keyValue[2]
							+ ". tableSize=" + tableSize
							+ ". prepareWhere=" + prepareWhere
							+ ". command=" + command
							+ ". "
					);
				}                                        
				values = new StringBuilder();
				try {
					statement = con.prepareStatement(command);						
					int valueCount = 0;
					for(int i = 0; i < tableSize; i++) {
						col = table.elementAt(i);
						value = col.fetchBytes(data,offset);
						if (LogSetup.IS_LOGGING) {
							LogSetup.LOGGER.finer("parm con: After calling fetchBytes(): "
								+ "value=" + (value == null ? "NULL" : value.toString())
								+ ". "
							);
						}						
						// Column parameters are numbered 1 to tableSize in column order, matching
						// the SET list.
						if (value == null){
							statement.setString(i+1, null);
						}
						else if (value instanceof byte[]) {
							statement.setBytes(i+1, (byte[])value);
							if (++valueCount > 1){
								values.append(", ");
							}
							values.append(value.toString());										
						}
						else {
							statement.setObject(i+1, value);
							if (++valueCount > 1){
								values.append(", ");
							}
							values.append(value.toString());
						}
					}
					// Example: three columns and key values "K1" and "K2" bind "K1" to parameter 4
					// and "K2" to parameter 5.
					if (prepareWhere) {
						int columnNumber = tableSize;
						if (LogSetup.IS_LOGGING) {
							LogSetup.LOGGER.finer("parm con: "
								+ "prepareWhere==true: "
								+ "offset=" + offset
								+ ". whereClause=" + whereClause
								+ ". keyValue[0]=" + keyValue[0]
								+ ". keyValue[1]=" + keyValue[1]
								+ ". keyValue[2]=" + keyValue[2]
								+ ". tableSize=" + tableSize
								+ ". prepareWhere=" + prepareWhere
								+ ". command=" + command
								+ ". "
							);
						}						
						for (int i = 0; keyValue[i] != null; i++){
							columnNumber++;
							statement.setString(columnNumber, keyValue[i].toString());
						}
					}  
					int rowsAffected = statement.executeUpdate(); 
					statement.close();
					totalRowsAffected += rowsAffected;
				}
				catch (SQLException sqlException) {
					if (LogSetup.IS_LOGGING_INFO) {
						LogSetup.LOGGER.info("parm: Connection: catch (SQLException sqlException: "
						+ "sqlException.getMessage()=" + sqlException.getMessage()
						+ ". command=" + command
						+ ". values" + values
						+ ". "
						);
					}
					System.err.println("FileControlJDBC.rewrite(Connection,...): catch (SQLException sqlException: "
						+ "sqlException.getMessage()=" + sqlException.getMessage()
						+ ". command=" + command
						+ ". values" + values
						+ ". "
					);                                        
					throw new TransactionException(sqlException,"FileControlJDBC.rewrite(Connection,...): catch (SQLException sqlException: "
						+ "sqlException.getMessage()=" + sqlException.getMessage()
						+ ". command=" + command
						+ ". values" + values
						+ ". "				
					,TransactionException.IOERR);  						
				}
			}
			return totalRowsAffected;
		}
		catch (Throwable t) {
			// Every failure, including the TransactionException built above, is wrapped once more.
			throw new TransactionException(t);
		}
	}
	
	/**
	 * Runs one DELETE per table with the given WHERE clause. In placeholder form the key is bound
	 * from keyField, as each elementary item's text for a group key and otherwise as ridfldValue,
	 * so a clause taken from a token is still bound from the key passed in. Inline clauses run
	 * unchanged. Returns the total rows deleted, which may be zero.
	 */
	private int delete(Connection con, String whereClause, IDatatype keyField) {                      
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("parm con 0: "
					+ "whereClause=" + whereClause
					+ ". keyField=" + keyField
					+ ". "
			);
		}
		Vector<Column> table;
		Enumeration<Vector<Column>> e;
		int totalRowsAffected = 0;
		int tableSize;
		String tableName;
		String command;            
		e = xfdsColumns.elements();
		while (e.hasMoreElements()) {
			table = e.nextElement();		
			if (table == null){
				continue;
			}
			tableSize = table.size();
			if (tableSize <= 0) {    
				continue;
			}
			tableName = table.elementAt(0).getTable();
			if (tableName == null) {
				continue;
			}                                        
			command = "DELETE FROM " + tableName + " WHERE " + whereClause;
			int rowsAffected;
			try {
				// The leading space again separates the placeholder form from inline SQL.
				if (whereClause.charAt(0) == ' ') {   
					PreparedStatement  statement = con.prepareStatement(command); 
					if ("B".equals(ridfldType) && keyField instanceof Variable) {    	
						StringBuffer sb = new StringBuffer();
						Variable keyVariable = (Variable)keyField;				
						String[] keyValues = new String[tableSize]; 
						int numOfKeyCol = 0;
				        java.util.List<Variable> subkeys = keyVariable.getElementaryItems();
				    	if (LogSetup.IS_LOGGING) {
				    		LogSetup.LOGGER.finer("parm Connection: group key 1: subkeys=" + subkeys
				    		+ ". command=" + command
				    		+ ". "
				    		);
				    	}		    	
						for (Variable k : subkeys) {	
							keyValues[numOfKeyCol++] = k.toString();
						} 
						int numOfParms = 0;
						for (int i = 0; i < numOfKeyCol; i++) {
							numOfParms++;
							statement.setString(numOfParms, keyValues[i]);	
							sb.append(keyValues[i]).append(",");
						}
						rowsAffected = statement.executeUpdate();
						totalRowsAffected += rowsAffected;				
						statement.close();
				    	if (LogSetup.IS_LOGGING) {
				    		LogSetup.LOGGER.finer("parm Connection: group key 2: "
				    		+ ". sb=" + sb
				    		+ ". whereClause=" + whereClause
				    		+ ". keyField=" + keyField		    		
				    		+ ". "
				    		);
				    	}		    	
					}
					else {
						if (LogSetup.IS_LOGGING) {
							LogSetup.LOGGER.finer("parm Connection: elementary key: "
							);
						}
						Object keyValue = ridfldValue(keyField);
						statement.setObject(1, keyValue);		
						rowsAffected = statement.executeUpdate();  
						totalRowsAffected += rowsAffected;			
						statement.close();
					}
				}
				else {
					// Inline clauses carry their own values, so a plain Statement runs them.
					Statement statement = con.createStatement();
					rowsAffected = statement.executeUpdate(command);
					totalRowsAffected += rowsAffected;
					statement.close();
				}
			}
			catch (SQLException sqlException) {
				if (LogSetup.IS_LOGGING_INFO) {
					LogSetup.LOGGER.info("parm: Connection: catch (SQLException sqlException: "
					+ "sqlException.getMessage()=" + sqlException.getMessage()
					+ ". command=" + command
					+ ". "				
					);
				}
				System.err.println("FileControlJDBC.delete(Connection,...): catch (SQLException sqlException: "
					+ "sqlException.getMessage()=" + sqlException.getMessage()
					+ ". command=" + command
					+ ". "
				);                                        
				throw new TransactionException(sqlException,"FileControlJDBC.delete(Connection,...): catch (SQLException sqlException: "
						+ "sqlException.getMessage()=" + sqlException.getMessage()
						+ ". command=" + command
						+ ". "				
				,TransactionException.IOERR);
			}                                    
		}
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("parm con. Before return. "
					+ "totalRowsAffected=" + totalRowsAffected
					+ ". "
			);
		}		
		return totalRowsAffected;
	}	
 
	/**
	 * Opens a scrollable read-only result set per described table for the browse, falling back to
	 * a default statement when the driver refuses that type. Each query must return at least one
	 * row and is then rewound, so the first readBrowse yields the first row. An empty result
	 * closes what was opened and raises NOTFND. The statements stay open in the request until
	 * endbr.
	 */
	private BrowseRequest startbr(Connection con,String whereClause, IDatatype keyField, String orderBy, int compareMode) {
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("parm Connection. "
					+ "Hello. "
					+ "con=" + con
					+ ". whereClause=" + whereClause
					+ ". keyField=" + keyField
					+ ". orderBy=" + orderBy
					+ ". compareMode=" + compareMode
					+ ". xfdsColumns=" + xfdsColumns
					+ ". "
			);
		}

		BrowseRequest browseRequest;
		boolean isKeyHighValue = false;
		String keyStringValue = null;
		Variable keyVariable2 = null;
		// For a Variable key, a first character of 0xFF marks a high-value key; this flag is only
		// logged, and the substitution below tests the first elementary item instead.
		if(keyField instanceof Variable) {   
			keyVariable2 = (Variable)keyField;
			keyStringValue = keyVariable2.getString();
			isKeyHighValue = keyStringValue.charAt(0) == 0xFF ;
		}

		browseRequest = new BrowseRequest();
		Vector<Column> table;
		Enumeration<Vector<Column>> e;
		int tableSize;
		String tableName;
		Column col;
		StringBuffer columns;               
		String select;
		// The arrays are sized by the number of tables described, and counter fills them in
		// enumeration order.
		int tablesLength = xfdsColumns.size();
		browseRequest.resultSets = new ResultSet[tablesLength];
		browseRequest.statements = new Statement[tablesLength];
		browseRequest.tableNames = new String[tablesLength];
		// -1 tells the private readBrowse that no COUNT has been run yet for this browse.
		browseRequest.duplicateCount = -1;
		browseRequest.maxDuplicateCount= -1;
		
		Variable keyVar = keyVariable2;
		java.util.List<Variable> keyItems = keyVar != null ? keyVar.getElementaryItems() : null; 
		
		if (LogSetup.IS_LOGGING && keyItems != null) {
			LogSetup.LOGGER.finer("parm Connection 1. "
					+ "con=" + con
					+ ". whereClause=" + whereClause
					+ ". keyField=" + keyField
					+ ". orderBy=" + orderBy
					+ ". compareMode=" + compareMode			
					+ ". keyStringValue=" + keyStringValue 
					+ ". Key isHighValue=" + isKeyHighValue	
					+ ". keyItems.get(0)=" + keyItems.get(0)	
					+ ". ((char)0xff==keyItems.get(0).toString().charAt(0)))=" 
					+ ( ((char)0xff) == keyItems.get(0).toString().charAt(0) )
			);
		}

		int counter = 0;
		e = xfdsColumns.elements();
		while (e.hasMoreElements()) {
			table = e.nextElement();
			if (table == null){
				continue;
			}
			tableSize = table.size();
			if (tableSize <= 0) {    
				continue;
			}
			tableName = table.elementAt(0).getTable();
			if (tableName == null) {
				continue;
			}
			columns = new StringBuffer();
			for(int i = 0; i < tableSize; i++) {
				col = table.elementAt(i);
        		if (i > 0) {
        			columns.append(',');
        		}
       			columns.append(col.getName());
			}

			select = "";
            try {			
				if (keyItems != null && 0xFF == keyItems.get(0).toString().charAt(0)) {                    
					//	If the first column of the key holds high value, the highest existing key is looked up in a
					//	separate SQL query.  Its values are stored in the key's elementary data items and are used
					//	in the queries that follow.
					String selectHV;
					// This call sets firstSubKey; the call inside the string below sets it again
					// before firstSubKey is read, since Java evaluates the concatenation from left
					// to right.
					makeSqlKeyColumnNames();
					String orderByHV = makeSqlOrderBy(-1);										
					String highValue = new String(Character.toString((char)0xFF));
					selectHV = "SELECT " + makeSqlKeyColumnNames() + " FROM " + tableName + " where " + firstSubKey + " <= ? order by " + orderByHV;
					PreparedStatement pstmtHV = con.prepareStatement(selectHV);
							          	
					pstmtHV.setString(1, highValue);
					ResultSet rsetHV = pstmtHV.executeQuery();
        			if (rsetHV == null) {
        				throw new TransactionException("FilecontrolJDBC.startbr(Conn): No ResultSet from query {" + selectHV + "}",TransactionException.ILLOGIC);	
        			}
        			if (!rsetHV.next()) {
        				rsetHV.close();
        				pstmtHV.close();
        				throw new TransactionException("FilecontrolJDBC.startbr(Conn): Empty ResultSet from query {" + selectHV + "}",TransactionException.ILLOGIC);
        			}
        			else {
        				for (int i = 0; i <keyItems.size(); i++) {            					
        					// Values are copied by position: the i-th key item gets column i + 1
        					// of the first row, so the key column list and the elementary items
        					// have to line up.
        					keyItems.get(i).setString(rsetHV.getString(i+1));
        				}
        			}     
        			if (LogSetup.IS_LOGGING) {
        				LogSetup.LOGGER.finer("parm Connection: High value substitues: " 
        				+ rsetHV.getString(1) + ". " 
        				+ rsetHV.getString(2) + ". "           				
        				);
        			}          			
        			rsetHV.close();
        			pstmtHV.close();
				}

				String orderByClause;
				// A null orderBy simply leaves the query unordered.
				if (orderBy != null) {
					orderByClause = " ORDER BY " + orderBy;
				}
				else {
					orderByClause = "";
				}
				if (whereClause.charAt(0) == ' ') {
					select = "SELECT " + columns.toString() + " FROM " + tableName + " WHERE" + whereClause + orderByClause;
					if (LogSetup.IS_LOGGING) {
						LogSetup.LOGGER.finer("parm Connection: whereClause starts w/ ' ': "
						+ "select=" + select
						+ ". "
						);
					}							
					PreparedStatement statement = null;
					// Scrolling is requested so that beforeFirst below can rewind after the
					// emptiness test; a driver that refuses it gets a default prepared statement.
					try {
                		statement = con.prepareStatement(select,ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_READ_ONLY); 
                	}       
                	catch (SQLException resultSetException) {
    					if (LogSetup.IS_LOGGING_INFO) {
    						LogSetup.LOGGER.info("parm Connection: "
    						+ "catch (SQLException resultSetException). "                                         
    						);
    					}
                		statement = con.prepareStatement(select);                        
                	}
	    			if ("B".equals(this.ridfldType) && keyField instanceof Variable) {  
	    				Variable keyVariable = (Variable)keyField;
	    		    	StringBuffer sb = new StringBuffer();		    	
	    		    	int numOfKeyCol = 0;
	    		    	String[] keyValues = new String[tableSize];
                    	java.util.List<Variable> subkeys = keyVariable.getElementaryItems();	
                    	if (LogSetup.IS_LOGGING) {
                    		LogSetup.LOGGER.finer("parm Connection: group key 1: subkeys=" + subkeys		                    				
                    				+ ". "
                    		);
                    	}		    		    	
	    		    	for (Variable k : subkeys) { 
	    		    		keyValues[numOfKeyCol++] = k.toString();
	    		    	} 
	    		    	int numOfParms = 0; 
	    		    	try{
	    		    		// compareMode 0 uses the all-equal form and binds each key item once;
	    		    		// any other mode uses the form from makeSqlWhere and binds the first n
	    		    		// - i items for term i. Example with items K1, K2: the bindings are
	    		    		// K1, K2, K1.
	    		    		if (compareMode == 0) { 
	    		    			for (int i = 0; i < numOfKeyCol; i++) {
	    		    				numOfParms++;
	    		    				statement.setString(numOfParms, keyValues[i]); 
	    		    				sb.append(keyValues[i]).append(",");
	    		    			}		    		    			
	    		    		}
	    		    		else {
								for (int i = 0; i < numOfKeyCol; i++) { 
									for (int j = 0; j < numOfKeyCol - i; j++) { 						
		    		    				numOfParms++;
		    		    				statement.setString(numOfParms, keyValues[j]);  
		    		    				sb.append(keyValues[j]).append(",");
									}										
								}
	    		    		}
	    		    	}
	    		    	catch (SQLException sqlEx) {
	    		    		// A failed binding is printed and raised as IOERR.
	    		    		sqlEx.printStackTrace(System.err);
							throw new TransactionException("RIDFLD has null value",TransactionException.IOERR);
	    		    	}
	    		    	if (LogSetup.IS_LOGGING) {
	    		    		LogSetup.LOGGER.finer("parm Connection: group key 2: select=" + select
		    		    	+ ". sb=" + sb
	    		    		+ ". whereClause=" + whereClause
		    		    	+ ". keyField=" + keyField
	    		    		+ ". orderBy=" + orderBy
	    		    		+ ". compareMode=" + compareMode
	    		    		+". is keyValues[0] highValue?" + (0xFF == keyValues[0].charAt(0) )
	    		    		+". is keyValues[1] highValue?" + (0xFF == keyValues[1].charAt(0) )
		                    );
	    		    	}
	    			}
	    			else {
						if (LogSetup.IS_LOGGING) {
							LogSetup.LOGGER.finer("parm Connection: elementary key: "
							);
						}		    			
	                   	Object keyValue = ridfldValue(keyField);                        
	                	if (keyValue == null) {
							throw new TransactionException("RIDFLD has null value",TransactionException.IOERR);
	                	}
                        statement.setObject(1, keyValue);	
	    			}
					ResultSet rs = statement.executeQuery();
            		if (rs == null) {
            			throw new TransactionException("No ResultSet from query {" + select + "}",TransactionException.NOTFND);	
            		}
                    // An empty result closes this table's statement, and endbr closes those
                    // already stored for earlier tables, before NOTFND is raised.
                    if (!rs.next()) {
                    	rs.close();
                    	statement.close();
                    	endbr(browseRequest);
            			throw new TransactionException("Empty ResultSet from query {" + select + "}",TransactionException.NOTFND);
                    }
                    // Rewinds after the emptiness test, so the row checked here is read again by
                    // the first readBrowse.
                    rs.beforeFirst();
					browseRequest.resultSets[counter] = rs;
					browseRequest.tableNames[counter] = tableName;
					browseRequest.statements[counter] = statement;
					counter++;
				}
				else {
					select = "SELECT " + columns.toString() + " FROM " + tableName + " WHERE " + whereClause + orderByClause;
					if (LogSetup.IS_LOGGING) {
						LogSetup.LOGGER.finer("parm Connection 2. "
						+ "select= " + select
						+ ". "
						);
					}						
					Statement statement = null;
                	try {
                		// The inline form goes through a plain scrollable Statement, with the same
                		// fallback and emptiness check.
                		statement = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_READ_ONLY); 
                	}
                	catch (SQLException resultSetException) {
    					if (LogSetup.IS_LOGGING_INFO) {
    						LogSetup.LOGGER.info("parm Connection. "
    						+ "catch (SQLException resultSetException). "                                         
    						);
    					}
                		statement = con.createStatement();           	            	
                	}
                	ResultSet rs = statement.executeQuery(select);
            		if (rs == null) {
            			throw new TransactionException("No ResultSet from query {" + select + "}",TransactionException.NOTFND);	
            		}
                    if (!rs.next()) {
                    	rs.close();
                    	statement.close();
                    	endbr(browseRequest);
            			throw new TransactionException("Empty ResultSet from query {" + select + "}",TransactionException.NOTFND);
                    }
                    rs.beforeFirst();
					browseRequest.resultSets[counter] = rs;
					browseRequest.tableNames[counter] = tableName;
					browseRequest.statements[counter] = statement;
					counter++;
				}
			}	
			catch (SQLException sqlException) {
					if (LogSetup.IS_LOGGING_INFO) {				
						LogSetup.LOGGER.info("parm: Connection: catch (SQLException sqlException: "
							+ "sqlException.getMessage()=" + sqlException.getMessage()
							+ ". select=" + select 
							+ ". "
						);
					}	    
					System.err.println("FileControlJDBC.startbr(Connection,...): catch (SQLException sqlException: "
							+ "sqlException.getMessage()=" + sqlException.getMessage()
							+ ". select=" + select 
							+ ". "
					);                                                   
					throw new TransactionException(sqlException,"FileControlJDBC.startbr(Connection,...): catch (SQLException sqlException: "
							+ "sqlException.getMessage()=" + sqlException.getMessage()
							+ ". select=" + select 
							+ ". "
					,TransactionException.IOERR);                                        
			}		
		}
		return browseRequest;
	}    

	/**
	 * Closes a browse: result sets and then statements from last to first, a commit when the name
	 * VDB gives the connection contains "DB2", and then every field of the request is cleared. A
	 * null request is ignored. A close that throws stops the cleanup and the SQLException reaches
	 * the caller.
	 */
	private void endbr(BrowseRequest browseRequest) throws SQLException {
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("parm BrowseRequest. "
			+ "" 
			);
		}		
		if (browseRequest == null) {
			return;
		}
		
		ResultSet[] resultSets = browseRequest.resultSets;
		if (resultSets != null){
			ResultSet resultSet;
			// Each slot is nulled after closing, so the request no longer refers to closed
			// objects.
			for (int i = resultSets.length-1; i >= 0; i--){
				resultSet = resultSets[i];
				if (resultSet != null) {
					resultSet.close();               
					resultSets[i] = null;
				}
			}
		}
		browseRequest.resultSets = null;
		Statement[] statements = browseRequest.statements;
		Connection con = null;
		if (statements != null){
			Statement statement;
			for (int i = statements.length-1; i >= 0; i--){
				statement= statements[i];
				if (statement != null) {
					con = statement.getConnection() ;
					statement.close();               
					statements[i] = null;
				}
			}
			// con is the connection of the last statement closed; every statement of a browse was
			// created on the same connection in startbr.
			if (con != null){
				if (VDB.getConnectionName(con).contains("DB2")) {
					con.commit();
				}
			}
		}
		// Clearing keyValue and keyField leaves the request unusable until startBr builds a new
		// one.
		browseRequest.statements = null;
		browseRequest.tableNames = null;
		browseRequest.keyValue = null;
		browseRequest.keyField = null;
		browseRequest.keyLength = 0;
		browseRequest.generic = false;
		browseRequest.sysId = null;
		browseRequest.compareMode = 0;
		browseRequest.keyMode = 0;
	}

	/**
	 * Only the first error is kept; the constructor raises it after parse returns, so a later
	 * error cannot hide an earlier one.
	 */
	public void error(SAXParseException e){
		if (this.saxParseException == null){
			this.saxParseException = e;
		}
	}

	public void fatalError(SAXParseException e){
		if (this.saxParseException == null){
			this.saxParseException = e;
		}
	}        

	/**
	 * Column and group elements become entries of the column and group lists. Any other element
	 * named ridfld, rba or rrn that carries a name attribute sets that key column name. Later
	 * elements override earlier ones, including names set by key attributes on column elements, so
	 * document order decides the final names.
	 */
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("0 uri=" + uri
			+ ". localName=" + localName
			+ ". qName=" + qName
			+ ". attributes=" + attributes
			+ ". "
			);
		}
		
		// The local name can be empty when the parser is not namespace aware, so the qualified
		// name is used instead.
		if (localName == null || localName.length() == 0){
			localName = qName;
		}
		if (localName == null) {
			return;
		}                                                
		if ("column".equals(localName)) {
			declareColumn(attributes);
			return;
		}
		else if ("group".equals(localName)){
			declareGroup(attributes);
			return;
		}		
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("1 After declareColumn(). "
					+ "uri=" + uri
					+ ". localName=" + localName
					+ ". qName=" + qName
					+ ". attributes=" + attributes
					+ ". "
			);
		}
		// Only the name attribute matters here; an element named ridfld, rba or rrn without one
		// changes nothing.
		if (attributes != null) {
			String attributeName;
			String value;
			int length = attributes.getLength();
			for (int i = 0; i < length; i++) {
				attributeName = attributes.getLocalName(i);
				if (attributeName == null || attributeName.length() == 0){
					attributeName = attributes.getQName(i);
				}
				if ("name".equals(attributeName)) {                     
					value = attributes.getValue(i);                       
					if ("ridfld".equals(localName)){
						ridfld = value;
						if (LogSetup.IS_LOGGING) {
							LogSetup.LOGGER.finer("2 ridfld="+ridfld
								+ ". uri=" + uri
								+ ". localName=" + localName                                                           
								+ ". qName=" + qName
								+ ". attributes=" + attributes
								+ ". "
							);
						}
					}
					else if ("rba".equals(localName)) {
						rba = value;
					}
					else if ("rrn".equals(localName)) {
						rrn = value;
					}
				}
			}
		}                        
	}
	

	/**
	 * Same ordered insertion as declareColumn, into xfdsGroups; a group without a table is dropped
	 * after its constructor has run.
	 */
	private void declareGroup(Attributes attributes) {
		Group group = new Group(attributes); 
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("group=" + group.getName()
			+ ". "
			);
		}		
		String table = group.getTable();               
		if (table == null) {
			return;
		}
		Vector<Group> tableGroups = xfdsGroups.get(table);               
		if (tableGroups == null) {
			tableGroups = new Vector<Group>();           
			xfdsGroups.put(table, tableGroups);
		}
		int offset = group.getOffset();
		int size = tableGroups.size();                              
		if (size != 0){
			Group group2;
			boolean inserted = false;
			int i;
			for (i = 0; i < size; i++) {
				group2 = tableGroups.elementAt(i);
				if (offset < group2.getOffset()){                   
					tableGroups.insertElementAt(group, i);
					inserted = true;
					break;                                                  
				}
			}       
			if (!inserted) {
				tableGroups.addElement(group);
			}
			return;                   
		}               
		tableGroups.addElement(group);
	}
	
	/**
	 * Adds the column to its table's list just before the first column with a larger offset,
	 * keeping the list sorted; equal offsets keep document order. Example: offsets 0, 10 and then
	 * 5 give 0, 5, 10. A column without a table attribute is dropped, although its constructor may
	 * already have set the key fields.
	 */
	private void declareColumn(Attributes attributes) {
		Column column = new Column(attributes);
		String table = column.getTable();
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("1. column="+column.getName()	                                     
			+ ". table=" + table
			+ ". "
			);
		}
		if (table == null) {
			return;
		}
		Vector<Column> tableColumns = xfdsColumns.get(table);               
		if (tableColumns == null) {
			tableColumns = new Vector<Column>();           
			xfdsColumns.put(table, tableColumns);
		}
		int offset = column.getOffset();
		int size = tableColumns.size();                              
		// A linear scan per column, so building the list of n columns takes on the order of n
		// squared comparisons.
		if (size != 0){
			Column column2;
			boolean inserted = false;
			int i;
			for (i = 0; i < size; i++) {
				column2 = tableColumns.elementAt(i);
				if (offset < column2.getOffset()){                   
					tableColumns.insertElementAt(column, i);
					inserted = true;
					break;                                                  
				}
			}       
			if (!inserted) {
				tableColumns.addElement(column);
			}
			return;                   
		}               
		tableColumns.addElement(column);
	}                
                
	/**                     
	 * May be called on the ridfld, and or rba or rrn columns.
	 * @param value	May be null
	 * @return boolean      Return true if caller shall perform additional processing
	 */                         
    private boolean setKeyValue(String value) {   
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("Hello"
			);
		}		
		// A missing value accepts the key without enabling duplicate checking.
		if (value == null) {
			return true;
		}
		if (value.length() > 0) {
			// A value starting with D or d accepts the key and turns on duplicate checking for the
			// whole object. A value starting with F or f rejects the key, so the element is
			// neither marked nor copied into the key fields. An empty value or any other first
			// letter accepts it.
			switch (value.charAt(0)) {      
				case 'D':
				case 'd':
					this.checkForDuplicates = true; 
					break;
				case 'F':       
				case 'f':       
					return false;       
        		default:                               
					return true;
			}
		} 
		return true;
	}
}
