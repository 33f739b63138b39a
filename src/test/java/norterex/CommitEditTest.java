/*
 * Drives the Branch > Operations items of a running main window against a temporary git repository
 * and then checks git's own view of the result. Each test commits its fixtures before the window
 * starts, so the graph opens on that history, and stopUi closes the window after every test. The
 * rewrites finish asynchronously, so each result is polled through until until the log shows the
 * expected subjects. The rebased helper requires both the subjects and the absence of git's
 * rebase-merge directory. selectCommit repeats a selection until the graph row holds the rewritten
 * commit's hash, since each rewrite gives the commits above it new hashes.
 */
package norterex;

import static norterex.GitFixture.git;
import static norterex.LocalActionsTest.answer;
import static norterex.LocalActionsTest.choose;
import static norterex.LocalActionsTest.until;
import static norterex.MainMenuBuilderTest.mainShell;
import static norterex.MainMenuBuilderTest.menu;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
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
        // The tree hash is taken before any rewording so the final assertion can show that only
        // messages changed, not content.
        final String tree = git(repo, "rev-parse", "HEAD^{tree}");
        display = MainMenuBuilderTest.startMainWindow(temp, repo);
        // The Operations submenu is looked up once and reused for all three edits in this test.
        final Menu operations = menu(menu(mainShell(display).getMenuBar(), "Branch"), "Operations");

        // an empty message is refused with the program's message, the dialog stays
        BranchActionsTest.selectCommits(display, "second");
        choose(display, operations, "Edit Message");
        // A message of only spaces and a newline counts as empty: the error dialog is closed and
        // the edit dialog then cancelled, so no rewrite happens before the next edit.
        answer(display, "sgHistoryEditMessage", "  \n", "OK");
        answer(display, "stdCommitMessageEmpty", null, "Close");
        answer(display, "sgHistoryEditMessage", null, "Cancel");

        choose(display, operations, "Edit Message");
        answer(display, "sgHistoryEditMessage", "second, reworded\n\nwith a body\n", "OK");
        until(display, () -> git(repo, "log", "--format=%s", "main").equals("third\nsecond, reworded\nfirst"));
        // HEAD^ is the reworded "second" commit, and %B shows that its body survives the rewrite
        // along with the subject.
        assertEquals("second, reworded\n\nwith a body", git(repo, "log", "-1", "--format=%B", "HEAD^"));

        // the graph shows the rewritten commits
        BranchActionsTest.selectCommits(display, "second, reworded");
        // "third" is HEAD, so this edits the branch's last commit rather than an older one.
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
        // The author date of "first" (HEAD^) is recorded to prove that changing the author leaves
        // it as it was.
        final String date = git(repo, "log", "-1", "--format=%ad", "HEAD^");
        display = MainMenuBuilderTest.startMainWindow(temp, repo);

        BranchActionsTest.selectCommits(display, "first");
        choose(display, menu(menu(mainShell(display).getMenuBar(), "Branch"), "Operations"), "Edit Author");
        final Shell dialog = LocalActionsTest.dialog(display, "sgHistoryEditAuthor");
        final Text[] fields = {LocalActionsTest.find(dialog, Text.class), null};
        fields[0].setText("Ada Lovelace");
        // The address field is taken as the fourth child of the name field's parent, so this
        // depends on the order of the dialog's controls.
        fields[1] = (Text) fields[0].getParent().getChildren()[3];
        fields[1].setText("ada@example.com");
        answer(display, "sgHistoryEditAuthor", null, "OK");
        // Only "first" changes author; "second" keeps the fixture's author.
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
        // The diff from "first" (HEAD~2) to the squashed commit (HEAD^) lists both commits' files.
        assertEquals("b.txt\nc.txt", git(repo, "diff", "--name-only", "HEAD~2", "HEAD^"));
        assertEquals(tree, git(repo, "rev-parse", "HEAD^{tree}"));
    }

    @Test
    void commitsAreFixedUpForgottenModifiedSplitAndRebasedInteractively() throws Exception {
        final Path repo = LocalActionsTest.repository(temp);
        GitFixture.commit(repo, "second", "b.txt", "bee\n");
        GitFixture.commit(repo, "third", "c.txt", "sea\n");
        // The subject names "second" as the commit to fix up, and the commit changes b.txt again.
        GitFixture.commit(repo, "fixup! second", "b.txt", "bee2\n");
        // f.txt is written but not committed here; the later "fifth" commit carries it along with
        // e.txt, which the split step shows.
        GitFixture.write(repo.resolve("f.txt"), "eff\n");
        GitFixture.commit(repo, "fifth", "e.txt", "ee\n");
        display = MainMenuBuilderTest.startMainWindow(temp, repo);
        final Menu branch = menu(mainShell(display).getMenuBar(), "Branch");
        final Menu operations = menu(branch, "Operations");

        // Fixup: into the commit the message names, which keeps its message
        BranchActionsTest.selectCommits(display, "fixup! second");
        choose(display, operations, "Fixup...");
        answer(display, "stdFixup", null, "Fixup");
        until(display, () -> rebased(repo, "fifth\nthird\nsecond\nfirst"));
        // After the fixup, HEAD~2 is "second", and its b.txt holds the fixup's content.
        assertEquals("bee2", git(repo, "show", "HEAD~2:b.txt"));

        // Forget: the commit leaves the branch
        selectCommit(repo, "third", "HEAD^");
        choose(display, operations, "Forget Commit...");
        answer(display, "stdForgetCommit", null, "Forget");
        until(display, () -> rebased(repo, "fifth\nsecond\nfirst"));
        // c.txt no longer appears because it belonged only to the forgotten commit.
        assertEquals("a.txt\nb.txt\ne.txt\nf.txt", git(repo, "ls-files"));

        // Modify: the rebase stops at the commit; amended, Continue applies the one above again
        selectCommit(repo, "second", "HEAD^");
        choose(display, operations, "Modify Commit...");
        answer(display, "stdModifyCommit", null, "Modify Commit");
        // The amend file in git's rebase-merge directory shows that the rebase has stopped at the
        // commit to be modified.
        until(display, () -> Files.exists(repo.resolve(".git/rebase-merge/amend")));
        GitFixture.write(repo.resolve("b.txt"), "bee3\n");
        // (git's index lock may be held by the window's refresh a moment)
        until(display, () -> git(repo, "commit", "-q", "-a", "--amend", "--no-edit") != null);
        choose(display, branch, "Continue");
        // The clean status confirms that the amended change went into the commit and that Continue
        // left nothing behind.
        until(display, () -> rebased(repo, "fifth\nsecond\nfirst") && git(repo, "status", "--porcelain").isEmpty());
        assertEquals("bee3", git(repo, "show", "HEAD^:b.txt"));

        // Split: the commit's changes come out into the working tree, committed in two parts
        selectCommit(repo, "fifth", "HEAD");
        choose(display, operations, "Split Commit...");
        answer(display, "stdSplitCommit", null, "Split Commit");
        // (while git's rebase checks the commit out, its files are on disk before the index has them: the marker comes after)
        until(display, () -> Files.exists(repo.resolve(".git/rebase-merge/norterex-split")) && git(repo, "status", "--porcelain").equals("?? e.txt\n?? f.txt"));
        // Each add and commit is retried for the same index lock reason as the amend above; e.txt
        // is committed first, so "f part" ends up on top.
        until(display, () -> git(repo, "add", "e.txt") != null);
        until(display, () -> git(repo, "commit", "-q", "-m", "e part") != null);
        until(display, () -> git(repo, "add", "f.txt") != null);
        until(display, () -> git(repo, "commit", "-q", "-m", "f part") != null);
        choose(display, branch, "Continue");
        until(display, () -> rebased(repo, "f part\ne part\nsecond\nfirst"));

        // Interactive Rebase: the commits from the selected one up, each as its chosen command says
        selectCommit(repo, "second", "HEAD~2");
        choose(display, operations, "Interactive Rebase...");
        final Shell dialog = LocalActionsTest.dialog(display, "stdRebaseInteractive");
        final Combo[] commands = {LocalActionsTest.find(dialog, Combo.class), null, null};
        for (int i = 1; i < 3; i++) {
            // The other two combos are found at child indices 2 and 4 of the first combo's parent,
            // so the dialog's layout order matters here.
            commands[i] = (Combo) commands[0].getParent().getChildren()[2 * i];
        }
        commands[1].select(commands[1].indexOf("drop"));
        // Combo.select does not send a Selection event in SWT, so one is sent by hand for the
        // dialog to register the chosen command.
        commands[1].notifyListeners(SWT.Selection, new Event());
        commands[2].select(commands[2].indexOf("fixup"));
        commands[2].notifyListeners(SWT.Selection, new Event());
        answer(display, "stdRebaseInteractive", null, "Rebase");
        until(display, () -> rebased(repo, "second\nfirst"));
        // e.txt leaves with the dropped "e part", while f.txt remains because "f part" was fixed
        // up into "second".
        assertEquals("a.txt\nb.txt\nf.txt", git(repo, "ls-files"));
    }

    // selects the commit once the graph shows it as the rewritten branch has it (the window reads it again a moment later)
    private void selectCommit(Path repo, String subject, String revision) {
        until(display, () -> {
            BranchActionsTest.selectCommits(display, subject);
            final TableItem[] selected = BranchActionsTest.graph(mainShell(display)).getSelection();
            // A row counts only when exactly one commit is selected and its hash equals the
            // revision's current hash, which skips a graph still showing pre-rewrite commits.
            return selected.length == 1 && ((CommitEntry) selected[0].getData()).getKey().toHexString().equals(git(repo, "rev-parse", revision));
        });
    }

    // the rebase has ended with the branch's subjects
    private static boolean rebased(Path repo, String subjects) throws Exception {
        // Both checks are needed: the subjects can already match while git is in the middle of a
        // rebase.
        return !Files.exists(repo.resolve(".git/rebase-merge")) && git(repo, "log", "--format=%s").equals(subjects);
    }
}
