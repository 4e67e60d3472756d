/*
 * Holds the runtime state of one form, built from a property-element tree, and implements
 * VFormInterface on top of it: a fixed-length data buffer, field objects reached by field number
 * (positive) or screen order (negative), per-field error flags mirrored in a bitmap and count,
 * status text and function-key labels. The constructor reads form attributes, function keys,
 * messages and fields. A typical cycle is initializeForm to fill the buffer from defaults,
 * showForm to push symbol values to the FormPresenter and send the form, then readFields to
 * receive a FormRequest and copy the field values back into the buffer. Most public operations
 * first reset the status code with setCurrentErrorCode(0) and then set a numeric code if they
 * fail.
 */
package com.welbenex.etp.presentation.controller.vplus;

import com.welbenex.etp.presentation.api.FormPresenter;
import com.welbenex.etp.presentation.api.FormRequest;
import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.api.model.PropertyElementNode;
import com.welbenex.etp.presentation.api.model.PropertyNodeList;
import com.welbenex.etp.presentation.controller.vplus.file.reader.FieldInfo;
import com.welbenex.etp.presentation.controller.vplus.file.reader.MPENativeLanguageSupport;
import com.welbenex.etp.presentation.controller.vplus.file.reader.VFieldInterface;
import com.welbenex.etp.presentation.controller.vplus.file.reader.VFormInterface;

import java.util.Arrays;
import java.util.List;

public class VPlusControllerForm implements VFormInterface {
	/**
	 * The index of a character in this string is its nibble value; hexToBytes uses it to turn hex
	 * digits into bytes.
	 */
	private final static String HEX_CODES = "0123456789ABCDEF";
	
	/**
	 * Holds the code set through setCurrentErrorCode; getVPlusStatus hands out a clone of it
	 * rather than this instance.
	 */
	private final VPlusStatus vplusStatus = new VPlusStatus(0);

	private FormPresenter formPresenter;
	private FormSetBundleInfo formSetBundleInfo;
	private FormSetInfo formSetInfo;
	private FormInfo formInfo;

	private boolean isTrace;
	
	private int languageId;
	
	/**
	 * One bit per field in field-number order: bit (index & 7) of byte (index >> 3), so 32 bytes
	 * hold 256 bits. updateErrorBitmap keeps it in step with error_count, clearErrors zeroes it,
	 * and getFormInfo passes this array to the caller.
	 */
	private byte[] error_bitmap = new byte[32];
	private int error_count;
	
	private int repeatCode;
	/**
	 * getFormInfo maps 0, 1 and 2 to "C", "A" and "F"; setNextAppend and setNextFreeze write 1 or
	 * 2 into this same field.
	 */
	private int freezeCode;
	private int lastKey;
	private String nextFormName;
	private boolean multiUsage;
	
	private String windowStatusMessage;
	private List<String> statusMessages;
	/**
	 * Stays -1 until setStatusWindowLine is called.
	 */
	private int statusWindowLine = -1;
	/**
	 * showForm sets this to true and setStatus sets it to false, so setError only replaces the
	 * status text with the first error after a display unless the caller forces it.
	 */
	private boolean statusIsOld = true;
	
	/**
	 * Each label is read as 16 characters: showForm sends the first 8 as the top row and the rest
	 * as the bottom row.
	 */
	private String[] fkLabels = new String[8];
	private int[] defaultFKColorPairs = new int[8];
	
	// Form information:
	private String dataBuffer;
	/**
	 * Taken from the form's "bufferlen" attribute; every buffer operation pads or cuts dataBuffer
	 * to exactly this length.
	 */
	private int dataBufferLength;
	private int formNumber;
	private String formName;
	private int numLines;
	private int maxFieldNumber;
	private int numFields;
	/**
	 * Decoded from the "codebytes" hex attribute; it and the three offsets below are stored as
	 * read and only returned by their getters.
	 */
	private byte[] codeBytes;
	private int initOffset;
	private int fieldOffset;
	private int finishOffset;
	
	/**
	 * fields is in the order of the "fields" element's children and is indexed by field number
	 * minus one; fieldsInScreenOrder is a copy sorted by row and column, built on first
	 * screen-order lookup.
	 */
	private VPlusControllerFormField[] fields;
	private VPlusControllerFormField[] fieldsInScreenOrder;
	/**
	 * Passed straight to getField, so it may hold a positive field number or a negative screen
	 * order (readFields can store the latter).
	 */
	private int cursorFieldNum;
	private FormRequest lastFormRequest;
	
	/**
	 * Integer attributes default to 0 when missing. The pfkeys and messages sections are optional,
	 * but the "fields" element is used without a null check and must be present. The "numfields"
	 * attribute, not the count of child elements, bounds every later loop through
	 * getNumberOfFields.
	 */
	VPlusControllerForm(FormPresenter formPresenter, FormSetBundleInfo formSetBundleInfo, FormSetInfo formSetInfo, FormInfo formInfo, int languageId, boolean trace) {
		this.formPresenter = formPresenter;
		this.formSetBundleInfo = formSetBundleInfo;
		this.formSetInfo = formSetInfo;
		this.formInfo = formInfo;
		this.isTrace = trace;
		PropertyElementNode propertyElementNode = formInfo.getDocumentElement();
		this.formNumber = propertyElementNode.getIntAttribute("id", 0);
		this.formName = propertyElementNode.getAttribute("name");
		this.numLines = propertyElementNode.getIntAttribute("lines", 0);
		this.maxFieldNumber = propertyElementNode.getIntAttribute("maxfieldnum", 0);
		this.numFields = propertyElementNode.getIntAttribute("numfields", 0);
		this.dataBufferLength = propertyElementNode.getIntAttribute("bufferlen", 0);
		this.codeBytes = hexToBytes(propertyElementNode.getAttribute("codebytes"));
		this.initOffset = propertyElementNode.getIntAttribute("initoffset", 0);
		this.fieldOffset = propertyElementNode.getIntAttribute("fieldoffset", 0);
		this.finishOffset = propertyElementNode.getIntAttribute("finishoffset", 0);
		this.nextFormName = propertyElementNode.getAttribute("nextformname");
		this.repeatCode = propertyElementNode.getIntAttribute("repeatcode", 0);
		this.freezeCode = propertyElementNode.getIntAttribute("freezecode", 0);
		
		// The i-th pfkey fills label slot i; a missing top or bottom text becomes 8 spaces, so two
		// 8-character halves give a 16-character label. An all-blank label is left null so
		// showForm falls back to the caller's defaults, while the color pair is stored in every
		// case.
		PropertyNodeList elementList = propertyElementNode.getElementsByTagName("pfkeys");
		PropertyElementNode element = null;
		if (elementList != null && elementList.getLength() > 0) {
			element = (PropertyElementNode)elementList.item(0);
			if (element != null) {
				PropertyNodeList pfKeyList = element.getElementsByTagName("pfkey");
				int len = pfKeyList.getLength();
				for (int i = 0; i < len; ++i) {
					PropertyElementNode pfKey = (PropertyElementNode)pfKeyList.item(i);
					String topText = pfKey.getAttribute("toptext");
					String bottomText = pfKey.getAttribute("bottomtext");
					int colorPair = pfKey.getIntAttribute("colorpair", 0);
					if (topText == null) {
						topText = "        ";
					}
					if (bottomText == null) {
						bottomText = "        ";
					}
					
					String text = topText + bottomText;
					if (text.trim().length() > 0)
						setDefaultFKLabel(i, text);
					setDefaultFKColorPair(i, colorPair);
				}
			}
		}	
		
		// Each message is stored under its "id" in the fixed 2048-slot list that addStatusMessage
		// creates.
		elementList = propertyElementNode.getElementsByTagName("messages");
		if (elementList != null && elementList.getLength() > 0) {
			element = (PropertyElementNode)elementList.item(0);
			if (element != null) {
				PropertyNodeList messageList = element.getElementsByTagName("message");
				int len = messageList.getLength();
				for (int i = 0; i < len; ++i) {
					PropertyElementNode messageNode = (PropertyElementNode)messageList.item(i);
					int messageNumber = messageNode.getIntAttribute("id", 0);
					String message = messageNode.getAttribute("value");
					addStatusMessage(messageNumber, message);
				}
			}
		}
		
		// Each child element becomes one field, in document order, which defines the field
		// numbers.
		element = propertyElementNode.getElementByTagName("fields");
		PropertyNodeList fieldElements = element.getChildNodes();
		int len = fieldElements.getLength();
		this.fields = new VPlusControllerFormField[len];
		for (int i = 0; i < len; ++i) {
			element = (PropertyElementNode)fieldElements.item(i);
			this.fields[i] = getField(element);
		}
	}
	
	private boolean isTrace() { return isTrace; }
	
	private void trace(Exception e) {
		trace("An exception occurred, e=");
		e.printStackTrace(System.err);
	}
	
	private void trace(String text) {
		System.err.println("VPlusControllerForm: " + text);
	}
	
	private String fromNL(String text) {
		// A negative language id is replaced by 1 before the conversion.
		return MPENativeLanguageSupport.fromNativeLanguage(languageId < 0 ? 1 : languageId, text);
	}
	
	/**
	 * Returns null for null input, for fewer than 4 characters or for an odd length; otherwise two
	 * digits make one byte, so "0A1F" gives the bytes 0x0A and 0x1F.
	 */
	protected byte[] hexToBytes(String hexValues) {
		if (hexValues == null) {
			return null;
		}
		
		int curLoc = 0;
		int len = hexValues.length();
		// Integer division makes (len/2)*2 differ from len only for odd lengths: with len 5, 5/2
		// is 2, 2*2 is 4, and 4 differs from 5, so null is returned.
		if (len < 4 || ((float)((len/2) * 2)) != len) {
			return null;
		}
		hexValues = hexValues.toUpperCase();
		
		// two hex digits per byte
		byte[] result = new byte[len / 2];
		for (int i = 0; i < len / 2; ++i) {
			// The first digit of the pair is the high nibble: 'A' gives 10, shifted to 0xA0, and
			// with a following '1' the byte is 0xA1.
			int hi = (HEX_CODES.indexOf(hexValues.charAt(curLoc++)) << 4);
			int lo = (HEX_CODES.indexOf(hexValues.charAt(curLoc++)));
			result[i] = (byte)((hi | lo) & 0xFF);
		}
		return result;
	}
	
	/**
	 * The anonymous subclass reads name, screen order, field number and buffer position and length
	 * from the element on every call, so those values always reflect the element. Location,
	 * display length, enhancement, value and datatype are copied once. Type 1 makes the field not
	 * editable, 2 required, 0 optional and 3 processed; any other type sets none of these.
	 */
	private VPlusControllerFormField getField(final PropertyElementNode fieldElement) {
		VPlusControllerFormField field = new VPlusControllerFormField() {
			@Override
			public String getName() {
				return fieldElement.getAttribute("name");
			}

			@Override
			public int getScreenOrder() {
				return fieldElement.getIntAttribute("order", 0);
			}

			@Override
			public int getFieldOrder() {
				return fieldElement.getIntAttribute("id", 0);
			}

			@Override
			public int getDataBufferPosition() {
				return fieldElement.getIntAttribute("bufferpos", 0);
			}

			@Override
			public int getDataBufferLength() {
				return fieldElement.getIntAttribute("bufferlen", 0);
			}
		};
		int row = fieldElement.getIntAttribute("row", 0);
		int column = fieldElement.getIntAttribute("column", 0);
		field.setLocation(column, row);
		field.setDisplayLength(fieldElement.getIntAttribute("displaylen", 0));
		field.setEnhancementString(fieldElement.getAttribute("enh"));
		// The same attribute becomes both the current and the default value, so initializeForm can
		// write it back into the buffer later.
		String val = fieldElement.getAttribute("value");
		field.setValue(val);
		field.setDefaultValue(val);
		field.setDatatype(fieldElement.getIntAttribute("datatype", 0));
		int fieldType = fieldElement.getIntAttribute("type", 0);
		if (fieldType == 1) {
			field.setEditable(false);
		} else if (fieldType == 2) {
			field.setRequired(true);
		} else if (fieldType == 0) {
			field.setOptional(true);
		} else if (fieldType == 3) {
			field.setProcessed(true);
		}
		
		return field;
	}
	
	/**
	 * First pads dataBuffer with spaces in 20-character steps and cuts it to getBufferLength, then
	 * pads or cuts data to the field's length and splices it in at the field's position. Returns
	 * false for a null field or a position at or past the end of the buffer. Example: with buffer
	 * "ABCDEFGHIJ", position 2, length 3 and data "x", the data becomes "x  " and the buffer
	 * becomes "ABx  FGHIJ".
	 */
	private boolean setDataBufferItem(VFieldInterface field, String data) {
		if (field == null)
			return false;
			
		if (dataBuffer == null)
			dataBuffer = "";
			
		int len;
			
		len = getBufferLength();
		while (dataBuffer.length() < len)
			dataBuffer += "                    ";
				
		if (dataBuffer.length() > len)
			dataBuffer = dataBuffer.substring(0, len);
			
		int offset = field.getDataBufferPosition();
		if (offset >= dataBuffer.length())
			return false;
				
		len = field.getDataBufferLength();
			
		if (data == null)
			data = "";
			
		while (data.length() < len)
			data += "                                        ";
			
		if (data.length() > len)
			data = data.substring(0, len);
			
		// data now has exactly the field's length, so the part after it starts at offset plus that
		// length and the total length stays unchanged.
		dataBuffer = dataBuffer.substring(0, offset) + data + dataBuffer.substring(offset + data.length());
			
		return true;				
	}
	
	/**
	 * The cursor moves only when the field exists (code 500 otherwise) and is editable (code 800
	 * otherwise); the codes are set only when setErrorCode is true.
	 */
	private boolean placeCursor(int fieldNum, boolean setErrorCode) {
		if (setErrorCode)
			setCurrentErrorCode(0);
			
		VPlusControllerFormField field = (VPlusControllerFormField)getField(fieldNum);
		if (field == null) {
			if (setErrorCode)
				setCurrentErrorCode(500);
			return false;
		}
			
		if (!field.isEditable()) {
			if (setErrorCode)
				setCurrentErrorCode(800);
			return false;
		}
			
		cursorFieldNum = fieldNum;
		return true;
	}
	
	/**
	 * Linear search in field-number order that ignores case; returns null for a null name or when
	 * no field matches.
	 */
	private VFieldInterface getFieldByName(String fieldName) {
		if (fieldName == null)
			return null;
			
		int numFields = getNumberOfFields();
		for (int i = 1; i <= numFields; ++i) {
			VFieldInterface field = getField(i);
			if (fieldName.equalsIgnoreCase(field.getName()))
				return field;
		}
			
		return null;
	}
	
	/**
	 * i points at an ESC and the result is the index just after the sequence. When the next
	 * character is not '&', the sequence is two characters long. After '&', scanning runs up to
	 * and including the first space or character from '@' to 'Z'. Example: for ESC '&' 'd' 'B'
	 * 'X', 'd' is skipped, 'B' ends the sequence, and the result is 4, the index of 'X'.
	 */
	private int skipEscapeSequence(String text, int i) {
		char c;
		int textLength = text.length();
			
		if (++i >= textLength)
			return i;
			
		c = text.charAt(i);
		if (c != '&')
			return ++i;
				
		while (true) {
			if (++i >= textLength)
				return i;
					
			c = text.charAt(i);
			if (c == ' ' || (c >= '@' && c <= 'Z'))
				return ++i;
		}
	}
	
	/**
	 * True when no field with screen order 1 up to screenOrder-1 has its error flag set; false at
	 * once when the screen order is beyond the number of fields.
	 */
	private boolean isFirstWithError(VFieldInterface field) {
		int screenOrder = field.getScreenOrder();
		if (getNumberOfFields() < screenOrder)
			return false;
				
		int i;
		for (i = 1; i < screenOrder; ++i) {
			VFieldInterface curField = getField(-i);
			if (curField.getError())
				return false;
		}
		
		return true;
	}
	
	private void updateErrorBitmap() {
		updateErrorBitmap(0);
	}
	
	/**
	 * With fieldOrder <= 0 it rebuilds every bit and error_count from the fields' flags and
	 * returns true. With a positive fieldOrder it updates only that field's bit and changes the
	 * count only when the bit flips. It then returns true when that field is in error and is
	 * either the only error or the first in screen order, and false when the field is clear or not
	 * found. setError uses this result to decide whether to update the status and move the cursor.
	 */
	private boolean updateErrorBitmap(int fieldOrder) {
		if (fieldOrder <= 0)
			error_count = 0;
			
		int index = -1;
		boolean wasError;
		int numFields = getNumberOfFields();
		for (int i = 1; i <= numFields; ++i) {
			VFieldInterface field = getField(i);
			if (field != null)
				++index;
			else
				continue;
					
			if (fieldOrder <= 0 || field.getFieldOrder() == fieldOrder) {
				// index counts non-null fields in field-number order; index 10 gives byte 1, bit 2
				// and mask 4.
				int byteNumber = index >> 3;
				int bitNumber = index & 7;
				int bitMask = 1;
				if (bitNumber != 0)
					bitMask = 1 << bitNumber;
						
				byte bitmapByte = error_bitmap[byteNumber];
				wasError = (bitmapByte & bitMask) != 0;					
				if (field.getError()) {
					if (fieldOrder <= 0 || !wasError) {
						++error_count;
						error_bitmap[byteNumber] |= bitMask;
					}
							
					if (fieldOrder > 0) {
						if (error_count == 1)
							return true;
							
						return isFirstWithError(field);
					}
				} else {
					if (fieldOrder <= 0 || wasError) {
						error_bitmap[byteNumber] &= ~bitMask;
						if (fieldOrder > 0)
							--error_count;
					}
				}
			}
		}
		
		return fieldOrder <= 0;
	}
	
	private int getShort(String data, int offset) {
		return data.charAt(offset) << 8 | data.charAt(offset + 1);
	}
	
	/**
	 * Removes the first occurrence of c when it is present and appends it otherwise, after
	 * trimming; a null string becomes just c. Example: "HU" toggled with 'U' gives "H", and
	 * toggled again gives "HU".
	 */
	private String toggleEnhancementChar(String enhString, char c) {
		if (enhString == null)
			return "" + c;
			
		enhString = enhString.trim();
		int index = enhString.indexOf(c);
		if (index < 0)
			return enhString + c;
			
		if (index + 1 != enhString.length())
			return enhString.substring(0, index) + enhString.substring(index + 1);
			
		return enhString.substring(0, index);
	}
	
	public int getRepeatCode() { return repeatCode; }
	public void setRepeatCode(int code) { repeatCode = code; }
	
	public int getFreezeCode() { return freezeCode; }
	public void setFreezeCode(int code) { freezeCode = code; }
	
	/**
	 * Both setters write freezeCode, so passing false to either resets it to 0 whichever mode was
	 * set.
	 */
	public void setNextAppend(boolean state) { freezeCode = state ? 1 : 0; }
	public void setNextFreeze(boolean state) { freezeCode = state ? 2 : 0; }
	
	public int getBufferLength() { return dataBufferLength; }
	
	public int getLastKey() { return lastKey; }
	public void setLastKey(int key) { lastKey = key; }
	
	public String getNextFormName() { return nextFormName; }
	public void setNextFormName(String name) { nextFormName = name; }
	
	public boolean isMultiUsage() { return multiUsage; }
	public void setMultiUsage(boolean flag) { multiUsage = flag; }
	
	public int getCurrentErrorCode() { return vplusStatus.getCStatus(); }
	public void setCurrentErrorCode(int num) {
		vplusStatus.updateStatus(num);
	}
	
	public int getErrorCount() { return error_count; }
	
	public int getStatusWindowLine() { return statusWindowLine; }
	public void setStatusWindowLine(int val) { statusWindowLine = val; }
	
	/**
	 * A key outside 0..7 gives null here and is ignored by setFormKey, because the array index
	 * exception is caught.
	 */
	public String getFormKey(int key) {
		try {
			return fkLabels[key];
		} catch (Exception e) {
			return null;
		}
	}
	
	public void setFormKey(int key, String value) {
		try {
			fkLabels[key] = value;
		} catch (Exception e) {
		}
	}
	
	public void print(int options) {
		setCurrentErrorCode(0);
		// not yet supported...
	}
	
	// Field data accessor functions:
	/////////////////////////////////
	
	public String getFieldValue(int fieldNumber) {
		// The sign is flipped twice (here and in getDataBufferItem), so the lookup is
		// getField(fieldNumber) by field number; the value comes from the data buffer, not from
		// the field object.
		return getDataBufferItem(-fieldNumber);
	}
		
	public void setFieldValue(int fieldNumber, String value) {
		// Writes into the data buffer only; the field object's own value is left unchanged.
		VFieldInterface field = getField(fieldNumber);
		setDataBufferItem(field, value);
	}
	
	/**
	 * specbuffer holds 8-character entries: a 2-character field number and a 2-character change
	 * type, both read by getShort, and a 4-character spec that is trimmed. A type outside 1..6
	 * sets code 856 and the entry is skipped; an unknown field number is skipped with no code.
	 * Types 1 and 2 toggle enhancements and attributes, 4 and 5 set them, and 3 and 6 set the
	 * datatype the same way.
	 */
	public void changeField(String specbuffer) {
		setCurrentErrorCode(0);
		
		int fieldNumber;
		String spec;
		VFieldInterface targetField;
		int i = 0;

		while (i < specbuffer.length()) {
			fieldNumber = getShort(specbuffer, i);
			int changeType = getShort(specbuffer, i + 2);
			if (changeType < 1 || changeType > 6) {
				setCurrentErrorCode(856);
				i += 8;
				continue;
			}
				
			// A spec such as "HU  " becomes "HU" after trimming.
			spec = new String(specbuffer.substring(i + 4, i + 8)).trim();
			targetField = getField(fieldNumber);
			if (targetField == null) {
				i += 8;
				continue;
			}
				
			switch (changeType) {
			case 1: // display enhancement:
				boolean typeFound = false;
				String enhString = targetField.getEnhancementString();
					
				// A blank enhancement is treated as "NONE" before toggling, so what is written
				// back is never empty.
				if (enhString == null || enhString.trim().length() == 0)
					enhString = "NONE";
					
				// toggelable attributes:
				if (spec.indexOf('H') >= 0) {
					enhString = toggleEnhancementChar(enhString, 'H');
					targetField.setEnhancementString(enhString);
					typeFound = true;
				}
				if (spec.indexOf('I') >= 0) {
					enhString = toggleEnhancementChar(enhString, 'I');
					targetField.setEnhancementString(enhString);
					typeFound = true;
				}
				if (spec.indexOf('B') >= 0) {
					enhString = toggleEnhancementChar(enhString, 'B');
					targetField.setEnhancementString(enhString);
					typeFound = true;
				}
				if (spec.indexOf('U') >= 0) {
					enhString = toggleEnhancementChar(enhString, 'U');
					targetField.setEnhancementString(enhString);
					typeFound = true;
				}
					
				// list of colors (non-toggleable attributes):
				if (spec.indexOf('1') >= 0)
					typeFound = true;
					
				if (spec.indexOf('2') >= 0)
					typeFound = true;
					
				if (spec.indexOf('3') >= 0)
					typeFound = true;
					
				if (spec.indexOf('4') >= 0)
					typeFound = true;
					
				if (spec.indexOf('5') >= 0)
					typeFound = true;
					
				if (spec.indexOf('6') >= 0)
					typeFound = true;
					
				if (spec.indexOf('7') >= 0)
					typeFound = true;
					
				if (spec.indexOf('8') >= 0)
					typeFound = true;
					
				if (spec.indexOf("NONE") >= 0)
					typeFound = true;
					
				if (!typeFound) {
					setCurrentErrorCode(852);
					break;
				}
					
				targetField.setEnhancementString(enhString);
					
				break;
			case 2: // field attributes:
				typeFound = false;
					
				if (spec.indexOf('O') >= 0) {
					targetField.setOptional(!targetField.isOptional());
					typeFound = true;
				}
					
				if (spec.indexOf('D') >= 0) {
					targetField.setEditable(!targetField.isEditable());
					typeFound = true;
				}
					
				if (spec.indexOf('P') >= 0) {
					targetField.setProcessed(!targetField.isProcessed());
					typeFound = true;
				}
					
				if (spec.indexOf('R') >= 0) {
					targetField.setRequired(!targetField.isRequired());
					typeFound = true;
				}
					
				if (!typeFound)
					setCurrentErrorCode(850);
					
				break;
			case 3: // data type:
				typeFound = false;
					
				// "CHAR" must match exactly; NUMn stores n and IMPn stores -n, so "IMP2" gives -2
				// and "NUM3" gives 3, the encoding getFieldInfo turns back into text.
				if (spec.equals("CHAR")) {
					targetField.setDatatype(VFieldInterface.CHAR);
					typeFound = true;
				} else if (spec.startsWith("DIG")) {
					targetField.setDatatype(VFieldInterface.DIG);
					typeFound = true;
				} else if (spec.startsWith("IMP")) {
					int digit = spec.charAt(3) - '0';
					targetField.setDatatype(-digit);
					typeFound = true;
				} else if (spec.startsWith("NUM")) {
					int digit = spec.charAt(3) - '0';
					targetField.setDatatype(digit);
					typeFound = true;
				} else if (spec.startsWith("DMY")) {
					targetField.setDatatype(VFieldInterface.DMY);
					typeFound = true;
				} else if (spec.startsWith("MDY")) {
					targetField.setDatatype(VFieldInterface.MDY);
					typeFound = true;
				} else if (spec.startsWith("YMD")) {
					targetField.setDatatype(VFieldInterface.YMD);
					typeFound = true;
				}
					
				if (!typeFound)
					setCurrentErrorCode(851);
					
				break;
			// Replaces the enhancement with the letters found, always in H, I, B, U order, so spec
			// "UH" gives "HU"; "NONE" on its own sets "NONE".
			case 4:
				typeFound = false;
				enhString = "";
					
				if ( spec.equals("NONE") ) {
					typeFound = true;
					enhString = "NONE";
					targetField.setEnhancementString(enhString);
				}
					
				if (spec.indexOf('H') >= 0) {
					typeFound = true;
					enhString += 'H';
					targetField.setEnhancementString(enhString);
				}
					
				if (spec.indexOf('I') >= 0) {
					typeFound = true;
					enhString += 'I';
					targetField.setEnhancementString(enhString);
				}
					
				if (spec.indexOf('B') >= 0) {
					typeFound = true;
					enhString += 'B';
					targetField.setEnhancementString(enhString);
				}
					
				if (spec.indexOf('U') >= 0) {
					typeFound = true;
					enhString += 'U';
					targetField.setEnhancementString(enhString);
				}
					
				if (!typeFound) {
					setCurrentErrorCode(852);
					break;
				}
					
				targetField.setEnhancementString(enhString);
					
				break;
			// Sets each attribute named in the spec and never clears one, so "R" makes the field
			// required without clearing optional.
			case 5:
				typeFound = false;
					
				if (spec.indexOf('O') >= 0) {
					targetField.setOptional(true);
					typeFound = true;
				}
					
				if (spec.indexOf('D') >= 0) {
					targetField.setEditable(false);
					typeFound = true;
				}
					
				if (spec.indexOf('P') >= 0) {
					targetField.setProcessed(true);
					typeFound = true;
				}
					
				if (spec.indexOf('R') >= 0) {
					targetField.setRequired(true);
					typeFound = true;
				}
					
				if (!typeFound)
					setCurrentErrorCode(850);
					
				break;
			case 6:
				typeFound = false;
					
				if (spec.equals("CHAR")) {
					targetField.setDatatype(VFieldInterface.CHAR);
					typeFound = true;
				} else if (spec.startsWith("DIG")) {
					targetField.setDatatype(VFieldInterface.DIG);
					typeFound = true;
				} else if (spec.startsWith("IMP")) {
					int digit = spec.charAt(3) - '0';
					targetField.setDatatype(-digit);
					typeFound = true;
				} else if (spec.startsWith("NUM")) {
					int digit = spec.charAt(3) - '0';
					targetField.setDatatype(digit);
					typeFound = true;
				} else if (spec.startsWith("DMY")) {
					targetField.setDatatype(VFieldInterface.DMY);
					typeFound = true;
				} else if (spec.startsWith("MDY")) {
					targetField.setDatatype(VFieldInterface.MDY);
					typeFound = true;
				} else if (spec.startsWith("YMD")) {
					targetField.setDatatype(VFieldInterface.YMD);
					typeFound = true;
				}
					
				if (!typeFound)
					setCurrentErrorCode(851);
					
				break;
			}
				
			i += 8;
			continue;
		}
	}
	
	/**
	 * Clears every error, then writes each field's default value into the buffer; the field
	 * objects' current values stay as they are.
	 */
	public void initializeForm() {
		clearErrors();
		updateBufferWithFieldDefaultData();
	}
			
	/**
	 * Pads or cuts the buffer to getBufferLength before returning it; the flag is not used.
	 */
	public String getBuffer(boolean arb) {
		if (dataBuffer == null)
			dataBuffer = "";
				
		int len = getBufferLength();
		while (dataBuffer.length() < len)
			dataBuffer += "                    ";
				
		if (dataBuffer.length() > len)
			dataBuffer = dataBuffer.substring(0, len);
			
		return dataBuffer;
	}
	
	/**
	 * Data longer than the buffer is cut and data of the same length replaces it; shorter data
	 * overwrites only the start. Example: with length 10 and buffer "ABCDEFGHIJ", data "xy" gives
	 * "xyCDEFGHIJ".
	 */
	public void setBuffer(boolean arb, String data) {
		if (data == null)
			data = "";
				
		if (dataBuffer == null)
			dataBuffer = "";
		
		int len = getBufferLength();
		while (dataBuffer.length() < len)
			dataBuffer += "                    ";
				
		if (dataBuffer.length() > len)
			dataBuffer = dataBuffer.substring(0, len);
			
		if (data.length() > len)
			dataBuffer = data.substring(0, len);
			
		else if (data.length() == len)
			dataBuffer = data;
			
		else
			dataBuffer = data + dataBuffer.substring(data.length());
	}
	
	/**
	 * Goes through fields in screen order, copying each field's slice of the buffer into the
	 * field, then writing the field's value back so the buffer matches what the field stored.
	 * dataBuffer must already be long enough for every slice, as it is after getBuffer or
	 * setBuffer.
	 */
	public void updateFieldsWithBufferData() {
		int numFields = getNumberOfFields();
			
		for (int i = 1; i <= numFields; ++i) {
			VFieldInterface field = getField(-i);
			int position = field.getDataBufferPosition();
			int columns = field.getDataBufferLength();
			if (columns > 0) {
				String data = dataBuffer.substring(position, position + columns);
				field.setFieldValue(data);
				setDataBufferItem(field, field.getFieldValue());
			}
		}
		
	}
	
	/**
	 * readFields calls this after loading field values from the request, so the buffer reflects
	 * what the user entered.
	 */
	public void updateBufferWithFieldData() {
		int numFields = getNumberOfFields();
			
		for (int i = 1; i <= numFields; ++i) {
			VFieldInterface field = getField(-i);
			setDataBufferItem(field, field.getFieldValue());
		}
		
	}
	
	public void updateBufferWithFieldDefaultData() {
		int numFields = getNumberOfFields();
		
		for (int i = 1; i <= numFields; ++i) {
			VFieldInterface field = getField(-i);
			setDataBufferItem(field, field.getDefaultValue());
		}
	}
	
	/**
	 * Each entry chooses its field by field number if that is >= 0, else by screen order if that
	 * is >= 0, else by a name cut to 15 characters, else by the screen order after the last one
	 * used. It then fills the entry with a 16-character name, 4-character enhancement and
	 * datatype, and type letter. A null array or any exception sets code 601; a missing field sets
	 * 606 and stops, leaving later entries untouched.
	 */
	public void getFieldInfo(int numberOfEntries, int entryLength, String formName, FieldInfo[] fieldInfo) {
		setCurrentErrorCode(0);
		
		if (fieldInfo == null)
			setCurrentErrorCode(601);
		
		else {
			try {
				int lastScreenOrderUsed = 0;
				for (int i = 0; i < numberOfEntries; ++i) {
					String fieldName = null;
					int screenOrder = -1;
					int fieldNumber = -1;
					int fieldLength = -1;
					int fieldPositionInDataBuffer = -1;
					String fieldEnhancement = "";
					String fieldDatatype = "";
					String fieldType = "";
					
					fieldName = fieldInfo[i].getFieldName();
					screenOrder = fieldInfo[i].getScreenOrder();
					fieldNumber = fieldInfo[i].getFieldNumber();
						
					// Get the field information from the desired field:
					VFieldInterface field;
					if (fieldNumber >= 0)
						field = getField(fieldNumber);
					else if (screenOrder >= 0)
						field = getField(-screenOrder);
					else if (fieldName != null) {
						if (fieldName.length() > 15)
							fieldName = fieldName.substring(0, 15);
						field = getFieldByName(fieldName);
					} else {
						// With 3 fields and the last screen order used at 3, the next is 4, which
						// wraps to 1.
						screenOrder = lastScreenOrderUsed + 1;
						if (screenOrder > getNumberOfFields())
							screenOrder = 1;
						lastScreenOrderUsed = screenOrder;
						field = getField(-screenOrder);
					}
					if (field == null) {
						setCurrentErrorCode(606);
						return;
					}
						
					// Determine field attributes (name, enhancement, and type):
					fieldName = field.getName();
					if (fieldName != null)
						fieldName = fieldName.toUpperCase();
					fieldNumber = field.getFieldOrder();
					screenOrder = field.getScreenOrder();
					lastScreenOrderUsed = screenOrder;
					fieldEnhancement = field.getEnhancementString();
					if (fieldEnhancement == null || fieldEnhancement.trim().length() == 0)
						fieldEnhancement = "NONE";
					fieldType = "";
					// The first matching flag wins: required is "R", not editable is "D", optional
					// is "O", and everything else is "P".
					if (field.isRequired())
						fieldType = "R";
					else if (!field.isEditable())
						fieldType = "D";
					else if (field.isOptional())
						fieldType = "O";
					else if (field.isProcessed())
						fieldType = "P";
					else
						fieldType = "P";

					// Get other field type information:
					fieldLength = field.getDataBufferLength();
					fieldPositionInDataBuffer = field.getDataBufferPosition();
					int datatype = field.getDatatype();
					// Reverses the datatype encoding of changeField: below zero gives "IMP" plus
					// the digit, above zero "NUM" plus the digit, and zero plain "NUM"; the date
					// codes and "DIG" get their names.
					if (datatype == VFieldInterface.DMY)
						fieldDatatype = "DMY ";
					else if (datatype == VFieldInterface.MDY)
						fieldDatatype = "MDY ";
					else if (datatype == VFieldInterface.YMD)
						fieldDatatype = "YMD ";
					else if (datatype == VFieldInterface.CHAR) {
						fieldDatatype = "CHAR";
					} else if (datatype == VFieldInterface.DIG)
						fieldDatatype = "DIG";
					else if (datatype < 0) {
						datatype = -datatype;
						fieldDatatype = "IMP" + datatype;
					} else if (datatype > 0)
						fieldDatatype = "NUM" + datatype;
					else if (datatype == 0)
						fieldDatatype = "NUM";
						
					// Prepare the data to store in the passed field info array:
					if (fieldName.length() < 16)
						fieldName = fieldName + "                ";
					fieldName = fieldName.substring(0, 16);
					if (fieldEnhancement.length() < 4)
						fieldEnhancement = fieldEnhancement + "    ";
					fieldEnhancement = fieldEnhancement.substring(0, 4);
					if (fieldDatatype.length() < 4)
						fieldDatatype = fieldDatatype + "    ";
					fieldDatatype = fieldDatatype.substring(0, 4);
						
					// Store the field info in the passed field info array element:
					fieldInfo[i].setFieldName(fieldName);
					fieldInfo[i].setScreenOrder(screenOrder);
					fieldInfo[i].setFieldNumber(fieldNumber);
					fieldInfo[i].setFieldLength(fieldLength);
					fieldInfo[i].setDataBufferPosition(fieldPositionInDataBuffer);
					fieldInfo[i].setFieldEnhancement(fieldEnhancement);
					fieldInfo[i].setDatatype(fieldDatatype);
					fieldInfo[i].setFieldType(fieldType);
				}
					
			} catch (Exception e) {
				setCurrentErrorCode(601);
			}
		}
			
	}
	
	/**
	 * The next form name is padded, cut to 15 characters and followed by one space, 16 in all.
	 * Repeat codes 0, 1 and 2 map to "N", "A" and "R" and freeze codes to "C", "A" and "F"; other
	 * values keep "N" and "C". Any exception sets code 603.
	 */
	public void getFormInfo(int entryLength, com.welbenex.etp.presentation.controller.vplus.file.reader.FormInfo formInfo) {
		setCurrentErrorCode(0);
		
		try {
			int numFields = getNumberOfFields();
			formInfo.setNumberOfFields(numFields);
			
			int buflen = getBufferLength();
			formInfo.setDataBufferLength(buflen);
			
			String nextFormName = getNextFormName();
			nextFormName = nextFormName + "                ";
			nextFormName = nextFormName.substring(0, 15) + " ";
			formInfo.setNextFormName(nextFormName);
				
			String repeatOption = "N";
			String nextFormOption = "C";
			int repeat = getRepeatCode();
			int freeze = getFreezeCode();
			if (repeat == 0)
				repeatOption = "N";
			else if (repeat == 1)
				repeatOption = "A";
			else if (repeat == 2)
				repeatOption = "R";
			if (freeze == 0)
				nextFormOption = "C";
			else if (freeze == 1)
				nextFormOption = "A";
			else if (freeze == 2)
				nextFormOption = "F";
			formInfo.setRepeatOption(repeatOption);
			formInfo.setNextFormOption(nextFormOption);
			formInfo.setFieldsInError(error_bitmap);
		} catch (Exception e) {
			setCurrentErrorCode(603);
		}
	}
	
	public String getStatus() { return windowStatusMessage; }
	
	/**
	 * Drops escape sequences (through skipEscapeSequence) and control characters, meaning anything
	 * below 0x20 and 0x7F itself, while keeping printable ASCII and characters above 0x7F. It then
	 * marks the status as fresh so setError will not overwrite it before the next showForm.
	 */
	public void setStatus(String text) {
		if (text == null)
			text = "";
		
			
		StringBuffer result = new StringBuffer(text.length());
		char c;
		int textLength = text.length();
		for (int i = 0; i < textLength; ++i) {
			c = text.charAt(i);
			if (c == 0x1B /* ESC */) {
				i = skipEscapeSequence(text, i);
				// When the escape sequence runs to the end of the text, nothing follows it that
				// could be kept.
				if (i >= textLength)
					break;
				c = text.charAt(i);
			}
				
			if (c > 0x7F || (c >= 0x20 && c < 0x7F))
				result.append(c);
		}
		text = result.toString();
		windowStatusMessage = text;
		statusIsOld = false;
	}
	
	public void setError(int fieldnum, String label) {
		setError(fieldnum, label, false);
	}
	
	/**
	 * A positive fieldnum is a field number and zero or a negative one a screen order; a missing
	 * field sets 500 or 510. A field whose code is ERR_OK gets ERR_EDIT_TEST_FAILED. An empty
	 * label keeps the field's current message, "C:" clears it, and any other label becomes the
	 * message. The status and cursor change only when updateErrorBitmap reports this as the first
	 * error in screen order.
	 */
	public void setError(int fieldnum, String label, boolean forceStatusUpdate) {
		if (isTrace())
			trace("Called setError(" + fieldnum + ", " + label + ", " + forceStatusUpdate + "), current status is old=" + statusIsOld);
		setCurrentErrorCode(0);
		
		String statusMsg;
			
		VFieldInterface field = getField(fieldnum);
		if (field == null) {
			if (fieldnum >= 0)
				setCurrentErrorCode(500);
			else
				setCurrentErrorCode(510);
			return;
		}
			
		int err = field.getErrorCode();
		if (err == VFieldInterface.ERR_OK)
			err = VFieldInterface.ERR_EDIT_TEST_FAILED;
		statusMsg = "";
			
		field.setError(true);
		field.setErrorCode(err);
		if ("".equals(label))
			field.setErrorMessage(statusMsg = field.getErrorMessage());
					
		else if ("C:".equalsIgnoreCase(label)) {
			statusMsg = "";
			field.setErrorMessage("");
		} else {
			statusMsg = label;
			field.setErrorMessage(label);
		}
			
		if (updateErrorBitmap(field.getFieldOrder())) {
			// The status is replaced only when it has not been set since the last showForm, unless
			// the caller forces the update.
			if (forceStatusUpdate || statusIsOld)
				setStatus(statusMsg);
			placeCursor(field.getFieldOrder(), false);
		}
	}
	
	/**
	 * Clears only the fields' flags; the bitmap and count are reset by clearErrors.
	 */
	private void clearFieldErrors() {
		int n = getNumberOfFields();
		for (int i = 1; i <= n; ++i) {
			VPlusControllerFormField curField = (VPlusControllerFormField)getField(i);
			curField.setError(false);
		}
	}
	
	/**
	 * Status text, messages and the cursor are left unchanged.
	 */
	public void clearErrors() {
		if (isTrace())
			trace("****** Called clearErrors() ******");
		error_count = 0;
		for (int i = 0; i < 32; ++i)
			error_bitmap[i] = 0;
		clearFieldErrors();
	}
	
	/**
	 * The argument is negated before the lookup, so a positive value is a screen order and a
	 * negative one a field number, as getFieldValue uses it. A missing or short buffer is first
	 * padded to full length through setBuffer(false, "").
	 */
	public String getDataBufferItem(int screenOrder) {
		if (dataBuffer == null || dataBuffer.length() < getBufferLength())
			setBuffer(false, "");
			
		int offset = 0;
		int len = 0;
			
		VFieldInterface field = getField(-screenOrder);
		offset = field.getDataBufferPosition();
		len = field.getDataBufferLength();
			
		return dataBuffer.substring(offset, offset + len);
	}
	
	public boolean setDataBufferItem(int screenOrder, String data) {
		return setDataBufferItem(getField(-screenOrder), data);
	}
	
	/**
	 * Returns null when no message was ever added, for an id outside the list, or for an empty
	 * slot.
	 */
	public String getStatusMessage(int messageNumber) {
		if (statusMessages == null)
			return null;
			
		if (messageNumber >= 0 && messageNumber < statusMessages.size())
			return statusMessages.get(messageNumber);
		return null;
	}
	
	/**
	 * The first call creates a fixed-size list of 2048 nulls; Arrays.asList allows set but not
	 * add, so ids must lie in 0..2047 and others return false.
	 */
	private boolean addStatusMessage(int messageNumber, String statusMessage) {
		if (statusMessage == null)
			return false;
			
		if (statusMessages == null)
			statusMessages = Arrays.asList(new String[2048]);
			
		if (messageNumber < 0 || messageNumber > 2047)
			return false;
			
		statusMessages.set(messageNumber, statusMessage);
		return true;
	}
	
	public void setDefaultValue(VFieldInterface field, String value) {
		field.setFieldValue(value);
	}
	
	public String getDefaultValue(VFieldInterface field) {
		return field.getFieldValue();
	}
	
	/**
	 * Reads the same array as getFormKey, but without catching an out-of-range key.
	 */
	public String getDefaultFKLabel(int key) {
		return fkLabels[key];
	}
	
	private void setDefaultFKLabel(int key, String label) {
		fkLabels[key] = label;
	}
	
	public int getDefaultFKColorPair(int key) {
		return defaultFKColorPairs[key];
	}
	
	private void setDefaultFKColorPair(int key, int pair) {
		defaultFKColorPairs[key] = pair;
	}
	
	/**
	 * Bubble sort in place by row (Y), then column (X), returning the same array. Only strictly
	 * earlier positions are swapped, so fields at equal positions keep their document order.
	 * Example: (row 2, column 5) followed by (row 2, column 1) is swapped.
	 */
	private VPlusControllerFormText[] sortByScreenOrder(VPlusControllerFormText[] fieldElements) {
		if (fieldElements == null)
			return null;
		int curLocX;
		int curLocY;
		int px;
		int py;
		VPlusControllerFormText curField; 
		VPlusControllerFormText f; 
		int len = fieldElements.length;
		for (int i = 0; i < len - 1; ++i)
			for (int j = 0; j < len - 1 - i; ++j) {
				curField = fieldElements[j + 1];
				curLocX = curField.getLocationX();
				curLocY = curField.getLocationY();
				f = fieldElements[j];
				px = f.getLocationX();
				py = f.getLocationY();
				if (curLocY < py || (curLocY == py && curLocX < px)) {
					fieldElements[j + 1] = f;
					fieldElements[j] = curField;
				}
			}
		return fieldElements;
	}
	
	/**
	 * Positive numbers index fields by field number; 0 means screen order 1 and a negative number
	 * -n means screen order n. Any index out of range gives null. The screen-order copy is built
	 * on first use and never rebuilt.
	 */
	public VFieldInterface getField(int number) {
		if (number > 0) {
			if (fields == null)
				return null;
			try {
				return fields[number - 1];
			} catch (Exception e) {
				return null;
			}
		}
		if (number == 0)
			number = 1;
		else
			number = -number;
		if (fieldsInScreenOrder == null) {
			if (fields == null)
				return null;
			int len = fields.length;
			if (len == 0)
				return null;
			fieldsInScreenOrder = new VPlusControllerFormField[len];
			System.arraycopy(fields, 0, fieldsInScreenOrder, 0, len);
			// sortByScreenOrder returns the same array it was given, so the cast back to the field
			// type holds.
			fieldsInScreenOrder = (VPlusControllerFormField[])sortByScreenOrder(fieldsInScreenOrder);
		}
		try {
			return fieldsInScreenOrder[number - 1];
		} catch (Exception e) {
			return null;
		}
	}
		
	public boolean placeCursor(int fieldnum) {
		return placeCursor(fieldnum, true);
	}
	
	/**
	 * Tries screen orders 1 up to the number of fields and stops at the first editable field; a
	 * form without fields counts as success.
	 */
	public boolean placeCursorAtTopOfForm() {
		int count = -getNumberOfFields();
		if (count == 0)
			return true;
		for (int i = -1; i >= count; --i) {
			if (placeCursor(i, false))
				return true;
		}
		return false;
	}
	
	private int getStartFunctionKeyLine() {
		return 24;
	}
	
	/**
	 * Letters are added in H, U, I, B order, and "NONE" is returned when no flag is set.
	 */
	private String getEnhancementString(boolean halfBright, boolean underline, boolean inverseVideo, boolean blinking) {
		StringBuffer result = new StringBuffer();
		if (halfBright)
			result.append('H');
		if (underline)
			result.append('U');
		if (inverseVideo)
			result.append('I');
		if (blinking)
			result.append('B');
			
		if (result.length() == 0)
			return "NONE";
			
		return result.toString();
	}
	
	/**
	 * Each form key label falls back to the caller's default and then to 16 spaces; every label
	 * must be at least 8 characters, because it is split at index 8. Status, enhancement,
	 * per-field value and error symbols, cursor and keyboard state are set before sendForm.
	 * Afterwards statusIsOld is true, so the next setError may replace the status.
	 */
	public void showForm(
			boolean halfBright,
			boolean underline,
			boolean inverseVideo,
			boolean blinking,
			boolean errHalfBright,
			boolean errUnderline,
			boolean errInverseVideo,
			boolean errBlinking,
			boolean disableKeyboard,
			boolean enableTouch,
			String[] defaultFKLabels) {
			
		for (int i = 0; i < 8; ++i) {
			String label = fkLabels[i];
			if (label == null)
				label = defaultFKLabels[i];
			if (label == null)
				label = "                ";

			formPresenter.setSymbolValue("TOP_FK_TEXT_" + i, label.substring(0, 8));
			formPresenter.setSymbolValue("BOTTOM_FK_TEXT_" + i, label.substring(8));
		}
		formPresenter.setSymbolValue("STATUS_MSG", windowStatusMessage);
		formPresenter.setSymbolValue("STATUS_ENH", getEnhancementString(halfBright, underline, inverseVideo, blinking));
		formPresenter.setSymbolValue("ERROR_ENH", getEnhancementString(errHalfBright, errUnderline, errInverseVideo, errBlinking));
		
		
		int numFields = getNumberOfFields();
		for (int i = 0; i < numFields; ++i) {
			// -(i+1) is screen order i+1, so this loop covers each field once in screen order.
			VPlusControllerFormField field = (VPlusControllerFormField)this.getField(-(i + 1));
			formPresenter.setSymbolValue(field.getName(), field.getDisplayValue());
			// Every field is sent with its modified flag set to "false"; readFields later reads
			// the returned "MDT_" parameters.
			formPresenter.setSymbolValue("FIELD_MDT_" + field.getName(), "false");
			formPresenter.setSymbolValue("FIELD_ERROR_" + field.getName(), "" + field.getError());
			formPresenter.setSymbolValue("FIELD_ERROR_CODE_" + field.getName(), "" + field.getErrorCode());
			formPresenter.setSymbolValue("FIELD_ERROR_MSG_" + field.getName(), field.getErrorMessage());
		}
		
		VFieldInterface cursorField = getField(cursorFieldNum);
		if (cursorField != null)
			formPresenter.setSymbolValue("CURSOR_POS", cursorField.getName());
		
		formPresenter.setSymbolValue("DISABLE_KEYBOARD", "" + disableKeyboard);
		
		formPresenter.sendForm(null, formSetBundleInfo, formSetInfo, formInfo, false);
		
		statusIsOld = true;
	}
	
	/**
	 * Returns the negative screen order of the first field in error, such as -2 for the second
	 * field on screen, or 0 when no field is in error.
	 */
	private int getFirstFieldWithError() {
		int count = -getNumberOfFields();
		for (int i = -1; i >= count; --i) {
			VPlusControllerFormField curField = (VPlusControllerFormField)getField(i);
			if (curField.isError())
				return i;
		}
		return 0;
	}
	
	/**
	 * Autoread applies when termoptions has bit value 2 set and 4 clear: 2 is autoread, 6 is not.
	 * Otherwise it remembers the first error, clears errors, sets the cursor there or at the top,
	 * waits in receiveRequest and stores the returned key and cursor field. With key 0 or
	 * autoread, each field's value and "MDT_" flag come from the last request and the buffer is
	 * rebuilt. Autoread uses the stored request, so a non-autoread call must come first. The
	 * result is always false.
	 */
	public boolean readFields(boolean lookahead, int showcontrol, int usertime, int termoptions) {
		if (isTrace())
			trace("Called readFields(" + "lookahead=" + lookahead + ", showcontrol=" + showcontrol + ", usertime=" + usertime + ", termoptions=" + termoptions);
		boolean isAutoread = ((termoptions & 6) == 2);
		boolean isTimedOut = false;
		if (!isAutoread) {
			if (isTrace())
				trace("reading fields from displayForm...");
			int errorIndex = getFirstFieldWithError();
			clearErrors();
			// errorIndex is a negative screen order here, which placeCursor passes on to getField.
			if (errorIndex < 0)
				placeCursor(errorIndex, false);
			else
				placeCursorAtTopOfForm();
			VFieldInterface cursorField = getField(cursorFieldNum);
			if (cursorField != null)
				formPresenter.setSymbolValue("CURSOR_POS", cursorField.getName());
			lastFormRequest = formPresenter.receiveRequest();
			
			int lastKey = lastFormRequest.getIntParameterValue("LAST_KEY", 0);
			setLastKey(lastKey);
			
			String cursorFieldName = lastFormRequest.getParameterValue("CURSOR_POS");
			VPlusControllerFormField field = (VPlusControllerFormField)this.getFieldByName(cursorFieldName);
			// The returned cursor name is turned into a field number; an unknown name leaves the
			// cursor where it was.
			if (field != null)
				cursorFieldNum = field.getFieldOrder();
		}
		int lastKey = getLastKey();
		if (isTrace())
			trace("lastKey=" + lastKey);
		if (lastKey == 0 || isAutoread) {
			int numFields = getNumberOfFields();
			for (int i = 0; i < numFields; ++i) {
				VPlusControllerFormField field = (VPlusControllerFormField)getField(-(i + 1));
				field.setValue(lastFormRequest.getParameterValue(field.getName()));
				field.setDirty(lastFormRequest.getBooleanParameterValue("MDT_" + field.getName(), false));
			}
			updateBufferWithFieldData();
		}
		
		if (isTrace())
			trace("Returning: " + isTimedOut);
		return isTimedOut;
	}
	
	/**
	 * A clone is returned, so callers get a snapshot of the current status.
	 */
	public VPlusStatus getVPlusStatus() {
		return (VPlusStatus)vplusStatus.clone();
	}
	
	public int getFormNumber() { return formNumber; }
	public String getFormName() { return formName; }
	public int getNumberOfLines() { return numLines; }
	public int getMaxFieldNumber() { return maxFieldNumber; }
	public int getNumberOfFields() { return numFields; }
	public byte[] getProcessingSpecCodeBytes() { return codeBytes; }
	public int getInitCodeOffset() { return initOffset; }
	public int getFieldCodeOffset() { return fieldOffset; }
	public int getFinishCodeOffset() { return finishOffset; }
}
