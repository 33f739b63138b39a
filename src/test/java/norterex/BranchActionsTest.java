/*
 * Drives the running main window through its Branch, Edit and Window menus and the context menus
 * of the commit graph and the branch list, against a small git repository each test builds, then
 * checks the outcome by asking git itself. Each test makes the repository, starts the window with
 * MainMenuBuilderTest.startMainWindow, picks rows with selectBranch or selectCommits, chooses a
 * menu item, answers the dialog found by its key and waits with until or waitFor for git's state
 * to match. The display field is shared by a test and every helper that finds widgets, and stopUi
 * hands it back after each test. The two row pickers wait for a second of unchanged selection,
 * because a refresh after a job can select other rows before the chosen action reads them.
 */
package norterex;

import static norterex.GitFixture.git;
import static norterex.LocalActionsTest.answer;
import static norterex.LocalActionsTest.choose;
import static norterex.LocalActionsTest.until;
import static norterex.MainMenuBuilderTest.mainShell;
import static norterex.MainMenuBuilderTest.menu;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Branch menu's items in the running window on a repository made for it, each answered in its dialog; git's state checked after. */
class BranchActionsTest {
    /**
     * JUnit gives each test its own directory; the repository and the path of the remote that the
     * remote-branch tests name live under it.
     */
    @TempDir
    Path temp;

    /**
     * Set when a test starts the main window; every helper that finds widgets, posts events or
     * waits goes through it.
     */
    private Display display;

    @AfterEach
    void stopUi() {
        // Runs after each test whether it passed or failed.
        MainMenuBuilderTest.stopMainWindow(display);
    }

    @Test
    void branchAndTagAreAddedAndABranchRenamedAndDeleted() throws Exception {
        final Path repo = LocalActionsTest.repository(temp);
        // topic gets a commit of its own, so renaming and deleting it act on a branch that main
        // does not contain.
        git(repo, "checkout", "-q", "-b", "topic");
        GitFixture.commit(repo, "second", "b.txt", "two\n");
        git(repo, "checkout", "-q", "main");
        display = MainMenuBuilderTest.startMainWindow(temp, repo);
        final Menu branch = menu(mainShell(display).getMenuBar(), "Branch");

        choose(display, branch, "Add Branch");
        answer(display, "stdBranchAdd", "fix", "Add Branch");
        // fix was added from the checked-out main, so both names resolve to one commit.
        until(display, () -> git(repo, "rev-parse", "fix").equals(git(repo, "rev-parse", "main")));
        choose(display, branch, "Add Tag");
        answer(display, "stdTagAdd", "v1", "Add Tag");
        until(display, () -> git(repo, "tag").equals("v1"));

        // topic is picked in the branch list so Rename acts on it and not on the current branch
        // main.
        selectBranch("refs/heads/topic");
        choose(display, branch, "Rename...");
        answer(display, "stdBranchRename", "feature", "Rename");
        until(display, () -> git(repo, "branch", "--list", "feature").contains("feature"));
        selectBranch("refs/heads/feature");
        choose(display, branch, "Delete...");
        answer(display, "stdBranchDelete", null, "Delete");
        until(display, () -> git(repo, "branch", "--list", "feature").isEmpty());
        // git branch indents names that are not checked out by two spaces; stripping them leaves
        // fix and the current main, with topic renamed and then deleted.
        assertEquals("fix\n* main", git(repo, "branch").replace("  ", ""));
        // The tag only shows in the refs pane, and only once the filter field holds its name.
        showRefsPane();
        field(mainShell(display), "Filter or Tag Search").setText("v1");
        selectBranch("refs/tags/v1");
        choose(display, branch, "Delete...");
        answer(display, "stdBranchDelete", null, "Delete");
        // Delete on a tag's row removes the tag, leaving git tag empty.
        until(display, () -> git(repo, "tag").isEmpty());
    }

    @Test
    void obsoleteBranchesAreSelected() throws Exception {
        final Path repo = LocalActionsTest.repository(temp);
        git(repo, "branch", "fix");
        git(repo, "checkout", "-q", "-b", "topic");
        GitFixture.commit(repo, "second", "b.txt", "two\n");
        git(repo, "checkout", "-q", "main");
        display = MainMenuBuilderTest.startMainWindow(temp, repo);

        // fix is at main's commit (obsolete), topic has a commit of its own
        selectBranch("refs/heads/topic");
        // The check below needs exactly one selected row, fix: main shares its commit but is
        // checked out, and topic is ahead of it.
        choose(display, menu(mainShell(display).getMenuBar(), "Branch"), "Select Obsolete Branches");
        until(display, () -> {
            final Table list = LocalActionsTest.find(mainShell(display), Table.class, "refs/heads/fix");
            return list.getSelectionCount() == 1 && list.getSelection()[0].getText().equals("refs/heads/fix");
        });
    }

    @Test
    void deletingTheCurrentBranchIsRefused() throws Exception {
        final Path repo = LocalActionsTest.repository(temp);
        display = MainMenuBuilderTest.startMainWindow(temp, repo);
        selectBranch("refs/heads/main");
        choose(display, menu(mainShell(display).getMenuBar(), "Branch"), "Delete...");
        // The stdBranchDeleteCurrent dialog appearing is the refusal; no git command follows, so
        // main is still the only branch.
        answer(display, "stdBranchDeleteCurrent", null, null);
        assertEquals("* main", git(repo, "branch"));
    }

    @Test
    void checkoutIsRefusedOverConflictingLocalChangesAndDoneWithout() throws Exception {
        final Path repo = LocalActionsTest.repository(temp);
        git(repo, "checkout", "-q", "-b", "topic");
        GitFixture.commit(repo, "second", "a.txt", "two\n");
        git(repo, "checkout", "-q", "main");
        // a.txt differs from main in the working tree and topic changes a.txt too, so checking out
        // topic would overwrite it.
        Files.writeString(repo.resolve("a.txt"), "local\n");
        display = MainMenuBuilderTest.startMainWindow(temp, repo);
        final Menu branch = menu(mainShell(display).getMenuBar(), "Branch");

        selectBranch("refs/heads/topic");
        choose(display, branch, "Check Out");
        answer(display, "stdCheckout", null, "Check Out");
        // git refuses; its reason shows in the program's error dialog, and main stays checked out
        final Shell[] failed = new Shell[1];
        // dialog returns null until the shell exists, so the assignment inside the condition keeps
        // the shell the moment waitFor sees it.
        MainMenuBuilderTest.waitFor(display, () -> (failed[0] = dialog("sgTaskFailed")) != null);
        // The reason git printed reaches the error dialog's labels or styled texts, which texts
        // joins line by line.
        assertTrue(texts(failed[0]).contains("would be overwritten by checkout"));
        failed[0].close();
        // the Output window the failure opens lists the command with git's reason
        final Shell output = LocalActionsTest.dialog(display, "std.output.standard");
        MainMenuBuilderTest.waitFor(display, () -> LocalActionsTest.find(output, StyledText.class, "git checkout topic") != null);
        assertTrue(LocalActionsTest.find(output, StyledText.class, "git checkout topic").getText().contains("would be overwritten"));
        // The refused checkout left HEAD on main.
        assertEquals("main", git(repo, "branch", "--show-current"));

        // Restoring a.txt from the index removes the local change, so the second Check Out can go
        // through.
        git(repo, "checkout", "--", "a.txt");
        selectBranch("refs/heads/topic");
        choose(display, branch, "Check Out");
        answer(display, "stdCheckout", null, "Check Out");
        until(display, () -> git(repo, "branch", "--show-current").equals("topic"));
    }

    @Test
    void aRemoteBranchAndATagAreCheckedOutThroughTheirPrompts() throws Exception {
        final Path repo = LocalActionsTest.repository(temp);
        // origin is only named; nothing is fetched, the tests set its branch refs by hand with
        // update-ref.
        git(repo, "remote", "add", "origin", temp.resolve("elsewhere").toString());
        // feature is left at the first commit; release and v1 are set at a second commit, then
        // main is reset back so that second commit is reachable only through release and v1.
        git(repo, "update-ref", "refs/remotes/origin/feature", "HEAD");
        GitFixture.commit(repo, "second", "b.txt", "two\n");
        git(repo, "update-ref", "refs/remotes/origin/release", "HEAD");
        git(repo, "tag", "v1");
        git(repo, "reset", "-q", "--hard", "HEAD~1");
        display = MainMenuBuilderTest.startMainWindow(temp, repo);
        final Menu branch = menu(mainShell(display).getMenuBar(), "Branch");
        showRefsPane();

        // a remote branch: asked, then checked out as a new local branch that tracks it (CheckoutAction, CheckoutPrompts)
        selectBranch("refs/remotes/origin/feature");
        choose(display, branch, "Check Out");
        answer(display, "stdCheckoutRemote", null, "Check Out");
        // The new local branch checked out tracks origin/feature, which @{upstream} of HEAD
        // reports.
        until(display, () -> git(repo, "rev-parse", "--abbrev-ref", "@{upstream}").equals("origin/feature"));
        // a tag: the prompt offers the branches at its commit; the remote's branch is checked out through a new local branch
        field(mainShell(display), "Filter or Tag Search").setText("v1");
        selectBranch("refs/tags/v1");
        choose(display, branch, "Check Out");
        final Shell prompt = LocalActionsTest.dialog(display, "stdCheckoutCommit");
        // The prompt names each way to reach the tag's commit; this one makes a local release
        // tracking origin/release.
        final Button release = LocalActionsTest.find(prompt, Button.class, "New branch 'release' tracking 'origin/release'");
        release.setSelection(true);
        release.notifyListeners(SWT.Selection, new Event());
        LocalActionsTest.find(prompt, Button.class, "Check Out").notifyListeners(SWT.Selection, new Event());
        until(display, () -> git(repo, "rev-parse", "--abbrev-ref", "@{upstream}").equals("origin/release"));
        // The checked-out branch sits on the tag's commit.
        assertEquals(git(repo, "rev-parse", "v1"), git(repo, "rev-parse", "HEAD"));
    }

    @Test
    void aRemoteBranchDoubleClickedInTheRefsPaneIsCheckedOut() throws Exception {
        final Path repo = LocalActionsTest.repository(temp);
        git(repo, "remote", "add", "origin", temp.resolve("elsewhere").toString());
        git(repo, "update-ref", "refs/remotes/origin/feature", "HEAD");
        display = MainMenuBuilderTest.startMainWindow(temp, repo);
        showRefsPane();
        // the refs pane's default action (refsDefault: BranchOrTagAction) asks as Check Out does, then checks out
        selectBranch("refs/remotes/origin/feature");
        // DefaultSelection is what a double click on the row sends, so the pane runs its default
        // action.
        LocalActionsTest.find(mainShell(display), Table.class, "refs/remotes/origin/feature").notifyListeners(SWT.DefaultSelection, new Event());
        answer(display, "stdCheckoutRemote", null, "Check Out");
        until(display, () -> git(repo, "rev-parse", "--abbrev-ref", "@{upstream}").equals("origin/feature"));
    }

    @Test
    void aLocalBranchDoubleClickedInTheBranchPaneIsCheckedOut() throws Exception {
        final Path repo = LocalActionsTest.repository(temp);
        git(repo, "branch", "topic");
        display = MainMenuBuilderTest.startMainWindow(temp, repo);
        selectBranch("refs/heads/topic");
        LocalActionsTest.find(mainShell(display), Table.class, "refs/heads/topic").notifyListeners(SWT.DefaultSelection, new Event());
        // No dialog is answered here: a local branch is checked out at once.
        until(display, () -> git(repo, "symbolic-ref", "--short", "HEAD").equals("topic"));
    }

    // Window > Branches: the refs pane lists the remote branches (and, filtered, the tags)
    private void showRefsPane() {
        // Branches is a check item of the Window menu that shows the refs pane.
        final Menu window = menu(mainShell(display).getMenuBar(), "Window");
        final MenuItem branches = MainMenuBuilderTest.item(window, "Branches");
        // The branch list listing main shows the window has loaded its refs before the pane is
        // switched.
        MainMenuBuilderTest.waitFor(display, () -> LocalActionsTest.find(mainShell(display), Table.class, "refs/heads/main") != null);
        // The Window menu gets the Show event that opening it sends, then the check item is set
        // and its Selection sent, as a click does.
        window.notifyListeners(SWT.Show, new Event());
        branches.setSelection(true);
        branches.notifyListeners(SWT.Selection, new Event());
    }

    @Test
    void bisectMarksAreSetAndShownInTheGraph() throws Exception {
        final Path repo = LocalActionsTest.repository(temp);
        GitFixture.commit(repo, "second", "b.txt", "two\n");
        GitFixture.commit(repo, "third", "c.txt", "three\n");
        GitFixture.commit(repo, "fourth", "d.txt", "four\n");
        display = MainMenuBuilderTest.startMainWindow(temp, repo);
        final Menu branch = menu(mainShell(display).getMenuBar(), "Branch");

        // fourth becomes the bad end and first the good end; selectCommits sorts the rows, so the
        // order of the subjects does not matter.
        selectCommits("fourth", "first");
        choose(display, branch, "Bisect...");
        answer(display, "stdBisectStart", null, "Start");
        // git checks out a commit between them; the graph draws the marks
        until(display, () -> git(repo, "log", "-1", "--format=%s").equals("third")
                             && commit("fourth").getBisectStatus() == BisectStatus.bad && commit("first").getBisectStatus() == BisectStatus.good
                             && label("fourth", "bisect/bad") != null);
        // the graph menu's marks: the commit marked bad, then the next one good; git names the first bad commit
        chooseInGraphMenu("third", "Mark as Bad");
        // With third bad and first good, git checks out second, the only commit left between them.
        until(display, () -> git(repo, "log", "-1", "--format=%s").equals("second"));
        chooseInGraphMenu("second", "Mark as Good");
        // main~1 is the commit titled third, since fourth is main's tip.
        final String third = git(repo, "rev-parse", "main~1");
        // second good and third bad make third the first bad commit, which git bisect log records
        // with its full id.
        until(display, () -> git(repo, "bisect", "log").contains("# first bad commit: [" + third + "]"));
        // Abort ends the bisection: main is checked out again, the marks are gone
        choose(display, branch, "Abort");
        // A null bisect status shows the graph no longer marks third after the abort.
        until(display, () -> git(repo, "branch", "--show-current").equals("main") && commit("third").getBisectStatus() == null);
    }

    @Test
    void findObjectRevealsTheCommitOrSaysThereIsNone() throws Exception {
        final Path repo = LocalActionsTest.repository(temp);
        final String first = git(repo, "rev-parse", "HEAD");
        GitFixture.commit(repo, "second", "b.txt", "two\n");
        display = MainMenuBuilderTest.startMainWindow(temp, repo);
        final Menu edit = menu(mainShell(display).getMenuBar(), "Edit");

        choose(display, edit, "Find Object...");
        answer(display, "stdFindObject", "0000000", "Find");
        // This dialog appearing shows the lookup found nothing and the graph selection was left
        // alone.
        answer(display, "stdFindObjectMissing", null, null);
        choose(display, edit, "Find Object...");
        // The first seven hex digits of the first commit's id are enough for the lookup.
        answer(display, "stdFindObject", first.substring(0, 7), "Find");
        // Revealing means the graph selects exactly one row, whose data is the same CommitEntry
        // the graph shows for first.
        until(display, () -> graph(mainShell(display)).getSelectionCount() == 1
                             && commit("first") == graph(mainShell(display)).getSelection()[0].getData());
    }

    @Test
    void resetMovesTheBranchToTheSelectedCommitHard() throws Exception {
        final Path repo = LocalActionsTest.repository(temp);
        final String first = git(repo, "rev-parse", "HEAD");
        GitFixture.commit(repo, "second", "a.txt", "two\n");
        // A working-tree change that only a hard reset throws away.
        Files.writeString(repo.resolve("a.txt"), "local\n");
        display = MainMenuBuilderTest.startMainWindow(temp, repo);

        selectCommits("first");
        choose(display, menu(mainShell(display).getMenuBar(), "Branch"), "Reset...");
        final Shell[] reset = new Shell[1];
        MainMenuBuilderTest.waitFor(display, () -> (reset[0] = dialog("stdReset")) != null);
        // The radio button's label joins "Hard: " with ResetMode.HARD's own description, so it
        // follows that text if it changes.
        final Button hard = LocalActionsTest.find(reset[0], Button.class, "Hard: " + ResetMode.HARD.getDescription());
        hard.setSelection(true);
        hard.notifyListeners(SWT.Selection, new Event());
        LocalActionsTest.find(reset[0], Button.class, "Reset").notifyListeners(SWT.Selection, new Event());
        // HEAD back at first and an empty status show both the commit and the local change were
        // undone.
        until(display, () -> git(repo, "rev-parse", "HEAD").equals(first) && git(repo, "status", "--porcelain").isEmpty());
        assertEquals("one", Files.readString(repo.resolve("a.txt")).strip());
    }

    @Test
    void filterCommitsAndFilterFilesTakeWhatIsTyped() throws Exception {
        final Path repo = LocalActionsTest.repository(temp);
        GitFixture.commit(repo, "second", "b.txt", "two\n");
        display = MainMenuBuilderTest.startMainWindow(temp, repo);
        final Menu edit = menu(mainShell(display).getMenuBar(), "Edit");

        selectCommits("second");
        choose(display, edit, "Filter Commits");
        // Filter Commits puts the keyboard in the commit filter; typing first leaves one row in
        // the graph.
        focusedField("Filter commits").setText("first");
        until(display, () -> graph(mainShell(display)).getItemCount() == 1 && commit("first") != null);
        choose(display, edit, "Filter Files");
        final Text files = focusedField("Search files");
        // Filter Files opens its field empty even though the commit filter holds text.
        assertEquals("", files.getText());
        // what is typed there filters the files; the field keeps the keyboard for the next keys
        files.setText("b");
        // readAndDispatch returns false once no event is waiting, so the focus is checked after
        // everything setText set off.
        MainMenuBuilderTest.waitFor(display, () -> !display.readAndDispatch());
        assertEquals(files, display.getFocusControl());
    }

    @Test
    void commitIsCopiedAndLinkedAndCherryPickedAndTheBranchCopiedAndMerged() throws Exception {
        final Path repo = LocalActionsTest.repository(temp);
        git(repo, "checkout", "-q", "-b", "topic");
        GitFixture.commit(repo, "second", "b.txt", "two\n");
        git(repo, "checkout", "-q", "main");
        GitFixture.commit(repo, "third", "c.txt", "three\n");
        git(repo, "remote", "add", "origin", "https://example.com/team/alpha.git");
        display = MainMenuBuilderTest.startMainWindow(temp, repo);
        final Menu bar = mainShell(display).getMenuBar();

        selectCommits("second");
        choose(display, menu(bar, "Edit"), "Copy Commit ID");
        final String topic = git(repo, "rev-parse", "topic");
        // Copy Commit ID puts the full id of the selected commit, topic's tip, on the clipboard.
        assertEquals(topic, new Clipboard(display).getContents(TextTransfer.getInstance()));
        choose(display, menu(bar, "Edit"), "Copy SmartLink");
        // The privacy prompt is answered with Copy before the link reaches the clipboard.
        answer(display, "sgSmartLinkPrivacy", null, "Copy");
        // The clipboard text parsed back as a SmartLink must name topic's commit.
        until(display, () -> topic.equals(SmartLink.parse((String) new Clipboard(display).getContents(TextTransfer.getInstance())).getCommit().toHexString()));

        choose(display, menu(bar, "Branch"), "Cherry-Pick");
        // Cherry-Pick copies second onto main: a new commit with its subject, bringing b.txt
        // along.
        until(display, () -> git(repo, "log", "-1", "--format=%s").equals("second") && Files.exists(repo.resolve("b.txt")));

        selectBranch("refs/heads/topic");
        choose(display, menu(bar, "Edit"), "Copy Name");
        assertEquals("refs/heads/topic", new Clipboard(display).getContents(TextTransfer.getInstance()));
        choose(display, menu(bar, "Branch"), "Merge...");
        answer(display, "stdMerge", null, "Merge");
        // %P lists a commit's parents; the merge commit's last parent is topic's tip.
        until(display, () -> git(repo, "log", "-1", "--format=%P").endsWith(" " + topic));
        // Merge uses git's default message for a merged branch.
        assertEquals("Merge branch 'topic'", git(repo, "log", "-1", "--format=%s"));
    }

    @Test
    void theRefSelectedLastIsActedOnAndABranchOfThePaneStartsATagAtItsCommit() throws Exception {
        final Path repo = LocalActionsTest.repository(temp);
        git(repo, "branch", "old");
        git(repo, "tag", "v1");
        GitFixture.commit(repo, "second", "b.txt", "two\n");
        display = MainMenuBuilderTest.startMainWindow(temp, repo);
        final Menu bar = mainShell(display).getMenuBar();

        // a tag's label clicked in the graph: Copy Name copies the tag
        selectCommits("first");
        final Table graph = graph(mainShell(display));
        final TableItem row = graph.getItem(row(graph, "first"));
        MainMenuBuilderTest.waitFor(display, () -> label("first", "v1") != null);
        final Event press = new Event();
        press.button = 1;
        press.x = (label("first", "v1").getX() + label("first", "v1").getY()) / 2;
        // The press lands halfway down the row's first cell, where the ref labels are drawn.
        press.y = row.getBounds(0).y + row.getBounds(0).height / 2;
        // A MouseDown on a ref label makes that ref the one Edit and Branch items act on.
        graph.notifyListeners(SWT.MouseDown, press);
        choose(display, menu(bar, "Edit"), "Copy Name");
        // The tag clicked in the graph, not the selected commit, is what Copy Name took.
        assertEquals("refs/tags/v1", new Clipboard(display).getContents(TextTransfer.getInstance()));

        // then a branch selected in the pane: Add Tag tags its commit, Delete deletes it, the tag clicked before stays
        selectBranch("refs/heads/old");
        choose(display, menu(bar, "Branch"), "Add Tag");
        answer(display, "stdTagAdd", "at-old", "Add Tag");
        // at-old is made at old's commit (first), not at the second commit main points to.
        until(display, () -> git(repo, "rev-parse", "at-old").equals(git(repo, "rev-parse", "old")));
        selectBranch("refs/heads/old");
        choose(display, menu(bar, "Branch"), "Delete...");
        answer(display, "stdBranchDelete", null, "Delete");
        until(display, () -> git(repo, "branch", "--list", "old").isEmpty());
        // Deleting old left both tags, the one clicked earlier among them.
        assertEquals("at-old\nv1", git(repo, "tag"));
    }

    @Test
    void theGraphsMenuListsTheCommonItemsForTheSelectionAndForgetsACommit() throws Exception {
        final Path repo = LocalActionsTest.repository(temp);
        GitFixture.commit(repo, "second", "b.txt", "two\n");
        GitFixture.commit(repo, "third", "c.txt", "three\n");
        display = MainMenuBuilderTest.startMainWindow(temp, repo);
        // Opened on second's row, which selectCommits selected first.
        final Menu shown = graphMenu(display, "second");
        // The item texts joined with | so one pattern can check their order.
        final String items = Arrays.stream(shown.getItems()).map(MenuItem::getText).collect(Collectors.joining("|"));
        // The pattern requires these items in this order among others; the texts go into the
        // failure message.
        assertTrue(items.matches(".*Check Out.*\\|Add Branch.*Cherry-Pick.*Reset.*Forget Commit.*Copy Commit ID.*"), items);
        final MenuItem forget = MainMenuBuilderTest.item(shown, "Forget Commit...");
        // The menu is hidden before the item's Selection is sent, as a real click would close it.
        shown.setVisible(false);
        forget.notifyListeners(SWT.Selection, new Event());
        answer(display, "stdForgetCommit", null, "Forget");
        // Forgetting second drops it from main's history, leaving third on top of first.
        until(display, () -> git(repo, "log", "--format=%s").equals("third\nfirst"));
    }

    @Test
    void rebaseStoppedByAConflictIsAbortedAndThenContinued() throws Exception {
        final Path repo = LocalActionsTest.repository(temp);
        git(repo, "checkout", "-q", "-b", "topic");
        GitFixture.commit(repo, "on topic", "a.txt", "topic\n");
        git(repo, "checkout", "-q", "main");
        GitFixture.commit(repo, "on main", "a.txt", "main\n");
        // topic and main both change a.txt from the first commit, so rebasing topic onto main's
        // commit stops on a conflict.
        git(repo, "checkout", "-q", "topic");
        display = MainMenuBuilderTest.startMainWindow(temp, repo);
        final Menu branch = menu(mainShell(display).getMenuBar(), "Branch");

        // git stops at the conflict (its reason in the program's dialog); Abort ends the rebase, topic as it was
        final String topic = git(repo, "rev-parse", "topic");
        rebaseOntoConflictingCommit(branch);
        choose(display, branch, "Abort");
        // git keeps a stopped rebase's state in .git/rebase-merge; its absence with HEAD back on
        // topic's old tip shows the abort.
        until(display, () -> !Files.exists(repo.resolve(".git/rebase-merge")) && git(repo, "rev-parse", "HEAD").equals(topic));

        // resolved by hand, Continue finishes it: topic's commit on top of main's
        rebaseOntoConflictingCommit(branch);
        // The conflict is resolved by writing new content and staging it, which Continue needs.
        Files.writeString(repo.resolve("a.txt"), "both\n");
        git(repo, "add", "a.txt");
        choose(display, branch, "Continue");
        // After Continue, topic's commit sits on main's, and topic is checked out again.
        until(display, () -> git(repo, "log", "--format=%s", "topic").equals("on topic\non main\nfirst")
                && git(repo, "branch", "--show-current").equals("topic"));
    }

    @Test
    void trackedBranchIsSetAndFastForwardedToThenACommitReverted() throws Exception {
        final Path repo = LocalActionsTest.repository(temp);
        GitFixture.commit(repo, "second", "b.txt", "two\n");
        // origin is this repository itself, named by its file URI.
        git(repo, "remote", "add", "origin", repo.toUri().toString());
        // origin/main keeps the second commit while main is reset to the first, so main is behind
        // and can fast-forward.
        git(repo, "update-ref", "refs/remotes/origin/main", "HEAD");
        git(repo, "reset", "-q", "--hard", "HEAD^");
        display = MainMenuBuilderTest.startMainWindow(temp, repo);
        final Menu branch = menu(mainShell(display).getMenuBar(), "Branch");

        selectBranch("refs/heads/main");
        choose(display, branch, "Set Tracked Branch");
        answer(display, "stdBranchSetTracking", "origin/main", "Set");
        // The tracking setting is read back from git for main.
        until(display, () -> git(repo, "rev-parse", "--abbrev-ref", "main@{upstream}").equals("origin/main"));
        choose(display, branch, "Fast-Forward");
        until(display, () -> git(repo, "rev-parse", "main").equals(git(repo, "rev-parse", "origin/main")));

        selectCommits("second");
        // Revert is found in the Branch menu's Operations submenu.
        choose(display, menu(branch, "Operations"), "Revert");
        answer(display, "stdRevert", null, "Revert");
        // The revert commit takes git's default subject and removes b.txt, which second had added.
        until(display, () -> git(repo, "log", "-1", "--format=%s").equals("Revert \"second\"") && !Files.exists(repo.resolve("b.txt")));
    }

    @Test
    void featureIsStartedIntegratedAndFinishedOnceFeaturesAreConfigured() throws Exception {
        final Path repo = LocalActionsTest.repository(temp);
        // a branch beside main: git flow init can't guess the develop branch, Configure Features makes it
        git(repo, "branch", "side");
        display = MainMenuBuilderTest.startMainWindow(temp, repo);
        final Menu branch = menu(mainShell(display).getMenuBar(), "Branch");

        choose(display, branch, "Configure Features...");
        answer(display, "stdFeatureConfigure", null, "Configure");
        // Configuring sets git flow's develop branch name in the config and makes the branch.
        until(display, () -> git(repo, "config", "gitflow.branch.develop").equals("develop") && git(repo, "branch").contains("develop"));
        choose(display, branch, "Start Feature...");
        answer(display, "stdFeatureStart", "login", "Start");
        until(display, () -> git(repo, "branch", "--show-current").equals("feature/login"));
        GitFixture.commit(repo, "login page", "b.txt", "two\n");
        GitFixture.commit(repo, "login form", "b.txt", "form\n");
        git(repo, "checkout", "-q", "develop");
        GitFixture.commit(repo, "on develop", "c.txt", "three\n");
        git(repo, "checkout", "-q", "feature/login");

        // Integrate Main (here the graph menu's) rebases the feature onto the develop branch; Finish Feature merges it there
        // with a merge commit of the message typed in its dialog, and deletes it
        chooseInGraphMenu("login form", "Integrate Main");
        // Rebased onto develop, the feature's two commits sit right on develop's tip, so two steps
        // back from feature/login is develop.
        until(display, () -> git(repo, "rev-parse", "feature/login~2").equals(git(repo, "rev-parse", "develop")));
        choose(display, branch, "Finish Feature...");
        // The merge-commit option is ticked before the message is typed, so Finish makes a merge
        // commit.
        final Button mergeCommit = LocalActionsTest.find(LocalActionsTest.dialog(display, "stdFeatureFinish"), Button.class, "Create merge commit");
        mergeCommit.setSelection(true);
        mergeCommit.notifyListeners(SWT.Selection, new Event());
        answer(display, "stdFeatureFinish", "Login feature", "Finish");
        // Following first parents on develop gives the merge commit with the typed message, then
        // develop's own commit, then first.
        until(display, () -> git(repo, "log", "--first-parent", "--format=%s", "develop").equals("Login feature\non develop\nfirst"));
        assertEquals("", git(repo, "branch", "--list", "feature/*"));
        assertEquals("develop", git(repo, "branch", "--show-current"));
        // develop now holds b.txt as the feature's last commit wrote it.
        assertEquals("form", git(repo, "show", "develop:b.txt"));
    }

    @Test
    void releaseAndHotfixAreStartedAndFinishedAndASupportBranchStartedFromTheGraphsMenu() throws Exception {
        final Path repo = LocalActionsTest.repository(temp);
        // The -d flag takes git flow's default branch names and prefixes without asking.
        git(repo, "flow", "init", "-d");
        display = MainMenuBuilderTest.startMainWindow(temp, repo);

        // a release finished goes into main and develop, tagged with its version, and is deleted; a hotfix so too
        chooseInGraphMenu("first", "Start Release");
        answer(display, "stdflowReleaseStart", "1.0", "Start");
        until(display, () -> git(repo, "branch", "--show-current").equals("release/1.0"));
        GitFixture.commit(repo, "release notes", "b.txt", "two\n");
        chooseInGraphMenu("release notes", "Finish Release");
        answer(display, "stdflowReleaseFinish", null, "Finish");
        until(display, () -> git(repo, "tag").equals("1.0") && git(repo, "branch", "--list", "release/*").isEmpty());
        // The finished release was merged into main.
        assertEquals("two", git(repo, "show", "main:b.txt"));
        chooseInGraphMenu("release notes", "Start Hotfix");
        answer(display, "stdflowHotfixStart", "1.0.1", "Start");
        until(display, () -> git(repo, "branch", "--show-current").equals("hotfix/1.0.1"));
        GitFixture.commit(repo, "fix", "c.txt", "three\n");
        chooseInGraphMenu("fix", "Finish Hotfix");
        answer(display, "stdflowHotfixFinish", null, "Finish");
        // git tag lists both tags, one a line.
        until(display, () -> git(repo, "tag").equals("1.0\n1.0.1") && git(repo, "branch", "--list", "hotfix/*").isEmpty());
        // The finished hotfix was merged into develop as well as main.
        assertEquals("three", git(repo, "show", "develop:c.txt"));

        chooseInGraphMenu("fix", "Start Support");
        answer(display, "stdflowSupportStart", "1.x", "Start");
        until(display, () -> git(repo, "branch", "--show-current").equals("support/1.x"));
    }

    // chooses the item of the graph's context menu on the commit's row once the item is enabled
    private void chooseInGraphMenu(String subject, String text) {
        // The array lets the wait's lambda hand the found item out.
        final MenuItem[] item = new MenuItem[1];
        // Each try opens the menu afresh on the commit's row and hides it at once, so the enabled
        // state is read from a newly shown menu; the wait ends once the item is enabled.
        MainMenuBuilderTest.waitFor(display, () -> {
            final Menu shown = graphMenu(display, subject);
            item[0] = MainMenuBuilderTest.item(shown, text);
            shown.setVisible(false);
            return item[0].getEnabled();
        });
        // The item is chosen only after its menu was hidden in the last try.
        item[0].notifyListeners(SWT.Selection, new Event());
    }

    /**
     * Selects on main's commit and rebases the checked-out topic onto it; git stops on the
     * conflict and the failure dialog is closed so the test can go on.
     */
    private void rebaseOntoConflictingCommit(Menu branch) {
        selectCommits("on main");
        choose(display, branch, "Rebase");
        answer(display, "stdRebase", null, "Rebase");
        final Shell[] failed = new Shell[1];
        MainMenuBuilderTest.waitFor(display, () -> (failed[0] = dialog("sgTaskFailed")) != null);
        // The dialog's texts are also the failure message, so a different reason shows up in the
        // report.
        assertTrue(texts(failed[0]).contains("could not apply"), texts(failed[0]));
        failed[0].close();
    }

    // selects the row of the branch list once it lists it and has settled (a refresh selects the current branch again)
    private void selectBranch(String row) {
        // Holds the table found in the last try, for the wait's lambda.
        final Table[] table = new Table[1];
        // MAX_VALUE stands for not selected yet, so the first try always selects.
        final long[] settled = {Long.MAX_VALUE};
        MainMenuBuilderTest.waitFor(display, () -> {
            table[0] = LocalActionsTest.find(mainShell(display), Table.class, row);
            if (table[0] == null) {
                return false;
            }
            // Selects again on the first try or whenever a refresh moved the selection off the
            // row; either way the second of waiting starts over.
            if (settled[0] == Long.MAX_VALUE || table[0].getSelectionIndex() != indexOf(table[0], row)) {
                table[0].setSelection(indexOf(table[0], row));
                // the list takes a selection when the mouse button is released (TreeViewPanel)
                for (int type : new int[] {SWT.Selection, SWT.MouseDown, SWT.MouseUp}) {
                    final Event event = new Event();
                    event.button = 1;
                    table[0].notifyListeners(type, event);
                }
                // Example: selected at 0 ms and moved by a refresh at 400 ms, the row is selected
                // again then and the wait ends after about 1400 ms.
                settled[0] = System.currentTimeMillis() + 1000;
            }
            // Done only once a full second has passed with the row still selected.
            return System.currentTimeMillis() > settled[0];
        });
    }

    // the filter field with the hint once it has the focus
    private Text focusedField(String hint) {
        // Holds the field for the wait's lambda to hand out.
        final Text[] field = new Text[1];
        // The assignment never yields null here, so it only stores the focused field once its hint
        // matches.
        MainMenuBuilderTest.waitFor(display, () -> display.getFocusControl() instanceof Text text && hint.equals(text.getMessage())
                                                   && (field[0] = text) != null);
        return field[0];
    }

    /**
     * The shown dialog whose shell carries the key under norterex.dialogKey; null while none does.
     */
    private Shell dialog(String key) {
        for (Shell shell : display.getShells()) {
            if (key.equals(shell.getData("norterex.dialogKey"))) {
                return shell;
            }
        }
        return null;
    }

    // the texts of the labels and styled texts under the control, one a line
    private static String texts(Control control) {
        // Each label or styled text gives its text and a newline, and children follow depth first,
        // so a contains check sees every text in the dialog.
        final StringBuilder texts = new StringBuilder(control instanceof Label label ? label.getText() + "\n"
                                                      : control instanceof StyledText text ? text.getText() + "\n" : "");
        if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                texts.append(texts(child));
            }
        }
        return texts.toString();
    }

    // selects the graph's rows of the commits with the subjects once the graph shows them and has settled (a refresh
    // after a job selects other rows)
    private void selectCommits(String... subjects) {
        // Uses the display of the running test.
        selectCommits(display, subjects);
    }

    // selects the commit and opens the graph's context menu on its row, as a right click does
    static Menu graphMenu(Display display, String subject) {
        final Menu[] shown = {null};
        // Keeps whichever pop-up menu is shown next, whichever control shows it.
        display.addFilter(SWT.Show, e -> {
            if (e.widget instanceof Menu popup && (popup.getStyle() & SWT.POP_UP) != 0) {
                shown[0] = popup;
            }
        });
        selectCommits(display, subject);
        final Table graph = graph(mainShell(display));
        final Event detect = new Event();
        final org.eclipse.swt.graphics.Rectangle bounds = graph.getItem(row(graph, subject)).getBounds(0);
        // MenuDetect takes display coordinates, so a point 5 pixels into the row's first cell,
        // halfway down, is converted from the table's.
        final org.eclipse.swt.graphics.Point at = graph.toDisplay(bounds.x + 5, bounds.y + bounds.height / 2);
        detect.x = at.x;
        detect.y = at.y;
        // A MenuDetect whose doit stays true lets the menu be shown.
        detect.doit = true;
        graph.notifyListeners(SWT.MenuDetect, detect);
        // Waits until the Show filter has seen a pop-up menu.
        MainMenuBuilderTest.waitFor(display, () -> shown[0] != null);
        return shown[0];
    }

    static void selectCommits(Display display, String... subjects) {
        final long[] settled = {Long.MAX_VALUE};
        MainMenuBuilderTest.waitFor(display, () -> {
            // One row index per subject, filled in the same order.
            final int[] rows = new int[subjects.length];
            for (int i = 0; i < subjects.length; i++) {
                // Any subject the graph does not show yet keeps the wait going.
                if ((rows[i] = row(graph(mainShell(display)), subjects[i])) < 0) {
                    return false;
                }
            }
            // Sorted so the comparison with the table's selection indices does not depend on the
            // order the subjects were given in.
            Arrays.sort(rows);
            // As in selectBranch: select on the first try or when a refresh changed the selection,
            // and restart the second of waiting.
            if (settled[0] == Long.MAX_VALUE || !Arrays.equals(rows, graph(mainShell(display)).getSelectionIndices())) {
                graph(mainShell(display)).setSelection(rows);
                graph(mainShell(display)).notifyListeners(SWT.Selection, new Event());
                settled[0] = System.currentTimeMillis() + 1000;
            }
            // True only after the selection has stayed put for a full second.
            return System.currentTimeMillis() > settled[0];
        });
    }

    // the graph's commit with the subject, null while it shows none
    private CommitEntry commit(String subject) {
        final Table graph = graph(mainShell(display));
        // -1 while the graph lists no commit with that subject.
        final int row = row(graph, subject);
        return row >= 0 ? (CommitEntry) graph.getItem(row).getData() : null;
    }

    // the ref label named so on the row of the commit, null while it shows none
    private AbstractRefLabel label(String subject, String name) {
        final CommitEntry commit = commit(subject);
        // No label while the commit is missing or has no elements; otherwise the first ref label
        // whose text is the name.
        return commit == null || commit.getElements(false) == null ? null : commit.getElements(false).stream()
                .filter(e -> e instanceof AbstractRefLabel label && label.getLabel().equals(name)).map(AbstractRefLabel.class::cast).findFirst().orElse(null);
    }

    private static int row(Table graph, String subject) {
        for (int i = 0; graph != null && i < graph.getItemCount(); i++) {
            graph.getItem(i).getText();
            // A row matches when its data is a CommitEntry whose title equals the subject exactly;
            // the first match wins.
            if (graph.getItem(i).getData() instanceof CommitEntry commit && subject.equals(commit.getTitle())) {
                return i;
            }
        }
        // -1 when no row matches or no graph is shown.
        return -1;
    }

    // the shown table whose rows are commits
    static Table graph(Control control) {
        // A visible table with at least one row, whose first row holds a CommitEntry; an empty
        // graph is not found, so callers keep waiting.
        if (control instanceof Table table && table.isVisible() && table.getItemCount() > 0 && table.getItem(0).getData() instanceof CommitEntry) {
            return table;
        }
        if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                final Table graph = graph(child);
                if (graph != null) {
                    return graph;
                }
            }
        }
        return null;
    }

    // the row's text in the Graph column (the subject), wherever the Overlap column puts that column; else the first column's
    static String subject(TableItem row) {
        // Example: with the Graph column at index 1, the subject is the row's text in column 1.
        final TableColumn[] columns = row.getParent().getColumns();
        for (int i = 0; i < columns.length; i++) {
            if ("Graph".equals(columns[i].getText())) {
                return row.getText(i);
            }
        }
        // With no column titled Graph, the row's first column text is used.
        return row.getText();
    }

    // the visible text field with the hint
    private static Text field(Control control, String hint) {
        if (control instanceof Text text && control.isVisible() && hint.equals(text.getMessage())) {
            return text;
        }
        // A control that is not a composite is searched no deeper.
        for (Control child : control instanceof Composite composite ? composite.getChildren() : new Control[0]) {
            final Text found = field(child, hint);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static int indexOf(Table table, String row) {
        final TableItem[] items = table.getItems();
        for (int i = 0; i < items.length; i++) {
            // The row's first column text must equal the name exactly.
            if (items[i].getText().equals(row)) {
                return i;
            }
        }
        // -1 when no row has that text.
        return -1;
    }
}
