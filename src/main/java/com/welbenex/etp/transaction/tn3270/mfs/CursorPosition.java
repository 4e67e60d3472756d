package com.welbenex.etp.transaction.tn3270.mfs;

import java.nio.ByteBuffer;

/**
 * A position on the 24 by 80 screen (row and column from 1) and its two-byte 3270 buffer
 * address: 12-bit addresses coded through the 3270 address table, 14-bit ones read as binary.
 */
public final class CursorPosition {

	private static final int COLUMNS = 80;
	private static final int ROWS = 24;

	private static final byte[] ADDRESS_CODES = {
		(byte) 0x40, (byte) 0xC1, (byte) 0xC2, (byte) 0xC3, (byte) 0xC4, (byte) 0xC5, (byte) 0xC6, (byte) 0xC7,
		(byte) 0xC8, (byte) 0xC9, (byte) 0x4A, (byte) 0x4B, (byte) 0x4C, (byte) 0x4D, (byte) 0x4E, (byte) 0x4F,
		(byte) 0x50, (byte) 0xD1, (byte) 0xD2, (byte) 0xD3, (byte) 0xD4, (byte) 0xD5, (byte) 0xD6, (byte) 0xD7,
		(byte) 0xD8, (byte) 0xD9, (byte) 0x5A, (byte) 0x5B, (byte) 0x5C, (byte) 0x5D, (byte) 0x5E, (byte) 0x5F,
		(byte) 0x60, (byte) 0x61, (byte) 0xE2, (byte) 0xE3, (byte) 0xE4, (byte) 0xE5, (byte) 0xE6, (byte) 0xE7,
		(byte) 0xE8, (byte) 0xE9, (byte) 0x6A, (byte) 0x6B, (byte) 0x6C, (byte) 0x6D, (byte) 0x6E, (byte) 0x6F,
		(byte) 0xF0, (byte) 0xF1, (byte) 0xF2, (byte) 0xF3, (byte) 0xF4, (byte) 0xF5, (byte) 0xF6, (byte) 0xF7,
		(byte) 0xF8, (byte) 0xF9, (byte) 0x7A, (byte) 0x7B, (byte) 0x7C, (byte) 0x7D, (byte) 0x7E, (byte) 0x7F };

	private final int row;
	private final int column;

	private CursorPosition(int row, int column) {
		this.row = row;
		this.column = column;
	}

	/** A position as the formats give it, row and column counted from 1. */
	public static CursorPosition fromFMT(int row, int column) {
		// No range check; the values are kept as given.
		return new CursorPosition(row, column);
	}

	/**
	 * Reads a buffer address; null when fewer than two bytes are left.
	 *
	 * @throws IllegalArgumentException when the address lies outside the screen
	 */
	public static CursorPosition from3270DataStream(ByteBuffer buffer) {
		if (buffer.remaining() < 2) {
			return null;
		}
		int first = buffer.get() & 0xFF;
		int second = buffer.get() & 0xFF;
		int address;
		// First byte with its top two bits clear is a 14-bit binary address: 0x00 0x50 gives 80,
		// row 2 column 1.
		if ((first & 0xC0) == 0) {
			address = (first << 8) | second;
		} else {
			// Otherwise only the low six bits of each byte count: 1 and 16 give 1 * 64 + 16 = 80.
			address = ((first & 0x3F) << 6) | (second & 0x3F);
		}
		// 24 * 80 = 1920 positions, addresses 0 to 1919; both bytes are consumed even when this
		// throws.
		if (address >= ROWS * COLUMNS) {
			throw new IllegalArgumentException("buffer address " + address + " outside the screen");
		}
		return new CursorPosition(address / COLUMNS + 1, address % COLUMNS + 1);
	}

	/** Writes the 12-bit coded buffer address of this position. */
	public void to32DataStream(ByteBuffer buffer) {
		// Always the 12-bit form: row 2 column 1 gives 80, table indices 1 and 16. Both indices
		// are masked to 0..63, the table's size.
		int address = (row - 1) * COLUMNS + column - 1;
		buffer.put(ADDRESS_CODES[(address >> 6) & 0x3F]);
		buffer.put(ADDRESS_CODES[address & 0x3F]);
	}

	public int getRow() {
		return row;
	}

	public int getColumn() {
		return column;
	}
}
