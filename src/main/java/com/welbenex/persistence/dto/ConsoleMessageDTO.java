/*
 * Carries one console message with its node ID and timestamp; the text and time are fixed at
 * construction and read through getters, while generatedID stays public and writable and has no
 * getter.
 */
package com.welbenex.persistence.dto;

import java.util.Date;

public class ConsoleMessageDTO {
    public long generatedID;

    public final String message;
    public final String nodeId;
    public final Date date;

    public ConsoleMessageDTO(long generatedID, String messageContent, String nodeId, Date messagerTimeStamp) {
        this.generatedID = generatedID;
        this.message = messageContent;
        this.nodeId = nodeId;
        this.date = messagerTimeStamp;
    }

    // Getters
    public String getMessage() {
        return message;
    }

    public String getNodeId() {
        return nodeId;
    }

    public Date getDate() {
        return date;
    }
}
