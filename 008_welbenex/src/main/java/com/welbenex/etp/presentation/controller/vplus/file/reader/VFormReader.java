/*
 * Opens a form file, finds its KA header record, either at the start or behind a prefix ending in
 * 0xFF, and builds a BTree from the key blocks the header points to. The BTree cursor then drives
 * reading: getNextVFormRecordBlock seeks to the current entry's record number times the record
 * size, reads that record, advances the cursor, and wraps the bytes in a record class chosen by
 * its first character. The load and getAll methods move the cursor with a record-type key and scan
 * forward while the records keep that type. Every file seek adds seekOffset, and lastResult stops
 * further reads once the cursor has no next entry.
 */
package com.welbenex.etp.presentation.controller.vplus.file.reader;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class VFormReader {
	private RAFInputStream file = null;
	/**
	 * recordSize stays -1 until the KA record is parsed, and getRecordBytes relies on that to
	 * bypass its boundary check and trailing skip for that first read.
	 */
	private int numberOfActualRecords, numberOfKKARecords, recordSize = -1;
	private int bTreeDepth, rootBlock, numberOfKeyBlocks, keyLength;
	private BTree rootBTree = null;
	/**
	 * lastResult turns false when seekNext finds no further entry, after which getNextRecordBlock
	 * returns null until a seek method sets it again; savedLastResult keeps it across saveLocation
	 * and restoreLocation.
	 */
	private boolean lastResult = true, savedLastResult = false;
	private long seekOffset = 0; // Non zero when a prefix ending in 0xFF precedes the KA record.

	public VFormReader( String fileName ) throws IOException {
		try {
			file = new RAFInputStream( fileName );
		}
		catch( Exception e ) {
			// Any open failure is rethrown as an IOException carrying only the original
			// exception's text.
			throw new IOException( e.toString() );
		}
		init();
	}

	public int getNumberOfKKARecords() {
		return numberOfKKARecords;
	}

	public int getNumberOfActualRecords() {
		return numberOfActualRecords;
	}

	public int getNumberOfKeyBlocks() {
	    return numberOfKeyBlocks;
	}

	public int getBTreeDepth() {
	    return bTreeDepth;
	}

	/**
	 * Initialize record KA.
	 * Construct BTree of the root block.
	 */
	private void init() throws IOException {
		byte[] bytes;

		// Skip to start of file ...
		seekOffset = 0;
		file.seek( seekOffset );

		// Retrieve the first block.
		bytes = getRecordBytes( true );
		if( bytes == null || bytes.length == 0 ) throw new IOException( "Unrecognized file format." );

		// The letters are upper-cased before comparing, so a lower-case "ka" header is accepted
		// too.
		String recHeader = "" + Character.toUpperCase( (char)bytes[0] ) +
							    Character.toUpperCase( (char)bytes[1] );
		if( !recHeader.equals( "KA" ) ) {
			// Skip a prefix of at most 255 bytes ending in 0xFF and look for the KA record after it.
			file.seek( seekOffset );
			// offset counts read attempts; the 256th throws, so the 0xFF must lie within the first
			// 255 bytes, and end of file inside the prefix is also reported as an unrecognized
			// format.
			int offset = 0;
			int b = 0;
			try {
				while( true ) {
					offset++;
					if( offset > 255 )
						throw new IOException( "Unrecognized file format." );
					b = file.readByte()&0xff;
					if( b == 0xff )
						break;
				}
			}
			catch( Exception e ) {
				throw new IOException( "Unrecognized file format." );
			}
			// The KA record starts right after the 0xFF byte, and this offset is added to every
			// later seek.
			seekOffset = file.getFilePointer();
			bytes = getRecordBytes( true );
			if( bytes == null || bytes.length == 0 ) throw new IOException( "Unrecognized file format." );
			recHeader = "" + Character.toUpperCase( (char)bytes[0] ) +
							Character.toUpperCase( (char)bytes[1] );
			if( !recHeader.equals( "KA" ) ) {
				throw new IOException( "Unrecognized file format." );
			}
		}

		// These are big-endian 16-bit words at fixed byte offsets into the KA record body, counted
		// after its length word, which getRecordBytes has already consumed.
		numberOfActualRecords        = getInteger( bytes, 32 );
		numberOfKKARecords           = getInteger( bytes, 22 );
		// The size word counts 16-bit words, so a value of 128 gives 256-byte records.
		recordSize = 2*getInteger( bytes, 30 );
		bTreeDepth                   = getInteger( bytes, 24 );
		numberOfKeyBlocks            = getInteger( bytes, 36 );
		rootBlock                    = getInteger( bytes, 38 );
		keyLength                    = getInteger( bytes, 44 );
		if( recordSize <= 0 || keyLength < 0 ) throw new IOException( "Unrecognized file format." );

		// Construct BTree of root block.
		long blockOffset = ((long)rootBlock) * recordSize;
		rootBTree = initBTree( blockOffset );
		if( rootBTree == null ) throw new IOException( "Unrecognized file format." );

		// Resets lastResult and the BTree cursor so reading starts fresh after construction.
		seekToBeginning();
	}

	private BTree initBTree( long offset ) throws IOException {
		// A new visited set for each build lets the recursion notice any block offset reached
		// twice.
		return initBTree( offset, new HashSet<Long>() );
	}

	private BTree initBTree( long offset, Set<Long> visited ) throws IOException {
		// A block offset seen before, whether from a cycle or a shared child, aborts the whole
		// load instead of recursing forever.
		if( !visited.add( Long.valueOf( offset ) ) )
			throw new IOException( "Unrecognized file format." );
		BTree bTree, child;
		int blockNumber, unused, numberOfKeys;
		String key;
		byte[] bytes;
		int index, databaseOffset;

		file.seek( offset+seekOffset );
		unused = readInteger();
		// A block whose first word is non-zero or whose key count is not positive gives null, and
		// a parent stores that null as the child link.
		if( unused != 0 ) return null;
		numberOfKeys = readInteger();
		if( numberOfKeys <= 0 ) return null;
		readInteger(); // unused
		// These two header words are read only to move past them.
		readInteger();

		bTree = new BTree();
		for( int i=0; i<numberOfKeys; i++ ) {
			blockNumber = readInteger();
			// Each entry is laid out as a child block word, keyLength key bytes, an index word and
			// a database-offset word.
			bytes = new byte[this.keyLength];
			if( file.read( bytes ) < 0 ) return null;
			key = getStringFromByteArray( bytes );
			index = readInteger();
			databaseOffset = readInteger();

			if( blockNumber != 0 ) {
				// The recursive call moves the file pointer, so the position inside this block is
				// saved and restored before the next entry is read.
				long seek = file.getFilePointer();
				child = initBTree( ((long)blockNumber)*recordSize, visited );
				file.seek( seek );
				bTree.addKey( child, key, index, databaseOffset );
			}
			else
				bTree.addKey( null, key, index, databaseOffset );
		}

		// Add last rightChild
		blockNumber = readInteger();
		// A zero block number means no right child; otherwise that child is loaded the same way as
		// the per-key children.
		if( blockNumber != 0 ) {
			long seek = file.getFilePointer();
			child = initBTree( ((long)blockNumber)*recordSize, visited );
			file.seek( seek );
			bTree.setRightChild( child );
		}

		return bTree;
	}

	public void seekToBeginning() {
		// Each cursor move sets lastResult, which re-enables reads that getNextRecordBlock stopped
		// after the last entry.
		lastResult = true;
		rootBTree.seekToBeginning();
	}

	public boolean seekNext() {
		lastResult = true;
		return rootBTree.seekNext();
	}

	public boolean seekPrevious() {
		lastResult = true;
		return rootBTree.seekPrevious();
	}

	/**
	 * The record-type lookups pass a single type letter here to reach the first key of that type.
	 */
	public boolean seek( String key ) {
		lastResult = true;
		return rootBTree.seek( key );
	}

	public void saveLocation() {
		if( rootBTree != null ) rootBTree.saveLocation();
		// lastResult is saved too, so restoring after reading to the end also restores whether
		// further reads are allowed.
		savedLastResult = lastResult;
	}

	public void restoreLocation() {
		if( rootBTree != null ) rootBTree.restoreLocation();
		lastResult = savedLastResult;
	}

	public void close() {
		try {
			// Any exception from closing is swallowed.
			if( file != null ) file.close();
		}
		catch( Exception e ) { }
	}

	// Convert high and low byte at offset to a signed 16-bit value.
	public static int getInteger( byte[] bytes, int offset ) {
		// Example: bytes 0x01,0x00 give 256, while 0xFF,0xFE give -2 because the cast to short
		// sign-extends.
		return (short)(((0xff&(int)bytes[offset])<<8) | ((int)bytes[offset+1]&0xff));
	}

	/**
	 * Scratch buffer kept as a field; decoding uses a separate array for each call, so
	 * concurrent calls do not share characters.
	 */
	private static char[] charArray = new char[1024];		
	public static String getStringFromByteArray( byte[] bytes ) {
		if( bytes == null )
			return null;
		return getStringFromByteArray( bytes, 0, bytes.length );
	}

	public static String getStringFromByteArray( byte[] bytes, int offset, int length ) {
		if( bytes == null )
			return null;
		// Each byte is widened to char with sign extension, so 0x00-0x7F map to ASCII but 0x80
		// becomes U+FF80; an offset plus length past the array end throws
		// ArrayIndexOutOfBoundsException.
		char[] charArray = new char[length];
		for( int i=offset; i<offset+length; i++ ) {
			charArray[i-offset] = (char)bytes[i];
		}
		return new String( charArray, 0, length );
	}

	private int readInteger() throws IOException, EOFException {
		if( file == null )
			throw new IOException( "No file specified" );
	    // Reads the high byte first; getRecordBytes treats an EOFException from here as no more
	    // records.
	    return (short)(((0xff&(int)file.readByte())<<8) | ((int)file.readByte()&0xff));
	}

	private int[] readIntegerArray( int size ) throws IOException, IllegalArgumentException {
		if( size <= 0 )
			throw new IllegalArgumentException( "Passed size<=0 parameter" );
		
		int[] values = new int[size];
		for( int i=0; i<size; i++ )
	       values[i] = readInteger();
		return values;
	}

	/**
	 * Reads the record at the current file position and skips to the
	 * start of the next record. The leading length word counts words
	 * when special is set, bytes otherwise; zero selects a default length.
	 *
	 * @return the record bytes, or null at end of file or on a negative length.
	 */
	private byte[] getRecordBytes() throws IOException {
		return getRecordBytes( false );
	}

	private byte[] getRecordBytes( boolean special ) throws IOException {
		byte[] bytes;
		int recordLength;

		if( file == null )
			throw new IOException( "No file specified" );

		// Once the record size is known, reads must start on a record boundary.
		long currPos = file.getFilePointer();
	    // While recordSize is still -1, as during the KA read, this check is skipped.
	    if( recordSize>=0 && (currPos-seekOffset)%recordSize != 0 ) {
			throw new IOException( "Unrecognized file format" );
		}

	    int nextWord;
	    try {
	    	nextWord = readInteger();
	    }
	    catch( EOFException e ) {
	    	return null;
	    }
	    // A negative length word ends reading with null.
	    if( nextWord<0 )
	    	return null;

	    // Default length
	    if( nextWord==0 )
	    	if( special )
	    		nextWord = 256/2;
	    	else
	    		nextWord = 512/2;

	    // The length word counts itself, so two units come off: the special default of 128 words
	    // yields (128-2)*2 = 252 bytes, and the non-special default of 256 yields 254 bytes.
	    nextWord -= 2;
	    if( nextWord<0 )
	    	return null;

	    if( special )
		    nextWord *= 2; // Translate words to bytes.

	    bytes = new byte[nextWord]; 
	    try {
		    file.read( bytes );
	    }
	    catch( Exception e ) {
	    	// When end of file interrupts the read, the buffer is returned as it stands; any other
	    	// read error gives null.
	    	if( e instanceof EOFException )
	    		return bytes;
	    	else
	    		return null;
	    }

	    // Skip to start of next record!
	    recordLength = nextWord + 2;
	    // Pads to the next record boundary: with 256-byte records, a 100-byte body plus the 2-byte
	    // length word skips 154 bytes, while with recordSize at -1 the result is -1 and nothing is
	    // skipped.
	    recordLength = recordSize - recordLength%recordSize;
	    if( recordLength>0 ) {
	        try {
	        	file.skipBytes( recordLength );
	        }
	        catch( Exception e ) { }
	    }

	    return bytes;
	}

	/**
	 * Get the record for the next entry from the internal btree.
	 *
	 * @return the information record bytes if successful, null if
	 *         not.
	 */
	private byte[] getNextRecordBlock() throws IOException {
		byte[] bytes;
		long offset;
		int recordNumber;

		if( rootBTree == null ) {
			return null;
		}

		// Once the cursor has passed the last entry, reads stop here until a seek sets lastResult
		// again.
		if( !lastResult ) {
			return null;
		}

		recordNumber = rootBTree.getCurrentRecordNumber();
		if( recordNumber < 0 ) {
			return null;
		}
		// Record number 5 with 256-byte records is read from 1280 bytes past seekOffset.
		offset = ((long)recordNumber*recordSize);
		file.seek( offset + seekOffset );
		bytes = getRecordBytes();
		// The cursor advances after the read, and its result decides whether the next call may
		// read.
		lastResult = seekNext();

		return bytes;
	}

	/**
	 * Any exception during reading or record construction, such as a P record too short for its
	 * labels, becomes null, so null stands for both end of data and failure.
	 */
	public VFormRecord getNextVFormRecordBlock() {
		VFormRecord r = null;

		try {
			r = innerGetNextVFormRecordBlock();
		}
		catch( Exception e ) { }

		return r;
	}

	protected VFormRecord innerGetNextVFormRecordBlock() {
		byte[] bytes;
		byte firstByte;
		VFormRecord r;

		if( file == null )
			return null;

		try {
			bytes = getNextRecordBlock();
		}
		catch( Exception e ) {
			return null;
		}
		if( bytes == null || bytes.length==0 )
			return null;
		firstByte = 0;
		try {
			firstByte = bytes[0];
		}
		catch( Exception e ) { }

		// The first byte is upper-cased, so a lower-case type letter selects the same class, and
		// any other character, such as 'A', 'C' or 'U', gets the base VFormRecord.
		char ch = Character.toUpperCase( (char)firstByte );
		switch( ch ) {
            case '0':
				r = new ZeroVFormRecord( bytes );
				break;
            case '1':
				r = new OneVFormRecord( bytes );
				break;
            case '2':
				r = new TwoVFormRecord( bytes );
				break;
            case '3':
				r = new ThreeVFormRecord( bytes );
				break;
            case 'B':
				r = new BVFormRecord( bytes );
				break;
            case 'D':
				r = new DVFormRecord( bytes );
				break;
            case 'E':
				r = new EVFormRecord( bytes );
				break;
            case 'F':
				r = new FVFormRecord( bytes );
				break;
            case 'G':
				r = new GVFormRecord( bytes );
				break;
            case 'H':
				r = new HVFormRecord( bytes );
				break;
            case 'I':
				r = new IVFormRecord( bytes );
				break;
            case 'J':
				r = new JVFormRecord( bytes );
				break;
            case 'K':
				r = new KVFormRecord( bytes );
				break;
            case 'L':
				r = new LVFormRecord( bytes );
				break;
            case 'M':
				r = new MVFormRecord( bytes );
				break;
            case 'N':
				r = new NVFormRecord( bytes );
				break;
            case 'O':
				r = new OVFormRecord( bytes );
				break;
            case 'P':
				r = new PVFormRecord( bytes );
				break;
            case 'Q':
				r = new QVFormRecord( bytes );
				break;
            case 'R':
				r = new RVFormRecord( bytes );
				break;
            case 'S':
				r = new SVFormRecord( bytes );
				break;
            case 'T':
				r = new TVFormRecord( bytes );
				break;
            case 'V':
				r = new VVFormRecord( bytes );
				break;
            case 'W':
				r = new WVFormRecord( bytes );
				break;
            default:
                r = new VFormRecord( bytes );
                break;
		}

		return r;
	}

	/**
	 * Test the VFormReader with command line args.
	 */
	public static void main( String[] args ) {
		VFormReader reader;
		VFormRecord record;
		boolean bCode;
		String input;

		// Check input ...
		if( args==null || (args.length != 1 && args.length != 2) ) {
			// Reached unless there are exactly one or two arguments; the program exits with status
			// 0 even on this error.
			System.out.println( "Usage:" );
			System.out.println( "    VFormReader <filename>" );
			System.out.println( "or  VFormReader <filename> code           ; for code records only" );
			System.exit( 0 );
		}
		input = args[0];
		bCode = false;
		if( args.length == 2 ) {
			// The second argument is matched after trimming and ignoring case; any other value
			// leaves every record shown.
			if( args[1].trim().toLowerCase().equals( "code" ) )
				bCode = true;
		}

		// Create reader ...
		reader = null;
		try {
			reader = new VFormReader( input );
		}
		catch( Exception e ) {
			System.out.println( "An exception occurred while opening file '" + input + "': " );
			e.printStackTrace( System.out );
			System.exit( 0 );
		}

		// Read records ...
		System.out.println( "=====================" );
		System.out.println( "Number of actual records: " + reader.getNumberOfActualRecords() );
		System.out.println( "Number of KKA records: " + reader.getNumberOfKKARecords() );
		System.out.println( "BTree depth: " + reader.getBTreeDepth() );
		System.out.println( "Number of key blocks: " + reader.getNumberOfKeyBlocks() );
		int nRecords = 0;
		while( (record=reader.getNextVFormRecordBlock()) != null ) {
			// In code mode only K, L, M, N, O, P and Q records are printed and counted.
			if( bCode && !(record instanceof KVFormRecord) && !(record instanceof LVFormRecord) && !(record instanceof MVFormRecord) &&
				!(record instanceof NVFormRecord) && !(record instanceof OVFormRecord) && !(record instanceof PVFormRecord) && !(record instanceof QVFormRecord) ) continue;
			System.out.println( "=====================" );
			System.out.println( record.toString() );
			nRecords++;
		}
		System.out.println( "=====================" );
		System.out.println( "Number of blocks displayed: " + nRecords );

		// Cleanup ...
		reader.close();
	}

	/**
	 * Closes the file if the reader is garbage-collected without an explicit close.
	 */
	public void finalize() {
		close();
	}

	public KVFormRecord loadKRecord() {
		// The seek result is not checked; the type test below returns null when the record reached
		// is not a K record.
		seekToStartOfRecordType( "K" );
		KVFormRecord kr = null;
		VFormRecord r = retrieveNextRecord();
		if( r==null ) return kr;
		if( r instanceof KVFormRecord ) kr = (KVFormRecord)r;
		return kr;
	}

	public NVFormRecord loadNRecord() {
		// As in loadKRecord, a record of any other type, or none, gives null.
		seekToStartOfRecordType( "N" );
		NVFormRecord nr = null;
		VFormRecord r = retrieveNextRecord();
		if( r==null ) return nr;
		if( r instanceof NVFormRecord ) nr = (NVFormRecord)r;
		return nr;
	}

	public PVFormRecord loadPRecord( String formName ) {
		// Names are compared after trimming both sides, with case significant.
		if( formName == null ) return null;
		formName = formName.trim();

		seekToStartOfRecordType( "P" );
		PVFormRecord pr;
		VFormRecord r;
		String formName2;
		// Scans forward while the records stay P records; pr is cleared on each pass, so reaching
		// end of data or a non-P record returns null, and the first exact name match is returned.
		while( true ) {
			pr = null;
			r = retrieveNextRecord();
			if( r == null )
				break;
			if( !(r instanceof PVFormRecord) )
				break;
			pr = (PVFormRecord)r;
			formName2 = pr.getFormName();
			if( formName2 == null )
				continue;
			formName2 = formName2.trim();
			if( formName2.equals( formName ) )
				break;
		}
		return pr;
	}

	public MVFormRecord loadMRecord( String formName ) {
		if( formName == null ) return null;
		formName = formName.trim();

		seekToStartOfRecordType( "M" );
		// As in the P and O lookups, mr is reset each pass, so when no name matches, null is
		// returned.
		MVFormRecord mr = null;
		VFormRecord r;
		while( true ) {
			mr = null;
			r = retrieveNextRecord();
			if( r == null )
				break;
			if( !(r instanceof MVFormRecord) )
				break;
			mr = (MVFormRecord)r;
			String formName2 = mr.getFormName();
			if( formName2 == null ) continue;
			formName2 = formName2.trim();
			if( formName2.equals( formName ) )
				break;
		}
		return mr;
	}

	public OVFormRecord loadORecord( String formName ) {
		if( formName == null ) return null;
		formName = formName.trim();

		// The same scan as loadPRecord, over O records.
		seekToStartOfRecordType( "O" );
		OVFormRecord or;
		VFormRecord r;
		String formName2;
		while( true ) {
			or = null;
			r = retrieveNextRecord();
			if( r == null )
				break;
			if( !(r instanceof OVFormRecord) )
				break;
			or = (OVFormRecord)r;
			formName2 = or.getFormName();
			if( formName2 == null )
				continue;
			formName2 = formName2.trim();
			if( formName2.equals( formName ) )
				break;
		}
		return or;
	}

	public OVFormRecord[] loadORecords( String formName ) {
		// A blank name becomes null and is passed on as "", so collecting starts only if some O
		// record has a blank name.
		if( formName != null ) {
			formName = formName.trim();
			if( formName.length() == 0 )
				formName = null;
		}

		ArrayList alOr = new ArrayList();
		OVFormRecord or = loadORecord( formName == null ? "" : formName );
		if( or != null ) {
			// From the starting record, each following O record is examined until end of data or a
			// non-O record: with a name, the start and every later record of that name are kept;
			// with no name, only blank-named records are kept.
			while( true ) {
				String orFormName = or.getFormName();
				if( orFormName != null ) {
					orFormName = orFormName.trim();
					if( orFormName.length() > 0 ) {
						// A null formName matches no named record.
						if( orFormName.equals( formName ) )
							alOr.add( or );
						VFormRecord r = retrieveNextRecord();
						if( r == null )
							break;
						if( !(r instanceof OVFormRecord) )
							break;
						or = (OVFormRecord)r;
						continue;
					}
				}
				// Reached only for records whose name is null or blank.
				if( formName == null )
					alOr.add( or );
				VFormRecord r = retrieveNextRecord();
				if( r == null )
					break;
				if( !(r instanceof OVFormRecord) )
					break;
				or = (OVFormRecord)r;
			}
		}

		int size = alOr.size();
		// An empty result is reported as null rather than as an empty array.
		if( size == 0 )
			return null;
		OVFormRecord[] allOr = new OVFormRecord[size];
		alOr.toArray( allOr );
		return allOr;
	}

	public String[] getAllLRecordTerminalNames() {
		seekToStartOfRecordType( "L" );
		ArrayList alTerminal = new ArrayList();
		while( true ) {
			VFormRecord r = retrieveNextRecord();
			// instanceof is false for null, so both end of data and the first non-L record end the
			// scan; null terminal names are still added as entries.
			if( !(r instanceof LVFormRecord) )
				break;
			LVFormRecord lr = (LVFormRecord)r;
			String termNamePart = lr.getTerminalName();
			alTerminal.add( termNamePart );
		}

		int size = alTerminal.size();
		if( size == 0 )
			return null;
		String[] allTermName = new String[size];
		alTerminal.toArray( allTermName );
		return allTermName;
	}

	/**
	 * A blank termName counts as not given and returns every L record's form name; otherwise only
	 * those of L records whose terminal name matches it without regard to case.
	 */
	public String[] getAllLRecordFormNames( String termName ) {
		if( termName != null ) {
			if( termName.trim().length() == 0 )
				termName = null;
		}

		seekToStartOfRecordType( "L" );
		ArrayList alForm = new ArrayList();
		while( true ) {
			VFormRecord r = retrieveNextRecord();
			if( !(r instanceof LVFormRecord) )
				break;
			LVFormRecord lr = (LVFormRecord)r;
			String termNamePart = lr.getTerminalName();
			// Terminal names are compared trimmed and ignoring case; when a name is given, an L
			// record with no terminal name is skipped.
			if( termName != null && (termNamePart == null || !termName.trim().equalsIgnoreCase( termNamePart.trim() )) )
				continue;
			String formNamePart = lr.getFormName();
			alForm.add( formNamePart );
		}

		int size = alForm.size();
		if( size == 0 )
			return null;
		String[] allFormName = new String[size];
		alForm.toArray( allFormName );
		return allFormName;
	}

	public LVFormRecord loadLRecord( String termName ) {
		return loadLRecord( termName, null, -1 );
	}

	public LVFormRecord loadLRecord( String termName, int formNumber ) {
		return loadLRecord( termName, null, formNumber );
	}

	public LVFormRecord loadLRecord( String termName, String formName ) {
		return loadLRecord( termName, formName, -1 );
	}

	/**
	 * A given formName takes precedence and formNumber is then ignored; with neither, the first L
	 * record passing the terminal filter is returned, terminal names matching ignoring case and
	 * form names exactly.
	 */
	public LVFormRecord loadLRecord( String termName, String formName, int formNumber ) {
		seekToStartOfRecordType( "L" );

		if( termName != null ) {
			termName = termName.trim();
			if( termName.length() == 0 )
				termName = null;
		}
		if( formName != null ) {
			formName = formName.trim();
			if( formName.length() == 0 )
				formName = null;
		}

		while( true ) {
			VFormRecord r = retrieveNextRecord();
			if( !(r instanceof LVFormRecord) )
				break;
			LVFormRecord lr = (LVFormRecord)r;
			if( termName != null ) {
				String termNamePart = lr.getTerminalName();
				if( termNamePart == null )
					continue;
				termNamePart = termNamePart.trim();
				if( termNamePart.length() == 0 )
					continue;
				if( !termName.equalsIgnoreCase( termNamePart ) )
					continue;
			}
			if( formName != null ) {
				String formNamePart = lr.getFormName();
				if( formNamePart == null )
					continue;
				formNamePart = formNamePart.trim();
				if( formNamePart.length() == 0 )
					continue;
				if( formName.equals( formNamePart ) ) return lr;
			}
			else if( formNumber < 0 )
				return lr;
			else {
				// Form numbers are compared only when no form name is given and formNumber is 0 or
				// more.
				int fn = lr.getFormNumber();
				if( fn == formNumber )
					return lr;
			}
		}
		return null;
	}

	/**
	 * Exceptions from the seek are swallowed and reported as false; the callers in this class
	 * ignore the result.
	 */
	private boolean seekToStartOfRecordType( String recordType ) {
		boolean ret = false;
		try {
			ret = seek( recordType );
		}
		catch( Exception e ) { }
		return ret;
	}

	/**
	 * The lookups read through here, so a read failure ends their scans the same way end of data
	 * does.
	 */
	private VFormRecord retrieveNextRecord() {
		return getNextVFormRecordBlock();
	}
}
