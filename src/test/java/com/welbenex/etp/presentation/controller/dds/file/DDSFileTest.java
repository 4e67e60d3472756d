package com.welbenex.etp.presentation.controller.dds.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The DDS source G4CUSTDSPF (test resources) read through DDSFile: two record formats, each
 * record and field with keywords on its own line and on a continuation line.
 */
class DDSFileTest {

	/**
	 * Keeps each statement's keyword in order, so the assertions check both order and count.
	 */
	private static List<String> keywords(DDSStatement[] statements) {
		List<String> list = new ArrayList<String>();
		for (DDSStatement statement : statements) {
			list.add(statement.getKeywordString());
		}
		return list;
	}

	@Test
	void recordsAndFieldsKeepTheirKeywordsAndConditioning() throws Exception {
		DDSFile file = new DDSFile("G4CUSTDSPF");
		DDSRecord customer = file.getDDSRecord(0);
		assertEquals("CUSTREC", customer.getName());
		// CA03 and OVERLAY sit on the record line and its continuation line; both stay with the
		// record, in source order.
		assertEquals(List.of("CA03", "OVERLAY"), keywords(customer.getRecordLevelStatements()));
		assertEquals("MSGREC", file.getDDSRecord(1).getName());

		List<DDSField> fields = customer.getDDSFields();
		assertEquals(2, fields.size());
		DDSField name = fields.get(0);
		assertEquals("CUSTNAME", name.getName());
		assertEquals(20, name.getLength());
		assertEquals(List.of("DSPATR", "CHECK"), keywords(name.getFieldLevelStatements()));

		// DSPATR(HI) on the line of a field conditioned by indicator 40 is conditioned by 40 too.
		DDSStatement[] number = fields.get(1).getFieldLevelStatements();
		assertEquals(List.of("DSPATR"), keywords(number));
		// The tokens are COND_AND followed by indicator 40.
		assertArrayEquals(new int[] {DDSStatement.COND_AND, 40}, number[0].getConditioningAsIntTokens());
	}
}
