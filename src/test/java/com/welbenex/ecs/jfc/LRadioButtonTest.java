package com.welbenex.ecs.jfc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.Test;

/** Radio buttons of a window that is closed and opened again. */
class LRadioButtonTest {
    /**
     * This is the selection state of the Swing button the LRadioButton wraps.
     */
    private static boolean selected(LRadioButton button) {
        return ((AbstractButton) button.getComponent(0)).isSelected();
    }

    @Test
    void aReopenedWindowStartsWithItsFirstButtonAndKeepsTheChoiceOfTheSameButtons() {
        LRadioButton old = new LRadioButton();
        // Group 41 ties the buttons of one window together across its closing and opening.
        old.setGroup(41);
        old.addNotify();
        // removeNotify stands for the window closing, and this button is never shown again.
        old.removeNotify();
        // the window opened again with new buttons: the first one of the group starts selected
        LRadioButton first = new LRadioButton();
        first.setGroup(41);
        first.addNotify();
        // None of the new group's buttons was chosen, so the first one shown starts selected.
        assertTrue(selected(first));

        // the same buttons shown again keep the button chosen
        LRadioButton second = new LRadioButton();
        second.setGroup(41);
        second.addNotify();
        second.setValue(true);
        // The same two buttons are removed and added again, as a window shown once more with the
        // same controls.
        first.removeNotify();
        second.removeNotify();
        first.addNotify();
        second.addNotify();
        // The choice of the second button survives, so the first is not reselected on the way
        // back.
        assertFalse(selected(first));
        assertTrue(selected(second));
        first.setValue(true);
        // They are still one group after being shown again: choosing the first clears the second.
        assertFalse(selected(second));
    }
}
