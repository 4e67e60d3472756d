/*
 * Answers a GET with a JSON report saying whether API security is on, who the caller is, which
 * groups they hold and which URL patterns they may reach. When the "apisecurity" property is "no",
 * it returns a fixed list of console and api URLs. Otherwise it takes the user from the
 * container's remote user or from a login with the Authorization header's credentials. Groups come
 * from EBP.OurRAC when it is set, else from the container roles, and WebXmlParser maps them to URL
 * patterns.
 */
package com.welbenex.api.controller;

import com.welbenex.api.dto.SecurityInfoDTO;
import com.welbenex.api.utils.WebXmlParser;
import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.annotation.security.PermitAll;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/securityinfo")
public class SecurityInfo {
    private static final String AUTHORIZATION_PROPERTY = "Authorization";
    private static final String AUTHENTICATION_SCHEME = "Basic";

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    // no authorization checks
    @PermitAll
    public Response securityinfo(@Context HttpHeaders httpheaders, @Context HttpServletRequest request) {
        SecurityInfoDTO securityInfo = new SecurityInfoDTO();
        String apiSecurity = EBPConfig.getPropertyString("apisecurity");
        // Any other value, a missing property included, takes the secured path, since
        // "no".equals(null) is false.
        if ("no".equals(apiSecurity)) {
            securityInfo.setIsSecurityOn(false);
            List<String> urlPatterns = new ArrayList<String>();
            // with security off every console URL is available
            urlPatterns.add("");
            urlPatterns.add("/index.html");
            urlPatterns.add("/list");
            urlPatterns.add("/define");
            urlPatterns.add("/undefine");
            urlPatterns.add("/start");
            urlPatterns.add("/stop");
            urlPatterns.add("/quiesce");
            urlPatterns.add("/lock");
            urlPatterns.add("/config");
            urlPatterns.add("/console");
            urlPatterns.add("/release");
            urlPatterns.add("/backup");
            urlPatterns.add("/restart");
            urlPatterns.add("/checkpoint");
            urlPatterns.add("/cancel");
            urlPatterns.add("/purge");
            // and every api URL
            urlPatterns.add("/api/job");
            urlPatterns.add("/api/job/submit");
            urlPatterns.add("/api/jobclass");
            urlPatterns.add("/api/initiator");
            urlPatterns.add("/api/securityinfo");
            securityInfo.setUrlPatterns(urlPatterns);
            return Response.ok(securityInfo).build();
        }
        // security is on
        securityInfo.setIsSecurityOn(true);

        // fall back to the Basic authorization header when the container has no remote user;
        // the credentials are checked by the container before the user name is used
        String username = request.getRemoteUser();
        List<String> authorization = httpheaders.getRequestHeaders().get(AUTHORIZATION_PROPERTY);
        if (username == null && authorization != null && !authorization.isEmpty()) {
            // Only the first "Basic " is removed; whatever remains is decoded as Base64.
            String encodedUserPassword = authorization.get(0).replaceFirst(AUTHENTICATION_SCHEME + " ", "");
            String usernameAndPassword = new String(Base64.getDecoder().decode(encodedUserPassword.getBytes()));
            // The split is at the first colon, so a password may hold colons: "ann:a:b" gives user
            // "ann" and password "a:b". Without a colon no login is tried and the user name stays
            // null.
            int separator = usernameAndPassword.indexOf(':');
            if (separator >= 0) {
                String basicUser = usernameAndPassword.substring(0, separator);
                String basicPassword = usernameAndPassword.substring(separator + 1);
                try {
                    request.login(basicUser, basicPassword);
                    username = request.getRemoteUser();
                } catch (ServletException e) {
                    // A rejected login leaves the caller anonymous, so the response carries only
                    // the security flag.
                    username = null;
                }
            }
        }
        if (username != null) {
            securityInfo.setUserName(username);
            // The RAC lookup is keyed by the upper-cased name, so "ann" is looked up as "ANN".
            List<String> userGroups = EBP.OurRAC != null ? EBP.OurRAC.GetGroupsForUser(username.toUpperCase()) : new ArrayList<String>();
            // with RAC off, the roles of the container's login
            for (String role : new String[] { EBP.ADMINROLE, EBP.USERROLE })
                if (EBP.OurRAC == null && role != null && request.isUserInRole(role))
                    userGroups.add(role);
            // With no groups, groups and patterns stay unset and the caller sees only the name and
            // the flag.
            if (userGroups != null && !userGroups.isEmpty()) {
                securityInfo.setUserGroups(userGroups);
                List<String> urlPatterns = WebXmlParser.getUrlPatternsForRoles(userGroups);
                securityInfo.setUrlPatterns(urlPatterns);
            }
        }
        // The same status is returned whether or not a user was identified.
        return Response.ok(securityInfo).build();
    }
}
