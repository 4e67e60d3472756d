package com.welbenex.etp.transaction.link;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.Variable;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * Byte-backed data area passed between linked programs; most accessors read or write from offset 0
 * and assume big-endian order.
 */
public class CommArea implements IDatatype, Serializable {

	private static final long serialVersionUID = 1L;

	protected final byte[] commarea;
	private final Variable commAreaVariable;

	/**
	 * Keeps the caller's array without copying, so later changes to it show through; null becomes
	 * an empty area.
	 */
	public CommArea(final byte[] data) {
		if (data == null)
			commarea = new byte[0];
		else
			commarea = data;
		this.commAreaVariable = null;
	}

	/**
	 * Copies into a new array of exactly length bytes; when data is shorter, the tail stays zero.
	 */
	public CommArea(final byte[] data, final int length) {
		commarea = new byte[length];
		int copyLength = length;
		if (copyLength > data.length)
			copyLength = data.length;
		if (length > 0)
			System.arraycopy(data, 0, commarea, 0, copyLength);
		this.commAreaVariable = null;
	}

	/**
	 * Copies at most data.length - offset bytes; with data of 10 bytes, offset 8 and length 4, two
	 * bytes are copied and two stay zero.
	 */
	public CommArea(final byte[] data, final int offset, final int length) {
		commarea = new byte[length];
		int copyLength = length;
		if (copyLength > data.length - offset)
			copyLength = data.length - offset;
		if (length > 0)
			System.arraycopy(data, offset, commarea, 0, copyLength);
		this.commAreaVariable = null;
	}

	/**
	 * A Variable is kept and its bytes used directly; any other datatype is wrapped in a new
	 * Variable over its bytes.
	 */
	public CommArea(final IDatatype data) {
		if (data == null) {
			commarea = new byte[0];
			this.commAreaVariable = new Variable(this.commarea);
		} else if (data instanceof Variable) {
			this.commAreaVariable = (Variable)data;
			this.commarea =	this.commAreaVariable.getBytes();
		} else {
			byte[] dataBytes = data.toByteArray();
			if (dataBytes == null)
				commarea = new byte[0];
			else
				commarea = dataBytes;
			this.commAreaVariable = new Variable(this.commarea);
		}
	}

	public CommArea(final Object data) {
		if (data == null) {
			commarea = new byte[0];
			this.commAreaVariable = new Variable(this.commarea);
		} else if (data instanceof Variable) {
			this.commAreaVariable = (Variable)data;
			this.commarea =	this.commAreaVariable.getBytes();
		} else {
			// Every non-Variable object is cast to IDatatype, so other types throw
			// ClassCastException.
			byte[] dataBytes = ((IDatatype)data).toByteArray();
			if (dataBytes == null)
				commarea = new byte[0];
			else
				commarea = dataBytes;
			this.commAreaVariable = new Variable(this.commarea);
		}
	}

	/**
	 * Returns the data type (without size and sign).
	 * @return data type code
	 */
	public int getType() {
		return 0;
	}
	
	/**
	 * Returns the length of the COMMAREA in bytes.
	 * @return length in bytes
	 */
	public int getLength() {
		return commarea.length;
	}
	
	/**
	 * Returns the storage size for the type in bytes
	 * @return storage size in bytes
	 */
	public int getSize() {
		return commarea.length;
	}
	
	/**
	 * Returns the number of decimal positions for decimal fields.
	 * @return number of decimal positions
	 */
	public int getDecimalPositions() {
		return 0;
	}

	/**
	 * Returns the datatype as a byte array.
	 * @return data as byte array
	 */
	public byte[] toByteArray() {
		// Returns a copy; toByteArrayNoCopy below exposes the live array.
		return commarea.clone();
	}

	public byte[] toByteArrayNoCopy() {
		return commarea;
	}

	/**
	 * Copies the datatype into a byte array, zero-padding past its own length.
	 * @param buffer bytes to write to
	 * @param offset offset at which to write bytes
	 * @param length number of bytes to fill
	 */
	public void toByteArray(final byte[] buffer, final int offset, int length) {
		// When length exceeds the area, the gap beyond the data is zeroed first and only the
		// area's own bytes are copied.
		int thisLength = commarea.length;
		int deficit = length - thisLength;
		if (deficit > 0) {
			for (int i = commarea.length; i < length; i++)
				buffer[offset + i] =  0;
			length = thisLength;
		}
		System.arraycopy(commarea, 0, buffer, offset, length);
	}

	/**
	 * Set the datatype from a byte array.
	 * @param bytes source bytes
	 */
	public void fromByteArray(final byte[] bytes) {
		// Extra source bytes are dropped; a shorter source overwrites only the front and leaves
		// the rest unchanged.
		int copyLength = bytes.length;
		if (copyLength > commarea.length)
			copyLength = commarea.length;
		System.arraycopy(bytes, 0, commarea, 0, copyLength);
	}

	/**
	 * Set the datatype from a byte array.
	 * @param bytes source bytes
	 * @param offset offset at which to read bytes
	 * @param length not used
	 */
	public void fromByteArray(final byte[] bytes, final int offset, final int length) {
		// The length argument is ignored; the copy covers the rest of bytes from offset, capped at
		// the area size.
		int copyLength = bytes.length - offset;
		if (copyLength > commarea.length)
			copyLength = commarea.length;
		System.arraycopy(bytes, offset, commarea, 0, copyLength);
	}

	/**
	 * Returns the datatype as a boolean.
	 * @return data as boolean
	 */
	public boolean toBoolean() {
		// True for any non-empty area, whatever its contents.
		return commarea.length > 0 ;
	}

	/**
	 * Returns the datatype as a byte, or zero if conversion fails.
	 * @return data as byte, or zero if failed.
	 */
	public byte toByte() {
		try {
			// An empty area throws ArrayIndexOutOfBoundsException, which is caught here so the
			// method returns 0.
			return commarea[0] ;
		} catch (Exception oops) {
			return 0 ;
		}
	}
	
	/**
	 * Returns the datatype as a char, or zero if conversion fails.
	 * @return data as char, or zero if failed.
	 */
	public char toChar() {
		return (char)(this.toByte() & 0x00ff);
	}

	/**
	 * Returns the datatype as a 16 bit integer.
	 * @return data as short
	 */
	public short toShort() {
		// Needs at least 2 bytes, or ArrayIndexOutOfBoundsException is thrown; toInt needs 4 and
		// toLong 8.
		return (short)(((commarea[0] & 0xff) << 8) | (commarea[1] & 0xff));
	}
	
	/**
	 * Returns the datatype as a 32 bit integer.
	 * @return data as int
	 */
	public int toInt() {
		return (((commarea[0] & 0xff) << 24) | ((commarea[1] & 0xff) << 16) | ((commarea[2] & 0xff) << 8) | (commarea[3] & 0xff));
	}

	/**
	 * Returns the datatype as a 64 bit integer.
	 * @return data as long
	 */
	public long toLong() {
		return ((long)(commarea[0] & 0xff) << 56) |
				((long)(commarea[1] & 0xff) << 48) |
				((long)(commarea[2] & 0xff) << 40) |
				((long)(commarea[3] & 0xff) << 32) |
				((long)(commarea[4] & 0xff) << 24) |
				((long)(commarea[5] & 0xff) << 16) |
				((long)(commarea[6] & 0xff) << 8) |
				 (long)(commarea[7] & 0xff);
	}

	/**
	 * Returns the datatype as a float.
	 * @return data as float
	 */
	public float toFloat() {
		return Float.intBitsToFloat(toInt());
	}

	/**
	 * Returns the datatype as a double.
	 * @return data as double
	 */
	public double toDouble() {
		return Double.longBitsToDouble(toLong());
	}

	/**
	 * Returns the datatype as a big decimal.
	 * @return data as big decimal
	 */
	public BigDecimal toBigDecimal() {
		return new BigDecimal(this.toBigInteger());
	}

	/**
	 * Returns the datatype as a big integer.
	 * @return data as big integer
	 */
	public BigInteger toBigInteger() {
		// The whole area is read as two's-complement big-endian, so a first byte of 0x80 or above
		// gives a negative value.
		return new BigInteger(commarea);
	}

	/**
     * Returns the datatype as an IDatatype (i.e. <i>itself</i>).
     * @return the IDatatype object (i.e. <i>itself</i>).
     */
	public IDatatype toDatatype() {
		return this;
	}
	
	/**
	 * Returns the datatype as a string.
	 * @return datatype as string
	 */
	public String toText() {
		return new String(commarea);
	}
	
	/**
	 * Set the datatype from a primitive datatype, boolean.
	 * @param data source boolean value
	 */
	public void fromBoolean(final boolean data) {
		if (data) {
			// True is stored as 0xff, not 1.
			commarea[0] = (byte) 0xff;
		} else {
			commarea[0] = 0;
		}
	}

    /**
     * Set the datatype from a primitive datatype, byte.
     * @param data source byte value
     */
    public void fromByte(final byte data) {
        commarea[0] = data;
    }
    
    /**
     * Set the datatype from a primitive datatype, char.
     * @param data source char value
     */
    public void fromChar(char data) {
        // Only the low 8 bits of the char are kept.
        commarea[0] = (byte) data;
    }

	/**
	 * Set the datatype from a primitive datatype, short.
	 * @param data source short value
	 */
	public void fromShort(final short data) {
		commarea[0] = (byte)((data >> 8) & 0x00ff);
		commarea[1] = (byte)(data & 0x00ff);
	}

	/**
	 * Set the datatype from a primitive datatype, int.
	 * @param data source int value
	 */
	public void fromInt(final int data) {
		commarea[0] = (byte)((data >> 24) & 0x00ff);
		commarea[1] = (byte)((data >> 16) & 0x00ff);
		commarea[2] = (byte)((data >> 8) & 0x00ff);
		commarea[3] = (byte)(data & 0x00ff);
	}
	
	/**
	 * Set the datatype from a primitive datatype, long.
	 * @param data source long value
	 */
	public void fromLong(final long data) {
		commarea[0] = (byte)((data >> 56) & 0x00ff);
		commarea[1] = (byte)((data >> 48) & 0x00ff);
		commarea[2] = (byte)((data >> 40) & 0x00ff);
		commarea[3] = (byte)((data >> 32) & 0x00ff);
		commarea[4] = (byte)((data >> 24) & 0x00ff);
		commarea[5] = (byte)((data >> 16) & 0x00ff);
		commarea[6] = (byte)((data >> 8) & 0x00ff);
		commarea[7] = (byte)(data & 0x00ff);
	}
	
	/**
	 * Set the datatype from a primitive datatype, float.
	 * @param data source float value
	 */
	public void fromFloat(final float data) {
		fromInt(Float.floatToIntBits(data));
	}
	
	/**
	 * Set the datatype from a primitive datatype, double.
	 * @param data source double value
	 */
	public void fromDouble(final double data) {
		fromLong(Double.doubleToLongBits(data));
	}

	/**
	 * Set the datatype from a BigDecimal.
	 * @param data source BigDecimal value
	 */
	public void fromBigDecimal(final BigDecimal data) {
		fromBigInteger(data.toBigInteger());
	}
	
	/**
	 * Set the datatype from a BigInteger.
	 * @param data source BigInteger value
	 */
	public void fromBigInteger(final BigInteger data) {
		// BigInteger bytes are right-aligned and sign-extended, so 1 becomes 0x01 in byte 3 of a
		// 4-byte area; a longer value keeps only its low-order bytes.
		byte[] bytes = data.toByteArray();
		int gap = commarea.length - bytes.length;
		if (gap >= 0) {
			Arrays.fill(commarea, 0, gap, (byte)(data.signum() < 0 ? 0xff : 0));
			System.arraycopy(bytes, 0, commarea, gap, bytes.length);
		} else {
			System.arraycopy(bytes, -gap, commarea, 0, commarea.length);
		}
	}
	
	/**
	 * Set the datatype from a object datatype.
	 * @param data source object datatype
	 */
	public void fromDatatype(final IDatatype data) {
		fromByteArray(data.toByteArray());
	}
	
	/**
	 * Set the datatype from an text string.
	 * @param data source string
	 */
	public void fromText(final String data) {
		fromByteArray(data.getBytes());
	}

    /**
     * Sets the datatype from a pointer to an object; does nothing here.
     * @param dataPointer a pointer to an object
     */
    public void fromDataPointer(final byte[] dataPointer) {
    }

	/**
     * Returns the array of elements.
     * @return null
     */
	public Object[] getElements() {
		return null;
	}

	/**
	 * Returns the COMMAREA as a URL-encoded string.
	 * @return URL-encoded string
	 */
	public String toURLEncodedString() {
		return EncodingManager.toURLEncodedString(commarea);
	}

	public String toString() {
		return new String(commarea);
	}
	
	public Variable getCommAreaVariable() {
		return commAreaVariable;
	}
}
