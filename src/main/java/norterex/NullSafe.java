package norterex;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Null-tolerant helpers. */
public final class NullSafe {
    private NullSafe() {
    }

    /** The function's result for the value, or null for a null value. */
    public static <T, R> @Nullable R map(@Nullable T value, @NotNull Function<? super T, ? extends R> function) {
        return value != null ? function.apply(value) : null;
    }
}
