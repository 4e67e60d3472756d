package com.welbenex.ecs.exec;

import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.net.InetAddress;

/**
 * Implements accept from identifier (object name such as screen
 * or user/system function such as TERMINAL-INFO).
 */

public class AcceptSpecial {
		/**
		 * Packs the low 16 bits big-endian into two chars, one byte each; e.g. 1080 gives chars
		 * 0x04 and 0x38. Values above 65535 lose their high bits.
		 */
		private static char[] acucompx2(int value) {
			char[] result = new char[2];
			result[0] = (char)((value >> 8) & 0xFF);
			result[1] = (char)(value & 0xFF);
			return result;
		}
	
		/**
		 * A supplied console answers for itself; otherwise a 34-character record is built from
		 * fixed capabilities and the local screen size.
		 */
		public final static String acceptTerminalInfo(IO console) {
			if (console != null) return console.acceptTerminalInfo();
			
			// Must stay exactly 10 characters so the later fields keep their offsets.
			String terminalName = "default   "; // dummy console name (10 bytes)
			boolean reverse = true;				// reverse video possible
			boolean blink = false;				// blink possible
			boolean underline = true;			// underline possible
			boolean dualIntensity = true;		// dual intensity possible
			boolean columns132 = false;			// 132 columns possible
			boolean color = true;				// color possible
			boolean lineDrawing = false;		// line drawing possible
			int screenLines = 25;				// number of rows of characters on screen or console being used
			int screenColumns = 80;				// number of columns of characters on screen or console being used
			boolean localPrinter = true;		// has local printer for graphical objects
			boolean visibleAttributes = false;	// has monochrome display which uses attributes
			boolean graphicalInterface = true;	// has graphical interface
			// Falls back to a zero size when no display is available.
			Dimension d;
			try {
				d = Toolkit.getDefaultToolkit().getScreenSize();
			} catch (HeadlessException e) {
				d = new Dimension();
			}
			int usableScreenHeight = d.height;	// usable screen height in pixels -- no allowance for toolbars, windows, etc.
			int usableScreenWidth = d.width;	// usable screen width in pixels -- no allowance for toolbars, windows, etc.
			int physicalScreenHeight = d.height;// physical screen height in pixels
			int physicalScreenWidth = d.width;	// physical screen width in pixels
			
			// Field offsets in the trailing comments are part of the record layout; reordering or
			// resizing any append shifts every later field.
			String result = new StringBuffer(34)
				.append(terminalName)									// 0 - 9
				.append(reverse			? 'Y' : 'N')					// 10
				.append(blink			? 'Y' : 'N')					// 11
				.append(underline		? 'Y' : 'N')					// 12
				.append(dualIntensity	? 'Y' : 'N')					// 13
				.append(columns132		? 'Y' : 'N')					// 14
				.append(color			? 'Y' : 'N')					// 15
				.append(lineDrawing		? 'Y' : 'N')					// 16
				.append(format(screenLines, 3))							// 17 - 19
				.append(format(screenColumns, 3))						// 20 - 22
				.append(localPrinter	? 'Y' : 'N')					// 23
				.append(visibleAttributes? 'Y' : 'N')					// 24
				.append(graphicalInterface	? 'Y' : 'N')				// 25
				.append(acucompx2(usableScreenHeight))					// 26 - 27
				.append(acucompx2(usableScreenWidth))					// 28 - 29
				.append(acucompx2(physicalScreenHeight))				// 30 - 31
				.append(acucompx2(physicalScreenWidth))					// 32 - 33
				.toString();
			
			return result;
		}
		
	
		public final static int acceptLines() {
			return 25;
		}
	
		public final static int acceptColumns() {
			return 80;
		}
		
		/**
		 * Builds a 45-character record: OS name 10, user 12, station 12, four capability flags,
		 * three 2-digit version parts, applet flag.
		 */
		public final static String acceptSystemInfo() {
			String OS = RuntimeEnvironment.getGlobalParameter("os.name");
			if (OS == null) OS = "Windows"; // default
			// Padding then cutting gives exactly 10 characters, truncating longer names such as
			// "Windows 10".
			String operatingSystem = (OS + "          ").substring(0, 10);
			// A missing user name pads the text "null" rather than failing.
			String userId = (RuntimeEnvironment.getGlobalParameter("user.name") + "            ").substring(0, 12);
			String stationId = "127000000001"; // dummy station id, replaced by the local IP address when available
			try {
				InetAddress station = InetAddress.getLocalHost();
				// Only the first four address bytes are read; an IPv6 address is cut to its first
				// four bytes.
				byte[] bytes = station.getAddress();
				int h1 = bytes[0] & 0xFF;
				int h2 = bytes[1] & 0xFF;
				int h3 = bytes[2] & 0xFF;
				int h4 = bytes[3] & 0xFF;
				stationId = format(h1, 3) + format(h2, 3) + format(h3, 3) + format(h4, 3);
			} catch (Throwable e) { /* accept defaults above */ }
			String result =
				operatingSystem		// 00 - 09, operating system
				+ userId					// 10 - 21, user id
				+ stationId				// 22 - 33, station id
				+ "YNYY"					// 34 - 37 capabilities:  graphical-interface, digital-signature, y2k-aware(?), y2k-date-support
				+ format(Version.getMajor(), 2)		// 38 - 39, version (major)
				+ format(Version.getMinor(), 2)		// 40 - 41, version (minor)
				+ format(Version.getSubMinor(), 2)	// 42 - 43, version (sub-minor)
				+ (Utilities.isApplet() ? "Y" : "N");	// 44, applet
			return result;
		}
		
		public final static String acceptInputStatus() {
			return "";	// TODO: implement in the same way as accept exception status
		}
	
		public final static String acceptLineNumber(IO console) {
			return "";	// TODO: return last statement executed?
		}
		
		public final static String acceptStandardObject(String objectName) {
			return "";	// TODO: return system-defined screen?
		}

		public final static String acceptWindowHandle() {
			return "";	// TODO: return window handle 
		}

		public final static String acceptExceptionStatus() {
			return "";
		}
	
		public static final String format(int n, int digits) { return Utilities.format(n, digits); }

	
	}
