/*
 * Connects the library to a terminal device or to the process's standard streams, and reaches the
 * native port for terminal attributes and raw I/O. Construction resolves a device name from the
 * TTY or TTYMPE settings, opens Java streams on it (or on System.in and System.out when no name is
 * found), and then opens a native descriptor on the same name. When TTYMPE supplies the device,
 * reads and writes go through the native descriptor; otherwise they use the Java reader and
 * writer. The attribute calls and close depend on that descriptor being open.
 */
package com.welbenex.term.jcurses;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PushbackInputStream;

/**
 * Tty handling thru JavaNative, streams, etc.
 */
public class tty extends filePtr {

	public static final boolean debugMode = false;
	/**
	 * One native port object serves every tty instance.
	 */
	private static jniportio nativePort = new jniportio();

	/**
	 * Native descriptor, -1 until tcopen succeeds; the attribute calls and close check it first.
	 */
	private int fd = -1;

	private OutputStreamWriter osw = null;
	private InputStreamReader isr = null;
	/**
	 * Set only when the device name comes from TTYMPE; it routes read and write through the native
	 * port.
	 */
	private boolean ttympe = false;

	/**
	 * The warning is printed only when TTY, TTYMPE and FID all come back unset.
	 */
	public tty() {
		String s = util.getenv("TTY");
		if (s == null) {
			if ((util.getenv("TTYMPE") == null) && (util.getenv("FID") == null))
				System.out.println("WARNING: TTY environment string not set in jcurses.properties.");
		}
		inittty(s);
	}

	public tty(String s) {
		inittty(s);
	}

	/**
	 * The stream constructors hand their streams to filePtr and open no native descriptor, so the
	 * attribute calls on such an instance return false.
	 */
	public tty(InputStream is) { super(is); }

	public tty(OutputStream os) { super(os); }

	public tty(InputStream is, OutputStream os) { super(is, os); }

	public tty(Object ios) throws IOException { super(ios); }

 	private void inittty(String s) {

		// An empty or missing name falls back to TTYMPE; if that is also unset, ioSet receives
		// nulls and uses the standard streams.
		if (s == null || s.isEmpty()) {
			String si = util.getenv("TTYMPE");
			if (si != null) ttympe = true;
			ioSet(si, si);
		}
		else {
			ioSet(s, s);
		}
	}

	private void tcopen(String s) {
		// A return of -1 means the device could not be opened and becomes a RuntimeException.
		fd = nativePort.open(s);
		if (fd == -1)
			throw new RuntimeException("ERROR: Could not open TTY: " + s);
	}

	private void ioSet(String input, String output) {

		PushbackInputStream is = null;
		OutputStream os = null;
		OutputStream os2 = null;

		// The InputStreamReader wraps either the named device or System.in. Reads outside ttympe
		// mode depend on it.
		if (input==null) {
			is = new PushbackInputStream(System.in);
			isr = new InputStreamReader(is);
		}
		else {
			try{
				is = new PushbackInputStream(new FileInputStream(input));
				isr = new InputStreamReader(is);
			}
			catch (Exception e) {
				throw new RuntimeException("Error: Could not initialize tty '" + input + "' for input.");
			}
		}

		if (output==null) {
			os2 = System.out;
			osw = new OutputStreamWriter(os2);

		}
		else {
			try {
				os = new FileOutputStream(output);
				// When BUFFEREDOUTPUT has any value, device output goes through a 2064-byte
				// buffer.
				if (util.getenv("BUFFEREDOUTPUT") != null) {
					os2 = new BufferedOutputStream(os, 2064);
				}
				else
					os2 = os;
				osw = new OutputStreamWriter(os2);
			}
			catch (Exception e) {
				throw new RuntimeException("Error: Could not initialize tty '" + output + "' for output.");
			}
		}

		// The chosen streams are passed to filePtr before the native open, so they are set even if
		// that open throws.
		setIO(is, os2);

		// The native open uses the output name when there is one, else the input name.
		if ((input != null) || (output != null)) {
			String s;
			if (output != null) s = output;
			else s = input;
			tcopen(s);
		}
	}


	public boolean set_attr(struct_termios t, int action) {

		// Without a native descriptor the call reports failure and passes nothing to the native
		// port.
		if (fd < 0) return false; //no tty file open ...

		int err = 0;
		// Any nonzero result from the native call is reported as false.
		if ((err = nativePort.tcsetattr(fd, action, t)) != 0) { return false; }
		return true;
	}

	public boolean get_attr(struct_termios t){

		if (fd < 0) return false; //no tty file open ...
		if(t==null) return false;

		int err = 0;
		if ((err = nativePort.tcgetattr(fd, t)) != 0) { return false; }
		return true;
	}

	public void write(String str) throws IOException {
		if(ttympe){
			// Native writes send the string's bytes in the platform default encoding.
			byte[] myArray = str.getBytes();
			nativePort.write(fd, myArray, myArray.length);
		}
		else{
			// Exceptions from the writer are reported to the caller as an IOException.
			try{
				// Each write flushes the writer, so text reaches the device at once even when
				// output is buffered.
				osw.write(str, 0, str.length());
		  	osw.flush();
			}
			catch (Exception e) { throw new IOException(e); }
		}
	}

	@Override
	public int read(byte[] b, int offset, int len) throws IOException {
		// rc holds the count from the read call; when it is negative neither copy loop runs and rc
		// is returned as it is.
		int rc = -1;
		if(ttympe){ //use native C ...
			byte[] myArray = new byte[len];
			rc = nativePort.read(fd, myArray, len);
			for (int i = 0; i < rc; i++)
				b[offset+i] = myArray[i];
		}
		else{
	  		char[] myArray;
	  		myArray = new char[len];
	    	rc = isr.read(myArray, 0, len);
	    	// Each character read is narrowed to its low 8 bits before it is stored in b, which
	    	// needs room for offset + rc bytes.
	    	for (int i = 0; i < rc; i++)
	      	b[offset+i] = (byte)myArray[i];
		}
		return rc;
	}

	@Override
	public void close() throws IOException {
		// Instances with no native descriptor close their Java streams through filePtr.
		if ( fd<0){ //no tty file open ...
			super.close();
			return;
		}
		// With a native descriptor, only that descriptor is closed here.
		nativePort.close(fd);
	}

	/**
	 * Prints the termios flag words using the bit masks tested below, one output line per flag
	 * word, followed by the control-character slots 1 to 19.
	 */
	private void visualize(struct_termios t) {

	    System.out.println("jcurses:");
	    int i = t.c_iflag;

	    if ((i & 0x1) != 0) //brkint
	      System.out.print("BRKINT ");
	    if ((i & 0x2) != 0) //icrnl
	      System.out.print("ICRNL ");
	    if ((i & 0x4) != 0) //ignbrk
	      System.out.print("IGNBRK ");
	    if ((i & 0x8) != 0) //igncr
	      System.out.print("IGNCR ");
	    if ((i & 0x10) != 0) //ignpar
	      System.out.print("IGNPAR ");
	    if ((i & 0x20) != 0) //inlcr
	      System.out.print("INLCR ");
	    if ((i & 0x40) != 0) //inpck
	      System.out.print("INPCK ");
	    if ((i & 0x80) != 0) //istrip
	      System.out.print("ISTRIP ");
	    if ((i & 0x100) != 0) //ixoff
	      System.out.print("IXOFF ");
	    if ((i & 0x200) != 0) //ixon
	      System.out.print("IXON ");
	    if ((i & 0x400) != 0) //parmrk
	      System.out.print("PARMRK ");

	    System.out.print("\n");
	    i = t.c_oflag;

	    if ((i & 0x1) != 0) //opost
	      System.out.print("OPOST ");
	    if ((i & 0x2) != 0) //onlcr
	      System.out.print("ONLCR ");
	    if ((i & 0x8) != 0) //ocrnl
	      System.out.print("OCRNL ");
	    if ((i & 0x10) != 0) //onocr
	      System.out.print("ONOCR ");
	    if ((i & 0x20) != 0) //tab3
	      System.out.print("TAB3 ");

	    System.out.print("\n");
	    i = t.c_cflag;

	    if ((i & 0x1) != 0) //clocal
	      System.out.print("CLOCAL ");
	    if ((i & 0x2) != 0) //cread
	      System.out.print("CREAD ");
	    if ((i & 0x18) != 0) //csize
	      System.out.print("CSIZE ");
	    if ((i & 0x0) != 0) //cs5
	      System.out.print("CS5 ");
	    if ((i & 0x8) != 0) //cs6
	      System.out.print("CS6 ");
	    if ((i & 0x10) != 0) //cs7
	      System.out.print("CS7 ");
	    if ((i & 0x18) != 0) //cs8
	      System.out.print("CS8 ");
	    if ((i & 0x40) != 0) //cstopb
	      System.out.print("CSTOPB ");
	    if ((i & 0x80) != 0) //hupcl
	      System.out.print("HUPCL ");
	    if ((i & 0x100) != 0) //parenb
	      System.out.print("PARENB ");
	    if ((i & 0x200) != 0) //parodd
	      System.out.print("PARODD ");

	    System.out.print("\n");
	    i = t.c_lflag;

	    if ((i & 0x1) != 0) //echo
	      System.out.print("ECHO ");
	    if ((i & 0x2) != 0) //echoe
	      System.out.print("ECHOE ");
	    if ((i & 0x4) != 0) //echok
	      System.out.print("ECHOK ");
	    if ((i & 0x8) != 0) //echonl
	      System.out.print("ECHONL ");
	    if ((i & 0x10) != 0) //icanon
	      System.out.print("ICANON ");
	    if ((i & 0x20) != 0) //iexten
	      System.out.print("IEXTEN ");
	    if ((i & 0x40) != 0) //isig
	      System.out.print("ISIG ");
	    if ((i & 0x80) != 0) //noflsh
	      System.out.print("NOFLSH ");
	    if ((i & 0x100) != 0) //tostop
	      System.out.print("TOSTOP ");

	    System.out.print("\n");
	    System.out.println("VDISCARD = " + (int)t.c_cc[1]);
	    System.out.println("VEOL = " + (int)t.c_cc[2]);
	    System.out.println("VEOL2 = " + (int)t.c_cc[3]);
	    System.out.println("VEOF = " + (int)t.c_cc[4]);
	    System.out.println("VERASE = " + (int)t.c_cc[5]);
	    System.out.println("VINTR = " + (int)t.c_cc[6]);
	    System.out.println("VKILL = " + (int)t.c_cc[7]);
	    System.out.println("VLNEXT = " + (int)t.c_cc[8]);
	    System.out.println("VMIN = " + (int)t.c_cc[9]);
	    System.out.println("VQUIT = " + (int)t.c_cc[10]);
	    System.out.println("VREPRINT = " + (int)t.c_cc[11]);
	    System.out.println("VSTART = " + (int)t.c_cc[12]);
	    System.out.println("VSTOP = " + (int)t.c_cc[13]);
	    System.out.println("VSUSP = " + (int)t.c_cc[14]);
	    System.out.println("VSWTC = " + (int)t.c_cc[15]);
	    System.out.println("VTIME = " + (int)t.c_cc[16]);
	    System.out.println("VWERASE = " + (int)t.c_cc[17]);
	    System.out.println("VDSUSP = " + (int)t.c_cc[18]);
	    System.out.println("VCTAB = " + (int)t.c_cc[19]);

		System.out.println("--End of jcurses.");
  }
}
