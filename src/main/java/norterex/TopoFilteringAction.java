package norterex;

import org.jetbrains.annotations.NotNull;

/** The log window's check item Topological Filtering: a filtered graph keeps the matching commits linked as in the history. */
final class TopoFilteringAction extends Action2 {
    @NotNull
    private final GraphLogFilter filter;
    @NotNull
    private final CommitViewSettings settings;

    TopoFilteringAction(@NotNull GraphLogFilter filter, @NotNull CommitViewSettings settings) {
        this.filter = filter;
        this.settings = settings;
        setCheckable(true);
    }

    @Override
    public boolean isChecked() {
        return filter.isIncludeMerges();
    }

    @Override
    protected void execute() {
        final boolean topological = !filter.isIncludeMerges();
        settings.setTopoFiltering(topological);
        filter.setIncludeMerges(topological);
    }
}
