package com.welbenex.ecs.exec;

/**
 * A program with an indexed file in a B-tree format (the name's prefix: MF:, MF3:, MF8:), written
 * the way the runtime expects a compiled program (as PAYDEMO):
 *
 * <pre>
 *  SELECT IDX-FILE ASSIGN USING WS-FILE-NAME ORGANIZATION INDEXED ACCESS DYNAMIC
 *         RECORD KEY IDX-KEY ALTERNATE RECORD KEY IDX-NAME WITH DUPLICATES FILE STATUS WS-STATUS.
 *  FD IDX-FILE.  01 IDX-REC.  05 IDX-KEY PIC 9(4).  05 IDX-NAME PIC X(8).
 *  WORKING-STORAGE SECTION.
 *  01 WS-FILE-NAME PIC X(60) VALUE "MF:IDXDEMO.DAT".
 *  01 WS-STATUS    PIC XX.
 *  PROCEDURE DIVISION.
 *      OPEN OUTPUT IDX-FILE
 *      PERFORM VARYING I FROM 1 BY 1 UNTIL I > 300     (keys in a scrambled order)
 *         MOVE I * 7 MOD 300 + 1 TO IDX-KEY  MOVE "NAME-" IDX-KEY MOD 3 TO IDX-NAME
 *         WRITE IDX-REC  END-PERFORM
 *      WRITE IDX-REC  DISPLAY "WRITE " WS-STATUS                    (a key that is there)
 *      CLOSE IDX-FILE  OPEN I-O IDX-FILE
 *      MOVE 150 TO IDX-KEY  READ IDX-FILE  DISPLAY "READ " WS-STATUS " " IDX-REC
 *      MOVE "CHANGED" TO IDX-NAME  REWRITE IDX-REC  DISPLAY "REWRITE " WS-STATUS
 *      MOVE 2 TO IDX-KEY  DELETE IDX-FILE  DISPLAY "DELETE " WS-STATUS
 *      READ IDX-FILE  DISPLAY "READ " WS-STATUS
 *      MOVE 1 TO IDX-KEY  START IDX-FILE KEY NOT LESS IDX-KEY
 *      READ NEXT until the end, counting the records and checking their order
 *      DISPLAY "NEXT " count " " the first and last keys " " "ORDERED" or "OUT OF ORDER" " " WS-STATUS
 *      MOVE 150 TO IDX-KEY  START IDX-FILE KEY GREATER IDX-KEY  READ NEXT
 *      DISPLAY "GREATER " WS-STATUS " " IDX-KEY
 *      MOVE "CHANGED" TO IDX-NAME  START IDX-FILE KEY = IDX-NAME  READ NEXT
 *      DISPLAY "ALTERNATE " WS-STATUS " " IDX-REC
 *      CLOSE IDX-FILE
 *      STOP RUN.
 * </pre>
 */
public class IDXDEMO extends DemoProgram {
    private static final long serialVersionUID = 1L;
    /**
     * IDX-REC 0-11 (key 0-3, name 4-11), file name 12-71, status 72-73.
     */
    final Memory ws = new Memory(74);
    final Variable idxRec = new Variable();
    final Variable idxKey = new Variable();
    final Variable idxName = new Variable();
    final Variable wsFileName = new Variable();
    final Variable wsStatus = new Variable();
    idxFile file;

    public IDXDEMO() {
        idxRec.declare(ws, 0, 12, "IDX-REC", null, null, null, idxKey, null, 0);
        idxKey.declare(ws, 0, 4, "IDX-KEY", null, null, idxRec, null, idxName, 0);
        idxName.declare(ws, 4, 8, "IDX-NAME", null, null, idxRec, null, null, 0);
        wsFileName.declare(ws, 12, 60, "WS-FILE-NAME", null, "MF:IDXDEMO.DAT", null, null, null, 0);
        wsStatus.declare(ws, 72, 2, "WS-STATUS", null, null, null, null, null, 0);
    }

    public static void main(String[] args) {
        IDXDEMO program = new IDXDEMO();
        // A first argument replaces the file name, so another prefix such as MF3: or MF8: can be
        // tried.
        run(program, program.wsFileName, args);
    }

    @Override
    String programId() {
        return "IDXDEMO";
    }

    private static String key(int k) {
        return String.format("%04d", k);
    }

    @Override
    public void call() throws Throwable {
        // trim drops the padding of the 60-byte field before the name is looked up.
        file = RecordFile.getIdxFile(_context, wsFileName.toString().trim(), null);
        file.declare(false, wsFileName, 0, wsStatus, 4, idxKey, 0, 0, true, 12, 12, null);
        file.alternateKey(idxName, 512);
        // Both keys are declared before endDeclare and the open.
        file.endDeclare();
        // 2 is OPEN OUTPUT here, and 3 below is OPEN I-O.
        file.open(2);
        for (int i = 1; i <= 300; i++) {
            // 7 and 300 share no factor, so each key 1..300 comes once: i=1 gives 8, i=43 gives 2,
            // i=300 gives 1.
            int k = i * 7 % 300 + 1;
            idxKey.move(key(k));
            // NAME-0, NAME-1 or NAME-2 by k mod 3, so the alternate key has many duplicates.
            idxName.move("NAME-" + k % 3);
            file.write(idxRec);
        }
        // Writes key 0001, the last record written, again, so WRITE shows the status of a
        // duplicate key.
        file.write(idxRec);
        display("WRITE " + wsStatus);
        file.close();
        file.open(3);
        idxKey.move(key(150));
        file.read(idxRec, idxKey);
        display("READ " + wsStatus + " " + idxRec);
        idxName.move("CHANGED");
        // Only the alternate key changes; the primary key stays 0150.
        file.rewrite(idxRec);
        display("REWRITE " + wsStatus);
        idxKey.move(key(2));
        file.delete();
        display("DELETE " + wsStatus);
        // Reads the just deleted key 0002 again.
        file.read(idxRec, idxKey);
        display("READ " + wsStatus);
        idxKey.move(key(1));
        // From 0001 the loop reads all 299 records left, 0001 to 0300 without 0002.
        file.start(1, idxKey); // KEY NOT LESS, as a compiled program passes it
        int count = 0;
        // last starts empty so the first key compares greater.
        String first = null, last = "";
        boolean ordered = true;
        while (true) {
            file.readNext(idxRec);
            // Any status but 00 ends the loop, end of file as well as an error.
            if (!wsStatus.toString().equals("00"))
                break;
            count++;
            String k = idxKey.toString();
            if (first == null)
                first = k;
            // Strict >, so a repeated key also counts as out of order.
            ordered &= k.compareTo(last) > 0;
            last = k;
        }
        display("NEXT " + count + " " + first + " " + last + " " + (ordered ? "ORDERED" : "OUT OF ORDER") + " " + wsStatus);
        idxKey.move(key(150));
        // The next key after 0150 is 0151.
        file.start(2, idxKey); // KEY GREATER
        file.readNext(idxRec);
        display("GREATER " + wsStatus + " " + idxKey);
        idxName.move("CHANGED");
        // Only record 0150 was changed to CHANGED, so this read gives that record.
        file.start(idxFile.START_EQUAL, idxName);
        file.readNext(idxRec);
        display("ALTERNATE " + wsStatus + " " + idxRec);
        file.close();
    }
}
