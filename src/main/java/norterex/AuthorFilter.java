package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The log view's filter bar of the commit filter: says what the graph is filtered by; Reset clears the filter and tells the listener. */
final class AuthorFilter extends FilterBanner {
    @NotNull
    private final FilterBarListener listener;
    @NotNull
    private final GraphLogFilter filter;
    @NotNull
    private final Context viewModel;

    AuthorFilter(@NotNull FilterBarListener listener, @NotNull GraphLogFilter filter, @NotNull Context viewModel) {
        this.listener = listener;
        this.filter = filter;
        this.viewModel = viewModel;
    }

    @Override
    protected Action2 createAction() {
        return Action2.create("Reset", () -> listener.reset(true));
    }

    /** The graph installed in the view: the line names the filter it was loaded with and how many commits match. */
    void setGraph(@Nullable GraphLayout2 graph) {
        final TreeStateProvider active = filter.getFilter();
        if (graph == null || !(active instanceof LogTextFilter textFilter) || textFilter.text == null) {
            setText(null);
            return;
        }
        setText("Showing commits matching '" + textFilter.text + "' (" + viewModel.getCommits().size() + ")");
    }
}
