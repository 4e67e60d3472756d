/*
 * Declares the operations for byte-backed values that can be measured, compared with each other or
 * with a raw byte range, converted to and from bytes, and copied.
 */
package com.welbenex.ecs.exec;

public interface comparableByteArray {

  public int length();

  public int compare( comparableByteArray byteSpace );
  public int compare( comparableByteArray byteSpace, boolean mixed );

  public boolean supportsCompareBytes();
  public int compareBytes( byte[] bytes, int startAt, int numBytes, boolean cobol );

  public byte[] toByteArray();
  public void fromByteArray( byte[] byteArray );

  public comparableByteArray copy();
}
