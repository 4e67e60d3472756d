/*
 * Checks that a program manager hands a loaded program back to an authorized user and refuses it
 * to another. Access control comes from a proxy IRAC, and the program is a PAY01 class that does
 * nothing.
 */
package com.welbenex.etp.transaction.link;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.welbenex.ecc.IRAC;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.bridge.DefaultBridgeFacility;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.security.SecurityJAAS;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

/**
 * Programs that a program manager hands out to the users of the calls.
 */
class ProgramManagerTest {

	/** The program of the test. */
	public static class PAY01 implements Linkable {
		@Override
		public void link(TransactionEnvironment env, CommArea commArea, BridgeFacility facility, Environment environment) {
		}

		@Override
		public void close() {
		}
	}

	@Test
	void aProgramAlreadyHandedOutIsRefusedToAUserWithoutExecuteRights() {
		// OurRAC is a static shared by every caller, so the proxy is swapped in here and the saved
		// value is put back in finally.
		IRAC saved = SecurityJAAS.OurRAC;
		// Authorize answers true only when its first argument is the user id the first two
		// requests use, and false for any other.
		SecurityJAAS.OurRAC = (IRAC) Proxy.newProxyInstance(IRAC.class.getClassLoader(), new Class<?>[] {IRAC.class},
				(proxy, method, args) -> "Authorize".equals(method.getName()) ? (Object) "ALICE".equals(args[0]) : null);
		try {
			ProgramManager manager = new ProgramManager();
			Environment env = new DefaultEnvironment();
			// Binds the key program.pay01 to the test class so that the manager can find PAY01.
			env.put("program.pay01", PAY01.class.getName());
			Program program = manager.getProgram("PAY1", "PAY01", env, facility("ALICE"), null, null);
			// A second request by the authorized user gets the very same instance back, not a new
			// one.
			assertSame(program, manager.getProgram("PAY1", "PAY01", env, facility("ALICE"), null, null));

			// The other user is refused with response code 70, even though the program is already
			// loaded.
			assertEquals(70, assertThrows(TransactionException.class,
					() -> manager.getProgram("PAY1", "PAY01", env, facility("BOB"), null, null)).getResponseCode());
		} finally {
			SecurityJAAS.OurRAC = saved;
		}
	}

	private static BridgeFacility facility(String userId) {
		return new DefaultBridgeFacility(null, null, userId, "PAY1", null, null, "D ");
	}
}
