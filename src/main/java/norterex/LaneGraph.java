package norterex;

import java.util.Set;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A repository's commits laid out in branches (lanes): each branch has an index, a tip and its commits. */
public interface LaneGraph {
    /** The index range of the commits loaded. */
    @NotNull
    RangeInfo getRange();

    /** Hands the branches reachable from the roots to the visitor, until it answers false. */
    void forEachBranch(@NotNull Set roots, @NotNull LaneBranchVisitor visitor) throws RepositoryException;

    int getBranchIndex(@NotNull LaneBranch branch);

    int getCommitCount(@NotNull LaneBranch branch);

    /** Hands the branch's commits, tip first, to the visitor, until it answers false. */
    void forEachCommit(@NotNull LaneBranch branch, @NotNull Predicate<CommitId> visitor);

    /** The branch a commit lies on (with first parents preferred). */
    @Nullable
    LaneBranch findBranch(@NotNull CommitId commit, boolean firstParent);

    @NotNull
    BranchStatus getStatus(@NotNull LaneBranch branch);

    /** Whether all of the branch's commits are loaded. */
    boolean isComplete(@NotNull LaneBranch branch);
}
