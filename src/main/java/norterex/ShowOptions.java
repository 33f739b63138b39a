package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What a log shows, as its row view (LogViewController.show) loads it: the revisions it starts from, its filter, the path it is of, its compaction, and whether it is still loading more. */
public final class ShowOptions {
    @NotNull
    private final List<CommitId> revisions;
    @Nullable
    private final GitFlowSettings filter;
    @NotNull
    private final RelativePath paths;
    @NotNull
    private final CompactionMode mode;
    private final boolean incremental;

    public ShowOptions(@NotNull List<CommitId> revisions, @Nullable GitFlowSettings filter, @NotNull RelativePath paths,
                       @NotNull CompactionMode mode, boolean incremental) {
        this.revisions = revisions;
        this.filter = filter;
        this.paths = paths;
        this.mode = mode;
        this.incremental = incremental;
    }

    @NotNull
    public List<CommitId> getRevisions() {
        return revisions;
    }

    @Nullable
    public GitFlowSettings getFilter() {
        return filter;
    }

    @NotNull
    public RelativePath getPaths() {
        return paths;
    }

    @NotNull
    public CompactionMode getMode() {
        return mode;
    }

    public boolean isIncremental() {
        return incremental;
    }
}
