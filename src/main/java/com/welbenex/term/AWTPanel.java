/*
 * Shows a GFXHandler's output in an AWT panel, sizing itself from the handler and forwarding
 * addNotify to it.
 */
package com.welbenex.term;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Panel;

class AWTPanel extends Panel {
	private GFXHandler term = null;
	public AWTPanel(GFXHandler term) {
		this.term = term;
		// No layout manager, so any children keep the bounds they are given.
		this.setLayout(null);
	}
	// colors are taken from the handler in addNotify, outside changes are ignored
	public void setBackground(Color c) {
		;
	}
	public void setForeground(Color c) {
		;
	}
	public void addNotify() {
		super.addNotify();
		if (term != null) {
			term.addNotify();
			// set initial colors
			super.setForeground(term.curFG);
			// Calls super because this class's own color setters do nothing.
			super.setBackground(term.curBG);
		}
	}
	public Dimension getPreferredSize() {
		if(term == null) {
			return(super.getPreferredSize());
		}
		return(term.getPreferredSize());
	}
	public Dimension getSize() {
		if(term == null) {
			return(super.getSize());
		}
		return(term.getSize());
	}
}
