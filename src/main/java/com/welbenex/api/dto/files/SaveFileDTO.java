package com.welbenex.api.dto.files;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Request to replace the whole text of a file of the data library.
 */
public class SaveFileDTO {
    @JsonProperty("filePath")
    private String filePath;

    /**
     * The whole new text; an empty string is a value, while an omitted field leaves null.
     */
    @JsonProperty("fileContent")
    private String fileContent;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileContent() {
        return fileContent;
    }

    public void setFileContent(String fileContent) {
        this.fileContent = fileContent;
    }
}
