package com.welbenex.ecs.exec;

/**
 * Example program that prints a report page through the printer library calls, written the way
 * the runtime expects a compiled COBOL program:
 *
 * <pre>
 *  WORKING-STORAGE SECTION.
 *  01 WS-PRINTER PIC X(40).
 *  01 WS-STATUS  PIC S9(4).
 *  PROCEDURE DIVISION.
 *      ACCEPT WS-PRINTER FROM COMMAND-LINE
 *      CALL "P$SETDEFAULTUNITS" USING "I"
 *      CALL "P$OPEN" USING WS-PRINTER GIVING WS-STATUS
 *      IF WS-STATUS NOT = 0 DISPLAY "NO PRINTER" STOP RUN.
 *      CALL "P$SETFONT" USING "FACE-NAME" "SansSerif" "HEIGHT" 14 "BOLD" 1
 *      CALL "P$TEXTOUT" USING "Customer report" 1 1 GIVING WS-STATUS
 *      CALL "P$CLEARFONT"
 *      CALL "P$TEXTOUT" USING "Alice Smith      250.00" 1 1.5
 *      CALL "P$TEXTOUT" USING "Bob Jones         75.00" 1 1.75
 *      CALL "P$DRAWBOX" USING 0.8 0.7 "A" "I" 4 1.3 "I"
 *      CALL "P$EJECT"
 *      CALL "P$TEXTOUT" USING "Page 2: total 325.00" 1 1
 *      CALL "P$CLOSE"
 *      DISPLAY "PRINTED".
 *      STOP RUN.
 * </pre>
 *
 * The printer is named on the command line (a print queue, or nothing for the default printer).
 */
public class PRINTDEMO extends DemoProgram {
    private static final long serialVersionUID = 1L;
    String printer = "";
    String result;
    Object textOutStatus;

    public static void main(String[] args) {
        PRINTDEMO program = new PRINTDEMO();
        if (args.length > 0)
            program.printer = String.join(" ", args);
        run(program, null, args);
    }

    @Override
    String programId() {
        return "PRINTDEMO";
    }

    /** CALL name USING the values (literals by content); the value it gives. */
    Object call(String name, Object... values) throws Throwable {
        parameterList using = new parameterList();
        for (Object v : values)
            using.add(new Variable(String.valueOf(v)), true);
        return _context.call(name, 0, null, using);
    }

    @Override
    public void call() throws Throwable {
        // Units are set before P$OPEN, and every later position and size (1, 1.5, 0.8, 4) is read
        // in them.
        call("P$SETDEFAULTUNITS", "I");
        Object status = call("P$OPEN", printer);
        // A padded status such as " 0" still counts as success after trimming; a null status
        // becomes "null" and fails.
        if (!"0".equals(String.valueOf(status).trim())) {
            result = "NO PRINTER";
            _context.system().display(result);
            // After a failed open nothing else is called, not even P$CLOSE.
            return;
        }
        call("P$SETFONT", "FACE-NAME", "SansSerif", "HEIGHT", "14", "BOLD", "1");
        // Only the first TEXTOUT's status is kept; the others are ignored.
        textOutStatus = call("P$TEXTOUT", "Customer report", "1", "1", "A", "I");
        call("P$CLEARFONT");
        call("P$TEXTOUT", "Alice Smith      250.00", "1", "1.5", "A", "I");
        call("P$TEXTOUT", "Bob Jones         75.00", "1", "1.75", "A", "I");
        call("P$DRAWBOX", "0.8", "0.7", "A", "I", "4", "1.3", "I");
        // EJECT ends page one, so the text at 1, 1 below goes to the top of page two.
        call("P$EJECT");
        call("P$TEXTOUT", "Page 2: total 325.00", "1", "1", "A", "I");
        call("P$CLOSE");
        result = "PRINTED";
        _context.system().display(result);
    }
}
