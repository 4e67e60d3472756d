/*
 * Describes one queue card for a job step: its type, class, disposition, destination, priority,
 * and whether it is a default or inherited card. These values are fixed at construction, while
 * generatedID, jobOutputGeneratedID and jobId stay public, non-final and 0 until assigned.
 */
package com.welbenex.persistence.dto;

public class QueueCardDTO {
    public long generatedID;
    public long jobOutputGeneratedID;

    public int jobId; // Job id the card is assigned to

    public final String type;
    public final String msgClass;
    public final String disposition;
    public final String destination;
    public final String jnm;
    public final String fno;
    public final String lst;
    public final int priority;
    public final String stepName;
    public final boolean isDefaultCard;
    public final boolean isInheritedCard;

    /**
     * stepName comes first here although its field is declared later; the other arguments follow
     * field order.
     */
    public QueueCardDTO(String stepName, String type, String msgClass, String disposition, String destination, String jnm, String fno, String lst, int priority, boolean isDefaultCard, boolean isInheritedCard) {
        this.type = type;
        this.msgClass = msgClass;
        this.disposition = disposition;
        this.destination = destination;
        this.jnm = jnm;
        this.fno = fno;
        this.lst = lst;
        this.priority = priority;
        this.stepName = stepName;
        this.isDefaultCard = isDefaultCard;
        this.isInheritedCard = isInheritedCard;
    }

    public long getJobOutputGeneratedID() {
        return jobOutputGeneratedID;
    }

}
