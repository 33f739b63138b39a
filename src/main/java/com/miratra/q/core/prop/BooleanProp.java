package com.miratra.q.core.prop;

import norterex.Settings;

import org.jetbrains.annotations.NotNull;

/**
 * A boolean low-level property; subclasses declare it with {@link QPropDescB}.
 */
public abstract class BooleanProp {
    private final QPropDescB desc = PropKeys.descriptor(getClass(), QPropDescB.class);

    @NotNull
    public String getKey() {
        return desc.key();
    }

    public boolean getDefault() {
        return desc.def();
    }

    public boolean getValue() {
        return Settings.getBoolean(PropKeys.find(desc.key(), desc.alternates()), desc.def());
    }

    public boolean get() {
        return getValue();
    }

    public boolean getBoolean() {
        return getValue();
    }

    /** The stored value, else the default the caller gives. */
    public boolean get(boolean def) {
        return Settings.getBoolean(PropKeys.find(desc.key(), desc.alternates()), def);
    }

    /** The stored value, else the value the caller resolved from a wider setting. */
    public boolean resolve(@NotNull Boolean def) {
        return get(def);
    }

    public boolean resolveDefault() {
        return getValue();
    }

    public boolean isEnabled() {
        return getValue();
    }

    public boolean isSet() {
        return getValue();
    }
}
