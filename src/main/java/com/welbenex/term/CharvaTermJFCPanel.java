package com.welbenex.term;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;

/**
 * Swing panel that draws a CharvaTerm session; it is non-opaque, starts black and is
 * double-buffered.
 */
class CharvaTermJFCPanel extends JPanel {
	CharvaTerm term;
	public CharvaTermJFCPanel() {
		super();
		setOpaque(false);
		super.setBackground(Color.black);
		setDoubleBuffered(true);
	    this.requestFocusInWindow();
	    FocusTraversalPolicy ftp = this.getFocusTraversalPolicy();
	    if(ftp != null) {
	    	Component comp = ftp.getDefaultComponent(this);
	    	if(comp != null) {
	    		comp.requestFocus();
	    	}
	    }
	}
	public CharvaTermJFCPanel(CharvaTerm term) {
		super();
		this.term = term;
		setOpaque(false);
		super.setBackground(Color.black);
		setDoubleBuffered(true);
		setRequestFocusEnabled(true);
	    this.requestFocusInWindow();
	    FocusTraversalPolicy ftp = this.getFocusTraversalPolicy();
	    if(ftp != null) {
	    	Component comp = ftp.getDefaultComponent(this);
	    	if(comp != null) {
	    		comp.requestFocus();
	    	}
	    }
	}
	/**
	 * Being a focus cycle root that manages focus keeps Tab and arrow keys inside this panel.
	 */
	public boolean isFocusCycleRoot() {
		return(true);
	}
	public boolean isFocusTraversable() {
		return(true);
	}
	public boolean isManagingFocus() {
		return(true);
	}
	public boolean isOptimizedDrawingEnabled() {
		return(true);
	}
	/**
	 * Tab and the four arrow keys are consumed and never reach the superclass; every other key
	 * goes through normal processing.
	 */
	protected void processComponentKeyEvent(KeyEvent evt) {
		// Java uses arrow keys to change focus between controls within
		// a panel (i.e. within a window) but we want to use them for
		// text field cursor movement so we need to consume the event
		// if it's an attempt to change the focus
		try {
			switch(evt.getKeyCode()) {
			case KeyEvent.VK_TAB :
			case KeyEvent.VK_LEFT :
			case KeyEvent.VK_UP :
			case KeyEvent.VK_RIGHT :
			case KeyEvent.VK_DOWN :
				// consume the event and skip the processing of it 
				// by super class (cursor movement effected by passing 
				// the events through the key mapping instead)
				evt.consume();
				return; 
			}
		}
		catch(Throwable e) {
			// proceed as if no match was found on keyCode
		}
		super.processComponentKeyEvent(evt);
	}
	public void setCharvaTerm(CharvaTerm term) {
		this.term = term;
	}
	public void paintImmediately(Rectangle r) {
		super.paintImmediately(r);
	}
	/**
	 * Null is ignored. With a session, the requested color snaps to the closest palette entry,
	 * which becomes the session default and the panel color.
	 */
	public void setBackground(Color c) {
		if(c == null) {
			return;
		}
		if(term == null) {
			// do this for places where the JPanel is 
			// created but the session CharvaTerm has not
			// yet been created
			super.setBackground(c);
			return;
		}
		int i = ScreenProperty.getClosestColorIndex(c);
		// A -1 argument leaves the foreground default unchanged.
		term.setDefaultColors(-1, i);
		Color color = ScreenProperty.getColorObject(i);
		// If the palette has no color object for the index, neither the session nor the panel
		// color changes.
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
			// do this for places where the JPanel is 
			// created but the session CharvaTerm has not
			// yet been created
			super.setForeground(c);
			return;
		}
		int i = ScreenProperty.getClosestColorIndex(c);
		// A -1 argument leaves the background default unchanged.
		term.setDefaultColors(i, -1);
		Color color = ScreenProperty.getColorObject(i);
		if(color != null) {
			term.fgc = color;
			super.setForeground(color);
		}
	}
	/**
	 * The superclass paints first, then the session draws over it.
	 */
	protected void paintComponent(Graphics g) {
		if(g == null) {
			return;
		}
		super.paintComponent(g);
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
	 * The session is dereferenced here without a null check, so one must be set before the panel
	 * is added to a displayed container.
	 */
	public void addNotify() {
		super.addNotify();
		term.addNotify();
	}
}
