package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Remembers what a click into the graph hit besides the row: the branch label or the workflow scope under the mouse.
 * A key press moves the selection by rows, so it forgets both.
 */
final class CommitSelectionListener implements Listener {
    @NotNull private final Context graph;
    @Nullable BranchSnapshot branch;
    @Nullable WorkflowScope scope;

    CommitSelectionListener(@NotNull Context graph) {
        this.graph = graph;
    }

    @Override
    public void handleEvent(Event event) {
        branch = null;
        scope = null;
        if (event.type != SWT.MouseDown) {
            return;
        }

        final GraphHit hit = graph.getGraphComponent().getHit(event.x, event.y);
        if (hit.row instanceof CommitEntry entry) {
            final Point point = new Point(event.x, event.y);
            branch = graph.findBranchSnapshot(point, entry);
            scope = graph.findCommitAt(point, entry);
        }
    }
}
