package norterex;

import org.jetbrains.annotations.Nullable;

/** The lines of one side of the changes view, with the change blocks they belong to. */
public interface DiffSpanModel extends DiffContent {
    DiffLine getStyle(int line);

    /** The line of the side that a shown line is, or -1. */
    int compactIndexOf(int line);

    /** The change block the shown line lies in, starts at or ends at, or {@code null}. */
    @Nullable
    DiffRange findSpan(int line, HighlightMode mode);

    /** The shown line of a labelled position, or -1. */
    int indexOf(TextLabel label);

    /** Whether a side panel is shown beside the side. */
    boolean isReversed();
}
