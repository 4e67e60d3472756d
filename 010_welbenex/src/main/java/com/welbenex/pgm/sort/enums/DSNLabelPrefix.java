/*
 * Maps each data set label kind to the lowercase prefix string that getPrefix returns.
 */
package com.welbenex.pgm.sort.enums;

public enum DSNLabelPrefix {
	SORTIN("sortin"),
	SORTOUT("sortout"),
	SORTOF("sortof"),
	SYMNAMES("symnames"), 
	SYMNOUT("symnout")
	,SORTDBIN("sortdbin") 
	,SORTJNF("sortjnf") 
	,FILE("file")
	;
	
	private final String prefix;

	private DSNLabelPrefix(String prefix) {
		this.prefix = prefix;
	}
	
	public String getPrefix() {
		return prefix;
	}
}
