/*
 * Renders a fixed grid of character cells for a text terminal into an offscreen image and shows it
 * on an AWT or Swing container, with a blinking XOR cursor. Callers pass runs of characters with
 * one attribute word per character to printGUI, which splits them into runs of equal attributes,
 * paints background, decorations and text into the buffer, and widens a dirty rectangle. refresh
 * then copies the buffer to the screen, and on the Swing path it repaints only the dirty
 * rectangle. A daemon CursorHandler thread toggles cursorOn under the static cursorOnLock and
 * draws the cursor straight onto the panel, while hiding, moving and reshaping wait for it to
 * erase the cursor first. The inner font class reads the font name and cell-width settings from
 * parameters into static fields once and measures the cell size; the drawing code takes the
 * panel's tree lock and then lockBufferObject, in that order.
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

public class GUITerm {
    public static final boolean debugMode = false;
    public static final String preferredFontName = "Monospaced";
    public final int CURSORBLINKRATE = 276;
    /**
     * Values for curCursor; setCursorType accepts only these two.
     */
    public static final int BLOCKCURSOR = 0;
    public static final int UNDERLINECURSOR = 1;
    public int curCursor = BLOCKCURSOR;
    /**
     * Grid size in cells; setDimension replaces both and derives the pixel sizes from them.
     */
    public int lines = 24;
    public int columns = 80;
    public font curFont;
    public font boldFont;
    public font plainFont;

    /**
     * screenWidth and screenHeight are the buffer's pixel size (cells times cell size); realWidth
     * and realHeight are the panel size, and when the two differ paint scales the buffer to fit.
     */
    public int screenHeight = 0;
    public int screenWidth = 0;
    public int realHeight = 0;
    public int realWidth = 0;
    public int cursorx = 0;
    public int cursory = 0;
    /**
     * Both stay null if creating the cursor objects throws in the constructor; the public cursor
     * methods that test cursorHandler then return early.
     */
    private cursorComponent cursor = null;
    public CursorHandler cursorHandler = null;
    /**
     * cursorHidden is the requested state and cursorOn says whether the XOR cursor is currently
     * drawn; only the blink thread flips cursorOn, and other code waits for it to become false
     * before moving or reshaping the cursor.
     */
    public boolean cursorHidden = true;
    public boolean cursorOn = false;
    /**
     * Offscreen image of screenWidth by screenHeight pixels that printGUI draws into; addNotify
     * creates it and setDimension drops it when the grid changes.
     */
    private Image buffer;
    /**
     * Union of the areas drawn since the last flush, kept as inclusive corners: width and height
     * hold the right and bottom pixel, not a size.
     */
    private Rectangle dirtyBufferRegion = new Rectangle();
    /**
     * True when the dirty region is empty; the next update then starts it afresh instead of
     * growing it.
     */
    private boolean resetDirtyBufferRegion = true;
    /**
     * Guards buffer and its graphics; each block that takes it takes the panel's tree lock first.
     */
    private final Object lockBufferObject = new Object();
    /**
     * Packed color indices: fg holds its index shifted left 14 and bg holds its index shifted left
     * 18, matching the color fields of an attribute word; fgc and bgc are the matching Color
     * objects used for drawing.
     */
    public int bg;
    public int fg;
    public Color fgc;
    public Color bgc;
    /**
     * Attribute word used for characters whose attribute is zero; set by setDefaultColors.
     */
    private int defaultAttr = 0;
    /**
     * -1 means not yet measured; getCellWidth and getCellHeight fill these from the plain font.
     */
    private int cellWidth = -1;
    private int cellHeight = -1;
    private Container panelForWindow;
    private boolean isJFC = false;
    /**
     * Static, so every GUITerm and its blink thread share it; the timed waits on it release it so
     * the blink thread can run.
     */
    private final static Object cursorOnLock = new Object();
    private GUITermJFC termJFC;
    /**
     * getPreferredSize returns this object itself, so callers see later changes to it.
     */
    private Dimension pSize = new Dimension(0,0);
    /**
     * Cleared by refresh and set again by paint once the buffer has been copied, at which point
     * paint also empties the dirty region.
     */
    public boolean refreshed = true;
    /**
     * Current attribute flags, each kept equal to its bit in the last attribute word passed to
     * setAttributes; reverseIt records that fg and bg have been swapped.
     */
    private boolean reverseMode = false;
    private boolean underlineMode = false;
    private boolean highlightMode = false;
    private boolean lowlightMode = false;
    private boolean reverseIt = false;
    private boolean leftlineMode = false;
    private boolean overlineMode = false;
    private boolean gridlineMode = false;
    /**
     * Static settings read from parameters by the first font that is set up; consoleCell is
     * allocated only when a cell setting is present.
     */
    public static boolean consoleCellByCell = false;
    public static char[] consoleCell = null;

    private Graphics curBufferGraphics = null;
    /**
     * Swing's paintImmediately(Rectangle), found by reflection on the first refresh and cached
     * together with its one-element argument array.
     */
    private Method paintImmediatelyMethod = null;
    private Object[] paintImmediatelyParam = new Object[1];

    /**
     * Process-wide font settings; font.setupFont fills them only while defaultFontName is null,
     * and setFont overwrites the name.
     */
    public static String defaultFontName = null;
    public static int defaultFontWidth = -1;
    public static int defaultFontWidthMin = -1;
    public static int defaultFontWidthMax = -1;
    public static double defaultFontWidthMult = 1.0;

    /**
     * Prints a prefixed diagnostic line to standard output.
     */
    private final static void debug(final String s) {
        System.out.println("GUITerm: "+s);
    }

    /**
     * Builds the panel first because fonts are measured through it, then starts the blink thread,
     * sizes the grid without creating the buffer, and maps fg and bg to the closest palette
     * entries. A failure while creating the cursor objects is ignored and leaves cursor support
     * off. Example: 24 lines by 80 columns with an 8 by 16 pixel cell give a 640 by 384 pixel
     * screen.
     */
    public GUITerm(
            int fontSize,
            int lines,
            int columns,
            Color fg,
            Color bg )   {
        super();

        this.lines = lines;
        this.columns = columns;

        createPanelForWindow();

        try {
            cursorHidden = true;
            cursorOn = false;
            cursor = new cursorComponent();
            cursorHandler = new CursorHandler();
            // Daemon, so a running blink loop does not keep the JVM alive.
            cursorHandler.setDaemon(true);
            cursorHandler.start();
        } catch (Throwable error) {
        }

        // false: the buffer is not created here; addNotify makes it later.
        setFontSize(fontSize, false);

        int i = ScreenProperty.getClosestColorIndex(fg);

        int j = ScreenProperty.getClosestColorIndex(bg);

        this.fgc = ScreenProperty.getColorObject(i);
        this.bgc = ScreenProperty.getColorObject(j);

        setDefaultColors(i, j);

        // Stored without the flag bits that setDefaultColors adds, so they match the masked values
        // that setAttributes compares against.
        this.fg = (i << 14);
        this.bg = (j << 18);

        Cursor cursor = Cursor.getPredefinedCursor(2);

        getPanelForWindow().setCursor(cursor);
    }

    /**
     * Cells a character needs: 2 when it is wider than one cell, else 1.
     */
    public final int getCharCellsOccupied(char c) {
        return plainFont.getCharCellsOccupied(c, getCellWidth());
    }

    public final int getCharCellsOccupied(String str) {
        return plainFont.getCharCellsOccupied(str, getCellWidth());
    }

    /**
     * Creating a JLabel tests whether the Swing classes can be loaded. If they can't, or the Swing
     * helper returns no panel, a plain GUITermPanel is used and isJFC stays false, which decides
     * how refresh paints.
     */
    private void createPanelForWindow() {
        try {
            JLabel l = new JLabel();
            isJFC = true;
        }
        catch(Throwable e) {
            isJFC = false;
        }

        if(isJFC) {
            if(termJFC == null)
                termJFC = new GUITermJFC();

            panelForWindow = termJFC.createPanelForWindow(this);
            if(panelForWindow != null)
                return;
        }

        isJFC = false;
        panelForWindow = (new GUITermPanel(this));
    }

    public Container getPanelForWindow() {
        return panelForWindow;
    }

    public void setBackground(Color color) {
        getPanelForWindow().setBackground(color);
    }

    public void setForeground(Color color) {
        getPanelForWindow().setForeground(color);
    }

    /**
     * Restores the panel colors to the terminal's current fgc and bgc.
     */
    public void resetBackground() {
        getPanelForWindow().setBackground(bgc);
    }

    public void resetForeground() {
        getPanelForWindow().setForeground(fgc);
    }

    /**
     * Resizes the grid and recreates the buffer at the new size.
     */
    public void setDimension(int rows, int colns)   {
        setDimension(rows, colns, true);
    }

    /**
     * Under both locks, records the new grid, derives the pixel sizes from the cell size and
     * resizes the panel to fit exactly, which also undoes any scaling set by setSize. With
     * fncreate, an existing buffer is disposed and addNotify builds one of the new size. Without
     * it, an existing buffer is kept as it is and a missing one is left for a later addNotify.
     */
    private void setDimension(int rows, int colns, boolean fncreate) {
        Container panel = getPanelForWindow();
        // The cursor is hidden first so that an XOR-drawn cursor is not left behind when the
        // geometry changes, and before the tree lock, which the blink thread takes while holding
        // cursorOnLock.
        hideCursor();

        synchronized(panel.getTreeLock()) {
            synchronized(lockBufferObject) {
                lines = rows;
                columns = colns;

                // For 24 rows and a 16-pixel cell height this gives 384.
                screenHeight = getCellHeight() * rows;
                screenWidth = getCellWidth() * colns;
                realWidth = screenWidth;
                realHeight = screenHeight;

                synchronized(pSize) {
                    pSize.width = realWidth;
                    pSize.height = realHeight;
                }

                panel.setSize(realWidth, realHeight);

                if ((cursorHandler != null) && (cursor != null))
                    cursor.init();

                if (fncreate && (buffer != null))  {
                    try {
                        buffer.getGraphics().dispose();
                    }
                    catch(Throwable e) {
                    }

                    buffer.flush();
                    buffer = null;

                    resetDirtyBufferRegion = true;
                    // Recreates the buffer at once; Java monitors are reentrant, so the nested
                    // tree lock and lockBufferObject taken inside addNotify do not block here.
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
     * Recovers the palette index from the packed value, e.g. 7 << 14 gives 7.
     */
    public int getFG() {
        return fg >> 14;
    }

    public int getBG() {
        return bg >> 18;
    }

    public Dimension getPreferredSize() {
        synchronized(pSize) {
            return pSize;
        }
    }

    /**
     * Builds the attribute word used for zero attributes. A foreground index from 0 to 15 goes
     * into bits 14-17 with flag 0x800000, and a background index into bits 18-21 with flag
     * 0x400000. An out-of-range index is left out, and if both are out of range the old default
     * stays. Example: fg 7 and bg 0 give 0x1C000 | 0x800000 | 0x400000 = 0xC1C000.
     */
    public void setDefaultColors(int fg, int bg) {
        int i = 0;
        if (fg >= 0 && fg < 16)
            i |= fg << 14 | 0x800000;

        if (bg >= 0 && bg < 16)
            i |= bg << 18 | 0x400000;

        if (i != 0)
            defaultAttr = i;
    }

    /**
     * Copies the buffer 1:1 when the panel matches the grid size and scales it otherwise; for
     * example, a 640 by 384 buffer is drawn twice as large onto a 1280 by 768 panel.
     */
    private void redrawScreen(Graphics graphics)  {
        if(realWidth == screenWidth && realHeight == screenHeight)
            graphics.drawImage(buffer, 0, 0, getPanelForWindow());
            else
                graphics.drawImage(buffer, 0, 0, realWidth, realHeight, 0, 0, screenWidth, screenHeight, getPanelForWindow());
    }

    /**
     * Draws the buffer onto the panel. With no buffer nothing is drawn, and a pending refresh only
     * has its flags reset. After painting for a pending refresh, the dirty region is emptied
     * because the whole buffer has reached the screen.
     */
    public void paint(Graphics graphics)  {
        Container panel = getPanelForWindow();
        synchronized(panel.getTreeLock()) {
            synchronized(lockBufferObject) {
                if(buffer == null)  {
                    if(refreshed)
                        return;

                    resetDirtyBufferRegion = true;
                    refreshed = true;
                    return;
                }
                if(refreshed)  {
                    redrawScreen(graphics);
                } else  {
                    redrawScreen(graphics);
                    resetDirtyBufferRegion = true;
                    refreshed = true;
                }
            }
        }
    }

    public Dimension getSize() {
        return getPreferredSize();
    }

    public void setSize(Dimension size) {
        setSize(size.width, size.height);
    }

    /**
     * Changes only the displayed size; the buffer keeps its grid size and paint scales it.
     */
    public void setSize(int width, int height) {
        getPanelForWindow().setSize(width, height);
        realWidth = width;
        realHeight = height;

        synchronized(pSize) {
            pSize.width = realWidth;
            pSize.height = realHeight;
        }

        if ((cursorHandler != null) && (cursor != null))
            cursor.init();

        repaint();
    }

    /**
     * Creates the buffer only if none exists, at the current grid pixel size.
     * Component.createImage returns null while the panel is not displayable; the buffer then stays
     * null and printGUI draws nothing until a later call succeeds.
     */
    public void addNotify() {
        Container panel = getPanelForWindow();
        synchronized(panel.getTreeLock()) {
            synchronized(lockBufferObject) {
                if (buffer != null)
                    return;

                resetDirtyBufferRegion = true;
                buffer = panel.createImage(screenWidth, screenHeight);
                if (buffer == null)
                    return;

                else
                    curBufferGraphics = null;
            }
        }
    }

    /**
     * Applies an attribute word to the drawing state. Each mode flag is made equal to its bit,
     * since (bit != 0) != mode flips the mode only when the two differ. Color indices are taken
     * from bits 14-17 and 18-21 when their flag bits 0x800000 and 0x400000 are set, and highlight
     * selects the bold font on the buffer graphics.
     */
    public void setAttributes(int attrs) {
        if((attrs & 0x1000) != 0 != reverseMode) {
            reverseMode = !reverseMode;
            if(reverseMode)
                reverseIt = true;
        }
        // Reverse has just turned off, so the earlier swap is undone before any new colors are
        // applied.
        if(reverseIt && !reverseMode)  {
            reverseIt = false;
            int i = bg;
            bg = fg;
            fg = i;
            Color color = bgc;
            bgc = fgc;
            fgc = color;
        }
        if((attrs & 0x800000) > 0)  {
            // 245760 is 0x3C000, bits 14-17; a new index also updates fgc unless the palette has
            // no Color for it.
            int i = attrs & 245760;
            if(fg != i)  {
                fg = i;
                Color color1 = ScreenProperty.getColorObject(fg >> 14);
                if(color1 != null)
                    fgc = color1;
            }
        }
        if((attrs & 0x400000) > 0)  {
            // 3932160 is 0x3C0000, bits 18-21.
            int j = attrs & 3932160;
            if(bg != j)  {
                bg = j;
                Color color2 = ScreenProperty.getColorObject(bg >> 18);
                if(color2 != null)
                    bgc = color2;
            }
        }
        // With reverse on, the swap comes after the new colors are applied, so the new foreground
        // fills the background.
        if(reverseIt && reverseMode)  {
            int k = bg;
            bg = fg;
            fg = k;
            Color color3 = bgc;
            bgc = fgc;
            fgc = color3;
        }
        if((attrs & 0x2000) != 0 != underlineMode)
            underlineMode = !underlineMode;
        if((attrs & 0x40000000) != 0 != leftlineMode)
            leftlineMode = !leftlineMode;
        if((attrs & 0x1000000) != 0 != overlineMode)
            overlineMode = !overlineMode;
        if((attrs & 0x10000000) != 0 != gridlineMode)
            gridlineMode = !gridlineMode;
        if((attrs & 0x400) != 0 != highlightMode)
            highlightMode = !highlightMode;
        if((attrs & 0x800) != 0 != lowlightMode)
            lowlightMode = !lowlightMode;
        // Highlight draws in the bold font and any other state uses the plain font; the font is
        // set on the buffer graphics only when it changes.
        if(highlightMode)  {
            if(curFont != boldFont)  {
                curFont = boldFont;
                curFont.setFont(getBufferGraphics());
            }
        } else  {
            if(curFont != plainFont)  {
                curFont = plainFont;
                curFont.setFont(getBufferGraphics());
            }
        }
    }

    /**
     * Returns the area drawn since the last call as an ordinary rectangle and empties the region,
     * or null if nothing was drawn. Example: left 16, top 0, right 39, bottom 15 give
     * Rectangle(16, 0, 24, 16).
     */
    public Rectangle getDirtyBufferRegionBounds() {
        if(resetDirtyBufferRegion)
            return null;

        Rectangle r = new Rectangle(dirtyBufferRegion.x, dirtyBufferRegion.y, dirtyBufferRegion.width - dirtyBufferRegion.x + 1, dirtyBufferRegion.height - dirtyBufferRegion.y + 1);
        resetDirtyBufferRegion = true;
        return r;
    }

    /**
     * Grows the region to take in the inclusive box from (i, j) to (k, l), or starts it there if
     * it is empty.
     */
    private void updateDirtyBufferRegion(int i, int j, int k, int l) {
        if(resetDirtyBufferRegion)  {
            dirtyBufferRegion.x = i;
            dirtyBufferRegion.y = j;
            dirtyBufferRegion.width = k;
            dirtyBufferRegion.height = l;
            resetDirtyBufferRegion = false;
        } else  {
            if(i < dirtyBufferRegion.x)
                dirtyBufferRegion.x = i;
            if(k > dirtyBufferRegion.width)
                dirtyBufferRegion.width = k;
            if(j < dirtyBufferRegion.y)
                dirtyBufferRegion.y = j;
            if(l > dirtyBufferRegion.height)
                dirtyBufferRegion.height = l;
        }
    }

    /**
     * Brightens a color. Pure black becomes gray 102 (255 times 0.4, truncated). Otherwise a
     * channel of 0 stays 0, a channel below 102 is raised to 102, and any other channel is divided
     * by 0.6 and capped at 255. Example: (200, 0, 50) gives (255, 0, 102).
     */
    private Color getHighlightedColor(Color color) {
        double d = 0.59999999999999998D;
        int i = color.getRed();
        int j = color.getGreen();
        int k = color.getBlue();
        if(i == 0 && j == 0 && k == 0)  {
            int i1 = (int)(255D * (1.0D - d));
            return new Color(i1, i1, i1);
        } else  {
            int j1 = (int)(255D * (1.0D - d));
            int k1 = i <= 0 || i >= j1 ? (int)((double)i / d) : j1;
            int l1 = j <= 0 || j >= j1 ? (int)((double)j / d) : j1;
            int i2 = k <= 0 || k >= j1 ? (int)((double)k / d) : j1;
            return new Color(Math.min(k1, 255), Math.min(l1, 255), Math.min(i2, 255));
        }
    }

    /**
     * Dims each channel to 70 percent, truncated, so 100 becomes 70. When the other color's
     * channel average is higher than this color's, the color is brightened with
     * getHighlightedColor instead.
     */
    private Color getLowlightedColor(Color color, Color color1) {
        double d = 0.69999999999999996D;
        int i = color.getRed();
        int j = color.getGreen();
        int k = color.getBlue();
        int l = (i + j + k) / 3;
        int i1 = color1.getRed();
        int j1 = color1.getGreen();
        int k1 = color1.getBlue();
        int l1 = (i1 + j1 + k1) / 3;
        if(l1 > l)
            return getHighlightedColor(color);
        i = Math.max((int)((double)i * d), 0);
        j = Math.max((int)((double)j * d), 0);
        k = Math.max((int)((double)k * d), 0);
        return new Color(i, j, k);
    }

    /**
     * flag true means color is the background. Highlight or lowlight changes the background only
     * in reverse mode and the foreground only outside it, and highlight takes precedence when both
     * are set. Lowlight compares the background with fgc and the foreground with bgc.
     */
    private Color getColorBasedOnMode(Color color, boolean flag) {
        if(highlightMode)  {
            if(flag)  {
                if(reverseMode)
                    color = getHighlightedColor(color);
            } else  {
                if(!reverseMode)
                    color = getHighlightedColor(color);
            }
        } else
        if(lowlightMode)
            if(flag)  {
                if(reverseMode)
                    color = getLowlightedColor(color, fgc);
            } else  {
                if(!reverseMode)
                    color = getLowlightedColor(color, bgc);
            }
        return color;
    }

    /**
     * Paints one run of cells: widens the dirty region, applies attrs, and fills the run with the
     * background. It then draws in the foreground any underline on the bottom row, overline on the
     * top row, left line on the first column, and grid ticks.
     */
    private void setAttributes(int attrs, Graphics graphics, int i, int j, int width, int height, int gridwidth) {
        int k = (i + width) - 1;
        int i1 = (j + height) - 1;
        updateDirtyBufferRegion(i, j, k, i1);
        setAttributes(attrs);
        graphics.setColor(getColorBasedOnMode(bgc, true));
        graphics.fillRect(i, j, width, height);
        graphics.setColor(getColorBasedOnMode(fgc, false));
        if(underlineMode)
            graphics.drawLine(i, i1, k, i1);
        if(overlineMode)
            graphics.drawLine(i, j, k, j);
        if(leftlineMode)
            graphics.drawLine(i, j, i, i1);
        if(gridlineMode && gridwidth > 0)  {
            // Grid ticks are 2 pixels tall on the run's bottom rows, drawn at i - 1 and then every
            // gridwidth pixels; a 3-cell run of 8-pixel cells at x 16 gets ticks at 15, 23, 31 and
            // 39.
            int l = 2;
            int i2 = width / gridwidth;
            int j1 = i - 1;
            graphics.drawLine(j1, (i1 - l) + 1, j1, i1);
            for(int k1 = 0; k1 < i2; k1++)  {
                j1 += gridwidth;
                graphics.drawLine(j1, (i1 - l) + 1, j1, i1);
            }

        }
    }

    /**
     * Returns a cached graphics for the buffer, creating it with the current font on first use;
     * returns null while there is no buffer.
     */
    private Graphics getBufferGraphics()  {
        if(buffer == null)
            return null;

        if(curBufferGraphics != null)
            return curBufferGraphics;

        curBufferGraphics = buffer.getGraphics();
        if(curFont != null)
            curFont.setFont(curBufferGraphics);
        return curBufferGraphics;
    }

    /**
     * Copies the string into a char array and draws it like the array form; nothing happens for a
     * null string or when there is no panel.
     */
    public void printGUI(int col, int line, String string, int[] attributes)
    {
        if ((string == null) || (panelForWindow == null))
            return;

        int stringCharCount = string.length();
        char[] chars = new char[stringCharCount];
        string.getChars(0,
                stringCharCount,
                chars,
                0);

        printGUI(col, line, chars, attributes);
    }

    /**
     * Draws chars starting at cell (col, line); attributes needs an entry for every char. Each run
     * of equal attribute words is painted as one block, then its text is drawn word by word, each
     * word starting at its own cell. With col 2, 8-pixel cells and "ab cd", "ab" starts at x 16
     * and "cd" at x 40. Spaces and the char 0xffff are not drawn, only filled with the background,
     * and a failure in one run is ignored before the next run is drawn.
     */
    public void printGUI(int col, int line, char[] charBuf, int[] attributes) {
        if ((charBuf == null) || (panelForWindow == null))
            return;

        int charBufLen = charBuf.length;
        if (charBufLen == 0)
            return;

        int gridCellWidth = getCellWidth();
        int cellHeight = getCellHeight();

        int x = col * gridCellWidth;
        int y = line * cellHeight;
        // The text baseline sits descent pixels above the cell bottom, since getCellHeightGap
        // returns the plain font's descent.
        int baseLineY = y + cellHeight - getCellHeightGap();

        int startOfCurSpanCharBufIndex = 0;
        int charBufIndex = 0;
        int curAttr;
        // Carried across runs; a word that continues into the next run is drawn from that run's
        // start, because previousWordIndex is reset for each run.
        boolean wasWhiteSpace = true;

        Container panel = getPanelForWindow();

        synchronized(panel.getTreeLock()) {
            synchronized(lockBufferObject) {
                Graphics g = getBufferGraphics();
                if (g == null)
                    return;

                while (charBufIndex != charBufLen)   {
                    // Scans forward to the end of the run of equal attributes, leaving
                    // charBufIndex one past it.
                    int originalAttr = attributes[charBufIndex];
                    curAttr = originalAttr;

                    charBufIndex++;
                    while ((charBufIndex < charBufLen) &&
                            (attributes[charBufIndex] == curAttr)) {
                        charBufIndex++;
                    }

                    try  {
                        //
                        // no attributes set: use the default attributes
                        //
                        if (curAttr==0) {
                            curAttr=defaultAttr;
                        }

                        //
                        // set all the attributes for the span just reached (char buffer index) ... then print it out.
                        //
                        setAttributes(curAttr,
                                      g,
                                      x + ((startOfCurSpanCharBufIndex) * gridCellWidth),
                                      y,
                                      (charBufIndex - startOfCurSpanCharBufIndex) * gridCellWidth,
                                      cellHeight,
                                      gridCellWidth);

                        int previousWordIndex = startOfCurSpanCharBufIndex;
                        while (startOfCurSpanCharBufIndex < charBufIndex) {
                            char charToDraw = charBuf[startOfCurSpanCharBufIndex];
                            if ( (charToDraw == ' ') || (charToDraw == ((char)0xffff)) ) {
                                // drawChars(word to left of space)
                                if (!wasWhiteSpace) {
                                    if (previousWordIndex < startOfCurSpanCharBufIndex) {
                                        g.drawChars(charBuf, previousWordIndex, startOfCurSpanCharBufIndex - previousWordIndex, x + (previousWordIndex * gridCellWidth), baseLineY);
                                    }
                                    wasWhiteSpace = true;
                                }
                            } else {
                                // ( not a space character )
                                if (wasWhiteSpace) {
                                    wasWhiteSpace = false;
                                    previousWordIndex = startOfCurSpanCharBufIndex;
                                }
                            }

                            startOfCurSpanCharBufIndex++;
                        }

                        // Draws a word that reaches the end of the run.
                        if (!wasWhiteSpace &&
                            (previousWordIndex < startOfCurSpanCharBufIndex)) {
                            g.drawChars(charBuf, previousWordIndex, startOfCurSpanCharBufIndex - previousWordIndex, x + (previousWordIndex * gridCellWidth), baseLineY);
                        }
                    } catch(Exception e) {}
                }
            }
        }

    }

    /**
     * Does nothing without a blink thread; if only the cursor component is missing, the position
     * is stored directly.
     */
    public void setCursor(int x, int y) {
        if(cursorHandler == null)
            return;
        if(cursor != null) {
            cursor.setCursor(x, y);
        } else  {
            cursorx = x;
            cursory = y;
        }
    }

    /**
     * Changes the cursor shape and accepts only 0 and 1. A drawn cursor must be erased in the
     * shape it was drawn in, because XOR drawing cancels only when repeated exactly, so the cursor
     * is taken off the screen before curCursor changes.
     */
    public void setCursorType(int type)  {
        if(type != 0 && type != 1)
            return;
        synchronized(cursorOnLock)  {
            if(cursorHidden)  {
                while(cursorOn)
                    try  {
                        cursorOnLock.wait(10L);
                    }
                    catch(Throwable throwable) {
                    }
                curCursor = type;
            } else  {
                hideCursor();
                curCursor = type;
                showCursor();
            }
        }
    }

    public void requestFocus()  {
        getPanelForWindow().requestFocus();
    }

    public void showCursor() {
        if(cursorHandler == null)
            return;
        if(cursor != null)
            cursor.showCursor();
    }

    public void hideCursor()  {
        if(cursorHandler == null)
            return;
        if(cursor != null)
            cursor.hideCursor();
    }

    public void repaint() {
        Container panel = getPanelForWindow();
        if (panel != null)
            panel.repaint();
    }

    /**
     * Paints only the dirty rectangle at once through the panel's paintImmediately, which is
     * looked up by reflection and cached. It does nothing when nothing was drawn, and any failure
     * is ignored.
     */
    public void refreshJFC()  {
        try  {
            if(paintImmediatelyMethod == null)
                paintImmediatelyMethod = panelForWindow.getClass().getMethod("paintImmediately", new Class[] {
                        java.awt.Rectangle.class
                });
            Rectangle r = getDirtyBufferRegionBounds();

            if(r != null) {
                paintImmediatelyParam[0] = r;
                paintImmediatelyMethod.invoke(panelForWindow, paintImmediatelyParam);
            }
        }
        catch(Throwable e) {
        }
    }

    /**
     * Pushes buffered drawing to the screen, clearing refreshed first so that paint empties the
     * dirty region after copying. On the non-Swing path the panel is updated directly with its own
     * graphics, and not at all when it has none.
     */
    public void refresh() {
        if (panelForWindow==null) {
            return;
        }
        synchronized(panelForWindow.getTreeLock()) {
            synchronized(lockBufferObject) {
                if(isJFC) {
                    refreshed = false;
                    refreshJFC();
                    return;
                }
                Graphics graphics = panelForWindow.getGraphics();
                if(graphics != null) {
                    refreshed = false;
                    panelForWindow.update(graphics);
                }
            }
        }
    }

    /**
     * Does nothing when the bold font already has this size.
     */
    public void setFontSize(int fontsize) {
        if(boldFont != null && boldFont.getSize() == fontsize)
            return;
        setFontSize(fontsize, true);
    }

    /**
     * Builds new plain and bold fonts and discards the cached cell size so it is measured again
     * from the new plain font, then resizes the grid; flag says whether the buffer is recreated.
     */
    private void setFontSize(int fontsize, boolean flag) {
        Container panel = getPanelForWindow();
        plainFont = new font(fontsize, false, panel);
        boldFont = new font(fontsize, true, panel);
        cellWidth = -1;
        cellHeight = -1;
        curFont = plainFont;
        setDimension(lines, columns, flag);
    }

    public Font getFont() {
        return curFont.getFont();
    }

    /**
     * Stores the name in the static defaultFontName, which later fonts of every instance use, then
     * changes the size. If the size equals the current one, setFontSize returns early and the name
     * takes effect only at the next size change.
     */
    public void setFont(Font f)  {
        if(f != null) {
             defaultFontName = f.getName();
             setFontSize(f.getSize());
        }
    }

    /**
     * Measured once from the plain font and cached; setCellWidth overrides it until the next font
     * change.
     */
    public final int getCellWidth() {
        if(cellWidth < 0)
            cellWidth = plainFont.getWidth();
        return cellWidth;
    }

    public void setCellWidth(int width) {
        cellWidth = width;
    }

    public final int getCellHeight() {
        if(cellHeight < 0)
            cellHeight = plainFont.getHeight();
        return cellHeight;
    }

    public void setCellHeight(int height) {
        cellHeight = height;
    }

    /**
     * Both branches return the plain font's descent.
     */
    public int getCellHeightGap()   {
        if(cellHeight < 0)
            return plainFont.getGap();
        else
            return plainFont.getGap();
    }

    /**
     * Draws the cursor once more in XOR, which toggles it on the screen.
     */
    public void updateCursor() {
        if (cursorHandler == null)
            return;
        if (cursor != null)
            cursor.updateCursor();
    }

    /**
     * Sets the blink thread's stop flag, which the thread checks between blink cycles.
     */
    public void end() {
        if(cursorHandler != null)
            cursorHandler.stopThread();
    }

    /**
     * Prints the current call stack to standard output for diagnostics.
     */
    protected static final void whereAmI() {
        try {
            throw new RuntimeException("whereAmI?");
        } catch(Exception ex) {
            ex.printStackTrace(System.out);
        }
    }

    /**
     * Showing, hiding and moving the cursor synchronize on the outer cursorOnLock so they do not
     * overlap a blink; painting synchronizes on this object.
     */
    class cursorComponent {
        /**
         * Has nothing to prepare; resizes still call it.
         */
        public boolean init() {
            return true;
        }

        /**
         * Only clears cursorHidden; the blink thread draws the cursor on its next cycle.
         */
        public void showCursor() {
            synchronized (cursorOnLock)  {
                setCursorHidden(false);
            }
        }

        synchronized private void setCursorHidden(boolean flg) {
            cursorHidden = flg;
        }

        /**
         * Sets cursorHidden, then waits in 10 ms steps that release cursorOnLock until the blink
         * thread has erased the cursor and cleared cursorOn.
         */
        public void hideCursor() {
            synchronized(cursorOnLock)  {
                if(cursorHidden)  {
                    while(cursorOn)
                        try  {
                            cursorOnLock.wait(10L);
                        }
                        catch(Throwable throwable) {
                        }
                } else  {
                    setCursorHidden(true);

                    while(cursorOn)
                        try  {
                            cursorOnLock.wait(10L);
                        }
                        catch(Throwable throwable1) {
                        }
                }
            }
        }

        /**
         * Draws the cursor in XOR directly onto the panel, not into the buffer; does nothing when
         * the panel has no graphics.
         */
        synchronized public void updateCursor() {
            Container panel = getPanelForWindow();
            Graphics graphics = panel.getGraphics();
            if(graphics != null)
                paintCursor(graphics);
        }

        /**
         * Moves the cursor. A visible cursor is hidden first so the blink thread erases it at the
         * old cell, then shown again at the new one.
         */
        public void setCursor(int x, int y)  {
            synchronized (cursorOnLock) {
                if(cursorHidden)  {
                    while(cursorOn)
                        try  {
                            cursorOnLock.wait(10L);
                        }
                        catch(Throwable throwable) {
                        }
                    cursorx = x;
                    cursory = y;
                } else  {
                    hideCursor();
                    cursorx = x;
                    cursory = y;
                    showCursor();
                }
            }
        }

        /**
         * XOR-draws the cursor shape at (cursorx, cursory) with the current fg and bg, so fg
         * pixels become bg and bg pixels become fg, and drawing it again restores the cells. A
         * position outside the grid draws nothing; paint mode and the previous color are restored
         * afterwards.
         */
        synchronized public void paintCursor(Graphics graphics) {
            int x;
            int y;
            Color fg;
            Color bg;
            Color tg;
            int cw;
            int ch;
            Rectangle rect;

            Container panel = getPanelForWindow();
            synchronized (panel.getTreeLock()) {
                synchronized (lockBufferObject) {
                    if (graphics == null)
                        return;
                    x = GUITerm.this.cursorx;
                    y = GUITerm.this.cursory;

                    fg = GUITerm.this.fgc;
                    bg = GUITerm.this.bgc;
                    if (bg == null || fg == null)
                        return;

                    tg = graphics.getColor();
                    graphics.setXORMode(bg);
                    graphics.setColor(fg);

                    if ((x >= 0) &&
                        (x < columns) &&
                        (y >= 0) &&
                        (y < lines)) {
                        if (GUITerm.this.curCursor==BLOCKCURSOR) {
                            cw = getCellWidth();
                            ch = getCellHeight();
                            rect = new Rectangle((int)Math.round(x*cw), (int)Math.round(y*ch), (int)Math.round(cw), (int)Math.round(ch));
                            updateDirtyBufferRegion(rect.x, rect.y, (rect.x + rect.width) - 1, (rect.y + rect.height) - 1);
                            graphics.fillRect(rect.x, rect.y, rect.width, rect.height);
                        } else {
                            cw = getCellWidth();
                            ch = getCellHeight();
                            // The underline cursor covers the bottom fifth of the cell: with a
                            // 15-pixel cell on row 2 it starts at y 42 and is 3 pixels tall.
                            rect = new Rectangle((int)Math.round(x*cw), (int)(Math.round(y*ch+(ch-(float)ch/5))), (int)Math.round(cw), (int)Math.round((float)ch/5));
                            updateDirtyBufferRegion(rect.x, rect.y, (rect.x + rect.width) - 1, (rect.y + rect.height) - 1);
                            graphics.fillRect(rect.x, rect.y, rect.width, rect.height);
                        }
                    }

                    graphics.setPaintMode();
                    if (tg != null)
                        graphics.setColor(tg);
                }
            }
        }
    }

    /**
     * Blink thread. Each cycle holds cursorOnLock and waits in up to 12 steps of 23 ms (about 276
     * ms), leaving early when the cursor is hidden but still drawn. It then toggles cursorOn and
     * redraws in XOR, and leaves alone a hidden cursor that is already off.
     */
    class CursorHandler extends Thread {
        /**
         * Checked once per blink cycle; set by stopThread.
         */
        boolean stopThreadSw = false;

        public CursorHandler() {
            stopThreadSw = false;
        }

        public void stopThread() {
            stopThreadSw = true;
        }

        public void run() {
            int waitTime = 23;
            while (!stopThreadSw)
            {
                synchronized (cursorOnLock) {
                    int reps = 0;
                    while (reps < 12)
                    {
                        if (!cursorHidden || !cursorOn) {
                            reps++;
                        } else {
                            break;
                        }
                        try {
                            cursorOnLock.wait(waitTime);
                        } catch(Exception e) {}
                    }
                    if (!cursorHidden || cursorOn)
                    {
                        cursorOn = !cursorOn;
                        updateCursor();
                    }
                }
            }
        }
    }

    /**
     * A font together with its measured metrics. The cell width comes from a configured width or
     * the width of '0', the cell height from the font's line height, and the gap from its descent.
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
            return ""+myFont;
        }

        /**
         * A configured width above 2 takes precedence, clamped to the configured min and max when
         * they are set, so width 10 with max 8 gives 8; otherwise the advance of '0' is used.
         */
        private int getMaxAdvance(FontMetrics metrics) {
            if (defaultFontWidth > 2) {
                if ((defaultFontWidthMin != -1) &&
                    (defaultFontWidth < defaultFontWidthMin)) {
                    return defaultFontWidthMin;
                }
                if ((defaultFontWidthMax != -1) &&
                    (defaultFontWidth > defaultFontWidthMax)
                    ) {
                    return defaultFontWidthMax;
                }
                return defaultFontWidth;
            }
            return metrics.charWidth('0');
        }

        /**
         * Chooses the font name once per process by looking up parameters suffixed with language
         * and region, then with language only, then with no suffix, defaulting to en and US. The
         * same lookup finds an optional comma-separated list of console settings, and the cell
         * settings are then parsed into the static fields.
         */
        private void setupFont(boolean bold, int size) {
            this.bold = bold;

            if (defaultFontName == null) {
                String region = null;
                String language = null;

                try {
                    region = Utilities.getParameter("user.region");
                } catch (Exception e) {
                }
                if (region == null)
                    region = "US";

                try {
                    language = Utilities.getParameter("user.language");
                } catch (Exception e) {
                }
                if (language == null)
                    language = "en";

                try {
                    defaultFontName = Utilities.getParameter("console_font_"+language+"_"+region);
                    if (defaultFontName == null) {
                        defaultFontName = Utilities.getParameter("console_font_"+language);
                    }
                    if (defaultFontName == null) {
                        defaultFontName = Utilities.getParameter("console_font");
                    }
                } catch (Throwable e) {
                }

                String countCellByCell = Utilities.getParameter("console_cell");
                String width = Utilities.getParameter("console_width");
                String widthMax = Utilities.getParameter("console_width_max");
                String widthMin = Utilities.getParameter("console_width_min");
                String widthMult = Utilities.getParameter("console_width_mult");

                String consoleParmsString = null;
                try  {
                    consoleParmsString = Utilities.getParameter("console_"+language+"_"+region);
                    if (consoleParmsString == null) {
                        consoleParmsString = Utilities.getParameter("console_"+language);
                    }
                    if (consoleParmsString == null) {
                        consoleParmsString = Utilities.getParameter("console");
                    }
                    // Splits the list at commas. parmNo is raised before the switch, so the first
                    // value goes to width, then min width, max width, multiplier and font name.
                    // Empty values are skipped, so "10,,12" sets width 10 and max 12.
                    if (consoleParmsString != null) {
                        String tempConsoleParmsString = consoleParmsString;
                        int commaIndex;
                        int parmNo = 0;
                        do {
                            String parmValue = null;

                            commaIndex = tempConsoleParmsString.indexOf(',');
                            if (commaIndex >= 0) {
                                try {
                                    parmValue = tempConsoleParmsString.substring(0, commaIndex);
                                    tempConsoleParmsString = tempConsoleParmsString.substring(commaIndex+1);
                                } catch (Exception e) {
                                    parmValue = null;
                                    tempConsoleParmsString = null;
                                }
                            } else {
                                parmValue = tempConsoleParmsString;
                                tempConsoleParmsString = null;
                            }

                            parmNo++;
                            if (parmValue != null) {
                                parmValue = parmValue.trim();
                                if (parmValue.length() > 0) {
                                    switch (parmNo) {
                                        case 0:
                                            countCellByCell = parmValue;
                                            break;
                                        case 1:
                                            width = parmValue;
                                            break;
                                        case 2:
                                            widthMin = parmValue;
                                            break;
                                        case 3:
                                            widthMax = parmValue;
                                            break;
                                        case 4:
                                            widthMult = parmValue;
                                            break;
                                        case 5:
                                            defaultFontName = parmValue;
                                            break;
                                    }
                                }
                            }
                        } while (commaIndex >= 0);
                    }
                } catch(Throwable t) {};

                if (countCellByCell!=null) {
                    consoleCellByCell = Utilities.isParameterValue(countCellByCell);
                    consoleCell = new char[1];
                }
                if (widthMult!=null) {
                    defaultFontWidthMult = Double.valueOf(widthMult.trim()).doubleValue();
                }
                // Widths below 3 and limits below 1 are stored as -1, meaning not set.
                if (width!=null) {
                    defaultFontWidth = Utilities.parseInt(width.trim());
                    if (defaultFontWidth < 3)
                        defaultFontWidth = -1;
                }
                if (widthMax!=null) {
                    defaultFontWidthMax = Utilities.parseInt(widthMax.trim());
                    if (defaultFontWidthMax < 1 )
                        defaultFontWidthMax = -1;
                }
                if (widthMin!=null) {
                    defaultFontWidthMin = Utilities.parseInt(widthMin.trim());
                    if (defaultFontWidthMin < 1 )
                        defaultFontWidthMin = -1;
                }

                // Last-resort font name, preceded by a choice based on the java.vendor property.
                if (defaultFontName == null) {
                    try  {
                        String javaVendor = Utilities.getParameter( "java.vendor" );
                        if( ( javaVendor != null ) &&
                                ( javaVendor.toUpperCase().startsWith( "MICROSOFT" ) ) )  {
                            defaultFontName = "Courier";
                        }
                    }
                    catch( Exception e ) {
                    }

                    if(defaultFontName == null)
                        defaultFontName = "Monospaced";
                }
            }
            // Style 1 is bold and 0 is plain, as in Font.BOLD and Font.PLAIN.
            if(bold)
                myFont = new Font(defaultFontName, 1, size);
            else
                myFont = new Font(defaultFontName, 0, size);
        }

        /**
         * Copies the metrics used for cell sizes; skipped when no font was made.
         */
        private void setupMetrics(FontMetrics fontmetrics) {
            if(myFont == null)
                return;

            size = myFont.getSize();
            height = fontmetrics.getHeight();
            descent = fontmetrics.getDescent();
            leading = fontmetrics.getLeading();
            gap = descent;
            width = getMaxAdvance(fontmetrics);
        }

        /**
         * Setup failures are ignored, and any fields not yet filled keep their defaults.
         */
        public font(int size, boolean bold, Graphics graphics) {
            super();
            try {
                setupFont(bold, size);
                setupMetrics(metrics = graphics.getFontMetrics(myFont));
            } catch(Exception e) {
            }
        }

        public font(int size, boolean bold, Component component) {
            super();

            try  {
                setupFont(bold, size);
                if(component.getGraphics() != null) {
                    setupMetrics(metrics = component.getGraphics().getFontMetrics(myFont));
                } else {
                    // The component has no graphics yet (not shown), so measure the font
                    // with a small offscreen image instead.
                    BufferedImage bufferedImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
                    Graphics2D g2d = (Graphics2D) bufferedImage.createGraphics();
                    metrics = g2d.getFontMetrics(myFont);
                    g2d.dispose();
                    component = null;

                    setupMetrics(metrics);
                }
            } catch(Exception e) {
            }
        }

        public void setFont(Graphics g)  {
            g.setFont(myFont);
        }

        public void setFont(Component c)  {
            c.setFont(myFont);
        }

        public Font getFont()  {
            return myFont;
        }

        /*
         * a character wider than one cell is a "wide" character and occupies two cells,
         * otherwise it occupies one
         */
        public final int getCharCellsOccupied(char c, int cellWidth) {
            // Also returns 1 when there are no metrics, because getCharWidth then gives -1.
            try {
                int charCellsOccupied;

                if (getCharWidth(c) <= cellWidth) {
                    charCellsOccupied = 1;
                } else {
                    charCellsOccupied = 2;
                }
                return charCellsOccupied;
            } catch(Exception ex) {
            }
            return -1;
        }

        /**
         * Returns -1 when the font could not be measured.
         */
        public final int getCharWidth( char c) {
            if (metrics==null)
                return -1;
            return metrics.charWidth(c);
        }

        /**
         * Cells needed for a string's pixel width, rounded up: 20 pixels in 8-pixel cells need 3.
         */
        public final int getCharCellsOccupied(String str, int cellWidth) {
            try {
                return (int) Math.ceil((double) getStringWidth(str) / (double) cellWidth);
            } catch(Exception ex) {
            }
            return -1;
        }

        public final int getStringWidth(String str) {
            if (metrics==null)
                return -1;
            return metrics.stringWidth(str);
        }

        public int getSize()  {
            return size;
        }

        public int getHeight()  {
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
    }
}
