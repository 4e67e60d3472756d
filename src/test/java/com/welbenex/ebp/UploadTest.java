/*
 * Posts multipart uploads as an admin to the permanent assignment and standard label upload
 * servlets. The parts are built from name/value pairs with EBPTestSupport.params, and each test
 * checks the answer text and the stored settings.
 */
package com.welbenex.ebp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UploadTest {

	@BeforeAll
	static void start() throws Exception {
		EBPTestSupport.start();
	}

	/**
	 * The request has no parameters and no body; the servlets get their input only through getPart
	 * and getParts on the parts map.
	 */
	private static String upload(javax.servlet.http.HttpServlet servlet, java.util.Map<String, String> parts) throws Exception {
		EBPTestSupport.Response response = new EBPTestSupport.Response();
		servlet.service(EBPTestSupport.request("POST", "/upload", null, null, "ebpadmin", EBPTestSupport.ADMIN, parts),
				response.fake);
		return response.body.toString();
	}

	@Test
	void permanentAssignmentsAreStoredForTheirJcsClass() throws Exception {
		// The class arrives as v and must be stored under V. Of the two lines only the ASSGN
		// statement parses, giving 1 applied and 1 unparsed.
		String body = upload(new PermanentAssignmentUploadServlet(), EBPTestSupport.params("class", "v",
				"file", "// ASSGN SYS010,DISK,VOL=WORK01\nNOT AN ASSIGN\n"));
		assertTrue(body.contains("1 were successfully applied and 1 unsuccessfuly parsed"), body);
		assertEquals(List.of("// ASSGN SYS010,DISK,VOL=WORK01"), EBPConfig.getAssignStatementForClass("V"));
	}

	@Test
	void standardLabelsOfExistingVsamFilesAreStored() throws Exception {
		// Both label tests set PAYROLL.MASTER-dsorg to INDEXED before the upload.
		System.setProperty("PAYROLL.MASTER-dsorg", "INDEXED");
		// The label name PAYMST and the file identifier share a line, a CATALOG line follows, then
		// FILE TYPE VSAM; the label is expected under stdlblvsam.PAYMST.
		String listing = "A   PAYMST   FILE IDENTIFIER PAYROLL.MASTER\nCATALOG VSESPUC\nFILE TYPE VSAM\n";
		String body = upload(new StandardLabelUploadServlet(), EBPTestSupport.params("encoding", "UTF-8", "stdlbl_file", listing));
		assertTrue(body.contains("<stdlblvsam.PAYMST>PAYROLL.MASTER</stdlblvsam.PAYMST>"), body);
		assertEquals("PAYROLL.MASTER", EBPConfig.getPropertyString("stdlblvsam.PAYMST"));
	}

	@Test
	void aStandardLabelWhoseFileTypeFollowsItsFileIdentifierIsStored() throws Exception {
		System.setProperty("PAYROLL.MASTER-dsorg", "INDEXED");
		// Same as above without the CATALOG line, so FILE TYPE comes right after the file
		// identifier.
		String listing = "A   PAYMS2   FILE IDENTIFIER PAYROLL.MASTER\nFILE TYPE VSAM\n";
		String body = upload(new StandardLabelUploadServlet(), EBPTestSupport.params("encoding", "UTF-8", "stdlbl_file", listing));
		assertTrue(body.contains("<stdlblvsam.PAYMS2>PAYROLL.MASTER</stdlblvsam.PAYMS2>"), body);
	}
}
