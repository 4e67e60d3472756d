package com.welbenex.etp.transaction.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.transaction.api.TransactionTags;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

/**
 * FORMATTIME of an ABSTIME value, and the date-shifted clock.
 */
class DateTimeTest {

	@Test
	void daycountCountsTheDaysSince1900() {
		// ABSTIME is taken as milliseconds since 1 January 1900. From there to noon on 1 January
		// 2000 is 100 years of 365 days plus 24 leap days (1904 to 1996; 1900 has none and 2000's
		// comes later), so 36524 and a half days, and the half day is dropped.
		long abstime = new GregorianCalendar(2000, 0, 1, 12, 0).getTimeInMillis()
				- new GregorianCalendar(1900, 0, 1).getTimeInMillis();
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
		// The count is bounded by whole days before and just after the call, with one second of
		// slack, so a run across midnight still passes.
		long before = (System.currentTimeMillis() - epoch) / DateTime.DAY_DURATION;

		new DateTime().formatTime(null, TransactionTags.valueOf(new String[] {"DAYCOUNT"}), new Object[] {field});

		long after = (System.currentTimeMillis() + 1000 - epoch) / DateTime.DAY_DURATION;
		assertTrue(dayCount[0] >= before && dayCount[0] <= after, "day count " + dayCount[0] + ", expected " + before);
	}

	@Test
	void aPositiveTimeShiftAcrossMidnightMovesTheDate() throws Exception {
		// A name built from nanoTime keeps separate runs apart.
		String table = "hourglass_" + System.nanoTime();
		try (Connection conn = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
				Statement st = conn.createStatement()) {
			st.execute("create table " + table + " (ds_dateshif_usr varchar(8), ds_dateshif_status char(1), ds_dateshif_date varchar(10),"
					+ " ds_dateshif_time varchar(5), ds_dateshif_direction char(1), ds_dateshif_sysid varchar(4))");
			try {
				// The row has status Y, no date, time 23:59 and direction P for system S1, and the
				// expected time is now plus 23 hours 59 minutes, within five seconds.
				st.execute("insert into " + table + " values ('U', 'Y', null, '23:59', 'P', 'S1')");
				long expected = System.currentTimeMillis() + (23 * 60 + 59) * 60000L;

				long shifted = new CICSHourglass().getCalendar("S1", table, conn).getTimeInMillis();

				assertTrue(Math.abs(shifted - expected) < 5000, "shifted by " + (shifted - expected) + " ms from now + 23:59");
			} finally {
				st.execute("drop table " + table);
			}
		}
	}
}
