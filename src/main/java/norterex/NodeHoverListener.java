package norterex;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Follows the mouse over a graph table (NodeEventFilter's listener): tells the handler the row part under it (a
 * RowInfo: the row and the hit label, if any) whenever that changes, and null when the mouse leaves the rows.
 */
final class NodeHoverListener implements Listener {
    @NotNull
    private final NodeEventFilter filter;
    @NotNull
    private final Consumer handler;
    @Nullable
    private RowInfo current;

    NodeHoverListener(@NotNull NodeEventFilter filter, @NotNull Consumer handler) {
        this.filter = filter;
        this.handler = handler;
    }

    @Override
    public void handleEvent(Event event) {
        if (event.type == SWT.MouseExit) {
            update(null);
        } else {
            update(hitAt(event));
        }
    }

    /** Looks again at what is under the mouse: the rows may have changed, scrolled or been selected beneath it. */
    void refreshHover() {
        final Control control = filter.tree.getControl();
        if (control.isDisposed()) {
            return;
        }
        final Point location = control.toControl(control.getDisplay().getCursorLocation());
        if (!control.isVisible() || location.x < 0 || location.y < 0 || location.x >= control.getSize().x || location.y >= control.getSize().y) {
            update(null);
            return;
        }
        final Event event = new Event();
        event.x = location.x;
        event.y = location.y;
        update(hitAt(event));
    }

    @Nullable
    private RowInfo hitAt(@NotNull Event event) {
        if (!(filter.getNodeAt(event) instanceof CommitEntry entry)) {
            return null;
        }
        final CommitLabelPainter node = entry.getNode();
        final RowInfo hit = node != null ? node.hitTest(event.x) : null;
        // on a ref label the target carries the label's ref (NodeEventFilter.isSameKind compares it)
        if (hit != null && hit.getDrawer() != null && hit.getDrawer().getOwner() instanceof BranchChangeInfo label) {
            return new RefRowInfo(hit, label.getRef());
        }
        return hit;
    }

    private void update(@Nullable RowInfo target) {
        if (NodeEventFilter.isSameEntry(current, target)) {
            return;
        }
        current = target;
        handler.accept(target);
    }
}
