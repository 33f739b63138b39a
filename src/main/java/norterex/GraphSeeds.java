package norterex;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What the history graph is loaded from: the ref selection, the commits to include as well, and the scroll offset. */
final class GraphSeeds {
    private final @NotNull RefSelection2 selection;
    private final @NotNull Set seedIds;
    private final int offset;

    GraphSeeds(@NotNull RefSelection2 selection) {
        this(selection, Set.of(), false, 0);
    }

    // includeSeeds is always !seedIds.isEmpty() (HistoryPanel.buildQuery), so it is not kept
    GraphSeeds(@NotNull RefSelection2 selection, @NotNull Set seedIds, boolean includeSeeds, int offset) {
        this.selection = selection;
        this.seedIds = seedIds;
        this.offset = offset;
    }

    @NotNull RefSelection2 getSelection() {
        return selection;
    }

    @NotNull Set getSeedIds() {
        return seedIds;
    }

    /** These seeds with {@code commitId} included too (this when it is null or already included). */
    @NotNull GraphSeeds withCommit(@Nullable CommitId commitId) {
        if (commitId == null || seedIds.contains(commitId)) {
            return this;
        }
        Set ids = new HashSet(seedIds);
        ids.add(commitId);
        return new GraphSeeds(selection, ids, true, offset);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof GraphSeeds other && selection.equals(other.selection) && seedIds.equals(other.seedIds)
                && offset == other.offset;
    }

    @Override
    public int hashCode() {
        return Objects.hash(selection, seedIds, offset);
    }

    @Override
    public String toString() {
        return "GraphSeeds(" + selection + ", seeds=" + seedIds.size() + ", offset=" + offset + ")";
    }
}
