/*
 * Checks that GuiSystem.parse builds a layout from text that gives only some constructor values,
 * and that SynkronixGuiImpl.update rejects a window tree it cannot turn into component settings.
 */
package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Panel;

import org.junit.jupiter.api.Test;

/** Layouts given as text, with only some of their values. */
class GuiSystemTest {

    @Test
    void flowLayoutWithAlignmentOnlyAndGridWithRowsAndColumnsOnly() {
        // One value sets only the FlowLayout alignment, and two values give the GridLayout rows
        // and columns.
        FlowLayout flow = (FlowLayout) GuiSystem.parse("(CENTER)", FlowLayout.class);
        assertEquals(FlowLayout.CENTER, flow.getAlignment());
        GridLayout grid = (GridLayout) GuiSystem.parse("(2,3)", GridLayout.class);
        assertEquals(2, grid.getRows());
        assertEquals(3, grid.getColumns());
    }

    @Test
    void aWindowTreeThatCannotBeBuiltFailsItsUpdate() {
        Memory ws = new Memory(3);
        Variable panel = new Variable(), color = new Variable(), red = new Variable();
        // PANEL holds FOREGROUND, which holds only RED with the value 255, all over the same 3
        // bytes.
        panel.declare(ws, 0, 3, "PANEL", null, null, null, color, null, 0);
        color.declare(ws, 0, 3, "FOREGROUND", null, null, panel, red, null, 0);
        red.declare(ws, 0, 3, "RED", null, "255", color, null, null, 0);
        // The panel needs a component attached so that update has something to apply the colour
        // to.
        panel.setGuiObject(new Panel());
        // a colour with only its RED part is no colour
        assertThrows(IllegalArgumentException.class, () -> SynkronixGuiImpl.update(panel));
    }
}
