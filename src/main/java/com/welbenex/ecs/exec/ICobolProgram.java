package com.welbenex.ecs.exec;

import java.io.Serializable;

/**
 * A compiled COBOL program. Its main calls Context.initializeApplication(this, args), which calls
 * setup(null): the program makes its own Context. When another program CALLs it, the runtime
 * gives it the Context of the call and the USING list (ICallable.call(Context, parameterList));
 * setup binds it to that Context.
 */
public interface ICobolProgram extends ICallable, ICallableProgramGiving, ICobolInterface, Serializable {
    /**
     * Returns the Context the program runs in; null, as passed from main, makes the program build
     * its own.
     */
    Context setup(Context passContext);
}
