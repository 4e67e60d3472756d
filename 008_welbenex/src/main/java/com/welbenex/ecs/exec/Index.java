package com.welbenex.ecs.exec;

import com.welbenex.ecs.api.IDatatype;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * The runtime <b>Index</b> class is used to represent unsigned integer value.
 * <table width=100% cellspacing=0 cellpadding=2><tr><td class="PL"><span class="PrgLng"><dfn>ANSI ’85 Programming Language Concepts & Conventions and IBM CICS TS Programming with Java</dfn></span></td></tr></table>
* 
 */
@SuppressWarnings("unused")
public final class Index
     implements IDatatype, Serializable {
      
      // Serializable interface.
      static final long serialVersionUID = 1L;

    /**
     * The default minimum value of an <b>Index</b>.
     */
    private static final int  MIN_VAL = 1;

    /**
     * The default maximum value of an <b>Index</b>; being below the minimum, no bounds apply.
     */
    private static final int  MAX_VAL = -1;
    
    /**
     * The <b>int</b> contained within this class.
     */
    private int idx = 1;
    
    /**
     * The minimum value possible in this <b>Index</b>.
     */
    private int min;
    
    /**
     * The maximum value possible in this <b>Index</b>.
     */
    private int max;
    
    /**
     * Set Size error condition.
     */
    private boolean sizeErrorCondition;
    
    //
    // CONSTRUCTOR METHODS
    //

    /**
     * Construct a <b>Index</b> from min and max occurs value.
     * 
     * @param setMax                Maximum value that this <b>Index</b> may contain.
     * @param setMin                Minimum value that this <b>Index</b> may contain.
     */
    public Index(final int setMax, final int setMin) {
        // Bounds may be given in either order, so Index(1, 10) and Index(10, 1) both allow 1..10.
        if(setMax < setMin) {
            max = setMin;
            min = setMax;
        } else {
            min = setMin;
            max = setMax;
        }
    }

    /**
     * Construct unsigned <b>Index</b> of size 1..max.
     *
     * @param setMax    Maximum value that this <b>Index</b> may contain.
     */
    public Index(final int setMax) {
            // A maximum below 1 leaves max under min, which check and the check variants treat as
            // unbounded.
            max = setMax;
            min = 1;
    }

    /**
     * Construct unsigned <b>Index</b> without bounds.
     */
    public Index() {
            max = MAX_VAL;
            min = MIN_VAL;
    }


    //
    // PUBLIC METHODS
    //

    /**
     * Copies the contents of another <b>Index</b> into this <b>Index</b>.
     *
     * @param r         The  <b>Index</b> to copy from.
     */
    public void copy(Index r) {
            // Unlike move and setTo, which copy only the value, this copy also takes the other
            // Index's bounds.
            this.idx = r.idx;
            this.min = r.min;
            this.max = r.max;
    }

    /**
     * Returns a <b>Numeric</b> containing a copy of the
     * <b>Index</b> data.
     *
     * @return          Copy of the data over a <b>Numeric</b>.
     */
    public Numeric copy() {
            // Despite its name, this returns a Numeric built from the current value, not a second
            // Index.
            return new Numeric(idx);
    }

    /**
     * Returns a <b>Bignum</b> containing a copy of the
     * <b>Index</b> data.
     *
     * @return          Copy of the data over a <b>Bignum</b>.
     */
    public Bignum toBignum() {
            return new Bignum(idx);
    }

    /**
     * Returns a <b>Bignum</b> containing a copy of the
     * <b>Index</b> data.
     *
     * @return          Copy of the data over a <b>Bignum</b>.
     */
    public Bignum toModifyBignum() {
            return new Bignum(idx);
    }
    
    /**
     * Returns the <b>int</b> value contained in this <b>Index</b>.
     *
     * @return          This <b>Index</b> contents as an integer.
     */
    public int toInt() {
            return idx;
    }

    /**
     * Return if index is not within bounds.
     *
     * @return          true if index is reset to min/max.
     */
    public boolean check() {
            // When max is below min there are no bounds and the value is left alone. The
            // no-argument constructor sets this state, as does Index(int) with a maximum under 1.
            if(max < min) return false;
            // Out-of-range values jump to the opposite bound rather than wrapping by the
            // overshoot: with bounds 1..10, 0 becomes 10 and 25 becomes 1.
            if(idx < min)  {
                    idx = max;
                    return true;
            }
            if(idx > max) {
                    idx = min;
                    return true;
            }
            return false;
    }

    /**
     * Gets the minimum value that this <b>Index</b> may contain.
     *
     * @return          Minimum value that this <b>Index</b> may contain.
     */
    public int getMin() {
            return min;
    }

    /**
     * Gets the maximum value that this <b>Index</b> may contain.
     *
     * @return          Maximum value that this <b>Index</b> may contain.
     */
    public int getMax() {
            return max;
    }

    /**
     * Gets the number of decimal places in this <b>Index</b>.
     *
     * @return          Number of decimal places in this <b>Index</b>.
     */
    public int getPlace() {
            return 0; 
    }


    //
    // PUBLIC METHODS
    //
    
    /**
     * Move a numeric to this <b>Index</b>.
     * 
     * @param   x       Numeric to move.
     */
    public Index setTo(final Numeric x) {
            idx = x.toInt();
            return this;
    }

    /**
     * Move a <b>int</b> to this <b>Index</b>.
     *
     * @param   x       <b>int</b> to move.
     */
    public Index setTo(final int x) {
            idx = x;
            return this;
    }

    /**
     * Move a <b>Index</b> to this <b>Index</b>.
     *
     * @param   x       <b>Index</b> to move.
     */
    public Index setTo(final Index x) {
            idx = x.idx;
            return this;
    }

    /**
     * Add a <b>Numeric</b> to this <b>Index</b>.
     *
     * @param   x       <b>Numeric</b> to add.
     */
    public Index setUp(final Numeric x) {
            idx += x.toInt();
            return this;
    }

    //
    // MOVE-ENGINE METHODS
    //
    
    /**
     * Move a <b>int</b> to this <b>Index</b>.
     *
     * @param   x       <b>int</b> to move to this <b>Index</b>.
     */
    public Index move(final int x) {
            idx = x;
            return this;
    }

    /**
     * Move a java <b>int</b> to this <b>Index</b>.
     *
     * @param   x       <b>int</b> to move to this <b>Index</b>.
     */
    public void set(final int x) {
            idx = x;
    }
    
     /**
     * Move a <b>Bignum</b> to this <b>Index</b>.
     *
     * @param   x       <b>Bignum</b> to move to this <b>Index</b>.
     */
    public Index move(final Bignum x) {
            idx = x.intValue();
            return this;
    }

    // MOVE ENGINE METHODS

      /**
     * Move a <b>Index</b> to this <b>Index</b>.
     *
     * @param   x       <b>Index</b> to move to this <b>Index</b>.
     */
    public Index move(final Index x) {
            idx = x.idx;
            return this;
    }
    
    /**
     * Move a <b>Numeric</b> to this <b>Index</b>.
     *
     * @param   x       <b>Numeric</b> to move to this <b>Index</b>.
     */
    public Index move(final Numeric x) {
            idx = x.toInt();
            return this;
    }


    /**
     * Move a <b>Variable</b> to this <b>Index</b>.
     *
     * @param   x       <b>Variable</b> to move to this <b>Index</b>.
     */
    public Index move(final Variable x) {
            idx = x.toInt();
            return this;
    }

    /**
     * Move a <b>String</b> to this <b>Index</b>; an unparsable value gives 0.
     *
     * @param   stringValue       <b>String</b> to move to this <b>Index</b>.
     */
      public Index move(final String stringValue) {
              // Null or unparsable text, including "7.5", leaves 0 because trim and parseInt
              // failures are caught alike. Surrounding blanks are stripped, so " 7 " gives 7.
              int x = 0;
              try { x = Integer.parseInt(stringValue.trim()); }
              catch (Exception e){
              }
              idx = x;
              return this;
      }
      
    /**
     * BEGIN MOVESE MOVE ENGINE METHODS.
     */
    public Index moveSE(final int x) {
        idx  = x;
        return this;
    }

    public Index moveSE(final Index x) {
        idx  = x.idx;
        return this;
    }
    
    public Index moveSE(final Numeric x) {
        idx = x.toInt();
        return this;
    }

    public Index moveSE(final Bignum x) {   
        idx = x.intValue();
        return this;
    }
    /** 
     * END MOVESE MOVE ENGINE METHODS.
             
     * BEGIN MOVESE REF MOVE ENGINE METHODS. 
     */
    public Index moveSER(final int x) {
        idx  = x;
        return this;
    }

    public Index moveSER(final Index x) 
    {
        idx  = x.idx;
        return this;
    }
    
    public Index moveSER(final Numeric x) 
    {
        idx = x.toInt();
        return this;
    }

    public Index moveSER(final Bignum x) 
    {   
        idx = x.intValue();
        return this;
    }
    /** 
     * END MOVESE REF MOVE ENGINE METHODS.
     */

    /**
     * Move a <b>Bignum</b> to this <b>Index</b>.
     *
     * @param   x       <b>Bignum</b> to move to this <b>Index</b> by reference.
     */
    public Index moveR(final Bignum x) {
            idx = x.intValue();
            return this;
    }
    
    /**
     * Add an <b>int</b> to this <b>Index</b>.
     *
     * @param   x       <b>int</b> to add.
     */
    public Index setUp(final int x) {
        idx += x;
        return this;
    }
    
    /**
     * Sub a <b>Numeric</b> to this <b>Index</b>.
     *
     * @param   x       <b>Numeric</b> to Sub.
     */
    public Index setDown(final Numeric x) {
        idx -= x.toInt();
        return this;
    }

    /**
     * Sub a <b>int</b> to this <b>Index</b>.
     *
     * @param   x       <b>int</b> to Sub.
     */
    public Index setDown(final int x) {
        idx -= x;
        return this;
    }

    /**
     * Increments this <b>Index</b> by one.
     */
    public Index next() {
            idx++;
            return this;
    }

    /**
     * Decrements this <b>Index</b> by one.
     */
    public Index prev() {
            idx--;
            return this;
    }

    // To String Methods
    
    public String toString() {
            return String.valueOf(idx);
    }

    public String toDisplayString() {
            // All three string forms give the same plain decimal text.
            return String.valueOf(idx);
    }

    public String toNationalString() {
            return String.valueOf(idx);
    }


    //
    // MISC. OPERATOR METHODS
    //

    //
    // LOGICAL OPERATORS
    //

    public int compare(final int n) {
        // Returns only -1, 0 or 1, never the difference.
        if(idx < n) return -1;
        if(idx > n) return 1;    
        return 0;
    }


    public int compare(final Numeric nv) {
        final int n = nv.toInt();
        if(idx < n) return -1;
        if(idx > n) return 1;   
        return 0;
    }

    /**
     * Compare a <b>Variable</b> to this <b>Index</b>.
     *
     * @param   nv      <b>Variable</b> to compare.
     */
    public int compare(final Variable nv) {
        final int n = nv.toInt();
        if(idx < n) return -1;
        if(idx > n) return 1;  
        return 0;
    }

    /**
     * Compare another <b>Index</b> to this <b>Index</b>.
     *
     * @param   n       <b>Index</b> to compare.
     */
    public int compare(final Index n) {
        // Only the values are compared; the bounds play no part.
        return compare(n.toInt());
    }

     //
    // ARITHMETIC OPERATORS
    //

    /**
     * Add an arithmetic expression to this <b>Index</b>.
     *
     * @param   x       <b>int</b> to add.
     */
    public Index add(final int x) {
            idx += x;
            return this;
    }

    /**
     * Add an arithmetic expression to this <b>Index</b>.
     *
     * @param   x       <b>Numeric</b> to add.
     */
    public Index add(final Numeric x) {
            idx += x.toInt();
            return this;
    }

    /**
     * Add an arithmetic expression to this <b>Index</b>.
     *
     * @param   x       <b>Variable</b> to add.
     */
    public Index add(final Variable x) {
            idx += x.toInt();
            return this;
    }

    /**
     * Compute sum of 'x' and 'y' and store in 'this'.
     *
     * @param   x       <b>DisplayP</b> to add.
     * @param   y       <b>Bignum</b> to add.
     */
    public Index add(final DisplayP x, final Bignum y) {
            // The sum replaces the current value instead of being added to it, unlike the
            // one-argument add.
            idx = x.toInt() + y.intValue();
            return this;
    }
    
    /**
     * Compute sum of 'y' and 'x' and store in 'this'
     */
    public Index add(final Bignum x, final DisplayA y) {
            idx = y.toInt() + x.intValue();
            return this;
    }
    
    /**
     * Compute sum of 'y' and 'x' and store in 'this'
     */
    public Index add(final DisplayA x, final Bignum y) {
            idx = x.toInt() + y.intValue();
            return this;
    }
    /**
     * Compute sum of 'x' and 'y' and store in 'this'.
     *
     * @param   x       <b>Bignum</b> to add.
     * @param   y       <b>DisplayP</b> to add.
     */
    public Index add(final Bignum x, final DisplayP y) {
            idx = x.intValue() + y.toInt();
            return this;
    }
    /**
     * Compute sum of 'x' and 'y' and store in 'this'.
     *
     * @param   x       <b>Bignum</b> to add.
     * @param   y       <b>DisplayMVS</b> to add.
     */
    public Index add(final Bignum x, final DisplayMVS y) {
            idx = x.intValue() + y.toInt();
            return this;
    }
 
     /**
      * Compute sum of 'x' and 'y' and store in 'this'.
      *
      * @param   x       <b>Bignum</b> to add.
      * @param   y       <b>Bignum</b> to add.
      */
    public Index add(final Bignum x, final Bignum y) {
            idx = x.intValue() + y.intValue();
            return this;
    }

    /**
     * Subtract an arithmetic expression from this <b>Index</b>.
     *
     * @param   x       <b>int</b> to subtract.
     */
    public Index sub(final int x) {
            idx -= x;
            return this;
    }

    /**
     * Subtract an arithmetic expression from this <b>Index</b>.
     *
     * @param   x       <b>Numeric</b> to subtract.
     */
    public Index sub(final Numeric x) {
            idx -= x.toInt();
            return this;
    }

    /**
     * Subtract an arithmetic expression from this <b>Index</b>.
     *
     * @param   x       <b>Variable</b> to subtract.
     */
    public Index sub(final Variable x) {
            idx -= x.toInt();
            return this;
    }

    /**
     * Does nothing; an <b>Index</b> needs no validation.
     */
    public void validate() {
    }
    
    // The check variants wrap around to the other bound when bounds checking is on.
    
    public void setToValue (Numeric r) { idx = r.toInt(); }
    /**
     * The Value variants never consult the bounds; only the Check variants below do.
     */
    public void setToValue (int r) { idx = r; }
    public void setToValue (Index r) { idx = r.idx; }
    public void setUpValue (Numeric r) { idx += r.toInt(); }
    public void setUpValue (int r) { idx += r; }
    public void setDownValue (Numeric r) { idx -= r.toInt(); }
    public void setDownValue (int r) { idx -= r; }
    /**
     * With bounds 1..5 and value 5, adding 3 gives 8, which jumps to 1. When Variable.boundsCheck
     * is off, or bounds are unset, the raw sum stays.
     */
    public void setUpCheck (Numeric x) { idx += x.toInt(); if (!Variable.boundsCheck) return; if (max < min) return; if (idx < min) { idx = max; return; } if (idx > max ) { idx = min; return; } }
    public void setUpCheck (int x) { idx += x; if (!Variable.boundsCheck) return; if (max < min) return; if (idx < min) { idx = max; return; } if (idx > max ) { idx = min; return; } }
    public void setDownCheck (Numeric x) { idx -= x.toInt(); if (!Variable.boundsCheck) return; if (max < min) return; if (idx < min) { idx = max; return; } if (idx > max ) { idx = min; return; } }
    public void setDownCheck (int x) { idx -= x; if (!Variable.boundsCheck) return; if (max < min) return; if (idx < min) { idx = max; return; } if (idx > max ) { idx = min; return; } }
  
    /**
     * Return true if result of move is too large to fit.
     * 
     * @return  Flag if length error occurred.
     */
    
    public final boolean isSizeError() {
        // Reading the flag clears it, so a second call returns false until the condition is raised
        // again.
        if(sizeErrorCondition) {
            sizeErrorCondition = false;
            return true;
        } 
        return false;
    }
  
   //
   // IMPLEMENT IDATATYPE
   //
   
   public int getType() { return 48; }
   
   /**
    * The length counts decimal characters including any minus sign, so -12 gives 3 and 7 gives 1.
    */
   public int getLength() { return toString().length(); }
   
   public int getSize() { return toString().length(); }
   
   public int getDecimalPositions() { return 0; }
   
   public byte[] toByteArray() {
       String s = toString();
       int length = s.length();
       byte[] result = new byte[length];
       for(int i=0; i<length; i++) {
           // The text holds only digits and possibly '-', so each char fits one byte unchanged.
           result[i] = (byte) s.charAt(i);
       }
       return result;
   }
   
   public void toByteArray(byte[] bytes, int offset, int length) {
       String s = toString();
       // length must not exceed the text length, or charAt throws StringIndexOutOfBoundsException.
       // A shorter length copies only the leading characters: length 2 of "123" writes "12".
       for(int i=0; i<length; i++) {
           bytes[offset++] = (byte) s.charAt(i);
       }
   }
   
   private static String StringOf(final byte[] source) {
       final int length = source.length;
       final char[] dest = new char[length];
       for(int i=0; i<length; i++) {
           // Masking with 0xff maps each byte to 0..255, so high bytes do not sign-extend into
           // negative chars.
           dest[i] = (char) (source[i] & 0xff);
       }
       return new String(dest);
   }
   
   private static String StringOf(final byte[] source, int offset, final int length) {
       final char[] dest = new char[length];
       for(int i=0; i<length; i++) {
           dest[i] = (char) (source[offset++] & 0xff);
       } 
       return new String(dest);
   }
   
   /**
    * The bytes are read as text and parsed as a decimal integer, so anything that is not a plain
    * integer yields 0.
    */
   public void fromByteArray(final byte[] bytes) {
       move( StringOf( bytes ) );
   }
   
   public void fromByteArray(final byte[] bytes, int offset, final int length) {
       move( StringOf( bytes, offset, length ) );
   }
   
   public String toText() { return this.toString(); }
   
   public void fromText(final String text) { move(text); }
   
   /**
    * Any nonzero value, negatives included, is true.
    */
   public boolean toBoolean() { return toInt() != 0; }
   public byte toByte() { return (byte)toInt(); }
   public char toChar() { return (char)toInt(); }
   public short toShort() { return (short)toInt(); }
   public long toLong() { return (long)toInt(); }
   public float toFloat() { return (float)toInt(); }
   public double toDouble() { return (double)toInt(); }
   public BigDecimal toBigDecimal() { return new BigDecimal( BigInteger.valueOf(toInt()) ); }
   public IDatatype toDatatype() { return this; }
   
   public void fromBoolean(final boolean value) { if (value) move(1); else move(0); }
   public void fromByte(final byte value) { move(value); }
   /**
    * The char widens to its code, so '7' stores 55 rather than 7.
    */
   public void fromChar(final char value) { move(value); }
   public void fromShort(final short value) { move(value); }
   public void fromInt(final int value) { move(value); }
   /**
    * Narrowing keeps the low 32 bits, so 4294967297 stores 1.
    */
   public void fromLong(final long value) { move((int)value); }
   /**
    * Fractions truncate toward zero: 2.9 stores 2 and -2.9 stores -2.
    */
   public void fromFloat(final float value) { move((int)value); }
   public void fromDouble(final double value) { move((int)value); }
   public void fromBigDecimal(final BigDecimal value) { move(value.intValue()); }
   
   public void fromDatatype(final IDatatype value) {
       // A Variable is read through toInt. Any other datatype goes through its text and
       // move(String), so unparsable text gives 0.
       if (value instanceof Variable) {
           move(((Variable)value).toInt());
       } else {
           move(value.toString());
       }
   }
   
   //
   // IMPLEMENT API.VALUE
   //
   
   /**
    * @return null; an <b>Index</b> has no elements.
    */
   public Object[] getElements() {
       return null;
   }
   
   public void setDataPointer(Object value) {
        // Numbers are truncated through intValue, so 3.7 gives 3; anything else, null included, is
        // converted from its text.
        if (value instanceof Number) {
             move (((Number)value).intValue());
        } else {
             move (ConvertData.parseInt (String.valueOf (value)));
        }
   }
   
   
   //
   // IMPLEMENT COBOL.POINTER
   //
   
   public void fromDataPointer(byte[] data) {
   }
}
