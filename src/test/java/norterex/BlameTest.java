package norterex;

import static norterex.GitFixture.git;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import com.miratra.norterex.AppContext;
import com.miratra.norterex.transport.ssh.SshAskPassUiRegistry;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Blame of a file whose three lines come from three commits: the window's annotation column shows each line's commit. */
class BlameTest {
    @TempDir
    Path temp;

    private Display display;

    @AfterEach
    void stopUi() {
        if (display != null) {
            Cleanup.runAll();
            display.dispose();
        }
    }

    @Test
    void eachLineShowsTheCommitThatLastChangedIt() throws Exception {
        final Path repo = GitFixture.init(temp, "alpha");
        GitFixture.commit(repo, "first", "f.txt", "one\ntwo\nthree\n");
        GitFixture.commit(repo, "second", "f.txt", "one\nTWO\nthree\n");
        GitFixture.commit(repo, "third", "f.txt", "one\nTWO\nTHREE\n");
        final List<String> commits = List.of(git(repo, "rev-parse", "HEAD~2"), git(repo, "rev-parse", "HEAD~1"), git(repo, "rev-parse", "HEAD"));

        display = Display.getDefault();
        final AppContext app = new AppContext(0, new SshAskPassUiRegistry(), new AppState(
                new AppSettings(new UserConfigStore(temp.resolve("settings.properties"))), new RepoMap(), new WindowGroups(List.of(), List.of())));
        final BlamePage page = new GitBlameOpener().open(new TreeNode2(new WorkPath(repo), RelativePath.of("f.txt")), null, app,
                                                         CancelToken.NONE, ProgressSink.NONE, Cleanup.getErrorReporter());
        assertNotNull(page);
        page.show();
        page.setLine(2);

        final List<AnnotatedLine> rows = ((BlameWindow) page).getRows();
        assertEquals(commits, rows.stream().map(row -> row.getRevision().getCommitId().toHexString()).toList());
        assertEquals(List.of(true, false, false), rows.stream().map(AnnotatedLine::isAdded).toList());
        assertTrue(app.getTabBar().getItems().contains(page));
        final Shell shell = display.getShells()[0];
        assertEquals("f.txt - Blame", shell.getText());
        // the third line (set above) is marked in the column, and with it the rows of its commit
        assertEquals(List.of(false, false, true), rows.stream().map(AnnotatedLine::isHighlighted).toList());
        shell.close();
    }
}
