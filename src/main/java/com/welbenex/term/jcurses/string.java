/*
 * A C-style, zero-terminated string kept as one int per character, with a movable start offset so
 * several string objects can view one buffer. Reads run from offset to the first 0 or to the
 * buffer end. Writes go through offset into the intBuffer, which grows when a replace runs past
 * its end. copy makes a private buffer, while assignTo hands out a view on the same buffer, so
 * writes through one view show in all.
 */
package com.welbenex.term.jcurses;

public class string {

	public static final boolean debugMode = false;

	private intBuffer myString = null;

	/**
	 * offset is where this view starts in myString; size tracks the buffer extent and bounds
	 * substring, but charAt and setCharAt check nothing beyond the array itself.
	 */
	private int offset = 0;
	private int size = 0;

	/**
	 * The buffer is zero-filled, so the new string reads as empty until written.
	 */
	public string(int size) throws IllegalArgumentException {
		if (size < 0) {
			throw new IllegalArgumentException("Passed a size < 0 to constructor");
		}
		myString = new intBuffer(size);
		this.size = size;
		this.offset = 0;
	}

	public string(String s) throws IllegalArgumentException {
		if (s == null || s.length() == 0) {
			throw new IllegalArgumentException("A null or zero length string was passed to constructor.");
		}
		// The appended 0 terminator is counted in size, so "ab" gives a three-cell buffer and size
		// 3.
		s += (char)0;
		myString = new intBuffer(s);
		size = s.length();
		offset=0;
	}

	public string(intBuffer s) throws IllegalArgumentException {
		if (s == null || s.length() == 0) {
			throw new IllegalArgumentException("A null or zero length string was passed to constructor.");
		}
		// The given buffer is kept, not copied, so later writes reach the caller's intBuffer.
		myString = s; size = myString.length();
		offset = 0;
	}

	public string(string s) throws IllegalArgumentException {
		if (s == null) {
			throw new IllegalArgumentException("A null or zero length string was passed to constructor.");
		}
		myString = new intBuffer(s.myString);
		this.offset = s.offset;
		this.size = s.size;
	}

	public void setCharAt(int offset, int Char) throws StringIndexOutOfBoundsException {
		myString.setCharAt(this.offset+offset, Char);
	}

	public int charAt(int offset) throws StringIndexOutOfBoundsException {
		return(myString.charAt(this.offset+offset));
	}

	// Moves the string up a char and skips the first char...
	public void inc() throws StringIndexOutOfBoundsException {
		// There is no bounds check here; moving past the buffer end makes later reads throw.
		offset++;
	}

	public void inc(int add) throws StringIndexOutOfBoundsException {
		offset += add;
	}

	/**
	 * The whole buffer is converted on every call, so length and equals cost grow with buffer
	 * size.
	 */
	public String toString() {
		String s = myString.toString().substring(offset);		// string from offset onwards
		
		int end = s.indexOf((char)0);							// look for a null terminator
		if (end < 0) end = s.length();							// if not found use the whole length
		if (end == 0) {
			s = "";
		} else {
			s = s.substring(0, end);							// and cut it down
		}

		return(s);
	}

	public int length() {
		return (toString().length());
	}

	public string copy() {
		string s = new string(this);
		return(s);
	}

	/**
	 * copy first builds a fresh string with this offset and size; swapping in myString then makes
	 * it a view on the same storage.
	 */
	public string assignTo() {
		string s = copy();
		s.myString = myString;
		return(s);
	}

	/**
	 * The offset given is absolute in the buffer, not added to this.offset.
	 */
	public string assignTo(int offset) {
		string s = copy();
		s.myString = myString;
		s.offset = offset;
		return (s);
	}

	public string substring(int from, int to) throws StringIndexOutOfBoundsException {
		// Bounds use size, not the buffer length, and end is clipped to size. The result owns a
		// copied slice at offset 0; a from equal to to gives an empty slice, which the intBuffer
		// constructor rejects with IllegalArgumentException.
		if ((offset+from) >= size) throw new StringIndexOutOfBoundsException("offset is beyond boundaries of string");
		int end = offset + to;
		if (end > size) end = size;
		return(new string(myString.substring(offset+from, end)));
	}

	public string substring(int from) throws StringIndexOutOfBoundsException {
		if ((offset+from) >= size) throw new StringIndexOutOfBoundsException("offset is beyond boundaries of string");
		return(new string(myString.substring(offset+from)));
	}

	// Replaces the string from dstOffset on with srcString
	public void replace(int dstOffset, String srcString) {
		// This goes through string(String), which adds a 0, so the copied run ends with a
		// terminator.
		replace(dstOffset, new string(srcString));
	}

	public void replace(int dstOffset, string srcString) {
		myString.replace(offset + dstOffset, srcString.myString);
		// The whole source buffer is copied from its index 0, ignoring the source offset, and size
		// only ever grows.
		int newSize = (offset + dstOffset + srcString.myString.length());
		if (newSize > size) {
			size = newSize;
		}
	}

	public void resize(int size) {
		if (size < 0)
			throw new StringIndexOutOfBoundsException("passed a negative size to resize(..)");

		myString.resize(size);
		this.size = size;
	}

	public void append(String st) {
		// Together with the 0 added again by replace(int, String), "ab" plus "c" writes c, 0, 0 at
		// cells 2 to 4, so buffer and size grow from 3 to 5.
		st += (char)0; // adds null terminator
		replace(length(), st);
	}


	public void append(string st)
	{
		replace(length(), st);
	}


	public int getOffset() {
		return(offset);
	}


	/**
	 * Overwrites each character up to the terminator, leaving the 0 and any later cells alone.
	 */
	public void set(char Char)
	{
		intBuffer s = myString;
		for(int i=offset; i < s.length() && s.charAt(i) != 0; i++)
		{
			s.setCharAt(i, (int)Char);
		}
	}


	/**
	 * Compares the first len cells of each view, each from its own offset; a len past either
	 * buffer end throws.
	 */
	public boolean memcmp(string s,
			int len)
	{
		for(int i = 0; i < len; i++)
		{
			if (s.charAt(i) != charAt(i)) return(false);
		}
		return(true);
	}


	public boolean equals(string s)
	{
		if(s.length()!=length()) return(false);
		return(memcmp(s, length()));
	}

    class intBuffer
    {
        private int[] buffer;

        public intBuffer(int size) {
            buffer = new int[size];
        }

        public intBuffer(String myString) {
            buffer = fromString(myString);
        }

        public intBuffer(intBuffer myBuffer) {
            buffer = new int[myBuffer.buffer.length];
            System.arraycopy(myBuffer.buffer, 0, buffer, 0, myBuffer.buffer.length);
        }

        private int[] fromString(String myString) {
            char[] myArray = new char[myString.length()];
            int[] myIntArray = new int[myString.length()];

            myString.getChars(0, myString.length(), myArray, 0);
            for (int i=0; i < myArray.length; i++) {
                myIntArray[i] = (int)myArray[i];
            }

            return myIntArray;
        }

        public String toString() {
            if (buffer == null) return("");

            char[] myArray = new char[buffer.length];
            for(int i=0; i < myArray.length; i++) {
                myArray[i] = (char)buffer[i];
            }

            return new String(myArray);
        }

        public void append(String myString) {
            int[] myArray;
            if (buffer != null) {
                myArray = new int[buffer.length + myString.length()];
            } else {
                myArray = new int[myString.length()];
            }

            int oldLength = length();
            if (buffer != null)
                System.arraycopy(buffer, 0, myArray, 0, buffer.length);

            int[] myArray2 = fromString(myString);
            System.arraycopy(myArray2, 0, myArray, oldLength, myArray2.length);

            buffer = myArray;
        }

        public int charAt(int pos) {
            return buffer[pos];
        }

        public void setCharAt(int pos, int Char) {
            buffer[pos] = Char;
        }

        public int length() {
            if (buffer == null) return 0;
            return buffer.length;
        }

        public intBuffer substring(int start, int end) {
            if (end > buffer.length) end = buffer.length;
            intBuffer myBuffer = new intBuffer(end - start);
            System.arraycopy(buffer, start, myBuffer.buffer, 0, end - start);

            return myBuffer;
        }

        public intBuffer substring(int start) {
            return substring(start, buffer.length);
        }

        public void setLength(int length) {
            if (length > 0) {
                buffer = new int[length];
            } else {
                buffer = null;
            }
        }

        /**
         * Keeps the first min(size, old length) cells and zero-fills the rest.
         */
        public void resize(int size) {
            int[] myArray = new int[size];
            if (buffer != null)
                System.arraycopy(buffer, 0, myArray, 0, Math.min(size, buffer.length));
            buffer = myArray;
        }

        /**
         * Grows to exactly destOffset plus buf's length when needed, then copies all of buf.
         */
        public void replace(int destOffset, intBuffer buf) {
            if ((buf.length() + destOffset) > length()) resize(buf.length() + destOffset);
            System.arraycopy(buf.buffer, 0, this.buffer, destOffset, buf.length());
        }
    }

}
