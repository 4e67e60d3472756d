package com.welbenex.ecs.exception;

/**
 * EC-FLOW-IMP-STOP-INVALID: STOP RUN or EXIT where the environment forbids ending the run unit.
 */
public class EcFlowImpStopInvalid extends EcAll {
    private static final long serialVersionUID = 1L;

    /**
     * Without a message, the exception name itself is passed to EcAll.
     */
    public EcFlowImpStopInvalid() {
        super("EC-FLOW-IMP-STOP-INVALID");
    }

    public EcFlowImpStopInvalid(String message) {
        super(message);
    }
}
