package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The commit a history row shows its file in, and the commit to compare it with, if one was chosen. */
public final class CommitSlot {
    @NotNull
    private final CommitHandle ref;
    @Nullable
    private final CommitHandle alternate;

    public CommitSlot(@NotNull CommitHandle ref, @Nullable CommitHandle alternate) {
        this.ref = ref;
        this.alternate = alternate;
    }

    @NotNull
    public CommitHandle getRef() {
        return ref;
    }

    @Nullable
    public CommitHandle getAlternate() {
        return alternate;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CommitSlot other && ref.equals(other.ref) && java.util.Objects.equals(alternate, other.alternate);
    }

    @Override
    public int hashCode() {
        return ref.hashCode() * 31 + java.util.Objects.hashCode(alternate);
    }
}
