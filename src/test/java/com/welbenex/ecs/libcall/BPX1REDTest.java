/*
 * Exercises the BPX1OPN and BPX1RED library calls with plain Variables as arguments. One helper
 * builds a parameter list and another opens a path and returns the code the call leaves in a
 * DisplayP. The tests read one line from a temporary file and open a path under a directory that
 * does not exist.
 */
package com.welbenex.ecs.libcall;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welbenex.ecs.exec.DataPointer;
import com.welbenex.ecs.exec.DisplayP;
import com.welbenex.ecs.exec.Memory;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.parameterList;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** BPX1OPN and BPX1RED: open a file by path, then read it line by line into the caller's buffer. */
class BPX1REDTest {
    @TempDir
    Path dir;

    private static parameterList params(Variable... items) {
        parameterList param = new parameterList();
        for (Variable v : items)
            param.add(v, false);
        return param;
    }

    private static int open(Path path, Variable handle) throws Throwable {
        DisplayP rc = new DisplayP();
        // The return code is a 4-byte numeric display field over its own memory, so toInt can read
        // what the call stores there.
        rc.declare(new Memory(4), 0, 4, "RC", 4, null, null, null, null, 0x4400000);
        // The handle variable receives the open file's handle, which the read test then passes to
        // BPX1RED.
        new BPX1OPN().callGiving(params(new Variable(4), new Variable(path.toString()), new Variable(4), new Variable(4), handle, rc));
        return rc.toInt();
    }

    @Test
    void sizeZeroReadsTheWholeLine() throws Throwable {
        Path file = dir.resolve("lines.txt");
        Files.writeString(file, "HELLO WORLD\n");
        Variable handle = new Variable(4), buffer = new Variable(20), length = new Variable(4), rc = new Variable(4);
        assertEquals(0, open(file, handle));
        // A size of "0" asks for the whole line, and the buffer goes in through a DataPointer.
        // "HELLO WORLD" is 11 characters, so the length comes back as 11 and the newline is not
        // counted.
        new BPX1RED().callGiving(params(handle, new DataPointer(buffer), new Variable(4), new Variable("0"), length, rc));
        assertEquals("11", length.toString().trim());
        assertEquals("HELLO WORLD", buffer.toString().trim());
    }

    @Test
    void openInAMissingDirectoryFails() throws Throwable {
        // The parent directory is never created, so the open fails with -1.
        assertEquals(-1, open(dir.resolve("no-such-dir").resolve("out.txt"), new Variable(4)));
    }
}
