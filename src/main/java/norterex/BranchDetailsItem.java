package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What a branch-details action runs on: a repository shown in a window, with the commit selected there. */
interface BranchDetailsItem {
    /** The selected commit; the working tree's row counts only with {@code includeWorkingTree}; null without one. */
    @Nullable
    SelectedCommit getSelectedCommit(boolean includeWorkingTree);

    /** Whether a repository is there to run on. */
    boolean hasRepository();

    /** Whether the selected row is a commit (not the working tree's row). */
    boolean isCommitItem();

    /** Whether the selected row stands for HEAD (the working tree's row or the HEAD commit). */
    boolean isHeadItem();

    /** Whether the selected commit can be checked out: with {@code detached}, as a detached HEAD too. */
    boolean canCheckout(boolean detached);

    @NotNull
    DetailsSelection getSelection();

    /** The refs selected at the selected commit. */
    @NotNull
    Set<RefItem> getSelectedRefs();

    @NotNull
    RepositoryView getRepository();
}
