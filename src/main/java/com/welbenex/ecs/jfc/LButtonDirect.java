package com.welbenex.ecs.jfc;

import java.awt.event.KeyEvent;

import javax.swing.JButton;

/**
 * The button inside an LPushButton. Besides the space bar, the Enter key pushes it while it has
 * the focus (LPushButton leaves both keys to it and handles the action).
 */
public class LButtonDirect extends JButton {
    private static final long serialVersionUID = 1L;

    @Override
    protected void processKeyEvent(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER && e.getID() == KeyEvent.KEY_PRESSED && isEnabled()) {
            doClick();
            // Consuming the press stops Swing key bindings, such as a default button, from acting
            // on the same Enter.
            e.consume();
        }
        super.processKeyEvent(e);
    }
}
