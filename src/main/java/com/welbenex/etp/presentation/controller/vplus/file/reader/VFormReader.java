package com.welbenex.etp.presentation.controller.vplus.file.reader;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads a VPLUS forms file as a B-tree of keys over fixed-size records, walking the records in key
 * order.
 */
public class VFormReader
{
	private RAFInputStream file                 = null;   // input file stream
	private int            numberOfActualRecords= 0;
	private int            numberOfKKARecords   = 0;
	private int            recordSize           = -1;
	private int            bTreeDepth           = 0;
	private int            rootBlock            = 0;
	private int            numberOfKeyBlocks    = 0;
	private int            keyLength            = 0;
	private BTree          rootBTree            = null;
	private boolean        lastResult           = true;
	private boolean        savedLastResult      = false;
	/**
	 * Count of leading bytes before the KKA record; every block and record position is offset by
	 * it.
	 */
	private long           seekOffset           = 0L;   // VForms DB files may have this up to 255 bytes long

	
	public VFormReader(String filename) throws IOException
	{
		// Open the file
		try
		{
			file = new RAFInputStream(filename);   // open the file
		}
		catch (Exception e)
		{
			throw new IOException(e.toString());
		}
		
		// Read the KKA record and the root b-tree
		init();  // throws IOException if no KKA record is found
	}

	
	public int getNumberOfKKARecords()
	{
		return numberOfKKARecords;
	}
	
	
	public int getNumberOfActualRecords()
	{
		return numberOfActualRecords;
	}
	
	
	public int getNumberOfKeyBlocks()
	{
		return numberOfKeyBlocks;
	}
	
	
	public int getBTreeDepth()
	{
		return bTreeDepth;
	}
	
	
	private void init() throws IOException
	{
		// Read first KKA record
		seekOffset = 0L;
		file.seek(0);

		// recordSize is still -1 at this call, so the record boundary check in getRecordBytes is
		// skipped for the KKA record.
		byte[]  bytes = getRecordBytes(true);
		if (bytes == null || bytes.length == 0)
			throw new IOException("Unrecognized file format.");
		
		String  id = "" + Character.toUpperCase((char)bytes[0])+ Character.toUpperCase((char)bytes[1]);

		if (!id.equals("KA"))   // file format is not recognized
		{
			// use alternate method to try to find kka record
			file.seek(0); // starting anew
			
			int temp = 0;
			int count= 0;
			
			try
			{
				// Fallback scan: skip bytes up to and including the first 0xFF within the first
				// 255 bytes, and treat the bytes after it as the header offset.
				while (temp != 255)
				{
					count++;
					if (count > 255)
						throw new IOException("Unrecognized file format.");
					temp = file.readByte()&0xff;   // un-sign it
				}
			}
			catch (Exception e)
			{
				throw new IOException("Unrecognized file format.");
			}

			// The pointer is just past the 0xFF byte here, so the KKA record is taken to start at
			// that point.
			seekOffset = file.getFilePointer();

			// Try reading KKA record again
			bytes = getRecordBytes(true);
			if (bytes == null || bytes.length == 0)
				throw new IOException("Unrecognized file format.");

			id = "" + Character.toUpperCase((char)bytes[0])+ Character.toUpperCase((char)bytes[1]);
	
			if (!id.equals("KA"))
				throw new IOException("Unrecognized file format.");
		}
		
		// Process KKA record
		numberOfActualRecords       = getInteger(bytes, 32);
		numberOfKKARecords          = getInteger(bytes, 22);
		// The size field is stored in 16-bit words, so it is doubled to get bytes, e.g. 128 words
		// becomes a 256-byte record.
		recordSize                  = (getInteger(bytes, 30) * 2);
		bTreeDepth                  = getInteger(bytes, 24);
		numberOfKeyBlocks           = getInteger(bytes, 36);
		rootBlock                   = getInteger(bytes, 38);
		keyLength                   = getInteger(bytes, 44);
		
		// Read root b-tree
		rootBTree = initBTree((long)rootBlock * recordSize);
		
		if (rootBTree != null)
		{
			// Set current position to beginning
			seekToBeginning();                 // ie, move to the beginning
		}
		else
			throw new IOException("Unrecognized file format.");
	}
	
	
	private BTree initBTree(long startOfBlock) throws IOException
	{
		return initBTree(startOfBlock, new HashSet<Long>());
	}
	
	
	/**
	 * Recursive block reader; visitedBlocks rejects any block reached twice, so a cyclic or shared
	 * child link fails instead of recursing without end.
	 */
	private BTree initBTree(long startOfBlock, Set<Long> visitedBlocks) throws IOException
	{
		// Each block may appear only once in the tree
		if (!visitedBlocks.add(startOfBlock))
			throw new IOException("Unrecognized file format.");
		
		// Seek to start of block
		file.seek(startOfBlock + seekOffset);   // throws IOException
		
		// Read marker integer
		int id = readInteger();
		// A nonzero marker or a key count of zero or below returns null; a null subtree is then
		// stored as a child without further checks.
		if (id != 0)
			return null;   // problem
		
		// Read and check number of keys in this block
		int numKeys = readInteger();
		if (numKeys <= 0)
			return null;   // problem
		
		// Read and throw away reserved integer, and then leftMostChild field
		readInteger();
		readInteger();
		
		// Create a BTree node and populate it, recursively calling for more BTree nodes
		// on the left if need be
		BTree node = new BTree();
		for (int i=0; i < numKeys; i++)
		{
			// Read leftChild number, the key, the record number in this file,
			// and the record length
			int    leftChild    = readInteger();
			// Each key entry is the left child, keyLength key bytes, then the record number and
			// record length.
			byte[] keyBytes     = new byte[keyLength];
			int    result       = file.read(keyBytes);
			
			if (result < 0)
				return null;   // problem
			
			String key          = getStringFromByteArray(keyBytes);
			int    recordNumber = readInteger();
			int    recordLength = readInteger();
			
			if (leftChild != 0)
			{
				// The child read moves the file pointer, so it is saved here and restored before
				// the next key entry is read.
				long filePointer = file.getFilePointer();
				
				BTree child     = initBTree((long)leftChild * recordSize, visitedBlocks);
				
				file.seek(filePointer);   // reset
				
				node.addKey(child, key, recordNumber, recordLength);
			}
			else
				node.addKey(null, key, recordNumber, recordLength);
		}

		// Read rightmost child
		int     rightChild = readInteger();
		if (rightChild != 0)
		{
			long filePointer = file.getFilePointer();
			
			BTree child = initBTree((long)rightChild * recordSize, visitedBlocks);
			
			file.seek(filePointer);   // reset
			
			node.setRightChild(child);
		}
		
		return node;
	}

	
	/**
	 * Needs rootBTree to be non-null; init always sets it or throws.
	 */
	public void seekToBeginning()                   // moves to the first record in the file
	{
		lastResult = true;              // init
		rootBTree.seekToBeginning();                // ie, move to beginning
	}

	
	public boolean seekNext()
	{
		lastResult = true;              // init
		return rootBTree.seekNext();                // ie, move to next
	}

	
	public boolean seekPrevious()
	{
		lastResult = true;              // init
		return rootBTree.seekPrevious();            // ie, move to previous
	}

	
	/**
	 * Positions the B-tree at the given key; what "nearest" means is decided inside BTree.
	 */
	public boolean seek(String key)
	{
		lastResult = true;              // init
		return rootBTree.seek(key);                 // ie, move to nearest
	}

	
	/**
	 * Saves a single slot only; a second call overwrites the earlier saved position.
	 */
	public void saveLocation()
	{
		if (rootBTree != null)
			rootBTree.saveLocation();
		savedLastResult = lastResult;
	}
	

	public void restoreLocation()
	{
		if (rootBTree != null)
			rootBTree.restoreLocation();
		lastResult = savedLastResult;
	}

	public void close()
	{
		try
		{
			if (file != null)
				file.close();
		}
		catch (Exception e) {}   // shouldn't happen
	}

	
	// Turns two big-endian bytes at offset and offset+1 into a signed 16-bit integer
	public static int getInteger(byte[] source, int offset)
	{
		int           hi = source[offset]  &0xff;   // un-sign it
		int           lo = source[offset+1]&0xff;   // un-sign it

        // note: hi<<8 is the same as hi*256
		return (short)((hi<<8) | lo);
	}
	
	
	// Turns a byte array into a string
	public static String getStringFromByteArray(byte[] source)
	{
		if (source == null)
			return null;

		return getStringFromByteArray(source, 0, source.length);
	}
	
	// Turns a byte array into a string
	public static String getStringFromByteArray(byte[] source, int offset, int length)
	{
		if (source == null)
			return null;
		
		char[] charArray = new char[length];
		
		// Each byte is widened on its own with sign extension, so bytes 0x80 and above become
		// chars U+FF80 to U+FFFF rather than Latin-1.
		for (int i=offset; i < (offset + length); i++)
			charArray[i-offset] = (char)source[i];
		
		return new String(charArray, 0, length);
	}

	
	private int readInteger() throws IOException, EOFException
	{
		int hi;
		int lo;
		
		if (file == null)
			throw new IOException("No file specified");

		hi = (int)file.readByte()&0xff; // read in one byte, unsign it
		lo = (int)file.readByte()&0xff; // read in the other byte, unsign it
		return (short)((hi<<8) | lo);
	}
	
	
	private int[] readIntegerArray(int size) throws IOException, IllegalArgumentException
	{
		if (size <= 0)
			throw new IllegalArgumentException("Passed size<=0 parameter");

		int[] array = new int[size];
		for (int i=0; i < size; i++)
			array[i] = readInteger();    // can throw IOException

		return array;
	}
	
	
	private byte[] getRecordBytes() throws IOException
	{
		return getRecordBytes(false);
	}


	private byte[] getRecordBytes(boolean lenInWords) throws IOException
	{
		if (file == null)
			throw new IOException("No file specified");

		long filePointer = file.getFilePointer();
		// Records must start on a recordSize boundary counted from seekOffset, e.g. with 256-byte
		// records the pointer must be seekOffset plus a multiple of 256.
		if (recordSize >= 0 && (filePointer - seekOffset) % recordSize != 0)
			throw new IOException("Unrecognized file format");  // not on record boundary
		
		int len = 0;
		try
		{
			len = readInteger();
		}
		catch (EOFException e)
		{
			return null;   // no length field at EOF
		}
		
		// A length of 0x8000 or more reads as negative and is treated as no record.
		if (len < 0)      // apparently, we're just too short
			return null;  // no problem, just return null
		
		
		// A zero length field is treated as a full 256 byte record
		if (len == 0)
		{
			if (lenInWords)
				len = 128;
			else
				len = 256;
		}
		
		// The length field includes itself, so subtract its two bytes
		len -= 2;
		if (lenInWords)
			len *= 2;
		
		
		byte[] bytes = new byte[len];
		
		try
		{
			file.read(bytes);     // could return EOFException or IOException, but I believe this is taken into account below
		}
		catch (Exception e)       // could be EOFException, indicating we read until eof (we may
		{                         // have actually read some though -- and that's okay!)
			if (e instanceof EOFException)
				return bytes;     // but we read what we could
			return null;
		}

		
		// Skip the pad bytes that follow the length field and the record data
		// up to the next fixed length record boundary
		int wastedSpace = recordSize - ((len+2) % recordSize);
		if (wastedSpace > 0)
		{
			try
			{
				file.skipBytes(wastedSpace);
			}
			catch (Exception e) {}  // don't care, probably EOFException else we might lose a record
		}
		
		return bytes;
	}
	
	
	/**
	 * Reads the record the B-tree cursor points to, then advances the cursor; once the cursor can
	 * go no further lastResult is false and later calls return null.
	 */
	private byte[] getNextRecordBlock() throws IOException
	{
		if (rootBTree == null)
			return null;
		if (!lastResult)
			return null;
		
		int recNum = rootBTree.getCurrentRecordNumber();
		if (recNum < 0)
			return null;
		
		byte[] bytes = null;
		
		file.seek(seekOffset + (long)recNum * recordSize);  // go to record number from btree
		
		bytes = getRecordBytes();   // read the record in
		// seekNext resets lastResult to true before the value it returns is stored, so the stored
		// flag reflects only the advance.
		lastResult = seekNext();    // try advancing the b-tree, updating lastResult flag
		
		return bytes;
	}
	
	
	public VFormRecord getNextVFormRecordBlock()
	{
		VFormRecord r = null;
		
		try
		{
			r = innerGetNextVFormRecordBlock();
		}
		catch (Exception e) {}   // no record on failure
		
		return r;
	}
	
	
	protected VFormRecord innerGetNextVFormRecordBlock()
	{
		if (file == null)
			return null;
		
		byte[] bytes = null;
		
		try
		{
			bytes = getNextRecordBlock();
		}
		catch (Exception e)
		{
			return null;   // problem reading in record -- we're done!
		}
		
		if (bytes == null || bytes.length == 0)
			return null;                // can't do it
		
		byte recID = 0;
		try
		{
			recID = bytes[0];            // ignore exceptions, value doesn't matter
		}
		catch (Exception e) {}
		
		VFormRecord record = null;
		// The first data byte selects the record type; unknown types fall back to the generic
		// VFormRecord.
		switch (Character.toUpperCase((char)recID))
		{
		case '0': record = new  ZeroVFormRecord(bytes); break;
		case '1': record = new   OneVFormRecord(bytes); break;
		case '2': record = new   TwoVFormRecord(bytes); break;
		case '3': record = new ThreeVFormRecord(bytes); break;
		case 'B': record = new   BVFormRecord  (bytes); break;
		case 'D': record = new   DVFormRecord  (bytes); break;
		case 'E': record = new   EVFormRecord  (bytes); break;
		case 'F': record = new   FVFormRecord  (bytes); break;
		case 'G': record = new   GVFormRecord  (bytes); break;
		case 'H': record = new   HVFormRecord  (bytes); break;
		case 'I': record = new   IVFormRecord  (bytes); break;
		case 'J': record = new   JVFormRecord  (bytes); break;
		case 'K': record = new   KVFormRecord  (bytes); break;
		case 'L': record = new   LVFormRecord  (bytes); break;
		case 'M': record = new   MVFormRecord  (bytes); break;
		case 'N': record = new   NVFormRecord  (bytes); break;
		case 'O': record = new   OVFormRecord  (bytes); break;
		case 'P': record = new   PVFormRecord  (bytes); break;
		case 'Q': record = new   QVFormRecord  (bytes); break;
		case 'R': record = new   RVFormRecord  (bytes); break;
		case 'S': record = new   SVFormRecord  (bytes); break;
		case 'T': record = new   TVFormRecord  (bytes); break;
		case 'V': record = new   VVFormRecord  (bytes); break;
		case 'W': record = new   WVFormRecord  (bytes); break;
		default:  record = new    VFormRecord  (bytes); break;
		}
		
		return record;
	}


	// ************************************************************
	// * STATIC TESTING CODE
	// ************************************************************
	public static void main(String[] args)
	{
		if (args == null || (args.length != 1 && args.length != 2))
		{
			System.out.println("Usage:");
			System.out.println("    VFormReader <filename>");
			System.out.println("or  VFormReader <filename> code           ; for code records only");
			System.exit(0);
		}

		String filename = args[0];
		boolean code = false;
		if (args.length == 2 && args[1].trim().toLowerCase().equals("code"))
			code = true;

		VFormReader  reader = null;
		try
		{
			reader = new VFormReader(filename);
		}
		catch (Exception e)
		{
			System.out.println("An exception occurred while opening file '" + filename + "': ");
			e.printStackTrace(System.out);
			System.exit(0);
		}
		
		System.out.println("=====================");
		System.out.println("Number of actual records: " + reader.getNumberOfActualRecords());
		System.out.println("Number of KKA records: "    + reader.getNumberOfKKARecords());
		System.out.println("BTree depth: "              + reader.getBTreeDepth());
		System.out.println("Number of key blocks: "     + reader.getNumberOfKeyBlocks());
		
		int count = 0;
		for (;;)
		{
			VFormRecord r = reader.getNextVFormRecordBlock();
			if (r == null)
				break;
			
			if (code && !(   r instanceof    KVFormRecord) && 
					        !(   r instanceof    LVFormRecord) &&
					        !(   r instanceof    MVFormRecord) &&
					        !(   r instanceof    NVFormRecord) &&
					        !(   r instanceof    OVFormRecord) &&
					        !(   r instanceof    PVFormRecord) &&
					        !(   r instanceof    QVFormRecord))
				continue;
			
			System.out.println("=====================");
			System.out.println(r);
			count++;
		}

		System.out.println("=====================");
		System.out.println("Number of blocks displayed: " + count);
		reader.close();
	}
	
	
	public void finalize()
	{
		close();
	}
	
	
	public KVFormRecord loadKRecord()
	{
		seekToStartOfRecordType("K");
		
		KVFormRecord kRecord = null;
		
		VFormRecord r = retrieveNextRecord();
		if (r == null)
			return null;

		if (r instanceof KVFormRecord)
			kRecord = (KVFormRecord)r;

		return kRecord;
	}	
	
	
	public NVFormRecord loadNRecord()
	{
		seekToStartOfRecordType("N");
		
		NVFormRecord nRecord = null;

		VFormRecord r = retrieveNextRecord();
		if (r == null)
			return null;

		if (r instanceof NVFormRecord)
			nRecord = (NVFormRecord)r;
		
		return nRecord;
	}
	
	
	/**
	 * Scans P records from the start of the "P" keys in order; returns null if the run of P
	 * records ends with no match.
	 */
	public PVFormRecord loadPRecord(String formName)
	{
		if (formName == null)
			return null;
		
		formName = formName.trim();
		
		seekToStartOfRecordType("P");
		
		PVFormRecord pRecord = null;
		VFormRecord  r       = null;
		
		String fname = null;
		for (;;)
		{
			r = retrieveNextRecord();
			if (r == null || !(r instanceof PVFormRecord))
				return null;
			
			pRecord = (PVFormRecord)r;
			
			fname = pRecord.getFormName();
			if (fname == null)
				continue;
			
			fname = fname.trim();
			if (fname.equals(formName))
				break;
		}
		
		return pRecord;
	}
	
	
	public MVFormRecord loadMRecord(String formName)
	{
		if (formName == null)
			return null;
		
		formName = formName.trim();
		
		seekToStartOfRecordType("M");
		
		MVFormRecord mRecord = null;
		VFormRecord  r       = null;
		
		String fname = null;
		for (;;)
		{
			// As in the P and O loaders, a failed search returns null.
			mRecord = null;
			r = retrieveNextRecord();
			if (r == null || !(r instanceof MVFormRecord))
				break;
			
			mRecord = (MVFormRecord)r;
			fname = mRecord.getFormName();
			if (fname == null)
				continue;
			
			fname = fname.trim();
			if (fname.equals(formName))
				break;
		}
		
		return mRecord;
	}
	
	
	public OVFormRecord loadORecord(String formName)
	{
		if (formName == null)
			return null;
		
		formName = formName.trim();
		
		seekToStartOfRecordType("O");
		
		OVFormRecord oRecord = null;
		VFormRecord  r       = null;

		String fname = null;
		for (;;)
		{
			r = retrieveNextRecord();
			if (r == null || !(r instanceof OVFormRecord))
				return null;
			
			oRecord = (OVFormRecord)r;
			fname = oRecord.getFormName();
			if (fname == null)
				continue;

			fname = fname.trim();
			if (fname.equals(formName))
				break;
		}
		
		return oRecord;
	}


	/**
	 * Collects consecutive O records; a blank name is treated as null. With null, the O records
	 * that have no form name are collected.
	 */
	public OVFormRecord[] loadORecords(String formName)
	{
		if (formName != null                                 &&  // formName not null
			          ((formName = formName.trim()).length())== 0) // formName was blank, treat as null
		{
			formName = null;
		}
		
		ArrayList<OVFormRecord>  list = new ArrayList<>();
		OVFormRecord             oRecord = loadORecord(formName == null ? "" : formName);
		VFormRecord              r = null;
		
		if (oRecord != null)
		{
			for (;;)
			{
				String fname = oRecord.getFormName();
				
				// If the o-record has a non-blank form name, add it only when it matches
				if (fname != null &&
					(fname = fname.trim()).length() > 0)
				{
					// A null formName matches no named record.
					if (fname.equals(formName))
						list.add(oRecord);
					
					// Advance to the next o-record, if there is any
					r = retrieveNextRecord();
					if (r != null &&
						r instanceof OVFormRecord)
					{
						oRecord = (OVFormRecord)r;
						continue;
					}
					
					break;
				}
				
				// The o-record has no form name; add it only when no form name was requested
				if (formName == null)
					list.add(oRecord);
				
				// Advance to the next o-record, if there is any
				r = retrieveNextRecord();
				if (r == null || !(r instanceof OVFormRecord))
					break;
				
				oRecord = (OVFormRecord)r;
			}
		}
		
		int size = list.size();
		if (size == 0)
			return null;
		
		OVFormRecord[] result = new OVFormRecord[size];
		list.toArray(result);
		return result;
	}
	
	
	public String[] getAllLRecordTerminalNames()
	{
		seekToStartOfRecordType("L");
		
		ArrayList<String>    list = new ArrayList<>();
		VFormRecord          r    = null;
		
		for (;;)
		{
			r = retrieveNextRecord();
			if (!(r instanceof LVFormRecord))
				break;
			
			list.add(((LVFormRecord)r).getTerminalName());
		}

		int size = list.size();
		if (size == 0)
			return null;
		
		String[] result = new String[size];
		list.toArray(result);
		return result;		
	}
	
	
	/**
	 * A blank termName counts as not given and returns every L record's form name; otherwise only
	 * those of L records whose terminal name matches it without regard to case.
	 */
	public String[] getAllLRecordFormNames(String termName)
	{
		if (termName != null                                 &&  // termName not null
			          ((termName = termName.trim()).length())== 0) // termName was blank, treat as null
		{
			termName = null;
		}
		
		seekToStartOfRecordType("L");
		
		ArrayList<String>    list = new ArrayList<>();
		VFormRecord          r    = null;
		
		for (;;)
		{
			r = retrieveNextRecord();
			if (!(r instanceof LVFormRecord))
				break;
			
			String curTermName = ((LVFormRecord)r).getTerminalName();
			if (termName != null && (curTermName == null || !termName.equalsIgnoreCase(curTermName.trim())))
				continue;
			
			list.add(((LVFormRecord)r).getFormName());
		}

		int size = list.size();
		if (size == 0)
			return null;
		
		String[] result = new String[size];
		list.toArray(result);
		return result;		
	}
	

		
	
	public LVFormRecord loadLRecord(String termName)
	{
		return loadLRecord(termName, null, -1);
	}
	
	
	public LVFormRecord loadLRecord(String termName, int formNumber)
	{
		return loadLRecord(termName, null, formNumber);
	}
	
	
	public LVFormRecord loadLRecord(String termName, String formName)
	{
		return loadLRecord(termName, formName, -1);
	}
	
	
	/**
	 * A blank termName or formName counts as not given. Terminal names match without regard to
	 * case, form names exactly; formNumber is compared only when no formName is given.
	 */
	public LVFormRecord loadLRecord(String termName, String formName, int formNumber)
	{
		seekToStartOfRecordType("L");
		
		if (termName != null                                                           &&  // termName not null
			          ((termName = termName.trim()).length()) == 0)                        // termName was blank, treat as null
		{
			termName = null;
		}
		if (formName != null                                                     &&  // formName not null
			          ((formName = formName.trim()).length()) == 0)                  // formName was blank, treat as null
	    {
			formName = null;
	    }
		
		LVFormRecord lRecord    = null;
		VFormRecord  r          = null;
		
		for (;;)
		{
			r = retrieveNextRecord();
			// A null record also fails instanceof, so the end of the records or a read failure
			// returns null.
			if (!(r instanceof LVFormRecord))
				return null;
			
			lRecord = (LVFormRecord)r;
			
			// If termName is specified and matches current l-record
			if (termName != null)
			{
				// Does the termName match the one for the current l-record 
				// (skip otherwise)
				String curTermName = lRecord.getTerminalName();
				if (curTermName == null)
					continue;
				
				if ((curTermName = curTermName.trim()).length()== 0 ||
					!termName.equalsIgnoreCase(curTermName))
				{
					continue;
				}				
			}

			if (formName != null)
			{
				String fname = lRecord.getFormName();
				if (fname !=  null &&
					(fname = fname.trim()).length() > 0)
				{
					if (formName.equals(fname))
						break;
				}
			}
			else if (formNumber < 0)          // formName and formNumber not specified
				break;
			else if (formNumber == lRecord.getFormNumber())
				break;
		}
		
		return lRecord;
	}


	/**
	 * Any exception from seek counts as a failed seek and yields false.
	 */
	private boolean seekToStartOfRecordType(String type)  // true if successful
	{
		boolean flag = false;
		
		try
		{
			flag = seek(type);
		}
		catch (Exception e) {}
		
		return flag;
	}
	
	
	private VFormRecord retrieveNextRecord()
	{
		return getNextVFormRecordBlock();
	}
}
