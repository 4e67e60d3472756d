/*
 * Runs ROUTE and SEND CONTROL on BasicMappingSupport for a task on a proxy terminal facility. The
 * test then checks the values the service set on the bridge command that the facility returns.
 */
package com.welbenex.etp.transaction.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.bridge.BridgeCommand;
import com.welbenex.etp.transaction.bridge.BridgeRouteCommand;
import com.welbenex.etp.transaction.bridge.BridgeSendControlCommand;
import com.welbenex.etp.transaction.bridge.TaskInfo;
import com.welbenex.etp.transaction.bridge.TerminalBridgeFacility;

import java.lang.reflect.Proxy;
import java.util.Calendar;

import org.junit.jupiter.api.Test;

/**
 * ROUTE and SEND CONTROL options handed to the terminal.
 */
class BasicMappingSupportTest {

	/** A terminal task whose facility creates the given command. */
	private static TransactionEnvironment terminal(BridgeCommand command) {
		// Reports a terminal-initiated task, and any other TaskInfo call returns null.
		TaskInfo task = (TaskInfo) Proxy.newProxyInstance(TaskInfo.class.getClassLoader(), new Class<?>[] {TaskInfo.class},
				(proxy, method, args) -> "isTerminalInitiatedTask".equals(method.getName()) ? Boolean.TRUE : null);
		TerminalBridgeFacility facility = (TerminalBridgeFacility) Proxy.newProxyInstance(
				TerminalBridgeFacility.class.getClassLoader(), new Class<?>[] {TerminalBridgeFacility.class},
				(proxy, method, args) -> {
					if ("getCurrentTaskInformation".equals(method.getName())) {
						return task;
					}
					// Whatever command the service asks the facility to create, it gets the test's
					// own command back, which the test then inspects.
					return "createBridgeCommand".equals(method.getName()) ? command : null;
				});
		return (TransactionEnvironment) Proxy.newProxyInstance(TransactionEnvironment.class.getClassLoader(),
				new Class<?>[] {TransactionEnvironment.class},
				(proxy, method, args) -> "getPrincipalFacility".equals(method.getName()) ? facility : null);
	}

	@Test
	void routeAtTimeIsScheduledAtThatTime() {
		BridgeRouteCommand route = new BridgeRouteCommand();
		// TIME is given as the integer hhmmss, so 143000 splits into 14 hours, 30 minutes and 0
		// seconds.
		new BasicMappingSupport().route(terminal(route), TransactionTags.valueOf(new String[] {"TIME"}),
				new Object[] {Integer.valueOf(143000)});

		assertEquals(14, route.getRouteTime().get(Calendar.HOUR_OF_DAY));
		assertEquals(30, route.getRouteTime().get(Calendar.MINUTE));
	}

	@Test
	void sendControlPassesThePrintLineLength() {
		BridgeSendControlCommand control = new BridgeSendControlCommand();
		new BasicMappingSupport().sendControl(terminal(control),
				TransactionTags.valueOf(new String[] {"CONTROL", "PRINT", "L80"}), new Object[] {null, null, null});

		// 4 | 3 is 7, so the control code must hold the bits of 4 and 3 together once PRINT and
		// L80 are both given.
		assertEquals(4 | 3, control.getControlCode());
	}
}
