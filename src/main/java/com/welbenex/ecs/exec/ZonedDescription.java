package com.welbenex.ecs.exec;

/**
 * The characters a zoned (DISPLAY) numeric usage writes: the digits with a positive, an unsigned
 * and a negative overpunched sign, the packed sign nibbles, and the separate sign and decimal
 * point characters.
 */
public abstract class ZonedDescription {
    /**
     * Subclasses supply every character set; this class keeps no state of its own.
     */
    public abstract String getPositiveDigits();

    public abstract String getUnsignedDigits();

    public abstract String getNegativeDigits();

    public abstract String getPackedSigns();

    public abstract char getPositiveChar();

    public abstract char getNegativeChar();

    public abstract char getDecimalChar();
}
