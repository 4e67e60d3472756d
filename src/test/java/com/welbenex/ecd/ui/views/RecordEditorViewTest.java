/*
 * Exercises RecordEditorView's dataset work through its package-visible fields and methods:
 * opening a cataloged dataset into its record list, rewriting a record, finding records by key or
 * by bytes, creating a data file from key-builder text, and building condition text for an XFD
 * column. The dataset and onDisk helpers write and read the files through the runtime classes that
 * the test links to directly, independently of the view's loader. This lets each test check what
 * the view wrote.
 */
package com.welbenex.ecd.ui.views;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecs.isamsql.COBOLFile;
import com.welbenex.ecs.isamsql.DCB;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The record editor's work on the runtime, without its widgets: the view loads the runtime from its
 * classes in a class loader of its own, as it loads the core bundle's runtime jar, and works on
 * datasets that the test catalogs and writes through the runtime itself.
 */
class RecordEditorViewTest {

	@TempDir
	Path dir;
	RecordEditorView view;
	IPreferenceStore prefs = new PreferenceStore();

	@BeforeEach
	void runtime() throws Exception {
		new CobolPlugin() {
			@Override
			public IPreferenceStore getPreferenceStore() {
				return prefs;
			}
		};
		view = new RecordEditorView();
		// The loader spans the view's own code location and the one holding jakarta.xml.bind. Its
		// parent is the platform loader, so nothing comes from the application class path.
		view.editorClassLoader = new URLClassLoader(new URL[] {
				RecordEditorView.class.getProtectionDomain().getCodeSource().getLocation(),
				jakarta.xml.bind.DatatypeConverter.class.getProtectionDomain().getCodeSource().getLocation() },
				ClassLoader.getPlatformClassLoader());
		// This runs after editorClassLoader is assigned.
		view.loadRuntime();
	}

	/** A dataset cataloged in the .dcb of the test's folder and its records, through the runtime. */
	String dataset(String name, String orientation, String... records) throws Exception {
		String path = dir.resolve(name.toLowerCase()).toString();
		DCB dcb = new DCB(name, path, true);
		dcb.setOrientation(orientation);
		dcb.setRecordFormat("F");
		// Each record is fixed at 20 bytes.
		dcb.setRecordMinimum(20);
		dcb.setRecordMaximum(20);
		dcb.setCharset("ISO-8859-1");
		if (orientation.equals("INDEXED")) {
			// An indexed dataset gets one primary key over bytes 0 to 3.
			dcb.setKeyOffset(new Integer[] { 0 });
			dcb.setKeyLength(new Integer[] { 4 });
		}
		dcb.saveDCB();
		// The catalog entry is saved and unlocked before the file is opened through a new DCB of
		// the same name.
		dcb.unlockDCB();
		COBOLFile file = new COBOLFile(new DCB(name, path, true));
		file.open("WRITE", null);
		for (String rec : records)
			assertTrue(file.write(rec.getBytes(StandardCharsets.ISO_8859_1)));
		file.close();
		return path;
	}

	List<String> onDisk(String name, String path) {
		COBOLFile file = new COBOLFile(new DCB(name, path, true));
		file.open("READ", null);
		List<String> recs = new ArrayList<String>();
		// Records are read until read returns null, so the list shows them in the order the
		// runtime returns them.
		for (byte[] rec; (rec = file.read()) != null;)
			recs.add(new String(rec, StandardCharsets.ISO_8859_1));
		file.close();
		return recs;
	}

	@Test
	void indexedDatasetInKeyOrderRewrittenAndSearchedByKey() throws Exception {
		// The records are written in key order 0300, 0100, 0200; the view's records come back
		// sorted, 0100 first and 0300 last.
		String path = dataset("CUST.DAT", "INDEXED", "0300Carol           ", "0100Alice           ", "0200Bob             ");
		// openDataset returns null on success and an error text otherwise.
		assertNull(view.openDataset("CUST.DAT", path));
		assertTrue(view.dcbIsIndexed);
		assertFalse(view.searchAllOnly);
		assertEquals("0100Alice           ", new String(view.records.get(0), StandardCharsets.ISO_8859_1));
		assertEquals("0300Carol           ", new String(view.records.get(2), StandardCharsets.ISO_8859_1));

		// Index 1 is the 0200 record after sorting; the rewrite keeps its key and changes only the
		// name.
		assertTrue(view.rewriteRecord(1, "0200Robert          ".getBytes(StandardCharsets.ISO_8859_1)));
		assertEquals(Arrays.asList("0100Alice           ", "0200Robert          ", "0300Carol           "), onDisk("CUST.DAT", path));

		// findKey gives the index of the first record whose key is not below the one asked for.
		// 0150 lands on 0200 at index 1, 0300 lands on itself at 2, and 0400, past the last key,
		// gives -1.
		assertEquals(1, view.findKey("0150"));
		assertEquals(2, view.findKey("0300"));
		assertEquals(-1, view.findKey("0400"));
		// a changed key is no rewrite of the record read by the old key
		assertFalse(view.rewriteRecord(0, "0101Alice           ".getBytes(StandardCharsets.ISO_8859_1)));
	}

	@Test
	void sequentialDatasetRewrittenInPlaceAndSearchedByContent() throws Exception {
		String path = dataset("LOG.DAT", "NONINDEXED", "first line  AAA     ", "second line BBB     ", "third line  AAA     ");
		assertNull(view.openDataset("LOG.DAT", path));
		// A dataset that is not indexed can only be searched by content.
		assertTrue(view.searchAllOnly);
		assertEquals(3, view.records.size());

		// The last record is rewritten where it stands, so the file keeps its order.
		assertTrue(view.rewriteRecord(2, "third line  CCC     ".getBytes(StandardCharsets.ISO_8859_1)));
		assertEquals(Arrays.asList("first line  AAA     ", "second line BBB     ", "third line  CCC     "), onDisk("LOG.DAT", path));

		byte[] aaa = "AAA".getBytes(StandardCharsets.ISO_8859_1);
		// findBytes starts at the given record index. AAA is in record 0; from index 1 on, the
		// only other AAA was rewritten to CCC, so the search gives -1.
		assertEquals(0, view.findBytes(aaa, 0, null));
		assertEquals(-1, view.findBytes(aaa, 1, null));
		assertEquals(1, view.findBytes("line".getBytes(StandardCharsets.ISO_8859_1), 1, null));
		// within the range [0, 5) of each record "line" is not found, at [6, 6 + 5) it is
		assertEquals(-1, view.findBytes("line".getBytes(StandardCharsets.ISO_8859_1), 0, new int[] { 0, 5 }));
		assertEquals(0, view.findBytes("line".getBytes(StandardCharsets.ISO_8859_1), 0, new int[] { 6, 5 }));
	}

	@Test
	void datasetNotInTheCatalog() throws Exception {
		String path = dataset("CUST.DAT", "INDEXED", "0100Alice           ");
		// Only CUST.DAT is cataloged, so OTHER.DAT fails and leaves no file object. The cataloged
		// dataset still opens afterwards.
		String error = view.openDataset("OTHER.DAT", dir.resolve("other.dat").toString());
		assertTrue(error.contains("not in the DCB catalog"), error);
		assertNull(view.fileObject);
		assertNull(view.openDataset("CUST.DAT", path));
	}

	@Test
	void dataFileCreatedWithTheKeyBuildersKeys() throws Exception {
		String path = dir.resolve("ord.dat").toString();
		// Each alternate key is written as a Y or N duplicates flag followed by [offset:length].
		// groups pairs with them by position, so the last two keys share group 2.
		List<String> alternates = Arrays.asList("Y[6:4]", "N[12:3]", "Y[20:2]", "Y[24:2]");
		List<Integer> groups = Arrays.asList(-1, -1, 2, 2);
		// An empty primary key text is refused for an indexed file, with a message naming the Key
		// Builder.
		assertEquals("An indexed file needs a primary key (Key Builder)", view.createDataFile("ORD.DAT", path, "INDEXED", "F",
				"", "30", "ISO-8859-1", "", alternates, groups));

		// The text [0:6][10:2] gives a split primary key, with parts at offsets 0 and 10 and
		// lengths 6 and 2.
		assertNull(view.createDataFile("ORD.DAT", path, "INDEXED", "F", "", "30", "ISO-8859-1", "[0:6][10:2]", alternates, groups));
		DCB dcb = new DCB("ORD.DAT", path, true);
		dcb.unlockDCB();
		assertArrayEquals(new Integer[] { 0, 10 }, dcb.getKeyOffset());
		assertArrayEquals(new Integer[] { 6, 2 }, dcb.getKeyLength());
		assertArrayEquals(new Integer[] { 6, 12, 20, 24 }, dcb.getAltKeyOffsets());
		assertArrayEquals(new Integer[] { 4, 3, 2, 2 }, dcb.getAltKeyLengths());
		assertArrayEquals(new Boolean[] { true, false, true, true }, dcb.getAltKeyDuplicates());
		assertArrayEquals(new Integer[] { -1, -1, 2, 2 }, dcb.getAltKeyGroups());
		assertEquals(30, dcb.getRecordMinimum());
		assertTrue(Files.exists(Path.of(path)));
		// The created file's path is kept in the preferences under HEIRLOOM_CREATE_DATAFILE.
		assertEquals(path, prefs.getString(RecordEditorView.HEIRLOOM_CREATE_DATAFILE));
		assertNull(view.openDataset("ORD.DAT", path));
		// The new file opens with no records.
		assertTrue(view.records.isEmpty());

		// A second create with the same name fails on the catalog entry, even with other options.
		assertEquals("Dataset ORD.DAT is already in the DCB catalog", view.createDataFile("ORD.DAT", path, "NONINDEXED", "F", "",
				"30", "ISO-8859-1", "", List.of(), List.of()));
	}

	@Test
	@SuppressWarnings("unchecked")
	void whenConditionOfAnXfdAsTheTransformProfileGivesIt() throws Exception {
		Path xfd = dir.resolve("cust.xml");
		Files.writeString(xfd, "<?xml version=\"1.0\"?>\n<xfd>\n <dataset name=\"CUST\">\n  <group name=\"CUST-NOTE\">\n"
				+ "   <column name=\"NOTE-ID\" sqltype=\"NZ\" usage=\"16\" piclen=\"6\" offset=\"0\" length=\"6\" when=\"BET\" value=\"900000\" value2=\"999999\"/>\n"
				+ "  </group>\n </dataset>\n</xfd>\n");
		// The loader is a reflected static method held in a field of the view, invoked with a null
		// receiver. It returns the layouts keyed by group name, and the test takes the group's
		// first column value.
		LinkedHashMap<String, LinkedHashMap<String, Object>> layouts = (LinkedHashMap<String, LinkedHashMap<String, Object>>) view._XmlDatasetLoader_XmlToFileTableExt
				.invoke(null, xfd.toString());
		Object column = layouts.get("CUST-NOTE").values().iterator().next();
		String oper = RecordEditorView.conditionOperator("BET");
		// Each value comes out as 12 hex digits, 6 bytes, which is the column's length, even for
		// the 3-digit 123. The parts are joined by # with the operator text first and, last, the
		// other operand's name when one is given.
		assertEquals("IS BETWEEN#393030303030#393939393939#", view.conditionInfo(column, oper, "900000", "999999", ""));
		assertEquals("NOT > OR = TO#303030313233##NOTE-ID", view.conditionInfo(column, RecordEditorView.conditionOperator("!GTEQ"), "123", "",
				"NOTE-ID"));
	}
}
