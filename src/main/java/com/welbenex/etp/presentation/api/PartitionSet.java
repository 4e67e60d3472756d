package com.welbenex.etp.presentation.api;

/**
 * A PartitionSet identifies the overall partitions that are to be
 * presented to the user.
 * The intent here is to build a set of presentation partitions
 * at run-time.
 */
public interface PartitionSet
{
    /**
     * The returned object is passed unchanged to outputPartitionSet by BasicFormPresenter.
     */
    public abstract Object getDisplayObject();
}
