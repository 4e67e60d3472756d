package com.welbenex.ecs.jfc;

import com.welbenex.ecs.exec.Handle;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JFrame;

/**
 * A window control: the frame that holds the program's controls, its menu bar and the offset of
 * labels in it.
 */
public class LWindow extends LComponent {
    private static final long serialVersionUID = 1L;
    private final JFrame master;
    private Handle menuHandle;
    private LMenu menuBar;
    private int labelOffset;

    public LWindow() {
        master = new JFrame();
        master.getContentPane().add(this);
    }

    /** A window of columns by lines cells. */
    public LWindow(int columns, int lines, boolean visible) {
        this();
        this.lines = lines;
        this.size = columns;
        master.setVisible(visible);
    }

    public Object getMasterWindow() {
        return master;
    }

    public Window getMyContainingWindow() {
        return master;
    }

    /** MENU: the menu bar of the window and its handle. */
    public void setMenuBar(Handle h, LMenu menu) {
        menuHandle = h;
        menuBar = menu;
    }

    public LMenu getMenuBar() {
        return menuBar;
    }

    public Handle getMenuHandle() {
        return menuHandle;
    }

    public int getLabelOffset() {
        return labelOffset;
    }

    public void setLabelOffset(int offset) {
        labelOffset = offset;
    }

    public JComponent getContent() {
        return this;
    }
}
