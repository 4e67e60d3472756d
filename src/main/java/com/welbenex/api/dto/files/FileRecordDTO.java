package com.welbenex.api.dto.files;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One record of a cataloged file: the printable text, and as sub rows the high and low hex digits of each byte.
 * A record without row number is a new record; deleted marks a record to drop on save.
 */
public class FileRecordDTO {
    /**
     * Null marks a new record, so 0 counts as an existing row number, not a new one.
     */
    @JsonProperty("rowNumber")
    private Integer rowNumber;

    @JsonProperty("record")
    private String record;

    /**
     * Same type nested, so a sub row could carry sub rows too; nothing in this class limits the
     * depth.
     */
    @JsonProperty("subRows")
    private List<FileRecordDTO> subRows;

    /**
     * Primitive, so a record sent without the field is kept, not dropped.
     */
    @JsonProperty("deleted")
    private boolean deleted;

    public Integer getRowNumber() {
        return rowNumber;
    }

    public void setRowNumber(Integer rowNumber) {
        this.rowNumber = rowNumber;
    }

    public String getRecord() {
        return record;
    }

    public void setRecord(String record) {
        this.record = record;
    }

    public List<FileRecordDTO> getSubRows() {
        return subRows;
    }

    public void setSubRows(List<FileRecordDTO> subRows) {
        this.subRows = subRows;
    }

    public boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
