package norterex;

import java.util.List;

import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Manages drag-and-drop operations for a tree component, including handling 
 * drop events and determining valid drop locations.
 */
public final class TreeDropTarget {
    /** Reference to the associated tree component. */
    private final RepositoryContext tree;
    
    /** Drag handler that processes drops. */
    private final DragHandler dropHandler;
    
    /** Current row index where the drop would occur, or -1 if invalid. */
    private int dropIndex;
    
    /** Current position relative to the drop index (at/before/after). */
    @Nullable
    private DropPosition dropPosition;

    /**
     * Installs a drop target on the specified tree component with the given handler.
     * 
     * @param tree The tree component to make droppable.
     * @param dropHandler The handler that will process drop operations.
     */
    public static void install(@NotNull RepositoryContext tree, @NotNull DragHandler dropHandler) {
        new TreeDropTarget(tree, dropHandler);
    }

    /**
     * Private constructor that initializes the drop target.
     * 
     * @param tree The tree component to make droppable.
     * @param dropHandler The handler that will process drop operations.
     */
    private TreeDropTarget(@NotNull RepositoryContext tree, @NotNull DragHandler dropHandler) {
        this.tree = tree;
        this.dropHandler = dropHandler;
        
        // Create and configure the drop target
        DropTarget target = new DropTarget(tree.getControl(), 2);
        target.setDropTargetEffect(new TreeDropTargetEffect(tree));  // Custom drop target effect
        target.setTransfer(new Transfer[]{TransferFactory.getInstance()});  // Set accepted data types
        target.addDropListener(new TreeDropListener(this, tree));  // Add drop event listener
    }

    /**
     * Called when the mouse hovers over the drop target during a drag operation.
     * Updates the drop feedback and position indicators.
     * 
     * @param event The drag event data.
     */
    final void onDragOver(DropTargetEvent event) {
        Object dragData = DragSelection.get();
        if (!(dragData instanceof List)) {
            return;
        }
        
        // Calculate appropriate feedback for the current drag position
        int feedback = this.computeFeedback((List) dragData, this.getEventPoint(event));
        if (feedback != 0) {
            event.feedback |= feedback;
            event.detail = 2;  // DND.DROP_MOVE
        } else {
            event.detail = 0;  // DND.DROP_NONE
        }
        
        boolean needsUpdate = false;
        if (this.dropIndex >= 0 && this.dropPosition != null) {
            needsUpdate = this.tree.applyDrop(this.dropIndex, this.dropPosition);
        } else {
            needsUpdate = this.tree.isDropAllowed();
        }
        
        if (needsUpdate) {
            this.tree.refresh();
        }
    }

    /**
     * Called when a drop operation is performed on the tree component.
     * Processes the drop based on its target position and type.
     * 
     * @param event The drop event data.
     */
    final void onDrop(DropTargetEvent event) {
        Object dragData = DragSelection.get();
        if (!(dragData instanceof List)) {
            event.detail = 0;  // DND.DROP_NONE
            return;
        }
        
        Point point = this.getEventPoint(event);
        if (this.dropIndex >= 0) {
            // Handle drop based on the drop position type
            if (this.dropPosition == DropPosition.before) {
                // Check bounds for "before" drop
                if (this.dropIndex > this.tree.getRowCount()) {
                    return;
                }
                this.dropHandler.dropBefore((List) dragData, this.dropIndex);
            } else if (this.dropPosition == DropPosition.after) {
                // Check bounds for "after" drop
                if (this.dropIndex >= this.tree.getRowCount()) {
                    return;
                }
                this.dropHandler.dropAfter((List) dragData, this.dropIndex);
            } else {
                // Check bounds for "on" drop
                if (this.dropIndex >= this.tree.getRowCount()) {
                    return;
                }
                this.dropHandler.dropOn((List) dragData, this.dropIndex, point.x);
            }
        }
        
        // Set focus to the tree after drop
        this.tree.getControl().setFocus();
    }

    /**
     * Converts event coordinates to control-relative coordinates.
     * 
     * @param event The drag-drop event.
     * @return The event coordinates in control space.
     */
    private Point getEventPoint(DropTargetEvent event) {
        Control control = this.tree.getControl();
        return control.getDisplay().map(null, control, event.x, event.y);
    }

    /**
     * Computes the appropriate feedback for a drag operation at the specified location.
     * 
     * @param dragData The data being dragged.
     * @param point The current mouse position.
     * @return Feedback flags indicating how the drag/drop should be visualized.
     */
    private int computeFeedback(@NotNull List dragData, @NotNull Point point) {
        // Find the row at the current position
        int row = this.tree.findRowAt(point.y);
        if (row >= 0 && !this.dropHandler.accepts(dragData, row, point.x)) {
            row = -1;
        }
        
        // Determine if hovering over the lower half of a row
        int hoverRow = this.tree.findRowAt(point.y);
        int rowY = hoverRow >= 0 ? this.tree.getRowY(hoverRow) : -1;
        boolean lowerHalf = hoverRow >= 0 && point.y > rowY + this.tree.getRowHeight() / 2;
        
        // Calculate drop index based on position
        int gapRow = computeDropIndex(point, this.tree);
        int gapIndex = gapRow >= 0 ? gapRow : -gapRow;
        Check.assertTrue(gapIndex >= 0);
        
        // Check if we can drop between rows
        boolean canDropBefore = this.dropHandler.acceptsBefore(dragData, gapIndex);
        boolean canDropAfter = !canDropBefore && lowerHalf && this.dropHandler.acceptsAfter(dragData, hoverRow);
        
        this.resetDropTarget();
        
        // Try to drop "on" a row if the position is within the middle 50% of the row
        if (row >= 0) {
            int quarter = this.tree.getRowY(row);
            int height = this.tree.getRowHeight();
            int margin = height / 4;
            if (RangeCheck.isInRange(quarter + margin, point.y, quarter + height - margin)) {
                this.setDropTarget(row, DropPosition.at);
                return 1;  // Feedback for dropping on a row
            }
        }
        
        // Try to drop between rows
        if (canDropBefore) {
            this.setDropTarget(gapIndex, DropPosition.before);
            return 2;  // Feedback for dropping before a row
        }
        
        if (hoverRow >= 0 && canDropAfter) {
            this.setDropTarget(hoverRow, DropPosition.after);
            return 4;  // Feedback for dropping after a row
        }
        
        // Default to dropping "on" the row if possible
        if (row >= 0) {
            this.setDropTarget(row, DropPosition.at);
            return 1;  // Feedback for dropping on a row
        }
        
        // Cannot drop at this position
        return 0;
    }

    /**
     * Resets the current drop target information.
     */
    private void resetDropTarget() {
        this.dropIndex = -1;
        this.dropPosition = null;
    }

    /**
     * Sets the current drop target information.
     * 
     * @param index The target row index.
     * @param position The position relative to the row (before, at, after).
     */
    private void setDropTarget(int index, @NotNull DropPosition position) {
        this.dropIndex = index;
        this.dropPosition = position;
    }

    /**
     * Calculates the drop index based on mouse position.
     * 
     * @param point The current mouse position.
     * @param tree The tree component.
     * @return The calculated drop index, or a negative number if the point is below the last row.
     */
    private static int computeDropIndex(Point point, RepositoryContext tree) {
        int row = tree.findRowAt(point.y);
        if (row >= 0) {
            // Determine if closer to upper or lower half of the row
            int quarter = tree.getRowY(row);
            int height = tree.getRowHeight();
            return point.y > quarter + height / 2 ? row + 1 : row;
        }
        
        // If no row found, check if we're in an empty space
        int rowCount = tree.getRowCount();
        if (rowCount == 0) {
            return 0;  // Empty tree, drop at beginning
        }
        
        int lastRow = rowCount - 1;
        if (point.y < tree.getRowY(rowCount - 1) + tree.getRowHeight()) {
            return 0;  // Above the tree content
        }
        
        // Below the tree content, but return an encoded negative index
        return -1 - lastRow;
    }
}
