package com.welbenex.etp.presentation.api.model;

/**
 * A PartitionSetInfoProducer creates PartitionSetInfo objects to run to the
 * user when the user specifies a different partition set (and assumming
 * we are in such a mode of operation).
 */
public interface PartitionSetInfoProducer
{
    /**
     * create builds a new partition set model by name; get looks up an existing one.
     */
    public abstract PartitionSetInfo createPartitionSetInfo(String partitionSetName);
    public abstract PartitionSetInfo getPartitionSetInfo(String partitionSetName);
}
