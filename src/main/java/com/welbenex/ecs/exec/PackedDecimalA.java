/*
 * Converts a numeric item between its in-memory Bignum value and packed nibbles at pointerAddress
 * in pointerMemory, with the sign kept as its own nibble at the front or back. flushToMemoryNow
 * turns the value's decimal text into picLength digit nibbles aligned on the implied decimal
 * point, then adds sign and padding nibbles. fillFromMemoryNow reads every nibble back, builds a
 * signed decimal string in fillArray and parses it into value. Both use picLength, place, scale,
 * signPosition and usePadding, so calcPadding must have set usePadding before either runs.
 */
package com.welbenex.ecs.exec;

public class PackedDecimalA extends PackedDecimal implements Cloneable, comparableByteArray {
    public final String getClassName() {
        return "com.welbenex.ecs.exec.PackedDecimalA";
    }
    public final String getUsage() {
        return "PackedDecimalA";
    }

    public PackedDecimalA() {
        super();
    }

    public PackedDecimalA(VarInit pic) {
        super(pic);
    }

    /**
     * An even digit count gets one extra zero nibble so that the digits plus the sign nibble fill
     * whole bytes; for picLength 4 that is 4 digits + 1 pad + 1 sign = 6 nibbles = 3 bytes.
     */
    protected void calcPadding() {
        usePadding = (picLength & 1) == 0;
    }

    /**
     * Digits are taken from the value's text form, so a digit's position is set by where it sits
     * relative to the '.' in that string, not by arithmetic.
     */
    public final void flushToMemoryNow() {
        try {
            byte bufferPlace = place;
            Bignum storeValue = this.value;
            // place is lowered by scale here and set back from bufferPlace at the end, so the
            // digit alignment below works with the adjusted count.
            if (scale > 0) {
                if (place > 0) {
                    storeValue = value.movePointRight(scale);
                    place -= scale;
                } else {
                    storeValue = value.movePointLeft(scale);
                }
            }
            boolean negative = false;
            // to string
            String absbuffer = storeValue.toString();
            int length = absbuffer.length();
            // The leading "0" of "0.5" or "-0.5" is dropped so that the index of '.' equals the
            // count of integer digits, which is 0 in that case.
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
            byte byteLow, byteHigh;
            byteLow = (byte) 14;
            byteHigh = (byte) 14;
            int store = 0;
            boolean storingNibble = false;
            // With no '.', every character is an integer digit, so the point is treated as sitting
            // just past the end.
            int decimal = absbuffer.indexOf('.');
            if (decimal < 0) {
                decimal = length;
            }
            int rightMost = this.picLength;
            // load is the text index for the first digit slot; with picLength 5, place 2 and text
            // "123.4", decimal is 3 and load is 3 - (5 - 2) = 0, and the loop emits 1,2,3,4,0. For
            // text "5", load is -2, giving 0,0,5,0,0.
            int load = decimal - (rightMost - place);

            // signPosition 2 or 4 puts the sign nibble before the digits, 3 or 5 after them; any
            // other value uses an unsigned or default final nibble.
            boolean leading = signPosition == 2 || signPosition == 4;
            boolean trailing = signPosition == 3 || signPosition == 5;

            if (leading) {
                char ch;
                byteLow = charToNibble(ch = negative ? '-' : '+');
                storingNibble = true;
            }
            char ch;
            // With no leading sign, (0x30 << 4) | nibble is 0x300 | nibble, and the byte cast
            // keeps only 0x0N, so the pad nibble still ends up as zero.
            if (usePadding) {
                if (!storingNibble) {
                    byteLow = (byte) 0x30;
                } else {
                    byteHigh = (byte) 0;
                    pointerMemory.setByte(pointerAddress + store, (byte) ((((byteLow << 4) | byteHigh))));
                    ++store;
                }
                storingNibble = !storingNibble;
            }
            // storingNibble says whether a high nibble is waiting in byteLow; a byte is written
            // only when its low nibble is known.
            for (int i = 0; i < this.picLength; ++i) {
                if (load >= 0) {
                    if (load == decimal) {
                        ++load;
                    }
                    ch = load >= length ? '0' : absbuffer.charAt(load);
                } else {
                    ch = '0';
                }
                if (!storingNibble) {
                    byteLow = charToNibble(ch);
                } else {
                    byteHigh = charToNibble(ch);
                    pointerMemory.setByte(pointerAddress + store, (byte) ((((byteLow << 4) | byteHigh))));
                    ++store;
                }
                storingNibble = !storingNibble;
                ++load;
            }
            // An odd number of nibbles so far leaves a waiting high nibble, which the sign (or 15
            // for signPosition 0, 14 otherwise) completes.
            if (storingNibble) {
                if (trailing) {
                    byteHigh = negative ? charToNibble('-') : charToNibble('+');
                } else {
                    byteHigh = (signPosition == 0) ? (byte) 15 : (byte) 14;
                }
                pointerMemory.setByte(pointerAddress + store, (byte) ((((byteLow << 4) | byteHigh))));
            } else {
                if (trailing) {
                    byteLow = negative ? charToNibble('-') : charToNibble('+');
                    byteHigh = (byte) 14;
                    pointerMemory.setByte(pointerAddress + store, (byte) (byteHigh | (byteLow << 4)));
                }
            }

            place = bufferPlace;
        } catch (Exception e) {
            CobolException.runtimeError("Error in PACKED-DECIMAL-A storage of " + getQualifiedCobolName(), e);
        }
    }

    /**
     * Maps a digit character to its value, '+' to 0xf and '-' to 0xd; any other character, such as
     * a space, maps to 14.
     */
    protected byte charToNibble(char c) {
        switch (c) {
            case '0':
                return 0x0;
            case '1':
                return 0x1;
            case '2':
                return 0x2;
            case '3':
                return 0x3;
            case '4':
                return 0x4;
            case '5':
                return 0x5;
            case '6':
                return 0x6;
            case '7':
                return 0x7;
            case '8':
                return 0x8;
            case '9':
                return 0x9;
            case '+':
                return 0xf;
            case '-':
                return 0xd;
            default: // e.g. space
                return 14;
        }
    }

    /**
     * Both 12 and 15 read back as '+', 13 as '-', and any other non-digit nibble as a space.
     */
    protected char nibbleToChar(byte b) {
        switch (b) {
            case 0:
                return '0';
            case 1:
                return '1';
            case 2:
                return '2';
            case 3:
                return '3';
            case 4:
                return '4';
            case 5:
                return '5';
            case 6:
                return '6';
            case 7:
                return '7';
            case 8:
                return '8';
            case 9:
                return '9';
            case 15:
                return '+';
            case 12:
                return '+';
            case 13:
                return '-';
            default:
                return ' ';
        }
    }

    public final void fillFromMemoryNow() {
        try {
            byte b;
            // A local copy keeps place itself unchanged while reading.
            byte temporaryPlace = place;
            if (scale > 0) {
                if (place > 0) {
                    temporaryPlace = (byte) (temporaryPlace - scale);// -= scale
                }
            }
            boolean negative = false;
            boolean decimalFound = false;
            boolean digitFound = false;
            byte lowNibble = 0;
            int load = 0;
            int resultCounter = 0;
            // The '.' goes after this many digit nibbles; a pad nibble is read as a leading 0
            // digit, hence the +1 with padding.
            int decimal = (picLength - temporaryPlace);
            if (usePadding) {
                ++decimal;
            }
            int itemSizeTimes2 = itemSize * 2; // Note the array is 4 larger than this
            if (fillArray == null) {
                fillArray = new char[itemSizeTimes2 + 4];
            }
            // Slot 0 holds the sign character, '0' until a negative sign nibble replaces it with
            // '-'.
            fillArray[resultCounter++] = '0';
            for (int i = 0; i < itemSizeTimes2; i++) {
                if ((i & 1) == 0) { // even index: read the next byte; odd index: use its low nibble
                    b = pointerMemory.getByte(pointerAddress + load);
                    ++load;
                    lowNibble = (byte) (((b) & 0xf));
                    b = (byte) (((b >> 4) & 0xf));
                } else {
                    b = lowNibble;
                }
                if (isSignNegative(b)) {
                    negative = true;
                }
                // resultCounter - 1 is the number of digits written so far, so '.' is placed
                // before the digit at that count; sign nibbles are skipped and do not move it.
                if (resultCounter - 1 == decimal) {
                    decimalFound = true;
                    fillArray[resultCounter++] = '.';
                }
                if (b >= 0 && b <= 9) {
                    fillArray[resultCounter++] = (char) (b + '0');
                    digitFound = true;
                }
            }
            // A '.' is always present, appended at the end when the decimal count was never
            // reached, as in "0123." for place 0.
            if (!decimalFound) {
                fillArray[resultCounter++] = '.';
            }
            if (negative) {
                fillArray[0] = '-';
            }
            // A field with no digit nibble becomes an empty Bignum flagged as not numeric instead
            // of a parse of "0.".
            if (!digitFound) {
                if (LogSetup.IS_LOGGING_INFO) {
                    LogSetup.LOGGER.info("No digit found in move to numeric string using 0");
                }
                value = BignumUtils.newBignum();
                value.setiAmNotNumeric(true);
                dirty = false;
            } else {
                value = BignumUtils.newBignum(fillArray, resultCounter);
            }
            numericString = null;
            // Reapplies the scale shift that flushToMemoryNow applied before writing.
            if (scale > 0) {
                value.movingPoint(scale, temporaryPlace);
            }
        } catch (Exception e) {
            CobolException.runtimeError("Error in PACKED-DECIMAL-A retrieval of " + getQualifiedCobolName(), e);
        }
    }

    public int getType() {
        return getBasicType(208);
    }

    /**
     * end is taken before super.initData runs; afterwards only the sign byte is rewritten, with
     * 0x0C in the last byte for a trailing sign, at the first address for a leading one, or 0x0F
     * in the last byte for signPosition 0.
     */
    public void initData() {
        int end = pointerAddress + length();
        super.initData();
        if (signPosition == 3 || signPosition == 5) {
            pointerMemory.setByte(end - 1, (byte) 0xc);
        } else if (signPosition == 2 || signPosition == 4) {
            pointerMemory.setByte(pointerAddress, (byte) 0xc);
        } else if (signPosition == 0) {
            pointerMemory.setByte(end - 1, (byte) 0xf);
        }
    }
}
