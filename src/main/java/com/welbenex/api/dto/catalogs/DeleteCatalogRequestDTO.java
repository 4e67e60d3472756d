/*
 * Carries a JSON request naming datasets to delete in dsnameList, plus an isTape flag.
 */
package com.welbenex.api.dto.catalogs;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class DeleteCatalogRequestDTO {
    /**
     * The list keeps the order and any duplicates as sent; an omitted key leaves it null.
     */
    @JsonProperty("dsnameList")
    private List<String> dsnameList;
    @JsonProperty("isTape")
    private Boolean isTape;

    public List<String> getDsnameList() {
        return dsnameList;
    }

    public void setDsnameList(List<String> dsnameList) {
        this.dsnameList = dsnameList;
    }

    public Boolean getIsTape() {
        return isTape;
    }

    public void setIsTape(Boolean isTape) {
        this.isTape = isTape;
    }

}
