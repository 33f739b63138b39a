package norterex;

import org.jetbrains.annotations.NotNull;

/** What a log's commit source knows of a commit: the node (group of commits) it shows as. */
public final class CommitNodeInfo {
    @NotNull
    private final CommitId id;
    @NotNull
    private final CommitNodeGroup node;

    public CommitNodeInfo(@NotNull CommitId id, @NotNull CommitNodeGroup node) {
        this.id = id;
        this.node = node;
    }

    @NotNull
    public CommitId getId() {
        return id;
    }

    @NotNull
    public CommitNodeGroup getNode() {
        return node;
    }
}
