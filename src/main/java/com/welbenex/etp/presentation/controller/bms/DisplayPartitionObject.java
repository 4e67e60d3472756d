/*
 * Holds the settings of one partition read from a partition element. It is built by
 * DisplayPartitionSetObject through createDisplayPartitionObject, which passes in the owning set
 * so that the character size can fall back to the set's value. Each size attribute is parsed by
 * getSIZE, and the pair is split with element 0 as Y and element 1 as X. When getSIZE yields null,
 * the fields stay 0.
 */
package com.welbenex.etp.presentation.controller.bms;

import com.welbenex.etp.presentation.api.model.PropertyElementNode;

public class DisplayPartitionObject extends DisplayObject {
	private DisplayPartitionSetObject	displayPartitionSetObject;
	private String						name;
	private boolean						attrb;
	private int							bufszeX;
	private int							bufszeY;
	/**
	 * Records whether charsze was given, so the getters can tell an explicit size from the default
	 * 0 and fall back to the set.
	 */
	private boolean						charszeSet;
	private int							charszeX;
	private int							charszeY;
	private int							mapsfx;
	private int							viewposX;
	private int							viewposY;
	private int							viewszeX;
	private int							viewszeY;

	private DisplayPartitionObject(DisplayPartitionSetObject displayPartitionSetObject) {
		this.displayPartitionSetObject = displayPartitionSetObject;
	}

	private boolean initialize(PropertyElementNode partitionPropertyElementNode) {
		name = partitionPropertyElementNode.getAttribute("name");
		if (name != null && name.trim().length() == 0)
			name = null;
		String attrbValue = partitionPropertyElementNode.getAttribute("attrb");
		// True only for "ERROR" in any letter case.
		if ("ERROR".equalsIgnoreCase(attrbValue))
			attrb = true;
		int[] sizeArray = getSIZE(partitionPropertyElementNode.getAttribute("bufsze"));
		if (sizeArray != null) {
			bufszeX = sizeArray[1];
			bufszeY = sizeArray[0];
		}
		sizeArray = getSIZE(partitionPropertyElementNode.getAttribute("charsze"));
		if (sizeArray != null) {
			charszeSet = true;
			charszeX = sizeArray[1];
			charszeY = sizeArray[0];
		}
		// bufsze must be parsed before this step because the default suffix depends on bufszeX.
		// For example, bufszeX 40 gives 'L' (76) and 80 gives 'M' (77). An explicit value keeps
		// only its first character, masked to eight bits, so "A" gives 65.
		String mapsfxString = partitionPropertyElementNode.getAttribute("mapsfx");
		if (mapsfxString != null && mapsfxString.length() > 0)
			mapsfx = mapsfxString.charAt(0) & 0xff;
		// without an explicit suffix, narrow buffers use 'L' and wider ones 'M'
		else if (bufszeX <= 40)
			mapsfx = (int) 'L';
		else
			mapsfx = (int) 'M';
		sizeArray = getSIZE(partitionPropertyElementNode.getAttribute("viewpos"));
		if (sizeArray != null) {
			viewposX = sizeArray[1];
			viewposY = sizeArray[0];
		}
		sizeArray = getSIZE(partitionPropertyElementNode.getAttribute("viewsze"));
		if (sizeArray != null) {
			viewszeX = sizeArray[1];
			viewszeY = sizeArray[0];
		}
		return true;
	}

	String getName() {
		return name;
	}

	boolean isAttrbError() {
		return attrb;
	}

	int getBufferSizeX() {
		return bufszeX;
	}

	int getBufferSizeY() {
		return bufszeY;
	}

	/**
	 * Only an absent charsze defers to the owning set; an explicit charsze is returned even if it
	 * parsed to 0.
	 */
	int getCharSizeX() {
		if (!charszeSet)
			return displayPartitionSetObject.getCharSizeX();
		return charszeX;
	}

	int getCharSizeY() {
		if (!charszeSet)
			return displayPartitionSetObject.getCharSizeY();
		return charszeY;
	}

	int getMapSuffix() {
		return mapsfx;
	}

	int getViewPosX() {
		return viewposX;
	}

	int getViewPosY() {
		return viewposY;
	}

	int getViewSizeX() {
		return viewszeX;
	}

	int getViewSizeY() {
		return viewszeY;
	}

	/**
	 * Package-private so that only classes in this package, such as the partition set, create
	 * partitions; returns null if initialize reports failure.
	 */
	final static DisplayPartitionObject createDisplayPartitionObject(DisplayPartitionSetObject displayPartitionSetObject, PropertyElementNode partitionPropertyElementNode) {
		DisplayPartitionObject displayPartitionObject = new DisplayPartitionObject(displayPartitionSetObject);
		if (!displayPartitionObject.initialize(partitionPropertyElementNode))
			return null;
		return displayPartitionObject;
	}

}
