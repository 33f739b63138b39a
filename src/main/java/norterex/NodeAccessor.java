package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** How a commit walk reads and links the nodes of one node type: their index, commit, parents and parent links. */
public interface NodeAccessor<T> {
    int getIndex(@NotNull T node);

    void setIndex(@NotNull T node, int index);

    void resetIndex(@NotNull T node);

    @NotNull
    CommitId getCommit(@NotNull T node);

    @NotNull
    List getParents(@NotNull T node);

    void linkParent(@NotNull T node, @NotNull T parent);
}
