package com.welbenex.api.dto.files;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Request to copy a file of the data library: both paths are relative to it.
 */
public class CopyFileDTO {
    /**
     * Both fields stay null when the JSON omits them; this class fills in no defaults.
     */
    @JsonProperty("oldPath")
    private String oldPath;

    @JsonProperty("newPath")
    private String newPath;

    public String getOldPath() {
        return oldPath;
    }

    public void setOldPath(String oldPath) {
        this.oldPath = oldPath;
    }

    public String getNewPath() {
        return newPath;
    }

    public void setNewPath(String newPath) {
        this.newPath = newPath;
    }
}
