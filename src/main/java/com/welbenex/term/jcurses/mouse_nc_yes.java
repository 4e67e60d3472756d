/*
 * A mouse hook whose two call methods always return true.
 */
package com.welbenex.term.jcurses;

public class mouse_nc_yes implements mouse_callable {
	public boolean call(struct_screen sp) {return true;}
	public boolean call(int code) {return true;}
}
