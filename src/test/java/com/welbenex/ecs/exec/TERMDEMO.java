package com.welbenex.ecs.exec;

/**
 * Example program with a character screen, written the way the runtime expects a compiled COBOL
 * program that uses ACCEPT and DISPLAY at positions:
 *
 * <pre>
 *  WORKING-STORAGE SECTION.
 *  01 WS-NAME    PIC X(20).
 *  01 WS-AMOUNT  PIC X(8).
 *  PROCEDURE DIVISION.
 *      DISPLAY "CUSTOMER ENTRY" LINE 1 COL 10
 *      DISPLAY "NAME:"   LINE 3 COL 2
 *      ACCEPT WS-NAME    LINE 3 COL 10
 *      DISPLAY "AMOUNT:" LINE 4 COL 2
 *      ACCEPT WS-AMOUNT  LINE 4 COL 10
 *      DISPLAY "SAVED " WS-NAME " " WS-AMOUNT LINE 6 COL 2
 *      STOP RUN.
 * </pre>
 *
 * It runs on the terminal (curses), or for a client of the socket server (run.server).
 */
public class TERMDEMO extends DemoProgram {
    private static final long serialVersionUID = 1L;

    /**
     * 28 bytes: WS-NAME takes 0 to 20 and WS-AMOUNT takes 20 to 28.
     */
    final Memory ws = new Memory(28);
    final Variable wsName = new Variable();
    final Variable wsAmount = new Variable();
    String result;

    public TERMDEMO() {
        wsName.declare(ws, 0, 20, "WS-NAME", null, null, null, null, null, 0);
        wsAmount.declare(ws, 20, 8, "WS-AMOUNT", null, null, null, null, null, 0);
    }

    public static void main(String[] args) {
        TERMDEMO program = new TERMDEMO();
        run(program, null, args);
    }

    @Override
    String programId() {
        return "TERMDEMO";
    }

    @Override
    public void call() throws Throwable {
        IO screen = _context.console();
        screen.display("CUSTOMER ENTRY", 1, 10);
        screen.display("NAME:", 3, 2);
        screen.accept(wsName, 3, 10);
        screen.display("AMOUNT:", 4, 2);
        screen.accept(wsAmount, 4, 10);
        // Both fields come back space-filled to 20 and 8 bytes; trimming gives the "SAVED Alice
        // 250" the tests look for.
        result = "SAVED " + wsName.toString().trim() + " " + wsAmount.toString().trim();
        screen.display(result, 6, 2);
    }
}
