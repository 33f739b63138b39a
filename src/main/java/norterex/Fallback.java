/*
 * Returns the value, or the fallback when the value is null, so the result is not null.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Values with a fallback. */
public final class Fallback {
    private Fallback() {
    }

    @NotNull
    public static <T> T orDefault(@Nullable T value, @NotNull T fallback) {
        return value != null ? value : fallback;
    }
}
