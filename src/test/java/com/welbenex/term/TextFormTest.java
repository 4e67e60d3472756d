/*
 * Builds labels and fields as dynamic proxies of Field and gives them to a TextForm on a
 * SysoutHandler. One test checks that negative indexes of getField walk the fields in screen order
 * whatever order they were declared in; the other captures System.out while the form is drawn and
 * compares the exact characters.
 */
package com.welbenex.term;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

/** A character-cell form on the plain console: its fields in screen order, and drawing it. */
class TextFormTest {
    /** A label or field as a program gives it: a value of 10 cells at column x, row y, no attributes. */
    private static Field text(String value, int x, int y) {
        // Only three methods are answered; every other boolean method returns false and every
        // other method returns null.
        return (Field) Proxy.newProxyInstance(Field.class.getClassLoader(), new Class<?>[] { Field.class },
                (proxy, m, args) -> switch (m.getName()) {
                    case "getDisplayValue" -> value;
                    case "getLocation" -> new Point(x, y);
                    case "getDisplayLength" -> 10;
                    default -> m.getReturnType() == boolean.class ? false : null;
                });
    }

    @Test
    void fieldsDeclaredBottomUpAreReadTopDown() {
        TextForm form = new TextForm(new SysoutHandler());
        // Declared bottom-up: row 3 first, row 1 last.
        form.setFields(new Field[] { text("C", 1, 3), text("B", 1, 2), text("A", 1, 1) });
        // -1 reaches the topmost field, row 1, then -2 and -3 move down to rows 2 and 3.
        assertEquals("A", form.getField(-1).getDisplayValue());
        assertEquals("B", form.getField(-2).getDisplayValue());
        assertEquals("C", form.getField(-3).getDisplayValue());
    }

    @Test
    void labelWithNoValueIsDrawnBlank() {
        TextForm form = new TextForm(new SysoutHandler());
        // A label with a null value, given at row 1.
        form.setText(new Text[] { text(null, 1, 1) });
        form.setFields(new Field[] { text("A", 1, 2) });
        PrintStream console = System.out;
        ByteArrayOutputStream drawn = new ByteArrayOutputStream();
        // Drawing goes to System.out, so it is captured here and the console stream is put back in
        // finally.
        System.setOut(new PrintStream(drawn));
        try {
            form.showForm(false, false, null, null, null);
        } finally {
            System.setOut(console);
        }
        // Twenty characters: the label's 10 cells drawn blank for its null value, then "A" padded
        // to its 10 cells.
        assertEquals("          A         ", drawn.toString());
    }
}
