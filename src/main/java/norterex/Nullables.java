package norterex;

import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

public final class Nullables {
    private Nullables() {
    }

    /** {@code mapper} applied to {@code value}, or null for a null value. */
    @Nullable
    public static <T, R> R map(@Nullable T value, Function<? super T, ? extends R> mapper) {
        return value == null ? null : mapper.apply(value);
    }
}
