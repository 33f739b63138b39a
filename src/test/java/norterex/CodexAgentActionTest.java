package norterex;

import static norterex.GitFixture.git;
import static norterex.MainMenuBuilderTest.mainShell;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Open in Codex on the branch list's menu, in the running window. */
class CodexAgentActionTest {
    @TempDir
    Path temp;

    private Display display;

    @AfterEach
    void stopUi() {
        MainMenuBuilderTest.stopMainWindow(display);
    }

    // the selected local branch is offered to the repository's Codex cloud environment (not run: it opens the system's browser)
    @Test
    void openInCodexIsOfferedForTheSelectedBranchOnceTheRepositoryNamesACodexEnvironment() throws Exception {
        final Path repo = LocalActionsTest.repository(temp);
        git(repo, "config", "norterex-codex-agent.environment", "env-42");
        display = MainMenuBuilderTest.startMainWindow(temp, repo);
        final Menu menu = branchMenuOnceEnabled(display, "main", "Open in Codex");
        assertTrue(itemOf(menu, "Open in Codex").getEnabled());
        menu.setVisible(false);
    }

    // without a Codex environment the item stays disabled while the branch's other items are enabled
    @Test
    void openInCodexIsNotOfferedWithoutACodexEnvironment() throws Exception {
        display = MainMenuBuilderTest.startMainWindow(temp, LocalActionsTest.repository(temp));
        final Menu menu = branchMenuOnceEnabled(display, "main", "Rename");
        assertFalse(itemOf(menu, "Open in Codex").getEnabled());
        menu.setVisible(false);
    }

    // the branch list's menu on the branch, once the item is enabled: the menu is made when it opens, from the actions'
    // state then, so it is opened again until the selection has reached them
    static Menu branchMenuOnceEnabled(Display display, String branch, String item) {
        final Menu[] shown = {null};
        display.addFilter(SWT.Show, e -> {
            if (e.widget instanceof Menu popup && (popup.getStyle() & SWT.POP_UP) != 0) {
                shown[0] = popup;
            }
        });
        final Table[] branches = {null};
        MainMenuBuilderTest.waitFor(display, () -> (branches[0] = LocalActionsTest.find(mainShell(display), Table.class, branch)) != null);
        final int row = indexOf(branches[0], branch);
        branches[0].setSelection(row);
        // the list takes a selection when the mouse button is released (TreeViewPanel)
        for (int type : new int[] {SWT.Selection, SWT.MouseDown, SWT.MouseUp}) {
            final Event event = new Event();
            event.button = 1;
            branches[0].notifyListeners(type, event);
        }
        final long[] next = {0};
        MainMenuBuilderTest.waitFor(display, () -> {
            if (shown[0] != null) {
                final MenuItem found = itemOf(shown[0], item);
                if (found != null && found.getEnabled()) {
                    return true;
                }
                shown[0].setVisible(false);
                shown[0] = null;
            }
            if (System.currentTimeMillis() > next[0]) {
                next[0] = System.currentTimeMillis() + 500;
                final Rectangle bounds = branches[0].getItem(row).getBounds(0);
                final Point at = branches[0].toDisplay(bounds.x + 5, bounds.y + bounds.height / 2);
                final Event detect = new Event();
                detect.x = at.x;
                detect.y = at.y;
                detect.doit = true;
                branches[0].notifyListeners(SWT.MenuDetect, detect);
            }
            return false;
        });
        return shown[0];
    }

    private static MenuItem itemOf(Menu menu, String text) {
        for (MenuItem item : menu.getItems()) {
            if (item.getText().startsWith(text)) {
                return item;
            }
        }
        return null;
    }

    private static int indexOf(Table table, String row) {
        for (int i = 0; i < table.getItemCount(); i++) {
            if (table.getItem(i).getText().contains(row)) {
                return i;
            }
        }
        return -1;
    }
}
