/*
 * Sends each character given to call to Term.SP's _ofp, or to terminfo.stdout when SP is null,
 * returning 0.
 */
package com.welbenex.term.jcurses;

public class tputs_nc_outch implements tputs_callable {
	public static final boolean debugMode = false;
	
	private terminfo Term = null;
	
	public tputs_nc_outch(terminfo myTerm) {
		Term = myTerm;
	}
	
	public int call(int ch) {
		terminfo.putc(ch,
				(Term.SP != null) ?
						Term.SP._ofp :
						terminfo.stdout);
		return(0);
	}
}
