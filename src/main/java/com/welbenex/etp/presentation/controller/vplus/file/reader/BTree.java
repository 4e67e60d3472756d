package com.welbenex.etp.presentation.controller.vplus.file.reader;

import java.util.Vector;

/**
 *	V/PLUS databases are made up of several binary search trees (B Trees):
 *  each key item references one of these.
 */
public class BTree {

	/**
	 * A compile-time false constant, so the guarded prints in seekPrevious cost nothing while it
	 * stays false.
	 */
	public final static boolean debugMode = false;
	private static void debug(String s) { System.out.println( "BTree: " + s ); }

	// ------- Class for single record reference in this node ---------

	/**
	 * The basic node of a BTree: a vector of these along with their 
	 * associated data is collected by the BTree object; this node
	 * is internal to the BTree object and not referenced outside of it.
	 */
	class BTreeNode {

		String key = null;
		int recordNumber = 0;
		int recordLength = 0;
		/**
		 * The subtree holding keys below this node's key; null on a leaf level.
		 */
		BTree leftChild = null;
	
		public BTreeNode( BTree leftChild, String key, int recordNumber, int recordLength ) {
			this.leftChild = leftChild;
			this.key = key;
			this.recordNumber = recordNumber;
			this.recordLength = recordLength;
		}
	
		@Override
		public String toString() {
			return key;
		}

	}


	// ---------------- Instance variables -----------------

	BTree parent = null;
	Vector<BTreeNode> nodes = null;
	BTree rightChild = null;
	/**
	 * The level that holds the current position. seekToBeginning, seekToEnd and the top-level seek
	 * reset it to this tree.
	 */
	BTree currentTree = null;
	BTreeNode currentTreeNode = null;

	// variables to save location, for later restore

	BTree savedTree = null;
	BTreeNode savedTreeNode = null;



	// ---------------- Constructor(s) --------------------

	public BTree() {
		// A new tree is its own current level so the seek methods can start without a separate
		// positioning call.
		currentTree = this;
	}



	// ---------- methods which are part of the public interface -------------

	/**
	 * The current position can be saved to return to later via <code>restoreLocation</code>
	 */
	public void saveLocation() {
		savedTree = currentTree;
		savedTreeNode = currentTreeNode;
	}



	/**
	 * The current position stored by <code>saveLocation</code> is restored.
	 */
	public void restoreLocation( ) {
		currentTree = savedTree;
		currentTreeNode = savedTreeNode;
	}



	/**
	 * Direct method to add to the tree; used when the tree is built up from the
	 * raw data to create a single level of the tree.
	 * 
	 * @param leftChild The BTree node which hangs off the left of this key in the
	 *  btree node list. null for no children.
	 * @param key The record key string for this BTree node.
	 * @param recordNumber The number of the relative file record for this key.
	 * @param recordLength The length of the relative file record for this key.
	 */
	public void addKey( BTree leftChild, String key, int recordNumber, int recordLength ) {
		if ( nodes == null )
			nodes = new Vector<BTreeNode>();
		// Keys must be added in ascending order, since every seek scans the vector from the front
		// and stops at the first key not less than the target.
		nodes.addElement( new BTreeNode(leftChild, key, recordNumber, recordLength) );
		// The child's parent link is what lets seekNext and seekPrevious climb back up, so it has
		// to be set here.
		if ( leftChild != null )
			leftChild.setParent( this );
	}



	/**
	 * See addKey(). Has a BTree object reference as a parameter instead of the BTreeNode
	 * items in the nodes vector. This sets the right (last) child BTree.
	 */
	public void setRightChild( BTree rightChild ) {
		this.rightChild = rightChild;
		if ( rightChild != null )
			rightChild.setParent( this );
	}



	/**
	 * Sets the parent that this node hangs off of.
	 */
	public void setParent( BTree btree ) {
		this.parent = btree;
	}



	/**
	 * Retrieves the first BTreeNode of this tree level.
	 */
	public BTreeNode getLeftmostChildNode() {
		if ( nodes != null && nodes.size() > 0 ) {
			return nodes.elementAt(0);
		} else {
			return null;
		}
	}



	/**
	 * Retrieves the last BTreeNode of this tree level.
	 */
	public BTreeNode getRightmostChildNode() {
		if ( nodes != null && nodes.size() > 0 ) {
			return nodes.elementAt( nodes.size() - 1 );
		} else {
			return null;
		}
	}



	/**
	 * Positions to the rightmost (i.e., largest value) child of the given child
	 * tree. Seeking the next item from this position will traverse the parent
	 * tree.
	 */
	public void seekToRightmostChild( BTree childTree ) {
		if ( childTree == null )
			return;
		childTree.seekToEnd();
		// Only the child's position is copied. The child's own cursor is moved as well.
		this.currentTree = childTree.currentTree;
		this.currentTreeNode = childTree.currentTreeNode;
	}



	/**
	 * Positions to the leftmost (i.e., smallest value) child of the given child
	 * tree. Seeking the next item from this position will traverse the parent tree.
	 */
	protected void seekToLeftmostChild( BTree childTree ) {
		if ( childTree == null )
			return;
		childTree.seekToBeginning();
		this.currentTree = childTree.currentTree;
		this.currentTreeNode = childTree.currentTreeNode;
	}



	/**
	 * Positions at the first item in the complete tree.
	 */
	public void seekToBeginning() {
		currentTree = this;
		while ( true ) {
			currentTreeNode = currentTree.getLeftmostChildNode();
			// Stops on an empty level, leaving the node null, or at the first key of a leaf level.
			if ( currentTreeNode == null || currentTreeNode.leftChild == null )
				return;
			currentTree = currentTreeNode.leftChild;
		}
	}



	/**
	 * Positions at the last item in the complete tree.
	 */
	public void seekToEnd() {
		this.currentTreeNode = null;
		this.currentTree = this;
		BTree rightmostBTree = this.rightChild;
		while ( rightmostBTree != null ) {
			this.currentTree = rightmostBTree;
			rightmostBTree = this.currentTree.rightChild;
		}
		// A rightmost level that never had a key added has no nodes and leaves the cursor null.
		int nodesSize = this.currentTree.nodes == null ? -1 : this.currentTree.nodes.size() - 1;
		if ( nodesSize >= 0 )
			this.currentTreeNode = this.currentTree.nodes.elementAt( nodesSize );
	}



	/**
	 * Moves forward to the next value in the sorted tree. If the current position is
	 * at the end of the current level tree, then the parent level tree will
	 * be traversed.
	 *
	 * @return True if we are still within the tree, false if after the end.
	 */
	public boolean seekNext() {

		// note: should this be replaced with a general seek() call?
		if ( currentTreeNode == null || currentTree == null || currentTree.nodes == null )
			return false;

		// indexOf compares with equals, which BTreeNode does not override, so this finds the exact
		// node object.
		int newPosition = currentTree.nodes.indexOf( currentTreeNode );
		newPosition += 1;
		if ( newPosition < currentTree.nodes.size() ) {
			BTreeNode nextNode = currentTree.nodes.elementAt( newPosition );
			// Moving right past a key goes into the next key's left subtree first, because every
			// key in it sorts before that next key.
			if ( nextNode.leftChild != null ) {
				nextNode.leftChild.seekToBeginning();
				currentTreeNode = nextNode.leftChild.currentTreeNode;
				currentTree = nextNode.leftChild.currentTree;
			} else {
				currentTreeNode = nextNode;
			}
			return true;
		} else {
			if ( currentTree.rightChild != null ) {
				BTree bTree = currentTree.rightChild;
				currentTree.rightChild.seekToBeginning();
				currentTree = bTree.currentTree;
				currentTreeNode = bTree.currentTreeNode;
				return true;
			}
		}
		// Past the end of this level: the next value is the parent key whose left child is this
		// level.
		BTree tempTree = currentTree;
		while ( tempTree.parent != null ) {
			for ( int i = 0; i < tempTree.parent.nodes.size(); i++ ) {
				BTreeNode node = tempTree.parent.nodes.elementAt( i );
				if ( node.leftChild == tempTree ) {
					currentTree = tempTree.parent;
					currentTreeNode = node;
					return true;
				}
			}
			// note: should this just return false instead?
			tempTree = tempTree.parent;
		}
		return false;
	}



	/**
	 * Moves back to the previous value in the sorted tree. If the current node has a
	 * left child, the end of that child tree is taken; otherwise the previous node in
	 * this level, or else the parent levels are climbed.
	 *
	 * @return True if we are still within the tree, false if before the beginning.
	 */
	public boolean seekPrevious() {

		if ( debugMode )
		System.out.println( "Current position: " + getCurrentKey()
		                    + ((currentTree==null)?" currentTree == null":"") + "\n" );

		if ( currentTreeNode == null || currentTree == null )
			return false;

		// Going back from a key with a left subtree lands on that subtree's largest key.
		if ( currentTreeNode.leftChild != null ) {
			BTree result = currentTreeNode.leftChild;
			currentTreeNode.leftChild.seekToEnd();
			currentTree = result.currentTree;
			currentTreeNode = result.currentTreeNode;
			return true;
		}

		int newPosition = currentTree.nodes.indexOf( currentTreeNode );
		newPosition -= 1;
		if ( newPosition >= 0 ) {
			BTreeNode nextNode = currentTree.nodes.elementAt( newPosition );
			currentTreeNode = nextNode;
			return true;
		}

		BTree tempTree = currentTree;
		TREE_LOOP:
		while ( tempTree.parent != null ) {

			for ( int i = 0; i < tempTree.parent.nodes.size(); i++ ) {

				if ( debugMode )
				System.out.println( "Key we're searching for: " + getCurrentKey() );

				BTreeNode node = tempTree.parent.nodes.elementAt( i );
				if ( node.leftChild == tempTree ) {

					if ( debugMode )
					System.out.println( "Tree compare worked at index "
					                  + i + ": " + getCurrentKey() );

					newPosition = (i - 1);

					if ( newPosition >= 0 ) {
						node = tempTree.parent.nodes.elementAt( newPosition );
						currentTree = tempTree.parent;
						currentTreeNode = node;
						return true;
					} else {
						// first child of the parent: climb one more level
						tempTree = tempTree.parent;
						continue TREE_LOOP;
					}

				}
			}

			if ( debugMode )
			System.out.println( "moving to the end of the last right child" );
			// This level was the parent's right child, so the previous value is the parent's last
			// key.
			currentTree = tempTree.parent;
			// The cursor is moved onto the parent level, while tempTree is still the child.
			currentTreeNode = currentTree.nodes.elementAt( currentTree.nodes.size() - 1 );
			return true;
		}

		return false;
	}



    /**
     * Positions at the first key in the current tree level that compares greater
     * than or equal to the passed key; if none is left, the current node becomes null.
     * 
     * @return the index of the key, the node count if none matched, or -1 if there are no nodes
     */

	public int seekToKeyPositionInNode( String key ) {

		int i = 0;

		if ( currentTree.nodes == null )
			return -1;

		BTreeNode currentNode = null;
		int result = 1;

		for ( i = 0; i < currentTree.nodes.size(); i++  ) {
			currentNode = currentTree.nodes.elementAt( i );
			String currentKey = currentNode.key;
			// This is String.compareTo, so keys order by UTF-16 code units and are case sensitive.
			// Trailing spaces in fixed-width keys take part in the order.
			result = currentKey.compareTo( key );
			if ( result >= 0 )
				break;
		}

		if ( i == currentTree.nodes.size() ) {
			currentTreeNode = null;
			return i;
		}

		currentTreeNode = currentTree.nodes.elementAt( i );
		return i;
	}



    /**
     * Determine if the key exists; if it does exist, this tree will be positioned
     * at that key. If the target is not found, the position afterwards may be
     * outside the tree.
     */

	public boolean seek( String key ) {

		if ( key == null )
			return false;

		currentTree = this;
		int result = seekToKeyPositionInNode( key );
		if ( result < 0 )
			return false;

		// Every key on this level sorts before the target, so only the right child can still hold
		// it.
		if ( result == currentTree.nodes.size() ) {
			if ( currentTree.rightChild == null ) {
				currentTreeNode = null;
				return false;
			} else {
				// I am assuming that tree and currentTreeNode == null now
				BTree tempTree = currentTree.rightChild;
				boolean test = tempTree.seek( key );
				currentTree = tempTree.currentTree;
				currentTreeNode = tempTree.currentTreeNode;
				return test;
			}
		}



		if ( currentTreeNode == null )
			return false;
		// On a miss within this level, the position stays on the first larger key unless the left
		// subtree below finds a closer spot.
		if ( key.compareTo( currentTreeNode.key ) == 0 )
			return true;

		if ( currentTreeNode.leftChild == null )
			return false;

		BTree tempTree = currentTreeNode.leftChild;
		boolean test = tempTree.seek( key );

		// Reduces to test or a non-null child position. A miss that leaves the child off its tree
		// keeps this level's larger key as the position.
		if ( test || ( !test && tempTree.currentTreeNode != null ) ) {
			currentTree = tempTree.currentTree;
			currentTreeNode = tempTree.currentTreeNode;
			return test;
		}

		return false;
	}



	// ---------- access functions for the current position ---------

    /**
     * Retrieve the key from the current tree node. If the current tree node is
     * null, then return null.
     */

	public String getCurrentKey() {
		if ( currentTreeNode == null )
			return null;
		else
			return currentTreeNode.key;
	}



	/**
	 * Retrieve the record number from the current tree node. If the current tree node is
	 * null (i.e. outside of the tree), then return -1.
	 */
	public int getCurrentRecordNumber() {
		if ( currentTreeNode == null )
			return -1;
		else
			return currentTreeNode.recordNumber;
	}



	/**
	 * Retrieve the record length from the current tree node. If the current tree node is
	 * null (i.e. outside of the tree), then return -1.
	 */
	public int getCurrentRecordLength() {
		if ( currentTreeNode == null )
			return -1;
		else
			return currentTreeNode.recordLength;
	}



	// ----------------- tree visualization and debugging functions -----------------

	/**
	 * print out the tree in a B format
	 */
	@Override
	public String toString() {
		if ( nodes == null )
			return "";
		if ( nodes.size() == 0 )
			return "";

		String lineSep = System.getProperty( "line.separator" );
		String result = "";

		// first line of tree: indices and keys
		result += "[ ";
		int i = 0;
		for ( i = 0; i < nodes.size(); i++ ) {
			BTreeNode node = nodes.elementAt( i );
			result += i + " : " + node.key + ": ";
		}
		if ( i > 0 ) {
			result += i;
		}
		result += ( " ]" + lineSep );

		// child trees
		for ( i = 0; i < nodes.size(); i++ ) {
			BTreeNode node = nodes.elementAt( i );
			if ( node.leftChild != null ) {
				result += ( i + " : " + node.leftChild.toString() + lineSep );
			}
		}
		if ( rightChild != null ) {
			result += ( i + " : " + rightChild.toString() + lineSep );
		}

		return result;
	}



	/**
	 * Returns a one-line description of the given tree's keys, each cut to
	 * two characters and separated by " : ".
	 */
	public String getTreeNodeDescription( BTree tree ) {
		if ( tree.nodes == null )
			return "";
		String restOfLine = "";
		// Both j and the loop bound are one less than the node count, so the last key is never
		// shown. For example, keys AB, CD, EF give "AB : CD".
		int j = tree.nodes.size() - 1;
		for ( int i = 0; i < j; i++ ) {
			String temp = "" + tree.nodes.elementAt(i);
			// Each key is cut to its first two characters to keep the line short.
			if ( temp.length() > 2 )
				temp = temp.substring( 0, 2 );
			restOfLine += temp;
			if ( i < ( j - 1 ) )
				restOfLine += " : ";
		}
		return restOfLine;
	}
	
}
