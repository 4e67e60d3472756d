/*
 * Round-trips small numbers through a four-byte commarea and reads them back as BigInteger and as
 * int.
 */
package com.welbenex.etp.transaction.link;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.junit.jupiter.api.Test;

/**
 * Numbers put into a commarea and read back.
 */
class CommAreaTest {

	@Test
	void aSmallBigIntegerOrBigDecimalInAWiderAreaReadsBackAsTheSameValue() {
		CommArea area = new CommArea(new byte[4]);
		area.fromBigInteger(BigInteger.ONE);
		assertEquals(BigInteger.ONE, area.toBigInteger());
		assertEquals(1, area.toInt());

		// A negative value checks that the sign survives filling all four bytes.
		area.fromBigDecimal(new BigDecimal("-2"));
		assertEquals(BigInteger.valueOf(-2), area.toBigInteger());
		assertEquals(-2, area.toInt());
	}
}
