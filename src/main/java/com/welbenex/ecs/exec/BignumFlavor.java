/*
 * Turns configuration text into a bignum flavor by matching each constant's label
 * case-insensitively, so "custom" selects BIGNUM_CUSTOM and null, empty or unknown text yields
 * BIGNUM_NATIVE.
 */
package com.welbenex.ecs.exec;

public enum BignumFlavor {
	BIGNUM_NATIVE("NATIVE"),
	BIGNUM_CUSTOM("CUSTOM");
	
	private final String flavor;
	
	private BignumFlavor(String f) {
		flavor = f;
	}
	
	public String getFlavor() {
		return flavor;
	}
	
	public static BignumFlavor fromString(String text) {
		for(BignumFlavor f : BignumFlavor.values()) {
	        if(f.flavor.equalsIgnoreCase(text)) {
	            return f;
	        }
	    }
		
		return BignumFlavor.BIGNUM_NATIVE;
    }
}
