package com.welbenex.api.impl;

import com.welbenex.api.services.SecurityService;
import com.welbenex.api.utils.WebXmlParser;
import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.pgm.Utils;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * Security Service Implementation
 * Handles all security-related operations including authentication and authorization
 */
public class SecurityServiceImpl implements SecurityService {

    private static final String AUTHORIZATION_PROPERTY = "Authorization";
    private static final String AUTHENTICATION_SCHEME = "Basic";
    /**
     * The whole file name must be G, four digits, V and two digits, for example "G0001V00";
     * "g0001v00" and "G001V00" do not match.
     */
    private static final Pattern GDG_PATTERN = Pattern.compile("^G\\d{4}V\\d{2}$");
    
    @Override
    public List<String> getUrlPatternsForUser(HttpHeaders httpHeaders, String userName) {
        List<String> urlPatterns = new ArrayList<>();
        if (userName != null) {
            // First try: get groups from userName directly
            List<String> userGroups = EBP.OurRAC.GetGroupsForUser(userName.toUpperCase());
            
            // Second try: extract username/password from the request and try to authenticate
            if (userGroups == null || userGroups.isEmpty()) {
                String password = getPasswordFromRequest(httpHeaders);
                // Authenticate is called here even when no password was found, unlike in
                // getUserResourceRights and getDiscretePermissions. The group lookup uses the
                // upper-cased name, while Authenticate gets the name as given.
                userGroups = EBP.OurRAC.Authenticate(userName, password);
            }
            
            // With no user or no groups, the result is an empty list.
            if (userGroups != null && !userGroups.isEmpty()) {
                urlPatterns = WebXmlParser.getUrlPatternsForRoles(userGroups);
            }
        }
        return urlPatterns;
    }

    @Override
    public List<String> getUrlPatternsForDefault() {
        // Hard-coded URL definitions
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
    
    @Override
    public String getUserNameFromRequest(HttpHeaders httpHeaders, HttpServletRequest request) {
        // First, try to get userName from request
        String userName = request.getRemoteUser();

        // The container's remote user takes precedence; the Authorization header is decoded only
        // when there is none.
        if (userName == null) {
            // Otherwise, decode the Basic credentials from the request
            // and assume that everything up to the ":" is the username
            String usernameAndPassword = getCredentialsFromRequest(httpHeaders);
            if (usernameAndPassword != null) {
                StringTokenizer tokenizer = new StringTokenizer(usernameAndPassword, ":");
                // StringTokenizer skips empty tokens. A decoded value with no characters other
                // than ":" makes nextToken throw NoSuchElementException.
                userName = tokenizer.nextToken();
            }
        }
        
        return userName;
    }
    
    /**
     * Extract password from HTTP Basic Auth header
     */
    private String getPasswordFromRequest(HttpHeaders httpHeaders) {
        String usernameAndPassword = getCredentialsFromRequest(httpHeaders);
        if (usernameAndPassword != null) {
            // everything after the first ":" is the password, which may itself contain ":"
            int separator = usernameAndPassword.indexOf(':');
            // With no ":" at all, the password is null.
            return separator >= 0 ? usernameAndPassword.substring(separator + 1) : null;
        }
        return null;
    }
    
    /**
     * Extract credentials from HTTP Basic Auth header
     */
    private String getCredentialsFromRequest(HttpHeaders httpHeaders) {
        List<String> authorization = httpHeaders.getRequestHeaders().get(AUTHORIZATION_PROPERTY);
        if (authorization != null && !authorization.isEmpty()) {
            // Only the first Authorization header is used, and "Basic " is removed only as
            // written, case-sensitively. Invalid Base64 makes decode throw
            // IllegalArgumentException, and the bytes are turned into text with the platform
            // default charset.
            String encodedUserPassword = authorization.get(0).replaceFirst(AUTHENTICATION_SCHEME + " ", "");
            return new String(Base64.getDecoder().decode(encodedUserPassword.getBytes()));
        }
        return null;
    }
    
    /**
     * Map file name to security file name for RAC operations
     * (e.g., handle GDG files - use the parent directory name for a GnnnnVnn generation)
     * (e.g., handle PDS file names - convert from file path to dataset name)
     */
    private String getSecurityFileName(String filePath) {
        // filePath must not be null and must be valid on this platform. A root path has no file
        // name, so getFileName() returns null and toString throws.
        Path path = Paths.get(filePath);
        String fileName = path.getFileName().toString();
        
        // Only the immediate directory names the generation: "/u/data/PROD/PAY/G0003V00" gives
        // "PAY", not "PROD.PAY".
        if (GDG_PATTERN.matcher(fileName).matches()) {
            Path parent = path.getParent();
            if (parent != null) {
                fileName = parent.getFileName().toString();
            }
        } else {
        	// convert the file path to a dataset name
        	Path parent = path.getParent();
        	// The file's own name is left out: "/u/data/PROD/PAY/MEM1" gives "PROD.PAY". Without a
        	// "data" or tape library directory, the walk runs up to the root, so "/a/b/c" gives
        	// "a.b".
        	if (parent != null && parent.getFileName() != null) {
        		List<String> parts = new ArrayList<>();

        		// Get the set of directory names that are under tapelib paths
        		Set<String> tapeLibDirNames = getTapeLibraryDirNames();

        		while (parent != null && parent.getFileName() != null) {
        			String part = parent.getFileName().toString();

        			// Stop at "data" directory (case-sensitive, never include it or anything before it)
        			if ("data".equals(part)) {
        				break;
        			}

        			// Stop at tapelib directory names
        			if (tapeLibDirNames.contains(part)) {
        				break;
        			}

        			// Add to front of list (since we're walking backwards)
        			parts.add(0, part);
        			parent = parent.getParent();
        		}

        		// If the first parent is already a stop directory, parts stays empty and the bare
        		// file name is kept, for example "/u/data/X" gives "X".
        		if (!parts.isEmpty()) {
        			fileName = String.join(".", parts);
        		}
        	}
        }
        
        return fileName;
    }

    /**
     * Get the set of directory names that appear immediately under tapelib paths
     * within the first data library directory.
     * 
     * @return a Set of directory names (first directory after the data library for each tapelib path)
     */
    private Set<String> getTapeLibraryDirNames() {
        Set<String> dirNames = new HashSet<>();
        try {
            // Only the first data library is used.
            String[] dataLibs = Utils.DataLib(true);
            List<String> tapeLibs = EBPConfig.getEBPTapeLibs();
            
            if (dataLibs.length > 0 && tapeLibs != null) {
                Path dataLibPath = Paths.get(dataLibs[0]).normalize();
                
                for (String tapeLib : tapeLibs) {
                    if (tapeLib != null) {
                        Path tapeLibPath = Paths.get(tapeLib).normalize();
                        
                        // If tapelib path starts with dataLibPath, get the first directory after dataLibPath
                        if (tapeLibPath.startsWith(dataLibPath) && tapeLibPath.getNameCount() > dataLibPath.getNameCount()) {
                            // Get the first name element after the dataLibPath
                            Path relativePath = dataLibPath.relativize(tapeLibPath);
                            dirNames.add(relativePath.getName(0).toString());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // If there's an error getting tape library paths, return the empty set
        	// and continue processing without tape library records associated to the passed resource
        }
        return dirNames;
    }
    
    @Override
    public List<String> getUserResourceRights(HttpHeaders httpHeaders, String userName, String filePath) {
        List<String> userRights = new ArrayList<>();
        // A null userName also takes this branch.
        if ((EBP.OurRAC == null) || !EBP.OurRAC.IsRACon() || (userName == null)) {
            // RAC Not active, so we assume that everybody has full rights
            userRights.add("alter");
            userRights.add("control");
            userRights.add("update");
            userRights.add("read");

        } else {
            String fileName = getSecurityFileName(filePath);
            List<String> userGroups = null;
            userGroups = EBP.OurRAC.GetGroupsForUser(userName.toUpperCase());
            if (userGroups == null || userGroups.isEmpty()) {
                // No groups found; try authenticating with the password
                // from the authorization header
                String password = getPasswordFromRequest(httpHeaders);
                if (password != null) {
                    userGroups = EBP.OurRAC.Authenticate(userName, password);
                }
            }
            // Each right is asked for separately; no right implies another here. The check methods
            // below treat alter and control as covering update and read.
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
        }
        return userRights;
    }

    @Override
    public void checkReadAccess(String filePath, HttpHeaders httpHeaders, HttpServletRequest request) {
        String userName = getUserNameFromRequest(httpHeaders, request);
        
        // The RAC state is checked before the user name, so with RAC off even a request with no
        // user name passes.
        if ((EBP.OurRAC == null) || !EBP.OurRAC.IsRACon()) {
            // RAC Not active, so we assume that everybody has full rights
            return;
        } else if (userName == null) {
            throw new SecurityException("You don't have permission to view this file: " + filePath);
        } else {
            List<String> userRights = getUserResourceRights(httpHeaders, userName, filePath);
            boolean hasReadAccess = userRights.contains("read") || userRights.contains("update") || 
                                   userRights.contains("alter") || userRights.contains("control");
            if (!hasReadAccess) {
                throw new SecurityException("You don't have permission to view this file: " + filePath);
            }
        }
    }

    @Override
    public void checkUpdateAccess(String filePath, HttpHeaders httpHeaders, HttpServletRequest request) {
        String userName = getUserNameFromRequest(httpHeaders, request);
        
        if ((EBP.OurRAC == null) || !EBP.OurRAC.IsRACon()) {
            // RAC Not active, so we assume that everybody has full rights
            return;
        } else if (userName == null) {
            throw new SecurityException("You don't have permission to edit this file: " + filePath);
        } else {
            List<String> userRights = getUserResourceRights(httpHeaders, userName, filePath);
            boolean hasUpdateAccess = userRights.contains("update") || userRights.contains("alter") || 
                                     userRights.contains("control");
            if (!hasUpdateAccess) {
                throw new SecurityException("You don't have permission to edit this file: " + filePath);
            }
        }
    }

    @Override
    public void checkAlterAccess(String filePath, HttpHeaders httpHeaders, HttpServletRequest request) {
        String userName = getUserNameFromRequest(httpHeaders, request);
        
        if ((EBP.OurRAC == null) || !EBP.OurRAC.IsRACon()) {
            // RAC Not active, so we assume that everybody has full rights
            return;
        } else if (userName == null) {
            throw new SecurityException("You don't have permission to delete this file: " + filePath);
        } else {
            List<String> userRights = getUserResourceRights(httpHeaders, userName, filePath);
            boolean hasAlterAccess = userRights.contains("alter") || userRights.contains("control");
            if (!hasAlterAccess) {
                throw new SecurityException("You don't have permission to delete this file: " + filePath);
            }
        }
    }

    @Override
    public List<String> getDiscretePermissions(HttpHeaders httpHeaders, String userName, String filePath, String... customPermissions) {
        List<String> grantedPermissions = new ArrayList<>();
        // Nothing requested gives an empty list, even when RAC is off.
        if (customPermissions == null || customPermissions.length == 0) {
            return grantedPermissions;
        }
        if ((EBP.OurRAC == null) || !EBP.OurRAC.IsRACon() || (userName == null)) {
            // RAC not active - grant all requested permissions
            grantedPermissions.addAll(Arrays.asList(customPermissions));
            return grantedPermissions;
        }

        String fileName = getSecurityFileName(filePath);

        // Get user groups
        List<String> userGroups = EBP.OurRAC.GetGroupsForUser(userName.toUpperCase());
        if (userGroups == null || userGroups.isEmpty()) {
            // Try authentication if groups not directly available
            String password = getPasswordFromRequest(httpHeaders);
            if (password != null) {
                userGroups = EBP.OurRAC.Authenticate(userName, password);
            }
        }

        // Check each requested discrete permission
        for (String permission : customPermissions) {
            // userGroups may still be null or empty here when no password was sent; Authorize
            // receives it as is.
            if (EBP.OurRAC.Authorize(userName, userGroups, 0, fileName, permission)) {
                grantedPermissions.add(permission);
            }
        }

        return grantedPermissions;
    }
}
