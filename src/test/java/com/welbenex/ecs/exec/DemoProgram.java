package com.welbenex.ecs.exec;

/**
 * The entry points that every compiled program has and that the example programs below PAYDEMO
 * share: setup makes the program's Context, call runs its procedure division, DISPLAY lines are
 * kept in {@link #out} as well.
 */
public abstract class DemoProgram implements ICobolProgram {
    private static final long serialVersionUID = 1L;
    /**
     * Transient, so it is not serialized with the program; setup sets it on each call.
     */
    public transient Context _context;
    /** DISPLAY output of the last run, one line per DISPLAY. */
    final StringBuilder out = new StringBuilder();

    /**
     * The name under which setup registers the program with its Context.
     */
    abstract String programId();

    /** The program's main: the first argument, when given, is moved to {@code argument}. */
    static void run(DemoProgram program, Variable argument, String[] args) {
        Context.initializeApplication(program, args);
        // The argument is moved only when one is given and the program names a variable for it;
        // GUIDEMO passes null.
        if (args.length > 0 && argument != null)
            argument.move(args[0]);
        try {
            program.call();
        } catch (Throwable t) {
            // Throwable is caught, Errors included, so applicationExit runs after any failure.
            CobolException.dumpError(program, t, false);
        }
        Context.applicationExit();
    }

    void display(String line) {
        out.append(line).append('\n');
        _context.system().display(line);
    }

    @Override
    public Context setup(Context passContext) {
        _context = passContext;
        // A null pass makes a new Context; otherwise the passed one is reused and set up for this
        // program.
        if (_context == null)
            _context = new Context(passContext, programId(), this);
        else
            _context.setupContext(passContext, programId(), this);
        return _context;
    }

    @Override
    public Object call(Context context) throws Throwable {
        setup(context);
        call();
        return null;
    }

    @Override
    public Object call(Context context, parameterList parameters) throws Throwable {
        // Parameters are dropped here and below; every entry point runs the same procedure
        // division.
        return call(context);
    }

    @Override
    public void call(parameterList parameters) throws Throwable {
        call();
    }

    @Override
    public Object callGiving() throws Throwable {
        call();
        return null;
    }

    @Override
    public Object callGiving(parameterList parameters) throws Throwable {
        return callGiving();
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
