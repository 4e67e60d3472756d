package com.welbenex.etp.presentation.controller.vplus.file.reader;

/**
 * Contract for a form: its fields, its data buffer, error and status state, and the
 * processing-spec code offsets.
 */
public interface VFormInterface {
    /**
     * Is this a multiple usage form?
     * 
     * @return True if this is a multiple usage form, False otherwise.
     */
    public boolean isMultiUsage();
    
    /**
     * Gets the form name.
     * 
     * @return The form name.
     */
	public String getFormName();
	
	/**
	 * Gets the number of lines in the user portion of the form.
	 * 
	 * @return The number of lines in the user portion of the form.
	 */
	public int getNumberOfLines();
	
    /**
     * Gets the maximum field number in the form.
     * 
     * @return The maximum field number.
     */
    public int getMaxFieldNumber();

	/**
     * Gets the number of fields in the form.
     * 
     * @return The number of fields.
     */
    public int getNumberOfFields();
    
    /**
     * Returns the field with the given number.
     * 
     * @param fieldNumber
     *            The field number.
     * @return The field.
     */
    public VFieldInterface getField(int fieldNumber);
    
    /**
     * Get the length of this form's buffer.
     * 
     * @return int The length of this form's buffer.
     */
    public int getBufferLength();
    
    /**
     * Get the values in the given field's range of the current data buffer.
     * 
     * @param fieldNumber The field number.
     * @return String The field value.
     */
    public String getDataBufferItem(int fieldNumber);
    
    /**
     * Set the values in the given field's range of the current data buffer.
     * 
     * @param fieldNumber The field number.
     * @param value The field's new value.
     * @return boolean True if the data buffer was successfully changed, False otherwise.
     */
    public boolean setDataBufferItem(int fieldNumber, String value);
    
    /**
     * Get the field's current value for the pending transaction.
     * 
     * @param fieldNumber The field number.
     * @return String The field's value.
     */
    public String getFieldValue(int fieldNumber);
    
    /**
     * Sets the field value.
     * 
     * @param fieldNumber The field number.
     * @param value The field value.
     */
    public void setFieldValue(int fieldNumber, String value);
    
    /**
     * Get the field's default value.
     *  
     * @param field The field to get the default value from.
     * @return String The field's default value.
     */
    public String getDefaultValue(VFieldInterface field);
    
    /**
     * Sets the field's default value.
     * 
     * @param field The field to set the default value on.
     * @param value The field's default value.
     */
    public void setDefaultValue(VFieldInterface field, String value);
    
    /**
     * Get the number of errors in the current transaction.
     * 
     * @return The number of errors in the current transaction.
     */
    public int getErrorCount();
    
    /**
     * Sets the error for the field.
     * 
     * @param fieldNumber The field number.
     * @param message The error message.
     */
    public void setError(int fieldNumber, String message);
    
    /**
     * Sets the current error code for the pending transaction.
     * 
     * @param code The error code.
     */
    public void setCurrentErrorCode(int code);

 	/**
 	 * Sets the status string that getStatus() returns as the most recent error value.
 	 */
 	public void setStatus(String status);

 	/**
     * Gets the most recent error value.
     * @return the most recent error value
     */
    public String getStatus();
    
    /**
     * Gets the status message for the code passed in.
     * @param code the status code
     * @return the status message
     */
    public String getStatusMessage(int code);

    /**
     * Gets the code targeted for different parts in the processing specs.
     * @return a byte array of codes
     */
    public byte[] getProcessingSpecCodeBytes();
    
    /**
     * Gets the initialization code offset in the processing specs.
     * @return the initialization code offset
     */
    public int getInitCodeOffset();
    
    /**
     * Gets the read field code offset in the processing specs.
     * @return the read field code offset
     */
    public int getFieldCodeOffset();
    
    /**
     * Gets the finish code offset in the processing specs.
     * @return the finish code offset
     */
    public int getFinishCodeOffset();

    /**
     * Gets the repeat code.
     * @return the repeat code
     */
    public int getRepeatCode();
    
    /**
     * Sets the repeat code.
     * @param repeatCode the repeat code
     */
    public void setRepeatCode(int repeatCode);
    
    /**
     * Gets the freeze code for freezing the form buffer.
     * @return the freeze code;
     */
    public int getFreezeCode();
    
    /**
     * Sets the freeze code for freezing the form buffer.
     * @param freezeCode the freeze code
     */
    public void setFreezeCode(int freezeCode);
    
    /**
     * Sets whether the next form is appended to the current one.
     */
    public void setNextAppend(boolean isAppend);
    
    /**
     * Sets whether the current form is frozen when the next form is shown.
     */
    public void setNextFreeze(boolean isFreeze);
    
    /**
     * Sets the name of the form to show next.
     */
    public void setNextFormName(String formName);
}
