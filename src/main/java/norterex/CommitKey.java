package norterex;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A commit the history pane is to select or reveal; a null id stands for HEAD. */
public final class CommitKey {
    private final @Nullable CommitId id;

    public CommitKey(@Nullable CommitId id) {
        this.id = id;
    }

    public @Nullable CommitId getId() {
        return id;
    }

    /** The ids of the keys, in a set the caller may change. */
    @NotNull
    public static Set<CommitId> idsOf(@NotNull Set<CommitKey> keys) {
        Set<CommitId> ids = new HashSet<>();
        for (CommitKey key : keys) {
            ids.add(key.id);
        }
        return ids;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        return obj instanceof CommitKey other && Objects.equals(id, other.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return id != null ? id.toHexString() : "HEAD";
    }
}
