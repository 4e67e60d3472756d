/*
 * Builds RocksDB key stores from a record file, picking a variable-length or fixed-length build
 * from the command line. The two index builds first save the file's layout (format, organization,
 * protocol, key position and, for fixed records, length) through a DCB. They then scan the file
 * record by record and map each record's key to a 10-byte entry: two length bytes plus an 8-byte
 * big-endian file position. createIndexData instead maps each key to the record bytes themselves.
 * A store directory that already exists is opened and not rebuilt, and a build that fails midway
 * is removed through destroyIndex.
 */
package com.welbenex.ecs.xio;

import com.welbenex.ecs.isamsql.DCB;
import com.welbenex.ecs.isamsql.DCBFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.LocalTime;
import java.util.Arrays;

import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;

public class ROXIndexUtils {

	/**
	 * Arguments are the file path, key offset, key length and an optional record length; a
	 * non-numeric value throws NumberFormatException from parseInt before any work starts.
	 */
	public static void main(String[] args) {
		if (args.length < 3) {
			System.err.println("Invalid arguments received");
			printUsage();
			return;
		}
		System.out.println("Index creation initiated: " + LocalTime.now());
		
		String infile = args[0];
		int keyOffset = Integer.parseInt(args[1]);
		int keyLength = Integer.parseInt(args[2]);
		int recLength = 0;
		
		if (args.length > 3) {
			recLength = Integer.parseInt(args[3]);
		}
		try {
			// A record length of zero or below, or none at all, selects the variable-length build.
			// For example "data.bin 0 8 80" builds a fixed index of 80-byte records, while
			// "data.bin 0 8" reads RDW-prefixed records.
			if (recLength > 0) {
				createIndexObjects(infile, keyOffset, keyLength, recLength);
			} else {
				createIndexObjects(infile, keyOffset, keyLength);
			}
		} catch (FileNotFoundException e) {
			// Only a missing input is caught here; the RuntimeException from a failed build
			// propagates, so the completion time is not printed.
			e.printStackTrace();
			return;
		}
		
		System.out.println("Index creation complete : " + LocalTime.now());
	}
	 
	public static void createIndexObjects(final String inputFile, final int keyOffset, final int keyLength) throws FileNotFoundException {
		
		// The native RocksDB library must be loaded before Options or RocksDB objects are created.
		RocksDB.loadLibrary();
		File f = new File(inputFile);
		if (f.exists() && !f.isDirectory()) {
			final String baseFileName = f.getName();
			final String basePathName = f.getParent();
			
			DCB dcb = DCBFactory.getInstance(baseFileName, basePathName, true);
			String proto = "ROX";
			
			dcb.setRecordFormat(DCB.RecordFormat.VB);
			dcb.setOrganization(DCB.Organization.PS);
			try {
				// A rejected protocol is only printed; the DCB is still saved and the index still
				// built.
				dcb.setProtocol(proto);
			} catch (DCB.InvalidDCBException e1) {
				e1.printStackTrace();
			}
			dcb.setKeyOffset(new Integer[] {keyOffset});
			dcb.setKeyLength(new Integer[] {keyLength});
			// The DCB is saved before the store is checked, so it is written even when an existing
			// store makes the build return early or the scan fails.
			dcb.saveDCB();

			// For input /data/CUST the store directory is /data/CUST_rocksDBStore.
			final String indexFileName = basePathName + File.separatorChar + baseFileName + "_" + "rocksDBStore";
			final Options options = new Options();
			options.setCreateIfMissing(true);
			
			// An existing store directory is taken as already built: it is opened and the method
			// returns without scanning the file.
			if (new File(indexFileName).exists()) {
				try {
					RocksDB.open(options, indexFileName);
				} catch (RocksDBException e) {
					e.printStackTrace();
					return;
				}
				return;
			}
			
			final RocksDB rocksDBStore;
			// fpos counts every byte read, RDWs included, so at each record it is the offset of
			// that record's RDW.
			long fpos = 0;
			try {
				rocksDBStore = RocksDB.open(options, indexFileName);
			} catch (RocksDBException e) {
				e.printStackTrace();
				return;
			}
			
			try (final BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(inputFile))) {
				int bytesRead = 0;
				boolean hasBytesToRead = true;
				
				while (hasBytesToRead) {
					// read rdw; it gives the record length and goes into the index entry
					byte[] rdwBytes = new byte[4];
					final byte[] recBytes;
					// A return of -1 at end of file ends the scan.
					bytesRead = inputStream.read(rdwBytes);
					if (bytesRead <= 0) {
						break;
					}					
					// The first two RDW bytes hold the record length, big-endian, including the
					// 4-byte RDW itself; the last two are not read. Bytes 00 54 give 84, so 80
					// body bytes follow.
					final short rdw = getShort(rdwBytes, 0);
					if (rdw - 4 <= 0) {
						System.err.println("rdw minus 4 <= 0. rdw: " + rdw);
					}
					// A length of exactly 4 is an empty record: its RDW is stepped over and no
					// entry is written.
					if (rdw == 4) {
						fpos += rdw;
						continue;
					}
					
					recBytes = new byte[rdw - 4];
					bytesRead = inputStream.read(recBytes);
					if (bytesRead <= 0) {
						break;
					}
					
					// Arrays.copyOfRange pads with zero bytes if the key runs past the record's
					// end, and throws if keyOffset is beyond the record length.
					final byte[] keyBytes = Arrays.copyOfRange(recBytes, keyOffset, keyOffset + keyLength);
					// - Update index entry: two rdw bytes followed by the file position
					final byte[] fposBytes = new byte[10];
					
					// A record of length 84 at offset 168 gets the entry 00 54 00 00 00 00 00 00
					// 00 A8.
					fposBytes[0] = rdwBytes[0];
					fposBytes[1] = rdwBytes[1];
					longToBytes(fpos, fposBytes, 2);
					// A repeated key overwrites the earlier entry, so the last record with that
					// key wins.
					rocksDBStore.put(keyBytes, fposBytes);
					
					fpos += rdw;
				} // while getting records from file
				
			} catch (IOException | RocksDBException e) {
				throw destroyIndex(rocksDBStore, indexFileName, options, e);
			}

			rocksDBStore.close();
		} else {
			throw new FileNotFoundException( inputFile  + "not found or is a directory");
		}
	}
	
	public static void createIndexObjects(final String inputFile, final int keyOffset, final int keyLength, final int recLength) throws FileNotFoundException {
		
		RocksDB.loadLibrary();
		File f = new File(inputFile);
		if (f.exists() && !f.isDirectory()) {
			final String baseFileName = f.getName();
			final String basePathName = f.getParent();
			
			DCB dcb = DCBFactory.getInstance(baseFileName, basePathName, true);
			String proto = "ROX";
			
			dcb.setRecordFormat(DCB.RecordFormat.FB);
			dcb.setOrganization(DCB.Organization.PS);
			try {
				dcb.setProtocol(proto);
			} catch (DCB.InvalidDCBException e1) {
				e1.printStackTrace();
			}
			dcb.setKeyOffset(new Integer[] {keyOffset});
			dcb.setKeyLength(new Integer[] {keyLength});
			dcb.setLrecl(recLength);
			dcb.saveDCB();

			// A different suffix than the variable build keeps fixed and variable stores of the
			// same file in separate directories.
			final String indexFileName = basePathName + File.separatorChar + baseFileName + "_" + "rocksDBStoreFixed";
			final Options options = new Options();
			options.setCreateIfMissing(true);
			
			if (new File(indexFileName).exists()) {
				try {
					RocksDB.open(options, indexFileName);
				} catch (RocksDBException e) {
					e.printStackTrace();
					return;
				}
				return;
			}
			
			final RocksDB rocksDBStore;
			long fpos = 0;
			try {
				rocksDBStore = RocksDB.open(options, indexFileName);
			} catch (RocksDBException e) {
				e.printStackTrace();
				return;
			}
			
			try (final BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(inputFile))) {
				int bytesRead = 0;
				boolean hasBytesToRead = true;
				final byte[] rdwBytes;
				// recLength must fit in a short, at most 32767, since the cast keeps only its low
				// 16 bits.
				final short rdw = (short)recLength;
				
				// One buffer is reused for every record; this works because each key is copied out
				// before the next read overwrites it.
				final byte[] recBytes = new byte[rdw]; // read len specified in input
				rdwBytes = new byte[2]; 				// freeze rdw
				// Fixed records carry no RDW, so a two-byte length is built once from recLength to
				// give entries the same layout as the variable build; 80 becomes 00 50.
				shortToByteArray(rdw, rdwBytes, 0);

				while (hasBytesToRead) {
					bytesRead = inputStream.read(recBytes);
					if (bytesRead <= 0) {
						break;
					}
					final byte[] keyBytes = Arrays.copyOfRange(recBytes, keyOffset, keyOffset + keyLength);
					final byte[] fposBytes = new byte[10];
					
					// index entry: two rdw bytes followed by the file position
					fposBytes[0] = rdwBytes[0];
					fposBytes[1] = rdwBytes[1];
					longToBytes(fpos, fposBytes, 2);
					rocksDBStore.put(keyBytes, fposBytes);
					// With no RDWs, record n starts at n times recLength; the third 80-byte record
					// (n = 2) is at 160.
					fpos += rdw;
				} // while getting records from file
				
			} catch (IOException | RocksDBException e) {
				throw destroyIndex(rocksDBStore, indexFileName, options, e);
			}

			rocksDBStore.close();
		} else {
			throw new FileNotFoundException( inputFile  + "not found or is a directory");
		}
	}
	
	
	/**
	 * Unlike the index builds, no DCB is saved and each key maps to the record body without its
	 * RDW, in a store directory with its own suffix.
	 */
	public static void createIndexData(final String inputFile, final int keyOffset, final int keyLength) throws FileNotFoundException {
		
		RocksDB.loadLibrary();
		File f = new File(inputFile);
		if (f.exists() && !f.isDirectory()) {
			final String baseFileName = f.getName();
			final String basePathName = f.getParent();
			final String indexFileName = basePathName + File.separatorChar + baseFileName + "_" + "levelDBDataStore";
			final Options options = new Options();
			options.setCreateIfMissing(true);
			
			if (new File(indexFileName).exists()) {
				try {
					RocksDB.open(options, indexFileName);
				} catch (RocksDBException e) {
					e.printStackTrace();
					return;
				}
				return;
			}
			
			final RocksDB rocksDBStore;
			
			try {
				rocksDBStore = RocksDB.open(options, indexFileName);
			} catch (RocksDBException e) {
				e.printStackTrace();
				return;
			}
			
			try (final BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(inputFile))) {
				int bytesRead = 0;
				boolean hasBytesToRead = true;
				
				while (hasBytesToRead) {
					// read rdw; it gives the record length

					byte[] rdwBytes = new byte[4];
					final byte[] recBytes;
					bytesRead = inputStream.read(rdwBytes);
					if (bytesRead <= 0) {
						break;
					}					
					final short rdw = getShort(rdwBytes, 0);
					if (rdw - 4 <= 0) {
						System.err.println("rdw minus 4 <= 0. rdw: " + rdw);
					}
					// No file position is tracked here, so an empty record is simply skipped.
					if (rdw == 4) {
						continue;
					}
					recBytes = new byte[rdw - 4];
					bytesRead = inputStream.read(recBytes);
					if (bytesRead <= 0) {
						break;
					}					final byte[] keyBytes = Arrays.copyOfRange(recBytes, keyOffset, keyOffset + keyLength);
					
					rocksDBStore.put(keyBytes,  recBytes);
				} // while getting records from file
				
			} catch (IOException | RocksDBException e) {
				throw destroyIndex(rocksDBStore, indexFileName, options, e);
			}

			rocksDBStore.close();
		} else {
			throw new FileNotFoundException( inputFile  + "not found or is a directory");
		}
	}
	/** Closes a store whose build failed, removes its partial files and gives the error to throw. */
	static RuntimeException destroyIndex(RocksDB rocksDBStore, String indexFileName, Options options, Exception e) {
		e.printStackTrace();
		rocksDBStore.close();
		try {
			// Destroying runs after close so that the store's files are released; a failure to
			// destroy is only printed and the wrapped error is still returned.
			RocksDB.destroyDB(indexFileName, options);
		} catch (RocksDBException ex) {
			ex.printStackTrace();
		}
		// Returning rather than throwing lets callers write throw destroyIndex(...), which ends
		// the catch block for the compiler.
		return new RuntimeException(e);
	}

	private static void printUsage() {

		System.err.println();
		System.err.println("******************************************************************************************************************");
		System.err.println("*****************************                 ROXIndexUtils usage                 ********************************");
		System.err.println("******************************************************************************************************************");
		System.err.println();
		System.err.println("******************************************************************************************************************");
		System.err.println("*****************************                 Variable length files               ********************************");
		System.err.println("******************************************************************************************************************");
		System.err.println();
		System.err.println("java -cp ecobol.jar[;|:]rocksdbjni.jar com.welbenex.ecs.xio.ROXIndexUtils inputfile, keyOffset, keyLength");
		System.err.println();
		System.err.println("inputfile is String representation of full path and file name");
		System.err.println("keyOffset is int");
		System.err.println("keyLength is int");
		System.err.println();
		System.err.println("******************************************************************************************************************");
		System.err.println("*****************************                 Fixed length files                  ********************************");
		System.err.println("******************************************************************************************************************");
		System.err.println();
		System.err.println("java -cp ecobol.jar[;|:]rocksdbjni.jar com.welbenex.ecs.xio.ROXIndexUtils inputfile, keyOffset, keyLength, recLength");
		System.err.println();
		System.err.println("inputfile is String representation of full path and file name");
		System.err.println("keyOffset is int");
		System.err.println("keyLength is int");
		System.err.println("recLength is int");
	}
	private static short getShort(byte[] arr, int off) {
		// Masking each byte with 0xff stops sign extension; 01 F4 gives 500. Lengths above 32767
		// come back negative once cast to short.
		return (short) ((arr[off] << 8) & 0xff00 | (arr[off + 1]) & 0xff);
	}
	private static int getInt(byte[] arr, int off) {
		// Same big-endian read as getShort, but the int result stays in 0 to 65535.
		return (arr[off] << 8) & 0xff00 | (arr[off + 1]) & 0xff;
	}
	
	/**
	 * The high byte comes first, matching getShort; 500 gives 01 F4.
	 */
	private static byte[] shortToBytes(short s) {
		return new byte[] {
				(byte) ((s & 0xFF00) >> 8),
				(byte) (s & 0xFF)
		};
	}
	private static void longToByteArray(long value, byte[] array, int startFrom) {
	    // Big-endian: the top byte (value shifted by 56) goes to startFrom and the lowest byte to
	    // startFrom + 7.
	    for (int i = 7; i >= 0; i--) {
	        array[startFrom + 7 - i] = (byte) (value >> (i * 8));
	    }
	}
	public static byte[] longToByteArray(long value) {
	    byte[] array  = new byte[8];
	    longToByteArray(value, array, 0);
	    return array;
	}
	public static void longToBytes(long l, byte[] array, int offset) {
	    // Fills the eight bytes from the last one back, shifting right by 8 each time; the layout
	    // is the same big-endian one as longToByteArray, so 168 ends in A8 at offset + 7.
	    for (int i = 7; i >= 0; i--) {
	        array[offset+i] = (byte)(l & 0xFF);
	        l >>= 8;
	    }
	}
	private static long bytesToLong(byte[] bytes, int offset) {
	    long result = 0;
	    // Reverses longToBytes by shifting the eight bytes from offset in, highest first; bytes 2
	    // to 9 of an index entry give back the file position.
	    for (int i = offset; i < 8+offset; i++) {
	        result <<= Byte.SIZE;
	        result |= (bytes[i] & 0xFF);
	    }
	    return result;
	}
	private static void shortToByteArray(short value, byte[] array, int startFrom) {
	    // Writes the high byte at startFrom and the low byte after it, so 80 becomes 00 50.
	    for (int i = 1; i >= 0; i--) {
	        array[startFrom + 1 - i] = (byte) (value >> (i * 8));
	    }
	}
	private static byte[] shortToByteArray(short value) {
	    byte[] array  = new byte[2];
	    shortToByteArray(value, array, 0);
	    return array;
	}
}
