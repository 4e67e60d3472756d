/*
 * Stores a number as one byte per decimal digit, each byte holding the digit's value 0 to 9, with
 * sign bytes placed according to signPosition. Static tables built by setDatatype map digit values
 * to bytes and bytes back to characters. The static block builds them once with datatype 0, which
 * makes the positive separate-sign byte 11. fillFromMemoryNow decodes the bytes into the Bignum
 * value, and flushToMemoryNow encodes value back using the layout that signPosition selects.
 * toNumericString turns value into zero-padded text and caches it in numericString; a fresh read
 * from memory clears that cache.
 */
package com.welbenex.ecs.exec;

/**
 * The CompD class implements "COMP-D" storage, one byte per decimal digit
 * holding the digit's binary value, with an optional sign byte.
 * <p>
 * The value is a 
 * {@link Bignum}
 * in the <b>value</b> field that is synchronized with the variable's
 * memory.
 * 
 * @see Bignum
 * 
 */
public class CompD extends BignumType implements Cloneable, comparableByteArray
{

    /**
     * Set from the global parameter display.d; any value starting with I, in either case, makes
     * toDisplayString return toString instead.
     */
    private static boolean displayInternal = false;
    static {
        String displaytype = RuntimeEnvironment.getGlobalParameter("display.d");
        if (displaytype != null && displaytype.length() > 0) {
            displaytype = displaytype.toUpperCase();
            if (displaytype.charAt(0) == 'I') {
                displayInternal = true;
            }
        }

    }
    /**
     * Digit d is stored as the byte whose value is d, not as a character code.
     */
    static final public String positiveDigits = (new StringBuffer(10)).append(
            (char) 0).append((char) 1).append((char) 2).append((char) 3).append(
            (char) 4).append((char) 5).append((char) 6).append((char) 7).append(
            (char) 8).append((char) 9).toString();
    /**
     * The unsigned and negative tables are the same string, so embedded-sign layouts write
     * identical digit bytes whatever the sign.
     */
    static final public String unsignedDigits = positiveDigits;
    static final public String negativeDigits = positiveDigits;
    static public char positiveChar = '+';
    static public byte positiveByte = '+';
    /**
     * Byte 13 marks a negative value; fillFromMemoryNow recognises it while decoding.
     */
    static final public char negativeChar = '\r';
    static final public char decimalChar = '.';
    static final public byte negativeByte = '\r';
    static final public byte decimalByte = '.';

    static final public char[] positiveArray = new char[10];
    static final public char[] unsignedArray = new char[10];
    static final public char[] negativeArray = new char[10];

    static final public byte[] positiveByteArray = new byte[10];
    static final public byte[] unsignedByteArray = new byte[10];
    static final public byte[] negativeByteArray = new byte[10];

    static private final char[] indexPositive = new char[256];
    static private final char[] indexNegative = new char[256];

    @Override
    public final String getClassName()
    {
        return "com.welbenex.ecs.exec.CompD";
    }

    @Override
    public final String getUsage()
    {
        return "CompD";
    }

    /**
     * Datatype 1 makes the positive sign byte 12, and any other value makes it 11. The tables are
     * static, so this changes them for every CompD.
     */
    public static void setDatatype(int datatype)
    {
        switch (datatype) {
        case 1:
            positiveChar = (char) 12;
            positiveByte = 12;
            break;
        default:
            positiveChar = (char) 11;
            positiveByte = 11;
            break;
        }
        int i;

        // Clearing first ensures entries from an earlier call do not survive.
        for (i = 0; i < 256; i++) {
            indexPositive[i] = 0;
            indexNegative[i] = 0;
        }

        int length = positiveDigits.length();
        for (i = 0; i < length; i++) {
            // Maps a digit byte to its ASCII digit character, so byte 7 maps to 7 + 48, which is
            // '7'.
            indexPositive[(int) positiveDigits.charAt(i)] = (char) (i + 48);
            positiveArray[i] = positiveDigits.charAt(i);
            positiveByteArray[i] = (byte) positiveDigits.charAt(i);
        }
        length = unsignedDigits.length();
        for (i = 0; i < length; i++) {
            indexPositive[(int) unsignedDigits.charAt(i)] = (char) (i + 48);
            unsignedArray[i] = unsignedDigits.charAt(i);
            unsignedByteArray[i] = (byte) unsignedDigits.charAt(i);
        }
        length = negativeDigits.length();
        for (i = 0; i < length; i++) {
            indexNegative[(int) negativeDigits.charAt(i)] = (char) (i + 48);
            negativeArray[i] = negativeDigits.charAt(i);
            negativeByteArray[i] = (byte) negativeDigits.charAt(i);
        }

    }

    @Override
    public final Numeric odoNumeric()
    {
        // Resizes the OCCURS DEPENDING ON parent to the current occurrence count and then passes
        // the change up the tree, multiplying by each ancestor's maxIndex. For example, item size
        // 3 with 4 occurrences gives a parent size of 12. If the parent was 15, the difference is
        // -3, so a grandparent with maxIndex 2 shrinks by 6.
        Variable odo = findOdo();
        if (odo != null) {
            int newSize = odo.itemSize * odo.occurs();
            int difference = newSize - odo.parent.itemSize;
            odo.parent.itemSize = newSize;
            odo = odo.parent.parent;
            while (odo != null) {
                difference = difference * odo.maxIndex;
                odo.itemSize += difference;
                odo = odo.parent;
            }
        }
        return this;
    }

    static {
        setDatatype(0);
    }

    public CompD()
    {
    }

    public CompD(VarInit pic)
    {
        super(pic);
    }

    @Override
    public int getUsageNumber()
    {
        return 35;
    }

    @Override
    public final void fillFromMemoryNow()
    {
        try {
            // Read bytes and create a new value
            int i = 0;
            int mptr = pointerAddress;
            this.numericString = null;
            long temp = 0;
            int signsize = 0;
            boolean isNegative = false;
            // Skip leading zero bytes; significant digits start at the first non-zero byte
            while (i < length() && this.pointerMemory.getByte(mptr) == 0) {
                mptr++;
                i++;
            }
            // Starts as the number of bytes after the leading zeros; each sign byte then subtracts
            // one. For bytes 0,0,4,2,13 this gives 3, then 2, with temp 42 and the negative flag
            // set, so the result is -42.
            signsize = length() - i;
            for (; i < length(); i++) {
                byte m1 = this.pointerMemory.getByte(mptr++);
                switch (m1) {
                // Any byte that is neither a digit nor 13, such as positive sign byte 11 or 12, is
                // skipped and not counted as a digit.
                default:
                    signsize--;
                    break;
                case 0:
                    temp *= 10;
                    break;
                case 1:
                    temp *= 10;
                    temp += 1;
                    break;
                case 2:
                    temp *= 10;
                    temp += 2;
                    break;
                case 3:
                    temp *= 10;
                    temp += 3;
                    break;
                case 4:
                    temp *= 10;
                    temp += 4;
                    break;
                case 5:
                    temp *= 10;
                    temp += 5;
                    break;
                case 6:
                    temp *= 10;
                    temp += 6;
                    break;
                case 7:
                    temp *= 10;
                    temp += 7;
                    break;
                case 8:
                    temp *= 10;
                    temp += 8;
                    break;
                case 9:
                    temp *= 10;
                    temp += 9;
                    break;
                case 13:
                    isNegative = true;
                    signsize--;
                    break;
                }
            }
            // With a positive scale and place 0, the digits are multiplied by 10^scale; for
            // example, scale 2 turns digits 12 into 1200.
            if (this.scale > 0) {
                if (this.place == 0) {
                    temp *= BignumUtils.powTen(this.scale);
                }
            }
            this.value = BignumUtils.newBignum(isNegative ? -temp : temp, this.place, signsize);
        } catch (Exception e) {
            // Any failure is reported through runtimeError together with the item's qualified
            // name.
            CobolException.runtimeError("Error in COMP-D retrieval of " + getQualifiedCobolName(), e);
        }
    }

    @Override
    public final void flushToMemoryNow()
    {
        try {
            int myplace = 0;
            // This mirrors the read path: a positive scale with place 0 stores the value
            // divided by 10^scale.
            if (this.scale > 0 && this.place == 0) {
                myplace = (int) this.scale;
            } else {
                myplace = this.place;
            }
            long temp = this.value.getLong(myplace);

            int mptr = pointerAddress;
            // mptrend points one past the last byte. Digits are written backward from there,
            // lowest digit first.
            int mptrend = mptr + length(this.pointerMemory.getTopOfMemory() - mptr);

            boolean isNegative = false;
            if (temp < 0) {
                isNegative = true;
                temp = -temp;
            }
            // A signPosition outside 0 and 2 to 5 matches no case, so no bytes are written.
            switch (this.signPosition) {
            case 0:  // No sign
                // For example, 42 in four bytes becomes 0,0,4,2. Digits beyond the field's width
                // are dropped.
                while (mptrend > mptr) {
                    this.pointerMemory.setByte(--mptrend, unsignedByteArray[(int) (temp % 10)]);
                    temp /= 10;
                }
                break;
            case 2:  // Embedded leading
                // Reserves the first byte, fills the rest with digits, and then writes the next
                // remaining digit into the first byte through the sign tables.
                mptr += 1;
                while (mptrend > mptr) {
                    this.pointerMemory.setByte(--mptrend, unsignedByteArray[(int) (temp % 10)]);
                    temp /= 10;
                }
                this.pointerMemory.setByte(--mptr,
                        isNegative ? negativeByteArray[(int) (temp % 10)] : positiveByteArray[(int) (temp % 10)]);
                break;
            case 3:  // Embedded trailing
                // The last byte takes the lowest digit through the sign tables; the remaining
                // digits are then written to its left.
                this.pointerMemory.setByte(--mptrend,
                        isNegative ? negativeByteArray[(int) (temp % 10)] : positiveByteArray[(int) (temp % 10)]);
                temp /= 10;
                while (mptrend > mptr) {
                    this.pointerMemory.setByte(--mptrend, unsignedByteArray[(int) (temp % 10)]);
                    temp /= 10;
                }
                break;
            case 4:  // Separate leading
                // The first byte is 13 for a negative value and positiveByte otherwise, so -42 in
                // four bytes becomes 13,0,4,2.
                this.pointerMemory.setByte(mptr++, isNegative ? (byte) '\r' : positiveByte);
                while (mptrend > mptr) {
                    this.pointerMemory.setByte(--mptrend, unsignedByteArray[(int) (temp % 10)]);
                    temp /= 10;
                }
                break;
            case 5:  // Separate trailing
                // The last byte holds the sign, and the digits fill the bytes before it.
                this.pointerMemory.setByte(--mptrend, isNegative ? (byte) '\r' : positiveByte);
                while (mptrend > mptr) {
                    this.pointerMemory.setByte(--mptrend, unsignedByteArray[(int) (temp % 10)]);
                    temp /= 10;
                }
                break;
            }
        } catch (Exception e) {
            CobolException.runtimeError("Error in COMP-D storage of " + getQualifiedCobolName(), e);
        }
    }

    /**
     * Returns the value as a string padded with leading zeros to the data
     * length, not counting a separate sign byte. A negative value keeps its
     * leading minus character.
     * 
     * @return Returns a string containing the touched up numeric caption.
     * 
     */
    @Override
    public final String toNumericString()
    {
        // Reloads value from memory unless it is dirty, in which case the unsaved value is used as
        // it is.
        if (!this.dirty) {
            updateFromMemory(false);
        }
        if (this.numericString != null) {
            return this.numericString;
        }
        int i;
        String printform = this.value.toString();

        int datasize = this.length();
        // A separate sign byte takes no digit position in the text.
        if (this.signPosition == 4 || this.signPosition == 5) {
            datasize--;
        }
        if (printform.charAt(0) == '-') {
            // One extra slot holds the '-'. For example, -42 with a data size of 4 gives a size of
            // 5, a pad count of 2, and the text "-0042".
            datasize++;
            i = datasize - printform.length();
            if (i > 0) {
                char[] temp = new char[datasize];
                temp[0] = '-';
                int m = printform.length();
                int j = i + 1;
                for (i = 1; i <= datasize - m; i++) {
                    temp[i] = '0';
                }
                for (i = 1; i < m; i++) {
                    temp[j++] = printform.charAt(i);
                }
                printform = new String(temp);
                // With alwaysFlush set, the padded text is not cached, so the next call computes
                // it again.
                if (alwaysFlush)
                    return printform;
                this.numericString = printform;
                return printform;
            }

        } else {
            // For example, 42 with a data size of 4 pads to "0042".
            i = datasize - printform.length();
            if (i > 0) {
                int m = printform.length();
                char[] temp = new char[datasize];
                int j = i;
                for (i = 0; i < j; i++) {
                    temp[i] = '0';
                }
                for (i = 0; i < m; i++) {
                    temp[j++] = printform.charAt(i);
                }
                printform = new String(temp);
                if (alwaysFlush)
                    return printform;
                this.numericString = printform;
                return printform;
            }
        }
        // Text already as long as the data size is returned unpadded and is cached even when
        // alwaysFlush is set.
        this.numericString = printform;
        return printform;

    }

    @Override
    public final String toDisplayString()
    {
        if (displayInternal) {
            return toString();
        }
        return super.toDisplayString();
    }

    @Override
    public final String toInspectString()
    {
        if (!this.dirty) {
            updateFromMemory(false);
        }
        // Returns the raw Bignum text with no padding.
        return this.value.toString();
    }

    @Override
    public final int getAcceptSize()
    {
        // Adds one for an embedded sign and one for a decimal point when place > 0; for example,
        // length 5 with an embedded trailing sign and place 2 gives 7.
        int accsize = length();
        if (this.signPosition == 2 || this.signPosition == 3) {
            accsize++;
        }
        if (this.place > 0) {
            accsize++;
        }
        return accsize;
    }

    @Override
    public final void calcStoreSize()
    {
        // A separate sign byte is excluded from the store size.
        this.storeSize = length();
        if (this.signPosition == 4 || this.signPosition == 5) {
            this.storeSize--;
        }

    }

    @Override
    public int getType()
    {
        return getBasicType(656);
    }
}
