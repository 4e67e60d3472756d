/*
 * Checks that ColorProvider.getColor resolves two-word color names, written with a space or a
 * hyphen, to the matching java.awt.Color constants.
 */
package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;

import org.junit.jupiter.api.Test;

class ColorProviderTest {

    @Test
    void twoWordColorNames() {
        assertEquals(Color.LIGHT_GRAY, ColorProvider.getColor("light gray"));
        assertEquals(Color.DARK_GRAY, ColorProvider.getColor("dark-gray"));
    }
}
