/*
 * Tracing helpers that turn strings, character cells and attribute masks into readable debug text,
 * plus hex dumps to standard output. _nc_trace_buf keeps a growable table of numbered text slots,
 * and each formatter fills a slot and returns its contents as a String. _tracechtype2 writes a
 * braced cell description: an ACS name from the terminal's acs_chars pairs or _tracechar's quoted
 * form, then the attribute text from _traceattr2 in a separate slot. _traceattr2 saves and
 * restores the shared _nc_tracing flag around its work.
 */
package com.welbenex.term.jcurses;

import java.util.Vector;

//tracing information and debug functions

class trace {
	public static final boolean debugMode = false;

	static boolean _nc_tracing = false;

	public static boolean IGNORE_COLOR_OFF = false;

	private static int BUFSIZ = 1024;

	/**
	 * Slot table indexed by buffer number, created on first use by _nc_trace_buf.
	 */
	private static Vector<struct_list> list = null;
	/**
	 * Count of slots initialised so far; _nc_trace_buf grows the table when a requested number
	 * reaches it.
	 */
	private static int have = 0;

	//trace _nc_visbuf2() function
	private static String _nc_visbuf2(int bufnum, String buf){
	  char c = 0;
	  boolean finished = false;
		int index = 0;

	  if (buf == null){
			return "(null)";
		}
	    // Four characters per input character cover the longest escape (a backslash plus up to
	    // three octal digits), and the extra five leave room for the two quotes and the closing
	    // zero character.
	    string vbuf=_nc_trace_buf(bufnum, (buf.length()*4)+5);
	    string tp=vbuf.assignTo();

			tp.setCharAt(0, '\"');
			// Each branch below writes its characters at tp's current position and then advances
			// tp past them, so the escapes are laid out one after another.
			tp.inc(); //tp++;
			if (vbuf.length()>0) vbuf.setCharAt(0, '\"'); else vbuf.append("\"");

c = 0;
index=0;
// Reads the first character before the loop; an empty input leaves finished true, so the result is
// just the two quotes.
if (buf.length()-index>0){
	c = buf.charAt(index);
	index++;
}
else finished = true;
while (!finished){
	      // Quotes inside the text are escaped so the output stays one well-formed quoted string.
	      if (c=='"'){
	        tp.setCharAt(0, '\\');
					tp.inc(); //tp++;
					tp.setCharAt(0,	'"');
					tp.inc(); //tp++;
	      }
	      else if (curses.is7bits(c) && (curses.isgraph(c) ||(c==' '))){
					tp.setCharAt(0, c);
					tp.inc(); //tp++;
	      } else if (c == '\n'){
	        tp.setCharAt(0,	'\\');
					tp.inc(); //tp++;
					tp.setCharAt(0,	'n');
					tp.inc(); //tp++;
	      } else if (c == '\r'){
	        tp.setCharAt(0,	'\\');
					tp.inc(); //tp++;
					tp.setCharAt(0,	'r');
					tp.inc(); //tp++;
	      } else if (c == '\b'){
	        tp.setCharAt(0,	'\\');
					tp.inc(); //tp++;
					tp.setCharAt(0,	'b');
					tp.inc(); //tp++;
	      } else if (c == '\033'){
	        tp.setCharAt(0,	'\\');
					tp.inc(); //tp++;
					tp.setCharAt(0,	'e');
					tp.inc(); //tp++;
	      } else if (curses.is7bits(c) && curses.iscntrl(c)){
	        tp.setCharAt(0,	'\\');
					tp.inc(); //tp++;
					tp.setCharAt(0,	'^');
					tp.inc(); //tp++;
					tp.setCharAt(0,	(char)('@'+c));
					tp.inc(); //tp++;
	      } else {
					// Anything else prints as an octal escape of its low byte; for example 0xE9
					// becomes \351.
					String os = Integer.toOctalString((int)c&0xff);
	        tp.replace(0, "\\"+os);
					tp.inc(1+os.length()); //tp+=1+strlen(os);
	      }
if (buf.length()-index>0){
	c = buf.charAt(index);
	index++;
}
else finished = true;
	    }
	    tp.setCharAt(0,	'"');
			tp.inc(); //tp++;
	    tp.setCharAt(0,	(char)0);
			tp.inc(); //tp++;
			return vbuf.toString();
	}

	//trace _nc_visbuf() function
	static String _nc_visbuf(String buf){
	  return _nc_visbuf2(0, buf);
	}

	//trace _nc_trace_buf() function
	static string _nc_trace_buf(int bufnum, int want){
		// A negative number discards the whole table and returns null instead of a slot.
		if (bufnum < 0){
			if (have != 0){
				list = null;
			}
			return null;
		}
		if ((bufnum + 1) > have){ //increase slots?
			int count;
			// The table doubles past the requested slot: asking for slot 3 on an empty table
			// creates 8 slots, with numbers 0 to 7.
			int need = (bufnum + 1) * 2;
			if (list == null){
				list = new Vector<struct_list>();
				for (count=0; count<need; count++) { list.addElement(new struct_list()); }
			}
			else{
				for (count=list.size(); count<need; count++) { list.addElement(new struct_list()); }
			}
			while (need > have)
				list.elementAt(have++).text = null;
		}
		if (list.elementAt(bufnum).text == null){ //initializing?
			list.elementAt(bufnum).size = want;
		} else { //increase size?
			// A slot's size only grows, so a later request with a smaller want keeps the larger
			// size.
			if (want > list.elementAt(bufnum).size){
				list.elementAt(bufnum).size = want;
			}
		}
		// Every call replaces the slot's text with a new object of the recorded size.
		list.elementAt(bufnum).text = new string(list.elementAt(bufnum).size);
		return list.elementAt(bufnum).text;
	}

	//hex dump buffer
	static void hexDump(byte[] buf, int offset, int length){
		System.out.println("\nTrace Hex Dump:");
		// The separator and line breaks depend on the absolute index i and not on the offset: "| "
		// goes before each even index and a line ends after each index whose remainder mod 16 is
		// 15.
		for (int i=offset; i<offset+length;i++){
			if (i%2==0)
				System.out.print("| ");
			if (i%16 != 15){
				System.out.print(Integer.toHexString(buf[i]&0xff) + " ");
			} else {
				System.out.println(""+ Integer.toHexString(buf[i]&0xff));
			}
		}
		System.out.println("");
	}

	//hex dump buffer & display message
	static void hexDump(String message, byte[] buf, int off, int len){
		System.out.println("\n"+message);
		hexDump(buf, off, len);
	}

	/**
	 * Describes one character cell as "{...}", using bufnum for its own slot and bufnum + 20 for
	 * the attribute part.
	 */
	static String _tracechtype2(int bufnum, int ch, caps Caps, color Color){
		String buf;
		String found = null;

		buf = _nc_trace_buf(bufnum, BUFSIZ).toString();
		if (buf.length()>1) buf="{"+buf.substring(1); else buf="{";

	  //alternate character set bit
	  if ((ch & 0x1000000)!=0){
			String[] sp_name = {
				"ACS_ULCORNER",
				"ACS_LLCORNER",
				"ACS_URCORNER",
				"ACS_LRCORNER",
				"ACS_LTEE",
				"ACS_RTEE",
				"ACS_BTEE",
				"ACS_TTEE",
				"ACS_HLINE",
				"ACS_VLINE",
				"ACS_PLUS",
				"ACS_S1",
				"ACS_S9",
				"ACS_DIAMOND",
				"ACS_CKBOARD",
				"ACS_DEGREE",
				"ACS_PLMINUS",
				"ACS_BULLET",
				"ACS_LARROW",
				"ACS_RARROW",
				"ACS_DARROW",
				"ACS_UARROW",
				"ACS_BOARD",
				"ACS_LANTERN",
				"ACS_BLOCK",
				"ACS_S3",
				"ACS_S7",
				"ACS_LEQUAL",
				"ACS_GEQUAL",
				"ACS_PI",
				"ACS_NEQUAL",
				"ACS_STERLING",
				null
			};

			int[] sp_val = {
				'l',
				'm',
				'k',
				'j',
				't',
				'u',
				'v',
				'w',
				'q',
				'x',
				'n',
				'o',
				's',
				'`',
				'a',
				'f',
				'g',
				'~',
				',',
				'+',
				'.',
				'-',
				'h',
				'i',
				'0',
				'p',
				'r',
				'y',
				'z',
				'{',
				'|',
				'}',
				0
			};

			String cp;

			cp = Caps.acs_chars;
			// acs_chars is read as pairs; the scan keeps the last pair whose second character
			// matches ch's text, and found holds the rest of the string from that pair on.
			for (int count = 0; count < (cp.length()-1); count += 2){
				if (curses.TextOf(cp.charAt(count+1))==curses.TextOf(ch)){
					found = cp.substring(count);
				}
			}
			if (found != null){
				ch = curses.TextOf(found.charAt(0));
				// sp_val and sp_name are paired by index, and the 0 at the end of sp_val stops the
				// search.
				for (int sp = 0; sp_val[sp]!=0; sp++){
					if (sp_val[sp] == ch){
						buf+=sp_name[sp];
						//clear the alternate character set bit
						ch &= ~0x1000000;
						break;
					}
				}
			}
		}
	  // Only cells with no matching ACS pair fall back to the plain character form.
	  if (found==null){
	    buf+=_tracechar(curses.TextOf(ch));
		}
	  if (curses.AttrOf(ch)!=0){
	    buf+=" | ";
	    buf+=_traceattr2(bufnum + 20, curses.AttrOf(ch), Color);
		}
		buf+="}";
		return buf;
	}

	static String _tracechtype(int ch, caps Caps, color Color) { return ""; }

	static String _tracechar(char ch){
		String crep = new String();

	  // Characters with the 0x80 bit set always take the quoted form; for example 'A' gives "'A' =
	  // 0x41".
	  if (!curses.isprint(ch) && (ch & 0x80) == 0) {
			crep = "0x"+Integer.toHexString((int)ch);
		} else {
			crep = "'";
			crep = crep + ch + "' = 0x"+Integer.toHexString((int)ch);
		}
		return crep;
	}

	//attribute bits, in the same order as names_name
	private static int names_val[] = {
		65536,
		131072,
		262144,
	  524288,
		1048576,
		2097152,
		16777216,
		4194304,
		8388608,
		65535,
		0,
		2113929216
	};

	/**
	 * Names paired by index with names_val; A_NORMAL's value of 0 never passes the bit test, so it
	 * is added separately after the loop.
	 */
	private static String names_name[] = {
		"A_STANDOUT",
		"A_UNDERLINE",
		"A_REVERSE",
		"A_BLINK",
		"A_DIM",
		"A_BOLD",
		"A_ALTCHARSET",
		"A_INVIS",
		"A_PROTECT",
		"A_CHARTEXT",
		"A_NORMAL",
		"A_COLOR"
	};

	private static String colors_name[] = {
			"COLOR_BLACK",
			"COLOR_RED",
			"COLOR_GREEN",
			"COLOR_YELLOW",
			"COLOR_BLUE",
			"COLOR_MAGENTA",
			"COLOR_CYAN",
			"COLOR_WHITE"
	};

	/**
	 * Indexes 0 to 7 map to colour names, and anything else, such as -1, reads "default".
	 */
	private static String COLOR_OF(int c) {
		return ((c >= 0 && c <= 7) ? colors_name[c] : "default");
	}

	private static String _traceattr2(int bufnum, int newmode, color Color){

		string buf = _nc_trace_buf(bufnum, BUFSIZ);
		string tmp = buf.assignTo();

		// Tracing is turned off while the attribute text is built and restored before returning.
		boolean save_nc_tracing = _nc_tracing;
	  _nc_tracing = false;
		tmp.replace(0, "{");
		tmp.inc(); //tmp++;
		for (int n = 0; n < names_name.length; n++){
			if ((newmode & names_val[n]) != 0){
	      // A "|" separator is written only when something already follows the opening brace.
	      if (buf.charAt(1) != 0) tmp.append("|");
				tmp.append(names_name[n]);
				tmp.inc(tmp.length()); //now point to last so we don't need to skip over the copy
	      if (names_val[n] == curses.A_COLOR){
					short pairnum = (short)curses.PAIR_NUMBER(newmode);
					integer fg = new integer();
					integer bg = new integer();

					// A pair_content result of 0 adds the pair's foreground and background names;
					// any other result shows the pair number alone.
					if (Color.pair_content(pairnum, fg, bg) == 0)
						tmp.replace(0, "{"+pairnum+" = {" + COLOR_OF(fg.value) + ", " + COLOR_OF(bg.value) + "}}");
					else
						tmp.replace(0, "{"+pairnum+"}");
	      }
	    }
		}
		if (curses.AttrOf((char)newmode)==0){
	    if (buf.charAt(1) != 0) tmp.append("|");
			tmp.append("A_NORMAL");
		}
		 _nc_tracing = save_nc_tracing;
		buf.append("}");
	  return buf.toString();
	}

	/**
	 * Returns an empty string whatever the mode; attribute text comes only from _traceattr2.
	 */
	static String _traceattr(int newmode, color Color){ return ""; }

	static String _tracemouse(int index){ return ""; }

	static String _trace_key(int ch){ return ""; }
}
