/*
 * Bean for one alternate key. Each field is a nullable wrapper, so an omitted value stays null,
 * and a null duplicates is not the same as false.
 */
package com.welbenex.api.dto.catalogs;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One alternate key of an indexed file: offset, length and whether duplicates are allowed.
 */
public class AlternateKeyDTO {
    /**
     * Nothing here checks offset and length against a record length or against each other.
     */
    @JsonProperty("offset")
    private Integer offset;

    @JsonProperty("length")
    private Integer length;

    @JsonProperty("duplicates")
    private Boolean duplicates;

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public Boolean getDuplicates() {
        return duplicates;
    }

    public void setDuplicates(Boolean duplicates) {
        this.duplicates = duplicates;
    }
}
