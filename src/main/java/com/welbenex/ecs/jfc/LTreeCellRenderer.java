package com.welbenex.ecs.jfc;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Draws the items of a tree view: an item with a bitmap shows that bitmap instead of the folder
 * and leaf icons.
 */
public class LTreeCellRenderer extends DefaultTreeCellRenderer {
    private static final long serialVersionUID = 1L;

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
        // The superclass sets the text, the colors and the default folder or leaf icon first; only
        // the icon is replaced afterwards.
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        if (value instanceof LDynamicTreeNode) {
            Icon icon = ((LDynamicTreeNode) value).getIcon();
            // A node without a bitmap keeps the default icon chosen above.
            if (icon != null)
                setIcon(icon);
        }
        return this;
    }
}
