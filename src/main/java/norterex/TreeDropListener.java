/*
 * Forwards the graph table's drop events to a TreeDropTarget, and refuses drops once the
 * repository context is disposed.
 */
package norterex;

import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;

/** Passes the drag-over and drop events of the graph table's drop target to its TreeDropTarget. */
final class TreeDropListener extends DropTargetAdapter {
    private final TreeDropTarget target;
    private final RepositoryContext tree;

    TreeDropListener(TreeDropTarget target, RepositoryContext tree) {
        this.target = target;
        this.tree = tree;
    }

    @Override
    public void dragEnter(DropTargetEvent event) {
        // Entering gets the same handling as moving, so drop feedback is shown from the first
        // event.
        target.onDragOver(event);
    }

    @Override
    public void dragOver(DropTargetEvent event) {
        target.onDragOver(event);
    }

    @Override
    public void dropAccept(DropTargetEvent event) {
        // Setting DROP_NONE in dropAccept cancels the drop in SWT, so onDrop is not called for a
        // disposed context.
        if (tree.isDisposed()) {
            event.detail = DND.DROP_NONE;
        }
    }

    @Override
    public void drop(DropTargetEvent event) {
        target.onDrop(event);
    }
}
