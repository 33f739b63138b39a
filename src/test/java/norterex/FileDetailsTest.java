/*
 * Checks that the working-tree changes pane shows a diff for each single selected file. A
 * temporary git repository holds four kinds of change: a file modified but not staged, a modified
 * and staged file, an untracked file, and a file newly added to the index. The working-tree status
 * is read once through a repository client. Each selection is then passed to FileDetails, and the
 * test pumps the SWT event loop until the pane's visible text matches. A last step selects all
 * four files and expects a count message instead of a diff.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.miratra.norterex.AppContext;
import com.miratra.norterex.ThemeKeys;
import com.miratra.norterex.transport.ssh.SshAskPassUiRegistry;

/** The working-tree changes pane shows the changes of the file selected in the working-tree files. */
class FileDetailsTest {
    @TempDir
    Path temp;
    private Display display;
    private Shell window;

    @BeforeEach
    void startUi() {
        // The theme is bound to the display before the shell or any pane is built.
        display = Display.getDefault();
        new ThemeBinder(display).setTheme(new ThemeManager(ThemeKeys.buildTheme(display)));
        window = new Shell(display);
        window.open();
    }

    @AfterEach
    void stopUi() {
        // Registered cleanups run first, while the display and its widgets are still alive.
        Cleanup.runAll();
        display.dispose();
    }

    @Test
    void theChangesPaneShowsTheSelectedFilesChanges() throws Exception {
        Path work = GitFixture.init(temp.toRealPath(), "repo");
        GitFixture.commit(work, "A", "a.txt", "old line\n");
        GitFixture.commit(work, "B", "b.txt", "old staged\n");
        // a.txt is now changed only in the working tree, and b.txt is changed and staged. c.txt
        // stays untracked, and d.txt is new in the index with no HEAD version.
        Files.writeString(work.resolve("a.txt"), "new line\n");
        Files.writeString(work.resolve("b.txt"), "new staged\n");
        GitFixture.git(work, "add", "b.txt");
        Files.writeString(work.resolve("c.txt"), "untracked line\n");
        Files.writeString(work.resolve("d.txt"), "added line\n");
        GitFixture.git(work, "add", "d.txt");

        // The settings file lives in the JUnit temp folder, so each run starts from empty
        // settings.
        AppContext app = new AppContext(0, new SshAskPassUiRegistry(), new AppState(
                new AppSettings(new UserConfigStore(temp.resolve("settings.properties"))), new RepoMap(), new WindowGroups(List.of(), List.of())));
        ErrorReporter reporter = Cleanup.getShellTrackers().create(window);
        ConversationRef repository = ConversationRef.rootFor(work, FileSystemAccess.create(null, null), OpenMode2.DEFAULT);
        RepoService repoService = new RepoService(app, reporter);
        List<WorkingTreeFile> files;
        // The client is closed once the file list has been read. The list is reused for every
        // selection below.
        try (Repository7 client = repoService.openRepository(repository)) {
            files = client.getWorkTreeStatus().readFiles(false);
        }
        // The supplier always hands back the same repository reference built above.
        FileDetails details = new FileDetails(repoService, () -> repository, new RefreshQueue(app.getExecutor()),
                                              new DisposableTargetImpl(display), window);
        Composite pane = (Composite) details.getControl();

        // the changes view shows the index's line and the working tree's, each in its side's colour
        details.setWorkingTreeState(new FileViewState(files, List.of(file(files, "a.txt")), true));
        await(() -> ViewUpdaterTest.visibleText(pane).getText().equals("old line\nnew line\n"));
        StyledText text = ViewUpdaterTest.visibleText(pane);
        // The assertion message prints both backgrounds, so a failure shows which colours were
        // compared.
        assertTrue(text.getLineBackground(0) != null && !text.getLineBackground(0).equals(text.getLineBackground(1)), text.getLineBackground(0) + " " + text.getLineBackground(1));

        details.setWorkingTreeState(new FileViewState(files, List.of(file(files, "b.txt")), true));
        await(() -> ViewUpdaterTest.visibleText(pane).getText().equals("old staged\nnew staged\n"));

        details.setWorkingTreeState(new FileViewState(files, List.of(file(files, "c.txt")), true));
        await(() -> ViewUpdaterTest.visibleText(pane).getText().equals("untracked line\n"));

        // a file new in the index has no HEAD side
        details.setWorkingTreeState(new FileViewState(files, List.of(file(files, "d.txt")), true));
        await(() -> ViewUpdaterTest.visibleText(pane).getText().equals("added line\n"));

        details.setWorkingTreeState(new FileViewState(files, files, true));
        // This check has no await, so the count text must already be set when setWorkingTreeState
        // returns.
        assertEquals("4 files selected", ViewUpdaterTest.visibleText(pane).getText());
    }

    private static WorkingTreeFile file(List<WorkingTreeFile> files, String path) {
        // Matches on the path's string form, such as "a.txt". A path absent from the status list
        // fails the test with NoSuchElementException.
        return files.stream().filter(file -> file.getPath().toString().equals(path)).findFirst().orElseThrow();
    }

    private void await(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        // Pumps SWT events for up to 20 seconds until the condition holds. When no event is
        // pending, an empty 50 ms timer makes sure sleep wakes up again, so the condition is
        // rechecked even if no event ever arrives.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("changes not shown");
            }
            if (!display.readAndDispatch()) {
                display.timerExec(50, () -> {
                });
                display.sleep();
            }
        }
    }
}
