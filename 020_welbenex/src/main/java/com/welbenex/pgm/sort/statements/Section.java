/*
 * Holds the settings and running record count of one section. It is built by chaining setters,
 * each of which stores its argument and returns the same object.
 */
package com.welbenex.pgm.sort.statements;

import java.util.List;

public class Section {
	private int start = 0;
	private int offset = 0;
	private int skipLines = 0;
	private List<String> header3 = null;
	private List<String> trailer3 = null;
	/**
	 * Unlike the other fields this one is package-visible, so code in the same package can read or
	 * set it directly.
	 */
	byte[] section = null;
	private int recordCount = 0;
	private boolean pageHead = false;

	public int getStart() {
		return start;
	}

	public int getOffset() {
		return offset;
	}
	
	public int getSkipLines() {
		return skipLines;
	}

	public int getRecordCount() {
		return recordCount;
	}

	public List<String> getHeader3() {
		return header3;
	}

	public List<String> getTrailer3() {
		return trailer3;
	}

	public byte[] getSection() {
		return section;
	}
	
	public boolean getPageHead() {
		return pageHead;
	}

	public Section start(int start) {
		this.start = start;
		return this;
	}

	public Section offset(int offset) {
		this.offset = offset;
		return this;
	}

	public Section skipLines(int skipLines) {
		this.skipLines = skipLines;
		return this;
	}

	/**
	 * recordCount starts at 0. initRecordCount resets it to 1, so after init and two increments it
	 * is 3.
	 */
	public void incrementRecordCount() {
		this.recordCount++;
	}

	public void initRecordCount() {
		this.recordCount = 1;
	}

	/**
	 * Stores the caller's list reference, so later changes to that list show through getHeader3.
	 */
	public Section header3(List<String> header3) {
		this.header3 = header3;
		return this;
	}

	public Section trailer3(List<String> trailer3) {
		this.trailer3 = trailer3;
		return this;
	}

	public Section section(byte[] section) {
		this.section = section;
		return this;
	}
	
	/**
	 * Only ever sets the flag to true, and nothing in this class clears it.
	 */
	public Section pageHead() {
		this.pageHead = true;
		return this;
	}

}
