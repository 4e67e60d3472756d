/*
 * Turns the bitmap style on and off on a check box, a radio button and a push button, each given
 * the same bitmap handle, and checks the icon of the wrapped Swing button.
 */
package com.welbenex.ecs.jfc;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.welbenex.ecs.exec.Handle;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.Test;

/** The bitmap style turned on and off again on a check box, and so on a radio and a push button. */
class LCheckBoxTest {
    /**
     * Each control holds its Swing button as child 0, and the icon is read from that button.
     */
    private static AbstractButton inner(LComponent control) {
        return (AbstractButton) control.getComponent(0);
    }

    @Test
    void turningTheBitmapStyleOffRemovesTheBitmap() {
        // One bitmap handle is shared by all three controls.
        Handle bitmap = new Handle(Handle.CTL_BITMAP, true);
        LCheckBox box = new LCheckBox();
        box.setBitmapHandle(bitmap);
        box.setBitmap(true);
        assertNotNull(inner(box).getIcon());
        box.setBitmap(false);
        assertNull(inner(box).getIcon());

        LRadioButton radio = new LRadioButton();
        radio.setBitmapHandle(bitmap);
        radio.setBitmap(true);
        assertNotNull(inner(radio).getIcon());
        radio.setBitmap(false);
        assertNull(inner(radio).getIcon());

        LPushButton button = new LPushButton();
        button.setBitmapHandle(bitmap);
        button.setBitmap(true);
        assertNotNull(inner(button).getIcon());
        button.setBitmap(false);
        assertNull(inner(button).getIcon());
    }
}
