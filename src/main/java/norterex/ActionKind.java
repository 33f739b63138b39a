package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The moved blocks found for a detection session. */
public final class ActionKind {
    public static final ActionKind NONE = new ActionKind(null, List.of());

    @Nullable
    private final Object token;
    @NotNull
    private final List<ChangeSides> moves;

    public ActionKind(@Nullable Object token, @NotNull List moves) {
        this.token = token;
        this.moves = moves;
    }

    /** The session the moves were found for. */
    @Nullable
    public Object getToken() {
        return token;
    }

    @NotNull
    public List<ChangeSides> getMoves() {
        return moves;
    }
}
