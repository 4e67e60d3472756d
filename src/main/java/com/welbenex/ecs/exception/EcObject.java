package com.welbenex.ecs.exception;

/**
 * RAISE of an object that is not an unchecked exception: the object travels as the exception
 * object (a checked exception as the cause).
 */
public class EcObject extends EcAll {
    private static final long serialVersionUID = 1L;

    public EcObject(Object object) {
        super(object);
    }

    /**
     * This form also passes the source file name and location on to EcAll.
     */
    public EcObject(Object object, String filename, int location) {
        super(object, filename, location);
    }
}
