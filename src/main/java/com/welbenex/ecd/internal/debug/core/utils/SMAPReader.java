package com.welbenex.ecd.internal.debug.core.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/**
 * Reads a source map (JSR-45 SMAP, the text a class also carries as its SourceDebugExtension) that
 * the COBOL compiler writes beside the generated Java source (PROG.java.smap):
 *
 * <pre>
 * SMAP
 * PROG.java             generated source file
 * COBOL                 default stratum
 * *S COBOL
 * *F
 * + 1 PROG.cbl          file id and name (a COPY member with REPLACING: name|~from~~to~...)
 * /src/PROG.cbl         its path
 * *L
 * 12#1,2:40,3           COBOL lines 12-13 of file 1 are Java lines 40-42 and 43-45
 * *E
 * </pre>
 *
 * Other sections (vendor *V, the compiler's *D program information, embedded maps) are skipped.
 * Line ids ("fileId") are the numbers of the *F section; a line entry without "#id" keeps the
 * file of the entry before it.
 */
public class SMAPReader {

	/** One line of a *L section: input lines start..start+count-1, each on inc output lines. */
	private static class LineInfo {
		/**
		 * Taken from this entry's "#id", or from the entry before it; it is 0 when no entry of the
		 * stratum gave one.
		 */
		int fileId;
		int inStart;
		int count;
		int outStart;
		int inc;
	}

	/** The *F and *L sections of one stratum. */
	private static class Stratum {
		/** file id -> { name, path (null when the map gives none) }, in file order */
		final Map<Integer, String[]> files = new LinkedHashMap<Integer, String[]>();
		final List<LineInfo> lines = new ArrayList<LineInfo>();
	}

	/**
	 * This is taken before the file is opened. File.lastModified gives 0 when the time cannot be
	 * read.
	 */
	private final long lastModified;
	private String sourceFileName;
	private String defaultStratum;
	private final Map<String, Stratum> strata = new HashMap<String, Stratum>();

	/**
	 * Reads the SMAP file.
	 *
	 * @param smapPath path of the SMAP file
	 * @throws FileNotFoundException when there is no such file
	 * @throws IOException when it cannot be read or is no SMAP
	 */
	public SMAPReader(String smapPath) throws FileNotFoundException, IOException {
		File file = new File(smapPath);
		lastModified = file.lastModified();
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			read(br, smapPath);
		}
	}

	private void read(BufferedReader br, String smapPath) throws IOException {
		String line = br.readLine();
		// An empty file or any other first line is rejected as not an SMAP.
		if (line == null || !line.trim().equals("SMAP")) {
			throw new IOException(smapPath + ": not an SMAP");
		}
		// Both of these stay null when the file ends before the line is read.
		sourceFileName = trimmed(br.readLine());
		defaultStratum = trimmed(br.readLine());
		Stratum stratum = null;
		char section = 0;
		// This counts the nesting depth of *O ... *C blocks.
		int embedded = 0;
		int fileId = 0;
		while ((line = br.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty()) {
				continue;
			}
			if (line.charAt(0) == '*') {
				// A bare "*" gives section 0, so the lines after it are ignored until the next
				// header.
				section = line.length() > 1 ? line.charAt(1) : 0;
				// an embedded map (*O ... *C) belongs to another source; its lines are skipped
				if (section == 'O') {
					embedded++;
				}
				else if (section == 'C') {
					embedded--;
				}
				else if (section == 'S' && embedded == 0) {
					String id = line.substring(2).trim();
					stratum = strata.get(id);
					if (stratum == null) {
						stratum = new Stratum();
						strata.put(id, stratum);
					}
					// The file id restarts for each stratum, so a first entry without "#id" gets
					// file 0.
					fileId = 0;
				}
				else if (section == 'E' && embedded == 0) {
					// A top-level *E ends the reading, and anything after it is ignored.
					break;
				}
				continue;
			}
			// This skips the lines before any *S and the lines inside an embedded map.
			if (embedded != 0 || stratum == null) {
				continue;
			}
			if (section == 'F') {
				boolean withPath = line.startsWith("+");
				// For "+ 1 PROG.cbl", the entry is "1 PROG.cbl", so the id is 1 and the name is
				// "PROG.cbl"; the path comes from the next line.
				String entry = withPath ? line.substring(1).trim() : line;
				int sp = entry.indexOf(' ');
				if (sp < 0) {
					throw new IOException(smapPath + ": bad file entry " + line);
				}
				int id = parse(entry.substring(0, sp), smapPath);
				String path = withPath ? trimmed(br.readLine()) : null;
				// A repeated id replaces the earlier entry but keeps its place in the file order.
				stratum.files.put(id, new String[] { entry.substring(sp + 1).trim(), path });
			}
			else if (section == 'L') {
				// The returned id carries over to the next entry that has no "#id".
				fileId = readLineInfo(stratum, line, fileId, smapPath);
			}
		}
	}

	/** Reads InputStartLine[#LineFileID][,RepeatCount]:OutputStartLine[,OutputLineIncrement]. */
	private int readLineInfo(Stratum stratum, String line, int fileId, String smapPath) throws IOException {
		int colon = line.indexOf(':');
		if (colon < 0) {
			throw new IOException(smapPath + ": bad line entry " + line);
		}
		String in = line.substring(0, colon);
		String out = line.substring(colon + 1);
		LineInfo li = new LineInfo();
		li.count = 1;
		li.inc = 1;
		int comma = in.indexOf(',');
		if (comma >= 0) {
			// For "12#1,2:40,3", this gives count 2, fileId 1, inStart 12, outStart 40 and inc 3.
			li.count = parse(in.substring(comma + 1), smapPath);
			in = in.substring(0, comma);
		}
		int hash = in.indexOf('#');
		if (hash >= 0) {
			fileId = parse(in.substring(hash + 1), smapPath);
			in = in.substring(0, hash);
		}
		li.inStart = parse(in, smapPath);
		li.fileId = fileId;
		comma = out.indexOf(',');
		if (comma >= 0) {
			li.inc = parse(out.substring(comma + 1), smapPath);
			out = out.substring(0, comma);
		}
		li.outStart = parse(out, smapPath);
		stratum.lines.add(li);
		return fileId;
	}

	private static int parse(String number, String smapPath) throws IOException {
		try {
			return Integer.parseInt(number.trim());
		}
		catch (NumberFormatException e) {
			throw new IOException(smapPath + ": bad number " + number);
		}
	}

	private static String trimmed(String s) {
		return s == null ? null : s.trim();
	}

	private Stratum stratum(String stratumId) {
		return strata.get(stratumId);
	}

	/** The modification time of the SMAP file when it was read. */
	public long getLastModified() {
		return lastModified;
	}

	/** The name of the generated source that the map is for (its second line). */
	public String getSourceFileName() {
		return sourceFileName;
	}

	/**
	 * The id of the stratum's file with this path (or, when no path matches, with this file
	 * name), or -1.
	 */
	public int getFileId(String stratumId, String path) {
		Stratum s = stratum(stratumId);
		if (s == null || path == null) {
			return -1;
		}
		String wanted = normalized(path);
		String wantedName = new File(wanted).getName();
		int byName = -1;
		for (Map.Entry<Integer, String[]> e : s.files.entrySet()) {
			String[] f = e.getValue();
			if (f[1] != null && normalized(f[1]).equals(wanted)) {
				return e.getKey();
			}
			// A match by name is only a fallback. The first file with that name is kept, but an
			// exact path match found later still wins.
			if (byName < 0 && new File(normalized(f[1] != null ? f[1] : fileName(f[0]))).getName().equals(wantedName)) {
				byName = e.getKey();
			}
		}
		return byName;
	}

	private static String normalized(String path) {
		String p = path.replace('\\', '/');
		// Paths compare without case only where the platform separator is a backslash.
		return File.separatorChar == '\\' ? p.toLowerCase(Locale.ROOT) : p;
	}

	/** A file entry's name without the REPLACING part that a COPY member may carry. */
	private static String fileName(String entry) {
		int bar = entry.indexOf('|');
		return bar < 0 ? entry : entry.substring(0, bar);
	}

	/** The path of the file (its name when the map gives no path), or null. */
	public String getFilePath(String stratumId, int fileId) {
		Stratum s = stratum(stratumId);
		String[] f = s == null ? null : s.files.get(fileId);
		if (f == null) {
			return null;
		}
		return f[1] != null ? f[1] : fileName(f[0]);
	}

	/**
	 * The COPY ... REPLACING text of a file of the default stratum ("name|~from~~to~..."), or
	 * null when the file is no COPY member with REPLACING.
	 */
	public String getCopyReplString(int fileId) {
		Stratum s = stratum(defaultStratum);
		String[] f = s == null ? null : s.files.get(fileId);
		return f == null || f[0].indexOf('|') < 0 ? null : f[0];
	}

	/** Whether the stratum maps any line of the file. */
	public boolean hasSmapLinesEntries(String stratumId, int fileId) {
		Stratum s = stratum(stratumId);
		if (s != null) {
			for (LineInfo li : s.lines) {
				if (li.fileId == fileId) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The generated (Java) lines of a line of the file, in ascending order, or null when the
	 * line is not mapped.
	 */
	public int[] getMappedLine(String stratumId, int fileId, int inputLine) {
		Stratum s = stratum(stratumId);
		if (s == null) {
			return null;
		}
		// A TreeSet sorts the lines and merges those given by more than one entry.
		TreeSet<Integer> out = new TreeSet<Integer>();
		for (LineInfo li : s.lines) {
			if (li.fileId == fileId && li.inc > 0 && inputLine >= li.inStart && inputLine < li.inStart + li.count) {
				int first = li.outStart + (inputLine - li.inStart) * li.inc;
				for (int i = 0; i < li.inc; i++) {
					out.add(first + i);
				}
			}
		}
		if (out.isEmpty()) {
			return null;
		}
		int[] lines = new int[out.size()];
		int i = 0;
		for (int l : out) {
			lines[i++] = l;
		}
		return lines;
	}

	/**
	 * The source line of a generated (Java) line: { fileId, line } from the first line entry that
	 * covers it, or null.
	 */
	public int[] getReverseMappedLine(String stratumId, int outputLine) {
		Stratum s = stratum(stratumId);
		if (s == null) {
			return null;
		}
		for (LineInfo li : s.lines) {
			if (li.inc > 0 && outputLine >= li.outStart && outputLine < li.outStart + li.count * li.inc) {
				return new int[] { li.fileId, li.inStart + (outputLine - li.outStart) / li.inc };
			}
		}
		return null;
	}

	/**
	 * For a line holding an in-line PERFORM of the stratum's first (program) file, the line of the
	 * END-PERFORM that closes it, past any in-line PERFORMs nested in it; -1 when the line holds
	 * no in-line PERFORM or the source cannot be read.
	 */
	public int getCobolEndInLinePerform(String stratumId, int cLine) {
		Stratum s = stratum(stratumId);
		if (s == null || s.files.isEmpty()) {
			return -1;
		}
		// The first file in *F order is taken as the program source. A bare name with no path is
		// opened relative to the working directory.
		String path = getFilePath(stratumId, s.files.keySet().iterator().next());
		List<String> words = new ArrayList<String>();
		List<Integer> wordLines = new ArrayList<Integer>();
		try (BufferedReader br = new BufferedReader(new FileReader(path))) {
			String line;
			int n = 0;
			while ((line = br.readLine()) != null) {
				n++;
				// This reads fixed format: '*' or '/' in column 7 marks a comment line. Lines
				// before cLine are not read.
				if (n < cLine || (line.length() > 6 && (line.charAt(6) == '*' || line.charAt(6) == '/'))) {
					continue;
				}
				// Only columns 8-72 are kept, which drops the sequence area and the identification
				// area.
				String text = line.length() > 7 ? line.substring(7, Math.min(line.length(), 72)) : "";
				for (String w : text.toUpperCase(Locale.ROOT).split("[\\s.]+")) {
					if (!w.isEmpty()) {
						words.add(w);
						wordLines.add(n);
					}
				}
			}
		}
		catch (IOException e) {
			return -1;
		}
		int depth = 0;
		for (int i = 0; i < words.size(); i++) {
			String w = words.get(i);
			if (w.equals("PERFORM") && isInLine(words, i, wordLines)) {
				// The first in-line PERFORM must be on cLine. A word on a later line at depth 0
				// means cLine holds none.
				if (depth == 0 && wordLines.get(i) != cLine) {
					return -1;
				}
				depth++;
			}
			else if (w.equals("END-PERFORM") && depth > 0 && --depth == 0) {
				return wordLines.get(i);
			}
			else if (depth == 0 && wordLines.get(i) != cLine) {
				return -1;
			}
		}
		// The file ended before that PERFORM was closed.
		return -1;
	}

	/**
	 * An in-line PERFORM ends its line or goes on with UNTIL, VARYING, WITH, TEST or "n TIMES";
	 * one that names a procedure is out of line.
	 */
	private static boolean isInLine(List<String> words, int i, List<Integer> wordLines) {
		// A PERFORM that is the last word on its line counts as in-line.
		if (i + 1 >= words.size() || !wordLines.get(i + 1).equals(wordLines.get(i))) {
			return true;
		}
		String next = words.get(i + 1);
		return next.equals("UNTIL") || next.equals("VARYING") || next.equals("WITH") || next.equals("TEST")
				|| (i + 2 < words.size() && words.get(i + 2).equals("TIMES"));
	}
}
