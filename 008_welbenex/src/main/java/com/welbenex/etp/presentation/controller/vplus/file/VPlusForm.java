package com.welbenex.etp.presentation.controller.vplus.file;

import com.welbenex.etp.presentation.controller.vplus.file.reader.FieldDescription;
import com.welbenex.etp.presentation.controller.vplus.file.reader.LVFormRecord;
import com.welbenex.etp.presentation.controller.vplus.file.reader.MVFormRecord;
import com.welbenex.etp.presentation.controller.vplus.file.reader.OVFormRecord;
import com.welbenex.etp.presentation.controller.vplus.file.reader.PVFormRecord;

/**
 * This class represents a single form of a V/Plus forms file.
 */
public class VPlusForm {
	
	private LVFormRecord lRecord;
	private MVFormRecord mRecord;
	private PVFormRecord pRecord;
	private OVFormRecord[] oRecord;
	private FieldDescription[] fieldDescriptions;

	/**
	 * Only lRecord is used without a null check; the other records may be null, and the getters
	 * that read them return null in that case.
	 */
	VPlusForm(LVFormRecord lRecord, MVFormRecord mRecord, PVFormRecord pRecord, OVFormRecord[] oRecord) {
		this.lRecord = lRecord;
		this.mRecord = mRecord;
		this.pRecord = pRecord;
		this.oRecord = oRecord;
	}
	
	private String getStringFromByteArray(byte[] data) {
		if (data == null)
			return null;
		return getStringFromByteArray(data, 0, data.length);
	}

	/**
	 * Each byte is widened to a char, so bytes at 0x80 and above become chars U+FF80 to U+FFFF
	 * instead of being decoded. The caller must keep offset plus length within data, or an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	private String getStringFromByteArray(byte[] data, int offset, int length) {
		if (data == null)
			return null;
		StringBuffer s = new StringBuffer();
		for (int i = offset; i < offset + length; ++i) {
			s.append((char)data[i]);
		}
		return s.toString();
	}

	/**
	 * Returns the form name for this VPlusForm object.
	 * 
	 * @return the form name
	 */
	public String getFormName() {
		return lRecord.getFormName();
	}
	
	/**
	 * Returns the form number for this VPlusForm object.
	 * 
	 * @return the form number
	 */
	public int getFormNumber() {
		return lRecord.getFormNumber();
	}
	
	/**
	 * Returns the next form name for this VPlusForm object.
	 * 
	 * @return the next form name
	 */
	public String getNextFormName() {
		return lRecord.getNextFormName();
	}
	
	/**
	 * Returns the number of fields for this VPlusForm object.
	 * 
	 * @return the number of fields
	 */
	public int getNumberOfFields() {
		return lRecord.getNumberOfFields();
	}
	
	/**
	 * Returns the highest field number for this VPlusForm object.
	 * 
	 * @return the highest field number
	 */
	public int getHighestFieldNumber() {
		return lRecord.getHighestFieldNumber(); 
	}

	/**
	 * Returns the number of lines for this VPlusForm object.
	 * 
	 * @return the number of lines
	 */
	public int getNumberOfLines() {
		return lRecord.getNumberOfLines();
	}
	
	/**
	 * Returns the current form option number for this VPlusForm object.
	 * 
	 * @return the current form option number
	 */
	public int getCurrentFormOptionNumber() {
		return lRecord.getCurrentFormOptionNumber();
	}
	
	/**
	 * Returns the next form option number for this VPlusForm object.
	 * 
	 * @return the next form option number
	 */
	public int getNextFormOptionNumber() {
		return lRecord.getNextFormOptionNumber();
	}

	/**
	 * Returns the length of the data buffer for this VPlusForm object.
	 * 
	 * @return the length of the data buffer
	 */
	public int getDataBufferLength() {
		return lRecord.getDataBufferLength();
	}
	
	/**
	 * Returns the INIT phase code record index for this VPlusForm object.
	 * 
	 * @return the INIT phase code record index
	 */
	public int getIndexIntoINITPhaseCodeRecord() {
		return lRecord.getIndexIntoINITPhaseCodeRecord();
	}
	
	/**
	 * Returns the FIELD phase code record index for this VPlusForm object.
	 * 
	 * @return the FIELD phase code record index
	 */
	public int getIndexIntoFIELDPhaseCodeRecord() {
		return lRecord.getIndexIntoFIELDPhaseCodeRecord();
	}
	
	/**
	 * Returns the FINISH phase code record index for this VPlusForm object.
	 * 
	 * @return the FINISH phase code record index
	 */
	public int getIndexIntoFINISHPhaseCodeRecord() {
		return lRecord.getIndexIntoFINISHPhaseCodeRecord();
	}
	
	/**
	 * Returns the code for this VPlusForm object.
	 * 
	 * @return the code
	 */
	public byte[] getCode() {
		return lRecord.getCode();
	}
	
	/**
	 * Returns the field descriptions for this VPlusForm object.
	 * 
	 * @return the field descriptions
	 */
	public FieldDescription[] getFieldDescriptions() {
		// The descriptions are built once and cached, so later calls return the same array
		// instance, with any changes callers made to it. If lRecord yields null, the work is
		// repeated on every call.
		if (fieldDescriptions != null)
			return fieldDescriptions;
		fieldDescriptions = lRecord.getFieldDescriptions();
		if (fieldDescriptions != null) {
			String[] names = getFieldNames();
			byte[] dataBuffer = getInitialValuesBuffer();
			int[] screenOrders = getFieldScreenOrders();
			int length = fieldDescriptions.length;
			for (int i = 0; i < length; ++i) {
				// Names are matched to descriptions by array position, not by field number. A
				// missing or shorter name list leaves the extra fields unnamed.
				if (names != null && names.length > i)
					fieldDescriptions[i].setName(names[i]);
				int initBufferOffset = fieldDescriptions[i].getInitBufferPos();
				int initBufferLength = fieldDescriptions[i].getInitBufferLength();
				// Each initial value is a slice of the shared buffer, for example position 10 with
				// length 5 gives bytes 10 to 14. A zero or negative length gives an empty string
				// instead of a slice.
				if (initBufferLength > 0) {
					String initVal = getStringFromByteArray(dataBuffer, initBufferOffset, initBufferLength);
					fieldDescriptions[i].setInitialValue(initVal);
				} else
					fieldDescriptions[i].setInitialValue("");
				// Field numbers start at 1 while the screen order array starts at 0, so field 3
				// reads screenOrders[2]. Numbers outside the array leave the screen order unset.
				int fieldIndex = fieldDescriptions[i].getFieldNumber() - 1;
				// screenOrders is not checked for null here, so this assumes lRecord always
				// supplies a screen order array whenever it supplies descriptions.
				if (fieldIndex >= 0 && fieldIndex < screenOrders.length)
					fieldDescriptions[i].setScreenOrder(screenOrders[fieldIndex]);
			}
		}
		return fieldDescriptions;
	}
	
	/**
	 * Returns the field screen orders for this VPlusForm object.
	 * 
	 * @return the field screen orders
	 */
	public int[] getFieldScreenOrders() {
		return lRecord.getFieldScreenOrders();
	}
	
	/**
	 * Returns the initial values buffer for this VPlusForm object.
	 * 
	 * @return the initial values buffer
	 */
	public byte[] getInitialValuesBuffer() {
		return lRecord.getInitialValuesBuffer();
	}
	
	/**
	 * Returns the screen for this VPlusForm object.
	 * 
	 * @return the screen
	 */
	public byte[] getScreen() {
		return lRecord.getScreen();
	}
	
	/**
	 * Returns the field names for this VPlusForm object.
	 * 
	 * @return the field names
	 */
	public String[] getFieldNames() {
		if (mRecord == null)
			return null;
		return mRecord.getFieldNames();
	}

	/**
	 * Returns the function key labels for this VPlusForm object.
	 * 
	 * @return the function key labels
	 */
	public String[][] getFunctionKeyLabels() {
		if (pRecord == null)
			return null;
		return pRecord.getFunctionKeyLabels();
	}
	
	/**
	 * Returns the color pair selections for this VPlusForm object.
	 * 
	 * @return the color pair selections
	 */
	public int[] getColorPairSelections() {
		if (pRecord == null)
			return null;
		return pRecord.getColorPairSelections();
	}
	
	/**
	 * Returns the message numbers for this VPlusForm object.
	 * 
	 * @return the message numbers
	 */
	public int[] getMessageNumbers() {
		// A new array is built on every call; this is index-aligned with getMessages over the same
		// O records.
		if (oRecord == null)
			return null;
		int length = oRecord.length;
		int[] result = new int[length];
		for (int i = 0; i < length; ++i)
			result[i] = oRecord[i].getMessageNumber();
		return result;
	}
	
	/**
	 * Returns the messages for this VPlusForm object.
	 * 
	 * @return the messages
	 */
	public String[] getMessages() {
		if (oRecord == null)
			return null;
		int length = oRecord.length;
		String[] result = new String[length];
		for (int i = 0; i < length; ++i)
			result[i] = oRecord[i].getMessage();
		return result;
	}

}
