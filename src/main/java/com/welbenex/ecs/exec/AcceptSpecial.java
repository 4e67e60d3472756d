package com.welbenex.ecs.exec;

import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.net.InetAddress;

/** Centralized handling of the execution time of ACCEPT statements. 
 * 
 *
 */
public class AcceptSpecial {
	/** Store a value as a two-byte COMP-X in two characters, high byte first.
	 * 
	 * @param value
	 * The value to translate.
	 * @return
	 * The resulting characters.
	 */
	private static char[] acucompx2(int value) {
		// Only the low 16 bits survive, e.g. 1080 gives the characters 0x04 and 0x38; values above
		// 65535 wrap.
		char[] result = new char[2];
		result[0] = (char) ((value >> 8) & 0xFF);
		result[1] = (char) (value & 0xFF);
		return result;
	}
	
	/** Accept the terminal information, from the console if one is given or from defaults
	 * and the screen size otherwise.
	 * 
	 * @param console
	 * The console to ask, or null.
	 * @return
	 * The terminal information record.
	 */
	public final static String acceptTerminalInfo(IO console) {
		String result = null;
		
		// A console answer is returned as is; the layout built below applies only without a
		// console.
		if (console != null) 
			result = console.acceptTerminalInfo(); 
		else {
			/* Get this from the console properties or defaults.
			 * 
			 */
			
			String capty = "default   ";
			// These are fixed values; nothing here reads console properties.
			boolean capty_rev = true;
			boolean capty_blk = false;
			boolean capty_und = true;
			boolean capty_dual = true;
			boolean capty_132 = false;
			boolean capty_color = true;
			boolean capty_drw = false;
			int scr_lines = 25;
			int scr_columns = 80;
			boolean localPrint = true;
			boolean vscreenTrans = false;
			boolean gui = true;
			
			// Falls back to a zero size when no display is available.
			Dimension d;
			try {
				d = Toolkit.getDefaultToolkit().getScreenSize();
			} catch (HeadlessException e) {
				d = new Dimension();
			}
			int usrScrHeight = d.height;
			int usrScrWidth = d.width;
			// The user and full screen sizes are both taken from the physical screen size.
			int scrHeight = d.height;
			int scrWidth = d.width;

			/* Compose the result.
			 * 
			 */
			StringBuilder acResult = new StringBuilder(34);
			
			acResult.
				append(capty).
				append(capty_rev ? 'Y' : 'N').
				append(capty_blk ? 'Y' : 'N').
				append(capty_und ? 'Y' : 'N').
				append(capty_dual ? 'Y' : 'N').
				append(capty_132 ? 'Y' : 'N').
				append(capty_color ? 'Y' : 'N').
				append(capty_drw ? 'Y' : 'N').
				append(format(scr_lines, 3)).
				append(format(scr_columns, 3)).
				append(localPrint ? 'Y' : 'N').
				append(vscreenTrans ? 'Y' : 'N').
				append(gui ? 'Y' : 'N').
				append(acucompx2(usrScrHeight)).
				append(acucompx2(usrScrWidth)).
				append(acucompx2(scrHeight)).
				append(acucompx2(scrWidth));
			
			result = acResult.toString();
		}

		return result;
	}

	/** Number of lines.  The implementation here is a static number.
	 * 
	 * @return
	 * The result.  At this point, it can only be 25.
	 */
	public final static int acceptLines() {
		return 25;
	}
	
	/** Number of columns.  The implementation here is a static number.
	 * 
	 * @return
	 * The result.  At this point, it can only be 80.
	 */
	public final static int acceptColumns() {
		int result;
		
		result = 80;
		
		return result;
	}
	
	/** Accept system information.  The initial version of this method will concentrate
	 * on Java system information whereas a mainframe implementation would require
	 * the data to be different.  Therefore, this information should only be used
	 * when FROM SYSTEM-INFORMATION is used.
	 * 
	 * @return
	 * The operating system (10 characters), user id (12), station address (12), product flags,
	 * version numbers and the applet flag.
	 */
	public final static String acceptSystemInfo() {
		String OS = RuntimeEnvironment.getGlobalParameter("os.name");
		if (OS == null)
			OS = "Windows";
		
		// Padding before the cut makes the field exactly 10 characters; longer names are
		// truncated.
		String operatingSystem = (OS + "          ").substring(0, 10);
		 
		// A missing user.name gives the text "null", padded to 12 characters.
		String userId = (RuntimeEnvironment.getGlobalParameter("user.name") + "            ")
				.substring(0, 12);
		
		// Four octets at three digits each give 12 characters, matching the fallback's width.
		String stationId = "127000000001";
		try {
			InetAddress station = InetAddress.getLocalHost();
			// Only the first four bytes are used, so an IPv6 address yields its leading bytes; any
			// failure keeps the fallback.
			byte[] bytes = station.getAddress();
			int h1, h2, h3, h4;
			h1 = bytes[0] & 0xFF;
			h2 = bytes[1] & 0xFF;
			h3 = bytes[2] & 0xFF;
			h4 = bytes[3] & 0xFF;
			stationId = format(h1, 3);
			stationId = stationId + format(h2, 3);
			stationId = stationId + format(h3, 3);
			stationId = stationId + format(h4, 3); 
		} catch (Throwable exc) {
			/* Keep the loopback address as the station id. */
		}
		
		// Totals 45 characters (10 + 12 + 12 + 4 + 2 + 2 + 2 + 1) when each format call returns
		// its requested width.
		String result = 
				operatingSystem + 
				userId +
				stationId + 
				"YNYY" + 
				format(Version.getMajor(), 2) + 
				format(Version.getMinor(), 2) + 
				format(Version.getSubMinor(), 2) + 
				(Utilities.isApplet() ? "Y" : "N");		

		return result;
	}
	
	/** Accept specific input status statement.  At this point, this is always empty.
	 * 
	 * @return
	 * The status.
	 */
	public final static String acceptInputStatus() {
		return "";
	}
	
	/** Accept a line number from the screen for the ACCEPT LINE NUMBER support.  This
	 * is used for a terminal such as a 3279.  At this point, this is always empty.
	 * 
	 * @param console
	 * The console to use for communication.
	 * @return
	 * The line number.
	 */
	public final static String acceptLineNumber(IO console) {
		return "";
	}
	
	/** Accept a standard object.  This is user interface where standard objects
	 * can have custom prompts puched to the screen.  At this point, this is always empty.
	 * 
	 * @param objectName
	 * The name of the object.
	 * @return
	 * The data.
	 */
	public final static String acceptStandardObject(String objectName) {
		return "";
	}
	
	/** Accept the window handle returned by the GUI.
	 * 
	 * @return
	 * The handle; at this point always empty.
	 */
	public final static String acceptWindowHandle() {
		return "";
	}
	
	/** Accept the status information from the exception processor.
	 * 
	 * @return
	 * The status; at this point always empty.
	 */
	public final static String acceptExceptionStatus() {
		return "";
	}	
	
	/** This exists to support the centralization of the handling of special formats
	 * for items such as ACCEPT.  Outside of that function, this should not be needed and 
	 * other users should be directed to the formatting functions elsewhere.
	 * 
	 * @param n
	 * The value to format.
	 * @param digits
	 * The number of digits to use.
	 * @return
	 * The resulting string.
	 */
	public final static String format(int n, int digits) {
		return Utilities.format(n, digits);
	}		
}
