package com.welbenex.pgm;

/**
 * A column of a LOAD INTO TABLE statement: its name, its type (CHAR, VARCHAR, DATE, TIME,
 * TIMESTAMP, DECIMAL, DECIMALP, DECIMALZ, DECIMALE, SMALLINT, INTEGER) and where its value
 * stands in the input record.
 */
public class LoadColumn {

	private final String name;
	private final String type;
	/** First byte of the field in the record, 1-based; 0 when the field follows the previous one. */
	private final int start;
	/** Length of the field in bytes. */
	private final int length;
	/** Digits after the decimal point (DECIMAL types). */
	private final int scale;

	/**
	 * Stores the values as given, with no checks: a null type, a start of 0 and a scale on a
	 * non-DECIMAL type all pass through unchanged.
	 */
	public LoadColumn(String name, String type, int start, int length, int scale) {
		this.name = name;
		this.type = type;
		this.start = start;
		this.length = length;
		this.scale = scale;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public int getStart() {
		return start;
	}

	public int getLength() {
		return length;
	}

	public int getScale() {
		return scale;
	}
}
