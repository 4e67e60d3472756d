/*
 * Request bean for reading a file. Every field is a reference type, so any key missing from the
 * JSON stays null.
 */
package com.welbenex.api.dto.files;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

/**
 * Request to read a file of the data library; with start (and size) only that block of records is read.
 */
public class DownloadFileRequestDTO {
    @JsonProperty("filePath")
    private String filePath;

    /**
     * start and size are Integers, so leaving them out (null) can be told apart from 0.
     */
    @JsonProperty("start")
    private Integer start;

    @JsonProperty("size")
    private Integer size;

    @JsonProperty("searchFile")
    private SearchFileDTO searchFile;

    /**
     * A Set, so repeated row numbers in the JSON array collapse to one and their order is not
     * kept.
     */
    @JsonProperty("hiddenRows")
    private Set<Integer> hiddenRows;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public Integer getStart() {
        return start;
    }

    public void setStart(Integer start) {
        this.start = start;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public SearchFileDTO getSearchFile() {
        return searchFile;
    }

    public void setSearchFile(SearchFileDTO searchFile) {
        this.searchFile = searchFile;
    }

    public Set<Integer> getHiddenRows() {
        return hiddenRows;
    }

    public void setHiddenRows(Set<Integer> hiddenRows) {
        this.hiddenRows = hiddenRows;
    }
}
