package com.welbenex.etp.presentation.controller.bms.file;

import com.welbenex.etp.presentation.api.io.PresentationFile;
import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfoProducer;
import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.api.model.PartitionSetInfo;
import com.welbenex.etp.presentation.api.model.PartitionSetInfoProducer;
import com.welbenex.etp.presentation.api.model.PropertyElementNode;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Represents a bms file.
 */
public class BMSFile implements PresentationFile {

  /**
   * The label on a line with no name ends at column 9 here, so indexes 0 to 8 are kept as the name
   * and everything after is the operation and operands.
   */
  private static final int NAME_MAX_SIZE1 = 8;
  /**
   * Second split point for a line with no name, at index 29, tried as well as the 8-column split
   * so that a DFH or TITLE operation is found in either layout.
   */
  private static final int NAME_MAX_SIZE2 = 29;
  /**
   * Index of column 16. On continuation lines only columns 16 to 71 carry text; columns 1 to 15
   * are dropped.
   */
  private static final int CONTINUE_COLUMN = 15;
  /**
   * Index of column 72. A non-blank character here marks that the statement continues on the next
   * line, and it is never copied into the statement text.
   */
  private static final int LAST_COLUMN = 71;

  // Charset used to read bms files, taken from the BMSCharset runtime parameter
  private static Charset bmsFileCharset = null;

  private String filename;

  /**
   * Maps the name of each map set to the data for that map
   * set.
   */
  private HashMap<String, BMSMapSet> mapSets;
  
  private HashMap<String, BMSPartitionSet> partitionSets;
  
  private boolean isTrace;
  
  private PrintWriter tracePrintWriter;
	
  /**
   * Creates a BMSFile which will search for the specified file name.
   * This is the same as calling BMSFile( filename, false).
   */
  public BMSFile( String filename) throws IOException {
    this( filename, false, null);
  }

  /**
   * Creates a BMSFile and optionally tracing.  Parameter trace should be
   * true to enable massive tracing.  Trace output will be sent to STDERR.
   * This is the same as calling BMSFile( filename, trace, null).
   */
  public BMSFile( String filename, boolean trace) throws IOException {
    this( filename, trace, null);
  }

  /**
   * Creates a BMSFile and optionally tracing.  Parameter trace should be
   * true to enable massive tracing.  The tracePrintWriter paramter should
   * be used to determine where tracing output will be directed (e.g. to
   * a disk file, the console or to a given stream).  If trace is true
   * and tracePrintWriter is null, tracing output goes to STDERR.
   */

  public BMSFile(String _filename, boolean _trace, PrintWriter _tracePrintWriter)
      throws IOException {
    // The name is kept as given, so later lookups such as getFormSetBundleInfo and
    // getPartitionSetInfo use the caller's spelling, not any case-adjusted name found on the
    // classpath.
    filename = _filename;
    isTrace = _trace;
    tracePrintWriter = _tracePrintWriter;
    // Tracing with no writer given falls back to standard error, so trace() can always use
    // tracePrintWriter while isTrace is true.
    if (isTrace && tracePrintWriter == null) {
      tracePrintWriter = new PrintWriter(System.err);
    }

    // Obtain a buffered reader for the file.
    BufferedReader reader = getBufferedReader(_filename);
    if (reader == null) {
      throw new IOException("BMS file '" + _filename + "' not found");
    } else if (isTrace) {
      trace("Found file, now getting contents...");
    }
    // Get macro entries from file reader.
    try {
      // Fills mapSets and partitionSets. If no macros are read they stay null, and the getters
      // then report zero sets or return null.
      readMapAndPartitionSets(reader, _filename);
    } finally {
      if (isTrace) {
        trace("Done.");
      }
      // The reader is closed even when parsing throws, so a malformed file never leaves its stream
      // open.
      reader.close();
    }
  }

  /**
   * Internal trace method, just dumps the exception info to this
   * object's print writer.
   */
  private final void trace( Exception e) {
    trace("An exception occurred, e=");
    e.printStackTrace(tracePrintWriter);
  }

  /**
   * Internal trace method, just dumps the string to this
   * object's print writer.
   */
  private final void trace(String data) {
    tracePrintWriter.println("BMSFile: " + data);
  }

  /**
   * Obtains a buffered reader for the given file name.  Null is returned
   * if the file cannot be found.
   * 
   * @param name
   *            The name of the file to locate.
   * @return The buffered reader where the data of the file can be fetched.
   */

  private BufferedReader getBufferedReader( String name) {
    if ( isTrace ) {
      trace("Called getBufferedReader(" + name + ")");
    }
    if ( name == null ) {
      return null;
    }
    try {
    	if ( isTrace ) {
    		trace("Searching for filename as regular file...");
    	}
      // A plain file path is tried first. When it fails, the search moves on to classpath
      // resources under case-adjusted names.
      return new BufferedReader(new InputStreamReader(new FileInputStream(name), getCharset()));
    } catch (Exception e) {
      // A name without ".bms" anywhere in it is uppercased and given the extension, so "menu"
      // becomes "MENU.bms". A name that already holds ".bms" keeps its case here.
      name = name.trim();
      int extensionIndex = name.toLowerCase().indexOf(".bms");
      if (extensionIndex < 0) {
        name = name.toUpperCase() + ".bms";
        if ( isTrace ) {
          trace("filename is now: '" + name + "'");
        }
      }
      try {
    	  if ( isTrace ) {
    	      trace("Searching for filename in possible mixed case...");
    	  }
        // getResourceAsStream returns null when nothing is found, and building the reader on null
        // then throws. That exception is what moves the search on to the next case variant and
        // class loader.
        return new BufferedReader(new InputStreamReader(getClass().getClassLoader().getResourceAsStream(name), getCharset()));
      } catch (Exception ex) {
    	  try {
    		  if ( isTrace ) {
    	          trace("Searching for filename in all lowercase...");
    	      }
    		  // Same name in all lowercase, for example "menu.bms", through this class's loader.
    		  return new BufferedReader(new InputStreamReader(getClass().getClassLoader().getResourceAsStream(name.toLowerCase()), getCharset()));
    	  } catch (Exception first) {
    		  try {
    			  if ( isTrace ) {
    		          trace("Searching for filename in all uppercase...");
    		      }
    			  // Same name in all uppercase, for example "MENU.BMS", through this class's
    			  // loader.
    			  InputStream is = getClass().getClassLoader().getResourceAsStream(name.toUpperCase());
    			  return new BufferedReader(new InputStreamReader(is, getCharset()));
    		  } catch (Exception second) {
    			  try {
    				  if ( isTrace ) {
    			          trace("Searching context classloader for filename in possible mixed case...");
    			      }
    				  // The three case variants are tried again through the thread's context class
    				  // loader, which can see resources that this class's loader cannot.
    				  return new BufferedReader(new InputStreamReader(Thread.currentThread().getContextClassLoader().getResourceAsStream(name), getCharset()));
    			  } catch (Exception third) {
    				  try {
    					  if ( isTrace ) {
    				          trace("Searching context classloader for filename in all lowercase...");
    				      }
    					  return new BufferedReader(new InputStreamReader(Thread
    								.currentThread().getContextClassLoader()
    								.getResourceAsStream(name.toLowerCase()), getCharset()));
    				  } catch (Exception fourth) {
    					  try {
    						  if ( isTrace ) {
    					          trace("Searching context classloader for filename in all uppercase...");
    					      }
    						  InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(name.toUpperCase());
    						  return new BufferedReader(new InputStreamReader(is, getCharset()));
    					  } catch (Exception fifth) {
    						  if ( isTrace ) {
    							  trace("Could not find file, is it in the classpath?");
    						  }
    						  // Every attempt failed. The constructor turns this null into an
    						  // IOException.
    						  return null;
    					  }
    				  }
    			  }
    		  }
    	  }
      }
    }
  }
  
  /**
   * The charset is held in a static field, so the first BMSFile read sets it for every later
   * instance in the same class loader.
   */
  private synchronized Charset getCharset() {
	  if (bmsFileCharset == null) {
		  try {
	    		bmsFileCharset = getBMSCharsetEnvVariable();
	    	}
	    	catch (IllegalArgumentException ex) {
	    		// An unknown or malformed charset name does not stop loading. The stack trace goes
	    		// to standard error and reading carries on in UTF-8.
	    		ex.printStackTrace();
	    		
	    		if( isTrace) {
	      		trace("BMSCharset property not a valid charset name defaulting to UTF-8.");
	      	}
	    		// quietly default
	    		 bmsFileCharset = StandardCharsets.UTF_8;
	    	}
	  }
	  return bmsFileCharset;
  }
  
  /**
   * The runtime parameter is read by reflection, so this class can load even when the runtime
   * class is not on the classpath. Any reflective failure leaves the value null, which gives
   * UTF-8.
   */
  public static Charset getBMSCharsetEnvVariable() throws IllegalArgumentException {
	  String bmsCharset = null;
	  try {
		Class<?> clazz = Class.forName("com.welbenex.ecs.exec.RuntimeEnvironment");
		Method m = clazz.getMethod("getGlobalParameter", String.class);
		bmsCharset = (String) m.invoke(null, "BMSCharset");
	  } catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException |
			  	InvocationTargetException | NoSuchMethodException | SecurityException e) {
		}
	  
	  if (bmsCharset != null) {
		  // Charset.forName throws IllegalArgumentException, or a subclass of it, for an illegal
		  // or unsupported name. getCharset catches it.
		  return Charset.forName(bmsCharset);
	  } else {
		  return StandardCharsets.UTF_8;
	  }
  }

  /**
   * Obtains a set of macro entries from a buffered reader.
   * 
   * @param reader
   *            The reader where the macro entries can be read.
   * @return A list of macro objects, or null if none were read.
   */

  private ArrayList<BMSMacro> getMacroEntries(BufferedReader reader)
      throws IOException {
    // Joins physical lines into one text per macro statement and parses each one. Reading stops at
    // the first macro that reports isFinal(), and that macro is not added to the list.
    ArrayList<BMSMacro> list = new ArrayList<BMSMacro>();
    BMSMacro newMacro;

    String line = null;
    long fileLineNumber = 0;
    // Counts the physical lines of the statement being built. A value of 1 means the next line
    // starts a new statement.
    int macroLine = 1; // Starts at 1
    int len, index;
    String currentMacro = "";
    String firstString1, firstString2, secondString1, secondString2;

    // Tracks whether the statement being built is inside a quoted string at the end of a continued
    // line. It decides whether spaces on joined lines are kept.
    boolean inQuote = false;
    boolean wasInQuote;

    while(true) {
      line = reader.readLine();

      /*
       * Reader is at end of file, break out of this loop.
       */
      if ( line == null ) {
        if ( isTrace ) {
          trace("End of file");
        }
        break;
      }
      fileLineNumber++;

      // Tabs are rejected because every rule here depends on exact column positions.
      if ( line.indexOf('\t') >= 0 ) {
        throw new IOException("Encountered tab characters in the bms file '"
            + filename + "' on line " + fileLineNumber
            + ", please remove all tab characters from the file.");
      }

      len = line.length();

      if ( isTrace ) {
        trace("line='" + line + "', len=" + len);
      }

      // Ignore empty lines
      if ( len == 0 ) {
        continue;
      }

      // If the length is greater than 72 and column 72 is not a space, the
      // macro continues on the next line.
      if ( len > LAST_COLUMN && line.charAt(LAST_COLUMN) != ' ' ) {
        if ( macroLine == 1 ) {
          line = line.substring(0, LAST_COLUMN); // Remove non-parsable
          // part of first
          // line
        } else {
          line = line.substring(CONTINUE_COLUMN, LAST_COLUMN); // Remove non-parsable
          // part of
          // following
          // lines (cols
          // 1-15)
        }
        if ( isTrace ) {
          trace("Line is now = '" + line + "', length=" + line.length()
              + ", inQuote? " + inQuote);
        }

        wasInQuote = inQuote;
        // Only the first quote found and the character after it are examined, so one toggle is
        // made per line at most. A doubled quote ('') is treated as an escaped quote rather than
        // as the end of the string.
        index = line.indexOf('\'');

        if ( index >= 0 ) {
          int nextIndex = -1;
          while(true) {
            index++;
            nextIndex = line.indexOf('\'', index);
            if ( nextIndex == index ) {
              index++;
              index = line.indexOf('\'', index); // Consecutive quote chars
              // found.
              if ( index >= 0 ) {
                continue;
              }
            } else {
              inQuote = !inQuote;
            }
            break;
          }
        }

        // Outside quotes, the joined text is split by newlines and padding is trimmed. Inside a
        // quote the line is added raw, so the spaces inside the literal survive.
        if ( (!wasInQuote) && (!inQuote) ) {
          if ( macroLine == 1 ) {
            // The first 30 characters keep their column layout, which holds the label and
            // operation fields, and only the operand part is trimmed. This needs the line to be at
            // least 30 characters long, which holds because it reached column 72.
            currentMacro += line.substring(0, 30) + line.substring(30).trim()
                + '\n';
          } else {
            currentMacro += line.trim() + '\n';
          }
        } else {
          currentMacro += line;
        }
        macroLine++;
        continue;
      }

      // A line longer than 71 columns with a blank at column 72 is cut to 72 characters. The blank
      // column is kept, but len is set to 71 so the checks below never reach it.
      if ( len > LAST_COLUMN ) {
        line = line.substring(0, 72);
        len = LAST_COLUMN;
      }

      if ( isTrace ) {
        trace("line is either less than or equal to 72 columns or has a space"
            + " at column 72");
      }

      // Ignore lines which start with a *
      if ( line.charAt(0) == '*' ) {
        if ( isTrace ) {
          trace("Line is a comment line, skipping...");
        }
        continue;
      }

      // Trim line
      String trimmedLine = line.trim();

      if ( trimmedLine.length() == 0 ) {
        continue;
      }

      // If macroLine is 1, this is the first thing we're parsing.
      if ( macroLine == 1 ) {
        // Get the end of the first token.
        index = line.indexOf(' ');
        // A line starting with a blank has no label. The loop below finds the first non-blank
        // column, which is where the operation begins.
        if ( index == 0 ) {
          for( ; index < len; index++ ) {
            if ( line.charAt(index) != ' ' ) {
              break;
            }
          }
          // If the operation starts after column 9, the first 9 characters are taken as the label
          // field. The text after them is checked as the operation.
          if ( index > NAME_MAX_SIZE1 ) {
            firstString1 = line.substring(0, NAME_MAX_SIZE1 + 1);
            secondString1 = line.substring(NAME_MAX_SIZE1 + 1).trim();
          } else {
            firstString1 = line.substring(0, index);
            secondString1 = line.substring(index).trim();
          }
          firstString2 = firstString1;
          secondString2 = secondString1;

          if ( len > NAME_MAX_SIZE2 ) {
            firstString2 = line.substring(0, NAME_MAX_SIZE2);
            secondString2 = line.substring(NAME_MAX_SIZE2).trim();
          }

          // Only unlabelled lines whose operation starts with DFH or TITLE, in upper or lower
          // case, are kept. Any other unlabelled line is skipped.
          if ( (inQuote) || secondString1.startsWith("DFH")
              || secondString1.startsWith("dfh")
              || secondString2.startsWith("DFH")
              || secondString2.startsWith("dfh")
              || secondString1.startsWith("TITLE")
              || secondString1.startsWith("title")
              || secondString2.startsWith("TITLE")
              || secondString2.startsWith("title") ) {
            // The 29-column split is stored when the line is long enough. Otherwise the split at
            // the first non-blank column is stored.
            currentMacro = firstString2 + secondString2;
          } else {
            if ( isTrace ) {
              trace("Line is unrecognized, skipping...");
            }
            currentMacro = "";
            continue;
          }
        } else {
          // A labelled line is kept whole, with leading and trailing blanks removed.
          currentMacro = trimmedLine;
        }
      } else {
        // If subsequent lines are less than or equal to CONTINUE_COLUMN columns, new line, continue,
        // as there is nothing to process here.
        if ( len <= CONTINUE_COLUMN ) {
          continue;
        }

        if ( inQuote ) {
            currentMacro += line.substring(CONTINUE_COLUMN);
          } else {
            currentMacro += line.substring(CONTINUE_COLUMN).trim();
          }
      }

      if ( isTrace ) {
        trace("Complete macro has been read, macro text=");
        trace(currentMacro);
      }

      // The statement is complete at this point, either as a single line or as the end of a
      // continued one. A null result stops the whole load with the file name and line number in
      // the error.
      newMacro = BMSMacro.createBMSMacro(currentMacro);
      if ( newMacro == null ) {
        if ( isTrace ) {
          trace("Could not parse bms macro.  Macro text='" + currentMacro
              + "'");
        }
        throw new IOException("Error parsing bms file '" + filename + "' line "
            + fileLineNumber + " (macro text = '" + currentMacro + "')");
      }
      if ( isTrace ) {
        trace("After parsing:");
        trace(newMacro.toString());
      }

      if ( newMacro.isFinal() ) {
        break;
      }

      list.add(newMacro);
      // Resets the state for the next statement, including the quote flag, so an unclosed quote in
      // one macro cannot carry into the next.
      macroLine = 1;
      currentMacro = "";
      inQuote = false;
    }

    // An empty result is returned as null, not as an empty list, and callers check for null.
    if ( list.size() == 0 ) {
      return null;
    }

    return list;
  }

  /**
   * Reads all of the map and partition set information from a buffered reader
   * and places it internally.
   * 
   * @param reader
   *            The reader where the data from the bms file can be read.
   */
  private boolean readMapAndPartitionSets(BufferedReader reader, String fileName)
      throws IOException {
    // Builds the sets in file order. Each map set, map or partition set opens a new container, and
    // the macros after it are added to the most recent one.
    ArrayList<BMSMacro> list = getMacroEntries(reader);

    HashMap<String, BMSMap> mapsInSet = null;
    HashMap<String, BMSPartition> partitionsInSet = null;
    BMSMacro curMacro;
    ArrayList<BMSField> fieldsInMap = null;
    
    if (list == null) {
      if ( isTrace ) {
        trace("No macro entries were obtained");
      }
      return false;
    }

    int size = list.size();
    BMSMacro[] bmsMacro = new BMSMacro[size];
    
    list.toArray(bmsMacro);

    mapSets = new HashMap<String, BMSMapSet>();
    
    partitionSets = new HashMap<String, BMSPartitionSet>();
 
    for ( int i = 0; i < size; i++) {
      curMacro = bmsMacro[i];

      // Process the macro --

      // Is the next a new map set?
      if ( curMacro.getMacroId() == 2 ) {
        mapsInSet = new HashMap<String, BMSMap>();
        mapSets.put(curMacro.getMacroName(), new BMSMapSet(curMacro, mapsInSet));
        if ( isTrace ) {
          trace("Added map set: '" + curMacro.getMacroName() + "'");
        }
        // The same map set is also stored under the file name, so lookups by file name find it.
        // Both entries share one map table, and getNumberOfBMSMapSets counts both.
        if( !fileName.equals(curMacro.getMacroName())) {
        	mapSets.put(fileName, new BMSMapSet(curMacro, mapsInSet));
        }

        // Is the next a new map?
      } else if ( curMacro.getMacroId() == 1 ) {
        // A map that comes before any map set stops the load with false, leaving any sets already
        // added in place.
        if ( mapsInSet == null ) {
          return false;
        }
        fieldsInMap = new ArrayList<BMSField>();
        mapsInSet.put(curMacro.getMacroName(), new BMSMap(curMacro, fieldsInMap));
        if ( isTrace ) {
          trace("Added map: '" + curMacro.getMacroName() + "'");
        }

        // It must be a new field then
      } else if ( curMacro.getMacroId() == 0 ) {
        fieldsInMap.add(new BMSField(curMacro));
        
       // Is the next a new partition set?
      } else if (  curMacro.getMacroId() == 4 ) {
    	  partitionsInSet = new HashMap<String, BMSPartition>();
    	  // The partition set is also stored under the file name, in the uppercase form that
    	  // getBMSPartitionSet looks up, so getPartitionSetInfo can find it.
    	  String fileKey = fileName.trim().toUpperCase();
    	  if( !fileKey.equals(curMacro.getMacroName())) {
    		  partitionSets.put(fileKey, new BMSPartitionSet(curMacro, partitionsInSet));
    	  }
    	  partitionSets.put(curMacro.getMacroName(), new BMSPartitionSet(curMacro, partitionsInSet));  
    	  
      // It must be a new partition  then
      } else if ( curMacro.getMacroId() == 3 ) {
    	  if ( partitionsInSet == null ) {
    		  return false;
    	  }
        // Partitions are keyed by name, so a repeated name replaces the earlier partition. The
        // same applies to maps and sets.
        partitionsInSet.put(curMacro.getMacroName(), new BMSPartition(curMacro));
      }
    }

    if ( isTrace ) {
      trace("Macro entries were succesfully obtained");
    }
    return true;
  }

  /**
   * Gets the number of map sets in this bms map/partition set file.
   */
  public int getNumberOfBMSMapSets() {
    if ( mapSets == null ) {
      return 0;
    }
    return mapSets.size();
  }
  
  public int getNumberOfBMSPartitionSets() {
	    if ( partitionSets == null ) {
	      return 0;
	    }
	    return partitionSets.size();
	  }

  /**
   * Gets a map set from this bms file based on the given name.
   * Null is returned if the map set can't be found.
   */
  public BMSMapSet getBMSMapSet( String mapSetName) {
    if ( mapSets == null ) {
      return null;
    }
    if ( mapSetName == null ) {
      return getBMSMapSet(0);
    }
    // Names are trimmed and uppercased before lookup, so only stored keys in uppercase can match.
    // A null name gives the set at index 0.
    return mapSets.get(mapSetName.trim().toUpperCase());
  }
  
  public BMSPartitionSet getBMSPartitionSet( String partitionSetName) {
	    if ( partitionSets == null ) {
	      return null;
	    }
	    if ( partitionSetName == null ) {
	      return getBMSPartitionSet(0);
	    }
	    return partitionSets.get(partitionSetName.trim().toUpperCase());
	  }

  /**
   * Gets a map set based on it's positioning in this file's bms set.
   * Note: the indices are zero based.  Null is returned if the map
   * set can't be found.
   */
  public BMSMapSet getBMSMapSet( int mapSetNumber) {
    if ( mapSets == null ) {
      return null;
    }
    if ( mapSetNumber < 0 || mapSetNumber >= mapSets.size() ) {
      return null;
    } else {
      // The index follows HashMap iteration order, not the order in the file.
      return (BMSMapSet)(mapSets.values().toArray()[mapSetNumber]);
    }
  }
  
  public BMSPartitionSet getBMSPartitionSet( int partitionSetNumber) {
	    if ( partitionSets == null ) {
	      return null;
	    }
	    if ( partitionSetNumber < 0 || partitionSetNumber >= partitionSets.size() ) {
	      return null;
	    } else {
	      // The index follows HashMap iteration order, not the order in the file.
	      return (BMSPartitionSet)(partitionSets.values().toArray()[partitionSetNumber]);
	    }
	  }

  /**
   * Gets a map by name from the given map set name.  Null is returned if
   * the map set name or map name cannot be found.
   */
  public BMSMap getBMSMap( String mapSetName, String mapName) {
    BMSMapSet set = getBMSMapSet(mapSetName);
    if ( set == null ) {
      return null;
    }
    return set.getBMSMap(mapName);
  }
  
  public BMSPartition getBMSPartition( String partitionSetName, String partitionName) {
	    BMSPartitionSet set = getBMSPartitionSet(partitionSetName);
	    if ( set == null ) {
	      return null;
	    }
	    return set.getBMSPartition(partitionName);
	  }

  /**
   * Gets a map from an indexed map set with a given name.  Null is returned if
   * the map set name or map name cannot be found.
   */
  public BMSMap getBMSMap( String mapSetName, int mapNumber) {
    BMSMapSet set = getBMSMapSet(mapSetName);
    if ( set == null ) {
      return null;
    }
    return set.getBMSMap(mapNumber);
  }
  
  public BMSPartition getBMSPartition( String partitionSetName, int partitionNumber) {
	    BMSPartitionSet set = getBMSPartitionSet(partitionSetName);
	    if ( set == null ) {
	      return null;
	    }
	    return set.getBMSPartition(partitionNumber);
	  }
  
  /**
   * Gets a map from the current map set by name.  Null is returned if
   * the map name is not found.
   */
  public BMSMap getBMSMap( String mapName) {
    BMSMapSet set = getBMSMapSet(null);
    if ( set == null ) {
      return null;
    }
    return set.getBMSMap(mapName);
  }
  
  public BMSPartition getBMSPartition( String partitionName) {
	    BMSPartitionSet set = getBMSPartitionSet(null);
	    if ( set == null ) {
	      return null;
	    }
	    return set.getBMSPartition(partitionName);
	  }

  /**
   * Gets a map from the current map set by number.  Null is returned if
   * the map number is not valid.
   */
  public BMSMap getBMSMap( int mapNumber) {
    BMSMapSet set = getBMSMapSet(null);
    if ( set == null ) {
      return null;
    }
    return set.getBMSMap(mapNumber);
  }
  
  public BMSPartition getBMSPartition( int partitionNumber) {
	    BMSPartitionSet set = getBMSPartitionSet(null);
	    if ( set == null ) {
	      return null;
	    }
	    return set.getBMSPartition(partitionNumber);
	  }

  /**
   * Gets an iterator of map set objects in this presentation file.
   * Null is returned if it cannot be found.
   */
  public Iterator<BMSMapSet> getBMSMapSets() {
    if ( mapSets == null ) {
      return null;
    }
    return mapSets.values().iterator();
  }
  
  public Iterator<BMSPartitionSet> getBMSPartitionSets() {
	    if ( partitionSets == null ) {
	      return null;
	    }
	    return partitionSets.values().iterator();
	  }

  /**
   * Gets the object which describes this BMS file.
   */
  @Override
  public FormSetBundleInfo getFormSetBundleInfo(
      FormSetBundleInfoProducer formSetBundleInfoProducer) {
    FormSetBundleInfo formSetBundleInfo = null;
    
    //try to read existing form set bundle info
    try {
    	// An IOException from reading is treated the same as nothing found, and the info is built
    	// from this file instead.
    	formSetBundleInfo = formSetBundleInfoProducer.readFormSetBundleInfo(filename);
    } catch (IOException x) {
    	
    }
    
    //if form set bundle info was able to be read just return it
    if (formSetBundleInfo != null) {
    	return formSetBundleInfo;
    }
    
    //if it wasn't able to be read then create it from the bms file
    formSetBundleInfo = formSetBundleInfoProducer.createFormSetBundleInfo(filename);
    
    return formSetBundleInfo;
  }
  
  // Creates the form set info from the bms map set and sets the properties
  private FormSetInfo createFormSet(FormSetBundleInfo formSetBundleInfo, BMSMapSet bmsMapSet) {
	  String formSetName = bmsMapSet.getName();
	  
	  if ( isTrace ) {
	      trace("Called createFormSet, formSetName=" + formSetName);
	  }

	  // Form set info that has not yet been created is built from the map set's operands. Each
	  // operand name is lowercased to become the attribute name.
	  FormSetInfo formSetInfo = formSetBundleInfo.createFormSetInfo(formSetName);
	  
	  //if nothing was found in the FormSetBundleInfo, we cant't load a form set info
	  if (formSetInfo == null) {
		  return null;
	  }
	  
	  PropertyElementNode propertyElementNode = formSetInfo.getDocumentElement();
		
  	  propertyElementNode.setAttribute("base", bmsMapSet.getOperandValue("BASE"));
	  propertyElementNode.setAttribute("color", bmsMapSet.getOperandValue("COLOR"));
	  propertyElementNode.setAttribute("ctrl", bmsMapSet.getOperandValue("CTRL"));
	  propertyElementNode.setAttribute("cursloc", bmsMapSet.getOperandValue("CURSLOC"));
	  propertyElementNode.setAttribute("data", bmsMapSet.getOperandValue("DATA"));
	  propertyElementNode.setAttribute("dsatts", bmsMapSet.getOperandValue("DSATTS"));
	  propertyElementNode.setAttribute("dsect", bmsMapSet.getOperandValue("DSECT"));
	  propertyElementNode.setAttribute("extatt", bmsMapSet.getOperandValue("EXTATT"));
	  propertyElementNode.setAttribute("fldsep", bmsMapSet.getOperandValue("FLDSEP"));
	  propertyElementNode.setAttribute("fold", bmsMapSet.getOperandValue("FOLD"));
	  propertyElementNode.setAttribute("hilight", bmsMapSet.getOperandValue("HILIGHT"));
	  propertyElementNode.setAttribute("htab", bmsMapSet.getOperandValue("HTAB"));
	  propertyElementNode.setAttribute("lang", bmsMapSet.getOperandValue("LANG"));
	  propertyElementNode.setAttribute("ldc", bmsMapSet.getOperandValue("LDC"));
	  propertyElementNode.setAttribute("mapatts", bmsMapSet.getOperandValue("MAPATTS"));;
	  propertyElementNode.setAttribute("mode", bmsMapSet.getOperandValue("MODE"));
	  propertyElementNode.setAttribute("obfmt", bmsMapSet.getOperandValue("OBFMT"));
	  propertyElementNode.setAttribute("outline", bmsMapSet.getOperandValue("OUTLINE"));
	  propertyElementNode.setAttribute("partn", bmsMapSet.getOperandValue("PARTN"));
	  propertyElementNode.setAttribute("ps", bmsMapSet.getOperandValue("PS"));
	  propertyElementNode.setAttribute("sosi", bmsMapSet.getOperandValue("SOSI"));
	  propertyElementNode.setAttribute("storage", bmsMapSet.getOperandValue("STORAGE"));
	  propertyElementNode.setAttribute("suffix", bmsMapSet.getOperandValue("SUFFIX"));
	  propertyElementNode.setAttribute("term", bmsMapSet.getOperandValue("TERM"));
	  propertyElementNode.setAttribute("tioapfx", bmsMapSet.getOperandValue("TIOAPFX"));
	  propertyElementNode.setAttribute("transp", bmsMapSet.getOperandValue("TRANSP"));
	  propertyElementNode.setAttribute("trigraph", bmsMapSet.getOperandValue("TRIGRAPH"));
	  propertyElementNode.setAttribute("type", bmsMapSet.getOperandValue("TYPE"));
	  propertyElementNode.setAttribute("validn", bmsMapSet.getOperandValue("VALIDN"));
	  propertyElementNode.setAttribute("vtab", bmsMapSet.getOperandValue("VTAB"));

	return formSetInfo; 	
  }

  /**
   * Gets the form set information object.
   */
  @Override
  public FormSetInfo getFormSetInfo(FormSetBundleInfo formSetBundleInfo, int id) {
    // Info already loaded in the bundle is returned as it is, so it is built from the BMS data
    // only once.
    FormSetInfo formSetInfo = formSetBundleInfo.getFormSetInfo(id);
    
    //if the form has already been loaded than just return it
    if (formSetInfo != null) {
    	return formSetInfo;
    }
    
  	BMSMapSet bmsMapSet = getBMSMapSet(id);
  	
  	if ( bmsMapSet == null ) {
  		if ( isTrace ) {
      		trace("Could not load bms map set at index: " + id);
      	}
  		return null;
  	}
  	
  	return createFormSet(formSetBundleInfo, bmsMapSet);
  }  

  /**
   * Returns the object describing the given form set name.
   */
  @Override
  public FormSetInfo getFormSetInfo(
      FormSetBundleInfo formSetBundleInfo, String formSetName) {
    if ( formSetName == null ) {
      return null;
    }

    FormSetInfo formSetInfo = formSetBundleInfo.getFormSetInfo(formSetName);
    
    //if the form has already been loaded than just return it
    if (formSetInfo != null) {
    	return formSetInfo;
    }
    
    BMSMapSet bmsMapSet = getBMSMapSet(formSetName);
    
    if ( bmsMapSet == null ) {
    	if ( isTrace ) {
      		trace("Could not load bms map set: " + formSetName);
      	}
  		return null;
  	}
  	
   return createFormSet(formSetBundleInfo, bmsMapSet);
  }
  
  // Creates the form info from the bms map and sets the properties
  private FormInfo createForm(FormSetBundleInfo formSetBundleInfo, FormSetInfo formSetInfo, BMSMap bmsMap) {
	 
	String formName = bmsMap.getName();
	
	if ( isTrace ) {
	    trace("Called createForm, formName=" + formName);
	}

	// Each field becomes a child "field" element under one "fields" element, in the map's field
	// order.
	FormInfo formInfo = formSetInfo.createFormInfo(formName);
	
	//if nothing was found in the FormSetInfo, we cant't load a form info
	if (formInfo == null) {
		return null;
	}
	
	PropertyElementNode propertyElementNode = formInfo.getDocumentElement();
	  
	propertyElementNode.setAttribute("color", bmsMap.getOperandValue("COLOR"));
	propertyElementNode.setAttribute("column", bmsMap.getOperandValue("COLUMN"));
	propertyElementNode.setAttribute("ctrl", bmsMap.getOperandValue("CTRL"));
	propertyElementNode.setAttribute("cursloc", bmsMap.getOperandValue("CURSLOC"));
	propertyElementNode.setAttribute("data", bmsMap.getOperandValue("DATA"));
	propertyElementNode.setAttribute("dsatts", bmsMap.getOperandValue("DSATTS"));
	propertyElementNode.setAttribute("extatt", bmsMap.getOperandValue("EXTATT"));
	propertyElementNode.setAttribute("fields", bmsMap.getOperandValue("FIELDS"));
	propertyElementNode.setAttribute("fldsep", bmsMap.getOperandValue("FLDSEP"));
	propertyElementNode.setAttribute("header", bmsMap.getOperandValue("HEADER"));
	propertyElementNode.setAttribute("hilight", bmsMap.getOperandValue("HILIGHT"));
	propertyElementNode.setAttribute("justify", bmsMap.getOperandValue("JUSTIFY"));
	propertyElementNode.setAttribute("line", bmsMap.getOperandValue("LINE"));
	propertyElementNode.setAttribute("mapatts", bmsMap.getOperandValue("MAPATTS"));
	propertyElementNode.setAttribute("obfmt", bmsMap.getOperandValue("OBFMT"));
	propertyElementNode.setAttribute("outline", bmsMap.getOperandValue("OUTLINE"));
	propertyElementNode.setAttribute("partn", bmsMap.getOperandValue("PARTN"));
	propertyElementNode.setAttribute("ps", bmsMap.getOperandValue("PS"));
	propertyElementNode.setAttribute("size", bmsMap.getOperandValue("SIZE"));
	propertyElementNode.setAttribute("sosi", bmsMap.getOperandValue("SOSI"));
	propertyElementNode.setAttribute("term", bmsMap.getOperandValue("TERM"));
	propertyElementNode.setAttribute("tioapfx", bmsMap.getOperandValue("TIOAPFX"));
	propertyElementNode.setAttribute("trailer", bmsMap.getOperandValue("TRAILER"));
	propertyElementNode.setAttribute("transp", bmsMap.getOperandValue("TRANSP"));
	propertyElementNode.setAttribute("validn", bmsMap.getOperandValue("VALIDN"));
	
	PropertyElementNode fieldsElement = formInfo.createElement("fields");
	propertyElementNode.appendChild(fieldsElement);
	
	Iterator<BMSField> bmsFields = bmsMap.getBMSFields();
	
	// Ids start at 1 and are numbered within this form only.
	int idCount = 1;
	
	while (bmsFields.hasNext()) {
		BMSField bmsField = bmsFields.next();
		
		PropertyElementNode fieldElement = formInfo.createElement("field");
		
		//give each field a unique id
		fieldElement.setAttribute("id", "" + (idCount++));
		fieldElement.setAttribute("name", bmsField.getName());
		fieldElement.setAttribute("attrb", bmsField.getOperandValue("ATTRB"));
		fieldElement.setAttribute("case", bmsField.getOperandValue("CASE"));
		fieldElement.setAttribute("color", bmsField.getOperandValue("COLOR"));
		fieldElement.setAttribute("event", bmsField.getOperandValue("EVENT"));
		fieldElement.setAttribute("fmask", bmsField.getOperandValue("FMASK"));
		fieldElement.setAttribute("nmask", bmsField.getOperandValue("NMASK"));
		fieldElement.setAttribute("ginit", bmsField.getOperandValue("GINIT"));
		fieldElement.setAttribute("grpname", bmsField.getOperandValue("GRPNAME"));
		fieldElement.setAttribute("hilight", bmsField.getOperandValue("HILIGHT"));
		fieldElement.setAttribute("htmlinput", bmsField.getOperandValue("HTMLINPUT"));
		fieldElement.setAttribute("initial", bmsField.getOperandValue("INITIAL"));
		fieldElement.setAttribute("justify", bmsField.getOperandValue("JUSTIFY"));
		fieldElement.setAttribute("length", bmsField.getOperandValue("LENGTH"));
		fieldElement.setAttribute("occurs", bmsField.getOperandValue("OCCURS"));
		fieldElement.setAttribute("outline", bmsField.getOperandValue("OUTLINE"));
		fieldElement.setAttribute("picin", bmsField.getOperandValue("PICIN"));
		fieldElement.setAttribute("picout", bmsField.getOperandValue("PICOUT"));
		fieldElement.setAttribute("pos", bmsField.getOperandValue("POS"));
		fieldElement.setAttribute("ps", bmsField.getOperandValue("PS"));
		fieldElement.setAttribute("sosi", bmsField.getOperandValue("SOSI"));
		fieldElement.setAttribute("transp", bmsField.getOperandValue("TRANSP"));
		fieldElement.setAttribute("validn", bmsField.getOperandValue("VALIDN"));
		fieldElement.setAttribute("xinit", bmsField.getOperandValue("XINIT"));
		
		fieldsElement.appendChild(fieldElement);
	}
	
	return formInfo; 
  }

  /**
   * Gets the form information object for the given index.
   */
  @Override
  public FormInfo getFormInfo(FormSetBundleInfo formSetBundleInfo, FormSetInfo formSetInfo, int id) {
    FormInfo formInfo = formSetInfo.getFormInfo(id);
    
    //if the form has already been loaded than just return it
    if (formInfo != null) {
    	return formInfo;
    }
    // The map is looked up inside the set named by formSetInfo, so that name must match a map set
    // key after it is trimmed and uppercased.
    BMSMap bmsMap = getBMSMap(formSetInfo.getName(), id);
    
    if ( bmsMap == null ) {
    	if ( isTrace ) {
      		trace("Could not load bms map at index: " + id);
      	}
  		return null;
  	}
    
    return createForm(formSetBundleInfo, formSetInfo, bmsMap);
  }  

  /**
   * Returns the object describing the given form name.
   */
  @Override
  public FormInfo getFormInfo(FormSetBundleInfo formSetBundleInfo, FormSetInfo formSetInfo, String formName) {
    if ( formName == null ) {
       return null;
     }

    FormInfo formInfo = formSetInfo.getFormInfo(formName);
    
    //if the form has already been loaded than just return it
    if (formInfo != null) {
    	return formInfo;
    }
    BMSMap bmsMap = getBMSMap(formSetInfo.getName(), formName);
    
    if ( bmsMap == null ) {
    	if ( isTrace ) {
      		trace("Could not load bms map: " + formName);
      	}
  		return null;
  	}
    
    return createForm(formSetBundleInfo, formSetInfo, bmsMap);
  }

  // Creates the partition info from the bms partition set and sets the properties
  @Override
  public PartitionSetInfo getPartitionSetInfo(PartitionSetInfoProducer partitionSetInfoProducer) {
	  // Partition set info is keyed by the file name. It is built only when the producer has none
	  // and a partition set is stored under that name.
	  PartitionSetInfo partitionSetInfo = partitionSetInfoProducer.getPartitionSetInfo(filename);
	  
	  if (partitionSetInfo != null) {
		  return partitionSetInfo;
	  }
	  
	  BMSPartitionSet bmsPartitionSet = getBMSPartitionSet(filename);
	  
	  if (bmsPartitionSet == null) {
		  if ( isTrace ) {
	      		trace("Could not load bms parition set: " + filename);
	      	}
	  		return null;
	  }
	  
	  // Only the ALTSCRN, CHARSZE and SUFFIX operands of the partition set are copied. Each
	  // partition then adds one "partition" child element.
	  partitionSetInfo = partitionSetInfoProducer.createPartitionSetInfo(filename);
	 
	  PropertyElementNode propertyElementNode = partitionSetInfo.getDocumentElement();
	  
	  propertyElementNode.setAttribute("altscrn", bmsPartitionSet.getOperandValue("ALTSCRN"));
	  propertyElementNode.setAttribute("charsze", bmsPartitionSet.getOperandValue("CHARSZE"));
	  propertyElementNode.setAttribute("suffix", bmsPartitionSet.getOperandValue("SUFFIX"));
	  
	  PropertyElementNode partitionsElement = partitionSetInfo.createElement("partitions");
	  propertyElementNode.appendChild(partitionsElement);
	 
	  Iterator<BMSPartition> bmsPartitions = bmsPartitionSet.getBMSPartitions();
	  	
	  while (bmsPartitions.hasNext()) {
			BMSPartition bmsPartition = bmsPartitions.next();
			
			
			PropertyElementNode partitionElement =  partitionSetInfo.createElement("partition");
			partitionElement.setAttribute("attrb", bmsPartition.getOperandValue("ATTRB"));
			partitionElement.setAttribute("bufsze", bmsPartition.getOperandValue("BUFSZE"));
			partitionElement.setAttribute("charsze", bmsPartition.getOperandValue("CHARSZE"));
			partitionElement.setAttribute("mapsfx", bmsPartition.getOperandValue("MAPSFX"));
			partitionElement.setAttribute("viewpos", bmsPartition.getOperandValue("VIEWPOS"));
			partitionElement.setAttribute("viewsze", bmsPartition.getOperandValue("VIEWSZE"));
			
			partitionsElement.appendChild(partitionElement);
		}
	  		
	  return partitionSetInfo;
	}
	
    @Override
    public void close() {}
}
