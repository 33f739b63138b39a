package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * How trees are read for a path lookup: initial cursor depth and id format.
 */
public final class TreeLookupOptions {
    final int depth;
    @NotNull final CommitLabels labels;

    public TreeLookupOptions(int depth, @NotNull CommitLabels labels) {
        this.depth = depth;
        this.labels = labels;
    }
}
