package norterex;

import static norterex.GitFixture.git;
import static norterex.MainMenuBuilderTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Blame of a file whose three lines come from three commits, opened in the running program: each line's commit, opened in the history. */
class BlameTest {
    @TempDir
    Path temp;

    private Display display;

    @AfterEach
    void stopUi() {
        MainMenuBuilderTest.stopMainWindow(display);
    }

    @Test
    void blameShowsEachLinesCommitAndOpensItInTheHistory() throws Exception {
        final Path repo = GitFixture.init(temp, "alpha");
        GitFixture.commit(repo, "first", "f.txt", "one\ntwo\nthree\n");
        GitFixture.commit(repo, "second", "f.txt", "one\nTWO\nthree\n");
        GitFixture.commit(repo, "third", "f.txt", "one\nTWO\nTHREE\n");
        final List<String> commits = List.of(git(repo, "rev-parse", "HEAD~2"), git(repo, "rev-parse", "HEAD~1"), git(repo, "rev-parse", "HEAD"));
        display = MainMenuBuilderTest.startMainWindow(temp, repo);

        // the main window opens the file's blame (MainFrameController.openFile with NorteRexMain's GitBlameOpener)
        final MainFrameListener frames = MainFrameListener.CURRENT.get();
        final Shell main = MainMenuBuilderTest.mainShell(display);
        final DisposableTarget target = new DisposableTargetImpl(display);
        frames.openFile(new TreeNode2(new WorkPath(repo), RelativePath.of("f.txt")), null,
                        new BackgroundTarget(command -> Thread.ofVirtual().start(command), CancelToken.NONE, ProgressSink.NONE, target), target);
        final Shell[] blame = new Shell[1];
        waitFor(display, () -> {
            for (Shell shell : display.getShells()) {
                if (shell.isVisible() && shell.getText().equals("f.txt - Blame")) {
                    blame[0] = shell;
                }
            }
            return blame[0] != null;
        });
        final SelectableRowList column = find(blame[0], SelectableRowList.class);
        final StyledText text = find(blame[0], StyledText.class);

        // a click on a line's row marks it: its commit is the one that last changed the line
        final List<String> shown = new ArrayList<>();
        for (int line = 0; line < 3; line++) {
            column.notifyListeners(SWT.MouseDown, mouse(text.getLinePixel(line) + 2));
            shown.add(((AnnotatedLine) column.getMarked().iterator().next()).getRevision().getCommitId().toHexString());
        }
        assertEquals(commits, shown);

        // a double click on the second line's row selects its commit in the main window's history (its details show it)
        column.notifyListeners(SWT.MouseDoubleClick, mouse(text.getLinePixel(1) + 2));
        waitFor(display, () -> showsCommit(main, commits.get(1)));
    }

    private static Event mouse(int y) {
        final Event event = new Event();
        event.button = 1;
        event.x = 2;
        event.y = y;
        return event;
    }

    // whether the main window's commit details (which follow the history's selection) show the commit
    private static boolean showsCommit(Control control, String commit) {
        if (control instanceof StyledText text && control.isVisible() && text.getText().contains("Commit " + commit.substring(0, 7))) {
            return true;
        }
        if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                if (showsCommit(child, commit)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static <T extends Control> T find(Control control, Class<T> type) {
        if (type.isInstance(control)) {
            return type.cast(control);
        }
        if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                final T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
