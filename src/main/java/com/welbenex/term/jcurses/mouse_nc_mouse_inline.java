package com.welbenex.term.jcurses;

/**
 * Decodes a mouse report read inline from the terminal input.
 */
public class mouse_nc_mouse_inline implements mouse_callable {
	
	public static final boolean debugMode = false;	
	
	private jcurses Term = null;

	public mouse_nc_mouse_inline (jcurses myTerm) {
		Term = myTerm;
	}

	/**
	 * Reads exactly three bytes: button and modifier byte, then column and row. A read error or
	 * end of data stops early, leaving the remaining bytes zero.
	 */
	public boolean call(struct_screen sp) {
	    if (Term.mousetype == -1)
	    {
		    char[] kbuf = new char[4];
		    byte[] temp = new byte[4];

			// Read the 3 bytes of the report.
			int grabbed = 0;
			while (grabbed < 3) {
				int res;
				try {
					res =	sp._ifd.read(temp, 0, 3 - grabbed);
				}catch (Exception e) {break;}
				if (res == -1) break;
				for (int k = 0; k < res; k++) kbuf[grabbed + k] = (char) (temp[k] & 0xff);
				grabbed += res;
			}
			kbuf[3] = '\0';
	
			Term.events[Term.eventp].id = 0;
			Term.events[Term.eventp].bstate = 0;
			// The low two bits give the button; 3 means release, which does not say which button
			// was let go.
			switch(kbuf[0] & 3) 
			{
			case 0:	/* Button 1 is down */
			    Term.events[Term.eventp].bstate = 0x2;
			    break;
			case 1: /* Button 2 is down */
			    Term.events[Term.eventp].bstate = 0x80;
			    break;
			case 2:	/* Button 3 is down */
			    Term.events[Term.eventp].bstate = 0x2000;
			    break;
			case 3:	/* Button release */
			    Term.events[Term.eventp].bstate = 0x1 | 0x40 | 0x1000;
			    int prev = Term.PREV(Term.eventp);
			    /* 
			     * We're guessing here as to which buttons were involved in
			     * the release: only those pressed in the previous event.
			     */
			    if ((Term.events[prev].bstate & 0x2) == 0)
				Term.events[Term.eventp].bstate &= ~0x1;
			    if ((Term.events[prev].bstate & 0x80) == 0)
				Term.events[Term.eventp].bstate &= ~0x40;
			    if ((Term.events[prev].bstate & 0x2000) == 0)
				Term.events[Term.eventp].bstate &= ~0x1000;
			    break;
			}
	    
			/* Interpret mouse modifier keys */
			if ((kbuf[0] & 0x4) != 0)
			    Term.events[Term.eventp].bstate |= 0x2000000;
			if ((kbuf[0] & 0x8) != 0)
			    Term.events[Term.eventp].bstate |= 0x4000000;
			if ((kbuf[0] & 0x10) != 0)
			    Term.events[Term.eventp].bstate |= 0x1000000;

			// Coordinates are sent offset by a space plus one, so byte 33 becomes column 0.
			Term.events[Term.eventp].x = kbuf[1] - ' ' - 1;
			Term.events[Term.eventp].y = kbuf[2] - ' ' - 1;
	
			// Advances the ring index even on a short read; the result is always false.
			Term.eventp = Term.NEXT(Term.eventp);
	
			return(false);
	    }
	    return(false);
	}
	public boolean call(int code) {return false;}

}
