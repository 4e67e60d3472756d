/*
 * Keeps the partitions of one partition set in an ordered list. It also keeps an index that marks
 * the current partition, plus the last abend code and response codes. A set built with a null name
 * is the base set: its constructor makes one partition and makes it current at index 0. Named sets
 * start empty and are filled through addActivePartition, usually with partitions made by
 * createActivePartition. Lookups by name ignore case and return the first match.
 */
package com.welbenex.etp.presentation.controller.bms;

import com.welbenex.etp.presentation.api.model.PartitionSetInfo;

import java.util.ArrayList;
import java.util.List;

public class ActivePartitionSet {
	static final int DEFAULT_ROWS = 24;
	static final int DEFAULT_COLUMNS = 80;

	private String name;
	private PartitionSetInfo partitionSetInfo;

	/**
	 * -1 means no partition has been chosen; getCurrentActivePartition then falls back to the
	 * first partition, or to null when the list is empty.
	 */
	private int curActivePartitionIndex = -1;
	private List<ActivePartition> activePartitionList = new ArrayList<ActivePartition>();

	private String abendCode;
	private int resp;
	private int resp2;

	private boolean isTrace;

	ActivePartitionSet() {
		this(null, null, false, false);
	}

	ActivePartitionSet(boolean isUpperCaseTranslation, boolean isTrace) {
		this(null, null, isUpperCaseTranslation, isTrace);
	}

	ActivePartitionSet(String name, PartitionSetInfo partitionSetInfo, boolean isUpperCaseTranslation) {
		this(name, partitionSetInfo, isUpperCaseTranslation, false);
	}

	ActivePartitionSet(String name, PartitionSetInfo partitionSetInfo, boolean isUpperCaseTranslation,
			boolean isTrace) {
		this.name = name;
		this.partitionSetInfo = partitionSetInfo;
		this.isTrace = isTrace;
		// Only the base set gets a partition here, so only it has a current index from the start.
		if (name == null) {
			ActivePartition basePartition = new ActivePartition(isUpperCaseTranslation, isTrace);
			curActivePartitionIndex = addActivePartition(basePartition);
		}
	}

	String getName() {
		return name;
	}

	boolean isBasePartitionSet() {
		return (name == null);
	}

	PartitionSetInfo getPartitionSetInfo() {
		return partitionSetInfo;
	}

	/**
	 * Updates the current status for the ActivePartitionSet
	 */
	private void updateStatus(String abendCode, int resp, int resp2) {
		this.abendCode = abendCode;
		this.resp = resp;
		this.resp2 = resp2;
	}

	private int findInsertionIndex(ActivePartition activePartition) {
		return -1;
	}

	/**
	 * findInsertionIndex returns -1, so the partition is appended and its new index is returned;
	 * for example, the third add returns 2.
	 */
	int addActivePartition(ActivePartition activePartition) {
		int index = findInsertionIndex(activePartition);
		if (index < 0) {
			activePartitionList.add(activePartition);
			index = activePartitionList.size() - 1;
		} else
			activePartitionList.add(index, activePartition);
		return index;
	}

	/**
	 * Returns a new array on each call, so reordering the array does not change the list, though
	 * the partitions themselves are the same objects.
	 */
	ActivePartition[] getActivePartitions() {
		return activePartitionList.toArray(new ActivePartition[0]);
	}

	ActivePartition getCurrentActivePartition() {
		if (curActivePartitionIndex < 0) {
			if (activePartitionList.size() > 0)
				return activePartitionList.get(0);
			return null;
		} else
			return activePartitionList.get(curActivePartitionIndex);
	}

	/**
	 * If no partition matches, the current index is left as it was and false is returned.
	 */
	boolean setCurrentActivePartition(String name) {
		int index = getActivePartitionIndex(name);
		if (index < 0)
			return false;
		curActivePartitionIndex = index;
		return true;
	}

	/**
	 * A null name returns -1 without scanning, and any duplicate after the first match is never
	 * found.
	 */
	int getActivePartitionIndex(String name) {
		if (name == null)
			return -1;
		int size = activePartitionList.size();
		for (int i = 0; i < size; i++) {
			ActivePartition activePartition = this.activePartitionList.get(i);
			if (name.equalsIgnoreCase(activePartition.getName()))
				return i;
		}
		return -1;
	}

	ActivePartition getActivePartition(String name) {
		int index = getActivePartitionIndex(name);
		if (index < 0)
			return null;
		return this.activePartitionList.get(index);
	}

	/**
	 * The new partition shares this set's trace flag but is not added to the set; pass it to
	 * addActivePartition.
	 */
	ActivePartition createActivePartition(String name, boolean isUpperCaseTranslation) {
		return new ActivePartition(name, isUpperCaseTranslation, isTrace);
	}

	String getAbendCode() {
		return abendCode;
	}

	int getResponseCode() {
		return resp;
	}

	int getResponseCode2() {
		return resp2;
	}
}
