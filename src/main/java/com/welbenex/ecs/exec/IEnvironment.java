package com.welbenex.ecs.exec;

/**
 * The runtime's parameters (settings by name).
 */
public interface IEnvironment {
    /**
     * Looks up one runtime setting by its name.
     */
    String getParameter(String name);
}
