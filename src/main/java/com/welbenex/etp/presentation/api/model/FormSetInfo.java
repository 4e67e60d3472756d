package com.welbenex.etp.presentation.api.model;

/**
 * FormSetInfo extends PropertyDocument to add specific method calls
 * related to FormSetInfo objects.
 */
public interface FormSetInfo extends PropertyDocument
{
    /**
     * Creates a form within this set by name.
     */
    FormInfo createFormInfo(String formBundleName);
    FormInfo getFormInfo(String formBundleName);
    FormInfo getFormInfo(int formIndex);
    /**
     * All forms of the set, in the order index lookups use.
     */
    FormInfo[] getFormInfoObjects();

    Object getControllerSpecificObject();
    void setControllerSpecificObject(Object obj);
}
