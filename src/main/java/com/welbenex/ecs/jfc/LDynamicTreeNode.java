package com.welbenex.ecs.jfc;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * A tree node with an int id used for equality and hashing, optional hidden text, and an optional
 * bitmap icon.
 */
class LDynamicTreeNode extends DefaultMutableTreeNode
{ // begin class LDynamicTreeNode
    /**
     * A shared counter without synchronisation. On overflow to a negative value it restarts at 0,
     * so ids can repeat.
     */
    static int lastIdentifier = 0;
    private int id;
    private Integer ID;
    private String hiddenData = "";
    private boolean alwaysParent = false;
    private int bitmapNumber = 0; // 0 for none
    private Icon bitmapIcon;

    public LDynamicTreeNode()
    { // begin constructor
        super();
        if (lastIdentifier < 0)
        { // begin block for recycle lastIdentifier
            lastIdentifier = 0;
        } // end block for recycle lastIdentifier
        id = ++lastIdentifier;
        ID = id;
    } // end constructor

    public LDynamicTreeNode(String value)
    { // begin constructor
        super(value);
        if (lastIdentifier < 0)
        { // begin block for recycle lastIdentifier
            lastIdentifier = 0;
        } // end block for recycle lastIdentifier
        id = ++lastIdentifier;
        ID = id;
    } // end constructor

    /**
     * An explicit id does not advance the counter, and such a node is always treated as a parent.
     */
    public LDynamicTreeNode(String value, int id)
    { // begin constructor
        super(value);
        this.id = id;
        ID = id;
        alwaysParent = true;
    } // end constructor

    public int getId()
    { // begin method getId
        return id;
    } // end method getId
    
    public Integer getID()
    { // begin method getID
        return ID;
    } // end method getID

    public void setHiddenData(String value)
    { // begin method setHiddenData
        hiddenData = value;
    } // end method setHiddenData
    
    public String getHiddenData()
    { // begin method getHiddenData
        return hiddenData;
    } // end method getHiddenData

    public boolean getAlwaysParent()
    { // begin method getAlwaysParent
        return alwaysParent;
    } // end method getAlwaysParent

    public void setAlwaysParent(boolean state)
    { // begin method setAlwaysParent
        alwaysParent = state;
    } // end method setAlwaysParent

    public void addFirst(MutableTreeNode node)
    { // begin method addFirst
        insert(node, 0);
    } // end method addFirst
    
    public void addLast(MutableTreeNode node)
    { // begin method addLast
        // When the node is already a child, insert removes it first, so the last index is one less
        // than the current count.
        if (node != null && node.getParent() == this)
        { // begin already a child, removed first by insert
            insert(node, getChildCount() - 1);
        } // end already a child, removed first by insert
        else
        { // begin use last
            insert(node, getChildCount());
        } // end use last
    } // end method addLast
    
    /**
     * The node goes before the first child whose text sorts after it, so equal texts keep
     * insertion order. User objects must be Strings, or the casts fail.
     */
    public void addSorted(MutableTreeNode node)
    { // begin method addSorted
        if (node == null)
        { // begin no node to add
            return;
        } // end no node to add
        DefaultMutableTreeNode mnode = (DefaultMutableTreeNode) node;
        String text = (String) mnode.getUserObject();
        DefaultMutableTreeNode comparison = null;
        String comparisonText = null;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++)
        { // begin search for proper place to insert
            comparison = (DefaultMutableTreeNode) getChildAt(i);
            comparisonText = (String) comparison.getUserObject();
            if (comparisonText.compareTo(text) > 0)
            { // begin found it
                insert(node, i);
                return;
            } // end found it
        } // end search for proper place to insert
        addLast(node);
    } // end method addSorted
    
    /**
     * An always-parent node allows children even when it has none; any other node allows children
     * only while it already has some.
     */
    public boolean getAllowsChildren()
    { // begin method getAllowsChildren
        boolean val = false;
        if (!alwaysParent)
        { // begin not always parent
            val = super.isLeaf();
        } // end not always parent
        return !val;
    } // end method getAllowsChildren

    public boolean isLeaf()
    { // begin method isLeaf
        boolean val = false;
        if (!alwaysParent)
        { // begin not always parent
            val = super.isLeaf();
        } // end not always parent
        return val;
    } // end method isLeaf
    
    /**
     * Equality and hash use only the id, so two nodes with the same id match whatever their text
     * or place in the tree.
     */
    public int hashCode()
    { // begin method hashCode
        return id;
    } // end method hashCode
    
    public boolean equals(Object o)
    { // begin method equals
        boolean result = false;
        if (!(o instanceof LDynamicTreeNode))
        { // begin invalid class
            return result;
        } // end invalid class
        try
        { // begin try block
            LDynamicTreeNode compare = (LDynamicTreeNode) o;
            return compare.id == id;
        } // end try block
        catch (Throwable t)
        { // begin catch block for all
            return false;
        } // end catch block for all
    } // end method equals

    public void setBitmapNumber(LBitmap bitmap, int value, int bitmapWidth)
    { // begin method setBitmapNumber
        bitmapNumber = value;
        // A number of 0 or less clears the icon.
        bitmapIcon = (value > 0) ? new LBitmapIcon(bitmap, value, bitmapWidth) : null;
    } // end method setBitmapNumber

    public int getBitmapNumber()
    { // begin method getBitmapNumber
        return bitmapNumber;
    } // end method getBitmapNumber

    public Icon getIcon()
    { // begin method getIcon
        return (bitmapNumber > 0) ? bitmapIcon : null;
    } // end method getIcon

} // end class LDynamicTreeNode
