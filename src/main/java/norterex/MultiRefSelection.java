package norterex;

import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A focus on refs selected in a refs pane: the ref selection shows them, no commit is seeded for them. */
public class MultiRefSelection extends Reveal {

    private final @NotNull Set refs;

    public MultiRefSelection(@NotNull Set refs, @NotNull Set other, boolean includeStashes) {
        super(other, includeStashes);
        this.refs = Set.copyOf(refs);
    }

    @Override
    public @NotNull Set emptyRefs() {
        return refs;
    }

    @Override
    public @NotNull Set resolveRefs(@NotNull RepositoryViewState state) {
        return Set.of();
    }

    @Override
    public int hashCode() {
        return super.hashCode() ^ refs.hashCode();
    }

    @Override
    public boolean equals(@Nullable Object o) {
        return o instanceof MultiRefSelection selection && Objects.equals(refs, selection.refs) && super.equals(o);
    }
}
