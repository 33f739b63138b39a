package norterex;

import org.jetbrains.annotations.Nullable;

/** What a branch-details action runs on: a repository shown in a window, with the commit selected there. */
interface BranchDetailsItem {
    /** The selected commit; the working tree's row counts only with {@code includeWorkingTree}; null without one. */
    @Nullable
    SelectedCommit getSelectedCommit(boolean includeWorkingTree);

    /** Whether a repository is there to run on. */
    boolean hasRepository();
}
