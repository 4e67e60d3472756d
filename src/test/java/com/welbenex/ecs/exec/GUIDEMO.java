package com.welbenex.ecs.exec;

import com.welbenex.ecs.jfc.LBitmap;
import com.welbenex.ecs.jfc.LCheckBox;
import com.welbenex.ecs.jfc.LComboBox;
import com.welbenex.ecs.jfc.LComponent;
import com.welbenex.ecs.jfc.LEntryField;
import com.welbenex.ecs.jfc.LFrame;
import com.welbenex.ecs.jfc.LListBox;
import com.welbenex.ecs.jfc.LPushButton;
import com.welbenex.ecs.jfc.LRadioButton;
import com.welbenex.ecs.jfc.LScrollBar;
import com.welbenex.ecs.jfc.LStatusBar;
import com.welbenex.ecs.jfc.LWindow;

/**
 * Example program with a window screen, written the way the runtime expects a compiled COBOL
 * program with a graphical SCREEN SECTION:
 *
 * <pre>
 *  WORKING-STORAGE SECTION.
 *  01 WS-NAME     PIC X(20).
 *  01 WS-AMOUNT   PIC X(9).
 *  01 WS-MEMBER   PIC 9.
 *  01 WS-REGION   PIC X(10).
 *  01 WS-PLAN     PIC X(10).
 *  SCREEN SECTION.
 *  01 CUSTOMER-SCREEN.
 *     03 FRAME TITLE "Customer" LINE 1 COL 2 LINES 9 SIZE 56.
 *     03 LABEL TITLE "&amp;Name:"   LINE 2 COL 4.
 *     03 EF-NAME ENTRY-FIELD USING WS-NAME LINE 2 COL 16 SIZE 20 REQUIRED.
 *     03 LABEL TITLE "&amp;Amount:" LINE 3 COL 4.
 *     03 EF-AMOUNT ENTRY-FIELD USING WS-AMOUNT LINE 3 COL 16 SIZE 9 NUMERIC.
 *     03 CB-MEMBER CHECK-BOX TITLE "&amp;Member" USING WS-MEMBER LINE 4 COL 16.
 *     03 RB-NORTH RADIO-BUTTON TITLE "North" GROUP 1 GROUP-VALUE 1 LINE 5 COL 16.
 *     03 RB-SOUTH RADIO-BUTTON TITLE "South" GROUP 1 GROUP-VALUE 2 LINE 5 COL 28.
 *     03 CO-PLAN COMBO-BOX TO WS-PLAN ITEM-TO-ADD "Basic" "Plus" "Premium" LINE 6 COL 16 SIZE 14.
 *     03 LB-REGION LIST-BOX TO WS-REGION ITEM-TO-ADD "East" "West" "Central" LINE 2 COL 42 LINES 4 SIZE 12.
 *     03 SB-RATING SCROLL-BAR HORIZONTAL MIN-VAL 1 MAX-VAL 10 VALUE 7 LINE 6 COL 42 SIZE 12.
 *     03 BM-LOGO BITMAP LINE 5 COL 4 LINES 16 SIZE 16 (pixels, drawn from LOGO).
 *     03 PB-OK PUSH-BUTTON TITLE "OK" TERMINATION-VALUE 100 LINE 8 COL 30.
 *     03 PB-CANCEL PUSH-BUTTON TITLE "Cancel" EXCEPTION-VALUE 27 LINE 8 COL 42.
 *  PROCEDURE DIVISION.
 *      DISPLAY STANDARD GRAPHICAL WINDOW TITLE "Customer entry" LINES 12 SIZE 60.
 *      DISPLAY CUSTOMER-SCREEN.
 *      PERFORM UNTIL CRT STATUS = 100 OR 27
 *         ACCEPT CUSTOMER-SCREEN
 *      END-PERFORM
 *      IF CRT STATUS = 100 DISPLAY "SAVED " WS-NAME WS-AMOUNT WS-MEMBER WS-REGION WS-PLAN
 *      ELSE DISPLAY "CANCELLED".
 *      STOP RUN.
 * </pre>
 *
 * The ACCEPT of the screen accepts one control at a time: Enter moves to the next control, a move
 * of the focus (Tab, a click) accepts the control that got it, the buttons end it.
 */
public class GUIDEMO extends DemoProgram {
    private static final long serialVersionUID = 1L;

    /**
     * Fields at offsets 0, 20, 29, 30 and 40, lengths 20, 9, 1, 10 and 10.
     */
    final Memory ws = new Memory(60);
    final Variable wsName = new Variable();
    final Variable wsAmount = new Variable();
    final Variable wsMember = new Variable();
    final Variable wsRegion = new Variable();
    final Variable wsPlan = new Variable();
    /** The company sign of the screen, one hex digit (a palette color) per pixel. */
    static final String[] LOGO = {
            "1111111111111111", "1FFFFFFFFFFFFFF1", "1FFFFFFFFFFFFFF1", "1FF9999999999FF1",
            "1FF9FFFFFFFF9FF1", "1FF9FFFFFFFF9FF1", "1FF9FFEEEEFF9FF1", "1FF9FFEEEEFF9FF1",
            "1FF9FFEEEEFF9FF1", "1FF9FFEEEEFF9FF1", "1FF9FFFFFFFF9FF1", "1FF9FFFFFFFF9FF1",
            "1FF9999999999FF1", "1FFFFFFFFFFFFFF1", "1FFFFFFFFFFFFFF1", "1111111111111111",
    };
    /** The screen's window and controls, and the outcome of the last run. */
    Handle window;
    LComponent[] controls;
    String result;

    public GUIDEMO() {
        wsName.declare(ws, 0, 20, "WS-NAME", null, null, null, null, null, 0);
        wsAmount.declare(ws, 20, 9, "WS-AMOUNT", null, null, null, null, null, 0);
        wsMember.declare(ws, 29, 1, "WS-MEMBER", null, "0", null, null, null, 0);
        wsRegion.declare(ws, 30, 10, "WS-REGION", null, null, null, null, null, 0);
        wsPlan.declare(ws, 40, 10, "WS-PLAN", null, null, null, null, null, 0);
    }

    public static void main(String[] args) {
        GUIDEMO program = new GUIDEMO();
        run(program, null, args);
    }

    @Override
    String programId() {
        return "GUIDEMO";
    }

    /** A control of the screen, placed in the window at line and column. */
    private <T extends LComponent> T control(int type, float line, float column) {
        // Adds to window, so window must be set before any control is made.
        Handle h = new Handle(type, true);
        // add takes the column before the line, the reverse of this method's parameters.
        window.add(h, column, line, false, false);
        // Unchecked: a T that does not fit the Handle type fails with ClassCastException at the
        // caller's assignment.
        @SuppressWarnings("unchecked")
        T c = (T) h.getComponent();
        return c;
    }

    /** DISPLAY STANDARD GRAPHICAL WINDOW and DISPLAY CUSTOMER-SCREEN. */
    void displayScreen() {
        // The window comes first; every control below is added to it.
        window = new Handle(Handle.CTL_WINDOW, true);
        LWindow w = (LWindow) window.getComponent();
        w.setTitle("Customer entry");
        w.setLinesCells(12);
        w.setColumnsCells(60);

        LFrame frame = control(Handle.CTL_FRAME, 1, 2);
        frame.setTitle("Customer");
        frame.setLinesCells(9);
        frame.setColumnsCells(56);
        control(Handle.CTL_LABEL, 2, 4).setTitle("&Name:");
        LEntryField name = control(Handle.CTL_ENTRY_FIELD, 2, 16);
        name.setColumns(20);
        name.setRequired(true);
        name.setUsing(wsName);
        control(Handle.CTL_LABEL, 3, 4).setTitle("&Amount:");
        LEntryField amount = control(Handle.CTL_ENTRY_FIELD, 3, 16);
        amount.setColumns(9);
        amount.setNumeric();
        amount.setUsing(wsAmount);
        LCheckBox member = control(Handle.CTL_CHECK_BOX, 4, 16);
        member.setTitle("&Member");
        member.setUsing(wsMember);
        LRadioButton north = control(Handle.CTL_RADIO_BUTTON, 5, 16);
        north.setTitle("North");
        north.setGroup(1);
        north.setGroupValue(1);
        LRadioButton south = control(Handle.CTL_RADIO_BUTTON, 5, 28);
        south.setTitle("South");
        south.setGroup(1);
        south.setGroupValue(2);
        LComboBox plan = control(Handle.CTL_COMBO_BOX, 6, 16);
        plan.setColumns(14);
        plan.setItemToAdd(new Object[] { null, "Basic", "Plus", "Premium" });
        plan.setTo(wsPlan);
        LListBox region = control(Handle.CTL_LIST_BOX, 2, 42);
        region.setLines(4);
        region.setColumns(12);
        region.setItemToAdd(new Object[] { null, "East", "West", "Central" });
        region.setTo(wsRegion);
        LScrollBar rating = control(Handle.CTL_SCROLL_BAR, 6, 42);
        rating.setMinVal(1);
        rating.setMaxVal(10);
        rating.setPageSize(1);
        rating.setValue(7);
        rating.setHorizontal();
        rating.setColumns(12);
        LBitmap logo = control(Handle.CTL_BITMAP, 5, 4);
        logo.setLines(16);
        logo.setColumns(16);
        // One setImage per LOGO row, top to bottom, 16 rows of 16 pixels.
        for (String row : LOGO)
            logo.setImage(row);
        LPushButton ok = control(Handle.CTL_PUSH_BUTTON, 8, 30);
        ok.setTitle("OK");
        ok.setColumns(10);
        ok.setTerminationValue(100);
        LPushButton cancel = control(Handle.CTL_PUSH_BUTTON, 8, 42);
        cancel.setTitle("Cancel");
        cancel.setColumns(10);
        cancel.setExceptionValue(27);
        LStatusBar status = control(Handle.CTL_STATUS_BAR, 11, 1);
        status.setColumnsCells(60);
        status.setTitle("Enter the customer, then OK");
        // The order of controls is the order Enter moves in; the frame, labels, scroll bar, logo
        // and status bar are left out, so acceptScreen never accepts them.
        controls = new LComponent[] { name, amount, member, north, south, plan, region, ok, cancel };
        window.show();
    }

    /** ACCEPT CUSTOMER-SCREEN until OK (100) or Cancel (27); gives the ending event. */
    AcceptEvent acceptScreen() {
        // The accept starts at the name field, the first entry of controls.
        int current = 0;
        while (true) {
            AcceptEvent e = controls[current].accept(-1);
            IO.updateStatus(e);
            // A null event accepts the same control again.
            if (e == null)
                continue;
            // 100 is OK's termination value and 27 Cancel's exception value; a termination value
            // of 27 ends as well.
            if (e.getTerminationValue() == 100 || e.getTerminationValue() == 27 || e.getExceptionValue() == 27)
                return e;
            int next = indexOf(e.getControlHandle());
            // Type 3 moves to the control that got the focus when it is one of controls; with an
            // unknown handle it falls through to the next control.
            if (e.getEventType() == 3 && next >= 0)
                current = next;
            else if (e.getEventType() == 1)
                return e;
            else
                current = (current + 1) % controls.length;
        }
    }

    /**
     * Matches by identity of the Handle; -1 when the control is not in controls.
     */
    private int indexOf(Handle h) {
        for (int i = 0; i < controls.length; i++)
            if (controls[i].getHandle() == h)
                return i;
        return -1;
    }

    @Override
    public void call() throws Throwable {
        displayScreen();
        AcceptEvent e = acceptScreen();
        // Only OK saves; Cancel and an event of type 1 both give CANCELLED.
        if (e.getTerminationValue() == 100)
            result = "SAVED " + wsName + "|" + wsAmount + "|" + wsMember + "|" + wsRegion + "|" + wsPlan;
        else
            result = "CANCELLED";
        // Written straight to the system display, not through display(), so out stays empty for
        // this program.
        _context.system().display(result);
        // Not reached when acceptScreen throws.
        window.destroy();
    }
}
