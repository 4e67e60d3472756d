/*
 * Checks that ParameterParser.toBigDecimal turns the Double 2.75 into a BigDecimal equal to 2.75;
 * BigDecimal.equals also compares scale, so the scale must be 2.
 */
package com.welbenex.etp.transaction.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/**
 * Conversions of command values.
 */
class ParameterParserTest {

	@Test
	void toBigDecimalKeepsTheFractionOfADouble() {
		assertEquals(new BigDecimal("2.75"), ParameterParser.toBigDecimal(Double.valueOf(2.75)));
	}
}
