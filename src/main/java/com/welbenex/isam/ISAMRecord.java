/*
 * Wraps a caller-supplied byte array as a record window given by an offset and a length; ISAMFile
 * passes such objects to the ISAM read, write and delete calls. getData copies the window out and
 * setData copies into it, capped at the window length. The field methods instead address the whole
 * array by absolute position, ignoring the window offset.
 */
package com.welbenex.isam;

public class ISAMRecord
{
    /**
     * The array is the caller's own, so writes through this object appear in it and vice versa.
     */
    private byte[] data;
    private int offset;
    private int length;

    public ISAMRecord(byte[] data, int offset, int length)
    {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    public ISAMRecord(byte[] data, int offset)
    {
        // The window runs to the array's end: a 100-byte array with offset 20 gives length 80.
        this(data, offset, data.length - offset);
    }

    public ISAMRecord(byte[] data)
    {
        this(data, 0, data.length);
    }

    public ISAMRecord(int recordLength)
    {
        this(new byte[recordLength]);
    }

    public byte[] getByteArray()
    {
        return data;
    }

    public int getOffset()
    {
        return offset;
    }

    public int getLength()
    {
        return length;
    }

    public byte[] getData()
    {
        // A window that runs past the array makes the copy throw, and null is returned.
        try {
            byte[] record = new byte[length];
            System.arraycopy(data, offset, record, 0, length);
            return record;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Copies min(window length, record.length): a 50-byte record into an 80-byte window writes 50
     * bytes and leaves the last 30 unchanged. Unlike the other overload, exceptions propagate.
     */
    public void setData(byte[] record)
    {
        int length = this.length;
        if (length > record.length)
            length = record.length;

        System.arraycopy(record, 0, data, offset, length);
    }

    public void setData(byte[] record, int offset, int length)
    {
        try {
            // Capped only by the window length, not by what remains in the source; an out-of-range
            // copy is silently ignored.
            if (length > this.length)
                length =  this.length;
            System.arraycopy(record, offset, data, this.offset, length);
        }
        catch (Exception e) {
            ;
        }
    }

    protected String trim(String value)
    {
        return (value != null) ? value.trim(): value;
    }

    /**
     * Removes only space characters, not tabs; an all-space string becomes "".
     */
    protected String rightTrim(String value)
    {
        if (value == null)
            return null;

        int length = value.length();
        for (int i = length - 1; i >= 0; i--) {
            if (value.charAt(i) != ' ')
                return value.substring(0, i + 1);
        }
        return "";
    }

    protected String leftTrim(String value)
    {
        if (value == null)
            return null;

        int length = value.length();
        for (int i = 0; i < length; i++) {
            if (value.charAt(i) != ' ')
                return value.substring(i);
        }
        return "";
    }

    /**
     * fieldOffset is absolute in the backing array, not relative to the window offset, and is not
     * bounded by the window length.
     */
    public void setFieldData(int fieldOffset, byte[] fieldData, int offset, int length)
    {
        System.arraycopy(fieldData, offset, data, fieldOffset, length);
    }

    public void setFieldData(int fieldOffset, byte[] fieldData, int offset)
    {
        setFieldData(fieldOffset, fieldData, offset, fieldData.length - offset);
    }

    public void setFieldData(int fieldOffset, byte[] fieldData)
    {
        setFieldData(fieldOffset, fieldData, 0, fieldData.length);
    }

    /**
     * Returns a fresh copy; the other overloads fill and return the caller's array.
     */
    public byte[] getFieldData(int fieldOffset, int length)
    {
        byte[] field = new byte[length];
        System.arraycopy(data, fieldOffset, field, 0, length);
        return field;
    }

    public byte[] getFieldData(int fieldOffset, int length, byte[] field)
    {
        System.arraycopy(data, fieldOffset, field, 0, length);
        return field;
    }

    public byte[] getFieldData(int fieldOffset, int length, byte[] field, int offset)
    {
        System.arraycopy(data, fieldOffset, field, offset, length);
        return field;
    }
}
