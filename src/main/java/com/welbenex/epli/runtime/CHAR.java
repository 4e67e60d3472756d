/*
 * Tags the same five kinds of declaration with one int, kept through run time so reflection can
 * read it.
 */
package com.welbenex.epli.runtime;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD, ElementType.LOCAL_VARIABLE})
public @interface CHAR {
	// Has no default, so every use must supply the int, for example @CHAR(10).
	int value();
}
