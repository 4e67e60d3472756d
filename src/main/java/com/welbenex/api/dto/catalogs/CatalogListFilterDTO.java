/*
 * Receives list-filter criteria and paging values from a JSON body, with every key bound to the
 * field of the same name. Values are stored exactly as sent; CatalogListFilter does the
 * interpretation, parsing updateTimeInterval into a cutoff time and defaulting bad paging values.
 */
package com.welbenex.api.dto.catalogs;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CatalogListFilterDTO {

    /**
     * The criteria fields mirror CatalogDTO's names and String types, apart from
     * updateTimeInterval in place of updateTime, isTape in place of isDirectory, and the added
     * paging fields.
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
    @JsonProperty("updateUser")
    private String updateUser;
    /**
     * Only a number followed by lowercase m, h or d yields a time bound in CatalogListFilter; any
     * other text, such as "6H" or "2w", is treated like an absent interval.
     */
    @JsonProperty("updateTimeInterval")
    private String updateTimeInterval; // 6h, 12m, 1d
    @JsonProperty("keylen")
    private String keylen;
    @JsonProperty("keyoff")
    private String keyoff;
    @JsonProperty("altkeyoffs")
    private String altkeyoffs;
    @JsonProperty("altkeylens")
    private String altkeylens;
    @JsonProperty("altkeydups")
    private String altkeydups;
    @JsonProperty("altkeygroups")
    private String altkeygroups;
    /**
     * Boxed, so leaving isTape out gives null, unlike the paging fields below.
     */
    @JsonProperty("isTape")
    private Boolean isTape;

    /**
     * Primitive ints cannot be null, so an omitted pageSize or pageIndex reads as 0;
     * CatalogListFilter then turns pageSize 0 into 20 and keeps index 0.
     */
    @JsonProperty("pageSize")
    private int pageSize;
    @JsonProperty("pageIndex")
    private int pageIndex;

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

    public String getUpdateUser() {
        return updateUser;
    }

    public void setUpdateUser(String updateUser) {
        this.updateUser = updateUser;
    }

    /**
     * Returns the raw interval text, unchecked; parsing happens only when a CatalogListFilter is
     * built from this object.
     */
    public String getUpdateTimeInterval() {
        return updateTimeInterval;
    }

    public void setUpdateTimeInterval(String updateTimeInterval) {
        this.updateTimeInterval = updateTimeInterval;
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

    public Boolean getIsTape() {
        return isTape;
    }

    public void setIsTape(Boolean isTape) {
        this.isTape = isTape;
    }

    /**
     * May return 0 or a negative number as sent; the clamped value is available from
     * CatalogListFilter.getPageSize.
     */
    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * Likewise, negative indexes are kept here and raised to 0 only in CatalogListFilter.
     */
    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }
}
