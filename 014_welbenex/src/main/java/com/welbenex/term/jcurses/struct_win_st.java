package com.welbenex.term.jcurses;

public class struct_win_st {
    public final static boolean debugMode = false;

	public short _cury,		/* current pseudo-cursor */
		_curx;
	public short _maxy,		/* max window coordinates */
		_maxx;
	public short _begy,		/* origin on screen */
		_begx;
	public short _flags;	/* window state flags */
	public int _attrs;		/* current attribute for non-space character */
	public int _bkgd;	/* current background character/attribute pair */
	public boolean _notimeout;	/* no time out on function-key entry? */
	public boolean _clear; 	/* consider all data in the window garbage? */
	public boolean _leaveok;	/* OK to not reset cursor on exit? */
	public boolean _scroll;	/* OK to scroll this window? */
	public boolean _idlok;	/* OK to use insert/delete line? */
	public boolean _idcok;	/* OK to use insert/delete char? */
	public boolean _immed;	/* window in immed mode? */
	public boolean _sync;		/* window in sync mode? */
	public boolean _use_keypad;	/* window uses KEYPAD special code */
    public int _delay;

	public struct_ldat[] _line;		/* the actual line data */

	public short _regtop,	/* Top line of the scrolling region */
		_regbottom;	/* Bottom line of the scrolling region */

	public int _parx;		/* X-coordinate for 'sub-pad' window */
	public int _pary;		/* Y-coordinate for 'sub-pad' window */
	public struct_win_st _parent;			/* Parent window pointer */

	public struct_pdat _pad = new struct_pdat();	/* Pad cage */

	public short _yoffset;   /* real begy is _begy + _yoffset  */

    

	/**
	 * maxy here is a row count. Existing row objects are carried over by reference, extra rows are
	 * newly made, and rows past maxy are dropped.
	 */
	public struct_ldat[] ld_ALLOC(struct_ldat[] old_line, int maxy)
	{
		int i = 0;
		struct_ldat[] new_line = new struct_ldat[maxy];

        if ( old_line != null ) {
            i=Math.min(old_line.length, maxy);
            System.arraycopy(old_line, 0, new_line, 0, i);
        }
		for ( ; i < maxy; i++ )
		{
			new_line[i] = new struct_ldat();
		}
		return new_line;
	}

	/**
	 * Takes counts, while _maxy and _maxx hold last indexes, so wresize(24, 80) ends with _maxy =
	 * 23 and _maxx = 79. Returns -1 when either count is below 1, and 0 on success or when nothing
	 * changes.
	 */
	public int wresize(int lines, int columns) {

		int i;

		lines--;
		columns--;

		/* sanity check */
		if ((lines < 0) || (columns < 0))
			return (-1);

		short oldy = _maxy;
		short oldx = _maxx;

		if ((lines == _maxy) && (columns == _maxx))
			return (0);

		struct_ldat[] oldLine = null;
		// Bit 1 of _flags marks a subwindow, whose rows share the parent's line buffers.
		if ((_flags & 1 /*_SUBWIN*/ ) != 0) {
			oldLine = _parent._line;
		} else {
			oldLine = null;
		}

		/* resize _line[], */
		if (lines != _maxy) {
			// Dropped rows lose their text first. A subwindow's rows are never cleared here
			// because their buffers are shared with the parent.
			if ((_flags & 1 /*_SUBWIN*/ ) == 0) {
				for (i = lines + 1; i <= _maxy; i++) {
					_line[i].text = null;
				}
			}

			_line = ld_ALLOC(_line, lines + 1);

			if ((_line) == null)
				return (-1);

			// New rows are marked changed across the full width. A subwindow row points into the
			// parent's row _begy + i, starting at column _begx.
			for (i = _maxy + 1; i <= lines; i++) {
				_line[i].text = null;
				_line[i].firstchar = 0;
                _line[i].lastchar = (short)columns;

				if ((_flags & 1 /*_SUBWIN*/ ) != 0) {
					_line[i].text = oldLine[this._begy + i].text.assignTo(this._begx);
				}
			}
		}

		/* and adjust _line[?].text */
		int blank = _nc_background();
		for (i = 0; i <= lines; i++) {
			int k, bk = blank;
			string newPtr = _line[i].text;
			// Only columns past the old width are filled with background. Widening from 80 to 100
			// columns fills 80..99 on existing rows, while new rows are filled from 0.
			int to_ch = (newPtr == null) ? 0 : oldx + 1;

			int endPoint = columns;
			_line[i].oldindex = (short) i; /* for updating screen */

			if ((columns != oldx) || (newPtr == null)) {
				if ((_flags & 1 /*_SUBWIN*/ ) == 0) {
					if (newPtr != null) {
						newPtr.resize(columns + 1);
						// The resized buffer is shared by the row's new string, not copied.
						this._line[i].text = newPtr.assignTo();
					} else {
						newPtr = new string(columns + 1);
						this._line[i].text = newPtr.assignTo();
					}
                    if (_line[i].text == null)
                        return (-1);
				} else {
					if (newPtr == null) {
						newPtr = oldLine[this._begy + i].text.assignTo(this._begx);
						this._line[i].text = newPtr.assignTo();
					}
				}

				// On widening, the changed range ends at the new last column and starts no earlier
				// than to_ch. On narrowing, the whole row is marked changed. In a subwindow these
				// fills write into the parent's buffer.
				if ((endPoint) >= to_ch) {
					if (_line[i].firstchar < to_ch)
						_line[i].firstchar = (short) to_ch;
					_line[i].lastchar = (short) endPoint;
					for (k = endPoint; (k >= to_ch); k--) {
						newPtr.setCharAt(k, bk);
					}
                    continue;
				} else {
					_line[i].firstchar = 0;
					_line[i].lastchar = (short) endPoint;
				}
			}
		}

		_maxx = (short) columns;
		_maxy = (short) lines;

		if (_regtop > _maxy)
			_regtop = _maxy;
		// A scroll region that reached the old bottom row keeps reaching the new bottom row.
		if ((_regbottom > _maxy) || (_regbottom == oldy))
			_regbottom = _maxy;

		// Keeps the cursor inside the new size.
		if (_curx > _maxx)
			_curx = _maxx;
		if (_cury > _maxy)
			_cury = _maxy;

		return (0);
	}

    /*
        retrieves background setting for a window.
        */
	public int _nc_background() {
		return _bkgd;
	}

    public String toString() {
        String that = "\n";
        that += "curx="+_curx+" cury="+_cury+"\n";
        that += "maxx="+_maxx+" maxy="+_maxy+"\n";
        if ( _line != null ) {
            for ( int i=0; i<_line.length; i++ ) {
                if ( _line[i] != null ) {
                    that+="  "+i+": firstchar="+_line[i].firstchar+" lastchar="+_line[i].lastchar+"\n";
                    if ( _line[i].text != null ) that+="_line["+i+"].text='"+_line[i].text+"': "+_line[i].text.hashCode()+"\n";
                    else that+="_line["+i+"].text=null\n";
                }
            }
        }
        return that+"\n";
    }


	class struct_pdat {
		public short _pad_y;	/* current pad's (y,x) */
		public short _pad_x;
		public short _pad_top,	/* Region of pad to refresh/scroll */
		_pad_left;
		public short _pad_bottom,
		_pad_right;
	}
}
