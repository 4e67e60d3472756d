/*
 * Wraps one parsed map macro together with its ordered list of field wrappers. Name and operand
 * queries pass straight through to the macro, while field queries are answered from the list,
 * which may be null.
 */
package com.welbenex.etp.presentation.controller.bms.file;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class BMSMap {
	// These will be the parsed objects.
	private BMSMacro mapMacro;
	private List<BMSField> fields;
	
	BMSMap(BMSMacro mapMacro, List<BMSField> fields) {
		this.mapMacro = mapMacro;
		this.fields = fields;
	}

	public String getName() {
		return(mapMacro.getMacroName());
	}

	public boolean containsOperand(String operand) {
		return(mapMacro.containsOperand(operand));
	}

	public String getOperandValue(String operand) {
		return(mapMacro.getOperandValue(operand));
	}

	public Iterator<String> getOperands() {
		return(mapMacro.getOperands());
	}
	
	public int getNumberOfBMSFields() {
		if (fields == null) return(0);
		return(fields.size());
	}

	/**
	 * Field names are matched case-insensitively by a linear scan; when two fields share a name,
	 * the first in list order wins, and a null name gives null.
	 */
	public BMSField getBMSField(String name) {
		if (fields == null || name == null) return(null);
		for (Iterator<BMSField> iterator = fields.iterator(); iterator.hasNext();) {
			BMSField field = iterator.next();
			if (name.equalsIgnoreCase(field.getName())) return(field);
		}
		return(null);
	}
	
	/**
	 * Returns null, not an empty iterator, when the map has no field list.
	 */
	public Iterator<BMSField> getBMSFields() {
		if (fields == null) return(null);
		return(fields.iterator());
	}

	/**
	 * The fields in their order, as a list iterator that can step back; empty when there are none.
	 */
	public ListIterator<BMSField> getBMSFieldsList() {
		if (fields == null) return(Collections.<BMSField>emptyList().listIterator());
		return(fields.listIterator());
	}
}
