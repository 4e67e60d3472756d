/*
 * Response bean holding the file's name, its text and an optional list of FileRecordDTO rows.
 * Fields left unset are null in the JSON.
 */
package com.welbenex.api.dto.files;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A file read from the data library: its text and, for a cataloged file, its records.
 */
public class DownloadFileResponseDTO {
    @JsonProperty("name")
    private String name;

    @JsonProperty("content")
    private String content;

    @JsonProperty("records")
    private List<FileRecordDTO> records;

    /**
     * An Integer, so it stays null rather than 0 when never set.
     */
    @JsonProperty("maxRecordLength")
    private Integer maxRecordLength;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<FileRecordDTO> getRecords() {
        return records;
    }

    public void setRecords(List<FileRecordDTO> records) {
        this.records = records;
    }

    public Integer getMaxRecordLength() {
        return maxRecordLength;
    }

    public void setMaxRecordLength(Integer maxRecordLength) {
        this.maxRecordLength = maxRecordLength;
    }
}
