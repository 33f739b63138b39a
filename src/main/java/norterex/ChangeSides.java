package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A moved block: where it was removed, where it was added, how similar the two are and their inner changes. */
public record ChangeSides(@NotNull SourceRange left, @NotNull SourceRange right, double score, @Nullable DiffResult2 diffResult) {
    @NotNull
    public SourceRange range(@NotNull Side2 side) {
        return side.isLeft() ? left : right;
    }
}
