package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** Ask AI about each of the selected commits on its own; the answers go into each commit's Ask AI note. */
final class CommitNotesTarget implements AskTarget {
    @NotNull
    private final List<Commit2> commits;

    CommitNotesTarget(@NotNull List<Commit2> commits) {
        this.commits = List.copyOf(commits);
    }

    @Override
    @NotNull
    public List<AskCommit> getCommits() {
        return commits.stream().map(commit -> (AskCommit) new SingleCommitTarget(commit, null)).toList();
    }

    @Override
    @NotNull
    public String getDescription() {
        return "each commit";
    }
}
