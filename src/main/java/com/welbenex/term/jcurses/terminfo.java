/*
 * Loads a compiled terminfo entry from disk and then drives that terminal: tty modes, capability
 * lookup, padded output, parameter expansion and video attributes. setupterm finds the entry
 * through _nc_read_entry and its directory search, installs it with set_curterm and builds Caps
 * from it. Many other methods therefore expect setupterm to have run first, and many also read the
 * screen object SP, which is set through _nc_set_screen or _nc_alloc_screen. Output goes through
 * tputs, which honours $<..> delays by calling delay_output, while tparm expands %-codes on a
 * small string stack before its result is handed to tputs. vidputs works out which attribute bits
 * change and sends either one set_attributes string or separate enter and exit strings, then the
 * color.
 */
package com.welbenex.term.jcurses;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.StringTokenizer;

/**
 * User interface to the terminfo databases. The Curses library uses the "terminfo" library to implement their
 * terminal control, this is that.
 * 
 * Terminal descriptions reside on the filesystem. One is loaded (from a call to setupterm) and then tuned at runtime.
 * All of the "public" methods operate relative to the overall runtime "state" held by this module.
 * 
 */
public class terminfo
{
    /*. . . . . C o n s t a n t s . . . . . . . . . . . . . . . . . . . . . . . .*/
    public final static boolean debugMode = false;

    /*. . . . . M e m b e r s . . . . . . . . . . . . . . . . . . . . . . . . . .*/

    public caps Caps = null;
    /**
     * Color is built with a back reference to this instance at field initialisation, before any
     * constructor body runs, and vidputs calls it to send color-pair changes.
     */
    color Color = new color(this);

    /**
     * BOOLCOUNT, NUMCOUNT and STRCOUNT size the capability arrays this class fills, and index i of
     * boolnames, numnames and strnames lines up with index i of Booleans, Numbers and Strings,
     * which the tiget lookups rely on. A compiled entry holding more values than these has the
     * extra ones read and dropped, and one holding fewer gets the rest marked absent.
     */
    public final static int BOOLCOUNT = 37;  // count of boolean names  
    public final static int NUMCOUNT  = 33;  // count of numeric names
    public final static int STRCOUNT  = 392; // count of string names
    /**
     * The entry loaded by setupterm and installed with set_curterm; many methods here read it
     * without a null check, so they require setupterm to have run.
     */
    public struct_term      cur_term        = null;
    // the boolnames() etc are shared across all instances
    public static final String[] boolnames = caps.getBoolNames();
    public static final String[] boolcodes = caps.getBoolCodes();
    public static final String[] boolfnames = caps.getBoolFNames();
    public static final String[] numnames = caps.getNumNames();
    public static final String[] numcodes = caps.getNumCodes();
    public static final String[] numfnames = caps.getNumFNames();
    public static final String[] strnames = caps.getStrNames();
    public static final String[] strcodes = caps.getStrCodes();
    public static final String[] strfnames = caps.getStrFNames();

    public String ttytype        = null;                          // from last setupterm calling
    public final int   NAMESIZE = 256;                                

    /**
     * reset_prog_mode reads stdscr._use_keypad to decide whether to switch the keypad back to
     * transmit mode.
     */
    public struct_win_st stdscr = null;
    public struct_win_st curscr = null;
    public struct_win_st newscr = null;

    /**
     * Is a file description(stdin/stdout/stderr) connected to a terminal that we might know about.
     * @param fd
     * @return true if fd is a tty
     */
    public boolean isatty(filePtr fd)
    {
        // Only the runtime type counts: any filePtr that is a tty instance is accepted, whatever
        // stream it wraps, and null fails the instanceof test.
        if (fd instanceof tty)
            return true;
        else return false;
    }

    /**
     * Apply the given termios settings to the current terminal.
     * 
     * @param buf
     * @return 0 on success, -1 otherwise
     */
    public int _nc_set_curterm(struct_termios buf)
    {
        // No current terminal gives -1; otherwise the result of SET_TTY on the current terminal's
        // Filedes decides, and any nonzero result is reported as -1.
        if (cur_term != null && SET_TTY(cur_term.Filedes, buf) == 0)
            return 0;
        
        return -1; 
    }
    /**
     * Read the termios settings of the current terminal into buf.
     * 
     * @param buf
     * @return 0 on success, -1 otherwise
     */
    public int _nc_get_curterm(struct_termios buf)
    {
        // GET_TTY fills buf from cur_term.Filedes; as in _nc_set_curterm, a missing terminal or
        // any nonzero result gives -1.
        if (cur_term != null && GET_TTY(cur_term.Filedes, buf) == 0)
            return 0;

        return -1; 
    }
    /**
     * Make term the current terminal.
     * 
     * @param term
     * @return the previous current terminal
     */
    public struct_term set_curterm(struct_term term)
    {
        // Swaps in term without touching the old entry, so a caller can restore it by passing the
        // returned value back; null is accepted and leaves no current terminal.
        struct_term oldterm;
        
        oldterm = cur_term;
        cur_term = term;
    
        return (oldterm);
    }

    public int del_curterm(struct_term term)
    {
        // Only the names of term are dropped; the result is 0 for any non-null term and -1 for
        // null.
        if (term != null)
        {
            term.type.term_names = null;
            term = null;
           
            return (0);
        }
        else return (-1);
    }

    // terminfo environment processing
    /**
     * the TERMINFO directory in which to look for a compiled entry.
     */
    public String _nc_tic_dir(String path)
    {
        // Starts from the compiled-in directory. A non-null path is returned as given and sets
        // have_tic_directory; a null path, before any directory was chosen, recurses with
        // $TERMINFO, which sets the flag too. Once the flag is set, a null path returns
        // tic.TERMINFO.
        String result = tic.TERMINFO;
    
        if (path != null) {
            result = path;
            have_tic_directory = true;
        } else if (!have_tic_directory) {
            String envp = util.getenv("TERMINFO"); 
            if(envp != null)
                return _nc_tic_dir(envp);
        }
    
        return result;
    }
    /**
     * Search the terminfo directories for the compiled entry of tn and read it into tp.
     * 
     * @param tn
     * @param filename receives the name of the last file tried
     * @param tp
     * @return 1 if an entry was read, 0 otherwise
     */
    public int _nc_read_entry(String tn, StringBuffer filename, struct_termtype tp)
    {
        String ttn = null;
    
        // The entry lives in a subdirectory named after its first character, so "xterm" becomes
        // "x", the separator, then "xterm"; names longer than tic.MAX_ALIAS are first cut to that
        // many characters.
        if (tn.length() > tic.MAX_ALIAS)
            ttn = tn.substring(0, 1) + File.separator + tn.substring(0, tic.MAX_ALIAS);
        else
            ttn = tn.substring(0, 1) + File.separator + tn;
        // Check a directory already chosen by _nc_tic_dir first.
        if (have_tic_directory &&
            _nc_read_tic_entry(filename, _nc_tic_dir(null), ttn, tp) == 1)
            return 1;
        // Only if that fails, check for a TERMINFO variable
        String envp;
        if ((envp = util.getenv("TERMINFO")) != null &&
            _nc_read_tic_entry(filename, _nc_tic_dir(envp), ttn, tp) == 1)
            return 1;
        //  check the user's .terminfo directory
        if ((envp = util.getenv("HOME")) != null) {
            String home = null;
            home = envp + File.separator + ".terminfo";
            if (_nc_read_tic_entry(filename, home, ttn, tp) == 1)
            {
                home = null;
                return 1;
            }
            home = null;
        }
        // Each directory in the list is tried in order and the result is returned here, so the
        // compiled-in default below is reached only when TERMINFO_DIRS is unset. An empty entry
        // maps to tic.TERMINFO.
        if ((envp = util.getenv("TERMINFO_DIRS")) != null)
        {
            String list = new String(envp);
            String cp = null;
            // The tokenizer returns the ':' separators as tokens, and a ':' is appended so every
            // field is followed by one. For "/a::/b" the tokens are /a, :, :, /b, : and the loop
            // tries /a, then the empty field as tic.TERMINFO, then /b.
            StringTokenizer strtok = new StringTokenizer(list+":",":",true);
            int code = 0;
            do
            {
                // A field is taken from the tokenizer while tokens remain; the whole list is used
                // only when none is left at the top of a pass.
                if(strtok.hasMoreTokens())
                    cp = strtok.nextToken();
                else
                    cp = list;
                // every field ends with ':', so a lone ':' token is an empty field
                if (cp.equals(":"))
                    cp = "";
                else if (strtok.hasMoreTokens())
                    strtok.nextToken();
                if (cp == null
                    || cp.length() == 0
                    || cp.charAt(0) == '\0')    // the default case 
                    cp = tic.TERMINFO;        // compiled-in dir
                if (_nc_read_tic_entry(filename, cp, ttn, tp) == 1)
                {
                    code = 1;                  //return 1 immediately on finding an entry
                    break;
                }
            } while(strtok.hasMoreTokens());
            list = null;
            return code;
        }
        // Fall back to the compiled-in default.
        return _nc_read_tic_entry(filename, tic.TERMINFO, ttn, tp);
    }
    /**
     * Build the file name from dir and ttn and read the entry in it.
     */
    public int _nc_read_tic_entry(StringBuffer filename, String dir, String ttn, struct_termtype tp)
    {
        // A directory name leaving too little room in a 255-character path for the subdirectory
        // letter, separator and a name of up to tic.MAX_ALIAS characters is refused with 0 before
        // anything is opened.
        if (dir.length() > 255 - tic.MAX_ALIAS - 6)
            return 0;
        // filename is cleared and refilled on each try, so after a failed search it names the last
        // path tried.
        filename.setLength(0);
        filename.append(dir + File.separator + ttn);
        return _nc_read_file_entry(filename.toString(), tp);
    }
    // Little-endian 16-bit values as stored in compiled entries
    private boolean IS_NEG1(byte first, byte second)
    {
        // The pair 0xff, 0xff read low byte first is the 16-bit value -1, which
        // _nc_read_file_entry maps to the absent markers.
        int low, hi;
        low = first & 0xff;
        hi = second & 0xff;
        return (low == 0xff && hi == 0xff);
    }
    private boolean IS_NEG2(byte first, byte second)
    {
        // The pair 0xfe, 0xff is -2 low byte first, which _nc_read_file_entry maps to the
        // cancelled markers.
        int low, hi;
        low = first & 0xff;
        hi = second & 0xff;
        return (low == 0xfe && hi == 0xff);
    }
    private int LOW_MSB(byte first, byte second)
    {
        // Masking each byte with 0xff undoes Java's sign extension before combining; bytes 0x1a,
        // 0x01 give 0x1a + 256 * 1 = 282, and results range from 0 to 65535.
        int low, hi;
        low = first & 0xff;
        hi = second & 0xff;
        return (low + 256 * hi);
    }
    
    /**
     * Read the compiled terminfo entry in the given file into the structure pointed to by ptr,
     * returning:
     *
     *      1 if read ok
     *      0 otherwise
     * 
     */
    public int _nc_read_file_entry(String filename, struct_termtype ptr)
    {
        // buf is reused for the header, the names, the alignment byte, the numbers and the string
        // offsets in turn, so each read overwrites the last; only what is copied into ptr
        // survives.
        byte    buf[] = new byte[tic.MAX_ENTRY_SIZE];
        RandomAccessFile fd;
        int     name_size, bool_count, num_count, str_count;
        int     str_size, numread = 0, i, ptr_Strings[];
        String ptr_str_table = null;
        String myString = null;
        int start = 0, end = 0;
        byte[] temp = null, myBytes = null;

        // Failure to open gives 0 without touching ptr; each later failure closes the file and
        // returns 0, leaving ptr partly filled.
        try {
        	java.io.File file = new java.io.File(filename);
            fd = new RandomAccessFile(file, "r");
        } catch(Exception e) {
            return (0);
        }
        try {
            // The 12-byte header is six little-endian 16-bit fields: magic, then the sizes of the
            // names, booleans, numbers, string offsets and string table.
            fd.read(buf, 0, 12);
        } catch (Exception e) {
            try {
                fd.close();
            } catch (Exception e1) {}
            return 0;
        }
        int m = LOW_MSB(buf[0], buf[1]);
        // A wrong magic number rejects the file as not a compiled entry of this format.
        if ( m != tic.MAGIC) {
            try {
                fd.close();
            } catch (Exception e) {}
            return 0;
        }
        name_size = LOW_MSB(buf[2], buf[3]);
        bool_count = LOW_MSB(buf[4], buf[5]);
        num_count = LOW_MSB(buf[6], buf[7]);
        str_count = LOW_MSB(buf[8], buf[9]);
        str_size = LOW_MSB(buf[10], buf[11]);
        
        try {
            // At most tic.MAX_NAME_SIZE name bytes are read; the rest is skipped below so the file
            // position lands on the booleans.
            fd.read(buf, 0, Math.min(tic.MAX_NAME_SIZE, name_size));
        } catch (Exception e) {
            try {
                fd.close();
            } catch (Exception e1) {}
            return 0;
        }

        // A null is written at tic.MAX_NAME_SIZE so the text always has a terminator, and
        // term_names takes the whole buffer; setupterm later cuts ttytype at the first null.
        buf[tic.MAX_NAME_SIZE] = 0;
        ptr.term_names = new String(buf);
        // skip the part of the names that does not fit
        if (name_size > tic.MAX_NAME_SIZE) {
            temp = new byte[name_size-tic.MAX_NAME_SIZE];
            try {
                fd.read(temp, 0, temp.length);
            } catch (Exception e) {
                try {
                    fd.close();
                } catch (Exception e1) {}
                return 0;
            }
        }

        // Flags beyond BOOLCOUNT are read into temp and dropped so the next read starts at the
        // alignment byte; missing flags are set false.
        byte[] myBytes1 = new byte[Math.min(BOOLCOUNT, bool_count)];
        try {
            fd.read(myBytes1, 0, myBytes1.length);
        } catch (Exception e) {
            try {
                fd.close();
            } catch (Exception e1) {}
            return 0;
        }
        for (i = 0; i < myBytes1.length; i++)
            ptr.Booleans[i] = (myBytes1[i] != 0); // must be 0x00 as byte => false,  all other values true
        if (bool_count > BOOLCOUNT) {
            temp = new byte[bool_count-BOOLCOUNT];
            try {
                fd.read(temp, 0, temp.length);
            } catch (Exception e) {
                try {
                    fd.close();
                } catch (Exception e1) {}
                return 0;
            }
        } else {
            for (i = bool_count; i < BOOLCOUNT; i++)
                ptr.Booleans[i] = false;
        }
        // The header is 12 bytes, so the numbers start on an even offset only if names plus
        // booleans take an even count; for 37 name bytes and 38 flags, 75 is odd and one pad byte
        // is skipped.
        if ((name_size + bool_count) % 2 != 0)
        {
            try {
                fd.read(buf, 0, 1); // realign at word boundary
            } catch (Exception e) {
                try {
                    fd.close();
                } catch (Exception e1) {}
                return 0;
            }
        }
        try {
            // Each number takes two bytes; -1 becomes tic.ABSENT_NUMERIC, -2
            // tic.CANCELLED_NUMERIC, and any other pair is read unsigned and cast to short, so
            // 0x8000 and above wrap negative.
            fd.read(buf, 0, Math.min(NUMCOUNT, num_count)*2);
        } catch (Exception e) {
            try {
                fd.close();
            } catch (Exception e1) {}
            return 0;
        }
        for (i = 0; i < Math.min(NUMCOUNT, num_count); i++)
        {
            if (IS_NEG1(buf[2*i], buf[2*i+1]))
                ptr.Numbers[i] = tic.ABSENT_NUMERIC;
            else if (IS_NEG2(buf[2*i], buf[2*i+1]))
                ptr.Numbers[i] = tic.CANCELLED_NUMERIC;
            else ptr.Numbers[i] = (short)(LOW_MSB(buf[2*i],buf[2*i+1]));
        }
        // Extra numbers past NUMCOUNT are skipped two bytes each; when the file has fewer, the
        // remaining slots are marked absent.
        if (num_count > NUMCOUNT) {
            temp = new byte[2*(num_count-NUMCOUNT)];
            try {
                fd.read(temp, 0, temp.length);
            } catch (Exception e) {
                try {
                    fd.close();
                } catch (Exception e1) {}
                return 0;
            }
        } else {
             for (i = num_count; i < NUMCOUNT; i++)
                ptr.Numbers[i] = tic.ABSENT_NUMERIC;
        }
        // ptr_Strings holds offsets into the string table, not strings; every slot not read from
        // the file is set to tic.ABSENT_STRING_NUM below.
        ptr_Strings = new int[STRCOUNT];
        if (str_count != 0)
        {
            // The offsets must fit in buf, which is tic.MAX_ENTRY_SIZE bytes, so a count that
            // would overflow it is refused, and a short read is refused as well.
            if (str_count*2 >= tic.MAX_ENTRY_SIZE) {
                try {
                    fd.close();
                } catch (Exception e) {}
                return 0;
            }
            try {
                numread = fd.read(buf, 0, str_count*2);
            } catch (Exception e) {
                try {
                    fd.close();
                } catch (Exception e1) {}
                return 0;
            }
            if (numread < str_count*2) {
                try {
                    fd.close();
                } catch (Exception e) {}
                return 0;
            }
            // Offsets past STRCOUNT are read with the rest but not stored.
            for (i = 0; i < numread/2 && i < STRCOUNT; i++)
            {
                if (IS_NEG1(buf[2*i], buf[2*i+1]))        // Get negative one
                    ptr_Strings[i] = tic.ABSENT_STRING_NUM;
                else if (IS_NEG2(buf[2*i], buf[2*i+1]))    // Get negative two
                    ptr_Strings[i] = tic.CANCELLED_STRING_NUM;
                else ptr_Strings[i] = LOW_MSB(buf[2*i],buf[2*i+1]);
            }
        }
        if (str_count < STRCOUNT) {
            for (i = str_count; i < STRCOUNT; i++)
                ptr_Strings[i] = tic.ABSENT_STRING_NUM;
        }
        // When str_size is 0 the Strings array of ptr is left as it was; no capability string is
        // assigned.
        if (str_size != 0)
        {
            myBytes = new byte[str_size];
            try {
                fd.read(myBytes, 0, str_size);
            } catch (Exception e) {
                try {
                    fd.close();
                } catch (Exception e1) {}
                return 0;
            }
            // A null is appended so the last string in the table always ends, even when the file
            // lacks its terminator.
            ptr_str_table = new String(myBytes)+'\0';
            // cut each string at its terminating null
            for (i = 0; i < STRCOUNT; i++)
            {
                start = ptr_Strings[i];
                // Offsets that are negative or at or past the table end leave the capability null;
                // for a table "ab\0cd\0", offset 3 yields "cd".
                if (start >=0 && start < ptr_str_table.length()) {
                    try {
                        myString = ptr_str_table.substring(start);
                        end = myString.indexOf('\0');
                        if (end >= 0) {
                            ptr.Strings[i] = myString.substring(0,end);
                        }
                        else
                        {
                            ptr.Strings[i] = myString;
                        }
                    } catch (Exception e) {
                        try {
                           ptr.Strings[i] = ptr_str_table.substring(start);
                        } catch (Exception e2) {
                           ptr.Strings[i] = null;
                        }
                    }
                } else
                    ptr.Strings[i] = null;
            }
        }
        try {
            fd.close();
        } catch (Exception e) {}
        return 1;
    }
    /**
     * _nc_first_name() - Return the first name from the name list
     * 
     * @param sp
     * @return
     */
    public String _nc_first_name(String sp)
    {
        // Returns the text before the first '|', so "vt100|dec vt100" gives "vt100".
        String buf = new String(sp);
        int index = buf.indexOf('|');
        return buf.substring(0,index);
    }
    /**
     * Check for the existence of nm in namelst. The namelst can contain all the
     * possible terminal names separated by '|' or any other terminating character
     * passed down in delim.
     * 
     * @param namelst
     * @param name
     * @param delim
     * @return
     */
    public boolean _nc_name_match(String namelst, String name, String delim)
    {
        String cp;

        if (namelst == null)
            return false;
        // Consecutive delimiters yield no empty tokens; the first-character test is a quick reject
        // before the full equals, so "xterm|xterm-color" with "|" matches "xterm-color" on its
        // second token.
        String namecopy = new String(namelst);
        StringTokenizer strtok = new StringTokenizer(namecopy,delim);
        if (strtok.hasMoreTokens())
        {
            do
            {
                cp = strtok.nextToken();
                if (cp.charAt(0) == name.charAt(0) && cp.equals(name))
                        return true;
            } while(strtok.hasMoreTokens());
        }
        return false;
    }

    /**
     * No built-in fallback entries are provided.
     * @param name
     * @return always null
     */
    public struct_termtype _nc_fallback(String name)
    {
        // Since this returns null, setupterm's fallback branch leaves the read status unchanged.
        return null;
    }
    
    void _nc_update_screensize()
    {
        // The size comes through _nc_get_screensize, which also writes it back into Caps, and a
        // screen is resized only if one exists.
        integer my_lines = new integer();
        integer my_cols = new integer();

        _nc_get_screensize(my_lines, my_cols);
        if (SP != null)
            SP._resize(my_lines, my_cols);
    }

    /**
     * Compare a key-tree character with an input character; 0x80 stands for a null.
     */
    public boolean CMP_TRY(char a, char b)
    {
        // Input strings store a null as 0x80, so a tree node holding '\0' matches an input 0x80,
        // and any other node matches only the same character.
        return a != '\0' ? a == b : b == '\u0080';
    }

    private boolean out_of_memory = false;

    /**
     * Add the key string str with the given code to the key tree.
     * @return the tree, or null if nothing was added
     */
    private struct_tries _nc_add_to_try(struct_tries tree, String str, short code)
    {
        String txt = str;
        int cp = 0;
        struct_tries ptr;

        // Null or empty strings, a code of 0 and the out_of_memory flag all refuse the add with
        // null, which init_keytry treats as no change.
        if (txt == null || txt.length() == 0 || txt.charAt(0) == '\0' || out_of_memory || code == 0)
            return null;
        // The tree is a first-child, next-sibling trie: siblings are alternatives at one position
        // and child continues the string.
        if (tree != null)
        {
            ptr = tree;
            while (true)
            {
                char cmp = txt.charAt(cp);
                while (!CMP_TRY(ptr.ch, cmp) && ptr.sibling != null)
                    ptr = ptr.sibling;
                if (CMP_TRY(ptr.ch, cmp))
                {
                    cp++;
                    // With characters left, descend if a child exists; if not, break with ptr on
                    // the matched node so the rest is hung below it as a new child chain.
                    if (cp < txt.length() && txt.charAt(cp) != '\0')
                    {
                        if (ptr.child != null)
                        {
                            ptr = ptr.child;
                            continue;
                        }
                        break;
                    }
                    // the whole string is already in the tree
                    ptr.value = code;
                    return tree;
                }
                // No sibling matched, so the character starts a new sibling at the end of the
                // list; in a tree holding ESC O A, adding ESC O B matches ESC and O, then adds B
                // beside A carrying the new code.
                ptr.sibling = new struct_tries();
                ptr = ptr.sibling;
                // A 0x80 key character is stored as '\0', matching how CMP_TRY compares it.
                if ((ptr.ch = txt.charAt(cp)) == '\u0080')
                    ptr.ch = '\0';
                cp++;
                ptr.value = 0;
                break;
            }
        }
        else
        {
            // An empty tree gets the first character as its root, and the loop below adds the
            // rest.
            tree = new struct_tries();
            ptr = tree;
            if ((ptr.ch = txt.charAt(cp)) == '\u0080')
                ptr.ch = '\0';
            cp++;
            ptr.value = 0;
        }
        // add the rest of the string as a chain of children
        while (cp < txt.length() && txt.charAt(cp) != '\0')
        {
            ptr.child = new struct_tries();
            ptr = ptr.child;
            if ((ptr.ch = txt.charAt(cp)) == '\u0080')
                ptr.ch = '\0';
            cp++;
            ptr.value = 0;
        }
        // Only the last node of the string carries the code; inner nodes keep 0 unless another key
        // ends there.
        ptr.value = code;
        return tree;
    }

    /**
     * Build the key tree from the key strings of the current terminal.
     */
    public void init_keytry()
    {
        struct_tries tree = null;
        int tableSize = table.length;

        // Each table entry pairs a string-capability index with a key code; indexes outside the
        // Strings array are skipped and null strings add nothing. SP and cur_term must both be
        // set.
        for (int n = 0; n < tableSize; n++)
        {
            if (table[n].offset < STRCOUNT)
            {
                // Each add starts from the current SP._keytry, so later keys extend the tree built
                // by earlier ones, and a key string equal to an earlier one overwrites its code.
                tree = _nc_add_to_try(SP._keytry, cur_term.type.Strings[table[n].offset], (short) table[n].code);
                if (tree != null)
                    SP._keytry = tree;
            }
        }
    }

    /**
     * Prints a depth-first dump of the key tree, children before siblings, as numeric character
     * and code values.
     */
    private void vistree(struct_tries tree)
    {
        if (tree == null)
            return;
        System.out.println("tree.ch=" + (int) tree.ch);
        System.out.println("tree.value=" + (int) tree.value);
        vistree(tree.child);
        vistree(tree.sibling);
    }

    /**
     * Switch the keypad to transmit (flag true) or local mode, building the key tree on first use.
     */
    int _nc_keypad(boolean flag)
    {
        // The transmit or local keypad string is sent only when the terminal has one, and flushed
        // at once instead of staying in the output buffer.
        if (flag && Caps.keypad_xmit != null)
        {
            putp(Caps.keypad_xmit);
            try {
                SP._ofp.flush();
            } catch (Exception e) {}
        }
        else if (!flag && Caps.keypad_local != null)
        {
            putp(Caps.keypad_local);
            try {
                SP._ofp.flush();
            } catch (Exception e) {}
        }
        // The key tree is built on the first call either way, and SP._tried keeps later calls from
        // adding the keys again.
        if (SP._tried == 0)
        {
            init_keytry();
            SP._tried = 1;
        }
        return 0;
    }
    
    // Screen extension
    int _nc_slk_format = 0;

    public int[] acs_map = new int[128];

    public final boolean SLK_STDFMT()
    {
        // Formats 0 to 2 are the standard layout of one line of 8 labels up to 8 characters;
        // higher formats use 12 labels up to 5 characters on format - 2 lines, so format 4 gives 2
        // lines.
        return _nc_slk_format < 3;
    }
    public final int SLK_LINES()
    {
        return SLK_STDFMT() ? 1 : (_nc_slk_format - 2);
    }
    public final int MAX_SKEY()
    {
        return SLK_STDFMT() ? 8 : 12;
    }
    public final int MAX_SKEY_LEN()
    {
        return SLK_STDFMT() ? 8 : 5;
    }

    /*
     * The _nc_set_screen() function is used to associate values with the
     * 'SP' global variable.
     */
     struct_screen SP = null;

     void _nc_set_screen(struct_screen sp)
     {
         SP = sp;
     }

     boolean _nc_alloc_screen()
     {
         // Returns true whenever the constructor returns normally, since a newly created object is
         // not null.
         SP = new struct_screen(this);
         return SP != null;
     }

    struct_screen _nc_screen_chain = null;
     long _nc_outchars = 0;
     /**
      * Creates an instance bound to the default tty without loading a terminal entry.
      */
     public terminfo()
     {
         // Each constructor sets up the environment, then points the static stdout and stdin at a
         // fresh tty, replacing what any earlier instance set; _nc_outch becomes both the default
         // and the current output function for tputs.
         com.welbenex.term.jcurses.util.setup_env();
         defaultFilePtr = new tty();
         stdout = defaultFilePtr;
         stdin = defaultFilePtr;
         _nc_outch = new tputs_nc_outch(this);
         my_outch = _nc_outch;
     }
     /**
      * Creates an instance and sets up the terminal named by $TERM on fp.
      * @param fp
      */
     public terminfo(filePtr fp)
     {
         com.welbenex.term.jcurses.util.setup_env();
         defaultFilePtr = new tty();
         stdout = defaultFilePtr;
         stdin = defaultFilePtr;
         _nc_outch = new tputs_nc_outch(this);
         my_outch = _nc_outch;
         // Loads the entry named by $TERM; setupterm throws RuntimeException when none is found.
         setupterm(fp);
     }
     /**
      * Creates an instance and sets up the given terminal type on fp.
      * @param term
      * @param fp
      */
     public terminfo(String term, filePtr fp)
     {
         com.welbenex.term.jcurses.util.setup_env();
         defaultFilePtr = new tty();
         stdout = defaultFilePtr;
         stdin = defaultFilePtr;
         _nc_outch = new tputs_nc_outch(this);
         my_outch = _nc_outch;
         // setupterm throws for an unknown name or a generic or hardcopy entry, so construction
         // fails instead of returning an instance without a terminal.
         setupterm(term, fp);
     }
     /**
      * Loads the terminfo from the given TERM input string, fp file, and an error return.
     * @param term
     * @param fp
     * @param errret
     */
    public terminfo(String term, filePtr fp, integer errret)
     {
         com.welbenex.term.jcurses.util.setup_env();
         defaultFilePtr = new tty();
         stdout = defaultFilePtr;
         stdin = defaultFilePtr;
         _nc_outch = new tputs_nc_outch(this);
         my_outch = _nc_outch;
         // errret is set to 1 once the entry is loaded; for a missing entry setupterm throws
         // before touching it.
         setupterm(term, fp, errret);
     }

    /**
     * if _use_env variable is set then screen (window size)
     * is taken from the environment,  otherwise it's left as it was read in from terminfo
     */
    boolean _use_env = true;

    public int GET_TTY(tty fd, struct_termios buf)
    {
        return termios.tcgetattr(fd, buf);
    }
    public int SET_TTY(tty fd, struct_termios buf)
    {
        return termios.tcsetattr(fd, 2, buf);
    }

    tty defaultFilePtr;
    public static tty stdout;
    public static tty stdin;
    
    tputs_nc_outch _nc_outch;
    
    /**
     * Key-code table read by init_keytry: each entry gives a string-capability index and the key
     * code it produces.
     */
    private struct_table[] table = caps.getNames();

    /*
     * Older names for reset_prog_mode/reset_shell_mode.
     */
    public int fixterm()
    {
        // fixterm and resetterm only forward, so they return whatever reset_prog_mode and
        // reset_shell_mode return.
        return reset_prog_mode();
    }

    int resetterm()
    {
        return reset_shell_mode();
    }
    
    
    public int reset_prog_mode ()
    {
        // Reapplies the program-mode settings in Nttyb and switches the keypad back on if the
        // standard screen uses it; the tty result is ignored and 0 is returned whenever a terminal
        // is current.
        if (cur_term != null)
        {
            _nc_set_curterm (cur_term.Nttyb);
            if (SP != null && stdscr != null && stdscr._use_keypad)
                _nc_keypad (true);
            return 0;
        }
        return -1;
    }
    public int reset_shell_mode ()
    {
        // Order matters: pending output and the keypad-local string are flushed while the program
        // settings still apply, then Ottyb is restored, and only then are the screen's output and
        // input streams closed.
        if (cur_term != null)
        {
            if (SP != null) {
                try {
                    SP._ofp.flush();
                } catch (Exception e) {}
                _nc_keypad (false);
            }
            
            // The caller gets the result of restoring Ottyb, whatever happens when closing the
            // streams.
            int code = _nc_set_curterm (cur_term.Ottyb);

            try {
                if(SP._ofp != null)
                    SP._ofp.close();
            } catch (Exception e) {}
            try {
                if(SP._ifd != null)
                    SP._ifd.close();
            } catch (Exception e) {}
            return code;
        }
        return -1;
    }

    char erasechar()
    {
        // Both characters come from Ottyb, the settings reset_shell_mode restores, not from the
        // program-mode copy; 0xffff is returned when no terminal is current.
        if (cur_term != null)
            return cur_term.Ottyb.c_cc[5];
        else return 0xffff;
    }
    char killchar()
    {
        if (cur_term != null)
            return cur_term.Ottyb.c_cc[7];
        else return 0xffff;
    }

    /*
     * Change tty-modes.
     */
    public int echo()
    {
        // echo and noecho only record the choice on SP; no tty setting is changed here.
        SP._echo = true;
        return 0;
    }
    public int noecho()
    {
        SP._echo = false;
        return 0;
    }
    public int raw()
    {
        // Changes go into Nttyb, the program-mode settings that reset_prog_mode reapplies, and are
        // sent to the tty at once; raw also marks cbreak on.
        if (SP != null && cur_term != null)
        {
            SP._raw = true;
            SP._cbreak = 1;
            cur_term.Nttyb.c_lflag &= ~0x50;
            cur_term.Nttyb.c_iflag &= ~0x601;
            cur_term.Nttyb.c_cc[9] = (char)1;
            cur_term.Nttyb.c_cc[16] = (char)0;
            return _nc_set_curterm(cur_term.Nttyb);
        }
        return -1;
    }
    public int noraw()
    {
       // Restores the same two bit masks raw cleared and clears both flags, but leaves the two
       // control-character slots raw set as they are.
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
    public int cbreak()
    {
        // Unlike raw, cbreak clears 0x10 of c_lflag but sets 0x40, and clears only the value 2 of
        // c_iflag, so the 0x40 part of the 0x50 mask used by raw and lineinput stays on.
        SP._cbreak = 1;
        cur_term.Nttyb.c_lflag &= ~0x10;
        cur_term.Nttyb.c_iflag &= ~2;
        cur_term.Nttyb.c_lflag |= 0x40;
        cur_term.Nttyb.c_cc[9] = (char)1;
        cur_term.Nttyb.c_cc[16] = (char)0;
        return _nc_set_curterm(cur_term.Nttyb);
    }
    public int nocrmode()
    {
        return nocbreak();
    }
    public int nocbreak()
    {
        // Turns 0x10 and 2 back on but leaves 0x40 set and the control-character slots unchanged.
        SP._cbreak = 0;
        cur_term.Nttyb.c_lflag |= 0x10;
        cur_term.Nttyb.c_iflag |= 2;
        return _nc_set_curterm(cur_term.Nttyb);
    }
    public int qiflush()
    {
        // qiflush, noqiflush and intrflush all act on the single 0x80 bit of c_lflag; intrflush
        // with true has the same effect as qiflush.
        cur_term.Nttyb.c_lflag &= ~0x80;
        return _nc_set_curterm(cur_term.Nttyb);
    }
    public int noqiflush()
    {
        cur_term.Nttyb.c_lflag |= 0x80;
        return _nc_set_curterm(cur_term.Nttyb);
    }
    public int intrflush(struct_win_st win, int i, boolean flag)
    {
        if (flag)
            cur_term.Nttyb.c_lflag &= ~0x80;
        else cur_term.Nttyb.c_lflag |= 0x80;
        return _nc_set_curterm(cur_term.Nttyb);
    }
    public int lineinput(boolean flag)
    {
        // true sets the whole 0x50 mask, the same bits raw clears, and false clears them.
        if (flag)
            cur_term.Nttyb.c_lflag |= 0x50;
        else cur_term.Nttyb.c_lflag &= ~0x50;
        return _nc_set_curterm(cur_term.Nttyb);
    }
    public int nl ()
    {
        // nl and nonl only record the choice on SP; no tty setting is changed.
        SP._nl = true;
        return (0);
    }
    public int nonl ()
    {
        SP._nl = false;
        return (0);
    }

    public int grab_entry(String tn, struct_termtype tp)
    {
        // The file name buffer is local, so the path tried is not passed back; _nc_read_entry
        // returns 1 or 0, and that value is returned either way.
        StringBuffer filename = new StringBuffer();
        int status;

        if ( (status = _nc_read_entry(tn, filename, tp)) == 1)
           return (1);
    
       return(status);
    }
    
    /**
     * Replace the prototype command character in every string capability with the first character of $CC.
     */
    public void do_prototype()
    {
        // setupterm calls this only when both $CC and command_character are non-null; each
        // occurrence of the prototype character in each string is replaced, so with proto '^' and
        // CC "#" the string "^X" becomes "#X".
        char proto, CC;
        String tmp = util.getenv("CC");
        CC = tmp.charAt(0);
        proto = Caps.command_character.charAt(0);
        
        for (int i=0; i < STRCOUNT; i++)
            for(int j=0; (cur_term.type.Strings[i] != null) && (cur_term.type.Strings[i].length() > j) &&
                    (cur_term.type.Strings[i].charAt(j) != '\0'); j++)
                if ((cur_term.type.Strings[i]).charAt(j) == proto) {
                    // The replacement keeps the string length, so j stays valid while the string
                    // is rebuilt.
                    if ((j+1) < cur_term.type.Strings[i].length())
                        cur_term.type.Strings[i] = cur_term.type.Strings[i].substring(0, j) + CC + cur_term.type.Strings[i].substring(j+1);
                    else cur_term.type.Strings[i] = cur_term.type.Strings[i].substring(0,j) + CC;
                }
    }

    /**
    * set once a TERMINFO directory has been chosen
    */
    public boolean have_tic_directory = false;

    public void _nc_get_screensize(integer linep, integer colp)
    {
        // columns/lines as told by terminfo
        int lines = Caps.lines;
        int columns = Caps.columns;
        String rows, cols;

        // With _use_env false the terminfo size is returned as is and Caps is not rewritten.
        if (!_use_env)
        {
            linep.value = lines;
            colp.value = columns;
        }
        else // take the size from the environment
        {
            linep.value = 0;
            colp.value = 0;
            // Both values start at 0 so that an unset variable counts as missing.
            rows = util.getenv("LINES");
            if (rows != null)
                linep.value = util.atoi(rows);
            cols = util.getenv("COLUMNS");
            if (cols != null)
                colp.value = util.atoi(cols);
            if (linep.value > 0 && colp.value <= 0)
            {
            }
            // use the size from terminfo if the environment
            // did not give both values
            if ((linep.value <= 0 || colp.value <= 0)
                && lines > 0 && columns > 0)
            {
                // For LINES=40 with COLUMNS unset and a 24 by 80 entry, both values come from the
                // entry, giving 24 by 80 rather than 40 by 80.
                linep.value = lines;
                colp.value = columns;
            }
            if (linep.value <= 0 || colp.value <= 0)
            {
                // just set lines/columns to 24/80 instead
                linep.value = 24;
                colp.value = 80;
            }

            // The chosen size is written back into Caps as shorts, so later reads of Caps.lines
            // and Caps.columns see the environment's size.
            Caps.lines = (short)linep.value;
            Caps.columns = (short)colp.value;
        }
        // A tab size is set in both branches: init_tabs when the entry has it, else 8.
        if (Caps.init_tabs != -1) // set tabsize to init_tabs (according to
            // standard)
            TABSIZE.value = Caps.init_tabs;
        else TABSIZE.value = 8;
    }
    
    /**
     * setupterm fills LINES and COLS through _nc_get_screensize, and each call of that method also
     * sets TABSIZE.
     */
    public integer LINES = new integer();
    public integer COLS = new integer();
    public integer TABSIZE = new integer();

    /**
     * All overloads end in the three-argument setupterm; a null name means $TERM, and the forms
     * without a file use the default tty.
     */
    public int setupterm()
    {
        return setupterm(null, defaultFilePtr, null);
    }
    public int setupterm(filePtr FileDescription)
    {
        return setupterm(null, FileDescription, null);
    }
    public int setupterm(String tname, filePtr FileDescription)
    {
        return setupterm(tname, FileDescription, null);
    }
    public int setterm(String tname)
    {
        return setupterm(tname,defaultFilePtr, null);
    }
    public int setupterm(String tname, filePtr FileDescription, integer errret)
    {
        int             status;
        struct_term     term_ptr;
        struct_termtype fallback = null;
    
        // A missing or empty TERM is thrown as RuntimeException, not returned as a code.
        if (tname == null) 
        {
           tname = util.getenv("TERM");
           if(tname == null || tname.length() == 0 || tname.charAt(0) == '\0')
               throw new RuntimeException("TERM environment variable not set.");
        }
            
        // A fresh struct_term is filled first and made current only after its entry was read, so a
        // failed lookup leaves the previous cur_term in place.
        term_ptr = new struct_term();
        status = grab_entry(tname, term_ptr.type);
    
        // Try the fallback entry if the entry on disk could not be read
        if (status != 1)
        {
            fallback = _nc_fallback(tname);
            if (fallback != null)
            {
                term_ptr.type = fallback;
                status = 1;
            }
        }
        // Failures are thrown, not returned, so a caller wanting a status must catch
        // RuntimeException.
        if (status == -1)
            throw new RuntimeException("terminals database is inaccessible");
        if (status == 0)
            throw new RuntimeException( "'" + tname + "': unknown terminal type.");
        // make it the current terminal
        set_curterm(term_ptr);
        
        // populate the caps
        Caps = new caps(this);

        // replace the prototype command character with $CC
        if (Caps.command_character != null && util.getenv("CC") != null)
            do_prototype();

        // copy the terminal names, up to the first null
        ttytype = new String(cur_term.type.term_names).substring(0,255);
        // The names are cut to 255 characters, then at the first null, leaving just the name list
        // such as "vt100|dec vt100".
        ttytype = ttytype.substring(0,(ttytype.indexOf("\0") >= 0 ? ttytype.indexOf("\0") : ttytype.length()));

        // set the file descriptor in the cur_term driver object
        if (!isatty(FileDescription)) {
            // A FileDescription that is not a tty is replaced by a tty on System.err, so Filedes
            // is always a tty for the termios calls.
            FileDescription = new tty(System.err);
        }
        cur_term.Filedes = (tty)FileDescription;
        _nc_get_screensize(LINES , COLS );
    
        // errret is set before the generic and hardcopy checks, so a caller catching those
        // exceptions still sees 1 for an entry that was found.
        if(errret != null)
             errret.value = 1;                  // database was found
        if (Caps.generic_type)
            throw new RuntimeException("'" + tname + "': I need something more specific.");
        if (Caps.hard_copy)
            throw new RuntimeException("'" + tname + "': I can't handle hardcopy terminals.");
        return 0;                             // is always successful.
    }

     public static byte[] tempByte = new byte[2];
     
     public static void putc(int ch, filePtr os)
     {
         try {

             // A tty receives the low 8 bits as a one-character string; any other filePtr gets the
             // int unchanged, and an I/O error becomes a RuntimeException.
             if (os instanceof tty)
                 ((tty)os).write(""+((char)(ch & 255)));
             else
                 os.write(ch);
         } catch(Exception e) {
             throw new RuntimeException("Error during term.putc: " + e);
         }
     }

    public int _nc_nulls_sent = 0;

    private tputs_callable my_outch; // output function used for padding
    public int delay_output ( int ms )
    {
       // With a known baud rate the delay is either slept or sent as padding; with none, output is
       // flushed first so the delay follows the text already written, then the thread sleeps.
       if (cur_term != null && cur_term._baudrate > 0)
       {
           // no_pad_char means no padding character can be sent, so the delay is taken as a sleep.
           if (Caps.no_pad_char)
           {
               try {
            	   Thread.sleep(ms);
               } catch (Exception e) {}
           }
           else
           {
              // pad with null characters for the duration at the current baud rate

              int nullcount;
              if (Caps.pad_char != null) {
               }
               // About ten bits go out per character, so ms milliseconds at baud bits per second
               // take ms * baud / 10000 characters; 10 ms at 9600 baud gives 9 nulls.
               nullcount = ((ms * cur_term._baudrate) / 10000);
               // _nc_nulls_sent keeps a running total of padding characters across calls.
               _nc_nulls_sent += nullcount;

              for (; nullcount > 0; nullcount--)
                my_outch.call(0);
              // flush the padding if it went to the default output
              if (my_outch instanceof tputs_nc_outch)
              {
                  try {

                      if (SP != null) {
                          SP._ofp.flush();
                          }
                      else System.out.flush();
                  } catch(Exception e) {}
              }
           }
        }
       else // no baud rate known: flush and sleep
       {
           try {
                  if (SP != null)
                      SP._ofp.flush();
                  else System.out.flush();
           } catch (Exception e) {}
           try {
        	          Thread.sleep(ms);
           } catch (Exception e) {}
       }
       return (0);
    }

    public int putp(String myString)
    {
        // putp is tputs with one affected line and the default output function.
        return tputs(myString, 1, _nc_outch);
    }

    public int tputs(String myString, int affcnt)
    {
        return tputs(myString, affcnt, _nc_outch);
    }

    public int tputs(String myString)
    {
        return tputs(myString, 1, _nc_outch);
    }
    
    public int tputs(String myString, int affcnt, tputs_callable outc)
    {
        int trailpad;								/*. . . pad required after this string */
        int cp = 0;

        if (debugMode)
        {
            String addrbuf = null;
            if (outc instanceof tputs_nc_outch)
                addrbuf = "tputs_nc_outch";
            else addrbuf = outc.toString();

            System.out.println("tputs(" + trace._nc_visbuf(myString) + ", " + affcnt + ", " + addrbuf + ") called");
        }

        // The absent and cancelled markers are compared by reference, so only those exact objects
        // are caught; an empty string is rejected too.
        if ((myString == tic.ABSENT_STRING) ||
                (myString == tic.CANCELLED_STRING) ||
                myString.length() == 0) {			
            if (debugMode)
                System.out.println("error: string passed is absent or cancelled or of zero length");
            return (-1);
        }
        
        boolean always_delay;
        boolean normal_delay;
    
        // Without a current terminal normal delays are honoured; otherwise bell and flash strings
        // always delay, and other strings delay only when the terminal lacks xon/xoff, has a
        // padding_baud_rate and runs at or above it.
        if (cur_term == null)
        {
            always_delay = false;
            normal_delay = true;
         }
         else
         {
            always_delay = myString.equals(Caps.bell) || myString.equals(Caps.flash_screen);
            normal_delay = (!Caps.xon_xoff && Caps.padding_baud_rate != 0)
                && (cur_term == null || cur_term._baudrate >= Caps.padding_baud_rate);
         }
    
        trailpad = 0;
    
        // leading digits give a delay to perform after the string
        for (cp = 0; cp < myString.length() && Character.isDigit(myString.charAt(cp)); cp++)
        {
            trailpad = trailpad * 10 + (myString.charAt(cp)-48);
        }
        // Delays are kept in tenths of a millisecond: "20.5*abc" gives 20 * 10 + 5 = 205,
        // multiplied by affcnt because '*' follows, and only one digit after the point counts.
        trailpad *= 10;
        if ( cp < myString.length() && ( myString.charAt(cp) == '.'))
        {
            cp++;
            // really expect only 1 digit after the '.', but be flexible
            if ( cp < myString.length() )
            {
                if (Character.isDigit(myString.charAt(cp)))
                {
                    trailpad += myString.charAt(cp) - 48;
                    cp++;
                }
                for ( ; cp < myString.length() && 
                        Character.isDigit(myString.charAt(cp)); cp++);
            }
        }
        if ( cp < myString.length() && ( myString.charAt(cp) == '*'))
        {
            trailpad *= affcnt;
            cp++;
        }
        // my_outch points at outc for the duration so delay_output sends padding through the same
        // function as the text; it is reset to _nc_outch at the end.
        my_outch = outc;
        while(cp < myString.length())
        {
            if (!(myString.charAt(cp) == '$'))
                outc.call(myString.charAt(cp));
            else
            {
                cp++;	/* now pointing at char after $ */
                if ( !(cp < myString.length() && (myString.charAt(cp) == '<')))
                {
                    /* not the $< construct */
                    /* print the $ and the character after it */
                    outc.call('$');
                    if (cp < myString.length())
                        outc.call(myString.charAt(cp));
                }
                else 
                {
                    cp++;	/* now pointing at padding or string */
                    // $< counts as a delay only if a digit or '.' follows and a '>' appears
                    // somewhere later; otherwise $ and < are sent and the loop continues without
                    // advancing, so the character after < is handled normally.
                    if (!(cp < myString.length() && (Character.isDigit(myString.charAt(cp)) || (myString.charAt(cp) == '.')) &&
                            myString.substring(cp).indexOf(">") >= 0 ))
                    {
                        // not a properly formatted $ construct
                        // print the $< and go on with the current character
                        outc.call('$');
                        outc.call('<');
                        continue;
                    }
                    else
                    {
                         // For "$<5.3*>" with affcnt 4, number is 53, then 212 after '*', and
                         // delay_output is asked for 21 ms; a '/' suffix makes the delay happen
                         // even when normal delays are off.
                         int number = 0;
                         for ( ; cp < myString.length() && Character.isDigit(myString.charAt(cp)); cp++)
                             number = number * 10 + (myString.charAt(cp)-48);
                         number *= 10;
                         if (cp < myString.length() && (myString.charAt(cp) == '.'))
                         {
                            cp++;	/* now pointing at tenths digit */
                            if (cp < myString.length() && Character.isDigit(myString.charAt(cp)))
                            {
                                number += myString.charAt(cp)-48;
                                cp++;
                            }
                            /* ignore any further digits */
                            for ( ; cp < myString.length() && Character.isDigit(myString.charAt(cp)); cp++);
                        }
                        boolean mandatory = false;
                        while ((cp < myString.length() && (myString.charAt(cp) == '*' || myString.charAt(cp) == '/'))) {
                            if ((cp < myString.length() && (myString.charAt(cp) == '*'))) {
                                number *= affcnt;	/* proportional to affected lines */
                                cp++;
                            } else {
                                /* only suffix allowed is / */
                                mandatory = true;	/* cannot be ignored */
                                cp++;	/* now pointing at next suffix change */
                            }
                        } // end while
                        if (number > 0)
                        {
                            if ((always_delay) || (normal_delay) || (mandatory))
                                delay_output(number / 10);
                        }
                    }
                }
            }
            // cp rests on the last character handled, the '>' in the delay case, and the increment
            // below steps past it.
            if(cp >= myString.length())
                break;

            cp++;
        };
    
        if (trailpad > 0) {
            if ((always_delay) || (normal_delay))
                delay_output(trailpad / 10);
        }
        // restore the default output function
        my_outch = _nc_outch;
        return (0);
    }

    //////////////////////////////////////////////////////////////
    // lookup of capabilities by terminfo name
    //////////////////////////////////////////////////////////////
    
    public int tigetflag(String capName)
    {  
        // Lookup is a linear search by full capability name; no terminal or an unknown name gives
        // tic.ABSENT_BOOLEAN instead of 0 or 1.
        if (cur_term != null)
        {
            for (int i = 0; i < BOOLCOUNT; i++)
                if (capName.equals(boolnames[i]))
                    return (cur_term.type.Booleans[i]) ? 1 : 0;
        }
        return (tic.ABSENT_BOOLEAN);
    }

    public int tigetnum(String capName)
    {
        if (cur_term != null)
        {
            for (int i = 0; i < NUMCOUNT; i++)
                if (capName.equals(numnames[i]))
                    return (cur_term.type.Numbers[i]);
        }
         // An unknown name or no terminal gives tic.CANCELLED_NUMERIC, while a known capability
         // gives the stored value, which _nc_read_file_entry sets to tic.ABSENT_NUMERIC when the
         // entry lacks it.
         return (tic.CANCELLED_NUMERIC);
    }
    
    public String tigetstr(String capName)
    {
        if (cur_term != null)
        {
            for (int i = 0; i < STRCOUNT; i++)
                if (capName.equals(strnames[i]))
                    return (cur_term.type.Strings[i]);
        }
        // An unknown name gives tic.CANCELLED_STRING; a known capability gives the stored value,
        // which _nc_read_file_entry leaves null for an offset outside the table.
        return (tic.CANCELLED_STRING);
    }
    
     /**
      *                       tparam.c
      */
     private string out_buff = null;
     /**
      * tparm writes its output through save_text into out_buff; out_used is the length so far and
      * out_size the capacity, and the buffer is kept and reused across calls.
      */
     private int     out_size;
     private int    out_used;
     private final char L_BRACE = '{';
     /**
      * Expression stack for tparm holding values as decimal strings; stack_ptr is the next free
      * slot and is reset at the start of each tparm call.
      */
     private final int STACKSIZE = 20;
     private String[] stack = new String[STACKSIZE];
     int stack_ptr = 0;  /* next free stack element */
     private void save_text(String s)
     {
       int want = s.length();
       // need counts the text, a terminating null and what is already used; past the capacity the
       // buffer grows to twice need, so with 10 used, 5 wanted and a capacity of 12 it grows to
       // 32.
       int need = (want + 1 + out_used);

       if (need > out_size)
       {
            out_size = (need *= 2);
            if (out_buff == null)
                 out_buff =  new string(out_size);
            else  out_buff.resize(out_size);
       }
       // The null goes after the text but out_used advances only by the text length, so the next
       // write starts on top of it and the output always ends in a null.
       s = s+"\0";
       out_buff.replace(out_used, s);
       out_used += want;
     }
     /**
         * Avoid null characters - they are stored as 0x80.
         */
     private void save_char(int c)
     {
         // make sure null gets redirected to the char 0x80
         if (c == 0)
              c = 0x80;
         String text = ""+((char)c);
         save_text( text );
     }
     /**
      * Push a number; ignored when the stack is full.
      * @param x
      */
     private void npush(int x)
     {
         // Numbers are stored as decimal text so %s and %d can pop them as strings; a push onto a
         // full stack of 20 is dropped.
         if (stack_ptr < STACKSIZE) {
             stack[stack_ptr] = ""+x;
             stack_ptr++;
         }
     }
     /**
      * Pop a number; 0 if the stack is empty or the entry is not a number.
      * @return
      */
     private int npop()
     {
         int returnCode = 0;
         // An empty stack yields 0, and a slot that does not parse as an int also yields 0.
         stack_ptr--;
         if(stack_ptr < 0)
             return(returnCode);
         else
         {
             try {
            	 returnCode  = Integer.valueOf(stack[stack_ptr]);
             } catch(Exception e) {}
         }
         return(returnCode);
     }
    /**
     * pop a string; null if the stack is empty.
     * 
     */
     private String spop()
     {
        String returnCode = null;
        returnCode = (stack_ptr > 0) ? stack[--stack_ptr] : null;
         
        return(returnCode);
     }
     /**
      * Instantiate the parameterized string myString with the given parameters.
      */
     public String tparm(String myString, String params[])
     {
         // Variables a-z are local to each call and start at 0; varused tracks how many have been
         // cleared, and %P or %g clear every slot up to the one named before using it.
         int NUM_VARS = 26;
         int[] variable = new int[NUM_VARS]; 
         int varnum;
         int varused = -1;		// Int  number of variables stored
         int cp = 0;

         int y, x, number;
         String s;
         String result;
         out_used = 0;
         if (myString == null)
           return null;

         /* count number arguments */
        number = 0;

        int popcount = 0;
        boolean hasP = false;	// any %p1 - %p9 in the string
        // This pass only counts: number is the count of %d, %s, %c and %0 to %9, popcount the
        // highest %pN, and %i raises popcount to at least 2; %% is skipped so its second % is not
        // read as a conversion.
        for(cp = 0; cp < myString.length(); cp++)
        {
            if ((myString.charAt(cp) == '%') && (cp+1) < myString.length()) 
            {
                switch(myString.charAt(cp+1))
                {
                case 'd':		/* FALLTHRU */
                case 's':
                case 'c':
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
                    number++;
                    break;
                case 'p':
                    // For %p, cp moves to the 'p' and the digit after it is checked, so
                    // "%p1%d%p3%d" gives popcount 3 and hasP true.
                    cp++;
                    if ((cp+1) < myString.length() && (myString.charAt(cp+1) >= '1') && (myString.charAt(cp+1) <= '9'))
                    {
                        int c = myString.charAt(cp+1) - '0';
                        hasP = true;
                        if (c > popcount)
                        {
                            popcount = c;
                        }
                    }
                    break;
                case 'i':
                    if (popcount < 2)
                        popcount = 2;
                    break;
                case '%':
                    cp++;
                    break;	/* skip %% */
                default:
                    break;
               }
            }
         }
         
         if (number > 9)
             number = 9;
         // Missing entries of params read as 0; extra entries are ignored. For "%p1%d%p3%d",
         // popcount 3 and number 2 give an array of 3.
         String [] param = new String[Math.max(popcount, number)];
         System.arraycopy(params, 0, param, 0, Math.min(params.length, param.length));
         stack_ptr = 0;
        
         // for old terminfo, force literal parms into the correct positions.
         if (!hasP)
         {
             // Without any %p the parameters are pushed last to first so the first is on top: for
             // "%d;%d" with 10 and 20, 20 goes in first and the first %d pops 10.
             popcount = number;
             int tempnum;
             for (int i = number - 1; i >= 0; i--)
             {
                 try {
                     tempnum = Integer.valueOf(param[i]);
                 } catch (Exception e) {
                     tempnum = 0;
                 }
                 npush(tempnum);
             }
         }

         for (cp = 0; cp < myString.length(); cp++)
         {
             if (!(myString.charAt(cp) == '%'))	/* not a meta-char */
             {
                 // Literal characters go through save_char, so a null in the format comes out as
                 // 0x80.
                 save_char(myString.charAt(cp));
             }
             else
             {
                 cp++;	/* pointing at the character after '%' */
                 // A lone % at the end of the format ends the expansion.
                 if (!(cp < myString.length()))
                     break;
                 switch (myString.charAt(cp))
                 {
                 case '%':
                     save_char('%');
                     break;
                 case 'p':    // push parameter 1-9
                     cp++;	/* pointing at param to push */
                     if ((cp < myString.length()) &&  
                             (myString.charAt(cp) >= '1') && (myString.charAt(cp) <= '9'))
                     {
                         int tempnum;
                         try {
                              // '1' to '9' index param 0 to 8; a missing or non-numeric parameter
                              // pushes 0.
                              tempnum = Integer.valueOf(param[myString.charAt(cp) - 0x31]);
                          } catch (Exception e) {
                              tempnum = 0;
                          }
                         npush(tempnum);
                     }
                     break;
               case 'P':			/* pop top of stack and save in variable a-z */
                     cp++;	/* pointing at variable to pop to */
                     if ((cp < myString.length()))
                     {
                         // Only 'a' to 'z' name variables; any other character after %P pops
                         // nothing.
                         varnum = myString.charAt(cp) - 'a';
                         if (varnum >= 0 && varnum < NUM_VARS)
                         {
                             while(varused < varnum)
                                     variable[++varused] = 0;
                             variable[varnum] = npop();
                         }
                     }
                     break;
               case 'g':			/* push value of variable a-z onto the stack */
                     cp++;	/* pointing at variable to push */
                     if ((cp < myString.length()))
                     {
                         varnum = myString.charAt(cp) - 'a';
                         if (varnum >= 0 && varnum < NUM_VARS)
                         {
                             while (varused < varnum)
                                     variable[++varused] = 0;
                             npush(variable[varnum]);
                         }
                     }
                     break;
               case '\'':			/* push a character constant */
                     cp++;	/* pointing at character */
                     if ((cp < myString.length()))
                     {
                         // Pushes the character code and leaves cp on the closing quote, which the
                         // loop's increment skips; %'A' pushes 65.
                         npush(myString.charAt(cp));
                         cp++;	/* pointing at closing ' */
                     }
                     break;
               case '{':			/* push an integer constant */
                     number = 0;
                     cp++;	/* pointing at the first digit */
                     if ((cp < myString.length()))
                     {
                         // empty braces ("{}") evaluate to zero
                         while ((cp < myString.length()) && (myString.charAt(cp) >= '0') && (myString.charAt(cp) <= '9'))
                         {
                             number = number * 10 + (myString.charAt(cp) - '0');
                               cp++;
                         }
                         // cp is left on the closing brace, which the loop's increment skips;
                         // %{12} pushes 12.
                         npush(number);
                     }
                     break;
               case '+':			/* add the top two values on the stack */
                     npush(npop() + npop());
                     break;
               case '-':			/* subtract the top of the stack from what is beneath it */
                     // For order-dependent operators the top of the stack is the right operand:
                     // %{7}%{2}%- pushes 5 and %{7}%{2}%m pushes 1.
                     y = npop();
                     x = npop();
                     npush(x - y);
                     break;
               case '*':			/* multiply top two values on the stack */
                     npush(npop() * npop());
                     break;
               case '/':			/* divide what is beneath the top by the top */
                     y = npop();
                     x = npop();
                     npush(x / y);
                     break;
               case 'm':			/* modulo */
                     y = npop();
                     x = npop();
                     npush(x % y);
                     break;
               case '&':			/* AND together */
                     npush(npop() & npop());
                     break;
               case '|':			/* OR together */
                     npush(npop() | npop());
                     break;
               case '^':			/* XOR together */
                     npush(npop() ^ npop());
                     break;
               case '=':			/* equality comparator */
                     y = npop();
                     x = npop();
                     npush((x == y) ? 1 : 0);
                     break;
               case '>':			/* greater than ? */
                     y = npop();
                     x = npop();
                     npush((x > y) ? 1 : 0);
                     break;
               case '<':			/* less than? */
                     y = npop();
                     x = npop();
                     npush((x < y) ? 1 : 0);
                     break;
               case 'A':			/* logical AND */
                     // A non-short-circuit & makes both operands pop even when the first is 0,
                     // keeping the stack balanced.
                     npush((npop() != 0 & npop() != 0) ? 1 : 0);
                     break;
               case 'O':			/* logical OR */
                     // The same holds for %O, which combines two zero tests with & so both values
                     // are always popped.
                     npush((npop() == 0 & npop() == 0) ? 0 : 1);
                     break;
               case '!':			/* logical NOT */
                     npush((npop() == 0) ? 1 : 0);
                     break;
               case '~':			/* bitwise complement */
                     npush(~npop());
                     break;

               case 'i':			/* increment */
                     // The first two params are incremented.
                     String pat;
                     int tempnum;
                     try {
                          // The first pass made param at least two long whenever %i appears, so
                          // both indexes exist; only the array changes, so the increment reaches
                          // values pushed later with %p1 and %p2, turning "5" and "9" into "6" and
                          // "10".
                          tempnum = Integer.valueOf(param[0]);
                      } catch (Exception e) {
                          tempnum = 0;
                      }
                     pat = ""+(tempnum + 1);
                     param[0] = pat;
                     try {
                          tempnum = Integer.valueOf(param[1]);
                      } catch (Exception e) {
                          tempnum = 0;
                      }
                     pat = ""+(tempnum + 1);
                     param[1] = pat;
                     break;
               case '?':		/* if: nothing to do */
                     break;
               case 't':
                     x = npop();
                     // If predicate is false, skip to the "else" or "endif".
                     if (x == 0) {
                         // level counts nested %? so only this conditional's own %e or %; stops
                         // the scan; cp stays on that e or ;, so after %e the else part runs and
                         // after %; expansion continues.
                         int level = 0;
                         cp++;	/* skip to next data in read buffer */
                         for (; cp < myString.length(); cp++) {
                             if (myString.charAt(cp) == '%') {
                                 cp++;
                                 if (cp < myString.length()) {
                                       if (myString.charAt(cp) == '?') {
                                           level++;	/* nested if */
                                       }
                                       else if (myString.charAt(cp) == ';') {
                                                 if (level > 0)
                                                     level--;
                                                 else
                                                    break;
                                       }
                                       else if (myString.charAt(cp) == 'e' && level == 0) {
                                                 break;
                                           }
                                  }
                              }
                         }
                     }
                     break;
               case 'e':			/* else around a logical test */
                        // Always skip to the "endif".
                        cp++;
                        {
                            // Reaching %e means the then part ran, so everything up to the
                            // matching %; is skipped, again counting nested %? levels.
                            int level = 0;
                            for (; cp < myString.length(); cp++) {
                                if (myString.charAt(cp) == '%') {
                                     cp++;
                                     if (cp < myString.length()) {
                                           if (myString.charAt(cp) == '?') {
                                                 level++;
                                            }
                                            else if (myString.charAt(cp) == ';') {
                                                      if (level > 0) {
                                                          level--;
                                                      }
                                                      else
                                                          break;
                                              }
                                        }
                                  }
                            }
                        }   
                        break;
               case ';':			/* endif: nothing to do */
                     break;
               case 'c':			/* output the top of the stack as a character */
                     save_char(npop());
                     break;
               case 's':			/* output the top of the stack as a string */
                     // %s and %d both pop the stored text directly, so a value pushed as 42 is
                     // written as "42".
                     s = spop();
                     save_text(s);
                     break;
               case 'd':			/* output the top of the stack */
                     s = spop();
                     save_text(s);
                     break;
              case 'x':			/* conversion of hexadecimal, lowercase */
                      // %x writes lowercase hex without padding, so 255 becomes ff.
                      s = Integer.toHexString(npop());
                      save_text(s);
                      break;
              case ':':			/* nothing to do */
                      break;
              case '0':			/* %02d, %02x, %03d, %03x */
                   cp++;
                   if (cp < myString.length()) { 
                           if (myString.charAt(cp) == '2') {
                               cp++;
                               if (cp < myString.length()) {
                               if (myString.charAt(cp) == 'd') {
                                      // %02d pads with zeros to two digits, so 7 becomes "07"; any
                                      // other letter after the width neither pops nor writes
                                      // anything.
                                      s = String.format("%02d", npop());
                                      save_text(s);
                               }
                               else if (myString.charAt(cp) == 'x') {
                                           s = String.format("%02x", npop());
                                           save_text(s);
                                      }
                             }
                           }
                           else if (myString.charAt(cp) == '3') {
                              cp++;
                              if (cp < myString.length()) {
                                if (myString.charAt(cp) == 'd') {
                                      s = String.format("%03d", npop());
                                      save_text(s);
                                }
                                else if (myString.charAt(cp) == 'x') {
                                        s = String.format("%03x", npop());
                                        save_text(s);
                                     }
                           }
                                                  
                         }
                   }
                   break;
              case '2':			/* %2d, %2x: at least 2 characters */
                      cp++;
                      if (cp < myString.length()) {
                          if (myString.charAt(cp) == 'd') {
                              // %2d pads with spaces instead, so 7 becomes " 7".
                              s = String.format("%2d", npop());
                              save_text(s);
                          }
                          else if (myString.charAt(cp) == 'x') {
                                   s = String.format("%2x", npop());
                                   save_text(s);
                               }
                      }
                      break;
              case '3':			/* %3d, %3x: at least 3 characters */
                   cp++;
                   if (cp < myString.length()) {
                        if (myString.charAt(cp) == 'd') {
                            s = String.format("%3d", npop());
                            save_text(s);
                        }
                        else if (myString.charAt(cp) == 'x') { 
                                  s = String.format("%3x", npop());
                                  save_text(s);
                             }
                      }
                   break;
              default:
                  break;
          
             }
         }
         }
         // make sure there is a buffer to return
         if (out_buff == null)
             out_buff = new string(1);
         if (out_used == 0) {
             out_buff.setCharAt(0, 0);
         }
         result = out_buff.toString();              
         return result; 
     }
    
     /**
      * Each fixed-arity overload only turns its ints into decimal strings for the array form,
      * which parses them back when they are pushed.
      */
     public String tparm(String myString, int value1)
     {
         String[] param = new String[1];
         param[0] = Integer.toString(value1);
         return tparm(myString, param);
     }
     public String tparm(String myString, int value1, int value2)
     {
         String[] param = new String[2];
         param[0] = Integer.toString(value1);
         param[1] = Integer.toString(value2);
         return tparm(myString, param);
     }
     public String tparm(String myString, int value1, int value2, int value3)
     {
         String[] param = new String[3];
         param[0] = Integer.toString(value1);
         param[1] = Integer.toString(value2);
         param[2] = Integer.toString(value3);
         return tparm(myString, param);
     }
     public String tparm(String myString, int value1, int value2, int value3,
                         int value4)
     {
         String[] param = new String[4];
         param[0] = Integer.toString(value1);
         param[1] = Integer.toString(value2);
         param[2] = Integer.toString(value3);
         param[3] = Integer.toString(value4);
         return tparm(myString, param);
     }
     public String tparm(String myString, int value1, int value2, int value3,
                         int value4, int value5)
     {
         String[] param = new String[5];
         param[0] = Integer.toString(value1);
         param[1] = Integer.toString(value2);
         param[2] = Integer.toString(value3);
         param[3] = Integer.toString(value4);
         param[4] = Integer.toString(value5);
         return tparm(myString, param);
     }
     public String tparm(String myString, int value1, int value2, int value3,
                         int value4, int value5, int value6)
     {
         String[] param = new String[6];
         param[0] = Integer.toString(value1);
         param[1] = Integer.toString(value2);
         param[2] = Integer.toString(value3);
         param[3] = Integer.toString(value4);
         param[4] = Integer.toString(value5);
         param[5] = Integer.toString(value6);
         return tparm(myString, param);
     }
     public String tparm(String myString, int value1, int value2, int value3,
                         int value4, int value5, int value6, int value7)
     {
         String[] param = new String[7];
         param[0] = Integer.toString(value1);
         param[1] = Integer.toString(value2);
         param[2] = Integer.toString(value3);
         param[3] = Integer.toString(value4);
         param[4] = Integer.toString(value5);
         param[5] = Integer.toString(value6);
         param[6] = Integer.toString(value7);
         return tparm(myString, param);
     }
     public String tparm(String myString, int value1, int value2, int value3,
                         int value4, int value5, int value6, int value7, int value8)
     {
         String[] param = new String[8];
         param[0] = Integer.toString(value1);
         param[1] = Integer.toString(value2);
         param[2] = Integer.toString(value3);
         param[3] = Integer.toString(value4);
         param[4] = Integer.toString(value5);
         param[5] = Integer.toString(value6);
         param[6] = Integer.toString(value7);
         param[7] = Integer.toString(value8);
         return tparm(myString, param);
     }
     public String tparm(String myString, int value1, int value2, int value3,
                         int value4, int value5, int value6, int value7, int value8, 
                         int value9)
     {
         String[] param = new String[9];
         param[0] = Integer.toString(value1);
         param[1] = Integer.toString(value2);
         param[2] = Integer.toString(value3);
         param[3] = Integer.toString(value4);
         param[4] = Integer.toString(value5);
         param[5] = Integer.toString(value6);
         param[6] = Integer.toString(value7);
         param[7] = Integer.toString(value8);
         param[8] = Integer.toString(value9);
         return tparm(myString, param);
     }

	 /**
	  * Attribute strings go to tputs with one affected line and the default output, not to the
	  * outc given to vidputs.
	  */
	 public void doPut(String mode)
	 {
	     tputs(mode);
	 }
     /**
      * TurnOn and TurnOff send mode only when a mask bit is set and the terminal defines the
      * string; a null string is skipped without output.
      */
     public void TurnOn(int turn_on, int mask, String mode)
     {
         if((turn_on & mask) != 0 && mode != null)
         {
             doPut(mode);
         }
      }
     public void TurnOff(int turn_off, int mask, String mode)
     {
         if ((turn_off & mask) != 0 && mode != null)
         {
             doPut(mode);
             turn_off &= ~mask;
         }
     }
    /**
     * Attribute state last sent; vidputs loads it from SP._current_attr when a screen exists and
     * stores the new state here only when none does.
     */
    private int previous_attr = 0;
    // attribute bits in the order of the no_color_video bits
    private final int[] vidtable = { 0x10000, 0x20000, 0x40000, 
                                     0x80000, 0x100000, 0x200000, 0x400000,
                                     0x800000, 0x1000000 };
     /**
      * Output the terminal modes needed to switch to newmode through outc.
      * @param newmode
      * @param outc
      * @return
      */
    public int vidputs(int newmode, tputs_callable outc)
    {
        boolean reverse = false;
        boolean used_ncv = false;
    
        if (SP != null)
            previous_attr = SP._current_attr;
        
        // Strip out if XMC
        if ((Caps.magic_cookie_glitch > 0))
             newmode &= ~SP._xmc_suppress;
        // drop attributes that cannot be combined with color
        if ((newmode & 0x7e000000) != 0 && (Caps.no_color_video > 0))
        {
            // Bit n of no_color_video names vidtable[n]: with color bits in newmode and
            // no_color_video 0x20, bit 5 drops 0x200000, bold by the TurnOn table below. Reverse
            // is not dropped but handled by negating the color pair.
            for (int n = 0; n < vidtable.length; n++)
                if
               (((1<<n) & Caps.no_color_video) != 0
                 && (vidtable[n] & newmode) != 0)
                {
                    used_ncv = true;
                    if (vidtable[n] == 0x40000)
                        reverse = true;
                    else newmode &= ~vidtable[n];
                }
        }
        // Nothing is sent when the request, after stripping, matches the current state.
        if (newmode == previous_attr)
            return 0;

        // A negative pair marks reverse carried through color, for the new and the current
        // attributes alike, so _nc_do_color can tell them apart.
        int pair = curses.PAIR_NUMBER(newmode);
        int current_pair = curses.PAIR_NUMBER(previous_attr);

        if (reverse)
        {
            newmode &= ~0x40000;
            pair = -pair;
        }
    
        if ((previous_attr & 0x40000) != 0)
            current_pair = -current_pair;
    
        // 0x81ffffff is every bit outside the color-pair field 0x7e000000, so turn_off and turn_on
        // list only the non-color attributes that change.
        int turn_off = (~newmode) & previous_attr & 0x81ffffff; //int
        int turn_on = (newmode) & ~previous_attr  & 0x81ffffff; // int
    
        // The color is sent here only when the new pair is 0 and differs from the current one,
        // after which the color bits are cleared from previous_attr.
        if ((SP == null ||(SP._coloron)) && (pair == 0 && pair != current_pair))
        {
            Color._nc_do_color(pair, reverse, outc);
            previous_attr &= 0x81ffffff;
        }

        // Mode 0 means plain text: alt charset is left with its own string, then
        // exit_attribute_mode clears the rest if anything is still set.
        if (newmode == 0)
        {
            if ((previous_attr & 0x1000000) != 0
                && Caps.exit_alt_charset_mode != null)
            {
                doPut(Caps.exit_alt_charset_mode);
                previous_attr &= 0xfeffffff;
            }
            if (previous_attr != 0)
            {
                doPut(Caps.exit_attribute_mode);
                previous_attr &= 0x81ffffff;
            }
        }
        else // new mode non-zero
        {
            // set_attributes takes all nine flags in the order standout, underline, reverse,
            // blink, dim, bold, secure, protected, alt charset, matching the TurnOn table; it is
            // not used when a no_color_video conflict was found.
            if (Caps.set_attributes != null && (!used_ncv))
            {
                // if set_attributes is available, use it
                if (turn_on != 0 || turn_off != 0)
                {
                    tputs(tparm(Caps.set_attributes,
                               (((newmode & 0x10000) != 0) ? 1 : 0),
                               (((newmode & 0x20000) != 0) ? 1 : 0),
                               (((newmode & 0x40000) != 0) ? 1 : 0),
                               (((newmode & 0x80000) != 0) ? 1 : 0),
                               (((newmode & 0x100000) != 0) ? 1 : 0),
                               (((newmode & 0x200000) != 0) ? 1 : 0),
                               (((newmode & 0x400000) != 0) ? 1 : 0),
                               (((newmode & 0x800000) != 0) ? 1 : 0),
                               (((newmode & 0x1000000) != 0) ? 1 : 0)),
                          1, outc);
                    previous_attr &= 0x81ffffff;
                }
            }
            else    // !set_attributes
            {
                // turn off the modes that have exit strings, then everything if needed
                TurnOff(turn_off, 0x1000000, Caps.exit_alt_charset_mode);
                TurnOff(turn_off, 0x20000, Caps.exit_underline_mode);
                TurnOff(turn_off, 0x10000,  Caps.exit_standout_mode);
                // Modes without their own exit string can be cleared only by turning everything
                // off, after which every wanted attribute must be sent again, so turn_on widens to
                // all of newmode's non-color bits.
                if (turn_off != 0 && Caps.exit_attribute_mode != null)
                {
                    doPut(Caps.exit_attribute_mode); // all modes off
                    turn_on |= newmode & 0x81ffffff;
                    previous_attr &= 0x81ffffff;
                }
                // now turn on any attribs
                TurnOn(turn_on, 0x1000000, Caps.enter_alt_charset_mode);
                TurnOn(turn_on, 0x80000,   Caps.enter_blink_mode);
                TurnOn(turn_on, 0x200000,  Caps.enter_bold_mode);
                TurnOn(turn_on, 0x100000,  Caps.enter_dim_mode);
                TurnOn(turn_on, 0x40000,   Caps.enter_reverse_mode);
                TurnOn(turn_on, 0x10000,   Caps.enter_standout_mode);
                TurnOn(turn_on, 0x800000,  Caps.enter_protected_mode);
                TurnOn(turn_on, 0x400000,  Caps.enter_secure_mode);
                TurnOn(turn_on, 0x20000,   Caps.enter_underline_mode);
            }
        }
        // now do color if needed
        if ((SP == null || SP._coloron) && (pair != 0))
        {
                // The current pair is read again because the steps above may have cleared the
                // color bits from previous_attr, so the color is then sent again.
                current_pair = curses.PAIR_NUMBER(previous_attr);
                if (pair != current_pair)
                    Color._nc_do_color(pair, reverse, outc);
        }
        // The reverse bit removed for color handling is put back, so the stored state still
        // records reverse.
        if (reverse)
                newmode |= 0x40000;
    
        // The new state is kept on the screen when there is one and in previous_attr otherwise.
        if (SP != null)
            SP._current_attr = newmode;
        else previous_attr = newmode;
    
        return 0;
    }   
    
    public int vidattr(int newmode)
    {
        return vidputs(newmode, _nc_outch);
    }
    
    /**
     * Returns the video attributes supported by the current terminal.
     * 
     * @return
     */
     public int termattrs()
     {
        // Each attribute bit is set when the terminal has the string that turns it on, using the
        // same bit values as vidputs; all color bits are added when the screen has color on, which
        // needs SP to be set.
        int attrs = 0;

        if (Caps.enter_alt_charset_mode != null)
               attrs |= 0x1000000;
         if (Caps.enter_blink_mode != null)
             attrs |= 0x80000;
         if (Caps.enter_bold_mode != null)
             attrs |= 0x200000;
         if (Caps.enter_dim_mode != null)
             attrs |= 0x100000;
         if (Caps.enter_reverse_mode != null)
             attrs |= 0x40000;
         if (Caps.enter_standout_mode != null)
             attrs |= 0x10000;
         if (Caps.enter_protected_mode != null)
             attrs |= 0x800000;
         if (Caps.enter_secure_mode != null)
             attrs |= 0x400000;
         if (Caps.enter_underline_mode != null)
             attrs |= 0x20000;
         if (SP._coloron)
             attrs |= 0x7e000000;
        return (attrs);
    }

    /**
     * Busy-polls the screen's input stream until bytes are available or the time is up; a negative
     * milliseconds waits with no limit.
     */
    int _nc_timed_wait(int mode, int milliseconds, integer timeleft)
    {
        /* *timeleft = milliseconds-delta */
    
        int count = 0;
        // Returns 0 when time ran out with no input and -1 when input is there; timeleft receives
        // the unused time, so input after 30 of 100 ms leaves 70.
        long mills = 0;
        long time = System.currentTimeMillis();
        boolean waitForever = (milliseconds < 0);
        
        if(timeleft != null)
            timeleft.value = 0;
        
        // An exception from available leaves count unchanged, so a failing stream counts as having
        // no input.
        try {
            count = SP._ifd.available();
        } catch (Exception e) {}
        while (count == 0)
        {
            if (!waitForever) // to give a way out
            {
                mills = System.currentTimeMillis() - time;
                if (mills >= milliseconds)
                    break;
            }
            try {
                count = SP._ifd.available();
            } catch (Exception e) {}
        }
        if (!waitForever)
        {
                // If time ran out but a byte arrived on the last poll, the wait counts as
                // successful with no time left.
                if(mills >= milliseconds)
                {
                    if(count == 0)
                        return (0);
                    else
                        mills = milliseconds; /* we read something */
                }
                mills = milliseconds - mills;
                if(timeleft != null)
                    timeleft.value = (int) mills;
        }
        return (-1);
    }
}
