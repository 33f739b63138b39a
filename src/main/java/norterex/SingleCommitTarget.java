/*
 * Presents one commit as the subject of an AI question. It lists itself as its only commit and has
 * no base commit. Its diff scope is the given files when a list was passed; otherwise the scope is
 * left open (null).
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Ask AI about one commit's own change, or about the selected files of it. */
final class SingleCommitTarget implements AskTarget, AskCommit {
    @NotNull
    private final Commit2 commit;
    @Nullable
    private final List<?> files;

    SingleCommitTarget(@NotNull Commit2 commit, @Nullable List<?> files) {
        this.commit = commit;
        this.files = files;
    }

    @Override
    @NotNull
    public List<AskCommit> getCommits() {
        return List.of(this);
    }

    @Override
    @NotNull
    public String getDescription() {
        return files != null ? "the selected files of the commit" : "the commit";
    }

    @Override
    @NotNull
    public Commit2 getCommit() {
        return commit;
    }

    @Override
    @Nullable
    public Commit2 getBaseCommit() {
        return null;
    }

    @Override
    @Nullable
    public List<String> getDiffScope() {
        // Each entry becomes its String.valueOf text, so an empty list yields an empty scope
        // rather than null.
        return files != null ? files.stream().map(String::valueOf).toList() : null;
    }
}
