package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A view of the rows of a log (LogViewController): it shows the items of its current row, each passed through its row
 * filters (an item stays only where a filter gives it back), then through its item filters.
 */
public abstract class LogViewBase {
    @NotNull
    protected final LogModel model;
    @NotNull
    protected final ViewSettings viewSettings;
    @Nullable
    protected final RefFilter refFilter;
    @NotNull
    protected final ItemSource itemSource;
    private final List<RowFilter> rowFilters = new ArrayList<>();
    private final List<RefItemFilter> itemFilters = new ArrayList<>();
    private final List<Runnable> listeners = new ArrayList<>();
    @Nullable
    private LogRow currentRow;
    @NotNull
    private List items = List.of();

    protected LogViewBase(@NotNull LogModel model, @NotNull ViewSettings viewSettings, @Nullable RefFilter refFilter, @NotNull ItemSource itemSource) {
        this.model = model;
        this.viewSettings = viewSettings;
        this.refFilter = refFilter;
        this.itemSource = itemSource;
    }

    /** Whether the row can be selected in the view. */
    public abstract boolean isSelectable(@Nullable LogRow row);

    @Nullable
    protected final LogRow getCurrentRow() {
        return currentRow;
    }

    /** Shows the row (null: none). */
    protected final void setCurrentRow(@Nullable LogRow row) {
        currentRow = row;
        refresh();
    }

    protected final void addRowFilter(@NotNull RowFilter filter) {
        rowFilters.add(filter);
        refresh();
    }

    protected final void addItemFilter(@NotNull RefItemFilter filter) {
        itemFilters.add(filter);
        refresh();
    }

    /** Runs when the items the view shows changed. */
    public final void addListener(@NotNull Runnable listener) {
        listeners.add(listener);
    }

    /** The items shown, as the filters leave them. */
    @NotNull
    public final List getItems() {
        return items;
    }

    /** Filters the current row's items again. */
    public void refresh() {
        List shown = new ArrayList();
        final LogRow row = currentRow;
        if (row != null && isSelectable(row)) {
            for (Object item : row.getItems()) {
                if (rowFilters.isEmpty()) {
                    shown.add(item);
                    continue;
                }
                for (RowFilter filter : rowFilters) {
                    final List kept = filter.filter(item);
                    if (kept != null) {
                        shown.addAll(kept);
                        break;
                    }
                }
            }
        }
        for (RefItemFilter filter : itemFilters) {
            shown = filter.apply(shown);
        }
        items = shown;
        for (Runnable listener : List.copyOf(listeners)) {
            listener.run();
        }
    }
}
