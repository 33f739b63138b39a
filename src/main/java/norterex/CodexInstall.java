package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/** A Codex executable in a standalone release folder, with the release's version and folder name. */
record CodexInstall(@NotNull Path path, @NotNull String version, @NotNull String name) {
    @NotNull Path getPath() {
        return path;
    }

    @NotNull String getVersion() {
        return version;
    }

    @NotNull String getName() {
        return name;
    }
}
