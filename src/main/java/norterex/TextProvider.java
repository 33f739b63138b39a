package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The plain text lines of one side of a change, with their colors, block lists and an optional highlighted range. */
public interface TextProvider {
    @NotNull
    ChangeGroup getSpans();

    @NotNull
    String getText();

    int getCount();

    @NotNull
    DiffLine getType(int index);

    @NotNull
    String getLine(int index);

    @Nullable
    Object getExtra(int index);

    @Nullable
    ColorSegment[] getStyles(int index);

    @Nullable
    List getBlocks(int index);

    @NotNull
    DiffLine getSecondaryType(int index);

    int mapIndex(int index);

    int indexOf(TextLabel label);

    boolean isTruncated();

    @Nullable
    DiffRange getHighlight(int index, HighlightMode mode);
}
