/*
 * Renders a fixed grid of character cells into an offscreen image and shows it on a host panel.
 * The panel comes from CharvaTermJFC when a Swing JLabel can be built and that call returns a
 * panel; otherwise a CharvaTermPanel is used. Cell size comes from the plain font's metrics, and
 * the image is sized lines × columns cells. printGUI draws runs of characters that share an
 * attribute word, growing a dirty rectangle that refresh or paint later copies to the panel. A
 * daemon thread blinks the cursor by XOR-painting it straight onto the panel, coordinating with
 * show, hide and move calls through the static cursorOnLock. The methods that touch the image take
 * the panel's tree lock first and lockBufferObject second.
 */
package com.welbenex.term;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;

import javax.swing.JLabel;

/**
 * Attribute words pack a 4-bit foreground colour index in bits 14–17 and a background index in
 * bits 18–21, each with its own "set" flag, plus style bits read in setAttributes.
 */
public class CharvaTerm {
	public final static boolean debugMode = false;
	public final static String preferredFontName = "Monospaced";
	/**
	 * Prints a message prefixed with the class name to standard output.
	 */
	private final static void debug(String s) {
		System.out.println("CharvaTerm: " + s);
	}

	/**
	 * Equals the blink thread's 12 wait slices of 23 ms each.
	 */
	public final int CURSORBLINKRATE = 276;

	public final static int BLOCKCURSOR = 0;
	public final static int UNDERLINECURSOR = 1;

	/**
	 * Only BLOCKCURSOR or UNDERLINECURSOR; setCursorType ignores any other value.
	 */
	public int curCursor = BLOCKCURSOR;

	public int lines = 24;
	public int columns = 80;

	/**
	 * Points at plainFont or boldFont, switched by setAttributes according to the highlight bit.
	 */
	public font curFont;
	public font boldFont;
	public font plainFont;
	//
	// physical screen width
	//
	public int screenHeight = 0;
	/**
	 * Pixel size of the offscreen image: cell size times the grid size, recomputed by
	 * setDimension.
	 */
	public int screenWidth = 0;

	//
	// display width and height
	//
	public int realHeight = 0;
	/**
	 * Pixel size shown on the panel; setSize can make it differ from the image size, and
	 * redrawScreen then stretches the image.
	 */
	public int realWidth = 0;
	
	//
	// Cursor positions
	//
	public int cursorx = 0;
	public int cursory = 0;

	//
	// Cursor, if used
	//
	private cursorComponent cursor = null;
	public CursorHandler cursorHandler = null;
	/**
	 * cursorHidden is the requested state and cursorOn says whether the cursor is currently
	 * XOR-drawn; both are read and changed under cursorOnLock.
	 */
	public boolean cursorHidden = true;
	public boolean cursorOn = false;

	//
	// Screen image
	//
	private Image buffer;

	/**
	 * Holds the inclusive top-left corner in x and y and the inclusive bottom-right corner in
	 * width and height; when resetDirtyBufferRegion is true the region counts as empty.
	 */
	private Rectangle dirtyBufferRegion = new Rectangle();
	private boolean resetDirtyBufferRegion = true;

	/**
	 * Guards buffer and the dirty region; in this class it is taken only while the panel's tree
	 * lock is already held.
	 */
	private final Object lockBufferObject = new Object();

	//
	// Background color within full screen
	//
	public int bg;

	//
	// Foreground color within full screen
	//
	public int fg;
	/**
	 * fgc and bgc are the Color objects matching the shifted indexes in fg and bg, and they are
	 * swapped together with them in reverse video.
	 */
	public Color fgc, bgc;

	
	//
	// Default attributes to reset to (if any)
	//	
	private int defaultAttr = 0;

	//
	// cell width and height
	//
	private int cellWidth = -1;
	/**
	 * A value of -1 in cellWidth or cellHeight means the value is read from plainFont on the next
	 * get; setFontSize resets both.
	 */
	private int cellHeight = -1;
	
	private  Container panelForWindow;
	
	private boolean isJFC = false;
	
	/**
	 * Static, so it is shared by every terminal instance and its blink thread.
	 */
	private static final Object cursorOnLock = new Object();


	private CharvaTermJFC termJFC;
	
	/**
	 * The order matters: fonts need the panel, and setFontSize calls setDimension, which sizes the
	 * panel and uses the cursor objects. Colours are mapped to the closest palette index; index 7
	 * gives fg = 7 << 14 = 114688.
	 */
	public CharvaTerm(int fontSize, int lines, int columns, Color fg, Color bg) {
		super();
		
		this.lines = lines;
		this.columns = columns;

		createPanelForWindow();

		try {
			//
			// Setup the cursor as blank to avoid any premature activities
			//
			cursorHidden = true;
			cursorOn = false;
			cursor = new cursorComponent();
			//
			// create the cursor thread
			//
			cursorHandler = new CursorHandler();
			cursorHandler.setDaemon(true);
			cursorHandler.start();
		} catch (Throwable t) {}

		// Passing false leaves the image alone; no image exists yet, and addNotify creates it.
		setFontSize(fontSize, false);

		int fgi = ScreenProperty.getClosestColorIndex(fg);
		int bgi = ScreenProperty.getClosestColorIndex(bg);

		fgc = ScreenProperty.getColorObject(fgi);
		bgc = ScreenProperty.getColorObject(bgi);

		// Records the attribute word used for cells whose attribute is 0.
		setDefaultColors(fgi, bgi);
		// color indexes are stored shifted into their attribute bit positions
		this.fg = fgi << 14;
		this.bg = bgi << 18;

		Cursor myCursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
        getPanelForWindow().setCursor(myCursor);
	}

	/**
	 * Measured with plainFont: 1 if the glyph fits in a cell, 2 if it is wider, -1 if measuring
	 * throws.
	 */
	public final int getCharCellsOccupied(char ch) {
		return plainFont.getCharCellsOccupied(ch, getCellWidth());
	}
	public final int getCharCellsOccupied(String str) {
		return plainFont.getCharCellsOccupied(str, getCellWidth());
	}
	
	/**
	 * Succeeding in building a JLabel shows that Swing classes are available. If CharvaTermJFC
	 * then returns null, the AWT panel is used and isJFC is cleared, which makes refresh call
	 * update instead of paintImmediately.
	 */
	private void createPanelForWindow() {
		
		try {
			@SuppressWarnings("unused")
			Component c = new JLabel();
			isJFC = true;
		} catch (Throwable ex) {
			isJFC = false;
		}
		
		if(isJFC) {
			if(termJFC == null) {
				termJFC = new CharvaTermJFC();
			}
			panelForWindow = termJFC.createPanelForWindow(this);
			if(panelForWindow != null) {
				return;
			}
		}
		
		isJFC = false;
		panelForWindow = new CharvaTermPanel(this);
	}
	
	public Container getPanelForWindow() {
		return panelForWindow;
	}
	
	//
	// Callback methods
	//
	public void setBackground(Color c) {
		getPanelForWindow().setBackground(c);
	}
	public void setForeground(Color c) {
		getPanelForWindow().setForeground(c);
	}
	/**
	 * Uses the current bgc, which setAttributes changes and swaps in reverse video.
	 */
	public void resetBackground() {
		getPanelForWindow().setBackground(bgc);
	}
	public void resetForeground() {
		getPanelForWindow().setForeground(fgc);
	}

	public void setDimension(int lines, int columns) {
		setDimension(lines, columns, true);
	}
	/**
	 * Hiding the cursor happens before the locks are taken because hideCursor waits for the blink
	 * thread to erase the cursor, and erasing needs the tree lock.
	 */
	private void setDimension(int lines, int columns, boolean updateBuffer) {
		Container panelForWindow = getPanelForWindow();
		hideCursor();
	    synchronized (panelForWindow.getTreeLock ()) {
		    synchronized (lockBufferObject) {

				//
				// the screen's dimensions
				//
				this.lines = lines;
				this.columns = columns;

				//
				// Set the pixel height and width based on the font
				//
				realHeight = screenHeight = getCellHeight() * lines;
				realWidth = screenWidth = getCellWidth() * columns;
				
				synchronized (pSize) {
					pSize.width = realWidth;
					pSize.height = realHeight;
				}
				panelForWindow.setSize(realWidth, realHeight);

				//
				// Reinitialize the cursor
				//
				if ((cursorHandler != null) && (cursor != null)) {
					cursor.init();
				}
		
				// The old image is dropped and addNotify builds a new one at the new size. With
				// updateBuffer false, the existing image is kept at its old size.
				if (updateBuffer && (buffer != null)) {
					try {
						buffer.getGraphics().dispose();
					} catch (Throwable t) {}
					buffer.flush();
					buffer = null;
		
					resetDirtyBufferRegion = true;
					
					addNotify();
				}
		    }
		}
	}
	
	public int getWidth() {
		return realWidth;
	}
	public int getHeight() {
		return realHeight;
	}
	
	/**
	 * Undoes the shift applied when storing: 7 << 14 gives back 7.
	 */
	public int getFG() {
		return fg >> 14;
	}
	public int getBG() {
		return bg >> 18;
	}
	
	/**
	 * Callers get the same Dimension instance that setDimension and setSize update in place.
	 */
	private Dimension pSize = new Dimension(0, 0);
	public Dimension getPreferredSize() {
		synchronized (pSize) {
			return pSize;
		}
	}
	
	/**
	 * Indexes outside 0–15 are ignored. If both are out of range, defaultAttr keeps its previous
	 * value. For fg 7 and bg 0 the word is (7 << 14) | FGCOLORSETMASK | BGCOLORSETMASK.
	 */
	public void setDefaultColors(int fg, int bg) {
		int dAttr = 0;
		if((fg >= 0) && (fg < 16)) {
			// foreground index plus the "foreground set" flag
			dAttr |= ((fg << 14) | ScreenProperty.FGCOLORSETMASK);
		}
		if((bg >= 0) && (bg < 16)) {
			// background index plus the "background set" flag
			dAttr |= ((bg << 18) | ScreenProperty.BGCOLORSETMASK);
		}
		if(dAttr != 0) {
			defaultAttr = dAttr;
		}
	}

	/**
	 * Stretches the image only when setSize has made the display size differ from the image size.
	 */
	private void redrawScreen(Graphics g) {
		if ((realWidth == screenWidth) && (realHeight == screenHeight)) {
			g.drawImage(buffer, 0, 0, getPanelForWindow());
		} else {
			g.drawImage(buffer, 0, 0, realWidth, realHeight, 
					0, 0, screenWidth, screenHeight, getPanelForWindow());
		}
	}

	public boolean refreshed = true;
	/**
	 * refresh clears refreshed before the panel repaints. Such a paint then also empties the dirty
	 * region, since the whole image has just been shown. Any other paint only redraws. Without an
	 * image, the dirty region is still cleared once.
	 */
	public void paint(Graphics g) {
		synchronized (panelForWindow.getTreeLock ()) {
		    synchronized (lockBufferObject) {
				if (buffer == null) {
					if (refreshed) return;
		
					resetDirtyBufferRegion = true;
					refreshed = true;
					return;
				}
		
				if (refreshed) {
					redrawScreen(g);
					return;
				}
				redrawScreen(g);

				resetDirtyBufferRegion = true;
				refreshed = true;
			}
		}
	}
	public Dimension getSize() {
		return getPreferredSize();
	}
	public void setSize(Dimension d) {
		setSize(d.width, d.height);
	}
	/**
	 * Changes only the display size, not the image or the cell grid, so the next paint scales the
	 * image.
	 */
	public void setSize(int width, int height) {
		getPanelForWindow().setSize(width, height);
		realWidth = width;
		realHeight = height;
		synchronized (pSize) {
			pSize.width = realWidth;
			pSize.height = realHeight;
		}
		
		if ((cursorHandler != null) && (cursor != null)) {
			cursor.init();
		}
		
		repaint();
	}

	/**
	 * Creates the image lazily and does nothing if one exists. createImage returns null while the
	 * panel is not displayable, leaving buffer null so that drawing calls skip their work.
	 */
	public void addNotify() {
		synchronized (panelForWindow.getTreeLock()) {
		    synchronized (lockBufferObject) {

				if (buffer != null) {
					return;
				}

				resetDirtyBufferRegion = true;

				buffer = panelForWindow.createImage(screenWidth, screenHeight);
				if (buffer == null) {
					return;
				}
				// Drops the cached Graphics so that getBufferGraphics builds one for the new image
				// and reapplies curFont.
				curBufferGraphics = null;
			}
		}
	}

	/**
	 * These mode flags persist between calls and are brought in line with each attribute word by
	 * setAttributes.
	 */
	private boolean reverseMode = false;
	private boolean underlineMode = false;
	private boolean highlightMode = false;
	private boolean lowlightMode = false;
	/**
	 * True while fg/bg and fgc/bgc are currently swapped for reverse video.
	 */
	private boolean reverseIt = false;
	private boolean leftlineMode = false;
	private boolean overlineMode = false;
	private boolean gridlineMode = false;

	/**
	 * Example: reverse set with fg index 7 and bg index 0 first stores fg = 7 << 14 and bg = 0,
	 * then swaps them so bg holds index 7. The next call without reverse swaps them back before
	 * applying its own colours.
	 */
	public void setAttributes(int attr) {
		// reverse video
		if(((attr & ScreenProperty.REVERSE_VIDEO) != 0) != reverseMode) {
			reverseMode = !reverseMode;
		}
		// Any earlier swap is undone first, so the new fg and bg below are applied to the
		// normal, unswapped fields.
		if(reverseIt) {
			reverseIt = false;
			int temp = bg;
			bg = fg;
			fg = temp;
			Color tempc = bgc;
			bgc = fgc;
			fgc = tempc;
		}
		// foreground color given
		if((attr & ScreenProperty.FGCOLORSETMASK) > 0) {
			// 0x3c000 covers bits 14–17, the 4-bit foreground index 0–15.
			int fgattr = attr & 0x3c000;
			if(fg != fgattr) {
				fg = fgattr;
				// If no Color exists for the index, fgc keeps its old colour while fg takes the
				// new index.
				Color color = ScreenProperty.getColorObject(fg >> 14);
				if(color != null) {
					fgc = color;
				}
			}
		}
		// background color given
		if((attr & ScreenProperty.BGCOLORSETMASK) > 0) {
			// 0x3c0000 covers bits 18–21, the background index.
			int bgattr = attr & 0x3c0000;
			if(bg != bgattr) {
				bg = bgattr;
				Color color = ScreenProperty.getColorObject(bg >> 18);
				if(color != null) {
					bgc = color;
				}
			}
		}
		// While reverse is on, the normal colours are swapped once per call, so the run is
		// drawn inverted.
		if(reverseMode) {
			reverseIt = true;
			int temp = bg;
			bg = fg;
			fg = temp;
			Color tempc = bgc;
			bgc = fgc;
			fgc = tempc;
		}
		// underline
		if(((attr & ScreenProperty.UNDERLINE) != 0) != underlineMode) {
			underlineMode = !underlineMode;
		}
		// left line
		if(((attr & ScreenProperty.LEFTLINE) != 0) != leftlineMode) {
			leftlineMode = !leftlineMode;
		}
		// overline
		if(((attr & ScreenProperty.OVERLINE) != 0) != overlineMode) {
			overlineMode = !overlineMode;
		}
		// grid line
		if(((attr & ScreenProperty.GRIDLINE) != 0) != gridlineMode) {
			gridlineMode = !gridlineMode;
		}
		// highlight
		if(((attr & ScreenProperty.HIGHLIGHT) != 0) != highlightMode) {
			highlightMode = !highlightMode;
		}
		// lowlight
		if(((attr & ScreenProperty.LOWLIGHT) != 0) != lowlightMode) {
			lowlightMode = !lowlightMode;
		}
		
		// The bold font is applied to the cached image Graphics only when the choice changes.
		if(highlightMode) {
			if(curFont != boldFont) {
				curFont = boldFont;
				curFont.setFont(getBufferGraphics());
			}
		} else {
			if(curFont != plainFont) {
				curFont = plainFont;
				curFont.setFont(getBufferGraphics());
			}
		}
	}

	/**
	 * Converts the corner form into a width and height, adding 1 because the corners are
	 * inclusive. Corners (8,17)–(23,33) give Rectangle(8,17,16,17). The region is consumed, so a
	 * second call returns null until something is drawn again.
	 */
	public Rectangle getDirtyBufferRegionBounds() {
		if (resetDirtyBufferRegion) {
			return null;
		}
		
		Rectangle r = new Rectangle(dirtyBufferRegion.x, dirtyBufferRegion.y, 
				dirtyBufferRegion.width - dirtyBufferRegion.x + 1,
				dirtyBufferRegion.height - dirtyBufferRegion.y + 1);

		resetDirtyBufferRegion = true;

		return r;
	}

	// width and height of dirtyBufferRegion hold the bottom-right corner
	private void updateDirtyBufferRegion(int x1, int y1, int x2, int y2) {
		// The first update after a reset seeds the corners; later updates only widen them to the
		// union.
		if (resetDirtyBufferRegion) {
			dirtyBufferRegion.x = x1;
			dirtyBufferRegion.y = y1;
			dirtyBufferRegion.width = x2;
			dirtyBufferRegion.height = y2;
			resetDirtyBufferRegion = false;
		} else {
			if (x1 < dirtyBufferRegion.x) {
				dirtyBufferRegion.x = x1;
			}
			if (x2 > dirtyBufferRegion.width) {
				dirtyBufferRegion.width = x2;
			}
			if (y1 < dirtyBufferRegion.y) {
				dirtyBufferRegion.y = y1;
			}
			if (y2 > dirtyBufferRegion.height) {
				dirtyBufferRegion.height = y2;
			}
		}
	}


	/**
	 * Pure black becomes gray 102 (255 × 0.4). Otherwise each channel from 1 to 101 is raised to
	 * 102 and the rest are divided by 0.6 and capped at 255. For example, (0,128,200) becomes
	 * (0,213,255).
	 */
	private Color getHighlightedColor(Color color) {
		double FACTOR = 0.6;
		int r = color.getRed();
		int g = color.getGreen();
		int b = color.getBlue();

		if(r == 0 && g == 0 && b == 0) {
			int i = (int) (255 * (1 - FACTOR));
			return new Color(i, i, i);
		}
		int i = (int) (255 * (1 - FACTOR));
		if(r > 0 && r < i) {
			r = i;
		} else {
			r = (int) (r / FACTOR);
		}
		if(g > 0 && g < i) {
			g = i;
		} else {
			g = (int) (g / FACTOR);
		}
		if(b > 0 && b < i) {
			b = i;
		} else {
			b = (int) (b / FACTOR);
		}

		return new Color(Math.min(r, 255), Math.min(g, 255), Math.min(b, 255));
	}

	/**
	 * If the other colour is brighter on average, this colour is brightened instead of dimmed.
	 * Otherwise each channel is scaled by 0.7, so (200,100,50) becomes (140,70,35).
	 */
	private Color getLowlightedColor(Color color, Color color2) {
		int r1 = color.getRed();
		int g1 = color.getGreen();
		int b1 = color.getBlue();
		int avgIntensity1 = (r1 + g1 + b1) / 3;
		
		int r2 = color2.getRed();
		int g2 = color2.getGreen();
		int b2 = color2.getBlue();
		int avgIntensity2 = (r2 + g2 + b2) / 3;
		
		if(avgIntensity2 > avgIntensity1) {
			return getHighlightedColor(color);
		}
		double FACTOR = 0.7;
		return new Color(Math.max((int) (r1 * FACTOR), 0), Math.max((int) (g1 * FACTOR), 0), Math.max((int) (b1 * FACTOR), 0));
	}
	
	/**
	 * Highlight takes precedence over lowlight. Because reverse video has swapped the fields, the
	 * adjusted colour is always the one that started as the foreground.
	 */
	private Color getColorBasedOnMode(Color color, boolean isBackground) {
		if(highlightMode) {
			if(isBackground) {
				if(reverseMode) {
					color = getHighlightedColor(color);
				}
			} else if(!reverseMode) {
				color = getHighlightedColor(color);
			}
		} else if(lowlightMode) {
			if(isBackground) {
				if(reverseMode) {
					color = getLowlightedColor(color, fgc);
				}
			} else if(!reverseMode) {
				color = getLowlightedColor(color, bgc);
			}
		}
		return color;
	}
	
	/**
	 * Draws the background and decoration lines for one run and updates the attribute state; the
	 * characters are drawn by the caller. x2 and y2 are inclusive, so x1 = 16 and rw = 24 give x2
	 * = 39.
	 */
	private void setAttributes(int attr, Graphics gfx, int x1, int y1, int rw, int rh, int baseWidth) {
		int x2 = x1 + rw - 1;
		int y2 = y1 + rh - 1;

		updateDirtyBufferRegion(x1, y1, x2, y2);

		setAttributes(attr);

		//
		// Fill in the area
		//
		gfx.setColor(getColorBasedOnMode(bgc, true));
		gfx.fillRect(x1, y1, rw, rh);

		//
		// Set the text color and draw the lines
		//
		gfx.setColor(getColorBasedOnMode(fgc, false));
		
		if(underlineMode) {
			gfx.drawLine(x1, y2, x2, y2);
		}
		if(overlineMode) {
			gfx.drawLine(x1, y1, x2, y1);
		}
		if(leftlineMode) {
			gfx.drawLine(x1, y1, x1, y2);
		}
		// Draws 2-pixel ticks at the bottom of the run: one just left of x1, then one per cell
		// width. For rw 24 and baseWidth 8 that gives ticks at x1−1, x1+7, x1+15 and x1+23.
		if(gridlineMode && (baseWidth > 0)) {
			int gridh = 2;
			int gridb = y2;
			int cols = rw / baseWidth;
			int gridx = (x1 - 1);
			gfx.drawLine(gridx, gridb - gridh + 1, gridx, gridb);
			for(int i = 0; i < cols; i++) {
				gridx += baseWidth;
				gfx.drawLine(gridx, gridb - gridh + 1, gridx, gridb);
			}
		}
	}

	/**
	 * Set during font setup from the console_cell parameter.
	 */
	public static boolean consoleCellByCell = false;
	public static char[] consoleCell = null;

	public void updateCursor() {
		if ((cursorHandler == null)) {
			return;
		}
		if (cursor != null) {
			cursor.updateCursor();
		}
	}

	private Graphics curBufferGraphics = null; 
	/**
	 * Caches one Graphics per image and applies curFont when creating it. Returns null while no
	 * image exists.
	 */
	private Graphics getBufferGraphics() {
		if(buffer == null) {
			return null;
		}
		if(curBufferGraphics != null) {
			return curBufferGraphics;
		}
		curBufferGraphics = buffer.getGraphics();
		if(curFont != null) {
			curFont.setFont(curBufferGraphics);
		}
		return curBufferGraphics;
	}

	// *****************************
	// Print text into the image at the given column and line position
	// *****************************
	public void printGUI(int x, int y, String text, int[] attr) {
		if((text == null) || (panelForWindow == null)) {
			return;
		}
		int textLen = text.length();
		char[] textChars = new char[textLen];
		text.getChars(0, textLen, textChars, 0);
		
		printGUI(x, y, textChars, attr);
	}
	/**
	 * x and y are cell coordinates. attr must have at least text.length entries, and an entry of 0
	 * means defaultAttr. For attr {5,5,9}, runs [0,2) and [2,3) are filled separately.
	 */
	public void printGUI(int x, int y, char[] text, int[] attr) {
		if((text == null) || (panelForWindow == null)) {
			return;
		}
		int textLen = text.length;
		if(textLen == 0) {
			return;
		}
		int cellWidth = getCellWidth();
		int cellHeight = getCellHeight();
		int startx = x * cellWidth;
		int starty = y * cellHeight;
		// The text baseline sits the font descent above the cell bottom: y = 2, height 17 and
		// descent 4 give starty 34 and endy 47.
		int endy = starty + cellHeight - getCellHeightGap();
		
		int first = 0;
		int last = 0;

		boolean lastWasASpace = true;

		synchronized (panelForWindow.getTreeLock ()) {
			synchronized (lockBufferObject) {

				//
				// Get the graphics object
				//
				Graphics gfx = getBufferGraphics();
				if (gfx == null) {
					return;
				}

				//
				// process runs of characters sharing the same attribute
				//
				while(first != textLen) {
					int curattr = attr[last++];
					while ((last < textLen) && (attr[last] == curattr)) {
						last++;
					}
				    try {
					    setAttributes((curattr == 0) ? defaultAttr : curattr, 
						    		gfx, startx + (first * cellWidth), starty, 
						    		(last - first) * cellWidth, cellHeight, cellWidth);
		
						// just draw a portion of the string at a time
						int lastFirst = first;
						while (first < last) {
							char ch = text[first];
							// Blanks and 0xffff are not drawn, since the run's background is
							// already filled; each stretch of other characters is drawn at the
							// cell position of its first character.
							if((ch == ' ') || (ch == 0xffff)) {
								if(!lastWasASpace) {
									if(lastFirst < first) {
										gfx.drawChars(text, lastFirst, 
												first - lastFirst, startx + (lastFirst * cellWidth), 
												endy);
									}
									lastWasASpace = true;
								}
							} else {
								if(lastWasASpace) {
									lastWasASpace = false;
									lastFirst = first;
								}
							}
							first++;
						}
						// Flushes a stretch that reaches the end of the run.
						if(!lastWasASpace && (lastFirst < first)) {
							gfx.drawChars(text, lastFirst, 
									first - lastFirst, startx + (lastFirst * cellWidth), 
									endy);
						}
				    } catch(Exception ex) {}
				}
	        }
		}
	}

// ---------------------------------------------------------------------------
//  Cursor visual control
// ---------------------------------------------------------------------------

	public void setCursor(int x, int y) {
	  // Positions are in cells. Without a blink thread, the call does nothing.
	  if (cursorHandler == null) {
	    return;
	  }

	  if(cursor != null) {
	    cursor.setCursor(x, y);
	  } else {
	    cursorx = x;
	    cursory = y;
	  }
	}

	/**
	 * The swap happens only while the cursor is erased; otherwise the XOR erase would use the new
	 * shape and leave pixels of the old one behind.
	 */
	public void setCursorType(int cursortype) {
	  if((cursortype != BLOCKCURSOR) && 
	     (cursortype != UNDERLINECURSOR)) {
	    return;
	  }
	  synchronized(cursorOnLock) {
	    if(cursorHidden) {
	      // wait releases cursorOnLock, letting the blink thread run and erase the cursor.
	      while (cursorOn) {
	        try {
	          cursorOnLock.wait(10);
	        } catch(Throwable t) {}
	      }
	      curCursor = cursortype;
	    } else {
	      hideCursor();
	      curCursor = cursortype;
	      showCursor();
	    }
	  }
	}

	public void requestFocus() {
	  getPanelForWindow().requestFocus();
	}

	public void showCursor() {
	  if(cursorHandler == null) {
	    return;
	  }
	  if(cursor != null) {
	    cursor.showCursor();
	  }
	}

	public void hideCursor() {
	  if(cursorHandler == null) return;
	  if(cursor != null) cursor.hideCursor();
	}

	public void repaint() {
		Component c = getPanelForWindow();
		if (c != null) {
			c.repaint();
		}
	}

	/**
	 * The method is found by reflection and cached; lookup or invoke failures are swallowed, so
	 * without a public paintImmediately(Rectangle) nothing is painted.
	 */
	private Method paintImmediatelyMethod = null;
	private Object[] paintImmediatelyParam = new Object[1];
	
	public void refreshJFC() {
		try {
			
			if(paintImmediatelyMethod == null) {
				paintImmediatelyMethod = panelForWindow.getClass().getMethod("paintImmediately", 
						new Class[] { java.awt.Rectangle.class });
			}
			// Reading the bounds consumes the dirty region, so each changed area is painted once.
			Rectangle dirtyBounds = getDirtyBufferRegionBounds();
			if(dirtyBounds != null) {
				paintImmediatelyParam[0] = dirtyBounds;
				paintImmediatelyMethod.invoke(panelForWindow, paintImmediatelyParam);
			}

		} catch(Throwable t) {
		}
	}

	/**
	 * Clearing refreshed makes the following paint empty the dirty region. The Swing path paints
	 * only the dirty area; the AWT path calls update on the panel's live Graphics.
	 */
	public void refresh() {
		if (panelForWindow != null) {
			synchronized (panelForWindow.getTreeLock()) {
			    synchronized (lockBufferObject) {
					if(isJFC) {
						refreshed = false;
						refreshJFC();
						return;
					}
			
					Graphics g = panelForWindow.getGraphics();
			    
					if (g == null) {
						return;
					}
				
					refreshed = false;
					panelForWindow.update(g);
				}
			}
		}
	}

	/**
	 * Skipped when the bold font already has this size.
	 */
	public void setFontSize(int fontSize) {
	  if(boldFont != null && boldFont.getSize() == fontSize) return;
	  setFontSize(fontSize, true);
	}
	/**
	 * Builds both fonts, drops the cached cell size and resizes the grid, which replaces the image
	 * when updateBuffer is true.
	 */
	private void setFontSize(int fontSize, boolean updateBuffer) {
	  Container panel = getPanelForWindow();
	  plainFont = new font(fontSize, false, panel);
	  boldFont = new font(fontSize, true, panel);

	  cellWidth = -1;
	  cellHeight = -1;
	  curFont = plainFont;
	  setDimension(lines, columns, updateBuffer);
	}

	public Font getFont() {
	  return curFont.getFont();
	}
	/**
	 * Stores the name in the static defaultFontName, so later fonts of every instance use it and
	 * skip the parameter lookup.
	 */
	public void setFont(Font f) {
	  if(f != null) {
	    defaultFontName = f.getName();
	    setFontSize(f.getSize(), true);
	  }
	}

	public final int getCellWidth() {
		if(cellWidth < 0) {
			cellWidth = plainFont.getWidth();
		}
		return cellWidth;
	}
	
	public void setCellWidth(int val) {
		cellWidth = val;
	}
	
	public final int getCellHeight() {
		if(cellHeight < 0) {
			cellHeight = plainFont.getHeight();
		}
		return cellHeight;
	}
	
	public void setCellHeight(int val) {
		cellHeight = val;
	}
	
	/**
	 * Both branches return the plain font's descent.
	 */
	public int getCellHeightGap() {
	  if (cellHeight < 0) {
	  	 return plainFont.getGap();
	  } 
	  return plainFont.getGap();
	}

	/**
	 * Static settings shared by all instances. setupFont fills them the first time it runs with no
	 * font name set.
	 */
	public static String defaultFontName = null;
	public static int defaultFontWidth = -1;
	public static int defaultFontWidthMin = -1;
	public static int defaultFontWidthMax = -1;
	public static double defaultFontWidthMult = 1.0;

	/**
	 * Holds one Font with its metrics and derived cell sizes; a failure in a constructor leaves
	 * the fields null or zero.
	 */
	class font {
		private Font myFont;
		private FontMetrics metrics;
		private int height;
		private int width;
		private int descent;
		private int leading;
		private int gap;
		private boolean bold;
		private int size;

		public String toString() {
			return "" + myFont;
		}
		/**
		 * A configured width above 2 wins and is clamped by the min/max settings, so width 12 with
		 * max 10 gives 10. Otherwise the width of '0' is used.
		 */
		private int getMaxAdvance(FontMetrics metrics) {
			if(defaultFontWidth > 2) {
				if((defaultFontWidthMin != -1) && (defaultFontWidth < defaultFontWidthMin)) {
					return defaultFontWidthMin;
				}
				if((defaultFontWidthMax != -1) && (defaultFontWidth > defaultFontWidthMax)) {
					return defaultFontWidthMax;
				}
				return defaultFontWidth;
			}
			return metrics.charWidth('0');
		}
		/**
		 * Lookups go from specific to general: for language de and region CH it tries
		 * console_font_de_CH, console_font_de, then console_font. A missing language or region
		 * defaults to en or US.
		 */
		private void setupFont(boolean bold, int size) {
			this.bold = bold;
			if(defaultFontName == null) {
				String region = null;
				String language = null;

				try {
					region = Utilities.getParameter("user.region");
				} catch(Exception ex) {
				}
				if(region == null) {
					region = "US";
				}
				try {
					language = Utilities.getParameter("user.language");
				} catch(Exception ex) {
				}
				if(language == null) {
					language = "en";
				}
				
				try {
					defaultFontName = Utilities.getParameter("console_font_" + language + "_" + region);
					if(defaultFontName == null) {
						defaultFontName = Utilities.getParameter("console_font_" + language);
					}
					if(defaultFontName == null) {
						defaultFontName = Utilities.getParameter("console_font");
					}
				}  catch(Throwable ex) {
				}
				String defaultRenderer = Utilities.getParameter("console_cell");
				String defaultFontWidthString = Utilities.getParameter("console_width");
				String defaultFontWidthMaxString = Utilities.getParameter("console_width_max");
				String defaultFontWidthMinString = Utilities.getParameter("console_width_min");
				String defaultFontWidthMultString = Utilities.getParameter("console_width_mult");
				
				try {
					// comma separated: width, min width, max width, width multiplier, font name
					String combined = Utilities.getParameter("console_" + language + "_" + region);
					if(combined == null) {
						combined = Utilities.getParameter("console_" + language);
					}
					if(combined == null) {
						combined = Utilities.getParameter("console");
					}
					// Parts count from 1, so "12,10,14,1.0,Courier" sets width 12, min 10, max 14,
					// multiplier 1.0 and font Courier. Empty parts such as in "12,,14" keep the
					// value from the separate parameter.
					if(combined != null) {
						int counter = 0;
						String part = null;
						int index;
						
						do {
							index = combined.indexOf(',');
							if(index >= 0) {
								try {
									part = combined.substring(0, index);
									combined = combined.substring(index + 1);
								} catch(Exception ex) {
									part = combined = null;
								}
							} else {
								part = combined;
								combined = null;
							}
							
							counter++;
							if(part != null) {
								part = part.trim();
								if(part.length() > 0) {
									switch(counter) {
										case 0:
											defaultRenderer = part;
											break;
										case 1:
											defaultFontWidthString = part;
											break;
										case 2:
											defaultFontWidthMinString = part;
											break;
										case 3:
											defaultFontWidthMaxString = part;
											break;
										case 4:
											defaultFontWidthMultString = part;
											break;
										case 5:
											defaultFontName = part;
											break;
									}
								}
							}
						} while(index >= 0);
					}
				} catch(Throwable ex) {
				}
				
				if(defaultRenderer != null) {
					consoleCellByCell = Utilities.isParameterValue(defaultRenderer);
					consoleCell = new char[1];
				}
				if(defaultFontWidthMultString != null) {
					// A malformed multiplier throws here; the font constructor catches it, leaving
					// this font without a Font or metrics.
					defaultFontWidthMult = Double.valueOf(defaultFontWidthMultString.trim()).doubleValue();
				}
				if(defaultFontWidthString != null) {
					defaultFontWidth = Utilities.parseInt(defaultFontWidthString.trim());
					// Widths below 3 become -1, matching the "greater than 2" test in
					// getMaxAdvance.
					if(defaultFontWidth < 3) {
						defaultFontWidth = -1;
					}
				}
				if(defaultFontWidthMaxString != null) {
					defaultFontWidthMax = Utilities.parseInt(defaultFontWidthMaxString.trim());
					if(defaultFontWidthMax < 1) {
						defaultFontWidthMax = -1;
					}
				}
				if(defaultFontWidthMinString != null) {
					defaultFontWidthMin = Utilities.parseInt(defaultFontWidthMinString.trim());
					if(defaultFontWidthMin < 1) {
						defaultFontWidthMin = -1;
					}
				}
				// Falls back to Courier when java.vendor starts with MICROSOFT, otherwise to the
				// Java logical font Monospaced.
				if(defaultFontName == null) {
					try {
						String javaVendor = Utilities.getParameter("java.vendor");
						if(javaVendor != null) {
							javaVendor = javaVendor.toUpperCase();
							if(javaVendor.startsWith("MICROSOFT")) {
								defaultFontName = "Courier";
							}
						}
					} catch(Exception ex) {
					}
					if(defaultFontName == null) {
						defaultFontName = preferredFontName;
					}
				}
			}
			if(bold) {
				myFont = new Font(defaultFontName, Font.BOLD, size);
			} else {
				myFont = new Font(defaultFontName, Font.PLAIN, size);
			}
		}
		/**
		 * gap is the descent, which printGUI subtracts from the cell bottom to place the baseline.
		 */
		private void setupMetrics(FontMetrics metrics) {
			if(myFont == null) {
				return;
			}
			this.size = myFont.getSize();
			this.height = metrics.getHeight();
			this.descent = metrics.getDescent();
			this.leading = metrics.getLeading();
			this.gap = descent;
			this.width = getMaxAdvance(metrics);
		}
		public font(int size, boolean bold, Graphics g) {
			try {
				setupFont(bold, size);
				setupMetrics(metrics = g.getFontMetrics(myFont));
			} catch(Exception ex) {
			}
		}
		/**
		 * Uses the component's Graphics when it has one, otherwise a 1×1 image's Graphics just for
		 * measuring.
		 */
		public font(int size, boolean bold, Component g) {
			try {
				setupFont(bold, size);
				if(g.getGraphics() != null) {
					setupMetrics(metrics = g.getGraphics().getFontMetrics(myFont));
				} else {
					BufferedImage dummyImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
					Graphics2D dummyGraphics = dummyImage.createGraphics();
					metrics = dummyGraphics.getFontMetrics(myFont);
					dummyGraphics.dispose();
					dummyImage = null;
					setupMetrics(metrics);
				}
			} catch(Exception ex) {
			}
		}
		public void setFont(Graphics g) {
			g.setFont(myFont);
		}
		public void setFont(Component g) {
			g.setFont(myFont);
		}
		public Font getFont() {
			return myFont;
		}
		/**
		 * With no metrics, the width is -1 and the result is 1; -1 comes only from an exception.
		 */
		public final int getCharCellsOccupied(char ch, int cellWidth) {
			try {
				if(getCharWidth(ch) <= cellWidth) {
					return 1;
				}
				return 2;
			} catch(Exception ex) {
			}
			return -1;
		}
		public final int getCharWidth(char ch) {
			if(metrics == null) {
				return -1;
			}
			return metrics.charWidth(ch);
		}
		/**
		 * Rounds up: a string width of 20 with cells of 8 gives 3 cells. Exceptions, for example a
		 * null string, give -1.
		 */
		public final int getCharCellsOccupied(String str, int cellWidth) {
			try {
				return (int) Math.ceil((double) getStringWidth(str) / cellWidth);
			} catch(Exception ex) {
			}
			return -1;
		}
		public final int getStringWidth(String str) {
			if(metrics == null) {
				return -1;
			}
			return metrics.stringWidth(str);
		}
		public int getSize() {
			return size;
		}
		public int getHeight() {
			return height;
		}
		public int getWidth() {
			return width;
		}
		public int getDescent() {
			return descent;
		}
		public int getLeading() {
			return leading;
		}
		public int getGap() {
			return gap;
		}
		public boolean isBold() {
			return bold;
		}
		public boolean isPlain() {
			return !bold;
		}
	};

	// *****************************
	// Everything to do with cursor movement
	// *****************************
	class cursorComponent {
	  /**
	   * Does nothing; resizing calls it.
	   */
	  public boolean init() { return true; }

	  /**
	   * Only clears the hidden flag; the blink thread draws the cursor on its next toggle.
	   */
	  public void showCursor() {
	    synchronized(cursorOnLock) {
		    setCursorHidden(false);
	    }
	  }

		private synchronized void setCursorHidden(boolean flag) {
			cursorHidden = flag;
		}
	  /**
	   * Sets the flag, then waits until the blink thread has erased the cursor, which it notices
	   * within one 23 ms slice.
	   */
	  public void hideCursor() {
	    synchronized(cursorOnLock) {
	      if(cursorHidden) {
	        while (cursorOn) {
	          try {
	            cursorOnLock.wait(10);
	          } catch(Throwable t) {}
	        }
	        return;
	      }
		    setCursorHidden(true);

	      // wait for the blink thread to take the cursor off the screen
	      while(cursorOn) {
	        try {
	          cursorOnLock.wait(10);
	        } catch(Throwable t) {}
	      }
		}
		}

		/**
		 * Draws on the panel's live Graphics, not on the image.
		 */
		public synchronized void updateCursor(){
			Component c = getPanelForWindow();
			Graphics g = c.getGraphics();
			if (g != null) {
				paintCursor(g);
			}
		}

		/**
		 * When visible, the cursor is hidden first so the XOR erase happens at the old position,
		 * then shown at the new one.
		 */
		public void setCursor(int x, int y) {
			synchronized(cursorOnLock) {
				if (cursorHidden) {
					while(cursorOn) {
						try {
							cursorOnLock.wait(10);
						} catch(Throwable t) {}
					}
					cursorx = x;
					cursory = y;
					return;
				}
				hideCursor();
				cursorx = x;
				cursory = y;
				showCursor();
			}
		}
		/**
		 * XOR mode with bgc swaps fgc and bgc pixels, so painting the same shape twice restores
		 * the cell. The area is added to the dirty region, so a later refresh repaints it from the
		 * image.
		 */
		public synchronized void paintCursor(Graphics g) {
			synchronized(getPanelForWindow().getTreeLock()) {
			    synchronized(lockBufferObject) {
					if(g == null) return;
		
					int cx = cursorx;
					int cy = cursory;
					
					Color fgcol = fgc;
					Color bgcol = bgc;
		
					if((bgcol == null) || (fgcol == null)) return;
					Color gc = g.getColor();
					// XOR drawing so a second paint removes the cursor again
					g.setXORMode(bgcol);
					g.setColor(fgcol);
					if (cx >= 0 && cx < columns && cy >= 0 && cy < lines) {
						if(curCursor == BLOCKCURSOR) {
						  int width = getCellWidth();
						  int height = getCellHeight();
						  Rectangle newB = new Rectangle(Math.round(cx * width), 
								  	Math.round(cy * height), 
								  	Math.round(width), 
								  	Math.round(height));
						  updateDirtyBufferRegion(newB.x, newB.y, newB.x + newB.width - 1, 
								  newB.y + newB.height - 1);
						  g.fillRect(newB.x, newB.y, newB.width, newB.height);
						} else {
						  // The underline takes the bottom fifth of the cell: with height 17 and
						  // cy 0, it starts at round(13.6) = 14 and is round(3.4) = 3 pixels high.
						  int width = getCellWidth();
						  int height = getCellHeight();
						  Rectangle newB = new Rectangle(Math.round(cx * width), 
								  Math.round((cy * height) + (height - height / 5F)), 
								  Math.round(width), 
								  Math.round(height / 5F));
						  updateDirtyBufferRegion(newB.x, newB.y, newB.x + newB.width - 1, 
								  newB.y + newB.height - 1);
						  g.fillRect(newB.x, newB.y, newB.width, newB.height);
						}
					}
					// Paint mode and the previous colour are restored even when the position is
					// off the grid and nothing was drawn.
					g.setPaintMode();
					if (gc != null) {
						g.setColor(gc);
					}
				}
			}
		}
	}

	class CursorHandler extends Thread {
	  boolean stopThreadSw = false;
	  public CursorHandler() {
	    stopThreadSw = false;
	  }

	  public void stopThread() {
	    stopThreadSw = true;
	  }

	  /**
	   * Each pass holds cursorOnLock through up to 12 waits of 23 ms, about 276 ms. It leaves
	   * early when a hidden cursor is still drawn. Nothing here notifies cursorOnLock, so each
	   * wait ends on its timeout.
	   */
	  public void run() {
	    int rateDiv12 = 23;
	    while(!stopThreadSw) {
	      synchronized(cursorOnLock) {
	        // wait up to 12 slices; stop early when a hidden cursor is still drawn
	        for(int i = 0; i < 12; i++) {
	          if(cursorHidden) if(cursorOn) break;
	          try {
	            cursorOnLock.wait(rateDiv12);
	          } catch(Exception t) {}
	        }
	        // A hidden, erased cursor stays off; otherwise the cursor toggles, so a hide request
	        // gets its final erase here.
	        if(cursorHidden) if(!cursorOn) continue;

	        cursorOn = !cursorOn;
	        updateCursor();
	      }
	    }
	  }
	  
	}
	/**
	 * Prints the current call stack to standard output by throwing and catching an exception.
	 */
	protected final static void whereAmI() {
		try {
			throw new RuntimeException("whereAmI?");
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}
};
