/*
 * Carries the JSON body for adding a member: a pdsPath, a memberName and an isTape flag, each
 * bound to the key spelled like its field.
 */
package com.welbenex.api.dto.catalogs;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AddPDSMemberRequestDTO {
    @JsonProperty("pdsPath")
    private String pdsPath;
    @JsonProperty("memberName")
    private String memberName;
    /**
     * Boxed Boolean, so a body that omits isTape leaves it null rather than false.
     */
    @JsonProperty("isTape")
    private Boolean isTape;

    public String getPdsPath() {
        return pdsPath;
    }

    public void setPdsPath(String pdsPath) {
        this.pdsPath = pdsPath;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public Boolean getIsTape() {
        return isTape;
    }

    public void setIsTape(Boolean isTape) {
        this.isTape = isTape;
    }

}
