package norterex;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Remembers what a click into the graph hit besides the row: the branch or tag label or the workflow scope under the mouse.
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
            // a tag label stands for its tag (findBranchSnapshot, as the double click reads it, takes branches only)
            for (Object provider : branch == null ? entry.getNode().itemsAt(event.x) : List.of()) {
                if (((AbstractImageProvider) provider).getOwner() instanceof BranchChangeInfo label && label.getRef().isTag()) {
                    branch = BranchSnapshot.create(label.getRef(), null, false, null, null);
                }
            }
            scope = graph.findCommitAt(point, entry);
        }
    }
}
