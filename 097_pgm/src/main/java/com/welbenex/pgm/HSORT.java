/*
 * Runs a sort step described by JCL and control statements. main reads sort.jcl and the control
 * cards from standard input, strips statements and DD cards that are not handled, and writes a
 * cleaned sort.jcl and sysin.dat. It also builds mapfile.dat, which lists each DD's dataset path
 * and record attributes. It then re-reads sysin.dat and mapfile.dat to fill the static fields
 * (file names, record length, key specs, include, INREC, OUTREC and SUM fields) that
 * invokeBigSorter reads, so they must be set before it runs. The sort uses the bigsorter library
 * with fixed-size records, and the output file is then rewritten in place for SUM and after that
 * for OUTREC.
 */
package com.welbenex.pgm;

import com.github.davidmoten.bigsorter.Serializer;
import com.github.davidmoten.bigsorter.Sorter;
import com.welbenex.ebp.EBP;
import com.welbenex.jcl.DCB;
import com.welbenex.pgm.sort.IncludeCondition;
import com.welbenex.pgm.sort.SORTSysInParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HSORT {
	/**
	 * Control statements are cut to this many characters before filtering, so any text past this
	 * column is ignored.
	 */
	private static final int ACCEPTED_SYSIN_LINE_LENGTH = 72;

	/**
	 * Result code of the run. A failing step sets 8 or 16, and the parsing and sorting phases run
	 * only while it is still 0; main passes it to System.exit.
	 */
	public static int utilRC = 0;
	
    private final static String name = "HSORT";//NON-NLS
	
	/**
	 * Matches the start of a DD statement such as "//SORTIN DD"; filterUnsupportedDDNames uses it
	 * to find where each DD's cards begin.
	 */
	private static final Pattern DDName = Pattern.compile("\\/\\/(\\w)+\\s*DD");
	/**
	 * Matches a whole INPFIL statement and captures everything after the keyword.
	 */
	private static final Pattern INPFIL_PATTERN = Pattern.compile("^\\s*INPFIL\\s+(.*?)$");
	
	
	/**
	 * When set, map file entries and every line written by storeToFile are logged; main switches
	 * it on.
	 */
	private static boolean debug = false;
	private static Charset charset;
	private static SortUtils sortUtils;
	/**
	 * These fields are filled by main from sysin.dat and mapfile.dat before invokeBigSorter reads
	 * them. The INREC, OUTREC and SUM lists stay null when the matching statement is absent.
	 */
	private static String inputFileName;
	private static String outputFileName;
	private static List<UtilsParser.SortFieldSpec> sortFieldSpecs;
	private static int recordLength;
	private static List<IncludeCondition> includeConditions;
	private static List<String> parsedOutRecFields;
	private static List<String> parsedInRecFields;
	private static List<String> parsedSumFields;
	
	
	private static final SORTSysInParser sortSysInParser = new SORTSysInParser();
	
	
	/**
	 * Returns the value after keyword= up to the first comma, with parentheses and quotes removed,
	 * or null unless the keyword splits the card into exactly two parts. For "//
	 * DCB=(RECFM=F,LRECL=80)" with LRECL, the parts are "//   DCB=(RECFM=F," and "80)"; "80)" is
	 * kept and stripped to "80", and with RECFM the result is "F".
	 */
	private static String tokenize(String aCard, String keyword) {
		String [] splits = null;
		String token = null;

		splits = aCard.split(keyword+"=");
		if (splits.length == 2) {
			String [] commaSeparated = splits[1].split(",");
			if (commaSeparated.length == 0) {
				String[] blankSeparated = splits[1].split(" ");
			
				if (blankSeparated.length == 0)
					token = splits[1];
				else
					token = blankSeparated[0];
			} else {
				token = commaSeparated[0];
			}
		}
		
		if (token != null)
			token = token.replace("(","").replace(")","").replace("'","");//NON-NLS
		
		return token;

	}	

	
	/**
	 * This is the main entry point to the utility.
	 * 
	 * @param argv command line arguments
	 */
	public static void main(String argv[]) {
		Utils.parseArgs(argv);
		charset = getFileToSortCharset();
		sortUtils = new SortUtils(charset);
		debug = true;
		
		Utils.SYSPRINT = Utils.setupDD("SYSTSPRT", System.out);
		Utils.welcome(name);
		
		utilRC = 0;
		String[] jclCards = null;					    
				
	    HashMap<String,String>  dds = Utils.getDDNames();
	    // A missing DD table sets code 8 but processing goes on; the map file is then skipped,
	    // because it needs both the cards and the DDs.
	    if (dds == null) {
			Utils.log(false, "HCI259E");//NON-NLS
		    utilRC = 8;
		} 
		
	    jclCards = Utils.getJCLCards();
		if (null== jclCards) {
			Utils.log(false, "HCI250E", "SORT.JCL");//NON-NLS
		    utilRC = 16;
		} else if (debug) {
			for (String aCard : jclCards) {
				Utils.log(false, "HCI001I", "JCL FILE  : " + aCard);//NON-NLS
			}
		}

		
		// Generate the mapfile
		try {
			// The JCL is scanned for INPFIL SYSIPT before filterUnsupportedSortOptions runs,
			// because that filter drops INPFIL lines.
			List<String> sortJCLDataList = readFileData(new File("sort.jcl"));
			boolean isSYSIPTasINPUT = checkIfSYSIPTasINPUT(sortJCLDataList);
			sortJCLDataList = filterUnsupportedSortOptions(sortJCLDataList);	
			sortJCLDataList = filterUnsupportedDDNames(sortJCLDataList);
			sortJCLDataList = removeIncludeStatements(sortJCLDataList);

			List<String> sysinDataList = readSysinData();
			// With SYSIPT as input, standard input holds control statements up to END followed by
			// the records themselves. The records go to sysipt.txt, which becomes the SORTIN path,
			// a SORTIN DD is added to the JCL, and only the statements through END stay as control
			// cards.
			if(isSYSIPTasINPUT) {
				List<String> sysiptData = getSYSIPTdata(sysinDataList);
				// Logging is suspended while sysipt.txt is written so storeToFile does not echo
				// every data record, then restored.
				boolean tmpdebug = debug;
				debug = false;
				storeToFile(sysiptData,new File("sysipt.txt"));//NON-NLS
				debug = tmpdebug;
				dds.put("SORTIN", "sysipt.txt");//NON-NLS
				sortJCLDataList = addSYSIPTSortinDD(sortJCLDataList);
				sysinDataList = getSortOptionsLines(sysinDataList);
			}
			sysinDataList = filterUnsupportedSortOptions(sysinDataList);
			storeToFile(sysinDataList,new File("sysin.dat"));//NON-NLS
			new File("sort.jcl").delete();

			storeToFile(sortJCLDataList,new File("sort.jcl"));//NON-NLS
			if (jclCards != null && dds != null) {
				createMapFile(new File("mapfile.dat"), jclCards, dds);
			}

		} catch (IOException e) {
			e.printStackTrace();
			Utils.log(false, "HCI258E");//NON-NLS
		    utilRC = 16;
		}
		
		
		
		boolean isInclude = true;
		boolean containsOutRec = false;
		boolean containsSumField = false;
		if (0 == utilRC) {
			try {
				File sysIn = new File("sysin.dat");
				List<String> sysInRead = readFileData(sysIn);
				// The input and output file names come from mapfile.dat, so this step fails with
				// an IOException when the map file was not written.
				String[] inputOutputFileNames = sortSysInParser.getInputOutputFileNames(readFileData(new File("mapfile.dat")));
				inputFileName = inputOutputFileNames[0];
				outputFileName = inputOutputFileNames[1];
				recordLength = sortSysInParser.getRecordLength(readFileData(sysIn));
				sortFieldSpecs = sortUtils.getSortFieldSpecs(sortSysInParser.getSortExpressions(sysInRead));
				includeConditions = sortSysInParser.parseIncludeCondition(sysInRead);
				// OMIT is looked for only when include conditions were parsed; finding it anywhere
				// flips isInclude, which the sort filter receives.
				if (includeConditions != null) {
					if (isConditionFound(sysInRead, "OMIT"))
						isInclude = false;
				} 	
			
				// isConditionFound is a plain substring test, so the keyword anywhere in any line,
				// even inside other text, enables the section.
				if (isConditionFound(sysInRead, "INREC"))
					parsedInRecFields = sortSysInParser.getFieldsFor(sysInRead, "INREC");
				
				if (isConditionFound(sysInRead, "OUTREC")) {
					containsOutRec = true;
					parsedOutRecFields = sortSysInParser.getFieldsFor(sysInRead, "OUTREC");
				}
				
				if (isConditionFound(sysInRead ,"SUM")) {
					containsSumField = true;
					parsedSumFields = sortSysInParser.getFieldsFor(sysInRead, "SUM");
				}
				
				
				
						
			} catch (IOException e) {
				Utils.log(false, "HCI250E", "MAPFILE");//NON-NLS
				utilRC = 8;
			}	
			
			if (0 == utilRC) {
				try {
					invokeBigSorter(isInclude, containsOutRec, containsSumField);
				} catch (IOException e) {
					Utils.log(false, "HCI250E", "OUTPUTFILE");//NON-NLS
					utilRC = 8;
				}
			}
		
		}
		Utils.log(false, "HCI257I", "HSORT", utilRC);//NON-NLS
		Utils.goodBye(name, utilRC);
		System.exit(utilRC);
	}
	
	 /**
	  * Reads ebp.fileforsort.charset from ebp.properties in the directory named by the ebppropdir
	  * environment variable, or in EBP.getHome() when it is unset. An unreadable file or a missing
	  * or empty property gives ISO-8859-1, while an unknown charset name makes Charset.forName
	  * throw.
	  */
	 public static Charset getFileToSortCharset() {	        String ebpPropDir = System.getenv("ebppropdir");	 
        if (ebpPropDir == null) {
            ebpPropDir = EBP.getHome();
        }
        String propertiesFileName = ebpPropDir + File.separator + "ebp.properties";
        Properties properties = new Properties();
        try (InputStream inputStream = new FileInputStream(propertiesFileName)) {
			properties.load(inputStream);
		} catch (IOException e) {
			Utils.log(false, "HCI250E", "ebp.properties");//NON-NLS 
			return StandardCharsets.ISO_8859_1;
		}
        String charsetName = properties.getProperty("ebp.fileforsort.charset");//NON-NLS
        if (charsetName == null || charsetName.isEmpty() ) {
			return StandardCharsets.ISO_8859_1;
		} else {
			return Charset.forName(charsetName);
		}	 
	 }
	/**
	 * Records of recordLength bytes pass through the include/omit filter and the INREC mapping
	 * registered on the sorter, are ordered by HSortComparator over the sort keys, and are written
	 * to the output file. SUM then runs over the sorted output, and OUTREC runs last, so summing
	 * sees records before output reformatting.
	 */
	private static void invokeBigSorter(boolean isInclude, boolean containsOutRec, boolean containsSumField) throws IOException {
            Sorter
            .serializer(Serializer.fixedSizeRecord(recordLength))
            .comparator(new HSortComparator(sortFieldSpecs, charset))
            .input(new File(inputFileName))
            .filter(record -> sortUtils.isConditionApplied(record, includeConditions, isInclude))
            .map(record -> sortUtils.manipulateRecord(record, parsedInRecFields))
            .output(new File(outputFileName))
            .sort();
            
            if (containsSumField) {
            	// The summed records replace the whole output file.
            	List<byte[]> summedRecords = sortUtils.getSummedRecords(outputFileName,recordLength, parsedSumFields, sortFieldSpecs);
            	copyToOutputFile(summedRecords,new File(outputFileName));
            }
            
            if (containsOutRec) {
            	manipulateOutputFileWithOUTRECFields(outputFileName);
            }
	}

	/**
	 * Reads the output file in recordLength chunks, applies the OUTREC fields to each and keeps
	 * every result in memory before overwriting that same file, since writing it while reading
	 * would clobber unread records.
	 */
	private static void manipulateOutputFileWithOUTRECFields(String outputFileName) throws IOException {
		List<byte[]> outRecResult = new ArrayList<byte[]>();
		try (InputStream inputStream = new FileInputStream(new File(outputFileName))) {
			byte[] currentRecord = new byte[recordLength];
			while (inputStream.read(currentRecord) != -1) {
				// Decoding and re-encoding with the configured charset produces a fresh byte array
				// for each record, so the reused read buffer is never the array handed to
				// manipulateRecord.
				String record = new String(currentRecord, charset);
				byte[] newRecord = sortUtils.manipulateRecord(record.getBytes(charset), parsedOutRecFields);
				outRecResult.add(newRecord);
			}
		 }
		 copyToOutputFile(outRecResult,new File(outputFileName));
	}

	/**
	 * Truncates the file and writes the records back to back in list order, with no separators.
	 */
	private static void copyToOutputFile(List<byte[]> result, File output) throws IOException {
		try (OutputStream outputStream = new FileOutputStream(output)) {
			for (byte[] record : result) {
				outputStream.write(record);
			}
			outputStream.flush();
		 }
	}

	private static boolean isConditionFound(List<String> sysInRead, String condition) {
		for (String line : sysInRead) {
			if (line.contains(condition)) {
				return true;
			}
		}
		return false;
	}

	private static void createMapFile(File mapFile, String[] jclCards,
			HashMap<String, String> dds) throws IOException {
		try (PrintStream ps = new PrintStream(mapFile)) {

			// The SYSIN entry comes first and points at the filtered control cards written
			// earlier.
			ps.println("SYSIN_DSN=sysin.dat");//NON-NLS

			if (debug) {
				Utils.log(false, "HCI001I", "MAP FILE  : SYSIN_DSN=sysin.dat");//NON-NLS
			}

			Iterator<Map.Entry<String, String>> iter =dds.entrySet().iterator(); 
			while (iter.hasNext()) {
				Map.Entry<String,String> pairs =  (Map.Entry<String,String>)iter.next();
				String ddName=(String)pairs.getKey();
				String path = (String)pairs.getValue();
				// SORTLIB is skipped only when spelled in one of these two cases.
				if (getBlacklistedDDS().contains(ddName))
					continue;
				
				// Because we support URL protocols, if the path includes a protocol, we
				// need to strip it off before we continue processing.
				if (ddName.toLowerCase().startsWith("sortin") || ddName.toLowerCase().startsWith("sortout") ||//NON-NLS
					ddName.toLowerCase().startsWith("sortof")) {//NON-NLS
 
						// Only prefixes in the list below are stripped: "MF:/data/in.dat" becomes
						// "/data/in.dat", while an unlisted prefix such as "C:" stays part of the
						// path.
						int idx = path.indexOf(':');
						if (idx!=-1) {
							String prot = path.substring(0,idx+1);
							ArrayList<String>protValues = new ArrayList<String>(
									Arrays.asList("EC:", "MF:", "MF3:", "MF8:", "ENV:", "REMOTE:",//NON-NLS
													"CISAM:", "DISAM:", "EISAM:", "AS400:",//NON-NLS
													"ACU:", "IBM:", "IBMV:", "IBMVB:", "IBMVBD:",//NON-NLS
													"SYNC:", "VSQL:", "VDB:"));//NON-NLS
							if (protValues.contains(prot))
								path = path.substring(idx+1);
						}
					}
			        DCB dcb = new DCB();
			        DCB overrideDcb = new DCB();
				    dcb.setDatasetNamePath(path);
				    dcb.loadDCB(false);
				    
					// For the sortout or sortof, delete the existing file/folder.
				    if (ddName.equals("sortout") || ddName.startsWith("sortof") ) {
				    	File staleFile = new File(path);
				    	if (staleFile.exists())
				    		staleFile.delete();
				    }
				    
			    boolean lookAtIt = false;
			    boolean dcbChanged = false;
				// Cards are read from the one starting with "//" plus the upper-cased DD name and
				// a blank, through the following cards starting with "// ". The scan stops at the
				// first other card after that.
				for (String aCard : jclCards) {
					if (aCard.startsWith("//"+ddName.toUpperCase()+" ")) {
						lookAtIt = true;
                    } else if (lookAtIt && !aCard.startsWith("// ")) {
						break;
					}
					String token = null;
                    if (lookAtIt) {
						token = tokenize(aCard, "DSN");
						if (token!=null) {
							// A DSN containing "&" is replaced by the last component of the mapped
							// path.
							if(token.contains("&")) {
								String[] splitPath = path.split("\\" + File.separator);
								if(splitPath.length > 0) {
									token = splitPath[splitPath.length - 1];
								}
							}
							dcb.setDatasetName(token);
							dcb.loadDCB(false);
						}
					}
					if (lookAtIt) {
						token = tokenize(aCard, "LRECL");
						if (token!=null) {
							try {
								overrideDcb.setLrecl(Integer.parseInt(token));
								dcbChanged = true;
							} catch (NumberFormatException badLrecl) {
								// Ignore a non-numeric LRECL
							}
						}
						token = tokenize(aCard, "BLKSIZE");
						if (token!=null) {
							try {
								overrideDcb.setBlksize(Integer.parseInt(token));
								dcbChanged = true;
							} catch (NumberFormatException badBlksize) {
								// Ignore a non-numeric BLKSIZE
							}
						}
						token = tokenize(aCard, "RECFM");//NON-NLS
						if (token!=null) {
							// LSEQ or LN first sets line-sequential orientation. If
							// setRecordFormat then accepts the token, orientation becomes
							// NONINDEXED; if it throws, the line-sequential setting stays.
							if ("LSEQ".equals(token) || "LN".equals(token)) {//NON-NLS
								overrideDcb.setOrientation(DCB.Orientation.LINESEQUENTIAL);
								dcbChanged = true;
							}
							try {
								overrideDcb.setRecordFormat(token);
								overrideDcb.setOrientation(DCB.Orientation.NONINDEXED);
								dcbChanged = true;
							} catch(DCB.InvalidDCBException badFormat) {
								// Ignore an unknown RECFM
							}
						}
					}
				}
				// Entries are written only for DDs whose DCB has a dataset name, and only after
				// the JCL overrides are merged in.
				if (dcb.getDatasetName()!=null) {
					dcb.merge(overrideDcb);
					ddName=ddName.toUpperCase();
					ps.println(ddName+"_DSN="+path);//NON-NLS
					if (debug) {
						Utils.log(false, "HCI001I", "MAP FILE  : " + ddName+"_DSN="+path);//NON-NLS
					}

					// A line-sequential dataset gets only RECFM=LN, with no LRECL or BLKSIZE
					// entries.
					if (dcb.getOrientation() != null && dcb.getOrientation() == DCB.Orientation.LINESEQUENTIAL) {
						ps.println(ddName+"_RECFM=LN");//NON-NLS
						if (debug) {
							Utils.log(false, "HCI001I", "MAP FILE  : " + ddName+"_RECFM=LN");//NON-NLS
						}
					} else {
						if (dcb.getLrecl() != null) {
							ps.println(ddName+"_LRECL="+dcb.getLrecl());//NON-NLS
							if (debug) {
								Utils.log(false, "HCI001I", "MAP FILE  : " + ddName+"_LRECL="+dcb.getLrecl());//NON-NLS
							}
						}
	
						if (dcb.getBlksize() != null ) {
							ps.println(ddName+"_BLKSIZE="+dcb.getBlksize());//NON-NLS
							if (debug) {
								Utils.log(false, "HCI001I", "MAP FILE  : " + ddName+"_BLKSIZE="+dcb.getBlksize());//NON-NLS
							}
						}
						
						if (dcb.getRecordFormat() != null) {
							String prot = dcb.toString(dcb.getRecordFormat());
							
							// SORTIN, SORTOUT and SORTOF datasets with the IBMV or IBMVB protocol
							// are written as RECFM=MV, but the debug log shows the format before
							// this replacement.
							if ((ddName.startsWith("SORTIN") || ddName.startsWith("SORTOUT") || ddName.startsWith("SORTOF"))//NON-NLS
							 && dcb.getProtocol() != null
							 && !dcb.getProtocol().isEmpty() 
							 && ((dcb.hasProtocol(DCB.Protocol.IBMV) || dcb.hasProtocol(DCB.Protocol.IBMVB) ) )
								)
								prot = "MV";//NON-NLS
							
							ps.println(ddName+"_RECFM="+prot);//NON-NLS
							if (debug) {
								Utils.log(false, "HCI001I", "MAP FILE  : " + ddName+"_RECFM="+dcb.toString(dcb.getRecordFormat()));//NON-NLS
							}
						}
					}
					
					// DCB overrides from the JCL are saved. A GDG also gets a DCB named after the
					// last path component, merged from this one and saved.
					if (dcbChanged) {
						dcb.saveDCB();
						
						if (dcb.isOrganization(DCB.Organization.GDG)) {
							String dsNamePath = dcb.getDatasetNamePath();
							DCB gdgDCB = new DCB(dsNamePath.substring(dsNamePath.lastIndexOf(File.separator)+1), dsNamePath, false);
							gdgDCB.mergeGDG(dcb);
							gdgDCB.saveDCB();
						}
						dcbChanged = false;
					} else {
						dcb.unlockDCB();
					}
				}
		    }
		}
	}
	
	
	/**
	 * Reads all of standard input with the platform default charset. Closing the reader also
	 * closes System.in, so this can run only once.
	 */
	private static List<String> readSysinData() throws IOException {
		List<String> result = new ArrayList<String>();
		try(BufferedReader br = new BufferedReader(new InputStreamReader(System.in))) {
			String line = null;
			while ((line = br.readLine()) != null) {
				result.add(line);
			}
		}
		return result;
	}
	
	
	/**
	 * FileReader decodes with the platform default charset, not the configured sort charset.
	 */
	private static List<String> readFileData(File input) throws IOException {
		List<String> result = new ArrayList<String>();
		try (BufferedReader br = new BufferedReader(new FileReader(input))) {
			String line = null;
			while ((line = br.readLine()) != null) {
				result.add(line);
			}
		}
		return result;
	}
	
	/*
	 * Process all non-JCL lines to filter out unsupported options.
	 * Lines left empty after filtering are dropped.
	 */
	private static List<String> filterUnsupportedSortOptions(List<String> lines) {
		List<String> result = new ArrayList<String>(lines.size());
		for (String line : lines) {
			if (!(line.startsWith("//"))) {
				line = filterUnsupportedSortOptions(line);
			}
			if (line != null) {
				result.add(line);
			}
		}
		return result;
	}
	
	/**
	 * Overwrites the file and ends every line, including the last, with the platform line
	 * separator.
	 */
	private static void storeToFile(List<String> lines, File outFile) throws IOException {
		try (PrintWriter pw = new PrintWriter(new FileOutputStream(outFile))){
			for (String line : lines) {
				if (debug) {
					Utils.log(false, "HCI001I", outFile.getName() + ": " + line);//NON-NLS
				}
				pw.write(line + System.lineSeparator());
			}
		}
	}
	

	private static List<String> removeIncludeStatements(List<String> lines) {
		List<String> result = new ArrayList<String>(lines.size());
		for (String line : lines)  {
			// The "+INC" prefix is matched case-sensitively at column one.
			if (!(line.startsWith("+INC")))
				result.add(line);
		}
		return result;
	}
	
	/**
	 * SORTLIB, SORTWRK and SORTWK DDs are not supported, so their
	 * card lines need not be added to the JCL proc to be executed.
	 */
	private static List<String> filterUnsupportedDDNames(List<String> lines) {
		List<String> result = new ArrayList<String>(lines.size());
		Matcher DDNameMatcher;
		// skipLine carries over until the next DD statement. After "//SORTWK01 DD UNIT=SYSDA", its
		// continuation card "//   SPACE=..." is also dropped, and "//SORTOUT DD ..." turns
		// skipping off again.
		boolean skipLine = false;
		for (String line : lines) {
			DDNameMatcher = DDName.matcher(line);
			if (DDNameMatcher.find()) 	{	
				skipLine = (line.startsWith("//SORTLIB") || line.startsWith("//SORTWRK") || line.startsWith("//SORTWK") ? true : false);
			}

			if (skipLine)
				continue;
		
			result.add(line);
		}
		
		return result;
	}

	
	/**
	 * True only when a line is exactly INPFIL followed by SYSIPT in any case; "INPFIL SYSIPT,X"
	 * captures "SYSIPT,X" and does not count.
	 */
	private static boolean checkIfSYSIPTasINPUT(List<String> lines) {
		boolean result = false;
		for (String line : lines) {
			Matcher inpfilMatcher = INPFIL_PATTERN.matcher(line);
			if (inpfilMatcher.matches()) {
				String inpfilArgument = inpfilMatcher.group(1).trim();
				if ("SYSIPT".equalsIgnoreCase(inpfilArgument)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Adds the following cards for the SYSIPT to SORTIN mapping
	 * //SORTIN  DD DISP=(SHR,KEEP,KEEP),
	   //   DSN=SYSIPT.txt, 
       //   DCB=(RECFM=F,LRECL=80) 
	 */
	private static List<String> addSYSIPTSortinDD(List<String> lines) {
		String line1 = "//SORTIN  DD DISP=(SHR,KEEP,KEEP),";//NON-NLS
		String line2 = "//   DSN=SYSIPT.txt, ";//NON-NLS
	    String line3 = "//   DCB=(RECFM=F,LRECL=80) "; //NON-NLS
	    // The cards go right after the first card of the passed list, which is changed in place;
	    // an empty list makes add throw IndexOutOfBoundsException.
	    lines.add(1, line1);
	    lines.add(2, line2);
	    lines.add(3, line3);
	    return lines;
	}
	
	// Returns the lines representing the sort feld01, sort feld02 ... and END
	private static List<String> getSortOptionsLines(List<String> lines) {
		// Keeps lines through the first END, inclusive, or all lines when none has END. For "SORT
		// FIELDS=(1,5,CH,A)", "END", "rec1", "rec2" it keeps the first two, and getSYSIPTdata
		// returns the other two.
		List<String> result = new ArrayList<String>(lines.size());
		for (String line : lines) {
			result.add(line);
			if ("END".equalsIgnoreCase(line.trim())) {
				break;
			}
		}
		return result;
	}
	
	/*
	 * Assumes that the sysin cards are present and SYSIPT is the input.
	 * Hence this method should not be used if there are no sysin cards.
	 */
	private static List<String> getSYSIPTdata(List<String> lines) {
		// Returns every line after the first END, later END lines included, and an empty list when
		// no line is END.
		List<String> result = new ArrayList<String>(lines.size());
		boolean skip = true;
		for (String line : lines) {
			if (skip == false) {
				result.add(line);
			}
			if ("END".equalsIgnoreCase(line.trim())) {
				skip = false;
			}
		}
		return result;
	}
	
	private static List<String> getBlacklistedDDS() {
		return Arrays.asList("SORTLIB","sortlib");
	}
	
	/**
	 * Patterns with a "remove" group cut only that group, and the others cut their whole match.
	 * Order matters, because the last two OUTFIL patterns clear the trailing comma and the bare
	 * keyword that the earlier OUTFIL patterns can leave behind.
	 */
	private static final Pattern[] inputPatternsToIgnore = {
			Pattern.compile("^\\s*OPTION PRINT.*?$"),
			Pattern.compile(",?\\s*WORK=.*?$"),
			Pattern.compile("^\\s*INPFIL .*?$"),
			Pattern.compile("^\\s*(MERGE|SORT).*(?<remove>(ORDER=\\w+,)|(,ORDER=\\w+)|(\\sORDER=\\w+)).*$"),
			Pattern.compile("^\\s*OUTFIL .*?(?<remove>(BLKSIZE|BUFLIM|BUFOFF|CARDS|CLOSE|LRECL|OPEN|PAGES)=\\w+,?)"),
			Pattern.compile("^\\s*OUTFIL .*?(?<remove>(DISK|ESDS|EXIT|FREEOUT|KSDS|NOTPMK|OUTPUT|PRINT|PUNCH|REUSE|RRDS|SPAN|SYSLST|TAPE|TOL),?)"),
			Pattern.compile("^\\s*OUTFIL .*?(?<remove>,)\\s*$"),
			Pattern.compile("^\\s*OUTFIL\\s*$")
	};
	
	/**
	 * Each pattern is applied until it no longer matches, and null is returned once the line is
	 * blank. "  OUTFIL LRECL=80,TAPE" loses "LRECL=80," and then "TAPE", leaving "  OUTFIL ". The
	 * bare-OUTFIL pattern then removes the whole line, so the result is null.
	 */
	protected static String filterUnsupportedSortOptions(String line) {
		if (line.length() > ACCEPTED_SYSIN_LINE_LENGTH) {
			line = line.substring(0, ACCEPTED_SYSIN_LINE_LENGTH);
		}
		for (Pattern p : inputPatternsToIgnore) {
			// After each removal the pattern is matched again from the start of the shortened
			// line, so every occurrence is removed.
			for (Matcher m = p.matcher(line); m.find(); m = p.matcher(line)) {
				String removeGroup = null;
				try {
					removeGroup = m.group("remove");
				} catch(IllegalArgumentException noSuchGroup) {
					// Do nothing as removeGroup is already null
				}
				// When a pattern has no remove group, or the group matched nothing, the whole
				// match is cut instead.
				if (removeGroup!=null && !"".equals(removeGroup)) {//NON-NLS
					line = line.substring(0, m.start("remove")) + line.substring(m.end("remove"),line.length());
				} else {
					line = line.substring(0,m.start()) + line.substring(m.end(),line.length());
				}
				if (line.trim().isEmpty()) {
					return null;
				}
			}
		}
		return line;
	}
	
}
