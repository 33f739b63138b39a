package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A text with light markup, split by a {@link MarkupParser} into plain, bold, link and bullet ranges. */
public final class ParsedDocument {
    enum Kind { PLAIN, BOLD, LINK, BULLET }

    record Range(@NotNull Kind kind, int start, int end, @Nullable String link) {
    }

    private final String text;
    private final List<Range> ranges;

    ParsedDocument(@NotNull String text, @NotNull List<Range> ranges) {
        this.text = text;
        this.ranges = ranges;
    }

    /** The parsed input, markup included; the ranges index into it. */
    @NotNull
    public String getText() {
        return text;
    }

    public void render(@NotNull MarkupListener listener) {
        for (Range range : ranges) {
            switch (range.kind()) {
                case PLAIN -> listener.appendRange(range.start(), range.end());
                case BOLD -> listener.applyRangeStyle(range.start(), range.end(), true, false, false, false);
                case LINK -> listener.appendLinkRange(range.start(), range.end(), range.link());
                case BULLET -> listener.clearBullet(range.start(), range.end());
            }
        }
    }
}
