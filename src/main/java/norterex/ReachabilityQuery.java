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
        String hex = target.toHexString();
        if (starts.contains(hex)) {
            return true;
        }
        // the commits reachable from a given commit but not from the target's parents: is the target one of them?
        for (String start : starts) {
            if (repository.run(CommandOutput.NULL, CancelToken.NONE, "rev-list", start, "^" + hex + "^@")
                          .lines().anyMatch(line -> line.strip().equals(hex))) {
                return true;
            }
        }
        return false;
    }
}
