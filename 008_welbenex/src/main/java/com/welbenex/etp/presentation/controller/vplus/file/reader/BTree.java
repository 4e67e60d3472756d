package com.welbenex.etp.presentation.controller.vplus.file.reader;

import java.util.Vector;

/**
 * In-memory tree of keys with record number and length, walked in key order through a cursor
 * (currentTree, currentTreeNode) that the seek methods move. Each node's leftChild holds smaller
 * keys, and rightChild holds keys greater than every node here.
 */
public class BTree {

  public static final boolean debugMode = false;

  private static void debug ( String msg ) {
    System.out.println ( "BTree: " + msg );
  }

  // Contains the nodes of this tree. If the tree is a leaf, then this is
  // what contains the actual record number
  Vector<BTreeNode> nodes = null;

  // Right subtree
  BTree rightChild = null;

  // Pointer to parent Nodes
  BTree parent = null;

  // These store information to keep track of a particular BTreeNode and
  // the subtree it's in. The BTreeNode can be null (i.e. uninitialized).
  BTree currentTree = null;
  /**
   * A null node with a non-null tree means the cursor is before the start or past the end, so the
   * getters return null or -1.
   */
  BTreeNode currentTreeNode = null;
  BTree savedTree = null;
  BTreeNode savedTreeNode = null;

  // Constructor - points the current tree at this tree
  public BTree ( ) {
    currentTree = this;
  }

  // This saves the tree location at 'currentTree' and 'currentTreeNode'
  public void saveLocation ( ) {
    // Only one saved location is kept, so a second save overwrites the first.
    savedTree = currentTree;
    savedTreeNode = currentTreeNode;
  }

  public void restoreLocation ( ) {
    currentTree = savedTree;
    currentTreeNode = savedTreeNode;
  }

  // Adds a key to this tree along with the record number pertaining to the
  // record with that key
  public void addKey ( BTree leftChild, String key, int recordNumber, int recordLength ) {
    if ( nodes == null )
      nodes = new Vector<> ( );

    // Nodes are appended in call order, not sorted. Callers must add keys in ascending order, or
    // seek and the traversals will skip entries.
    nodes.addElement ( new BTreeNode ( leftChild, key, recordNumber, recordLength ) );
    if ( leftChild != null )
      leftChild.setParent ( this );
  }

  // Sets the right subtree and its parent pointer
  public void setRightChild ( BTree rightChild ) {
    this.rightChild = rightChild;
    if ( rightChild != null )
      rightChild.setParent ( this );
  }

  // Sets the parent pointer for this tree
  public void setParent ( BTree parent ) {
    this.parent = parent;
  }

  // Returns the leftmost BTree node
  public BTreeNode getLeftmostChildNode (  ) {
    if ( nodes != null && nodes.size() > 0 )
      return nodes.elementAt(0);
    else
      return null;
  }

  // Returns the rightmost BTree node
  public BTreeNode getRightmostChildNode (  ) {
    if ( nodes != null && nodes.size() > 0 )
      return nodes.elementAt(nodes.size()-1);
    else
      return null;
  }	

  // Sets the current pointers to point to the rightmost node of
  // the given subtree
  public void seekToRightmostChild ( BTree rightmostTree ) {
    if ( rightmostTree == null )
      return;
    
    // Seeking moves the subtree's own cursor as well; only its final position is copied here.
    rightmostTree.seekToEnd();
    currentTree = rightmostTree.currentTree;
    currentTreeNode = rightmostTree.currentTreeNode;
  }

  // Sets the current pointers to point to the leftmost node of
  // the given subtree
  protected void seekToLeftmostChild ( BTree childTree) {
    if ( childTree == null)
      return;

    childTree.seekToBeginning();
    currentTree = childTree.currentTree;
    currentTreeNode = childTree.currentTreeNode;
  }


  // Sets the current pointers to the beginning of the tree, following
  // the leftmost nodes down to the lowest level
  public void seekToBeginning ( ) {
    BTree highestLevelTree = this;
    while ( true ) {
      // Every level visited becomes the current tree, so the cursor ends on the deepest leftmost
      // node. On a tree with no nodes it ends on this tree with a null node.
      currentTree = highestLevelTree;   
      currentTreeNode = currentTree.getLeftmostChildNode();
      if ( currentTreeNode != null && currentTreeNode.leftChild != null )
        highestLevelTree = currentTreeNode.leftChild;
      else
        break;
    }
  }

  // Sets the current pointers to the end of this tree, following
  // the right subtrees down to the lowest level
  public void seekToEnd ( ) {
    // The node is cleared first so that a rightmost tree with no nodes leaves the cursor null
    // rather than stale.
    currentTreeNode = null;
    currentTree = this;
    BTree lowestTree = rightChild;
    while ( lowestTree != null ) {
      currentTree = lowestTree;
      lowestTree = currentTree.rightChild;
    }
		
    // Set pointers to the rightmost element in this current node
    int index = currentTree.nodes == null ? -1 : currentTree.nodes.size()-1;
    if ( index >= 0 )
      currentTreeNode = currentTree.nodes.elementAt(index);
  }

  // Moves to the next entry in the tree. If 'currentTree' or 'currentTreeNode'
  // is null, this function fails and returns false.
  // If at the end of the tree, this
  // function fails and returns false, leaving all the pointers pointing
  // to the old location.
  public boolean seekNext ( ) {
    // Null check
    if ( currentTreeNode == null || currentTree == null || currentTree.nodes == null )
      return false;

    // Find index of current node
    int index = currentTree.nodes.indexOf(currentTreeNode);

    // Set pointers to next node in the tree
    index++;
    if ( index < currentTree.nodes.size() ) {
      // If the next node has a left subtree, move to the beginning
      // of it, otherwise return the next node in the node list
      BTreeNode b = currentTree.nodes.elementAt(index);
      // A following node with a left subtree comes after everything in that subtree, so the next
      // entry is the subtree's first entry.
      if ( b.leftChild != null ) {
        b.leftChild.seekToBeginning();
        currentTreeNode = b.leftChild.currentTreeNode;
        currentTree = b.leftChild.currentTree;
      } else {
        currentTreeNode = b;
      }
      return true;
    }

    // The pointers weren't set, assume current tree and current
    // node pointers are at the end of the list of 
    // elements at this particular level. Therefore, set pointers
    // appropriately.
    if ( currentTree.rightChild != null ) {
      // Tree has right children, recurse down until the leftmost element
      // of this subtree is found
      BTree lowestTree = currentTree.rightChild;
      lowestTree.seekToBeginning();
      currentTree = lowestTree.currentTree;
      currentTreeNode = lowestTree.currentTreeNode;
      return true;
    }

    // No more elements at this level, so the next element is found at
    // the levels above: the parent node whose left subtree is this tree
    BTree parentTree = currentTree;
    BTreeNode b;
    // Climbing stops at the first ancestor that holds the subtree as a node's leftChild; that node
    // is the next entry. Being a rightChild means the parent's keys are all smaller, so the climb
    // continues upward.
    while ( parentTree.parent != null ) {
      for ( int x = 0; x < parentTree.parent.nodes.size(); x++ ) {
        // Check to see if Tree is reference in tree
        b = parentTree.parent.nodes.elementAt(x);
        if ( b.leftChild == parentTree ) {
          // Found parent, return parent tree
          currentTree = parentTree.parent;
          currentTreeNode = b;
          return true;
        }
      }
      parentTree = parentTree.parent;
    }

    // Reached only from the end of the whole tree; the cursor is left on the last entry.
    return false;
  }

  // Moves to the previous entry in the tree. If 'currentTree' or 'currentTreeNode'
  // is null, this function fails and returns false.
  // Similar to seekNext(). If at the beginning of a sub-tree, this traverses
  // up through the parent trees to find the previous element.
  public boolean seekPrevious ( ) {
    // Null check
    if ( currentTreeNode == null || currentTree == null )
      return false;

    // The entries just before a node are the largest ones in its left subtree.
    if ( currentTreeNode.leftChild != null ) {
      // Current node has left subtree. Recurse down until the
      // rightmost tree is found
      BTree lowestTree = currentTreeNode.leftChild;
      currentTreeNode.leftChild.seekToEnd();
      currentTree = lowestTree.currentTree;
      currentTreeNode = lowestTree.currentTreeNode;
      return true;
    }

    // Find index of current node
    int index = currentTree.nodes.indexOf(currentTreeNode);

    // When we get here, it means that this tree has no more
    // left subtrees that we can recurse down, so now we need
    // to traverse up on the same tier and set the pointers
    // back to the previous node in that tree. If we go beyond
    // the bounds of that tier, then we need to recurse up
    // the subtree until we find the appropriate tier and
    // a node that exists in that tier. This method can fail
    // iff a node cannot be found in that tier in any of the levels

    // First, try and traverse up in the same tier
    index--;
    // if index is non-negative, it means that a previous entry
    // is found, which is equal to the entry right before it
    // in the current tree
    if ( index >= 0 ) {
      currentTreeNode = currentTree.nodes.elementAt(index);
      return true;
    }

    // When we get here, it means we must traverse up along
    // the subtree until we reach the top of it.
    BTree parentTree = currentTree;
    // Loop up through the parent trees until the root subtree is
    // found
    parents:
    while ( parentTree != null && parentTree.parent != null ) {
      // Determine the previous reference in this tier, (i.e. the one directly
      // to the left of the current reference, found in 'parentTree')
      for ( int x = 0; x < parentTree.parent.nodes.size(); x++ ) {
        BTreeNode b = parentTree.parent.nodes.elementAt(x);
        if ( b.leftChild == parentTree ) {
          // Found reference for tree that 'parentTree' points to.
          // Now retrieve the element to the left
          x--;
          if ( x >= 0 ) {
            b = parentTree.parent.nodes.elementAt(x);
            currentTree = parentTree.parent;
            currentTreeNode = b;
            return true;
          }
          // No element to the left in this tier, continue
          // searching for the node in higher tiers
          parentTree = parentTree.parent;
          continue parents;
        }
      }
      // 'parentTree' is the right subtree of its parent, so the
      // previous element is the last element of the parent
      currentTree = parentTree.parent;
      currentTreeNode = currentTree.nodes.elementAt(currentTree.nodes.size()-1);
      return true;
    }
    return false;
  }

  // Finds the position within the current node for 'key', i.e. the index
  // of the first node whose key is not less than 'key'. Returns the node
  // count if 'key' is beyond all nodes, or -1 if there are no nodes.
  public int seekToKeyPositionInNode ( String key ) {
    // Only the cursor's current tree is searched, so seek must point currentTree at this tree
    // first. The search is linear and uses String.compareTo ordering.
    if ( currentTree.nodes == null )
      return -1;
    // Search for the appropriate level that key should be at.
    int x = 0;
    // Example: with keys "B","D" and key "C", the result is 1 and the cursor is on "D". With key
    // "E", the result is 2 and the node is null.
    for ( x = 0; x < currentTree.nodes.size(); x++ ) {
      BTreeNode b = currentTree.nodes.elementAt(x);
      if ( b.key.compareTo(key) >= 0 ) {
        break;
      }
    }

    // Did you find it?
    if ( x == currentTree.nodes.size() ) {
      // Didn't find it. This is an indication that 'key'
      // is found in a right subtree
      currentTreeNode = null;
      return x;
    } else {
      currentTreeNode = currentTree.nodes.elementAt(x);
      return x;
    }
  }

  // Finds the stream or tree leaf for this key and sets the pointers
  // to that child object.
  public boolean seek ( String key ) {
    // Null check
    if ( key == null )
      return false;

    // Subtrees that are leaves are responsible for setting the current
    // pointers. Non-leaves (i.e. subtrees and main trees) and leaves
    // need to be treated differently.
    BTree lowestTree = this;
    // The search starts at this tree. Any earlier cursor position is discarded.
    currentTree = lowestTree;
    int position = lowestTree.seekToKeyPositionInNode ( key );

    // position is set to -1 if something went wrong.
    if ( position >= 0 ) {
      // The key is greater than every key at this level, so only the right subtree can hold it.
      if ( position == lowestTree.nodes.size() ) {
        // Set the pointers within the right subtree
        if ( lowestTree.rightChild == null ) {
          currentTreeNode = null;
          return false;
        }

        // Follow the right subtree and halt when a leaf is found.
        lowestTree = lowestTree.rightChild;
        boolean ret =  lowestTree.seek(key);

        currentTree = lowestTree.currentTree;
        currentTreeNode = lowestTree.currentTreeNode;
        return ret;

      } else {
        // If the node's key is the match, then
        // return true otherwise continue down into the left subtrees.
        if ( currentTreeNode == null)
          return false;
        // An exact match stops the search, even if the node also has a left subtree.
        if ( key.compareTo(currentTreeNode.key) == 0 ) {
          return true;
        } else {
          // don't recurse down if this is a leaf
          if ( currentTreeNode.leftChild == null ) {
            return false;
          } else {
            lowestTree = currentTreeNode.leftChild;
            boolean ret =  lowestTree.seek(key);
            // On a miss, the cursor moves into the child only if the child still points at a node.
            if ( !ret && lowestTree.currentTreeNode == null ) {
              return false;
            }
            currentTree = lowestTree.currentTree;
            currentTreeNode = lowestTree.currentTreeNode;
            return ret;
          }
        }
      }
    } else {
      return false;
    }
  }


  // Returns the current key or null if the stream is at the beginning or at the end
  public String getCurrentKey() {
    if ( currentTreeNode == null ) 
      return null;

    return currentTreeNode.key;
  }

  // Returns the current record number or -1 if the stream is at the beginning or at the end
  public int getCurrentRecordNumber() {
    if ( currentTreeNode == null )
      return -1;
    
    return currentTreeNode.recordNumber;
  }

  // Returns the current record length or -1 if the stream is at the beginning or at the end
  public int getCurrentRecordLength() {
    if ( currentTreeNode == null )
      return -1;
    
    return currentTreeNode.recordLength;
  }

  public String toString() {
    String ret = "";

    if ( nodes != null && nodes.size() != 0 ) {
      String newl = System.getProperty("line.separator");
      ret += "[ ";
      int index;
      for ( index = 0; index < nodes.size(); index++ ) {
        BTreeNode node = nodes.elementAt(index);
        ret += index + " : " + node.key + ": " ;
      }
      // The loop always runs at least once here, so the index is always appended. It labels the
      // right subtree line printed below.
      if ( index > 0 )
        ret += index;

      ret += " ]" + newl;

      for ( index = 0; index < nodes.size(); index++ ) {
        BTreeNode node = nodes.elementAt(index);
        if ( node.leftChild != null )
          ret += index + " : " + node.leftChild.toString() + newl;
      }

      if ( rightChild != null )
        ret += index + " : " + rightChild.toString() + newl;
    }

    return ret;
  }

  // Returns the first two characters of each key in this tree except the
  // last one, separated by " : "
  public String getTreeNodeDescription ( BTree t ) {
    if ( t.nodes == null )
      return "";

    String s = "";
    // The nodes of this tree are described, not those of t; t is used only for its null check. The
    // last node is left out, and with zero nodes this stops at once.
    for ( int x = 0, y = nodes.size()-1; x < y; x++ ) {
      String val = "" + nodes.elementAt(x);
      if ( val.length() > 2 ) {
        val = val.substring ( 0, 2 );
      }
      s += val;
      if ( x < ( y - 1 ) )
        s += " : ";
    }
    return s;
  }

  // Nested class that defines a key and its left subtree
  class BTreeNode {
    BTree leftChild;
    String key;
    int recordNumber, recordLength;
    public BTreeNode ( BTree left, String key,
        int recordNumber, int recordLength ) {
      leftChild = left;
      this.key = key;
      this.recordNumber = recordNumber;
      this.recordLength = recordLength;
    }

    public String toString() {
      return key;
    }

  }
}
