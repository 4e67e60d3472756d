package com.welbenex.etp.presentation.controller.vplus;

import com.welbenex.etp.presentation.controller.vplus.file.reader.VFieldInterface;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * VPlus form field
 *
 */
public abstract class VPlusControllerFormField extends VPlusControllerFormText
        implements VFieldInterface
{
    /**
     * Field may be modified by the user
     */
    protected boolean editable = true;

    /**
     * Field is optional; i.e. the field may be empty
     */
    protected boolean optional = false;

    /**
     * Field is required; i.e. the field cannot be empty or all spaces
     */
    protected boolean required = false;

    /**
     * Field has been processed by the user
     */
    protected boolean processed = false;

    /**
     * Field may only contain numbers
     */
    protected boolean numericsOnly = false;

    /**
     * Field is in an error state
     */
    protected boolean error = false;

    /**
     * A numeric code of an error
     */
    protected int errorCode = 0;

    /**
     * Error message
     */ 
    protected String errorMsg;

    /**
     * Default value
     */ 
    protected String defaultValue;

    protected int decimalPlaces = -1;
    protected boolean impliedDecimal = false;
    protected int minLength = 0;
    protected int alignment = 0;
    protected int datatype = CHAR;
    protected boolean dirty = false;

    /**
     * Creates a new instance of VPlusControllerFormField
     */
    VPlusControllerFormField()
    {
    }

    /**
     * Dump to printable format
     *
     * @return String
     */
    public String toString()
    {
        // Uses the platform line separator, falling back to a newline when the property is absent.
        String lineSep = System.getProperty("line.separator");
        if (lineSep == null) {
            lineSep = "\n";
        }
        String text = lineSep;

        text += "---------------------------------" + lineSep;

        text += super.toString() + lineSep;

        text += "isEditable? " + this.isEditable() + lineSep;
        text += "isOptional? " + this.isOptional() + lineSep;
        text += "isRequired? " + this.isRequired() + lineSep;
        text += "isProcessed? " + this.isProcessed() + lineSep;
        text += "isNumericsOnly? " + this.isNumericsOnly() + lineSep;
        text += "Datatype = " + this.getDatatype() + lineSep;

        text += "---------------------------------" + lineSep;
        return text;
    }

    /**
     * Specify whether the field may be modified by the
     * user.
     *
     * @return boolean
     */
    public boolean isEditable()
    {
        return (editable);
    }

    /**
     * Specify whether the field may be modified by the
     * user. <code>false</code> means a read-only field.
     *
     * @param flag boolean
     */
    public void setEditable(boolean flag)
    {
        editable = flag;
    }

    /**
     * Specify whether the field may be empty
     *
     * @return boolean
     */
    public boolean isOptional()
    {
        return (optional);
    }

    /**
     * Specify whether the field may be empty
     *
     * @param flag boolean
     */ 
    public void setOptional(boolean flag)
    {
        optional = flag;
    }
    
    /**
     * Specify whether the field is required
     *
     * @return boolean
     */
    public boolean isRequired()
    {
        return (required);
    }

    /**
     * Specify whether the field is required
     *
     * @param flag boolean
     */ 
    public void setRequired(boolean flag)
    {
        required = flag;
    }

    /**
     * Specify whether the field has been processed by the
     * user.
     *
     * @return boolean
     */
    public boolean isProcessed()
    {
        return (processed);
    }

    /**
     * Specify whether the field has been processed by the
     * user.
     *
     * @param flag boolean
     */ 
    public void setProcessed(boolean flag)
    {
        processed = flag;
    }

    /**
     * Specify whether the field may contain only
     * numbers.
     *
     * @return boolean
     */
    public boolean isNumericsOnly()
    {
        return (numericsOnly);
    }

    /**
     * Specify whether the field may contain only
     * numbers.
     *
     * @param flag boolean
     */ 
    private void setNumericsOnly(boolean flag)
    {
        numericsOnly = flag;
    }

    /**
     * Specifies whether the field object is in an error state
     * after invoking the validate method
     *
     * @return boolean
     */
    public boolean getError()
    {
        return (error);
    }

    /**
     * Sets the error state of the field. Clearing it also
     * clears the error code and message.
     *
     * @param  flag boolean
     */ 
    public void setError(boolean flag)
    {
        // Clearing the flag also resets the code and message, so they never outlive the error
        // state.
        error = flag;
        if (!flag) {
            errorCode = 0;
            errorMsg = null;
        }
    }

    /**
     * Returns the error code related to a validation error
     *
     * @return int
     */
    public int getErrorCode()
    {
        return (errorCode);
    }

    /**
     * Specifies the error code related to a validation
     * error. A code of zero clears the error state.
     *
     * @param val int
     */ 
    public void setErrorCode(int val)
    {
        // Code 0 means no error and clears the flag and message as well.
        errorCode = val;
        if (val == 0) {
            error = false;
            errorMsg = null;
        }
    }

    /**
     * Returns the message related to a validation error
     *
     * @return String
     */
    public String getErrorMessage()
    {
        return (errorMsg);
    }

    /**
     * Specifies the message related to a validation
     * error
     *
     * @param message String
     */ 
    public void setErrorMessage(String message)
    {
        errorMsg = message;
    }

    /**
     * Return the display value. It is a synonym for "getDisplayValue".
     *
     * @return String
     */
    public String getFieldValue()
    {
        return (this.getDisplayValue());
    }

    /**
     * Set the display value. It is a synonym for "setValue".
     *
     * @param s String
     */ 
    public void setFieldValue(String s)
    {
        this.setValue(s);
    }

    /**
     * Set the default value.
     *
     * @param s String
     */
    public void setDefaultValue(String s)
    {
        defaultValue = s;
    }

    /**
     * Return the default value.
     *
     * @return String
     */
    public String getDefaultValue()
    {
        return defaultValue;
    }

    /**
     * Returns the number of decimal places taken from the
     * data type, or -1 if none apply. If the data type
     * indicates "Implied Decimal", this is the number of
     * implied decimal places.
     *
     * @return int
     */
    public int getDecimalPlaces()
    {
        return (decimalPlaces);
    }
    
    /**
     * Specify the number of decimal places.
     *
     * @param val int
     */ 
    private void setDecimalPlaces(int val)
    {
        decimalPlaces = val;
    }

    /**
     * Returns whether data type indicates "Implied Decimal"
     * is specified.
     *
     * @return boolean
     */
    public boolean getImpliedDecimal()
    {
        return (impliedDecimal);
    }
    
    /**
     * Specify whether data type indicates "Implied Decimal".
     *
     * @param flag boolean
     */ 
    private void setImpliedDecimal(boolean flag)
    {
        impliedDecimal = flag;
    }


    /**
     * Minimum number of characters of input data
     * required for this field.
     *
     * @return int
     */
    public int getMinimumLength()
    {
        return (minLength);
    }

    /**
     * Minimum number of characters of input data 
     * required for this field.
     *
     * @param val int
     */ 
    public void setMinimumLength(int val)
    {
        minLength = val;
    }


    /**
     * Alignment of formatted numeric data within the data
     * buffer length: 0 pads on the right, 2 pads on the left,
     * any other value centers.
     *
     * @return int
     */
    public int getAlignment()
    {
        return (alignment);
    }

    /**
     * Describes where the blank space will be added
     * to formatted numeric data to fill the data buffer length.
     *
     * @param val int
     */ 
    public void setAlignment(int val)
    {
        alignment = val;
    }

    /**
     * Data type specifier
     *
     * Negative values indicate the number of implied decimal
     * places for numeric data types.
     *
     * @return int
     */ 
    public int getDatatype()
    {
        return (datatype);
    }

    /**
     * Specify the data type of this field. Negative values
     * indicate the number of implied decimal places for
     * numeric data types.
     *
     * @param n int
     */ 
    public void setDatatype(int n)
    {
        datatype = n;
        // Codes 65536 to 65540 are fixed data types; any other value is numeric, with a negative
        // value giving implied decimal places and a positive value giving explicit places.
        switch (this.datatype) {
            case CHAR: {
                this.setNumericsOnly(false);
                break;
            }
            case DIG: {
                this.setNumericsOnly(true);
                break;
            }
            case DMY: {
                this.setNumericsOnly(false);
                break;
            }
            case MDY: {
                this.setNumericsOnly(false);
                break;
            }
            case YMD: {
                this.setNumericsOnly(false);
                break;
            }
            default: {
                // For example -2 means two implied decimal places, so "1234" is read as 12.34.
                if (this.datatype < 0) { // Implied
                    this.setImpliedDecimal(true);
                    this.setDecimalPlaces(-this.datatype);
                    this.setNumericsOnly(true);
                    break;
                }
                else if (this.datatype > 0) // Explicit
                {
                    this.setImpliedDecimal(false);
                    this.setDecimalPlaces(this.datatype);
                    this.setNumericsOnly(true);
                    break;
                }
                else // PLA
                {
                    // Zero sets neither implied nor explicit places, leaving -1 as the marker for
                    // no fixed decimal places.
                    this.setDecimalPlaces(-1);
                    this.setImpliedDecimal(false);
                    this.setNumericsOnly(true);
                    break;
                }
            }
        }
    }

    /**
     * Data validation. Validates the display value according to the
     * format requested for this field.
     *
     * Checks for required data
     * Checks for minimum number of characters
     * Checks for valid numeric data for numeric data types
     * Checks for valid date format for date data types
     *
     * On failure the field is marked with an error code and a message.
     * Date fields are reformatted when valid.
     *
     * @param locale Locale
     */ 
    public void validateData(final Locale locale)
    {
        // Save the original data:
        String originalText = this.getDisplayValue();
        String text = originalText;
        
        if (text == null) {
            text = "";
        }

        // Required data?
        if (this.isRequired() && (text.trim().length() == 0)) {
            // The order matters: setError before setErrorCode, and the message last, because a
            // zero code clears the message.
            this.setError(true);
            this.setErrorCode(ERR_REQUIRED_FIELD_IS_EMPTY);
            this.setErrorMessage("Required Field");
            // The value is written back even on error so the trimmed-to-empty or null text is
            // normalized.
            this.setValue(text);    // Set the display text
            return;
        }
        // Minimum length required?
        if (text.length() < this.getMinimumLength()) {
            // The code of 0 is set before the flag, since setErrorCode clears the flag and the
            // message for a zero code.
            this.setErrorCode(ERR_OK);
            this.setError(true);
            this.setErrorMessage("Minimum Length is "
                                 + this.getMinimumLength());
            this.setValue(text);    // Set the display text
            return;
        }

        // Type 65536 is free text: once the required and length checks pass it is kept as entered.
        if (this.getDatatype() == CHAR) {
            this.setValue(text);    // Set the display text
            return;
        }

        int decimalPlaces = this.getDecimalPlaces();
        // The trimmed copy holds the formatted result of the branch without fixed decimal places,
        // but only text, never temp, is written back.
        String temp = text;
        temp = temp.trim();

        DecimalFormat df = null;
        try {
            // The cast assumes the locale's NumberFormat is a DecimalFormat; any failure to get
            // one is reported as error 9999.
            df = (DecimalFormat)NumberFormat.getInstance(locale);
        }
        catch (Exception e) {
            this.setError(true);
            this.setErrorCode(ERR_NL_SUPPORT_CALL_FAILED);
            this.setErrorMessage("Call to native language support intrinsic failed");
            this.setValue(text);    // Set the display text
            return;
        }

        // Numeric only?
        if (this.getImpliedDecimal())    // Implied decimals?
        {
            try {
                text = this.formatDecimalNumber(df, text,
                                                this.getDataBufferLength(),
                                                this.getDatatype(),
                                                decimalPlaces);
            }
            catch (Exception e) {
                this.setError(true);
                this.setErrorCode(ERR_IMPn_CAN_ONLY_CONTAIN_NUMBER);
                this.setErrorMessage("This field can only contain a number ("
                                     + decimalPlaces
                                     + " decimal places implied)");
                this.setValue(text);    // Set the display text
                return;
            }
        }
        else if (this.getDatatype() == DIG) {
            try {
                text = this.formatDecimalNumber(df, text,
                                                this.getDataBufferLength(),
                                                this.getDatatype(),
                                                decimalPlaces);
            }
            catch (Exception e) {
                this.setError(true);
                this.setErrorCode(ERR_CAN_ONLY_CONTAIN_DIGITS);
                this.setErrorMessage("This field can only contain digits (0-9)");
                this.setValue(text);    // Set the display text
                return;
            }
        }
        else if (this.getDatatype() == YMD) {
            int len = this.getDataBufferLength();
            String dateString = parseDateString(locale, text, len,
                                                2);
            if (dateString == null) {
                this.setError(true);
                this.setErrorCode(ERR_INVALID_DATE_YMD);
                this.setErrorMessage(
                        "The field must be a valid date, in YMD order");
                this.setValue(text);    // Set the display text
                return;
            }
            else {
                this.setValue(dateString);    // Set the display text
                return;
            }
        }
        else if (this.getDatatype() == DMY) {
            int len = this.getDataBufferLength();
            String dateString = parseDateString(locale, text, len, 1);
            if (dateString == null) {
                this.setError(true);
                this.setErrorCode(ERR_INVALID_DATE_DMY);
                this.setErrorMessage(
                        "The field must be a valid date, in DMY order");
                this.setValue(text);    // Set the display text
                return;
            }
            else {
                this.setValue(dateString);    // Set the display text
                return;
            }
        }
        else if (this.getDatatype() == MDY) {
            int len = this.getDataBufferLength();
            String dateString = parseDateString(locale, text, len,
                                                0);
            if (dateString == null) {
                this.setError(true);
                this.setErrorCode(ERR_INVALID_DATE_MDY);
                this.setErrorMessage(
                        "The field must be a valid date, in MDY order");
                this.setValue(text);    // Set the display text
                return;
            }
            else {
                this.setValue(dateString);    // Set the display text
                return;
            }
        }
        else {
            // Only negative decimal places reach this branch, because a data type of 0 maps to -1.
            if (decimalPlaces < 0) {
                try {
                    temp = this.formatDecimalNumber(df, text,
                                                    this.getDataBufferLength(),
                                                    this.getDatatype(),
                                                    decimalPlaces);
                }
                catch (Exception e) {
                    this.setError(true);
                    this.setErrorCode(ERR_NUM_CAN_ONLY_CONTAIN_NUMBER);
                    this.setErrorMessage(
                            "This field can only contain a number ("
                            + decimalPlaces + " decimal places)");
                    this.setValue(text);    // Set the display text
                    return;
                }
            }
            else if (decimalPlaces > 0) {
                try {
                    text = this.formatDecimalNumber(df, text,
                                                    this.getDataBufferLength(),
                                                    this.getDatatype(),
                                                    decimalPlaces);
                }
                catch (Exception e) {
                    this.setError(true);
                    this.setErrorCode(ERR_NUM_CAN_ONLY_CONTAIN_NUMBER);
                    this.setErrorMessage(
                            "This field can only contain a number ("
                            + decimalPlaces + " decimal places)");
                    this.setValue(text);    // Set the display text
                    return;
                }
            }
        }
        this.setValue(text);    // Set the display text
    }

    /**
     * Check if in "dirty" state
     *
     * @return boolean
     */
    public boolean isDirty()
    {
        return (dirty);
    }

    /**
     * Set the "dirty" state
     *
     * @param flag boolean
     */ 
    public void setDirty(boolean flag)
    {
        dirty = flag;
    }

    /**
     * Set the field text.
     *
     * @param value String
     */
    public void setValue(String value)
    {
        super.setValue(value);
    }

    /**
     * Checks to see if the field has an invalid state
     *
     * @return boolean
     */
    public boolean isError()
    {
        return (this.getError());
    }

    /**
     * Checks if field contents should be masked. Not a
     * secure field by default.
     *
     * @return boolean
     */
    public boolean isSecure()
    {
        return (false);
    }

    /**
     * Checks if field can be automatically advanced. Not
     * enabled by default.
     *
     * @return boolean
     */
    public boolean isAuto()
    {
        return (false);
    }

    /**
     * Checks if field should be converted to uppercase. Not
     * enabled by default.
     *
     * @return boolean
     */
    public boolean isForceUpperCase()
    {
        return (false);
    }

    /**
     * Characters the field accepts, or <code>null</code> if
     * unrestricted. Numeric fields accept digits, separators,
     * signs and an exponent.
     *
     * @return String
     */
    public String getAllowChars()
    {
        String allowed = null;

        if (this.isNumericsOnly()) {
            // Digits, separators, signs and an exponent character; the list checks characters, not
            // locale separators.
            allowed = "01234567890.,+-E";
        }

        return (allowed);
    }

    /**
     * Edit mask of the field; none by default.
     *
     * @return String
     */
    public String getEditMask()
    {
        return (null);
    }

    /**
     * Strip leading zeros and grouping separators
     *
     */
    private static String stripLeadingZeros(String text, char zeroDigit, char decimal,
                                            char comma)
    {
        // Skips zeros and grouping separators at the front; "00,012.5" becomes "12.5".
        int index = 0;
        while (index < text.length()) {
            char c = text.charAt(index);
            if (c == zeroDigit) {
                index++;
            }
            else if (c == comma) {
                index++;
            }
            else {
                break;
            }
        }
        if (index > 0) {
            text = text.substring(index);
        }
        // All-zero input keeps a single zero instead of becoming empty.
        if (text.trim().length() == 0) {
            text = "" + zeroDigit;
        }
        // A value that starts with the decimal separator gets a leading zero; "000.5" becomes
        // "0.5".
        if (text.charAt(0) == decimal) {
            text = zeroDigit + text;
        }
        return text;
    }

    /**
     * Round or Truncate
     *
     */
    private static String roundOrTruncate(String text, boolean isNegative,
                                          char zeroDigit, char decimal,
                                          char comma)
    {
        // Removes the last character, rounding the digit before it when the removed digit is 5 or
        // more; separators are carried through by recursion so they keep their place.
        int len = text.length() - 1;
        if (len < 0) {
            return "";
        }
        
        char c = text.charAt(len);
        // Digit comparison is relative to the locale zero digit, so this works with non-ASCII
        // digit sets.
        char five = (char)(zeroDigit + 5);
        if (c == decimal) {
            if (len == 0) {
                return "" + decimal;
            }
            return roundOrTruncate(text.substring(0, len), isNegative, zeroDigit,
                                   decimal, comma) + decimal;
        }
        else if (c == comma) {
            if (len == 0) {
                return "" + comma;
            }
            return roundOrTruncate(text.substring(0, len), isNegative, zeroDigit,
                                   decimal, comma) + comma;
        }
        else if (c < five) {
            if (len == 0) {
                return "";
            }
            return text.substring(0, len);
        }
        else if ((c == five) && (isNegative == true)) {
            // Truncate the positive, round up the negative
            if (len == 0) {
                return "";
            }
            return text.substring(0, len);
        }
        else {
            // Previous character now becomes last (rounded to next if >5 or
            // 5 and positive)
            --len;
            // Carrying past the first character means the whole value rounds to 1 at this
            // position.
            if (len <= 0) {
                return "1";
            }
            char lc = text.charAt(len);
            char lastChar;
            boolean addDecimal = false;
            boolean addComma = false;
            if (lc == decimal) {
                if (--len <= 0) {
                    return "1" + decimal;
                }
                lc = text.charAt(len);
                addDecimal = true;
            }
            else if (lc == comma) {
                if (--len <= 0) {
                    return "1" + comma;
                }
                lc = text.charAt(len);
                addComma = true;
            }
            // A 9 becomes a zero and the carry continues into the recursive call on the preceding
            // characters.
            if (lc == '9') {
                lastChar = zeroDigit;
            }
            else {
                // Only an ASCII '9' is treated as the carry digit, while the replacement zero uses
                // the locale zero digit.
                lastChar = ++lc;
                // The incremented digit is final, so a zero stands in for it in the recursive call.
                lc = zeroDigit;
            }
            if (addDecimal == true) {
                return roundOrTruncate(text.substring(0, len) + lc, isNegative,
                                       zeroDigit, decimal, comma) + decimal
                        + lastChar;
            }
            else if (addComma == true) {
                return roundOrTruncate(text.substring(0, len) + lc, isNegative,
                                       zeroDigit, decimal, comma) + comma
                        + lastChar;
            }
            else {
                return roundOrTruncate(text.substring(0, len) + lc, isNegative,
                                       zeroDigit, decimal, comma) + lastChar;
            }
        }
    }

    /**
     * Round
     *
     */
    private static String round(String text, int curDecimalPlaces,
                                int decimalPlaces, boolean isNegative,
                                char zeroDigit, char decimal, char comma)
            throws ParseException
    {
        // Text of one character or less rounds to empty.
        if ((text == null) || (text.length() <= 1)) {
            return "";
        }
        // With no fraction digits recorded, only the final character is dropped.
        if (curDecimalPlaces == 0) {
            return text.substring(0, text.length() -1);
        }
        // dif is how many trailing characters must go; "1.2345" with 4 current and 2 wanted places
        // trims 2 to give "1.23".
        int dif = curDecimalPlaces - decimalPlaces;
        if (dif <= 0) {
            return text;
        }
        int targetLength = text.length() - dif;

        // Each roundOrTruncate call shortens the text by one character unless a carry adds a
        // digit.
        while (text.length() > targetLength) {
            text = roundOrTruncate(text, isNegative, zeroDigit, decimal, comma);
        }
        // A carry that shortens the text, such as "9.99" to "1", is padded back with zeros to the
        // target length.
        while (text.length() < targetLength) {
            text += zeroDigit;        // zero-pad
        }
        return text;
    }

    /**
     * Check Commas
     *
     */
    private static boolean checkCommas(String text, char comma,
                                       int groupingSize)
    {
        // Each group after a grouping separator must hold at least groupingSize characters; "1,23"
        // fails with a size of 3, while longer groups pass.
        int start = text.indexOf(comma);
        if (start >= 0) {
            int end = -1;
            if (start + 1 != text.length()) {
                end = text.indexOf(comma, start + 1);
            }
            if (end < 0) {
                int dif = text.length() - (start + 1);
                if (dif < groupingSize) {
                    return false;
                }
            }
            else {
                int dif = end - (start + 1);
                if (dif < groupingSize) {
                    return false;
                }
                // Check next set if more than one comma
                if (end + 1 != text.length()) {
                    // Groups are checked one at a time by recursing on the text after each
                    // separator.
                    return checkCommas(text.substring(end + 1), comma,
                                       groupingSize);
                }
            }
        }
        return true;
    }

    /**
     * Format a decimal number
     *
     */
    private String formatDecimalNumber(DecimalFormat df, String text, int len,
                                       int datatype, int decimalPlaces)
        throws ParseException
    {
        // Blank input passes unchanged, so optional numeric fields may be left empty.
        if ((text == null) || (text.trim().length() == 0)) {
            return text;    // blank is okay
        }
        String originalText = text;
        
        DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
        char comma = symbols.getGroupingSeparator();
        char decimal = symbols.getDecimalSeparator();
        char minusSign = symbols.getMinusSign();
        char zeroDigit = symbols.getZeroDigit();
        int groupingSize = df.getGroupingSize();

        text = text.trim();

        int dif;
        int index;
        boolean isNegative = false;
        // A minus sign is only allowed in front; anywhere else the input is rejected.
        index = text.indexOf(minusSign);
        if (index > 0) {
            throw new ParseException("Invalid number", 0);
        }
        else if (index == 0) {
            isNegative = true;
            if (text.length() > 1) {
                text = text.substring(1);
            }
            else {
                text = "";
            }
        }
        // A plus sign is handled like the minus sign: only leading, and it is dropped.
        index = text.indexOf('+');
        if (index > 0) {
            throw new ParseException("Invalid number", 0);
        }
        else if (index == 0) {
            if (text.length() > 1) {
                text = text.substring(1);
            }
            else {
                text = "";
            }
        }

        String prefix;
        
        // Check commas
        if (datatype > 65535) {
            if (isNegative == true) {
                throw new ParseException("Number must be positive", 0);
            }
            // A space, comma or separator at index 0 is not rejected here, since only positions
            // above zero are tested.
            if ((text.indexOf(comma) > 0) || (text.indexOf(decimal) > 0)
                || (text.indexOf(32) > 0)) {
                throw new ParseException(
                        "Number must only contain digits", 0);
            }
            
        } else if (datatype < 0) {
            index = text.indexOf(decimal);
            if (index == 0) {
                text = text.substring(1);
                // A leading separator is only accepted if the rest holds no further separator or
                // grouping character.
                if ((text.indexOf(comma) < 0) && (text.indexOf(decimal) < 0)
                    && (text.indexOf(32) <= 0)) {
                        index = -1;
                    }
                    else {
                        throw new ParseException("Invalid Number", 0);
                    }
                }
                else if(index == text.length() - 1) {
                text = text.substring(0, index);
                index = -1;
            }
            if (index > 0)
            {
                // Counts digits after the separator; "1.25" gives 2.
                int currentDecimalPlaces = text.length() - index -1;
                if (currentDecimalPlaces > decimalPlaces)
                {
                    this.setError(true);
                    this.setErrorCode(ERR_OVER_MAX_DECIMAL_PLACES);
                    this.setErrorMessage("Maximum Decimal Places "
                            + decimalPlaces);
                    // Too many fraction digits is reported on the field directly and the original
                    // text is returned instead of throwing, so the caller's catch block does not
                    // overwrite code 206.
                    return (originalText);
                }

                // Add trailing 0s as needed (but omit the decimal)
                while (currentDecimalPlaces < decimalPlaces) {
                    text += zeroDigit;
                    currentDecimalPlaces++;
                }

                // Drops the separator so the digits carry the scale implicitly; "12.5" with 3
                // places becomes "12.50" and then "12500".
                text = text.substring(0, index) + text.substring(index + 1); //remove the decimal
            }

            // Verify correct length
            if (text.length() < decimalPlaces) {
                throw new ParseException("Invalid Number", 0);
            }
            // Digits before the implied scale form the integer part; "12500" with 3 places gives
            // prefix "12" and suffix "500".
            dif = text.length() - decimalPlaces;
            if (dif == 0) {
                prefix = "";
            }
            else {
                prefix = text.substring(0, dif); // not including the decimal
                prefix = stripLeadingZeros(prefix, zeroDigit, decimal, comma);
                // An all-zero prefix is dropped entirely, so "0500" with 3 places yields "500"
                // rather than "0500".
                if ((prefix != null) && (prefix.length() == 1)
                        && (prefix.charAt(0) == zeroDigit)) {
                    prefix = "";
                }
                else // commas
                {
                    if (checkCommas(prefix, comma, groupingSize) == false) {
                        throw new ParseException("Invalid Number", 0);
                    }
                }
            }
            String suffix = text.substring(dif);
            if ((suffix.indexOf(comma) < 0) && (suffix.indexOf(decimal) < 0)
                && (suffix.indexOf(32) <= 0)) {
                    text = prefix + suffix;
                }
                else {
                    throw new ParseException("Invalid Number", 0);
                }
        }
        else if (datatype > 0) { // Explicit decimal

            // Leading zeros and grouping characters are removed first, so the decimal index found
            // below refers to the stripped text.
            text = stripLeadingZeros(text, zeroDigit, decimal, comma);
            if (decimalPlaces < 0) // No fixed decimal places
            {
                index = text.indexOf(decimal);
                if (index >= 0) {
                    if ((index > 0)
                        && !checkCommas(text.substring(0, index), comma,
                                        groupingSize)) {
                        throw new ParseException("Invalid Number", 0);
                    }
                    int currentDecimalPlaces = text.length() - index - 1;
                    if (currentDecimalPlaces > 0) {
                        // Partial decimal?
                        String fraction = text.substring(index + 1);
                        if ((fraction.indexOf(comma) < 0)
                            && (fraction.indexOf(decimal) < 0)
                            && (fraction.indexOf(32) <= 0)) {
                                // A free-form fraction is limited to 9 digits by rounding the
                                // excess; "1.1234567896" becomes "1.123456790".
                                if (currentDecimalPlaces > 9) {
                                    text = round(text, currentDecimalPlaces, 9,
                                                 isNegative, zeroDigit, decimal,
                                                 comma);
                                }
                            }
                            else {
                                throw new ParseException("Invalid Number", 0);
                            }
                    }
                    // The minus sign is counted against the buffer length even though it is only
                    // prefixed at the end.
                    int addition = isNegative ? 1 : 0;
                    if (text.length() + addition > len) {
                        // Round to fit, or error
                        if (len < index) {
                            throw new ParseException("Number too large", 0);
                        }
                        else {
                            // Rounds away fraction characters until the text plus sign fits in
                            // len.
                            text = round(text, text.length() + addition - index,
                                         len - index, isNegative, zeroDigit, decimal,
                                         comma);
                        }
                    }
                }
                else {
                    if (!checkCommas(text, comma, groupingSize)) {
                        throw new ParseException("Invalid Number", 0);
                    }
                }
            }
            else { // Explicit decimal (with requested decimal places)
                index = text.indexOf(decimal);
                if (index >= 0) {
                    if ((index > 0)
                        && !checkCommas(text.substring(0, index), comma,
                                        groupingSize)) {
                        throw new ParseException("Invalid Number", 0);
                    }
                    int currentDecimalPlaces = text.length() - index - 1;
                    if (currentDecimalPlaces > 0) {
                        // Partial decimal?
                        String fraction = text.substring(index + 1);
                        if ((fraction.indexOf(comma) < 0)
                            && (fraction.indexOf(decimal) < 0)
                            && (fraction.indexOf(32) <= 0)) {
                            }
                            else {
                                throw new ParseException("Invalid Number", 0);
                            }
                    }
                    if (currentDecimalPlaces > decimalPlaces) {
                        this.setError(true);
                        this.setErrorCode(ERR_OVER_MAX_DECIMAL_PLACES);
                        this.setErrorMessage("Maximum Decimal Places "
                                + decimalPlaces);
                        return (originalText);
                    }
                }
                else {
                    if (!checkCommas(text, comma, groupingSize)) {
                        throw new ParseException("Invalid Number", 0);
                    }
                    // A number typed without a separator gets one plus zero padding; "12" with 2
                    // places becomes "12.00".
                    index = text.length(); // no decimal point yet
                    text += decimal;
                    for (int i = 0; i < decimalPlaces; i++) {
                        text += zeroDigit;
                    }
                }
                int addition = isNegative ? 1 : 0;
                // Same fit check as the free-form branch: the sign counts toward len and rounding
                // trims only fraction digits.
                if (text.length() + addition > len) {
                    // It will be rounded if it must be
                    if (len < index) {
                        throw new ParseException("Number too large", 0);
                    }
                    else {
                        text = round(text, text.length() + addition - index,
                                     len - index, isNegative, zeroDigit, decimal,
                                     comma);
                    }
                }

            }
        }

        // Restore negative sign
        if (isNegative == true) {
            text = minusSign + text;
        }

        // After the sign is restored the text must fit the buffer exactly, otherwise it is padded
        // according to alignment.
        if (text.length() > len) {
            throw new ParseException("Number too large", 0);
        }
        else if (text.length() < len) {
            // Padding is added in blocks of 40 spaces and then cut back to len.
            String SPACES_40 = "                                        ";
            // Alignment 2 pads on the left (right-justified), 0 pads on the right, anything else
            // centers.
            if (this.getAlignment() == 2) {
                while (text.length() < len) {
                    text = SPACES_40 + text;
                }
                if (text.length() > len) {
                    text = text.substring(text.length() - len);
                }
            } else if (this.getAlignment() == 0) {
                while (text.length() < len) {
                    text += SPACES_40;
                }
                if (text.length() > len) {
                    text = text.substring(0, len);
                }
            } else {
                // Center
                while (text.length() < len) {
                    text = SPACES_40 + text + SPACES_40;
                }
                if (text.length() > len) {
                    try {
                        // Takes the middle len characters of the doubly padded text; for odd
                        // leftovers the extra space falls on the right.
                        text = text.substring((text.length() / 2) - (len / 2));
                    } catch (Exception e) {}
                    if (len < text.length()) {
                        text = text.substring(0, len);
                    }
                }
            }
        }

        return text;
    }

    /**
     * Date patterns accepted for YMD, MDY and DMY fields
     *
     */
    private static final String[] YMDPattern = {
        "yyyy, MMMM d", "yyyy MMM d", "yy/M/d", "yyyy/M/d",
        "yy-M-d", "yyyy-M-d", "yy M d", "yyyy M d",
        "yyMMdd", "yyyyMMdd"};
    private static final String[] MDYPattern = {
        "MMMM d, yyyy", "MMM d, yyyy", "M/d/yy", "M/d/yyyy",
        "M-d-yy", "M-d-yyyy", "M d yy", "M d yyyy",
        "MMddyy", "MMddyyyy"};
    private static final String[] DMYPattern = {
        "d MMMM yyyy", "d MMM yyyy", "d/M/yy", "d/M/yyyy",
        "d-M-yy", "d-M-yyyy", "d M yy", "d M yyyy",
        "ddMMyy", "ddMMyyyy"};

    /**
     * Parse date string; type 0 is MDY, 1 is DMY, 2 is YMD
     *
     */
    private static Date parseDate(Locale locale, String date, int type)
    {
        // A single formatter is reused, with each pattern applied in turn; the first one that
        // parses wins, so pattern order decides ambiguous input.
        SimpleDateFormat df = null;
        if (date == null) {
            return null;
        }
        // A null locale falls back to US, which determines month name parsing.
        if (locale == null) {
            locale = Locale.US;
        }
        if (type == 0) {
            for (int i = 0; i < MDYPattern.length; i++) {
                try {
                    if (df == null) {
                        df = new SimpleDateFormat(MDYPattern[i], locale);
                        df.setLenient(false);
                    } else {
                        df.applyPattern(MDYPattern[i]);
                    }
                    return df.parse(date);
                } catch (Exception e) {}
            }
            return null;
        } else if (type == 1) {
            for (int i = 0; i < DMYPattern.length; i++) {
                try {
                    if (df == null) {
                        df = new SimpleDateFormat(DMYPattern[i], locale);
                        df.setLenient(false);
                    } else {
                        df.applyPattern(DMYPattern[i]);
                    }
                    return df.parse(date);
                } catch (Exception e) {}
            }
            return null;
        } else if (type == 2) {
            for (int i = 0; i < YMDPattern.length; i++) {
                try {
                    if (df == null) {
                        df = new SimpleDateFormat(YMDPattern[i], locale);
                        df.setLenient(false);
                    } else {
                        df.applyPattern(YMDPattern[i]);
                    }
                    return df.parse(date);
                } catch (Exception e) {}
            }
            return null;
        }
        return null;
    }

    /**
     * Parse date string and reformat
     *
     */
    private static String parseDateString(Locale locale, String text, int len,
                                          int type)
    {
        Date d = parseDate(locale, text, type);
        if (d == null) {
            return null;
        } else {
            // The calendar uses the default time zone, which matches the one SimpleDateFormat used
            // to parse.
            Calendar cal = Calendar.getInstance();
            cal.clear();
            cal.setTime(d);
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DATE);
            int year = cal.get(Calendar.YEAR);

            char c1 = (char)(month / 10 + '0');
            char c2 = (char)(month % 10 + '0');
            String mo = "" + c1 + c2;

            char c3 = (char)(day / 10 + '0');
            char c4 = (char)(day % 10 + '0');
            String da = "" + c3 + c4;

            int y = year;
            // Years below 100 are taken as 1900 plus the value.
            if (y < 100) {
                y += 1900;
            }
            char c8 = (char)(y % 10 + '0');
            y /= 10;
            char c7 = (char)(y % 10 + '0');
            y /= 10;
            char c6 = (char)(y % 10 + '0');
            y /= 10;
            char c5 = (char)(y % 10 + '0');

            String yr;
            // Buffers shorter than 10 keep a two-digit year; 10 or more keep all four digits.
            if (len < 10) {
                yr = "" + c7 + c8;
            }
            else {
                yr = "" + c5 + c6 + c7 + c8;
            }
            // Buffers of 8 or more get slash separators; for example MDY with len 10 gives
            // "03/07/2024", and with len 6 gives "030724".
            if (len >= 8) {
                if (type == 0) {
                    return (mo + "/" + da + "/" + yr);
                } else if (type == 1) {
                    return (da + "/" + mo + "/" + yr);
                } else if (type == 2) {
                    return (yr + "/" + mo + "/" + da);
                }
            } else {
                if (type == 0) {
                    return (mo + da + yr);
                } else if (type == 1) {
                    return (da + mo + yr);
                } else if (type == 2) {
                    return (yr + mo + da);
                }
            }
        }
        // Reached only for a type other than 0, 1 or 2 after a successful parse, which parseDate
        // never produces.
        return "";
    }

    /**
     * Returns name of field as specified in form definition.
     *
     * @return String
     */
    public abstract String getName();

    /**
     * Returns the order the fields are specified in the
     * input form being processed.
     *
     * @return int
     */
    public abstract int getFieldOrder();

    /**
     * Returns the order the fields are found on the
     * current screen.
     *
     * @return int
     */
    public abstract int getScreenOrder();

    /**
     * Returns the offset into the data buffer where this
     * field begins.
     *
     * @return int
     */
    public abstract int getDataBufferPosition();

    /**
     * Returns the length of data in the data
     * buffer for this field.
     *
     * @return int
     */
    public abstract int getDataBufferLength();
}
