/*
 * Implements BIgnumUtilsSuper for the NATIVE flavor. Each newBignum overload passes its arguments
 * unchanged to the BignumNative constructor with the same parameters. The class also turns a
 * Variable's value into a BigDecimal and reads a power-of-ten table entry.
 */
package com.welbenex.ecs.exec;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Makes the Bignums of the NATIVE flavor (BignumNative, backed by java.math).
 */
public class BignumUtilsNative implements BIgnumUtilsSuper {
	public BignumUtilsNative() {	}

	@Override
	public Bignum newBignum(String value) {
		return new BignumNative(value);
	}

	@Override
	public Bignum newBignum(String param, char decimalPoint) {
		return new BignumNative(param, decimalPoint);
	}

	@Override
	public Bignum newBignum(char[] param, char decimalPoint) {
		return new BignumNative(param, decimalPoint);
	}

	@Override
	public Bignum newBignum(char[] val, int length) {
		return new BignumNative(val, length);
	}

	@Override
	public Bignum newBignum(char[] val, int offset, int length) {
		return new BignumNative(val, offset, length);
	}

	@Override
	public Bignum newBignum(byte[] val, int length) {
		return new BignumNative(val, length);
	}

	@Override
	public Bignum newBignum(byte[] val, int offset, int length) {
		return new BignumNative(val, offset, length);
	}

	@Override
	public Bignum newBignum(byte[] val, int offset, int length, int param_place) {
		return new BignumNative(val, offset, length, param_place);
	}

	@Override
	public Bignum newBignum(byte[] val, int offset, int length, int param_place, int opt_scale) {
		return new BignumNative(val, offset, length, param_place, opt_scale);
	}

	@Override
	public Bignum newBignum(byte[] val, int offset, int length, int param_place, int opt_scale, Bignum.InternalRep rep) {
		return new BignumNative(val, offset, length, param_place, opt_scale, rep);
	}

	@Override
	public Bignum newBignum(Memory val, int offset, int length, int param_place, int opt_scale, Bignum.InternalRep rep) {
		return new BignumNative(val, offset, length, param_place, opt_scale, rep);
	}

	@Override
	public Bignum newBignum(Memory val, int offset, int length, int param_place, int opt_scale, Bignum.InternalRep rep,
			byte signPos) {
		return new BignumNative(val, offset, length, param_place, opt_scale, rep, signPos);
	}

	@Override
	public Bignum newBignum(double val) {
		return new BignumNative(val);
	}

	@Override
	public Bignum newBignum(long value) {
		return new BignumNative(value);
	}

	@Override
	public Bignum newBignum(long val, int param_place) {
		return new BignumNative(val, param_place);
	}

	@Override
	public Bignum newBignum(long val, int param_place, int param_sigDigits) {
		return new BignumNative(val, param_place, param_sigDigits);
	}

	@Override
	public Bignum newBignum(int value) {
		return new BignumNative(value);
	}

	@Override
	public Bignum newBignum(int val, int param_place) {
		return new BignumNative(val, param_place);
	}

	@Override
	public Bignum newBignum() {
		return new BignumNative();
	}

	@Override
	public Bignum newBignum(Bignum value) {
		return new BignumNative(value);
	}

	@Override
	public Bignum zero() {
		// Returns a new instance rather than a shared one, so in-place operations on it affect
		// only this caller.
		return new BignumNative(0);
	}

	@Override
	public BigDecimal convertToBigDecimal(Variable currentField) {
		// The item's value is read as a Bignum, and its scale and unscaled value build the
		// BigDecimal; for example, unscaled 12345 with scale 2 gives 123.45.
		Bignum bigNum = currentField.toBignum();
		int scale	  	= bigNum.getScale();
		long longVal  	= bigNum.getLongValue();
		BigInteger intVal = bigNum.bigIntegerValue();
		BigDecimal retValue;
		// A non-null BigInteger takes precedence; otherwise the long value with the same scale is
		// used.
		if (intVal != null) {
			retValue = new BigDecimal(intVal, scale);
		} else {
			retValue = BigDecimal.valueOf(longVal, scale);
		}
		return retValue;
	}

	@Override
	public long powTen(byte scaleIn) {
		// Reads entry scaleIn of BignumCustom.LTEN; a negative or too-large scaleIn throws
		// ArrayIndexOutOfBoundsException.
		return BignumCustom.LTEN[scaleIn];
	}

}
