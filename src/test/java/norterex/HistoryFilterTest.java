/*
 * Runs the full main window on a two-commit repository and uses the history's commit filter while
 * a commit is selected. The history table is found by its "Graph" column, and the filter field by
 * its hint text. The test selects the top row, filters on "A", waits two seconds while pumping
 * events, and then clears the filter. A third commit made with git outside the window must then
 * appear by itself at the top of the history.
 */
package norterex;

import static norterex.MainMenuBuilderTest.startMainWindow;
import static norterex.MainMenuBuilderTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The history's commit filter: used with a commit selected, the history still takes later commits. */
class HistoryFilterTest {
    @TempDir
    Path temp;

    private Display display;

    @AfterEach
    void stopUi() {
        MainMenuBuilderTest.stopMainWindow(display);
    }

    @Test
    void filteringWithASelectedCommitKeepsTheHistoryRefreshing() throws Exception {
        Path work = GitFixture.init(temp, "work");
        GitFixture.commit(work, "A", "a.txt", "a");
        GitFixture.commit(work, "B", "b.txt", "b");
        display = startMainWindow(temp, work);
        Shell shell = MainMenuBuilderTest.mainShell(display);
        // Waits until the history table exists and shows both commits.
        waitFor(display, () -> graph(shell) != null && graph(shell).getItemCount() == 2);
        Table graph = graph(shell);
        Text filter = find(shell, Text.class, text -> "Filter commits".equals(text.getMessage()));

        graph.setSelection(0);
        // setSelection alone sends no event, so SWT.Selection is fired by hand to act like a
        // user's click.
        graph.notifyListeners(SWT.Selection, new Event());
        filter.setText("A");
        // the selected commit stays in the filtered history
        long shown = System.currentTimeMillis() + 2_000;
        // The wait pumps events for two seconds so the filter can take effect with the commit
        // still selected.
        waitFor(display, () -> System.currentTimeMillis() > shown);
        filter.setText("");

        // The commit is made outside the window, so it can appear only if the history keeps
        // refreshing after the filter was used.
        GitFixture.commit(work, "C", "c.txt", "c");
        waitFor(display, () -> graph.getItemCount() == 3);
        assertEquals("C", BranchActionsTest.subject(graph.getItem(0)));
    }

    private static Table graph(Shell shell) {
        // The history table is the first table in the tree that has a column titled "Graph".
        return find(shell, Table.class, table -> table.getColumnCount() > 0 && java.util.Arrays.stream(table.getColumns()).anyMatch(column -> "Graph".equals(column.getText())));
    }

    static <T extends Control> T find(Control control, Class<T> type, java.util.function.Predicate<T> test) {
        // Searches depth-first, testing the control itself before its children. The predicate is
        // applied only to controls of the given type, and null means nothing matched.
        if (type.isInstance(control) && test.test(type.cast(control))) {
            return type.cast(control);
        }
        if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                T found = find(child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
