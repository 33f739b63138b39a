package norterex;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Decides which parents of a commit the log follows. DEFAULT follows all parents; a factory
 * made with of(expanded) follows only first parents, except for the expanded commits.
 */
public final class CommitSetFactory {
    public static final CommitSetFactory DEFAULT = new CommitSetFactory(null);

    @Nullable
    private final Set<CommitId> expanded;

    @NotNull
    public static CommitSetFactory of(@NotNull Set<CommitId> expanded) {
        return new CommitSetFactory(Set.copyOf(expanded));
    }

    private CommitSetFactory(@Nullable Set<CommitId> expanded) {
        this.expanded = expanded;
    }

    /**
     * Equal keys give equal graphs.
     */
    @Nullable
    public Object getKey() {
        return expanded;
    }

    /**
     * A scope for one walk from the given root commits.
     */
    @NotNull
    public AncestorScope scopeFor(@NotNull Set<CommitId> roots) {
        return new AncestorScope(expanded, new HashSet<>(roots));
    }
}
