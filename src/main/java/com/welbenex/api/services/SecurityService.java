package com.welbenex.api.services;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;

import java.util.List;

/**
 * Security Service Interface
 * Handles all security-related operations including authentication and authorization
 */
public interface SecurityService {
    
    /**
     * Get URL patterns that the specified user has permission to access.
     * Uses RAC to get the user's group membership (authenticating with the
     * request's password if no groups are found), then compares them to the
     * web.xml security constraints.
     * 
     * @param httpHeaders The HTTP headers from the request
     * @param userName The user name
     * @return List of URL patterns user is allowed to access
     */
    List<String> getUrlPatternsForUser(HttpHeaders httpHeaders, String userName);
    
    /**
     * Get the default list of URL patterns.
     * 
     * @return List of default URL patterns
     */
    List<String> getUrlPatternsForDefault();
    
    /**
     * Get username from request with fallback mechanisms
     * 
     * @param httpHeaders The HTTP headers from the request
     * @param request The HTTP servlet request
     * @return The user name
     */
    String getUserNameFromRequest(HttpHeaders httpHeaders, HttpServletRequest request);    
         
    /**
     * Get the security rights this user has to the indicated file.
     * 
     * @param httpHeaders The HTTP headers from the request
     * @param userName The user name
     * @param filePath the resource to be checked
     * @return List of rights (alter, control, update, read) the user has to this resource
     */
    List<String> getUserResourceRights(HttpHeaders httpHeaders, String userName, String filePath);
    
    /**
     * Check if user has read access to the specified resource.
     * 
     * @param filePath the file resource to be accessed
     * @param httpHeaders The HTTP headers from the request
     * @param request The HTTP servlet request
     * @throws SecurityException if user doesn't have read access
     */
    void checkReadAccess(String filePath, HttpHeaders httpHeaders, HttpServletRequest request);
    
    /**
     * Check if user has update access to the specified resource.
     * 
     * @param filePath the file resource to be accessed
     * @param httpHeaders The HTTP headers from the request
     * @param request The HTTP servlet request
     * @throws SecurityException if user doesn't have update access
     */
    void checkUpdateAccess(String filePath, HttpHeaders httpHeaders, HttpServletRequest request);
    
    /**
     * Check if user has alter access to the specified resource.
     * 
     * @param filePath the file resource to be accessed
     * @param httpHeaders The HTTP headers from the request
     * @param request The HTTP servlet request
     * @throws SecurityException if user doesn't have alter access
     */
    void checkAlterAccess(String filePath, HttpHeaders httpHeaders, HttpServletRequest request);
    
    /**
     * Get discrete permissions for the specified user and resource.
     * Checks each of the provided custom permission names against the RAC system.
     * If RAC is not active, grants all requested permissions.
     * 
     * @param httpHeaders The HTTP headers from the request
     * @param userName The user name
     * @param filePath the resource to be checked
     * @param customPermissions Variable number of custom permission names to check
     * @return List of granted permission names
     */
    List<String> getDiscretePermissions(HttpHeaders httpHeaders, String userName, String filePath, String... customPermissions);
}
