package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A background AI worker of a repository tab (commit annotation, stash rewording), registered with the tab's
 * ExecutionContext.
 */
public interface CommitActionProvider {
    /** The tab's state after its selection changed (null: no repository shown); the worker starts the work it finds. */
    void initiate(@Nullable RevealTarget state);

    /**
     * The diff of a commit against its parent (against nothing if null), as git prints it; null if it has more than
     * {@code diffLimit} bytes.
     */
    @Nullable
    static byte[] computeDiff(@NotNull CommitId commitId, @Nullable CommitId parent, @Nullable java.util.List<String> paths, int diffLimit,
                              @Nullable Integer tokenLimit, @NotNull Repository7 repo) throws RepositoryException {
        java.util.List<String> args = new java.util.ArrayList<>(parent != null
            ? java.util.List.of("diff", "--no-color", "--no-ext-diff", parent.toHexString(), commitId.toHexString())
            : java.util.List.of("diff-tree", "-p", "--root", "--no-color", "--no-ext-diff", "--no-commit-id", commitId.toHexString()));
        if (paths != null) {
            args.add("--");
            args.addAll(paths);
        }
        byte[] diff = repo.run(CommandOutput.NULL, CancelToken.NONE, args.toArray(String[]::new)).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        return diff.length > diffLimit ? null : diff;
    }

    /** The same diff with the given number of context lines around each change (Ask AI). */
    @Nullable
    static byte[] computeDiff(@NotNull CommitId commitId, @Nullable CommitId parent, @Nullable java.util.List<String> paths, int diffLimit,
                              int contextLines, @NotNull Repository7 repo) throws RepositoryException {
        java.util.List<String> args = new java.util.ArrayList<>(parent != null
            ? java.util.List.of("diff", "--no-color", "--no-ext-diff", "-U" + contextLines, parent.toHexString(), commitId.toHexString())
            : java.util.List.of("diff-tree", "-p", "--root", "--no-color", "--no-ext-diff", "-U" + contextLines, "--no-commit-id", commitId.toHexString()));
        if (paths != null) {
            args.add("--");
            args.addAll(paths);
        }
        byte[] diff = repo.run(CommandOutput.NULL, CancelToken.NONE, args.toArray(String[]::new)).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        return diff.length > diffLimit ? null : diff;
    }
}
