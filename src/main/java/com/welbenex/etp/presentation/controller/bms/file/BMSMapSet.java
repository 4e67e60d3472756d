/*
 * Wraps a parsed map set macro and its maps, keyed by name. Lookups by name trim and upper-case
 * the key, so they match only maps stored under upper-case names. Operand queries go straight to
 * the macro.
 */
package com.welbenex.etp.presentation.controller.bms.file;

import java.util.HashMap;
import java.util.Iterator;

public class BMSMapSet {
	private BMSMacro mapSetMacro;
	private HashMap<String,BMSMap> maps;
	
	BMSMapSet(BMSMacro mapSetMacro, HashMap<String,BMSMap> maps) {
		this.mapSetMacro = mapSetMacro;
		this.maps = maps;
	}
	
	public String getName() {
		return(mapSetMacro.getMacroName());
	}

	public boolean containsOperand(String operand) {
		return(mapSetMacro.containsOperand(operand));
	}

	public String getOperandValue(String operand) {
		return(mapSetMacro.getOperandValue(operand));
	}

	public Iterator<String> getOperands() {
		return(mapSetMacro.getOperands());
	}

	public int getNumberOfBMSMaps() {
		if (maps == null) return(0);
		return(maps.size());
	}

	public BMSMap getBMSMap(String mapName) {
		if (maps == null) return(null);
		// A null name falls back to the first map by index.
		if (mapName == null) return(getBMSMap(0));
		return(maps.get(mapName.trim().toUpperCase()));
	}

	/**
	 * Positions follow the HashMap's iteration order, not the order the maps were declared, and a
	 * new array is built on each call.
	 */
	public BMSMap getBMSMap(int index) {
		if (index < 0 || index >= maps.size()) return(null);
		return((BMSMap)maps.values().toArray()[index]);
	}

	public Iterator<BMSMap> getBMSMaps() {
		return(maps.values().iterator());
	}
}
