/*
 * Builds a Swing CharvaTermJFCPanel for a CharvaTerm, returned as an AWT Container.
 */
package com.welbenex.term;

import java.awt.Container;

class CharvaTermJFC {
	public CharvaTermJFC() {
	}
	public Container createPanelForWindow(CharvaTerm term) {
		Container panelForWindow = new CharvaTermJFCPanel(term);
		return(panelForWindow);
	}
}
