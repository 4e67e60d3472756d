package com.welbenex.etp.presentation.controller.vplus.file.reader;

import com.welbenex.etp.presentation.controller.vplus.VPlusControllerForm;
import com.welbenex.etp.presentation.controller.vplus.VPlusControllerFormField;

import java.util.Vector;

/**
 * Runs the edits of a form in the phases that VPlusController calls: INIT when the form is
 * initialized, FIELD when its fields are edited, FINISH when it is finished. Errors are set on the
 * form's fields; the form's error code tells the caller.
 */
public interface FormDataProcessor {

	/**
	 * Each phase gets the same form, saved-field vector and language code. A result comes back
	 * through the form's fields and error code, not a return value.
	 */
	void processINIT(VPlusControllerForm form, Vector<VPlusControllerFormField> saveFields, int language);

	void processFIELD(VPlusControllerForm form, Vector<VPlusControllerFormField> saveFields, int language);

	void processFINISH(VPlusControllerForm form, Vector<VPlusControllerFormField> saveFields, int language);
}
