package com.galritro.ultitools.annotations.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The bounds, inclusive, of a numeric config entry. {@code -Double.MAX_VALUE} and
 * {@code Double.MAX_VALUE} leave that side unbounded.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Range {

    /**
     * The bounds are doubles, so max = 100 on an int field compares as 100.0.
     */
    double min() default -Double.MAX_VALUE;

    double max() default Double.MAX_VALUE;
}
