package norterex;

import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Class and resource lookups. */
public final class ClassLocator {
    private ClassLocator() {
    }

    /** {@code value} if it is an instance of {@code type}, else null. */
    @Nullable
    public static <T> T cast(@Nullable Object value, @NotNull Class<T> type) {
        return type.isInstance(value) ? type.cast(value) : null;
    }

    @Nullable
    public static URL getResource(@NotNull Class<?> owner, @NotNull String name) {
        return owner.getResource(name);
    }

    /** The jar file or class folder {@code type} was loaded from. */
    @NotNull
    public static Path getLocation(@NotNull Class<?> type) {
        try {
            return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
