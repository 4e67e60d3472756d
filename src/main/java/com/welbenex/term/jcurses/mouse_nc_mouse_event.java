/*
 * A mouse hook that ignores the terminal passed in and returns false from both calls.
 */
package com.welbenex.term.jcurses;

public class mouse_nc_mouse_event implements mouse_callable {

	public mouse_nc_mouse_event(jcurses myTerm) {
	}
	public boolean call(struct_screen sp) {return false;}
	public boolean call(int code) {return false;}
}
