/*
 * Annotation kept at run time that attaches a precision and a scale, defaulting to 10 and 0, to a
 * declaration.
 */
package com.welbenex.epli.runtime;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD, ElementType.LOCAL_VARIABLE })
public @interface DECIMAL {
	int precision() default 10;
	
	int scale() default 0;
}
