package com.welbenex.ecs.exception;

/**
 * EC-PROGRAM-PTR-NULL: a CALL or PERFORM through a program pointer that points at no program.
 */
public class EcProgramPtrNull extends EcAll {
    private static final long serialVersionUID = 1L;

    /**
     * Without a message, the exception name itself is passed to EcAll.
     */
    public EcProgramPtrNull() {
        super("EC-PROGRAM-PTR-NULL");
    }

    public EcProgramPtrNull(String message) {
        super(message);
    }
}
