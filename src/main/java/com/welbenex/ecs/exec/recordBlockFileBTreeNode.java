package com.welbenex.ecs.exec;

/**
 * This class implements a B-Tree node whose contents are stored as records
 * in a recordBlockFile.
 * 
 * @see bTreeNode
 */
public class recordBlockFileBTreeNode extends bTreeNode {
    /**
     * Toggle to turn debug mode on or off
     */
    public static boolean debugMode = false;
    /**
     * Method to write debug info to the debug output
     */
    public static void debug(String text) {
        Utilities.debugOutput("recordBlockFileBTreeNode: " + text);
    }
    /**
     * pointer to the recordBlockFile that contains us
     */
    private recordBlockFile file=null;
    /**
     * location of this node in the file
     */
    private recordPointer currentLocation=null;
    /**
     * template for key objects
     */
    private comparableByteArray keyTemplate = null;
    /**
     * identifier passed on to every node instance created from this one
     */
    private int handlerID=0;
    /**
     * buffer used to hold the byte[] version of the object
     */
    private byte[] mainBuffer=null;
    /**
     * number of keys in the node
     */
    private int numberOfKeys=0;
    /**
     * maximum number of keys the node can hold
     */
    private int maxKeys;
    /**
     * minimum number of keys the node can hold
     */
    private int minKeys;
    /**
     * maximum size that the key can be.
     */
    private int keyLength;
    /**
     * maximum size that any child object can be (child = pointer to another node).
     */
    private int childLength;
    /**
     * array of duplicate key holders
     */
    private long [] duplicateCount;
    /**
     * offset in the mainBuffer to the first key;
     */
    private int keyBase=0;

    /**
     * create a new node and write it to the specified file
     */
    public recordBlockFileBTreeNode (recordBlockFile file,
                                     int order,
                                     comparableByteArray nodeKeyTemplate,
                                     int handlerID) {
        // A tree of order N holds at most N-1 keys per node, and the minimum is half of that,
        // rounded down; for example, order 5 gives maxKeys=4 and minKeys=2.
        this.maxKeys = order - 1;
        this.minKeys = maxKeys / 2;
        // One duplicate count per key slot. It lives only in memory and is not part of the byte
        // layout written by toByteArray.
        this.duplicateCount = new long [maxKeys];
        this.keyTemplate = nodeKeyTemplate;
        this.keyLength = keyTemplate.length();
        // This must match recordPointer.length, because every child slot in mainBuffer is exactly
        // 12 bytes and all offset arithmetic assumes that.
        this.childLength = recordPointer.length;
        this.handlerID = handlerID;
        this.file = file;
        // The buffer is sized to the largest record the file accepts, so shifting keys and
        // children can use the whole buffer without growing it.
        mainBuffer = new byte[file.getMaxRecordSize()];
        if (debugMode)
            debug("mainBufferSize="+mainBuffer.length);
        // Serialise first so the header and key length fields are in mainBuffer before the record
        // is added; the record's location is only known after addRecord returns.
        toByteArray();
        long currentBlockNumber = file.findRecordBlock(mainBuffer.length);
        int currentRecordKey = file.addRecord(currentBlockNumber, mainBuffer);
        currentLocation = new recordPointer(currentBlockNumber,
                                            currentRecordKey);
        if (debugMode)
            debug("******************* adding new node instance to file: "+
                  "blockNumber="+currentBlockNumber+" recordKey="+
                  currentRecordKey);
        if (debugMode)
            debug("Bytes written:\n"+toString());
    }

    /**
     * create a node from the record stored at blockNumber:recordKey pair
     */
    public recordBlockFileBTreeNode (recordBlockFile file,
                                     int order,
                                     long blockNumber,
                                     int recordKey,
                                     comparableByteArray nodeKeyTemplate,
                                     int handlerID) {
        this.maxKeys = order - 1;
        this.minKeys = maxKeys / 2;
        this.duplicateCount = new long [maxKeys];
        this.keyTemplate = nodeKeyTemplate;
        this.keyLength = keyTemplate.length();
        this.childLength = recordPointer.length;
        this.handlerID = handlerID;
        this.file = file;
        mainBuffer = new byte[file.getMaxRecordSize()];
        if (debugMode)
            debug("mainBufferSize="+mainBuffer.length);
        if (debugMode)
            debug("************ retrieving a new node instance from file: "+
              "blockNumber= "+blockNumber+" key="+recordKey);
        // currentLocation is set only after a successful read, so a failed getRecord leaves this
        // node without a location.
        fromByteArray(file.getRecord(blockNumber,recordKey));
        currentLocation = new recordPointer(blockNumber,recordKey);
        if (debugMode)
            debug("bytes read=\n"+toString());
    }

    /**
     * Return the location of this node.  This is a pointer to this node
     * and can be used later to retrieve this node via getNode()
     */
    public final Object getLocation() {
        return currentLocation;
    }

    /**
     * Return the number of keys currently associated with this node.
     */
    public final int getNumberOfKeys() {
        return numberOfKeys;
    }

    /**
     * Return the maximum number of keys possible for this node.
     */
    public final int getMaxKeys() {
        return maxKeys;
    }

    /**
     * Return the minimum number of keys this node must have to be considered
     * underflow free (except for the root node, which is allowed to have
     * less than this number of keys)
     */
    public final int getMinKeys() {
        return minKeys;
    }

    /**
     * Return the duplicate count stored for the specified key, or -1 if the
     * key number is out of range.
     */
    public final long getDuplicateCount(int keyNumber) {
        if (keyNumber < 0 || keyNumber >= numberOfKeys)
            return -1;
        return duplicateCount[keyNumber];
    }

    /**
     * Set duplicate count for a specific key number
     */
    public final void setDuplicateCount (int keyNumber, long count) {
        duplicateCount[keyNumber] = count;
    }

    /**
     * Return length of a child pointer in bytes.  All child pointer objects
     * that are placed in the children array must have this specific length.
     */
    public final int getChildLength() {
        return childLength;
    }

    /**
     * Return the maximum length of a key, in bytes.
     */
    public final int getKeyLength() {
        return keyLength;
    }

    /**
     * Return the offset within the internal byte array (see getBuffer method)
     * where a specified key number starts
     */
    public final int getKeyByteOffset(int keyNumber) {
        // Each key slot is 16+keyLength bytes: a 12-byte child pointer, a 4-byte length field,
        // then the key. With keyBase=6 and keyLength=10, key 1 starts at 6+26+16=48.
        return keyBase + keyNumber*(16 + getKeyLength()) + 16;
    }

    /**
     * Return the offset within the internal byte array (see getBuffer method)
     * where a specified child pointer starts
     */
    public final int getChildByteOffset(int childNumber) {
        // Children before the last sit at the start of their slot. The child after the last key is
        // shifted one byte to make room for its defined/undefined flag byte; with 2 keys,
        // keyBase=6 and keyLength=10, child 2 is at 6+52+1=59.
        int offset = (keyBase + childNumber*(16+getKeyLength()));
        if (childNumber >= getNumberOfKeys())
            offset++;
        return offset;
    }

    /**
     * Get the specified node into another node object.  This is an efficient way to manage
     * memory in that the same node instance can be reused many times via this method.
     *
     * @param myNodePointer child pointer object
     * @param reuseNode node object to read child data info
     */
    public final bTreeNode getNode(Object myNodePointer, bTreeNode reuseNode) {
        if (myNodePointer == null) {
            if (debugMode)
                debug("recordBlockFileBTreeNode ERROR: getNode(p1, p2) received a null nodePointer.");
            return null;
        }
        recordPointer nodePointer = (recordPointer)myNodePointer;
        // The reused node must be a recordBlockFileBTreeNode, otherwise the cast throws. Its
        // buffer and location are overwritten in place.
        recordBlockFileBTreeNode node = (recordBlockFileBTreeNode)reuseNode;
        long blockNumber = nodePointer.getBlockNumber();
        int recordKey = nodePointer.getRecordKey();
        node.fromByteArray(file.getRecord(blockNumber,recordKey));
        node.currentLocation = new recordPointer(blockNumber,recordKey);
        return node;
    }

    /**
     * Return a node given its location.  The location pointer must have been obtained
     * via the getLocation method associated with this node.
     */
    public final bTreeNode getNode(Object myNodePointer) {
        if (myNodePointer == null) {
            if (debugMode)
                debug("recordBlockFileBTreeNode ERROR: getNode() received a null nodePointer.");
            return null;
        }
        recordPointer nodePointer = (recordPointer)myNodePointer;
        long blockNumber = nodePointer.getBlockNumber();
        int recordKey = nodePointer.getRecordKey();
        return newInstance(blockNumber,recordKey);
    }

    /**
     * Set this node back into the tree so that changes to its contents will be reflected
     * in the actual tree.  This method must be called to preserve any changes to a node's
     * keys, children, or number of keys
     */
    public final void setNode() {
        if (debugMode)
            debug("Called setNode, node=\n"+toString());
        if (currentLocation == null)
            return;
        long blockNumber = currentLocation.getBlockNumber();
        int recordKey = currentLocation.getRecordKey();
        // if we are empty then delete this record from the recordBlockFile
        if (numberOfKeys <= 0 && !isRoot())
            file.deleteRecord(blockNumber,recordKey);
        else
            // otherwise, update it by writting its updated contents
            file.updateRecord(blockNumber, recordKey, toByteArray());
    }

    /**
     * Return the data associated with a given key with a unique pointer to its data. In this implementation, the
     * pointer is an object of recordPointer that pointers to the record the data is stored in.
     *
     * @param myNodePointer pointer to data
     * @return data associated with specified key
     */
    public final Object getData(Object myNodePointer) {
        if (myNodePointer == null) {
            return null;
        }
        if (debugMode)
            debug("Called getData("+myNodePointer+")");
        recordPointer nodePointer = (recordPointer)myNodePointer;
        long blockNumber = nodePointer.getBlockNumber();
        int recordKey = nodePointer.getRecordKey();
        if (debugMode) {
            debug("blockNumber="+blockNumber);
            debug("recordKey="+recordKey);
        }
        return file.getRecord(blockNumber,recordKey);
    }

    /**
     * Return a reference to a "new" instance of a similar bTreeNode.
     * This allows the addKey function to work properly regardless of the kind of bTreeNode
     * it is operating with (i.e. this method is called when a node split is necessary).
     */
    public final bTreeNode newInstance() {
        // maxKeys+1 recovers the order that the constructor turns back into maxKeys.
        return new recordBlockFileBTreeNode(file, maxKeys + 1, keyTemplate, handlerID);
    }

    /**
     * Return a reference to a new bTreeNode instance based on an already stored record in the file
     */
    public final bTreeNode newInstance(long blockNumber, int recordKey) {
        return new recordBlockFileBTreeNode(file,
                                            maxKeys + 1,
                                            blockNumber,
                                            recordKey,
                                            keyTemplate,
                                            handlerID);
    }

    /**
     * Construct this bTreeNode given a byte array
     *
     * @param bytes byte array that contains the node's data
     * @return true if the node was read, false otherwise
     */
    private final boolean fromByteArray (byte[] bytes) {
        if (bytes == null) {
            if (debugMode)
                debug("fromByteArray was given null bytes!");
            return false;
        }
        // The bytes != null test is always true here because null returned earlier, so only a
        // missing keyTemplate reaches the else branch.
        if (keyTemplate!=null && bytes != null) {
            int index=1;
            // Byte 0 is the parent-location flag. When it is non-zero, a 12-byte parent pointer
            // follows it, so the header fields start at offset 13 instead of 1.
            int length=((int)bytes[0]);
            if (debugMode)
                debug("parent length="+length);
            if (length != 0)
                index=13;
            // read in tree information
            isLeaf=(bytes[index++]==(byte)1);
            if (debugMode)
                debug("isLeaf?="+isLeaf);
            // The key count is stored little-endian across 4 bytes, the same order toByteArray
            // writes it.
            numberOfKeys=(bytes[index++]&0xff) |
                (bytes[index++]&0xff)<<8 |
                (bytes[index++]&0xff)<<16 |
                (bytes[index++]&0xff)<<24;
            if (debugMode)
                debug("numberOfKeys="+numberOfKeys);
            keyBase = index;
            // The full record is copied over mainBuffer, so the record must not be longer than
            // getMaxRecordSize(). Key and child bytes are read lazily from this buffer later.
            System.arraycopy(bytes,0,mainBuffer,0,bytes.length);
            return true;
        }
        else {
            // we have a problem!
            if (debugMode) {
                if (bytes == null)
                    debug("ERROR: passed null byte array to fromByteArray in recordBlockFileBTreeNode class");
                else
                    debug("ERROR: No key template defined for recordBlockFileBTreeNode");
            }
            return false;
        }
    }

    /**
     * Return a byte array that contains a byte-stream representation of this node
     *
     * @return byte array that represents the node object
     */
    private final byte[] toByteArray () {
        if (debugMode)
            debug("Called toByteArray, node="+toString());
        byte[] tempBytes = mainBuffer;
        int index = 0;
        // A zero parent flag is always written, so nodes this class writes never carry the 12-byte
        // parent pointer and keyBase is always 6.
        tempBytes[index++]=(byte)0; // write blank parent location
        // fill in isLeaf
        if (isLeaf)
            tempBytes[index++]=(byte)1;
        else
            tempBytes[index++]=(byte)0;
        // fill in number of keys
        tempBytes[index++]=(byte)(numberOfKeys&0x000000ff);
        tempBytes[index++]=(byte)((numberOfKeys>>8)&0x000000ff);
        tempBytes[index++]=(byte)((numberOfKeys>>16)&0x000000ff);
        tempBytes[index++]=(byte)((numberOfKeys>>24)&0x000000ff);
        keyBase=index;
        // Only the header and the per-key length fields are rewritten. Child and key bytes are
        // already in mainBuffer from the direct-access methods, so the loop just steps over them.
        for (int count=0; count < numberOfKeys; count++) {
            // move index past child
            index+=12;
            int length = getKeyLength();
            tempBytes[index++]=(byte)(length&0x000000ff);
            tempBytes[index++]=(byte)((length>>8)&0x000000ff);
            tempBytes[index++]=(byte)((length>>16)&0x000000ff);
            tempBytes[index++]=(byte)((length>>24)&0x000000ff);
            // move index past key
            index+=length;
        }
        return tempBytes;
    }

    /**
     * mark node as empty
     */
    public void free() {
        super.free();
        numberOfKeys = 0;
        duplicateCount = new long [maxKeys];
    }

    /**
     * Returns a String representation of the node including keys and children.
     */
    public final String toString() {
        String text = "";
        try {
            boolean showData = false;
            // get the line separator
            String lineSep = RuntimeEnvironment.getGlobalParameter("line.separator");
            int numKeys=getNumberOfKeys();
            Object location = getLocation();
            if (location == null)
                return text+": ERROR, location is null!";
            String loc=location.toString();
            text=loc+" "+numKeys+": ";
            // mark the root node
            if (isRoot())
                text+="(Root) ";
            else {
                text+="       ";
            }
            if (isLeaf()) {
                // show a little x to the left to indicate this node is a leaf
                text+="x ";
                int count = 0;
                for (; count < numKeys; count++) {
                    Object child = getChild(count);
                    if (child == null)
                        return text+": ERROR child was null!!";
                    text+=child.toString();
                    if (showData)
                        text+=":"+new String((byte [])getData(child));
                    Object keyObj = getKey(count);
                    if (keyObj == null)
                        return text+": ERROR key was null!!";
                    text+="["+keyObj.toString()+"]";
                }
                // get last leaf in the list
                Object tempChild = getChild(count);
                if (tempChild != null) {
                    text+=(tempChild.toString());
                    if (showData)
                        text+=":"+new String((byte[])getData(tempChild));
                }
                text+=lineSep;
                return text;
            }
            else
                // we are not a leaf, so render us differently
                text+="  ";
            int count = 0;
            for (; count < numKeys; count++) {
                text+=getChild(count);
                text+="["+getKey(count).toString()+"]";
            }
            Object tempChild = getChild(count);
            if (tempChild != null)
                text+=tempChild;
            else
                text+="{ NULL }";
            text+=lineSep;
        }
        catch (Throwable t) {
            // Errors while rendering are printed and the partial text is still returned, so debug
            // output never throws.
            t.printStackTrace(System.out);
        }
        return text;
    }

    /**
     * Return the internal buffer where child and key bytes appear within.
     *
     * @return The internal buffer that contains the child and key bytes
     */
    protected final byte[] getBuffer() {
        return mainBuffer;
    }

    /**
     * Convert the bytes of the given child in the internal buffer to an object and return that object.
     *
     * @return child object, or null if the last child is not defined
     * @param childNumber number of the child to convert
     */
    protected Object convertBytesToChildObject (int childNumber) {
        if (debugMode)
            debug("Called convertBytesToChildObject("+childNumber+") numberOfKeys="+getNumberOfKeys());
        int offset = getChildByteOffset(childNumber);
        if (childNumber >= getNumberOfKeys())
            // the last child has a flag byte in front of it telling whether it is defined
            if (mainBuffer[offset-1]==(byte)0)   {
                if (debugMode)
                    debug("childNumber="+childNumber+", returning null");
                return null;
            }
        return new recordPointer(mainBuffer, offset);
    }

    /**
     * Convert a childObject to bytes and write them to the internal buffer.
     *
     * @param childObject child object
     * @param childNumber number of the child to write
     * @return true if successful, false otherwise
     */
    protected boolean convertChildObjectToBytes (Object childObject,
                                                 int childNumber) {
        if (debugMode)
            debug("Called convertChildObjectToBytes("+childObject+
                  ", "+childNumber+") numberOfKeys="+getNumberOfKeys());
        int offset = getChildByteOffset(childNumber);
        if (childNumber >= getNumberOfKeys()) {
            // flag whether the last child is defined
            mainBuffer[offset-1] = (byte)(childObject==null?0:1);
            // if null then make that the current state
            if (childObject == null)
                return true;
        }
        return convertChildObjectToBytes(childObject, mainBuffer,offset);
    }

    /**
     * Convert a childObject to bytes and write them to the provided buffer.
     *
     * @param childObject child object
     * @return true if successful, false otherwise
     */
    protected boolean convertChildObjectToBytes(Object childObject,
                                                byte[] bytes,
                                                int offset) {
        if (childObject == null) {
            if (debugMode)
                debug("converChildObjectToBytes passed a null childObject!");
            return false;
        }
        try {
            ((recordPointer)childObject).writeBytes(bytes,offset);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Convert a set of bytes to an object and return that object.
     *
     * @return key object
     * @param bytes byte buffer
     * @param offset offset to start of bytes within buffer
     * @param len number of bytes in buffer
     */
    protected comparableByteArray convertBytesToKeyObject(byte[] bytes, int offset, int len) {
        if (bytes == null)
            return null;
        comparableByteArray keyObject;
        // Each key is a fresh copy of the template, so decoded keys share no state with the
        // template or with each other.
        keyObject = keyTemplate.copy();
        byte[] keyBytes = new byte[len];
        System.arraycopy(bytes,offset,keyBytes,0,len);
        keyObject.fromByteArray(keyBytes);
        return keyObject;
    }

    /**
     * Convert a keyObject to bytes and write them to the given buffer.
     *
     * @param keyObject key object
     * @return true if successful, false otherwise
     */
    protected boolean convertKeyObjectToBytes(comparableByteArray keyObject, byte[] bytes, int offset) {
        if (keyObject == null)
            return false;
        byte[] keyBytes = keyObject.toByteArray();
        // A null byte array from the key still counts as success, leaving whatever bytes were
        // already in the buffer.
        if (keyBytes != null)
            System.arraycopy(keyBytes,0,bytes,offset,keyBytes.length);
        return true;
    }

    // fast functions using direct access
    /**
     * Insert a key into the list of keys and a child pointer immediately to the left
     * of the key (at the specified keyNumberPosition);
     *
     * @param keyNumberPosition Position in ordered list that the key will be inserted into (0 = left-most position)
     * @param keyBytes Byte array containing the key bytes
     * @param keyOffset Offset in the keyBytes that starts the key
     * @param keyLen Length of the key in bytes
     * @param childBytes Byte array containing the child bytes
     * @param childOffset Offset in the childBytes that starts the child
     * @param duplicateCount duplicate count to store for the inserted key
     * @return True if operation successful, false otherwise
     */
    protected boolean insertKeyIntoBufferAndIncreaseNumberOfKeys(int keyNumberPosition, byte[] keyBytes, int keyOffset, int keyLen, byte[] childBytes, int childOffset, long duplicateCount) {
        try {
            // The count is raised before offsets are computed, so the final child is no longer
            // treated as the flagged last child when it sits at keyNumberPosition.
            numberOfKeys++;

            // first shift children and keys to make room for our key...
            int displacement = 16 + getKeyLength(); // child, key length field and key
            int sourceOffset = getChildByteOffset(keyNumberPosition);
            int destOffset = sourceOffset + displacement;
            // first move children and keys after the key number
            int totalBytesToMove = mainBuffer.length - sourceOffset - displacement;

            System.arraycopy(mainBuffer, sourceOffset, mainBuffer, destOffset, totalBytesToMove);
            // our key is now available to be overwritten, write it now
            System.arraycopy(childBytes, childOffset, mainBuffer, sourceOffset, 12);
            sourceOffset += 16; // skip over child pointer and key length field
            System.arraycopy(keyBytes, keyOffset, mainBuffer, sourceOffset, keyLen);

            // Counts to the right move up by one. When the node now holds more than maxKeys keys,
            // there is no shift and only the slot at keyNumberPosition is overwritten.
            if (numberOfKeys <= maxKeys)
                System.arraycopy(this.duplicateCount, keyNumberPosition, this.duplicateCount, keyNumberPosition+1, numberOfKeys-keyNumberPosition-1);
            // store duplicate count
            this.duplicateCount[keyNumberPosition] = duplicateCount;

            if (debugMode)
                debug("inserted key, node=\n"+getHexDump());
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * delete a key from the list of keys and its associated child.
     *
     * @param keyNumberPosition Position in ordered list of the key and associated child objects that should be removed
     * @return True if operation successful, false if keyNumberPosition invalid
     */
    protected boolean deleteKeyFromBufferAndDecreaseNumberOfKeys(int keyNumberPosition) {
        int numKeys=getNumberOfKeys();
        if (keyNumberPosition < 0 || keyNumberPosition >= numKeys) {
            return false;
        }
        try {
            int displacement = 16 + getKeyLength(); // child, key length field and key
            // get pointer to child that occurs after the key that we are removing
            int sourceOffset = getChildByteOffset(keyNumberPosition+1);
            // When removing the last key, the trailing child sits one byte past its slot start.
            // Stepping back one byte moves the flag byte too, keeping it directly in front of that
            // child.
            if (keyNumberPosition + 1 >= numKeys)
                // moving the last child, which does not have a key behind it
                sourceOffset--;
            int destOffset = sourceOffset - displacement;

            // get the number of bytes that we need to shift to the left
            int totalBytesToMove = mainBuffer.length - sourceOffset;
            System.arraycopy(mainBuffer, sourceOffset, mainBuffer, destOffset, totalBytesToMove);
            // move the duplicate counts after the removed key one position lower
            if (keyNumberPosition + 1 < maxKeys)
                System.arraycopy(duplicateCount, keyNumberPosition + 1, duplicateCount, keyNumberPosition, numberOfKeys - keyNumberPosition - 1);
            // subtract 1 key
            numberOfKeys--;
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Moves from the left-most n keys and children of the given node to the right-most position of this node objects list of keys and children.
     *
     * @param sourceNode Source node to move data from
     * @param n number of keys to move
     * @return true if all n keys were moved, false otherwise
     */
    protected boolean moveFromNode (bTreeNode sourceNode, int n) {
        if (n == 0)
            // did we really try to move 0 objects?  Doesn't make any sense, but may as well return
            // gracefully
            return true;
        boolean returnValue=true;
        // The requested count is clamped to what the source has and to the free room here. The
        // move still happens, but false tells the caller that fewer than n keys moved.
        if (sourceNode.getNumberOfKeys() < n) {
            returnValue=false;
            n = sourceNode.getNumberOfKeys();
        }
        if (numberOfKeys+n > getMaxKeys())
        {
            returnValue=false;
            n = getMaxKeys() - numberOfKeys;
        }
        try {
            recordBlockFileBTreeNode source = (recordBlockFileBTreeNode)sourceNode;
            int keyNumberPosition=getNumberOfKeys();
            // first, increase our number of keys
            numberOfKeys+=n;
            // specify source and dest offsets
            int ourOffset = getChildByteOffset(keyNumberPosition);
            int sourceOffset = source.getChildByteOffset(0);
            // now shift over n key numbers, keys and children
            int totalBytesToMove = (source.getKeyLength()+source.getChildLength()+4)*n;
            if (debugMode)
                debug("totalBytesToMove="+totalBytesToMove);
            byte[] sourceBuffer = source.getBuffer();
            System.arraycopy(sourceBuffer, sourceOffset, mainBuffer, ourOffset, totalBytesToMove);

            if (debugMode)
                debug("moving duplicateCount objects");
            // remember to move over duplicate counts
            System.arraycopy(source.duplicateCount, 0, duplicateCount, keyNumberPosition, n);

            if (debugMode)
                debug("deleting from source...");
            // now shift remaining keys, children and key numbers back in the source
            int displacement = sourceOffset+totalBytesToMove;
            int amount = sourceBuffer.length - displacement;
            if (amount > 0)
                System.arraycopy(sourceBuffer, displacement, sourceBuffer, sourceOffset, amount);
            // remember to move over duplicate counts
            amount = source.getNumberOfKeys() - n;
            if (debugMode)
                debug("removing duplicateCount objects from source, amount="+amount);
            if (amount > 0)
                System.arraycopy(source.duplicateCount, n, source.duplicateCount, 0, amount);
            // okay, lower the count
            source.numberOfKeys-=n;
            if (debugMode)
                debug("done.  returnValue="+returnValue+", sourceNode=\n"+sourceNode.toString()+"\ndestNode=\n"+toString());
            return returnValue;
        }
        catch (Throwable e) {
            return false;
        }
    }
}
