package norterex;

import org.jetbrains.annotations.Nullable;

/** What a model refresh can read of a repository. */
enum RepoKind {
    NORMAL,
    // a bare repository: no work tree, so no graph with working-tree changes to show
    WITHOUT_GRAPH,
    // HEAD is unborn: no commit and no refs yet, the graph is empty
    WITHOUT_REFS;

    static @Nullable RepoKind of(@Nullable ConversationRef root) {
        if (root == null) {
            return null;
        }
        if (root.getPath().equals(root.getRepoDir())) {
            return WITHOUT_GRAPH;
        }
        return root.getHeadCommit() != null ? NORMAL : WITHOUT_REFS;
    }
}
