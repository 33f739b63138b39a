package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The compact agent view's graph: the commits of HEAD, kept at the scroll offset the user left it at; which commits the
 * agent pane may be shown and which refs the view follows.
 */
final class AnchorPolicy {
    private int offset;

    /** Whether the commits can be shown in the agent pane: at least one, each a real commit. */
    boolean accepts(@NotNull Set commits, boolean captureAnchor) {
        return !commits.isEmpty() && !commits.contains(null);
    }

    /** A branch (or no ref at all) is followed by the compact view; a tag or another ref is not. */
    boolean isTrackable(@Nullable BranchRef2 ref) {
        return ref == null || ref.isBranch() || ref.isHead();
    }

    /** Forgets the offset (another view is shown). */
    void reset() {
        offset = 0;
    }

    @NotNull
    RefSelection2 select(@Nullable TreeStateProvider filter, @Nullable Reveal focus) {
        return RefSelection2.createForScope(RefScope.head, filter, focus, null, Mode.DEFAULT);
    }

    /** The offset the next query keeps: the table's offset while it shows rows, else the one kept before. */
    int computeOffset(int tableOffset) {
        if (tableOffset > 0) {
            offset = tableOffset;
        }
        return offset;
    }
}
