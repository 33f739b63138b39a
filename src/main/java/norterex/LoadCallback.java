package norterex;

import org.jetbrains.annotations.NotNull;

/** Receives the history pane's overlap results: the graph table paints its Overlap column again, or an error is shown. */
final class LoadCallback implements ResultListener {
    @NotNull
    private final HistoryPanel panel;
    private final ErrorReporter reporter;

    LoadCallback(@NotNull HistoryPanel panel, ErrorReporter reporter) {
        this.panel = panel;
        this.reporter = reporter;
    }

    @Override
    public void onCompleted() {
        panel.commitGraph.updateGraph();
    }

    @Override
    public void onError(@NotNull RepositoryException exception) {
        ErrorDialogs.showError("sgLogGraphOverlapError", "Overlaps", "Error calculating overlaps of commits.",
                               "If the error persists, consider disabling overlap calculation by disabling the column in the graph.",
                               false, reporter, new DialogOption[0]);
    }
}
