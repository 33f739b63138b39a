/*
 * Drives a log view for one repository context. Each call to show either clears the view or builds
 * a new LogViewState, handing it the previous state, the cached row for that reader and a sink for
 * the rows it produces. The sink reports each row to the status listener, makes it the current row
 * and caches it under its own reader, so a later show of that reader starts from it. When the
 * listener delivers a refresh event, the current row is reported again and the view refreshed
 * asynchronously. bindFilter adds a branch row filter and a ref item filter on top of the base
 * class.
 */
package norterex;

import java.util.Collections;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LogViewController extends LogViewBase {
    private final LogContext repository;
    private final LazyRef fileCache = new LazyRef();
    private final StatusListener listener;
    private final RowCache cache;
    @NotNull
    private final AppSettings settings;
    private final Consumer sink;
    @Nullable
    private LogViewState currentView;

    public static LogViewController create(@NotNull LogContext repository, @NotNull ViewSettings viewSettings, @Nullable RefFilter refFilter, @NotNull LogModel model, @NotNull StatusListener listener, @NotNull ItemSource itemSource, @NotNull RowCache cache, @NotNull AppSettings settings) {
        return new LogViewController(model, repository, viewSettings, refFilter, listener, itemSource, cache, settings);
    }

    private LogViewController(@NotNull LogModel model, @NotNull LogContext repository, @NotNull ViewSettings viewSettings, @Nullable RefFilter refFilter, @NotNull StatusListener listener, @NotNull ItemSource itemSource, @NotNull RowCache cache, @NotNull AppSettings settings) {
        super(model, viewSettings, refFilter, itemSource);
        this.repository = repository;
        this.listener = listener;
        this.cache = cache;
        this.settings = settings;
        // Every row produced by a LogViewState passes through here: it is reported, made current
        // and stored in the cache keyed by the row's own reader, which is what show reads back
        // later.
        this.sink = (Consumer)((Consumer<LogRow>)row -> {
            listener.onChange(row);
            setCurrentRow(row);
            cache.put(row.getReader(), row);
            return;
        });
        // The current row is captured when the event arrives, not when the async task runs; if no
        // row is current the event is ignored.
        listener.onRefresh(o -> {
            LogRow logRow = getCurrentRow();
            if (logRow != null) {
                Cleanup.asyncExec(() -> {
                    listener.onChange(logRow);
                    this.refresh();
                }, (Object)this);
            }
            return;
        });
    }

    @Override
    public boolean isSelectable(@Nullable LogRow row) {
        return true;
    }

    /**
     * A null reader clears the current row and view but keeps the cache; null options also
     * overwrite the cached row for that reader with null, so the next show of it starts with no
     * row.
     */
    public void show(@Nullable ObjectReader reader, @Nullable ShowOptions options) {
        if (reader == null) {
            this.setCurrentRow(null);
            this.currentView = null;
            return;
        }
        if (options == null) {
            this.cache.put(reader, null);
            this.setCurrentRow(null);
            this.currentView = null;
            return;
        }
        boolean flag = options.isIncremental();
        LogRow row = this.cache.get(reader);
        // The new state replaces currentView but receives the old one as an argument, together
        // with the cached row, the sink and the incremental flag taken from the options.
        this.currentView = LogViewState.create(reader, this, this.listener, this.repository.getState(), this.fileCache, this.currentView, row, this.settings, (Consumer<LogRow>)this.sink, options.getRevisions(), options.getFilter(), options.getPaths(), options.getMode(), flag);
    }

    public void bindFilter(FilterExecutor executor, FilterSpec filterSpec, RowDecorator decorator) {
        // A BranchListItem passes as a one-element list when the executor shows all refs or its
        // ref is a local branch; every other item, branch or not, gets null.
        this.addRowFilter((RowFilter)item -> {
            if (item instanceof BranchListItem) {
                BranchListItem branchListItem = (BranchListItem)item;
                if (executor.showsAll() || branchListItem.getRef().isLocalBranch()) {
                    return Collections.singletonList(item);
                }
            }
            return null;
        });
        this.addItemFilter(new RefItemFilter(executor, filterSpec, decorator));
    }
}
