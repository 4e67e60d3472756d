/*
 * Declares the contract for a pluggable indexed file handler: setup through init with key, record
 * and status descriptors, then open and close by mode, positioning with start, keyed and
 * sequential reads, writes, rewrites and deletes, locking and exclusivity, transactions, cache
 * control and status queries. All of the file operations except the byte-array read return a
 * boolean for success.
 */
package com.welbenex.ecs.api;

public interface IIndexedFile {
	/**
	 * This static method ignores its protocol and handler class and returns 0, so calling it
	 * registers nothing.
	 */
	public static int InstallFileHandler(String protocol,
			Class<IIndexedFile> handlerClass) {
		return 0;
	}

	public boolean init(boolean exists, String filename, int mode, String file,
			int status, IDatatype[] keys, boolean[] keyValidations,
			boolean duplicates, int fileMark, IDatatype record,
			int recordLength, int fileMarkKey, int numKeys,
			boolean fileCreated, int maxLockTime, int sharingMode,
			IDatatype statusReturns, int minRecordSize, int maxRecordSize,
			int detailKey, int offset, boolean blockSequential);

	public boolean isOptional();

	public boolean isRandom();

	public boolean isDynamic();

	public boolean isSequential();

	public boolean isFixed();

	public boolean isVariable();

	public boolean ignoreAtEnd();

	public void setOpenMode(int openMode);

	public int getOpenMode();

	public int setIOStatus(String ioStatus);

	public int setIOStatus(int ioStatus);

	public boolean open(int mode);

	public boolean close(int mode);

	/**
	 * start comes in four forms, given the key as nothing extra, a length only, a raw byte array
	 * with its length, or an IDatatype key area.
	 */
	public boolean start(int startCondition);

	public boolean start(int startCondition, int keyLength, byte[] key);

	public boolean start(int startCondition, IDatatype keyArea);

	public boolean start(int startCondition, int keyLength);

	/**
	 * This read form works on raw bytes and returns the record itself; the IDatatype forms that
	 * follow take a record area and return only a boolean.
	 */
	public byte[] read(boolean lock, int keyRead, byte[] key, int keyLength,
			double wait, int lockType);

	public boolean read(IDatatype recordArea, IDatatype keyArea, int keyRead,
			double wait);

	public boolean read(IDatatype recordArea, int keyRead, double wait);

	public boolean readFirst(IDatatype recordArea, int keyRead, double wait);

	public boolean readLast(IDatatype recordArea, int keyRead, double wait);

	public boolean readNext(IDatatype recordArea, int keyRead, double wait);

	public boolean readPrevious(IDatatype recordArea, int keyRead, double wait);

	/**
	 * Write, rewrite and delete likewise each come in a raw-byte form and an IDatatype form.
	 */
	public boolean write(boolean lock, int locking, byte[] record,
			int recordLength, double wait);

	public boolean write(IDatatype recordArea, int areaNo, double wait);

	public boolean writeNext(IDatatype record);

	public boolean rewrite(int areaNo, byte[] data, int length, double wait);

	public boolean rewrite(IDatatype recordArea, int areaNo, double wait);

	public boolean delete(byte[] keyAreaName, int areaNo, double wait);

	public boolean delete(int areaNo, double wait);

	public boolean deleteFile();

	public void resetKeyInfo();

	public int getFileMarkerKeyOffset();

	public int getPriorError();

	public void setPriorError(int priorError);

	public void unlock();

	public void exclusive();

	public void exclusiveConditionally();

	public void unexclusive();

	public boolean supportsTransactions();

	public boolean begin();

	public boolean commit();

	public boolean rollback();

	public boolean recover();

	public void setTotalNumberOfTransactions(long total);

	public long getTotalNumberOfTransactions();

	public boolean resetCache();

	public boolean flushCache();

	/**
	 * isAtEnd and isInvalidKey take a status key number, while isOK takes none.
	 */
	public boolean isAtEnd(int statusKeyNo);

	public boolean isInvalidKey(int statusKeyNo);

	public boolean isOK();

	public boolean isOpen();

	public boolean isInput();

	public boolean isOutput();

	public boolean isIO();

	public boolean isExtend();

	public boolean isWritable();

	public boolean isReadable();

	public boolean isNewFile();

	public int getSize();

	public boolean setFilename(String name);
}
