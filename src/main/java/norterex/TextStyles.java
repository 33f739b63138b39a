package norterex;

import org.jetbrains.annotations.Nullable;

/** A text style of the graph rows' text: its colour (null = the sink's own) and boldness. NONE leaves the text plain. */
public final class TextStyles {
    public static final TextStyles NONE = new TextStyles(null, false);

    @Nullable
    final ColorKey color;
    final boolean bold;

    TextStyles(@Nullable ColorKey color, boolean bold) {
        this.color = color;
        this.bold = bold;
    }
}
