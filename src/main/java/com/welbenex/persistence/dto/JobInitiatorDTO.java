package com.welbenex.persistence.dto;

import java.util.Date;

/**
 * Only generatedID and nodeID can change after construction.
 */
public class JobInitiatorDTO {
    public long generatedID;
    public final int initiatorId;  // Initiator ID number
    public final String initiatorClassName; // Job class assigned to the initiator
    public final Date initStartAt; // When the initiator started
    public final Date initStopAt; // When the initiator stopped
    public final String state;                // State of initiator
    /**
     * Boxed, so null means no job is currently assigned.
     */
    public final Integer currentJobId;   // Job ID currently assigned to the initiator

    public String nodeID;

    /**
     * Unlike most DTOs here, generatedID is taken as a constructor argument.
     */
    public JobInitiatorDTO(int initiatorId, String initiatorClassName, Date initStartAt, Date initStopAt, String state, Integer currentJobId, long generatedID) {
        this.initiatorId = initiatorId;
        this.initiatorClassName = initiatorClassName;
        this.initStartAt = initStartAt;
        this.initStopAt = initStopAt;
        this.state = state;
        this.currentJobId = currentJobId;
        this.generatedID = generatedID;  // Unique ID for persistence layer
    }
}
