package com.welbenex.etp.transaction.presentation;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>The CSPNonceFilter sets up a random Content Security Policy nonce for requests
 * whose URI ends with "servlet" (or "SERVLET"): the nonce is stored in the request attribute
 * cspNonce and used in the Content-Security-Policy header.
 * </p><p>Every response gets the X-Frame-Options header set to SAMEORIGIN.
 * </p>
 */

public class CSPNonceFilter implements Filter {
	
    /**
     * 32 random bytes encode to 44 Base64 characters, including one '=' of padding.
     */
    private static final int NONCE_SIZE = 32;
    private static final String CSP_NONCE_ATTRIBUTE = "cspNonce";
    /**
     * One generator per filter instance, shared by every request this filter handles.
     */
    private SecureRandom secureRandom = new SecureRandom();
    
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
  
    }

    @Override
    public void destroy() {

    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
            FilterChain filterChain) throws IOException, ServletException {
    	
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        // if the URI ends with "servlet" then set a CSP header
        String uri = request.getRequestURI();
        
        // The match is case-sensitive. Only "servlet" and "SERVLET" match, so a URI ending in
        // "Servlet" gets no CSP header.
        if(uri != null && (uri.endsWith("servlet") || uri.endsWith("SERVLET"))) {
        byte[] bytes = new byte[NONCE_SIZE];
        secureRandom.nextBytes(bytes);
        String nonce = Base64.getEncoder().encodeToString(bytes);
        // Set before the chain runs so the page can put the same nonce on its script tags. With
        // this policy, scripts without the nonce and not from 'self' are refused.
        request.setAttribute(CSP_NONCE_ATTRIBUTE, nonce);
        // restricts <object> and <script> content
        response.setHeader("Content-Security-Policy"," object-src 'none'; script-src 'self' 'nonce-" + nonce + "'");
        response.setHeader("X-Frame-Options", "SAMEORIGIN");
      //The X-Frame-Options HTTP response header can be used to indicate whether a browser 
      //should be allowed to render a page in a <frame>, <iframe>, <embed> or <object> . 
      //Sites can use this to avoid clickjacking attacks, by ensuring that their content 
      //is not embedded into other sites.
        }else {
        	
        	response.setHeader("X-Frame-Options", "SAMEORIGIN");
        }
             
       // Headers are set before the chain because they cannot be added once the response is
       // committed.
       filterChain.doFilter(servletRequest, servletResponse);
    }
}
