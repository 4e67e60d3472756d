package com.welbenex.ecs.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.welbenex.pgm.StepRunner;

/** The launcher run as a command: its options, then the program it starts. */
class AppTest {
    @TempDir
    Path dir;

    /**
     * The launcher starts these classes by name, and Works prints its arguments as "RAN A".
     */
    public static class Works {
        public static void main(String[] args) {
            System.out.println("RAN " + String.join(",", args));
        }
    }

    public static class Fails {
        public static void main(String[] args) {
            throw new IllegalStateException("no input");
        }
    }

    /** A long option with two dashes, and a program whose main throws: reported, with the timing. */
    @Test
    void longOptionAndAFailingProgram() throws Exception {
        // The option with two dashes is accepted as the one with one dash is below.
        StepRunner r = StepRunner.run(dir.toFile(), "", Collections.emptyList(), app.class.getName(), "--time", Works.class.getName(), "A");
        assertEquals(0, r.rc, r.out);
        // The timing line follows the program's output, so the output is checked as a prefix.
        assertTrue(r.out.startsWith("RAN A\nElapsed Time: "), r.out);
        r = StepRunner.run(dir.toFile(), "", Collections.emptyList(), app.class.getName(), "-time", Fails.class.getName());
        // A throwing main is reported as ERROR with the exception's class and message, and the
        // timing is still printed after it.
        assertTrue(r.out.startsWith("ERROR: Program '" + Fails.class.getName() + "' failed: java.lang.IllegalStateException: no input\nElapsed Time: "), r.out);
    }
}
