package com.welbenex.ecs.exec;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Example program with a window described by a data tree, written the way the runtime expects a
 * compiled program that shows its window through the XML-style GUI items (each item's name says
 * what it is: FRAME, FLOW, TEXTLABEL, TEXTFIELD, BUTTON, LIST, GRID):
 *
 * <pre>
 *  01 FRAME       PIC X(14) VALUE "Customer names".
 *     05 FLOW.
 *        10 TEXTLABEL PIC X(5)  VALUE "Name:".
 *        10 TEXTFIELD PIC X(12) VALUE "Alice".
 *        10 BUTTON    PIC X(2)  VALUE "OK"  EVENT PARAGRAPH BUTTON-CLICKED.
 *           15 EVENTA    PIC X.
 *           15 EVENTTYPE PIC XX.
 *        10 LIST.
 *           15 ITEM PIC X(7) VALUE "East".
 *           15 ITEM PIC X(7) VALUE "West".
 *           15 ITEM PIC X(7) VALUE "Central".
 *        10 GRID.
 *           15 COLUMNS.
 *              20 C PIC X(6) VALUE "Name".
 *              20 C PIC X(6) VALUE "Amount".
 *           15 ROW.
 *              20 C PIC X(6) VALUE "Alice".
 *              20 C PIC X(6) VALUE "250".
 *           15 ROW.
 *              20 C PIC X(6) VALUE "Bob".
 *              20 C PIC X(6) VALUE "75".
 *  PROCEDURE DIVISION.
 *      SHOW FRAME. WAIT UNTIL THE BUTTON IS CLICKED.
 *      DISPLAY "NAME=" TEXTFIELD. HIDE FRAME. STOP RUN.
 *  BUTTON-CLICKED.
 *      DISPLAY "CLICKED".
 * </pre>
 *
 * Enter in the text field moves its text into the item; the button's click runs BUTTON-CLICKED
 * (paragraph 1) on a thread of its own.
 */
public class SYNKDEMO extends DemoProgram implements Runnable {
    private static final long serialVersionUID = 1L;
    /** Counted down by BUTTON-CLICKED. */
    static CountDownLatch clicked = new CountDownLatch(1);

    /**
     * 120 bytes; the items use offsets 0 to 95.
     */
    final Memory ws = new Memory(120);
    final Variable frame = new Variable(), flow = new Variable(), label = new Variable(), field = new Variable(),
            button = new Variable(), eventA = new Variable(), eventType = new Variable(), list = new Variable(),
            east = new Variable(), west = new Variable(), central = new Variable(), grid = new Variable(),
            columns = new Variable(), col1 = new Variable(), col2 = new Variable(), row1 = new Variable(),
            r1c1 = new Variable(), r1c2 = new Variable(), row2 = new Variable(), r2c1 = new Variable(),
            r2c2 = new Variable();
    String result;

    public SYNKDEMO() {
        // After the value come parent, first child and next sibling, which build the tree in the
        // listing.
        frame.declare(ws, 0, 14, "FRAME", null, "Customer names", null, flow, null, 0);
        // FLOW, LIST and GRID take one byte each, and their first child starts right after it.
        flow.declare(ws, 14, 1, "FLOW", null, null, frame, label, null, 0);
        label.declare(ws, 15, 5, "TEXTLABEL", null, "Name:", flow, null, field, 0);
        field.declare(ws, 20, 12, "TEXTFIELD", null, "Alice", flow, null, button, 0);
        button.declare(ws, 32, 2, "BUTTON", null, "OK", flow, eventA, list, 0);
        eventA.declare(ws, 34, 1, "EVENTA", null, null, button, null, eventType, 0);
        eventType.declare(ws, 35, 2, "EVENTTYPE", null, null, button, null, null, 0);
        list.declare(ws, 37, 1, "LIST", null, null, flow, east, grid, 0);
        east.declare(ws, 38, 7, "ITEM", null, "East", list, null, west, 0);
        west.declare(ws, 45, 7, "ITEM", null, "West", list, null, central, 0);
        central.declare(ws, 52, 7, "ITEM", null, "Central", list, null, null, 0);
        grid.declare(ws, 59, 1, "GRID", null, null, flow, columns, null, 0);
        // COLUMNS and each ROW are 12 bytes laid over their two 6-byte cells.
        columns.declare(ws, 60, 12, "COLUMNS", null, null, grid, col1, row1, 0);
        col1.declare(ws, 60, 6, "C", null, "Name", columns, null, col2, 0);
        col2.declare(ws, 66, 6, "C", null, "Amount", columns, null, null, 0);
        row1.declare(ws, 72, 12, "ROW", null, null, grid, r1c1, row2, 0);
        r1c1.declare(ws, 72, 6, "C", null, "Alice", row1, null, r1c2, 0);
        r1c2.declare(ws, 78, 6, "C", null, "250", row1, null, null, 0);
        row2.declare(ws, 84, 12, "ROW", null, null, grid, r2c1, null, 0);
        r2c1.declare(ws, 84, 6, "C", null, "Bob", row2, null, r2c2, 0);
        r2c2.declare(ws, 90, 6, "C", null, "75", row2, null, null, 0);
        // Paragraph 1 is BUTTON-CLICKED, the entry paragraph that run() checks for.
        button.setEventHandler(1);
    }

    public static void main(String[] args) {
        SYNKDEMO program = new SYNKDEMO();
        run(program, null, args);
    }

    @Override
    String programId() {
        return "SYNKDEMO";
    }

    @Override
    public void call() throws Throwable {
        // Mapped before show, so a click can reach this program.
        SynkronixGuiImpl.mapVariableToProgram(button, this);
        SynkronixGuiImpl.show(frame);
        // Waits at most 120 seconds; the result is not checked, so after a timeout the program
        // still reads the field and hides the window.
        clicked.await(120, TimeUnit.SECONDS);
        // The field holds what Enter moved into it; trim drops the padding to 12.
        result = "NAME=" + field.toString().trim();
        _context.system().display(result);
        SynkronixGuiImpl.hide(frame);
    }

    /** The thread of an event handler: its entry paragraph is the handler. */
    @Override
    public void run() {
        // A null context or any other entry paragraph does nothing.
        if (_context != null && _context.getEntryParagraph() == 1) {
            _context.system().display("CLICKED");
            clicked.countDown();
        }
    }
}
