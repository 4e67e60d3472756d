/*
 * Describes one catalog entry as JSON: its name, layout and format attributes, key and
 * alternate-key settings, last update user and time, and whether it is a directory. Nearly every
 * value, including numeric-looking ones such as recordLength, gdgLimit, keylen and keyoff, is held
 * as a String, so values pass through as text and no number parsing or checking happens here. Only
 * isDirectory is typed, as a boxed Boolean that may be null.
 */
package com.welbenex.api.dto.catalogs;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CatalogDTO {
    /**
     * The JSON key is "dsName" with a capital N, matching CatalogListFilterDTO but not the
     * "dsname" key of AllocateRequestDTO.
     */
    @JsonProperty("dsName")
    private String dsName;
    @JsonProperty("recordLength")
    private String recordLength;
    @JsonProperty("dsOrg")
    private String dsOrg;
    @JsonProperty("orientation")
    private String orientation;
    @JsonProperty("prototype")
    private String prototype;
    @JsonProperty("recordFormat")
    private String recordFormat;
    @JsonProperty("charset")
    private String charset;
    @JsonProperty("gdgLimit")
    private String gdgLimit;
    @JsonProperty("keylen")
    private String keylen;
    @JsonProperty("keyoff")
    private String keyoff;
    /**
     * The four alternate-key fields are each one String, not a list as with AllocateRequestDTO's
     * altkeyList, so more than one value has to be packed into that single string by whoever fills
     * it.
     */
    @JsonProperty("altkeyoffs")
    private String altkeyoffs;
    @JsonProperty("altkeylens")
    private String altkeylens;
    @JsonProperty("altkeydups")
    private String altkeydups;
    @JsonProperty("altkeygroups")
    private String altkeygroups;
    @JsonProperty("updateUser")
    private String updateUser;
    /**
     * updateTime is plain text here, whereas CatalogListFilter holds its time bound as a
     * Timestamp; nothing in this class converts between the two.
     */
    @JsonProperty("updateTime")
    private String updateTime;
    /**
     * Leaving the key out of the JSON leaves this null, and getIsDirectory returns it as stored,
     * so unboxing it into a boolean without a null check would throw.
     */
    @JsonProperty("isDirectory")
    private Boolean isDirectory;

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

    public Boolean getIsDirectory() {
        return isDirectory;
    }

    public void setIsDirectory(Boolean isDirectory) {
        this.isDirectory = isDirectory;
    }
}
