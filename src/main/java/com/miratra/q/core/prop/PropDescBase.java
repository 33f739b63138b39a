package com.miratra.q.core.prop;

import norterex.Settings;

/**
 * An integer low-level property; subclasses declare it with {@link QPropDescI}.
 */
public abstract class PropDescBase {
    private final QPropDescI desc = PropKeys.descriptor(getClass(), QPropDescI.class);

    public int getDefault() {
        return desc.def();
    }

    public int getMax() {
        return desc.max();
    }

    /** The stored value, kept within min and max. */
    public int getValue() {
        return Settings.getInt(PropKeys.find(desc.key(), desc.alternates()), desc.min(), desc.max(), desc.def());
    }

    public int value() {
        return getValue();
    }

    public int get() {
        return getValue();
    }

    public int getInt() {
        return getValue();
    }

    public int getIntValue() {
        return getValue();
    }
}
