/*
 * Records one gutter arrow button: its rectangle, the diff segment it acts on and its side flag.
 */
package norterex;

import java.util.Objects;

import org.eclipse.swt.graphics.Rectangle;
import org.jetbrains.annotations.Nullable;

final class ButtonArea {
    final Rectangle bounds;
    final DiffSegment diffItem;
    final boolean leftSide;

    public ButtonArea(Rectangle bounds, DiffSegment diffItem, boolean leftSide) {
        // The rectangle is copied because the painter moves the one it passes in to place the next
        // button.
        this.bounds = new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height);
        this.leftSide = leftSide;
        this.diffItem = diffItem;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ButtonArea that = (ButtonArea) o;
        return leftSide == that.leftSide &&
                bounds.equals(that.bounds) &&
                diffItem.equals(that.diffItem);
    }

    @Override
    public int hashCode() {
        return Objects.hash(bounds, diffItem, leftSide);
    }
}
