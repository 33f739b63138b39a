package norterex;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A value that may be null, and the lookups chained on it; a null value stays null through them. */
final class Maybe<T> {
    @Nullable private final T value;

    private Maybe(@Nullable T value) {
        this.value = value;
    }

    @Nullable
    static <T, R> R apply(@Nullable T value, @NotNull Function<? super T, ? extends R> function) {
        return value != null ? function.apply(value) : null;
    }

    /** The value when it is of the type, else nothing. */
    @NotNull
    static <T> Maybe<T> of(@Nullable Object value, @NotNull Class<T> type) {
        return new Maybe<>(type.isInstance(value) ? type.cast(value) : null);
    }

    @NotNull
    <R> Maybe<R> map(@NotNull Function<? super T, ? extends R> function) {
        return new Maybe<>(apply(this.value, function));
    }

    @Nullable
    T get() {
        return this.value;
    }
}
