/*
 * Tags a type, method, parameter, field or local variable with one int that reflection can read at
 * run time.
 */
package com.welbenex.epli.runtime;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD, ElementType.LOCAL_VARIABLE})
public @interface BIT {
	// Required element with no default, so each use must give an int, as in @BIT(8).
	int value();
}
