package com.welbenex.etp.presentation.controller.vplus.file.reader;

import java.util.Locale;

/**
 * Contract for one form field: its buffer placement, edit flags, validation state, and display
 * attributes.
 */
public interface VFieldInterface {
	// Error codes
	public static final int ERR_OK = 0;
	/**
	 * Field error codes. ERR_OK (0) means no error. The other values are not contiguous.
	 */
	public static final int ERR_REQUIRED_FIELD_IS_EMPTY = 202;
	public static final int ERR_INVALID_FIELD_TYPE = 203;
	public static final int ERR_CAN_ONLY_CONTAIN_DIGITS = 204;
	public static final int ERR_NUM_CAN_ONLY_CONTAIN_NUMBER = 205;
	public static final int ERR_OVER_MAX_DECIMAL_PLACES = 206;
	public static final int ERR_IMPn_CAN_ONLY_CONTAIN_NUMBER = 207;
	public static final int ERR_INVALID_DATE_DMY = 208;
	public static final int ERR_INVALID_DATE_MDY = 209;
	public static final int ERR_INVALID_DATE_YMD = 210;
	public static final int ERR_INVALID_FIELD_DATA_TYPE = 211;
	public static final int ERR_EDIT_TEST_FAILED = 222;
	public static final int ERR_USER_DEFINED = 327;
	public static final int ERR_CANNOT_CONTAIN_NEG_NUM = 328;
	public static final int ERR_NL_SUPPORT_CALL_FAILED = 9999;
	
	// Field type value
    public static final int CHAR = 65536;
    public static final int DIG = 65537;
    public static final int DMY = 65538;
    public static final int MDY = 65539;
    public static final int YMD = 65540;
    
    // Alignment
    public static final int LEFT = 0;
    public static final int CENTER = 1;
    public static final int RIGHT = 2;

    /**
     * Gets the field name.
     * @return the field name
     */
    public String getName();
    
    /**
     * Get the field order (order in data buffer).
     * 
     * @return The field order.
     */
    public int getFieldOrder();
    
    /**
     * Get the screen order.
     * 
     * @return The screen order.
     */
    public int getScreenOrder();
    
    /**
     * Gets the position in the form's buffer.
     * @return The position in the form's buffer.
     */
    public int getDataBufferPosition();
    
    /**
     * Gets the length of the field in the form's buffer.
     * @return The length of the field in the form's buffer.
     */
    public int getDataBufferLength();

    /**
     * Checks if the field is editable.
     * @return true if the field is editable, false otherwise
     */
    public boolean isEditable();
    
    /**
     * Sets the field to editable or not.
     * @param isEditable true if the field is editable, false otherwise
     */
    public void setEditable(boolean isEditable);
    
    /**
     * Checks if the field is optional.
     * @return true if the field is optional, false otherwise
     */
    public boolean isOptional();
    
    /**
     * Sets the field to be optional or not.
     * @param isOptional true if the field is optional, false otherwise
     */
    public void setOptional(boolean isOptional);
    
    /**
     * Checks if the field is required.
     * @return true if the field is required, false otherwise
     */
    public boolean isRequired();
    
    /**
     * Sets the field to be required or not.
     * @param isRequired true if the field is required, false otherwise
     */
    public void setRequired(boolean isRequired);
    
	/**
	 * Checks if the field has been processed.
	 * @return true if the field has been processed, false otherwise
	 */
	public boolean isProcessed();

	/**
	 * Sets if the field has been processed.
	 * @param isProcessed true if the field has been processed, false otherwise
	 */
    public void setProcessed(boolean isProcessed);
    
	/**
	 * Checks if only numerics are allowed in the field
	 * @return true if only numerics are allowed in the field, false otherwise
	 */
	public boolean isNumericsOnly();

	/**
	 * Get the error value for the field.
	 * 
	 * @return True if the field has an error, false otherwise.
	 */
	public boolean getError();

	/**
	 * Set the error value for the field.
	 * 
	 * @param error The error value for the field.
	 */
	public void setError(boolean error);

	/**
	 * Gets the error code for the field.
	 * 
	 * @return The error code for the field.
	 */
	public int getErrorCode();
	
	/**
	 * Sets the error code for the field.
	 * 
	 * @param code The error code.
	 */
	public void setErrorCode(int code);
	
	/**
	 * Gets the error message for the field.
	 * 
	 * @return The error message for the field.
	 */
	public String getErrorMessage();
	
	/**
	 * Sets the error message for the field.
	 * 
	 * @param message The error message.
	 */
	public void setErrorMessage(String message);

    /**
     * Get the field's current value for the pending transaction.
     * 
     * @return String The field's value.
     */
    public String getFieldValue();

	/**
	 * Sets the value held for the pending transaction and read back by getFieldValue().
	 */
	public void setFieldValue(String value);

	/**
	 * Gets the value given to the field when no other value has been set.
	 */
	public String getDefaultValue();

	/**
	 * Sets the value given to the field when no other value has been set.
	 */
	public void setDefaultValue(String value);
	
	/**
	 * Gets the number of decimal places for NUM and IMP fields.
	 * @return The decimal places for the field
	 */
	public int getDecimalPlaces();
	
	/**
	 * Checks if the field has an implied decimal.
	 * @return true if the field has an implied decimal, false otherwise
	 */
	public boolean getImpliedDecimal();
    
  	/**
  	 * Gets the minimum length for edit.
  	 * @return the minimum length for edit
  	 */
  	public int getMinimumLength();
  	
  	/**
  	 * Sets the minimum length for edit.
  	 * @param length the minimum length for edit
  	 */
  	public void setMinimumLength(int length);
  	
  	/**
  	 * Gets the field alignment in a form.
  	 * @return the field alignment in a form
  	 */
  	public int getAlignment();
  	
  	/**
  	 * Sets the field alignment in a form.
  	 * @param alignment the field alignment in a form
  	 */
  	public void setAlignment(int alignment);
  	
  	/**
  	 * Gets the enhancement string.
  	 * @return the enhancement String
  	 */
  	public String getEnhancementString();
  	
  	/**
  	 * Sets the enhancement string.
  	 * @param enhancement the enhancement string
  	 */
  	public void setEnhancementString(String enhancement);
  	
  	/**
  	 * Gets the datatype.
  	 * @return the datatype
  	 */
  	public int getDatatype();
  	
  	/**
  	 * Sets the datatype.
  	 * @param type The datatype.
  	 */
  	public void setDatatype(int type);
  	
  	/**
  	 * Validate the field data.
  	 * 
  	 * @param locale Locale for getting locale-dependent attributes, eg date formats and decimal points.
  	 */
  	public void validateData(Locale locale);
}
