/*
 * Holds a run's agent, options and times, built from either a live snapshot or a stored
 * conversation; update returns a copy that points at a selected turn.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The run a conversation view shows, and the turn of it that is selected (its id and label). */
public record StoreMetadata(@NotNull String agentId, @NotNull EditRequest options, long startedAt, long finishedAt,
                            long retrievedAt, @Nullable String notice) {
    static @NotNull StoreMetadata of(@NotNull SnapshotRef snapshot, long retrievedAt, @Nullable String notice) {
        return new StoreMetadata(snapshot.agentId(), snapshot.options(), snapshot.startedAt(), snapshot.finishedAt(), retrievedAt, notice);
    }

    static @NotNull StoreMetadata of(@NotNull StoredRef snapshot, long retrievedAt, @Nullable String notice) {
        return new StoreMetadata(snapshot.agentId(), snapshot.options(), snapshot.startedAt(), snapshot.finishedAt(), retrievedAt, notice);
    }

    /**
     * The turn id goes into retrievedAt and the label into notice, so getTimestamp and
     * getTurnLabel then return them; the rest is copied.
     */
    @NotNull StoreMetadata update(long turnId, @Nullable String label) {
        return new StoreMetadata(agentId, options, startedAt, finishedAt, turnId, label);
    }

    public long getTimestamp() {
        return retrievedAt;
    }

    public @Nullable String getTurnLabel() {
        return notice;
    }
}
