/*
 * Runs execJDBC in its own process through StepRunner against a local PostgreSQL database and
 * compares the description it prints for a stored function line by line. The test creates a schema
 * holding two functions, and it drops that schema both before and after the run.
 */
package com.welbenex.ecs.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.welbenex.pgm.StepRunner;

/** The description of a stored function that the tool prints for another program to read. */
class ExecJDBCTest {
    static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";

    @TempDir
    Path dir;

    /** A function with a return value, after another function of the same schema. */
    @Test
    void storedFunctionParametersAndReturnValue() throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "postgres", null); Statement s = c.createStatement()) {
            // Dropping first lets the create below succeed even after a run that stopped before
            // its finally block.
            s.execute("drop schema if exists g1jdbc cascade");
            try {
                s.execute("create schema g1jdbc");
                // aaa sorts before add2 in the same schema, so the tool must select add2 by name
                // rather than take the first function.
                s.execute("create function g1jdbc.aaa(x int) returns int language sql as 'select x'");
                s.execute("create function g1jdbc.add2(a int, b int) returns int language sql as 'select a + b'");
                StepRunner r = StepRunner.run(dir.toFile(), "", Arrays.asList("-Dsql.url=" + URL, "-Dsql.user=postgres"),
                        execJDBC.class.getName(), ":storedproc:g1jdbc.add2");
                assertEquals(0, r.rc, r.out);
                // The return value comes first as parameter 1 with direction OUT, then a and b as
                // IN, each an int4 of 4 bytes, and a closing MESSAGE line reports 0 and OK.
                assertEquals("PARM:1:4:int4:OUT:\nPARM:2:4:int4:IN:\nPARM:3:4:int4:IN:\nMESSAGE:0:0:OK:\n", r.out);
            } finally {
                s.execute("drop schema if exists g1jdbc cascade");
            }
        }
    }
}
