/*
 * Works out which URL patterns a user may reach and who the caller is. getUrlPatternsForUser looks
 * up the user's groups under the upper-cased name and turns them into patterns through
 * WebXmlParser. getUrlPatternsForDefault returns a fixed set. getUserNameFromRequest prefers the
 * container's remote user and otherwise logs in with HTTP Basic credentials taken from the
 * Authorization header.
 */
package com.welbenex.api.impl;

import com.welbenex.api.services.SecurityService;
import com.welbenex.api.utils.WebXmlParser;
import com.welbenex.ebp.EBP;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;

public class SecurityServiceImpl implements SecurityService {

    private static final String AUTHORIZATION_PROPERTY = HttpHeaders.AUTHORIZATION;
    private static final String AUTHENTICATION_SCHEME = "Basic";

    /**
     * Returns an empty mutable list when the name is null or the user has no groups. Otherwise it
     * returns the list from WebXmlParser as it stands.
     */
    public List<String> getUrlPatternsForUser(String userName) {
        List<String> patterns = new ArrayList<>();
        if(userName != null) {
            List<String> groups = EBP.OurRAC.GetGroupsForUser(userName.toUpperCase());
            if (groups != null && !groups.isEmpty()) {
                patterns = WebXmlParser.getUrlPatternsForRoles(groups);
            }
        }
        return patterns;
    }
    /**
     * Builds a new list of 23 fixed patterns on every call, so a caller may change it without
     * affecting later calls.
     */
    public List<String> getUrlPatternsForDefault() {
        List<String> patterns = new ArrayList<>();
        patterns.add("");
        patterns.add("/index.html");
        patterns.add("/list");
        patterns.add("/define");
        patterns.add("/undefine");
        patterns.add("/start");
        patterns.add("/stop");
        patterns.add("/quiesce");
        patterns.add("/lock");
        patterns.add("/config");
        patterns.add("/console");
        patterns.add("/release");
        patterns.add("/backup");
        patterns.add("/restart");
        patterns.add("/checkpoint");
        patterns.add("/cancel");
        patterns.add("/purge");
        patterns.add("/api/job");
        patterns.add("/api/job/submit");
        patterns.add("/api/jobclass");
        patterns.add("/api/initiator");
        patterns.add("/api/securityinfo");
        patterns.add("/api/file");
        return patterns;
    }

    /**
     * Yields null when there is no remote user and either no Authorization header is present or
     * the container rejects the decoded credentials. Only the first header value is read.
     */
    public String getUserNameFromRequest(HttpHeaders httpheaders, HttpServletRequest request) {
        String userName = request.getRemoteUser();
        List<String> authorization = httpheaders.getRequestHeaders().get(AUTHORIZATION_PROPERTY);
        if (userName == null && authorization != null && !authorization.isEmpty()) {
            // Only the first 'Basic ' is removed, leaving the Base64 payload. The decoded bytes
            // become a String in the platform default charset.
            String encodedUserPassword = authorization.get(0).replaceFirst(AUTHENTICATION_SCHEME + " ", "");

            //Decode username and password
            String usernameAndPassword = new String(Base64.getDecoder().decode(encodedUserPassword.getBytes()));

            //Split username and password tokens
            final StringTokenizer tokenizer = new StringTokenizer(usernameAndPassword, ":");
            final String username = tokenizer.nextToken();
            // The password is everything after the first colon, so it may itself contain colons:
            // 'user1:pa:ss' gives user 'user1' and password 'pa:ss'.
            int separator = usernameAndPassword.indexOf(':');
            final String password = separator >= 0 ? usernameAndPassword.substring(separator + 1) : "";
            try {
                // The header's user name is returned only after the container accepts this login.
                request.login(username, password);
                userName = username;
            } catch (ServletException e) {
                // credentials not accepted by the container; no user
            }
        }
        return userName;
    }
}
