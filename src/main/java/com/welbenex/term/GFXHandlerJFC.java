/*
 * Wraps a GFXHandler in a new JFCPanel, typed as Container.
 */
package com.welbenex.term;

import java.awt.Container;

class GFXHandlerJFC {
	public GFXHandlerJFC() {
	}
	public Container createPanel(GFXHandler term) {
		Container panel = new JFCPanel(term);
		return(panel);
	}
}
