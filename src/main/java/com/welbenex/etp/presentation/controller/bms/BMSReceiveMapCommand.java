/*
 * Holds the options of a receive-map request. The boolean given to the constructor fixes getType
 * at 18 for the mapping-device form, or 17 otherwise. One initMap overload sets up input from the
 * terminal and the other sets up input from a byte buffer. Setters change single fields
 * afterwards.
 */
package com.welbenex.etp.presentation.controller.bms;

/**
 * Encapsulates the RECEIVE MAP/RECEIVE MAPPINGDEV command. It corresponds to
 * the underlying CICS/COBOL command.
 * 
 */
public class BMSReceiveMapCommand implements BMSReceiveCommand {
	private String mapset;
	private String name;
	/**
	 * Starts true, so a new command reads from the terminal until the buffer initMap or
	 * setTerminal(false) runs.
	 */
	private boolean terminal = true;
	private boolean asis;
	private String inpartn;
	private byte[] from;
	private int length;
	/**
	 * Set only by setMappingDev; neither initMap touches it, and it does not change getType.
	 */
	private String mappingdev;

	private boolean isMappingDevType;

	BMSReceiveMapCommand() {
		this(false);
	}

	BMSReceiveMapCommand(boolean isMappingDevType) {
		this.isMappingDevType = isMappingDevType;
	}

	@Override
	public int getType() {
		if (isMappingDevType())
			return BMSCommand.TYPE_RECEIVE_MAP_MAPPINGDEV;
		return BMSCommand.TYPE_RECEIVE_MAP;
	}

	/**
	 * from and length are left as they were, so values from an earlier buffer setup still show
	 * through the getters.
	 */
	public void initMap(String map, String mapset, boolean asis, String inpartn) {
		this.name = map;
		this.mapset = mapset;
		this.terminal = true;
		this.asis = asis;
		this.inpartn = inpartn;
	}

	/**
	 * Clears asis and inpartn, so no terminal options remain from an earlier call.
	 */
	public void initMap(String map, String mapset, byte[] from, int length) {
		this.name = map;
		this.mapset = mapset;
		this.from = from;
		this.length = length;
		this.terminal = false;
		this.asis = false;
		this.inpartn = null;
	}

	public boolean isMappingDevType() {
		return this.isMappingDevType;
	}

	public byte[] getFrom() {
		return this.from;
	}

	public void setFrom(byte[] value) {
		this.from = value;
	}

	public String getInPartition() {
		return this.inpartn;
	}

	public void setInPartition(String value) {
		this.inpartn = value;
	}

	public int getLength() {
		return this.length;
	}

	public void setLength(int value) {
		this.length = value;
	}

	public String getMappingDev() {
		return this.mappingdev;
	}

	public void setMappingDev(String value) {
		this.mappingdev = value;
	}

	public String getMapSet() {
		return this.mapset;
	}

	public void setMapSet(String value) {
		this.mapset = value;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public boolean isTerminal() {
		return this.terminal;
	}

	public void setTerminal(boolean value) {
		this.terminal = value;
	}

	public boolean isASIS() {
		return this.asis;
	}

	public void setASIS(boolean value) {
		this.asis = value;
	}
}
