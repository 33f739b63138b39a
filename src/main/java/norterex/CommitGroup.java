package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The commits a column's marks compare with (the Overlap column's selected or hovered commits).
 */
final class CommitGroup {
    @NotNull
    private final List<CommitEntry> commits;

    CommitGroup(@NotNull List<CommitEntry> commits) {
        this.commits = List.copyOf(commits);
    }

    @NotNull
    List<CommitEntry> getCommits() {
        return commits;
    }
}
