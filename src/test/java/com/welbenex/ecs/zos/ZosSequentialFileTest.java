package com.welbenex.ecs.zos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.welbenex.ecs.exec.Memory;
import com.welbenex.ecs.exec.RuntimeEnvironment;
import com.welbenex.ecs.exec.Variable;

/** A sequential data set named by its DD name, as a program on the host opens it. */
class ZosSequentialFileTest {
    @TempDir
    Path dir;

    /**
     * Records written, the file closed, then read with OPEN EXTEND and INPUT, also declared without record bounds; a
     * closed file is not open.
     */
    @Test
    void extendThenReadAndNoAccessAfterClose() throws Exception {
        Path data = dir.resolve("zosdd.dat");
        Files.write(data, "AAAABBBB".getBytes());
        RuntimeEnvironment.setGlobalParameter("G1ZOSDD", data.toString());
        try {
            Memory ws = new Memory(6);
            Variable rec = new Variable(), status = new Variable();
            rec.declare(ws, 0, 4, "ZOS-REC", null, null, null, null, null, 0);
            status.declare(ws, 4, 2, "ZOS-STATUS", null, null, null, null, null, 0);
            zOSSequentialFile file = new zOSSequentialFile();
            file.declare(false, "G1ZOSDD", 0, null, ' ', status, 0, 0, true, 4, 4, null, false, null, 0, null, 0, null, 0,
                    null, 0, null);
            StringBuilder out = new StringBuilder();
            // read plus extend: the records already there are read
            file.open(5);
            file.readNext(rec);
            out.append(status).append(' ').append(rec).append('\n');
            file.close();
            // declared without record bounds, the record read into gives the size
            zOSSequentialFile plain = new zOSSequentialFile();
            plain.declare(false, "G1ZOSDD", 0, null, ' ', status, 0, 0, true, -1, -1, null, false, null, 0, null, 0, null, 0,
                    null, 0, null);
            plain.open(1);
            plain.readNext(rec);
            out.append(status).append(' ').append(rec).append('\n');
            plain.close();
            file.readNext(rec);
            out.append(status).append('\n');
            file.open(2);
            file.close();
            rec.move("CCCC");
            file.write(rec);
            out.append(status).append(' ').append(file.close()).append(' ').append(status).append('\n');
            assertEquals("00 AAAA\n00 AAAA\n47\n48 true 42\n", out.toString());
        } finally {
            RuntimeEnvironment.setGlobalParameter("G1ZOSDD", null);
        }
    }
}
