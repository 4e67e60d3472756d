/*
 * Builds bundles from in-memory XML and checks that loaded formsets and forms are found by name
 * and by number, that the counts match, and that new entries get the next id. A second test starts
 * at the first formset element and follows getNextSibling until it returns null.
 */
package com.welbenex.etp.presentation.basic.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.api.model.PropertyNode;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/** A formset bundle read from a document that already holds formsets and forms. */
class BasicFormSetBundleInfoTest {

	/**
	 * Parses the UTF-8 bytes of the text with a default DocumentBuilderFactory, so no file is
	 * read.
	 */
	private static Document parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void loadedFormsetsAndFormsAreFoundAndNewOnesNumberedAfterThem() throws Exception {
		BasicFormSetBundleInfo bundle = new BasicFormSetBundleInfo(parse("<formsetbundle><formsets>"
				+ "<formset id=\"1\" name=\"S1\"><forms><form id=\"1\" name=\"M1\"/><form id=\"2\" name=\"M2\"/></forms></formset>"
				+ "<formset id=\"2\" name=\"S2\"><forms/></formset>"
				+ "</formsets></formsetbundle>"), "B");

		FormSetInfo s1 = bundle.getFormSetInfo("S1");
		assertEquals("S1", s1.getName());
		assertEquals("S2", bundle.getFormSetInfo(2).getName());
		assertEquals(2, bundle.getFormSetInfoObjects().length);
		// The loaded formsets carry ids 1 and 2, so the new one is expected to get id 3 on its
		// document element.
		assertEquals("3", bundle.createFormSetInfo("S3").getDocumentElement().getAttribute("id"));

		assertEquals("M2", s1.getFormInfo("M2").getName());
		assertEquals("M1", s1.getFormInfo(1).getName());
		assertEquals(2, s1.getFormInfoObjects().length);
		assertEquals("3", s1.createFormInfo("M3").getDocumentElement().getAttribute("id"));
	}

	@Test
	void siblingsEndWithNull() throws Exception {
		BasicFormSetBundleInfo bundle = new BasicFormSetBundleInfo(parse(
				"<formsetbundle><formsets><formset name=\"S1\"/><formset name=\"S2\"/></formsets></formsetbundle>"), "B");
		PropertyNode node = bundle.getDocumentElement().getElementByTagName("formset");
		int count = 0;
		// With two formsets the body runs twice, and the step past S2 must return null for the
		// loop to end.
		for (; node != null; node = node.getNextSibling())
			count++;
		assertEquals(2, count);
	}
}
