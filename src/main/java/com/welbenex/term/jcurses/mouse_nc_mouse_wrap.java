/*
 * Turns the mouse off through Term.mouse_activate(false), but only when mousetype is -1 and
 * eventmask is non-zero. Other mouse types are left alone. call(sp) always returns true.
 */
package com.welbenex.term.jcurses;

/**
 * 
 * Mouse cleanup - deactivates the mouse when it was active.
 */
public class mouse_nc_mouse_wrap implements mouse_callable {
	
	public static final boolean debugMode = false;
	
	private jcurses Term = null;
	
	public mouse_nc_mouse_wrap(jcurses myTerm) {
		Term = myTerm;
	}

	public boolean call(struct_screen sp) {
	    switch(Term.mousetype) {
	    case -1:
	    	if (Term.eventmask != 0)
	    		Term.mouse_activate(false);
	    	break;
	    default:
	    	break;
	    }
	    return(true);
	}
	public boolean call(int code) {return false;}

}
