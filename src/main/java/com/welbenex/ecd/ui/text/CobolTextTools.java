package com.welbenex.ecd.ui.text;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.text.CobolColorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.swt.graphics.RGB;

/**
 * The COBOL text settings that the editor, its viewer and the preference pages share: the
 * keyword classes with their keywords and colours, the tab settings, the source formats and the
 * partitioner that finds the comments and literals of a document. They live in the COBOL IDE's
 * preference store under "CobolEditorPreferencePage.*"; a keyword class's keywords are kept
 * blank-separated under its key, its colour under key + "_rgb" and its switch under key +
 * "_enabled".
 */
public class CobolTextTools
{
	/**
	 * Partition content types, also listed in createDocumentPartitioner; text outside the three
	 * rules gets the partitioner's default content type.
	 */
	public static final String PREFIX = "CobolEditorPreferencePage.";	//$NON-NLS-1$
	public static final String COMMENT = "__cobol_single_line_comment";	//$NON-NLS-1$
	public static final String STRING = "__cobol_string";	//$NON-NLS-1$
	public static final String IGNORE_AREA = "__cobol_ignore_area";	//$NON-NLS-1$

	/** The default keyword classes: key and keywords */
	static final String RESERVED_WORDS = PREFIX + "reserved_words";	//$NON-NLS-1$
	static final String FUNCTIONS = PREFIX + "intrinsic_functions";	//$NON-NLS-1$
	private static final String RESERVED = "ACCEPT ACCESS ADD ADDRESS ADVANCING AFTER ALL ALPHABET ALPHABETIC ALPHANUMERIC ALSO ALTER ALTERNATE AND ANY ARE AREA AREAS "	//$NON-NLS-1$
			+ "ASCENDING ASSIGN AT AUTHOR BEFORE BINARY BLANK BLOCK BOTTOM BY CALL CANCEL CD CF CH CHARACTER CHARACTERS CLASS CLOSE CODE CODE-SET COLLATING COLUMN "	//$NON-NLS-1$
			+ "COMMA COMMON COMP COMP-1 COMP-2 COMP-3 COMP-4 COMP-5 COMPUTATIONAL COMPUTE CONFIGURATION CONTAINS CONTENT CONTINUE CONTROL CONTROLS CONVERTING COPY "	//$NON-NLS-1$
			+ "CORR CORRESPONDING COUNT CURRENCY DATA DATE DATE-COMPILED DATE-WRITTEN DAY DAY-OF-WEEK DE DEBUGGING DECIMAL-POINT DECLARATIVES DELETE DELIMITED "	//$NON-NLS-1$
			+ "DELIMITER DEPENDING DESCENDING DESTINATION DETAIL DISPLAY DIVIDE DIVISION DOWN DUPLICATES DYNAMIC ELSE END END-ADD END-CALL END-COMPUTE END-DELETE "	//$NON-NLS-1$
			+ "END-DIVIDE END-EVALUATE END-EXEC END-IF END-MULTIPLY END-OF-PAGE END-PERFORM END-READ END-RECEIVE END-RETURN END-REWRITE END-SEARCH END-START "	//$NON-NLS-1$
			+ "END-STRING END-SUBTRACT END-UNSTRING END-WRITE ENVIRONMENT EOP EQUAL ERROR EVALUATE EXCEPTION EXEC EXIT EXTEND EXTERNAL FALSE FD FILE FILE-CONTROL "	//$NON-NLS-1$
			+ "FILLER FINAL FIRST FOOTING FOR FROM FUNCTION GENERATE GIVING GLOBAL GO GOBACK GREATER GROUP HEADING HIGH-VALUE HIGH-VALUES I-O I-O-CONTROL "	//$NON-NLS-1$
			+ "IDENTIFICATION IF IN INDEX INDEXED INITIAL INITIALIZE INITIATE INPUT INPUT-OUTPUT INSPECT INSTALLATION INTO INVALID IS JUST JUSTIFIED KEY LABEL LAST "	//$NON-NLS-1$
			+ "LEADING LEFT LENGTH LESS LIMIT LIMITS LINAGE LINE LINES LINKAGE LOCAL-STORAGE LOCK LOW-VALUE LOW-VALUES MEMORY MERGE MESSAGE MODE MODULES MOVE "	//$NON-NLS-1$
			+ "MULTIPLE MULTIPLY NATIVE NEGATIVE NEXT NO NOT NULL NULLS NUMBER NUMERIC OBJECT-COMPUTER OCCURS OF OFF OMITTED ON OPEN OPTIONAL OR ORDER ORGANIZATION "	//$NON-NLS-1$
			+ "OTHER OUTPUT OVERFLOW PACKED-DECIMAL PADDING PAGE PAGE-COUNTER PERFORM PIC PICTURE POINTER POSITION POSITIVE PROCEDURE PROCEED PROGRAM PROGRAM-ID "	//$NON-NLS-1$
			+ "QUOTE QUOTES RANDOM RD READ RECEIVE RECORD RECORDING RECORDS REDEFINES REEL REFERENCE RELATIVE RELEASE REMAINDER REMOVAL RENAMES REPLACE REPLACING "	//$NON-NLS-1$
			+ "REPORT REPORTING REPORTS RERUN RESERVE RESET RETURN RETURN-CODE RETURNING REWIND REWRITE RIGHT ROUNDED RUN SAME SD SEARCH SECTION SECURITY SEGMENT "	//$NON-NLS-1$
			+ "SELECT SEND SENTENCE SEPARATE SEQUENCE SEQUENTIAL SET SIGN SIZE SORT SORT-MERGE SOURCE SOURCE-COMPUTER SPACE SPACES SPECIAL-NAMES STANDARD "	//$NON-NLS-1$
			+ "STANDARD-1 STANDARD-2 START STATUS STOP STRING SUBTRACT SUM SUPPRESS SYMBOLIC SYNC SYNCHRONIZED TABLE TALLYING TAPE TERMINATE TEST THAN THEN THROUGH "	//$NON-NLS-1$
			+ "THRU TIME TIMES TO TOP TRAILING TRUE TYPE UNIT UNSTRING UNTIL UP UPON USAGE USE USING VALUE VALUES VARYING WHEN WITH WORDS WORKING-STORAGE WRITE "	//$NON-NLS-1$
			+ "ZERO ZEROES ZEROS";	//$NON-NLS-1$
	private static final String INTRINSICS = "ABS ACOS ANNUITY ASIN ATAN CHAR COS CURRENT-DATE DATE-OF-INTEGER DAY-OF-INTEGER FACTORIAL INTEGER INTEGER-OF-DATE "	//$NON-NLS-1$
			+ "INTEGER-OF-DAY INTEGER-PART LOG LOG10 LOWER-CASE MAX MEAN MEDIAN MIDRANGE MIN MOD NUMVAL NUMVAL-C ORD ORD-MAX ORD-MIN PRESENT-VALUE RANDOM RANGE REM "	//$NON-NLS-1$
			+ "REVERSE SIN SQRT STANDARD-DEVIATION TAN TRIM UPPER-CASE VARIANCE WHEN-COMPILED";	//$NON-NLS-1$

	private final IPreferenceStore store;
	private final CobolColorManager colorManager = new CobolColorManager();
	/**
	 * Starts at 0, which createDocumentPartitioner treats as fixed format until setDocFormat says
	 * otherwise.
	 */
	private int docFormat;

	public CobolTextTools(IPreferenceStore store)
	{
		this.store = store;
		// The defaults go in before loadColors, so a colour that was never set still reads as its
		// default here.
		initializeDefaults(store);
		loadColors();
	}

	/**
	 * Puts the colours of the preferences into the colour manager: the text, comment and literal
	 * colours, and each keyword class's colour as "cbl_kywrds_" + its index.
	 */
	public void loadColors()
	{
		for (String key : new String[] { "cbl_default", "cbl_comment", "cbl_string" })	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			colorManager.put(key, PreferenceConverter.getColor(store, PREFIX + key + "_rgb"));	//$NON-NLS-1$
		// The bound is re-read on every pass. It must match the number of "keyword_class_" + i
		// entries, because each entry names the class key whose colour sits under key + "_rgb".
		for (int i = 0; i < store.getInt(PREFIX + "num_keyword_classes"); i++)	//$NON-NLS-1$
			colorManager.put("cbl_kywrds_" + i, PreferenceConverter.getColor(store, store.getString(PREFIX + "keyword_class_" + i) + "_rgb"));	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** The defaults of the COBOL editor settings. */
	private static void initializeDefaults(IPreferenceStore store)
	{
		store.setDefault(PREFIX + "defaultEditorFormat", 0);	//$NON-NLS-1$
		String[] formats = { "fixed", "free", "var" };	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Per format, start and end columns (1-based, inclusive) of the five areas below, in their
		// order: fixed has seqArea 1-6, indArea 7-7, areaA 8-11, areaB 12-72 and idArea 73-80. A
		// start of 0 means the format has no such area, so no rule is made for it.
		int[][] columns = { { 1, 6, 7, 7, 8, 11, 12, 72, 73, 80 }, { 0, 0, 0, 0, 1, 4, 5, 255, 0, 0 }, { 1, 6, 7, 7, 8, 11, 12, 250, 0, 0 } };
		String[] areas = { "seqArea", "indArea", "areaA", "areaB", "idArea" };	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		for (int f = 0; f < formats.length; f++)
		{
			for (int a = 0; a < areas.length; a++)
			{
				// Area a takes the pair at 2a and 2a + 1: fixed areaB is columns[0][6] and
				// columns[0][7], that is 12 and 72.
				store.setDefault(PREFIX + formats[f] + "_" + areas[a] + "Start", columns[f][2 * a]);	//$NON-NLS-1$ //$NON-NLS-2$
				store.setDefault(PREFIX + formats[f] + "_" + areas[a] + "End", columns[f][2 * a + 1]);	//$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		store.setDefault(PREFIX + "tabs_are_spaces", true);	//$NON-NLS-1$
		store.setDefault(PREFIX + "tab_width", 4);	//$NON-NLS-1$
		store.setDefault(PREFIX + "auto_enabled", true);	//$NON-NLS-1$
		store.setDefault(PREFIX + "auto_delay", 500);	//$NON-NLS-1$
		PreferenceConverter.setDefault(store, PREFIX + "cbl_default_rgb", new RGB(0, 0, 0));	//$NON-NLS-1$
		PreferenceConverter.setDefault(store, PREFIX + "cbl_comment_rgb", new RGB(63, 127, 95));	//$NON-NLS-1$
		PreferenceConverter.setDefault(store, PREFIX + "cbl_string_rgb", new RGB(42, 0, 255));	//$NON-NLS-1$
		store.setDefault(PREFIX + "num_keyword_classes", 2);	//$NON-NLS-1$
		store.setDefault(PREFIX + "keyword_class_0", RESERVED_WORDS);	//$NON-NLS-1$
		store.setDefault(PREFIX + "keyword_class_1", FUNCTIONS);	//$NON-NLS-1$
		// Display names, '|'-separated, in the same order as keyword_class_0, keyword_class_1.
		store.setDefault(PREFIX + "keyword_class_names", "Reserved Words|Intrinsic Functions");	//$NON-NLS-1$ //$NON-NLS-2$
		store.setDefault(RESERVED_WORDS, RESERVED);
		store.setDefault(FUNCTIONS, INTRINSICS);
		PreferenceConverter.setDefault(store, RESERVED_WORDS + "_rgb", new RGB(127, 0, 85));	//$NON-NLS-1$
		PreferenceConverter.setDefault(store, FUNCTIONS + "_rgb", new RGB(0, 0, 192));	//$NON-NLS-1$
		store.setDefault(RESERVED_WORDS + "_enabled", true);	//$NON-NLS-1$
		store.setDefault(FUNCTIONS + "_enabled", true);	//$NON-NLS-1$
	}

	public IColorManager getColorManager()
	{
		return colorManager;
	}

	public int getDefaultTabWidth()
	{
		return store.getInt(PREFIX + "tab_width");	//$NON-NLS-1$
	}

	public char getTabChar()
	{
		// Always a tab, whatever tabs_are_spaces holds.
		return '\t';
	}

	/** The format of the documents to partition next: 0 unknown, 1 fixed, 2 free, 3 variable. */
	public void setDocFormat(int format)
	{
		docFormat = format;
	}

	/**
	 * A partitioner for the current format: the sequence and identification areas of fixed and
	 * variable format (their columns in the preferences), comment lines (an '*' or '/' in the
	 * indicator column of fixed and variable format, "*&gt;" to the end of the line in every
	 * format) and literals in quotes or apostrophes; the rest is the default content type.
	 */
	public IDocumentPartitioner createDocumentPartitioner()
	{
		RuleBasedPartitionScanner scanner = new RuleBasedPartitionScanner();
		IToken comment = new Token(COMMENT);
		IToken string = new Token(STRING);
		IToken ignore = new Token(IGNORE_AREA);
		// Any format other than 2 or 3, including 0 (unknown), falls back on the fixed columns.
		String format = PREFIX + (docFormat == 2 ? "free" : docFormat == 3 ? "var" : "fixed");	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		List<IPredicateRule> rules = areaCommentAndLiteralRules(store.getInt(format + "_seqAreaStart"), store.getInt(format + "_seqAreaEnd"),	//$NON-NLS-1$ //$NON-NLS-2$
				store.getInt(format + "_idAreaStart"), store.getInt(format + "_indAreaStart"), ignore, comment, string);	//$NON-NLS-1$ //$NON-NLS-2$
		scanner.setPredicateRules(rules.toArray(new IPredicateRule[rules.size()]));
		return new FastPartitioner(scanner, new String[] { COMMENT, STRING, IGNORE_AREA });
	}

	/**
	 * The rules that the partitioner and the editor's code scanner share: the sequence area (its
	 * 1-based start and end columns), the identification area (from its start column to the end of
	 * the line), each with the area token, and only when its start column is above 0; the comment
	 * lines of the indicator column (likewise) and "*&gt;" to the end of the line, with the comment
	 * token; literals in quotes or apostrophes, with the literal token.
	 */
	public static List<IPredicateRule> areaCommentAndLiteralRules(int seqAreaStart, int seqAreaEnd, int idAreaStart, int indAreaStart, IToken area,
			IToken comment, IToken string)
	{
		List<IPredicateRule> rules = new ArrayList<IPredicateRule>();
		// The scanner tries these rules in list order and the first match wins, so the area rules
		// come first. A quote or '*' in the sequence or identification area then stays part of
		// that area.
		if (seqAreaStart > 0)
			rules.add(new AreaRule(seqAreaStart - 1, seqAreaEnd, area));
		if (idAreaStart > 0)
			rules.add(new AreaRule(idAreaStart - 1, Integer.MAX_VALUE, area));
		if (indAreaStart > 0)
			rules.add(new IndicatorRule(indAreaStart - 1, comment));
		rules.add(new EndOfLineRule("*>", comment));	//$NON-NLS-1$
		// (char) 0 sets no escape character; true lets a literal still open at the end of the
		// document count as one.
		rules.add(new SingleLineRule("\"", "\"", string, (char) 0, true));	//$NON-NLS-1$ //$NON-NLS-2$
		rules.add(new SingleLineRule("'", "'", string, (char) 0, true));	//$NON-NLS-1$ //$NON-NLS-2$
		return rules;
	}

	/** A line whose indicator column (0-based) holds '*' or '/' is a comment to its end (and its delimiter). */
	public static class IndicatorRule implements IPredicateRule
	{
		private final int column;
		private final IToken token;

		public IndicatorRule(int column, IToken token)
		{
			this.column = column;
			this.token = token;
		}

		public IToken getSuccessToken()
		{
			return token;
		}

		public IToken evaluate(ICharacterScanner scanner, boolean resume)
		{
			// Matches only at the indicator column itself, never in the middle of a line.
			if (scanner.getColumn() != column)
				return Token.UNDEFINED;
			int c = scanner.read();
			if (c != '*' && c != '/')
			{
				// Puts the character back so that the next rule starts from the same position.
				scanner.unread();
				return Token.UNDEFINED;
			}
			while (c != ICharacterScanner.EOF && c != '\n' && c != '\r')
				c = scanner.read();
			endOfLine(scanner, c);
			return token;
		}

		public IToken evaluate(ICharacterScanner scanner)
		{
			return evaluate(scanner, false);
		}
	}

	/** The columns from start (0-based) up to end (exclusive) or the end of the line (and its delimiter). */
	public static class AreaRule implements IPredicateRule
	{
		private final int start;
		private final int end;
		private final IToken token;

		public AreaRule(int start, int end, IToken token)
		{
			this.start = start;
			this.end = end;
			this.token = token;
		}

		public IToken getSuccessToken()
		{
			return token;
		}

		public IToken evaluate(ICharacterScanner scanner, boolean resume)
		{
			int column = scanner.getColumn();
			// column >= end also turns down an area whose start is not below its end.
			if (column != start || column >= end)
				return Token.UNDEFINED;
			int c = scanner.read();
			if (c == ICharacterScanner.EOF || c == '\n' || c == '\r')
			{
				// An area that starts at the end of a short line gets no partition, not an empty
				// one.
				scanner.unread();
				return Token.UNDEFINED;
			}
			// Reads end - start characters in all: AreaRule(0, 6) reads columns 0 to 5. A full
			// area keeps the line delimiter out, and a line ending early takes it in.
			while (++column < end)
			{
				c = scanner.read();
				if (c == ICharacterScanner.EOF || c == '\n' || c == '\r')
				{
					endOfLine(scanner, c);
					break;
				}
			}
			return token;
		}

		public IToken evaluate(ICharacterScanner scanner)
		{
			return evaluate(scanner, false);
		}
	}

	/**
	 * Takes the line delimiter that was read (c) into the partition, as the end-of-line rules do,
	 * so that the end of the line still belongs to it; the end of the document is left.
	 */
	private static void endOfLine(ICharacterScanner scanner, int c)
	{
		// The EOF read still moved the scanner, so it is undone. A '\r' keeps a following '\n'
		// ("\r\n" stays whole) but gives back anything else.
		if (c == ICharacterScanner.EOF)
			scanner.unread();
		else if (c == '\r' && scanner.read() != '\n')
			scanner.unread();
	}

	/** The keywords of the keyword class (its key), sorted. */
	public String[] getKeywordsFromPreferenceStore(IPreferenceStore store, String key)
	{
		return split(store.getString(key));
	}

	/** The default keywords of the keyword class (its key), sorted. */
	public String[] getDefaultKeywordsFromPreferenceStore(IPreferenceStore store, String key)
	{
		return split(store.getDefaultString(key));
	}

	public void setKeywordsToPreferenceStore(IPreferenceStore store, String key, String[] keywords)
	{
		// An empty array is stored as "", which split reads back as no keywords.
		store.setValue(key, String.join(" ", keywords).trim());	//$NON-NLS-1$
	}

	private static String[] split(String keywords)
	{
		// The null or blank check is needed because "".split would give one empty keyword. Runs of
		// whitespace count as one separator.
		return keywords == null || keywords.trim().isEmpty() ? new String[0] : sort(keywords.trim().split("\\s+"));	//$NON-NLS-1$
	}

	/** The array sorted, case ignored. */
	public static String[] sort(String[] words)
	{
		// Sorts a copy, so the caller's array keeps its order.
		String[] sorted = words.clone();
		// The sort is stable, so words that differ only in case keep their input order.
		Arrays.sort(sorted, String.CASE_INSENSITIVE_ORDER);
		return sorted;
	}

	/**
	 * The comma-separated items of the COBOL IDE's text under the key, optionally sorted and in
	 * upper case.
	 */
	public String[] getStringArrayFromResource(String key, boolean sort, boolean upperCase)
	{
		// Spaces around each comma are dropped ("A , B" gives A and B), and String.split drops
		// trailing empty items.
		String[] items = CobolPlugin.getResourceString(key).split("\\s*,\\s*");	//$NON-NLS-1$
		for (int i = 0; upperCase && i < items.length; i++)
			items[i] = items[i].toUpperCase();
		return sort ? sort(items) : items;
	}

	/** True when the word (case ignored) is in the reserved words class. */
	public boolean isReservedWord(String word)
	{
		// The set is rebuilt on every call, so it follows the current preferences. Only the word
		// is upper-cased, so it matches only stored keywords kept in upper case, as the defaults
		// are.
		Set<String> words = new HashSet<String>(Arrays.asList(getKeywordsFromPreferenceStore(store, RESERVED_WORDS)));
		// A null word is never reserved.
		return word != null && words.contains(word.toUpperCase());
	}
}
