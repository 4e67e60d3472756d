/*
 * Keeps an index of the named Variables placed in this memory, keyed by address interval, so that
 * variables sharing or overlapping storage can be found from any one of them. Each lookup key
 * holds one head Variable in the IntervalMap; any other variable that matches the same key is kept
 * in the head's commonAddr list, sorted by descending total size. addNotify and removeNotify keep
 * the map and lists consistent as variables come and go. flushToMemory and invalidateCache walk
 * the heads overlapping a variable, and their lists, to write back dirty values or drop cached
 * state.
 */
package com.welbenex.ecs.exec;

import com.welbenex.ecs.util.IntervalMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

///memory class associates variables with memory regions to detect common and overlapping memory regions

public class SmartMemory extends Memory {

  private class IntervalStartComparator implements Comparator<Variable> {
    public int compare(Variable a, Variable b) {
      if (a.pointerAddress > b.pointerAddress)
        return 1;
      if (a.pointerAddress < b.pointerAddress)
        return -1;
      return 0;
    }
  }

  /**
   * Orders by the end of the first item; on equal ends the lower start counts as greater, so
   * [4,10) versus [6,10) returns 1 instead of 0.
   */
  private class IntervalMaxComparator implements Comparator<Variable> {
    public int compare(Variable a, Variable b) {
      // compare maxes of intervals
      int maxa = a.pointerAddress+a.itemSize;
      int maxb = b.pointerAddress+b.itemSize;
      if (maxa > maxb)
        return 1;
      if (maxa < maxb)
        return -1;
      // to avoid collisions from identical intervals, compare the start points
      if (a.pointerAddress < b.pointerAddress)
        return 1;
      if (a.pointerAddress > b.pointerAddress)
        return -1;
      return 0;
    }
  }

  /**
   * Treats two variables as equal when either one's start lies inside the other's first item,
   * half-open. Start 10 size 4 and start 12 size 2 give 0, while start 14 against start 10 size 4
   * falls through to ordering by start.
   */
  private class IntervalComparator implements Comparator<Variable> {
    @Override
    public int compare(Variable a, Variable b) {
      if ((a.pointerAddress >= b.pointerAddress && a.pointerAddress < b.pointerAddress + b.itemSize) || // a within b
              (b.pointerAddress >= a.pointerAddress && b.pointerAddress < a.pointerAddress + a.itemSize)) // b within a
        return 0; // match
      if (a.pointerAddress < b.pointerAddress)
        return -1;
      else
        return 1;
    }
  }

  /**
   * Compares a's start with the end of b's first item, so 0 only when a starts exactly where b
   * ends.
   */
  private class IntervalExtentComparator implements Comparator<Variable> {
    public int compare(Variable a, Variable b) {
      if (a.pointerAddress > b.pointerAddress + b.itemSize)
        return 1;
      if (a.pointerAddress < b.pointerAddress + b.itemSize)
        return -1;
      return 0;
    }
  }

  /**
   * The four comparators are handed to IntervalMap in this order: start, end, overlap match,
   * extent.
   */
  private IntervalMap<Variable, Variable> intervals =
    new IntervalMap<Variable, Variable>(
      new IntervalStartComparator(),
      new IntervalMaxComparator(),
      new IntervalComparator(),
      new IntervalExtentComparator());

  public SmartMemory() {
    super();
  }

  public SmartMemory(int availableMemory) {
    super(availableMemory, new String[]{});
  }

  public SmartMemory(int availableMemory, String programName) {
    super(availableMemory, programName);
  }

  public SmartMemory(byte[] value) {
    super(value);
  }

  public SmartMemory(boolean decimalIsComma) {
    super(decimalIsComma);
  }

  public SmartMemory(int availableMemory, boolean decimalIsComma) {
    super(availableMemory, decimalIsComma);
  }

  public SmartMemory(int availableMemory, String programName, boolean decimalIsComma) {
    super(availableMemory, programName, decimalIsComma);
  }

  public SmartMemory(byte[] value, boolean decimalIsComma) {
    super(value, decimalIsComma);
  }

  /**
   * Unnamed variables are never indexed; otherwise v becomes a new head or joins the list of the
   * head it matches.
   */
  @Override
  public final void addNotify(Variable v) {
    if (v.getName() == null)
      return; // for anonymous variables such as converted literals

    Variable head = intervals.get(v);
    if (head != null) {
      ArrayList<Variable> dups = head.commonAddr; // head already in tree
      // head must be biggest item
      if (v.itemSize*v.maxIndex > head.itemSize*head.maxIndex) {
        // swap head and v 
        Variable newHead = v;
        // When v spans more bytes (itemSize*maxIndex) than the head, v takes the head's map slot
        // and inherits its list. The old head then goes through the insertion below like any other
        // duplicate.
        head.commonAddr = null;
        newHead.commonAddr = dups;
        intervals.remove(head);
        intervals.put(newHead, newHead);
        v = head;
        head = newHead;
      }

      // add v to dups
      if (dups != null) {
        // keep sorted 
        int insert = 0;
        boolean inserted = false;
        // Inserts before the first strictly smaller entry, so equal sizes keep arrival order. With
        // sizes [8,4] and v of 6, insert reaches 1 and gives [8,6,4].
        for (Variable oneDup: dups) {
          if (v.itemSize*v.maxIndex > oneDup.itemSize*oneDup.maxIndex) {
            dups.add(insert, v);
            inserted = true;
            break;
          }
          insert++;
        }
        if (!inserted)
          dups.add(v);
      } else {
        // The first duplicate of a head creates its list.
        head.commonAddr = new ArrayList<Variable>();
        head.commonAddr.add(v);
      }
    } else {
      intervals.put(v, v);
    }
  }

  @Override
  public final void removeNotify(Variable v) {

    Variable search = intervals.get(v);
    if (search != null) {
      // Identity, not comparator equality, decides whether v is the head itself.
      if (search == v) {
        intervals.remove(search);
        // addNotify keeps the list largest-first, so entry 0 is the largest remaining duplicate
        // and takes over the rest of the list.
        if (search.commonAddr != null && search.commonAddr.size() > 0) {
          // promote next largest common address to interval
          Variable switcheroo = search.commonAddr.get(0);
          search.commonAddr.remove(0);
          switcheroo.commonAddr = search.commonAddr;
          search.commonAddr = null;
          intervals.put(switcheroo, switcheroo);
        }
      } else {
        // Only the first identical entry is removed; a v found nowhere leaves everything
        // unchanged.
        if (search.commonAddr == null)
          return;
        // remove v from common address list
        Iterator<Variable> iter = search.commonAddr.iterator();
        while (iter.hasNext()) {
          Variable other = iter.next();
          if (other == v) {
            iter.remove();
            break;
          }
        }
      }
    }
  }

  @Override
  public final void addNotifyChildren(Variable v) {
  }

  /**
   * Drops v from this index before re-registering, so v is not listed twice.
   */
  public final void setMemory(Variable v) {
    if (v.pointerMemory != null && v.pointerMemory instanceof SmartMemory)
      removeNotify(v);

    v.pointerMemory = this;
    addNotify(v);
  }

  /**
   * Uses the full array extent, half-open: itemSize 2 and maxIndex 3 at 0 cover [0,6), so a start
   * of 5 overlaps and a start of 6 does not.
   */
  private static boolean overlaps(Variable a, Variable b) {
    return (a.pointerAddress >= b.pointerAddress && a.pointerAddress < b.pointerAddress + b.itemSize*b.maxIndex) ||
            (b.pointerAddress >= a.pointerAddress && b.pointerAddress < a.pointerAddress + a.itemSize*a.maxIndex);
  }

  /**
   * v itself is never flushed or invalidated, but its head's list is still scanned when v is the
   * head. List members are filtered with overlaps because they need not overlap v just because
   * their head does.
   */
  @Override
  public final void flushToMemory(Variable v, boolean andInvalidate) {
    for (Variable other: intervals.overlapMap(v).navigableKeySet()) {
      if (v != other) {
        if (other.dirty)
          other.flushDirtyToMemory();
        if (andInvalidate)
          other.valid = false;
      }
      if (other.commonAddr != null) {
        for (Variable other2: other.commonAddr) {
          if (v != other2 && overlaps(other2, v)) {
            if (other2.dirty)
              other2.flushDirtyToMemory();
            if (andInvalidate)
              other2.valid = false;
          }
        }
      }
    }
  }

  /**
   * Unlike flushToMemory, this reaches v itself and every list member, with no overlap check.
   */
  @Override
  public final void invalidateCache(Variable v) {
    for (Variable other: intervals.overlapMap(v).navigableKeySet()) {
      other.invalidateCache();
      if (other.commonAddr != null) {
        for (Variable other2: other.commonAddr) {
          other2.invalidateCache();
        }
      }
    }
  }

  /**
   * Prints each head from the overlap map of start, and then its duplicates.
   */
  public final void dump(int start, int end) {
    boolean damaged = false;
    int lastStart = 0;
    System.out.println("+++ dump("+start+", "+end+")");
    Variable s = new Variable(); s.pointerAddress = start;
    Variable e = new Variable(); e.pointerAddress = end;
    for (Variable other: intervals.overlapMap(s).navigableKeySet()) {
      System.out.println("+++    head="+other.getName()+", start="+other.pointerAddress+", end="+(other.pointerAddress+other.itemSize*other.maxIndex));
      if (other.pointerAddress < lastStart)
        damaged = true;
      if (other.commonAddr != null) {
        for (Variable other2: other.commonAddr) {
          System.out.println("+++    dup="+other2.getName()+", start="+other2.pointerAddress+", end="+(other2.pointerAddress+other2.itemSize*other2.maxIndex));
          // Duplicates are expected to share their head's start address.
          if (other2.pointerAddress != other.pointerAddress)
            damaged = true;
        }
      }
    }
    if (damaged)
      System.out.println("+++ *** DAMAGED ***");
  }
}
