package com.welbenex.ecs.jfc;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * A utility class extending the normal tree node to allow a 
 * unique identifier and a floating panel description value, along 
 * with assorted other functions required by the LDynamicTree 
 * 
 */

class LDynamicTreeNode extends DefaultMutableTreeNode
{
	/**
	 * create a new tree node with a new unique identifier
	 */
	public LDynamicTreeNode()
	{
		// A negative counter, from wraparound past the int maximum or a direct write to this
		// package-visible field, is reset so generated ids start again at 1.
		if (lastIdentifier < 0) lastIdentifier = 0;
		id = ++lastIdentifier;
		ID = new Integer(id);
	}

	/**
	 * create a new tree node with a new unique identifier
	 */
	public LDynamicTreeNode(String userObject)
	{
		super(userObject);
		if (lastIdentifier < 0) lastIdentifier = 0;
		id = ++lastIdentifier;
		ID = new Integer(id);
	}
	
	/**
	 * The caller supplies the id, so uniqueness is not checked and lastIdentifier is left
	 * unchanged. Such nodes always display as parents.
	 */
	public LDynamicTreeNode(String userObject, int id)
	{
		super(userObject);
		this.id = id;
		ID = new Integer(id);
		alwaysParent = true;
	}
	
	// a static variable that is a supplier of new identifiers 
	// every time a node is instantiated
	static int lastIdentifier = 0;
	
	// the id associated with this node
	private int id;
	private Integer ID;
	// text hidden in the node, not visible but can be retrieved
	// at runtime
	private String hiddenData = "";
	// when the node is a leaf, but displays as a folder (optional)
	private boolean alwaysParent = false;
	private int bitmapNumber = 0;
	private Icon bitmapIcon;
	
	/**
	 * get the node id as an integer
	 * @return
	 */
	public int getId() { return id; }
	
	/**
	 * get the node id as an integer
	 * @return
	 */
	public Integer getID() { return ID; }
	
	/**
	 * Set some text that is associated with the node but 
	 * otherwise invisible.
	 * @param s
	 */
	public void setHiddenData(String s) { hiddenData = s; }
	
	/**
	 * returns the data set using setHiddenData
	 * @return
	 */
	public String getHiddenData() { return hiddenData; }
	
	/**
	 * allows to tell whether the node is a leaf or not
	 * @return
	 */
	public boolean getAlwaysParent() { return alwaysParent; }
	
	/**
	 * set to true if a node is a child and a parent at the same
	 * time. In other words, the node can have other nodes included whithin,
	 * but otherwise displays just like a node
	 */
	public void setAlwaysParent(boolean value) { alwaysParent = value; }

	/**
     * Adds the specified child node to the receiver's table of children at
     * the beginning
     * @param newChild a MutableTreeNode object
     */
    public void addFirst(MutableTreeNode newChild)
    {
    	this.insert(newChild, 0);
    }
    
    /**
     * Adds the specified child node to the receiver's table of children at
     * the end
     * @param newChild a MutableTreeNode object
     */
    public void addLast(MutableTreeNode newChild)
    {
    	// A child that is already here is removed by insert before it is placed, so its last slot
    	// is count minus one. Using the full count would go past the end.
    	if (newChild == null || newChild.getParent() != this)
		    this.insert(newChild, this.getChildCount());
	    else
		    this.insert(newChild, this.getChildCount() - 1);
    }
    
    /**
     * method to insert a node in ascending alphabetical order
     * @param node
     */
    public void addSorted(MutableTreeNode node)
    {
    	if (node == null) return;
    	DefaultMutableTreeNode mnode = (DefaultMutableTreeNode) node;
    	
    	String text = (String) mnode.getUserObject();
    	DefaultMutableTreeNode comparison = null;
    	String comparisonText = null;
    	int childCount = this.getChildCount();
    	for (int i = 0; i < childCount; i++)
    	{
    		comparison = (DefaultMutableTreeNode) this.getChildAt(i);
    		comparisonText = (String) comparison.getUserObject();
    		// The first child whose text sorts after the new text receives the new node at its
    		// place. Equal texts therefore go after existing ones, for example "b" after "a","b"
    		// lands before "c". Both user objects must be Strings, or a cast or null error
    		// results.
    		if (comparisonText.compareTo(text) > 0)
    		{
    			this.insert(node, i);
    			return;
    		}
    	}
    	this.addLast(node);
    }
    
    /**
     * An alwaysParent node always allows children. Otherwise a node with no children reports that
     * it allows none.
     */
    public boolean getAllowsChildren() 
    {
    	boolean val = false;
    	if (!this.alwaysParent)
    		val = super.isLeaf();
    	return !val;
    }
    
    public boolean isLeaf()
    {
    	boolean val = false;
    	if (!this.alwaysParent)
    		val = super.isLeaf();
    	return val;
    }
    
    /**
     * Equality and hash both use only the id, so two nodes with the same id collide in maps and
     * sets even if their text differs.
     */
    public int hashCode() { return id; }
    
    public boolean equals(Object object)
    {
    	boolean result = false;
    	if (!(object instanceof LDynamicTreeNode)) return result;
    	
    	try
    	{
    		// compare using the id to check whether the object is the same 
    		LDynamicTreeNode compare = (LDynamicTreeNode) object;
    		return compare.id == id;
    	}
    	catch (Throwable t)
    	{
    		return false;
    	}
    }
    
    // bitmap index
    public void setBitmapNumber(LBitmap bitmap, int number, int toLegthByBitmapWidth)
    {
    	this.bitmapNumber = number;
    	
    	// A number of zero or less clears the icon, and getIcon then returns null.
    	if (this.bitmapNumber > 0)
    	{
    		this.bitmapIcon = new LBitmapIcon(bitmap, number, toLegthByBitmapWidth);
    	}
    	else
    		this.bitmapIcon = null;
    }
    
    public int getBitmapNumber() { return this.bitmapNumber; }
    
    public Icon getIcon() 
    {
    	if (this.bitmapNumber > 0) return this.bitmapIcon; else return null;
    }
}
