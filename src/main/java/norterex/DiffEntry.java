package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A path as the index and the work tree have it. */
final class DiffEntry {
    /** The work tree's side of a path. */
    static final class WorkTree {
        @NotNull
        private final WorkStatus status;

        WorkTree(@NotNull WorkStatus status) {
            this.status = status;
        }

        @NotNull
        WorkStatus getStatus() {
            return status;
        }
    }

    @Nullable
    private final IndexState index;
    @NotNull
    private final WorkTree workTree;

    DiffEntry(@Nullable IndexState index, @NotNull WorkStatus workStatus) {
        this.index = index;
        this.workTree = new WorkTree(workStatus);
    }

    /** The index entry, null for a path the index doesn't have (untracked, ignored). */
    @Nullable
    IndexState getIndex() {
        return index;
    }

    @NotNull
    WorkTree getWorkTree() {
        return workTree;
    }
}
