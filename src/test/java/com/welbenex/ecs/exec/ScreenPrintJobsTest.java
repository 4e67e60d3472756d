package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.welbenex.ecs.jfc.LEntryField;
import com.welbenex.ecs.libcall.DefaultCall;
import com.welbenex.ecs.print.JVM12Driver;
import com.welbenex.ecs.print.JVM14Driver;
import com.welbenex.ecs.run.server;

import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of the runtime's screens, terminal server, printing and system routines that run
 * without a display: a program served to socket clients (run.server), a print job through the
 * printer library calls to a file, the C$ routines, and the input rules of an entry field.
 */
class ScreenPrintJobsTest {
    @TempDir
    Path dir;

    /** CALL name USING the items by reference; what it gives. */
    private static Object call(Context context, String name, Variable... items) throws Throwable {
        parameterList using = new parameterList();
        for (Variable v : items)
            using.add(v, false);
        return context.call(name, 0, null, using);
    }

    private static String dialog(int port, String... lines) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(10000);
            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            for (String line : lines)
                out.print(line + "\r\n");
            out.flush();
            StringBuilder sb = new StringBuilder();
            for (String l; (l = in.readLine()) != null;)
                sb.append(l.trim()).append('\n');
            return sb.toString();
        }
    }

    @Test
    void serverRunsTheProgramForEachClient() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String[] args = { "-quiet", "-port", String.valueOf(port), TERMDEMO.class.getName() };
        Thread t = new Thread(() -> server.main(args));
        t.setDaemon(true);
        t.start();
        String first = null;
        for (int i = 0; i < 50 && first == null; i++) {
            try {
                first = dialog(port, "Alice", "250");
            } catch (java.net.ConnectException notYet) {
                Thread.sleep(100);
            }
        }
        assertTrue(first.startsWith("CUSTOMER ENTRY\nNAME:\nAlice\nAMOUNT:\n250\n"), first);
        assertTrue(first.contains("SAVED Alice 250"), first);
        assertTrue(dialog(port, "Bob", "75").contains("SAVED Bob 75"));
    }

    /** The output of the child so far, read as it comes. */
    private static String waitFor(StringBuffer out, String text) throws InterruptedException {
        for (int i = 0; i < 200 && out.indexOf(text) < 0; i++)
            Thread.sleep(50);
        return out.toString();
    }

    /** The lines of a 24 by 80 terminal after the output: text at the cursor, ESC [ line ; col H moves it. */
    private static String[] screen(String output) {
        char[][] cells = new char[24][80];
        for (char[] row : cells)
            java.util.Arrays.fill(row, ' ');
        int y = 0, x = 0;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\033(\\[\\??([0-9;]*)([A-Za-z])|[=>])|([ -~])").matcher(output);
        while (m.find()) {
            if (m.group(4) != null) {
                if (y < 24 && x < 80)
                    cells[y][x] = m.group(4).charAt(0);
                x++;
            } else if ("H".equals(m.group(3))) {
                String[] at = m.group(2).isEmpty() ? new String[] { "1", "1" } : m.group(2).split(";");
                y = Integer.parseInt(at[0]) - 1;
                x = Integer.parseInt(at[1]) - 1;
            }
        }
        String[] lines = new String[24];
        for (int i = 0; i < 24; i++)
            lines[i] = new String(cells[i]);
        return lines;
    }

    @Test
    void programScreenRunsInATerminal() throws Exception {
        Path lib = Path.of("target", "native", "libportio.so").toAbsolutePath();
        assumeTrue(Files.exists(lib), "the tty library is built (a C compiler is there)");
        String jvm = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        String command = jvm + " -Djava.library.path=" + lib.getParent() + " -cp " + System.getProperty("java.class.path")
                + " " + TERMDEMO.class.getName();
        // script gives the program a pseudo-terminal as its tty
        ProcessBuilder pb = new ProcessBuilder("script", "-qfec", command, "/dev/null");
        pb.environment().put("TERM", "vt100");
        pb.environment().put("TTY", "/dev/tty");
        pb.redirectErrorStream(true);
        Process p = pb.start();
        StringBuffer out = new StringBuffer();
        Thread reader = new Thread(() -> {
            try {
                byte[] buf = new byte[512];
                for (int n; (n = p.getInputStream().read(buf)) > 0;)
                    out.append(new String(buf, 0, n, StandardCharsets.ISO_8859_1));
            } catch (java.io.IOException ended) {
                // the program ended
            }
        });
        reader.start();
        try (OutputStream keys = p.getOutputStream()) {
            waitFor(out, "NAME:");
            keys.write("Alice\r".getBytes());
            keys.flush();
            waitFor(out, "AMOUNT:");
            keys.write("250\r".getBytes());
            keys.flush();
            assertTrue(p.waitFor(20, TimeUnit.SECONDS));
        } finally {
            p.destroyForcibly();
        }
        reader.join(5000);
        String[] screen = screen(out.toString());
        assertEquals("         CUSTOMER ENTRY", screen[0].stripTrailing());
        assertEquals(" NAME:   Alice", screen[2].stripTrailing());
        assertEquals(" AMOUNT: 250", screen[3].stripTrailing());
        assertEquals(" SAVED Alice 250", screen[5].stripTrailing());
    }

    @Test
    void programScreenRunsOnItsStandardInputAndOutput() throws Exception {
        Path lib = Path.of("target", "native", "libportio.so").toAbsolutePath();
        assumeTrue(Files.exists(lib), "the tty library is built (a C compiler is there)");
        String jvm = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        ProcessBuilder pb = new ProcessBuilder(jvm, "-Djava.library.path=" + lib.getParent(), "-cp",
                System.getProperty("java.class.path"), TERMDEMO.class.getName());
        // without TTY the curses terminal writes to standard output and reads standard input
        pb.environment().put("TERM", "vt100");
        pb.environment().remove("TTY");
        Process p = pb.start();
        String[] screen;
        try (OutputStream keys = p.getOutputStream()) {
            keys.write("Alice\r250\r".getBytes());
            keys.flush();
            assertTrue(p.waitFor(20, TimeUnit.SECONDS));
            screen = screen(new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1));
        } finally {
            p.destroyForcibly();
        }
        assertEquals(" NAME:   Alice", screen[2].stripTrailing());
        assertEquals(" SAVED Alice 250", screen[5].stripTrailing());
    }

    @Test
    void printJobGoesThroughTheDriverToAFile() throws Throwable {
        Path ps = dir.resolve("report.ps");
        StreamPrintServiceFactory factory = StreamPrintServiceFactory
                .lookupStreamPrintServiceFactories(DocFlavor.SERVICE_FORMATTED.PRINTABLE, "application/postscript")[0];
        try (OutputStream out = new FileOutputStream(ps.toFile())) {
            // a printer queue that writes PostScript to the file
            StreamPrintService stream = factory.getPrintService(out);
            PrintService queue = (PrintService) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { PrintService.class },
                    (proxy, m, a) -> m.getName().equals("getName") ? "REPORT-FILE-17" : m.invoke(stream, a));
            PrintServiceLookup.registerService(queue);
            PRINTDEMO program = new PRINTDEMO();
            program.printer = "REPORT-FILE-17";
            program.setup(null);
            program.call();
            assertEquals("PRINTED", program.result);
            assertEquals("0", String.valueOf(program.textOutStatus).trim(), "P$TEXTOUT gives 0 when it drew the text");
        }
        String text = Files.readString(ps, StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%!PS"));
        assertEquals(2, text.split("%%Page:", -1).length - 1, "two pages: the report and the one after EJECT");
    }

    /** The driver's escapes: bold on, a reset at the end of the text, a line spacing of 2. */
    @Test
    void printerEscapesSetTheFontAndTheLineSpacing() throws Throwable {
        StreamPrintServiceFactory factory = StreamPrintServiceFactory
                .lookupStreamPrintServiceFactories(DocFlavor.SERVICE_FORMATTED.PRINTABLE, "application/postscript")[0];
        try (OutputStream out = new FileOutputStream(dir.resolve("escapes.ps").toFile())) {
            StreamPrintService stream = factory.getPrintService(out);
            PrintService queue = (PrintService) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { PrintService.class },
                    (proxy, m, a) -> m.getName().equals("getName") ? "ESCAPES-FILE-18" : m.invoke(stream, a));
            PrintServiceLookup.registerService(queue);
            JVM14Driver driver = new JVM14Driver();
            assertTrue(driver.open(false, false, "ESCAPES-FILE-18"));
            try {
                assertEquals("TOTAL", driver.writeEscape("\u000eTOTAL"));
                assertTrue(driver.getFont().isBold(), "bold on");
                driver.writeEscape("\u001bE");
                assertFalse(driver.getFont().isBold(), "reset at the end of the text");
                double y = driver.getPositionY();
                driver.writeEscape("\n");
                double line = driver.getPositionY() - y;
                assertEquals("", driver.writeEscape("\u001b&l2D"), "the five characters are taken whole");
                y = driver.getPositionY();
                driver.writeEscape("\n");
                assertEquals(line - 2, driver.getPositionY() - y, 0.001, "a line spacing of 2 moves 2 less");
            } finally {
                driver.close();
            }
        }
    }

    /** A print job that the printer fails ends: the close of the driver and the exit of the program go on. */
    @Test
    void failedPrintJobHoldsNeitherTheCloseNorTheExit() throws Throwable {
        StreamPrintService stream = StreamPrintServiceFactory
                .lookupStreamPrintServiceFactories(DocFlavor.SERVICE_FORMATTED.PRINTABLE, "application/postscript")[0]
                .getPrintService(OutputStream.nullOutputStream());
        DocPrintJob failing = (DocPrintJob) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { DocPrintJob.class }, (proxy, m, a) -> {
                    if (m.getName().equals("print"))
                        throw new IllegalStateException("printer offline");
                    return null;
                });
        PrintService queue = (PrintService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { PrintService.class }, (proxy, m, a) -> m.getName().equals("getName") ? "OFFLINE-QUEUE-19"
                        : m.getName().equals("createPrintJob") ? failing : m.invoke(stream, a));
        PrintServiceLookup.registerService(queue);
        JVM14Driver driver = new JVM14Driver();
        assertTrue(driver.open(false, false, "OFFLINE-QUEUE-19"));
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            driver.close();
            Shutdown.waitCobolThreadDependencies();
        });
    }

    /** A dash pattern takes a digit before a dash, dot or space as its multiplier, and no place of its own. */
    @Test
    void dashPatternMultipliesTheNextMark() {
        float[] dash = JVM12Driver.DASH_LINE, dashDot = JVM14Driver.DASH_DOT_LINE;
        try {
            new JVM12Driver().setDialog("DASH-LINE", "2- ");
            new JVM14Driver().setDialog("DASH-DOT-LINE", "3- .");
            assertArrayEquals(new float[] { 8, 1 }, JVM12Driver.DASH_LINE);
            assertArrayEquals(new float[] { 12, 1, 1 }, JVM14Driver.DASH_DOT_LINE);
        } finally {
            JVM12Driver.DASH_LINE = dash;
            JVM14Driver.DASH_DOT_LINE = dashDot;
        }
    }

    /** A five-character escape is taken whole: what follows it is the text to print. */
    @Test
    void escapeIsTakenWholeBeforeTheText() {
        assertEquals("TOTAL", new JVM12Driver().writeEscape("\u001b&l2DTOTAL"));
    }

    /** A tab from 70 with tab stops every 60 goes on to the stop at 120. */
    @Test
    void tabGoesOnToTheNextTabStop() throws Exception {
        JVM12Driver driver = new JVM12Driver();
        Field pageWidth = JVM12Driver.class.getDeclaredField("pageBoundaryX");
        pageWidth.setAccessible(true);
        pageWidth.setInt(driver, 612); // a letter page, as open sets it from the printer
        driver.setTabStop(60);
        driver.setPositionX(70);
        driver.writeEscape("\t");
        assertEquals(120, driver.getPositionX(), 0.001);
    }

    /** Each newline in the text of a textOut goes down one line, as a newline written alone does. */
    @Test
    void textWithNewlinesGoesDownOneLineForEach() throws Exception {
        JVM12Driver driver = new JVM12Driver();
        Field job = JVM12Driver.class.getDeclaredField("job");
        job.setAccessible(true);
        job.set(driver, PrinterJob.getPrinterJob()); // as open sets it
        driver.getFont();
        driver.setPositionY(100);
        driver.writeEscape("\n");
        double line = driver.getPositionY() - 100;
        driver.textOut("ONE\nTWO\nTHREE", 0, 100, false, false);
        assertEquals(100 + 2 * line, driver.getPositionY(), 2);
    }

    /** A program that asks C$NARG how many arguments it got. */
    public static class NARGCALLER extends DefaultCall {
        @Override
        public Object callGiving(parameterList param) throws Throwable {
            Variable count = new Variable(4);
            ScreenPrintJobsTest.call(new Context(), "C$NARG", count);
            param.getVariable(0).move(count.toString().trim());
            return null;
        }
    }

    @Test
    void systemRoutinesDoTheirWork() throws Throwable {
        Context context = new Context();
        Path from = dir.resolve("from.txt");
        Files.writeString(from, "payroll");
        Path to = dir.resolve("to.txt");
        assertEquals("0", String.valueOf(call(context, "C$COPY", new Variable(from.toString()), new Variable(to.toString()))));
        assertEquals("payroll", Files.readString(to));
        assertEquals("1", String.valueOf(call(context, "C$COPY", new Variable(from.toString()))), "a missing destination");
        call(context, "C$DELETE", new Variable(to.toString()));
        assertFalse(Files.exists(to));

        Variable value = new Variable(20);
        call(context, "C$SETENV", new Variable("GUIDEMO-COLOR"), new Variable("blue"));
        assertEquals(1, ((Numeric) call(context, "C$GETENV", new Variable("GUIDEMO-COLOR"), value)).toInt());
        assertEquals("blue", value.toString().trim());
        assertEquals(0, ((Numeric) call(context, "C$GETENV", new Variable("NO-SUCH-SETTING-17"), value)).toInt());

        // C$FILEINFO packs an afternoon time on the 24-hour clock: 15:04:05 gives 15040500
        Files.setLastModifiedTime(from, java.nio.file.attribute.FileTime.from(
                java.time.LocalDate.now().atTime(15, 4, 5).atZone(java.time.ZoneId.systemDefault()).toInstant()));
        Memory m = new Memory(24);
        Variable info = new Variable(), size = new DisplayP(), date = new DisplayP(), time = new DisplayP();
        info.declare(m, 0, 24, "FILE-INFO", null, null, null, size, null, 0);
        size.declare(m, 0, 8, "FILE-SIZE", 8, null, info, null, date, 0x4000000);
        date.declare(m, 8, 8, "FILE-DATE", 8, null, info, null, time, 0x4000000);
        time.declare(m, 16, 8, "FILE-TIME", 8, null, info, null, null, 0x4000000);
        call(context, "C$FILEINFO", new Variable(from.toString()), info);
        assertEquals(7, size.toInt());
        assertEquals(15040500, time.toInt());

        Variable got = new Variable(4);
        call(context, NARGCALLER.class.getName(), got, new Variable("A"), new Variable("B"));
        assertEquals("3", got.toString().trim(), "C$NARG counts the arguments of the program that calls it");
    }

    @Test
    void entryFieldTakesTypedInputByItsRules() {
        LEntryField field = new LEntryField();
        field.setNumeric();
        field.setMaxText(5);
        field.setSelectionText("12ab345678");
        assertEquals("12345", field.getValue());
        // the program's own value is shown as it is
        field.setValue("ABC");
        assertEquals("ABC", field.getValue());
        LEntryField upper = new LEntryField();
        upper.setUpper();
        upper.setSelectionText("smith");
        assertEquals("SMITH", upper.getValue());
    }
}
