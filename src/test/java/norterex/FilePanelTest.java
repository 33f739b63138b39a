/*
 * Builds the working-tree view by hand inside a shell and checks what it lists for a repository
 * that has each kind of git status. The FileTreeView's tree model is shared: FilePanel renders it,
 * and TreeListener fills it by scanning the repository in the background. The test pumps events
 * until scanning ends, then compares the table rows, the state names and the status-bar label.
 * Unticking the sidebar's "Untracked Files" check box reaches FilePanel.applyFilter through the
 * InfoPanel callback, which drops the untracked row.
 */
package norterex;

import static norterex.GitFixture.commit;
import static norterex.GitFixture.git;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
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
 * The working-tree view lists the files git status reports (files pane, status bar); the sidebar's check box hides
 * the untracked ones.
 */
class FilePanelTest {
    @TempDir
    Path temp;

    private Display display;
    private Shell window;

    @BeforeEach
    void startUi() {
        display = Display.getDefault();
        new ThemeBinder(display).setTheme(new ThemeManager(ThemeKeys.buildTheme(display)));
        window = new Shell(display);
        window.setLayout(new FillLayout());
        // Fill layout and a fixed size give the files table room to lay out its rows.
        window.setSize(600, 400);
    }

    @AfterEach
    void stopUi() {
        Cleanup.runAll();
        display.dispose();
    }

    @Test
    void listsTheChangedStagedAndUntrackedFilesAndHidesUntrackedOnes() throws Exception {
        Path work = GitFixture.init(temp.toRealPath(), "repo");
        // commit takes alternating path and content arguments, so this commits a.txt and b.txt.
        commit(work, "A", "a.txt", "a", "b.txt", "b");
        // After these steps a.txt is modified, c.txt is added and staged, b.txt is removed and
        // staged, and d.txt is untracked.
        Files.writeString(work.resolve("a.txt"), "changed");
        Files.writeString(work.resolve("c.txt"), "new");
        git(work, "add", "c.txt");
        git(work, "rm", "-q", "b.txt");
        Files.writeString(work.resolve("d.txt"), "untracked");

        AppContext app = new AppContext(0, new SshAskPassUiRegistry(), new AppState(
                new AppSettings(new UserConfigStore(temp.resolve("settings.properties"))), new RepoMap(), new WindowGroups(List.of(), List.of())));
        DisposableTarget target = new DisposableTargetImpl(display);

        // as RepoControls builds the working-tree view
        Composite statusBar = new Composite(window, SWT.NONE);
        statusBar.setLayout(new FillLayout());
        // The file tree is hosted in the status-bar composite. Its tree model is the one FilePanel
        // displays and TreeListener fills.
        FileTreeView fileTree = new FileTreeView(statusBar, target.createShellTarget());
        WorkingTreeFilter filter = new WorkingTreeFilter(app.getWorkingTreeSettings(), app.getConfigStore());
        FilePanel files = new FilePanel(new RepoLayoutFactory().createLayout(window), new FileFilterSettings(), filter, new WtSelection());
        files.setModel(fileTree.getTreeModel());
        // This callback is the only link between the sidebar filter and the files pane, and the
        // check box below relies on it.
        new InfoPanel(window, filter, (changed, shown, enabled) -> files.applyFilter(changed, shown, enabled));
        window.open();

        TreeListener scanner = new TreeListener(fileTree.getTreeModel(), new RefreshQueue(app.getExecutor()),
                                                new RepoService(app, target.createShellTarget()), app.getWorkingTreeSettings(), target);
        scanner.scan(ConversationRef.rootFor(work, FileSystemAccess.create(null, null), OpenMode2.DEFAULT));
        // scan returns before the work is done, so events are pumped until the model reports that
        // it is no longer scanning.
        await(() -> !fileTree.getTreeModel().isScanning());

        Table table = find(files.getControl(), Table.class, null);
        assertEquals(List.of("a.txt", "b.txt", "c.txt", "d.txt"), rows(table));
        assertEquals(List.of("Modified", "Removed (staged)", "Added (staged)", "Untracked"),
                     files.getState().getFiles().stream().map(WorkingTreeFile::getStateName).toList());
        // Three files are changed: a, b and c. Two of them are staged: b and c. The one untracked
        // file is d.
        assertEquals("3 changed files (2 staged), 1 untracked file", find(statusBar, Label.class, null).getText());

        Button untracked = find(window, Button.class, "Untracked Files");
        untracked.setSelection(false);
        // A programmatic setSelection does not fire SWT.Selection, so the event is sent by hand to
        // run the filter listeners.
        untracked.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
        assertEquals(List.of("a.txt", "b.txt", "c.txt"), rows(table));
    }

    private void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        // Same loop as in the other UI tests: up to 20 seconds, with a 50 ms wake-up timer
        // whenever no event is pending.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("working tree not scanned");
            }
            if (!display.readAndDispatch()) {
                display.timerExec(50, () -> {
                });
                display.sleep();
            }
        }
    }

    private static List<String> rows(Table table) {
        // Collects each item's first-column text in display order.
        List<String> rows = new ArrayList<>();
        for (TableItem item : table.getItems()) {
            rows.add(item.getText());
        }
        return rows;
    }

    /** The first control of the type under the control (with the text, for a button). */
    static <T extends Control> T find(Control control, Class<T> type, String text) {
        // Searches depth-first, testing the control itself before its children. A non-null text
        // only ever matches a Button with exactly that label, for example find(window,
        // Button.class, "Untracked Files"). When nothing matches, the result is null.
        if (type.isInstance(control) && (text == null || control instanceof Button button && text.equals(button.getText()))) {
            return type.cast(control);
        }
        if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                T found = find(child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
