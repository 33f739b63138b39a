package norterex;

import org.jetbrains.annotations.Nullable;

/** A ref dragged out of a branch pane; null for a detached HEAD. */
public interface DragItem {
    @Nullable
    BranchRef2 getRef();
}
