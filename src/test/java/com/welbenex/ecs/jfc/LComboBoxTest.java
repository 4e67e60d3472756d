package com.welbenex.ecs.jfc;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Color;

import org.junit.jupiter.api.Test;

class LComboBoxTest {
    @Test
    void aComboBoxIsSizedColouredAndAddedInStaticListMode() {
        // The test passes if none of these calls throws. Only the preferred size is checked.
        LComboBox combo = new LComboBox();
        combo.setBackground(Color.WHITE);
        assertNotNull(combo.getPreferredSize());
        // Static list mode is set before addNotify, the order the test covers.
        combo.setStaticList();
        combo.addNotify();
    }
}
