/*
 * Posts an interval of zero for an event, then polls for up to two seconds until the event control
 * area that post stores in place of the event has its first byte set. It then requires WAIT EVENT
 * on that event to return within two seconds.
 */
package com.welbenex.etp.transaction.services;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.welbenex.etp.transaction.api.TransactionTags;

import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * POST and WAIT EVENT.
 */
class IntervalControlTest {

	@Test
	void waitEventAfterThePostHasExpiredReturnsAtOnce() throws Exception {
		IntervalControl control = new IntervalControl();
		Object event = new Object();
		Object[] params = {Integer.valueOf(0), event};
		control.post(null, TransactionTags.valueOf(new String[] {"INTERVAL", "SET"}), params);
		byte[] eca = (byte[]) params[1];
		for (int i = 0; i < 100 && eca[0] == 0; i++) {
			Thread.sleep(20);
		}

		assertTimeoutPreemptively(Duration.ofSeconds(2),
				() -> control.waitEvent(null, TransactionTags.valueOf(new String[] {"ECADDR"}), new Object[] {event}));
	}
}
