package com.miratra.q.core.prop;

/**
 * Supplies a boolean setting.
 */
@FunctionalInterface
public interface BooleanProvider {
    boolean get();
}
