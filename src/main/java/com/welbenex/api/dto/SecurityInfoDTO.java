/*
 * Response bean for the caller's security state. The key isSecurityOn is set explicitly, so the
 * JSON field keeps that name and does not depend on the getIsSecurityOn getter.
 */
package com.welbenex.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Whether API security is on, and the caller's name, groups and allowed URL patterns.
 */
public class SecurityInfoDTO {
    @JsonProperty("isSecurityOn")
    private boolean isSecurityOn;

    @JsonProperty("userName")
    private String userName;

    @JsonProperty("userGroups")
    private List<String> userGroups;

    @JsonProperty("urlPatterns")
    private List<String> urlPatterns;

    /**
     * isSecurityOn is a primitive boolean, so a bean that was never filled in reports false.
     */
    public boolean getIsSecurityOn() {
        return isSecurityOn;
    }

    public void setIsSecurityOn(boolean isSecurityOn) {
        this.isSecurityOn = isSecurityOn;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public List<String> getUserGroups() {
        return userGroups;
    }

    public void setUserGroups(List<String> userGroups) {
        this.userGroups = userGroups;
    }

    public List<String> getUrlPatterns() {
        return urlPatterns;
    }

    public void setUrlPatterns(List<String> urlPatterns) {
        this.urlPatterns = urlPatterns;
    }
}
