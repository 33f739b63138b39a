/*
 * Drives a LogPanel inside a real SWT shell over repositories built with git. Each test makes a
 * Fixture: a 900 by 400 shell whose panel gets the graph through a RepoModel refresh run on a
 * worker thread, then through updateHead and updateSnapshot. Tests send SWT events with
 * notifyListeners at x positions taken from label elements, text widths or fixed offsets. They
 * then pump the event loop with flush and check what the panel reports: selections, opened commits
 * and branches, hover infos, tooltips, label elements and painted pixels. All tests share one
 * display, created before the first test and disposed after the last.
 */
package norterex;

import static norterex.GitFixture.git;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.FutureTask;

import com.miratra.norterex.ThemeKeys;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The log's commit graph table (LogPanel over its Context): the commits of a repository's graph as rows; a double
 * click or Enter opens a commit (or the branch whose label was hit); selecting a ref selects the row that shows it or
 * asks for the commit to be revealed.
 */
class LogGraphTableTest {
    /**
     * Shared by every test and its Fixture; created in createDisplay and disposed in
     * disposeDisplay.
     */
    private static Display display;

    @TempDir
    Path temp;

    /** One display with the program's theme for all tests, as the program has one. */
    @BeforeAll
    static void createDisplay() {
        display = Display.getDefault();
        // The theme is bound only when the display carries no "colorTheme" data yet, so a display
        // that is already themed is not bound a second time.
        if (display.getData("colorTheme") == null) {
            new ThemeBinder(display).setTheme(new ThemeManager(ThemeKeys.buildTheme(display)));
        }
    }

    @AfterAll
    static void disposeDisplay() {
        // the shared fonts go with the display, so that a later test's display gets its own
        Cleanup.runAll();
        // Disposed only after Cleanup.runAll, so the shared resources are released while their
        // display is still alive.
        display.dispose();
    }

    @Test
    void showsTheCommitsAndOpensTheDoubleClickedCommitOrBranch() throws Exception {
        Path work = GitFixture.init(temp, "work");
        GitFixture.commit(work, "A", "a.txt", "a");
        git(work, "checkout", "-q", "-b", "feature");
        GitFixture.commit(work, "F", "f.txt", "f");
        git(work, "checkout", "-q", "main");
        GitFixture.commit(work, "B", "b.txt", "b");
        git(work, "merge", "-q", "--no-ff", "-m", "M", "feature");

        try (Fixture fixture = new Fixture(work)) {
            // Column 0 of each table item holds the subject, newest first.
            assertEquals(List.of("M", "B", "F", "A"), fixture.subjects());
            assertEquals(4, fixture.panel.getItemList().size());

            List<Object[]> opened = new ArrayList<>();
            // Every open is recorded as its commit id and branch; a commit open has no branch.
            fixture.panel.setFilter((commitId, branch, status, extra) -> opened.add(new Object[]{commitId, branch}), true);

            // a double click on a commit's row away from its labels opens the commit
            fixture.doubleClick(1, fixture.control().getItem(1).getBounds(0).width - 3);
            assertEquals(1, opened.size());
            assertEquals(fixture.row(1).getCommitKey(), opened.getFirst()[0]);
            assertNull(opened.getFirst()[1]);

            // a double click on the "feature" label opens that branch
            CommitEntry featureRow = fixture.row(2);
            List<GraphElement> labels = featureRow.getElements(false);
            assertNotNull(labels, "the feature row has its label painted");
            GraphElement label = labels.getFirst();
            // Aims at the point midway between the label's getX() and getY(), the same hit point
            // used for every label in these tests.
            fixture.doubleClick(2, (label.getX() + label.getY()) / 2);
            BranchSnapshot branch = (BranchSnapshot) opened.getLast()[1];
            assertNotNull(branch);
            assertEquals(BranchRef2.forLocalBranch("feature"), branch.getRef());

            // Enter opens the selected commit
            fixture.panel.selectItem(fixture.row(3));
            Event enter = new Event();
            // The key event carries both the key code and the character for Enter.
            enter.keyCode = SWT.CR;
            enter.character = '\r';
            fixture.control().notifyListeners(SWT.KeyDown, enter);
            assertEquals(fixture.row(3).getCommitKey(), opened.getLast()[0]);

            // a ref no selected row shows is asked to be revealed; among the selected rows, the one showing it is kept
            fixture.panel.selectItem(fixture.row(0));
            // With only row 0 (M) selected, the feature commit's key goes to the reveal callback
            // rather than to the selection.
            fixture.panel.selectRef(BranchRef2.forLocalBranch("feature"), fixture.revealed::add, fixture.reporter);
            assertEquals(List.of(fixture.row(2).getCommitKey()), fixture.revealed);
            // After setItems, the same request leaves row 2, the row showing feature, as the only
            // selected row.
            fixture.panel.setItems(fixture.graph.getSortedNodes(), false);
            fixture.panel.selectRef(BranchRef2.forLocalBranch("feature"), fixture.revealed::add, fixture.reporter);
            assertEquals(List.of(fixture.row(2)), fixture.panel.getSelectedItems());
        }
    }

    @Test
    void aRowShowsItsStyledTitleWhenHoveredItsMessageAndTheLabelsTheRefFilterChooses() throws Exception {
        Path work = GitFixture.init(temp, "labels");
        GitFixture.commit(work, "A", "a.txt", "a");
        GitFixture.commit(work, "Title\n\nThe body says more.", "a.txt", "b");
        git(work, "tag", "v1");

        try (Fixture fixture = new Fixture(work)) {
            // the row text provider writes the row's title: HEAD's in bold, an ellipsis after it as the message says more
            ImageData shot = HistoryPaneTest.snapshot(fixture.control());
            Rectangle cell = fixture.control().getItem(0).getBounds(0);
            int background = shot.getPixel(cell.x + cell.width - 2, cell.y + cell.height / 2);
            int right = cell.x + cell.width - 2;
            while (right > cell.x && !hasInk(shot, right, cell, background)) {
                right--;
            }
            GC gc = new GC(fixture.control());
            // The plain width is only reported in the failure message; the check uses the bold
            // title width plus the ellipsis, within 3 pixels.
            int plain = gc.textExtent("Title").x;
            int ellipsis = gc.textExtent(DisplayHelper.ELLIPSIS).x;
            gc.setFont(Cleanup.getTheme().getFont(false, SWT.BOLD, 0));
            int bold = gc.textExtent("Title").x;
            gc.dispose();
            // The subject's start in row 0 comes from the graph component, so the lane area before
            // it is skipped.
            int start = fixture.panel.getViewModel().getGraphComponent().getSubjectX(0, 0);
            assertTrue(Math.abs(right - (start + bold + ellipsis)) <= 3, "title ends at " + right + ", expected " + (start + bold + ellipsis) + " (plain " + (start + plain) + ")");

            // the commit's message beyond its title is the hovered row's tooltip; a title-only commit has none
            fixture.mouse(SWT.MouseMove, 0, 200);
            assertTrue(fixture.control().getToolTipText().contains("The body says more."));
            fixture.mouse(SWT.MouseMove, 1, 200);
            assertNull(fixture.control().getToolTipText());

            // the row shows the labels of main and v1; over a label the hover names its ref
            assertEquals(2, fixture.row(0).getElements(false).size());
            Context table = fixture.panel.getViewModel();
            List<RowInfo> hovered = new ArrayList<>();
            // Each hover info is recorded, including null ones.
            table.addHoverListener(info -> hovered.add(info));
            GraphElement label = fixture.row(0).getElements(false).getFirst();
            fixture.mouse(SWT.MouseMove, 0, (label.getX() + label.getY()) / 2);
            assertEquals(BranchRef2.forLocalBranch("main"), ((RefRowInfo) hovered.getLast()).getRef());

            // a ref filter without tags leaves only main's label
            table.update(fixture.graph, false, false, table.getPreparedState(), (ref, graph, showAll) -> !ref.getRef().isTag(), RowDecorationOptions.NONE, null);
            // Lets the repaint run before the label elements are read again.
            fixture.flush();
            assertEquals(1, fixture.row(0).getElements(false).size());
        }
    }

    private static boolean hasInk(ImageData shot, int x, Rectangle cell, int background) {
        // Looks for any pixel other than the background in column x, skipping 2 pixels at the
        // cell's top and bottom.
        for (int y = cell.y + 2; y < cell.y + cell.height - 2; y++) {
            if (shot.getPixel(x, y) != background) {
                return true;
            }
        }
        return false;
    }

    @Nested
    class Rules {
        @Test
        void aBranchInSyncWithItsUpstreamSharesOneLabelWithItFirstInTheRowUntilTheyPart() throws Exception {
            Path work = GitFixture.init(temp, "upstream");
            GitFixture.commit(work, "First", "a.txt", "a");
            // aaa points at the same commit as main; the next three lines create origin/main there
            // and make it main's upstream.
            git(work, "branch", "aaa");
            git(work, "update-ref", "refs/remotes/origin/main", "HEAD");
            git(work, "config", "branch.main.remote", "origin");
            git(work, "config", "branch.main.merge", "refs/heads/main");

            try (Fixture fixture = new Fixture(work)) {
                List<RowInfo> hovered = new ArrayList<>();
                fixture.panel.getViewModel().addHoverListener(info -> hovered.add(info));
                List<BranchRef2> refs = new ArrayList<>();
                // Each label is hovered in turn, so refs lists the ref of every label in row
                // order.
                for (GraphElement label : fixture.row(0).getElements(false)) {
                    fixture.mouse(SWT.MouseMove, 0, (label.getX() + label.getY()) / 2);
                    refs.add(((RefRowInfo) hovered.getLast()).getRef());
                }
                // the ref group (main with origin/main) is one ComparisonRefLabel "origin/main = main", in front
                assertEquals(List.of(BranchRef2.forLocalBranch("main"), BranchRef2.forLocalBranch("aaa")), refs);
                assertTrue(fixture.row(0).getElements(false).getFirst() instanceof ComparisonRefLabel);

                // A new commit moves main ahead of origin/main, so they part and neither row shows
                // a comparison label.
                GitFixture.commit(work, "Second", "b.txt", "b");
                fixture.refresh();
                assertEquals(List.of("Second", "First"), fixture.subjects());
                assertTrue(fixture.row(0).getElements(false).stream().noneMatch(label -> label instanceof ComparisonRefLabel));
                assertTrue(fixture.row(1).getElements(false).stream().noneMatch(label -> label instanceof ComparisonRefLabel));
            }
        }

        @Test
        void refsThatDoNotFitTheRowAreCountedInOneLabel() throws Exception {
            Path work = GitFixture.init(temp, "many");
            GitFixture.commit(work, "First", "a.txt", "a");
            // Eight branches, two tags and main all on one commit: more labels than row 0 can
            // hold.
            for (String name : List.of("feature-alpha", "feature-beta", "feature-gamma", "feature-delta", "release-one", "release-two", "hotfix-three", "topic-four")) {
                git(work, "branch", name);
            }
            git(work, "tag", "v1.0");
            git(work, "tag", "v1.1");

            try (Fixture fixture = new Fixture(work)) {
                // Elements are read only after a repaint has run.
                fixture.control().redraw();
                fixture.flush();
                assertTrue(fixture.row(0).getElements(false).stream().anyMatch(label -> label instanceof RefGroupItem));
            }
        }

        @Test
        void aSubtreeRootAndASignedCommitShowTheirIconsAfterTheSubjectAndTheIconsSayWhatTheyAre() throws Exception {
            Path work = GitFixture.init(temp, "subtree");
            GitFixture.commit(work, "Plain", "a.txt", "a");
            // The commit message carries the git-subtree-dir and git-subtree-split trailers.
            GitFixture.commit(work, "Add 'lib/' from commit 1234\n\ngit-subtree-dir: lib\ngit-subtree-split: 1234", "b.txt", "b");
            GitFixture.commit(work, "Signed", "c.txt", "c");
            // the commit's object with a gpgsig header, as git commit -S writes it (the signature isn't checked)
            String object = git(work, "cat-file", "commit", "HEAD").replaceFirst("\n\n", "\ngpgsig -----BEGIN SSH SIGNATURE-----\n U1NIU0lH\n -----END SSH SIGNATURE-----\n\n");
            // hash-object -w stores the changed object; trim drops the newline after the printed
            // id.
            String signed = new String(GitFixture.gitBytes(work, object.getBytes(), "hash-object", "-t", "commit", "-w", "--stdin")).trim();
            // update-ref on HEAD follows the symbolic ref, so main moves to the signed commit,
            // which becomes row 0.
            git(work, "update-ref", "HEAD", signed);

            try (Fixture fixture = new Fixture(work)) {
                fixture.control().redraw();
                fixture.flush();
                assertTrue(iconTipIn(fixture, 0, "This commit is signed."), "the signed commit's row has the signature icon");
                assertTrue(iconTipIn(fixture, 1, "This is a subtree root."), "the subtree root's row has the subtree icon");
                // Row 2 is the Plain commit: neither tooltip may appear anywhere in its row.
                assertTrue(!iconTipIn(fixture, 2, "This is a subtree root.") && !iconTipIn(fixture, 2, "This commit is signed."), "a plain commit's row has none");
            }
        }

        /** True when the mouse finds the icon's tooltip somewhere right of the row's subject. */
        private boolean iconTipIn(Fixture fixture, int row, String tip) {
            Rectangle cell = fixture.control().getItem(row).getBounds(0);
            // Steps 2 pixels at a time from the subject's start to the cell's right end, moving
            // the mouse at each step; the mouse stays where the scan stopped.
            for (int x = fixture.panel.getViewModel().getGraphComponent().getSubjectX(row, 0); x < cell.x + cell.width; x += 2) {
                fixture.mouse(SWT.MouseMove, row, x);
                if (tip.equals(fixture.control().getToolTipText())) {
                    return true;
                }
            }
            return false;
        }

        @Test
        void aTitleGetsAnEllipsisAndTheTooltipTheMessageOnlyWhenTheMessageSaysMore() throws Exception {
            Path work = GitFixture.init(temp, "titles");
            GitFixture.commit(work, "Only a title", "a.txt", "a");
            GitFixture.commit(work, "Fix\n\nBecause of the crash.", "a.txt", "b");

            try (Fixture fixture = new Fixture(work)) {
                // Row 0 is "Fix" with a body; row 1 has only a title.
                Commit2 more = fixture.row(0).getCommit2();
                Commit2 titleOnly = fixture.row(1).getCommit2();
                StyleCache styles = new StyleCache();
                StyledTextBuilder title = new StyledTextBuilder();
                Context.appendBranchTitle(more, StyleKey.SUBJECT, styles, title);
                assertEquals("Fix" + DisplayHelper.ELLIPSIS, title.getText());
                title = new StyledTextBuilder();
                Context.appendBranchTitle(titleOnly, StyleKey.SUBJECT, styles, title);
                assertEquals("Only a title", title.getText());

                StringBuilder tooltip = new StringBuilder();
                // Bold and emphasized text are appended as plain text and appendLineBreaks adds
                // nothing, so only the text itself is compared.
                DataWriter writer = new DataWriter() {
                    public void append(String text) {
                        tooltip.append(text);
                    }

                    public void appendBold(String text) {
                        tooltip.append(text);
                    }

                    public void appendEmphasized(String text) {
                        tooltip.append(text);
                    }

                    public void appendLineBreaks(int count) {
                    }
                };
                // A title-only commit writes nothing with the flag off and its title with the flag
                // on; the buffer is cleared before the commit with a body is written.
                Context.appendTruncatedTitle(titleOnly, null, styles, false, writer);
                assertEquals("", tooltip.toString());
                Context.appendTruncatedTitle(titleOnly, null, styles, true, writer);
                assertEquals("Only a title", tooltip.toString().trim());
                tooltip.setLength(0);
                Context.appendTruncatedTitle(more, null, styles, false, writer);
                assertTrue(tooltip.toString().startsWith("Fix\n\nBecause of the crash."));
            }
        }

        @Test
        void clickingACommitIdInASubjectSelectsThatCommit() throws Exception {
            Path work = GitFixture.init(temp, "links");
            GitFixture.commit(work, "A", "a.txt", "a");
            // A's 10-character short id goes into B's subject.
            String id = git(work, "rev-parse", "--short=10", "HEAD");
            GitFixture.commit(work, "Reverts " + id + " again", "a.txt", "b");

            try (Fixture fixture = new Fixture(work)) {
                fixture.panel.selectItem(fixture.row(0));
                int x;
                // the row of HEAD: its title is painted bold
                GC gc = new GC(fixture.control());
                gc.setFont(Cleanup.getTheme().getFont(false, SWT.BOLD, 0));
                try {
                    // Subject start, plus "Reverts " in bold, plus half the id, lands on the
                    // middle of the id.
                    x = fixture.panel.getRepositoryContext().getSubjectX(0, 0) + gc.textExtent("Reverts ").x + gc.textExtent(id).x / 2;
                } finally {
                    gc.dispose();
                }
                fixture.click(0, x);
                // The linked id selects A's row (row 1) instead of the clicked row.
                assertEquals(List.of(fixture.row(1)), fixture.panel.getSelectedItems());

                // the word "again" is no link: the selection stays
                fixture.panel.selectItem(fixture.row(0));
                gc = new GC(fixture.control());
                gc.setFont(Cleanup.getTheme().getFont(false, SWT.BOLD, 0));
                try {
                    // Past the id and its following space, 3 pixels into "again".
                    x = fixture.panel.getRepositoryContext().getSubjectX(0, 0) + gc.textExtent("Reverts " + id + " ").x + 3;
                } finally {
                    gc.dispose();
                }
                fixture.click(0, x);
                assertEquals(List.of(fixture.row(0)), fixture.panel.getSelectedItems());
            }
        }

        @Test
        void aRowsContextMenuComesFromTheFallbackUnlessALinkIsUnderTheMouse() throws Exception {
            Path work = GitFixture.init(temp, "menu");
            GitFixture.commit(work, "A", "a.txt", "a");
            GitFixture.commit(work, "See https://example.org/x now", "a.txt", "b");

            try (Fixture fixture = new Fixture(work)) {
                List<Point> asked = new ArrayList<>();
                // The fallback records where it was asked and adds one item.
                fixture.panel.setFallback(new MenuFiller() {
                    @Override
                    public void fillMenu(Menu menu, Point location) {
                        asked.add(location);
                        new MenuItem(menu, SWT.PUSH).setText("Fallback");
                    }

                    @Override
                    public void dispose() {
                    }
                });
                // Row 1 is A, whose subject has no link.
                fixture.menu(1, 200);
                assertEquals(1, asked.size());
                // The location the fallback receives has x 200, the point the menu was opened at.
                assertEquals(200, asked.getFirst().x);

                // on the URL the link's own menu opens instead
                int x;
                GC gc = new GC(fixture.control());
                try {
                    // Subject start, plus "See ", plus half the URL's width, measured with the
                    // GC's own font.
                    x = fixture.panel.getRepositoryContext().getSubjectX(0, 0) + gc.textExtent("See ").x + gc.textExtent("https://example.org/x").x / 2;
                } finally {
                    gc.dispose();
                }
                fixture.menu(0, x);
                // The fallback was not asked again.
                assertEquals(1, asked.size());
            }
        }

        @Test
        void theCommitsSetForSelectionAreSelectedWhenTheNextGraphIsShown() throws Exception {
            Path work = GitFixture.init(temp, "select");
            GitFixture.commit(work, "A", "a.txt", "a");
            GitFixture.commit(work, "B", "b.txt", "b");
            GitFixture.commit(work, "C", "c.txt", "c");

            try (Fixture fixture = new Fixture(work)) {
                assertTrue(fixture.panel.getSelectedItems().isEmpty());
                // The key is applied by the next graph shown, which refresh delivers.
                fixture.panel.selectRefs(Set.of(fixture.row(1).getCommitKey()));
                fixture.refresh();
                assertEquals(List.of(fixture.row(1)), fixture.panel.getSelectedItems());
                // only once: a later graph keeps what the user selected
                fixture.panel.selectItem(fixture.row(2));
                fixture.refresh();
                // The second refresh keeps the row the user selected, not the earlier request.
                assertEquals(List.of(fixture.row(2)), fixture.panel.getSelectedItems());
            }
        }

        @Test
        void movingTheMouseOverARowTellsTheHoverListenersOnceForEachRow() throws Exception {
            Path work = GitFixture.init(temp, "hover");
            GitFixture.commit(work, "A", "a.txt", "a");
            GitFixture.commit(work, "B", "b.txt", "b");

            try (Fixture fixture = new Fixture(work)) {
                List<RowInfo> hovered = new ArrayList<>();
                fixture.panel.getViewModel().addHoverListener(info -> hovered.add(info));
                fixture.mouse(SWT.MouseMove, 1, 200);
                fixture.mouse(SWT.MouseMove, 1, 210);
                // The move to 210 stays in row 1 and adds nothing; the move to row 0 and the exit
                // each add one info.
                fixture.mouse(SWT.MouseMove, 0, 200);
                fixture.mouse(SWT.MouseExit, 0, 200);
                assertEquals(3, hovered.size(), "the move within row 1 tells nothing new");
                assertEquals(fixture.row(1), hovered.get(0).getContext());
                assertEquals(fixture.row(0), hovered.get(1).getContext());
                // Leaving the table reports null.
                assertNull(hovered.get(2));
            }
        }
    }

    /** A shell with a LogPanel showing the repository's graph as the model's refresh loads it. */
    private final class Fixture implements AutoCloseable {
        final Shell shell = new Shell(display);
        final ColorLookup lookup = new ColorLookup(display);
        final GraphRefColors refColors = new GraphRefColors(lookup);
        final DateFormatter dates = VerboseDateFormat.create(new DateFormatConfig(DateFormat.getDateInstance(DateFormat.MEDIUM),
                                                                                  DateFormat.getTimeInstance(DateFormat.SHORT), true));
        final List<CommitId> revealed = new ArrayList<>();
        /**
         * The error reporter is tied to this shell and passed to selectRef.
         */
        final ErrorReporter reporter = Cleanup.getShellTrackers().create(shell);
        final LogPanel panel;
        RepoModel model;
        GraphLayout2 graph;

        Fixture(Path work) throws Exception {
            shell.setLayout(new FillLayout());
            shell.setSize(900, 400);
            // Supplies only the date formatter; the config is null.
            DateFormatProvider formats = new DateFormatProvider() {
                public DateFormatConfig getContext() {
                    return null;
                }

                public DateFormatter getDateFormatter() {
                    return dates;
                }
            };
            // Every log gets a CommitColorProvider over the fixture's shared ref colours and
            // lookup.
            StyleFactory style = (log, columns) -> new CommitColorProvider(log, refColors, lookup);
            // Each repository gets its own config file under temp, named after the work directory,
            // so tests do not share stored settings.
            panel = new LogPanel(false, formats, new ViewSettings(Cleanup.getTheme()), refColors, style, new ConfigStore(temp.resolve("config-" + work.getFileName())),
                                 (owner, listener) -> {
                                 }, LayoutStrategy.DEFAULT, LogPanel.aheadBehindProp, false, false, revealed::add, null, null);
            // The control is created in the shell before its handle is set up.
            panel.initControl(shell);
            panel.initHandle();
            model = RepoModel.create(work, RefreshTarget.of(0));
            // The model is rebuilt with repository paths found from the work directory, keeping
            // its scope.
            model = RepoModel.withRepoPaths(model, new RepoPaths(ConversationRef.rootFor(work, FileSystemAccess.create(null, null), OpenMode2.DEFAULT).getPath()),
                                            model.getScope());
            // The shell is open before the first graph is shown.
            shell.open();
            refresh();
        }

        /** Loads the graph again as the model's refresh does, and shows it. */
        void refresh() throws Exception {
            // The refresh runs on a new thread, and get() blocks until it ends, rethrowing any
            // failure it had. Its callback replaces the model, so the graph is read only after
            // get().
            FutureTask<Void> load = new FutureTask<>(() -> {
                new RefreshContext(new NodeCacheRegistry(), WorkflowManager.DEFAULT, 0).refresh(model, RepoModel.defaultConfig, RefreshTarget.of(1), false,
                                                                                             List.of(), CancelToken.NONE, (loaded, finished) -> model = loaded);
                return null;
            });
            new Thread(load).start();
            load.get();
            graph = model.getGraph();
            // The head is updated before the snapshot; the colours are prepared from the same
            // graph.
            panel.updateHead(graph);
            panel.updateSnapshot(graph, false, false, panel.prepareColors(graph), null);
            // Pumps the event loop so the table paints the new rows before the tests read them.
            flush();
        }

        Table control() {
            return (Table) panel.getControl();
        }

        CommitEntry row(int index) {
            // Tests treat this index as the same as the table item's index.
            return graph.getSortedNodes().get(index);
        }

        List<String> subjects() {
            List<String> texts = new ArrayList<>();
            for (int i = 0; i < control().getItemCount(); i++) {
                texts.add(control().getItem(i).getText(0));
            }
            return texts;
        }

        void doubleClick(int row, int x) {
            // Sends the double-click event alone, without a preceding down and up.
            mouse(SWT.MouseDoubleClick, row, x);
        }

        void menu(int row, int x) {
            Rectangle bounds = control().getItem(row).getBounds(0);
            Event event = new Event();
            // MenuDetect takes display coordinates, so the point at the row's vertical middle is
            // converted; doit is set so the menu may open.
            Point point = control().toDisplay(x, bounds.y + bounds.height / 2);
            event.x = point.x;
            event.y = point.y;
            event.doit = true;
            control().notifyListeners(SWT.MenuDetect, event);
            flush();
        }

        void click(int row, int x) {
            // A press followed by a release at the same point.
            mouse(SWT.MouseDown, row, x);
            mouse(SWT.MouseUp, row, x);
        }

        void mouse(int type, int row, int x) {
            Rectangle bounds = control().getItem(row).getBounds(0);
            Event event = new Event();
            // Moves and exits carry no button; every other event is sent as button 1.
            event.button = type == SWT.MouseMove || type == SWT.MouseExit ? 0 : 1;
            event.x = x;
            // x is taken as given in control coordinates; y is the middle of the row's column-0
            // bounds.
            event.y = bounds.y + bounds.height / 2;
            control().notifyListeners(type, event);
        }

        void flush() {
            // Keeps dispatching events for 300 ms, sleeping 10 ms between batches, so delayed
            // paints and updates can run; an interrupt is re-flagged and the loop goes on.
            long end = System.currentTimeMillis() + 300;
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

        @Override
        public void close() {
            // Disposes the shell with the panel in it; the shared display stays for the next test.
            shell.dispose();
        }
    }
}
