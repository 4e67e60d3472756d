/*
 * Reads a partition set's document element, including its name, the altscrn and charsze sizes and
 * its suffix. It then builds one DisplayPartitionObject for each child of the "partitions"
 * element, in document order. initialize registers this object on the PartitionSetInfo before
 * reading. Each partition keeps a reference back to this set and asks it for charsze whenever the
 * partition has none of its own.
 */
package com.welbenex.etp.presentation.controller.bms;

import com.welbenex.etp.presentation.api.model.PartitionSetInfo;
import com.welbenex.etp.presentation.api.model.PropertyElementNode;
import com.welbenex.etp.presentation.api.model.PropertyNodeList;

import java.util.ArrayList;
import java.util.List;

public class DisplayPartitionSetObject extends DisplayObject {
	private PartitionSetInfo				partitionSetInfo;
	private String							name;
	private int								altscrnX;
	private int								altscrnY;
	private int								suffix;
	private int								charszeX;
	private int								charszeY;

	/**
	 * Partitions in the order of the child nodes; only initialize adds to this list.
	 */
	private List<DisplayPartitionObject>	displayPartitionObjects			= new ArrayList<DisplayPartitionObject>();

	private DisplayPartitionSetObject() {
	}

	private boolean initialize(PartitionSetInfo partitionSetInfo) {
		this.partitionSetInfo = partitionSetInfo;
		partitionSetInfo.setControllerSpecificObject(this);
		PropertyElementNode propertyElementNode = partitionSetInfo.getDocumentElement();
		name = propertyElementNode.getAttribute("name");
		if (name != null && name.trim().length() == 0)
			name = null;
		// getSIZE puts Y at index 0 and X at index 1. When it yields null, the fields stay 0.
		int[] sizeArray = getSIZE(propertyElementNode.getAttribute("altscrn"));
		if (sizeArray != null) {
			altscrnX = sizeArray[1];
			altscrnY = sizeArray[0];
		}
		sizeArray = getSIZE(propertyElementNode.getAttribute("charsze"));
		if (sizeArray != null) {
			charszeX = sizeArray[1];
			charszeY = sizeArray[0];
		}
		String suffixString = propertyElementNode.getAttribute("suffix");
		if (suffixString != null && suffixString.length() > 0)
			suffix = suffixString.charAt(0) & 0xff;
		// The "partitions" element must exist, because its result is used without a check. Each of
		// its children must be a PropertyElementNode, or the cast throws ClassCastException.
		PropertyElementNode partitionsElement = propertyElementNode.getElementByTagName("partitions");
		PropertyNodeList partitionsList = partitionsElement.getChildNodes();
		int numPartitions = partitionsList.getLength();
		for (int i = 0; i < numPartitions; i++) {
			PropertyElementNode partitionElement = (PropertyElementNode) partitionsList.item(i);
			DisplayPartitionObject displayPartitionObject = DisplayPartitionObject.createDisplayPartitionObject(this, partitionElement);
			addPartition(displayPartitionObject);
		}
		return true;
	}

	private void addPartition(DisplayPartitionObject displayPartitionObject) {
		displayPartitionObjects.add(displayPartitionObject);
	}

	PartitionSetInfo getPartitionSetInfo() {
		return partitionSetInfo;
	}

	String getName() {
		return name;
	}

	int getAltScreenX() {
		return altscrnX;
	}

	int getAltScreenY() {
		return altscrnY;
	}

	int getCharSizeX() {
		return charszeX;
	}

	int getCharSizeY() {
		return charszeY;
	}

	int getSuffix() {
		return suffix;
	}

	/**
	 * Copies the list into a new array on each call, so callers cannot add to or remove from the
	 * internal list, although they share the partition objects.
	 */
	DisplayPartitionObject[] getPartitions() {
		DisplayPartitionObject[] result = new DisplayPartitionObject[displayPartitionObjects.size()];
		displayPartitionObjects.toArray(result);
		return result;
	}

	/**
	 * Returns null if initialize reports failure; otherwise the set, with all of its partitions
	 * built and the set registered on partitionSetInfo.
	 */
	final static DisplayPartitionSetObject createDisplayPartitionSetObject(PartitionSetInfo partitionSetInfo) {
		DisplayPartitionSetObject displayPartitionSetObject = new DisplayPartitionSetObject();
		if (!displayPartitionSetObject.initialize(partitionSetInfo))
			return null;
		return displayPartitionSetObject;
	}
}
