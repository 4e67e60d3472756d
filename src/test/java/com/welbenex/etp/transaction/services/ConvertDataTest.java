package com.welbenex.etp.transaction.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Doubles between IEEE and the 370 hexadecimal floating point form.
 */
class ConvertDataTest {

	@Test
	void doublesConvertTo370() {
		// In 370 form 0x41 is exponent 65 - 64 = 1, a factor of 16, and the fraction
		// 0x3243F6A8885A30 is about 0.19635, which gives 3.14159.
		assertEquals(0x413243F6A8885A30L, ConvertData.IEEEtod370(Double.doubleToLongBits(Math.PI)));
		// 1e300 lies beyond the largest 370 value, about 7.2e75, and comes out as the largest
		// positive value.
		assertEquals(0x7FFFFFFFFFFFFFFFL, ConvertData.IEEEtod370(1e300));
	}

	@Test
	void doublesConvertFrom370() {
		// Exponent 0x40 is a factor of 1, and the fraction 0x80... is one half.
		assertEquals(0.5, Double.longBitsToDouble(ConvertData.d370toIEEE(0x4080000000000000L)));
	}
}
