/*
 * A single-selection tree of LDynamicTreeNode objects that also keeps an id-to-node table, so
 * callers create, look up, select and remove nodes by integer id. The constructor registers the
 * root, hides it, and switches off lines, handles, root handles and always-visible selection.
 * Those setters keep their own flags and apply them to the installed LTreeUI. setUI always
 * installs a new LTreeUI, and the icon and hash-colour setters reach it by casting getUI(),
 * ignoring any failure. Removal walks a node's subtree to drop every descendant's table entry
 * before detaching the children.
 */
package com.welbenex.ecs.jfc;

import java.awt.Color;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.plaf.TreeUI;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

class SJTree extends JTree
{
    private static final boolean debugMode = false;

    private LDynamicTreeNode ROOT;

    /**
     * Builds a root named "ROOT" with id 0. The extra put stores the same root under the same key
     * again, so the table does not change.
     */
    public SJTree()
    {
        this(new LDynamicTreeNode("ROOT",0));
        idToNode.put(ROOT.getID(), ROOT);
    }

    public SJTree(LDynamicTreeNode root)
    {
        super(new DefaultTreeModel(root));
        ROOT = root;
        ROOT.setParent(null);
        idToNode.put(ROOT.getID(), ROOT);

        // Field initialisers run after super returns, so the flags start true and each of the
        // false setter calls below really changes state.
        setScrollsOnExpand(true);
        setRootVisible(false);
        setShowsRootEffects(false);
        setShowsLines(false);
        setShowsHandles(false);
        setShowsSelectionAlways(false);
        setCellRenderer(new LTreeCellRenderer());

        DefaultTreeSelectionModel model = new DefaultTreeSelectionModel();
        // Only one node can be selected, which matches the single id that getValue reports.
        model.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        setSelectionModel(model);
    }

    /**
     * setQuietExpandedState sets this to true only while its nested call runs. It starts true and
     * stays true if that call throws.
     */
    public boolean quiet = true;
    protected void setQuietExpandedState(TreePath path, boolean state)
    {
        quiet = true;
        setExpandedState(path, state);
        quiet = false;
    }

    @Override
    protected void setExpandedState( TreePath path, boolean state)
    {
        super.setExpandedState(path, state);
    }

    public void reload()
    {
        ((DefaultTreeModel)getModel()).reload();
    }

    public void reload(LDynamicTreeNode node)
    {
        ((DefaultTreeModel)getModel()).reload(node);
    }

    public LDynamicTreeNode getRoot()
    {
        return ROOT;
    }

    public BasicTreeUI getBasicTreeUI()
    {
        return (BasicTreeUI) getUI();
    }

    public LTreeUI getLTreeUI()
    {
        return (LTreeUI) getUI();
    }

    @Override
    protected void clearToggledPaths()
    {
        super.clearToggledPaths();
    }

    /**
     * When on, hash lines use the look-and-feel "Tree.hash" colour; when off they are painted in
     * the tree's background colour, so they blend in.
     */
    public void setHashColor(boolean state)
    {
        if (state)
            setHashColor();
        else
            setHashColor(getBackground());
    }

    public void setHashColor()
    {
        setHashColor(UIManager.getColor("Tree.hash"));
    }

	public void setHashColor(Color c)
    {
        // getLTreeUI throws ClassCastException when another UI is installed; the failure is
        // swallowed and the colour is not applied.
        try { getLTreeUI().setHash(c); } catch(Exception e){}
	}

    public void setCollapsedIcon()
    {
        setCollapsedIcon((Icon)UIManager.get("Tree.collapsedIcon"));
    }

    public void setCollapsedIcon(boolean state)
    {
        if (state)
            setCollapsedIcon();
        else
            setCollapsedIcon(null);
    }

    public void setCollapsedIcon(Icon newIcon)
    {
        try { getBasicTreeUI().setCollapsedIcon(newIcon); } catch(Exception e){}
    }
    
    public Icon getCollapsedIcon()
    {
        try { return getBasicTreeUI().getCollapsedIcon(); } catch(Exception e){return null;}
    }

    public void setExpandedIcon()
    {
        setExpandedIcon((Icon)UIManager.get("Tree.expandedIcon"));
    }

    public void setExpandedIcon(boolean state)
    {
        if (state)
            setExpandedIcon();
        else
            setExpandedIcon(null);
    }

    public void setExpandedIcon(Icon newIcon)
    {
        try { getBasicTreeUI().setExpandedIcon(newIcon); } catch(Exception e){}
    }

    public Icon getExpandedIcon()
    {
        try { return getBasicTreeUI().getExpandedIcon(); } catch(Exception e){return null;}
    }

    public void setLeftChildIndent(int newAmount)
    {
        try { getBasicTreeUI().setRightChildIndent(newAmount); } catch(Exception e){}
    }

    public void setRightChildIndent(int newAmount)
    {
        try { getBasicTreeUI().setLeftChildIndent(newAmount); } catch(Exception e){}
    }

    /**
     * Handles are hidden by removing both the expand and the collapse icons. An unchanged state
     * returns early, so icons already set are not reset.
     */
    public void setShowsHandles(boolean state)
    {
        if(showsHandles == state)
            return;
 
        showsHandles = state;
        setExpandedIcon(showsHandles);
        setCollapsedIcon(showsHandles);
        updateRootHandles();
    }
    public boolean getShowsHandles(){return showsHandles;}

    public void setShowsLines(boolean state)
    {
        if(showsLines == state)
            return;

        showsLines = state;
        setHashColor(showsLines);
        updateRootHandles();
    }

    public boolean getShowsRootEffects(){return showsLinesAtRoot;}
    public void setShowsRootEffects(boolean state)
    {
        if(showsLinesAtRoot == state)
            return;

        showsLinesAtRoot = state;
        updateRootHandles();
    }

    /**
     * Root handles appear only when root effects are on and lines or handles are shown. For
     * example, lines on, handles off and root effects on still shows them.
     */
    private void updateRootHandles()
    {
        if (showsLinesAtRoot && (showsLines || showsHandles))
            setShowsRootHandles(true);
        else
            setShowsRootHandles(false);

        revalidate();
        repaint();
    }

    public boolean getShowsSelectionAlways(){return showsSelAlways;}
    public void setShowsSelectionAlways(boolean state)
    {
        if(showsSelAlways == state)
            return;

        showsSelAlways = state;
        revalidate();
        repaint();
    }

    /**
     * Ignores the given UI and always installs a new LTreeUI. This includes look-and-feel updates
     * and the call made during JTree's own construction, before this class's fields are
     * initialised.
     */
    @Override
	public void setUI(TreeUI ui)
    {
		super.setUI(new LTreeUI());
	}

    /**
     * These flags are assigned after JTree's constructor finishes, so the constructor's setters
     * compare against these true defaults.
     */
    private boolean showsHandles = true;
    private boolean showsLines = true;
    private boolean showsLinesAtRoot = true;
    private boolean showsSelAlways = true;

    /**
     * Selects the node registered under value; an unknown id leaves the selection as it is.
     */
    public void setValue(int value)
    {
        LDynamicTreeNode provisionalNode = null;
        provisionalNode = getNode(value);
        if (provisionalNode != null)
           setSelectionPath(getTreePath(provisionalNode));
    }

    /**
     * Returns the selected node's id, or 0 when nothing is selected.
     */
    public int getValue()
    {
        LDynamicTreeNode treeNode = (LDynamicTreeNode)getLastSelectedPathComponent();
        return treeNode == null ? 0 : treeNode.getId();
    }

    /**
     * Holds the root and each node created through newNode. Entries are dropped only by
     * removeNode, removeChildren and reset.
     */
    private Hashtable<Integer,LDynamicTreeNode> idToNode = new Hashtable<Integer,LDynamicTreeNode>();

    public LDynamicTreeNode getNode(int id)
    {
        Integer ID = Integer.valueOf(id);
        return idToNode.get(ID);
    }

    public TreePath getTreePath(LDynamicTreeNode node)
    {
        return new TreePath(((DefaultTreeModel)getModel()).getPathToRoot(node));
    }

    public TreePath getTreePath(int id)
    {
        return new TreePath(((DefaultTreeModel)getModel()).getPathToRoot(getNode(id)));
    }

    /**
     * Clears the subtree first, then drops the node's own entry and detaches it from its parent.
     * Returns that former parent, or null when the id is unknown or the node had no parent.
     */
    public LDynamicTreeNode removeNode(int id)
    {
        removeChildren(id);
        Integer ID = Integer.valueOf(id);
        LDynamicTreeNode node = null, parent = null;
        node = idToNode.get(ID);
        if (node != null)
        {
            removeHashtableEntry(id);
            parent = (LDynamicTreeNode)node.getParent();
            if (parent != null)
                parent.remove(node);
        }
        return parent;
    }

    private void removeHashtableEntry(int id)
    {
        try { idToNode.remove(Integer.valueOf(id)); } catch(Throwable t){}
    }

    /**
     * Removes the table entries of all descendants recursively, then detaches the direct children;
     * the node itself stays registered. Returns that node, or null for an unknown id.
     */
    public LDynamicTreeNode removeChildren(int id)
    {
        Integer ID = Integer.valueOf(id);
        LDynamicTreeNode parent = idToNode.get(ID);
        LDynamicTreeNode child;
        int childId;
        // An id that is not in the table has nothing to remove.
        if (parent == null)
            return null;
        int childCount = parent.getChildCount();

        for(int i=childCount-1; i>=0; i--)
        {
            // A child that fails here, such as one that is not an LDynamicTreeNode, keeps its
            // table entry, but removeAllChildren still detaches it.
            try
            {
                child = (LDynamicTreeNode)parent.getChildAt(i);
                childId = child.getId();
                if (child.getChildCount() > 0) // just precaution
                    removeChildren(childId);
                removeHashtableEntry(childId);
            }
            catch(Throwable t){}
        }

        parent.removeAllChildren();
        return parent;
    }

    /**
     * Keeps only the root: its children are detached and a new table holds just the root, under
     * key 0.
     */
    public void reset()
    {
        ROOT.removeAllChildren();
        idToNode = new Hashtable<Integer,LDynamicTreeNode>();
        idToNode.put(0, ROOT);
    }

    /**
     * Registers the new node under getID() but does not attach it to any parent. A node whose ID
     * is already in the table replaces the earlier entry; the same holds for the other newNode
     * variants.
     */
    public LDynamicTreeNode newNode()
    {
        LDynamicTreeNode node = new LDynamicTreeNode();
        idToNode.put(node.getID(), node);
        return node;
    }

    public LDynamicTreeNode newNode(String value)
    {
        LDynamicTreeNode node = new LDynamicTreeNode(value);
        idToNode.put(node.getID(), node);
        return node;
    }

    public LDynamicTreeNode newNode(String value, int idnum)
    {
        LDynamicTreeNode node = new LDynamicTreeNode(value, idnum);
        idToNode.put(node.getID(), node);
        return node;
    }

}
