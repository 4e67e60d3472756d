package com.welbenex.ecs.exec;

/*
 * BTreeHandler allows the caller to work with B-trees opaquely.
 */

public abstract class BTreeHandler {

	public static final boolean debugMode = false;
	
	private static final void debug(String text) {
		System.out.println("BTreeHandler: " + text);
	}
	
	protected bTree tree = null;
	protected comparableByteArray savedKey = null;
	protected Object savedLocation = null;
	/**
	 * Lets restoreCurrentLocation tell an empty-file READ FIRST apart from end of file, both of
	 * which leave savedKey null.
	 */
	protected boolean cursorIsUndefined = false;  // true if there was no record on READ FIRST
	protected int maxKeySize = -1;
	protected Object rootLocation = null;
	protected boolean allowsDuplicates = false;
	
	protected void warning(String method, String text) {
		if (LogSetup.IS_LOGGING)
			LogSetup.LOGGER.warning("BTreeHandler." + method + ": " + text);
	}
	
	int init(comparableByteArray keyTemplate, int maxKeySize, boolean allowsDuplicates, boolean readOnlyCaching) {
		this.maxKeySize = maxKeySize;
		this.allowsDuplicates = allowsDuplicates;
		bTreeNode treeNode = getBTreeNode(keyTemplate);
		tree = new bTree(treeNode, getBTreeType(), allowsDuplicates, readOnlyCaching);
		rootLocation = treeNode.getLocation();
		return 0;
	}
	
	int init(comparableByteArray keyTemplate, int maxKeySize, Object rootLocation, boolean allowsDuplicates, boolean readOnlyCaching) {
		this.maxKeySize = maxKeySize;
		this.allowsDuplicates = allowsDuplicates;
		// Rewrites the caller's key bytes in place, turning each byte 0xAB into 0xBA before the
		// node is built.
		if (keyTemplate instanceof PackedDecimalP) {
			// swap the nibbles of each byte of a packed decimal key
			int addr = ((PackedDecimalP)keyTemplate).getAddress();
			int len = ((PackedDecimalP)keyTemplate).itemSize;
			for (int i = addr; i < addr + len; i++) {
				((PackedDecimalP)keyTemplate).getMemory().setByte(
						i, 
						(byte)(((((PackedDecimalP)keyTemplate).getMemory().getByte(i) & 0xFF) << 4) | 
								((((PackedDecimalP)keyTemplate).getMemory().getByte(i) & 0xFF) >> 4)));
			}
		}
		bTreeNode treeNode = getBTreeNode(keyTemplate, rootLocation);
		tree = new bTree(treeNode, getBTreeType(), allowsDuplicates, readOnlyCaching);
		this.rootLocation = rootLocation;
		return 0;
	}
	
	void updateRootLocation(Object rootLocation) {
		this.rootLocation = rootLocation;
		tree.setRootLocation(rootLocation);
	}
	
	int getBTreeType() {
		return 0;	// TBD: type of indexed-sequential files
	}

	long getTreeHeight() {
		return tree.getHeight();
	}
	
	int getBTreeOrder() {
		return 5;	// TBD: order of indexed-sequential files
	}
	
	int getMaximumKeySize() {
		return maxKeySize;
	}
	
	Object getRootLocation() {
		return rootLocation;
	}
	
	void flushCache() {
		tree.flushCache();
	}
	
	void seekToBeginning() {
		tree.seekToBeginning();
	}
	
	boolean seekPrevious() {
		return tree.seekToPrevious();
	}
	
	boolean  seekNext() {
		return tree.seekToNext();
	}
	
	long seekToNextNonDuplicateKey(comparableByteArray key) {
		return tree.seekToNextNonDuplicateKey(key);
	}
 	
	int seekToEnd() {
		tree.seekToEnd();
		return 0;
	}
	
	/*
	 * seek
	 * @mode:
	 * 	-2 = IY40, start record spec DESC, seek < key
	 * 	-1 = READ PREVIOUS, seek <= key
	 * 	 0 = READ <key>, seek = key
	 * 	 1 = READ NEXT, seek >= key
	 * 	 2 = READ RECORD, seek > key
	 * @currentKey:	Comparable and may be Variable
	 * @return:
	 * 	int		0 if record found; -23 if not
	 */
	int seek(int mode, comparableByteArray currentKey) {
		int returnCode = -23;
		// The cursor is left at the key, or at the next greater entry when the key is absent; each
		// mode adjusts from there.
		boolean found = tree.seekToKey(currentKey);
		if (mode == 0) {				// READ <key>, seek = key
			if (!found) {
				warning("seek", "invalid key, random record missing");
				return returnCode;
			}
		} else if (mode == 2) {			// READ RECORD, seek > key
			if (found) {
				// Skips every duplicate of the key so the cursor lands on the first strictly
				// greater key.
				tree.seekToNextNonDuplicateKey(currentKey);
			}
			if (tree.isAtEnd()) {
				warning("seek", "invalid key, random record missing");
				return returnCode;
			}
		} else if (mode == 1) {			// READ NEXT, seek >= key
			if (tree.isAtEnd()) {
				warning("seek", "invalid key, random record missing");
				return returnCode;
			}
		} else if (mode == -2) {		// IY40, start record spec DESC, seek < key
			// Steps back from the position at or after the key to reach the entry just below it.
			tree.seekToPrevious();
			if (tree.isAtBeginning()) {
				warning("seek", "invalid key, random record missing");
				return returnCode;
			}
		} else if (mode == -1) {		// READ PREVIOUS, seek <= key
			// for a duplicate key, is this the actual "READ PREVIOUS" or the "IY40, START RECORD SPEC DESC"?
			// currently treating the former as "READ <key>" since can't tell from the mode passed to here
			if (found) return 0;	// seek <= key (first of duplicates)
			tree.seekToPrevious(); 	// NOT FOUND
			if (tree.isAtBeginning()) {	// seek < key
				warning("seek", "invalid key, random record missing");
				return returnCode;
		  }
		} 
		
		return 0;
	}
	
	byte[] getNextData() {
		return (byte[])tree.getNextData();
	}
	
	byte[] getCurrentData() {
		return ((byte[])tree.getData());
	}
	
	byte[] getData(comparableByteArray currentKey) {
		return ((byte[])tree.getData(currentKey));
	}
 	
	boolean isNextKeyDuplicate() {
		return tree.isNextKeyDuplicate();
	}
	
	boolean isAtEnd(comparableByteArray currentKey) {
		return tree.isAtEnd(currentKey);
	}
	
	boolean isAtEnd() {
		return tree.isAtEnd();
	}
	
	boolean isAtBeginning() {
		return tree.isAtBeginning();
	}
	
	boolean isNextAtEnd() {
		return tree.isNextAtEnd();
	}
	
	boolean isPreviousAtBeginning() {
		return tree.isPreviousAtBeginning();
	}
	
	abstract int compareLocation(Object location, Object otherLocation, boolean checkKey);
	
	boolean findKey(comparableByteArray currentKey) {
		return tree.seekToKey(currentKey);
	}
	
	Object getCurrentLocation() {
		return tree.getCurrentNodeDataLocation();
	}
	
	void saveCurrentLocation() {
		// A negative cursor position means no record was ever reached.
		if (tree.getCursorPosition() < 0) {	// did a READ FIRST when no records exist
			savedKey = null;
			cursorIsUndefined = true;
			return;
		} 
		cursorIsUndefined = false;
		if (tree.isAtEnd()) {	// seen by a READ LAST or READ NEXT at EOF
			// savedLocation keeps its older value here; restore only uses it when savedKey is set.
			savedKey = null;	// leave savedLocation pointing to last record
			return;
		}
		savedKey = tree.getCurrentKey();
		savedLocation = getCurrentLocation();
	}
	
	void restoreCurrentLocation() {
		if (savedKey == null) {		// EOF previously at READ LAST or sometime before (see above)
			if (cursorIsUndefined) return;	// READ FIRST when no records exist
			tree.seekToEnd();		// put cursor back to EOF
			return;					// leave it pointing where it's supposed to
		} else if (!findKey(savedKey)) {
			// could have been deleted by another program or a baseChangeCallback invoked by a DELETE
			seekPrevious();	// go back to preceding record or beginning-of-file
			return;
		} else {
			Object curLocation = getCurrentLocation();
			do {
				// Duplicate keys share a key value, so the stored location picks out the exact
				// record among them.
				if (savedLocation != null && compareLocation(curLocation, savedLocation, true) == 0) {	// found it!
					return;
				}
				if (!seekNext()) return;	// sought past end of file?
				Variable key = (Variable)tree.getCurrentKey();
				// Running past the last duplicate means the saved record is gone; step back to the
				// record before.
				if (key == null || savedKey.compare(key, true) != 0) {	// no longer correct key?
					seekPrevious();
					return;
				}
				curLocation = getCurrentLocation();
			} while (curLocation != null);
		}
		return;
	}
		
	/**
	 * Moves the cursor to the entry with this key and location, scanning forward through
	 * duplicates; returns -23 if it is not found among them.
	 */
	int align(comparableByteArray currentKey, Object location) {
		Variable key = null;
		if (!findKey(currentKey)) {	// within same tree?
			warning("align", "invalid key, random record missing");
			return -23;
		}
		for (Object curLocation = getCurrentLocation(); compareLocation(curLocation, location, false) != 0; curLocation = getCurrentLocation()) {
			if (!seekNext()) {	// align failed
				warning("align", "invalid key, random record missing");
				return -23;
			}
			key = (Variable)tree.getCurrentKey();
			if (key == null) {	// align failed
				warning("align", "invalid key, random record missing");
				return -23;
			}
			if (currentKey.compare(key, true) != 0) {	// no longer correct key? align failed
				warning("align", "invalid key, random record missing");
				return -23;
			}
		}
		return 0;
	}
	
	int insertKey(comparableByteArray currentKey, Object location) {
		if (!tree.addKey(currentKey, location)) {
			if (LogSetup.IS_LOGGING) LogSetup.LOGGER.warning("BTreeHandler Error: could not add key");
			warning("insertKey", "could not add key");
			return -30;
		}
		// Insertion may split the root, so the cached root location is refreshed after every
		// change.
		rootLocation = tree.getRootLocation();
		return 0;
	}
	
	/* 
	 * Inserts a key at the current cursor position of the tree.
	 */
	int insertKeyAtCursor(comparableByteArray currentKey, Object location, long keyDupCount) {
		if (!tree.addKeyAtCursor(currentKey, location, keyDupCount)) {
			if (LogSetup.IS_LOGGING) LogSetup.LOGGER.warning("BTreeHandler Error: could not add key at cursor");
			warning("insertKeyAtCursor", "could not add key");
			return -30;
		}
		rootLocation = tree.getRootLocation();
		return 0;
	}
	
	int deleteKey(comparableByteArray currentKey, Object location) {
		int returnCode = align(currentKey, location);
		if (returnCode != 0) return returnCode;
		if (!tree.deleteCurrentKey()) {
			warning("deleteKey", "invalid key, random record missing");
			return -23;
		}
		rootLocation = tree.getRootLocation();
		return 0;
	}
	
	int setDataForKey(comparableByteArray currentKey, Object oldLocation, Object newLocation) {
		// Aligns first so the location is only replaced on the exact entry that held oldLocation.
		int returnCode = align(currentKey, oldLocation);	// ensure nothing changed since we last looked
		if (returnCode != 0) return returnCode;
		if (!tree.setCurrentNodeDataLocation(newLocation)) {
			warning("setDataForKey", "invalid key, random record missing");
			return -23;
		}
		return 0;
	}
	
	void outputTree() {
		tree.outputTree();
	}

	abstract bTreeNode getBTreeNode(comparableByteArray keyTemplate);
	abstract bTreeNode getBTreeNode(comparableByteArray keyTemplate, Object rootLocation);
	public long getNumberOfSplits() {
		return tree.getNumberOfSplits();
	}
	
	public long getNumberOfRedistributes() {
		return tree.getNumberOfRedistributes();
	}
}
