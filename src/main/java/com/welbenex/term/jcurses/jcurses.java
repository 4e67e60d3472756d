package com.welbenex.term.jcurses;

import com.welbenex.ecc.CursesInterface;

import java.util.ArrayDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The curses library in Java on the terminfo layer: the screen of the terminal named by TERM
 * (its tty named by TTY), the standard window that a program writes to, with the cursor, the
 * attributes and the color pairs of its cells, refresh (only the cells that changed are sent,
 * through the terminal's capabilities), scrolling, and key input (function and cursor keys decoded
 * into key codes when the keypad is on). The screen handler of the terminal (term.CursesHandler)
 * drives it.
 */
public class jcurses extends terminfo implements CursesInterface {
    /** How long the rest of a key's escape sequence may take to arrive, in milliseconds. */
    private static final int ESCDELAY = 100;
    private static final int EV_MAX = 8;
    private static final int BLANK = ' ';

    /** A mouse event: its id, position and button state. */
    public static class MEVENT {
        public short id;
        public int x, y, z;
        public int bstate;
    }

    /** -1 when the terminal reports the mouse inline (xterm style), 0 without a mouse. */
    public int mousetype;
    /** The mouse events that the program asked for. */
    public int eventmask;
    /** The ring of the last mouse events and the slot of the next one. */
    public MEVENT[] events = new MEVENT[EV_MAX];
    public int eventp;

    private final LinkedBlockingQueue<Integer> input = new LinkedBlockingQueue<>();
    /**
     * Characters read ahead by key() and the end marker go back here; they are taken before the
     * queue.
     */
    private final ArrayDeque<Integer> pushback = new ArrayDeque<>();
    private Thread reader;

    public jcurses() {
        for (int i = 0; i < EV_MAX; i++)
            events[i] = new MEVENT();
    }

    public int NEXT(int i) {
        return (i + 1) % EV_MAX;
    }

    public int PREV(int i) {
        // EV_MAX is added first, so PREV(0) gives 7 rather than a negative remainder.
        return (i + EV_MAX - 1) % EV_MAX;
    }

    /** Turns the terminal's mouse reports on or off. */
    public void mouse_activate(boolean on) {
        putp(on ? "\033[?1000h" : "\033[?1000l");
        flush();
    }

    // ------------- screen -------------
    /**
     * Sets up the screen: the terminal's description, the tty in program mode (no echo, returns
     * read as they come), the windows, the color pairs and the mouse hooks, then clears it.
     */
    @Override
    public boolean initializescreen() {
        setupterm(null, defaultFilePtr, null);
        SP = new struct_screen(this);
        SP._term = cur_term;
        SP._ofp = cur_term.Filedes;
        SP._ifd = cur_term.Filedes;
        SP._lines = SP._lines_avail = LINES.value;
        SP._columns = COLS.value;
        SP._nl = true;
        SP._echo = true;
        SP._cursrow = SP._curscol = -1;
        GET_TTY(cur_term.Filedes, cur_term.Ottyb);
        // Ottyb keeps the shell's mode for endwin; only the copy in Nttyb is changed. ECHO is off
        // because waddch echoes when _echo is set; ICRNL is off so a return arrives as '\r', which
        // wgetch turns into '\n' in nl mode.
        cur_term.Ottyb.copyInto(cur_term.Nttyb);
        cur_term.Nttyb.c_lflag &= ~termios.ECHO;
        cur_term.Nttyb.c_iflag &= ~termios.ICRNL;
        _nc_set_curterm(cur_term.Nttyb);

        SP._mouse_event = new mouse_nc_mouse_event(this);
        SP._mouse_inline = new mouse_nc_mouse_inline(this);
        SP._mouse_parse = new mouse_nc_mouse_parse(this);
        SP._mouse_resume = new mouse_nc_mouse_resume(this);
        SP._mouse_wrap = new mouse_nc_mouse_wrap(this);

        if (Caps.max_colors > 0 && (Caps.set_a_foreground != null || Caps.set_foreground != null
                || Caps.set_color_pair != null)) {
            color.COLORS = Caps.max_colors;
            // A_COLOR holds six bits, so at most 64 pairs: a terminal with 256 gets 64. Pair 0
            // stays the default, so new pairs start at 1.
            color.COLOR_PAIRS = Math.min(Caps.max_pairs > 0 ? Caps.max_pairs : 64, 64);
            SP._color_pairs = new int[color.COLOR_PAIRS];
            SP._pair_count = 1;
            SP._coloron = true;
        }
        int lines = SP._lines;
        // Soft labels take lines at the bottom: with 24 lines and SLK_LINES() of 1, stdscr has 23
        // and the labels sit on row 23. getLines reports the shorter height.
        if (_nc_slk_format != 0) {
            lines -= SLK_LINES();
            SP._lines_avail = lines;
            new init_nc_slk_initialize(this).call(newwin(SLK_LINES(), SP._columns, lines, 0), SP._columns);
        }
        // curscr mirrors what the terminal shows over the whole screen; stdscr and newscr are one
        // window.
        SP._curscr = curscr = newwin(SP._lines, SP._columns, 0, 0);
        SP._stdscr = stdscr = SP._newscr = newscr = newwin(lines, SP._columns, 0, 0);
        if (Caps.enter_ca_mode != null)
            putp(Caps.enter_ca_mode);
        // The first refresh clears the terminal so that it matches curscr's blanks.
        curscr._clear = true;
        startReader();
        return true;
    }

    /** The soft-label format (before the screen is set up): 1 to 4 lines of labels at the bottom. */
    public void slk_init(int format) {
        _nc_slk_format = format;
    }

    private void startReader() {
        reader = new Thread(() -> {
            byte[] buf = new byte[64];
            try {
                for (int n; (n = SP._ifd.read(buf, 0, buf.length)) > 0;)
                    for (int i = 0; i < n; i++)
                        input.put(buf[i] & 0xff);
            } catch (Exception end) {
                // the tty was closed (endwin)
            }
            // offer rather than put, since the unbounded queue never blocks; a waiting take()
            // wakes with the end marker. Reached when read returns 0 or -1 or throws.
            input.offer(-1);
        }, "curses input");
        // A daemon, so the JVM can exit while this thread is blocked on the tty.
        reader.setDaemon(true);
        reader.start();
    }

    @Override
    public int getLines() {
        return SP._lines_avail;
    }

    @Override
    public int getColumns() {
        return SP._columns;
    }

    /** Ends curses mode: the cursor to the last line, the modes and the tty of the shell back. */
    @Override
    public int endwin() {
        // A second call returns ERR until a refresh brings back the program mode.
        if (SP == null || SP._endwin)
            return CursesConstants.ERR;
        SP._mouse_wrap.call(SP);
        // The cursor goes to the last line so the shell continues below the screen's contents.
        mvcur(SP._lines - 1, 0);
        vidattr(0);
        if (Caps.exit_ca_mode != null)
            putp(Caps.exit_ca_mode);
        flush();
        SP._endwin = true;
        return reset_shell_mode();
    }

    @Override
    public int keypad(boolean flag) {
        stdscr._use_keypad = flag;
        return _nc_keypad(flag);
    }

    @Override
    public int scrollok(boolean flag) {
        stdscr._scroll = flag;
        return CursesConstants.OK;
    }

    @Override
    public int beep() {
        if (Caps.bell != null)
            putp(Caps.bell);
        else if (Caps.flash_screen != null)
            putp(Caps.flash_screen);
        flush();
        return CursesConstants.OK;
    }

    // ------------- windows -------------
    /** A window of lines by cols cells at begy, begx on the screen. */
    public struct_win_st newwin(int lines, int cols, int begy, int begx) {
        struct_win_st w = new struct_win_st();
        w._maxy = (short) (lines - 1);
        w._maxx = (short) (cols - 1);
        w._begy = (short) begy;
        w._begx = (short) begx;
        w._regbottom = w._maxy;
        w._bkgd = BLANK;
        w._line = w.ld_ALLOC(null, lines);
        for (struct_ldat l : w._line) {
            l.text = new string(cols);
            for (int x = 0; x < cols; x++)
                l.text.setCharAt(x, BLANK);
            // A new window is dirty over every column so its first refresh sends all cells.
            l.firstchar = 0;
            l.lastchar = w._maxx;
        }
        struct_win_list entry = new struct_win_list();
        entry.win = w;
        entry.next = SP._nc_sp_windows;
        SP._nc_sp_windows = entry;
        return w;
    }

    public int getmaxx(struct_win_st win) {
        return win._maxx + 1;
    }

    public int wmove(struct_win_st win, int y, int x) {
        if (y < 0 || y > win._maxy || x < 0 || x > win._maxx)
            return CursesConstants.ERR;
        win._cury = (short) y;
        win._curx = (short) x;
        return CursesConstants.OK;
    }

    @Override
    public int move(short y, short x) {
        return wmove(stdscr, y, x);
    }

    /** The cell that the window shows for a blank: its background. */
    private static int blank(struct_win_st win) {
        return win._bkgd;
    }

    private static void put(struct_win_st win, int y, int x, int cell) {
        struct_ldat l = win._line[y];
        // An unchanged cell leaves the dirty range as it is. After a refresh firstchar and
        // lastchar are both -1, so both take x.
        if (l.text.charAt(x) == cell)
            return;
        l.text.setCharAt(x, cell);
        if (l.firstchar < 0 || x < l.firstchar)
            l.firstchar = (short) x;
        if (x > l.lastchar)
            l.lastchar = (short) x;
    }

    /** The cursor goes to the next line; at the bottom of the scrolling region the window scrolls when it may. */
    private void newline(struct_win_st win) {
        // On the region's bottom line the cursor stays: the region scrolls if scrolling is on,
        // else that line is overwritten. Elsewhere the cursor moves down unless it is on the last
        // line.
        if (win._cury == win._regbottom) {
            if (win._scroll)
                scroll(win);
        } else if (win._cury < win._maxy) {
            win._cury++;
        }
    }

    /**
     * Writes the character (with attributes) at the cursor and moves on: a newline clears the
     * rest of the line and goes to the next, a return to the first column, a backspace back one,
     * a tab to the next tab stop; at the end of a line the cursor wraps.
     */
    public int waddch(struct_win_st win, int ch) {
        char c = curses.TextOf(ch);
        int attr = curses.AttrOf(ch) | win._attrs;
        // Without a pair of its own the cell takes the background's pair.
        if ((attr & curses.A_COLOR) == 0)
            attr |= win._bkgd & curses.A_COLOR;
        switch (c) {
        case '\n':
            wclrtoeol(win);
            win._curx = 0;
            newline(win);
            return CursesConstants.OK;
        case '\r':
            win._curx = 0;
            return CursesConstants.OK;
        case '\b':
            if (win._curx > 0)
                win._curx--;
            return CursesConstants.OK;
        case '\t': {
            int tab = TABSIZE.value > 0 ? TABSIZE.value : 8;
            // Spaces go until the next multiple of tab: from column 3 with tab 8, five are
            // written, ending at 8. A wrap to column 0 also stops it.
            do
                waddch(win, ' ' | attr);
            while (win._curx % tab != 0 && win._curx != 0);
            return CursesConstants.OK;
        }
        default:
            put(win, win._cury, win._curx, c | attr);
            if (win._curx < win._maxx) {
                win._curx++;
            } else {
                // At the last column the cursor wraps to the next line, which may scroll.
                win._curx = 0;
                newline(win);
            }
            return CursesConstants.OK;
        }
    }

    @Override
    public int addch(int ch) {
        return waddch(stdscr, ch);
    }

    public int mvwaddch(struct_win_st win, int y, int x, int ch) {
        if (wmove(win, y, x) == CursesConstants.ERR)
            return CursesConstants.ERR;
        return waddch(win, ch);
    }

    /** A horizontal line of n cells from y, x (ch 0: the line drawing character); the cursor stays. */
    public int mvwhline(struct_win_st win, int y, int x, int ch, int n) {
        if (wmove(win, y, x) == CursesConstants.ERR)
            return CursesConstants.ERR;
        if (ch == 0)
            ch = '-';
        for (int i = 0; i < n && x + i <= win._maxx; i++)
            put(win, y, x + i, ch | win._attrs);
        return CursesConstants.OK;
    }

    public int wclrtoeol(struct_win_st win) {
        for (int x = win._curx; x <= win._maxx; x++)
            put(win, win._cury, x, blank(win));
        return CursesConstants.OK;
    }

    @Override
    public int clrtoeol() {
        return wclrtoeol(stdscr);
    }

    @Override
    public int clrtobot() {
        wclrtoeol(stdscr);
        for (int y = stdscr._cury + 1; y <= stdscr._maxy; y++)
            for (int x = 0; x <= stdscr._maxx; x++)
                put(stdscr, y, x, blank(stdscr));
        return CursesConstants.OK;
    }

    /** The lines of the scrolling region move up by one; the last one is blank. */
    public int scroll(struct_win_st win) {
        struct_ldat first = win._line[win._regtop];
        for (int y = win._regtop; y < win._regbottom; y++)
            win._line[y] = win._line[y + 1];
        // The top line's object is reused as the blank bottom line. Every line of the region is
        // marked dirty, since their rows moved against what curscr holds.
        win._line[win._regbottom] = first;
        for (int x = 0; x <= win._maxx; x++)
            first.text.setCharAt(x, blank(win));
        for (int y = win._regtop; y <= win._regbottom; y++) {
            win._line[y].firstchar = 0;
            win._line[y].lastchar = win._maxx;
        }
        return CursesConstants.OK;
    }

    @Override
    public int scroll() {
        return stdscr._scroll ? scroll(stdscr) : CursesConstants.ERR;
    }

    // ------------- attributes and colors -------------
    @Override
    public int attron(int at) {
        stdscr._attrs |= at;
        return CursesConstants.OK;
    }

    @Override
    public int attroff(int at) {
        stdscr._attrs &= ~at;
        return CursesConstants.OK;
    }

    @Override
    public int attrset(int at) {
        stdscr._attrs = at;
        return CursesConstants.OK;
    }

    /** The color pair of foreground and background (made when there is none yet), or 0. */
    private int pair(int fg, int bg) {
        if (!SP._coloron)
            return 0;
        // Same layout that pair_content reads: fg 3 and bg 4 give 0x0304. Pair 0 is never searched
        // or reused.
        int packed = (fg << 8) | bg;
        for (int p = 1; p < SP._pair_count; p++)
            if (SP._color_pairs[p] == packed)
                return p;
        // With the table full the default pair 0 is used, and the caller gets false.
        if (SP._pair_count >= SP._color_pairs.length)
            return 0;
        SP._color_pairs[SP._pair_count] = packed;
        return SP._pair_count++;
    }

    @Override
    public boolean setColorPair(int foreground_color, int background_color) {
        int p = pair(foreground_color, background_color);
        stdscr._attrs = (stdscr._attrs & ~curses.A_COLOR) | curses.COLOR_PAIR(p);
        return p != 0;
    }

    /** The window's background: its blank cells take the colors. */
    @Override
    public boolean setBkgd(int foreground_color, int background_color) {
        int p = pair(foreground_color, background_color);
        int old = stdscr._bkgd;
        stdscr._bkgd = BLANK | curses.COLOR_PAIR(p);
        // Only cells equal to the old background (a blank with its pair) are recolored; written
        // cells keep their colors.
        for (int y = 0; y <= stdscr._maxy; y++)
            for (int x = 0; x <= stdscr._maxx; x++)
                if (stdscr._line[y].text.charAt(x) == old)
                    put(stdscr, y, x, stdscr._bkgd);
        return p != 0;
    }

    // ------------- output -------------
    private void flush() {
        try {
            SP._ofp.flush();
        } catch (Exception e) {
            // the terminal went away
        }
    }

    /** The terminal's cursor goes to y, x (unless it is there). */
    private void mvcur(int y, int x) {
        // -1 in _cursrow or _curscol means the position is unknown, so the cursor is always sent
        // then.
        if (y == SP._cursrow && x == SP._curscol)
            return;
        putp(tparm(Caps.cursor_address, y, x));
        SP._cursrow = y;
        SP._curscol = x;
    }

    /**
     * Shows the window: every cell that differs from what the terminal shows is sent (in its
     * attributes and colors), then the cursor goes to the window's cursor.
     */
    public int wrefresh(struct_win_st win) {
        // A refresh after endwin brings back the program's tty mode and the mouse.
        if (SP._endwin) {
            SP._endwin = false;
            reset_prog_mode();
            SP._mouse_resume.call(SP);
        }
        if (curscr._clear) {
            vidattr(0);
            putp(Caps.clear_screen);
            for (struct_ldat l : curscr._line)
                for (int x = 0; x <= curscr._maxx; x++)
                    l.text.setCharAt(x, BLANK);
            SP._cursrow = SP._curscol = 0;
            curscr._clear = false;
            for (struct_ldat l : win._line) {
                l.firstchar = 0;
                l.lastchar = win._maxx;
            }
        }
        // Where writing the bottom-right cell would make the terminal wrap and scroll, that cell
        // is never sent.
        boolean lastCellScrolls = Caps.auto_right_margin && !Caps.eat_newline_glitch;
        for (int y = 0; y <= win._maxy; y++) {
            struct_ldat l = win._line[y];
            if (l.firstchar < 0)
                continue;
            // curscr covers the whole screen, so window rows and columns are offset by _begy and
            // _begx.
            struct_ldat shown = curscr._line[win._begy + y];
            for (int x = l.firstchar; x <= l.lastchar; x++) {
                int cell = l.text.charAt(x);
                int sx = win._begx + x;
                if (shown.text.charAt(sx) == cell)
                    continue;
                if (lastCellScrolls && win._begy + y == SP._lines - 1 && sx == SP._columns - 1)
                    continue;
                mvcur(win._begy + y, sx);
                vidattr(curses.AttrOf(cell));
                putc(curses.TextOf(cell), SP._ofp);
                shown.text.setCharAt(sx, cell);
                // After the last column the terminal's cursor may have wrapped, so its position is
                // marked unknown.
                SP._curscol = sx + 1 < SP._columns ? sx + 1 : -1;
            }
            l.firstchar = l.lastchar = -1;
        }
        // The attributes are reset so that colors or modes do not spill into later output.
        vidattr(0);
        mvcur(win._begy + win._cury, win._begx + win._curx);
        flush();
        return CursesConstants.OK;
    }

    @Override
    public int refresh() {
        return wrefresh(stdscr);
    }

    // ------------- input -------------
    private int next(long waitMillis) throws InterruptedException {
        if (!pushback.isEmpty())
            return pushback.pop();
        // A negative wait blocks until a character comes; a timeout gives -2, kept apart from -1
        // for the end of input.
        Integer c = waitMillis < 0 ? input.take() : input.poll(waitMillis, TimeUnit.MILLISECONDS);
        return c == null ? -2 : c;
    }

    /**
     * The next key of the window: the window is shown first; with the keypad on, the string of a
     * function or cursor key gives its key code; a return is a newline in nl mode; typed
     * characters are echoed when echo is on. ERR when the input has ended.
     */
    public int wgetch(struct_win_st win) {
        wrefresh(win);
        try {
            int ch = next(-1);
            if (ch < 0) {
                // The end marker is put back so every later call also returns ERR instead of
                // blocking.
                pushback.push(ch);
                return CursesConstants.ERR;
            }
            if (win._use_keypad && SP._keytry != null)
                ch = key(ch);
            if (ch == '\r' && SP._nl)
                ch = '\n';
            if (SP._echo && ch >= ' ' && ch < CursesConstants.KEY_MIN) {
                waddch(win, ch);
                wrefresh(win);
            }
            return ch;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return CursesConstants.ERR;
        }
    }

    /**
     * Walks the key tree with the characters from first on: the longest key string read gives its
     * key code, and the characters read after it go back to the input; when no key string matches,
     * first is the key and the others go back.
     */
    private int key(int first) throws InterruptedException {
        java.util.List<Integer> seq = new java.util.ArrayList<>();
        seq.add(first);
        struct_tries node = findChar(SP._keytry, first);
        int code = 0;
        // With no match, only first is consumed.
        int matched = 1;
        while (node != null) {
            if (node.value != 0) {
                code = node.value;
                matched = seq.size();
            }
            if (node.child == null)
                break;
            int more = next(ESCDELAY);
            // End of input is kept for the next read; a timeout (-2) just ends the key and is
            // dropped.
            if (more == -1)
                pushback.push(more);
            if (more < 0)
                break;
            seq.add(more);
            node = findChar(node.child, more);
        }
        // Pushed from the last one back so that pop returns them in the order read. For example,
        // of four characters with a key matched at three, only the fourth goes back.
        for (int i = seq.size() - 1; i >= matched; i--)
            pushback.push(seq.get(i));
        return code != 0 ? code : first;
    }

    private struct_tries findChar(struct_tries level, int c) {
        for (struct_tries node = level; node != null; node = node.sibling)
            if (CMP_TRY(node.ch, (char) c))
                return node;
        return null;
    }

    @Override
    public int getch() {
        return wgetch(stdscr);
    }
}
