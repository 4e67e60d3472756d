/*
 * Holds one data item's picture text and its initial value, which comes as a string, a Long turned
 * into decimal text, a byte array built from ints, or a constant Variable. The has methods tell a
 * caller which kind was set: a string or byte value counts as pre-initial, a constant as
 * post-initial. Item size and offset start at -1, meaning not yet set, and usageSize sets the size
 * and returns the same object so calls can be chained.
 */
package com.welbenex.ecs.exec;

public class Pic {
    public Pic() {
    }

    public Pic(String picture) {
        this.picture = picture;
    }

    public Pic(String picture, String initialValue) {
        this.picture = picture;
        stringValue = initialValue;
    }

    public Pic(String picture, Variable var) {
        this.picture = picture;
        constantValue = var;
    }

    public Pic(String picture, boolean all, String string) {
        this.picture = picture;
        stringValue = string;
        isAll = all;
    }

    /**
     * A null Long leaves the string value null, so hasStringValue stays false.
     */
    public Pic(String picture, Long initialValue) {
        this.picture = picture;

        if (initialValue != null) {
            stringValue = Long.toString(initialValue);
        }
    }

    public Pic(String picture, String initialValue, int itemSize) {
        this.picture = picture;
        stringValue = initialValue;
        this.itemSize = itemSize;
    }

    /**
     * No picture is set by this constructor, so hasPicture returns false.
     */
    public Pic(int... values) {
        setValue(values);
    }

    public Pic(String picture, boolean all, int... values) {
        this.picture = picture;
        setValue(values);
        isAll = all;
    }

    /**
     * Each int keeps only its low eight bits, so 255 and -1 both store byte 0xFF and 256 stores 0.
     */
    protected void setValue(int... values) {
        arrayValue = new byte[values.length];

        int i = 0;

        for (int value : values) {
            arrayValue[i++] = (byte) value;
        }
    }

    protected void setValue(String value) {
        stringValue = value;
    }

    protected void setValue(Long value) {
        if (value != null) {
            stringValue = Long.toString(value);
        }
    }

    protected void setValue(Variable value) {
        constantValue = value;
    }

    private String picture = null;
    private String stringValue = null;
    private boolean isAll;
    private int itemSize = -1;
    private byte[] arrayValue = null;
    private Variable constantValue = null;
    /**
     * -1 means no offset assigned; getOffset returns it unchanged until setOffset is called.
     */
    private int offset = -1;

    protected String getPic() {
        return picture;
    }

    protected boolean hasPicture() {
        return picture != null;
    }

    protected String getStringValue() {
        return stringValue;
    }

    protected boolean hasStringValue() {
        return stringValue != null;
    }

    protected boolean hasArrayValue() {
        return arrayValue != null;
    }

    protected boolean isAll() {
        return isAll;
    }

    protected int getItemSize() {
        return itemSize;
    }

    protected void setItemSize(int size) {
        this.itemSize = size;
    }

    /**
     * Zero counts as unset here, like the -1 default, since only a positive size passes.
     */
    protected boolean hasItemSize() {
        return itemSize > 0;
    }

    public Pic usageSize(int size) {
        itemSize = size;
        return this;
    }

    protected byte[] getArrayValue() {
        return arrayValue;
    }

    protected Variable getConstant() {
        return constantValue;
    }

    protected boolean hasConstant() {
        return constantValue != null;
    }

    protected boolean hasPreInitialValue() {
        return hasStringValue() || hasArrayValue();
    }

    protected boolean hasPostInitialValue() {
        return hasConstant();
    }

    protected int getOffset() {
        return offset;
    }

    protected void setOffset(int value) {
        offset = value;
    }
}
