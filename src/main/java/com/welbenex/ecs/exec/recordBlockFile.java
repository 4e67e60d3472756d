/*
 * Stores variable-length records in fixed-size blocks and keeps every block on one of two doubly
 * linked chains, joined through each block's next and last pointers: a partial chain of blocks
 * with room left and a full chain of blocks whose getIndex value has reached 85% of the block data
 * area. The two chain heads and the threshold sit in the first 20 bytes of the extended header
 * (partial root at offset 0, full root at 8, threshold at 16), and any caller-supplied header
 * bytes follow them. Callers pick a block with findRecordBlock and then pass that number to
 * addRecord. addRecord and deleteRecord move blocks between the chains as they cross the
 * threshold, and they save the roots with setExtendedHeader. For an existing file, open reloads
 * the roots from the stored header, so the chain operations see the stored chains only after open.
 */
package com.welbenex.ecs.exec;

public class recordBlockFile extends blockFile
{
	public static void debug(String text) { System.out.println("recordBlockFile: " + text); }

	/**
	 * -1 means the partial chain is empty; otherwise this is the block number of its head, saved
	 * at header offset 0.
	 */
	private long   partialBlockRoot = -1;
    /**
     * -1 means the full chain is empty; otherwise this is the block number of its head, saved at
     * header offset 8.
     */
    private long   fullBlockRoot = -1;
    /**
     * A block whose getIndex is at or above this value belongs on the full chain. It is stored at
     * header offset 16 and reloaded by getExtendedHeader, so the stored value replaces the one
     * computed in the constructor.
     */
    private int    fullThreshold = -1;
    private int    blockDataSize = 0;
    /**
     * Holds the whole extended header as last built or read here; getUpdatedHeader reuses this
     * array when the length matches.
     */
    private byte[] recordExtendedHeader = null;
    
    // percentage after which a block is considered full
    private static final float fullThresholdPercent = (float)0.85;

	//
	// Constructor
	//
	public recordBlockFile(
			byte majorVersion, byte minorVersion, 
			short headerSize,
			int blockSize, byte[] extendedHeader,
			LockRecord dataLockRecord, LockRecord idxLockRecord)
    {
		// The header size given to the base class grows by 20 bytes to hold the two 8-byte chain
		// roots and the 4-byte threshold.
		super(majorVersion, minorVersion,
				blockSize, new recordBlock(blockSize - block.headerLength),
				(short) (headerSize + 4 + 8 + 8));
		setLockRecords(dataLockRecord, idxLockRecord); 
		blockDataSize   = blockSize - block.headerLength;
		// For example, a 1000-byte data area gives (int)(1000 * 0.85f) = 850.
		fullThreshold   = (int)(blockDataSize * fullThresholdPercent);
        // fullThreshold must be set before this call because getUpdatedHeader writes it into the
        // header; both roots are still -1 at this point.
        recordExtendedHeader = getUpdatedHeader(extendedHeader);
        super.setExtendedHeader(recordExtendedHeader);
    }
	
	/**
	 * Builds the full header: the three chain fields, then the user bytes from offset 20. A null
	 * user header gives a 20-byte result, and a 12-byte one gives 32. The cached array is reused
	 * only when its length already matches, so a change in user header length allocates a new
	 * array.
	 */
	public final byte[] getUpdatedHeader(byte[] extendedHeader)
	{
		int length;
		if (extendedHeader == null) length = 4 + 8 + 8;
		else                        length = extendedHeader.length + 4 + 8 + 8;
		byte[] newHeader = null;
		if (recordExtendedHeader != null && recordExtendedHeader.length == length)
			newHeader = recordExtendedHeader;
		else
		{
			newHeader = new byte[length];
			recordExtendedHeader = newHeader;
		}
		setBytesFromLong(newHeader, 0, partialBlockRoot);
		setBytesFromLong(newHeader, 8, fullBlockRoot);
		setBytesFromInt(newHeader, 16, fullThreshold);
		// Copies only when user bytes exist; a null or empty user header leaves length at 20 and
		// skips the copy.
		if (length > 20) System.arraycopy(extendedHeader, 0, newHeader, 20, extendedHeader.length);
		return newHeader;
	}
	
	//
	// Store configuration data into the extended header
	//
	private final void setExtendedHeader()
	{
		// Reads the stored header so the user bytes after offset 20 are kept; only the first 20
		// bytes are rewritten with the current roots and threshold.
		recordExtendedHeader = super.getExtendedHeader(); // to guarantee exists
		setBytesFromLong(recordExtendedHeader, 0, partialBlockRoot);
		setBytesFromLong(recordExtendedHeader, 8, fullBlockRoot);
		setBytesFromInt(recordExtendedHeader, 16, fullThreshold);
		super.setExtendedHeader(recordExtendedHeader);
	}
	
	//
	// Set user extended header
	//
	@Override
	public final void setExtendedHeader(byte[] extendedHeader)
	{
		// Callers pass only their own bytes; the chain fields are put in front so the stored
		// header keeps its 20-byte prefix.
		super.setExtendedHeader(getUpdatedHeader(extendedHeader));
	}
	
	//
	// Updates the "base class" header information
	//
	@Override
	public final int updateHeaderInformation()
	{
		return super.updateHeaderInformation();
	}
	
	//
	// Load the private data and return the user part of the extended header
	//
	@Override
	public final byte[] getExtendedHeader()
	{
		// Besides returning the user bytes, this loads both roots and the threshold into the
		// fields, which open relies on. The stored header must be at least 20 bytes, or the array
		// size computed below is negative.
		byte[] extendedHeader = super.getExtendedHeader();
        recordExtendedHeader  = extendedHeader;
		partialBlockRoot = getLongFromBytes(extendedHeader, 0);
		fullBlockRoot    = getLongFromBytes(extendedHeader, 8);
		fullThreshold    = getIntFromBytes(extendedHeader, 16);
		byte[] newHeader = new byte[extendedHeader.length - 20];
		System.arraycopy(extendedHeader, 20, newHeader, 0, newHeader.length);
		return newHeader;
	}
	
    public final int getBlockDataSize()
    {
    	return blockDataSize;
    }
	
	@Override
	public final int open(int mode)
	{
		int returnCode = super.open(mode);
		if (returnCode != 0) return returnCode;
		// A new file keeps the constructor's empty roots, while an existing one reloads them from
		// the stored header. A nonzero code from the base open is returned before this line runs.
		if (!isNewFile()) getExtendedHeader();
        return returnCode;
	}
	
	/**
	 * Searches for a block that can fit a record of (length) 
	 */
	public final long findRecordBlock(int length)
	{
		long myBlockNumber = 0;
		// Returns -48 when the file is not writable and -1 when a block read or write fails, so
		// callers must treat negative results as errors, not block numbers.
		if (!isWritable())
        {
        	warning("recordBlockFile.findRecordBlock", "invalid operaiton, file not open for output");
            return -48;
        }
		block currentBlock = null;
		// The constructor starts partialBlockRoot at -1 (a new file has no block yet), and it stays
		// non-negative through every path that updates it, so the fallback at the end makes the
		// first block of a new file.
		if (partialBlockRoot >= 0)
		{
			// A length at or above the threshold skips the search and gets a fresh block.
			// Otherwise the partial chain is walked from its head, and the first block that
			// reports room for length is returned; a negative next pointer ends the walk.
			if (length < fullThreshold)
			{
				myBlockNumber = partialBlockRoot;
				do
				{
					currentBlock = allocateBlock(myBlockNumber);
					if (currentBlock == null) return -1;
					if (((recordBlock)currentBlock).isFree(length))
					{
						// The chosen block is released without writing; addRecord reads it again
						// by number.
						deallocateBlock(currentBlock);
						return myBlockNumber;
					}
					myBlockNumber = currentBlock.getNextBlock();
					deallocateBlock(currentBlock);
				} while (myBlockNumber >= 0);
			}
			// When no partial block fits, a new block is pushed onto the head of the partial
			// chain, pointing forward to the old head, and the old head's last pointer is set back
			// to the new block.
			long tempBlockNumber = partialBlockRoot;
			currentBlock = allocateBlock();
			if (currentBlock == null) return -1;
			currentBlock.setLastBlock(-1);
			currentBlock.setNextBlock(partialBlockRoot);

			// hold the old value while update
			long curIndex = currentBlock.getLocation();
			
			if (!deallocateBlock(currentBlock, true)) return -1;
			partialBlockRoot = curIndex;
			if (tempBlockNumber >= 0)
			{
				currentBlock = allocateBlock(tempBlockNumber);
				if (currentBlock == null) return -1;
				currentBlock.setLastBlock(partialBlockRoot);
				if (!deallocateBlock(currentBlock, true)) return -1;
			}
			// Saves the new root into the header so a reopen finds the same chain.
			setExtendedHeader();
			return partialBlockRoot;
		}
		// With no partial chain yet, a new block becomes its only member and root.
		currentBlock = allocateBlock();
		if (currentBlock == null) return -1;
		long location = currentBlock.getLocation();
		if (!deallocateBlock(currentBlock, true)) return -1;
		partialBlockRoot = location;
		setExtendedHeader();
		return partialBlockRoot;
	}

	public final int addRecord(long blockNumber, byte[] recordValue)
	{
		return addRecord(blockNumber, recordValue, 0, recordValue.length);
	}
	
	public final int addRecord(long blockNumber, byte[] recordValue, 
							   int offset, int length)
	{
		boolean inFull = false;
		if (!isWritable())
        {
        	warning("recordBlockFile.addRecord", "invalid operaiton, file not open for output");
            return -48;
        }
		if (blockNumber < 0) return -1;
		block currentBlock = allocateBlock(blockNumber);
		if (currentBlock == null) return -1;
		
		// Remembers whether the block was already at or over the threshold, so only a block that
		// crosses it with this record is moved. Example with threshold 850: getIndex 800 before
		// and 900 after moves the block, while 900 before means it is already full and stays.
		if (currentBlock.getIndex() >= fullThreshold) inFull = true;

		// add the record to the block
		int key = ((recordBlock)currentBlock).addRecord(recordValue, offset, length);
		// A negative key means the block did not take the record; the block is released without
		// writing and -1 is returned.
		if (key < 0)
		{
			deallocateBlock(currentBlock);
			return -1;
		}
		
		// if no longer a fragment, move to another chain
		if (!inFull && currentBlock.getIndex() >= fullThreshold)
		{
			// The links are captured before the block is written, because they are needed after it
			// is released.
			long curBlock  = currentBlock.getLocation();
			long nextBlock = currentBlock.getNextBlock();
			long lastBlock = currentBlock.getLastBlock();
			
			if (!deallocateBlock(currentBlock, true)) return -1;

			// update the prev <-> next pointers in the partial
			if (nextBlock >= 0)
			{
				currentBlock = allocateBlock(nextBlock);
				if (currentBlock == null) return -1;
				currentBlock.setLastBlock(lastBlock);
				if (!deallocateBlock(currentBlock, true)) return -1;
			}
			// A block with no predecessor is the partial head, so its successor becomes the new
			// partial root.
			if (lastBlock >= 0)
			{
				currentBlock = allocateBlock(lastBlock);
				if (currentBlock == null) return -1;
				currentBlock.setNextBlock(nextBlock);
				if (!deallocateBlock(currentBlock, true)) return -1;
			} else partialBlockRoot = nextBlock;
				
			// update the prev <-> next pointer in full
			if (fullBlockRoot >= 0)
			{
				// The moved block is pushed onto the head of the full chain: the old full head
				// points back to it, and it points forward to the old head.
				currentBlock = allocateBlock(fullBlockRoot);
				if (currentBlock == null) return -1;
				currentBlock.setLastBlock(curBlock);
				if (!deallocateBlock(currentBlock, true)) return -1;
			}
			currentBlock = allocateBlock(curBlock);
			if (currentBlock == null) return -1;
			currentBlock.setNextBlock(fullBlockRoot);
			currentBlock.setLastBlock(-1);
			
			// hold the old value while update
			long tempIndex = currentBlock.getLocation();
			
			if (!deallocateBlock(currentBlock, true)) return -1;
			fullBlockRoot = tempIndex;
			
			// if partialRoot < 0 there are no more fragments so create another
			if (partialBlockRoot >= 0) 
			{
				currentBlock = allocateBlock(partialBlockRoot);
				if (currentBlock == null) return -1;
				if (!deallocateBlock(currentBlock, true)) return -1;
			}
			else
			{
				// Keeps a partial chain present by starting a new empty block as its root.
				currentBlock = allocateBlock();
				if (currentBlock == null) return -1;
				long tempLocation = currentBlock.getLocation();
				if (!deallocateBlock(currentBlock, true)) return -1;
				partialBlockRoot = tempLocation;				
			}
			setExtendedHeader();
		}
		else if (!deallocateBlock(currentBlock, true)) return -1;
		
		// The key identifies the record within its block; together with the block number it is
		// what getRecord, updateRecord and deleteRecord take.
		return key;
	}
	
	public final byte[] getRecord(long blockNumber, int recordKey)
	{
		// Returns null when the block cannot be read; the block is released without writing
		// because it is only read.
		block currentBlock = allocateBlock(blockNumber);
		if (currentBlock == null) return null;
		byte[] rbytes = ((recordBlock)currentBlock).getRecord(recordKey);
		deallocateBlock(currentBlock);
		return rbytes;
	}
	
	public final int updateRecord(long blockNumber, int recordKey, byte[] tempBytes)
	{
		if (!isWritable())
        {
        	warning("recordBlockFile.updateRecord", "invalid operaiton, file not open for output");
            return -48;
        }
		block currentBlock = allocateBlock(blockNumber);
		// Block failures here return priorError rather than -1, and a key the block rejects gives
		// -23 after the block is released unwritten.
		if (currentBlock == null) return priorError();
		if (((recordBlock)currentBlock).updateRecord(tempBytes, recordKey))
		{	
			if (!deallocateBlock(currentBlock, true)) return priorError();
			return 0;
		}
		deallocateBlock(currentBlock);
		warning("recordBlockFile.updateRecord", "invalid key, random record missing");
		return -23; 
	}

	/**
	 * Deletes a record out of a block.  If the block is empty after the 
	 * delete, the block will be chained to the delete queue.
	 */
	public final int deleteRecord(long blockNumber, int recordKey)
	{
		boolean inFull = false;
		if (!isWritable())
        {
        	warning("recordBlockFile.deleteRecord", "invalid operaiton, file not open for output");
            return -48;
        }
		if (blockNumber < 0)
		{
			warning("recordBlockFile.deleteRecord", "can't position file");
			return -90;
		}
		block currentBlock = allocateBlock(blockNumber);
		if (currentBlock == null) return priorError();

		// inFull tells which chain holds the block. Both the unlink of an emptied block and the
		// later move of a shrinking full block depend on it.
		if (currentBlock.getIndex() >= fullThreshold) inFull = true;

		boolean shouldReadInAgain    = true;
		long    readInAgainLocation  = currentBlock.getLocation();
		if (!((recordBlock)currentBlock).deleteRecord(recordKey))
		{
			deallocateBlock(currentBlock);
			warning("recordBlockFile.deleteRecord", "invalid key, random record missing");
			return -23; 
		}
		if (currentBlock.getIndex() <= 1) // empty block or last record being deleted
		{
			// The emptied block is unlinked from its chain; a missing predecessor means it was the
			// head of the full or partial chain, as inFull says. It is then deleted.
			long curBlock  = currentBlock.getLocation();
			long nextBlock = currentBlock.getNextBlock();
			long lastBlock = currentBlock.getLastBlock();
			
			if (!deallocateBlock(currentBlock, true)) return -1;

			// update the prev <-> next pointers
			// note that if this was not the last there 
			// is no prior to fix.
			if (nextBlock >= 0)
			{
				currentBlock = allocateBlock(nextBlock);
				if (currentBlock == null) return priorError();
				currentBlock.setLastBlock(lastBlock);
				if (!deallocateBlock(currentBlock, true)) return priorError();
			}
			if (lastBlock >= 0)
			{
				currentBlock = allocateBlock(lastBlock);
				if (currentBlock == null) return priorError();
				currentBlock.setNextBlock(nextBlock);
				if (!deallocateBlock(currentBlock, true)) return priorError();
			} else if (inFull) fullBlockRoot    = nextBlock;
			else               partialBlockRoot = nextBlock;
			
			currentBlock = allocateBlock(curBlock);
			if (currentBlock == null) return priorError();

			// delete the block and re-read in appropiate fragment
			if (!deallocateAndDeleteBlock(currentBlock)) return priorError();
			
			// make sure the flag is reset
			inFull = false;
			
			// Because the block is gone, the later steps work on the partial root instead. An
			// existing root is held already read (shouldReadInAgain false), or a new empty block
			// is made root and read again below. With inFull cleared, the move between chains is
			// skipped and the held block is released unwritten.
			if (partialBlockRoot >= 0) 
			{
				currentBlock = allocateBlock(partialBlockRoot);
				if (currentBlock == null) return priorError();
				shouldReadInAgain   = false;
				readInAgainLocation = partialBlockRoot;
			}
			else
			{
				currentBlock = allocateBlock();
				if (currentBlock == null) return priorError();
				long tempLocation = currentBlock.getLocation();
				if (!deallocateBlock(currentBlock, true)) return priorError();
				partialBlockRoot = tempLocation;				
				readInAgainLocation = tempLocation;
			}
			setExtendedHeader();
		}
		else if (!deallocateBlock(currentBlock, true)) return -1;

		// A block that was not deleted was written and released above, so it is read again by
		// location for the threshold check.
		if (shouldReadInAgain) 
		{
			currentBlock = allocateBlock(readInAgainLocation);
			if (currentBlock == null) return -1;
		}
		
		// If there was a delete and the (full) block was  < fullThreshold (fragment)
		//    remove record from full queue
		//    put record into partial queue
		if (inFull && currentBlock.getIndex() < fullThreshold)
		{
			// Example with threshold 850: a full-chain block at getIndex 900 that drops to 700 is
			// unlinked from the full chain, fixing the root if it was the head, and pushed onto
			// the head of the partial chain.
			long curBlock  = currentBlock.getLocation();
			long nextBlock = currentBlock.getNextBlock();
			long lastBlock = currentBlock.getLastBlock();
			
			// Released without writing because nothing has changed yet; the block is read again by
			// curBlock before its pointers are set.
			if (!deallocateBlock(currentBlock)) return -1;

			// update the prev <-> next pointers
			// note that if this was not the last there 
			// is no prior to fix.
			if (nextBlock >= 0)
			{
				currentBlock = allocateBlock(nextBlock);
				if (currentBlock == null) return priorError();
				currentBlock.setLastBlock(lastBlock);
				if (!deallocateBlock(currentBlock, true)) return priorError();
			}
			if (lastBlock >= 0)
			{
				currentBlock = allocateBlock(lastBlock);
				if (currentBlock == null) return priorError();
				currentBlock.setNextBlock(nextBlock);
				if (!deallocateBlock(currentBlock, true)) return priorError();
			}
			else fullBlockRoot = nextBlock;
			
			if (partialBlockRoot >= 0) 
			{
				currentBlock = allocateBlock(partialBlockRoot);
				if (currentBlock == null) return priorError();
				currentBlock.setLastBlock(curBlock);
				if (!deallocateBlock(currentBlock, true)) return priorError();
			}
			currentBlock = allocateBlock(curBlock);
			if (currentBlock == null) return priorError();
			currentBlock.setNextBlock(partialBlockRoot);
			currentBlock.setLastBlock(-1);
			long tempLocation = currentBlock.getLocation();
			if (!deallocateBlock(currentBlock, true)) return priorError();
			partialBlockRoot = tempLocation;
			setExtendedHeader();
		} 
		else if (!deallocateBlock(currentBlock)) return -1;
		return 0; 
	}
	
	//
	// Closes the underlying file
	//
	@Override
	public final int close(int mode)
	{
		return super.close(mode);
	}
	
	public final int getMaxRecordSize()
	{
		// For example, a 1000-byte data area allows records of up to 994 bytes.
		return blockDataSize - 6;
	}

	public void setCharsetName(String charsetName)
	{
		// Sets the charset on the file object held by the base class.
		file.setCharset(charsetName);
	}
}
