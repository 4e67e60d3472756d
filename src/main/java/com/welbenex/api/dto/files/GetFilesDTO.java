package com.welbenex.api.dto.files;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Request to list a folder of the data library; a null path lists its root.
 */
public class GetFilesDTO {
    /**
     * Stays null when the JSON omits the field, which lists the root.
     */
    @JsonProperty("relativePath")
    private String relativePath;

    public String getRelativePath() {
        return relativePath;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }
}
