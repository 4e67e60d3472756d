/*
 * Bridges script-level print calls to the active printer. Each nested class implements callGiving
 * for one named call: it reads positional arguments from a parameterList and turns coordinates and
 * sizes into device values with unitsX/unitsY. It then forwards them to the IGenericPrinter that
 * PrinterControl returns. Most calls return a Numeric status, 0 for success and -1 for a null or
 * unusable argument list; query calls also write answers back into the argument list. The static
 * defaults for mode, alignment and units are shared by every call. OPEN reads the dialog and
 * raw-mode flags at the moment it runs, so ENABLEDIALOG, DISABLEDIALOG and SETRAWMODE take effect
 * only if called before it.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IGenericPrinter;
import com.welbenex.ecs.exec.ColorProvider;
import com.welbenex.ecs.exec.Handle;
import com.welbenex.ecs.exec.MediaImage;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.parameterList;
import com.welbenex.ecs.print.PrinterControl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;

public class P
{
	/**
	 * Shared default for mode(): false treats coordinates as absolute, true adds them to the
	 * current position. Only SETDEFAULTMODE changes it, and the change affects every later drawing
	 * call.
	 */
	public static boolean defaultMode = false;
	/**
	 * Shared default for alignment(), used when the alignment argument is null, blank or
	 * unrecognised; false gives the same result as a value starting with 't'.
	 */
	public static boolean defaultAlignment = false;
	/**
	 * Units passed to the printer's scale lookups whenever a call gives no units; it starts as
	 * null and SETDEFAULTUNITS sets it to a single character.
	 */
	public static String defaultUnits;
	
	/**
	 * Every call re-fetches the printer through PrinterControl, so a change of handle or a newly
	 * opened printer applies to the next call without any cached reference.
	 */
	public static IGenericPrinter getPrinter()
	{
		return PrinterControl.getPrinter();
	}

	/**
	 * Fetches a printer by number instead of the one PrinterControl currently selects.
	 */
	public static IGenericPrinter getPrinter(int thePrinter)
	{
		return PrinterControl.getPrinter(thePrinter);
	}
	
	/**
	 * Without an opacity argument the colour is fully opaque, because 100 percent becomes a factor
	 * of 1.0 below.
	 */
	public static Color getColor(String theColorName)
	{
		return getColor(theColorName,100.0);
	}

	public static Color getColor(String theColorName,double theColorOpacity)
	{
		if (theColorName == null)
			return null;
		// Callers give opacity as a percentage, and ColorProvider receives a fraction; for example
		// 50 becomes 0.5 and 100 becomes 1.0.
		theColorOpacity = theColorOpacity / 100.0;
		Color color = ColorProvider.getColor(theColorName,theColorOpacity);
		// A name that ColorProvider cannot resolve falls back to black; only a null name yields a
		// null colour.
		if (color == null)
			color = Color.black;
		return color;
	}

	/**
	 * Multiplies by the printer's X scale for the units and truncates toward zero; for example,
	 * with a scale of 300, 2.5 gives 750 and 0.001 gives 0.
	 */
	public static int unitsX(double theScalar,String theUnits)
	{
		if (theUnits == null)
			theUnits = defaultUnits;
		return (int)(theScalar * getPrinter().getScaleX(theUnits));
	}

	/**
	 * Inverse of unitsX for reporting positions back: the device value is divided by the X scale,
	 * so 750 at a scale of 300 gives 2.5. The result keeps its fraction, and any exception from
	 * fetching the printer or the scale yields 0.0.
	 */
	public static double unitsByX(double theScalar,String theUnits)
	{
		try
		{
			if (theUnits == null)
				theUnits = defaultUnits;
			return (theScalar / getPrinter().getScaleX(theUnits));
		}
		catch (Exception e)
		{}
		return 0.0;
	}

	/**
	 * Same as unitsX but with the printer's Y scale, because the two axes can scale differently.
	 */
	public static int unitsY(double theScalar,String theUnits)
	{
		if (theUnits == null)
			theUnits = defaultUnits;
		return (int)(theScalar * getPrinter().getScaleY(theUnits));
	}

	/**
	 * Y-axis counterpart of unitsByX; any exception again yields 0.0.
	 */
	public static double unitsByY(double theScalar,String theUnits)
	{
		try
		{
			if (theUnits == null)
				theUnits = defaultUnits;
			return (theScalar / getPrinter().getScaleY(theUnits));
		}
		catch (Exception e)
		{}
		return 0.0;
	}

	/**
	 * Returns the value it was given rather than reading the position back from the printer.
	 */
	public static double setXpos(double theParam)
	{
		getPrinter().setPositionX(theParam);
		return theParam;
	}

	public static double setYpos(double theParam)
	{
		getPrinter().setPositionY(theParam);
		return theParam;
	}

	/**
	 * The printer holds the current position; the helpers here keep no copy of their own.
	 */
	public static double getXpos()
	{
		return getPrinter().getPositionX();
	}

	public static double getYpos()
	{
		return getPrinter().getPositionY();
	}

	/**
	 * Only the first non-blank character counts, in either case: 't' gives false and 'b' gives
	 * true, so "  Bottom" gives true. Null, blank or any other first letter returns
	 * defaultAlignment.
	 */
	public static boolean alignment(String param)
	{
		if (param == null)
			return defaultAlignment;
		param = param.trim();
		if (param.length() > 0)
		{
			switch(param.charAt(0))
			{
				case 't':
				case 'T':
					return false;
				case 'b':
				case 'B':
					return true;
				default:
					return defaultAlignment;
			}
		}
		return defaultAlignment;
	}

	/**
	 * Decides whether coordinates are offsets. A first character of 'r' gives true, so callers add
	 * the starting position; 'a' gives false. Anything else, including null or blank, returns
	 * defaultMode; for example "rel" gives true.
	 */
	public static boolean mode(String param)
	{
		if (param == null)
			return defaultMode;
		param = param.trim();
		if (param.length() > 0)
		{
			switch(param.charAt(0))
			{
				case 'A':
				case 'a':
					return false;
				case 'R':
				case 'r':
					return true;
				default:
					return defaultMode;
			}
		}
		return defaultMode;
	}

	/**
	 * Answers printer-information queries given as name/value pairs: the name at each even index
	 * is asked of the printer, and the answer is written into the slot that follows it.
	 */
	public static class GETPRINTERINFO extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			if (param == null)
				return new Numeric(-1);
			
			String name = null;
			boolean recognized = false;
			String result = null;
			
			if (param.size() > 1)
			{
				int count = param.size();
				// Steps by two, so slot 0 holds a name and slot 1 its answer, slot 2 the next
				// name, and so on.
				for (int i=0;i<count;i+=2)
				{
					name = null;
					if (!param.isOmitted(i))
						name = param.getDisplayString(i);
					recognized = false;
					result = null;
					if (name != null)
					{
						// Names are trimmed and upper-cased before the lookup, so "  model" and
						// "MODEL" ask the same question.
						name = name.trim().toUpperCase();
						result = getPrinter().getPrinterInfo(name);
						if (result != null)
							recognized = true;
					}
					// A name counts as recognised only when the printer returns a non-null answer;
					// an omitted or unanswered name gets "UNKNOWN" in its answer slot.
					if (recognized)
					{
						if (result == null)
							param.setParameter(i+1,"N/A");
						else
							param.setParameter(i+1,result);
					}
					else
						param.setParameter(i+1,"UNKNOWN");
				}
			}
			return new Numeric(0);
		}
	}

	/**
	 * Needs a non-null argument list only to report success; the arguments themselves are not
	 * read.
	 */
	public static class CLEARDIALOG extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			if (param == null)
				return new Numeric(-1);
			getPrinter().clearDialog();
			return new Numeric(0);
		}
	}

	public static class DISPLAYDIALOG extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			if (param == null)
				return new Numeric(-1);
			try
			{
				// 0 when the dialog was confirmed, 1 otherwise, 2 on failure
				return new Numeric(getPrinter().displayDialog() ? 0 : 1);
			}
			catch (Throwable throwable)
			{
				// Catches Throwable, not just Exception, so errors raised while the dialog is
				// shown also map to status 2.
				return new Numeric(2);
			}
		}
	}

	/**
	 * Sets the dialog flag that OPEN passes to openPrinter, so it must be called before OPEN. A
	 * null argument list enables the dialog.
	 */
	public static class ENABLEDIALOG extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			if (param != null)
				PrinterControl.setPrinterDialogEnabled(param.getBoolean(0));
			else
				PrinterControl.setPrinterDialogEnabled(true);
			return new Numeric(0);
		}
	}

	/**
	 * Stores the negation of the argument, so a false argument enables the dialog; a null argument
	 * list disables it.
	 */
	public static class DISABLEDIALOG extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			if (param != null)
				PrinterControl.setPrinterDialogEnabled(!param.getBoolean(0));
			else
				PrinterControl.setPrinterDialogEnabled(false);
			return new Numeric(0);
		}
	}

	/**
	 * The driver name is trimmed before it is stored; a null argument list stores null.
	 */
	public static class SETDRIVER extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			if (param != null)
			{
				String driverName = param.getDisplayString(0);
				if (driverName != null)
					driverName = driverName.trim();
				PrinterControl.setDefaultDriverName(driverName);
			}
			else
				PrinterControl.setDefaultDriverName(null);
			return new Numeric(0);
		}
	}

	/**
	 * The thickness is converted with the X scale and the converted device value is returned; for
	 * example 0.5 at a scale of 300 sets and returns 150.
	 */
	public static class CONNECTORTHICKNESS extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			if (param == null)
				return new Numeric(-1);
			
			int count = param.size();
			// A missing or omitted thickness returns -1 without touching the printer.
			if (count < 1 || param.isOmitted(0))
				return new Numeric(-1);
			String units = null;
			if (count >= 2 && !param.isOmitted(1))
				units = param.getString(1);
			
			int value = unitsX(param.getDouble(0),units);
			getPrinter().setConnectorThickness(value);
			return new Numeric(value);
		}
	}

	/**
	 * Draws a grid of connector marks starting at a position. Direction letters from slot 2 and
	 * style letters from slot 4 build a bit mask, and slots 5 to 8 give repeat counts and spacing.
	 */
	public static class CONNECTOR extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			if (param == null)
				return new Numeric(-1);
			
				// Omitted coordinates keep the current position, which is not converted because it
				// is already in device values.
				double x = getXpos();
				double y = getYpos();
				int count = param.size();
				String units = null;
				if (count >= 4 && !param.isOmitted(3))
					units = param.getString(3);
				// Units chain: slot 3 applies to the position, slot 9 to horizontal spacing
				// (defaulting to slot 3), and slot 10 to vertical spacing (defaulting to slot 9).
				String xunits = units;
				if (count >= 10 && !param.isOmitted(9))
					xunits = param.getString(9);
				String yunits = xunits;
				if (count >= 11 && !param.isOmitted(10))
					yunits = param.getString(10);
				if (count >= 1 && !param.isOmitted(0))
					x = unitsX(param.getDouble(0),units);
				if (count >= 2 && !param.isOmitted(1))
					y = unitsY(param.getDouble(1),units);
				// An omitted or null direction argument acts as "A", which turns on all four
				// direction bits below.
				String type = "A";
				if (count >= 3 && !param.isOmitted(2))
					type = param.getString(2);
				if (type == null)
					type = "A";
				// direction bits: 1 = left, 2 = right, 4 = up, 8 = down
				int mode = 0;
				// Letters are matched case-insensitively and OR-ed together: "lu" gives 1|4 = 5,
				// "H" or "-" gives 3, "V" or "|" gives 12, and any "A" or "+" gives 15.
				type = type.toUpperCase();
				if (type.indexOf('L') >= 0)
					mode |= 1;
				if (type.indexOf('R') >= 0)
					mode |= 2;
				if (type.indexOf('U') >= 0)
					mode |= 4;
				if (type.indexOf('D') >= 0)
					mode |= 8;
				if (type.indexOf('A') >= 0)
					mode |= 0xf;
				if (type.indexOf('H') >= 0)
					mode |= 3;
				if (type.indexOf('V') >= 0)
					mode |= 0xc;
				if (type.indexOf('|') >= 0)
					mode |= 0xc;
				if (type.indexOf('-') >= 0)
					mode |= 3;
				if (type.indexOf('+') >= 0)
					mode |= 0xf;
				// style bits above the direction bits
				type = null;
				// Style letters from slot 4: 'S' or '1' sets 0x20, 'D' or '2' sets 0x40, 'T' sets
				// both (0x60), 'R' sets 0x80 and 'H' sets 0x10.
				if (count >= 5 && !param.isOmitted(4))
					type = param.getString(4);
				if (type != null)
				{
					type = type.toUpperCase();
					if (type.indexOf('S') >= 0)
						mode |= 0x20;
					if (type.indexOf('1') >= 0)
						mode |= 0x20;
					if (type.indexOf('D') >= 0)
						mode |= 0x40;
					if (type.indexOf('2') >= 0)
						mode |= 0x40;
					if (type.indexOf('T') >= 0)
						mode |= 0x60;
					if (type.indexOf('R') >= 0)
						mode |= 0x80;
					if (type.indexOf('H') >= 0)
						mode |= 0x10;
				}
				// Guarantees a style bit. If none of 0x20, 0x40 or 0x80 is set, 0x20 is added;
				// 0x10 alone does not count, so style "H" ends up as 0x30.
				if ((mode & 0xe0) == 0)
					mode |= 0x20;
				int repeatH = 1;
				int repeatV = 1;
				// Default spacing is one unit on each axis in the spacing units, converted to
				// device values.
				double spaceH = unitsX(1.0,xunits);
				double spaceV = unitsY(1.0,yunits);
				if (count >= 6 && !param.isOmitted(5))
					repeatH = param.getInt(5);
				if (count >= 7 && !param.isOmitted(6))
					repeatV = param.getInt(6);
				if (count >= 8 && !param.isOmitted(7))
					spaceH = unitsX(param.getDouble(7),xunits);
				if (count >= 9 && !param.isOmitted(8))
					spaceV = unitsY(param.getDouble(8),yunits);
				int effectiveMode = 0;
				int xpos = (int)x;
				int ypos = (int)y;
				// Counts below 1 are raised to 1, so zero or negative repeats still draw a single
				// mark.
				if (repeatH < 1)
					repeatH = 1;
				if (repeatV < 1)
					repeatV = 1;
				// Columns form the outer loop and rows the inner one; ypos restarts at the base
				// row for each column, and each step adds the spacing truncated to an int.
				for (int rh=0;rh<repeatH;++rh)
				{
					ypos = (int)y;
					for (int rv=0;rv<repeatV;++rv)
					{
						// join with the neighbouring repetitions
						effectiveMode = mode;
						// For example, with three columns, one row and base mode 0x20, the marks
						// get 0x22, 0x23 and 0x21. The first mark links only to its right, the
						// middle one to both sides, and the last only to its left.
						if (rh < repeatH - 1)
							effectiveMode |= 2;
						if (rh > 0)
							effectiveMode |= 1;
						if (rv < repeatV - 1)
							effectiveMode |= 8;
						if (rv > 0)
							effectiveMode |= 4;
						getPrinter().setConnector(xpos,ypos,effectiveMode);
						ypos += (int)spaceV;
					}
					xpos += (int)spaceH;
				}
			return new Numeric(0);
		}
	}

	/**
	 * Reads printer dialog settings as name/value pairs, in the same way as GETPRINTERINFO but
	 * through getDialog.
	 */
	public static class GETDIALOG extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			if (param == null)
				return new Numeric(-1);
			
			String name = null;
			boolean recognized = false;
			String result = null;
			
			if (param.size() > 1)
			{
				int count = param.size();
				for (int i=0;i<count;i+=2)
				{
					name = null;
					if (!param.isOmitted(i))
						name = param.getDisplayString(i);
					recognized = false;
					result = null;
					if (name != null)
					{
						name = name.trim().toUpperCase();
						result = getPrinter().getDialog(name);
						if (result != null)
							recognized = true;
					}
					if (recognized)
					{
						if (result == null)
							param.setParameter(i+1,"N/A");
						else
							param.setParameter(i+1,result);
					}
					else
						param.setParameter(i+1,"UNKNOWN");
				}
			}
			return new Numeric(0);
		}
	}

	/**
	 * Writes dialog settings from name/value pairs. The name is trimmed and upper-cased; the value
	 * is passed as given.
	 */
	public static class SETDIALOG extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			if (param == null)
				return new Numeric(-1);
			
			String name = null;
			
			if (param.size() > 1)
			{
				int count = param.size();
				for (int i=0;i<count;i+=2)
				{
					name = null;
					if (!param.isOmitted(i))
						name = param.getDisplayString(i);
					if (name != null)
					{
						name = name.trim().toUpperCase();
						// A trailing name with no value slot after it is skipped rather than set.
						if (count >= i+2)
							getPrinter().setDialog(name,param.getString(i+1));
					}
				}
			}
			return new Numeric(0);
		}
	}

	/**
	 * A null or empty argument list turns escape sequences on; an omitted first argument leaves
	 * the setting unchanged.
	 */
	public static class ENABLEESCAPESEQUENCES extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			if (param != null && param.size() >= 1)
			{
				if (!param.isOmitted(0))
					getPrinter().setEscapeSequences(param.getBoolean(0));
			}
			else
				getPrinter().setEscapeSequences(true);
			return new Numeric(0);
		}
	}

	/**
	 * Reads device capabilities as name/value pairs, in the same way as GETPRINTERINFO but through
	 * getDeviceCapability.
	 */
	public static class GETDEVICECAPABILITIES extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			if (param == null)
				return new Numeric(-1);
			
			String name = null;
			boolean recognized = false;
			String result = null;
			
			if (param.size() > 1)
			{
				int count = param.size();
				for (int i=0;i<count;i+=2)
				{
					name = null;
					if (!param.isOmitted(i))
						name = param.getDisplayString(i);
					recognized = false;
					result = null;
					if (name != null)
					{
						name = name.trim().toUpperCase();
						result = getPrinter().getDeviceCapability(name);
						if (result != null)
							recognized = true;
					}
					if (recognized)
					{
						if (result == null)
							param.setParameter(i+1,"N/A");
						else
							param.setParameter(i+1,result);
					}
					else
						param.setParameter(i+1,"UNKNOWN");
				}
			}
			return new Numeric(0);
		}
	}

	/**
	 * Stores the negated argument, so a true argument turns escape sequences off; a null or empty
	 * list turns them off, and an omitted argument changes nothing.
	 */
	public static class DISABLEESCAPESEQUENCES extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			if (param != null && param.size() >= 1)
			{
				if (!param.isOmitted(0))
					getPrinter().setEscapeSequences(!param.getBoolean(0));
			}
			else
				getPrinter().setEscapeSequences(false);
			return new Numeric(0);
		}
	}

	/**
	 * Colour name in slot 0 and opacity percentage in slot 1. An omitted name passes a null colour
	 * to setShadeColor; an unknown name passes black.
	 */
	public static class SETBOXSHADE extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			if (param == null || param.size() < 1)
				return new Numeric(-1);
			
			String colorName = null;
			if (!param.isOmitted(0))
				colorName = param.getString(0);
			Color color = null;
			if (param.size() >= 2 && !param.isOmitted(1))
				color = getColor(colorName,param.getDouble(1));
			else
				color = getColor(colorName);
			
			getPrinter().setShadeColor(color);
			
			return new Numeric(0);
		}
	}
	
	/**
	 * Needs at least three slots even if some are omitted. Style defaults to 0 and width to 1.0;
	 * the width is passed without unit conversion.
	 */
	public static class SETPEN extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			if (param == null || param.size() < 3)
				return new Numeric(-1);
			
			int penStyle = 0;
			double penWidth = 1.0;
			if (!param.isOmitted(0))
				penStyle = param.getInt(0);
			if (!param.isOmitted(1))
				penWidth = param.getDouble(1);
			String colorName = null;
			if (!param.isOmitted(2))
				colorName = param.getString(2);
			Color color = null;
			if (param.size() >= 4 && !param.isOmitted(3))
				color = getColor(colorName,param.getDouble(3));
			else
				color = getColor(colorName);
			getPrinter().setPen(penStyle,penWidth,color);
			
			return new Numeric(0);
		}
	}
	
	/**
	 * Slots: x, y, mode and units for the corner in 0 to 3; width and height in 4 and 5 with their
	 * units in 6; shade in 7. Slots 8 and 9 choose between embossing and arc angles.
	 */
	public static class DRAWBOX extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			if (param == null)
				return new Numeric(-1);
			
				int count = param.size();
				double x = getXpos();
				double y = getYpos();
				double oldX = x;
				double oldY = y;
				String units = null;
				if (count >= 4 && !param.isOmitted(3))
					units = param.getString(3);
				if (count >= 1 && !param.isOmitted(0))
					x = unitsX(param.getDouble(0),units);
				if (count >= 2 && !param.isOmitted(1))
					y = unitsY(param.getDouble(1),units);
				// In relative mode the offsets are added to the position read on entry, not to the
				// converted coordinates of any earlier call.
				boolean addResults = defaultMode;
				if (count >= 3 && !param.isOmitted(2))
					addResults = mode(param.getString(2));
				double xx = -1.0;
				double yy = -1.0;
				if (count >= 5 && !param.isOmitted(4))
					xx = param.getDouble(4);
				if (count >= 6 && !param.isOmitted(5))
					yy = param.getDouble(5);
				
				units = null;
				if (count >= 7 && !param.isOmitted(6))
					units = param.getString(6);
				// Width and height are converted even when they keep their -1 default. They use
				// the units from slot 6, which are separate from the position units in slot 3.
				xx = unitsX(xx,units);
				yy = unitsY(yy,units);
				boolean shade = false;
				if (count >= 8 && !param.isOmitted(7))
					shade = param.getBoolean(7);
				
				if (addResults)
				{
					x += oldX;
					y += oldY;
				}
				
				int mode = 0;
				int startAngle = -1;
				int endAngle = -1;
				boolean raised = false;
				boolean embossed = false;
				// Chooses the drawBox variant. With ten or more slots and both angles present,
				// mode 2 passes the angles. With exactly nine slots and slot 8 present, mode 1
				// embosses with slot 8 as the raised flag. Otherwise mode 0 draws a plain box, and
				// with ten slots a single angle is ignored.
				if (count >= 9)
				{
					if (count >= 10)
					{
						if (!param.isOmitted(8) && !param.isOmitted(9))
						{
							mode = 2;
							startAngle = param.getInt(8);
							endAngle = param.getInt(9);
						}
					}
					else
					{
						if (!param.isOmitted(8))
						{
							mode = 1;
							raised = param.getBoolean(8);
							embossed = true;
						}
					}
				}
				
				// Modes 0 and 1 share one call; in mode 0 embossed and raised both stay false.
				switch(mode)
				{
					case 0:
					case 1:
						getPrinter().drawBox(x,y,xx,yy,shade,embossed,raised);
						break;
					case 2:
						getPrinter().drawBox(x,y,xx,yy,shade,startAngle,endAngle);
						break;
				}
			return new Numeric(0);
		}
	}
	
	/**
	 * Slots: image name 0, x 1, y 2, mode 3, position units 4, width 5, height 6 and size units 7.
	 */
	public static class DRAWBITMAP extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			if (param == null)
				return new Numeric(-1);
			
			String name = null;
			Image image = null;
					
			int count = param.size();
			if (count >= 1 && !param.isOmitted(0))
				name = param.getString(0);
			if (name != null)
				name = name.trim();
			double x = getXpos();
			double y = getYpos();

			double oldX = x;
			double oldY = y;
			String units = null;
			if (count >= 5 && !param.isOmitted(4))
				units = param.getString(4);
			if (count >= 2 && !param.isOmitted(1))
				x = unitsX(param.getDouble(1),units);
			if (count >= 3 && !param.isOmitted(2))
				y = unitsY(param.getDouble(2),units);
			
			double xx = -1.0;
			double yy = -1.0;
			if (count >= 6 && !param.isOmitted(5))
				xx = param.getDouble(5);
			if (count >= 7 && !param.isOmitted(6))
				yy = param.getDouble(6);
			units = null;
			if (count >= 8 && !param.isOmitted(7))
				units = param.getString(7);
			
			// Only non-negative sizes are converted, so the -1 default reaches draw unchanged.
			if (xx >= 0.0)
				xx = unitsX(xx,units);
			if (yy >= 0.0)
				yy = unitsY(yy,units);
			
			boolean addResults = defaultMode;
			if (count >= 4 && !param.isOmitted(3))
				addResults = mode(param.getString(3));
			if (addResults)
			{
				x += oldX;
				y += oldY;
			}
			
			// The image is looked up by its trimmed name together with the printer's component;
			// the name is null when slot 0 is missing or omitted.
			image = MediaImage.getImage(name,getPrinter().getComponent());
			getPrinter().draw(image,x,y,xx,yy);
			
			return new Numeric(0);
		}
	}
	
	/**
	 * Uses the same argument layout as DRAWBOX. Angles in slots 8 and 9 switch to drawArc, but
	 * only when at least ten slots exist and both angles are present.
	 */
	public static class DRAWOVAL extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			if (param == null)
				return new Numeric(-1);
			
				int count = param.size();
				double x = getXpos();
				double y = getYpos();
				double oldX = x;
				double oldY = y;
				String units = null;
				if (count >= 4 && !param.isOmitted(3))
					units = param.getString(3);
				if (count >= 1 && !param.isOmitted(0))
					x = unitsX(param.getDouble(0),units);
				if (count >= 2 && !param.isOmitted(1))
					y = unitsY(param.getDouble(1),units);
				boolean addResults = defaultMode;
				if (count >= 3 && !param.isOmitted(2))
					addResults = mode(param.getString(2));
				double xx = -1.0;
				double yy = -1.0;
				if (count >= 5 && !param.isOmitted(4))
					xx = param.getDouble(4);
				if (count >= 6 && !param.isOmitted(5))
					yy = param.getDouble(5);
				
				units = null;
				if (count >= 7 && !param.isOmitted(6))
					units = param.getString(6);
				xx = unitsX(xx,units);
				yy = unitsY(yy,units);
				boolean shade = false;
				if (count >= 8 && !param.isOmitted(7))
					shade = param.getBoolean(7);
				
				if (addResults)
				{
					x += oldX;
					y += oldY;
				}
				
				int mode = 0;
				int startAngle = -1;
				int endAngle = -1;
				if (count >= 10)
				{
					if (!param.isOmitted(8) && !param.isOmitted(9))
					{
						mode = 2;
						startAngle = param.getInt(8);
						endAngle = param.getInt(9);
					}
				}
				
				if (mode == 2)
					getPrinter().drawArc(x,y,xx,yy,shade,startAngle,endAngle);
				else
					getPrinter().drawOval(x,y,xx,yy,shade);
			return new Numeric(0);
		}
	}
	
	/**
	 * Start point in slots 0 to 3 (x, y, mode, units) and end point in slots 4 to 7 (x, y, mode,
	 * units); each end has its own mode and units.
	 */
	public static class DRAWLINE extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			if (param == null)
				return new Numeric(-1);
			
				int count = param.size();
				double x = getXpos();
				double y = getYpos();
				double oldX = x;
				double oldY = y;
				String units = null;
				if (count >= 4 && !param.isOmitted(3))
					units = param.getString(3);
				if (count >= 1 && !param.isOmitted(0))
					x = unitsX(param.getDouble(0),units);
				if (count >= 2 && !param.isOmitted(1))
					y = unitsY(param.getDouble(1),units);
				boolean addResults = defaultMode;
				if (count >= 3 && !param.isOmitted(2))
					addResults = mode(param.getString(2));
				// The start point is made relative before the end point copies it, so omitted end
				// coordinates take the adjusted start.
				if (addResults)
				{
					x += oldX;
					y += oldY;
				}
				
				// the end point defaults to the start point
				double xx = x;
				double yy = y;

				units = null;
				if (count >= 8 && !param.isOmitted(7))
					units = param.getString(7);
				if (count >= 5 && !param.isOmitted(4))
					xx = unitsX(param.getDouble(4),units);
				if (count >= 6 && !param.isOmitted(5))
					yy = unitsY(param.getDouble(5),units);

				// The end point's mode is read separately, and its offsets are added to the
				// position read on entry rather than to the start point. For example, with
				// position (100,100) and a scale of 1, a start of 10,10 "R" gives (110,110), and
				// an end of 50,0 "R" gives (150,100).
				addResults = defaultMode;
				if (count >= 7 && !param.isOmitted(6))
					addResults = mode(param.getString(6));
				
				if (addResults)
				{
					xx += oldX;
					yy += oldY;
				}
				getPrinter().drawLine(x,y,xx,yy);
			return new Numeric(0);
		}
	}
	
	/**
	 * Writes the current position into slots 0 and 1, converted into the units from slot 3; slot 2
	 * is not read. For example, a device X of 600 at a scale of 300 reports 2.0.
	 */
	public static class GETPOSITION extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			if (param == null)
				return new Numeric(-1);
			
			String units = null;
			if (param.size() >= 4 && !param.isOmitted(3))
				units = param.getString(3);
			double xx = unitsByX(getPrinter().getPositionX(),units);
			double yy = unitsByY(getPrinter().getPositionY(),units);
			if (param.size() >= 1)
				param.set(0,xx);
			if (param.size() >= 2)
				param.set(1,yy);
			return new Numeric(0);
		}
	}
	
	/**
	 * Uses the same x, y, mode and units layout as MOVETO, but passes the point to drawLineTo.
	 */
	public static class LINETO extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			if (param == null)
				return new Numeric(-1);
			
				int count = param.size();
				double x = getXpos();
				double y = getYpos();
				double oldX = x;
				double oldY = y;
				String units = null;
				if (count >= 4 && !param.isOmitted(3))
					units = param.getString(3);
				if (count >= 1 && !param.isOmitted(0))
					x = unitsX(param.getDouble(0),units);
				if (count >= 2 && !param.isOmitted(1))
					y = unitsY(param.getDouble(1),units);
				boolean addResults = defaultMode;
				if (count >= 3 && !param.isOmitted(2))
					addResults = mode(param.getString(2));
				if (addResults)
				{
					x += oldX;
					y += oldY;
				}
				getPrinter().drawLineTo(x,y);
			return new Numeric(0);
		}
	}
	
	/**
	 * Resolves the point like LINETO and passes it to drawLineFrom.
	 */
	public static class MOVETO extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			if (param == null)
				return new Numeric(-1);
			
				int count = param.size();
				double x = getXpos();
				double y = getYpos();
				double oldX = x;
				double oldY = y;
				String units = null;
				if (count >= 4 && !param.isOmitted(3))
					units = param.getString(3);
				if (count >= 1 && !param.isOmitted(0))
					x = unitsX(param.getDouble(0),units);
				if (count >= 2 && !param.isOmitted(1))
					y = unitsY(param.getDouble(1),units);
				boolean addResults = defaultMode;
				if (count >= 3 && !param.isOmitted(2))
					addResults = mode(param.getString(2));
				if (addResults)
				{
					x += oldX;
					y += oldY;
				}
				getPrinter().drawLineFrom(x,y);
			return new Numeric(0);
		}
	}

	/**
	 * Splits the open argument into a driver name and a remaining name, then asks PrinterControl
	 * to open the printer with the current dialog and raw-mode flags.
	 */
	public static class OPEN extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			String driverName = null;
			String originalDriverName = null;
			
			try
			{
				if (param != null && param.size() >= 1)
				{
					if (!param.isOmitted(0))
						driverName = param.getString(0);
				}
				// An omitted argument becomes an empty string so that parsing can go ahead.
				// Without a marker, driverName ends up null and the untrimmed argument is kept as
				// the remaining name.
				if (driverName == null)
					driverName = "";
				originalDriverName = driverName;
				String upperDriverName = null;
				int i = 0;
			
				// "DRIVER=" or "DEVICE=" splits the name into a file name and a driver name
				driverName = driverName.trim();
				upperDriverName = driverName.toUpperCase();
				// "DRIVER=" is searched first, and "DEVICE=" only when it is absent; both markers
				// are seven characters long, hence the i+7 below.
				i = upperDriverName.indexOf("DRIVER=");
				if (i < 0)
					i = upperDriverName.indexOf("DEVICE=");
				// For example, "report.txt DRIVER=lp/extra" keeps "report.txt " (the text before
				// the marker) and leaves "lp/extra". The '/' split then makes the remaining name
				// "report.txt extra" and the driver "lp".
				if (i >= 0)
				{
					if (i > 0)
						originalDriverName = driverName.substring(0,i);
					else
						originalDriverName = "";
					driverName = driverName.substring(i+7);
					// Separators are tried in the order '/', ':', ';'. Only the first kind found
					// splits the text; a later kind stays part of the driver name.
					int y = driverName.indexOf('/');
					if (y >= 0)
					{
						try
						{
							originalDriverName += driverName.substring(y+1);
						}
						catch (Exception e)
						{}
						driverName = driverName.substring(0,y);
					}
					else
					{
						y = driverName.indexOf(':');
						if (y >= 0)
						{
							try
							{
								originalDriverName += driverName.substring(y+1);
							}
							catch (Exception e)
							{}
							driverName = driverName.substring(0,y);
						}
						else
						{
							y = driverName.indexOf(';');
							if (y >= 0)
							{
								try
								{
									originalDriverName += driverName.substring(y+1);
								}
								catch (Exception e)
								{}
								driverName = driverName.substring(0,y);
							}
						}
					}
				}
				else
					driverName = null;
			}
			catch (Exception e)
			{
			}

			// Any exception during parsing is swallowed, so openPrinter still runs with whatever
			// values were reached. The result is 0 when it reports success and -1 otherwise.
			if (PrinterControl.openPrinter(PrinterControl.isPrinterDialogEnabled(),PrinterControl.isPrinterOpenRawMode(),driverName,originalDriverName))
				return new Numeric(0);
			return new Numeric(-1);
		}
	}

	/**
	 * Ignores its arguments and always returns 0.
	 */
	public static class CLOSE extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			PrinterControl.closePrinter();
			return new Numeric(0);
		}
	}

	/**
	 * Ignores its arguments and always returns 0.
	 */
	public static class EJECT extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			getPrinter().eject();
			return new Numeric(0);
		}
	}

	/**
	 * Uses the same x, y, mode and units layout as MOVETO and writes both axes of the printer's
	 * position directly.
	 */
	public static class SETPOSITION extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			if (param == null)
				return new Numeric(-1);
			
				int count = param.size();
				double x = getXpos();
				double y = getYpos();
				double oldX = x;
				double oldY = y;
				String units = null;
				if (count >= 4 && !param.isOmitted(3))
					units = param.getString(3);
				if (count >= 1 && !param.isOmitted(0))
					x = unitsX(param.getDouble(0),units);
				if (count >= 2 && !param.isOmitted(1))
					y = unitsY(param.getDouble(1),units);
				boolean addResults = defaultMode;
				if (count >= 3 && !param.isOmitted(2))
					addResults = mode(param.getString(2));
				if (addResults)
				{
					x += oldX;
					y += oldY;
				}
				getPrinter().setPositionX(x);
				getPrinter().setPositionY(y);
			return new Numeric(0);
		}
	}

	/**
	 * Ignores its arguments and always returns 0.
	 */
	public static class CLEARFONT extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			getPrinter().clearFont();
			return new Numeric(0);
		}
	}

	/**
	 * Slots: text 0, outputs for width 1 and height 2, units 3. The printer's device extent is
	 * divided by the scale to report it in the chosen units.
	 */
	public static class GETTEXTEXTENT extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			try
			{
				if (param == null)
					return new Numeric(-1);
				
				int count = param.size();
				String text = null;
				if (count >= 1 && !param.isOmitted(0))
					text = param.getDisplayString(0);
				Dimension result = getPrinter().getTextExtent(text);
				// A null extent returns -1 and leaves the output slots untouched.
				if (result == null)
					return new Numeric(-1);
				
				String units = null;
				// The units are read whenever four slots exist, without checking whether slot 3
				// was omitted.
				if (count >= 4)
					units = param.getString(3);
				double x = unitsByX(result.width,units);
				double y = unitsByY(result.height,units);
				// Results go only into output slots that were supplied, so an omitted width slot
				// still allows the height to be returned.
				if (count >= 2 && !param.isOmitted(1))
					param.set(1,x);
				if (count >= 3 && !param.isOmitted(2))
					param.set(2,y);
			}
			catch (Throwable throwable)
			{
				return new Numeric(-1);
			}
			return new Numeric(0);
		}
	}

	/**
	 * Answers font-metric queries as name/value pairs, using the printer's current font and
	 * metrics; values are in device units as strings.
	 */
	public static class GETTEXTMETRICS extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			if (param == null)
				return new Numeric(-1);
			
			String name = null;
			boolean recognized = false;
			String result = null;
			// Font and metrics are fetched once, so every query in one call describes the same
			// font.
			Font font = getPrinter().getFont();
			FontMetrics metrics = getPrinter().getFontMetrics();

			if (param.size() > 1)
			{
				int count = param.size();
				for (int i=0;i<count;i+=2)
				{
					name = null;
					if (!param.isOmitted(i))
						name = param.getDisplayString(i);
					recognized = false;
					result = null;
					if (name != null)
					{
						// Names are upper-cased, hyphens and spaces become underscores, and
						// matching is by prefix, so "maximum-ascent" matches MAXIMUM_ASCENT and
						// "HEIGHT_PX" matches HEIGHT.
						name = name.trim().toUpperCase().replace('-','_').replace(' ','_');
						if (name.startsWith("HEIGHT"))
						{
							recognized = true;
							result = String.valueOf(metrics.getHeight());
						}
						else if (name.startsWith("ASCENT"))
						{
							recognized = true;
							result = String.valueOf(metrics.getAscent());
						}
						else if (name.startsWith("DESCENT"))
						{
							recognized = true;
							result = String.valueOf(metrics.getDescent());
						}
						else if (name.startsWith("MAXIMUM_ASCENT"))
						{
							recognized = true;
							result = String.valueOf(metrics.getMaxAscent());
						}
						else if (name.startsWith("MAXIMUM_DESCENT"))
						{
							recognized = true;
							result = String.valueOf(metrics.getMaxDescent());
						}
						else if (name.startsWith("LEADING"))
						{
							recognized = true;
							// LEADING, INTERNAL_LEADING and EXTERNAL_LEADING all report the same
							// AWT leading value.
							result = String.valueOf(metrics.getLeading());
						}
						else if (name.startsWith("INTERNAL_LEADING"))
						{
							recognized = true;
							result = String.valueOf(metrics.getLeading());
						}
						else if (name.startsWith("EXTERNAL_LEADING"))
						{
							recognized = true;
							result = String.valueOf(metrics.getLeading());
						}
						else if (name.startsWith("AVERAGE_CHARACTER_WIDTH"))
						{
							recognized = true;
							// Average and typical width both use the advance of the character '0'.
							result = String.valueOf(metrics.charWidth('0'));
						}
						else if (name.startsWith("TYPICAL_CHARACTER_WIDTH"))
						{
							recognized = true;
							result = String.valueOf(metrics.charWidth('0'));
						}
						else if (name.startsWith("MAXIMUM_CHARACTER_WIDTH"))
						{
							recognized = true;
							result = String.valueOf(metrics.getMaxAdvance());
						}
						else if (name.startsWith("WEIGHT"))
							recognized = true;
						else if (name.startsWith("OVERHANG"))
							recognized = true;
						else if (name.startsWith("DIGITIZED_ASPECT_X"))
							recognized = true;
						else if (name.startsWith("DIGITIZED_ASPECT_Y"))
							recognized = true;
						else if (name.startsWith("FIRST_CHARACTER"))
						{
							recognized = true;
							int cx;
							// Scans upward for the first code with a positive width; if none is
							// found the result stays null and "N/A" is written.
							for (cx=0;cx<65535;++cx)
							{
								if (metrics.charWidth(cx) > 0)
								{
									result = String.valueOf(cx);
									break;
								}
							}
						}
						else if (name.startsWith("LAST_CHARACTER"))
						{
							recognized = true;
							int cx;
							// Scans downward from 65535 for the last code with a positive width.
							for (cx=65535;cx>=0;--cx)
							{
								if (metrics.charWidth(cx) > 0)
								{
									result = String.valueOf(cx);
									break;
								}
							}
						}
						else if (name.startsWith("DEFAULT_CHARACTER"))
							recognized = true;
						else if (name.startsWith("BREAK_CHARACTER"))
							recognized = true;
						else if (name.startsWith("ITALIC"))
						{
							recognized = true;
							// Italic comes from the Font itself, while underline and strike-out
							// come from printer flags, because an AWT Font built here carries only
							// plain, bold and italic styles.
							if (font.isItalic())
								result = "Y";
							else
								result = "N";
						}
						else if (name.startsWith("UNDERLINED"))
						{
							recognized = true;
							if (getPrinter().isFontUnderline())
								result = "Y";
							else
								result = "N";
						}
						else if (name.startsWith("STRUCK_OUT") || name.startsWith("STRIKE_OUT"))
						{
							recognized = true;
							if (getPrinter().isFontStrikeOut())
								result = "Y";
							else
								result = "N";
						}
						else if (name.startsWith("PITCH"))
							recognized = true;
						else if (name.startsWith("FAMILY"))
							recognized = true;
						else if (name.startsWith("CHARACTER SET"))
						{
							recognized = true;
							return "Unicode";
						}
					}
					// A recognised name without a value gets "N/A"; an unrecognised or omitted
					// name gets "UNKNOWN".
					if (recognized)
					{
						if (result == null)
							param.setParameter(i+1,"N/A");
						else
							param.setParameter(i+1,result);
					}
					else
						param.setParameter(i+1,"UNKNOWN");
				}
			}
			return new Numeric(0);
		}
	}
	
	/**
	 * Slots: outputs x 0 and y 1, alignment 2, units 3.
	 */
	public static class GETTEXTPOSITION extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			if (param == null)
				return new Numeric(-1);
			
			double x = getXpos();
			double y = getYpos();
			
			int count = param.size();
			String align = null;
			String units = null;
			if (count >= 3 && !param.isOmitted(2))
				align = param.getString(2);
			if (count >= 4 && !param.isOmitted(3))
				units = param.getString(3);
			
			x = unitsByX(x,units);
			y = unitsByY(y,units);
			// Slot 2 is parsed by alignment(), so an omitted or unknown value falls back to
			// defaultAlignment.
			boolean alignment = alignment(align);
			// The values written are the printer's own text position for the chosen alignment,
			// converted to the requested units.
			x = unitsByX(getPrinter().getTextPositionX(alignment),units);
			y = unitsByY(getPrinter().getTextPositionY(alignment),units);
			
			// Each output is written only when its slot exists in the list.
			if (count >= 1)
				param.set(0,x);
			if (count >= 2)
				param.set(1,y);
			return new Numeric(0);
		}
	}
	
	/**
	 * Changes the shared default that alignment() returns for null, blank or unknown input in
	 * every later call.
	 */
	public static class SETDEFAULTALIGNMENT extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			if (param == null)
				return new Numeric(-1);
			
				int count = param.size();
				if (count >= 1 && !param.isOmitted(0))
					defaultAlignment = alignment(param.getString(0));
			return new Numeric(0);
		}
	}
	
	/**
	 * Builds a new AWT Font from name/value pairs on top of the current font and hands it to the
	 * printer together with the underline, strike-out and double-strike flags.
	 */
	public static class SETFONT extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			// Starting from the current font and printer flags keeps any attribute the call does
			// not name.
			Font font = getPrinter().getFont();
			String name = null;
			int heightValue = -1;
			boolean isItalic = false;
			boolean bold = false;
			boolean doubleStrike = false;
			boolean strikeOut = getPrinter().isFontStrikeOut();
			boolean underlined = getPrinter().isFontUnderline();

			if (font != null)
			{
				name = font.getName();
				isItalic = font.isItalic();
				bold = font.isBold();
				heightValue = font.getSize();
			}
			if (param != null)
			{
				if (param.size() > 1)
				{
					int count = param.size();
					// Names sit at even slots and values in the following slot, normalised and
					// prefix-matched as in GETTEXTMETRICS; an ignored name still uses up its value
					// slot.
					for (int i=0;i<count;i+=2)
					{
						String paramName = null;
						if (!param.isOmitted(i))
							paramName = param.getDisplayString(i);
						if (paramName != null)
						{
							paramName = paramName.trim().toUpperCase().replace('-','_').replace(' ','_');
							// A value is read only when its slot exists, which is what the count
							// >= i+2 checks guard.
							if (paramName.startsWith("HEIGHT"))
							{
								if (count >= i+2)
									heightValue = param.getInt(i+1);
							}
							else if (paramName.startsWith("WIDTH"))
							{
								// not supported
							}
							else if (paramName.startsWith("ESCAPEMENT"))
							{
								// not supported
							}
							else if (paramName.startsWith("ORIENTATION"))
							{
								// not supported
							}
							else if (paramName.startsWith("WEIGHT"))
							{
								// not supported
							}
							else if (paramName.startsWith("ITALIC"))
							{
								if (count >= i+2)
									isItalic = param.getBoolean(i+1);
							}
							else if (paramName.startsWith("BOLD"))
							{
								if (count >= i+2)
									bold = param.getBoolean(i+1);
							}
							else if (paramName.startsWith("DOUBLE_STRIKE"))
							{
								if (count >= i+2)
									doubleStrike = param.getBoolean(i+1);
							}
							else if (paramName.startsWith("UNDERLINE"))
							{
								if (count >= i+2)
									underlined = param.getBoolean(i+1);
							}
							else if (paramName.startsWith("STRIKE_OUT"))
							{
								if (count >= i+2)
									strikeOut = param.getBoolean(i+1);
							}
							else if (paramName.startsWith("CHAR_SET"))
							{
								// not supported
							}
							else if (paramName.startsWith("OUT_PRECISION"))
							{
								// not supported
							}
							else if (paramName.startsWith("CLIP_PRECISION"))
							{
								// not supported
							}
							else if (paramName.startsWith("QUALITY"))
							{
								// not supported
							}
							else if (paramName.startsWith("PITCH"))
							{
								// not supported
							}
							else if (paramName.startsWith("FAMILY"))
							{
								// only used when no font name is known
								if (name == null && count >= i+2)
								{
									name = param.getDisplayString(i+1);
									if (name != null)
										name = name.trim();
								}
							}
							else if (paramName.startsWith("FACE_NAME"))
							{
								if (count >= i+2)
								{
									name = param.getDisplayString(i+1).trim();
									if (name != null)
										name = name.trim();
								}
							}
							else if (paramName.startsWith("NAME"))
							{
								if (count >= i+2)
								{
									name = param.getDisplayString(i+1);
									if (name != null)
										name = name.trim();
								}
									
							}
						}
					}
					// Style bits combine; for example italic and bold together give Font.ITALIC |
					// Font.BOLD.
					int attributes = 0;
					if (isItalic)
						attributes |= Font.ITALIC;
					if (bold)
						attributes |= Font.BOLD;
					// A height below 1, including the -1 left when there is no current font and no
					// HEIGHT pair, becomes 12.
					if (heightValue < 1)
						heightValue = 12;
					font = new Font(name,attributes,heightValue);
					// The font is rebuilt only when at least two slots exist; a list of zero or
					// one slot changes nothing yet returns 0.
					getPrinter().setFont(font,underlined,strikeOut,doubleStrike);
				}
			}
			else
				return new Numeric(-1);
			return new Numeric(0);
		}
	}
	
	/**
	 * The value in slot 0 is converted with the Y scale, using units from slot 1; an omitted value
	 * changes nothing.
	 */
	public static class SETLINEEXTENDMODE extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			if (param == null)
				return new Numeric(-1);
			
			int count = param.size();
			String units = null;
			if (count >= 2 && !param.isOmitted(1))
				units = param.getString(1);
			if (!param.isOmitted(0))
				getPrinter().setLineExtend(unitsY(param.getDouble(0),units));
			return new Numeric(0);
		}
	}
	
	/**
	 * With a colour in slot 0 (and an optional opacity percentage in slot 1) the printer switches
	 * to XOR mode with that colour; with no slots at all it returns to paint mode.
	 */
	public static class SETPAINTMODE extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			if (param == null)
				return new Numeric(-1);
			
			int count = param.size();
			if (count >= 1)
			{
				String color = null;
				if (!param.isOmitted(0))
					color = param.getString(0);
				if (count >= 2 && !param.isOmitted(1))
					getPrinter().setXORMode(getColor(color,param.getDouble(1)));
				else
					getPrinter().setXORMode(getColor(color));
			}
			else
			{
				// Returns -1 even though paint mode has been restored.
				getPrinter().setPaintMode();
				return new Numeric(-1);
			}
			return new Numeric(0);
		}
	}
	
	/**
	 * Only the first non-blank letter of slot 0 counts, in either case. A blank, missing or
	 * unknown letter returns -1 without changing the pitch.
	 */
	public static class SETPITCH extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			if (param == null)
				return new Numeric(-1);
			
			int count = param.size();
			String pitch = null;
			if (count >= 1 && !param.isOmitted(0))
				pitch = param.getString(0);
			if (pitch == null)
				return new Numeric(-1);
			
			pitch = pitch.trim();
			int key = 0;
			if (pitch.length() > 0)
			{
				// 0 = normal, 1 = extended, 2 = condensed
				key = pitch.charAt(0);
				switch(key)
				{
					case 'n':
					case 'N':
						getPrinter().setPitch(0);
						break;
					case 'e':
					case 'E':
						getPrinter().setPitch(1);
						break;
					case 'c':
					case 'C':
						getPrinter().setPitch(2);
						break;
					// 'x' selects the same pitch as 'e'.
					case 'x':
					case 'X':
						getPrinter().setPitch(1);
						break;
					default:
						return new Numeric(-1);
				}
			}
			else
				return new Numeric(-1);
			return new Numeric(0);
		}
	}
	
	/**
	 * Sets one tab stop from slot 0, converted with the X scale using units from slot 1.
	 */
	public static class SETTABSTOPS extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			if (param == null)
				return new Numeric(-1);
				
			int count = param.size();
			String units = null;
			if (count >= 2 && !param.isOmitted(1))
				units = param.getString(1);
			if (!param.isOmitted(0))
				getPrinter().setTabStop(unitsX(param.getDouble(0),units));
			return new Numeric(0);
		}
	}

	/**
	 * Colour name in slot 0 and opacity percentage in slot 1; an unknown name becomes black and an
	 * omitted one null.
	 */
	public static class SETTEXTCOLOR extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			if (param == null || param.size() < 1)
				return new Numeric(-1);
			
			String colorName = null;
			if (!param.isOmitted(0))
				colorName = param.getString(0);
			Color color = null;
			if (param.size() >= 2 && !param.isOmitted(1))
				color = getColor(colorName,param.getDouble(1));
			else
				color = getColor(colorName);
	
			getPrinter().setTextColor(color);
			
			return new Numeric(0);
		}
	}
	
	/**
	 * The layout differs from the drawing calls: x 0, y 1, alignment 2, mode 3, units 4.
	 */
	public static class SETTEXTPOSITION extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			int count;
			if (param != null)
			{
				count = param.size();
				boolean alignment = defaultAlignment;
				if (count >= 3 && !param.isOmitted(2))
					alignment = alignment(param.getString(2));
				boolean addResults = defaultMode;
				if (count >= 4 && !param.isOmitted(3))
					addResults = mode(param.getString(3));
				String units = null;
				if (count >= 5 && !param.isOmitted(4))
					units = param.getString(4);
	
				double x = getXpos();
				double y = getYpos();
				if (count >= 1 && !param.isOmitted(0))
					x = unitsX(param.getDouble(0),units);
				if (count >= 2 && !param.isOmitted(1))
					y = unitsY(param.getDouble(1),units);
				
				// Relative mode re-reads the current position; since nothing has changed it since
				// entry, this equals the starting position.
				if (addResults)
				{
					x += getXpos();
					y += getYpos();
				}
				// The alignment flag goes with each axis so the printer can place text by its top
				// or bottom edge.
				getPrinter().setTextPositionX(x,alignment);
				getPrinter().setTextPositionY(y,alignment);
				return new Numeric(0);
			}
			return new Numeric(-1);
		}
	}
	
	/**
	 * Slots: text 0, x 1, y 2, mode 3, units 4, box 5, shade 6. The text is passed unconverted,
	 * and null when slot 0 is missing or omitted.
	 */
	public static class TEXTOUT extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			int count;
			if (param != null)
			{
				String text = null;
				boolean addResults = defaultMode;
				String units = null;
				boolean box = false;
				boolean shade = false;
				double x = getXpos();
				double y = getYpos();
				double oldX = x;
				double oldY = y;

				count = param.size();
				// Units are read before the coordinates because converting the coordinates needs
				// them.
				if (count >= 5 && !param.isOmitted(4))
					units = param.getString(4);
				if (count >= 1 && !param.isOmitted(0))
					text = param.getString(0);
				if (count >= 2 && !param.isOmitted(1))
					x = unitsX(param.getDouble(1),units);
				if (count >= 3 && !param.isOmitted(2))
					y = unitsY(param.getDouble(2),units);
				if (count >= 4 && !param.isOmitted(3))
					addResults = mode(param.getString(3));
				if (count >= 6 && !param.isOmitted(5))
					box = param.getBoolean(5);
				if (count >= 7 && !param.isOmitted(6))
					shade = param.getBoolean(6);
				
				if (addResults)
				{
					x += oldX;
					y += oldY;
				}
				
				getPrinter().textOut(text,x,y,box,shade);
				return new Numeric(0);
			}
			return new Numeric(-1);
		}
	}
	
	/**
	 * Prints a component or image at a position. The argument in slot 0 may be wrapped in a
	 * Variable or Handle, and width and height come from slots 7 and 8.
	 */
	public static class COMPONENTOUT extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			int count;
			if (param != null)
			{
				boolean addResults = defaultMode;
				String units = null;
				boolean box = false;
				boolean shade = false;
				double x = getXpos();
				double y = getYpos();
				double oldX = x;
				double oldY = y;
				Object anObject = null;
				
				count = param.size();
				if (count >= 5 && !param.isOmitted(4))
					units = param.getString(4);
				if (count >= 1 && !param.isOmitted(0))
					anObject = param.getObject(0);
				if (count >= 2 && !param.isOmitted(1))
					x = unitsX(param.getDouble(1),units);
				if (count >= 3 && !param.isOmitted(2))
					y = unitsY(param.getDouble(2),units);
				if (count >= 4 && !param.isOmitted(3))
					addResults = mode(param.getString(3));
				if (count >= 6 && !param.isOmitted(5))
					box = param.getBoolean(5);
				if (count >= 7 && !param.isOmitted(6))
					shade = param.getBoolean(6);
				
				double w = 0.0;
				double h = 0.0;
				String unitsWH = null;
				
				// Size units come from slot 9 and fall back to the position units in slot 4.
				if (count >= 10 && !param.isOmitted(9))
					unitsWH = param.getString(9);
				if (unitsWH == null)
					unitsWH = units;
				if (count >= 8 && !param.isOmitted(7))
					w = unitsX(param.getDouble(7),unitsWH);
				if (count >= 9 && !param.isOmitted(8))
					h = unitsY(param.getDouble(8),unitsWH);
				
				if (addResults)
				{
					x += oldX;
					y += oldY;
				}
				
				int xx = (int)x;
				int yy = (int)y;
				
				// An exception while drawing gives -1.
				try
				{
					// Unwraps step by step: a Variable yields its handle and a Handle yields its
					// component, so any of the three forms reaches the checks below.
					if (anObject instanceof Variable)
						anObject = ((Variable)anObject).getHandle();
					if (anObject instanceof Handle)
						anObject = ((Handle)anObject).getComponent();
					int ww = (int)w;
					int hh = (int)h;
					if (anObject instanceof Component)
					{
						Component component = (Component)anObject;
						Dimension size = component.getPreferredSize();
						if (size != null)
							if (size.width > 0 && size.height > 0)
							{
								// Size precedence is explicit size, then preferred size (only when
								// both of its dimensions are positive), then one unit. A size
								// still at 1 or below becomes 300; for example, with no size, no
								// preferred size and a one-unit scale of 1, the width is 300.
								if (ww <= 0)
									ww = size.width;
								if (hh <= 0)
									hh = size.height;
							}
						if (ww <= 0)
							ww = unitsX(1.0,unitsWH);
						if (hh <= 0)
							hh = unitsY(1.0,unitsWH);
						if (ww <= 1)
							ww = 300;
						if (hh <= 1)
							hh = 300;
						component.setSize(ww,hh);
						// The component is made visible for drawing and hidden again afterwards
						// only if it was hidden before, so its visible state is the same after the
						// call.
						boolean visible = component.isVisible();
						component.setVisible(true);
						// The box or shade is drawn first, with the final size, so the component
						// is painted on top of it.
						if (shade || box)
							getPrinter().drawBox(x,y,ww,hh,shade,false,false);
						getPrinter().draw(component,x,y,ww,hh);
						if (!visible)
							component.setVisible(visible);
					}
					else if (anObject instanceof Image)
					{
						Image image = (Image)anObject;
						// Images use the converted size as given, 0 when omitted, with no
						// preferred-size fallback.
						getPrinter().draw(image,x,y,ww,hh);
					}
				}
				catch (Exception e)
				{
					return new Numeric(-1);
				}
				
				x = xx;
				y = yy;
				return new Numeric(0);
			}
			return new Numeric(-1);
		}
	}
	
	/**
	 * Sets the shared defaultMode through mode(), so "R..." makes later calls relative when they
	 * give no mode argument.
	 */
	public static class SETDEFAULTMODE extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			if (param == null)
				return new Numeric(-1);
	
			if (!param.isOmitted(0))
				defaultMode = mode(param.getString(0));
			return new Numeric(0);
		}
	}
	
	/**
	 * Only the first non-blank character is kept, so "  cm" stores "c". A missing or blank value
	 * returns -1 and leaves the default unchanged.
	 */
	public static class SETDEFAULTUNITS extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			if (param == null)
				return new Numeric(-1);
			
			int count = param.size();
			String units = null;
			if (count >= 1 && !param.isOmitted(0))
				units = param.getString(0);
			if (units == null)
				return new Numeric(-1);
			units = units.trim();
			if (units.length() <= 0)
				return new Numeric(-1);
			defaultUnits = units.substring(0,1);
			return new Numeric(0);
		}
	}
	
	/**
	 * The left margin is horizontal, so it uses the X scale with units from slot 1.
	 */
	public static class SETLEFTMARGIN extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			if (param == null)
				return new Numeric(-1);
			
			int count = param.size();
			String units = null;
			if (count >= 2 && !param.isOmitted(1))
				units = param.getString(1);
			if (!param.isOmitted(0))
				getPrinter().setLeftMargin(unitsX(param.getDouble(0),units));
			return new Numeric(0);
		}
	}

	/**
	 * The top margin is vertical, so it uses the Y scale with units from slot 1.
	 */
	public static class SETTOPMARGIN extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			if (param == null)
				return new Numeric(-1);
			
			int count = param.size();
			String units = null;
			if (count >= 2 && !param.isOmitted(1))
				units = param.getString(1);
			if (!param.isOmitted(0))
				getPrinter().setTopMargin(unitsY(param.getDouble(0),units));
			return new Numeric(0);
		}
	}

	/**
	 * The bottom margin also uses the Y scale.
	 */
	public static class SETBOTTOMMARGIN extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			if (param == null)
				return new Numeric(-1);
			
			int count = param.size();
			String units = null;
			if (count >= 2 && !param.isOmitted(1))
				units = param.getString(1);
			if (!param.isOmitted(0))
				getPrinter().setBottomMargin(unitsY(param.getDouble(0),units));
			return new Numeric(0);
		}
	}

	/**
	 * Stores the printer number from slot 0 and returns it; an omitted slot returns -1 without
	 * changing the handle.
	 */
	public static class SETHANDLE extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			if (param == null || param.size() < 1)
				return new Numeric(-1);
			
			int newPrinter = -1;
			if (!param.isOmitted(0))
			{
				newPrinter = param.getInt(0);
				PrinterControl.setPrinterHandle(newPrinter);
				return new Numeric(newPrinter);
			}
			
			return new Numeric(-1);
		}
	}

	/**
	 * Raw mode defaults to true when the list is null, empty or omitted; the stored value is
	 * returned as 1 or 0. OPEN reads it, so it must be set before opening.
	 */
	public static class SETRAWMODE extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			boolean mode = true;
			if (param == null || param.size() < 1)
				mode = true;
			else
			{
				if (!param.isOmitted(0))
					mode = param.getBoolean(0);
				else
					mode = true;
			}
			PrinterControl.setPrinterOpenRawMode(mode);
			return new Numeric(mode?1:0);
		}
	}

	/**
	 * Returns the current handle and also writes it into slot 0 when that slot exists.
	 */
	public static class GETHANDLE extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			int printer = PrinterControl.getPrinterHandle();
			
			if (param != null)
			{
				int count = param.size();
				if (count >= 1)
					param.setParameter(0,printer);
			}
			return new Numeric(printer);
		}
	}

	/**
	 * Sends name/value pairs to setDeviceMode, with names trimmed and upper-cased in the same way
	 * as SETDIALOG.
	 */
	public static class CHANGEDEVICEMODES extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			if (param == null)
				return new Numeric(-1);
			
			String name = null;
			
			if (param.size() > 1)
			{
				int count = param.size();
				for (int i=0;i<count;i+=2)
				{
					name = null;
					if (!param.isOmitted(i))
						name = param.getDisplayString(i);
					if (name != null)
					{
						name = name.trim().toUpperCase();
						getPrinter().setDeviceMode(name,param.getString(i+1));
					}
				}
			}
			return new Numeric(0);
		}
	}

	/**
	 * Returns the printer's answer to the command text in slot 0 as the call result instead of a
	 * Numeric; a null argument list returns a single space.
	 */
	public static class COMMAND extends DefaultCall
	{
		public Object callGiving(parameterList param)
		{
			if (param == null)
				return " ";
			return getPrinter().command(param.getString(0));
		}
	}
}
