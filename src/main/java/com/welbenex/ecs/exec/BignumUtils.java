/*
 * A static front for creating bignums. The class initializer runs init(), which reads the
 * BignumFlavor global parameter, resolves it to a flavor and installs either the custom or the
 * native factory. Every static method then forwards its arguments unchanged to that one shared
 * factory. The chosen implementation holds for every caller in the process until init() runs
 * again, and bignums built earlier keep their own class.
 */
package com.welbenex.ecs.exec;

import java.math.BigDecimal;

public abstract class BignumUtils {
	/**
	 * a property name that lives in the console properties used to
	 * denote the type of bignum that is desired.  the default
	 * (if the value is missing or not recognized) is NATIVE.
	 */
	public static final String PROPERTY_NAME = "BignumFlavor";

	/**
	 * Holds the last flavor resolved by init() or set directly, and is never null after class
	 * initialization because fromString always returns a constant.
	 */
	private static BignumFlavor	BIGNUM_DEFAULT;		/* unless we find another value */
	
	/* the factory all the methods below are forwarded to.
	 * 
	 */
	private static BIgnumUtilsSuper	bignumFactory;
	
	static {
        // Runs once when the class loads, so the factory exists before any static method can
        // forward to it.
        init();
    }
    
    /**
     * Re-reads the global parameter on each call and overwrites any flavor passed to
     * setDefaultBignumFlavor beforehand, so changing the implementation means changing the
     * parameter and calling this again.
     */
    public static void init() {
    	setDefaultBignumFlavor( 
    			BignumFlavor.fromString(RuntimeEnvironment.getGlobalParameter(BignumUtils.PROPERTY_NAME)));
    	
    	switch(BIGNUM_DEFAULT) {
    		case BIGNUM_CUSTOM:
    			bignumFactory = new BignumUtilsCustom();
    			break;
    		// Covers BIGNUM_NATIVE, which is also the flavor for a missing or unrecognized
    		// parameter.
    		default:
    			bignumFactory = new BignumUtilsNative();
    			break;
    	}
    }
    
    /**
     * Only records the flavor: the factory already installed stays as it is, and the next init()
     * replaces this value with the one from the parameter.
     */
    public static void setDefaultBignumFlavor(BignumFlavor b) {
    	BIGNUM_DEFAULT = b;
    }
    
	public static Bignum newBignum(String value) {
		 return bignumFactory.newBignum(value);
	}
	
	public static Bignum newBignum(String param, char decimalPoint) {
		return bignumFactory.newBignum(param, decimalPoint);
	}
	
	public static Bignum newBignum(char[] param, char decimalPoint) {
		return bignumFactory.newBignum(param, decimalPoint);
	}
	
	public static Bignum newBignum(char[] val, int length) { 
		return bignumFactory.newBignum(val, length);
	}
	
	public static Bignum newBignum(char[] val, int offset, int length) {
		return bignumFactory.newBignum(val, offset, length);
	}

	public static Bignum newBignum(byte[] val, int length) {  
		return bignumFactory.newBignum(val, length);
	}
	
	public static Bignum newBignum(byte[] val, int offset, int length) {
		return bignumFactory.newBignum(val, offset, length);
	}

	public static Bignum newBignum(byte[] val, int offset, int length, int param_place) {
		return bignumFactory.newBignum(val, offset, length, param_place);
	}

	public static Bignum newBignum(byte[] val, int offset, int length, int param_place, int opt_scale) {
		return bignumFactory.newBignum(val, offset, length, param_place, opt_scale);
	}

	public static Bignum newBignum(byte[] val, int offset, int length, int param_place, int opt_scale, Bignum.InternalRep rep) {
		return bignumFactory.newBignum(val, offset, length, param_place, opt_scale, rep);
	}
	
	public static Bignum newBignum(Memory val, int offset, int length, int param_place, int opt_scale, Bignum.InternalRep rep) {
		return bignumFactory.newBignum(val, offset, length, param_place, opt_scale, rep);
	}

	public static Bignum newBignum(Memory val, int offset, int length, int param_place, int opt_scale, Bignum.InternalRep rep, byte signPos) {
		return bignumFactory.newBignum(val, offset, length, param_place, opt_scale, rep, signPos);
	}

	public static Bignum newBignum(double val){
		return bignumFactory.newBignum(val);
	}

	public static Bignum newBignum(long value) {        
		return bignumFactory.newBignum(value);
	}

	public static Bignum newBignum(long val, int param_place) {
		return bignumFactory.newBignum(val, param_place);
	}
    
	public static Bignum newBignum(long val, int param_place, int param_sigDigits) {
		return bignumFactory.newBignum(val, param_place, param_sigDigits);
	}

	public static Bignum newBignum(int value) {        
		return bignumFactory.newBignum(value);
	}

	public static Bignum newBignum(int val, int param_place) {
		return bignumFactory.newBignum(val, param_place);
	}

    public static Bignum newBignum() {      
    	return bignumFactory.newBignum();
    }
    
    public static Bignum newBignum(Bignum value) {
    	return bignumFactory.newBignum(value);
    }
    
    /**
     * Returns whatever object the factory hands out, which with the custom factory is one shared
     * instance.
     */
    public static Bignum zero() {
    	return bignumFactory.zero();
    }
    
    public static BigDecimal convertToBigDecimal(Variable currentField) {
    	return bignumFactory.convertToBigDecimal(currentField);
    }

    public static long powTen(byte scaleIn) {
    	return bignumFactory.powTen(scaleIn);
    }
}
