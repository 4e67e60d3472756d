/*
 * Works out who is calling, from the container's remote user or a Basic Authorization header, and
 * what that caller may reach, by asking EBP.OurRAC for groups, authentication and per-resource
 * authorization. The three check methods first resolve the name through getUserNameFromRequest and
 * then, when RAC is active, get the caller's rights from getUserResourceRights. A file path is
 * first mapped to a security resource name by getSecurityFileName, and header decoding is shared
 * through getCredentialsFromRequest.
 */
package com.welbenex.api.impl;

import com.welbenex.api.services.SecurityService;
import com.welbenex.api.utils.WebXmlParser;
import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.pgm.Utils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.HttpHeaders;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class SecurityServiceImpl implements SecurityService {

    private static final String AUTHORIZATION_PROPERTY = "Authorization";
    private static final String AUTHENTICATION_SCHEME = "Basic";
    /**
     * Matches the whole name only, so G0001V00 matches while g0001V00 or G001V00 do not.
     */
    private static final Pattern GDG_PATTERN = Pattern.compile("^G\\d{4}V\\d{2}$");

    /**
     * Stored groups for the upper-cased name are tried first, and the header password is used only
     * when that lookup yields none. The result is an empty list when userName is null or neither
     * path yields groups; otherwise it is what WebXmlParser returns for those groups.
     */
    @Override
    public List<String> getUrlPatternsForUser(HttpHeaders httpheaders, String userName) {
        List<String> urlPatterns = new ArrayList<>();
        if (userName != null) {
            List<String> userGroups = EBP.OurRAC.GetGroupsForUser(userName.toUpperCase());
            if (userGroups != null && !userGroups.isEmpty()) {
                urlPatterns = WebXmlParser.getUrlPatternsForRoles(userGroups);
            } else {
                String password = getPasswordFromRequest(httpheaders);
                userGroups = EBP.OurRAC.Authenticate(userName, password);
                if (userGroups != null && !userGroups.isEmpty()) {
                    urlPatterns = WebXmlParser.getUrlPatternsForRoles(userGroups);
                }
            }
        }
        return urlPatterns;
    }

    /**
     * Builds a new list on every call with the same fixed page and REST paths, without consulting
     * EBP.OurRAC.
     */
    @Override
    public List<String> getUrlPatternsForDefault() {
        List<String> urlPatterns = new ArrayList<>();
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
        urlPatterns.add("/api/job");
        urlPatterns.add("/api/job/submit");
        urlPatterns.add("/api/jobclass");
        urlPatterns.add("/api/initiator");
        urlPatterns.add("/api/securityinfo");
        urlPatterns.add("/api/file");
        urlPatterns.add("/api/file/delete");
        urlPatterns.add("/api/file/copy");
        urlPatterns.add("/api/file/save");
        urlPatterns.add("/api/file/download");
        urlPatterns.add("/api/operatormessage");
        urlPatterns.add("/api/console");
        urlPatterns.add("/api/node");
        urlPatterns.add("/api/resource");
        urlPatterns.add("/api/catalog");
        urlPatterns.add("/api/catalog/allocate");
        urlPatterns.add("/api/catalog/rename");
        urlPatterns.add("/api/catalog/delete");
        return urlPatterns;
    }

    /**
     * A container-authenticated user always wins. Otherwise the text before the first colon of the
     * decoded header is the name, for example bob from bob:pw. When OurRAC exists, that name is
     * kept only if a password token follows and Authenticate returns a non-empty group list; when
     * OurRAC is null it is returned as given.
     */
    @Override
    public String getUserNameFromRequest(HttpHeaders httpheaders, HttpServletRequest request) {
        String userName = request.getRemoteUser();
        if (userName == null) {
            String usernameAndPassword = getCredentialsFromRequest(httpheaders);
            if (usernameAndPassword != null) {
                // StringTokenizer skips empty tokens, so :pw yields name pw and no password; a
                // password containing a colon is cut there, so bob:a:b authenticates with a.
                StringTokenizer tokenizer = new StringTokenizer(usernameAndPassword, ":");
                userName = tokenizer.nextToken();
                if (EBP.OurRAC != null) {
                    String password = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : null;
                    List<String> userGroups = password != null ? EBP.OurRAC.Authenticate(userName, password) : null;
                    if (userGroups == null || userGroups.isEmpty()) {
                        userName = null;
                    }
                }
            }
        }
        return userName;
    }

    /**
     * Returns only the second colon-separated token. Null comes back only when there is no
     * Authorization header; a decoded value without a second token makes nextToken throw
     * NoSuchElementException.
     */
    private String getPasswordFromRequest(HttpHeaders httpheaders) {
        String usernameAndPassword = getCredentialsFromRequest(httpheaders);
        if (usernameAndPassword != null) {
            StringTokenizer tokenizer = new StringTokenizer(usernameAndPassword, ":");
            tokenizer.nextToken();
            return tokenizer.nextToken();
        }

        return null;
    }

    /**
     * Only the first Authorization value is used. The decoded bytes are turned into a String with
     * the platform default charset, and invalid Base64 makes the decoder throw
     * IllegalArgumentException.
     */
    private String getCredentialsFromRequest(HttpHeaders httpheaders) {
        final List<String> authorization = httpheaders.getRequestHeaders().get(AUTHORIZATION_PROPERTY);
        if (authorization != null && !authorization.isEmpty()) {
            String encodedUserPassword = authorization.get(0).replaceFirst(AUTHENTICATION_SCHEME + " ", "");
            return new String(Base64.getDecoder().decode(encodedUserPassword.getBytes()));
        }

        return null;
    }

    /**
     * Maps a file path to the name passed to Authorize. For example, /x/data/PAY/MASTER/G0001V00
     * gives MASTER, /x/data/PAY/LEDGER/F1 gives PAY.LEDGER, and /x/data/F1 gives F1 because no
     * directories remain below data.
     */
    private String getSecurityFileName(String filePath) {
        Path path = Paths.get(filePath);
        String fileName = path.getFileName().toString();

        // A GDG generation (GnnnnVnn) is secured under its base name, i.e. the parent directory
        if (GDG_PATTERN.matcher(fileName).matches()) {
            Path parent = path.getParent();
            if (parent != null) {
                fileName = parent.getFileName().toString();
            }
        } else {
            // A non-generation name is replaced by its joined parent directories, so the file's
            // own name is not part of the result whenever any directory lies below the root.
            Path parent = path.getParent();
            if (parent != null && parent.getFileName() != null) {
                List<String> parts = new ArrayList<>();
                Set<String> tapeLibDirNames = getTapeLibraryDirNames();

                // Join the directories below the data or tape library root with dots
                for (Path current = parent; current != null && current.getFileName() != null; current = current.getParent()) {
                    String part = current.getFileName().toString();
                    // The walk goes upward, so the nearest data or tape directory ends it. With
                    // neither in the path, every directory up to the root is joined: /a/b/c gives
                    // a.b.
                    if ("data".equals(part) || tapeLibDirNames.contains(part)) {
                        break;
                    }
                    parts.add(0, part);
                }

                if (!parts.isEmpty()) {
                    fileName = String.join(".", parts);
                }

                return fileName;
            }
        }

        return fileName;
    }

    /**
     * Collects the first path component of each tape library that lies strictly below the first
     * data library. For example, data library /ebp/data with tape library /ebp/data/TAPE1/vols
     * adds TAPE1. Any exception leaves the set empty, so only data then stops the walk in
     * getSecurityFileName.
     */
    private Set<String> getTapeLibraryDirNames() {
        Set<String> dirNames = new HashSet<>();
        try {
            String[] dataLibs = Utils.DataLib(true);
            List<String> tapeLibs = EBPConfig.getEBPTapeLibs();
            if (dataLibs.length > 0 && tapeLibs != null) {
                Path dataLibPath = Paths.get(dataLibs[0]).normalize();
                for (String tapeLib : tapeLibs) {
                    if (tapeLib != null) {
                        Path tapeLibPath = Paths.get(tapeLib).normalize();
                        if (tapeLibPath.startsWith(dataLibPath) && tapeLibPath.getNameCount() > dataLibPath.getNameCount()) {
                            Path relativePath = dataLibPath.relativize(tapeLibPath);
                            dirNames.add(relativePath.getName(0).toString());
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return dirNames;
    }

    /**
     * Without OurRAC, with RAC off, or with no user name, all four rights are granted. Otherwise
     * each right is asked for separately with groups from GetGroupsForUser or, failing those, from
     * Authenticate; those groups may still be null when passed to Authorize.
     */
    @Override
    public List<String> getUserResourceRights(HttpHeaders httpheaders, String userName, String filePath) {
        List<String> userRights = new ArrayList<>();

        if (EBP.OurRAC != null && EBP.OurRAC.IsRACon() && userName != null) {
            String fileName = getSecurityFileName(filePath);

            List<String> userGroups = EBP.OurRAC.GetGroupsForUser(userName.toUpperCase());
            if (userGroups == null || userGroups.isEmpty()) {
                String password = getPasswordFromRequest(httpheaders);
                if (password != null) {
                    userGroups = EBP.OurRAC.Authenticate(userName, password);
                }
            }

            if (EBP.OurRAC.Authorize(userName, userGroups, 0, fileName, "alter")) {
                userRights.add("alter");
            }
            if (EBP.OurRAC.Authorize(userName, userGroups, 0, fileName, "control")) {
                userRights.add("control");
            }
            if (EBP.OurRAC.Authorize(userName, userGroups, 0, fileName, "update")) {
                userRights.add("update");
            }
            if (EBP.OurRAC.Authorize(userName, userGroups, 0, fileName, "read")) {
                userRights.add("read");
            }
        } else {
            userRights.add("alter");
            userRights.add("control");
            userRights.add("update");
            userRights.add("read");
        }

        return userRights;
    }

    @Override
    public void checkReadAccess(String filePath, HttpHeaders httpHeaders, HttpServletRequest request) {
        // The name is resolved before the RAC check, so a malformed Authorization header can throw
        // here even when RAC is off.
        String userName = getUserNameFromRequest(httpHeaders, request);

        if (EBP.OurRAC == null || !EBP.OurRAC.IsRACon()) {
            return;
        }
        if (userName == null) {
            throw new SecurityException("You don't have permission to view this file: " + filePath);
        }

        List<String> userRights = getUserResourceRights(httpHeaders, userName, filePath);
        // Any of the four rights allows reading.
        boolean hasReadAccess = userRights.contains("read") || userRights.contains("update") || 
                               userRights.contains("alter") || userRights.contains("control");

        if (!hasReadAccess) {
            throw new SecurityException("You don't have permission to view this file: " + filePath);
        }
    }

    @Override
    public void checkUpdateAccess(String filePath, HttpHeaders httpHeaders, HttpServletRequest request) {
        // The name is resolved before the RAC check, so header decoding errors surface here too,
        // whether or not RAC is active.
        String userName = getUserNameFromRequest(httpHeaders, request);

        if (EBP.OurRAC == null || !EBP.OurRAC.IsRACon()) {
            return;
        }
        if (userName == null) {
            throw new SecurityException("You don't have permission to edit this file: " + filePath);
        }

        List<String> userRights = getUserResourceRights(httpHeaders, userName, filePath);
        // Read alone is not enough; update, alter or control allows editing.
        boolean hasUpdateAccess = userRights.contains("update") || userRights.contains("alter") || 
                                 userRights.contains("control");

        if (!hasUpdateAccess) {
            throw new SecurityException("You don't have permission to edit this file: " + filePath);
        }
    }

    @Override
    public void checkAlterAccess(String filePath, HttpHeaders httpHeaders, HttpServletRequest request) {
        // The name is resolved before the RAC check, so a malformed header can throw even when RAC
        // is off.
        String userName = getUserNameFromRequest(httpHeaders, request);

        if (EBP.OurRAC == null || !EBP.OurRAC.IsRACon()) {
            return;
        }
        if (userName == null) {
            throw new SecurityException("You don't have permission to delete this file: " + filePath);
        }

        List<String> userRights = getUserResourceRights(httpHeaders, userName, filePath);
        // Only alter or control allows deleting, which is the strictest of the three checks.
        boolean hasAlterAccess = userRights.contains("alter") || userRights.contains("control");

        if (!hasAlterAccess) {
            throw new SecurityException("You don't have permission to delete this file: " + filePath);
        }
    }
}
