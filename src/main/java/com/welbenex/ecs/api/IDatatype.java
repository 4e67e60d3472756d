package com.welbenex.ecs.api;

import java.math.BigDecimal;

/**
 * A data item as the runtime and the library calls see it: its type code, length and scale, its
 * bytes, and its value as text or as a Java value, in both directions.
 */
public interface IDatatype {
    int getType();

    int getLength();

    int getSize();

    int getDecimalPositions();

    byte[] toByteArray();

    /**
     * Writes length bytes into the caller's array starting at offset, instead of allocating a new
     * array.
     */
    void toByteArray(byte[] bytes, int offset, int length);

    void fromByteArray(byte[] bytes);

    /**
     * Reads length bytes from the given array starting at offset. This is the counterpart of the
     * three-argument toByteArray.
     */
    void fromByteArray(byte[] bytes, int offset, int length);

    String toText();

    void fromText(String value);

    boolean toBoolean();

    byte toByte();

    char toChar();

    short toShort();

    int toInt();

    long toLong();

    float toFloat();

    double toDouble();

    BigDecimal toBigDecimal();

    IDatatype toDatatype();

    void fromBoolean(boolean value);

    void fromByte(byte value);

    void fromChar(char value);

    void fromShort(short value);

    void fromInt(int value);

    void fromLong(long value);

    void fromFloat(float value);

    void fromDouble(double value);

    void fromBigDecimal(BigDecimal value);

    void fromDatatype(IDatatype value);

    void fromDataPointer(byte[] bytes);

    Object[] getElements();
}
