package com.welbenex.ecs.exec;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This factory offers a mechanism for allocating java.io.RandomAccessFiles 
 * with or without buffered stream IO.  The buffered variant is provided by 
 * {@link NIORandomAccessFile}.
 * 
 * An appropriate java.io.RandomAccessFile (usually buffered){@link NIORandomAccessFile} 
 * is returned.
 * 
 * Example use:
 * RandomAccessFile raf = RandomAccessFileFactory.getInstance(Params);
 * int b = raf.read();
 * 
 *
 */
public class RandomAccessFileFactory {
	
	// Size to ensure buffer size is a multiple of
	private static final int MULTIPLE = 1024;  
	
	// DDNAME to Buffer Size Hash
	private static final Hashtable<String, Integer> bufHashTable = new Hashtable<String, Integer>();
	
	//Load the buffer table on start
	static {
		loadBufferTable();
	}
	
	/**
	 * Loads the buffer hash from the global runtime properties.
	 */
	private static void loadBufferTable() {
		
		// Get the buffer size, valid values are:
		//
		// BYDDNAME
		// <Integer value>[b|B|k|K|m|M|g|G]
		// <Integer value>, the option [b|B] which means bytes is implied so passing an integer assumes bytes
		// <Integer value>k / K: [Integer value] * 1024 bytes
		// <Integer value>m / M: about [Integer value] * 1048576 bytes
		// <Integer value>g / G: about [Integer value] * 1073741824 bytes
		// if BYDDNAME is given, then each IO-BUFFER-SIZE-<ddname> property sets the
		// buffer size for the file that the <ddname> property names
		//
		String prop = RuntimeEnvironment.getGlobalParameter("IO-BUFFER-SIZE");
		
		if ("BYDDNAME".equalsIgnoreCase(prop)) {
			Hashtable<String,String> props = RuntimeEnvironment.getGlobalRuntimeEnvironment().getProperties();
			
			for (String s : props.keySet()) {
				if (s.startsWith("IO-BUFFER-SIZE-")) {
					// replaceAll treats the prefix as a regex; it has no special characters, so
					// this just strips it.
					String ddname = s.replaceAll("IO-BUFFER-SIZE-", "");
					// Parsed before the null check, so a ddname with no file assignment is parsed
					// and then dropped.
					int v = getBufSize(props.get(s));
					String fileSpec = props.get(ddname);
					if (fileSpec == null) {
						continue;  // no file assigned to this ddname
					}
					// Keys are stored without a leading "name:" prefix so they can match the
					// absolute path passed to getInstance.
					String k = fileSpec.replaceFirst("^[A-Za-z0-9]+\\:", "");  // remove the prefix notation
					bufHashTable.put(k, v);
				}
			}

		} else {
			int size = getBufSize(prop);
			// With a single global setting every file uses this size; a missing or unparseable
			// property stores -1, meaning plain unbuffered files.
			bufHashTable.put("ALL", size);
		}
				
	}
	
		/**
		 * Given the buf size string, we will crack and determine the requested by B/K/M/G
		 * Then we will figure out the value needed and return it.  A value less than or equal 
		 * to 0 will be returned representing no buffers, using non-buffered IO...
		 * 
		 * @param prop the buffer size setting
		 * @return the buffer size in bytes, 0 or -1
		 */
		private static int getBufSize(String prop) {
			int size = -1;
			try {
				if (prop != null) {
					String patternString = "([0-9]+)([bkmgBKMG]?)";
					Pattern pattern = Pattern.compile(patternString);
					Matcher matcher = pattern.matcher(prop);
					String alloc = "";
					String type = "";
					// find() takes the first digit run anywhere in the string, so "x12k" gives
					// 12K; with no digits alloc stays empty and parseInt falls through to the -1
					// result.
					if (matcher.find()) {
						alloc = matcher.group(1);
						type = matcher.group(2);
					}
					
					int number = -1;
					if (type.length() <= 0) {
						number = Integer.parseInt(alloc);
					} else if (type.equalsIgnoreCase("B")) {
						number = Integer.parseInt(alloc);
					} else if (type.equalsIgnoreCase("K")) {
						int reqNum = Integer.parseInt(alloc);
						number = reqNum * 1024;
					} else if (type.equalsIgnoreCase("M")) {
						int reqNum = Integer.parseInt(alloc);
						// Cast before multiplying so the product is computed in long; the -1 keeps
						// 2048M at exactly Integer.MAX_VALUE (2048 * 1048576 - 1) rather than one
						// past it.
						long result = (long) reqNum * 1048576l - 1;
						if (result > Integer.MAX_VALUE)
							number = Integer.MAX_VALUE;  // 2GB
						else
							number = (int)result; // Less than 2GB
					} else if (type.equalsIgnoreCase("G")) {
						int reqNum = Integer.parseInt(alloc);
						// Same long arithmetic as the M case: 1G gives 1073741823, and 2G or more
						// clamps to Integer.MAX_VALUE.
						long result = (long) reqNum * 1073741824l - 1;
						if (result > Integer.MAX_VALUE)
							number = Integer.MAX_VALUE;  // 2GB
						else
							number = (int)result; // Less than 2GB
					} else {
						number = 0;
					}
				
					// Checked first so a clamped size is used as is, since rounding it up to a
					// multiple of 1024 would overflow int.
					if (number == Integer.MAX_VALUE) {
						size = number;  // Just go with it...
					} else if (number == 0) {
						size = 0;  // Nothing to buffer... 
					} else if (number < 0) {
						size = -1; // Nothing to buffer... 
					} else {
						// Make sure this is a multiple of 1024 bytes.
						size = MULTIPLE;  // Make this our minimum buffer threshold
						if (number % MULTIPLE != 0) {
							// Rounds up to the next multiple of 1024, e.g. 1500 becomes 2048 and 1
							// becomes 1024.
							size = (number / MULTIPLE + 1) * MULTIPLE;
						} else {
							size = number; // We will just take what we are given...
						}
					}
				} else {  // null value passed so outta here
					size = -1;
				}
			} catch (NumberFormatException nfe) {
				// Digit runs too large for int land here as well, so an oversized value disables
				// buffering instead of failing class loading.
				size = -1;
			}
			return size;
			
		}
		
		/**
		 * Allocates a java.io.RandomAccessFile with or without streaming BUFFERS.
		 * 
		 * @param filename
		 * @param mode
		 * @return
		 * @throws IOException
		 */
		public static RandomAccessFile getInstance(String filename, String mode, int bufsize, String bufType) throws IOException {
			// 0 selects the buffered class with its own default size, and a negative size selects
			// a plain RandomAccessFile.
			if (bufsize == 0)
				return new NIORandomAccessFile(filename, mode);
			if (bufsize < 0)
				return new RandomAccessFile(filename, mode);
			return new NIORandomAccessFile(filename, mode, bufsize, bufType);
		}
		
		/**
		 * Allocates a java.io.RandomAccessFile with or without streaming BUFFERS.
		 * 
		 * @param file
		 * @param mode
		 * @return
		 * @throws IOException
		 */
		public static RandomAccessFile getInstance(File file, String mode, int bufsize, String bufType) throws IOException {
			if (bufsize == 0)
				return new NIORandomAccessFile(file, mode);
			if (bufsize < 0)
				return new RandomAccessFile(file, mode);
			return new NIORandomAccessFile(file, mode, bufsize, bufType);
		}

		/**
		 * Returns a RandomAccessFile using the buffering specified by the 
		 * global property.
		 * 
		 * @param file
		 * @param mode
		 * @return
		 * @throws IOException
		 */
		public static RandomAccessFile getInstance(File file, String mode) throws IOException {
			String filename = file.getAbsolutePath();
			String bufType = null;
			int bufSize = -1;
			
			// "ALL" takes precedence; otherwise the lookup uses the absolute path, so only files
			// whose spec matches that path exactly get a ddname buffer.
			if (bufHashTable.containsKey("ALL")) {
				bufType = "ALL";
				bufSize = bufHashTable.getOrDefault("ALL", -1);
			} else {
				bufType = "DDNAME";
				// Files with no ddname entry get -1, meaning unbuffered.
				bufSize = bufHashTable.getOrDefault(filename, -1);
			}
			
			return RandomAccessFileFactory.getInstance(file, mode, bufSize, bufType);
		}
		
		/**
		 * Returns a RandomAccessFile using the buffering specified by the 
		 * global property.
		 * 
		 * @param filename
		 * @param mode
		 * @return
		 * @throws IOException
		 */
		public static RandomAccessFile getInstance(String filename, String mode) throws IOException {
		
			int bufSize = -1;
			String bufType = null;
			if (bufHashTable.containsKey("ALL")) {
				bufType = "ALL";
				bufSize = bufHashTable.getOrDefault("ALL", -1);
			} else {
				bufType = "DDNAME";
				// The name is looked up as given, not made absolute, unlike the File overload.
				bufSize = bufHashTable.getOrDefault(filename, -1);
			}
			
			return RandomAccessFileFactory.getInstance(filename, mode, bufSize, bufType);
		}
		
}
