/*
 * Writes the escape sequences that switch the terminal to a color pair through Term.tputs. For
 * pair 0, _nc_do_color resets to the original colors. Otherwise it sends set_color_pair if the
 * terminal has it, or fetches the pair's two colors with pair_content and sends each one
 * separately. COLOR_PAIRS and Term.SP._color_pairs must be filled before a pair is selected.
 */
package com.welbenex.term.jcurses;

public class color {
	public static final boolean debugMode = false;
	
	public static final int MAX_ANSI_COLOR = 8;
	
	private terminfo Term = null;
		
	public static int COLOR_PAIRS;
	public static int COLORS;
	
	public color(terminfo myTerm) {
		Term = myTerm;
	}
	
	public int pair_content(int pair, integer f, integer b) {
		// A negative pair, or one above COLOR_PAIRS, returns -1 and leaves f and b untouched.
		if (pair<0 || pair>COLOR_PAIRS)
			return(-1);

		if (f != null) {
			// Each entry packs the foreground in bits 8-15 and the background in bits 0-7, so
			// 0x0304 gives f=3 and b=4.
			f.value = (Term.SP._color_pairs[pair] >> 8) & 0xff;
		}
		if (b != null) {
			b.value = (Term.SP._color_pairs[pair]) & 0xff;
		}
		
		return(0);
		
	}
	
	/**
	 * Swaps bits 0 and 2 of colors below 16: 1 becomes 4, 3 becomes 6 and 9 becomes 12. Colors
	 * from 16 up pass through unchanged.
	 */
	private final int[] table = { 0, 4, 2, 6, 1, 5, 3, 7, 8, 12, 10, 14, 9, 13, 11, 15 };
	public int toggled_colors(int c)
	{
	    if (c < 16)
		c = table[c];
	    return(c);
	}
	
	/**
	 * A reverse request comes with the pair number negated by the caller; it is negated back here,
	 * so set_color_pair and pair_content get the pair number itself.
	 */
	void _nc_do_color(int pair, boolean reverse, tputs_callable  outc) {
		if (Term == null) return;
		integer fg = new integer();
		integer bg = new integer();
		
		if (reverse)
		    pair = -pair;
		// Pair 0 sends only orig_pair, so a terminal without that capability gets nothing.
		if (pair == 0) {
		    if (Term.Caps.orig_pair != null)
			Term.tputs(Term.Caps.orig_pair, 1, outc);
		} else {
		    if (Term.Caps.set_color_pair != null) {
			Term.tputs(Term.tparm(Term.Caps.set_color_pair, pair), 1, outc);
		    } else {
			pair_content(pair,fg,bg);

			// Reverse video is made by swapping the two colors before they are sent.
			if (reverse) {
			    int savedFg = fg.value;
			    fg.value = bg.value;
			    bg.value = savedFg;
			}

			// 255 stands for the terminal's default color
			if (fg.value == 255 || bg.value == 255) {
			    // If either half is the default, all colors are reset first, and only the
			    // non-default half is set afterwards.
			    if (Term.Caps.orig_pair != null) 
				Term.tputs(Term.Caps.orig_pair, 1, outc);
			    else
				Term.tputs(Term.Caps.orig_colors, 1, outc);
			}
			
			if (fg.value != 255) {
				// Colors up to MAX_ANSI_COLOR use the ANSI capability when present. Others go
				// through set_foreground with the bit-swapped number.
				if (Term.Caps.set_a_foreground != null && fg.value <= MAX_ANSI_COLOR) {
					Term.tputs(Term.tparm(Term.Caps.set_a_foreground, fg.value), 1, outc);
		    } else {
					Term.tputs(Term.tparm(Term.Caps.set_foreground,toggled_colors(fg.value)),1,outc);
				}
		    }
			if (bg.value != 255) {
				if (Term.Caps.set_a_background != null && bg.value <= MAX_ANSI_COLOR) 
				Term.tputs(Term.tparm(Term.Caps.set_a_background, bg.value), 1, outc);
				else
				Term.tputs(Term.tparm(Term.Caps.set_background, toggled_colors(bg.value)), 1, outc);
		    }	
	
		}
		}
		return;
	}
	
}
