package com.welbenex.ecs.exec;

import java.awt.Container;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.DefaultSingleSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.RootPaneContainer;
import javax.swing.ScrollPaneLayout;
import javax.swing.ViewportLayout;
import javax.swing.border.BevelBorder;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.DefaultEditorKit;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * The Swing objects GuiSystem makes from property text: borders (LOWERED / RAISED bevel, etched,
 * titled), icons from files, models filled from comma-separated items, layouts and tree nodes.
 */
public class GuiSystemJFC {
    /**
     * Null and empty text both give no items. Items are not trimmed, so "a, b" yields "a" and "
     * b". Trailing empty items are dropped, so "a,b," gives two items, while "a,,b" keeps the
     * empty middle item.
     */
    private static String[] items(String data) {
        return data == null || data.isEmpty() ? new String[0] : data.split(",");
    }

    public Object getScrollPaneLayout(String data) {
        return new ScrollPaneLayout();
    }

    public Object getBevelBorder(String data) {
        // Any text containing LOWERED in any case gives a lowered bevel. Everything else,
        // including null, gives a raised one.
        boolean lowered = data != null && data.toUpperCase().contains("LOWERED");
        return BorderFactory.createBevelBorder(lowered ? BevelBorder.LOWERED : BevelBorder.RAISED);
    }

    public Object getEtchedBorder(String data) {
        return BorderFactory.createEtchedBorder();
    }

    public Object getTitledBorder(String data) {
        return BorderFactory.createTitledBorder(data == null ? "" : data);
    }

    public Object getImageIcon(String data) {
        // The text is used as an image file name. A null name gives no icon at all rather than an
        // empty one.
        return data == null ? null : new ImageIcon(data);
    }

    public Object getComboBoxModel(String data) {
        return new DefaultComboBoxModel<>(items(data));
    }

    public Object getListModel(String data) {
        DefaultListModel<String> model = new DefaultListModel<>();
        for (String s : items(data))
            model.addElement(s);
        return model;
    }

    public Object getSingleSelectionModel(String data) {
        return new DefaultSingleSelectionModel();
    }

    public Object getEditorKit(String data) {
        return new DefaultEditorKit();
    }

    public Object getViewportLayout(String data) {
        return new ViewportLayout();
    }

    public Object getTableColumnModel(String data) {
        return new DefaultTableColumnModel();
    }

    /** A table model whose column names are the items. */
    public Object getTableModel(String data) {
        // The model starts with zero rows. For example, "Name,Age" gives two columns and no rows.
        return new DefaultTableModel(items(data), 0);
    }

    /** Text layout needs a font rendering context, which property text does not give: null. */
    public Object getTextLayout(String data) {
        return null;
    }

    public Object getTreeModel(String data) {
        // The text becomes the root node's user object. Null gives a root with no user object.
        return new DefaultTreeModel(new DefaultMutableTreeNode(data));
    }

    public Object getTreeNode(String data) {
        return new DefaultMutableTreeNode(data);
    }

    /** The container that holds a window's controls (its content pane for Swing windows). */
    public Container container(Object o) {
        // This check must come before the JComponent one. A JInternalFrame is both, and it must
        // give its content pane rather than itself.
        if (o instanceof RootPaneContainer)
            return ((RootPaneContainer) o).getContentPane();
        if (o instanceof JComponent)
            return (JComponent) o;
        // Any other object that is not a Container throws ClassCastException here. Null passes the
        // cast and is returned as null.
        return (Container) o;
    }
}
