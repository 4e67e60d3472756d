package com.welbenex.ecs.exec;

/**
 * A program that converts a record that came from the host (EBCDIC) with the library routine
 * CBL_TRANSFORM, written the way the runtime expects a compiled program (as PAYDEMO):
 *
 * <pre>
 *  01 IN-REC.
 *     05 IN-NAME   PIC X(5).
 *     05 IN-AMOUNT PIC S9(3).
 *  01 WS-ERROR     PIC X(40).
 *  01 WS-RC        PIC 9.
 *  PROCEDURE DIVISION.
 *      MOVE X"C8C5D3D3D6F1F2C3" TO IN-REC
 *      CALL "CBL_TRANSFORM" USING IN-REC WS-ERROR "CONV(EBC2ASC)" "FROMCHAR(IBM1047)"
 *           GIVING WS-RC
 *      DISPLAY WS-RC " " IN-NAME " " IN-AMOUNT
 *      CALL "CBL_TRANSFORM" USING IN-REC WS-ERROR "CONV(EBC2UTF)" GIVING WS-RC
 *      DISPLAY WS-RC " " WS-ERROR
 *      STOP RUN.
 * </pre>
 */
public class XFORMDEMO extends DemoProgram {
    private static final long serialVersionUID = 1L;
    /**
     * 48 bytes: the 8-byte IN-REC, then the 40-byte WS-ERROR at 8.
     */
    final Memory ws = new Memory(48);
    final Variable inRec = new Variable();
    final Variable inName = new Variable();
    final DisplayP inAmount = new DisplayP();
    final Variable wsError = new Variable();

    public XFORMDEMO() {
        inRec.declare(ws, 0, 8, "IN-REC", null, null, null, inName, null, 0);
        // IN-NAME and IN-AMOUNT overlay IN-REC, so a move to the record fills both.
        inName.declare(ws, 0, 5, "IN-NAME", null, null, inRec, null, inAmount, 0);
        // IN-AMOUNT is S9(3) in the last 3 bytes of IN-REC, 5 to 8.
        inAmount.declare(ws, 5, 3, "IN-AMOUNT", 3, null, inRec, null, null, 0x4400000);
        wsError.declare(ws, 8, 40, "WS-ERROR", null, null, null, null, null, 0);
    }

    public static void main(String[] args) {
        run(new XFORMDEMO(), null, args);
    }

    @Override
    String programId() {
        return "XFORMDEMO";
    }

    private Object transform(String... options) throws Throwable {
        return transform(_context, inRec, wsError, options);
    }

    /** CALL "CBL_TRANSFORM" USING record error-field options... GIVING rc, as the program makes it. */
    static Object transform(Context context, Variable rec, Variable error, String... options) throws Throwable {
        parameterList using = new parameterList();
        using.add(rec, false);
        using.add(error, false);
        // The option strings follow the record and the error field, in the order given.
        for (String option : options)
            using.add(option);
        return context.call("CBL_TRANSFORM", 0, null, using);
    }

    @Override
    public void call() throws Throwable {
        // Exactly 8 bytes, the length of IN-REC: 5 for IN-NAME, 3 for IN-AMOUNT.
        inRec.move(new byte[] { (byte) 0xC8, (byte) 0xC5, (byte) 0xD3, (byte) 0xD3, (byte) 0xD6, (byte) 0xF1,
                (byte) 0xF2, (byte) 0xC3 });
        Object rc = transform("CONV(EBC2ASC)", "FROMCHAR(IBM1047)");
        display(rc + " " + inName + " " + inAmount.toInt());
        // This call has no FROMCHAR option; its rc and whatever is left in WS-ERROR are shown.
        rc = transform("CONV(EBC2UTF)");
        display(rc + " " + wsError.toString().trim());
    }
}
