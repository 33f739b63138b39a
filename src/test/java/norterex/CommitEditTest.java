package norterex;

import static norterex.GitFixture.git;
import static norterex.LocalActionsTest.answer;
import static norterex.LocalActionsTest.choose;
import static norterex.LocalActionsTest.until;
import static norterex.MainMenuBuilderTest.mainShell;
import static norterex.MainMenuBuilderTest.menu;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The history's commit-rewriting items (Branch > Operations) in the running window; git's state checked after. */
class CommitEditTest {
    @TempDir
    Path temp;

    private Display display;

    @AfterEach
    void stopUi() {
        MainMenuBuilderTest.stopMainWindow(display);
    }

    @Test
    void olderAndLastCommitMessagesAreEdited() throws Exception {
        final Path repo = LocalActionsTest.repository(temp);
        GitFixture.commit(repo, "second", "b.txt", "bee\n");
        GitFixture.commit(repo, "third", "c.txt", "sea\n");
        final String tree = git(repo, "rev-parse", "HEAD^{tree}");
        display = MainMenuBuilderTest.startMainWindow(temp, repo);
        final Menu operations = menu(menu(mainShell(display).getMenuBar(), "Branch"), "Operations");

        // an empty message is refused with the program's message, the dialog stays
        selectCommit(display, "second");
        choose(display, operations, "Edit Message");
        answer(display, "sgHistoryEditMessage", "  \n", "OK");
        answer(display, "stdCommitMessageEmpty", null, "Close");
        answer(display, "sgHistoryEditMessage", null, "Cancel");

        choose(display, operations, "Edit Message");
        answer(display, "sgHistoryEditMessage", "second, reworded\n\nwith a body\n", "OK");
        until(display, () -> git(repo, "log", "--format=%s", "main").equals("third\nsecond, reworded\nfirst"));
        assertEquals("second, reworded\n\nwith a body", git(repo, "log", "-1", "--format=%B", "HEAD^"));

        // the graph shows the rewritten commits
        selectCommit(display, "second, reworded");
        selectCommit(display, "third");
        choose(display, operations, "Edit Message");
        answer(display, "sgHistoryEditMessage", "third, reworded", "OK");
        until(display, () -> git(repo, "log", "--format=%s", "main").equals("third, reworded\nsecond, reworded\nfirst"));
        // only messages changed: same files, nothing left to commit
        assertEquals(tree, git(repo, "rev-parse", "HEAD^{tree}"));
        assertEquals("", git(repo, "status", "--porcelain"));
    }

    @Test
    void olderCommitGetsAnotherAuthor() throws Exception {
        final Path repo = LocalActionsTest.repository(temp);
        GitFixture.commit(repo, "second", "b.txt", "bee\n");
        final String date = git(repo, "log", "-1", "--format=%ad", "HEAD^");
        display = MainMenuBuilderTest.startMainWindow(temp, repo);

        selectCommit(display, "first");
        choose(display, menu(menu(mainShell(display).getMenuBar(), "Branch"), "Operations"), "Edit Author");
        final Shell dialog = LocalActionsTest.dialog(display, "sgHistoryEditAuthor");
        final Text[] fields = {LocalActionsTest.find(dialog, Text.class), null};
        fields[0].setText("Ada Lovelace");
        fields[1] = (Text) fields[0].getParent().getChildren()[3];
        fields[1].setText("ada@example.com");
        answer(display, "sgHistoryEditAuthor", null, "OK");
        until(display, () -> git(repo, "log", "--format=%an <%ae> %s", "main").equals("Tester <tester@example.com> second\nAda Lovelace <ada@example.com> first"));
        // the author date stays
        assertEquals(date, git(repo, "log", "-1", "--format=%ad", "HEAD^"));
    }

    // selects the graph's row of the commit with the subject once the graph shows it
    static void selectCommit(Display display, String subject) {
        MainMenuBuilderTest.waitFor(display, () -> selectCommit(mainShell(display), subject));
    }

    private static boolean selectCommit(Control control, String subject) {
        if (control instanceof Table graph && graph.isVisible()) {
            for (int i = 0; i < graph.getItemCount(); i++) {
                graph.getItem(i).getText();
                if (graph.getItem(i).getData() instanceof CommitEntry commit && subject.equals(commit.getTitle())) {
                    graph.setSelection(i);
                    graph.notifyListeners(SWT.Selection, new Event());
                    return true;
                }
            }
        }
        if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                if (selectCommit(child, subject)) {
                    return true;
                }
            }
        }
        return false;
    }
}
