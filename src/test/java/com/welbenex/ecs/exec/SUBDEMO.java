/*
 * Subprogram that points its two linkage items at the caller's first two parameters, stores "BOB"
 * and zero through them, and sets return code 4. setup builds the Context on first use and
 * refreshes it on later calls. call(Context, parameterList) runs setup and then the body.
 * callGiving(parameterList) runs the body without setup.
 */
package com.welbenex.ecs.exec;

/**
 * The program PAYDEMO calls:
 *
 * <pre>
 *  LINKAGE SECTION.
 *  01 LK-NAME   PIC X(10).
 *  01 LK-AMOUNT PIC S9(5)V99.
 *  PROCEDURE DIVISION USING LK-NAME LK-AMOUNT.
 *      MOVE "BOB" TO LK-NAME
 *      MOVE 0 TO LK-AMOUNT
 *      MOVE 4 TO RETURN-CODE
 *      GOBACK.
 * </pre>
 */
public class SUBDEMO implements ICobolProgram {
    private static final long serialVersionUID = 1L;
    public static final String _programId = "SUBDEMO";
    public transient Context _context;
    final Variable lkName = new Variable();
    final DisplayP lkAmount = new DisplayP();

    public SUBDEMO() {
        // The item has no storage of its own: it points at data only after call gives it a
        // parameter's address.
        lkName.declare(null, 0, 10, "LK-NAME", null, null, null, null, null, 0);
        lkAmount.declare(null, 0, 7, "LK-AMOUNT", 7, null, null, null, null, 0x4400000, 2, 0);
    }

    @Override
    public void call(parameterList parameters) throws Throwable {
        // After this, moves change the caller's own variables, not a copy.
        lkName.setAddressToAddress(parameters.getVariable(0));
        lkAmount.setAddressToAddress(parameters.getVariable(1));
        lkName.move("BOB");
        lkAmount.move(0);
        _context.setReturnCode(4);
    }

    @Override
    public Object call(Context context, parameterList parameters) throws Throwable {
        setup(context);
        call(parameters);
        return null;
    }

    @Override
    public Object call(Context context) throws Throwable {
        setup(context);
        return null;
    }

    @Override
    public Context setup(Context passContext) {
        // The first setup creates the context, and later ones reuse it for the new caller.
        if (_context == null)
            _context = new Context(passContext, _programId, this);
        else
            _context.setupContext(passContext, _programId, this);
        return _context;
    }

    @Override
    public void call() throws Throwable {
    }

    @Override
    public Object callGiving() throws Throwable {
        return null;
    }

    @Override
    public Object callGiving(parameterList parameters) throws Throwable {
        // setup is not run here, so _context must already be set or setReturnCode has no context.
        call(parameters);
        return null;
    }

    @Override
    public void cancel() {
    }

    @Override
    public String redirectCall() {
        return null;
    }

    @Override
    public void perform(int from, int thru) throws Throwable {
    }

    @Override
    public void run(int from, int thru) throws Throwable {
    }

    @Override
    public void run() {
    }
}
