/*
 * Builds a real Git repository with two stashes, loads it through a ModelRepository into a
 * RepoModel, and checks that a StashesPanel shown in an SWT shell lists the stashes newest first
 * and reports a click as a selection. Loading runs off the UI thread: repository callbacks store
 * each model in a volatile field, and await pumps the display's event loop until a model with UI
 * state arrives. startUi binds a theme and creates the shell before each test, and stopUi releases
 * the repository, the file monitor, registered cleanups and finally the display, in that order.
 */
package norterex;

import static norterex.GitFixture.commit;
import static norterex.GitFixture.git;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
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

/** The stashes pane lists the stashes of the repository the tab's model was loaded from, newest first. */
class StashesPanelTest {
    @TempDir
    Path temp;

    private Display display;
    private Shell window;
    private FileMonitor2 monitor;
    private ModelRepository repository;
    /**
     * Written by repository callbacks that may run on executor threads and read by await on the UI
     * thread, hence volatile.
     */
    private volatile RepoModel latest;

    @BeforeEach
    void startUi() {
        display = Display.getDefault();
        new ThemeBinder(display).setTheme(new ThemeManager(ThemeKeys.buildTheme(display)));
        window = new Shell(display);
        window.setLayout(new FillLayout());
        window.setSize(500, 300);
    }

    @AfterEach
    void stopUi() {
        // The repository and monitor are released while the display still exists; the display is
        // disposed last, after Cleanup.runAll.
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
    void listsTheStashesOfTheLoadedRepositoryAndSelectsOne() throws Exception {
        // toRealPath resolves symbolic links in the temporary directory, so the repository is
        // addressed by its canonical path.
        Path work = GitFixture.init(temp.toRealPath(), "repo");
        commit(work, "A", "a.txt", "a");
        Files.writeString(work.resolve("a.txt"), "first change");
        // Stashing cleans the work tree again, so the second edit becomes its own stash and pushes
        // this one down to stash@{1}.
        git(work, "stash", "push", "-q", "-m", "first");
        Files.writeString(work.resolve("a.txt"), "second change");
        git(work, "stash", "push", "-q", "-m", "second");

        AppContext app = new AppContext(0, new SshAskPassUiRegistry(), new AppState(
                new AppSettings(new UserConfigStore(temp.resolve("settings.properties"))), new RepoMap(), new WindowGroups(List.of(), List.of())));
        RepoModel model = load(app, work);

        StashesPanel panel = new StashesPanel(window, app);
        List<String> changes = new ArrayList<>();
        panel.addSelectionListener(() -> changes.add("selected"));
        window.open();
        panel.setModel(model);

        Table table = find(panel.getControl(), Table.class);
        // Newest first: the second push is stash@{0}.
        assertEquals(List.of("stash@{0}: On main: second", "stash@{1}: On main: first"), rows(table));

        // a click on the second row selects the older stash
        table.setSelection(1);
        // Table.setSelection does not notify selection listeners, so a mouse down and up pair is
        // sent as well, letting the panel handle it as a click.
        table.notifyListeners(SWT.MouseDown, new org.eclipse.swt.widgets.Event());
        table.notifyListeners(SWT.MouseUp, new org.eclipse.swt.widgets.Event());
        StashItem selected = panel.getModel().getSelectedStash();
        assertNotNull(selected);
        // Keeps everything after the first ": ", so a message such as "On main: first" yields
        // "first".
        assertEquals("first", selected.getMessage().substring(selected.getMessage().indexOf(": ") + 2));
        // The selected stash's commit must be the one git itself resolves stash@{1} to.
        assertEquals(git(work, "rev-parse", "stash@{1}"), selected.getCommitId().toHexString());
        // Exactly one notification arrived for setModel followed by the click.
        assertEquals(List.of("selected"), changes);
    }

    private RepoModel load(AppContext app, Path work) {
        monitor = FileMonitor2.create(null, work, ExcludeRules.DEFAULT, "test", app.getExecutor());
        // Stub store: no path is ignored and delete does nothing, so the worktree manager never
        // removes files during the test.
        WorktreeManager worktrees = new WorktreeManager(new WorktreeStore() {
            @Override
            public boolean isIgnored(Path path) {
                return false;
            }

            @Override
            public void delete(Path path) {
            }
        }, app.getConfigStore(), monitor, app.getExecutor(), display::isDisposed, (root, reporter, label, stamp) -> {
        });
        DisposableTarget target = new DisposableTargetImpl(display);
        repository = new ModelRepository(new PathChange(work, work), app, new RefreshQueue(app.getExecutor()), new CommitLoader(), new CiService(),
                                         app.getExecutor(), worktrees, WorkflowManager.DEFAULT, new Object(), target, target.createShellTarget());
        // Both the change listener and the initialize callback record the model; whichever runs
        // later leaves its model in latest.
        repository.addListener((model, revelation, finished) -> latest = model);
        repository.initialize((model, reporter) -> latest = model);
        // A model counts as loaded once it carries UI state.
        return await(model -> model.getUiState() != null);
    }

    private RepoModel await(Predicate<RepoModel> condition) {
        // Gives loading up to 20 seconds before failing.
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            RepoModel model = latest;
            if (model != null && condition.test(model)) {
                return model;
            }
            // With no event pending, a 50 ms timer is queued so display.sleep wakes and the loop
            // rechecks latest, which background threads set without waking the display.
            if (!display.readAndDispatch()) {
                display.timerExec(50, () -> {
                });
                display.sleep();
            }
        }
        // The message shows the last model seen, or null if none arrived.
        throw new AssertionError("model not loaded: " + latest);
    }

    private static List<String> rows(Table table) {
        List<String> rows = new ArrayList<>();
        for (TableItem item : table.getItems()) {
            rows.add(item.getText());
        }
        return rows;
    }

    /**
     * Depth-first pre-order search of the widget tree; returns the first control of the given
     * type, or null when there is none.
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
