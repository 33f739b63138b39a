/*
 * Checks the status text that a working-tree scan produces. The test builds a repository with one
 * modified, one staged and one untracked file, then puts a FileTreeView in an open shell and wires
 * a TreeListener to its tree model, a RefreshQueue on the app's executor, a RepoService and the
 * working-tree settings. scan() shows a scanning text at once; await pumps events until the model
 * stops scanning, and then the label text is compared. After everything is committed, a second
 * scan must report a clean tree.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.miratra.norterex.AppContext;
import com.miratra.norterex.transport.ssh.SshAskPassUiRegistry;

/** A repository tab scans its working tree in its task queue and its status bar tells what the scan found. */
class TreeListenerTest {
    @TempDir
    Path temp;
    private Display display;
    private Shell window;

    @BeforeEach
    void startUi() {
        display = Display.getDefault();
        window = new Shell(display);
        window.open();
    }

    @AfterEach
    void stopUi() {
        Cleanup.runAll();
        display.dispose();
    }

    @Test
    void theStatusBarShowsTheChangesTheScanOfTheWorkingTreeFound() throws Exception {
        Path work = GitFixture.init(temp.toRealPath(), "repo");
        GitFixture.commit(work, "A", "a.txt", "a");
        // a.txt is modified after its commit, b.txt is newly staged and c.txt stays untracked,
        // which gives "2 changed files (1 staged), 1 untracked file".
        Files.writeString(work.resolve("a.txt"), "changed");
        Files.writeString(work.resolve("b.txt"), "staged");
        GitFixture.git(work, "add", "b.txt");
        Files.writeString(work.resolve("c.txt"), "untracked");

        AppContext app = new AppContext(0, new SshAskPassUiRegistry(), new AppState(
                new AppSettings(new UserConfigStore(temp.resolve("settings.properties"))), new RepoMap(), new WindowGroups(List.of(), List.of())));
        ErrorReporter reporter = Cleanup.getShellTrackers().create(window);
        FileTreeView statusBar = new FileTreeView(window, reporter);
        TreeListener scanner = new TreeListener(statusBar.getTreeModel(), new RefreshQueue(app.getExecutor()), new RepoService(app, reporter),
                                                new WorkingTreeSettings(app.getConfigStore()), new DisposableTargetImpl(display));
        ConversationRef repository = ConversationRef.rootFor(work, FileSystemAccess.create(null, null), OpenMode2.DEFAULT);

        scanner.scan(repository);
        // Read before any event is dispatched, so scan() must set the scanning text itself, before
        // the queued work completes.
        assertEquals("Scanning the working tree...", text(statusBar));
        await(() -> !statusBar.getTreeModel().isScanning());
        assertEquals("2 changed files (1 staged), 1 untracked file", text(statusBar));

        // add -A followed by a commit leaves nothing changed and nothing untracked for the second
        // scan.
        GitFixture.git(work, "add", "-A");
        GitFixture.git(work, "commit", "-q", "-m", "B");
        scanner.scan(repository);
        await(() -> !statusBar.getTreeModel().isScanning());
        assertEquals("Working tree clean", text(statusBar));
    }

    /**
     * Reads the first child of the view's control, cast to a Label; the view's layout must keep
     * that order for the casts to hold.
     */
    private static String text(FileTreeView statusBar) {
        return ((Label) ((Composite) statusBar.getControl()).getChildren()[0]).getText();
    }

    /**
     * Polls for up to 20 seconds; when nothing is pending, a 50 ms no-op timer wakes sleep() so
     * the scanning flag is checked again.
     */
    private void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("scan not done");
            }
            if (!display.readAndDispatch()) {
                display.timerExec(50, () -> {
                });
                display.sleep();
            }
        }
    }
}
