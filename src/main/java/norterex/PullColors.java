package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The lane colour of a pull request's ref: the colour of the branch the pull request comes from. */
final class PullColors {
    private PullColors() {
    }

    @Nullable
    static CommitList colorFor(@NotNull PullRequest pull, @NotNull ConnectorColors colors) {
        final RefItem branch = pull.getBranch();
        return branch != null ? BranchColorAssigner.resolveColor(branch.getRef(), colors) : null;
    }
}
