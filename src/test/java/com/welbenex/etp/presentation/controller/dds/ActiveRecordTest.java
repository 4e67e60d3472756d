/*
 * record builds a form set, a display file and a form holding the given record keywords and one
 * CUSTNAME field, and turns it into a DisplayRecordObject; update wraps that in an ActiveRecord
 * and runs initializeAndUpdate with all 100 indicators off and a 12-byte zero area. The tests then
 * read the resulting record flags and field checks, write and read back a subfile record, derive
 * field lengths from keywords, and call the static display-mode condition and zoned-decimal
 * helpers directly with hand-built inputs.
 */
package com.welbenex.etp.presentation.controller.dds;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.api.model.PropertyElementNode;
import com.welbenex.etp.presentation.basic.model.BasicFormSetBundleInfoProducer;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * A DDS record format, as the forms model holds it, shown and read through ActiveRecord: the
 * record-level keywords applied on an update, a subfile record written and read back, and the
 * display-mode and zoned-decimal rules the fields use.
 */
class ActiveRecordTest {

	/** One record format with the given record keywords ({name, conditions, params...}) and one 12-byte both-usage field. */
	private static DisplayRecordObject record(String name, String[]... keywords) throws Exception {
		FormSetInfo formSet = new BasicFormSetBundleInfoProducer().createFormSetBundleInfo("G4DDS").createFormSetInfo("G4DDS");
		DisplayFileObject file = DisplayFileObject.createDisplayFileObject(formSet);
		FormInfo form = formSet.createFormInfo(name);
		PropertyElementNode root = form.getDocumentElement();
		root.setAttribute("name", name);
		PropertyElementNode keywordsElement = form.createElement("keywords");
		for (String[] k : keywords) {
			PropertyElementNode keyword = form.createElement("keyword");
			keyword.setAttribute("name", k[0]);
			keyword.setAttribute("conditions", k[1]);
			for (int i = 2; i < k.length; i++) {
				PropertyElementNode param = form.createElement("param");
				// Parameters are numbered from 1: for {"AUTO", "", "RA", "RAB"} the param elements
				// get id 1 = RA and id 2 = RAB.
				param.setAttribute("id", "" + (i - 1));
				param.setAttribute("value", k[i]);
				keyword.appendChild(param);
			}
			keywordsElement.appendChild(keyword);
		}
		root.appendChild(keywordsElement);
		PropertyElementNode fields = form.createElement("fields");
		PropertyElementNode field = form.createElement("field");
		field.setAttribute("id", "1");
		field.setAttribute("name", "CUSTNAME");
		// This 12-byte length matches the 12-byte area and the length 12 that update and the
		// subfile test pass.
		field.setAttribute("length", "12");
		field.setAttribute("datatype", "A");
		field.setAttribute("usage", "B");
		field.setAttribute("line", "3");
		field.setAttribute("column", "10");
		fields.appendChild(field);
		root.appendChild(fields);
		DisplayRecordObject record = DisplayRecordObject.createDisplayRecordObject(file, form);
		// Creation can return null, so the helper fails here rather than later in the test.
		assertNotNull(record);
		return record;
	}

	private static ActiveRecord update(DisplayRecordObject record) {
		ActiveRecord active = new ActiveRecord(null, record, new boolean[100], 1, 24);
		// The data area, its offset 0 and its length 12 cover exactly the one CUSTNAME field.
		active.initializeAndUpdate(new boolean[100], null, 80, false, false, new byte[12], 0, 12, false, '0', '.');
		return active;
	}

	@Test
	void recordKeywordsTakeEffectOnUpdate() throws Exception {
		// An empty conditions string makes the keyword apply unconditionally.
		ActiveRecord menuBar = update(record("MENUBAR", new String[] {"MNUBARDSP", ""}));
		assertTrue(menuBar.getDisplayMenuBar());
		ActiveRecord plain = update(record("CUSTOMER", new String[] {"GETRETAIN", ""}, new String[] {"UNLOCK", "", "*ERASE"},
				new String[] {"AUTO", "", "RA", "RAB"}));
		assertFalse(plain.getDisplayMenuBar());
		// GETRETAIN turns the erase-only unlock into resetting the changed-data tags.
		assertFalse(plain.getUnlockErase());
		assertTrue(plain.getUnlockMDTOFF());
		// AUTO(RA RAB): auto record advance and right adjust with blank fill.
		assertEquals(DisplayObject.convertCheckParams(new String[] {"ER", "RB"}), plain.getActiveFieldNamed("CUSTNAME").getCheck());
	}

	@Test
	void subfileRecordIsReadBackForTheLengthAsked() throws Exception {
		ActiveRecord sflRecord = new ActiveRecord(null, record("SFLREC"), new boolean[100], 5, 5);
		byte[] area = new byte[32];
		byte[] name = "ADA LOVELACE".getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(name, 0, area, 0, name.length);
		// Only the first 12 bytes of the 32-byte area are given, at offset 0, matching the field's
		// length.
		sflRecord.setSubfileInformation(1, new boolean[100], null, area, 0, 12, false);
		byte[] input = new byte[20];
		// Asking for 20 bytes returns 0, and the first 12 read bytes are the name; bytes 12 to 19
		// are not checked.
		assertEquals(0, sflRecord.readSubfile(new boolean[100], input, 0, 20));
		assertArrayEquals(name, Arrays.copyOf(input, 12));
	}

	/** The length of a field given none, of that data type, with that keyword of one value. */
	private static int lengthGiven(char datatype, String keyword, String value) throws Exception {
		// The field element has no length attribute, so its length must come from the keyword.
		FormInfo form = new BasicFormSetBundleInfoProducer().createFormSetBundleInfo("G4DDS").createFormSetInfo("G4DDS").createFormInfo("F");
		PropertyElementNode field = form.createElement("field");
		field.setAttribute("datatype", "" + datatype);
		PropertyElementNode keywordElement = form.createElement("keyword");
		keywordElement.setAttribute("name", keyword);
		PropertyElementNode param = form.createElement("param");
		param.setAttribute("id", "1");
		param.setAttribute("value", value);
		keywordElement.appendChild(param);
		field.appendChild(keywordElement);
		// The field is built against a record named DATES, but it is not appended to that record's
		// form.
		return DisplayFieldObject.createDisplayFieldObject(null, record("DATES"), field).getLength();
	}

	/** A field without a length takes it from its date format, or else from its default value. */
	@Test
	void lengthComesFromTheDateFormatOrTheDefault() throws Exception {
		// *MDY gives MM/DD/YY, 2 + 1 + 2 + 1 + 2 = 8 characters; *JUL gives YY/DDD, 2 + 1 + 3 = 6;
		// the default ABC gives its own length 3.
		assertEquals(8, lengthGiven('L', "DATFMT", "*MDY"));
		assertEquals(6, lengthGiven('L', "DATFMT", "*JUL"));
		assertEquals(3, lengthGiven('A', "DFT", "ABC"));
	}

	@Test
	void displayModeConditionsAreMet() {
		// The condition is passed as ints: a leading code and then *DS4 padded with blanks to
		// eight characters.
		int[] ds4 = {102, '*', 'D', 'S', '4', ' ', ' ', ' ', ' '};
		assertTrue(ConditionedProperty.meetsCondition(ds4, new boolean[100], "*DS4"));
		assertFalse(ConditionedProperty.meetsCondition(ds4, new boolean[100], "*DS3"));
		// A display-mode term ANDed with indicator 05.
		int[] ds4and05 = {102, '*', 'D', 'S', '4', ' ', ' ', ' ', ' ', 100, 5};
		boolean[] indicators = new boolean[100];
		assertFalse(ConditionedProperty.meetsCondition(ds4and05, indicators, "*DS4"));
		// Indicators are indexed by number, so index 5 is indicator 05; while it is off, the
		// condition fails even in display mode *DS4.
		indicators[5] = true;
		assertTrue(ConditionedProperty.meetsCondition(ds4and05, indicators, "*DS4"));
	}

	@Test
	void zonedNumberLongerThanTheFieldKeepsItsLowOrderDigits() {
		byte[] data = new byte[3];
		// The five digits go into a 3-digit field with 0 decimals; the call still returns true and
		// keeps 345, written as ASCII digit bytes.
		assertTrue(ActiveField.setZonedDecimalBytesFromString("12345", 3, 0, false, data, 0, 3));
		assertEquals("345", new String(data, StandardCharsets.ISO_8859_1));
	}
}
