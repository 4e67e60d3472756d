/*
 * Before each test, two BMS map sets are written as .bms source into a temporary folder, and a
 * class loader over that folder becomes the thread's context class loader; the after-each step
 * puts the old one back and closes it. A test builds an HTML or JSON presenter whose servlet
 * response is a proxy printing into the page buffer, drives a BMSController with a map-only send,
 * flushes the presenter and checks the page text or its parsed JSON fields. One test also sends a
 * proxied request back through a receive command and reads the returned bytes.
 */
package com.welbenex.etp.presentation.controller.bms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welbenex.etp.presentation.api.FormPresenter;
import com.welbenex.etp.presentation.basic.model.BasicFormSetBundleInfoProducer;
import com.welbenex.etp.presentation.controller.bms.html.HTMLFormProducer;
import com.welbenex.etp.presentation.controller.bms.json.JSONFormProducer;
import com.welbenex.etp.presentation.html.HTMLFormPresenter;
import com.welbenex.etp.presentation.html.HTMLFormRequest;
import com.welbenex.etp.presentation.json.JSONFormPresenter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SEND MAP and RECEIVE MAP through BMSController with the HTML and the JSON presentation; the map
 * sets are written here and found through the context class loader, as on a class path.
 */
class BMSControllerTest {

	/**
	 * JUnit gives each test a fresh folder; the .bms files and the class loader's URL both point
	 * at it.
	 */
	@TempDir
	Path dir;

	/**
	 * The context class loader in place before the test, kept so restore can put it back.
	 */
	private ClassLoader loader;
	private URLClassLoader mapSets;
	/**
	 * Everything the proxied response writer prints lands here; JUnit makes a new instance per
	 * test, so each test starts with an empty page.
	 */
	private final StringWriter page = new StringWriter();

	@BeforeEach
	void mapSets() throws Exception {
		// F1 covers columns 11..15 and carries the CHK event; F2 covers 21..25 on the same line.
		write("G3CMAPS",
				"G3CMAP   DFHMDI SIZE=(24,80),LINE=1,COLUMN=1",
				"F1       DFHMDF POS=(1,11),LENGTH=5,ATTRB=UNPROT,EVENT=(CHK,FORM,X)",
				"F2       DFHMDF POS=(1,21),LENGTH=5,ATTRB=UNPROT");
		// A is repeated twice by OCCURS, and the dark protected H lies between B and C.
		write("G3JMAPS",
				"G3JMAP   DFHMDI SIZE=(24,80),LINE=1,COLUMN=1",
				"A        DFHMDF POS=(1,1),LENGTH=3,OCCURS=2,ATTRB=UNPROT",
				"B        DFHMDF POS=(2,1),LENGTH=3,ATTRB=UNPROT",
				"H        DFHMDF POS=(3,1),LENGTH=3,ATTRB=(PROT,DRK)",
				"C        DFHMDF POS=(4,1),LENGTH=3,ATTRB=UNPROT");
		loader = Thread.currentThread().getContextClassLoader();
		// The old loader is the parent, so every class the test needs still resolves while the
		// .bms files are found in the folder.
		mapSets = new URLClassLoader(new URL[] {dir.toUri().toURL()}, loader);
		Thread.currentThread().setContextClassLoader(mapSets);
	}

	@AfterEach
	void restore() throws Exception {
		// Put back before closing, so nothing later on this thread is handed a closed loader.
		Thread.currentThread().setContextClassLoader(loader);
		mapSets.close();
	}

	private void write(String mapSet, String... map) throws Exception {
		// The %-8s pads the map set name to eight characters, so DFHMSD starts in column 10, the
		// same column as in the TYPE=FINAL line with its nine leading blanks.
		StringBuilder text = new StringBuilder(String.format("%-8s DFHMSD TYPE=&SYSPARM,MODE=INOUT,LANG=COBOL,TIOAPFX=YES%n", mapSet));
		for (String line : map)
			text.append(line).append('\n');
		text.append("         DFHMSD TYPE=FINAL\n         END\n");
		// ISO-8859-1 writes each character of the source as one byte.
		Files.write(dir.resolve(mapSet + ".bms"), text.toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	private HTMLFormPresenter html() throws Exception {
		HTMLFormPresenter presenter = new HTMLFormPresenter(new HTMLFormProducer(new BasicFormSetBundleInfoProducer(), "/servlet"), false);
		// The response must be set before the controller sends, as that is where the presenter
		// gets its writer.
		presenter.updateServletResponseObject(response());
		return presenter;
	}

	private static BMSSendMapCommand sendMap(String map, String mapSet, int cursor) {
		// The factory's command is cast to a send-map command; map and map set names must match
		// the map and DFHMSD labels written above.
		BMSSendMapCommand send = (BMSSendMapCommand) BMSController.createBMSCommand(2);
		send.setName(map);
		send.setMapSet(mapSet);
		send.setMapOnly(true);
		send.setCursor(cursor);
		return send;
	}

	@Test
	void htmlPageOfAMapOnlySendPutsTheCursorAndTheFormEventWhereTheMapSays() throws Exception {
		FormPresenter presenter = html();
		BMSController controller = new BMSController(presenter);
		// position 22 is inside F2 (21..25 on line 1), past the end of F1 (11..15)
		assertTrue(controller.send(sendMap("G3CMAP", "G3CMAPS", 22)), controller.getBMSStatus().toString());
		presenter.flush();
		String html = page.toString();
		assertTrue(html.contains("focusOnEditableField('F2')"), html);
		// the form-level event sits on the first field of the map
		assertTrue(html.contains("onsubmit=\"return CHK('F1')"), html);
	}

	@Test
	void mapOnlySendWithoutDataWhenTheBytesAreEBCDIC() throws Exception {
		FormPresenter presenter = html();
		BMSController controller = new BMSController(presenter);
		// The partition's byte encoding is changed before the send; the test passes only if the
		// map-only send still succeeds.
		controller.getCurrentActivePartition().setByteEncoding("Cp1047");
		assertTrue(controller.send(sendMap("G3CMAP", "G3CMAPS", -1)), controller.getBMSStatus().toString());
	}

	@Test
	void uppercaseTranslationOfTheConstructorCanBeTurnedOff() throws Exception {
		HTMLFormPresenter presenter = html();
		BMSController controller = new BMSController(presenter, true, false);
		// The constructor's translation flag is overridden after construction.
		controller.setUpperCaseTranslation(false);
		assertTrue(controller.send(sendMap("G3CMAP", "G3CMAPS", -1)), controller.getBMSStatus().toString());
		presenter.flush();

		HTMLFormRequest entered = new HTMLFormRequest(request(Map.of("F1", "abc")));
		// The same request goes to both presenter and controller, so the receive reads the values
		// the presenter holds.
		presenter.updateFormRequest(entered);
		controller.updateFormRequest(entered);
		BMSReceiveMapCommand receive = (BMSReceiveMapCommand) BMSController.createBMSCommand(17);
		receive.initMap("G3CMAP", "G3CMAPS", false, null);
		BMSReceiveResult result = controller.receive(receive, null);
		// Finding the lowercase abc in the received bytes shows the input was not translated to
		// uppercase.
		String data = new String(result.getData(), StandardCharsets.ISO_8859_1);
		assertTrue(data.contains("abc"), data);
	}

	private JsonNode jsonFields(String map, String mapSet) throws Exception {
		JSONFormPresenter presenter = new JSONFormPresenter(new JSONFormProducer(new BasicFormSetBundleInfoProducer(), "/servlet"), false);
		presenter.updateServletResponseObject(response());
		BMSController controller = new BMSController(presenter);
		assertTrue(controller.send(sendMap(map, mapSet, -1)), controller.getBMSStatus().toString());
		presenter.flush();
		// The presenter writes one JSON document whose form.fields array lists the map's fields in
		// order.
		return new ObjectMapper().readTree(page.toString()).get("form").get("fields");
	}

	@Test
	void jsonFieldsOfOccursCopiesAndAroundAHiddenFieldAreSeparated() throws Exception {
		JsonNode fields = jsonFields("G3JMAP", "G3JMAPS");
		StringBuilder ids = new StringBuilder();
		for (JsonNode field : fields)
			ids.append(field.get("id").asText()).append(' ');
		// OCCURS=2 gives A_1 and A_2, the dark field H gets no entry, and B and C stay separate.
		assertEquals("A_1 A_2 B C ", ids.toString());
	}

	@Test
	void jsonOfAFieldWithAnEventCarriesItsDialogInTheField() throws Exception {
		JsonNode fields = jsonFields("G3CMAP", "G3CMAPS");
		assertEquals("F1", fields.get(0).get("id").asText());
		// The dialog id joins the event name CHK and the field name F1.
		assertTrue(fields.get(0).get("dialog").asText().contains("id=\"CHK_F1\""), fields.toString());
	}

	private HttpServletResponse response() {
		PrintWriter writer = new PrintWriter(page);
		return (HttpServletResponse) Proxy.newProxyInstance(BMSControllerTest.class.getClassLoader(),
				new Class<?>[] {HttpServletResponse.class},
				(proxy, method, args) -> "getWriter".equals(method.getName()) ? writer : null);
	}

	private static HttpServletRequest request(Map<String, String> parameters) {
		return (HttpServletRequest) Proxy.newProxyInstance(BMSControllerTest.class.getClassLoader(),
				new Class<?>[] {HttpServletRequest.class},
				(proxy, method, args) -> "getParameter".equals(method.getName()) ? parameters.get(args[0]) : null);
	}
}
