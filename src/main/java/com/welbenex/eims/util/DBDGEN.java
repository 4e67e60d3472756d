/*
 * Reads DBD source statements from a file or standard input and runs them through a state machine
 * that builds a DBD object of segments and fields. It then corrects and measures the layout,
 * creates an indexed, variable-length cluster dataset described by a DCB, and serializes the DBD
 * into a .DMB file in the dataset's directory. All state lives in static fields shared by the
 * methods, so the order of calls matters. main parses arguments before reading input, and process
 * must see PRINT, DBD, DATASET or AREA, the root SEGM, further SEGM and FIELD statements, DBDGEN,
 * an optional FINISH, then END. analyze must run before createDCB, because the DCB takes the key
 * and record sizes that analyze stores.
 */
package com.welbenex.eims.util;

import com.welbenex.ecs.isamsql.COBOLFile;
import com.welbenex.ecs.isamsql.DCB;
import com.welbenex.ecs.isamsql.DCBFactory;
import com.welbenex.ecs.isamsql.VDB;
import com.welbenex.eims.dli.DBD;
import com.welbenex.eims.dli.FIELD;
import com.welbenex.eims.dli.SEGM;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class DBDGEN {

	/**
	 * When TRUE, main reads back the DMB it has just written; the == comparison holds because both
	 * sides are the same cached Boolean constant.
	 */
	private final static Boolean DEBUG = Boolean.TRUE;

	/**
	 * Each state names the last statement accepted; process accepts only the operations allowed in
	 * the current state.
	 */
	private enum State {
		START, DBD, DATASET, SEGM, DBDGEN, FINISH, END;
	}

	/**
	 * Only process changes this field, and nothing in the class sets it back to START.
	 */
	private static State state = State.START;
	/**
	 * Null means not yet decided; main turns it into TRUE or FALSE before any statement is
	 * processed, because process and analyze unbox it.
	 */
	private static Boolean listing = null;
	/** Whether an argument, setListing or a first PRINT statement chose the listing. */
	private static boolean listingChosen = false;
	private static String listfile = null;
	/**
	 * Resolved in createDCB: the DATASET argument wins, then the system property named by the
	 * DBD's DD1, then the DBD name.
	 */
	private static String outfile = null;
	private static String outdir = null;
	private static String outpath = null;
	private static String protos = null;
	private static PrintStream liststream = null;
	private static DBD Dbd = null;
	private static SEGM rootSegment = null;
	private static SEGM currentSegment = null;
	/**
	 * Post-incremented for each SEGM, so the root gets number 0 and children get 1, 2 and so on in
	 * input order.
	 */
	private static byte totalSegments = 0;

	/**
	 * Null or non-numeric text gives 0, so "12" becomes 12 and "12A" becomes 0. A missing BYTES or
	 * START therefore reads as zero and is corrected later by analyze.
	 */
	public static int str2int(String s) {
		int ret = 0;
		if (s != null) {
			try {
				ret = Integer.parseInt(s);
			} catch (NumberFormatException e) {
			}
		}
		return ret;
	}

	/**
	 * process a split input line with disparate parameters
	 * 
	 * @return Boolean indicating if there was an error
	 */
	private static boolean process(String operation, HashMap<String, String> parms) {
		// PRINT is honoured only before the DBD statement and only if nothing has chosen the
		// listing yet. "PRINT GEN" or a bare PRINT turns it on, while "PRINT NOGEN" (parsed as
		// NOGEN=NOGEN) turns it off.
		if (state == State.START && "PRINT".equals(operation)) {
			if (!listingChosen) {
				listingChosen = true;
				if (parms.size() == 0 || parms.get("GEN") != null)
					listing = Boolean.TRUE;
				else
					listing = Boolean.FALSE;
				headerFooter();
			}
			state = State.START;
		} else if (state == State.START && "DBD".equals(operation)) {
			Dbd = new DBD(parms.get("NAME"), parms.get("ACCESS"), null, null);
			state = State.DBD;
		} else if (state == State.DBD && ("DATASET".equals(operation) || "AREA".equals(operation))) {
			Dbd.setDD(parms.get("DD1"));
			Dbd.setDevice(parms.get("DEVICE"));
			state = State.DATASET;
		} else if (state == State.DATASET && "SEGM".equals(operation)) {
			// The first SEGM after DATASET becomes the root with a null parent, so analyze gives
			// it level 0.
			rootSegment = currentSegment = new SEGM(totalSegments++, parms.get("NAME"), null, str2int(parms.get("BYTES")), parms.get("RULES"));
			Dbd.setRootSegment(rootSegment);
			state = State.SEGM;
		} else if (state == State.SEGM && "SEGM".equals(operation)) {
			// The PARENT name is not checked here; analyze resolves it and re-parents the segment
			// to the root if the name is unknown.
			currentSegment = new SEGM(totalSegments++, parms.get("NAME"), parms.get("PARENT"), str2int(parms.get("BYTES")), parms.get("RULES"));
			Dbd.add(currentSegment);
			state = State.SEGM;
		} else if (state == State.SEGM && "FIELD".equals(operation)) {
			// Fields attach to the most recent SEGM; missing BYTES or START become 0 through
			// str2int.
			FIELD field = new FIELD(parms.get("NAME"), new Integer(str2int(parms.get("BYTES"))), new Integer(str2int(parms.get("START"))), FIELD.str2type(parms.get("TYPE")));
			currentSegment.add(field);
			state = State.SEGM;
		} else if (state == State.SEGM && "DBDGEN".equals(operation)) {
			state = State.DBDGEN;
		} else if (state == State.DBDGEN && "FINISH".equals(operation)) {
			state = State.FINISH;
		} else if ((state == State.FINISH || state == State.DBDGEN) && "END".equals(operation)) {
			state = State.END;
		} else {
			// State is left unchanged, so later statements are still checked against the same
			// state; main ORs the true result into its return code.
			String msg = "invalid DBD operation '" + operation + "' while in state '" + state.toString() + "'";
			System.err.println("DBD File processing error: " + msg);
			if (listing) {
				liststream.println("DBDGEN ERROR: " + msg);
			}
			return true;
		}
		return false;
	}

	/**
	 * Visits the root, then every child in definition order. Field starts are made contiguous from
	 * 1, segment length is set to the sum of field bytes, and key bytes are 1 plus the
	 * sequence-field bytes, plus 4 more when keys are not unique. The key offset is the sum of the
	 * ancestors' key bytes. Returns true if any warning was raised, although main ignores the
	 * result.
	 */
	private static boolean analyze() {
		int warns = 0;
		int totnumsegs = 1; // there is always one, the DBD itself
		int totnumfields = 0;
		if (listing)
			liststream.println();
		if (listing)
			liststream.println("DBDGEN ANALYSIS PHASE");
		boolean allUnique = true;
		int totKeySize = 0;
		Iterator<SEGM> iter = Dbd.getChildSegs().iterator();
		SEGM aSeg = Dbd.getRootSeg();
		int largestRec = 0;
		int smallestRec = 1000000;
		while (aSeg != null) {
			int totFieldSize = 0;
			// Starts at one byte beyond the sequence fields. A unique 8-byte sequence field gives
			// 9 key bytes; a non-unique one gives 8 + 1 + 4 = 13.
			int segKeySize = 1;
			int start = 1;
			int totseqfields = 0;
			boolean segKeysUnique = true;
			totnumsegs++;
			// Only provisional; it is overwritten below with the ancestor key sum.
			aSeg.setKeyOffset(totKeySize);
			for (FIELD aField : aSeg.getFields()) {
				// Fields must be packed in declaration order. With a 4-byte field at START=1 and a
				// 6-byte field declared at START=10, the second is corrected to 5.
				if (start != aField.getStart().intValue()) {
					if (listing)
						liststream.println("DBDGEN WARNING: SEGMENT '" + aSeg.getName() + "' FIELD '" + aField.getName() + "' START CORRECTED TO '" + start + "'");
					aField.setStart(start);
					warns++;
				}
				if (aField.isSequence()) {
					totseqfields++;
					segKeySize += aField.getBytes();
					if (!aField.isUnique()) {
						allUnique = false;
						segKeysUnique = false;
					}
				}
				totFieldSize += aField.getBytes();
				start += aField.getBytes();
				totnumfields++;
			}
			// The declared BYTES is replaced by the field total, so a segment with no fields
			// becomes 0 bytes long.
			if (totFieldSize != aSeg.getBytes()) {
				if (listing)
					liststream.println("DBDGEN WARNING: SEGMENT '" + aSeg.getName() + "' TOTAL BYTES CORRECTED TO '" + totFieldSize + "'");
				aSeg.setBytes(totFieldSize);
				warns++;
			}
			if (aSeg.getBytes() > largestRec) {
				largestRec = aSeg.getBytes();
			}
			if (aSeg.getBytes() < smallestRec) {
				smallestRec = aSeg.getBytes();
			}
			// A segment without sequence fields counts as non-unique, which adds uniqueness bytes
			// to it and turns off unique SSAs for the whole DBD.
			if (totseqfields == 0) {
				segKeysUnique = false;
				allUnique = false;
			}
			aSeg.hasUniquenessIndicator(!segKeysUnique);
			if (!segKeysUnique)
				segKeySize += 4;
			aSeg.setKeyBytes(segKeySize);

			// traverse all parents with careful mind of bad parents or this
			// loops forever
			int infinite = 256;
			int seglvl = 0;
			String parentName = aSeg.getParent();
			int ssaKeySize = 0;
			SEGM anAncestor;
			// Each step adds the ancestor's current key bytes and raises the level. Example: root
			// R has 9 key bytes, A (parent R) has 5 and B (parent A) has 7. For B the walk adds 5
			// then 9, giving offset 14, level 2 and a path total of 21.
			while (infinite > 0 && parentName != null) {
				seglvl++;
				anAncestor = Dbd.find(parentName);
				// An unknown parent is replaced by the root; the walk then continues from the
				// root, whose null parent ends it.
				if (anAncestor == null) {
					if (listing)
						liststream.println("DBDGEN WARNING: SEGMENT '" + aSeg.getName() + "' PARENT '" + parentName + "' NOT FOUND. CHANGING TO ROOT SEMENT");
					aSeg.setParent(Dbd.getRootSeg().getName());
					warns++;
					anAncestor = Dbd.getRootSeg();
				}
				if (anAncestor.getKeyBytes() > 0) {
					ssaKeySize += anAncestor.getKeyBytes();
				}
				parentName = anAncestor.getParent();
				infinite--;
			}
			aSeg.setKeyOffset(ssaKeySize);
			ssaKeySize += aSeg.getKeyBytes();
			if (infinite <= 0) {
				if (listing)
					liststream.println("DBDGEN WARNING: SEGMENT '" + aSeg.getName() + "' PARENT HIERARCHY LOOPS. CHANGING PARENT TO ROOT SEMENT");
				aSeg.setParent(Dbd.getRootSeg().getName());
				warns++;
			}
			// The DBD key size is the longest concatenated key path over all segments, 21 in the
			// example above.
			if (ssaKeySize > totKeySize)
				totKeySize = ssaKeySize;
			aSeg.setSegLvl(seglvl);

			if (iter.hasNext()) {
				aSeg = iter.next();
			} else {
				aSeg = null;
			}
		}
		// can only have unique SSAs if ALL SSAs are unique
		if (allUnique && totKeySize > 0) {
			Dbd.setUniqueSSA(true);
		} else {
			Dbd.setUniqueSSA(false);
		}
		Dbd.setSSAKeySize(totKeySize);
		// Record sizes are the key plus the smallest or largest segment. A 21-byte key with
		// segments of 30 and 80 bytes gives a minimum of 51 and a maximum of 101.
		Dbd.setMinRecSize(totKeySize + smallestRec);
		Dbd.setMaxRecSize(totKeySize + largestRec);

		// These limits only raise warnings; generation still continues.
		if (totnumsegs > 256) {
			if (listing)
				liststream.println("DBDGEN WARNING: MORE THAN 256 SEGMENTS DEFINED");
			warns++;
		}
		if (totnumfields > 1000) {
			if (listing)
				liststream.println("DBDGEN WARNING: MORE THAN 1000 FIELDS DEFINED");
			warns++;
		}
		if (listing)
			liststream.println("DBDGEN ANALYSIS PHASE " + warns + " WARNINGS DETECTED");
		else if (warns > 0)
			System.err.println("DBD CONTAINS " + warns + " INCONSISTENCIES, USE 'PRINT GEN' FOR DETAILS");
		if (listing) {
			liststream.println();
			liststream.println("DBDGEN DATABASE SCHEMA");
			liststream.println("                RECORD SIZE: (" + Dbd.getMinRecSize() + " MINIMUM; " + Dbd.getMaxRecSize() + " MAXIMUM)");
			liststream.println("                KEY: (0 START; " + Dbd.getSSAKeySize() + " LENGTH)");
			// Segment numbers print as quoted characters when there are fewer than 62 child
			// segments, and in hex otherwise.
			boolean isPrintable = Dbd.getChildSegs().size() < 62;
			String num;
			if (isPrintable) {
				num = String.format("'%c'", rootSegment.getSegmentNumber(isPrintable));
			} else {
				num = String.format("0x%02x", rootSegment.getSegmentNumber(isPrintable));
			}
			liststream.println("                ROOT SEGMENT: " + num + " " + rootSegment.getName() + " (" + rootSegment.getBytes() + " TOTAL BYTES; " + rootSegment.getKeyBytes() + " KEY BYTES)");
			for (SEGM aChild : Dbd.getChildSegs()) {
				if (isPrintable) {
					num = String.format("'%c'", aChild.getSegmentNumber(isPrintable));
				} else {
					num = String.format("0x%02x", aChild.getSegmentNumber(isPrintable));
				}
				liststream.println("                CHILD SEGMENT: " + num + " " + aChild.getName() + " (PARENT " + aChild.getParent() + "; " + aChild.getBytes() + " TOTAL BYTES; " + aChild.getKeyBytes()
				    + " KEY BYTES)");
			}
			liststream.println("                KEYS: DUPLICATES " + (Dbd.getUniqueSSA() ? "NOT ALLOWED" : "ALLOWED (4 UNIQUENESS KEY BYTES)"));
		}
		return (warns != 0);
	}

	/**
	 * Called twice by main. outfile and protos are static and are fixed on the first call, so the
	 * second call resolves the same names. The protocol comes from the PROTOCOL argument, then the
	 * DBD's ACCESS value, then any prefix found in outfile.
	 */
	private static DCB createDCB(DBD aDBD) {
		DCB clusterDCB = DCBFactory.getInstance();

		if (protos == null)
			protos = Dbd.getAccess();
		String tmp = System.getProperty(aDBD.getDD());
		if (outfile == null && tmp != null) {
			outfile = tmp;
		}
		if (outfile == null) {
			outfile = aDBD.getName();
		}

		// A colon after index 2 splits "VDB:CUSTDB" into protocol "VDB" and name "CUSTDB". A drive
		// prefix such as "C:" has its colon at index 1 and stays in the name.
		int itmp = outfile.lastIndexOf(":");
		if (itmp > 2) {
			protos = outfile.substring(0, itmp);
			outfile = outfile.substring(itmp + 1);
		}

		// The directory applies only to a bare name; a name that already contains a separator is
		// used as given.
		if (outdir != null && !outfile.contains(File.separator))
			outpath = outdir + File.separator + outfile;

		File ftmp;
		if (outpath == null)
			ftmp = new File(outfile);
		else
			ftmp = new File(outpath);

		String baseDatasetName = ftmp.getName();
		String baseDatasetPath;
		try {
			baseDatasetPath = ftmp.getCanonicalPath();
		} catch (IOException e) {
			baseDatasetPath = baseDatasetName;
		}
		// A bare name gets a "./" prefix so that getParent in main finds a directory for the DMB
		// file.
		if (!baseDatasetPath.contains(File.separator)) {
			baseDatasetPath = "." + File.separator + baseDatasetPath;
		}

		clusterDCB.setDatasetName(baseDatasetName);
		clusterDCB.setDatasetNamePath(baseDatasetPath);
		// An invalid protocol is caught here and not set, leaving whatever protocol the factory's
		// DCB already had.
		try {
			if (protos != null)
				clusterDCB.setProtocol(protos);
		} catch (DCB.InvalidDCBException e1) {
		}
		clusterDCB.setOrganization(DCB.Organization.VS);
		clusterDCB.setOrientation(DCB.Orientation.INDEXED);
		clusterDCB.setRecordFormat(DCB.RecordFormat.V);
		// One key at offset 0, spanning the longest key path computed by analyze.
		clusterDCB.setKeyOffset(new Integer[] { 0 });
		clusterDCB.setKeyLength(new Integer[] { Dbd.getSSAKeySize() });
		clusterDCB.setRecordMinimum(Dbd.getMinRecSize());
		clusterDCB.setRecordMaximum(Dbd.getMaxRecSize());

		return clusterDCB;
	}

	/**
	 * Writes the whole DBD as a single serialized object; returns true on any failure.
	 */
	private static boolean createDMB(String dmbFilePath) {
		File f = new File(dmbFilePath);
		try {
			f.createNewFile();
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(f));
			oos.writeObject(Dbd);
			oos.close();
		} catch (Exception e) {
			String msg = "CANNOT CREATE DMB FILE '" + dmbFilePath + "'";
			if (listing)
				liststream.println("DBDGEN:  " + msg);
			// The message goes to standard error only when the listing stream is not standard
			// output.
			if (liststream != System.out)
				System.err.println(msg);
			return true;
		}
		return false;
	}

	/**
	 * Reads objects until end of stream. A DBD becomes the result, SEGM objects attach as the root
	 * and then as children, and FIELD objects go to the last SEGM. createDMB writes one DBD, so
	 * the loop normally ends on EOFException after the first object. Any other failure returns
	 * null.
	 */
	public static DBD ReadDMB(String dmbFilePath) {
		DBD ret = null;
		File f = new File(dmbFilePath);
		try {
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(f));
			Object o = ois.readObject();
			SEGM recent = null;
			while (o != null) {
				if (o instanceof DBD) {
					ret = (DBD) o;
				} else if (o instanceof SEGM) {
					recent = (SEGM) o;
					if (ret != null && ret.getRootSeg() == null) {
						ret.setRootSegment(recent);
					} else {
						ret.add(recent);
					}
				} else if (o instanceof FIELD) {
					// a field only belongs to a segment already read
					if (recent != null) {
						recent.add((FIELD) o);
					}
				}
				try {
					o = ois.readObject();
				} catch (EOFException e) {
					break;
				}
			}
			ois.close();
		} catch (Exception e) {
			String msg = "CANNOT READ DMB FILE '" + dmbFilePath + "'";
			if (listing)
				liststream.println("READDMB:  " + msg);
			if (liststream != System.out)
				System.err.println(msg);
			return null;
		}
		return ret;
	}

	/**
	 * A newline followed by eight spaces per indent step, so nltab(2) is a newline and 16 spaces.
	 */
	private static String nltab(int indent) {
		String ret = "\n";
		for (int i = 0; i < indent; i++) {
			ret += "        ";
		}
		return ret;
	}

	/**
	 * Builds the multi-line DEFINE text shown in the listing: the CLUSTER form when the DCB has no
	 * relate value, otherwise the AIX form. Each continued line ends in " -".
	 */
	private static String amsDefine(DCB dcb) {
		String cmd = nltab(2) + "DEFINE ";
		if (dcb.getRelate() == null) {
			cmd += "CLUSTER (NAME(" + dcb.getDatasetName() + ") -";
			if (!dcb.getProtocol().isEmpty()) {
				cmd += nltab(4) + "PROTOCOL(" + dcb.getProtocol() + ") -";
			}
			cmd += nltab(4) + dcb.getOrientation().name() + " -";
			cmd += nltab(4) + "RECORDSIZE(" + dcb.getRecordMinimum() + " " + dcb.getRecordMaximum() + ") -";
			cmd += nltab(4) + "KEYS(" + dcb.getKeyLength()[0] + " " + dcb.getKeyOffset()[0] + ") -";
			cmd += nltab(3) + "       )";
		} else {
			cmd += "AIX     (NAME(" + dcb.getDatasetName() + ") -";
			if (!dcb.getProtocol().isEmpty()) {
				cmd += nltab(4) + "PROTOCOL(" + dcb.getProtocol() + ") -";
			}
			cmd += nltab(4) + "RELATE(" + dcb.getRelate() + ") -";
			if (Dbd.getUniqueSSA() == Boolean.TRUE)
				cmd += nltab(4) + "UNIQUEKEY -";
			else
				cmd += nltab(4) + "NONUNIQUEKEY -";
			cmd += nltab(4) + "KEYS(" + dcb.getKeyLength()[0] + " " + dcb.getKeyOffset()[0] + ") -";
			cmd += nltab(3) + "       )";
		}
		return cmd;
	}

	private static void headerFooter() {
		if (listing) {
			liststream.println();
			liststream.println("DBDGEN            Heirloom Computing DBDGEN Utility            " + new SimpleDateFormat().format(new Date()));
			liststream.println();
		}
	}

	/**
	 * Sends the listing to the caller's stream and turns it on. main keeps this stream unless a
	 * LISTING argument is given, and counts it as a choice, so PRINT statements cannot override
	 * it.
	 */
	public static void setListing(PrintStream sYSPRINT) {
		liststream = sYSPRINT;
		listing = Boolean.TRUE;
	}

	public static void main(String[] args) {

		String infile = null;

		// Accepts "NAME=value" or "NAME value", the second form consuming the next argument, and
		// strips a leading "-D" or "-". A bare input file also consumes the next argument, so it
		// is accepted only as the last one: ["in.dbd", "PRINT=yes"] prints usage and exits.
		for (int i = 0; i < args.length; i++) {
			String argValue = null;
			String argName;
			String[] argNV = args[i].split("=", 2);
			if (argNV.length == 1) {
				argName = args[i++];
				if (i < args.length) {
					argValue = args[i];
				}
			} else {
				argName = argNV[0];
				if (i < args.length) {
					argValue = argNV[1];
				}
			}
			if (argName.startsWith("-D"))
				argName = argName.substring(2);
			if (argName.startsWith("-"))
				argName = argName.substring(1);
			if (argName.equalsIgnoreCase("PROTOCOL")) {
				protos = argValue;
			} else if (argName.equalsIgnoreCase("DATASET")) {
				outfile = argValue;
			} else if (argName.equalsIgnoreCase("DIRECTORY")) {
				outdir = argValue;
			} else if (argName.equalsIgnoreCase("LISTING")) {
				listfile = argValue;
				listing = Boolean.TRUE;
			} else if (argName.equalsIgnoreCase("PRINT")) {
				// 1, true, yes or gen (words in any case) turn the listing on; any other value
				// turns it off.
				if ("1".equals(argValue) || "true".equalsIgnoreCase(argValue) || "yes".equalsIgnoreCase(argValue) || "gen".equalsIgnoreCase(argValue)) {
					listing = Boolean.TRUE;
				} else {
					listing = Boolean.FALSE;
				}
			} else if (new File(argName).exists() && infile == null && argValue == null) {
				infile = argName;
			} else {
				System.err
				    .println("Usage: dbdgen [PROCOCOL=VDB|EC|MF8|MF3] [LISTING=listing-file] DATASET=output-dataset] [DIRECTORY=output-dataset-location] [input-file]");
				System.exit(1);
			}
		}
		if (listfile != null) {
			try {
				liststream = new PrintStream(new FileOutputStream(listfile));
			} catch (FileNotFoundException e) {
				System.err.println("Listing file could not be created: " + listfile);
				listing = Boolean.FALSE;
			}
		} else if (liststream == null) {
			liststream = System.out;
		}
		// Records whether an argument or setListing already decided the listing, then collapses a
		// null value to FALSE.
		listingChosen = listing != null;
		listing = Boolean.TRUE.equals(listing);

		headerFooter();
		String line;
		BufferedReader rdr = null;
		if (infile == null) {
			rdr = new BufferedReader(new InputStreamReader(System.in));
		} else {
			try {
				rdr = new BufferedReader(new InputStreamReader(new FileInputStream(infile)));
			} catch (FileNotFoundException e) {
				System.err.println("File not found or readable: " + infile);
				System.exit(3);
			}
		}

		boolean RC = false;
		try {
			while ((line = rdr.readLine()) != null) {
				/*
				 * Split apart line into unique parameter name=value with
				 * blank-sensitive handling
				 */
				HashMap<String, String> parms = new HashMap<String, String>();
				// Splits on whitespace into label, operation and parameters. A line starting with
				// a blank yields an empty label: "   DBD NAME=X" gives ["", "DBD", "NAME=X"].
				String[] labelOpParms = line.split("\\s+");
				// Column 72 (index 71) holds the continuation mark. If column 71 is also used, the
				// mark is cut out and replaced by a space so it does not merge with the parameter
				// text.
				if (line.length() > 71 && line.charAt(70) != ' ')
					labelOpParms = (line.substring(0, 71) + " " + line.substring(72)).split("\\s+");
				while (true) {
					// line could be a continuation line so process all parms
					if (labelOpParms.length >= 3) {
						String name = null;
						String value = null;
						// Splits on commas outside parentheses, so "NAME=(A,SEQ,U),BYTES=8" gives
						// "NAME=(A,SEQ,U)" and "BYTES=8". A leading item without '=' maps to
						// itself, and later ones are appended to the previous value with a comma.
						for (String nv : labelOpParms[2].split(",(?=(?:[^(]*\\([^)]*\\))*[^)]*$)")) {
							String[] nva = nv.split("=", 2);
							if (nva.length == 2) {
								name = nva[0];
								value = nva[1];
							} else {
								if (value == null)
									value = name = nva[0];
								else
									value += "," + nva[0];
							}
							parms.put(name, value);
						}
					}
					// A continued statement echoes its line, skips comment lines starting with
					// '*', and re-parses the next line's text behind the original label and
					// operation into the same parms map.
					if (line.length() > 71 && line.charAt(71) != ' ') {
						if (listing)
							liststream.println("DBDGEN INPUT: " + line);
						// End of input mid-statement leaves line null, so the partial statement is
						// dropped by the check after this loop.
						if ((line = rdr.readLine()) == null)
							break; // unterminated line
						if (line.length() > 0 && line.charAt(0) == '*') {
							if (listing)
								liststream.println("DBDGEN INPUT: " + line);
							while ((line = rdr.readLine()) != null) {
								if (line.length() > 0 && line.charAt(0) == '*') {
									if (listing)
										liststream.println("DBDGEN INPUT: " + line);
								} else {
									break;
								}
							}
							if (line == null)
								break; // unterminated line
						}
						labelOpParms = (labelOpParms[0] + " " + labelOpParms[1] + " " + line).split("\\s+");
					} else {
						break;
					}
				}
				if (line == null)
					break; // unterminated statement at end of input
				if (listing)
					liststream.println("DBDGEN INPUT: " + line);
				// Blank lines and lines starting with '*' are skipped. Errors do not stop reading,
				// so every bad statement gets reported.
				if (!line.trim().isEmpty() && line.charAt(0) != '*') {
					RC |= process(labelOpParms[1], parms);
				}
			}
		} catch (IOException e2) {
		}
		// A missing END is reported only when no earlier error occurred.
		if (!RC && state != State.END) {
			String msg = "input file did not contain an END statement";
			System.err.println("DBD File processing error: " + msg);
			if (listing)
				liststream.println("DBDGEN ERROR: " + msg);
			RC = true;
		}
		if (RC) {
			String msg = "prior error prevents generation of DBD files";
			System.err.println("DBD File processing error: " + msg);
			if (listing)
				liststream.println("DBDGEN ERROR: " + msg);
		} else {
			// Warnings do not block generation; analyze must precede createDCB because the DCB
			// reads the sizes it stores.
			analyze();
			DCB dcb = createDCB(Dbd);

			dcb.loadDCB(true);

			// delete any existing file
			VDB.ThrowExceptions(false);
			COBOLFile cf = new COBOLFile(dcb);
			cf.open(COBOLFile.Mode.FOR_REMOVAL);
			cf.deleteFile(); // file may not exist
			dcb.deleteDCB();

			// recreate it
			dcb = createDCB(Dbd);
			dcb.loadDCB(true);
			cf = new COBOLFile(dcb);
			dcb.saveDCB();

			// Closed only if the open succeeds; this leaves an empty cluster in place.
			if (cf.open(COBOLFile.Mode.REMOVEWRITE, true))
				cf.close(); // create if need be

			// The DMB sits beside the dataset and is named after the DBD: dataset "/data/CUST"
			// with DBD CUSTDB gives "/data/CUSTDB.DMB".
			String dmbFilePath = new File(dcb.getDatasetNamePath()).getParent() + File.separator + Dbd.getName() + ".DMB";
			RC = createDMB(dmbFilePath);
			if (!RC && listing) {
				liststream.println();
				liststream.println("DBDGEN DATABASE CREATED");
				liststream.println("DBDGEN CLUSTER: " + dcb.getDatasetName());
				liststream.println("DBDGEN CLUSTER:   " + dcb.getDatasetNamePath());
				liststream.println("DBDGEN DMB    : " + Dbd.getName() + ".DMB");
				liststream.println("DBDGEN DMB    :   " + dmbFilePath);
				liststream.println(amsDefine(dcb));
				liststream.println();
				headerFooter();
			}

			// The read-back result is discarded; only a failure message shows.
			if (DEBUG == Boolean.TRUE) {
				ReadDMB(dmbFilePath);
			}
		}
	}
}
