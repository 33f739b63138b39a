package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/** Shows file system paths to the user. */
public final class PathFormatter {
    private PathFormatter() {
    }

    @NotNull
    public static String format(@NotNull Path path) {
        return path.toAbsolutePath().normalize().toString();
    }
}
