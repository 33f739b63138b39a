package norterex;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.Nullable;

/**
 * Immutable cell style parameters, including cell width and height.
 */
public final class SizedCellStyle extends CellStyle {
    public final int width, height;
    /** Set by the commit cell renderer for the row it paints: the drag of commits going on, the icon of signed commits and the icon of notes without colour or label. */
    @Nullable public DragHint dragHint;
    @Nullable public Brush signatureIcon;
    @Nullable public Brush defaultIcon;

    public SizedCellStyle(int width, int height, boolean highlighted, Color color, GraphColors font,
                          Brush primary, Brush secondary, Brush tertiary, int priority,
                          @Nullable RowInfo decoration) {
        super(highlighted, color, font, primary, secondary, tertiary, priority, decoration);
        this.width = width;
        this.height = height;
    }
}
