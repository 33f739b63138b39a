package norterex;

import static norterex.GitFixture.git;
import static norterex.MainMenuBuilderTest.item;
import static norterex.MainMenuBuilderTest.mainShell;
import static norterex.MainMenuBuilderTest.menu;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Branch menu's items in the running window on a repository made for it, each answered in its dialog; git's state checked after. */
class BranchActionsTest {
    @TempDir
    Path temp;

    private Display display;

    @AfterEach
    void stopUi() {
        MainMenuBuilderTest.stopMainWindow(display);
    }

    @Test
    void branchAndTagAreAddedAndABranchRenamedAndDeleted() throws Exception {
        final Path repo = repository();
        git(repo, "checkout", "-q", "-b", "topic");
        GitFixture.commit(repo, "second", "b.txt", "two\n");
        git(repo, "checkout", "-q", "main");
        display = MainMenuBuilderTest.startMainWindow(temp, repo);
        final Menu branch = menu(mainShell(display).getMenuBar(), "Branch");

        choose(branch, "Add Branch");
        answer("stdBranchAdd", "fix", "Add Branch");
        until(() -> git(repo, "rev-parse", "fix").equals(git(repo, "rev-parse", "main")));
        choose(branch, "Add Tag");
        answer("stdTagAdd", "v1", "Add Tag");
        until(() -> git(repo, "tag").equals("v1"));

        selectBranch("refs/heads/topic");
        choose(branch, "Rename...");
        answer("stdBranchRename", "feature", "Rename");
        until(() -> git(repo, "branch", "--list", "feature").contains("feature"));
        selectBranch("refs/heads/feature");
        choose(branch, "Delete...");
        answer("stdBranchDelete", null, "Delete");
        until(() -> git(repo, "branch", "--list", "feature").isEmpty());
        assertEquals("fix\n* main", git(repo, "branch").replace("  ", ""));
    }

    @Test
    void deletingTheCurrentBranchIsRefused() throws Exception {
        final Path repo = repository();
        display = MainMenuBuilderTest.startMainWindow(temp, repo);
        selectBranch("refs/heads/main");
        choose(menu(mainShell(display).getMenuBar(), "Branch"), "Delete...");
        answer("stdBranchDeleteCurrent", null, null);
        assertEquals("* main", git(repo, "branch"));
    }

    @Test
    void commitIsCopiedAndCherryPickedAndTheBranchCopiedAndMerged() throws Exception {
        final Path repo = repository();
        git(repo, "checkout", "-q", "-b", "topic");
        GitFixture.commit(repo, "second", "b.txt", "two\n");
        git(repo, "checkout", "-q", "main");
        GitFixture.commit(repo, "third", "c.txt", "three\n");
        display = MainMenuBuilderTest.startMainWindow(temp, repo);
        final Menu bar = mainShell(display).getMenuBar();

        selectCommit("second");
        choose(menu(bar, "Edit"), "Copy Commit ID");
        final String topic = git(repo, "rev-parse", "topic");
        assertEquals(topic, new Clipboard(display).getContents(TextTransfer.getInstance()));

        choose(menu(bar, "Branch"), "Cherry-Pick");
        until(() -> git(repo, "log", "-1", "--format=%s").equals("second") && Files.exists(repo.resolve("b.txt")));

        selectBranch("refs/heads/topic");
        choose(menu(bar, "Edit"), "Copy Name");
        assertEquals("refs/heads/topic", new Clipboard(display).getContents(TextTransfer.getInstance()));
        choose(menu(bar, "Branch"), "Merge...");
        answer("stdMerge", null, "Merge");
        until(() -> git(repo, "log", "-1", "--format=%P").endsWith(" " + topic));
    }

    // a repository with one commit on main
    private Path repository() throws Exception {
        final Path repo = GitFixture.init(temp, "alpha");
        git(repo, "config", "user.name", "Tester");
        git(repo, "config", "user.email", "tester@example.com");
        GitFixture.commit(repo, "first", "a.txt", "one\n");
        return repo;
    }

    // chooses the menu's item once it is enabled
    private void choose(Menu menu, String text) {
        final MenuItem[] item = new MenuItem[1];
        MainMenuBuilderTest.waitFor(display, () -> {
            menu.notifyListeners(SWT.Show, new Event());
            item[0] = item(menu, text);
            return item[0].getEnabled();
        });
        item[0].notifyListeners(SWT.Selection, new Event());
    }

    // waits for the dialog, types the text into its field (if any) and presses the button
    private void answer(String key, String text, String button) {
        final Shell[] dialog = new Shell[1];
        MainMenuBuilderTest.waitFor(display, () -> {
            for (Shell shell : display.getShells()) {
                if (key.equals(shell.getData("norterex.dialogKey"))) {
                    dialog[0] = shell;
                }
            }
            return dialog[0] != null;
        });
        if (text != null) {
            find(dialog[0], Text.class, null).setText(text);
        }
        find(dialog[0], Button.class, button).notifyListeners(SWT.Selection, new Event());
    }

    // selects the row of the branch list once it lists it and has settled (a refresh selects the current branch again)
    private void selectBranch(String row) {
        final Table[] table = new Table[1];
        final long[] settled = {Long.MAX_VALUE};
        MainMenuBuilderTest.waitFor(display, () -> {
            table[0] = find(mainShell(display), Table.class, row);
            if (table[0] == null) {
                return false;
            }
            if (settled[0] == Long.MAX_VALUE || table[0].getSelectionIndex() != indexOf(table[0], row)) {
                table[0].setSelection(indexOf(table[0], row));
                // the list takes a selection when the mouse button is released (TreeViewPanel)
                for (int type : new int[] {SWT.Selection, SWT.MouseDown, SWT.MouseUp}) {
                    final Event event = new Event();
                    event.button = 1;
                    table[0].notifyListeners(type, event);
                }
                settled[0] = System.currentTimeMillis() + 1000;
            }
            return System.currentTimeMillis() > settled[0];
        });
    }

    // selects the graph's row of the commit with the subject once the graph shows it
    private void selectCommit(String subject) {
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

    private void until(Callable<Boolean> condition) {
        MainMenuBuilderTest.waitFor(display, () -> {
            try {
                return condition.call();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    static <T extends Control> T find(Control control, Class<T> type, String text) {
        if (type.isInstance(control) && control.isVisible()
            && (text == null || control instanceof Button button && button.getText().replace("&", "").equals(text)
                || control instanceof Table table && indexOf(table, text) >= 0)) {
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

    static int indexOf(Table table, String row) {
        final TableItem[] items = table.getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].getText().equals(row)) {
                return i;
            }
        }
        return -1;
    }
}
