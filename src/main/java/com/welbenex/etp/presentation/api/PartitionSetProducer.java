package com.welbenex.etp.presentation.api;

import com.welbenex.etp.presentation.api.model.PartitionSetInfo;
import com.welbenex.etp.presentation.api.model.PartitionSetInfoProducer;

/**
 * A PartitionSetProducer creates PartitionSet objects to run to the
 * user when the user specifies a different partition set (and assumming
 * we are in such a mode of operation).
 */
public interface PartitionSetProducer
{
    /**
     * Source of the PartitionSetInfo models that partition sets are built from.
     */
    public abstract PartitionSetInfoProducer getPartitionSetInfoProducer();
    public abstract PartitionSet createPartitionSet(PartitionSetInfo partitionSetInfo);
    /**
     * BasicFormPresenter tries this first and falls back to createPartitionSet on null.
     */
    public abstract PartitionSet getPartitionSet(PartitionSetInfo partitionSetInfo);
}
