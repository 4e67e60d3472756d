package com.welbenex.etp.transaction.tn3270.mfs;

/**
 * The start screen of a terminal on the transaction platform: the input field takes a transaction
 * id (its first four characters) and the data for it (the rest); the messages are those of
 * StartFormat.
 */
public class StartEtpFormat extends Format {

	public static final String NAME = "SPGTM_ETP_START";

	public StartEtpFormat() {
		super(NAME);

		DField title = DField.createByLiteral("'Enter a transaction id and its data:'");
		title.setRow(1);
		title.setColumn(2);
		addField(title);

		DField input = DField.createByLabel(StartFormat.INPUT_FIELD);
		input.setRow(2);
		input.setColumn(2);
		// Screen field and message field are both 78 long, so the whole input line reaches the
		// message.
		input.setLength(78);
		input.addAttribute(DField.MOD);
		addField(input);
		// The cursor goes to row 2, column 3, one column right of where the input field is placed.
		setCursor(CursorPosition.fromFMT(2, 3));

		DField output = DField.createByLabel(StartFormat.OUTPUT_FIELD);
		output.setRow(3);
		output.setColumn(2);
		output.setLength(78);
		output.addAttribute(DField.PROT);
		addField(output);

		// Message names come from StartFormat, so both start screens use the same message names.
		MSG msg = new MSG(StartFormat.IN_MSG, MSG.Type.input);
		MField mf = MField.createByLabel(StartFormat.INPUT_FIELD);
		mf.setLength(78);
		msg.addField(mf);
		addMessage(msg);

		msg = new MSG(StartFormat.OUTPUT_DESC_NAME, MSG.Type.output);
		mf = MField.createByLabel(StartFormat.OUTPUT_FIELD);
		mf.setLength(78);
		msg.addField(mf);
		addMessage(msg);
	}
}
