package com.welbenex.viewj.vform;

/**
 * Interprets V-Plus control codes to create and manage a screen buffer.
 * 
 */
public class VPlusScreen
{
	private char [][] screen;
	private char [][] enhancement;
	private static char [] blanks = new char [256];
	private boolean [] tabstop;
	private int maxColumn = 0;
	private int maxRow = 0;
	private char c;
	private char enh = 0;
	private char ESC = 27;
	private int characterSet = 0;
	
	public static final int FIELD = 128;
	public static final int SECURE = 16;
	public static final int HALF_BRIGHT = 72;
	public static final int UNDERLINE = 68;
	public static final int INVERSE = 66;
	public static final int BLINKING = 65;
	public static final int END_ENH = 64;
	
	private int x = 0;
	private int y = 0;
	private int index = 0;
	private int leftMargin = 0;
	private int rightMargin = 79;
	private int unprotectedX = -1;
	private int unprotectedY = -1;
	
	private boolean flagBell = false;
	private boolean flagClick = false;
	private boolean flagFrameRate = false;	
	private boolean flagTabIsSpaces = false;
	private boolean flagReturnIsEnter = false;
	private int flagLanguage = 0;
	private int flagDatacommPrinter = 0;
	
	private boolean configurationLocked = false;

	private boolean flagAutoLF = false;
	private boolean flagBlock = false;
	private boolean flagCapsLock = false;
	private boolean flagASCII8Bits = false;
	private boolean flagLocalEcho = false;
	private boolean flagModifyAll = false;
	private boolean flagCapsMode = false;
	private boolean flagRemote = false;
	
	private boolean flagDecimalEuropean = false;
	private int impliedDecimals = 0;
	private boolean flagTransmitAllUnprotectedFields = false;

	private boolean flagXmitFunctn = false;
	private boolean flagSPOW = false;
	private boolean flagInhEolWrp = false;
	private boolean flagLinePage = false;
	private boolean flagInhHndShk = false;
	private boolean flagInhDC2 = false;
	private boolean flagAutoTerm = false;
	private boolean flagClearTerm = false;
	private boolean flagInhSlfTst = false;
	private boolean flagEscXfer = false;
	private boolean flagInhDcTst = false;

	/**
	 * Static initializer to create an array corresponding to an
	 * 256-character line filled with blanks.
	 */
	static {
		for (int i=0;i<256;i++) blanks[i]=' ';
	}
	
	/**
	 * Returns a 2D array of the characters that should appear
	 * on the screen.
	 * 
	 * @return A 2D array of the characters that should appear
	 * on the screen.
	 */
	public char [][] getScreenData() { return screen; }
	
	/**
	 * Returns a 2D array of the field attributes.  The MSB is set
	 * when the character is in an unprotected field, a '@' indicates
	 * the end of an enhanced area, and a '\0' indicates that the
	 * character is not in an enhanced area.
	 * 
	 * @return A 2D array of the field attributes.
	 */
	public char[][] getScreenEnhancements() { return enhancement; }
	
	/**
	 * Returns a newline-format String with no special enhancements
	 * for special field attributes.
	 * 
	 * @return A newline-format String representing the screen data,
	 * but without any enhancement attributes.
	 */
	public String toString() {
		StringBuffer b = new StringBuffer(2000);
		// Each row is written in full, trailing blanks included, followed by '\n'.
		for (int r=0; r<screen.length; r++) {
			for (int c=0; c<screen[r].length; c++) {
				b.append(screen[r][c]);
			}
			b.append('\n');
		}
		return b.toString();
	}
	
	/**
	 * Generates a string representing enhancements within the screen data.
	 * Cells that are part of an editable, unprotected field are shown as '_';
	 * all other cells show their raw enhancement code.
	 * 
	 * @return A newline-format String with any unprotected screen fields
	 * marked as such.
	 */
	public String toEnhanceString() {
		StringBuffer b = new StringBuffer(2000);
		for (int r=0; r<screen.length; r++) {
			for (int c=0; c<enhancement[r].length; c++) {
				char idx = enhancement[r][c];
				// Any cell with the FIELD bit shows as '_', whatever other enhancement bits it
				// has.
				if ((idx & FIELD) != 0) {
					idx = '_';
				}
				b.append(idx);
			}
			b.append('\n');
		}
		return b.toString();
	}
	
	/**
	 * Parses a string of V-Plus control codes and builds the V-Plus screen.
	 * The default size is 80 x 25 characters.
	 * 
	 * @param s The string of data and V-Plus control codes that define the
	 * contents and formatting of the virtual screen.
	 */
	public void parse(String s)
	{
		parse(s,80,25,false);
	}

	/**
	 * Parses a string of V-Plus control codes and builds a V-Plus screen
	 * of the given size.
	 * 
	 * @param s The string of data and V-Plus control codes that define the
	 * contents and formatting of the virtual screen.
	 * @param columns The number of columns in the virtual screen.
	 * @param rows The number of rows in the virtual screen.
	 */
	public void parse(String s,int columns,int rows)
	{
		parse(s,columns,rows,false);
	}

	/**
	 * Cancels the alternate character set whenever the cursor moves to a new line.
	 */
	private void implicitNewline() {
		characterSet = 0;
	}
	
	/**
	 * Parses a string of V-Plus control codes and builds a V-Plus screen
	 * of the given size.
	 * 
	 * @param s The string of data and V-Plus control codes that define the
	 * contents and formatting of the virtual screen.
	 * @param columns The number of columns in the virtual screen.
	 * @param rows The number of rows in the virtual screen.
	 * @param fixBrackets If true, single brackets used as the beginning or end
	 * of unprotected areas of the screen will not appear around the region.
	 */
	public void parse(String s,int columns,int rows, boolean fixBrackets)
	{
		// Erase the screen
		screen = new char[rows][columns];
		// A new parse replaces both buffers, so arrays returned earlier by the getters keep the
		// old screen.
		enhancement = new char[rows][columns];
		// Tab stops are reset on every parse, at columns 0, 4, 8 and so on.
		tabstop = new boolean[columns];
		for (int r=0;r<rows;r++) {
			System.arraycopy(blanks, 0, screen[r], 0, columns);
		}
		
		leftMargin = 0;
		rightMargin = columns - 1;
		
		// Set default tabs (every 4)
		for (int t=0; t<columns; t+=4) tabstop[t]=true;
		// The cursor, enh, characterSet and an open field start are reset; the terminal flags
		// carry over from the previous parse into this one.
		x = 0;
		y = 0;
		enh = 0;
		characterSet = 0;
		unprotectedX = -1;
		unprotectedY = -1;
		index = 0;		
		while (index < s.length())
		{
			c = s.charAt(index);
			
			// Control characters below 32 other than ESC never write to the buffer; unlisted ones
			// are consumed silently.
			if (c < 32 && c != ESC) {
				switch (c) {
				case 0 : break;  // null
				case 8 : // backspace
					// The cursor may go below the left margin or negative here; it is only
					// corrected by the next validateCursor, for example inside rawWrite.
					x--;
					break;
				case 9 : // tab...right
					horizontalTab();
					break;
				case 10 : // line feed...down
					// A pending enhancement is closed by writing END_ENH at the cursor before the
					// line changes, so the enhanced area does not run onto the next line.
					if (enh != 0) {
						enh=END_ENH;
						// Only place the end of field marker left of the right margin
						if (x < rightMargin) {
							// Place an end of field marker at the current location
							int saveX = x;
							int saveY = y;
							// validateCursor may wrap or clamp the cursor just to find a legal
							// cell for the marker; saving and restoring x and y keeps that
							// adjustment from moving the real cursor.
							validateCursor();
							enhancement[y][x] = enh;
							x = saveX;
							y = saveY;
							// Clear any pending enhancement attributes since
							// they have now been placed
							enh = 0;
						}
					}
					implicitNewline();
					y++;
					break;
				case 11 : // vertical tab
					if (enh != 0) {
						enh=END_ENH;
						// Only place the end of field marker left of the right margin
						if (x < rightMargin) {
							// Place an end of field marker at the current location
							int saveX = x;
							int saveY = y;
							validateCursor();
							enhancement[y][x] = enh;
							x = saveX;
							y = saveY;
							// Clear any pending enhancement attributes since
							// they have now been placed
							enh = 0;
						}
					}
					// Unlike line feed, vertical tab does not call implicitNewline, so the
					// alternate character set stays selected.
					y++;
					break;
				case 13 : // carriage return
					if (enh != 0) {
						enh=END_ENH;
						// Only place the end of field marker left of the right margin
						if (x < rightMargin) {
							// Place an end of field marker at the current location
							int saveX = x;
							int saveY = y;
							validateCursor();
							enhancement[y][x] = enh;
							x = saveX;
							y = saveY;
							// Clear any pending enhancement attributes since
							// they have now been placed
							enh = 0;
						}
					}
					implicitNewline();
					x = leftMargin;
					break;
				case 15 : // shift in
					characterSet = 0;
					break;
				}
			} else if (c >= 127) {
				if (c==127) {
					x--;
				}
			} else if (c != ESC) {
				// The check is x>1, not x>0, so a bracket in column 1 is never blanked even when
				// column 0 is in a field.
				if (fixBrackets && (c==']') && (x>1) && onScreen(x-1,y)) {
					// A closing bracket right after an unprotected field is shown as a blank
					if ((enhancement[y][x-1] &  FIELD) == FIELD) {
						c=' ';
						enh=0;
					}
				}
				if (characterSet == 0) rawWrite(c);
				else rawWrite(' ');
			} else // 27
			{
				index++;
				// After ESC the next character is read unchecked, so a string ending in a bare ESC
				// throws StringIndexOutOfBoundsException; every nested escape branch below reads
				// ahead the same way.
				c = s.charAt(index);
				switch (c)
				{
				case 'A' : cursorUp(); break;
				case 'B' : cursorDown(); break;
				case 'C' : cursorRight(); break;
				case 'D' : cursorLeft(); break;
				case 'E' : hardReset(); break;
				case 'G' : moveCursorToLeftMargin(); break;
				case 'J' : clearDisplayFromCursorToEndOfMemory(); break;
				case 'Y' : displayFunctionsModeOn(); break;
				case 'Z' : displayFunctionsModeOff(); break;
				case '[' : 
					// With fixBrackets, a literal '[' written just before ESC [ is erased so the
					// field is not drawn with a visible bracket; the same x>1 limit applies.
					if (fixBrackets && (x>1) && onScreen(x-1,y) && (screen[y][x-1]=='[')) {
						// Erase the single '[' character
						screen[y][x-1]=' ';
						enhancement[y][x-1]=0;
					}
					startUnprotectedField();
					break;
				case ']' : endUnprotectedField(); break;
				case 'g' : softReset(); break;
				case 'I' : horizontalTab(); break;
				case 'Q' : startInsertCharacterMode(); break;
				case 'R' : endInsertCharacterMode(); break;
				case 'F' : cursorHomeDown(); break;
				case 'H' : cursorHomeUp(); break;
				case 'h' : cursorHomeUp(); break;
				case 'K' : clearLineFromCursorToEndOfLine(); break;
				case 'P' : deleteCharacter(); break;
				case 'L' : insertLine(); break;
				case 'M' : deleteLine(); break;
				case 'S' : rollUp(); break;
				case 'T' : rollDown(); break;
				case 'U' : nextPage(); break;
				case 'V' : previousPage(); break;
				case 'i' : backtab(); break;
				case ')' :
					index++;
					c = s.charAt(index);
					// The character after ESC ) is mapped by subtracting 64, so '@' gives 0 (base
					// set) and 'A' gives 1.
					setCharacterSet(c - 64);
					break;
				case '0' : copyMemToDest(); break;
				case '1' : setTab(); break;
				case '2' : clearTab(); break;
				case '3' : clearAllTabs(); break;
				case '4' : setLeftMargin(); break;
				case '5' : setRightMargin(); break;
				case '6' : defineAlphabeticOnlyField(); break;
				case '7' : defineNumericOnlyField(); break;
				case '8' : defineUnrestrictedField(); break;
				case '9' : clearAllMargins(); break;
				case 'W' : formatModeOn(); break;
				case 'X' : formatModeOff(); break;
				case '&' : // Function keys, cursor positioning, enhancements, configuration
					index++;
					c = s.charAt(index);
					switch (c)
					{
					// Numbers accumulate into val1 until 'c', then into val2; any other character
					// ends the sequence and selects the action. Example: ESC & a 10c5Y puts x=10,
					// y=5. Any '+' or '-' makes both values relative to the current cursor, e.g.
					// at x=3,y=2, "+2c-1R" gives x=5, y=1.
					case 'a' : 
						// Cursor positioning: ESC & a <column> c <row> followed by Y, R or C
						int val1=0;
						int val2=0;
						int rel=0;
						int neg=0;
						int neg2=0;
						boolean more=true;
						boolean second=false;
						while(more) {
							index++;
							c = s.charAt(index);
							if (c=='+') {
								rel=1;
							} else if (c=='-') {
								rel=1;
								if (second==false) neg=1;
								else neg2=1;
							} else if (c>='0' && c<='9') {
								if (second==false) val1=val1*10+(c-'0');
								else val2=val2*10+(c-'0');
							} else if (c=='c') {
								second=true;
							} else {
								more=false;
							}
						}
						if (neg!=0) val1=-val1;
						if (neg2!=0) val2=-val2;
						if (rel!=0) {
							val1+=x;
							val2+=y;
						}
						// The new position is not validated here; it is corrected on the next
						// write or cursor move.
						if (c=='Y') { x=val1; y=val2; }
						else if (c=='R') { x=val1; y=val2; }
						else if (c=='C') { x=val1; }
						break;
					case 'f':
						index++;
						char key = s.charAt(index);
						index++;
						c = s.charAt(index);
						if (c=='a') {
							index++;
							char key2 = s.charAt(index);
							index++;
							c = s.charAt(index);
							if (c=='k') {
								try {
									StringBuffer x$ = new StringBuffer();
									StringBuffer x2$ = new StringBuffer();
									boolean secondVal = false;
									// Digits before 'd' give the first length and digits after it
									// the second; the loop reads until 'L', so a missing 'L' ends
									// with an exception that the catch swallows, leaving index
									// wherever the read stopped.
									while (c!='L') {
										index++;
										c = s.charAt(index);
										if (c>='0' && c<='9') {
											if (secondVal) x2$.append(c);
											else x$.append(c);
										} else if (c=='d') {
											secondVal = true;
										}
									}
									// An empty length string makes parseInt throw, so a definition
									// without both lengths is dropped.
									int keyNo = Integer.parseInt(x$.toString().trim());
									int keyNo2 = Integer.parseInt(x2$.toString().trim());
									StringBuffer value = new StringBuffer();
									StringBuffer value2 = new StringBuffer();
									for (int _index=0; _index<keyNo; _index++) {
										index++;
										c = s.charAt(index);
										value.append(c);
									}
									for (int _index=0; _index<keyNo2; _index++) {
										index++;
										c = s.charAt(index);
										value2.append(c);
									}
									setFunctionKey(key,key2,value.toString(),value2.toString());
								} catch (Exception e2) {
									// Ignored
								}
							}
						}
						break;
					case 'd' :
						// Display enhancement code, optionally preceded by 's' for secure
						index++;
						c = s.charAt(index);
						boolean secure = false;
						// FIELD is tested on the raw code character before any 's' prefix is
						// consumed, so only a code with bit 128 set marks the enhancement as a
						// field.
						boolean field = (c & FIELD) != 0;
						if (c=='s') {
							secure = true;
							index++;
							c = s.charAt(index);
						}
						// 'S' clears the display enhancement but still marks it secure, so enh
						// ends up as SECURE alone.
						if (c=='S') {
							secure = true;
							enh = 0;
						} else {
							enh = c;
						}
						// END_ENH is placed at the cursor only when left of the right margin, as
						// with the line-ending controls above.
						if (enh == END_ENH) {
							// Place an end of field marker at the current location
							int saveX = x;
							int saveY = y;
							if (x < rightMargin) {
								validateCursor();
								enhancement[y][x] = enh;
							}
							x = saveX;
							y = saveY;
						}
						// FIELD and SECURE are added after the END_ENH marker is written, so the
						// marker cell itself never carries them.
						if (field) enh|=FIELD;
						if (secure) enh|=SECURE;
						break;
					case 'k' :
						index++;
						c = s.charAt(index);
						// Only '1' turns a flag on; any other character, including '0', turns it
						// off.
						boolean toggle = c=='1';
						index++;
						c = s.charAt(index);
						switch (c) {
						case 'A' : 
							flagAutoLF=toggle;
							break;
						case 'B' : 
							flagBlock=toggle;
							break;
						case 'C' : 
							flagCapsLock=toggle;
							break;
						case 'D' :
							flagBell = toggle; 
							break;
						case 'I' : 
							flagASCII8Bits=toggle;
							break;
						case 'L' : 
							flagLocalEcho=toggle;
							break;
						case 'M' : 
							flagModifyAll=toggle;
							break;
						case 'P' : 
							flagCapsMode=toggle;
							break;
						case 'Q' :
							flagClick = toggle; 
							break;
						case 'R' : 
							flagRemote=toggle;
							break;
						default :
							StringBuffer sb = new StringBuffer();
							// Unlisted codes are read as a digit string followed by a letter; X, Y
							// and Z set numeric settings and other letters are ignored.
							while (c>='0' && c<='9') {
								sb.append(c);
								index++;
								c = s.charAt(index);
							}
							if (c=='X') { // Set DECIMAL_EUROPEAN
								// Only the exact string "1" enables European decimals; surrounding
								// spaces are not trimmed here.
								flagDecimalEuropean=sb.toString().equals("1");
							} else if (c=='Y') { // Set IMPLIED_DECIMALS
								try {
									impliedDecimals = Integer.parseInt(sb.toString().trim());
								} catch (Exception e) {
									// Ignored
								}
							} else if (c=='Z') { // Set TRANSMIT_ALL_UNPROTECTED_FIELDS
								// Note the inversion: a value of "0" turns
								// transmit-all-unprotected-fields on.
								flagTransmitAllUnprotectedFields=sb.toString().trim().equals("0");
							}
							break;
						}
						break;
					case 'q' :
						index++;
						c = s.charAt(index);
						if (c>='4' && c<='7') {
							// Skip the parameters up to the terminating letter
							while (c<'A' || c>'Z') {
								index++;
								c = s.charAt(index);
							}
							break;
						}
						if (c=='8') {
							index++;
							c = s.charAt(index);
							if (c=='t') {
								index++;
								c = s.charAt(index);
								if (c=='e') {
									index++;
									c = s.charAt(index);
									if (c=='0') {
										index++;
										c = s.charAt(index);
										if (c=='{') {
											index++;
											c = s.charAt(index);
											toggle=c=='1';
											index++;
											c = s.charAt(index);
											switch (c) {
											case 'D' :    // Set Bell
												flagBell = toggle;
												break;
											case 'J' :    // Set Auto Frame Rate
												flagFrameRate = toggle;
												break;
											case 'Q' :    // Set Auto Click
												flagClick = toggle;
												break;
											default :
												while (c>='0' && c<='9') {
													index++;
													c = s.charAt(index);
												}
												break;
											}
										}
									} else if (c=='1') {
										index++;
										c = s.charAt(index);
										if (c=='{') {
											index++;
											c = s.charAt(index);
											toggle = c=='1';
											index++;
											c = s.charAt(index);
											switch (c) {
											// c is the letter 'L' at this point, so flagLanguage
											// is set to 'L' - '0', i.e. 28, not a parsed digit.
											case 'L' : flagLanguage = c - '0'; break;	// Set Language
											case 'R' : flagReturnIsEnter = toggle; break;	// Return is Enter
											case 'T' : flagTabIsSpaces = toggle; break;	// Set Tab Is Spaces
											// Same as above: c is 'U', giving 37.
											case 'U' : flagDatacommPrinter = c - '0'; break;	// Set datacomm/printer port
											default :
												while (c>='0' && c<='9') {
													index++;
													c = s.charAt(index);
												}
												break;
											}
										}
									}
								}
							}
						} else {
							toggle=c=='1';
							// Consume the remaining parameter characters
							while (c=='t' || (c>='0' && c<='9')) {
								index++;
								c = s.charAt(index);
							}
							if (c=='L') {
								configurationLocked=toggle;
							}
						}
						break;
					case 's' :
						index++;
						c = s.charAt(index);
						toggle = c == '1';
						index ++;
						c = s.charAt(index);
						switch (c) {
						case 'A' : flagXmitFunctn = toggle; break;
						case 'B' : flagSPOW = toggle; break;
						case 'C' : flagInhEolWrp = toggle; break;
						case 'D' : flagLinePage = toggle; break;
						case 'G' : flagInhHndShk = toggle; break;
						case 'H' : flagInhDC2 = toggle; break;
						case 'J' : flagAutoTerm = toggle; break;
						case 'K' : flagClearTerm = toggle; break;
						case 'L' : flagInhSlfTst = toggle; break;
						case 'N' : flagEscXfer = toggle; break;
						case 'W' : flagInhDcTst = toggle; break;
						}
						break;
					case 'w' :
						// Everything up to and including the first 'F' is skipped; a missing 'F'
						// ends in StringIndexOutOfBoundsException.
						do {
							index++;
							c = s.charAt(index);
						} while (c!='F');
						break;
					default : 
						break;
					}
					break;
				case '~' : secondaryTerminalStatusRequest(); break;
				case '^' : primaryTerminalStatusRequest(); break;
				case '_' : writeNonDisplayingTerminator(); break;
				case '{' : startTransmitOnlyField(); break;
				case '}' : eraseNonDisplayingTerminator(); break;
				case '`' : senseCursorPositionRelative(); break;
				case 'a' : senseCursorPositionAbsolute(); break;
				case 'p' : functionKey1(); break;
				case 'q' : functionKey2(); break;
				case 'r' : functionKey3(); break;
				case 's' : functionKey4(); break;
				case 't' : functionKey5(); break;
				case 'u' : functionKey6(); break;
				case 'v' : functionKey7(); break;
				case 'w' : functionKey8(); break;
				case '@' : delayOneSecond(); break;
				case 'c' : lockKeyboard(); break;
				case 'b' : unlockKeyboard(); break;
				case 'x' : initiateDatacommSelfTest(); break;
				case 'z' : initiateTerminalSelfTest(); break;
				case 'd' : 
					transmitBlockOfTextToComputer();
					break;
				case 'f' : 
					modemDisconnect();
					break;
				case 'j' : beginUserKeyDefinitionMode(); break;
				case 'k' : endUserKeyDefinitionMode(); break;
				case 'l' : beginMemoryLockMode(); break;
				case 'm' : endMemoryLockMode(); break;
				default :
					break;
				}
			}
			index++;
		}
	}
	
	/**
	 * Writes a character to the buffer at the current location of the cursor
	 * with the current enhancement, then advances and validates the cursor.
	 * 
	 * @param _c The character to write.
	 */
	private void rawWrite(char _c) {
		// Validating before the write keeps the index inside the arrays even if a control left the
		// cursor out of range; validating after the increment wraps to the left margin on the next
		// row past the right margin.
		validateCursor();
		screen[y][x]=_c;
		enhancement[y][x]=enh;
		x++;
		validateCursor();
	}
	
	/**
	 * Shortcut for rawWrite(char) to place each character of the String into
	 * the buffer at the current cursor location.
	 * 
	 * @param s The string to insert into the buffer at the current cursor location.
	 */
	private void rawWrite(String s) {
		for (int i=0; i<s.length(); i++) {
			rawWrite(s.charAt(i));
		}
	}
	
	/**
	 * Ensures the cursor location is at or to the right of the left margin,
	 * to the right or at the right margin, on or after line zero, and
	 * within the rows and columns of the screen.
	 */
	private void validateCursor() {
		if (x<leftMargin) x=leftMargin;
		// Crossing the right margin wraps to the next line and clears the alternate character set,
		// like a line feed.
		if (x>rightMargin) {
			x=leftMargin;
			y++;
			implicitNewline();
		}
		if (y<0) {
			y=0;
		}
		// Output past the last row is not scrolled; the cursor stays on the last row and
		// overwrites it.
		if (y>=screen.length) {
			y=screen.length-1;
		}
		if (x>=tabstop.length) {
			x=tabstop.length-1;
		}
		if (x<0) {
			x=0;
		}
	}
	
	/**
	 * Returns whether the given column and row lie within the screen.
	 */
	private boolean onScreen(int col, int row) {
		return row>=0 && row<screen.length && col>=0 && col<screen[row].length;
	}
	
	/**
	 * Sets the tab stop at the current cursor position.
	 */
	private void setTab() {
		if (x>=0 && x<tabstop.length) tabstop[x]=true;
	}
	
	/**
	 * Clears the tab stop at the current cursor position.
	 */
	private void clearTab() {
		if (x>=0 && x<tabstop.length) tabstop[x]=false;
	}
	
	/**
	 * Clears all tab stops.
	 */
	private void clearAllTabs() {
		for (int t=0; t<tabstop.length; t++) tabstop[t]=false;
	}
	
	/**
	 * Sets the left margin to the current cursor position.
	 */
	private void setLeftMargin() {
		leftMargin=x;
	}
	
	/**
	 * Sets the right margin to the current cursor position.
	 */
	private void setRightMargin() {
		rightMargin=x;
	}
	
	/**  V-Plus Control Code ESC @ */
	private void delayOneSecond() { }
	
	/**  V-Plus Control Code ESC A */
	private void cursorUp() {
		y--;
		validateCursor();
	}
	
	/**  V-Plus Control Code ESC B */
	private void cursorDown() {
		y++;
		validateCursor();
	}
	
	/**  V-Plus Control Code ESC D -- Cursor Left */
	private void cursorLeft() {
		x--;
		validateCursor();
	}
	
	/**  V-Plus Control Code ESC C -- Cursor Right */
	private void cursorRight() {
		x++;
		validateCursor();
	}

	/** 
	 * Advances the cursor to the next tab stop.
	 */
	private void horizontalTab() {
		// When no stop lies after x, x is left unchanged.
		for (int xtab = Math.max(x+1,0); xtab<tabstop.length; xtab++) {
			if (tabstop[xtab]) {
				x=xtab;
				break;
			}
		}
		// A tab landing at or past the right margin wraps to the left margin on the next line.
		if (x>=rightMargin) {
			x=leftMargin;
			y++;
			implicitNewline();
		}
		validateCursor();
	}
	
	/**  V-Plus Control Code ESC p */
	private void functionKey1() { }
	
	/**  V-Plus Control Code ESC q */
	private void functionKey2() { }

	/**  V-Plus Control Code ESC r */
	private void functionKey3() { }
	
	/**  V-Plus Control Code ESC s */
	private void functionKey4() { }
	
	/**  V-Plus Control Code ESC t */
	private void functionKey5() { }
	
	/**  V-Plus Control Code ESC u */
	private void functionKey6() { }
	
	/**  V-Plus Control Code ESC v */
	private void functionKey7() { }
	
	/**  V-Plus Control Code ESC w */
	private void functionKey8() { }	
	
	/** V-Plus Control Code ESC G -- Moves the cursor to the left margin. */
	private void moveCursorToLeftMargin() {
		x=leftMargin;
	}
	
	/**  V-Plus Control Code ESC x */
	private void initiateDatacommSelfTest() { }
	
	/**  V-Plus Control Code ESC z */
	private void initiateTerminalSelfTest() { }
	
	/**  V-Plus Control Code ESC b */
	private void unlockKeyboard() { }
	
	/**  V-Plus Control Code ESC c */
	private void lockKeyboard() { }
	
	/**  V-Plus Control Code ESC 0 */
	private void copyMemToDest() { }
	
	/**  V-Plus Control Code ESC 6 */
	private void defineAlphabeticOnlyField() { }
	
	/**  V-Plus Control Code ESC 7 */
	private void defineNumericOnlyField() { }
	
	/**  V-Plus Control Code ESC 8 */
	private void defineUnrestrictedField() { }
	
	/**  V-Plus Control Code ESC 9 */
	private void clearAllMargins() {
		leftMargin=0;
		// Resets to 79 whatever width parse was given, so on a narrower screen validateCursor's
		// column clamp takes over.
		rightMargin=79;
	}
	
	/**  V-Plus Control Code ESC E */
	private void hardReset() { }
	
	/**  V-Plus Control Code ESC g, soft reset */
	private void softReset() { }
	
	/**  V-Plus Control Code ESC F */
	private void cursorHomeDown() { }
	
	/**  V-Plus Control Code ESC H */
	private void cursorHomeUp() { }
	
	/**  V-Plus Control Code ESC J */
	private void clearDisplayFromCursorToEndOfMemory() { }
	
	/**  V-Plus Control Code ESC K */
	private void clearLineFromCursorToEndOfLine() { }
	
	/**  V-Plus Control Code ESC L */
	private void insertLine() { }
	
	/**  V-Plus Control Code ESC M */
	private void deleteLine() { }
	
	/**  V-Plus Control Code ESC P */
	private void deleteCharacter() { }
	
	/**  V-Plus Control Code ESC Q */
	private void startInsertCharacterMode() { }
	
	/**  V-Plus Control Code ESC R */
	private void endInsertCharacterMode() { }
	
	/**  V-Plus Control Code ESC S */
	private void rollUp() { }
	
	/**  V-Plus Control Code ESC T */
	private void rollDown() { }
	
	/**  V-Plus Control Code ESC U */
	private void nextPage() { }
	
	/**  V-Plus Control Code ESC V */
	private void previousPage() { }
	
	/**  V-Plus Control Code ESC W */
	private void formatModeOn() { }
	
	/**  V-Plus Control Code ESC X */
	private void formatModeOff() { }
	
	/**  V-Plus Control Code ESC Y */
	private void displayFunctionsModeOn() { }
	
	/**  V-Plus Control Code ESC Z */
	private void displayFunctionsModeOff() { }
	
	/**  V-Plus Control Code ESC [ */
	private void startUnprotectedField() {
		this.unprotectedX = x;
		this.unprotectedY = y;

		// The field start is recorded; the cells are only marked FIELD when ESC ] arrives.
		enh|=FIELD;
	}
	
	/**  V-Plus Control Code ESC ] */
	private void endUnprotectedField() {
		// Without a preceding ESC [ the start is -1, so no cells are marked but FIELD is still
		// cleared from enh.
		if (this.unprotectedX>=0 && this.unprotectedY>=0) {
			int lastX = Math.min(x, tabstop.length-1);
			int lastY = Math.min(y, screen.length-1);
			// The marked region is a rectangle from the start to the cursor, clamped to the
			// screen. Example: start (10,2), end (20,2) marks columns 10 to 20 on row 2. If the
			// cursor is left of or above the start, nothing is marked.
			for (int xx=this.unprotectedX; xx<=lastX; xx++) {
				for (int yy=this.unprotectedY; yy<=lastY; yy++) {
					enhancement[yy][xx] |= FIELD;
				}
			}
		}

		enh&=~FIELD;
		this.unprotectedX = -1;
		this.unprotectedY = -1;
	}
	
	/**  V-Plus Control Code ESC ^ */
	private void primaryTerminalStatusRequest() { }
	
	/**  V-Plus Control Code ESC _ */
	private void writeNonDisplayingTerminator() { }
	
	/**  V-Plus Control Code ESC ` */
	private void senseCursorPositionRelative() { }
	
	/**  V-Plus Control Code ESC a */
	private void senseCursorPositionAbsolute() { }
	
	/**  V-Plus Control Code ESC d */
	private void transmitBlockOfTextToComputer() { }
	
	/**  V-Plus Control Code ESC f -- Not implemented */
	private void modemDisconnect() { }
	
	/**  V-Plus Control Code ESC i -- Back tab */
	private void backtab() { }
	
	/**  V-Plus Control Code ESC j */
	private void beginUserKeyDefinitionMode() { }
	
	/**  V-Plus Control Code ESC k */
	private void endUserKeyDefinitionMode() { }
	
	/**  V-Plus Control Code ESC l */
	private void beginMemoryLockMode() { }
	
	/**  V-Plus Control Code ESC m */
	private void endMemoryLockMode() { }
	
	/**  V-Plus Control Code ESC { */
	private void startTransmitOnlyField() { }
	
	/**  V-Plus Control Code ESC } */
	private void eraseNonDisplayingTerminator() { }
	
	/**  V-Plus Control Code ESC ~ */
	private void secondaryTerminalStatusRequest() { }
	
	/**
	 * V-Plus Control Code ESC ) -- Selects the character set.
	 */
	private void setCharacterSet(int i) {
		this.characterSet = i;
	}
	
	/** Defines a user function key; not implemented. */
	private void setFunctionKey(char type, char code, String match, String replace) { }
}
