package norterex;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The commits a compacted history graph shows expanded because they were revealed; reset when the view changes.
 */
final class GraphScroller {
    private final Set<CommitId> anchors = new HashSet<>();

    /** Expands the commits too; true when one was not expanded yet, so the graph must be loaded again. */
    boolean revealAll(@NotNull Set<CommitId> commitIds) {
        return anchors.addAll(commitIds);
    }

    @NotNull
    Set<CommitId> getAnchors() {
        return Set.copyOf(anchors);
    }

    void reset() {
        anchors.clear();
    }
}
