package com.welbenex.pgm;

import com.welbenex.jcl.DCB;
import com.welbenex.jcl.DCBFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Open Mainframe SYNCSORT sort utility driver.
 * 
 * SYNCSORT.
 *    Preprocesses JCL and converts to a mapfile.dat properties file to replace environment properties.
 *    
 *
 */
public class SYNCSORT {

	/**
	 * SYSIN option lines are cut to this many characters before filtering, so anything past column
	 * 72 is dropped, as with card sequence columns.
	 */
	private final static int ACCEPTED_SYSIN_LINE_LENGTH = 72;
	
	/**
	 * Exit code of the run, also overwritten by the external sort's return code; the sort is
	 * started only while it stays 0.
	 */
	public static int utilRC = 0;
	
	private final static String DMXMMSRT = "DMXMMSRT";
	private final static String DMXSYSOUT = "sysout";
	private final static String DMXSYSERR = "syserr";
	
	private final static String name = "SYNCSORT";
	
	/**
	 * Finds a DD statement such as "//SORTIN  DD"; used to tell where one DD ends and the next
	 * begins.
	 */
	private final static Pattern DDName = Pattern.compile("\\/\\/(\\w)+\\s*DD");
	/**
	 * Matches a whole INPFIL card; group 1 is its argument, trimmed by the caller.
	 */
	private final static Pattern INPFIL_PATTERN = Pattern.compile("^\\s*INPFIL\\s+(.*?)$");
	private final static Pattern RECORD_TYPE_PATTERN = Pattern.compile("RECORD TYPE=(\\w)");
	private final static Pattern LENGTH_PATTERN= Pattern.compile("LENGTH=(\\d+)");

	private static boolean debug = false;
	/**
	 * 
	 * Extract the dsn= names from a jcl line. Can be PREFIX.USER.CATFILE etc.
	 * Split the sring from body of DSN=body 
	 * @param aCard
	 * @return
	 */
	private static String tokenize(String aCard, String Keyword) {
		// Returns the first value after "Keyword=", cut at the first comma and stripped of
		// parentheses and quotes, e.g. "DSN=(A.B),DISP=SHR" gives "A.B". Returns null when the
		// keyword is absent or occurs more than once on the card.
		String[] Splits = null;
		String Token = null;
		Splits = aCard.split(Keyword + "=");
		if (Splits.length == 2){
			String[] CommaSeparated = Splits[1].split(",");
			// String.split drops trailing empty strings, so a value such as "," yields an empty
			// array and falls through to splitting on blanks.
			if (CommaSeparated.length == 0){
				String[] BlankSeparated = Splits[1].split(" ");
				if (BlankSeparated.length == 0){
					Token = Splits[1];					
				} else {					
					Token = BlankSeparated[0];
				}
			} else {
				Token = CommaSeparated[0];
			}
		} //if
		if (Token != null){
			Token = Token.replace("(","");
			Token = Token.replace(")","");
			Token = Token.replace("'","");
		}
		return Token;
	}

	/**
	 * JCL to mapfile.dat converter.
	 * 
	 * @param argv Command-line parms.
	 */
	public static void main(String argv[]) {
		Utils.parseArgs(argv);
		// Debug is forced on, so every JCL card, map entry and written line is logged.
		debug = true;
		Utils.SYSPRINT = Utils.setupDD("SYSTSPRT", System.out);
		Utils.welcome(name);
		
		utilRC = 0;
		String[] jclCards = null;

		HashMap<String, String> dds = Utils.getDDNames();
		// A missing DD table only raises the return code here; later code checks dds for null
		// before using it, except on the SYSIPT path.
		if (dds == null) {
    	    Utils.log(false, "HCI259E");
    	    utilRC = 8;
		}
		jclCards = Utils.getJCLCards();
		if (jclCards == null) {
    	    Utils.log(false, "HCI250E", "SORT.JCL");
    	    utilRC = 16;
		} else {
			if (debug) {
				for (String aCard: jclCards) {	     
					Utils.log(false, "HCI001I", "JCL FILE  : " + aCard) ;
				}
			}
		}
	    try {
	    	// read jcl 
	    	List<String> sortJCLDataList = readFileData(new File("sort.jcl"));
	    	
	    	// check if we use SYSIPT
	    	boolean isSYSIPTasINPUT = checkIfSYSIPTasINPUT(sortJCLDataList);
	    	
	    	// filter out unwanted options
	    	sortJCLDataList = filterUnsupportedSortOptions(sortJCLDataList);
	    
		    // remove SORTLIB, SORTWRK and SORTWK DDs
		    sortJCLDataList = filterUnsupportedDDNames(sortJCLDataList);	
		    
		    // remove +INC statements
		    sortJCLDataList = removeIncludeStatements(sortJCLDataList);
				    	
			// read sysin
		    List<String> sysinDataList = readSysinData();
		    // With INPFIL SYSIPT the sort input follows the END card in SYSIN; it is split off
		    // into sysipt.txt and a SORTIN DD pointing to it is added.
		    if (isSYSIPTasINPUT) {    	
		    	List<String> sysiptData = getSYSIPTdata(sysinDataList);
		    	// store sysipt data to sysipt.txt
		    	boolean tmpdebug = debug;
		    	// Logging is paused so the input records are not echoed line by line while
		    	// sysipt.txt is written.
		    	debug = false;
		    	String recordTypeValue = findPatternValueInLines(sortJCLDataList,RECORD_TYPE_PATTERN);
		    	// A fixed-length RECORD TYPE=F with a LENGTH gives unterminated records padded to
		    	// that length; otherwise the data is written one line per record.
		    	if (recordTypeValue != null && recordTypeValue.equalsIgnoreCase("F") && findPatternValueInLines(sortJCLDataList, LENGTH_PATTERN) != null) {
		    		String lengthValue = findPatternValueInLines(sortJCLDataList, LENGTH_PATTERN);
		    		storeToFixedFile(sysiptData,Integer.valueOf(lengthValue), new File("sysipt.txt"));
		    	} else {  		    		
		    		storeToFile(sysiptData, new File("sysipt.txt"));		    		
		    	}
		    	debug = tmpdebug;		    
	    
		    	// add SYSIPT.txt to dds list	    
		    	dds.put("SORTIN", "sysipt.txt");
		    	// Must run after the DD filters, which would otherwise see the inserted SORTIN
		    	// lines.
		    	sortJCLDataList = addSYSIPTSortinDD(sortJCLDataList);
		    	// get subset of sysopts 
		    	sysinDataList = getSortOptionsLines(sysinDataList);	
		    }
			
 		    // apply option filers to SYSIN before print	    
		    sysinDataList = filterUnsupportedSortOptions(sysinDataList);
	
			// store sysinDataList to sysin.dat
		    storeToFile(sysinDataList,new File("sysin.dat"));
		    
		    // store sortJCLDatList to sort.jcl
		    new File("sort.jcl").delete();	    
		    // The rewritten JCL replaces the file read at the start; the external sort is handed
		    // this file with "-i".
		    storeToFile(sortJCLDataList,new File("sort.jcl"));

		    if (jclCards != null) {
		    	if (dds != null) {
		    		createMapFile(new File("mapfile.dat"), jclCards, dds);
		    	}
		    }
	    } catch (IOException ex) {
	        ex.printStackTrace();
		    Utils.log(false, "HCI258E");
		    utilRC = 16;	    	
	    }
	    
	    // Any earlier error skips the sort, and the error code becomes the exit status.
	    if (utilRC == 0) 
            invokeSyncsort();           
        Utils.log(false, "HCI257I", name, utilRC);
        Utils.goodBye(name, utilRC);		
		System.exit(utilRC);
	}

	private static String findPatternValueInLines(List<String> lines, Pattern pattern) {
		for (String line: lines) {
			Matcher m = pattern.matcher(line);
			if (m.find()) {
				return m.group(1);
			}
		}
		return null;
	}

	private static void invokeSyncsort() {
		
		    // The sort command comes from the "dmxmmsrtcommand" property; it may carry arguments
		    // of its own, split on single blanks.
		    String dmxmmsrt = Utils.getPropertyString(DMXMMSRT.toLowerCase() + "command");		 
		    String library = Utils.getPropertyString(DMXMMSRT.toLowerCase() + "library");
		    if (dmxmmsrt == null) {
		    	dmxmmsrt = DMXMMSRT;
		    }		    
    		String[] syncSortCmd = dmxmmsrt.split(" ");
		    String[] syncSortArgs = new String[]{"-m","mapfile.dat","-i","sort.jcl"};
		    
		    String[] syncSortCombined = new String[syncSortCmd.length + syncSortArgs.length];
		    System.arraycopy(syncSortCmd, 0, syncSortCombined, 0, syncSortCmd.length);
		    System.arraycopy(syncSortArgs, 0, syncSortCombined, syncSortCmd.length, syncSortArgs.length);
		
		    String cmd = "";
		    for (String arg: syncSortCombined) {
		    	cmd+=arg+" ";
		    }
		    
		    if (debug)
	    	    Utils.log(false, "HCI001I", "COMMAND   : " + cmd);
	    	
		    Utils.log(false, "HCI256I", name);
	        // The sort's return code becomes this run's exit code.
	        utilRC = Utils.system(syncSortCombined, null, DMXSYSOUT, DMXSYSERR, library, null);						
	}

	private static void createMapFile(File mapFile, String[] jclCards, HashMap<String, String> dds) throws IOException {
		try (PrintStream ps = new PrintStream(mapFile)) {
			// Write data set information
			ps.println("SYSIN_DSN=sysin.dat");
			if (debug)
			    Utils.log(false, "HCI001I", "MAP FILE  : " + "SYSIN_DSN=sysin.dat");
			Iterator<Map.Entry<String, String>> iter = dds.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> pairs = iter.next();
				String ddName = pairs.getKey();
				String path =  pairs.getValue();
				// SORTLIB is skipped in either case, although only the upper and lower case
				// spellings are listed.
				if (getBlacklistedDDS().contains(ddName)) 
					continue;
				if (ddName.toLowerCase().startsWith("sortin")
					|| ddName.toLowerCase().startsWith("sortout")
					|| ddName.toLowerCase().startsWith("sortof")
					) {
					// A recognised access prefix such as "MF:" is stripped from the path so the
					// map file holds a plain file path; an unknown prefix is kept.
					int idx = path.indexOf(':');
					if (idx != -1) {
						String prot = path.substring(0, idx + 1);
						ArrayList<String> protValues = new ArrayList<String>(Arrays.asList("EC:", "MF:", "MF3:", "MF8:", "ENV:",
								"REMOTE:", "CISAM:", "DISAM:", "EISAM:", "AS400:", "ACU:", "IBM:", "IBMV:", "IBMVB:", "IBMVBD:", "SYNC:", "VSQL:", "VDB:"));
						if (protValues.contains(prot)) {
							path = path.substring(idx + 1);
						}
					}
				}
				DCB dcb = DCBFactory.getInstance();
				DCB overrideDcb = DCBFactory.getInstance();
				dcb.setDatasetNamePath(path);
				dcb.loadDCB(false);
				// Output datasets are removed before the sort rewrites them. This test is case
				// sensitive while the prefix test above is not.
				if (ddName.equals("sortout") || ddName.startsWith("sortof")) { // delete existing output datasets
					File f = new File(path);
					if (f.exists()) {
						f.delete();
					}
				}
				boolean lookAtIt = false;
				boolean dcbChanged = false;
				// Scans the DD's own card and its "// " continuation cards; the first other card
				// after it ends the scan.
				for (String aCard: jclCards) {
					if (aCard.startsWith("//" + ddName.toUpperCase() + " ")) {
						lookAtIt = true;
					} else if (lookAtIt && ! aCard.startsWith("// ")) {
						break;
					}
					String token = null;
					if (lookAtIt && (token = tokenize(aCard, "DSN")) != null) {
						// A DSN with a symbolic parameter is replaced by the last element of the
						// resolved path.
						if (token.contains("&")) {
							String[] splitPath = path.split("\\" + File.separator);
							if (splitPath.length > 0) {
								token = splitPath[splitPath.length  - 1];								
							}
						}
						dcb.setDatasetName(token);
						dcb.loadDCB(false);
					}
					if (lookAtIt && (token = tokenize(aCard, "LRECL")) != null) {
						try {
						    overrideDcb.setLrecl(Integer.parseInt(token));
						    dcbChanged = true;
						} catch (NumberFormatException nfe) {
							// ignore non-numeric LRECL
						}
					}
					if (lookAtIt && (token = tokenize(aCard, "BLKSIZE")) != null) {	 
						try {
						    overrideDcb.setBlksize(Integer.parseInt(token));
						    dcbChanged = true;
						} catch (NumberFormatException nfe) {
							// ignore non-numeric BLKSIZE
						}
					}
					if (lookAtIt && (token = tokenize(aCard, "RECFM")) != null) {
						// LSEQ or LN sets line sequential, but a RECFM the DCB accepts then resets
						// it to non-indexed.
						if ("LSEQ".equals(token) || "LN".equals(token)) {
							overrideDcb.setOrientation(DCB.Orientation.LINESEQUENTIAL);
							dcbChanged = true;
						}
						try {
							overrideDcb.setRecordFormat(token);
							overrideDcb.setOrientation(DCB.Orientation.NONINDEXED);
							dcbChanged = true;
						} catch (DCB.InvalidDCBException ex) {
							// ignore unrecognised RECFM values
						}
					}
				}
				// Only DDs with a resolved dataset name are written to the map file.
				if (dcb.getDatasetName() != null) {
					dcb.merge(overrideDcb);
					String ddUC = ddName.toUpperCase();
					ps.println(ddUC + "_DSN=" + path);
					if (debug)
						Utils.log(false, "HCI001I", "MAP FILE  : " + ddUC + "_DSN=" + path);

					// Line sequential files get only RECFM=LN; LRECL and BLKSIZE are left out for
					// them.
					if (dcb.getOrientation() != null && dcb.getOrientation() == DCB.Orientation.LINESEQUENTIAL) {
						ps.println(ddUC + "_RECFM=LN");
						if (debug)
							Utils.log(false, "HCI001I", "MAP FILE  : " + ddUC + "_RECFM=LN");
					} else {
						if (dcb.getLrecl() != null) {
								ps.println(ddUC + "_LRECL=" + dcb.getLrecl());
							if (debug)
								Utils.log(false, "HCI001I", "MAP FILE  : " + ddUC + "_LRECL=" + dcb.getLrecl());
						}
						if (dcb.getBlksize() != null) {
							ps.println(ddUC + "_BLKSIZE=" + dcb.getBlksize());
							if (debug)
								Utils.log(false, "HCI001I", "MAP FILE  : " + ddUC + "_BLKSIZE=" + dcb.getBlksize());
						}				
						if (dcb.getRecordFormat() != null) {
							String prot = dcb.toString(dcb.getRecordFormat());
							// Sort datasets under the IBMV or IBMVB protocol are mapped as "MV" in
							// place of their record format name. The debug log still shows the
							// unmapped format.
							if ((ddUC.startsWith("SORTIN") || ddUC.startsWith("SORTOUT") || ddUC.startsWith("SORTOF")) &&
									dcb.getProtocol() != null &&
								!dcb.getProtocol().isEmpty() &&
								(dcb.hasProtocol(DCB.Protocol.IBMV) || dcb.hasProtocol(DCB.Protocol.IBMVB))
								) {
								prot = "MV";
							}
							ps.println(ddUC + "_RECFM=" + prot);
							if (debug)
								Utils.log(false, "HCI001I", "MAP FILE  : " + ddUC + "_RECFM=" + dcb.toString(dcb.getRecordFormat()));
						}
					}
					// Overrides taken from JCL are saved to the catalog and copied to the GDG
					// base; otherwise the DCB is only released.
					if (dcbChanged) {
						// save the DCB overrides from the JCL
						dcb.saveDCB();
						// propagate them to the GDG base
						if (dcb.isOrganization(DCB.Organization.GDG)) {
							String dsNamePath = dcb.getDatasetNamePath();
							// The GDG base name is the last element of the dataset path.
							DCB gdgDCB = DCBFactory.getInstance(dsNamePath.substring(dsNamePath.lastIndexOf(File.separator)+1), dsNamePath, false);
							gdgDCB.mergeGDG(dcb);
							gdgDCB.saveDCB();
						}
						dcbChanged = false;
						continue;
					} else {
						dcb.unlockDCB();
					}
				}
			}
		}
	}

	/**
	 * Read SYSIN data
	 * 
	 * @return SYSIN data as a list of lines
	 * @throws IOException
	 */
	private static List<String> readSysinData() throws IOException {
		List<String> result = new ArrayList<>();
		
		// Reads standard input to its end and closes it; it cannot be read again.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(System.in))) {
			String line = null;
			
			while ((line = br.readLine()) != null) {
				result.add(line);
			}
		}
		return result;
	}
	
	/**
	 * Reads content file
	 * 
	 * @param input content file
	 * @return File data as a list of lines
	 * @throws IOException if file cannot be read
	 */
	private static List<String> readFileData(File input) throws IOException {
		List<String> result = new ArrayList<>();
		try (BufferedReader br = new BufferedReader(new FileReader(input))) {
			String line = null;
			
			while ((line = br.readLine()) != null) {
				result.add(line);
			}
		}
		return result;
	}

	/**
	 * Filters out unsupported or unrecognised sort options
	 * 
	 * @param lines input options
	 * @return output options
	 */
	private static List<String> filterUnsupportedSortOptions(List<String> lines) {
		List<String> result = new ArrayList<>(lines.size());
		String line;
		for (String options: lines) {
			line = options;
			// JCL statements keep their text; only control statements are filtered, and those
			// emptied by a filter are dropped.
			if (!line.startsWith("//"))
			    // filter only lines which are not JCL statements
			    line = filterUnsupportedSortOptions(line);	
			if (line != null)
				result.add(line);
		}

		return result;
	}
	/**
	 * Dump/Write fix length file from linesList
	 * 
	 * @param lines lines to be written to file
	 * @param lineLength individual line length
	 * @param outFile file to be written to.
	 * @throws IOException if the file cannot be written
	 */
	private static void storeToFixedFile(List<String> lines, int lineLength, File outFile) throws IOException {
		try (PrintWriter pw = new PrintWriter(new FileOutputStream(outFile))) {
			for (String line: lines) {
				if (debug)
					Utils.log(false, "HCI001I", outFile.getName() + ": " + line);
				// Records are padded but not cut or terminated; a line longer than lineLength is
				// written whole.
				pw.write(rightPadding(line, lineLength));
			}
		}
	}
	/*
	 * Add white space at end of line. 
	 * 
	 * @param str lines to be appended
	 * @param num number of characters in a line
	 * @return new formated line.
	 */
    private static String rightPadding(String str, int num) {
      // Left-justifies within num characters, e.g. ("AB", 5) gives "AB   ". A num of zero throws a
      // format exception.
      return String.format("%1$-" + num + "s", str);
    }
    /**
	 * Dump/Write file from linesList
	 * 
	 * @param lines lines to be written to file
	 * @param outFile file to be written to.
	 * @throws IOException if the file cannot be written
	 */
	private static void storeToFile(List<String> lines, File outFile) throws IOException {
		try (PrintWriter pw = new PrintWriter(new FileOutputStream(outFile))) {
			for (String line: lines) {
				if (debug)
					Utils.log(false, "HCI001I", outFile.getName() + ": " + line);
				pw.write(line + System.lineSeparator());
			}
		}
	}	
	/**
	 * Remove Syncsort +INC.. statements.
	 * 
	 * @param lines
	 * @return
	 */
	private static List<String> removeIncludeStatements(List<String> lines) {
		List<String> result = new ArrayList<>(lines.size());
		for (String line: lines) {
			if (!line.startsWith("+INC")) {
			  result.add(line);
			}
		}
		return result;
	}
	/**
	 * 
	 * @param lines
	 * @return new list of lines filtered for SORTLIB, SORTWRK and SORTWK DD statements
	 */
	private static List<String> filterUnsupportedDDNames(List<String> lines) {
		List<String> result = new ArrayList<>(lines.size());
		boolean skipLine = false;
        for (String line: lines) {
            Matcher DDNameMatcher = DDName.matcher(line);
            if (DDNameMatcher.find()) {
                // Skipping stays on from a SORTLIB, SORTWRK or SORTWK DD card until the next DD
                // card, so its continuation cards are dropped too.
                skipLine = (line.startsWith("//SORTLIB") ||
                	  line.startsWith("//SORTWRK") ||
                	  line.startsWith("//SORTWK") 
                       );
            }

            if (skipLine)
            	continue;
            result.add(line);
        }
        return result;
	}	
	private static boolean checkIfSYSIPTasINPUT(List<String> lines) {
        for (String line: lines) {
            Matcher inpfilMatcher = INPFIL_PATTERN.matcher(line);
            if (inpfilMatcher.matches()) {
            	String inpfilArgument = inpfilMatcher.group(1).trim();
            	if ("SYSIPT".equalsIgnoreCase(inpfilArgument)) 
            		return true;
            }
        }
        return false;
	}
    private static List<String> addSYSIPTSortinDD(List<String> lines) {
    	// Inserted after the first JCL line. This DD names SYSIPT.txt while the data is written to
    	// sysipt.txt, which matters on case-sensitive file systems.
    	String line1 = "//SORTIN  DD DISP=(SHR,KEEP,KEEP),";
    	String line2 = "//   DSN=SYSIPT.txt, ";
    	String line3 = "//   DCB=(RECFM=F,LRECL=80) ";
    	// insert the SORTIN DD after the first line
		lines.add(1, line1);
		lines.add(2, line2);
		lines.add(3, line3);
		return lines;
	}
	/**
	 * Returns all lines up to and including 'END'
	 * 
	 * @param lines input list of lines
	 * @return new list of sort option lines
	 */
	private static List<String> getSortOptionsLines(List<String> lines) {
		List<String> result = new ArrayList<>(lines.size());
		for (String line: lines) {
			result.add(line);
			// The END card is kept in the options; with no END every line is returned.
			if ("END".equalsIgnoreCase(line.trim())) {	
				break;				
			}
		}		
		return result;		
	}	
	/**
	 * getSYSIPT data
	 * @param lines input list of lines
	 * @return lines following 'END'
	 */
	private static List<String> getSYSIPTdata(List<String> lines) {
		List<String> result = new ArrayList<>(lines.size());
		boolean skip = true;
		for (String line: lines) {
			if (!skip) {
				result.add(line);				
			}
			// Only lines after the first END are data; with no END the result is empty.
			if ("END".equalsIgnoreCase(line.trim())) {			
				skip = false;
			}
		}		
		return result;		
	}	
	/* List of blacklisted DDs */
	private static List<String> getBlacklistedDDS() {
		return  Arrays.asList("SORTLIB", "sortlib");
	}
	// filter patterns
	private final static Pattern[] inputPatternsToIgnore = new Pattern[]{
			Pattern.compile("^\\s*OPTION PRINT.*?$"), Pattern.compile(",?\\s*WORK=.*?$"), Pattern.compile("^\\s*INPFIL .*?$"), 
			Pattern.compile("^\\s*(MERGE|SORT).*(?<remove>(ORDER=\\w+,)|(,ORDER=\\w+)|(\\sORDER=\\w+)).*$"), 
			// yet another to remove BLKSIZE, BUFLIM, BUFOFF, CARDS, CLOSE, LRECL, OPEN, PAGES
			// => VSE only (do not remove) : CBUF=nnnnn, CBUFW=nnnnn, EBUF=nnnnn, KEYDIR=nnnnn, KEYLEN=nnnnn, MBUF=nnnnn, VRECL=nnnnn, VRECT=nnnnn
			Pattern.compile("^\\s*OUTFIL .*?(?<remove>(BLKSIZE|BUFLIM|BUFOFF|CARDS|CLOSE|LRECL|OPEN|PAGES)=\\w+,?)"),
			// and DISK, ESDS, EXIT, FREEOUT, KSDS, NOTPMK, OUTPUT, PRINT, PUNCH, REUSE, RRDS, SPAN, SYSLST, TAPE, TOL
			Pattern.compile("^\\s*OUTFIL .*?(?<remove>(DISK|ESDS|EXIT|FREEOUT|KSDS|NOTPMK|OUTPUT|PRINT|PUNCH|REUSE|RRDS|SPAN|SYSLST|TAPE|TOL),?)"),
			// and trailing commas or empty OUTFIL statements
			Pattern.compile("^\\s*OUTFIL .*?(?<remove>,)\\s*$"),
			Pattern.compile("^\\s*OUTFIL\\s*$")
	};
	/**
	 * Removes unsupported options from the Sort input
	 * 
	 * @param line input lines
	 * @return Filtered input line
	 */
	protected static String filterUnsupportedSortOptions(String line) {
		if (line.length() > ACCEPTED_SYSIN_LINE_LENGTH)
			line = line.substring(0, ACCEPTED_SYSIN_LINE_LENGTH);
		for (Pattern p: inputPatternsToIgnore) {
			Matcher m = p.matcher(line);
			while (m.find()) {
				String removeGroup = null;
				try {
					removeGroup = m.group("remove");
				} catch (IllegalArgumentException e) { // swallow - it just means that group does not exist
				}
				if (removeGroup == null || "".equals(removeGroup)) {
					// Exclude whole match!
					line = line.substring(0, m.start()) + line.substring(m.end(), line.length());
				} else {
					// Exclude only a group
					line = line.substring(0, m.start("remove")) + line.substring(m.end("remove"), line.length());
				}
				// A line emptied by filtering is returned as null so the caller drops it.
				if (line.trim().isEmpty()) {
					return null;
				}
				// The matcher is rebuilt because the line changed; a pattern that matches but
				// removes nothing would loop forever.
				m = p.matcher(line);
			}
		}
    	
		return line;
	}	

}
