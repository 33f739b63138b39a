package norterex;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a log view shows of one repository's log (LogViewController.show): the row of the log's revisions, its path,
 * filter and compaction, and the repository's operation state. A row equal to the cached one is handed on as it is;
 * a view state that follows another makes the other stale.
 */
public final class LogViewState implements LogRow {
    @NotNull
    private final ObjectReader reader;
    @NotNull
    private final List<CommitId> revisions;
    @Nullable
    private final GitFlowSettings filter;
    @NotNull
    private final RelativePath paths;
    @NotNull
    private final CompactionMode mode;
    @Nullable
    private final RebaseStateType repositoryState;
    private final boolean incremental;
    private volatile boolean stale;

    private LogViewState(@NotNull ObjectReader reader, @NotNull List<CommitId> revisions, @Nullable GitFlowSettings filter,
                         @NotNull RelativePath paths, @NotNull CompactionMode mode, @Nullable RebaseStateType repositoryState,
                         boolean incremental) {
        this.reader = reader;
        this.revisions = List.copyOf(revisions);
        this.filter = filter;
        this.paths = paths;
        this.mode = mode;
        this.repositoryState = repositoryState;
        this.incremental = incremental;
    }

    /** Makes the view state of the repository's log and hands its row to the sink (the cached row if nothing changed); the previous state becomes stale. */
    @NotNull
    public static LogViewState create(@NotNull ObjectReader reader, @NotNull LogViewBase view, @NotNull StatusListener listener,
                                      @NotNull LogState state, @NotNull LazyRef fileCache, @Nullable LogViewState previous,
                                      @Nullable LogRow cached, @NotNull AppSettings settings, @NotNull Consumer<LogRow> sink,
                                      @NotNull List<CommitId> revisions, @Nullable GitFlowSettings filter, @NotNull RelativePath paths,
                                      @NotNull CompactionMode mode, boolean incremental) {
        if (previous != null) {
            previous.stale = true;
        }
        final LogViewState current = new LogViewState(reader, revisions, filter, paths, mode, state.getRepositoryState(), incremental);
        // the row last shown is kept by the view's file cache, so that an unchanged row is not shown anew
        fileCache.set(current);
        final LogRow row = current.equals(cached) ? cached : current;
        if (view.isSelectable(row)) {
            sink.accept(row);
        }
        return current;
    }

    public boolean isStale() {
        return stale;
    }

    public boolean isIncremental() {
        return incremental;
    }

    @Override
    @NotNull
    public ObjectReader getReader() {
        return reader;
    }

    /** The revisions the log starts from. */
    @Override
    @NotNull
    public List getItems() {
        return revisions;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LogViewState other && reader.equals(other.reader) && revisions.equals(other.revisions)
               && Objects.equals(filter, other.filter) && paths.equals(other.paths) && mode == other.mode
               && repositoryState == other.repositoryState && incremental == other.incremental;
    }

    @Override
    public int hashCode() {
        return Objects.hash(reader, revisions, paths, mode);
    }
}
