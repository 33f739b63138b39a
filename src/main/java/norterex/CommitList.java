package norterex;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The colour of a graph line, with the colour it takes while its ref is hovered.
 */
public final class CommitList {
    @NotNull
    private final Color color;
    @NotNull
    private final Color hoverColor;

    public CommitList(@NotNull Color color, @NotNull Color hoverColor) {
        this.color = color;
        this.hoverColor = hoverColor;
    }

    /**
     * A line of one colour, hovered or not.
     */
    @NotNull
    public static CommitList of(@NotNull Color color) {
        return new CommitList(color, color);
    }

    @NotNull
    public Color getColor() {
        return color;
    }

    /**
     * The line's colour, or its hover colour when hovered; null without a line.
     */
    @Nullable
    public static Color toColor(@Nullable CommitList line, boolean hovered) {
        return line == null ? null : hovered ? line.hoverColor : line.color;
    }

    @Nullable
    public static Color toColor(@Nullable CommitList line) {
        return toColor(line, false);
    }
}
