/*
 * Holds one unique-ID entry: its user, state, ID, current job ID, availability and update time.
 * Only generatedID can change after construction.
 */
package com.welbenex.persistence.dto;

import java.util.Date;

public class JobUniqueIdDTO {
    public long generatedID;

    public final String usedBy;
    public final String state;
    public final Integer uniqueId;
    public final long currentjobid;
    /**
     * A boxed Boolean, so it may be null as well as true or false.
     */
    public final Boolean isAvailable;
    public final Date updateat;


    public JobUniqueIdDTO(String usedBy, String state, Integer uniqueId,
                           long currentjobid, Boolean isAvailable,
                           Date updateat) {
        this.usedBy = usedBy;
        this.state = state;
        this.uniqueId = uniqueId;
        this.currentjobid = currentjobid;
        this.isAvailable = isAvailable;
        this.updateat = updateat;
    }


}
