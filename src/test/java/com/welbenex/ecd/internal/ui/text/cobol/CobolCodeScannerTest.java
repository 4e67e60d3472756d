package com.welbenex.ecd.internal.ui.text.cobol;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.coboleditor.CobolSourceViewer;
import com.welbenex.ecd.ui.text.CobolSourceViewerConfiguration;
import com.welbenex.ecd.ui.text.CobolTextTools;
import com.welbenex.ecd.ui.text.IColorManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.swt.graphics.Color;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import sun.reflect.ReflectionFactory;

/**
 * The colours that the COBOL editor gives a source: the document partitioned by the text tools'
 * partitioner and each partition coloured by the repairer that the viewer configuration registers
 * for its type (the code scanner), as the viewer does when it presents a document again. The
 * viewer gives the areas of its format (read from the preferences, as setFormat does); it is made
 * without its widget, and the colours without the SWT library (no display here): each colour name
 * of the editor gets a colour object of its own.
 */
class CobolCodeScannerTest {

	/**
	 * The first line is padded to 72 columns so PAYCALC1 starts in column 73, the identification
	 * area. Columns 1 to 6 are the sequence area, and a * in column 7 makes the whole line a
	 * comment.
	 */
	static final String FIXED = String.join("\n",
			String.format("%-72s%s", "000100 IDENTIFICATION DIVISION.", "PAYCALC1"),
			"000200 PROGRAM-ID. PAYCALC.",
			"000300* MOVE in a comment line",
			"000400 DATA DIVISION.",
			"000500 WORKING-STORAGE SECTION.",
			"000600 01 WS-IF-FLAG PIC X VALUE 'Y'.",
			"000700 PROCEDURE DIVISION.",
			"000800     move FUNCTION CURRENT-DATE TO WS-DATE *> today",
			"000900     DISPLAY \"MOVE IT\" WS-IF-FLAG.",
			"");

	/**
	 * These are the colour keys the configuration asks of the colour manager, named for the
	 * assertions; a key not listed yields null.
	 */
	static final Map<String, String> NAMES = Map.of("cbl_default", "text", "cbl_comment", "comment", "cbl_string", "string",
			"cbl_kywrds_0", "reserved", "cbl_kywrds_1", "function");

	IPreferenceStore store;
	CobolSourceViewer viewer;

	@BeforeEach
	void plugin() throws Exception {
		store = new PreferenceStore();
		// Its constructor makes it the plugin getDefault answers, and the override gives
		// everything the test's store.
		new CobolPlugin() {
			public IPreferenceStore getPreferenceStore() {
				return store;
			}
		};
		// the editor makes the text tools (and the defaults of the settings) before its viewer
		CobolPlugin.getDefault().getCobolTextTools();
		viewer = newInstance(CobolSourceViewer.class);
	}

	/** An object of the class made without running its constructors. */
	static <T> T newInstance(Class<T> type) {
		// Only Object's constructor runs, so every field keeps its default value.
		try {
			return type.cast(ReflectionFactory.getReflectionFactory()
					.newConstructorForSerialization(type, Object.class.getDeclaredConstructor()).newInstance());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	void aFixedFormatSourceIsColouredByAreaCommentLiteralAndKeywordClass() throws Exception {
		// Format 1 is fixed format. It is set before present, which asks the viewer for the areas
		// of its format.
		viewer.setFormat(1);
		String[] colours = present(FIXED, 1);

		assertEquals("comment", colourOf(colours, FIXED, "000100"), "sequence area");
		assertEquals("comment", colourOf(colours, FIXED, "PAYCALC1"), "identification area");
		assertEquals("reserved", colourOf(colours, FIXED, "IDENTIFICATION"));
		assertEquals("text", colourOf(colours, FIXED, "PAYCALC."));
		assertEquals("comment", colourOf(colours, FIXED, "* MOVE in a comment line"));
		assertEquals("text", colourOf(colours, FIXED, "WS-IF-FLAG"), "a data name holding a keyword");
		assertEquals("reserved", colourOf(colours, FIXED, "PIC"));
		assertEquals("string", colourOf(colours, FIXED, "'Y'"));
		assertEquals("reserved", colourOf(colours, FIXED, "move"), "case ignored");
		assertEquals("reserved", colourOf(colours, FIXED, "FUNCTION"));
		assertEquals("function", colourOf(colours, FIXED, "CURRENT-DATE"));
		assertEquals("comment", colourOf(colours, FIXED, "*> today"));
		assertEquals("string", colourOf(colours, FIXED, "\"MOVE IT\""));
	}

	@Test
	void aDisabledKeywordClassAndTheFreeFormatChangeTheColours() throws Exception {
		// This is set before setFormat and before present makes the scanner, so both see the
		// keyword class switched off.
		store.setValue(CobolTextTools.PREFIX + "intrinsic_functions_enabled", false);
		viewer.setFormat(2);
		// The * on the first line is in column 8, not the indicator column. MOVE starts in column
		// 1, which fixed format would give to the sequence area.
		String free = "       * plain words in free format\n*> a comment\nMOVE FUNCTION CURRENT-DATE TO WS-DATE\n";
		String[] colours = present(free, 2);

		assertEquals("text", colourOf(colours, free, "plain"));
		assertEquals("comment", colourOf(colours, free, "*> a comment"));
		assertEquals("reserved", colourOf(colours, free, "MOVE"), "no sequence area in free format");
		assertEquals("text", colourOf(colours, free, "CURRENT-DATE"), "its class is switched off");
	}

	/**
	 * The colour name of each character of the source, as the viewer's resetPresentation computes
	 * the presentation: partitioner of the format, then the tokens of the code scanner that each
	 * partition's repairer applies.
	 */
	String[] present(String source, int format) throws Exception {
		CobolTextTools tools = CobolPlugin.getDefault().getCobolTextTools();
		// There is one Color per key: computeIfAbsent hands back the same object whenever a key is
		// asked again.
		Map<String, Color> colours = new HashMap<String, Color>();
		// Colours made without constructors all have the same default fields, so only identity
		// tells them apart.
		Map<Color, String> names = new IdentityHashMap<Color, String>();
		// the editor's colours by name; the SWT colours are made without the native library
		CobolSourceViewerConfiguration config = new CobolSourceViewerConfiguration(tools, null) {
			public IColorManager getColorManager() {
				return key -> colours.computeIfAbsent(key, k -> {
					Color c = newInstance(Color.class);
					names.put(c, k);
					return c;
				});
			}
		};
		Document doc = new Document(source);
		// The partitioner follows the format set at this moment, so the format has to be set
		// first.
		tools.setDocFormat(format);
		IDocumentPartitioner partitioner = tools.createDocumentPartitioner();
		partitioner.connect(doc);
		doc.setDocumentPartitioner(partitioner);
		IPresentationReconciler reconciler = config.getPresentationReconciler(viewer);
		RuleBasedScanner scanner = config.getCodeScanner(viewer);
		String[] result = new String[source.length()];
		for (ITypedRegion region : doc.computePartitioning(0, doc.getLength())) {
			// a partition without repairer keeps no colour; the repairers scan with the code scanner
			if (reconciler.getRepairer(region.getType()) == null) {
				continue;
			}
			// Scanning is limited to the partition, so tokens never run into the next one.
			scanner.setRange(doc, region.getOffset(), region.getLength());
			for (IToken t = scanner.nextToken(); !t.isEOF(); t = scanner.nextToken()) {
				// The token's foreground colour gives its key, and the key gives the name.
				String name = NAMES.get(names.get(((TextAttribute) t.getData()).getForeground()));
				// The name fills [offset, offset + length); characters no token covers stay null.
				Arrays.fill(result, scanner.getTokenOffset(), scanner.getTokenOffset() + scanner.getTokenLength(), name);
			}
		}
		return result;
	}

	/** The colour of the text, or "mixed" when its characters differ. */
	static String colourOf(String[] colours, String source, String text) {
		// Only the first occurrence is used, and the match is case-sensitive: "move" finds the
		// lowercase verb on the 000800 line, not the MOVE in the comment line. Text that does not
		// occur fails with an index error.
		int at = source.indexOf(text);
		String c = colours[at];
		for (int i = at; i < at + text.length(); i++) {
			// String.valueOf lets uncoloured (null) characters compare as "null".
			if (!String.valueOf(c).equals(String.valueOf(colours[i]))) {
				return "mixed";
			}
		}
		return c;
	}
}
