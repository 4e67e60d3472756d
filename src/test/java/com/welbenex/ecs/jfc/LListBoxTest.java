/*
 * Checks that Left, Right, Home and End key releases on a list box with style 0x400 are left
 * unconsumed.
 */
package com.welbenex.ecs.jfc;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.event.KeyEvent;

import org.junit.jupiter.api.Test;

class LListBoxTest {
    @Test
    void navigationKeysInAPagedListOpenNoSearch() {
        LListBox list = new LListBox();
        list.setStyle(0x400);
        for (int key : new int[] {KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT, KeyEvent.VK_HOME, KeyEvent.VK_END}) {
            // Navigation keys carry no character, so the event uses CHAR_UNDEFINED.
            KeyEvent ev = new KeyEvent(list, KeyEvent.KEY_RELEASED, 0, 0, key, KeyEvent.CHAR_UNDEFINED);
            list.keyReleased(ev);
            assertFalse(ev.isConsumed());
        }
    }
}
