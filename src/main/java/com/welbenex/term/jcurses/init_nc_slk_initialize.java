/*
 * Builds the soft-label-key state on Term.SP once and returns 0 at once if it already exists.
 * Label count and width come from num_labels, label_width and label_height, or from the library
 * defaults when num_labels is not positive. It then creates blank entries and lays out x positions
 * for formats 1, 2 and 3 or above, and format 4 also paints an index line. A format of 0 or less,
 * or a null window, discards the new state and returns -1, so a later call builds it afresh.
 */
package com.welbenex.term.jcurses;

public class init_nc_slk_initialize implements init_callable {
	
	public static final boolean debugMode = false;
	
	private jcurses Term = null;
	
	public init_nc_slk_initialize(jcurses myTerm) {
		Term = myTerm;
	}
	
	@Override
	public int call(struct_win_st stwin,int cols) {
	    int i, x;
	
	    if (Term.SP._slk != null)
		return (0);
	
	    Term.SP._slk = new struct_SLK();
	
	    Term.SP._slk.ent = null;
	    Term.SP._slk.attr = 65536; // standout attribute
	
	    Term.SP._slk.maxlab = (Term.Caps.num_labels > 0) ? (int) Term.Caps.num_labels : Term.MAX_SKEY();
	    Term.SP._slk.maxlen = (Term.Caps.num_labels > 0) ? Term.Caps.label_width * Term.Caps.label_height : Term.MAX_SKEY_LEN();
	    // labcnt is at least MAX_SKEY(), so entries past maxlab can exist; they are marked
	    // invisible below.
	    Term.SP._slk.labcnt = (Term.SP._slk.maxlab < Term.MAX_SKEY()) ? Term.MAX_SKEY() : Term.SP._slk.maxlab;
	
	    Term.SP._slk.ent = new struct_slk_ent[Term.SP._slk.labcnt];
	
	// blank label text of maxlen characters
	String temp = "                                        ";
	while (temp.length()<Term.SP._slk.maxlen) temp = temp + temp;
	// Doubling the 40 spaces until the string is long enough, then cutting it, gives exactly
	// maxlen spaces.
	temp = temp.substring(0,Term.SP._slk.maxlen);
	
	
	    for (i = 0; i < Term.SP._slk.labcnt; i++) {
		Term.SP._slk.ent[i] = new struct_slk_ent();
		Term.SP._slk.ent[i].text = temp;
		Term.SP._slk.ent[i].form_text = temp;
		Term.SP._slk.ent[i].visible = (i < Term.SP._slk.maxlab);
	    }
	
	    if ( Term._nc_slk_format >= 3 )
	    {
		/* compute gap between labels */
		int gap = ( cols - 3*(3+4*Term.SP._slk.maxlen) ) / 2 ;
		// The gap is kept at least 1 so that adjacent labels stay separated on narrow screens.
		gap = (gap < 1) ? 1 : gap ;
		/* compute x-position for each label */
		for( x=i=0; i<Term.SP._slk.maxlab; i++ )
		{
		    Term.SP._slk.ent[i].x = x;
		    x += Term.SP._slk.maxlen;
		    x += ( (i==3) || (i==7) ) ?  gap: 1; 
		}
		if ( Term._nc_slk_format ==  4 )
		    slk_paint_info( stwin );
	
	    }
	    else if ( Term._nc_slk_format == 2 )
	    {
		/* compute gap between labels */
		int gap = cols - Term.SP._slk.maxlab*Term.SP._slk.maxlen - 6 ;
		gap = (gap < 1) ? 1 : gap ;
		/* compute x-position for each label */
		for( x=i=0; i<Term.SP._slk.maxlab; i++ )
		{
		    Term.SP._slk.ent[i].x = x;
		    x += Term.SP._slk.maxlen;
		    x += (i==3) ? gap : 1; 
		}
	    }
	    else if ( Term._nc_slk_format ==  1 )
	    {
		/* compute gap between labels */
		int gap = (cols - Term.SP._slk.maxlab*Term.SP._slk.maxlen - 5)/ 2 ;
		gap = (gap < 1) ? 1 : gap ;
		/* compute x position for each label */
		for( x=i=0; i<Term.SP._slk.maxlab; i++ )
		{
		    Term.SP._slk.ent[i].x = x;
		    x += Term.SP._slk.maxlen;
		    x += ( (i==2) || (i==4) ) ? gap : 1;
		}
	    } else {
			if (Term.SP._slk != null) {
				Term.SP._slk.ent = null;
				Term.SP._slk = null;
				return(-1);
			}
			return(0);
	    }
	
	    Term.SP._slk.dirty = true;
	    Term.SP._slk.win = stwin;
	
	    if (Term.SP._slk.win == null) {
	    	if (Term.SP._slk != null) {
	    		Term.SP._slk.ent = null;
	    		Term.SP._slk = null;
	    		return(-1);
	    	}
	    }

	    return (0);
	}
	
	/**
	 * Draws a line across row 0, then writes F plus the label number (i+1) at each label's x.
	 * Index 9 is written as the two characters '1' and '0', giving F10.
	 */
	private void slk_paint_info( struct_win_st win )
	{
	    int i;
	
	    if ( win == null || Term._nc_slk_format != 4 )
		return;
	
	    Term.mvwhline(win,0,0,0,Term.getmaxx(win));
	    Term.wmove(win,0,0);
	
	    for( i=0; i<Term.SP._slk.maxlab; i++ )
	    {
		if ( win != null && Term._nc_slk_format == 4 ) {
		    Term.mvwaddch(win,0,Term.SP._slk.ent[i].x,'F');
		    if ( i < 9 ) {
			Term.waddch(win,(char)('1'+i));
		    } else {
			Term.waddch(win,'1');
			Term.waddch(win,(char)('0'+(i-9)));
		    }
		}
	    }
	}
}
