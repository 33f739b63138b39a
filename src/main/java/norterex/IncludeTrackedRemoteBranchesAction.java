package norterex;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/** The log window's check item whether the graph starts from the remote branches the local branches track, too. */
final class IncludeTrackedRemoteBranchesAction extends Action2 {
    @NotNull
    private final BooleanSupplier included;
    @NotNull
    private final Consumer<Boolean> select;

    IncludeTrackedRemoteBranchesAction(@NotNull BooleanSupplier included, @NotNull Consumer<Boolean> select) {
        this.included = included;
        this.select = select;
        setCheckable(true);
    }

    /** The log view's item (LogGraphView): kept in the commit view settings. */
    IncludeTrackedRemoteBranchesAction(@NotNull CommitViewSettings settings) {
        this(settings::isIncludeTrackedBranches, settings::setIncludeTrackedBranches);
    }

    @Override
    public boolean isChecked() {
        return included.getAsBoolean();
    }

    @Override
    protected void execute() {
        select.accept(!included.getAsBoolean());
    }
}
