package com.welbenex.ecs.jfc;

import com.welbenex.ecs.exec.AcceptEvent;
import com.welbenex.ecs.exec.Handle;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * A window control: the frame that holds the program's controls at their lines and columns (the
 * window's cells are the cells of its font), its title, its menu bar and the offset of labels in
 * it. Closing the frame raises the close command (event 1) for the program.
 */
public class LWindow extends LComponent {
    private static final long serialVersionUID = 1L;
    private static final int CMD_CLOSE = 1;
    private final JFrame master;
    private Handle menuHandle;
    private LMenu menuBar;
    private int labelOffset;

    public LWindow() {
        master = new JFrame();
        setLayout(null);
        setFont(Handle.DEFAULT_FONT);
        // The frame never closes by itself; closing is left to the program's handling of the close
        // event.
        master.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        master.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // The event carries this window's handle, so the program knows which window is
                // closing.
                processAcceptEvent(new AcceptEvent(getHandle(), AcceptEvent.EVENT, CMD_CLOSE, e));
            }
        });
        master.getContentPane().add(this);
        // The inherited window field points at the window itself, so looking up a control's window
        // also works on the window.
        window = this;
    }

    /** A window of columns by lines cells. */
    public LWindow(int columns, int lines, boolean visible) {
        this();
        // Lines and size must be set before recalculateSizes, which reads them; size holds the
        // column count.
        this.lines = lines;
        this.size = columns;
        recalculateSizes();
        setVisible(visible);
    }

    @Override
    public int getControlType() {
        return Handle.CTL_WINDOW;
    }

    /** A window holds the controls that an ACCEPT takes; it takes none itself. */
    @Override
    public boolean isAcceptable() {
        return false;
    }

    /** The cells of the window are those of its font. */
    @Override
    public int getCellWidth() {
        return LEntryField.getDefaultCellSize(getFont()).width;
    }

    @Override
    public int getCellHeight() {
        return LEntryField.getDefaultCellSize(getFont()).height;
    }

    /**
     * The controls lie at their lines and columns; a control that has not sized itself takes the
     * size it asks for.
     */
    @Override
    public void doLayout() {
        for (java.awt.Component c : getComponents()) {
            if (!(c instanceof LComponent))
                continue;
            java.awt.Point at = ((LComponent) c).layoutLocation();
            // A control with zero width or height takes its preferred size; a size already set is
            // kept.
            Dimension d = c.getWidth() > 0 && c.getHeight() > 0 ? c.getSize() : c.getPreferredSize();
            c.setBounds(at.x, at.y, d.width, d.height);
        }
    }

    /** The window is lines by size cells; the frame fits it. */
    @Override
    public void recalculateSizes() {
        // Without a font the cells cannot be measured, so sizing waits until one is set.
        if (getFont() == null)
            return;
        // For example 80 columns of 8 pixels and 25 lines of 16 pixels make a 640 by 400 window.
        setPreferredSize(new Dimension((int) Math.round(size * getCellWidth()), (int) Math.round(lines * getCellHeight())));
        master.pack();
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            // The menu bar is attached when the frame is shown; setMenuBar attaches it at once
            // only if the frame is already visible.
            if (menuBar != null)
                menuBar.setJMenuBarOn(master.getRootPane());
            master.pack();
            // A null argument centres the frame on the screen.
            master.setLocationRelativeTo(null);
        }
        master.setVisible(visible);
    }

    @Override
    public void setCleanTitle(String value) {
        super.setCleanTitle(value);
        // The frame gets an empty title instead of null.
        master.setTitle(value == null ? "" : value);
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
        // While hidden, the menu is stored and attached later by setVisible.
        if (master.isVisible())
            menu.setJMenuBarOn(master.getRootPane());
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

    @Override
    public void destroy() {
        super.destroy();
        // The frame is disposed after the component's own cleanup.
        master.dispose();
    }
}
