/*
 * Holds four dictionary counts and converts them to and from a 10-byte buffer: three shorts at
 * offsets 0, 2 and 4 and an int at offset 6, written and read through ISAM's native helpers.
 * ISAMFile.indexinfo hands an instance to ISAM.isindexinfo.
 */
package com.welbenex.isam;

public class ISAMDictInfo
    implements ISAMConstants
{
    public short di_nkeys;
    public short di_recsize;
    public short di_idxsize;
    public long di_nrecords;

    public byte[] getData()
    {
        byte[] data = new byte[10];

        ISAM.setNativeShort(data, 0, di_nkeys);
        ISAM.setNativeShort(data, 2, di_recsize);
        ISAM.setNativeShort(data, 4, di_idxsize);
        // The cast keeps only the low 32 bits of the record count.
        ISAM.setNativeInt(data, 6, (int)di_nrecords);

        return data;
    }

    public void setData(byte[] data)
    {
        di_nkeys = (short)ISAM.getNativeShort(data, 0);
        di_recsize = (short)ISAM.getNativeShort(data, 2);
        di_idxsize = (short)ISAM.getNativeShort(data, 4);
        di_nrecords = ISAM.getNativeInt(data, 6);
    }

    public int getNKeys() { return (int)di_nkeys; }
    public int getRecSize() { return (int)di_recsize; }
    public int getIdxSize() { return (int)di_idxsize; }
    public long getNRecords() { return di_nrecords; }

    /**
     * These setters narrow by cast, so setRecSize(40000) stores -25536.
     */
    public void setNKeys(int value) { di_nkeys = (short)value; }
    public void setRecSize(int value) { di_recsize = (short)value; }
    public void setIdxSize(int value) { di_idxsize = (short)value; }
    public void setNRecords(int value) { di_nrecords = (long)value; }
}
