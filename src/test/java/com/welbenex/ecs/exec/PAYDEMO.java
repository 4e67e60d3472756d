package com.welbenex.ecs.exec;

/**
 * Example program, written the way the runtime expects a compiled COBOL program:
 *
 * <pre>
 *  WORKING-STORAGE SECTION.
 *  01 WS-RECORD.
 *     05 WS-NAME    PIC X(10) VALUE "ALICE".
 *     05 WS-AMOUNT  PIC S9(5)V99.
 *     05 WS-TOTAL   PIC S9(7)V99 COMP-3.
 *     05 WS-COUNT   PIC S9(4) COMP.
 *     05 WS-TABLE.
 *        10 WS-ENTRY PIC 9(3) OCCURS 3.
 *  01 WS-SHORT      PIC 9(3).
 *  PROCEDURE DIVISION.
 *      MOVE 1234.567 TO WS-AMOUNT
 *      MOVE WS-AMOUNT TO WS-TOTAL
 *      ADD 10 TO WS-TOTAL
 *      MOVE 3 TO WS-COUNT
 *      MOVE 7 TO WS-ENTRY(1)  MOVE 8 TO WS-ENTRY(2)  MOVE 9 TO WS-ENTRY(3)
 *      COMPUTE WS-AMOUNT ROUNDED = WS-TOTAL / WS-COUNT
 *      COMPUTE WS-SHORT = WS-TOTAL ON SIZE ERROR DISPLAY "SIZE ERROR"
 *      IF WS-ENTRY(2) > WS-ENTRY(1) DISPLAY "ASCENDING"
 *      DISPLAY WS-NAME WS-AMOUNT
 *      CALL "SUBDEMO" USING BY REFERENCE WS-NAME BY CONTENT WS-AMOUNT
 *      DISPLAY WS-NAME " RC=" RETURN-CODE
 *      STOP RUN.
 * </pre>
 */
public class PAYDEMO implements ICobolProgram {
    private static final long serialVersionUID = 1L;
    public static final String _programId = "PAYDEMO";
    public transient Context _context;

    /**
     * WS-RECORD takes bytes 0-32 and WS-SHORT 33-35.
     */
    final Memory ws = new Memory(40);
    final Variable wsRecord = new Variable();
    final Variable wsName = new Variable();
    final DisplayP wsAmount = new DisplayP();
    final PackedDecimalI wsTotal = new PackedDecimalI();
    final Binary wsCount = new Binary();
    final Variable wsTable = new Variable();
    final DisplayP wsEntry = new DisplayP();
    final DisplayP wsShort = new DisplayP();
    /** DISPLAY output of the last run, one line per DISPLAY. */
    final StringBuilder out = new StringBuilder();

    public PAYDEMO() {
        // 33 bytes: name 10, amount 7, packed total 5, binary count 2, table 3*3.
        wsRecord.declare(ws, 0, 33, "WS-RECORD", null, null, null, wsName, wsShort, 0);
        wsName.declare(ws, 0, 10, "WS-NAME", null, "ALICE", wsRecord, null, wsAmount, 0);
        wsAmount.declare(ws, 10, 7, "WS-AMOUNT", 7, null, wsRecord, null, wsTotal, 0x4400000, 2, 0);
        // S9(7)V99 packed: 9 digits and a sign in 5 bytes.
        wsTotal.declare(ws, 17, 5, "WS-TOTAL", 9, null, wsRecord, null, wsCount, 0x4400000, 2, 0);
        // S9(4) COMP takes 2 bytes.
        wsCount.declare(ws, 22, 2, "WS-COUNT", 4, null, wsRecord, null, wsTable, 0x4400000);
        wsTable.declare(ws, 24, 9, "WS-TABLE", null, null, wsRecord, wsEntry, null, 0);
        // Three 3-byte entries from offset 24.
        wsEntry.declare(ws, 24, 3, "WS-ENTRY", 3, null, wsTable, null, null, 0x4000000, 1, 3, null);
        wsShort.declare(ws, 33, 3, "WS-SHORT", 3, null, null, null, null, 0x4000000);
    }

    public static void main(String[] args) {
        PAYDEMO program = new PAYDEMO();
        // The same steps as DemoProgram.run, without an argument.
        Context.initializeApplication(program, args);
        try {
            program.call();
        } catch (Throwable t) {
            CobolException.dumpError(program, t, false);
        }
        Context.applicationExit();
    }

    private void display(String line) {
        out.append(line).append('\n');
        _context.system().display(line);
    }

    @Override
    public void call() throws Throwable {
        // A MOVE without ROUNDED: 1234.567 is cut to two decimals, 1234.56.
        wsAmount.move(1234.567);
        wsTotal.move(wsAmount);
        // 1234.56 + 10 = 1244.56.
        wsTotal.add(10);
        wsCount.move(3);
        wsEntry.subscript(1).move(7);
        wsEntry.subscript(2).move(8);
        wsEntry.subscript(3).move(9);
        // ROUNDED: 1244.56 / 3 = 414.853..., stored as 414.85.
        wsAmount.moveR(Numeric.divGiving(wsTotal, wsCount));
        // 1244 has four integer digits and WS-SHORT three, so moveSE flags a size error.
        wsShort.moveSE(wsTotal);
        if (wsShort.isSizeError())
            display("SIZE ERROR");
        // Compares the values 8 and 7 through Numeric.
        if (((Numeric) wsEntry.subscript(2)).compare((Numeric) wsEntry.subscript(1)) > 0)
            display("ASCENDING");
        display(wsName.toString() + wsAmount.toDisplayString());
        // false passes WS-NAME BY REFERENCE; true with a new Variable passes the amount BY
        // CONTENT, as in the CALL above.
        parameterList using = new parameterList();
        using.add(wsName, false);
        using.add(new Variable(wsAmount), true);
        // The called name is the class name of SUBDEMO.
        _context.call(SUBDEMO.class.getName(), 0, null, using);
        // RETURN-CODE as the called program left it.
        display(wsName.toString() + " RC=" + _context.getReturnInt());
    }

    @Override
    public Context setup(Context passContext) {
        _context = passContext;
        if (_context == null)
            _context = new Context(passContext, _programId, this);
        else
            _context.setupContext(passContext, _programId, this);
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
