/*
 * Combines two brushes into one, painting the inner brush and then the marker to its right with a
 * fixed 4-pixel gap. BaseTreeRenderer uses it to put the current-branch marker after a label.
 */
package norterex;

import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;

class PaddedRenderable implements Brush {
    final Brush inner;
    final MarkerPainter overlay;

    PaddedRenderable(BaseTreeRenderer paramUn, Brush inner, MarkerPainter outlineRenderable) {
        this.inner = inner;
        this.overlay = outlineRenderable;
    }

    @Override
    public void paint( int x, int y, int height, @NotNull GC gc ) {
        inner.paint( x, y, height, gc );
        // Example: an inner brush 20 wide painted at x=10 puts the marker at x=34, and getWidth
        // counts the same gap.
        x += inner.getWidth() + 4;
        overlay.paint( x, y, height, gc );
    }

    @Override
    public int getWidth() {
        return inner.getWidth() + 4 + overlay.getWidth();
    }

    @Override
    public int getHeight() {
        return Math.max( inner.getHeight(), overlay.getHeight() );
    }
}
