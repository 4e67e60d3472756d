package com.welbenex.ecs.jfc;

import javax.swing.JCheckBoxMenuItem;

/**
 * A menu item that shows a check mark only when it is made a check box item.
 */
public class MorphableMenuItem extends JCheckBoxMenuItem {
    private static final long serialVersionUID = 1L;
    private boolean checkBox;

    public MorphableMenuItem(String text) {
        super(text);
    }

    public boolean isCheckBox() {
        return checkBox;
    }

    public void setCheckBox(boolean checkBox) {
        this.checkBox = checkBox;
        // Turning the check box off also clears the mark.
        if (!checkBox)
            setSelected(false);
    }

    @Override
    public void setSelected(boolean b) {
        // The mark can be set only while this is a check box; otherwise selection is always false.
        super.setSelected(checkBox && b);
    }
}
