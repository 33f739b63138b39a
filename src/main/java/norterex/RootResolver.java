package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Resolves a log's root commit: a commit the node cache knows, else the commit the repository peels it to. */
public final class RootResolver {
    @NotNull
    private final Nodes nodes;

    public RootResolver(@NotNull Nodes nodes) {
        this.nodes = nodes;
    }

    @Nullable
    public CommitId resolve(@NotNull Translator translator, @NotNull Repository6 repository, @NotNull CancelCheckProgress progress) {
        if (progress.isCancelled()) {
            return null;
        }
        CommitId commit = translator.getCommitId();
        if (nodes.getNode(commit) != null) {
            return commit;
        }
        return Repository6.peelToCommitOrNull(commit, repository);
    }
}
