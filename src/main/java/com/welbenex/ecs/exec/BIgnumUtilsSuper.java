package com.welbenex.ecs.exec;

import java.math.BigDecimal;

/** A common interface from which all bignum implementations must use.
 * 
 * Each implementation will construct their intended bignum object, and this factory will
 * return it to the caller. The implementations should also know how to handle a given
 * variable.
 *
 */
public interface BIgnumUtilsSuper {
	/**
	 * Each method here is reached through the matching static method in BignumUtils; an
	 * implementation decides which concrete Bignum is returned.
	 */
	public abstract Bignum newBignum(String value);        

	public abstract Bignum newBignum(String param, char decimalPoint);

	public abstract Bignum newBignum(char[] param, char decimalPoint);

	public abstract Bignum newBignum(char[] val, int length);        

	public abstract Bignum newBignum(char[] val, int offset, int length);

	public abstract Bignum newBignum(byte[] val, int length);          

	public abstract Bignum newBignum(byte[] val, int offset, int length);

	public abstract Bignum newBignum(byte[] val, int offset, int length, int param_place);

	public abstract Bignum newBignum(byte[] val, int offset, int length, int param_place, int opt_scale);

	public abstract Bignum newBignum(byte[] val, int offset, int length, int param_place, int opt_scale,
			Bignum.InternalRep rep);

	public abstract Bignum newBignum(Memory val, int offset, int length, int param_place, int opt_scale,
			Bignum.InternalRep rep);

	public abstract Bignum newBignum(Memory val, int offset, int length, int param_place, int opt_scale,
			Bignum.InternalRep rep, byte signPos);

	public abstract Bignum newBignum(double val); 

	public abstract Bignum newBignum(long value);       

	public abstract Bignum newBignum(long val, int param_place);

	public abstract Bignum newBignum(long val, int param_place, int param_sigDigits);

	public abstract Bignum newBignum(int value);      

	public abstract Bignum newBignum(int val, int param_place);

	public abstract Bignum newBignum();   

	public abstract Bignum newBignum(Bignum value);

	/**
	 * At least one implementation returns a shared constant, so callers must not modify the result
	 * in place.
	 */
	public abstract Bignum zero();

	public abstract BigDecimal convertToBigDecimal(Variable currentField);

	/**
	 * The custom implementation indexes a table with this value, so a negative or oversized scale
	 * throws.
	 */
	public abstract long powTen(byte scaleIn);

}
