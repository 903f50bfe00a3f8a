package com.galritro.ultitools.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of an {@code AbstractConfigEntity} as one entry of its config file.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigEntry {

    /** The dotted key in the file; the field name when empty. */
    String path() default "";

    /** The text shown beside the entry; none when empty. */
    String comment() default "";
}
