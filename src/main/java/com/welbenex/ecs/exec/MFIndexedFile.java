package com.welbenex.ecs.exec;

/******************************************************************************
 *
 * Class MFIndexedFile
 *
 * Manages access to indexed files which have file format that is a generalized
 * B-Tree file system.
 *
 *****************************************************************************/
public class MFIndexedFile extends BTreeIndexedFile {
  static final private boolean debugMode = false;
  static public void debug(String m)
  { Utilities.debugOutput("MFIndexedFile: "+m); }

  /**
   * Constructor.
   */
  public MFIndexedFile()
  { }

  /**
   * file_init - initialize the file physical interface.
   *
   * @param fileName optional physical filename
   */
  boolean file_init(String fileName)
  {
    // Resets all state so a second initialisation starts clean.
    file = null;
    nodeSize = -1;
    bTreeIndex = 0;

		// Determine if we need 1k/4k nodes
		int maxKeyLength = -1;
		for(int i=0; i < numberOfKeys; i++)
			if(keyLength[i] > maxKeyLength)
				maxKeyLength = keyLength[i];
		// Node size follows the longest key. Keys over 238 bytes need 4096-byte nodes, and all
		// others use 1024. With no keys, maxKeyLength stays -1 and 1024 is used.
		if(maxKeyLength > 238)
			nodeSize = 4096;
		else
			nodeSize = 1024;

    // Create the file handler
    file = new MFFile(nodeSize,numberOfKeys,
                      recordFrom,recordTo,dependingOn,
                      keyCompression,dataCompression,
                      idxFormat,
                      keyLength,keyDuplicates,keyStartLocation,keyOffsets,keyArray,
                      masterRecord,
                      newModes,
                      dataLockRecord,idxLockRecord);

    // Returns false if naming the file fails. The failing status is kept through setIOStatus.
    return file_setFilename(fileName);
  }

  /**
   * file_setFilename - modify the physical name of the file.
   *
   * @param filename is the new name for physical file.
   */
  boolean file_setFilename(String filename)
  {
    int status;

    // Do we have a file.
    if(file == null) return false;

    // Set the name of the file.
    status = file.setFilename(filename);
    // The status is recorded before returning so callers can inspect it. Only 0 counts as success.
    setIOStatus(status);
    return (status == 0);
  }

  /**
   * file_open - physical open of file.
   *
   * @param openMode is the open mode as defined by BTreeIndexedFile.Mode
   */
  int file_open(int openMode)
  {
    return file.open(openMode);
  }

  /**
   * file_close - physical close of file.
   *
   * @param closeOptions are the options to close with
   */
  int file_close(int closeOptions)
  {
    int status = file.close(closeOptions);
    // The handler counter restarts only after a successful close, so a failed close keeps
    // numbering where it was.
    if (status == 0 ) bTreeIndex = 0;
    return status;
  }

  /**
   * file_close - physical close of file.
   */
  int file_close()
  {
    int status = file.close();
    if (status == 0 ) bTreeIndex = 0;
    return status;
  }

  /**
   * file_setHeaderInformation - set the info in file header that keys are made okay
   */
  int file_setHeaderInformation()
  {
    int height=0;
    // Height is written as 0 when there is no first key tree.
    if (keyBTree!=null && keyBTree[0]!=null)
      height=(int)keyBTree[0].getTreeHeight();
    return(file.updateHeaderInformation(keyStartLocation,height));
  }

  /**
   * file_getHeaderInformation - check the header record
   */
  boolean file_getHeaderInformation()
  {
    boolean flag = file.checkHeaderInformation();
    // On a failed header check, keyStartLocation is left as it was.
    if (flag==false) return(false);
    int s;
    //Fill in array of keyLocations
    for(int i=0;i<numberOfKeys;i++) {
      s=file.getKeyStartLocation(i);
      keyStartLocation[i]=s;
    }
    return (true);
  }

  /**
   * file_getBTreeHandler - get a BTreeHandler for this file.
   */
  BTreeHandler file_getBTreeHandler()
  { return new MFBTreeHandler(file,bTreeIndex++); }

  /**
   * file_addData - record to the file.
   *
   * @param data is the data of the record
   */
  Object file_addData(byte data[])
  { return file_addData(data,0,data.length); }

  /**
   * file_addData - add a record to the file.
   *
   * @param data is the data of the record
   * @param offset is the offset into the data
   * @param length is the length of the data
   */
  Object file_addData(byte data[],int offset,int length)
  {
    // Add to files
    long recordKey=file.addDataRecord(data,offset,length);
    // A negative record key from the physical file means the add failed, so callers receive null.
    if (recordKey < 0) return null;

    // Return record (a file pointer) to caller.
    return new MFFilePointer(recordKey,file.isIdx8());
  }

  /**
   * file_removeData - record from the file.
   *
   * @param dataKey is the key of the data to remove
   * @return the status response of the operation
   */
  int file_removeData(Object dataKey)
  {
    if(!(dataKey instanceof MFFilePointer)) {
      warning("MFIndexedFile.file_removeData","internal error");
      // Any key that is not an MFFilePointer gives status -30 after a warning.
      return -30;
    }
    MFFilePointer p = (MFFilePointer)dataKey;
    long recordKey = p.getRecordKey();
    return(file.deleteDataRecord(recordKey));
  }

  /**
   * file_isOpen - return whether this file is opened.
   */
  final boolean file_isOpen()
  {
    // Before file_init, and after it fails to create the file, every status query reports false.
    if(file == null) return false;
    return file.fileIsOpen();
  }

  /**
   * file_isInput - return whether this file is opened for input.
   */
  final boolean file_isInput()
  {
    if(file == null) return false;
    return file.isInput();
  }

  /**
   * file_isOutput - return whether this file is opened for output.
   */
  final boolean file_isOutput()
  {
    if(file == null) return false;
    return file.isOutput();
  }

  /**
   * file_isIO - return whether this file is opened for io.
   */
  final boolean file_isIO()
  {
    if(file == null) return false;
    return file.isIO();
  }

  /**
   * file_isExtend - return whether this file is opened for extend.
   */
  final boolean file_isExtend()
  {
    if(file == null) return false;
    return file.isExtend();
  }

  /**
   * file_isWritable - return whether this file can be written.
   */
  final boolean file_isWritable()
  {
    if(file == null) return false;
    return file.isWritable();
  }

  /**
   * file_isReadable - return whether this file can be read.
   */
  final boolean file_isReadable()
  {
    if(file == null) return false;
    return file.isReadable();
  }

  /**
   * file_isNewFile - return whether this file is a new file.
   */
  final boolean file_isNewFile()
  {
    if(file == null) return false;
    return file.isNewFile();
  }

  /**
   * file_flushCache - flush any caches.
   */
  void file_flushCache()
  {
    if(file != null) file.flushCache();
  }

  /**
   * file_reset - reset the file.
   */
  void file_reset()
  {
    if(file != null) file.reset();
  }

  /**
   * file_deleteFile - delete the actual file.
   */
  boolean file_deleteFile()
  {
    if(file != null) return file.deleteFile();
    return false;
  }

  /**
   * file_dataLock - lock for a specific data key.
   */
  boolean file_dataLock(Object dataKey)
  {
    if(!(dataKey instanceof MFFilePointer)) return false;
    MFFilePointer p = (MFFilePointer)dataKey;
    // The lock id is the record key plus one, so record 0 locks id 1. file_dataUnlock applies the
    // same offset, and the two must stay matched.
    return dataLockRecord.lock(p.getRecordKey()+1);
  }

  /**
   * file_dataUnlock - unlock for a specific data key.
   */
  boolean file_dataUnlock(Object dataKey)
  {
    if(!(dataKey instanceof MFFilePointer)) return false;
    MFFilePointer p = (MFFilePointer)dataKey;
    // Unlock reports true whenever the key is an MFFilePointer.
    dataLockRecord.unlock(p.getRecordKey()+1);
    return true;
  }

  /**
   * file_mapStatusCode - map a physical file status code to local
   * status code. The physical status code is returned unchanged.
   *
   * @param status the status code as returned by the physical I/O routine
   * @return the user visible return value
   */
  final int file_mapStatusCode(int status)
  { return status; }

  /**
   * isFixed - check the mode.
   */
  final boolean isFixed()
  {
    // bit 1: record mode forced to fixed
    boolean override_fixed = (newModes&1)!=0;
    // Bit 1 takes priority, so a file forced fixed is never treated as variable here.
    if (override_fixed)
      return (true);
    else
      return(!isVariable());
  }

  /**
   * isVariable - check the mode.
   */
  final boolean isVariable()
  {
    // bits 2 and 4: record mode forced to variable / varying
    boolean override_variable = (newModes&2)!=0;
    boolean override_varying = (newModes&4)!=0;
    if (override_variable) return(true);
    if (override_varying) return(true);

    // With no override bits, a record is variable exactly when a depending-on field exists.
    return(dependingOn!=null);
  }

  private MFFile file=null;
  private int nodeSize= -1;
  private int bTreeIndex=0;
}
