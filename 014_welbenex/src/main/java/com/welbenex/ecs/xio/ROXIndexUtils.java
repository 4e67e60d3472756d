/*
 * Builds RocksDB stores that map a key cut from each record of a sequential file to where that
 * record starts, and saves a DCB description of the file beside them. main parses the arguments
 * and picks the variable-length builder, which walks 4-byte record descriptor words, or the
 * fixed-length builder, which steps by a given record length. Each index value is 10 bytes: two
 * record-length bytes followed by the record's 8-byte big-endian byte offset. createIndexData
 * instead stores each whole record under its key. The private helpers convert shorts and longs to
 * and from big-endian byte arrays.
 */
package com.welbenex.ecs.xio;

import com.welbenex.ecs.isamsql.DCB;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

/**
 * Builds RocksDB index files for sequential files accessed with the ROX protocol.
 * <p>
 *
	
	Usage:
	==============

******************************************************************************************************************
*****************************           Variable length ps files           ********************************
******************************************************************************************************************

java -cp ecobol.jar[;|:]rocksdbjni.jar com.welbenex.ecs.xio.ROXIndexUtils inputfile, keyOffset, keyLength
	
	inputfile is String representation of full path and file name
	keyOffset is int
	keyLength is int

******************************************************************************************************************
*****************************           Fixed length ps files           ********************************
******************************************************************************************************************

java -cp ecobol.jar[;|:]rocksdbjni.jar com.welbenex.ecs.xio.ROXIndexUtils inputfile, keyOffset, keyLength, recLength
	
	inputfile is String representation of full path and file name
	keyOffset is int
	keyLength is int
	recLength is int

 *</p>
 * 
 */

public class ROXIndexUtils {

	/**
	 * Expects inputfile, keyOffset and keyLength, with an optional recLength as the fourth
	 * argument.
	 */
	public static void main(String [] args) {
		if(args.length < 3) {
			System.err.println("Invalid arguments received");
			printUsage();
			return;
		}

		System.out.println( "Index creation initiated: " + java.time.LocalTime.now() );
		String infile = args[0];
		// Integer.parseInt throws NumberFormatException on non-numeric text, and main does not
		// catch it.
		int keyOffset = Integer.parseInt(args[1]);
		int keyLength = Integer.parseInt(args[2]);
		int recLength = 0;

		// A missing or non-positive recLength leaves 0, so the variable-length builder is chosen.
		if(args.length > 3){
		recLength = Integer.parseInt(args[3]);
		}

		try {
			if (recLength > 0 )
				createIndexObjects(infile, keyOffset, keyLength,recLength);
			else
				createIndexObjects(infile, keyOffset, keyLength);

		} catch (FileNotFoundException e) {
			// When the input is missing, the completion message is not printed.
			e.printStackTrace();
			return;
		}
		System.out.println( "Index creation complete : " + java.time.LocalTime.now() );        
	}

	//  Stores file position in rocksDB
	public static void createIndexObjects(String inputFile, int keyOffset, int keyLength ) throws FileNotFoundException {

		// The RocksDB native library must be loaded before Options or RocksDB.open are used.
		org.rocksdb.RocksDB.loadLibrary();
		File f = new File(inputFile);
		if (!f.exists() || f.isDirectory())
			throw new FileNotFoundException(inputFile + "not found or is a directory");

		String baseFileName = f.getName();
		String basePathName = f.getParent();

		DCB dcb = new DCB(baseFileName, basePathName, true);

		String proto = "ROX";
		dcb.setRecordFormat(DCB.RecordFormat.VB);
		dcb.setOrganization(DCB.Organization.PS);
		try {
			dcb.setProtocol(proto);
		} catch (DCB.InvalidDCBException e1) {
			e1.printStackTrace();
		}
		dcb.setKeyOffset(new Integer[] { keyOffset });
		dcb.setKeyLength(new Integer[] { keyLength });
		// The DCB is saved before the store directory is checked, so it is written even when an
		// existing store is reused.
		dcb.saveDCB();

		// For an input of /data/CUST the store directory is /data/CUST_rocksDBStore, next to the
		// input file.
		String indexFileName = basePathName + java.io.File.separatorChar + baseFileName + "_rocksDBStore";
		org.rocksdb.Options options = new org.rocksdb.Options();
		options.setCreateIfMissing(true);

		// An existing store is opened and the method returns without rescanning the input, so
		// changes to the file need the directory removed first.
		if (new File(indexFileName).exists()) {
			try {
				org.rocksdb.RocksDB.open(options, indexFileName);
			} catch (org.rocksdb.RocksDBException e) {
				e.printStackTrace();
			}
			return;
		}
		org.rocksdb.RocksDB rocksDBStore;
		// Byte offset of the current record's descriptor word within the input file, starting at
		// 0.
		long fpos = 0;
		try {
			// a factory method that returns a RocksDB instance
			rocksDBStore = org.rocksdb.RocksDB.open(options, indexFileName);
		} catch (org.rocksdb.RocksDBException e) {
			e.printStackTrace();
			return;
		}

		try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(inputFile));) {
			int bytesRead = 0;
			byte[] rdwBytes;
			byte[] recBytes;
			boolean hasBytesToRead = true;

			while (hasBytesToRead) {
				rdwBytes = new byte[4];
				bytesRead = inputStream.read(rdwBytes);
				if (bytesRead <= 0)
					break;

				// The first two descriptor bytes are a big-endian length that includes the 4
				// descriptor bytes; bytes 2 and 3 are not used. For example 0x00 0x54 gives 84, so
				// 80 data bytes follow.
				short rdw = getShort(rdwBytes, 0);
				if ((rdw - 4) <= 0)
					System.err.println("rdw minus 4 <= 0. rdw: " + rdw);

				// An empty record is not indexed but its 4 bytes still advance the position,
				// keeping later offsets correct.
				if (rdw == 4) {
					fpos = fpos + rdw;
					continue;
				}
				recBytes = new byte[rdw - 4];
				bytesRead = inputStream.read(recBytes);
				if (bytesRead <= 0)
					break;
				// keyOffset counts from the first data byte after the descriptor word. If the key
				// runs past the record end, copyOfRange pads it with zero bytes.
				byte[] keyBytes = Arrays.copyOfRange(recBytes, keyOffset, keyOffset + keyLength);
				
				// lrecl, record position
				byte[] fposBytes = new byte[10];
				// Value bytes 0 and 1 are the descriptor length, and bytes 2 to 9 hold fpos. For
				// fpos 84 bytes 2 to 8 are zero and byte 9 is 0x54.
				fposBytes[0] = rdwBytes[0];
				fposBytes[1] = rdwBytes[1];
				longToBytes(fpos, fposBytes, 2);

				// A duplicate key overwrites the earlier entry, so the last record with that key
				// is the one indexed.
				rocksDBStore.put(keyBytes, fposBytes);
				fpos = fpos + rdw;  // rdw includes the four rdw bytes			
			}

		} catch (IOException | org.rocksdb.RocksDBException ex) {
			ex.printStackTrace();
			// On a read or write failure the half-built store is closed and destroyed so the next
			// run rebuilds it, then the error is rethrown unchecked.
			rocksDBStore.close();
			try {
				org.rocksdb.RocksDB.destroyDB(indexFileName, options);
			} catch (org.rocksdb.RocksDBException e) {
				e.printStackTrace();
			}
			throw new RuntimeException(ex);
		}
		rocksDBStore.close();
	}
	
	//  Stores file position in rocksDB
	public static void createIndexObjects(String inputFile, int keyOffset, int keyLength, int recLength ) throws FileNotFoundException {

		org.rocksdb.RocksDB.loadLibrary();
		File f = new File(inputFile);
		if (!f.exists() || f.isDirectory())
			throw new FileNotFoundException(inputFile + "not found or is a directory");

		String baseFileName = f.getName();
		String basePathName = f.getParent();

		com.welbenex.ecs.isamsql.DCB dcb = new com.welbenex.ecs.isamsql.DCB(baseFileName, basePathName, true);

		String proto = "ROX";
		// Fixed-block format, with the record length saved in the DCB as lrecl.
		dcb.setRecordFormat(DCB.RecordFormat.FB);
		dcb.setOrganization(DCB.Organization.PS);
		try {
			dcb.setProtocol(proto);
		} catch (DCB.InvalidDCBException e1) {
			e1.printStackTrace();
		}
		dcb.setKeyOffset(new Integer[] { keyOffset });
		dcb.setKeyLength(new Integer[] { keyLength });
		dcb.setLrecl(recLength);
		dcb.saveDCB();

		// A different suffix keeps fixed-length and variable-length stores of the same file apart.
		String indexFileName = basePathName + java.io.File.separatorChar + baseFileName + "_rocksDBStoreFixed";
		org.rocksdb.Options options = new org.rocksdb.Options();
		options.setCreateIfMissing(true);

		if (new File(indexFileName).exists()) {
			try {
				org.rocksdb.RocksDB.open(options, indexFileName);
			} catch (org.rocksdb.RocksDBException e) {
				e.printStackTrace();
			}
			return;
		}
		org.rocksdb.RocksDB rocksDBStore;
		long fpos = 0;
		try {
			// a factory method that returns a RocksDB instance
			rocksDBStore = org.rocksdb.RocksDB.open(options, indexFileName);
		} catch (org.rocksdb.RocksDBException e) {
			e.printStackTrace();
			return;
		}

		try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(inputFile));) {
			int bytesRead = 0;
			byte[] recBytes;
			byte[] rdwBytes;
			boolean hasBytesToRead = true;
			// recLength is narrowed to a short and serves as the read buffer size, the position
			// step and the two length bytes of each value.
			short rdw = (short) recLength;
			recBytes = new byte[rdw];
			rdwBytes = new byte[2];
			// Every record has the same length, so the length bytes are computed once. For
			// recLength 80 they are 0x00 0x50.
			shortToByteArray(rdw, rdwBytes, 0);

			while (hasBytesToRead) {
				// There are no descriptor words; each read fills the record buffer, and record n
				// starts at n times recLength.
				bytesRead = inputStream.read(recBytes);
				if (bytesRead <= 0)
					break;
				byte[] keyBytes = Arrays.copyOfRange(recBytes, keyOffset, keyOffset + keyLength);
				
				// lrecl, record position
				byte[] fposBytes = new byte[10];
				fposBytes[0] = rdwBytes[0];
				fposBytes[1] = rdwBytes[1];
				longToBytes(fpos, fposBytes, 2);

				rocksDBStore.put(keyBytes, fposBytes);
				fpos = fpos + rdw;
			}

		} catch (IOException | org.rocksdb.RocksDBException ex) {
			// Errors here are only printed; the store is closed with whatever entries were already
			// written.
			ex.printStackTrace();
		}
		rocksDBStore.close();
	}	
	/**
	 * Maps each key to the record's data bytes, without the descriptor word, in a
	 * _levelDBDataStore directory. No DCB is written.
	 */
	public static void createIndexData(String inputFile, int keyOffset, int keyLength) throws FileNotFoundException {

		org.rocksdb.RocksDB.loadLibrary();
		File f = new File(inputFile);
		if (!f.exists() || f.isDirectory())
			throw new FileNotFoundException(inputFile + "not found or is a directory");

		String baseFileName = f.getName();
		String basePathName = f.getParent();
		String indexFileName = basePathName + java.io.File.separatorChar + baseFileName + "_levelDBDataStore";

		org.rocksdb.Options options = new org.rocksdb.Options();
		options.setCreateIfMissing(true);


		if (new File(indexFileName).exists()) {
			try {
				org.rocksdb.RocksDB.open(options, indexFileName);
			} catch (org.rocksdb.RocksDBException e) {
				e.printStackTrace();
			}
			return;
		}
		org.rocksdb.RocksDB rocksDBStore;
		try {
			// a factory method that returns a RocksDB instance
			rocksDBStore = org.rocksdb.RocksDB.open(options, indexFileName);
		} catch (org.rocksdb.RocksDBException e) {
			e.printStackTrace();
			return;
		}

		try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(inputFile));) {
			int bytesRead = 0;
			byte[] rdwBytes;
			byte[] recBytes;
			boolean hasBytesToRead = true;

			while (hasBytesToRead) {
				rdwBytes = new byte[4];
				bytesRead = inputStream.read(rdwBytes);
				if (bytesRead <= 0)
					break;

				short rdw = getShort(rdwBytes, 0);
				if ((rdw - 4) <= 0)
					System.err.println("rdw minus 4 <= 0. rdw: " + rdw);

				// Empty records are skipped; no position is tracked because values hold data, not
				// offsets.
				if (rdw == 4)
					continue;
				recBytes = new byte[rdw - 4];
				bytesRead = inputStream.read(recBytes);
				if (bytesRead <= 0)
					break;

				rocksDBStore.put(Arrays.copyOfRange(recBytes, keyOffset, keyOffset + keyLength), recBytes);
			}

		} catch (IOException | org.rocksdb.RocksDBException ex) {
			ex.printStackTrace();
		}
		rocksDBStore.close();

	}

	private static void printUsage() {
		System.err.println();
		// Prints the same two command forms as the class documentation; the fixed-length form adds
		// recLength.
		System.err.println(
				"******************************************************************************************************************");
		System.err.println(
				"*****************************                 ROXIndexUtils usage                 ********************************");
		System.err.println(
				"******************************************************************************************************************");
		System.err.println();
		System.err.println(
				"******************************************************************************************************************");
		System.err.println(
				"*****************************                 Variable length files               ********************************");
		System.err.println(
				"******************************************************************************************************************");
		System.err.println();
		System.err.println(
				"java -cp ecobol.jar[;|:]rocksdbjni.jar com.welbenex.ecs.xio.ROXIndexUtils inputfile, keyOffset, keyLength");
		System.err.println();
		System.err.println("inputfile is String representation of full path and file name");
		System.err.println("keyOffset is int");
		System.err.println("keyLength is int");
		System.err.println();


		System.err.println(
				"******************************************************************************************************************");
		System.err.println(
				"*****************************                 Fixed length files                  ********************************");
		System.err.println(
				"******************************************************************************************************************");
		System.err.println();
		System.err.println(
				"java -cp ecobol.jar[;|:]rocksdbjni.jar com.welbenex.ecs.xio.ROXIndexUtils inputfile, keyOffset, keyLength, recLength");
		System.err.println();
		System.err.println("inputfile is String representation of full path and file name");
		System.err.println("keyOffset is int");
		System.err.println("keyLength is int");
		System.err.println("recLength is int");

	}

	private static short getShort(byte[] arr, int off) {
		// The masks stop sign extension, so 0x01 0x2C gives 300. Lengths above 32767 come back
		// negative.
		return (short) (arr[off] << 8 & 0xff00 | arr[off + 1] & 0xff);
	}

	private static int getInt(byte[] arr, int off) {
		// Reads the same two bytes as getShort but keeps them as a non-negative int from 0 to
		// 65535.
		return arr[off] << 8 & 0xff00 | arr[off + 1] & 0xff;
	}
	private static byte[] shortToBytes( short s ) {
		// Returns the high byte first, then the low byte.
		return new byte[] {
			(byte) ( ( s & 0xff00 ) >> 8 ),	
			(byte) ( s & 0xff ) };
	}	
	
	// converts a long to a byte array. Used to convert the fileposition
	private static void longToByteArray(long value, byte[] array, int startFrom) {
		// Big-endian: i = 7 writes the most significant byte at startFrom, and i = 0 writes the
		// least significant byte at startFrom + 7.
		for (int i = 7; i >= 0; i--) {
		    array[startFrom + 7 - i] = (byte)(value >> 8 * i);
		}
	}
	

	// converts a long to a byte array. Used to convert the fileposition
	public static byte[] longToByteArray(long value) {
		// Wraps the three-argument form in a new 8-byte array starting at index 0.
		final byte[] array = new byte[8];
		longToByteArray(value, array, 0);	    
	    return array;
	}	
	
	// converts a long to a byte array. Used to convert the fileposition
	public static void longToBytes(long l, byte[] array, int offset) {
		// Fills from the last slot backward, taking the low byte each time, which gives the same
		// big-endian layout as longToByteArray. For 84, array[offset + 7] becomes 0x54 and the
		// other seven bytes become 0.
		for (int i = 7; i >= 0; i--) {
			array[offset + i] = (byte) (l & 0xFF);
			l >>= 8;
		}
	}
	
	private static long bytesToLong(byte[] bytes, int offset) {
	long result = 0;
	// Reads 8 bytes from offset, most significant first, which reverses longToBytes. An index
	// value's position is read with offset 2.
	for (int i = offset; i < Long.BYTES + offset; i++) {
	    result <<= Byte.SIZE;
	    result |= (bytes[i] & 0xFF);
	}
	return result;
    }
	
	// converts a short to a byte array.
	private static void shortToByteArray(short value, byte[] array, int startFrom) {
		// Writes the high byte at startFrom and the low byte at startFrom + 1, so 80 becomes 0x00
		// 0x50.
		for (int i = 1; i >= 0; i--) {
		    array[startFrom + 1 - i] = (byte)(value >> 8 * i);
		}
	}

	private static byte[] shortToByteArray(short value) {
		// Wraps the three-argument form in a new 2-byte array.
		final byte[] array = new byte[2];
		shortToByteArray(value, array, 0);	    
	    return array;
	}		
}
