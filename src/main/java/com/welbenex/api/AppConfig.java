package com.welbenex.api;

import javax.ws.rs.ApplicationPath;

import org.glassfish.jersey.server.ResourceConfig;

/**
 * All resources, providers and the auth filter are served under the /api base path.
 */
@ApplicationPath("/api")
public class AppConfig extends ResourceConfig {
  /**
   * Registration runs once when the container builds this config; the package scan is recursive,
   * so any resource class below this package is exposed.
   */
  public AppConfig() {
    // Binding service
    register(new EBPApplicationBinder());
    // Register the Auth filter
    register(AuthenticationFilter.class);
    // Registering controllers
    packages(true, "com.welbenex.api");
  }
}
