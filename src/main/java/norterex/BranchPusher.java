package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Makes a hosting provider's pull request of a branch that is on the provider's repository. */
interface BranchPusher {
    /**
     * Creates the pull request of the branch (local, or the remote branch of the remote) into the target branch, the
     * provider repository's default branch when null.
     */
    void push(@NotNull BranchRef2 branch, @Nullable BranchRef2 target, @Nullable RemoteInfo remote) throws RepositoryException;
}
