package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.FlowLayout;
import java.awt.GridLayout;

import org.junit.jupiter.api.Test;

/** Layouts given as text, with only some of their values. */
class GuiSystemTest {

    @Test
    void flowLayoutWithAlignmentOnlyAndGridWithRowsAndColumnsOnly() {
        // Only the alignment is given; the other values come from the layout's defaults.
        FlowLayout flow = (FlowLayout) GuiSystem.parse("(CENTER)", FlowLayout.class);
        assertEquals(FlowLayout.CENTER, flow.getAlignment());
        // Rows first, then columns.
        GridLayout grid = (GridLayout) GuiSystem.parse("(2,3)", GridLayout.class);
        assertEquals(2, grid.getRows());
        assertEquals(3, grid.getColumns());
    }
}
