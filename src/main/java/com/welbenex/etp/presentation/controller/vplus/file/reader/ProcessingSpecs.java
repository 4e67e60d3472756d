package com.welbenex.etp.presentation.controller.vplus.file.reader;

import com.welbenex.etp.presentation.controller.vplus.VPlusControllerForm;
import com.welbenex.etp.presentation.controller.vplus.VPlusControllerFormField;
import com.welbenex.etp.presentation.controller.vplus.VPlusStatus;

import java.util.Locale;
import java.util.Vector;

/**
 * The edits of a form. FIELD edits every field that the user may enter by its field type and data
 * type (required, digits, numbers, dates: VPlusControllerFormField.validateData) and marks each
 * field in error on the form, with its message. The compiled processing statements that the
 * forms file keeps per phase (LVFormRecord code, INIT/FIELD/FINISH index) are listed by
 * {@link #getNodeInfoAsString(int, byte[])} but not run: their instruction format is described
 * nowhere in the reader.
 */
public class ProcessingSpecs implements FormDataProcessor {

	/** Internal error: Invalid node in XEVAL. */
	private static final int INVALID_NODE = 1927;

	private int errorNum;
	private String errorMessage;

	@Override
	public void processINIT(VPlusControllerForm form, Vector<VPlusControllerFormField> saveFields, int language) {
		// The initial values are set by the form itself (initializeForm); no statement is run.
	}

	@Override
	public void processFIELD(VPlusControllerForm form, Vector<VPlusControllerFormField> saveFields, int language) {
		int numFields = form.getNumberOfFields();
		// Fields are numbered from 1 to getNumberOfFields inclusive.
		for (int i = 1; i <= numFields; i++) {
			VPlusControllerFormField field = (VPlusControllerFormField) form.getField(i);
			if (field == null || !field.isEditable()) {
				continue;
			}
			// Validation always uses Locale.US, whatever the language argument.
			field.validateData(Locale.US);
			if (field.getError()) {
				// The error is set under the same 1-based number used to get the field.
				form.setError(i, field.getErrorMessage());
			}
		}
	}

	@Override
	public void processFINISH(VPlusControllerForm form, Vector<VPlusControllerFormField> saveFields, int language) {
		// The FINISH statements are not run (see the class comment).
	}

	/**
	 * The code of a phase, from its index to the end of the form's code, 16 bytes a line in
	 * hexadecimal with the offset of each line. An index outside the code is error 1927.
	 */
	public String getNodeInfoAsString(int index, byte[] code) {
		// Cleared on every call, so getErrorNum and getErrorMessage describe only the last call.
		errorNum = 0;
		errorMessage = null;
		if (code == null || index < 0 || index >= code.length) {
			errorNum = INVALID_NODE;
			errorMessage = new VPlusStatus(INVALID_NODE).getCStatusAsText() + " (index " + index + ")";
			// On error the result is empty. Callers tell this apart from output by getErrorNum.
			return "";
		}
		StringBuilder text = new StringBuilder();
		for (int i = index; i < code.length; i++) {
			if ((i - index) % 16 == 0) {
				// Offsets are absolute positions in code, not relative to index. For example,
				// index 20 gives lines starting "00020:" and "00036:".
				text.append(i > index ? "\n" : "").append(String.format("%05d:", i));
			}
			// Masking stops negative bytes from sign-extending, so byte -1 prints as FF.
			text.append(String.format(" %02X", code[i] & 0xff));
		}
		return text.toString();
	}

	/**
	 * 0 means the last call succeeded. 1927 means its index was outside the code.
	 */
	public int getErrorNum() {
		return errorNum;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
