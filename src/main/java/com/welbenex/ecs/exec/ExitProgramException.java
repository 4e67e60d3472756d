package com.welbenex.ecs.exec;

/**
 * Thrown to leave the running program (EXIT PROGRAM / GOBACK) back to its caller.
 */
public class ExitProgramException extends RuntimeException {
    /**
     * Kept fixed because the class adds no serialized state of its own.
     */
    private static final long serialVersionUID = 1L;

    public ExitProgramException() {
        super();
    }

    public ExitProgramException(String message) {
        super(message);
    }
}
