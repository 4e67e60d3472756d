package com.welbenex.ecs.api;

/**
 * A called program that is told when a COBOL CANCEL releases it.
 */
public interface ICancelTarget {
    /**
     * No arguments and no result, so all cleanup must happen inside this call.
     */
    void cancel();
}
