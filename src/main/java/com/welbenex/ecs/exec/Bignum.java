package com.welbenex.ecs.exec;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Operations come in families: add and its like return a result, while the void forms such as
 * adding can only act on this object.
 */
public abstract class Bignum {
	
	/**
	 * Selects how convert interprets the bytes it is given.
	 */
	public enum InternalRep {
		DisplayA,
		DisplayH,
		DisplayMVS, 
		DisplayP
	}

	private boolean requireNumericValidate = false;
	private boolean iAmNotNumeric = false;
	private byte signPosition;
	
	/**
	 * The compute settings are per thread so concurrent programs do not see each other's settings;
	 * they start as off, scale 0, not rounded.
	 */
	static ThreadLocal<Boolean> computeRounded = ThreadLocal.withInitial(() -> {
		return Boolean.FALSE;
	});
	static ThreadLocal<Integer> computeScale = ThreadLocal.withInitial(() -> {
		return 0;
	});
	static ThreadLocal<Boolean> computeCalc = ThreadLocal.withInitial(() -> {
		return Boolean.FALSE;
	});
	
	/** Release internal storage and reset state.
	 * 
	 */
	public static void release() {
		// remove rather than set, so a pooled thread holds no values and the next read gets the
		// initial defaults again.
		computeRounded.remove();
		computeScale.remove();
		computeCalc.remove();
	}
	
	/** Fix a parameter for compute string operations.  To turn off this setting,
	 * there is an unsetCompute() method.
	 * 
	 * @param computeRounded
	 * Whether we round or unround.
	 * @param scale
	 * The scale to apply.
	 */
	public static void setComputeParams(boolean computeRounded, int scale) {
		// unsetCompute clears only this flag; the rounding and scale values keep whatever was last
		// set.
		computeCalc.set(Boolean.TRUE);
		Bignum.computeRounded.set(computeRounded);
		computeScale.set(scale);
	}
	
	public static void unsetCompute() {
		computeCalc.set(Boolean.FALSE);
	}
	
    public abstract void make(String value);                    
    public abstract void make(String value, char decimalPoint);
    public abstract void make(char[] val, int length);                 
    public abstract void make(char[] val, int offset, int length);
    public abstract void make(byte[] val, int length);                   
    public abstract void make(byte[] val, int offset, int length);
    public abstract void make(double value); 
    public abstract void make(long value);              
    public abstract void make(long value, int place);
    public abstract void make(long value, int place, int sigDigits);
    public abstract void make(int value);                 
    public abstract void make(int value, int place);

    public abstract void convert(byte[] val, int offset, int length, Bignum.InternalRep rep);
    public abstract void convert(byte[] val, int offset, int length);
    public abstract void convert(Memory val, int offset, int length, Bignum.InternalRep rep);
    
    public abstract void scaleBy(int scale);

    public abstract void scaleUp(int scale);

    public abstract Bignum add(Bignum other);                  
    public abstract Bignum add(long value);
    
    public abstract void adding(Bignum other);                  
    public abstract void adding(long value);

    public abstract Bignum addingWith(Bignum other);                  
    public abstract Bignum addingWith(long value);

    public abstract Bignum subtract(Bignum other);             

    public abstract void subtracting(Bignum other); 

    public abstract Bignum subtractingWith(Bignum other);             

    public abstract Bignum multiply(Bignum other);             
    public abstract Bignum multiply(long value);

    public abstract void multiplying(Bignum other);
    public abstract void multiplying(long value);

    public abstract Bignum multiplyingWith(Bignum other);
    public abstract Bignum multiplyingWith(long value);

    public abstract Bignum divide(Bignum divisor); 
    public abstract Bignum remainder(Bignum divisor); 
    public abstract Bignum[] integerDivide(Bignum divisor); 

    public abstract void dividing(Bignum divisor); 

    public abstract Bignum dividingWith(Bignum divisor);      
    public abstract void remaindering(Bignum divisor);

    public abstract int compareTo(Bignum other);               
    
    public abstract Bignum movePointLeft(int place);
    public abstract void movingPointLeft(int place);
    public abstract Bignum movePointRight(int place);
    public abstract void movingPointRight(int place);	
    
    public abstract void movingPoint(int place, int scale);

    public abstract Bignum abs();                              

    public abstract Bignum negate();                           
    public abstract void negating();                           
    public abstract Bignum negatingWith();                           

    public abstract int signum();                              
    public abstract void makeUnsigned();                          
    public abstract boolean makeUnsignedCheck();                          
    public abstract boolean isNegative();
    public abstract boolean isPositive();
    public abstract boolean isZero();

    public abstract Bignum min(Bignum other);                  
    public abstract Bignum max(Bignum other);  
    	
    public abstract String toDebugString();
    
    public abstract String toNumericString(); 
    public abstract String toEngineeringString(); 
    
    public abstract byte byteValue();
    public abstract short shortValue(); 
    public abstract int intValue();
    public abstract long longValue();
    public abstract BigDecimal decimalValue();
    public abstract BigInteger bigIntegerValue(); 
    public abstract long getLong(); 
    public abstract boolean fitsInLong();
    public abstract long getLong(int place); 
    public abstract long getLong(int place, int length); 
    public abstract void setLong(long value);
    public abstract float floatValue();                        // Java converstion of this value.
    public abstract double doubleValue();                      // ditto
    public abstract float toFloat();                        // ditto (same)
    public abstract double toDouble();                      // ditto	
    public abstract long toLongAtPlace(int place);       // equiv of *(long)xval.

    public abstract Bignum pow(int exponent);

    public abstract Bignum pow(Bignum exponent);
    public abstract void powing(Bignum exponent);

    public abstract Bignum pow(double exponent);
    
    public abstract Bignum powingWith(Bignum exponent);

    public abstract void make(Bignum other);

    public abstract int getScale();
    public abstract int getSigDigits();
    
    public abstract void setSigDigits(int sigDigits);

    /** Round and preserve a digit and scale.              
     * 
     * @param digits
     * The number of digits to truncate to.
     * @param scale
     * The proposed scale to preserve.
     * @return
     * Whether the precision and scale were broken.
     */
    public abstract boolean roundPreserve(int digits, int scale);

    /** Truncate and preserve a digit and scale.
     * 
     * @param digits
     * The number of digits to truncate to.
     * @param scale
     * The proposed scale to preserve.
     * @return
     * Whether the precision and scale were broken.
     */
    public abstract boolean truncatePreserve(int digits, int scale);

    /**
     * Same contract as truncatePreserve above; the name is kept as it stands.
     */
    public abstract boolean truncatePreserveOnFalse(int digits, int scale);

    /** Round the value in the bignum.  If the number relative to the scale and precision is too large
     * for the space, round it to the precision and revise the precision.<br>
     *                                                                       
     * @param digits
     * The digits to truncate at.
     * @param scale
     * The scale of the number.
     * @return
     * true if the operation was a success and false if no value exists in the bignum storage.  Note
     * that the call cannot go ahead and finish the operation as there is no object to work on.
     */
    public abstract boolean round(int digits, int scale);

    public abstract boolean truncate(int digits, int scale);

    public abstract void truncateBinary(int size, boolean signed);

    public abstract void floor();

    public abstract void ceil();
    
    /** Get the numeric status of the bignum.  The name is different to match what the Variable says.
     * 
     * The purpose of storing these flags here is to make life easier for the caller
     * of arithmetic functions by assuming that a if a false numeric item from a section
     * that doesn't handled invalid data (ie, WORKING-STORAGE), the data must not be
     * validated first and that it is prior to a call to the arithmetic subsystem that
     * needs to store this information.
     * 
     * @return
     * True if it isn't numeric.
     */
    public boolean isiAmNotNumeric() {
        // Plain fields that default to false; nothing in this class sets them except the setters
        // below.
        return this.iAmNotNumeric;
    }

    public void setiAmNotNumeric(boolean iann) {
        this.iAmNotNumeric = iann;
    }

    /* The following could be handled by the iAmNotNumeric flag, but it is kept separate.
     * 
     */
    public void setNumericValidate(boolean numcheck) {
        // Kept separate from iAmNotNumeric; setting one does not change the other.
        this.requireNumericValidate = numcheck;
    }

    public boolean requiresNumericValidate() {
        return this.requireNumericValidate;
    }
    
    public abstract void fromBigIntegerValue(BigInteger val);
    
    public abstract int getPlace();     
    public abstract void setPlace(int place); 
    
    public abstract long getLongValue();
    
    public abstract Bignum trimToSize();
    
    public abstract String getCachedString();
    
    public abstract int compareZero();

	/** Get the sign position of the bignum. <br>
	 * 
	 * @return signPosition.
	 *
	 */
	public byte getSignPosition() {
		// 0 unless setSignPosition has been called.
		return signPosition;
	}
	
	/** Set the sign position of the bignum. <br>
	 * 
	 * @param sp
	 * The new sign position.
	 *
	 */
	public void setSignPosition(byte sp) {
		this.signPosition = sp;
	}
}
