package norterex;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Walks the commits of a loaded graph ({@link GraphNodes#newWalker()}) between two sides: the commits the started
 * ones reach and the added ones don't, and the other way round.
 */
public final class RevWalk {
    @NotNull
    private final GraphNodes graph;
    private final Set<CommitId> starts = new HashSet<>();
    private final Set<CommitId> added = new HashSet<>();

    RevWalk(@NotNull GraphNodes graph) {
        this.graph = graph;
    }

    /** Adds the commits only {@code from} reaches to ahead and those only {@code to} reaches to behind. */
    public static void collectBetween(@NotNull CommitId from, @NotNull CommitId to, @NotNull List ahead, @NotNull List behind,
                                      @NotNull RevWalk walker) {
        walker.start(from);
        walker.add(to);
        walker.collect(ahead, behind, null, false);
    }

    public void start(@NotNull CommitId commit) {
        starts.add(commit);
    }

    /** A commit of the other side (taken as Object, as the callers' raw streams hand it). */
    public void add(@NotNull Object commit) {
        added.add((CommitId) commit);
    }

    /** Adds the commits only the started ones reach to ahead and those only the added ones reach to behind. */
    public void collect(@NotNull List ahead, @NotNull List behind, @Nullable Set<CommitId> excluded, boolean firstParentOnly) {
        ahead.addAll(graph.between(starts, added));
        behind.addAll(graph.between(added, starts));
    }
}
