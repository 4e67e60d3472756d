/*
 * Decides for each request, before the resource method runs, whether the caller may reach it.
 * Annotations are read from the matched method first, then from its class. The caller is
 * authenticated only when a @RolesAllowed list is found: either against the container's login, or,
 * when RAC is on, by checking the Basic credentials with EBP.OurRAC. Missing or rejected
 * credentials get 401 with a Basic challenge, and an authenticated caller who holds none of the
 * listed roles gets 403. After a RAC login passes, the request's SecurityContext is replaced so
 * later code sees the RAC user and groups.
 */
package com.welbenex.api;

import com.welbenex.api.utils.APIUtils;
import com.welbenex.api.utils.WebXmlParser;
import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;

import java.lang.reflect.Method;
import java.security.Principal;
import java.util.List;

import javax.annotation.Priority;
import javax.annotation.security.DenyAll;
import javax.annotation.security.PermitAll;
import javax.annotation.security.RolesAllowed;
import javax.servlet.ServletContext;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.ext.Provider;

/**
 * HTTP Basic authentication of the REST API through EBP.OurRAC, and the @PermitAll, @DenyAll and
 * @RolesAllowed rules of the resource methods and classes. A user has a role when one of his RAC
 * groups bears its name (ADMIN also through the configured admin group, EBP.ADMINROLE). When RAC is
 * off, the user and roles of the container's login (web.xml) are checked instead. Nothing is
 * checked when the property apisecurity is "no".
 */
@Provider
@Priority(Priorities.AUTHENTICATION)
public class AuthenticationFilter implements ContainerRequestFilter {

    /**
     * Matched against role names case-insensitively. A caller also holds this role through the
     * group or role named by EBP.ADMINROLE.
     */
    private static final String ADMIN = "ADMIN";

    /**
     * Injected by JAX-RS. Gives the resource method and class that the request was matched to.
     */
    @Context
    private ResourceInfo resourceInfo;

    /**
     * Injected when running in a servlet container. It may be null, which the filter tolerates.
     */
    @Context
    private ServletContext servletContext;

    @Override
    public void filter(ContainerRequestContext requestContext) {
        if (servletContext != null) {
            // Runs before any early return, so WebXmlParser gets the context on every request, not
            // only on checked ones.
            WebXmlParser.setServletContext(servletContext);
        }
        Method method = resourceInfo.getResourceMethod();
        // With no matched resource method, the request passes through unchecked.
        if (method == null) {
            return;
        }
        Class<?> resource = resourceInfo.getResourceClass();

        // A method-level @PermitAll wins over every class annotation and skips authentication.
        if (method.isAnnotationPresent(PermitAll.class)) {
            return;
        }
        if (method.isAnnotationPresent(DenyAll.class)) {
            requestContext.abortWith(Response.status(Response.Status.FORBIDDEN).entity("Access blocked for all users").build());
            return;
        }
        // A method-level @RolesAllowed overrides the class's @DenyAll and @RolesAllowed. The class
        // is consulted only when the method has none.
        RolesAllowed rolesAllowed = method.getAnnotation(RolesAllowed.class);
        if (rolesAllowed == null && resource != null) {
            if (resource.isAnnotationPresent(DenyAll.class)) {
                requestContext.abortWith(Response.status(Response.Status.FORBIDDEN).entity("Access blocked for all users").build());
                return;
            }
            rolesAllowed = resource.getAnnotation(RolesAllowed.class);
        }
        // With no @RolesAllowed and no @DenyAll on method or class, access is open and needs no
        // login.
        if (rolesAllowed == null) {
            return;
        }

        // Security off is checked only after the @DenyAll checks, so @DenyAll still blocks when
        // apisecurity is no.
        if ("no".equals(EBPConfig.getPropertyString("apisecurity"))) {
            return;
        }
        // Without RAC the container does the login, and only its principal and roles are checked
        // here.
        if (EBP.OurRAC == null || !EBP.OurRAC.IsRACon()) {
            SecurityContext login = requestContext.getSecurityContext();
            if (login == null || login.getUserPrincipal() == null) {
                requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED)
                        .header(HttpHeaders.WWW_AUTHENTICATE, "Basic realm=\"EBP\"").entity("Authentication required").build());
                return;
            }
            for (String role : rolesAllowed.value()) {
                // A role passes if the container grants it directly. For ADMIN, in any letter
                // case, it also passes if the container grants EBP.ADMINROLE.
                if (login.isUserInRole(role) || (ADMIN.equalsIgnoreCase(role) && EBP.ADMINROLE != null && login.isUserInRole(EBP.ADMINROLE))) {
                    return;
                }
            }
            requestContext.abortWith(Response.status(Response.Status.FORBIDDEN).entity("Access denied for user " + login.getUserPrincipal().getName()).build());
            return;
        }

        String[] credentials = APIUtils.getBasicCredentials(requestContext.getHeaderString(HttpHeaders.AUTHORIZATION));
        // A missing or unparsable header, or an empty user name, gets a request for Basic
        // credentials.
        if (credentials == null || credentials[0].isEmpty()) {
            requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED)
                    .header(HttpHeaders.WWW_AUTHENTICATE, "Basic realm=\"EBP\"").entity("Authentication required").build());
            return;
        }
        String user = credentials[0];
        // A null or empty group list counts as a failed login, so a valid user with no RAC groups
        // is also refused with 401.
        List<String> groups = EBP.OurRAC.Authenticate(user, credentials[1]);
        if (groups == null || groups.isEmpty()) {
            requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED)
                    .header(HttpHeaders.WWW_AUTHENTICATE, "Basic realm=\"EBP\"").entity("Invalid user or password").build());
            return;
        }
        boolean allowed = false;
        // The caller is allowed when any listed role matches a group. For example, roles {ADMIN,
        // OPS} with groups [ops] pass through OPS.
        for (String role : rolesAllowed.value()) {
            if (hasRole(groups, role)) {
                allowed = true;
            }
        }
        if (!allowed) {
            requestContext.abortWith(Response.status(Response.Status.FORBIDDEN).entity("Access denied for user " + user).build());
            return;
        }

        // Kept so isSecure can still report the original transport. A null original gives false.
        final SecurityContext original = requestContext.getSecurityContext();
        // Replacing the context lets resource methods read the RAC user and check roles with the
        // same group rules this filter used.
        requestContext.setSecurityContext(new SecurityContext() {
            @Override
            public Principal getUserPrincipal() {
                // Principal has a single abstract method, getName, so this lambda names the RAC
                // user.
                return () -> user;
            }

            @Override
            public boolean isUserInRole(String role) {
                return hasRole(groups, role);
            }

            @Override
            public boolean isSecure() {
                return original != null && original.isSecure();
            }

            @Override
            public String getAuthenticationScheme() {
                return SecurityContext.BASIC_AUTH;
            }
        });
    }

    /**
     * Matches the role case-insensitively against each non-null group, and ADMIN is also met by a
     * group equal to EBP.ADMINROLE. For example, role admin with EBP.ADMINROLE SYSADM and groups
     * [ops, sysadm] returns true; an empty list returns false.
     */
    private static boolean hasRole(List<String> groups, String role) {
        for (String group : groups) {
            if (group != null && (group.equalsIgnoreCase(role)
                    || (ADMIN.equalsIgnoreCase(role) && EBP.ADMINROLE != null && group.equalsIgnoreCase(EBP.ADMINROLE)))) {
                return true;
            }
        }
        return false;
    }
}
