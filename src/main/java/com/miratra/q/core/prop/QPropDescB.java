package com.miratra.q.core.prop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a boolean low-level property, on the class or on the {@link BooleanProp} it extends.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE_USE, ElementType.TYPE})
public @interface QPropDescB {
    String key();

    boolean def();

    String desc();

    boolean needsRestart() default true;

    /** Older keys, read when the key holds no value; an entry may list several, comma-separated. */
    String[] alternates() default {};

    boolean experimental() default false;
}
