/*
 * Per-screen terminal state: sizes, the window list, input fifo, modes, motion costs, colour and
 * mouse hooks. _resize is its only logic: on a size change it walks _nc_sp_windows, moving or
 * resizing each window without the 0x10 flag through wresize, then stores the new size in this
 * screen and in Term.Caps. Term must be set through the constructor before _resize runs.
 */
package com.welbenex.term.jcurses;

public class struct_screen {

	public static final boolean debugMode = false;

	/**
	 * Source of Caps and of the LINES and COLS holders that _resize rewrites.
	 */
	private terminfo Term = null;

	public filePtr _ifd;
	public filePtr _ofp;
	
	public char[] _setbuf;
	public filePtr _checkfd;
	public struct_term _term;
	public int     _lines;
	public int     _columns;
	public int     _lines_avail;
	public int     _topstolen;
	public struct_win_st _curscr;
	public struct_win_st _newscr;
	public struct_win_st _stdscr;

	public struct_tries _keytry;
	public struct_tries _key_ok;
	public int      _tried;
	public struct_screen(terminfo myTerm) {
		Term = myTerm;
	}

	public  int[] _fifo = new int[137];
	public int      _fifohead;
	public int      _fifotail;
	public int      _fifopeek;
	public int      _fifohold;

	
	public boolean      _endwin;
	public int    _current_attr;
	public boolean      _coloron;
	
	public int    _cursor;
	public int    _cursrow;
	public int    _curscol;

	
	public boolean      _nl;
	public boolean      _raw;
	public int    _cbreak;
	public boolean      _echo;
	public boolean      _use_meta;
	
	public  struct_SLK    _slk;
		
	public int _char_padding;
    public int _cr_cost;
    public int _cup_cost;
    public int _home_cost;
    public int _ll_cost;	/* home-down */
    public int _ht_cost;
    public int _cbt_cost;
    public int _cub1_cost;
    public int _cuf1_cost;
    public int _cud1_cost;	/* optimized motions */
    public int _cuu1_cost;
    public int _cub_cost ;
    public int _cuf_cost ;
    public int _cud_cost ;
    public int _cuu_cost ;	/* parametrized motions */
    public int _hpa_cost ;
    public int _vpa_cost ;
    public int _ed_cost  ;
    public int _el_cost  ;
    public int _el1_cost ;
    public int _dch1_cost;
    public int _ich1_cost;
    public int _dch_cost ;
    public int _ich_cost ;
    public int _ech_cost ;
    public int _rep_cost ;
    public int _hpa_ch_cost;
    public int _cup_ch_cost;
    public String _address_cursor;

    public int    _carriage_return_length;
    public int    _cursor_home_length;
    public int    _cursor_to_ll_length;

	public boolean _scrolling;
	
	public struct_color_t _color_table;
	public int  _color_count;
	
	public int []_color_pairs;
	public int   _pair_count;
	public int     _default_color;
	public int     _xmc_suppress;
	public int     _xmc_triggers;
	public int[]  _acs_map = new int[128];
	public boolean _nc_sp_idlok;
	public boolean _nc_sp_idcok;
	public int 	   _maxclick;
	public mouse_callable _mouse_event;
	public mouse_callable _mouse_inline;
	public mouse_callable _mouse_parse;
	public mouse_callable _mouse_resume;
	public mouse_callable _mouse_wrap;
	public filePtr _mouse_fd;
	public struct_panelhook _panelHook = new struct_panelhook();
	
	public struct_win_list _nc_sp_windows;		/* window list */
	public boolean _sig_winch;

	public struct_screen      _next_screen; /* linked list of all active SCREENs */

	
	
	/**
	 * Returns 0 on success and -1 when a wresize fails; windows handled before the failing one
	 * keep their new size, while _lines and _columns stay unchanged.
	 */
	public int _resize(
			integer ToLines,
			integer ToCols)
	{
		// Example: _lines 24, _lines_avail 23 and _topstolen 0 give stolen 1 and bottom 23;
		// growing to 30 lines moves a window at row 23 to row 29, makes a 23-line window 29 lines
		// and a 24-line pad 30 lines.
		int stolen = _lines - _lines_avail ;	/* lines stolen from bottom */
		int bottom = _lines + _topstolen - stolen;
		

		// The pending resize flag is cleared even when the size turns out unchanged.
		_sig_winch = false;

		if( ToLines.value != _lines ||
				ToCols.value  != _columns)
		{
			struct_win_list wp;

			for (wp = _nc_sp_windows;
			wp != null;
			wp = wp.next)
			{
				struct_win_st win = wp.win;
				int myLines = win._maxy + 1;
				int myCols = win._maxx + 1;
				
				/* leave subwindows alone (0x10 is the subwindow flag) */
				if (( win._flags & 0x10) == 0)
				{
					if (win._begy >= bottom)
					{
						win._begy += ToLines.value - _lines;	/* bottom-aligned */
					}                        		/* else top-aligned */
					else if (myLines == _lines - stolen &&
							ToLines.value != _lines)
					{
						/* was a full-height window, resize it */
						myLines = ToLines.value - stolen;
					}
					else if (myLines == _lines && ToLines.value != _lines)
					{
						/* was a screen-sized pad, resize it */
						myLines = ToLines.value;
					}

					if (myCols == _columns && ToCols.value != _columns)
					{
						/* resize full-width windows and pads */
						myCols = ToCols.value;
					}
					// wresize takes counts, not maxima, matching the +1 applied to _maxy and _maxx
					// above.
					if (win.wresize(myLines, myCols) != 0)
						return(-1);
				}
			}
			// Chained assignment: the value is narrowed to short and then stored in both Caps and
			// this screen.
			_lines = Term.Caps.lines = (short)ToLines.value;
			_columns = Term.Caps.columns = (short)ToCols.value;
			_lines_avail = Term.Caps.lines - stolen ;
		}

		/* always reset COLS and LINES */
		Term.LINES.value = ToLines.value - stolen;
		// COLS takes the full new width, unlike LINES above, which leaves out the stolen lines.
		Term.COLS.value  = ToCols.value;

		return (0);
	}

	
}
