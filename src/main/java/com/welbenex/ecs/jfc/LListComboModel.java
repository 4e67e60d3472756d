package com.welbenex.ecs.jfc;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

/**
 * A combo box model that keeps its items in a vector.
 */
@SuppressWarnings(value={"deprecation","unchecked","rawtypes"})
public final class LListComboModel extends DefaultComboBoxModel<Object>
{
  // While true, per-item change events are not fired; the touched index range is gathered in
  // lowerRange and upperRange and sent as one contents-changed event by purge.
  private boolean massUpdate = false;
  // Lowest index touched during mass update, or -1 when nothing is pending; purge only fires when
  // this is at least 0.
  private int lowerRange = -1;
  private int upperRange = -1;
  // Holds the items in place of the superclass storage, so every read and write in this class goes
  // through this vector.
  private Vector<Object> vector = null;
  
  /**
   * Constructs an empty model.
   */
  public LListComboModel() {
    super();
    vector = new Vector<>();
  }

  /**
   * Returns the length of the list.
   */
  public int getSize() {
    return vector.size();
  }

  /**
   * Returns the value at the specified index.
   */
  public Object getElementAt(int index) {
    // An out-of-range index yields null instead of an exception, which list renderers can
    // tolerate.
    try {
      return vector.elementAt(index);
    } catch(Throwable t) {
      return null;
    }
  }
    
  /**
   * Copies the components of this vector into the specified array.
   *
   * @param   anArray   the array into which the components get copied.
   * @see     java.util.Vector#copyInto(Object[])
   */
  public void copyInto(Object anArray[]) {
    vector.copyInto(anArray);
  }
  
  /**
   * Trims the capacity of this vector to be the vector's current
   * size.
   * @see     java.util.Vector#trimToSize()
   */
  public void trimToSize() {
    vector.trimToSize();
  }

  /**
   * Increases the capacity of this vector, if necessary, to ensure
   * that it can hold at least the  number of components specified by
   * the minimum capacity argument. If the current capacity of
   * this vector is smaller than  minCapacity, then its capacity
   * is increased by replacing its internal data array with a
   * larger one. The size of the new data array will be the old size
   * plus capacityIncrement, unless the value of
   * capacityIncrement is &lt;= 0, in which case the new
   * capacity will be double the old size. If minCapacity is
   * larger than the increased size, then the size of the new
   * data array will be minCapacity.
   *
   * @param   minCapacity   the desired minimum capacity.
   * @see     java.util.Vector#ensureCapacity(int)
   */
  public void ensureCapacity(int minCapacity) {
    vector.ensureCapacity(minCapacity);
  }
  
  /**
   * Sets the size of this list.
   *
   * @param size the new size of this list.
   * @see     java.util.Vector#setSize(int)
   */    
  public void setSize(int size) {
    int oldSize;
    
    // The old size must be read before resizing so the event range can be worked out, e.g.
    // shrinking from 5 to 3 reports indices 3 to 4 as removed.
    oldSize = vector.size();
    vector.setSize(size);
    
    if(oldSize > size) {
      // Pending mass-update changes are flushed before the structural event, so listeners see them
      // against the old index range.
      purge();
      fireIntervalRemoved(this, size, oldSize - 1);
    } else {
      purge();
      // Growing from 3 to 5 reports indices 3 to 4 as added; when the size is unchanged the
      // interval runs from size to size - 1.
      fireIntervalAdded(this, oldSize, size - 1);
    }
  }
  
  /**
   * Returns the current capacity of this vector.
   *
   * @return  the current capacity (the length of its internal
   *          data array, kept in the field <tt>elementData</tt>
   *          of this vector).
   * @see     java.util.Vector#capacity()
   */
  public int capacity() {
    return vector.capacity();
  }
  
  /**
   * Returns the number of components in this vector.
   *
   * @return  the number of components in this vector.
   * @see     java.util.Vector#size()
   */
  public int size() {
    return vector.size();
  }
  
  /**
   * Tests if this vector has no components.
   *
   * @return  <code>true</code> if and only if this vector has
   *          no components, that is, its size is zero;
   *          <code>false</code> otherwise.
   * @see     java.util.Vector#isEmpty()
   */
  public boolean isEmpty() {
    return vector.isEmpty();
  }
  
  /**
   * Returns an enumeration of the components of this vector. The
   * returned <tt>Enumeration</tt> object will generate all items in
   * this vector. The first item generated is the item at index <tt>0</tt>,
   * then the item at index <tt>1</tt>, and so on.
   *
   * @return  an enumeration of the components of this vector.
   * @see     java.util.Enumeration
   * @see     java.util.Vector#elements()
   */
  public Enumeration<Object> elements() {
    return vector.elements();
  }

  /**
   * Tests if the specified object is a component in this vector.
   *
   * @param   elem   an object.
   * @return  <code>true</code> if and only if the specified object
   *          is the same as a component in this vector, as determined
   *          by the <tt>equals</tt> method; <code>false</code> otherwise.
   * @see     Object#equals(Object)
   * @see     java.util.Vector#contains(Object)
   */
  public boolean contains(Object elem) {
    return vector.contains(elem);
  }
  
  /**
   * Searches for the first occurrence of the given argument, testing 
   * for equality using the <code>equals</code> method. 
   *
   * @param   elem   an object.
   * @return  the index of the first occurrence of the argument in this
   *          vector; returns <code>-1</code> if the object is not found.
   * @see     Object#equals(Object)
   * @see     java.util.Vector#indexOf(Object)
   */
  public int indexOf(Object elem) {
    return vector.indexOf(elem);
  }
  
  /**
   * Searches for the first occurrence of the given argument, beginning
   * the search at <code>index</code>, and testing for equality using
   * the <code>equals</code> method. 
   *
   * @param   elem    an object.
   * @param   index   the non-negative index to start searching from.
   * @return  the index of the first occurrence of the object argument in
   *          this vector at position <code>index</code> or later in the
   *          vector; returns <code>-1</code> if the object is not found.
   * @see     Object#equals(Object)
   * @see     java.util.Vector#indexOf(Object,int)
   */
  public int indexOf(Object elem, int index) {
    return vector.indexOf(elem, index);
  }
  
  /**
   * Returns the index of the last occurrence of the specified object in
   * this vector.
   *
   * @param   elem   the desired component.
   * @return  the index of the last occurrence of the specified object in
   *          this vector; returns <code>-1</code> if the object is not found.
   * @see     java.util.Vector#lastIndexOf(Object)
   */
  public int lastIndexOf(Object elem) {
    return vector.lastIndexOf(elem);
  }
  
  /**
   * Searches backwards for the specified object, starting from the
   * specified index, and returns an index to it.
   *
   * @param   elem    the desired component.
   * @param   index   the index to start searching from.
   * @return  the index of the last occurrence of the specified object in this
   *          vector at position less than <code>index</code> in the vector;
   *          <code>-1</code> if the object is not found.
   * @see     java.util.Vector#lastIndexOf(Object,int)
   */
  public int lastIndexOf(Object elem, int index) {
    return vector.lastIndexOf(elem, index);
  }
  
  /**
   * Returns the component at the specified index.
   *
   * @param      index   an index into this vector.
   * @return     the component at the specified index, or null if
   *             <tt>index</tt> is invalid.
   * @see        java.util.Vector#elementAt(int)      
   */
  public Object elementAt(int index) {
    try {
      return vector.elementAt(index);
    } catch(Throwable t) {
      return null;
    }
  }
  
  /**
   * Returns the first component of this vector.
   *
   * @return     the first component of this vector.
   * @exception  NoSuchElementException  if this vector has no components.
   * @see        java.util.Vector#firstElement() 
   */
  public Object firstElement() {
    return vector.firstElement();
  }
  
  /**
   * Returns the last component of the vector.
   *
   * @return  the last component of the vector, i.e., the component at index
   * <code>size&nbsp;- 1</code>.
   * @exception NoSuchElementException if this vector is empty.
   * @see        java.util.Vector#lastElement()
   */
  public Object lastElement() {
    return vector.lastElement();
  }
  
  /**
   * Sets the component at the specified <code>index</code> of this
   * vector to be the specified object. The previous component at that
   * position is discarded.
   * <p>
   * The index must be a value greater than or equal to <code>0</code>
   * and less than the current size of the vector.
   *
   * @param      aValue  what the component is to be set to.
   * @param      index   the specified index.
   * @exception  ArrayIndexOutOfBoundsException  if the index was invalid.
   * @see        java.util.Vector#setElementAt(Object,int)
   */
  public void setElementAt(Object aValue, int index) {
    vector.setElementAt(aValue, index);
    // Goes through smartContent, so during mass update this change is only recorded in the pending
    // range.
    smartContent(index);
  }
  
  /**
   * Finds the closest match to a string in this list.
   *
   * @param   value   the string to find in this list.
   * @return the index of the desired object (0 if not found).
   */
  public int find(String value)
  {
    int size;
    int bestValue;
    int bestMatch;
    String uvalue;
    String check;
    int i, j, clen, vlen, limit;
    
    size = size();
    bestValue = 0;
    bestMatch = -1;
    uvalue = value;
    // A null value maps to index 0, the same result as no match.
    if(uvalue == null) return(0);
    value = value.trim();
    for(i = 0; i < size; i++) {
    	// Every item is cast to String, so a non-String item throws ClassCastException here.
    	check = (String)vector.elementAt(i);
      // First pass: an exact match ignoring case, after trimming the search value only, wins at
      // once.
      if(value.equalsIgnoreCase(check)) {
        return(i);
      }
    }
    uvalue = value.toUpperCase();
    vlen = uvalue.length();
    // An empty or all-blank search value returns 0 without a prefix search.
    if(vlen <= 0) return(0);
    clen = 0;
    limit = 0;
    for(i = 0; i < size; i++) {
    	check = (String)vector.elementAt(i);
      if(check != null) {
        check = check.toUpperCase();
        if(uvalue.equals(check)) return(i);
        clen = check.length();
        // Compares only the common prefix length, e.g. "APPLE" against "APP" checks 3 characters.
        if(clen > vlen) clen = vlen;
        limit = vlen;
        if(clen < limit) limit = clen;
        for(j = 0; j < limit; j++) {
          if(check.charAt(j) != uvalue.charAt(j)) break;
          // bestMatch holds the last matching prefix index, not a count; it starts at -1 so a
          // single matching first character (j = 0) counts. Ties keep the earlier item because
          // the test is strict.
          if(j > bestMatch) {
            bestMatch = j;
            bestValue = i;
          }
        }
      }
    }
    return(bestValue);
  }

  /**
   * Fires the appropriate update event.
   *
   * @param index the index of the item.
   */
  private void smartContent(int index) 
  {
    if(!massUpdate) 
      fireContentsChanged(this, index, index);
    else {
      // Widens the pending range to cover this index; -1 means empty, e.g. touching 5 then 2 gives
      // a range of 2 to 5.
      if(lowerRange == -1) lowerRange = index; else if(index < lowerRange) lowerRange = index;
      if(upperRange == -1) upperRange = index; else if(index > upperRange) upperRange = index;
    }
  }

  /**
   * Removes the element at the given position.
   *
   * @param index position
   */
  public void removeElementAt(int index)
  {
    // Out-of-range indices are ignored silently, so removeFirstElement and removeLastElement do
    // nothing on an empty list.
    if(index < 0 || index >= getSize()) return;
    vector.removeElementAt(index);
    // Pending changes are flushed before the removal event, so their indices still refer to the
    // list as it was.
    purge();
    fireIntervalRemoved(this, index, index);
  }

  /**
    * Removes the first element
    */
  public void removeFirstElement()
  {
    removeElementAt(0);
  }

  /**
    * Removes the last element
    */
  public void removeLastElement()
  {
    removeElementAt(getSize() - 1);
  }

  /**
   * Inserts an element at the given position.
   *
   * @param obj the element
   * @param index the position
   */
  public void insertElementAt(Object obj, int index)
  {
    vector.insertElementAt(obj, index);
    // Reported as a contents change, not an interval added, so listeners are not told of the
    // structural insert.
    smartContent(index);
  }

  /**
   * Removes the element from the menu.
   *
   * @param obj the element to remove
   */
  public void removeElement(Object obj)
  {
    int index;

    // The index is taken before removal, since afterwards indexOf no longer finds the item; only
    // the first equal item is removed.
    index = indexOf(obj);
    vector.removeElement(obj);
    if(index >= 0) {
      purge();
      fireIntervalRemoved(this, index, index);
    }
  }

  /**
   * Removes an object from the menu and returns true if successful.
   *
   * @param anObject the object to remove
   * @return true if the remove was successful
   */
  public boolean removingElement(Object anObject)
  {
    int index;
    boolean success;

    index = indexOf(anObject);
    success = vector.removeElement(anObject);
    if(index >= 0) {
      purge();
      fireIntervalRemoved(this, index, index);
    }
    return(success);
  }

  /**
   * Removes all of the elements from the menu.
   */
  public void removeAllElements()
  {
    int index;

    // The last index is taken before clearing, so the removal event covers 0 to the old size - 1;
    // an empty list fires nothing.
    index = vector.size() - 1;
    vector.removeAllElements();
    if(index >= 0) {
      purge();
      setSelectedItem(null);
      fireIntervalRemoved(this, 0, index);
    }
  }
    
  /**
   * Sets mass update mode.
   *
   * @param state true if mass update mode
   */
  public void setMassUpdate(boolean state) 
  {
    // Leaving mass update flushes the gathered range as one event; entering it, or setting it to
    // true again, fires nothing.
    if(massUpdate && state != true) purge();
    massUpdate = state;
  }
    
  /**
   * Returns true if the model is in mass update mode.
   *
   * @return true if the model is in mass update mode
   */
  public boolean isMassUpdate() 
  {
    return(massUpdate);
  }
    
  /**
   * Implicitly processes change events as in regular
   * change processing.
   */
  public void purge()
  {
    // upperRange is always set together with lowerRange in smartContent, so a range with
    // lowerRange at 0 or above is complete.
    if(lowerRange >= 0) fireContentsChanged(this, lowerRange, upperRange);
    lowerRange = -1;
    upperRange = -1;
  }

  /**
   * Appends an object to this list.
   *
   * @param anObject the object to append
   */
  public void addElement(Object anObject)
  {
    int index;

    // The index of the new item equals the size before appending.
    index = vector.size();
    vector.addElement(anObject);
    smartContent(index);
  }
  
  /**
   * Adds an element in a sorted order.
   *
   * @param value the element
   */
  public void addSortedElement(String value)
  {
    int i;
    int max;
    
    // A null value or a non-String item throws here and falls through to appending at the end.
    try {
      max = getSize();
      for(i = 0; i < max; i++) {
        // Inserts before the first item that sorts after value, so equal items stay in the order
        // they were added; this assumes the list is already sorted.
        if(value.compareTo((String)getElementAt(i)) < 0) {
          insertElementAt(value, i);
          return;
        }
      }
    } catch(Exception e) {
      // Fall out...
    }
    addElement(value);
  }

  public Vector<Integer> dataColumns = null;
  public Vector<Integer> displayColumns = null;
  public Vector<Integer> alignments = null;
  public Vector<Integer> dividers = null;
  public Vector<Integer> separators = null;

  @SuppressWarnings("unchecked")
public void resetDataColumns()
  {
    dataColumns = null;
  }
  
  private Integer ZERO = Integer.valueOf(0);
  
  @SuppressWarnings("unchecked")
public void addDataColumn(int value)
  {
    // The first column list always starts with a 0 entry; only positive values are added after it.
    if(dataColumns == null) {
      dataColumns = new java.util.Vector();
      dataColumns.addElement(ZERO);
    }
    if(value > 0) dataColumns.addElement(Integer.valueOf(value));
  }
  
  @SuppressWarnings("unchecked")
public void resetDisplayColumns()
  {
    displayColumns = null;
  }
  
  @SuppressWarnings("unchecked")
public void addDisplayColumn(int value)
  {
    if(displayColumns == null) {
      displayColumns = new java.util.Vector();
      displayColumns.addElement(ZERO);
    }
    if(value > 0) displayColumns.addElement(Integer.valueOf(value));
  }
  
  @SuppressWarnings("unchecked")
public void resetAlignment()
  {
    alignments = null;
  }
  
  @SuppressWarnings("unchecked")
public void addAlignment(int value)
  {
    // Unlike the column lists, alignments take every value, including zero and negatives, with no
    // leading 0 entry.
    if(alignments == null) alignments = new java.util.Vector();
    alignments.addElement(Integer.valueOf(value));
  }
  
  @SuppressWarnings("unchecked")
public void resetSeparation()
  {
    separators = null;
  }
  
  @SuppressWarnings("unchecked")
public void addSeparation(int value)
  {
    if(separators == null) separators = new java.util.Vector();
    separators.addElement(Integer.valueOf(value));
  }
  
  @SuppressWarnings("unchecked")
public void resetDividers()
  {
    dividers = null;
  }
  
  @SuppressWarnings("unchecked")
public void addDivider(int value)
  {
    if(dividers == null) dividers = new java.util.Vector();
    dividers.addElement(Integer.valueOf(value));
  }
  
  public static final int PL_SORT_DEFAULT = 0;
  public static final int PL_SORT_NONE    = 1;
  public static final int PL_SORT_NATIVE  = 2;
  public static final int PL_SORT_NATIVE_IGNORE_CASE = 3;
  
  public void setSortOrder(int sortOrder)
  {
    // This changes only the local parameter; the model keeps no sort order.
    if(sortOrder == PL_SORT_DEFAULT) sortOrder = PL_SORT_NONE;
  }
}
