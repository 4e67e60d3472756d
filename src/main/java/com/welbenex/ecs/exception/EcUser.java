package com.welbenex.ecs.exception;

/**
 * EC-USER and every name outside the EC-IMP- space that a RAISE gives; the factory sets its name,
 * file and line.
 */
public class EcUser extends EcAll {
    private static final long serialVersionUID = 1L;

    /**
     * It starts as EC-USER; the factory then sets the name, file and line.
     */
    public EcUser() {
        super("EC-USER");
    }
}
