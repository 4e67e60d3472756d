package com.welbenex.pgm;

import com.welbenex.ecs.exec.Memory;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.idxFile;

/**
 * A job step for the JCL tests (EXEC PGM=KSDSREAD,PARM=key): reads the record of the key (the
 * first four bytes of 80-byte records) from the indexed file of DD KSDS as a compiled program
 * does, and shows it with the file status; ends with 4 when the read fails.
 */
public class KSDSREAD {
    public static void main(String[] args) {
        // 82 bytes: the 80-byte record and, at offset 80, the 2-byte file status.
        Memory m = new Memory(82);
        Variable rec = new Variable(), key = new Variable(), status = new Variable();
        rec.declare(m, 0, 80, "KSDS-REC", null, null, null, key, null, 0);
        // The key overlays the record's first four bytes, so the key moved in below sits in the
        // record too.
        key.declare(m, 0, 4, "KSDS-KEY", null, null, rec, null, null, 0);
        status.declare(m, 80, 2, "KSDS-STATUS", null, null, null, null, null, 0);
        idxFile f = new idxFile();
        f.declare(false, "KSDS", 0, status, 2, key, 0, 0, true, 80, 80, null);
        f.open(1);
        // PARM is required; without it args[0] throws.
        key.move(args[0]);
        f.read(rec, key);
        String read = status.toString();
        System.out.println("KSDSREAD " + args[0] + " STATUS " + read + " " + rec.toString().trim());
        f.close();
        // Only status "00" counts as a successful read.
        System.exit("00".equals(read) ? 0 : 4);
    }
}
