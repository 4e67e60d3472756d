/*
 * Builds a Swing GUITermJFCPanel for a GUITerm, returned as Container.
 */
package com.welbenex.term;

import java.awt.Container;

class GUITermJFC {
	public GUITermJFC() {
	}
	public Container createPanelForWindow(GUITerm term) {
		Container panelForWindow = new GUITermJFCPanel(term);
		return(panelForWindow);
	}
}
