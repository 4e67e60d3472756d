/*
 * relativePath and files are set separately. The bean neither ties them together nor orders files,
 * so the folders-first order depends on the list that is passed in.
 */
package com.welbenex.api.dto.files;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The entries of one folder of the data library, folders first.
 */
public class GetFilesResponseDTO {
    @JsonProperty("relativePath")
    private String relativePath;

    @JsonProperty("files")
    private List<FileDTO> files;

    public String getRelativePath() {
        return relativePath;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    public List<FileDTO> getFiles() {
        return files;
    }

    public void setFiles(List<FileDTO> files) {
        this.files = files;
    }
}
