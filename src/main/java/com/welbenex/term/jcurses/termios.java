/*
 * Static helpers under C termios names: tcgetattr and tcsetattr forward to the tty object and turn
 * its boolean into the C-style 0 or -1, while cfgetospeed and the WINSIZE helpers just read
 * fields. The flag, index and speed values are this library's own constants for struct_termios
 * fields.
 */
package com.welbenex.term.jcurses;

public class termios {

	// trying to duplicate C code
	public static int tcgetattr(tty fd,
			struct_termios buf) {
		return(fd.get_attr(buf) ? 0 : -1);
	}
	
	public static int tcsetattr(tty fd,
			int action,
			struct_termios buf) {
		return(fd.set_attr(buf, action) ? 0 : -1);
	}

	public static int cfgetospeed(struct_termios Term) {
		return(Term.c_ospeed);
	}

	public static int IOCTL_WINSIZE = 0x00005401;
	public static int WINSIZE_ROWS(struct_winsize n) { return(n.ws_row); }
	public static int WINSIZE_COLS(struct_winsize n) { return(n.ws_col); }
	
	/**
	 * A leading 0 makes these Java octal literals, so 0000010 is 8 and 0000100 is 64; each flag is
	 * one bit.
	 */
	public final static int BRKINT=	0000001;	/* input flags */  
	public final static int ICRNL=	0000002;
	public final static int IGNBRK=	0000004;
	public final static int IGNCR=	0000010;
	public final static int IGNPAR=	0000020;
	public final static int INLCR=   0000040;
	public final static int INPCK=	0000100;
	public final static int ISTRIP =	0000200;
	public final static int IXOFF=	0000400;
	public final static int IXON	=0001000;
	public final static int PARMRK=	0002000;
	
	public final static int OPOST=	0000001;			/* output flags */
	public final static int ONLCR=	0000002;
	public final static int ONLRET=	0000004;
	public final static int OCRNL=	0000010;
	public final static int ONOCR=	0000020;
	public final static int TAB3=	0000040;
	
	public final static int CLOCAL=	0000001;			/* control flags */
	public final static int CREAD=0000002;
	/**
	 * CSIZE is octal 30, which is 24 and covers the bits used by CS6 (8), CS7 (16) and CS8 (24),
	 * so c_cflag & CSIZE picks out the character size.
	 */
	public final static int CSIZE=		0000030;
	public final static int CS5=	0000000;
	public final static int CS6=			0000010;
	public final static int CS7=			0000020;
	public final static int CS8=			0000030;
	public final static int CSTOPB=	0000100;
	public final static int HUPCL=	0000200;
	public final static int PARENB=0000400;
	public final static int PARODD=0001000;

	public final static int ECHO=001;
	public final static int ECHOE=002;
	public final static int ECHOK=004;
	public final static int ECHONL=010;
	public final static int ICANON=020;
	public final static int IEXTEN=040;
	public final static int ISIG= 0100;
	public final static int NOFLSH= 0200;
	public final static int TOSTOP=0400; // local flags
	
	/**
	 * Indices into c_cc; 1 to 19 all fit the 20 cells of struct_termios.c_cc.
	 */
	public final static int VDISCARD=1;// control chars
	public final static int VEOL=2;
	public final static int VEOL2=3;
	public final static int VEOF=4;
	public final static int VERASE=5;
	public final static int VINTR=6;
	public final static int VKILL=7;
	public final static int VLNEXT=8;
	public final static int VMIN=9;
	public final static int VQUIT=10;
	public final static int VREPRINT=11;
	public final static int VSTART=12;
	public final static int VSTOP=13;
	public final static int VSUSP=14;
	public final static int VSWTC=15;
	public final static int VTIME=16;
	public final static int VWERASE=17;
	public final static int VDSUSP=18;
	public final static int VCTAB=19;
	
	/**
	 * Speed codes, octal again, so B600 is 8 and B38400 is 15; cfgetospeed returns whatever
	 * c_ospeed holds.
	 */
	public final static int B0=		0000000;
	public final static int B50=	0000001;
	public final static int B75=	0000002;
	public final static int B110=0000003;
	public final static int B134=0000004;
	public final static int B150=0000005;
	public final static int B200=0000006;
	public final static int B300=0000007;
	public final static int B600=0000010;
	public final static int B1200=0000011;
	public final static int B1800=0000012;
	public final static int B2400=0000013;
	public final static int B4800=0000014;
	public final static int B9600=0000015;
	public final static int B19200=0000016;
	public final static int B38400=0000017;           

	/**
	 * Action codes passed on to tty.set_attr by tcsetattr.
	 */
	public final static int TCSANOW=1;
	public final static int TCSADRAIN=2;
	public final static int TCSAFLUSH=3;
	
	public final static int TCIFLUSH=0;
	public final static int TCOFLUSH=1;
	public final static int TCIOFLUSH=2;
	
	public final static int TCOOFF=0;
	public final static int TCOON=1;
	public final static int TCIOFF=2;
	public final static int TCION=3;
	
	/**
	 * Printable chars come back as they are; otherwise only the low byte counts, so 1 becomes ^A,
	 * 0 becomes ^@, 127 becomes ^?, and 200 becomes the digits 200.
	 */
	public static String unctrl(char t) {
		if (curses.isprint(t)) return("" + t);
		int i = ((int)t)&0xff;
		if (i < ' ')
			return("^" + (char)('@'+i));
		else if (i == 127)
			return("^?");
		else
			return("" + i);
	}
	
	
	/**
	 * One static value shared by every caller in the process.
	 */
	public static int errno = 0;
	public static final int EINTR = 4;
	public static final int _IOFBF = 0;
	public static final int _IONBF = 1;
}
