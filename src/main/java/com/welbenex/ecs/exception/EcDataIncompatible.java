package com.welbenex.ecs.exception;

/**
 * EC-DATA-INCOMPATIBLE: data of the wrong kind for the operation (for example a bad procedure pointer).
 */
public class EcDataIncompatible extends EcAll {
    private static final long serialVersionUID = 1L;

    /**
     * Without a message, the exception name itself is passed to EcAll.
     */
    public EcDataIncompatible() {
        super("EC-DATA-INCOMPATIBLE");
    }

    public EcDataIncompatible(String message) {
        super(message);
    }
}
