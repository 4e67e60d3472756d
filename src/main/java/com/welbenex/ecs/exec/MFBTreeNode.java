/*
 * Keeps one index b-tree node as a single raw record of an index file and edits that byte image in
 * place. The record is a header, two bytes giving where the key/child entries end, a run of
 * fixed-size entries (each a key followed by a child file pointer), and a trailer holding the
 * b-tree index and the node height. fromByteArray parses a record into mainBuffer and the
 * counters, toByteArray rebuilds the header and trailer around the same buffer, and setNode writes
 * the result back or deletes it. The superclass reads keys and children through getBuffer and the
 * offset methods, so mainBuffer and numberOfKeys must always agree.
 */
package com.welbenex.ecs.exec;

import java.nio.charset.Charset;

public class MFBTreeNode extends bTreeNode {

	// Charset used to render raw key bytes in debug output
	public static final Charset debugcs = Charset.forName("iso-8859-1");
	public static final boolean debugMode = false;

	public static void debug(String s) {

		System.out.println("MFBTreeNode: " + s);
	}

	/**
	 * The index file this node is read from and written to; it also supplies header size, pointer
	 * size and the per-index suppression flags.
	 */
	private MFFile file = null;
	private MFFilePointer currentLocation = null;
	private comparableByteArray keyTemplate = null;
	private int bTreeIndex = -1;

	/**
	 * The whole node record as stored, sized from the file's node record size; keys and child
	 * pointers are read and shifted directly in it.
	 */
	private byte[] mainBuffer = null;
	private int numberOfKeys = 0;
	private int maxKeys;
	private int minKeys;
	private int keyLength;
	private int childLength;
	/**
	 * One count per key slot, parallel to the entries in mainBuffer, so every shift of entries
	 * must shift this array the same way.
	 */
	private long[] duplicateCount;

	private int keyBase; // location of the first key, value pair relative to mainBuffer

	/**
	 * Builds an empty node and stores it at once as a new key record. maxKeys is the order minus
	 * one and minKeys half of that, e.g. order 5 gives 4 and 2.
	 */
	public MFBTreeNode(MFFile indexFile, int bTreeOrder, comparableByteArray nodeKeyTemplate, int bTreeIndex, int keyTemplateLength) {

		maxKeys = bTreeOrder - 1;
		minKeys = maxKeys / 2;
		duplicateCount = new long[maxKeys];
		keyTemplate = nodeKeyTemplate;
		keyLength = nodeKeyTemplate.length();
		keyBase = indexFile.getIdxHeaderSize() + 2;
		childLength = indexFile.getFilePointerSize();

		this.bTreeIndex = bTreeIndex;

		file = indexFile;
		mainBuffer = new byte[indexFile.getIndexNodeRecordSize()];

		// a new node is written to the index file right away
		long currentRecordKey = indexFile.addKeyRecord(toByteArray());
		currentLocation = new MFFilePointer(currentRecordKey, indexFile.isIdx8());

	}

	/**
	 * Reads the record at recordKey and parses it, so numberOfKeys, height and bTreeIndex come
	 * from the stored bytes rather than from the arguments.
	 */
	public MFBTreeNode(MFFile indexFile, int bTreeOrder, long recordKey, comparableByteArray nodeKeyTemplate,
			int bTreeIndex, int keyTemplateLength) {

		// Loads an existing node from the index file

		maxKeys = bTreeOrder - 1;
		minKeys = maxKeys / 2;
		duplicateCount = new long[maxKeys];
		keyTemplate = nodeKeyTemplate;
		keyLength = nodeKeyTemplate.length();
		keyBase = indexFile.getIdxHeaderSize() + 2;
		childLength = indexFile.getFilePointerSize();

		this.bTreeIndex = bTreeIndex;

		file = indexFile;
		mainBuffer = new byte[indexFile.getIndexNodeRecordSize()];
		byte[] bytes = indexFile.getKeyRecord(recordKey);

		fromByteArray(bytes);
		currentLocation = new MFFilePointer(recordKey, indexFile.isIdx8());

	}

	@Override
	public final Object getLocation() {
		return currentLocation;
	}

	// ------------------
	// Main methods
	// ------------------

	@Override
	public final int getNumberOfKeys() {
		return numberOfKeys;
	}

	@Override
	public final int getMaxKeys() {
		return maxKeys;
	}

	@Override
	public final int getMinKeys() {
		return minKeys;
	}

	@Override
	public final long getDuplicateCount(int keyNumber) {

		// Returns -1 for a slot outside the current keys instead of throwing.
		if (keyNumber >= 0 && keyNumber < numberOfKeys)
			return duplicateCount[keyNumber];
		else
			return -1;
	}

	@Override
	public final void setDuplicateCount(int keyNumber, long cnt) {
		// No range check: keyNumber must be below maxKeys or the array access throws.
		duplicateCount[keyNumber] = cnt;
	}

	@Override
	public final int getChildLength() {
		return childLength;
	}

	@Override
	public final int getKeyLength() {
		return keyLength;
	}

	@Override
	public final int getKeyByteOffset(int keyNumber) {
		// Entries have a fixed width, so position is arithmetic; with keyBase 10, keyLength 8 and
		// childLength 4, key 2 starts at 10 + 12*2 = 34.
		return keyBase + (keyLength + childLength) * keyNumber;
	}

	@Override
	public final int getChildByteOffset(int childNumber) {
		// Same stride as the key, shifted past the key bytes; in the example above child 2 starts
		// at 42.
		return keyBase + (keyLength + childLength) * childNumber + keyLength;
	}

	@Override
	public Object getChild(int childNumber) {

		// Slots at or past numberOfKeys give null, since the buffer may still hold stale bytes
		// there.
		if (childNumber < getNumberOfKeys() && childNumber >= 0) {
			return super.getChild(childNumber);
		}

		return null;
	}

	@Override
	public boolean getChild(int childNumber, byte[] bytes, int keyCompareKeyOffset) {
		if (childNumber < getNumberOfKeys() && childNumber >= 0)
			return super.getChild(childNumber, bytes,keyCompareKeyOffset);
		else
			return false;
	}

	@Override
	public int findKeyWithChild(byte[] findBytes, int keyOffset, int startIndex) {
		int i = startIndex;
		byte[] bytes = getBuffer();
		int n = getNumberOfKeys();
		// Linear scan comparing the raw child pointer bytes of each entry with childLength bytes
		// of findBytes at keyOffset; returns the first matching slot at or after startIndex, or
		// -1.
		while (i < n && compareBytes(bytes, getChildByteOffset(i),childLength, findBytes,keyOffset, childLength, false) != 0) {
			i++;
		}
		if (i < n) {
			return i;
		}
		else
			return -1;
	}

	@Override
	public final bTreeNode getNode(Object myNodePointer,bTreeNode reuse) {

		if (myNodePointer == null) {
			return null;
		}

		MFFilePointer nodePointer = (MFFilePointer) myNodePointer;
		// The caller's node is refilled from the file instead of allocating a new one, so reuse
		// must be an MFBTreeNode and its previous contents are lost.
		MFBTreeNode node = (MFBTreeNode) reuse;
		long recordKey = nodePointer.getRecordKey();

		node.fromByteArray(file.getKeyRecord(recordKey));
		node.currentLocation = new MFFilePointer(recordKey, file.isIdx8());

		return node;
	}


	@Override
	public final bTreeNode getNode(Object myNodePointer) {

		if (myNodePointer == null) {
			return null;
		}

		// Allocates a fresh node that reads its own record from the file.
		return newInstance(((MFFilePointer) myNodePointer).getRecordKey());
	}

	@Override
	public final void setNode() {

		if (currentLocation == null) {
			return;
		}

		// an empty non-root node is removed from the index file
		if (numberOfKeys <= 0 && !isRoot()) {
			// An empty node that is not the root gives up its record; every other node is
			// serialized and written over its existing record.
			file.deleteKeyRecord(currentLocation.getRecordKey());
		} else {
			file.updateKeyRecord(currentLocation.getRecordKey(), toByteArray());
		}
	}

	//----------------
	// Child methods
	//----------------

	@Override
	public final Object getData(Object nodePointer) {

		if (nodePointer == null) {
			return null;
		}

		long recordKey = ((MFFilePointer) nodePointer).getRecordKey();
		return file.getDataRecord(recordKey);
	}

	//----------------------------------------
	// Methods to create and manipulate nodes
	//----------------------------------------

	@Override
	public final bTreeNode newInstance() {
		// Passing maxKeys + 1 rebuilds the same order, so the new node gets the same capacity.
		return new MFBTreeNode(file, maxKeys + 1, keyTemplate, bTreeIndex, keyLength);
	}
	public final bTreeNode newInstance(long recordKey) {
		return new MFBTreeNode(file, maxKeys + 1, recordKey, keyTemplate, bTreeIndex, keyLength);
	}

	/**
	 * Flipped on every serialization, so successive writes of a node alternate the high bit in the
	 * header and height bytes.
	 */
	boolean securityFlag = false;

	private final boolean fromByteArray(byte[] tempBytes) {

		// A missing record leaves the node unchanged and reports false.
		if (tempBytes == null) {
			return false;
		}

		boolean suppressLeadingChars = file.getSuppressLeadingChars(bTreeIndex);
		boolean suppressTrailingSpaces = file.getSuppressTrailingSpaces(bTreeIndex);
		boolean suppressDuplicateKeys = false;

		if (file.getSuppressDuplicateKeys(bTreeIndex) && file.getDuplicatesAllowed(bTreeIndex)) {

			suppressDuplicateKeys = true;
		}

		// the high bit of the first header byte and of the height byte is the security flag
		int i = file.getIdxHeaderSize();
		boolean securityBit = (tempBytes[i] & 0x80) != 0;

		// the trailer holds the b-tree index and the height; non-idx8 records have two more bytes
		int end = tempBytes.length - (file.isIdx8() ? 1 : 3);
		securityBit = (tempBytes[end] & 0x80) != 0;

		if (!file.isIdx8()) {
			if ((tempBytes[end + 1] | tempBytes[end + 2]) != 0) {
			}
		}

		// Masks off the flag bit before joining the two bytes: 0x81 0x2C gives (0x01 << 8) | 0x2C
		// = 300.
		int endKVB = (tempBytes[i] & 0x7f) << 8 | (tempBytes[i + 1 ] & 0xff);

		i = file.getIdxHeaderSize() + 2;
		numberOfKeys = 0;
		keyBase = i;
		// Entries are counted by stepping through them until the stored end offset; with keyBase
		// 10, 12-byte entries and endKVB 46 this counts 3 keys.
		while (i < endKVB) {
			i = fromKeyValueBlockBytes(numberOfKeys, i, suppressLeadingChars, suppressTrailingSpaces,
					suppressDuplicateKeys, tempBytes);
			numberOfKeys++;
		}

		bTreeIndex = (tempBytes[end - 1] & 0xff);

		int bTreeHeight = tempBytes[end] & 0x7f;

		// Height 0 marks a leaf; the flag bit is masked so it cannot raise the height.
		setHeight(bTreeHeight);
		setLeaf (bTreeHeight == 0);
		// The record is kept whole, so the superclass can read keys and children straight from
		// mainBuffer afterwards.
		System.arraycopy(tempBytes, 0, mainBuffer, 0, tempBytes.length);
		return true;
	}

	/**
	 * Only advances past one entry of key plus file pointer; the bytes are not copied because the
	 * caller keeps the whole record.
	 */
	private int fromKeyValueBlockBytes(int keyNumber, int index, boolean suppressLeadingChars, boolean suppressTrailingSpaces,
			boolean suppressDuplicateKeys, byte[] tempBytes) {

		// skip over the key and the child pointer
		index += keyLength;

		{
			index += file.getFilePointerSize();

		}

		return index;

	}

	private final byte[] toByteArray() {

		// Serializes into mainBuffer itself, so the returned array is the live buffer, not a
		// snapshot.
		byte[] tempBytes = mainBuffer;

		securityFlag = !securityFlag;

		int t = file.getIdxHeaderSize();

		file.setRecordHeader(tempBytes, 2);

		int i =  t + 2;
		boolean suppressLeadingChars = file.getSuppressLeadingChars(bTreeIndex);
		boolean suppressTrailingSpaces = file.getSuppressTrailingSpaces(bTreeIndex);
		boolean suppressDuplicateKeys = false;

		if (file.getSuppressDuplicateKeys(bTreeIndex) && file.getDuplicatesAllowed(bTreeIndex)) {
			suppressDuplicateKeys = true;
		}

		keyBase = i;

		for (int j = 0; j < numberOfKeys; j++) {
			// Each call only moves i forward by one entry width, so after the loop i is keyBase
			// plus numberOfKeys entry widths.
			i = toKeyValueBlockBytes(j, i, suppressLeadingChars, suppressTrailingSpaces, suppressDuplicateKeys);
		}

		// 2 bytes after the header: end offset of the key value blocks
		int endKVB = i;

		// Stored high byte first; 300 is written as 0x01 0x2C, or 0x81 0x2C when the flag is set.
		tempBytes[t] = (byte) (endKVB >> 8 & 0xff);
		tempBytes[t + 1] = (byte) (endKVB & 0xff);

		if (securityFlag) {
			tempBytes[t]  |= 0x80;
		}

		int end = tempBytes.length - (file.isIdx8() ? 1 : 3);

		// The index is kept in one byte, so only its low eight bits are stored.
		tempBytes[end - 1] =  (byte) bTreeIndex;

		tempBytes[end] = (byte) getHeight();

		if (securityFlag) {

			tempBytes[end] |= 0x80;
		}

		if (!file.isIdx8()) {

			// Non-idx8 records end with two zero bytes after the height.
			tempBytes[end + 1] = 0;
			tempBytes[end + 2] = 0;
		}

		return tempBytes;
	}

	private int toKeyValueBlockBytes(int keyNumber, int index, boolean suppressLeadingChars, boolean suppressTrailingSpaces, boolean suppressDuplicateKeys) {

		// skip over the key and the child pointer
		index += keyLength;

		{
			index += file.getFilePointerSize();
		}

		return index;

	}

	@Override
	public void free() {

		super.free();
		// Clears the count and replaces the duplicate counts, leaving the buffer bytes to be
		// overwritten by later inserts.
		numberOfKeys = 0;
		duplicateCount = new long[maxKeys];

	}

	@Override
	public final String toString() {

		String o = "";
		// Constant false, so node output never loads data records.
		boolean showData = false;

        String lineSep = RuntimeEnvironment.getGlobalParameter("line.separator");

		int num = getNumberOfKeys();
		Object l = getLocation();

		String loc = "";

		if (l != null)
			loc = l.toString();


		o = loc + " " + num + ": ";

		if (isRoot()) {
			o += ("(Root) ");
		} else {
			o += ("       ");
		}

		if (isLeaf()) {
			o += ("(Leaf) ");

			// Leaf entries print each child pointer then the key in brackets; the loop stays below
			// num, so getChild never returns null here.
			for (int i = 0; i < num; i++) {

				Object child = getChild(i);

				o += (child.toString());

				if (showData)
					o += (":" + new String((byte[]) getData(child), debugcs));

				o += ("[" + new String(getKey(i).toByteArray(), debugcs) + "]");
			}

			o += (lineSep);

		} else {
			o += ("  ");

			for (int i = 0; i < num; i++) {

				o += getChild(i);
				o += ("[" + new String(getKey(i).toByteArray(), debugcs) + "]");
			}

			o += (lineSep);

		}

		return o;
	}

	///////////////////////////////////////////////////////////////////////////
	// Override abstract methods in bTreeNode class.
	///////////////////////////////////////////////////////////////////////////

	@Override
	protected final byte[] getBuffer() {
		return mainBuffer;
	}

	@Override
	protected Object convertBytesToChildObject(int childNumber) {
		if (childNumber >= getNumberOfKeys()) {
			return null;
		}
		int offset = getChildByteOffset(childNumber);
		// Reads the pointer straight out of mainBuffer at the child offset for that slot.
		return new MFFilePointer(mainBuffer, offset, file.isIdx8());
	}

	@Override
	protected boolean convertChildObjectToBytes(Object childObject, int childNumber) {
		if (childObject == null) {
			return false;
		}
		int offset = getChildByteOffset(childNumber);
		return convertChildObjectToBytes(childObject, mainBuffer, offset);
	}

	@Override
	protected boolean convertChildObjectToBytes(Object childObject, byte[] bytes, int offset) {
		if (childObject == null) {
			return false;
		}
		try {
			((MFFilePointer) childObject).writeBytes(bytes, offset);
			return true;
		} catch (Exception e) {
			return false;
		}

	}

	@Override
	protected comparableByteArray convertBytesToKeyObject(byte[] bytes, int offset, int keyLength) {

		if (bytes == null) {
			return null;
		}

		// The key bytes are copied into a new array before loading, so the returned key does not
		// read mainBuffer directly.
		comparableByteArray keyObject = keyTemplate.copy();

		byte[] temp = new byte[keyLength];
		System.arraycopy(bytes, offset, temp, 0, keyLength);
		keyObject.fromByteArray(temp);

		return keyObject;
	}

	@Override
	protected boolean convertKeyObjectToBytes(comparableByteArray keyObject, byte[] bytes, int offset) {

		if (keyObject == null) {
			return false;
		}

		byte[] key = keyObject.toByteArray();

		// A key with no bytes leaves the buffer untouched but still reports success.
		if (key != null) {
			System.arraycopy(key, 0, bytes, offset, key.length);
		}

		return true;
	}

	// ***************************************************************************************************************
	// * Bounds checks for System.arraycopy().
	// ***************************************************************************************************************
	protected boolean checkSanityLT1k(byte[] s1, int s1_index, byte[] d1, int d1_index, int l1) {
		// Throws instead of returning true, so a caller only ever sees false.
		boolean rc =    s1_index < 0
			|| s1_index > s1.length
			|| d1_index  < 0
			|| d1_index > d1.length
			|| l1        < 0
			||(s1_index + l1 ) > d1.length
			||(d1_index  + l1 ) > d1.length
			;

		if (rc)
			throw new RuntimeException(      "*** Heirloom Computing internal error MFBTreeNode: System.arraycopy() bounds");

		return rc;
	}

	protected boolean checkSanityLT1k(long[] s1, int s1_index, long[] d1, int d1_index, int l1) {
		boolean rc =    s1_index < 0
			|| s1_index > s1.length
			|| d1_index  < 0
			|| d1_index > d1.length
			|| l1        < 0
			||(s1_index + l1 ) > d1.length
			||(d1_index  + l1 ) > d1.length
			;

		if (rc)
			throw new RuntimeException(      "*** Heirloom Computing internal error MFBTreeNode: System.arraycopy() bounds");

		return rc;
	}

	@Override
	protected boolean insertKeyIntoBufferAndIncreaseNumberOfKeys(int index, byte[] keyBytes, int keyOffset, int keyLen, byte[] childBytes, int childOffset,long duplicateCount) {

		// Opens a key/child slot at position index by shifting the following
		// slots and stores the key, child pointer and duplicate count there.

		numberOfKeys++;
		// numberOfKeys was raised first, so it already counts the new entry when the shifts below
		// are sized.
		int length = keyLength + childLength;
		int from = getKeyByteOffset(index);
		int to = from + length;
		int size = mainBuffer.length - from - length;
		// Moves every byte from the slot to the buffer end up by one entry width, opening a gap
		// for the new key and pointer.
		System.arraycopy(mainBuffer, from, mainBuffer, to, size);
		System.arraycopy(keyBytes, keyOffset, mainBuffer, from, keyLen);
		System.arraycopy(childBytes, childOffset, mainBuffer, (from + keyLength), childLength);
		// numberOfKeys has already been raised here, so numberOfKeys-1-index counts the entries that
		// move up, not including the new one.
		if (index < numberOfKeys - 1) {
			// Inserting at 1 with 3 keys after the raise moves 3-1-1 = 1 count from slot 1 to slot
			// 2; appending at the end moves none.
			System.arraycopy(this.duplicateCount, index, this.duplicateCount, index+1, numberOfKeys-1-index);
		}
		this.duplicateCount[index] = duplicateCount;
		return true;
	}

	@Override
	protected boolean deleteKeyFromBufferAndDecreaseNumberOfKeys(int keyNumber) {
		// This method removes the key referred to by keyNumber with its child pointer.

		int numKeys = getNumberOfKeys();

		if (keyNumber < 0 || keyNumber >= numKeys) {
			return false;
		}

		try {
			int length = keyLength + childLength;
			// The bytes after the removed entry start one entry later and are copied down onto it,
			// closing the gap.
			int to = getKeyByteOffset(keyNumber + 1);
			int from = to - length;
			int size = this.mainBuffer.length - to;
			System.arraycopy(mainBuffer, to, mainBuffer, from, size);
			// Skipped when the removed key is in the last slot of the array; otherwise removing
			// key 1 of 4 moves 2 counts down one place.
			if ((keyNumber+1) < maxKeys)
				System.arraycopy(this.duplicateCount, keyNumber+1, this.duplicateCount, keyNumber, numberOfKeys-keyNumber-1);
			numberOfKeys--;
			return true;
		} catch (java.lang.Exception e) {
			return false;
		}
	}

	// optimized override methods to manipulate raw buffer
	@Override
	protected boolean moveFromNode(bTreeNode right1, int delta) {
		// Moves the first delta keys of right1 to the end of this node,
		// limited by the keys available and the room left in this node.

		boolean rc=true;

		if (delta == 0)
			return true;

		// delta is clipped twice: with 3 keys here, max 4 and delta 3, it becomes 1 and the result
		// is false though the single key still moves.
		if ( right1.getNumberOfKeys() < delta ) {
			rc= false;
			delta = right1.getNumberOfKeys();
		}
		if ( getNumberOfKeys() + delta  > getMaxKeys() ) {
			rc= false;
			delta = getMaxKeys() -  getNumberOfKeys() ;
		}

		try {
			MFBTreeNode right = (MFBTreeNode) right1;
			int insertPosition = getNumberOfKeys();
			// The count is raised before copying so later offsets and the returned state cover the
			// moved entries.
			this.numberOfKeys  = this.numberOfKeys + delta ;

			int numBytes = delta * ( this.keyLength + this.childLength );

			int lbbegin = getKeyByteOffset(insertPosition);

			int rbbegin =
				right.getKeyByteOffset(0);
			byte[] rightByteArray=
				right.getBuffer();

			System.arraycopy(rightByteArray, rbbegin, this.mainBuffer, lbbegin, numBytes);

			System.arraycopy(right.duplicateCount, 0, this.duplicateCount, insertPosition, delta);

			// The right node's remaining entries and trailing bytes are shifted down so its first
			// kept key lands at offset keyBase.
			int rbend = rbbegin + numBytes;                        // copy end of right
			numBytes = rightByteArray.length - rbend;

			if (numBytes>0)
				System.arraycopy(rightByteArray,rbend, rightByteArray, rbbegin, numBytes);

			// The right node's duplicate counts shift the same number of slots, keeping them
			// aligned with its entries.
			numBytes = right.getNumberOfKeys() - delta;
			if (numBytes > 0)
				System.arraycopy(right.duplicateCount, delta, right.duplicateCount, 0, numBytes);

			right.numberOfKeys = right.numberOfKeys - delta;
		}
		catch (Throwable e) {
			// Any failure during the copies reports false, but counts changed before the failure
			// stay changed.
			rc= false;
		}
		return rc;
	}
}
