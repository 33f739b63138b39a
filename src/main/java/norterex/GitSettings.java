package norterex;

import java.nio.file.Path;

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
}
