// Stand-in for ActiveAndroid (com.activeandroid, not served): marks a Model subclass as a table.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * ActiveAndroid requires name, but here it may be omitted.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
	/** Table name; empty means the class's simple name. */
	String name() default "";
}
