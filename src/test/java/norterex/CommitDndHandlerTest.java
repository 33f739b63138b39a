package norterex;

import static norterex.GitFixture.git;
import static norterex.LocalActionsTest.until;
import static norterex.MainMenuBuilderTest.mainShell;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A commit dragged in the main window's graph: dropped between two rows it moves there, dropped onto a row it is squashed into it;
 * a branch dragged from the branch pane onto the current branch's row, or onto the current branch in the pane, is merged into it.
 */
class CommitDndHandlerTest {
    @TempDir
    Path temp;

    private Display display;

    @AfterEach
    void stopUi() {
        MainMenuBuilderTest.stopMainWindow(display);
    }

    @Test
    void droppedCommitMovesBetweenRowsAndIsSquashedOntoARow() throws Exception {
        final Path repo = LocalActionsTest.repository(temp);
        GitFixture.commit(repo, "second", "b.txt", "bee\n");
        GitFixture.commit(repo, "third", "c.txt", "sea\n");
        display = MainMenuBuilderTest.startMainWindow(temp, repo);
        // "third" into the gap above "first": second, third, first
        drag(subjects("third", "second", "first"), "third", 2, false);
        until(display, () -> git(repo, "log", "--format=%s").equals("second\nthird\nfirst"));
        // "second" onto "third": squashed into it
        drag(subjects("second", "third", "first"), "second", 1, true);
        // (the rebase passes through "third", "first" before it squashes: wait for its end)
        until(display, () -> git(repo, "log", "--format=%s").equals("third\nfirst") && !Files.exists(repo.resolve(".git/rebase-merge")));
        // the squashed commit holds both commits' files
        assertEquals("b.txt\nc.txt", git(repo, "diff-tree", "--no-commit-id", "--name-only", "-r", "HEAD"));
    }

    @Test
    void aBranchDroppedFromTheBranchPaneOntoTheCurrentBranchsRowIsMergedIntoIt() throws Exception {
        final Path repo = LocalActionsTest.repository(temp);
        git(repo, "checkout", "-q", "-b", "topic");
        GitFixture.commit(repo, "second", "b.txt", "bee\n");
        git(repo, "checkout", "-q", "main");
        display = MainMenuBuilderTest.startMainWindow(temp, repo);
        final Table graph = subjects("second", "first");
        final Table[] branches = new Table[1];
        final Point start = new Point(0, 0);
        // the branch pane's row of topic, once the pane has laid it out
        until(display, () -> {
            branches[0] = LocalActionsTest.find(mainShell(display), Table.class, "refs/heads/topic");
            LocalActionsTest.select(branches[0], "refs/heads/topic");
            final Rectangle from = branches[0].getItem(branches[0].getSelectionIndex()).getBounds();
            start.x = from.x + 4;
            start.y = from.y + from.height / 2;
            return branches[0].getItem(start) != null;
        });
        dnd(branches[0].getData(DND.DRAG_SOURCE_KEY), DND.DragStart, start);
        // onto main's row "first": asked, then merged
        drop(graph, graph.getClientArea().width - 4, 1, true);
        dnd(branches[0].getData(DND.DRAG_SOURCE_KEY), DND.DragEnd, start);
        LocalActionsTest.answer(display, "sgBranchesDropMerge", null, "Merge");
        until(display, () -> git(repo, "rev-parse", "main").equals(git(repo, "rev-parse", "topic")));
    }

    @Test
    void aBranchDroppedOntoTheCurrentBranchInTheBranchPaneIsMergedIntoIt() throws Exception {
        final Path repo = LocalActionsTest.repository(temp);
        git(repo, "checkout", "-q", "-b", "topic");
        GitFixture.commit(repo, "second", "b.txt", "bee\n");
        git(repo, "checkout", "-q", "main");
        GitFixture.commit(repo, "third", "c.txt", "sea\n");
        display = MainMenuBuilderTest.startMainWindow(temp, repo);
        final Table[] branches = new Table[1];
        final int[] main = new int[1];
        final Point start = new Point(0, 0);
        // the branch pane's rows of main and topic, once the pane has laid them out
        until(display, () -> {
            branches[0] = LocalActionsTest.find(mainShell(display), Table.class, "refs/heads/topic");
            LocalActionsTest.select(branches[0], "refs/heads/main");
            main[0] = branches[0].getSelectionIndex();
            LocalActionsTest.select(branches[0], "refs/heads/topic");
            final Rectangle from = branches[0].getItem(branches[0].getSelectionIndex()).getBounds();
            start.x = from.x + 4;
            start.y = from.y + from.height / 2;
            return branches[0].getItem(start) != null;
        });
        dnd(branches[0].getData(DND.DRAG_SOURCE_KEY), DND.DragStart, start);
        // onto main's row in the same pane: asked, then merged
        drop(branches[0], start.x, main[0], true);
        dnd(branches[0].getData(DND.DRAG_SOURCE_KEY), DND.DragEnd, start);
        LocalActionsTest.answer(display, "sgBranchesDropMerge", null, "Merge");
        // titled with the branch's short name, as Branch > Merge... titles it
        until(display, () -> git(repo, "rev-parse", "main^2").equals(git(repo, "rev-parse", "topic")));
        assertEquals("Merge branch 'topic'", git(repo, "log", "-1", "--format=%s"));
    }

    // the graph once it shows the subjects from the top
    private Table subjects(String... subjects) {
        final Table[] graph = new Table[1];
        until(display, () -> {
            graph[0] = BranchActionsTest.graph(mainShell(display));
            for (int row = 0; row < subjects.length; row++) {
                graph[0].getItem(row).getText();
                if (!(graph[0].getItem(row).getData() instanceof CommitEntry commit) || !subjects[row].equals(commit.getTitle())) {
                    return false;
                }
            }
            return true;
        });
        return graph[0];
    }

    // selects the top row's commit, drags it (right of its labels) and drops it onto the target row's middle or into the gap above it
    private void drag(Table graph, String subject, int target, boolean onto) throws Exception {
        BranchActionsTest.selectCommits(display, subject);
        final Rectangle from = graph.getItem(0).getBounds();
        final int x = graph.getClientArea().width - 4;
        dnd(graph.getData(DND.DRAG_SOURCE_KEY), DND.DragStart, new Point(x, from.y + from.height / 2));
        drop(graph, x, target, onto);
        dnd(graph.getData(DND.DRAG_SOURCE_KEY), DND.DragEnd, new Point(x, from.y));
    }

    // drops the dragged items onto the target row's middle or into the gap above it
    private static void drop(Table graph, int x, int target, boolean onto) throws Exception {
        final Rectangle to = graph.getItem(target).getBounds();
        final Point drop = graph.toDisplay(x, onto ? to.y + to.height / 2 : to.y + 1);
        final DropTarget dropTarget = (DropTarget) graph.getData(DND.DROP_TARGET_KEY);
        dnd(dropTarget, DND.DragEnter, drop);
        dnd(dropTarget, DND.DragOver, drop);
        dnd(dropTarget, DND.Drop, drop);
    }

    // SWT's drag and drop event (its class is SWT's own) sent to the program's drag source or drop target
    private static void dnd(Object widget, int type, Point point) throws Exception {
        final Constructor<?> make = Class.forName("org.eclipse.swt.dnd.DNDEvent").getDeclaredConstructor();
        make.setAccessible(true);
        final Event event = (Event) make.newInstance();
        event.x = point.x;
        event.y = point.y;
        event.detail = DND.DROP_MOVE;
        event.doit = true;
        if (widget instanceof DragSource source) {
            source.notifyListeners(type, event);
        } else {
            ((DropTarget) widget).notifyListeners(type, event);
        }
    }
}
