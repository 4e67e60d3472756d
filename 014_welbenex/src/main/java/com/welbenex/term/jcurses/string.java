/*
 * Emulates a C character pointer: an int buffer holding characters up to a NUL, plus an offset
 * that marks where this view starts. Several string objects can share one buffer through assignTo,
 * so writes through one show through the others. The copy constructor and copy() duplicate the
 * buffer instead. Reads and writes index from the offset, toString and length stop at the first
 * NUL, and size tracks the buffer extent used for substring bounds and for growth by replace and
 * append.
 */
package com.welbenex.term.jcurses;

/**
C-style, nul-terminated string of int characters
with a movable start offset.
*/
public class string {
    public final static boolean debugMode = false;

    /**
     * Growable int array with one char per element. A null array stands for length zero, and
     * setLength leaves it null for a zero or negative length.
     */
    class intBuffer {
        private int[] buffer;

        public intBuffer(int length) {
            buffer=new int[length];
        }
        public intBuffer(String s) {
            buffer=fromString(s);
        }
        public intBuffer(intBuffer into) {
            buffer=new int[into.buffer.length];
            System.arraycopy(into.buffer, 0, buffer, 0, into.buffer.length);
        }
        private int[] fromString(String s) {
            char ca[]=new char[s.length()];
            int ia[]=new int[s.length()];
            s.getChars(0, s.length(), ca, 0);
            // Each char widens to an int unchanged, so values stay in the 0..65535 range.
            for ( int i=0; i<ca.length; i++ ) ia[i]=ca[i];
            return ia;
        }
        public String toString() {
            if ( buffer == null ) return "";
            char [] ca = new char[buffer.length];
            for ( int i=0; i<buffer.length; i++ ) {
                ca[i]=(char)buffer[i];
            }
            return new String(ca);
        }
        public void append(String bonus) {
            int [] newString;
            
            if ( buffer != null ) {
            	newString=new int[buffer.length + bonus.length()];
            } else {
            	newString=new int[bonus.length()];
            }
            
            if ( buffer != null ) System.arraycopy(buffer, 0, newString, 0, buffer.length);
            
            int[] bint = fromString(bonus);

            // length() still reports the old array here because buffer is only replaced on the
            // next line, so the new characters land right after the old ones.
            System.arraycopy(bint, 0, newString, length(), bint.length);

            buffer = newString;
        }
        public int charAt(int offset) {
            return buffer[offset];
        }
        public void setCharAt(int offset, int c) {
            buffer[offset]=c;
        }
        public int length() {
            if ( buffer == null ) return 0;
            return buffer.length;
        }
        public intBuffer substring(int a, int b) {
            // Only the end is clamped; the start must lie within the array.
            if ( b > buffer.length ) b = buffer.length;
            intBuffer that = new intBuffer(b-a);
            System.arraycopy(buffer, a, that.buffer, 0, b-a);
            return that;
        }
        public intBuffer substring(int a) {
            return substring(a, buffer.length);
        }
        public void setLength(int len) {
            if ( len > 0 ) {
                buffer=new int[len];
            } else {
                buffer=null;
            }
        }
        public void resize(int len) {
            int[] that = new int[len];
            // Copies the shorter of the two lengths; growth pads with zeros, which read as NUL
            // terminators.
            if(buffer!=null) System.arraycopy(buffer, 0, that, 0, Math.min(len, buffer.length));
            buffer=that;
        }
        public void replace(int offset, intBuffer that) {
            // The target grows first when the source would run past its end, so a write never
            // fails for lack of room.
            if ( that.length()+offset > length() ) resize(that.length()+offset);
            System.arraycopy(that.buffer, 0, buffer, offset, that.length());
        }
    }
    /**
     * May be shared with other string objects through assignTo and the intBuffer constructor.
     */
    private intBuffer myString = null;
    /**
     * Absolute index into myString where this view's index 0 lies.
     */
    private int offset = 0;
    /**
     * Buffer extent known to this object: replace can raise it, resize sets it, and substring
     * checks bounds against it.
     */
    private int size   = 0;

    public string(int size) throws IllegalArgumentException {
        if ( size < 0 ) throw new IllegalArgumentException("Passed a size < 0 to constructor");

        // A new int array is all zeros, so the string reads as empty until characters are written.
        myString=new intBuffer(size);
        this.size = size;
        this.offset = 0;
    }

    public string(String s) throws IllegalArgumentException {
        if ( s==null || s.length()==0 ) throw new IllegalArgumentException("A null or zero length string was passed to constructor.");
        // tack on an ASCII NUL character to
        // the end that mimics the 'C' way to 
        // strings.
        s=s+"\0";
        // "ab" becomes the buffer a, b, NUL with size 3.
        myString=new intBuffer(s);
        this.size = s.length();
        this.offset = 0;
    }

    public string(intBuffer s) throws IllegalArgumentException {
        if ( s==null || s.length()==0 ) throw new IllegalArgumentException("A null or zero length string was passed to constructor.");
        // The given buffer is taken over as it is, not copied.
        myString=s;
        this.size = s.length();
        this.offset = 0;
    }
    /*
    *  There is no native assignment in java.
    *
    * use copy() or assignTo()
    *
    */
    public string(string s) throws IllegalArgumentException {
        if ( s==null ) {
            throw new IllegalArgumentException("A null or zero length string was passed to constructor.");
        }
        // Duplicates the buffer so changes to the copy never reach the source, while offset and
        // size are kept.
        this.myString=new intBuffer(s.myString );
        this.offset=s.offset;
        this.size=s.size;
    }

    /*
    *   Similar to C: stringPtr[index]=value;
    *
    */
    public void setCharAt(int index, int ch) 
        throws StringIndexOutOfBoundsException
    {
        // The index is relative to offset; with offset 2, index 0 writes buffer slot 2.
        myString.setCharAt(offset+index, ch);
    }

     /* 
     *   Similar to C: stringPtr[index]
     *
     */
    public int charAt(int index) 
        throws StringIndexOutOfBoundsException {
        return myString.charAt(offset+index);
    }

    /*
    *
    * move position of string pointer forward/backward by size
    *
    */
    public void inc()
        throws StringIndexOutOfBoundsException
    {
        // No bounds check happens here; an offset past the buffer only fails when a later access
        // uses it.
        offset++;
    }
    public void inc(int plus) 
        throws StringIndexOutOfBoundsException
    {
        offset+=plus;
    }

    public String toString()
    {
        // Drops everything before the offset, then stops at the first NUL: buffer "hello" plus NUL
        // with offset 2 gives "llo", and a NUL at the offset gives "".
        String that = myString.toString();
        that=that.substring(offset);

        int pos = that.indexOf((int)0);
        if ( pos < 0 ) pos = that.length();
        String finalString;
        if ( pos== 0 ) {
            finalString="";
        } else {
            finalString=that.substring(0,pos);
        }
        return finalString;
    }

    public int length()
    {
        // Counts only up to the first NUL from the offset, not up to size, and rebuilds the String
        // on each call.
        return toString().length();
    }

    public string copy()
    {
        string aString = new string(this);
        return aString;
    }

/*
    <p>Returns a copy that shares this string's buffer, like assigning a 'C' pointer.</p>
*/
    public string assignTo()
    {
        // copy duplicates the buffer and the next line discards that duplicate, so the result
        // shares this buffer and keeps offset and size.
        string that = this.copy();
        that.myString=this.myString;
        return that;
    }
/*
    <p>Same as assignTo() but with the given offset into the string</p>
*/
    public string assignTo(int offset)
    {
        string that = this.copy();
        that.myString=this.myString;
        // The given offset is absolute in the shared buffer, not added to this string's offset:
        // offset 3 with assignTo(2) gives offset 2.
        that.offset=offset;
        return that;
    }

 /*
        Returns a new string that is a substring of this string,
        with indexes relative to the current offset.
    */

    public string substring(int beginIndex, int endIndex)
        throws StringIndexOutOfBoundsException
    {
        // The start is checked against size while the end is clamped to it. An empty range such as
        // (2, 2) reaches the intBuffer constructor with length zero and throws
        // IllegalArgumentException.
        if ( (offset + beginIndex) >= size ) {
            throw new StringIndexOutOfBoundsException("offset is beyond boundaries of string");
        }
        int myEndIndex = offset+endIndex;
        if ( myEndIndex > size ) myEndIndex=size;
        // The new string gets its own buffer with offset 0, and it holds a NUL only if the range
        // covered one.
        string that = new string(myString.substring(offset+beginIndex, myEndIndex));
        return that;
    }
     public string substring(int beginIndex)
        throws StringIndexOutOfBoundsException
    {
        if ( (offset + beginIndex) >= size ) {
            throw new StringIndexOutOfBoundsException("offset is beyond boundaries of string");
        }
        string that = new string(myString.substring(offset+beginIndex));
        return that;
    }
    
    public void replace(int offset, String newString)
    {
        // Wrapping adds a NUL, so the terminator is written too: replacing at 0 with "ab" in "xyz"
        // plus NUL leaves a, b, NUL, NUL, which reads as "ab". An empty newString throws
        // IllegalArgumentException.
        replace(offset, new string(newString));
    }

    public void replace(int offset, string newString)
    {
        // The whole buffer of newString is copied from its slot 0, whatever its offset, to this
        // offset plus the given one.
        myString.replace(this.offset+offset, newString.myString);
        int newStringEnd = this.offset+offset+newString.myString.length();
        // Size only grows here; a write that ends inside the current size leaves it unchanged.
        if ( newStringEnd > size ) size=newStringEnd;
    }

    public void resize(int newSize)
    {
        if ( newSize < 0 ) {
            throw new StringIndexOutOfBoundsException("passed a negative size to resize(..)");
        }
        // Size follows the new buffer length exactly, and shrinking can cut off the NUL
        // terminator.
        myString.resize(newSize);
        size=newSize;
    }

    public void append(String newString)
    {
        // Writing starts at the old NUL, so appending "cd" to "ab" overwrites it and leaves a, b,
        // c, d, NUL with size 5.
        newString=newString+"\0";
        replace(length(), newString);
    }
     public void append(string newString)
    {
        // The terminator comes only from newString's buffer; without a NUL there the text runs on
        // into whatever characters follow.
        replace(length(), newString);
    }

    public int getOffset()
    {
        return offset;
    }

    // Fills every character up to the terminating nul with the given one
    public void set(char SPACE)
    {
        intBuffer s;
        int i, start;
        int c = SPACE;

        s = myString;
        start = offset;

        // The loop stops at the first NUL or at the buffer end, so the terminator and anything
        // after it keep their values.
        for ( i = start; i < s.length(); i++ )
        {
            int achar = s.charAt( i );
            if ( achar == 0 )
                break;
            s.setCharAt( i, c );
        }
    }
    /*
    <p>Return true or false if two strings compare with n length. Similar to 'C' strncmp().</p>
    */
    public boolean memcmp(string s, int n)
    {
         // Both strings are read from their own offsets and all n characters are compared,
         // including any past a NUL; an n beyond either buffer throws.
         for ( int i=0; i<n; i++ ) {
            if ( s.charAt(i) != this.charAt(i) ) {
                return false;
            }
        }
        return true;      
    }

    public boolean equals(string s)
    {
        // Lengths stop at the NUL, so two strings with the same text but different data after the
        // terminator compare equal.
        if ( s.length() != this.length() ) return false;
        return memcmp(s, this.length());
         
    }
}
