package com.welbenex.etp.transaction.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.transaction.api.TransactionTags;

import java.lang.reflect.Proxy;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

/**
 * FORMATTIME of an ABSTIME value.
 */
class DateTimeTest {

	@Test
	void daycountCountsTheDaysSince1900() {
		// Both dates are in the default time zone. From 1900-01-01 there are 100 years of 365 days
		// plus 24 leap days (1900 is not one, and 2000's falls after January), so 36524; noon
		// keeps the count clear of midnight.
		long abstime = new GregorianCalendar(2000, 0, 1, 12, 0).getTimeInMillis()
				- new GregorianCalendar(1900, 0, 1).getTimeInMillis();
		// A one-element array lets the lambda hand the value back.
		long[] dayCount = new long[1];
		IDatatype field = (IDatatype) Proxy.newProxyInstance(IDatatype.class.getClassLoader(),
				new Class<?>[] {IDatatype.class}, (proxy, method, args) -> {
					if ("fromLong".equals(method.getName())) {
						dayCount[0] = (Long) args[0];
					}
					return null;
				});

		new DateTime().formatTime(null, TransactionTags.valueOf(new String[] {"ABSTIME", "DAYCOUNT"}),
				new Object[] {Long.valueOf(abstime), field});

		assertEquals(36524, dayCount[0]);
	}

	@Test
	void daycountWithoutAbstimeCountsTheDaysToToday() {
		long[] dayCount = new long[1];
		IDatatype field = (IDatatype) Proxy.newProxyInstance(IDatatype.class.getClassLoader(),
				new Class<?>[] {IDatatype.class}, (proxy, method, args) -> {
					if ("fromLong".equals(method.getName())) {
						dayCount[0] = (Long) args[0];
					}
					return null;
				});
		long epoch = new GregorianCalendar(1900, 0, 1).getTimeInMillis();
		// The day counts before and after the call bound the result, even across midnight; 1000 ms
		// covers clock rounding.
		long before = (System.currentTimeMillis() - epoch) / DateTime.DAY_DURATION;

		new DateTime().formatTime(null, TransactionTags.valueOf(new String[] {"DAYCOUNT"}), new Object[] {field});

		long after = (System.currentTimeMillis() + 1000 - epoch) / DateTime.DAY_DURATION;
		assertTrue(dayCount[0] >= before && dayCount[0] <= after, "day count " + dayCount[0] + ", expected " + before);
	}
}
