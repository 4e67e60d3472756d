/*
 * Carries one initiator's saved state between the Initiator runtime object and the database.
 */
package com.welbenex.persistence.dto;

import java.util.Date;

public class JobInitiatorDTO {
    /**
     * This field is not set by the constructor and stays 0 until assigned, and storeJobInitiator
     * treats 0 as "insert" and any other value as "update". currentJobId is boxed and may be null.
     */
    public long generatedID;  
    public final int initiatorId;
    public final String initiatorClassName;
    public final Date initStartAt;
    public final Date initStopAt;
    public final String state;
    public final Integer currentJobId;
    
    public JobInitiatorDTO(int initiatorId,
                           String initiatorClassName,
                           Date initStartAt,
                           Date initStopAt,
                           String state, Integer currentJobId) {
        this.initiatorId = initiatorId;
        this.initiatorClassName = initiatorClassName;
        this.initStartAt = initStartAt;
        this.initStopAt = initStopAt;
        this.state = state;
        this.currentJobId = currentJobId;
    }
}
