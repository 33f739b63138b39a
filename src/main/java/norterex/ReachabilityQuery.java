package norterex;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Whether a commit is reachable from some given commits. */
final class ReachabilityQuery {
    @NotNull
    private final Repository7 repository;
    private final Set<String> starts = new HashSet<>();
    @Nullable
    private CommitId target;

    ReachabilityQuery(@NotNull Repository7 repository) {
        this.repository = repository;
    }

    void add(@NotNull CommitId commit) {
        starts.add(commit.toHexString());
    }

    void setTarget(@NotNull CommitId target) {
        this.target = target;
    }

    boolean check() throws RepositoryException {
        if (target == null) {
            return false;
        }
        // the refs that contain the target: is one of them at a given commit?
        return repository.run(CommandOutput.NULL, CancelToken.NONE, "for-each-ref", "--contains", target.toHexString(), "--format=%(objectname)",
                              "refs/heads", "refs/tags", "refs/remotes").lines().anyMatch(line -> starts.contains(line.strip()))
               || starts.contains(target.toHexString());
    }
}
