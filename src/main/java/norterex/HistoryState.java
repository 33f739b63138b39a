package norterex;

import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the history pane last asked its graph to show: the view, the row colours, the refs of the refs view and which
 * ref labels the rows carry. A new query (another view or other refs) starts not refreshed, so the pane resets its
 * scroll anchors once when it installs the graph.
 */
final class HistoryState {
    @NotNull final ViewType viewType;
    @NotNull final StyleFactory columnSetup;
    /** The refs the refs view shows, null in the other views. */
    @Nullable final Set refFilters;
    final boolean reveal;
    final boolean sortByRefs;
    final boolean preservePhysicalBranch;
    /** Whether the view's rows are to carry tag labels (the graph table draws every ref label so far). */
    final boolean showTags;
    final boolean refreshed;

    private HistoryState(@NotNull ViewType viewType, @NotNull StyleFactory columnSetup, @Nullable Set refFilters, boolean reveal,
                         boolean sortByRefs, boolean preservePhysicalBranch, boolean showTags, boolean refreshed) {
        this.viewType = viewType;
        this.columnSetup = columnSetup;
        this.refFilters = refFilters;
        this.reveal = reveal;
        this.sortByRefs = sortByRefs;
        this.preservePhysicalBranch = preservePhysicalBranch;
        this.showTags = showTags;
        this.refreshed = refreshed;
    }

    /** The state before the first query. */
    @NotNull
    static HistoryState create(@NotNull ViewType viewType, @NotNull StyleFactory columnSetup, boolean showTags) {
        return new HistoryState(viewType, columnSetup, null, false, false, false, showTags, false);
    }

    /** The state of a new query; it stays refreshed only when the view and its refs are the same as before. */
    @NotNull
    static HistoryState create(@NotNull ViewType viewType, @Nullable Set refFilters, boolean reveal, @NotNull HistoryState previous) {
        final boolean same = previous.viewType == viewType && Objects.equals(previous.refFilters, refFilters);
        return new HistoryState(viewType, previous.columnSetup, refFilters, reveal, previous.sortByRefs,
                previous.preservePhysicalBranch, previous.showTags, same && previous.refreshed);
    }

    /** The same state, marked refreshed. */
    @NotNull
    static HistoryState copy(@NotNull HistoryState previous) {
        return new HistoryState(previous.viewType, previous.columnSetup, previous.refFilters, previous.reveal, previous.sortByRefs,
                previous.preservePhysicalBranch, previous.showTags, true);
    }

    /** The state the graph of a loaded model is installed with. */
    @NotNull
    static HistoryState create(@NotNull ViewType viewType, @NotNull StyleFactory columnSetup, boolean sortByRefs,
                               boolean preservePhysicalBranch, boolean showTags, @NotNull HistoryState previous) {
        return new HistoryState(viewType, columnSetup, previous.refFilters, previous.reveal, sortByRefs, preservePhysicalBranch,
                showTags, previous.refreshed);
    }
}
