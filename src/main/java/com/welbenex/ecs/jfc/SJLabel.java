package com.welbenex.ecs.jfc;

import javax.swing.JLabel;

/**
 * The label inside an LLabel: a JLabel painted by SJLabelUI, which wraps its text over several
 * lines and justifies it.
 */
class SJLabel extends JLabel {
    private static final long serialVersionUID = 1L;

    @Override
    public void updateUI() {
        // The wrapping UI is installed again on every look-and-feel change.
        setUI(new SJLabelUI());
    }
}
