/*
 * Maps SWT drag events onto the table's drag lifecycle: dragStart gets items from the
 * TableDragSource and marks the drag active, dragSetData answers per transfer type from
 * DragSelection, and dragFinished clears that selection, disposes the kept image and reports
 * completion.
 */
package norterex;

import java.util.List;

import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Image;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Drives a drag from a TableView's table for its TableDragSource. */
final class DragSourceListener extends DragSourceAdapter {
    private final TableDragSource source;
    @Nullable private final DragListener listener;
    private final List transfers;
    @Nullable private final DragTransferHandler transferHandler;
    @Nullable private Image image;

    DragSourceListener(@NotNull TableDragSource source, @Nullable DragListener listener, @NotNull List transfers,
                       @Nullable DragTransferHandler transferHandler) {
        this.source = source;
        this.listener = listener;
        this.transfers = transfers;
        this.transferHandler = transferHandler;
    }

    @Override
    public void dragStart(DragSourceEvent event) {
        // Null means nothing may be dragged: only the listener is told, and no image or active
        // flag is recorded.
        final List items = source.prepareDrag(event);
        if (items == null) {
            if (listener != null) {
                listener.onDragRejected();
            }
            return;
        }
        TableDragSource.LOG.debug("drag start");
        // An image left from an earlier drag is disposed before the new one is kept.
        disposeImage();
        image = event.image;
        source.dragActive = true;
        if (listener != null) {
            listener.onDragStarted(items);
        }
    }

    @Override
    public void dragSetData(DragSourceEvent event) {
        // The data comes from the static DragSelection, not dragStart's list, and is null once
        // dragFinished has cleared it.
        final List items = DragSelection.get();
        for (int i = 0; i < transfers.size(); i++) {
            if (((Transfer)transfers.get(i)).isSupportedType(event.dataType)) {
                // The first transfer is the program's own; a second one is the handler's.
                event.data = i == 0 || transferHandler == null ? items : transferHandler.createDragData(items);
                return;
            }
        }
        // No transfer matched the requested type, so the drop gets no data.
        event.doit = false;
        TableDragSource.LOG.debug("drag set data - unsupported type");
    }

    @Override
    public void dragFinished(DragSourceEvent event) {
        TableDragSource.LOG.debug("drag finished");
        DragSelection.clear();
        disposeImage();
        // Resetting the flag before reporting means a second finish event reports nothing.
        if (source.dragActive) {
            source.dragActive = false;
            source.onDragFinished(event.data, event.doit);
        }
    }

    private void disposeImage() {
        if (image != null) {
            image.dispose();
            image = null;
        }
    }
}
