package com.miratra.q.core.prop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a string low-level property, on the class or on the {@link StringProperty} it extends.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE_USE, ElementType.TYPE})
public @interface QPropDescS {
    String key();

    String def() default "";

    String desc();

    boolean needsRestart() default true;

    /** Older keys, read when the key holds no value; an entry may list several, comma-separated. */
    String[] alternates() default {};

    boolean experimental() default false;

    /** The allowed values, comma-separated. */
    String options() default "";

    /** Values offered for choice, comma-separated. */
    String suggestions() default "";
}
