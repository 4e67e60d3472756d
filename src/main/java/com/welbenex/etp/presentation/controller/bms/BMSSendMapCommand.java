/*
 * Adds map options to the control options it inherits for a send-map request. initControl and
 * initMap are independent: each assigns only its own fields, so a caller normally runs both. The
 * four initMap overloads funnel into the eleven-argument one, which fills any trailing options
 * left out with null or false. The boolean given to the constructor fixes getType at 3 for the
 * mapping-device form, or 2 otherwise.
 */
package com.welbenex.etp.presentation.controller.bms;

/**
 * Encapsulates the SEND MAP/SEND MAPPINGDEV command. It corresponds to the
 * underlying CICS/COBOL command.
 * 
 */
public class BMSSendMapCommand extends BMSSendControlCommand {
	/**
	 * Only a stored name; setting it does not change isMappingDevType or getType.
	 */
	private String mappingdev;
	private String mapset;
	private String name;
	private String fmhparm;
	private byte[] from;
	/**
	 * Stored as given; nothing here compares it with the size of from.
	 */
	private int length;
	private boolean maponly;
	/**
	 * Stored independently of maponly; nothing here checks how the two combine.
	 */
	private boolean dataonly;
	private boolean nleom;
	private boolean noflush;
	private boolean implydata;

	/**
	 * Fixed at construction, with no setter.
	 */
	private boolean isMappingDevType;

	BMSSendMapCommand() {
		this(false);
	}

	BMSSendMapCommand(boolean isMappingDevType) {
		this.isMappingDevType = isMappingDevType;
	}

	/**
	 * Overrides the parent, which would report TYPE_SEND_CONTROL.
	 */
	@Override
	public int getType() {
		if (isMappingDevType())
			return BMSCommand.TYPE_SEND_MAP_MAPPINGDEV;
		return BMSCommand.TYPE_SEND_MAP;
	}

	/**
	 * Short form: mappingdev, nleom, fmhparm and noflush become null, false, null and false.
	 */
	public void initMap(String map, String mapset, byte[] from, int length, boolean maponly, boolean dataonly,
			boolean implydata) {
		initMap(map, mapset, from, length, maponly, dataonly, implydata, null, false, null, false);
	}

	public void initMap(String map, String mapset, byte[] from, int length, boolean maponly, boolean dataonly,
			boolean implydata, String mappingdev) {
		initMap(map, mapset, from, length, maponly, dataonly, implydata, mappingdev, false, null, false);
	}

	/**
	 * Adds nleom and fmhparm to the short form, while noflush stays false.
	 */
	public void initMap(String map, String mapset, byte[] from, int length, boolean maponly, boolean dataonly,
			boolean implydata, String mappingdev, boolean nleom, String fmhparm) {
		initMap(map, mapset, from, length, maponly, dataonly, implydata, mappingdev, nleom, fmhparm, false);
	}

	/**
	 * Assigns every map field, so map values set earlier through setters are lost, while the
	 * inherited control fields keep their values.
	 */
	public void initMap(String map, String mapset, byte[] from, int length, boolean maponly, boolean dataonly,
			boolean implydata, String mappingdev, boolean nleom, String fmhparm, boolean noflush) {
		this.name = map;
		this.mapset = mapset;
		this.from = from;
		this.length = length;
		this.maponly = maponly;
		this.dataonly = dataonly;
		this.implydata = implydata;
		this.mappingdev = mappingdev;
		this.nleom = nleom;
		this.fmhparm = fmhparm;
		this.noflush = noflush;
	}

	public boolean isMappingDevType() {
		return this.isMappingDevType;
	}

	public boolean isDataOnly() {
		return this.dataonly;
	}

	public void setDataOnly(boolean value) {
		this.dataonly = value;
	}

	public String getFmhParm() {
		return this.fmhparm;
	}

	public void setFmhParm(String value) {
		this.fmhparm = value;
	}

	public byte[] getFrom() {
		return this.from;
	}

	public void setFrom(byte[] value) {
		this.from = value;
	}

	public int getLength() {
		return this.length;
	}

	public void setLength(int value) {
		this.length = value;
	}

	public boolean isMapOnly() {
		return this.maponly;
	}

	public void setMapOnly(boolean value) {
		this.maponly = value;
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

	public boolean isNlEom() {
		return this.nleom;
	}

	public void setNlEom(boolean value) {
		this.nleom = value;
	}

	public boolean isNoFlush() {
		return this.noflush;
	}

	public void setNoFlush(boolean value) {
		this.noflush = value;
	}

	public boolean isImplydata() {
		return implydata;
	}

	public void setImplydata(boolean implydata) {
		this.implydata = implydata;
	}
}
