package com.welbenex.etp.presentation.api.model;

/**
 * FormInfo extends PropertyDocument to add specific method calls
 * related to FormInfo objects.
 */
public interface FormInfo extends PropertyDocument
{
    /**
     * Slot where a controller keeps its own per-form object alongside the property tree.
     */
    Object getControllerSpecificObject();
    void setControllerSpecificObject(Object obj);

    /**
     * Brings a node into this form's tree as a copy, in the manner of a DOM import.
     */
    PropertyNode copyNode(PropertyNode node);
}
