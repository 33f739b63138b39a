/*
 * Checks the Recent Repositories submenu of the running main window. Beta is loaded into the
 * repository map before the window starts on alpha. The test waits for alpha's tab, fires Show on
 * the submenu and checks the listed names and their order. It then selects beta and waits until a
 * second tab appears. Window start, menu lookup and polling come from MainMenuBuilderTest helpers,
 * and the window is stopped after each test.
 */
package norterex;

import static norterex.MainMenuBuilderTest.item;
import static norterex.MainMenuBuilderTest.mainShell;
import static norterex.MainMenuBuilderTest.menu;
import static norterex.MainMenuBuilderTest.startMainWindow;
import static norterex.MainMenuBuilderTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Repository > Recent Repositories lists the repositories the program knows; choosing one opens it in a tab. */
class RecentRepositoriesMenuTest {
    @TempDir
    Path temp;

    private Display display;

    @AfterEach
    void stopUi() {
        MainMenuBuilderTest.stopMainWindow(display);
    }

    @Test
    void choosingARecentRepositoryOpensItInATab() throws Exception {
        Path alpha = GitFixture.init(temp, "alpha");
        Path beta = GitFixture.init(temp, "beta");
        RepoMap known = new RepoMap();
        // Known to the program only through the map; the window itself opens alpha.
        RepositoryLoader.load(beta, known);
        display = startMainWindow(temp, alpha, known);
        Shell shell = mainShell(display);
        // Polls until exactly one tab exists, so the menu is read only after alpha has been
        // opened.
        waitFor(display, () -> tabs(shell).equals(List.of("alpha")));

        Menu recent = menu(menu(shell.getMenuBar(), "Repository"), "Recent Repositories");
        // The items are read right after this Show event, as a real opening of the menu would send
        // it.
        recent.notifyListeners(SWT.Show, new Event());
        // Beta, which was only loaded, comes before alpha, which is open.
        assertEquals(List.of("beta", "alpha"), Arrays.stream(recent.getItems()).map(MenuItem::getText).toList());
        // Selecting the item directly, with no mouse input.
        item(recent, "beta").notifyListeners(SWT.Selection, new Event());
        waitFor(display, () -> tabs(shell).equals(List.of("alpha", "beta")));
    }

    /** The labels of the window's repository tabs. */
    private static List<String> tabs(Control control) {
        // The first TabFolder2 in a depth-first walk supplies the labels.
        if (control instanceof TabFolder2 folder) {
            return folder.getItems().stream().map(TabItem::getText).toList();
        }
        if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                List<String> texts = tabs(child);
                // A subtree with no tabs yields an empty list, so the search goes on to the next
                // child.
                if (!texts.isEmpty()) {
                    return texts;
                }
            }
        }
        // Empty when no tab folder exists yet, which keeps the waits polling.
        return List.of();
    }
}
