package norterex;

import com.miratra.norterex.ActionIds;
import com.miratra.norterex.AppContext;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The log window: the history of the repositories it shows, one tab each with the log view (LogGraphView: its
 * filter field, Back / Go to HEAD, the options menu and the commit graph its CommitGraphController loads) and, below it, the
 * selected commit's details. The window is titled with the selected repository's name.
 */
public final class LogTab extends Tab implements TabHost {
    private static final String loadingText = DisplayHelper.format("Loading");
    private static final Logger LOG = LoggerFactory.getLogger("norterex.log.window");

    private final Set<Repository5> repositories = new LinkedHashSet<>();
    private final Map<Repository5, RepositoryLog> logs = new LinkedHashMap<>();
    private final ColorLookup colorLookup;
    private final ActionRegistry labels = new ActionRegistry();
    private CTabFolder folder;
    // the path whose log the window shows; the root for the repositories' whole logs
    @NotNull
    private RelativePath logPath = RelativePath.ROOT;

    public LogTab(@NotNull AppContext app) {
        super(app, "log", TabMode.log);
        colorLookup = new ColorLookup(Cleanup.getDisplay());
        GraphActions.register(labels);
        LogActions.register(labels);
        init();
        setTitle("");
    }

    /** Opens a log window on the repositories, showing {@code active} (or the first). */
    @NotNull
    public static LogTab open(@NotNull AppContext app, @NotNull Set<Repository5> repositories, @Nullable Repository5 active) {
        final LogTab tab = new LogTab(app);
        tab.show();
        tab.addRepositories(repositories, active, true, true);
        return tab;
    }

    /** Opens a log window on the log of the repository's file or folder at {@code path} (the `log` request's). */
    @NotNull
    public static LogTab openPathLog(@NotNull AppContext app, @NotNull Repository5 repository, @NotNull RelativePath path) {
        final LogTab tab = new LogTab(app);
        tab.logPath = path;
        tab.show();
        tab.addRepositories(Set.of(repository), repository, true, true);
        return tab;
    }

    @NotNull
    @Override
    protected Control createContent(@NotNull Composite parent) {
        folder = new CTabFolder(parent, SWT.TOP | SWT.FLAT);
        folder.addListener(SWT.Selection, e -> {
            final RepositoryLog log = selectedLog();
            if (log != null) {
                setTitle(log.repository.getName());
            }
        });
        return folder;
    }

    /** Coming back to the window, its graphs follow what changed in the repositories meanwhile. */
    @Override
    protected void hookListeners(@NotNull Shell shell) {
        shell.addListener(SWT.Activate, e -> logs.values().forEach(RepositoryLog::refresh));
    }

    @Override
    protected void onDispose() {
        logs.values().forEach(RepositoryLog::dispose);
        logs.clear();
    }

    @NotNull
    @Override
    public Set<Repository5> getRepositories() {
        return Set.copyOf(repositories);
    }

    @Override
    public void addRepositories(@NotNull Set repositories, @Nullable Repository5 active, boolean select,
                                boolean activate) {
        for (Repository5 repository : (Set<Repository5>) repositories) {
            if (this.repositories.add(repository)) {
                final RepositoryLog log = new RepositoryLog(repository);
                logs.put(repository, log);
                log.load();
            }
        }
        final Repository5 shown = active != null ? active : (Repository5) Joiner.firstOrNull(repositories);
        if (select && shown != null && logs.containsKey(shown)) {
            folder.setSelection(logs.get(shown).item);
            setTitle(shown.getName());
        } else if (folder.getSelection() == null && !logs.isEmpty()) {
            final RepositoryLog first = logs.values().iterator().next();
            folder.setSelection(first.item);
            setTitle(first.repository.getName());
        }
        if (activate) {
            activate();
        }
    }

    /** The action with the label the log view's actions are registered with (GraphActions, LogActions). */
    @NotNull
    private Action2 labelled(@NotNull Action2 action, @NotNull Event2 id) {
        action.setText(labels.find(id).getLabel());
        action.bindTo(id);
        return action;
    }

    /** Selects the commit in the repository's graph; while the graph loads, once it is shown. */
    public void revealCommit(@NotNull Repository5 repository, @NotNull CommitId commit) {
        final RepositoryLog log = logs.get(repository);
        if (log == null) {
            return;
        }
        if (log.page == null || !log.shown) {
            log.pendingReveal = commit;
        } else {
            log.showCommit(commit);
        }
    }

    @Nullable
    private RepositoryLog selectedLog() {
        final CTabItem item = folder.getSelection();
        return item != null ? (RepositoryLog) item.getData() : null;
    }

    /**
     * One repository's tab: the log view over the repository's log cache (LogGraphPage), made once the cache is
     * read in the background, over the selected commit's details. Commits are revealed through the view's NodeRevealer.
     */
    private final class RepositoryLog implements DetailsListener {
        final Repository5 repository;
        final CTabItem item;
        // the place of the log view, above the details
        final Composite graphPlace;
        final SearchModel details;
        final WorkTreeMonitor monitor;
        @Nullable
        LogGraphPage page;
        // whether the view has shown a graph
        boolean shown;
        // the commit to select once the view shows its graph
        @Nullable
        CommitId pendingReveal;

        RepositoryLog(@NotNull Repository5 repository) {
            this.repository = repository;
            final SashForm sash = new SashForm(folder, SWT.VERTICAL);
            graphPlace = WidgetSetup.createComposite(sash);
            graphPlace.setLayout(new FillLayout());
            new Label(graphPlace, SWT.NONE).setText(loadingText);
            details = new SearchModel(new PanelHost(sash), app, this);
            details.setCount(0);
            // changes in the work tree (commits, stashes, edits made outside) read the repository again
            monitor = new WorkTreeMonitor(app.getWorktreeManager().getFileMonitor(), app.getExecutor());
            monitor.addListener(this::refresh);
            monitor.watch(repository.getPath());
            sash.setWeights(7, 3);
            item = new CTabItem(folder, SWT.NONE);
            item.setText(logPath.isRoot() ? repository.getName() : repository.getName() + ": " + logPath);
            item.setToolTipText(repository.getPath().toString());
            item.setControl(sash);
            item.setData(this);
        }

        /** Reads the repository's log cache in the background, then builds the log view, which loads its graph. */
        void load() {
            final ErrorReporter reporter = getErrorReporter();
            final CommitViewSettings settings = app.getCommitViewSettings();
            app.getExecutor().execute(() -> {
                try {
                    final LogGraphRepository opened = LogGraphRepository.open(repository.getPath(), logPath, RepoService.createClientFactory(app),
                                                                               settings::isIncludeTrackedBranches,
                                                                               () -> page != null ? page.getMode() == WorkingTreeMode.temporary : app.getConfigStore().getBoolean(LogGraphPage.permanentKey, false), LOG::debug, CancelToken.NONE);
                    // nothing goes to a window closed meanwhile (its display may be gone)
                    if (!isDisposed()) {
                        Cleanup.asyncExec(() -> build(opened), graphPlace);
                    }
                } catch (RepositoryException e) {
                    if (!isDisposed()) {
                        ErrorDialogs.showError(e, false, reporter);
                    }
                }
            });
        }

        private void build(@NotNull LogGraphRepository opened) {
            for (Control child : graphPlace.getChildren()) {
                child.dispose();
            }
            page = new LogGraphPage(app, LogTab.this, LogTab.this, opened, repository.getName(), graphPlace, colorLookup, LogTab.this::labelled,
                                    this::graphShown);
            page.getView().getModel().addListener(this::selectionChanged);
            // a right click on a row: the selected commit's menu, as the details offer it
            page.getView().getModel().setFallback(new MenuFiller() {
                @Override
                public void fillMenu(@NotNull Menu menu, @Nullable Point location) {
                    // GTK selects the right-clicked row before the menu is asked for, but tells it only after: the details follow first
                    selectionChanged();
                    details.fillCommitMenu(new ActionSink(false, menu));
                }

                @Override
                public void dispose() {
                }
            });
            // F5 in the graph reads the repository again, as the main window's Refresh does
            final Action2 refresh = new Action2() {
                @Override
                protected void execute() {
                    refresh();
                }
            };
            refresh.bindTo(ActionIds.refresh);
            refresh.setKeyStroke(KeyStroke.of(0, SWT.F5));
            page.getView().getModel().getViewModel().addAction(refresh);
            graphPlace.layout(true, true);
        }

        /** After each graph the view installs: a commit to reveal is revealed once. */
        private void graphShown() {
            shown = true;
            final CommitId reveal = pendingReveal;
            pendingReveal = null;
            if (reveal != null) {
                showCommit(reveal);
            }
        }

        /** Reads the repository again; the view installs a graph only if it changed. */
        void refresh() {
            if (page != null && shown) {
                page.getView().getController().refreshAsync(UpdateMode.DEFAULT, false, null, Set.of());
            }
        }

        private void selectionChanged() {
            final LogPanel graph = page.getView().getModel();
            final List selected = graph.getSelectedItems();
            final LogCache cache = page.getView().getController().getNodeCache();
            if (selected.size() == 1 && cache != null) {
                details.showDetails((CommitEntry) selected.getFirst(), cache.getLog().getLayout(), null, false);
            } else {
                details.setCount(selected.size());
            }
        }

        /** Reveals the commit through the view's revealer: its row is selected, a commit the graph lacks is loaded into it first. */
        @Override
        public void showCommit(@NotNull CommitId commitId) {
            if (page != null) {
                page.getView().getTaskQueue().reveal(new RevealRequest(commitId));
            }
        }

        @Override
        public void showDetail(@NotNull BranchRef2 branch) {
            if (page != null) {
                page.getView().getModel().selectRef(branch, this::showCommit, getErrorReporter());
            }
        }

        @Override
        public String toString() {
            return repository.getName();
        }

        void dispose() {
            monitor.dispose();
            if (page != null) {
                page.dispose();
            }
            details.dispose();
            item.dispose();
        }
    }
}
