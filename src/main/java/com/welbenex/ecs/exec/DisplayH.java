package com.welbenex.ecs.exec;

/**
 * A DISPLAY numeric item in the host's zoned form: a signed value has its sign in the zone of
 * the last digit.
 */
public class DisplayH extends Display {
    private static final long serialVersionUID = 1L;

    public DisplayH() {
    }

    public DisplayH(VarInit pic) {
        super(pic);
    }

    /** An 18-digit signed zoned item holding the value. */
    public DisplayH(long value) {
        super(value);
    }

    /**
     * Picture and value follow the same rules as Display. This class adds no behaviour.
     */
    public DisplayH(String picture, String value) {
        super(picture, value);
    }
}
