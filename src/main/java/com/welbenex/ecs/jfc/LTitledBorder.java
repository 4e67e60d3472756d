package com.welbenex.ecs.jfc;

import java.awt.Color;
import java.awt.Font;

import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * The titled border of a frame control: a border with its title at one of the TitledBorder
 * positions and justifications, in the frame's font and color.
 */
public class LTitledBorder extends TitledBorder {
    private static final long serialVersionUID = 1L;

    /**
     * All arguments go straight to TitledBorder; justification and position take its constants,
     * such as TitledBorder.LEFT or TitledBorder.TOP.
     */
    public LTitledBorder(Border border, String title, int titleJustification, int titlePosition, Font titleFont,
            Color titleColor) {
        super(border, title, titleJustification, titlePosition, titleFont, titleColor);
    }
}
