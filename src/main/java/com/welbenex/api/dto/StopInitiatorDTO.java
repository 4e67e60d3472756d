/*
 * Request body for stopping initiators, given either as a list of initiator details or as a single
 * initiator id.
 */
package com.welbenex.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class StopInitiatorDTO {
    @JsonProperty("initiatorList")
    private List<InitiatorDetailDTO> initiatorList = new ArrayList<>();

    @JsonProperty("initId")
    private Integer initId = null;

    public List<InitiatorDetailDTO> getInitiatorList() {
        return initiatorList;
    }

    public void setInitiatorList(List<InitiatorDetailDTO> initiatorList) {
        this.initiatorList = initiatorList;
    }

    public Integer getInitId() {
        return initId;
    }

    public void setInitId(Integer initId) {
        this.initId = initId;
    }
}
