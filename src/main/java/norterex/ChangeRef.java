package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The compared contents of a file as the changes view shows them: both sides and the unified view. */
public interface ChangeRef {
    @NotNull
    TextSource getText(@NotNull Side2 side);

    /** The change blocks: only the changed ones, or all of them (unchanged ones too). */
    @NotNull
    List getLines(boolean changedOnly);

    void appendDescription(StringBuilder builder);

    void highlightLine(@NotNull Side2 side, TextLabel label, int line, boolean absolute);

    void highlightPosition(TextLabel label, int line, boolean absolute);

    @Nullable
    Configurable getHighlights(@NotNull Side2 side);

    /** Whether a side could not be compared as text: too large or binary. */
    boolean isChanged();

    /** Whether the view shows the file without its differences (a side could not be compared as text). */
    default boolean isFallback() {
        return isChanged();
    }

    boolean isCompact();

    @NotNull
    TextModel getMapping();

    @NotNull
    DiffSpanModel getSideView(@NotNull Side2 side);

    /** The changes view's names (ChangesViewBase) for the members above. */
    @NotNull
    default DiffSpanModel getSide(@NotNull Side2 side) {
        return getSideView(side);
    }

    @NotNull
    default TextModel getUnified() {
        return getMapping();
    }

    @NotNull
    default List getRanges(boolean changedOnly) {
        return getLines(changedOnly);
    }

    default boolean canForceCompare() {
        return isChanged();
    }

    /** Puts the label (the caret's, SplitDiffPane.CARET_KEY) on a side's line. */
    default void setSideLine(@NotNull Side2 side, TextLabel label, int line, boolean absolute) {
        highlightLine(side, label, line, absolute);
    }

    default void setUnifiedLine(TextLabel label, int line, boolean absolute) {
        highlightPosition(label, line, absolute);
    }

    /** The side's version, or null where the file has none on that side (added or deleted). */
    @Nullable
    Object getRevision(@NotNull Side2 side);
}
