/*
 * Bean for one folder entry. Every field has a plain getter and setter with no checks or
 * conversions, so values reach the JSON exactly as they were set.
 */
package com.welbenex.api.dto.files;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * One entry of a data library folder; path is relative to the data library.
 */
public class FileDTO {
    /**
     * id is a primitive int, so an entry built without setId carries 0.
     */
    @JsonProperty("id")
    private int id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("path")
    private String path;

    /**
     * A Boolean wrapper, so null (not set) is distinct from false. The explicit key keeps the JSON
     * name isDirectory.
     */
    @JsonProperty("isDirectory")
    private Boolean isDirectory;

    /**
     * fileSize is text, so any unit or rounding comes from whoever fills it. Sorting by size needs
     * parsing first.
     */
    @JsonProperty("fileSize")
    private String fileSize;

    /**
     * createdDate and modifiedDate are Dates, so their JSON form follows the ObjectMapper's
     * configuration.
     */
    @JsonProperty("createdDate")
    private Date createdDate;

    @JsonProperty("modifiedDate")
    private Date modifiedDate;

    /**
     * dsOrg and lrecl are kept as strings just as they were set. An lrecl of 80 goes out as the
     * text 80, not a number.
     */
    @JsonProperty("dsOrg")
    private String dsOrg;

    @JsonProperty("lrecl")
    private String lrecl;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Boolean getIsDirectory() {
        return isDirectory;
    }

    public void setIsDirectory(Boolean isDirectory) {
        this.isDirectory = isDirectory;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public String getDsOrg() {
        return dsOrg;
    }

    public void setDsOrg(String dsOrg) {
        this.dsOrg = dsOrg;
    }

    public String getLrecl() {
        return lrecl;
    }

    public void setLrecl(String lrecl) {
        this.lrecl = lrecl;
    }
}
