/*
 * A node of a COBOL variable tree, holding a parent link, a display name and, for data items, a
 * Java name, picture string, filler and unused flags and a size. The children list is created by
 * the first addChild, and getParent walks back up the tree.
 */
package com.welbenex.ecd.core;

import java.util.ArrayList;

/**
 *
 * A node in the variable tree
 */
public class CobolVariableElement {

	CobolVariableElement        parent;
	char[]                      name;
	
	char[]                      javaName;
	public char[]               picString;
	boolean _isFiller;
	boolean _isUnused;
	int _size;

	public ArrayList<CobolVariableElement>  children;
	
	//========================================================================
	//
	// Constructors
	//
	public CobolVariableElement() {}
	
	/**
	 * Nodes built here have a null Java name and picture string, false flags and size 0.
	 */
	public CobolVariableElement(CobolVariableElement parent, char[] name) {
		this.parent = parent;
		this.name = name;
	}
	
	public CobolVariableElement(CobolVariableElement parent, char[] name, char[] javaName,
			char[] picString, boolean isFiller, boolean isUnused, int size) {
		this.parent = parent;
		this.name = name;
		this.javaName = javaName;
		this.picString = picString;
		_isFiller = isFiller;
		_isUnused= isUnused;
		_size = size;
	}
	
	/**
	 * Until a child is added, children stays null.
	 */
	public void addChild(CobolVariableElement child) {
		if (children == null)
			children = new ArrayList<CobolVariableElement>(0);
		children.add(child);
	}
	
	/**
	 * Gives null for a node without children, not an empty array; otherwise a new array.
	 */
	public CobolVariableElement[] getChildren() {
		if (children == null) return null;
		return children.toArray(new CobolVariableElement[0]);
	}
	
	public CobolVariableElement getParent() {
		return parent;
	}
	public void setParent(CobolVariableElement parent) {
		this.parent = parent;
	}
	
	public char[] getName() {
		return name;
	}
	
	public char[] getjavaName() {
		return javaName;
	}
	
	public char[] getPicString() {
		return picString;
	}
	
	public boolean isFiller() {
		return _isFiller;
	}
	
	public boolean isUnused() {
		return _isUnused;
	}
	
	public int getSize() {
		return _size;
	}

	/**
	 * Covers both a null list and an empty one.
	 */
	public boolean hasChildren() {
		return !(children == null || children.size() == 0);
	}

}
