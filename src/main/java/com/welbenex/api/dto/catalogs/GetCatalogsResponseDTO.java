/*
 * Paged response. catalogs holds only the current page, while unpaginatedRowsCount counts every
 * matching entry. A client derives the page count from both: 45 rows at page size 20 gives 3
 * pages.
 */
package com.welbenex.api.dto.catalogs;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One page of catalog entries and the number of entries over all pages.
 */
public class GetCatalogsResponseDTO {
    @JsonProperty("catalogs")
    private List<CatalogDTO> catalogs;

    /**
     * The paging fields are primitive ints, so unset ones read 0. The bean does not check that
     * pageIndex fits the count.
     */
    @JsonProperty("pageIndex")
    private int pageIndex;

    @JsonProperty("pageSize")
    private int pageSize;

    @JsonProperty("unpaginatedRowsCount")
    private int unpaginatedRowsCount;

    public List<CatalogDTO> getCatalogs() {
        return catalogs;
    }

    public void setCatalogs(List<CatalogDTO> catalogs) {
        this.catalogs = catalogs;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getUnpaginatedRowsCount() {
        return unpaginatedRowsCount;
    }

    public void setUnpaginatedRowsCount(int unpaginatedRowsCount) {
        this.unpaginatedRowsCount = unpaginatedRowsCount;
    }
}
