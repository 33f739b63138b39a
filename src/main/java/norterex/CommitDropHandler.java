package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The graph's commit drops (CommitDndHandler): a commit dropped between two rows moves there, one dropped onto a row is moved
 * and squashed into that row's commit. (The present DragHandler is TreeDropTarget's row/gap drop check, another shape.)
 */
interface CommitDropHandler {
    boolean canDrag(@NotNull List selection, int localIndex);

    void moveCommit(@NotNull List selection, int localIndex);

    boolean canDropMoveSquash(@NotNull List selection, int sourceLocalIndex, int targetLocalIndex);

    void moveAndSquashCommit(@NotNull List selection, int sourceLocalIndex, int targetLocalIndex);
}
