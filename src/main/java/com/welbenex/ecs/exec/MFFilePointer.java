package com.welbenex.ecs.exec;

/******************************************************************************
 * Class MFFilePointer
 *
 * This class is used to store file pointers that can be used in BTree indexed
 * files. The pointer is four bytes long (six for IDX8), unsigned.
 *
 *****************************************************************************/
public class MFFilePointer implements comparableByteArray {
  protected final static boolean sanityCheck=false;

  /**
   * Accepts only non-negative keys that fit the pointer width: below 2^48 for a 6-byte pointer and
   * below 2^32 for a 4-byte one. It returns the key unchanged and throws RuntimeException
   * otherwise.
   */
  public long checkSanityLT6b(long recordKey) {
    boolean ok = length == 6 ? (recordKey >= 0 && recordKey < 281474976710656L)
                             : (recordKey >= 0 && recordKey < 4294967296L);
    if(ok)
      return recordKey;
    else
      throw new RuntimeException(
         "*** Heirloom Computing internal error MFFilePointer: recordKeys must be 6 bytes for IDX8, 4 for IDX3  "
         + recordKey);
  }

  /**
   * Constructors.
   */
  public MFFilePointer(long key, boolean idx8) {
    // The width is fixed here, and every read and write of the pointer bytes takes its byte count
    // from it.
    length = idx8 ? 6 : 4;
    recordKey = key;
  }

  /**
   * Constructor.  Make the file pointer from the bytes at the given offset
   * within the array.
   */
  public MFFilePointer(byte bytes[], int offset, boolean idx8) {
     length = idx8 ? 6 : 4;
     // The length must be set before decoding, because getFilePointerFromBytes chooses between 4
     // and 6 bytes from it.
     recordKey = getFilePointerFromBytes(bytes,offset);
  }

  /**
   * Access the length of the pointer in bytes
   */
  public final int length() { return length; }
  public int length;

  /*
   * nested interface comparableByteArray
   */
  @Override
   public boolean supportsCompareBytes() { return false; }
  @Override
   public int compareBytes(byte[] other,int offset,int otherLth, boolean dontCompareFirstByte)
   { return 0; }

  public int hashCode() {
    // Folds the high and low 32 bits together. For example, key 0x100000002 hashes to 1 ^ 2 = 3.
    return (int)(recordKey >> 32) ^ (int)recordKey;
  }
  /**
   * setPointer - set the file pointer value (key).
   *
   * @param p is the pointer value
   */
  public final void setPointer(long p)
  { recordKey = p; }

  public final void setRecordKey(long key)
  { recordKey = key; }

  /**
   * getRecordKey - Access the record key
   */
  public final long getRecordKey()
  {
    return recordKey;
  }

  /**
   * Compare this pointer to the given other (as a comparableByteArray object).
   *
   * @param other is the pointer to compare with
   */
  public final int compare(comparableByteArray other, boolean ignoreFirstSuffixByte)
  {
    // The flag has no meaning for file pointers.
    return compare(other);
  }

  /**
   * Compare this pointer to the given other (as a comparableByteArray object).
   *
   * @param other is the pointer to compare with
   */
  public final int compare(comparableByteArray other)
  {
    // Ordering is by numeric record key only, and the widths of the two pointers are not compared.
    // A non-MFFilePointer argument throws ClassCastException here.
    MFFilePointer otherPtr = (MFFilePointer)other;
    if (recordKey == otherPtr.getRecordKey()) return 0;
    if (recordKey > otherPtr.getRecordKey()) return 1;
    return -1;
  }


  /**
   * Serialize this object into a byte array.
   *
   * @return a byte[] is the serialized pointer
   */
  public final byte[] toByteArray()
  {
    return getBytesFromFilePointer(recordKey);
  }

  /**
   * Deserialize a byte array to set the content of this object.
   *
   * @param b is the byte array to read into the object
   */
  public final void fromByteArray(byte[] b)
  {
    // Reads from the start of b using this pointer's current width, so b needs at least length()
    // bytes.
    recordKey = getFilePointerFromBytes(b, 0);
  }

  /**
   * toString debug function.
   */
  public final String toString() { return "{ "+recordKey+" }"; }

  /**
   * Copy this key object.
   *
   * @return a separate copy of this key
   */
  public final comparableByteArray copy()
  { return new MFFilePointer(recordKey, length==6 ? true : false); }

  public final boolean equals(Object other)
  {
    if (other instanceof MFFilePointer) {
      return ( other != null ? ((MFFilePointer)other).getRecordKey()==this.getRecordKey() : false );
    }
    else {
      return (other != null ? other.hashCode()==this.hashCode() : false);
    }
  }

  public final boolean equals(MFFilePointer other)
  {
    return other.recordKey == this.recordKey;
  }

  /**
   * getFilePointerFromBytes - get file pointer from four (or six) bytes in array
   */
  private long getFilePointerFromBytes(byte barr[], int offset)
  {
    if (length == 4) {
      // Big-endian and unsigned. For example, bytes 00 01 02 03 decode to 66051.
      return (
              ((long)(barr[offset] & 0xff) << 24)  |
              ((long)(barr[offset+1] & 0xff) << 16) |
              ((long)(barr[offset+2] & 0xff) << 8) |
              (long)(barr[offset+3] & 0xff));
    } else {
      // The same layout over six bytes, with the most significant byte first.
      return (
                      ((long)(barr[offset] & 0xff) << 40)  |
                      ((long)(barr[offset+1] & 0xff) << 32)  |
                      ((long)(barr[offset+2] & 0xff) << 24)  |
                      ((long)(barr[offset+3] & 0xff) << 16) |
                      ((long)(barr[offset+4] & 0xff) << 8)  |
                      (long)(barr[offset+5] & 0xff)
                      );
    }
  }

  /**
   * writeBytes - write this pointer into the array at the given offset
   */
  public void writeBytes(byte barr[], int offset){
    setBytesFromFilePointer(barr,offset,recordKey);
  }
  /**
   * getBytesFromFilePointer - get four (or six) bytes array for given file pointer
   */
  private byte[] getBytesFromFilePointer(long pointer)
  {
    // The array is sized to the width, so it holds exactly 4 or 6 bytes.
    byte barr[] = new byte[length];
    setBytesFromFilePointer(barr, 0, pointer);
    return barr;
  }

  /**
   * setBytesFromFilePointer - set four (or six) bytes in array from given file pointer
   */
  private void setBytesFromFilePointer(byte barr[], int offset, long pointer)
  {
    // The range check runs before any byte is stored, so a rejected key leaves barr untouched.
    checkSanityLT6b(pointer);

    if (length == 4) {
       barr[offset] = (byte)((pointer >> 24) & 0xff);
       barr[offset+1] = (byte)((pointer >> 16) & 0xff);
       barr[offset+2] = (byte)((pointer >> 8) & 0xff);
       barr[offset+3] = (byte)(pointer & 0xff);
    } else {
       barr[offset] = (byte)((pointer >> 40) & 0xff);
       barr[offset+1] = (byte)((pointer >> 32) & 0xff);
       barr[offset+2] = (byte)((pointer >> 24) & 0xff);
       barr[offset+3] = (byte)((pointer >> 16) & 0xff);
       barr[offset+4] = (byte)((pointer >> 8) & 0xff);
       barr[offset+5] = (byte)(pointer & 0xff);
    }
  }

  /**
   * Class Data
   */
  private long recordKey;
}
