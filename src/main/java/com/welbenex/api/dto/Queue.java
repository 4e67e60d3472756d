/*
 * Value bean for one queue entry. Equality covers stepname, name and properties, so two entries
 * with the same three strings are equal and collapse to one in a HashSet.
 */
package com.welbenex.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * One queue entry (LST/PUN ...) written by a job step, with the card's properties.
 */
public class Queue {
    @JsonProperty("stepname")
    private String stepname;

    @JsonProperty("name")
    private String name;

    @JsonProperty("properties")
    private String properties;

    public String getStepname() {
        return stepname;
    }

    public void setStepname(String stepname) {
        this.stepname = stepname;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

    /**
     * Compares by exact class, so a subclass instance never equals a Queue. Objects.equals treats
     * two nulls as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Queue other = (Queue) o;
        return Objects.equals(stepname, other.stepname)
                && Objects.equals(name, other.name)
                && Objects.equals(properties, other.properties);
    }

    /**
     * Hashes the same three fields that equals compares. Changing a field after the entry is put
     * in a hash set leaves it in the wrong bucket.
     */
    @Override
    public int hashCode() {
        return Objects.hash(stepname, name, properties);
    }
}
