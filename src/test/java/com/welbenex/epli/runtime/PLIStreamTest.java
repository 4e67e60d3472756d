package com.welbenex.epli.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PLIStreamTest {

    @TempDir
    Path dir;

    /**
     * GET DATA of A and B from one list, of Q (not in the list) and then, after endData, of C
     * from the next list, whose quoted value of 3000 characters stands on the line after its name.
     */
    @Test
    void getDataReadsNameAfterName() throws Exception {
        String text = "It''s" + "x".repeat(3000);
        Path in = dir.resolve("data.txt");
        Files.writeString(in, "A= 1 B= 2 D= 4 ;\nC=\n  '" + text + "' ;\n");
        PLIStream file = new PLIStream("DATAIN", EnumSet.of(IPLIFile.Attr.STREAM), "PATH(" + in + ")", null, 0, 0);
        file.open(EnumSet.of(IPLIFile.Attr.INPUT), null, null, 0, 0);
        assertEquals(1, file.getData("A", 0));
        assertEquals(2, file.getData("B", 0));
        assertNull(file.getData("Q", 0));
        file.endData();
        assertEquals(text.replace("''", "'"), file.getData("C", ""));
    }

    /** Prints the file name of the ddname given; run in a child java, as only that can be given a DD_ variable. */
    public static void main(String[] args) {
        System.out.print(new PLIStream(args[0], EnumSet.of(IPLIFile.Attr.STREAM)).getDSName());
    }

    /** A DD_ variable holding a plain path names that path. */
    @Test
    void plainPathInTheDdVariable() throws Exception {
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), PLIStreamTest.class.getName(), "DATAIN");
        pb.environment().put("DD_DATAIN", "/tmp/data.txt");
        Process p = pb.redirectError(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals("/tmp/data.txt", new String(p.getInputStream().readAllBytes()));
    }

    /** A file declared INPUT and opened OUTPUT is written. */
    @Test
    void openAttributesChooseTheMode() throws Exception {
        Path out = dir.resolve("out.txt");
        PLIStream file = new PLIStream("DATAOUT", EnumSet.of(IPLIFile.Attr.STREAM, IPLIFile.Attr.INPUT), "PATH(" + out + ")", null, 0, 0);
        file.open(EnumSet.of(IPLIFile.Attr.OUTPUT), null, null, 0, 0);
        file.printStream().print("X=1;");
        file.close();
        assertEquals("X=1;", Files.readString(out));
    }
}
