package norterex;

import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;

/** The trailing column of a ref label: a dot in the signed color for a signed ref, nothing otherwise. */
final class ColumnWriter {
    private final int y;
    private final int height;
    private final boolean signed;
    @NotNull
    private final GC gc;
    @NotNull
    private final GraphColors colors;

    private ColumnWriter(int y, int height, boolean signed, @NotNull GC gc, @NotNull GraphColors colors) {
        this.y = y;
        this.height = height;
        this.signed = signed;
        this.gc = gc;
        this.colors = colors;
    }

    @NotNull
    static ColumnWriter create(int y, int height, @NotNull ChangeInfo style, @NotNull GC gc, @NotNull GraphColors colors) {
        return new ColumnWriter(y, height, style.getFormat() == SignMode.signed, gc, colors);
    }

    int getColumnWidth() {
        return signed ? height / 2 + 2 : 0;
    }

    /** Paints the column so that it ends at x. */
    void draw(int x) {
        if (!signed) {
            return;
        }
        final int size = height / 2 - 1;
        gc.setBackground(colors.getSignedColor());
        gc.fillOval(x - getColumnWidth() + 1, y + (height - size) / 2 + 1, size, size);
    }
}
