/*
 * Implements a printer driver that records text and drawing calls as per-page command lists and
 * replays them through the java.awt.print API. open() builds the PrinterJob, page metrics and
 * default font, then starts a background thread that runs the job; the job calls print(), which
 * waits on ejectObject until eject() advances pageIndex and releases it, then replays that page's
 * commands. write, textOut, the draw methods and graphics escape lines all append to printQueue at
 * the current pageIndex through addPrintQueue. Calls go open, then drawing, eject per page, and
 * close last; attributes live in one static table shared by every instance.
 */
package com.welbenex.ecs.print;

import com.welbenex.ecs.api.IGenericPrinter;
import com.welbenex.ecs.exec.ColorProvider;
import com.welbenex.ecs.exec.ConvertData;
import com.welbenex.ecs.exec.MediaImage;
import com.welbenex.ecs.exec.Semaphore;
import com.welbenex.ecs.exec.Shutdown;
import com.welbenex.ecs.exec.ThreadQueue;
import com.welbenex.ecs.util.Utils;

import java.awt.BasicStroke;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * <p>
 * JVM 1.2 Printer Driver
 * </p>
 * 
 */
public class JVM12Driver implements IGenericPrinter, Printable {
	/**
	 * Base segment lengths in points for the dash patterns below; setAttribute can change them,
	 * but the four static patterns are built from them once at class load, so a new length only
	 * reaches patterns parsed later by setAttribute.
	 */
	private static float DASH_LENGTH = 4.0f;

	private static float DOT_LENGTH = 1.0f;

	private static float SPACE_LENGTH = 1.0f;

	/**
	 * Each pattern is a BasicStroke dash array alternating drawn and skipped lengths; with the
	 * defaults DASH_LINE draws 4 points and skips 1, and DASH_DOT_LINE draws 4, skips 1, draws 1,
	 * skips 1. PrintQueue.print picks one by pen style 1 to 4.
	 */
	public static float[] DASH_LINE = { DASH_LENGTH, SPACE_LENGTH };

	public static float[] DOT_LINE = { DOT_LENGTH, SPACE_LENGTH };

	public static float[] DASH_DOT_LINE = { DASH_LENGTH, SPACE_LENGTH, DOT_LENGTH, SPACE_LENGTH };

	public static float[] DASH_DOT_DOT_LINE = { DASH_LENGTH, SPACE_LENGTH, DOT_LENGTH, SPACE_LENGTH, DASH_LENGTH,
			SPACE_LENGTH };

	private static void log(String message) {
	}

	private static void log(Throwable t) {
	}

	/**
	 * Attribute values keyed by normalized names (upper case, '-' and ' ' turned into '_');
	 * static, so every driver instance reads and writes the same table, and a null value removes
	 * the key.
	 */
	private static Hashtable<String, String> attributes = new Hashtable<String, String>();

	/**
	 * Factors converting caller units to points, chosen by getScaleX and getScaleY from the unit's
	 * first letter; open() sets inches to 72 and metric to 72 * 0.3937, and the font setters
	 * derive the character factors from the current font.
	 */
	public double multiplierXInches = 1.0;

	public double multiplierXMetric = 1.0;

	public double multiplierXCharacters = 1.0;

	/**
	 * 0.12 points per device unit, which is 72 / 600.
	 */
	public double multiplierXDeviceUnits = 0.12;

	public double multiplierYInches = 1.0;

	public double multiplierYMetric = 1.0;

	public double multiplierYCharacters = 1.0;

	public double multiplierYDeviceUnits = 0.12;

	/**
	 * Static, public and changeable through setAttribute, so a new value affects every instance;
	 * print() and open() rebuild the imageable area from these, and init and resetY reapply them
	 * to the working margins.
	 */
	public static int BASIC_LEFT_MARGIN = 12;

	public static int BASIC_TOP_MARGIN = 12;

	public static int BASIC_BOTTOM_MARGIN = 12;

	/**
	 * Working margins added to every queued coordinate; leftMargin and topMargin include the basic
	 * margin, so setLeftMargin(10) stores 22 with the default 12.
	 */
	private int leftMargin = BASIC_LEFT_MARGIN;

	private int topMargin = BASIC_TOP_MARGIN;

	/**
	 * Top margin applied at the next resetY, which runs on open and on every eject; setTopMargin
	 * writes here so a change takes effect from the following page.
	 */
	private int nextTopMargin = BASIC_TOP_MARGIN;

	private int bottomMargin = BASIC_BOTTOM_MARGIN;

	/**
	 * Current text position in points relative to the margins; ypos is the baseline used by
	 * writeText.
	 */
	private double xpos = BASIC_LEFT_MARGIN;

	private double ypos = BASIC_TOP_MARGIN;

	/**
	 * End point of the last drawLine, used as the start of the next drawLineTo.
	 */
	private double lineFromX = BASIC_LEFT_MARGIN;

	private double lineFromY = BASIC_TOP_MARGIN;

	/**
	 * Text styles drawn by textOut; setFont with style flags sets them and init clears them.
	 */
	private boolean fontUnderline;

	private boolean fontStrikeOut;

	private boolean fontDoubleStrike;

	/**
	 * Null before open, after a cancelled dialog and after close; most drawing calls return at
	 * once while it is null.
	 */
	private PrinterJob job;

	private PageFormat pageFormat;

	/**
	 * Cell metrics computed in open() from the page size and column count; graphics escape
	 * parameters with a c or r prefix scale by printerFontWidth and printerFontMetricHeight.
	 */
	private int printerFontHeight, printerFontWidth;

	private double printerFontMetricHeight;

	/**
	 * Lines that fit on a page, derived in open() from page height and cols, and capped by rows.
	 */
	private int printerPageLength = 66;

	/**
	 * Columns and rows requested through the open() filename tokens; rows -1 means take the
	 * computed page length.
	 */
	private int cols = 80, rows = -1;

	/**
	 * Page offsets and extra alignment added to column and row parameters of graphics escape
	 * lines.
	 */
	private int translatex, translatey, alignx, aligny;

	private String jobName = null;

	private String userName = null;

	/**
	 * When true, write splits text at ESCAPES_FULL instead of ESCAPES_SIMPLE.
	 */
	private boolean escapeSequences;

	/**
	 * Tab spacing in points; writeEscape moves a tab to the next multiple.
	 */
	private int tabStop = 60;

	private Color textColor = Color.black, penColor, shadeColor;

	/**
	 * Points subtracted from each line feed and added on each carriage return by writeEscape and
	 * textOut; set by ESC & l n D or setLineExtend.
	 */
	private int lineExtend = 0;

	/**
	 * font is the current layout font; defaultFont is the first font given to setFont or
	 * setDefaultFont and is what clearFont and ESC E return to.
	 */
	private Font font, defaultFont;

	private FontMetrics fontMetrics;

	/**
	 * Height plus ascent of the current font, subtracted from ypos to report the top of a text
	 * line.
	 */
	private int fontAscent = 0;

	private int fontDescent = 0;

	/**
	 * With graphics enabled, writeText sends any text starting with graphicsTag to
	 * drawTextEscapeGraphics instead of printing it.
	 */
	private boolean enableGraphics;

	private String graphicsTag = "";

	/**
	 * Padding in points around connector rectangles and round rectangles, also used as their
	 * corner arc size.
	 */
	private int CONNECTION_THICKNESS = 1;

	/**
	 * Connector points gathered by connect() until realizeConnectors pairs and draws them, which
	 * eject does before moving to the next page.
	 */
	private final Vector<ConnectorNode> connectors = new Vector<ConnectorNode>();

	/**
	 * Page index of the last print() call, so a repeat call for the same page replays without
	 * waiting again.
	 */
	private int previousPageIndex = -1;

	/**
	 * Page that new commands are queued on; eject increments it.
	 */
	private int pageIndex = 0;

	/**
	 * Page index at which print() reports NO_SUCH_PAGE, set by close() to one past the current
	 * page.
	 */
	private int lastPageIndex = -1;

	/**
	 * Page width and height in points from open(); pageBoundaryX wraps tabs and pageBoundaryY
	 * bounds the page split.
	 */
	private int pageBoundaryX, pageBoundaryY;

	private static final char[] ESCAPES_FULL = new char[] {};

	/**
	 * Characters at which write splits text in simple mode: line feed and carriage return.
	 */
	private static final char[] ESCAPES_SIMPLE = new char[] { '\n', '\r' };

	/**
	 * Evaluated at construction while pageBoundaryY is still 0, giving -24 with the default
	 * margins; resetY recomputes it, so open() must run before write relies on it.
	 */
	private int pageSplitBoundary = pageBoundaryY - bottomMargin - topMargin;

	/**
	 * Handshake between the caller and the print thread: print() acquires it before rendering a
	 * new page and eject() releases it after advancing pageIndex.
	 */
	public final Semaphore ejectObject = new Semaphore();

	/**
	 * Commands per page index; a slot can be null for a page with no commands yet or one already
	 * rendered and cleared.
	 */
	private final Vector<Vector<PrintQueue>> printQueue = new Vector<Vector<PrintQueue>>();

	private Component component;

	/**
	 * Op codes stored in PrintQueue.op and dispatched by PrintQueue.print; each value must stay
	 * distinct.
	 */
	public static final int COLOR = 0;

	public static final int FONT = 1;

	public static final int IMAGE = 2;

	public static final int COMPONENT = 3;

	public static final int FILL3DRECT = 4;

	public static final int FILLRECT = 5;

	public static final int DRAW3DRECT = 6;

	public static final int DRAWRECT = 7;

	public static final int FILLROUNDRECT = 8;

	public static final int DRAWROUNDRECT = 9;

	public static final int FILLOVAL = 10;

	public static final int FILLARC = 12;

	public static final int DRAWARC = 13;

	public static final int DRAWLINE = 14;

	public static final int DRAWSTRING = 15;

	public static final int CLEARRECT = 16;

	public static final int CLIPRECT = 17;

	public static final int COPYAREA = 18;

	public static final int TRANSLATE = 19;

	public static final int PAINTMODE = 20;

	public static final int XORMODE = 21;

	public static final int DRAWOVAL = 22;

	public static final int SETSTROKE = 23;

	public static final int SHEAR = 24;

	public static final int SCALE = 25;

	public static final int ROTATE = 26;

	public static final int ROTATE3 = 27;

	public static final int TRANSFORM = 28;

	/**
	 * Returns to the left edge; margins are added when coordinates are queued, so 0 here is the
	 * margin line.
	 */
	private void resetX() {
		xpos = 0;
	}

	/**
	 * Starts a new page layout: applies the pending top margin, restores the left margin and
	 * places the first baseline two character heights down, e.g. 16 when multiplierYCharacters is
	 * 8. The split boundary uses the current page height, so it is only meaningful after open()
	 * has set pageBoundaryY.
	 */
	private void resetY() {
		topMargin = nextTopMargin;
		leftMargin = BASIC_LEFT_MARGIN;
		ypos = multiplierYCharacters * 2;
		pageSplitBoundary = pageBoundaryY - bottomMargin - topMargin;
	}

	/**
	 * Lazily creates a Canvas used as the ImageObserver when draw asks an image for its size.
	 */
	public Component getComponent() {
		try {
			if (component == null) {
				component = new Canvas();
			}
		} catch (Throwable t) {
			log(t);
		}
		return component;
	}

	/**
	 * Frees one page's command list and nulls its slot; indexes below 0 or past the list are
	 * ignored.
	 */
	private void clearPrintQueue(int pageIndex) {
		if (pageIndex < 0) {
			return;
		}
		int size = printQueue.size();
		if (pageIndex < size) {
			try {
				Vector<PrintQueue> pageQueue = printQueue.elementAt(pageIndex);
				if (pageQueue != null) {
					pageQueue.setSize(0);
				}
			} catch (Throwable t) {
				log(t);
			}
			printQueue.setElementAt(null, pageIndex);
		}
	}

	/**
	 * Replays the page's commands onto the printer Graphics in the order they were queued, after
	 * freeing the previous page's list since the printer has moved past it. A failing command is
	 * logged and the rest still run.
	 */
	private void renderPrintQueue(Graphics page, int pageIndex) {
		try {
			if (pageIndex < 0) {
				return;
			}
			clearPrintQueue(pageIndex - 1);
			int size = printQueue.size();
			if (pageIndex < size) {
				Vector<PrintQueue> pageQueue = printQueue.elementAt(pageIndex);
				if (pageQueue != null) {
					size = pageQueue.size();
					int i;
					for (i = 0; i < size; i++) {
						try {
							PrintQueue element = pageQueue.elementAt(i);
							log("render " + element);
							element.print(page);
						} catch (Throwable renderingException) {
							log(renderingException);
						}
					}
				}
			}
		} catch (Throwable t) {
			log(t);
		}
	}

	/**
	 * Appends a command to the list for the current pageIndex, growing printQueue with null slots
	 * as needed, e.g. queuing on page 3 with two slots sets the size to 4 and creates page 3's
	 * list. waitForPage runs first so a cancelled job throws before anything is queued.
	 */
	private void addPrintQueue(PrintQueue item) {
		waitForPage();
		Vector<PrintQueue> pageQueue = null;
		try {
			int size = printQueue.size();
			if (pageIndex < size) {
				pageQueue = printQueue.elementAt(pageIndex);
			} else {
				printQueue.setSize(pageIndex + 1);
			}
			if (pageQueue == null) {
				pageQueue = new Vector<PrintQueue>();
				printQueue.setElementAt(pageQueue, pageIndex);
			}
		} catch (Throwable t) {
			log(t);
		}
		if (pageQueue != null) {
			pageQueue.addElement(item);
		}
	}

	/**
	 * One recorded Graphics call: op selects the call and the other fields carry its arguments,
	 * with x1/y1 the position, x2/y2 the size or line end, start/end the arc angles, round-corner
	 * sizes or copy offsets, bool the raised flag of 3D rectangles and f1 to f6 the numbers for
	 * stroke and transform ops.
	 */
	private static class PrintQueue {
		private int op;

		private Object object;

		private Object secondObject;

		private int x1, x2, y1, y2, start, end;

		private boolean bool;

		private double f1, f2, f3, f4, f5, f6;

		/**
		 * Name of the op for toString, which feeds log messages.
		 */
		public String opcode() {
			switch (op) {
			case COLOR:
				return "COLOR";
			case FONT:
				return "FONT";
			case IMAGE:
				return "IMAGE";
			case COMPONENT:
				return "COMPONENT";
			case FILL3DRECT:
				return "";
			case FILLRECT:
				return "FILLRECT";
			case DRAW3DRECT:
				return "";
			case DRAWRECT:
				return "DRAWRECT";
			case FILLROUNDRECT:
				return "FILLROUNDRECT";
			case DRAWROUNDRECT:
				return "DRAWROUNDRECT";
			case FILLOVAL:
				return "FILLOVAL";
			case FILLARC:
				return "FILLARC";
			case DRAWARC:
				return "DRAWARC";
			case DRAWLINE:
				return "DRAWLINE";
			case DRAWSTRING:
				return "DRAWSTRING";
			case CLEARRECT:
				return "CLEARRECT";
			case CLIPRECT:
				return "CLIPRECT";
			case COPYAREA:
				return "COPYAREA";
			case TRANSLATE:
				return "TRANSLATE";
			case PAINTMODE:
				return "PAINTMODE";
			case XORMODE:
				return "XORMODE";
			case DRAWOVAL:
				return "DRAWOVAL";
			case SETSTROKE:
				return "SETSTROKE";
			case SHEAR:
				return "SHEAR";
			case SCALE:
				return "SCALE";
			case ROTATE:
				return "ROTATE";
			case ROTATE3:
				return "ROTATE3";
			case TRANSFORM:
				return "TRANSFORM";
			}
			return "";
		}

		public String toString() {
			return "{" + opcode() + ": object='" + object + "', second='" + secondObject + "" + x1 + "" + y1 + ""
					+ x2 + "" + y2 + ", start=" + start + ", end=" + end + ", bool=" + bool + "}";
		}

		/**
		 * Each constructor fills only the fields its op reads; the rest stay 0 or null.
		 */
		public PrintQueue(Color c) {
			op = COLOR;
			object = c;
		}

		public PrintQueue(Font f) {
			op = FONT;
			object = f;
		}

		public PrintQueue(int op) {
			this.op = op;
		}

		public PrintQueue(int op, Object object) {
			this.op = op;
			this.object = object;
		}

		public PrintQueue(int op, Object object, int x1, int y1) {
			this.op = op;
			this.object = object;
			this.x1 = x1;
			this.y1 = y1;
		}

		public PrintQueue(int op, int x1, int y1) {
			this.op = op;
			this.x1 = x1;
			this.y1 = y1;
		}

		public PrintQueue(int op, Object object, int x1, int y1, Object secondObject) {
			this.op = op;
			this.object = object;
			this.x1 = x1;
			this.y1 = y1;
			this.secondObject = secondObject;
		}

		public PrintQueue(int op, int x1, int y1, int x2, int y2) {
			this.op = op;
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
		}

		public PrintQueue(int op, Object object, int x1, int y1, int x2, int y2) {
			this.op = op;
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
			this.object = object;
		}

		public PrintQueue(int op, Object object, int x1, int y1, int x2, int y2, Object secondObject) {
			this.op = op;
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
			this.object = object;
			this.secondObject = secondObject;
		}

		public PrintQueue(int op, int x1, int y1, int x2, int y2, boolean bool) {
			this.op = op;
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
			this.bool = bool;
		}

		public PrintQueue(int op, int x1, int y1, int x2, int y2, int start, int end) {
			this.op = op;
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
			this.start = start;
			this.end = end;
		}

		public PrintQueue(int op, double f1, double f2, double f3) {
			this.op = op;
			this.f1 = f1;
			this.f2 = f2;
			this.f3 = f3;
		}

		public PrintQueue(int op, double f1, double f2, double f3, double f4, double f5, double f6) {
			this.op = op;
			this.f1 = f1;
			this.f2 = f2;
			this.f3 = f3;
			this.f4 = f4;
			this.f5 = f5;
			this.f6 = f6;
		}

		/**
		 * Performs the recorded call on g; the Graphics2D casts rely on the printer Graphics being
		 * a Graphics2D, and any exception is logged so one bad command does not stop the page.
		 */
		public void print(Graphics g) {
			try {
				switch (op) {
				case COLOR:
					g.setColor((Color) object);
					break;
				case FONT:
					g.setFont((Font) object);
					break;
				case IMAGE:
					// Both sizes 0 or less draws the image at its natural size; otherwise it is
					// scaled to x2 by y2, with white behind transparent pixels.
					if (x2 <= 0 && y2 <= 0) {
						g.drawImage((Image) object, x1, y1, Color.white, null);
					} else {
						g.drawImage((Image) object, x1, y1, x2, y2, Color.white, null);
					}
					break;
				case COMPONENT:
					// Child Graphics translated to x1,y1 and clipped to x2 by y2, so the component
					// prints at its own origin with the current font and color.
					Graphics componentGraphics = g.create(x1, y1, x2, y2);
					componentGraphics.setFont(g.getFont());
					componentGraphics.setColor(g.getColor());
					((Component) object).printAll(componentGraphics);
					break;
				case FILL3DRECT:
					g.fill3DRect(x1, y1, x2, y2, bool);
					break;
				case FILLRECT:
					g.fillRect(x1, y1, x2, y2);
					break;
				case DRAW3DRECT:
					g.draw3DRect(x1, y1, x2, y2, bool);
					break;
				case DRAWRECT:
					g.drawRect(x1, y1, x2, y2);
					break;
				case FILLROUNDRECT:
					g.fillRoundRect(x1, y1, x2, y2, start, end);
					break;
				case DRAWROUNDRECT:
					g.drawRoundRect(x1, y1, x2, y2, start, end);
					break;
				case FILLOVAL:
					g.fillOval(x1, y1, x2, y2);
					break;
				case FILLARC:
					g.fillArc(x1, y1, x2, y2, start, end);
					break;
				case DRAWARC:
					g.drawArc(x1, y1, x2, y2, start, end);
					break;
				case DRAWLINE:
					g.drawLine(x1, y1, x2, y2);
					break;
				case DRAWSTRING:
					g.drawString(String.valueOf(object), x1, y1);
					break;
				case CLEARRECT:
					g.clearRect(x1, y1, x2, y2);
					break;
				case CLIPRECT:
					g.clipRect(x1, y1, x2, y2);
					break;
				case COPYAREA:
					g.copyArea(x1, y1, x2, y2, start, end);
					break;
				case TRANSLATE:
					g.translate(x1, y1);
					break;
				case PAINTMODE:
					g.setPaintMode();
					break;
				case XORMODE:
					g.setXORMode((Color) object);
					break;
				case DRAWOVAL:
					g.drawOval(x1, y1, x2, y2);
					break;
				case SETSTROKE:
					// f2 carries the pen style and f1 the width: 0 solid, 1 to 4 the dash
					// patterns, and any other style leaves the stroke unchanged.
					switch ((int) f2) {
					case 0:
						((Graphics2D) g).setStroke(new BasicStroke((float) f1));
						break;
					case 1:
						((Graphics2D) g).setStroke(new BasicStroke((float) f1, BasicStroke.CAP_SQUARE,
								BasicStroke.JOIN_MITER, 10.0f, DASH_LINE, 0.0f));
						break;
					case 2:
						((Graphics2D) g).setStroke(new BasicStroke((float) f1, BasicStroke.CAP_SQUARE,
								BasicStroke.JOIN_MITER, 10.0f, DOT_LINE, 0.0f));
						break;
					case 3:
						((Graphics2D) g).setStroke(new BasicStroke((float) f1, BasicStroke.CAP_SQUARE,
								BasicStroke.JOIN_MITER, 10.0f, DASH_DOT_LINE, 0.0f));
						break;
					case 4:
						((Graphics2D) g).setStroke(new BasicStroke((float) f1, BasicStroke.CAP_SQUARE,
								BasicStroke.JOIN_MITER, 10.0f, DASH_DOT_DOT_LINE, 0.0f));
						break;
					default:
						break;
					}
					break;
				case SHEAR:
					((Graphics2D) g).shear(f1, f2);
					break;
				case SCALE:
					((Graphics2D) g).scale(f1, f2);
					break;
				case ROTATE:
					((Graphics2D) g).rotate(f1);
					break;
				case ROTATE3:
					((Graphics2D) g).rotate(f1, f2, f3);
					break;
				case TRANSFORM:
					((Graphics2D) g).transform(new AffineTransform(f1, f2, f3, f4, f5, f6));
					break;
				}
			} catch (Throwable renderingException) {
				log(renderingException);
			}
		}
	}

	/**
	 * Throws once the user cancels the job, so queuing calls abort; without a job it does nothing.
	 */
	private void waitForPage() {
		if (job == null) {
			return;
		}
		if (job.isCancelled()) {
			throw new RuntimeException("Print Job Cancelled");
		}
	}

	/**
	 * Called by the print thread for each page. A repeat call for the same index replays at once;
	 * the index set by close() replays anything left and ends the job; any other index waits on
	 * ejectObject until eject() has released the page, then replays it. Returns NO_SUCH_PAGE if
	 * waiting or rendering throws.
	 */
	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) {
		Paper paper = pageFormat.getPaper();
		// The imageable area starts at the basic left and top margins, e.g. on 612 by 792 paper
		// with margins of 12 it is 600 wide and 768 high.
		paper.setImageableArea(BASIC_LEFT_MARGIN, BASIC_TOP_MARGIN, paper.getWidth() - BASIC_LEFT_MARGIN, paper
				.getHeight()
				- BASIC_TOP_MARGIN - BASIC_BOTTOM_MARGIN);
		pageFormat.setPaper(paper);
		if (defaultFont != null) {
			graphics.setFont(defaultFont);
		}
		// The printing system may call print more than once for one page; the repeat call must not
		// wait for another eject.
		if (pageIndex == previousPageIndex) {
			renderPrintQueue(graphics, pageIndex);
			return Printable.PAGE_EXISTS;
		}
		previousPageIndex = pageIndex;
		if (pageIndex == lastPageIndex) {
			renderPrintQueue(graphics, pageIndex);
			return Printable.NO_SUCH_PAGE;
		}
		try {
			synchronized (ejectObject) {
				ejectObject.acquire();
				renderPrintQueue(graphics, pageIndex);
			}
			return Printable.PAGE_EXISTS;
		} catch (Throwable t) {
			log(t);
			return Printable.NO_SUCH_PAGE;
		}
	}

	/**
	 * Removes the print-dialog keys from the shared attribute table; other keys such as margins
	 * and dash patterns stay.
	 */
	public void clearDialog() {
		attributes.remove("RETURN");
		attributes.remove("EXTENDED_ERROR");
		attributes.remove("ALL_PAGES_FLAG");
		attributes.remove("SELECTION_FLAG");
		attributes.remove("PAGE_NUMBERS_FLAG");
		attributes.remove("NO_SELECTION_FLAG");
		attributes.remove("NO_PAGE_NUMBERS_FLAG");
		attributes.remove("COLLATE_FLAG");
		attributes.remove("PRINT_SETUP_FLAG");
		attributes.remove("PRINT_TO_FILE_FLAG");
		attributes.remove("NO_WARNING_FLAG");
		attributes.remove("USER_DEVICE_MODE_COPIES_FLAG");
		attributes.remove("DISABLE_PRINT_TO_FILE_FLAG");
		attributes.remove("HIDE_PRINT_TO_FILE_FLAG");
		attributes.remove("NO_NETWORK_BUTTON_FLAG");
		attributes.remove("FROM_PAGE");
		attributes.remove("TO_PAGE");
		attributes.remove("MIN_PAGE");
		attributes.remove("MAX_PAGE");
		attributes.remove("PRINT_DIALOG_COPIES");
		attributes.remove("DEVICE_NAME");
		attributes.remove("ORIENTATION");
		attributes.remove("PAPER_SIZE");
		attributes.remove("PAPER_LENGTH");
		attributes.remove("PAPER_WIDTH");
		attributes.remove("SCALE");
		attributes.remove("DEVICE_MODE_COPIES");
		attributes.remove("DEFAULT_SOURCE");
		attributes.remove("PRINT_QUALITY");
		attributes.remove("COLOR");
		attributes.remove("DUPLEX");
		attributes.remove("Y_RESOLUTION");
		attributes.remove("TRUE_TYPE_OPTION");
		attributes.remove("COLLATE");
		attributes.remove("ICM_METHOD");
		attributes.remove("MEDIA_TYPE");
		attributes.remove("DITHER_TYPE");
	}

	/**
	 * Shows the native print dialog; false when there is no job or the user cancels.
	 */
	public boolean displayDialog() {
		if (job != null && job.printDialog()) {
			return true;
		}
		return false;
	}

	/**
	 * SUPPORTED returns a fixed list; JOB_NAME and USER_NAME come from the job once open() has
	 * read them; anything else falls back to the attribute table.
	 */
	public String getDialog(String attribute) {
		attribute = normalizeAttribute(attribute);
		if (attribute != null) {
			if (attribute.startsWith("SUPPORTED")) {
				return "3,JOB_NAME,USER_NAME,COPIES";
			}
			if (attribute.startsWith("JOB_NAME") && jobName != null) {
				return jobName;
			}
			if (attribute.startsWith("USER_NAME") && userName != null) {
				return userName;
			}
		}
		return getAttribute(attribute);
	}

	/**
	 * COPIES is also passed to the live job; every value is then stored in the attribute table.
	 */
	public void setDialog(String attribute, String value) {
		attribute = normalizeAttribute(attribute);
		if (attribute != null && attribute.startsWith("COPIES") && value != null && job != null) {
			job.setCopies(ConvertData.parseInt(value.trim()));
		}
		setAttribute(attribute, value);
	}

	/**
	 * Makes keys case and separator insensitive: ' page-size ' becomes 'PAGE_SIZE'.
	 */
	private String normalizeAttribute(String attribute) {
		return (attribute != null ? attribute.trim().toUpperCase().replace('-', '_').replace(' ', '_') : null);
	}

	public String getAttribute(String attribute) {
		if (attribute != null) {
			attribute = normalizeAttribute(attribute);
			try {
				String value = attributes.get(attribute);
				if (value == null) {
					return null;
				} else {
					return value;
				}
			} catch (Exception cachedValues) {
				log(cachedValues);
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Stores value under the normalized name after applying special keys: the three basic margins
	 * as integers, the three segment lengths as floats, and the four pattern names by parsing
	 * value. A parse failure is logged and the raw value is still stored; a null value removes the
	 * key.
	 */
	public void setAttribute(String attribute, String value) {
		if (attribute != null) {
			attribute = normalizeAttribute(attribute);
			try {
				if ("BASIC_LEFT_MARGIN".equals(attribute)) {
					BASIC_LEFT_MARGIN = Integer.parseInt(value.trim());
				} else if ("BASIC_TOP_MARGIN".equals(attribute)) {
					BASIC_TOP_MARGIN = Integer.parseInt(value.trim());
				} else if ("BASIC_BOTTOM_MARGIN".equals(attribute)) {
					BASIC_BOTTOM_MARGIN = Integer.parseInt(value.trim());
				} else if ("DASH_LENGTH".equals(attribute)) {
					DASH_LENGTH = Float.valueOf(value.trim());
				} else if ("DOT_LENGTH".equals(attribute)) {
					DOT_LENGTH = Float.valueOf(value.trim());
				} else if ("SPACE_LENGTH".equals(attribute)) {
					SPACE_LENGTH = Float.valueOf(value.trim());
				} else if ("DASH_LINE".equals(attribute) || "DOT_LINE".equals(attribute)
						|| "DASH_DOT_LINE".equals(attribute) || "DASH_DOT_DOT_LINE".equals(attribute)) {
					// Pattern text: '-', '.' and ' ' add a dash, dot or space segment times the
					// pending digit multiplier, which then resets to 1; digits 1 to 9 set the
					// multiplier and other characters are ignored. With default lengths '2- .'
					// gives 8, 1, 1.
					int length = value.length();
					float[] pattern = new float[length];
					int count = 0;
					float multiplier = 1.0f;
					for (int i = 0; i < length; i++) {
						switch (value.charAt(i)) {
						case '-':
							pattern[count++] = multiplier * DASH_LENGTH;
							multiplier = 1.0f;
							break;
						case '.':
							pattern[count++] = multiplier * DOT_LENGTH;
							multiplier = 1.0f;
							break;
						case ' ':
							pattern[count++] = multiplier * SPACE_LENGTH;
							multiplier = 1.0f;
							break;
						case '1':
							multiplier = 1.0f;
							break;
						case '2':
							multiplier = 2.0f;
							break;
						case '3':
							multiplier = 3.0f;
							break;
						case '4':
							multiplier = 4.0f;
							break;
						case '5':
							multiplier = 5.0f;
							break;
						case '6':
							multiplier = 6.0f;
							break;
						case '7':
							multiplier = 7.0f;
							break;
						case '8':
							multiplier = 8.0f;
							break;
						case '9':
							multiplier = 9.0f;
							break;
						}
					}
					// Trims the array to the segments actually produced.
					pattern = Arrays.copyOf(pattern, count);
					if ("DASH_LINE".equals(attribute)) {
						DASH_LINE = pattern;
					} else if ("DOT_LINE".equals(attribute)) {
						DOT_LINE = pattern;
					} else if ("DASH_DOT_LINE".equals(attribute)) {
						DASH_DOT_LINE = pattern;
					} else if ("DASH_DOT_DOT_LINE".equals(attribute)) {
						DASH_DOT_DOT_LINE = pattern;
					}
				}
			} catch (Throwable t) {
				log(t);
			}
			if (value == null) {
				attributes.remove(attribute);
			} else {
				attributes.put(attribute, value);
			}
		}
	}

	/**
	 * Picks a point multiplier from the first letter of units: c characters, i inches, m metric, t
	 * or d device units, p points; null, blank or other letters give 1.0.
	 */
	public double getScaleX(String units) {
		if (units == null) {
			return 1.0;
		}
		units = units.trim();
		if (units.length() > 0) {
			switch (units.charAt(0)) {
			case 'c':
			case 'C':
				return multiplierXCharacters;
			case 'i':
			case 'I':
				return multiplierXInches;
			case 'm':
			case 'M':
				return multiplierXMetric;
			case 't':
			case 'T':
			case 'd':
			case 'D':
				return multiplierXDeviceUnits;
			case 'p':
			case 'P':
				return 1.0;
			}
		}
		return 1.0;
	}

	/**
	 * Same unit letters as getScaleX, returning the vertical factors.
	 */
	public double getScaleY(String units) {
		if (units == null) {
			return 1.0;
		}
		units = units.trim();
		if (units.length() > 0) {
			switch (units.charAt(0)) {
			case 'c':
			case 'C':
				return multiplierYCharacters;
			case 'i':
			case 'I':
				return multiplierYInches;
			case 'm':
			case 'M':
				return multiplierYMetric;
			case 't':
			case 'T':
			case 'd':
			case 'D':
				return multiplierYDeviceUnits;
			case 'p':
			case 'P':
				return 1.0;
			}
		}
		return 1.0;
	}

	/**
	 * Queues an image at the position plus margins. Both sizes 0 or less keep its natural size; if
	 * only one is missing it is read from the image through the Canvas observer, which gives -1
	 * while the image size is not yet known.
	 */
	public void draw(Image image, double xpos, double ypos, double width, double height) {
		if (job == null) {
			return;
		}
		if (image != null) {
			if (width <= 0 && height <= 0) {
				addPrintQueue(new PrintQueue(IMAGE, image, (int) (xpos + leftMargin), (int) (ypos + topMargin),
						Color.white));
			} else {
				if (width <= 0) {
					width = image.getWidth(getComponent());
				}
				if (height <= 0) {
					height = image.getHeight(getComponent());
				}
				addPrintQueue(new PrintQueue(IMAGE, image, (int) (xpos + leftMargin), (int) (ypos + topMargin),
						(int) width, (int) height, Color.white));
			}
		}
	}

	/**
	 * Queues a component to be printed into a width by height area at the position plus margins.
	 */
	public void draw(Component component, double xpos, double ypos, double width, double height) {
		if (job == null) {
			return;
		}
		addPrintQueue(new PrintQueue(COMPONENT, component, (int) (xpos + leftMargin), (int) (ypos + topMargin),
				(int) width, (int) height));
	}

	/**
	 * Queues an optional fill in the shade color, then the outline in the pen color, so the
	 * outline lands on top and the pen color is current afterwards. Coordinates are truncated to
	 * int after adding margins.
	 */
	public void drawBox(double xpos, double ypos, double width, double height, boolean shade, boolean _3d,
			boolean raised) {
		if (job == null) {
			return;
		}
		Color c = getPenColor();
		int bx = (int) (xpos + leftMargin);
		int by = (int) (ypos + topMargin);
		int sw = (int) width;
		int sh = (int) height;
		if (shade) {
			addPrintQueue(new PrintQueue(getShadeColor()));
			if (_3d) {
				addPrintQueue(new PrintQueue(FILL3DRECT, bx, by, sw, sh, raised));
			} else {
				addPrintQueue(new PrintQueue(FILLRECT, bx, by, sw, sh));
			}
		}
		addPrintQueue(new PrintQueue(c));
		if (_3d) {
			addPrintQueue(new PrintQueue(DRAW3DRECT, bx, by, sw, sh, raised));
		} else {
			addPrintQueue(new PrintQueue(DRAWRECT, bx, by, sw, sh));
		}
	}

	/**
	 * Rounded variant; arcWidth and arcHeight are the corner arc sizes.
	 */
	public void drawBox(double xpos, double ypos, double width, double height, boolean shade, int arcWidth,
			int arcHeight) {
		if (job == null) {
			return;
		}
		Color c = getPenColor();
		int bx = (int) (xpos + leftMargin);
		int by = (int) (ypos + topMargin);
		int sw = (int) width;
		int sh = (int) height;
		if (shade) {
			addPrintQueue(new PrintQueue(getShadeColor()));
			addPrintQueue(new PrintQueue(FILLROUNDRECT, bx, by, sw, sh, arcWidth, arcHeight));
		}
		addPrintQueue(new PrintQueue(c));
		addPrintQueue(new PrintQueue(DRAWROUNDRECT, bx, by, sw, sh, arcWidth, arcHeight));
	}

	/**
	 * Same fill-then-outline order as drawBox, for the ellipse inside the box.
	 */
	public void drawOval(double xpos, double ypos, double width, double height, boolean shade) {
		if (job == null) {
			return;
		}
		Color c = getPenColor();
		int bx = (int) (xpos + leftMargin);
		int by = (int) (ypos + topMargin);
		int sw = (int) width;
		int sh = (int) height;
		if (shade) {
			addPrintQueue(new PrintQueue(getShadeColor()));
			addPrintQueue(new PrintQueue(FILLOVAL, bx, by, sw, sh));
		}
		addPrintQueue(new PrintQueue(c));
		addPrintQueue(new PrintQueue(DRAWOVAL, bx, by, sw, sh));
	}

	/**
	 * startAngle is the start in degrees and endAngle is passed to Graphics as the arc extent.
	 */
	public void drawArc(double xpos, double ypos, double width, double height, boolean shade, int startAngle,
			int endAngle) {
		if (job == null) {
			return;
		}
		Color c = getPenColor();
		int bx = (int) (xpos + leftMargin);
		int by = (int) (ypos + topMargin);
		int sw = (int) width;
		int sh = (int) height;
		if (shade) {
			addPrintQueue(new PrintQueue(getShadeColor()));
			addPrintQueue(new PrintQueue(FILLARC, bx, by, sw, sh, startAngle, endAngle));
		}
		addPrintQueue(new PrintQueue(c));
		addPrintQueue(new PrintQueue(DRAWARC, bx, by, sw, sh, startAngle, endAngle));
	}

	/**
	 * Queues the pen color and a line between the two points, both offset by the margins, and
	 * remembers the end for drawLineTo.
	 */
	public void drawLine(double x1, double y1, double x2, double y2) {
		if (job == null) {
			return;
		}
		Color c = getPenColor();
		addPrintQueue(new PrintQueue(c));
		addPrintQueue(new PrintQueue(DRAWLINE, (int) (x1 + leftMargin), (int) (y1 + topMargin),
				(int) (x2 + leftMargin), (int) (y2 + topMargin)));
		lineFromX = x2;
		lineFromY = y2;
	}

	/**
	 * Only moves the start point; nothing is queued.
	 */
	public void drawLineFrom(double x1, double y1) {
		lineFromX = x1;
		lineFromY = y1;
	}

	/**
	 * Draws from the remembered point and makes the new end the next start, so drawLineFrom(0,0),
	 * drawLineTo(10,0), drawLineTo(10,10) draws two joined segments.
	 */
	public void drawLineTo(double x2, double y2) {
		if (job == null) {
			return;
		}
		drawLine(lineFromX, lineFromY, x2, y2);
	}

	/**
	 * Null resets the shade to light gray.
	 */
	public void setShadeColor(Color shade) {
		if (shade == null) {
			shade = Color.lightGray;
		}
		shadeColor = shade;
	}

	public Color getShadeColor() {
		if (shadeColor != null) {
			return shadeColor;
		} else {
			return Color.lightGray;
		}
	}

	/**
	 * Records the pen color for later drawing calls and queues a stroke change carrying the width
	 * in f1 and the style in f2.
	 */
	public void setPen(int penStyle, double penWidth, Color penColor) {
		this.penColor = penColor;
		addPrintQueue(new PrintQueue(SETSTROKE, penWidth, penStyle, 0));
	}

	/**
	 * Falls back to the text color when no pen color is set.
	 */
	public Color getPenColor() {
		return penColor != null ? penColor : getTextColor();
	}

	public double getPositionX() {
		return xpos;
	}

	public double getPositionY() {
		return ypos;
	}

	public void setPositionX(double xpos) {
		this.xpos = xpos;
	}

	public void setPositionY(double ypos) {
		this.ypos = ypos;
	}

	/**
	 * Resets page counters, margins and text styles before a new job; the top margin takes the
	 * pending nextTopMargin.
	 */
	private void init() {
		lastPageIndex = -1;
		previousPageIndex = -1;
		pageIndex = 0;
		leftMargin = BASIC_LEFT_MARGIN;
		topMargin = nextTopMargin;
		bottomMargin = BASIC_BOTTOM_MARGIN;
		fontUnderline = false;
		fontStrikeOut = false;
		fontDoubleStrike = false;
		resetX();
		resetY();
	}

	/**
	 * Starts a job: reads dialog and paper attributes from the shared table, builds the
	 * PageFormat, parses key=value tokens from filename, derives page and font metrics, then
	 * starts the thread that runs PrinterJob.print. Returns false if no job is available, the
	 * dialog is cancelled or any step throws.
	 */
	public boolean open(boolean dialogEnabled, boolean rawMode, String filename) {
		try {
			init();
			// A '?' or the text NEW in any case inside filename forces the print dialog.
			if (filename == null) {
				filename = "";
			} else if (filename.indexOf('?') >= 0) {
				dialogEnabled = true;
			} else if (filename.toUpperCase().indexOf("NEW") >= 0) {
				dialogEnabled = true;
			}
			job = PrinterJob.getPrinterJob();
			if (job == null) {
				return false;
			}
			// A cancelled dialog clears job, so every drawing call after a failed open is a no-op.
			if (dialogEnabled) {
				if (displayDialog() == false) {
					job = null;
					return false;
				} else {
					dialogEnabled = false;
				}
			}
			jobName = job.getJobName();
			userName = job.getUserName();
			pageFormat = job.defaultPage();
			{
				// PAGE_SETUP, PAGE_DIALOG or PRINT_SETUP starting with 1, y or Y shows the page
				// setup dialog; the first of those keys that is set decides.
				String value = getDialog("PAGE_SETUP");
				if (value == null) {
					value = getDialog("PAGE_DIALOG");
				}
				if (value == null) {
					value = getDialog("PRINT_SETUP");
				}
				if (value != null && value.length() > 0) {
					switch (value.charAt(0)) {
					case '1':
					case 'y':
					case 'Y':
						pageFormat = job.pageDialog(pageFormat);
						break;
					default:
						break;
					}
				}
			}
			{
				String value = getDialog("ORIENTATION");
				if (value != null) {
					value = value.trim().toUpperCase();
					if (value.startsWith("1") || value.startsWith("")) {
						pageFormat.setOrientation(PageFormat.PORTRAIT);
					} else if (value.startsWith("2") || value.startsWith("")) {
						pageFormat.setOrientation(PageFormat.LANDSCAPE);
					} else if (value.startsWith("3") || value.startsWith("")) {
						pageFormat.setOrientation(PageFormat.REVERSE_LANDSCAPE);
					}
				}
			}
			double width = -1;
			double height = -1;
			double imageWidth = -1;
			double imageHeight = -1;
			double imageX = 72.0;
			double imageY = 72.0;
			{
				int type;
				// Paper size may be a number or a name; a name is mapped to its number, and
				// anything unrecognised leaves type 0, which keeps the default paper.
				String value = getDialog("PAPER_SIZE");
				if (value == null) {
					value = getDialog("PAPERSIZE");
				}
				if (value != null) {
					type = 0;
					try {
						type = Integer.parseInt(value.trim());
					} catch (Throwable t) {
						value = value.trim().toUpperCase();
						if ("LETTER".equals(value)) {
							type = 1;
						} else if ("LETTERSMALL".equals(value)) {
							type = 2;
						} else if ("TABLOID".equals(value)) {
							type = 3;
						} else if ("LEDGER".equals(value)) {
							type = 4;
						} else if ("LEGAL".equals(value)) {
							type = 5;
						} else if ("STATEMENT".equals(value)) {
							type = 6;
						} else if ("EXECUTIVE".equals(value)) {
							type = 7;
						} else if ("".equals(value)) {
							type = 8;
						} else if ("".equals(value)) {
							type = 9;
						} else if ("".equals(value)) {
							type = 10;
						} else if ("".equals(value)) {
							type = 11;
						} else if ("".equals(value)) {
							type = 12;
						} else if ("".equals(value)) {
							type = 13;
						} else if ("FOLIO".equals(value)) {
							type = 14;
						} else if ("QUARTO".equals(value)) {
							type = 15;
						} else if ("".equals(value)) {
							type = 16;
						} else if ("".equals(value)) {
							type = 17;
						} else if ("NOTE".equals(value)) {
							type = 18;
						} else if ("ENV9".equals(value)) {
							type = 19;
						} else if ("ENV10".equals(value)) {
							type = 20;
						} else if ("ENV11".equals(value)) {
							type = 21;
						} else if ("ENV12".equals(value)) {
							type = 22;
						} else if ("ENV14".equals(value)) {
							type = 23;
						} else if ("CSHEET".equals(value)) {
							type = 24;
						} else if ("DSHEET".equals(value)) {
							type = 25;
						} else if ("ESHEET".equals(value)) {
							type = 26;
						} else if ("ENVD1".equals(value) || "".equals(value)) {
							type = 27;
						} else if ("ENVC5".equals(value)) {
							type = 28;
						} else if ("ENVC3".equals(value)) {
							type = 29;
						} else if ("ENVC4".equals(value)) {
							type = 30;
						} else if ("ENVC6".equals(value)) {
							type = 31;
						} else if ("ENVC65".equals(value)) {
							type = 32;
						} else if ("".equals(value)) {
							type = 33;
						} else if ("".equals(value)) {
							type = 34;
						} else if ("".equals(value)) {
							type = 35;
						} else if ("ENVITALY".equals(value)) {
							type = 36;
						} else if ("ENVPERSONAL".equals(value)) {
							type = 38;
						} else if ("FANFOLDUS".equals(value)) {
							type = 39;
						} else if ("FANFOLDSTDGERMAN".equals(value)) {
							type = 40;
						} else if ("FANFOLDLGLGERMAN".equals(value)) {
							type = 41;
						} else if ("ENVMONARCH".equals(value)) {
							type = 42;
						} else if ("MONARCH".equals(value)) {
							type = 43;
						} else if ("EUROPOSTCARD".equals(value)) {
							type = 44;
						} else if ("B5_JAPAN".equals(value)) {
							type = 45;
						} else if ("HALF_LETTER".equals(value)) {
							type = 46;
						}
					}
				} else {
					type = 0;
				}
				// Sizes are in points, 72 per inch, e.g. 612 by 792 is 8.5 by 11 inches; a type
				// without a case leaves width and height at -1.
				switch (type) {
				case 1: // LETTER
					width = 612.0;
					height = 792.0;
					break;
				case 2: // LETTERSMALL
					width = 612.0;
					height = 792.0;
					break;
				case 3: // TABLOID
					width = 794.0;
					height = 1227.0;
					break;
				case 4: // LEDGER
					width = 794.0;
					height = 1227.0;
					break;
				case 5: // LEGAL
					width = 612.0;
					height = 1008.0;
					break;
				case 6: // STATEMENT
				case 7: // EXECUTIVE
					width = 522.072;
					height = 756.0;
					break;
				case 8:
					width = 841.88976;
					height = 1190.5512;
					break;
				case 9:
					width = 595.224;
					height = 841.824;
					break;
				case 10:
					width = 595.224;
					height = 841.824;
					break;
				case 11:
					width = 420.94488;
					height = 595.27559;
					break;
				case 12:
					width = 730.0;
					height = 1034.0;
					break;
				case 13:
					width = 500.0;
					height = 710.0;
					break;
				case 14: // FOLIO
				case 15: // QUARTO
				case 16:
					width = 720.0;
					height = 1008.00;
					break;
				case 17:
					width = 792.0;
					height = 1224.0;
					break;
				case 18: // NOTE
					width = 612.00;
					height = 792.00;
					break;
				case 19: // ENV9
				case 20: // ENV10
					width = 297.0;
					height = 684.00;
					break;
				case 21: // ENV11
				case 22: // ENV12
				case 23: // ENV14
				case 24: // CSHEET
					width = 216.0;
					height = 279.5;
					break;
				case 25: // DSHEET
					width = 279.5;
					height = 432.0;
					break;
				case 26: // ESHEET
					width = 432.0;
					height = 559.0;
					break;
				case 27: // ENVD1
					width = 311.76;
					height = 649.08;
					break;
				case 28: // ENVC5
					width = 459.144;
					height = 649.08;
					break;
				case 29: // ENVC3
				case 30: // ENVC4
				case 31: // ENVC6
				case 32: // ENVC65
				case 33:
				case 34:
					width = 498.888;
					height = 708.624;
					break;
				case 35:
				case 36: // ENVITALY
				case 38: // ENVPERSONAL
				case 39: // FANFOLDUS
				case 40: // FANFOLDSTDGERMAN
				case 41: // FANFOLDLGLGERMAN
				case 42: // ENVMONARCH
					width = 278.928;
					height = 540.0;
					break;
				case 43: // MONARCH
					width = 280.00;
					height = 542.00;
					break;
				case 44: // EUROPOSTCARD
					width = 298.00;
					height = 420.00;
					break;
				case 45: // B5_JAPAN
					width = 517.00;
					height = 730.00;
					break;
				case 46: // HALF_LETTER
					width = 612.00;
					height = 397.00;
					break;
				default:
					break;
				}
			}
			{
				// Explicit length and width override the paper size; a value that does not parse
				// is ignored.
				String value = getDialog("PAPER_LENGTH");
				if (value == null) {
					value = getDialog("PAPERLENGTH");
				}
				if (value != null) {
					try {
						height = Float.valueOf(value.trim()).floatValue();
					} catch (Throwable t) {
					}
				}
			}
			{
				String value = getDialog("PAPER_WIDTH");
				if (value == null) {
					value = getDialog("PAPERWIDTH");
				}
				if (value != null) {
					try {
						width = Float.valueOf(value.trim()).floatValue();
					} catch (Throwable t) {
					}
				}
			}
			{
				Paper modify = pageFormat.getPaper();
				if (imageWidth > 0 && imageHeight > 0) {
					modify.setImageableArea(imageX, imageY, imageWidth, imageHeight);
				}
				// The paper size changes only when both dimensions are positive.
				if (width > 0 && height > 0) {
					modify.setSize(width, height);
				}
				pageFormat.setPaper(modify);
			}
			// validatePage may adjust the format to what the printer supports; the imageable area
			// is then reset to the basic margins.
			pageFormat = job.validatePage(pageFormat);
			{
				Paper paper = pageFormat.getPaper();
				paper.setImageableArea(BASIC_LEFT_MARGIN, BASIC_TOP_MARGIN,
						paper.getWidth() - BASIC_LEFT_MARGIN, paper.getHeight() - BASIC_TOP_MARGIN
								- BASIC_BOTTOM_MARGIN);
				pageFormat.setPaper(paper);
			}
			String pf_font = "Monospaced";
			int pf_size = -1;
			int pf_style = Font.PLAIN;
			boolean pf_bold = false;
			boolean pf_italic = false;
			// -1 asks for the centred default computed below unless a MARGINX or MARGINY token
			// sets a value.
			translatex = -1;
			translatey = -1;
			// HEIGHT_ADJUST scales the row height, the two page-size factors shrink the usable
			// area, and DPI sets the device unit; tokens can override each.
			double HEIGHT_ADJUST = 0.97, PAGESIZE_WIDTH_ADJUST = 0.93, PAGESIZE_HEIGHT_ADJUST = 0.91, DIMENSION = 0.825;
			int DPI = 600;
			try {
				StringTokenizer st = new StringTokenizer(filename, "");
				while (st.hasMoreTokens()) {
					String token = st.nextToken();
					String value = "";
					// Each token is split at its first '=' into a value and a name, which is
					// trimmed and upper-cased; flag names such as BOLD, ITALIC, PLAIN and TEXT
					// need no value.
					if (token != null) {
						int equals = token.indexOf('=');
						if (equals >= 0) {
							value = token.substring(equals + 1);
							token = token.substring(0, equals);
						}
						token = token.trim().toUpperCase();
						if (token.equals("FONT")) {
							pf_font = value;
						} else if (token.equals("SIZE")) {
							pf_size = ConvertData.parseInt(value.trim());
						} else if (token.equals("COLS")) {
							cols = ConvertData.parseInt(value.trim());
						} else if (token.equals("ROWS")) {
							rows = ConvertData.parseInt(value.trim());
						} else if (token.equals("CODEPAGE") || token.equals("")) {
							value = value.trim();
						} else if (token.equals("ALIGNX")) {
							alignx = ConvertData.parseInt(value.trim());
						} else if (token.equals("ALIGNY")) {
							aligny = ConvertData.parseInt(value.trim());
						} else if (token.equals("MARGINX")) {
							translatex = ConvertData.parseInt(value.trim());
						} else if (token.equals("MARGINY")) {
							translatey = ConvertData.parseInt(value.trim());
						} else if (token.equals("DPI")) {
							DPI = ConvertData.parseInt(value.trim());
						} else if (token.equals("BOLD")) {
							pf_bold = true;
						} else if (token.equals("ITALIC")) {
							pf_italic = true;
						} else if (token.equals("PLAIN")) {
							pf_bold = false;
							pf_italic = false;
						} else if (token.equals("GRAPHICS") || token.equals("")) {
							enableGraphics = true;
							if (value != null && value.length() > 0) {
								graphicsTag = value;
							}
						} else if (token.equals("TEXT")) {
							enableGraphics = false;
						} else if (token.equals("HEIGHT-ADJUST")) {
							// Non-positive adjust factors revert to their defaults.
							HEIGHT_ADJUST = Double.valueOf(value.trim());
							if (HEIGHT_ADJUST <= 0) {
								HEIGHT_ADJUST = 0.97;
							}
						} else if (token.equals("PAGE-WIDTH-ADJUST")) {
							PAGESIZE_WIDTH_ADJUST = Double.valueOf(value.trim());
							if (PAGESIZE_WIDTH_ADJUST <= 0) {
								PAGESIZE_WIDTH_ADJUST = 0.93;
							}
						} else if (token.equals("PAGE-HEIGHT-ADJUST")) {
							PAGESIZE_HEIGHT_ADJUST = Double.valueOf(value.trim());
							if (PAGESIZE_HEIGHT_ADJUST <= 0) {
								PAGESIZE_HEIGHT_ADJUST = 0.91;
							}
						} else if (token.equals("DIMENSION")) {
							DIMENSION = Double.valueOf(value.trim());
							if (DIMENSION <= 0) {
								DIMENSION = 0.825;
							}
						}
					}
				}
			} catch (Throwable tokenizationException) {
				log(tokenizationException);
			}
			{
				// Derives the conversion factors from 72 points per inch: metric is 72 * 0.3937 =
				// 28.3464 points and a device unit is 72 / DPI, 0.12 at 600 DPI.
				double pagesize_width = pageFormat.getWidth();
				double pagesize_height = pageFormat.getHeight();
				pageBoundaryX = (int) pagesize_width;
				pageBoundaryY = (int) pagesize_height;
				int pixelsPerInch = 72;
				multiplierXInches = (double) pixelsPerInch;
				multiplierYInches = (double) pixelsPerInch;
				multiplierXMetric = multiplierXInches * 0.3937;
				multiplierYMetric = multiplierYInches * 0.3937;
				multiplierYDeviceUnits = (double) pixelsPerInch / (double) DPI;
				multiplierXDeviceUnits = (double) pixelsPerInch / (double) DPI;
				{
					// Worked for 612 by 792 and 80 columns: the adjusted area is 569 by 720,
					// translatex 21 and translatey 36; the point size is 80/80*12 = 12, so 792/12
					// = 66 lines; font height is ceil(720/66) - 1 = 10, character width 569/80 = 7
					// and row height 10 * 0.97 = 9.7.
					int adjust_pagesize_width = (int) (pagesize_width * PAGESIZE_WIDTH_ADJUST);
					int adjust_pagesize_height = (int) (pagesize_height * PAGESIZE_HEIGHT_ADJUST);
					if (translatex < 0) {
						translatex = (int) ((pagesize_width - adjust_pagesize_width) / 2);
					}
					if (translatey < 0) {
						translatey = (int) ((pagesize_height - adjust_pagesize_height) / 2);
					}
					double desiredPointSize = ((double) 80 / cols) * (double) 12;
					double doublePrinterPageLength = pageFormat.getHeight() / desiredPointSize;
					printerPageLength = (int) (doublePrinterPageLength);
					if (rows == -1) {
						rows = printerPageLength;
					}
					// rows can lower the page length but never raise it.
					if (rows < printerPageLength) {
						printerPageLength = rows;
					}
					printerFontHeight = (int) Math.ceil(adjust_pagesize_height / doublePrinterPageLength);
					printerFontHeight--;
					// Without a SIZE token the computed font height becomes the point size.
					if (pf_size < 0) {
						pf_size = printerFontHeight;
					}
					if (pf_bold) {
						pf_style |= Font.BOLD;
					}
					if (pf_italic) {
						pf_style |= Font.ITALIC;
					}
					int renderHeight = printerFontHeight;
					printerFontWidth = adjust_pagesize_width / cols;
					printerFontMetricHeight = (double) renderHeight * HEIGHT_ADJUST;
				}
			}
			// setPrintable must come before print; the job then calls print(Graphics, PageFormat,
			// int) on the background thread for each page.
			job.setPrintable(this, pageFormat);
			PrinterJob backgroundPrintJob = job;
			// Runs PrinterJob.print off the caller's thread, since the job calls back into
			// print(), which waits on ejectObject for each new page; Shutdown's increase and
			// decrease calls bracket it, the decrease in finally so it runs even when printing
			// throws.
			Thread backgroundJob = new ThreadQueue("CobolPrinter12 print job") {
				public void run() {
					try {

						Shutdown.increaseCobolThreadDependencies();

						backgroundPrintJob.print();
					} catch (PrinterException printerException) {
						log(printerException);
					} finally {
						Shutdown.decreaseCobolThreadDependencies();
					}
				}
			};
			// Font and positions are set before the thread starts so resetY uses the new font
			// height and the now-known page height.
			setDefaultFont(new Font(pf_font, pf_style, pf_size));
			resetX();
			resetY();
			backgroundJob.start();
			return true; 
		} catch (Throwable logException) {
			log(logException);
			return false; 
		}
	}

	/**
	 * Ends the current page: draws pending connectors on it, then advances pageIndex and releases
	 * ejectObject so print() can render the finished page, and resets the position for the next
	 * page.
	 */
	public void eject() {
		if (job == null) {
			return;
		}
		try {
			realizeConnectors();
			try {
				synchronized (ejectObject) {
					pageIndex++;
					ejectObject.release();
					resetX();
					resetY();
				}
			} catch (Throwable t) {
				log(t);
			}
		} catch (Exception e) {
			log(e);
		}
	}

	/**
	 * Marks the page after the current one as the end, then ejects, so print() renders the last
	 * page and reports NO_SUCH_PAGE for the next index; e.g. with pageIndex 2, lastPageIndex
	 * becomes 3 and pages 0 to 2 print. Clearing job turns later calls into no-ops.
	 */
	public void close() {
		lastPageIndex = pageIndex + 1;
		eject();
		job = null;
	}

	/**
	 * Returns to the default font set by the first setFont or setDefaultFont.
	 */
	public void clearFont() {
		setFont(defaultFont);
	}

	/**
	 * Width of text and line height of the current font, or null when there are no metrics.
	 */
	public Dimension getTextExtent(String text) {
		FontMetrics fontMetrics = getFontMetrics();
		if (fontMetrics != null) {
			int width = fontMetrics.stringWidth(text);
			int height = fontMetrics.getHeight();
			return new Dimension(width, height);
		} else {
			return null;
		}
	}

	public double getTextPositionX(boolean bottom) {
		return xpos;
	}

	/**
	 * Converts the stored baseline to the top (ypos minus fontAscent) or bottom (plus descent) of
	 * the line; with ypos 100 and fontAscent 21 the top is 79.
	 */
	public double getTextPositionY(boolean bottom) {
		if (bottom) {
			return ypos + fontDescent;
		} else {
			return ypos - fontAscent;
		}
	}

	/**
	 * The style flags only affect textOut, which draws underline and strike lines itself.
	 */
	public void setFont(Font f, boolean underline, boolean strikeOut, boolean doubleStrike) {
		fontUnderline = underline;
		fontStrikeOut = strikeOut;
		fontDoubleStrike = doubleStrike;
		setFont(f);
	}

	public boolean isFontUnderline() {
		return fontUnderline;
	}

	public boolean isFontStrikeOut() {
		return fontStrikeOut;
	}

	public boolean isFontDoubleStrike() {
		return fontDoubleStrike;
	}

	/**
	 * The first call also fixes the default font, and a null font means the default. Without a job
	 * nothing is queued and the metrics stay as they were; otherwise it queues the font and
	 * recomputes the metrics that layout uses.
	 */
	public void setFont(Font f) {
		if (defaultFont == null) {
			defaultFont = f;
		}
		if (f == null) {
			f = defaultFont;
		}
		if (job == null) {
			return;
		}
		addPrintQueue(new PrintQueue(f));
		font = f;
		fontMetrics = Utils.getFontMetrics(font);
		// fontAscent is height plus ascent, e.g. 12 + 9 = 21.
		fontAscent = fontMetrics.getHeight() + fontMetrics.getAscent();
		fontDescent = fontMetrics.getDescent();
		// Line advance from integer metrics: with height 12, descent 3, leading 0 and ascent 9 it
		// is (12 - 3 + 9) / 2 - 1 = 8, and at least 1.
		multiplierYCharacters = (fontMetrics.getHeight() - fontMetrics.getDescent() + (fontMetrics.getLeading() + fontMetrics
				.getAscent())) / 2 - 1;
		if (multiplierYCharacters < 1.0) {
			multiplierYCharacters = 1.0;
		}
		int totalWidth = 0;
		int totalCount = 0;
		int indiWidth = 0;
		// Character width is the mean width of codes 0 to 127 that are wider than 1 point, so
		// zero-width control characters are skipped; with no such characters the line height is
		// used.
		for (int i = 0; i < 128; i++) {
			indiWidth = fontMetrics.charWidth(i);
			if (indiWidth > 1) {
				totalCount++;
				totalWidth += indiWidth;
			}
		}
		if (totalCount > 0) {
			multiplierXCharacters = (double) totalWidth / (double) totalCount;
		} else {
			multiplierXCharacters = multiplierYCharacters;
		}
		// Device units return to 0.12 points each.
		multiplierYDeviceUnits = 0.12;
		multiplierXDeviceUnits = 0.12;
	}

	/**
	 * Same metric setup as setFont, but nothing is queued and it works without a job; open() uses
	 * it before the print thread starts. The default font is only assigned while none is set.
	 */
	public void setDefaultFont(Font f) {
		if (defaultFont == null) {
			defaultFont = f;
		}
		if (f == null) {
			f = defaultFont;
		}
		font = f;
		fontMetrics = Utils.getFontMetrics(font);
		fontAscent = fontMetrics.getHeight() + fontMetrics.getAscent();
		fontDescent = fontMetrics.getDescent();
		multiplierYCharacters = (fontMetrics.getHeight() - fontMetrics.getDescent() + (fontMetrics.getLeading() + fontMetrics
				.getAscent())) / 2 - 1;
		if (multiplierYCharacters < 1.0) {
			multiplierYCharacters = 1.0;
		}
		int totalWidth = 0;
		int totalCount = 0;
		int indiWidth = 0;
		for (int i = 0; i < 128; i++) {
			indiWidth = fontMetrics.charWidth(i);
			if (indiWidth > 1) {
				totalCount++;
				totalWidth += indiWidth;
			}
		}
		if (totalCount > 0) {
			multiplierXCharacters = (double) totalWidth / (double) totalCount;
		} else {
			multiplierXCharacters = multiplierYCharacters;
		}
		multiplierYDeviceUnits = 0.12;
		multiplierXDeviceUnits = 0.12;
	}

	/**
	 * Creates a 10-point Monospaced font through setFont when none is set.
	 */
	public Font getFont() {
		if (font == null) {
			setFont(new Font("Monospaced", 0, 10));
		}
		return font;
	}

	public FontMetrics getFontMetrics() {
		if (fontMetrics == null) {
			getFont();
		}
		return fontMetrics;
	}

	/**
	 * Truncated to whole points.
	 */
	public void setLineExtend(double extend) {
		lineExtend = (int) extend;
	}

	public void setPitch(int pitchType) {
	}

	public void setTabStop(double tabStop) {
		this.tabStop = (int) tabStop;
	}

	public void setTextColor(Color textColor) {
		this.textColor = textColor;
	}

	public Color getTextColor() {
		return textColor != null ? textColor : Color.black;
	}

	public void setTextPositionX(double xpos, boolean bottom) {
		this.xpos = xpos;
	}

	/**
	 * Inverse of getTextPositionY: a top position gets fontAscent added back, so 79 with
	 * fontAscent 21 stores 100.
	 */
	public void setTextPositionY(double ypos, boolean bottom) {
		if (bottom) {
			this.ypos = ypos - fontDescent;
		} else {
			this.ypos = ypos + fontAscent;
		}
	}

	/**
	 * Draws text at the given baseline with line feeds and carriage returns handled here, optional
	 * shading behind and a box around it, and leaves xpos and ypos after the last segment.
	 */
	public void textOut(String text, double xpos, double ypos, boolean box, boolean shade) {
		if (job == null) {
			return;
		}
		addPrintQueue(new PrintQueue(getFont()));
		Color c = getTextColor();
		int w = fontMetrics.stringWidth(text);
		int h = (int) multiplierYCharacters;
		int lineHeight = h;
		int lines = 1;
		int advances = 0;
		int textLength = text.length();
		// Box height counts lines and carriage returns: with multiplierYCharacters 8, 'AB\nC' has
		// 2 lines, so h is 16.
		for (int i = 0; i < textLength; i++) {
			if (text.charAt(i) == '\n') {
				lines++;
			}
			if (text.charAt(i) == '\r') {
				advances++;
			}
		}
		h *= lines;
		h += (advances * lineExtend);

		int x = (int) xpos;
		int y = (int) ypos;

		// The box starts 2 points left of the text and h above the baseline, so it covers the
		// lines above; with y 100, h 16 and topMargin 12 its top is at 96.
		int boxOffsetX = x + leftMargin - 2;
		int boxOffsetY = y - h + topMargin;

		int widestW = -1;
		// The shade uses the width of the whole text including control characters, while the
		// outline below uses the widest segment.
		if (w > 0 && shade) {
			addPrintQueue(new PrintQueue(getShadeColor()));
			addPrintQueue(new PrintQueue(FILLRECT, boxOffsetX, boxOffsetY, w + 2, h + 2));
		}
		addPrintQueue(new PrintQueue(c));

		StringBuffer result = new StringBuffer();
		String resultString = null;
		char ch = 0;
		int stringWidth;
		int descender = fontMetrics.getDescent();
		// Each line feed or carriage return flushes the collected segment as a string with its
		// underline, strike-out and double-strike extras; NUL characters are dropped.
		for (int i = 0; i < textLength; i++) {
			ch = text.charAt(i);
			switch (ch) {
			case 0:
				// ignore nulls
				break;
			// A line feed moves down one line height minus lineExtend but keeps x after the
			// flushed segment.
			case '\n':
				// newline
				resultString = result.toString();
				if (resultString != null && resultString.length() > 0) {
					addPrintQueue(new PrintQueue(DRAWSTRING, resultString, x + leftMargin, y + topMargin));
					stringWidth = fontMetrics.stringWidth(resultString);
					if (stringWidth > widestW) {
						widestW = stringWidth;
					}
					// Underline sits one descent below the baseline, strike-out half a line above
					// it, and double strike repeats the string 1 point to the right.
					if (fontUnderline) {
						addPrintQueue(new PrintQueue(DRAWLINE, x + leftMargin, y + topMargin + descender, x
								+ leftMargin + stringWidth, y + topMargin + descender));
					}
					if (fontStrikeOut) {
						addPrintQueue(new PrintQueue(DRAWLINE, x + leftMargin, y + topMargin - (lineHeight / 2), x + leftMargin
								+ stringWidth, y + topMargin - (lineHeight / 2)));
					}
					if (fontDoubleStrike) {
						addPrintQueue(new PrintQueue(DRAWSTRING, resultString, x + leftMargin + 1, y + topMargin));
					}
					x += stringWidth;
				}
				result.setLength(0);
				y += lineHeight;
				y -= lineExtend;
				break;
			// A carriage return sets x to 0 and moves down by lineExtend.
			case '\r':
				// carriage return
				resultString = result.toString();
				if (resultString != null && resultString.length() > 0) {
					addPrintQueue(new PrintQueue(DRAWSTRING, resultString, x + leftMargin, y + topMargin));
					stringWidth = fontMetrics.stringWidth(resultString);
					if (stringWidth > widestW) {
						widestW = stringWidth;
					}
					if (fontUnderline) {
						addPrintQueue(new PrintQueue(DRAWLINE, x + leftMargin, y + topMargin + descender, x
								+ leftMargin + stringWidth, y + topMargin + descender));
					}
					if (fontStrikeOut) {
						addPrintQueue(new PrintQueue(DRAWLINE, x + leftMargin, y + topMargin - (lineHeight / 2), x + leftMargin
								+ stringWidth, y + topMargin - (lineHeight / 2)));
					}
					if (fontDoubleStrike) {
						addPrintQueue(new PrintQueue(DRAWSTRING, resultString, x + leftMargin + 1, y + topMargin));
					}
					x += stringWidth;
				}
				result.setLength(0);
				y += lineExtend;
				x = 0;
				break;
			default:
				result.append(ch);
				break;
			}
		}
		// Flushes the text after the last control character the same way.
		if (result.length() > 0) {
			resultString = result.toString();
			if (resultString != null && resultString.length() > 0) {
				addPrintQueue(new PrintQueue(DRAWSTRING, resultString, x + leftMargin, y + topMargin));
				stringWidth = fontMetrics.stringWidth(resultString);
				if (stringWidth > widestW) {
					widestW = stringWidth;
				}
				if (fontUnderline) {
					addPrintQueue(new PrintQueue(DRAWLINE, x + leftMargin, y + topMargin + descender, x + leftMargin
							+ stringWidth, y + topMargin + descender));
				}
				if (fontStrikeOut) {
					addPrintQueue(new PrintQueue(DRAWLINE, x + leftMargin, y + topMargin - (lineHeight / 2), x + leftMargin
							+ stringWidth, y + topMargin - (lineHeight / 2)));
				}
				if (fontDoubleStrike) {
					addPrintQueue(new PrintQueue(DRAWSTRING, resultString, x + leftMargin + 1, y + topMargin));
				}
				x += stringWidth;
			}
		}
		// Stores the end position, margins not included.
		this.xpos = x;
		this.ypos = y;
		w = widestW;
		// The pen-colored outline is drawn only when some segment had width.
		if (w > 0) {
			addPrintQueue(new PrintQueue(c));
			if (box) {
				addPrintQueue(new PrintQueue(DRAWRECT, boxOffsetX, boxOffsetY, w + 2, h + 2));
			}
		}
	}

	private int indexOfEscapesFull(String text) {
		return indexOfAny(text, ESCAPES_FULL);
	}

	private int indexOfEscapesSimple(String text) {
		return indexOfAny(text, ESCAPES_SIMPLE);
	}

	/**
	 * Smallest index of any listed character, or -1 when none occurs or the list is empty; for
	 * 'ab\r\ncd' with the simple set it is 2.
	 */
	private int indexOfAny(String text, char[] escapes) {
		int min = Integer.MAX_VALUE;
		int index = -1;
		if (escapes != null) {
			int length = escapes.length;
			for (int i = 0; i < length; i++) {
				index = text.indexOf(escapes[i]);
				if (index >= 0 && index < min) {
					min = index;
				}
			}
		}
		return (min == Integer.MAX_VALUE ? -1 : min);
	}

	/**
	 * Prints text split at control characters: text before one goes to writeText, writeEscape acts
	 * on it and returns the rest, and after each control the page is ejected if ypos passed the
	 * split boundary. Returns true if any eject happened, false without a job or text.
	 */
	public boolean write(String text) {
		if (job == null) {
			return false;
		}
		if (text == null) {
			return false;
		}
		String partial = null;
		boolean ejected = false;
		// NUL becomes a space so it takes room like other characters.
		text = text.replace('\0', ' '); // replace null with space
		try {
			if (escapeSequences) {
				int split = -1;
				// E.g. 'AB\nCD': writeText('AB'), the line feed moves ypos down, and the next pass
				// writes 'CD' with no split left.
				do {
					split = indexOfEscapesFull(text);
					if (split >= 0) {
						try {
							partial = text.substring(0, split);
							writeText(partial);
						} catch (Exception partialTextException) {
							log(partialTextException);
						}
						text = writeEscape(text.substring(split));
						ejected |= ejectOnPageSplit();
					} else {
						writeText(text);
						text = null;
					}
				} while (split >= 0);
			} else {
				int split = -1;
				do {
					split = indexOfEscapesSimple(text);
					if (split >= 0) {
						try {
							partial = text.substring(0, split);
							writeText(partial);
						} catch (Exception partialTextException) {
							log(partialTextException);
						}
						text = writeEscape(text.substring(split));
						ejected |= ejectOnPageSplit();
					} else {
						writeText(text);
						text = null;
					}
				} while (split >= 0);
			}
		} catch (Throwable writeException) {
			log(writeException);
		}
		return ejected;
	}

	/**
	 * Ejects when the baseline reaches pageBoundaryY minus bottom and top margins, 768 for 792
	 * points with both margins 12.
	 */
	private boolean ejectOnPageSplit() {
		if (ypos >= pageSplitBoundary) {
			eject();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Queues color, font and the string at the current position plus margins, then advances xpos
	 * by its width; in graphics mode a line starting with graphicsTag becomes drawing commands
	 * instead.
	 */
	public void writeText(String text) {
		if (text == null) {
			return;
		}
		if (text.length() == 0) {
			return;
		}
		if (enableGraphics) {
			if (text.startsWith(graphicsTag)) {
				drawTextEscapeGraphics(text);
				return;
			}
		}
		addPrintQueue(new PrintQueue(getTextColor()));
		addPrintQueue(new PrintQueue(getFont()));
		int x = (int) (xpos + leftMargin);
		int y = (int) (ypos + topMargin);
		addPrintQueue(new PrintQueue(DRAWSTRING, text, x, y));
		xpos += fontMetrics.stringWidth(text);
	}

	/**
	 * Acts on the control at the start of text and returns what follows it; a sequence shorter
	 * than the positions read throws StringIndexOutOfBoundsException, which write catches,
	 * dropping the rest of that call's text.
	 */
	public String writeEscape(String text) {
		if (text == null) {
			return null;
		}
		if (text.length() <= 0) {
			return text;
		}
		switch (text.charAt(0)) {
		// Tab moves to the next multiple of tabStop strictly ahead: 75 goes to 120 and 120 to 180
		// with tabStop 60. Past the page width it wraps to a new line.
		case '\t':
			int int_xpos = (int) xpos;
			int int_tabStop = tabStop;
			if (int_tabStop > 0) {
				if (int_xpos % int_tabStop == 0) {
					int_xpos += int_tabStop;
				} else {
					int_xpos += int_tabStop - int_xpos % int_tabStop;
				}
				xpos = int_xpos;
			}
			if (xpos >= pageBoundaryX) {
				resetX();
				ypos += multiplierYCharacters - lineExtend;
			}
			return text.substring(1);
		case '\r':
			resetX();
			ypos += lineExtend;
			return text.substring(1);
		case '\n':
			ypos += multiplierYCharacters - lineExtend;
			return text.substring(1);
		case 0x1b: // ESC sequences
			// The parameter is the single decimal digit at index 3; a non-digit gives -1 and text
			// of 3 characters or fewer gives 0.
			int value = text.length() > 3 ? Character.digit(text.charAt(3), 10) : 0;
			switch (text.charAt(1)) {
			case '&':
				switch (text.charAt(2)) {
				// ESC & l n D sets lineExtend to n; ESC & l n E sets the top margin n lines below
				// the basic margin, e.g. 3 lines of 8 points gives 36. Five characters are
				// consumed.
				case 'l':
					switch (text.charAt(4)) {
					case 'D': // Line extend
						lineExtend = value;
						break;
					case 'E': // Top margin
						topMargin = (int) (value * multiplierYCharacters + BASIC_TOP_MARGIN);
						break;
					}
					return text.substring(5);
				case 'a':
					switch (text.charAt(4)) {
					case 'L': // Left margin
						// ESC & a n L: left margin n average characters right of the basic margin.
						leftMargin = (int) (BASIC_LEFT_MARGIN + value * multiplierXCharacters);
						break;
					}
					return text.substring(5);
				case 'k':
					switch (text.charAt(4)) {
					case 'H': // Tab stop
						// ESC & k n H: tab stop every n average characters.
						tabStop = (int) (value * multiplierXCharacters);
						break;
					}
					return text.substring(5);
				}
				return text.substring(3);
			case '(':
				switch (text.charAt(2)) {
				case 's':
					switch (text.charAt(4)) {
					case 'V': // font size set to value
						Font currentFont = getFont();
						// ESC ( s n V queues an n-point copy of the current font; the font and
						// metrics fields stay as they are, so widths are still measured with the
						// old size.
						addPrintQueue(new PrintQueue(new Font(currentFont.getName(), currentFont.getStyle(), value)));
						break;
					}
					return text.substring(5);
				}
				return text.substring(3);
			case '9': // Ignored
				return text.substring(2);
			// ESC E returns to the default font and the basic margins.
			case 'E': // Restore defaults
				clearFont();
				leftMargin = BASIC_LEFT_MARGIN;
				topMargin = BASIC_TOP_MARGIN;
				return text.substring(2);
			default:
				return text.substring(2);
			}
		// 0x0F clears and 0x0E sets bold on the current font through setFont, so the metrics
		// follow.
		case 0xf: // Bold off
			{
				Font currentFont = getFont();
				setFont(new Font(currentFont.getName(), currentFont.getStyle() & ~Font.BOLD,
						currentFont.getSize()));
			}
			return text.substring(1);
		case 0xe: // Bold on
			{
				Font currentFont = getFont();
				setFont(new Font(currentFont.getName(), currentFont.getStyle() | Font.BOLD,
						currentFont.getSize()));
			}
			return text.substring(1);
		// Any other character is dropped.
		default:
			return text.substring(1);
		}
	}

	/**
	 * Stored with the basic margin added; getLeftMargin subtracts it back.
	 */
	public void setLeftMargin(double leftMargin) {
		this.leftMargin = (int) leftMargin + BASIC_LEFT_MARGIN;
	}

	public double getLeftMargin() {
		return leftMargin - BASIC_LEFT_MARGIN;
	}

	/**
	 * Takes effect at the next resetY, when pageSplitBoundary is recomputed.
	 */
	public void setBottomMargin(double leftMargin) {
		this.bottomMargin = (int) leftMargin;
	}

	public double getBottomMargin() {
		return bottomMargin;
	}

	/**
	 * A negative margin is taken as its magnitude; the new value waits in nextTopMargin until the
	 * next eject or open.
	 */
	public void setTopMargin(double topMargin) {
		boolean reset = false;
		if (topMargin < 0) {
			topMargin = -topMargin;
		}
		nextTopMargin = (int) topMargin + BASIC_TOP_MARGIN;
		if (reset) {
			resetY();
		}
	}

	/**
	 * Current page's margin without the basic part, so a change from setTopMargin shows only after
	 * the next page starts.
	 */
	public double getTopMargin() {
		return topMargin - BASIC_TOP_MARGIN;
	}

	public void setDeviceMode(String attrib, String value) {
		setAttribute(attrib, value);
	}

	/**
	 * TECHNOLOGY returns a fixed description and SUPPORTED the capability names; page values need
	 * an open job and come from the PageFormat size and the multipliers, e.g. for 612 by 792:
	 * HORIZONTAL_INCHES 8.5, PHYSICAL_WIDTH 612 / 0.12 = 5100, HORIZONTAL_AREA 612 / 283.464,
	 * about 2.159. Other names fall back to the attribute table.
	 */
	public String getDeviceCapability(String attrib) {
		attrib = normalizeAttribute(attrib);
		if (attrib != null) {
			if (attrib.startsWith("TECHNOLOGY")) {
				return "Elastic COBOL JDK 1.2 Driver";
			}
			if (attrib != null && attrib.startsWith("SUPPORTED")) {
				return "11,HORIZONTAL_AREA,VERTICAL_AREA,HORIZONTAL_RESOLUTION,VERTICAL_RESOLUTION,"
						+ "HORIZONTAL_INCHES,VERTICAL_INCHES,PHYSICAL_WIDTH,PHYSICAL_HEIGHT,LOGICAL_PIXELS_X,LOGICAL_PIXELS_Y,"
						+ "TECHNOLOGY";
			}
			if (job != null) {
				int pixelsPerInch = 72;
				double pagesize_width = pageFormat.getWidth();
				double pagesize_height = pageFormat.getHeight();
				if (attrib.startsWith("HORIZONTAL_AREA")) {
					return String.valueOf(pagesize_width / (multiplierXMetric * 10));
				} else if (attrib.startsWith("VERTICAL_AREA")) {
					return String.valueOf(pagesize_height / (multiplierYMetric * 10));
				} else if (attrib.startsWith("HORIZONTAL_RESOLUTION")) {
					return String.valueOf(pagesize_width);
				} else if (attrib.startsWith("VERTICAL_RESOLUTION")) {
					return String.valueOf(pagesize_height);
				} else if (attrib.startsWith("HORIZONTAL_INCHES")) {
					return String.valueOf(pagesize_width / multiplierXInches);
				} else if (attrib.startsWith("VERTICAL_INCHES")) {
					return String.valueOf(pagesize_height / multiplierYInches);
				} else if (attrib.startsWith("PHYSICAL_WIDTH")) {
					return String.valueOf(pagesize_width / multiplierXDeviceUnits);
				} else if (attrib.startsWith("PHYSICAL_HEIGHT")) {
					return String.valueOf(pagesize_height / multiplierYDeviceUnits);
				} else if (attrib.startsWith("LOGICAL_PIXELS_X")) {
					return String.valueOf(pixelsPerInch);
				} else if (attrib.startsWith("LOGICAL_PIXELS_Y")) {
					return String.valueOf(pixelsPerInch);
				}
			}
		}
		return getAttribute(attrib);
	}

	public void setEscapeSequences(boolean state) {
		escapeSequences = state;
	}

	public String getPrinterInfo(String attrib) {
		attrib = normalizeAttribute(attrib);
		return getAttribute(attrib);
	}

	/**
	 * Negative thickness is clamped to 0.
	 */
	public void setConnectorThickness(int thickness) {
		if (thickness < 0) {
			thickness = 0;
		}
		CONNECTION_THICKNESS = thickness;
	}

	public void setConnector(double xpos, double ypos, int type) {
		connect((int) xpos, (int) ypos, type);
	}

	public void resetConnectors() {
		connectors.setSize(0);
	}

	/**
	 * Records a connector point; the low bits of connect ask for links, 8 down, 4 up, 2 right and
	 * 1 left, and the high bits choose the look, 16 shade, 32 line, 64 rectangle and 128 round
	 * rectangle.
	 */
	public void connect(int effectiveX, int effectiveY, int connect) {
		ConnectorNode add = new ConnectorNode(effectiveX, effectiveY, connect);
		connectors.addElement(add);
	}

	/**
	 * Draws one link between two points after adding margins; the style bits of both ends are
	 * ORed, so either end can ask for shade or a shape. Rectangles enclose the segment with
	 * CONNECTION_THICKNESS padding on every side: from (10,20) to (10,50) with thickness 1 and
	 * margins 12 gives a 2 by 32 box at (21,31).
	 */
	public void connect(ConnectorNode from, ConnectorNode to) {
		int fromX = from.x;
		int fromY = from.y;
		int toX = to.x;
		int toY = to.y;
		fromX += leftMargin;
		toX += leftMargin;
		fromY += topMargin;
		toY += topMargin;
		int width, height;
		width = toX - fromX;
		height = toY - fromY;
		if (width < 0) {
			width = -width;
		}
		if (height < 0) {
			height = -height;
		}
		boolean horizontal = false;
		if (fromY == toY) {
			horizontal = true;
		}
		addPrintQueue(new PrintQueue(getPenColor()));
		int thick = (from.connect & 0xf0) | (to.connect & 0xf0);
		boolean shade = (thick & 16) == 16;
		if ((thick & 32) == 32) {
			if (shade) {
				addPrintQueue(new PrintQueue(getShadeColor()));
			}
			addPrintQueue(new PrintQueue(DRAWLINE, fromX, fromY, toX, toY));
			if (shade) {
				addPrintQueue(new PrintQueue(getPenColor()));
			}
		}
		if ((thick & 128) == 128) {
			int arcWidth = CONNECTION_THICKNESS;
			int arcHeight = CONNECTION_THICKNESS;
			if (shade) {
				addPrintQueue(new PrintQueue(getShadeColor()));
			}
			if (horizontal) {
				if (shade) {
					addPrintQueue(new PrintQueue(FILLROUNDRECT, fromX - CONNECTION_THICKNESS, fromY
							- CONNECTION_THICKNESS, width + (CONNECTION_THICKNESS * 2), height
							+ (CONNECTION_THICKNESS * 2), arcWidth, arcHeight));
					addPrintQueue(new PrintQueue(getPenColor()));
				}
				addPrintQueue(new PrintQueue(DRAWROUNDRECT, fromX - CONNECTION_THICKNESS, fromY
						- CONNECTION_THICKNESS, width + (CONNECTION_THICKNESS * 2), height
						+ (CONNECTION_THICKNESS * 2), arcWidth, arcHeight));
			} else {
				if (shade) {
					addPrintQueue(new PrintQueue(FILLROUNDRECT, fromX - CONNECTION_THICKNESS, fromY
							- CONNECTION_THICKNESS, width + (CONNECTION_THICKNESS * 2), height
							+ (CONNECTION_THICKNESS * 2), arcWidth, arcHeight));
					addPrintQueue(new PrintQueue(getPenColor()));
				}
				addPrintQueue(new PrintQueue(DRAWROUNDRECT, fromX - CONNECTION_THICKNESS, fromY
						- CONNECTION_THICKNESS, width + (CONNECTION_THICKNESS * 2), height
						+ (CONNECTION_THICKNESS * 2), arcWidth, arcHeight));
			}
		}
		if ((thick & 64) == 64) {
			if (shade) {
				addPrintQueue(new PrintQueue(getShadeColor()));
			}
			if (horizontal) {
				if (shade) {
					// The fill starts one point inside the outline drawn after it.
					addPrintQueue(new PrintQueue(FILLRECT, fromX - CONNECTION_THICKNESS + 1, fromY
							- CONNECTION_THICKNESS + 1, width + (CONNECTION_THICKNESS * 2) - 1, height
							+ (CONNECTION_THICKNESS * 2) - 1));
					addPrintQueue(new PrintQueue(getPenColor()));
				}
				addPrintQueue(new PrintQueue(DRAWRECT, fromX - CONNECTION_THICKNESS, fromY - CONNECTION_THICKNESS,
						width + (CONNECTION_THICKNESS * 2), height + (CONNECTION_THICKNESS * 2)));
			} else {
				if (shade) {
					addPrintQueue(new PrintQueue(FILLRECT, fromX - CONNECTION_THICKNESS + 1, fromY
							- CONNECTION_THICKNESS + 1, width + (CONNECTION_THICKNESS * 2) - 1, height
							+ (CONNECTION_THICKNESS * 2) - 1));
					addPrintQueue(new PrintQueue(getPenColor()));
				}
				addPrintQueue(new PrintQueue(DRAWRECT, fromX - CONNECTION_THICKNESS, fromY - CONNECTION_THICKNESS,
						width + (CONNECTION_THICKNESS * 2), height + (CONNECTION_THICKNESS * 2)));
			}
		}
	}

	/**
	 * Pairs connector points, draws the links, then clears the list. The vertical pass gathers the
	 * points sharing a node's x that have vertical bits, orders them by y, and links each point
	 * with bit 8 to the next later point with bit 4; e.g. (10,20) with 8 and (10,50) with 4 give
	 * one vertical link.
	 */
	public void realizeConnectors() {
		int size = connectors.size();
		ConnectorNode base = null;
		ConnectorNode check = null;
		Vector<ConnectorNode> candidate = new Vector<ConnectorNode>();
		// Handle vertical lines
		for (int i = 0; i < size - 1; i++) {
			base = connector(i);
			if ((base.connect & 12) != 0) {
				// Node has vertical connections
				candidate.setSize(0);
				candidate.addElement(base);
				for (int j = i + 1; j < size; j++) {
					check = connector(j);
					if (check.x == base.x && (check.connect & 12) != 0) {
						int candidateSize = candidate.size();
						boolean inserted = false;
						ConnectorNode cand;
						// Insertion keeps the candidates ordered by y.
						for (int k = 0; k < candidateSize; k++) {
							cand = candidate.elementAt(k);
							if (cand.y > check.y) {
								candidate.insertElementAt(check, k);
								inserted = true;
								break;
							}
						}
						if (!inserted) {
							candidate.addElement(check);
						}
					}
				}
				int cSize = candidate.size();
				for (int draw = 0; draw < cSize; draw++) {
					ConnectorNode baseDraw = candidate.elementAt(draw);
					if ((baseDraw.connect & 8) == 8) {
						for (int drawTo = draw + 1; drawTo < cSize; drawTo++) {
							ConnectorNode toDraw = candidate.elementAt(drawTo);
							if ((toDraw.connect & 4) == 4) {
								// Clearing the used bits stops later base nodes from linking the
								// same end again.
								baseDraw.connect &= (~8);
								toDraw.connect &= (~4);
								connect(baseDraw, toDraw);
								break;
							}
						}
					}
				}
			}
		}
		// Handle horizontal lines
		base = null;
		check = null;
		candidate.setSize(0);
		// Horizontal pass: same pairing for points sharing y, ordered by x, linking bit 2 to the
		// next later bit 1.
		for (int i = 0; i < size - 1; i++) {
			base = connector(i);
			if ((base.connect & 3) != 0) {
				// Node has horizontal connections
				candidate.setSize(0);
				candidate.addElement(base);
				for (int j = i + 1; j < size; j++) {
					check = connector(j);
					if (check.y == base.y && (check.connect & 3) != 0) {
						int candidateSize = candidate.size();
						boolean inserted = false;
						ConnectorNode cand;
						for (int k = 0; k < candidateSize; k++) {
							cand = candidate.elementAt(k);
							if (cand.x > check.x) {
								candidate.insertElementAt(check, k);
								inserted = true;
								break;
							}
						}
						if (!inserted) {
							candidate.addElement(check);
						}
					}
				}
				int cSize = candidate.size();
				for (int draw = 0; draw < cSize; draw++) {
					ConnectorNode baseDraw = candidate.elementAt(draw);
					if ((baseDraw.connect & 2) == 2) {
						for (int drawTo = draw + 1; drawTo < cSize; drawTo++) {
							ConnectorNode toDraw = candidate.elementAt(drawTo);
							if ((toDraw.connect & 1) == 1) {
								baseDraw.connect &= (~2);
								toDraw.connect &= (~1);
								connect(baseDraw, toDraw);
								break;
							}
						}
					}
				}
			}
		}
		resetConnectors();
	}

	/**
	 * Returns null for an index outside the list.
	 */
	public ConnectorNode connector(int i) {
		try {
			return connectors.elementAt(i);
		} catch (Exception e) {
			log(e);
			return null;
		}
	}

	/**
	 * A pending connector point in caller coordinates, with its link and style bits.
	 */
	private static class ConnectorNode {
		public int x;

		public int y;

		public int connect;

		public String toString() {
			return "(" + x + "," + y + ":" + connect + ")";
		}

		public ConnectorNode(int x, int y, int connect) {
			this.x = x;
			this.y = y;
			this.connect = connect;
		}
	}

	/**
	 * Queued so the mode changes at this point in the page's command order.
	 */
	public void setXORMode(Color c) {
		addPrintQueue(new PrintQueue(XORMODE, c));
	}

	public void setPaintMode() {
		addPrintQueue(new PrintQueue(PAINTMODE));
	}

	/**
	 * Queues the drawing command given by a graphics escape line.
	 */
	private final String drawTextEscapeGraphics(String drawLine) {
		// A parameter starting with c is a column, translatex + alignx + n * printerFontWidth, and
		// one starting with r a row, translatey + aligny + (n + 1) * printerFontMetricHeight, so
		// with the worked open() values c10 is 91 and r0 is 45. Others are plain integers, and one
		// that fails to parse stays 0.
		int x = (int) xpos;
		int y = (int) ypos;
		if (enableGraphics) {
			if (drawLine != null) {
				if (drawLine.startsWith(graphicsTag)) {
					StringTokenizer st = new StringTokenizer(drawLine.substring(5), "");
					String token = null;
					token = st.nextToken();
					if (token == null) {
						token = st.nextToken();
					}
					String[] param = new String[8];
					int[] intParam = new int[8];
					int paramCounter = 0;
					String paramToken = null;
					for (paramCounter = 0; st.hasMoreTokens() && paramCounter < 8; paramCounter++) {
						paramToken = st.nextToken();
						param[paramCounter] = paramToken;
						if (paramToken != null && paramToken.length() > 0) {
							try {
								paramToken = paramToken.trim();
								if (paramToken.equals("")) {
									intParam[paramCounter] = x;
								} else if (paramToken.equals("")) {
									intParam[paramCounter] = y;
								} else {
									char tokenModifier = paramToken.charAt(0);
									switch (tokenModifier) {
									case 'c':
									case 'C':
										intParam[paramCounter] = translatex
												+ alignx
												+ (ConvertData.parseInt(paramToken.substring(1).trim()) * printerFontWidth);
										break;
									case 'r':
									case 'R':
										intParam[paramCounter] = translatey
												+ aligny
												+ (int) ((ConvertData.parseInt(paramToken.substring(1).trim()) + 1) * printerFontMetricHeight);
										break;
									default:
										intParam[paramCounter] = ConvertData.parseInt(paramToken.trim());
										break;
									}
								}
							} catch (Throwable individualParameter) {
								log(individualParameter);
							}
						}
					}
					// Coordinates are queued as given, without the margins; text, font, color and
					// image commands read the raw first parameter. A recognised command returns
					// null and an unknown one returns the line unchanged.
					if (token != null) {
						token = token.toUpperCase();
						if (token.equals("CLEARRECT") || token.equals("CLEAR")) {
							addPrintQueue(new PrintQueue(CLEARRECT, intParam[0], intParam[1], intParam[2], intParam[3]));
							return null;
						} else if (token.equals("CLIPRECT") || token.equals("CLIP")) {
							addPrintQueue(new PrintQueue(CLIPRECT, intParam[0], intParam[1], intParam[2], intParam[3]));
							return null;
						} else if (token.equals("COPYAREA") || token.equals("COPY")) {
							addPrintQueue(new PrintQueue(COPYAREA, intParam[0], intParam[1], intParam[2], intParam[3],
									intParam[4], intParam[5]));
							return null;
						} else if (token.equals("") || token.equals("")) {
							addPrintQueue(new PrintQueue(DRAW3DRECT, intParam[0], intParam[1], intParam[2],
									intParam[3], intParam[4] != 0));
							return null;
						} else if (token.equals("DRAWARC") || token.equals("")) {
							addPrintQueue(new PrintQueue(DRAWARC, intParam[0], intParam[1], intParam[2], intParam[3],
									intParam[4], intParam[5]));
							return null;
						} else if (token.equals("DRAWLINE") || token.equals("LINE")) {
							addPrintQueue(new PrintQueue(DRAWLINE, intParam[0], intParam[1], intParam[2], intParam[3]));
							return null;
						} else if (token.equals("DRAWOVAL") || token.equals("OVAL")) {
							addPrintQueue(new PrintQueue(DRAWOVAL, intParam[0], intParam[1], intParam[2], intParam[3]));
							return null;
						} else if (token.equals("DRAWRECT") || token.equals("RECT") || token.equals("RECTANGLE")) {
							addPrintQueue(new PrintQueue(DRAWRECT, intParam[0], intParam[1], intParam[2], intParam[3]));
							return null;
						} else if (token.equals("DRAWROUNDRECT") || token.equals("ROUNDRECT")
								|| token.equals("ROUNDRECTANGLE")) {
							addPrintQueue(new PrintQueue(DRAWROUNDRECT, intParam[0], intParam[1], intParam[2],
									intParam[3], intParam[4], intParam[5]));
							return null;
						} else if (token.equals("DRAWSTRING") || token.equals("STRING") || token.equals("TEXT")) {
							addPrintQueue(new PrintQueue(DRAWSTRING, param[0], intParam[1], intParam[2]));
							return null;
						} else if (token.equals("") || token.equals("")) {
							addPrintQueue(new PrintQueue(FILL3DRECT, intParam[0], intParam[1], intParam[2],
									intParam[3], intParam[4] != 0));
							return null;
						} else if (token.equals("FILLARC")) {
							addPrintQueue(new PrintQueue(FILLARC, intParam[0], intParam[1], intParam[2], intParam[3],
									intParam[4], intParam[5]));
							return null;
						} else if (token.equals("FILLOVAL")) {
							addPrintQueue(new PrintQueue(FILLOVAL, intParam[0], intParam[1], intParam[2], intParam[3]));
							return null;
						} else if (token.equals("FILLRECT") || token.equals("FILLRECTANGLE")) {
							addPrintQueue(new PrintQueue(FILLRECT, intParam[0], intParam[1], intParam[2], intParam[3]));
							return null;
						} else if (token.equals("FILLROUNDRECT") || token.equals("FILLROUNDRECTANGLE")) {
							addPrintQueue(new PrintQueue(FILLROUNDRECT, intParam[0], intParam[1], intParam[2],
									intParam[3], intParam[4], intParam[5]));
							return null;
						} else if (token.equals("FONT")) {
							// Font.decode reads a name such as 'Serif-BOLD-12'.
							addPrintQueue(new PrintQueue(Font.decode(param[0])));
							return null;
						} else if (token.equals("PAINTMODE") || token.equals("PAINT")) {
							addPrintQueue(new PrintQueue(PAINTMODE));
							return null;
						} else if (token.equals("XORMODE") || token.equals("XOR")) {
							addPrintQueue(new PrintQueue(XORMODE, ColorProvider.getColor(param[0])));
							return null;
						} else if (token.equals("COLOR")) {
							addPrintQueue(new PrintQueue(ColorProvider.getColor(param[0])));
							return null;
						} else if (token.equals("TRANSLATE")) {
							addPrintQueue(new PrintQueue(TRANSLATE, intParam[0], intParam[1]));
							return null;
						} else if (token.equals("SETLINE")) {
							return null;
						} else if (token.equals("DRAWIMAGE") || token.equals("IMAGE")) {
							try {
								addPrintQueue(new PrintQueue(IMAGE, MediaImage.getImage(param[0]), intParam[1],
										intParam[2], intParam[3], intParam[4]));
							} catch (Exception e) {
								log(e);
							}
							return null;
						}
						return drawLine;
					}
				}
				return drawLine;
			} else {
				return drawLine;
			}
		} else {
			return drawLine;
		}
	}

	/**
	 * Parses 'SCALE sx sy', 'SHEAR sx sy', 'ROTATE angle' or 'ROTATE angle x y', and TRANSFORM
	 * with six values into transform commands; angles are radians as Graphics2D uses. Missing
	 * numbers queue nothing. Returns a space on success; a non-number in SCALE, SHEAR or ROTATE,
	 * or a null command, returns the exception text, while TRANSFORM logs its own failures and
	 * still returns a space.
	 */
	public String command(String command) {
		try {
			StringTokenizer st = new StringTokenizer(command.trim());
			if (st.hasMoreTokens()) {
				String name = st.nextToken().trim().toUpperCase();
				if (name.equals("SCALE")) {
					if (st.hasMoreTokens()) {
						String x = st.nextToken().trim();
						if (st.hasMoreTokens()) {
							String y = st.nextToken().trim();
							addPrintQueue(new PrintQueue(SCALE, Double.valueOf(x).doubleValue(), Double.valueOf(y)
									.doubleValue(), 0));
						}
					}
				} else if (name.equals("SHEAR")) {
					if (st.hasMoreTokens()) {
						String x = st.nextToken().trim();
						if (st.hasMoreTokens()) {
							String y = st.nextToken().trim();
							addPrintQueue(new PrintQueue(SHEAR, Double.valueOf(x).doubleValue(), Double.valueOf(y)
									.doubleValue(), 0));
						}
					}
				} else if (name.equals("ROTATE") || name.equals("ROTATE3")) {
					if (st.hasMoreTokens()) {
						String x = st.nextToken().trim();
						if (st.hasMoreTokens()) {
							String y = st.nextToken().trim();
							if (st.hasMoreTokens()) {
								String z = st.nextToken().trim();
								addPrintQueue(new PrintQueue(ROTATE3, Double.valueOf(x).doubleValue(), Double.valueOf(y)
										.doubleValue(), Double.valueOf(z).doubleValue()));
							}
						} else {
							addPrintQueue(new PrintQueue(ROTATE, Double.valueOf(x).doubleValue(), 0.0, 0.0));
						}
					}
				} else if (name.equals("TRANSFORM")) {
					try {
						String m0 = st.nextToken().trim();
						String m1 = st.nextToken().trim();
						String m2 = st.nextToken().trim();
						String m3 = st.nextToken().trim();
						String m4 = st.nextToken().trim();
						String m5 = st.nextToken().trim();
						addPrintQueue(new PrintQueue(TRANSFORM, Double.valueOf(m0).doubleValue(),
								Double.valueOf(m1).doubleValue(), Double.valueOf(m2).doubleValue(), Double.valueOf(m3)
										.doubleValue(), Double.valueOf(m4).doubleValue(), Double.valueOf(m5)
										.doubleValue()));
					} catch (Throwable t) {
						log(t);
					}
				}
			}
			// skip any remaining tokens
			while (st.hasMoreTokens()) {
				st.nextToken();
			}
			return " ";
		} catch (Throwable t) {
			log(t);
			return t.toString();
		}
	}
}
