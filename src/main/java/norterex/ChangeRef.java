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
}
