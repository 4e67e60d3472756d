/*
 * Binds one column of a fixed-layout record buffer to a SQL column, so that record bytes and JDBC
 * values can be converted both ways. Each instance keeps one or more byte offset and length pairs,
 * a usage code, and a SQL type string whose first character (and often its second) selects the
 * conversion. It also keeps an IDatatype built by DatatypeGenerator. retrieve moves a ResultSet
 * value, or a blank or zero default, into the record; updateColumn writes a Java value into it;
 * snagValue and snagToString read it back. Every one of these first rebinds the single shared
 * datatypeColumn to the caller's byte array, so each call must finish before that object is
 * reused. The static getColumns builds columns from JDBC metadata by decoding offsets and lengths
 * out of column names, and can use VDBMetadataCache.
 */
package com.welbenex.ecs.isamsql;

import com.welbenex.ecs.api.DatatypeGenerator;
import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.RuntimeEnvironment;
import com.welbenex.ecs.exec.Variable;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * @summary Describes a column in the ISAM VSAM file
 * 
 */
public class SqlColumn implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private int[] offset;
	private int[] length;
	private int usage;
	private int pictureLength;
	private String sqltype;
	private String table;
	private int place;
	private int scale;
	private boolean keyfield;
    /**
     * Conversion object built from the usage code and the primary offset and length; callers
     * rebind it to a record buffer through DatatypeGenerator.setMemory before each use.
     */
    IDatatype datatypeColumn;
    private String picString = "";

	public SqlColumn(String name, int offset, int length, int place, int usage, int piclen, String sqltype, String table) {
		this.name = name;
		this.place = place;

		// Extract component info if this is a composite key
		if (name.startsWith("idx") || name.startsWith("IDX")) {
			// Composite key names list their components after the three-letter prefix, separated
			// by a double underscore, each as offset_length. For example, idx10_4__20_6 yields
			// offsets {10, 20} and lengths {4, 6}.
			String[] keyComponents = name.substring(3).split("__");
			this.offset = new int[keyComponents.length];
			this.length = new int[keyComponents.length];
			for (int i = 0; i < keyComponents.length; i++) {
				int idx = keyComponents[i].indexOf('_');
				// A component with no underscore, or with one in the first position, cannot be
				// split into offset and length. In that case the arrays are replaced by the single
				// constructor values and every component already parsed is discarded.
				if (idx <= 0) {
					this.offset = new int[]{offset};
					this.length = new int[]{length};
					break;
				} else {
					try {
						// A component such as 10_4 has its underscore at index 2, so its offset is
						// 10 and its length is 4.
						this.offset[i] = Integer.parseInt(keyComponents[i].substring(0, idx));
						this.length[i] = Integer.parseInt(keyComponents[i].substring(idx + 1));
					} catch (NumberFormatException nfe) {
						// The component information was not parseable, so revert to the primary offset & length
						this.offset = new int[]{offset};
						this.length = new int[]{length};
						break;
					}
				}
			}
		} else if (name.toLowerCase().startsWith("ci_")) {
			String[] keyComponents = null;
			if (name.toLowerCase().startsWith("ci_n")) {
				// Names starting with ci_n skip nine characters before the component list; other
				// ci_ names skip six. Component parsing then works as in the idx branch.
				keyComponents = name.substring(9).split("__");
			} else {
				keyComponents = name.substring(6).split("__");
			}
			this.offset = new int[keyComponents.length];
			this.length = new int[keyComponents.length];
			for (int i = 0; i < keyComponents.length; i++) {
				int idx = keyComponents[i].indexOf('_');
				if (idx <= 0) {
					this.offset = new int[]{offset};
					this.length = new int[]{length};
					break;
				} else {
					try {
						this.offset[i] = Integer.parseInt(keyComponents[i].substring(0, idx));
						this.length[i] = Integer.parseInt(keyComponents[i].substring(idx + 1));
					} catch (NumberFormatException nfe) {
						// The component information was not parseable, so revert to the primary offset & length
						this.offset = new int[]{offset};
						this.length = new int[]{length};
						break;
					}
				}
			}
		} else {
			// Ordinary columns have exactly one component, so getComponentCount returns 1 and
			// isSplitKey returns false.
			this.offset = new int[]{offset};
			this.length = new int[]{length};
		}
		this.usage = usage;
		this.pictureLength = piclen;
		this.sqltype = sqltype;
		this.table = table;
        // The datatype is built from the constructor's offset and length arguments, not from the
        // parsed components. The scale field is not assigned by this constructor and is still zero
        // here.
        datatypeColumn = DatatypeGenerator.create(usage, null, offset, length, place, scale, pictureLength);
        // Fix up FLUSH issue
        if (datatypeColumn instanceof Variable) {
            ((Variable) datatypeColumn).setAlwaysFlush(true);
        }
        // The packed sign encoding is a static setting on Variable. It is filled from the NUMPROC
        // global parameter only while it is still zero, so only the first column created after
        // that point sets it.
        if (Variable.getPackedSignEncoding() == 0) {
            Variable.setPackedSignEncoding(RuntimeEnvironment.getGlobalParameter("NUMPROC"));
        }

	}

    /**
     * @summary Create a non-hdb copy of this column
     */
    public SqlColumn createWorkingCopy() {
        // The copy starts at offset 0 and uses the summed component length, so its datatype spans
        // the whole key. Because the name is passed unchanged, a name with an idx or ci_ prefix is
        // parsed again, and that copy's offset and length arrays come back with the encoded
        // component values.
        return new SqlColumn(name, 0, getLength(), place, usage, pictureLength, sqltype, table);
    }
    
    /**
     * @summary Get IDatatype, for ease in saving an IBuffer to result set
     */
    public IDatatype getIDataTypeColumn() {
        return datatypeColumn;
    }

	/**
	 * Builds a column from XML attributes read by a SAX parser. Each attribute is matched by local
	 * name, or by qualified name when the local name is empty. Both the usage and type attributes
	 * set usage, so whichever appears later wins. The offset and length attributes must both be
	 * present; otherwise the arrays stay null and the offset[0] lookup at the end of the
	 * constructor fails.
	 */
	public SqlColumn(Attributes attributes) {
		pictureLength = 0;
		place = 0;
		scale = 0;
		String localName;
		String value;
		if (attributes != null) {
			int attributesLength = attributes.getLength();
			for (int i = 0; i < attributesLength; i++) {
				localName = attributes.getLocalName(i);
				if (localName == null || localName.length() == 0) {
					localName = attributes.getQName(i);
				}
				if (localName != null) {
					value = attributes.getValue(i);
					if (value != null) {
						if ("name".equals(localName)) {
							name = value;
						} else if ("offset".equals(localName)) {
							// Columns read from attributes always have a single component, even
							// when the name carries an idx or ci_ prefix.
							offset = new int[]{Integer.parseInt(value.trim())};
						} else if ("length".equals(localName)) {
							length = new int[]{Integer.parseInt(value.trim())};
						} else if ("usage".equals(localName)) {
							usage = Integer.parseInt(value.trim());
						} else if ("type".equals(localName)) {
							usage = Integer.parseInt(value.trim());
						} else if ("piclen".equals(localName)) {
							pictureLength = Integer.parseInt(value.trim());
						} else if ("sqltype".equals(localName)) {
							sqltype = value;
						} else if ("table".equals(localName)) {
							table = value;
						} else if ("place".equals(localName)) {
							place = Integer.parseInt(value.trim());
						} else if ("scale".equals(localName)) {
							scale = Integer.parseInt(value.trim());
						} else if ("picstring".equals(localName)) {
							// The picture string is upper-cased, so readers of getPicString see
							// only capitals.
							picString = value.toUpperCase();
						}
					}
				}
			}
		}
        // Unlike the other constructor, this one uses place and scale values that came from the
        // attributes, and it does not touch the packed sign encoding.
        datatypeColumn = DatatypeGenerator.create(usage, null, offset[0], length[0], place, scale, pictureLength);
        // Fix up FLUSH issue
        if (datatypeColumn instanceof Variable) {
            ((Variable) datatypeColumn).setAlwaysFlush(true);
        }

	}
	
	public boolean isKeyField() {
		return keyfield;
	}

	/**
	 * @return the column name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param str
	 *            the column name to set
	 */
	public void setName(String str) {
		name = str;
	}

	public int getOffset() {
		// The first component's offset is the position where retrieve, updateColumn and snagValue
		// bind the datatype.
		return offset[0];
	}

	public boolean isSplitKey() {
		// True only when the name decoded into two or more offset_length components.
		return (offset.length > 1);
	}

	public int getComponentCount() {
		return offset.length;
	}

	public int getOffset(int n) {
		// The index must be below getComponentCount(); there is no range check beyond the array
		// itself.
		return offset[n];
	}

	public void setOffset(int off) {
		// Only the offset array changes. The datatype keeps the length it was built with, and
		// later calls bind it at this new offset.
		this.offset = new int[]{off};
	}

	// Total length over all key components
	public int getLength() {
        // For components with lengths {4, 6}, the total is 10.
        int tot = 0;
        for (int j = 0; j < length.length; j++) {
            tot += length[j];
        }
        return tot;
	}

	public boolean isTypeNumeric() {
        // This assumes datatypeColumn is a Variable; any other IDatatype makes the cast throw
        // ClassCastException.
        return ((Variable) datatypeColumn).isTypeNumeric();
	}

	public int getLength(int n) {
		return length[n];
	}

	public void setLength(int len) {
		// Collapses a split key to a single component. The datatype is not rebuilt.
		this.length = new int[]{len};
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

	public String getPicString() {
		return picString;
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

	// Writes the calendar value into data using the column's date format
	private void storeDate(Calendar cal, byte data[], int storeoffset) {
		// The format is picked from the first component's length and then replaced by everything
		// after the first character of sqltype, when there is more. For example, sqltype DYYMMDD
		// gives the format YYMMDD. A length with no default and a one-character sqltype leave the
		// single literal ?.
		String format = null;
		switch (length[0]) {		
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
		default:
			break;
		}
		if (sqltype.length() > 1) {
			format = sqltype.substring(1);
		}
		if (format == null) {
			format = "?";
		}
		
		int formatlen = format.length();
		int count;
		int j;
		char c;
		String partial;
		
		int val;
		
		// nib and nibfilled carry half a BCD byte from one @0 field to the next, so packed fields
		// pair up across loop iterations.
		int nib = 0;
		boolean nibfilled = false;
		
		// The storage mode applies only to the run of characters that follows its @ marker and is
		// reset to -1 at the end of each run. A value of -1 means the run is written as ASCII
		// text.
		int storage = -1;
		for (int i = 0; i<formatlen; i++) {
			count = 1;
			c = format.charAt(i);
			// A marker such as @2 selects binary storage for the next run, and i is moved past the
			// marker to that run's first character. An @ not followed by a digit from 0 to 8 is
			// skipped, and the following character starts the run.
			if (c == '@') {
				++i;
				c = format.charAt(i);
				if (c >= '0' && c <= '8') {
					storage = c - '0';
					++i;
					c = format.charAt(i);
				}
			}
			// Counts how many times the character repeats, so YYYY forms a single run with count
			// 4. i is then moved to the run's last character.
			for (j = i+1; j<formatlen; ++j) {
				if (c == format.charAt(j)) {
					++count;
				} else {
					break;
				}
			}
			i += (count-1);
			
			partial = null;
			val = 0;
			switch (c) {
			// Digit characters in the format stand for themselves. They give a fixed value both as
			// text and for the binary modes.
			case '0':
				val = 0;
				partial = "0";
			    break;
			case '1':
				val = 1;
				partial = "1";
			    break;
			case '2':
				val = 2;
				partial = "2";
			    break;
			case '3':
				val = 3;
				partial = "3";
			    break;
			case '4':
				val = 4;
				partial = "4";
			    break;
			case '5':
				val = 5;
				partial = "5";
			    break;
			case '6':
				val = 6;
				partial = "6";
			    break;
			case '7':
				val = 7;
				partial = "7";
			    break;
			case '8':
				val = 8;
				partial = "8";
			    break;
			case '9':
				val = 9;
				partial = "9";
			    break;
			case 'D':
				val = cal.get(Calendar.DAY_OF_MONTH);
				partial = String.valueOf(val);
				break;
			case 'M':
				// Calendar months start at zero, so one is added: March is 2 in the Calendar and
				// is written as 3.
				val = cal.get(Calendar.MONTH);
				++val;
				partial = String.valueOf(val);
				break;
			case 'Y':
				val = cal.get(Calendar.YEAR);
				partial = String.valueOf(val);
				break;
			case 'C':
				// century
				val = cal.get(Calendar.YEAR);
				val /= 100;
				partial = String.valueOf(val);
				break;
			case 'J':
			case 'E':
				val = cal.get(Calendar.DAY_OF_YEAR);
				partial = String.valueOf(val);
				break;
			case 'H':
				val = cal.get(Calendar.HOUR_OF_DAY);
				partial = String.valueOf(val);
				break;
			case 'N':
				val = cal.get(Calendar.MINUTE);
				partial = String.valueOf(val);
				break;
			case 'S':
				val = cal.get(Calendar.SECOND);
				partial = String.valueOf(val);
				break;
			case 'T':
				// The millisecond part of the epoch time is cut down to hundredths: 1234567 ms
				// gives 567, which becomes 56.
				long t = cal.getTime().getTime();
				t %= 1000;
				t /= 10;
				val = (int)t; // hundredths of seconds
				partial = String.valueOf(val);
				break;
			default:
				// Any other character is copied literally as the whole run, for example a slash or
				// a dash between fields.
				partial = format.substring(i - count + 1, i + 1);
				break;
			}
			if (storage < 0) {
				// Text is cut to the run width by keeping the rightmost digits, so the year 2024
				// written as YY becomes 24. Shorter text is padded on the left with zeros, so
				// month 3 written as MM becomes 03. Runs longer than 32 characters cannot be
				// padded from the zero string.
				if (partial.length() > count) {
					partial = partial.substring(partial.length() - count);
				} else if (partial.length() < count) {
					partial = "00000000000000000000000000000000".substring(0, (count - partial.length())) + partial;
				}
				int plen = partial.length();
				for (int k = 0; k<plen; k++) {
					data[storeoffset++] = (byte)(partial.charAt(k) & 0xFF);
				}
			} else {
				switch (storage) {
				case 0:
					// BCD, Digits Only
					if (nibfilled == true) {
						// The second @0 value goes into the low nibble after the first is shifted
						// up. Digits 1 then 2 give the byte 0x12. A lone first value is held back
						// and never written if no second @0 field follows.
						nib <<= 4;
						nib |= val;
						data[storeoffset++] = (byte)nib;
						nib = 0;
						nibfilled = false;
					} else {
						nib = val;
						nibfilled = true;
					}
					break;
				case 1:
					// Modes 1, 2, 4 and 8 write the value's low byte first, and that many bytes.
					// For example, mode 2 with 2024 (0x07E8) writes E8 and then 07. Modes 3, 5, 6
					// and 7 write nothing.
					data[storeoffset++] = (byte)(val & 0xFF);
					break;
				case 2:
					data[storeoffset++] = (byte)(val & 0xFF); val >>= 8;
					data[storeoffset++] = (byte)(val & 0xFF); val >>= 8;
					break;
				case 4:
					data[storeoffset++] = (byte)(val & 0xFF); val >>= 8;
					data[storeoffset++] = (byte)(val & 0xFF); val >>= 8;
					data[storeoffset++] = (byte)(val & 0xFF); val >>= 8;
					data[storeoffset++] = (byte)(val & 0xFF); val >>= 8;
					break;
				case 8:
					data[storeoffset++] = (byte)(val & 0xFF); val >>= 8;
					data[storeoffset++] = (byte)(val & 0xFF); val >>= 8;
					data[storeoffset++] = (byte)(val & 0xFF); val >>= 8;
					data[storeoffset++] = (byte)(val & 0xFF); val >>= 8;
					data[storeoffset++] = (byte)(val & 0xFF); val >>= 8;
					data[storeoffset++] = (byte)(val & 0xFF); val >>= 8;
					data[storeoffset++] = (byte)(val & 0xFF); val >>= 8;
					data[storeoffset++] = (byte)(val & 0xFF); val >>= 8;
					break;
				}
			}
			storage = -1;
		}
	}

	/**
	 * The column is bound to the record at offset[0]. With a null ResultSet, a blank or zero
	 * default is written instead of a database value. A SQL NULL is also written as a blank or
	 * zero.
	 */
	public void retrieve(ResultSet rs, byte[] data) throws SQLException {        
	    // The column is bound at offset[0]; storeDate, for date columns, writes at that same
	    // offset directly into data.
	    DatatypeGenerator.setMemory(datatypeColumn, data, offset[0]);
		// An empty or null type is changed to A on the field itself, so later calls also see A.
		if (sqltype == null || sqltype.length() == 0)
			sqltype = "A";
		switch (sqltype.charAt(0)) {
		case 'A':
		case 'C':
		case 'S':
			if (rs == null) {
                String result = " "; 
                datatypeColumn.fromText(result);                
			} else {
                // Values are fetched by column name. Any other column that has the same name in
                // the result set is not told apart here.
                String result = rs.getString(name); 
				if (result != null) {
                    datatypeColumn.fromText(result);                    
				} else
	                datatypeColumn.fromText(" ");
			}
			break;
		case 'D':
			if (rs == null) {
                String result = " "; 
                datatypeColumn.fromText(result);                
			} else {
				// A SQL NULL date is written as a blank; otherwise rs.getDate is passed into
				// Calendar.setTime.
				java.sql.Date d = rs.getDate(name);
				if (d == null) {
					datatypeColumn.fromText(" ");
					break;
				}
	            Calendar cal = Calendar.getInstance();
	            cal.setTime(d);
                // storeDate writes the formatted bytes straight into the record without going
                // through datatypeColumn.
                storeDate(cal, data, offset[0]);

			} 
			break;
		case 'N':			
				// The second character of an N type selects the numeric form: 1 is float, 2 is
				// double, P and Z are decimal text, and B is binary sized by the first component's
				// length. Anything else, or no second character, is handled as decimal text.
				if (sqltype.length() > 1) {
					switch (sqltype.charAt(1)) {
					case '1':
						if (rs == null) {
						    float result = (float)0.0;   
				            datatypeColumn.fromFloat(result);                			    
						} else {
    					    // JDBC returns 0 from getFloat, getDouble, getByte, getShort, getInt
    					    // and getLong for SQL NULL, so a NULL in these branches is stored as
    					    // zero.
    					    float result = rs.getFloat(name);
					        datatypeColumn.fromFloat(result);                                			    
						}
						break;
					case '2':
						if (rs == null) {
	                        double result = 0.0;   
				            datatypeColumn.fromDouble(result);
						} else {
	                        double result = rs.getDouble(name); 
				            datatypeColumn.fromDouble(result);
						}
						break;
					case 'P':
					case 'Z':
						if (rs == null) {
	                        int result = 0;           
				            datatypeColumn.fromInt(result);							
						} else {
	                        // The decimal goes in through its string form, so the datatype
	                        // receives, for example, 12.50 with its scale kept.
	                        BigDecimal result1 = rs.getBigDecimal(name);         
	                        if (result1 != null) {
	                            String result = result1.toString();
	                            datatypeColumn.fromText(result);	                                                        
	                        } else {
	                            int result = 0;           
	                            datatypeColumn.fromInt(result);
	                        }							
						}
						break;
					case 'B':
						// Binary integers are chosen by byte width: 1, 2, 4 or 8 bytes use the
						// matching JDBC getter, and any other width falls back to decimal text.
						switch (length[0]) {
						case 1:
							if (rs == null) {
		                        byte result = 0;           
					            datatypeColumn.fromByte(result);
							} else {
								byte result = rs.getByte(name);  
					            datatypeColumn.fromByte(result);
							}
							break;
						case 2:
							if (rs == null) {
		                        short result = 0;            
					            datatypeColumn.fromShort(result);
							} else {
								short result = rs.getShort(name);      
					            datatypeColumn.fromShort(result);
							}
							break;
						case 4:
							if (rs == null) {
		                        int result = 0;            
					            datatypeColumn.fromInt(result);
							} else {
				                int result = rs.getInt(name); 
					            datatypeColumn.fromInt(result);
							}
							break;
						case 8:
							if (rs == null) {
		                        long result = 0;         
					            datatypeColumn.fromLong(result);							
							} else {
				                long result = rs.getLong(name);      
					            datatypeColumn.fromLong(result);
							}
							break;
						default:
							if (rs == null) {
		                        int result = 0;         
					            datatypeColumn.fromInt(result);							
							} else {
		                        BigDecimal result1 = rs.getBigDecimal(name);         
		                        if (result1 != null) {
		                            String result = result1.toString();
		                            datatypeColumn.fromText(result);	                                                        
		                        } else {
		                            int result = 0;           
		                            datatypeColumn.fromInt(result);
		                        }							
							}
							break;
						}
						break;
					default:
						if (rs == null) {
	                        int result = 0;         
				            datatypeColumn.fromInt(result);							
						} else {
	                        BigDecimal result1 = rs.getBigDecimal(name);         
	                        if (result1 != null) {
	                            String result = result1.toString();
	                            datatypeColumn.fromText(result);	                                                        
	                        } else {
	                            int result = 0;           
	                            datatypeColumn.fromInt(result);
	                        }							
						}
						break;
					}
				} else {
					if (rs == null) {
                        int result = 0;         
			            datatypeColumn.fromInt(result);							
					} else {
                        BigDecimal result1 = rs.getBigDecimal(name);         
                        if (result1 != null) {
                            String result = result1.toString();
                            datatypeColumn.fromText(result);	                                                        
                        } else {
                            int result = 0;           
                            datatypeColumn.fromInt(result);
                        }							
					}
				}

			break;
		case 'B':
			if (rs == null) {
                byte[] result = new byte[1]; 
                datatypeColumn.fromByteArray(result);              
			} else {
                // A null or missing byte value is replaced by a single zero byte rather than an
                // empty array.
                byte[] result = rs.getBytes(name);
                if (result != null) {
                    datatypeColumn.fromByteArray(result);                    
                } else
                    datatypeColumn.fromByteArray(new byte[1]);                    
			}
			break;
		case 'L':
			if (rs == null) {
                boolean result = false; 
                datatypeColumn.fromBoolean(result);                			    
			} else {
                // getBoolean returns false for SQL NULL, so NULL and false store the same thing.
                boolean result = rs.getBoolean(name);
                datatypeColumn.fromBoolean(result);                			    
			} 
			break;
		default:
			if (rs == null) {
                String result = " "; 
                datatypeColumn.fromText(result);                			    
			} else {
                String result = rs.getString(name); 
                if (result == null)
                    datatypeColumn.fromText(" ");                                        
                else
                    datatypeColumn.fromText(result);                                        
			}
			break;
		}
	}

	// Called to update a single column in a buffer before it is put
	@SuppressWarnings("UnusedAssignment")
	public Object updateColumn(byte[] data, int offsetIntoData, Object value) throws NumberFormatException {
        // Binds at offset[0] regardless of offsetIntoData, the same as retrieve.
        DatatypeGenerator.setMemory(datatypeColumn, data, offset[0]);
		if (sqltype == null || sqltype.length() == 0)
			sqltype = "A";

		String strval = null;
		byte[] _byte = null;
		// Only String and byte[] values are recognized. For any other object strval and _byte stay
		// null, so numeric columns get zero and text columns get a single space.
		if (value instanceof String) {
			strval = (String)value;
		}
		if (value instanceof byte[]) {
			_byte = (byte[])value;
		}
		Object ret = null;

		// A byte array is written as-is whatever the SQL type, and the stored bytes are returned.
		// An empty array is replaced by one zero byte.
		if (_byte != null) {
			if (_byte.length == 0)
				_byte = new byte[1];
	        datatypeColumn.fromByteArray(_byte);
 		    return datatypeColumn.toByteArray();
		}
		
		switch (sqltype.charAt(0)) {
			case 'B':
				if (_byte == null) {
					// For a binary column a String goes in through fromText, and the result comes
					// back as text rather than bytes.
					if (strval != null) {
                        datatypeColumn.fromText(strval);
                        return datatypeColumn.toText();
					}
					_byte = new byte[1];
				}
                datatypeColumn.fromByteArray(_byte);
                return datatypeColumn.toByteArray();
			case 'N':
				if (sqltype.length() > 1) {
					switch (sqltype.charAt(1)) {
					case 'P':
					case 'Z':							
						// An empty or null string stores zero. Otherwise the string must be a
						// valid decimal, or NumberFormatException reaches the caller.
						if (strval == null || strval.isEmpty()) {
                            int result = 0;           
                            datatypeColumn.fromInt(result);
                            ret = 0;							
						} else {
                            BigDecimal result1 = new BigDecimal(strval);           
                            String result = result1.toString();           
                            datatypeColumn.fromText(result);
                            // The returned value is the parsed input in canonical form, for
                            // example "1.50" gives 1.50, not a value read back from the record.
                            ret = result;
						}
						break;
					case '1':
						if (strval == null || strval.isEmpty()) {
                            float result = 0.0f;       
                            datatypeColumn.fromFloat(result);
                            ret = result;
						} else {
                            // Float.valueOf and the other parsers below throw
                            // NumberFormatException on text that is not a number; that exception
                            // is declared by this method.
                            float result = Float.valueOf(strval);
                            datatypeColumn.fromFloat(result);
                            ret = result;
						}
						break;
					case '2':
						if (strval == null || strval.isEmpty()) {
                            double result = 0.0;       
                            datatypeColumn.fromDouble(result);
                            ret = result;
						} else {
                            double result = Double.valueOf(strval);
                            datatypeColumn.fromDouble(result);
                            ret = result;
						}
						break;
					case 'B':
						switch (length[0]) {
						case 1:
							if (strval == null || strval.isEmpty()) {
                                byte result = 0;       
                                datatypeColumn.fromByte(result);
                                ret = result;
							} else {
				                // A one-byte column stores the first byte of the string's
				                // encoding, not its numeric value. For example, "7" stores 0x37
				                // (55) in an ASCII-compatible charset.
				                byte result = strval.getBytes()[0];      
					            datatypeColumn.fromByte(result);
								ret = result;
							}
							break;
						case 2:
							if (strval == null || strval.isEmpty()) {
                                short result = 0;           
                                datatypeColumn.fromShort(result);
                                ret = result;
							} else {
                                // Short.parseShort rejects values outside -32768 to 32767 with
                                // NumberFormatException.
                                short result = Short.parseShort(strval);           
                                datatypeColumn.fromShort(result);
                                ret = result;
							}
							break;
						case 4:
							if (strval == null || strval.isEmpty()) {
                                int result = 0;           
                                datatypeColumn.fromInt(result);
                                ret = result;
							} else {
                                int result = Integer.parseInt(strval);           
                                datatypeColumn.fromInt(result);
                                ret = result;
							}
							break;
						case 8:
							if (strval == null || strval.isEmpty()) {
                                long result = 0;           
                                datatypeColumn.fromLong(result);
                                ret = result;
							} else {
                                long result = Long.valueOf(strval);           
                                datatypeColumn.fromLong(result);
                                ret = result;
							}
							break;	
						default:
							if (strval == null || strval.isEmpty()) {
                                int result = 0;           
                                datatypeColumn.fromInt(result);
                                ret = result;
							} else {
                                BigDecimal result1 = new BigDecimal(strval);           
                                String result = result1.toString();           
                                datatypeColumn.fromText(result);
                                ret = result;
							}
							break;		
						}
						break;
					default:
						if (strval == null || strval.isEmpty()) {
                            int result = 0;           
                            datatypeColumn.fromInt(result);
                            ret = result;
						} else {
                            BigDecimal result1 = new BigDecimal(strval);           
                            String result = result1.toString();           
                            datatypeColumn.fromText(result);
                            ret = result;
						}
						break;
					}
				} else {
					if (strval == null || strval.isEmpty()) {
                        int result = 0;           
                        datatypeColumn.fromInt(result);
                        ret = result;
					} else {
                        BigDecimal result1 = new BigDecimal(strval);           
                        String result = result1.toString();           
                        datatypeColumn.fromText(result);
                        ret = result;
					}
				}
				break;
			default:
				// Text columns, and date columns too since D has no case here, get a single space
				// for null or empty input. The returned value is the text as the datatype holds it
				// after conversion.
				if (strval == null || strval.isEmpty())
					strval = " ";
                datatypeColumn.fromText(strval);
                ret = datatypeColumn.toText();
		}
	return ret;
	}

	public String snagToString(byte[] data, int offsetIntoData) {
        // Unlike the other accessors, this one adds offsetIntoData to the column offset, so data
        // can be a larger buffer that holds the record at that offset.
        DatatypeGenerator.setMemory(datatypeColumn, data, offset[0] + offsetIntoData);
        String value = null;
        // toPlainString avoids exponent notation, so a value of 1E+3 comes out as 1000.
        if(datatypeColumn instanceof Numeric)
            value = datatypeColumn.toBigDecimal().toPlainString();            
        else
            value = datatypeColumn.toText();                
        return value;
	}
	
	// Reads the column bytes back as a Date, Time or Timestamp according to the date format
	private Object toDateLike() {
		Object value = null;
		
		int century = 0;
		int year = 0;
		int month = 0;
		int date = 0;
		int hour = 0;
		int minute = 0;
		int second = 0;
		int millisecond = 0;
		int yearcount = 0;
		
		int count;
		int j;
		char c;
		
		long val;
		
		int storage = -1;
		String format = null;
		// Chooses the format the same way storeDate does, so reading uses the layout that writing
		// used.
		switch (length[0]) {		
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
		default:
			break;
		}
		if (sqltype.length() > 1) {
			format = sqltype.substring(1);
		}
		if (format == null) {
			format = "?";
		}
		
		int formatlen = format.length();
		// The bytes come from the datatype's current binding, so a caller must have called
		// setMemory first, as snagValue does.
		byte[] bb = datatypeColumn.toByteArray();
		int ofs = 0;
		int b = 0;
		// Each iteration consumes one run of identical format characters and moves i past it. An @
		// marker moves i forward first, just as in storeDate.
		for (int i = 0; i<formatlen; i = i + count) {
			count = 1;
			c = format.charAt(i);
			if (c == '@') {
				++i;
				c = format.charAt(i);
				if (c >= '0' && c <= '8') {
					storage = c - '0';
					++i;
					c = format.charAt(i);
				}
			}
			for (j = i+1; j<formatlen; ++j) {
				if (c == format.charAt(j)) ++count;
				else break;
			}

			val = 0;
			// Storage -1 and 0 both read count ASCII digits, with each byte minus 0x30 added after
			// a decimal shift. So "2024" read as YYYY gives 2024. A run of literal characters
			// still consumes its bytes here.
			switch (storage) {
			case -1:
			case 0:	// Ascii local
					for (int k = 0; k<count; k++) {
						val *= 10;
						b = bb[ofs++];
						b -= 0x30;
						val += b;
					}
					break;
			case 1:
					// Mode 1 reads one signed byte, so values above 127 come back negative.
					val = bb[ofs++];
					break;
			case 2:	
					// 2 byte big endian
					val = (bb[ofs++] & 0xFF) << 8 | (bb[ofs++] & 0xFF);
					break;		
			
			case 4:
					val = ((long)(bb[ofs++] & 0xFF)) << 24 | (bb[ofs++] & 0xFF) << 16 | (bb[ofs++] & 0xFF) << 8 | (bb[ofs++] & 0xFF);
					break;
			
			case 8:
					val = ((long)(bb[ofs++] & 0xFF)) << 56 | ((long)(bb[ofs++] & 0xFF)) << 48 
					    | ((long)(bb[ofs++] & 0xFF)) << 40 | ((long)(bb[ofs++] & 0xFF)) << 32 
					    | ((long)(bb[ofs++] & 0xFF)) << 24 | ((long)(bb[ofs++] & 0xFF)) << 16 
					    | ((long)(bb[ofs++] & 0xFF)) << 8  | ((long)(bb[ofs++] & 0xFF));					
					break;
			}

			switch (c) {
			case 'D':
				date = (int)val;
				break;
			case 'M':
				// Stored months start at 1 and Calendar months start at 0, so 03 becomes 2.
				month = (int)(val - 1);
				break;
			case 'Y':
				year = (int)val;
				yearcount = count;
				break;
			case 'S':
				second = (int)val;
				break;
			case 'H':
				hour = (int)val;
				break;
			case 'N':
				minute = (int)val;
				break;
			case 'T':
				millisecond = (int)val;
				millisecond *= 10;
				break;
			case 'C':
				// century
				if (count == 1) {
					// A single century digit is offset by 19, so 0 means 19 and 1 means 20. A
					// two-digit century is taken as it stands.
					century = (int)(val + 19);
				} else if (count == 2) {
					century = (int)val;
				}
				break;
			default:
				break;
			}
			storage = -1;
		}	
		// Years are turned into an offset from 1900, and 1900 is added back when the Calendar is
		// set. With century 20 and year 24, the offset is 2024 - 1900 = 124. A two-digit year
		// without a century is kept, so 24 becomes 1924. A four-digit year is used directly.
		if (century != 0) {
			if (yearcount == 2) {
				year = (year + (century*100)) - 1900;
			} else if (yearcount == 4) {
				year = year - 1900;
			}
		} else {
			if (yearcount == 2) {
			} else if (yearcount == 4) {
				year = year - 1900;
			}
		}
	boolean hms = false;
	boolean ymd = false;	
		// hms is true when any time field is non-zero and ymd when any date field is non-zero.
		// Month holds the zero-based value here, so a January-only date contributes 0.
		hms = ((hour != 0) || (minute != 0) || (second != 0))?true:false;
		ymd = ((year != 0)  || (month  != 0) || (date   != 0))?true:false;				
		// A Timestamp needs both a date and a time part, or non-zero hundredths. A date at exactly
		// midnight with no hundredths becomes a java.sql.Date. For example, 20240315000000 in
		// format YYYYMMDDHHNNSS gives a Date.
		boolean isTimestamp = (hms && ymd) || (millisecond != 0);
		// The Calendar starts at the current moment, so any field not set below keeps its current
		// value. This includes the milliseconds for Time and the time of day for Date.
		Calendar cal = Calendar.getInstance();
		if (isTimestamp) {				
	        cal.set(Calendar.YEAR, year + 1900);
	        cal.set(Calendar.MONTH, month);
	        cal.set(Calendar.DATE, date);
	        cal.set(Calendar.HOUR_OF_DAY, hour);
	        cal.set(Calendar.MINUTE, minute);
	        cal.set(Calendar.SECOND, second);
	        cal.set(Calendar.MILLISECOND, millisecond);
			value = new java.sql.Timestamp(cal.getTimeInMillis());
		} else if (hms) {
	        cal.set(Calendar.YEAR, year + 1900);
	        cal.set(Calendar.MONTH, month);
	        cal.set(Calendar.DATE, date);
	        cal.set(Calendar.HOUR_OF_DAY, hour);
	        cal.set(Calendar.MINUTE, minute);
	        cal.set(Calendar.SECOND, second);
			value = new java.sql.Time(cal.getTimeInMillis());
		} else {
	        cal.set(Calendar.YEAR, year + 1900);
	        cal.set(Calendar.MONTH, month);
	        cal.set(Calendar.DATE, date);
			value = new java.sql.Date(cal.getTimeInMillis());
		}
		return value;
	}

	// Snag the value.
	public Object snagValue(byte[] data, int offsetIntoData) {
		Object value = null;
        // Binds at offset[0]; offsetIntoData is not added here, unlike snagToString.
        DatatypeGenerator.setMemory(datatypeColumn, data, offset[0]);

        // An empty or null type is set to A on the field itself, the same as in retrieve and
        // updateColumn.
        if (sqltype == null || sqltype.length() == 0)
			sqltype = "A";
		// The first type character selects the Java type returned. These mirror the retrieve
		// cases, with NF added, which returns text.
		switch (sqltype.charAt(0)) {
		case 'A':
		case 'C':
		case 'S':
			value = datatypeColumn.toText();            
			break;
		case 'B':
			value = datatypeColumn.toByteArray();            
			break;
		case 'D':
			// Date columns are decoded from the record bytes into a Date, Time or Timestamp rather
			// than read through the datatype's own conversions.
			value = toDateLike();
			break;
		case 'N':
			if (sqltype.length() > 1) {
				switch (sqltype.charAt(1)) {
				case 'P':
				case 'Z':							
					value = datatypeColumn.toBigDecimal();
					break;
				case '1':
					value = datatypeColumn.toFloat();
					break;
				case '2':
					value = datatypeColumn.toDouble();
					break;
				case 'F':
					value = datatypeColumn.toText();
					break;
				case 'B':
					// Binary integers come back boxed as Byte, Short, Integer or Long for widths
					// 1, 2, 4 and 8. Other widths come back as BigDecimal.
					switch (length[0]) {
					case 1:
						value = datatypeColumn.toByte();
						break;
					case 2:
						value = datatypeColumn.toShort();
						break;
					case 4:
						value = datatypeColumn.toInt();
						break;
					case 8:
						value = datatypeColumn.toLong();
						break;		
					default:
						value = datatypeColumn.toBigDecimal();
						break;		
					}
					break;
				default:
					value = datatypeColumn.toBigDecimal();
					break;
				}
			} else {
				value = datatypeColumn.toBigDecimal();
			}
			break;
        case 'L':
            value = datatypeColumn.toBoolean();                       
            break;
		default:
            value = datatypeColumn.toText();            
		}
		return value;
	}
	
	@Override
	public String toString() {
		String str;
		// Offsets and lengths are listed per component, so a two-part key prints as (10 20 ) and
		// (4 6 ).
		String off = "(";
		for (int i = 0; i<this.offset.length; i++)
			off += (this.offset[i] + " ");
		off += ")";
		
		String len = "(";
		for (int i = 0; i<this.length.length; i++)
			len += (this.length[i] + " ");
		len += ")";
		str = "\nSqlColumn: name=" + name + ", offset=" + off + ", length=" + len + ", piclen=" + pictureLength + ", table=" + table
			+ ", keyfield=" + keyfield + ", usage=" + usage + ". sqltype=" + sqltype + ", place=" + place + ", scale=" + scale;
		return str;
	}

    public static Vector<SqlColumn> getColumns(String dbTable, Connection conn, DBMS dbms, int driverMajorVersion) {
    	// Delegates with commitConnection set to true, so a connection that is not in auto-commit
    	// mode is committed around the metadata read.
    	return getColumns(dbTable, conn, dbms, driverMajorVersion, true);
    }
    
    // Reads the VDB columns of the table from the database metadata, retrying once with upper-cased names
    public static Vector<SqlColumn> getColumns(String dbTable, Connection conn, DBMS dbms, int driverMajorVersion, boolean commitConnection) {
        // A cached list for this connection and table name is returned directly when the cache is
        // enabled. Only non-empty results are ever stored in the cache, further down.
        if (VDBMetadataCache.isEnabled()) {
            Vector<SqlColumn> cached = VDBMetadataCache.getColumnMetadata(conn, dbTable);
            if (cached != null)
                return cached;
        }
        String sys = null;
        String sch = null;
        String tab = null;
        String colPat = null;
        if (dbms == DBMS.SQLSERVER) {
        }
        // The name is split on dots into at most three parts: catalog, schema and table. DB2 names
        // are upper-cased. For MySQL, a two-part name uses its first part as both catalog and
        // schema.
        String[] comps = dbTable.split("\\.", 3);
        if (comps.length == 3) {
            if (dbms == DBMS.DB2) {
                sys = comps[0].toUpperCase();
                sch = comps[1].toUpperCase();
                tab = comps[2].toUpperCase();
            } else {
                sys = comps[0];
                sch = comps[1];
                tab = comps[2];
            }
        } else if (comps.length == 2) {
            if (dbms == DBMS.DB2) {
                sch = comps[0].toUpperCase();
                tab = comps[1].toUpperCase();
            } else if (dbms == DBMS.MYSQL) {
                sys = sch = comps[0];
                tab = comps[1];
            } else {
                sch = comps[0];
                tab = comps[1];
            }
        } else {
            // What else are we to do but take a guess???
            if (dbms == DBMS.DB2)
                tab = comps[0].toUpperCase();
            else
                tab = comps[0];
        }
        // With MySQL drivers above major version 5, the column pattern % matches every column;
        // otherwise a null pattern is passed.
        if (dbms == DBMS.MYSQL && driverMajorVersion > 5)
                colPat = "%";
        
        Vector<SqlColumn> ret = new Vector<SqlColumn>();
		try {
			int primary = 1;
			int alternate = 1;
			// tries is 2: the first pass uses the names as given and the second uses upper-cased
			// names.
			int tries = primary + alternate;
	        if (!conn.getAutoCommit() && commitConnection)
	            conn.commit();
	        while (tries-- > 0) {
				// The metadata query uses the current sys, sch, tab and colPat values, which the
				// first empty pass may have upper-cased.
				ResultSet results = conn.getMetaData().getColumns(sys, sch, tab, colPat);
				String colName;
	            boolean isVDBColumn = true;
	            while (results.next()) {
	                colName = results.getString("COLUMN_NAME");
	                isVDBColumn = true;
	                    
	                int off, len;

	                // Only the first component sets off. A second valid component resets off to 0
	                // and adds to len, so IDX10_4__20_6 gives off 0 and len 10, while IDX10_4
	                // gives off 10 and len 4. Components that are not exactly one number, an
	                // underscore and another number are skipped.
	                if (colName.startsWith("IDX") || colName.startsWith("idx")) {
	                    String[] keyComponents = colName.substring(3).split("__");
	                    off = 0;
	                    len = 0;
	                    for (String aKeyComponent : keyComponents) {
	                        String[] offLen = aKeyComponent.split("_");
	                        if (offLen.length == 2) {
	                            try {
	                                int keyComponentOff = Integer.parseInt(offLen[0]);
	                                int keyComponentLen = Integer.parseInt(offLen[1]);

	                                if (len == 0) {
	                                    // This is the first component, set the offset & length from it.
	                                    off = keyComponentOff;
	                                    len = keyComponentLen;
	                                } else {
	                                    // All the components must be contiguous or there are problems.
	                                    off = 0;
	                                    len += keyComponentLen;
	                                }
	                            } catch (NumberFormatException nfe) {
	                                // Trap, do nothing with this offset or length
	                            }
	                        }
	                    }

	                } else if (colName.toLowerCase().startsWith("ci_")) {
	                    String[] keyComponents = null;
	                    if (colName.toLowerCase().startsWith("ci_n")) {
	                        // The same prefix lengths as in the constructor apply: nine characters
	                        // for ci_n names and six for other ci_ names.
	                        keyComponents = colName.substring(9).split("__");
	                    } else {
	                        keyComponents =  colName.substring(6).split("__");
	                    }
	                    off = 0;
	                    len = 0;
	                    for (String aKeyComponent : keyComponents) {
	                        String[] offLen = aKeyComponent.split("_");
	                        if (offLen.length == 2) {
	                            try {
	                                int keyComponentOff = Integer.parseInt(offLen[0]);
	                                int keyComponentLen = Integer.parseInt(offLen[1]);

	                                if (len == 0) {
	                                    // This is the first component, set the offset & length from it.
	                                    off = keyComponentOff;
	                                    len = keyComponentLen;
	                                } else {
	                                    // All the components must be contiguous or there are problems.
	                                    off = 0;
	                                    len += keyComponentLen;
	                                }
	                            } catch (NumberFormatException nfe) {
	                                // Trap, do nothing with this offset or length
	                            }
	                        }
	                    }
                	} else if (colName.toLowerCase().startsWith("data")) {
	                    // data, rel and seq columns start at offset 0 and take their length from
	                    // COLUMN_SIZE. A COLUMN_SIZE value that is not an integer ends the whole
	                    // call with a null result.
	                    off = 0;
	                    len = Integer.parseInt(results.getString("COLUMN_SIZE"));
	                    
	                } else if (colName.toLowerCase().startsWith("rel")) {
	                    off = 0;
	                    len = Integer.parseInt(results.getString("COLUMN_SIZE"));
	                    
	                } else if (colName.toLowerCase().startsWith("seq")) {
	                    off = 0;
	                    len = Integer.parseInt(results.getString("COLUMN_SIZE"));
	                    
	                } else {
	                    // This is a true relational column
	                    off = 0;
	                    len = 0;
	                    // Columns without one of these prefixes are left out of the result.
	                    isVDBColumn = false;
	                    
	                }
	                if (isVDBColumn) {
	                    // The constructor decodes idx and ci_ names again, so the component arrays
	                    // it builds can differ from off and len, which only set the datatype's
	                    // range. The table recorded is tab as used in the query, which may be
	                    // upper-cased.
	                    SqlColumn sc = new SqlColumn(colName, off, len, 0, 0, len, results.getString("TYPE_NAME").toUpperCase(), tab);
	                    ret.add(sc);
	                }
	            }
	            results.close();
	            // The commit after the read, like the one before it, only happens when the
	            // connection is not in auto-commit mode and the caller asked for commits.
	            if (!conn.getAutoCommit() && commitConnection)
	                conn.commit();

	            // A non-empty result ends the loop. An empty one upper-cases every name part for
	            // the second pass, and if that pass also finds nothing, an empty Vector is
	            // returned.
	            if (ret.size() > 0) {
	                tries = 0;
	            } else {
    				if (sys != null) sys = sys.toUpperCase();
    				if (sch != null) sch = sch.toUpperCase();
    				if (tab != null) tab = tab.toUpperCase();
    				if (colPat != null) colPat = colPat.toUpperCase();
	            }
			}
			if (VDBMetadataCache.isEnabled() && ret.size() > 0) 
			    VDBMetadataCache.putColumnMetadata(conn, dbTable, ret);
		} catch (SQLException e) {
			// On a database or number error the message is printed and null is returned, so
			// callers must tell null (failure) apart from an empty Vector (no matching columns).
			System.out.println("SQLException in getColumns : " + e.getMessage());
			ret = null;
		} catch (NumberFormatException f) {
			System.out.println("NumberFormatException in getColumns : " + f.getMessage());
			ret = null;
		}
		return ret;
	}
}
