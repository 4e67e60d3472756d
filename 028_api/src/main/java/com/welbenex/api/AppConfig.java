/*
 * Sets up the Jersey application under /api with a binder instance, a CORS filter and package
 * scanning.
 */
package com.welbenex.api;

import javax.ws.rs.ApplicationPath;

import org.glassfish.jersey.server.ResourceConfig;

@ApplicationPath("/api")
public class AppConfig extends ResourceConfig {

    public AppConfig() {
        // Register the new EBP Binder
        register(new EBPApplicationBinder());
        register(CORSFilter.class);

        // The scan is recursive, so subpackages such as impl are included.
        packages(true, "com.welbenex.api");
    }
}
