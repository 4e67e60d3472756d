/*
 * Reads PSB generation statements (PRINT, PCB, SENSEG, SENFLD, PSBGEN, END) from a file or
 * standard input, joins continuation lines and parses each statement's operands into a keyword
 * map. process runs a state machine over shared static fields, building one PCB and the PSB that
 * wraps it, and reports any statement that arrives out of order. If no statement failed and END
 * was reached, analyze checks field start order and counts. createPSB then serializes the PSB, its
 * PCB, each SENSEG and that segment's SENFLDs in that order, and ReadPSB depends on that order to
 * rebuild the tree.
 */
package com.welbenex.eims.util;

import com.welbenex.eims.dli.PCB;
import com.welbenex.eims.dli.PSB;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class PSBGEN {

	private static final Boolean DEBUG = true;

	/**
	 * Each state names the last statement accepted; process allows an operation only from the
	 * states listed in its branch.
	 */
	private enum State { START, PCB, SENSEG, SENFLD, PSBGEN, END };
	
	private static State state = State.START;
	/**
	 * Null means nothing has chosen yet; main turns it into TRUE or FALSE before any statement is
	 * processed, because process and analyze unbox it directly.
	 */
	private static Boolean listing = null;
	/** Whether an argument, setListing or a first PRINT statement chose the listing. */
	private static boolean listingChosen = false;
	private static String listfile = null;
	private static String outfile = null;
	private static String outdir = null;
	private static PrintStream liststream = null;
	private static PCB Pcb = null;
	private static PSB Psb = null;
	
	
	
	/**
	 * Returns true when the statement is out of sequence; state is then left unchanged, so later
	 * statements are still checked against the last accepted one.
	 */
	private static boolean process(String operation, HashMap<String, String> parms) {
		if (state == State.START && "PRINT".equals(operation)) {
			// A command-line PRINT option or setListing wins, since listing is only decided here
			// while nothing chose it; PRINT with operands but no GEN turns the listing off.
			if (!PSBGEN.listingChosen) {
				PSBGEN.listingChosen = true;
				// Operands arrive as a map, so "PRINT GEN" gives {GEN=GEN} and keeps the listing
				// on, "PRINT NOGEN" gives {NOGEN=NOGEN} and turns it off, and a bare PRINT keeps
				// it on.
				if (parms.size() != 0 && parms.get("GEN") == null)
					PSBGEN.listing = false;
				else
					PSBGEN.listing = true;
				headerFooter();
			}
			state = State.START;
		}
		else if ((state == State.START || state == State.PCB || state == State.SENSEG || state == State.SENFLD) && "PCB".equals(operation)) {
			Pcb = new PCB(parms.get("TYPE"), parms.get("DBDNAME"), parms.get("PROCOPT"), DBDGEN.str2int(parms.get("KEYLEN")));
			state = State.PCB;
		}
		else if ((state == State.PCB || state == State.SENSEG || state == State.SENFLD) && "SENSEG".equals(operation)) {
			Pcb.addSENSEG(parms.get("NAME"), parms.get("PARENT"), parms.get("PROCOPT"));
			state = State.SENSEG;
		}
		else if ((state == State.SENSEG || state == State.SENFLD) && "SENFLD".equals(operation)) {
			Pcb.addSENFLD(parms.get("NAME"), DBDGEN.str2int(parms.get("START")), parms.get("REPL"));
			state = State.SENFLD;
		}
		else if ((state == State.SENSEG || state == State.SENFLD) && "PSBGEN".equals(operation)) {
			// PSBGEN is accepted only after at least one SENSEG, so the PSB never wraps a PCB with
			// no segments through this path.
			Psb = new PSB(Pcb, parms.get("PSBNAME"), parms.get("LANG"));
			state = State.PSBGEN;
		}
		else if (state == State.PSBGEN && "END".equals(operation)) {
			state = State.END;
		}
		else {
			String msg = "invalid PSB operation '" + operation + "' while in state '" + state.toString() + "'";
			System.err.println("PSB File processing error: " + msg);
			if (PSBGEN.listing)
				PSBGEN.liststream.println("PSBGEN ERROR: " + msg);
			return true;
		}

		return false;
	}
	
	
	
	/**
	 * Returns true if any warning was found; main ignores the result, so warnings never stop the
	 * file from being written.
	 */
	private static boolean analyze() {
		int warns = 0;
		int totnumsensegs = 0;
		int totnumsenflds = 0;
		if (PSBGEN.listing)
			PSBGEN.liststream.println();
		if (PSBGEN.listing)
			PSBGEN.liststream.println("PSBGEN ANALYSIS PHASE");
		if (Psb.getPcb().getSenSegs() != null) {
			for(PCB.SENSEG aSenSeg : Psb.getPcb().getSenSegs()) {
				++totnumsensegs;
				if (aSenSeg.getSenFlds() != null) {
					// Starts must rise strictly within one segment and restart at 0 for each
					// segment, so starts 1, 5, 5 warn once on the third field, and a first field
					// starting at 0 also warns.
					int lastStart = 0;
					for(PCB.SENFLD aSenFld : aSenSeg.getSenFlds()) {
						++totnumsenflds;
						if (aSenFld.getStart() <= lastStart) {
							if (PSBGEN.listing)
								PSBGEN.liststream.println("PSBGEN WARNING: INVALID START ON SENSFLD '" + aSenFld.getName() + "' OF SENSEG '" + aSenSeg.getName() + "'");
							++warns;
						}
						lastStart = aSenFld.getStart();
					}
				}
			}
		}
		// Both limits count totals across all segments of the PCB, not per segment.
		if (totnumsensegs > 256) {
			if (PSBGEN.listing)
				PSBGEN.liststream.println("PSBGEN WARNING: MORE THAN 256 SENSEGS DEFINED");
			++warns;
		}
		if (totnumsenflds > 1000) {
			if (PSBGEN.listing)
				PSBGEN.liststream.println("PSBGEN WARNING: MORE THAN 1000 SENFLDS DEFINED");
			++warns;
		}
		if (PSBGEN.listing)
			PSBGEN.liststream.println("PSBGEN ANALYSIS PHASE " + warns + " WARNINGS DETECTED");
		else if (warns > 0)
			System.err.println("PSB CONTAINS " + warns + " INCONSISTENCIES, USE 'PRINT GEN' FOR DETAILS");
		return (warns != 0);
	}
	
	

	/**
	 * Returns true on any failure; the write order here is the format that ReadPSB expects.
	 */
	private static boolean createPSB(String psbFilePath) {
		File f = new File(psbFilePath);
		try {
			f.createNewFile();
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(f));
			
			// write the PSB
			oos.writeObject(Psb);
			
			// write the PCB, then each sensitive segment followed by its sensitive fields
			PCB thePCB = Psb.getPcb();
			oos.writeObject(thePCB);
			if (thePCB.getSenSegs() != null) {
				for(PCB.SENSEG aSenSeg : thePCB.getSenSegs()) {
					oos.writeObject(aSenSeg);
					if (aSenSeg.getSenFlds() != null) {
						for(PCB.SENFLD aSenFld : aSenSeg.getSenFlds())
							oos.writeObject(aSenFld);
					}
				}
			}
			
			oos.close();
		}
		catch (Exception e) {
			String msg = "CANNOT CREATE DMB FILE '" + psbFilePath + "'";
			if (PSBGEN.listing)
				PSBGEN.liststream.println("PSBGEN:  " + msg);
			// When the listing already goes to the console, the stderr copy is skipped so the
			// message is not shown twice.
			if (PSBGEN.liststream != System.out)
				System.err.println(msg);
			return true;
		}
		return false;
	}
	
	
	/**
	 * Returns null if the file cannot be opened or read, or if it holds a class outside the
	 * filter's allowed packages, because the filter rejects such a class with an exception that
	 * the catch below handles.
	 */
	public static PSB ReadPSB(String psbFilePath) {
		PSB ret = null;
		File f = new File(psbFilePath);
		try {
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(f));
			ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
					"com.welbenex.eims.dli.*;java.lang.*;java.util.*;!*"));
			Object o = ois.readObject();
			PCB.SENSEG recent = null;
			// The PSB must come first: a PCB or SENSEG read while ret is null dereferences null,
			// and the catch then turns that into a null result.
			while (o != null) {
				if (o instanceof PSB)
					ret = (PSB) o;
				else if (o instanceof PCB)
					ret.setPcb((PCB) o);
				else if (o instanceof PCB.SENSEG) {
					recent = (PCB.SENSEG) o;
					ret.getPcb().addSENSEG(recent);
				}
				else if (o instanceof PCB.SENFLD && recent != null)
					recent.addSENFLD((PCB.SENFLD) o);
				try {
					o = ois.readObject();
				}
				catch (EOFException e) {
					o = null;
				}
			}
			ois.close();
		}
		catch (Exception e) {
			String msg = "CANNOT READ DMB FILE '" + psbFilePath + "'";
			if (PSBGEN.listing)
				PSBGEN.liststream.println("READDMB:  " + msg);
			if (PSBGEN.liststream != System.out)
				System.err.println(msg);
			ret = null;
		}
		return ret;
	}
	
	
	private static void headerFooter() {
		if (PSBGEN.listing) {
			PSBGEN.liststream.println();
			PSBGEN.liststream.println("PSBGEN            Heirloom Computing PSBGEN Utility            " + new SimpleDateFormat().format(new Date()));
			PSBGEN.liststream.println();
		}
	}

	
	/**
	 * main keeps this stream unless a LISTING argument names a file, and because listing is then
	 * non-null, main marks it chosen so a PRINT statement cannot override it.
	 */
	public static void setListing(PrintStream sYSPRINT) {
		PSBGEN.liststream = sYSPRINT;
		PSBGEN.listing = true;
	}
	
	
	/**
	 * The main method.
	 * @param args command-line arguments
	 */
	public static void main(String[] args) {
		String infile = null;
		
		for(int i = 0; i < args.length; ++i) {
			String argName = null;
			String argValue = null;
			// An argument without '=' takes the next argument as its value, so "PRINT GEN" uses
			// two slots and "PRINT=GEN" one; an input file name therefore gets a null value, as
			// the check below requires, only when it is the last argument.
			String[] argNV = args[i].split("=", 2);
			if (argNV.length == 1) {
				argName = args[i++];
				if (i < args.length)
					argValue = args[i];
			}
			else {
				argName = argNV[0];
				if (i < args.length)
					argValue = argNV[1];
			}
			// The prefixes are stripped in turn, so -DPRINT, -PRINT and PRINT all mean the same
			// option.
			if (argName.startsWith("-D"))
				argName = argName.substring(2);
			if (argName.startsWith("-"))
				argName = argName.substring(1);
			if (argName.equalsIgnoreCase("DATASET") || argName.equalsIgnoreCase("MBR"))
				outfile = argValue;
			else if (argName.equalsIgnoreCase("DIRECTORY"))
				outdir = argValue;
			else if (argName.equalsIgnoreCase("LISTING")) {
				listfile = argValue;
				listing = true;
			}
			else if (argName.equalsIgnoreCase("PRINT")) {
				if ("1".equals(argValue) || "true".equalsIgnoreCase(argValue) || "yes".equalsIgnoreCase(argValue) || "gen".equalsIgnoreCase(argValue))
					listing = true;
				else
					listing = false;
			}
			else if (new File(argName).exists() && infile == null && argValue == null)
				infile = argName;
			else {
				System.err.println("Usage: psbgen [LISTING=listing-file]  [MBR|DATASET=output-psb-dataset-name] [DIRECTORY=output-psb-dataset-location] [PRINT=GEN|NOGEN|0|1|YES|NO|TRUE|FALSE] [input-file]");
				System.exit(1);
			}
		}

		if (listfile != null) {
			try {
				liststream = new PrintStream(new FileOutputStream(listfile));
			}
			catch (FileNotFoundException e) {
				System.err.println("Listing file could not be created: " + listfile);
				// The listing stream stays null here, which is only safe because listing is now
				// false.
				listing = false;
			}
		}
		else if (liststream == null)
			liststream = System.out;
		// Only a LISTING or PRINT argument or an earlier setListing makes listing non-null; a null
		// becomes false.
		listingChosen = listing != null;
		listing = Boolean.TRUE.equals(listing);
		headerFooter();

		BufferedReader rdr = null;
        if (infile == null)
        	rdr = new BufferedReader(new InputStreamReader(System.in));
        else
        	try {
        		rdr = new BufferedReader(new InputStreamReader(new FileInputStream(infile)));
        	}
        	catch (FileNotFoundException e) {
        		System.err.println("File not found or readable: " + infile);
        		System.exit(3);
        	}
		String line;
		boolean RC = false;
        try {
			while ((line = rdr.readLine()) != null) {
				HashMap<String, String> parms = new HashMap<String, String>();
				// Token 0 is the label and token 1 the operation; an indented statement yields an
				// empty label, so "  PCB TYPE=DB" splits to ["", "PCB", "TYPE=DB"].
				String[] labelOpParms = line.split("\\s+");
				// When column 71 is filled, the character in column 72 is cut out so that it does
				// not join the operand text.
				if (line.length() > 71 && line.charAt(70) != ' ')
					labelOpParms = ((line.substring(0, 71) + " " + line.substring(72)).split("\\s+"));
				while (true) {
					String name = null;
					String value = null;
					if (labelOpParms.length >= 3) {
						// Commas inside parentheses do not split, so
						// "NAME=S1,PARENT=(ROOT,X),PROCOPT=G" gives three operands.
						String[] nvs = labelOpParms[2].split(",(?=(?:[^(]*\\([^)]*\\))*[^)]*$)");
						for(String nv : nvs) {
							String[] nva = nv.split("=", 2);
							// A piece without '=' is stored under its own name if it comes first,
							// and otherwise is appended to the latest value: "A=1,B" traces to
							// A="1,B".
							if (nva.length == 2) {
								name = nva[0];
								value = nva[1];
							}
							else if (value == null)
								value = name = nva[0];
							else
								value = value + "," + nva[0];
							parms.put(name, value);
						}
					}
					// A character in column 72 marks a continuation; comment lines starting with
					// '*' in between are listed and skipped, and operands from every joined line
					// collect in the same map.
					if (line.length() > 71 && line.charAt(71) != ' ') {
						if (PSBGEN.listing)
							PSBGEN.liststream.println("PSBGEN INPUT: " + line);
						line = rdr.readLine();
						if (line == null)
							break;
						if (line.length() > 0 && line.charAt(0) == '*') {
							if (PSBGEN.listing)
								PSBGEN.liststream.println("PSBGEN INPUT: " + line);
							while (true) {
								line = rdr.readLine();
								if (line == null || line.length() == 0 || line.charAt(0) != '*')
									break;
								if (PSBGEN.listing)
									PSBGEN.liststream.println("PSBGEN INPUT: " + line);
							}
							if (line == null)
								break;
						}
						// The label and operation are put back in front so that the continuation's
						// operands again land at token 2.
						labelOpParms = ((labelOpParms[0] + " " + labelOpParms[1] + " " + line).split("\\s+"));
					}
					else
						break;
				}
				if (PSBGEN.listing && line != null)
					PSBGEN.liststream.println("PSBGEN INPUT: " + line);
				
				// Blank lines and comment lines skip processing; RC is OR'ed, so one failed
				// statement keeps the run failed, and input that ends partway through a
				// continuation is still processed.
				if ((line == null || !line.trim().isEmpty()) && (labelOpParms[0].length() < 1 || labelOpParms[0].charAt(0) != '*'))
					RC = RC | process(labelOpParms[1], parms);
			}
		}
        catch (IOException e) {
		}

        // Reaching END is required even when no statement failed.
        if (!RC && state != State.END) {
    		String msg = "input file did not contain an END statement";
    		System.err.println("PSB File processing error: " + msg);
    		if (PSBGEN.listing)
    			PSBGEN.liststream.println("PSBGEN ERROR: " + msg);
    		RC = true;
        }

        if (RC) {
    		String msg = "prior error prevents generation of PSB files";
    		System.err.println("PSB File processing error: " + msg);
    		if (PSBGEN.listing)
    			PSBGEN.liststream.println("PSBGEN ERROR: " + msg);
        }
        else {
        	analyze();
        	if (PSBGEN.outdir == null)
        		PSBGEN.outdir = ".";
        	if (PSBGEN.outfile == null)
        		PSBGEN.outfile = Psb.getPsbName() + ".PSB";
        	String psbFilePath = outdir + File.separator + outfile;
        	RC = createPSB(psbFilePath);
    		if (!RC && PSBGEN.listing) {
    			PSBGEN.liststream.println();
    			PSBGEN.liststream.println("PSBGEN PSB CREATED ('" + psbFilePath + "')");
    			PSBGEN.liststream.println();
    			headerFooter();
    		}
    		// The read-back result is discarded; it only shows whether the new file can be read
    		// again, with any failure reported through ReadPSB's message.
    		if (DEBUG == true)
    			ReadPSB(psbFilePath);
        }
       
	}
	

}
