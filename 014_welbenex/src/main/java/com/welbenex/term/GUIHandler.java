package com.welbenex.term;

import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Menu;
import java.awt.PopupMenu;
import java.awt.PrintJob;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class GUIHandler implements ScreenHandler, FocusListener, MouseListener
{
	public static boolean debugMode=false;

	public static final int DEFAULT_LINES=25;
	public static final int DEFAULT_COLUMNS=80;

	// this char array is the main screen that resides in memory
	// and is the source of what should be on the screen...
	private char buffer[][]=null;

	// the attributes of each screen cell
	private int attrBuffer[][]=null;

	// shows if the line has been modified and needs to be refreshed on the screen
	private boolean lineChanged[]=null;

	// I use to clear the screen
	private int clearBuffer[]=null;
	public char blankColumn[]=null;

	// if true, the screen scrolls up when output passes the last line
	private boolean scroll=true;

	// if true, long text doesn't scroll, but just keeps
	// overwriting the very last spot....
	private boolean clip=false;

	private int lines=DEFAULT_LINES;
	private int columns=DEFAULT_COLUMNS;
	private int cursorx=0;
	private int cursory=0;

	// the current attributes used...
	private int curAttributes=0;

	// to support real attributes (not affected by default colors
	// or reverse video....)
	private int realAttr=0;
	private int realFG=-1;
	private int realBG=-1;

	public GUITerm gfx=null;

	public static final int fgShift=14;
	public static final int bgShift=18;
	public static final int fgColorMask=0x0003C000;
	public static final int bgColorMask=0x003C0000;
	public static final int bgColorSetMask=0x00400000;
	public static final int fgColorSetMask=0x00800000;
	public static final int colorMask=0x00FFC000;
	private static final int mask=0x51FFFCBC;

	// the following are for supporting a popup menu....
	public CheckboxMenuItem bgMenuItem[];
	public CheckboxMenuItem fgMenuItem[];
	public CheckboxMenuItem fontMenuItem[];
	public CheckboxMenuItem screenMenuItem[];
	public CheckboxMenuItem cursorMenuItem[];

	public int curBGState=-1;
	public int curFGState=-1;
	public int curFontState=-1;
	public int curScreenState=-1;
	public int curCursorState=-1;
	public int curBG=-1;
	public int curFG=-1;
	public int curFontSize=12;
	public Properties printProps;
	public PopupMenu menu=null;
	public Hashtable<String, Integer> colorHash=null;

	public keyboard Keyboard=null;
	public boolean userClosed=true;
	private int defaultFG=-1;
	private int defaultBG=-1;
	private long timeout=-1;
	private boolean forcedTimeout=false;
	private long timeoutTimer=0;
	private char secureChar=' ';
	private boolean secureCharSet=false;
	private boolean dataModified=false;

	private Vector<ActionListener> actionListeners=null;

	private static boolean isPrintAvailable=false; //set in the static initializer below

	private boolean force;
	private KeyValue terminator=null;
	private KeyValue exitKey=null;

	// variables used for getString()
	private boolean insertMode=false;
	private int cx=0;
	private int cy=0;
	private StringBuffer text=null;
	private int startpos=0;
	private int startx=0;
	private int starty=0;
	private int curpos=0;
	private int endpos=-1;
	private int sx=0;
	private int sy=0;

	// lock used by waitFor() and notifyOf()
	private Object waitLock=new Object();
	private int count=0;
	private volatile boolean paused=false;

	public static void debug(String s)
	{
		System.out.println("GUIHandler: "+s);
	}

	static
	{
		try
		{
			isPrintAvailable=true;
			String version=Utilities.getParameter("java.version");

			// Get whole number
			int count=0;
			if (version!=null)
			{
				for (int i=0; i<version.length(); i++)
				{
					char c=version.charAt(i);
					if (c>='0' && c<='9')
					{
						count++;
						if (count==1)
						{
							//Skip a leading 1 (as in 1.x versions)
							if (c=='1' && (i+1>=version.length() || version.charAt(i+1)<'0' || version.charAt(i+1)>'9'))
							{
								count++;
								continue;
							}
							else break;
						}
						else
						{
							if (c<='1')
							{
								isPrintAvailable=false;
							}
							break;
						}
					}
				}
			}
		}
		catch (Throwable e)
		{
			isPrintAvailable=false;
		}
	}

	public GUIHandler() throws Throwable
	{
		this("Console", Color.green, Color.black, DEFAULT_LINES, DEFAULT_COLUMNS);
	}

	public GUIHandler(String title) throws Throwable
	{
		this(title, Color.green, Color.black, DEFAULT_LINES, DEFAULT_COLUMNS);
	}

	public GUIHandler(String title, Color fgdefault, Color bgdefault) throws Throwable
	{
		this(title, fgdefault, bgdefault, DEFAULT_LINES, DEFAULT_COLUMNS);
	}

	public GUIHandler(String title, Color fgdefault, Color bgdefault, int lines, int columns) throws Throwable
	{
		if (debugMode)
		{
			debug("Called GUIHandler(), lines="+lines);
		}

		this.lines=lines;
		this.columns=columns;
		buffer=new char[lines][columns];
		attrBuffer=new int[lines][columns];
		lineChanged=new boolean[lines];
		clearBuffer=new int[columns];

		blankColumn=new char[columns];
		for (int i=0; i<columns; i++)
		{
			blankColumn[i]=' ';
		}

		if (debugMode)
		{
			debug("lines="+lines);
		}

		clearScreen(buffer);

		String region=null;
		String language=null;

		try
		{
			region=Utilities.getParameter("user.region");
		}
		catch (Exception e) { }
		if (region==null) region="US";

		try
		{
			language=Utilities.getParameter("user.language");
		}
		catch (Exception e) { }
		if (language==null) language="en";

		String font_size=Utilities.getParameter("console_font_size_"+language+"_"+region);
		if (font_size==null)
		{
			font_size=Utilities.getParameter("console_font_size_"+language);
		}
		if (font_size==null)
		{
			font_size=Utilities.getParameter("console_font_size");
		}

		if (font_size==null)
		{
			curFontSize=12;
		}
		else
		{
			try
			{
				curFontSize=Utilities.parseInt(font_size);
			}
			catch (Exception e)
			{
				curFontSize=12;
			}
		}

		gfx=new GUITerm(curFontSize, lines, columns, fgdefault, bgdefault);

		if (debugMode)
		{
			debug("gfx="+gfx);
		}

		Keyboard=new keyboard(128);
		keyListener l1=new GUIHandler.keyListener(Keyboard);

		getPanelForWindow().addKeyListener(l1);
		getPanelForWindow().addFocusListener(this);
	} // end constructor

	@Override
	public boolean isDataModified()
	{
		return dataModified;
	}

	@Override
	public int getCellWidth()
	{
		return gfx.getCellWidth();
	}

	@Override
	public void setCellWidth(int w)
	{
		gfx.setCellWidth(w);
	}

	@Override
	public int getCellHeight()
	{
		return gfx.getCellHeight();
	}

	@Override
	public void setCellHeight(int h)
	{
		gfx.setCellHeight(h);
	}

	@Override
	public Container getPanelForWindow()
	{
		return gfx.getPanelForWindow();
	}

	private void fireActionEvent(ActionEvent e)
	{
		if (debugMode)
		{
			debug("Called fireActionEvent("+e+")");
		}

		if (actionListeners!=null)
		{
			if (debugMode)
			{
				debug("synchronized on actionListeners");
			}

			synchronized (actionListeners)
			{
				for (int i=0; i<actionListeners.size(); i++)
				{
					ActionListener l=actionListeners.elementAt(i);
					if (debugMode)
					{
						debug("l="+l);
					}
					l.actionPerformed(e);
				} // end for
			} // end synchronized
		}
	}

	@Override
	public void addActionListener(ActionListener listener)
	{
		if (listener==null) return;

		if (actionListeners==null)
		{
			actionListeners=new Vector<ActionListener>();
		}

		synchronized (actionListeners)
		{
			if (actionListeners.contains(listener)==false)
			{
				actionListeners.addElement(listener);
			}
		} // end synchronized
	}

	@Override
	public void removeActionListener(ActionListener listener)
	{
		if (listener==null || actionListeners==null) return;

		synchronized (actionListeners)
		{
			if (actionListeners.contains(listener)==false) return;
			actionListeners.removeElement(listener);
		}
	}

	private void removeAllActionListeners()
	{
		if (actionListeners==null) return;
		synchronized (actionListeners)
		{
			actionListeners.removeAllElements();
			actionListeners=null;
		}
	}

	private void clearScreen(char buffer[][])
	{
		for (int i=0; i<lines; i++)
		{
			System.arraycopy(blankColumn, 0, buffer[i], 0, columns);
		}
	}

	@Override
	public void end()
	{
		userClosed=false;
		gfx.end();

		removeAllActionListeners();
	} // end method

	@Override
	public void forceRefresh()
	{
		force=true;
	}

	@Override
	public boolean refresh()
	{
		boolean result=innerRefresh();
		gfx.refresh();
		return result;
	}

	private boolean innerRefresh()
	{
		for (int i=0; i<lines; i++)
		{
			if (force)
			{
				lineChanged[i]=false;
				gfx.printGUI(0, i, buffer[i], attrBuffer[i]);
			}
			else
			{
				if (lineChanged[i])
				{
					lineChanged[i]=false;
					gfx.printGUI(0, i, buffer[i], attrBuffer[i]);
				}
			} // end else
		} // end for

		//Needed to move cursor for input from user
		gfx.setCursor(cursorx, cursory);

		force=false;
		gfx.setAttributes(curAttributes&mask);
		return true;
	} // end method

	@Override
	public boolean move(int row, int col)
	{
		if (debugMode)
		{
			debug("Called move("+row+", "+col+")");
			debug("lines="+lines+", columns="+columns);
		}
		if (row>=lines || col>=columns || row<0 || col<0) return false;
		cursorx=col;
		cursory=row;
		return true;
	} // end method

	// Supports "paused" mode: scrolling waits while the screen is paused.
	public void scroll()
	{
		// prevent scrolling when screen is paused.
		while (paused)
		{
			Thread.yield();
		}

		char temp[]=buffer[0];
		int tempAttr[]=attrBuffer[0];
		int i;

		// reuse the line arrays instead of reallocating them
		for (i=1; i<lines; i++)
		{
			buffer[i-1]=buffer[i];
			attrBuffer[i-1]=attrBuffer[i];
			lineChanged[i-1]=true;
		} // end for

		buffer[i-1]=temp;
		attrBuffer[i-1]=tempAttr;
		lineChanged[i-1]=true;

		System.arraycopy(blankColumn, 0, buffer[i-1], 0, columns);
		System.arraycopy(clearBuffer, 0, attrBuffer[i-1], 0, columns);

		if (gfx!=null)
		{
			int h=getCellHeight();
			fireActionEvent(new ActionEvent(this, 0, "SCROLL +"+h));
		}
	}

	public static final boolean isPrintable(char ch)
	{
		return !(ch<32 || ch==127 || ch==KeyEvent.CHAR_UNDEFINED);
	}

	/**
	 * returns true if the character was written,
	 * false if the cursor is outside the screen
	 */
	private boolean putChar(char ch)
	{
		if (cursorx>=columns || cursory>=lines) return false;

		if (debugMode)
		{
			debug("Called putChar("+ch+"), cursorx="+cursorx+", current char at position="+
				buffer[cursory][cursorx]);
		}

		if (isPrintable(ch)==false)
		{
			ch=' ';
		}

		buffer[cursory][cursorx]=ch;
		attrBuffer[cursory][cursorx]=curAttributes&mask;

		int x=cursorx+1;
		if (x<columns)
		{
			int numCells=gfx.getCharCellsOccupied(ch);
			if (debugMode) debug("numCells="+numCells);
			if (numCells>1)
			{
				buffer[cursory][x]=KeyEvent.CHAR_UNDEFINED;
				attrBuffer[cursory][x]=curAttributes&mask;
			}
			else
			{
				if (buffer[cursory][x]==KeyEvent.CHAR_UNDEFINED)
				{
					buffer[cursory][x]=' ';
					attrBuffer[cursory][x]=curAttributes&mask;
				}
			}
		}

		lineChanged[cursory]=true;
		return true;
	} // end putChar

	/**
	 * Prints the string "s" starting at the current cursor position.
	 *
	 * returns: false if fail
	 * true if success
	 */
	@Override
	public boolean print(String s)
	{
		if (debugMode)
		{
			debug("Called print("+s+"), curAttributes="+curAttributes);
		}

		if (s==null) return false;
		int size=s.length();
		char ch;
		char text[]=null;
		int attrs[]=null;
		boolean needsToSync=false;
		int attr=curAttributes&mask;

		for (int i=0; i<size; i++)
		{
			ch=s.charAt(i);

			if (ch<32 || ch==127 || ch==KeyEvent.CHAR_UNDEFINED)
			{
				if (ch=='\u0007') // we got a bell.. sound it..
				{
					beep();
					continue;
				}
				else if (ch=='\t')
				{
					for (int j=0; j<8; j++)
					{
						if (cursorx>=columns)
						{
							if (clip==true)
							{
								cursorx=columns-1; //Not more than columns
								return true;
							}
							cursorx=0;
							cursory++;
							needsToSync=false;
							break; // stop expanding the tab at the line wrap
						}
						if (cursory>=lines)
						{
							if (scroll==false)
							{
								cursory=lines-1; //Not more than lines
								return true;
							}
							cursory=lines-1;
							scroll();
						}
						needsToSync=true;
						lineChanged[cursory]=true;
						attrs=attrBuffer[cursory];
						text=buffer[cursory];

						//Output a space instead of tab.
						text[cursorx]=' ';
						attrs[cursorx]=attr;
						cursorx++;
					} // end for
					continue;
				}
				else if (ch=='\n')
				{
					cursory++;
					needsToSync=false;

					if (cursory>=lines)
					{
						if (scroll==false)
						{
							cursory=lines-1; //Not more than lines
							return true;
						}
						cursory=lines-1;
						scroll();
					}
					continue;
				}
				else if (ch=='\f')
				{
					needsToSync=false;
					for (int j=0; j<lines; j++)
					{
						cursory++;
						if (cursory>=lines)
						{
							if (scroll==false)
							{
								cursory=lines-1; //Not more than lines
								return true;
							}
							cursory=lines-1;
							scroll();
						}
					}
					cursorx=0;
					continue;
				}
				else if (ch=='\r')
				{
					cursorx=0;		 //Carriage Return..
					continue;
				}
				else
				{
					ch=' ';
				}
			} // end if

			if (cursorx>=columns)
			{
				if (clip==true)
				{
					cursorx=columns-1; //Not more than columns
					return true;
				}
				cursorx=0;
				cursory++;
				needsToSync=false;
			}

			if (cursory>=lines)
			{
				if (scroll==false)
				{
					cursory=lines-1; //Not more than lines
					return true;
				}
				cursory=lines-1;
				needsToSync=false;
				scroll();
			}

			if (needsToSync==false)
			{
				needsToSync=true;
				lineChanged[cursory]=true;
				attrs=attrBuffer[cursory];
				text=buffer[cursory];
			}

			text[cursorx]=ch;
			attrs[cursorx]=attr;
			cursorx++;

			if (gfx.getCharCellsOccupied(ch)>1 && cursorx<columns)
			{
				text[cursorx]=KeyEvent.CHAR_UNDEFINED;
				attrs[cursorx]=attr;
				cursorx++;
			}
		} // end for

		if (debugMode)
		{
			debug("buffer["+cursory+"]="+new String(buffer[cursory]));
		}
		return true;
	} // end method

	@Override
	public boolean println(String s)
	{
		print(s);
		if ((cursory+1)>=lines)
		{
			scroll();
			move(lines-1, 0);
		} // end if
		else
		{
			move(cursory+1, 0);
		} // end else
		return true;
	} // end method

	@Override
	public void clrtoeol()
	{
		fireActionEvent(new ActionEvent(this, 0, "CLRTOEOL "+cx+","+cy));
		inner_clrtoeol();
	}

	private void inner_clrtoeol()
	{
		String emptyLine=new String(blankColumn, cursorx, columns-cursorx);
		int oldcx=cursorx;
		int oldcy=cursory;
		boolean oldClip=clip;
		boolean oldScroll=scroll;
		int save=curAttributes;
		clip=true;
		scroll=false;
		curAttributes&=0xAE000343; //keep only the bits outside mask
		print(emptyLine);
		curAttributes=save;
		clip=oldClip;
		scroll=oldScroll;

		move(oldcy, oldcx);
	}

	@Override
	public void clrtobot()
	{
		fireActionEvent(new ActionEvent(this, 0, "CLRTOBOT "+cursory));
		int oldcx=cursorx;
		int oldcy=cursory;
		for (int i=cursory; i<lines; i++)
		{
			move(i, 0);
			inner_clrtoeol();
		} // end for
		move(oldcy, oldcx);
		forceRefresh();
	}

	@Override
	public void beep()
	{
		Utilities.beep();
	} // end method

	// specifies whether when lines reaches its max,
	// will scroll up one line or will just keep being drawn..
	@Override
	public void setScrollable(boolean val)
	{
		scroll=val;
	} // end method

	/**
	 * returns number of lines
	 */
	@Override
	public int getLines()
	{
		return lines;
	} // end method

	/**
	 * returns number of columns
	 */
	@Override
	public int getColumns()
	{
		return columns;
	} // end method

	@Override
	public void clearAttributes()
	{
		if (debugMode)
		{
			debug("Called clearAttributes()");
		}

		realAttr=0;
		realFG=defaultFG;
		realBG=defaultBG;
		curAttributes=0;
	}

	@Override
	public void setFG(Color c)
	{
		int a=-1;
		if (c!=null) a=ScreenProperty.getClosestColorIndex(c);
		setFG(a);
	}

	@Override
	public void setFG(int c)
	{
		setAttributes(getAttributes(), c, -1);
	}

	@Override
	public void setBG(Color c)
	{
		int a=-1;
		if (c!=null) a=ScreenProperty.getClosestColorIndex(c);
		setBG(a);
	}

	@Override
	public void setBG(int c)
	{
		setAttributes(getAttributes(), -1, c);
	}

	@Override
	public void setAttributes(int a, int fg, int bg)
	{
		if (debugMode)
		{
			debug("Called setAttributes("+a+", "+fg+", "+bg+")");
		}

		realAttr=a;

		int attr=a&mask&~colorMask;

		// if a new foreground color is supplied, use that
		// else use the old value from realFG...
		if (fg>=0 && fg<16)
		{
			realFG=fg;
			attr|=(fg<<fgShift)|fgColorSetMask;
		}
		else if (realFG>=0)
		{
			attr|=(realFG<<fgShift)|fgColorSetMask;
		}

		// if a new background color is supplied, use that
		// else use the old value from realBG...
		if (bg>=0 && bg<16)
		{
			realBG=bg;
			attr|=(bg<<bgShift)|bgColorSetMask;
		}
		else if (realBG>=0)
		{
			attr|=(realBG<<bgShift)|bgColorSetMask;
		}

		curAttributes=attr;
		gfx.setAttributes(curAttributes);
	} // end method

	@Override
	public int getAttributes()
	{
		return realAttr;
	}

	@Override
	public int getFG()
	{
		return realFG;
	}

	@Override
	public int getBG()
	{
		return realBG;
	}

	@Override
	public boolean setDefaultColors(Color dfg, Color dbg)
	{
		int fg=-1;
		if (dfg!=null) fg=ScreenProperty.getClosestColorIndex(dfg);
		int bg=-1;
		if (dbg!=null) bg=ScreenProperty.getClosestColorIndex(dbg);
		return setDefaultColors(fg, bg);
	}

	@Override
	public int getDefaultFG()
	{
		return defaultFG;
	}

	@Override
	public int getDefaultBG()
	{
		return defaultBG;
	}

	@Override
	public boolean setDefaultColors(int dfg, int dbg)
	{
		if (debugMode)
		{
			debug("Called setDefaultColors("+dfg+", "+dbg+")");
		}

		if (dfg>=0)
		{
			curFG=dfg;
			defaultFG=dfg;
		} // end if

		if (dbg>=0)
		{
			curBG=dbg;
			defaultBG=dbg;
		} // end if

		gfx.setDefaultColors(dfg, dbg);
		forceRefresh();
		return true;
	} // end method

	@Override
	public int getCursorX()
	{
		return cursorx;
	} // end method

	@Override
	public int getCursorY()
	{
		return cursory;
	} // end method

	@Override
	public Font getFont()
	{
		if (gfx==null) return getPanelForWindow().getFont();
		return gfx.getFont();
	} // end method

	@Override
	public void setFont(Font f)
	{
		if (f==null) return;
		if (debugMode)
		{
			debug("Called setFont("+f+")");
		}

		curFontSize=f.getSize();

		gfx.setCellWidth(-1);
		gfx.setCellHeight(-1);
		gfx.setFont(f);

		Component c=getPanelForWindow();

		while (c!=null && (c instanceof Frame)==false)
		{
			c=c.getParent();
		} // end while

		if (c!=null)
		{
			Frame frame=(Frame)c;
			frame.setVisible(true);
			frame.pack();
		}

		forceRefresh();
		innerRefresh();
	} // end method

	/**
	 * sets the font at the default size specified.
	 * returns true if success, false if fail
	 * s - valid font size
	 */
	@Override
	public boolean setFontSize(int s)
	{
		if (debugMode)
		{
			debug("Called setFontSize("+s+")");
		}

		curFontSize=s;

		gfx.setCellWidth(-1);
		gfx.setCellHeight(-1);
		gfx.setFontSize(s);
		Component c=getPanelForWindow();

		while (c!=null && (c instanceof Frame)==false)
		{
			c=c.getParent();
		} // end while

		if (c!=null)
		{
			Frame frame=(Frame)c;
			frame.setVisible(true);
			frame.pack();
		}

		forceRefresh();
		innerRefresh();
		return true;
	} // end method

	/**
	 * Change the screen resolution to this many lines and columns...
	 * The existing screen contents are kept as far as they fit.
	 */
	@Override
	public boolean setScreenResolution(int rows, int cols)
	{
		if (debugMode)
		{
			debug("Called setScreenResolution("+rows+", "+cols+")");
		}

		// create newBuffer...
		char newBuffer[][]=new char[rows][cols];
		int newAttr[][]=new int[rows][cols];
		char temp[];
		int tempAttr[];
		lineChanged=new boolean[rows];
		blankColumn=new char[cols];
		for (int i=0; i<cols; i++)
		{
			blankColumn[i]=' ';
		}
		clearBuffer=new int[cols];

		int i, j, minCols;

		// fill it
		for (i=0; i<rows; i++)
		{
			temp=newBuffer[i];
			tempAttr=newAttr[i];
			lineChanged[i]=true; // cause a refresh...

			// fill with space enough for the entire line...
			System.arraycopy(blankColumn, 0, temp, 0, cols);
			System.arraycopy(clearBuffer, 0, tempAttr, 0, cols);

			// copy from old buffer if any previous lines
			if (i<Math.min(rows, lines))
			{
				minCols=Math.min(cols, columns);

				char chars[]=buffer[i];
				int attrs[]=attrBuffer[i];
				for (j=0; j<minCols; j++)
				{
					temp[j]=chars[j];
					tempAttr[j]=attrs[j];
				} // end for

			} // end if

		} // end for

		// change buffers...
		buffer=newBuffer;
		attrBuffer=newAttr;

		lines=rows;
		columns=cols;
		gfx.setDimension(rows, cols);

		Component c=getPanelForWindow();

		while (c!=null && (c instanceof Frame)==false)
		{
			c=c.getParent();
		} // end while

		if (c!=null)
		{
			Frame frame=(Frame)c;
			frame.setVisible(true);
			frame.pack();
		}

		forceRefresh();
		innerRefresh();
		return true;
	}

	// cursor mode from the CURSOR-MODE parameter, 3 when unset or invalid
	public int getCursorMode()
	{
		try
		{
			String tmp=Utilities.getParameter("CURSOR-MODE");
			if (tmp==null) return (3);
			return (Integer.valueOf(tmp).intValue());
		}
		catch (Throwable e)
		{
			return (3);
		}
	}

	@Override
	public void showCursor()
	{
		if (getCursorMode()==2) return; //Can't override
		gfx.showCursor();
	}

	@Override
	public void hideCursor()
	{
		if (getCursorMode()==1) return; //Can't override
		gfx.hideCursor();
	}

	public void setClip(boolean c)
	{
		clip=c;
	} // end method

	private final static String makePrintable(String text)
	{
		String temp="";
		char tempChar;

		for (int i=0; i<text.length(); i++)
		{
			tempChar=text.charAt(i);
			if (isPrintable(tempChar)==false)
			{
				temp+=" ";
			}
			else
			{
				temp+=tempChar;
			}
		}
		return temp; // success
	} // end method

	@Override
	public KeyValue getChar()
	{
		Keyboard.clearBuffer();
		return Keyboard.getChar();
	} // end method

	@Override
	public void waitForTerminatorKey(KeyValue terminators[])
	{
		requestFocus();
		terminator=null;
		exitKey=null;
		Keyboard.clearBuffer();

		KeyValue qw_key=null;

		forcedTimeout=false;

		while (true)
		{
			qw_key=Keyboard.getChar();

			if (forcedTimeout==true)
			{
				break;
			} // end if

			if (qw_key==null) break;
			if (terminators==null) continue;

			for (int i=0; i<terminators.length; i++)
			{
				if (qw_key.equals(terminators[i]))
				{
					terminator=qw_key;
					return;
				} // end if
			} // end for
		} // end while
	} // end method

	private void cursorback()
	{
		cx--;
		if (cx<0)
		{
			cx=columns-1;
			cy--;
			if (cy<0)
			{
				cx=0;
				cy=0;
			} // end if

		} // end if

		if (buffer[cy][cx]==KeyEvent.CHAR_UNDEFINED)
		{
			cx--;
		} // end if

		move(cy, cx);
	} // end method

	private void cursorforward()
	{
		if (debugMode)
		{
			debug("Called cursorforward(), cx="+cx+", cy="+cy);
		}
		cx++;
		if (cx>=columns)
		{
			cx=0;
			cy++;
			if (cy>=lines)
			{
				cy=lines-1;
				scroll();
				starty--;
				if (starty<0)
				{
					startpos+=(columns-startx);
					startx=0;
					starty=0;
				} // end if
			} // end if

		} // end if

		if (buffer[cy][cx]==KeyEvent.CHAR_UNDEFINED)
		{
			cx++;
		} // end if

		move(cy, cx);
	}

	private void cursorsave()
	{
		sx=cx;
		sy=cy;
	} // end method

	private void cursorrestore()
	{
		cx=sx;
		cy=sy;
		move(cy, cx);
	} // end method

	private void cursorupdate()
	{
		gfx.setCursor(cx, cy);
		refresh();
	}

	private void updateChar(int pos, char ch)
	{
		putChar(ch);
		if (pos==text.length())
		{
			text.append(ch);
			endpos++;
		} // end if
		else
		{
			text.setCharAt(pos, ch);
		}

	} // end method

	public void printScreen()
	{
		Component c=getPanelForWindow();
		while (c!=null && (c instanceof Frame)==false)
		{
			c=c.getParent();
		}
		if (c==null) return;

		Frame f=(Frame)c;
		if (isPrintAvailable==false) return;

		try
		{
			if (printProps==null)
			{
				printProps=new Properties();
			}

			PrintJob printJob=f.getToolkit().getPrintJob(f, "Print Screen", printProps);

			if (printJob!=null)
			{
				Graphics pg=printJob.getGraphics();
				if (pg!=null)
				{
					Dimension appSize=f.getSize();
					Dimension pageSize=printJob.getPageDimension();
					pg.translate((pageSize.width-appSize.width)/2, (pageSize.height-appSize.height)/2);
					pg.setClip(0, 0, appSize.width, appSize.height);
					f.printAll(pg);
					pg.dispose();
				}
			}
			printJob.end();
		}
		catch (Exception e)
		{
		}
	}

	private void setTimeoutTimer(long timeout)
	{
		// tell rest of the program that the timer has started again...
		forcedTimeout=false;

		timeoutTimer=timeout;
	}

	@Override
	public void setSecureChar(char ch)
	{
		secureChar=ch;
		secureCharSet=true;
	}

	@Override
	public char getSecureChar()
	{
		if (secureCharSet==true) return secureChar;

		String tmp=Utilities.getParameter("SECURE-CHAR");
		if (tmp==null || tmp.length()!=1) return('*');
		return (tmp.charAt(0));
	}

	private void requestFocus()
	{
		gfx.requestFocus();
	} // end method

	private String rightTrimString(String text)
	{
		int origtextpos=text.length()-1;
		int textpos=origtextpos;
		while (textpos>=0 && text.charAt(textpos)==' ')
		{
			textpos--;
		} // end while

		if (textpos<0)
		{
			return "";
		} // end if

		if (textpos==origtextpos)
		{
			return text;
		} // end if

		return text.substring(0, textpos+1);
	} // end method

	// gets string subject to the restrictions defined by the user
	// for the parameters to this function
	@Override
	public String getString(String defaultText, boolean autoend, boolean isPassword,
		KeyValue terminators[], int curPos, boolean showCRLF, char defaultChar,
		String allowedChars, boolean toUpperCase, String prompts)
	{
		String result;

		Container c=getPanelForWindow();
		c.addMouseListener(this);

		result=inner_getString(defaultText, autoend, isPassword, terminators,
			curPos, showCRLF, defaultChar, allowedChars, toUpperCase, prompts);

		c.removeMouseListener(this);

		return(result);
	} // end method

	private String inner_getString(String defaultText, boolean autoend, boolean isSecure,
		KeyValue terminators[], int curPos, boolean showCRLF, char defaultChar,
		String allowedChars, boolean toUpperCase, String prompts)

	{
		int endx=-1;
		int beginx;

		if (defaultText==null || defaultText.length()==0) return null; // failure

		dataModified=false;
		requestFocus();
		showCursor();
		terminator=null;
		exitKey=null;
		Keyboard.clearBuffer();
		defaultText=makePrintable(defaultText);

		this.cy=getCursorY();
		this.cx=getCursorX();

		if (debugMode)
		{
			debug("Called getString(), cx="+cx+", cy="+cy);
		}

		gfx.setCursor(cx, cy);
		move(cy, cx);

		// calculate beginning x and ending x...
		if (curPos<0) curPos=0;
		int numCells=gfx.getCharCellsOccupied(defaultText.substring(0, curPos));
		int tempCells=gfx.getCharCellsOccupied(defaultText);
		beginx=cx-numCells;

		endx=beginx+(tempCells-1);

		// shorten the field so that it doesn't pass the terminal width....
		if (endx>=columns)
		{
			endx=columns-1;
			defaultText=defaultText.substring(0, endx-beginx+1);
		}

		if (debugMode)
		{
			debug("endx="+endx+", cx="+cx+", cy="+cy);
		}

		StringBuffer buffer=new StringBuffer(defaultText);
		char tempChar;
		int lastChar;
		KeyValue lastkey=null;

		int i=0;
		lastChar=buffer.length()-1;

		forcedTimeout=false;
		if (timeout>0)
		{
			setTimeoutTimer(timeout);
		} // end if

		char secure=getSecureChar();

		while (true)
		{
			if (isSecure==true)
			{
				while (lastChar>=0 && buffer.charAt(lastChar)==' ')
				{
					lastChar--;
				} // end while
			} // end if

			lastkey=Keyboard.getChar();

			if (forcedTimeout==true)
			{
				hideCursor();
				if (showCRLF==true) println("");
				return buffer.toString();
			} // end if
			if (debugMode)
			{
				debug("key: "+lastkey);
			}

			char c=lastkey.getKeyChar();
			int mod=lastkey.getKeyModifier();
			if (mod!=0)
			{
				int code=lastkey.getKeyCode();
				if (mod==KeyEvent.SHIFT_MASK)
				{
					if (code==KeyEvent.VK_TAB)
					{
						exitKey=lastkey;
						hideCursor();
						if (showCRLF==true) println("");
						return buffer.toString();
					}
				}
				else if (mod==KeyEvent.CTRL_MASK)
				{
					if (code==KeyEvent.VK_HOME)
					{
						exitKey=lastkey;
						hideCursor();
						if (showCRLF==true) println("");
						return buffer.toString();
					}
					else if (code==KeyEvent.VK_END)
					{
						exitKey=lastkey;
						hideCursor();
						if (showCRLF==true) println("");
						return buffer.toString();
					}
				}
			}
			else
			{
				switch (c)
				{
					case '\u007f':
						lastkey.setKeyCode(KeyEvent.VK_DELETE);
						break; // delete
					case 8:
						lastkey.setKeyCode(KeyEvent.VK_BACK_SPACE);
						break; // backspace
					case '\r':
						lastkey.setKeyCode(KeyEvent.VK_ENTER);
						break;
					case '\t':
						lastkey.setKeyCode(KeyEvent.VK_TAB);
						break;
					case '\u001B':
						lastkey.setKeyCode(KeyEvent.VK_ESCAPE);
						break;
				}
			} // end else

			// keys held with a modifier only get the terminator and character handling
			switch (mod==0 ? lastkey.getKeyCode() : KeyEvent.VK_UNDEFINED)
			{
				case KeyEvent.VK_TAB:
					exitKey=lastkey;
					hideCursor();
					if (showCRLF==true) println("");
					return buffer.toString();

				case KeyEvent.VK_UP:
					exitKey=lastkey;
					hideCursor();
					if (showCRLF==true) println("");
					return buffer.toString();

				case KeyEvent.VK_DOWN:
					exitKey=lastkey;
					hideCursor();
					if (showCRLF==true) println("");
					return buffer.toString();

				case KeyEvent.VK_LEFT:
					if (cx>beginx)
					{
						curPos--;
						cursorback();
						gfx.setCursor(cx, cy);
					} // end if
					break;

				case KeyEvent.VK_RIGHT:
					if (cx<endx)
					{
						curPos++;
						cursorforward();
						gfx.setCursor(cx, cy);
					} // end if
					else if (autoend==true)
					{
						hideCursor();
						if (showCRLF==true) println("");
						return buffer.toString();
					}
					break;

				case KeyEvent.VK_HOME:
					cx=beginx;
					curPos=0;
					gfx.setCursor(cx, cy);
					move(cy, cx);
					break;

				case KeyEvent.VK_END:
				{
					// move behind the last non-blank character
					int last;
					for (last=buffer.length()-1; last>0 && buffer.charAt(last)==' '; last--)
					{
					}

					if (last!=0)
					{
						cx=beginx+last+1;
						curPos=last+1;
						if (cx>endx)
						{
							curPos--;
							cx=endx;
						}
					}
					else
					{
						curPos=0;
						cx=beginx;
					}

					if (this.buffer[cy][cx]==KeyEvent.CHAR_UNDEFINED)
					{
						cx--;
					}
					gfx.setCursor(cx, cy);
					move(cy, cx);
					break;
				}

				case KeyEvent.VK_BACK_SPACE:
				{
					if (debugMode)
					{
						debug("hit backspace, curPos="+curPos+", cx="+cx+", beginx="+beginx+", lastChar="+lastChar);
					}

					if (cx>beginx)
					{
						curPos--;
						cursorback();
						cursorsave();
						if (debugMode)
						{
							debug("curPos="+curPos+", cx="+cx);
						}

						// run through, shifting each char over to the left
						// so cursor always stays on same x position...
						// only up to the last important char, so there is
						// no need to clear from cx to columns at the end

						String bufString=buffer.toString();
						bufString=rightTrimString(bufString);
						int end=lastChar-(gfx.getCharCellsOccupied(bufString)-(bufString.length()));

						for (i=curPos; i<end; i++)
						{
							tempChar=buffer.charAt(i+1);

							// display the char shifted over..
							if (isSecure)
							{
								if ((i+1)<=end) tempChar=secure;
								else tempChar=defaultChar;
							}
							else if (tempChar==' ')
							{
								tempChar=defaultChar;
							}

							putChar(tempChar);

							buffer.setCharAt(i, buffer.charAt(i+1));
							cursorforward();
						} // end for

						putChar(defaultChar); // clear the last char on the screen

						// clear the last letter...
						if (end>=0) buffer.setCharAt(end, ' ');

						// reset to last cursor position..
						cursorrestore();
						gfx.setCursor(cx, cy);

						dataModified=true;
						refresh();

					} // end if
					break;
				}

				case KeyEvent.VK_DELETE:
				{
					if (debugMode)
					{
						debug("hit del, curPos="+curPos+", text='"+buffer+"'");
					}

					cursorsave();

					// run through, shifting each char over to the left
					// so cursor always stays on same x position...
					// only up to the last important char, so there is
					// no need to clear from cx to columns at the end
					String bufString=buffer.toString();
					bufString=rightTrimString(bufString);
					int end=lastChar-(gfx.getCharCellsOccupied(bufString)-(bufString.length()));

					for (i=curPos; i<end; i++)
					{
						tempChar=0;

						if (isSecure==false)
						{
							tempChar=buffer.charAt(i+1);
						} // end if
						else
						{
							tempChar=' ';

							if ((i+1)<=end)
							{
								tempChar=secure;
							} // end if
						} // end else

						if (tempChar==32)
						{
							tempChar=defaultChar;
						} // end if

						if (debugMode)
						{
							debug("ch="+(int)tempChar);
						} // end if

						putChar(tempChar);
						buffer.setCharAt(i, buffer.charAt(i+1));
						cursorforward();
					} // end for

					// clear the last letter...
					putChar(defaultChar);

					cursorrestore();
					gfx.setCursor(cx, cy);

					if (end>=0) buffer.setCharAt(end, ' ');
					dataModified=true;
					refresh();
					break;
				}

				case KeyEvent.VK_INSERT:
					insertMode=insertMode==false;
					gfx.setCursorType(insertMode==true ? 1 : 0);
					break;
				default:
					if (debugMode)
					{
						debug("char hit..");
					} // end if

					if (terminators!=null)
					{
						if (debugMode)
						{
							debug("term length: "+(terminators.length));
						} // end if

						for (i=0; i<terminators.length; i++)
						{
							if (debugMode)
							{
								debug("terminators["+i+"]="+terminators[i]);
							} // end if

							if (debugMode && terminators[i]==null)
							{
								debug("PROBLEM!");
							} // end if

							if (lastkey.equals(terminators[i]))
							{
								terminator=lastkey;
								hideCursor();
								if (showCRLF==true) println("");

								return buffer.toString();
							} // end if

						} // end for - iterating through terminators

					} // end if - terminators passed was not null!

					if (c==KeyEvent.CHAR_UNDEFINED || (int)c==0xffff)
					{
						break; // do nothing... going into map mode, key presses not valid!!
					} // end if

					if (isPrintable(c)==true)
					{
						// convert the character to upper case if desired
						if (toUpperCase==true)
						{
							c=Character.toUpperCase(c);
						} // end if

						if (allowedChars!=null)
						{
							if (allowedChars.indexOf(c)<0)
							{
								beep();
								break;
							} // end if

						} // end if

						if (debugMode)
						{
							debug("Calling putChar(c), isSecure="+isSecure);
						}
						// in insert mode, shift the rest of the text
						// to the right first
						int numChars=gfx.getCharCellsOccupied(c);
						if (insertMode==true)
						{
							if (debugMode)
							{
								debug("insert mode is on");
							}
							String bufString=buffer.toString();
							bufString=rightTrimString(bufString);
							int end=lastChar-(gfx.getCharCellsOccupied(bufString)-(bufString.length()));

							// no room left to insert
							if (end>=0 && buffer.charAt(end)!=' ')
							{
								continue;
							}

							int i2;
							for (i2=end; i2>curPos; i2--)
							{
								buffer.setCharAt(i2, buffer.charAt(i2-1));
							}

							buffer.setCharAt(curPos, c);
							cursorsave();

							for (i2=curPos; i2<=end; i2++)
							{
								tempChar=buffer.charAt(i2);
								if (isSecure==false)
								{
									putChar(tempChar);
								}
								else
								{
									if ((i2-1)<=end)
									{
										putChar(secure);
									}
									else
									{
										putChar(' ');
									}
								}
								cursorforward();
							} // end for
							cursorrestore();
						}
						else if (numChars>1 && cx==endx)
						{
							break;
						} // end else if

						// draw the new char
						if (isSecure==true)
						{
							putChar(secure);
						} // end if
						else
						{
							putChar(c);
						} // end else
						if (debugMode)
						{
							debug("curPos="+curPos+", c="+c+", cx="+cx+", cy="+cy);
						}
						buffer.setCharAt(curPos, c);
						dataModified=true;
						refresh();
						if (debugMode)
						{
							debug("text after putChar='"+buffer+"', cx="+cx+", cy="+cy);
						}
						if ((numChars<=1 && cx<endx) || (numChars>1 && cx<(endx-1)))
						{
							curPos++;
							cursorforward();
							gfx.setCursor(cx, cy);
						} // end if cx<endx
						else
						{
							if (autoend==true)
							{
								if (debugMode)
								{
									debug("auto ending");
								} // end if

								hideCursor();
								if (showCRLF==true) println("");

								return buffer.toString();
							}
						} // end else
					} // end if
					break;
			} // end switch

		} // end while
	} // end method

	@Override
	public String getString()
	{
		String result;

		Container c=getPanelForWindow();
		c.addMouseListener(this);

		result=inner_getString();

		c.removeMouseListener(this);

		return(result);
	} // end method

	private String inner_getString()
	{
		dataModified=false;
		requestFocus();
		showCursor();
		terminator=null;
		exitKey=null;
		Keyboard.clearBuffer();
		cy=getCursorY();
		cx=getCursorX();
		if (debugMode)
		{
			debug("cx="+cx+", cy="+cy);
		}
		gfx.setCursor(cx, cy);
		move(cy, cx);
		startpos=0;
		startx=cx;
		starty=cy;
		curpos=0;
		endpos=-1;
		text=new StringBuffer();
		KeyValue lastkey=null;
		int i=0;

		forcedTimeout=false;

		if (timeout>0)
		{
			setTimeoutTimer(timeout);
		}

		while (true)
		{
			lastkey=Keyboard.getChar();
			if (debugMode)
			{
				debug("key: "+lastkey);
			}

			if (forcedTimeout==true)
			{
				hideCursor();
				println("");
				return text.toString();
			}

			char c=lastkey.getKeyChar();

			if (c=='\r')
			{
				lastkey.setKeyCode(KeyEvent.VK_ENTER);
			}
			else if (c=='\b')
			{
				lastkey.setKeyCode(KeyEvent.VK_BACK_SPACE);
			}
			else if (c=='\t')
			{
				lastkey.setKeyCode(KeyEvent.VK_TAB);
			}
			else if (c=='\u007f')
			{
				lastkey.setKeyCode(KeyEvent.VK_DELETE);
			}
			else if (c=='\u001B')
			{
				lastkey.setKeyCode(KeyEvent.VK_ESCAPE);
			}

			switch (lastkey.getKeyCode())
			{
				case KeyEvent.VK_ENTER:
					terminator=lastkey;
					hideCursor();
					println("");
					return text.toString();

				case KeyEvent.VK_DELETE:
					if (debugMode)
					{
						debug("hit del");
					}

					if (curpos<=endpos)
					{
						cursorsave();
						for (i=curpos; i<endpos; i++)
						{
							updateChar(i, text.charAt(i+1));
							cursorforward();
						}
						updateChar(endpos, ' ');
						endpos--;
						text.setLength(endpos+1);
						cursorrestore();
						dataModified=true;
						cursorupdate();
					}
					break;

				case KeyEvent.VK_LEFT:
					if (curpos>startpos)
					{
						curpos--;
						cursorback();
						cursorupdate();
					}
					break;

				case KeyEvent.VK_RIGHT:
					if (curpos<=endpos)
					{
						curpos++;
						cursorforward();
						cursorupdate();
					}
					break;

				case KeyEvent.VK_BACK_SPACE:
					if (curpos>startpos)
					{
						curpos--;
						cursorback();

						cursorsave();

						for (i=curpos; i<endpos; i++)
						{
							updateChar(i, text.charAt(i+1));
							cursorforward();
						}

						updateChar(endpos, ' ');
						endpos--;
						text.setLength(endpos+1);
						cursorrestore();
						dataModified=true;
						cursorupdate();
					}
					break;

				case KeyEvent.VK_HOME:
					break;
				case KeyEvent.VK_END:
					break;
				case KeyEvent.VK_INSERT:
					insertMode=insertMode==false;
					if (insertMode==true)
					{
						gfx.setCursorType(1);
					} // end if
					else
					{
						gfx.setCursorType(0);
					} // end else
					break;

				case KeyEvent.VK_PAGE_UP:
					break;
				case KeyEvent.VK_PAGE_DOWN:
					break;
				default:
					if (debugMode)
					{
						debug("char hit..");
					}
					if (c==KeyEvent.CHAR_UNDEFINED || (int)c==0xffff)
					{
						break; // do nothing... going into map mode, key presses not valid!!
					}

					if (isPrintable(c)==false)
					{
						break; //Non-printable characters (like escape, or tab) are ignored
					}

					if (insertMode==true)
					{
						updateChar(endpos+1, ' ');
						for (i=endpos; i>curpos; i--)
						{
							text.setCharAt(i, text.charAt(i-1));
						}
						text.setCharAt(curpos, c);
						cursorsave();
						for (i=curpos; i<=endpos; i++)
						{
							putChar(text.charAt(i));
							cursorforward();
						}
						cursorrestore();
					}
					updateChar(curpos, c);
					curpos++;
					cursorforward();
					dataModified=true;
					cursorupdate();
					break;
			} // end switch

		} // end while
	} // end method

	@Override
	public KeyValue getTerminator()
	{
		return terminator;
	}

	@Override
	public KeyValue getExitKey()
	{
		return exitKey;
	}

	private void waitFor()
	{
		synchronized (waitLock)
		{
			count++;
			if (count==1)
			{
				return;
			}

			if (timeoutTimer>0)
			{
				long currentTime=System.currentTimeMillis();
				try
				{
					waitLock.wait(timeoutTimer);
				}
				catch (Exception e)
				{
					count--;
				}
				timeoutTimer-=(System.currentTimeMillis()-currentTime);
				if (timeoutTimer<=0)
				{
					timeoutTimer=0;
					forcedTimeout=true;
				}
			}
			else
			{
				try
				{
					waitLock.wait();
				}
				catch (Exception e)
				{
					count--;
				}
			} // end else
		} // end sync
	} // end method

	private void notifyOf()
	{
		synchronized (waitLock)
		{
			if (count>0)
			{
				count--;
			}
			try
			{
				waitLock.notify();
			}
			catch (Exception e)
			{
			}
		} // end sync block
	} // end method

	@Override
	public void setGetStringTimeout(long timeout)
	{
		this.timeout=timeout;
	}

	@Override
	public void forceGetStringTimeout()
	{
		if (forcedTimeout==false)
		{
			forcedTimeout=true;
			notifyOf(); // wake up a waiting getChar()
		} // end if
	} // end method

	@Override
	public boolean isGetStringTimeout()
	{
		return forcedTimeout;
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		if (debugMode)
		{
			debug("Called mouseReleased("+e+")");
		}

		if (e==null) return;

		int w=getCellWidth();
		if (w<=0) return;
		int h=getCellHeight();
		if (h<=0) return;

		// convert the pixel position to a screen cell
		int col=e.getX()/w;
		int row=e.getY()/h;

		if (debugMode)
		{
			debug("Calling fireActionEvent...");
		}
		fireActionEvent(new ActionEvent(this, 0, "MOUSE_RELEASED "+col+", "+row));
	}

	@Override
	public void focusGained(FocusEvent e)
	{
	}

	@Override
	public void focusLost(FocusEvent e)
	{
		if (e==null) return;

		// losing focus for good ends a pending getString()
		if (e.isTemporary()==false && forcedTimeout==false)
		{
			forceGetStringTimeout();
		}
	}

	public void setPaused(boolean p)
	{
		paused=p;
	}

	public boolean isPaused()
	{
		return paused;
	}

	@Override
	public void clearScreen()
	{
		fireActionEvent(new ActionEvent(this, 0, "CLEAR_SCREEN"));
		for (int i=0; i<getLines(); i++)
		{
			move(i, 0);
			inner_clrtoeol();
		} // end for
		move(0, 0);
		forceRefresh();
	}

	class keyListener extends KeyAdapter
	{
		private keyboard myKeyboard;
		private KeyValue key;
		private char bufferedKeyCode;

		public keyListener(keyboard k)
		{
			key=new KeyValue();
			bufferedKeyCode='\u0000';
			myKeyboard=k;
		}

		@Override
		public void keyPressed(KeyEvent e)
		{
			if (getPanelForWindow().isVisible()==false)
			{
				return;
			}

			int code=e.getKeyCode();

			// If a character has been buffered, it is time to
			// clear the character....this key press is not
			// related to the buffered character
			if (bufferedKeyCode==KeyEvent.CHAR_UNDEFINED) bufferedKeyCode='\u0000';

			if (code==KeyEvent.VK_CAPS_LOCK)
			{
				return;
			}
			else if (code==KeyEvent.VK_PAUSE)
			{
				if (isPaused()==false)
				{
					// stop scrolling.
					setPaused(true);
				} // end if
				key.setKeyChar(KeyEvent.CHAR_UNDEFINED);
				key.setKeyCode(KeyEvent.VK_UNDEFINED);
				return;
			}
			else if (code==KeyEvent.VK_PRINTSCREEN)
			{
				key.setKeyChar(KeyEvent.CHAR_UNDEFINED);
				key.setKeyCode(KeyEvent.VK_UNDEFINED);
				return;
			}
			else if (code==KeyEvent.VK_SHIFT)
			{
				key.setKeyModifier(key.getKeyModifier()|KeyEvent.SHIFT_MASK);
			}
			else if (code==KeyEvent.VK_ALT)
			{
				key.setKeyModifier(key.getKeyModifier()|KeyEvent.ALT_MASK);
			}
			else if (code==KeyEvent.VK_CONTROL)
			{
				key.setKeyModifier(key.getKeyModifier()|KeyEvent.CTRL_MASK);
			}
			else
			{
				if (e.isAltDown()==true)
				{
					char tempChar=e.getKeyChar();
					if (tempChar>='0' && tempChar<='9')
					{
						int diff=tempChar-'0';

						// don't allow the buffered character code
						// to grow too large
						if (bufferedKeyCode<9999)
						{
							bufferedKeyCode=(char)((bufferedKeyCode*10)+diff);
						} // end if
						else
						{
							// beep and clear set of characters...
							beep();
							bufferedKeyCode=KeyEvent.CHAR_UNDEFINED;
							key.setKeyChar(KeyEvent.CHAR_UNDEFINED);
							key.setKeyCode(KeyEvent.VK_UNDEFINED);
							return;
						} // end else
						return;
					}
					bufferedKeyCode='\u0000';
				} // end if
				else
				{
					bufferedKeyCode='\u0000';
				} // end else

				// any other key ends the paused state
				setPaused(false);
				char c=e.getKeyChar();
				if (code==KeyEvent.VK_ENTER)
				{
					c='\r';
				}
				key.setKeyCode(code);
				key.setKeyChar(c);

				if (isActionKey(e)==true)
				{
					myKeyboard.putKey(new KeyValue(key));
				} // end if only if the key actually pressed was an action key
			} // end else

			key.setKeyChar(KeyEvent.CHAR_UNDEFINED);
			key.setKeyCode(KeyEvent.VK_UNDEFINED);
		} // end method

		@Override
		public void keyReleased(KeyEvent e)
		{
			if (getPanelForWindow().isVisible()==false)
			{
				return;
			}

			int code=e.getKeyCode();
			int mod=key.getKeyModifier();

			// specifically look for keyup and down...
			// since these keys don't change character and cause
			// only 1 keyPressed and no keyTyped keyboard events
			if (e.getKeyCode()==KeyEvent.VK_UP || e.getKeyCode()==KeyEvent.VK_DOWN)
			{
				if (e.isControlDown()==false && e.isAltDown()==false && e.isShiftDown()==false)
				{
					myKeyboard.putKey(new KeyValue(e));
				} // end if
			} // end if
			else if (e.getKeyChar()=='\t')
			{
				if (e.isControlDown()==false && e.isAltDown()==false)
				{
					myKeyboard.putKey(new KeyValue(e));
				} // end if
			}

			if (code==KeyEvent.VK_ALT)
			{
				if (bufferedKeyCode!='\u0000' && bufferedKeyCode!=KeyEvent.CHAR_UNDEFINED)
				{
					setPaused(false);
					key.setKeyCode(bufferedKeyCode);
					key.setKeyChar(bufferedKeyCode);
					myKeyboard.putKey(new KeyValue(key));
					bufferedKeyCode='\u0000';
				} // end if
			} // end if
			else if (code==KeyEvent.VK_PRINTSCREEN)
			{
				printScreen();
				key.setKeyChar(KeyEvent.CHAR_UNDEFINED);
				key.setKeyCode(KeyEvent.VK_UNDEFINED);
				return;
			}

			if (code==KeyEvent.VK_SHIFT && (mod&KeyEvent.SHIFT_MASK)!=0)
			{
				key.setKeyModifier((mod&~KeyEvent.SHIFT_MASK));
			}
			else if (code==KeyEvent.VK_ALT && (mod&KeyEvent.ALT_MASK)!=0)
			{
				key.setKeyModifier((mod&~KeyEvent.ALT_MASK));
			}
			else if (code==KeyEvent.VK_CONTROL && (mod&KeyEvent.CTRL_MASK)!=0)
			{
				key.setKeyModifier((mod&~KeyEvent.CTRL_MASK));
			}
		} // end method

		@Override
		public void keyTyped(KeyEvent e)
		{
			if (getPanelForWindow().isVisible()==false)
			{
				return;
			}

			if (isActionKey(e)==true)
			{
				return;
			}

			char c=e.getKeyChar();
			if (c==KeyEvent.CHAR_UNDEFINED || (int)c==0xffff)
			{
				return;
			}

			if (bufferedKeyCode!='\u0000')
			{
				return;
			}

			int code=e.getKeyCode();
			if (code==KeyEvent.VK_ENTER)
			{
				c='\r';
			}

			key.setKeyChar(c);
			key.setKeyCode(code);

			// don't try to put tabs in the keyboard queue of presses...
			if (!(e.getKeyChar()=='\t'))
			{
				myKeyboard.putKey(new KeyValue(key));
			} // end if

			else // clear the modifier on shift tabs for getChar()
			{
				key.setKeyModifier(0);
			} // end else

			key.setKeyChar(KeyEvent.CHAR_UNDEFINED);
			key.setKeyCode(KeyEvent.VK_UNDEFINED);
		} // end method

		private boolean isActionKey(KeyEvent e)
		{
			if (((e.getKeyCode()==KeyEvent.VK_UP) || (e.getKeyCode()==KeyEvent.VK_DOWN)))
			{
				return false; // up/down are queued from keyReleased()
			}
			else if (e.isActionKey()==true)
			{
				return true; // success
			}

			int code=e.getKeyCode();
			return (code==KeyEvent.VK_DELETE||code==KeyEvent.VK_ENTER||code==KeyEvent.VK_PRINTSCREEN);
		} // end method

	} // end innerClass

	class mouseListener extends MouseAdapter
	{
		@Override
		public void mouseReleased(MouseEvent e)
		{
			if (menu!=null && e.isPopupTrigger())
				menu.show(e.getComponent(), e.getX(), e.getY());
		}

		@Override
		public void mousePressed(MouseEvent e)
		{
			if (menu!=null && e.isPopupTrigger())
				menu.show(e.getComponent(), e.getX(), e.getY());
		}
	} // end innerClass

	class itemListener implements ItemListener
	{
		@Override
		public void itemStateChanged(ItemEvent ie)
		{
			String chosen=(String)ie.getItem();
			CheckboxMenuItem cmi=(CheckboxMenuItem)ie.getSource();
			int i=-1;

			if ((i=chosen.indexOf("x"))>=0)
			{
				int w=0, h=0;
				try
				{
					w=Integer.valueOf(chosen.substring(0, i).trim()).intValue();
				}
				catch (Exception e)
				{
					return;
				}

				try
				{
					h=Integer.valueOf(chosen.substring(i+1).trim()).intValue();
				}
				catch (Exception e)
				{
					return;
				}

				if (curScreenState>=0) screenMenuItem[curScreenState].setState(false);

				for (i=0; i<screenMenuItem.length; i++)
				{
					if (chosen.equals(screenMenuItem[i].getLabel()))
					{
						curScreenState=i;
						break;
					}
				}

				cmi.setState(true);
				setScreenResolution(h, w);
				return;
			}

			if ((i=chosen.indexOf("pt"))>=0)
			{
				int ps=0;
				try
				{
					ps=Integer.valueOf(chosen.substring(0, i).trim()).intValue();
				}
				catch (Exception e)
				{
					return;
				}

				if (curFontState>=0) fontMenuItem[curFontState].setState(false);

				for (i=0; i<fontMenuItem.length; i++)
				{
					if (chosen.equals(fontMenuItem[i].getLabel()))
					{
						curFontState=i;
						break;
					}
				} // end for

				cmi.setState(true);
				setFontSize(ps);
				return;
			}

			if (((Menu)cmi.getParent()).getLabel().equals("Foreground Color"))
			{
				Integer value=colorHash.get(chosen);
				if (value==null) return;

				if (curFGState>=0) fgMenuItem[curFGState].setState(false);

				for (i=0; i<fgMenuItem.length; i++)
				{
					if (chosen.equals(fgMenuItem[i].getLabel()))
					{
						curFGState=i;
						break;
					}
				}

				cmi.setState(true);
				setDefaultColors(value.intValue(), curBG);
				return;
			}

			if (((Menu)cmi.getParent()).getLabel().equals("Background Color"))
			{
				Integer value=colorHash.get(chosen);
				if (value==null) return;

				if (curBGState>=0) bgMenuItem[curBGState].setState(false);

				for (i=0; i<bgMenuItem.length; i++)
				{
					if (chosen.equals(bgMenuItem[i].getLabel()))
					{
						curBGState=i;
						break;
					}
				}

				cmi.setState(true);
				setDefaultColors(curFG, value.intValue());
				return;
			}

			if (((Menu)cmi.getParent()).getLabel().equals("Cursor type"))
			{
				if (curCursorState>=0) cursorMenuItem[curCursorState].setState(false);

				for (i=0; i<cursorMenuItem.length; i++)
				{
					if (chosen.equals(cursorMenuItem[i].getLabel()))
					{
						curCursorState=i;
						break;
					}
				}

				cmi.setState(true);
				if (chosen.equals("Block")) gfx.setCursorType(0);
				if (chosen.equals("Underline")) gfx.setCursorType(1);
				return;
			}
		} // end method

	}

	class actionListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent ae)
		{
			String command=ae.getActionCommand();
			if (command.equals("Print Screen"))
			{
				printScreen();
			}
		}
	} // end innerClass

	////////////////////////

	class keyboard
	{
		private KeyValue[] buffer=null;
		private final Object startEndLock=new Object();
		private int start=0;
		private int end=0;

		public keyboard(int size)
		{
			buffer=new KeyValue[size];
		}

		public void clearBuffer()
		{
			synchronized (startEndLock)
			{
				start=0;
				end=0;
			}
		}

		public synchronized boolean putKey(KeyValue key)
		{
			if (debugMode)
			{
				debug("Called putKey("+key+")");
			}

			synchronized (startEndLock)
			{
				if (end==start-1 || (end==buffer.length-1 && start==0))
				{
					return false; // we have reached the max keypresses saved!!
				}

				KeyValue temp=new KeyValue(key);

				buffer[end]=temp;
				end++;
				if (end==buffer.length)
				{
					end=0;
				}
			} // end sync

			notifyOf();
			return true;
		}

		public synchronized KeyValue getKey()
		{
			synchronized (startEndLock)
			{
				if (start==end)
				{
					if (debugMode)
					{
						debug("getKey() returning null");
					}
					return null;
				}

				KeyValue a=buffer[start];
				start++;

				if (start==buffer.length)
				{
					start=0;
				}
				return a;
			} // end sync
		}

		public KeyValue getChar()
		{
			KeyValue a=null;
			boolean empty;

			while (a==null)
			{
				empty=false;
				synchronized (startEndLock)
				{
					if (start==end)
					{
						empty=true;
					}
				} // end sync

				if (empty==true)
				{
					waitFor();
					if (forcedTimeout==true)
					{
						return null;
					}
				} // end if
				a=getKey();
			} // end while

			return a;
		}
	} // end innerClass
} // end GUIHandler class
