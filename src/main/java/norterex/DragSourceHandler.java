/*
 * SWT drag listener that takes a TreeDragSource through one drag. dragStart asks the source to
 * begin and keeps the drag image. dragSetData checks the requested data type against the given
 * transfers. dragFinished clears the shared DragSelection, disposes the image and notifies the
 * listener. The source's dragInProgress flag links start and finish, so onDragFinished fires only
 * for drags whose start succeeded.
 */
package norterex;

import java.util.List;

import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Image;

class DragSourceHandler
extends DragSourceAdapter {
    private Image image;
    final DragListener listener;
    final List transfers;
    final TreeDragSource dragSource;

    DragSourceHandler(TreeDragSource dragSource, DragListener dragListener, List list) {
        this.dragSource = dragSource;
        this.listener = dragListener;
        this.transfers = list;
    }

    @Override
    public void dragStart(DragSourceEvent e) {
        // A null result means beginDrag vetoed the drag (it leaves e.doit false), so only the
        // rejection callback runs.
        List items = this.dragSource.beginDrag(e);
        if (items == null) {
            if (this.listener != null) {
                this.listener.onDragRejected();
            }
            return;
        }
        TreeDragSource.log.debug("drag start");
        // Disposes any image kept from an earlier drag before taking the new one, which beginDrag
        // may have put on the event.
        if (this.image != null) {
            this.image.dispose();
        }
        this.image = e.image;
        if (this.listener != null) {
            this.listener.onDragStarted(items);
        }
        this.dragSource.dragInProgress = true;
    }

    @Override
    public void dragSetData(DragSourceEvent event) {
        boolean transferOk = false;

        // One supported transfer is enough; the loop does not stop early.
        for (Transfer transfer : (List<Transfer>) this.transfers) {
            if (transfer.isSupportedType(event.dataType)) {
                transferOk = true;
            }
        }

        if (!transferOk) {
            event.doit = false;
            if (this.image != null) {
                this.image.dispose();
                this.image = null;
            }

            TreeDragSource.log.debug("drag set data - error");
            return;
        }

        event.data = new String[]{""};
        TreeDragSource.log.debug("drag set data");
    }

    @Override
    public void dragFinished(DragSourceEvent event) {
        TreeDragSource.log.debug("drag finished");
        DragSelection.clear();
        if (this.image != null) {
            this.image.dispose();
            this.image = null;
        }

        if (this.dragSource.dragInProgress && this.listener != null) {
            this.dragSource.dragInProgress = false;
            this.listener.onDragFinished();
        }

    }
}
