package norterex;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RefAddress implements LabelPair {
    /**
     * Shared instance wrapping BranchRef2.NONE, so its label is that ref's name.
     */
    public static final LabelPair EMPTY = new RefAddress(BranchRef2.NONE);

    public static LabelPair of(@NotNull BranchRef2 ref) {
        return new RefAddress(ref);
    }

    private final BranchRef2 ref;

    RefAddress(@NotNull BranchRef2 ref) {
        this.ref = ref;
    }

    @Override
    public String getLabel() {
        return ref.getName();
    }

    @Override
    public String getDescription() {
        return "ref://" + ref.getName();
    }

    @Override
    public final String toString() {
        return getDescription();
    }

    @Override
    public final int hashCode() {
        return ref.hashCode();
    }

    @Override
    public final boolean equals(@Nullable Object obj) {
        // Classes are compared exactly, so a subclass instance is never equal to a RefAddress even
        // if it wraps the same ref.
        if (obj == null || obj.getClass() != getClass()) return false;
        RefAddress other = (RefAddress) obj;
        return Objects.equals(ref, other.ref);
    }

    @NotNull
    public final BranchRef2 getRef() {
        return ref;
    }
}
