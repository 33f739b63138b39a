package norterex;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;

/**
 * The icon of a ref's row, from what the row says about its ref: the checked-out branch (a filled dot), a compact
 * (shortened) row, a tag with a message (a tag shape), a branch whose state isn't known yet (drawn faint).
 */
public final class RefIconBuilder {
    private static final int SIZE = 12;

    private boolean head;
    private boolean compact;
    private boolean hasTag;
    private boolean statusKnown = true;

    public void setHead(boolean head) {
        this.head = head;
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    public void setHasTag(boolean hasTag) {
        this.hasTag = hasTag;
    }

    public void setStatusKnown(boolean statusKnown) {
        this.statusKnown = statusKnown;
    }

    @NotNull
    public Brush build() {
        final boolean head = this.head;
        final boolean tag = this.hasTag;
        final int size = compact ? SIZE - 4 : SIZE;
        final int alpha = statusKnown ? 255 : 110;
        return new Brush() {
            @Override
            public void paint(int x, int y, int height, @NotNull GC gc) {
                final int top = y + (height - size) / 2;
                final int oldAlpha = gc.getAlpha();
                final Color oldBackground = gc.getBackground();
                gc.setAlpha(alpha);
                gc.setBackground(gc.getForeground());
                if (tag) {
                    gc.fillPolygon(new int[]{x, top + size / 2, x + size / 2, top, x + size, top, x + size, top + size, x + size / 2, top + size});
                } else if (head) {
                    gc.fillOval(x, top, size, size);
                } else {
                    gc.drawOval(x, top, size - 1, size - 1);
                }
                gc.setBackground(oldBackground);
                gc.setAlpha(oldAlpha);
            }

            @Override
            public int getWidth() {
                return size;
            }

            @Override
            public int getHeight() {
                return size;
            }
        };
    }
}
