package norterex;

import org.jetbrains.annotations.Nullable;

/** The offsets of a link in a text and the theme key of its line background. */
final class LinkRange {
    @Nullable
    private final ColorKey color;
    private final int start;
    private final int end;

    LinkRange(@Nullable ColorKey color, int start, int end) {
        this.color = color;
        this.start = start;
        this.end = end;
    }

    @Nullable
    ColorKey getColor() {
        return color;
    }

    int getStart() {
        return start;
    }

    int getEnd() {
        return end;
    }
}
