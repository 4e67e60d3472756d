package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The runtime's file organisations as a program uses them: a relative file (RELDEMO).
 */
class RuntimeFileFormatsTest {
    @TempDir
    Path dir;

    @Test
    void relativeFileWritesReadsRewritesDeletesAndReportsStatuses() throws Throwable {
        RELDEMO program = new RELDEMO();
        program.setup(null);
        program.wsFileName.move(new File(dir.toFile(), "rel.dat").getPath());
        program.call();
        assertEquals("READ 00 REC 0004  \nREWRITE 00\nDELETE 00\nNEXT 00 0004 CHANGED 4 \n"
                + "NEXT 00 0006 REC 0006  \nNEXT 10 0007 REC 0006  \nWRITE 22\nREAD 23\n", program.out.toString());
    }
}
