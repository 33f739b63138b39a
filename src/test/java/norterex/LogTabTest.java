package norterex;

import static norterex.MainMenuBuilderTest.item;
import static norterex.MainMenuBuilderTest.mainShell;
import static norterex.MainMenuBuilderTest.menu;
import static norterex.MainMenuBuilderTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Window > Log and the `log-window` request open the log window: the repository's commit graph, the selected commit's details below it; the `log`
 * request with a file opens that file's log; the Sort options order the commits, the compaction options show as much of
 * the graph as they say, tracked remote branches show while included, Topological Filtering links the filtered commits, Go
 * to HEAD and Back select commits, the colouring chosen last is the one the next log window starts with, and the Overlap
 * column counts the files the commits share with the one under the mouse, and the filter bar's Reset shows the whole graph again.
 */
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
        // the controller lays the graph out on the UI thread, where GraphLayout2 expects it
        final java.io.ByteArrayOutputStream errors = new java.io.ByteArrayOutputStream();
        LoggerFactory.configure(new java.io.PrintStream(errors, true), LoggerFactory.ERROR);
        final Table table;
        try {
            table = openLog(work, 2);
        } finally {
            LoggerFactory.configure(System.err, LoggerFactory.WARN);
        }
        assertFalse(errors.toString().contains("called on the UI thread"), errors.toString());
        final Shell logWindow = logShell();
        assertEquals("alpha", ((CTabFolder) logWindow.getChildren()[0]).getSelection().getText());
        assertEquals(List.of("Second", "First"), List.of(subject(table.getItem(0)), subject(table.getItem(1))));

        // selecting a commit shows its message below the graph
        table.setSelection(0);
        table.notifyListeners(SWT.Selection, new Event());
        waitFor(display, () -> details(logWindow).getText().contains("With a body."));
    }

    /** Rule: a commit link to a commit the graph does not show loads it into the graph and selects it. */
    @Test
    void aCommitLinkToACommitOutsideTheGraphLoadsAndSelectsIt() throws Exception {
        final Path work = GitFixture.init(temp, "beta");
        GitFixture.commit(work, "First", "a.txt", "a");
        GitFixture.commit(work, "Dropped", "a.txt", "b");
        final String dropped = GitFixture.git(work, "rev-parse", "HEAD").trim();
        GitFixture.git(work, "reset", "-q", "--hard", "HEAD~1");
        GitFixture.commit(work, "Redo\n\nAs " + dropped + " did.", "a.txt", "c");
        final Table table = openLog(work, 2);
        table.setSelection(0);
        table.notifyListeners(SWT.Selection, new Event());
        final StyledText text = details(logShell());
        waitFor(display, () -> text.getText().contains(dropped));

        final Point at = text.getLocationAtOffset(text.getText().indexOf(dropped) + 2);
        final Event click = new Event();
        click.button = 1;
        click.x = at.x + 1;
        click.y = at.y + 2;
        text.notifyListeners(SWT.MouseUp, click);
        // the revealer's progress window closes once its background load is done
        waitFor(display, () -> table.getItemCount() == 3 && table.getSelectionIndex() >= 0
                               && "Dropped".equals(subject(table.getItem(table.getSelectionIndex())))
                               && Arrays.stream(display.getShells()).noneMatch(shell -> "Reveal Commit".equals(shell.getText())));
    }

    @Test
    void aLogRequestWithAFileShowsThatFilesLog() throws Exception {
        final Path work = GitFixture.init(temp, "gamma");
        GitFixture.commit(work, "First", "a.txt", "a");
        GitFixture.commit(work, "Other", "b.txt", "b");
        GitFixture.commit(work, "Second", "a.txt", "b");
        display = MainMenuBuilderTest.startMainWindow(temp, work);
        final MainFrameController controller = (MainFrameController) MainFrameListener.CURRENT.get();

        // the `log` request as the program's server hands it over: the repository and the file
        new LogCommand(controller, Runnable::run).execute(List.of(work.toString(), "a.txt"));
        waitFor(display, () -> logShell() != null && table(logShell()) != null
                               && subjects(table(logShell())).equals(List.of("Second", "First")));
    }

    /** Rule: a file's log that goes on past the file's addition (log.file.stopAtAdditions=false) still shows no commit without the file. */
    @Test
    void aFilesLogPastTheAdditionLeavesOutTheFirstCommitWithoutTheFile() throws Exception {
        final Path work = GitFixture.init(temp, "gamma");
        GitFixture.commit(work, "First", "a.txt", "a");
        GitFixture.commit(work, "Added", "b.txt", "a");
        GitFixture.commit(work, "Changed", "b.txt", "b");
        System.setProperty("log.file.stopAtAdditions", "false");
        try {
            display = MainMenuBuilderTest.startMainWindow(temp, work);
            final MainFrameController controller = (MainFrameController) MainFrameListener.CURRENT.get();

            new LogCommand(controller, Runnable::run).execute(List.of(work.toString(), "b.txt"));
            waitFor(display, () -> logShell() != null && table(logShell()) != null && subjects(table(logShell())).contains("Added"));
            assertEquals(List.of("Changed", "Added"), subjects(table(logShell())));
        } finally {
            System.clearProperty("log.file.stopAtAdditions");
        }
    }

    @Test
    void aLogWindowRequestOpensTheLogOfTheOpenRepository() throws Exception {
        final Path work = GitFixture.init(temp, "delta");
        GitFixture.commit(work, "First", "a.txt", "a");
        display = MainMenuBuilderTest.startMainWindow(temp, work);

        // the `log-window` request as the program's server hands it over: no arguments
        new LogWindowCommand((MainFrameController) MainFrameListener.CURRENT.get()).execute(List.of());
        waitFor(display, () -> logShell() != null && table(logShell()) != null
                               && subjects(table(logShell())).equals(List.of("First")));
    }

    @Test
    void theGraphMenusLogOpensTheLogWindowAtTheSelectedCommit() throws Exception {
        final Path work = GitFixture.init(temp, "delta");
        GitFixture.commit(work, "First", "a.txt", "a");
        GitFixture.commit(work, "Second", "a.txt", "b");
        display = MainMenuBuilderTest.startMainWindow(temp, work);

        final Menu graphMenu = BranchActionsTest.graphMenu(display, "First");
        final MenuItem log = item(graphMenu, "Log");
        graphMenu.setVisible(false);
        log.notifyListeners(SWT.Selection, new Event());
        waitFor(display, () -> logShell() != null && table(logShell()) != null && table(logShell()).getSelectionCount() == 1
                               && subject(table(logShell()).getSelection()[0]).equals("First"));
    }

    /** Rule: the Sort options order a merge's parents' commits as their names say. */
    @Test
    void sortOrdersFirstOrMergeParentsFirst() throws Exception {
        final Path work = GitFixture.init(temp, "delta");
        GitFixture.commit(work, "Base", "a.txt", "a");
        GitFixture.git(work, "branch", "side");
        GitFixture.commit(work, "Main", "a.txt", "b");
        GitFixture.git(work, "checkout", "-q", "side");
        GitFixture.commit(work, "Side", "s.txt", "s");
        GitFixture.git(work, "checkout", "-q", "-");
        GitFixture.git(work, "merge", "-q", "--no-ff", "-m", "Merge", "side");
        final Table table = openLog(work, 4);

        choose("Sort", "First Parents before Merge Parents");
        waitFor(display, () -> subjects(table).equals(List.of("Merge", "Main", "Side", "Base")));
        choose("Sort", "Merge Parents before First Parents");
        waitFor(display, () -> subjects(table).equals(List.of("Merge", "Side", "Main", "Base")));
    }

    /**
     * Rule: Only First Parents leaves out the merged branch's commits; Compact First Parents leaves out the linear commits
     * no ref points to at the graph's top (all but its last 300 rows, as the compaction range says); Full Graph shows all.
     */
    @Test
    void compactionOptionsShowAsMuchOfTheGraphAsTheirNamesSay() throws Exception {
        final Path work = GitFixture.init(temp, "epsilon");
        GitFixture.commit(work, "Base", "a.txt", "a");
        GitFixture.git(work, "branch", "side");
        final StringBuilder commits = new StringBuilder();
        final String branch = GitFixture.git(work, "symbolic-ref", "HEAD");
        for (int i = 1; i <= 305; i++) {
            commits.append("commit ").append(branch).append("\ncommitter A <a@example.com> ").append(1600000000 + i)
                   .append(" +0000\ndata <<END\nc").append(i).append("\nEND\n")
                   .append(i == 1 ? "from " + GitFixture.git(work, "rev-parse", "HEAD") + "\n" : "").append("\n");
        }
        GitFixture.gitBytes(work, commits.toString().getBytes(), "fast-import", "--quiet");
        GitFixture.git(work, "checkout", "-q", "side");
        GitFixture.commit(work, "Side", "s.txt", "s");
        GitFixture.git(work, "checkout", "-q", "-");
        GitFixture.git(work, "merge", "-q", "--no-ff", "-m", "Merge", "side");
        GitFixture.git(work, "branch", "-q", "-d", "side");
        GitFixture.commit(work, "Top1", "a.txt", "1");
        GitFixture.commit(work, "Top2", "a.txt", "2");
        GitFixture.commit(work, "Top3", "a.txt", "3");
        final Table table = openLog(work, 311);

        choose("Only First Parents");
        waitFor(display, () -> table.getItemCount() == 310 && !subjects(table).contains("Side"));
        choose("Compact First Parents");
        waitFor(display, () -> subjects(table).containsAll(List.of("Top3", "Merge", "Side", "c1")) && !subjects(table).contains("Top2")
                               && table.getItemCount() < 311);
        choose("Full Graph");
        waitFor(display, () -> table.getItemCount() == 311 && subjects(table).contains("Top2"));
    }

    /** Rule: unticking Include Tracked Remote Branches leaves out the commits only a tracked remote branch has. */
    @Test
    void trackedRemoteBranchesShowOnlyWhileIncluded() throws Exception {
        final Path work = GitFixture.init(temp, "eta");
        GitFixture.commit(work, "First", "a.txt", "a");
        final String remote = GitFixture.git(work, "commit-tree", "HEAD^{tree}", "-p", "HEAD", "-m", "Remote");
        GitFixture.git(work, "update-ref", "refs/remotes/origin/main", remote);
        GitFixture.git(work, "config", "branch.main.remote", "origin");
        GitFixture.git(work, "config", "branch.main.merge", "refs/heads/main");
        final Table table = openLog(work, 2);

        choose("Include Tracked Remote Branches");
        waitFor(display, () -> subjects(table).equals(List.of("First")));
        choose("Include Tracked Remote Branches");
        waitFor(display, () -> subjects(table).equals(List.of("Remote", "First")));
    }

    /** Always Show Working Tree and Index puts the working tree's row above HEAD even for a clean work tree; off, it shows only for changes. */
    @Test
    void alwaysShowWorkingTreeAndIndexPutsTheWorkingTreesRowAboveHead() throws Exception {
        final Path work = GitFixture.init(temp, "iota");
        GitFixture.commit(work, "First", "a.txt", "a");
        GitFixture.commit(work, "Head", "a.txt", "b");
        final Table table = openLog(work, 2);

        choose("Always Show Working Tree and Index");
        waitFor(display, () -> subjects(table).equals(List.of("Working Tree", "Head", "First")));
        choose("Always Show Working Tree and Index");
        waitFor(display, () -> subjects(table).equals(List.of("Head", "First")));

        // a changed work tree shows its row without the option, once the window reads the repository again
        java.nio.file.Files.writeString(work.resolve("b.txt"), "new");
        logShell().notifyListeners(SWT.Activate, new Event());
        waitFor(display, () -> subjects(table).equals(List.of("Working Tree", "Head", "First")));

        // selecting the row lists its changed file in the details
        table.setSelection(0);
        table.notifyListeners(SWT.Selection, new Event());
        waitFor(display, () -> details(logShell()).getText().equals("Working Tree\nb.txt"));
    }

    /** The log window follows the repository as the main window does: a commit and a stash made outside show by themselves. */
    @Test
    void theGraphFollowsACommitAndAStashMadeOutside() throws Exception {
        final Path work = GitFixture.init(temp, "lambda");
        GitFixture.commit(work, "First", "a.txt", "a");
        final Table table = openLog(work, 1);
        java.nio.file.Files.writeString(work.resolve("b.txt"), "new");
        waitFor(display, () -> subjects(table).equals(List.of("Working Tree", "First")));

        GitFixture.commit(work, "Second", "a.txt", "b");
        GitFixture.git(work, "stash", "-q", "-u");
        waitFor(display, () -> subjects(table).contains("Second") && !subjects(table).contains("Working Tree"));
    }

    /** A right click on a commit's row other than the selected one offers that commit's menu: Copy ID copies its id. */
    @Test
    void aRightClickOnACommitsRowCopiesThatCommitsId() throws Exception {
        final Path work = GitFixture.init(temp, "mu");
        GitFixture.commit(work, "First", "a.txt", "a");
        final String first = GitFixture.git(work, "rev-parse", "HEAD").trim().substring(0, 7);
        GitFixture.commit(work, "Second", "a.txt", "b");
        final Table table = openLog(work, 2);
        table.setSelection(0);
        table.notifyListeners(SWT.Selection, new Event());
        waitFor(display, () -> details(logShell()).getText().contains("Second"));
        final List<Menu> shown = new ArrayList<>();
        display.addFilter(SWT.Show, e -> shown.add((Menu) e.widget));
        // the right click on "First" (once the rows are laid out) as GTK handles it: the row is selected, the menu asked for, the selection told after
        waitFor(display, () -> table.getItem(1).getBounds(0).y > table.getItem(0).getBounds(0).y);
        table.setSelection(1);
        final Point at = table.toDisplay(table.getItem(1).getBounds(0).x + 5, table.getItem(1).getBounds(0).y + 5);
        final Event detect = new Event();
        detect.x = at.x;
        detect.y = at.y;
        detect.doit = true;
        table.notifyListeners(SWT.MenuDetect, detect);
        waitFor(display, () -> !shown.isEmpty());
        shown.getFirst().setVisible(false);
        item(shown.getFirst(), "Copy ID").notifyListeners(SWT.Selection, new Event());
        assertEquals(first, new org.eclipse.swt.dnd.Clipboard(display).getContents(org.eclipse.swt.dnd.TextTransfer.getInstance()));
    }

    /** Rule: with Topological Filtering the filtered commits are linked as in the history; without it they are only listed. */
    @Test
    void topologicalFilteringLinksTheFilteredCommits() throws Exception {
        final Path work = GitFixture.init(temp, "theta");
        GitFixture.commit(work, "Fix one", "a.txt", "a");
        GitFixture.commit(work, "Other", "a.txt", "b");
        GitFixture.commit(work, "Fix two", "a.txt", "c");
        final Table table = openLog(work, 3);
        FilePanelTest.find(logShell(), Text.class, null).setText("Fix");
        waitFor(display, () -> subjects(table).equals(List.of("Fix two", "Fix one"))
                               && ((CommitEntry) table.getItem(0).getData()).getParents().contains(table.getItem(1).getData()));

        choose("Topological Filtering");
        waitFor(display, () -> subjects(table).equals(List.of("Fix two", "Fix one"))
                               && ((CommitEntry) table.getItem(0).getData()).getParents().isEmpty());
    }

    /** The filter bar above the graph names the text filter; its Reset shows the whole graph again. */
    @Test
    void theFilterBarsResetShowsTheWholeGraphAgain() throws Exception {
        final Path work = GitFixture.init(temp, "kappa");
        GitFixture.commit(work, "Fix one", "a.txt", "a");
        GitFixture.commit(work, "Other", "a.txt", "b");
        final Table table = openLog(work, 2);
        final Text filter = FilePanelTest.find(logShell(), Text.class, null);
        filter.setText("Fix");
        waitFor(display, () -> subjects(table).equals(List.of("Fix one")) && FilePanelTest.find(logShell(), Button.class, "Reset") != null);

        final Button reset = FilePanelTest.find(logShell(), Button.class, "Reset");
        reset.notifyListeners(SWT.Selection, new Event());
        waitFor(display, () -> subjects(table).equals(List.of("Other", "Fix one")) && filter.getText().isEmpty());
    }

    /** Go to HEAD selects HEAD's commit; Back selects the commits selected before, one each time. */
    @Test
    void goToHeadAndBackRevealCommits() throws Exception {
        final Path work = GitFixture.init(temp, "zeta");
        GitFixture.commit(work, "First", "a.txt", "a");
        GitFixture.commit(work, "Second", "a.txt", "b");
        GitFixture.commit(work, "Third", "a.txt", "c");
        final Table table = openLog(work, 3);
        table.setSelection(2);
        table.notifyListeners(SWT.Selection, new Event());

        press("Go to HEAD");
        waitFor(display, () -> table.getSelectionIndex() == 0);
        press("Back");
        waitFor(display, () -> table.getSelectionIndex() == 2 && "First".equals(subject(table.getItem(2))));

        // Back goes on back through the commits selected before, one each time
        table.setSelection(1);
        table.notifyListeners(SWT.Selection, new Event());
        press("Go to HEAD");
        waitFor(display, () -> table.getSelectionIndex() == 0);
        press("Back");
        waitFor(display, () -> table.getSelectionIndex() == 1);
        press("Back");
        waitFor(display, () -> table.getSelectionIndex() == 2);
    }

    // presses the log window's tool bar button
    /** The Legacy colouring (each branch coloured by its name) paints the graph anew; chosen last, the next log window starts with it. */
    @Test
    void theColouringChosenLastIsTheOneTheNextLogWindowStartsWith() throws Exception {
        final Path work = GitFixture.init(temp, "theta");
        GitFixture.commit(work, "First", "a.txt", "a");
        GitFixture.git(work, "checkout", "-q", "-b", "side");
        GitFixture.commit(work, "Side", "s.txt", "s");
        GitFixture.git(work, "checkout", "-q", "-");
        GitFixture.commit(work, "Main", "a.txt", "b");
        GitFixture.git(work, "merge", "-q", "--no-ff", "-m", "Merge", "side");
        final Table table = openLog(work, 4);
        final byte[] painted = painted(table);
        choose("Legacy");
        // the graph is painted in the colouring's colours
        waitFor(display, () -> !Arrays.equals(painted(table), painted));
        logShell().close();

        windowLog(4);
        final Menu options = openOptions();
        options.setVisible(false);
        assertEquals(List.of(false, true), List.of(item(options, "Default").getSelection(), item(options, "Legacy").getSelection()));
    }

    /**
     * Rule: with the mouse over a commit, the Overlap column's mark of another commit tells in its tooltip the files both
     * change; a click on a mark fixes the column on that commit, wherever the mouse goes next.
     */
    @Test
    void theOverlapColumnCountsTheFilesACommitSharesWithTheOneUnderTheMouse() throws Exception {
        final Path work = GitFixture.init(temp, "iota");
        GitFixture.commit(work, "First", "a.txt", "a");
        GitFixture.commit(work, "Other", "b.txt", "b");
        GitFixture.commit(work, "Again", "a.txt", "c");
        final Table table = openLog(work, 3);
        final List<String> titles = List.of(table.getColumns()).stream().map(org.eclipse.swt.widgets.TableColumn::getText).toList();
        final int overlap = titles.indexOf("Overlap");
        final int graph = titles.indexOf("Graph");
        mouse(table, SWT.MouseMove, 0, graph);
        waitFor(display, () -> mouse(table, SWT.MouseMove, 2, overlap).contains("Common Files\na.txt\n\nYou're looking at info about overlap of this commit to Again"));

        mouse(table, SWT.MouseDown, 2, overlap);
        mouse(table, SWT.MouseMove, 1, graph);
        waitFor(display, () -> mouse(table, SWT.MouseMove, 0, overlap).contains("overlap of this commit to First"));
    }

    // sends the mouse event to the row's cell in the column (button 1); the table's tooltip then
    private static String mouse(Table table, int type, int row, int column) {
        final org.eclipse.swt.graphics.Rectangle cell = table.getItem(row).getBounds(column);
        final Event event = new Event();
        event.button = 1;
        event.x = cell.x + 5;
        event.y = cell.y + cell.height / 2;
        table.notifyListeners(type, event);
        return String.valueOf(table.getToolTipText());
    }

    private void press(String text) {
        final List<Control> queue = new ArrayList<>(List.of(logShell()));
        while (!queue.isEmpty()) {
            final Control next = queue.removeFirst();
            if (next instanceof ToolBar bar) {
                for (ToolItem tool : bar.getItems()) {
                    if (text.equals(tool.getText())) {
                        waitFor(display, tool::isEnabled);
                        tool.notifyListeners(SWT.Selection, new Event());
                        return;
                    }
                }
            }
            if (next instanceof org.eclipse.swt.widgets.Composite composite) {
                queue.addAll(List.of(composite.getChildren()));
            }
        }
        throw new AssertionError(text);
    }

    // chooses the item of the Options button's menu (in its submenus along the path)
    private void choose(String... path) {
        final Menu shown = openOptions();
        Menu menu = shown;
        for (int i = 0; i < path.length - 1; i++) {
            menu = item(menu, path[i]).getMenu();
        }
        final MenuItem choice = item(menu, path[path.length - 1]);
        shown.setVisible(false);
        choice.setSelection(true);
        choice.notifyListeners(SWT.Selection, new Event());
    }

    // the menu of the log window's Options button, as the button shows it
    private Menu openOptions() {
        final List<Menu> shown = new ArrayList<>();
        final org.eclipse.swt.widgets.Listener listener = e -> shown.add((Menu) e.widget);
        display.addFilter(SWT.Show, listener);
        final Control options = FilePanelTest.find(logShell(), ToolBarWidget.class, null);
        final Event down = new Event();
        down.button = 1;
        down.x = 5;
        down.y = 5;
        options.notifyListeners(SWT.MouseDown, down);
        waitFor(display, () -> !shown.isEmpty());
        display.removeFilter(SWT.Show, listener);
        return shown.getFirst();
    }

    // the graph column's pixels as the table's cell renderer paints its rows
    private static byte[] painted(Table table) {
        final int graph = List.of(table.getColumns()).stream().map(org.eclipse.swt.widgets.TableColumn::getText).toList().indexOf("Graph");
        final org.eclipse.swt.graphics.Rectangle last = table.getItem(table.getItemCount() - 1).getBounds(graph);
        final org.eclipse.swt.graphics.Image image = new org.eclipse.swt.graphics.Image(table.getDisplay(), last.x + last.width, last.y + last.height);
        final org.eclipse.swt.graphics.GC gc = new org.eclipse.swt.graphics.GC(image);
        try {
            for (org.eclipse.swt.widgets.TableItem row : table.getItems()) {
                final Event paint = new Event();
                paint.gc = gc;
                paint.item = row;
                paint.index = graph;
                paint.setBounds(row.getBounds(graph));
                table.notifyListeners(SWT.PaintItem, paint);
            }
            return image.getImageData().data;
        } finally {
            gc.dispose();
            image.dispose();
        }
    }

    // the row's text in the Graph column (the subject), wherever the Overlap column puts it
    private static String subject(org.eclipse.swt.widgets.TableItem row) {
        final org.eclipse.swt.widgets.TableColumn[] columns = row.getParent().getColumns();
        for (int i = 0; i < columns.length; i++) {
            if ("Graph".equals(columns[i].getText())) {
                return row.getText(i);
            }
        }
        return row.getText(0);
    }

    private static List<String> subjects(Table table) {
        final List<String> subjects = new ArrayList<>();
        for (int i = 0; i < table.getItemCount(); i++) {
            subjects.add(subject(table.getItem(i)));
        }
        return subjects;
    }

    /** Starts the program on the repository and chooses Window > Log; the log window's graph table once it shows the rows. */
    private Table openLog(Path work, int rows) throws Exception {
        display = MainMenuBuilderTest.startMainWindow(temp, work);
        return windowLog(rows);
    }

    /** Chooses Window > Log; the log window's graph table once it shows the rows. */
    private Table windowLog(int rows) {
        final Menu window = menu(mainShell(display).getMenuBar(), "Window");
        final MenuItem log = item(window, "Log");
        waitFor(display, () -> {
            window.notifyListeners(SWT.Show, new Event());
            return log.isEnabled();
        });
        log.notifyListeners(SWT.Selection, new Event());
        waitFor(display, () -> logShell() != null && table(logShell()) != null && table(logShell()).getItemCount() == rows);
        return table(logShell());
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
        return FilePanelTest.find(control, Table.class, null);
    }

    private static StyledText details(Control control) {
        return FilePanelTest.find(control, StyledText.class, null);
    }
}
