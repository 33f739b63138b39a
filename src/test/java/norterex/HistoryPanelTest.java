/*
 * Drives the whole main window, started by MainMenuBuilderTest.startMainWindow on a git repository
 * made in the test's temp directory, and polls with waitFor since the window loads its content in
 * the background; each test stops the window afterwards. Helpers read what the window shows:
 * painted renders one table cell into an image through a PaintItem event and collects its colours,
 * banner searches the visible widgets for a label by text prefix, labels counts a row's ref
 * labels, and openOptions presses the pane's toolbar and catches the menu it shows through a
 * display filter. The tests cover Show Tags and Columns in the Options menu, the configuration
 * error banner, the status and filter banners, a pull request ref's label and the Overlap column.
 */
package norterex;

import static norterex.MainMenuBuilderTest.item;
import static norterex.MainMenuBuilderTest.mainShell;
import static norterex.MainMenuBuilderTest.startMainWindow;
import static norterex.MainMenuBuilderTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The main window's history pane (HistoryPanel) beyond its graph: the info banner above it, the Options menu's items and the Overlap column. */
class HistoryPanelTest {
    @TempDir
    Path temp;

    /**
     * Set by each test from startMainWindow; stopUi stops that window after the test.
     */
    private Display display;

    @AfterEach
    void stopUi() {
        MainMenuBuilderTest.stopMainWindow(display);
    }

    @Test
    void showTagsAndColumnsInTheOptionsMenuHideAndShowAgain() throws Exception {
        Path work = GitFixture.init(temp, "work");
        GitFixture.commit(work, "A", "a.txt", "a");
        GitFixture.git(work, "tag", "v1");
        GitFixture.commit(work, "B", "b.txt", "b");
        display = startMainWindow(temp, work);
        // Waits until the graph table exists and has both commits, B in row 0 and A in row 1.
        waitFor(display, () -> BranchActionsTest.graph(mainShell(display)) != null && BranchActionsTest.graph(mainShell(display)).getItemCount() == 2);
        Table graph = BranchActionsTest.graph(mainShell(display));
        // Row 1 is A, which carries the tag v1; its single label shows that tags are drawn.
        waitFor(display, () -> labels(graph, 1) == 1);

        // Show Tags starts ticked.
        MenuItem showTags = item(openOptions(graph), "Show Tags");
        assertTrue(showTags.getSelection());
        // The selection is set before the event, since notifying listeners does not change the
        // item's check state.
        showTags.setSelection(false);
        showTags.notifyListeners(SWT.Selection, new Event());
        waitFor(display, () -> labels(graph, 1) == 0);

        // The menu is opened again so the item read reflects the stored state.
        showTags = item(openOptions(graph), "Show Tags");
        assertEquals(false, showTags.getSelection());
        showTags.setSelection(true);
        showTags.notifyListeners(SWT.Selection, new Event());
        waitFor(display, () -> labels(graph, 1) == 1);

        // Columns offers each column, shown or hidden: Overlap hidden stays there to be shown again, as does ID
        MenuItem overlap = item(item(openOptions(graph), "Columns").getMenu(), "Overlap");
        // Selecting the shown Overlap column hides it, so column 0 becomes another.
        overlap.notifyListeners(SWT.Selection, new Event());
        waitFor(display, () -> !"Overlap".equals(graph.getColumn(0).getText()));
        final Menu columns = item(openOptions(graph), "Columns").getMenu();
        item(columns, "ID");
        item(columns, "Overlap").notifyListeners(SWT.Selection, new Event());
        waitFor(display, () -> "Overlap".equals(graph.getColumn(0).getText()));
    }

    @Test
    void theInfoBannerSaysWhyTheRepositorysConfigurationCantBeRead() throws Exception {
        Path work = GitFixture.init(temp, "work");
        GitFixture.commit(work, "A", "a.txt", "a");
        // The key's value is one the program rejects, so reading the repository configuration
        // fails.
        GitFixture.git(work, "config", "norterex-ai-llm.x.kind", "bogus");
        display = startMainWindow(temp, work);
        waitFor(display, () -> banner(mainShell(display), "The repository's configuration") != null);
        // The banner names the key and the reason after the fixed opening.
        assertEquals("The repository's configuration can't be read: norterex-ai-llm.x.kind: unknown LLM kind 'bogus'", banner(mainShell(display), "The repository's configuration").getText());
    }

    /** The status banner counts the commits the refs point at; while the commit filter is set, the filter banner counts the commits it matches. */
    @Test
    void theStatusAndFilterBannersSayWhatTheGraphShows() throws Exception {
        Path work = GitFixture.init(temp, "work");
        GitFixture.commit(work, "A", "a.txt", "a");
        GitFixture.git(work, "tag", "v1");
        GitFixture.commit(work, "B", "b.txt", "b");
        GitFixture.commit(work, "C", "c.txt", "c");
        display = startMainWindow(temp, work);
        // With the tag v1 on A and main at C the refs point at two commits.
        waitFor(display, () -> banner(mainShell(display), "Refs point at 2 commits.") != null);
        // No filter banner shows while the filter is empty.
        assertEquals(null, banner(mainShell(display), "The filter matches"));

        // The filter field is found by its hint text.
        Text filter = HistoryFilterTest.find(mainShell(display), Text.class, text -> "Filter commits".equals(text.getMessage()));
        filter.setText("B");
        // Of the three summaries, only B matches the filter text.
        waitFor(display, () -> banner(mainShell(display), "The filter matches 1 commit.") != null);
        filter.setText("");
        // Clearing the filter hides its banner again.
        waitFor(display, () -> banner(mainShell(display), "The filter matches") == null);
    }

    /** The ref of a pull request (refs/pulls/N, of the Azure DevOps stand-in) is labelled in the graph with the pull request. */
    @Test
    void aPullRequestsRefIsLabelledWithThePullRequest() throws Exception {
        AzurePullRequestsTest.startStandIn();
        // The pull request server's base URL is read from the azure.orgUrl system property set
        // when it starts.
        final String base = System.getProperty("azure.orgUrl");
        final String created = AzurePullRequestsTest.send(base + "org/proj/_apis/git/repositories/labels/pullrequests?api-version=6.0", "POST",
                                   "{\"sourceRefName\":\"refs/heads/feature\",\"targetRefName\":\"refs/heads/main\",\"title\":\"Label me\"}");
        // The number is taken from a response expected to start with its pullRequestId field.
        final String number = created.replaceAll("^\\{\"pullRequestId\":(\\d+),.*", "$1");
        Path work = temp.resolve("work");
        // The repository is made with main as its first branch, so the pull request's target
        // branch name exists.
        GitFixture.git(temp, "init", "-q", "-b", "main", work.toString());
        GitFixture.commit(work, "first", "a.txt", "one\n");
        GitFixture.commit(work, "second", "b.txt", "two\n");
        // The pulls ref points at HEAD, the second commit in row 0, and origin is the server's
        // repository in which the pull request was created.
        GitFixture.git(work, "update-ref", "refs/pulls/" + number, "HEAD");
        GitFixture.git(work, "remote", "add", "origin", base + "org/proj/_git/labels");
        display = startMainWindow(temp, work);
        waitFor(display, () -> BranchActionsTest.graph(mainShell(display)) != null && BranchActionsTest.graph(mainShell(display)).getItemCount() == 2);
        Table graph = BranchActionsTest.graph(mainShell(display));
        // Waits until row 0's entry has its elements and one of them is a ref label.
        waitFor(display, () -> graph.getItem(0).getData() instanceof CommitEntry entry && entry.getElements(false) != null
                && entry.getElements(false).stream().anyMatch(label -> label instanceof RefDrawer));
        RefDrawer label = (RefDrawer) ((CommitEntry) graph.getItem(0).getData()).getElements(false).stream().filter(e -> e instanceof RefDrawer).findFirst().get();
        // The label reads the number with a hash sign, then the pull request's title.
        assertEquals("#" + number + " Label me", label.getLabel());
    }

    /**
     * The history table's first column is Overlap: with the mouse over a commit, it marks each other commit that changes
     * the same files (a filled mark in the overlap colour) or none of them (a grey outline).
     */
    @Test
    void theOverlapColumnCountsTheFilesACommitSharesWithTheOneUnderTheMouse() throws Exception {
        Path work = GitFixture.init(temp, "work");
        // Rows end up as Again, Other, First: First and Again both change a.txt, Other changes
        // only b.txt.
        GitFixture.commit(work, "First", "a.txt", "a");
        GitFixture.commit(work, "Other", "b.txt", "b");
        GitFixture.commit(work, "Again", "a.txt", "c");
        display = startMainWindow(temp, work);
        waitFor(display, () -> BranchActionsTest.graph(mainShell(display)) != null && BranchActionsTest.graph(mainShell(display)).getItemCount() == 3);
        Table graph = BranchActionsTest.graph(mainShell(display));
        assertEquals("Overlap", graph.getColumn(0).getText());

        // The pointer is put 5 pixels into the second column of row 0, the commit Again.
        org.eclipse.swt.graphics.Rectangle row = graph.getItem(0).getBounds(1);
        Event move = new Event();
        move.x = row.x + 5;
        move.y = row.y + row.height / 2;
        graph.notifyListeners(SWT.MouseMove, move);
        // The expected overlap colour and the grey of the empty outline.
        RGB overlap = new RGB(71, 145, 186);
        RGB none = new RGB(107, 114, 128);
        // First shares a.txt with Again and gets the overlap colour; Other shares no file and
        // shows only the grey outline.
        waitFor(display, () -> painted(graph, 2).contains(overlap) && painted(graph, 1).contains(none) && !painted(graph, 1).contains(overlap));
    }

    // the colours the table paints into the row's first cell
    static Set<RGB> painted(Table table, int row) {
        // The image reaches from the origin to the cell's far corner, so the cell's own
        // coordinates address it directly.
        org.eclipse.swt.graphics.Rectangle cell = table.getItem(row).getBounds(0);
        Image image = new Image(table.getDisplay(), cell.x + cell.width, cell.y + cell.height);
        GC gc = new GC(image);
        try {
            Event paint = new Event();
            paint.gc = gc;
            paint.item = table.getItem(row);
            paint.index = 0;
            paint.setBounds(cell);
            // The table's paint listeners draw column 0 of the row into the image through this
            // event's GC.
            table.notifyListeners(SWT.PaintItem, paint);
            ImageData data = image.getImageData();
            Set<RGB> colours = new HashSet<>();
            // Every pixel of the cell is counted, the untouched background among them.
            for (int x = cell.x; x < cell.x + cell.width; x++) {
                for (int y = cell.y; y < cell.y + cell.height; y++) {
                    colours.add(data.palette.getRGB(data.getPixel(x, y)));
                }
            }
            return colours;
        } finally {
            gc.dispose();
            image.dispose();
        }
    }

    // the label of the banner whose text starts so, where the window shows it
    private static Label banner(Control control, String start) {
        // Only visible labels match and only visible composites are searched, so a hidden banner
        // counts as absent; the first match depth first is returned.
        if (control instanceof Label label && label.isVisible() && label.getText().startsWith(start)) {
            return label;
        }
        if (control instanceof Composite composite && composite.isVisible()) {
            for (Control child : composite.getChildren()) {
                Label found = banner(child, start);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // the ref labels the graph paints in the row (-1 while the row isn't filled yet)
    private static int labels(Table graph, int row) {
        CommitEntry entry = (CommitEntry) graph.getItem(row).getData();
        List<GraphElement> labels = entry != null ? entry.getElements(false) : null;
        // Gives -1 while the item has no entry yet, 0 when the entry has no elements, otherwise
        // the element count.
        return entry == null ? -1 : labels != null ? labels.size() : 0;
    }

    // the menu of the history pane's Options button (the pane's own, next to its graph), as the button shows it
    private Menu openOptions(Table graph) {
        // Climbs from the table through its ancestors until one holds a ToolBarWidget, which is
        // the nearest toolbar to the graph.
        Control pane = graph;
        ToolBarWidget options = null;
        while (options == null) {
            pane = pane.getParent();
            options = FilePanelTest.find(pane, ToolBarWidget.class, null);
        }
        final List<Menu> shown = new ArrayList<>();
        final org.eclipse.swt.widgets.Listener listener = e -> shown.add((Menu) e.widget);
        // The filter records every widget the display shows, here the menu the button opens.
        display.addFilter(SWT.Show, listener);
        final Event down = new Event();
        down.button = 1;
        down.x = 5;
        down.y = 5;
        // A left-button press at 5, 5 on the toolbar opens its menu.
        options.notifyListeners(SWT.MouseDown, down);
        waitFor(display, () -> !shown.isEmpty());
        // The filter is removed before returning, so later shows are not recorded.
        display.removeFilter(SWT.Show, listener);
        // The menu is hidden so the test goes on without it open; its items stay usable for the
        // caller.
        shown.getFirst().setVisible(false);
        return shown.getFirst();
    }
}
