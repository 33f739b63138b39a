package norterex;

import org.jetbrains.annotations.NotNull;

/** Hands the compare window's actions the window's current compare session (a ViewSession). */
public interface CompareProvider {
    @NotNull
    Object get();
}
