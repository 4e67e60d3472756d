/*
 * A mouse hook whose two call methods always return false.
 */
package com.welbenex.term.jcurses;

public class mouse_nc_no implements mouse_callable {
	public boolean call(struct_screen sp) {return false;}
	public boolean call(int code) {return false;}
}
