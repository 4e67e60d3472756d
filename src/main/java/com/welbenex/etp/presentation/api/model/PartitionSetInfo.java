package com.welbenex.etp.presentation.api.model;

/**
 * PartitionSetInfo extends PropertyDocument to add specific method calls
 * related to PartitionSetInfo objects.
 */
public interface PartitionSetInfo extends PropertyDocument
{
    /**
     * Slot where a controller keeps its own object for this partition set.
     */
    Object getControllerSpecificObject();
    void setControllerSpecificObject(Object obj);
}
