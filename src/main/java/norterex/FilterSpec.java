package norterex;

import org.jetbrains.annotations.NotNull;

/** Which items of a log view an item filter keeps. */
@FunctionalInterface
public interface FilterSpec {
    boolean matches(@NotNull Object item);
}
