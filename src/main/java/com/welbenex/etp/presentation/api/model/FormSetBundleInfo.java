package com.welbenex.etp.presentation.api.model;

/**
 * FormSetBundleInfo extends PropertyDocument to add specific method calls
 * related to FormSetBundleInfo objects.
 */
public interface FormSetBundleInfo extends PropertyDocument
{
    /**
     * Creates a form set by name within this bundle.
     */
    FormSetInfo createFormSetInfo(String formSetName);
    FormSetInfo getFormSetInfo(String formSetName);
    FormSetInfo getFormSetInfo(int formSetIndex);
    /**
     * All form sets of the bundle, in the order index lookups use.
     */
    FormSetInfo[] getFormSetInfoObjects();

    Object getControllerSpecificObject();
    void setControllerSpecificObject(Object obj);
}
