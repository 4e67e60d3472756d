/*
 * Checks that Web reads one chosen value of a repeated HTTP header, and that a request body that
 * fails to read raises IOERR. The request is an HttpServletRequest proxy that the environment
 * returns from getObject for http.servlet.request. Fields that receive results are IDatatype
 * proxies that keep the last value passed to fromText or fromInt.
 */
package com.welbenex.etp.transaction.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

/**
 * Headers and body of the HTTP request that started the task.
 */
class WebTest {

	/** A task environment holding a request with two Accept headers and a body that cannot be read. */
	private static TransactionEnvironment env() {
		// Only getHeaders and getInputStream answer; every other request method returns null.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
					switch (method.getName()) {
						case "getHeaders":
							// Any header name gives the same two values, in this order.
							return Collections.enumeration(List.of("text/html", "text/plain"));
						case "getInputStream":
							return new ServletInputStream() {
								@Override
								public int read() throws IOException {
									// Every read fails, so not even the first byte of the body can
									// be read.
									throw new IOException("connection reset");
								}

								@Override
								public boolean isFinished() {
									// The stream never reports that all data has been read, so
									// reading goes on to the failing read.
									return false;
								}

								@Override
								public boolean isReady() {
									return true;
								}

								@Override
								public void setReadListener(ReadListener listener) {
								}
							};
						default:
							return null;
					}
				});
		// Only getObject with the key http.servlet.request returns the request; every other call
		// returns null.
		return (TransactionEnvironment) Proxy.newProxyInstance(TransactionEnvironment.class.getClassLoader(),
				new Class<?>[] {TransactionEnvironment.class},
				(proxy, method, args) -> "getObject".equals(method.getName()) && "http.servlet.request".equals(args[0]) ? request : null);
	}

	/** A field that keeps the text or number the service writes into it. */
	private static IDatatype field(Object[] value) {
		return (IDatatype) Proxy.newProxyInstance(IDatatype.class.getClassLoader(), new Class<?>[] {IDatatype.class},
				(proxy, method, args) -> {
					if ("fromText".equals(method.getName()) || "fromInt".equals(method.getName())) {
						value[0] = args[0];
					}
					// Every field reports a length of 80; every other method returns null.
					return "getLength".equals(method.getName()) ? 80 : null;
				});
	}

	@Test
	void readHeaderWithAnIndexGivesThatValueOfTheHeader() {
		Object[] value = new Object[1];
		// INDEX 1 is expected to give text/plain, the second of the two Accept values, so the
		// index counts from zero.
		new Web().readHeader(env(), TransactionTags.valueOf(new String[] {"HTTPHEADER", "INDEX", "VALUE"}),
				new Object[] {"Accept", 1, field(value)});
		assertEquals("text/plain", value[0]);
	}

	@Test
	void aBodyThatCannotBeReadIsAnIoErrorNotAnEmptyReceive() {
		Object[] length = new Object[1];
		// BINARY and SET get no value; LENGTH goes to a field that would keep the length received.
		TransactionException ioerr = assertThrows(TransactionException.class, () -> new Web().receive(env(),
				TransactionTags.valueOf(new String[] {"BINARY", "SET", "LENGTH"}), new Object[] {null, null, field(length)}));
		// Only the response code is compared, so the test pins the IOERR condition and not the
		// message.
		assertEquals(TransactionException.IOERR, ioerr.getResponseCode());
	}
}
