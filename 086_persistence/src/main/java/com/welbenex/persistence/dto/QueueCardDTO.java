/*
 * Holds one queue card saved for a job step; on restore it is turned into a QueueCard and attached
 * to the step of the same name.
 */
package com.welbenex.persistence.dto;

public class QueueCardDTO {
    /**
     * The constructor sets none of these three ids, so they stay 0 until assigned.
     */
    public long generatedID;
    public long jobOutputGeneratedID;
    public int jobId;
    public final String type;
    public final String msgClass;
    public final String disposition;
    public final String destination;
    public final String jnm;
    public final String fno;
    public final String lst;
    public final int priority;
    /**
     * restoreJobOutputs compares this name case-insensitively with the step assign's name.
     */
    public final String stepName;
    
    public QueueCardDTO(String stepName, String type, String msgClass, String disposition, String destination, String jnm, String fno, String lst, int priority) {
        this.type = type;
        this.msgClass = msgClass;
        this.disposition = disposition;
        this.destination = destination;
        this.jnm = jnm;
        this.fno = fno;
        this.lst = lst;
        this.priority = priority;
        this.stepName = stepName;
    }
    
    /**
     * Used as the grouping key in restoreJobOutputs, so cards whose owner id was never set all
     * fall under job output 0.
     */
    public long getJobOutputGeneratedID() {
        return jobOutputGeneratedID;
    }
}
