package com.welbenex.ecd.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.TreeMap;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Caches the program info read from one SMAP file. Every getter reloads when the file's
 * modification time differs from the last load, and it returns null while that part is still
 * loading or after a failed load.
 */
public class CobolSmapProgInfo {

	String                   smapFile;
	CobolVariableElement     varInfo;
	TreeMap<String, CobolVariableElement>   varJavaNameMap = new TreeMap<String, CobolVariableElement>();

	ArrayList<String>      paraNames = new ArrayList<String>();
	ArrayList<String>      fileNames = new ArrayList<String>();
	ArrayList<String>      recordNames = new ArrayList<String>();
	ArrayList<String>      pgmNames = new ArrayList<String>();
	/** COBOL name (lower case, "_of_" joining the qualifiers) to Java name, of a translated program */
	TreeMap<String, String> cobol2java = new TreeMap<String, String>();
	
	Thread                 loadVarInfoThread;
	boolean                stopLoad = false;
	boolean                loadingMisc = false;
	boolean                loadingVars = false;
	
	static String          loadmessg = "loading intellisense....";
	long                   modtimeStamp;
	/**
	 * Starts at 1 for the creator. decrementUseCount returns the new count, so the holder can see
	 * when it reaches zero.
	 */
	int                    useCount;

	public CobolSmapProgInfo(String smapFile) {
		this.smapFile = smapFile;
		this.modtimeStamp = -1;
		useCount ++;
	}
	
	public boolean isLoading() {
		return (loadingVars || loadingMisc);
	}

	public CobolVariableElement getVariableStack() {

		File f = new File(smapFile);
		// modtimeStamp starts at -1, so the first call always loads. The stamp is only updated
		// after a successful load, so a failed load is retried on the next call.
		if (f.lastModified() != modtimeStamp) {
			if (!loadProgramInfo()) return null;
			this.modtimeStamp = f.lastModified();
		}

		// Variables are parsed on a background thread, so the tree is withheld until that thread
		// clears loadingVars.
		if (loadingVars) return null;
		return varInfo;
	}
	
	public TreeMap<String, CobolVariableElement> getVariableMap() {

		File f = new File(smapFile);
		if (f.lastModified() != modtimeStamp) {
			if (!loadProgramInfo()) return null;
			this.modtimeStamp = f.lastModified();
		}

		if (loadingVars) return null;
		return varJavaNameMap;
	}
	
	public ArrayList<String> getParaNames() {
		File f = new File(smapFile);
		if (f.lastModified() != modtimeStamp) {
			if (!loadProgramInfo()) return null;
			this.modtimeStamp = f.lastModified();
		}

		if (loadingMisc) return null;
		return paraNames;
	}
	
	public ArrayList<String> getFileNames() {
		File f = new File(smapFile);
		if (f.lastModified() != modtimeStamp) {
			if (!loadProgramInfo()) return null;
			this.modtimeStamp = f.lastModified();
		}

		if (loadingMisc) return null;
		return fileNames;
	}
	
	public ArrayList<String> getRecordNames() {
		File f = new File(smapFile);
		if (f.lastModified() != modtimeStamp) {
			if (!loadProgramInfo()) return null;
			this.modtimeStamp = f.lastModified();
		}

		if (loadingMisc) return null;
		return recordNames;
	}
	
	public ArrayList<String> getPgmNames() {
		File f = new File(smapFile);
		if (f.lastModified() != modtimeStamp) {
			if (!loadProgramInfo()) return null;
			this.modtimeStamp = f.lastModified();
		}

		if (loadingMisc) return null;
		return pgmNames;
	}
	
	/**
	 * True when the program was compiled with translated names (the SMAP's *D section has a
	 * @TRANSLATE part naming each COBOL data item's Java name).
	 */
	public boolean isTranslateOn() {
		getParaNames();
		return !cobol2java.isEmpty();
	}

	/**
	 * The variable element of the translated COBOL name (lower case, qualifiers joined by
	 * "_of_"), or a text naming its Java field when the SMAP describes no such variable.
	 */
	public Object getCobol2JavaVar(String cobolName) {
		String javaName = cobol2java.get(cobolName);
		if (javaName == null)
			return cobolName + ": not in the program";	//$NON-NLS-1$
		TreeMap<String, CobolVariableElement> vars = getVariableMap();
		String[] names = javaName.split("\\.", 2);	//$NON-NLS-1$
		CobolVariableElement e = vars == null || names.length < 2 ? null : vars.get(names[1] + "." + names[0]);	//$NON-NLS-1$
		return e != null ? e : cobolName + " => " + javaName;	//$NON-NLS-1$
	}

	public long getModTimeStamp() {
		return this.modtimeStamp;
	}
	
	public void incrementUseCount() {
		useCount ++;
	}
	
	public int decrementUseCount() {
		return --useCount;
	}

	/**
	 * Both flags are raised before parsing, so the getters return null for a partly built result.
	 * Returns false, after showing an error dialog, if reading fails.
	 */
	public boolean loadProgramInfo() {
		HashSet<String>        tmpNames;
		String []              names;

		loadingMisc = true;
		loadingVars = true;

		String                 curLine = null;
		BufferedReader         br;
		int                    mode = 0;

		try {
			// 
			// Open the file and select the @PARA/@FILE/@RECORD/@PGM
			// entries from the *D section.
			// 
			paraNames.clear();
			cobol2java.clear();
			fileNames.clear();
			recordNames.clear();
			pgmNames.clear();
			loadVarInfoThread = null;

			br = new BufferedReader(new FileReader(smapFile));


			while ((curLine = br.readLine()) != null &&
				       !curLine.startsWith("*D")) {
				// Keep going!
			}
			// If the file has no "*D" line, curLine is null here and the exception goes to the
			// catch below.
			if (curLine.startsWith("*D")) {
				while ((curLine = br.readLine()) != null &&
					   curLine.charAt(0) != '*') {
					if (curLine.startsWith("@PARA")) {
						mode = 1;
					} else if (curLine.startsWith("@FILE")) {
						mode = 2;
					} else if (curLine.startsWith("@RECORD")) {
						mode = 3;
					} else if (curLine.startsWith("@PGM")) {
						mode = 4;
					} else if (curLine.startsWith("@TRANSLATE")) {
						mode = 5;
					} else if (mode == 5) {
						// "cobol_name[_of_group...]:java.name" lines of a translated program
						int colon = curLine.indexOf(':');
						if (colon > 0)
							cobol2java.put(curLine.substring(0, colon).toLowerCase(), curLine.substring(colon + 1));
					} else if (curLine.startsWith("@VAR-INFO")) {
						// Reading of this section stops here, and the reader passes to the
						// background thread, which closes it.
						loadVarsInfo(br);
						// We'll jump out as soon as we've spun off
						// the thread.
						break;
					} else {
						// A line holds '#'-separated names. Names are upper-cased and '_' becomes
						// '-', so "my_para#x" gives MY-PARA and X. The HashSet drops duplicates
						// within one line only.
						names = curLine.toUpperCase().replaceAll("_", "-").split("#");
						switch (mode) {
						case 1:
							tmpNames = new HashSet<String>(Arrays.asList(names));
							paraNames.addAll(tmpNames);
							break;
						case 2:
							tmpNames = new HashSet<String>(Arrays.asList(names));
							fileNames.addAll(tmpNames);
							break;
						case 3:
							tmpNames = new HashSet<String>(Arrays.asList(names));
							recordNames.addAll(tmpNames);
							break;
						case 4:
							// Program names keep their case; only '_' is replaced.
							names = curLine.replaceAll("_", "-").split("#");
							tmpNames = new HashSet<String>(Arrays.asList(names));
							pgmNames.addAll(tmpNames);
							break;
						default:
						}
					}
				}
			}
			
			// The reader is closed here only when this load started no variable thread.
			// loadVarInfoThread is reset at the start of each load.
			if (loadVarInfoThread == null) {
				loadingVars = false;
				br.close();			
			}

		} catch (Exception e) {
			loadingVars = false;
			loadingMisc = false;
			// the core bundle has no dialogs: the error goes to the log
			CobolCore.log(new Status(IStatus.ERROR, CobolCore.getPluginId(), 1, "SMAP Error: " + smapFile, e));
			return false;
		}

		// pgmNames is left in file order.
		if (paraNames.size() > 0)
			Collections.sort(paraNames);
		if (fileNames.size() > 0) 
			Collections.sort(fileNames);
		if (recordNames.size() > 0) 
			Collections.sort(recordNames);
		
		loadingMisc = false;
		return true;
	}

	//========================================================================
	//
	// Load the variable information that follows @VAR-INFO in the *D
	// section of the SMAP file. This is done in its own thread to not
	// hold the editor thread up too much. The thread stops and closes
	// the file when it reads a '*'.
	// 
	private void loadVarsInfo(BufferedReader br) {
		
		varInfo = null;
		stopLoad = false;
		// loadingVars stays true until this thread's finally block clears it, even if it stops on
		// an IOException.
		loadVarInfoThread = new Thread() {
			// 
			// Simple parser which reads the file and takes actions
			// based on the delimiter character in front of each entry.
			//
			public void run() {
				int                  nc = 0;
				StringBuilder        word = new StringBuilder
									(256);
				String               ll;
				CobolVariableElement newEle = null;
				CobolVariableElement progEle = null;

				try {
					varInfo = new CobolVariableElement(null,
						new char[] { '@'});
					CobolVariableElement tail = varInfo;

					// Build the variable tree from the delimited entries.
					int lead = br.read();
					// Each entry is a delimiter character followed by text up to the next
					// delimiter. The delimiter that ends one chunk becomes the lead of the next
					// entry, and '*' or end of file stops the loop.
					while (!stopLoad && lead != -1 && lead != '*') {
						StringBuilder chunk = new StringBuilder(256);
						while (!stopLoad && (nc = br.read()) != -1 && nc != '*' &&
							   nc != '#' && nc != '~' && nc != '[' && nc != ';' && nc != ']') {
							chunk.append((char)nc);
						}
						// a chunk without ':' is a plain name, kept for later entries
						String[] parts = null;
						// A chunk without ':' replaces word, so "#" and "~" entries use the most
						// recent plain name.
						if (chunk.indexOf(":") == -1) word = chunk;
						else parts = chunk.toString().split(":", 6);

						switch (lead) {

						// '#' Followed by a name, added under the root as "<name>"
						case '#' :
							ll = "<" + word.toString() + ">";
							newEle = new CobolVariableElement(varInfo, 
									ll.toCharArray());
							varInfo.addChild(newEle);
							tail = newEle;								
							progEle = newEle;
							break;

						// '~' Followed by section number
						case '~' :
							// A non-numeric value throws NumberFormatException, which the
							// IOException catch does not handle. A number not listed below leaves
							// word empty, so the section node gets an empty name.
							Integer sectionNbr = Integer.valueOf(word.toString());
							word = new StringBuilder(256);
							switch (sectionNbr) {
							case 1 :
								word.append("[Working Storage Section]");
								break;
							case 2 :
								word.append("[Linkage Section]");
								break;
							case 3 :
								word.append("[Communications Section]");
								break;
							case 4 :
								word.append("[File Section]");
								break;
							case 5 :
								word.append("[Report Section]");
								break;
							case 7 :
								word.append("[Screen Section]");
								break;
							case 8 :
								word.append("[Local Storage Section]");
								break;
							case 10 :
								word.append("[Initial Section]");
								break;
							case 11 :
								word.append("[Data Section]");
								break;
							case 12 :
								word.append("[Shared Storage Section]");
								break;
							// 16 and 78 both map to the constants node.
							case 16/*0x10*/ :
							case 78 :
								word.append("[Constants]");
								break;
							}
							newEle = new CobolVariableElement(progEle, 
								word.toString().toCharArray());
							progEle.addChild(newEle);
							tail = newEle;
							break;

						// '[' starts an entry under the current one
						case '[' :
							// 0=SmapVarName, 1=JavaName, 2=picString,
							// 3=isFiller, 4=isUnused, 5=Size
							newEle = new CobolVariableElement
								(tail, 
								parts[0].toCharArray(),
								parts[1].toCharArray(),
								parts[2].toCharArray(),
								parts[3].equals("1"),
								parts[4].equals("1"),
								Integer.parseInt(parts[5]));
							// The key swaps the two halves of the Java name around its first dot:
							// "A.B.C" becomes "B.C.A". A Java name with no dot makes names[1]
							// throw.
							if(!parts[0].isEmpty()&&!parts[1].equals("(null)")){
							    String[] names = parts[1].split("\\.", 2);
							    String key = names[1]+"."+names[0];
							    varJavaNameMap.put(key, newEle);
							}
							tail.addChild(newEle);
							tail = newEle;
							break;

						// ';' starts an entry at same level as previous
						case ';' :
							// This is a sibling of the previous entry. That previous entry must
							// have a parent, which the root does not have.
							CobolVariableElement parent = tail.getParent();
							newEle = new CobolVariableElement
								(parent,
								parts[0].toCharArray(),
								parts[1].toCharArray(),
								parts[2].toCharArray(),
								parts[3].equals("1"),
								parts[4].equals("1"),
								Integer.parseInt(parts[5]));
							if(!parts[0].isEmpty()&&!parts[1].equals("(null)")){
							    String[] names = parts[1].split("\\.", 2);
							    String key = names[1]+"."+names[0];
							    varJavaNameMap.put(key, newEle);
							}
							parent.addChild(newEle);
							tail = newEle;
							break;

						// ']' closes the children of the current entry
						case ']' :
							// A ']' at the root leaves tail null, so the next '[' or ';' fails.
							tail = tail.getParent();
							break;						
						}
						lead = nc;
					}
					br.close();

				} catch (IOException e) {
					CobolCore.log(new Status(IStatus.ERROR, CobolCore.getPluginId(), 1, "Variable Load Error: " + smapFile, e));
				} finally {
					loadingVars = false;
				}

			}
		};
		loadVarInfoThread.start();

	}
}
