/*
 * Pairs a branch-state snapshot with the status computed for it and two flags, all fixed when the
 * instance is made.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The status a repository view keeps for the branch state it was made with. */
final class StatusCache {
    @NotNull
    private final GraphData branch;
    /**
     * May be null; create passes it through without a check.
     */
    @Nullable
    private final Object status;
    private final boolean dirty;
    private final boolean partial;

    private StatusCache(@NotNull GraphData branch, @Nullable Object status, boolean dirty, boolean partial) {
        this.branch = branch;
        this.status = status;
        this.dirty = dirty;
        this.partial = partial;
    }

    /**
     * The only way to build one; it forwards its arguments unchanged.
     */
    @NotNull
    static StatusCache create(@NotNull GraphData branch, @Nullable Object status, boolean dirty, boolean partial) {
        return new StatusCache(branch, status, dirty, partial);
    }
}
