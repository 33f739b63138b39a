package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The rows a column paints in one go: consecutive commit rows, the first at {@code top}, each {@code rowHeight} high.
 */
final class CommitGroup {
    @NotNull
    private final List<CommitEntry> commits;
    private final int top;
    private final int rowHeight;

    CommitGroup(@NotNull List<CommitEntry> commits, int top, int rowHeight) {
        this.commits = List.copyOf(commits);
        this.top = top;
        this.rowHeight = rowHeight;
    }

    @NotNull
    List<CommitEntry> getCommits() {
        return commits;
    }

    int getTop() {
        return top;
    }

    int getRowHeight() {
        return rowHeight;
    }
}
