package com.miratra.q.core.prop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares an integer low-level property, on the class or on the {@link PropDescBase} it extends.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE_USE, ElementType.TYPE})
public @interface QPropDescI {
    String key();

    int def();

    int min() default 0;

    int max() default Integer.MAX_VALUE;

    String desc();

    boolean needsRestart() default true;

    /** Older keys, read when the key holds no value; an entry may list several, comma-separated. */
    String[] alternates() default {};

    boolean experimental() default false;
}
