package com.welbenex.ecs.exception;

/**
 * EC-IMP-...: an implementor-defined exception that has no class of its own; the factory sets its
 * name, file and line.
 */
public class EcImp extends EcAll {
    private static final long serialVersionUID = 1L;

    /**
     * It starts with the bare name; the factory then sets the specific name.
     */
    public EcImp() {
        super("EC-IMP");
    }
}
