package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The Git command line executable configured in the Preferences. */
public final class GitSettings {
    @Nullable
    private final Path executable;

    GitSettings(@Nullable Path executable) {
        this.executable = executable;
    }

    /** The configured executable, or null if none is. */
    @Nullable
    public Path getExecutable() {
        return executable;
    }

    /** The configured executable, else "git" as the PATH finds it. */
    @NotNull
    public Path getExecutableOrDefault() {
        return executable != null ? executable : Path.of("git");
    }

    /** The start path the status line of a standard window shows; nothing configures one, so null. */
    @Nullable
    public Path getStartPath() {
        return null;
    }

    /** The end path the status line of a standard window shows; nothing configures one, so null. */
    @Nullable
    public Path getEndPath() {
        return null;
    }
}
