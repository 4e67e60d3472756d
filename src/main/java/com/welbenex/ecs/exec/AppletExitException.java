package com.welbenex.ecs.exec;

/**
 * Raised instead of ending the JVM when a program running as an applet would STOP RUN.
 */
public class AppletExitException extends RuntimeException {
    /**
     * RuntimeException is serializable, so this fixes the stream identifier for the class.
     */
    private static final long serialVersionUID = 1L;

    public AppletExitException(String message) {
        super(message);
    }
}
