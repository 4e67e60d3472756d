package com.welbenex.persistence.dto;

/**
 * How long a tape dataset is kept: permanently (PERM), while catalogued (CATLG), for a number of
 * days from now (RETPD), until a given date (EXPDT_DATE) or for a number of days from the file's
 * last modification (LDATE).
 */
public enum RetentionType {
	/**
	 * Each constant's name() and valueOf() text is its name, so renaming one changes that text.
	 */
	PERM, CATLG, RETPD, EXPDT_DATE, LDATE
}
