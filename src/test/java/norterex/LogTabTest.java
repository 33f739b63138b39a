package norterex;

import static norterex.MainMenuBuilderTest.item;
import static norterex.MainMenuBuilderTest.mainShell;
import static norterex.MainMenuBuilderTest.menu;
import static norterex.MainMenuBuilderTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Window > Log opens the log window: the repository's commit graph, the selected commit's details below it. */
class LogTabTest {
    @TempDir
    Path temp;

    private Display display;

    @AfterEach
    void stopUi() {
        MainMenuBuilderTest.stopMainWindow(display);
    }

    @Test
    void windowLogListsTheCommitsAndShowsTheSelectedCommitsDetails() throws Exception {
        final Path work = GitFixture.init(temp, "alpha");
        GitFixture.commit(work, "First", "a.txt", "a");
        GitFixture.commit(work, "Second\n\nWith a body.", "a.txt", "b");
        display = MainMenuBuilderTest.startMainWindow(temp, work);
        final Shell main = mainShell(display);

        final Menu window = menu(main.getMenuBar(), "Window");
        window.notifyListeners(SWT.Show, new Event());
        final MenuItem log = item(window, "Log");
        waitFor(display, () -> {
            window.notifyListeners(SWT.Show, new Event());
            return log.isEnabled();
        });
        log.notifyListeners(SWT.Selection, new Event());

        waitFor(display, () -> logShell() != null && table(logShell()) != null && table(logShell()).getItemCount() == 2);
        final Shell logWindow = logShell();
        assertEquals("alpha", ((CTabFolder) logWindow.getChildren()[0]).getSelection().getText());
        final Table table = table(logWindow);
        assertEquals(List.of("Second", "First"), List.of(table.getItem(0).getText(0), table.getItem(1).getText(0)));

        // selecting a commit shows its message below the graph
        table.setSelection(0);
        table.notifyListeners(SWT.Selection, new Event());
        waitFor(display, () -> details(logWindow).getText().contains("With a body."));
    }

    private Shell logShell() {
        for (Shell shell : display.getShells()) {
            if (shell.isVisible() && shell.getChildren().length > 0 && shell.getChildren()[0] instanceof CTabFolder) {
                return shell;
            }
        }
        return null;
    }

    private static Table table(Control control) {
        return find(control, Table.class);
    }

    private static StyledText details(Control control) {
        return find(control, StyledText.class);
    }

    private static <T> T find(Control control, Class<T> type) {
        final List<Control> queue = new ArrayList<>(List.of(control));
        while (!queue.isEmpty()) {
            final Control next = queue.removeFirst();
            if (type.isInstance(next)) {
                return type.cast(next);
            }
            if (next instanceof org.eclipse.swt.widgets.Composite composite) {
                queue.addAll(List.of(composite.getChildren()));
            }
        }
        return null;
    }
}
