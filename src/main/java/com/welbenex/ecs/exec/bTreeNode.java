package com.welbenex.ecs.exec;

//*SUPPRESS PRIVATE
/** 
 * This is an abstract superclass of all cache node management.<br><br>
 * Subclasses supply the underlying byte buffer for a node and the layout of keys and 
 * child pointers within it.  This class implements searching, insertion and deletion 
 * of keys on top of that layout.  Keys are treated as fixed length unless the subclass 
 * overrides .hasVariableKeyLengths() to return true.<br><br>
 */
public abstract class bTreeNode 
{
  public static void debug(String s) 
  {
    Utilities.debugOutput("bTreeNode: "+s); 
  }

  protected static final boolean debugMode = false;
  protected static final boolean sanityCheck = false;
  protected static final int MAX_PRIORITY = 500*1000;

  protected   int height=0;
  protected   boolean isLeaf=true;
  protected   int currentIndex=0;  //*SUPPRESS PRIVATE
  protected   boolean isRoot=false;                    // Set to true to indicate a root node
  protected   boolean isDirty=false;                   // Set to true to indicate the underlying node cache object was made dirty by a write
  protected   int priority=0;                          // Cache priority, capped at MAX_PRIORITY
  protected   int referenceCount=0;                    // Number of active references

  public int    checkSanityLT1k(int possibleIndex) 
  { 
    if (possibleIndex>1024)           // currentIndex should be <= numKeys 
      throw new RuntimeException("*** Heirloom Computing internal error bTreeNode: currentIndex should not be > numKeys in a node but is  "+possibleIndex);
    return possibleIndex;
  }
    
  public int    checkSanityLE70(int possibleIndex) 
  { 
    if (possibleIndex>70)             // currentIndex should be <= numKeys 
      throw new RuntimeException("*** Heirloom Computing internal error bTreeNode: currentIndex should not be > numKeys in a node but is  "+possibleIndex);
    return possibleIndex;
  }
    
  public long   checkSanityX1K(long possibleRecordNumber) 
  { 
    if (possibleRecordNumber%1024!=0)      // recordNumber must be on a 1K boundary 
      throw new RuntimeException("*** Heirloom Computing internal error bTreeNode: recordKeys must be on 1K boundaries  "+possibleRecordNumber);
    return possibleRecordNumber;
  }

  public void   checkSanityRT(byte[] b, int ... where) 
  {
    // The record type is kept in the high four bits of the first byte; 0x3A gives type 3.
    int recordType = (b[0]&0xf0)>>4;
    // Without an expected type only record types 0, 1, 3 and 6 are valid; a single expected type must match
    if (!((where!=null && where.length!=0)
          || (recordType!=2 && (recordType==0 || recordType==1 || recordType==3 || recordType==6)))
        || (where!=null && where.length==1 && where[0]!=recordType))
      throw new RuntimeException("*** Heirloom Computing internal error bTreeNode: invalid record type  "+recordType);
    return;
  }

  public void      setRoot(boolean root) { if (debugMode) debug("setRoot called"); this.isRoot = root; }
  public boolean   isRoot()              { if (debugMode) debug("isRoot called"); return isRoot; }
  public void      setDirty(boolean dirty) { if (debugMode) debug("setDirty called"); this.isDirty = dirty; }
  public boolean   isDirty()              { if (debugMode) debug("isDirty called"); return getDirty(); }
  public boolean   getDirty()             { if (debugMode) debug("getDirty called"); return this.isDirty; }
  public int       getPriority()          { return priority; } 
  public void      setPriority(int val)   { priority=val; } 
  /**
   * Priority stops rising at MAX_PRIORITY, so a much-used node can still lose priority in a
   * bounded number of decreases.
   */
  public void      increasePriority()     { if (priority<MAX_PRIORITY) priority++; } 
  public boolean   decreasePriority()     { 
                                            // Priority never drops below zero; true means the node
                                            // has reached zero priority.
                                            if (priority==0) return true;
                                            priority--; 
                                            return (priority<=0);
                                          } 
  public int       getReferenceCount()    { return referenceCount; } 
  public void      setReferenceCount(int val) { referenceCount=val; } 
  public void      increaseReferenceCount()   { 
                                            referenceCount++; 
                                          } 
  public boolean   decreaseReferenceCount()   { 
                                            // The count never goes negative; true means no
                                            // references are left, including when the count was
                                            // already zero.
                                            if (referenceCount==0) return true;
                                            referenceCount--; 
                                            return (referenceCount<=0);
                                          } 
                                              
  // The current index for a specific node allows future operations to use it...
  public int       getCurrentIndex()                { return currentIndex; }
  public void      setCurrentIndex(int newCurrentIndex) { currentIndex = newCurrentIndex; }                     

  // A leaf node has no children
  public boolean   isLeaf()                         { return isLeaf; }
  public void      setLeaf(boolean setLeafTo)       { isLeaf=setLeafTo; }
                                                 
  // Height of this node within the tree
  public int       getHeight()                      { return height; }
  public void      setHeight(int h)                 { height=h; }
  public void      increaseHeight()                 { height++; }
  public void      decreaseHeight()                 { if (height>0) height--; }
  public void      setTotalHeightOfTree(int h)      { return; }               // no total height is kept here
  public int       getTotalHeightOfTree()           { return -1; }            // no total height is kept here
                                             
  // An instance of this class just knows about the buffer in which it is holding records
  abstract byte[]  getBuffer();
  abstract Object  getLocation();

  // This is set in a manner specific to the particular mechanism for state defined by subclasses
  abstract void    setNode();

  // Subclasses resolve a child location to its data or to its node
  abstract Object  getData(Object location);
  abstract bTreeNode getNode(Object location, bTreeNode previousNode);
  abstract bTreeNode getNode(Object location);

  abstract bTreeNode newInstance();
  abstract Object convertBytesToChildObject(int childNumber);                       //*SUPPRESS PRIVATE
  abstract boolean convertChildObjectToBytes(Object childObject, int childNumber);                 //*SUPPRESS PRIVATE
  abstract boolean convertChildObjectToBytes(Object childObject, byte[] bytes, int byteIndex);     //*SUPPRESS PRIVATE
  abstract comparableByteArray convertBytesToKeyObject(byte[] keyBytes, int offset, int keyLength);                    //*SUPPRESS PRIVATE
  abstract boolean convertKeyObjectToBytes(comparableByteArray keyObject, byte[] keyBytes, int offset);                //*SUPPRESS PRIVATE

  // This defines the actual bytes from which this is made up and must be implemented by the subclass
  abstract boolean insertKeyIntoBufferAndIncreaseNumberOfKeys(int where, byte[] keyBytes, int keyOffset, int keyLength, byte[] childBytes, int childOffset, long duplicateCount);
  abstract boolean deleteKeyFromBufferAndDecreaseNumberOfKeys(int where);

  abstract int     getNumberOfKeys();
  abstract int     getKeyLength();
  abstract int     getChildLength();       
  abstract int     getKeyByteOffset(int keyNumber);
  abstract int     getChildByteOffset(int childNumber);
  abstract int     getMaxKeys();
  abstract int     getMinKeys();
  
  abstract long    getDuplicateCount(int which);
  abstract void    setDuplicateCount(int which, long duplicateCount);
  
  abstract boolean moveFromNode(bTreeNode other, int fromIndex);
 // End of subclass interface

  // True when keys in the buffer can differ in length
  protected boolean hasVariableKeyLengths() { return false; }
     
  public boolean isBelowMinimum()     { if (debugMode) debug("isBelowMinimum called"); return getNumberOfKeys()<getMinKeys(); }
  public boolean isBelowOrAtMinimum() { if (debugMode) debug("isBelowOrAtMinimum called"); return getNumberOfKeys()<=getMinKeys(); }
  public boolean isAtMinimum()        { if (debugMode) debug("isAtMinimum called"); return getNumberOfKeys()==getMinKeys(); }
  public boolean getCanHoldKeys(int count) { if (debugMode) debug("getCanHoldKeys called"); return getNumberOfKeys()+count<=getMaxKeys(); }

  public boolean moveFrom(bTreeNode other, int fromIndex) 
  { 
    if (debugMode) debug("moveFrom called");
    if (!moveFromNode(other, fromIndex))           // Subclass implementation detail for byte array copy
      return false;
    // After a move currentIndex is placed on the last key, ready for the right side pointer.
    currentIndex=getNumberOfKeys()-1;             // default current to right side pointer
    return true;
  }

  // Gets the child object that "currentIndex" is pointing to
  public Object getChild() { if (debugMode) debug("getChild called"); return getChild(currentIndex); }         

  public Object getChild(int where) 
  { 
    // Valid child positions are 0 to numberOfKeys inclusive; a larger position returns null, and
    // so does any conversion error.
    if (where>getNumberOfKeys()) return null;
    try 
    {
      Object o = convertBytesToChildObject(where);
      if (debugMode) debug("getChild returned "+(o==null?"NULL":""+o));
      return o;
    } catch(Exception e) { return null; }
  } 

  public boolean getChild(byte[] to, int byteIndex) { if (debugMode) debug("getChild c call"); return getChild(currentIndex,to,byteIndex); } 

  public boolean getChild(int where, byte[] to, int byteIndex) 
  { 
    // Uses the same bounds as the object form; returns false for an out-of-range position, a
    // missing buffer or a failed copy.
    if (where>getNumberOfKeys()) return false;
    try 
    {
      byte[] buffer=getBuffer();
      if (buffer==null) return false;
    
      int byteOffset=getChildByteOffset(where);
      
      System.arraycopy(buffer, byteOffset, to, byteIndex, getChildLength());
      if (debugMode) debug("getChild c returned non-null");
      return true;
    } catch(Exception e) { return false; }
  } 

  public Object getData(int where) 
  { 
    Object objectLocation;
    if ( (objectLocation=getChild(where))==null) return null;
    Object o = getData(objectLocation);
    if (debugMode) debug("getData int returned "+(o==null?"NULL":""+o));
    return o;
  } 

  public boolean setChild(int childNumber, Object o) 
  {
    try 
    {
      return convertChildObjectToBytes(o,childNumber);
    } catch(Exception e) { return false; }
  }
  
  public boolean setChild(int where, byte[] to) { return setChild(where,to,0); } 

  public boolean setChild(int where, byte[] to, int byteIndex) 
  { 
    try 
    {
      byte[] buffer=getBuffer();
    
      System.arraycopy(to, byteIndex, buffer, getChildByteOffset(where), getChildLength());
    } catch(Exception e) { return false; }
    return true;
  } 

  public boolean setChild(int where, bTreeNode to) 
  { 
    if (to!=null) setChild(where,to.getLocation());
    else setChild(where,(Object)null);
    return true;
  } 

  public comparableByteArray getKey(int where) 
  { 
    try 
    {
      byte[] buffer=getBuffer();
      // Keys are indexed 0 to numberOfKeys-1, one fewer than the child positions.
      if (where>=getNumberOfKeys() || buffer==null) return null;
    
      comparableByteArray returnValue=convertBytesToKeyObject(buffer,getKeyByteOffset(where),getKeyLength());  
      if (debugMode) debug("getKey comparableByteArray returned");
      return returnValue;
    } catch(Exception e) { return (comparableByteArray)null; }
  } 

  public boolean getKey(int where, byte[] bytes, int byteIndex) 
  { 
    try 
    {
      byte[] buffer=getBuffer();
      if (where>=getNumberOfKeys() || buffer==null) return false;
    
      // this includes ALL of the padding (the full key length)
      getFullKeyFromBytes(buffer,getKeyByteOffset(where),bytes,byteIndex);
      if (debugMode) debug("getKey bytes array returned");
      return true;
    } catch(Exception e) { return false; }
  } 

  public boolean setKey(int keyNumber, comparableByteArray key) 
  {
    try 
    {
      return convertKeyObjectToBytes(key,getBuffer(),getKeyByteOffset(keyNumber));
    } catch(Exception e) { return false; }
  }

  public boolean setKey(int keyNumber, byte[] bytes) { return setKey(keyNumber,bytes,0,bytes.length); }   //*SUPPRESS PRIVATE

  public boolean setKey(int keyNumber, byte[] bytes, int startOffset, int length)   //*SUPPRESS PRIVATE
  {
    try 
    {
      convertKeyObjectToBytes(bytes,startOffset,length,getBuffer(),getKeyByteOffset(keyNumber));
      return true;
    } catch(Exception e) { return false; }
  }

  // Copies the full (padded) key found at byteOffset
  protected void getFullKeyFromBytes(byte[] fromBytes, int byteOffset, byte[] toBytes, int index)
  {
    if (debugMode) debug("getFullKeyFromBytes called"); 
    System.arraycopy(fromBytes, byteOffset, toBytes, index, getKeyLength());
  } 

  protected byte[] getFullKeyFromBytes(byte[] fromBytes, int byteOffset) 
  {    
    byte[] fullKeyBytes=new byte[getKeyLength()];
    getFullKeyFromBytes(fromBytes,byteOffset,fullKeyBytes,0);
    return fullKeyBytes;
  } 

  /**
    * common routine to copy raw key bytes into the node buffer at the given offset
    * @param bytes 
    */
  protected boolean convertKeyObjectToBytes(byte[] keyBytes, int keyBytesOffset, int keyLength, byte[] bytes, int offset) 
  {
    if (debugMode) debug("convertKeyObjectToBytes called on its own"); 
     
    System.arraycopy(keyBytes, keyBytesOffset, bytes, offset, keyLength);    // Copy back the key we sent in
    
    return true;
  }

  /**
    * common routine to compare two variable length keys using the length of the shorter as 
    * the indicator
    * @param bytes 
    */
  protected int compareKeyBytes(byte[] keyBytes, int keyOffset, int keyLength, byte[] compareBytes, int compareOffset, int compareLength, boolean truncateToMinimumLength) 
  {
    if (debugMode) debug("compareKeyBytes called"); 

    return compareBytes(keyBytes, keyOffset, keyLength, compareBytes, compareOffset, compareLength, truncateToMinimumLength);
  }

  /**
    * common routine to compare two variable length keys using the length of the shorter as 
    * the indicator
    * @param bytes 
    */
  public static int compareBytes(byte[] bytes1, int byte1Offset, int length1, byte[] bytes2, int byte2Offset, int length2, boolean truncateToMinimumLength) 
  {
    if (debugMode) debug("static compareBytes called");
     
    // Bytes are compared as unsigned values
    int endLength=0;
    if (length1>length2)  endLength=byte2Offset+length2; 
    else endLength=byte2Offset+length1;
    // Only the bytes of the shorter length are compared; for lengths 6 and 4 the loop covers 4
    // bytes of each array.
    for (int index2=byte2Offset, index=byte1Offset; index2<endLength; index2++)
    {
      // Running off either array ends the loop with 0, so keys with missing bytes compare equal
      // rather than throwing.
      if (index>=bytes1.length || index2>=bytes2.length) return 0;
      if (bytes1[index]!=bytes2[index2])                        
      {
        // Bytes are masked to 0 to 255 first, so a stored 0x80 sorts above 0x7F rather than below
        // it as a signed byte would.
        int diff = (bytes1[index]&0xff) - (bytes2[index2]&0xff);
        if (debugMode) debug("compareBytes exit 1");
        return (diff>0)?1:-1;
      }
      index++;
    }
    // Either done on all bytes for shorter or exactly length of shorter has matched
    if (!truncateToMinimumLength && length1!=length2) 
    {
      if (debugMode) debug("compareBytes exit 2");
      return (length1>length2)?1:-1;      // positive to indicate key is bigger, negative if smaller (assuming truncated)
    }
    if (debugMode) debug("compareBytes exit 0");
    return 0;
  }

  private boolean binarySearchBytes(int low, int high, byte[] bytes, int searchOffset, int length) 
  {
    if (debugMode) debug("binareSearchBytes called"); 
    // When low has run past the last key the search key is greater than every stored key;
    // currentIndex is left at the end so an insert appends there.
    if (low==getNumberOfKeys()) 
    { 
      currentIndex=low; 
      if (debugMode) debug("binareSearchBytes exit 0"); 
      return false; 
    } 
    // The range is empty, so low is the insert position; it still counts as found when the key at
    // low matches under truncation.
    if (high<low) 
    { 
      currentIndex=low; 
      boolean s=(compareKeyBytes(getBuffer(),getKeyByteOffset(low),getKeyLength(),bytes,searchOffset,length,true)==0)?true:false; 
      if (debugMode) debug("binareSearchBytes exit 1"); 
      return s; 
    } 
    // Midpoint of a non-empty range; for low=3, high=8 this gives 5. The shift halves the sum
    // without a division, which stays correct while the sum is below the int limit.
    int mid=(high+low)>>1; 
    // The comparison is negated so a positive value means the search key sorts after the key at
    // mid; truncation makes a search key that is a prefix of a stored key count as equal.
    int checkVal=-compareKeyBytes(getBuffer(),getKeyByteOffset(mid),getKeyLength(),bytes,searchOffset,length,true); 
    if (debugMode) debug("binareSearchBytes exit 2"); 
    if (checkVal==0) 
    {
      // On a match the search keeps going left until low reaches mid, so among equal keys the
      // leftmost one found is left in currentIndex.
      if (low==mid) { currentIndex=low; return true; }                                     
      return binarySearchBytes(low,mid-1,bytes,searchOffset,length);                 // We may return the non-first instance of the key so we go left when equal
    } 
    if (checkVal<0) return binarySearchBytes(low,mid-1,bytes,searchOffset,length);
    else return binarySearchBytes(mid+1,high,bytes,searchOffset,length); 
  }

  public boolean findKey(byte[] lookFor) { return findKey(lookFor,0,lookFor.length); } 
    
  public boolean findKey(byte[] lookFor, int searchOffset, int length) 
  { 
    if (debugMode) debug("findKey bytes array called"); 
    if (getNumberOfKeys() > 0)
      return binarySearchBytes(0,getNumberOfKeys()-1,lookFor,searchOffset,length); 
    currentIndex=0;
    return false;
  }   

  /**
   * findKey will perform a search for the specified target key to find out 
   * where in the current node it should belong and return true/false to indicate 
   * if that key actually exists or not.  The actual location within the node where 
   * the key is found or where it SHOULD fit is left in currentIndex.
   **/
  public boolean findKey(comparableByteArray lookFor) 
  { 
    if (debugMode) debug("findKey comparableByteArray called");
    if (lookFor==null) return false;
    byte[] b=lookFor.toByteArray();
    if (b==null) return false;
    return findKey(b,0,b.length);
  }   
   
  /**
   * The compareKey method uses the virtual functions specific to the node's implementing 
   * class to compare a key already stored in the node at keyPosition to a key specified 
   * as a comparableByteArray.
   * @see com.welbenex.ecs.exec.comparableByteArray 
   * @return <i>int</i> If the specified comparableByteArray key is less than the comparison 
   * with the key in the node the method returns -1. If the keys are equal it returns 0 and 
   * if the comparableByteArray key is greater it returns 1. 
   * @param key <i>comparableByteArray</i> the key to compare against that defined in the node
   * @param keyPosition <i>int</i> the position within the node to compare against the key 
   * @param truncate <i>boolean</i> true compares only up to the length of the shorter key
   */
  public int compareKey(comparableByteArray key, int keyPosition, boolean truncate) 
  { 
    if (debugMode) debug("compareKey comparableByteArray called"); 
    if (key==null) return -1;
    byte[] b=key.toByteArray(); 
    return compareKey(keyPosition,b,0,b.length,truncate);
  }   
  public int compareKey(int keyPosition, byte[] bytes, int startByteOffset, int length, boolean truncate) 
  {
    if (debugMode) debug("compareKey index and bytes called");
    return -compareKeyBytes(getBuffer(),getKeyByteOffset(keyPosition),getKeyLength(),bytes,startByteOffset,length,truncate);
  }   
   
  public boolean addKey(comparableByteArray key, Object child) { return addKey(key,child,-1,0); }
  public boolean addKey(comparableByteArray key, Object child, int index) { return addKey(key,child,index,0); }
  public boolean addKey(comparableByteArray key, bTreeNode child) { return addKey(key,child,-1,0); }
  public boolean addKey(comparableByteArray key, bTreeNode child, int index) { return addKey(key,child,index,0); }

  public boolean addKey(comparableByteArray key, bTreeNode child, int index, long duplicateCount) 
  { 
    if (debugMode) debug("addKey bTreeNode added");
    if (child!=null)
    {
      boolean flag=addKey(key,child.getLocation(),index,duplicateCount);
      // Giving a node a child node means it can no longer be a leaf; this happens only when the
      // insert succeeds.
      if (flag)  setLeaf(false);
      return flag;
    }
    return addKey(key,(Object)child,index,duplicateCount);
  }

  /**
   * This general routine will add a key at its sorted position if insertPoint is negative, 
   * or at the prescribed location otherwise (pointing to an existing key or one beyond the end).
   * Returns false if the node is already full.
   */
  public boolean addKey(comparableByteArray key, Object child, int insertPoint, long duplicateCount) 
  {
    if (debugMode) debug("addKey comparableByteArraychild called");
     
    int i=getNumberOfKeys();     
    // The full-node check is repeated here so that no key or child bytes are built for a node that
    // cannot take them.
    if (i==getMaxKeys()) return false;                            // Can't hold anymore keys in this node
    byte[] keyBytes;
    try 
    {
      keyBytes=key.toByteArray();

      byte[] childBytes=new byte[getChildLength()];
      // The child is turned into bytes before anything is written, so a child that cannot be
      // converted leaves the node unchanged.
      if (!convertChildObjectToBytes(child,childBytes,0)) return false;
      return addKey(keyBytes,0,keyBytes.length,childBytes,0,insertPoint,duplicateCount);
    } catch(Exception e) { return false; }
  }

  public boolean addKey(bTreeNode copyFrom, int copyFromIndex, int insertPoint) 
  {
    if (debugMode) debug("addKey from another bTreeNode object");
    
    byte[] fromBuffer = copyFrom.getBuffer();
    // With variable key lengths the full padded key is copied out of the source buffer before the
    // insert, instead of passing the source buffer directly.
    if (hasVariableKeyLengths())
    {
      byte[] fullKeyBytes=copyFrom.getFullKeyFromBytes(fromBuffer,copyFrom.getKeyByteOffset(copyFromIndex));
      return addKey(fullKeyBytes,0,copyFrom.getKeyLength(),fromBuffer,copyFrom.getChildByteOffset(copyFromIndex),insertPoint,copyFrom.getDuplicateCount(copyFromIndex));  
    }
    return addKey(fromBuffer,copyFrom.getKeyByteOffset(copyFromIndex),copyFrom.getKeyLength(),fromBuffer,copyFrom.getChildByteOffset(copyFromIndex),insertPoint,copyFrom.getDuplicateCount(copyFromIndex));
  }

  public boolean addKey(byte[] keyBytes, int keyOffset, int keyLength, byte[] childBytes, int childOffset, int insertPoint, long duplicateCount) 
  {
    if (debugMode) debug("addKey bytes array, insertPoint called");
     
    int i=getNumberOfKeys();
    // A full node refuses the insert and leaves the buffer as it is; the caller has to split or
    // move keys first.
    if (i==getMaxKeys()) return false;                            // Can't hold anymore keys in this node

    if (insertPoint<0)       // -1 means insert into the "correct" location
    {
      // When the key already exists the loop moves currentIndex past every equal key, so the new
      // key goes after its duplicates and equal keys stay in insertion order.
      if (findKey(keyBytes,keyOffset,keyLength))
      {
        // Move past all equal keys so the new key goes after them
        final int keyLen = getKeyLength();
        byte[] buffer=getBuffer();
        while (currentIndex<i && compareKeyBytes(buffer,getKeyByteOffset(currentIndex),keyLen,keyBytes,keyOffset,keyLength,true)==0) currentIndex++;
        insertPoint = currentIndex;
        // After the insert currentIndex is moved back one, leaving it on the last of the equal
        // keys that were already there.
        currentIndex--;
      }
      else insertPoint=currentIndex;
    }
    else
    {
      // An explicit insert point also becomes the current index, so later calls work at the new
      // key.
      currentIndex=insertPoint;
    }
    return insertKeyIntoBufferAndIncreaseNumberOfKeys(insertPoint,keyBytes,keyOffset,keyLength,childBytes,childOffset,duplicateCount);
  }

  public int findKeyWithChild(Object child) 
  { 
    if (debugMode) debug("findKeyWithChild called"); 
    return findKeyWithChild(child,0); 
  }

  public int findKeyWithChild(bTreeNode child) 
  { 
    if (child!=null) 
    { 
      if (debugMode) debug("findKeyWithChild bTreeNode called"); 
      // The child's first key positions currentIndex close to where its parent pointer should be,
      // so the pointer scan starts from there rather than from 0.
      findKey(child.getKey(0));
      return findKeyWithChild(child.getLocation(),currentIndex); 
    }
    return findKeyWithChild((Object)child); 
  }

  public int findKeyWithChild(byte[] lookFor, int startOffset) 
  { 
    if (debugMode) debug("findKeyWithChild bytes called"); 
    return findKeyWithChild(lookFor,startOffset,0); 
  }

  public int findKeyWithChild(byte[] lookFor, int startOffset, int startIndex) 
  { 
    int index=startIndex;
    byte[] buffer=getBuffer();
    int numberOfKeys=getNumberOfKeys();
    int childLength=getChildLength();
    // Child pointers run from 0 to numberOfKeys inclusive, one more than the keys, so the loop
    // uses <=.
    for (;index<=numberOfKeys;index++) 
    { 
      if (compareBytes(buffer,getChildByteOffset(index),childLength,lookFor,startOffset,childLength,false)==0) 
      { 
        break; 
      }
    }
    // Returns -1 when no child pointer matches, including when startIndex is already past the last
    // pointer.
    return (index<=numberOfKeys) ? index : -1;
  }

  public int findKeyWithChild(Object lookFor, int startIndex) 
  { 
    if (debugMode) debug("findKeyWithChild called"); 
    byte[] childBytes=new byte[getChildLength()];
    if (!convertChildObjectToBytes(lookFor,childBytes,0)) return -1;
    return findKeyWithChild(childBytes,0,startIndex);
  }

  public boolean deleteKey(int where) 
  { 
    if (where>=getNumberOfKeys()) 
    {
      return false;
    }
    return deleteKeyFromBufferAndDecreaseNumberOfKeys(where);
  }

  public boolean deleteKey(byte[] lookFor, int searchOffset, int length) 
  { 
    if (debugMode) debug("deleteKey called that way");
    if (!findKey(lookFor,searchOffset,length)) return false;
    return deleteKey(currentIndex);    
  }

  public boolean deleteKey(comparableByteArray lookFor) 
  { 
    if (debugMode) debug("deleteKey called");
    if (!findKey(lookFor)) return false;
    return deleteKey(currentIndex);
  }

  // Resets the cache state of this node
  public void free()
  {
    // Clears all cache state at once, so a freed node has no pending write, no priority and no
    // references.
    setDirty(false);
    setPriority(0);
    setReferenceCount(0);
  }
   
  public String    toString() { return ("{ "+Integer.toHexString(hashCode())+" }");  }
  public static boolean isPrint(char c) { return (c>=(char)32 && c<=(char)126); }

  // Formats the node buffer as a hex dump, 32 bytes per line followed by an ASCII column
  public String getHexDump()
  {
    String ln = "\n";
    // Falls back to a plain newline when the system property cannot be read.
    try { ln = System.getProperty("line.separator"); } catch(Throwable e) {}
    byte[] data=getBuffer();
    if (data==null) return null;
    String text="";
    int val=0;
    int i=0;
    String ascii="";
    for (;i<data.length;i++)
    {
      val = (int)data[i]&0xff;
      String hs="00";
      try { hs=Integer.toHexString(val); } catch(Exception e) {}
      while (hs.length()<2) hs="0"+hs;

      String chs="00";
      try { chs=Integer.toHexString(i); } catch(Exception e) {}
      while (chs.length()<5) chs="0"+chs;

      char   c = (char)val;
      // The first byte has no line break before it, so its ASCII character is added here on its
      // own.
      if (i==0) { if (isPrint(c)) ascii=ascii+c; else ascii=ascii+"."; }
      
      if (i!=0)
      {
        // Each 32-byte line closes with its ASCII column before the next offset label is written.
        if (i%32==0) { text=text+"  "+ascii+ln; ascii=""; }
        else if (i%4==0) text=text+" ";
        if (isPrint(c)) ascii=ascii+c; else ascii=ascii+".";
      }
          
      // Every line begins with a five-digit hex offset; for byte 64 that label is 00040.
      if (i%32==0) text=text+chs.toUpperCase()+": ";
      text=text+hs.toUpperCase();
    }
    String hs="--";
    // The last line is padded with "--" for hex and "-" for ASCII up to a multiple of 32 bytes; an
    // exact multiple ends at once.
    while (true)                         // pad the last line out to 32 bytes
    {
      if (i!=0)
      {
        if (i%32==0) { text=text+"  "+ascii+ln; return text; }
        if (i%4==0) text=text+" ";
        ascii=ascii+"-";
      }
      text=text+hs.toUpperCase();
      i++;
    }
  }

  public boolean lastKeyIsMaxKey() { return false; }

  /**
   * Built lazily from the first key; maxKeyBytes and maxKeyLength are set along with it.
   */
  protected comparableByteArray MAX_KEY=null;                 // cached maximum key, built from the first key

  public comparableByteArray getMaxKey() 
  { 
    // The maximum key is built once, from the first key's shape, and kept until MAX_KEY is
    // cleared.
    if (MAX_KEY!=null) return MAX_KEY;
    // An empty node has no key to take the length from, so null is returned and nothing is cached.
    if (getNumberOfKeys()==0) return null;
    MAX_KEY=getKey(0).copy(); 
    // For a Numeric key a new Variable of the same byte length is built, so the 0xFF bytes are
    // stored as raw bytes and not as a number.
    if (MAX_KEY instanceof Numeric)
    {
      Variable v = (Variable)MAX_KEY;
      v.moveAll((char)255);
      int tlen=MAX_KEY.toByteArray().length;
      MAX_KEY=Variable.newVariableOfSize(tlen);
      maxKeyBytes = new byte[tlen];
      // Every byte is set to 0xFF, the largest unsigned byte, so under compareBytes this key is at
      // least as great as any key of equal length.
      for (int i=0; i<tlen; i++) { maxKeyBytes[i]=(byte)255; }
      maxKeyLength = tlen;    
      MAX_KEY.fromByteArray(maxKeyBytes);  // set fixed field from our max key bytes directly
    }
    else if (MAX_KEY instanceof Variable) 
    {
      Variable v = (Variable)MAX_KEY;
      v.moveAll((char)255);
      int tlen=MAX_KEY.toByteArray().length;
      maxKeyBytes = new byte[tlen];
      for (int i=0; i<tlen; i++) { maxKeyBytes[i]=(byte)255; }
      maxKeyLength = tlen;    
      MAX_KEY.fromByteArray(maxKeyBytes);  // set fixed field from our max key bytes directly
    }
    return MAX_KEY; 
  }
  
  protected byte[] maxKeyBytes=null;
  protected int    maxKeyLength=0;
  public byte[]    getMaxKeyBytes() { return maxKeyBytes; }
  public int       getMaxKeyLength() { return maxKeyLength; }
}
