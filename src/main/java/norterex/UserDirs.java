package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/** The user's home folder and, on Linux, the folder for the user's data files (XDG_DATA_HOME, else ~/.local/share). */
final class UserDirs {
    static final String userHome = System.getProperty("user.home");

    private UserDirs() {
    }

    @NotNull
    static Path getDataHome() {
        final String dataHome = System.getenv("XDG_DATA_HOME");
        return dataHome != null && !dataHome.isEmpty() ? Path.of(dataHome) : Path.of(userHome, ".local", "share");
    }
}
