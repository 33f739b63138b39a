package norterex;

import java.util.List;

import com.miratra.norterex.AppContext;
import org.jetbrains.annotations.NotNull;

/**
 * The history graph's drop group: refs dragged from the branch panes onto the row of the current branch are merged into
 * it by the ItemExecutor (after its clean check), as the branch panes do for a drop onto the current branch.
 */
final class FilterGroupImpl implements FilterGroup {
    private final @NotNull CommandTask task;
    private final @NotNull ItemExecutor executor;
    private final boolean betweenRows;
    private final @NotNull StateProvider stateProvider;

    FilterGroupImpl(@NotNull HistoryPanel panel, @NotNull AppContext app, @NotNull CommandTask task, @NotNull ItemExecutor executor,
                    boolean betweenRows, @NotNull ItemLookup cleanCheck, @NotNull StateProvider stateProvider) {
        this.task = task;
        this.executor = executor;
        this.betweenRows = betweenRows;
        this.stateProvider = stateProvider;
    }

    @Override
    public boolean accepts(@NotNull List dragged, @NotNull CommitEntry row, boolean between) {
        return !applicable(dragged, row, between).isEmpty();
    }

    @Override
    public boolean drop(@NotNull List dragged, @NotNull CommitEntry row, boolean between) {
        final List<DragItem> droppable = applicable(dragged, row, between);
        if (droppable.isEmpty()) {
            return false;
        }
        task.run(() -> executor.execute(droppable));
        return true;
    }

    // the dragged refs the row's current branch takes
    @NotNull
    private List<DragItem> applicable(@NotNull List dragged, @NotNull CommitEntry row, boolean between) {
        final ViewState state = stateProvider.getViewState();
        if (between && !betweenRows || state.event == null || state.details == null) {
            return List.of();
        }
        final ConversationRef repository = state.event.getRepository();
        final BranchRef2 current = repository.getBranch();
        if (current == null || !row.getItems().contains(current)) {
            return List.of();
        }
        final DragTarget target = new DragTarget(repository, current, BranchStatus.DEFAULT, true, row.getCommitKey());
        return executor.filterApplicable(dragged, target, state.event, state.details);
    }
}
