/*
 * Holds the description of a data item: a picture string, an optional initial value kept as text
 * or as raw bytes, and an optional item size that usageSize can set after construction.
 */
package com.welbenex.ecs.exec;

/**
 * Base class for PIC strings
 */
public class Pic {

	protected Pic() {
	}

	public Pic(String picture) {
		this.picture = picture;
	}

	public Pic(String picture, String initialValue) {
		this.picture = picture;
		this.initialValue = initialValue;
	}

	/**
	 * A null Long leaves initialValue null, so hasInitialValue reports false; otherwise the number
	 * is stored as its decimal text.
	 */
	public Pic(String picture, Long initialValue) {
		this.picture = picture;
		if (initialValue != null)
			this.initialValue = Long.toString(initialValue);
	}

	public Pic(String picture, String initialValue, int itemSize) {
		this.picture = picture;
		this.initialValue = initialValue;
		this.itemSize = itemSize;
	}

	public Pic (int... array) {
		setValue (array);
	}

	/**
	 * Each int is cast to byte, keeping only its low eight bits; for example 300 becomes 44.
	 */
	protected void setValue (int... array) {
		initArray = new byte[array.length];
		int i = 0;
		for (int value : array)
			initArray[i++] = (byte) value;
	}

	protected void setValue (String _initialValue) {
		initialValue = _initialValue;
	}

	protected void setValue (Long _initialValue) {
		if (_initialValue != null)
			initialValue = Long.toString(_initialValue);
	}

	private String picture = null;
	private String initialValue = null;
	/**
	 * -1 means no size was given; hasItemSize also treats zero as unset because it needs a
	 * positive value.
	 */
	private int itemSize = -1;
	private byte[] initArray = null;

	protected String getPic() {
		return picture;
	}

	protected String getInitialValue() {
		return initialValue;
	}

	protected boolean hasInitialValue() {
		return (initialValue != null);
	}

	protected boolean hasArrayValue() {
		return (initArray != null);
	}

	protected int getItemSize() {
		return itemSize;
	}

	protected boolean hasItemSize() {
		return (itemSize > 0);
	}

	public Pic usageSize (int size) {
		itemSize = size;
		return (this);
	}

	protected byte[] getArrayValue() {
		return initArray;
	}
}
