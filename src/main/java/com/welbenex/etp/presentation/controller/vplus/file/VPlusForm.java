package com.welbenex.etp.presentation.controller.vplus.file;

import com.welbenex.etp.presentation.controller.vplus.file.reader.FieldDescription;
import com.welbenex.etp.presentation.controller.vplus.file.reader.LVFormRecord;
import com.welbenex.etp.presentation.controller.vplus.file.reader.MVFormRecord;
import com.welbenex.etp.presentation.controller.vplus.file.reader.OVFormRecord;
import com.welbenex.etp.presentation.controller.vplus.file.reader.PVFormRecord;

/**
 * VPlusForm represents a set of records in a forms file that uniquely describe a form.
 */
public class VPlusForm
{
	private LVFormRecord lRecord;
	private MVFormRecord mRecord;
	private PVFormRecord pRecord;
	private OVFormRecord[] oRecord;
	private FieldDescription[] fieldDescriptions;


	VPlusForm( LVFormRecord lrecord, MVFormRecord mrecord, PVFormRecord precord, OVFormRecord[] orecords )
	{
		lRecord = lrecord;
		mRecord = mrecord;
		pRecord = precord;
		oRecord = orecords;
	}


	/**
	 * Null in, null out; otherwise the whole array is converted.
	 */
	private String getStringFromByteArray( byte[] source )
	{
		if( source == null ) return null;
		return getStringFromByteArray( source, 0, source.length );
	}


	/**
	 * Each byte is cast to char, so a negative byte becomes a char in the high range rather than
	 * being decoded through a character set. The offset and length must lie inside the source
	 * array.
	 */
	private String getStringFromByteArray( byte[] source, int offset, int length )
	{
		if( source == null ) return null;
		StringBuffer buffer = new StringBuffer();
		for( int i = offset; i < offset + length; i++ ) {
			// each byte becomes one char
			buffer.append( (char)source[ i ] );
		}
		return buffer.toString();
	}


	/**
	 * Returns the name of this form.
	 */
	public String getFormName()
	{
		return lRecord.getFormName();
	}


	/**
	 * The LRec index of this form.
	 */
	public int getFormNumber()
	{
		return lRecord.getFormNumber();
	}


	/**
	 * The form to chain to.
	 */
	public String getNextFormName()
	{
		return lRecord.getNextFormName();
	}


	/**
	 * Number of data fields + Number of DISPLAY ONLY fields
	 */
	public int getNumberOfFields()
	{
		return lRecord.getNumberOfFields();
	}


	/**
	 * Highest field number found on this form.
	 */
	public int getHighestFieldNumber()
	{
		return lRecord.getHighestFieldNumber();
	}


	/**
	 * Number of lines on the form.
	 */
	public int getNumberOfLines()
	{
		return lRecord.getNumberOfLines();
	}


	/**
	 * The option that this form either represents, or starts.
	 */
	public int getCurrentFormOptionNumber()
	{
		return lRecord.getCurrentFormOptionNumber();
	}


	/**
	 * The next sequential option from the initial option.
	 */
	public int getNextFormOptionNumber()
	{
		return lRecord.getNextFormOptionNumber();
	}


	/**
	 * Length of the form's data buffer.
	 */
	public int getDataBufferLength()
	{
		return lRecord.getDataBufferLength();
	}


	/**
	 * An index into the beginning of the sub-code record used at form initialization time.
	 */
	public int getIndexIntoINITPhaseCodeRecord()
	{
		return lRecord.getIndexIntoINITPhaseCodeRecord();
	}


	/**
	 * An index to the beginning of the sub-code record used in the field phase.
	 */
	public int getIndexIntoFIELDPhaseCodeRecord()
	{
		return lRecord.getIndexIntoFIELDPhaseCodeRecord();
	}


	/**
	 * An index to the beginning of the sub-code record used at form exit time.
	 */
	public int getIndexIntoFINISHPhaseCodeRecord()
	{
		return lRecord.getIndexIntoFINISHPhaseCodeRecord();
	}


	/**
	 * Returns the code used by the form's processing phases.
	 * @return	byte[]
	 */
	public byte[] getCode()
	{
		return lRecord.getCode();
	}


	/**
	 * Returns an array of all field descriptors, with names, initial values and screen orders
	 * filled in.  The result is cached after the first call.
	 * @return	FieldDescription[]
	 */
	public FieldDescription[] getFieldDescriptions()
	{
		// The array is cached and returned as is, so changes a caller makes to its elements show
		// up in later calls.
		if( fieldDescriptions != null ) return fieldDescriptions;

		fieldDescriptions = lRecord.getFieldDescriptions();
		if( fieldDescriptions != null ) {
			String[] fNames = getFieldNames();
			byte[] initialValuesBuffer = getInitialValuesBuffer();
			int[] screenOrders = getFieldScreenOrders();

			int fdlen = fieldDescriptions.length;
			for( int i = 0; i < fdlen; i++ ) {
				// Names are matched to descriptions by position; any description beyond the last
				// name keeps whatever name it already had.
				if( fNames != null && fNames.length > i ) { // there may be fewer names than descriptions
					fieldDescriptions[ i ].setName( fNames[ i ] );
				}
				int pos = fieldDescriptions[ i ].getInitBufferPos();
				int len = fieldDescriptions[ i ].getInitBufferLength();
				// A zero or negative length skips reading the buffer and gives an empty initial
				// value, so the buffer is read only when there is something to read.
				if( len > 0 ) {
					String val = getStringFromByteArray( initialValuesBuffer, pos, len );
					fieldDescriptions[ i ].setInitialValue( val );
				} else {
					fieldDescriptions[ i ].setInitialValue( "" );
				}
				// Field numbers start at 1 and screen orders at index 0. For example, field 3
				// takes screenOrders[2]; a field number outside the array leaves its screen order
				// unset.
				int num = fieldDescriptions[ i ].getFieldNumber() - 1;
				// The screenOrders array returned by getFieldScreenOrders is used without a null
				// check here.
				if( num >= 0 && num < screenOrders.length ) {
					fieldDescriptions[ i ].setScreenOrder( screenOrders[ num ] );
				}
			}
		}
		return fieldDescriptions;
	}


	/**
	 * Returns an array of integers that correlate field numbers with ordered positions on the screen.
	 * @return	int[]
	 */
	public int[] getFieldScreenOrders()
	{
		return lRecord.getFieldScreenOrders();
	}


	/**
	 * Gets a buffer of initial field values.  This buffer should be scanned using the information
	 * from the field descriptions.
	 * @return	byte[]
	 */
	public byte[] getInitialValuesBuffer()
	{
		return lRecord.getInitialValuesBuffer();
	}


	/**
	 * Gets an array of bytes containing the screen text.
	 * @return	byte array
	 */
	public byte[] getScreen()
	{
		return lRecord.getScreen();
	}


	/**
	 * Returns the field names from the MRecord, or null if this form has none.
	 * @return	String[]
	 */
	public String[] getFieldNames()
	{
		if( mRecord == null ) return null; // we dont have MRecord for this form
		return mRecord.getFieldNames();
	}


	/**
	 * Returns the function key labels from this form, or null if it has no PRecord.
	 * @return	String[][]
	 */
	public String[][] getFunctionKeyLabels()
	{
		if( pRecord == null ) return null; // we dont have PRecord for this form
		return pRecord.getFunctionKeyLabels();
	}


	/**
	 * Returns the color pair selections, or null if this form has no PRecord.
	 * @return	int[]
	 */
	public int[] getColorPairSelections()
	{
		if( pRecord == null ) return null; // we dont have PRecord for this form
		return pRecord.getColorPairSelections();
	}


	/**
	 * Returns the message numbers of the ORecords, or null if there are none.
	 */
	public int[] getMessageNumbers()
	{
		// Numbers and messages are built in the same ORecord order, so index i of each refers to
		// the same record.
		if( oRecord == null ) return null;
		int len = oRecord.length;
		int[] numbers = new int[ len ];
		for( int i = 0; i < len; i++ ) {
			numbers[ i ] = oRecord[ i ].getMessageNumber();
		}
		return numbers;
	}


	/**
	 * Returns the messages of the ORecords, or null if there are none.
	 */
	public String[] getMessages()
	{
		if( oRecord == null ) return null;
		int len = oRecord.length;
		String[] messages = new String[ len ];
		for( int i = 0; i < len; i++ ) {
			messages[ i ] = oRecord[ i ].getMessage();
		}
		return messages;
	}
}
