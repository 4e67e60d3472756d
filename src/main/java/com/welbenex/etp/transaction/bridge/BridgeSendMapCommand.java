/*
 * Extends the send-control command with the map to send and its data buffer. Its type is
 * TYPE_SEND_MAP_MAPPINGDEV or TYPE_SEND_MAP, depending on a flag fixed at construction. Every
 * initMap overload delegates to the ten-argument form, which overwrites each map field except
 * implydata. Omitted options become null for mappingdev and fmhparm and false for nleom and
 * noflush. The inherited control fields are set separately through initControl and are never
 * touched by initMap.
 */
package com.welbenex.etp.transaction.bridge;

/**
 * Instructions for sending a Screen Template.
 */
public class BridgeSendMapCommand extends BridgeSendControlCommand {
	private boolean	isMappingDevType;
	private boolean	dataonly;
	private String	fmhparm;
	private byte[]	from;
	private int		length;
	private boolean		maponly;
	private String	mappingdev;
	private String	mapset;
	private String	name;
	private boolean	nleom;
	private boolean	noflush;
	/**
	 * implydata changes only through its setter, and no initMap overload touches it, so its value
	 * survives reinitialisation.
	 */
	private boolean implydata = false;
	
	public BridgeSendMapCommand() {
		this(false);
	}
	
	/**
	 * isMappingDevType has no setter, so the type returned by getType stays the same for the life
	 * of the object.
	 */
	public BridgeSendMapCommand(boolean isMappingDevType) {
		this.isMappingDevType = isMappingDevType;
	}
	
	public int getType() {
		if (isMappingDevType()) {
			return(TYPE_SEND_MAP_MAPPINGDEV);
		}
		return(TYPE_SEND_MAP);
	}
	
	public void initMap(String map, String mapset, byte[] from, int length,
						boolean maponly, boolean dataonly) {
		initMap(map, mapset, from, length, maponly, dataonly, null, false, null, false);
	}

	public void initMap(String map, String mapset, byte[] from, int length,
			 			boolean maponly, boolean dataonly, String mappingdev) {
		initMap(map, mapset, from, length, maponly, dataonly, mappingdev, false, null, false);
	}

	public void initMap(String map, String mapset, byte[] from, int length,
			 			boolean maponly, boolean dataonly, String mappingdev, boolean nleom, String fmhparm) {
		initMap(map, mapset, from, length, maponly, dataonly, mappingdev, nleom, fmhparm, false);
	}

	public void initMap(String map, String mapset, byte[] from, int length,
			 			boolean maponly, boolean dataonly, String mappingdev, boolean nleom, String fmhparm,
			 			boolean noflush) {
		name = map;
		this.mapset = mapset;
		this.from = from;
		// from is kept by reference, and length is stored as given with no check against
		// from.length. For example, a 100-byte array with length 40 is accepted unchanged.
		this.length = length;
		this.maponly = maponly;
		this.dataonly = dataonly;
		this.mappingdev = mappingdev;
		this.nleom = nleom;
		this.fmhparm = fmhparm;
		this.noflush = noflush;
	}
	
	public boolean isMappingDevType() {
		return(isMappingDevType);
	}

	public boolean isDataOnly() {
		return(dataonly);
	}
	
	public void setDataOnly(boolean b) {
		dataonly = b;
	}
	
	public String getFmhParm() {
		return(fmhparm);
	}
	
	public void setFmhParm(String s) {
		fmhparm = s;
	}
	
	public byte[] getFrom() {
		return(from);
	}
	
	public void setFrom(byte[] b) {
		from = b;
	}
	
	public int getLength() {
		return(length);
	}
	
	public void setLength(int i) {
		length = i;
	}
	
	public boolean isMapOnly() {
		return(maponly);
	}
	
	public void setMapOnly(boolean b) {
		maponly = b;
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
	
	public boolean isNlEom() {
		return(nleom);
	}
	
	public void setNlEom(boolean b) {
		nleom = b;
	}
	
	public boolean isNoFlush() {
		return(noflush);
	}
	
	public void setNoFlush(boolean b) {
		noflush = b;
	}


	/**
	 * Whether the implydata option is set; defaults to false.
	 */
	public boolean isImplydata() {
		return implydata;
	}

	/**
	 * Set the implydata option.
	 * @param implydata		true to enable implydata
	 */
	public void setImplydata(boolean implydata) {
		this.implydata = implydata;
	}
}
