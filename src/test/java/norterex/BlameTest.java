package norterex;

import static norterex.GitFixture.git;
import static norterex.MainMenuBuilderTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The commit-files pane's menu of the running program on a file three commits changed: Blame (each line's commit,
 * opened in the history), Compare with Working Tree, Show Changes and Save As, each in its own test.
 */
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

        // the history's newest commit lists f.txt in the commit-files pane; that pane's context menu has Blame
        final Shell main = MainMenuBuilderTest.mainShell(display);
        final Shell blame = blame(main, "third");
        final SelectableRowList column = find(blame, SelectableRowList.class);
        final StyledText text = find(blame, StyledText.class);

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

    @Test
    void blameOfAnOlderCommitsFileShowsItsLinesAsOfThatCommit() throws Exception {
        final Shell main = start("ONE\nTWO\n");
        assertEquals("one\nTWO", find(blame(main, "second"), StyledText.class).getText());
    }

    @Test
    void compareWithWorkingTreeShowsTheCommitsFileAgainstTheWorkingTreesInTheChangesPane() throws Exception {
        final Shell main = start("ONE\nTWO\nfour\n");
        // no compare tool set: the changes pane shows the commit's file against the working tree's
        fileItem(main, "second", "Compare with Working Tree").notifyListeners(SWT.Selection, new Event());
        waitFor(display, () -> shownText(main, "four") != null && ((StyledText) shownText(main, "four")).getText().contains("one"));
    }

    @Test
    void showChangesHandsTheToolSetForTheFileTheCommitsParentsAndTheCommitsFile() throws Exception {
        final Shell main = start("ONE\nTWO\n");
        final Path out = temp.resolve("compared");
        MainMenuBuilderTest.app.getConfig().getGeneralSettings().getCompareTools()
                .setString("list", "*.md=false\n*.txt=sh -c \"cat ${left} ${right} > " + out + "\"");
        fileItem(main, "third", "Show Changes").notifyListeners(SWT.Selection, new Event());
        waitFor(display, () -> out.toFile().length() == 16);
        assertEquals("one\nTWO\nONE\nTWO\n", Files.readString(out));
    }

    @Test
    void saveAsWritesTheFileAsOfTheCommitWhereTheSaveDialogWasTold() throws Exception {
        final Shell main = start("ONE\nTWO\n");
        final Path saved = temp.resolve("saved.txt");
        fileItem(main, "second", "Save As...");
        waitFor(display, () -> shownText(main, "two") != null);
        // the file name is typed into the save dialog while it runs (the item's selection has not come back), again every
        // two seconds should the keys have come before the dialog took them; after ten tries it is cancelled
        final int[] tries = {0};
        final Runnable[] typeName = new Runnable[1];
        typeName[0] = () -> {
            if (tries[0] < 0) {
                return;
            }
            if (++tries[0] > 10) {
                post(SWT.ESC, (char) 0);
                return;
            }
            post(SWT.CTRL, 'a');
            for (char c : saved.toString().toCharArray()) {
                post(0, c);
            }
            post(SWT.CR, (char) 0);
            display.timerExec(2000, typeName[0]);
        };
        final MenuItem saveAs = fileItem(main, "second", "Save As...");
        display.timerExec(500, typeName[0]);
        saveAs.notifyListeners(SWT.Selection, new Event());
        tries[0] = -1;
        waitFor(display, () -> saved.toFile().length() == 8);
        assertEquals("one\nTWO\n", Files.readString(saved));
    }

    // the main window on a repository whose f.txt three commits changed, with the working tree's f.txt as given
    private Shell start(String workingTree) throws Exception {
        final Path repo = GitFixture.init(temp, "alpha");
        GitFixture.commit(repo, "first", "f.txt", "one\ntwo\n");
        GitFixture.commit(repo, "second", "f.txt", "one\nTWO\n");
        GitFixture.commit(repo, "third", "f.txt", "ONE\nTWO\n");
        GitFixture.write(repo.resolve("f.txt"), workingTree);
        display = MainMenuBuilderTest.startMainWindow(temp, repo);
        return MainMenuBuilderTest.mainShell(display);
    }

    // types the key (with the modifier held) as the user does
    private void post(int modifier, char key) {
        for (int type : new int[]{SWT.KeyDown, SWT.KeyUp}) {
            final Event event = new Event();
            event.type = type;
            event.keyCode = modifier;
            // a key without a character (Return, Escape) goes by its code alone
            if (modifier != 0 && (type == SWT.KeyDown || key == 0)) {
                display.post(event);
            }
            if (key == 0) {
                continue;
            }
            event.keyCode = 0;
            event.character = key;
            display.post(event);
            if (modifier != 0 && type == SWT.KeyUp) {
                event.character = 0;
                event.keyCode = modifier;
                display.post(event);
            }
        }
    }

    // the blame window Blame of f.txt in the commit's file list opens
    private Shell blame(Shell main, String commit) {
        fileItem(main, commit, "Blame").notifyListeners(SWT.Selection, new Event());
        final Shell[] blame = new Shell[1];
        waitFor(display, () -> {
            for (Shell shell : display.getShells()) {
                if (shell.isVisible() && shell.getText().startsWith("f.txt") && shell.getText().endsWith(" - Blame")) {
                    blame[0] = shell;
                }
            }
            return blame[0] != null;
        });
        return blame[0];
    }

    // the item of f.txt's context menu in the commit's file list (the commit selected in the history)
    private MenuItem fileItem(Shell main, String commit, String name) {
        final Menu[] popup = new Menu[1];
        final Listener shown = e -> popup[0] = e.widget instanceof Menu menu && (menu.getStyle() & SWT.POP_UP) != 0 ? menu : popup[0];
        display.addFilter(SWT.Show, shown);
        waitFor(display, () -> RepositoryMenuActionsTest.findItem(main, commit) != null);
        select(RepositoryMenuActionsTest.findItem(main, commit));
        // the shown list's row: Local Files' list, hidden in the history, lists f.txt too where the working tree changed it
        waitFor(display, () -> LocalActionsTest.find(main, Table.class, "f.txt") != null);
        final TableItem file = List.of(LocalActionsTest.find(main, Table.class, "f.txt").getItems()).stream()
                                   .filter(row -> row.getText().contains("f.txt")).findFirst().orElseThrow();
        select(file);
        final Event detect = new Event();
        final Point at = file.getParent().toDisplay(file.getBounds().x + 5, file.getBounds().y + 5);
        detect.x = at.x;
        detect.y = at.y;
        file.getParent().notifyListeners(SWT.MenuDetect, detect);
        waitFor(display, () -> popup[0] != null);
        display.removeFilter(SWT.Show, shown);
        final MenuItem item = MainMenuBuilderTest.item(popup[0], name);
        popup[0].setVisible(false);
        return item;
    }

    // the visible styled text (or label) whose text contains the words
    private static Control shownText(Control control, String words) {
        if ((control instanceof StyledText text && text.getText().contains(words) || control instanceof Label label && label.getText().contains(words))
            && control.isVisible()) {
            return control;
        }
        if (control instanceof Composite composite && control.isVisible()) {
            for (Control child : composite.getChildren()) {
                final Control found = shownText(child, words);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void select(TableItem item) {
        item.getParent().setSelection(item);
        item.getParent().notifyListeners(SWT.Selection, new Event());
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
