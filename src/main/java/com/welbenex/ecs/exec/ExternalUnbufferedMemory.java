/*
 * Keeps a byte region in native memory outside the Java heap, reserved through sun.misc.Unsafe,
 * and reads and writes it at int offsets that each method adds to memoryPointer. The constructors
 * that take a size reserve memorySize bytes and preset each one. Multi-byte getters and setters
 * build values one byte at a time, with the most significant byte first in the plain forms and the
 * least significant byte first in the Reverse forms. Because of that, the stored layout does not
 * depend on the host's byte order. The block stays reserved until Destructor frees it; from then
 * on, and in the constructors with no size, memoryPointer is 0.
 */
package com.welbenex.ecs.exec;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import sun.misc.Unsafe;

/**
 *	Memory region allocated in native memory outside the Java heap
 */
public class ExternalUnbufferedMemory extends Memory {
	private long memoryPointer; 			// the first byte location (position 0 in the memory instance)
	private int memorySize;					// the available memory (top of memory)
	/**
	 * Marked transient, so Java serialization skips this field. Its initializer runs before each
	 * constructor body, which is why the constructors can already call allocateMemory on it.
	 */
	private transient Unsafe theUnsafe = getUnsafe();
	
	/*
	 *	Constructors
	*/
	
	public ExternalUnbufferedMemory() {
		// No block is reserved here: size and pointer stay 0, so Destructor later has nothing to
		// free.
		alwaysFlush = true;
		memorySize = 0;
		memoryPointer = 0;
	}
	
	public ExternalUnbufferedMemory( int setAvailableMemory) {
		super(0, new String[0]);
		alwaysFlush = true;
		memorySize = setAvailableMemory;
		// allocateMemory returns uninitialised native memory, so the setMemory call that follows
		// is what makes every byte 0.
		memoryPointer = theUnsafe.allocateMemory(memorySize);
		theUnsafe.setMemory(memoryPointer,memorySize, (byte)0);
	}
	
	public ExternalUnbufferedMemory( int setAvailableMemory, byte init ) {
		super(0, new String[0]);
		alwaysFlush = true;
		memorySize = setAvailableMemory;
		memoryPointer = theUnsafe.allocateMemory(memorySize);
		// Same as the sized constructor above, except every byte starts as the given init value
		// instead of 0.
		theUnsafe.setMemory(memoryPointer,memorySize, init);
	}
	
	public ExternalUnbufferedMemory( int setAvailableMemory, String dataSectionName ) {
		super(0, dataSectionName);
		alwaysFlush = true;
		memorySize = setAvailableMemory;
		memoryPointer = theUnsafe.allocateMemory(memorySize);
		theUnsafe.setMemory(memoryPointer,memorySize, (byte)0);
	}
	
	public ExternalUnbufferedMemory( byte[] data ) {
		super(0, new String[0]);
		alwaysFlush = true;
		memorySize = data.length;
		// No zero-fill is needed here, because the copy below overwrites all data.length bytes; an
		// array of 5 bytes yields a 5-byte region holding exactly those bytes.
		memoryPointer = theUnsafe.allocateMemory(memorySize);
		copy(data,0,0,memorySize);
	}

	public ExternalUnbufferedMemory(boolean decimalIsComma) {
		super(decimalIsComma);
		alwaysFlush = true;
		memorySize = 0;
		memoryPointer = 0;
	}
	
	public ExternalUnbufferedMemory( int setAvailableMemory, boolean decimalIsComma ) {
		super(0, decimalIsComma);
		alwaysFlush = true;
		memorySize = setAvailableMemory;
		memoryPointer = theUnsafe.allocateMemory(memorySize);
		theUnsafe.setMemory(memoryPointer,memorySize, (byte)0);
	}
	
	public ExternalUnbufferedMemory( int setAvailableMemory, String programName, boolean decimalIsComma ) {
		super(0, programName, decimalIsComma);
		alwaysFlush = true;
		memorySize = setAvailableMemory;
		memoryPointer = theUnsafe.allocateMemory(memorySize);
		theUnsafe.setMemory(memoryPointer,memorySize, (byte)0);
	}
	
	public ExternalUnbufferedMemory( byte[] data, boolean decimalIsComma ) {
		super(0, decimalIsComma);
		alwaysFlush = true;
		memorySize = data.length;
		memoryPointer = theUnsafe.allocateMemory(memorySize);
		copy(data,0,0,memorySize);
	}
	
	/**
	 * Frees the block only while memoryPointer is non-zero. It then resets both fields to 0, so a
	 * second call does nothing.
	 */
	public void Destructor() {
		if( memoryPointer != 0 ) {
			theUnsafe.freeMemory(memoryPointer);
			memorySize = 0;
			memoryPointer = 0;			
		}
	}

	/**
	 * 	@return	Top of memory (+1)
	 */
	public int getTopOfMemory() {
		// One past the last valid offset: a region of 100 bytes returns 100, and its valid offsets
		// run from 0 to 99.
		return memorySize;
	}
	
	/**
	 *	Overrides to use native methods and offsets
	 */
	public void pad(int from, int size) {
		// Writes size copies of Variable.SPACE_BYTE starting at offset from, one putByte per byte.
		while (size-- > 0)
			theUnsafe.putByte(memoryPointer + from++, Variable.SPACE_BYTE);
	}
	
	public void copy(int from, byte toArray[], int to, int size) {
		while (size-- > 0)
			toArray[to++] = theUnsafe.getByte(memoryPointer + from++);
	}

	public void copy(int from, Memory toMemory, int to, int size) {
		// Goes through toMemory.setByte, so any Memory subclass can be the target, whether it
		// lives on the heap or in native memory.
		while (size-- > 0)
			toMemory.setByte(to++, theUnsafe.getByte(memoryPointer + from++));
	}

	public void copy(byte fromArray[], int from, int to, int size) {
		while (size-- > 0)
			theUnsafe.putByte(memoryPointer + to++, fromArray[from++]);
	}

	/**
	 * Reads with fromMemory.getByte and writes straight into native memory, the mirror of the copy
	 * above.
	 */
	public void copy(Memory fromMemory, int from, int to, int size) {
		while (size-- > 0)
			theUnsafe.putByte(memoryPointer + to++, fromMemory.getByte(from++));
	}

	public void copy(int from, int to, int size) {
		int topOfMemory = memorySize;
		// The length is cut so that neither the source nor the target range runs past memorySize.
		// With memorySize 100, from 90, to 95 and size 20: the first check gives 10, and the
		// second gives 5.
		if( from+size > topOfMemory ) size = (topOfMemory - from);
		if( to+size > topOfMemory ) size = (topOfMemory - to);
		// Copies in ascending order, one byte per step, starting at the low end of the range.
		while(size-- > 0) 
			theUnsafe.putByte(memoryPointer + to++, theUnsafe.getByte (memoryPointer + from++) );
	}

 	public byte[] getBytes( int addr, int len ) {
		byte[] b = new byte[len];
		// Fills a fresh array of len bytes from offset addr; the caller owns the returned array.
		copy( addr, b, 0, len );
		return b;
	}

	public String toString() {
		// Uses identityHashCode so that two regions with the same program name can still be told
		// apart in the output.
		if( programName != null )
			return "ExternalUnbufferedMemory (" + programName + ": " + System.identityHashCode(this) + ")";
		return "ExternalUnbufferedMemory (" + System.identityHashCode(this) + ")";
	}

	public String toString( int addr, int len, String enc ) throws UnsupportedEncodingException {
		byte[] b = new byte[len];
		copy( addr, b, 0, len );
		// The String constructor throws UnsupportedEncodingException when the charset name is
		// unknown.
		return new String( b, 0, len, enc );
	}

	public String toString( int addr, int len, Charset enc ) {
		byte[] b = new byte[len];
		copy( addr, b, 0, len );
		return new String( b, 0, len, enc);
	}

	public void set( int address, int size, byte b ) { 
		// Sets size bytes starting at address to b in one native call.
		theUnsafe.setMemory(memoryPointer + address, size, b);
	}

	public void fill( char c ) {
		// Only the low 8 bits of the char are kept; for example, 0x141 becomes 0x41.
		byte b = (byte)c;
		theUnsafe.setMemory(memoryPointer,memorySize, b);
	}
	
	public void fill( byte b ) {
		theUnsafe.setMemory(memoryPointer,memorySize, b);
	}
	
	public void fillZero() {
		byte b = (byte)0;
		theUnsafe.setMemory(memoryPointer,memorySize, b);
	}
	
	public void fillSpace() {
		byte b = Variable.SPACE_BYTE;
		theUnsafe.setMemory(memoryPointer,memorySize, b);
	}
	
	public byte getByte( int n ) { 
		return theUnsafe.getByte(memoryPointer + n );
	}

	public byte getByteReverse( int n ) {
		return theUnsafe.getByte(memoryPointer + n );
	}

	public char getChar( int n ) {
		// The mask stops sign extension, so a stored byte 0xC1 yields char 193 instead of a
		// negative value.
		return (char)(theUnsafe.getByte(memoryPointer + n ) & 255);
	}

	public char getCharReverse( int n ) {
		return (char)(theUnsafe.getByte(memoryPointer + n ) & 255);	
	}
	
	public short getShort( int n ) { 
		// Reads big-endian: bytes 0x12 then 0x34 give 0x1234.
		return (short)(((theUnsafe.getByte(memoryPointer + n ) & 255) << 8) | (theUnsafe.getByte(memoryPointer + n + 1) & 255));
	}

	public short getShortReverse( int n ) {
		// Reads little-endian: bytes 0x34 then 0x12 give 0x1234.
		return (short)(((theUnsafe.getByte(memoryPointer + n + 1) & 255) << 8) | (theUnsafe.getByte(memoryPointer + n ) & 255));
	}
									
	public long getData( int addr, int size ) {

		long value = 0;
		byte piece = 0;
		
		// check the sign bit of the most significant byte
		
		if( (theUnsafe.getByte(memoryPointer + addr ) & 0x80) == 0x80) {
			long signmask = 0xFFFFFFFFFFFFFFFFl; // sign-extension mask
			for( int i=0; i<size; i++ ){
                piece = theUnsafe.getByte(memoryPointer + addr + i);
                value <<= 8;
                value |= piece & 0xFF;
                // After size bytes the mask has size*8 zero bits at the low end; OR-ing it in
                // fills every higher bit with 1s. With size 2 and bytes 0xFF 0x38, value is
                // 0xFF38, the mask is ...FFFF0000, and the result is -200.
                signmask <<= 8;
            }
			value |= signmask;
			
		} else {
			// positive value, no sign extension
			for( int i=0; i<size; i++ ){
	            piece = theUnsafe.getByte(memoryPointer + addr + i);
	            value <<= 8;
	            value |= piece & 0xFF;
			}
		}
		
		return value;
	}

	public long getDataReverse( int addr, int size ) {
		long value = 0;
		byte piece = 0;
		
		// check the sign bit of the most significant byte
		
		if( (theUnsafe.getByte(memoryPointer + addr +  size - 1) & 0x80) == 0x80) {
			long signmask = 0xFFFFFFFFFFFFFFFFl; // sign-extension mask
			for( int i=0; i<size; i++ ){
                // Walks from the last byte down to the first, so the bytes are assembled in
                // little-endian order with the same sign-extension step as getData.
                piece = theUnsafe.getByte(memoryPointer + addr + size - 1 - i);
                value <<= 8;
                value |= piece & 0xFF;
                signmask <<= 8;
            }
			value |= signmask;
			
		} else {
			// positive value, no sign extension
			for( int i=0; i<size; i++ ){
	            piece = theUnsafe.getByte(memoryPointer + addr + size - 1 - i);
	            value <<= 8;
	            value |= piece & 0xFF;
			}
		}
		
		return value;
	}
																				
	public int getInt( int n ) { 
		return ((theUnsafe.getByte(memoryPointer + n ) & 255) << 24) | ((theUnsafe.getByte(memoryPointer + n + 1) & 255) << 16) | ((theUnsafe.getByte(memoryPointer + n + 2) & 255) << 8) | (theUnsafe.getByte(memoryPointer + n + 3) & 255);
	}
																			
	public int getIntReverse( int n ) {
		return ((theUnsafe.getByte(memoryPointer + n + 3) & 255) << 24) | ((theUnsafe.getByte(memoryPointer + n + 2) & 255) << 16) | ((theUnsafe.getByte(memoryPointer + n + 1) & 255) << 8) | (theUnsafe.getByte(memoryPointer + n ) & 255);
	}
																			
	public long getLong( int n ) {
		// Each byte is cast to long before it is shifted, because an int shift by 56 or 48 only
		// uses the shift distance mod 32 and would land the byte in the wrong position.
		return ((long)(theUnsafe.getByte(memoryPointer + n ) & 255) << 56) | ((long)(theUnsafe.getByte(memoryPointer + n + 1) & 255) << 48) | ((long)(theUnsafe.getByte(memoryPointer + n + 2) & 255) << 40) | ((long)(theUnsafe.getByte(memoryPointer + n + 3) & 255) << 32) | ((long)(theUnsafe.getByte(memoryPointer + n + 4) & 255) << 24) | ((long)(theUnsafe.getByte(memoryPointer + n + 5) & 255) << 16) | ((long)(theUnsafe.getByte(memoryPointer + n + 6) & 255) << 8) | (long)(theUnsafe.getByte(memoryPointer + n + 7) & 255);	
	}

	public long getLongReverse( int n ) {
		// Same assembly as getLong, but the byte at n+7 becomes the most significant.
		return ((long)(theUnsafe.getByte(memoryPointer + n + 7) & 255) << 56) | ((long)(theUnsafe.getByte(memoryPointer + n + 6) & 255) << 48) | ((long)(theUnsafe.getByte(memoryPointer + n + 5) & 255) << 40) | ((long)(theUnsafe.getByte(memoryPointer + n + 4) & 255) << 32) | ((long)(theUnsafe.getByte(memoryPointer + n + 3) & 255) << 24) | ((long)(theUnsafe.getByte(memoryPointer + n + 2) & 255) << 16) | ((long)(theUnsafe.getByte(memoryPointer + n + 1) & 255) << 8) | (long)(theUnsafe.getByte(memoryPointer + n ) & 255);
	}

	public void setByte( int n, byte b ) {
		theUnsafe.putByte(memoryPointer + n, b);
	}

	public void setByteReverse( int n, byte b ) {
		// A single byte has no byte order, so this is identical to setByte.
		theUnsafe.putByte(memoryPointer + n, b);
	}

	public void setChar( int n, char c ) {
		theUnsafe.putByte(memoryPointer + n, (byte)c);
		
	}

	public void setCharReverse( int n, char c ) {
		theUnsafe.putByte(memoryPointer + n, (byte)c);
		
	}
		
	public void setShort( int n, short s ) {
		// Stores big-endian: 0x1234 puts 0x12 at n and 0x34 at n+1.
		theUnsafe.putByte(memoryPointer + n, (byte)((s >> 8) & 0xFF));
		theUnsafe.putByte(memoryPointer + n+1, (byte)(s & 0xFF));		
	}

	public void setShortReverse( int n, short s ) {
		theUnsafe.putByte(memoryPointer + n+1, (byte)((s >> 8) & 0xFF));
		theUnsafe.putByte(memoryPointer + n, (byte)(s & 0xFF));
	}
													
	public void setInt( int n, int i ) {
		theUnsafe.putByte(memoryPointer + n, (byte)((i >> 24) & 0xFF));
		theUnsafe.putByte(memoryPointer + n+1, (byte)((i >> 16) & 0xFF));
		theUnsafe.putByte(memoryPointer + n+2, (byte)((i >> 8) & 0xFF));
		theUnsafe.putByte(memoryPointer + n+3, (byte)(i & 0xFF));
	}																 

	public void setIntReverse( int n, int i ) {
		theUnsafe.putByte(memoryPointer + n+3, (byte)((i >> 24) & 0xFF));
		theUnsafe.putByte(memoryPointer + n+2, (byte)((i >> 16) & 0xFF));
		theUnsafe.putByte(memoryPointer + n+1, (byte)((i >> 8) & 0xFF));
		theUnsafe.putByte(memoryPointer + n, (byte)(i & 0xFF));
	}																 
													
	public void setLong( int n, long l ) {
		int ms = (int)(l >> 32);
		// Masking with the int literal 0xFFFFFFFF (-1) keeps every bit of l, so ls is just the low
		// 32 bits after the cast. ms and ls are then stored high half first.
		int ls = (int)(l & 0xFFFFFFFF);		
		
		theUnsafe.putByte(memoryPointer + n, (byte)((ms >> 24) & 0xFF));
		theUnsafe.putByte(memoryPointer + n+1, (byte)((ms >> 16) & 0xFF));
		theUnsafe.putByte(memoryPointer + n+2, (byte)((ms >> 8) & 0xFF));
		theUnsafe.putByte(memoryPointer + n+3, (byte)(ms & 0xFF));
		theUnsafe.putByte(memoryPointer + n+4, (byte)((ls >> 24) & 0xFF));
		theUnsafe.putByte(memoryPointer + n+5, (byte)((ls >> 16) & 0xFF));
		theUnsafe.putByte(memoryPointer + n+6, (byte)((ls >> 8) & 0xFF));
		theUnsafe.putByte(memoryPointer + n+7, (byte)(ls & 0xFF));
	}																  

	public void setLongReverse( int n, long l ) {
		int ms = (int)(l >> 32);
		int ls = (int)(l & 0xFFFFFFFF);		
		
		// Mirrors setLong: the most significant byte of ms goes to n+7, and the least significant
		// byte of ls goes to n.
		theUnsafe.putByte(memoryPointer + n+7, (byte)((ms >> 24) & 0xFF));
		theUnsafe.putByte(memoryPointer + n+6, (byte)((ms >> 16) & 0xFF));
		theUnsafe.putByte(memoryPointer + n+5, (byte)((ms >> 8) & 0xFF));
		theUnsafe.putByte(memoryPointer + n+4, (byte)(ms & 0xFF));
		theUnsafe.putByte(memoryPointer + n+3, (byte)((ls >> 24) & 0xFF));
		theUnsafe.putByte(memoryPointer + n+2, (byte)((ls >> 16) & 0xFF));
		theUnsafe.putByte(memoryPointer + n+1, (byte)((ls >> 8) & 0xFF));
		theUnsafe.putByte(memoryPointer + n, (byte)(ls & 0xFF));
	}																  
																				
	public void setData( int addr, long value, int size ) {
		
		long pointer = 0;
	    // Starts at the last byte of the field and works backwards, so the value ends up
	    // big-endian. Writing 0x1234 with size 2 puts 0x34 at addr+1 and 0x12 at addr. Bits above
	    // size*8 are dropped.
	    pointer = memoryPointer + addr + size - 1;
	    for (int i = 0; i < size; i++, pointer--) {
			byte piece = (byte)(value & 0xFF);
			theUnsafe.putByte(pointer, piece);
			value >>= 8;
		}
	}

	public void setDataReverse( int addr, long value, int size ) {
		long pointer = 0;
        // Starts at the first byte and moves forward, so the least significant byte lands at addr
        // (little-endian).
        pointer = memoryPointer + addr;
        for (int i = 0; i < size; i++, pointer++) {
			byte piece = (byte)(value & 0xFF);
			theUnsafe.putByte(pointer, piece);
			value >>= 8;
		}
	}

	public void setDouble( int n, double d ) {
		// Stores the raw IEEE bit pattern from doubleToLongBits, big-endian, in 8 bytes.
		long l = Double.doubleToLongBits( d );
		int ms = (int)(l >> 32);
		int ls = (int)(l & 0xFFFFFFFF);		
		
		theUnsafe.putByte(memoryPointer + n, (byte)((ms >> 24) & 0xFF));
		theUnsafe.putByte(memoryPointer + n+1, (byte)((ms >> 16) & 0xFF));
		theUnsafe.putByte(memoryPointer + n+2, (byte)((ms >> 8) & 0xFF));
		theUnsafe.putByte(memoryPointer + n+3, (byte)(ms & 0xFF));
		theUnsafe.putByte(memoryPointer + n+4, (byte)((ls >> 24) & 0xFF));
		theUnsafe.putByte(memoryPointer + n+5, (byte)((ls >> 16) & 0xFF));
		theUnsafe.putByte(memoryPointer + n+6, (byte)((ls >> 8) & 0xFF));
		theUnsafe.putByte(memoryPointer + n+7, (byte)(ls & 0xFF));
	}																  
									
	public void setDouble370( int n, double d ) { 
		long src = Double.doubleToLongBits( d );
		// The bits returned by ConvertData.dIEEEto370 are stored big-endian in 8 bytes, in the
		// same way as setDouble.
		long l = ConvertData.dIEEEto370(src);
		int ms = (int)(l >> 32);
		int ls = (int)(l & 0xFFFFFFFF);		
	
		theUnsafe.putByte(memoryPointer + n, (byte)((ms >> 24) & 0xFF));
		theUnsafe.putByte(memoryPointer + n+1, (byte)((ms >> 16) & 0xFF));
		theUnsafe.putByte(memoryPointer + n+2, (byte)((ms >> 8) & 0xFF));
		theUnsafe.putByte(memoryPointer + n+3, (byte)(ms & 0xFF));
		theUnsafe.putByte(memoryPointer + n+4, (byte)((ls >> 24) & 0xFF));
		theUnsafe.putByte(memoryPointer + n+5, (byte)((ls >> 16) & 0xFF));
		theUnsafe.putByte(memoryPointer + n+6, (byte)((ls >> 8) & 0xFF));
		theUnsafe.putByte(memoryPointer + n+7, (byte)(ls & 0xFF));
	}

	public void setFloat( int n, float f ) {
		int i = Float.floatToIntBits( f );
		theUnsafe.putByte(memoryPointer + n, (byte)((i >> 24) & 0xFF));
		theUnsafe.putByte(memoryPointer + n+1, (byte)((i >> 16) & 0xFF));
		theUnsafe.putByte(memoryPointer + n+2, (byte)((i >> 8) & 0xFF));
		theUnsafe.putByte(memoryPointer + n+3, (byte)(i & 0xFF));
	}																 
										
	public void setFloat370( int n, float f ) {

		int src = Float.floatToIntBits( f );
		// The 32-bit result of ConvertData.fIEEEto370 is stored big-endian in 4 bytes.
		int i = ConvertData.fIEEEto370(src);
		theUnsafe.putByte(memoryPointer + n, (byte)((i >> 24) & 0xFF));
		theUnsafe.putByte(memoryPointer + n+1, (byte)((i >> 16) & 0xFF));
		theUnsafe.putByte(memoryPointer + n+2, (byte)((i >> 8) & 0xFF));
		theUnsafe.putByte(memoryPointer + n+3, (byte)(i & 0xFF));
	}																 

	public void setDoubleReverse( int n, double d ) {
		
		long v = Double.doubleToLongBits( d );
		
		int b1 = (int)(v & 255L );
        int b2 = (int)((v >> 8) & 255L);
        int b3 = (int)((v >> 16) & 255L);
        int b4 = (int)((v >> 24) & 255L);
        int b5 = (int)((v >> 32) & 255L);
        int b6 = (int)((v >> 40) & 255L);
        int b7 = (int)((v >> 48) & 255L);
        int b8 = (int)((v >> 56) & 255L);
        
       	// Reverses the order of the eight bytes, so the big-endian store below lays the bits out
       	// little-endian: the lowest byte of the bit pattern lands at n.
       	v = ((long) b1 << 56L)| ((long) b2 << 48L) | ((long) b3 << 40L) | ((long) b4 << 32L) | ((long) b5 << 24L) | ((long) b6 << 16L) | ((long) b7 << 8L) | b8;

		int ms = (int)(v >> 32);
		int ls = (int)(v & 0xFFFFFFFF);		
		
		theUnsafe.putByte(memoryPointer + n, (byte)((ms >> 24) & 0xFF));
		theUnsafe.putByte(memoryPointer + n+1, (byte)((ms >> 16) & 0xFF));
		theUnsafe.putByte(memoryPointer + n+2, (byte)((ms >> 8) & 0xFF));
		theUnsafe.putByte(memoryPointer + n+3, (byte)(ms & 0xFF));
		theUnsafe.putByte(memoryPointer + n+4, (byte)((ls >> 24) & 0xFF));
		theUnsafe.putByte(memoryPointer + n+5, (byte)((ls >> 16) & 0xFF));
		theUnsafe.putByte(memoryPointer + n+6, (byte)((ls >> 8) & 0xFF));
		theUnsafe.putByte(memoryPointer + n+7, (byte)(ls & 0xFF));
	}

	public void setFloatReverse( int n, float f ) {
		
		int v = Float.floatToIntBits( f );
		
		int b1 = v & 255;
        int b2 = (v >> 8) & 255;
        int b3 = (v >> 16) & 255;
        int b4 = (v >> 24) & 255;
        
       	// Swaps the four bytes before the big-endian store. For 1.0f, whose bits are 0x3F800000,
       	// memory gets 00 00 80 3F starting at n.
       	v =  (b1 << 24) | (b2 << 16) | (b3 << 8) | b4;

		theUnsafe.putByte(memoryPointer + n, (byte)((v >> 24) & 0xFF));
		theUnsafe.putByte(memoryPointer + n+1, (byte)((v >> 16) & 0xFF));
		theUnsafe.putByte(memoryPointer + n+2, (byte)((v >> 8) & 0xFF));
		theUnsafe.putByte(memoryPointer + n+3, (byte)(v & 0xFF));
	}

	public long getMemoryBasePointer() {
		// The raw native address of offset 0. It is only valid until Destructor runs, and it is 0
		// when no block is reserved.
		return memoryPointer;
	}
	
	public ExternalUnbufferedMemory setODOSlideMode() {
		// Sets the inherited flag and returns this, so the call can be chained onto a constructor.
		odoSlideMode = true;
		return this;
	}
}
