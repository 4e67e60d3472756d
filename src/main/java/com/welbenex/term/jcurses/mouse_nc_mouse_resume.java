/*
 * When mousetype is -1 and eventmask is non-zero, reactivates the mouse through
 * Term.mouse_activate(true). The call always returns true.
 */
package com.welbenex.term.jcurses;

public class mouse_nc_mouse_resume implements mouse_callable {
	public static final boolean debugMode = false;	

	private jcurses Term = null;

	public mouse_nc_mouse_resume(jcurses myTerm) {
		Term = myTerm;
	}
	public boolean call(struct_screen sp) {
	    if (Term.mousetype == -1 && Term.eventmask != 0) {
	    	Term.mouse_activate(true);
	    }
	    
	    return(true);
	}
	public boolean call(int code) {return false;}
}
