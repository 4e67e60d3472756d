package com.welbenex.term;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/** A window form: which key ended it. */
class GraphicsFormTest {
    @Test
    void formWithNoFieldsReportsTheFunctionKeyThatEndedIt() throws Exception {
        GraphicsForm form = new GraphicsForm(null, 24, 80);
        AtomicReference<Object> terminator = new AtomicReference<>();
        Thread reader = new Thread(() -> {
            try {
                // readField blocks until a key ends the form, so it runs on its own thread; the
                // ending key comes back inside a FieldException.
                form.readField(-1, null);
            } catch (FieldException e) {
                terminator.set(e.getTerminator());
            }
        });
        // A daemon thread lets the JVM exit even if the form never ends.
        reader.setDaemon(true);
        reader.start();
        // the key may come before the form waits for it, so it is pressed until the form has ended
        for (int i = 0; i < 100 && reader.isAlive(); i++) {
            form.actionPerformed(new ActionEvent(form, 0, "FK3"));
            reader.join(100);
        }
        // A null terminator fails assertInstanceOf, so a form that never ended fails here.
        assertEquals(KeyEvent.VK_F3, assertInstanceOf(KeyValue.class, terminator.get()).getKeyCode());
    }
}
