/*
 * Drives a real SWT window against a real git repository: the test creates an origin with a
 * feature/x branch, clones it, adds a local topic branch and a commit, loads the clone through
 * ModelRepository, then hands the loaded RepoModel to a BranchListPanel and a RefsPanel and reads
 * back the rows they render. The Display is set up in startUi and disposed in stopUi, after the
 * repository, the file monitor and the Cleanup tasks. Loading is asynchronous: callbacks store
 * each new model in the volatile field latest, and await spins the SWT event loop until a
 * condition on that model holds.
 */
package norterex;

import static norterex.GitFixture.commit;
import static norterex.GitFixture.git;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.miratra.norterex.AppContext;
import com.miratra.norterex.ThemeKeys;
import com.miratra.norterex.transport.ssh.SshAskPassUiRegistry;

/** The branch list pane shows the local branches of the tab's repository, the refs pane also its remote branches. */
class BranchPanesTest {
    @TempDir
    Path temp;

    private Display display;
    private Shell window;
    private FileMonitor2 monitor;
    private ModelRepository repository;
    /**
     * Set by the repository callbacks and polled by await; volatile so the loop sees a model
     * stored from another thread. It is null until the first model arrives.
     */
    private volatile RepoModel latest;

    @BeforeEach
    void startUi() {
        display = Display.getDefault();
        // Installs a theme built from ThemeKeys on the display before any pane is created.
        new ThemeBinder(display).setTheme(new ThemeManager(ThemeKeys.buildTheme(display)));
        window = new Shell(display);
        window.setLayout(new FillLayout());
        window.setSize(600, 400);
    }

    @AfterEach
    void stopUi() {
        // Teardown runs in a fixed order: the repository first, then the monitor it was built
        // with, then the registered cleanups, and the display last, because every widget belongs
        // to it. Either field is still null if the test failed before creating it.
        if (repository != null) {
            repository.dispose();
        }
        if (monitor != null) {
            monitor.stop();
        }
        Cleanup.runAll();
        display.dispose();
    }

    @Test
    void showTheLocalAndTheRemoteBranchesOfTheLoadedRepository() throws Exception {
        Path origin = GitFixture.init(temp.toRealPath(), "origin");
        commit(origin, "A", "a.txt", "a");
        git(origin, "branch", "feature/x");
        // The clone gets refs/remotes/origin/main and origin/feature/x; the topic branch and
        // commit B exist only in the clone, so main ends one commit ahead of origin/main.
        git(temp.toRealPath(), "clone", "-q", "origin", "clone");
        Path work = temp.toRealPath().resolve("clone");
        git(work, "branch", "topic");
        commit(work, "B", "b.txt", "b");

        // The settings file sits in the temp directory, so the test reads and writes no user
        // configuration.
        AppContext app = new AppContext(0, new SshAskPassUiRegistry(), new AppState(
                new AppSettings(new UserConfigStore(temp.resolve("settings.properties"))), new RepoMap(), new WindowGroups(List.of(), List.of())));
        WorktreeManager worktrees = worktrees(app, work);
        RepoModel model = load(app, work, worktrees);

        // as RepoControls makes them
        ModeSelectionController selection = new ModeSelectionController();
        ColorLookup colorLookup = new ColorLookup(display);
        ConnectorColors connectorColors = new ConnectorColors(colorLookup);
        Composite history = new Composite(window, 0);
        history.setLayout(new FillLayout());
        Composite refs = new Composite(window, 0);
        refs.setLayout(new FillLayout());
        // The local panel is built on the history composite and the refs panel on the refs
        // composite; find later searches each panel's control for its Table.
        BranchListPanel localPanel = new BranchListPanel(selection, connectorColors, colorLookup, app.getDisplaySettings(),
                                                         new BranchViewOptions(app.getUserConfig()), app.getPreferences(), worktrees, history);
        RefsPanel remotePanel = new RefsPanel(selection, connectorColors, new RefFilter(app.getConfigStore()), worktrees, colorLookup,
                                              app.getConfigStore(), refs);
        window.open();

        // Both panels receive the model only after window.open: the local one through
        // setRepositoryState, the refs one through setSnapshot.
        localPanel.setRepositoryState(model);
        remotePanel.setSnapshot(model);

        Table branches = find(localPanel.getControl(), Table.class);
        List<String> localRows = new ArrayList<>();
        for (TableItem item : branches.getItems()) {
            localRows.add(localPanel.renderer.plainText((BranchListRow) item.getData()));
        }
        // Each local branch row is followed by a sub-row for the remote it tracks, so origin/main
        // sits between main and topic; topic was created without an upstream and has no sub-row.
        assertEquals(List.of("refs/heads/main", "refs/remotes/origin/main", "refs/heads/topic"), localRows);
        // the current branch is selected
        assertEquals("refs/heads/main", String.valueOf(localPanel.getModel().getSelectedItem()));
        // the row shows the branch's display name
        TextLayout label = new TextLayout(display);
        // The event carries the branches table as its widget, the only field the test sets before
        // sizeLabel fills the TextLayout with the row's label.
        Event event = new Event();
        event.widget = branches;
        localPanel.renderer.sizeLabel((BranchListRow) branches.getItem(0).getData(), label, event);
        // The label drops refs/heads/ and adds the worktree marker, because the clone is the main
        // worktree.
        assertEquals("main (main worktree)", label.getText());
        // and its sub-row the remote branch it tracks (main is a commit ahead of it)
        localPanel.renderer.sizeLabel((BranchListRow) branches.getItem(1).getData(), label, event);
        assertEquals("origin/main", label.getText());
        label.dispose();

        Table tree = find(remotePanel.getControl(), Table.class);
        List<String> refRows = new ArrayList<>();
        for (TableItem item : tree.getItems()) {
            refRows.add(remotePanel.model.describeRef((RefTreeNode) item.getData()));
        }
        // The three "?" rows are nodes for which describeRef gives no ref description; they
        // precede the local refs and the remote ones respectively.
        assertEquals(List.of("?", "current branch refs/heads/main", "local branch refs/heads/topic",
                             "?", "?", "remote branch refs/remotes/origin/feature/x", "remote branch refs/remotes/origin/main"), refRows);
    }

    /**
     * The monitor is kept in a field so stopUi can stop it. The WorktreeStore stub ignores no path
     * and deletes nothing, and the trailing callback does nothing.
     */
    private WorktreeManager worktrees(AppContext app, Path work) {
        monitor = FileMonitor2.create(null, work, ExcludeRules.DEFAULT, "test", app.getExecutor());
        return new WorktreeManager(new WorktreeStore() {
            @Override
            public boolean isIgnored(Path path) {
                return false;
            }

            @Override
            public void delete(Path path) {
            }
        }, app.getConfigStore(), monitor, app.getExecutor(), display::isDisposed, (root, reporter, label, stamp) -> {
        });
    }

    /**
     * Builds a ModelRepository for the clone with a DisposableTarget on the display. The listener
     * and the initialize callback both store each model they receive in latest, and the method
     * returns once a model has both UI state and repo info.
     */
    private RepoModel load(AppContext app, Path work, WorktreeManager worktrees) {
        DisposableTarget target = new DisposableTargetImpl(display);
        repository = new ModelRepository(new PathChange(work, work), app, new RefreshQueue(app.getExecutor()), new CommitLoader(), new CiService(),
                                         app.getExecutor(), worktrees, WorkflowManager.DEFAULT, new Object(), target, target.createShellTarget());
        repository.addListener((model, revelation, finished) -> latest = model);
        repository.initialize((model, reporter) -> latest = model);
        return await(model -> model.getUiState() != null && model.getRepoInfo() != null);
    }

    /**
     * Polls latest for up to 20 seconds, dispatching pending SWT events between checks. When no
     * event is pending, a 50 ms timer is scheduled so that display.sleep wakes and the condition
     * is rechecked even if nothing else arrives. On timeout the test fails with the last model
     * seen, which may be null.
     */
    private RepoModel await(Predicate<RepoModel> condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            RepoModel model = latest;
            if (model != null && condition.test(model)) {
                return model;
            }
            if (!display.readAndDispatch()) {
                display.timerExec(50, () -> {
                });
                display.sleep();
            }
        }
        throw new AssertionError("model not loaded: " + latest);
    }

    /**
     * Searches the widget tree depth first: it returns the control itself if it has the type,
     * otherwise the first match found among its children in order, or null if there is none.
     */
    private static <T extends Control> T find(Control control, Class<T> type) {
        if (type.isInstance(control)) {
            return type.cast(control);
        }
        if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
