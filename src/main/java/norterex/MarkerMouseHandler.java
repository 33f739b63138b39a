package norterex;

import org.jetbrains.annotations.Nullable;

/** Clicks on the boxes and arrows an {@link AbstractTextMarkerPainter} painted run their action. */
final class MarkerMouseHandler extends VirtualMouseHandler {
    private final AbstractTextMarkerPainter owner;

    MarkerMouseHandler(AbstractTextMarkerPainter owner) {
        this.owner = owner;
    }

    @Override
    @Nullable
    protected Runnable hitTest(int x, int y) {
        return owner.findMarkerAt(x, y);
    }

    @Override
    protected void onClick(Object target) {
        ((Runnable) target).run();
    }
}
