package com.welbenex.ecs.jfc;

import java.awt.Color;

import javax.swing.plaf.basic.BasicTreeUI;

/**
 * The tree look of SJTree: the basic tree whose hash (connecting line) color can be set.
 */
public class LTreeUI extends BasicTreeUI {
    public void setHash(Color c) {
        setHashColor(c);
        // Before installUI the tree is null, so only the color is stored.
        if (tree != null)
            tree.repaint();
    }
}
