package norterex;

import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The focus of a view mode: what the history graph is to reveal when it is loaded (a ref selection's focus). */
public abstract class Reveal {
    private final @NotNull Set other;
    private final boolean includeStashes;

    protected Reveal(@NotNull Set other, boolean includeStashes) {
        this.other = Set.copyOf(other);
        this.includeStashes = includeStashes;
    }

    /** The refs this focus reveals. */
    public abstract @NotNull Set emptyRefs();

    /** The commits to load the graph from so that the focus is part of it. */
    public abstract @NotNull Set resolveRefs(@NotNull RepositoryViewState state);

    @Override
    public int hashCode() {
        return Objects.hash(other, includeStashes);
    }

    @Override
    public boolean equals(@Nullable Object o) {
        return o != null && o.getClass() == getClass() && ((Reveal) o).includeStashes == includeStashes && ((Reveal) o).other.equals(other);
    }
}
