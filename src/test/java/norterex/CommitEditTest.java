package norterex;

import static norterex.GitFixture.git;
import static norterex.LocalActionsTest.answer;
import static norterex.LocalActionsTest.choose;
import static norterex.LocalActionsTest.until;
import static norterex.MainMenuBuilderTest.mainShell;
import static norterex.MainMenuBuilderTest.menu;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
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
        BranchActionsTest.selectCommits(display, "second");
        choose(display, operations, "Edit Message");
        answer(display, "sgHistoryEditMessage", "  \n", "OK");
        answer(display, "stdCommitMessageEmpty", null, "Close");
        answer(display, "sgHistoryEditMessage", null, "Cancel");

        choose(display, operations, "Edit Message");
        answer(display, "sgHistoryEditMessage", "second, reworded\n\nwith a body\n", "OK");
        until(display, () -> git(repo, "log", "--format=%s", "main").equals("third\nsecond, reworded\nfirst"));
        assertEquals("second, reworded\n\nwith a body", git(repo, "log", "-1", "--format=%B", "HEAD^"));

        // the graph shows the rewritten commits
        BranchActionsTest.selectCommits(display, "second, reworded");
        BranchActionsTest.selectCommits(display, "third");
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

        BranchActionsTest.selectCommits(display, "first");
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

    @Test
    void twoCommitsAreSquashedIntoOne() throws Exception {
        final Path repo = LocalActionsTest.repository(temp);
        GitFixture.commit(repo, "second", "b.txt", "bee\n");
        GitFixture.commit(repo, "third", "c.txt", "sea\n");
        GitFixture.commit(repo, "fourth", "d.txt", "dee\n");
        final String tree = git(repo, "rev-parse", "HEAD^{tree}");
        display = MainMenuBuilderTest.startMainWindow(temp, repo);

        BranchActionsTest.selectCommits(display, "second", "third");
        choose(display, menu(menu(mainShell(display).getMenuBar(), "Branch"), "Operations"), "Squash Commits...");
        // the joined messages are offered
        assertEquals("third\nsecond", LocalActionsTest.find(LocalActionsTest.dialog(display, "sgHistorySquashCommits"), StyledText.class).getText());
        answer(display, "sgHistorySquashCommits", "second and third", "OK");
        until(display, () -> git(repo, "log", "--format=%s", "main").equals("fourth\nsecond and third\nfirst"));
        assertEquals("b.txt\nc.txt", git(repo, "diff", "--name-only", "HEAD~2", "HEAD^"));
        assertEquals(tree, git(repo, "rev-parse", "HEAD^{tree}"));
    }
}
