package com.miratra.norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import norterex.TabMode;

/** Where a path passed to the program is to be shown: in the log, in blame or in DeepGit, with an optional extra. */
public final class Location {
    @NotNull
    private final TabMode mode;
    @Nullable
    private final String extra;

    public Location(@NotNull TabMode mode, @Nullable String extra) {
        this.mode = mode;
        this.extra = extra;
    }

    @NotNull
    public TabMode getMode() {
        return mode;
    }

    @Nullable
    public String getExtra() {
        return extra;
    }
}
