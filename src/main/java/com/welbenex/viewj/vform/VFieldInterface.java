/*
 * Declares what a form field must provide: its name, order and screen position, and the slice of
 * the data buffer it occupies. It also requires editing, requirement and processed flags, an error
 * flag with code and message, current and default values, decimal and length details, alignment,
 * enhancement and data type. The constants give error codes from 202 to 9999 with 0 for no error,
 * five type values and three values named for alignment.
 */
package com.welbenex.viewj.vform;

import java.util.Locale;

public interface VFieldInterface {
    /**
     * No error
     */
    public final static int ERR_OK = 0;

     /** 202 */
    public final static int ERR_REQUIRED_FIELD_IS_EMPTY = 202;
    /** 203 */
    public final static int ERR_INVALID_FIELD_TYPE = 203;
    /** 204 */
    public final static int ERR_CAN_ONLY_CONTAIN_DIGITS = 204;
    /** 205 */
    public final static int ERR_NUM_CAN_ONLY_CONTAIN_NUMBER = 205;
    /** 206 */
    public final static int ERR_OVER_MAX_DECIMAL_PLACES = 206;
    /** 207 */
    public final static int ERR_IMPn_CAN_ONLY_CONTAIN_NUMBER = 207;
    /** 208 */
    public final static int ERR_INVALID_DATE_DMY = 208;
    /** 209 */
    public final static int ERR_INVALID_DATE_MDY = 209;
    /** 210 */
    public final static int ERR_INVALID_DATE_YMD = 210;
    /** 211 */
    public final static int ERR_INVALID_FIELD_DATA_TYPE = 211;
    /** 222 */
    public final static int ERR_EDIT_TEST_FAILED = 222;
    /** 327 */
    public final static int ERR_USER_DEFINED = 327;
    /** 328 */
    public final static int ERR_CANNOT_CONTAIN_NEG_NUM = 328;
    /** 9999 */
    public final static int ERR_NL_SUPPORT_CALL_FAILED = 9999;

    /**
     * These type values start at 65536, above every error code declared here, so the two sets of
     * numbers can never coincide.
     */
    public final static int CHAR = 65536;
    public final static int DIG = 65537;
    public final static int DMY = 65538;
    public final static int MDY = 65539;
    public final static int YMD = 65540;

    public final static int LEFT = 0;
    public final static int CENTER = 1;
    public final static int RIGHT = 2;

    String getName();
    int getFieldOrder();
    int getScreenOrder();
    int getDataBufferPosition();
    int getDataBufferLength();
    boolean isEditable();
    // Editable can be set
    void setEditable(boolean editable);
    boolean isOptional();
    void setOptional(boolean optional);
    boolean isRequired();
    void setRequired(boolean required);
    boolean isProcessed();
    void setProcessed(boolean processed);
    boolean isNumericsOnly();
    boolean getError();
    void setError(boolean error);
    int getErrorCode();
    void setErrorCode(int errcode);
    String getErrorMessage();
    void setErrorMessage(String msg);
    String getFieldValue();
    void setFieldValue(String value);
    String getDefaultValue();
    void setDefaultValue(String value);
    int getDecimalPlaces();
    boolean getImpliedDecimal();
    int getMinimumLength();
    void setMinimumLength(int requiredLength);
    int getAlignment();
    void setAlignment(int align);
    String getEnhancementString();
    void setEnhancementString(String enhance);
    int getDatatype();
    void setDatatype(int type);
    /**
     * Returns nothing and declares no checked exception. An implementation can therefore report
     * its result only through the field's own state, such as the error flag, code and message
     * above, or through an unchecked exception.
     */
    void validateData(Locale currentLocale);
}
