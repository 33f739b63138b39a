package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The graph's label of a branch that has a pull request: the pull request's number and title in place of the branch name. */
final class RefDrawer extends PointedRefLabel {
    RefDrawer(@NotNull PullRequest pull, @NotNull ChangeInfo info, @NotNull CommitLabelPainter shape, @Nullable SizedCellStyle bounds, int index) {
        super(info, pull.toString(), shape, bounds, index);
    }
}
