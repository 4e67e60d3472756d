package com.welbenex.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * One step of a job: its name, the name shown for it and the DD names of its files.
 */
public class Step {
    @JsonProperty("name")
    private String name;

    /**
     * displayname is set separately and is not derived from name here.
     */
    @JsonProperty("displayname")
    private String displayname;

    /**
     * Starts empty so addFilesItem works on a new Step.
     */
    @JsonProperty("files")
    private List<String> files = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayname() {
        return displayname;
    }

    public void setDisplayname(String displayname) {
        this.displayname = displayname;
    }

    public List<String> getFiles() {
        return files;
    }

    public void setFiles(List<String> files) {
        this.files = files;
    }

    /**
     * Returns this for chaining; after setFiles(null) it throws NullPointerException.
     */
    public Step addFilesItem(String file) {
        this.files.add(file);
        return this;
    }
}
