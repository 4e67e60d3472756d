/*
 * Builds a BMS controller over an HTML presenter with no forms loaded, then sends a control
 * command naming a partition that nothing defines.
 */
package com.welbenex.etp.presentation.controller.bms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.welbenex.etp.presentation.basic.model.BasicFormSetBundleInfoProducer;
import com.welbenex.etp.presentation.controller.bms.html.HTMLFormProducer;
import com.welbenex.etp.presentation.html.HTMLFormPresenter;

import org.junit.jupiter.api.Test;

/**
 * The abend code a BMS response carries when none is given.
 */
class BMSStatusTest {

	@Test
	void aSendToAnUnknownPartitionGetsTheInvalidPartitionAbendCode() throws Exception {
		BMSController controller = new BMSController(
				new HTMLFormPresenter(new HTMLFormProducer(new BasicFormSetBundleInfoProducer(), "/servlet"), false));
		// Command type 1 is expected to be a send-control command, and the cast fails the test if
		// it is not.
		BMSSendControlCommand send = (BMSSendControlCommand) BMSController.createBMSCommand(1);
		send.setOutPartition("NOPART");

		assertFalse(controller.send(send));
		assertEquals("AEY2", controller.getBMSStatus().getAbendCode());
	}
}
