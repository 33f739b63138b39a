package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The related file pairs to detect cross-file moves in, and a note on what was left out. */
public final class MovePlan {
    @NotNull
    private final List<CachedMatch> moves;
    @Nullable
    private final String result;

    public MovePlan(@NotNull List<CachedMatch> moves, @Nullable String result) {
        this.moves = List.copyOf(moves);
        this.result = result;
    }

    @NotNull
    public List<CachedMatch> getMoves() {
        return moves;
    }

    @Nullable
    public String getResult() {
        return result;
    }
}
