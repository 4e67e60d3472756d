/*
 * Checks that a text area's auto decimals are applied on focus loss only to digits typed into its
 * document, not to text given by setText.
 */
package com.welbenex.ecs.jfc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import org.junit.jupiter.api.Test;

class SJTextAreaTest {
    /**
     * Makes the area lose focus without a window by calling focusLost on each registered focus
     * listener.
     */
    private static void leave(SJTextArea area) {
        for (FocusListener l : area.getFocusListeners())
            l.focusLost(new FocusEvent(area, FocusEvent.FOCUS_LOST));
    }

    @Test
    void autoDecimalsApplyToTypedDigitsOnly() throws Exception {
        SJTextArea area = new SJTextArea();
        area.setAutoDecimal(2);
        area.setText("12");
        leave(area);
        assertEquals("12", area.getText());
        area.getDocument().insertString(0, "3", null);
        leave(area);
        // Inserting "3" before "12" gives 312, and two decimals make it 3.12.
        assertEquals("3.12", area.getText());
    }
}
