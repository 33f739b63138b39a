package norterex;

import com.miratra.norterex.ActionIds;
import com.miratra.norterex.AppContext;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A repository's page of the log window as the program builds it: the LogGraphView over the repository's log
 * cache, its graph tab (the filter field, the bar with Back / Go to HEAD and the options menu, the filter bars and the
 * graph), its actions registered under their ids with the labels LogActions/GraphActions give them, and the first load
 * through the view's CommitGraphController.
 */
final class LogGraphPage implements RepositoryAccess, GraphHints {
    private static final Logger LOG = LoggerFactory.getLogger("norterex.log.graph.page");
    static final String permanentKey = "log.workingTree.permanent";

    @NotNull
    private final LogGraphView view;
    @NotNull
    private final Control control;
    @NotNull
    private final Map<Event2, Action2> actions = new HashMap<>();
    @NotNull
    private final ConfigStore config;
    @NotNull
    private WorkingTreeMode mode = WorkingTreeMode.ondemand;

    /**
     * Builds the page into the parent for the repository, whose cache LogGraphRepository.open made; {@code labelled} gives an
     * action its label for its id; {@code shown} runs after each graph the view installs.
     */
    LogGraphPage(@NotNull AppContext app, @NotNull Tab window, @NotNull TabHost host, @NotNull LogGraphRepository repository,
                 @NotNull String name, @NotNull Composite parent, @NotNull ColorLookup colorLookup,
                 @NotNull BiFunction<Action2, Event2, Action2> labelled, @NotNull Runnable shown) {
        config = app.getConfigStore();
        final ErrorReporter reporter = window.getErrorReporter();
        final ViewSettings viewSettings = new ViewSettings(Cleanup.getTheme());
        final LogCache cache = Check.notNull(repository.getNodeCache());
        view = new LogGraphView(repository, null, app, LayoutFilter.DEFAULT, viewSettings, NoteStore.create(),
                                RepoService.createClientFactory(app), new ControlTarget(window, reporter), repository, new ChangeSet(), this,
                                null, context -> RenameTracking.DEFAULT, this, colorLookup, null, WorkflowManager.DEFAULT,
                                app.getExecutor()::execute, shown, reporter);
        view.setContext(LogViewController.create(cache.getLog(), viewSettings, null, new LogModel(ThreadExecutor.DIRECT), StatusListener.NO_OP,
                                                 () -> name, new RowCache(), app.getConfig()), null, app.getCommitViewSettings());
        control = view.createTab(host).createControl(parent);
        final Action2 permanent = new Action2() {
            {
                setCheckable(true);
            }

            @Override
            public boolean isChecked() {
                return config.getBoolean(permanentKey, false);
            }

            @Override
            protected void execute() {
                config.setBoolean(permanentKey, !isChecked());
                apply();
            }
        };
        actions.put(ActionIds.logWorkingTreeIndexPermanent, labelled.apply(permanent, ActionIds.logWorkingTreeIndexPermanent));
        // after a change of the tracked-branches view setting the view's controller loads its graph again (from the roots the
        // setting gives)
        view.registerActions(actions::get, (id, action) -> actions.put((Event2) id, labelled.apply(
            id == ActionIds.includeTrackedRemoteBranches ? reloading((Action2) action) : (Action2) action, (Event2) id)));
        view.buildMenu(actions::get);
        view.updateLayout();
        view.getController().refreshAsync(UpdateMode.RESET, true, null, Set.of());
    }

    /** The check action, loading the view's graph again after each change. */
    @NotNull
    private Action2 reloading(@NotNull Action2 action) {
        return new Action2() {
            {
                setCheckable(true);
            }

            @Override
            public boolean isChecked() {
                return action.isChecked();
            }

            @Override
            protected void execute() {
                action.run();
                view.getController().refreshAsync(UpdateMode.RESET, true, null, Set.of());
            }
        };
    }

    @NotNull
    LogGraphView getView() {
        return view;
    }

    @NotNull
    Control getControl() {
        return control;
    }

    @Nullable
    Action2 getAction(@NotNull Event2 id) {
        return actions.get(id);
    }

    void dispose() {
        view.dispose();
        control.dispose();
    }

    /** The view reveals commits and offers the working tree's row. */
    @Override
    public boolean isEnabled() {
        return true;
    }

    /** Always Show Working Tree and Index keeps the working tree's row shown; else it shows on demand or for now. */
    @NotNull
    @Override
    public WorkingTreeMode getMode() {
        return config.getBoolean(permanentKey, false) ? WorkingTreeMode.temporary : mode;
    }

    @Override
    public void setMode(@NotNull WorkingTreeMode mode) {
        this.mode = mode;
    }

    /** The graph is installed again with the mode. */
    @Override
    public void apply() {
        view.getController().forceRefresh();
    }

    @NotNull
    @Override
    public LayoutStrategy getLayoutStrategy() {
        return LayoutStrategy.DEFAULT;
    }

    @Override
    public void logStat(String message) {
        LOG.debug(message);
    }
}
