package norterex;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/** Comparisons of the repositories commits come from. */
public final class CommitUtils {
    private CommitUtils() {
    }

    /** Whether both are no repository, or the same one. */
    public static boolean isSame(@Nullable ObjectReader a, @Nullable ObjectReader b) {
        return a == b || a != null && b != null && Objects.equals(a.getPath(), b.getPath());
    }
}
