/*
 * Models one display field of a 3270 format: its name, row and column, length, an attribute byte
 * built by OR-ing flag bits, an ordered list of extended attribute bytes, and a value held as
 * terminal bytes sized to the field length. Fields are made through a label or a quoted-literal
 * factory, and clone copies the value and the extended list into new containers. setField moves an
 * MField's content in, filling system literals such as dates or the LU name, replacing bytes the
 * terminal cannot show, and mapping the MField's attribute bits to display bits and a cursor flag.
 * Setting the length before the value matters, since every value is cut or blank-padded to it.
 */
package com.welbenex.etp.transaction.tn3270.mfs;

import com.welbenex.etp.transaction.tn3270.ims.CharConverter;
import com.welbenex.etp.transaction.tn3270.server.terminal.TerminalSession;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class DField implements Cloneable {

    // modified data tag
    public static final byte MOD = 0b1;
    // highlighted intensified display
    public static final byte HI = 0b1000;
    // numeric shift
    public static final byte NUM = 0b00010000;
    // protected shift
    public static final byte PROT = 0b00100000;
    // skip shift
    public static final byte SKIP = PROT | NUM;
    // Non-Display Display
    public static final byte NODISP = 0b00001100;
    // system attributes
    public static final byte ATTR_RESET = 0x00;
    public static final byte ATTR_FIELD = (byte) 0xC0;
    public static final byte ATTR_EXT = 0x41;
    public static final byte ATTR_FORE = 0x42;
    public static final byte ATTR_BACK = 0x45;
    public static final byte ATTR_CHAR = 0x43;
    public static final byte ATTR_OUT = (byte) 0xC2;
    public static final byte ATTR_VAL = (byte) 0xC1;
    public static final byte ATTR_TRANS = (byte) 0x46;
    // extended attributes 
    public static final byte EXT_DEFAULT = (byte) 0x00;
    public static final byte EXT_NORMAL = (byte) 0xf0;
    public static final byte EXT_BLINK = (byte) 0xf1;
    public static final byte EXT_REVERSE = (byte) 0xf2;
    public static final byte EXT_UNDER = (byte) 0xf4;
    // colors
    public static final byte NEUTRAL_BACK = (byte) 0xF0;
    public static final byte BLUE = (byte) 0xF1;
    public static final byte RED = (byte) 0xF2;
    public static final byte PINK = (byte) 0xF3;
    public static final byte GREEN = (byte) 0xF4;
    public static final byte TURQUOISE = (byte) 0xF5;
    public static final byte YELLOW = (byte) 0xF6;
    public static final byte NEUTRAL = (byte) 0xF7;
    public static final byte BLACK = (byte) 0xF8;
    public static final byte DEEP_BLUE = (byte) 0xF9;
    public static final byte ORANGE = (byte) 0xFA;
    public static final byte PURPLE = (byte) 0xFB;
    public static final byte PALE_GREEN = (byte) 0xFC;
    public static final byte PALE_TURQUOISE = (byte) 0xFD;
    public static final byte GREY = (byte) 0xFE;
    public static final byte WHITE = (byte) 0xFF;

    /**
     * The default name is kept by createByLiteral, which never calls setName, so such fields
     * report hasName() false.
     */
    private String name = "ZZ";
    private int row = 1;
    private int col = 1;
    /**
     * Must be set before the value, because setValue allocates and pads the value to this length.
     */
    private int length;
    private byte attr;
    private byte[] value;
    // order is important, use list
    private List<Byte> eattrList = new ArrayList<>();
    /**
     * Changed only by setField, and only when the MField has its attribute flag set.
     */
    private boolean cursorRequest = false;
    private boolean named = false;

    // forbid
    private DField() {
    }

    public static DField createByLabel(String mlabel) {
        DField mf = new DField();
        mf.setName(mlabel);
        return mf;
    }

    public static DField createByLiteral(String mLiteral) {
        DField mf = new DField();
        // The literal must be quoted with at least one character inside: "'HELLO'" gives length 5,
        // value HELLO and attribute SKIP, while "''" is rejected.
        if (mLiteral.length() <= 2 || mLiteral.charAt(0) != '\'' || mLiteral.charAt(mLiteral.length() - 1) != '\'') {
            throw new IllegalArgumentException("literal expected");
        }

        String lit = mLiteral.substring(1, mLiteral.length() - 1);
        mf.setLength(lit.length());
        mf.setStringValue(lit);
        mf.addAttribute(SKIP);

        return mf;
    }

    private DField(DField dfield) {
        this.name = dfield.name;
        this.row = dfield.row;
        this.col = dfield.col;
        this.length = dfield.length;
        this.attr = dfield.attr;
        if (dfield.value != null) {
            // The copy is made to the field length, so a shorter value gains zero bytes and a
            // longer one is cut.
            this.value = Arrays.copyOf(dfield.value, dfield.length);
        }
        // A new list is needed so extended attributes added to the clone do not reach the
        // original; the Byte elements are immutable.
        this.eattrList = new ArrayList<>(dfield.eattrList);
        this.cursorRequest = dfield.cursorRequest;
        this.named = dfield.named;
    }

    @Override
    public String toString() {
        return name + ";" + "row=" + row + ";" + "col=" + col + ";" + "len=" + length + ";" + (value == null ? "null" : CharConverter.fromTerminal(value));
    }

    public String getName() {
        return name;
    }

    public boolean hasName() {
        return named;
    }

    public void setName(String name) {
        this.name = name;
        // Any setName call marks the field as named, even with a ZZ name.
        named = true;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int r) {
        row = r;
    }

    /**
     * Shifts the row by a relative amount, unlike setRow.
     */
    public void incRow(int i) {
        row += i;
    }

    public int getColumn() {
        return col;
    }

    public void setColumn(int c) {
        col = c;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public byte getAttributes() {
        return attr;
    }

    public void addAttribute(byte attr) {
        // Bits only accumulate; nothing here clears one, and adding 0 changes nothing.
        this.attr |= attr;
    }

    public boolean hasExtendetAttributes() {
        return !eattrList.isEmpty();
    }

    public byte[] getExtendetAttributes() {
        // Copies into a new array in insertion order, so callers cannot change the list through
        // it.
        byte[] ret = new byte[eattrList.size()];
        for (int i = 0; i < eattrList.size(); i++) {
            ret[i] = eattrList.get(i);
        }
        return ret;
    }

    public void addExtendetAttributes(byte value) {
        eattrList.add(value);
    }

    public void setForeground(byte color) {
        // Calling this twice appends a second pair instead of replacing the first.
        addExtendetAttributes(ATTR_FORE);
        addExtendetAttributes(color);
    }

    public void setBackground(byte color) {
        addExtendetAttributes(ATTR_BACK);
        addExtendetAttributes(color);
    }

    /**
     * Fill the field with placeholder chars in case the
     * field is empty.
     */
    public void fill() {
        // Only an empty field is filled, with length copies of one byte chosen by the NUM bit.
        if (isEmpty()) {
            this.value = new byte[this.length];
            if ((attr & DField.NUM) > 0) {
                Arrays.fill(this.value, (byte) 0xF9);
            } else {
                Arrays.fill(this.value, (byte) 0xE7);
            }
        }
    }

    public boolean isEmpty() {
        // A field counts as empty when it has no value or when every byte is 0x00 or 0x40.
        if (this.value == null || (this.value.length == 0 && this.length > 0)) {
            return true;
        }
        for (int i = 0; i < this.value.length; i++) {
            // return false if at least on one of the byte in
            // the fcurData not 0x00 and not 0x40
            if (value[i] != 0 && value[i] != 64) {
                return false;
            }
        }
        return true;
    }

    @Override
    public DField clone() {
        return new DField(this);
    }

    public void setStringValue(String mStringValue) {
        // The string is converted to terminal bytes first, then cut or padded to the field length
        // by setValue.
        setValue(CharConverter.toTerminal(mStringValue));
    }

    public String getStringValue() {
        if (value == null) {
            return "null";
        }
        return CharConverter.fromTerminal(value);
    }

    private void setValue(byte[] value) {
        if (value == null) {
            this.value = null;
        } else {
            setValue(value, value.length);
        }
    }

    public void setValue(byte[] iValue, int iValueLen) {
        // Copies the fewest of the array length, the given count and the field length: with length
        // 5, input "AB" gives AB plus three 0x40 bytes, and 8 input bytes keep only the first 5.
        int len = Math.min(Math.min(iValue.length, iValueLen), this.length);
        // An existing array of the right size is reused and overwritten in place.
        if (value == null || value.length != this.length) {
            this.value = new byte[this.length];
        }
        // the remaining bytes are padded with blanks
        System.arraycopy(iValue, 0, value, 0, len);
        if (len < this.length) {
            for (int i = len; i < this.length; i++) {
                this.value[i] = 0x40; // Blank
            }
        }
    }

    /**
     * Returns the internal array itself, so changes to it alter the field.
     */
    public byte[] getValue() {
        return value;
    }

    public void setField(MField mfield, TerminalSession ts) {

        // A null MField value clears this field's value and leaves the attributes and cursor flag
        // unchanged.
        if (mfield.getValue() == null) {
            setValue((byte[]) null);
            return;
        }
        // The MField's own value is replaced by the literal text, so the caller's MField changes
        // too; a literal with no text clears this field.
        if (mfield.getSystemLiteral() != null) {
            String value = setSystemLiteralValue(mfield.getSystemLiteral(), ts.getLuName());
            // NO value at all
            if (value == null) {
                setValue((byte[]) null);
                return;
            }
            mfield.setStringValue(value);
        }
        // Bytes from 1 to 63 are replaced here, which would also replace 0x1d, so the loop below
        // restores 0x1d wherever the MField's bytes had it.
        byte[] value = checkValidCharacters(CharConverter.toTerminal(mfield.getValue()));

        byte[] newValueBytes = mfield.getValue();
        int size = Math.min(value.length, newValueBytes.length);
        for (int i = 0; i < size; i++) {
            if (newValueBytes[i] == 0x1d) { // keep 0x1d bytes unconverted
                value[i] = (byte) 0x1d;
            }
        }
        setValue(value);

        if (mfield.getAttrYes()) {
            // Example: 0xA8 has 0x80 and 8 set and 4 clear, so ret becomes 0x20 | 0x08 = 0x28, and
            // with 0x40 clear it is OR-ed into attr.
            int byteTmp = mfield.getAttributes();
            if ((byteTmp & 0x80) > 0) { // normal output field
                // enhanced attributes
                if ((byteTmp & 8) > 0) {
                    byteTmp &= 0xF9; // 1111 1001
                    // hilight overwrites blink
                } else if ((byteTmp & 4) > 0) {
                    byteTmp &= 0xFD; // 1111 1101  // NO erroneous attr5 x blink
                }
                byte ret = 0;
                if ((byteTmp & 32) > 0) {
                    ret |= 0x20;
                }
                if ((byteTmp & 16) > 0) {
                    ret |= 0x10;
                }
                // Simulate Blinking
                if ((byteTmp & 8) > 0 && (byteTmp & 4) == 0) {
                    ret |= 0x08;
                }
                // if we blink the field, we must assign a reverse color
                if ((byteTmp & 8) > 0 && (byteTmp & 4) > 0) {
                    ret |= 0x0c; // 1100
                    ret &= 0xfd; // 1111 1101 erroneous attr5 x blink
                }
                // Simulate Underscore (Atr 1)
                if ((byteTmp & 1) > 0) {
                    ret |= 0x01;
                }

                // With 0x40 the mapped bits replace the current attribute; otherwise they are
                // added, and bit 2 then clears the 0x0C bits.
                if ((byteTmp & 0x40) > 0) {
                    attr = ret;
                } else {
                    attr |= ret;
                    // Controllo che non abbia messo un hi con il blink, in tal
                    // caso mantengo il sfocato originale
                    if ((byteTmp & 2) > 0) {
                        attr &= 0xf3; // 1111 0011
                    }
                }
            }
            // The cursor flag is recomputed only on this path; otherwise the previous flag stays.
            setCursorRequest(evalCursorRequest(mfield.getAttrZeroByte()));
        }

    }

    private boolean evalCursorRequest(int attr) {
        // True only when both top bits are set: 0xC1 gives true, 0x80 gives false.
        if ((attr & 0xc0) == 0xc0) {
            return true;
        }
        return false;
    }

    private void setCursorRequest(boolean cursorRequest) {
        this.cursorRequest = cursorRequest;
    }

    public boolean isCursorRequest() {
        return this.cursorRequest;
    }

    /**
     * Replaces characters that are not valid on the terminal with 0xB3.
     */
    private byte[] checkValidCharacters(byte[] value) {
        for (int i = 0; i < value.length; i++) {
            if ((value[i] > 0 && value[i] < 64) || (value[i] > 250)) {
                value[i] = (byte) 0xB3; // translate to dump terminal
            }
        }
        return value;
    }

    /**
     * Date and time formats use the current time in the default time zone; LTNAME returns the LU
     * name as given, and any literal with no case here returns null, which makes setField clear
     * the field.
     */
    private String setSystemLiteralValue(MField.SystemLiteral systemValue, String luName) {

        String val = null;
        SimpleDateFormat sdf = null;

        switch (systemValue) {
            case LTSEQ:
                // Dovrebbe essere lNNNNN
                val = "     ";
                break;
            case LTNAME:
                val = luName;
                break;
            case TIME:
                sdf = new SimpleDateFormat("HH:mm:ss");
                break;
            case DATE1:
                sdf = new SimpleDateFormat("yy/DDD");
                break;
            case DATE2:
                sdf = new SimpleDateFormat("MM/dd/yy");
                break;
            case DATE3:
                sdf = new SimpleDateFormat("dd/MM/yy");
                break;
            case DATE4:
                sdf = new SimpleDateFormat("yy/MM/dd");
                break;
            case DATE1Y4:
                sdf = new SimpleDateFormat("yyyy.DDD");
                break;
            case DATE2Y4:
                sdf = new SimpleDateFormat("MM/dd/yyyy");
                break;
            case DATE3Y4:
                sdf = new SimpleDateFormat("dd/MM/yyyy");
                break;
            case DATE4Y4:
                sdf = new SimpleDateFormat("yyyy/MM/dd");
                break;
            case LPAGENO:
                // Dovrebbe essere la pagina corrente
                val = "    ";
                break;
            case LTMSG:
                val = "MSG WAITING Qx";
                break;
            default:
                break;

        }

        if (sdf != null) {
            val = sdf.format(new Date());
        }
        return val;
    }
}
