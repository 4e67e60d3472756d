/*
 * Holds one job initiator record's values as public fields, all assigned once by the constructor,
 * with every field except generatedID final.
 */
package com.welbenex.persistence.dto;

import java.util.Date;

public class JobInitiatorDTO {


    public final int initiatorId;
    public final String initiatorClassName;
    public final Date initStartAt;
    public final Date initStopAt;
    public final String state;
    /**
     * Boxed Integer, so unlike initiatorId this field can hold null.
     */
    public final Integer currentJobId;
    /**
     * The only non-final field, so it can be reassigned after construction.
     */
    public long generatedID;

    public JobInitiatorDTO(int initiatorId, String initiatorClassName,
                           Date initStartAt, Date initStopAt, String state,
                           Integer currentJobId, long generatedID) {
        this.initiatorId = initiatorId;
        this.initiatorClassName = initiatorClassName;
        this.initStartAt = initStartAt;
        this.initStopAt = initStopAt;
        this.state = state;
        this.currentJobId = currentJobId;
        this.generatedID = generatedID;
    }
}
