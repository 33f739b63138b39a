/*
 * Opens the main window on a temporary repository, selects a commit in the history table and waits
 * for the details pane to show it. Each context menu is requested by sending MenuDetect at a
 * link's screen position. A display-wide Show filter records the last pop-up menu shown, so its
 * item texts can be read and one item selected, after which the clipboard is checked. The first
 * test covers the commit id and annotated tag links, and the second covers an author address
 * containing a plus. shownMenu is the state shared between the filter, menuAt and item, and menuAt
 * clears it before each request.
 */
package norterex;

import static norterex.LocalActionsTest.find;
import static norterex.MainMenuBuilderTest.mainShell;
import static norterex.MainMenuBuilderTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The main window's commit details pane: the selected commit's tag among its links, whose context menus copy and select. */
class DetailsActionProviderTest {
    @TempDir
    Path temp;

    private Display display;
    /**
     * The pop-up menu most recently shown; it is set by the Show filter and cleared by menuAt.
     */
    private Menu shownMenu;

    @AfterEach
    void stopUi() {
        MainMenuBuilderTest.stopMainWindow(display);
    }

    @Test
    void theDetailsPaneShowsTheTagAndItsLinksMenusCopyTheIdAndTheTag() throws Exception {
        final Path work = GitFixture.init(temp, "alpha");
        GitFixture.commit(work, "First", "a.txt", "a\n");
        GitFixture.commit(work, "Second", "a.txt", "b\n");
        GitFixture.git(work, "tag", "-a", "v1", "-m", "Release 1", "HEAD");
        final String head = GitFixture.git(work, "rev-parse", "HEAD").trim();
        display = MainMenuBuilderTest.startMainWindow(temp, work);
        display.addFilter(SWT.Show, e -> {
            // Only pop-up menus are recorded; menu bar drop-downs lack the POP_UP style and are
            // skipped.
            if (e.widget instanceof Menu menu && (menu.getStyle() & SWT.POP_UP) != 0) {
                shownMenu = menu;
            }
        });
        final Shell main = mainShell(display);
        waitFor(display, () -> find(main, Table.class, "Second") != null);
        final Table graph = find(main, Table.class, "Second");
        // Picks the row whose subject is Second: row 0 if it matches, otherwise row 1.
        graph.setSelection(BranchActionsTest.subject(graph.getItem(0)).equals("Second") ? 0 : 1);
        // SWT does not send Selection for a programmatic setSelection, so the event is fired by
        // hand for the details pane to update.
        graph.notifyListeners(SWT.Selection, new Event());
        waitFor(display, () -> details(main) != null && details(main).getText().contains("v1"));
        final StyledText details = details(main);

        // the commit's own id: Copy ID, Copy Full ID
        assertEquals(List.of("Copy ID", "Copy Full ID"), menuAt(details, head.substring(0, 7)));
        item("Copy Full ID").notifyListeners(SWT.Selection, new Event());
        // Copy Full ID gives the full rev-parse output, not the shortened id.
        assertEquals(head, new Clipboard(display).getContents(TextTransfer.getInstance()));

        // the tag: Select Branch, Copy Branch
        assertEquals(List.of("Select Branch", "Copy Branch"), menuAt(details, "v1"));
        item("Copy Branch").notifyListeners(SWT.Selection, new Event());
        // The tag's link copies the full ref name, not just the tag name.
        assertEquals("refs/tags/v1", new Clipboard(display).getContents(TextTransfer.getInstance()));
    }

    @Test
    void theAuthorsLinkCopiesAnEmailAddressWithAPlusAsItIs() throws Exception {
        final Path work = GitFixture.init(temp, "alpha");
        GitFixture.write(work.resolve("a.txt"), "a\n");
        GitFixture.git(work, "add", "-A");
        // The author is set explicitly so that the address contains a plus.
        GitFixture.git(work, "commit", "-q", "-m", "First", "--author", "Ann <ann+dev@example.com>");
        display = MainMenuBuilderTest.startMainWindow(temp, work);
        display.addFilter(SWT.Show, e -> {
            if (e.widget instanceof Menu menu && (menu.getStyle() & SWT.POP_UP) != 0) {
                shownMenu = menu;
            }
        });
        final Shell main = mainShell(display);
        waitFor(display, () -> find(main, Table.class, "First") != null);
        final Table graph = find(main, Table.class, "First");
        graph.setSelection(BranchActionsTest.subject(graph.getItem(0)).equals("First") ? 0 : 1);
        graph.notifyListeners(SWT.Selection, new Event());
        waitFor(display, () -> details(main) != null && details(main).getText().contains("Ann"));

        assertTrue(menuAt(details(main), "Ann").contains("Copy Email Address"));
        item("Copy Email Address").notifyListeners(SWT.Selection, new Event());
        // The copied address must keep the plus unchanged.
        assertEquals("ann+dev@example.com", new Clipboard(display).getContents(TextTransfer.getInstance()));
    }

    // the items of the context menu asked for on the link with the text
    private List<String> menuAt(StyledText details, String linkText) {
        // The first occurrence of the text is used, so the menu opens there if the text also
        // appears earlier in the pane.
        final int offset = details.getText().indexOf(linkText);
        assertTrue(offset >= 0, linkText);
        // scrolled to the link's line, as the user does in a short pane
        details.setTopIndex(details.getLineAtOffset(offset));
        // Offset + 1 aims inside the link's second character rather than at its left edge, and the
        // y is moved half a line down to the middle of the line.
        final Point at = details.toDisplay(details.getLocationAtOffset(offset + 1));
        final Event event = new Event();
        event.x = at.x;
        event.y = at.y + details.getLineHeight(offset) / 2;
        shownMenu = null;
        details.notifyListeners(SWT.MenuDetect, event);
        // The menu appears through the filter, so the test waits until the filter has recorded it.
        waitFor(display, () -> shownMenu != null);
        final List<String> texts = new ArrayList<>();
        for (MenuItem item : shownMenu.getItems()) {
            texts.add(item.getText());
        }
        return texts;
    }

    private MenuItem item(String text) {
        final MenuItem item = MainMenuBuilderTest.item(shownMenu, text);
        // The menu is hidden before the caller fires Selection on the returned item.
        shownMenu.setVisible(false);
        return item;
    }

    // the details pane: the styled text that shows the commit's header
    static StyledText details(Shell shell) {
        // A one-element array lets the recursive collect store its result; each match overwrites
        // the last, so the last visible match in tree order wins.
        final StyledText[] found = new StyledText[1];
        collect(shell, found);
        return found[0];
    }

    private static void collect(org.eclipse.swt.widgets.Control control, StyledText[] found) {
        // The pane is found as a visible StyledText whose text starts with "Commit ".
        if (control instanceof StyledText text && text.isVisible() && text.getText().startsWith("Commit ")) {
            found[0] = text;
        } else if (control instanceof org.eclipse.swt.widgets.Composite composite) {
            for (org.eclipse.swt.widgets.Control child : composite.getChildren()) {
                collect(child, found);
            }
        }
    }
}
