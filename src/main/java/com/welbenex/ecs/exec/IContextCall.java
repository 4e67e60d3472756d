package com.welbenex.ecs.exec;

/**
 * The handler of a CALL "PROTOCOL:name": it gets the name after the colon, the calling
 * convention, the USING list and the RETURNING item, and gives the call's result.
 */
public interface IContextCall {
    /**
     * name excludes the protocol prefix; the returned object is the call's result.
     */
    Object call(String name, int callingConvention, parameterList params, Object returnCode) throws Throwable;
}
