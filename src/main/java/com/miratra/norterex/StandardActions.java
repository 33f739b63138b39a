package com.miratra.norterex;

import org.jetbrains.annotations.NotNull;

/** The actions of a standard window, made when its shell opens; its MenuBuilder puts them into the menus. */
public final class StandardActions {
    public StandardActions(@NotNull AppContext app) {
    }
}
