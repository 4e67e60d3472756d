/*
 * Loads a compiled terminal description from a binary database file, makes it the current
 * terminal, and drives terminal output and tty modes from it. setupterm resolves the terminal
 * name, grab_entry and _nc_read_entry search candidate directories, and _nc_read_file_entry
 * decodes the header, flag, number and string sections into the entry's Booleans, Numbers and
 * Strings arrays; a caps object built from this instance then exposes named capabilities. Output
 * goes through tparm, a stack machine that expands parameterized strings into a shared buffer, and
 * tputs, which emits characters through a callback and turns padding specs into delay_output
 * calls. Mode methods edit cur_term.Nttyb and push it to the tty, and vidputs emits only attribute
 * changes, so setupterm must run before them and most also need SP set.
 */
package com.welbenex.term.jcurses;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.StringTokenizer;

public class terminfo
{
    public static final boolean debugMode=false;

    /**
     * Stays null until setupterm builds it, so any method that reads Caps, such as vidputs,
     * _nc_keypad, _nc_get_screensize or tputs with a terminal set, fails before that.
     */
    public caps Caps = null;
    /**
     * Receives this instance at construction; vidputs sends colour changes through its
     * _nc_do_color.
     */
    color Color = new color(this);
    public String ttytype = null;
    public final int NAMESIZE = 256;

    /**
     * Upper bounds on how many flags, numbers and strings an entry stores; _nc_read_file_entry
     * reads and discards any extra items a file declares beyond these.
     */
    public final static int BOOLCOUNT = 37;
    public final static int NUMCOUNT = 33;
    public final static int STRCOUNT = 392;

    /**
     * Set by setupterm through set_curterm; its type holds the decoded capabilities, Filedes the
     * output tty, and Nttyb and Ottyb the two tty settings that reset_prog_mode and
     * reset_shell_mode apply.
     */
    public struct_term cur_term=null;  /* current tty */
    /**
     * Parallel name tables: index i of boolnames names Booleans[i], and likewise for numnames and
     * strnames; tigetflag, tigetnum and tigetstr find a capability by scanning them.
     */
    public final static String[] boolnames = caps.getBoolNames();
    public final static String[] boolcodes = caps.getBoolCodes();
    public final static String[] boolfnames = caps.getBoolFNames();
    public final static String[] numnames = caps.getNumNames();
    public final static String[] numcodes = caps.getNumCodes();
    public final static String[] numfnames = caps.getNumFNames();
    public final static String[] strnames = caps.getStrNames();
    public final static String[] strcodes = caps.getStrCodes();
    public final static String[] strfnames = caps.getStrFNames();
    /**
     * Becomes true once _nc_tic_dir receives a directory, from a caller or from TERMINFO; after
     * that a null argument to _nc_tic_dir no longer consults TERMINFO.
     */
    public boolean have_tic_directory = false;
    /**
     * Filled by _nc_get_screensize during setupterm, which writes into the value field of these
     * holders.
     */
    public integer LINES = new integer();
    public integer COLS = new integer();
    public integer TABSIZE = new integer();
    /**
     * While true, _nc_get_screensize lets the LINES and COLUMNS environment variables override the
     * capability sizes and writes the outcome back into Caps.
     */
    boolean _use_env = true;
    tty defaultFilePtr;
    /**
     * Static, so every constructor repoints both at its own new tty, and the change is seen by all
     * instances.
     */
    public static tty stdout;
    public static tty stdin;
    /**
     * Default output callback; tputs calls made without one use it, and my_outch is reset to it
     * after each tputs call.
     */
    tputs_nc_outch _nc_outch;
    /**
     * Key table from caps: each entry pairs a Strings index (offset) with a key code, and
     * init_keytry loads those into the key trie.
     */
    private struct_table[] table = caps.getNames();
    public struct_win_st stdscr = null;
    public struct_win_st curscr = null;
    public struct_win_st newscr = null;
    struct_screen SP = null;
    long _nc_outchars = 0;
    /**
     * Soft-label format: values below 3 are standard formats using one line and 8 labels of up to
     * 8 characters; a value n of 3 or more uses n-2 lines with 12 labels of up to 5 characters, so
     * 4 gives 2 lines.
     */
    int _nc_slk_format = 0;
    public int[] acs_map = new int[128];
    struct_screen _nc_screen_chain = null;
    /**
     * When set, _nc_add_to_try refuses to add any key sequence.
     */
    private boolean out_of_memory = false;

    void _nc_set_screen(struct_screen screen)
    {
	SP = screen;
    }

    boolean _nc_alloc_screen()
    {
	// Replaces any previous screen; new never yields null in Java, so this returns true or throws.
	SP = new struct_screen(this);
	return SP!=null?true:false;
    }

    /* test for one of the standard soft-label formats */
    public final boolean SLK_STDFMT()
    {
	return _nc_slk_format < 3;
    }

    /* get number of lines we use for display */
    public final int SLK_LINES()
    {
	return SLK_STDFMT() ? 1 : (_nc_slk_format - 2);
    }

    /* get number of soft labels */
    public final int MAX_SKEY()
    {
	return SLK_STDFMT() ? 8 : 12;
    }

    /* get maximum number of chars per label */
    public final int MAX_SKEY_LEN()
    {
	return SLK_STDFMT() ? 8 : 5;
    }

    /**
     * Prepares the environment, the default tty and the output callbacks but loads no terminal:
     * cur_term and Caps stay null until setupterm is called.
     */
    public terminfo()
    {
	util.setup_env();
	defaultFilePtr = new tty();
	stdout = defaultFilePtr;
	stdin = defaultFilePtr;
	_nc_outch = new tputs_nc_outch(this);
	my_outch = _nc_outch;
    }

    /**
     * Same preparation, then loads the terminal named by TERM for the given descriptor.
     */
    public terminfo(filePtr ptr)
    {
	util.setup_env();
	defaultFilePtr = new tty();
	stdout = defaultFilePtr;
	stdin = defaultFilePtr;
	_nc_outch = new tputs_nc_outch(this);
	my_outch = _nc_outch;
	setupterm(ptr);
    }

    public terminfo(String term, filePtr ptr)
    {
	util.setup_env();
	defaultFilePtr = new tty();
	stdout = defaultFilePtr;
	stdin = defaultFilePtr;
	_nc_outch = new tputs_nc_outch(this);
	my_outch = _nc_outch;
	setupterm(term, ptr);
    }

    /**
     * Loads the named terminal; errret is set to 1 once the entry has loaded, and failures surface
     * as RuntimeException rather than through errret.
     */
    public terminfo(String term, filePtr ptr, integer errret)
    {
	util.setup_env();
	defaultFilePtr = new tty();
	stdout = defaultFilePtr;
	stdin = defaultFilePtr;
	_nc_outch = new tputs_nc_outch(this);
	my_outch = _nc_outch;
	setupterm(term, ptr, errret);
    }

    public int GET_TTY(tty fd, struct_termios arg)
    {
        return termios.tcgetattr(fd,arg);
    }

    public int SET_TTY(tty fd, struct_termios arg)
    {
        return termios.tcsetattr(fd, 2, arg);
    }

    /**
     * Only tty instances count as terminals; setupterm replaces anything else with a tty over
     * System.err.
     */
    public boolean isatty(filePtr fd)
    {
        if (fd instanceof tty)
            return true;
        else
            return false;
    }

    /**
     * Returns 0 only when a current terminal exists and SET_TTY reports 0; otherwise -1.
     */
    public int _nc_set_curterm(struct_termios tty)
    {
	if ( cur_term != null)
	    return SET_TTY(cur_term.Filedes,tty)==0?0:-1;
	return -1;
    }

    public int _nc_get_curterm(struct_termios tty)
    {
	if (cur_term != null)
	    return GET_TTY(cur_term.Filedes,tty)==0?0:-1;
	return -1;
    }

    /**
     * Swaps in termp, null included, without touching the old entry, and returns the old one so
     * the caller can restore it later.
     */
    public struct_term set_curterm(struct_term termp)
    {
	struct_term oldterm = cur_term;
	cur_term=termp;
	return oldterm;
    }

    /**
     * Returns 0 after clearing the entry's name list, or -1 for null.
     */
    public int del_curterm(struct_term termp)
    {
	if (termp != null)
	{
	    termp.type.term_names=null;
	    termp=null;
	    return(0);
	}
	return(-1);
    }

    /**
     * Picks the directory in this order: an explicit path, remembered through have_tic_directory;
     * otherwise TERMINFO from the environment if no directory was given before, by recursing once
     * with it; otherwise tic.TERMINFO. Once the flag is set, a null argument returns tic.TERMINFO.
     */
    public String _nc_tic_dir(String path)
    {
	String my_path = tic.TERMINFO;
	if (path != null)
	{
	    my_path = path;
	    have_tic_directory = true;
	}
	else if (!have_tic_directory && (path = util.getenv("TERMINFO")) != null)
	    return _nc_tic_dir(path);
	return my_path;
    }

    /**
     * Builds the relative name as first letter, separator and name, with names longer than
     * tic.MAX_ALIAS cut to that length, so xterm becomes x/xterm. Directories are tried in order:
     * the remembered one, TERMINFO, HOME/.terminfo, then each TERMINFO_DIRS entry, or tic.TERMINFO
     * when TERMINFO_DIRS is unset; the first that yields 1 wins, and filename receives the path
     * built for each attempt. Returns 1 if found, else 0.
     */
    public int _nc_read_entry(String tn, StringBuffer filename, struct_termtype tp)
    {
	String fname=null;
	String dir=null;
	if (tn.length() > tic.MAX_ALIAS)
	{
	    fname = tn.substring(0,1)
		+ File.separator
		+ tn.substring(0,tic.MAX_ALIAS);
	} else
	    fname = tn.substring(0,1)
		+ File.separator
		+ tn;
	if (have_tic_directory == true && _nc_read_tic_entry(filename, _nc_tic_dir(null), fname,tp) == 1)
	    return 1;
	if ((dir = util.getenv("TERMINFO")) != null)
	{
	    if (_nc_read_tic_entry(filename, _nc_tic_dir(dir), fname, tp) == 1)
		return 1;
	}

	if ((dir = util.getenv("HOME")) != null)
	{
	    String chk = null;
	    chk = dir+File.separator+".terminfo";
	    if (_nc_read_tic_entry(filename, chk, fname, tp) == 1)
		return 1;
	}

	String dirlist = null;
	StringTokenizer dirparse = null;
	String dirtok = null;
	if ((dir = util.getenv("TERMINFO_DIRS")) != null)
	{
	    dirlist = new String(dir);
	    dirtok = null;
	    // A ':' is appended and delimiters come back as tokens, so each field is followed by a ':'
	    // token and an empty field appears as a lone ':'. For "a::b" the tokens are a, :, :, b, :
	    // and the loop visits a, an empty field and b, consuming the ':' after each named field.
	    dirparse = new StringTokenizer(dirlist+":",":",true);
	    do
	    {
		if (dirparse.hasMoreTokens())
		    dirtok = dirparse.nextToken();
		else
		    dirtok = dirlist;
		// Every field ends with ':', so a lone ':' token is an empty field.
		if (dirtok.equals(":"))
		    dirtok = "";
		else if (dirparse.hasMoreTokens())
		    dirparse.nextToken();
		// An empty field stands for the default directory tic.TERMINFO.
		if (dirtok == null || dirtok.length() == 0 || dirtok.charAt(0)=='\0')
		    dirtok = tic.TERMINFO;
		if (_nc_read_tic_entry(filename, dirtok, fname, tp) == 1)
		    return 1;
	    } while (dirparse.hasMoreTokens());
	    dirlist = null;
	    dirparse = null;
	    // When TERMINFO_DIRS is set, the default directory is searched only through empty fields
	    // in it, not after the list.
	    return 0;
	}
	return _nc_read_tic_entry(filename, tic.TERMINFO, fname, tp);
    }

    public int _nc_read_tic_entry(StringBuffer buf, String tic_dir, String fname, struct_termtype tp)
    {
	// Directories too long to fit a 255-character path with room for an alias-length name plus six
	// characters are skipped with 0.
	if (tic_dir.length() > 255 - tic.MAX_ALIAS - 6)
	    return(0);
	buf.setLength(0);
	buf.append(tic_dir+File.separator+fname);
	return _nc_read_file_entry(buf.toString(), tp);
    }

    /**
     * Numbers in the file are 16-bit little-endian; bytes 0377 0377 encode -1, marking an absent
     * capability.
     */
    private boolean IS_NEG1(byte p1, byte p2)
    {
	return(((p1)&0xff)==0377 && ((p2)&0xff)==0377);
    }

    /**
     * Bytes 0376 0377 encode -2, marking a cancelled capability.
     */
    private boolean IS_NEG2(byte p1, byte p2)
    {
	return(((p1)&0xff)==0376 && ((p2)&0xff)==0377);
    }

    /**
     * Combines two bytes little-endian: 0x10, 0x01 gives 16 + 256 = 272; results range 0 to 65535,
     * so negative markers only show up through the two checks above.
     */
    private int LOW_MSB(byte p1, byte p2)
    {
	return ((p1)&0xff) + 256*((p2)&0xff);
    }

    /**
     * Returns 1 with ptr filled, or 0 if the file cannot be opened, the magic number differs, the
     * offset table is too large or short, or a read throws; each failure after opening closes the
     * file first. Sections are read strictly in file order: header, names, flags, optional pad
     * byte, numbers, string offsets, string table.
     */
    public int _nc_read_file_entry(String filename, struct_termtype ptr)
    {
	int buflen = tic.MAX_ENTRY_SIZE;
	int capcount, i;
	int  h_off;
	int nct = 0;
	RandomAccessFile fp;
	try
	{
	    fp = new RandomAccessFile(filename, "r");
	}
	catch(Exception e)
	{
	    return 0;
	}

	byte [] tmpArray = new byte[buflen];
	byte [] readArray;

	try
	{
	    // The 12-byte header holds six 16-bit values: magic number, names length, flag count,
	    // number count, string count and string table size.
	    fp.read(tmpArray,0,12);
	}
	catch (Exception e)
	{
	    try
	    {
		fp.close();
	    } catch (Exception err)
	    {
	    }
	    return 0;
	}

	if (LOW_MSB(tmpArray[0],tmpArray[1]) != tic.MAGIC)
	{
	    try
	    {
		fp.close();
	    } catch (Exception err)
	    {
	    }
	    return 0;
	}

	int namelen = LOW_MSB(tmpArray[2],tmpArray[3]);
	int boolmax = LOW_MSB(tmpArray[4],tmpArray[5]);
	int nummax = LOW_MSB(tmpArray[6],tmpArray[7]);
	int strmax = LOW_MSB(tmpArray[8],tmpArray[9]);
	int internstrsize = LOW_MSB(tmpArray[10],tmpArray[11]);
	try
	{
	    // At most tic.MAX_NAME_SIZE name bytes are kept; any remainder is read into a throwaway
	    // array below so the flag section starts at the right offset.
	    fp.read(tmpArray,0,namelen>tic.MAX_NAME_SIZE?tic.MAX_NAME_SIZE:namelen);
	}
	catch(Exception e)
	{
	    try
	    {
		fp.close();
	    } catch (Exception err)
	    {
	    }
	    return 0;
	}
	// term_names spans the whole buffer, so it can carry bytes past the name; setupterm cuts
	// ttytype at the first NUL.
	tmpArray[tic.MAX_NAME_SIZE]=(byte)0;
	ptr.term_names = new String(tmpArray);
	if (namelen > tic.MAX_NAME_SIZE)
	{
	    readArray = new byte[namelen-tic.MAX_NAME_SIZE];
	    try
	    {
		fp.read(readArray,0,readArray.length);
	    } catch (Exception e)
	    {
		try
		{
		    fp.close();
		} catch (Exception err)
		{
		}
		return 0;
	    }
	}

	// Flags are one byte each, nonzero meaning true; only the first BOOLCOUNT are stored, extra
	// ones are read and dropped, and flags the file lacks are set false.
	capcount = boolmax>BOOLCOUNT ? BOOLCOUNT:boolmax;
	readArray = new byte[capcount];
	try
	{
	    fp.read(readArray,0,readArray.length);
	} catch (Exception e)
	{
	    try
	    {
		fp.close();
	    } catch (Exception err)
	    {
	    }
	    return 0;
	}
	for(i=0; i<readArray.length; i++)
	    ptr.Booleans[i] = (readArray[i] != (byte)0) ? true : false;
	if (boolmax > BOOLCOUNT)
	{
	    readArray = new byte[boolmax-BOOLCOUNT];
	    try
	    {
		fp.read(readArray,0,readArray.length);
	    } catch (Exception e)
	    {
		try
		{
		    fp.close();
		} catch (Exception err)
		{
		}
		return 0;
	    }
	} else
	    for( i=boolmax; i<BOOLCOUNT; i++)
		ptr.Booleans[i] = false;


// make sure next read will be on a 2byte boundary
	if (((namelen+boolmax)%2) != 0)
	{
	    try
	    {
		// Example: a 41-byte name plus 36 flags makes 77 bytes after the header, so one pad byte
		// is read here.
		fp.read(tmpArray,0,1);
	    } catch (Exception e)
	    {
		try
		{
		    fp.close();
		} catch (Exception err)
		{
		}
		return 0;
	    }
	}

	// Each number takes two bytes; -1 and -2 map to tic.ABSENT_NUMERIC and tic.CANCELLED_NUMERIC,
	// and other values are stored as short; numbers the file lacks are set absent.
	nct = nummax>NUMCOUNT?NUMCOUNT:nummax;
	try
	{
	    fp.read(tmpArray,0,nct*2);
	} catch (Exception e)
	{
	    try
	    {
		fp.close();
	    } catch (Exception err)
	    {
	    }
	    return 0;
	}
	for (i=0; i<nct; i++)
	{
	    if (IS_NEG1(tmpArray[2*i],tmpArray[2*i+1]))
		ptr.Numbers[i] = tic.ABSENT_NUMERIC;
	    else if (IS_NEG2(tmpArray[2*i],tmpArray[2*i+1]))
		ptr.Numbers[i] = tic.CANCELLED_NUMERIC;
	    else
		ptr.Numbers[i] = (short)(LOW_MSB(tmpArray[2*i],tmpArray[2*i+1]));
	}

	if (nummax > NUMCOUNT)
	{
	    readArray = new byte[2*(nummax-NUMCOUNT)];
	    try
	    {
		fp.read(readArray,0,readArray.length);
	    } catch (Exception e)
	    {
		try
		{
		    fp.close();
		} catch (Exception err)
		{
		}
		return 0;
	    }
	}
	else
	    for(i=nummax; i<NUMCOUNT; i++)
		ptr.Numbers[i] = tic.ABSENT_NUMERIC;

	// Per-capability offset into the string table, or an absent or cancelled marker.
	int[] ao = new int[STRCOUNT];

	// Read strings
	if (strmax != 0)
	{
	    // The offsets must fit in tmpArray, which is where they are read.
	    if (strmax*2 >= tic.MAX_ENTRY_SIZE)
	    {
		try
		{
		    fp.close();
		} catch (Exception err)
		{
		}
		return 0;
	    }
	    h_off = 0;
	    try
	    {
		// h_off receives the byte count actually read, and a short read rejects the entry. All
		// strmax offsets are consumed so the file position reaches the string table, but only the
		// first STRCOUNT are decoded.
		h_off=fp.read(tmpArray,h_off,strmax*2);
	    } catch (Exception e)
	    {
		try
		{
		    fp.close();
		} catch (Exception err)
		{
		}
		return 0;
	    }
	    if (h_off < strmax*2)
	    {
		try
		{
		    fp.close();
		} catch (Exception err)
		{
		}
		return 0;
	    }
	    for (i=0; i<h_off/2&&i<STRCOUNT; i++)
	    {
		if (IS_NEG1(tmpArray[2*i],tmpArray[2*i+1]))
		    ao[i] = tic.ABSENT_STRING_NUM;
		else if (IS_NEG2(tmpArray[2*i],tmpArray[2*i+1]))
		    ao[i] = tic.CANCELLED_STRING_NUM;
		else
		{
		    ao[i] = LOW_MSB(tmpArray[2*i],tmpArray[2*i+1]);
		}
	    }
	}
	// Positions the file does not provide are marked absent.
	if (strmax < STRCOUNT)
	    for (i=strmax; i<STRCOUNT; i++)
		ao[i] = tic.ABSENT_STRING_NUM;

	// With a zero-size table the Strings array is left as it was.
	if (internstrsize != 0)
	{
	    readArray = new byte[internstrsize];
	    try
	    {
		fp.read(readArray,0,readArray.length);
	    } catch (Exception e)
	    {
		try
		{
		    fp.close();
		} catch (Exception err)
		{
		}
		return 0;
	    }
	    // The appended NUL ends the last string; each capability runs from its offset to the next
	    // NUL, so table "ab\0cd\0" with offset 3 yields "cd". Offsets below zero or past the table
	    // give null.
	    String strtab = new String(readArray)+"\0";
	    for (i=0; i<STRCOUNT; i++)
		if (ao[i] < 0 || ao[i] >= strtab.length())
		    ptr.Strings[i] = null;
		else
		{
		    try
		    {
			String tmpstr = strtab.substring(ao[i]);
			int strend = tmpstr.indexOf((int)0);
			if (strend >= 0)
			    ptr.Strings[i] = (tmpstr.substring(0,strend));
			else
			    ptr.Strings[i] = tmpstr;
		    } catch (Exception e)
		    {
			try
			{
			    ptr.Strings[i] = strtab.substring(ao[i]);
			} catch (Exception err)
			{
			    ptr.Strings[i] = null;
			}
		    }
		}
	}
	try
	{
	    fp.close();
	} catch (Exception err)
	{
	}
	return(1);
    }

    /**
     * Returns the text before the first '|', so "vt100|vt100-am|dec vt100" gives "vt100".
     */
    public String _nc_first_name(String names)
    {
	String first_name = new String(names);
	first_name = first_name.substring(0,first_name.indexOf((int)'|'));
	return first_name;
    }

    /**
     * Splits namelst at any character of delim and reports whether one part equals name; comparing
     * first characters skips most parts before the full string test. A null list gives false.
     */
    public boolean _nc_name_match(String namelst, String name, String delim)
    {
	StringTokenizer tmp;
	String namecopy = null;
	if (namelst == null)
	    return false;
	namecopy = new String(namelst);
	tmp = new StringTokenizer(namecopy,delim);
	if (tmp.hasMoreTokens())
	{
	    do
	    {
		namecopy = tmp.nextToken();
		if (namecopy.charAt(0) == name.charAt(0))
		    if (namecopy.equals(name))
			return true;
	    }
	    while (tmp.hasMoreTokens());
	}
	return false;
    }

    /**
     * Provides no built-in entries, so a name missing from every directory makes setupterm throw.
     */
    public struct_termtype _nc_fallback(String term)
    {
	return null;
    }

    /**
     * Recomputes the size from environment and capabilities and passes it to the screen, if one
     * exists.
     */
    void _nc_update_screensize()
    {
	integer my_lines=new integer();
	integer my_cols=new integer();
	_nc_get_screensize(my_lines,my_cols);
	if (SP != null)
	    SP._resize(my_lines, my_cols);
    }

    /**
     * Trie nodes hold 0 where the key sequence had 0200, so a stored 0 matches only an input of
     * 0200; any other stored character must match exactly.
     */
    public boolean CMP_TRY(char sh, char ch)
    {
	return sh!=(char)0?sh==ch:ch==(char)0200;
    }

    /**
     * Adds str to a trie where child continues a sequence and sibling lists alternatives at the
     * same position, and marks its last node with code. It follows the longest stored prefix, adds
     * one sibling where the paths part, then a chain of children for the rest. Example: with ESC [
     * A stored, adding ESC [ B matches ESC and [, finds no B among A's siblings, appends B as a
     * sibling of A and sets its value. Returns the root, or null when nothing is added.
     */
    private struct_tries _nc_add_to_try(struct_tries tree, String str, short code)
    {
	struct_tries ptr;
	String ss = str;
	int i=0;
	// Empty strings, strings starting with NUL and code 0 add nothing; elsewhere a NUL ends the
	// sequence.
	if (ss == null || ss.length() == 0 || ss.charAt(0) == (char)0 || out_of_memory || code == 0)
	    return null;
	if (tree != null)
	{
	    ptr = tree;
	    for(;;)
	    {
		char ch = ss.charAt(i);
		while (!CMP_TRY(ptr.ch, ch))
		{
		    if (ptr.sibling != null)
			ptr=ptr.sibling;
		    else
			break;
		}
		if (CMP_TRY (ptr.ch, ch))
		{
		    // The whole sequence is already in the tree, so only its code is replaced.
		    if (++i < ss.length() && ss.charAt(i) != (char)0)
		    {
			// The stored path ends before the sequence does; the loop at the end appends the rest
			// below ptr.
			if (ptr.child != null)
			    ptr=ptr.child;
			else
			    break;
		    } else
		    {
			ptr.value = code;
			return tree;
		    }
		} else
		{
		    // No sibling matched: the current character becomes a new sibling, and the loop below
		    // appends the remaining characters as its children.
		    ptr.sibling = new struct_tries();
		    ptr = ptr.sibling;
		    ptr.ch = ss.charAt(i);
		    if (ptr.ch == (char)0200)
			ptr.ch = 0;
		    ++i;
		    ptr.value=0;
		    break;
		}
	    }
	}
	else
	{
	    tree = new struct_tries();
	    ptr = tree;
	    ptr.ch = ss.charAt(i);
	    if (ptr.ch == (char)0200)
		ptr.ch = 0;
	    i++;
	    ptr.value=0;
	}
	for( ;i < ss.length() && ss.charAt(i) != (char)0; i++)
	{
	    ptr.child = new struct_tries();
	    ptr = ptr.child;
	    ptr.ch = ss.charAt(i);
	    if (ptr.ch == (char)0200)
		ptr.ch = 0;
	    ptr.value=0;
	}
	ptr.value = code;
	return tree;
    }

    /**
     * Requires SP and cur_term; adds each key string whose table offset is below STRCOUNT, and
     * keeps the root only when an insertion returns one, so missing key strings leave the tree as
     * is.
     */
    public void init_keytry()
    {
	int i;
	int arraysize = table.length;
	for (i=0; i<arraysize; i++)
	    if (table[i].offset < STRCOUNT)
	    {
		struct_tries tries=_nc_add_to_try (SP._keytry,
						   cur_term.type.Strings[table[i].offset],
						   (short)table[i].code);
		if (tries != null)
		    SP._keytry = tries;
	    }
    }

/*  DEBUGGING  */
    private void vistree(struct_tries tree)
    {
	if (tree == null)
	    return;
	System.out.println("tree.ch="+(int)tree.ch);
	System.out.println("tree.value="+(int)tree.value);
	vistree(tree.child);
	vistree(tree.sibling);
    }

    /**
     * Sends the keypad on or off string if the terminal has one and flushes it; the first call
     * also builds the key trie, with _tried keeping that to once per screen. Needs Caps and SP.
     */
    int _nc_keypad(boolean flag)
    {
	if (flag && Caps.keypad_xmit != null)
	{
	    putp(Caps.keypad_xmit);
	    try
	    {
		SP._ofp.flush();
	    } catch (Exception e)
	    {
	    }
	} else if (!flag && Caps.keypad_local != null)
	{
	    putp(Caps.keypad_local);
	    try
	    {
		SP._ofp.flush();
	    } catch (Exception e)
	    {
	    }
	}
	if (SP._tried == 0)
	{
	    init_keytry();
	    SP._tried = 1;
	}
	return 0;
    }

    public int fixterm()
    {
	return reset_prog_mode();
    }

    int resetterm()
    {
	return reset_shell_mode();
    }

    /**
     * Reapplies Nttyb and turns the keypad back on if stdscr uses it; -1 without a current
     * terminal.
     */
    public int reset_prog_mode()
    {
	if (cur_term != null)
	{
	    _nc_set_curterm(cur_term.Nttyb);
	    if (SP != null && stdscr != null && stdscr._use_keypad)
		_nc_keypad(true);
	    return 0;
	}
	return -1;
    }

    /**
     * Flushes, turns the keypad off, applies Ottyb, then closes the screen's output and input
     * streams; returns the result of applying Ottyb, or -1 without a current terminal.
     */
    public int reset_shell_mode()
    {
	if (cur_term != null)
	{
	    int res=0;
	    if (SP != null)
	    {
		try
		{
		    SP._ofp.flush();
		} catch (Exception e)
		{
		}
		_nc_keypad(false);
	    }
	    res = _nc_set_curterm(cur_term.Ottyb);
	    try
	    {
		if (SP._ofp != null)
		    SP._ofp.close();
	    } catch (Exception e)
	    {
	    }
	    try
	    {
		if (SP._ifd != null)
		    SP._ifd.close();
	    } catch (Exception e)
	    {
	    }
	    return res;
	}
	return -1;
    }

    /**
     * Read from Ottyb, the settings reset_shell_mode applies; (char)-1 is 0xFFFF when there is no
     * terminal.
     */
    char erasechar()
    {
	if (cur_term != null)
	    return (cur_term.Ottyb.c_cc[5]);
	return (char)-1;
    }

    char killchar()
    {
	if (cur_term != null)
	    return(cur_term.Ottyb.c_cc[7]);
	return (char)-1;
    }

    /**
     * Only changes the screen flag; the tty settings are not touched here.
     */
    public int echo()
    {
	SP._echo = true;
	return 0;
    }

    public int noecho()
    {
	SP._echo = false;
	return 0;
    }

    /**
     * Returns -1 without both a screen and a terminal; otherwise marks raw and cbreak state and
     * clears the masked flag bits in Nttyb before applying it.
     */
    public int raw()
    {
	if (SP != null && cur_term != null)
	{
	    SP._raw = true;
	    SP._cbreak = 1;
	    cur_term.Nttyb.c_lflag &= ~0x50;
	    cur_term.Nttyb.c_iflag &= ~0x601;
	    /* reads return after one character, without timeout */
	    cur_term.Nttyb.c_cc[9] = (char)1;
	    cur_term.Nttyb.c_cc[16] = (char)0;
	    return _nc_set_curterm(cur_term.Nttyb);
	}
	return -1;
    }

    /**
     * Sets back the same bits raw clears, whatever their state before raw; needs SP and cur_term.
     */
    public int noraw()
    {
	SP._raw = false;
	SP._cbreak = 0;
	cur_term.Nttyb.c_lflag |= 0x50;
	cur_term.Nttyb.c_iflag |= 0x601;
	return _nc_set_curterm(cur_term.Nttyb);
    }

    public int crmode()
    {
	return cbreak();
    }

    /**
     * Changes a different set of bits than raw: clears one lflag and one iflag bit and sets an
     * lflag bit that lies inside raw's mask, then applies Nttyb. Needs SP and cur_term.
     */
    public int cbreak()
    {
	SP._cbreak = 1;
	cur_term.Nttyb.c_lflag &= ~0x10;
	cur_term.Nttyb.c_iflag &= ~2;
	cur_term.Nttyb.c_lflag |= 0x40;
	/* reads return after one character, without timeout */
	cur_term.Nttyb.c_cc[9] = (char)1;
	cur_term.Nttyb.c_cc[16] = (char)0;
	return _nc_set_curterm(cur_term.Nttyb);
    }

    public int nocrmode()
    {
	return nocbreak();
    }

    /**
     * Sets back the two bits cbreak clears; the lflag bit cbreak sets stays set.
     */
    public int nocbreak()
    {
	SP._cbreak = 0;
	cur_term.Nttyb.c_lflag |= 0x10;
	cur_term.Nttyb.c_iflag |= 2;
	return _nc_set_curterm(cur_term.Nttyb);
    }

    /**
     * qiflush and noqiflush clear and set the same lflag bit; intrflush with true acts like
     * qiflush and with false like noqiflush.
     */
    public int qiflush()
    {
	cur_term.Nttyb.c_lflag &= ~0x80;
	return _nc_set_curterm(cur_term.Nttyb);
    }

    public int noqiflush()
    {
	cur_term.Nttyb.c_lflag |= 0x80;
	return _nc_set_curterm(cur_term.Nttyb);
    }

    public int intrflush(struct_win_st win, int bf, boolean flag)
    {
	if (flag)
	    cur_term.Nttyb.c_lflag &= ~0x80;
	else
	    cur_term.Nttyb.c_lflag |= 0x80;
	return _nc_set_curterm(cur_term.Nttyb);
    }

    /**
     * true sets and false clears the same lflag bits raw clears.
     */
    public int lineinput(boolean flag)
    {
	if (flag)
	    cur_term.Nttyb.c_lflag |= 0x50;
	else
	    cur_term.Nttyb.c_lflag &= ~0x50;
	return _nc_set_curterm(cur_term.Nttyb);
    }

    /**
     * Only the screen flag changes.
     */
    public int nl()
    {
	SP._nl = true;
        return 0;
    }

    public int nonl()
    {
	SP._nl = false;
	return 0;
    }

    /**
     * The file name buffer is discarded; returns 1 when found, otherwise the reader's status.
     */
    public int grab_entry(String tn, struct_termtype tp)
    {
	StringBuffer fn = new StringBuffer();
	int rc;
	if ((rc=_nc_read_entry(tn,fn,tp)) == 1)
	    return 1;
	return rc;
    }

    /**
     * Replaces every occurrence of the command character in each string capability with the first
     * character of CC, so with command character '#' and CC "!", "#x#" becomes "!x!". setupterm
     * calls it only when both are set, and scanning a string stops at a NUL.
     */
    public void do_prototype()
    {
	int i = 0;
	int j = 0;
	char ctl_c = util.getenv("CC").charAt(0);
	char cmd_ch = Caps.command_character.charAt(0);

	for(i = 0; i < 392; i++)
	    for(j = 0;
		cur_term.type.Strings[i] != null && cur_term.type.Strings[i].length() > j && cur_term.type.Strings[i].charAt(j) != (char)0;
		j++)
		if (cur_term.type.Strings[i].charAt(j) == cmd_ch)
		{
		    if (j+1 < cur_term.type.Strings[i].length())
			cur_term.type.Strings[i] = cur_term.type.Strings[i].substring(0,j) + ctl_c + cur_term.type.Strings[i].substring(j+1);
		    else
			cur_term.type.Strings[i] = cur_term.type.Strings[i].substring(0,j) + ctl_c;
		}
    }

    /**
     * Without environment use the capability values are copied. Otherwise LINES and COLUMNS are
     * read; if either is missing or not positive both come from the capabilities, and if those are
     * not positive either 24 by 80 is used, with the result written back into Caps. Example:
     * COLUMNS=100 with LINES unset and capabilities 50 by 132 gives 50 by 132. TABSIZE takes
     * init_tabs unless it is -1, then 8.
     */
    public void _nc_get_screensize(integer linep, integer colp)
    {
	String cp = null;
	short my_lines = Caps.lines;
	short my_cols = Caps.columns;
	if (_use_env == false)
	{
		linep.value = my_lines;
		colp.value = my_cols;
	} else
	{
		linep.value = 0;
		colp.value = 0;
		if ((cp = util.getenv("LINES")) != null)
			linep.value = util.atoi(cp);
		if ((cp = util.getenv("COLUMNS")) != null)
			colp.value = util.atoi(cp);

		if ((linep.value <= 0 || colp.value <= 0) && my_lines > 0 && my_cols > 0)
		{
			linep.value = my_lines;
			colp.value = my_cols;
		}

		if (linep.value <= 0 || colp.value <= 0) {
			linep.value = 24;
			colp.value = 80;
		}
		Caps.lines = (short)linep.value;
		Caps.columns = (short)colp.value;
	}
	if (Caps.init_tabs != -1)
		TABSIZE.value = Caps.init_tabs;
	else
		TABSIZE.value = 8;
    }

    /**
     * The shorter forms use TERM and the default tty when no name or descriptor is given.
     */
    public int setupterm()
    {
	return setupterm(null,defaultFilePtr,null);
    }

    public int setupterm(filePtr Filedes)
    {
	return setupterm(null,Filedes,null);
    }

    public int setupterm(String name, filePtr Filedes)
    {
	return setupterm(name, Filedes, null);
    }

    public int setterm(String tname)
    {
	return setupterm(tname, defaultFilePtr, null);
    }

    /**
     * Returns 0 on success; every failure, from a missing TERM to an unknown, generic or hard-copy
     * terminal, throws RuntimeException. Steps: read the entry, make it current, build Caps, apply
     * CC substitution, set ttytype, attach the tty and compute the screen size.
     */
    public int setupterm(String tname, filePtr Filedes, integer errret)
    {
	if (tname == null)
	{
	    tname = util.getenv("TERM");
	    if (tname == null || tname.length() == 0 || tname.charAt(0)=='\0')
		throw(new RuntimeException("TERM environment variable not set."));
	}
	struct_term term=new struct_term();
	int status = grab_entry(tname, term.type);
	if (status != 1)
	{
	    struct_termtype tptr = _nc_fallback(tname);
	    if (tptr != null)
	    {
		term.type = tptr;
		status=1;
	    }
	}
	switch (status)
	{
	  case -1:
	    throw(new RuntimeException("terminals database is inaccessible"));
	  case 0:
	    throw(new RuntimeException("'" + tname + "': unknown terminal type."));
	}
	set_curterm (term);

	Caps = new caps(this);
	if (Caps.command_character != null && util.getenv("CC") != null)
	    do_prototype();

	// ttytype keeps at most 255 characters of the name list, cut at the first NUL.
	ttytype = new String(cur_term.type.term_names);
	ttytype = ttytype.substring(0,255);
	ttytype = ttytype.substring(0,ttytype.indexOf("\000")>=0?ttytype.indexOf("\000"):ttytype.length());

	// A descriptor that is not a tty is swapped for a tty over System.err.
	if (isatty(Filedes) != true)
	    Filedes = new tty(System.err);
	cur_term.Filedes = (tty)Filedes;

	_nc_get_screensize(LINES,COLS);
	// errret is set before the generic and hard-copy checks, so it reads 1 even when those throw.
	if (errret != null)
	    errret.value = 1;

	if (Caps.generic_type)
	    throw(new RuntimeException("'" + tname + "': I need something more specific."));
	if (Caps.hard_copy)
	    throw(new RuntimeException("'" + tname + "': I can't handle hardcopy terminals."));
    return 0;
    }

  /**
   * A tty receives the low 8 bits as a one-character string, other descriptors get the int, and
   * any write error becomes a RuntimeException.
   */
  public static void putc(int ch, filePtr afp)
  {
    try
    {
	if (afp instanceof tty)
	    ((tty)afp).write(""+(char)(ch&0xFF));
	else
	    afp.write(ch);
    } catch (Exception exc)
    {
	throw new RuntimeException("Error during term.putc: "+exc);
    }
  }

public static byte[] tempByte = new byte[2];

public int _nc_nulls_sent = 0;

/**
 * With a known baud rate, the delay is slept if the terminal has no pad character, otherwise
 * filled with NULs through my_outch, ms times baud over 10000, so 10 ms at 9600 baud gives 9 NULs;
 * output is flushed only when the default callback is in use. Without a baud rate the output is
 * flushed and the thread sleeps. Returns 0.
 */
public int delay_output(int ms)
{
    if (cur_term != null && cur_term._baudrate>0 )
    {
	if (Caps.no_pad_char)
	{
	    try
	    {
		Thread.sleep(ms);
	    } catch (Exception e)
	    {
	    }
	} else /* there will be padding ... */
	{
	    int nulcount = ms * cur_term._baudrate / 10000;
	    _nc_nulls_sent += nulcount;
	    while (nulcount>0)
	    {
		my_outch.call((int)0);
		nulcount--;
	    }
	    if (my_outch instanceof tputs_nc_outch)
	    {
		try
		{
		    if (SP!=null)
			SP._ofp.flush();
		    else
			System.out.flush();
		} catch (Exception e)
		{
		}
	    }
	}
    }
    else /* not a terminal */
    {
	try
	{
	    if (SP!=null)
		SP._ofp.flush();
	    else
		System.out.flush();
	} catch (Exception e)
	{
	}
	try
	{
	    Thread.sleep(ms);
	} catch (Exception e)
	{
	}
    }
    return 0;
}

/**
 * Callback delay_output pads through; tputs sets it for the length of a call and restores
 * _nc_outch afterwards.
 */
private tputs_callable my_outch;

public int putp(String str)
{
    return tputs(str, 1, _nc_outch);
}

public int tputs(String str, int affcnt)
{
    return tputs(str, affcnt, _nc_outch);
}

public int tputs(String str)
{
    return tputs(str, 1, _nc_outch);
}

/**
 * Parses an optional leading delay, emits the rest character by character through my_outch, acts
 * on embedded $<delay> specs as it goes, and applies the leading delay last. Delays are in tenths
 * of a millisecond: "5.3*" with affcnt 4 gives 50 + 3 = 53, times 4 = 212, so delay_output(21).
 * Returns -1 for absent, cancelled or empty strings, else 0.
 */
public int tputs(String str, int affcnt, tputs_callable my_outch)
{
    boolean always_delay;	/* should we delay even if not a tty? */
    boolean normal_delay; /* if no_pad_char, is it safe? */
    int delay;		/* leading delay in tenths of ms */
    int mandatory; /* set by '/': delay even if not otherwise needed */

    int trace_level = 0;

    if (trace_level!=0)
    {
	String outName;
	if (my_outch instanceof tputs_nc_outch)
	    outName="tputs_nc_outch";
	else
	    outName=my_outch.toString();
	System.out.println("tputs("+trace._nc_visbuf(str)+", "+affcnt+", "+outName+") called");
    }

    // Absent and cancelled markers are compared by identity, so only those exact objects are
    // rejected.
    if (str == tic.ABSENT_STRING || str == tic.CANCELLED_STRING || str.length() == 0)
    {
	if (trace_level!=0)
	    System.out.println("error: string passed is absent or cancelled or of zero length");
	return -1;
    }

    if (cur_term == null) /* should never happen */
    {
	always_delay = false;
	normal_delay = true;
    }
    else
    {
	// Bell and flash strings are padded whenever a delay is given; other strings only when the
	// terminal lacks xon_xoff and its baud rate reaches a nonzero padding_baud_rate.
	always_delay = (str.equals(Caps.bell) || str.equals(Caps.flash_screen));
	normal_delay = (!Caps.xon_xoff && Caps.padding_baud_rate!=0 && (cur_term==null || cur_term._baudrate >= Caps.padding_baud_rate));
    }

    /* determine the delay in tenths of milliseconds */
    int i = 0;
    delay = 0;
    while (i<str.length() && Character.isDigit(str.charAt(i)))
    {
	delay = delay * 10 + str.charAt(i) - '0';
	i++;
    }
    // Whole digits are milliseconds, so they become tenths here; one digit after '.' adds tenths
    // and any further digits are skipped.
    delay *= 10;
    if (i<str.length() && str.charAt(i)=='.')
    {
	i++;
	if (i<str.length())
	{
	    if (Character.isDigit(str.charAt(i)))
	    {
		delay += (str.charAt(i++) - '0');
	    }
	    /* ignore any more digits */
	    while (i<str.length() && Character.isDigit(str.charAt(i)))
		i++;
	}
    }

    /* if there is no '*', don't do the math */
    if ((i<str.length()) && (str.charAt(i)=='*'))
    {
	delay *= affcnt;
	i++;
    }

    this.my_outch = my_outch;

    int newDelay = 0;
    // Each pass leaves i on the last character it handled and the i++ at the loop's end moves past
    // it, which also steps over the closing '>' of a padding spec.
    while ( i < str.length() )
    {
    if (str.charAt(i)!='$')
    {
	my_outch.call((int)str.charAt(i));
    }
    else
    {
	i++;
	if (i<str.length() && str.charAt(i)=='<')
	{
	    i++;
	    // A "$<" not followed by a digit or '.', or with no later '>', is sent as is; continue
	    // resumes at the character after '<' without advancing.
	    if (i>=str.length() || !Character.isDigit(str.charAt(i)) && str.charAt(i)!='.' || str.substring(i).indexOf(">")<0)
	    {
		my_outch.call((int)'$');
		my_outch.call((int)'<');
		continue;
	    }
	    newDelay=0;
	    while (i<str.length() && Character.isDigit(str.charAt(i)))
	    {
		newDelay = newDelay * 10 + str.charAt(i) - '0';
		i++;
	    }
	    newDelay *= 10;
	    if (i<str.length() && str.charAt(i)=='.')
	    {
		i++;
		if (i<str.length() && Character.isDigit(str.charAt(i)))
		{
		    newDelay += (str.charAt(i++) - '0');
		}
		/* ignore any more digits */
		while (i<str.length() && Character.isDigit(str.charAt(i)))
		    i++;
	    }
	    // '*' multiplies by affcnt and '/' makes the delay mandatory, so it applies even when
	    // neither delay condition holds; "$<5/>" gives 50 tenths and delay_output(5).
	    mandatory=0;
	    while (i<str.length() && (str.charAt(i)=='*' || str.charAt(i)=='/'))
	    {
		if (i<str.length() && str.charAt(i)=='*')
		{
		    newDelay *= affcnt;
		    i++;
		} else
		{
		    mandatory = 1;
		    i++;
		}
	    }
	    /* this may be over-conservative */
	    if (newDelay>0 && (always_delay || normal_delay || mandatory==1))
		delay_output(newDelay/10);
	} else
	{
	    // A '$' not starting "$<" is sent together with the character after it.
	    my_outch.call((int)'$');
	    if (i < str.length())
		my_outch.call((int)str.charAt(i));
	}
    }
    if (i >= str.length())
    {
	break;
    }
    i++;
    }

    if (delay>0 && (always_delay || normal_delay))
	delay_output(delay/10);
    this.my_outch = _nc_outch;
    return 0;
}

/**
 * Returns 1 or 0 for a known flag, and tic.ABSENT_BOOLEAN when the name is unknown or no terminal
 * is set.
 */
public int tigetflag(String capname)
{
    if (cur_term!=null)
	for (int i=0; i<BOOLCOUNT; i++)
	    if (capname.equals(boolnames[i]))
		return (cur_term.type.Booleans[i]?1:0);
    return tic.ABSENT_BOOLEAN;
}

/**
 * Unknown names or no terminal give tic.CANCELLED_NUMERIC; a known number is returned as stored,
 * absent marker included.
 */
public int tigetnum(String capname)
{
    if (cur_term!=null)
	for (int i=0; i<NUMCOUNT; i++)
	    if (capname.equals(numnames[i]))
		return cur_term.type.Numbers[i];
    return tic.CANCELLED_NUMERIC;
}

/**
 * Unknown names or no terminal give tic.CANCELLED_STRING; a known string is returned as stored,
 * null included.
 */
public String tigetstr(String capname)
{
    if (cur_term!=null)
	for (int i=0; i<STRCOUNT; i++)
	    if (capname.equals(strnames[i]))
	    {
		return cur_term.type.Strings[i];
	    }
    return tic.CANCELLED_STRING;
}

/**
 * tparm's result buffer, shared by every tparm call on this instance; out_used counts characters
 * written and out_size is the capacity.
 */
private string out_buff = null;
private int out_size, out_used;
private final char L_BRACE = '{';
private final int STACKSIZE = 20;
/**
 * Operand stack for tparm, holding values as decimal strings so %d and %s can pop them as text;
 * stack_ptr is the next free slot.
 */
private String stack[] = new String[STACKSIZE];
	int stack_ptr = 0;
	private int previous_attr = 0;

/* standout, underline, reverse, blink, dim, bold, invisible, protect, altcharset */
private final int vidtable[] = {
			65536,		131072,
			262144,		524288,
			1048576,	2097152,
			4194304,	8388608,
			16777216 };


/**
 * Grows the buffer to twice the need when full, writes the text plus a NUL at out_used, and
 * advances only by the text length so the next write overwrites the NUL. Example: out_used 3 and
 * "ab" write "ab\0" at 3 and leave out_used at 5.
 */
private void save_text(String str)
{
	int need = str.length();
	need += out_used + 1;
	if (need > out_size)
	{
		out_size = (int) (need * 2);
		if (out_buff == null)
			out_buff = new string(out_size);
		else
			out_buff.resize(out_size);
	}
	str+="\0";
	out_buff.replace(out_used, str);
	out_used += str.length() - 1;
}

/**
 * A character 0 is written as 0200.
 */
private void save_char(int c)
{
	if (c == 0)
		c = 0200;
	save_text(""+(char)c);
}

/**
 * Pushes beyond STACKSIZE are dropped without notice.
 */
private void npush(int x)
{
	if (stack_ptr < STACKSIZE)
	{
		stack[stack_ptr] = ""+x;
		stack_ptr++;
	}
}

/**
 * Returns 0 when the stack is empty or the entry does not parse as an integer.
 */
private int npop()
{
	int r = 0;
	stack_ptr--;
	int curr_ptr = stack_ptr;
	if (curr_ptr >= 0)
	{
		try
		{
		    r = Integer.valueOf(stack[curr_ptr]).intValue();
		} catch (Exception e)
		{
		}
	}
	return r;
}

/**
 * Returns null on an empty stack, leaving stack_ptr unchanged.
 */
private String spop()
{
	String r = null;
	if (stack_ptr > 0)
		r = stack[--stack_ptr];
	return r;
}

/**
 * Expands a parameterized capability using a stack machine. Entries of p_arg are used up to the
 * highest %p index, or the count of %d, %c, %s and width formats, whichever is larger, and
 * missing entries read as 0. A %i raises that count to 2. Each call rewrites the shared
 * output buffer and stack.
 */
public String tparm(String str, String[] p_arg)
{
    // Variables a to z live only for this call, so %P and %g carry no values between calls; sp
    // tracks how many slots have been zeroed.
    int static_vars[] = new int[26];
    int sp = -1;	/* highest variable index cleared so far */
    int number = 0;
    int number2 = 0;
    int if_depth = 0;
    int popcount = 0;	/* parameters consumed by %d, %c, %s and width formats */
    int l = 0;		/* highest parameter named by %p, or 2 for %i */
    boolean has_p = false;	/* any %p1 - %p9 in the string */
    String[] param = null;

	out_used=0;

	/* make sure we have a valid string passed! */

	if(str==null)
	    return (null);

	/* find the highest parameter index we need */
	for (int x=0; x<str.length(); x++)
	{
	    // Pre-scan that sizes param. For "\033[%i%p1%d;%p2%dH", %i sets l to 2, %p1 and %p2 keep
	    // it 2 and set has_p, and the two %d make popcount 2, so param gets two slots. Digits
	    // count as formats because widths such as %2d and %03d start with them.
	    if (str.charAt(x)=='%' && x+1<str.length())
	    {
		switch (str.charAt(x+1))
		{
		    case '%':
			x++;
			break;
		    case '0':
		    case '1':
		    case '2':
		    case '3':
		    case '4':
		    case '5':
		    case '6':
		    case '7':
		    case '8':
		    case '9':
		    case 'c':
		    case 'd':
		    case 's':
			popcount++;
			break;
		    case 'i':
			// Two slots are guaranteed because %i rewrites param[0] and param[1].
			if (l < 2)
			    l = 2;
			break;
		    case 'p':
			x++;
			if (x+1<str.length() && str.charAt(x+1)>='1' && str.charAt(x+1)<='9')
			{
			    int len = str.charAt(x+1)-'0';
			    has_p = true;
			    if (len > l)
				l=len;
			}
			break;
		    default:
			break;
		}
	    }
	}
	// At most nine parameters are taken from the stack order.
	if (popcount>9)
	    popcount=9;

	// Place passed arguments into our array.
	param = new String[Math.max(l, popcount)];

	// Copy String array contents into the new array.
	System.arraycopy(p_arg,0,param,0,Math.min(p_arg.length, param.length));

	// The stack is shared, so each call starts it empty. Missing arguments stay null in param and
	// read as 0 wherever a parameter is parsed; extra arguments are ignored.
	stack_ptr = 0;

	/* without %p, parameters are taken from the stack in order */
	if (!has_p)
	{
	    // Parameters are pushed last first so the first is on top: for "%d;%d" with 3 and 7, 7
	    // then 3 are pushed and the output is "3;7".
	    for (int i=popcount-1; i>=0; i--)
	    {
		try
		{
		    number2 = Integer.valueOf(param[i]).intValue();
		}
		catch (Exception e)
		{
		    number2 = 0;
		}
		npush(number2);
	    }
	}

	// Literal characters are copied; after each % code i rests on the code's last character and
	// the loop's i++ moves on, which also steps over the closing quote of %'c' and the '}' of
	// %{n}.
	for (int i=0; i<str.length(); i++)
	{
	    if (str.charAt(i)!='%')
		save_char(str.charAt(i));
	    else
	    {
		i++;
		if (i < str.length())
		{
		// Binary operators pop the right operand first: %{7}%{2}%- pushes 7, then 2, and leaves 5.
		switch(str.charAt(i))
		{
		    case '!':
			npush(npop()==0?1:0);
			break;

		    case '%':	/* %% ==> % */
			save_char('%');
			break;

		    case '&':
			npush(npop() & npop());
			break;

		    case '\'':   /* char constant */
			i++;
			if (i < str.length())
			{
			    npush((int)(str.charAt(i)));
			    i++;
			}
			break;

		    case '*':
			npush(npop() * npop());
			break;

		    case '+':
			npush(npop() + npop());
			break;

		    case '-':
			number2 = npop();
			npush(npop() - number2);
			break;

		    case '/':
			number2 = npop();
			npush(npop() / number2);
			break;

		    // Only widths 2 and 3 are handled; any other digit after %0 emits nothing.
		    case '0':    /* %02d, %03d, %02x, %03x */
			i++;
			if (i < str.length())
			{
			    char width = str.charAt(i);
			    if (width != '2' && width != '3')
				break;
			    i++;
			    if (i < str.length())
			    {
				if (str.charAt(i) == 'd')
				    save_text(String.format("%0" + width + "d", npop()));
				else if (str.charAt(i) == 'x')
				    save_text(String.format("%0" + width + "x", npop()));
			    }
			}
			break;

		    case '2':
			i++;
			if (i < str.length())
			{
			    if (str.charAt(i) == 'd')
				save_text(String.format("%2d", npop()));
			    else if (str.charAt(i) == 'x')
				save_text(String.format("%2x", npop()));
			}
			break;

		    case '3':
			i++;
			if (i < str.length())
			{
			    if (str.charAt(i) == 'd')
				save_text(String.format("%3d", npop()));
			    else if (str.charAt(i) == 'x')
				save_text(String.format("%3x", npop()));
			}
			break;

		    case '<':
			number2 = npop();
			npush(npop() < number2 ? 1 : 0);
			break;

		    case '=':
			number2 = npop();
			npush(npop() == number2 ? 1 : 0);
			break;

		    case '>':
			number2 = npop();
			npush(npop() > number2 ? 1 : 0);
			break;

		    case 'A':
			npush((npop()!=0 & npop()!=0) ? 1 : 0);
			break;

		    case 'O':
			npush((npop()==0 & npop()==0) ? 0 : 1);
			break;

		    case 'P': /* pop and save in variable */
			i++;
			if (i < str.length())
			{
			    // Characters outside a to z are ignored; slots up to the named one are zeroed on
			    // first use.
			    int junk = ((int) str.charAt(i)) - ((int)'a');
			    if (junk >= 0 && junk < 26)
			    {
				while (sp < junk)
				{
				    sp++;
				    static_vars[sp]=0;
				}
				static_vars[junk]=npop();
			    }
			}
			break;

		    case '^':
			npush(npop() ^ npop());
			break;

		    case 'c':
			save_char(npop());
			break;

		    // Stack entries are decimal text, so %d prints the popped entry directly.
		    case 'd':
			save_text(spop());
			break;

		    // Reached after a true branch has run: skips to the %; matching this %?, counting
		    // nested %? so their %; are passed over.
		    case 'e':    /* else: skip to the matching %; */
			i++;
			if_depth = 0;
			for (; i < str.length(); i++)
			{
			    if (str.charAt(i) == '%')
			    {
				i++;
				if (i < str.length())
				{
				    if (str.charAt(i) == '?')
					if_depth++;
				    else if (str.charAt(i) == ';')
				    {
					if (if_depth <= 0)
					    break;
					if_depth--;
				    }
				}
			    }
			}
			break;

		    case 'g': /* recall from variable */
			i++;
			if (i < str.length())
			{
			    int junk = ((int) str.charAt(i)) - ((int)'a');
			    if (junk >= 0 && junk < 26)
			    {
				while (sp < junk)
				{
				    sp++;
				    static_vars[sp]=0;
				}
				npush(static_vars[junk]);
			    }
			}
			break;

		    // Changes only the parameter copies, so it affects later %p1 and %p2 reads, not values
		    // already pushed.
		    case 'i':    /* increment first and second parameters, for ANSI terminals */
			try
			{
			    number = Integer.valueOf(param[0]).intValue();
			} catch (Exception e)
			{
			    number = 0;
			}
			param[0] = ""+(number+1);
			try
			{
			    number = Integer.valueOf(param[1]).intValue();
			} catch (Exception e)
			{
			    number = 0;
			}
			param[1] = ""+(number+1);
			break;

		    case 'm':
			number2 = npop();
			npush(npop() % number2);
			break;

		    case 'p':    /* %p1 - %p9 - push parameter onto stack */
			i++;
			if (i < str.length()
			    && str.charAt(i) >= '1'
			    && str.charAt(i) <= '9')
			{
			    try
			    {
				// %p1 reads param[0] up to %p9 reading param[8]; param has at least as many slots
				// as the highest %p found by the pre-scan.
				number = Integer.valueOf(param[str.charAt(i)-'1']).intValue();
			    } catch (Exception e)
			    {
				number = 0;
			    }
			    npush(number);
			}
			break;

		    case 's':
			save_text(spop());
			break;

		    // When false, skips to the matching %e and continues after it, or to the matching %;
		    // if there is no else; nested %? to %; pairs are skipped whole.
		    case 't':    /* then: if false, skip to the matching %e or %; */
			if (npop()==0)
			{
			    i++;
			    if_depth = 0;
			    for (; i < str.length(); i++)
			    {
				if (str.charAt(i) == '%')
				{
				    i++;
				    if (i < str.length())
				    {
					if (str.charAt(i) == '?')
					    if_depth++;
					else if (str.charAt(i) == ';')
					{
					    if (if_depth <= 0)
						break;
					    if_depth--;
					}
					else if (str.charAt(i) == 'e' && if_depth == 0)
					    break;
				    }
				}
			    }
			}
			break;

		    case 'x':
			save_text(Integer.toHexString(npop()));
			break;

		    // Digits are read up to the first non-digit, normally '}'.
		    case '{':    /* integer constant */
			number = 0;
			i++;
			if (i < str.length())
			{
			    for (; i < str.length()
				&&  str.charAt(i)  >= '0'
				&&  str.charAt(i)  <= '9'; i++)
			    {
				number = number * 10 + str.charAt(i)  - '0';
			    }
			    npush(number);
			}
			break;

		    case '|':
			npush(npop() | npop());
			break;

		    case '~':
			npush(~npop());
			break;

		    default:
			break;
		}
		}
	    }
	    // Stops once a code has consumed the end of the string.
	    if (i >= str.length())
		break;
	}

	// An empty result still gets a buffer whose first character is NUL.
	if (out_buff==null)
	    out_buff = new string(1);
	if (out_used==0)
	    out_buff.setCharAt(0,(char)0);

        return out_buff.toString();
}

/**
 * Each fixed-arity form passes its ints as decimal strings to the array form.
 */
public String tparm(String str, int p1)
{
    String[] p_arg = new String[1];

    p_arg[0] = Integer.toString(p1);
    return tparm(str, p_arg);
}

public String tparm(String str,
		    int p1, int p2)
{
    String[] p_arg = new String[2];

    p_arg[0] = Integer.toString(p1);
    p_arg[1] = Integer.toString(p2);
    return tparm(str, p_arg);
}

public String tparm(String str,
		    int p1, int p2, int p3)
{
    String[] p_arg = new String[3];

    p_arg[0] = Integer.toString(p1);
    p_arg[1] = Integer.toString(p2);
    p_arg[2] = Integer.toString(p3);
    return tparm(str, p_arg);
}

public String tparm(String str,
		    int p1, int p2, int p3, int p4)
{
    String[] p_arg = new String[4];

    p_arg[0] = Integer.toString(p1);
    p_arg[1] = Integer.toString(p2);
    p_arg[2] = Integer.toString(p3);
    p_arg[3] = Integer.toString(p4);
    return tparm(str, p_arg);
}

public String tparm(String str,
		    int p1, int p2, int p3, int p4,
		    int p5)
{
    String[] p_arg = new String[5];

    p_arg[0] = Integer.toString(p1);
    p_arg[1] = Integer.toString(p2);
    p_arg[2] = Integer.toString(p3);
    p_arg[3] = Integer.toString(p4);
    p_arg[4] = Integer.toString(p5);
    return tparm(str, p_arg);
}

public String tparm(String str,
		    int p1, int p2, int p3, int p4,
		    int p5, int p6)
{
    String[] p_arg = new String[6];

    p_arg[0] = Integer.toString(p1);
    p_arg[1] = Integer.toString(p2);
    p_arg[2] = Integer.toString(p3);
    p_arg[3] = Integer.toString(p4);
    p_arg[4] = Integer.toString(p5);
    p_arg[5] = Integer.toString(p6);
    return tparm(str, p_arg);
}

public String tparm(String str,
		    int p1, int p2, int p3, int p4,
		    int p5, int p6, int p7)
{
    String[] p_arg = new String[7];

    p_arg[0] = Integer.toString(p1);
    p_arg[1] = Integer.toString(p2);
    p_arg[2] = Integer.toString(p3);
    p_arg[3] = Integer.toString(p4);
    p_arg[4] = Integer.toString(p5);
    p_arg[5] = Integer.toString(p6);
    p_arg[6] = Integer.toString(p7);
    return tparm(str, p_arg);
}

public String tparm(String str,
		    int p1, int p2, int p3, int p4,
		    int p5, int p6, int p7, int p8)
{
    String[] p_arg = new String[8];

    p_arg[0] = Integer.toString(p1);
    p_arg[1] = Integer.toString(p2);
    p_arg[2] = Integer.toString(p3);
    p_arg[3] = Integer.toString(p4);
    p_arg[4] = Integer.toString(p5);
    p_arg[5] = Integer.toString(p6);
    p_arg[6] = Integer.toString(p7);
    p_arg[7] = Integer.toString(p8);
    return tparm(str, p_arg);
}

public String tparm(String str,
		    int p1, int p2, int p3, int p4,
		    int p5, int p6, int p7, int p8, int p9)
{
    String[] p_arg = new String[9];

    p_arg[0] = Integer.toString(p1);
    p_arg[1] = Integer.toString(p2);
    p_arg[2] = Integer.toString(p3);
    p_arg[3] = Integer.toString(p4);
    p_arg[4] = Integer.toString(p5);
    p_arg[5] = Integer.toString(p6);
    p_arg[6] = Integer.toString(p7);
    p_arg[7] = Integer.toString(p8);
    p_arg[8] = Integer.toString(p9);
    return tparm(str, p_arg);
}

  /**
   * Sends through the default callback with an affected-line count of 1.
   */
  public void doPut(String capcode)
  {
    tputs(capcode);
  }

  /**
   * Emits s when a bit of mask is set in curr and the terminal has the string.
   */
  public void TurnOn(int curr, int mask, String s)
  {
    if ((curr&mask)!=0 && s!=null)
      doPut(s);
  }

  public void TurnOff(int curr, int mask, String s)
  {
    if ((curr&mask)!=0 && s!=null)
    {
      doPut(s);
      curr &= ~(mask);
    }
  }

  /**
   * Compares newmode with the last attributes sent, taken from SP when present, and emits only
   * changes: it resets colour when switching to pair 0, then exits or sets attributes, then sets a
   * new colour pair. With no screen the mode sent is kept in previous_attr for the next call.
   * Returns 0.
   */
  public int vidputs(int newmode, tputs_callable my_outch)
  {
  int pair;
  int old_pair;
  boolean result = false;	/* reverse video kept for the colour */
  boolean ok_attrs = false;
  int on,off;

    if (SP!=null)
	previous_attr = SP._current_attr;

    if (Caps.magic_cookie_glitch > 0)
    {
	newmode &= ~SP._xmc_suppress;
    }

    /* if the terminal uses the same attribute
    *  for color and video, handle it now
    */
    if ((newmode & 0x7e000000)!=0 && Caps.no_color_video > 0)
    {
	int nvk;
	// Bit n of no_color_video matches vidtable[n], in the order standout, underline, reverse and
	// so on. An attribute that clashes with colour is dropped, except reverse (262144), which is
	// kept by negating the pair; no_color_video 2 with underline and a colour drops underline. Any
	// clash also rules out set_attributes below.
	for (nvk=0; nvk<vidtable.length; nvk++)
	{
	    if (((1<<nvk) & Caps.no_color_video)!=0 && (vidtable[nvk] & newmode)!=0)
	    {
		ok_attrs = true;
		/* if it's reverse video, preserve it for the colour */
		if (vidtable[nvk] == 262144)
		    result = true;
		else
		    newmode &= ~(vidtable[nvk]);
	    }
	}
    }

    // Nothing is sent when the mode is unchanged.
    if (newmode==previous_attr)
	return 0;

    pair = curses.PAIR_NUMBER(newmode);
    old_pair = curses.PAIR_NUMBER(previous_attr);
    if (result)
    {
	newmode &= ~0x40000;
	pair = -pair;
    }
    if ((previous_attr & 0x40000)!=0)
	old_pair = -old_pair;

    // Bits to switch off and on, ignoring the colour bits outside 0x81ffffff; going from bold to
    // bold plus underline leaves off at 0 and on at the underline bit.
    off = ~newmode & previous_attr & 0x81ffffff;
    on = newmode & ~previous_attr & 0x81ffffff;

    /* colour is being switched off: reset it before the attributes */
    if ((SP == null || SP._coloron) && pair == 0 && pair != old_pair)
    {
	Color._nc_do_color(pair, result, my_outch);
	previous_attr &= 0x81ffffff;
    }

    // A plain mode leaves alternate charset first, then sends exit_attribute_mode if anything else
    // remains.
    if (newmode == 0)
    {
	if ((previous_attr & 0x1000000)!=0
	    && Caps.exit_alt_charset_mode!=null)
	{
	    doPut(Caps.exit_alt_charset_mode);
	    previous_attr &= ~0x1000000;
	}
	if (previous_attr != 0)
	{
	    doPut(Caps.exit_attribute_mode);
	    previous_attr &= 0x81ffffff;
	}
    }
    else if (Caps.set_attributes!=null && !ok_attrs)
    {
	if (on != 0 || off != 0)
	{
	    // The nine flags follow vidtable order, from standout at 0x10000 to alternate charset at
	    // 0x1000000.
	    tputs(tparm(Caps.set_attributes,
		       ((newmode&0x10000)!=0?1:0),
		       ((newmode&0x20000)!=0?1:0),
		       ((newmode&0x40000)!=0?1:0),
		       ((newmode&0x80000)!=0?1:0),
		       ((newmode&0x100000)!=0?1:0),
		       ((newmode&0x200000)!=0?1:0),
		       ((newmode&0x400000)!=0?1:0),
		       ((newmode&0x800000)!=0?1:0),
		       ((newmode&0x1000000)!=0?1:0)), 1, my_outch);
	    previous_attr &= 0x81ffffff;
	}
    }
    else
    {
	/* if there is an attribute already set, and we have individual
	   set capabilities for that attribute, turn it off */
	TurnOff(off, 16777216, Caps.exit_alt_charset_mode);
	TurnOff(off, 131072, Caps.exit_underline_mode);
	TurnOff(off, 65536, Caps.exit_standout_mode);

	/*
	 * If we need to use exit attribute mode, and we can't
	 * selectively turn off any capabilities, turn on everything.
	 */
	if (off!=0 && Caps.exit_attribute_mode!=null)
	{
	    // Exiting all attributes also drops ones meant to stay, so everything in newmode is turned
	    // on again below.
	    doPut(Caps.exit_attribute_mode);
	    on |= (newmode & 0x81ffffff);
	    previous_attr &= 0x81ffffff;
	}

	/* if something is now on, turn it on */

	TurnOn(on, 16777216, Caps.enter_alt_charset_mode);
	TurnOn(on, 524288, Caps.enter_blink_mode);
	TurnOn(on, 2097152, Caps.enter_bold_mode);
	TurnOn(on, 1048576, Caps.enter_dim_mode);
	TurnOn(on, 262144, Caps.enter_reverse_mode);
	TurnOn(on, 65536, Caps.enter_standout_mode);
	TurnOn(on, 8388608, Caps.enter_protected_mode);
	TurnOn(on, 4194304, Caps.enter_secure_mode);
	TurnOn(on, 131072, Caps.enter_underline_mode);
    }

    // Colour is set last, only when the pair differs from the one left in previous_attr.
    if ((SP == null || SP._coloron) && pair!=0 && pair!=curses.PAIR_NUMBER(previous_attr))
    {
	Color._nc_do_color(pair, result, my_outch);
    }

    if (result)
    {
	newmode |= 0x40000;
    }

    if (SP != null)
	SP._current_attr=newmode;
    else
	previous_attr=newmode;
    return 0;
}

public int vidattr(int newmode)
{
    return vidputs(newmode,_nc_outch);
}

/**
 * Sets one bit for each attribute the terminal can enter, plus the colour bits when colour is on;
 * requires SP.
 */
public int termattrs()
{
  int a = 0;
  if (Caps.enter_alt_charset_mode!=null)
    a |= 0x1000000;
  if (Caps.enter_blink_mode!=null)
    a |= 0x80000;
  if (Caps.enter_bold_mode!=null)
    a |= 0x200000;
  if (Caps.enter_dim_mode !=null)
    a |= 0x100000;
  if (Caps.enter_reverse_mode!=null)
    a |= 0x40000;
  if (Caps.enter_standout_mode!=null)
    a |= 0x10000;
  if (Caps.enter_protected_mode!=null)
    a |= 0x800000;
  if (Caps.enter_secure_mode!=null)
    a |= 0x400000;
  if (Caps.enter_underline_mode!=null)
    a |= 0x20000;
  if (SP._coloron)
    a |= 0x7e000000;
  return a;
}

/**
 * Polls SP._ifd.available() until input is waiting; a negative milliseconds waits indefinitely.
 * Returns 0 when the time ran out with no input and -1 otherwise; timeleft receives the unused
 * milliseconds, so input after 30 of 100 ms leaves 70.
 */
int _nc_timed_wait(int mode,
			  int milliseconds,
			  integer timeleft)
{
    long elapsed = 0;
    long starttime = System.currentTimeMillis();
    int fds = 0;
    int delay = milliseconds;
    boolean blocking = delay < 0;

    if (timeleft!=null)
	timeleft.value = 0;

    try
    {
	fds = SP._ifd.available();
    } catch (Exception e)
    {
    }
    while (fds==0)
    {
	if (!blocking)
	{
	    elapsed = System.currentTimeMillis()-starttime;
	    if (elapsed >= delay)
		break;
	}
	try
	{
	    fds = SP._ifd.available();
	} catch (Exception e)
	{
	}
    }

    if (!blocking)
    {
	if (elapsed >= delay)
	{
	    if (fds == 0)
		return 0;
	    // Input seen on the poll after the time ran out counts as on time with no time left.
	    elapsed = delay;
	}
	long timeleftmsecs = delay - elapsed;

	if (timeleft!=null)
	    timeleft.value = (int)timeleftmsecs;
    }

    return(-1);
}

}
