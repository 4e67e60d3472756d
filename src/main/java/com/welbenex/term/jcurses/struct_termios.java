package com.welbenex.term.jcurses;

/**
 * Mirrors the C termios structure; c_cc is indexed by the V constants in termios, all below NCCS.
 */
public class struct_termios {
	public static final int NCCS = 20;
	
	public int c_iflag = 0;		/* input modes */
	public int c_oflag = 0;		/* output modes */
	public int c_cflag = 0;		/* control modes */
	public int c_lflag = 0;		/* local modes */
	public int c_ispeed = 0;		/* input speed */
	public int c_ospeed = 0;		/* output speed */
	public char[] c_cc = new char[NCCS]; /* control chars */

	/**
	 * c_cc is copied element by element, so the two objects keep separate arrays.
	 */
	public void copyInto(struct_termios buf) {
		buf.c_iflag = this.c_iflag;		/* input modes */
		buf.c_oflag = this.c_oflag;		/* output modes */
		buf.c_cflag = this.c_cflag;		/* control modes */
		buf.c_lflag = this.c_lflag;		/* local modes */
		buf.c_ispeed = this.c_ispeed;		/* input speed */
		buf.c_ospeed = this.c_ospeed;		/* output speed */
		System.arraycopy(this.c_cc, 0, buf.c_cc, 0, NCCS); /* control chars */
				
	}
}
