/*
 * Normalizes XML input and passes it, with the processing procedure and options, to XmlParseAction
 * for parsing. String input that is null becomes empty and can be cut to a given length. Stream
 * input must be non-null. Every path needs a procedure or throws a RuntimeException.
 */
package com.welbenex.ecs.exec;

import java.io.InputStream;
import java.io.StringReader;

/**
 * XmlParse provides the entry points for XML parsing, handing the text
 * to XmlParseAction.
 */
public class XmlParse implements XmlParseConstants {

	/**
	 * A positive length shorter than the text keeps only that many characters: "<a/>xyz" with
	 * length 4 gives "<a/>". Zero, negative or longer values leave the text whole.
	 */
	public final static void process(final String xmlText, final int xmlTextLength, final ProcedurePointer processingCode, final String options) {
		String xml = xmlText == null ? "" : xmlText;
		if (xmlTextLength > 0 && xmlTextLength < xml.length()) {
			xml = xml.substring(0, xmlTextLength);
		}
		XmlParse.process(xml, processingCode, options);
	}

	public final static void process(final String xmlText, final ProcedurePointer processingCode, final String options) {
		String xml = xmlText == null ? "" : xmlText;		
		if (processingCode == null) {
			throw new RuntimeException("NO PROCEDURE TO EXECUTE");
		}
		// The text goes in both as a reader and as a string. The stream overload passes "" in that
		// last position.
		new XmlParseAction(new StringReader(xml), processingCode, options, xml).parse();

	}

	public static InputStream getInputStream(final ClassLoader classLoader, final String resourceName) {
		return Utilities.getInputStream(classLoader, resourceName);
	}

	public final static void process(final InputStream xmlText, final ProcedurePointer processingCode, final String options) {
		
		// The stream is checked before the procedure, so a null stream reports the resource error
		// even when the procedure is also missing.
		if (xmlText == null) {
			throw new RuntimeException("INVALID RESOURCE NAME");
		}
		if (processingCode == null) {
			throw new RuntimeException("NO PROCEDURE TO EXECUTE");
		}
		
		new XmlParseAction(xmlText, processingCode, options, "").parse();

	}
}
