package com.welbenex.ecs.exception;

/**
 * EC-PROGRAM-RESOURCES: a called program could not be loaded for want of resources.
 */
public class EcProgramResources extends EcAll {
    private static final long serialVersionUID = 1L;

    /**
     * Without a message, the exception name itself is passed to EcAll.
     */
    public EcProgramResources() {
        super("EC-PROGRAM-RESOURCES");
    }

    public EcProgramResources(String message) {
        super(message);
    }
}
