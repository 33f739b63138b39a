/*
 * Makes a tree control a drag source for its rows. install registers an SWT DragSource with one
 * transfer type and a DragSourceHandler, which calls beginDrag when a drag starts. beginDrag works
 * out the dragged items and an optional preview image, puts the items in DragSelection, and only
 * then lets the drag proceed. Several selected rows become image providers with no image. A single
 * row becomes draggable objects plus an image from the first one's provider.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TreeDragSource {
    static final Logger log = LoggerFactory.getLogger("base.table.dnd");
    private final RepositoryContext tree;
    private final DraggableFactory draggableFactory;
    private final Supplier<? extends GraphColors> colorSource;
    /**
     * Set by the handler when a drag truly starts and cleared on finish, so only started drags
     * report onDragFinished.
     */
    boolean dragInProgress;

    public static void install(@NotNull RepositoryContext tree, int ops, @NotNull DraggableFactory draggableFactory, @Nullable DragListener dragListener, @NotNull Supplier<? extends GraphColors> colorSource) {
        new TreeDragSource(tree, draggableFactory, ops, dragListener, colorSource);
    }

    private TreeDragSource(@NotNull RepositoryContext tree, @NotNull DraggableFactory draggableFactory, int ops, @Nullable DragListener dragListener, @NotNull Supplier<? extends GraphColors> colorSource) {
        this.tree = tree;
        this.draggableFactory = draggableFactory;
        this.colorSource = colorSource;
        // The same list feeds both the DragSource and the handler's data-type check.
        List transfers = new ArrayList(2);
        transfers.add(TransferFactory.getInstance());
        DragSource dragSource = new DragSource(tree.getControl(), ops);
        dragSource.setTransfer((Transfer[])transfers.toArray(new Transfer[0]));
        dragSource.addDragListener(new DragSourceHandler(this, dragListener, transfers));
    }

    @Nullable
    final List beginDrag(DragSourceEvent e) {
        // Starts vetoed so each null return cancels the drag; doit becomes true only after
        // DragSelection holds the items.
        e.doit = false;
        DragPreview data = this.buildDragData(e);
        if (data == null) {
            return null;
        } else {
            List items = data.getItems();
            if (items.isEmpty()) {
                return null;
            } else {
                Image image = data.getImage();
                if (image != null) {
                    e.image = image;
                    e.offsetX = data.getOffsetX();
                    e.offsetY = data.getOffsetY();
                }

                DragSelection.set(items);
                e.doit = true;
                return items;
            }
        }
    }

    @Nullable
    private DragPreview buildDragData(DragSourceEvent e) {
        GraphHit node = this.tree.getHit(e.x, e.y);
        // No row under the pointer means nothing to drag.
        if (node.row == null) {
            return null;
        } else {
            Object selected = node.row;
            List selection = this.tree.getSelectedRows();
            if (selection.isEmpty()) {
                return null;
            } else {
                // Dragging an unselected row replaces the selection with that row, so the drag and
                // the visible selection agree.
                if (!selection.contains(selected)) {
                    log.debug("Dragged node " + selected + " not contained in selection " + selection);
                    selection = Collections.singletonList(selected);
                    this.tree.setSelection(false, selection);
                }

                // Several rows become one DefaultImageProvider each, passed to DragPreview.of.
                if (selection.size() > 1) {
                    List items = new ArrayList();

                    for (Object node1 : (List<Object>) selection) {
                        items.add(new DefaultImageProvider((NodeGraphRow)node1));
                    }

                    return DragPreview.of(items);
                } else {
                    Control control = this.tree.getControl();
                    GraphColors coloring = this.colorSource.get();
                    Display displayManager = control.getDisplay();
                    int rowHeight = this.tree.getRowHeight();
                    // The row painters of the old renderer are not rebuilt; the label drawers make their image without them.
                    CellStyle style = new CellStyle(control.isEnabled(), control.getBackground(), coloring, null, null, null, rowHeight);
                    // The factory gets the row and the pointer x; an empty result cancels the
                    // drag.
                    List draggables = new ArrayList(this.draggableFactory.createDraggableObjects(selected, e.x));
                    if (draggables.isEmpty()) {
                        return null;
                    } else {
                        // Each draggable pairs a drag item with an optional image provider; only
                        // the first one's provider draws the image.
                        ImageProvider provider = (ImageProvider)((ChangeBatch)draggables.getFirst()).second;
                        Image image = provider != null ? provider.createImage(style, displayManager) : null;
                        List dragItems = (List)draggables.stream().map((ee) -> {
                            return ((ChangeBatch)ee).first;
                        }).collect(Collectors.toList());
                        if (image == null) {
                            return DragPreview.of(dragItems);
                        } else {
                            // Puts the hotspot at the image's left edge, halfway down: a
                            // 16-pixel-high image gives offsetY 8.
                            int offsetY = image.getBounds().height / 2;
                            return new DragPreview(dragItems, image, 0, offsetY);
                        }
                    }
                }
            }
        }
    }
}
