package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.miratra.norterex.AppContext;
import com.miratra.norterex.ThemeKeys;
import com.miratra.norterex.transport.ssh.SshAskPassUiRegistry;

/** The graph changes pane shows the selected commit file's changes in the commit, or between two commits. */
class ViewUpdaterTest {
    @TempDir
    Path temp;
    private Display display;
    private Shell window;

    @BeforeEach
    void startUi() {
        display = Display.getDefault();
        new ThemeBinder(display).setTheme(new ThemeManager(ThemeKeys.buildTheme(display)));
        window = new Shell(display);
        window.open();
    }

    @AfterEach
    void stopUi() {
        Cleanup.runAll();
        display.dispose();
    }

    @Test
    void theChangesPaneShowsTheSelectedCommitFilesChanges() throws Exception {
        Path work = GitFixture.init(temp.toRealPath(), "repo");
        GitFixture.commit(work, "A", "a.txt", "first\n");
        Commitish first = commit(work);
        GitFixture.commit(work, "B", "a.txt", "value = 2\n");
        GitFixture.commit(work, "C", "a.txt", "value = 3\n");
        Commitish third = commit(work);

        AppContext app = new AppContext(0, new SshAskPassUiRegistry(), new AppState(
                new AppSettings(new UserConfigStore(temp.resolve("settings.properties"))), new RepoMap(), new WindowGroups(List.of(), List.of())));
        ErrorReporter reporter = Cleanup.getShellTrackers().create(window);
        ConversationRef repository = ConversationRef.rootFor(work, FileSystemAccess.create(null, null), OpenMode2.DEFAULT);
        ViewUpdater changes = new ViewUpdater(new RepoService(app, reporter), new RefreshQueue(app.getExecutor()),
                                              new DisposableTargetImpl(display), window);
        CommitFile file = new CommitFile(RelativePath.of("a.txt"), FileStatus.MODIFIED, FileType.FILE, null);

        // the changes view shows the removed and the added line, each in its side's colour
        changes.setCommits(repository, third, null);
        changes.setFilesSelection(new FilesSelection(List.of(file), true));
        await(() -> text(changes).getText().equals("value = 2\nvalue = 3\n"));
        StyledText text = text(changes);
        assertTrue(text.getLineBackground(0) != null && !text.getLineBackground(0).equals(text.getLineBackground(1)), text.getLineBackground(0) + " " + text.getLineBackground(1));

        changes.setCommits(repository, third, first);
        await(() -> text(changes).getText().equals("first\nvalue = 3\n"));

        changes.setCommits(null, null, null);
        assertEquals("", text(changes).getText());
    }

    /** The text the pane shows on top. */
    static StyledText text(ViewUpdater changes) {
        return visibleText((org.eclipse.swt.widgets.Composite) changes.getControl());
    }

    static StyledText visibleText(org.eclipse.swt.widgets.Composite pane) {
        for (org.eclipse.swt.widgets.Control child : pane.getChildren()) {
            if (child.getVisible()) {
                return child instanceof StyledText text ? text : visibleText((org.eclipse.swt.widgets.Composite) child);
            }
        }
        throw new AssertionError("no text shown");
    }

    private static Commitish commit(Path work) throws Exception {
        return new CommitIdRef(CommitLabels.SHA1.parseId(GitFixture.git(work, "rev-parse", "HEAD").trim()));
    }

    private void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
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
