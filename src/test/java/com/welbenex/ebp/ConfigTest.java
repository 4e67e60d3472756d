/*
 * Drives the CONFIG servlet through EBPTestSupport's fake request and response. It reads every
 * setting as a plain user, lets only an admin change one, refuses a value of the wrong form with
 * status 400 and code HCI702E, and keeps a setting whose value arrives empty in a PUT body. A
 * change is checked in EBP's live properties and again through EBPConfig after the settings of the
 * temporary home are reloaded.
 */
package com.welbenex.ebp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConfigTest {

	@BeforeAll
	static void start() throws Exception {
		EBPTestSupport.start();
	}

	/**
	 * Sends GET /config with the name/value pairs as parameters; params pairs them in order and
	 * drops a trailing odd one. The returned Response holds the status, 200 unless the servlet
	 * sets one, and the body text.
	 */
	private static EBPTestSupport.Response config(String user, java.util.List<String> roles, String... params) throws Exception {
		EBPTestSupport.Response response = new EBPTestSupport.Response();
		new CONFIG().service(EBPTestSupport.request("GET", "/config", EBPTestSupport.params(params), null, user, roles, null),
				response.fake);
		return response;
	}

	@Test
	void allSettingsAreRead() throws Exception {
		String body = config("ebpuser", EBPTestSupport.USER).body.toString();
		assertTrue(body.contains("<errorlevel>I</errorlevel>"), body);
		assertTrue(body.contains("<jobspool>"), body);
	}

	@Test
	void onlyAnAdminChangesASetting() throws Exception {
		// The USER role alone must leave maxjobage unset; it stays null until the admin call
		// below.
		config("ebpuser", EBPTestSupport.USER, "maxjobage", "30");
		assertEquals(null, EBP.getPropertyString("maxjobage"));
		String body = config("ebpadmin", EBPTestSupport.ADMIN, "maxjobage", "30").body.toString();
		assertTrue(body.contains("<maxjobage>30</maxjobage>"), body);
		assertEquals("30", EBP.getPropertyString("maxjobage"));
		// and it is written to the settings file
		EBP.ReloadConfig();
		assertEquals("30", EBPConfig.getPropertyString("maxjobage"));
	}

	@Test
	void aValueOfTheWrongFormIsRefused() throws Exception {
		// LOUD is not an accepted error level, so the answer is 400 and errorlevel keeps its value
		// I.
		EBPTestSupport.Response response = config("ebpadmin", EBPTestSupport.ADMIN, "errorlevel", "LOUD");
		assertEquals(400, response.status);
		assertTrue(response.body.toString().contains("<code>HCI702E</code>"), response.body.toString());
		assertEquals("I", EBP.getPropertyString("errorlevel"));
	}

	@Test
	void anEmptyValueInTheBodyReportsTheSettingAndKeepsIt() throws Exception {
		EBPTestSupport.Response response = new EBPTestSupport.Response();
		// A PUT carries the settings as an XML body instead of parameters. Empty elements must
		// leave their setting alone, yet the answer still reports errorlevel with its current
		// value.
		new CONFIG().service(EBPTestSupport.request("PUT", "/config", null,
				"<config><errorlevel></errorlevel><javadebugjobstep></javadebugjobstep></config>", "ebpadmin",
				EBPTestSupport.ADMIN, null), response.fake);
		assertTrue(response.body.toString().contains("<errorlevel>I</errorlevel>"), response.body.toString());
		assertEquals("I", EBP.getPropertyString("errorlevel"));
	}
}
