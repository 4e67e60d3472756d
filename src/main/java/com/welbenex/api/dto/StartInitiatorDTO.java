/*
 * Request body for starting initiators: a list of initiator details, a count, and start and stop
 * values kept as plain strings under the JSON keys "startat" and "stopat".
 */
package com.welbenex.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class StartInitiatorDTO {
    @JsonProperty("initiatorList")
    private List<InitiatorDetailDTO> initiatorList = new ArrayList<>();

    @JsonProperty("numberOfInits")
    private Integer numberOfInits = null;

    @JsonProperty("startat")
    private String startat = null;

    @JsonProperty("stopat")
    private String stopat = null;

    public List<InitiatorDetailDTO> getInitiatorList() {
        return initiatorList;
    }

    public void setInitiatorList(List<InitiatorDetailDTO> initiatorList) {
        this.initiatorList = initiatorList;
    }

    public Integer getNumberOfInits() {
        return numberOfInits;
    }

    public void setNumberOfInits(Integer numberOfInits) {
        this.numberOfInits = numberOfInits;
    }

    public String getStartat() {
        return startat;
    }

    public void setStartat(String startat) {
        this.startat = startat;
    }

    public String getStopat() {
        return stopat;
    }

    public void setStopat(String stopat) {
        this.stopat = stopat;
    }
}
