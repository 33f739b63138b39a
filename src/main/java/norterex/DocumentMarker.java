package norterex;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/** What a compare document keeps for one of its lines: the line's inner-line changes. */
abstract class DocumentMarker {
    @Nullable
    private List innerLineChanges;

    /** The line's changed character ranges (SelectionRange), or null when the line has none. */
    void setInnerLineChanges(@Nullable List changes) {
        this.innerLineChanges = changes;
    }
}
