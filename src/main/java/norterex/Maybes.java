package norterex;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Helpers for values that may be missing. */
final class Maybes {
    private Maybes() {
    }

    /** The function's result for the value, null for no value. */
    @Nullable
    static <T, R> R map(@Nullable T value, @NotNull Function<T, R> function) {
        return value != null ? function.apply(value) : null;
    }
}
