package com.welbenex.ecs.libcall;

import com.welbenex.ecs.exec.ICallableProgramGiving;
import com.welbenex.ecs.exec.parameterList;

/**
 * Base of the library routines that only implement callGiving(parameterList) (the nested
 * routines of C and P). CALL without GIVING, and a call without parameters, go to that method;
 * a routine that overrides nothing does nothing and gives no value.
 */
public class DefaultCall implements ICallableProgramGiving {

    @Override
    public void call() throws Throwable {
        // Every entry point funnels into callGiving(parameterList), and the no-parameter forms
        // pass null, so an override must accept a null parameter list.
        callGiving(null);
    }

    @Override
    public void call(parameterList param) throws Throwable {
        callGiving(param);
    }

    @Override
    public Object callGiving() throws Throwable {
        return callGiving(null);
    }

    @Override
    public Object callGiving(parameterList param) throws Throwable {
        return null;
    }

    @Override
    public void cancel() {
    }

    @Override
    public String redirectCall() {
        return null;
    }
}
