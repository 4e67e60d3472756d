/*
 * Tags those declarations with one string instead of a number, readable through reflection because
 * retention is RUNTIME.
 */
package com.welbenex.epli.runtime;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD, ElementType.LOCAL_VARIABLE})
public @interface PIC {
	// Required element holding the string; leaving it out of a use is a compile error.
	String value();
}
