/*
 * Builds a real two-commit Git repository and loads it through ModelRepository into a RepoModel.
 * It then puts a CommitFilesPanel, a SearchModel details pane and a ViewUpdater together in one
 * shell and hands them to a CommitFilesUpdater. The test drives the updater with two, one and zero
 * selected graph entries. After each selection, await pumps the SWT event loop until the file
 * table rows and the details StyledText show the expected content. startUi must run before load,
 * because load reads the display field. stopUi releases the repository and file monitor, then runs
 * Cleanup, and only after that disposes the display.
 */
package norterex;

import static norterex.GitFixture.commit;
import static norterex.GitFixture.git;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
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

/**
 * Selecting commits in the history: the commit-files pane lists the commit's files, the details pane shows the commit
 * (or the two compared commits), and a parent link there reveals the parent.
 */
class CommitFilesUpdaterTest {
    /**
     * JUnit gives each test a fresh directory; it holds both the repository and the settings file.
     */
    @TempDir
    Path temp;
    private Display display;
    private Shell window;
    private FileMonitor2 monitor;
    private ModelRepository repository;
    /**
     * Written by the repository's callbacks, which may run off the test thread, and read by the
     * polling in await; volatile makes each write visible to that loop.
     */
    private volatile RepoModel latest;

    @BeforeEach
    void startUi() {
        // Display.getDefault creates the display when none exists yet, so the test thread becomes
        // the UI thread that await later pumps.
        display = Display.getDefault();
        new ThemeBinder(display).setTheme(new ThemeManager(ThemeKeys.buildTheme(display)));
        window = new Shell(display);
        window.setLayout(new FillLayout());
        // A fixed size gives the details StyledText a real layout, so getLocationAtOffset yields
        // usable coordinates for the synthesized click.
        window.setSize(700, 500);
    }

    @AfterEach
    void stopUi() {
        // Both fields stay null when a test fails before load assigns them, so each is released
        // only if it was set.
        if (repository != null) {
            repository.dispose();
        }
        if (monitor != null) {
            monitor.stop();
        }
        // Registered cleanups run while the display is still alive; the display is disposed last.
        Cleanup.runAll();
        display.dispose();
    }

    @Test
    void selectedCommitsShowTheirFilesAndDetails() throws Exception {
        // toRealPath resolves any symbolic links in the temporary path, so the repository is
        // created at its canonical location.
        Path work = GitFixture.init(temp.toRealPath(), "repo");
        commit(work, "Add a", "a.txt", "a");
        commit(work, "Add b", "b.txt", "b");
        // HEAD~1 is the first commit ("Add a") and HEAD is the second ("Add b"); trim drops the
        // line end git prints before the id is parsed.
        CommitId a = CommitLabels.SHA1.parseId(git(work, "rev-parse", "HEAD~1").trim());
        CommitId b = CommitLabels.SHA1.parseId(git(work, "rev-parse", "HEAD").trim());

        // The settings file is placed inside the test's directory, so the context reads and writes
        // nothing outside it.
        AppContext app = new AppContext(0, new SshAskPassUiRegistry(), new AppState(
                new AppSettings(new UserConfigStore(temp.resolve("settings.properties"))), new RepoMap(), new WindowGroups(List.of(), List.of())));
        RepoModel model = load(app, work);
        // The commit index is what findEntry uses below to turn commit ids into selectable graph
        // entries.
        CommitIndex graph = model.getRefreshState();

        DisposableTarget target = new DisposableTargetImpl(display);
        Composite panes = new Composite(window, SWT.NONE);
        panes.setLayout(new FillLayout(SWT.VERTICAL));
        CommitFilesPanel files = new CommitFilesPanel(panes, app.getFileFilterSettings(), app.getConfigStore());
        // Receives every commit id the details pane asks to reveal, so the click below can be
        // checked.
        List<CommitId> revealed = new ArrayList<>();
        SearchModel details = new SearchModel(new PanelHost(panes), app, new DetailsListener() {
            @Override
            public void showCommit(CommitId commitId) {
                revealed.add(commitId);
            }

            @Override
            public void showDetail(BranchRef2 branch) {
            }
        });
        ViewUpdater changes = new ViewUpdater(new RepoService(app, target.createShellTarget()), new RefreshQueue(app.getExecutor()), target, panes);
        CommitFilesUpdater updater = new CommitFilesUpdater(files, details, changes, app, target);
        window.open();
        // The details are checked through the first StyledText found depth-first under the details
        // control.
        StyledText text = find(details.getControl(), StyledText.class);

        // A single selected entry: commit b added only b.txt, so that must be the only row.
        // Waiting for "branches" as well ensures the branch section has been rendered before the
        // asserts.
        updater.setSelection(List.of(graph.findEntry(b)), model.getRepoInfo(), graph, false);
        await(() -> rows().equals(List.of("b.txt")) && text.getText().contains("Add b") && text.getText().contains("branches"));
        assertTrue(text.getText().contains("parent " + CommitLabels.format(a)), text.getText());
        // Either name is accepted, because the initial branch name depends on the local Git
        // configuration.
        assertTrue(text.getText().contains("main") || text.getText().contains("master"), text.getText());

        // the parent's link reveals it in the tab
        int offset = text.getText().indexOf(CommitLabels.format(a), text.getText().indexOf("parent "));
        // One character past the start keeps the point inside the link rather than on its left
        // edge.
        Point at = text.getLocationAtOffset(offset + 1);
        Event click = new Event();
        click.button = 1;
        click.x = at.x;
        // getLocationAtOffset gives the top of the line; two pixels down lands inside the glyphs.
        click.y = at.y + 2;
        // Only a MouseUp with button 1 is sent, and it has to be enough to follow the link,
        // because no MouseDown precedes it.
        text.notifyListeners(SWT.MouseUp, click);
        // Exactly one reveal request must come back, and it must be for parent a.
        assertEquals(List.of(a), revealed);

        // Two selected entries switch the details to a comparison. The file list still shows only
        // b.txt, because that is the only file that differs between a and b.
        updater.setSelection(List.of(graph.findEntry(b), graph.findEntry(a)), model.getRepoInfo(), graph, false);
        await(() -> text.getText().contains("Changes between two commits"));
        assertTrue(text.getText().contains("Add a") && text.getText().contains("Add b"), text.getText());
        assertEquals(List.of("b.txt"), rows());

        // An empty selection must clear the file table and show the placeholder text.
        updater.setSelection(List.of(), model.getRepoInfo(), graph, false);
        await(() -> text.getText().contains("No commit selected."));
        assertEquals(List.of(), rows());
    }

    /**
     * Builds the file monitor and a worktree manager whose store ignores and deletes nothing, then
     * the repository. It waits until a model with refs and a commit index has arrived.
     */
    private RepoModel load(AppContext app, Path work) {
        // Kept in the field so that stopUi can stop it.
        monitor = FileMonitor2.create(null, work, ExcludeRules.DEFAULT, "test", app.getExecutor());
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
        // Kept in the field so that stopUi can dispose it.
        repository = new ModelRepository(new PathChange(work, work), app, new RefreshQueue(app.getExecutor()), new CommitLoader(), new CiService(),
                                         app.getExecutor(), worktrees, WorkflowManager.DEFAULT, new Object(), target, target.createShellTarget());
        // Both the change listener and the initialize callback store the newest model in latest.
        repository.addListener((model, revelation, finished) -> latest = model);
        repository.initialize((model, reporter) -> latest = model);
        // A model may arrive before its refs or commit index are filled in; waiting for both means
        // the returned model can look up both commits.
        await(() -> latest != null && latest.getRefs() != null && latest.getRefreshState() != null);
        return latest;
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Reads the first Table found depth-first in the window, which the assertions take to be
        // the commit-files list.
        for (TableItem item : find(window, Table.class).getItems()) {
            rows.add(item.getText());
        }
        return rows;
    }

    private void await(BooleanSupplier condition) {
        // Gives the UI 20 seconds. On timeout the error message lists the rows currently shown, to
        // tell what did appear.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not shown: " + rows());
            }
            // readAndDispatch returns false when no event is pending. The 50 ms no-op timer then
            // wakes sleep, so the condition is checked again at least that often, even when
            // nothing else posts an event.
            if (!display.readAndDispatch()) {
                display.timerExec(50, () -> {
                });
                display.sleep();
            }
        }
    }

    /**
     * A depth-first search that checks the control itself before its children; it returns the
     * first match, or null.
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
