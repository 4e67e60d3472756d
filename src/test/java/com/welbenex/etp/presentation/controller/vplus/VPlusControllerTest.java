package com.welbenex.etp.presentation.controller.vplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.api.model.PropertyElementNode;
import com.welbenex.etp.presentation.basic.model.BasicFormSetBundleInfoProducer;
import com.welbenex.etp.presentation.controller.bms.html.HTMLFormProducer;
import com.welbenex.etp.presentation.controller.vplus.file.reader.OVFormRecord;
import com.welbenex.etp.presentation.controller.vplus.file.reader.VFormReader;
import com.welbenex.etp.presentation.html.HTMLFormPresenter;
import com.welbenex.etp.presentation.html.HTMLFormRequest;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A program's VPLUS conversation through VPlusController with the HTML presentation: a forms file
 * (written here in the layout that VFormReader reads: KKA header, one B-tree block, K, L, M and O
 * records) is opened, its form shown as the HTML page of the template
 * HPTERM_CUSTOMERENTRY01.html, the fields of the next request read and edited.
 */
class VPlusControllerTest {

	private static final int BLOCK = 256;
	private static final String TERMINAL = "HPTERM";
	private static final String FORM = "CUSTOMERENTRY01";

	@TempDir
	Path dir;

	@Test
	void formIsShownReadAndEditedWithTheFieldErrors() throws Exception {
		Path formsFile = dir.resolve("CUSTFORM");
		Files.write(formsFile, formsFile(TERMINAL, new String[][] {{FORM, "", "CUSTOMER_NAME01", "CUSTOMER_NUMBER"}}));

		StringWriter page = new StringWriter();
		HTMLFormPresenter presenter = new HTMLFormPresenter(
				new HTMLFormProducer(new BasicFormSetBundleInfoProducer(), "/servlet"), false);
		presenter.updateServletResponseObject(response(page));
		VPlusController vplus = new VPlusController(presenter, formsFile.toString());

		vplus.openTerm(TERMINAL);
		vplus.openForm(1, false);
		assertTrue(vplus.isOpen());
		vplus.getNextForm(FORM, 0, 0, false);
		assertEquals(0, vplus.getCurrentErrorCode());
		vplus.initializeForm();
		vplus.showForm(false, false, false, false, false, false);
		presenter.flush();
		assertTrue(page.toString().contains("name=\"CURSOR_POS\" value=\"CUSTOMER_NAME01\""), page.toString());

		// The user leaves the required name empty and types a decimal point into the digits-only number.
		presenter.updateFormRequest(new HTMLFormRequest(request(Map.of(
				"CUSTOMER_NAME01", "", "CUSTOMER_NUMBER", "12.5", "CURSOR_POS", "CUSTOMER_NUMBER"))));
		vplus.readFields(false, 0, 0, 0);
		vplus.editForm();
		assertEquals(2, vplus.getCurrentForm().getErrorCount());
		assertEquals("Required Field", vplus.getCurrentForm().getStatus());
		assertEquals(204, vplus.getCurrentForm().getField(2).getErrorCode());

		// Corrected, the form passes its edits.
		presenter.updateFormRequest(new HTMLFormRequest(request(Map.of(
				"CUSTOMER_NAME01", "ADA LOVELACE", "CUSTOMER_NUMBER", "1815", "CURSOR_POS", "CUSTOMER_NAME01"))));
		vplus.readFields(false, 0, 0, 0);
		vplus.editForm();
		assertEquals(0, vplus.getCurrentForm().getErrorCount());
		assertFalse(vplus.getCurrentForm().getField(1).getError());
		assertEquals("ADA LOVELACE        1815  ", vplus.getBuffer(false));
	}

	@Test
	void formsAndFieldsWithNamesShorterThanTheirSlotsAreShownByTheirNames() throws Exception {
		Path formsFile = dir.resolve("ORDERS");
		Files.write(formsFile, formsFile("WEBTRM", new String[][] {
				{"ORDERFORM01", "ORDERFORM02", "ITEM", "QTY"}, {"ORDERFORM02", "", "ITEM", "QTY"}}));
		StringWriter page = new StringWriter();
		HTMLFormPresenter presenter = new HTMLFormPresenter(
				new HTMLFormProducer(new BasicFormSetBundleInfoProducer(), "/servlet"), false);
		presenter.updateServletResponseObject(response(page));
		VPlusController vplus = new VPlusController(presenter, formsFile.toString());
		vplus.openTerm("WEBTRM");
		vplus.openForm(1, false);
		vplus.getNextForm("ORDERFORM01", 0, 0, false);
		vplus.initializeForm();

		// The user leaves the required item empty; the form comes back with the error and the quantity.
		presenter.updateFormRequest(new HTMLFormRequest(request(Map.of("ITEM", "", "QTY", "12", "CURSOR_POS", "QTY"))));
		vplus.readFields(false, 0, 0, 0);
		vplus.editForm();
		vplus.showForm(false, false, false, false, false, false);
		presenter.flush();
		assertTrue(page.toString().contains("ORDER ENTRY") && page.toString().contains("name=\"QTY\" value=\"12"), page.toString());
		assertTrue(page.toString().contains("Required Field") && page.toString().contains("name=\"CURSOR_POS\" value=\"ITEM\""), page.toString());

		presenter.updateFormRequest(new HTMLFormRequest(request(Map.of("ITEM", "PENCIL", "QTY", "12", "CURSOR_POS", "ITEM"))));
		vplus.readFields(false, 0, 0, 0);
		vplus.editForm();
		assertEquals(0, vplus.getCurrentForm().getErrorCount());
		assertEquals("PENCIL              12    ", vplus.getBuffer(false));
		vplus.getNextForm(vplus.getNextFormName(), 0, 0, false);
		assertEquals("ORDERFORM02", vplus.getCurrentForm().getFormName());
	}

	@Test
	void fieldsAreReadFromARequestWithoutACursorField() throws Exception {
		VPlusController vplus = openCustomerForm();
		// The browser sends the fields but no CURSOR_POS.
		presenter.updateFormRequest(new HTMLFormRequest(request(Map.of(
				"CUSTOMER_NAME01", "ADA LOVELACE", "CUSTOMER_NUMBER", "1815"))));
		vplus.readFields(false, 0, 0, 0);
		vplus.editForm();
		assertEquals(0, vplus.getCurrentForm().getErrorCount());
		assertEquals("ADA LOVELACE        1815  ", vplus.getBuffer(false));
	}

	@Test
	void changeFieldTypeRMakesTheFieldRequired() throws Exception {
		VPlusController vplus = openCustomerForm();
		assertFalse(vplus.getCurrentForm().getField(2).isRequired());
		// VCHANGEFIELD entry: field number 2, change type 5 (field type), spec "R".
		vplus.changeField("\0\u0002\0\u0005R   ");
		assertEquals(0, vplus.getCurrentErrorCode());
		assertTrue(vplus.getCurrentForm().getField(2).isRequired());
	}

	@Test
	void returnComesBackToTheFormLeftAfterARefresh() throws Exception {
		Path formsFile = dir.resolve("ORDERS");
		Files.write(formsFile, formsFile("WEBTRM", new String[][] {
				{"ORDERFORM01", "ORDERFORM02", "ITEM", "QTY"}, {"ORDERFORM02", "", "ITEM", "QTY"}}));
		presenter = new HTMLFormPresenter(new HTMLFormProducer(new BasicFormSetBundleInfoProducer(), "/servlet"), false);
		presenter.updateServletResponseObject(response(new StringWriter()));
		VPlusController vplus = new VPlusController(presenter, formsFile.toString());
		vplus.openTerm("WEBTRM");
		vplus.openForm(1, false);
		vplus.getNextForm("ORDERFORM01", 0, 0, false);
		vplus.getNextForm("$REFRESH", 0, 0, false);
		assertEquals(0, vplus.getCurrentErrorCode());
		// In collect mode the form being left is kept for $RETURN by its own name.
		vplus.getNextForm("ORDERFORM02", 0, 0, true);
		vplus.getNextForm("$RETURN", 0, 0, false);
		assertEquals(0, vplus.getCurrentErrorCode());
		assertEquals("ORDERFORM01", vplus.getCurrentForm().getFormName());
	}

	@Test
	void formWhoseCodeLengthIsTheNoCodeValueLoads() throws Exception {
		Path formsFile = dir.resolve("NOCODE");
		byte[] file = formsFile(TERMINAL, new String[][] {{FORM, "", "CUSTOMER_NAME01", "CUSTOMER_NUMBER"}});
		// The L record (block 3, after its length word) keeps -32767 as its code length.
		putInt(file, 3 * BLOCK + 2 + 50, -32767);
		Files.write(formsFile, file);
		presenter = new HTMLFormPresenter(new HTMLFormProducer(new BasicFormSetBundleInfoProducer(), "/servlet"), false);
		presenter.updateServletResponseObject(response(new StringWriter()));
		VPlusController vplus = new VPlusController(presenter, formsFile.toString());
		vplus.openTerm(TERMINAL);
		vplus.openForm(1, false);
		vplus.getNextForm(FORM, 0, 0, false);
		assertEquals(0, vplus.getCurrentErrorCode());
		assertEquals(FORM, vplus.getCurrentForm().getFormName());
	}

	@Test
	void screenOrderFollowsTheFieldPositionsWhateverTheirDeclarationOrder() throws Exception {
		FormSetInfo formSet = new BasicFormSetBundleInfoProducer().createFormSetBundleInfo("BUNDLE").createFormSetInfo(TERMINAL);
		FormInfo formInfo = formSet.createFormInfo("ADDRESS");
		PropertyElementNode form = formInfo.getDocumentElement();
		form.setAttribute("name", "ADDRESS");
		PropertyElementNode fields = formInfo.createElement("fields");
		form.appendChild(fields);
		// Declared last line first: STREET on line 4, CITY on line 3, NAME on line 2.
		String[] names = {"STREET", "CITY", "NAME"};
		for (int i = 0; i < names.length; i++) {
			PropertyElementNode field = formInfo.createElement("field");
			field.setAttribute("name", names[i]);
			field.setAttribute("id", "" + (i + 1));
			field.setAttribute("row", "" + (4 - i));
			field.setAttribute("column", "8");
			fields.appendChild(field);
		}
		VPlusControllerForm vform = new VPlusControllerForm(null, null, formSet, formInfo, 1, false);
		assertEquals("NAME", vform.getField(-1).getName());
		assertEquals("CITY", vform.getField(-2).getName());
		assertEquals("STREET", vform.getField(-3).getName());
	}

	@Test
	void messagesOfNoFormAreReadForABlankFormName() throws Exception {
		Path formsFile = dir.resolve("MESSAGES");
		Files.write(formsFile, formsFile(TERMINAL, new String[][] {{FORM, "", "CUSTOMER_NAME01", "CUSTOMER_NUMBER"}},
				new String[] {"", "FORMS FILE COMPILED"}, new String[] {FORM, "FIELD MOVED"}));
		OVFormRecord[] messages = new VFormReader(formsFile.toString()).loadORecords(" ");
		assertEquals(1, messages.length);
		assertEquals("FORMS FILE COMPILED", messages[0].getMessage());
	}

	@Test
	void formNamesAreOnlyThoseOfTheTerminalAsked() throws Exception {
		Path formsFile = dir.resolve("TERMINALS");
		Files.write(formsFile, formsFile(TERMINAL, new String[][] {{FORM, "", "CUSTOMER_NAME01", "CUSTOMER_NUMBER"}}));
		VFormReader reader = new VFormReader(formsFile.toString());
		assertEquals(FORM, reader.getAllLRecordFormNames(TERMINAL)[0].trim());
		assertEquals(null, reader.getAllLRecordFormNames("VT100"));
	}

	@Test
	void fieldEditsRejectShortEntriesAndInvalidDatesAndKeepTheFormattedNumbers() {
		VPlusControllerFormField code = field(65536, 6);
		code.setMinimumLength(3);
		code.setValue("AB");
		code.validateData(Locale.US);
		assertTrue(code.getError());
		assertEquals("Minimum Length is 3", code.getErrorMessage());

		// February has no 30th day (MDY date).
		VPlusControllerFormField date = field(65539, 8);
		date.setValue("02/30/24");
		date.validateData(Locale.US);
		assertTrue(date.getError());
		assertEquals(209, date.getErrorCode());

		// Two implied decimal places: 12.5 is kept as the digits 1250.
		VPlusControllerFormField implied = field(-2, 6);
		implied.setValue("12.5");
		implied.validateData(Locale.US);
		assertFalse(implied.getError());
		assertEquals("1250  ", implied.getDisplayValue());

		// Two decimal places: 12 gets its decimals, and 123.45 is rounded to fit 5 characters.
		VPlusControllerFormField amount = field(2, 8);
		amount.setValue("12");
		amount.validateData(Locale.US);
		assertFalse(amount.getError());
		assertEquals("12.00   ", amount.getDisplayValue());
		VPlusControllerFormField price = field(2, 5);
		price.setValue("123.45");
		price.validateData(Locale.US);
		assertFalse(price.getError());
		assertEquals("123.5", price.getDisplayValue());
	}

	private static VPlusControllerFormField field(int datatype, int length) {
		VPlusControllerFormField field = new VPlusControllerFormField() {
			@Override
			public String getName() { return "F"; }
			@Override
			public int getFieldOrder() { return 1; }
			@Override
			public int getScreenOrder() { return 1; }
			@Override
			public int getDataBufferPosition() { return 0; }
			@Override
			public int getDataBufferLength() { return length; }
		};
		field.setDatatype(datatype);
		return field;
	}

	private HTMLFormPresenter presenter;

	private VPlusController openCustomerForm() throws Exception {
		Path formsFile = dir.resolve("CUSTFORM");
		Files.write(formsFile, formsFile(TERMINAL, new String[][] {{FORM, "", "CUSTOMER_NAME01", "CUSTOMER_NUMBER"}}));
		presenter = new HTMLFormPresenter(new HTMLFormProducer(new BasicFormSetBundleInfoProducer(), "/servlet"), false);
		presenter.updateServletResponseObject(response(new StringWriter()));
		VPlusController vplus = new VPlusController(presenter, formsFile.toString());
		vplus.openTerm(TERMINAL);
		vplus.openForm(1, false);
		vplus.getNextForm(FORM, 0, 0, false);
		vplus.initializeForm();
		vplus.showForm(false, false, false, false, false, false);
		presenter.flush();
		return vplus;
	}

	/**
	 * The forms file: block 0 KKA header, block 1 the B-tree, then the K, L, M and O records. Each
	 * form is {name, next form, name of field 1, name of field 2}; the first is the head form. Each
	 * message is {form name, text}.
	 */
	private static byte[] formsFile(String terminal, String[][] forms, String[]... messages) {
		int n = forms.length;
		byte[][] records = new byte[1 + 2 * n + messages.length][];
		String[] keys = new String[records.length];
		records[0] = kRecord(forms[0][0], n);
		keys[0] = "K";
		for (int i = 0; i < n; i++) {
			records[1 + i] = lRecord(terminal, forms[i][0], forms[i][1], i + 1);
			keys[1 + i] = "L" + forms[i][0];
			records[1 + n + i] = mRecord(forms[i]);
			keys[1 + n + i] = "M" + forms[i][0];
		}
		for (int i = 0; i < messages.length; i++) {
			records[1 + 2 * n + i] = oRecord(messages[i][0], i + 1, messages[i][1]);
			keys[1 + 2 * n + i] = "O" + messages[i][0];
		}
		ByteArrayOutputStream file = new ByteArrayOutputStream();

		byte[] kka = new byte[2 + 48];
		putInt(kka, 0, 26); // length in words, itself counted twice: (26 - 2) * 2 bytes follow
		kka[2] = 'K';
		kka[3] = 'A';
		putInt(kka, 2 + 22, 1); // KKA records
		putInt(kka, 2 + 24, 1); // B-tree depth
		putInt(kka, 2 + 30, BLOCK / 2); // record size in words
		putInt(kka, 2 + 32, records.length);
		putInt(kka, 2 + 36, 1); // key blocks
		putInt(kka, 2 + 38, 1); // root block
		putInt(kka, 2 + 44, 16); // key length
		block(file, kka);

		ByteArrayOutputStream tree = new ByteArrayOutputStream();
		tree.writeBytes(new byte[] {0, 0, 0, (byte) keys.length, 0, 0, 0, 0});
		int recordNumber = 2;
		for (int i = 0; i < keys.length; i++) {
			byte[] entry = new byte[2 + 16 + 4];
			fill(entry, 2, 16, keys[i]);
			putInt(entry, 18, recordNumber);
			putInt(entry, 20, records[i].length);
			tree.writeBytes(entry);
			recordNumber += (records[i].length + 2 + BLOCK - 1) / BLOCK;
		}
		tree.writeBytes(new byte[2]);
		block(file, tree.toByteArray());

		for (byte[] record : records) {
			byte[] withLength = new byte[record.length + 2];
			putInt(withLength, 0, withLength.length);
			System.arraycopy(record, 0, withLength, 2, record.length);
			block(file, withLength);
		}
		return file.toByteArray();
	}

	private static byte[] kRecord(String headForm, int forms) {
		byte[] k = new byte[86];
		k[0] = 'K';
		k[1] = 'I'; // error enhancement
		k[5] = 2; // fields
		k[6] = 2; // highest field number
		k[7] = (byte) 255; // no window line
		fill(k, 8, 15, headForm);
		putInt(k, 42, 6); // lines of the longest form
		putInt(k, 80, forms);
		putInt(k, 82, 1); // language
		return k;
	}

	private static byte[] lRecord(String terminal, String form, String nextForm, int number) {
		String screen = "CUSTOMER ENTRY\r\n\r\nNAME:\r\nNUMBER:\r\n";
		byte[] l = new byte[70 + 2 * 22 + 2 + screen.length() + 1];
		l[0] = 'L';
		fill(l, 1, 15, form);
		fill(l, 16, 6, terminal);
		fill(l, 22, 15, nextForm);
		l[37] = 2; // fields
		l[38] = 2; // highest field number
		l[39] = 6; // lines
		l[40] = 'N';
		l[41] = 'C';
		putInt(l, 42, 26); // data buffer
		putInt(l, 44, 26); // input buffer
		putInt(l, 46, screen.length());
		putInt(l, 62, number); // form number
		field(l, 0, 20, 0, 2, 1, 2, 0); // name: required, characters
		field(l, 1, 6, 20, 3, 2, 0, 4); // number: optional, digits
		l[70 + 2 * 22] = 1; // screen order of field 1
		l[70 + 2 * 22 + 1] = 2;
		fill(l, 70 + 2 * 22 + 2, screen.length(), screen);
		return l;
	}

	private static void field(byte[] l, int index, int length, int position, int row, int number, int type, int dataType) {
		int at = 70 + index * 22;
		putInt(l, at, length);
		putInt(l, at + 2, position);
		putInt(l, at + 4, position);
		l[at + 10] = 'H';
		l[at + 11] = (byte) row;
		l[at + 12] = 8; // column
		l[at + 13] = (byte) number;
		l[at + 15] = (byte) type;
		l[at + 16] = (byte) dataType;
	}

	private static byte[] mRecord(String[] form) {
		byte[] m = new byte[16 + 2 * 16];
		m[0] = 'M';
		fill(m, 1, 15, form[0]);
		fill(m, 16, 15, form[2]);
		fill(m, 32, 15, form[3]);
		return m;
	}

	private static byte[] oRecord(String form, int number, String message) {
		byte[] o = new byte[20 + message.length()];
		o[0] = 'O';
		fill(o, 1, 15, form);
		putInt(o, 16, number);
		putInt(o, 18, message.length());
		fill(o, 20, message.length(), message);
		return o;
	}

	private static void block(ByteArrayOutputStream file, byte[] data) {
		file.writeBytes(data);
		file.writeBytes(new byte[(BLOCK - data.length % BLOCK) % BLOCK]);
	}

	private static void fill(byte[] target, int offset, int length, String text) {
		byte[] bytes = String.format("%-" + length + "s", text).getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(bytes, 0, target, offset, length);
	}

	private static void putInt(byte[] target, int offset, int value) {
		target[offset] = (byte) (value >> 8);
		target[offset + 1] = (byte) value;
	}

	private static HttpServletResponse response(StringWriter page) {
		PrintWriter writer = new PrintWriter(page);
		return (HttpServletResponse) Proxy.newProxyInstance(VPlusControllerTest.class.getClassLoader(),
				new Class<?>[] {HttpServletResponse.class},
				(proxy, method, args) -> "getWriter".equals(method.getName()) ? writer : null);
	}

	private static HttpServletRequest request(Map<String, String> parameters) {
		return (HttpServletRequest) Proxy.newProxyInstance(VPlusControllerTest.class.getClassLoader(),
				new Class<?>[] {HttpServletRequest.class},
				(proxy, method, args) -> "getParameter".equals(method.getName()) ? parameters.get(args[0]) : null);
	}
}
