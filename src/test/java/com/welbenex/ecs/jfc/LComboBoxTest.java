/*
 * Checks LComboBox setup in static list mode and two rules of LListComboModel: how find matches a
 * prefix, and how clearing drops the selection.
 */
package com.welbenex.ecs.jfc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Color;

import org.junit.jupiter.api.Test;

class LComboBoxTest {
    @Test
    void aComboBoxIsSizedColouredAndAddedInStaticListMode() {
        LComboBox combo = new LComboBox();
        combo.setBackground(Color.WHITE);
        assertNotNull(combo.getPreferredSize());
        combo.setStaticList();
        // Passes as long as sizing, colouring and addNotify in static list mode throw nothing.
        combo.addNotify();
    }

    @Test
    void findPicksAnItemSharingOnlyTheFirstCharacter() {
        LListComboModel model = new LListComboModel();
        model.addElement("APPLE");
        model.addElement("BANANA");
        // "BX" matches no item in full, so BANANA at index 1 is picked on its first letter alone.
        assertEquals(1, model.find("BX"));
    }

    @Test
    void clearingTheModelDropsTheSelectedItem() {
        LListComboModel model = new LListComboModel();
        model.addElement("APPLE");
        model.setSelectedItem("APPLE");
        model.removeAllElements();
        assertNull(model.getSelectedItem());
    }
}
