/*
 * Each test builds a repository where main and other both changed a.txt and b.txt from "base", so
 * merging other leaves both files conflicted. The test then starts the main window on it and
 * drives the UI only with synthesized SWT events on menus, tables and buttons. Results are checked
 * by polling git status --porcelain and the file contents with until. The solver's panes are found
 * by their "norterex.mergePane" data, and its shells by their "norterex.panel" data. Dialogs are
 * looked up by names such as sgPreferences, and stopUi closes the window after every test.
 */
package norterex;

import static norterex.GitFixture.git;
import static norterex.MainMenuBuilderTest.item;
import static norterex.MainMenuBuilderTest.mainShell;
import static norterex.MainMenuBuilderTest.menu;
import static norterex.RemoteActionsTest.dialog;
import static norterex.RemoteActionsTest.until;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * After a merge that conflicts: Branch > Resolve takes a side or recreates the conflict; a solver set in the Preferences
 * runs on the file, else the program's own shows the three sides and saves the result.
 */
class ConflictResolveTest {
    @TempDir
    Path temp;

    /**
     * Set by startMainWindow or openSolver in each test; stopUi uses it.
     */
    private Display display;

    @AfterEach
    void stopUi() {
        MainMenuBuilderTest.stopMainWindow(display);
    }

    @Test
    void takeOursAndTheirsResolveTheFilesAndRecreateBringsTheConflictBack() throws Exception {
        final Path repo = conflictedRepository();
        display = MainMenuBuilderTest.startMainWindow(temp, repo);
        final Menu bar = mainShell(display).getMenuBar();
        // The Resolve submenu is looked up once and reused for each choice.
        final Menu resolve = menu(menu(bar, "Branch"), "Resolve");
        final Table files = showLocalFiles(bar);

        // Take Ours writes main's version, which equals HEAD, so a.txt disappears from the status
        // output entirely.
        choose(files, "a.txt", resolve, "Take Ours");
        until(display, () -> !git(repo, "status", "--porcelain").contains("a.txt") && Files.readString(repo.resolve("a.txt")).equals("ours\n"));

        // Take Theirs differs from HEAD, so the status shows "M  b.txt": modified in the index,
        // with nothing further in the working tree.
        choose(files, "b.txt", resolve, "Take Theirs");
        until(display, () -> git(repo, "status", "--porcelain").contains("M  b.txt") && Files.readString(repo.resolve("b.txt")).equals("theirs\n"));

        // "UU" is Git's status for a file both sides changed that is unmerged again.
        choose(files, "b.txt", resolve, "Recreate Conflict");
        until(display, () -> git(repo, "status", "--porcelain").contains("UU b.txt"));
    }

    @Test
    void theConflictSolverSetInThePreferencesRunsOnTheFileElseTheMergeTool() throws Exception {
        final Path repo = conflictedRepository();
        final Path tool = temp.resolve("take-side.sh");
        // The script copies its first argument onto its second; the command lines below decide
        // which side that is.
        Files.writeString(tool, "cp \"$1\" \"$2\"\n");
        display = MainMenuBuilderTest.startMainWindow(temp, repo);
        final Menu bar = mainShell(display).getMenuBar();

        RemoteActionsTest.choose(display, menu(bar, "Window"), "Preferences");
        final Shell preferences = dialog(display, "sgPreferences");
        // The solver entry applies to a.txt and copies ${remote}, the other branch's version, onto
        // ${merged}. The merge tool copies ${local}, main's version, and is used for b.txt, which
        // no solver entry names.
        showPage(preferences, "Conflict Solvers").setText("a.txt=sh \"" + tool + "\" ${remote} ${merged}");
        showPage(preferences, "Merge Tools").setText("sh \"" + tool + "\" ${local} ${merged}");
        press(preferences, "OK");
        // The test continues only once the Preferences dialog has closed.
        until(display, preferences::isDisposed);

        // each tool has written a side into its file; the question that follows marks it resolved
        choose(showLocalFiles(bar), "a.txt", menu(menu(bar, "Branch"), "Resolve"), "Conflict Solver...");
        // After the external run a question appears; Mark Resolved stages the file the script
        // wrote.
        press(dialog(display, "sgConflictResolverExternalStarted"), "Mark Resolved");
        until(display, () -> Files.readString(repo.resolve("a.txt")).equals("theirs\n") && git(repo, "status", "--porcelain").contains("M  a.txt"));
        choose(showLocalFiles(bar), "b.txt", menu(menu(bar, "Branch"), "Resolve"), "Conflict Solver...");
        press(dialog(display, "sgConflictResolverExternalStarted"), "Mark Resolved");
        // b.txt now equals HEAD, so it leaves the status output.
        until(display, () -> Files.readString(repo.resolve("b.txt")).equals("ours\n") && !git(repo, "status", "--porcelain").contains("b.txt"));
    }

    @Test
    void theInternalSolverShowsTheThreeSidesAndSavesTheTakenSide() throws Exception {
        final Path repo = conflictedRepository();
        final Shell solver = openSolver(repo);
        // The left pane holds main's side, the merge pane starts with the base, and the right pane
        // holds the other branch's side.
        assertEquals(List.of("ours\n", "base\n", "theirs\n"), List.of(pane(solver, "left"), pane(solver, "merge"), pane(solver, "right")));

        press(solver, "Take Right");
        assertEquals("theirs\n", pane(solver, "merge"));
        // Saving leads to a question, and Mark Resolved stages the saved result.
        press(solver, "Save");
        press(dialog(display, "sgConflictSolverMarkResolved"), "Mark Resolved");
        until(display, () -> Files.readString(repo.resolve("a.txt")).equals("theirs\n") && git(repo, "status", "--porcelain").contains("M  a.txt"));
    }

    @Test
    void theSolversMenuTakesTheLeftSideOrBothAndOneUndoOrRedoUndoesOrRedoesEach() throws Exception {
        final Shell solver = openSolver(conflictedRepository());
        final Menu edit = menu(solver.getMenuBar(), "Edit");

        item(edit, "Take Left").notifyListeners(SWT.Selection, new Event());
        assertEquals("ours\n", pane(solver, "merge"));
        // A Show event is sent before Undo is used, as opening the menu would do.
        edit.notifyListeners(SWT.Show, new Event());
        item(edit, "Undo").notifyListeners(SWT.Selection, new Event());
        assertEquals("base\n", pane(solver, "merge"));
        assertEquals(true, status(solver).startsWith("Conflicts remain"));

        // Both sides are joined, main's first, and the status line then reports no conflict left.
        item(edit, "Take Both Sides").notifyListeners(SWT.Selection, new Event());
        assertEquals("ours\ntheirs\n", pane(solver, "merge"));
        assertEquals(true, status(solver).startsWith("All conflicts solved"));
        edit.notifyListeners(SWT.Show, new Event());
        item(edit, "Undo").notifyListeners(SWT.Selection, new Event());
        assertEquals("base\n", pane(solver, "merge"));
        assertEquals(true, status(solver).startsWith("Conflicts remain"));

        // Redo gives the block both lines again: a further take replaces them both
        item(edit, "Redo").notifyListeners(SWT.Selection, new Event());
        assertEquals("ours\ntheirs\n", pane(solver, "merge"));
        // The caret is put at offset 0, inside the redone block, before the right side is taken.
        paneText(solver, "merge").setCaretOffset(0);
        press(solver, "Take Right");
        assertEquals("theirs\n", pane(solver, "merge"));
    }

    @Test
    void closingTheSolverWithAnEditedResultAsksToSaveIt() throws Exception {
        final Path repo = conflictedRepository();
        final Shell solver = openSolver(repo);
        // Taking a side leaves the merge pane edited and unsaved, which triggers the question on
        // close.
        press(solver, "Take Right");
        solver.close();
        press(dialog(display, "sgConflictSolverSaveChanges"), "Cancel");
        // Cancel keeps the solver open.
        assertEquals(false, solver.isDisposed());

        solver.close();
        press(dialog(display, "sgConflictSolverSaveChanges"), "Save");
        press(dialog(display, "sgConflictSolverMarkResolved"), "Mark Resolved");
        // After Save and Mark Resolved the solver closes, and a.txt holds the right side.
        until(display, () -> solver.isDisposed() && Files.readString(repo.resolve("a.txt")).equals("theirs\n"));
    }

    @Test
    void commonBaseShowsTheBaseBetweenTheSides() throws Exception {
        press(openSolver(conflictedRepository()), "Common Base");
        // A one-element array lets the polling lambda store the shell it finds.
        final Shell[] base = new Shell[1];
        MainMenuBuilderTest.waitFor(display, () -> {
            for (Shell shell : display.getShells()) {
                // A visible shell tagged conflictSolverBase replaces the earlier value; a
                // non-matching shell leaves it as it was.
                base[0] = "conflictSolverBase".equals(shell.getData("norterex.panel")) && shell.isVisible() ? shell : base[0];
            }
            return base[0] != null;
        });
        assertEquals(List.of("ours\n", "base\n", "theirs\n"), List.of(pane(base[0], "left"), pane(base[0], "merge"), pane(base[0], "right")));
    }

    // shows the Preferences page and gives its first text field
    private static Text showPage(Shell preferences, String title) {
        // The page tree is the first visible Tree, with groups at the top and pages below.
        // setSelection sends no event, so a Selection event naming the page is sent by hand.
        final Tree pages = find(preferences, Tree.class, null);
        for (TreeItem group : pages.getItems()) {
            for (TreeItem page : group.getItems()) {
                if (page.getText().equals(title)) {
                    pages.setSelection(page);
                    final Event event = new Event();
                    event.item = page;
                    pages.notifyListeners(SWT.Selection, event);
                }
            }
        }
        // find skips controls that are not visible, which lets it return the field of the page
        // just shown.
        return find(preferences, Text.class, null);
    }

    // starts the program on the repository and opens its own conflict solver on a.txt (no solver is set in the Preferences)
    private Shell openSolver(Path repo) throws Exception {
        display = MainMenuBuilderTest.startMainWindow(temp, repo);
        final Menu bar = mainShell(display).getMenuBar();
        choose(showLocalFiles(bar), "a.txt", menu(menu(bar, "Branch"), "Resolve"), "Conflict Solver...");
        final Shell[] solver = new Shell[1];
        // Waits for a visible shell tagged conflictSolver, keeping it as the other polls do.
        MainMenuBuilderTest.waitFor(display, () -> {
            for (Shell shell : display.getShells()) {
                solver[0] = "conflictSolver".equals(shell.getData("norterex.panel")) && shell.isVisible() ? shell : solver[0];
            }
            return solver[0] != null;
        });
        return solver[0];
    }

    // a.txt and b.txt changed on main ("ours") and on other ("theirs"); main merges other
    private Path conflictedRepository() throws Exception {
        final Path repo = GitFixture.init(temp, "alpha");
        // A repository-local identity serves the commits and the merge.
        git(repo, "config", "user.name", "Tester");
        git(repo, "config", "user.email", "tester@example.com");
        GitFixture.commit(repo, "base", "a.txt", "base\n", "b.txt", "base\n");
        git(repo, "checkout", "-q", "-b", "other");
        GitFixture.commit(repo, "theirs", "a.txt", "theirs\n", "b.txt", "theirs\n");
        git(repo, "checkout", "-q", "main");
        GitFixture.commit(repo, "ours", "a.txt", "ours\n", "b.txt", "ours\n");
        // The exit code is not checked, because the merge is expected to stop on both conflicts.
        new ProcessBuilder("git", "merge", "-q", "other").directory(repo.toFile()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        return repo;
    }

    // switches the window to Local Files once the tab is loaded: the table listing the conflicted files
    private Table showLocalFiles(Menu bar) {
        // Waits until a row containing "a.txt" is listed.
        return LocalActionsTest.showLocalFiles(display, bar, "a.txt");
    }

    // selects the row and chooses the menu's item once it is enabled (a refresh of the table may take the selection back)
    private void choose(Table table, String row, Menu menu, String text) {
        // The item is looked up once. Each poll reselects the row, sends Selection, and sends Show
        // so the menu can update. The item is chosen once it is enabled.
        final var item = item(menu, text);
        MainMenuBuilderTest.waitFor(display, () -> {
            if (indexOf(table, row) < 0) {
                return false;
            }
            table.setSelection(indexOf(table, row));
            table.notifyListeners(SWT.Selection, new Event());
            menu.notifyListeners(SWT.Show, new Event());
            return item.getEnabled();
        });
        item.notifyListeners(SWT.Selection, new Event());
    }

    // the text of the solver's pane (left, merge or right)
    private static String pane(Control control, String side) {
        final StyledText text = paneText(control, side);
        // Null when no pane carries that tag.
        return text == null ? null : text.getText();
    }

    private static StyledText paneText(Control control, String side) {
        // A pane is matched by its "norterex.mergePane" data holding the side's name; the search
        // is depth-first.
        if (control instanceof StyledText text && side.equals(text.getData("norterex.mergePane"))) {
            return text;
        }
        if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                final StyledText found = paneText(child, side);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // the solver's status line, below its panes
    private static String status(Shell solver) {
        // Takes the solver's last child to be a Label.
        return ((Label) solver.getChildren()[solver.getChildren().length - 1]).getText();
    }

    private static void press(Shell shell, String text) {
        // When no visible button with the text exists, find returns null and the call fails with a
        // NullPointerException.
        find(shell, Button.class, text).notifyListeners(SWT.Selection, new Event());
    }

    private static int indexOf(Table table, String row) {
        for (int i = 0; i < table.getItemCount(); i++) {
            // A row matches when its text contains the given string, so "a.txt" also finds a row
            // showing more than the name.
            if (table.getItem(i).getText().contains(row)) {
                return i;
            }
        }
        return -1;
    }

    // the first visible control of the type (a button with the text, a table with a row containing it)
    private static <T extends Control> T find(Control control, Class<T> type, String text) {
        // A match must be visible, and either no text is asked for, or it is a button whose text
        // equals the given one once '&' is removed ("&OK" becomes "OK"), or it is a table with a
        // matching row. Other types never match a non-null text.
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
}
