package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Short names of objects for log lines. */
public final class DebugNames {
    private DebugNames() {
    }

    /** The simple class name and identity of {@code object}, e.g. "LogWindow@1b6d3586". */
    @NotNull
    public static String describe(@Nullable Object object) {
        return object == null ? "null" : object.getClass().getSimpleName() + idSuffix(object);
    }

    /** "@" and the identity hash of {@code object} in hex. */
    @NotNull
    public static String idSuffix(@Nullable Object object) {
        return "@" + Integer.toHexString(System.identityHashCode(object));
    }
}
