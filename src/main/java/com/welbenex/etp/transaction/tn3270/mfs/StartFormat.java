/*
 * Builds the fixed SPGTM_START screen. It has a 20-character input field on row 2 with the cursor
 * on it, a 79-character output field on row 3, and twenty more output lines on rows 4 to 23. It
 * also defines one input message and one output message that carry the IN and OUT fields.
 */
package com.welbenex.etp.transaction.tn3270.mfs;

/**
 * 
 * a special Format with one input field and the output lines below it
 * 
 */
public class StartFormat extends Format{

	public static final String INPUT_FIELD = "IN";
	public static final String OUTPUT_FIELD = "OUT";
	public static final String IN_MSG = "SPGTMIN";
	public static final String OUTPUT_DESC_NAME = "SPGTMOUT";
	
	/**
	 * Kept as a field so setCmdValue can fill the input field after construction.
	 */
	private DField dfinput = null;
	
	public StartFormat(){
		super("SPGTM_START");
		
		dfinput = DField.createByLabel(INPUT_FIELD);
		dfinput.setLength(20);
		dfinput.setColumn(2);
		dfinput.setRow(2);
		dfinput.addAttribute((byte) 1);
		addField(dfinput);
		setCursor("Cursor",2,2);
		
		DField df = DField.createByLabel(OUTPUT_FIELD);
		df.setLength(79);
		df.setColumn(2);
		df.setRow(3);
		df.addAttribute((byte) 32);
		addField(df);
		
		// Rows 4 through 23 become text fields named OUT4 to OUT23. No message below maps them,
		// unlike IN and OUT.
		for(int i=4;i<24;i++){
			df = DField.createByLabel(OUTPUT_FIELD + i);
			df.setLength(79);
			df.setColumn(2);
			df.setRow(i);
			df.addAttribute((byte) 32);
			addTextField(df);
		}
		
		// The message field lengths of 20 and 79 match the display fields they carry.
		MSG msg = new MSG(IN_MSG, MSG.Type.input);
		MField mf = MField.createByLabel(INPUT_FIELD);
		mf.setLength(20);
		msg.addField(mf);
		addMessage(msg); 
		
		msg = new MSG(OUTPUT_DESC_NAME, MSG.Type.output);
		mf = MField.createByLabel(OUTPUT_FIELD);
		mf.setLength(79);
		msg.addField(mf);
		addMessage(msg);
	}
	
	
	
	public void setCmdValue(String value){
		dfinput.setStringValue(value);
	}
}
