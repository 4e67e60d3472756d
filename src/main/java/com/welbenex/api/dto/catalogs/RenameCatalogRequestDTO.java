/*
 * Carries a JSON rename request with the current name, the new name and an isTape flag, each bound
 * to the key spelled like its field.
 */
package com.welbenex.api.dto.catalogs;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RenameCatalogRequestDTO {

    /**
     * The keys spell DSName in capitals, which a client must match exactly under Jackson's default
     * case-sensitive binding.
     */
    @JsonProperty("oldDSName")
    private String oldDSName;
    @JsonProperty("newDSName")
    private String newDSName;
    @JsonProperty("isTape")
    private Boolean isTape;

    public String getOldDSName() {
        return oldDSName;
    }

    public void setOldDSName(String oldDSName) {
        this.oldDSName = oldDSName;
    }

    public String getNewDSName() {
        return newDSName;
    }

    public void setNewDSName(String newDSName) {
        this.newDSName = newDSName;
    }

    public Boolean getIsTape() {
        return isTape;
    }

    public void setIsTape(Boolean isTape) {
        this.isTape = isTape;
    }
}
