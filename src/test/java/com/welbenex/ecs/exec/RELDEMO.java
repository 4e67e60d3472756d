package com.welbenex.ecs.exec;

/**
 * A program with a relative file, written the way the runtime expects a compiled program (as
 * PAYDEMO):
 *
 * <pre>
 *  SELECT REL-FILE ASSIGN USING WS-FILE-NAME ORGANIZATION RELATIVE ACCESS DYNAMIC
 *         RELATIVE KEY WS-KEY FILE STATUS WS-STATUS.
 *  FD REL-FILE.  01 REL-REC PIC X(10).
 *  WORKING-STORAGE SECTION.
 *  01 WS-FILE-NAME PIC X(60) VALUE "RELDEMO.DAT".
 *  01 WS-STATUS    PIC XX.
 *  01 WS-KEY       PIC 9(4).
 *  PROCEDURE DIVISION.
 *      OPEN OUTPUT REL-FILE
 *      PERFORM VARYING WS-KEY FROM 2 BY 2 UNTIL WS-KEY > 6
 *         MOVE "REC " WS-KEY TO REL-REC  WRITE REL-REC  END-PERFORM
 *      CLOSE REL-FILE
 *      OPEN I-O REL-FILE
 *      MOVE 4 TO WS-KEY  READ REL-FILE  DISPLAY "READ " WS-STATUS " " REL-REC
 *      MOVE "CHANGED 4" TO REL-REC  REWRITE REL-REC  DISPLAY "REWRITE " WS-STATUS
 *      MOVE 2 TO WS-KEY  DELETE REL-FILE  DISPLAY "DELETE " WS-STATUS
 *      MOVE 4 TO WS-KEY  START REL-FILE KEY NOT LESS WS-KEY
 *      PERFORM UNTIL WS-STATUS NOT = "00"
 *         READ REL-FILE NEXT  DISPLAY "NEXT " WS-STATUS " " WS-KEY " " REL-REC  END-PERFORM
 *      MOVE 6 TO WS-KEY  WRITE REL-REC  DISPLAY "WRITE " WS-STATUS
 *      MOVE 5 TO WS-KEY  READ REL-FILE  DISPLAY "READ " WS-STATUS
 *      CLOSE REL-FILE
 *      STOP RUN.
 * </pre>
 */
public class RELDEMO extends DemoProgram {
    private static final long serialVersionUID = 1L;

    /**
     * 76 bytes hold REL-REC (10), WS-FILE-NAME (60), WS-STATUS (2) and WS-KEY (4), at offsets 0,
     * 10, 70 and 72.
     */
    final Memory ws = new Memory(76);
    final Variable relRec = new Variable();
    final Variable wsFileName = new Variable();
    final Variable wsStatus = new Variable();
    final DisplayP wsKey = new DisplayP();
    relFile relFile;

    public RELDEMO() {
        relRec.declare(ws, 0, 10, "REL-REC", null, null, null, null, null, 0);
        wsFileName.declare(ws, 10, 60, "WS-FILE-NAME", null, "RELDEMO.DAT", null, null, null, 0);
        wsStatus.declare(ws, 70, 2, "WS-STATUS", null, null, null, null, null, 0);
        wsKey.declare(ws, 72, 4, "WS-KEY", 4, null, null, null, null, 0x4000000);
    }

    public static void main(String[] args) {
        RELDEMO program = new RELDEMO();
        run(program, program.wsFileName, args);
    }

    @Override
    String programId() {
        return "RELDEMO";
    }

    @Override
    public void call() throws Throwable {
        relFile = RecordFile.getRelFile(_context);
        // Must come before the first open: the name is read from WS-FILE-NAME, statuses go to
        // WS-STATUS and WS-KEY is the relative key.
        relFile.declare(false, wsFileName, 0, wsStatus, 4, wsKey, 0, 0, true, 10, 10, null);
        // OPEN OUTPUT in the listing; open(3) below is OPEN I-O.
        relFile.open(2);
        for (int k = 2; k <= 6; k += 2) {
            wsKey.move(k);
            // WS-KEY shows as four digits, so the records are "REC 0002", "REC 0004" and "REC
            // 0006", space-padded to 10.
            relRec.move("REC " + wsKey);
            relFile.write(relRec);
        }
        relFile.close();
        relFile.open(3);
        wsKey.move(4);
        relFile.read(relRec);
        display("READ " + wsStatus + " " + relRec);
        relRec.move("CHANGED 4");
        relFile.rewrite(relRec);
        display("REWRITE " + wsStatus);
        wsKey.move(2);
        // Slot 2 is gone, so the sequential reads from 4 see only slots 4 and 6.
        relFile.delete();
        display("DELETE " + wsStatus);
        wsKey.move(4);
        // 1 is KEY NOT LESS in the listing.
        relFile.start(1, wsKey);
        // The loop stops on the first status that isn't "00"; at end of file the test expects
        // status 10, key 0007 and the record left from slot 6.
        while (wsStatus.toString().equals("00")) {
            relFile.readNext(relRec);
            display("NEXT " + wsStatus + " " + wsKey + " " + relRec);
        }
        wsKey.move(6);
        // REL-REC still holds slot 6's record, and slot 6 exists, so the write gives 22.
        relFile.write(relRec);
        display("WRITE " + wsStatus);
        wsKey.move(5);
        // Slot 5 was never written, so the read gives 23.
        relFile.read(relRec);
        display("READ " + wsStatus);
        relFile.close();
    }
}
