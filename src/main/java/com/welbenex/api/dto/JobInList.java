/*
 * Flat JSON bean for one row of the job list. Every field is a reference type, so absent values
 * stay null instead of turning into zero or false. The status name and the numeric statuscode with
 * its statusmessage are carried separately, and no setter ties them together.
 */
package com.welbenex.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * One job of the job list. The status names are those of JobInput.getStatus().
 */
public class JobInList {
    /**
     * Jackson writes and reads the constant name, so renaming a constant changes the API. Under
     * Jackson's default settings, a JSON status that is not listed here fails to deserialize.
     */
    public enum StatusEnum {
        QUEUED,
        HELD,
        RUNNING,
        SUSPENDED,
        LEAVE,
        CANCELED,
        ABORTED,
        TERMINATED
    }

    @JsonProperty("id")
    private Integer id;

    @JsonProperty("name")
    private String name;

    /**
     * class is a Java keyword, hence the field propertyClass behind the JSON key class.
     */
    @JsonProperty("class")
    private String propertyClass;

    /**
     * The initiator is kept as a String here, while Initiator.id is an Integer.
     */
    @JsonProperty("initiator")
    private String initiator;

    @JsonProperty("status")
    private StatusEnum status;

    @JsonProperty("statuscode")
    private Integer statuscode;

    @JsonProperty("statusmessage")
    private String statusmessage;

    @JsonProperty("user")
    private String user;

    /**
     * added, started and finished are Dates, written in whatever form the ObjectMapper is set to.
     * Those never set stay null.
     */
    @JsonProperty("added")
    private Date added;

    @JsonProperty("started")
    private Date started;

    @JsonProperty("finished")
    private Date finished;

    /**
     * The duration is already text, and this bean does no arithmetic with added, started or
     * finished.
     */
    @JsonProperty("duration")
    private String duration;

    @JsonProperty("queue")
    private String queue;

    @JsonProperty("disposition")
    private String disposition;

    /**
     * An Integer, so a missing priority stays null instead of reading as 0.
     */
    @JsonProperty("priority")
    private Integer priority;

    /**
     * The accessors only read and write the fields; none of them validates or converts a value.
     */
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPropertyClass() {
        return propertyClass;
    }

    public void setPropertyClass(String propertyClass) {
        this.propertyClass = propertyClass;
    }

    public String getInitiator() {
        return initiator;
    }

    public void setInitiator(String initiator) {
        this.initiator = initiator;
    }

    public StatusEnum getStatus() {
        return status;
    }

    public void setStatus(StatusEnum status) {
        this.status = status;
    }

    public Integer getStatuscode() {
        return statuscode;
    }

    public void setStatuscode(Integer statuscode) {
        this.statuscode = statuscode;
    }

    public String getStatusmessage() {
        return statusmessage;
    }

    public void setStatusmessage(String statusmessage) {
        this.statusmessage = statusmessage;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public Date getAdded() {
        return added;
    }

    public void setAdded(Date added) {
        this.added = added;
    }

    public Date getStarted() {
        return started;
    }

    public void setStarted(Date started) {
        this.started = started;
    }

    public Date getFinished() {
        return finished;
    }

    public void setFinished(Date finished) {
        this.finished = finished;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getQueue() {
        return queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    public String getDisposition() {
        return disposition;
    }

    public void setDisposition(String disposition) {
        this.disposition = disposition;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }
}
