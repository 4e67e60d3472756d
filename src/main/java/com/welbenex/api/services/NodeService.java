package com.welbenex.api.services;

/**
 * Operations on this eBPPlex node.
 */
public interface NodeService {

    /**
     * Stops this node.
     */
    void shutdown();
}
