package com.welbenex.api.impl;

import com.welbenex.api.services.NodeService;
import com.welbenex.ebp.EBP;
import com.welbenex.ebp.Initiator;
import com.welbenex.ebp.InitiatorNodeHealth;

/**
 * Node operations; shutdown goes through this node's health initiator, which marks the node
 * inactive in eBPPlex and sends the shutdown command to the local server.
 */
public class NodeServiceImpl implements NodeService {

    @Override
    public void shutdown() {
        // Only the first InitiatorNodeHealth found is stopped; with none present, shutdown does
        // nothing.
        for (Initiator initiator : EBP.getAllInitiators()) {
            if (initiator instanceof InitiatorNodeHealth) {
                ((InitiatorNodeHealth) initiator).stopNode();
                return;
            }
        }
    }
}
