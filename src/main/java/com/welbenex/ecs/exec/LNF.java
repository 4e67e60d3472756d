package com.welbenex.ecs.exec;

import javax.swing.UIManager;

/**
 * The look and feel of the runtime's windows, chosen by a name (metal, motif, windows: the look and
 * feel class of that name, or any installed look and feel by its name or class name).
 */
public final class LNF {
    private LNF() {
    }

    /**
     * Sets the look and feel of that name; false (and a message on standard error) when this Java
     * has none such, and the windows keep the one they have.
     */
    public static boolean setLookAndFeel(String name) {
        String className = name;
        // Matching ignores case and accepts either the display name or the class name without
        // "LookAndFeel", so "metal" finds MetalLookAndFeel. A later match overwrites an earlier
        // one. With no match, the name itself is tried as a class name.
        for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
            String simpleName = info.getClassName().substring(info.getClassName().lastIndexOf('.') + 1);
            if (info.getName().equalsIgnoreCase(name) || simpleName.equalsIgnoreCase(name + "LookAndFeel"))
                className = info.getClassName();
        }
        try {
            UIManager.setLookAndFeel(className);
            return true;
        } catch (Exception | LinkageError e) {
            System.err.println("Look and feel '" + name + "' is not available here: " + e);
            return false;
        }
    }
}
