package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A change a composite graph row stands for (one of its members), as the commit cell renderer reports it. */
interface RowChange {
    /** What the change is (a copy or a rename of its file); null while it is still being computed. */
    @Nullable
    RowChangeInfo getChangeInfo();

    /** True when the change is marked as tracked. */
    boolean isMarked();

    /** The changes as an unmodifiable list. */
    @NotNull
    static List<RowChange> toList(@NotNull List<RowChange> changes) {
        return List.copyOf(changes);
    }
}
