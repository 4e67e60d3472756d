/*
 * Wraps a parsed partition set macro and its partitions, keyed by name, passing operand queries
 * through to the macro. Partitions can be found by name or by position.
 */
package com.welbenex.etp.presentation.controller.bms.file;

import java.util.HashMap;
import java.util.Iterator;

public class BMSPartitionSet {
	private BMSMacro partitionSetMacro;
	private HashMap<String,BMSPartition> partitions;

	BMSPartitionSet(BMSMacro partitionSetMacro,
			HashMap<String, BMSPartition> partitions) {
		this.partitionSetMacro = partitionSetMacro;
		this.partitions = partitions;
	}

	public String getName() {
		return(partitionSetMacro.getMacroName());
	}

	public boolean containsOperand(String operand) {
		return(partitionSetMacro.containsOperand(operand));
	}

	public String getOperandValue(String operand) {
		return(partitionSetMacro.getOperandValue(operand));
	}

	public Iterator<String> getOperands() {
		return(partitionSetMacro.getOperands());
	}

	public int getNumberOfBMSPartitions() {
		if (partitions == null) return(0);
		return(partitions.size());
	}

	public BMSPartition getBMSPartition(String partitionName) {
		if (partitions == null) return(null);
		// A null name falls back to the partition at index 0.
		if (partitionName == null) return(getBMSPartition(0));
		// The name is trimmed and upper-cased, so a partition is found only if it is stored under
		// an upper-case key.
		return(partitions.get(partitionName.trim().toUpperCase()));
	}

	public BMSPartition getBMSPartition(int index) {
		if (index < 0 || index >= partitions.size()) return(null);
		// The index counts through the HashMap's iteration order, which need not match declaration
		// order; for example, index 1 is whichever partition that order yields second.
		return((BMSPartition)partitions.values().toArray()[index]);
	}

	public Iterator<BMSPartition> getBMSPartitions() {
		return(partitions.values().iterator());
	}
}
