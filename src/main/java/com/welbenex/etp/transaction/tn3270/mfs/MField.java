/*
 * Holds one field of an MFS message as a fixed-length byte array in the transaction monitor's
 * character encoding, converting to and from Java strings through CharConverter. Every value
 * setter funnels into setValue, which cuts or space-pads a non-null value to the field length and
 * can fold it to upper case. When attribute bytes are enabled, the message form of the field
 * carries two leading attribute bytes followed by length minus two value bytes; getMessage builds
 * this form and setMessage splits it apart. Cursor fields are kept out of upper-case folding, and
 * the first string assigned is remembered as the initial value.
 */
package com.welbenex.etp.transaction.tn3270.mfs;

import com.welbenex.etp.transaction.tn3270.ims.CharConverter;

public class MField implements Cloneable {

    // MFS system literals whose values are supplied by the system
    public enum SystemLiteral { LTSEQ, LTNAME, TIME, 
                                 DATE1, DATE2, DATE3, DATE4,
                                 DATE1Y4, DATE2Y4, DATE3Y4, DATE4Y4,
                                 LPAGENO, LTMSG, 
                                 }
    
    private String label;
    private int length;
    private boolean attrYes;
    private byte attr;
    /**
     * Holds byte 0 of a received message with attribute bytes, while attr holds byte 1.
     */
    private byte attrZeroByte;
    /**
     * Buffer of exactly length bytes once a value is set; null until a value is set or getValue
     * allocates it.
     */
    private byte[] value;
    private boolean uppercase;
    
    private SystemLiteral systemLiteral = null;
    
    private boolean cursorField;
    
    /**
     * First string given to a string setter; later assignments do not replace it.
     */
    private String initialValue = null;

    public static MField createByLabel(String label) {
        MField field = new MField();
        field.setLabel(label);
        field.setAttributes((byte) ' '); // normal unprotected field
        return field;
    }

    public static MField createByLiteral(String literal) {
        // The literal must be quoted and contain at least one character, so a bare pair of quotes
        // is rejected; for example 'ABC' yields a three-byte field holding ABC.
        if (literal.length() <= 2 || literal.charAt(0) != '\'' || literal.charAt(literal.length()-1) != '\'')
            throw new IllegalArgumentException("literal expected");
        MField field = new MField();
        String value = literal.substring(1, literal.length() - 1);
        // Length is set before the value because setValue sizes and truncates by the current
        // length, which is still zero on a new field.
        field.setLength(value.length());
        field.setStringValue(value);
        return field;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
    
    public boolean hasLabel() {
        return label != null;
    }

    public void setLength(int length) {
        // a changed length resizes the current value
        if (this.length != length && length > 0) {
            this.length = length;
            setValue(value, false);
        }
    }

    public int getLength() {
        return length;
    }

    public void setAttrYes(String attrYes) {
        setAttrYes("YES".equals(attrYes));
    }

    public void setAttrYes(boolean attrYes) {
        this.attrYes = attrYes;
    }

    public boolean getAttrYes() {
        return attrYes;
    }
    
    public byte getAttributes() {
        return attr;
    }
    
    public void setAttributes(byte attributes) {
        this.attr = attributes;
    }
    
    

    public byte getAttrZeroByte() {
        return attrZeroByte;
    }

    public void setAttrZeroByte(byte attrZeroByte) {
        this.attrZeroByte = attrZeroByte;
    }

    public byte[] getMessage() {
        byte[] fieldValue = getValue();
        
        byte[] result;
        
        // Without attribute bytes the live value array itself is returned, not a copy.
        if (getAttrYes() == false) {
            // no attribute bytes
            result = fieldValue;
        } else {
            // with attributebytes
            result = new byte[length];
            // Only the first length minus two value bytes fit after the two attribute positions,
            // and both of those positions receive the encoded space.
            System.arraycopy(fieldValue, 0, result, 2, length - 2);
            result[0] = CharConverter.toTransactionMonitor(" ")[0];
            result[1] = result[0];
        }
        return result;
        
    }
    
    public void setField(DField field) {
        
        // A null DField value clears this field; otherwise the value is encoded and folded to
        // upper case if this field requires it. The DField's attributes are copied in both cases.
        if (field.getValue() == null) {
            setValue(null, false);
        } else {
            setValue(CharConverter.toTransactionMonitor(field.getValue()), uppercase); 
        }
        setAttributes(field.getAttributes());
    }
    
    public void setMessage(byte[] receivedMessage) {
        
        byte[] messageValue;
        
        if (receivedMessage == null) {
            setValue(null, false);
        } else {
            // Without attribute bytes the whole message is the value, and setValue truncates or
            // pads it.
            if (getAttrYes() == false) {
                // no attribute bytes
                messageValue = receivedMessage;
            } else {
                // with attributebytes
                messageValue = new byte[length];
                // The value starts at byte 2 after the two attribute bytes, so the received array
                // must hold at least length bytes.
                System.arraycopy(receivedMessage, 2, messageValue, 0, length - 2);
                setAttributes(receivedMessage[1]);
                setAttrZeroByte(receivedMessage[0]);
            }
            
            // transfer ebcdic-byte-array from message to this.field after options (eg uppercase)
            setValue(messageValue, uppercase);
        
        }
    }
    
    
    public byte[] getValue() {
        // Allocates a zero-filled buffer, not a space-filled one, when no value has been set.
        if (this.value == null)
            value = new byte[length];

        return value;
    }

    public String getStringValue() {
        return CharConverter.fromTransactionMonitor(getValue());
    }
    
    public void setStringValue(String value) {
        if (initialValue == null) {
            initialValue = value;
        }
        setValue(CharConverter.toTransactionMonitor(value), uppercase); 
    }
    
    private void setStringValue(String value, boolean uppercase) {
        // Only reached from setValue's upper-case pass. The public setter has already stored the
        // initial value by then, so this upper-cased copy is kept only when the value came in as
        // bytes.
        if (initialValue == null) {
            initialValue = value.toUpperCase();
        }
        setValue(CharConverter.toTransactionMonitor(value), uppercase); 
    }


    /**
     * @param uppercase
     *            if true, the field value is converted to uppercase before it
     *            is set
     */
    private void setValue(byte[] value, boolean uppercase) {
        
        if (value == null) {
            this.value = null;
            
        } else {            
            // for receiving ebcdic-stream
            int len = Math.min(value.length, this.length);
    
            // The incoming bytes are copied into this field's own buffer, which is reallocated
            // only when it is missing or has a different size. setLength relies on the parameter
            // still pointing at the old array after this.value is replaced.
            if (this.value == null || this.value.length != this.length) {
                this.value = new byte[this.length];
            }
    
            // transfer ebcdic-byte-array to this.field
            System.arraycopy(value, 0, this.value, 0, len);
            
            // pad array with spaces for shorter message
            if (len < this.length) {
                // For length 5 and a 2-byte input, positions 2 to 4 receive the encoded space.
                for (int i = len; i < this.length; i++) {
                    this.value[i] = CharConverter.toTransactionMonitor(" ")[0];
                }
            }
            
            if (uppercase) {
                // Upper-casing goes through a string round trip and the private setter with
                // uppercase false, so the recursion stops after one level.
                this.setStringValue(getStringValue().toUpperCase(), false);
            }
        }
    }

    
    public SystemLiteral getSystemLiteral() {
        return systemLiteral;
    }

    public void setSystemLiteral(SystemLiteral systemLiteral) {
        this.systemLiteral = systemLiteral;
    }

    public String toString() {
        if (value == null) {
            return label + ": null";
        } else if (value.length == 0) {
            return label + ": empty";
        } else {
            return label + ";" + attrYes + ":len=" + length + ";'" + CharConverter.fromTransactionMonitor(getValue()) + "'";
        }
    }
    
    public String getImsLogString() {
        if (value == null) {
            return label + " = null";
        } else if (value.length == 0) {
            return label + " = empty";
        } else if (cursorField && value.length >= 3) {
            return String.format("%s = [%02d|%02d]", label, Integer.valueOf(value[0]), Integer.valueOf(value[2]));
        } else {
            return String.format("%s = '%s'", label, CharConverter.fromTransactionMonitor(getValue()));
        }
    }

    public Object clone() throws CloneNotSupportedException {
        // super.clone shares the value array, so the array is copied here; the other fields are
        // primitives, strings or an enum.
        MField clone = (MField) super.clone();
        if (clone.value != null) {
            clone.value = new byte[clone.value.length];
            System.arraycopy(this.value, 0, clone.value, 0, clone.value.length);
        }
        return clone;
    }

    public void setUppercase(boolean uppercase) {
        if (cursorField) {
            // don't convert cursor fields into uppercase, otherwise the
            // send-cursor will be wrong
            return;
        }
        this.uppercase = uppercase;
    }

    public boolean isUppercase() {
        return uppercase;
    }
    
    public void setCursorField(boolean isCursor) {
        // cursor fields cant be uppercase
        setUppercase(false);
        // Set only after uppercase was cleared, since setUppercase ignores calls on a cursor
        // field; uppercase is cleared even when isCursor is false.
        this.cursorField = isCursor;
    }

    public String getInitialValue() {
        return initialValue;
    }


}
