/*
 * Mutable bean for one dataset's stored attributes: it has only the default constructor, every
 * attribute is private with a plain getter and setter, and each starts as null. Every value is
 * held as a String, including ones that read as numbers, such as record length, key length, key
 * offset and the GDG limit. No parsing or checks happen here, so conversion and validation are
 * left to whoever writes or reads the values.
 */
package com.welbenex.persistence.dto;

public class DCBDBPersistenceDTO {
    /**
     * Public and also reachable through getGeneratedID and setGeneratedID, so it can be changed
     * either way; it starts at 0.
     */
    public long generatedID;

    private String dsName;
    private String recordLength;
    private String dsOrg;
    private String orientation;
    private String prototype;
    private String recordFormat;
    private String charset;
    /**
     * Kept as text here, whereas GDGPropsDTO keeps its gdgLimit as an Integer defaulting to 255,
     * so moving a value between the two needs a conversion.
     */
    private String gdgLimit;
    private String keylen;
    private String keyoff;
    /**
     * Each of the four alternate-key fields is a single String; this class does not split or check
     * them, so any list format is set by the code that fills them.
     */
    private String altkeyoffs;
    private String altkeylens;
    private String altkeydups;
    private String altkeygroups;
    private String updateUser;
    /**
     * A String rather than a Date, so no time parsing or formatting happens in this class.
     */
    private String updateTime;

    // Getters and Setters for all fields:

    public long getGeneratedID() {
        return generatedID;
    }

    public void setGeneratedID(long generatedID) {
        this.generatedID = generatedID;
    }

    public String getDsName() {
        return dsName;
    }

    public void setDsName(String dsName) {
        this.dsName = dsName;
    }

    public String getRecordLength() {
        return recordLength;
    }

    public void setRecordLength(String recordLength) {
        this.recordLength = recordLength;
    }

    public String getDsOrg() {
        return dsOrg;
    }

    public void setDsOrg(String dsOrg) {
        this.dsOrg = dsOrg;
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public String getPrototype() {
        return prototype;
    }

    public void setPrototype(String prototype) {
        this.prototype = prototype;
    }

    public String getRecordFormat() {
        return recordFormat;
    }

    public void setRecordFormat(String recordFormat) {
        this.recordFormat = recordFormat;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getGdgLimit() {
        return gdgLimit;
    }

    public void setGdgLimit(String gdgLimit) {
        this.gdgLimit = gdgLimit;
    }

    public String getKeylen() {
        return keylen;
    }

    public void setKeylen(String keylen) {
        this.keylen = keylen;
    }

    public String getKeyoff() {
        return keyoff;
    }

    public void setKeyoff(String keyoff) {
        this.keyoff = keyoff;
    }

    public String getAltkeyoffs() {
        return altkeyoffs;
    }

    public void setAltkeyoffs(String altkeyoffs) {
        this.altkeyoffs = altkeyoffs;
    }

    public String getAltkeylens() {
        return altkeylens;
    }

    public void setAltkeylens(String altkeylens) {
        this.altkeylens = altkeylens;
    }

    public String getAltkeydups() {
        return altkeydups;
    }

    public void setAltkeydups(String altkeydups) {
        this.altkeydups = altkeydups;
    }

    public String getAltkeygroups() {
        return altkeygroups;
    }

    public void setAltkeygroups(String altkeygroups) {
        this.altkeygroups = altkeygroups;
    }

    public String getUpdateUser() {
        return updateUser;
    }

    public void setUpdateUser(String updateUser) {
        this.updateUser = updateUser;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }
}
