package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The file pair a change belongs to: empty for the primary pair, else a related one. */
record MatchGroup(@Nullable MoveMatchSource source) {
    static final MatchGroup EMPTY = new MatchGroup(null);

    @NotNull
    static MatchGroup of(@NotNull MoveMatchSource source) {
        return new MatchGroup(source);
    }

    boolean isEmpty() {
        return source == null;
    }
}
