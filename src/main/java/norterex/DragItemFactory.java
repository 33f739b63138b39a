package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Makes the items a branch pane puts into a drag. */
final class DragItemFactory {
    /** A ref of a repository, dragged. */
    record RefDragItem(@Nullable ConversationRef repository, @Nullable BranchRef2 ref, @NotNull BranchStatus status) implements DragItem {
        @Override
        public @Nullable BranchRef2 getRef() {
            return ref;
        }
    }

    private DragItemFactory() {
    }

    static @NotNull DragItem create(@NotNull ConversationRef repository, @NotNull BranchRef2 ref, @NotNull BranchStatus status) {
        return new RefDragItem(repository, ref, status);
    }

    /** A detached HEAD: no ref to name. */
    static @NotNull DragItem createSpecial(@NotNull BranchStatus status) {
        return new RefDragItem(null, null, status);
    }
}
