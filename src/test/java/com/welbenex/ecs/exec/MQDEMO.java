package com.welbenex.ecs.exec;

/**
 * A program that puts two messages on a queue and gets them back through the MQ calls, written
 * the way the runtime expects a compiled program (as PAYDEMO):
 *
 * <pre>
 *  01 QMGR      PIC X(48) VALUE SPACES.
 *  01 HCONN     PIC S9(9) COMP.   01 HOBJ   PIC S9(9) COMP.   01 OPTIONS PIC S9(9) COMP.
 *  01 COMPCODE  PIC S9(9) COMP.   01 REASON PIC S9(9) COMP.
 *  01 BUFLEN    PIC S9(9) COMP.   01 DATALEN PIC S9(9) COMP.  01 BUFFER  PIC X(20).
 *  01 MQOD.  05 OD-STRUCID PIC X(4) VALUE "OD  ". 05 OD-VERSION PIC S9(9) COMP VALUE 1.
 *            05 OD-OBJECTTYPE PIC S9(9) COMP VALUE 1. 05 OD-OBJECTNAME PIC X(48) VALUE "DEMO.QUEUE".
 *            05 OD-OBJECTQMGRNAME PIC X(48).
 *  01 MQMD.  05 MD-STRUCID PIC X(4) VALUE "MD  ". 05 MD-VERSION, MD-REPORT, MD-MSGTYPE, MD-EXPIRY
 *            (VALUE -1, unlimited), MD-FEEDBACK, MD-ENCODING, MD-CODEDCHARSETID PIC S9(9) COMP.
 *            05 MD-FORMAT PIC X(8) VALUE "MQSTR". 05 MD-PRIORITY, MD-PERSISTENCE
 *            PIC S9(9) COMP. 05 MD-MSGID PIC X(24). 05 MD-CORRELID PIC X(24).
 *  01 MQPMO. 05 PMO-STRUCID PIC X(4) VALUE "PMO ". 05 PMO-VERSION, PMO-OPTIONS PIC S9(9) COMP.
 *  01 MQGMO. 05 GMO-STRUCID PIC X(4) VALUE "GMO ". 05 GMO-VERSION, GMO-OPTIONS, GMO-WAITINTERVAL
 *            PIC S9(9) COMP.
 *  PROCEDURE DIVISION.
 *      CALL "MQCONN" USING QMGR HCONN COMPCODE REASON
 *      MOVE 17 TO OPTIONS  (input shared + output)
 *      CALL "MQOPEN" USING HCONN MQOD OPTIONS HOBJ COMPCODE REASON
 *      MOVE 68 TO PMO-OPTIONS  (new message id, no syncpoint)  MOVE 4 TO GMO-OPTIONS (no syncpoint)
 *      MOVE "FIRST" TO BUFFER   MOVE LOW-VALUES TO MD-MSGID MD-CORRELID
 *      CALL "MQPUT" USING HCONN HOBJ MQMD MQPMO BUFLEN BUFFER COMPCODE REASON
 *      MOVE "SECOND" TO BUFFER  (the same MQPUT)
 *      PERFORM 3 TIMES
 *         MOVE LOW-VALUES TO MD-MSGID MD-CORRELID  MOVE SPACES TO BUFFER
 *         CALL "MQGET" USING HCONN HOBJ MQMD MQGMO BUFLEN BUFFER DATALEN COMPCODE REASON
 *         DISPLAY "GET " COMPCODE " " REASON " " BUFFER  END-PERFORM
 *      CALL "MQCLOSE" USING HCONN HOBJ OPTIONS COMPCODE REASON
 *      CALL "MQDISC" USING HCONN COMPCODE REASON
 *      STOP RUN.
 * </pre>
 */
public class MQDEMO extends DemoProgram {
    private static final long serialVersionUID = 1L;
    final Memory ws = new Memory(320);
    final Variable qmgr = new Variable();
    final Binary hconn = new Binary(), hobj = new Binary(), options = new Binary(), compcode = new Binary(),
            reason = new Binary(), buflen = new Binary(), datalen = new Binary();
    final Variable buffer = new Variable();
    final Variable mqod = new Variable(), odStrucid = new Variable(), odObjectname = new Variable(),
            odQmgr = new Variable();
    final Binary odVersion = new Binary(), odObjecttype = new Binary();
    final Variable mqmd = new Variable(), mdStrucid = new Variable(), mdFormat = new Variable(),
            mdMsgid = new Variable(), mdCorrelid = new Variable();
    final Binary[] mdLongs = new Binary[7], mdLongs2 = new Binary[2];
    final Variable mqpmo = new Variable(), pmoStrucid = new Variable();
    final Binary pmoVersion = new Binary(), pmoOptions = new Binary();
    final Variable mqgmo = new Variable(), gmoStrucid = new Variable();
    final Binary gmoVersion = new Binary(), gmoOptions = new Binary(), gmoWait = new Binary();

    /**
     * Next free offset: item advances it and group does not, so a group starts where its first
     * item does.
     */
    private int at;

    private <T extends Variable> T item(T v, int length, String name, Variable parent, Variable sibling) {
        if (v instanceof Binary)
            ((Binary) v).declare(ws, at, length, name, 9, null, parent, null, sibling, 0x4400000);
        else
            v.declare(ws, at, length, name, null, null, parent, null, sibling, 0);
        at += length;
        return v;
    }

    private void group(Variable g, int length, String name, Variable first) {
        g.declare(ws, at, length, name, null, null, null, first, null, 0);
    }

    public MQDEMO() {
        item(qmgr, 48, "QMGR", null, null);
        // All seven share the name LONG; only their order fixes their offsets 48, 52, ... 72.
        for (Binary b : new Binary[] { hconn, hobj, options, compcode, reason, buflen, datalen })
            item(b, 4, "LONG", null, null);
        item(buffer, 20, "BUFFER", null, null);
        // MQOD is 108 bytes: 4 + 4 + 4 + 48 + 48.
        group(mqod, 108, "MQOD", odStrucid);
        item(odStrucid, 4, "OD-STRUCID", mqod, odVersion);
        item(odVersion, 4, "OD-VERSION", mqod, odObjecttype);
        item(odObjecttype, 4, "OD-OBJECTTYPE", mqod, odObjectname);
        item(odObjectname, 48, "OD-OBJECTNAME", mqod, odQmgr);
        item(odQmgr, 48, "OD-OBJECTQMGRNAME", mqod, null);
        // The MQMD binaries must exist before item links them as siblings.
        for (int i = 0; i < 7; i++)
            mdLongs[i] = new Binary();
        for (int i = 0; i < 2; i++)
            mdLongs2[i] = new Binary();
        // MQMD is 96 bytes: 4 + 7*4 + 8 + 2*4 + 24 + 24.
        group(mqmd, 96, "MQMD", mdStrucid);
        item(mdStrucid, 4, "MD-STRUCID", mqmd, mdLongs[0]);
        for (int i = 0; i < 7; i++)
            item(mdLongs[i], 4, "MD-LONG", mqmd, i < 6 ? mdLongs[i + 1] : mdFormat);
        item(mdFormat, 8, "MD-FORMAT", mqmd, mdLongs2[0]);
        item(mdLongs2[0], 4, "MD-PRIORITY", mqmd, mdLongs2[1]);
        item(mdLongs2[1], 4, "MD-PERSISTENCE", mqmd, mdMsgid);
        item(mdMsgid, 24, "MD-MSGID", mqmd, mdCorrelid);
        item(mdCorrelid, 24, "MD-CORRELID", mqmd, null);
        group(mqpmo, 12, "MQPMO", pmoStrucid);
        item(pmoStrucid, 4, "PMO-STRUCID", mqpmo, pmoVersion);
        item(pmoVersion, 4, "PMO-VERSION", mqpmo, pmoOptions);
        item(pmoOptions, 4, "PMO-OPTIONS", mqpmo, null);
        group(mqgmo, 16, "MQGMO", gmoStrucid);
        item(gmoStrucid, 4, "GMO-STRUCID", mqgmo, gmoVersion);
        item(gmoVersion, 4, "GMO-VERSION", mqgmo, gmoOptions);
        item(gmoOptions, 4, "GMO-OPTIONS", mqgmo, gmoWait);
        item(gmoWait, 4, "GMO-WAITINTERVAL", mqgmo, null);
    }

    public static void main(String[] args) {
        MQDEMO program = new MQDEMO();
        // A first argument replaces the queue name.
        run(program, program.odObjectname, args);
    }

    @Override
    String programId() {
        return "MQDEMO";
    }

    private void mq(String routine, Variable... using) throws Throwable {
        parameterList parameters = new parameterList();
        for (Variable v : using)
            parameters.add(v, false);
        // false passes each item BY REFERENCE, as PAYDEMO does for WS-NAME, so the routines can
        // write handles and codes back.
        _context.call(routine, 0, null, parameters);
    }

    @Override
    public void call() throws Throwable {
        // OD-OBJECTNAME is declared without a value, so a blank name, given or not, becomes
        // DEMO.QUEUE.
        if (odObjectname.toString().trim().isEmpty())
            odObjectname.move("DEMO.QUEUE");
        // The VALUE clauses are set here, before the first call, since item declares no initial
        // values.
        odStrucid.move("OD  ");
        odVersion.move(1);
        odObjecttype.move(1);
        mdStrucid.move("MD  ");
        // mdLongs[0] is MD-VERSION.
        mdLongs[0].move(1);
        // mdLongs[3] is MD-EXPIRY; -1 is unlimited.
        mdLongs[3].move(-1);
        mdFormat.move("MQSTR");
        pmoStrucid.move("PMO ");
        pmoVersion.move(1);
        // 0x44 = 68, a new message id without syncpoint; 0x4 for the get is without syncpoint.
        pmoOptions.move(0x44);
        gmoStrucid.move("GMO ");
        gmoVersion.move(1);
        gmoOptions.move(0x4);
        // The put sends and the get takes at most the 20 bytes of BUFFER.
        buflen.move(20);
        mq("MQCONN", qmgr, hconn, compcode, reason);
        display("CONN " + compcode.toInt() + " " + reason.toInt());
        // 17 = input shared + output.
        options.move(17);
        mq("MQOPEN", hconn, mqod, options, hobj, compcode, reason);
        display("OPEN " + compcode.toInt() + " " + reason.toInt());
        for (String text : new String[] { "FIRST", "SECOND" }) {
            buffer.move(text);
            mdMsgid.move(Variable.LOW_VALUES);
            mdCorrelid.move(Variable.LOW_VALUES);
            mq("MQPUT", hconn, hobj, mqmd, mqpmo, buflen, buffer, compcode, reason);
            display("PUT " + compcode.toInt() + " " + reason.toInt());
        }
        // Three gets for two messages: the third shows the codes of an empty queue.
        for (int i = 0; i < 3; i++) {
            // Ids are cleared before each get, so it is not limited to the ids of the message last
            // read into MQMD.
            mdMsgid.move(Variable.LOW_VALUES);
            mdCorrelid.move(Variable.LOW_VALUES);
            // Blanks BUFFER so a shorter message shows nothing of the previous one.
            buffer.move(" ");
            mq("MQGET", hconn, hobj, mqmd, mqgmo, buflen, buffer, datalen, compcode, reason);
            display("GET " + compcode.toInt() + " " + reason.toInt() + " " + buffer.toString().trim());
        }
        options.move(0);
        mq("MQCLOSE", hconn, hobj, options, compcode, reason);
        // The close's codes are not displayed; MQDISC overwrites them before the DISC line.
        mq("MQDISC", hconn, compcode, reason);
        display("DISC " + compcode.toInt() + " " + reason.toInt());
    }
}
