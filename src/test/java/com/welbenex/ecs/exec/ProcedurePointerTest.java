/*
 * Checks that a ProcedurePointer set to a Runnable runs it through each perform form and through
 * copies made by constructor or by assignment. Also checks that an ExitProgramException raised in
 * a called program passes out of perform.
 */
package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** Procedure pointers set to a Runnable. */
class ProcedurePointerTest {
    @Test
    void aRunnableTargetRunsThroughEveryPerformAndSurvivesCopies() {
        AtomicInteger runs = new AtomicInteger();
        ProcedurePointer pointer = new ProcedurePointer();
        pointer.setProcedure((Runnable) runs::incrementAndGet);

        // The two numbered performs add two runs between them and the three copies add one each,
        // giving 5.
        pointer.perform(3);
        pointer.perform(0, 3);
        new ProcedurePointer(pointer).perform();
        new ProcedurePointer((Variable) pointer).perform();
        ProcedurePointer assigned = new ProcedurePointer();
        assigned.setProcedurePointer((Object) pointer);
        assigned.perform();

        assertEquals(5, runs.get());
    }

    @Test
    void aStopRunInTheCalledProgramReachesTheCaller() {
        ProcedurePointer pointer = new ProcedurePointer();
        pointer.setProcedure(new ICallableProgram() {
            // call() itself throws the STOP RUN exit, so perform must pass it on rather than
            // absorb it.
            public void call() { throw new ExitProgramException("STOP RUN"); }
            public void call(parameterList parameters) { call(); }
            public void cancel() { }
            public String redirectCall() { return null; }
        });

        assertThrows(ExitProgramException.class, pointer::perform);
    }
}
