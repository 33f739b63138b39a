package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/** Compares where repositories are. */
public final class Locations {
    private Locations() {
    }

    /** Whether the reader reads the repository of the root (the same work tree). */
    public static boolean matches(@NotNull ObjectReader reader, @NotNull ConversationRef root) {
        return normalize(reader.getPath()).equals(normalize(root.getPath()));
    }

    @NotNull
    private static Path normalize(@NotNull Path path) {
        return path.toAbsolutePath().normalize();
    }
}
