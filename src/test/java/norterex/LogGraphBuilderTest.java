/*
 * Checks the commit graph that LogGraphBuilder lays out from real repositories, which the tests
 * create with the git command line in a temporary directory. Commits go through commit and dated.
 * These share a one-element time array and advance it by sixty seconds per call, so newer commits
 * have strictly later dates. The build overloads load the refs, split the shown ones into branch
 * and tag commits, build the graph on the calling thread and lay it out. describe, render and
 * paintEdge then turn the result into strings or numbers that the assertions compare. The
 * colouring tests also need an SWT display with the program's theme.
 */
package norterex;

import static norterex.GitFixture.git;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import com.miratra.norterex.ThemeKeys;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogGraphBuilderTest {
    /**
     * A fresh directory for each test; it holds the repositories and is the root handed to
     * FileSystemAccess.create.
     */
    @TempDir
    Path temp;

    @Test
    void buildsGraphOfBranchesMergeAndTag() throws Exception {
        Path work = GitFixture.init(temp, "work");
        // Held in an array so commit and dated can advance it in place: the first dated call makes
        // A's date 1_700_000_060, B's 1_700_000_120, and so on.
        int[] time = {1_700_000_000};
        commit(work, time, "A");
        commit(work, time, "B");
        git(work, "checkout", "-q", "-b", "feature");
        commit(work, time, "F1");
        commit(work, time, "F2");
        git(work, "checkout", "-q", "main");
        commit(work, time, "C");
        git(work, "tag", "v1");
        // dated rather than git, so the merge commit also gets the next minute and is the newest
        // commit.
        dated(work, time, "merge", "-q", "--no-ff", "-m", "Merge feature", "feature");

        try (Repository6 repo = open(work)) {
            GraphLayout2 graph = build(repo, null, CommitSetFactory.DEFAULT);
            // Each row is "subject lane [parent lane, ...] labels": the merge keeps main in lane 0
            // and reaches its second parent F2 in lane 1, which the feature commits keep until
            // they join B in lane 0.
            assertEquals(List.of("Merge feature 0 [C 0, F2 1] HEAD main", "C 0 [B 0] v1", "F2 1 [F1 1] feature", "F1 1 [B 0]", "B 0 [A 0]", "A 0 []"),
                         describe(graph));
            // render strips trailing spaces from every line, so the text block holds none.
            assertEquals("""
                             === graph ===

                             0 : Mer    # HEAD main
                                  |\\
                                  | \\
                             1 : C   |  # v1
                                  |  |
                                  |  |
                             2 :  | F2  # feature
                                  |  |
                                  |  |
                             3 :  | F1  #
                                  | /
                                  |/
                             4 : B   #
                                  |
                                  |
                             5 : A   #

                             """, render(graph));

            // With feature hidden by the predicate and an empty commit set as ancestors, only
            // main's first-parent line is left, and the merge row lists C as its only parent.
            assertEquals(List.of("Merge feature 0 [C 0] HEAD main", "C 0 [B 0] v1", "B 0 [A 0]", "A 0 []"),
                         describe(build(repo, null, CommitSetFactory.of(Set.of()), ref -> !ref.getShortName().equals("feature"))));

            GraphLogFilter logFilter = new GraphLogFilter(new FilterConfig(null), true);
            logFilter.setFilter("F", false, false);
            // Only F1 and F2 match "F". F1 lists no parent because B is filtered out, and both
            // rows move to lane 0 since no other line remains.
            assertEquals(List.of("F2 0 [F1 0] feature", "F1 0 []"), describe(build(repo, logFilter.getFilter(), CommitSetFactory.DEFAULT)));
        }
    }

    @Nested
    class Rules {
        @Test
        void reusesTheLaneOfAnEndedBranch() throws Exception {
            Path work = GitFixture.init(temp, "lanes");
            int[] time = {1_700_000_000};
            commit(work, time, "A");
            git(work, "checkout", "-q", "-b", "x");
            commit(work, time, "X");
            git(work, "checkout", "-q", "main");
            commit(work, time, "B");
            dated(work, time, "merge", "-q", "--no-ff", "-m", "M1", "x");
            git(work, "checkout", "-q", "-b", "y");
            commit(work, time, "Y");
            git(work, "checkout", "-q", "main");
            commit(work, time, "C");
            dated(work, time, "merge", "-q", "--no-ff", "-m", "M2", "y");
            // With x and y deleted only main carries a label, so the X and Y rows have none.
            git(work, "branch", "-q", "-D", "x", "y");

            try (Repository6 repo = open(work)) {
                assertEquals(List.of("M2 0 [C 0, Y 1] HEAD main", "C 0 [M1 0]", "Y 1 [M1 0]", "M1 0 [B 0, X 1]", "B 0 [A 0]", "X 1 [A 0]", "A 0 []"),
                             describe(build(repo, null, CommitSetFactory.DEFAULT)));
            }
        }

        @Test
        void keepsABranchColorAlongItsFirstParentChainAndWhenOtherBranchesAppear() throws Exception {
            Path work = GitFixture.init(temp, "colors");
            int[] time = {1_700_000_000};
            commit(work, time, "A");
            git(work, "checkout", "-q", "-b", "feature");
            commit(work, time, "F1");
            commit(work, time, "F2");
            git(work, "checkout", "-q", "main");
            commit(work, time, "B");
            commit(work, time, "C");
            dated(work, time, "merge", "-q", "--no-ff", "-m", "M", "feature");

            // The theme is bound to the display before the colour lookup and assigner are created
            // from it, and the display is disposed in the finally block.
            Display display = Display.getDefault();
            try (Repository6 repo = open(work)) {
                new ThemeBinder(display).setTheme(new ThemeManager(ThemeKeys.buildTheme(display)));
                BranchColorAssigner colors = new BranchColorAssigner(new ColorLookup(display), BranchColorAssigner::resolveColor, false);
                GraphLayout2 graph = build(repo, null, CommitSetFactory.DEFAULT);
                colors.update(graph);
                // Keyed by the row's subject followed by the edge's value, so the merge's two
                // edges are "M0" and "M1" and each first edge is "<subject>0".
                Map<String, LaneStyle> lanes = new HashMap<>();
                for (CommitEntry row : graph.getSortedNodes()) {
                    for (GraphEdge edge : (Iterable<GraphEdge>) row.getNode().getOutgoing()) {
                        lanes.put(row.getCommit2().getSummary() + edge.getValue(), edge.getLaneHolder().get());
                    }
                }
                LaneStyle main = lanes.get("M0");
                LaneStyle side = lanes.get("F20");
                assertNotEquals(main, side);
                // C and B carry main's style along the first-parent chain, F1 carries feature's
                // style, and the merge's second edge gets no lane style of its own.
                assertEquals(Arrays.asList(main, main, side, null), Arrays.asList(lanes.get("C0"), lanes.get("B0"), lanes.get("F10"), lanes.get("M1")));
                BranchRef2 feature = BranchRef2.forLocalBranch("feature");
                CommitList featureColor = colors.getColor(feature);
                assertNotEquals(colors.getColor(BranchRef2.forLocalBranch("main")).getColor().getRGB(), featureColor.getColor().getRGB());

                // aaa (at C, the merge's first parent) and other (at F1) are new branches on both
                // lines; feature must keep the colour it had before they appeared.
                git(work, "branch", "-q", "aaa", "HEAD~1");
                git(work, "branch", "-q", "other", "feature~1");
                colors.update(build(repo, null, CommitSetFactory.DEFAULT));
                assertEquals(featureColor.getColor().getRGB(), colors.getColor(feature).getColor().getRGB());
            } finally {
                display.dispose();
            }
        }

        @Test
        void mergeColoringHighlightsTheCommitsTheSelectedCommitDoesNotReach() throws Exception {
            Path work = GitFixture.init(temp, "merge-coloring");
            int[] time = {1_700_000_000};
            commit(work, time, "A");
            git(work, "checkout", "-q", "-b", "feature");
            commit(work, time, "F1");
            commit(work, time, "F2");
            git(work, "checkout", "-q", "main");
            // B is made on main after the feature commits, so B does not reach F1 or F2.
            commit(work, time, "B");

            Display display = Display.getDefault();
            try (Repository6 repo = open(work)) {
                new ThemeBinder(display).setTheme(new ThemeManager(ThemeKeys.buildTheme(display)));
                ColorLookup lookup = new ColorLookup(display);
                GraphColorScheme scheme = new GraphColorScheme(lookup);
                // The RGB hash stands for a colour, so styles from different objects can be
                // compared as ints.
                int highlighted = scheme.getPrimaryStyle().getColor().getRGB().hashCode();
                int other = scheme.getSecondaryStyle().getColor().getRGB().hashCode();
                assertNotEquals(highlighted, other);

                GraphLayout2 graph = build(repo, null, CommitSetFactory.DEFAULT);
                Map<String, CommitEntry> rows = new HashMap<>();
                for (CommitEntry row : graph.getSortedNodes()) {
                    rows.put(row.getCommit2().getSummary(), row);
                }
                // B is the one selected commit.
                MergeGraphBuilder style = new MergeGraphBuilder(graph, List.of(rows.get("B").getCommitId()), new GraphRefColors(lookup), lookup, false);
                Map<String, Integer> dots = new HashMap<>();
                rows.forEach((name, row) -> dots.put(name, style.getStyle(row.getNode(), false, true).getColor().getRGB().hashCode()));
                // Expected: B and the feature commits it does not reach get the primary colour; A,
                // which B reaches, gets the secondary one.
                assertEquals(Map.of("B", highlighted, "A", other, "F2", highlighted, "F1", highlighted), dots);

                // Each pair is the recorded colour hash and lane priority. 0 means setLane was
                // called with 0 or not at all, since paintEdge starts from 0.
                assertEquals(List.of(highlighted, 0), paintEdge(style, rows.get("F2"), rows.get("F1")));
                // The edge from B to A, which B reaches, is painted in the secondary colour with
                // priority 10.
                assertEquals(List.of(other, 10), paintEdge(style, rows.get("B"), rows.get("A")));
            } finally {
                display.dispose();
            }
        }

        @Test
        void branchColoringHighlightsTheFirstParentLineOfTheSelectedCommit() throws Exception {
            Path work = GitFixture.init(temp, "branch-coloring");
            int[] time = {1_700_000_000};
            commit(work, time, "A");
            git(work, "checkout", "-q", "-b", "feature");
            commit(work, time, "F1");
            git(work, "checkout", "-q", "main");
            commit(work, time, "B");
            dated(work, time, "merge", "-q", "--no-ff", "-m", "M", "feature");

            Display display = Display.getDefault();
            try (Repository6 repo = open(work)) {
                new ThemeBinder(display).setTheme(new ThemeManager(ThemeKeys.buildTheme(display)));
                ColorLookup lookup = new ColorLookup(display);
                GraphColorScheme scheme = new GraphColorScheme(lookup);
                int highlighted = scheme.getPrimaryStyle().getColor().getRGB().hashCode();
                int other = scheme.getSecondaryStyle().getColor().getRGB().hashCode();

                GraphLayout2 graph = build(repo, null, CommitSetFactory.DEFAULT);
                Map<String, CommitEntry> rows = new HashMap<>();
                for (CommitEntry row : graph.getSortedNodes()) {
                    rows.put(row.getCommit2().getSummary(), row);
                }
                // The merge M is the selected commit; its first-parent line is M, B, A.
                SelectedBranchStyle style = new SelectedBranchStyle(graph, List.of(rows.get("M").getCommitId()), new GraphRefColors(lookup), lookup, false);
                Map<String, Integer> dots = new HashMap<>();
                rows.forEach((name, row) -> dots.put(name, style.getStyle(row.getNode(), false, true).getColor().getRGB().hashCode()));
                // F1 is only M's second parent, so it is off the first-parent line and gets the
                // secondary colour.
                assertEquals(Map.of("M", highlighted, "B", highlighted, "A", highlighted, "F1", other), dots);

                assertEquals(List.of(highlighted, 0), paintEdge(style, rows.get("M"), rows.get("B")));
                // The merge's second-parent edge is painted like the commits off the line:
                // secondary colour, priority 10.
                assertEquals(List.of(other, 10), paintEdge(style, rows.get("M"), rows.get("F1")));
            } finally {
                display.dispose();
            }
        }

        @Test
        void filtersByRegexAndKeepsTheCommitsThatDoNotMatchWhenNegated() throws Exception {
            Path work = GitFixture.init(temp, "filter");
            int[] time = {1_700_000_000};
            commit(work, time, "A");
            commit(work, time, "B1");
            commit(work, time, "B2");
            commit(work, time, "C");

            try (Repository6 repo = open(work)) {
                GraphLogFilter logFilter = new GraphLogFilter(new FilterConfig(null), true);
                // With the first flag set, "B\d" matches B1 and B2. B1 then lists no parent
                // because A is filtered out.
                logFilter.setFilter("B\\d", true, false);
                assertEquals(List.of("B2 0 [B1 0]", "B1 0 []"), describe(build(repo, logFilter.getFilter(), CommitSetFactory.DEFAULT)));
                // The leading "!" keeps what does not match B, so C's edge goes straight to A.
                logFilter.setFilter("!B", false, false);
                assertEquals(List.of("C 0 [A 0] HEAD main", "A 0 []"), describe(build(repo, logFilter.getFilter(), CommitSetFactory.DEFAULT)));
            }
        }

        @Test
        void filtersByTextOfSeveralWords() throws Exception {
            Path work = GitFixture.init(temp, "words");
            int[] time = {1_700_000_000};
            commit(work, time, "A");
            commit(work, time, "fix the bug");
            commit(work, time, "C");

            try (Repository6 repo = open(work)) {
                GraphLogFilter logFilter = new GraphLogFilter(new FilterConfig(null), true);
                // Both words occur only in the middle commit's subject, so A and C drop out and
                // the row lists no parent.
                logFilter.setFilter("the bug", false, false);
                assertEquals(List.of("fix the bug 0 []"), describe(build(repo, logFilter.getFilter(), CommitSetFactory.DEFAULT)));
            }
        }

        @Test
        void ordersCommitsOfEqualTimeTopologically() throws Exception {
            Path work = GitFixture.init(temp, "time");
            int[] time = {1_700_000_000};
            commit(work, time, "A");
            // Each reset followed by dated's +60 gives every commit the same date, 1_700_000_060,
            // so only the parent links can order them; the expected rows match the ordering the
            // timed history gets.
            time[0] = 1_700_000_000;
            commit(work, time, "B");
            git(work, "checkout", "-q", "-b", "feature");
            time[0] = 1_700_000_000;
            commit(work, time, "F1");
            time[0] = 1_700_000_000;
            commit(work, time, "F2");
            git(work, "checkout", "-q", "main");
            time[0] = 1_700_000_000;
            commit(work, time, "C");
            time[0] = 1_700_000_000;
            dated(work, time, "merge", "-q", "--no-ff", "-m", "M", "feature");

            try (Repository6 repo = open(work)) {
                assertEquals(List.of("M 0 [C 0, F2 1] HEAD main", "C 0 [B 0]", "F2 1 [F1 1] feature", "F1 1 [B 0]", "B 0 [A 0]", "A 0 []"),
                             describe(build(repo, null, CommitSetFactory.DEFAULT)));
            }
        }

        @Test
        void placesGitFlowBranchesInTheConfiguredOrder() throws Exception {
            Path work = GitFixture.init(temp, "flow");
            int[] time = {1_700_000_000};
            commit(work, time, "A");
            git(work, "checkout", "-q", "-b", "develop");
            commit(work, time, "D");
            git(work, "checkout", "-q", "main");
            commit(work, time, "M");
            // The git-flow keys are written to the repository config only after the plain graph's
            // expectations are set up; the first build ignores them.
            git(work, "config", "gitflow.branch.master", "main");
            git(work, "config", "gitflow.branch.develop", "develop");

            try (Repository6 repo = open(work)) {
                // Without an order comparator main takes lane 0 and develop lane 1.
                assertEquals(List.of("M 0 [A 0] HEAD main", "D 1 [A 0] develop", "A 0 []"), describe(build(repo, null, CommitSetFactory.DEFAULT)));
                // The settings are read back from the repository's config through a client
                // environment that uses the "git" executable.
                GitFlowSettings gitFlow = GitFlowSettings.of(new ClientEnvironmentFactory(Path.of("git"), FileSystemAccess.create(temp, null))
                                                                 .openConfig(work, OpenMode2.DEFAULT));
                // With BranchOrderComparator over those settings, develop moves to lane 0 and main
                // to lane 3.
                assertEquals(List.of("M 3 [A 0] HEAD main", "D 0 [A 0] develop", "A 0 []"),
                             describe(build(repo, null, CommitSetFactory.DEFAULT, ref -> true, new BranchOrderComparator(RowSizes.create(), gitFlow))));
            }
        }
    }

    private Repository6 open(Path work) {
        // Opens with file access rooted at the test's temp directory.
        return Repository6.open(work, null, FileSystemAccess.create(temp, null));
    }

    private static GraphLayout2 build(Repository6 repo, TreeStateProvider filter, CommitSetFactory ancestors) throws Exception {
        // The predicate accepts every ref.
        return build(repo, filter, ancestors, ref -> true);
    }

    /**
     * The log of the refs the predicate picks.
     */
    private static GraphLayout2 build(Repository6 repo, TreeStateProvider filter, CommitSetFactory ancestors, Predicate<BranchRef2> shown)
        throws Exception {
        // Default row sizes; only the git-flow test passes its own comparator through this
        // overload's RowSizes slot.
        return build(repo, filter, ancestors, shown, RowSizes.create());
    }

    private static GraphLayout2 build(Repository6 repo, TreeStateProvider filter, CommitSetFactory ancestors, Predicate<BranchRef2> shown,
                                      RowSizes rowSizes) throws Exception {
        // Reads every ref with its id; ShownRefs gets the shown commits split into branches and
        // tags, plus all ref names.
        GraphData data = GraphData.load(repo);
        Set<CommitId> branches = new HashSet<>();
        Set<CommitId> tags = new HashSet<>();
        data.getMap().forEach((ref, id) -> {
            if (shown.test(ref)) {
                (ref.isTag() ? tags : branches).add(repo.peelToCommit(id));
            }
        });
        CommitNetLoader net = new CommitNetLoader();
        // ThreadExecutor.DIRECT and CancelToken.NONE keep the build on this thread and
        // uncancelled; the empty lambdas discard progress and status text.
        LogGraphBuilder builder = LogGraphBuilder.create(new ShownRefs(branches, tags, data.getMap().keySet()), data, filter, null, repo.getRefStore(),
                                                         NotesConfig.EMPTY, TopoCommitCache.create(), repo, false, ThreadExecutor.DIRECT,
                                                         new LoadOptions(0), net, ancestors, null, GraphSortOrder.DEFAULT, null, text -> {
                                                         }, null);
        GraphLayout2 graph = builder.build(() -> repo.getWorkTree(), RelativePath.ROOT, null, null, null, net, null, CommitFilter.NONE, LogUpdater.NONE,
                                           rowSizes, (count, executor, factory) -> {
                                           }, text -> {
                                           }, CancelToken.NONE);
        // Layout runs before the graph is returned, as every caller reads the rows and lanes that
        // describe and render print.
        graph.layout(new LayoutSpec(false), false, message -> {
        });
        return graph;
    }

    /**
     * One line a row: subject, lane, [parent subject and lane of the edge to it], ref labels.
     */
    private static List<String> describe(GraphLayout2 graph) {
        List<String> rows = new ArrayList<>();
        for (CommitEntry row : graph.getSortedNodes()) {
            List<String> edges = new ArrayList<>();
            // The outgoing edges are given as a raw Iterable, hence the cast.
            for (GraphEdge edge : (Iterable<GraphEdge>) row.getNode().getOutgoing()) {
                CommitEntry parent = (CommitEntry) edge.getTo().getCommit();
                edges.add(parent.getCommit2().getSummary() + " " + edge.getTo().getRow());
            }
            String labels = labels(row);
            // A row without refs ends after its edge list, with no trailing space.
            rows.add(row.getCommit2().getSummary() + " " + row.getNode().getRow() + " " + edges + (labels.isEmpty() ? "" : " " + labels));
        }
        return rows;
    }

    /** The colour and depth a style gives the edge from a row to its parent's row. */
    private static List<Integer> paintEdge(GraphColors style, CommitEntry row, CommitEntry parent) {
        // Finds the edge whose target is the parent's node, compared by identity; if there are
        // several, the last one wins.
        GraphEdge edge = null;
        for (GraphEdge outgoing : (Iterable<GraphEdge>) row.getNode().getOutgoing()) {
            if (outgoing.getTo() == parent.getNode()) {
                edge = outgoing;
            }
        }
        // Slot 0 records setStyle's colour hash and slot 1 setLane's priority; both stay 0 if the
        // style never calls them.
        List<Integer> painted = new ArrayList<>(List.of(0, 0));
        // Every other EdgeStyle call is ignored, and getDepth always answers 0.
        style.paintRows(edge, List.of(row.getNode()), false, true, new EdgeStyle() {
            public void setColor(org.eclipse.swt.graphics.Color color) {
            }

            public void setStyle(CommitList line) {
                painted.set(0, line.getColor().getRGB().hashCode());
            }

            public void setHighlighted(boolean highlighted) {
            }

            public void setDimmed(boolean dimmed) {
            }

            public int getDepth() {
                return 0;
            }

            public void setLane(int priority) {
                painted.set(1, priority);
            }

            public void setOverlay(GraphOverlay overlay) {
            }
        });
        return painted;
    }

    private static String render(GraphLayout2 graph) {
        List<CommitEntry> rows = graph.getSortedNodes();
        StringWriter out = new StringWriter();
        // Commits are labelled by subject and by their ref names; the three false flags are passed
        // as given.
        GraphRenderer.printGraph(GraphRenderer.renderGraph(rows, BranchIndex.of(rows), key -> ((CommitEntry) key).getCommit2().getSummary(),
                                                           key -> labels((CommitEntry) key), false, false, false),
                                 new PrintWriter(out), false);
        // Drops spaces before each line break, so the expected text needs no padding.
        return out.toString().replaceAll(" +\n", "\n");
    }

    private static String labels(CommitEntry entry) {
        List<String> names = new ArrayList<>();
        for (Object ref : entry.getItems()) {
            // Every item of a row is read as a BranchRef2; a row without items gives an empty
            // string.
            names.add(((BranchRef2) ref).getShortName());
        }
        return String.join(" ", names);
    }

    private static void commit(Path work, int[] time, String message) throws Exception {
        // The file is named after the message, so each commit adds a new file and is never empty.
        GitFixture.write(work.resolve(message + ".txt"), message);
        git(work, "add", "-A");
        dated(work, time, "commit", "-q", "-m", message);
    }

    /** Runs git with author and committer dates one minute after the previous ones. */
    private static void dated(Path work, int[] time, String... args) throws Exception {
        // Advanced before use, so each run gets a date one minute after the last one.
        time[0] += 60;
        // The identity is set with -c, so commits need no user configuration.
        List<String> command = new ArrayList<>(List.of("git", "-c", "user.name=Tester", "-c", "user.email=tester@example.com"));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(work.toFile()).redirectErrorStream(true);
        // HOME points at the temp directory and system config is turned off, so no global or
        // system git settings reach the test repository.
        builder.environment().put("HOME", work.getParent().toString());
        builder.environment().put("GIT_CONFIG_NOSYSTEM", "1");
        builder.environment().put("GIT_AUTHOR_DATE", time[0] + " +0000");
        builder.environment().put("GIT_COMMITTER_DATE", time[0] + " +0000");
        Process process = builder.start();
        // The merged output is read to its end before waiting, so the child cannot block on a full
        // pipe; a non-zero exit fails with that output as the message.
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
    }
}
