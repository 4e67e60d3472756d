package com.welbenex.term;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Panel;

/**
 * AWT counterpart of the Swing panel, bound to a GUITerm session.
 */
class GUITermPanel extends Panel {
	GUITerm term;

	public GUITermPanel(GUITerm term) {
		this.term = term;
	}
	public void setGUITerm(GUITerm term) {
		this.term = term;
	}
	public boolean isFocusTraversable() {
		return(true);
	}
	/**
	 * Null is ignored; with a session the color is snapped to the nearest palette entry and stored
	 * as the session default.
	 */
	public void setBackground(Color c) {
		if(c == null) {
			return;
		}
		if(term == null) {
			// do this for places where the Panel is 
			// created but the session GUITerm has not
			// yet been created
			super.setBackground(c);
			return;
		}
		int i = ScreenProperty.getClosestColorIndex(c);
		term.setDefaultColors(-1, i);
		Color color = ScreenProperty.getColorObject(i);
		if(color != null) {
			term.bgc = color;
			super.setBackground(color);
		}
	}
	public void setForeground(Color c) {
		if(c == null) {
			return;
		}
		if(term == null) {
			// do this for places where the Panel is 
			// created but the session GUITerm has not
			// yet been created
			super.setForeground(c);
			return;
		}
		int i = ScreenProperty.getClosestColorIndex(c);
		term.setDefaultColors(i, -1);
		Color color = ScreenProperty.getColorObject(i);
		if(color != null) {
			term.fgc = color;
			super.setForeground(color);
		}
	}
	/**
	 * Calls paint directly, skipping the clear that the default update performs before painting.
	 */
	public void update(java.awt.Graphics g) {
		paint(g);
	}
	public void paint(Graphics g) {
		if(g == null) {
			return;
		}
		// If the superclass paint throws, the session is not drawn for this pass.
		try {
			super.paint(g);
		}
		catch(Throwable t) {
			return;
		}
		if(term != null) {
			term.paint(g);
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
	/**
	 * Requires a non-null session when the panel is added to a displayed container.
	 */
	public void addNotify() {
		super.addNotify();
		term.addNotify();
	}
}
