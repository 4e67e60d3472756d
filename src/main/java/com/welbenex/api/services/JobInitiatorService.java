package com.welbenex.api.services;

import com.welbenex.api.dto.Initiator;
import com.welbenex.persistence.dto.JobInitiatorDTO;

import java.util.List;

/**
 * Initiators: list them, start or stop one by id, start or stop initiators of a class, and find
 * the pending initiator of a class on a node.
 */
public interface JobInitiatorService {

    List<Initiator> getAllInitiators();

    /**
     * @param action START or STOP (any case)
     * @return false for an unknown initiator or action
     */
    boolean startAndStopInitiator(int initiatorId, String action);

    /**
     * Takes class names in plural and a count of initiators, while stopInitiator takes one class
     * and one initiator id.
     */
    void startInitiator(String classNames, String nodeId, int numberOfInits, String startat, String stopat);

    void stopInitiator(String classname, int initId, String nodeID);

    /**
     * Looks up the pending initiator by class name and node id.
     */
    JobInitiatorDTO getPendingInitiator(String className, String nodeId);
}
