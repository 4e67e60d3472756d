package com.welbenex.api.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers shared by the REST API and the EBP servlets.
 */
public final class APIUtils {

    private static final String AUTHORIZATION_PROPERTY = "Authorization";
    private static final String AUTHENTICATION_SCHEME = "Basic ";

    private APIUtils() {
    }

    /**
     * The user of a request: the container's remote user, else the user name of the HTTP Basic
     * Authorization header; null when there is neither.
     */
    public static String getAuthorizedUser(HttpServletRequest request) {
        // The container's own login wins; the Authorization header is read only when the container
        // has no remote user for the request.
        String userName = request.getRemoteUser();
        if (userName == null) {
            String[] credentials = getBasicCredentials(request.getHeader(AUTHORIZATION_PROPERTY));
            if (credentials != null) {
                userName = credentials[0];
            }
        }
        return userName;
    }

    /**
     * Decodes an HTTP Basic Authorization header into { user, password }; the user name ends at the
     * first ':'. Null when the header is missing, not Basic or not valid Base64.
     */
    public static String[] getBasicCredentials(String authorization) {
        // The scheme is matched ignoring case and includes its trailing space, so "basic dXM=" is
        // accepted and a bare "Basic" is not.
        if (authorization == null || !authorization.regionMatches(true, 0, AUTHENTICATION_SCHEME, 0, AUTHENTICATION_SCHEME.length())) {
            return null;
        }
        String usernameAndPassword;
        try {
            // Spaces between the scheme and the token are trimmed before decoding. The decoded
            // bytes are read as UTF-8.
            usernameAndPassword = new String(Base64.getDecoder().decode(authorization.substring(AUTHENTICATION_SCHEME.length()).trim()),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // Only the first ':' separates the two parts, so the password may contain ':'. For
        // example, "bob:a:b" gives { "bob", "a:b" }.
        int separator = usernameAndPassword.indexOf(':');
        if (separator < 0) {
            // With no ':', the whole text is the user and the password is empty.
            return new String[] { usernameAndPassword, "" };
        }
        return new String[] { usernameAndPassword.substring(0, separator), usernameAndPassword.substring(separator + 1) };
    }
}
