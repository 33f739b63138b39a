/*
 * Builds the history table the way the log does, inside a real SWT shell, for a git repository
 * made with GitFixture, then reads back its column texts, pixel colours, selection and banner.
 * Fixture owns the shell, the model, the graph and the colour provider. Its refresh runs the
 * model's refresh on a separate thread and waits for it, then binds the new graph, style, rows and
 * banner state, so a test calls refresh after each repository change before it asserts. snapshot
 * copies the painted table into ImageData for pixel checks, and flush pumps the event loop so
 * layout and painting settle. The display and its theme are shared by all tests and disposed after
 * the last one.
 */
package norterex;

import static norterex.GitFixture.git;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.FutureTask;

import com.miratra.norterex.ActionIds;
import com.miratra.norterex.ThemeKeys;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The history pane shows the commits of a repository as its model's refresh loaded them, one row each with their graph
 * drawn in their lanes, and a banner while the work tree has local changes.
 */
class HistoryPaneTest {
    /**
     * Created once in createDisplay, used as the parent of every Fixture shell, and disposed in
     * disposeDisplay after the last test.
     */
    private static Display display;

    /**
     * JUnit gives each test a fresh directory, which holds that test's repositories and the
     * Fixture's config file.
     */
    @TempDir
    Path temp;

    /** One display with the program's theme for all tests, as the program has one. */
    @BeforeAll
    static void createDisplay() {
        display = Display.getDefault();
        // The theme is set only while the display carries no "colorTheme" data, so a default
        // display that already has a theme keeps it.
        if (display.getData("colorTheme") == null) {
            new ThemeBinder(display).setTheme(new ThemeManager(ThemeKeys.buildTheme(display)));
        }
    }

    @AfterAll
    static void disposeDisplay() {
        // the shared fonts go with the display, so that a later test's display gets its own
        Cleanup.runAll();
        display.dispose();
    }

    @Test
    void showsTheCommitsOfARepositoryWithTheirGraphAndTheLocalChanges() throws Exception {
        Path work = GitFixture.init(temp, "work");
        // The history is A on main, F on a feature branch taken from A, B on main, then M merging
        // feature with --no-ff, so M has two parents and F sits in a lane apart from main.
        GitFixture.commit(work, "A", "a.txt", "a");
        git(work, "checkout", "-q", "-b", "feature");
        GitFixture.commit(work, "F", "f.txt", "f");
        git(work, "checkout", "-q", "main");
        GitFixture.commit(work, "B", "b.txt", "b");
        git(work, "merge", "-q", "--no-ff", "-m", "M", "feature");

        try (Fixture fixture = new Fixture(work)) {
            Table control = fixture.control();
            // the ID column is hidden by default
            assertEquals(List.of("Graph", "Author", "Date"), Arrays.stream(control.getColumns()).map(TableColumn::getText).toList());
            // Rows are sorted newest first, and with ID hidden column 0 is Graph, whose text is
            // each commit's summary.
            assertEquals(List.of("M", "B", "F", "A"), fixture.column(0));
            // the author as its avatar shows it, and the date
            assertEquals("T", control.getItem(0).getText(1));
            // The expected text comes from the same DateFormatter the Fixture hands the column
            // config, so both sides are formatted alike.
            assertEquals(fixture.dates.format(fixture.row(0).getAuthorDate()), control.getItem(0).getText(2));

            // each row's node is painted in its lane with the colour the graph style gives it
            ImageData shot = snapshot(control);
            Set<RGB> nodeColors = new HashSet<>();
            for (int i = 0; i < control.getItemCount(); i++) {
                CommitEntry row = fixture.row(i);
                Rectangle cell = control.getItem(i).getBounds(0);
                // The node centre is the cell's left edge plus a 4-pixel margin, plus one row
                // height per lane, plus half a lane; for lane 1 in a cell at x 0 with height 20
                // that is 0 + 4 + 20 + 10 = 34.
                int x = cell.x + 4 + row.getNode().getRow() * cell.height + cell.height / 2;
                int y = cell.y + cell.height / 2;
                // The expected colour is asked of the same colour provider the table paints with,
                // so the check follows the graph style rather than fixed values.
                RGB expected = fixture.colors.getStyle(row.getNode(), false, true).getColor().getRGB();
                assertEquals(expected, shot.palette.getRGB(shot.getPixel(x, y)), "node of " + row.getCommit2().getSummary());
                nodeColors.add(expected);
            }
            // the feature commit has a lane and colour of its own
            assertEquals(1, fixture.row(2).getNode().getRow());
            // A single distinct colour would mean every lane was painted alike.
            assertNotEquals(1, nodeColors.size());
            // the merge's edge to its second parent runs down the feature lane past B's row, in the colour the graph style gives it
            GraphEdge merge = ((Set<GraphEdge>) fixture.row(0).getNode().getOutgoing()).stream().filter(edge -> edge.getTo() == fixture.row(2).getNode()).findFirst().orElseThrow();
            GraphStyleStub edgeStyle = new GraphStyleStub();
            // paintRows stores the style it chooses for the edge in the stub's colorStyle, which
            // toColor then turns into the colour to compare.
            fixture.colors.paintRows(merge, List.of(merge.getFrom()), false, true, edgeStyle);
            Rectangle passed = control.getItem(1).getBounds(0);
            assertEquals(CommitList.toColor(edgeStyle.colorStyle, false).getRGB(),
                         shot.palette.getRGB(shot.getPixel(passed.x + 4 + passed.height + passed.height / 2, passed.y + passed.height / 2)));

            // no banner while the work tree is clean; with a change the banner offers the working tree mode
            assertFalse(fixture.banner.getComposite().isVisible());
            // Changing a tracked file makes the work tree dirty; the banner learns of it only
            // through refresh, which calls updateState.
            GitFixture.write(work.resolve("a.txt"), "changed");
            fixture.refresh();
            assertTrue(fixture.banner.getComposite().isVisible());
            Button button = (Button) Arrays.stream(fixture.banner.getComposite().getChildren()).filter(c -> c instanceof Button).findFirst().orElseThrow();
            assertEquals("Working Tree", button.getText());
            // A positive width shows the button was laid out, not merely created.
            assertTrue(button.getBounds().width > 0);
            // The table starts no higher than the banner's height, so the banner sits above the
            // table and does not cover it.
            assertTrue(control.getBounds().y >= fixture.banner.getComposite().getBounds().height);
            // The Selection event runs the action the Fixture gave the banner, which counts in
            // modeSwitches.
            button.notifyListeners(SWT.Selection, new Event());
            assertEquals(1, fixture.modeSwitches);
        }
    }

    @Nested
    class Rules {
        @Test
        void thePersonColumnShowsTheChosenPersonInTheChosenStyle() throws Exception {
            Path work = GitFixture.init(temp, "people");
            GitFixture.commit(work, "A", "a.txt", "a");
            GitFixture.write(work.resolve("b.txt"), "b");
            git(work, "add", "-A");
            git(work, "commit", "-q", "-m", "B", "--author=Jane Q. Doe <jane@example.com>");

            try (Fixture fixture = new Fixture(work)) {
                // Row 0 is B by a second author with a two-word name, row 1 is A by the fixture's
                // default committer.
                assertEquals(List.of("JD", "T"), fixture.column(1));
                fixture.columns.setAuthorStyle(AuthorStyle.compact);
                assertEquals(List.of("Jane D.", "Tester"), fixture.column(1));
                fixture.columns.setAuthorStyle(AuthorStyle.withEmail);
                assertEquals(List.of("Jane Q. Doe <jane@example.com>", "Tester <tester@example.com>"), fixture.column(1));
                // Both commits were committed by the default committer, so showing the committer
                // gives the same text in both rows.
                fixture.columns.setAuthorDisplay(AuthorDisplay.committer);
                assertEquals(List.of("Tester <tester@example.com>", "Tester <tester@example.com>"), fixture.column(1));
                // With only-if-changed, a row keeps its person only where the author differs from
                // the committer: B's row keeps it, A's row is emptied.
                fixture.columns.setOnlyIfChanged(true);
                assertEquals(List.of("Tester <tester@example.com>", ""), fixture.column(1));
                // Showing no person removes the Author column altogether.
                fixture.columns.setAuthorDisplay(AuthorDisplay.none);
                assertEquals(List.of("Graph", "Date"), fixture.titles());
                assertTrue(LogColumnConfig.authorDiffersFromCommitter(fixture.row(0)));
                assertFalse(LogColumnConfig.authorDiffersFromCommitter(fixture.row(1)));
            }
        }

        @Test
        void theSelectedCommitStaysSelectedWhenTheModelIsRefreshed() throws Exception {
            Path work = GitFixture.init(temp, "selection");
            GitFixture.commit(work, "A", "a.txt", "a");
            GitFixture.commit(work, "B", "b.txt", "b");

            try (Fixture fixture = new Fixture(work)) {
                // A one-element array lets the listener lambda count changes.
                int[] changes = {0};
                fixture.table.addSelectionListener(() -> changes[0]++);
                // B, the row of HEAD
                fixture.table.setSelection(true, List.of(fixture.row(0)));
                // The new commit C becomes row 0 and moves B down to row 1.
                GitFixture.commit(work, "C", "c.txt", "c");
                fixture.refresh();
                assertEquals(List.of("C", "B", "A"), fixture.column(0));
                // B stays selected in its new row
                assertEquals(List.of(fixture.row(1)), fixture.table.getSelectedRows());
                // The explicit selection and the refresh together give one change notification.
                assertEquals(1, changes[0]);
            }
        }

        @Test
        void theColumnsMenuShowsAColumnAndTheSettingKeepsIt() throws Exception {
            Path work = GitFixture.init(temp, "columns");
            GitFixture.commit(work, "A", "a.txt", "a");

            try (Fixture fixture = new Fixture(work)) {
                // The menu's parent is the Fixture's shell, so it is disposed with the shell.
                Menu menu = new Menu(fixture.shell);
                fixture.columns.addMenuItems(new ActionSink(false, menu));
                Menu columnsMenu = menu.getItem(0).getMenu();
                assertEquals("Columns", menu.getItem(0).getText());
                MenuItem date = Arrays.stream(columnsMenu.getItems()).filter(item -> item.getText().equals("Date")).findFirst().orElseThrow();
                // Selecting Date hides that column and stores false under the key built from the
                // "log.git" prefix given to LogColumnConfig.
                date.notifyListeners(SWT.Selection, new Event());
                assertEquals(List.of("Graph", "Author"), fixture.titles());
                assertFalse(fixture.config.getBoolean("log.git.columns.date", true));
                // The ID column is expected to show the seven-character abbreviation of HEAD.
                String id = git(work, "rev-parse", "--short=7", "HEAD");
                // Setting the config directly changes no column until updateColumns reads it
                // again.
                fixture.config.setBoolean("log.git.columns.sha", true);
                fixture.columns.updateColumns();
                // The ID column is placed first, ahead of Graph.
                assertEquals(List.of("ID", "Graph", "Author"), fixture.titles());
                assertEquals(List.of(id), fixture.column(0));
            }
        }
    }

    /**
     * A shell with the history pane of the repository: the local changes banner above the graph table, its columns made as the
     * log makes them, showing the model a refresh of the repository loaded.
     */
    private final class Fixture implements AutoCloseable {
        /**
         * Parent of every widget the Fixture makes; close disposes it, and with it the banner,
         * table and menus.
         */
        final Shell shell = new Shell(display);
        final Path work;
        /**
         * Replaced on each refresh by the loaded model that the refresh's callback hands back.
         */
        RepoModel model;
        /**
         * Both are rebuilt on each refresh from the new model's graph, so they must be read again
         * after it.
         */
        GraphLayout2 graph;
        GraphColors colors;
        final ColorLookup lookup = new ColorLookup(display);
        final LocalChangesBanner banner;
        /**
         * Counts runs of the working tree action offered by the banner's button.
         */
        int modeSwitches;
        /**
         * Medium dates with short times; the Date column and the test's expected texts both use
         * this formatter.
         */
        final DateFormatter dates = VerboseDateFormat.create(new DateFormatConfig(DateFormat.getDateInstance(DateFormat.MEDIUM),
                                                                                  DateFormat.getTimeInstance(DateFormat.SHORT), true));
        /**
         * Column settings are kept in a file under the test's temp directory, so tests do not
         * share them.
         */
        final ConfigStore config = new ConfigStore(temp.resolve("config"));
        final LogColumnConfig columns;
        final RepositoryContext table;

        /**
         * Builds in order: the banner added to the host first, then the table and its columns,
         * which are built and updated before attach, then the host laid out with the table, and
         * only after the first refresh is the shell opened and its events flushed.
         */
        Fixture(Path work) throws Exception {
            this.work = work;
            shell.setLayout(new FillLayout());
            shell.setSize(900, 400);
            ViewBuilder host = new ViewBuilder(shell, () -> {
            });
            banner = host.add(new LocalChangesBanner());
            Action2 workingTreeMode = Action2.create("Working Tree", () -> modeSwitches++);
            // The resolver gives the working tree action only for ActionIds.stdSetModeWt and null
            // for any other ID.
            banner.initButton(id -> id == ActionIds.stdSetModeWt ? workingTreeMode : null);
            table = new RepositoryContext(host.getComposite());
            // The provider hands out the Fixture's one formatter and returns null as its context.
            DateFormatProvider formats = new DateFormatProvider() {
                public DateFormatConfig getContext() {
                    return null;
                }

                public DateFormatter getDateFormatter() {
                    return dates;
                }
            };
            columns = new LogColumnConfig(formats, "log.git", config, (owner, listener) -> {
            });
            table.setColumns(columns.buildColumns(new CommitColumnModel(), null));
            columns.updateColumns();
            columns.attach(table, new LogModel(ThreadExecutor.DIRECT));
            host.build(table.getControl(), true);
            // The model is created for the work tree, then rebuilt with repository paths taken
            // from the root ConversationRef finds for it, keeping the first model's scope.
            model = RepoModel.create(work, RefreshTarget.of(0));
            model = RepoModel.withRepoPaths(model, new RepoPaths(ConversationRef.rootFor(work, FileSystemAccess.create(null, null), OpenMode2.DEFAULT).getPath()),
                                            model.getScope());
            // Rows are loaded before the shell opens, so the first paint already shows the
            // commits.
            refresh();
            shell.open();
            flush(display);
        }

        /** Refreshes the model from the repository as the model's refresh does, and shows it. */
        void refresh() throws Exception {
            // off the UI thread, as the model's refresh runs
            FutureTask<Void> load = new FutureTask<>(() -> {
                // The callback replaces the Fixture's model with the loaded one.
                new RefreshContext(new NodeCacheRegistry(), WorkflowManager.DEFAULT, 0).refresh(model, RepoModel.defaultConfig, RefreshTarget.of(1), false,
                                                                                             List.of(), CancelToken.NONE, (loaded, finished) -> model = loaded);
                return null;
            });
            new Thread(load).start();
            // get blocks until the load ends; a failure in the load is rethrown wrapped in
            // ExecutionException and fails the test, and the wait makes the thread's write to
            // model visible here.
            load.get();
            graph = model.getGraph();
            colors = new CommitColorProvider(graph, new GraphRefColors(lookup), lookup);
            // The style pairs the new colour provider with a filter built for the new graph, so
            // painting matches the rows set next.
            table.setStyle(colors, new GraphLogFilter(new FilterConfig(null), false).create(graph, null, null));
            // The table gets the same sorted list that row reads from, so a row index and a table
            // item index name the same commit.
            table.setRows(graph.getSortedNodes(), false);
            banner.updateState(model);
            flush(display);
        }

        Table control() {
            return (Table) table.getControl();
        }

        CommitEntry row(int index) {
            return graph.getSortedNodes().get(index);
        }

        List<String> titles() {
            return Arrays.stream(control().getColumns()).map(TableColumn::getText).toList();
        }

        /**
         * Returns one column's text for every item; the index counts the columns shown now, so it
         * moves when a column is shown or hidden.
         */
        List<String> column(int column) {
            List<String> texts = new ArrayList<>();
            for (int i = 0; i < control().getItemCount(); i++) {
                texts.add(control().getItem(i).getText(column));
            }
            return texts;
        }

        @Override
        public void close() {
            shell.dispose();
        }
    }

    /**
     * Copies what the control shows on screen, so the shell must be open and painted first; the
     * ImageData is a separate copy and stays usable after the image is disposed.
     */
    static ImageData snapshot(Table control) {
        Rectangle area = control.getClientArea();
        Image image = new Image(control.getDisplay(), area.width, area.height);
        GC gc = new GC(control);
        try {
            gc.copyArea(image, 0, 0);
            return image.getImageData();
        } finally {
            gc.dispose();
            image.dispose();
        }
    }

    /**
     * Dispatches pending events again and again for 500 ms, sleeping 10 ms between rounds, so
     * timers and repaints also get to run; an interrupt is kept as the thread's flag.
     */
    private static void flush(Display display) {
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            while (display.readAndDispatch()) {
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
