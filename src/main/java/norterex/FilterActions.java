package norterex;

import java.util.List;
import java.util.function.Supplier;

import com.miratra.norterex.ActionIds;

import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

/**
 * Edit's Filter Commits and Filter Files: the focus goes into the graph's commit filter (the History view shown first
 * when the view has no graph) or into the filter field of the files pane the view shows; what is typed there filters.
 */
final class FilterActions {
    private FilterActions() {
    }

    @NotNull
    static List<Action2> create(@NotNull StateProvider stateProvider, @NotNull Supplier<RepoControls> shownTab) {
        return List.of(create("Filter Commits", ActionIds.filterCommits, false, stateProvider, shownTab),
                       create("Filter Files", ActionIds.filterFiles, true, stateProvider, shownTab));
    }

    @NotNull
    private static Action2 create(@NotNull String text, @NotNull Event2 id, boolean files, @NotNull StateProvider stateProvider,
                                  @NotNull Supplier<RepoControls> shownTab) {
        final Action2 action = new Action2(text) {
            @Override
            protected void execute() {
                final RepoControls controls = shownTab.get();
                if (controls == null) {
                    return;
                }
                final ViewType mode = stateProvider.getMode();
                if (!files && (mode == ViewType.wt || mode == ViewType.agentFull)) {
                    stateProvider.setMode(ViewType.history, null);
                }
                // once the view shows its panes
                Display.getCurrent().asyncExec(() -> {
                    if (shownTab.get() == controls) {
                        controls.focusFilter(files);
                    }
                });
            }

            @Override
            protected boolean isEnabled() {
                return shownTab.get() != null && (!files || stateProvider.getMode() != ViewType.agentFull);
            }
        };
        action.bindTo(id);
        return action;
    }
}
