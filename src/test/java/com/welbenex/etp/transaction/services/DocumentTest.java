/*
 * Creates a document from text and retrieves it through a Document service, using proxy fields
 * that keep whatever the service writes into a one-element array. The tests check the reported
 * length, and the response codes for an INTO shorter than the document and for an insert under an
 * unknown token.
 */
package com.welbenex.etp.transaction.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Documents created and retrieved by a task.
 */
class DocumentTest {

	/** A field of the given length that keeps what the service writes into it. */
	private static IDatatype field(int length, Object[] value) {
		return (IDatatype) Proxy.newProxyInstance(IDatatype.class.getClassLoader(), new Class<?>[] {IDatatype.class},
				(proxy, method, args) -> {
					// Any method not listed returns null.
					switch (method.getName()) {
						case "getLength":
							return length;
						case "fromText":
						case "fromInt":
							value[0] = args[0];
							return null;
						case "fromByteArray":
							// The three-argument form keeps a copy of only the slice that starts
							// at the offset and runs for the length.
							value[0] = args.length == 1 ? args[0] : Arrays.copyOfRange((byte[]) args[0], (Integer) args[1],
									(Integer) args[1] + (Integer) args[2]);
							return null;
						case "toText":
							return String.valueOf(value[0]);
						default:
							return null;
					}
				});
	}

	private static String create(Document service, String text) {
		// create writes the new token through the field into token[0], which is then cast to
		// String.
		Object[] token = new Object[1];
		service.create(null, TransactionTags.valueOf(new String[] {"DOCTOKEN", "TEXT"}),
				new Object[] {field(16, token), text});
		return (String) token[0];
	}

	@Test
	void retrieveReportsTheLengthAndADocumentLongerThanInto() {
		Document service = new Document();
		String token = create(service, "HELLO WORLD");
		Object[] length = new Object[1];
		Object[] into = new Object[1];

		service.retrieve(null, TransactionTags.valueOf(new String[] {"DOCTOKEN", "DATAONLY", "LENGTH"}),
				new Object[] {token, null, field(4, length)});
		// HELLO WORLD is 11 characters, and that length is reported through the LENGTH field.
		assertEquals(11, length[0]);

		// INTO has length 5, so retrieval reports code 22 but still fills INTO with the first five
		// bytes, HELLO.
		TransactionException lengerr = assertThrows(TransactionException.class, () -> service.retrieve(null,
				TransactionTags.valueOf(new String[] {"DOCTOKEN", "DATAONLY", "INTO"}), new Object[] {token, null, field(5, into)}));
		assertEquals(22, lengerr.getResponseCode());
		assertEquals("HELLO", new String((byte[]) into[0]));
	}

	@Test
	void insertIntoAnUnknownDocumentIsNotFound() {
		// A fresh service has no document under DOCUMENT9, and the insert answers with code 13.
		TransactionException notFound = assertThrows(TransactionException.class, () -> new Document().insert(null,
				TransactionTags.valueOf(new String[] {"DOCTOKEN", "TEXT"}), new Object[] {"DOCUMENT9", "MORE"}));
		assertEquals(13, notFound.getResponseCode());
	}
}
