/*
 * Converts a numeric item between its Bignum value and a packed layout of exactly itemSize bytes
 * at pointerAddress, writing and reading whole bytes of two nibbles each. flushToMemoryNow walks
 * the value's decimal text with a load index, placing digits on the implied decimal point and a
 * sign nibble of 12, 13 or 15 at the front or back according to signPosition. fillFromMemoryNow
 * decodes the bytes into a signed decimal string in fillArray, optionally rejecting a sign byte
 * that is not in the zoned description's packed-sign list. checkNumericContent and isNumeric scan
 * the stored bytes nibble by nibble to decide whether the field holds a valid packed number.
 */
package com.welbenex.ecs.exec;

public class PackedDecimalI extends PackedDecimal implements Cloneable, comparableByteArray {
    /**
     * Read once from the runtime's global parameter "DT" when the class is initialized.
     */
    private static String DataType = null;

    static {
        DataType = RuntimeEnvironment.getGlobalParameter("DT");
    }

    public final String getClassName() {
        return "com.welbenex.ecs.exec.PackedDecimalI";
    }

    public final String getUsage() {
        return "PackedDecimalI";
    }

    public PackedDecimalI() {
        super();
    }

    public PackedDecimalI(VarInit pic) {
        super(pic);
        setPicture(pic);
    }

    /**
     * An even digit count adds one zero nibble so that digits plus sign fill whole bytes.
     */
    protected void calcPadding() {
        usePadding = (picLength & 1) == 0;
    }

    public final void flushToMemoryNow() {
        try {
            // Unlike the other packed class, this path works on a local copy, so place is never
            // changed.
            byte temporaryPlace = place;
            Bignum storeValue = this.value;
            if (scale > 0) {
                if (temporaryPlace > 0) {
                    storeValue = value.movePointRight(scale);
                    temporaryPlace -= scale;
                } else {
                    storeValue = value.movePointLeft(scale);
                }
            }
            boolean negative = false;
            // to string
            String absbuffer = storeValue.toString();
            int length = absbuffer.length();
            // The leading "0" of "0.x" or "-0.x" is removed so that the index of '.' equals the
            // count of integer digits.
            if (length > 2 && absbuffer.startsWith("0.")) {
                absbuffer = absbuffer.substring(1);
                --length;
            } else if (length > 1 && absbuffer.charAt(0) == '-') {
                negative = true;
                if (length > 3 && absbuffer.startsWith("-0.")) {
                    absbuffer = absbuffer.substring(2);
                    length -= 2;
                } else {
                    absbuffer = absbuffer.substring(1);
                    --length;
                }
            }
            int byteLow, byteHigh;
            byteLow = (byte) 14;
            byteHigh = (byte) 14;
            int decimal = absbuffer.indexOf('.');
            if (decimal < 0) {
                decimal = length;
            }
            int rightMost = this.picLength;
            // load is the text index for the first digit slot; a negative load yields leading zero
            // digits until it reaches 0, and an index past the end yields trailing zeros.
            int load = decimal - (rightMost - temporaryPlace);
            int offset = pointerAddress;
            int signNibble, i;
            // Leading sign: the first byte holds the sign in its high nibble and either the pad
            // zero or the first digit in its low nibble; every later byte holds two digits.
            if (signPosition == 2 || signPosition == 4) {
                signNibble = (negative ? 13 : 12);
                if (usePadding) {
                    byteLow = signNibble;
                    byteHigh = (byte) 0;
                    pointerMemory.setByte(offset++, (byte) ((((byteLow << 4) | byteHigh))));
                } else {
                    byteLow = signNibble;
                    if (load >= 0) {
                        if (load == decimal) {
                            ++load;
                        }
                        if (load >= length) {
                            byteHigh = (byte) 0;
                        } else {
                            byteHigh = charToNibble(absbuffer.charAt(load));
                        }
                    } else {
                        byteHigh = (byte) 0;
                    }
                    ++load;
                    pointerMemory.setByte(offset++, (byte) ((((byteLow << 4) | byteHigh))));
                }
                // Each fetch steps over the '.' when load reaches decimal, so the text index and
                // the digit slot stay in step.
                for (i = 1; i < itemSize; ++i) {
                    if (load >= 0) {
                        if (load == decimal) {
                            ++load;
                        }
                        if (load >= length) {
                            byteLow = (byte) 0;
                        } else {
                            byteLow = charToNibble(absbuffer.charAt(load));
                        }
                    } else {
                        byteLow = (byte) 0;
                    }
                    if (++load >= 0) {
                        if (load == decimal) {
                            ++load;
                        }
                        if (load >= length) {
                            byteHigh = (byte) 0;
                        } else {
                            byteHigh = charToNibble(absbuffer.charAt(load));
                        }
                    } else {
                        byteHigh = (byte) 0;
                    }
                    ++load;
                    pointerMemory.setByte(offset++, (byte) ((((byteLow << 4) | byteHigh))));
                }
            } else {
                // The trailing layout uses 15 for signPosition 0 and 12 or 13 by the value's sign
                // otherwise, always in the low nibble of the last byte.
                if (signPosition == 0) {
                    signNibble = (byte) 15;
                } else {
                    signNibble = (negative ? 13 : 12);
                }
                i = 0;
                // With padding, the first byte is a zero nibble plus the first digit, so the pair
                // loop starts at byte 1.
                if (usePadding) {
                    byteLow = (byte) 0;
                    if (load >= 0) {
                        if (load == decimal) {
                            ++load;
                        }
                        if (load >= length) {
                            byteHigh = (byte) 0;
                        } else {
                            byteHigh = charToNibble(absbuffer.charAt(load));
                        }
                    } else {
                        byteHigh = (byte) 0;
                    }
                    ++load;
                    pointerMemory.setByte(offset++, (byte) ((((byteLow << 4) | byteHigh))));
                    i = 1;
                }
                // Fills every byte but the last with two digits. Example: picLength 5, place 2,
                // signPosition 3, value -123.4 gives 12, 34 here, then 0D from the final step.
                for (int itemSizeMinus1 = itemSize - 1; i < itemSizeMinus1; ++i) {
                    if (load >= 0) {
                        if (load == decimal) {
                            ++load;
                        }
                        if (load >= length) {
                            byteLow = (byte) 0;
                        } else {
                            byteLow = charToNibble(absbuffer.charAt(load));
                        }
                    } else {
                        byteLow = (byte) 0;
                    }
                    if (++load >= 0) {
                        if (load == decimal) {
                            ++load;
                        }
                        if (load >= length) {
                            byteHigh = (byte) 0;
                        } else {
                            byteHigh = charToNibble(absbuffer.charAt(load));
                        }
                    } else {
                        byteHigh = (byte) 0;
                    }
                    ++load;
                    pointerMemory.setByte(offset++, (byte) ((((byteLow << 4) | byteHigh))));
                }
                // The last digit shares the final byte with the sign; this switch maps characters
                // the same way charToNibble does for digits, with '+' as 12, '-' as 13 and
                // anything else as 14.
                if (load >= 0) {
                    if (load == decimal) {
                        ++load;
                    }
                    if (load >= length) {
                        byteLow = (byte) 0;
                    } else {
                        switch (absbuffer.charAt(load)) {
                            case '+':
                                byteLow = 12;
                                break;
                            case '-':
                                byteLow = 13;
                                break;
                            case '0':
                                byteLow = 0;
                                break;
                            case '1':
                                byteLow = 1;
                                break;
                            case '2':
                                byteLow = 2;
                                break;
                            case '3':
                                byteLow = 3;
                                break;
                            case '4':
                                byteLow = 4;
                                break;
                            case '5':
                                byteLow = 5;
                                break;
                            case '6':
                                byteLow = 6;
                                break;
                            case '7':
                                byteLow = 7;
                                break;
                            case '8':
                                byteLow = 8;
                                break;
                            case '9':
                                byteLow = 9;
                                break;
                            default:
                                byteLow = 14;
                                break;
                        }
                    }
                } else {
                    byteLow = (byte) 0;
                }
                byteHigh = (byte) signNibble;
                ++load;
                pointerMemory.setByte(offset++, (byte) ((((byteLow << 4) | byteHigh))));
            }
        } catch (Exception e) {
            CobolException.runtimeError("Error in PACKED-DECIMAL-I storage of " + getQualifiedCobolName(), e);
        }
    }

    /**
     * Both branches decode the same way, reading a high then a low nibble per byte; the scale
     * branch also adjusts place and shifts the parsed value afterwards.
     */
    public final void fillFromMemoryNow() {
        try {
            int offset = pointerAddress;
            numericString = null;
            if (scale <= 0) {
                // The '.' goes after picLength - place digits, plus one when a pad nibble adds a
                // leading zero digit.
                int decimal = (picLength - place);
                if (usePadding) {
                    ++decimal;
                }
                if (fillArray == null) {
                    fillArray = new char[itemSize * 2 + 4];
                }
                // fillArray slot 0 is kept for the sign character, so digits start at index 1.
                int resultCounter = 1;
                fillArray[0] = '0';
                boolean digitFound = false;
                for (int i = 0; i < itemSize; i++) {
                    // Masking with 0xff gives 0..255, so the shifts below yield clean nibbles and
                    // the packed-sign lookup compares an unsigned byte value.
                    int rawByte = pointerMemory.getByte(offset++) & 0xff;

                    // Check that the sign byte is one of the valid packed signs
                    if (numericValdityChecking) {
                        if (i == 0 && (signPosition == 2 || signPosition == 4)) {
                            if (DisplayP.getZonedDescription().getPackedSigns().indexOf(rawByte) < 0) {
                                if (RuntimeEnvironment.isEBPEnv()) {
                                    Context.exitAbendActiveContext(199);
                                }
                                CobolException.runtimeError("Data Exception: COMP-3 element '" + getQualifiedCobolName().toUpperCase() + "' does not have a valid leading sign: " + this.toHexString());
                            }
                        } else {
                            if (i == itemSize - 1 && (signPosition == 3 || signPosition == 5)) {
                                if (DisplayP.getZonedDescription().getPackedSigns().indexOf(rawByte) < 0) {
                                    if (RuntimeEnvironment.isEBPEnv()) {
                                        Context.exitAbendActiveContext(199);
                                    }
                                    CobolException.runtimeError("Data Exception: COMP-3 element '" + getQualifiedCobolName().toUpperCase() + "' does not have a valid trailing sign: " + this.toHexString());
                                }
                            }
                        }
                    }
                    // resultCounter - 1 counts only the digits written so far; sign nibbles do not
                    // advance it, so '.' is placed between digits.
                    if (resultCounter - 1 == decimal) {
                        fillArray[resultCounter++] = '.';
                    }
                    // A digit nibble becomes its character; 13 sets the sign slot to '-' and 0xb
                    // sets it to PD_NUMPROCB2, while other non-digit nibbles such as 12 or 15 are
                    // skipped.
                    int b = (rawByte >> 4) & 0xf;
                    if (b <= 9) { // digit
                        fillArray[resultCounter++] = nibbleToChar((byte) b);
                        digitFound = true;
                    } else if (b == 13) { // minus
                        fillArray[0] = '-';
                    } else if (b == 0xb) {
                        fillArray[0] = PD_NUMPROCB2;
                    }

                    if (resultCounter - 1 == decimal) {
                        fillArray[resultCounter++] = '.';
                    }
                    b = (rawByte) & 0xf;
                    if (b <= 9) { // digit
                        fillArray[resultCounter++] = nibbleToChar((byte) b);
                        digitFound = true;
                    } else if (b == 13) { // minus
                        fillArray[0] = '-';
                    } else if (b == 0xb) {
                        fillArray[0] = PD_NUMPROCB2;
                    }
                }
                // A field with no digit nibble becomes an empty Bignum flagged as not numeric;
                // otherwise the existing value object is rebuilt from the characters in fillArray.
                if (!digitFound) {
                    if (LogSetup.IS_LOGGING_INFO) {
                        LogSetup.LOGGER.info("No digit found in move to numeric string using 0");
                    }
                    value = BignumUtils.newBignum();
                    value.setiAmNotNumeric(true);
                    dirty = false;
                } else {
                    value.make(fillArray, 0, resultCounter);
                }
            } else {
                byte b;
                byte temporaryPlace = place;
                // Mirrors the adjustment made when storing, so the '.' lands where
                // flushToMemoryNow aligned it before movingPoint shifts by scale.
                if (place > 0) {
                    temporaryPlace -= scale;
                }
                int decimal = (picLength - temporaryPlace);
                if (usePadding) {
                    ++decimal;
                }
                if (fillArray == null) {
                    fillArray = new char[itemSize * 2 + 4];
                }
                int resultCounter = 1;
                fillArray[0] = '0';
                boolean digitFound = false;
                for (int i = 0; i < itemSize; i++) {
                    int rawByte = pointerMemory.getByte(offset++) & 0xff;

                    // Check that the sign byte is one of the valid packed signs
                    if (numericValdityChecking) {
                        if (i == 0 && (signPosition == 2 || signPosition == 4)) {
                            if (DisplayP.getZonedDescription().getPackedSigns().indexOf(rawByte) < 0) {
                                if (RuntimeEnvironment.isEBPEnv()) {
                                    Context.exitAbendActiveContext(199);
                                }
                                CobolException.runtimeError("Data Exception: COMP-3 element '" + getQualifiedCobolName().toUpperCase() + "' does not have a valid leading sign: " + this.toHexString());
                            }
                        } else {
                            if (i == itemSize - 1 && (signPosition == 3 || signPosition == 5)) {
                                if (DisplayP.getZonedDescription().getPackedSigns().indexOf(rawByte) < 0) {
                                    if (RuntimeEnvironment.isEBPEnv()) {
                                        Context.exitAbendActiveContext(199);
                                    }
                                    CobolException.runtimeError("Data Exception: COMP-3 element '" + getQualifiedCobolName().toUpperCase() + "' does not have a valid trailing sign: " + this.toHexString());
                                }
                            }
                        }
                    }
                    if (resultCounter - 1 == decimal) {
                        fillArray[resultCounter++] = '.';
                    }
                    b = (byte) (((rawByte >> 4) & 0xf));
                    if (b <= 9) { // digit
                        fillArray[resultCounter++] = nibbleToChar(b);
                        digitFound = true;
                    } else if (b == 13) { // minus
                        fillArray[0] = '-';
                    } else if (b == 0xb) {
                        fillArray[0] = PD_NUMPROCB2;
                    }

                    if (resultCounter - 1 == decimal) {
                        fillArray[resultCounter++] = '.';
                    }
                    b = (byte) (((rawByte)) & 0xf);
                    if (b <= 9) { // digit
                        fillArray[resultCounter++] = nibbleToChar(b);
                        digitFound = true;
                    } else if (b == 13) { // minus
                        fillArray[0] = '-';
                    } else if (b == 0xb) {
                        fillArray[0] = PD_NUMPROCB2;
                    }
                }
                if (!digitFound) {
                    if (LogSetup.IS_LOGGING_INFO) {
                        LogSetup.LOGGER.info("No digit found in move to numeric string using 0");
                    }
                    value = BignumUtils.newBignum();
                    value.setiAmNotNumeric(true);
                    dirty = false;
                } else {
                    value.make(fillArray, 0, resultCounter);
                }
                // The shift runs on both outcomes, including the empty not-numeric Bignum.
                value.movingPoint(scale, temporaryPlace);
            }
        } catch (Exception e) {
            CobolException.runtimeError("Error in PACKED-DECIMAL-I retrieval of " + getQualifiedCobolName(), e);
        }
    }

    /**
     * Returns true only if every nibble is a digit except the sign nibble, whose allowed values
     * depend on signPosition; the result is also recorded in value's not-numeric flag.
     */
    public final boolean checkNumericContent() {
        // The validation request is cleared first, so isNumeric does not trigger this scan again
        // until it is requested anew.
        value.setNumericValidate(false);
        try {
            boolean highNibbleSign = false;
            boolean lowNibbleSign = false;
            int offset = pointerAddress;
            numericString = null;
            for (int i = 0; i < itemSize; i++) {
                highNibbleSign = false;
                lowNibbleSign = false;
                int rawByte = pointerMemory.getByte(offset++) & 0xff;
                // A leading sign is the high nibble of byte 0; that byte's low nibble is still
                // checked as a digit below.
                if (i == 0 && (signPosition == 2 || signPosition == 4)) {
                    highNibbleSign = true;
                    if (!isSignedValid((rawByte >> 4) & 0xf)) {
                        value.setiAmNotNumeric(true);
                        return false;
                    }
                } else if (i == itemSize - 1) {
                    if (signPosition == 0) {
                        lowNibbleSign = true;
                        if (!isSignUnsigned(rawByte & 0xf)) {
                            value.setiAmNotNumeric(true);
                            return false;
                        }
                    } else if (signPosition == 3 || signPosition == 5) {
                        lowNibbleSign = true;
                        if (!isSignedValid(rawByte & 0xf)) {
                            value.setiAmNotNumeric(true);
                            return false;
                        }
                    }
                }

                // Only nibbles not already checked as signs must be 0 to 9.
                if (!highNibbleSign) {
                    switch ((rawByte >> 4) & 0xf) {
                        case 0:case 1:case 2:case 3:case 4:case 5:case 6:case 7:case 8:case 9: {
                        }
                        break;

                        default: {
                            value.setiAmNotNumeric(true);
                            return false;
                        }
                    }
                }
                if (!lowNibbleSign) {
                    switch ((rawByte) & 0xf) {
                        case 0:case 1:case 2:case 3:case 4:case 5:case 6:case 7:case 8:case 9: {
                        }
                        break;

                        default: {
                            value.setiAmNotNumeric(true);
                            return false;
                        }
                    }
                }
            }
            value.setiAmNotNumeric(false);
            return true;
        } catch (Exception e) {
            CobolException.runtimeError("Error in PACKED-DECIMAL-I CheckNumericContent " + getQualifiedCobolName(), e);
        }
        // Reached only when runtimeError returns after a failure in the scan.
        return false;
    }

    public int getType() {
        return getBasicType(464);
    }

    /**
     * Flushes first so that the bytes reflect the current value, then checks each byte's sign and
     * digit nibbles directly.
     */
    public boolean isNumeric(ZonedDescription zonedDescription) {
        int len = length();
        boolean signLeading = false;
        boolean signTrailing = false;
        flushToMemory();
        switch (signPosition) {
            case 2:
            case 4:
                signLeading = true;
                break;
            case 3:
            case 5:
                signTrailing = true;
                break;
            default:
                break;
        }

        // getChar returns each byte as a char, which the nibble masks below test.
        for (int i = 0; i < len; i++) {
            char current = pointerMemory.getChar(pointerAddress + i);
            // The leading-sign byte is reduced to its low nibble, so only that nibble gets the
            // digit checks below.
            if (signLeading && i == 0) {
                if (!isSignedValid(current >> 4)) {
                    return false;
                } else {
                    current = (char) (current & 0xf);
                }
            } else if (i == len - 1) {
                if (signTrailing) {
                    if (!isSignedValid(current)) {
                        return false;
                    } else {
                        if (value.requiresNumericValidate()) {
                            checkNumericContent();
                        }
                        if (value.isiAmNotNumeric()) {
                            return false;
                        }
                        return true;
                    }
                } else {
                    // With no sign position, an IBM runtime always requires isSignUnsigned on the
                    // last byte; other runtimes require it only when the low nibble is 10 or more.
                    if (!signLeading) {
                        if (RuntimeEnvironment.isIBM) {
                            if (!isSignUnsigned(current)) {
                                return false;
                            }
                        } else if ((current & 0xf) >= 10) {
                            if (!isSignUnsigned(current)) {
                                return false;
                            }
                        }
                        // For a multi-byte item this ends the scan as numeric; a one-byte item
                        // falls through to the digit checks.
                        if (i != 0) {
                            return true;
                        }
                    }
                }
            }
            // Both nibbles of every other byte must be 0 to 9; for example 0x9A fails on the low
            // nibble.
            if ((current & 0xf0) > 0x90) return false;
            if ((current & 0xf) > 9) return false;
        }
        return true;
    }

    /**
     * end is taken before super.initData runs; afterwards only the sign byte is rewritten, to 0x0C
     * in the last byte for a trailing sign, 0xC0 in the first byte for a leading one, or 0x0F in
     * the last byte for signPosition 0.
     */
    public void initData() {
        int end = pointerAddress + length();
        super.initData();
        if (signPosition == 3 || signPosition == 5) {
            pointerMemory.setByte(end - 1, (byte) 0xc);
        } else if (signPosition == 2 || signPosition == 4) {
            pointerMemory.setByte(pointerAddress, (byte) 0xc0);
        } else if (signPosition == 0) {
            pointerMemory.setByte(end - 1, (byte) 0xf);
        }
    }

    public Variable moveSE(Bignum bignum) {
        return super.moveSE(bignum);
    }

    /**
     * Returns this typed as PackedDecimalI so that calls can be chained.
     */
    public PackedDecimalI flags(int intFlags) {
        super.flags(intFlags);
        return this;
    }


}
