package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How much below a path has changed or is to be scanned, from the path alone to its whole tree.
 */
public enum WatchScope {
    EMPTY,
    FILES,
    IMMEDIATES,
    INFINITY;

    // The same depths under the names file events and refresh requests use.
    public static final WatchScope EXACT = EMPTY;
    public static final WatchScope ENTRY = EMPTY;
    public static final WatchScope CONTENT = EMPTY;
    public static final WatchScope CHILDREN = IMMEDIATES;
    public static final WatchScope RECURSIVE = INFINITY;
    public static final WatchScope TREE = INFINITY;
    public static final WatchScope ALL = INFINITY;

    public static boolean covers(@NotNull WatchScope scope, @NotNull WatchScope required) {
        return scope.compareTo(required) >= 0;
    }

    @NotNull
    public static WatchScope merge(@Nullable WatchScope scope, @NotNull WatchScope other) {
        return scope == null || other.compareTo(scope) > 0 ? other : scope;
    }
}
