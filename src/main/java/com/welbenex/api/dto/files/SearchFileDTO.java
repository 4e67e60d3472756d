/*
 * Carries search settings that a file request sends, for example as the searchFile of
 * SaveFileRecordsDTO: a pattern, an optional replacement, a column range and a replaceAll flag,
 * each bound by its @JsonProperty key.
 */
package com.welbenex.api.dto.files;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Search (wildcards * and ?) within the columns startIndex..endIndex of each record, with an optional replacement.
 */
public class SearchFileDTO {
    @JsonProperty("search")
    private String search;

    @JsonProperty("replace")
    private String replace;

    /**
     * Boxed, so a missing index is null, not 0; code reading startIndex or endIndex must handle
     * that before unboxing.
     */
    @JsonProperty("startIndex")
    private Integer startIndex;

    @JsonProperty("endIndex")
    private Integer endIndex;

    /**
     * Null, true or false; a body without the key gives null.
     */
    @JsonProperty("replaceAll")
    private Boolean replaceAll;

    public String getSearch() {
        return search;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public String getReplace() {
        return replace;
    }

    public void setReplace(String replace) {
        this.replace = replace;
    }

    public Integer getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(Integer startIndex) {
        this.startIndex = startIndex;
    }

    public Integer getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(Integer endIndex) {
        this.endIndex = endIndex;
    }

    public Boolean getReplaceAll() {
        return replaceAll;
    }

    public void setReplaceAll(Boolean replaceAll) {
        this.replaceAll = replaceAll;
    }
}
