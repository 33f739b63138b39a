/*
 * Holds one snapshot of a repository's refs, set whole in the constructor and only read
 * afterwards. The sets are stored as given rather than copied, so later changes a caller makes to
 * them show through here. Branch lookups work on the union of local and remote branches.
 */
package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The refs of a repository as the branch list, the refs tree and the stashes view show them (RepoModel.getUiState()). */
public final class UiState {
    private final @Nullable RefItem head;
    private final @Nullable CurrentBranchItem currentBranch;
    private final @NotNull Set<RefItem> localBranches;
    private final @NotNull Set<RefItem> remoteBranches;
    private final @NotNull Set<RefItem> tags;
    /**
     * The element type is left open, and stashes are only held and returned.
     */
    private final @NotNull Set<?> stashes;

    public UiState(@Nullable RefItem head, @Nullable CurrentBranchItem currentBranch, @NotNull Set<RefItem> localBranches,
                   @NotNull Set<RefItem> remoteBranches, @NotNull Set<RefItem> tags, @NotNull Set<?> stashes) {
        this.head = head;
        this.currentBranch = currentBranch;
        this.localBranches = localBranches;
        this.remoteBranches = remoteBranches;
        this.tags = tags;
        this.stashes = stashes;
    }

    public @Nullable RefItem getHead() {
        return head;
    }

    /** The local branch HEAD points to; null when HEAD is detached. */
    public @Nullable CurrentBranchItem getCurrentBranch() {
        return currentBranch;
    }

    public @NotNull Set<RefItem> getLocalBranches() {
        return localBranches;
    }

    public @NotNull Set<RefItem> getRemoteBranches() {
        return remoteBranches;
    }

    public @NotNull Set<RefItem> getTags() {
        return tags;
    }

    public @NotNull Set<?> getStashes() {
        return stashes;
    }

    /** The local and the remote branches. */
    public @NotNull Set<RefItem> getBranches() {
        return Joiner.union(localBranches, remoteBranches);
    }

    public @Nullable RefItem findBranch(@NotNull BranchRef2 ref) {
        // A linear scan that returns the first branch whose ref is equal, or null if none is. If
        // refs repeat, iteration order decides which one is returned.
        for (RefItem item : getBranches()) {
            if (item.getRef().equals(ref)) {
                return item;
            }
        }
        return null;
    }

    public boolean hasRefs() {
        // Stashes are left out, so a repository that has only stashes counts as having no refs.
        return !localBranches.isEmpty() || !remoteBranches.isEmpty() || !tags.isEmpty();
    }
}
