/*
 * Describes what a drag carries: the items, plus an optional image with the offsets at which it is
 * drawn. TableDragSource copies the image and offsets into the drag event only when an image is
 * present, and it cancels the drag when the items are empty.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DragPreview {
    public static final DragPreview EMPTY = new DragPreview(
            Collections.emptyList(), null, 0, 0);

    @Nullable
    private final Image image;
    private final List items;
    private final int offsetX;
    private final int offsetY;

    public static DragPreview of(@NotNull final List items) {
        return new DragPreview(items, null, 0, 0);
    }

    @SuppressWarnings({"WeakerAccess", "ConstantConditions"})
    public DragPreview(@NotNull final List items,
                       @Nullable final Image image,
                       final int offsetX, final int offsetY) {
        this.image = image;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        // Copies the list, so later changes to the caller's list do not reach the preview;
        // getItems still returns this internal copy.
        this.items = new ArrayList(items);
    }

    @Nullable
    public Image getImage() {
        return image;
    }

    @NotNull
    public List getItems() {
        return items;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }
}
