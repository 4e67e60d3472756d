/*
 * Holds the JSON body of an allocation request: a dataset name, record layout numbers, format and
 * organization strings, key settings, a list of alternate keys and several boolean switches. Each
 * field is bound by @JsonProperty to a key spelled exactly like the field, so "dsname" here is all
 * lower case, unlike "dsName" in CatalogDTO and CatalogListFilterDTO. Every field is a reference
 * type, so any key left out of the body stays null, and callers have to tell a value that was not
 * sent apart from a real one.
 */
package com.welbenex.api.dto.catalogs;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class AllocateRequestDTO {

    @JsonProperty("dsname")
    private String dsname;
    /**
     * Integer fields take JSON numbers, and a value Jackson cannot read as an int makes the whole
     * body fail to deserialize; CatalogDTO carries recordLength, keylen, keyoff and gdgLimit as
     * Strings instead.
     */
    @JsonProperty("recordLength")
    private Integer recordLength;
    @JsonProperty("protocol")
    private String protocol;
    @JsonProperty("orientation")
    private String orientation;
    @JsonProperty("recordFormat")
    private String recordFormat;
    @JsonProperty("recordMinimum")
    private Integer recordMinimum;
    @JsonProperty("recordMaximum")
    private Integer recordMaximum;
    @JsonProperty("recordAverage")
    private Integer recordAverage;
    @JsonProperty("organization")
    private String organization;
    @JsonProperty("charset")
    private String charset;
    @JsonProperty("keylen")
    private Integer keylen;
    @JsonProperty("keyoff")
    private Integer keyoff;
    /**
     * Alternate keys come as a JSON array whose elements Jackson turns into AlternateKeyDTO
     * objects one by one; an absent key gives null and an empty array gives an empty list.
     */
    @JsonProperty("altkeyList")
    private List<AlternateKeyDTO> altkeyList;
    /**
     * isTape, scratch and empty are boxed Booleans, so each has three states: true, false, or null
     * when not sent.
     */
    @JsonProperty("isTape")
    private Boolean isTape;
    @JsonProperty("gdgLimit")
    private Integer gdgLimit;
    @JsonProperty("scratch")
    private Boolean scratch;
    @JsonProperty("empty")
    private Boolean empty;

    public String getDsname() {
        return dsname;
    }

    public void setDsname(String dsname) {
        this.dsname = dsname;
    }

    public Integer getRecordLength() {
        return recordLength;
    }

    public void setRecordLength(Integer recordLength) {
        this.recordLength = recordLength;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public String getRecordFormat() {
        return recordFormat;
    }

    public void setRecordFormat(String recordFormat) {
        this.recordFormat = recordFormat;
    }

    public Integer getRecordMinimum() {
        return recordMinimum;
    }

    public void setRecordMinimum(Integer recordMinimum) {
        this.recordMinimum = recordMinimum;
    }

    public Integer getRecordMaximum() {
        return recordMaximum;
    }

    public void setRecordMaximum(Integer recordMaximum) {
        this.recordMaximum = recordMaximum;
    }

    public Integer getRecordAverage() {
        return recordAverage;
    }

    public void setRecordAverage(Integer recordAverage) {
        this.recordAverage = recordAverage;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public Integer getKeylen() {
        return keylen;
    }

    public void setKeylen(Integer keylen) {
        this.keylen = keylen;
    }

    public Integer getKeyoff() {
        return keyoff;
    }

    public void setKeyoff(Integer keyoff) {
        this.keyoff = keyoff;
    }

    /**
     * Returns the stored list reference itself, so changes made through it show up in this object.
     */
    public List<AlternateKeyDTO> getAltkeyList() {
        return altkeyList;
    }

    public void setAltkeyList(List<AlternateKeyDTO> altkeyList) {
        this.altkeyList = altkeyList;
    }

    public Boolean getIsTape() {
        return isTape;
    }

    public void setIsTape(Boolean isTape) {
        this.isTape = isTape;
    }

    public Integer getGdgLimit() {
        return gdgLimit;
    }

    public void setGdgLimit(Integer gdgLimit) {
        this.gdgLimit = gdgLimit;
    }

    public Boolean getScratch() {
        return scratch;
    }

    public void setScratch(Boolean scratch) {
        this.scratch = scratch;
    }

    public Boolean getEmpty() {
        return empty;
    }

    public void setEmpty(Boolean empty) {
        this.empty = empty;
    }
}
