package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The compaction a log graph is built with: its mode, the commit set factory of the first-parent-only mode (the expanded
 * nodes) and the heads first-parent compaction keeps. Replaced as a whole so that a reader sees matching values.
 */
final class GraphState {
    @NotNull
    private final CompactionMode mode;
    @NotNull
    private final CommitSetFactory factory;
    @NotNull
    private final Set heads;

    GraphState(@NotNull CompactionMode mode, @NotNull CommitSetFactory factory, @NotNull Set heads) {
        this.mode = mode;
        this.factory = factory;
        this.heads = Set.copyOf(heads);
    }

    @NotNull
    CompactionMode getMode() {
        return mode;
    }

    @NotNull
    CommitSetFactory getFactory() {
        return factory;
    }

    @NotNull
    Set getHeads() {
        return heads;
    }
}
