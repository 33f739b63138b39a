package norterex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

/** The commits a CI status load asks for: the branches' tip commits, and which branches point to each. */
final class StatusRequest {
    /** A branch and its tip commit. */
    record Tip(@NotNull BranchRef2 branch, @NotNull CommitId commitId) {
        @NotNull
        CommitId getCommitId() {
            return commitId;
        }
    }

    private final @NotNull List<Tip> commits = new ArrayList<>();
    private final @NotNull Map<CommitId, Set<BranchRef2>> refs = new HashMap<>();

    StatusRequest(@NotNull Map<BranchRef2, CommitId> tips) {
        tips.forEach((branch, commit) -> {
            commits.add(new Tip(branch, commit));
            refs.computeIfAbsent(commit, k -> new HashSet<>()).add(branch);
        });
    }

    @NotNull
    List<Tip> getCommits() {
        return commits;
    }

    /** Maps a commit to the branches that point to it (none for another commit). */
    @NotNull
    Function<CommitId, Set<BranchRef2>> getRefResolver() {
        return id -> refs.getOrDefault(id, Set.of());
    }
}
