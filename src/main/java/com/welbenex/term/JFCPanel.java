/*
 * A null-layout panel that reports its preferred size and size from a GFXHandler, and takes that
 * handler's current foreground and background colors when added to a component hierarchy.
 */
package com.welbenex.term;

/**
 * Panel that takes its size and colors from a GFXHandler.
 */
class JFCPanel extends javax.swing.JPanel
{
    private GFXHandler term = null;

    public JFCPanel(GFXHandler term)
    {
        this.term = term;
        setLayout(null);
    }

    /**
     * Left empty, so outside calls never change the colors; addNotify sets them through super
     * instead.
     */
    public void setBackground(java.awt.Color c)
    {
    }

    public void setForeground(java.awt.Color c)
    {
    }

    public void addNotify() {
        super.addNotify();
        if(term != null) term.addNotify();
        super.setForeground(term.curFG);
        super.setBackground(term.curBG);
    }

    public java.awt.Dimension getPreferredSize()
    {
        if(term == null) return super.getPreferredSize();
        return term.getPreferredSize();
    }

    /**
     * With a handler set, its size is reported instead of the panel's own bounds.
     */
    public java.awt.Dimension getSize()
    {
        if(term == null) return super.getSize();
        return term.getSize();
    }
}
