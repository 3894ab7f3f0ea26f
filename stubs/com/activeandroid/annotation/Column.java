// Stand-in for ActiveAndroid (com.activeandroid, not served): marks a public Model field as a column.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * ActiveAndroid's Column also has length, notNull and unique.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
	/** Column name; empty means the field's name. */
	String name() default "";
}
