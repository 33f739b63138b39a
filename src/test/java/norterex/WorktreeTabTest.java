/*
 * Exercises the working-tree window through SWT. Each test builds a real git repository in a
 * temporary directory with GitFixture, starts the main window, and opens the repository in
 * TabMode.wt. It then fires Selection events at widgets and polls with waitFor until the files
 * table or the labels reach the expected state. The helpers window, rows, labels, viewItem and
 * show find widgets by walking the control tree. Each test sets display, and stopUi hands it back
 * after every test; rows are compared as ordered lists, so row order is part of each check.
 */
package norterex;

import static norterex.LocalActionsTest.find;
import static norterex.MainMenuBuilderTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The working-tree window (TabMode.wt) lists the local changes of its repository and follows the work tree; its Show boxes
 * add the files of their kinds.
 */
class WorktreeTabTest {
    /**
     * A fresh directory for each test that holds the repository and is handed to startMainWindow.
     */
    @TempDir
    Path temp;

    private Display display;

    @AfterEach
    void stopUi() {
        MainMenuBuilderTest.stopMainWindow(display);
    }

    @Test
    void listsTheLocalChangesShowsTheSelectedFilesChangesAndFollowsTheWorkTree() throws Exception {
        final Path work = GitFixture.init(temp, "alpha");
        // After the message, the arguments come as path and content pairs; the .gitignore rule
        // makes build.log ignored, so it stays out of the list until the Ignored Files box is
        // checked.
        GitFixture.commit(work, "First", "a.txt", "one\n", "b.txt", "b\n", ".gitignore", "*.log\n");
        // Only a.txt differs from the commit, so it is the single row at first, and b.txt stays
        // unlisted.
        GitFixture.write(work.resolve("a.txt"), "one\ntwo\n");
        GitFixture.write(work.resolve("build.log"), "ignored");
        display = MainMenuBuilderTest.startMainWindow(temp, work);

        // the repository opened in a window of the working-tree mode, as the start does with that mode set
        MainFrameListener.CURRENT.get().showRepoIn(new Repository5(work, "alpha"), null, TabMode.wt);
        // The table is located by its a.txt row, so this wait also checks the first listing.
        waitFor(display, () -> window() != null && find(window(), Table.class, "a.txt") != null);
        final Shell window = window();
        final Table files = find(window, Table.class, "a.txt");
        assertEquals(List.of("a.txt"), rows(files));

        // the selected file's changes
        files.setSelection(0);
        // In SWT, setSelection fires no event, so the listener is notified by hand.
        files.notifyListeners(SWT.Selection, new Event());
        // The changes pane must show the added line "two" of a.txt.
        waitFor(display, () -> find(window, StyledText.class) != null && find(window, StyledText.class).getText().contains("two"));

        // Show: Ignored Files lists them too (after a scan for them)
        final Button ignored = find(window, Button.class, "Ignored Files");
        // As with the table, setting the check box does not notify, hence the explicit event
        // below.
        ignored.setSelection(true);
        ignored.notifyListeners(SWT.Selection, new Event());
        waitFor(display, () -> rows(files).equals(List.of("a.txt", "build.log")));

        // a file changed outside the program shows up without a refresh
        GitFixture.write(work.resolve("b.txt"), "changed\n");
        // No refresh is triggered here; b.txt must appear on its own, sorted between a.txt and
        // build.log.
        waitFor(display, () -> rows(files).equals(List.of("a.txt", "b.txt", "build.log")));
    }

    /** Rule: Show: Unchanged / Assume-Unchanged / Skip-Worktree Files each list the tracked files of that kind too. */
    @Test
    void theShowBoxesOfTrackedFilesListThoseFiles() throws Exception {
        final Path work = GitFixture.init(temp, "beta");
        GitFixture.commit(work, "First", "a.txt", "a\n", "kept.txt", "k\n", "skip.txt", "s\n", "assumed.txt", "u\n");
        // The assume-unchanged and skip-worktree flags set here keep these files out of the plain
        // Unchanged list.
        GitFixture.git(work, "update-index", "--assume-unchanged", "assumed.txt");
        GitFixture.git(work, "update-index", "--skip-worktree", "skip.txt");
        GitFixture.write(work.resolve("a.txt"), "changed\n");
        display = MainMenuBuilderTest.startMainWindow(temp, work);
        MainFrameListener.CURRENT.get().showRepoIn(new Repository5(work, "beta"), null, TabMode.wt);
        waitFor(display, () -> window() != null && find(window(), Table.class, "a.txt") != null);
        final Table files = find(window(), Table.class, "a.txt");

        // The boxes stay checked, so each step adds to the last list: kept.txt, then assumed.txt,
        // then skip.txt.
        show("Unchanged Files");
        waitFor(display, () -> rows(files).equals(List.of("a.txt", "kept.txt")));
        show("Assume-Unchanged Files");
        waitFor(display, () -> rows(files).equals(List.of("a.txt", "assumed.txt", "kept.txt")));
        show("Skip-Worktree Files");
        waitFor(display, () -> rows(files).equals(List.of("a.txt", "assumed.txt", "kept.txt", "skip.txt")));
    }

    /** The Files tab's View drop-down toggles what the files pane lists, and its status line counts the listed files. */
    @Test
    void theFilesTabsViewMenuTogglesWhatTheFilesPaneLists() throws Exception {
        final Path work = GitFixture.init(temp, "gamma");
        GitFixture.commit(work, "First", "a.txt", "one\n", ".gitignore", "*.log\n");
        GitFixture.write(work.resolve("a.txt"), "one\ntwo\n");
        // Staging two lines and then writing a third leaves a.txt different in both the index and
        // the work tree.
        GitFixture.git(work, "add", "a.txt");
        GitFixture.write(work.resolve("a.txt"), "one\ntwo\nthree\n");
        GitFixture.write(work.resolve("build.log"), "ignored");
        display = MainMenuBuilderTest.startMainWindow(temp, work);
        MainFrameListener.CURRENT.get().showRepoIn(new Repository5(work, "gamma"), null, TabMode.wt);
        waitFor(display, () -> window() != null && find(window(), Table.class, "a.txt") != null);
        final Table files = find(window(), Table.class, "a.txt");
        // A one-element array lets the filter lambda record the menu.
        final Menu[] shown = {null};
        // Records any pop-up menu being shown; a Show event of any other widget keeps the previous
        // value.
        display.addFilter(SWT.Show, e -> shown[0] = e.widget instanceof Menu menu && (menu.getStyle() & SWT.POP_UP) != 0 ? menu : shown[0]);

        // For each toggle, the drop-down is opened, the item is checked to start unselected, the
        // menu is hidden, and the item is then selected.
        for (String toggle : List.of("Show Ignored Files", "Separate Working Tree and Index")) {
            shown[0] = null;
            viewItem(window()).notifyListeners(SWT.Selection, new Event());
            waitFor(display, () -> shown[0] != null);
            final MenuItem item = MainMenuBuilderTest.item(shown[0], toggle);
            assertEquals(false, item.getSelection());
            shown[0].setVisible(false);
            item.notifyListeners(SWT.Selection, new Event());
        }
        // the partly staged a.txt as its index row and its work tree row, and the ignored file
        waitFor(display, () -> rows(files).equals(List.of("a.txt", "a.txt", "build.log")));
        waitFor(display, () -> find(window(), Label.class) != null && labels(window()).contains("3 files: 1 Ignored, 1 Modified, 1 Modified (staged)"));
    }

    // the Files tab's View drop-down
    private static ToolItem viewItem(Control control) {
        // Depth-first search. A ToolBar is also a Composite, so when none of its items is View,
        // its children are searched next; the result is the first match or null.
        if (control instanceof ToolBar bar) {
            for (ToolItem item : bar.getItems()) {
                if ("View".equals(item.getText())) {
                    return item;
                }
            }
        }
        if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                final ToolItem found = viewItem(child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Collects the texts of every Label in tree order; a Label is not a Composite, so it ends the
     * recursion.
     */
    private static List<String> labels(Control control) {
        final List<String> texts = new ArrayList<>();
        if (control instanceof Label label) {
            texts.add(label.getText());
        } else if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                texts.addAll(labels(child));
            }
        }
        return texts;
    }

    /**
     * Only checks the box, never unchecks it, so successive calls widen the list.
     */
    private void show(String kind) {
        final Button box = find(window(), Button.class, kind);
        box.setSelection(true);
        box.notifyListeners(SWT.Selection, new Event());
    }

    // the working-tree window: no menu bar, the sidebar's check boxes
    private Shell window() {
        // The main window has a menu bar and this one does not; the Ignored Files box tells it
        // apart from other shells without a menu bar. It returns null until the window is visible,
        // which the waits rely on.
        for (Shell shell : display.getShells()) {
            if (shell.isVisible() && shell.getMenuBar() == null && find(shell, Button.class, "Ignored Files") != null) {
                return shell;
            }
        }
        return null;
    }

    /**
     * One entry per item, holding its first-column text in table order.
     */
    private static List<String> rows(Table table) {
        final List<String> rows = new ArrayList<>();
        for (TableItem item : table.getItems()) {
            rows.add(item.getText());
        }
        return rows;
    }
}
