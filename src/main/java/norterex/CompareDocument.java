package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** One side's document of a two-sided comparison: its lines, a marker per line, and a revision that changes with them. */
interface CompareDocument {
    boolean isDisposed();

    /** Replaces the lines; markers holds one DocumentMarker per line. */
    void setLines(@NotNull List lines, boolean discard, @NotNull List markers, @Nullable LineInfo line, @NotNull Language language);

    /** Whether the side exists (false: a missing side shown as one empty line). */
    void setHasContent(boolean hasContent);

    @NotNull
    List getLines();

    @NotNull
    List getMarkers();

    long getRevision();
}
