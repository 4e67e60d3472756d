package com.welbenex.term.jcurses;

public class struct_win_st {

	public static final boolean debugMode = false;

	public short	_cury, _curx;		/* current cursor position */

    // window location and size 
	public short	_maxy, _maxx;		/* maximums of x and y */
	public short	_begy, _begx;		/* screen coords of upper-left-hand corner */

    // window state flags 
	public short        _flags;			/* window state flags */

    // attribute tracking 
	public int	_attrs;			/* current attribute for non-space character */
	public int	_bkgd;			/* current background char/attribute pair */

    // option values set by user 
	public boolean	_notimeout;		/* no time out on function-key entry? */
	public boolean	_clear;			/* consider all data in the window invalid? */
	public boolean	_leaveok;		/* OK to not reset cursor on exit? */
	public boolean      _scroll;		/* OK to scroll this window? */
	public boolean	_idlok;			/* OK to use insert/delete line? */
	public boolean	_idcok;			/* OK to use insert/delete char? */
	public boolean	_immed;			/* window in immed mode? */
	public boolean      _sync;			/* window in sync mode? */
	public boolean	_use_keypad;		/* process function keys into KEY_ symbols? */
	public int	_delay;

    // the actual line data 
	public struct_ldat[]     _line;	/* the actual line data */

    // global screen state 
	public short		 _regtop;		/* top line of scrolling region */
	public short		 _regbottom;	/* bottom line of scrolling region */

    // these are used only if this is a sub-window (inferior) 
	public int		 _parx, _pary;	/* coords relative to parent (0,0) */
	public struct_win_st	 _parent;		/* subwin's pointer to parent win */

    // these are used only if this is a pad 
	class struct_pdat {
	public short		 _pad_y, _pad_x;
	public short		 _pad_top, _pad_left, _pad_bottom, _pad_right;
	}
	public struct_pdat	 _pad = new struct_pdat();			/* pad-specific data */
	
	public short		 _yoffset;

	public int _nc_background() {
		return(_bkgd);
	}
	
	
	public struct_ldat[] ld_ALLOC(struct_ldat[] list, int n)
	{
		int count = 0;
		
		struct_ldat[] myArray = new struct_ldat[n];
		if (list != null) {
			count = Math.min(list.length, n);
			System.arraycopy(list, 0, myArray, 0, count);
		}
		
		for (; count < n; count++) {
			myArray[count] = new struct_ldat();
		}
		return(myArray);
	}

	
	/**
	 * Takes row and column counts but keeps _maxy and _maxx as last indices: wresize(24, 80)
	 * leaves _maxy 23 and _maxx 79. Returns -1 for a count below 1.
	 */
	public int wresize(int ToLines,
			int ToCols)
	{
		struct_ldat[] pline = null;	/* line-pointer array in parent */

		if (--ToLines < 0 || --ToCols < 0)
			return(-1);

		int size_x = _maxx;
		int size_y = _maxy;
		
		if (ToLines == size_y && ToCols == size_x)
		return(0);              /* nothing to do */

		int row;
		// flag bit 1 marks a subwindow
		pline  = ((_flags & 1)!=0) ? _parent._line : null;
		int length = 0;
		int begin = 0;
		int end = 0;
		string s = null;
		
		/*
		 * Resize _line[], the pointers to scrolling region information.
		 */
		if (ToLines != size_y)
		{
			if ((_flags & 1)==0)
			{
				// Rows cut off lose their text before the array is rebuilt; a subwindow's rows
				// belong to its parent and are left alone.
				for (row = ToLines + 1; row <= size_y; row++)
				{
					_line[row].text = null;
				}
			}

			// Existing line entries stay the same objects; only added rows get fresh ones.
			_line = ld_ALLOC(_line, ToLines+1);

			if (_line == null)
			return(-1);
			for (row = size_y + 1; row <= ToLines; row++)
			{
				_line[row].text = null;
				_line[row].firstchar = 0;
				_line[row].lastchar = (short)ToCols;

				if ((_flags & 1)!=0)
				{
					// A subwindow row shares its parent row's buffer, viewed from column _begx.
					_line[row].text = pline[_begy + row].text.assignTo(_begx);
				}
			}
		}

		/*
		 * Resize the lines themselves
		 */
		int blank = _nc_background();

		for (row = 0; row <= ToLines; row++)
		{
			s = _line[row].text;
			// An existing row had size_x+1 cells; a new row has none, so begin 0 blanks all of it.
			length = (s == null) ? 0 : size_x+1;
			begin = length;
			end = ToCols;

			_line[row].oldindex = (short)row;
			
			
			// Rows are reshaped only when the width changes or the row has no text yet.
			if (ToCols != size_x || s == null)
			{
				if ((_flags & 1)==0)
				{
					if (s != null) {
						s.resize(ToCols+1);			
						_line[row].text = s.assignTo();
					} else {
						s = new string(ToCols+1);			
						_line[row].text = s.assignTo();
					}
						
					
					if (_line[row].text == null)
					return(-1);
				}
				else if (s == null)
				{
					s = pline[_begy + row].text.assignTo(_begx);
					_line[row].text = s.assignTo();
				}
				/* the "do" is a trivial optimization for small rows */
				do
				{
					// Shrinking from 80 to 60 columns gives begin 80 and end 59, so nothing is
					// filled and the whole row is marked changed.
					if (end < begin)
					{
						/* storage might be uninitialized */
						_line[row].firstchar = 0;
						_line[row].lastchar = (short)ToCols;
						break;
					}
					if (_line[row].firstchar < begin)
					{
						/* leave first/last untouched unless they grow */
						_line[row].firstchar = (short)begin;
					}
					_line[row].lastchar = (short)ToCols;

					/* fill new cells created by resize */
					do
					{
						// Fills from the new right edge down to begin inclusive: 80 to 100 columns
						// blanks cells 80 to 99.
						s.setCharAt(end, blank);
					}
					while (--end >= begin);
				} while (false);
			}
		}

		_maxx = (short)ToCols;
		_maxy = (short)ToLines;

		if (_regtop > _maxy)
			_regtop = _maxy;
		// A scroll region ending on the old last row follows the new last row.
		if (_regbottom > _maxy || _regbottom == size_y)
			_regbottom = _maxy;
		if (_curx > _maxx)
			_curx = _maxx;
		if (_cury > _maxy)
			_cury = _maxy;
		
		return(0);
	}
	

	@Override
	public String toString() {
		String string = "\n";
		string += "curx=" + _curx + " cury=" + _cury + "\n";
		string += "maxx=" + _maxx + " maxy=" + _maxy + "\n";
		if (_line != null) {
			for(int i=0; i <_line.length; i++) {
				if (_line[i] != null) {
					string += "  " + i + ": firstchar=" + _line[i].firstchar + " lastchar=" + _line[i].lastchar + "\n";
					if (_line[i].text != null) {
						string += "_line[" + i + "].text='" + _line[i].text + "': " + _line[i].text.hashCode() + "\n";
					} else {
						string += "_line[" + i + "].text=null\n";
					}
					
				}
			}
		}
		string += "\n";
		return(string);
	}
}
