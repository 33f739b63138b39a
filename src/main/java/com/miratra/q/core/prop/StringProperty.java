/*
 * Reads a string setting whose key, default and alternates come from the QPropDescS on the
 * subclass; every getter returns getValue.
 */
package com.miratra.q.core.prop;

import norterex.Settings;

import org.jetbrains.annotations.NotNull;

/**
 * A string low-level property; subclasses declare it with {@link QPropDescS}.
 */
public abstract class StringProperty {
    private final QPropDescS desc = PropKeys.descriptor(getClass(), QPropDescS.class);

    @NotNull
    public String getValue() {
        String value = Settings.getString(PropKeys.find(desc.key(), desc.alternates()), desc.def());
        // Guards against Settings returning null, so callers get at least the declared default.
        return value != null ? value : desc.def();
    }

    @NotNull
    public String get() {
        return getValue();
    }

    @NotNull
    public String getText() {
        return getValue();
    }

    @NotNull
    public String getString() {
        return getValue();
    }
}
