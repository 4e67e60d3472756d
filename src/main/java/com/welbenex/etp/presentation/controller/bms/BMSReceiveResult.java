package com.welbenex.etp.presentation.controller.bms;

/**
 * What a RECEIVE MAP read from the terminal: the attention key (AID), the cursor position and
 * the map data.
 */
public class BMSReceiveResult {

	private char aid;
	private int cursorPosition;
	private byte[] data;

	public BMSReceiveResult() {
	}

	public char getAID() {
		return aid;
	}

	public void setAID(char aid) {
		this.aid = aid;
	}

	public int getCursorPosition() {
		return cursorPosition;
	}

	public void setCursorPosition(int cursorPosition) {
		this.cursorPosition = cursorPosition;
	}

	public byte[] getData() {
		return data;
	}

	/**
	 * The caller's array is kept without copying, so later changes to it show through getData;
	 * null is accepted.
	 */
	public void setData(byte[] data) {
		this.data = data;
	}
}
