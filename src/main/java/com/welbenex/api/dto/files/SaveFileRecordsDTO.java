/*
 * Carries the body of FileService.saveFileRecords and saveFileRecordsWithPagination: the target
 * path, the edited records, the row numbers to leave as stored and the search the client had
 * applied. Jackson binds each field by its @JsonProperty key.
 */
package com.welbenex.api.dto.files;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Request to write the edited records of a cataloged file; hidden rows are kept as they are.
 */
public class SaveFileRecordsDTO {
    @JsonProperty("filePath")
    private String filePath;

    @JsonProperty("records")
    private List<FileRecordDTO> records;

    /**
     * Starts as an empty set, so a body without hiddenRows gives no hidden rows rather than null;
     * an explicit JSON null passed through the setter still leaves it null.
     */
    @JsonProperty("hiddenRows")
    private Set<Integer> hiddenRows = new HashSet<>();

    @JsonProperty("searchFile")
    private SearchFileDTO searchFile;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public List<FileRecordDTO> getRecords() {
        return records;
    }

    public void setRecords(List<FileRecordDTO> records) {
        this.records = records;
    }

    public Set<Integer> getHiddenRows() {
        return hiddenRows;
    }

    public void setHiddenRows(Set<Integer> hiddenRows) {
        this.hiddenRows = hiddenRows;
    }

    public SearchFileDTO getSearchFile() {
        return searchFile;
    }

    public void setSearchFile(SearchFileDTO searchFile) {
        this.searchFile = searchFile;
    }
}
