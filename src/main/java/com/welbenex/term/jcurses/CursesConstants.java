package com.welbenex.term.jcurses;

/**
 * Shared constants and static helpers for the curses layer. Nothing here keeps state, so every
 * member can be used without an instance.
 */
public class CursesConstants {

	/* Return values */
	public static final int ERR = -1;
	/**
	 * ERR and OK are the return codes. Callers compare against these values, so changing either
	 * number changes what counts as success.
	 */
	public static final int OK = 0;

	/**
	 * Max columns value on PC terminals
	 */
	public static final int MAXCOLUMNS = 135;

	/**
	 * Max lines value on PC terminals
	 */
	public static final int MAXLINES = 66;	
	
	/**
	 * FIFO_SIZE is a plain count. Nothing in this class ties it to MAXCOLUMNS or MAXLINES.
	 */
	public static final int FIFO_SIZE = 137;
	
	/** Length of alternate charset mapping array */
	public static final int ACS_LEN = 128;

	/**
	 * The ACS_ values are 7-bit ASCII letters and punctuation, never screen glyphs themselves.
	 * Each one stays below ACS_LEN (128), so it can index an alternate charset array of that
	 * length.
	 */
	public static final char ACS_ULCORNER = 'l';
	/**
	 * lower left corner 
	 */
	public static final char ACS_LLCORNER = 'm';
	/**
	 * upper right corner 
	 */
	public static final char ACS_URCORNER = 'k';
	/**
	 * lower right corner 
	 */
	public static final char ACS_LRCORNER = 'j';
	/**
	 * tee pointing right 
	 */
	public static final char ACS_LTEE = 't';
	/**
	 * tee pointing left 
	 */
	public static final char ACS_RTEE = 'u';
	/**
	 * tee pointing up 
	 */
	public static final char ACS_BTEE = 'v';
	/**
	 * tee pointing down 
	 */
	public static final char ACS_TTEE = 'w';
	/**
	 * horizontal line 
	 */
	public static final char ACS_HLINE = 'q';
	/**
	 * vertical line 
	 */
	public static final char ACS_VLINE = 'x';
	/**
	 * large plus or crossover 
	 */
	public static final char ACS_PLUS = 'n';
	/**
	 * scan line 1 
	 */
	public static final char ACS_S1 = 'o';
	/**
	 * scan line 9 
	 */
	public static final char ACS_S9 = 's';
	/**
	 * diamond 
	 */
	public static final char ACS_DIAMOND = '`';
	/**
	 * checker board (stipple) 
	 */
	public static final char ACS_CKBOARD = 'a';
	/**
	 * degree symbol 
	 */
	public static final char ACS_DEGREE = 'f';
	/**
	 * plus/minus 
	 */
	public static final char ACS_PLMINUS = 'g';
	/**
	 * bullet 
	 */
	public static final char ACS_BULLET = '~';
	/**
	 * arrow pointing left 
	 */
	public static final char ACS_LARROW = ',';
	/**
	 * arrow pointing right 
	 */
	public static final char ACS_RARROW = '+';
	/**
	 * arrow pointing down 
	 */
	public static final char ACS_DARROW = '.';
	/**
	 * arrow pointing up 
	 */
	public static final char ACS_UARROW = '-';
	/**
	 * board of squares 
	 */
	public static final char ACS_BOARD = 'h';
	/**
	 * lantern symbol 
	 */
	public static final char ACS_LANTERN = 'i';
	/**
	 * solid square block 
	 */
	public static final char ACS_BLOCK = '0';
	/**
	 * scan line 3 
	 */
	public static final char ACS_S3 = 'p';
	/**
	 * scan line 7 
	 */
	public static final char ACS_S7 = 'r';
	/**
	 * less/equal 
	 */
	public static final char ACS_LEQUAL = 'y';
	/**
	 * greater/equal 
	 */
	public static final char ACS_GEQUAL = 'z';
	/**
	 * Pi 
	 */
	public static final char ACS_PI = '{';
	/**
	 * not equal 
	 */
	public static final char ACS_NEQUAL = '|';
	/**
	 * UK pound sign 
	 */
	public static final char ACS_STERLING = '}';
	/**
	 * The four-letter names are aliases of the box-drawing constants above them, not separate
	 * values. Changing a base constant such as ACS_ULCORNER also changes its alias.
	 */
	public static final char ACS_BSSB = ACS_ULCORNER;
	public static final char ACS_SSBB = ACS_LLCORNER;
	public static final char ACS_BBSS = ACS_URCORNER;
	public static final char ACS_SBBS = ACS_LRCORNER;
	public static final char ACS_SBSS = ACS_RTEE;
	public static final char ACS_SSSB = ACS_LTEE;
	public static final char ACS_SSBS = ACS_BTEE;
	public static final char ACS_BSSS = ACS_TTEE;
	public static final char ACS_BSBS = ACS_HLINE;
	public static final char ACS_SBSB = ACS_VLINE;
	public static final char ACS_SSSS = ACS_PLUS;

	/**
	 * Window flags are single bits from 0x01 to 0x40, so they can be combined with | and tested
	 * with &. Any new flag needs a bit that is still free.
	 */
	public static final int _SUBWIN = 0x01;
	public static final int _ENDLINE = 0x02;
	public static final int _FULLWIN = 0x04;
	public static final int _SCROLLWIN = 0x08;
	public static final int _ISPAD = 0x10;
	public static final int _HASMOVED = 0x20;
	public static final int _WRAPPED = 0x40;

	public static final int A_NORMAL = 0x00000000;
	/**
	 * A cell packs the character into bits 0-15 and the attributes into bits 16-30. The sign bit
	 * (0x80000000) is in neither mask, so TextOf and AttrOf both drop it.
	 */
	public static final int A_CHARTEXT = 0x0000FFFF; // Bit mask to get a character
	public static final int A_ATTRIBUTES = 0x7FFF0000;
	/**
	 * A_STANDOUT is A_CHARTEXT + 1, which is 0x00010000, the lowest attribute bit. If A_CHARTEXT
	 * is widened, A_STANDOUT moves with it, but the other attribute bits do not.
	 */
	public static final int A_STANDOUT = (A_CHARTEXT + 1);
	public static final int A_UNDERLINE = (0x00020000);
	public static final int A_REVERSE = (0x00040000);
	public static final int A_BLINK = (0x00080000);
	public static final int A_DIM = (0x00100000);
	public static final int A_BOLD = (0x00200000);
	public static final int A_INVIS = (0x00400000);
	public static final int A_PROTECT = (0x00800000);
	public static final int A_ALTCHARSET = (0x01000000);
	/**
	 * A_COLOR covers bits 25-30, which is 0x7E000000.
	 */
	public static final int A_COLOR = (0x7E000000);	/* color pair number */
	/**
	 * ALL_BUT_COLOR is the complement of A_COLOR, so masking a cell with it clears only the colour
	 * bits. For example, 0x02200041 & ALL_BUT_COLOR gives 0x00200041.
	 */
	public static final int ALL_BUT_COLOR = ~A_COLOR;
	public static final int C_SHIFT = 8;
	public static final int C_MASK = 0xFF;
	/**
	 * COLOR_PAIR shifts the pair number left by 25 bits without masking it. For example,
	 * COLOR_PAIR(3) is 0x06000000.
	 */
	public static final int COLOR_PAIR(int n) { 
		return (n << 25); 
	} 
	/**
	 * PAIR_NUMBER keeps only the A_COLOR bits and shifts them right by 25. For example, 0x02000000
	 * gives 1. The shift is signed, but A_COLOR leaves bit 31 clear, so the result is never
	 * negative.
	 */
	public static final int PAIR_NUMBER(int a) { 
		return ((a & A_COLOR) >> 25); 
	} 
	/**
	 * PAIR_OF puts the foreground in bits 8-15 and the background in bits 0-7. For example,
	 * PAIR_OF(COLOR_RED, COLOR_BLUE) is 0x0104. Only the low 8 bits of each argument are kept, so
	 * 0x101 is treated as 1.
	 */
	public static final int PAIR_OF(int fg, int bg) { 
		return (((fg & C_MASK) << C_SHIFT) | (bg & C_MASK));
	}
	/**
	 * TextOf casts the low 16 bits of the cell to a char.
	 */
	public static final char TextOf(int c) { 
		return (char)(c & A_CHARTEXT);
	} 
	/**
	 * AttrOf leaves the attribute bits in place rather than shifting them down, so the result can
	 * be compared directly with the A_ constants.
	 */
	public static final int AttrOf(int c) { 
		return  (c & A_ATTRIBUTES);
	}

	public static final int MAX_SKEY_OLD = 8;
	public static final int MAX_SKEY_LEN_OLD = 8; 	
	public static final int MAX_SKEY_PC = 12;
	public static final int MAX_SKEY_LEN_PC = 5;
	public static final int DEFAULT_MAXCLICK = 166;
	public static final int EV_MAX = 8;
	public static final int INFINITY = 1000000;
	public static final int _NOCHANGE = -1;

	public static final int COLOR_BLACK   = 0;
	public static final int COLOR_RED     = 1;
	public static final int COLOR_GREEN   = 2;
	public static final int COLOR_YELLOW  = 3;
	public static final int COLOR_BLUE    = 4;
	public static final int COLOR_MAGENTA = 5;
	public static final int COLOR_CYAN    = 6;
	public static final int COLOR_WHITE   = 7;

	public static final int BLANK = ' ';

	public static final int INVALID_EVENT = -1;

	public static final int M_XTERM = -1;
	public static final int M_NONE = 0;
	public static final int M_GPM = 1;
	public static final int M_QNX = 2;
	public static final int M_QNX_TERM = 3;

	/**
	 * Each button owns six consecutive bits in this order: released, pressed, clicked, double,
	 * triple and reserved. Button 1 starts at bit 0, button 2 at bit 6, button 3 at bit 12 and
	 * button 4 at bit 18. The modifier keys follow at bits 24-26.
	 */
	public static final int BUTTON1_RELEASED = 0x01;
	public static final int BUTTON1_PRESSED = 0x02;	
	public static final int BUTTON1_CLICKED = 0x04;
	public static final int BUTTON1_DOUBLE_CLICKED = 0x08;
	public static final int BUTTON1_TRIPLE_CLICKED = 0x10;
	public static final int BUTTON1_RESERVED_EVENT = 0x20;
	public static final int BUTTON2_RELEASED = 0x40;
	public static final int BUTTON2_PRESSED = 0x80;	
	public static final int BUTTON2_CLICKED = 0x100;
	public static final int BUTTON2_DOUBLE_CLICKED = 0x200;
	public static final int BUTTON2_TRIPLE_CLICKED = 0x400;
	public static final int BUTTON2_RESERVED_EVENT = 0x800;
	public static final int BUTTON3_RELEASED = 0x1000;
	public static final int BUTTON3_PRESSED = 0x2000;	
	public static final int BUTTON3_CLICKED = 0x4000;
	public static final int BUTTON3_DOUBLE_CLICKED = 0x8000;
	public static final int BUTTON3_TRIPLE_CLICKED = 0x10000;
	public static final int BUTTON3_RESERVED_EVENT = 0x20000;
	public static final int BUTTON4_RELEASED = 0x40000;
	public static final int BUTTON4_PRESSED = 0x80000;	
	public static final int BUTTON4_CLICKED = 0x100000;
	public static final int BUTTON4_DOUBLE_CLICKED = 0x200000;
	public static final int BUTTON4_TRIPLE_CLICKED = 0x400000;
	public static final int BUTTON4_RESERVED_EVENT = 0x800000;
	public static final int BUTTON_CTRL = 0x1000000;
	public static final int BUTTON_SHIFT = 0x2000000;
	public static final int BUTTON_ALT = 0x4000000;
	/**
	 * ALL_MOUSE_EVENTS is bits 0-26, which covers every button bit and the three modifier bits.
	 * REPORT_MOUSE_POSITION is bit 27, outside that mask, so it has to be requested separately.
	 */
	public static final int ALL_MOUSE_EVENTS = 0x7FFFFFF;
	public static final int REPORT_MOUSE_POSITION = 0x8000000;	

	/**
	 * These helpers return the masked event bits, not a boolean. Test the result against zero. The
	 * bases are octal literals: 01, 02, 04, 010, 020 and 040 are 1, 2, 4, 8, 16 and 32. The button
	 * number must be 1 to 4. For example, BUTTON_RELEASE(e, 2) tests 01 << 6, which is 0x40
	 * (BUTTON2_RELEASED). A button of 5 shifts into the modifier bits. A button of 0 gives a shift
	 * of -6, which Java reduces to a shift of 26.
	 */
	public static final int BUTTON_RELEASE(int event, int button) {
		return (event & (01 << (6 * (button - 1))));
	}
	public static final int BUTTON_PRESS  (int event, int button) {
		return (event & (02 << (6 * (button - 1))));
	}
	public static final int BUTTON_CLICK(int event, int button) {
		return (event & (04 << (6 * (button - 1))));
	}
	public static final int BUTTON_DOUBLE_CLICK(int event, int button) {
		return (event & (010 << (6 * (button - 1))));
	}
	public static final int BUTTON_TRIPLE_CLICK(int event, int button) {
		return (event & (020 << (6 * (button - 1))));
	}
	public static final int BUTTON_RESERVED_EVENT(int event, int button) {
		return (event & (040 << (6 * (button - 1))));
	}

	/**
	 * All key codes are octal. KEY_CODE_YES is 0400 (256), the first value that does not fit in 8
	 * bits, so key codes never collide with single-byte characters.
	 */
	public static final char KEY_CODE_YES = 0400;
	public static final char KEY_MIN = 0401;
	public static final char KEY_BREAK = 0401;		/* break key (unreliable) */
	public static final char KEY_DOWN = 0402;		/* The four arrow keys ... */
	public static final char KEY_UP = 0403;
	public static final char KEY_LEFT = 0404;
	public static final char KEY_RIGHT = 0405;		/* ... */
	public static final char KEY_HOME = 0406;		/* Home key (upward+left arrow) */
	public static final char KEY_BACKSPACE = 0407;	/* backspace (unreliable) */
	/**
	 * The function-key codes run consecutively from KEY_F0 (0410, which is 264) up to KEY_F48
	 * (0470).
	 */
	public static final char KEY_F0   =  0410;
	public static final char KEY_F1   =  0411;
	public static final char KEY_F2   =  0412;
	public static final char KEY_F3   =  0413;
	public static final char KEY_F4   =  0414;
	public static final char KEY_F5   =  0415;
	public static final char KEY_F6   =  0416;
	public static final char KEY_F7   =  0417;
	public static final char KEY_F8   =  0420;
	public static final char KEY_F9   =  0421;
	public static final char KEY_F10  =  0422;
	public static final char KEY_F11  =  0423;
	public static final char KEY_F12  =  0424;
	public static final char KEY_F13  =  0425;
	public static final char KEY_F14  =  0426;
	public static final char KEY_F15  =  0427;
	public static final char KEY_F16  =  0430;
	public static final char KEY_F17  =  0431;
	public static final char KEY_F18  =  0432;
	public static final char KEY_F19  =  0433;
	public static final char KEY_F20  =  0434;
	public static final char KEY_F21  =  0435;
	public static final char KEY_F22  =  0436;
	public static final char KEY_F23  =  0437;
	public static final char KEY_F24  =  0440;
	public static final char KEY_F25  =  0441;
	public static final char KEY_F26  =  0442;
	public static final char KEY_F27  =  0443;
	public static final char KEY_F28  =  0444;
	public static final char KEY_F29  =  0445;
	public static final char KEY_F30  =  0446;
	public static final char KEY_F31  =  0447;
	public static final char KEY_F32  =  0450;
	public static final char KEY_F33  =  0451;
	public static final char KEY_F34  =  0452;
	public static final char KEY_F35  =  0453;
	public static final char KEY_F36  =  0454;
	public static final char KEY_F37  =  0455;
	public static final char KEY_F38  =  0456;
	public static final char KEY_F39  =  0457;
	public static final char KEY_F40  =  0460;
	public static final char KEY_F41  =  0461;
	public static final char KEY_F42  =  0462;
	public static final char KEY_F43  =  0463;
	public static final char KEY_F44  =  0464;
	public static final char KEY_F45  =  0465;
	public static final char KEY_F46  =  0466;
	public static final char KEY_F47  =  0467;
	public static final char KEY_F48  =  0470;
	/**
	 * KEY_F adds n to KEY_F0, so KEY_F(12) gives 0424, which equals KEY_F12. Only n from 0 to 48
	 * lands on a function-key constant. KEY_F(56) gives 0510, which is KEY_DL. A negative n wraps
	 * around in the char cast.
	 */
	public static final char KEY_F(int n) {
		return (char)(KEY_F0 + (char)n);
	}

	public static final char KEY_DL = 0510;			/* delete line */
	public static final char KEY_IL = 0511;			/* insert line */
	public static final char KEY_DC = 0512;			/* delete character */
	public static final char KEY_IC = 0513;			/* insert char or enter ins mode */
	public static final char KEY_EIC = 0514;		/* exit insert char mode */
	public static final char KEY_CLEAR = 0515;		/* clear screen */
	public static final char KEY_EOS = 0516;		/* clear to end of screen */
	public static final char KEY_EOL = 0517;		/* clear to end of line */
	public static final char KEY_SF = 0520;			/* scroll 1 line forward */
	public static final char KEY_SR = 0521;			/* scroll 1 line backward (reverse) */
	public static final char KEY_NPAGE = 0522;		/* next page */
	public static final char KEY_PPAGE = 0523;		/* previous page */
	public static final char KEY_STAB = 0524;		/* set tab */
	public static final char KEY_CTAB = 0525;		/* clear tab */
	public static final char KEY_CATAB = 0526;		/* clear all tabs */
	public static final char KEY_ENTER = 0527;		/* enter or send (unreliable) */
	public static final char KEY_SRESET = 0530;		/* soft/reset (partial/unreliable) */
	public static final char KEY_RESET = 0531;		/* reset/hard reset (unreliable) */
	public static final char KEY_PRINT = 0532;		/* print/copy */
	public static final char KEY_LL = 0533;			/* home down/bottom (lower left) */

	/*
	 * The keypad is arranged like this:
	 *    a1    up    a3   
	 *   left   b2  right  
	 *    c1   down   c3   
	 *
	 * A IBM-PC KBD's center key will be mapped to b2. 
	 */

	public static final char KEY_A1 = 0534;			/* upper left of keypad */
	public static final char KEY_A3 = 0535;			/* upper right of keypad */
	public static final char KEY_B2 = 0536;			/* center of keypad */
	public static final char KEY_C1 = 0537;			/* lower left of keypad */
	public static final char KEY_C3 = 0540;			/* lower right of keypad */

	public static final char KEY_BTAB = 0541;		/* back tab */
	public static final char KEY_BEG = 0542;		/* beg(inning) key */
	public static final char KEY_CANCEL = 0543;		/* cancel key */
	public static final char KEY_CLOSE = 0544;		/* close key */
	public static final char KEY_COMMAND = 0545;	/* cmd (command) key */
	public static final char KEY_COPY = 0546;		/* copy key */
	public static final char KEY_CREATE = 0547;		/* create key */
	public static final char KEY_END = 0550;		/* end key */
	public static final char KEY_EXIT = 0551;		/* exit key */
	public static final char KEY_FIND = 0552;		/* find key */
	public static final char KEY_HELP = 0553;		/* help key */
	public static final char KEY_MARK = 0554;		/* mark key */
	public static final char KEY_MESSAGE = 0555;	/* message key */
	public static final char KEY_MOVE = 0556;		/* move key */
	public static final char KEY_NEXT = 0557;		/* next object key */
	public static final char KEY_OPEN = 0560;		/* open key */
	public static final char KEY_OPTIONS = 0561;	/* options key */
	public static final char KEY_PREVIOUS = 0562;	/* previous object key */
	public static final char KEY_REDO = 0563;		/* redo key */
	public static final char KEY_REFERENCE = 0564;	/* ref(erence) key */
	public static final char KEY_REFRESH = 0565;	/* refresh key */
	public static final char KEY_REPLACE = 0566;	/* replace key */
	public static final char KEY_RESTART = 0567;	/* restart key */
	public static final char KEY_RESUME = 0570;		/* resume key */
	public static final char KEY_SAVE = 0571;		/* save key */
	public static final char KEY_SBEG = 0572;		/* shifted beginning key */
	public static final char KEY_SCANCEL = 0573;	/* shifted cancel key */
	public static final char KEY_SCOMMAND = 0574;	/* shifted command key */
	public static final char KEY_SCOPY = 0575;		/* shifted copy key */
	public static final char KEY_SCREATE = 0576;	/* shifted create key */
	public static final char KEY_SDC = 0577;		/* shifted delete char key */
	public static final char KEY_SDL = 0600;		/* shifted delete line key */
	public static final char KEY_SELECT = 0601;		/* select key */
	public static final char KEY_SEND = 0602;		/* shifted end key */
	public static final char KEY_SEOL = 0603;		/* shifted end of line key */
	public static final char KEY_SEXIT = 0604;		/* shifted exit key */
	public static final char KEY_SFIND = 0605;		/* shifted find key */
	public static final char KEY_SHELP = 0606;		/* shifted help key */
	public static final char KEY_SHOME = 0607;		/* shifted home key */
	public static final char KEY_SIC = 0610;		/* shifted insert char key */
	public static final char KEY_SLEFT = 0611;		/* shifted left arrow key */
	public static final char KEY_SMESSAGE = 0612;	/* shifted message key */
	public static final char KEY_SMOVE = 0613;		/* shifted move key */
	public static final char KEY_SNEXT = 0614;		/* shifted next key */
	public static final char KEY_SOPTIONS = 0615;	/* shifted options key */
	public static final char KEY_SPREVIOUS =0616;	/* shifted prev key */
	public static final char KEY_SPRINT = 0617;		/* shifted print key */
	public static final char KEY_SREDO = 0620;		/* shifted redo key */
	public static final char KEY_SREPLACE =0621;	/* shifted replace key */
	public static final char KEY_SRIGHT = 0622;		/* shifted right arrow */
	public static final char KEY_SRSUME = 0623;		/* shifted resume key */
	public static final char KEY_SSAVE = 0624;		/* shifted save key */
	public static final char KEY_SSUSPEND = 0625;	/* shifted suspend key */
	public static final char KEY_SUNDO = 0626;		/* shifted undo key */
	public static final char KEY_SUSPEND = 0627;	/* suspend key */
	public static final char KEY_UNDO = 0630;		/* undo key */

	public static final char KEY_MOUSE = 0631;		/* Mouse event has occurred */
	public static final char KEY_RESIZE = 0632;		/* Terminal resize event */

	/**
	 * KEY_MAX is 01400 (768). It lies above every code defined here; the highest of these is
	 * KEY_LONG_HELP at 01061 (561).
	 */
	public static final char KEY_MAX = (char)01400;

	//
	// -------- the following are internal definitions
	//
	public static final int _NEWINDEX = -1;

	/**
	 * NONBLANK_ATTR is the union of bold, dim and blink. Test a cell with & against it to see
	 * whether any of the three is set.
	 */
	public static final int NONBLANK_ATTR = (A_BOLD | A_DIM | A_BLINK);

	public static final int OPTIMIZE_MVCUR = 0x01;
	public static final int OPTIMIZE_HASHMAP = 0x02;
	public static final int OPTIMIZE_SCROLL = 0x04;
	/**
	 * OPTIMIZE_ALL sets all eight low bits. That covers the three flags above and also five bits
	 * that have no name yet.
	 */
	public static final int OPTIMIZE_ALL = 0xFF;

	/* alternative defn's. use as needed */
	public static final char KEY_ALT_A = 0641;
	public static final char KEY_ALT_B = 0642;
	public static final char KEY_ALT_C = 0643;
	public static final char KEY_ALT_D = 0644;
	public static final char KEY_ALT_E = 0645;
	public static final char KEY_ALT_F = 0646;
	public static final char KEY_ALT_G = 0647;
	public static final char KEY_ALT_H = 0650;
	public static final char KEY_ALT_I = 0651;
	public static final char KEY_ALT_J = 0652;
	public static final char KEY_ALT_K = 0653;
	public static final char KEY_ALT_L = 0654;
	public static final char KEY_ALT_M = 0655;
	public static final char KEY_ALT_N = 0656;
	public static final char KEY_ALT_O = 0657;
	public static final char KEY_ALT_P = 0660;
	public static final char KEY_ALT_Q = 0661;
	public static final char KEY_ALT_R = 0662;
	public static final char KEY_ALT_S = 0663;
	public static final char KEY_ALT_T = 0664;
	public static final char KEY_ALT_U = 0665;
	public static final char KEY_ALT_V = 0666;
	public static final char KEY_ALT_W = 0667;
	public static final char KEY_ALT_X = 0670;
	public static final char KEY_ALT_Y = 0671;
	public static final char KEY_ALT_Z = 0672;
	/**
	 * These extended key codes continue the same octal numbering past KEY_RESIZE. Once codes pass
	 * 0777, the values use explicit (char) casts.
	 */
	public static final char KEY_CTL_LEFT = 0673;	/** Control-Left-Arrow */
	public static final char KEY_CTL_RIGHT = 0674;
	public static final char KEY_CTL_PGUP = 0675;
	public static final char KEY_CTL_PGDN = 0676;
	public static final char KEY_CTL_HOME = 0677;
	public static final char KEY_CTL_END = 0700;
	public static final char KEY_A2 = 0702;			/* Upper Middle icon */
	public static final char KEY_B1 = 0704;			/* Middle Left icon */
	public static final char KEY_B3 = 0706;			/* Middle Right icon */
	public static final char KEY_C2 = 0710;			/* Lower Centre icon */
	public static final char KEY_PADSLASH = 0712;	/** Slash on numberpad */
	public static final char KEY_PADENTER = 0713;	/** Enter on numberpad */
	public static final char KEY_CTL_PADENTER = 0714;/** CTL-Enter on numberpad */
	public static final char KEY_ALT_PADENTER = 0715;/** ALT-Enter on numberpad */
	public static final char KEY_PADSTOP = 0716;	/** Stop on numberpad */
	public static final char KEY_PADSTAR = 0717;	/** Star on numberpad */
	public static final char KEY_PADMINUS = 0720;	/** Minus on numberpad */
	public static final char KEY_PADPLUS = 0721;	/** Plus on numberpad */
	public static final char KEY_CTL_PADSTOP = 0722;/** CTL-Stop on numberpad */
	public static final char KEY_CTL_PADCENTER = 0723;/** CTL-Center on numberpad */
	public static final char KEY_CTL_PADPLUS = 0724;/** CTL-Plus on numberpad */
	public static final char KEY_CTL_PADMINUS = 0725;/** CTL-Minus on numberpad */
	public static final char KEY_CTL_PADSLASH = 0726;/** CTL-Slash on numberpad */
	public static final char KEY_CTL_PADSTAR = 0727;/** CTL-Star on numberpad */
	public static final char KEY_ALT_PADPLUS = 0730;/** ALT-Plus on numberpad */
	public static final char KEY_ALT_PADMINUS = 0731;/** ALT-Minus on numberpad */
	public static final char KEY_ALT_PADSLASH = 0732;/** ALT-Slash on numberpad */
	public static final char KEY_ALT_PADSTAR = 0733;/** ALT-Star on numberpad */
	public static final char KEY_ALT_PADSTOP = 0734;/** ALT-Stop on numberpad */
	public static final char KEY_CTL_INS = 0735;	/** CTL-Insert */
	public static final char KEY_ALT_DEL = 0736;	/** ALT-Delete */
	public static final char KEY_ALT_INS = 0737;	/** ALT-Insert */
	public static final char KEY_CTL_UP = 0740;		/** CTL-Up Arrow on arrow key pad */
	public static final char KEY_CTL_DOWN = 0741;	/** CTL-Down Arrow on arrow key pad */
	public static final char KEY_CTL_TAB = 0742;	/** CTL-Tab */
	public static final char KEY_ALT_TAB = 0743;
	public static final char KEY_ALT_MINUS = 0744;
	public static final char KEY_ALT_EQUAL = 0745;
	public static final char KEY_ALT_HOME = 0746;
	public static final char KEY_ALT_PGUP = 0747;
	public static final char KEY_ALT_PGDN = 0750;
	public static final char KEY_ALT_END = 0751;
	public static final char KEY_ALT_UP = 0752;/* Alt-Arrows */
	public static final char KEY_ALT_DOWN = 0753;
	public static final char KEY_ALT_RIGHT = 0754;
	public static final char KEY_ALT_LEFT = 0755;

	public static final char KEY_ALT_ENTER = 0756;;	/** ALT-Enter */
	public static final char KEY_ALT_ESC = 0757;	/** ESC */
	public static final char KEY_ALT_BQUOTE = 0760;	
	public static final char KEY_ALT_LBRACKET = 0761;
	public static final char KEY_ALT_RBRACKET = 0762;
	public static final char KEY_ALT_SEMICOLON = 0763;
	public static final char KEY_ALT_FQUOTE = 0764;
	public static final char KEY_ALT_COMMA = 0765;
	public static final char KEY_ALT_STOP = 0766;
	public static final char KEY_ALT_FSLASH = 0767;
	public static final char KEY_ALT_BKSP = 0770;	/** ALT-Backspace */
	public static final char KEY_CTL_BKSP = 0771;
	public static final char KEY_PAD0 = 0772;
	public static final char KEY_CTL_PAD0 = 0773;
	public static final char KEY_CTL_PAD1 = 0774;
	public static final char KEY_CTL_PAD2 = 0775;
	public static final char KEY_CTL_PAD3 = 0776;
	public static final char KEY_CTL_PAD4 = 0777;
	/**
	 * From 01000 onward the values are written as (char)01000 and so on. The numbers are still
	 * octal, so 01000 is 512.
	 */
	public static final char KEY_CTL_PAD5 = (char)01000;
	public static final char KEY_CTL_PAD6 = (char)01001;
	public static final char KEY_CTL_PAD7 = (char)01002;
	public static final char KEY_CTL_PAD8 = (char)01003;
	public static final char KEY_CTL_PAD9 = (char)01004;
	public static final char KEY_ALT_PAD0 = (char)01005;
	public static final char KEY_ALT_PAD1 = (char)01006;
	public static final char KEY_ALT_PAD2 = (char)01007;
	public static final char KEY_ALT_PAD3 = (char)01010;
	public static final char KEY_ALT_PAD4 = (char)01011;
	public static final char KEY_ALT_PAD5 = (char)01012;
	public static final char KEY_ALT_PAD6 = (char)01013;
	public static final char KEY_ALT_PAD7 = (char)01014;
	public static final char KEY_ALT_PAD8 = (char)01015;
	public static final char KEY_ALT_PAD9 = (char)01016;
	public static final char KEY_CTL_DEL = (char)01017;	/** Clt-Delete */
	public static final char KEY_ALT_BSLASH = (char)01020;/** Alt-Backslash - really ALT_FSLASH */
	public static final char KEY_CTL_ENTER = (char)01021; /** Clt-Enter - really on numeric keypad */
	public static final char KEY_SHF_PADENTER = (char)01022;
	public static final char KEY_SHF_PADSLASH = (char)01023;
	public static final char KEY_SHF_PADSTAR = (char)01024;
	public static final char KEY_SHF_PADPLUS = (char)01025;
	public static final char KEY_SHF_PADMINUS = (char)01026;/** SHIFT-MINUS on numberpad */

	public static final char KEY_SHF_UP = (char)01027;		/** S-UP ARROW */
	public static final char KEY_SHF_DOWN = (char)01030;;	/** S-DOWN ARROW */
	public static final char KEY_SHF_IC = (char)01031;;		/** SHIFT-INSERT */
	public static final char KEY_SHF_DC = (char)01032;;		/** SHIFT-DELETE */

	public static final char KEY_LEFT_SHIFT = (char)01034;;
	public static final char KEY_RIGHT_SHIFT = (char)01035;;	
	public static final char KEY_LEFT_CONTROL = (char)01036;;
	public static final char KEY_RIGHT_CONTROL = (char)01037;;
	public static final char KEY_LEFT_ALT = (char)01040;;
	public static final char KEY_RIGHT_ALT = (char)01041;;
	public static final char KEY_SUP = (char)01043;;			/** Scroll up on mouse wheel */
	public static final char KEY_SDOWN = (char)01044;;			/** Scroll down on mouse wheel */
	public static final char KEY_ALT_0 = (char)01045;;
	public static final char KEY_ALT_1 = (char)01046;;
	public static final char KEY_ALT_2 = (char)01047;;
	public static final char KEY_ALT_3 = (char)01050;;
	public static final char KEY_ALT_4 = (char)01051;;
	public static final char KEY_ALT_5 = (char)01052;;
	public static final char KEY_ALT_6 = (char)01053;;
	public static final char KEY_ALT_7 = (char)01054;;
	public static final char KEY_ALT_8 = (char)01055;;
	public static final char KEY_ALT_9 = (char)01056;;

	public static final char KEY_ABORT = (char)01057;;
	public static final char KEY_SHORT_HELP = (char)01060;;
	public static final char KEY_LONG_HELP = (char)01061;;

	/**
	 * isprint masks the char to its low 8 bits before testing it. A key code can therefore pass
	 * the test. For example, KEY_ALT_A (0641) masks to 0241, which is outside ' ' to '~', while
	 * 0501 would mask to 'A' and pass.
	 */
	public static final boolean isprint(char _c) { 
		int i = _c & 0xFF;
		return ((' ' <= (i)) && ((i) <= '~')); 
	}

	/**
	 * iscntrl is true for 1 through 30 and for 127, after masking to 8 bits. Zero and 31 both
	 * return false.
	 */
	public static final boolean iscntrl(char _c) { 
		int i = _c & 0xFF;
		return (((0 < (i)) && ((i) < 31)) || ((i) == 127)); 	
	}

	/**
	 * is7bits also masks to 8 bits first. For example, KEY_DOWN (0402) masks to 2 and returns
	 * true.
	 */
	public static final boolean is7bits(char _c) {
		return (((_c) & 0xFF) < 128); 
	}

	/**
	 * isgraph matches isprint except that it excludes the space character, so its range is '!'
	 * through '~'.
	 */
	public static final boolean isgraph(char _c) {
		int i = _c & 0xFF;
		return ((' ' < (i)) && ((i) <= '~')); 
	}
}
