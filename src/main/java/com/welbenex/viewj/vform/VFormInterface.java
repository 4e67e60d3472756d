/*
 * Declares what a form must provide: field counts and lookup, and values read or written both by
 * buffer index and by field number. It also covers error count and error setting, repeat and
 * freeze codes, settings for the next form, a status string, processing spec code bytes and three
 * code offsets.
 */
package com.welbenex.viewj.vform;

public interface VFormInterface {
    public boolean isMultiUsage();
    /**
     *  The form name
     * @return
     */
    public String getFormName();
    public int getNumberOfLines();
    public int getMaxFieldNumber();
    public int getNumberOfFields();
    public VFieldInterface getField(int num);
    public int getBufferLength();

    /**
     * Buffer items are addressed by index, while getFieldValue and setFieldValue take a field
     * number. Of these, only setDataBufferItem reports success, through its boolean.
     */
    public String getDataBufferItem(int index);
    public boolean setDataBufferItem(int index, String value);
    public String getFieldValue(int fieldNum);
    public void setFieldValue(int fieldNum, String value);

    public String getDefaultValue(VFieldInterface field);
    public void setDefaultValue(VFieldInterface field, String val);

    public int getErrorCount();
    public void setError(int code, String msg);
    public void setCurrentErrorCode(int code);

    public int getRepeatCode();
    public void setRepeatCode(int repeatCode);

    public int getFreezeCode();
    public void setFreezeCode(int freezeCode);

    public void setNextAppend(boolean val);
    public void setNextFreeze(boolean val);
    public void setNextFormName(String val);

    // get/set the form status
    public void setStatus(String val);
    public String getStatus();

    public String getStatusMessage(int statusCode);

    public byte[] getProcessingSpecCodeBytes();
    
    public int getInitCodeOffset();
    public int getFieldCodeOffset();
    public int getFinishCodeOffset();
}
