/*
 * Stores an N-dimensional array with inclusive lower and upper bounds per dimension in one flat
 * list, where computeIdx turns a coordinate tuple into a single offset with the first dimension
 * varying fastest. Storage grows only as far as set writes reach: nullFill pads with nulls, and
 * both a null entry and an offset past the end of the list read back as the initial value.
 * nextIndex walks coordinates like an odometer with the last dimension varying fastest, and
 * getSlice, assign, the arithmetic methods and the static toString all drive their loops with it.
 * The typed conversion methods walk the stored list directly instead, so they touch only entries
 * that exist. Wrong subscript counts, subscripts out of range and mismatched operands raise
 * Condition.
 */
package com.welbenex.epli.runtime;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;

import com.welbenex.epli.runtime.Condition.CONDITION;
import com.welbenex.epli.runtime.Condition.MessagesAndCodes;

/*
 * TODO: getSlice(null,-2,null) is not working
 */

/**
 * Implements an N-dimensional array with arbitrary lower and upper bounds for each dimension.
 * 
 * When constructed with a single integer X, the array is in the range 1 to X.  When constructed with
 * a pair of integers X and Y, the array is in the range X to Y.  If Y is less than X an error condition
 * will be generated.
 * 
 * There are several versions of the constructor to handle the different cases.
 * 
 * @param <T> the class (or primitive) to which the Array<> will contain.
 */
public class Array<T> {
	
	public static final int SLICE = Integer.MIN_VALUE;

   // The actual array content
   private ArrayList<T> values;
   /**
    * Returned for every position whose entry is null or lies past the end of values; getSize
    * measures one element by it, and assign may replace it.
    */
   private T initial;

   // Lower and higher bounds of each dimension
   private final int [] lbounds;
   /**
    * Both bound arrays hold one inclusive entry per dimension. Some constructors keep the caller's
    * arrays themselves rather than copies, so callers must not change them afterwards; nothing in
    * this class writes them after construction.
    */
   private final int [] hbounds;
   
   // Multiplier of each dimension (used to flatten the indices into a single offset)
   private final int[] multipliers;
   
   /**
    * Constructor that generates an array with NO dimensions (does not make sense, thows exception).
    * 
	* See individual constructors for ACCESS CONDITIONS in case of error.
    * 
    */
   public Array() {
      // Every call throws, so an array with no dimensions can never be built.
      throw new Condition(CONDITION.SUBSCRIPTRANGE,MessagesAndCodes.DIMZERO);
   }
   
   /**
    * Construct a one-dimensional array ranging from 1 to 'hbound', initialized to 'initial' value.
    * 
	* See individual constructors for ACCESS CONDITIONS in case of error.
    * 
    * @param hbound
    * @param initial
    */
   public Array(int hbound, T initial) {
      // A bound of 0 or less raises DIMZERO. hbound 1 gives a one-element array, which assign and
      // the arithmetic methods treat as a scalar operand.
      if (hbound < 1)
         throw new Condition(CONDITION.SUBSCRIPTRANGE,MessagesAndCodes.DIMZERO);
      this.initial = initial;
      this.lbounds = new int [] {1};
      this.hbounds = new int [] {hbound};
      // The list starts empty whatever the bounds are; entries appear only when set reaches them.
      values = new ArrayList<T>();
      // One dimension needs only the multiplier 1, so offset = subscript - 1; for example,
      // subscript 4 of 1:10 lands at offset 3.
      multipliers = new int[] {1};
   }
   
   /**
    * Construct a one-dimensional array ranging from 'lbound' to 'hbound', initialized to 'initial' value.
    * 
	* See individual constructors for ACCESS CONDITIONS in case of error.
    * 
    * @param lbound
    * @param hbound
    * @param initial
    */
   public Array(int lbound, int hbound, T initial) {
      // Equal bounds are accepted: Array(5,5,x) holds one element at subscript 5. Only an upper
      // bound below the lower one raises DIMERROR.
      if (hbound < lbound)
          throw new Condition(CONDITION.SUBSCRIPTRANGE,MessagesAndCodes.DIMERROR);
      this.initial = initial;
      this.lbounds = new int [] {lbound};
      this.hbounds = new int [] {hbound};
      values = new ArrayList<T>();
      // The offset is subscript - lbound here; for example, subscript -2 of -3:-1 lands at offset
      // 1.
      multipliers = new int[] {1};
   }
   
   /**
    * Construct a N-dimensional array from 1 to 'hbounds' in each dimension, initialized to 'initial' value.<br/>
    * The next multiplier is computed in order to perform conversion from <i>N</i> indices to a single index
    * within a collection.
    * <pre>
    *      multipliers=1       1*(d1)       1*(d1)*(d2)   ...
    *   ex. dcl a(3,10,10) 
    *       for(b=1;b<=3;b++)
    *          for (c=1;c<=10;c++)
    *             for (d=1;d<=10;d++)
    *                v = (b-1) + ((c-1) * (3)) + ((d-1) * (30));  // to get offset
    * </pre>
    * @param hbounds
    * @param initial
    */
   public Array(int [] hbounds, T initial) {
      this.initial = initial;
      this.lbounds = new int [ hbounds.length ];
      // The caller's hbounds array is kept itself, while lbounds is a new array that the loop
      // below fills with 1.
      this.hbounds = hbounds;
      this.multipliers = new int [ hbounds.length ];
      // Writing element 0 requires at least one dimension.
      multipliers[0] = 1;
      for (int i=0;i < lbounds.length; i++) {
         lbounds[i] = 1;
         if (this.hbounds[i] < lbounds[i])
             throw new Condition(CONDITION.SUBSCRIPTRANGE,MessagesAndCodes.DIMERROR);
         // multipliers[i+1] is the product of the extents of all earlier dimensions. For hbounds
         // {3,4} this gives {1,3}, so (2,3) maps to (2-1)*1 + (3-1)*3 = 7. The last extent is
         // never needed for a multiplier, only for its bounds check.
         if (i < lbounds.length-1)
             multipliers[i+1] = multipliers[i] * (hbounds[i] - lbounds[i] +1);
      }
      values = new ArrayList<T>();
   }   

   /**
    * Construct a N-dimensional array from 'lbounds' to 'hbounds' in each dimension, initialized to 'initial' value.
    * 
    * @param lbounds
    * @param hbounds
    * @param initial
    */
   public Array(int [] lbounds, int [] hbounds, T initial) {
      // lbounds and hbounds must have the same length, and both are kept by reference.
      this.multipliers = new int [ hbounds.length ];
      this.initial = initial;
      this.lbounds = lbounds;
      this.hbounds = hbounds;
      values = new ArrayList<T>();
      multipliers[0] = 1;
      // With lbounds {1,-3,10} and hbounds {3,-1,12}, each extent is 3, so the multipliers become
      // {1,3,9}.
      for (int i=0;i < lbounds.length; i++) {
         if (hbounds[i] < lbounds[i])
             throw new Condition(CONDITION.SUBSCRIPTRANGE,MessagesAndCodes.DIMERROR);
         if (i < this.lbounds.length-1)
             multipliers[i+1] = multipliers[i] * (hbounds[i] - lbounds[i] +1);
      }
   }
   
   /**
    * The form a declaration with a name takes, as in {@code DCL SQLERRD(6) FIXED BIN(31)}: 1 to
    * 'hbound' in one dimension, or the given bounds where they are not null. The name is the
    * declared one; the array does not keep it.
    */
   public Array(int hbound, int [] lbounds, int [] hbounds, T initial, String name) {
      // When hbounds is given, hbound is ignored. When only hbound is given, the result runs from
      // 1 to hbound; for example, hbound 6 gives the bounds 1:6.
      this(lbounds != null ? lbounds : new int [] {1}, hbounds != null ? hbounds : new int [] {hbound}, initial);
   }

   /**
    * Copies the list of entries but shares the bound and multiplier arrays with cpy. Each branch
    * of the loop adds the same element reference, so the element objects are shared, yet a later
    * set on either array does not change the other's list.
    */
   public Array(Array<T> cpy) {
      this.multipliers = cpy.multipliers;
      this.initial = cpy.initial;
      this.lbounds = cpy.lbounds;
      this.hbounds = cpy.hbounds;
      this.values = new ArrayList<T>();
      for (T aT : cpy.values) {  // need to clone()?
          if (aT == null)
              values.add(aT);
          else if (aT instanceof Group)
              values.add(aT);
          else
              values.add(aT);
      }
   }
   
   /*
    * ------------------------------------------------------------------------------------------
    * 
    * N-dimensional support
    * 
    * ------------------------------------------------------------------------------------------
    */
   
   /**
    * Retreive the current value at the index coordinates specified in idxs.
    * 
    * @param idxs - n-dimensional index coordinates
    * 
    * @return value at index specified
    */
   public T get(int ... idxs) {
      // nuances: too many/few dimensions
      if (idxs.length != this.lbounds.length)
         throw new Condition(CONDITION.SUBSCRIPTRANGE,MessagesAndCodes.DIMCHANGE);
      // computeIdx runs before the size check, so an out-of-range subscript raises RANGE even
      // where nothing is stored. A stored null reads back as initial just like a missing entry, so
      // set(null, ...) makes a position read initial again.
      int valuesIdx = computeIdx(idxs);
      if ((valuesIdx < values.size()) && (values.get(valuesIdx) != null))
          return values.get(valuesIdx);
      return initial;
   }

  /**
   * Assign a value 'value' to the index coordinate 'idx'
   * 
   * @param value - value to assign
   * @param idxs - n-dimensional index of value
   * 
   * @return this array
   */
  public Array<T> set(T value, int ... idxs) {
      // nuances: too many/few dimensions
      if (idxs.length != this.lbounds.length)
         throw new Condition(CONDITION.SUBSCRIPTRANGE,MessagesAndCodes.DIMCHANGE);
      // For example, (2,-2,11) on bounds (1:3,-3:-1,10:12) gives offset 13.
      int valuesIdx = computeIdx(idxs);
      // Padding must come first, because ArrayList.set throws for an offset at or past size(); the
      // list is grown with nulls up to valuesIdx.
      nullFill(valuesIdx);
      values.set(valuesIdx, value);
      return this;
  }
  
  /** Storage size: the element count times the storage length of one element (the initial value's). */
  public int getSize() {
      // count is the product of the extents, e.g. 27 for (1:3,-3:-1,10:12), however many entries
      // are actually stored.
      int count = 1;
      for (int i = 0; i < hbounds.length; i++)
          count *= hbounds[i] - lbounds[i] + 1;
      return count * EPLITYPES.sizeof(initial);
  }

  public int getDimensions() {
      return hbounds.length;
  }

  /**
   * Dimensions are numbered from 1 here, so getHBound(2) reads hbounds[1]. A number of 0, or one
   * past the dimension count, raises DIMINVALID.
   */
  public int getHBound(int idx) {
      if ((idx < 1) || (idx > hbounds.length))
          throw new Condition(CONDITION.SUBSCRIPTRANGE,MessagesAndCodes.DIMINVALID, idx);
      return hbounds[idx-1]; // 1-based dimension
  }

  /**
   * Follows the same 1-based numbering and check as getHBound.
   */
  public int getLBound(int idx) {
      if ((idx < 1) || (idx > lbounds.length))
          throw new Condition(CONDITION.SUBSCRIPTRANGE,MessagesAndCodes.DIMINVALID, idx);
      return lbounds[idx-1]; // 1-based dimension
  }
  
  public T getInitial() {
      return initial;
  }
  
  /**
   * Builds a new array over the dimensions given as null in idxs, with their original bounds and
   * this array's initial value; the non-null entries stay fixed. If every entry is null the result
   * is a copy made by the copy constructor, and if none is null SLICENOTNULL is raised.
   */
  public Array<T> getSlice(Integer... idxs) {
      // nuances: too many/few dimensions
      if (idxs.length != this.lbounds.length)
         throw new Condition(CONDITION.SUBSCRIPTRANGE,MessagesAndCodes.DIMCHANGE);
      // count the number of idxs set to null - this is the resultant slice dims
      int dims = 0;
      // dims counts the varying dimensions and becomes the slice's dimension count.
      for (int i = 0; i < idxs.length; i++) {
          if (idxs[i] == null)
              dims += 1;
      }
      // if all are null, get an exact copy of this array
      if (dims == this.lbounds.length)
          return new Array<T>(this);
      if (dims == 0)
          throw new Condition(CONDITION.SUBSCRIPTRANGE,MessagesAndCodes.SLICENOTNULL);
      // now, we need to find the bounds of the result
      int[] newlbounds = new int[dims];
      int[] newhbounds = new int[dims];
      // indexes is a full source coordinate. Fixed subscripts stay as given, and the varying ones
      // are filled in on each loop step, so the 0 written for them is never used for a lookup.
      int[] indexes    = new int[idxs.length]; // for computeIdx()
      // dims is reset and reused as the next free slot in the new bound arrays, which keeps the
      // varying dimensions in their original order.
      dims = 0;
      for (int i = 0; i < idxs.length; i++) {
          if (idxs[i] == null) {
              newlbounds[dims] = lbounds[i];
              newhbounds[dims++] = hbounds[i];
              // for compute value indices exclude this (varying) index 
              indexes[i] = 0;
          } else {
              indexes[i] = idxs[i];
          }
      }
      // The slice keeps newlbounds and newhbounds as its own bound arrays.
      Array<T> slice = new Array<T>(newlbounds, newhbounds, initial);
      // Only offsets below len can be read; positions past them stay unset in the slice and read
      // initial there.
      int len = this.values.size();
      // All varying dimensions are walked together through the slice's own coordinates, and each
      // is copied into its place in the source coordinates before the source value is read.
      int[] sidx = newlbounds.clone();
      // Example on (1:3,-3:-1,10:12) with multipliers {1,3,9}: getSlice(null,-2,11) reads offsets
      // 12, 13 and 14 into slice positions 1, 2 and 3. A fixed subscript out of range raises RANGE
      // from computeIdx on the first step.
      do {
          // i walks the source dimensions and d walks the slice dimensions, so the d-th varying
          // dimension takes sidx[d].
          for (int i = 0, d = 0; i < idxs.length; i++) {
              if (idxs[i] == null)
                  indexes[i] = sidx[d++];
          }
          // compute the index of the source value
          int al = computeIdx(indexes);
          // skip positions past the stored values
          if (al < len)
              slice.set(this.values.get(al), sidx);
      }
      while (nextIndex(sidx, newlbounds, newhbounds));
      return slice;
  }
 
  /**
   * Intended to set a slice of this array; currently only checks the number of coordinates.
   * Any null values are the dimension(s) to traverse.
   * 
   * @param slice - array slice
   * @param idxs - n-dimensional coordinates with nulls for traversed dimensions
   */
  public void setSlice(Array<T> slice, Object ... idxs) {
      // nuances: too many/few dimensions
      if (idxs.length != this.lbounds.length)
         throw new Condition(CONDITION.SUBSCRIPTRANGE,MessagesAndCodes.DIMCHANGE);
  }

  
   /*
    * ------------------------------------------------------------------------------------------
    * 
    * assignment and conversion operations.
    * 
    * ------------------------------------------------------------------------------------------
    */
  
   public void assign(Array<T> other) {
      // if both are N-dimensions, both must match
      // if other is a scalar (dims==1 && hbounds-lbounds == 0) all gets the new value
      boolean scalar = (other.hbounds.length == 1) && ((other.hbounds[0] - other.lbounds[0]) == 0);
      // A source with one dimension and one element, such as bounds 5:5, counts as a scalar. In
      // that case the bound checks are skipped and every position of this array takes its value.
      int [] frindices = null, toindices = null;
      if (!scalar) {
          // check for mismatch dimensions
          if (this.hbounds.length != other.hbounds.length)
              throw new Condition(CONDITION.CONVERSION,MessagesAndCodes.MISMATCHEDARRAY);
          // check for mismatch of bounds in each dimension
          for (int i = 0; i < this.hbounds.length; i++)
              if ((this.hbounds[i] != other.hbounds[i]) || 
                  (this.lbounds[i] != other.lbounds[i]))
                  throw new Condition(CONDITION.CONVERSION,MessagesAndCodes.MISMATCHEDARRAY);
          // enumerate all values in both arrays
          frindices = new int[this.hbounds.length];
          toindices = new int[this.hbounds.length];
          // Both walks start at the lower bounds, and because the bounds match they stay on the
          // same coordinate at every step.
          for (int i = 0; i < this.lbounds.length; i++) {
              frindices[i] = other.lbounds[i];
              toindices[i] = this.lbounds[i];
          }
      }
      // The initial value (or the single element of a scalar source) is taken over first, so
      // entries equal to it need not be stored. Every position not written below then reads it.
      this.initial = scalar ? other.get(other.lbounds[0]) : other.initial;
      // Can just wipe out all entries -- not existing entries have initial value
      if (scalar) 
         values.clear();
      else {
          // Source positions that were never stored return other.initial, which by now is
          // this.initial by reference, so they are skipped unless an older entry sits at that
          // offset. The loop ends when the source walk wraps after the last position, and the &&
          // then skips the destination step.
          do {
              T v = other.get(frindices);
              // This is a reference comparison, not equals(). An element that is the same object
              // as the initial value is stored only where an older entry must be overwritten;
              // elsewhere get() already returns it.
              if (v != this.initial || computeIdx(toindices) < values.size())
                  this.set(v,toindices);
          }
          while (nextIndex(frindices,other.lbounds,other.hbounds) && nextIndex(toindices,this.lbounds,this.hbounds));
      }
   }
   
   /**
    * Storing scalar as initial and writing it into every existing entry makes every position read
    * scalar, whether stored or unset; the list length does not change.
    */
   public void assign(T scalar) {
      this.initial = scalar;
      for (int i=0; i < values.size(); i++)
         values.set(i, scalar);
   }
    
   /**
    * Converts entry by entry, in list order, into an array that shares these bound arrays; because
    * bounds and multipliers match, each entry keeps its offset. Nulls stay null, so unset
    * positions read the new initial 0L rather than a converted form of this array's initial.
    * Numeric classes go through their own longValue(), which drops fractions toward zero; for
    * example, 2.9f gives 2.
    */
   public Array<Long> longValue() {
      Array<Long> toValue = new Array<Long>(lbounds,hbounds,new Long(0L));
      for (T i : values) {
         if (i == null) {
            toValue.values.add(null);
            continue;
         }
         if (i instanceof Integer) {
            toValue.values.add(((Integer)i).longValue());
            continue;
         }
         if (i instanceof Short) {
            toValue.values.add(((Short)i).longValue());
            continue;
         }
         if (i instanceof Long) {
            toValue.values.add(((Long)i).longValue());
            continue;
         }
         if (i instanceof Byte) {
            toValue.values.add(((Byte)i).longValue());
            continue;
         }
         if (i instanceof Float) {
            toValue.values.add(((Float)i).longValue());
            continue;
         }
         if (i instanceof Double) {
            toValue.values.add(((Double)i).longValue());
            continue;
         }
         if (i instanceof FixedBin) {
            toValue.values.add(((FixedBin)i).longValue());
            continue;
         }
         if (i instanceof BigDecimal) {
            toValue.values.add(((BigDecimal)i).longValue());
            continue;
         }
         if (i instanceof BigInteger) {
            toValue.values.add(((BigInteger)i).longValue());
            continue;
         }
         // Any other class is converted through its toString(). Text such as "12" gives 12, while
         // "1.5" or "x" raises a CONVERSION Condition and ends the conversion.
         try {
            toValue.values.add(Long.parseLong(i.toString()));
         }
         catch (NumberFormatException nfe) {
             throw new Condition(CONDITION.CONVERSION,MessagesAndCodes.CANTCONVERTTOTYPE,null,new Object[] {"array of FIXED BIN(63)"});
         }
      }
      return toValue;
   }
   
   /**
    * Uses the same walk as longValue, with an initial of 0. Narrowing keeps the low 32 bits, so
    * the Long 4294967297 becomes 1, and Float or Double values are cut toward zero.
    */
   public Array<Integer> intValue() {
      Array<Integer> toValue = new Array<Integer>(lbounds,hbounds,new Integer(0));
      for (T i : values) {
         if (i == null) {
            toValue.values.add(null);
            continue;
         }
         if (i instanceof Integer) {
            toValue.values.add(((Integer)i).intValue());
            continue;
         }
         if (i instanceof Short) {
            toValue.values.add(((Short)i).intValue());
            continue;
         }
         if (i instanceof Long) {
            toValue.values.add(((Long)i).intValue());
            continue;
         }
         if (i instanceof Byte) {
            toValue.values.add(((Byte)i).intValue());
            continue;
         }
         if (i instanceof Float) {
            toValue.values.add(((Float)i).intValue());
            continue;
         }
         if (i instanceof Double) {
            toValue.values.add(((Double)i).intValue());
            continue;
         }
         if (i instanceof FixedBin) {
            toValue.values.add(((FixedBin)i).intValue());
            continue;
         }
         if (i instanceof BigDecimal) {
            toValue.values.add(((BigDecimal)i).intValue());
            continue;
         }
         if (i instanceof BigInteger) {
            toValue.values.add(((BigInteger)i).intValue());
            continue;
         }
         // Integer.parseInt accepts only whole numbers in int range, so "3000000000" raises the
         // CONVERSION Condition.
         try {
            toValue.values.add(Integer.parseInt(i.toString()));
            continue;
         }
         catch(NumberFormatException nfe) {
             throw new Condition(CONDITION.CONVERSION,MessagesAndCodes.CANTCONVERTTOTYPE,null,new Object[] {"array of FIXED BIN(31)"});
         }
      }
      return toValue;
   }
      

   /**
    * Uses the same walk, with a short 0 as initial. An Integer 70000 keeps its low 16 bits and
    * becomes 4464.
    */
   public Array<Short> shortValue() {
      Array<Short> toValue = new Array<Short>(lbounds,hbounds,new Short((short) 0));
      for (T i : values) {
         if (i == null) {
            toValue.values.add(null);
            continue;
         }
         if (i instanceof Integer) {
            toValue.values.add(((Integer)i).shortValue());
            continue;
         }
         if (i instanceof Short) {
            toValue.values.add(((Short)i).shortValue());
            continue;
         }
         if (i instanceof Long) {
            toValue.values.add(((Long)i).shortValue());
            continue;
         }
         if (i instanceof Byte) {
            toValue.values.add(((Byte)i).shortValue());
            continue;
         }
         if (i instanceof Float) {
            toValue.values.add(((Float)i).shortValue());
            continue;
         }
         if (i instanceof Double) {
            toValue.values.add(((Double)i).shortValue());
            continue;
         }
         if (i instanceof FixedBin) {
            toValue.values.add(((FixedBin)i).shortValue());
            continue;
         }
         if (i instanceof BigDecimal) {
            toValue.values.add(((BigDecimal)i).shortValue());
            continue;
         }
         if (i instanceof BigInteger) {
            toValue.values.add(((BigInteger)i).shortValue());
            continue;
         }
         try {
            toValue.values.add(Short.parseShort(i.toString()));
            continue;
         }
         catch(NumberFormatException nfe) {
             throw new Condition(CONDITION.CONVERSION,MessagesAndCodes.CANTCONVERTTOTYPE,null,new Object[] {"array of FIXED BIN(15)"});
         }
      }
      return toValue;
   }

   /**
    * Byte results keep the low 8 bits, so the Integer 200 becomes -56, while the text "200" fails
    * Byte.parseByte and raises the CONVERSION Condition.
    */
   public Array<Byte> byteValue() {
      Array<Byte> toValue = new Array<Byte>(lbounds,hbounds,new Byte((byte) 0));
      for (T i : values) {
         if (i == null) {
            toValue.values.add(null);
            continue;
         }
         if (i instanceof Integer) {
            toValue.values.add(((Integer)i).byteValue());
            continue;
         }
         if (i instanceof Short) {
            toValue.values.add(((Short)i).byteValue());
            continue;
         }
         if (i instanceof Long) {
            toValue.values.add(((Long)i).byteValue());
            continue;
         }
         if (i instanceof Byte) {
            toValue.values.add(((Byte)i).byteValue());
            continue;
         }
         if (i instanceof Float) {
            toValue.values.add(((Float)i).byteValue());
            continue;
         }
         if (i instanceof Double) {
            toValue.values.add(((Double)i).byteValue());
            continue;
         }
         if (i instanceof FixedBin) {
            toValue.values.add(((FixedBin)i).byteValue());
            continue;
         }
         if (i instanceof BigDecimal) {
            toValue.values.add(((BigDecimal)i).byteValue());
            continue;
         }
         if (i instanceof BigInteger) {
            toValue.values.add(((BigInteger)i).byteValue());
            continue;
         }
         try {
            toValue.values.add(Byte.parseByte(i.toString()));
            continue;
         }
         catch(NumberFormatException nfe) {
             throw new Condition(CONDITION.CONVERSION,MessagesAndCodes.CANTCONVERTTOTYPE,null,new Object[] {"array of FIXED BIN(7)"});
         }
      }
      return toValue;
   }
   
   /**
    * Uses the same walk, with 0.0f as initial. Long and Double values round to the nearest float,
    * so 16777217L becomes 16777216.0f.
    */
   public Array<Float> floatValue() {
      Array<Float> toValue = new Array<Float>(lbounds,hbounds,new Float((float) 0));
      for (T i : values) {
         if (i == null) {
            toValue.values.add(null);
            continue;
         }
         if (i instanceof Integer) {
            toValue.values.add(((Integer)i).floatValue());
            continue;
         }
         if (i instanceof Short) {
            toValue.values.add(((Short)i).floatValue());
            continue;
         }
         if (i instanceof Long) {
            toValue.values.add(((Long)i).floatValue());
            continue;
         }
         if (i instanceof Byte) {
            toValue.values.add(((Byte)i).floatValue());
            continue;
         }
         if (i instanceof Float) {
            toValue.values.add(((Float)i).floatValue());
            continue;
         }
         if (i instanceof Double) {
            toValue.values.add(((Double)i).floatValue());
            continue;
         }
         if (i instanceof FixedBin) {
            toValue.values.add(((FixedBin)i).floatValue());
            continue;
         }
         if (i instanceof BigDecimal) {
            toValue.values.add(((BigDecimal)i).floatValue());
            continue;
         }
         if (i instanceof BigInteger) {
            toValue.values.add(((BigInteger)i).floatValue());
            continue;
         }
         try {
            toValue.values.add(Float.parseFloat(i.toString()));
            continue;
         }
         catch(NumberFormatException nfe) {
             throw new Condition(CONDITION.CONVERSION,MessagesAndCodes.CANTCONVERTTOTYPE,null,new Object[] {"array of FLOAT DEC"});
         }
      }
      return toValue;
   }
   
   /**
    * Uses the same walk, with 0.0 as initial. Long values above 2^53 can round, so
    * 9007199254740993L becomes 9007199254740992.0.
    */
   public Array<Double> doubleValue() {
      Array<Double> toValue = new Array<Double>(lbounds,hbounds,new Double((double) 0));
      for (T i : values) {
         if (i == null) {
            toValue.values.add(null);
            continue;
         }
         if (i instanceof Integer) {
            toValue.values.add(((Integer)i).doubleValue());
            continue;
         }
         if (i instanceof Short) {
            toValue.values.add(((Short)i).doubleValue());
            continue;
         }
         if (i instanceof Long) {
            toValue.values.add(((Long)i).doubleValue());
            continue;
         }
         if (i instanceof Byte) {
            toValue.values.add(((Byte)i).doubleValue());
            continue;
         }
         if (i instanceof Float) {
            toValue.values.add(((Float)i).doubleValue());
            continue;
         }
         if (i instanceof Double) {
            toValue.values.add(((Double)i).doubleValue());
            continue;
         }
         if (i instanceof FixedBin) {
            toValue.values.add(((FixedBin)i).doubleValue());
            continue;
         }
         if (i instanceof BigDecimal) {
            toValue.values.add(((BigDecimal)i).doubleValue());
            continue;
         }
         if (i instanceof BigInteger) {
            toValue.values.add(((BigInteger)i).doubleValue());
            continue;
         }
         try {
            toValue.values.add(Double.parseDouble(i.toString()));
            continue;
         }
         catch(NumberFormatException nfe) {
             throw new Condition(CONDITION.CONVERSION,MessagesAndCodes.CANTCONVERTTOTYPE,null,new Object[] {"array of FLOAT DEC"});
         }
      }
      return toValue;
   }

   /**
    * digits and scale apply to every converted entry, but an entry that is already a FixedBin is
    * passed through as the same object, keeping its own digits and scale. Whole-number classes and
    * BigInteger go through the long constructor, while Float, Double and BigDecimal go through
    * valueOf with a double.
    */
   public Array<FixedBin> fixedBinValue(int digits, int scale) {
      Array<FixedBin> toValue = new Array<FixedBin>(lbounds,hbounds,FixedBin.ZERO);
      for (T i : values) {
         if (i == null) {
            toValue.values.add(null);
            continue;
         }
         if (i instanceof Integer) {
            toValue.values.add(new FixedBin(((Integer)i).longValue(),digits,scale));
            continue;
         }
         if (i instanceof Short) {
            toValue.values.add(new FixedBin(((Short)i).longValue(),digits,scale));
            continue;
         }
         if (i instanceof Long) {
            toValue.values.add(new FixedBin(((Long)i).longValue(),digits,scale));
            continue;
         }
         if (i instanceof Byte) {
            toValue.values.add(new FixedBin(((Byte)i).longValue(),digits,scale));
            continue;
         }
         if (i instanceof Float) {
            toValue.values.add(FixedBin.valueOf(((Float)i).floatValue(),digits,scale));
            continue;
         }
         if (i instanceof Double) {
            toValue.values.add(FixedBin.valueOf(((Double)i).doubleValue(),digits,scale));
            continue;
         }
         if (i instanceof FixedBin) {
            toValue.values.add(((FixedBin)i));
            continue;
         }
         if (i instanceof BigDecimal) {
            toValue.values.add(FixedBin.valueOf(((BigDecimal)i).doubleValue(),digits,scale));
            continue;
         }
         if (i instanceof BigInteger) {
            toValue.values.add(new FixedBin(((BigInteger)i).longValue(),digits,scale));
            continue;
         }
         // Other classes go through FixedBin.valueOf on their text, and a NumberFormatException
         // from it becomes a CONVERSION Condition.
         try {
            toValue.values.add(FixedBin.valueOf(i.toString(),digits,scale));
            continue;
         }
         catch(NumberFormatException nfe) {
            throw new Condition(CONDITION.CONVERSION,MessagesAndCodes.CANTCONVERTTOTYPE,null,new Object[] {"array of FIXED BIN(>63)"});
         }
      }
      return toValue;
   }
   
   /**
    * Float and Double go through new BigDecimal(double), which keeps the exact binary value, so
    * 0.1f becomes 0.100000001490116119384765625. BigInteger goes through longValue, keeping only
    * its low 64 bits.
    */
   public Array<BigDecimal> bigDecimalValue() {
      Array<BigDecimal> toValue = new Array<BigDecimal>(lbounds,hbounds,new BigDecimal(0));
      for (T i : values) {
         if (i == null) {
            toValue.values.add(null);
            continue;
         }
         if (i instanceof Integer) {
            toValue.values.add(new BigDecimal(((Integer)i).longValue()));
            continue;
         }
         if (i instanceof Short) {
            toValue.values.add(new BigDecimal(((Short)i).longValue()));
            continue;
         }
         if (i instanceof Long) {
            toValue.values.add(new BigDecimal(((Long)i).longValue()));
            continue;
         }
         if (i instanceof Byte) {
            toValue.values.add(new BigDecimal(((Byte)i).longValue()));
            continue;
         }
         if (i instanceof Float) {
            toValue.values.add(new BigDecimal(((Float)i).floatValue()));
            continue;
         }
         if (i instanceof Double) {
            toValue.values.add(new BigDecimal(((Double)i).doubleValue()));
            continue;
         }
         if (i instanceof FixedBin) {
            toValue.values.add(new BigDecimal(((FixedBin)i).doubleValue()));
            continue;
         }
         // An existing BigDecimal is added as the same object.
         if (i instanceof BigDecimal) {
            toValue.values.add((BigDecimal)i);
            continue;
         }
         if (i instanceof BigInteger) {
            toValue.values.add(new BigDecimal(((BigInteger)i).longValue()));
            continue;
         }
         // Text is parsed as a double first, so "0.1" becomes the exact binary value of the double
         // 0.1 rather than the decimal 0.1.
         try {
            toValue.values.add(new BigDecimal(Double.parseDouble(i.toString())));
            continue;
         }
         catch(NumberFormatException nfe) {
             throw new Condition(CONDITION.CONVERSION,MessagesAndCodes.CANTCONVERTTOTYPE,null,new Object[] {"array of FIXED DEC(>19)"});
         }
      }
      return toValue;
   }

   /**
    * Float, Double and BigDecimal go through longValue, so fractions are cut toward zero (2.7
    * gives 2); an existing BigInteger is kept as the same object.
    */
   public Array<BigInteger> bigIntegerValue() {
      Array<BigInteger> toValue = new Array<BigInteger>(lbounds,hbounds,BigInteger.valueOf(0));
      for (T i : values) {
         if (i == null) {
            toValue.values.add(null);
            continue;
         }
         if (i instanceof Integer) {
            toValue.values.add(BigInteger.valueOf(((Integer)i).longValue()));
            continue;
         }
         if (i instanceof Short) {
            toValue.values.add(BigInteger.valueOf(((Short)i).longValue()));
            continue;
         }
         if (i instanceof Long) {
            toValue.values.add(BigInteger.valueOf(((Long)i).longValue()));
            continue;
         }
         if (i instanceof Byte) {
            toValue.values.add(BigInteger.valueOf(((Byte)i).longValue()));
            continue;
         }
         if (i instanceof Float) {
            toValue.values.add(BigInteger.valueOf(((Float)i).longValue()));
            continue;
         }
         if (i instanceof Double) {
            toValue.values.add(BigInteger.valueOf(((Double)i).longValue()));
            continue;
         }
         if (i instanceof FixedBin) {
            toValue.values.add(BigInteger.valueOf(((FixedBin)i).longValue()));
            continue;
         }
         if (i instanceof BigDecimal) {
            toValue.values.add(BigInteger.valueOf(((BigDecimal)i).longValue()));
            continue;
         }
         if (i instanceof BigInteger) {
            toValue.values.add((BigInteger)i);
            continue;
         }
         try {
            toValue.values.add(BigInteger.valueOf(Long.parseLong(i.toString())));
            continue;
         }
         catch(NumberFormatException nfe) {
             throw new Condition(CONDITION.CONVERSION,MessagesAndCodes.CANTCONVERTTOTYPE,null,new Object[] {"array of FIXED BIN(63)"});
         }
      }
      return toValue;
   }

   /**
    * Each non-null entry becomes its toString(). Unset positions read "" rather than the text of
    * this array's initial.
    */
   public Array<String> stringValue() {
      Array<String> toValue = new Array<String>(lbounds,hbounds,"");
      for (T i : values) {
         if (i == null) {
            toValue.values.add(null);
            continue;
         }
         toValue.values.add(i.toString());
         continue;
      }
      return toValue;
   }

   /**
    * Returns a new array with this array's bounds and initial and leaves both operands unchanged.
    * A one-element, one-dimensional op is added to every position. Otherwise op must match the
    * dimension count and every bound, or a CONVERSION Condition with MISMATCHEDARRAY is raised.
    */
   public Array<T> add(Array<T> op) {
      // if both are N-dimensions, both must match
      // if other is a scalar (dims==1 && hbounds-lbounds == 0) all gets the new value
      boolean scalar = (op.hbounds.length == 1) && ((op.hbounds[0] - op.lbounds[0]) == 0);
      int [] frindices = null, toindices = null;
      if (!scalar) {
          // check for mismatch dimensions
          if (this.hbounds.length != op.hbounds.length)
              throw new Condition(CONDITION.CONVERSION,MessagesAndCodes.MISMATCHEDARRAY);
          // check for mismatch of bounds in each dimension
          for (int i = 0; i < this.hbounds.length; i++)
              if ((this.hbounds[i] != op.hbounds[i]) || 
                  (this.lbounds[i] != op.lbounds[i]))
                  throw new Condition(CONDITION.CONVERSION,MessagesAndCodes.MISMATCHEDARRAY);
      }
      // enumerate all values in both arrays
      if (!scalar)
          frindices = new int[this.hbounds.length];
      // toindices is a new array, so nextIndex can advance it without touching this.lbounds;
      // frindices stays null for a scalar op.
      toindices = new int[this.hbounds.length];
      for (int i = 0; i < this.lbounds.length; i++) {
          if (!scalar)
              frindices[i] = op.lbounds[i];
          toindices[i] = this.lbounds[i];
      }
      // The scalar's value is read once, before the loop.
      T v = null;
      if (scalar)
          v = op.get(op.lbounds[0]);
      Array<T> ret = new Array<T>(lbounds, hbounds, initial);
      // Each step writes ret at toindices, so every offset is stored by the end. With a scalar op
      // the || in the loop test short-circuits, frindices (still null) is never advanced, and the
      // loop ends when toindices wraps.
      do {
          if (!scalar)
              v = op.get(frindices);
          // The class of v picks the arithmetic, and this array's element at the same position is
          // cast to that class, so both must share it or a ClassCastException follows. Short and
          // Byte sums wrap: Byte 100 + 100 gives -56. BigInteger operands are added as longs, so
          // bits beyond 64 are lost. A null v matches no branch and raises the CONVERSION
          // Condition.
          if (v instanceof Long)
              ret.set((T) new Long(((Long)this.get(toindices)).longValue() + ((Long)v).longValue()),toindices);
          else if (v instanceof Integer)
              ret.set((T) new Integer(((Integer)this.get(toindices)).intValue() + ((Integer)v).intValue()),toindices);
          else if (v instanceof Short)
              ret.set((T) new Short((short)(((Short)this.get(toindices)).shortValue() + ((Short)v).shortValue())),toindices);
          else if (v instanceof Byte)
              ret.set((T) new Byte((byte)(((Byte)this.get(toindices)).byteValue() + ((Byte)v).byteValue())),toindices);
          else if (v instanceof Float)
              ret.set((T) new Float(((Float)this.get(toindices)).floatValue() + ((Float)v).floatValue()),toindices);
          else if (v instanceof Double)
              ret.set((T) new Double(((Double)this.get(toindices)).doubleValue() + ((Double)v).doubleValue()),toindices);
          else if (v instanceof FixedBin)
              ret.set((T) FixedBin.valueOf(((FixedBin)this.get(toindices)).doubleValue() + ((FixedBin)v).doubleValue()),toindices);
          else if (v instanceof BigDecimal)
              ret.set((T) ((BigDecimal)this.get(toindices)).add((BigDecimal)v),toindices);
          else if (v instanceof BigInteger)
              ret.set((T) BigInteger.valueOf(((BigInteger)this.get(toindices)).longValue() + ((BigInteger)v).longValue()),toindices);
          else
            throw new Condition(CONDITION.CONVERSION,MessagesAndCodes.CANTCONVERTTOTYPE,null,new Object[] {"during add()"});
      }
      while ((scalar || nextIndex(frindices,op.lbounds,op.hbounds)) && nextIndex(toindices,this.lbounds,this.hbounds));
      return ret;
   }

   /**
    * Follows the same rules and walk as add, subtracting op's element from this array's element;
    * Short -32768 - 1 wraps to 32767.
    */
   public Array<T> subtract(Array<T> op) {
      // if both are N-dimensions, both must match
      // if other is a scalar (dims==1 && hbounds-lbounds == 0) all gets the new value
      boolean scalar = (op.hbounds.length == 1) && ((op.hbounds[0] - op.lbounds[0]) == 0);
      // toindices starts as a clone of this.lbounds, which is what a scalar op uses; the
      // non-scalar branch replaces it with a fresh array holding the same values.
      int [] frindices = null, toindices = this.lbounds.clone();
      if (!scalar) {
          // check for mismatch dimensions
          if (this.hbounds.length != op.hbounds.length)
              throw new Condition(CONDITION.CONVERSION,MessagesAndCodes.MISMATCHEDARRAY);
          // check for mismatch of bounds in each dimension
          for (int i = 0; i < this.hbounds.length; i++)
              if ((this.hbounds[i] != op.hbounds[i]) || 
                  (this.lbounds[i] != op.lbounds[i]))
                  throw new Condition(CONDITION.CONVERSION,MessagesAndCodes.MISMATCHEDARRAY);
          // enumerate all values in both arrays
          frindices = new int[this.hbounds.length];
          toindices = new int[this.hbounds.length];
          for (int i = 0; i < this.lbounds.length; i++) {
              frindices[i] = op.lbounds[i];
              toindices[i] = this.lbounds[i];
          }
      }
      T v = null;
      if (scalar)
          v = op.get(op.lbounds[0]);
      Array<T> ret = new Array<T>(lbounds, hbounds, initial);
      do {
          if (!scalar)
              v = op.get(frindices);
          if (v instanceof Long)
              ret.set((T) new Long(((Long)this.get(toindices)).longValue() - ((Long)v).longValue()),toindices);
          else if (v instanceof Integer)
              ret.set((T) new Integer(((Integer)this.get(toindices)).intValue() - ((Integer)v).intValue()),toindices);
          else if (v instanceof Short)
              ret.set((T) new Short((short)(((Short)this.get(toindices)).shortValue() - ((Short)v).shortValue())),toindices);
          else if (v instanceof Byte)
              ret.set((T) new Byte((byte)(((Byte)this.get(toindices)).byteValue() - ((Byte)v).byteValue())),toindices);
          else if (v instanceof Float)
              ret.set((T) new Float(((Float)this.get(toindices)).floatValue() - ((Float)v).floatValue()),toindices);
          else if (v instanceof Double)
              ret.set((T) new Double(((Double)this.get(toindices)).doubleValue() - ((Double)v).doubleValue()),toindices);
          else if (v instanceof FixedBin)
              ret.set((T) FixedBin.valueOf(((FixedBin)this.get(toindices)).doubleValue() - ((FixedBin)v).doubleValue()),toindices);
          else if (v instanceof BigDecimal)
              ret.set((T) ((BigDecimal)this.get(toindices)).subtract((BigDecimal)v),toindices);
          else if (v instanceof BigInteger)
              ret.set((T) BigInteger.valueOf(((BigInteger)this.get(toindices)).longValue() - ((BigInteger)v).longValue()),toindices);
          else
            throw new Condition(CONDITION.CONVERSION,MessagesAndCodes.CANTCONVERTTOTYPE,null,new Object[] {"during subtract()"});
      }
      while ((scalar || nextIndex(frindices,op.lbounds,op.hbounds)) && nextIndex(toindices,this.lbounds,this.hbounds));
      return ret;
   }

   public Array<T> multiply(Array<T> op) {
      // if both are N-dimensions, both must match
      // if other is a scalar (dims==1 && hbounds-lbounds == 0) all gets the new value
      boolean scalar = (op.hbounds.length == 1) && ((op.hbounds[0] - op.lbounds[0]) == 0);
      // Supports only a one-element, one-dimensional op; any other op raises NOTIMPL before
      // anything is computed. So frindices stays null, and the || in the loop test always
      // short-circuits.
      int [] frindices = null, toindices = this.lbounds.clone();
      if (!scalar) {
          throw new Condition(CONDITION.CONVERSION,MessagesAndCodes.NOTIMPL);
      }
      T v = null;
      if (scalar)
          v = op.get(op.lbounds[0]);
      Array<T> ret = new Array<T>(lbounds, hbounds, initial);
      do {
          if (!scalar)
              v = op.get(frindices);
          // Integer, Long, Short and Byte products wrap on overflow; Short 300 * 300 gives 24464.
          if (v instanceof Long)
              ret.set((T) new Long(((Long)this.get(toindices)).longValue() * ((Long)v).longValue()),toindices);
          else if (v instanceof Integer)
              ret.set((T) new Integer(((Integer)this.get(toindices)).intValue() * ((Integer)v).intValue()),toindices);
          else if (v instanceof Short)
              ret.set((T) new Short((short)(((Short)this.get(toindices)).shortValue() * ((Short)v).shortValue())),toindices);
          else if (v instanceof Byte)
              ret.set((T) new Byte((byte)(((Byte)this.get(toindices)).byteValue() * ((Byte)v).byteValue())),toindices);
          else if (v instanceof Float)
              ret.set((T) new Float(((Float)this.get(toindices)).floatValue() * ((Float)v).floatValue()),toindices);
          else if (v instanceof Double)
              ret.set((T) new Double(((Double)this.get(toindices)).doubleValue() * ((Double)v).doubleValue()),toindices);
          else if (v instanceof FixedBin)
              ret.set((T) FixedBin.valueOf(((FixedBin)this.get(toindices)).doubleValue() * ((FixedBin)v).doubleValue()),toindices);
          else if (v instanceof BigDecimal)
              ret.set((T) ((BigDecimal)this.get(toindices)).multiply((BigDecimal)v),toindices);
          else if (v instanceof BigInteger)
              ret.set((T) BigInteger.valueOf(((BigInteger)this.get(toindices)).longValue() * ((BigInteger)v).longValue()),toindices);
          else
            throw new Condition(CONDITION.CONVERSION,MessagesAndCodes.CANTCONVERTTOTYPE,null,new Object[] {"during multiply()"});
      }
      while ((scalar || nextIndex(frindices,op.lbounds,op.hbounds)) && nextIndex(toindices,this.lbounds,this.hbounds));
      return ret;
   }
   
   /**
    * Follows the same scalar-only rule as multiply. Whole-number classes divide with truncation
    * toward zero (Integer -7 / 2 gives -3), and a zero divisor there throws ArithmeticException.
    * Float and Double give infinity or NaN instead.
    */
   public Array<T> divide(Array<T> op) {
      // if both are N-dimensions, both must match
      // if other is a scalar (dims==1 && hbounds-lbounds == 0) all gets the new value
      boolean scalar = (op.hbounds.length == 1) && ((op.hbounds[0] - op.lbounds[0]) == 0);
      int [] frindices = null, toindices = this.lbounds.clone();
      if (!scalar) {
          throw new Condition(CONDITION.CONVERSION,MessagesAndCodes.NOTIMPL);
      }
      T v = null;
      if (scalar)
          v = op.get(op.lbounds[0]);
      Array<T> ret = new Array<T>(lbounds, hbounds, initial);
      do {
          if (!scalar)
              v = op.get(frindices);
          // BigDecimal is divided through doubles and rebuilt with BigDecimal.valueOf, so the
          // quotient has at most double precision; 1 / 3 gives 0.3333333333333333.
          if (v instanceof Long)
              ret.set((T) new Long(((Long)this.get(toindices)).longValue() / ((Long)v).longValue()),toindices);
          else if (v instanceof Integer)
              ret.set((T) new Integer(((Integer)this.get(toindices)).intValue() / ((Integer)v).intValue()),toindices);
          else if (v instanceof Short)
              ret.set((T) new Short((short)(((Short)this.get(toindices)).shortValue() / ((Short)v).shortValue())),toindices);
          else if (v instanceof Byte)
              ret.set((T) new Byte((byte)(((Byte)this.get(toindices)).byteValue() / ((Byte)v).byteValue())),toindices);
          else if (v instanceof Float)
              ret.set((T) new Float(((Float)this.get(toindices)).floatValue() / ((Float)v).floatValue()),toindices);
          else if (v instanceof Double)
              ret.set((T) new Double(((Double)this.get(toindices)).doubleValue() / ((Double)v).doubleValue()),toindices);
          else if (v instanceof FixedBin)
              ret.set((T) FixedBin.valueOf(((FixedBin)this.get(toindices)).doubleValue() / ((FixedBin)v).doubleValue()),toindices);
          else if (v instanceof BigDecimal)
              ret.set((T) BigDecimal.valueOf(((BigDecimal)this.get(toindices)).doubleValue() / ((BigDecimal)v).doubleValue()),toindices);
          else if (v instanceof BigInteger)
              ret.set((T) BigInteger.valueOf(((BigInteger)this.get(toindices)).longValue() / ((BigInteger)v).longValue()),toindices);
          else
            throw new Condition(CONDITION.CONVERSION,MessagesAndCodes.CANTCONVERTTOTYPE,null,new Object[] {"during multiply()"});
      }
      while ((scalar || nextIndex(frindices,op.lbounds,op.hbounds)) && nextIndex(toindices,this.lbounds,this.hbounds));
      return ret;
   }
   
   /**
    * Returns true only while nothing is stored. A fresh array of any size is empty even though
    * each of its positions reads initial, and assign(T) on an empty array leaves it empty.
    */
   public boolean isEmpty() {
      return values.isEmpty();
   }
      
   /**
    * Dropping all entries makes every position read initial again; the bounds do not change.
    */
   public void clear() {
      values.clear();
   }

   /**
    * Iterates the stored entries in offset order, nulls included, which can be fewer than the
    * element count; positions past the list are not visited.
    */
   public Iterator<T> iterator() {
      return values.iterator();
   }
   
   // pretty-print int []
   private static String intArrayToString(int [] arr) {
      // Joins with commas and no spaces, so {1,-2,11} gives "1,-2,11".
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < arr.length; i++) {
         if (i > 0)
            sb.append(",");
         sb.append(arr[i]);
      }
      return sb.toString();
   }
   
   // advance indices to the next position in range.  false once every index has wrapped around
   // assumes both lbounds and real bounds match idx[]
   private static boolean nextIndex(int [] indices, int [] lbounds, int [] hbounds) {
      // increment the least significant index place.  if at max of that el, move on to next
      for (int updidx=indices.length-1;updidx>=0;updidx--) {
         // The last dimension moves fastest, the reverse of the storage order computeIdx uses. For
         // bounds (1:2,1:2) the walk is (1,1), (1,2), (2,1), (2,2). The next call resets every
         // place to its lower bound and returns false, leaving indices back at the start. indices
         // must start within the bounds.
         if (indices[updidx] < hbounds[updidx]) {
            indices[updidx]++;
            return true;
         }
         // A place at its upper bound wraps to its lower bound, and the carry moves one place to
         // the left.
         indices[updidx] = lbounds[updidx];
      }
      return false;
   }

    /**
     * Prints every position, stored or not, through get in nextIndex order, each followed by a
     * space. With a name, each value is prefixed like A(1,2)= ; type 1 wraps the value in quotes,
     * and type 2 also adds B after the closing quote. Without a name, only the values appear.
     */
    public static String toString(Array<?> inArray, String name, int type) {
        StringBuilder ret = new StringBuilder();
        int dims = inArray.getDimensions();
        int[] lbounds = new int[dims];
        int[] indices = new int[dims];
        int[] hbounds = new int[dims];
        // Bounds are read through the 1-based getLBound and getHBound, hence the i-1 shift into
        // the local arrays; indices starts at the lower bounds.
        for (int i = 1; i <= dims; i++) {
            int lBound = inArray.getLBound(i);
            indices[i-1] = lBound;
            lbounds[i-1] = lBound;
            hbounds[i-1] = inArray.getHBound(i);
        }
        do {
            if (name != null) {
                ret.append(name);
                ret.append("(");
                ret.append(intArrayToString(indices));
                ret.append(")= ");
                if (type != 0)
                    ret.append("'");
            }
            ret.append(inArray.get(indices));
            if (name != null) {
                if (type == 1)
                    ret.append("'");
                else if (type == 2)
                    ret.append("'B");
            }
            ret.append(" ");
        } while (nextIndex(indices,lbounds,hbounds));
        return ret.toString();
    }
   
    public byte[] toBytes() {
        return new byte[1];
    }

    public byte[] toByteArray() {
       return toBytes();
    }

    /**
     * Shows each dimension's bounds as lower:upper, then the raw stored list with its nulls, e.g.
     * Array<T>[1:3]=[5, null, 7]. It shows neither unstored positions nor the initial value that
     * get would return for them.
     */
    public String toString() {
        StringBuilder str = new StringBuilder("Array<T>[");
        boolean comma = false;
        for (int i = 0; i < lbounds.length; i++) {
            if (comma)
                str.append(",");
            str.append(lbounds[i]);
            str.append(":");
            str.append(hbounds[i]);
            comma = true;
        }
        str.append("]=");
        str.append(values.toString());
        return str.toString();
    }
    
    /**
     * Sums (subscript - lower bound) * multiplier over the dimensions, so the first dimension
     * varies fastest in storage. With multipliers {1,3,9}, the coordinate (2,-2,11) on
     * (1:3,-3:-1,10:12) gives 1 + 3 + 9 = 13. A subscript outside its bounds raises RANGE with the
     * 1-based dimension, the subscript and both bounds; callers check the number of subscripts
     * beforehand.
     */
    private int computeIdx(int ... idxs) {
       int ret = 0;
       for (int i=0;i < idxs.length; i++) {
          int idx = idxs[i];
          if ((idx < lbounds[i]) || (idx > hbounds[i])) {
             throw new Condition(CONDITION.SUBSCRIPTRANGE,MessagesAndCodes.RANGE,null,i+1,idx,lbounds[i],hbounds[i]);
          }
          ret += (idx - lbounds[i]) * multipliers[i];
       }
       return ret;
   }
   
   /**
    * Appends nulls until the list holds upToIdx + 1 entries; for example, size 2 with upToIdx 5
    * adds four. Nothing happens when the list is already long enough, and the nulls read as
    * initial.
    */
   private void nullFill(int upToIdx) {
       for (int i = values.size(); i <= upToIdx; i++)
           values.add(null);
   }
   
   /**
     * Unit test if run as a program...
     * @param args
     */
    public static void main(String [] args) {
       // A self-check that prints a PASS or FAIL line for each check rather than stopping at the
       // first failure.
       System.out.println("Array<T> unit test program");
       // Bounds 1:3 and 1:4 give multipliers {1,3}, so filling all twelve positions leaves no
       // nulls in the printed list.
       Array<Integer> arr2 = new Array<Integer>(new int [] {3,4},new Integer(0));
       System.out.println("PASS - dcl arr fixed bin(31) dimension(1:3,1:4) initial(0)");
       for (Integer m=1;m<=3;m++)
          for (Integer n=1;n<=4;n++)
             arr2.set(new Integer(m+n),m,n);
       System.out.println("PASSes if no nulls: "+arr2.toString());
       // Bounds (1:3,-3:-1,10:12) give multipliers {1,3,9} and 27 elements, none stored yet, so
       // every get returns 88.
       Array<Integer> arr = new Array<Integer>(new int [] {1,-3,10}, new int [] {3,-1,12},new Integer(88));
       System.out.println("PASS - dcl arr fixed bin(31) dimension(1:3,-1:-3,10:12) initial(22)");
       if (arr.get(2,-2,11) == 88)
           System.out.println("PASS - initial value ARR(2,-2,11)="+arr.get(2,-2,11)); 
       else
           System.out.println("FAIL - incorrect init value ARR(2,-2,11)="+arr.get(2,-2,11)); 
       arr.set(44,2,-2,11);
       if (arr.get(2,-2,11) == 44)
           System.out.println("PASS - assign value ARR(2,-2,11)="+arr.get(2,-2,11)); 
       else
           System.out.println("FAIL - incorrect assign value ARR(2,-2,11)="+arr.get(2,-2,11)); 
       // fill array
       int val = 1;
       // i, the first dimension, is innermost, which matches the storage order: the value at
       // (i,j,k) equals its offset + 1, so (2,-2,11) becomes 14.
       for (int k = 10;k <= 12; k++)
           for (int j = -3; j <= -1; j++)
               for (int i = 1; i <= 3; i++)
                   arr.set(val++,i,j,k);
       // verify array fill
       val = 1;
       // ok stays true only if every one of the 27 reads matches its fill value.
       boolean ok = true;
       for (int k = 10;k <= 12; k++)
           for (int j = -3; j <= -1; j++)
               for (int i = 1; i <= 3; i++) {
                  if (arr.get(i,j,k) != val) {
                      System.out.println("FAIL - expecting ARR("+i+","+j+","+k+")="+val+", but is "+arr.get(i,j,k));
                      ok = false;
                  }
                  val++;
               }
       if (ok)
           System.out.println("PASS - fill 27-element array checked for correct values");
       // print out in FORTRAN-like format
       for (int k = 10;k <= 12; k++) {
           for (int j = -3; j <= -1; j++) {
               System.out.print(" get(*, "+j+", "+k+")=[");
               for (int i = 1; i <= 3; i++)
                   if (arr.get(i,j,k) != val)
                      System.out.print(String.format("%02d ",arr.get(i,j,k)));
               System.out.print("] ");
           }
           System.out.println();
       }
       // dimensions out of range
       try {
           // j = 2 lies outside -3:-1, so computeIdx raises RANGE for dimension 2.
           arr.get(1,2,3);
           System.out.println("FAIL - invalid arr dim not detected");
       }
       catch(Condition ce) {
           System.out.println("PASS - invalid arr dim: "+ce.getMessage());
       }
       try {
           // Four subscripts for three dimensions raise DIMCHANGE before any range check.
           arr.get(1,2,3,4);
           System.out.println("FAIL - invalid arr dim count not detected");
       }
       catch(Condition ce) {
           System.out.println("PASS - invalid arr dim count: "+ce.getMessage());
       }
       // A single null leaves one varying dimension.
       Array<Integer> slice = arr.getSlice(null,-2,11);
       if (slice.getDimensions() == 1)
           System.out.println("PASS - getSlice() returns correct number of dimensions");
       else
           System.out.println("FAIL - getSlice() dimensions should be 1, but is "+slice.getDimensions());
       // varying first dim
       System.out.print(" getSlice(null, -3, 10)=[");
       // With the fill above, this reads offsets 0, 1 and 2 and prints 01 02 03.
       slice = arr.getSlice(null, -3, 10);
       for (int i = 1; i <= 3; i++)                      
           System.out.print(String.format("%02d ",slice.get(i)));
       System.out.print("]  getSlice(null, -2, 10)=[") ;
       slice = arr.getSlice(null, -2, 10);
       for (int i = 1; i <= 3; i++)                     
           System.out.print(String.format("%02d ",slice.get(i)));
       System.out.print("]  getSlice(null, -1, 10)=[") ;
       slice = arr.getSlice(null, -1, 10);
       for (int i = 1; i <= 3; i++)                    
           System.out.print(String.format("%02d ",slice.get(i)));
       System.out.println("]");
       System.out.print(" getSlice(null, -3, 11)=[");
       // (1,-3,11) is offset 9, so this prints 10 11 12.
       slice = arr.getSlice(null, -3, 11);
       for (int i = 1; i <= 3; i++)                      
           System.out.print(String.format("%02d ",slice.get(i)));
       System.out.print("]  getSlice(null, -2, 11)=[") ;
       slice = arr.getSlice(null, -2, 11);
       for (int i = 1; i <= 3; i++)                     
           System.out.print(String.format("%02d ",slice.get(i)));
       System.out.print("]  getSlice(null, -1, 11)=[") ;
       slice = arr.getSlice(null, -1, 11);
       for (int i = 1; i <= 3; i++)                    
           System.out.print(String.format("%02d ",slice.get(i)));
       System.out.println("]");
       System.out.print(" getSlice(null, -3, 12)=[");
       // (1,-3,12) is offset 18, so this prints 19 20 21.
       slice = arr.getSlice(null, -3, 12);
       for (int i = 1; i <= 3; i++)                      
           System.out.print(String.format("%02d ",slice.get(i)));
       System.out.print("]  getSlice(null, -2, 12)=[") ;
       slice = arr.getSlice(null, -2, 12);
       for (int i = 1; i <= 3; i++)                     
           System.out.print(String.format("%02d ",slice.get(i)));
       System.out.print("]  getSlice(null, -1, 12)=[") ;
       slice = arr.getSlice(null, -1, 12);
       for (int i = 1; i <= 3; i++)                    
           System.out.print(String.format("%02d ",slice.get(i)));
       System.out.println("]");
       // varying second dim
       System.out.print(" getSlice(1, null, 10) =[");
       // Varying the second dimension steps by its multiplier 3, so getSlice(1, null, 10) prints
       // 01 04 07.
       slice = arr.getSlice(1, null, 10);
       for (int i = -3; i <= -1; i++)
           System.out.print(String.format("%02d ",slice.get(i)));
       System.out.print("]  getSlice(2, null, 10) =[");
       slice = arr.getSlice(2, null, 10);
       for (int i = -3; i <= -1; i++)
           System.out.print(String.format("%02d ",slice.get(i)));
       System.out.print("]  getSlice(3, null, 10) =[");
       slice = arr.getSlice(3, null, 10);
       for (int i = -3; i <= -1; i++)
           System.out.print(String.format("%02d ",slice.get(i)));
       System.out.println("]");
       System.out.print(" getSlice(1, null, 11) =[");
       // The walk starts at offset 9 and steps by 3, printing 10 13 16.
       slice = arr.getSlice(1, null, 11);
       for (int i = -3; i <= -1; i++)
           System.out.print(String.format("%02d ",slice.get(i)));
       System.out.print("]  getSlice(2, null, 11) =[");
       slice = arr.getSlice(2, null, 11);
       for (int i = -3; i <= -1; i++)
           System.out.print(String.format("%02d ",slice.get(i)));
       System.out.print("]  getSlice(3, null, 11) =[");
       slice = arr.getSlice(3, null, 11);
       for (int i = -3; i <= -1; i++)
           System.out.print(String.format("%02d ",slice.get(i)));
       System.out.println("]");
       System.out.print(" getSlice(1, null, 12) =[");
       slice = arr.getSlice(1, null, 12);
       for (int i = -3; i <= -1; i++)
           System.out.print(String.format("%02d ",slice.get(i)));
       System.out.print("]  getSlice(2, null, 12) =[");
       slice = arr.getSlice(2, null, 12);
       for (int i = -3; i <= -1; i++)
           System.out.print(String.format("%02d ",slice.get(i)));
       System.out.print("]  getSlice(3, null, 12) =[");
       slice = arr.getSlice(3, null, 12);
       for (int i = -3; i <= -1; i++)
           System.out.print(String.format("%02d ",slice.get(i)));
       System.out.println("]");
       // varying third dim
       System.out.print(" getSlice(1, -3, null) =[");
       // Varying the third dimension steps by 9, so getSlice(1, -3, null) prints 01 10 19.
       slice = arr.getSlice(1, -3, null);
       for (int i = 10; i <= 12; i++)
           System.out.print(String.format("%02d ",slice.get(i)));
       System.out.print("]  getSlice(2, -3, null) =[");
       slice = arr.getSlice(2, -3, null);
       for (int i = 10; i <= 12; i++)
           System.out.print(String.format("%02d ",slice.get(i)));
       System.out.print("]  getSlice(3, -3, null) =[");
       slice = arr.getSlice(3, -3, null);
       for (int i = 10; i <= 12; i++)
           System.out.print(String.format("%02d ",slice.get(i)));
       System.out.println("]");
       System.out.print(" getSlice(1, -2, null) =[");
       // (1,-2,10) is offset 3, so this prints 04 13 22.
       slice = arr.getSlice(1, -2, null);
       for (int i = 10; i <= 12; i++)
           System.out.print(String.format("%02d ",slice.get(i)));
       System.out.print("]  getSlice(2, -2, null) =[");
       slice = arr.getSlice(2, -2, null);
       for (int i = 10; i <= 12; i++)
           System.out.print(String.format("%02d ",slice.get(i)));
       System.out.print("]  getSlice(3, -2, null) =[");
       slice = arr.getSlice(3, -2, null);
       for (int i = 10; i <= 12; i++)
           System.out.print(String.format("%02d ",slice.get(i)));
       System.out.println("]");
       System.out.print(" getSlice(1, -1, null) =[");
       slice = arr.getSlice(1, -1, null);
       for (int i = 10; i <= 12; i++)
           System.out.print(String.format("%02d ",slice.get(i)));
       System.out.print("]  getSlice(2, -1, null) =[");
       slice = arr.getSlice(2, -1, null);
       for (int i = 10; i <= 12; i++)
           System.out.print(String.format("%02d ",slice.get(i)));
       System.out.print("]  getSlice(3, -1, null) =[");
       slice = arr.getSlice(3, -1, null);
       for (int i = 10; i <= 12; i++)
           System.out.print(String.format("%02d ",slice.get(i)));
       System.out.println("]");
       System.out.println("TODO: getSlice(null, -2, null)");
    }
    
}
