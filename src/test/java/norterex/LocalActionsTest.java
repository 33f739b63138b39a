/*
 * Drives the running main window through the Local menu and its dialogs, then checks the
 * repository with the git command line. Each test builds a repository with repository(), starts
 * the window into the display field, and stopUi stops it after each test. The helpers chain in a
 * fixed order: showLocalFiles or a graph selection picks the target, choose fires the menu item
 * once it is enabled, and answer fills and confirms the dialog with the given key. until then
 * polls for the result. Every wait goes through MainMenuBuilderTest.waitFor, which keeps the
 * display's event loop running.
 */
package norterex;

import static norterex.GitFixture.git;
import static norterex.MainMenuBuilderTest.item;
import static norterex.MainMenuBuilderTest.mainShell;
import static norterex.MainMenuBuilderTest.menu;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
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
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Local menu's stash and file items in the running window, each answered in its dialog; git's state checked after. */
class LocalActionsTest {
    /**
     * The window is started with this directory as well as the repository inside it.
     */
    @TempDir
    Path temp;

    /**
     * Set by each test when it starts the window, and read by stopUi to shut that window down.
     */
    private Display display;

    @AfterEach
    void stopUi() {
        MainMenuBuilderTest.stopMainWindow(display);
    }

    @Test
    void stashesAreSavedRenamedAppliedAndDropped() throws Exception {
        final Path repo = repository(temp);
        GitFixture.commit(repo, "second", "b.txt", "bee\n");
        GitFixture.write(repo.resolve("a.txt"), "two\n");
        // Both files now differ from the last commit, so the first stash must leave a.txt's change
        // behind.
        GitFixture.write(repo.resolve("b.txt"), "bee more\n");
        display = MainMenuBuilderTest.startMainWindow(temp, repo);
        final Menu bar = mainShell(display).getMenuBar();
        final Menu local = menu(bar, "Local");

        // the selected file's changes only, then the rest
        select(showLocalFiles(display, bar, "b.txt"), "b.txt");
        choose(display, local, "Save Stash of Selection...");
        answer(display, "sgStashSave", "b only", "Save");
        // The stash of the selection reverts b.txt to its committed text while a.txt keeps "two".
        until(display, () -> Files.readString(repo.resolve("b.txt")).equals("bee\n"));
        assertEquals("two\n", Files.readString(repo.resolve("a.txt")));
        choose(display, local, "Save Stash...");
        answer(display, "sgStashSave", "parked work", "Save");
        until(display, () -> Files.readString(repo.resolve("a.txt")).equals("one\n"));
        // Git lists the newest stash first, so the second save becomes stash@{0} and "b only"
        // moves to stash@{1}.
        until(display, () -> git(repo, "stash", "list").equals("stash@{0}: On main: parked work\nstash@{1}: On main: b only"));
        // the items run on the stash whose row is selected in the graph, and only on a stash's row
        final MenuItem history = item(menu(bar, "View"), "History");
        // Switches to the History view, whose graph rows are what selectCommits picks the stashes
        // from.
        history.setSelection(true);
        history.notifyListeners(SWT.Selection, new Event());
        BranchActionsTest.selectCommits(display, "On main: parked work");
        choose(display, local, "Rename Stash...");
        answer(display, "sgStashRename", "renamed work", "Rename");
        // The new message replaces the whole subject, so the "On main:" prefix is gone.
        until(display, () -> git(repo, "stash", "list").startsWith("stash@{0}: renamed work\n"));

        BranchActionsTest.selectCommits(display, "On main: parked work");
        choose(display, local, "Apply Stash...");
        answer(display, "sgStashApply", null, "Apply");
        // Applying restores a.txt, and the check on the next line shows the stash entry is kept.
        until(display, () -> Files.readString(repo.resolve("a.txt")).equals("two\n"));
        assertTrue(git(repo, "stash", "list").startsWith("stash@{0}: renamed work\n"));

        // A local branch now also points at stash@{1}, and dropping through that row still removes
        // only that stash entry.
        git(repo, "branch", "older", "stash@{1}");
        BranchActionsTest.selectCommits(display, "On main: b only");
        choose(display, local, "Drop Stash...");
        answer(display, "sgStashDrop", null, "Drop");
        until(display, () -> git(repo, "stash", "list").equals("stash@{0}: renamed work"));
        BranchActionsTest.selectCommits(display, "second");
        // A Show event makes the menu recompute its items, so the enabled state reflects the
        // "second" row now selected.
        local.notifyListeners(SWT.Show, new Event());
        assertFalse(item(local, "Drop Stash...").getEnabled());
    }

    @Test
    void anOlderStashMadeOnAnEarlierCommitHasItsRowAndIsDroppedThere() throws Exception {
        final Path repo = repository(temp);
        GitFixture.write(repo.resolve("a.txt"), "two\n");
        // This stash is made while HEAD is still the first commit, and the next one is made on
        // "second".
        git(repo, "stash", "push", "-q", "-m", "on first");
        GitFixture.commit(repo, "second", "b.txt", "bee\n");
        GitFixture.write(repo.resolve("a.txt"), "three\n");
        git(repo, "stash", "push", "-q", "-m", "on second");
        display = MainMenuBuilderTest.startMainWindow(temp, repo);

        // stash@{1} has its row beside "first", and Drop Stash acts on it
        BranchActionsTest.selectCommits(display, "On main: on first");
        choose(display, menu(mainShell(display).getMenuBar(), "Local"), "Drop Stash...");
        answer(display, "sgStashDrop", null, "Drop");
        until(display, () -> git(repo, "stash", "list").equals("stash@{0}: On main: on second"));
    }

    @Test
    void untrackedFileIsIgnoredAndTheOtherCleaned() throws Exception {
        final Path repo = repository(temp);
        GitFixture.write(repo.resolve("build.log"), "log\n");
        GitFixture.write(repo.resolve("scratch.txt"), "scratch\n");
        display = MainMenuBuilderTest.startMainWindow(temp, repo);
        final Menu bar = mainShell(display).getMenuBar();
        select(showLocalFiles(display, bar, "build.log"), "build.log");
        choose(display, menu(bar, "Local"), "Ignore...");
        answer(display, "sgIgnore", null, "Ignore");
        // The ignore entry is written as a path anchored at the repository root.
        until(display, () -> Files.readString(repo.resolve(".gitignore")).equals("/build.log\n"));
        // the window's status refresh may hold the index lock for a moment: ask again
        until(display, () -> git(repo, "add", ".gitignore") != null);
        until(display, () -> git(repo, "commit", "-q", "-m", "ignore the log") != null);

        choose(display, menu(bar, "Local"), "Clean...");
        answer(display, "sgClean", null, "Clean");
        // Clean removes the untracked scratch.txt.
        until(display, () -> !Files.exists(repo.resolve("scratch.txt")));
        // ignored files stay unless the dialog's option is ticked
        assertTrue(Files.exists(repo.resolve("build.log")));
    }

    @Test
    void trackedFilesAreRenamedAndRemovedAndAnUntrackedOneDeleted() throws Exception {
        final Path repo = repository(temp);
        GitFixture.commit(repo, "second", "b.txt", "bee\n");
        GitFixture.write(repo.resolve("c.txt"), "sea\n");
        display = MainMenuBuilderTest.startMainWindow(temp, repo);
        final Menu bar = mainShell(display).getMenuBar();
        final Table files = showLocalFiles(display, bar, "c.txt");

        select(files, "c.txt");
        choose(display, menu(bar, "Local"), "Delete...");
        answer(display, "sgDelete", null, "Delete");
        until(display, () -> !Files.exists(repo.resolve("c.txt")));

        // the tracked files show in the table once they are changed
        GitFixture.write(repo.resolve("a.txt"), "one more\n");
        GitFixture.write(repo.resolve("b.txt"), "bee more\n");
        until(display, () -> indexOf(files, "a.txt") >= 0 && indexOf(files, "b.txt") >= 0);
        select(files, "a.txt");
        choose(display, menu(bar, "Local"), "Rename...");
        // Typed into the dialog's Text field as the target path.
        answer(display, "sgRename", "docs/a.txt", "Rename");
        // git mv: renamed in the index, the change stays in the work tree
        until(display, () -> git(repo, "status", "--porcelain").contains("RM a.txt -> docs/a.txt"));

        until(display, () -> indexOf(files, "docs/a.txt") >= 0 && indexOf(files, "b.txt") >= 0);
        select(files, "b.txt");
        choose(display, menu(bar, "Local"), "Remove...");
        answer(display, "sgRemove", null, "Remove");
        // The status shows a staged deletion, and the work tree file is gone as well.
        until(display, () -> git(repo, "status", "--porcelain").contains("D  b.txt"));
        assertFalse(Files.exists(repo.resolve("b.txt")));
    }

    @Test
    void commitWithoutMessageIsRefusedAndWithNothingStagedCommitsAllTrackedChanges() throws Exception {
        final Path repo = repository(temp);
        GitFixture.write(repo.resolve("a.txt"), "two\n");
        GitFixture.write(repo.resolve("new.txt"), "new\n");
        display = MainMenuBuilderTest.startMainWindow(temp, repo);
        final Menu bar = mainShell(display).getMenuBar();
        showLocalFiles(display, bar, "new.txt");
        choose(display, menu(bar, "Local"), "Commit");
        // The empty-message dialog only closes, and HEAD stays at "first".
        answer(display, "stdCommitMessageEmpty", null, "Close");
        assertEquals("first", git(repo, "log", "-1", "--format=%s"));

        // Matches the StyledText whose parent's first child is a Label with this text, and fills
        // in the commit message.
        find(mainShell(display), StyledText.class, "Nothing staged to commit").setText("second\n\nall tracked");
        choose(display, menu(bar, "Local"), "Commit");
        // Commit All without the untracked file (its check box is off)
        answer(display, "sgCommitIndexAllWorkingTreeChanges", null, "Commit All");
        until(display, () -> git(repo, "log", "-1", "--format=%B").equals("second\n\nall tracked"));
        // Only the untracked file is left, so every tracked change went into the commit.
        assertEquals("?? new.txt", git(repo, "status", "--porcelain"));
    }

    @Test
    void lastCommitIsUndoneAndItsChangesStayStaged() throws Exception {
        final Path repo = repository(temp);
        GitFixture.commit(repo, "second", "b.txt", "bee\n");
        display = MainMenuBuilderTest.startMainWindow(temp, repo);
        choose(display, menu(mainShell(display).getMenuBar(), "Local"), "Undo Last Commit");
        answer(display, "sgUndoLastCommit", null, "Undo");
        until(display, () -> git(repo, "log", "--format=%s").equals("first"));
        // The file from the undone commit stays in the index as an added file.
        assertEquals("A  b.txt", git(repo, "status", "--porcelain"));
    }

    // switches the window to Local Files once the tab is loaded (it shows the history first); the table listing the row
    static Table showLocalFiles(Display display, Menu bar, String row) {
        final MenuItem localFiles = item(menu(bar, "View"), "Local Files");
        // One-element arrays let the lambdas below write results and counts that are read outside
        // them.
        final Table[] table = new Table[1];
        final int[] turns = {0};
        // selects the view again now and then only: each selection lays out the whole window, which keeps GTK busy
        MainMenuBuilderTest.waitFor(display, () -> {
            // Selects on the first poll, since 0 % 20 is 0, and then on every 20th poll after
            // that.
            if (turns[0]++ % 20 == 0) {
                localFiles.setSelection(true);
                localFiles.notifyListeners(SWT.Selection, new Event());
            }
            // Stores the match and ends the wait only once a visible table lists the row.
            return (table[0] = find(mainShell(display), Table.class, row)) != null;
        });
        return table[0];
    }

    static void select(Table table, String row) {
        // A programmatic setSelection sends no Selection event in SWT, so the event is sent by
        // hand for the window to react.
        table.setSelection(indexOf(table, row));
        table.notifyListeners(SWT.Selection, new Event());
    }

    // a repository with one commit of a.txt = "one", and the identity its stashes are made with
    static Path repository(Path temp) throws Exception {
        // The repository is created in a directory named alpha under temp.
        final Path repo = GitFixture.init(temp, "alpha");
        git(repo, "config", "user.name", "Tester");
        git(repo, "config", "user.email", "tester@example.com");
        GitFixture.commit(repo, "first", "a.txt", "one\n");
        return repo;
    }

    // chooses the menu's item once it is enabled
    static void choose(Display display, Menu menu, String text) {
        final MenuItem item = item(menu, text);
        MainMenuBuilderTest.waitFor(display, () -> {
            // A Show event is sent on each poll so the menu's listeners can update the item's
            // enabled state before it is read.
            menu.notifyListeners(SWT.Show, new Event());
            return item.getEnabled();
        });
        item.notifyListeners(SWT.Selection, new Event());
    }

    // waits for the dialog, types the text into its field or styled text (if any) and presses the button
    static void answer(Display display, String key, String text, String button) {
        // Blocks until a shell carrying the key appears.
        final Shell dialog = dialog(display, key);
        if (text != null) {
            // A plain Text field is preferred, and the StyledText is used only when the dialog has
            // none.
            final Text field = find(dialog, Text.class);
            if (field != null) {
                field.setText(text);
            } else {
                find(dialog, StyledText.class).setText(text);
            }
        }
        // The button is found by its text with mnemonic ampersands removed.
        find(dialog, Button.class, button).notifyListeners(SWT.Selection, new Event());
    }

    // the dialog with the key, once it shows
    static Shell dialog(Display display, String key) {
        final Shell[] dialog = new Shell[1];
        MainMenuBuilderTest.waitFor(display, () -> {
            // Scans every open shell, so when several carry the key the last one in getShells
            // order is returned.
            for (Shell shell : display.getShells()) {
                if (key.equals(shell.getData("norterex.dialogKey"))) {
                    dialog[0] = shell;
                }
            }
            return dialog[0] != null;
        });
        return dialog[0];
    }

    static void until(Display display, Callable<Boolean> condition) {
        // Any exception or failed assertion counts as not yet, so polling continues within
        // waitFor's limits.
        MainMenuBuilderTest.waitFor(display, () -> {
            try {
                return condition.call();
            } catch (Exception | AssertionError e) {
                // git reads the repository while the program's git changes it: ask again
                return false;
            }
        });
    }

    /**
     * Returns the first row whose subject contains the text, not equals it, so "a.txt" would also
     * match a "docs/a.txt" row; returns -1 when no row matches.
     */
    private static int indexOf(Table table, String row) {
        final TableItem[] items = table.getItems();
        for (int i = 0; i < items.length; i++) {
            if (BranchActionsTest.subject(items[i]).contains(row)) {
                return i;
            }
        }
        return -1;
    }

    static <T extends Control> T find(Control control, Class<T> type) {
        // With no text, any visible control of the type matches.
        return find(control, type, null);
    }

    // the first visible control of the type (a button with the text, a table with a row containing it, a styled text under the label)
    static <T extends Control> T find(Control control, Class<T> type, String text) {
        // The search is depth first: the control itself is tested before its children, in child
        // order. An invisible composite is not returned itself, but its children are still
        // searched. For a Button, "&Save" matches "Save".
        if (type.isInstance(control) && control.isVisible()
            && (text == null || control instanceof Button button && button.getText().replace("&", "").equals(text)
                || control instanceof Table table && indexOf(table, text) >= 0
                || control instanceof StyledText && control.getParent().getChildren()[0] instanceof Label label && label.getText().equals(text))) {
            return type.cast(control);
        }
        if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                final T found = find(child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
