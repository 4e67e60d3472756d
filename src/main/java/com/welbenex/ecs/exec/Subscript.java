/*
 * Presents a Variable as a multi-dimensional array, keeping per-element Variables in a MultiMap
 * whose nested maps flushIt walks. resetMemoryAndAddressIfNeeded points such an element at the
 * base's current memory and at the address computed from its 1-based indices. flushAll raises a
 * per-thread generation counter and writes back the base, the reusable instance and every cached
 * element, at most once per generation for each instance. finished flushes and then drops the
 * cached elements.
 */
package com.welbenex.ecs.exec;

import com.welbenex.ecs.util.MultiMap;

import java.util.Map;

/**
 * Abstract class defines the structure and actions on Variables with subscripts
 */
public abstract class Subscript {
  /**
   * Per-thread copy of the generation taken from Variable.ModifyOnce; mapModifyOnce records the
   * last generation this instance flushed.
   */
  private static ThreadLocal<Long> MODIFY_ONCE = ThreadLocal.withInitial(
          () -> Long.valueOf(0L));
  private long mapModifyOnce;
  private Variable base;
  private Variable reusableInstance;
  private int offsets[];
  private int indices[];
  private MultiMap proxy;

  public Subscript(Variable orig, int[] maxIndexes, int[] sizes) {
    base = orig;
    reusableInstance = (Variable) base.clone();
    reusableInstance.maxIndex = 1;
    proxy = new MultiMap(true, maxIndexes);
    offsets = new int[sizes.length];
    indices = new int[maxIndexes.length];
    // Stores both arrays in reverse order and keeps each maximum minus one, so sizes and
    // maxIndexes must have the same length.
    for (int i=0; i < sizes.length; i++) {
      offsets[offsets.length - i - 1] = sizes[i]; // reverses order
      indices[maxIndexes.length - i - 1] = maxIndexes[i]-1;
    }
  }

  public abstract Variable gett(int... index);

  public abstract Variable get(int... index);

  protected abstract Variable put(int... index);


  public int elements() {
    int rc = 1;
    for (int i = 0; i < indices.length; i++) {
      // Adds one back to each stored maximum-minus-one value, so dimensions with maximums 3 and 4
      // give 3*4 = 12.
      rc = rc * (indices[i] + 1);
    }
    return( rc);
  }

  private void flushIt(Map<Integer,Object> map) {
    if (map == null) {
      return;
    }
    // Visits only keys 1 through size, recursing into nested maps and flushing Variable leaves.
    for (int i = 1; i <= map.size(); i++) {
      Object o = map.get(i);
      if (o instanceof Map) {
        flushIt((Map<Integer,Object> )o);
      }
      else {
        Variable proxy= (Variable) o;
        if (proxy != null) {
          proxy.flushToMemory();
        }
      }
    }
  }

  protected void resetMemoryAndAddressIfNeeded(Variable prx, int... index) {
    Variable baseObject = getBase();
    int baseAddress = baseObject.getAddress();
    Memory baseMemory = baseObject.getMemory();

    int ptrAddr = baseAddress;
    // If any indices aren't the start value, adjust the address
    for (int i = 0; i < index.length; i++) {
      // Indices are 1-based: with offsets {10, 2} and index (3, 2) the address is base + 10*2 +
      // 2*1 = base + 22.
      ptrAddr += offsets[i] * (index[i]-1);
    }

    // Rebind the proxy to the current memory and address, dropping its cached state
    if (prx.getMemory() != baseMemory || prx.getAddress() != ptrAddr) {
      prx.setMemoryOld(baseMemory);
      prx.setAddress(ptrAddr);
      prx.valid = false;
      prx.dirty = false;
    }
  }

  protected void flushAll() {
    long localModify = Variable.ModifyOnce.get().longValue()+1L;
    Variable.ModifyOnce.set(Long.valueOf(localModify));
    MODIFY_ONCE.set(Variable.ModifyOnce.get());
    flushAllContinue();
  }

  protected void flushAllContinue() {
    // Returns early when this instance already flushed in the current generation, so repeated
    // calls within one pass write nothing twice.
    if (mapModifyOnce == MODIFY_ONCE.get().longValue()) {
      return;
    }
    mapModifyOnce = MODIFY_ONCE.get().longValue();
    getBase().flushToMemory();
    getReusableInstance().flushToMemory();
    flushIt(getProxy().getMap());
  }

  public void finished() {
    flushAll();
    clear();
  }

  public MultiMap getProxy() {
    return( proxy);
  }

  public Variable getBase() {
    return(base);
  }

  public Variable getReusableInstance() {
    return(reusableInstance);
  }

  public void clear() {
    getProxy().clear();
  }

  public static void release() {
    // Removing the value makes the next get on this thread start again from 0.
    MODIFY_ONCE.remove();
  }
}
