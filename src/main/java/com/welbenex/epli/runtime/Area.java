/*
 * Holds a named area's size and, after allocate, a list of pointers; free releases each listed
 * pointer and clears the list, so free needs a prior allocate.
 */
package com.welbenex.epli.runtime;

import java.util.LinkedList;
import java.util.List;

public class Area {
	int size;
	String name;
	List<Pointer> inArea = null;

	public Area() {
		name = "AREA";
		size = 0;
	}

	public Area(String name, int size) {
		this.name = name;
		this.size = size;
	}

	public int getLength() {
		return size;
	}

	public int getSize() {
		return size;
	}

	public void allocate(int size) {
		inArea = new LinkedList<Pointer>();
		this.size = size;
	}

	public void free() {
		// A null list means the area was never allocated or was already freed, which raises the
		// AREA condition.
		if ( inArea == null ) {
			throw new Condition(Condition.CONDITION.AREA, Condition.MessagesAndCodes.NOTALLOC, null, new Object[] { name });
		}
		for (Pointer ptr : inArea) {
			ptr.free(true);
		}
		inArea = null;
	}
}
