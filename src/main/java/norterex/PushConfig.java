package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where a branch is pushed: the remote and its branch (null: the remote's branch of the local branch's name), and
 * whether the remote's branch lacks commits of the local one, so the branch must be pushed before a pull request of
 * it can be made.
 */
final class PushConfig {
    @NotNull
    final Remote remote;
    @Nullable
    final BranchRef2 target;
    final boolean needsPullRequest;

    PushConfig(@NotNull Remote remote, @Nullable BranchRef2 target, boolean needsPullRequest) {
        this.remote = remote;
        this.target = target;
        this.needsPullRequest = needsPullRequest;
    }
}
