package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The two trees a rename detection compares.
 */
final class TreeRange {
    @NotNull final CommitId oldTree;
    @NotNull final CommitId newTree;

    TreeRange(@NotNull CommitId oldTree, @NotNull CommitId newTree) {
        this.oldTree = oldTree;
        this.newTree = newTree;
    }
}
