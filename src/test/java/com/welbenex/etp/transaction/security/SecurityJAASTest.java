/*
 * Checks that each SecurityJAAS instance answers attribute queries through the security system
 * built from its own environment, even after a later instance is built from another. NamedRAC
 * answers every attribute with the rac.name value it receives in Setup. env wraps an environment
 * naming NamedRAC and that value in a proxy whose only answering method is getEnvironment.
 */
package com.welbenex.etp.transaction.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welbenex.ecc.IRAC;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.link.DefaultEnvironment;
import com.welbenex.etp.transaction.link.Environment;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The security of a transaction, answered by the security system named in its environment.
 */
class SecurityJAASTest {

	/** A security system that answers every attribute with the name of its setting "rac.name". */
	public static class NamedRAC implements IRAC {
		/**
		 * Set once in Setup from the rac.name property, and returned by Attribute whatever
		 * attribute or user is asked for.
		 */
		private String name;
		public boolean Setup(Properties ctx) { name = ctx.getProperty("rac.name"); return true; }
		public void TearDown() { }
		public boolean IsRACon() { return true; }
		public List<String> GetGroupsForUser(String user) { return null; }
		public List<String> Authenticate(String user, String password) { return null; }
		public boolean Authorize(String user, List<String> groups, int type, String resource, String permission) { return false; }
		public String Attribute(String attribute, String user) { return name; }
		public List<String> AuthorizeOverideUser(String user) { return null; }
	}

	@Test
	void eachInstanceKeepsTheSecuritySystemOfItsOwnEnvironment() {
		// OurRAC is static, so its value from before the test is put back in finally for the tests
		// that follow.
		IRAC saved = SecurityJAAS.OurRAC;
		try {
			SecurityJAAS first = new SecurityJAAS(env("FIRST"));
			assertEquals("FIRST", first.queryAttribute("opid", "ALICE"));
			SecurityJAAS second = new SecurityJAAS(env("SECOND"));
			assertEquals("SECOND", second.queryAttribute("opid", "ALICE"));
			// After the SECOND instance exists, the first still answers FIRST.
			assertEquals("FIRST", first.queryAttribute("opid", "ALICE"));
		} finally {
			SecurityJAAS.OurRAC = saved;
		}
	}

	private static TransactionEnvironment env(String name) {
		Environment environment = new DefaultEnvironment();
		environment.put("rac.class", NamedRAC.class.getName());
		environment.put("rac.name", name);
		// Every method other than getEnvironment returns null from the proxy.
		return (TransactionEnvironment) Proxy.newProxyInstance(TransactionEnvironment.class.getClassLoader(),
				new Class<?>[] {TransactionEnvironment.class},
				(proxy, method, args) -> "getEnvironment".equals(method.getName()) ? environment : null);
	}
}
