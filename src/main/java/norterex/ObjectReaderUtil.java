package norterex;

import org.jetbrains.annotations.NotNull;

public final class ObjectReaderUtil {
    private ObjectReaderUtil() {
    }

    /** Whether two readers read the same repository (the same work tree). */
    public static boolean isSame(@NotNull ObjectReader reader, @NotNull ObjectReader other) {
        return reader == other || reader.getPath().equals(other.getPath());
    }
}
