/*
 * Holds the settings for styling one cell: a highlight flag, a colour, a font, up to three
 * brushes, a priority and an optional row decoration. All of them are final fields set once by the
 * constructor.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.Nullable;

/**
 * Immutable cell style parameters.
 */
public class CellStyle {
    public final boolean highlighted;
    public final GraphColors font;
    public final Color color;
    /**
     * Secondary and tertiary may be null, as both constructors allow.
     */
    public final Brush primary, secondary, tertiary;
    public final int priority;
    public final RowInfo decoration;

    public CellStyle(boolean highlighted, Color color, GraphColors font,
                     Brush primary, @Nullable Brush secondary, @Nullable Brush tertiary, int priority) {
        // Chains to the full constructor with no decoration, so decoration ends up null.
        this(highlighted, color, font, primary, secondary, tertiary, priority, null);
    }

    public CellStyle(boolean highlighted, Color color, GraphColors font,
                     Brush primary, @Nullable Brush secondary, @Nullable Brush tertiary, int priority,
                     @Nullable RowInfo decoration) {
        this.highlighted = highlighted;

        this.color = color;
        this.font = font;

        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;

        this.priority = priority;
        this.decoration = decoration;
    }
}
