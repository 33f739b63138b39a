package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A changed block with its inner-line changes, or none if it was not compared. */
record AlignedRange(@NotNull ChangeRange range, @Nullable DiffResult2 result) {
    @NotNull
    ChangeRange getRange() {
        return range;
    }

    @Nullable
    DiffResult2 getResult() {
        return result;
    }
}
