/*
 * Records one property change: who made it and their groups, the property name, the old and new
 * values, and when it happened. All of these are fixed at construction; only generatedID stays
 * writable, and it starts at 0.
 */
package com.welbenex.persistence.dto;

import java.util.Date;

public class PropertyChangeLogDTO {
    public long generatedID;

    public final String userName;
    public final String userGroups;
    public final String propertyName;
    public final String oldValue;
    public final String newValue;
    public final Date updateTimestamp;

    public PropertyChangeLogDTO(String userName, String userGroups,
                                String propertyName, String oldValue,
                                String newValue, Date updateTimestamp) {
        this.userName = userName;
        this.userGroups = userGroups;
        this.propertyName = propertyName;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.updateTimestamp = updateTimestamp;
    }
}
