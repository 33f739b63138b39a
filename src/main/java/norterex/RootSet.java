/*
 * An immutable set of the refs a log starts from, compared by content: two RootSets with the same
 * refs are equal and hash alike.
 */
package norterex;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The refs a log is rooted at. */
public final class RootSet {
    @NotNull
    private final Set all;

    private RootSet(@NotNull Set all) {
        this.all = all;
    }

    @NotNull
    public static RootSet of(@NotNull Collection refs) {
        // Set.copyOf makes an unmodifiable copy, drops duplicates and throws on null elements, so
        // getAll can hand out the set itself.
        return new RootSet(Set.copyOf(refs));
    }

    @NotNull
    public Set getAll() {
        return all;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        return obj instanceof RootSet other && all.equals(other.all);
    }

    @Override
    public int hashCode() {
        return all.hashCode();
    }
}
