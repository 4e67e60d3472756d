package com.welbenex.etp.presentation.controller.bms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The abend code a BMS response carries when none is given.
 */
class BMSStatusTest {

	@Test
	void aBmsResponseGetsItsOwnAbendCode() {
		assertEquals("AEYM", new BMSStatus(BMSStatus.UNEXPIN, 0, null).getAbendCode());
		assertEquals("AEY2", new BMSStatus(BMSStatus.INVPARTN, 0, null).getAbendCode());
	}
}
