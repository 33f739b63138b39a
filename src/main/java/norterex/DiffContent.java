package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The lines one pane of the changes view shows: text lines and extra lines, with their colors and changes. */
public interface DiffContent {
    @NotNull
    String getText();

    int getLineCount();

    DiffLine getLine(int line);

    String getLineText(int line);

    /** The extra object of an extra line ({@link HiddenLines} for a gap), or {@code null}. */
    @Nullable
    Object getLineData(int line);

    @Nullable
    ColorSegment[] getHighlights(int line);

    /** The inner-line changes of a line, or {@code null}. */
    @Nullable
    List getEquivalentLines(int line);

    /** The moved-block spans of the lines. */
    @NotNull
    ChangeGroup getLayout();
}
