package com.welbenex.ecs.exception;

/**
 * EC-SIZE-EXPONENTIATION: an exponent that is invalid or out of range.
 */
public class EcSizeExponentiation extends EcAll {
    private static final long serialVersionUID = 1L;

    /**
     * Without a message, the exception name itself goes to EcAll.
     */
    public EcSizeExponentiation() {
        super("EC-SIZE-EXPONENTIATION");
    }

    public EcSizeExponentiation(String message) {
        super(message);
    }
}
