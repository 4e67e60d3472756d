/*
 * Renders a fixed grid of character cells into an offscreen image and copies that image to a
 * panel. The panel is a Swing component when Swing loads, or a GUITermPanel otherwise. Callers
 * size the grid and font, then write runs of text with packed attribute words through printGUI,
 * then call refresh. refresh repaints only the region marked dirty since the last refresh, and
 * paint copies the image, scaled if setSize chose a different pixel size. A daemon thread blinks a
 * block or underline cursor by XOR-painting it straight onto the panel, coordinated with hide,
 * move and shape changes through the static cursorOnLock. Drawing and resizing take the panel tree
 * lock before lockBufferObject.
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

public class GUITerm
{
	private static final void debug(String x){ System.out.println("GUITerm: " + x); }
	public static final boolean debugMode = false;
	public static final String preferredFontName = "Monospaced"; // font name that should be used if none others are available

    /**
     * Each on or off phase lasts this long; the blink thread waits in twelve slices of 276/12 = 23
     * ms so it can react to a hide request within about one slice.
     */
    public final int CURSORBLINKRATE = 276;  // (in mS) cursor blink rate (on state)
    
    public static final int BLOCKCURSOR = 0, UNDERLINECURSOR = 1;
    /**
     * Change it through setCursorType so a drawn cursor is erased with the same shape it was drawn
     * with.
     */
    public int curCursor = BLOCKCURSOR;
    
    public int lines=24, columns = 80; // default dimensions of the terminal	
	public font curFont, boldFont, plainFont;
    /**
     * screenWidth and screenHeight are the grid in pixels and the size of the offscreen buffer;
     * realWidth and realHeight are the displayed size, and when setSize makes them differ the
     * buffer is stretched on paint.
     */
    public int screenHeight = 0, screenWidth = 0;
    public int realHeight = 0, realWidth = 0;
    /**
     * Cursor cell position in columns and rows, not pixels; it is changed only while the cursor
     * image is not on the panel.
     */
    public int cursorx=0, cursory=0;
    private cursorComponent cursor = null;
    /**
     * Stays null when cursor setup fails in the constructor, which turns every cursor method into
     * a no-op.
     */
    public CursorHandler cursorHandler = null;
    /**
     * cursorHidden is the requested state and cursorOn the actual one (whether the XOR image is
     * currently on the panel); hiding waits until the blink thread has made cursorOn false.
     */
    public boolean cursorHidden = true;
    public boolean cursorOn = false;
    private Image buffer;
    private Rectangle dirtyBufferRegion = new Rectangle();
    /**
     * True means the dirty region is empty, so the next update replaces its corners instead of
     * widening them.
     */
    private boolean resetDirtyBufferRegion = true;
    private final Object lockBufferObject = new Object();
    /**
     * Palette indexes kept in their attribute bit positions (fg shifted by 14, bg by 18) so they
     * compare directly with masked attribute words; between setAttributes calls they hold the
     * swapped pair while reverse video is on.
     */
    public int bg, fg;
    public Color fgc, bgc;
    /**
     * Attribute word used for cells whose attribute is 0; stays 0 until setDefaultColors gets an
     * index in 0..15.
     */
    private int defaultAttr = 0;
    /**
     * Cached pixel size of one cell; -1 means measure the plain font again on next access.
     */
    private int cellWidth = -1, cellHeight = -1;

	public GUITerm(int fontsize, int theLines, int theColumns, Color fgColor, Color bgColor)
	{
		lines = theLines;
		columns = theColumns;

		// The panel must exist before setFontSize, because font metrics are taken from it.
		createPanelForWindow();

        // Any failure creating the cursor or its thread leaves cursorHandler null, disabling the
        // cursor instead of failing construction.
        try { // make cursor support optional
        	cursorHidden = true; cursorOn = false;
            cursor = new cursorComponent();
            cursorHandler = new CursorHandler();
            cursorHandler.setDaemon(true);
            cursorHandler.start();
        }
        catch(Throwable t){}

        // false skips buffer reallocation, since no buffer exists yet; setFontSize still sizes the
        // panel through setDimension.
        setFontSize(fontsize, false);

        // Arbitrary colors are snapped to the nearest palette index, so fgc and bgc can differ
        // slightly from the colors passed in.
        int defaultForegroundIndex = ScreenProperty.getClosestColorIndex(fgColor);
        int defaultBackgroundIndex = ScreenProperty.getClosestColorIndex(bgColor);

        fgc = ScreenProperty.getColorObject(defaultForegroundIndex); // color currently used for foreground
        bgc = ScreenProperty.getColorObject(defaultBackgroundIndex); // color currently used for background

        setDefaultColors(defaultForegroundIndex, defaultBackgroundIndex);
        // Example: index 7 becomes 7<<14 = 0x1C000, inside the foreground mask 0x3c000 that
        // setAttributes uses.
        fg = defaultForegroundIndex << 14;
        bg = defaultBackgroundIndex << 18;

        Cursor myCursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
        getPanelForWindow().setCursor(myCursor);

	}

	/**
	 * Delegates to the plain font: a char takes 1 cell when its width fits the cell width, else 2;
	 * the String form rounds up, so 20 pixels over 8-pixel cells gives 3.
	 */
	public final int getCharCellsOccupied(char ch)	{ return plainFont.getCharCellsOccupied(ch, getCellWidth()); } 
	public final int getCharCellsOccupied(String ch){ return plainFont.getCharCellsOccupied(ch, getCellWidth()); } 


    private boolean isJFC = false;	
    /**
     * Static, so every GUITerm instance and its blink thread share this monitor; its waits rely on
     * 10 ms or 23 ms timeouts, not on notify.
     */
    private static final Object cursorOnLock = new Object();    
    
	private GUITermJFC termJFC;
	
	// JFC-Oriented Panel Search
	private void createPanelForWindow()
	{
		// Constructing a JLabel throws, caught here as Throwable, when Swing classes are absent,
		// and that decides the panel type.
		try {
			new JLabel();
			isJFC = true;
        }
		catch(Throwable t)
		{
            isJFC = false;
        }
		if (isJFC)
		{
			// JFC is available, use it
			if (termJFC == null) termJFC = new GUITermJFC();
			panelForWindow = termJFC.createPanelForWindow(this);
			// GUITermJFC may return null; the plain GUITermPanel is then used and isJFC is cleared
			// so refresh takes the update path.
			if (panelForWindow != null) return;
		}
		
		// JFC not available or panelForWindow not found, use my custom Java panel
		isJFC = false;
		panelForWindow = new GUITermPanel(this);
	}	

	// END OF JFC-Oriented Panel Search
	
	private Container panelForWindow;
	public Container getPanelForWindow()
	{
		return panelForWindow;
	}
	
	public void setBackground(Color color)
	{
		getPanelForWindow().setBackground(color);
	}

	public void setForeground(Color color) 
	{
		getPanelForWindow().setForeground(color);
	}
	public void resetBackground() { getPanelForWindow().setBackground(bgc); }
	public void resetForeground() { getPanelForWindow().setForeground(fgc); }

    public void setDimension(int t_l, int t_c) { setDimension(t_l, t_c, true); }
	private void setDimension(int t_l, int t_c, boolean updateBuffer) 
	{
		Container panelForWindow = getPanelForWindow();
		// Runs before the locks because it waits for the blink thread, which paints while holding
		// cursorOnLock and then takes the tree lock; holding the tree lock here would stall that
		// thread and the wait would not end.
		hideCursor();
		synchronized(panelForWindow.getTreeLock())
		{
			synchronized(lockBufferObject)
			{
		
				lines = t_l;
				columns = t_c;
		
				// Compute real size of window in pixels
				screenHeight = getCellHeight()*lines;
				// Example: 80 columns of 8-pixel cells and 24 lines of 15-pixel cells give a 640
				// by 360 buffer.
				screenWidth = getCellWidth()*columns;
				realWidth = screenWidth;
				realHeight = screenHeight;
				// pSize is the object getPreferredSize hands out, so it is updated in place under
				// its own lock.
				synchronized(pSize) {
					pSize.width = realWidth;
					pSize.height = realHeight;
				}
				 
				// Change size of window
				panelForWindow.setSize(realWidth,realHeight);
				if (cursorHandler != null && cursor != null)
				{
		        	cursor.init();
				}
				
				// The old image is released and addNotify allocates one at the new screenWidth by
				// screenHeight; the dirty region is cleared because its old coordinates no longer
				// apply.
				if (updateBuffer && buffer != null) {
					// Deallocate previous buffer
					try {	
						buffer.getGraphics().dispose();
					}
					catch(Throwable t) {}
					buffer.flush();
					buffer = null;

					// Allocate new buffer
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

	public int getFG() {
		// Shifts the stored word back down toward a palette index.
		return fg>>14;
	}

	public int getBG() {
		return bg>>18;
	}
	
	private Dimension pSize = new Dimension(0,0);
	/**
	 * Returns the shared pSize object itself, so a caller's Dimension follows later resizes.
	 */
	public Dimension getPreferredSize() {
		synchronized(pSize) {
			return pSize;
		}
	}
    
	/**
	 * Each index outside 0..15 is ignored, and if neither is valid the previous default stays;
	 * setDefaultColors(2, 99) yields (2<<14) | FGCOLORSETMASK with no background bits.
	 */
	public void setDefaultColors(int fgcolor, int bgcolor) {
		 // Set some new defaults based on what we've been told
		int dAttr = 0;
		 if(fgcolor >= 0 && fgcolor < 16)
		 	dAttr |= (fgcolor<<14) | ScreenProperty.FGCOLORSETMASK;

		 if(bgcolor >= 0 && bgcolor < 16)
		 	dAttr |= (bgcolor<<18) | ScreenProperty.BGCOLORSETMASK;

		 if(dAttr != 0)
			  defaultAttr = dAttr;
	}

	private void redrawScreen(Graphics g) {
		// Equal sizes copy the buffer 1:1; otherwise the screenWidth by screenHeight image is
		// stretched to the size set by setSize.
		if (realWidth == screenWidth && realHeight == screenHeight) {
			g.drawImage(buffer,0,0, getPanelForWindow());
		}
		else {
			g.drawImage(buffer,0,0,realWidth,realHeight,0,0,screenWidth,screenHeight, getPanelForWindow());
		}
	}
	
	/**
	 * Cleared by refresh; paint sets it again and clears the dirty region once the buffer has
	 * reached the screen.
	 */
	public boolean refreshed = true;
	public void paint(Graphics g)  // Just copy buffer to screen
	{
		synchronized(panelForWindow.getTreeLock())
		{
			synchronized(lockBufferObject)
			{
				// With no buffer there is nothing to copy, but a pending refresh is still
				// completed so its dirty region is dropped.
				if (buffer == null)
				{
					if (refreshed) return;
				    resetDirtyBufferRegion = true;
				    refreshed = true;
					return;
				}
				if (refreshed)
				{
					redrawScreen(g);
				}
				else
				{
					redrawScreen(g);
					resetDirtyBufferRegion = true;
					refreshed = true;						
				}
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
	 * Changes only the displayed size, not the grid or buffer, so later paints scale the buffer
	 * until setDimension makes the sizes equal again.
	 */
	public void setSize(int w, int h) {
		getPanelForWindow().setSize(w,h);		
        
        realWidth=w; realHeight=h;
 		synchronized(pSize) {
			pSize.width = realWidth;
			pSize.height = realHeight;
		}
		if (cursorHandler != null && cursor != null) cursor.init();
        repaint();
	}

    public void addNotify() {
		synchronized(panelForWindow.getTreeLock())
		{
			synchronized(lockBufferObject)
			{
				// Creates the buffer only when none exists, so repeated calls do nothing more;
				// createImage can return null while the panel is not displayable, which leaves
				// drawing a no-op until a later call succeeds.
				if (buffer != null) return;
		
				resetDirtyBufferRegion = true;
				buffer = panelForWindow.createImage(screenWidth, screenHeight);
				
				if(buffer == null) return;
				// Drops the cached Graphics so the next getBufferGraphics draws on the new image
				// and reapplies the current font.
				curBufferGraphics = null;
			}
		}
    }
    
	// Current rendition state
    private boolean reverseMode = false;
    private boolean underlineMode = false;
    private boolean highlightMode = false;
    private boolean lowlightMode = false;
    /**
     * True while fg/bg and fgc/bgc are held swapped for reverse video, so the next call swaps them
     * back first.
     */
    private boolean reverseIt = false;

    private boolean leftlineMode = false;
    private boolean overlineMode = false;
    private boolean gridlineMode = false;

    // Set the colors correctly
    public void setAttributes(int attr) {

		 // Reverse is 0x1000; fg and bg are swapped on each call while reverse is on and swapped
		 // back first on the next call, tracked by reverseIt.
		 if ((!!((attr & ScreenProperty.REVERSE_VIDEO) != 0)) != reverseMode) {
			reverseMode = !reverseMode;
		 }

		 // Any earlier swap is undone before new colors are applied, so colors set
		 // below land in their normal slots.
		 if (reverseIt) {
			reverseIt = false;
			int temp = bg;
			bg = fg;
			fg = temp;

			Color tempc = bgc;
			bgc = fgc;
			fgc = tempc;
		 }
			
		 // A color changes only when its set-flag bit is present; otherwise the previous color
		 // carries over. Example: FGCOLORSETMASK with index 3 gives fgattr 3<<14 = 0xC000.
		 if ((attr & ScreenProperty.FGCOLORSETMASK) > 0)  { // Set foreground color
			 int fgattr = attr & 0x3c000;

			 if (fg != fgattr) {
				 fg = fgattr;
				 Color color = ScreenProperty.getColorObject(fg>>14);
				 // If the palette has no Color for the index, fg records the new index but fgc
				 // keeps the old color.
				 if (color != null) fgc = color;
			 }
		 }
			 
		 if ((attr & ScreenProperty.BGCOLORSETMASK) > 0)  { // Set background color
			 int bgattr = attr & 0x3c0000;
			 
			 if (bg != bgattr) {
			    bg = bgattr;
				Color color = ScreenProperty.getColorObject(bg>>18);
				if (color != null) bgc = color;
			}
		 }
			
		// After this swap the slots hold each other's shifted words and colors until the next call
		// swaps them back.
		if(reverseMode) {
			reverseIt = true;
			int temp = bg;
			bg = fg;
			fg = temp;
			
			Color tempc = bgc;
			bgc = fgc;
			fgc = tempc;
		}
			
		// Set underline mode
		if ((!!((attr & ScreenProperty.UNDERLINE) != 0)) != underlineMode)
			underlineMode = !underlineMode;


		if ((!!((attr & ScreenProperty.LEFTLINE) != 0)) != leftlineMode)
			leftlineMode = !leftlineMode;

		if ((!!((attr & ScreenProperty.OVERLINE) != 0)) != overlineMode)
			overlineMode = !overlineMode;

		if ((!!((attr & ScreenProperty.GRIDLINE) != 0)) != gridlineMode)
			gridlineMode = !gridlineMode;

		// Set highlight or low light mode
		if ((!!((attr & ScreenProperty.HIGHLIGHT) != 0)) != highlightMode)
			highlightMode = !highlightMode;

		if ((!!((attr & ScreenProperty.LOWLIGHT) != 0)) != lowlightMode)
			lowlightMode = !lowlightMode;
		
		// Highlight also switches to the bold font, set on the buffer Graphics only when it
		// changes; printGUI reaches this only after it has that Graphics.
		if (highlightMode) {
			if (curFont != boldFont) {
				curFont = boldFont;
				curFont.setFont(getBufferGraphics());
			}
		}
		else if (curFont != plainFont) {
			curFont = plainFont;
			curFont.setFont(getBufferGraphics());
		}
	}


	public Rectangle getDirtyBufferRegionBounds() {
		// Returns null when nothing was drawn since the last call, and reading clears the region.
		// Example: corners (8,0) and (23,14) become a Rectangle at 8,0 that is 16 wide and 15
		// high.
		if (resetDirtyBufferRegion) return null;

		Rectangle r = new Rectangle(dirtyBufferRegion.x, dirtyBufferRegion.y, dirtyBufferRegion.width-dirtyBufferRegion.x+1, dirtyBufferRegion.height-dirtyBufferRegion.y+1);
		resetDirtyBufferRegion = true;
		return r;
	}
	
	// width and height of dirtyBufferRegion hold the bottom-right corner until read back
	private void updateDirtyBufferRegion(int x1, int y1, int x2, int y2) {
		// The first update after a reset takes the corners as given; later ones only widen the box
		// to include the new one.
		if (resetDirtyBufferRegion) {
			dirtyBufferRegion.x = x1; dirtyBufferRegion.y = y1;
			dirtyBufferRegion.width = x2; dirtyBufferRegion.height = y2;
			resetDirtyBufferRegion = false;
		}
		else {
			if (x1 < dirtyBufferRegion.x) dirtyBufferRegion.x = x1;
			if (x2 > dirtyBufferRegion.width) dirtyBufferRegion.width = x2;
			if (y1 < dirtyBufferRegion.y) dirtyBufferRegion.y = y1;
			if (y2 > dirtyBufferRegion.height) dirtyBufferRegion.height = y2;
		}		
	}

	private Color getHighlightedColor(Color color) {
		// FACTOR sets a floor of (int)(255*0.4) = 102 for weak nonzero components and divides the
		// rest by 0.6. Example: (0,50,200) becomes (0,102,255), since 50 is raised to 102, 200/0.6
		// = 333 is capped and 0 stays 0.
		final double FACTOR = 0.6;

		int r = color.getRed(), g = color.getGreen(), b = color.getBlue();
		
		// Pure black would stay black under division, so it becomes gray (102,102,102).
		if (r == 0 && g == 0 && b == 0) {
			int i = (int)(255.0*(1.0-FACTOR));
			return new Color(i,i,i);
		}
		
		int i = (int)(255.0*(1.0-FACTOR));
		if (r > 0 && r < i) r = i;
		else r = (int)(r / FACTOR);

		if (g > 0 && g < i) g = i;
		else g = (int)(g / FACTOR);

		if (b > 0 && b < i) b = i;
		else b = (int)(b / FACTOR);
		
		return new Color(Math.min(r,255), Math.min(g,255), Math.min(b,255));
	}

	private Color getLowlightedColor(Color color, Color bgcolor) {
		int r = color.getRed(), g = color.getGreen(), b = color.getBlue();
		int i = (r+g+b)/3;
		int r2 = bgcolor.getRed(), g2 = bgcolor.getGreen(), b2 = bgcolor.getBlue();
		int i2 = (r2+g2+b2)/3;

		// Compares average brightness: a brighter background makes lowlight brighten through
		// getHighlightedColor; otherwise each component is scaled by 0.7, so (200,200,200) on
		// black becomes (140,140,140).
		if (i2 > i)	return getHighlightedColor(color);
		final double FACTOR = 0.7;
		return new Color(Math.max((int)(r*FACTOR),0), Math.max((int)(g*FACTOR),0), Math.max((int)(b*FACTOR),0));
	}

	/**
	 * Only the slot holding the text's original foreground is adjusted: fgc normally, bgc when
	 * reverse video has swapped them; lowlight compares it against the other slot.
	 */
	private Color getColorBasedOnMode(Color color, boolean background) {
		if (highlightMode) {
			if (background) {
				if (reverseMode) color = getHighlightedColor(color);
			}
			else {
				if (!reverseMode) color = getHighlightedColor(color);
			}
		}
		else if (lowlightMode) {
			if (background) {
				if (reverseMode) color = getLowlightedColor(color, fgc);
			}
			else {
				if (!reverseMode) color = getLowlightedColor(color, bgc);
			}
		}
		return color;
	}

	/**
	 * Fills the run's background and leaves the foreground color set on gfx for the text printGUI
	 * draws next. x2 and y2 are inclusive: a 3-cell run at x1=16 with 8-pixel cells gives rw=24
	 * and x2=39.
	 */
	private void setAttributes(int attr, Graphics gfx, int x1, int y1, int rw, int rh, int baseWidth) {
		 int x2 = x1 + rw - 1, y2 = y1 + rh - 1;
		 
		 updateDirtyBufferRegion(x1,y1,x2,y2);

		 setAttributes(attr);
		 
		 gfx.setColor(getColorBasedOnMode(bgc, true));
	     gfx.fillRect(x1,y1,rw,rh);
		 gfx.setColor(getColorBasedOnMode(fgc, false));

		 if(underlineMode) gfx.drawLine(x1,y2,x2,y2);
		 if(overlineMode)  gfx.drawLine(x1,y1,x2,y1);
		 if(leftlineMode)  gfx.drawLine(x1,y1,x1,y2);
		 if(gridlineMode && baseWidth > 0) {
			 // Ticks are 2 pixels tall at the bottom edge, one just left of the run and one at
			 // each cell boundary after it. Example: rw=24 and baseWidth=8 give cols=3 and ticks
			 // at x1-1, x1+7, x1+15 and x1+23.
			 int gridh = 2, gridb = y2, cols = rw/baseWidth, gridx = x1-1;
			 gfx.drawLine(gridx, gridb-gridh+1, gridx, gridb);
			 for (int i = 0; i < cols; i++) {
				 gridx += baseWidth;
				 gfx.drawLine(gridx, gridb-gridh+1, gridx, gridb);
			 }
		 }
	}
	
	// Specifies if we print to the gui in cell by cell mode
	public static boolean consoleCellByCell = false;
	public static char[] consoleCell = null;

	private Graphics curBufferGraphics = null;
	/**
	 * Created lazily once per buffer and cached; null when no buffer exists, which printGUI treats
	 * as nothing to draw on.
	 */
	private Graphics getBufferGraphics() {
		if (buffer == null) return null;
		if (curBufferGraphics != null) return curBufferGraphics;
		curBufferGraphics = buffer.getGraphics();
		if (curFont != null) curFont.setFont(curBufferGraphics);
		return curBufferGraphics;
	}
	
	// Draws text with per-character attributes into the offscreen buffer
	public void printGUI(int x, int y, String text, int[] attr) {
    	// Copies the string into a char array for the array form; attr still needs one word per
    	// character.
    	if (text == null || panelForWindow == null) return;

    	// slower version calls char array version
    	int textLen = text.length();
    	char[] textChars = new char[textLen];
    	text.getChars(0,textLen,textChars,0);
    	printGUI(x,y,textChars,attr);
    }

	/**
	 * attr is indexed per character and must be at least text.length long; an attribute of 0 means
	 * defaultAttr.
	 */
	public void printGUI(int x, int y, char[] text, int[] attr) {
    	if (text == null || panelForWindow == null) return;
    	int textLen = text.length;
    	if (textLen == 0) return;

		// Update location on screen
		int cellWidth = getCellWidth ();
		int cellHeight = getCellHeight();
		
		// Text sits on a baseline one plain-font descent above the cell bottom. Example: row 2 of
		// 15-pixel cells with descent 3 gives starty 30 and endy 42.
		int startx = x*cellWidth, starty = y*cellHeight, endy = starty + cellHeight - getCellHeightGap();
		int first = 0, last = 0, curattr;

		boolean lastWasASpace = true;

		synchronized(panelForWindow.getTreeLock())
		{
			synchronized(lockBufferObject)
			{
				// first check if we have a graphics object on which to print or not
				Graphics gfx = getBufferGraphics();
				if (gfx == null) return;

				while(first != textLen) {
					// Groups consecutive characters with equal attributes into one run [first,
					// last), so background and lines are drawn once per run.
					curattr = attr[last++];
						
					while (last < textLen && attr[last] == curattr) last++;

					// Compute the attributes
					try {
						setAttributes((curattr==0) ? defaultAttr : curattr, gfx, startx+first*cellWidth, starty, (last-first)*cellWidth, cellHeight, cellWidth);
						int lastFirst = first;
						while (first < last) {
							char ch = text[first];
							if (ch != ' ' && ch != '\uffff') {
								if (lastWasASpace) {
									lastWasASpace = false;
									lastFirst = first;
								}
								first++;
								continue;
							}
							if (!lastWasASpace) {
								if (lastFirst < first) gfx.drawChars(text, lastFirst, first-lastFirst, startx+lastFirst*cellWidth, endy);
								lastWasASpace = true;
							}
							first++;
						}									
						// Draws a word that reaches the run's end; lastWasASpace carries over, so
						// a word continuing into the next run restarts at that run's first cell.
						if (!lastWasASpace && lastFirst < first) gfx.drawChars(text, lastFirst, first-lastFirst, startx+lastFirst*cellWidth, endy);
					} catch(Exception e) {}  // just continue    		

				}
			}
		}
	}

    public void setCursor(int x, int y) {
    	if (cursorHandler == null) return;
    	if (cursor != null)
    		cursor.setCursor(x,y);
    	else {
    		cursorx = x;
            cursory = y;
    	}
    }
    
    public void setCursorType(int cursortype) {
    	// Other values are ignored.
    	if (cursortype != BLOCKCURSOR && cursortype != UNDERLINECURSOR) return;
    	synchronized(cursorOnLock) {
    		// While hidden, the shape changes only after any drawn cursor is erased; while
    		// visible, the cursor is hidden, changed and shown, because the XOR erase must use the
    		// shape that was drawn.
    		if (cursorHidden) {
    			while (cursorOn) {
    				try { cursorOnLock.wait(10); } catch(Throwable t) {}    			
    			}
    			curCursor = cursortype;
    		}
    		else {
    			hideCursor();
    			curCursor = cursortype;
    			showCursor();
    		}
    	}
    }
            
	public void requestFocus()	{ getPanelForWindow().requestFocus(); }
	
	/**
	 * Only clears the hidden flag; the blink thread draws the cursor on its next period.
	 */
	public void showCursor() {
		if (cursorHandler == null) return;
		if (cursor != null) cursor.showCursor();
	}	
	
	public void hideCursor()  {
		if (cursorHandler == null) return;
		if (cursor != null) cursor.hideCursor();
	}

    public void repaint() {
    	Component c = getPanelForWindow();
    	if (c != null) c.repaint();
    }
    
    private Method paintImmediatelyMethod = null;
    private Object[] paintImmediatelyParam = new Object[1];
    /**
     * Looks up paintImmediately by reflection, once, then caches it; only the dirty region is
     * painted, and reading it clears it.
     */
    public void refreshJFC() {
    	// Here we do a paintImmediately without needed
    	// JFC in the classpath at runtime for this class.
    	try {
    		if (paintImmediatelyMethod == null)
    			paintImmediatelyMethod = panelForWindow.getClass().getMethod("paintImmediately", new Class[]{Rectangle.class});
    		Rectangle dirtyBounds = getDirtyBufferRegionBounds();
    		if (dirtyBounds != null) {
    			paintImmediatelyParam[0] = dirtyBounds;
    			paintImmediatelyMethod.invoke(panelForWindow, paintImmediatelyParam);
    		}
    	}
    	catch(Throwable t) {}
    }
    
    public void refresh() {
    	if (panelForWindow != null) {
    		synchronized(panelForWindow.getTreeLock())
    		{
    			synchronized(lockBufferObject)
    			{
    				if (isJFC) {
    					// refreshed is cleared first so the paint triggered here completes the
    					// refresh.
    					refreshed = false; refreshJFC();
    				}
    				else {
    					Graphics g = panelForWindow.getGraphics();
    					// Without Swing, update is called on the panel's Graphics; with no
    					// Graphics yet nothing is painted.
    					if (g != null) { refreshed = false; panelForWindow.update(g); }
    				}
    			}
    		}
    	}
    }

    public void setFontSize(int size) {
        // Skips the rebuild when the bold font already has that size.
        if (boldFont != null && boldFont.getSize() == size) return;
    	setFontSize(size, true);
    }

	/**
	 * Rebuilds both fonts and clears the cached cell size so it is measured again from the new
	 * plain font; setDimension then recomputes pixel sizes and, when updateBuffer is true,
	 * reallocates the buffer.
	 */
	private void setFontSize(int size, boolean updateBuffer) {
		Container panel = getPanelForWindow();
		
		plainFont = new font(size, false, panel);
		boldFont = new font(size, true, panel);
		
		// Set cell width and height
		cellWidth = -1;
		cellHeight = -1;
		
		curFont = plainFont;

		setDimension(lines, columns, updateBuffer);
	}
	
    public Font getFont() { return curFont.getFont(); }
    /**
     * Only name and size are used; the name goes into the static defaultFontName, so it applies to
     * fonts built afterwards by any instance and bypasses the parameter lookup in setupFont.
     */
    public void setFont(Font font) {
    	if (font != null) {
    		defaultFontName = font.getName();
    		setFontSize(font.getSize(), true);
    	}
    }
    
    /**
     * The plain font's width is used for every cell, bold text included; setCellWidth overrides it
     * until the next font size change.
     */
    public final int getCellWidth() { if (cellWidth < 0) cellWidth = plainFont.getWidth(); return cellWidth; }
    public void setCellWidth(int val) { cellWidth = val; }
    
    public final int getCellHeight() { if (cellHeight < 0) cellHeight = plainFont.getHeight(); return cellHeight;    }
    public void setCellHeight(int val) { cellHeight = val; }

    /**
     * The gap is the plain font's descent, used by printGUI as the baseline distance from the cell
     * bottom.
     */
    public int getCellHeightGap() {
    	if (cellHeight < 0) return plainFont.getGap();
    	else return (plainFont.getGap());
    }

    // Now the real font stuff    
    public static String defaultFontName = null;
    /**
     * Static overrides read from parameters, where -1 means unset.
     */
    public static int defaultFontWidth = -1, defaultFontWidthMin = -1, defaultFontWidthMax = -1;
    public static double defaultFontWidthMult = 1.0;

    /**
     * Wraps one AWT font with its measured metrics; a failure in construction is swallowed and can
     * leave metrics null, in which case width queries return -1.
     */
    class font {
    	private java.awt.Font myFont;
    	private FontMetrics metrics;
    	private int height, width, descent, leading, gap;
    	private boolean bold;
    	private int size;
    	
    	public String toString() { return ""+myFont; }

    	/**
    	 * A configured width above 2 is clamped to min and max: width 9 with max 8 gives 8; with
    	 * no width set, the advance of '0' becomes the cell width.
    	 */
    	private int getMaxAdvance(FontMetrics metrics) {
    		if (defaultFontWidth > 2) {
    			if (defaultFontWidthMin != -1 && defaultFontWidth < defaultFontWidthMin) return defaultFontWidthMin; 
    			if (defaultFontWidthMax != -1 && defaultFontWidth > defaultFontWidthMax) return defaultFontWidthMax;
    			return defaultFontWidth;
    		}
    		return metrics.charWidth('0');
    	}
    	
    	private void setupFont(boolean bold, int size) {
    		this.bold = bold;

            // Runs only while defaultFontName is null, and the fallback at the end sets it, so
            // later fonts skip this block; keys go from most to least specific, e.g.
            // console_font_en_US, console_font_en, console_font, with US and en as defaults.
            if (defaultFontName == null) {
            	String region = null, language = null;
        		try { region   = Utilities.getParameter("user.region"); }   catch(Exception e) {};
        		if (region == null) region = "US";
        		
        		try { language = Utilities.getParameter("user.language"); } catch(Exception e) {};
        		if (language == null) language = "en";

            	try {
	            	defaultFontName = Utilities.getParameter("console_font_"+language+"_"+region);
	            	if (defaultFontName == null) defaultFontName = Utilities.getParameter("console_font_"+language);
	            	if (defaultFontName == null) defaultFontName = Utilities.getParameter("console_font");
            	}
            	catch(Throwable t){}

            	String defaultRenderer = Utilities.getParameter("console_cell");
            	String defaultFontWidthString = Utilities.getParameter("console_width");
            	String defaultFontWidthMaxString = Utilities.getParameter("console_width_max");
            	String defaultFontWidthMinString = Utilities.getParameter("console_width_min");
            	String defaultFontWidthMultString = Utilities.getParameter("console_width_mult");

            	try {
	            	String combined;
	            	
	    			// The combined value, looked up the same way, overrides the separately read
	    			// settings for each nonempty field it has.
	    			combined = Utilities.getParameter("console_"+language+"_"+region);
	    			if (combined == null) combined = Utilities.getParameter("console_"+language);
	    			if (combined == null) combined = Utilities.getParameter("console");
	    			
	    			// Comma-separated list: width, min width, max width, width multiplier, font name
	    			if (combined != null) {
	    				int index, counter = 0;
	    				do
	    				{
	    					index = combined.indexOf(',');
	    					String part;
	    					if (index >= 0)
	    					{
	    						try {
	    							part = combined.substring(0, index);
	    							combined = combined.substring(index+1);
	    						}
	    						catch(Exception e)
	    						{
	    							part = null;
	    							combined = null;
	    						}
	    					}
	    					else
	    					{
        						part = combined;
        						combined = null;	    						
	    					}
	    					// counter is incremented before the switch, so the first field lands
	    					// in case 1; empty fields and fields past the fifth change nothing.
	    					// Example: "8,,10" sets width 8, keeps min, and sets max 10.
	    					counter++;
	    					if (part != null)
	    					{
	    						part = part.trim();
	    						if (part.length() > 0)
	    						{
	    							switch(counter)
	    							{
	    							case 0: defaultRenderer = part; break;
	    							case 1: defaultFontWidthString = part; break;
	    							case 2: defaultFontWidthMinString = part; break;
	    							case 3: defaultFontWidthMaxString = part; break;
	    							case 4: defaultFontWidthMultString = part; break;
	    							case 5: defaultFontName = part; break;
	    							}
	    						}
	    					}
	    				}
	    				while (index >= 0);
	    			}
                }
                catch(Throwable t){}
            	
            	if (defaultRenderer != null) {
            		// Any console_cell value allocates the one-character consoleCell array, even
            		// one isParameterValue rejects.
            		consoleCellByCell = Utilities.isParameterValue(defaultRenderer);
                    consoleCell = new char[1];
            	}
            	if (defaultFontWidthMultString != null) defaultFontWidthMult = Double.valueOf(defaultFontWidthMultString.trim());

            	if (defaultFontWidthString != null) {
	            	defaultFontWidth = Utilities.parseInt(defaultFontWidthString.trim());
	            	// Widths below 3 count as unset, matching the threshold in getMaxAdvance; min
	            	// and max below 1 are also unset.
	            	if (defaultFontWidth < 3) defaultFontWidth = -1;
            	}
            	if (defaultFontWidthMaxString != null) {
	            	defaultFontWidthMax = Utilities.parseInt(defaultFontWidthMaxString.trim());
	            	if (defaultFontWidthMax < 1) defaultFontWidthMax = -1;
            	}
            	if (defaultFontWidthMinString != null) {
	            	defaultFontWidthMin = Utilities.parseInt(defaultFontWidthMinString.trim());
	            	if (defaultFontWidthMin < 1) defaultFontWidthMin = -1;
            	}
            	
            	// With no configured name, a JVM whose vendor starts with MICROSOFT gets Courier
            	// and any other gets preferredFontName.
            	if (defaultFontName == null) {
            		try {
	            		String javaVendor = Utilities.getParameter("java.vendor");
	            		if (javaVendor != null) {
	            			javaVendor = javaVendor.toUpperCase();
	            			if (javaVendor.startsWith("MICROSOFT")) defaultFontName = "Courier";
	            		}
            		}
            		catch(Exception e){};
            		if (defaultFontName == null) defaultFontName = preferredFontName;
            	}
            }

    		if(bold)
    			myFont = new java.awt.Font(defaultFontName,java.awt.Font.BOLD, size);
    		else
    			myFont = new java.awt.Font(defaultFontName,java.awt.Font.PLAIN, size);
    	}

    	/**
    	 * gap mirrors descent, and width comes from getMaxAdvance, so the cell width can be a
    	 * configured value rather than a measured one.
    	 */
    	private void setupMetrics(FontMetrics metrics) {
    		if (myFont == null) return;
    		
    		size = myFont.getSize();
    		height  = metrics.getHeight();
    		descent = metrics.getDescent();
    		leading = metrics.getLeading();
			gap     = descent;
    		width = getMaxAdvance(metrics);
    	}
    	
    	public font(int size, boolean bold, java.awt.Graphics g)
	    {
    		try {
    			setupFont(bold, size);
    			setupMetrics(metrics = g.getFontMetrics(myFont));
    		}
    		catch(Exception e) {}
	    }

    	/**
    	 * Uses the component's Graphics when it has one; otherwise metrics come from a throwaway
    	 * 1x1 image, so fonts can be measured before the panel is shown.
    	 */
    	public font(int size, boolean bold, Component g)
	    {
    		try {
    			setupFont(bold, size);
    			if (g.getGraphics() != null)
    				setupMetrics(metrics = g.getGraphics().getFontMetrics(myFont));
    			else {
    				// Simulate a graphics as if we were on an open component
    				BufferedImage dummyImage = new BufferedImage(1,1,BufferedImage.TYPE_INT_RGB);
    				Graphics2D dummyGraphics = dummyImage.createGraphics();
	    			metrics = dummyGraphics.getFontMetrics(myFont);
	    			dummyGraphics.dispose();
	    			dummyImage = null;
	    			setupMetrics(metrics);
    			}
    		}
    		catch(Exception e) {}
	    }
    	
   		public void setFont(java.awt.Graphics g) { g.setFont(myFont); };
   		public void setFont(java.awt.Component g) { g.setFont(myFont); };    		
   		public java.awt.Font getFont() { return myFont; };

   		/**
   		 * Any width within the cell counts as one cell, including -1 from missing metrics.
   		 */
   		public final int getCharCellsOccupied(char c, int cellWidth) {
   			try {
   				if (getCharWidth(c) <= cellWidth) return 1;
   				return 2;
   			}
   			catch(Exception e) { return -1; }
   		} 

   		public final int getCharWidth(char c) 
   		{ 
   			if (metrics == null) return -1;
   			else return metrics.charWidth(c);
   		}
   		
   		public final int getCharCellsOccupied(String s, int cellWidth) {
   			try {
   				return (int)(Math.ceil((double)getStringWidth(s)/cellWidth));
   			}
   			catch(Exception e) { return -1; }
   		}

   		public final int getStringWidth(String s)   
   		{
   			if (metrics == null) return -1;
   			else return metrics.stringWidth(s);
   		}
    		
		public int getSize(){ return size; };
		public int getHeight(){ return height; };
		public int getWidth() { return width; };
		public int getDescent() { return descent; };
		public int getLeading() { return leading; };
		public int getGap() { return gap; };
		public boolean isBold(){ return bold; };
    	public boolean isPlain(){ return (bold == false); };
    	
    }

    public void updateCursor() {
    	if (cursorHandler == null) return;
    	if (cursor != null)
    		cursor.updateCursor();
    }

    public void end() {
    	if (cursorHandler != null)
    		cursorHandler.stopThread();
    }

    /**
     * Changes cursor state under cursorOnLock and waits on it; the drawing itself is done by the
     * blink thread through updateCursor.
     */
    class cursorComponent {
	    public boolean init() {
	    	return true; // redundant
	    }
	    	
	    public void showCursor() {
			synchronized(cursorOnLock) {
	    		setCursorHidden(false);
	    	}
	    }
	    
	    synchronized private void setCursorHidden(boolean val) {
	    	cursorHidden = val;
	    }
	    
	    public void hideCursor() {
			synchronized(cursorOnLock) {				
		    	// Already hidden: just wait until any drawn image is erased; otherwise request
		    	// hiding and wait the same way. The 10 ms waits release cursorOnLock so the blink
		    	// thread can run its erase pass.
		    	if (cursorHidden) {
		    		while (cursorOn) { try { cursorOnLock.wait(10); } catch(Throwable t) {} }
					return;
				}	    	
		        setCursorHidden(true);
	    		while (cursorOn) { try { cursorOnLock.wait(10); } catch(Throwable t) {} }
			}
	    }
	    
	    /**
	     * Paints directly on the panel's current Graphics, not into the buffer, so a second paint
	     * in the same place removes it.
	     */
	    synchronized public void updateCursor() {
	    	Graphics g = getPanelForWindow().getGraphics();
	    	if (g != null) paintCursor(g);
	    }

	    public void setCursor(int x, int y) {
			synchronized(cursorOnLock) {
		    	// Moving a drawn XOR cursor would leave its old image behind, so the position
		    	// changes only after the image is erased; a visible cursor is hidden, moved and
		    	// shown again.
		    	if (cursorHidden) {
		    		while (cursorOn) { try { cursorOnLock.wait(10); } catch(Throwable t) {} }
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

	    // Cursor is drawn in XOR mode, so painting it twice restores the screen
	    synchronized public void paintCursor(java.awt.Graphics g) {
	    	// Position and colors are copied into locals so one paint uses a single consistent
	    	// set; a cell outside the grid draws nothing but still restores paint mode.
	    	synchronized(getPanelForWindow().getTreeLock())
    		{
    			synchronized(lockBufferObject)
    			{
    		    	if (g == null) return;
    		    	int cx = cursorx;
    		    	int cy = cursory;
    		    	Color fgcol = fgc;
    		    	Color bgcol = bgc;

    		    	if (bgcol == null) return;
    		    	if (fgcol == null) return;
    		    	Color gc = g.getColor();

    		    	// XOR with bgc as the alternate color swaps fgc and bgc pixels inside the box,
    		    	// so a second paint restores them.
    		    	g.setXORMode(bgcol);
    		    	g.setColor(fgcol);

    		    	if (cx >= 0 && cx < columns && 
    		    		 cy >= 0 && cy < lines) {
    		    			if (curCursor == BLOCKCURSOR) {
    		                    int width = getCellWidth ();
    		                    int height = getCellHeight();
    		
    		                    Rectangle newB = new Rectangle(Math.round(cx*width), Math.round(cy*height),
    		                                                   Math.round(width),Math.round(height));    		    		                    
    			    	    	// The cursor box is added to the dirty region so the next refresh
    			    	    	// repaints that cell from the buffer.
    			    	    	updateDirtyBufferRegion(newB.x, newB.y, newB.x+newB.width-1, newB.y+newB.height-1);		                    
    		                    g.fillRect(newB.x, newB.y, newB.width, newB.height);
    		    			}
    		                else {
    		                    int width = getCellWidth ();
    		                    int height = getCellHeight();
    		                    
    		                    // The underline cursor covers the bottom fifth of the cell: with
    		                    // 15-pixel cells it starts 12 pixels down and is 3 pixels tall.
    		                    Rectangle newB = new Rectangle(Math.round(cx*width), Math.round(cy*height+(height-height/5.0f)),
    		                                                   Math.round(width),Math.round(height/5.0f));
    			    	    	updateDirtyBufferRegion(newB.x, newB.y, newB.x+newB.width-1, newB.y+newB.height-1);
    		                    g.fillRect(newB.x, newB.y, newB.width, newB.height);
    		    			}
    		    	 }
    		    	 g.setPaintMode();
    		    	 if (gc != null) g.setColor(gc);
    			}
    		}
	    }
    }

    /**
     * stopThread sets a flag checked once per loop, so the thread ends after its current blink
     * period.
     */
    class CursorHandler extends Thread {
        boolean stopThreadSw=false;
        public CursorHandler() {
        	stopThreadSw=false;
        }

        public void stopThread() {
        	stopThreadSw=true;
        }	    
	
	    public void run()  {
	    	int rateDiv12 = CURSORBLINKRATE/12;
	
	        while(!stopThreadSw) {	    	
		        synchronized(cursorOnLock) {							        
			    	// Wait a full blink period unless a hidden cursor is still drawn
			    	for(int i=0; i<12; i++) {	    	    		
			    		// Waits up to 12 slices but breaks at once when the cursor is hidden yet
			    		// still drawn, answering a hide request within about one slice.
			    		if (!cursorHidden || !cursorOn)
			    			try { cursorOnLock.wait(rateDiv12); } catch(Exception e){}
			    		else
			    			break;
			    	} 
			        // Toggles and repaints while blinking, or once more when hidden but still
			        // drawn, which erases it; a hidden, erased cursor is left alone.
			        if (!cursorHidden || cursorOn) {
			        	cursorOn = !cursorOn;
			        	updateCursor();
	    			}
		         }
	         }
        } 
    }
    
    /**
     * Prints the current call stack to standard output by throwing and catching a
     * RuntimeException.
     */
    protected static final void whereAmI()
	{
    	try { throw new RuntimeException("whereAmI?"); }
    	catch(Exception e){ e.printStackTrace(System.out); }
	}
}
