/*
 * Describes a map receive whose type depends on a flag fixed at construction:
 * TYPE_RECEIVE_MAP_MAPPINGDEV when the flag is true, TYPE_RECEIVE_MAP otherwise. The two initMap
 * overloads prepare either a terminal receive or a receive from a supplied byte buffer. Each
 * overload sets the terminal flag to match its mode.
 */
package com.welbenex.etp.transaction.bridge;

/**
 * Instructions for receiving a block of data.
 */
public class BridgeReceiveMapCommand implements BridgeReceiveCommand {
	private boolean		isMappingDevType;
	private boolean	asis;
	private byte[]	from;
	private String	inpartn;
	private int		length;
	private String	mappingdev;
	private String	mapset;
	private String	name;
	/**
	 * terminal starts true, so a command that never gets an initMap call reads as a terminal
	 * receive.
	 */
	private boolean	terminal = true;
	
	public BridgeReceiveMapCommand() {
		this(false);
	}
	
	public BridgeReceiveMapCommand(boolean isMappingDevType) {
		this.isMappingDevType = isMappingDevType;
	}
	
	public int getType() {
		if (isMappingDevType()) {
			return(TYPE_RECEIVE_MAP_MAPPINGDEV);
		}
		return(TYPE_RECEIVE_MAP);
	}
	
	/**
	 * The terminal form sets name, mapset, asis and inpartn but leaves from and length as they
	 * were, including values left by an earlier buffer-form call.
	 */
	public void initMap(String map, String mapset, boolean asis, String inpartn) {
		name = map;
		this.mapset = mapset;
		terminal = true;
		this.asis = asis;
		this.inpartn = inpartn;
	}
	
	/**
	 * The buffer form marks the receive as not from the terminal and forces asis to false and
	 * inpartn to null, so options from an earlier terminal initMap on the same object do not carry
	 * over. Neither overload sets mappingdev.
	 */
	public void initMap(String map, String mapset, byte[] from, int length) {
		name = map;
		this.mapset = mapset;
		this.from = from;
		this.length = length;
		terminal = false;
		asis = false;
		inpartn = null;
	}
	
	public boolean isMappingDevType() {
		return(isMappingDevType);
	}
	
	public byte[] getFrom() {
		return(from);
	}
	
	public void setFrom(byte[] b) {
		from = b;
	}
	
	public String getInPartition() {
		return(inpartn);
	}
	
	public void setInPartition(String s) {
		inpartn = s;
	}
	
	public int getLength() {
		return(length);
	}
	
	public void setLength(int i) {
		length = i;
	}
	
	public String getMappingDev() {
		return(mappingdev);
	}
	
	public void setMappingDev(String s) {
		mappingdev = s;
	}
	
	public String getMapSet() {
		return(mapset);
	}
	
	public void setMapSet(String s) {
		mapset = s;
	}
	
	public String getName() {
		return(name);
	}
	
	public void setName(String s) {
		name = s;
	}
	
	public boolean isTerminal() {
		return(terminal);
	}
	
	public void setTerminal(boolean b) {
		terminal = b;
	}
	
	public boolean isASIS() {
		return(asis);
	}
	
	public void setASIS(boolean b) {
		asis = b;
	}
}
